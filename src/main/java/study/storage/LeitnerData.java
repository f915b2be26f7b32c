package study.storage;

import app.bank.SerializableBase;

import java.util.HashMap;

/**
 * Leitner boxes (0 to 3) and missed counts of the questions, keyed by qid.
 */
public class LeitnerData extends SerializableBase {
	public static final int HIGHEST_BOX = 3;
	private HashMap qidleitnerboxmap = new HashMap();
	private HashMap qidmissedmap = new HashMap();

	public HashMap getQidleitnerboxmap() {
		return qidleitnerboxmap;
	}

	public void setQidleitnerboxmap(HashMap qidleitnerboxmap) {
		this.qidleitnerboxmap = qidleitnerboxmap;
	}

	public HashMap getQidmissedmap() {
		return qidmissedmap;
	}

	public void setQidmissedmap(HashMap qidmissedmap) {
		this.qidmissedmap = qidmissedmap;
	}

	public Integer getLeitnerBox(String qid) {
		return (Integer) qidleitnerboxmap.get(qid);
	}

	public Integer getMissedCount(String qid) {
		return (Integer) qidmissedmap.get(qid);
	}

	public void incrementMissedCount(String qid) {
		Integer c = getMissedCount(qid);
		qidmissedmap.put(qid, c == null ? 1 : c + 1);
	}

	public void resetLeitnerLevel(String qid) {
		qidleitnerboxmap.put(qid, 0);
	}

	public void increaseLeitnerLevel(String qid) {
		Integer b = getLeitnerBox(qid);
		qidleitnerboxmap.put(qid, Math.min(HIGHEST_BOX, b == null ? 1 : b + 1));
	}
}
