/*
 * One answer choice: its statement, a short comment, whether it is correct and whether its text is
 * HTML. The copy constructor copies all four fields, sharing the same immutable String objects.
 */
package app.bank;

public class ChoiceOption extends SerializableBase{
	private String statement,shortcomment;
	private boolean correct, HTML;
	
	public ChoiceOption() {
	}

	public ChoiceOption(ChoiceOption src){//copy constructor
		this.statement=src.statement;
		this.shortcomment=src.shortcomment;
		this.HTML=src.HTML;
		this.correct=src.correct;
	}
	
	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}


	public String getShortcomment() {
		return shortcomment;
	}

	public void setShortcomment(String shortcomment) {
		this.shortcomment = shortcomment;
	}


	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	public boolean isHTML() {
		return HTML;
	}

	public void setHTML(boolean html) {
		HTML = html;
	}
}
