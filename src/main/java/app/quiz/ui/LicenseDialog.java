/*
 * Shows a question bank's license as an HTML table inside a modal dialog and lets the user acquire
 * a new license key. Construction records the bank, lays out a label above an update button, and
 * calls refreshLicense. refreshLicense reads the bank's license rows, renders them with
 * buildLicenseHtml and enables the button only when rows exist. Clicking the button runs
 * acceptLicense, which loops over a license panel until the user cancels or a parsed key names
 * this bank. On success the key is saved in preferences, the bank's license is replaced, and the
 * dialog re-renders and re-packs.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.ImageInfo;
import app.ui.DialogHelper;
import app.ui.EscapeCloseDialog;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LicenseDialog extends EscapeCloseDialog implements ActionListener
{
    JLabel licenseLabel = UiFactory.createLabel("");
    JButton updateButton = UiFactory.createLinkButton("Update License");
    BankManager bank;
    AppConfig bankMeta ;
    AppPreferences2 prefs = AppPreferences2.getInstance();
    /**
     * Rows of name/value pairs taken from the bank's license by refreshLicense; null means the
     * bank carries no license, which switches buildLicenseHtml to its fallback message and
     * disables the update button.
     */
    String[][] licenseEntries;
    public String licenseHtml;
    /**
     * Opening markup for the license table: it defines the title, pname and pvalue styles and
     * opens an outer and an inner table, which HTML_FOOT closes again.
     */
    static String HTML_HEAD = "<html> <head>"
                             +" <style type='text/css'> <!-- "
                             + ".title { font-size: 12px; text-align: left; color: black;"
                             + " font-weight: bold; font-family: Verdana } .pname { font-size: 10px; "
                             + "text-align: left; color: black; font-weight: bold; font-family: Verdana } "
                             +".pvalue { font-size: 10px; text-align: left; color: black; "
                             +"font-weight: plain; font-family: Verdana } --> </style> </head>" 
                             +" <body>"
                             +"\t<table cellspacing='0' border='0'>"
                             +"\t\t<tr >"
                             +"\t\t <td>"
                             +"\t<table width='100%' cellspacing='0' cellpadding='1' border='0'>"  ; 
    
    static String HTML_FOOT = " </table></td></tr></table> </body></html>";
    /**
     * ROW_START, ROW_MIDDLE and ROW_END wrap one name/value pair as a table row: a bold name cell,
     * a spacer cell, a plain value cell and a second spacer cell.
     */
    static String ROW_START = "<tr><td class='pname' nowrap>";
    static String ROW_MIDDLE = "</td><td>&nbsp;</td><td nowrap='nowrap' class='pvalue' align='left'>";
    static String ROW_END  = "</td><td>&nbsp;</td></tr>";
    public LicenseDialog(Dialog owner,BankManager bank) 
    {
        super(owner, true);
        setBank(bank);
    }

    public LicenseDialog(Frame owner,BankManager bank) 
    {
        super(owner, true);
        setBank(bank);
    }
    
    /**
     * Shared by both constructors. bankMeta must be read first because the icon id and the title
     * both come from it; the large image, when the bank has one, becomes the label's icon shown
     * beside the HTML text.
     */
    private void setBank(BankManager bank)
    {
        this.bank  = bank;
        bankMeta = (AppConfig)bank.getBankMetaData().getValue();
        setLayout( new BorderLayout());
        add(licenseLabel);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(updateButton);
        add(buttonPanel , BorderLayout.SOUTH);
        licenseLabel.setVerticalAlignment(SwingConstants.TOP);
        licenseLabel.setHorizontalAlignment(SwingConstants.LEFT);
        updateButton.addActionListener( this);
        ImageInfo imgInfo = bank.getImageInfo( bankMeta.getBigimageid());
        if(imgInfo != null)
        {
            ImageIcon icon = new  ImageIcon(imgInfo.getData());
            licenseLabel.setIcon(icon);
        }
        setTitle( bankMeta.getBankname()+" License Information");
        refreshLicense();
        
    }

    /**
     * Rereads the license from the bank on every call, so after acceptLicense replaces
     * bank.license the next call shows the new rows.
     */
    public void refreshLicense()
    {
        AppConfig bankMeta = (AppConfig)bank.getBankMetaData().getValue();
        
        ImageInfo imgInfo =null;
        if(bankMeta.getImageid()!=-1)
        {
            imgInfo = bank.getImageInfo( bankMeta.getImageid());
        }
        licenseEntries =(String[][]) bank.license;
        licenseHtml = buildLicenseHtml();
        licenseLabel.setText(licenseHtml);
        if(licenseEntries==null)
            updateButton.setEnabled(false);
        else
            updateButton.setEnabled(true);
    }

    /**
     * Only a successful acceptance changes the shown text, so only then is the dialog packed to
     * the new text size and centred again over the main window.
     */
    public void actionPerformed(ActionEvent evt)
    {
        if(acceptLicense(bank))
        {
            refreshLicense();
            this.pack();
            this.setLocationRelativeTo( MainFrame2.mainWindow);
        }
    }

    /**
     * The first row is always skipped. Rows whose name is header or footer, in any letter case,
     * become one bold row spanning three columns; other rows with a non-empty name become name:
     * value rows; rows with a null or empty name add nothing. Example:
     * {{a,b},{Header,Terms},{Seats,5}} gives a Terms row and then a Seats: 5 row.
     */
    public String buildLicenseHtml()
    {
        if(licenseEntries!=null)
        {
            StringBuffer sb = new StringBuffer(HTML_HEAD);
            int entry =0;
            for(String[] LicenseEntry : licenseEntries)
            {
                if(entry++!=0)
                {
                    if("header".equalsIgnoreCase(LicenseEntry[0]))
                    {
                        sb.append("<tr><td class='pname' colspan=3 width='400px'>"+LicenseEntry[1]+ "</td><td>&nbsp;</td></tr>");
                    }
                    else if("footer".equalsIgnoreCase(LicenseEntry[0]))
                    {
                        sb.append("<tr><td class='pname' colspan=3 width='400px'>"+LicenseEntry[1]+ "</td><td>&nbsp;</td></tr>");
                    }
                    else if(LicenseEntry[0]!=null && LicenseEntry[0].length()>0)
                    {
                        sb.append(ROW_START).append(LicenseEntry[0]+":").append(ROW_MIDDLE).append(LicenseEntry[1]).
                           append(ROW_END);
                    }
                }
            }
            sb.append(HTML_FOOT);
            return sb.toString();
        }
        else
            return "<html><body><table width=400><tr><td><b>This ETS Question Bank does not contain License Information. However, it does not necessarily mean that it is license free. You must contact the ETS Question Bank provider for your license.</b></td></tr></table></body></html>";
    }
    /**
     * Returns true at once when the bank is not marked licensed or has no public key. Otherwise it
     * returns false if the user cancels the panel or leaves the accept box unticked, and true only
     * after a key parses and names this bank.
     */
    public boolean acceptLicense(BankManager bank)
    {
        AppConfig  bankMeta = (AppConfig)bank.getBankMetaData().getValue();
        String  licenseKey = null;
        String bankPublicKey = bankMeta.getBankpublickey();
        String prevBankLicenseKey = prefs.preferences.get(AppPreferences2.LICENSE_KEY + "_" +
                                                   bankMeta.getBankid(), "");
        if (!bankMeta.isLicensed() || bankPublicKey == null)
        {
            return true;
        }
        else
        {
            LicensePanel licenseControlPanel = new LicensePanel(bank);
            boolean done    = true;
            while(done)
            {
                //show license control panel
                if(!DialogHelper.showTitledDialog(LicenseDialog.this,
                                                 licenseControlPanel,
                                                 "ETS License Acquisition",
                                                 null, null))
                {
                   return false;        
                }
                else
                {
                    // An unticked acceptance box ends the whole attempt instead of showing the
                    // panel again.
                    if(!licenseControlPanel.acceptCheckBox.isSelected())
                    {
                        JOptionPane.showMessageDialog(LicenseDialog.this,
                                                    "You need to accept the license agreement.",
                                                    "ETS Alert",
                                                    JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    licenseKey = licenseControlPanel.getLicenseKey();
                    // With no key typed but a complete form, the panel is asked to fetch a key
                    // itself, and the key is read again afterwards.
                    if((licenseKey==null
                        || licenseKey.trim().length()==0) 
                       && licenseControlPanel.isFormComplete())
                    {
                        licenseControlPanel.downloadLicense(false);
                        licenseKey = licenseControlPanel.getLicenseKey();
                    }
                    String [][] licInfo = null ;
                    if(licenseKey==null || licenseKey.trim().length()==0)
                    {
                         JOptionPane.showMessageDialog(LicenseDialog.this,
                                                       "License key is blank. Did you click on \"Download License\" to download the license first?",
                                                       "ETS Alert",
                                                       JOptionPane.ERROR_MESSAGE);
                        // A blank key shows the panel again so the user can retry.
                        continue;
                    }
                    try
                    {
                        licInfo = MainController.parseLicenseKey(licenseKey, bankPublicKey);
                        
                    }
                    catch(Exception E)
                    {
                       // A parse failure leaves licInfo null, so the check below fails and the
                       // loop shows the panel again.
                       JOptionPane.showMessageDialog(LicenseDialog.this,
                                                    "The License Key that you entered is invalid.",
                                                    "ETS Alert",
                                                    JOptionPane.ERROR_MESSAGE);
                        
                    }
                    // At least two rows are required; a result with a single row shows the panel
                    // again without any message. The first row's value only has to contain the
                    // bank id, so that value may list more than one id.
                    if(licInfo!=null && licInfo.length>1)
                    {
                        String val = licInfo[0][1];
                        if(val.indexOf(bankMeta.getBankid())!=-1)
                        {
                            bank.license     = licInfo;
                            // The key is saved under LICENSE_KEY plus an underscore and the bank
                            // id, so each bank keeps its own key.
                            prefs.preferences.put(AppPreferences2.LICENSE_KEY + "_" +
                                           bankMeta.getBankid(),licenseKey);
                            done            = false;//if license is valid 
                             return true;
                        } 
                        else
                        {
                            JOptionPane.showMessageDialog(LicenseDialog.this,
                                                        "The License Key that you entered does not support the current Question Bank.\r\n" +
                                                        "Quesion Bank ID that you are trying to use: "+bankMeta.getBankid()+"\r\n" +
                                                        "Question Bank IDs supported by the license: "+val,
                                                       "ETS Alert",
                                                       JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        }
        return false;
        
    }
}
