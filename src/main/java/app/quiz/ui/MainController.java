/*
 * Handles the viewer's menu commands and the opening of question bank files, including license
 * checks before a bank window is shown. actionPerformed runs each command on a new thread and
 * routes open requests through openFile to loadBank. loadBank guards against duplicate or
 * concurrent opens with openBanks and openingBank, then builds a BankManager whose listener's done
 * callback checks the minimum viewer version, the public key and the license. validateLicense
 * reads the stored key, decodes it with parseLicenseKey and checks bank id and expiry, prompting
 * through LicensePanel until a key passes or the user gives up. Internal frame events keep
 * activeFrame and openBanks in step with the open bank windows.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.ProgressListener;
import app.bank.TestArchive;
import app.bank.BankManager;
import app.security.App;
import app.security.AppSettings;
import app.security.SecurityUtil;
import app.ui.ActionDispatcher;
import app.ui.DialogHelper;
import app.quiz.studio.ui.SplashWindow;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;

/**
 * Acts as both action handler and internal frame listener; each opened bank window gets this
 * instance as its listener, so closing a window frees its path in openBanks.
 */
public class MainController extends ActionDispatcher {

	/**
	 * Builds the About box HTML from the version fields, build date and system info of MainFrame2;
	 * it is called once in the constructor, so the year shown is the one at construction time.
	 */
	private String aboutHtml(){
		int year = Calendar.getInstance().get(Calendar.YEAR);
		if (year<2007){
			year = 2007;
		}
		return "<html><center><b>Quizvendor Test Studio v" + MainFrame2.majorVersion+"."+MainFrame2.minorVersion
			+ "</b><br><br>Build : "+ MainFrame2.buildDate
			+ "</center><br>Please visit <a href=\"http://quizvendor.example\" target=\"_blank\">www.quizvendor.example</a> for more information."
			+ "<br><br><center>Copyright Quizvendor Corp. 2000 - "+ year
			+"</center>"
			+"<br><br><center><textarea cols=50 rows=5>"
			+ MainFrame2.systemInfo+"</textarea></center>"
			+"</html>";
	}
	
	JEditorPane editorPane;
	JScrollPane scrollPane;
	JPanel panel = new JPanel();
	/**
	 * Recreated on each validateLicense call, so each bank gets a panel bound to its own
	 * BankManager.
	 */
	LicensePanel licenseDialog;
	JEditorPane aboutEditor;

