/*
 * Loads a question bank from an archive path and serves read access to it. Construction loads the
 * archive, indexes marked spans found in HTML or XML study references, then rewrites each
 * HTML-flagged explanation through BankManager.handleExpansion using that index, and only then
 * marks the reader loaded. After that, the accessors mostly pass straight through to the held
 * QuestionBank, adding casts, first-section lookups and a guard for dynamic test specs.
 */
package app.bank;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BankReader {
	private String fullFilePathWithExtension;
	private QuestionBank bank = null;
	public String license[][];

	private boolean loaded = false;
	private HashMap studyRefDataCache = new HashMap();
	/**
	 * Maps keys of the form studyRefId_spanId to that span's inner content, e.g. span a1 in
	 * reference 5 is stored under 5_a1; a later match with the same key overwrites the earlier
	 * one.
	 */
	private HashMap expansionCache = new HashMap();
	/**
	 * Matches a span with an id, its content, and a directly following self-closed span whose id
	 * is close_ plus the same id, which the back-reference enforces; the lazy group with DOTALL
	 * lets content cross lines but stops at the first matching closer.
	 */
	private Pattern allTagslookupP = Pattern.compile(
			"<span\\s+id=\\\"(\\S+)\\\">(.*?)</span><span\\s+id=\"close_\\1\"/>",
			Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	private static Object dup = new Object();
	private static boolean dupdone = false;

	public BankReader(String fullFilePathWithExtension) throws Exception {
		this.fullFilePathWithExtension = fullFilePathWithExtension;
		loadBank(TestArchive.load(this.fullFilePathWithExtension, null));
	}

	public void buildExpansionCaches() {
		Iterator iter = getStudyrefs().keySet().iterator();
		while (iter.hasNext()) {
			buildExpansionCache((Integer) iter.next());
		}
	}

	/**
	 * The id is expected to be a key of the study references map. Types are tested by
	 * case-insensitive suffix, so htm, html and xml qualify and anything else is skipped without
	 * caching.
	 */
	public void buildExpansionCache(Integer id) {
		StudyReference sref = (StudyReference) getStudyrefs().get(id);
		if(sref.getType()==null){
			System.out.println(sref.getName()+" type is null");
			return;
		}
		if (sref == null
				|| !(sref.getType().toLowerCase().endsWith("htm")
						|| sref.getType().toLowerCase().endsWith("html") || sref
						.getType().toLowerCase().endsWith("xml")))
			return;// this is not an html file
		String data = new String(sref.getData());
		studyRefDataCache.put(id, data);
		Matcher m = allTagslookupP.matcher(data);
		// The outer scan resumes after each whole match, so nested spans are reached only through
		// the inner loop, and spans nested inside a first-level span are not indexed on their own.
		while (m.find()) {
			String id1 = m.group(1);
			String expansion1 = m.group(2);// content
			expansionCache.put(id + "_" + id1, expansion1);
			Matcher m1 = allTagslookupP.matcher(expansion1);// first level
			while (m1.find()) {
				String id2 = m1.group(1);
				String expansion2 = m1.group(2);
				expansionCache.put(id + "_" + id2, expansion2);
			}
		}
	}

	private void loadBank(TestArchive tarch) {
		// initialize bank reference
		bank = tarch.getBank();

		// The index must be complete before the loop below, because handleExpansion is given
		// expansionCache while rewriting each explanation.
		buildExpansionCaches();
		Collection allexpls = bank.getQuestions().values();
		long start = System.currentTimeMillis();
		for (Iterator iterator = allexpls.iterator(); iterator.hasNext();) {
			Question element = (Question) iterator.next();
			if (element.isExplHTML()) {
				element.setExplanation(BankManager.handleExpansion(expansionCache,
						element.getExplanation()));
			}
		}
		// Elapsed milliseconds are integer-divided by 1000, so runs under a second print 0secs.
		System.out.println("Time taken in expanding expls = "
				+ ((System.currentTimeMillis() - start) / 1000) + "secs");
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/*
	 * Bank info
	 */
	public HashMap getSections() {
		return bank.getSections();
	}

	public HashMap getAuthors() {
		return bank.getAuthors();
	}

	public HashMap getUrls() {
		return bank.getUrls();
	}

	public HashMap getImgs() {
		return bank.getImgs();
	}

	public HashMap getStudyrefs() {
		return bank.getStudyrefs();
	}

	public Map getInfomatrix() {
		return bank.getInfomatrix();
	}

	public Author getAuthor(Integer id) {
		return (Author) bank.getAuthors().get(id);
	}

	public HashMap getToughnessLevels() {
		return bank.getToughnessLevels();
	}

	public AppConfig getBankMetaData() {
		return bank.getMetaData();
	}

	public List getTestEnvironments() {
		return bank.getTestenvs();
	}

	public List getTestCriteria(String envName) {
		return (List) bank.getTestcriteria().get(envName);
	}

	/**
	 * Uses only the first section listed for the question and returns null when it has none.
	 */
	public String getFirstSectionName(String qid) {
		List sids = bank.getQsmap().getSectionsForQuestion(qid);
		if (sids == null || sids.size() == 0)
			return null;
		else
			return ((Section) bank.getSections().get(sids.get(0)))
					.getName();
	}

	public int getFirstSectionId(String qid) {
		List sids = bank.getQsmap().getSectionsForQuestion(qid);
		if (sids == null || sids.size() == 0)
			return 0;
		else
			return ((Section) bank.getSections().get(sids.get(0)))
					.getId();
	}

	public HashMap getQuestions() {
		return bank.getQuestions();
	}

	/**
	 * Dynamic specs yield null; other specs go through QuestionBank.getQuestionIds with
	 * validation, which also yields null when validation reports problems.
	 */
	public List getQuestionsIds(TestSpec ts) {
		if (ts.getType() == TestSpec.DYNAMIC)
			return null;
		return bank.getQuestionIds(ts);
	}

	/**
	 * Exact key match only; unlike QuestionBank's validate and lookup, the prefixed form of the id
	 * is not tried.
	 */
	public boolean doesQIDExist(String qid) {
		return bank.getQuestions().keySet().contains(qid);
	}

	public ImageInfo getImageInfo(int id) {
		return (ImageInfo) bank.getImgs().get(id);
	}

	public UrlInfo getURLInfo(int id) {
		return (UrlInfo) bank.getUrls().get(id);
	}

	public StudyReference getStudyReference(int id) {
		return (StudyReference) bank.getStudyrefs().get(id);
	}
	
	public String getFullFilePathWithExtension(){
		return fullFilePathWithExtension;
	}
	public String getToughnessLabel(){
		return bank.getToughnessLabel();
	}
	public String getSectionLabel(){
		return bank.getSectionLabel();
	}
}
