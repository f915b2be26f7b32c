package app.ui;

/**
 * The bar chart of a progress report: a ProgressReportPanel.
 */
public class ProgressChart extends ProgressReportPanel {
}
