/*
 * Shows a user's study material for a question bank as a Swing tree: notes, study references and
 * URLs from the StudyDataStore, plus fixed entries for bank details, missed questions and marked
 * questions. rebuildTree fills the shared rootNode and records the category nodes. The constructor
 * then wraps rootNode in a DefaultTreeModel and a JTree. update keeps the model in step with
 * ActionRequest notifications by refreshing, removing or appending nodes. getPopupMenu fills a
 * per-kind menu from menu items that createMenuItems makes once, and the panel itself is
 * registered as the tree's mouse, key and action listener.
 */
package app.quiz.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import app.bank.BankManager;
import app.bank.StudyReference;
import app.bank.UrlInfo;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import app.ui.UiFactory;
import study.storage.Note;
import study.storage.StudyDataStore;

public class StudyTreePanel extends TreeNavigator
{
    JTree tree;
    DefaultTreeModel treeModel;
    //HashMap of popups with NodeKind as key
    HashMap popups = new HashMap(6);
    TreeItemRenderer renderer = new TreeItemRenderer();

    JScrollPane scrollPane;
    /**
     * rebuildTree sets the bank as its user object and clears and refills its children in place,
     * so the model built on this node stays valid across rebuilds.
     */
    TestTreeNode rootNode = new TestTreeNode("",NodeKind.ALL,true);
    /**
     * Category nodes recorded by rebuildTree and used by update as the parents for newly created
     * items, so they must be reassigned on every rebuild.
     */
    TestTreeNode notesNode;
    TestTreeNode urlsNode;
    TestTreeNode studyRefsNode;
    TestTreeNode missedQuestionsNode;
    TestTreeNode markedQuestionsNode;

    /**
     * Items are created once by createMenuItems and moved between popups by getPopupMenu, which
     * also sets removeItem's enabled state for the selected node.
     */
    JMenuItem openItem;
    JMenuItem deleteNoteItem;
    JMenuItem createNoteItem;
    JMenuItem changeFolderItem;
    JMenuItem addItem;
    JMenuItem removeItem;
    JMenuItem expandAllItem;
    JMenuItem expandCollapseItem;

    /**
     * rebuildTree must run before the model is built so the root already holds its children, and
     * createMenuItems must run before any popup is requested.
     */
    public StudyTreePanel(BankManager bank,StudyDataStore userData)
    {
        super(bank,userData);
        rebuildTree();
        createMenuItems();
        treeModel = new DefaultTreeModel(rootNode);
        tree = UiFactory.createTree(treeModel);
        // getRowCount grows as rows open, so the loop also visits rows revealed by earlier
        // expansions; for example, expanding a category with two children adds two rows that later
        // iterations reach, and every level ends up open.
        for(int i=0;i<tree.getRowCount();i++){
            tree.expandRow(i);
        }
        // JTree shows the renderer's tooltips only when it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.setCellRenderer(renderer);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(this);
        tree.addKeyListener(this);
        
        scrollPane = UiFactory.createScrollPane(tree);
        scrollPane.setBorder(null);
        setLayout(new GridBagLayout());
        GridBagConstraints gridConstraints = UiFactory.gridConstraintsCopy(0,0,1,1,1,1,GridBagConstraints.BOTH);
        gridConstraints.anchor=GridBagConstraints.WEST;
        gridConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        
        add(scrollPane,gridConstraints);

    }
    /**
     * Walks the subtree under path depth first and applies one state to every descendant. Children
     * are set before their parent so the parent's own state is applied last. JTree does nothing
     * when asked to expand a leaf.
     */
    public void setSubtreeExpanded(TreePath path,boolean expand){
        TreeNode n = (TreeNode)path.getLastPathComponent();
        if(n.getChildCount()>=0){
            for(Enumeration e=n.children();e.hasMoreElements();){
                TreeNode child = (TreeNode)e.nextElement();
                setSubtreeExpanded(path.pathByAddingChild(child), expand);
            }
        }
        if(expand){
            tree.expandPath(path);
        }else{
            tree.collapsePath(path);
        }
    }
     /**
      * Acts as a toggle: an open path has its whole subtree collapsed, and a closed one has its
      * whole subtree expanded. A null tree or path is ignored, which covers calls made before the
      * constructor has built the tree.
      */
     @Override
     public void expandPath(TreePath path){
        if(tree==null)return;
        if(path==null)return;
        setSubtreeExpanded(path,!tree.isExpanded(path));

    }

