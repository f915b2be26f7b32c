package app.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.function.BooleanSupplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import app.security.App;
import app.security.AppSettings;

/** A convenient wrapper around a JDialog containing the given component
 * with OK and Cancel buttons.
 * Use it for simple data entry from the user.
 * When the OK button is clicked, the dialog will be closed and isConfirmed()
 * returns true.
 * Cancel and close (X) clicks set the result to false and dispose the dialog.
 * This class assumes that its not reused and
 * creates the dialog to be resizable.
 *
 */

public class DialogHelper implements ActionListener {

	private JButton okButton = UiFactory.createLinkButton("OK");
	private JButton cancelButton = UiFactory.createLinkButton("Cancel");

	private JComponent content;
	private boolean confirmed = false;
	private JPanel buttonPanel;
	private JDialog dialog;
	private JLabel titleLabel;
	
	static AppSettings settings = App.settings;

	private DialogHelper(JComponent content) {
		this(content,null);
	}
	
	private DialogHelper(JComponent content, String title) {
		if (title!=null) titleLabel = UiFactory.createLabel(title);
		this.content = content;
		buttonPanel = UiFactory.createFocusPanel();
		GridLayout l = new GridLayout(1,2);
		buttonPanel.setLayout(l);
		okButton.setHorizontalAlignment(SwingConstants.RIGHT);
		
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
	}

	/** Creates a modal dialog with the given component, title and OK-Cancel buttons
	 * located at the bottom.
	 * The dialog will be centered to the window in which parent is located if
	 * parent!=null. 
	 * After the method returns, if user clicks OK, then user will be sure
	 * that the content has been edited. If user clicks Cancel or closes the dialog, then
	 * the user might have edited some of the content but the method will return false.
	 * Returns true if user clicks OK. Returns false if user clicks Cancel
	 * or closes the dialog. This method creates a new
	 * dialog and disposes it when done. 
	 */
	public static boolean showDialog(Component parentComponent,
             JComponent content,
             String title,
             Component parent) {
		// Calls made off the event thread rerun this method there and wait for the answer.
		if (!SwingUtilities.isEventDispatchThread()) return onEventThread(() -> showDialog(parentComponent, content, title, parent));
		DialogHelper helper = new DialogHelper(content);
		JDialog dialog = helper.createDialog(parentComponent,title,parent);
		// Must be set before setVisible, because actionPerformed disposes this field.
		helper.dialog = dialog;
		// The dialog is modal, so this returns only after OK, Cancel, Escape or the close button
		// disposes it.
		dialog.setVisible(true);
        // Remembers where the user left the dialog; createDialog reads these keys back for the
        // next dialog without a parent.
        if (settings!=null) {
            settings.preferences.putInt("inputgetter_x",dialog.getX());
            settings.preferences.putInt("inputgetter_y",dialog.getY());
        }
		return helper.confirmed;
	}

	/** Creates a modal dialog with the given component, title and OK-Cancel buttons
	 * located at the bottom.
	 * A JLabel is created with the given title text and placed at the top of the 
	 * dialog above the content.
	 * The dialog will be centered to the window in which parent is located if
	 * parent!=null.
	 * After the method returns, if user clicks OK, then user will be sure
	 * that the content has been edited. If user clicks Cancel or closes the dialog, then
	 * the user might have edited some of the content but the method will return false.
	 * Returns true if user clicks OK. Returns false if user clicks Cancel,
	 * closes the dialog or if some error occurs. This method creates a new
	 * dialog and disposes it when done. 
	 */
	public static boolean showTitledDialog(Component parentComponent,
            JComponent content, String title, String contentTitle,
            Component parent) {
		if (!SwingUtilities.isEventDispatchThread()) return onEventThread(() -> showTitledDialog(parentComponent, content, title, contentTitle, parent));

		DialogHelper helper = new DialogHelper(content, contentTitle);
		JDialog dialog = helper.createDialog(parentComponent, title, parent);

		// createDialog has already positioned the dialog; this repeats it, clamping the stored
		// position to the screen.
		if (parent!=null) {
			dialog.setLocationRelativeTo(parent);
		}else {
			dialog.setLocation(UiFactory.clampToScreen(settings.preferences.getInt("inputgetter_x", 10),
					                           settings.preferences.getInt("inputgetter_y", 10),
					                           parentComponent));
		}
		helper.dialog = dialog;
		dialog.validate();
		try {
			dialog.setVisible(true);
		} catch(Exception e){
			e.printStackTrace();
		}
        // Only a dialog that was not anchored to parent has its position remembered.
        if (parent==null) {
            settings.preferences.putInt("inputgetter_x",dialog.getLocation().x);
            settings.preferences.putInt("inputgetter_y",dialog.getLocation().y);
        }
		return helper.confirmed;
	}

