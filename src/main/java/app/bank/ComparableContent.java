package app.bank;

/**
 * The abstract class containing the hook to compare content of this kind with
 * other content.
 */
public abstract class ComparableContent extends SerializableBase implements Cloneable
  {

  /**
   * Hook for comparing the content of this object and the supplied argument
   * 
   * @param stmt The ComparableContent object to compare to
   * @return A short string giving the reason for inequality or an empty string
   *         if they are equal
   */
  abstract public String compareContents(ComparableContent stmt);

  }
