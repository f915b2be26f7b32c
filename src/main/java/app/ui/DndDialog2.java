/*
 * Hosts a drag-and-drop question panel in a modal dialog with a row of link buttons beneath it.
 * Callers either pass a ready DataView to setDndPanel or pass a DragDropView to setQuestion, which
 * wraps it, swaps it into the centre and sizes the dialog around it. Answers go in and out as
 * HashMaps through the current panel. The dialog keeps the question and the answers passed to
 * setQuestion, so the two show buttons can later refill the panel with either set. The OK button
 * goes straight to the listener given to the constructor, while Reset and the two show buttons are
 * handled here.
 */
package app.ui;

import app.bank.DesignComponent;
import app.bank.DragDropView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DndDialog2 extends EscapeCloseDialog implements ActionListener{
	DataView dndPanel;
	Container contentPane;
	JPanel buttonPanel = new JPanel();
	JButton okButton;
	JButton resetButton;
	JButton showAnswerButton = UiFactory.createLinkButton("Show Correct Answer");
	JButton showMyAnswerButton = UiFactory.createLinkButton("Show My Answer");
	PrintLabel  printButton = new PrintLabel(null);
	ActionListener okListener;
	JPanel questionPanel = new JPanel();
	/**
	 * Shared by all dialogs; initLayout and applyFont push it onto the dialog, its buttons and
	 * every component in a newly set panel.
	 */
	static Font buttonFont = new Font("Verdana", Font.PLAIN, 10);
	{
		// Runs before either constructor body, so both buttons exist when initLayout styles and
		// wires them.
		okButton = UiFactory.createLinkButton("OK");
		resetButton = UiFactory.createLinkButton("Reset");
	}

	
	/**
	 * Answers given to the last setQuestion call; Show My Answer refills the panel from them, and
	 * this stays null when none were given.
	 */
	private HashMap pendingAnswers;
	private DragDropView question;
	
	public DndDialog2(JDialog owner,String title,ActionListener ok) {
		// Both constructors open the dialog as modal, so setVisible(true) blocks the caller until
		// the dialog is closed.
		super(owner, title, true);
		// Points the print icon at the whole dialog, so a click hands the dialog itself, buttons
		// included, to the printer.
		printButton.setTarget(this);
		initLayout(ok);
	}

	public DndDialog2(JFrame owner,String title,ActionListener ok) {
		super(owner, title, true);
		printButton.setTarget(this);
		initLayout(ok);
	}

	private void initLayout(ActionListener ok) {
		this.setFont(buttonFont);
		this.getContentPane().setFont(buttonFont);
		okButton.setFont(buttonFont);
		resetButton.setFont(buttonFont);
		showMyAnswerButton.setFont(buttonFont);
		showAnswerButton.setFont(buttonFont);
		
		questionPanel.setLayout(new FlowLayout());
		contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(questionPanel,BorderLayout.CENTER);
		
		buttonPanel.setBackground(Color.white);
		buttonPanel.add(okButton);
		buttonPanel.add(resetButton);
		buttonPanel.add(showMyAnswerButton);
		buttonPanel.add(showAnswerButton);
		buttonPanel.add(printButton);
		
		contentPane.add(buttonPanel,BorderLayout.SOUTH);
		
		this.setResizable(false);
		
		
		
		// The fixed action command lets a listener shared with other buttons tell OK apart, as
		// main does.
		okButton.addActionListener(ok);
		okButton.setActionCommand("DNDVIEW_OK");
		resetButton.addActionListener(this);
		showAnswerButton.addActionListener(this);
		showMyAnswerButton.addActionListener(this);

	}
	
	/**
	 * Returns null until a panel has been set; otherwise it returns whatever the current DataView
	 * reports.
	 */
	public HashMap getAnswers(){
		if(dndPanel != null){
			return dndPanel.getAnswers();
		}
		return null;
	}
	
	/**
	 * Without a panel the answers are silently dropped.
	 */
	public void setAnswers(HashMap answers){
		if(dndPanel != null){
			dndPanel.setAnswers(answers);
		}
	}

	public void setDndPanel(DataView dp){
		if(dndPanel != null){
			// The old panel is taken out before the new one is added, so the flow-layout question
			// panel only ever holds one view.
			questionPanel.remove(dndPanel);
			this.validate();
		}
		dndPanel = dp;
		applyFont(dp);
		questionPanel.add(dndPanel);
		// The dialog is sized from the panel's own size plus room for the button row and the
		// window frame: a 757 by 250 panel gives a 763 by 316 dialog. Because the dialog is not
		// resizable, this is the size the user sees.
		this.setSize((int)dp.getSize().getWidth()+6,(int)dp.getSize().getHeight()+66);
		this.validate();
	}
    
    /**
     * Recurses only through JComponent children, so the font reaches nested Swing components but
     * not the contents of plain AWT containers.
     */
    private void applyFont(Component c){
    	c.setFont(buttonFont);
    	if (c instanceof JComponent) {
	        Component children[] = ((JComponent)c).getComponents();
	        for (int i=0; i<children.length; i++) {
	    		applyFont(children[i]);
	    	}
    	}
    }

	public void setQuestion(DragDropView ddView){
		setQuestion(ddView, true, true, null);
	}
	
	public void setQuestion(final DragDropView ddView, boolean canShowAnswer, boolean canShowMyAnswer, final HashMap answers){
		// Each call builds a fresh DataView around ddView, so any answers placed on the previous
		// panel go away with it.
		DataView dv = new DataView(ddView);
		setDndPanel(dv);
		question = ddView;
		this.pendingAnswers = answers;
		showAnswerButton.setEnabled(canShowAnswer);
		showMyAnswerButton.setEnabled(canShowMyAnswer);
		if(answers != null){
			// Filling in the answers is queued on the event thread, so it runs after the events
			// already pending from adding and validating the new panel. The field is read when the
			// task runs, so a later setQuestion call made before then changes which answers are
			// applied.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					setAnswers(pendingAnswers);
				}
			});
		}
	}
	
	
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == okButton){
			if(this.okListener != null) okListener.actionPerformed(e);
		}else if(src == resetButton){
			dndPanel.reset();
		}else if(src == showAnswerButton){
			// Fills the panel with the question's associations, then scans for a value that is a
			// String array of two or more entries. The first such value triggers one information
			// dialog and ends the scan.
			if(question != null && question.getAssociations() != null){
				setAnswers(question.getAssociations());
				//check if there are multiple answers
				Iterator iter = question.getAssociations().values().iterator();
				while(iter.hasNext()){
					Object answer = iter.next();
					if(answer instanceof String[]){
						if(((String[])answer).length > 1){
							JOptionPane.showMessageDialog(this,"There are more than one correct answers for this question. Only one of them is being shown.","ETS Alert",JOptionPane.INFORMATION_MESSAGE);							
							break;
						}
					}
				}

			}
		}else if(src == showMyAnswerButton){
			// Restores the answers that came with setQuestion; if none were given, the click does
			// nothing.
			if(pendingAnswers != null) setAnswers(pendingAnswers);
		}
	}

	/**
	 * Manual harness: two DataViews are built over the same component list, and OK and Reset are
	 * both wired to a listener that switches between them and logs each panel's answers.
	 */
	public static void main(String[] args) throws Exception{
		
    	JFrame f = new JFrame();
    	f.setSize(300,399);
    	f.setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);
    	f.setVisible(true);

		// A null OK listener is passed, so OK reaches only the listener added below.
		final DndDialog2 dialog = new DndDialog2(f,"Dnd Questions",null);
		
		ArrayList data = new ArrayList();
			DesignComponent dc = new DesignComponent("A","AAA","LABEL",0,0,10,10,false,false,false);
			data.add(dc);
			dc = new DesignComponent("NonRes","Non Reusable","MOVABLE",0,0,100,10,true,false,false);
			data.add(dc);
			dc = new DesignComponent("C","","TEXTFIELD",15,10,10,50,false,false,false);			
			data.add(dc);
			dc = new DesignComponent("RES","Reusable","MOVABLE",0,0,200,50,true,false,true);
			data.add(dc);
			
			dc = new DesignComponent("E","TargetE","TARGET",20,1,10,150,false,true,false);
			data.add(dc);
			dc = new DesignComponent("F","TargetF","TARGET",20,1,100,150,false,true,false);
			data.add(dc);

			final DataView dp = new DataView(757,250,null,data);
			final DataView dp2 = new DataView(500,250,null,data);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setDndPanel(dp);
		ActionListener al = new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				String s = ae.getActionCommand();
				if("DNDVIEW_OK".equals(s)){
					System.out.println("BEFORE displaying dp : DP : "+dp.getAnswers()+" DP2 : "+dp2.getAnswers());
					final HashMap map = dp.getAnswers();
					dialog.setDndPanel(dp);
					System.out.println("AFTER displaying dp DP : "+dp.getAnswers()+" DP2 : "+dp2.getAnswers());
					// Re-applies the answers captured before the swap after five seconds, from a
					// background thread rather than the event thread.
					new Thread(){
						public void run(){
							try{
								Thread.sleep(5000);
								dp.setAnswers(map);
								System.out.println("AFTER setting dp DP : "+dp.getAnswers()+" DP2 : "+dp2.getAnswers());
							}catch(InterruptedException ie){
								ie.printStackTrace();
							}
						}
					}.start();
				}else{
					// Any other command, here the Reset button's, swaps in the second panel; the
					// dialog's own handler also resets the current panel on that click.
					System.out.println("BEFORE displaying dp2 : DP : "+dp.getAnswers()+" DP2 : "+dp2.getAnswers());
					dialog.setDndPanel(dp2);
					System.out.println("AFTER displaying dp2 DP : "+dp.getAnswers()+" DP2 : "+dp2.getAnswers());
				}
			}
		};
		dialog.okButton.addActionListener(al);
		dialog.resetButton.addActionListener(al);
		dialog.setVisible(true);
	}

}
