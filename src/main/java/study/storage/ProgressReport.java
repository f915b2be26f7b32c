package study.storage;

import app.bank.SerializableBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scores of the finished tests that the user keeps in the progress report,
 * with the right and wrong answers counted per section.
 */
public class ProgressReport extends SerializableBase {
	/** Object[]{Date finishtime, Integer score, String env, String crt, String name} */
	private ArrayList overallReport = new ArrayList();
	/** section name -> Integer percent, as older reports kept it */
	private HashMap sectionReport = new HashMap();
	/** section name -> Integer[]{right, wrong} */
	private TreeMap sectionCountReport = new TreeMap();

	public ArrayList getOverallReport() {
		return overallReport;
	}

	public void setOverallReport(ArrayList overallReport) {
		this.overallReport = overallReport;
	}

	public Map getSectionReport() {
		return sectionReport;
	}

	public void setSectionReport(HashMap sectionReport) {
		this.sectionReport = sectionReport;
	}

	public TreeMap getSectionCountReport() {
		return sectionCountReport;
	}

	public void setSectionCountReport(TreeMap sectionCountReport) {
		this.sectionCountReport = sectionCountReport;
	}

	/** adds the right and wrong counts of one test, section name -> Integer[]{right, wrong} */
	public void addSectionCountReport(Map sectionwise) {
		for (Iterator it = sectionwise.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			Integer[] add = (Integer[]) e.getValue();
			Integer[] old = (Integer[]) sectionCountReport.get(e.getKey());
			sectionCountReport.put(e.getKey(), old == null ? new Integer[] { add[0], add[1] }
					: new Integer[] { old[0] + add[0], old[1] + add[1] });
		}
	}

	/** a negative score counts the sections only, and keeps the test out of the overall report */
	public void addScoreNew(Date finishtime, Map sectionwise, int score, String envname, String crtname, String name) {
		if (score >= 0) {
			overallReport.add(new Object[] { finishtime, score, envname, crtname, name });
		}
		addSectionCountReport(sectionwise);
	}

	public boolean isAlreadyAdded(Date finishtime) {
		for (Iterator it = overallReport.iterator(); it.hasNext();) {
			if (((Object[]) it.next())[0].equals(finishtime)) {
				return true;
			}
		}
		return false;
	}

	public void removeScore(Date finishtime) {
		for (Iterator it = overallReport.iterator(); it.hasNext();) {
			if (((Object[]) it.next())[0].equals(finishtime)) {
				it.remove();
			}
		}
	}

	public void clearAll() {
		overallReport.clear();
		sectionReport.clear();
		sectionCountReport.clear();
	}
}
