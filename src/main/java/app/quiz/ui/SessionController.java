/*
 * Routes every user action from the results tabs and the test and study panel to the matching
 * work: it opens tabs and dialogs, creates, edits and deletes environments, criteria, attempts,
 * notes, URLs and study references, keeps the progress report, and talks to the bank's server.
 * Each event is dispatched by its type and then its target. The work then goes through BankManager
 * lookups and StudyDataStore saves or removals. The affected view is then told through an
 * ActionRequest tagged "created", "changed" or "deleted". Requests for marked, missed and Leitner
 * data are cached per NodeKind, so later model updates notify the observers that the open tabs
 * already hold. Server calls build a form string, encrypt it with the bank's public key and post
 * it to the server URL from the bank metadata.
 */
package app.quiz.ui;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.Question;
import app.bank.Section;
import app.bank.StudyReference;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.bank.UrlInfo;
import app.security.App;
import app.security.AppSettings;
import app.security.SecurityUtil;
import app.ui.ActionRequest;
import app.ui.DialogHelper;
import app.ui.EscapeCloseDialog;
import app.ui.Navigable;
import app.ui.BasePanel;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.ViewEvent;
import study.storage.Note;
import study.storage.ProgressReport;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SessionController implements Session {
	final BankManager bank;
	final StudyDataStore dataStore;
	final ResultsTabs viewManager;
	final TestStudyPanel eventHub;
	final AppConfig bankMetaData;
	/**
	 * Parsed once in the constructor from the bank metadata. It is null when the metadata has no
	 * key or parsing throws. It is used to encrypt every form sent to the server.
	 */
	final PublicKey bankPublicKey;	
	/**
	 * Raw map from NodeKind to the ActionRequest that getRequest built for it. Only
	 * MARKEDQUESTIONS, MISSEDQUESTIONS and LEITNERDATA are ever put here. changeWorkFolder reloads
	 * each entry in place rather than replacing it, so observers attached to these objects keep
	 * getting updates.
	 */
	final HashMap cachedRequests; 
	/**
	 * Shared preferences singleton. changeWorkFolder reads and writes the per-bank work-folder
	 * entry through its preferences map.
	 */
	final AppPreferences2 settings = AppPreferences2.getInstance();	
	/**
	 * One editor panel is reused for new and existing notes. Each use first loads the target Note
	 * into it through update, so it never shows a stale note.
	 */
	final NoteEditorPanel noteEditor = new NoteEditorPanel();
	/**
	 * Replaced each time a question or attempt window is opened. It is volatile because it is
	 * assigned on the calling thread and then read inside a Runnable queued with invokeLater.
	 */
	volatile BaseQuizFrame testRunWindow;
	/**
	 * Built once in the constructor and reused by createTestCriteria and openTestCriteria. Each of
	 * them reloads it with the criteria being shown.
	 */
	volatile TestCriteriaPanel criteriaPanel;
	/**
	 * Created on the first LICENSE open and reused for every later one.
	 */
	volatile LicenseDialog licenseDialog;
	
	/**
	 * Format for the default attempt name: day, short month name, an apostrophe and two-digit
	 * year, then 12-hour time with an AM/PM marker. The doubled single quote is SimpleDateFormat's
	 * escape for a literal apostrophe.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, ''yy hh:mm aaa");
	/**
	 * Wrapped around the environment name in createTestAttempt. It is shown for any environment
	 * whose lower-cased name lacks "standard ".
	 */
	static String repeatWarningPrefix 
		= "<html>Questions on tests under ";
	static String repeatWarningSuffix
			= " come from the same set of questions <br/>that is used by Standard Tests. If you take this test and then later decide to go" +
			  "<br/>" +
			  "through Standard Tests, some questions may be repeated. Therefore, your scores on" +
			  "<br/>" +
			  "Standard Tests may not indicate your true level of preparation and you should not" +
			  "<br/>" +
			  "rely on those scores. <br/> <br/> " +
			  "You should take this test if you are following a book or a training and do not need" +
			  "<br/>" +
			  "to make use of Standard Tests later. If you are at the last stage of your preparation " +
			  "<br/>" +
			  "and want to see if you are ready for the exam, you should take Standard tests." +
			  "<br/><br/>" +
			  "Do you still want to continue with this test?</html>";
	
	/**
	 * Shown by createTestAttempt only for standard environments whose criteria already has at
	 * least one attempt.
	 */
	static String retakeWarning 
		= "<html>Since you have already taken this test before, you will inadvertently remember" +
		  "<br/>" +
		  "a few questions and their answers. Therefore, your score on this attempt will be " +
		  "<br/>" +
		  "highly unreliable and may give you a false sense of confidence." +
		  "<br/>" +
		  "</br>Do you still want to continue with this test?</html>";
	
	/**
	 * Choices offered when an added study reference file has no extension. The chosen entry
	 * becomes the stored type and later the extension of the extracted file.
	 */
	static String[] studyReferenceTypes = new String[] {"txt", "html", "pdf", "gif", "jpeg", "doc", "ppt", "zip"};

	
	/**
	 * Registers this controller with both views before any tab is shown, so the first tab can
	 * route its events back here. The criteria panel receives this controller and the data store,
	 * so it is built after both fields are set.
	 */
	public SessionController(BankManager bank , StudyDataStore dataStore, ResultsTabs viewManager, TestStudyPanel eventHub) {
		this.cachedRequests = new HashMap();		
		this.bank = bank;
		// Metadata is read once and kept for the key, synchWeb and buildTestRunData. Some other
		// methods fetch it again from the bank when they run.
		this.bankMetaData = (AppConfig)bank.getBankMetaData().get();
		this.dataStore = dataStore;
		this.viewManager = viewManager;
		viewManager.setHandler(this);
		this.eventHub = eventHub;
		eventHub.setViewData(this);
		this.criteriaPanel = new TestCriteriaPanel(bank, dataStore, this);
		PublicKey tmp = null;
		// Any failure to load the key leaves bankPublicKey null rather than failing construction.
		// The field is final, so the outcome is settled in tmp first.
		try {
			if(bankMetaData.getBankpublickey() != null) {
				tmp = SecurityUtil.loadPublicKey(this.bankMetaData.getBankpublickey());
			} else {
				tmp = null;
			}
		}catch(Exception e) {
			tmp = null;
		}
		this.bankPublicKey = tmp;		
		
		
        // The getting-started tab is always the first tab shown.
        ActionRequest r = new ActionRequest();
        r.set(null, NodeKind.GETTINGSTARTED);
        viewManager.showTab(r, bank);
        
        // When the system property sc is exactly "true", a chat tab is opened as well. It is
        // queued on the event thread, so it opens after the getting-started tab.
        boolean showChatPanelAtStartup = false;
        if("true".equals(System.getProperty("sc")))
        	showChatPanelAtStartup = true;
        if(showChatPanelAtStartup) {
        	SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {					
					ActionRequest r = new ActionRequest();
	        		r.set(null, NodeKind.CHAT);
	        		viewManager.showTab(r, bank);					
				}        		
        	});
        }
	}
	
	/**
	 * Returns the cached request for the kind if there is one. Otherwise it builds and caches one
	 * for MARKEDQUESTIONS, MISSEDQUESTIONS or LEITNERDATA from the data store. Any other uncached
	 * kind gives null, and the data argument is not used. Returning the same instance each time
	 * matters: MODEL_UPDATED and changeWorkFolder notify observers on exactly this object.
	 */
	@Override
	public ActionRequest getRequest(NodeKind type, Object data) {
		ActionRequest result =(ActionRequest) cachedRequests.get(type);
		if(result != null) {
			return result;
		}
		switch(type) {
			case MARKEDQUESTIONS:
				result = new ActionRequest();
				result.set(dataStore.getMarkedQuestions(), type);
				cachedRequests.put(type, result);						
				break;
			case MISSEDQUESTIONS:
				result = new ActionRequest();
				result.set(dataStore.getMissedQuestions(), type);
				cachedRequests.put(type, result);				
				break;
			case LEITNERDATA:
				result = new ActionRequest();
				result.set(dataStore.getLeitnerData(), type);
				cachedRequests.put(type, result);				
				break;
		}
		return result;
	}
	/**
	 * Dispatches first on the event type and then on its target. Type and target pairs that are
	 * not listed do nothing. Many branches open modal dialogs, so the caller waits until the user
	 * closes them.
	 */
	@Override
	public void handleEvent(ViewEvent event) {
		switch(event.type) {
			case CHANGE_WORK_FOLDER:
				changeWorkFolder();
				break;
			// Only the TESTRUN target is handled; addToProgressReport itself rejects attempts that
			// are not finished.
			case ADD_TO_PROGRESSREPORT:
				switch(event.target) {
					case TESTRUN:
						addToProgressReport(event);
						break;
				}
				break;
			// Rebuilds the whole progress report from all stored attempts, and only when the event
			// targets the progress report.
			case RECOMPUTEPR:
				switch(event.target) {
					case PROGRESSREPORT:
						recomputeProgressReport();
						break;
				}
				break;
			case REMOVE_FROM_PROGRESSREPORT:
				switch(event.target) {
					case PROGRESSREPORT:
						removeFromProgressReport(event);
						break;
				}				
				break;			
			// OPEN and EDIT take the same path; the target alone decides which tab or dialog
			// appears.
			case OPEN:
			case EDIT:
				switch(event.target) {
					case LEITNERDATA:
						// Goes through the cache, so the tab observes the same object that a later
						// MODEL_UPDATED notifies.
						ActionRequest rq = getRequest(NodeKind.LEITNERDATA, null);
						viewManager.showTab(rq, bank);					
						break;						
					case MISSEDQUESTIONS:
						rq = getRequest(NodeKind.MISSEDQUESTIONS, null);
						viewManager.showTab(rq, bank);							
						break;
					case MARKEDQUESTIONS:
						rq = getRequest(NodeKind.MARKEDQUESTIONS, null);
						viewManager.showTab(rq, bank);								
						break;
					case PROGRESSREPORT:
						// The progress report is not cached. Each open builds a new request from
						// the current store and passes the bank's pass percentage as the tab's
						// extra argument.
						rq = new ActionRequest();
						rq.set(dataStore.getProgressReport(), NodeKind.PROGRESSREPORT);
						viewManager.showTab(rq, new Integer(bankMetaData.getPasspercent()));
						break;
					case TESTRUN:
			    		// A fresh quiz window is made for each opened run and listens back to this
			    		// controller. Filling and showing it is queued with invokeLater, and the
			    		// Runnable reads the run from the captured event.
			    		testRunWindow = BaseQuizFrame.create(Launcher.mainFrame, bank, dataStore);
			    		testRunWindow.setListener(this);
			    		SwingUtilities.invokeLater(new Runnable(){
			        		public void run() {
					    		testRunWindow.showQuestion(null, (QuizAttempt)event.data);
					    		testRunWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					    		testRunWindow.setVisible(true);
					    		testRunWindow.dispose();			        			
			        		}});			    		
						break;
					case LICENSE:
						// The dialog is built, packed and centred on the main frame once; later
						// opens only make it visible again.
						if(licenseDialog == null) {
				        	Window mainWindow = DialogHelper.findWindow(Launcher.mainFrame);
				        	this.licenseDialog = new LicenseDialog((Frame)mainWindow, bank);
				        	this.licenseDialog.pack();
				        	licenseDialog.setLocationRelativeTo(Launcher.mainFrame);
						}
						licenseDialog.setVisible(true);
												
						break;
					case TESTCRITERIA:
						openTestCriteria(event.source, event.data);
						break;
					case TESTENV:
						editTestEnvironment(event.source, event.data);
						break;
					case URL:
						App.openUrl(((UrlInfo)event.data).getUrl());
						break;
					case STUDYREF:
						openStudyReference(event.source, event.data);
						break;
					case USERNOTE:
						editUserNote(event.source, event.data);
						break;
					case USERNOTES:
						ActionRequest r = new ActionRequest();
		        		r.set(dataStore.getNotes(), NodeKind.USERNOTES);
		        		viewManager.showTab(r, null);							
						break;
					case BANKMETADATA:
						ActionRequest r1 = new ActionRequest();
		        		r1.set(null, NodeKind.BANKMETADATA);
		        		viewManager.showTab(r1, bank);												
						break;
					case QUESTION:
						// Same pattern as opening a run, but with a single question and no
						// attempt.
						testRunWindow = BaseQuizFrame.create(Launcher.mainFrame, bank, dataStore);
				    	testRunWindow.setListener(this);
						
				    	SwingUtilities.invokeLater(new Runnable(){
				    		public void run() {
						    	  // Navigation comes from the payload if it is Navigable,
						    	  // otherwise from the source if that is Navigable, otherwise
						    	  // null.
						    	  testRunWindow.showQuestion((Question) event.data, event.payload instanceof Navigable ? (Navigable) event.payload
						    		: event.source instanceof Navigable ? (Navigable) event.source : null);
						    	  testRunWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						    	  testRunWindow.setVisible(true);
						    	  testRunWindow.dispose();							    			
				    		}
				    	});	
				    	break;
					case GETTINGSTARTED:
						ActionRequest r2 = new ActionRequest();
		        		r2.set(null, NodeKind.GETTINGSTARTED);
		        		viewManager.showTab(r2, bank);					
					break;	
					case CHAT:
						ActionRequest r3 = new ActionRequest();
		        		r3.set(null, NodeKind.CHAT);
		        		viewManager.showTab(r3, bank);					
					break;	
					
					case AVGSCORES:
						ActionRequest r4 = new ActionRequest();
		        		r4.set(null, NodeKind.AVGSCORES);
						viewManager.showTab(r4, bank);							
						break;						
					}
					break;
			case DELETE:
				switch(event.target) {
					case TESTRUN:
						deleteTestRun(event.source, event.data);
						break;
					case TESTCRITERIA:
						deleteTestCriteria(event.source, event.data);
						break;
					case TESTENV:
						deleteTestEnvironment(event.source, event.data);
						break;
					case URL:
						deleteUrl(event.source, event.data);
						break;
					case STUDYREF:
						deleteStudyReference(event.source, event.data);
						break;
					case USERNOTE:
						deleteUserNote(event.source, event.data);
						break;
				}				
				break;
			case NEW:
				switch(event.target) {
					case TESTCRITERIA:
						// For a bank without a public key, downloadQuestionIds shows its own error
						// and then throws a RuntimeException with this message. This branch
						// swallows that case; any other runtime exception is rethrown.
						try {
							createTestAttempt(event.source, event.data);
						}catch(java.lang.RuntimeException re) {
							if("Bank Not Encrypted:".equalsIgnoreCase(re.getMessage())) {
									// the user has already been told that the bank is not encrypted
								}
							else {
								throw re;
							}	
						}						
						break;						
					case TESTENV:
						// A criteria can only be created under an environment whose settings allow
						// user-created tests; any other data shows an error.
						if(event.data instanceof TestSettings  && ((TestSettings)event.data).isAllowuserstocreatetests()) {
							createTestCriteria(event.source, event.data);
						}else {
							JOptionPane.showMessageDialog(Launcher.mainFrame, "You are not allowed to create a new Test Critera here.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
						}
						break;
					case URL:
					// The singular and plural targets share one handler, so the create flow is the
					// same whether a single item or its folder node was chosen.
					case URLS:	
						createUrl(event.source, event.data);
						break;
					case STUDYREF:
					case STUDYREFS:
						addStudyReference(event.source, event.data);
						break;
					case USERNOTE:
					case USERNOTES:
						createUserNote(event.source, event.data);
						break;
					// ALL is the only target that creates a new test environment.
					case ALL:
						createTestEnvironment();
						break;
				}				
				break;
			case MODEL_UPDATED:
				switch(event.target) {
					case LEITNERDATA:
						// Notifies observers of the cached request for the model that changed. If
						// no tab has asked for it yet, getRequest builds and caches it first.
						getRequest(event.target, null).notifyObservers();						
						break;						
					case MISSEDQUESTIONS:
						getRequest(event.target, null).notifyObservers();
						break;
					case MARKEDQUESTIONS:
						getRequest(event.target, null).notifyObservers();						
						break;
				}				
				break;
			case QP_EDIT_QID:
				// The id is tried as raw text, then as the bank's id prefix plus a dot plus the
				// id, then as the prefix with no separator. For example, data 12 with prefix Q
				// tries "12", then "Q.12", then "Q12".
				HashMap allQuestions = (HashMap)bank.getQuestions().getMap();
				Question q = (Question)allQuestions.get(""+event.data);
				if(q==null) {
					String prefix = ((AppConfig)bank.getBankMetaData().get()).getQidPrefix();
					if(prefix != null) {
						q = (Question)allQuestions.get(prefix+"."+event.data);
						if(q == null) {
							q = (Question)allQuestions.get(prefix+event.data);
						}
					}
				}
				
				if(q == null) {
					JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to find any question by given the Question ID : "+event.data, "ETS Alert", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// DialogLauncher shows this one question with no navigation.
				testRunWindow = BaseQuizFrame.create(Launcher.mainFrame, bank, dataStore);
		    	testRunWindow.setListener(this);
				
		    	SwingUtilities.invokeLater(new DialogLauncher(testRunWindow, q));
		    	
				break;
			case SYNCHWEB:
				// Sync is refused without a public key, because the payload must be encrypted with
				// it.
				AppConfig cnf = (AppConfig)bank.getBankMetaData().get();
				if(cnf.getBankpublickey() == null || cnf.getBankpublickey().length() == 0) {
					JOptionPane.showMessageDialog(Launcher.mainFrame, "This option is available only for QuestionBanks that are encrypted.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					return;
				}
				String msg = "<html><body>This will copy your tests (Standard Tests, Practice Tests, and Objectivewise Tests) <br>"+
							 "to the Web/Mobile version. Custom Tests will not be copied.</body></html>";
				
				// Only OK starts the sync. synchWeb's status text is shown as-is. A security
				// failure, an access failure and any other exception each get their own message.
				int result = JOptionPane.showConfirmDialog(Launcher.mainFrame, msg, "ETS Alert", JOptionPane.OK_CANCEL_OPTION);
				if(result == JOptionPane.OK_OPTION) {
					try {
						String res = synchWeb();
						JOptionPane.showMessageDialog(Launcher.mainFrame, res, "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
					}catch(GeneralSecurityException e) {
						JOptionPane.showMessageDialog(Launcher.mainFrame, "Security Exception: "+e.getMessage()+"", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					}catch(IllegalAccessException ei) {
						JOptionPane.showMessageDialog(Launcher.mainFrame, "Exception in submission : "+ei.getMessage()+"", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					}catch(Exception ex) {
						JOptionPane.showMessageDialog(Launcher.mainFrame, "Exception in submission : "+ex.getMessage()+". Please check your internet settings.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
					}
				}
				break;
			case TESTFINISHED:
				// Submits the finished attempt and then syncs all qualifying runs. Any exception
				// is only printed, and if submission throws, the sync is skipped.
				try {
					submitTestResult((QuizAttempt)event.data);
					synchWeb();
				}catch(Exception e) {
					e.printStackTrace();
				}				
				break;
		}
	}

	/**
	 * Lets the user choose a new user-data folder for this bank and points the data store at it.
	 * It then reloads every cached request from the new location and tells both tree views that
	 * the whole bank changed. The current folder is read per bank id from preferences, with "none"
	 * when nothing is stored.
	 */
	public void changeWorkFolder() {
		AppConfig bankMetaData = ((AppConfig)bank.getBankMetaData().get());
		AppSettings.SettingKey key = AppSettings.SettingKey.WORKFOLDER;
		String currentValue = settings.preferences.get("r_udr"+"_"+bankMetaData.getBankid(), "none");
		File folder = App.chooseFolder(Launcher.mainFrame, key, currentValue);
        if(folder != null) {
        	String bankId = bankMetaData.getBankid();
        	try {
        		String[] files = folder.list();
        		// A null listing is treated like a non-empty folder, so it also needs the user's
        		// confirmation before use.
        		if(files== null || files.length > 0){
        			int re = JOptionPane.showConfirmDialog(Launcher.mainFrame, "<html><table width='400' border=0><tr><td>The folder is not empty. Although, this folder can be used, please be advised that using a non empty folder may cause undefined behavior since data in existing files may not be compatible with the Question Bank. Do you want to continue?</td></tr></html>", "ETS Alert", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        			if(re!=JOptionPane.YES_OPTION) {
        				return;
        			}
        		}
        		// The canonical path is both handed to the data store and saved in preferences.
        		String userDataDir = folder.getCanonicalPath();
        		dataStore.setUserDataDir(userDataDir);
        		// Loops over a copy of the keys because entries are removed and put back inside
        		// the loop. Removing an entry forces getRequest to build a fresh request from the
        		// new folder. Its data is copied into the old cached object, which is put back and
        		// notified, so tabs observing it stay attached.
        		for (Object kind : cachedRequests.keySet().toArray()) {
        			ActionRequest cached = (ActionRequest)cachedRequests.remove(kind);
        			cached.set(getRequest((NodeKind)kind, null).get(), (NodeKind)kind);
        			cachedRequests.put(kind, cached);
        			cached.notifyObservers();
        		}
        		// The preference is only written after the store has switched folders and the
        		// caches are reloaded without an exception.
        		settings.preferences.put("r_udr"+"_"+bankId, userDataDir);
        		ActionRequest ar = new ActionRequest();
        		ar.set(bank, NodeKind.ALL);
        		// A request of kind ALL carrying the bank tells both trees to rebuild everything.
        		eventHub.testView.update(ar, "changed");
        		eventHub.studyView.update(ar, "changed");
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
	}
	
	/**
	 * Asks for a name and rejects blank names or names already used by an environment (exact,
	 * case-sensitive match). It then opens an editor on a new environment that is deletable and
	 * allows user-created tests. Nothing is saved if the editor dialog is not accepted.
	 */
	public void createTestEnvironment() {
		String name = JOptionPane.showInputDialog(Launcher.mainFrame, "Please enter a name for the new Test Environment","My Test Env");
		if(name == null || name.trim().length() <=0 ) {
			return;
		}
		List<TestSettings> allSettings = dataStore.getTestEnvironments();
		for (TestSettings s : allSettings) {
			if(s.getName().equals(name)) {
				JOptionPane
						.showMessageDialog(Launcher.mainFrame, "Unable to create Test Environment because a Test Environment by this name already exists.", "ETS Alert",
								JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		
		
		TestSettings env = new TestSettings();
		env.setName(name);
		env.setAllowuserstocreatetests(true);
		env.setDeletable(true);
		
		// The second argument is whether the panel allows editing; it comes from the environment's
		// deletable flag, as in the dialog title.
		EnvEditorPanel p = new EnvEditorPanel(bank, env.isDeletable()); 
		ActionRequest ar = new ActionRequest();
		ar.set(env, NodeKind.TESTENV);
		p.update(ar, null);
		
		if(DialogHelper.showTitledDialog(Launcher.mainFrame, p, "Test Environment"+(env.isDeletable()?"":" : NON EDITABLE"), null, null)) {
			
			// Panel edits are only copied into the environment when it is deletable; a new one
			// always is.
			if(env.isDeletable()) {
				p.commitChanges();
			}
			try {
				dataStore.save(env);
				ActionRequest r = new ActionRequest();
        		r.set(env, NodeKind.TESTENV);
				eventHub.testView.update(r, "created");
			}catch(Exception e) {
				JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to save Test Environment due to I/O problem : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}
	
	/**
	 * Starts a new attempt for the given criteria. After warnings and name checks, it gets the
	 * question ids: downloaded for dynamic criteria, taken from the bank otherwise. It then saves
	 * the attempt, adds it to the test view and opens the quiz window on it.
	 */
	public void createTestAttempt(BasePanel parent, Object data) {
		TestSpec criteria = (TestSpec)data;
		
		if(criteria.isDisabled()) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, "This Test is not available in this ETS Question Bank.",  "ETS Alert", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Picks the environment whose name equals the criteria's environment name. The last match
		// wins, and targetEnv stays null if none matches.
		List<TestSettings> envs = dataStore.getTestEnvironments();
		TestSettings targetEnv = null;
		for (TestSettings env : envs) {
			if(env.getName().equals(criteria.getEnvname())) {
				targetEnv = env;
			}
		}

		boolean proceed = true;
		List<QuizAttempt> existingAttempts = dataStore.getTestRuns(targetEnv, criteria);
		// Names lacking "standard " (lower-cased, trailing space included) always get the
		// shared-question warning. Standard ones get the retake warning only when attempts exist.
		// For example, "Practice Tests" gets the first warning, and "Standard Tests" with one
		// earlier run gets the second. Only an explicit No cancels.
		if(criteria.getEnvname().toLowerCase().indexOf("standard ") == -1) {
			String amsg = repeatWarningPrefix+criteria.getEnvname() +repeatWarningSuffix;  
			int d = JOptionPane.showConfirmDialog(Launcher.mainFrame, amsg, "Repeated Questions Alert", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
			if(d==JOptionPane.NO_OPTION) {
				proceed = false;
			}
		}else {
			if(existingAttempts.size() > 0) {
				int d = JOptionPane.showConfirmDialog(Launcher.mainFrame, retakeWarning, "Repeated Test Alert", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
				if(d==JOptionPane.NO_OPTION) {
					proceed = false;
				}				
			}
		}
		if(!proceed)return;
		
		String name = JOptionPane.showInputDialog(Launcher.mainFrame,
				"To take this test, please enter a name for the attempt.",
				"Taken on - " + dateFormat.format(new Date()));
		if (name == null || name.trim().length() <= 0) {
			return;
		}
		

		// Attempt names must be unique within this criteria's existing attempts (exact match).
		for(QuizAttempt exAttempt: existingAttempts) {
			if (exAttempt.getName().equals(name)) {
				JOptionPane
						.showMessageDialog(Launcher.mainFrame, "<html>Unable to create Test Attempt because a Test Attempt by this name already exists under the selected Test Criteria.</html>", "ETS Alert",
								JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// A non-empty error list from the bank blocks the attempt until the criteria is fixed and
		// saved.
		List errors = bank.validate(criteria);
		if(errors != null && errors.size() != 0) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, "<html>Unable to create Test Attempt because the Test Criteria is invalid.<br>" +
											"Please open the Test Criteria and fix the errors. Remember to click 'Save' after the modifications.</html>", 
											"ETS Alert", JOptionPane.ERROR_MESSAGE);
			return;			
		}
		
		
		QuizAttempt attempt = null;
		// For dynamic criteria, null or empty ids from the server stop here. A bank without a key
		// makes downloadQuestionIds throw instead, which handleEvent catches.
		if(criteria.getType() == TestSpec.DYNAMIC) {
			String questionsIds[] = downloadQuestionIds(criteria);
			if (questionsIds == null || questionsIds.length <= 0) {
				JOptionPane.showMessageDialog(Launcher.mainFrame, "<html>Unable to download QuestionsIDs from the server. <br>" +
						"Please check Tools ->Proxy Settings or contact Question Bank Provider.</html>", 
						"ETS Alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
			attempt = new QuizAttempt(name, targetEnv, criteria, questionsIds);
			
		} else {
			attempt = new QuizAttempt(name, targetEnv, criteria, (String[]) bank.getQuestionsIds(criteria).toArray(new String[] {}));
		}
		
		ActionRequest r = new ActionRequest();
		r.set(attempt, NodeKind.TESTRUN);
		// The bank's full question map is attached before the attempt is saved and shown.
		attempt.allqmap = (HashMap)bank.getQuestions().getMap();
		try {
			dataStore.save(attempt);
			eventHub.testView.update(r, "created");
		}catch(Exception e) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to save Test Attempt due to I/O problem : " + e.getMessage(), 
											"ETS Alert", JOptionPane.ERROR_MESSAGE);			
		}
    	// The quiz window is opened through DialogLauncher with the new attempt.
    	testRunWindow = BaseQuizFrame.create(Launcher.mainFrame, bank, dataStore);
    	testRunWindow.setListener(this);
		
    	SwingUtilities.invokeLater(new DialogLauncher(testRunWindow, attempt));		
	}
	
	/**
	 * Gets question ids for a dynamic test from a server. It collects extra parameters in a
	 * dialog, encrypts a form with them, posts it, then parses a reply shaped like
	 * status=...;message=...;data=id,id. It returns null after showing an error on cancel or any
	 * failure. It throws a RuntimeException when the bank has no public key.
	 */
	public String[] downloadQuestionIds(TestSpec criteria) {
		
		AppConfig bmd = (AppConfig)bank.getBankMetaData().get();
		if(bmd.getBankpublickey() == null || bmd.getBankpublickey().length() == 0) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, "This option is available only for QuestionBanks that are encrypted.", "ETS Alert", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException("Bank Not Encrypted:");
		}
		
		String orderId = QuestionBankFrame.getOrderId(bmd);
		OnlineParamsPanel dialog = new OnlineParamsPanel(criteria);
		
		boolean ok = DialogHelper.showTitledDialog(Launcher.mainFrame, dialog, "Dynamic Test Details", null,null);
		if(!ok) {
			return null;
		}
		// Makes the dialog push its field values to its state before getValues reads them.
		dialog.refresh();
		
		Map dynParams = dialog.getValues();
		
		// Bank id and version are passed to postForm apart from the encrypted text.
		String bankinfo = "bankid=" + bmd.getBankid()+"&majorversion="+bmd.getMajorversion()+"&minorversion="+bmd.getMinorversion();
		String localIp = "na";
		String localHost = "na";
		// Local address and host name stay "na" when the local lookup fails.
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			localIp = localAddress.getHostAddress();
			localHost = localAddress.getHostName();
		}catch (Exception e){}
		StringBuilder postData = new StringBuilder("actualcmd=com.enthuware.ets.GetDynamicTestCommand&useremail="+QuestionBankFrame.getEmail(bmd)+"&orderid="+orderId+"&testname="+criteria.getName()+"&localip="+localIp+"&localhost="+localHost+"&");
		// Each dialog parameter is appended as key=value followed by &, without URL encoding.
		for(Object key:dynParams.keySet()) {
			postData.append(key+"="+dynParams.get(key)+"&");
		}
		
		String toBeSent = null;
		try {
			toBeSent = SecurityUtil.encrypt(postData.toString(), bankPublicKey);
		}catch(Exception e) {
			
		}
		
		try {
			String alturl = null;
			String resp = null;
			try {
				// A criteria that does not use the server URL throws a bare exception to jump to
				// the alternate-URL path. An alternate ending in .html or .txt is fetched as a
				// plain document; any other alternate is posted the same form. With no alternate,
				// the first failure is rethrown to the outer handler.
				if(!criteria.isUseserverurl()) {
					throw new Exception();
				}
				resp = App.postForm(bmd.getServerurl(), bankinfo , toBeSent);
			}catch(Exception esi) {
				alturl = criteria.getAlternateURL();
				if(alturl != null) {
					if(alturl.toLowerCase().endsWith(".html") || alturl.toLowerCase().endsWith(".txt") ) {
						resp = App.fetch(alturl);
					}else {
						resp = App.postForm(alturl, bankinfo, toBeSent);
					}
				}else {
					throw esi;
				}
			}
			
			// Marker lengths: "status=" is 7, ";message=" is 9 and ";data=" is 6. This branch
			// takes replies with no data part or an empty one at the very end. For example,
			// status=false;message=Closed shows Closed, and so does
			// status=true;message=Closed;data=.
			int statusInt = resp.indexOf("status=");
			int messageInt = resp.indexOf(";message=");
			int dataInt = resp.indexOf(";data=");
			if (statusInt > -1 && messageInt > statusInt
					&& (dataInt == -1 || dataInt+6 == resp.length())) {
				String message = null;
				if (dataInt == -1) {
					message = resp.substring(messageInt + 9);
				} else {
					message = resp.substring(messageInt + 9, dataInt);
				}
				JOptionPane
						.showMessageDialog(Launcher.mainFrame, "Server returned no questions. "
								+ "Message from server : " + message + "\r\n"
								+ "Please contact " + bmd.getHomepageurl()
								+ " for more information.", "ETS Alert",
								JOptionPane.ERROR_MESSAGE);
				return null;
			} else if (statusInt > -1 && messageInt > statusInt && dataInt > -1) {
				String status = resp.substring(statusInt + 7, messageInt);
				String message = resp.substring(messageInt + 9, dataInt);
				String data = resp.substring(dataInt + 6).trim();
				if ("true".equals(status)) {
					// Each id is kept only if the bank knows it. If any id is unknown, the user is
					// told to update the bank, and the known ids are still returned when there is
					// at least one.
					String qidArray[] = data.split(",");
					List<String> validQids = new ArrayList<String>();
					if (qidArray.length != 0) {
						boolean valid = true;
						for(String qid:qidArray) { 
							if(bank.doesQIDExist(qid)) {
								validQids.add(qid);
							}else {
								valid = false;
							}
						}
						try {
							if(valid) {
								return validQids.toArray(new String[] {}) ;
							}  else {
								JOptionPane
								.showMessageDialog(Launcher.mainFrame, "Server returned QuestionIds that are not available in this QuestionBank. " +
										"Please update your QuestionBank from : "
										+ bmd.getHomepageurl(), "ETS Alert",
										JOptionPane.ERROR_MESSAGE);
								if(validQids.size() > 0) {
									return validQids.toArray(new String[] {}) ;
								} else {
									return null;
								}
							}
							
						} catch (Exception se) {
							message = se.getMessage();
							JOptionPane
									.showMessageDialog(Launcher.mainFrame, "Unable to create new Test : " + message, "ETS Alert",
											JOptionPane.ERROR_MESSAGE);
						}
					} else {
						JOptionPane
								.showMessageDialog(Launcher.mainFrame, "Server returned no questions. "
										+ "Please contact "
										+ bmd.getHomepageurl()
										+ " for more information.", "ETS Alert",
										JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// Any status other than exactly "true" shows the server's message and returns
					// null.
					JOptionPane
							.showMessageDialog(Launcher.mainFrame, "Server did not accept the request. "
									+ "Message from server : \r\n" + message
									+ "\r\n" + "Please contact "
									+ bmd.getHomepageurl()
									+ " for more information.", "ETS Alert",
									JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane
						.showMessageDialog(Launcher.mainFrame, "Server returned an invalid response. "
								+ "Please contact " + bmd.getHomepageurl()
								+ " for more information.", "ETS Alert",
								JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane
					.showMessageDialog(Launcher.mainFrame, "Unable to receive data from Server. "
							+ "Either the server is down or you have no internet "
							+ "connection.\r\n"
							+ "Please check Tools -> Proxy Settings.",
							"ETS Alert", JOptionPane.ERROR_MESSAGE);
		}
		// Reached after every error dialog in the parsing branches and after a connection failure.
		return null;
	}
	
	  /**
	   * Turns a summary of each test run into a Java-serialized list of maps, Base64-encoded,
	   * using only runs whose lower-cased environment name contains standard, practice or
	   * objective. It returns null when there are no runs at all. If runs exist but none qualify,
	   * an empty list is still encoded.
	   */
	  private String buildTestRunData() throws IOException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{	      
	      List runs = dataStore.getAllTestRuns();
		    if(runs == null || runs.size() == 0) {
		        return null; 
		    }
		      
		    List simpleModels = new ArrayList();
		    String userEmail = QuestionBankFrame.getEmail(bankMetaData);
		    for (Object o : runs) {
		        QuizAttempt run = (QuizAttempt) o;
		        String en  = run.getEnvname().toLowerCase();
		        if(!(en.contains("standard") || en.contains("practice") || en.contains("objective"))) {
		        	continue;
		        }
		        SimpleTestModel model = SimpleTestModel.createModel(userEmail, run, bank, dataStore);
		        simpleModels.add(SimpleTestModel.toMap(model));
		    }
		      
		    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		    ObjectOutputStream out = new ObjectOutputStream(byteOut);
		    out.writeObject(simpleModels);
		    out.flush();
		    out.close();
		    
		    byte econtent[] = byteOut.toByteArray();
		    return SecurityUtil.encodeBase64(econtent);
	  }
	  
	  
	  /**
	   * Posts one attempt's score and per-question right or wrong marks to the bank server,
	   * encrypted with the bank key. It returns without sending when the bank has no key, and
	   * encryption and posting errors propagate.
	   */
	  public void submitTestResult(QuizAttempt run) throws GeneralSecurityException, IOException{
		    	
		    	
		    	AppConfig bmd = (AppConfig)bank.getBankMetaData().get();
		    	String bankKey = bmd.getBankpublickey();
		    	if(bankKey == null || bankKey.length() == 0) {
		    		return;
		    	}
		    	
		    	
				
				String orderId = QuestionBankFrame.getOrderId(bmd);
				
		    	String userEmail = QuestionBankFrame.getEmail(bmd);
		       
		        String bankinfo = "bankid=" + bmd.getBankid()+"&majorversion="+bmd.getMajorversion()+"&minorversion="+bmd.getMinorversion();
		        
		        String localIp = "na";
				String localHost = "na";
				try {
					InetAddress localAddress = InetAddress.getLocalHost();
					localIp = localAddress.getHostAddress();
					localHost = localAddress.getHostName();
				}catch (Exception e){}
		        
		        // The test name is sent as environment name, a pipe, then criteria name; for
		        // example, env Standard and criteria T1 give Standard|T1.
		        StringBuilder postData = new StringBuilder("actualcmd=com.enthuware.ets.SubmitTestResultCommand&orderid="+orderId+"&useremail="+userEmail+"&testname="+run.getEnvname()+"|"+run.getCrtname()
		        		+"&score=" +run.getScore()+
						"&localip=" + localIp+"&localhost="+localHost+"&");
		        HashMap map = run.getAnsmap();
		        HashMap urmap = run.getUrmap();		        
					// Only questions with a non-null entry in urmap are reported. Each becomes
					// qid_<id>=r when its answer-map value is true, otherwise qid_<id>=w. For
					// example, answers A1 true and A2 false, both in urmap, append
					// qid_A1=r&qid_A2=w&.
					for(String qid : (Set<String>) map.keySet()){
						if(urmap.get(qid) == null) {
							continue;
						}
						postData.append("qid_"+qid+"="+((((Boolean)map.get(qid)).booleanValue())?'r':'w')+"&");
					}
				
		        String toBeSent = SecurityUtil.encrypt(postData.toString(), bankPublicKey);
		        
		        App.postForm(bmd.getServerurl(), bankinfo , toBeSent);		        
		    }
	
		    /**
		     * Sends the encrypted run summary to the server and returns a status text for the
		     * user. Failures to build or send the data are printed and returned as messages;
		     * encryption errors propagate to the caller.
		     */
		    public String synchWeb() throws GeneralSecurityException, Exception {
		        String resp;
				
		    	String orderId = QuestionBankFrame.getOrderId(this.bankMetaData);
		    	
		       
		        String bankinfo = "bankid=" + bankMetaData.getBankid()+"&majorversion="+bankMetaData.getMajorversion()+"&minorversion="+bankMetaData.getMinorversion();
		        
		        String localIp = "na";
				String localHost = "na";
				String status = "Request not processed.";
				try {
					InetAddress localAddress = InetAddress.getLocalHost();
					localIp = localAddress.getHostAddress();
					localHost = localAddress.getHostName();
				}catch (Exception e){}
		        
		        StringBuilder postData = new StringBuilder("actualcmd=com.enthuware.ets.SynchWebCommand&useremail="+QuestionBankFrame.getEmail(this.bankMetaData)
		        		+"&orderid="+orderId+"&localip=" + localIp+"&localhost="+localHost+"&");
		        
		        String testRunData = "";
		        try {
		        	// An exception while building the summary ends the sync before anything is
		        	// encrypted or sent.
		        	testRunData = buildTestRunData();
		        }catch(Exception e) {
		        	e.printStackTrace();
		        	status = "Unable to extract test data. Please see console for stack trace. ";
		        	return status;
		        }
		        postData.append("data="+testRunData+"&");
		        
		        
		        String toBeSent = null;
		        toBeSent = SecurityUtil.encrypt(postData.toString(), bankPublicKey);
		      
		        try {
		        	resp =  App.postForm(bankMetaData.getServerurl(), bankinfo , toBeSent);
		        }catch(Exception ex) {
		        	ex.printStackTrace();
		        	status = "Unable to send data to server. Please see console for stack trace.";
		        	return status;
		        }
		        // A reply with status= followed by ;message= returns everything after ;message=;
		        // for example, status=true;message=Done gives Done. A reply with status= alone
		        // gives a fixed success text. Anything else is reported with the raw reply.
		        int statusInt = resp.indexOf("status=");
		        int messageInt = resp.indexOf(";message=");
		        
		        if(statusInt > -1 && messageInt> statusInt){
		        	status = resp.substring(messageInt + 9);
		        }else if(statusInt > -1){
		        	status = "Tests copied to web.";
		        	
		        }else {
		        	status = 
		                "Server did not accept the request. " + 
		                        "Data from server : \r\n" + resp + "\r\n" + 
		                        "Please contact "+bankMetaData.getHomepageurl()+" for more information.";		        
		        }
		        return status;
		    }		
	
	/**
	 * Runnable passed to invokeLater that fills a quiz window with either one question or one
	 * attempt, then shows it. The constructor used sets exactly one of question and testRun. The
	 * question path is taken only when question is set and testRun is not.
	 */
	private class DialogLauncher implements Runnable {
		volatile BaseQuizFrame dialog;
		volatile Question question;
		volatile QuizAttempt testRun;
		public DialogLauncher(BaseQuizFrame dialog, Question q) {
			this.dialog = dialog;
			this.question = q;
		}

		public DialogLauncher(BaseQuizFrame dialog, QuizAttempt testRun) {
			this.dialog = dialog;
			this.testRun = testRun;
		}

		public void run() {
			if(question != null && testRun == null) {
				dialog.showQuestion(question, null);
			} else {
				dialog.showQuestion(null, testRun);
			}
			// The content is validated and repainted, then invalidated under the AWT tree lock, so
			// layout is recomputed when the window is shown. The window is disposed right after
			// setVisible, inside the same Runnable.
			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			dialog.getContentPane().validate();
			dialog.getContentPane().repaint();
			synchronized (dialog.getTreeLock()) {
				dialog.outermostPanel.invalidate();
				dialog.getContentPane().invalidate();
			}
			dialog.setVisible(true);
			dialog.dispose();
		}
	}

	
	/**
	 * Creates a deletable criteria with the given name under the environment, after rejecting
	 * blank names and names used by another criteria there. The user edits it in the shared panel
	 * in a modal dialog. The criteria is saved and reported as created whenever the dialog closes,
	 * whether or not anything was changed.
	 */
	public void createTestCriteria(BasePanel parent, Object data) {
		TestSettings env = (TestSettings)data;
		String name = JOptionPane.showInputDialog(Launcher.mainFrame, "Please enter a name for the new Test Criteria","My Test Criteria");
		if(name == null || name.trim().length() <=0 ) {
			return;
		}
		List<TestSpec> existing = dataStore.getTestCriterias(env);
		for (TestSpec criteria : existing) {
			if(criteria.getName().equals(name)) {
				JOptionPane
						.showMessageDialog(Launcher.mainFrame, "<html>Unable to create Test Criteria because a Test Criteria by this name already exists under the selected Test Environment.</html>", "ETS Alert",
								JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		TestSpec crt = new TestSpec();
		crt.setName(name);
		crt.setDeletable(true);
		crt.setEnvname(env.getName());

		ActionRequest ar = new ActionRequest();
		ar.set(crt, NodeKind.TESTCRITERIA);

		// The shared panel is loaded before being placed in the dialog. Adding a Swing component
		// to a new container removes it from any earlier one, so each dialog takes the panel over.
		criteriaPanel.update(ar, null);
		JDialog dialog = new EscapeCloseDialog(Launcher.mainFrame, true);
		dialog.setTitle("Test Criteria"+(crt.isDeletable()?"":" : NON EDITABLE"));
		dialog.getContentPane().add(criteriaPanel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setVisible(true);
		try {
			dataStore.save(crt);
			ActionRequest r = new ActionRequest();
    		r.set(crt, NodeKind.TESTCRITERIA);
			eventHub.testView.update(r, "created");
		}catch(Exception e) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to save Test Criteria due to I/O problem : " + e.getMessage(), 
				"ETS Alert", JOptionPane.ERROR_MESSAGE);			
		}
	}
	
	/**
	 * Writes the reference bytes to a file named after the reference, with spaces turned into
	 * underscores and its type as the extension; for example, My Notes of type pdf becomes
	 * My_Notes.pdf. extractToFile returns the file in slot 0 and, when no viewer could be
	 * launched, a Throwable in slot 1. That case still reports where the file was written.
	 */
	public void openStudyReference(BasePanel parent, Object data) {
		StudyReference reference = (StudyReference)data;
		String fileName = reference.getName().replace(' ', '_');
		try {
			Object r[] = App.extractToFile(new ByteArrayInputStream(reference.getData()), fileName+"."+reference.getType(), reference.getData().length);
			if(r[1] instanceof Throwable) {
				String msg = "Unable to launch viewer due to exception : "+((Throwable)r[1]).getMessage()+"\r\n"+
						     "But data was extracted to file : "+r[0]+"\r\n"+
							 "Please open the file directly using your file explorer.";
				((Throwable)r[1]).printStackTrace();
				JOptionPane.showMessageDialog(parent, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}catch(Exception ex) {
			String msg = "Unable to extract data due to exception : "+ex.getMessage();
			ex.printStackTrace();
			JOptionPane.showMessageDialog(parent, msg, "ETS Alert", JOptionPane.ERROR_MESSAGE);
		}		
	}
	
	/**
	 * Dynamic criteria only show their description, because their questions come from a server
	 * when the test is taken. Others open in the shared panel in a modal dialog. Deletable ones
	 * are saved and reported changed after it closes; others are never saved here.
	 */
	public void openTestCriteria(BasePanel parent, Object data) {
		TestSpec crt = (TestSpec)data;
		ActionRequest ar = new ActionRequest();
		ar.set(crt, NodeKind.TESTCRITERIA);
		criteriaPanel.update(ar, null);
		if(crt.getType() == TestSpec.DYNAMIC) {
			JOptionPane.showMessageDialog(Launcher.mainFrame, crt.getOnlinedesc() + "Please Right Click to take this test.",
											"Dynamic Test Information",	JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		JDialog dialog = new EscapeCloseDialog(Launcher.mainFrame, true);
		dialog.setTitle("Test Criteria"+(crt.isDeletable()?"":" : NON EDITABLE"));
		dialog.getContentPane().add(criteriaPanel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setVisible(true);
		if(crt.isDeletable()) {
			try {
				dataStore.save(crt);
				ActionRequest r = new ActionRequest();
				r.set(crt, NodeKind.TESTCRITERIA);
				eventHub.testView.update(r, "changed");				
			}catch(Exception e) {
				JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to save Test Criteria due to I/O problem : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * The environment is saved and reported changed whenever the dialog is accepted. Panel edits
	 * are copied into it only when it is deletable.
	 */
	public void editTestEnvironment(BasePanel parent, Object data) {
		TestSettings env = (TestSettings)data;
		EnvEditorPanel p = new EnvEditorPanel(bank,env.isDeletable());
		ActionRequest ar = new ActionRequest();
		ar.set(env, NodeKind.TESTENV);
		p.update(ar, null);
		if(DialogHelper.showTitledDialog(Launcher.mainFrame, p, "Test Environment"+(env.isDeletable()?"":" : NON EDITABLE"), null, null)) {
			if(env.isDeletable()) {
				p.commitChanges();
			}
			try {
				dataStore.save(env);
				ActionRequest r = new ActionRequest();
        		r.set(env, NodeKind.TESTENV);
				eventHub.testView.update(r, "changed");				
			}catch(Exception e) {
				JOptionPane.showMessageDialog(Launcher.mainFrame, "Unable to save Test Environment due to I/O problem : " + e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);
			}
		}		
	}
	
	/**
	 * Once the editor is accepted and refreshed, a note whose text trims to empty is deleted
	 * instead of saved. Otherwise the full notes array is saved, and the views are refreshed in
	 * this order: the tabs, the calling panel unless it is the tabs or the study view, then the
	 * study view with the single note.
	 */
	public void editUserNote(BasePanel parent, Object data) {
        Note note = (Note)data;
		ActionRequest ar = new ActionRequest();
		ar.set(note, NodeKind.USERNOTE);
		noteEditor.update(ar, null);
        // The dialog is parented to the window that contains the calling panel.
        Window w = DialogHelper.findWindow(parent);
        if(DialogHelper.showTitledDialog(w, noteEditor, "Edit Note", null, null)) {
			noteEditor.refresh();
			if(note.getValue().trim().length() == 0) {
				deleteUserNote(parent, data);
			}else {
				try {
					dataStore.save(dataStore.getNotes());
				}catch(Exception e) {
					e.printStackTrace();
				}
				ActionRequest ar1 = new ActionRequest();
				ar1.set(dataStore.getNotes(), NodeKind.USERNOTES);
				viewManager.update(ar1, null);
				if(parent != null) {
					if(parent != viewManager && parent != eventHub.studyView ) {
						parent.update(ar1, null);
					}
				}				
				// The same request object is reused and re-tagged with just the edited note for
				// the study view.
				ar1.set(note, NodeKind.USERNOTE);
				eventHub.studyView.update(ar1, "changed");				
			}
        }        			
	}


	/**
	 * Opens the shared editor on a new Note, and only adds it if the dialog is accepted. A note
	 * created from a question stores that question's id and the name of the first section the bank
	 * lists for it. The notes array grows by one with the new note last, and is swapped into the
	 * store before it is saved.
	 */
	public void createUserNote(BasePanel parent, Object data) {
        Note note = new Note();
		ActionRequest ar = new ActionRequest();
		ar.set(note, NodeKind.USERNOTE);
		noteEditor.update(ar, null);
        if(DialogHelper.showTitledDialog(parent, noteEditor, "New Note", null, null)) {
			noteEditor.refresh();
			
			if(data instanceof Question) {
				Question q = (Question)data;
				note.setQid(q.getQid());
				ArrayList sections = bank.getSectionsForQuestion(q);
				if(sections != null && sections.size() > 0) {
					note.setSection(((Section)sections.get(0)).getName());
				}
			}
			
			Note[] notes = dataStore.getNotes();
			Note[] newNotes = new Note[notes.length+1];
			for (int i = 0; i < notes.length; i++) {
				newNotes[i] = notes[i];
			}
			newNotes[newNotes.length-1]= note; 
			dataStore.replace(notes, newNotes);
			try {
				dataStore.save(newNotes);
				ActionRequest ar1 = new ActionRequest();
				ar1.set(dataStore.getNotes(), NodeKind.USERNOTES);
				viewManager.update(ar1, null);
				if(parent != null) {
					if(parent != viewManager && parent != eventHub.studyView ) {
						parent.update(ar1, null);
					}
				}				
				ar1.set(note, NodeKind.USERNOTE);
				eventHub.studyView.update(ar1, "created");				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
        }        			
	}
	
	/**
	 * Prompts twice, first for the name and then for the address. Cancelling or leaving either
	 * blank returns before save is called. The saved URL is marked removable so deleteUrl can
	 * remove it later.
	 */
	public void createUrl(BasePanel parent, Object data) {
		String url = JOptionPane.showInputDialog(parent, "Please enter the name of the URL...", "My URL");
		if(url == null || url.trim().length() == 0) {
			return;
		}
		UrlInfo urlInfo = dataStore.createNewURL(url.trim());
		url = JOptionPane.showInputDialog(parent, "Please enter the URL value...", "http://study.example");
		if(url == null || url.trim().length() == 0) {
			return;
		}
		urlInfo.setUrl(url);
		urlInfo.setRemovable(true);
		try {
			dataStore.save(urlInfo);			
			ActionRequest ar1 = new ActionRequest();
			ar1.set(urlInfo, NodeKind.URL);
			eventHub.studyView.update(ar1, "created");
		}catch(Exception e) {
			e.printStackTrace();
		}				
	}


	/**
	 * The text after the last dot becomes the type and the rest the name. For example,
	 * guide.v2.pdf gives name guide.v2 and type pdf. With no dot, the user picks a type from
	 * studyReferenceTypes, and cancelling stops the add.
	 */
	public void addStudyReference(BasePanel parent, Object data) {
		File file = App.selectFile(parent, AppSettings.SettingKey.TEMPFILE);
        if(file == null || !file.exists()) return;
        
        try {
        	String name = file.getName();
        	String baseName = null;
        	String ext = null;
        	int dotIndex = name.lastIndexOf('.');
        	
        	if(dotIndex == -1) {
        		ext = (String)JOptionPane.showInputDialog(parent, "Please select the type of this Study Reference material...", 
						"ETS Input", JOptionPane.QUESTION_MESSAGE, null, studyReferenceTypes, "html");
        		if(ext == null) return;
        		baseName = name;
        	}else {
        		baseName = name.substring(0, dotIndex);
        		ext = name.substring(dotIndex+1);
        	}
        	
        	// The file's bytes are loaded into memory and stored inside the reference itself.
        	FileInputStream fis = new FileInputStream(file);
        	byte[] content = new byte[fis.available()];

			fis.read(content);
			fis.close();
			
			StudyReference reference = dataStore.createNewStudyReference();
			reference.setName(baseName);
			reference.setType(ext);
			reference.setData(content);
			reference.setRemovable(true);

			dataStore.save(reference);
			
			ActionRequest r = new ActionRequest();
			r.set(reference, NodeKind.STUDYREF);
			eventHub.studyView.update(r, "created");				
			
        }catch(Exception e) {
        	e.printStackTrace();
    		JOptionPane.showMessageDialog(Launcher.mainFrame, 
    				"Unable to add document to Study References because of exception : " 
    					+ e.getMessage(), "ETS Alert", JOptionPane.ERROR_MESSAGE);        	
        }
        
        
		
	}
	
	/**
	 * Criteria that are not deletable are ignored without a message. After confirmation, every
	 * attempt under the criteria is removed first, then the criteria itself, and the test view is
	 * told it was deleted.
	 */
	public void deleteTestCriteria(BasePanel parent, Object data) {
		TestSpec criteria = (TestSpec)data;
		if(!criteria.isDeletable()) {
			return;
		}
		


		int result = JOptionPane.showConfirmDialog(Launcher.mainFrame,
				"Are you sure you want to delete this Test Criteria? \n"
						+ "All Test Runs under this Test Criteria will also be removed permanently.",
				"ETS Alert", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {

			// Matches the criteria's environment by name, the last match winning, to find the
			// attempts to remove.
			List<TestSettings> envs = dataStore.getTestEnvironments();
			TestSettings targetEnv = null;
			for (TestSettings environment : envs) {
				if(environment.getName().equals(criteria.getEnvname()))
					targetEnv = environment;
			}
			
			List<QuizAttempt> attempts = dataStore.getTestRuns(targetEnv, criteria);
			for(QuizAttempt attempt: attempts) {
				dataStore.remove(attempt);
			}
			dataStore.remove(criteria);
			
			
			ActionRequest ar1 = new ActionRequest();
			ar1.set(criteria, NodeKind.TESTCRITERIA);
			eventHub.testView.update(ar1, "deleted");			
		}		
		
	}
	
	/**
	 * Only the attempt is removed. Scores already added to the progress report stay, as the
	 * confirmation text says.
	 */
	public void deleteTestRun(BasePanel parent, Object data) {
		QuizAttempt attempt = (QuizAttempt)data;
		
		int result = JOptionPane.showConfirmDialog(Launcher.mainFrame,
				"Are you sure you want to delete this Test Run? \n"
						+ "Your Progress Reports will not be affected.",
				"ETS Alert", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			dataStore.remove(attempt);
			
			
			ActionRequest ar1 = new ActionRequest();
			ar1.set(attempt, NodeKind.TESTRUN);
			eventHub.testView.update(ar1, "deleted");			
		}		
		
	}
	
	
	/**
	 * Environments that are not deletable are ignored without a message. After confirmation, the
	 * removal cascades: each criteria's attempts, then the criteria, then the environment.
	 */
	public void deleteTestEnvironment(BasePanel parent, Object data) {
		TestSettings env = (TestSettings)data;
				
		if(!env.isDeletable()) {
			return;
		}

		int result = JOptionPane.showConfirmDialog(Launcher.mainFrame,
				"Are you sure you want to delete this Test Environment? \n"
						+ "All Test Criteria and Test Runs under this Test Environment will also be removed permanently.",
				"ETS Alert", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			List<TestSpec> criterias = dataStore.getTestCriterias(env);
			for (TestSpec criteria : criterias) {
				List<QuizAttempt> attempts = dataStore.getTestRuns(env, criteria);
				for(QuizAttempt attempt: attempts) {
					dataStore.remove(attempt);
				}
				dataStore.remove(criteria);
			}
			dataStore.remove(env);
			
			ActionRequest ar1 = new ActionRequest();
			ar1.set(env, NodeKind.TESTENV);
			eventHub.testView.update(ar1, "deleted");			
		}
	}
	
	/**
	 * Builds an array one shorter that leaves out the note by identity (==), not equals, so the
	 * note given must be an element of the current array. Views are then refreshed in the same
	 * order as in editUserNote.
	 */
	public void deleteUserNote(BasePanel parent, Object data) {
        Note note = (Note)data;
		Note[] notes = dataStore.getNotes();
		Note[] newNotes = new Note[notes.length-1];
		int j = 0;
		for (int i = 0; i < notes.length; i++) {
			if(notes[i] == note) {
				continue;
			}
			newNotes[j++] = notes[i]; 
		}
		dataStore.replace(notes, newNotes);
		try {
			dataStore.save(newNotes);
			ActionRequest ar1 = new ActionRequest();
			ar1.set(dataStore.getNotes(), NodeKind.USERNOTES);
			viewManager.update(ar1, null);
			if(parent != null) {
				if(parent != viewManager && parent != eventHub.studyView ) {
					parent.update(ar1, null);
				}
			}
			ar1.set(note, NodeKind.USERNOTE);
			eventHub.studyView.update(ar1, "deleted");			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}


	
	/**
	 * URLs that the bank itself defines, found in it by id, cannot be removed; only user-added
	 * ones leave the data store.
	 */
	public void deleteUrl(BasePanel parent, Object data) {
		UrlInfo urlInfo = (UrlInfo)data;
		if(bank.getURLInfo(urlInfo.getId()) !=null) {
			JOptionPane.showMessageDialog(parent, "Cannot Remove this URL.", "ETS Alert",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		dataStore.remove(urlInfo);
		ActionRequest ar = new ActionRequest();
    	ar.set(urlInfo, NodeKind.URL);
		eventHub.studyView.update(ar, "deleted");			
	}
	
	
	/**
	 * event.data carries the test finish time as epoch milliseconds, given in any form whose
	 * string parses as a long. A value that does not parse, or any other exception, is ignored
	 * without a message.
	 */
	public void removeFromProgressReport(ViewEvent event) {
		try {
			Date testDate = new Date(Long.parseLong(""+event.data));
			int ok = JOptionPane.showConfirmDialog(Launcher.mainFrame,
					"Do you want to remove Test finished on "+testDate+" from Progress Report?", 
					"ETS Alert",
					JOptionPane.YES_NO_OPTION);
			if (ok == JOptionPane.YES_OPTION) {
				ProgressReport pr = dataStore.getProgressReport();
				pr.removeScore(testDate);							
				try {
					dataStore.save(pr);
					JOptionPane
							.showMessageDialog(Launcher.mainFrame, "Test Result removed from Progress Report. Please Reopen Progress Report to see changes.",
									"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
				}catch(Exception e) {
					JOptionPane
						.showMessageDialog(Launcher.mainFrame, "Unable to store results due to File System issue : "+e.getMessage(), "ETS Alert",
								JOptionPane.ERROR_MESSAGE);				
				}
				
			}
			
			
		}catch(Exception e) {
			
		}		
	}
	

	/**
	 * Returns without a message if there is no progress report. Duplicates are detected by exact
	 * finish time, and the user may still add one. Runtime exceptions from the attempt or the
	 * report are shown as information messages.
	 */
	public void addToProgressReport(ViewEvent event) {
		ProgressReport pr = dataStore.getProgressReport();
		if (pr == null) {
			return;
		}
		QuizAttempt attempt = (QuizAttempt) event.data;
		if (attempt.isFinished()) {				
			try {
				
				boolean proceed = true;					
				if (pr.isAlreadyAdded(attempt.getFinishtime()) ) {
					int ok = JOptionPane.showConfirmDialog(Launcher.mainFrame,
							"A Test finished on the exact date and time is already included \r\n"
									+ "in the Progress Report. Do you still want to add it?",
							"ETS Alert",
							JOptionPane.YES_NO_OPTION);
					proceed = ok==JOptionPane.YES_OPTION;					
				}
				if(proceed) { //If user wants to proceed					
					pr.addScoreNew(attempt.getFinishtime(), 
					 		attempt.getSectionwiseReportsNew(bank),
					 		attempt.getScore(),
					 		attempt.getEnvname(),
					 		attempt.getCrtname(),
					 		attempt.getName());
					try {
						dataStore.save(pr);
						JOptionPane
								.showMessageDialog(Launcher.mainFrame, "Test Result added to Progress Report. Please Reopen Progress Report to see changes.",
										"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
					}catch(Exception e) {
						JOptionPane
							.showMessageDialog(Launcher.mainFrame, "Unable to store results due to File System issue : "+e.getMessage(), "ETS Alert",
									JOptionPane.ERROR_MESSAGE);				
					}
					
				}					
			}catch(RuntimeException rex) {
				JOptionPane
				.showMessageDialog(Launcher.mainFrame, rex.getMessage(), "ETS Alert",
						JOptionPane.INFORMATION_MESSAGE);				
			}
		} else {
			JOptionPane
					.showMessageDialog(Launcher.mainFrame, "This test cannot be added to the Progress Report because is not finished yet.",
							"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Clears the report and re-adds every finished attempt, skipping any whose finish time is
	 * already present, so attempts with equal finish times count once. The save and its message
	 * run even when no report exists.
	 */
	public void recomputeProgressReport() {
		ProgressReport pr = dataStore.getProgressReport();
		List allAttempts = dataStore.getAllTestRuns();
		
		if (pr != null) {
			pr.clearAll();
			for(Object o: allAttempts) {
				QuizAttempt attempt = (QuizAttempt)o;
				if(attempt.isFinished() && !pr.isAlreadyAdded(attempt.getFinishtime())) {
					pr.addScoreNew(attempt.getFinishtime(), 
					 		attempt.getSectionwiseReportsNew(bank),
					 		attempt.getScore(),
					 		attempt.getEnvname(),
					 		attempt.getCrtname(),
					 		attempt.getName());
				}
			}				
		}				
		
		try {
			dataStore.save(pr);
			JOptionPane
					.showMessageDialog(Launcher.mainFrame, "Progress Report recomputed successfully. Please Reopen Progress Report to see changes.",
							"ETS Alert", JOptionPane.INFORMATION_MESSAGE);
		}catch(Exception e) {
			JOptionPane
				.showMessageDialog(Launcher.mainFrame, "Unable to store Progress Report due to File System issue : "+e.getMessage(), "ETS Alert",
						JOptionPane.ERROR_MESSAGE);				
		}		
	}

	
	
	/**
	 * Study references that the bank itself defines cannot be removed; only user-added ones are
	 * removed and reported deleted.
	 */
	public void deleteStudyReference(BasePanel parent, Object data) {
		StudyReference sr = (StudyReference)data;
		if(bank.getStudyReference(sr.getId()) !=null) {
			JOptionPane.showMessageDialog(parent, "Cannot Remove this Study Reference.", "ETS Alert",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		dataStore.remove(sr);
		ActionRequest ar = new ActionRequest();
    	ar.set(sr, NodeKind.STUDYREF);
		eventHub.studyView.update(ar, "deleted");			
	}	
	
	
	/**
	 * Resets only the results tabs; the cached requests and open dialogs are kept.
	 */
	public void refresh() {
		viewManager.reset();
	}
	
}
