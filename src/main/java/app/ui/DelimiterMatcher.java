package app.ui;

/**
 * Finds the delimiters that a Tokenizer splits its text at.
 */
class DelimiterMatcher {

	boolean matches(String word, String[] delimiters) {
		for (String d : delimiters) {
			if (d.equals(word)) {
				return true;
			}
		}
		return false;
	}

	/** the longest delimiter that starts at pos, or null */
	String matchAt(String text, int pos, String[] delimiters) {
		String found = null;
		for (String d : delimiters) {
			if (text.startsWith(d, pos) && (found == null || d.length() > found.length())) {
				found = d;
			}
		}
		return found;
	}
}
