/*
 * Edits the four fields of a TestSettings object in a property sheet grouped by category, with
 * Save and Reset buttons below it. The panel observes an ActionRequest: update() takes the
 * request's TestSettings value, loads it into the sheet and shows its description. Save writes the
 * sheet back into that object, marks the bank as changed and calls notifyObservers on the request.
 * Reset reloads the sheet from the object, so edits not yet saved are dropped. update must run
 * before either button is used, because both rely on the request and environment it stores.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.TestSettings;
import app.security.ReflectiveProperty;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.DialogHelper;
import app.ui.NodeKind;
import app.ui.UiFactory;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class EnvEditorPanel extends BasePanel implements ActionListener {

	/**
	 * Built by buildProperties and handed to the sheet, so the sheet and this array describe the
	 * same four fields.
	 */
	Property[] properties;
	ActionRequest request;
	/**
	 * Settings object currently shown; set only by update and written to by refresh.
	 */
	TestSettings environment;
	PropertySheetPanel sheet;
	BankManager bank;

	JButton saveButton = UiFactory.createLinkButton("Save");
	JButton resetButton = UiFactory.createLinkButton("Reset");
	JLabel descriptionLabel = UiFactory.createLabel("");
	
	/**
	 * The edit flag is passed to every property, so one flag controls whether all four fields can
	 * be edited.
	 */
	public EnvEditorPanel(BankManager bank,boolean edit) {

		// Must run before setProperties below, which needs the filled array.
		buildProperties(edit);
		sheet = new PropertySheetPanel();
		sheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		sheet.setProperties(properties);
		sheet.setDescriptionVisible(true);
		sheet.setPreferredSize(new Dimension(350,280));
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Property property = (Property)evt.getSource();
			}
		};
		
		sheet.addPropertySheetChangeListener(listener);

		saveButton.addActionListener(this);
		resetButton.addActionListener(this);
		
		this.setLayout(new GridBagLayout());

		GridBagConstraints c = UiFactory.gridConstraints(0,0,2,1,1.0,0,GridBagConstraints.BOTH);
		this.add(descriptionLabel,c);

		c = UiFactory.gridConstraints(0,1,2,1,1.0,1.0,GridBagConstraints.BOTH);
		this.add(sheet,c);

		c = UiFactory.gridConstraints(0,2,1,1,0,0,GridBagConstraints.NONE);
		this.add(saveButton,c);
		c = UiFactory.gridConstraints(1,2,1,1,0,0,GridBagConstraints.NONE);
		this.add(resetButton,c);
		
		// Runs last, so the bank is set before any button can call refresh.
		setBank(bank);
	}
	
	public void setBank(BankManager bnk) {
		if (bank != null) {
		}
		this.bank = bnk;
	}
	
	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource() == saveButton) {
			// The sheet is written into the settings object first, so observers notified next see
			// the saved values.
			refresh();
			request.notifyObservers();
		}
		else if (e.getSource() == resetButton) {
			// Overwrites every cell with the object's current values, discarding edits not yet
			// saved.
			sheet.readFromObject(environment);
		}
	}
	
	/**
	 * Each entry binds a TestSettings property by name, for example passpercent, the property main
	 * changes through setPasspercent. The array holds exactly four slots, so adding a field means
	 * raising the size or t++ runs past the end.
	 */
	public void buildProperties(boolean edit) {
		
		properties = new Property[4];
		int t = 0;
		properties[t++] = new ReflectiveProperty(TestSettings.class,"name","Test Environment","Name","",edit);
		properties[t++] = new ReflectiveProperty(TestSettings.class,"passpercent","Test Environment","Pass %","This is the score required to pass the tests under this environment.",edit );
		properties[t++] = new ReflectiveProperty(TestSettings.class,"secsperq","Test Environment","Seconds Per Question","Time alloted per question. Time alloted for the test will be seconds per question multiplied by the number of questions in the test.",edit);
		properties[t++] = new ReflectiveProperty(TestSettings.class,"shownoc","Test Environment","Show number of correct options","If checked, \"number of correct options\" will be displayed for each question while taking the tests.",edit);
	}
	
	/**
	 * Both casts assume the observable is an ActionRequest that carries a TestSettings; any other
	 * value throws ClassCastException.
	 */
	public void update(Observable arg_o, Object arg) {
		request = (ActionRequest)arg_o;
		this.environment = (TestSettings)request.getValue();
		
		sheet.readFromObject(environment);
		descriptionLabel.setText(environment.getDescription());
		
	}
	
	@Override
	public void refresh() {
		
		// Ends any open cell edit first; without it, a value still being typed would be left out
		// of writeToObject.
		sheet.getTable().commitEditing();
		sheet.writeToObject(environment);
		// The bank must already be set, or this line throws NullPointerException.
		this.bank.setChanged(true);
		
	}

	public void commitChanges() { refresh(); }
	
	/**
	 * Shows the panel in a dialog over an empty TestSettings. After five seconds a second thread
	 * sets overridetest and a pass percent of 70.5 and notifies the request, which makes the panel
	 * reload. If the dialog returns true, refresh writes the edits back.
	 */
	public static void main(String[] args) throws Exception {
		JFrame fr = new JFrame();
		fr.setTitle("asdf");
		fr.setSize(400,400);

		BankManager bank = new BankManager("asdf",true,null,2,0);

		TestSettings env = new TestSettings();
		final ActionRequest request = new ActionRequest();
		request.setData(env, NodeKind.TESTENV);
		EnvEditorPanel panel = new EnvEditorPanel(bank,true);
		request.addObserver(panel);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(5000);
					TestSettings env = (TestSettings)request.getValue();
					env.setOverridetest(true);

					env.setPasspercent(70.5d);
					request.notifyObservers();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		if (DialogHelper.showDialog(fr,panel,"Test Environment",null) ) {
			panel.refresh();
		}
		TestSettings n = (TestSettings)request.getValue();
		System.exit(0);
	}

	
	 
}
