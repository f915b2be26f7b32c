/*
 * Holds a whole question bank in maps keyed by id and answers test-building queries against it.
 * computeInfoMatrix counts questions by first section and toughness level, and validate reads
 * those counts, so the matrix must be filled before random or sectioned specs are validated.
 * getQuestionIds optionally validates, then picks ids by spec type: random pools across sections
 * and trims to the requested count, sectioned takes a positional slice per section, hardcoded
 * resolves given ids with or without the qid prefix. Dynamic specs are neither checked nor
 * resolved.
 */
package app.bank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionBank extends SerializableBase {
	private volatile HashMap questions = new HashMap();
	private volatile HashMap sections = new HashMap();
	private volatile HashMap authors = new HashMap();
	private volatile HashMap toughnessLevels = new HashMap();
	private volatile HashMap imgs = new HashMap();
	private volatile HashMap urls = new HashMap();
	private volatile HashMap studyrefs = new HashMap();
	private volatile QuestionSectionMap qsmap = new QuestionSectionMap();
	private volatile AppConfig metaData = new AppConfig();
	private volatile List testenvs = new ArrayList();
	private volatile Map testcriteria= new HashMap();
    //Key is SectionId_ToughnessLevel. For Question count for a given section or a given toughness level, the key is just SectionId or _ToughnessLevel. E.g. 1_2 represents information about section id 1 and toughness level 2. -1_2 represents information about questions not assigned to any section and having toughness level 2. 1 represents info about section id 1.
    private volatile Map infomatrix = new HashMap();

	HashMap getQuestions() {
		return questions;
	}

	void setQuestions(HashMap questions) {
		this.questions = questions;
	}

	HashMap getSections() {
		return sections;
	}

	void setSections(HashMap sections) {
		this.sections = sections;
	}

	HashMap getAuthors() {
		return authors;
	}

	void setAuthors(HashMap authors) {
		this.authors = authors;
	}

	HashMap getToughnessLevels() {
		return toughnessLevels;
	}

	void setToughnessLevels(HashMap toughnessLevels) {
		this.toughnessLevels = toughnessLevels;
	}
	QuestionSectionMap getQsmap() {
		return qsmap;
	}

	void setQsmap(QuestionSectionMap qsmap) {
		this.qsmap = qsmap;
	}

	List getTestenvs() {
		return testenvs;
	}

	void setTestenvs(List testenvs) {
		this.testenvs = testenvs;
	}

	AppConfig getMetaData() {
		return metaData;
	}

	void setMetaData(AppConfig metaData) {
		this.metaData = metaData;
	}

	public Map getTestcriteria() {
		return testcriteria;
	}

	public void setTestcriteria(Map testcriteria) {
		this.testcriteria = testcriteria;
	}
	
	public HashMap getImgs() {
		return imgs;
	}

	public void setImgs(HashMap imgs) {
		this.imgs = imgs;
	}

	public HashMap getUrls() {
		return urls;
	}

	public void setUrls(HashMap urls) {
		this.urls = urls;
	}

	public HashMap getStudyrefs() {
		return studyrefs;
	}

	public void setStudyrefs(HashMap studyrefs) {
		this.studyrefs = studyrefs;
	}
	
	/**
	 * Returns readable problem messages, empty when none. Non-hardcoded specs need at least one
	 * section range and one toughness level; if either is missing, only those messages are
	 * returned and no counts are checked.
	 */
	public List validate(TestSpec spec){
		ArrayList retval=new ArrayList();
		boolean missing=false;
		if(spec.getType()==TestSpec.DYNAMIC) return retval;//question-set based: nothing to check
		if(spec.getType()!=TestSpec.HARDCODED && (spec.getSectionranges()==null || spec.getSectionranges().length==0)){
			retval.add("No "+getSectionLabel()+" selected.");missing=true;
			}
		if(spec.getType()!=TestSpec.HARDCODED && (spec.getToughnesslevels()==null || spec.getToughnesslevels().length==0)){
			retval.add("No "+getToughnessLabel()+" selected.");missing=true;
		}
		if(missing)	return retval;
		
		if(spec.getType()==TestSpec.RANDOM){//check that there are enough number of questions of all sections & toughness levels taken together
			int actual=0;
			for(int sri[]:spec.getSectionranges()){
				for(int tl:spec.getToughnesslevels()){
					try{
						// A missing key throws on intValue, and the empty catch counts that
						// combination as zero.
						actual+=((Integer)(infomatrix.get(sri[0]+"_"+tl))).intValue();
					}catch(Exception e){}
				}
			}
			// Checks the total over all chosen sections and levels, e.g. 4 plus 3 matches against
			// a count of 8 fails.
			if(actual <spec.calcNOQ()) retval.add("Not enough questions satisfying the given criteria.");
		}else if(spec.getType()==TestSpec.SECTIONED){//per-section ranges
			// Each range is checked alone against sri[2], its last position, e.g. range [5,1,10]
			// needs 10 matches in section 5.
			for(int sri[]:spec.getSectionranges()){
				int actual=0;
				for(int tl:spec.getToughnesslevels()){
					try{
						actual+=((Integer)(infomatrix.get(sri[0]+"_"+tl))).intValue();
					}catch(Exception e){}
				}
				if(actual <sri[2]) // the range-th matches are drawn
					retval.add("Not enough questions satisfying the given criteria in <b>"+(sections.get(sri[0])==null?"None":((Section)sections.get(sri[0])).getName())+"</b> Section.");
			}
		}else if(spec.getType()==TestSpec.HARDCODED){
			//compare the QIDS given with the QIDS in the db and report the missing ones.
			ArrayList missingQids=new ArrayList();
			for(String qid:spec.getQuestionIds()){
				// An id is present either as given or as prefix.id, the same two forms
				// getQuestionIds accepts.
				if(!questions.containsKey(qid) && !questions.containsKey(metaData.getQidPrefix()+"."+qid)) missingQids.add(qid);
			}
			if(missingQids.size()>0){
				StringBuffer buff=new StringBuffer();
				for(int i=0;i<missingQids.size()-1;i++)
					buff.append(missingQids.get(i)+", ");
				buff.append(missingQids.get(missingQids.size()-1));
				retval.add("The following QuestionIds were not found in this question bank: <b>"+buff+"</b>.");
			}
		}
		return retval;
	}

	/*
	 * Returns list of questionid satisfying one of the filtering condition specified in the testspec.
	 */
	public List getQuestionIds(TestSpec spec){
		return getQuestionIds(spec,true);
	}
	/**
	 * Returns null for dynamic specs or, when doValidation is true, for any spec validate rejects;
	 * without validation the result may just be shorter than requested.
	 */
	public List getQuestionIds(TestSpec spec,boolean doValidation){
		if(spec.getType()==TestSpec.DYNAMIC) return null;
		if(doValidation && validate(spec).size()>0) return null;
		
		int reqTLevels[]=spec.getToughnesslevels();
		// Sorts the array the spec returned, in place, because Arrays.binarySearch needs ascending
		// order.
		if(reqTLevels!=null) Arrays.sort(reqTLevels);//sort in order to binary search
		ArrayList retval=new ArrayList();
		
		if(spec.getType()==TestSpec.RANDOM){
			int sranges[][]=spec.getSectionranges();
			for(int sr[]:sranges){
				int secid=sr[0];
				Set secqids=qsmap.getQuestionsForSection(secid);
				if(secqids!=null){
					Iterator itr=secqids.iterator();
					String qid;
					while(itr.hasNext()){
						qid=(String)itr.next();
						// The contains check stops a question listed under several requested
						// sections from being added twice; it scans the list, so cost grows with
						// its size.
						if(Arrays.binarySearch(reqTLevels,((Question)questions.get(qid)).getToughness()) >=0 && !retval.contains(qid)) 
							retval.add(qid);
					}
				}
			}
			//Delete the questions that need to be excluded
			String excludes[]=spec.getExcludeQids();
			if(excludes!=null && excludes.length>0){
				for(String eqid:excludes){
					// Removes the first occurrence of both the bare and the prefixed form of each
					// excluded id.
					retval.remove(eqid);
					retval.remove(metaData.getQidPrefix()+"."+eqid);
				}
			}
				
			Collections.shuffle(retval);//mix up the order randomly
			// Excess ids are dropped from the front of the shuffled list until NOQ remain, e.g. 12
			// candidates with NOQ 10 lose two; with fewer candidates than NOQ nothing is removed.
			int i,actualNum=retval.size(),originalNum=spec.getNOQ();
			for(i=0;i<actualNum-originalNum;i++){
				retval.remove(0);//remove excess elements for this question set
				}
			}else if(spec.getType()==TestSpec.SECTIONED){
			// Here sr is [sectionId, from, to], positions counted from 1 among the section's
			// questions that match a requested level, e.g. [3,2,4] keeps the second, third and
			// fourth matches of section 3 in set iteration order.
			int sranges[][]=spec.getSectionranges();
			for(int sr[]:sranges){
				int secid=sr[0];
				Set secqids=qsmap.getQuestionsForSection(secid);
				int actualNum=0;
				String qid;
				Iterator itr=secqids.iterator();
				while(itr.hasNext()){
					qid=(String)itr.next();

					if(Arrays.binarySearch(reqTLevels,((Question)questions.get(qid)).getToughness()) >=0){
						++actualNum;
						if(actualNum>=sr[1]&& actualNum<=sr[2]) retval.add(qid);
						if(actualNum >sr[2]) break;
					}
				}
			}
		}else if(spec.getType()==TestSpec.HARDCODED){
			// Prefers the id as given, falls back to prefix.id, and skips ids found in neither
			// form.
			for(String qid:spec.getQuestionIds()){
				if(questions.containsKey(qid)) retval.add(qid);
				else if(questions.containsKey(metaData.getQidPrefix()+"."+qid)) retval.add(metaData.getQidPrefix()+"."+qid);
			}
		}
		return retval;
	}
	
	/**
	 * Rebuilds the matrix from scratch. Each question increments three keys, e.g. one in sections
	 * 4 and 7 with toughness 2 increments 4_2, 4 and _2; sections after the first are not counted.
	 */
	public void computeInfoMatrix(){
		infomatrix.clear();
        String sectId;
        int toughId;
        String key;
        int countl;
		 int countall=0;
		    	  for(Question q:(Collection<Question>)questions.values()){
		    		  ++countall;
		    		  ArrayList secIds=qsmap.getSectionsForQuestion(q.getQid());
		    		  if(secIds!=null && secIds.size()>0) sectId=""+secIds.get(0);
		    		  else sectId="-1";//questions without section are counted under -1
		    		  toughId=q.getToughness();
		    		  key=sectId+"_"+toughId;
		    		  //Increment secid & toughness wise counts
		    		  countl=(infomatrix.get(key)==null?0:((Integer)infomatrix.get(key)).intValue());
		    		  infomatrix.put(key, Integer.valueOf(++countl));
		    		  //Increment sectionwise count
		    		  key=sectId;
		    		  countl=(infomatrix.get(key)==null?0:((Integer)infomatrix.get(key)).intValue());
		    		  infomatrix.put(key, Integer.valueOf(++countl));
		    		  //Increment toughnesswise count
		    		  key="_"+toughId;
		    		  countl=(infomatrix.get(key)==null?0:((Integer)infomatrix.get(key)).intValue());
		    		  infomatrix.put(key, Integer.valueOf(++countl));
		    	  }
	}
	
	/**
	 * @return the infomatrix
	 */
	public Map getInfomatrix() {
		return infomatrix;
	}

	/**
	 * @param infomatrix the infomatrix to set
	 */
	public void setInfomatrix(Map infomatrix) {
		this.infomatrix = infomatrix;
	}

	public void updateMapForQuestionsWithNoSection() {
		Set qids=questions.keySet();
		qsmap.updateMapForQuestionsWithNoSection(qids);
	}
	
	/**
	 * Falls back to Toughness when metadata is absent or the label is null or blank; a non-blank
	 * label is returned untrimmed.
	 */
	public String getToughnessLabel(){
		AppConfig metadata=getMetaData();
		if(metadata==null || metadata.getToughnesslabel()==null || metadata.getToughnesslabel().trim().length()==0) return "Toughness";
		else return metadata.getToughnesslabel();
	}
	/**
	 * Same fallback rule as getToughnessLabel, with Section as the default.
	 */
	public String getSectionLabel(){
		AppConfig metadata=getMetaData();
		if(metadata==null ||metadata.getSectionlabel()==null || metadata.getSectionlabel().trim().length()==0) return "Section";
		else return metadata.getSectionlabel();
	}
}
