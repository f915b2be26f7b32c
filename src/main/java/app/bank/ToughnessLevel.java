package app.bank;

/**
 * A toughness (difficulty) level of the questions.
 */
public class ToughnessLevel extends SerializableBase {
	private int id;
	private String name;

	public ToughnessLevel(String name) {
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
