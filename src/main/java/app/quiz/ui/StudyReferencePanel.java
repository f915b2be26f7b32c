/*
 * Lists study references in a sortable two-column table (id and name) above a read-only HTML
 * viewer that shows the text of the single selected reference. update receives the reference map
 * from an ActionRequest, rebuilds the list sorted by name and refreshes the table. Selection
 * events convert the sorter's view rows to model rows before indexing that list. The select and
 * get methods translate between reference objects and table rows in the same way.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.StudyReference;
import app.ui.TableSorter;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.DialogHelper;
import app.ui.HtmlEditorPanel;
import app.ui.UiFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class StudyReferencePanel
    extends BasePanel
    implements ActionListener,ListSelectionListener
{
    JTable referenceTable;
    ReferenceTableModel tableModel;
    TableSorter sorter;
    /**
     * referenceMap gives the row count, and references, built from its values and sorted by name,
     * gives the row contents; update sets both together, so the two always have the same size.
     */
    HashMap referenceMap;
    ArrayList references;
    Comparator referenceOrder;
    JScrollPane scrollPane;
    HtmlEditorPanel textArea;
    /**
     * View row last shown in the viewer, or -1 when none; lets valueChanged ignore a repeated
     * event for the same row.
     */
    int lastSelectedRow =-1;

    public StudyReferencePanel()
    {
        setBackground(Color.white);
        tableModel = new ReferenceTableModel();
        sorter = new TableSorter(tableModel);
        referenceTable = UiFactory.createTable(sorter);
        sorter.setTableHeader(referenceTable.getTableHeader());

        textArea = new HtmlEditorPanel("Reference",true);
        textArea.setEditable(false);
        textArea.setContent(null , "",false, false);
        // Orders by name with String.compareTo, which is case-sensitive, so upper-case names sort
        // before lower-case ones.
        referenceOrder    = new Comparator()
                          {
                            public int compare(Object o , Object o1)
                            {
                                return ((StudyReference)o).getName().compareTo(((StudyReference)o1).getName());
                            }
                          };
        scrollPane = new JScrollPane(referenceTable);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setBackground(Color.white);

        referenceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        referenceTable.setColumnSelectionAllowed(false);
        referenceTable.getSelectionModel().addListSelectionListener(this);

        buildLayout();

    }

    private void buildLayout()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = UiFactory.gridConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                          GridBagConstraints.NONE);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(UiFactory.createLabel("Study References"),gridBagConstraints);

        GridBagConstraints gridBagConstraints2 = UiFactory.gridConstraintsCopy(0, 1, 2, 1, 1.0, 1.0,
                                                                           GridBagConstraints.BOTH);
        add(scrollPane,gridBagConstraints2);
        scrollPane.setPreferredSize(new Dimension(400,100));
        GridBagConstraints gridBagConstraints3 = UiFactory.gridConstraintsCopy(0, 2, 2, 1, 1.0, 1.0,
                                                                               GridBagConstraints.BOTH);
        add(textArea,gridBagConstraints3);
        textArea.setPreferredSize(new Dimension(400,100));

        // With auto resize off, the columns keep these widths and the horizontal scroll bar
        // appears when they are wider than the view: the id column stays between 30 and 40 pixels,
        // and the name column starts at 300.
        referenceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn column1 = referenceTable.getColumnModel().getColumn(0);
        column1.setMinWidth(30);
        column1.setMaxWidth(40);
        column1.setPreferredWidth(30);
         referenceTable.getColumnModel().getColumn(1).setPreferredWidth(300);

    }

    /**
     * Events that are still adjusting are ignored for zero or one selected rows. One selected row
     * shows that reference; no selection clears the viewer; several selected rows clear it and
     * reset lastSelectedRow to -1, so a later single selection is treated as a fresh one.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        int [] selectedRows      = referenceTable.getSelectedRows();
        int     currSelection = -1;
        if(!e.getValueIsAdjusting()&&selectedRows.length==1)
        {
            currSelection = referenceTable.getSelectedRow();
            if(currSelection == lastSelectedRow)
                return;
            // view rows are converted to model rows before looking up the reference
            if(lastSelectedRow<references.size())
            {
                showReference(lastSelectedRow == -1 ? -1 : sorter.toModelIndex(lastSelectedRow),
                              currSelection == -1 ? -1 : sorter.toModelIndex(currSelection));
            }
            else
            {
                textArea.setContent(null , "",false,false);

            }
            lastSelectedRow  = currSelection;
        }
        else if (!e.getValueIsAdjusting()&&selectedRows.length==0)
        {
            currSelection = -1;
            if(currSelection == lastSelectedRow)
                return;
            if(lastSelectedRow<references.size())
            {
                showReference(lastSelectedRow == -1 ? -1 : sorter.toModelIndex(lastSelectedRow),
                              -1);
            }
            else
            {
                textArea.setContent(null , "",false,false);

            }
            lastSelectedRow  = currSelection;
        }
        else if(selectedRows.length>1)
        {
           textArea.setContent(null , "",false,false);
           lastSelectedRow = -1;
        }

    }

    public void actionPerformed(ActionEvent e)
    {
    }

    /**
     * oldrow only matters when row is -1: with no previous row nothing changes, and with one the
     * viewer is emptied. Any other row shows that reference's data converted to a String, or an
     * empty string when it has no data.
     */
    private void showReference(int oldrow,int row)
    {
        if(oldrow==-1)
        {
            if(row!=-1)
            {
                StudyReference t = (StudyReference)references.get(row);
                String text =  (t.getData() ==null) ?"":(new String(t.getData()));
                textArea.setContent( null , text ,true,false);
            } 
        }
        else
        {
            if(row!=-1)
            {
                StudyReference t = (StudyReference)references.get(row);
               String text = (t.getData() == null)? "":(new String(t.getData()));
               textArea.setContent( null , text ,true,false);
            }
            else
            {
                textArea.setContent( null , "",true,false);
            }
        }

    }

    public void update(Observable obs,Object obj)
    {
        // Expects the observable to be an ActionRequest whose map values are StudyReference
        // objects.
        referenceMap = (HashMap)((app.ui.ActionRequest)obs).getMap();
        references   = new ArrayList(referenceMap.values());
        Collections.sort(references , referenceOrder);
        // Tells the sorter and the table that the whole data set changed, so rows are read again
        // from the new list.
        tableModel.fireTableDataChanged();
    }

    /**
     * Adds each reference's row to the current selection without clearing it. The row is found
     * with indexOf, which uses StudyReference equals, and is converted from a model index to a
     * view index because the table may be sorted.
     */
    public void selectReferences(Set referenceSet)
    {
        if(referenceSet == null)
            return;
        Iterator iter     = referenceSet.iterator();
        while(iter.hasNext())
        {
            StudyReference studyReference = (StudyReference)iter.next();
            int         row    = references.indexOf(studyReference);
            int         viewRow = sorter.toViewIndex(row);
            referenceTable.getSelectionModel().addSelectionInterval(viewRow,viewRow);

        }

    }

    /**
     * Same as the Set version but takes an array; the parameter hides the field, so the list is
     * reached as this.references.
     */
    public void selectReferences(StudyReference[] references)
    {
         if(references == null)
            return;
        for(int k=0;k<references.length;k++)
        {
            StudyReference studyReference = references[k];
            int         row    = this.references.indexOf(studyReference);
            int         viewRow = sorter.toViewIndex(row);
            referenceTable.getSelectionModel().addSelectionInterval(viewRow,viewRow);
        }

    }

    /**
     * Maps each selected view row back to its model row; the set holds each selected reference
     * once and is empty when nothing is selected.
     */
    public Set getSelectedReferences()
    {
        HashSet selectedReferenceSet = new HashSet(2);
        int [] s = referenceTable.getSelectedRows();
        for(int x :s)
        {
           int row    = sorter.toModelIndex(x);
           selectedReferenceSet.add(references.get(row));
        }
        return selectedReferenceSet;
    }
    
    /**
     * Manual check: creates a bank, shows the panel in a dialog, and on confirm prints the
     * selected references before exiting. No update call is made here, so the table starts with no
     * rows.
     */
    public static void main(String[] args) throws Exception
    {
        new BankManager("asdf",true,null,2,0);
        JFrame jframe = new JFrame();
        jframe.setTitle("asdf");
        jframe.setSize(400,400);
        StudyReferencePanel referenceTab = new StudyReferencePanel();
        if (DialogHelper.showDialog(jframe, referenceTab, "StudyReference" ,null))
        {
            Set s = referenceTab.getSelectedReferences();
            System.out.println(s);
        }
        System.exit(0);
    }
    private class ReferenceTableModel extends BaseTableModel
    {
        String[] columnNames  =  {"ID","Name"};

        public ReferenceTableModel()
        {

        }

        public String getColumnName(int columnIndex)
        {
            return columnNames[columnIndex];
        }

        public int getRowCount()
        {
            return (referenceMap == null) ? 0:referenceMap.size();
        }

        public int getColumnCount()
        {
            return 2;
        }

        /**
         * The id is returned as a String, and the name is returned as it is.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            StudyReference studyReference = (StudyReference)references.get(rowIndex);
            if(columnIndex==0)
                return ""+studyReference.getId();
            else
                return studyReference.getName();

        }

    }

}
