package app.bank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Builds a small question bank through BankManager's editing API: two sections, two toughness levels,
 * a single-choice, a multiple-choice, a fill-in and a drag-and-drop question, one test environment with a
 * random and a sectioned test criteria. Run it to make a bank file: java ... app.bank.SampleBank sample.ets
 * [name=value ...], each name=value set on the bank's AppConfig (name=@file: the file's text).
 */
public class SampleBank {
	public static final String BANKID = "sample.bank";
	public static final String ENV = "Standard Tests";
	public static final String RANDOM = "Random Test";
	public static final String SECTIONED = "Sectioned Test";

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : "sample.ets";
		create(path, java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
		System.out.println("Wrote " + path);
	}

	/** the bank, saved at path, with the given name=value settings of its AppConfig */
	public static BankManager create(String path, String... settings) throws Exception {
		BankManager bm = new BankManager(path, true, null, 1, 0);
		AppConfig c = (AppConfig) bm.getBankMetaData().getValue();
		c.setBankid(BANKID);
		c.setBankname("Sample Question Bank");
		c.setQidPrefix("sample");
		c.setPasspercent(60);

		Section basics = bm.createNewSection("Basics");
		bm.addNewSection(basics);
		Section types = bm.createNewSection("Types");
		bm.addNewSection(types);
		ToughnessLevel easy = bm.createNewToughnessLevel("Easy");
		bm.addNewToughnessLevel(easy);
		ToughnessLevel hard = bm.createNewToughnessLevel("Hard");
		bm.addNewToughnessLevel(hard);

		Question q = question(bm, Question.QuestionType.SCQ, "Which keyword makes a variable constant?", easy, basics);
		((OptionQuestion) q.getSpecificPart()).setOptions(options(new String[] { "final", "const", "static" }, 0));
		q = question(bm, Question.QuestionType.MCQ, "Which of these are primitive types?", hard, types);
		((OptionQuestion) q.getSpecificPart()).setOptions(options(new String[] { "int", "String", "boolean" }, 0, 2));
		q = question(bm, Question.QuestionType.FIB, "Which keyword creates an object?", easy, basics);
		((OptionQuestion) q.getSpecificPart()).setOptions(options(new String[] { "new" }, 0));
		q = question(bm, Question.QuestionType.DND, "Drag each type next to its literal.", hard, types);
		DragDropView view = new DragDropView();
		view.setWidth(400);
		view.setHeight(200);
		view.setTitle("Literals");
		view.addComponent(new DesignComponent("L1", "5", DesignComponent.LABEL, 60, 25, 10, 10, false, false, false));
		view.addComponent(new DesignComponent("T1", "", DesignComponent.TARGET, 8, 1, 100, 10, false, true, false));
		view.addComponent(new DesignComponent("L2", "\"x\"", DesignComponent.LABEL, 60, 25, 10, 50, false, false, false));
		view.addComponent(new DesignComponent("T2", "", DesignComponent.TARGET, 8, 1, 100, 50, false, true, false));
		view.addComponent(new DesignComponent("M1", "int", DesignComponent.MOVABLE, 80, 25, 10, 120, true, false, false));
		view.addComponent(new DesignComponent("M2", "String", DesignComponent.MOVABLE, 80, 25, 100, 120, true, false, false));
		HashMap key = new HashMap();
		key.put("T1", "int");
		key.put("T2", "String");
		view.setAssociations(key);
		((DragDropQuestion) q.getSpecificPart()).setPanelInfo(view);

		TestSettings env = bm.createNewTestEnvironment(ENV);
		bm.addNewTestEnvironment(env);
		TestSpec random = bm.addNewTestCriteria(ENV, RANDOM);
		random.setType(TestSpec.RANDOM);
		random.setNOQ(4);
		random.setToughnesslevels(new int[] { easy.getId(), hard.getId() });
		random.setSectionranges(new int[][] { { basics.getId(), 1, 2 }, { types.getId(), 1, 2 } });
		TestSpec sectioned = bm.addNewTestCriteria(ENV, SECTIONED);
		sectioned.setType(TestSpec.SECTIONED);
		sectioned.setToughnesslevels(new int[] { easy.getId(), hard.getId() });
		sectioned.setSectionranges(new int[][] { { basics.getId(), 1, 2 }, { types.getId(), 1, 1 } });
		for (String setting : settings) {
			String name = setting.substring(0, setting.indexOf('=')), value = setting.substring(name.length() + 1);
			if (value.startsWith("@")) {
				value = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(value.substring(1))));
			}
			for (java.lang.reflect.Method m : AppConfig.class.getMethods()) {
				if (m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1) {
					Class t = m.getParameterTypes()[0];
					m.invoke(c, t == boolean.class ? Boolean.valueOf(value) : t == int.class ? Integer.valueOf(value) : value);
				}
			}
		}
		bm.setChanged(true);
		bm.save();
		return bm;
	}

	private static Question question(BankManager bm, Question.QuestionType type, String text, ToughnessLevel tl, Section s) {
		Question q = bm.createNewQuestion(type);
		q.setProblemstatement(text);
		q.setExplanation("Explanation of: " + text);
		q.setToughness(tl.getId());
		bm.addNewQuestion(q);
		bm.updateSectionsForQuestion(q, new ArrayList(Arrays.asList(s)));
		return q;
	}

	private static ArrayList options(String[] statements, int... correct) {
		ArrayList list = new ArrayList();
		for (String s : statements) {
			ChoiceOption o = new ChoiceOption();
			o.setStatement(s);
			list.add(o);
		}
		for (int i : correct) {
			((ChoiceOption) list.get(i)).setCorrect(true);
		}
		return list;
	}
}
