/*
 * Builds a question search screen: a form of text fields and two multi-select lists above a
 * QuestionPane that shows the matches. loadFilterLists fills the section and toughness lists from
 * a BankManager and must run before toughness filtering can work, because runSearch maps selected
 * toughness names back to ids through the toughnessLevels map it stores. Pressing Go queues
 * runSearch, which starts from the chosen sections' questions (or the whole bank) and narrows them
 * with each non-empty filter in turn. The survivors are published through resultsHolder, which the
 * navigator observes. The Navigable methods pass straight through to that navigator.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.ChoiceOption;
import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.Question.QuestionType;
import app.bank.Section;
import app.bank.ToughnessLevel;
import app.security.App;
import study.storage.StudyDataStore;
import app.ui.ActionRequest;
import app.ui.BasePanel;
import app.ui.Navigable;
import app.ui.NodeKind;
import app.ui.Session;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Acts as the Go button's listener and as a Navigable whose position is held by the embedded
 * QuestionPane.
 */
public class QuestionSearchPanel extends BasePanel implements ActionListener,Navigable {

    JTextField qidField;
    JTextField textField;
    JTextField commentField;
    JTextField optionTextField;
    JTextField explanationField;
    JList toughnessList;
    JList sectionList;
    /**
     * Replaced by loadFilterLists whenever update delivers a new bank, so searches always read the
     * latest bank given.
     */
    volatile BankManager quizData;
    JButton goButton;
    
    private JPanel searchPanel;
    final QuestionPane navigator;
    /**
     * Carries search results to the navigator; it is the only channel from runSearch to the
     * displayed list.
     */
    final ActionRequest resultsHolder=new ActionRequest();
    private JPanel footerPanel;
    /**
     * Toughness id to ToughnessLevel map captured in loadFilterLists and read by runSearch to turn
     * selected names into ids.
     */
    volatile HashMap toughnessLevels;
    
