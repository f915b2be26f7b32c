/*
 * Concrete OptionQuestion adding nothing to the inherited options and comparison.
 */
package app.bank;

public class SelectOneQuestion extends OptionQuestion implements Cloneable{
		
	public SelectOneQuestion() {
	}
}
