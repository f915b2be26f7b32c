/*
 * Holds the ids of missed questions in an insertion-ordered set without duplicates, saved through
 * its qids setter.
 */
package study.storage;

import app.bank.SerializableBase;

import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

public class MissedQuestions extends SerializableBase {
	private ListOrderedSet qids;

	public MissedQuestions() {
		qids = new ListOrderedSet();
	}

	public Set getQids() {
		return qids;
	}

	public void setQids(ListOrderedSet qids) {
		this.qids = qids;
	}

}