    public QuestionSearchPanel(BankManager bank,final StudyDataStore userData){
        setBorder(null);
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,UiFactory.defaultForwardKeys);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,UiFactory.defaultBackwardKeys);
       
        qidField=UiFactory.createTextField();
        textField=UiFactory.createTextField();
        commentField=UiFactory.createTextField();
        optionTextField=UiFactory.createTextField();
        explanationField=UiFactory.createTextField();
        quizData=bank;
        toughnessList=UiFactory.createList();
        toughnessList.setModel(new DefaultListModel());
        toughnessList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        sectionList=UiFactory.createList();
        sectionList.setModel(new DefaultListModel());
        sectionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        goButton=UiFactory.createLinkButton("Go");
        goButton.addActionListener(this);
        // The navigator must exist before initLayout, which sets its background and wraps it in
        // the centre scroll pane.
        this.navigator=new QuestionPane(this,bank,userData);
        initLayout();
        // Seeded with an empty question list before the navigator starts observing, so the results
        // area starts empty rather than holding unset data.
        resultsHolder.setData(new ArrayList(), NodeKind.QUESTIONS);
        resultsHolder.addObserver(navigator);
    }

    @Override
    public void setHandler(Session session){
        // The session is handed to the navigator as well, since it does the actual question
        // display and navigation.
        super.setHandler(session);     
        navigator.setController(session);
    }

    private void initLayout(){
        searchPanel=buildSearchPanel();
        navigator.setBackground(Color.white);
        BorderLayout bl=new BorderLayout();
        bl.setVgap(5);
        setLayout(bl);
        add(searchPanel,BorderLayout.NORTH);
        JScrollPane scp=UiFactory.createScrollPane(navigator);
        scp.getViewport().setBackground(Color.white);
        add(scp,BorderLayout.CENTER);
    }

    /**
     * Lays out the filter form with GridBagLayout; each component gets its own constraints object
     * from UiFactory. The fixed 650x120 preferred size sets the form's height in the NORTH slot,
     * where BorderLayout honours preferred height.
     */
    private JPanel buildSearchPanel(){
        final JPanel panel=new JPanel();
        GridBagLayout gblayout=new GridBagLayout();

        panel.setLayout(gblayout);
        GridBagConstraints c=UiFactory.gridConstraints(0, 0, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST; panel.add(UiFactory.createLabel("QID"), c);
        c=UiFactory.gridConstraintsCopy(1, 0, 1, 1, 1.0,0.0, GridBagConstraints.HORIZONTAL);
        c.anchor=GridBagConstraints.WEST;
        qidField.setColumns(12);
        panel.add(qidField,c);
        c=UiFactory.gridConstraints(2, 0, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST;panel.add(UiFactory.createLabel(quizData.getSectionLabel()),c);
        c=UiFactory.gridConstraintsCopy(3, 0, 1, 3, 1.0,0.0, GridBagConstraints.BOTH);
        c.anchor=GridBagConstraints.NORTHWEST;
        sectionList.setVisibleRowCount(3);
        panel.add(new JScrollPane(sectionList),c);
        c=UiFactory.gridConstraints(0, 1, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST;panel.add(UiFactory.createLabel("Text"),c);
        c=UiFactory.gridConstraintsCopy(1, 1, 1, 1, 1.0,0.0, GridBagConstraints.HORIZONTAL);
        c.anchor=GridBagConstraints.WEST;
        textField.setColumns(12);
        panel.add(textField,c);
        c=UiFactory.gridConstraintsCopy(0, 2, 1, 1, 0.0,0.0,GridBagConstraints.NONE); panel.add(UiFactory.createLabel("Explanation Text"),c);
        c=UiFactory.gridConstraintsCopy(1, 2, 1, 1, 1.0,0.0, GridBagConstraints.HORIZONTAL);
        c.anchor=GridBagConstraints.WEST;
        explanationField.setColumns(12);
        panel.add(explanationField,c);
        c=UiFactory.gridConstraintsCopy(2, 1, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        // The toughness label is wrapped in HTML so the down-arrow entity renders after the
        // bank-supplied label text.
        c.anchor=GridBagConstraints.WEST;panel.add(UiFactory.createLabel("<html><body>"+quizData.getToughnessLabel()+" &#8595;</body></html>"),c);
        c=UiFactory.gridConstraintsCopy(2, 2, 1, 2, 1.0,0.0, GridBagConstraints.BOTH);
        c.anchor=GridBagConstraints.WEST;
        toughnessList.setVisibleRowCount(2);
        panel.add(new JScrollPane(toughnessList),c);
        c=UiFactory.gridConstraintsCopy(0, 3, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST;panel.add(UiFactory.createLabel("Option Text"),c);
        c=UiFactory.gridConstraintsCopy(1, 3, 1, 1, 1.0,0.0, GridBagConstraints.HORIZONTAL);
        c.anchor=GridBagConstraints.WEST;
        panel.add(optionTextField,c);
        c=UiFactory.gridConstraintsCopy(3, 3, 1, 1, 0.0,0.0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST;panel.add(goButton,c);
        panel.setPreferredSize(new Dimension(650,120));
        return panel;
    }

    /**
     * Appends each toughness and section name to its list model in ascending key order. Only names
     * are stored in the lists, so runSearch has to match names to find ids.
     */
    public void loadFilterLists(BankManager quizData) {
        this.quizData=quizData;

        {
        // Kept in a field because runSearch needs the id-to-level map again when resolving
        // selected names.
        toughnessLevels=(HashMap)quizData.getToughnessLevels().getMap();
        // A TreeSet of the keys sorts them, so a map {3:Hard, 1:Easy} appears as Easy then Hard.
        TreeSet keys=new TreeSet(toughnessLevels.keySet());
        Iterator toughnessIter=keys.iterator();
        while (toughnessIter.hasNext()){
            Integer toughnessID=(Integer)toughnessIter.next();
            ToughnessLevel tl=(ToughnessLevel)toughnessLevels.get(toughnessID);
            ((DefaultListModel)this.toughnessList.getModel()).addElement(tl.getName());
        }
        }
        {
        final HashMap sections=(HashMap)quizData.getSections().getMap();
        TreeSet keys=new TreeSet(sections.keySet());
        Iterator iter=keys.iterator();
        while (iter.hasNext()){
            Object key=iter.next();
            Section section=(Section)sections.get(key);
            ((DefaultListModel)sectionList.getModel()).addElement(section.getName());
        }
        }

    }

    
    /**
     * Queues the search with invokeLater, so it runs on the event thread after the click event has
     * finished processing.
     */
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
            	runSearch();
            }
        });
    }

    @SuppressWarnings("unchecked")
	private void runSearch(){
        int searchType=0;
        Collection copy=null;
        final Object[] choosenSections=this.sectionList.getSelectedValues();
        // With no section selected, every question in the bank is the starting set.
        if (choosenSections!=null&&choosenSections.length>0){
            copy=quizData.getQuestionsForSections(choosenSections);
        }else{
            HashMap questions=(HashMap)quizData.getQuestions().getMap();
            // A fresh ArrayList over the map's values means the removals below never alter the
            // bank's own question map.
            copy=new ArrayList(questions.values());
        }
            
    
        // Turns selected names into ids. For each level, any selected name equal to its name adds
        // its id, so two levels sharing a name both qualify. Example: levels {1:Easy, 2:Hard} with
        // Hard selected gives ids [2], and a question with toughness 1 is dropped.
        final Object[] selectedToughnesses=this.toughnessList.getSelectedValues();
        if (selectedToughnesses!=null&&selectedToughnesses.length>0){
            final ArrayList toughnessIds=new ArrayList(5);
            Iterator toughnessIter=toughnessLevels.values().iterator();
            while (toughnessIter.hasNext()){
                ToughnessLevel tl=(ToughnessLevel)toughnessIter.next();     
                for (int i=0;i<selectedToughnesses.length;i++){
                    Object toughness=selectedToughnesses[i];
                    if (toughness.equals(tl.getName())){
                        toughnessIds.add(tl.getId());
                        break;
                    }
                }
            }
            Iterator iter=copy.iterator();  
            while (iter.hasNext()){
                Question q=(Question)iter.next();
                if (!toughnessIds.contains(q.getToughness())){
                    iter.remove();
                }
            }
        }

        String str=qidField.getText();
        // QID filter is a case-insensitive substring test: input "ab" keeps QID "QAB12".
        if (str!=null&&str.length()>0){
            Iterator iter=copy.iterator();  
            while (iter.hasNext()){
                Question q=(Question)iter.next();
                if (!q.getQid().toLowerCase().contains(str.toLowerCase())){
                    iter.remove();
                }
            }                       
        }


        str=textField.getText();
        // Keeps a question when the text appears in its problem statement or, failing that, in its
        // exhibit. A blank or null exhibit is never searched, so the statement alone decides.
        if (str!=null&&str.length()>0){
            String lowerCaseStr=str.toLowerCase();
            Iterator iter=copy.iterator();
            if (searchType==1){
                final Pattern pattern=Pattern.compile(str);
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    final Matcher matcher=pattern.matcher(q.getProblemstatement());
                    if (!matcher.find()){
                        if (q.getExhibit()!=null&&q.getExhibit().trim().length()>0){
                            final Matcher matcher2=pattern.matcher(q.getExhibit());
                            if (!matcher2.find()){
                                iter.remove();
                            }
                        }else{
                            iter.remove();
                        }
                    }
                }
            }else if (searchType==2){
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    boolean found=q.getProblemstatement().contains(str);
                    if (!found){
                        if (q.getExhibit()==null||q.getExhibit().trim().length()==0){
                            iter.remove();
                        }else if (!q.getExhibit().contains(str)){
                            iter.remove();
                        }
                    }
                }

            }else{
                // Default branch: both sides are lower-cased, so "Loop" matches "for loop".
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    boolean found=q.getProblemstatement().toLowerCase().contains(lowerCaseStr);
                    if (!found){
                        if (q.getExhibit()==null||q.getExhibit().trim().length()==0){
                            iter.remove();
                        }else if (!q.getExhibit().toLowerCase().contains(lowerCaseStr)){
                            iter.remove();
                        }
                    }
                }
            }
        }
        

        str=explanationField.getText();
        // Explanation filter looks only at getExplanation and removes any question whose
        // explanation lacks the text.
        if (str!=null&&str.length()>0){
            String lowerCaseStr=str.toLowerCase();
            Iterator iter=copy.iterator();
            if (searchType==1){
                final Pattern pattern=Pattern.compile(str);
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    final Matcher matcher=pattern.matcher(q.getExplanation());
                    if (!matcher.find()){
                        iter.remove();
                    }
                }
            }else if (searchType==2){
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    boolean found=q.getExplanation().contains(str);
                    if (!found){
                        iter.remove();
                    }
                }
            }else{
                while (iter.hasNext()){
                    Question q=(Question)iter.next();
                    boolean found=q.getExplanation().toLowerCase().contains(lowerCaseStr);
                    if (!found){
                        iter.remove();
                    }
                }
            }
        }

        str=optionTextField.getText();
        // Option filter matches the lower-cased input against each option's statement or short
        // comment, skipping null ones. One matching option is enough to keep the question.
        if (str!=null&&str.length()>0){
            str=str.toLowerCase();
            Iterator iter=copy.iterator();
            while (iter.hasNext()){
                Question q=(Question)iter.next();
                List options=null;
                // Only MCQ, SCQ and FIB questions carry OptionQuestion options; every other type
                // is removed once option text is entered.
                if (q.getType()==QuestionType.MCQ||q.getType()==QuestionType.SCQ||q.getType()==QuestionType.FIB){
                    options=((OptionQuestion)q.getSpecificPart()).getOptions();
                }else{
                    iter.remove();
                    continue;
                }
                Iterator innerIter=options.iterator();
                boolean noMatch=true;
                while (innerIter.hasNext()){
                    ChoiceOption co=(ChoiceOption)innerIter.next();
                    final String optionText=co.getStatement();
                    final String comment=co.getShortcomment();
                    if ((optionText!=null&&optionText.toLowerCase().contains(str))||(comment!=null&&comment.toLowerCase().contains(str))){
                        noMatch=false;
                        break;
                    }                   
                }
                if (noMatch){
                    iter.remove();
                }                   

            }
        }
        // The survivors are copied into a new list before being handed to resultsHolder, whose
        // observers (the navigator) are then notified.
        ArrayList list=new ArrayList(copy);
        resultsHolder.setData(list, NodeKind.QUESTIONS);
        resultsHolder.notifyObservers();
    }
    
    /**
     * Observer callback; the second argument must be a BankManager, whose lists are then reloaded
     * into the filter widgets.
     */
    public void update(Observable arg0, Object arg1) {
        this.loadFilterLists((BankManager)arg1);
    }
    
    
    /**
     * Standalone launcher: builds a bank and user store, creates the panel, fills its lists
     * through update with a null observable, and shows it in a frame.
     */
    public static void launchDemo(String[] args) throws Exception {
    	
    	
    	final BankManager qd=new BankManager("c:\\temp\\scmad.ets",false, null, 2, 0);
        Thread.sleep(5000);
    	App.settings=AppPreferences2.getInstance();
    	final JFrame frame=new JFrame();
    	frame.setTitle("asdf");
    	frame.setSize(400, 400);
    	final StudyDataStore store=new StudyDataStore(qd);
    	store.setUserDataDir("c:\\temp\\empty");
    	final QuestionSearchPanel panel=new QuestionSearchPanel(qd,store);
    	panel.update(null, qd);    	
    	frame.add(panel,BorderLayout.CENTER);
    	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	final JButton button=new JButton("asdf");
    	frame.add(button,BorderLayout.SOUTH);
    	button.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
			}
    		
    	});
    	frame.setVisible(true);
	}
    
    /**
     * All Navigable calls pass straight to the navigator, so the current item and count always
     * reflect the last published search.
     */
    @Override
    public boolean hasNext() {
        return navigator.hasNext();
    }
    @Override
    public boolean hasPrevious() {
        return navigator.hasPrevious();
    }
    @Override
    public Object getNext() {
        return navigator.getNext();
    }
    @Override
    public Object getPrevious() {
        return navigator.getPrevious();
    }
    @Override
    public Object get(int i) {
        return navigator.get(i);
    }
    @Override
    public int getIndex(Object obj) {
        return navigator.getIndex(obj);
    }
    @Override
    public int getCount() {
        return navigator.getCount();
    }
    @Override
    public Object getCurrentObject() {
        return navigator.getCurrentObject();
    }
    @Override
    public int getCurrentIndex() {
        return navigator.getCurrentIndex();
    }



}
