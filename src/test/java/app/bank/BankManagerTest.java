package app.bank;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BankManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BankManager sample() throws Exception {
		return SampleBank.create(new File(tmp.getRoot(), "sample.ets").getPath());
	}

	private TestSpec criteria(BankManager bm, String name) {
		for (Object o : (List) ((Map) bm.getTestCriterias().getValue()).get(SampleBank.ENV)) {
			if (((TestSpec) o).getName().equals(name)) {
				return (TestSpec) o;
			}
		}
		return null;
	}

	private Question question(BankManager bm, Question.QuestionType type) {
		for (Object o : ((HashMap) bm.getQuestions().getValue()).values()) {
			if (((Question) o).getType() == type) {
				return (Question) o;
			}
		}
		return null;
	}

	@Test
	public void savedBankReadsBackThroughTheListenerAfterTheConstructorReturned() throws Exception {
		final String path = sample().getFullFilePathWithExtension();
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] returned = new boolean[2];
		final BankManager[] loaded = new BankManager[1];
		EventQueue.invokeAndWait(() -> {
			try {
				loaded[0] = new BankManager(path, false, new ProgressListener() {
					public void progressed(int perc) {
					}

					public void done(TestArchive arc) {
						returned[1] = returned[0];
						done.countDown();
					}
				}, 1, 0);
				returned[0] = true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue("listener called back after the constructor returned", returned[1]);
		BankManager bm = loaded[0];
		assertTrue(bm.isLoaded());
		assertEquals(SampleBank.BANKID, ((AppConfig) bm.getBankMetaData().getValue()).getBankid());
		assertEquals(4, ((HashMap) bm.getQuestions().getValue()).size());
		assertEquals(2, ((HashMap) bm.getSections().getValue()).size());
		Question dnd = question(bm, Question.QuestionType.DND);
		assertEquals("Types", bm.getFirstSectionNameForQuestion(dnd));
		assertEquals("String", ((DragDropQuestion) dnd.getSpecificPart()).getPanelInfo().getAssociations().get("T2"));
		assertEquals(4, criteria(bm, SampleBank.RANDOM).getNOQ());
	}

	@Test
	public void criteriaOfEachTypeValidateAndDrawTheirQuestions() throws Exception {
		BankManager bm = sample();
		TestSpec random = criteria(bm, SampleBank.RANDOM);
		assertTrue(bm.validate(random).isEmpty());
		assertEquals(4, bm.getQuestionsIds(random).size());

		List ids = bm.getQuestionsIds(criteria(bm, SampleBank.SECTIONED));
		assertEquals(3, ids.size());

		TestSpec hard = bm.addNewTestCriteria(SampleBank.ENV, "Hard coded");
		hard.setType(TestSpec.HARDCODED);
		String qid = (String) ids.get(0);
		hard.setQuestionIds(new String[] { qid.substring("sample.".length()), "sample.U.99" });
		assertEquals(1, bm.validate(hard).size());
		assertEquals(java.util.Arrays.asList(qid), bm.getQuestionsIds(hard, false));
		Question longerId = (Question) ((HashMap) bm.getQuestions().getValue()).get(ids.get(1));
		bm.changeQid(longerId.getQid(), qid + "0", true); // its id now starts with the hard coded one
		assertEquals("[Hard coded]", bm.getTestsForQuestion((Question) ((HashMap) bm.getQuestions().getValue()).get(qid)));
		assertEquals("[]", bm.getTestsForQuestion(longerId));

		TestSpec sectioned = criteria(bm, SampleBank.SECTIONED);
		sectioned.getSectionranges()[1] = new int[] { sectioned.getSectionranges()[1][0], 2, 3 };
		assertEquals("the second section has 2 questions, not a 3rd", 1, bm.validate(sectioned).size());

		random.setNOQ(5);
		assertEquals("Not enough questions satisfying the given criteria.", bm.validate(random).get(0));
		assertNull(bm.getQuestionsIds(random));
		random.setNOQ(4);
		bm.updateSectionsForQuestion(question(bm, Question.QuestionType.SCQ), new java.util.ArrayList(((HashMap) bm.getSections().getValue()).values()));
		for (int i = 0; i < 20; i++) { // each draw keeps 4 of the shuffled candidates
			assertEquals("a question in both sections drawn once", 4, new java.util.HashSet(bm.getQuestionsIds(random)).size());
		}

		TestSpec dynamic = bm.addNewTestCriteria(SampleBank.ENV, "Online");
		dynamic.setType(TestSpec.DYNAMIC);
		assertTrue(bm.validate(dynamic).isEmpty());
		assertNull("dynamic tests get their ids from the server", bm.getQuestionsIds(dynamic));
	}

	@Test
	public void questionsLeftWithoutASectionAreListedUnderNone() throws Exception {
		BankManager bm = sample();
		Section none = new Section("None"); // as the test criteria panel lists them
		none.setId(-1);
		List noneList = java.util.Arrays.asList(none);
		bm.removeSectionsForQuestion(question(bm, Question.QuestionType.FIB).getQid());
		bm.save();
		bm = new BankManager(bm.getFullFilePathWithExtension(), false, null, 1, 0);
		assertEquals(1, bm.getQuestionsForSections(noneList).size());
		Question fib = question(bm, Question.QuestionType.FIB);
		bm.changeQid(fib.getQid(), "sample.U.40", true);
		assertEquals(java.util.Collections.singleton(fib), bm.getQuestionsForSections(noneList));

		bm.removeSection((Section) bm.getSectionsForQuestion(question(bm, Question.QuestionType.DND)).get(0));
		assertEquals(3, bm.getQuestionsForSections(noneList).size());
	}

	@Test
	public void optionQuestionsCompareWithMissingOptions() throws Exception {
		BankManager bm = sample();
		Question a = bm.createNewQuestion(Question.QuestionType.MCQ), b = bm.createNewQuestion(Question.QuestionType.MCQ);
		assertEquals("no options on either side", "", a.compareContents(b));
		ChoiceOption option = new ChoiceOption();
		option.setStatement("int");
		((OptionQuestion) a.getSpecificPart()).setOptions(new java.util.ArrayList(java.util.Arrays.asList(option)));
		((OptionQuestion) b.getSpecificPart()).setOptions(new java.util.ArrayList(java.util.Arrays.asList(new Object[] { null })));
		assertEquals("OP0stmt,", a.compareContents(b));
	}

	@Test
	public void aLinkWithBracketsInItsTextIsExpanded() {
		HashMap cache = new HashMap();
		cache.put("1_c++", "<b>the rules</b>");
		assertEquals("See <b>the rules</b>.",
				BankManager.handleExpansion(cache, "See <a href=\"sref:1_c++\">(rules?)</a>."));
	}

	@Test
	public void eachQuestionTypeIsEvaluatedRightAndWrong() throws Exception {
		BankManager bm = sample();
		ComparableContent scq = question(bm, Question.QuestionType.SCQ).getSpecificPart();
		assertTrue(Question.evaluate(scq, new boolean[] { true, false, false }, null));
		assertFalse(Question.evaluate(scq, new boolean[] { false, true, false }, null));
		assertTrue("options shown in another order", Question.evaluate(scq, new boolean[] { false, true, false },
				new Integer[] { 1, 0, 2 }));

		ComparableContent mcq = question(bm, Question.QuestionType.MCQ).getSpecificPart();
		assertTrue(Question.evaluate(mcq, new boolean[] { true, false, true }, null));
		assertFalse(Question.evaluate(mcq, new boolean[] { true, false, false }, null));

		ComparableContent fib = question(bm, Question.QuestionType.FIB).getSpecificPart();
		assertTrue(Question.evaluate(fib, " new ", null));
		assertFalse(Question.evaluate(fib, "create", null));

		ComparableContent dnd = question(bm, Question.QuestionType.DND).getSpecificPart();
		HashMap answer = new HashMap();
		answer.put("T1", "int");
		assertEquals(Question.AnswerStatus.ANSWERED_INCOMPLETE, Question.getAnswerStatus(dnd, answer, null));
		answer.put("T2", "String");
		assertEquals(Question.AnswerStatus.ANSWERED_FULLY, Question.getAnswerStatus(dnd, answer, null));
		assertTrue(Question.evaluate(dnd, answer, null));
		answer.put("T1", "String");
		assertFalse(Question.evaluate(dnd, answer, null));
	}
}
