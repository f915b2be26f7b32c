/*
 * Holds one note tied to a question id and section, with a title, a text value that may be HTML
 * and a last-update date; the store writes and restores these fields by reflection, matching each
 * setter to its field.
 */
package study.storage;

import app.bank.SerializableBase;

import java.util.Date;

public class Note extends SerializableBase {
	private String title = "";
	/**
	 * Defaults to the current epoch milliseconds as a string, so two notes made in the same
	 * millisecond get the same id.
	 */
	private String id = "" + new Date().getTime();
	private String qid = "", section = "", value = "";
	/**
	 * Stays null with the no-argument constructor; only the full constructor stamps it with the
	 * current time.
	 */
	private Date lud;
	private boolean html;

	/**
	 * Used when reading notes back; the fields are then filled by reflection from the stored map.
	 */
	public Note() {
	}

	public Note(String id, String title, String qid, String section, String value, boolean html) {
		super();
		this.id = id;
		this.title = title;
		this.qid = qid;
		this.section = section;
		this.value = value;
		this.lud = new Date();
		this.html = html;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public Date getLud() {
		return lud;
	}

	public void setLud(Date lud) {
		this.lud = lud;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

}
