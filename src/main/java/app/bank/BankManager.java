/*
 * Loads a question bank archive from disk and holds it in memory for editing. Each part of the
 * bank (sections, toughness levels, metadata, test environments and criteria, questions, authors,
 * images, URLs, study references, info matrix) is exposed through an ActionRequest wrapper that
 * callers observe. Mutating methods change the QuestionBank maps, notify the matching wrapper and
 * call setChanged, which recomputes the info matrix and sets the dirty flag; save, saveAs and
 * saveDuplicateAs write the whole bank back through TestArchive. New ids for most entities are the
 * largest existing key plus one, while question ids come from a counter kept in the bank metadata.
 * A second group of methods parses HTML or XML study reference text into an expansion cache and
 * rewrites sref anchors in question text with the cached fragments.
 */
package app.bank;

import app.ui.ActionRequest;
import app.ui.NodeKind;

import com.enthuware.ets.gui.writer.MainFrame;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Manages a single Question Bank.
 */
public class BankManager {
	/**
	 * Dirty flag, written only by setChanged; none of the save methods touch it.
	 */
	private boolean changed;
	private String fullFilePathWithExtension;

	/**
	 * Null until applyBank runs; nearly every method dereferences it, so calls made before loading
	 * completes throw a NullPointerException.
	 */
	private volatile QuestionBank bank = null;
	/**
	 * The wrappers are created once and applyBank fills them with setData instead of replacing
	 * them, so every getter below returns the same object for the life of the manager.
	 */
	private final ActionRequest sectionWrapper = new ActionRequest();
	private final ActionRequest toughnessWrapper = new ActionRequest();
	private final ActionRequest bankMetaDataWrapper = new ActionRequest();
	private final ActionRequest testEnvWrapper = new ActionRequest();
	private final ActionRequest questionsWrapper = new ActionRequest();
	private final ActionRequest authorWrapper = new ActionRequest();
	private final ActionRequest urlWrapper = new ActionRequest();
	private final ActionRequest imgWrapper = new ActionRequest();
	private final ActionRequest studyrefWrapper = new ActionRequest();
	private final ActionRequest infomatrixWrapper = new ActionRequest();
	private final ActionRequest testCrtWrapper = new ActionRequest();
	/**
	 * Null when the archive carries no init data.
	 */
	public final Image splashscreenimg;
	/**
	 * Filled from the bank images in applyBank and kept in step by addNewImage and removeImage.
	 */
	private final ImageCache localImageCache = new ImageCache();
	public volatile String[][] license;
	/**
	 * Set as the last step of applyBank; with a progress listener applyBank runs from the done
	 * callback, so this flag, not the constructor's return, tells when bank is usable.
	 */
	volatile private boolean loaded = false;
	volatile int openerMajorVersion;
	volatile int openerMinorVersion;

	/**
	 * Used for the middle segment of new question ids and as the permission check in addNewAuthor;
	 * null gives the segment "U".
	 */
	public Author loggedinuser;

	private HashMap hashMapQidWrapper = new HashMap();
	/**
	 * Cache from model object to its wrapper, filled by getWrapper and keyed by the object's
	 * equals and hashCode; the remove methods drop deleted objects, and removeURL and removeImage
	 * look up question wrappers here to notify them.
	 */
	HashMap allwrappers = new HashMap(100);

	/**
	 * Static, so one monitor and one flag are shared by every instance; saveDuplicateAs waits on
	 * this monitor until the copy's load reports done.
	 */
	private static Object dup = new Object();
	private static boolean dupdone = false;

	/**
	 * Opens the bank stored at the given path. If isNew is set, an empty bank is
	 * created and saved at that path first.
	 */
	public BankManager(String abspath, boolean isNew, final ProgressListener progListener, int openerMajorV,
			int openerMinorV) throws Exception {
		openerMajorVersion = openerMajorV;
		openerMinorVersion = openerMinorV;

		// The path is stored before loading so that save writes back to the same file.
		setFullFilePathWithExtension(abspath);

		// A new bank is saved empty in format "1_0" and named after its path, so the load below
		// reads new and existing files the same way.
		if (isNew) {
			QuestionBank tb = new QuestionBank();
			tb.getMetaData().setBankname(abspath);
			TestArchive.save(tb, abspath, "1_0");
		}

		TestArchive ta = null;

		// The wrapped listener runs applyBank before forwarding done, so the caller's done
		// callback sees a fully populated manager.
		if (progListener != null) {
			ta = TestArchive.load(abspath, new ProgressListener() {
				public void progressed(int n) {
					if (progListener != null) {
						progListener.progressed(n);
					}
				}

				public void done(TestArchive ta) {
					applyBank(ta);
					if (progListener != null) {
						progListener.done(ta);
					}
				}
			});
		} else {
			ta = TestArchive.load(abspath, null);
			applyBank(ta);
		}

		// The init data holds splash image bytes, which the AWT toolkit turns into an Image.
		byte[] imgbytes = (byte[]) ta.getInitdata();

		if (imgbytes != null) { // we are given the splashscreen image. So init it
			splashscreenimg = Toolkit.getDefaultToolkit().createImage(imgbytes);
		} else {
			splashscreenimg = null;
		}
	}

