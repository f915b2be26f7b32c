/*
 * Represents one question: its text fields, HTML flags, image and url id arrays, authorship and
 * timestamps, plus a type-specific part whose class sets the QuestionType through setSpecificPart.
 * The static methods evaluate and getAnswerStatus grade a user answer whose runtime shape must
 * match the part. For SelectOneQuestion the answer is turned into text, for OptionQuestion it is a
 * boolean[] or boolean[][], and for DragDropQuestion it is a HashMap; any other shape fails its
 * cast. The optional order array maps each displayed position to an index in the option list.
 * compareContents reports the fields that differ from another question as comma-terminated labels.
 */
package app.bank;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Question extends SerializableBase {

	private String qid;
	private int toughness;
	private String problemstatement;
	private boolean HTML;
	private String exhibit;
	private boolean exhibitHTML;
	private int[] imgids;
	private int[] urlids;
	private boolean explHTML;
	private String explanation;
	private String authorNotes;
	private int authorid;
	private int lastupdatedbyid;
	private int exhibitSizeW;
	private int exhibitSizeH;
	private transient volatile Object temporaryTagData;
	
	private transient volatile boolean hasBeenDiscussed;

	private QuestionType type;
	/**
	 * Taken from the clock in milliseconds when the object is created; the full constructor copies
	 * it into lutimestamp, so a new question starts with equal times.
	 */
	private long creationtimestamp = new Date().getTime();
	private long lutimestamp;

	// optional, specific part of the question; the type is derived from it.
	private ComparableContent specificPart;
	
	public boolean isHasBeenDiscussed() {
		return hasBeenDiscussed;
	}
	
	public void setHasBeenDiscussed(boolean hasBeenDiscussed) {
		this.hasBeenDiscussed = hasBeenDiscussed;
	}
	
	public static enum ContentField  {PROBLEM_STATEMENT, EXHIBIT, OPTION, OPTION_COMMENT, EXPLANATION, AUTHORNOTES, QID};

	public static enum AnswerStatus  {NOT_ANSWERED, ANSWERED_FULLY, ANSWERED_INCOMPLETE};

	public static enum QuestionType {

		MCQ, SCQ, TF, FIB, DND;

		public String toString() {
			switch (this) {
			case MCQ:
				return "Multiple Choice";
			case SCQ:
				return "Single Choice";
			case DND:
				return "Drag n' Drop";
			case FIB:
				return "Fill In";
			case TF:
				return "True/False";
			}
			return "UNKNOWN";
		};
	};

	/**
	 * Holds one TRUE option and one FALSE option, built once when the class loads; setSpecificPart
	 * hands this list to the single-choice part it creates when given null.
	 */
	private static List tfol = new ArrayList<>();
	//can't be serialized...
	static {
		ChoiceOption trueOption = new ChoiceOption();
		trueOption.setStatement("TRUE");
		tfol.add(trueOption);
		ChoiceOption falseOption = new ChoiceOption();
		falseOption.setStatement("FALSE");
		tfol.add(falseOption);
	}

	/**
	 * A null answer counts as not answered for every part type, and a part whose class matches
	 * none of the tests below also yields NOT_ANSWERED.
	 */
	public static AnswerStatus getAnswerStatus(ComparableContent part, Object ua, Integer[] order) {
		if (ua == null) {
			return AnswerStatus.NOT_ANSWERED;
		}

		if (part instanceof SelectOneQuestion) {
			// String concatenation turns the answer into text, so an answer made only of spaces
			// counts as not answered.
			String os = "" + ua;
			if (os.trim().equals("")) {
				return AnswerStatus.NOT_ANSWERED;
			} else {
				return AnswerStatus.ANSWERED_FULLY;
			}
		} else if (part instanceof OptionQuestion) {
			List options = ((OptionQuestion) part).getOptions();

			int correctCount = 0;
			for (int i = 0; i < options.size(); i++) {
				if (((ChoiceOption) options.get(order == null ? i : order[i])).isCorrect()) {
					correctCount++;
				}
			}

			int chosenCount = 0;
			// In the matrix form only column 0 of each row counts as a selection.
			if (ua instanceof boolean[][]) {
				boolean[][] ba = (boolean[][]) ua;
				for (int i = 0; i < ba.length; i++) {
					if (ba[i][0]) {
						chosenCount++;
					}
				}
			} else {
				boolean[] ba = (boolean[]) ua;
				for (int i = 0; i < ba.length; i++) {
					if (ba[i]) {
						chosenCount++;
					}
				}
			}

			// Only the counts are compared, not which options were picked. With two correct
			// options, choosing two gives ANSWERED_FULLY, while choosing one or three gives
			// ANSWERED_INCOMPLETE.
			if (chosenCount == 0) {
				return AnswerStatus.NOT_ANSWERED;
			} else if (correctCount == chosenCount || chosenCount < 1) {
				return AnswerStatus.ANSWERED_FULLY;
			} else {
				return AnswerStatus.ANSWERED_INCOMPLETE;
			}

		} else if (part instanceof DragDropQuestion) {
			DragDropQuestion q = (DragDropQuestion) part;
			HashMap ansCast = (HashMap) ua;
			HashMap ansKey = q.getPanelInfo().getAssociations();
			if (ansKey == null) {
				return AnswerStatus.NOT_ANSWERED;
			}
			if (ansCast.size() == 0) {
				return AnswerStatus.NOT_ANSWERED;
			}

			// When the answer map and the key differ in size, only non-empty values are counted: a
			// key of 3 with a 4-entry map holding one empty string counts 3 and gives
			// ANSWERED_FULLY. Equal sizes report ANSWERED_FULLY without checking any values.
			if (ansCast.size() != ansKey.size()) {
				int ansGiven = 0;
				Iterator it = ansCast.values().iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (!o.equals("")) {
						ansGiven++;
					}
				}

				if (ansGiven == ansKey.size()) {
					return AnswerStatus.ANSWERED_FULLY;
				} else {
					return AnswerStatus.ANSWERED_INCOMPLETE;
				}
			}
			return AnswerStatus.ANSWERED_FULLY;
		}

		return AnswerStatus.NOT_ANSWERED;
	}

	
	/**
	 * authorid and lastupdatedbyid both take the lastupdatedbyid argument through setAuthorid, and
	 * setSpecificPart derives the type, which is never passed in directly.
	 */
	public Question(String qid, int toughness, String problemstatement, boolean isHTML, String explanation, boolean eHTML,
			String exhibit, boolean exHTML, int[] imgids, int[] urlids,
			int lastupdatedbyid, ComparableContent specificPart) {
		this.lutimestamp = creationtimestamp;
		this.lastupdatedbyid = lastupdatedbyid;
		this.qid = qid;
		this.toughness = toughness;
		this.problemstatement = problemstatement;
		this.HTML = isHTML;
		this.explanation = explanation;
		this.explHTML = eHTML;
		this.exhibit = exhibit;
		this.exhibitHTML = exHTML;
		this.imgids = imgids;
		this.urlids = urlids;
		this.setAuthorid(lastupdatedbyid);
		this.setSpecificPart(specificPart);
	}

	/**
	 * Leaves specificPart and type null until setSpecificPart is called; by contrast,
	 * setSpecificPart(null) installs a TRUE/FALSE single-choice part.
	 */
	public Question() {

	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public int getToughness() {
		return toughness;
	}

	public void setToughness(int toughness) {
		this.toughness = toughness;
	}

	public String getProblemstatement() {
		return problemstatement;
	}

	public void setProblemstatement(String problemstatement) {
		this.problemstatement = problemstatement;
	}

	public QuestionType getType() {
		return type;
	}

	protected void setType(QuestionType type) {
		this.type = type;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public int[] getImgs() {
		return imgids;
	}

	public void setImgs(int[] imgids) {
		this.imgids = imgids;
	}

	public int[] getUrls() {
		return urlids;
	}

	public void setUrls(int[] urlids) {
		this.urlids = urlids;
	}

	public boolean isHTML() {
		return HTML;
	}

	public void setHTML(boolean isHTML) {
		this.HTML = isHTML;
	}

	public String getExhibit() {
		return exhibit;
	}

	public void setExhibit(String exhibit) {
		this.exhibit = exhibit;
	}

	public boolean isExhibitHTML() {
		return exhibitHTML;
	}

	public void setExhibitHTML(boolean exHTML) {
		this.exhibitHTML = exHTML;
	}

	public ComparableContent getSpecificPart() {
		return specificPart;
	}

	/**
	 * The tests run in the order shown, so a part that matches several of them gets the first
	 * type. A null part is replaced by a SingleChoicePart holding the shared TRUE/FALSE list and
	 * typed SCQ. A non-null part of any other class is stored but leaves the previous type in
	 * place.
	 */
	public void setSpecificPart(ComparableContent specificPart) {
		this.specificPart = specificPart;
		if (specificPart instanceof SelectManyQuestion) {
			setType(QuestionType.MCQ);
		} else if (specificPart instanceof SingleChoicePart) {
			setType(QuestionType.SCQ);
		} else if (specificPart instanceof TrueFalseStatement) {
			setType(QuestionType.TF);
		} else if (specificPart instanceof DragDropQuestion) {
			setType(QuestionType.DND);
		} else if (specificPart instanceof SelectOneQuestion) {
			setType(QuestionType.FIB);
		} else if (specificPart == null) {
			SingleChoicePart fscq = new SingleChoicePart();
			fscq.setOptions(tfol);
			this.specificPart = fscq;
			setType(QuestionType.SCQ);
		}

	}

	public String toString() {
		return "[ " + qid + " " + problemstatement + " " + exhibit + " " + explanation + " "
				+ type + " ["	+ specificPart + "] ]";
	}

	public String getAuthorNotes() {
		return authorNotes;
	}

	public void setAuthorNotes(String authorNotes) {
		this.authorNotes = authorNotes;
	}

	public int getAuthorid() {
		return authorid;
	}

	/**
	 * Also overwrites lastupdatedbyid, so when the two values must differ, call setLastupdatedbyid
	 * after this.
	 */
	public void setAuthorid(int authorid) {
		this.authorid = authorid;
		this.lastupdatedbyid = authorid;
	}

	public long getCreationtimestamp() {
		return creationtimestamp;
	}

	public int getLastupdatedbyid() {
		return lastupdatedbyid;
	}

	public void setLastupdatedbyid(int lastupdatedby) {
		this.lastupdatedbyid = lastupdatedby;
	}

	public long getLutimestamp() {
		return lutimestamp;
	}
	public void setLutimestamp(long lutimestamp) {
		this.lutimestamp = lutimestamp;
	}
	public void setCreationtimestamp(long creationtimestamp) {
		this.creationtimestamp = creationtimestamp;
	}
	public boolean isExplHTML() {
		return explHTML;
	}

	public void setExplHTML(boolean explHTML) {
		this.explHTML = explHTML;
	}

	/**
	 * Returns true only for a correct answer; a part whose class matches none of the tests here
	 * always gives false.
	 */
	public static boolean evaluate(ComparableContent part, Object ua, Integer[] order) {
		if (part instanceof SelectOneQuestion) {
			SelectOneQuestion c = (SelectOneQuestion) part;
			List opts = c.getOptions();
			for (Iterator i = opts.iterator(); i.hasNext();) {
				ChoiceOption option = (ChoiceOption) i.next();
				if (option.isHTML()) {
					// An answer matches if its trimmed text equals the trimmed statement of any
					// option, ignoring case only for HTML options; a null answer becomes the text
					// null.
					if (option.getStatement().trim().equalsIgnoreCase(("" + ua).trim())) {
						return true;
					}
				} else {
					if (option.getStatement().trim().equals(("" + ua).trim())) {
						return true;
					}
				}
			}
			return false;
		} else if (part instanceof OptionQuestion) {
			if (ua instanceof boolean[][]) {
				boolean[][] cua = (boolean[][]) ua;
				return matchesMatrixAnswers((OptionQuestion) part, cua, order);
			} else {
				boolean[] cua = (boolean[]) ua;
				return matchesChoiceAnswers((OptionQuestion) part, cua, order);
			}
		}

		else if (part instanceof DragDropQuestion) {
			DragDropQuestion q = (DragDropQuestion) part;
			HashMap ansg = (HashMap) ua;
			HashMap ansKey = q.getPanelInfo().getAssociations();

			if (ansg == null || ansKey == null) {
				return false;
			}

			// Dependent mode accepts the answer if any one stored combination is fully matched.
			// Every key in that combination must be present in the answer with an equal value, and
			// extra answer keys are ignored. A combination with no keys matches any answer.
			if (q.getPanelInfo().isOptionsDependent()) {
				ArrayList deans = new ArrayList(q.getPanelInfo().getDependentAnswers().values());
				for (int i = 0; i < deans.size(); i++) {
					HashMap one = (HashMap) deans.get(i);
					boolean mismatch = false;
					Iterator it = one.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						Object expected = one.get(key);
						Object given = ansg.get(key);

						if (expected == null || given == null || !expected.equals(given)) {
							mismatch = true;
							break;
						}
					}

					if (!mismatch) {
						return true; // found a matching combination
					}
				}
				return false; // no matching combination.

			}

			// non-dependent: every association must be matched by the given answer
			Iterator it = ansKey.keySet().iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				Object expected = ansKey.get(key);
				Object given = ansg.get(key);
				boolean mismatch = true;
				String[] expectedfits;
				// A key expects either one String or a String[] of accepted values, and the answer
				// passes if it equals any non-null one, so for {A, B} both A and B pass. An empty
				// array accepts only a missing or blank answer.
				if (expected instanceof String) {
					expectedfits = new String[] { "" + expected };

				} else {
					expectedfits = (String[]) expected;
				}
				for (int i = 0; i < expectedfits.length; i++) {

					if (expectedfits[i] != null && given != null && expectedfits[i].equals(given)) {
						mismatch = false;
					}
				}
				if (expectedfits.length == 0) {
					if (given == null) {
						mismatch = false;
					} else if (("" + given).trim().length() == 0) {
						mismatch = false;
					}
				}
				if (mismatch) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Position i of ua is compared with the option at order[i]. It falls back to i when order is
	 * null, is longer than the option list, or order[i] points past the end. With 3 options and
	 * order {2,0,1}, ua[0] must equal whether option 2 is correct.
	 */
	private static boolean matchesChoiceAnswers(OptionQuestion p, boolean[] ua, Integer[] order) {
		if (ua == null) {
			return false;
		}
		List opts = p.getOptions();
		if (opts.size() != ua.length) {
			return false;
		}

		for (int i = 0; i < opts.size(); i++) {
			ChoiceOption opt = (ChoiceOption) opts.get((order == null || order.length > opts.size() || order[i] >= opts.size()) ? i
					: order[i]);
			if (opt.isCorrect() != ua[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rule as matchesChoiceAnswers, using column 0 of each row, but order is applied without
	 * the fallbacks.
	 */
	private static boolean matchesMatrixAnswers(OptionQuestion p, boolean[][] ua, Integer[] order) {
		if (ua == null) {
			return false;
		}
		List opts = p.getOptions();
		if (opts.size() != ua.length) {
			return false;
		}

		for (int i = 0; i < opts.size(); i++) {
			ChoiceOption opt = (ChoiceOption) opts.get(order == null ? i : order[i]);
			if (opt.isCorrect() != ua[i][0]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies content and authorship but not qid or the timestamps. Arrays and the specific part
	 * are shared by reference, and setSpecificPart recomputes the type.
	 */
	public void copyFrom(Question q) {
		
		this.toughness = q.toughness;
		this.problemstatement = q.problemstatement;
		this.HTML = q.HTML;
		this.exhibit = q.exhibit;
		this.exhibitHTML = q.exhibitHTML;
		this.imgids = q.imgids;
		this.urlids = q.urlids;
		this.explHTML = q.explHTML;
		this.explanation = q.explanation;
		this.exhibitSizeH =q.exhibitSizeH;
		this.exhibitSizeW = q.exhibitSizeW ;
		this.toughness = q.toughness;
		this.authorNotes = q.authorNotes;
		this.authorid = q.authorid;
		this.lastupdatedbyid = q.lastupdatedbyid;
		this.setSpecificPart(q.specificPart);

	}
	
	
	public int getExhibitSizeW() {
		return exhibitSizeW;
	}

	public void setExhibitSizeW(int exhibitSizeW) {
		this.exhibitSizeW = exhibitSizeW;
	}

	public int getExhibitSizeH() {
		return exhibitSizeH;
	}

	public void setExhibitSizeH(int exhibitSizeH) {
		this.exhibitSizeH = exhibitSizeH;
	}

	public Object getTemporaryTagData() { 
		return temporaryTagData;
	}
	public void setTemporaryTagData(Object temporaryTagData) {
		this.temporaryTagData = temporaryTagData;
	}

	/**
	 * Returns label when exactly one string is null or the trimmed strings differ; two nulls, or
	 * strings equal after trimming, give an empty string.
	 */
	String diffLabel(String s1, String s2, String label){
		if(s1 == null && s2 == null){
			return "";
		}
		if(s1 == null || s2 == null){
			return label;
		}
		if(!s1.trim().equals(s2.trim())){
			return label;		
		}
		return "";
	}
	
	/**
	 * Labels end with a comma and appear in the order shown. If only the problem statement and the
	 * second image differ, the fixed part is PS,IMG-1, followed by whatever the specific part's
	 * compareContents returns.
	 */
	public String compareContents(Question anotherQ){
		StringBuilder r = new StringBuilder();
		//primitive compare...
		r.append(diffLabel(this.getProblemstatement(), anotherQ.getProblemstatement(), "PS,"));
		r.append(diffLabel(this.getExplanation(), anotherQ.getExplanation(), "EXPL,"));
		
		r.append(diffLabel(this.getExhibit(), anotherQ.getExhibit(), "EXHIBIT,"));
		
		r.append(diffLabel(this.getAuthorNotes(), anotherQ.getAuthorNotes(), "ANOTE,"));
		
		// A null-against-array or length difference adds a single IMGS label; otherwise each
		// differing index adds its own IMG-n label.
		if(this.getImgs() != null || anotherQ.getImgs() != null){
			if((this.getImgs() == null && anotherQ.getImgs() !=null) || (this.getImgs() != null && anotherQ.getImgs() ==null) || this.getImgs().length != anotherQ.getImgs().length){
				r.append("IMGS,");
			}else{
				for(int i=0; i<this.getImgs().length; i++)
					if(this.getImgs()[i] != anotherQ.getImgs()[i]) r.append("IMG-"+i+",");
			}
		}
		r.append(this.getSpecificPart().compareContents(anotherQ.getSpecificPart()));
		return r.toString();
	}



}
