/*
 * Tree node that pairs a user object with a NodeKind, and the kind decides the node's label,
 * tooltip-style description, icon and leaf status. A static block loads icons once for every kind
 * into shared maps. Test runs instead pick one of three status icons from their finished and
 * passed state, and test criteria also have a disabled icon. toString and getDescription cast the
 * user object to the class that matches the kind, so a node's kind and object must agree. findNode
 * searches the subtree depth-first by object identity.
 */
package app.quiz.ui;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import app.bank.AppConfig;
import app.bank.BankManager;
import app.bank.ImageInfo;
import app.bank.StudyReference;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.bank.UrlInfo;
import app.bank.Question;
import app.ui.NodeKind;
import app.ui.UiFactory;
import study.storage.Note;
import study.storage.QuizAttempt;

public class TestTreeNode extends DefaultMutableTreeNode {

	/**
	 * Chosen at construction; every switch below branches on it and casts the user object to match
	 * it.
	 */
	public NodeKind type;
	// icons that take precedence over the regular ones (only test criteria have one)
	static HashMap disabledIcons = new HashMap();
	/**
	 * Normal icon for each NodeKind. Kinds with no case below, such as TESTRUN, get no entry, so a
	 * lookup for them returns null.
	 */
	static HashMap icons = new HashMap();
	// finished/passed/incomplete icons for test runs
	static HashMap statusIcons = new HashMap(3);
	
