package app.bank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * Class hold the mapping between question and sections and vice versa. Also
 * provides methods to perform operations to it to keep it in sync.
 */
public class QuestionSectionMap extends SerializableBase
  {
  /**
   * Keeps two maps mirrored: qsmap from qid to its sids, and sqmap from sid to its qids. The key
   * -1 holds the questions with no section, and only those.
   */
  private static final long serialVersionUID = 4523076969842997328L;

  /**
   * Key: String (Question qid), Value: ArrayList (Integer sids)
   */
  private HashMap qsmap = new HashMap(200);
  /**
   * Key: Integer (sid), Value: ListOrderedSet (String qids)
   */
  private HashMap sqmap = new HashMap(200);

  QuestionSectionMap()
    {
    }

  QuestionSectionMap(HashMap qsmap, HashMap sqmap)
    {
    this.qsmap = qsmap;
    this.sqmap = sqmap;
    }

  /**
   * Getter for the sesctions for a given question qid
   * 
   * @param qid the String qid to get the sections for
   * @return ArrayList containing the sids (as Integer) of the section the
   *         qeustion (qid) belongs to
   */
  ArrayList getSectionsForQuestion(String qid)
    {
    if (qid == null)
      return null;
    return (ArrayList) qsmap.get(qid);
    }

  /**
   * Getter for the questions of a given section id
   * 
   * @param sectionId the section id to get the qeustion ids
   * @return ListOrderedSet containing the qids of the questions for the given
   *         section (equal semantics to a set, but elements in order of
   *         insertion)
   */
  ListOrderedSet getQuestionsForSection(Integer sectionId)
    {
    if (sectionId == null)
      return null;
    return (ListOrderedSet) sqmap.get(sectionId);
    }

  /**
   * Sets the given qid to map to the given sids values.
   * 
   * @param qid qid to be mapped
   * @param sectionIds The ArrayList of sids to mapped to the qid
   * 
   */
  void setSectionsForQuestion(String qid, ArrayList sectionIds)
    {
    // Old sections are dropped first so none of them still lists qid. A null list leaves qid
    // unmapped, not even under -1. Otherwise the caller's list itself is stored.
    removeQuestion(qid);
    if (sectionIds == null)
      return;
    qsmap.put(qid, sectionIds);
    //if there are no section ids, question should go to -1, which means no
    //section, and is unique from the other types of zero length or null
    if (sectionIds.isEmpty())
      {
      ListOrderedSet qids = (ListOrderedSet) sqmap.get(new Integer(
          -1));
      //didnt find the list for -1, so create one
      if (qids == null)
        {
        ListOrderedSet l = new ListOrderedSet();
        l.add(qid);
        sqmap.put(new Integer(-1), l);
        }
      else
        {
        //list for -1 already exists, see if it has the qid
        if (!qids.contains(qid))
          qids.add(qid);
        }
      }
    else
      {
      //update all sections with a reference to qid
      Iterator i = sectionIds.iterator();
      while (i.hasNext())
        {
        Integer sectionId = (Integer) i.next();
        //update the section to question map for given questions
        ListOrderedSet qids = (ListOrderedSet) sqmap.get(sectionId);
        if (qids == null)
          {
          qids = new ListOrderedSet();
          sqmap.put(sectionId, qids);
          }
        // ListOrderedSet ignores a qid that is already present.
        qids.add(qid);
        }
      }
    }

  /**
   * Method to map a single section to a given qid. This method is the single
   * counter part of setSectionsForQuestion(qid, ArrayList)
   * 
   * @param qid String qid to be mapped to a section
   * @param sectionId Integer sid to be mapped to qid
   * 
   */
  void addSectionToQuestion(String qid, Integer sectionId)
    {
    // -1 is reserved for questions without a section, and only setSectionsForQuestion puts
    // questions there.
    if (sectionId.intValue() == -1)
      throw new RuntimeException(
          "Can't call addSectionIdToQuestion() with -1");
    //first update the HashMap for questions
    ArrayList sectionIds = (ArrayList) qsmap.get(qid);
    if (sectionIds == null)
      {
      sectionIds = new ArrayList(3);
      qsmap.put(qid, sectionIds);
      }
    // Adding the same sid twice lists it twice here, while the section's set still holds qid once.
    sectionIds.add(sectionId);
    //then update the HashMap for sections
    ListOrderedSet qids = (ListOrderedSet) sqmap.get(sectionId);
    if (qids == null)
      {
      qids = new ListOrderedSet();
      sqmap.put(sectionId, qids);
      }
    qids.add(qid);
    //the question now has a section, so remove it from the -1 section
    ListOrderedSet loqids = (ListOrderedSet) sqmap.get(new Integer(
        -1));
    if (loqids != null)
      loqids.remove(qid);
    }

  /**
   * Method to remove all references to the given qid when it is deleted
   * 
   * @param qid The q id to remove
   * 
   */
  void removeQuestion(String qid)
    {
    ArrayList sectionIds = (ArrayList) qsmap.remove(qid);
    // A question with no sections can only be listed under -1.
    if (sectionIds != null && sectionIds.size() > 0)
      {
      //get rid of all the sections qid is in
      //this is done by getting all the list of questions of each section the qid is in
      //and then getting rid of the qid from these lists
      Iterator i = sectionIds.iterator();
      while (i.hasNext())
        {
        Integer sectionId = (Integer) i.next();
        ListOrderedSet qidList = (ListOrderedSet) sqmap.get(sectionId);
        qidList.remove(qid);
        }
      }
    else if (sqmap.get(new Integer(-1)) != null)
      {
      ((ListOrderedSet) sqmap.get(new Integer(-1))).remove(qid);
      }
    }

  /**
   * Method to remove the given section, its sid is also removed from ALL
   * questions that belong to this section
   * 
   * @param sectionId The sectionId to remove
   * 
   */
  void removeSection(Integer sectionId)
    {
    //get rid of the section, then remove the sectionId from the list of
    //sections of each question that was in it
    ListOrderedSet questions = (ListOrderedSet) sqmap.remove(sectionId);
    if (questions != null)
      {
      Iterator i = questions.iterator();
      while (i.hasNext())
        {
        String qid = (String) i.next();
        ArrayList sectionL = (ArrayList) qsmap.get(qid);
        sectionL.remove(sectionId);
        //a question left without sections goes to -1
        if (sectionL.isEmpty())
          setSectionsForQuestion(qid, sectionL);
        }
      }
    }

  /**
   * Removes the mapping of the given question and duplicates those belonging to
   * old question with new question.
   * 
   * @param oldqid the old question id
   * @param newqid the new question id
   */
  void moveQuestion(String oldqid, String newqid)
    {
    //get sections of old question
    ArrayList sections = getSectionsForQuestion(oldqid);
    //remove it
    removeQuestion(oldqid);
    //add it again but for new qid, to -1 if it had no sections
    setSectionsForQuestion(newqid, sections == null ? new ArrayList() : sections);
    }

  /**
   * Function to provide a compact state for this object for serialization
   * 
   * @return ArrayList of Object[] of size 2 containing a map entry of
   *         String->Integer (qid->sid)
   */
  public ArrayList getQidSidMap()
    {
    // Flattens qsmap into pairs, for example {"q1"=[2,5]} gives [["q1",2],["q1",5]]. Questions
    // without sections produce no pair, so updateMapForQuestionsWithNoSection restores them after
    // loading.
    ArrayList l = new ArrayList();
    Iterator i = qsmap.keySet().iterator();
    while (i.hasNext())
      {
      String key = (String) i.next();
      ArrayList sids = (ArrayList) qsmap.get(key);
      Iterator sikeys = sids.iterator();
      while (sikeys.hasNext())
        {
        Integer sectionid = (Integer) sikeys.next();
        Object qidsid[] = new Object[]
          { key, sectionid };
        l.add(qidsid);
        }
      }
    return l;
    }

  /**
   * Function to load this from a compact state previously saved using the method
   * getQidSidMap().
   * 
   * @param list the ArrayList of Object[] representing the state of this object
   */
  public void loadQidSidMap(ArrayList list)
    {
    // Pairs are added on top of the current contents, which are not cleared first.
    Iterator i = list.iterator();
    while (i.hasNext())
      {
      Object qidsid[] = (Object[]) i.next();
      addSectionToQuestion((String) qidsid[0], (Integer) qidsid[1]);
      }
    }

  /**
   * Method to check and update map for any missing information when this map is
   * loaded
   * 
   * @param qidcollection Collection of qid
   */
  public void updateMapForQuestionsWithNoSection(Collection qidcollection)
    {
    //first update the HashMap for sections
    ListOrderedSet noSectionQids = (ListOrderedSet) sqmap.get(new Integer(-1));
    //didnt find the list for -1, so create one
    if (noSectionQids == null)
      {
      // The -1 set is created even if no question ends up in it.
      noSectionQids = new ListOrderedSet();
      sqmap.put(new Integer(-1), noSectionQids);
      }
    Iterator i = qidcollection.iterator();
    while (i.hasNext())
      {
      String qid = (String) i.next();
      ArrayList sections = (ArrayList) qsmap.get(qid);
      if (sections == null || sections.size() == 0)
        {
        //add to section
        noSectionQids.add(qid);
        }
      }
    }
  }
