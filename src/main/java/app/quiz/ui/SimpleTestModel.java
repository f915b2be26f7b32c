/*
 * Holds one saved quiz attempt as a serializable record of flat fields, with the question list,
 * the per-question responses and the section scores each packed into comma-separated strings.
 * createModel fills it from a QuizAttempt, using buildUserResponseCsv and buildSectionReport for
 * the packed strings and the bank configuration for the bank id and question-id prefix. toMap
 * copies the fields into a HashMap under fixed keys.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleTestModel implements Serializable
{
	

	private static final long serialVersionUID = 123123;
	private int testModelId;
	private String userId;
	private String bankId;
	private String testEnvName;
	private String mockName;
	private String attemptName;
	/**
	 * Comma-separated MCQ/SCQ question ids with the bank prefix removed; each id is followed by a
	 * comma, including the last.
	 */
	private String testQidsCSV;
	/**
	 * Position within testQidsCSV; createModel caps it at the last listed question.
	 */
	private int currentIndex;
	private String userResponseDataCSV; // per question: qid=marked, wrong, answer status, one digit per choice
	private int totalSeconds;
	private int secondsLeft;
	private Date startedAt;
	private Date finishedAt; // null for in-complete tests
	private Date pausedAt;
	private int finalScore;
	private boolean showNOC;
	private int passPercent;
	private int evalMode;
	private boolean includeInProgressReport;
	
	private String sectionScores;

	public SimpleTestModel()
	{
	}

	
	public String getSectionScores()
	{
		return sectionScores;
	}
	public void setSectionScores(String sections)
	{
		this.sectionScores = sections;
	}
	/**
	 * Assigns every field from its positional argument. date is the start time, date2 the finish
	 * time, pausedAt2 the pause time and b the progress-report flag.
	 */
	public SimpleTestModel(int testModeId, String userId2, String bankId2, String testName2, String crtName2,
			String attemptName2, String qidVec, int idx, String userResponseCSV, int totalSeconds, int timeLeft,
			Date date, Date date2,  Date pausedAt2, int score, boolean shownoc, int passPercent, int evalMode2, boolean b, String sectionWiseScores)
	{
		this.testModelId = testModeId;
		this.userId = userId2;
		this.bankId = bankId2;
		this.testEnvName = testName2;
		this.mockName = crtName2;
		this.attemptName = attemptName2;
		this.testQidsCSV = qidVec;
		this.currentIndex = idx;
		this.userResponseDataCSV = userResponseCSV;
		this.totalSeconds = totalSeconds;
		this.secondsLeft = timeLeft;
		this.startedAt=date;
		this.finishedAt = date2;
		this.pausedAt = pausedAt2;
		this.finalScore = score;
		this.showNOC = shownoc;
		this.passPercent = passPercent;
		this.evalMode = evalMode2;
		this.includeInProgressReport = b;
		this.sectionScores = sectionWiseScores;
	}


	public int getTestModelId()
	{
		return this.testModelId;
	}

	public void setTestModelId(int testModeId)
	{
		this.testModelId = testModeId;
	}

	public String getUserId()
	{
		return this.userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getBankId()
	{
		return this.bankId;
	}

	public void setBankId(String bankId)
	{
		this.bankId = bankId;
	}

	public String getTestEnvName()
	{
		return this.testEnvName;
	}

	public void setTestEnvName(String testEnvName)
	{
		this.testEnvName = testEnvName;
	}

	public String getMockName()
	{
		return this.mockName;
	}

	public void setMockName(String mockName)
	{
		this.mockName = mockName;
	}

	public String getAttemptName()
	{
		return this.attemptName;
	}

	public void setAttemptName(String attemptName)
	{
		this.attemptName = attemptName;
	}

	public String getTestQidsCSV()
	{
		return this.testQidsCSV;
	}

	public void setTestQidsCSV(String testQidsCSV)
	{
		this.testQidsCSV = testQidsCSV;
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	public void setCurrentIndex(int currentIndex)
	{
		this.currentIndex = currentIndex;
	}

	public String getUserResponseDataCSV()
	{
		return this.userResponseDataCSV;
	}

	public void setUserResponseDataCSV(String userResponseCSV)
	{
		this.userResponseDataCSV = userResponseCSV;
	}

	public int getTotalSeconds()
	{
		return this.totalSeconds;
	}

	public void setTotalSeconds(int totalSeconds)
	{
		this.totalSeconds = totalSeconds;
	}

	public int getSecondsLeft()
	{
		return this.secondsLeft;
	}

	public void setSecondsLeft(int timeLeft)
	{
		this.secondsLeft = timeLeft;
	}

	public Date getStartedAt()
	{
		return this.startedAt;
	}

	public void setStartedAt(Date startedAt)
	{
		this.startedAt = startedAt;
	}

	public Date getFinishedAt()
	{
		return this.finishedAt;
	}

	public void setFinishedAt(Date finishedAt)
	{
		this.finishedAt = finishedAt;
	}

	public Date getPausedAt()
	{
		return this.pausedAt;
	}

	public void setPausedAt(Date pausedAt) {
		this.pausedAt = pausedAt;
	}

	
	public int getFinalScore()
	{
		return this.finalScore;
	}

	public void setFinalScore(int finalScore)
	{
		this.finalScore = finalScore;
	}

	public boolean isShowNOC()
	{
		return showNOC;
	}



	public void setShowNOC(boolean showNoc)
	{
		this.showNOC = showNoc;
	}



	public int getPassPercent()
	{
		return passPercent;
	}



	public void setPassPercent(int passPercent)
	{
		this.passPercent = passPercent;
	}


	public int getEvalMode()
	{
		return evalMode;
	}


	public void setEvalMode(int evalMode)
	{
		this.evalMode = evalMode;
	}
	public boolean isIncludeInProgressReport(){
		return this.includeInProgressReport;
	}

	public void setIncludeInProgressReport(boolean b) {
		this.includeInProgressReport=b;
	}
	@Override
	public String toString()
	{
			return "gui.reader.SimpleTestModel[" + this.userId + ", " + this.testEnvName + ", " +this.mockName + ", "
			+  this.attemptName+ "]";
	}

	/**
	 * Lists only questions for which attempt.isMCQSCQ is true, cutting the prefix only when an id
	 * actually starts with it. Example: prefix "Q" and MCQ/SCQ ids Q1, X7, Q3 give "1,X7,3,". The
	 * response CSV uses the same filter and prefix rule, so its entries follow the same order.
	 */
	public static SimpleTestModel createModel(String username, QuizAttempt attempt, BankManager bank, StudyDataStore studyDb)
	{
		String bankid = ((AppConfig) bank.getBankMetaData().getConfig()).getBankid();
		String qpre = ((AppConfig) bank.getBankMetaData().getConfig()).getQidPrefix();
		int len = 0;
		if ( qpre != null ) len = qpre.length();
		StringBuilder testqids = new StringBuilder();
		String[] qids = attempt.getQids();
		int n = 0;
		for ( String qid : qids )
			if ( attempt.isMCQSCQ(qid) ) { testqids.append(qpre != null && qid.startsWith(qpre) ? qid.substring(len) : qid).append(","); n++; }

		String response = buildUserResponseCsv( attempt, studyDb, qpre );
		String sections = buildSectionReport(attempt,bank);
		int idx = attempt.getCurrentIndex();
		// Caps the saved index at the last listed question: with 4 listed questions an attempt
		// index of 6 becomes 3. With none listed it becomes -1.
		if ( idx >= n ) idx = n - 1;
		// A finished attempt's finish time becomes finishedAt; an unfinished one's becomes
		// pausedAt, leaving the other null. The id is 0, evalMode 0 and the progress-report flag
		// true.
		return new SimpleTestModel( 0, username, bankid, attempt.getEnvname(), attempt.getCrtname(), attempt.getName(), testqids
			.toString(), idx, response, attempt.getTotalsecs(), attempt.getSecondsremaining(), attempt.getStarttime(),
			attempt.isFinished() ? attempt.getFinishtime() : null,  attempt.isFinished() ? null : attempt.getFinishtime(), attempt.getScore(), attempt.isShownoc(), (int)attempt.getPasspercent(), 0, true, sections);
	}
	
	/**
	 * Flattens each entry into key, first count, second count, each followed by a comma, in the
	 * map's iteration order; e.g. key 3 with {5, 7} gives "3,5,7,". Only the first two array
	 * elements are read.
	 */
	private static String buildSectionReport(QuizAttempt attempt, BankManager bank) {
		StringBuilder sb = new StringBuilder(); 
		
		Map < Integer, int[] > stat =  attempt.getSectionwiseReportsForWebversion( bank );
		
		
		for ( Map.Entry<Integer, int[]> x : stat.entrySet() ) {
			sb.append(x.getKey()).append(",").append(x.getValue()[0]).append(",").append(x.getValue()[1]).append(",");
		}
		return sb.toString();
	}

	/**
	 * Builds one entry per MCQ/SCQ question: the stripped id, "=", a marked digit, a wrong digit,
	 * the answer status ordinal, then one digit per choice. Example: id Q12 with prefix Q, marked,
	 * evaluated correct, status ordinal 2, three choices with the second chosen gives
	 * "12=102010,".
	 */
	public static String buildUserResponseCsv( QuizAttempt attempt, StudyDataStore studyDb, String qpre )
	{
		StringBuilder response = null;
		response = new StringBuilder();
		String qids[] = attempt.getQids();
		int len = qpre == null ? 0 : qpre.length();
		Map urMap = attempt.getUrmap();
		for ( String qid : qids )
		{
		
		if ( qid.indexOf("1561") > -1 ) {}
		if ( attempt.isMCQSCQ(qid)) 
		{
			String nqid = qpre != null && qid.startsWith(qpre) ? qid.substring(len) : qid;
			StringBuilder tax = new StringBuilder();
			tax.append(nqid).append("=");
			// The marked lookup uses the full id, not the stripped one.
			tax.append( studyDb.getMarkedQuestions().isMarked( qid ) ? "1" : "0" );
			// Inverted digit: a correct evaluation writes 0, an incorrect one 1.
			tax.append( attempt.evaluate(qid) ? "0" : "1");
			boolean[][] userResponse = (boolean[][]) urMap.get(qid);
			tax.append( attempt.getAnswerStatus(qid).ordinal() + "" );
			// With no stored response, writes one 0 for each choice reported by getNoofchoices.
			if (userResponse == null) {
			
				int n = attempt.getNoofchoices(qid);
			
				for (int i = 0; i < n; i++)
				{
					tax.append("0");
				}
				
			
			} else {
				// Only the first flag of each choice's row is encoded.
				for (boolean[] ur1 : userResponse )
				{
					tax.append( ur1[0] ? "1" : "0");
				}
			}
			response.append(tax).append(",");

			}
		}
		
		return response.toString();
	
	}
	
	
	/**
	 * testmodelid is always stored as 0 rather than the model's own id; the three date entries may
	 * be null.
	 */
	static public HashMap toMap(SimpleTestModel tm){
	    HashMap z = new HashMap();
		z.put("testmodelid", 0);
		z.put("userid", tm.getUserId());
		z.put("bankid", tm.getBankId());
		z.put("testenvname", tm.getTestEnvName());
		z.put("mockname", tm.getMockName());
		z.put("attemptName", tm.getAttemptName());
		z.put("testQidsCSV", tm.getTestQidsCSV() );
		z.put("currentIndex", tm.getCurrentIndex() );
		z.put("userresponsedataCSV", tm.getUserResponseDataCSV());
		z.put("totalSeconds", tm.getTotalSeconds());
		z.put("secondsLeft", tm.getSecondsLeft() );
		z.put("startedAt", tm.getStartedAt());
		z.put("finishedAt", tm.getFinishedAt());
		z.put("pausedAt", tm.getPausedAt());
		z.put("finalscore", tm.getFinalScore());
		z.put("showNOC", tm.isShowNOC());
		z.put("passpercent", tm.getPassPercent());
		z.put("evalMode", tm.getEvalMode());
		z.put("includeInProgressReport", tm.isIncludeInProgressReport());
		z.put("sectionScores", tm.getSectionScores());

		return z; 
	}

}