    /**
     * Top-level order is My Notes, Study References, URLs, QuestionBank Details, Missed Questions,
     * Marked Questions. Only the first three are filled from userData at build time, and each of
     * their items becomes a node of the matching singular kind.
     */
    private void rebuildTree(){
        rootNode.setUserObject(bank);
        rootNode.removeAllChildren();
                     //USER NOTES
            TestTreeNode mynotes = new TestTreeNode("My Notes",NodeKind.USERNOTES,true);
            rootNode.add(mynotes);
            // getNotes yields an array, so it is wrapped as a List and iterated like the other
            // collections.
            List notes = java.util.Arrays.asList(userData.getNotes());
            
            for(Iterator   iter2 =notes.iterator();iter2.hasNext();){
                Note note = (Note)iter2.next();
                TestTreeNode n = new TestTreeNode(note,NodeKind.USERNOTE,false);
                mynotes.add(n);
            }
            notesNode = mynotes;
            //STUDY REFERENCES
            TestTreeNode studyrefs = new TestTreeNode("Study References",NodeKind.STUDYREFS,true);
            rootNode.add(studyrefs);
            List srefs = userData.getStudyRefs();
            for(Iterator   iter2 =srefs.iterator();iter2.hasNext();){
                StudyReference reference = (StudyReference)iter2.next();
                TestTreeNode n = new TestTreeNode(reference,NodeKind.STUDYREF,false);
                studyrefs.add(n);
            }
            studyRefsNode = studyrefs;
            TestTreeNode urlsnode = new TestTreeNode("URLs",NodeKind.URLS,true);
            rootNode.add(urlsnode);
            List urls = userData.getURLInfos();
            for(Iterator iter2 =urls.iterator();iter2.hasNext();){
                UrlInfo urlInfo = (UrlInfo)iter2.next();
                TestTreeNode n = new TestTreeNode(urlInfo,NodeKind.URL,false);
                urlsnode.add(n);
            }
            urlsNode = urlsnode;
            
            TestTreeNode bankdetailsnode = new TestTreeNode("QuestionBank Details",NodeKind.BANKMETADATA,false);
            rootNode.add(bankdetailsnode);

            TestTreeNode missedQnode = new TestTreeNode("Missed Questions",NodeKind.MISSEDQUESTIONS,false);
            // Missed Questions starts empty here, and update appends MISSEDQUESTION items under it
            // as they are created.
            missedQuestionsNode = missedQnode;
            rootNode.add(missedQnode);
            
            TestTreeNode markedQnode = new TestTreeNode("Marked Questions",NodeKind.MARKEDQUESTIONS,false);
            markedQuestionsNode = markedQnode;
            rootNode.add(markedQnode);

    }
    @Override
    public JTree getTree(){
        return tree;
    }
    /**
     * Every node except the root counts as editable.
     */
    @Override
    public boolean isEditable(TestTreeNode node){
        if(node==rootNode)return false;
        return true;
    }

    /**
     * Returns null for kinds absent from popups. The ALL menu has fixed contents and is returned
     * as it is. Any other menu is emptied and refilled, because one menu object serves two kinds
     * and the shared items move between menus.
     */
    @Override
    public JPopupMenu getPopupMenu(TestTreeNode activenode){

        JPopupMenu menu = (JPopupMenu) popups.get(activenode.type);
        if(menu==null)return menu;
        if(activenode.type==NodeKind.ALL)return menu;
        // A Swing component has only one parent, so adding a shared item here takes it out of
        // whichever popup held it before.
        menu.removeAll();

        if(activenode.type==NodeKind.USERNOTES){
            menu.add(openItem);
            menu.add(createNoteItem);
            menu.add(expandCollapseItem);
        }else if(activenode.type==NodeKind.USERNOTE){
            menu.add(openItem);
            menu.add(createNoteItem);
            menu.add(deleteNoteItem);
        }else if(activenode.type==NodeKind.URLS){
            menu.add(addItem);
            menu.add(expandCollapseItem);
        }else if(activenode.type==NodeKind.STUDYREFS){
            menu.add(addItem);
            menu.add(expandCollapseItem);
        }else if(activenode.type==NodeKind.STUDYREF){
            menu.add(openItem);
            menu.add(addItem);
            menu.add(removeItem);
            menu.add(expandCollapseItem);
            StudyReference sr = (StudyReference)activenode.getUserObject();
            // removeItem is shared by several menus, so its enabled state is reset from the
            // selected object each time. For example, a reference whose isRemovable is false shows
            // Remove greyed out.
            if(sr.isRemovable())removeItem.setEnabled(true);else removeItem.setEnabled(false);
        }else if(activenode.type==NodeKind.URL){
            menu.add(openItem);
            menu.add(addItem);
            menu.add(removeItem);
            UrlInfo url = (UrlInfo)activenode.getUserObject();
            if(url.isRemovable())removeItem.setEnabled(true);else removeItem.setEnabled(false);
        }else if(activenode.type==NodeKind.MISSEDQUESTION){
            menu.add(removeItem);
        }else{
            // The remaining kinds that have a menu (QuestionBank Details, Missed Questions and
            // Marked Questions) offer only Open.
            menu.add(openItem);
        }
        return menu;
    }