	static {

		// Visits each NodeKind once. Several kinds share an image: TESTENV and TESTENVS,
		// BANKMETADATA and INFOMATRIX, MISSEDQUESTIONS and MISSEDQUESTION, PROGRESSREPORT and
		// AVGSCORES.
		for(NodeKind type : NodeKind.values()) {
		 
			switch (type) {
			case ALL:
				icons.put(type, UiFactory.loadIconChecked("AboutETS.png", 1));
				break;
			case TESTENV:
				icons.put(type, UiFactory.loadIconDefault("testenvs.png"));
				break;
			case 	TESTCRITERIA:
				icons.put(type, UiFactory.loadIconDefault("testcrt.png"));
				disabledIcons.put(type,UiFactory.loadIconDefault("testcrt_disabled.png"));
				break;
			case 	TESTRUN:
				statusIcons.put("testrun_p",UiFactory.loadIconChecked("testrun_p.png", 1));
				statusIcons.put("testrun_f",UiFactory.loadIconChecked("testrun_f.png", 1));
				statusIcons.put("testrun_i",UiFactory.loadIconChecked("testrun_i.png", 1));
				break;
			case 	PROGRESSREPORT:
				icons.put(type, UiFactory.loadIconDefault("progrep.png"));
				break;
			case 	BANKMETADATA:
				icons.put(type, UiFactory.loadIconChecked("BankDetails.png", 1));
				break;
			case 	INFOMATRIX:
				icons.put(type, UiFactory.loadIconChecked("BankDetails.png", 1));
				break;
			case 	USERNOTES:
				icons.put(type, UiFactory.loadIconChecked("icoNotes.png", 1));
				break;
			case 	USERNOTE:
				icons.put(type, UiFactory.loadIconDefault("note.png"));
				break;
			case 	STUDYREF:
				icons.put(type,UiFactory.loadIconDefault("studyref.png"));
				break;
			case 	STUDYREFS:
				icons.put(type,UiFactory.loadIconDefault("studyrefs.png"));
				break;
			case 	URL:
				icons.put(type,UiFactory.loadIconDefault("url.png"));
				break;
			case 	URLS:
				icons.put(type,UiFactory.loadIconDefault("urls.png"));
				break;
			case 	QUESTIONS:
				icons.put(type, UiFactory.loadIconDefault("quests.png"));
				break;
			case 	QUESTION:
				icons.put(type, UiFactory.loadIconDefault("quest.png"));
				break;
			case 	MISSEDQUESTIONS:
				icons.put(type, UiFactory.loadIconChecked("wticks.png", 0));
				break;
			case 	MISSEDQUESTION:
				icons.put(type, UiFactory.loadIconChecked("wticks.png", 0));
				break;
			case 	GETTINGSTARTED:
				icons.put(type, UiFactory.loadIconChecked("gs.png", 0));
				break;
			case 	CHAT:
				icons.put(type, UiFactory.loadIconChecked("chat.png", 0));
				break;
			case 	AVGSCORES:
				icons.put(type, UiFactory.loadIconDefault("progrep.png"));
				break;
			case 	LEITNERDATA:
				icons.put(type, UiFactory.loadIconDefault("leitner.png"));
				break;
			case 	MARKEDQUESTIONS:
				icons.put(type, UiFactory.loadIconChecked("markticks.png", 0));
				break;

			case 	TOUGHNESSLEVELS:
				icons.put(type, UiFactory.loadIconChecked("tls.png", 0));
				break;
			case 	TOUGHNESSLEVEL:
				icons.put(type, UiFactory.loadIconChecked("tl.png", 1));
				break;
			case 	SECTIONS:
				icons.put(type, UiFactory.loadIconChecked("secs.png", 0));
				break;
			case 	SECTION:
				icons.put(type, UiFactory.loadIconChecked("sec.png", 0));
				break;
			case 	TESTENVS:
				icons.put(type, UiFactory.loadIconDefault("testenvs.png"));
				break;
			case 	AUTHORS:
				icons.put(type,UiFactory.loadIconDefault("authors.png"));
				break;
			case 	AUTHOR:
				icons.put(type, UiFactory.loadIconDefault("author.png"));
				break;
			case 	EXPLANATIONS:
				icons.put(type, UiFactory.loadIconDefault("expls.png"));
				break;
			case 	EXPLANATION:
				icons.put(type, UiFactory.loadIconDefault("expl.png"));
				break;
			case 	IMGS:
				icons.put(type, UiFactory.loadIconDefault("imgs.png"));
				break;
			case 	IMG:
				icons.put(type, UiFactory.loadIconDefault("img.png"));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * haschild becomes DefaultMutableTreeNode's allowsChildren flag, and adding a child to a node
	 * where it is false throws IllegalStateException. Leaf display is decided separately by
	 * isLeaf.
	 */
	public TestTreeNode(Object item,NodeKind type,boolean haschild) {
		super(item,haschild);
		this.type = type;
	}
	public void addItems(ArrayList list,Object filterObj) {
	}

	/**
	 * Only TESTCRITERIA nodes can be disabled, following TestSpec.isDisabled; every other kind
	 * reports true.
	 */
	public boolean isEnabled() {
		Object obj = this.getUserObject();
		if (type == NodeKind.TESTCRITERIA) {
			return !((TestSpec)obj).isDisabled();
		}
		return true;
	}
	
	/**
	 * Only TESTCRITERIA has a disabled icon; for every other kind the lookup is null, so the
	 * normal icon from loadIcon is used.
	 */
	public Icon getDisabledIcon() {
		Icon i = (Icon)disabledIcons.get(type);
		if (i == null) {
			return loadIcon();
		}
		else
			return i;
	}
	
	/**
	 * Compares with ==, not equals, so only the same instance matches. The search runs depth-first
	 * with this node first and returns the first match, or null. Every child must be a
	 * TestTreeNode, or the cast throws.
	 */
	public TestTreeNode findNode(Object obj) {
		if (this.getUserObject() == obj)
			return this;
		int c = this.getChildCount();
		if (c == 0)
			return null;
		TestTreeNode result;
		for(int i=0;i<c;i++) {
			TestTreeNode node = (TestTreeNode)this.getChildAt(i);
			result = node.findNode(obj);
			if (result != null)
				return result;
		}
		return null;
	}
	/**
	 * The root of a bank uses the image whose id is stored in the bank's AppConfig, and a new
	 * ImageIcon is built on each call. It falls back to the ALL icon when no image exists. Test
	 * runs show the incomplete icon until they are finished, then the passed or failed icon.
	 */
	public Icon loadIcon() {
		Object obj = this.getUserObject();
		if (type == NodeKind.ALL && obj instanceof BankManager) {
			BankManager bank = (BankManager)obj;
			AppConfig config = (AppConfig)bank.getBankMetaData().getValue();
			
			ImageInfo img = bank.getImageInfo(config.getImageid());
			if (img == null)
				return (Icon)icons.get(type);
			else
				return new ImageIcon(img.getData());
		}
		else if (type == NodeKind.TESTRUN) {
			QuizAttempt run = (QuizAttempt)obj;
			if (!run.isFinished())
				return (Icon)statusIcons.get("testrun_i");
			else {
				if (run.isPassed())
				return (Icon)statusIcons.get("testrun_p");
				else
				return (Icon)statusIcons.get("testrun_f");
			}
		}
		else
			return (Icon)icons.get(type);
	}
	/**
	 * JTree's default renderer shows this text as the node label. Kinds with no case, such as
	 * SECTION or IMG, show "Unknown".
	 */
	public String toString() {		
		switch (type) {
			case ALL: {
				Object obj = this.getUserObject();
				if (obj instanceof BankManager) {
				return ((AppConfig)((BankManager)obj).getBankMetaData().getValue()).getBankname();
				}
				// Roots that do not hold a BankManager display their object's string form; "" +
				// turns null into "null".
				return getUserObject()+"";
			}
			case TESTENV: return ((TestSettings)this.getUserObject()).getName(); 
			case 	TESTCRITERIA: return  ((TestSpec)this.getUserObject()).getName(); 
			case 	TESTRUN: return  ((QuizAttempt)this.getUserObject()).getName();
			case 	PROGRESSREPORT: return  "Progress Report";
			case 	BANKMETADATA:  return "Question Bank";
			case 	INFOMATRIX: return "Question Distribution";
			case 	USERNOTES: return "My Notes"; 
			case 	USERNOTE: return  ((Note)this.getUserObject()).getTitle();
			case 	STUDYREF: return ""+((StudyReference)this.getUserObject()).getName();
			case 	STUDYREFS: return "Study References";
			case 	URL: return ""+((UrlInfo)this.getUserObject()).getName();
			case 	URLS: return "URLs";
			case 	QUESTIONS: return "Questions"; 
			case 	QUESTION: return  ((Question)this.getUserObject()).getQid(); 
			case 	MISSEDQUESTIONS: return  "Missed Questions";
			case 	MISSEDQUESTION: return ((Question)this.getUserObject()).getQid();
			case 	GETTINGSTARTED: return "Getting Started";
			case 	CHAT: return "Community Chat";
			case 	AVGSCORES: return "Average Scores";
			case 	LEITNERDATA: return "Leitner Mode";
			case 	MARKEDQUESTIONS: return "Marked Questions";
			case 	MARKEDQUESTION: return ((Question)this.getUserObject()).getQid();

			default:
				return "Unknown";		
		}
	}

	/**
	 * Text describing the node. PROGRESSREPORT returns null and unlisted kinds return "Unknown".
	 */
	public String getDescription() {
		switch (type) {
		case ALL: {
			Object obj = this.getUserObject();
			if (obj instanceof BankManager) {
			AppConfig cf = (AppConfig)((BankManager)obj).getBankMetaData().getValue();
			return ((BankManager)obj).getFullFilePathWithExtension()+" ID: "+cf.getBankid();
			}
			else
			return "ETS Question Bank";
		}
		case TESTENV: return ((TestSettings)this.getUserObject()).getDescription(); 
		case 	TESTCRITERIA:  {
			TestSpec spec = ((TestSpec)this.getUserObject());
			String comments = spec.getComments();
			// Null comments and online descriptions become empty strings, so the HTML below never
			// contains "null".
			if (comments == null)
				comments = "";
			
			String onlinedesc = spec.getOnlinedesc();
			if (onlinedesc == null)
				onlinedesc = "";
			
			// The type label checks HARDCODED, RANDOM and DYNAMIC in turn, and any other value is
			// shown as "Sectioned". The online description is appended only for DYNAMIC specs,
			// after a line break.
			return "<html><table width='400px'>"+
			spec.getEnvname()+" : "+ 
			spec.getName()+ "<br>Type : "+ 
			(spec.getType()==TestSpec.HARDCODED ? "HardCoded" : 
			  (spec.getType()==TestSpec.RANDOM ? "Random" : 
    		(spec.getType() == TestSpec.DYNAMIC ? "Dynamic" :	  "Sectioned"))) +
			"<br>No of Questions : "+ 
			spec.calcNOQ() +"<br>"+comments+
			(spec.getType() == TestSpec.DYNAMIC ? "<br>"+onlinedesc : "")+
			"</table></html>"; 
		}
		case 	TESTRUN: return ((QuizAttempt)this.getUserObject()).getStatusString(); 
		case 	PROGRESSREPORT: return null; 
		case 	BANKMETADATA: return "Question bank details (Double Click to Search Questions, Update Information, Author Information, and Question Distribution)";
		case 	INFOMATRIX: return "Distribution of questions in the question bank"; 
		case 	USERNOTES: return "Double Click to view all notes. You can create notes while solving a problem or by right clicking here."; 
		case 	USERNOTE:  return ((Note)this.getUserObject()).getValue(); 

		case 	STUDYREF: return "ID : "+((StudyReference)this.getUserObject()).getId()+" (Double click to Open)";

		case 	URL: return ""+((UrlInfo)this.getUserObject()).getUrl()+" (Double click to Open)";
		case 	STUDYREFS: return "References Material (Right Click to Add)";
		case 	URLS: return "Helpful URLs (Right Click to Add)";
		case 	QUESTIONS: return "All Questions"; 
		case 	QUESTION: return  ((Question)this.getUserObject()).getProblemstatement(); 
		case 	MISSEDQUESTIONS: return "Questions that you answered incorrectly in the tests. Double click to view details.";
		case 	MISSEDQUESTION: return  ((Question)this.getUserObject()).getProblemstatement();
		case 	GETTINGSTARTED: return "Information to get started.";
		case 	CHAT: return "Chat with people currently using this ETS file.";
		case 	AVGSCORES: return "See how other people fared on these mock exams.";
		case 	LEITNERDATA: return "Leitner Learning Methodology";
		case 	MARKEDQUESTIONS: return "Questions that you marked. Double click to view details.";
		case 	MARKEDQUESTION: return ((Question)this.getUserObject()).getProblemstatement();

		default:
			return "Unknown";		
		}
	}
	
	/**
	 * Overrides the default child-count test, so container kinds such as QUESTIONS still show as
	 * expandable when they are empty. Kinds not listed, such as MISSEDQUESTIONS and SECTIONS,
	 * return false.
	 */
	public boolean isLeaf() {
		switch (type) {
		case ALL: return false;

		case TESTENV: return false;
		case 	TESTCRITERIA:  return false;
		case 	TESTRUN: return true;
		case 	PROGRESSREPORT: return true;
		case 	BANKMETADATA: return true;
		case 	INFOMATRIX: return true;
		case 	USERNOTES: return false;
		case 	USERNOTE:  return true;
		case 	STUDYREF: return true;
		case 	STUDYREFS: return false;
		case 	URL: return true;
		case 	URLS: return false;
		case 	QUESTIONS: return false;
		case 	QUESTION: return true;
		case 	GETTINGSTARTED: return true;
		case 	CHAT: return true;
		case 	AVGSCORES: return true;
		case 	LEITNERDATA: return true;
		case 	MARKEDQUESTIONS: return true;
		default:
			return false;		
		}
			
	}
	
}
