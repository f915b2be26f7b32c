/*
 * Holds one user's run through a quiz: the ordered question ids, the user's responses,
 * per-question correctness, option orders and marks, plus timing, score and pass state. A cursor
 * (currentquestion) moves over qids, and each id is resolved to a Question through allqmap.
 * allqmap is transient and null after construction, so it must be assigned before navigation,
 * evaluation or reports are used. Responses live in urmap. evaluate() then fills ansmap, the
 * counts, score and passed. The section reports read ansmap through isAnsweredRight, so they
 * reflect the last evaluate() call. Most accessors synchronize on the instance.
 */
package study.storage;

import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.Section;
import app.bank.SelectManyQuestion;
import app.bank.SingleChoicePart;
import app.bank.BankManager;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.ui.Navigable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QuizAttempt implements Navigable {
    private volatile  String name, envname, crtname;
    private volatile boolean finished;
    volatile boolean passed;
    /**
     * noattempted is written by evaluate() and setNoattempted, but getNoattempted recomputes its
     * count from urmap instead of returning this field.
     */
    private volatile  int totalsecs, secondsremaining, secondstaken, noattempted, score, nocorrect, currentquestion;
    private volatile  double passpercent;
    private volatile  String qids[];
    private volatile  Date starttime, finishtime;
    /**
     * Maps each qid to its Question; values are cast to Question wherever they are read.
     */
    transient public volatile  HashMap allqmap;
    
    /**
     * Maps qid to the user's response; for choice questions this is a boolean[][] whose rows carry
     * a selected flag at index 0.
     */
    private volatile  HashMap urmap = new HashMap();
    /**
     * Maps qid to a Boolean result written by evaluate(); a qid with no entry reads as not
     * answered right.
     */
    private volatile  HashMap ansmap = new HashMap();
    /**
     * Maps qid to the Integer[] option order handed to Question.evaluate and
     * Question.getAnswerStatus.
     */
    private volatile  HashMap optionordermap = new HashMap(); 
    private volatile  HashMap markmap = new HashMap();
    private volatile  Date creationDate = new Date();
    boolean shownoc;

    
    public synchronized boolean isShownoc() {
        return shownoc;
    }

    public synchronized void setShownoc(boolean shownoc) {
        this.shownoc = shownoc;
    }
    
     
    public synchronized boolean isFinished() {
        return finished;
    }
    
    public synchronized Object getUserresponse(String id){
            return urmap.get(id);
    }
    
    public synchronized boolean isMarked(String id) {
        // Concatenating with "" turns a missing entry into "null", so only a stored Boolean true
        // or the string "true" counts as marked.
        return "true".equals("" + markmap.get(id));
    }
    
    public synchronized boolean isAnsweredRight(String qid){
        return "true".equals(""+ansmap.get(qid));
    }

    /**
     * crt may be null, giving an empty crtname, but env is dereferenced and must not be null.
     * totalsecs is the per-question allowance times the question count, for example 60 secs × 20
     * qids = 1200. secondsremaining stays 0 until setSecondsremaining is called.
     */
    public QuizAttempt(String name, TestSettings env, TestSpec crt, String[] qids) {
        this.name = name;
        this.crtname = crt==null ? "" : crt.getName();
        this.envname = env.getName();
        this.testenv = env;
        this.shownoc = env.isShownoc();
        this.qids = qids;
        totalsecs = env.getSecsperq() * qids.length;
        passpercent = env.getPasspercent();
    }
   
    public synchronized String getName() {
        return name;
    }
    
    public synchronized void setName(String name) {
        this.name = name;
    }
    
        /**
         * Leaves qids null, so getCount, getTotalnoq and getNoattempted return 0 until setQids is
         * called.
         */
        public  QuizAttempt() {
    }
        public synchronized String getStatusString(){
            // A finished attempt reads like "Passed - 75% 15/20". A null starttime means not
            // started. Otherwise it shows the attempted count and the seconds left.
            if(finished)
                return (passed ? "Passed - " : "Failed - ") + score +  "% "+ nocorrect+ "/" + getTotalnoq();
            else if(starttime==null)
                return "Not yet started";
            else
                return "Incomplete. Attempted : "+ getNoattempted() +"/"+ getTotalnoq()+" Time Remaining : " + getSecondsremaining();
        }

        public synchronized String getEnvname() {
            return envname;
        }

        public synchronized void setEnvname(String envname) {
            this.envname = envname;
        }

        public synchronized String getCrtname() {
            return crtname;
        }

        public synchronized void setCrtname(String crtname) {
            this.crtname = crtname;
        }

    public synchronized Object getNext() {
        // The cursor advances only when a later id exists; with 3 qids and the cursor at 2, the
        // check 3 <= 3 returns null and leaves the cursor in place.
        if(qids.length <= currentquestion + 1)
            return null;
        // Pre-increment moves the cursor before the lookup, so the returned question is the new
        // current one.
        return allqmap.get(qids[++currentquestion]);
    }

    public synchronized Object getPrevious() {
        // At index 0 this returns null without moving; otherwise the cursor is decremented before
        // the lookup.
        if(currentquestion==0)
            return null;
        return allqmap.get(qids[--currentquestion]);
    }

    public synchronized boolean hasNext() {
        return qids.length > currentquestion + 1;
    }

    public synchronized boolean hasPrevious() {
        return currentquestion!=0;
    }

    /**
     * Reads by position without moving the cursor; only the upper bound is checked.
     */
    public synchronized Object get(int index) {
        if(qids.length <= index)
            return null;
        return allqmap.get(qids[index]);
    }

    public synchronized void setCurrentquestion(int i) {
        // The value is used directly as an array index by getCurrentObject and getCurrentQid.
        this.currentquestion = i;
    }

    public synchronized int getIndex(Object o) {
    // The argument must be a Question. The scan is linear, and -1 means its qid is not in this
    // attempt.
    String qid = ((Question)o).getQid();
    for(int i = 0 ; i < qids.length ; ++i)
        if(qid.equals(qids[i]))
            return i;
    return -1;
    }

    public synchronized int getCount() {
        if(qids==null)
            return 0;
        else
            return qids.length;
    }

    public synchronized Object getCurrentObject() {
        return allqmap.get(qids[currentquestion]);
    }

    public synchronized String getCurrentQid() {
        return qids[currentquestion];
    }

    public synchronized int getCurrentIndex() {
        return currentquestion;
    }

    public synchronized int getSecondsremaining() {
        return secondsremaining;
    }

    public synchronized void setSecondsremaining(int secondsremaining) {
        this.secondsremaining = secondsremaining;
    }
    
    public synchronized int decrementSecondsremaining(){
        // Returns the value after decrementing, so a caller can test the result directly against
        // zero.
        return --secondsremaining;
    }

    public synchronized Date getStarttime() {
        return starttime;
    }

    public synchronized void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public synchronized int getCurrentquestion() {
        return currentquestion;
    }

    public synchronized String[] getQids() {
        return qids;
    }

    public synchronized void setQids(String[] qids) {
        this.qids = qids;
    }

    public synchronized HashMap getUrmap() {
        return urmap;
    }

    public synchronized void setUrmap(HashMap urmap) {
        this.urmap = urmap;
    }

    public synchronized int getNoattempted() {
        if(qids==null)
            return 0;
        int noatt = 0;
        // A boolean[][] response counts as attempted only if at least one row has its index-0 flag
        // set. Three rows of false therefore count as not attempted. Any other non-null response
        // counts.
        for(String s:qids){
            Object obj = urmap.get(s);
            if(obj!=null){
                boolean umc[][] = new boolean[0][];
                if(obj instanceof boolean[][]){ //mcq /scq
                    umc = (boolean[][]) obj;
                    int noset = 0;
                    for(boolean b[] : umc){
                        if(b[0]) noset++;
                    }
                    if(noset>0) noatt++;
                }else{
                    noatt++;
                }
            }
        }
        return noatt;
    }

    public synchronized void setNoattempted(int noattempted) {
        this.noattempted = noattempted;
    }

    public synchronized int getSecondstaken() {
        return secondstaken;
    }

    public synchronized void setSecondstaken(int secondstaken) {
        this.secondstaken = secondstaken;
    }

    public synchronized int getTotalsecs() {
        return totalsecs;
    }

    public synchronized void setTotalsecs(int totalsecs) {
        this.totalsecs = totalsecs;
    }

    public synchronized Date getFinishtime() {
        return finishtime;
    }

    public synchronized void setFinishtime(Date finishtime) {
        this.finishtime = finishtime;
    }

    public synchronized boolean isPassed() {
        return passed;
    }

    public synchronized void setPassed(boolean passed) {
        this.passed = passed;
    }

    public synchronized int getScore() {
        return score;
    }

    public synchronized void setScore(int score) {
        this.score = score;
    }

    public synchronized int getNocorrect() {
        return nocorrect;
    }

    public synchronized void setNocorrect(int nocorrect) {
        this.nocorrect = nocorrect;
    }

    public synchronized int getTotalnoq() {
        return qids==null ? 0 : qids.length ;
    }
    
    /**
     * Sets finished only when qids is non-null. secondstaken is totalsecs minus secondsremaining,
     * for example 1200 - 300 = 900. Unlike getNoattempted, noattempted here counts every non-null
     * response.
     */
    public synchronized ArrayList evaluate(){ // evaluates each question and returns an arrayList of q ids of all wrong answers.
        ArrayList<String> incorrectAnswers = new ArrayList<String>();
        if(qids == null)
            return incorrectAnswers;
        finished = true;
        nocorrect = 0;
        noattempted = 0;
        secondstaken = totalsecs - secondsremaining;
        for(String qid : qids){
            Object response = urmap.get(qid);
            boolean result ; 
            // Every qid gets an ansmap entry, so unanswered questions read as wrong in the section
            // reports.
            if(response == null){
                ansmap.put(qid, false);
            }else{
                noattempted++;
                Question q = (Question) allqmap.get(qid);
                if(q!=null){
                    Integer order[] = getOptionorder(q.getQid());
                    result = Question.evaluate(q.getSpecificPart(), response, order);
                    ansmap.put(qid, result);
                    if(!result)
                        incorrectAnswers.add(q.getQid());
                    else 
                        nocorrect++;
                }else{
                    // A response whose Question is absent from allqmap is scored wrong but is not
                    // added to the returned list.
                    ansmap.put(qid, false);
                }
            }
        }
        // The guard avoids division by zero; with no qids the previous score is kept. The score is
        // rounded, so 7 of 9 correct gives 77.78, which becomes 78.
        if(qids.length>0)
            score = (int) Math.round(100.0 * (nocorrect)   / (qids.length)); 

        // The int score is compared against the double threshold, so a passpercent of 77.5 needs a
        // score of 78.
        passed = score >= passpercent;
        
        return incorrectAnswers;
    }
    
    /**
     * Checks one question on demand without touching ansmap, the counts or finished.
     */
    public synchronized boolean evaluate(String qid){ 
        Object response = urmap.get(qid);
        if(response == null)
            return false;
        Question q = (Question) allqmap.get(qid);
        if(q!=null){
            Integer order[] = getOptionorder(q.getQid());
            return Question.evaluate(q.getSpecificPart(), response, order);
        }else{
            return false;
        }
    }
    //for checking if a question is MCQ or SCQ
    public boolean isMCQSCQ(String qid){
    // The qid must be in allqmap, since q is dereferenced without a null check.
    Question q = (Question) allqmap.get(qid);
    if( q.getSpecificPart() instanceof SelectManyQuestion || 
        q.getSpecificPart() instanceof SingleChoicePart)
        return true;
        return false;
    }
    
    /**
     * Returns 0 for questions that are not OptionQuestion and for options lists that are null.
     */
    public int getNoofchoices(String qid){
        Question q = (Question) allqmap.get(qid);
        if( q.getSpecificPart() instanceof OptionQuestion){
            OptionQuestion oq = (OptionQuestion)q.getSpecificPart();
            if(oq.getOptions()!=null)
                return oq.getOptions().size();
        }
        return 0;
    }
    
    /**
     * Transient, so this flag and testenv are not part of the serialized form.
     */
    private transient volatile  boolean leitner;

    
    public synchronized boolean isLeitner() {
        return leitner;
    }

    public synchronized void setLeitner(boolean leitner) {
        this.leitner = leitner;
    }
    
    private transient volatile  TestSettings testenv;

    
    public synchronized TestSettings getTestenv() {
        return testenv;
    }

    public synchronized void setTestenv(TestSettings testenv) {
        this.testenv = testenv;
    }

    public synchronized double getPasspercent() {
        return passpercent;
    }
    
    public synchronized void setPasspercent(double passpercent) {
        this.passpercent = passpercent;
    }
    
    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }
    
    public synchronized HashMap getAnsmap() {
        return ansmap;
    }
     
    public synchronized void setAnsmap(HashMap ansmap) {
        this.ansmap = ansmap;
    }
    
    public synchronized Date getCreationDate() {
        return creationDate;
    }
     
    public synchronized void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    /* Returns the map : SectionName:percentage of right answers */
    public synchronized Map getSectionwiseReportsOld(BankManager bank){
        // Each question is counted under the name of the first section the bank returns for it, or
        // under "Miscellaneous". Integer division truncates, so 2 right of 3 gives 66. The TreeMap
        // orders sections by name.
        HashMap quesPerSection = new HashMap();
        HashMap rightPerSection = new HashMap();
        for(String qid : qids){
            String sectionname = "Miscellaneous";
            ArrayList sections = bank.getSectionsForQuestion((Question) allqmap.get(qid));
            if(sections!=null && sections.size() > 0 )
                sectionname = ((Section)sections.get(0)).getName();
            addCount(quesPerSection, sectionname );
            if(isAnsweredRight(qid))
                addCount(rightPerSection,sectionname);
        }
        TreeMap rtnmap = new TreeMap();
        for(Object sectionname : quesPerSection.keySet()){
            // A section with no right answers has no entry in rightPerSection, so it gets 0
            // explicitly.
            if(rightPerSection.get(sectionname)!=null)
                rtnmap.put(sectionname, 100 * ((Integer)rightPerSection.get(sectionname)).intValue() / ((Integer)quesPerSection.get(sectionname)).intValue());
            else
                rtnmap.put(sectionname, 0);
        }
        return rtnmap;
    }
    
    /* Returns the map : SectionName:[No_right,Nowrong] */
    public synchronized Map getSectionwiseReportsNew(BankManager bank){
        // Uses the same grouping as the percentage report, but each value is {right, wrong}, where
        // wrong is the total minus right.
        HashMap quesPerSection = new HashMap();
        HashMap rightPerSection = new HashMap();
        for(String qid : qids){
            String sectionname = "Miscellaneous";

            ArrayList sections = bank.getSectionsForQuestion((Question) allqmap.get(qid));
            if(sections!=null && sections.size() > 0 )
                sectionname = ((Section)sections.get(0)).getName();

            addCount(quesPerSection, sectionname );
            if(isAnsweredRight(qid))
                addCount(rightPerSection,sectionname);
        }
        TreeMap rtnmap = new TreeMap();
        for(Object sectionname : quesPerSection.keySet()){
            // For 5 questions in a section with 3 right, the result is {3, 2}.
            if(rightPerSection.get(sectionname)!=null)
                rtnmap.put(sectionname, new Integer[]{(Integer)rightPerSection.get(sectionname), ((Integer)quesPerSection.get(sectionname)).intValue() - ((Integer)rightPerSection.get(sectionname)).intValue() } );
            else
                rtnmap.put(sectionname, new Integer[]{0 , (Integer)quesPerSection.get(sectionname)});
        }
        return rtnmap;
    }
    
    public synchronized Map getSectionwiseReportsForWebversion(BankManager bank){
        // Keyed by the first section's id, with 0 for questions without a section. Each value is
        // int[]{right, total}, and the HashMap keeps no order.
        HashMap rtnmap = new HashMap();
        for(String qid : qids){
            Integer sectionId = 0; 
            ArrayList sections = bank.getSectionsForQuestion((Question) allqmap.get(qid));
            if(sections!=null && sections.size() > 0 )
                sectionId = ((Section)sections.get(0)).getId();
            
            // The array is mutated in place after it is stored, so the increments below update the
            // map entry directly.
            int qs[] = (int[]) rtnmap.get(sectionId);
            if(qs==null){
                qs = new int[2];
                qs[0] = 0; qs[1] = 0;
                rtnmap.put(sectionId , qs); // right, total
            }
            qs[1]++;
            if(isAnsweredRight(qid))
                qs[0]++;
        }
        return rtnmap;
    }    
    
    private  synchronized void addCount(HashMap map, String s){
        // A first occurrence stores 1 and later ones add one, giving per-section tallies.
        Integer count = (Integer)map.get(s);
        if(count==null) map.put(s,1);
        else map.put(s,count+1);
    }
    
    
    public synchronized HashMap getOptionordermap() {
        return optionordermap;
    }
    
    public synchronized Integer[] getOptionorder(String questionid){
    // Returns null when no option order was recorded for the question.
    return (Integer[]) optionordermap.get(questionid);
    }

    public synchronized void setOptionordermap(HashMap optionordermap) {
        this.optionordermap = optionordermap;
    }
    
public Question.AnswerStatus getAnswerStatus(String qid){
    // Delegates to Question.getAnswerStatus with the stored response and option order. It falls
    // back to NOT_ANSWERED when the question or its specific part is missing.
    Question q = (Question) allqmap.get(qid);
    if(q!=null && q.getSpecificPart()!=null)
        return Question.getAnswerStatus(q.getSpecificPart(), getUserresponse(qid), getOptionorder(qid));
    else 
        return Question.AnswerStatus.NOT_ANSWERED;
}    
    
    
}
