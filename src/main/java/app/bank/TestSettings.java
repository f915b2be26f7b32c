package app.bank;

import java.util.Date;

/**
 * This is the settings for a test taken along with the question bank, from
 * marking to the creation date.
 */
public class TestSettings extends SerializableBase
  {
  private String name;
  /**
   * Defaults for a new test: 67.0 for passpercent, 90 for secsperq, shownoc on, and all other
   * flags off.
   */
  private double passpercent = 67.0;
  private boolean shownoc = true;
  private boolean enforcesecsperq = false;
  private boolean overridetest = false;
  private boolean instanteval = false;
  private boolean showcurrentscore = false;
  private boolean allowuserstocreatetests = false;
  private int secsperq = 90;
  private String description;
  private boolean deletable;
  /**
   * Set to the construction time, so a new settings object is stamped when it is created.
   */
  private Date creationDate = new Date();
  private boolean online = false;
  private String onlineparams;
  private String onlinedesc;
  private String alternateURL;
  private boolean useserverurl;
  private boolean enforceduration;
  /**
   * Transient, so it is not serialized and reads back as false after deserialization, whatever was
   * set.
   */
  private transient boolean leitner;

  /**
   * Getter of property passpercent
   * 
   * @return Returns the passpercent.
   */
  public double getPasspercent()
    {
    return passpercent;
    }

  /**
   * @param passpercent The passpercent to set.
   */
  public void setPasspercent(double passpercent)
    {
    this.passpercent = passpercent;
    }

  /**
   * Getter of property shownoc
   * 
   * @return Returns the shownoc.
   */
  public boolean isShownoc()
    {
    return shownoc;
    }

  /**
   * @param shownoc The shownoc to set.
   */
  public void setShownoc(boolean shownoc)
    {
    this.shownoc = shownoc;
    }

  /**
   * Getter of property enforcesecsperq
   * 
   * @return Returns the enforcesecsperq.
   */
  public boolean isEnforcesecsperq()
    {
    return enforcesecsperq;
    }

  /**
   * @param enforcesecsperq The enforcesecsperq to set.
   */
  public void setEnforcesecsperq(boolean enforcesecsperq)
    {
    this.enforcesecsperq = enforcesecsperq;
    }

  /**
   * Getter of property overridetest
   * 
   * @return Returns the overridetest.
   */
  public boolean isOverridetest()
    {
    return overridetest;
    }

  /**
   * @param overridetest The overridetest to set.
   */
  public void setOverridetest(boolean overridetest)
    {
    this.overridetest = overridetest;
    }

  /**
   * Getter of property secsperq
   * 
   * @return Returns the secsperq.
   */
  public int getSecsperq()
    {
    return secsperq;
    }

  /**
   * @param secsperq The secsperq to set.
   */
  public void setSecsperq(int secsperq)
    {
    this.secsperq = secsperq;
    }

  /**
   * Getter of property name
   * 
   * @return Returns the name.
   */
  public String getName()
    {
    return name;
    }

  /**
   * @param name The name to set.
   */
  public void setName(String name)
    {
    this.name = name;
    }

  /**
   * Getter of property instanteval
   * 
   * @return Returns the instanteval.
   */
  public boolean isInstanteval()
    {
    return instanteval;
    }

  /**
   * @param instanteval The instanteval to set.
   */
  public void setInstanteval(boolean instanteval)
    {
    this.instanteval = instanteval;
    }

  /**
   * Getter of property showcurrentscore
   * 
   * @return Returns the showcurrentscore.
   */
  public boolean isShowcurrentscore()
    {
    return showcurrentscore;
    }

  /**
   * @param showcurrentscore The showcurrentscore to set.
   */
  public void setShowcurrentscore(boolean showcurrentscore)
    {
    this.showcurrentscore = showcurrentscore;
    }

  /**
   * Getter of property allowuserstocreatetests
   * 
   * @return Returns the allowuserstocreatetests.
   */
  public boolean isAllowuserstocreatetests()
    {
    return allowuserstocreatetests;
    }

  /**
   * @param allowuserstocreatetests The allowuserstocreatetests to set.
   */
  public void setAllowuserstocreatetests(boolean allowuserstocreatetests)
    {
    this.allowuserstocreatetests = allowuserstocreatetests;
    }

  /**
   * Getter of property description
   * 
   * @return Returns the description.
   */
  public String getDescription()
    {
    return description;
    }

  /**
   * @param description The description to set.
   */
  public void setDescription(String description)
    {
    this.description = description;
    }

  /**
   * Getter of property deletable
   * 
   * @return Returns the deletable.
   */
  public boolean isDeletable()
    {
    return deletable;
    }

  /**
   * @param deletable The deletable to set.
   */
  public void setDeletable(boolean deletable)
    {
    this.deletable = deletable;
    }

  /**
   * Getter of property creationDate
   * 
   * @return Returns the creationDate.
   */
  public Date getCreationDate()
    {
    // Returns the stored Date itself, so changing the returned object changes these settings.
    return creationDate;
    }

  /**
   * @param creationDate The creationDate to set.
   */
  public void setCreationDate(Date creationDate)
    {
    // The given Date is stored as is, and null is accepted.
    this.creationDate = creationDate;
    }

  /**
   * Getter of property online
   * 
   * @return Returns the online.
   */
  public boolean isOnline()
    {
    return online;
    }

  /**
   * @param online The online to set.
   */
  public void setOnline(boolean online)
    {
    this.online = online;
    }

  /**
   * Getter of property onlineparams
   * 
   * @return Returns the onlineparams.
   */
  public String getOnlineparams()
    {
    return onlineparams;
    }

  /**
   * @param onlineparams The onlineparams to set.
   */
  public void setOnlineparams(String onlineparams)
    {
    this.onlineparams = onlineparams;
    }

  /**
   * Getter of property onlinedesc
   * 
   * @return Returns the onlinedesc.
   */
  public String getOnlinedesc()
    {
    return onlinedesc;
    }

  /**
   * @param onlinedesc The onlinedesc to set.
   */
  public void setOnlinedesc(String onlinedesc)
    {
    this.onlinedesc = onlinedesc;
    }

  /**
   * Getter of property alternateURL
   * 
   * @return Returns the alternateURL.
   */
  public String getAlternateURL()
    {
    return alternateURL;
    }

  /**
   * @param alternateURL The alternateURL to set.
   */
  public void setAlternateURL(String alternateURL)
    {
    this.alternateURL = alternateURL;
    }

  /**
   * Getter of property useserverurl
   * 
   * @return Returns the useserverurl.
   */
  public boolean isUseserverurl()
    {
    return useserverurl;
    }

  /**
   * @param useserverurl The useserverurl to set.
   */
  public void setUseserverurl(boolean useserverurl)
    {
    this.useserverurl = useserverurl;
    }

  /**
   * Getter of property enforceduration
   * 
   * @return Returns the enforceduration.
   */
  public boolean isEnforceduration()
    {
    return enforceduration;
    }

  /**
   * @param enforceduration The enforceduration to set.
   */
  public void setEnforceduration(boolean enforceduration)
    {
    this.enforceduration = enforceduration;
    }

  /**
   * @return Returns the leitner.
   */
  public boolean isLeitner()
    {
    // After deserialization this is false until set again, because the field is transient.
    return leitner;
    }

  /**
   * @param leitner The leitner to set.
   */
  public void setLeitner(boolean leitner)
    {
    this.leitner = leitner;
    }

  }
