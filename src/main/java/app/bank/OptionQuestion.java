/*
 * Base for questions built from an ordered list of ChoiceOption entries, supplying a debug string
 * and a field-by-field comparison. compareContents returns a concatenation of difference codes,
 * empty when nothing differs.
 */
package app.bank;

import java.util.Iterator;
import java.util.List;

public abstract class OptionQuestion extends ComparableContent implements Cloneable{
	private List options;//of ChoiceOption-s

	public List getOptions() {
		return options;
	}
	public void setOptions(List choices) {
		this.options = choices;
	}
	/**
	 * Each option's four fields are printed, every entry followed by a comma and space, including
	 * the last one before the closing bracket.
	 */
	@Override
	public String toString() {
		// simple toString
		if (options == null || options.size() == 0)
			return "[no options]";
		StringBuffer buff = new StringBuffer("[");
		Iterator iter = options.iterator();
		ChoiceOption c;
		while (iter.hasNext()) {
			c = (ChoiceOption) iter.next();
			buff.append(c.getStatement() + " " + c.getShortcomment() + " "
					+ c.isCorrect() + " " + c.isHTML() + ", ");
		}
		buff.append("]");
		return buff.toString();
	}
	/**
	 * Codes are TYPE for a non-option question, OPS2null or OPS1null when one list is null,
	 * OPSsize-a-b for unequal lengths, otherwise per-index codes, e.g. index 1 differing in
	 * correctness and HTML gives OP1ans,OP1html,. Two null lists, or two null options at one
	 * index, count as equal.
	 */
	@Override
	public String compareContents(ComparableContent other) {
		if(!(other instanceof OptionQuestion)) return "TYPE";
		List op1=getOptions();
		List op2=((OptionQuestion)other).getOptions();
		if(op1!=null && op2==null) return "OPS2null";
		if(op1==null) return op2==null?"":"OPS1null";
		if(op1.size()!=op2.size()) return "OPSsize-"+op1.size()+"-"+op2.size();
		StringBuilder diff=new StringBuilder();
		ChoiceOption c1,c2;
		for(int i=0;i<op1.size();i++){
			c1=(ChoiceOption)op1.get(i);
			c2=(ChoiceOption)op2.get(i);
			if((c1==null) != (c2==null)) diff.append("OP"+i+"stmt,");
			else if(c1==null && c2==null)continue;//null option, nothing to compare
			else{
				// Two null statements are equal; a null on only one side counts as a difference.
				if(c1.getStatement()==null && c2.getStatement()!=null || 
						c1.getStatement()!=null && !c1.getStatement().equals(c2.getStatement()))
					diff.append("OP"+i+"stmt,");
				if(c1.getShortcomment()==null && c2.getShortcomment()!=null || 
						c1.getShortcomment()!=null && !c1.getShortcomment().equals(c2.getShortcomment()))
					diff.append("OP"+i+"sc,");
				if(c1.isCorrect()!=c2.isCorrect())
					diff.append("OP"+i+"ans,");
				if(c1.isHTML()!=c2.isHTML())
					diff.append("OP"+i+"html,");
			}
		}
		//end for
		return diff.toString();
	}
}
