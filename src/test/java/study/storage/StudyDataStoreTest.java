package study.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bank.BankManager;
import app.bank.SampleBank;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.bank.UrlInfo;

public class StudyDataStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BankManager bm;
	private TestSettings env;
	private TestSpec crt;

	@Before
	public void setUp() throws Exception {
		bm = SampleBank.create(new File(tmp.getRoot(), "sample.ets").getPath());
		env = (TestSettings) ((List) bm.getTestEnvironments().getValue()).get(0);
		crt = (TestSpec) ((List) ((java.util.Map) bm.getTestCriterias().getValue()).get(SampleBank.ENV)).get(0);
	}

	private QuizAttempt scoredAttempt() {
		String[] qids = (String[]) bm.getQuestionsIds(crt).toArray(new String[0]);
		QuizAttempt qa = new QuizAttempt("Attempt 1", env, crt, qids);
		qa.allqmap = (HashMap) bm.getQuestions().getValue();
		for (String qid : qids) {
			if (qa.isMCQSCQ(qid)) {
				boolean[] right = new boolean[qa.getNoofchoices(qid)];
				right[0] = true; // the first option is right in both choice questions of the sample
				qa.getUrmap().put(qid, right);
			}
		}
		qa.setFinishtime(new java.util.Date());
		qa.evaluate();
		return qa;
	}

	@Test
	public void aTestRunIsScored() {
		QuizAttempt qa = scoredAttempt();
		assertTrue(qa.isFinished());
		assertEquals(2, qa.getNoattempted());
		// the single-choice answer is right, the multiple-choice one misses an option
		assertEquals(1, qa.getNocorrect());
		assertEquals(25, qa.getScore());
		assertFalse(qa.isPassed());
		assertEquals(Arrays.asList(new Integer[] { 0, 2 }),
				Arrays.asList((Integer[]) qa.getSectionwiseReportsNew(bm).get("Types")));
	}

	@Test
	public void theWorkFolderSavesAndReloadsWhatTheUserKeeps() throws Exception {
		File folder = tmp.newFolder("ETSWF_sample_bank");
		StudyDataStore store = new StudyDataStore(bm);
		store.setUserDataDir(folder.getPath());

		QuizAttempt qa = scoredAttempt();
		store.save(qa);
		String qid = qa.getQids()[0];
		Note[] notes = new Note[] { new Note("1", "My note", qid, "Basics", "remember this", false) };
		store.replace(store.getNotes(), notes);
		store.save(notes);
		store.getMarkedQuestions().mark(qid);
		store.save(store.getMarkedQuestions());
		store.getMissedQuestions().getQids().addAll(qa.evaluate());
		store.save(store.getMissedQuestions());
		store.getLeitnerData().increaseLeitnerLevel(qid);
		store.getLeitnerData().incrementMissedCount(qid);
		store.save(store.getLeitnerData());
		ProgressReport pr = store.getProgressReport();
		pr.addScoreNew(qa.getFinishtime(), qa.getSectionwiseReportsNew(bm), qa.getScore(), env.getName(),
				crt.getName(), qa.getName());
		store.save(pr);
		UrlInfo first = store.createNewURL("First");
		first.setUrl("http://127.0.0.1/first");
		store.save(first);
		UrlInfo second = store.createNewURL("Second");
		second.setUrl("http://127.0.0.1/second");
		store.save(second);
		UrlInfo third = store.createNewURL("Third"); // a third file within the same second
		third.setUrl("http://127.0.0.1/third");
		store.save(third);
		TestSpec mine = new TestSpec();
		mine.setEnvname(env.getName());
		mine.setName("My criteria");
		mine.setNOQ(3);
		store.save(mine);

		StudyDataStore reloaded = new StudyDataStore(bm);
		reloaded.setUserDataDir(folder.getPath());
		QuizAttempt run = (QuizAttempt) reloaded.getTestRuns(env, crt).get(0);
		assertEquals(qa.getScore(), run.getScore());
		assertArrayEquals((boolean[]) qa.getUserresponse(qid), (boolean[]) run.getUserresponse(qid));
		assertEquals("remember this", reloaded.getNotes()[0].getValue());
		assertTrue(reloaded.getMarkedQuestions().isMarked(qid));
		assertEquals(new ArrayList(qa.evaluate()), new ArrayList(reloaded.getMissedQuestions().getQids()));
		assertEquals(Integer.valueOf(1), reloaded.getLeitnerData().getLeitnerBox(qid));
		assertEquals(Integer.valueOf(1), reloaded.getLeitnerData().getMissedCount(qid));
		assertTrue(reloaded.getProgressReport().isAlreadyAdded(qa.getFinishtime()));
		assertEquals(2, reloaded.getProgressReport().getSectionCountReport().size());
		List urls = reloaded.getURLInfos();
		assertEquals(3, urls.size());
		assertEquals(3, folder.list((d, n) -> n.contains("UrlInfo")).length);
		List crts = reloaded.getTestCriterias(env);
		assertEquals(3, ((TestSpec) crts.get(crts.size() - 1)).getNOQ());
	}

	@Test
	public void aSaveThatCannotWriteFails() throws Exception {
		File folder = tmp.newFolder("ETSWF_sample_bank");
		StudyDataStore store = new StudyDataStore(bm);
		store.setUserDataDir(folder.getPath());
		store.save(store.getMarkedQuestions());
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete(); // the work folder is gone, say on a drive taken out
		store.getMarkedQuestions().mark(scoredAttempt().getQids()[0]);
		try {
			store.save(store.getMarkedQuestions());
			fail("the marked questions were not written");
		} catch (java.io.IOException expected) {
		}
	}
}
