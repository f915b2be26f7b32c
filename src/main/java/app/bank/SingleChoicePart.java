/*
 * Option list for single-choice questions. setOptions throws a RuntimeException when more than one
 * option is correct, before the parent stores anything, and it ignores null, leaving the current
 * options in place.
 */
package app.bank;

import java.util.Iterator;
import java.util.List;

public class SingleChoicePart extends OptionQuestion implements Cloneable{

	
	
	public void setOptions(List options) {
		if(options == null) return;
		boolean correctFound = false;
		for(Iterator i = options.iterator(); i.hasNext(); ) {
			ChoiceOption option  = (ChoiceOption) i.next();
			if(option.isCorrect()) {
				if(correctFound) {
					throw new RuntimeException("Can't have multiple correct options in SCQ");
				}
				correctFound = true;
			}
		}
		super.setOptions(options);

	}
}
