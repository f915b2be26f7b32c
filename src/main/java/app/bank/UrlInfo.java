package app.bank;

/**
 * A web address listed under the bank's URLs, either from the bank or added by the user.
 */
public class UrlInfo extends SerializableBase {
	private int id;
	private String name;
	private String url;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public String toString() {
		return name;
	}
}
