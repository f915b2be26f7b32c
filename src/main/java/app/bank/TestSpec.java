/*
 * Describes one test: a name and environment, a selection type given by the four int constants,
 * and the data that type uses. That data is a question count, section ranges or a fixed list of
 * question ids, alongside online settings and excluded ids. calcNOQ derives the number of
 * questions from whichever data the current type uses, while getNOQ returns only the stored count.
 * copyFrom and clone both share arrays by reference rather than copying them.
 */
package app.bank;

import java.util.Date;

public class TestSpec extends SerializableBase implements Cloneable {

	
	public static final int RANDOM = 0;
	public static final int SECTIONED = 1;
	public static final int HARDCODED = 2;
	public static final int DYNAMIC = 3;

	private String envname;
	private String name;
	private String comments;

	private int[] toughnesslevels;
	private int questionCount;
	/**
	 * calcNOQ reads elements 1 and 2 of each row as an inclusive from/to range.
	 */
	private int[][] sectionranges;
	private String[] questionIds;

	private int type = RANDOM;
	private boolean deletable;
	
	/**
	 * Set at construction; copyFrom leaves it unchanged.
	 */
	private Date creationDate = new Date();
	private boolean disabled;
	
	private String onlineparams;
	private String onlinedesc;
	private String alternateURL;
	private boolean useserverurl;
	
	private String[] excludeQids;

	/**
	 * Copies the selection and online settings but keeps this object's envname, name, deletable
	 * flag and creationDate.
	 */
	public void copyFrom(TestSpec x) {
		this.comments = x.comments;
		this.toughnesslevels = x.toughnesslevels;
		this.questionCount = x.questionCount;
		this.sectionranges = x.sectionranges;
		this.questionIds = x.questionIds;
		this.type = x.type;
		this.disabled = x.disabled;
		this.onlinedesc = x.onlinedesc;
		this.onlineparams = x.onlineparams;
		this.useserverurl = x.useserverurl;
		this.alternateURL = x.alternateURL;
		this.excludeQids = x.excludeQids;

	}

	public String getEnvname() {
		return envname;
	}

	public void setEnvname(String env) {
		this.envname = env;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int[] getToughnesslevels() {
		return toughnesslevels;
	}

	public void setToughnesslevels(int[] toughnesslevels) {
		this.toughnesslevels = toughnesslevels;
	}

	/**
	 * Returns the stored count as is, even for SECTIONED or HARDCODED specs, where calcNOQ derives
	 * a different number.
	 */
	public int getNOQ() {
		return questionCount;
	}

	public void setNOQ(int questionCount) {
		this.questionCount = questionCount;
	}

	// the work folder saves a field through the setter of its own name
	public void setQuestionCount(int questionCount) {
		setNOQ(questionCount);
	}

	public int[][] getSectionranges() {
		return sectionranges;
	}

	public void setSectionranges(int[][] sectionranges) {
		this.sectionranges = sectionranges;
	}

	/**
	 * Shallow copy through the superclass clone. On any exception the stack trace is printed and
	 * null is returned, so callers must check for null.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Example: SECTIONED ranges {x,1,10} and {x,20,24} give 10 + 5 = 15 questions. RANDOM and
	 * DYNAMIC use the stored count, HARDCODED uses the number of ids, and an unknown type gives 0.
	 */
	public int calcNOQ(){
		switch (type) {
		case RANDOM:
			return questionCount;
		case SECTIONED:
			if (sectionranges == null) {
				// no sections no questions
				return 0;
			}

			int fnoq = 0;
			for (int x = 0; x < sectionranges.length; x++) {
				fnoq += sectionranges[x][2] - sectionranges[x][1] + 1; // from,
																		// to
			}
			return fnoq;

		case HARDCODED:
			if (questionIds == null) {
				return 0;
			}
			return questionIds.length;
		case DYNAMIC:
			return questionCount;
		}
		return 0;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String[] getQuestionIds() {
		return questionIds;
	}

	public void setQuestionIds(String[] questionIds) {
		this.questionIds = questionIds;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getOnlineparams() {
		return onlineparams;
	}

	public void setOnlineparams(String onlineparams) {
		this.onlineparams = onlineparams;
	}

	public String getOnlinedesc() {
		return onlinedesc;
	}

	public void setOnlinedesc(String onlinedesc) {
		this.onlinedesc = onlinedesc;
	}

	public String getAlternateURL() {
		return alternateURL;
	}

	public void setAlternateURL(String alternateURL) {
		this.alternateURL = alternateURL;
	}

	public boolean isUseserverurl() {
		return useserverurl;
	}

	public void setUseserverurl(boolean useserverurl) {
		this.useserverurl = useserverurl;
	}

	public String[] getExcludeQids() {
		return excludeQids;
	}

	public void setExcludeQids(String[] excludeQids) {
		this.excludeQids = excludeQids;
	}
	public String toString(){
		return "TC[Env:"+envname+", Name:"+name+"]";
	}
}
