package app.ui;

/**
 * Formats Java source as HTML for a &lt;pre&gt; block: keywords, comments and literals are coloured.
 */
public class TextUtil {
	static final String[] KEYWORDS = { "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
			"class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally",
			"float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
			"new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super",
			"switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while",
			"true", "false", "null", "var", "record" };
	static final String[] SYMBOLS = { " ", "\t", "\r", "\n", "(", ")", "{", "}", "[", "]", ";", ",", ".", "=", "+",
			"-", "*", "/", "%", "!", "?", ":", "|", "^", "~", "@", "<", ">", "&", "\"", "'", "\\\"", "\\'", "\\\\",
			"//", "/*", "*/" };
	static final String[] DELIMITERS = new String[KEYWORDS.length + SYMBOLS.length];
	static {
		System.arraycopy(KEYWORDS, 0, DELIMITERS, 0, KEYWORDS.length);
		System.arraycopy(SYMBOLS, 0, DELIMITERS, KEYWORDS.length, SYMBOLS.length);
	}

	public static String toHtmlSource(String source) {
		Tokenizer tokenizer = new Tokenizer(source);
		StringBuilder html = new StringBuilder();
		String end = null; // what closes the open comment or literal
		while (tokenizer.hasMore()) {
			String text;
			try {
				text = tokenizer.nextToken(DELIMITERS);
			} catch (Exception e) {
				break;
			}
			String token = tokenizer.getToken();
			if (text != null) {
				html.append(escape(text));
			}
			if (token == null) {
				continue;
			}
			if (end != null) {
				if (!token.equals(end)) {
					html.append(escape(token));
				} else if (end.equals("\n")) { // a line break just before an end tag would be dropped
					html.append("</font>\n");
					end = null;
				} else {
					html.append(escape(token)).append("</font>");
					end = null;
				}
				continue;
			}
			switch (typeOf(token)) {
			case keywordType:
				html.append("<b><font color=\"#7f0055\">").append(token).append("</font></b>");
				break;
			case commentType:
				end = token.equals("/*") ? "*/" : "\n";
				html.append("<font color=\"#3f7f5f\">").append(token);
				break;
			case quoteType:
				end = token;
				html.append("<font color=\"#2a00ff\">").append(token);
				break;
			default:
				html.append(escape(token));
			}
		}
		if (end != null) {
			html.append("</font>");
		}
		return html.toString();
	}

	static TokenType typeOf(String token) {
		if (Character.isLetter(token.charAt(0))) {
			return TokenType.keywordType;
		} else if (token.equals("//") || token.equals("/*")) {
			return TokenType.commentType;
		} else if (token.equals("\"") || token.equals("'")) {
			return TokenType.quoteType;
		}
		return TokenType.delimiterType;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
