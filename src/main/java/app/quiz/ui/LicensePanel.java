/*
 * Shows a licensing panel for a loaded question bank with two tabs: one builds a download request
 * from bank settings and user-entered fields, the other holds a license key pasted by the user.
 * The constructor builds the layout and then calls update, which fills the bank ID fields and
 * loads any saved key from preferences. update also parses that key and copies matching values
 * into the download form. The download button builds a URL in downloadLicense and runs
 * performDownload on a new thread, which puts the server's reply into the key box. Field maps
 * keyed by normalized names link the form, the parsed key and the request parameters.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.ImageInfo;
import app.bank.ProgressListener;
import app.bank.TestArchive;
import app.security.App;
import app.security.SecurityUtil;
import app.ui.BasePanel;
import app.ui.DialogHelper;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class LicensePanel extends BasePanel implements ActionListener{

	final BankManager bank;
	final AppConfig bankInfo;
	final JEditorPane licenseKeyArea ;
	
	final JButton applyButton = UiFactory.createLinkButton("Apply License");
	final JButton downloadButton = UiFactory.createLinkButton("<html><center><strong><font color=\"red\" size=\"+1\">Download License</font></center></html>");
	final JButton licensePageButton = UiFactory.createLinkButton("License Page");
	final JButton cancelButton = UiFactory.createLinkButton("Cancel");
	final JButton agreementButton = UiFactory.createLinkButton("Show License Agreement");
	JButton buyButton = null;
	
	public final JCheckBox acceptCheckBox = UiFactory.createCheckBox("I accept Licence Agreement");
	final JTabbedPane tabs = UiFactory.createTabbedPane();
	
	String autoLicenseTip = "<html>Use Automatic Licensing if you have internet connection.\r\n"
				+ "<br/>Once you download the license from here, it can be seen on the Manual Licensing tab.\r\n"
				+ "<br/>You should copy the license to a text file and keep it safe because Automatic License " 
				+ "<br/>download will not work after 6 months of purchase.</html>";	
	
	
	JTextField manualBankIdField = UiFactory.createTextField();
	JTextField autoBankIdField = UiFactory.createTextField();
	/**
	 * Maps a normalized key such as "orderid" to its text field on the automatic tab; update fills
	 * fields through it, and downloadLicense and isFormComplete read them.
	 */
	HashMap fieldsByKey = new HashMap();
	/**
	 * Maps the same normalized key to the label text as configured, which downloadLicense sends as
	 * the request parameter name.
	 */
	HashMap labelsByKey = new HashMap();
	
	/**
	 * Holds the full request URL, written by downloadLicense and then read by performDownload,
	 * possibly on the download thread.
	 */
	volatile String downloadUrl;

	
	public LicensePanel(BankManager bank){
		
		// Assigned before init because buildManualPanel, reached through init, places this editor
		// in the manual tab; bankInfo must be set for the same reason.
		this.licenseKeyArea = UiFactory.createHtmlEditorPane();
		this.bank = bank;
		this.bankInfo = (AppConfig) bank.getBankMetaData().getConfig();
		init(bank);
	}

	private void init(BankManager t){
		
		// A missing config, a missing bank ID or an ID containing "trial" gets a disabled notice
		// button; any other bank gets an enabled purchase button. The button must exist before
		// buildLayout, which adds it to the north panel.
		if(bankInfo == null || bankInfo.getBankid()==null || bankInfo.getBankid().indexOf("trial")>-1){
			buyButton = UiFactory.createLinkButton("<html><center><strong><font color=\"red\" size=\"+1\">Click on Download " +
				"License below to download trial license.</font></strong></center></html>");
			buyButton.setEnabled(false);
		}else{
			buyButton = UiFactory.createLinkButton("<html><center><strong><font color=\"red\" size=\"+1\">Click here to buy License</font></strong></center></html>");
			buyButton.setEnabled(true);
		}
		buyButton.setToolTipText("Will open new browser window");
		buildLayout();
		applyButton.addActionListener(this);
		downloadButton.addActionListener(this);
		licensePageButton.addActionListener(this);
		cancelButton.addActionListener(this);
		agreementButton.addActionListener(this);
		buyButton.addActionListener(this);
		// Runs only after the layout exists, since it writes into the tabs and fields built there.
		this.update(null, t);

	}
	
	public void buildLayout(){
	
		setLayout(new BorderLayout());
		JPanel autoPanel = buildAutoPanel();
		// Automatic licensing must be tab 0 and manual tab 1, because update and performDownload
		// select and enable tabs by these indices.
		tabs.add("Automatic Licensing", autoPanel);
		tabs.setToolTipTextAt(0, autoLicenseTip);
		autoPanel.setToolTipText(autoLicenseTip);
		
		JPanel manualPanel = buildManualPanel();
		tabs.add("Manual Licensing", manualPanel);
		tabs.setToolTipTextAt(1, "Use Manual Licensing if you have received a license in your email");

		JPanel panel = new JPanel();
		panel.add(buyButton);
		panel.add(buyButton);
		add(panel,BorderLayout.NORTH);
		
		add(tabs, BorderLayout.CENTER);
		// The bank image is shown on the west side only when the bank manager returns image data
		// for the configured ID.
		ImageInfo img = this.bank.getImageInfo(bankInfo.getBigimageid());
		if(img!=null){
			ImageIcon img1 = new ImageIcon(img.getData());
			JLabel imgLabel = UiFactory.createLabel("");
			imgLabel.setIcon(img1);
			add(imgLabel, BorderLayout.WEST);
		}
		
		JPanel southPanel = new JPanel();
		southPanel.add(acceptCheckBox);
		southPanel.add(agreementButton);
		add(southPanel, BorderLayout.SOUTH);
		
	}
	
	private JPanel buildManualPanel(){
		JPanel manualPanel = new JPanel();
		manualPanel.setLayout(new BorderLayout());
		Box box = Box.createHorizontalBox();
		JLabel bankIDLabel = UiFactory.createLabel(" ETS Question Bank ID ");
		box.add(bankIDLabel);
		manualBankIdField.setEditable(false);
		box.add(manualBankIdField);
		
		manualPanel.add(box,BorderLayout.NORTH);
		
		licenseKeyArea.setContentType("text/plain");
		licenseKeyArea.setToolTipText("The license key should have been provided to you by the ETS Question Bank provider. You should copy and paste that key here.");
		JScrollPane pane = UiFactory.createScrollPane(licenseKeyArea);
		pane.setBorder(null);
		licenseKeyArea.setPreferredSize(new Dimension(600,220));
		// The titled border replaces the null border set above, so the scroll pane ends up with a
		// black line and red title.
		pane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Enter the License Key in this box: ", 
								TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION, null, Color.RED));
		manualPanel.add(pane, BorderLayout.CENTER);
		manualPanel.add(licensePageButton, BorderLayout.SOUTH);

		return manualPanel;
	}
	
	private JPanel buildAutoPanel(){
		
		JPanel autoPanel = new JPanel();
		downloadButton.setToolTipText("Requires Internet Connection");
		autoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), 
				"Please enter the following information and click 'Download License'", 
				TitledBorder.LEFT, TitledBorder.DEFAULT_JUSTIFICATION, null, Color.RED));
		autoPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = null;
		
		JLabel lbl = UiFactory.createLabel("ETS Question Bank ID");
		// Row 1 holds the read-only bank ID; configured parameters start at row 2.
		gbc = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0d, 0d,GridBagConstraints.HORIZONTAL);
		autoPanel.add(lbl, gbc);
		autoBankIdField.setEditable(false);
		gbc = UiFactory.gridConstraintsCopy(1, 1, 1, 1, 1d, 0d,GridBagConstraints.HORIZONTAL);
		autoPanel.add(autoBankIdField, gbc);
		int rowNum = 2;
		String licenseParam = this.bankInfo.getLicenseparams();
		if(licenseParam!=null && licenseParam.length()>0){
			// For example, "Order ID=Your order number<12345>;E-mail=Address" gives key "Order ID"
			// with tooltip "Your order number" and prefilled text "12345", then key "E-mail" with
			// tooltip "Address" and no default, since it has no angle brackets. An entry without
			// '=' uses the whole entry as key and gets no tooltip.
			String[] params = licenseParam.split(";");
			// Each entry is "key=tooltip<default value>"
			for(String param: params){
				String key = param;
				String label = null;
				String tooltip = null;
				int ie = param.indexOf('=');
				if(ie!=-1){
					key = param.substring(0,ie);
					label = param.substring(ie+1);
					String label1 = label;
					int ieb = label.indexOf("<");
					int ieb1 = label.indexOf(">");
					if(ieb>-1 && ieb1>ieb){
						label = label.substring(0,ieb);
						tooltip = label1.substring(ieb+1, ieb1);
					}else tooltip=null;
				}
				JLabel lbl1 = UiFactory.createLabel(key);
				lbl1.setToolTipText(label);
				JTextField txtField = UiFactory.createTextField();
				txtField.setToolTipText(label);
				if(tooltip!=null) txtField.setText(tooltip);
				autoPanel.add(lbl1, UiFactory.gridConstraintsCopy(0, rowNum, 1, 1, 0d, 0d,GridBagConstraints.HORIZONTAL));
				autoPanel.add(txtField, UiFactory.gridConstraintsCopy(1, rowNum, 1, 1, 1d, 0d,GridBagConstraints.HORIZONTAL));
				rowNum++;
				
				// Label text is normalized to the names produced by parseLicenseFields, so "Order
				// ID" becomes "orderid" and "E-mail" becomes "orderemail". Unmatched keys stay as
				// written. If two entries normalize to the same key, the later field replaces the
				// earlier one in both maps.
				String convkey = key;
				if(key.toLowerCase().indexOf("order id")>-1) convkey = "orderid";
				else if(key.trim().equalsIgnoreCase("end user name")) convkey="endusername";
				else if(key.trim().equalsIgnoreCase("name")) convkey="endusername";
				else if(key.trim().equalsIgnoreCase("end user e-mail")) convkey="enduseremail";
				else if(key.toLowerCase().indexOf("order e-mail")>-1) convkey="orderemail";
				else if(key.trim().equalsIgnoreCase("e-mail")) convkey="orderemail";
				this.fieldsByKey.put(convkey, txtField);
				this.labelsByKey.put(convkey, key);
			}
		}
		JLabel filler = new JLabel();		
		// The filler has vertical weight 1 and absorbs the spare height, which pushes the download
		// button onto the last row.
		gbc = UiFactory.gridConstraintsCopy(0, rowNum, 1, 1, 0d, 1d,GridBagConstraints.VERTICAL);
		autoPanel.add(filler, gbc);
		gbc = UiFactory.gridConstraintsCopy(0, rowNum+1, 1, 1, 0d, 0d,GridBagConstraints.HORIZONTAL);
		gbc.insets = new Insets(0,0,0,0);
		autoPanel.add(downloadButton, gbc);
		return autoPanel;
	}
	
	@Override
	public void update(Observable o, Object arg){
		// Besides the constructor, this runs as an observer callback; it resets both bank ID
		// fields and the tab state from the current config each time.
		autoBankIdField.setText(bankInfo.getBankid());
		manualBankIdField.setText(bankInfo.getBankid());
		if (!bankInfo.isOnlinelicensing()){
			tabs.setEnabledAt(0, false);
			tabs.setToolTipTextAt(0, "This ETS Question Bank does not support automatic licensing.");
			tabs.setSelectedIndex(1);
		}else{
			tabs.setEnabledAt(0, true);
			tabs.setToolTipTextAt(0,null);
		}
		// The saved key is stored per bank under the license key preference name plus "_" plus the
		// bank ID; the default is "" when nothing is saved.
		String licenseKey = App.settings.preferences.get(AppPreferences2.LICENSE_KEY+"_"+bankInfo.getBankid(), "");
		licenseKeyArea.setText(licenseKey);
		
		if (bankInfo.getLicenseurlalt() == null || bankInfo.getLicenseurlalt().length() == 0) {
			licensePageButton.setEnabled(false);
			licensePageButton.setToolTipText("This ETS Question Bank does not have a license page specified.");
		}else {
			licensePageButton.setEnabled(true);
			int idx = bankInfo.getLicenseurlalt().indexOf("mailto:");
			if(idx>-1){
				// The button text shows whatever follows the 7-character "mailto:" prefix.
				licensePageButton.setText("Click to send an email to "+bankInfo.getLicenseurlalt().substring(idx+7)+" to get a license.");
				licensePageButton.setToolTipText(null);
			}else licensePageButton.setToolTipText("Opens a browser window to ETS Question Bank Provider's License Page");
		}
		
		// check license and update labels
		if(licenseKey != null) {
			try{
				// The saved key is parsed with the bank's public key, and its values are copied
				// into automatic-tab fields with the same normalized name. If parsing throws, the
				// exception is caught and the fields keep their current text.
				String[][] fields = MainController.parseLicenseKey(licenseKey, bankInfo.getBankpublickey());
				if(fields!=null && fields.length>0){
					HashMap fieldsByName = parseLicenseFields(fields);
					Iterator iter = fieldsByName.keySet().iterator();
					while(iter.hasNext()){
						String key = (String)iter.next();
						if(this.fieldsByKey.get(key)!=null)
							((JTextField)fieldsByKey.get(key)).setText((String)fieldsByName.get(key));
					}
				}
			}
			catch(Exception e){			}
		}
	}
	
	/**
	 * Converts parsed license rows of {name, value} into the normalized names used by fieldsByKey.
	 * A plain "E-mail" row sets orderemail and fills enduseremail only if that is still empty. So
	 * the rows "E-mail"=a then "End User E-mail"=b give enduseremail b, and the reverse order
	 * gives b as well.
	 */
	public HashMap parseLicenseFields(String[][] fields){
		HashMap fieldsByName = new HashMap();
		if(fields==null) return fieldsByName;
		for(String[] field: fields){
			if(field!=null){
				if(field[0].toLowerCase().indexOf("order id")>-1){
					fieldsByName.put("orderid", field[1]);
				}
				else if(field[0].trim().equalsIgnoreCase("e-mail")){
					fieldsByName.put("orderemail",field[1]);
					if(fieldsByName.get("enduseremail")==null) fieldsByName.put("enduseremail",field[1]);
				}
				else if(field[0].trim().equalsIgnoreCase("order e-mail"))
					fieldsByName.put("orderemail",field[1]);
				else if(field[0].trim().equalsIgnoreCase("end user e-mail"))
					fieldsByName.put("enduseremail",field[1]);
				else if(field[0].toLowerCase().indexOf("registered to")>-1) fieldsByName.put("endusername", field[1]);
			}
		}
		return fieldsByName;
	}
	
	/**
	 * The result depends only on which normalized keys exist, not on what was typed: a single
	 * "orderemail" key satisfies both the order and email checks.
	 */
	public boolean isFormComplete(){
		boolean nameFound = false;
		boolean orderFound = false;
		boolean emailFound = false;
		Iterator iter = this.fieldsByKey.keySet().iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			String val = ((JTextField)fieldsByKey.get(key)).getText();
			if(key.toLowerCase().indexOf("name")>-1) nameFound=true;
			if(key.toLowerCase().indexOf("order")>-1) orderFound=true;
			if(key.toLowerCase().indexOf("email")>-1) emailFound=true;
		}
		return (orderFound && emailFound);
	}
	
	/**
	 * A reply containing "message=" is treated as a server message, and the text after that
	 * 8-character marker is shown as an error; any other reply is taken as the license key itself.
	 * The finally block restores the button text and enables it again on every outcome.
	 */
	private void performDownload(){
		try{
			downloadButton.setText("Connecting & Downloading ...");
			downloadButton.setEnabled(false);
			String result = App.fetchUrl(downloadUrl);
			int messageIndex = result.indexOf("message=");
			if(messageIndex==-1){
				licenseKeyArea.setText(result);
				tabs.setSelectedIndex(0);
				JOptionPane.showMessageDialog(LicensePanel.this,"License has been downloaded successfully. Please click OK on ETS License Acquisition dialog.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			}
			else{
				JOptionPane.showMessageDialog(LicensePanel.this,"License Server returned the following message :\n"+result.substring(messageIndex+8)+
							"\nIf you have purchased a license, you should have received the license key in your email as well.\n"+
							"You may copy-paste the license key from the email to Manual Licensing tab.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
		catch(Exception ex){
			JOptionPane.showMessageDialog(LicensePanel.this,"Unable to download the license form the license server. Cause : "+ex.getMessage()+
					"\nThis could be because of several reasons. Most common reasons are:\n"+
					"Internet Connection is not available. (ETS Viewer uses default browser settings.)\n"+
					"License server is down.\n"+
					"License server returned an invalid response.\n\n"+
					"You should try setting the Proxy using Tools -> Proxy Setting menu."+
					"\n\nIf you have purchased a license, you should have received the license key in your email as well.\n"+
					"You may copy-paste the license key from the email to Manual Licensing tab.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
		finally{ 
			downloadButton.setText("<html><center><strong><font color=\"red\" size=\"+1\">Download License</font></center></html>");
			downloadButton.setEnabled(true);
		}
	}
	
	/**
	 * Builds a URL like base + "?&src=etsviewer&BankID=<id>&Order+ID=<value>&mccode=<encrypted
	 * host>" with URL-encoded names and values. Parameters are added in HashMap iteration order.
	 * Any failure shows a dialog and returns before a request is made.
	 */
	public void downloadLicense(boolean threaded){
		downloadUrl = bankInfo.getLicenseurl();
		if(downloadUrl.indexOf('?')==-1) downloadUrl+="?";
		String paramString="&src=etsviewer&BankID="+bankInfo.getBankid();
		Iterator iter = this.fieldsByKey.keySet().iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			try{
				String val = ((JTextField)fieldsByKey.get(key)).getText();
				// For a field whose normalized key contains "name", a value with either listed
				// substring, ignoring case, is rejected before anything is sent.
				if(key.toLowerCase().indexOf("name")>-1){
					String val1 = (val+"").toLowerCase();
					if((val1).indexOf("vendorco")>-1 || (val1).indexOf("support")>-1) throw new Exception("Invalid Name : "+val);
				}
				String encodedVal = URLEncoder.encode(val, "UTF-8");
				paramString+="&"+URLEncoder.encode((String)labelsByKey.get(key),"UTF-8")+"="+encodedVal;
			}catch(Exception ex){
				JOptionPane.showMessageDialog(this, "Exception in processing :\n"+ex.getMessage(),"ETS Alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		try{
			// Host address and name, encrypted with the bank's public key
			InetAddress localAddress = InetAddress.getLocalHost();
			// The address and host name are joined with ";" and then encrypted with the bank's
			// public key, so only the holder of the matching private key can read them.
			String hostDetails = localAddress.getHostAddress() + ";" + localAddress.getHostName();
			String encryptedHost = SecurityUtil.encrypt(hostDetails, 
					SecurityUtil.loadPublicKey(bankInfo.getBankpublickey()));			
			paramString+="&mccode="+URLEncoder.encode(encryptedHost, "UTF-8");
		}
		catch(Exception ex){
				JOptionPane.showMessageDialog(LicensePanel.this,"Exception in processing :\n"+ex.getMessage(),"ETS Alert", JOptionPane.ERROR_MESSAGE);
				return;
		}			
		downloadUrl+=paramString;
		
		// The button passes true so the network call runs off the event thread; with false the
		// caller blocks until the download and its dialogs finish.
		if(threaded){
			Thread t = new Thread(){
				@Override
				public void run(){
					performDownload();
				}
			};
			t.start();
		}
		else{
			performDownload();
		}

	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		
		// The agreement check is a separate if, so it runs independently of the else-if chain for
		// the buy, download and license page buttons below.
		if(ae.getSource()== agreementButton){
			DialogHelper.showDialog(MainFrame2.NotificationDisplay, MainController.getLicensePanel(),"License Agreement", MainFrame2.NotificationDisplay);
		}
		
		if(ae.getSource()==this.buyButton){
			// The purchase page path and the bank ID query are added to the configured company
			// URL.
			App.openUrl(this.bankInfo.getCompanyurl()+"/purchaselicense.php?src=etsviewer&bankid="+bankInfo.getBankid());
		}else if(ae.getSource()==downloadButton){
			downloadLicense(true);	
		}else if(ae.getSource()==this.licensePageButton){
			App.openUrl(this.bankInfo.getLicenseurlalt());
		}
	}

	public void doCancel(){
		System.out.println("Do cancel called");
	}

	public static void runStandalone(String[] args) throws Exception{

		App.settings = AppPreferences2.getInstance();

		JFrame j = new JFrame();
		j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		j.setTitle("asdf");
		j.setSize(400,400);
		j.setVisible(true);
		
		final Object lock = new Object();
		
		// The bank loads asynchronously; done() notifies the lock so the waiting main thread can
		// go on and show the panel.
		BankManager bank = new BankManager("c:\\temp\\japv8trial.ets", false, new ProgressListener() {
			@Override
			public void progressed(int aPercentDone){}
			@Override
			public void done(TestArchive master) {
				System.out.println("bank loaded");
				synchronized(lock){ lock.notifyAll();}
			}
		}, 2, 0);

		// The panel is built only after the wait returns, because its constructor reads the loaded
		// bank's metadata and image.
		synchronized(lock){
			lock.wait();
			DialogHelper.showTitledDialog(j, new LicensePanel(bank), "ETS License", null, MainFrame2.NotificationDisplay);
		}
	}
	
	/**
	 * Returns the editor's current text, which may have been typed, loaded from preferences in
	 * update, or filled by performDownload.
	 */
	public String getLicenseKey(){
		return this.licenseKeyArea.getText();
	}

}
