/*
 * Shows a read-only HTML table that counts items per section and toughness level, rebuilt from the
 * BankManager passed to update each time the observable fires. Sections are rows and toughness
 * levels are columns, with a total per row and a total row at the bottom. main prints the HTML for
 * a bank loaded from a file.
 */
package app.ui;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import app.bank.BankManager;
import app.bank.Section;
import app.bank.ToughnessLevel;

public class ToughnessReportView extends BasePanel {
	String html;
	JEditorPane editor=UiFactory.createHtmlEditorPane();
	
	public ToughnessReportView(){
		setLayout(new BorderLayout());
		JScrollPane scroller=UiFactory.createScrollPane(editor);
		add(scroller,BorderLayout.CENTER);
		scroller.setBorder(null);
	}

	@Override
	public void update(Observable observable, Object arg){
		html=buildReport((BankManager) arg);				
		editor.setEditable(false);
		editor.setContentType("text/html");
		editor.setText(html);
	}
	
	/**
	 * Opens a dark outer table with one-pixel padding around a white inner table, which draws a
	 * thin frame around the grid; buildReport closes both tables at the end.
	 */
	static String HEADER= "<html>"+
	"<head>" +
	"<style type='text/css'>" +
	".toughtitle{ font-family: Verdana; font-size: 10px; text-align: left; color: #006400; font-weight: bold;}"+
	".sectitle{ font-family: Verdana; font-size: 10px; text-align: left; color: black; font-weight: bold;}"+
	".regular{ font-family: Verdana; font-size: 10px; text-align: center; color: Gray; font-weight: bold;}"+
	".corner{ font-family: Verdana; font-size: 10px; text-align: center; color: maroon; font-weight: bold;}"+
	"</style></head><body bgcolor='#FFFFFF'>"+
	"<table border='0' cellspacing='0' cellpadding='1' bgcolor='#000066'><tr  bgcolor=\"#000066\">"+
	" <td bgcolor=\"#000066\"><table width='100%' border='0' cellspacing='0' cellpadding='0' bgcolor='#FFFFFF'>";
	
	public String buildReport(BankManager bank){
		
		HashMap tmatrix=(HashMap)bank.getToughnessLevels().getValue();
		int nTough=tmatrix.size();
		HashMap sectionMatrix=(HashMap) bank.getSections().getValue();
		HashMap infomatrix=(HashMap) bank.getInfomatrix().getValue();
		
		// The TreeSets order rows and columns by their keys' natural order, so each map's keys
		// must be comparable with one another.
		SortedSet sorted_tmatrix=new TreeSet(tmatrix.keySet());
		SortedSet sorted_sectionMatrix=new TreeSet(sectionMatrix.keySet());		
		// Key -1 adds a row for items with no section; it has no entry in the section map, so its
		// title shows as " --- ".
		sorted_sectionMatrix.add(new Integer(-1));//No section
		StringBuffer html_text=new StringBuffer(HEADER);
		
		html_text.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='corner'>"+ 
				bank.getToughnessLabel()+" &#8594<br>"+bank.getSectionLabel()+" &#8595</td><td class='empty'></td>");
		
		for(Iterator ii=sorted_tmatrix.iterator();ii.hasNext();)	html_text.append("<td nowrap class='toughtitle'>"+((ToughnessLevel)tmatrix.get(ii.next())).getName() +"</td><td class='empty'>&nbsp;&nbsp;</td>");
		html_text.append("<td class='corner'>Total</td><td class='empty'>&nbsp;</td></tr>");
		
		// Each level takes two cells, a value and a spacer, so with 3 levels the rule spans 2*3+3
		// = 9 cells: the title, its spacer, six level cells and the total.
		html_text.append("<tr  bgcolor='#FFFFFF'><td class='empty'></td><td colspan="+(2*nTough+3)+"><hr></td></tr>");
		
		Integer actual;
		int colTotal;
		int rowTotal;
		
		for(Iterator ii=sorted_sectionMatrix.iterator();ii.hasNext();){			
			Object sectKey=ii.next();
			Section sect=(Section) sectionMatrix.get(sectKey);
			html_text.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td nowrap class='sectitle'>"+(sect==null?" --- ":sect.getName())+"<td class='empty'>&nbsp;&nbsp;</td>");						
			rowTotal=0;
			for(Iterator qq=sorted_tmatrix.iterator();qq.hasNext();){
				Object tlKey=qq.next();
	
				// Counts are keyed as section key, underscore, level key, so every key in the
				// no-section row starts with "-1_"; a missing key counts as zero.
				actual=(Integer)infomatrix.get(sectKey+"_"+tlKey);
				if(actual==null) actual=new Integer(0);
				
				rowTotal+=actual.intValue();
				
				html_text.append("<td class='regular'>"+actual+"</td><td class='empty'></td>");
			}
			html_text.append("<td class='regular'>"+rowTotal+"</td></tr>");
		}
		
		html_text.append("<tr  bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td colspan="+(2*nTough+3)+"><hr></td></tr>");
		html_text.append("<tr bgcolor='#FFFFFF'><td class='empty'>&nbsp;</td><td class='sectitle'>Total</td><td class='empty'>&nbsp;&nbsp;</td>");
		int sum=0;
		for(Iterator qq=sorted_tmatrix.iterator();qq.hasNext();){
			Object tlKey=qq.next();
			// Column totals come from the infomatrix entries keyed "_" plus the level key, not
			// from adding up the rows shown above.
			colTotal=(infomatrix.get("_"+tlKey)==null?0:((Integer)infomatrix.get("_"+tlKey)).intValue());			
			html_text.append("<td class='regular'>"+colTotal+"</td><td class='empty'></td>");
			sum+=colTotal;
		}
		html_text.append("<td class='sectitle'>"+sum+"</td></tr></table></td></tr></table></body></html>");
		return html_text.toString();
		
	}


	public static void main(String[] args) throws Exception{
		BankManager bank=new BankManager("C:\\temp\\scmad.ets",false,null,2,0);
		Thread.sleep(5000);
		ToughnessReportView view=new ToughnessReportView();
		System.out.println(view.buildReport(bank));
	}
}
