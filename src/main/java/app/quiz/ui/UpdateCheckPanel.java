/*
 * Displays a question bank's metadata in a property sheet and lets the user ask the bank's server
 * whether a newer version exists. update receives an ActionRequest observable whose data is the
 * AppConfig; it loads that object into the sheet, keeps it in a field, and enables the update
 * button only when a server URL is present. Pressing the button starts a background thread that
 * queries the server with the bank id and version numbers and reports the outcome through a dialog
 * posted back to the Swing event thread. update must have run before the button is used, because
 * that thread reads the stored metadata.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.security.App;
import app.security.ReflectiveProperty;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.DialogHelper;
import app.ui.UiFactory;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class UpdateCheckPanel extends BasePanel implements ActionListener {

    PropertySheetPanel propertySheet = null;
    /**
     * Fields shared between the event thread, which sets them in update, and the worker thread
     * started by actionPerformed, hence volatile.
     */
    volatile Property[] properties;
    JButton updateButton = UiFactory.createLinkButton("Check For Updates");
    volatile ActionRequest bankObservable;
    volatile AppConfig bankMetaData;
    volatile BankManager bankLoader;

    public UpdateCheckPanel() {
        // The properties must exist before setProperties below, so this runs first.
        initProperties();

        // create the property editor:
        propertySheet = new PropertySheetPanel();
        propertySheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
        propertySheet.setProperties(properties);
        propertySheet.setDescriptionVisible(true);
        propertySheet.setPreferredSize(new Dimension(300, 300));

        updateButton.addActionListener(this);

        setLayout(new GridBagLayout());
        GridBagConstraints c = UiFactory.gridConstraintsCopy(0, 0, 3, 1, 1d, 1d, GridBagConstraints.BOTH);
        add(propertySheet, c);

        c = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0d, 0d, GridBagConstraints.NONE);
        add(updateButton, c);
    }

    public void initProperties() {
        // Fifteen slots, all filled below; each binds one named AppConfig property to a category,
        // label and description, so adding an entry means enlarging the array too.
        properties = new Property[15];

        properties[0] = new ReflectiveProperty(AppConfig.class, "companyname", "Company Information", "Name", "Name of the ETS Question Bank provider.", false);
        properties[1] = new ReflectiveProperty(AppConfig.class, "companyurl", "Company Information", "Home Page", "Homepage URL of the ETS Question Bank provider.", false);
        properties[2] = new ReflectiveProperty(AppConfig.class, "companycontact", "Company Information", "Contact", "Contact information of the ETS Question Bank provider.", false);

        properties[3] = new ReflectiveProperty(AppConfig.class, "bankid", "Bank Information", "Identifier", "An identifier for the ETS Question Bank.", false);
        properties[4] = new ReflectiveProperty(AppConfig.class, "bankname", "Bank Information", "Name", "Name of the ETS Question Bank.", false);
        properties[5] = new ReflectiveProperty(AppConfig.class, "majorversion", "Bank Information", "Major Version", "Major version number.", false);
        properties[6] = new ReflectiveProperty(AppConfig.class, "minorversion", "Bank Information", "Minor Version", "Minor version number.", false);
        properties[7] = new ReflectiveProperty(AppConfig.class, "homepageurl", "Bank Information", "Bank HomePage", "The homepage of the ETS Question Bank. Check this page for updates, and other information about the ETS Question Bank.", false);
        properties[8] = new ReflectiveProperty(AppConfig.class, "updateurl", "Bank Information", "Update URL", "This URL is used to download the most recent version of the ETS Question Bank.", false);
        properties[9] = new ReflectiveProperty(AppConfig.class, "passpercent", "Bank Information", "Passing Score", "Default Passing Score.", false);

        properties[10] = new ReflectiveProperty(AppConfig.class, "licensed", "Licensing", "License Verification", "If Checked, ETS Viewer will verify the license while loading the bank. If unchecked, you should get a static license from the provider. Unchecked does not necessarily mean that this question bank is license free.", false);
        properties[11] = new ReflectiveProperty(AppConfig.class, "onlinelicensing", "Licensing", "Automatic License Retrieval", "If Checked, ETS Viewer will download the license automatically from the License URL as governed by the ETS Question Bank provider. If unchecked, or if automatic license retrieval is unsuccessful, the license information needs to be entered manually.", false);
        properties[12] = new ReflectiveProperty(AppConfig.class, "licenseurl", "Licensing", "License URL", "This URL will be used to get the license automatically.", false);
        properties[13] = new ReflectiveProperty(AppConfig.class, "licenseurlalt", "Licensing", "License URL/Email (Manual)", "Use this URL/Email to get the license manually.", false);

        // Shown in the Licensing category alongside the license entries.
        properties[14] = new ReflectiveProperty(AppConfig.class, "chatserverurl", "Licensing", "Chat Server URL", "Use this URL for ETS ChatServer.", false);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        // Other sources are ignored. The server call runs on a new thread so the event thread is
        // not blocked, and every dialog is posted back with invokeLater.
        if (ae.getSource() == updateButton) {
            Thread t = new Thread() {

                @Override
                public void run() {
                    try {
                        // If update has not run, bankMetaData is null and the resulting exception
                        // is caught below, showing the same error dialog as a network failure.
                        String res = App.queryServer(
                                bankMetaData.getServerurl(),
                                bankMetaData.getBankid(),
                                bankMetaData.getMajorversion(),
                                bankMetaData.getMinorversion());
                        // The reply is scanned for "true" before "false", so a reply holding both
                        // counts as newer. Text after the word is shown: for "true Release 3
                        // ready", gotNew is 0 and substring(5) yields "Release 3 ready"; the
                        // offsets 5 and 6 skip the word and one following character.
                        int gotNew = res.indexOf("true");
                        int gotCurrent = res.indexOf("false");
                        if (gotNew > -1) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(UpdateCheckPanel.this, "Yes, a newer version of this ETS QuestionBank is available.\nPlease check the Update URL to download it.\nMessage From Server : " + res.substring(gotNew + 5), "ETS Alert", JOptionPane.INFORMATION_MESSAGE));
                        } else if (gotCurrent > -1) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(UpdateCheckPanel.this, "You have the latest version of this ETS QuestionBank.\n\nMessage From Server : " + res.substring(gotCurrent + 6), "ETS Alert", JOptionPane.INFORMATION_MESSAGE));
                        } else {
                            // Neither word was found, so the whole reply is shown.
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(UpdateCheckPanel.this, "Unknown response from server.\n\nMessage From Server : " + res, "ETS Alert", JOptionPane.INFORMATION_MESSAGE));
                        }

                    } catch (Exception ex) {
                        // Any exception from the query or the reply handling ends here;
                        // ex.getMessage() may be null and is then shown as such.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(UpdateCheckPanel.this, "Unable to check for new version. Cause : " + ex.getMessage() + "\nThis could be because of several reasons. Most common reasons are:\nInternet Connection is not available. (ETS Viewer uses default browser settings.)\nLicense server is down.\nLicense server returned an invalid response.", "ETS Alert", JOptionPane.ERROR_MESSAGE));
                    }

                }
            };
            t.start();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable must be an ActionRequest carrying an AppConfig, or the casts throw
        // ClassCastException.
        bankObservable = (ActionRequest) o;
        bankMetaData = (AppConfig) bankObservable.getData();

        propertySheet.readFromObject(bankMetaData);
        // A null or whitespace-only server URL disables the button and explains why in its
        // tooltip; otherwise it is re-enabled, since update can be called again with another bank.
        if (bankMetaData.getServerurl() == null || bankMetaData.getServerurl().trim().length() == 0) {
            updateButton.setEnabled(false);
            updateButton.setToolTipText("This ETS Question Bank does not provide automatic update. Please go to the banks's Home Page to get more information");
        } else {
            updateButton.setEnabled(true);
            updateButton.setToolTipText("Connects to ETS Question Bank provider's server and checks for updates.");
        }
    }

    /**
     * Demo that loads a bank from a fixed path, feeds its metadata request through update as the
     * observable, and shows the panel in a dialog.
     */
    public static void launchDemo(String[] args) throws Exception {
        JFrame frame = new JFrame();
        frame.setTitle("asdf");
        frame.setSize(400, 400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        BankManager bankLoader = new BankManager("c:\\temp\\scmad.ets", true, null, 2, 0);
        ActionRequest r = bankLoader.getBankMetaData();
        UpdateCheckPanel p = new UpdateCheckPanel ();
        p.update(r, null);
        DialogHelper.showDialog(frame, p, "Bank Meta Data", null);
    }
}
