package app.bank;

import java.util.Iterator;
import java.util.List;

public class SingleChoicePart extends OptionQuestion implements Cloneable{

	
	
	public void setOptions(List w) {
		if(w == null) return;
		boolean x = false;
		for(Iterator i = w.iterator(); i.hasNext(); ) {
			ChoiceOption ww  = (ChoiceOption) i.next();
			if(ww.isCorrect()) {
				if(x) {
					throw new RuntimeException("Can't have multiple correct options in SCQ");
				}
				x = true;
			}
		}
		super.setOptions(w);

	}
}