	/**
	 * rebuildExpansionCaches reads study references through studyrefWrapper, so it must come after
	 * studyrefWrapper.setData; the image cache gets the bank id before its images, so each cache
	 * key embeds that id.
	 */
	private void applyBank(TestArchive ta) {
		bank = ta.getBank();
		sectionWrapper.setData(bank.getSections(), NodeKind.SECTIONS);
		toughnessWrapper.setData(bank.getToughnessLevels(), NodeKind.TOUGHNESSLEVELS);
		bankMetaDataWrapper.setData(bank.getMetaData(), NodeKind.BANKMETADATA);
		testEnvWrapper.setData(bank.getTestenvs(), NodeKind.TESTENVS);
		questionsWrapper.setData(bank.getQuestions(), NodeKind.QUESTIONS);
		authorWrapper.setData(bank.getAuthors(), NodeKind.AUTHORS);
		imgWrapper.setData(bank.getImgs(), NodeKind.IMGS);
		localImageCache.init(bank.getMetaData().getBankid(), bank.getImgs());
		urlWrapper.setData(bank.getUrls(), NodeKind.URLS);
		studyrefWrapper.setData(bank.getStudyrefs(), NodeKind.STUDYREFS);
		infomatrixWrapper.setData(bank.getInfomatrix(), NodeKind.INFOMATRIX);
		testCrtWrapper.setData(bank.getTestcriteria(), NodeKind.TESTCRITERIAS);
		ta = null;
		rebuildExpansionCaches();
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public ActionRequest getSections() {
		return sectionWrapper;
	}

	public ActionRequest getAuthors() {
		return authorWrapper;
	}

	public ActionRequest getUrls() {
		return urlWrapper;
	}

	public ActionRequest getImgs() {
		return imgWrapper;
	}

	public ActionRequest getStudyrefs() {
		return studyrefWrapper;
	}

	public ActionRequest getInfomatrix() {
		return infomatrixWrapper;
	}

	/**
	 * Returns null for an id with no author.
	 */
	public Author getAuthor(Integer authorid) {
		return (Author) bank.getAuthors().get(authorid);
	}

	public ActionRequest getToughnessLevels() {
		return toughnessWrapper;
	}

	public ActionRequest getBankMetaData() {
		return bankMetaDataWrapper;
	}

	public ActionRequest getTestEnvironments() {
		return testEnvWrapper;
	}

	public ActionRequest getQuestions() {
		return questionsWrapper;
	}

	/**
	 * DYNAMIC specs have no fixed question list, so null is returned; otherwise the bank is asked
	 * with the flag set to true.
	 */
	public List getQuestionsIds(TestSpec x) {
		if (x.getType() == TestSpec.DYNAMIC)
			return null;
		return bank.getQuestionIds(x, true);
	}

	/**
	 * Delegates for every spec type, DYNAMIC included.
	 */
	public List getQuestionsIds(TestSpec x, boolean excludedeleted) {
		return bank.getQuestionIds(x, excludedeleted);
	}

	/**
	 * Builds a new, unshared wrapper on each call, holding Question objects in id order; an id
	 * with no question in the map adds a null entry.
	 */
	public ActionRequest getQuestions(TestSpec x) {
		if (x.getType() == TestSpec.DYNAMIC)
			return null;
		List l = bank.getQuestionIds(x);
		ArrayList ql = new ArrayList();
		HashMap q = bank.getQuestions();
		for (Iterator iterator = l.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ql.add(q.get(id));
		}
		ActionRequest wrapper = new ActionRequest();
		wrapper.setData(ql, NodeKind.QUESTIONS);
		return wrapper;
	}

	/**
	 * Same lookup for a list of String ids supplied by the caller; unknown ids also give null
	 * entries.
	 */
	public ActionRequest getQuestions(ArrayList l) {
		ArrayList ql = new ArrayList();
		HashMap q = bank.getQuestions();
		for (Iterator iterator = l.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ql.add(q.get(id));
		}
		ActionRequest wrapper = new ActionRequest();
		wrapper.setData(ql, NodeKind.QUESTIONS);
		return wrapper;
	}

	/**
	 * The map is keyed by section id, so a section with an id already present replaces the old
	 * one.
	 */
	public void addNewSection(Section s) {
		bank.getSections().put(s.getId(), s);
		sectionWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * The section is also dropped from the question-section map, so no question stays mapped to
	 * it; its cached wrapper goes too.
	 */
	public void removeSection(Section s) {
		if (s == null)
			return;
		bank.getSections().remove(s.getId());
		// remove section from questions

		bank.getQsmap().removeSection(s.getId());
		sectionWrapper.notifyObservers();
		allwrappers.remove(s);
		setChanged(true);
	}

	/**
	 * The next id is the largest existing key plus one, or 1 for an empty map; keys {1, 2, 5} give
	 * 6, and gaps are never reused. The reference is not stored until addNewStudyReference is
	 * called.
	 */
	public StudyReference createNewStudyReference(String n) {
		StudyReference s = new StudyReference();
		s.setName(n);
		int max = 0;
		Set keys = bank.getStudyrefs().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Integer element = (Integer) iter.next();
			if (max < element) {
				max = element;
			}
		}
		s.setId(max + 1);
		return s;
	}

	/**
	 * Names are compared ignoring case; the first match in map iteration order wins, and null
	 * means none.
	 */
	public StudyReference getStudyReference(String name) {
		Iterator i = bank.getStudyrefs().values().iterator();
		while (i.hasNext()) {
			StudyReference ty = (StudyReference) i.next();
			if (ty.getName().equalsIgnoreCase(name)) {
				return ty;
			}
		}
		return null;
	}

	public void addNewStudyReference(StudyReference s) {
		bank.getStudyrefs().put(s.getId(), s);
		studyrefWrapper.notifyObservers();
		// Rebuilding at once lets anchors into the new reference resolve without a full rebuild.
		rebuildExpansionCache(s.getId());
		setChanged(true);
	}

	public void removeStudyReference(StudyReference s) {
		if (s == null)
			return;
		bank.getStudyrefs().remove(s.getId());
		studyrefWrapper.notifyObservers();
		allwrappers.remove(s);
		// After removal the reference lookup finds nothing, so the rebuild only clears this id's
		// cached expansions.
		rebuildExpansionCache(s.getId());
		setChanged(true);
	}

	/**
	 * Returns null when no environment has that name or when a criterion of that name already
	 * exists under it (names compared case-sensitively); otherwise a new spec is appended and
	 * returned.
	 */
	public TestSpec addNewTestCriteria(String testenv, String testcrit) {
		// check that such a $env exists.

		List envs = bank.getTestenvs();
		boolean found = false;
		for (Iterator iterator = envs.iterator(); iterator.hasNext();) {
			TestSettings ts = (TestSettings) iterator.next();
			if (ts.getName().equals(testenv)) {
				found = true;
				break;
			}
		}

		if (!found) {
			return null;
		}

		List critlist = (List) bank.getTestcriteria().get(testenv);

		// The criteria list is created on demand for environments that have none yet.
		if (critlist == null) {
			critlist = new ArrayList(4);
			bank.getTestcriteria().put(testenv, critlist);
		}

		found = false;
		for (Iterator iterator = critlist.iterator(); iterator.hasNext();) {
			TestSpec ts = (TestSpec) iterator.next();
			if (ts.getName().equals(testcrit)) {
				found = true;
				break;
			}
		}

		if (found) {
			return null;
		}

		TestSpec ts = new TestSpec();
		ts.setEnvname(testenv);
		ts.setName(testcrit);
		critlist.add(ts);

		setChanged(true);
		testEnvWrapper.notifyObservers();
		return ts;
	}

	/**
	 * Throws when the environment, its criteria list or the named criterion is missing, or when
	 * newPosition is negative; returns the criterion's old index.
	 */
	public int moveTestCriteria(String testenv, String testcrit, int newPosition) {
		// check that such a $env exists.

		List envs = bank.getTestenvs();
		boolean found = false;
		for (Iterator iterator = envs.iterator(); iterator.hasNext();) {
			TestSettings ts = (TestSettings) iterator.next();
			if (ts.getName().equals(testenv)) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new RuntimeException("No TE by name " + testenv);
		}

		List critlist = (List) bank.getTestcriteria().get(testenv);

		if (critlist == null) {
			throw new RuntimeException("No TCs under TE " + testenv);
		}

		int p = 0;
		TestSpec movingSpec = null;
		int oldPosition = 0;
		found = false;
		for (Iterator iterator = critlist.iterator(); iterator.hasNext();) {
			TestSpec ts = (TestSpec) iterator.next();
			if (ts.getName().equals(testcrit)) {
				found = true;
				oldPosition = p;
				movingSpec = ts;
				break;
			}
			p++;
		}

		if (movingSpec == null) {
			throw new RuntimeException("No TC by name " + testcrit + " under TE " + testenv);
		}

		if (newPosition < 0) {
			throw new RuntimeException("New Position must be >0");
		}

		// remove it, then insert at the new position (or append if past the end)
		critlist.remove(movingSpec);
		if (newPosition >= critlist.size() + 1) {
			critlist.add(movingSpec);
		} else {
			// newPosition counts slots in the list as it was before removal, and removal shifts
			// later items left by one. For [A,B,C,D], moving B (old 1) to 3 inserts at 2, giving
			// [A,C,B,D]; moving B to 4 or more appends, giving [A,C,D,B]; moving C (old 2) to 0
			// gives [C,A,B,D].
			if (newPosition > oldPosition) {
				critlist.add(newPosition - 1, movingSpec);
			} else {
				critlist.add(newPosition, movingSpec);
			}
		}

		setChanged(true);
		testEnvWrapper.notifyObservers();
		return oldPosition;
	}

	/**
	 * Only the first criterion with the same name in the spec's environment is removed; observers
	 * are notified even when nothing matched.
	 */
	public void removeTestCriteria(TestSpec ts) {
		if (ts == null)
			return;

		List critlist = (List) bank.getTestcriteria().get(ts.getEnvname());
		if (critlist == null)
			return;

		for (Iterator iterator = critlist.iterator(); iterator.hasNext();) {
			TestSpec x = (TestSpec) iterator.next();
			if (ts.getName().equals(x.getName())) {
				iterator.remove();
				break;
			}
		}
		testEnvWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * Ids follow the same largest-key-plus-one rule as createNewStudyReference; the section is not
	 * stored until addNewSection.
	 */
	public Section createNewSection(String sname) {
		Section s = new Section(sname);
		int max = 0;
		Set keys = bank.getSections().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Integer sid = (Integer) iter.next();
			if (max < sid) {
				max = sid;
			}
		}
		s.setId(max + 1);
		return s;
	}

	/**
	 * A level whose id is already present replaces the existing entry.
	 */
	public void addNewToughnessLevel(ToughnessLevel t) {
		bank.getToughnessLevels().put(t.getId(), t);
		toughnessWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * Same id rule: keys {1, 3} give 4, an empty map gives 1. Not stored until
	 * addNewToughnessLevel.
	 */
	public ToughnessLevel createNewToughnessLevel(String name) {
		ToughnessLevel t = new ToughnessLevel(name);
		int max = 0;
		Set keys = bank.getToughnessLevels().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Integer sid = (Integer) iter.next();
			if (max < sid) {
				max = sid;
			}
		}
		t.setId(max + 1);
		return t;
	}

	/**
	 * Keyed by id, so an existing id is overwritten.
	 */
	public void addNewURL(UrlInfo u) {
		bank.getUrls().put(u.getId(), u);
		urlWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * Same id rule as the other create methods; not stored until addNewURL.
	 */
	public UrlInfo createNewURL(String name) {
		UrlInfo u = new UrlInfo();
		u.setName(name);
		int max = 0;
		Set keys = bank.getUrls().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			int sid = ((Integer) iter.next()).intValue();
			if (max < sid) {
				max = sid;
			}
		}
		u.setId(max + 1);
		return u;
	}

	/**
	 * removeValue returns the same array when the id is absent, so the identity check writes back
	 * only changed arrays; every question that has a cached wrapper is notified whether or not it
	 * changed.
	 */
	public void removeURL(UrlInfo u) {
		if (u == null) {
			return;
		}
		int id = u.getId();
		bank.getUrls().remove(id);
		// remove the url id from all questions
		Iterator iter = bank.getQuestions().values().iterator();
		while (iter.hasNext()) {
			Question q = (Question) iter.next();
			int[] old = q.getUrls();
			int[] newn = removeValue(old, id);
			if (newn != old) {
				q.setUrls(newn);
			}
			ActionRequest wrapper = (ActionRequest) allwrappers.get(q);
			if (wrapper != null)
				wrapper.notifyObservers();
		}
		urlWrapper.notifyObservers();
		allwrappers.remove(u);
		setChanged(true);
	}

	/**
	 * The image is added to the local cache as well, so views can resolve its local URL at once.
	 */
	public void addNewImage(ImageInfo x) {
		bank.getImgs().put(x.getId(), x);
		localImageCache.add(x);
		imgWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * Same largest-key-plus-one id rule; the image is not stored until addNewImage.
	 */
	public ImageInfo createNewImg(String name) {
		ImageInfo x = new ImageInfo();

		x.setName(name);
		int max = 0;
		Set keys = bank.getImgs().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			int sid = ((Integer) iter.next()).intValue();
			if (max < sid) {
				max = sid;
			}
		}
		x.setId(max + 1);
		return x;
	}

	/**
	 * Mirrors removeURL for image ids and also evicts the image from the local cache.
	 */
	public void removeImage(ImageInfo x) {
		if (x == null) {
			return;
		}
		int id = x.getId();
		bank.getImgs().remove(id);
		// remove the image id from all questions
		Iterator iter = bank.getQuestions().values().iterator();
		while (iter.hasNext()) {
			Question q = (Question) iter.next();
			int[] old = q.getImgs();
			int[] newn = removeValue(old, id);
			if (newn != old) {
				q.setImgs(newn);
			}
			ActionRequest wrapper = (ActionRequest) allwrappers.get(q);
			if (wrapper != null)
				wrapper.notifyObservers();
		}
		localImageCache.remove(x);
		imgWrapper.notifyObservers();
		allwrappers.remove(x);
		setChanged(true);
	}

	/**
	 * The id is the qid prefix, a dot, the logged-in author id (or "U"), a dot and the next
	 * counter value; prefix P, author 3 and counter 11 give "P.3.12". The counter advances on
	 * every call even if the id is never used, and ids already present are skipped.
	 */
	public synchronized String getNewQuestionId() {
		String prefix = bank.getMetaData().getQidPrefix() + "."
				+ (loggedinuser == null ? "U." : (loggedinuser.getId() + "."));
		int no = bank.getMetaData().incrAndGetMaxQid();
		String id = prefix + no;
		while (doesQIDExist(id)) {
			no = bank.getMetaData().incrAndGetMaxQid();
			id = prefix + no;
		}
		return id;
	}

	/**
	 * Lowering the counter cannot produce a duplicate, because both id generators loop past
	 * existing qids.
	 */
	public synchronized void resetQIDCounter(int n) {
		bank.getMetaData().resetMaxQid(n);
	}

	public synchronized int getMaxQid() {
		return bank.getMetaData().getMaxQid();
	}

	/**
	 * Uses the same id scheme as getNewQuestionId; the question is not stored until
	 * addNewQuestion, and gets an author id only when someone is logged in.
	 */
	public synchronized Question createNewQuestion() {
		Question q = new Question();
		String prefix = bank.getMetaData().getQidPrefix() + "."
				+ (loggedinuser == null ? "U." : (loggedinuser.getId() + "."));
		int no = bank.getMetaData().incrAndGetMaxQid();
		String id = prefix + no;
		while (doesQIDExist(id)) {
			no = bank.getMetaData().incrAndGetMaxQid();
			id = prefix + no;
		}
		q.setQid(id);
		if (loggedinuser != null)
			q.setAuthorid(loggedinuser.getId());
		return q;
	}

	public synchronized Question createNewQuestion(Question.QuestionType t) {
		Question q = createNewQuestion();
		// Each type gets its matching part object; any other value prints a message and leaves the
		// specific part unset.
		switch (t) {
		case DND:
			q.setSpecificPart(new DragDropQuestion());
			break;
		case FIB:
			q.setSpecificPart(new SelectOneQuestion());
			break;
		case MCQ:
			q.setSpecificPart(new SelectManyQuestion());
			break;
		case SCQ:
			q.setSpecificPart(new SingleChoicePart());
			break;
		case TF:
			q.setSpecificPart(new TrueFalseStatement());
			break;
		default:
			System.out.println("createNewQuestion called with type=" + t);
			break;
		}
		return q;
	}

	public synchronized void addNewQuestion(Question q) {
		// Locks the question map as well as this manager while the question and its section entry
		// are added.
		synchronized (bank.getQuestions()) {
			bank.getQuestions().put(q.getQid(), q);
			Collection c = bank.getQsmap().getSectionsForQuestion(q.getQid());
			// An empty list is stored so that section lookups for the new question return an empty
			// list instead of null.
			if (c == null) {// question not associated with any section. Lets change
				// that.
				bank.getQsmap().setSectionsForQuestion(q.getQid(), new ArrayList());
			}
			setChanged(true);
		}
	}

	/**
	 * A question without a qid is ignored. With notify false, setChanged is skipped, so the info
	 * matrix is not recomputed and the dirty flag is left as it was.
	 */
	public void removeQuestion(Question q, boolean notify) {
		if (q.getQid() == null)
			return;

		bank.getQuestions().remove(q.getQid());
		bank.getQsmap().removeQuestion(q.getQid());
		allwrappers.remove(q);
		if (notify)
			setChanged(true);
	}

	/**
	 * Sections are matched by exact name with equals; names that match no section are ignored.
	 */
	public synchronized HashSet getQuestionsForSections(Object[] sectionnames) {
		ArrayList sectionobjs = new ArrayList();
		HashMap hm = (HashMap) sectionWrapper.getData();
		for (Iterator iterator = hm.values().iterator(); iterator.hasNext();) {
			Section s = (Section) iterator.next();
			String sn = s.getName();
			for (int i = 0; i < sectionnames.length; i++) {
				Object snobj = sectionnames[i];
				if (sn.equals(snobj)) {
					sectionobjs.add(s);
					break;
				}
			}
		}
		return getQuestionsForSections(sectionobjs);
	}

	/**
	 * A HashSet, so a question mapped to several of the sections appears once; null sections give
	 * an empty set, and qids with no question in the map add null.
	 */
	public synchronized HashSet getQuestionsForSections(Collection sections) {
		HashSet qs = new HashSet();
		Map allquestions = bank.getQuestions();
		if (sections == null)
			return qs;
		for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
			Section s = (Section) iterator.next();
			Collection c = bank.getQsmap().getQuestionsForSection(s.getId());
			if (c == null)
				continue;
			for (Iterator iterator2 = c.iterator(); iterator2.hasNext();) {
				String qid = (String) iterator2.next();
				Question q = (Question) allquestions.get(qid);
				qs.add(q);
			}
		}
		return qs;
	}

