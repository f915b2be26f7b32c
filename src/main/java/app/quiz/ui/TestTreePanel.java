/*
 * Shows the test side of a question bank as a Swing tree: test environments from the
 * StudyDataStore, each holding its test criteria, each of which holds its recorded test runs.
 * Fixed Getting Started and Average Scores nodes come first, and optional Leitner data and
 * progress report nodes come last. rebuildTree fills the shared rootNode before the constructor
 * wraps it in a DefaultTreeModel and a JTree. update then applies ActionRequest notifications,
 * locating parents by name with findEnvironmentNode and findCriteriaNode when it inserts new
 * criteria and runs. getPopupMenu completes a per-kind menu built by createMenuItems and sets item
 * labels and enabled states from the selected node's object.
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
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import app.bank.BankManager;
import app.bank.TestSettings;
import app.bank.TestSpec;
import app.ui.ActionRequest;
import app.ui.NodeKind;
import app.ui.UiFactory;
import study.storage.LeitnerData;
import study.storage.ProgressReport;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

public class TestTreePanel extends TreeNavigator
{

    JTree tree;
    DefaultTreeModel treeModel;
    //HashMap of popups with NodeKind as key
    HashMap popups = new HashMap(6);
    TreeItemRenderer renderer = new TreeItemRenderer();

    JScrollPane scrollPane;
    /**
     * rebuildTree sets the bank as its user object and clears and refills its children in place,
     * so the model built on this node survives rebuilds.
     */
    TestTreeNode rootNode = new TestTreeNode("",NodeKind.ALL,true);

    /**
     * Created once in createMenuItems. openItem and deleteItem join a menu only when getPopupMenu
     * adds them, and their enabled state and createCriteriaItem's label are set per selected node.
     */
    JMenuItem openItem;
    JMenuItem deleteItem;
    JMenuItem createEnvironmentItem;
    JMenuItem createCriteriaItem;
    JMenuItem takeTestItem;
    JMenuItem changeFolderItem;
    JMenuItem expandCollapseItem;

    JMenuItem addToReportItem;
    JMenuItem recomputeItem;

    /**
     * The root must be populated before the model wraps it, and the menu items must exist before
     * the first popup request.
     */
    public TestTreePanel(BankManager bank,StudyDataStore userData)
    {
        super(bank,userData);
        rebuildTree();
        createMenuItems();
        treeModel = new DefaultTreeModel(rootNode);
        tree = UiFactory.createTree(treeModel);
        // The row count rises as rows open, so this loop reaches every level down to the test
        // runs.
        for(int i=0;i<tree.getRowCount();i++){
            tree.expandRow(i);
        }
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
     * Resulting top-level order is Getting Started, Average Scores, one node per environment, then
     * Leitner data and the progress report when they load. Criteria are fetched per environment
     * and runs per environment and criteria pair, so each run sits under the criteria it was
     * recorded for.
     */
    private void rebuildTree(){
        rootNode.setUserObject(bank);
        rootNode.removeAllChildren();
        List testenvs = userData.getTestEnvironments();

        TestTreeNode gs = new TestTreeNode("Getting Started",NodeKind.GETTINGSTARTED,false);
        rootNode.add(gs);

        TestTreeNode scoresNode = new TestTreeNode("Average Scores",NodeKind.AVGSCORES,false);
        rootNode.add(scoresNode);
        
        for(Iterator iter =testenvs.iterator();iter.hasNext();){
            TestSettings testsett = (TestSettings)iter.next();

            //TestEnvironmentNodes
            TestTreeNode testenvnode = new TestTreeNode(testsett,NodeKind.TESTENV,true);
            rootNode.add(testenvnode);
            List criterias = userData.getTestCriterias(testsett);
            for(Iterator iter2 =criterias.iterator();iter2.hasNext();){
                TestSpec crt = (TestSpec)iter2.next();
                TestTreeNode cr = new TestTreeNode(crt,NodeKind.TESTCRITERIA,true);
                testenvnode.add(cr);
                //TestRunNodes
                List testds = userData.getTestRuns(testsett,crt);

                for(Iterator iter3 = testds.iterator();iter3.hasNext();){
                    QuizAttempt t = (QuizAttempt)iter3.next();
                    TestTreeNode n = new TestTreeNode(t,NodeKind.TESTRUN,false);
                    cr.add(n);
                }
            }
            
        }
        
                // If loading the Leitner data fails, the error appears in a dialog and the node is
                // left out, while the rest of the tree still builds.
                LeitnerData ld = null;
                try{
                    ld = userData.getLeitnerData();
                }catch(Exception e){
                    JOptionPane.showMessageDialog(this,e.getMessage(),"ETS Alert", JOptionPane.ERROR_MESSAGE);
                }
                if(ld!=null){
                    TestTreeNode ldnodes = new TestTreeNode(ld,NodeKind.LEITNERDATA,false);
                    rootNode.add(ldnodes);
                }
                //PROGRESS REPORT
            ProgressReport pr1 = null;
                // The progress report is handled the same way: an exception shows its message, and
                // no report node is added.
                try{
                    pr1 = userData.getProgressReport();
                }catch(Exception e){
                    JOptionPane.showMessageDialog(this,e.getMessage(),"ETS Alert", JOptionPane.ERROR_MESSAGE);
                }
                if(pr1!=null){
                    TestTreeNode reportNode = new TestTreeNode(pr1,NodeKind.PROGRESSREPORT,false);
                    rootNode.add(reportNode);
                }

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
     * Returns null for kinds without a menu. The prebuilt menu is not cleared. Because a Swing
     * component has only one parent, appending openItem and deleteItem moves them out of any menu
     * that held them before instead of duplicating them.
     */
    @Override
    public JPopupMenu getPopupMenu(TestTreeNode activenode){
        JPopupMenu menu = (JPopupMenu) popups.get(activenode.type);
        if(menu==null)return menu;
        switch (activenode.type){
         case TESTENV:{
             menu.add(openItem);
             menu.add(deleteItem);
            TestSettings ts = (TestSettings)activenode.getUserObject();
            // createCriteriaItem is enabled only when the environment lets users create tests. For
            // an online environment its label reads Take This Test, otherwise Create New Test
            // Criteria, so one item serves both actions.
            if(ts.isAllowuserstocreatetests())createCriteriaItem.setEnabled(true);
            else createCriteriaItem.setEnabled(false);
            if(ts.isOnline())createCriteriaItem.setText("Take This Test");
            else createCriteriaItem.setText("Create New Test Criteria");
            if(ts.isDeletable())deleteItem.setEnabled(true);
            else deleteItem.setEnabled(false);
            break;
         }
         // A criteria's Delete follows its own deletable flag.
         case TESTCRITERIA:{
             menu.add(openItem);
             menu.add(deleteItem);
             TestSpec ts = (TestSpec)activenode.getUserObject();
             if(ts.isDeletable())deleteItem.setEnabled(true);
             else deleteItem.setEnabled(false);
             break;
         }
         case TESTRUN:
             menu.add(openItem);
             // Test runs can always be deleted, so the shared deleteItem is re-enabled after an
             // environment or criteria may have greyed it out.
             deleteItem.setEnabled(true);
             menu.add(deleteItem);
             break;
         // A progress report offers its prebuilt Recompute item plus Open.
         case PROGRESSREPORT:
             menu.add(openItem);
             break;
         default:
             break;
        }
        
        return menu;
    }
  /**
   * Applies one expanded state to path and every node beneath it, depth first. Children are set
   * before their parent so the parent's own state is applied last.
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
      * Toggles by the given path's current state: open collapses the whole subtree and closed
      * expands it. A null tree or path is ignored.
      */
     @Override
     public void expandPath(TreePath path){
        if(tree==null)return;
        if(path==null)return;
        setSubtreeExpanded(path,!tree.isExpanded(path));

    }
    /**
     * Dispatches on the event string. A changed item with no matching node still refreshes the
     * root's display, while a deleted item with no node is ignored.
     */
    @Override
    public void update(Observable o,Object arg){
        ActionRequest ir = (ActionRequest)o;
        if("changed".equals(arg)){
            TestTreeNode itemnode = rootNode.findNode(ir.getItem());
            if(itemnode!=null){
                if(ir.kind==NodeKind.ALL){
                    rebuildTree();
                    treeModel.nodeStructureChanged(itemnode);
                    for(int i=0;i<tree.getRowCount();i++){
                        tree.expandRow(i);
                    }
                }else treeModel.nodeChanged(itemnode);

            }else{
                 treeModel.nodeChanged(rootNode);
            }

        }else if("deleted".equals(arg)){
            TestTreeNode itemnode = rootNode.findNode(ir.getItem());
            if(itemnode!=null){
                treeModel.removeNodeFromParent(itemnode);
            }

        }else if("created".equals(arg)){
            //created stuff
                switch(ir.kind){
                case TESTENV:{
                    // rebuildTree always adds Getting Started and Average Scores, so the index is
                    // at least 1. For example, with Getting Started, Average Scores, one
                    // environment and a progress report, childCount 4 puts the new environment at
                    // index 3, just before the report.
                    TestTreeNode newnode = new TestTreeNode(ir.getItem(),NodeKind.TESTENV,true);
                    //inserted before the last top-level node
                    treeModel.insertNodeInto(newnode,rootNode,rootNode.getChildCount()-1);
                    // Expanding the root path keeps the top level open so the new environment is
                    // visible.
                    tree.expandPath(new TreePath(treeModel.getPathToRoot(rootNode)));
                    break;
                }
                case TESTCRITERIA:{
                    TestSpec t = (TestSpec)ir.getItem();
                    // The parent environment is matched by name; if none matches, the new criteria
                    // is not shown.
                    TestTreeNode n = findEnvironmentNode(t.getEnvname());
                    if(n!=null){
                        TestTreeNode newnode = new TestTreeNode(t,NodeKind.TESTCRITERIA,true);
                        treeModel.insertNodeInto(newnode,n,n.getChildCount());
                        tree.expandPath(new TreePath(treeModel.getPathToRoot(n)));
                    }
                    break;
                }
                case TESTRUN:{
                    QuizAttempt t = (QuizAttempt)ir.getItem();
                    // A run is placed by its environment name and then by its criteria name under
                    // that environment. If either lookup returns null, the run does not appear in
                    // the view.
                    TestTreeNode testenvnode = findEnvironmentNode(t.getEnvname());
                    if(testenvnode!=null){
                        TestTreeNode critnode = findCriteriaNode(testenvnode,t.getCrtname());
                        if(critnode!=null){
                        TestTreeNode newnode = new TestTreeNode(t,NodeKind.TESTRUN,false);
                        treeModel.insertNodeInto(newnode,critnode,critnode.getChildCount());
                        tree.expandPath(new TreePath(treeModel.getPathToRoot(critnode)));
                        }
                    }
                    break;
                }
                default:
                    break;
                }

        }
    }
    /**
     * Scans only the root's direct children of kind TESTENV and returns the first whose settings
     * name equals envName, or null when none matches.
     */
    public TestTreeNode findEnvironmentNode(String envName){
        int count = rootNode.getChildCount();
        TestTreeNode result =null;
        for(int i=0;i<count;i++){
            TestTreeNode n = (TestTreeNode)rootNode.getChildAt(i);
            if(n.type==NodeKind.TESTENV){
                if(((TestSettings)n.getUserObject()).getName().equals(envName)){
                    result = n;break;
                }
            }
        }
        return result;
    }
    /**
     * Same search one level down: the direct TESTCRITERIA children of testNode, compared by
     * TestSpec name, returning the first match or null.
     */
    public TestTreeNode findCriteriaNode(TestTreeNode testNode,String crtName){
        int count = testNode.getChildCount();
        TestTreeNode result = null;
        for(int i=0;i<count;i++){
            TestTreeNode n = (TestTreeNode)testNode.getChildAt(i);
            if(n.type==NodeKind.TESTCRITERIA){
                if(((TestSpec)n.getUserObject()).getName().equals(crtName)){
                    result = n;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Builds the items with this panel as action listener, then the per-kind menus. The ALL,
     * TESTENV and TESTCRITERIA menus each get their own Expand/Collapse All item, created just
     * before use, so the field ends up holding the one in the TESTCRITERIA menu.
     */
    public void createMenuItems(){
        openItem = new JMenuItem("Open",KeyEvent.VK_O);
        openItem.addActionListener(this);
        deleteItem = new JMenuItem("Delete",KeyEvent.VK_D);
        deleteItem.addActionListener(this);
        createEnvironmentItem = new JMenuItem("Create New Test Environment",KeyEvent.VK_E);
        createEnvironmentItem.addActionListener(this);
        createCriteriaItem = new JMenuItem("Create New Test Criteria",KeyEvent.VK_C);
        createCriteriaItem.addActionListener(this);
        takeTestItem = new JMenuItem("Take This Test",KeyEvent.VK_T);
        takeTestItem.addActionListener(this);

        changeFolderItem = new JMenuItem("Change Work Folder");
        changeFolderItem.addActionListener(this);

        expandCollapseItem = new JMenuItem("Expand/Collapse All");
        expandCollapseItem.addActionListener(this);

        addToReportItem = new JMenuItem("Add to Progress Report");
        addToReportItem.addActionListener(this);
        
        recomputeItem = new JMenuItem("Recompute");
        recomputeItem.addActionListener(this);

        JPopupMenu menu = new JPopupMenu();
        menu.add(createEnvironmentItem);
        menu.add(changeFolderItem);
        menu.add(expandCollapseItem);
        popups.put(NodeKind.ALL,menu);

        menu = new JPopupMenu();
        menu.add(createCriteriaItem);
        expandCollapseItem = new JMenuItem("Expand/Collapse All");
        expandCollapseItem.addActionListener(this);
        menu.add(expandCollapseItem);
        popups.put(NodeKind.TESTENV,menu);

        menu = new JPopupMenu();
        menu.add(takeTestItem);
        expandCollapseItem = new JMenuItem("Expand/Collapse All");
        expandCollapseItem.addActionListener(this);
        menu.add(expandCollapseItem);
        popups.put(NodeKind.TESTCRITERIA,menu);

        // Test runs offer Add to Progress Report, and the progress report offers Recompute;
        // getPopupMenu appends Open and Delete where they apply.
        menu = new JPopupMenu();
        menu.add(addToReportItem);
        popups.put(NodeKind.TESTRUN,menu);

        menu = new JPopupMenu();
        menu.add(recomputeItem);
        popups.put(NodeKind.PROGRESSREPORT,menu);

        
    }
    /**
     * Launcher that applies the system look and feel, loads a bank and a user data directory, and
     * shows this panel and a StudyTreePanel on the same data as two tabs in one frame.
     */
    public static void main(String args[])throws Exception
    {
       UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        BankManager td = new BankManager("c:\\temp\\scmad.ets",false,null,2, 0);

        JFrame  f = new JFrame();

         f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        f.setTitle("asdf");
        f.setSize(400,500);
        StudyDataStore a = new StudyDataStore(td);
        a.setUserDataDir("c:\\temp\\empty");
        TestTreePanel ts = new TestTreePanel(td,a);
        StudyTreePanel ts1 = new StudyTreePanel(td,a);

        JScrollPane jp = new JScrollPane(ts);
        JScrollPane jp1 = new JScrollPane(ts1);

        javax.swing.JTabbedPane tabbedPane = new javax.swing.JTabbedPane();
        tabbedPane.add("Test View",jp);
        tabbedPane.add("Study View",jp1);

        f.getContentPane().add(tabbedPane);

        f.setVisible(true);
    }

}
