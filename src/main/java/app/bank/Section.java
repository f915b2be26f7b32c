package app.bank;

/**
 * A section (topic) of the question bank.
 */
public class Section extends SerializableBase {
	private int id;
	private String name;

	public Section(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
