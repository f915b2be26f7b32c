/*
 * Shows a row of ScoreBar columns, each with a centered HTML label under it, laid out with
 * GridBagLayout one column per entry. Each populate method removes all children, then adds a bar
 * and a label for every entry. The entries come from a value array, date-stamped rows sorted
 * oldest first, a map of counts, or a map of correct/incorrect pairs sorted by error count. Bars
 * built from value arrays or dates get the shared popup menu and a command string. The menu item
 * reports to actionPerformed, which passes the event's action command to
 * actionHandler.removeReport.
 */
package app.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
* this panel consists of ScoreBar bars spread next to each other
 */
public class ProgressReportPanel extends JPanel implements ActionListener,
		MouseListener, Cloneable {
	/**
	 * One menu shared by every bar that is given it; its single item has this panel as its
	 * listener.
	 */
	JPopupMenu popupMenu;
	/**
	 * Must be set before the menu item is used, because actionPerformed calls it without a null
	 * check.
	 */
	public app.quiz.ui.ProgressReportPanel actionHandler;
	/**
	 * Builds a two-line HTML label: day, short month, a literal apostrophe with a two-digit year,
	 * then a literal <br> and a 12-hour time with AM/PM.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd MMM, ''yy'<br>'hh:mm aaa");
	DateComparator dateComparator = new DateComparator();

	public ProgressReportPanel() {
		super();
		setBackground(Color.white);
		setLayout(new GridBagLayout());
		JMenuItem removeItem = new JMenuItem(
				"Remove From Progress Report", KeyEvent.VK_R);
		popupMenu = new JPopupMenu();
		popupMenu.add(removeItem);
		removeItem.addActionListener(this);
		addMouseListener(this);
	}

	/**
	*	create a report made up of a list of percentages an optionally
	* their identifying commands and a relevant tag for each. suitable
	* for train scores, topic scores, etc.
	 */
	public void populateWithValues(int threshold, ArrayList tags, int[] values,
			String[] commands) {
		// The loop reads tags only to count entries, and the index i selects the tag, value and
		// command. Both arrays must therefore be at least as long as tags, or an
		// ArrayIndexOutOfBoundsException is thrown.
		removeAll();
		int i = 0;
		for (Iterator iter = tags.iterator(); iter.hasNext();) {
			iter.next();
			// Column i holds the bar in row 0, filling vertically, and the label in row 1,
			// unfilled and anchored north. Every populate method uses this same pair.
			GridBagConstraints constraints1 = UiFactory.gridConstraintsCopy(i,
					0, 1, 1, 0.0, 1.0, GridBagConstraints.VERTICAL);
			constraints1.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = UiFactory.gridConstraintsCopy(i,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;

			// A null commands array gives every bar a null command.
			ScoreBar scoreBar = new ScoreBar(threshold, popupMenu,
					commands == null ? null : commands[i]);
			scoreBar.setScore(values[i]);

			JLabel label = UiFactory
					.createLabel("<html><table width='75px'><tr><td align='center' valign='top'>"
							+ tags.get(i)
							+ "</td></tr></table></html>");
			add(scoreBar, constraints1);
			add(label, constraints2);
			i++;
		}
	}

	/**
	* this method is accessed from the scorebar popup Action and asks the
	* handler to remove the report named by the action command
	 */
	public void actionPerformed(ActionEvent ae) {
		actionHandler.removeReport(ae.getActionCommand());
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	* creates a report consisting of a list of values and a list of corresponding
	* tags (possibly dates or other values). 
	 */
	public void populateByDate(int threshold, ArrayList tagValues) {
		// Sorts a copy, so the caller's list keeps its order. Each element is an Object[] of
		// {Date, Integer score}, with three optional tooltip values after them; if there are more
		// than two values, all five must be present.
		ArrayList result = new ArrayList(tagValues.size());
		result.addAll(tagValues);
		Collections.sort(result, dateComparator);
		removeAll();
		int i = 0;
		for (Iterator iter = result.iterator(); iter.hasNext();) {
			Object[] val = (Object[]) iter.next();
			GridBagConstraints constraints1 = UiFactory.gridConstraintsCopy(i,
					0, 1, 1, 0.0, 1.0, GridBagConstraints.VERTICAL);
			constraints1.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = UiFactory.gridConstraintsCopy(i,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			// The command is the date's time in milliseconds as a decimal string, which is what
			// removeReport receives.
			ScoreBar scoreBar = new ScoreBar(threshold, popupMenu,
					((Date) val[0]).getTime() + "");
			scoreBar.setScore(((Integer) val[1]).intValue());
			// For example, {date, 72, "a", "b", "c"} gives the tooltip "72% a:b:c".
			if (val.length > 2)
				scoreBar.setToolTipText(val[1] + "% " + val[2] + ":"
						+ val[3] + ":" + val[4]);
			else
				scoreBar.setToolTipText("Test Name Not Available");
			JLabel label = UiFactory.createLabel("<html><center>"
					+ dateFormat.format(((Date) val[0])) + "</center></html>");
			add(scoreBar, constraints1);
			add(label, constraints2);
			i++;
		}
	}

	/**
	 * Entries appear in the map's own key order, which for a HashMap is unspecified. Each value
	 * must be an Integer. These bars have no popup menu or command.
	 */
	public void populateByCount(int threshold, Map tags) {
		removeAll();
		int i = 0;
		for (Iterator iter = tags.keySet().iterator(); iter.hasNext();) {
			String tag = (String) iter.next();
			GridBagConstraints constraints1 = UiFactory.gridConstraintsCopy(i,
					0, 1, 1, 0.0, 1.0, GridBagConstraints.VERTICAL);
			constraints1.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = UiFactory.gridConstraintsCopy(i,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			ScoreBar scoreBar = new ScoreBar(threshold, null, null);
			scoreBar.setScore(((Integer) tags.get(tag)).intValue());
			// Tags over 15 characters are put in an 80px-wide table cell so the HTML wraps them;
			// shorter tags keep their natural width.
			JLabel label = (tag.length() > 15) ? UiFactory
					.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>"
							+ tag + "</td></tr></table></html>") : UiFactory
					.createLabel("<html><table><tr><td align='center' valign='top'>"
							+ tag + "</td></tr></table></html>");
			add(scoreBar, constraints1);
			add(label, constraints2);
			i++;
		}
	}

	/** expects Integer[]{correct count, incorrect count} */
	public void populateByRatio(int threshold, Map tags) {
		removeAll();
		ArrayList res = new ArrayList();
		res.addAll(tags.keySet());
		// Keys are sorted, and the values are then read through the map for each tag.
		Collections.sort(res, new ScoreComparator(tags));
		int i = 0;
		for (Iterator iter = res.iterator(); iter.hasNext();) {
			String tag = (String) iter.next();
			GridBagConstraints constraints1 = UiFactory.gridConstraintsCopy(i,
					0, 1, 1, 0.0, 1.0, GridBagConstraints.VERTICAL);
			constraints1.anchor = GridBagConstraints.CENTER;
			GridBagConstraints constraints2 = UiFactory.gridConstraintsCopy(i,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
			constraints2.anchor = GridBagConstraints.NORTH;
			ScoreBar scoreBar = new ScoreBar(threshold, null, null);
			// Passes the correct count and the total; for example, {3, 1} gives 3 of 4.
			scoreBar.setFraction(((Integer[]) tags.get(tag))[0].intValue(),
					((Integer[]) tags.get(tag))[0].intValue()
							+ ((Integer[]) tags.get(tag))[1].intValue());
			int score;
			// Integer division truncates: {3, 1} gives 300 / 4 = 75, and {2, 1} gives 200 / 3 =
			// 66. With both counts zero the division throws ArithmeticException and the score
			// becomes 0.
			try {
				score = (((Integer[]) tags.get(tag))[0].intValue() * 100)
						/ (((Integer[]) tags.get(tag))[0].intValue() + ((Integer[]) tags
								.get(tag))[1].intValue());
			} catch (Exception e) {
				score = 0;
			}
			scoreBar.setToolTipText(score + "% - "
					+ ((Integer[]) tags.get(tag))[0] + " out of "
					+ (((Integer[]) tags.get(tag))[0].intValue() + ((Integer[]) tags
							.get(tag))[1].intValue()));
			JLabel label = (tag.length() > 15) ? UiFactory
					.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>"
							+ tag + "</td></tr></table></html>") : UiFactory
					.createLabel("<html><table><tr><td align='center' valign='top'>"
							+ tag + "</td></tr></table></html>");
			add(scoreBar, constraints1);
			add(label, constraints2);
			i++;
		}
	}

	/**
	 * Passes three tags but four scores and commands, so only the first three values are shown.
	 */
	public static void demo(String[] args) {
		JFrame f = new JFrame();
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ArrayList tags = new ArrayList();
		tags.add("05 Oct '04");
		tags.add("05 Oct '04");
		tags.add("05 Oct '04");
		int[] scores = { 50, 55, 60, 65 };
		String[] cmd = { "1", "2", "3", "4" };
		ProgressReportPanel chart = new ProgressReportPanel();
		chart.populateWithValues(50, tags, scores, cmd);
		JScrollPane scrollPane = new JScrollPane(chart);
		scrollPane.getViewport().setBackground(Color.white);
		f.add(scrollPane);
		f.setVisible(true);
	}

	/**
	 * Orders tags by incorrect count, largest first, then by percentage correct, lowest first. For
	 * example, {5,2} and {1,2} tie on errors, and {1,2} at 33.3% comes before {5,2} at 71.4%. A
	 * {0,0} pair gives NaN, which Double.compare puts after every number.
	 */
	private class ScoreComparator implements Comparator {
		Map tagValues;

		public ScoreComparator(Map m) {
			tagValues = m;
		}

		public int compare(Object o1, Object o2) {
			Integer[] val1 = (Integer[]) tagValues.get(o1);
			Integer[] val2 = (Integer[]) tagValues.get(o2);
			// more incorrect answers first
			int retVal = val2[1].intValue() - val1[1].intValue();
			if (retVal != 0)
				return retVal;
			// then by percentage correct
			double val1fraction = val1[0].intValue() * 100.0
					/ (val1[0].intValue() + val1[1].intValue());
			double val2fraction = val2[0].intValue() * 100.0
					/ (val2[0].intValue() + val2[1].intValue());
			return Double.compare(val1fraction, val2fraction);
		}
	}

	/**
	 * Compares the Date in element 0 of each row, so sorting gives oldest first. If either element
	 * is not a Date, the two rows count as equal.
	 */
	private class DateComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// o1 and o2 are arrays of objects where o1[0] and o2[0] are both dates
			try {
				return ((Date) ((Object[]) o1)[0])
						.compareTo(((Date) ((Object[]) o2)[0]));
			} catch (ClassCastException e) {
				return 0;
			}
		}

	}

}
