package app.ui;

import java.awt.CardLayout;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import app.security.App;

/**
 * This component may be used to display some text which may or may not be
 * html.
 *
 */
public class TextPanel extends JPanel {
	JEditorPane htmlPane;

	JTextArea textArea;

	CardLayout cl;

	/**
*	used to cache images inside htmlPane
	 */
	private Hashtable imageCache;

	/**
	 * create an empty TextPanel (showing blank editor pane and empty text area
	 * depending on content)
	 */
	public TextPanel() {
		htmlPane = UiFactory.createHtmlEditorPane();
		textArea = UiFactory.createTextArea();
		cl = new CardLayout();
		htmlPane.setContentType("text/html");
		htmlPane.setEditable(false);
		textArea.setEditable(false);
		setLayout(cl);
		// Card "a" is the HTML pane and "b" the text area. cl.first and cl.last pick them by
		// insertion order.
		add(htmlPane, "a");
		add(textArea, "b");

		htmlPane.setText("");
		textArea.setText("");
		cl.first(this);

	}

	/**
	*	display the text. the user would see the html pane or the text area
	* depending on weather the text is html or plain text. 
	* @param html tells weather the provided text is html or not. if it is
	* false the component tries to determine itself whether the text can be
	* shown as html; otherwise the user would see the text area
	* @param text contains the text that should be displayed
	 */
	public void setContent(String contextKey, boolean html, String text) {
		if (html) {
			// The hidden card is cleared so only the visible one holds text.
			textArea.setText("");
			// The cache is put on the document before setText so images in the new HTML are looked
			// up in it.
			if (imageCache != null)
				htmlPane.getDocument().putProperty("imageCache", imageCache);
			htmlPane.setText(text);
			cl.first(this);
		} else {
			// result[0] is Boolean.TRUE when the text could be converted, and result[1] then holds
			// the HTML.
			Object result[] = App.toHtml(contextKey, text);
			if (Boolean.TRUE.equals(result[0])) {
				textArea.setText("");
				if (imageCache != null)
					htmlPane.getDocument().putProperty("imageCache", imageCache);
				htmlPane.setText((String) (result[1]));
				cl.first(this);
			} else {
				htmlPane.setText("");
				textArea.setText(text);
				cl.last(this);
			}
		}

	}

	public static void demo(String[] args) {
		JFrame f = new JFrame();
		f.setSize(300, 399);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final TextPanel panel = new TextPanel();
		f.getContentPane().add(panel);
		f.setVisible(true);
		new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(2000);
						// setContent is pushed onto the event thread; the outer thread only paces
						// the calls every 2 seconds.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								panel.setContent(null, Math.random() > 0.5,
										"this is plain or html text\r\nanother line<br>another line aksdhf askdh fkajdhf askdujfhak sdfak sdfakdhf akdsjhf aksdfhakds faskdjh fkadjshf aksdjhfaks djfhkadj hfakdas f.");
							}
						});
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	// helper methods to register listeners with both htmlPane and textArea
	public void addMouseListener(MouseListener ml) {
		// The children cover the panel, so listeners go to them. The panel itself never registers
		// the listener.
		htmlPane.addMouseListener(ml);
		textArea.addMouseListener(ml);
	}

	public void setToolTipText(String text) {
		super.setToolTipText(text);
		htmlPane.setToolTipText(text);
		textArea.setToolTipText(text);
	}

	public void removeMouseListener(MouseListener ml) {
		htmlPane.removeMouseListener(ml);
		textArea.removeMouseListener(ml);
	}

	public Hashtable getImageCache() {
		return imageCache;
	}

	public void setImageCache(Hashtable hashtable) {
		imageCache = hashtable;
	}

}
