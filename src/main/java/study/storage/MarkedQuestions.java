/*
 * Keeps the ids of questions the user has marked in a ListOrderedSet, so insertion order is kept
 * and marking an id twice stores it once; the store saves the qids field through its setter.
 */
package study.storage;

import app.bank.SerializableBase;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

public class MarkedQuestions extends SerializableBase {
	private ListOrderedSet qids;

	public MarkedQuestions() {
		qids = new ListOrderedSet();
	}

	public Set getQids() {
		return qids;
	}

	public void setQids(ListOrderedSet qids) {
		this.qids = qids;
	}

	public void addAll(List ar) {
		qids.addAll(ar);
	}

	public void remove(String qid) {
		qids.remove(qid);
	}

	public boolean isMarked(String qid) {
		return qids.contains(qid);
	}

	public void mark(String qid) {
		qids.add(qid);
	}

}