	/**
	 * Section ids are turned into Section objects in stored order; the list is empty for a null or
	 * unmapped question, and an id with no section gives a null entry.
	 */
	public ArrayList getSectionsForQuestion(Question q) {
		List l = (q == null) ? (new ArrayList(0)) : (bank.getQsmap().getSectionsForQuestion(q.getQid()));

		ArrayList sections = new ArrayList(2);
		if (l != null && l.size() != 0) {

			for (Iterator iterator = l.iterator(); iterator.hasNext();) {
				int sid = ((Integer) iterator.next()).intValue();
				sections.add(bank.getSections().get(sid));
			}

			return sections;
		} else {
			return sections;
		}
	}

	/**
	 * Returns the name of the first mapped section, or null when the question has none.
	 */
	public String getFirstSectionNameForQuestion(Question q) {
		List l = (q == null) ? (new ArrayList(0)) : (bank.getQsmap().getSectionsForQuestion(q.getQid()));
		if (l != null && l.size() != 0) {
			Section s = (Section) bank.getSections().get(l.get(0));
			return s.getName();
		} else {
			return null;
		}

	}

	/**
	 * Scans the HARDCODED specs of every environment and returns the names as List.toString, for
	 * example "[Mock 1, Mock 2]" or "[]"; a spec listing the question twice adds its name twice.
	 */
	public String getTestsForQuestion(Question q) {
		// code to get testsfor a question
		List l = new ArrayList();

		String testenvname = null;
		Map testcriteria = bank.getTestcriteria();
		Iterator i = testcriteria.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			testenvname = (String) me.getKey();

			List testspecs = (List) me.getValue();

			for (Iterator iterator = testspecs.iterator(); iterator.hasNext();) {
				TestSpec ts = (TestSpec) iterator.next();
				if (ts.getType() == TestSpec.HARDCODED) {
					String[] qids = ts.getQuestionIds();
					for (int j = 0; j < qids.length; j++) {
						// A spec id x matches a question whose qid is x or the qid prefix, a dot
						// and x, so specs may hold ids without the prefix.
						if (q.getQid().equals(qids[j]) || q.getQid().equals(bank.getMetaData().getQidPrefix() + "." + qids[j])) {
							l.add(ts.getName());
						}
					}
				}
			}
		}
		return l.toString();
	}

	/**
	 * Returns -1 for a null or unmapped qid. A qid without the prefix is retried with the prefix
	 * added.
	 */
	public int getFirstSectionIdForQuestion(String qid) {
		if (qid == null) {
			return -1;
		}
		List l = bank.getQsmap().getSectionsForQuestion(qid);

		if (l == null) {
			l = bank.getQsmap().getSectionsForQuestion(bank.getMetaData().getQidPrefix() + "." + qid);
		}

		if (l != null && l.size() != 0) {
			Section s = (Section) bank.getSections().get(l.get(0));
			return s.getId();
		} else {
			return -1;
		}
	}

	/**
	 * Replaces the sections mapped to the question with the given sections. Nothing
	 * is changed when no old section is dropped and the count stays the same.
	 */
	public void updateSectionsForQuestion(Question q, ArrayList newsectionlist) {
		// convert the sections to an ArrayList of their ids
		int l = newsectionlist == null ? 0 : newsectionlist.size();
		ArrayList mappednewchoices = new ArrayList(l);
		if (newsectionlist != null) {
			for (Iterator iterator = newsectionlist.iterator(); iterator.hasNext();) {
				Section s = (Section) iterator.next();
				mappednewchoices.add(new Integer(s.getId()));
			}
		}

		l = 0;
		ArrayList oldmapped = bank.getQsmap().getSectionsForQuestion(q.getQid());

		if (oldmapped == null) {
			// first time
			bank.getQsmap().setSectionsForQuestion(q.getQid(), mappednewchoices);
			setChanged(true);
			return;
		} else {
			l = oldmapped.size();
		}

		// Old [1,2] and new [2,1] leave nothing to remove and have equal sizes, so nothing is
		// written even though the order differs. Old [1] and new [1,3] differ in size and are
		// written; old [1,2] and new [1] remove 2 and are written.
		ArrayList sectionstoberemoved = new ArrayList(oldmapped);
		sectionstoberemoved.removeAll(mappednewchoices);

		if (sectionstoberemoved.size() == 0) {
			// nothing to be removed, and if number of sections don't
			// differ, we are done.
			if (l == mappednewchoices.size()) {
				// same size, and not removing any => no changes => done.
				return;
			} // same section array but more in new
		}

		bank.getQsmap().setSectionsForQuestion(q.getQid(), mappednewchoices);
		setChanged(true);
	}

	/**
	 * The whole entry goes, so a later updateSectionsForQuestion takes its first-time path.
	 */
	public void removeSectionsForQuestion(String qid) {
		bank.getQsmap().removeQuestion(qid);
		setChanged(true);
	}

	/**
	 * Nothing happens when only one level exists. replacement must not be null whenever any
	 * question uses the removed level.
	 */
	public void removeToughnessLevel(ToughnessLevel t, ToughnessLevel replacement) {
		if (t == null)
			return;
		if (bank.getToughnessLevels().size() == 1)
			return;// this is the only
							// level
		bank.getToughnessLevels().remove(t.getId());
		Iterator iter = bank.getQuestions().values().iterator();
		while (iter.hasNext()) {
			Question elem = (Question) iter.next();
			if (elem.getToughness() == t.getId()) {
				elem.setToughness(replacement.getId());
			}
		}
		toughnessWrapper.notifyObservers();
		allwrappers.remove(t);
		setChanged(true);
	}

	// qid must be full qid
	synchronized public boolean doesQIDExist(String qid) {
		return bank.getQuestions().keySet().contains(qid);
	}

	// returns true if the question exists.
	public boolean questionExists(String qid) {
		// A short qid without the prefix also counts; doesQIDExist needs the full form.
		if (bank.getQuestions().containsKey(qid))
			return true;
		else if (bank.getQuestions().containsKey(bank.getMetaData().getQidPrefix() + "." + qid))
			return true;
		else
			return false;
	}

	// if this fails, returns false.
	synchronized public boolean changeQid(String oldqid, String newqid, boolean notify) {
		// Returns false only when newqid is already taken, which includes oldqid equal to newqid;
		// a missing old question returns true without any change.
		if (doesQIDExist(newqid))
			return false; // qid exists

		Question q = (Question) bank.getQuestions().get(oldqid);
		if (q == null)
			return true; // no such question
		// The section mapping, the map key and the question's own qid are all moved, so lookups by
		// either map use the new id.
		bank.getQsmap().moveQuestion(oldqid, newqid);
		if (bank.getQuestions().remove(oldqid) != null) {
			bank.getQuestions().put(newqid, q);
		}
		q.setQid(newqid);
		if (notify) {
			setChanged(true);
		}
		return true;
	}

	/**
	 * An empty criteria list is registered under the name so addNewTestCriteria finds it; a list
	 * already stored under that name is replaced.
	 */
	public void addNewTestEnvironment(TestSettings t) {
		bank.getTestenvs().add(t);
		bank.getTestcriteria().put(t.getName(), new ArrayList());
		testEnvWrapper.notifyObservers();
		setChanged(true);
	}

	/**
	 * Drops the environment, its criteria list and the cached wrappers of the environment and each
	 * of its criteria; always returns true.
	 */
	public boolean removeTestEnvironment(TestSettings t) {
		List critlist = (List) bank.getTestcriteria().remove(t.getName());
		bank.getTestcriteria().remove(t.getName());
		bank.getTestenvs().remove(t);
		allwrappers.remove(t);
		testEnvWrapper.notifyObservers();
		if (critlist != null) {
			for (Iterator iterator = critlist.iterator(); iterator.hasNext();) {
				TestSpec ts = (TestSpec) iterator.next();
				allwrappers.remove(ts);
			}
		}
		testCrtWrapper.notifyObservers();
		setChanged(true);
		return true;
	}

	/**
	 * Returns null when the name is taken (case-sensitive); the new environment is not stored
	 * until addNewTestEnvironment.
	 */
	public TestSettings createNewTestEnvironment(String name) {
		List<TestSettings> ts = bank.getTestenvs();
		for (TestSettings tset : ts) {
			if (tset.getName().equals(name))
				return null;
		}

		TestSettings t = new TestSettings();
		t.setName(name);
		return t;
	}

	/**
	 * The first author is stored and made admin without a login check; after that only a logged-in
	 * admin may add one, and false is returned without notifying otherwise.
	 */
	public boolean addNewAuthor(Author a) {
		if (bank.getAuthors().size() == 0) {
			bank.getAuthors().put(a.getId(), a);
			a.setAdmin(true);// first one is admin
		} else // normal case
			if (loggedinuser != null && loggedinuser.isAdmin())
				bank.getAuthors().put(a.getId(), a);
			else
				return false;
		authorWrapper.notifyObservers();
		setChanged(true);
		return true;
	}

	/**
	 * Same largest-key-plus-one id rule; the password is stored as given, and the author is not
	 * stored until addNewAuthor.
	 */
	public Author createNewAuthor(String n, String p) {
		Author a = new Author();
		a.setName(n);
		a.setPasswd(p);
		int max = 0;
		Set keys = bank.getAuthors().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			Integer sid = (Integer) iter.next();
			if (max < sid) {
				max = sid;
			}
		}
		a.setId(max + 1);
		return a;
	}

	/**
	 * Returns false for null or for an admin; observers of authorWrapper are not notified here.
	 */
	public boolean removeAuthor(Author a) {
		if (a == null)
			return false;
		if (a.isAdmin())
			return false;// cant delete admin
		int id = a.getId();
		bank.getAuthors().remove(id);
		allwrappers.remove(a);
		setChanged(true);
		return true;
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

	/**
	 * When no wrapper is stored for the qid, a new one is built and returned without being stored,
	 * so two calls give different objects.
	 */
	public ActionRequest getQuestionWrapper(Question q) {
		ActionRequest wrapper = (ActionRequest) hashMapQidWrapper.get(q.getQid());

		if (wrapper == null) {
			wrapper = new ActionRequest();
			wrapper.setData(q, NodeKind.QUESTION);
		}
		return wrapper;
	}

	// for generic objects
	public ActionRequest getWrapper(Object o) {
		ActionRequest wrapper = (ActionRequest) allwrappers.get(o);
		if (wrapper == null) {
			wrapper = new ActionRequest();
			if (o instanceof TestSettings) {
				wrapper.setData(o, NodeKind.TESTENV);
			} else if (o instanceof Question) {
				wrapper.setData(o, NodeKind.QUESTION);
			}
			allwrappers.put(o, wrapper);
		}
		return wrapper;
	}

	public List validate(TestSpec t) {
		return bank.validate(t);
	}

	/**
	 * @return Returns the fullFilePathWithExtension.
	 */
	public String getFullFilePathWithExtension() {
		return fullFilePathWithExtension;
	}

	/**
	 * @param fullFilePathWithExtension
	 *            The fullFilePathWithExtension to set.
	 */
	public void setFullFilePathWithExtension(String fullFilePathWithExtension) {
		this.fullFilePathWithExtension = fullFilePathWithExtension;
	}

	/**
	 * Writes the whole bank in format "1_0" to the current path.
	 */
	public synchronized void save() throws Exception {
		// save and serialize the entire file.
		TestArchive.save(bank, fullFilePathWithExtension, "1_0");
	}

	/**
	 * Writes to another path and leaves the current path unchanged.
	 */
	public synchronized void saveBakup(String bakupname) throws Exception {
		// save and serialize the entire file.
		TestArchive.save(bank, bakupname, "1_0");
	}

	// change the filename in any case unless error occurs.
	public synchronized void saveAs(String filepath) throws Exception {
		// The path is switched before saving, so save writes to the new file; on failure the old
		// path is put back before rethrowing.
		String oldname = getFullFilePathWithExtension();
		this.fullFilePathWithExtension = filepath;
		try {
			save();
		} catch (Exception e) {
			this.fullFilePathWithExtension = oldname;
			throw e;
		}
	}

	// returns a full copy file manager with the file saved as $newpath
	public synchronized BankManager saveDuplicateAs(String newpath) throws Exception {
		// The flag is cleared before loading so a done from an earlier duplicate cannot satisfy
		// the wait. The copy is read again from this manager's current file, then pointed at
		// newpath and saved.
		dupdone = false;
		BankManager copy = new BankManager(getFullFilePathWithExtension(), false, new ProgressListener() {
			@Override
			public void progressed(int n) {
			}

			@Override
			public void done(TestArchive ta) {
				synchronized (dup) {
					dupdone = true;
					dup.notify();
				}
			}
		}, MainFrame.MAJORVERSION, MainFrame.MINORVERSION);
		synchronized (dup) {
			// The flag check covers a done callback that fires before this thread reaches wait.
			if (!dupdone) {
				dup.wait();
			}
		}

		copy.fullFilePathWithExtension = newpath;
		copy.save();
		return copy;
	}

	/**
	 * @return Returns the isChanged.
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * The info matrix is recomputed and both observers are notified even when c is false.
	 */
	public void setChanged(boolean c) {
		// recompute the infomatrix and notify.
		bank.computeInfoMatrix();
		this.changed = c;
		infomatrixWrapper.notifyObservers();
		this.questionsWrapper.notifyObservers();
	}

	// removes the (last) element equal to value from a.
	// if a is null or has length 0 then returns the same
	// if value is not present in a, then also returns the same.
	// if value is present in a, then returns a new array
	public int[] removeValue(int[] a, int value) {
		// Removes the last match only: [3,5,3] without 3 gives [3,5]. Returning the same array
		// when nothing is removed lets callers detect a change by identity.
		if (a == null || a.length == 0)
			return a;
		int pos = -1;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value) {
				pos = i;
			}
		}
		if (pos == -1)
			return a;
		if (a.length == 1) {
			return new int[0];
		}
		int[] newa = new int[a.length - 1];
		int k = 0;
		for (int i = 0; i < a.length; i++) {
			if (i == pos) {
				// skip the removed element
			} else {
				newa[k++] = a[i];
			}
		}

		return newa;
	}

	/**
	 * @return Returns the testCrtWrapper.
	 */
	public ActionRequest getTestCriterias() {
		return testCrtWrapper;
	}

	public String getToughnessLabel() {
		return bank.getToughnessLabel();
	}

	public String getSectionLabel() {
		return bank.getSectionLabel();
	}

	public ImageCache getLocalImageCache() {
		return localImageCache;
	}

	/**
	 * Each line is rejoined with the platform line separator, a trailing one included, so the
	 * original line endings are not kept; the reader is closed in finally.
	 */
	private static String readFileText(String path) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(path));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			return stringBuilder.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * For an anchor <a href="sref:7_b">here</a> the groups are "7", "b" and "here"; \d+ stops at
	 * the first underscore, so "sref:7_x_y" gives id 7 and key "x_y".
	 */
	public static final Pattern allExpansionPointsP = Pattern
			.compile("<a\\s+href=\\\"sref\\:(\\d+)_(\\S+)\\\">(.+?)</a>");

	// study reference id -> study reference data as text
	private HashMap studyRefDataCache = new HashMap();
	// "refId_key" -> expansion text
	private HashMap expansionCache = new HashMap();

	/**
	 * The backreference makes the close marker repeat the opening id. For <span id="a">x<span
	 * id="b">y</span><span id="close_b"/></span><span id="close_a"/>, key "a" captures everything
	 * between its markers, nested span included, and DOTALL lets the text span lines.
	 */
	private static Pattern allTagslookupP = Pattern.compile("<span\\s+id=\\\"(\\S+)\\\">(.*?)</span><span\\s+id=\\\"close_\\1\\\"/>", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws Exception {
		String data = readFileText("C:\\works\\OCP-J11D-1\\resources\\overriding_rules_for_generics.html");

		Matcher m = allTagslookupP.matcher(data);
		while (m.find()) {
			String key = m.group(1);
			String text = m.group(2);

			Matcher m2 = allTagslookupP.matcher(text);
			while (m2.find()) {
				String key2 = m2.group(1);
				String text2 = m2.group(2);
			}
		}

	}

	/**
	 * Collects qids from specs whose lowercased name contains "last", "day" and "test" in any
	 * order, or "unique"; "Last Day Test 2" and "Uniques" both qualify, and duplicates are kept.
	 */
	public ArrayList getLastDayTestQuestions() {
		ArrayList all = new ArrayList();
		Iterator it = bank.getTestcriteria().values().iterator();
		while (it.hasNext()) {
			List ll = (List) it.next();
			Iterator it2 = ll.iterator();
			while (it2.hasNext()) {
				TestSpec ts = (TestSpec) it2.next();
				String qz = ts.getName().toLowerCase();
				if ((qz.indexOf("last") > -1 && qz.indexOf("day") > -1 && qz.indexOf("test") > -1)
						|| (qz.indexOf("unique") > -1)) {
					String[] qids = ts.getQuestionIds();
					if (qids != null && qids.length > 0) {
						all.addAll(Arrays.asList(qids));
					}
				}
			}
		}
		return all;
	}

	public void rebuildExpansionCaches() {
		// The data cache is emptied first; each per-reference rebuild below repopulates it.
		studyRefDataCache.clear();
		// expansionCache is not cleared here; each rebuild clears the entries of its own reference
		Set refIds = ((HashMap) getStudyrefs().getData()).keySet();
		Iterator it = refIds.iterator();
		while (it.hasNext()) {
			Integer n = (Integer) it.next();
			rebuildExpansionCache(n);
		}
	}
	/**
	 * Clears this reference's cached data and expansions, then reparses if it still exists and has
	 * an htm, html or xml type; any other type, and a null type (which is printed), leave nothing
	 * cached.
	 */
	public void rebuildExpansionCache(Integer refId) {
		clearExpansionsFor(refId); 
		studyRefDataCache.remove(refId);
		StudyReference sref = (StudyReference) ((HashMap) getStudyrefs().getData()).get(refId);
		if (sref == null)
			return;
		if (sref.getType() == null) {
			System.out.println(sref);
			return;
		}

		if ((sref.getType().toLowerCase().endsWith("htm") || sref.getType().toLowerCase().endsWith("html") || sref.getType().toLowerCase().endsWith("xml"))) {
			// The bytes are decoded with the platform default charset, matching getBytes in the
			// expansion point editors.
			String s = new String(sref.getData());
			studyRefDataCache.put(refId, s);
			Matcher m = allTagslookupP.matcher(s);
			while (m.find()) {
				String key = m.group(1);
				String text = m.group(2);
				// Keys are the reference id, an underscore and the span id; with the example on
				// the pattern and reference 7 this stores "7_a".
				expansionCache.put(refId+"_"+key, text);

				// Spans inside a match are scanned one level deeper, since the outer scan resumes
				// after the whole outer match; the example yields "7_b" mapped to "y".
				Matcher m2 = allTagslookupP.matcher(text);
				while (m2.find()) {
					String key2 = m2.group(1);
					String text2 = m2.group(2);
					expansionCache.put(refId+"_"+key2, text2);
				}
			}

		}

	}

	/**
	 * The underscore in the prefix keeps reference 1 from clearing keys of reference 12.
	 */
	private void clearExpansionsFor(Integer refId) {
		for(Iterator i=expansionCache.keySet().iterator();i.hasNext();) {
			String s=(String)i.next();
			if(s.startsWith(refId+"_")){
				i.remove();
			}
		}
	}

	/**
	 * Returns the live map, which the rebuild methods keep changing.
	 */
	public HashMap getExpansionCache() {
		return expansionCache;
	}

	/**
	 * Returns null when the key is not cached.
	 */
	public String getExpansionCache(int refId, String key) {
		return (String) expansionCache.get(refId+"_"+key);
	}

	/**
	 * One anchor found in question text: the reference id and key form the cache lookup, and the
	 * pattern finds that exact anchor for replacement.
	 */
	static private class ExpansionTarget {
		int refId;
		String key;
		String text;
		Pattern pattern;

		public ExpansionTarget(int id, String k, String t, Pattern p) {
			this.refId=id;
			this.key = k;
			this.pattern = p;
		}
	}
	//Order is important. Ensure that this pattern has exactly 3 groups.
	public static ArrayList getExpansionTargets(String s) {
		Matcher m = allExpansionPointsP.matcher(s);
		ArrayList targets = new ArrayList(4);
		while (m.find()) {
			if (m.groupCount()!=3) {
				continue;
			}
			 String refId = m.group(1);
			 String key = m.group(2);
			 String text = m.group(3);
			 // Key and text are quoted and the rest escaped, so the pattern matches only that
			 // literal anchor, ignoring case; sref:7_b with text "here" matches only anchors of
			 // that key and text.
			 StringBuilder pbuf = new StringBuilder("<a href=\\\"sref\\:").append(refId).append("_").append(Pattern.quote(key)).append("\\\">")
			 	.append(Pattern.quote(text)).append("</a>");
				Pattern realpattern=Pattern.compile(pbuf.toString(),Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			targets.add(new ExpansionTarget(Integer.parseInt(refId), key, text, realpattern));
		}
		return targets;
	}
	
	/**
	 * Returns null when every anchor resolves, otherwise a list of missing keys each followed by a
	 * comma, such as "7_c,"; a parsing exception adds a fixed marker instead.
	 */
	public String validateExpansions(String replace) {
		StringBuilder builder=new StringBuilder();
		try {
			ArrayList allExpansions = getExpansionTargets(replace);
			for (Iterator iterator = allExpansions.iterator(); iterator.hasNext();) {
				ExpansionTarget et = (ExpansionTarget) iterator.next();
				String newpart = (String) expansionCache.get(et.refId+"_"+et.key);
				if(newpart==null) {
					builder.append(et.refId + "_" + et.key+",");
				}
			}
		} catch (Exception e) {
			builder.append("Exception in SRef");
			e.printStackTrace();
		}
		if(builder.length()==0) return null;
		return builder.toString();
	}
	
	public String handleExpansion(String replace) {
		return handleExpansion(expansionCache, replace);
	}
	
	/**
	 * Each anchor with a cached fragment is replaced everywhere in the text; anchors without one
	 * stay as written. On an exception the text is returned as replaced so far.
	 */
	public static String handleExpansion( HashMap expansionCache, String replace) {
		try {
			ArrayList allExpansions = getExpansionTargets(replace);
			for (Iterator iterator = allExpansions.iterator(); iterator.hasNext();) {
				ExpansionTarget et = (ExpansionTarget) iterator.next();
				String newpart = (String) expansionCache.get(et.refId+"_"+et.key);
				if(newpart!=null) {
					Matcher m = et.pattern.matcher(replace);
					// quoteReplacement makes $ and backslashes in the fragment literal instead of
					// group references.
					replace=m.replaceAll(Matcher.quoteReplacement(newpart));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return replace;
	}

	/**
	 * refId must name a stored reference of an htm, html or xml type. The new span pair goes right
	 * after the close marker of oldKey: ...<span id="close_a"/>REST becomes ...<span
	 * id="close_a"/><span id="n">t</span><span id="close_n"/>REST.
	 */
	public void addExpansionPoint(int refId, String oldKey, String newkey, String text) throws Exception {
		StudyReference sref = (StudyReference) ((HashMap) getStudyrefs().getData()).get(refId);
		if (sref.getType() == null) {
			System.out.println(sref);
			throw new Exception("This Study Ref data has no type. Data can be added only to html or xml type.");
		}

		if (!(sref.getType().toLowerCase().endsWith("htm") ||sref.getType().toLowerCase().endsWith("html") || sref.getType().toLowerCase().endsWith("xml"))) {
			throw new Exception("This Study Ref's data type is " + sref.getType()
					+ ". Data can be added only to html or xml type.");
		}
		//find the place to insert: right after
		//<span id="close_oldKey"/>, which must exist.
		String s = new String(sref.getData());
		int closeLocation=0;
		try {
			// oldKey is inserted into the regex as written, so characters special to regex keep
			// their meaning.
			Pattern ps = Pattern.compile("<span\\s+id=\\\"close_"+oldKey+"\\\"/>");
			Matcher matcher = ps.matcher(s);
			if(matcher.find()) {
				closeLocation=matcher.end();
			} else {
				throw new Exception("Could not find <span id=\"close_"+oldKey+"\"/>");
			}
		} catch(Exception e) {
			throw e;
		}
		
		StringBuilder builder=new StringBuilder(s.substring(0,closeLocation))
		.append("<span id=\"" +newkey + "\">")
		.append(text).append("</span><span id=\"close_" +newkey + "\"/>")
		.append(s.substring(closeLocation));
		
		System.out.println(builder);
		// The text is stored back with the platform default charset and the cache is rebuilt so
		// the new key resolves at once.
		sref.setData(builder.toString().getBytes());
		rebuildExpansionCache(sref.getId());
	}

	/**
	 * refId must name a stored reference of an htm, html or xml type; the first span of this key
	 * is cut out with its close marker.
	 */
	public void removeExpansionPoint(int refId, String key) throws Exception {

		StudyReference sref = (StudyReference) ((HashMap) getStudyrefs().getData()).get(refId);
		if (sref.getType() == null) {
			System.out.println(sref);
			throw new Exception("This Study Ref data has no type. Data can be removed only from html or xml type.");
		}

		if (!(sref.getType().toLowerCase().endsWith("htm") ||sref.getType().toLowerCase().endsWith("html") || sref.getType().toLowerCase().endsWith("xml"))) {
			throw new Exception("This Study Ref's data type is " + sref.getType()
					+ ". Data can be removed only from html or xml type.");
		}
		//find the span of this key together with its closing span and cut both out
		String s = new String(sref.getData());
		try {
			// Any spans nested inside are cut out with it; the rebuild below drops their cache
			// entries as well.
			Pattern ps = Pattern.compile("<span\\s+id=\\\"" + key + "\\\">(.*?)</span><span\\s+id=\"close_" + key + "\"/>",  Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher matcher = ps.matcher(s);
			if(!matcher.find()) {
				throw new Exception("Could not find <span id=\""+key+"\"/>");
			}
			int start=matcher.start();
			int end=matcher.end();
			StringBuilder builder=new StringBuilder(s.substring(0,start))
			.append(s.substring(end));
			
			System.out.println(builder);
			sref.setData(builder.toString().getBytes());
			rebuildExpansionCache(sref.getId());
		} catch(Exception e) {
			throw e;
		}
	}
	

	// maps local image URLs to the loaded images of the bank
	public static class ImageCache {
		/**
		 * Empty until init supplies the bank id that every key embeds.
		 */
		private String bankId = "";
		private Hashtable imageCache=new Hashtable();
		public Hashtable getCache(){return imageCache;}
		/**
		 * A null image map only sets the bank id; earlier entries are not cleared.
		 */
		public void init(String bid, HashMap imgs) {
			bankId = bid;
			if (imgs == null)
				return;
			Iterator iter = imgs.values().iterator();
			while (iter.hasNext()) {
				ImageInfo elem = (ImageInfo) iter.next();
				add(elem);
			}
		}

		/**
		 * Built from the bank id and the image id, so equal image ids in two banks give different
		 * keys.
		 */
		public String getLocalSrcString(ImageInfo elem) {
			return "http://image?bankid=" + bankId + "&imageid=" + elem.getId();
		}

		/**
		 * The key is a URL object and the value the Image decoded from the stored bytes; returns
		 * the URL as text, or "INVALID URL" after printing any exception.
		 */
		public String add(ImageInfo elem) {

			try {
				String local = getLocalSrcString(elem);
				ImageIcon icon=new ImageIcon(elem.getData());
				URL key=new URL(local);
				imageCache.put(key, icon.getImage());
				return key.toExternalForm();
			} catch (Exception e) {
				e.printStackTrace();
				return "INVALID URL";
			}

		}

		/**
		 * Returns the removed image, null when none was cached, or "INVALID URL" when the key
		 * cannot be built.
		 */
		public Object remove(ImageInfo elem) {
			try {
				String local = getLocalSrcString(elem);
				URL url=new URL(local);
				return imageCache.remove(url);
			} catch (Exception e) {
				e.printStackTrace();
				return "INVALID URL";
			}

		}
	}

}
