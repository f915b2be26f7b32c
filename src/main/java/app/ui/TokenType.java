/*
 * Token kinds with two static helpers: a fresh copy of all constants, and lookup by exact name.
 */
package app.ui;

enum TokenType {
	wordType, leftRoundBracketType, punctuationType, keywordType, delimiterType, dotType, quoteType, spaceType, newLineType, commentType, leftAngleBracketType, rightAngleBracketType, ampersandType, percentType,
	noType;

	public static TokenType[] copyValues() {
		TokenType[] vals = values();
		TokenType[] ret = new TokenType[vals.length];
		System.arraycopy(vals, 0, ret, 0, vals.length);
		return ret;
	}

	public static TokenType fromName(String name) {
		// Names are case-sensitive; an unknown name throws IllegalArgumentException and null
		// throws NullPointerException.
		return Enum.valueOf(TokenType.class, name);
	}
}