	/** Runs a dialog call on the event thread and waits for its result, so that the dialog is laid out and shown
	 * there and not on a handler's own thread (which would race the event thread for the AWT tree lock). */
	private static boolean onEventThread(BooleanSupplier call) {
		// A one-element array lets the lambda hand its result back to this thread.
		boolean[] result = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = call.getAsBoolean());
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the result stays false.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// Unchecked failures from the dialog code are rethrown as they were; any other cause
			// yields false.
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
			if (e.getCause() instanceof Error) throw (Error)e.getCause();
		}
		return result[0];
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any source other than the OK button counts as cancel.
		if (e.getSource() == okButton) {
			this.setConfirmed(true);
			dialog.dispose();
		}else {
			this.setConfirmed(false);
			dialog.dispose();
		}
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
	
	private JDialog createDialog(Component parentComponent, String title, Component parent)
	throws HeadlessException {
		Window window = findWindow(parentComponent);
		JDialog dialog;
		// findWindow only returns a Frame or a Dialog, so the cast below holds.
		if (window instanceof Frame) {
			dialog = new EscapeCloseDialog((Frame)window, title, true);
		} else {
			dialog = new EscapeCloseDialog((Dialog)window, title, true);
		}
		JRootPane r = dialog.getRootPane();
		// Pressing Enter triggers OK.
		r.setDefaultButton(okButton);
		Container contentPane = dialog.getContentPane();
		if (titleLabel!=null) contentPane.add(titleLabel,"North");
		contentPane.add(content, "Center");
		contentPane.add(buttonPanel, "South");
		dialog.setResizable(true);
		// When the look and feel can draw its own window decorations, the native frame is removed.
		if (JDialog.isDefaultLookAndFeelDecorated()) {
			boolean supportsWindowDecorations = 
				UIManager.getLookAndFeel().getSupportsWindowDecorations();
			if (supportsWindowDecorations) {
				dialog.setUndecorated(true);
			}
		}
		// Packed before positioning so setLocationRelativeTo works with the final size.
		dialog.pack();
		int x = -1;
		int y = -1;
		// If the preferences cannot be read (for example, settings is null), x and y stay -1 and
		// the dialog is centered on the main frame.
		try{
			x = DialogHelper.settings.preferences.getInt("inputgetter_x", -1);
			y = DialogHelper.settings.preferences.getInt("inputgetter_y", -1);
		} catch(Exception e){
		}
		if (parent == null) {
			// -1,-1 means no stored position; a real stored position of exactly (-1,-1) is treated
			// the same way.
			if (x==-1 && y==-1) {
				dialog.setLocationRelativeTo(MainFrame2.instance);				
			}else{
				dialog.setLocation(UiFactory.clampToScreen(x,y,parentComponent));
			}
		}else {
			dialog.setLocationRelativeTo(parent);
		}
		final JDialog dd = dialog;
		// The close button counts as cancel, like the Cancel button.
		WindowListener wl = new WindowAdapter() {
            private boolean closed = false;
			public void windowClosing(WindowEvent we) {
				setConfirmed(false);
				dd.dispose();
			}        
		};
		dialog.addWindowListener(wl);
		return dialog;
	}
	
	/**
	 * Walks up the parent chain to the first Frame or Dialog. A null component, or a chain that
	 * ends without one, yields the shared root frame of JOptionPane.
	 */
	public static Window findWindow(Component c) throws HeadlessException {
		if (c == null) {
			return JOptionPane.getRootFrame();
		}
		if (c instanceof Frame || c instanceof Dialog) {
			return (Window)c;
		}
		return findWindow(c.getParent());
	}

	/**
	 * Manual demo that prints the dialog result and the edited field values.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setSize(400,400);
		f.setVisible(true);
		JTextField t = new JTextField();
	
		JCheckBox b = new JCheckBox("CheckBox");
		JComboBox ca = new JComboBox(new String[]{"AAA","BBB","CCC","DDD"});

		JPanel p1 = new JPanel();
		Box b0 = new Box(BoxLayout.X_AXIS);
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		b0.add(new JLabel("asdf"));
		b0.add(new JLabel(" "));
		p1.add(b0);
		
		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(t);
		box.add(b);
		box.add(ca);
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		box.add(new JLabel("asdf"));
		box.add(new JLabel(" "));
		p1.add(new JLabel("<html><a href=''>Text</a></html>"));
		p1.add(box);
		JComboBox choice=new JComboBox(new String[]{"AAA","BBB","CCC"});
		p1.add(choice);
		choice.setMaximumRowCount(4);
		// A null contentTitle adds no label; a null parent uses the stored position.
		boolean okClicked = showTitledDialog(f,p1,"Test",null,null);
		System.out.println(okClicked);
		System.out.println(t.getText() + " "+ b.isSelected() +" " + ca.getSelectedItem());
		System.out.println(choice.getSelectedItem());
		f.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt) {
				System.out.println(t.getText() + " "+ b.isSelected() +" " + ca.getSelectedItem());
			}
		});
	}

}
