/*
 * Concrete OptionQuestion with no state or behaviour of its own.
 */
package app.bank;

public class SelectManyQuestion extends OptionQuestion implements Cloneable{
	
	public SelectManyQuestion(){
	}
}
