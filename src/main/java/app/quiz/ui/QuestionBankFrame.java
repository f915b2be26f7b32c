/*
 * Shows one question bank in an internal frame, with a topic tree on the left and a results viewer
 * on the right, both driven by a SessionController. The constructor finds the per-bank work
 * folder, can check the bank's public key against a stored or typed key, and then starts
 * background threads. One thread resolves or asks for the work folder and then builds the
 * navigator and controller. The others, after fixed or random delays, check and report the
 * license, look for a newer version and flag questions discussed on the server. Menu commands go
 * through actionPerformed on a worker thread as ViewEvent objects, and frame size, divider and
 * chosen folders are kept in shared preferences keyed by bank id.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.security.App;
import app.security.AppSettings;
import app.security.SecurityUtil;
import app.ui.ActionRequest;
import app.ui.DialogHelper;
import app.ui.Dialogs;
import app.ui.DocumentFrame;
import app.ui.NodeKind;
import app.ui.UiFactory;
import app.ui.ViewEvent;
import study.storage.StudyDataStore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class QuestionBankFrame extends DocumentFrame {

	final BankManager questionBank;
	/**
	 * Study data store for this bank; it gets its folder only once the loader thread has resolved
	 * one.
	 */
	final StudyDataStore userDataStore;
	JSplitPane splitPane;
	final AppPreferences2 config = AppPreferences2.getInstance();
	/**
	 * Written by the loader thread and read by the event-dispatch and worker threads, so it is
	 * volatile; it stays null until a work folder is in place.
	 */
	volatile SessionController controller;
	/**
	 * Null or the text "none" both mean no usable work folder yet; the loader loop runs until this
	 * holds a real path.
	 */
	volatile String userDataDir = null;
	/**
	 * Holds the key stored for this bank, or the marker "none" when no key has been saved.
	 */
	volatile String authKey = null;

	final String bankId;
	/**
	 * Makes closeSafely run its body only once, though both the closing listener and the folder
	 * prompt's cancel path call it.
	 */
	private volatile boolean closed = false;

	/**
	 * Stays null until the loader thread has a work folder; the New and Open commands read its
	 * selected node.
	 */
	volatile TestStudyPanel topicNavigator = null;
	volatile ResultsTabs questionViewer;
	
	final AppConfig bankMeta;
	
	/**
	 * Built lazily by the first downloadUpdate call and reused after that.
	 */
	volatile JEditorPane messagePane = null;
	volatile JDialog updateDialog = new JDialog(MainFrame2.NotificationDisplay, "ETS Updater Messages", true);
	/**
	 * Collects every update message so the pane can show the whole log, not just the latest line.
	 */
	volatile StringBuilder messageBuffer = new StringBuilder();
	
	/**
	 * Appends each progress message from the updater and rewraps the buffer in html, so the pane
	 * always shows the full log so far.
	 */
	ActionListener updateListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			messageBuffer.append(e.getActionCommand());
			messagePane.setText("<html>" + messageBuffer + "</html>");
			messagePane.invalidate();
		}
	}; 
	
	
	/**
	 * Opens the bank with no suggested work folder, so the loader thread picks or asks for one.
	 */
	public QuestionBankFrame(BankManager questionBank) {
		this(questionBank, null);
	}
	
	/**
	 * The order matters: preferences and layout first, then viewer and title, then the optional
	 * key check (which may block on dialogs), and last the background threads that attach the
	 * panels.
	 */
	public QuestionBankFrame(BankManager questionBank, String workfolder) {
		
		this.questionBank = questionBank;
		
		this.userDataStore = new StudyDataStore(questionBank);

		this.bankMeta = (AppConfig) questionBank.getBankMetaData().getValue();
		bankId = bankMeta.getBankid();
		// The preference key joins the prefix and the bank id, e.g. bank id "a.b" gives
		// "r_udr_a.b".
		userDataDir = config.preferences.get("r_udr"+"_"+bankId, "");
		if(userDataDir == null || userDataDir.trim().length() == 0) {
			if(workfolder != null) {
				File f = new File(workfolder);
				// The suggested folder is saved only when it exists, is a directory and is empty;
				// the loader thread rereads this preference, so a saved folder skips the
				// auto-create step.
				if(f.exists() && f.isDirectory() && f.list().length == 0) {
					config.preferences.put("r_udr"+"_"+bankId, workfolder);
				}
			}
		}
    	
        // Both sides start empty; the loader thread fills them once a work folder is set.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,null,null);
        splitPane.setOneTouchExpandable(true);        
        getContentPane().add(splitPane);
        // Closing is left to the listener below, so closeSafely can store size and divider before
        // disposing.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        
		
		// pack runs first so the saved size set just after it is not replaced by the preferred
		// size.
		pack();
    	int width = config.preferences.getInt(AppPreferences2.WIDTH_KEY, 500);
    	int height = config.preferences.getInt(AppPreferences2.HEIGHT_KEY, 400);
    	setSize(width, height);
    	// A stored divider of 0 means none was saved, so the split falls back to 30 percent of the
    	// width.
    	int divider = config.preferences.getInt(AppPreferences2.DIVIDER_KEY, 0);
    	if(divider == 0){
    		splitPane.setDividerLocation(0.3);
    	}else{
    		splitPane.setDividerLocation(divider);
    	}

        
    	// Built now but only placed in the split pane once the work folder is known.
    	questionViewer = new ResultsTabs(questionBank, userDataStore);
    	// Passing the bank's metadata request sets the title and frame icon just as a later change
    	// notification would.
    	update(questionBank.getBankMetaData(),null);
    	
    	addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                closeSafely();
            }
        });
    	
    	
		// Read under "r_pk_" plus the bank id; "none" means no key has been accepted for this
		// bank.
		authKey = config.preferences.get("r_pk"+"_"+bankId, "none");
		// banks carrying this public key are accepted without asking for a key
		String pubKeyVal = "030809030d0609020804080f0d010101050003080800030808020808000e0405040f030c070a0e050f0c03070a0204020104070d030b030c010505060d02060d010d0f07060f010a04070a0503090f0b070d020c050f01090a0f0b03020e02010107030f0909010501060f0d0c0b0b090109040b0c070603040806040d0f07060402020305080f0402010a080d05040b01020109070d030f0f050d02040203010001";
		
		// The whole check is skipped when the bank has no public key.
		if(bankMeta.getBankpublickey() != null && bankMeta.getBankpublickey().trim().length() > 0){
			// The two values start different so that a decoding failure on either side leaves them
			// unequal and the key counts as not matching.
			String userKeyHex = "1";
			String bankKeyHex = "2";
			try {
				bankKeyHex = toHex(SecurityUtil.decodeBase64(bankMeta.getBankpublickey()));
			} catch (Exception e) {}
			boolean userNeedsToEnterKey = true;
			// A stored key that decodes to the same hex as the bank key spares the prompt.
			if(!(authKey == null || "none".equals(authKey))){
				
				try {
					userKeyHex = toHex(SecurityUtil.decodeBase64(authKey));
				} catch (Exception e) {}
				
				if(userKeyHex.equals(bankKeyHex)){
					userNeedsToEnterKey = false;
				}else{
					userNeedsToEnterKey = true;
				}
			}
			if(bankKeyHex.equals(pubKeyVal)){
				userNeedsToEnterKey = false;
			}
			if(userNeedsToEnterKey){
		    	// The MediaTracker waits until the warning image is fully loaded, so the dialog is
		    	// built with the image ready.
		    	Image img = UiFactory.loadImage("authwarning.jpg");
		        AuthKeyPanel panel = new AuthKeyPanel(questionBank, img);
		        MediaTracker mt = new MediaTracker(this); 
		        mt.addImage(img, 0); 
		        try {
		            mt.waitForID(0);
		        } catch (InterruptedException ex) { 
		        }
				boolean readAKey = Dialogs.showAuthDialog(DialogHelper.findWindow(MainFrame2.NotificationDisplay), panel, img);
				// If the dialog returns false, authKey keeps the stored value, so a stored key
				// that does not match is checked again below and reported as not genuine.
				if(readAKey){
					authKey = panel.inputField.getText();
				}
				if(!(authKey == null || "none".equals(authKey))){
					try {
						userKeyHex = toHex(SecurityUtil.decodeBase64(authKey));
					} catch (Exception e) {}
					if(userKeyHex.equals(bankKeyHex)){
						//good
						JOptionPane.showMessageDialog(this, "<html><table width='400' border=0 color='blue'><tr><td><font size='+1'>This Question Bank is Authentic.</font></td></tr></html>", "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
						// Only a matching key is saved, so the next opening of this bank passes
						// the check without a prompt.
						config.preferences.put("r_pk"+"_"+bankId, authKey);
					}else{
						//not good
						String msg = "<html><table width='400' border=0 color=red><tr><td>This Question Bank "
                                + "is NOT genuine. Please verify the source where you downloaded it from. You should not "
                                + "depend on this Question Bank for your preparation.</td></tr></html>";
	                    JOptionPane.showMessageDialog(this, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		
    	//Load state
    	new Thread(){
    		// Loops until the work folder is usable or the user cancels, which closes the frame;
    		// it runs off the event thread, so its dialogs block only this thread.
    		public void run(){
    			// Reread here so a folder saved by the constructor or an earlier session is used
    			// directly.
    			userDataDir = config.preferences.get("r_udr"+"_"+bankId, "none");
    			while(true){
    				try{
    					String currentPath = null;
    					String msg = null;
    					// With no saved folder, tries a folder next to the bank file named from a
    					// fixed prefix plus the bank id with dots turned into underscores, e.g. id
    					// "x.y" gives a name ending in "x_y".
    					if(userDataDir == null || "none".equals(userDataDir)){
			    			try {
			    				if( questionBank != null){
			    					String bankFullPath = questionBank.getFullFilePathWithExtension();
			    					File bankFullPathFile = new File(bankFullPath);
									String folderName = bankId.replace('.','_');
									File parent = bankFullPathFile.getCanonicalFile().getParentFile();
									currentPath = parent.getCanonicalPath();
			    					if(parent.isDirectory()){
										File etsworkfolder = new File(parent,"ETSWF_"+folderName);
										if(!etsworkfolder.exists()){
											boolean created = etsworkfolder.mkdir();
											if(created){
												userDataDir = etsworkfolder.getCanonicalPath();
											}
										}else{
											String[] children = etsworkfolder.list();
											// A null listing (folder unreadable or not a
											// directory) is treated like a non-empty folder and
											// needs confirmation.
											if(children == null || children.length > 0){
												boolean answer = (JOptionPane.showConfirmDialog(QuestionBankFrame.this, 
														    "<html><table width='400' border=0><tr><td>"
													    		+ "An attempt was made to create a folder <b>"
													    		+ etsworkfolder
													    		+ "</b> to store files for keeping your data such as "
													    		+ "test history and notes. But this folder already exists and is not empty. "
													    		+ "Although this folder can be used as a work folder, please be advised that "
													    		+ "using a non empty folder may cause undefined behavior."
													    		+ "<br/>You may proceed after deleting or without deleting all the files in this folder."
													    		+ "<br/><br/>Select YES to use this folder or click NO to select a folder yourself."
													    		+ "</td></tr></html>", "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION);
												if(answer){
													userDataDir = etsworkfolder.getCanonicalPath();
												}else{
													// This reason, and the exception text below, fill
													// the blank in the manual-selection prompt.
													msg = " a non empty folder by this name already exists";
												}
											}else{
												userDataDir = etsworkfolder.getCanonicalPath();
											}
										}
									}
			    				}
							} catch (Exception e) {
								e.printStackTrace();
								msg = " of an exception - "+ e.getMessage();
							}
    					}
    					
    					// The order matters: point the store at the folder, save it, build the
    					// navigator, attach both panels, and create the controller last from the
    					// parts just set up.
    					if( !(userDataDir == null || "none".equals(userDataDir))){
    						userDataStore.setUserDataDir(userDataDir);
			    			config.preferences.put("r_udr"+"_"+bankId, userDataDir);
    						topicNavigator = new TestStudyPanel(questionBank, userDataStore);
    						topicNavigator.setViewData(controller);
                            splitPane.setLeftComponent(topicNavigator);
                            splitPane.setRightComponent(questionViewer);

                            controller = new SessionController(questionBank,userDataStore,questionViewer,topicNavigator);
    					}else{
    						// OK leads to a folder chooser; Cancel closes the frame and ends the
    						// loop.
    						boolean answer = (JOptionPane.showConfirmDialog(QuestionBankFrame.this, 
									    		    "<html><table width='400' border=0><tr><td>"
									    		    + "It seems that this is the first time you have opened this ETS Question Bank. "
									    		    + "To use this Question Bank, a work folder needs to be specified. ETS will "
									    		    + "create files to store data such as your test history, notes, and progress "
									    		    + "report in this folder."
									    		    + "<br/>An attempt was made to create this folder in "
									    		    + currentPath+ " "
									    		    + "but it was unsuccessful because "
									    		    + msg
									    		    + ". <p>So now you need to select it manually. "
									    		    + "Please click 'OK' to select an empty folder. "
									    		    + "<p>(If you click 'Cancel', the Question Bank will not be opened. You may change the location of this folder later.)"
									    		    + "</td></tr></html>",
									    		    "ETS Alert", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
							if(answer){
								File folderSelected = App.chooseFolder(QuestionBankFrame.this, AppSettings.SettingKey.WORKFOLDER);
				    			// A null choice leaves userDataDir unset, so the loop asks again.
				    			if(folderSelected != null){
				    				String[] children = folderSelected.list();
									// A null listing counts as non-empty here too; answering NO
									// leaves the folder unset, so the loop repeats.
									if(children == null || children.length > 0){
										boolean answer2 = (JOptionPane.showConfirmDialog(QuestionBankFrame.this, 
														    "<html><table width='400' border=0><tr><td>"
													    		+ "The folder is not empty. Although this "
													    		+ "folder can be used, please be advised that "
													    		+ "using a non empty folder may cause undefined "
													    		+ "behavior since data in existing files may not "
													    		+ "be compatible with this Question Bank. Do you want to continue?"
													    		+ "</td></tr></html>",
													    		"ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION);
										if(answer2){
				    						userDataDir = folderSelected.getCanonicalPath();
				    			    		userDataStore.setUserDataDir(userDataDir);
				        	    			config.preferences.put("r_udr"+"_"+bankId, userDataDir);
				    						topicNavigator = new TestStudyPanel(questionBank, userDataStore);
				                            splitPane.setLeftComponent(topicNavigator);
				                            splitPane.setRightComponent(questionViewer);

				                            controller = new SessionController(questionBank,userDataStore,questionViewer,topicNavigator);
										}
									}else{
				    					userDataDir = folderSelected.getCanonicalPath();
				    		    		userDataStore.setUserDataDir(userDataDir);
				        				config.preferences.put("r_udr"+"_"+bankId, userDataDir);
				    					topicNavigator = new TestStudyPanel(questionBank, userDataStore);
				                        splitPane.setLeftComponent(topicNavigator);
				                        splitPane.setRightComponent(questionViewer);

				                        controller = new SessionController(questionBank,userDataStore,questionViewer,topicNavigator);
									}
				    			}
							}else{
								// Closes the frame; break is needed because userDataDir is still
								// unset and the loop check would keep going.
								QuestionBankFrame.this.closeSafely();
								break;
							}
    					}
    				}catch (Exception e) {
    					// Clearing the folder makes the next pass start again from the auto-create
    					// step.
    					userDataDir = null;
	    				JOptionPane.showMessageDialog(QuestionBankFrame.this, "Unable to use the specified folder. Problem : "+ e.getMessage()+" Please select a folder.",
				               "ETS Alert", JOptionPane.ERROR_MESSAGE);
	    				e.printStackTrace();
	    			}
    				// Leaves the loop only once a real folder path is set.
    				if(userDataDir != null && !("none".equals(userDataDir) )){
    					break;
    				}
    			}
    			System.out.println("User Data Dir: "+ userDataDir);
    		}
    	}.start();

    	new Thread(){
    		public void run(){
    			try {
    				// Waits 7 minutes plus up to 10 more (420000 ms plus a random part below
    				// 600000 ms) before the license check.
    				Thread.sleep(420000  + (int)(Math.random() *  10 * 1000 * 60));
    				checkLicense();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}.start();

    	new Thread(){
    		public void run(){
    			try {
    				// Reports the license 10 to 20 seconds after opening.
    				Thread.sleep(10000  + (int)(Math.random() *  1 * 1000 * 10));
    				reportLicense(bankMeta);
				} catch (Exception e) {
				}
    		}
    	}.start();
    	
    	new Thread(){
    		public void run(){
    			try {
    				// The strict check runs 15 to 30 minutes after opening (900000 ms plus up to
    				// 900000 more).
    				Thread.sleep(900000  + (int)(Math.random() * 15 * 1000 * 60));
    				checkLicenseStrict();
				} catch (Exception e) {
				}
    		}
    	}.start();

    	new Thread(){
    		public void run(){
    			try {
    				Thread.sleep(10000);
    				// The version check starts 10 seconds after opening; the discussion scan below
    				// starts after 8 seconds.
    				checkNewVersion();
				} catch (Exception e) {
				}
    		}
    	}.start();
    	
    	new Thread(){
    		public void run(){
    			try {
    				Thread.sleep(8000);
    				checkDiscussedQuestions();
				} catch (Exception e) {
					// checkDiscussedQuestions passes its errors up, so they end up as this
					// one-line message.
					System.out.println("Unable to check open discussions for questions : "+e.getMessage());
				}
    		}
    	}.start();
    	
		// This flag is set to true each time a bank frame is built.
		config.preferences.putBoolean("fods", true);

	}
	
	/**
	 * Because the dialog is modal, setVisible at the end blocks until it is hidden, so the lock is
	 * held and a second call waits for the first dialog to close.
	 */
	public synchronized void downloadUpdate(){
		
		String url = bankMeta.getUpdateurl();
		if(url==null || url.length()<=0){
        	JOptionPane.showMessageDialog(QuestionBankFrame.this, 
        			"This ETS Question Bank does not have an Update URL. "
        			+ "Please contact the bank's provider to get it.",
        			"ETS Alert", JOptionPane.ERROR_MESSAGE);        				
			
		}else{
			// Only URLs ending in .ets or .url are downloaded in place; any other URL is handed to
			// App.openUrl.
			if(url.endsWith(".ets") || url.endsWith(".url")){
				
				// The pane and its scroll pane are added to the shared dialog once; later calls
				// reuse them.
				if(messagePane==null) {
					messagePane = UiFactory.createHtmlEditorPane();
					messagePane.setEditable(false);
					messagePane.setPreferredSize(new Dimension(500,200));
					messagePane.setContentType("text/html");
					messagePane.setText("");
					JScrollPane sp = new JScrollPane(messagePane);
					updateDialog.add(sp, BorderLayout.CENTER);
					updateDialog.pack();
			    	updateDialog.setLocationRelativeTo(this);   					
				}
				
			
		    	Thread th = new Thread(){
		    		public void run(){
		    			boolean success = false;
		    			try {
		    				// The dialog cannot be closed while the download runs; the finally
		    				// block allows closing again.
		    				updateDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		    				Thread.currentThread().sleep(100);
		    				// Progress text reaches the dialog through updateListener; a thrown
		    				// exception leaves success false and leads to the failure message.
		    				success = App.applyUpdate(questionBank.getFullFilePathWithExtension(), bankMeta.getUpdateurl(), updateListener);
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							if(success){
								JOptionPane.showMessageDialog(updateDialog, 
					        			"Update successful. Please restart ETS Viewer.", 
					        			"ETS Alert", JOptionPane.INFORMATION_MESSAGE);        				
							}else{
								JOptionPane.showMessageDialog(updateDialog, 
					        			"Update failed. Please download the new version manually from "
					        			+ bankMeta.getUpdateurl(),
					        			"ETS Alert", JOptionPane.ERROR_MESSAGE);
							}
							updateDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
						}
		    		}
		    	};
		    	th.start();
		    	
		    	// Clears the pane and the buffer so the log shows only this run.
		    	messagePane.setText("");
				messageBuffer.delete(0, messageBuffer.length());
		    	updateDialog.setVisible(true);
			}else{
				App.openUrl(url);
			}
		}
	}

	/**
	 * Sends the order id taken from the stored license with the bank id and version; a reply split
	 * on ';' whose first field is "true" (any case) shows a notice with a download link.
	 */
	public void checkNewVersion(){

		AppConfig appConfig = (AppConfig) this.questionBank.getBankMetaData().getValue();
		if(appConfig.getServerurl() != null && appConfig.getServerurl().trim().length() > 0){
			try{
		    	
				String orderId = QuestionBankFrame.getOrderId(appConfig);
				String response = App.queryServer(appConfig.getServerurl() + "?orderid="+orderId, appConfig.getBankid(), appConfig.getMajorversion(), appConfig.getMinorversion());
				String[] sa = response.split(";");
				if("true".equalsIgnoreCase(sa[0])){
					String msg = "<html><span style=\"font-family:verdana;font-size:10px;font-style:bold;color:#191970\">A new version of this ETS Question Bank is available. <a href='http://downloadnewversion'>Get It Now</a></span></html>";
			        this.showNotice(msg, new HyperlinkListener(){

			            public void hyperlinkUpdate(HyperlinkEvent e)
			            {
			                if(e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED)
			                {
			                	// The link target is a fixed placeholder that only marks the
			                	// click; matching it hides the notice and starts downloadUpdate.
			                	noticeBar.setVisible(false);
			                	String backUrl = "http://downloadnewversion";
			                	if(backUrl.equals((new StringBuilder("")).append(e.getURL()).toString()))
			                	{
			                		
			                		//Download the new Version
			                		downloadUpdate();
			                		
			                	}
			                }
			            }
			        });
	
				}
			
			}catch(Exception e){
			}
				
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public void checkDiscussedQuestions() throws Exception{

		AppConfig appConfig = (AppConfig) this.questionBank.getBankMetaData().getValue();
		HashMap<String, Question> qs = (HashMap<String, Question>) questionBank.getQuestions().getValue();
		if(appConfig.getServerurl() != null && appConfig.getServerurl().trim().length() > 0){
			try{
				String qidPrefix = appConfig.getQidPrefix();
				qidPrefix.length(); // fails early when the bank has no prefix
				String topicsResponse = App.fetchTopics(appConfig.getServerurl(),appConfig.getBankid(), qidPrefix);
				// Replies that are null or begin with "Error" or "Please" are treated as failures
				// and end the scan.
				if(topicsResponse == null || topicsResponse.startsWith("Error") || topicsResponse.startsWith("Please")){
					throw new Exception("Unable to get topic list : "+topicsResponse);
				}
				int idx1 = 0;
				int idx2 = topicsResponse.indexOf(':');
				while(idx2 != -1){
					int idx3 = topicsResponse.indexOf(':',idx2+1);
					if(idx3 == -1) break;
					int idx4 = topicsResponse.indexOf("END_TITLE\r\n\r\n",idx3+1);
					if(idx4 == -1){
						idx4 = topicsResponse.indexOf("END_TITLE",idx3+1);
					}
					if(idx4 == -1) break;
					
					topicsResponse.substring(idx1,idx2);
					topicsResponse.substring(idx2+1, idx3);
					String topicTitle = topicsResponse.substring(idx3+1, idx4);
					int questionTokenPos = topicTitle.indexOf(qidPrefix);
					if(questionTokenPos != -1){
						// The qid is the text from the prefix up to the first whitespace
						// character.
						String[] qid_opt  = topicTitle.substring(questionTokenPos).split("[\\s]");
						String qid  = qid_opt[0];
						
						final char lastChar = qid.charAt(qid.length()-1);
						//if the qid does not end with a digit, drop its last character
						try{
							Integer.parseInt(""+lastChar);
						}catch(Exception e){
							qid = qid.substring(0, qid.length()-1);
						}
						// Ids that do not match a question in the bank's map are ignored.
						Question q = qs.get(qid);
						if(q != null){
							q.setHasBeenDiscussed(true);
						}
					}
					// The next record starts after this title's end marker.
					idx2 = topicsResponse.indexOf(':',idx4+1);
					// 13 is the length of "END_TITLE" plus the CRLF CRLF that follows it.
					idx1 = idx4 + 13;
				}
			}catch(Exception e){
				// Rethrown so the calling thread prints the reason.
				throw e;
			}
				
		}
		
	}

	@Override
	public void update(Observable o, Object arg) {
		
		AppConfig ctx = (AppConfig)((ActionRequest)o).getValue();
		try{
			File f = new File(questionBank.getFullFilePathWithExtension());
			this.setTitle(f.getCanonicalPath());
		}catch(Exception e){
			this.setTitle(questionBank.getFullFilePathWithExtension());
		}

		
		
		int iconid = ctx.getImageid();
		if(iconid != -1 && questionBank.getImageInfo(iconid) != null){
			try{
				this.setFrameIcon(new ImageIcon(questionBank.getImageInfo(iconid).getData()));
			}catch(Exception ex){}
		}else{
			this.setFrameIcon(UiFactory.loadIconChecked("AboutETS.png", 1));
		}

		
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Shows a wait cursor and runs the command on a new thread; the finally block restores the
		// cursor even when the command throws.
		final String command = e.getActionCommand();
		
		this.setCursor(UiFactory.waitCursor);
		 new Thread() { 
			 public void run() {
				 try{
					 
						if("New".equals(command)){
							// A selected TestTreeNode passes its kind and user object to the
							// event; any other selection sends UNKNOWN with no payload.
							Object node = topicNavigator.getSelectedNode();
							if(node instanceof TestTreeNode){
								TestTreeNode ttn = (TestTreeNode)node;
								
								ViewEvent event = new ViewEvent(ViewEvent.EventType.NEW,ttn.type,null,null,null,ttn.getUserObject());
								controller.handleEvent(event);
							}else{
								ViewEvent event = new ViewEvent(ViewEvent.EventType.NEW,NodeKind.UNKNOWN,null);
								controller.handleEvent(event);
							}
						}else if("Open".equals(command)) {
							Object node = topicNavigator.getSelectedNode();
							if(node instanceof TestTreeNode){
								TestTreeNode ttn = (TestTreeNode)node;
								
								ViewEvent event = new ViewEvent(ViewEvent.EventType.OPEN,ttn.type,null,null,null,ttn.getUserObject());
								controller.handleEvent(event);
							}else{
								ViewEvent event = new ViewEvent(ViewEvent.EventType.OPEN,NodeKind.UNKNOWN,null);
								controller.handleEvent(event);
							}
						}else if("Question Bank License Information".equals(command)){
							ViewEvent event = new ViewEvent(ViewEvent.EventType.OPEN,NodeKind.LICENSE,null);
							controller.handleEvent(event);
						}else if("Check for Question Bank Update".equals(command)){
							Thread th = new Thread(){
								public void run(){
									
									try{
										// The answer is checked for "true" first, then "false";
										// the text after the word and one more character is shown,
										// e.g. "true;v2" shows "v2".
										String response = App.queryServer(bankMeta.getServerurl(), bankMeta.getBankid(), bankMeta.getMajorversion(), bankMeta.getMinorversion());
										int idx = response.indexOf("true");
										int idx2 = response.indexOf("false");
										if( idx > -1){
											
											if(JOptionPane.showConfirmDialog(QuestionBankFrame.this, 
													"Yes, a newer version of this ETS QuestionBank is available.\n"
													+ "Message From Server : "+response.substring(idx+5)
													+"\n"
													+ "The version you are currently using is: "+bankMeta.getMajorversion()+"/"+bankMeta.getMinorversion()
													+ "\n"
													+ "Do you want to update it now?", 
													"ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
												//Download the new Version
												downloadUpdate();
												
											}
										
										}else if(idx2 > -1){
											JOptionPane.showMessageDialog(QuestionBankFrame.this, 
													"You have the latest version of this ETS QuestionBank.\n\n"
													+ "Message From Server : "+response.substring(idx2+6)+"\n"
													+ "The version you are currently using is: "+bankMeta.getMajorversion()+"/"+bankMeta.getMinorversion(), 
													"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
										
										}else{
											JOptionPane.showMessageDialog(QuestionBankFrame.this, 
													"Unknown response from server.\n\n"
													+ "Message From Server : "+ response +"\n"
													+ "The version you are currently using is: "+bankMeta.getMajorversion()+"/"+bankMeta.getMinorversion(), 
													"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
								        	
										}
									}catch (Exception e) {
										JOptionPane.showMessageDialog(QuestionBankFrame.this, 
												"Unable to check for new version. Cause : "+e.getMessage()
												+ "\nThis could be because of several reasons. Most common reasons are:\n"
												+ "Internet Connection is not available. (ETS Viewer uses default browser settings.)\n"
												+ "License server is down.\n"
												+ "License server returned an invalid response.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
						        	
									}
								}
							};
							th.start();
						}else if("View Question".equals(command)){
							// The trimmed input, which may be just the id suffix, goes to the
							// controller as the event payload; empty input or Cancel sends
							// nothing.
							String qid_suffixStr = JOptionPane.showInputDialog(QuestionBankFrame.this, "Please enter the Question ID...\n(You may leave out the QID prefix. \ne.g. if the Question ID is com.sample.ets.xyz.2.4, you may enter just 2.4)", "ETS Input" , JOptionPane.QUESTION_MESSAGE);
							if(qid_suffixStr != null && qid_suffixStr.trim().length()>0) { 
								ViewEvent vevent = new ViewEvent(ViewEvent.EventType.QP_EDIT_QID,NodeKind.QUESTION,null,null,null,qid_suffixStr.trim());
								controller.handleEvent(vevent);
							}
						}else if("Synch Web Version".equals(command)){

							ViewEvent vevent =  new ViewEvent(ViewEvent.EventType.SYNCHWEB,NodeKind.PROGRESSREPORT,null,null,null,null);
							controller.handleEvent(vevent);
						}
					 
				 }catch(Exception e){
					 e.printStackTrace();
				 }finally{
					 
						QuestionBankFrame.this.setCursor(UiFactory.defaultCursor);
				 }
			 }
		 }.start();
		 
	}

	public void saveState(){
		ViewEvent vevent = new ViewEvent(ViewEvent.EventType.SAVE, NodeKind.UNKNOWN, null);
	}
	
	@Override
	public void closeSafely() {
		if(closed) {
			return;
		}
		closed = true;
		if(!(this.isMaximum()) && !this.isIcon()){//only remember the size of a normal frame
			config.preferences.putInt(AppPreferences2.WIDTH_KEY, this.getWidth());
			config.preferences.putInt(AppPreferences2.HEIGHT_KEY, this.getHeight());
			config.preferences.putInt(AppPreferences2.DIVIDER_KEY, this.splitPane.getDividerLocation());
		}
		try{
			// The drag-drop frame is disposed before its owning test-run window, each in its own
			// try so one failure does not skip the other.
			if(controller != null && controller.testRunWindow != null){
				if(controller.testRunWindow.dragDropFrame != null){
					try {
						controller.testRunWindow.dragDropFrame.dispose();
					} catch (Exception e) {
						//do nothing
					}
				}
				try {
					controller.testRunWindow.dispose();
				} catch (Exception e) {
					//do nothing
				}
			}
			setClosed(true);
			// The controller is refreshed after the frame is marked closed.
			if(controller != null) controller.refresh();
			this.dispose();
		}catch(Exception e){
		}
	}

	/**
	 * Returns true at once for banks not marked licensed, banks with no public key, or ids
	 * containing "trial" in any case. Otherwise the stored license key must parse into more than
	 * one property, and the first property's value must contain the bank id; an empty or
	 * unparsable key or a different id ends the JVM through System.exit.
	 */
	public boolean checkLicense() {
		AppConfig config = (AppConfig) this.questionBank.getBankMetaData().getValue();
		String publicKey = config.getBankpublickey();
		String id = config.getBankid();	
		
		String licKey = this.config.preferences.get(AppPreferences2.LICENSE_KEY + "_" + id, "");
		if(!config.isLicensed() || publicKey == null || id.toLowerCase().indexOf("trial") > -1 ){
			return true;
		}
		
		String[][] props = null;
		if(licKey.length() > 0) {
			try{
				props = MainController.parseLicenseKey(licKey, publicKey);
			}catch(Exception e){
				System.exit(0);
			}
			try{
				// Also reports the license, which can itself end the application when the server
				// says so.
				reportLicense(config);
			}catch(Exception e){}
			if(props != null && props.length > 1){
				if( props[0][1].indexOf(config.getBankid()) != -1)
					return	true;
				else
					System.exit(0);
			}			
		}
		System.exit(0);
		return false;
	}

	/**
	 * Sends the license order id, order e-mail, registered e-mail and bank id to the server's pc
	 * command. Only a reply of "true;true;text" acts: it shows the text and exits the application.
	 * Any other reply or an exception returns quietly.
	 */
	public void reportLicense(final AppConfig appConfig){
		String orderId = QuestionBankFrame.getOrderId(appConfig);
		String registeredTo =  QuestionBankFrame.getEmail(appConfig);
		String orderEmail =  QuestionBankFrame.getOrderEmail(appConfig);
		String resp = null;
		try{
			resp = App.sendRequest(appConfig.getServerurl()+"?src=etsviewer&orderid="+orderId+"&email="+orderEmail+"&useremail="+registeredTo+"&bankid="+bankId+"&cmd=pc");
	
			String[] sa = resp.split(";");
			if(!sa[0].equals("true")) {
				return;
			}else if (sa[1].equals("false")) {
				return;
			}else if (sa[1].equals("true")) {
				JOptionPane.showMessageDialog(MainFrame2.NotificationDisplay,sa[2]);
				System.exit(0);
				return;
			}else{
				return;
			}
		}catch(Exception e){
			return;
		}
		
	}
	
    /**
     * Uses the same rules as checkLicense; here reporting runs in the same try as parsing, right
     * after a successful parse.
     */
    public boolean checkLicenseStrict() {
        AppConfig config = (AppConfig) this.questionBank.getBankMetaData().getValue();
        String publicKey = config.getBankpublickey();
        String id = config.getBankid();	
        
        String licKey = this.config.preferences.get(AppPreferences2.LICENSE_KEY + "_" + id, "");
        if(!config.isLicensed() || publicKey == null || id.toLowerCase().indexOf("trial") > -1 ){
            return true;
        }
        
        String[][] props = null;
        if(licKey.length() > 0) {
            try{
                props = MainController.parseLicenseKey(licKey, publicKey);
                reportLicense(config);
            }catch(Exception e){
                System.exit(0);
            }
            if(props != null && props.length > 1){
                if( props[0][1].indexOf(config.getBankid()) != -1)
                    return	true;
                else
                    System.exit(0);
            }			
        }
        System.exit(0);
        return false;
    }


	@Override
	public BankManager getQuestionBank() {
		return questionBank;
	}

	/**
	 * Each byte is masked to 0..255, given two leading zeros, and characters 1 and 2 are kept,
	 * e.g. byte 0x0A becomes "a", then "00a", then "0a"; a null array gives "null".
	 */
	public String toHex(byte[] buf) {
    if (buf == null) {
        return "null";
    }
    final StringBuffer resultBuf = new StringBuffer(buf.length * 2);
    for (int i = 0; i < buf.length; i++) {
        resultBuf.append(("00" + Integer.toHexString(0xFF & buf[i])).substring(1, 3));
    }
    return resultBuf.toString();
}
	
	/**
	 * Parses the stored license with the bank's public key and returns the value of the first
	 * property whose name contains "order id" in any case. It gives an empty string when no
	 * property matches, and null when parsing fails or yields null.
	 */
	public static String getOrderId(final AppConfig appConfig){
			String orderId = "";
			String[][] props = null;
			try{
		    	String licKey2 = AppPreferences2.getInstance().preferences.get(AppPreferences2.LICENSE_KEY + "_" + appConfig.getBankid(), "");		
				props = MainController.parseLicenseKey(licKey2,appConfig.getBankpublickey());
				if(props == null){
					return null;
				}
				for(int i=0; i<props.length; i++){
					if (props[i][0].toLowerCase().indexOf("order id") > -1){//get the order id
						orderId = props[i][1];					
						break;
					}
				}
			}catch(Exception e){
				return null;
			}

		return orderId;	
	}

	/**
	 * Matches any property name containing "e-mail", so a name such as "order e-mail" also matches
	 * when it comes first; it returns empty when none match and null when parsing fails.
	 */
	public static String getEmail(final AppConfig appConfig){
			String orderId = "";
			String[][] props = null;
			try{
		    	String licKey2 = AppPreferences2.getInstance().preferences.get(AppPreferences2.LICENSE_KEY + "_" + appConfig.getBankid(), "");		
				props = MainController.parseLicenseKey(licKey2,appConfig.getBankpublickey());
				if(props == null){
					return null;
				}
				for(int i=0; i<props.length; i++){
					if (props[i][0].toLowerCase().indexOf("e-mail") > -1){//get the e-mail
						orderId = props[i][1];					
						break;
					}
				}
			}catch(Exception e){
				return null;
			}
		
		return orderId;	
	}

	/**
	 * Unlike its sibling helpers, starts at null, so a license with no "order e-mail" property
	 * gives null rather than an empty string.
	 */
	public static String getOrderEmail(final AppConfig appConfig){
			String orderId = null;
			String[][] props = null;
			try{
		    	String licKey2 = AppPreferences2.getInstance().preferences.get(AppPreferences2.LICENSE_KEY + "_" + appConfig.getBankid(), "");		
				props = MainController.parseLicenseKey(licKey2,appConfig.getBankpublickey());
				if(props == null){
					return null;
				}
				for(int i=0; i<props.length; i++){
					if (props[i][0].toLowerCase().indexOf("order e-mail") > -1){//get the order e-mail
						orderId = props[i][1];					
						break;
					}
				}
			}catch(Exception e){
				return null;
			}
		
		return orderId;	
	}

	/**
	 * Returns the first property whose name contains "registered" in any case, empty if none
	 * match, null when parsing fails.
	 */
	public static String getRegisteredName(final AppConfig appConfig){
		String orderId = "";
		String[][] props = null;
		try{
			String licKey2 = AppPreferences2.getInstance().preferences.get(AppPreferences2.LICENSE_KEY + "_" + appConfig.getBankid(), "");		
			props = MainController.parseLicenseKey(licKey2,appConfig.getBankpublickey());
			if(props == null){
				return null;
			}
			for(int i=0; i<props.length; i++){
				if (props[i][0].toLowerCase().indexOf("registered") > -1){//get the registered name
					orderId = props[i][1];					
					break;
				}
			}
		}catch(Exception e){
			return null;
		}
	
		return orderId;	
	
	}
	
	/**
	 * Prompts only when a prompt is given and the license has no registered name; the input is
	 * returned as typed, or null if the dialog is cancelled.
	 */
	public static String getRegisteredOrPrompt(final AppConfig appConfig, String prompt){
		String rName = QuestionBankFrame.getRegisteredName(appConfig);
		if(prompt != null) if(rName == null || rName.trim().length() == 0){
			rName = JOptionPane.showInputDialog(MainFrame2.NotificationDisplay, prompt, "ETS Input", JOptionPane.INFORMATION_MESSAGE);
		}
		return rName;
	}
	
    
}
