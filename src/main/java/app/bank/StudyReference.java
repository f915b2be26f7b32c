package app.bank;

/**
 * A study reference document (html, xml, pdf, ...), either from the bank or added by the user.
 */
public class StudyReference extends SerializableBase {
	private int id;
	private String name;
	private String type;
	private byte[] data;
	private boolean removable;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** @return the file extension of the data, such as html or pdf */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public String toString() {
		return "StudyReference[" + id + ", " + name + ", " + type + "]";
	}
}
