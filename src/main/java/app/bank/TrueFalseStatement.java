package app.bank;

/**
 * Class representing a True/False type of questions
 */
public class TrueFalseStatement extends ComparableContent
  {
  private boolean truestatement;

  /**
   * Getter of property truestatement
   * 
   * @return Returns the truestatement.
   */
  public boolean isTruestatement()
    {
    return truestatement;
    }

  /**
   * @param truestatement The truestatement to set.
   */
  public void setTruestatement(boolean truestatement)
    {
    this.truestatement = truestatement;
    }

  /* (non-Javadoc)
   * @see app.bank.ComparableContent#compareContents(app.bank.ComparableContent)
   */
  public String compareContents(ComparableContent stmt)
    {
    // Returns "TYPE" when the other object is not a TrueFalseStatement, including null. Returns
    // "TF" when the truth values differ, and an empty string when they are equal.
    if (!(stmt instanceof TrueFalseStatement))
      {
      return "TYPE";
      }
    else
      if (truestatement != ((TrueFalseStatement) stmt).truestatement)
        {
        return "TF";
        }
    return "";
    }

  }
