/*
 * Shows a student's progress as two stacked halves, each holding a chart in a scroll pane under a
 * titled border: the top half covers the overall test scores and the bottom half covers the exam
 * objectives. The panel is filled by update, which takes the ProgressReport carried by an
 * ActionRequest and a passing percentage. It redraws both charts and rewrites the top summary
 * label so that it shows the average score. removeReport sends a REMOVE_FROM_PROGRESSREPORT event
 * through dispatch, with the report name as the event's last argument.
 */
package app.quiz.ui;

import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.NodeKind;
import app.ui.PrintLabel;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.ProgressReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProgressReportPanel extends BasePanel {

    JPanel topPanel = new JPanel();
    JPanel bottomPanel = new JPanel();
    /**
     * The charts are app.ui.ProgressReportPanel, a separate class with the same simple name as
     * this one, so the fully qualified name is needed to tell them apart.
     */
    app.ui.ProgressReportPanel overallChart = new app.ui.ProgressReportPanel();
    app.ui.ProgressReportPanel objectiveChart = new app.ui.ProgressReportPanel();
    /**
     * The header and footer are kept apart so that update can put the average text between them;
     * until the first update, the label shows the two joined with no average.
     */
    String overallHeader = "<HTML><BODY><center><b>Overall Progress Report";
    volatile String overallFooter = "</b></center>"
            + "This chart shows how you scored on the tests you have taken up till now. "
            + "You must focus on the areas in which you scored less than the passing %.</BODY></HTML>";
    final JLabel summaryLabel = UiFactory.createLabel(overallHeader + overallFooter);

    public ProgressReportPanel() {
        this.setBackground(Color.white);
        // A 2 by 1 grid gives the top and bottom sections equal height.
        this.setLayout(new GridLayout(2, 1));
        this.add(topPanel);
        this.add(bottomPanel);
        // Only the overall chart sends its actions back to this panel; the objective chart has no
        // handler assigned here.
        this.overallChart.actionHandler = this;
        this.topPanel.setBackground(Color.white);
        this.bottomPanel.setBackground(Color.white);
        this.topPanel.setLayout(new BorderLayout());
        JPanel printPanel = new JPanel();
        printPanel.setBackground(Color.white);
        printPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        PrintLabel printer = new PrintLabel(this);
        printer.setTarget(this);
        printPanel.add(printer);
        
        topPanel.add(printPanel, BorderLayout.NORTH);
        this.topPanel.add(this.summaryLabel, BorderLayout.SOUTH);
        this.topPanel.add(UiFactory.createScrollPane(overallChart));
        this.topPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
                Color.black), "Overall Progress Report"));
        this.bottomPanel.setLayout(new BorderLayout());
        this.bottomPanel.add(UiFactory.createLabel(
                "<HTML><BODY><center><b>Exam Objective wise Progress Report</b></center>"
                + "This chart shows your strong and weak areas. To score well in the real exam, you "
                + "must study for all the exam objectives.</BODY></HTML>"), BorderLayout.SOUTH);
        this.bottomPanel.add(UiFactory.createScrollPane(objectiveChart));
        this.bottomPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
                Color.black), "Exam Objective wise Progress Report"));
    }

    public void update(Observable o, Object arg) {
        // The Observable must be an ActionRequest whose payload is a ProgressReport, and arg must
        // be an Integer; any other types throw ClassCastException.
        ProgressReport report = (ProgressReport) ((ActionRequest) o).getPayload();
        int passingPercentage = ((Integer) arg).intValue();
        this.overallChart.populateByDate(passingPercentage, report.getOverallReport());
        int average = app.security.App.averageScore(report.getOverallReport());
        // Any average outside 0..100 is shown as text instead of a number, for example -1 gives
        // "Not Available" and 72 gives "72 %".
        String avg = average >= 0 && average <= 100 ? "" + average + " %" : "Not Available";
        this.summaryLabel.setText(overallHeader + " (Average : " + avg + ")" + overallFooter);
        // Per-objective counts are drawn only when the count report is null or empty; otherwise
        // the ratio view built from the count report is used.
        if (report.getSectionCountReport() == null || report.getSectionCountReport().isEmpty()) {
            this.objectiveChart.populateByCount(passingPercentage, report.getSectionReport());
        } else {
            this.objectiveChart.populateByRatio(passingPercentage, report.getSectionCountReport());
        }
        // Both charts are revalidated and the panel repainted, because repopulating a chart can
        // change its size inside its scroll pane.
        this.overallChart.revalidate();
        this.objectiveChart.revalidate();
        repaint();
    }

    public void removeReport(String reportName) {
        dispatch(new ViewEvent(ViewEvent.EventType.REMOVE_FROM_PROGRESSREPORT, NodeKind.PROGRESSREPORT,
                this, null, null, reportName));
    }

}
