/*
 * Persists a user's study data as one file per object in a chosen directory and keeps an in-memory
 * map from each loaded or saved object to its file. setUserDataDir reads every file, turning a
 * leading type tag plus field-name/value maps back into objects by reflection, and save writes
 * them the same way, creating a timestamped file the first time an object is saved. Getters scan
 * that map by type; records that should exist once (notes, missed and marked questions, Leitner
 * data, progress report) are created and saved on first request if absent. List getters put
 * bank-supplied items from the BankManager first and append user-created ones from the map.
 */
package study.storage;

import app.bank.BankManager;
import app.bank.StudyReference;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.bank.UrlInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class StudyDataStore {
	BankManager quizBank;
	/**
	 * Directory that new files are created in; it changes only after a directory has loaded
	 * without error.
	 */
	String dir;
	HashMap tcmap = new HashMap(6);
	/**
	 * Keys are the data objects themselves and values are their backing files, so save, remove and
	 * replace must be given the same object that was loaded or saved.
	 */
	HashMap objectFiles = new HashMap(40);
	/**
	 * Cache filled by getNotes and replace; getNote reads only this field.
	 */
	Note[] notes;

	public StudyDataStore(BankManager qb) {
		quizBank = qb;
	}

	/**
	 * Loads into a fresh map first, so if the directory is missing or unreadable the IOException
	 * leaves the previous map and dir untouched.
	 */
	public synchronized void setUserDataDir(String d) throws IOException {
		HashMap hashmap = new HashMap(40);
		loadDirectory(d, hashmap);
		objectFiles.clear();
		objectFiles = hashmap;
		dir = d;
	}

	/**
	 * Drops the object's entry and deletes its file; an object with no entry is a no-op.
	 */
	public void remove(Object o) {
		File f = (File) objectFiles.remove(o);
		if (f != null)
			f.delete();
	}

	/**
	 * Returns null until getNotes or replace has filled the cache; when several notes share the
	 * qid, the first in the array wins.
	 */
	public Note getNote(String qid) {
		if (notes == null)
			return null;
		for (Note n : notes) {
			if (qid.equals(n.getQid())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Returns the first Note[] key found; loading keeps at most one, because loadDirectory dedupes
	 * such arrays by class name.
	 */
	public Note[] getNotes() {
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof Note[]) {
				notes = (Note[]) o;
				return notes;
			}
		}
		// With no notes file, a one-note sample array is created and saved so later calls find it
		// in the map; a failed save becomes a RuntimeException.
		Note[] n = new Note[1];
		String id = "" + new Date().getTime();
		n[0] = new Note(id, "Sample Note", "", "",
				"You may create your own notes while taking the tests and use them for last day preparation.", false);
		try {
			this.save(n);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to create notes file because of " + e.getMessage());
		}
		notes = n;
		return n;
	}

	/**
	 * Same lookup-or-create pattern as getNotes: a stored record is returned, otherwise an empty
	 * one is saved and returned.
	 */
	public MissedQuestions getMissedQuestions() {
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof MissedQuestions) {
				return (MissedQuestions) o;
			}
		}
		MissedQuestions mq = new MissedQuestions();
		try {
			this.save(mq);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to create MissedQList file because of " + e.getMessage());
		}
		return mq;
	}

	/**
	 * Works like getMissedQuestions, with an empty MarkedQuestions created and saved when none is
	 * stored.
	 */
	public MarkedQuestions getMarkedQuestions() {
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof MarkedQuestions) {
				return (MarkedQuestions) o;
			}
		}
		MarkedQuestions mq = new MarkedQuestions();
		try {
			this.save(mq);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to create MarkedQList file because of " + e.getMessage());
		}
		return mq;
	}

	public LeitnerData getLeitnerData() {
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof LeitnerData) {
				return (LeitnerData) o;
			}
		}
		// A new record is seeded with every question id from the bank, each given box 0 and missed
		// count 0, before it is saved.
		LeitnerData ld = new LeitnerData();
		try {
			HashMap questions = (HashMap) quizBank.getQuestions().getValue();
			it = questions.keySet().iterator();
			String key;
			HashMap boxes = ld.getQidleitnerboxmap();
			HashMap missed = ld.getQidmissedmap();
			while (it.hasNext()) {
				key = (String) it.next();
				boxes.put(key, new Integer(0));
				missed.put(key, new Integer(0));
			}
			this.save(ld);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to create LeitnerData file because of " + e.getMessage());
		}
		return ld;
	}

	public ProgressReport getProgressReport() {
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof ProgressReport) {
				ProgressReport pr = (ProgressReport) o;
				TreeMap tm = pr.getSectionCountReport();
				Map map = pr.getSectionReport();
				// rebuild the section counts from the stored test runs when only the old report exists
				if ((tm == null || tm.size() == 0) && map != null && map.size() > 0) {
					// The rebuilt counts stay in memory; this method does not save the report.
					collectSectionCounts(pr);
				}
				return pr;
			}
		}
		// A blank report is saved at once so it has a file before the first test run is recorded.
		ProgressReport pr = new ProgressReport();
		try {
			this.save(pr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to create progressreport because of " + e.getMessage());
		}
		return pr;
	}

	/**
	 * Feeds each loaded QuizAttempt's per-section report into the progress report, one attempt at
	 * a time in map order.
	 */
	private void collectSectionCounts(ProgressReport pr) {
		if (pr.getSectionCountReport() == null) {
			pr.setSectionCountReport(new TreeMap());
		}
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof QuizAttempt) {
				QuizAttempt qa = (QuizAttempt) o;
				pr.addSectionCountReport(qa.getSectionwiseReportsNew(quizBank));
			}
		}
	}

	/**
	 * Bank references come first, ordered by their sorted keys, followed by user-saved references
	 * in map iteration order, which is unsorted.
	 */
	public List getStudyRefs() {
		ArrayList ar = new ArrayList(6);
		HashMap hm = (HashMap) quizBank.getStudyrefs().getValue();
		TreeSet ids = new TreeSet(hm.keySet());
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			ar.add(hm.get(it.next()));
		}
		ArrayList tmp = new ArrayList();
		it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof StudyReference) {
				tmp.add(o);
			}
		}
		ar.addAll(tmp);
		return ar;
	}

	/**
	 * Returns an unsaved UrlInfo; the caller must pass it to save for it to be stored or counted
	 * by later calls.
	 */
	public UrlInfo createNewURL(String name) {
		UrlInfo u = new UrlInfo();
		u.setName(name);
		Iterator it = objectFiles.keySet().iterator();
		int max = 0;
		Object o = null;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof UrlInfo) {
				if (max < ((UrlInfo) o).getId())
					max = ((UrlInfo) o).getId();
			}
		}
		// Ids start at 1001 when no user URL exists (or none has an id above 0); with stored ids
		// 1001 and 1004 the new id is 1005. Bank URLs are not counted.
		if (max == 0)
			max = 1000;
		u.setId(max + 1);
		return u;
	}

	/**
	 * Same numbering as createNewURL, applied to user-saved StudyReferences; the result is not
	 * saved here.
	 */
	public StudyReference createNewStudyReference() {
		StudyReference ref = new StudyReference();
		int max = 0;
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof StudyReference) {
				if (max < ((StudyReference) o).getId())
					max = ((StudyReference) o).getId();
			}
		}
		if (max == 0)
			max = 1000;

		ref.setId(max + 1);
		return ref;
	}

	/**
	 * Bank URLs first in sorted key order, then user-saved URLs in map iteration order.
	 */
	public List getURLInfos() {
		ArrayList ar = new ArrayList(6);
		HashMap hm = (HashMap) quizBank.getUrls().getValue();
		TreeSet ids = new TreeSet(hm.keySet());
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			ar.add(hm.get(it.next()));
		}
		ArrayList tmp = new ArrayList();
		it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof UrlInfo) {
				tmp.add(o);
			}
		}
		ar.addAll(tmp);
		return ar;
	}

	/**
	 * Bank environments come first in the bank's own order, then user environments sorted by
	 * creation date.
	 */
	public List getTestEnvironments() {
		ArrayList names = new ArrayList(3);
		ArrayList ar = new ArrayList(6);
		List list = (List) quizBank.getTestEnvironments().getValue();
		ar.addAll(list);
		Iterator it = list.iterator();
		TestSettings env;
		while (it.hasNext()) {
			env = (TestSettings) it.next();
			names.add(env.getName());
		}

		ArrayList tmp = new ArrayList();
		it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof TestSettings) {
				env = (TestSettings) o;
				// A user environment whose name matches a bank environment is left out, so the
				// bank version wins.
				if (!names.contains(env.getName()))
					tmp.add(env);
			}
		}
		Collections.sort(tmp, dtComparator);
		ar.addAll(tmp);
		return ar;
	}

	/**
	 * Bank criteria for the environment's name come first, then user criteria for the same
	 * environment, sorted by creation date.
	 */
	public List getTestCriterias(TestSettings env) {
		ArrayList names = new ArrayList(3);
		ArrayList ar = new ArrayList(8);
		Map hmap = (Map) quizBank.getTestCriterias().getValue();
		List tmp = (List) hmap.get(env.getName());
		if (tmp != null)
			ar.addAll(tmp);
		TestSpec crt;
		Iterator it = ar.iterator();
		while (it.hasNext()) {
			crt = (TestSpec) it.next();
			names.add(crt.getName());
		}
		tmp = new ArrayList();
		it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof TestSpec) {
				crt = (TestSpec) o;
				// User criteria are matched to the environment by name, and a name already used by
				// a bank criterion is skipped.
				if (crt.getEnvname().equals(env.getName()) && !names.contains(crt.getName()))
					tmp.add(crt);
			}
		}
		Collections.sort(tmp, dtComparator);
		ar.addAll(tmp);
		return ar;
	}

	/**
	 * Returns attempts for this environment and criterion, oldest first by creation date.
	 */
	public List getTestRuns(TestSettings env, TestSpec crt) {
		ArrayList ar = new ArrayList(3);
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		QuizAttempt qa;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof QuizAttempt) {
				qa = (QuizAttempt) o;
				// An attempt missing an environment, criterion or run name is left out even if the
				// other names match.
				if (qa.getEnvname() != null && qa.getCrtname() != null && qa.getName() != null
						&& qa.getEnvname().equals(env.getName()) && qa.getCrtname().equals(crt.getName()))
					ar.add(qa);
			}
		}
		Collections.sort(ar, dtComparator);
		return ar;
	}

	/**
	 * Returns every loaded or saved attempt, unsorted and unfiltered, including those with no run
	 * name.
	 */
	public List getAllTestRuns() {
		ArrayList ar = new ArrayList(3);
		Iterator it = objectFiles.keySet().iterator();
		Object o;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof QuizAttempt) {
				ar.add(o);
			}
		}
		return ar;
	}

	/**
	 * Moves the file mapping to a new key object, e.g. a rebuilt Note[] array, so the next save
	 * overwrites the same file; an unknown old key changes nothing.
	 */
	public void replace(Object key, Object newkey) {
		File f = (File) objectFiles.remove(key);
		if (f != null) {
			objectFiles.put(newkey, f);
			if (newkey instanceof Note[])
				notes = (Note[]) newkey;
		}
	}

	/**
	 * The first save of an object creates its file and records it in the map; later saves of the
	 * same key rewrite that file in place.
	 */
	public void save(Object o) throws IOException {
		File f = (File) objectFiles.get(o);
		// An attempt with a blank environment or criterion name is silently not written, matching
		// loadDirectory, which deletes such files.
		if (o instanceof QuizAttempt) {
			QuizAttempt qa = (QuizAttempt) o;
			if (qa.getEnvname() == null || qa.getEnvname().trim().length() == 0 || qa.getCrtname() == null
					|| qa.getCrtname().trim().length() == 0) {
				return;
			}
		}
		if (f == null) {
			// The file name prefix is the class name, e.g. study.storage.MarkedQuestions becomes
			// study-storage-MarkedQuestions, then the timestamp is appended.
			String tmp = o.getClass().getName();
			if (o instanceof TestSpec) {
				tmp = "tc_";
			} else if (o instanceof QuizAttempt) {
				tmp = "tr_";
			}
			// Any class name containing Note, including the Note[] array class, gets the prefix
			// notes.
			if (tmp.contains("Note"))
				tmp = "notes";
			// Characters from array class names and path separators are replaced so the prefix is
			// a plain file name.
			tmp = tmp.replace('[', '_');
			tmp = tmp.replace(';', '_');
			tmp = tmp.replace(']', '_');
			tmp = tmp.replace('\\', '-');
			tmp = tmp.replace('/', '-');
			tmp = tmp.replace('.', '-');

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			f = new File(dir + File.separator + tmp + df.format(new Date()));
			// createNewFile fails when the name is taken, so _1, _2 and so on are appended, with
			// the timestamp taken again, until a new file is made.
			for (int i = 1; !f.createNewFile(); i++) {
				f = new File(dir + File.separator + tmp + df.format(new Date()) + "_" + i);
			}
			objectFiles.put(o, f);
		}
		writeFile(o, f);
	}

	/**
	 * Reads every plain file in the directory, skipping subdirectories, and keeps one object per
	 * dedup key; a file that cannot be read is reported and left on disk.
	 */
	private void loadDirectory(String s, HashMap map) throws IOException {
		ArrayList ar = new ArrayList(10);
		File file = new File(s);
		if (file.exists() == false || !file.isDirectory())
			throw new IOException("Path : \"" + s + "\" does not exist or is not a directory.");
		File f[] = file.listFiles();
		int nf = f.length;
		for (int i = 0; i < nf; i++) {
			if (f[i].isDirectory())
				continue;
			Object object = readFile(f[i]);
			if (object == null) {
				System.out.println("Unable to read " + f[i] + " ...Ignored.");
				continue;
			}
			// The dedup key defaults to the class name, so only the first notes array, missed,
			// marked, Leitner or progress record found is kept; which one depends on the order
			// listFiles returns.
			String tmp = object.getClass().getName();
			if (object != null) {
				// An attempt with no environment or criterion name is deleted from disk rather
				// than loaded.
				if (object instanceof QuizAttempt) {
					QuizAttempt qa = (QuizAttempt) object;
					if (qa.getEnvname() == null || qa.getEnvname().trim().length() == 0 || qa.getCrtname() == null
							|| qa.getCrtname().trim().length() == 0) {
						try {
							f[i].delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
					// Attempts are keyed by environment, criterion and run name; each kept attempt
					// is also given the bank's question map.
					tmp = "tr_" + qa.getEnvname() + "_" + qa.getCrtname() + "_" + qa.getName();
					((QuizAttempt) object).allqmap = (HashMap) quizBank.getQuestions().getValue();
				} else if (object instanceof TestSettings) {
					TestSettings env = (TestSettings) object;
					tmp = "te_" + env.getName();
				} else if (object instanceof TestSpec) {
					TestSpec crt = (TestSpec) object;
					tmp = "tc_" + crt.getEnvname() + "_" + crt.getName();
				} else if (object instanceof StudyReference) {
					StudyReference ref = (StudyReference) object;
					tmp = "sr_" + ref.getName() + "_" + ref.getType();
				} else if (object instanceof UrlInfo) {
					tmp = "url_" + ((UrlInfo) object).getName() + "_" + ((UrlInfo) object).getId();
				}
				// duplicates of an already loaded entry are deleted from disk
				if (!ar.contains(tmp)) {
					map.put(object, f[i]);
					ar.add(tmp);
				} else {
					try {
						f[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		Collections.sort(ar);
	}

	/**
	 * The file holds a type tag string followed by a HashMap of field values; any failure or
	 * unknown tag yields null.
	 */
	private Object readFile(File f) {
		Object ret = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			ObjectInputStream ois = new ObjectInputStream(fis);
			String type = (String) ois.readObject();
			TestSettings testEnv;
			TestSpec testDefinition;
			QuizAttempt qa;
			ProgressReport pr;
			HashMap hm;
			StudyReference studyref;
			UrlInfo url;
			if ("testenv".equals(type)) {
				testEnv = new TestSettings();
				// These defaults are set before the stored fields are restored, so a stored field
				// they also set would replace them.
				testEnv.setDeletable(true);
				testEnv.setAllowuserstocreatetests(true);
				hm = (HashMap) ois.readObject();
				restoreFields(testEnv, hm);
				ret = testEnv;
			} else if ("testcriteria".equals(type)) {
				testDefinition = new TestSpec();
				testDefinition.setDeletable(true);
				hm = (HashMap) ois.readObject();
				restoreFields(testDefinition, hm);
				ret = testDefinition;
			} else if ("testrun".equals(type)) {
				qa = new QuizAttempt();
				hm = (HashMap) ois.readObject();
				restoreFields(qa, hm);
				ret = qa;
			} else if ("progressreport".equals(type)) {
				pr = new ProgressReport();
				hm = (HashMap) ois.readObject();
				restoreFields(pr, hm);
				ret = pr;
			} else if ("notes".equals(type)) {
				ArrayList ar = new ArrayList();
				// notes are read one map at a time until the stream ends
				try {
					while (true) {
						Note n = new Note();
						hm = (HashMap) ois.readObject();
						restoreFields(n, hm);
						ar.add(n);
					}
				} catch (Exception e) {
					// The end of the stream, or any other read error, ends the loop, and every
					// note read so far is kept.
					ret = ar.toArray(new Note[] {});
				}
			} else if ("studyreference".equals(type)) {
				studyref = new StudyReference();
				hm = (HashMap) ois.readObject();
				restoreFields(studyref, hm);
				ret = studyref;
			} else if ("urlinfo".equals(type)) {
				url = new UrlInfo();
				hm = (HashMap) ois.readObject();
				restoreFields(url, hm);
				ret = url;
			} else if ("missedq".equals(type)) {
				MissedQuestions mq = new MissedQuestions();
				hm = (HashMap) ois.readObject();
				restoreFields(mq, hm);
				ret = mq;
			} else if ("leitnerdata".equals(type)) {
				LeitnerData ld = new LeitnerData();
				hm = (HashMap) ois.readObject();
				restoreFields(ld, hm);
				ret = ld;
			} else if ("markedq".equals(type)) {
				MarkedQuestions mq = new MarkedQuestions();
				hm = (HashMap) ois.readObject();
				restoreFields(mq, hm);
				ret = mq;
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Sets each mapped field declared directly on the object's class; an unknown name or wrong
	 * type is printed and skipped while the other fields are still restored.
	 */
	@SuppressWarnings("rawtypes")
	private void restoreFields(Object obj, HashMap map) {
		Iterator it = map.keySet().iterator();
		String fldname;
		Field field;
		while (it.hasNext()) {
			fldname = (String) it.next();
			try {
				field = obj.getClass().getDeclaredField(fldname);
				field.setAccessible(true);
				field.set(obj, map.get(fldname));
			} catch (Exception e) {
				System.out.println("Class : " + obj.getClass());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes the same tag-then-map layout that readFile expects; a Note[] becomes one map per
	 * note. Streams are closed by try-with-resources and errors are printed and rethrown.
	 */
	@SuppressWarnings("unchecked")
	private void writeFile(Object o, File f) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(f); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			if (o instanceof TestSettings) {
				oos.writeObject("testenv");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof TestSpec) {
				oos.writeObject("testcriteria");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof QuizAttempt) {
				oos.writeObject("testrun");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof LeitnerData) {
				oos.writeObject("leitnerdata");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof ProgressReport) {
				oos.writeObject("progressreport");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof Note[]) {
				oos.writeObject("notes");
				Note[] notes = (Note[]) o;
				for (Note n : notes) {
					HashMap map = new HashMap();
					collectFields(n, map);
					oos.writeObject(map);
				}
			} else if (o instanceof UrlInfo) {
				oos.writeObject("urlinfo");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof StudyReference) {
				oos.writeObject("studyreference");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof MissedQuestions) {
				oos.writeObject("missedq");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			} else if (o instanceof MarkedQuestions) {
				oos.writeObject("markedq");
				HashMap map = new HashMap();
				collectFields(o, map);
				oos.writeObject(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// stores every non-transient field that has a matching setter
	@SuppressWarnings("unchecked")
	private void collectFields(Object o, HashMap map) {
		// getMethods includes inherited public setters, but getDeclaredField searches only the
		// object's own class, so a field declared elsewhere throws, is printed and is skipped.
		Method[] methods = o.getClass().getMethods();
		for (Method m : methods) {
			String methodname = m.getName();
			if (!methodname.startsWith("set"))
				continue;
			String tmp = methodname.substring(3);
			if (tmp.length() < 1)
				continue;
			// The setter name gives the field name, e.g. setCreationDate gives creationDate; a
			// method named just set is skipped above.
			String name = tmp.substring(0, 1).toLowerCase() + tmp.substring(1);

			try {
				Field field = o.getClass().getDeclaredField(name);
				if (field == null || Modifier.isTransient(field.getModifiers()))
					continue;
				field.setAccessible(true);
				map.put(name, field.get(o));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Orders objects by their getCreationDate value through reflection; a missing method or failed
	 * call counts as equal.
	 */
	private Comparator dtComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			try {
				Method m = o1.getClass().getMethod("getCreationDate");
				Method m1 = o2.getClass().getMethod("getCreationDate");
				Date dt = (Date) m.invoke(o1, null);
				Date dt1 = (Date) m1.invoke(o2, null);
				// A null date sorts before any real date.
				if (dt == null && dt1 != null)
					return -1;
				if (dt != null && dt1 == null)
					return 1;
				// When both dates are null this throws, the exception is caught and 0 is returned.
				return dt.compareTo(dt1);
			} catch (Exception e) {
			}
			return 0;
		}
	};

}
