/*
 * Hosts one DataView in a fixed-size frame above a white strip with OK and RESET buttons. setView
 * swaps the view in the center and sizes the frame from the view's own size, and getData and
 * setData pass straight through to whichever view is current. OK clicks go to the listener given
 * at construction, and RESET clicks reset the current view.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import app.bank.DesignComponent;
import app.bank.DragDropView;

public class DndDialog extends JFrame implements ActionListener {
	/**
	 * Null until setView or setModel runs, so until then getData returns null and setData does
	 * nothing.
	 */
	DataView view;

	Container contentPane;

	JPanel buttonPanel = new JPanel();

	JButton okButton = new JButton("OK");

	JButton resetButton = new JButton("RESET");

	/**
	 * May be null, in which case OK does nothing in this frame's own handler.
	 */
	ActionListener okListener;

	public DndDialog(String title, ActionListener okListener) {
		super(title);
		this.okListener = okListener;
		contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(resetButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setBackground(Color.white);
		setResizable(false);
		okButton.addActionListener(this);
		// OK gets an explicit command, while RESET keeps JButton's default command, its text
		// "RESET", which actionPerformed matches.
		okButton.setActionCommand("DNDVIEW_OK");
		resetButton.addActionListener(this);
	}

	public HashMap getData() {
		if (view != null)
			return view.getData();
		return null;
	}

	public void setData(HashMap dp) {
		if (view != null)
			view.setData(dp);
	}

	public void setView(DataView newView) {
		if (view != null) {
			contentPane.remove(view);
			validate(); //revalidate after removing the old view
		}
		this.view = newView;
		contentPane.add(view, BorderLayout.CENTER);
		// The frame is the view's size plus fixed margins of 6 by 61 and cannot be resized by the
		// user; for example, a 757x250 view gives a 763x311 frame. The view must already have a
		// size when it is passed in, or the frame is only the margins.
		setSize((int) newView.getSize().getWidth() + 6, (int) newView.getSize().getHeight() + 61);
		validate();
	}

	public void setModel(DragDropView model) {
		setView(new DataView(model));
	}

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if ("DNDVIEW_OK".equals(cmd)) {
			if (okListener != null)
				okListener.actionPerformed(ae);
		} else if ("RESET".equals(cmd)) {
			// Expects a view to have been set, since view is used here without a null check.
			view.reset(); //reset the view
		}
	}

	/**
	 * Builds six sample design components shared by two DataViews of different widths and shows
	 * the first one. A second listener on both buttons makes OK show the first view again and
	 * restore its data five seconds later, and makes RESET switch to the second view. Both views'
	 * data is printed before and after each step.
	 */
	public static void demo(String args[]) throws Exception {

		DndDialog testView = new DndDialog("Dnd Questions", null);
		ArrayList list = new ArrayList();
		list.add(new DesignComponent("A", "AAA", "LABEL", 0, 0, 10, 10, false, false, false));
		list.add(new DesignComponent("NonRes", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false));
		list.add(new DesignComponent("C", "", "TEXTFIELD", 15, 10, 10, 50, false, false, false));
		list.add(new DesignComponent("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true));
		list.add(new DesignComponent("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false));
		list.add(new DesignComponent("F", "TargetF", "TARGET", 20, 1, 100, 150, false, true, false));

		final DataView firstView = new DataView(757, 250, null, list);
		final DataView secondView = new DataView(500, 250, null, list);

		// Closing this frame ends the whole JVM.
		testView.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		testView.setView(firstView);
		testView.setVisible(true);

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ("DNDVIEW_OK".equals(e.getActionCommand())) {
					System.out.println("BEFORE displaying dp" + " : " + "DP : " + firstView.getData() + " DP2 : "
							+ secondView.getData());
					final HashMap dp = firstView.getData();
					testView.setView(firstView);
					System.out.println("AFTER displaying dp DP : " + firstView.getData() + " DP2 : "
							+ secondView.getData());
					// The wait runs off the event thread so the click returns at once; setData
					// then runs on this background thread.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(5000);
								firstView.setData(dp);
								System.out.println("AFTER setting dp DP : " + firstView.getData() + " DP2 : "
										+ secondView.getData());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				} else {
					System.out.println("BEFORE displaying dp2" + " : " + "DP : " + firstView.getData() + " DP2 : "
							+ secondView.getData());
					testView.setView(secondView);
					System.out.println("AFTER displaying dp2 DP : " + firstView.getData() + " DP2 : "
							+ secondView.getData());
				}
			}
		};

		// Both buttons already have the frame itself as a listener, so a RESET click resets the
		// current view and also switches to the second view.
		testView.okButton.addActionListener(al);
		testView.resetButton.addActionListener(al);
	}
}
