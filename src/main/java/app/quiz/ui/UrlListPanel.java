/*
 * Shows a bank's URL entries in a sortable two-column table (id and name) and renders the single
 * selected entry's address as a link in a read-only HTML panel. update pulls the id-to-UrlInfo map
 * out of an ActionRequest and rebuilds a name-sorted list. The table model, the selection listener
 * and getSelectedUrls all index that list. TableSorter can reorder the view, so every view row is
 * translated with toModelIndex before it is used as a list index.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.UrlInfo;
import app.ui.ActionRequest;
import app.ui.TableSorter;
import app.ui.BasePanel;
import app.ui.BaseTableModel;
import app.ui.HtmlEditorPanel;
import app.ui.UiFactory;

import java.awt.BorderLayout;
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
import java.util.Observable;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class UrlListPanel extends BasePanel implements ActionListener,ListSelectionListener {

    
    JTable urlTable;
    UrlTableModel tableModel;
    TableSorter sortingModel;
    ActionRequest urlSource;
    HashMap urlMap;
    ArrayList urls;
    Comparator<UrlInfo> nameComparator;
    JScrollPane tableScroll;
    HtmlEditorPanel urlValuePanel;
    /**
     * View index of the last row shown in the value panel; -1 until a row is picked.
     */
    int selectedRow=-1;
    boolean ready=false;
    
    
    public UrlListPanel() {
        setBackground(Color.white);
        tableModel=new UrlTableModel();
        sortingModel=new TableSorter(tableModel);
        urlTable=UiFactory.createTable(sortingModel);
        sortingModel.setTableHeader(urlTable.getTableHeader());
        urlValuePanel=new HtmlEditorPanel("URL Value",true);
        urlValuePanel.setContent(null,"",false,false);
        urlValuePanel.setEditable(false);
        // Model order is ascending by name; a different model order changes which UrlInfo each
        // model index names.
        nameComparator=new Comparator<UrlInfo>(){
            public int compare(UrlInfo o1, UrlInfo o2) {
                return o1.getName().compareTo(o2.getName());
            }};
        
        tableScroll=new JScrollPane(urlTable);
        tableScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        tableScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);;
        tableScroll.getViewport().setBackground(Color.white);

        urlTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        urlTable.setColumnSelectionAllowed(false);

        urlTable.getSelectionModel().addListSelectionListener(this);
        initLayout();
    }

    private void initLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints c=UiFactory.gridConstraints(0,0,1,1,0,0,GridBagConstraints.NONE);
        c.anchor=GridBagConstraints.WEST;
        add(UiFactory.createLabel("URLs"),c);

        c=UiFactory.gridConstraintsCopy(0,1,2,1,1.0,1.0,GridBagConstraints.BOTH);
        add(tableScroll,c);
        tableScroll.setPreferredSize(new Dimension(400,100));

        c=UiFactory.gridConstraintsCopy(0,2,2,1,1.0,1.0,GridBagConstraints.BOTH);
        add(urlValuePanel,c);
        urlValuePanel.setPreferredSize(new Dimension(400,100));



        // Auto-resize is off so the fixed ID width (30 to 40) and the 300-wide name column hold,
        // and the scroll pane's horizontal bar takes any overflow.
        urlTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);        
        TableColumn column=urlTable.getColumnModel().getColumn(0);
        column.setMinWidth(30);
        column.setMaxWidth(40);
        column.setPreferredWidth(30);

        urlTable.getColumnModel().getColumn(1).setPreferredWidth(300);
        
       
    }


    /**
     * Reacts only to settled changes that leave exactly one selected row differing from the last
     * shown one. Both old and new view rows are converted to model indexes before showUrlValue.
     * Selecting several rows clears the value panel.
     */
    public void valueChanged(ListSelectionEvent e) {
        int[] selectedRows=urlTable.getSelectedRows();
        if (!e.getValueIsAdjusting()&&selectedRows.length==1&&urlTable.getSelectedRow()!=selectedRow){
            int row=urlTable.getSelectedRow();
            if (selectedRow<this.urls.size()){
                showUrlValue(selectedRow==-1?-1:sortingModel.toModelIndex(selectedRow),row==-1?-1:sortingModel.toModelIndex(row));
            }else{
                urlValuePanel.setContent(null,"",false,false);
            }
            selectedRow=row;
        }else if (selectedRows.length>1){
            urlValuePanel.setContent(null,"",false,false);
        }
    }

   
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Only the new row decides what is shown: -1 clears the panel, otherwise the URL goes in as an
     * HTML anchor, e.g. u becomes <html><a href='u'>u</a></html>. A null URL gives an empty
     * string.
     */
    private void showUrlValue(int oldrow, int row){
        if (oldrow==-1){
            if (row==-1){
                
            }else{
                UrlInfo urlInfo=(UrlInfo)urls.get(row);
                String value=urlInfo.getUrl()==null?"":"<html><a href='"+urlInfo.getUrl()+"'>"+urlInfo.getUrl()+"</a></html>";
                urlValuePanel.setContent(null, value, true,false);
            }
        }else{
            if (row==-1){
                urlValuePanel.setContent(null, "", false,false);
            }else{
                UrlInfo urlInfo=(UrlInfo)urls.get(row);
                String value=urlInfo.getUrl()==null?"":"<html><a href='"+urlInfo.getUrl()+"'>"+urlInfo.getUrl()+"</a></html>";
                urlValuePanel.setContent(null, value, true,false);
            }
        }   
    }
    /**
     * The observable must be the ActionRequest holding the id-to-UrlInfo map. The list is rebuilt
     * and name-sorted before the table is told its data changed, so row lookups read the new
     * order.
     */
    public void update(Observable arg0, Object arg1) {
        urlSource=(ActionRequest)arg0;
        urlMap=(HashMap)urlSource.getMap();
        urls=new ArrayList(urlMap.values());
        Collections.sort(urls,nameComparator);
        tableModel.fireTableDataChanged();
    }
    
    /**
     * Converts each selected view row to its model index before reading urls; a HashSet keeps each
     * UrlInfo once.
     */
    public Set getSelectedUrls(){
        final HashSet selected=new HashSet(2);
        final int[] rows=urlTable.getSelectedRows();
        for (int i=0;i<rows.length;i++){
            int rownumber=sortingModel.toModelIndex(rows[i]);
            UrlInfo urlInfo=(UrlInfo)urls.get(rownumber);
            selected.add(urlInfo);
        }
        return selected;
    }

    private class UrlTableModel extends BaseTableModel {

        String[] columnNames={"ID","Name"};
        public UrlTableModel() {
            super();
        }
        
        public String getColumnName(int col){
            return columnNames[col];
        }
        
        /**
         * Row count comes from the map, which matches the urls list size after update; before any
         * update it is 0.
         */
        public int getRowCount() {
            if (urlMap==null){
                return 0;
            }
            return urlMap.size();       
        }
        public int getColumnCount() {
            return 2;
        }
        public Object getValueAt(int row, int col) {
            UrlInfo urlInfo=(UrlInfo)urls.get(row);            
            if (col==0){
                // The id is returned as a string through concatenation.
                return ""+urlInfo.getId();                  
            }
            return urlInfo.getName();
        }
       
    }
    /**
     * Standalone launcher that feeds the bank's URL source into update and shows the panel in a
     * frame.
     */
    public static void launchDemo(String[] args) throws Exception {
        final BankManager qd=new BankManager("c:\\temp\\scmad.ets",false, null, 2, 0);
        final JFrame frame=new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("asdf");
        frame.setSize(400, 400);
        final UrlListPanel panel=new UrlListPanel();
        panel.update(qd.getUrls(),null);
        frame.add(panel,BorderLayout.CENTER);
        frame.setVisible(true);
    }

}