    /**
     * Receives an ActionRequest and a string naming the event: changed, deleted or created. Other
     * strings are ignored. For changed and deleted, nothing happens unless findNode locates a node
     * holding the item.
     */
    @Override
    public void update(Observable o,Object arg){
        ActionRequest ir = (ActionRequest)o;
        if("changed".equals(arg)){
            TestTreeNode itemnode = rootNode.findNode(ir.getItem());
            if(itemnode!=null){
                // A change of kind ALL rebuilds every child of rootNode in place, so the model is
                // told the structure changed and all rows are opened again, as in the constructor.
                // Any other kind only repaints that node.
                if(ir.kind==NodeKind.ALL){
                    rebuildTree();
                    treeModel.nodeStructureChanged(itemnode);
                    for(int i=0;i<tree.getRowCount();i++){
                        tree.expandRow(i);
                    }
                }else treeModel.nodeChanged(itemnode);
                
            }

        }else if("deleted".equals(arg)){
            TestTreeNode itemnode = rootNode.findNode(ir.getItem());
            if(itemnode!=null){
                treeModel.removeNodeFromParent(itemnode);
            }

        }else if("created".equals(arg)){
            //created stuff
                switch(ir.kind){
                // Created items are appended as the last child of their category node. Kinds other
                // than the four below, such as bank details, leave the tree unchanged.
                case USERNOTE:{
                    TestTreeNode newnode = new TestTreeNode(ir.getItem(),NodeKind.USERNOTE,true);
                    treeModel.insertNodeInto(newnode,notesNode,notesNode.getChildCount());
                    break;
                }
                case URL:{
                    TestTreeNode newnode = new TestTreeNode(ir.getItem(),NodeKind.URL,true);
                    treeModel.insertNodeInto(newnode,urlsNode,urlsNode.getChildCount());
                    break;
                }
                case STUDYREF:{
                    TestTreeNode newnode = new TestTreeNode(ir.getItem(),NodeKind.STUDYREF,true);
                    treeModel.insertNodeInto(newnode,studyRefsNode,studyRefsNode.getChildCount());
                    break;
                }
                case MISSEDQUESTION:{
                    TestTreeNode newnode = new TestTreeNode(ir.getItem(),NodeKind.MISSEDQUESTION,true);
                    treeModel.insertNodeInto(newnode,missedQuestionsNode,missedQuestionsNode.getChildCount());
                    break;
                }
                default:
                    break;
                }

        }
    }
    /**
     * Builds each item once with this panel as action listener and registers the per-kind popups.
     * Only the ALL menu is filled here; the others start empty and getPopupMenu fills them. The
     * second JMenuItem argument sets the mnemonic key.
     */
    public void createMenuItems(){
        addItem = new JMenuItem("Add",KeyEvent.VK_A);
        addItem.addActionListener(this);
        removeItem = new JMenuItem("Remove",KeyEvent.VK_R);
        removeItem.addActionListener(this);

        openItem = new JMenuItem("Open",KeyEvent.VK_O);
        openItem.addActionListener(this);

        deleteNoteItem = new JMenuItem("Delete this Note",KeyEvent.VK_D);
        deleteNoteItem.addActionListener(this);
        createNoteItem = new JMenuItem("Create New Note",KeyEvent.VK_E);
        createNoteItem.addActionListener(this);

        changeFolderItem = new JMenuItem("Change Work Folder");
        changeFolderItem.addActionListener(this);

        expandAllItem = new JMenuItem("Expand/Collapse All");
        expandAllItem.addActionListener(this);
        
        expandCollapseItem = new JMenuItem("Expand/Collapse All");
        expandCollapseItem.addActionListener(this);

        JPopupMenu menu = new JPopupMenu();
        popups.put(NodeKind.USERNOTES,menu);

        menu = new JPopupMenu();
        popups.put(NodeKind.USERNOTE,menu);

        // One menu object serves both category kinds here, and the next one serves both leaf
        // kinds.
        menu = new JPopupMenu();
        popups.put(NodeKind.STUDYREFS,menu);
        popups.put(NodeKind.URLS,menu);

        menu = new JPopupMenu();
        popups.put(NodeKind.STUDYREF,menu);
        popups.put(NodeKind.URL,menu);

        menu = new JPopupMenu();
        popups.put(NodeKind.BANKMETADATA,menu);

        menu = new JPopupMenu();
        menu.add(changeFolderItem);
        menu.add(expandAllItem);
        popups.put(NodeKind.ALL,menu);

        menu = new JPopupMenu();
        popups.put(NodeKind.MISSEDQUESTIONS,menu);

        menu = new JPopupMenu();
        popups.put(NodeKind.MISSEDQUESTION,menu);
        
        menu = new JPopupMenu();
        popups.put(NodeKind.MARKEDQUESTIONS,menu);

    
    }
     /**
      * Standalone launcher that loads a bank file and a user data directory, then shows this panel
      * alone in a frame that exits the JVM when closed.
      */
     public static void main(String args[])throws Exception
    {
      
        BankManager td = new BankManager("C:\\works\\netbeanprojects\\ETSGUI\\test.ets",false,null,2,0);
        

        JFrame  f = new JFrame();

         f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        f.setTitle("asdf");
        f.setSize(400,500);
        StudyDataStore a = new StudyDataStore(td);
        a.setUserDataDir("c:\\temp\\empty");
        StudyTreePanel ts = new StudyTreePanel(td,a);
        
        JScrollPane jp = new JScrollPane(ts);

        f.getContentPane().add(jp);

        f.setVisible(true);
    }


}