	/**
	 * Order matters: the static license panel is built before initialize runs, and the About
	 * editor is filled last with a snapshot of aboutHtml.
	 */
	public MainController(MainFrame2 mainFrame) {
		super(mainFrame);
		
		createLicensePanel();
		
		initialize();
		
		aboutEditor = UiFactory.createHtmlEditorPane();
		aboutEditor.setContentType("text/html; charset=UTF-8");		
		aboutEditor.setEditable(false);
		aboutEditor.setText(aboutHtml());
				
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Copied into a final local so the anonymous thread can read it.
		final String command = e.getActionCommand();
		// The wait cursor set here is reset in the worker thread's finally block, so it stays
		// until the command finishes or fails.
		mainFrame.setCursor(UiFactory.waitCursor);
		// Each command runs off the event thread, so long operations such as opening a bank don't
		// freeze the menu; commands match case-insensitively and unknown ones fall through with no
		// effect.
		new Thread(){			
			@Override
			public void run() {
				try{
					// Open with a null path asks the user to choose a file; recent-file commands
					// carry the path after the three-character "rf:" prefix, so "rf:/home/u/a.ets"
					// opens "/home/u/a.ets".
					if("Open ETS File".equalsIgnoreCase(command)){
							openFile(null);
					} else if(command.startsWith("rf:")){
						//this is a recent file that we will open
						openFile(command.substring(3));
					}else if("Exit".equalsIgnoreCase(command)){
							exitApplication();
					}else if("Font Size".equalsIgnoreCase(command)){
							changeFontSize();
					}else if("Close ETS File".equalsIgnoreCase(command)){
							closeBankFile();
					}else if("Options".equalsIgnoreCase(command)){
					}else if("Show Answers By Default".equalsIgnoreCase(command)){
							// The event source is the menu checkbox itself; its new state becomes
							// the global default and is persisted below so it survives restarts.
							JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem) e.getSource();
							MainFrame2.showAnswersByDefault = cbmi.isSelected();
								if(MainFrame2.showAnswersByDefault) JOptionPane.showMessageDialog(mainFrame, "Questions will now display answer and explanation by default.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
								else JOptionPane.showMessageDialog(mainFrame, "Questions will not display answer and explanation by default.\nYou must click on 'Evaluate' to see the answers.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
								App.settings.preferences.putBoolean("r_show_ans_by_default", MainFrame2.showAnswersByDefault);
					}
					else if("Check For ETS Viewer Update".equalsIgnoreCase(command)){
									checkNewVersion();
					}
					else if("Clear Preferences".equalsIgnoreCase(command)){
						clearPreferences();
					}					
					else if("About".equalsIgnoreCase(command)){
								DialogHelper.showDialog(mainFrame, aboutEditor,"About ETS Viewer",mainFrame);
					}					
					else if("Help".equalsIgnoreCase(command)){
							showHelp();
					}					
					else if("Proxy Settings".equalsIgnoreCase(command)){
						showProxySettings();
					}
				}catch (Exception ex) {
					// Failures are only printed here; the user sees no dialog for them.
					ex.printStackTrace();
				} finally{
					mainFrame.setCursor(UiFactory.defaultCursor);					
				}
			}
		}.start();
	}
	
	/**
	 * Shared by all instances; createLicensePanel fills these on each construction.
	 */
	static JEditorPane licenseEditor;
	static JScrollPane licenseScroll;
	static JPanel licensePanel = new JPanel();

	public static JPanel getLicensePanel() {
		return licensePanel;
	}

	/**
	 * Loads licenseagreement.html from the class path beside this class into a read-only HTML
	 * pane; a load failure leaves the panel usable with an error text instead, and any other
	 * failure is logged so construction continues.
	 */
	public static void createLicensePanel() {
		licenseEditor = UiFactory.createHtmlEditorPane();
		try{
			licenseEditor.setContentType("text/html");
			try{
				 licenseEditor.setPage(MainController.class.getResource("licenseagreement.html"));
			}catch (Exception e) {
				licenseEditor.setText("Unable to show License Agreement. Please contact support@quizvendor.example " + e.toString());
			}
			licenseEditor.setEditable(false);
			licenseScroll = new JScrollPane(licenseEditor);		
			licensePanel.setLayout(new BorderLayout());	
			licensePanel.add(licenseScroll);
			licensePanel.setPreferredSize(new Dimension(360,300));
		}catch (Exception e) {
			System.out.println("Recovering from exception while creating License Agreement. May fail later. Contact support with the exception.");
			e.printStackTrace();
		}
	}

	
	@Override
	public void internalFrameActivated(InternalFrameEvent event) {
		// Tracks the focused bank window; the cast assumes every frame this listener is attached
		// to is a QuestionBankFrame.
		activeFrame = (QuestionBankFrame)event.getSource();		
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent event) {
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent event) {
		// Runs the inherited close handling first, then frees the lowercased path so the same file
		// can be opened again; this only frees the entry if the bank's full path matches the
		// string loadBank added.
		QuestionBankFrame qbf = (QuestionBankFrame)event.getSource();		
		frameClosing(qbf);
		
		synchronized(openBanks){
			openBanks.remove(qbf.getQuestionBank().getFullFilePathWithExtension().toLowerCase());
		}
		
		// Only clears activeFrame when the closing window is the active one, so another window's
		// focus is kept.
		if(activeFrame == qbf) activeFrame=null;
	}
	
	@Override
	public void changeFontSize() {
		// FONTSIZEINCR is an increment defaulting to 0; any int, negative included, is accepted
		// and only read at the next start.
		String currentFontSize = ""+App.settings.preferences.getInt("FONTSIZEINCR", 0); 
		String newFontSize = (String)JOptionPane.showInputDialog(MainFrame2.instance,"Please enter a number by which you want to adjust font size",currentFontSize);
		// Cancel returns null and blank input is ignored, leaving the stored value unchanged.
		if(newFontSize==null || newFontSize.trim().length()==0)return;
		try{
			int i = Integer.parseInt(newFontSize);
			App.settings.preferences.putInt("FONTSIZEINCR", i);
			JOptionPane.showMessageDialog(MainFrame2.instance,"New font size will take effect next time you start the application.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);
		}catch(Exception e){
				JOptionPane.showMessageDialog(MainFrame2.instance,newFontSize + " is not a valid number.","ETS Alert",JOptionPane.ERROR_MESSAGE);
		}
	}

	
	/**
	 * A null path makes loadBank prompt with a file chooser; no password is passed.
	 */
	public void openFile(String fileWithFullPath) throws Exception{
		loadBank(fileWithFullPath, null);
	}
	/**
	 * Clears all stored settings after a yes answer; any other answer prints the exported
	 * preferences to standard output instead.
	 */
	public void clearPreferences() throws Exception{
		String msg = "This will remove all your settings such as - \r\n" +
		"Proxy, Licenses, Workfolder Locations, Window Location, and Window Sizes.\r\n" +
		"Your work folder and its contents (i.e. your test history and notes) will not be deleted.\r\n" +
		"Are you sure you want to clear all preferences? ";
		int r = JOptionPane.showConfirmDialog(MainFrame2.instance,msg,"ETS Alert", JOptionPane.YES_NO_OPTION);
		if(r==JOptionPane.YES_OPTION){		
			try{
				App.settings.clearPreferences();
				JOptionPane.showMessageDialog(MainFrame2.instance,"All Preferences were deleted.","ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(MainFrame2.instance,"Unable to delete Preferences due to exception : "+e + " " +e.getMessage(),"ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}else{
			System.out.println(App.settings.exportPreferences());
		}
	}
	
	/**
	 * Returns an empty string when the path names an existing readable regular file, otherwise a
	 * message for the first failed check, tested in the order existence, readability, type; a
	 * readable directory yields "<path> is not a regular file.".
	 */
	public String checkFile(String fileWithFullPath){
		String message = "";
		try{
			File file = new File(fileWithFullPath);
			if(!file.exists()) return file.getCanonicalPath()+" does not exist.";
			if(!file.canRead()) return "No permission to read "+file.getCanonicalPath();
			if(file.isFile()) return message;
			return file.getCanonicalPath()+" is not a regular file.";
		}catch (Exception ex) {
			ex.printStackTrace();
			return "Unable to check file: "+ex.getClass().getName()+":"+ex.getMessage();
		}
	}
	
	/**
	 * Lowercased paths of banks that are open or being opened, so "A.ETS" and "a.ets" count as the
	 * same file; entries are added in loadBank and removed on close, on rejection in done, or when
	 * opening throws.
	 */
	private volatile Set openBanks = Collections.synchronizedSet(new HashSet());
	/**
	 * Non-null while a BankManager is being built or checked; loadBank returns at once while it is
	 * set, and done resets it to null when finished.
	 */
	private volatile BankManager openingBank = null;

	/**
	 * Lowercase three-letter month names at index 0 to 11, used to turn a license's month word
	 * into a month number.
	 */
	public static ArrayList MONTHS = new ArrayList();
	
	static{
		MONTHS.add("jan");
		MONTHS.add("feb");
		MONTHS.add("mar");
		MONTHS.add("apr");
		MONTHS.add("may");
		MONTHS.add("jun");
		MONTHS.add("jul");
		MONTHS.add("aug");
		MONTHS.add("sep");
		MONTHS.add("oct");
		MONTHS.add("nov");
		MONTHS.add("dec");
		
	}
	/**
	 * Synchronized so only one load starts at a time; the monitor is also held while the
	 * BankManager is built, which done relies on.
	 */
	@Override
	public synchronized void loadBank(String fileWithFullPath, String kpassword) throws Exception{
		// A second open request while one is pending is silently dropped.
		if (openingBank != null) return;
		if(fileWithFullPath == null) fileWithFullPath = mainFrame.chooseFilePath(AppSettings.SettingKey.ETSFILE);
		if(fileWithFullPath==null) return;
		// checkFile returns empty text for a usable file, so any non-empty text aborts with that
		// reason.
		String s = checkFile(fileWithFullPath);
		if(s!=null && s.length()>0) {
			JOptionPane.showMessageDialog(mainFrame,"There seems to be a problem with this file. "+s,"ETS Alert",JOptionPane.ERROR_MESSAGE);
			return;
		}
		try{
			// The check and add share one block so two threads can't both claim the same path; a
			// duplicate open just returns.
			synchronized(openBanks){
				if(openBanks.contains(fileWithFullPath.toLowerCase())) return;
				openBanks.add(fileWithFullPath.toLowerCase());
			}
			
			synchronized (this) { // done() waits until the bank and its splash are up
			openingBank = new BankManager(fileWithFullPath, false, new ProgressListener() {
				ProgressMonitor progressMonitor = new ProgressMonitor(mainFrame,	"Operation in progress...", "", 0, 100);
				public void done(TestArchive qb){	
					// Entering this block waits until loadBank leaves its synchronized section, by
					// which point openingBank has been assigned and the splash shown, so the reads
					// below see the new manager.
					synchronized (MainController.this) {
					}
					SplashWindow.closeSplash();
					String bpkey = openingBank.getBankMetaData().getInfo().getBankpublickey();
					boolean result = true;
					try{
						// The bank's minimum viewer version is "major.minor": for a bank needing
						// 3.2, viewer 2.9 fails on the major part, 3.1 fails on the minor part,
						// and 3.2 or 4.0 pass; a missing, non-numeric or one-part value also ends
						// in rejection through the catch.
						String[] mj = openingBank.getBankMetaData().getInfo().getMinetsviewerversion().split("\\.");
						if(MainFrame2.majorVersion < Integer.parseInt(mj[0])) {
							result = false;
							// Throwing just jumps to the catch, which also leaves result false,
							// skipping the minor check.
							throw new Exception();
						}
						if(MainFrame2.majorVersion == Integer.parseInt(mj[0]) && MainFrame2.minorVersion < Integer.parseInt(mj[1])) {
							result = false;
						}
					}catch(Exception e){
						result = false;
					}
					if(result==false){
						JOptionPane.showMessageDialog(MainFrame2.instance,
								"This ETS Question Bank file cannot be opened by the current version of ETS Viewer.\n"
								+"Please download the latest version from : "+mainFrame.downloadUrl
								,"ETS Alert",JOptionPane.ERROR_MESSAGE);
						// A rejected bank frees its path so it can be tried again after an
						// upgrade.
						synchronized(openBanks){
							openBanks.remove(openingBank.getFullFilePathWithExtension().toLowerCase());
						}
					}
					else {
						//warn when the bank carries no public key
						if(bpkey == null || bpkey.length()==0){
							JOptionPane.showMessageDialog(MainFrame2.instance,
									"This ETS Question Bank file is not encrypted. "
						    	   +"Therefore, its provider's identity cannot be verified.\n"
						    	   +"You should use it only if you trust the source of this file. "
						    	   ,"ETS Alert",JOptionPane.INFORMATION_MESSAGE);
				        }
						
						// allowOpen gates the window; generateEmergencyKey marks a time-limited
						// trial session.
						boolean allowOpen = false;
						boolean generateEmergencyKey = false;
						if(validateLicense(openingBank)){
							allowOpen = true;
						}else{
							String bankid = openingBank.getBankMetaData().getInfo().getBankid();
							// Only banks whose id contains "trial", in any case, offer the
							// emergency session when license validation fails.
							if(bankid != null && bankid.toLowerCase().indexOf("trial") != -1){
	                	   		int g = JOptionPane.showConfirmDialog(MainFrame2.instance,
	                	   	"Unable to validate the license. Would you like to have a quick 10 minute emergency trial session?",
	                	   	"ETS Alert",JOptionPane.YES_NO_OPTION);
								if(g==JOptionPane.YES_OPTION){
									allowOpen = true;
									generateEmergencyKey = true;
								}
	                   	   	}
	                   	   	else{
	                   	   		JOptionPane.showMessageDialog(MainFrame2.instance,
	        	          "Unable to validate the license. Please contact the ETS Question Bank Provider.",
	        	          "ETS Alert",JOptionPane.ERROR_MESSAGE);
	                	   	}
	                   	}  
						if(allowOpen){
				        	   final QuestionBankFrame bankFrame = new QuestionBankFrame(openingBank, kpassword);
				        	   
				        	   if(generateEmergencyKey){
				        		   // Timer thread: sleeps 600000 ms, shows a notice that blocks
				        		   // until dismissed, waits one more second, then closes the bank
				        		   // window as if the user did.
				        		   new Thread(){
				        			   public void run(){
				        				   try{
				        					   Thread.sleep(600000); //10 minutes
				        					   JOptionPane.showMessageDialog(MainFrame2.instance,
				        						"Your emergency session has expired. Bank Window will close in another minute.");
				        					   Thread.sleep(1000);
				        					   bankFrame.doDefaultCloseAction();				        					   				        					   
				        				   }catch(Exception ex){}				        				     						
				        			   }
				        		   }.start();
				        	   }
				        	   
				        	   // Registered in frames and given this controller as listener, so
				        	   // closing it goes through internalFrameClosing.
				        	   frames.add(bankFrame);				           
				           
				        	bankFrame.addInternalFrameListener(MainController.this);							
							// Window creation and preference updates run on the event thread.
							SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									mainFrame.addFrame(bankFrame);
									// The preference stored under AppSettings.jdbcUrl holds bank
									// ids separated by spaces; the current id is appended when a
									// substring search doesn't find it.
									String keys = App.settings.preferences.get(AppSettings.jdbcUrl, null);
									String bankid = bankFrame.getQuestionBank().getBankMetaData().getInfo().getBankid();
									if(keys == null || keys.indexOf(bankid) == -1){
										if(true){
											//remember this bank id in the stored list
											String val = keys+" "+bankid.trim();
											App.settings.preferences.put(AppSettings.jdbcUrl, val);
										}else{
											closeBankFile();
										}
										
									}
									try{
										// Maximizing may be vetoed; the failure is ignored and the
										// window keeps its normal size.
										bankFrame.setMaximum(true);										
									}catch(Exception ex){}
								}
							});
				           }else{
				        	   // With no license and no trial, the path is freed so the user can
				        	   // retry.
				        	   synchronized(openBanks){
									openBanks.remove(openingBank.getFullFilePathWithExtension().toLowerCase());
								}
				           }							
					}
					
					// Reset on every path through done so the next loadBank call is accepted.
					openingBank = null;
					// 101 is above the monitor's maximum of 100, which closes the progress dialog.
					progressMonitor.setProgress(101);		
				}
				// Forwards BankManager progress, expected in the 0 to 100 range set above.
				public void progressed(int progress){
					progressMonitor.setProgress(progress);
				}		
			}, MainFrame2.majorVersion, MainFrame2.minorVersion);
			
			// The splash is shown after construction, and done closes it once the lock is
			// released.
			if(openingBank.splashscreenimg!=null){//show splash screen
				SplashWindow.owner = MainFrame2.instance;
				SplashWindow.showSplash(openingBank.splashscreenimg);
			}
			
	        // Added to the recent list even if done later rejects the bank.
	        mainFrame.addRecentFile(fileWithFullPath);
			}

		} catch(StreamCorruptedException sce){
			openBanks.remove(fileWithFullPath.toLowerCase()); // a failed open may be tried again
			// Names ending in .jar get tailored help, with the viewer's own jar checked first;
			// other corrupt-stream errors get a generic message.
			if(fileWithFullPath.toLowerCase().indexOf("etsviewer.jar")>-1){
				JOptionPane.showMessageDialog(mainFrame,
						"Looks like you are trying to open etsviewer.jar instead of a question bank file.\r\n" +
						"etsviewer.jar implements the ETS Viewer program that you are currently looking at. It is not a question bank file.\r\n" +
						"You need to download the question bank file separately from quizvendor.example and then open that file.\r\n" +
						"(A question bank file name ends with .ets)","ETS Alert",JOptionPane.ERROR_MESSAGE);
			}
			else if(fileWithFullPath.toLowerCase().endsWith(".jar")){
				JOptionPane.showMessageDialog(mainFrame,
						"Looks like you are trying to open a jar file instead of a question bank file.\r\n" +
						"A jar file is a zipped archive of java class files. It is not a question bank file.\r\n" +
						"You need to download the question bank file separately from quizvendor.example and then open that file.\r\n" +
						"(A question bank file name ends with .ets)","ETS Alert",JOptionPane.ERROR_MESSAGE);
			}
			else{
				JOptionPane.showMessageDialog(mainFrame,
					"Unable to open file: "+sce.getClass().getName()+":"+sce.getMessage()+"\r\n"
				   +"It seems that "+fileWithFullPath+" is either corrupt or is not a valid ETS Question Bank file."
			       ,"ETS Alert",JOptionPane.ERROR_MESSAGE);
			}		
			sce.printStackTrace();
		} catch(EOFException eofe) {
			openBanks.remove(fileWithFullPath.toLowerCase()); // a failed open may be tried again
			eofe.printStackTrace();
			JOptionPane.showMessageDialog(mainFrame,
					"Unable to open file: "+eofe.getClass().getName()+":"+eofe.getMessage()+"\r\n"
				   +"It seems that "+fileWithFullPath+" is corrupt. Please download it again."
			       ,"ETS Alert",JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			openBanks.remove(fileWithFullPath.toLowerCase()); // a failed open may be tried again
			ex.printStackTrace();
			JOptionPane.showMessageDialog(mainFrame,"Unable to open file: "+ex.getClass().getName()+":"+ex.getMessage(),"ETS Alert",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns true at once for banks that are not licensed or carry no public key; otherwise loops
	 * between checking the key stored for this bank and asking for a new one, until a key passes
	 * or the user cancels or refuses the agreement.
	 */
	public boolean validateLicense(BankManager openingBank){		
        licenseDialog = new LicensePanel(openingBank);
	    AppConfig info = openingBank.getBankMetaData().getInfo();
       	String bpkey = info.getBankpublickey();
        
       	// Keys are stored per bank under userProfile + "_" + bank id; the empty default means the
       	// first pass goes straight to the dialog.
       	String key = App.settings.preferences.get(AppSettings.userProfile+"_"+info.getBankid(), "");
       	
       	if(info.isLicensed() && bpkey != null){
       		boolean repeat = true;
       		while(repeat){
	       		String[][] parsedLicense = null;
	       		if(key.length()>0){
	       			try{
	       				// A key that fails to decrypt shows an error and leaves parsedLicense
	       				// null, which falls through to the dialog.
	       				parsedLicense = parseLicenseKey(key,bpkey);
	       				
	       			} catch (Exception e) {
	       				JOptionPane.showMessageDialog(MainFrame2.instance,"The License Key that you entered is invalid.","ETS Alert",JOptionPane.ERROR_MESSAGE);
	       			}
					
	       			//check if valid for the given qb.
	       			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	       			// Starts from a fixed literal date, used when the license has no Valid Till
	       			// row or its date doesn't parse; the catch builds a similar date from a
	       			// Calendar if parsing the literal fails.
	       			Date expiry = null;
	       			try{
	       				expiry = sdf.parse("2012-01-01");
	       			}catch(Exception e){
	       				Calendar c = Calendar.getInstance();
	       				c.set(Calendar.YEAR, 2012);
	       				expiry = c.getTime();
	       			}
	       			// A license needs at least two rows; the first row's value lists the supported
	       			// bank ids, matched by substring.
	       			if(parsedLicense!=null && parsedLicense.length>1){
	       				String supportedBanks = parsedLicense[0][1];
	       				if(supportedBanks.indexOf(info.getBankid())==-1){
	       					JOptionPane.showMessageDialog(MainFrame2.instance,
           							"The License Key that you entered does not support the current Question Bank.\r\n"
           							+ "Quesion Bank ID that you are trying to use: " + info.getBankid()+"\r\n"
           							+ "Question Bank IDs supported by the license: " + supportedBanks,
           							"ETS Alert",JOptionPane.ERROR_MESSAGE);
	       				}else {
		       				// Only a key that names this bank is attached to the manager and
		       				// saved, even if it then proves expired.
		       				openingBank.license = parsedLicense;
		       				//update prefs with the latest values
	       					App.settings.preferences.put(AppSettings.userProfile+"_"+info.getBankid(), key);
		       				
 	       					//check if valid.
		       				for(int i=0; i<parsedLicense.length; i++){
		       					if("Valid Till".equalsIgnoreCase(parsedLicense[i][0])){
		       						//Convert 01 Jan 2012 to 2012-01-01
		       						String[] parts = parsedLicense[i][1].split(" ");
		       						String monthPart = parts[1];
		       						// Example: "Mar" is index 2, so monthIndex is 3 and is padded
		       						// to "03"; "Nov" gives 11 with no padding; a name not in
		       						// MONTHS gives "00".
		       						int monthIndex = MONTHS.indexOf(monthPart.toLowerCase())+1;
		       						String converted = parts[2] + "-"+ ((monthIndex<10)?"0"+monthIndex : ""+monthIndex) + "-"+ parts[0];
		       						try{
		       							expiry = sdf.parse(converted);
		       						}catch(Exception e){
		       							e.printStackTrace();
		       						}
		       						break;
		       					}
		       				}	       				
 		       				// Expiry must be strictly after now; a valid key returns true here,
 		       				// otherwise the loop shows the dialog again.
 		       				if(expiry.after(new Date())){
		       					return true;
		       				}else{
		       					JOptionPane.showMessageDialog(MainFrame2.instance,
          							"The License Key that you entered has expired.\r\n"
          							+ "It was valid only until " + sdf.format(expiry),
          							"ETS Alert",JOptionPane.ERROR_MESSAGE);		       					
		       				}
	       				}
	       			}	       			
	       		}
	       		
	       		// Cancelling the license dialog ends validation with false.
	       		if(! DialogHelper.showTitledDialog(MainFrame2.instance,licenseDialog,"ETS License Acquisition",null,MainFrame2.instance)) return false;
	       		
	       		// An unticked accept box gets one confirmation; answering yes continues as if
	       		// accepted.
	       		if(! licenseDialog.acceptCheckBox.isSelected()){
	       			int confirm = JOptionPane.showConfirmDialog(MainFrame2.instance,
	       			"You didn't accept License Agreement. Do you agree to the License Agreement?",
	       			"ETS Alert",JOptionPane.YES_NO_OPTION);
	       			if(confirm == JOptionPane.NO_OPTION){
	       				return false;
	       			}
	       		}
	       		// The newly entered key is checked on the next pass of the loop.
	       		key = licenseDialog.getLicenseKey();
       		}
       		return false;
       	}
       	return true;
	}
	
	/**
	 * Trims every line and joins them with no separator, so "  AB\n CD " becomes "ABCD"; a read
	 * error just stops the join.
	 */
	public static String compactText(String data)
	{
		BufferedReader in = new BufferedReader(new StringReader(data));
		StringBuilder compactedText = new StringBuilder();
		String line = null;
		try{
		   while ((line = in.readLine()) != null)
		   {
			   compactedText.append(line.trim());
		   }
		}catch(Exception e){}
		return compactedText.toString();
	}

	/**
	 * Decodes a license key into rows of name and value; the text between "(start)" and "(end)" is
	 * used when both markers are present, otherwise the whole string.
	 */
	public static String[][] parseLicenseKey(String en, String bpkey) throws Exception{	
		if(en == null) return null;
		int starti = en.indexOf("(start)");
		int endi = en.indexOf("(end)");
		if(starti>-1 && endi>-1){
			en = en.substring(starti+"(start)".length(),endi);
		}
		String d = null;
		try{
			// Decrypts with the bank's public key; on failure it retries once on the compacted
			// text, and a second failure propagates to the caller.
			d = SecurityUtil.decrypt(en, SecurityUtil.loadPublicKey(bpkey));			
		}catch(Exception e){
			//retry with the lines compacted into one
			d = SecurityUtil.decrypt(compactText(en), SecurityUtil.loadPublicKey(bpkey));			
		}
		
		ArrayList ar = new ArrayList();
		String table[] = d.split("\\n");
		String splitter = table[0];
		int onRow = 0;
		// Blank lines and lines without '=' are skipped, and each kept line is split on '=' with
		// both sides trimmed, so " Name = Value " becomes {"Name", "Value"}.
		for(String line : table){
			if(line.trim().length()==0) continue;
			if(line.indexOf("=")==-1) continue;
			String[] row = line.split("=");
			row[0] = row[0].trim();
			row[1] = row[1].trim();
			ar.add(row);
			onRow++;
		}
		
		return (String[][]) ar.toArray(new String[0][]);
	}
}
