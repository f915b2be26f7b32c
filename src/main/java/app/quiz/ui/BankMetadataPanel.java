package app.quiz.ui;

import app.bank.BankManager;
import app.ui.BasePanel;
import app.ui.Session;
import app.ui.ToughnessReportView;
import app.ui.UiFactory;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.util.Observable;

import javax.swing.JTabbedPane;

/**
 * The Bank Details tab: search the questions, the bank's update and author (provider) information,
 * and the distribution of its questions over sections and toughness levels.
 */
public class BankMetadataPanel extends BasePanel {
	BankManager bank;
	QuestionSearchPanel searchPanel;
	UpdateCheckPanel detailsPanel = new UpdateCheckPanel();
	ToughnessReportView distributionView = new ToughnessReportView();

	public BankMetadataPanel(BankManager bank, StudyDataStore userData) {
		this.bank = bank;
		searchPanel = new QuestionSearchPanel(bank, userData);
		JTabbedPane tabs = UiFactory.createTabbedPane();
		tabs.add("Search Questions", searchPanel);
		tabs.add("Update and Author Information", detailsPanel);
		tabs.add("Question Distribution", distributionView);
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}

	@Override
	public void setHandler(Session c) {
		super.setHandler(c);
		searchPanel.setHandler(c);
	}

	public void update(Observable o, Object arg) {
		searchPanel.update(o, bank);
		detailsPanel.update(bank.getBankMetaData(), null);
		distributionView.update(o, bank);
	}
}
