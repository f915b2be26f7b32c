package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import app.bank.DesignComponent;
import app.bank.DragDropView;

/**
 * The drag and drop answer canvas: the user drags the movable pieces onto the targets and types
 * into the text fields. The answer map holds target name -> value of the piece on it, and
 * text field name -> text typed, as DragDropView's associations are keyed.
 */
public class DataView extends JPanel {
	private Image image;
	private final HashMap targets = new HashMap(); // target name -> TargetLabel
	private final HashMap fields = new HashMap(); // field name -> JTextField
	private final HashMap initialText = new HashMap(); // field name -> its text at the start
	private final HashMap movables = new HashMap(); // DesignComponent -> the piece the user picks up
	private final HashMap placed = new HashMap(); // target name -> piece lying on it
	private final HashMap pieces = new HashMap(); // piece -> its DesignComponent
	private final Dragger dragger = new Dragger();

	public DataView(DragDropView view) {
		this(view.getWidth(), view.getHeight(), view.getImagedata(), view.getComponents());
	}

	public DataView(int width, int height, byte[] imageData, Collection components) {
		setLayout(null);
		setBackground(Color.white);
		setSize(width, height);
		setPreferredSize(new Dimension(width, height));
		if (imageData != null) {
			image = new ImageIcon(imageData).getImage();
		}
		for (Iterator i = components.iterator(); i.hasNext();) {
			DesignComponent dc = (DesignComponent) i.next();
			JComponent c = DesignComponent.createComponent(dc);
			if (c == null) {
				continue;
			}
			c.setBounds(dc.getLocationx(), dc.getLocationy(), c.getPreferredSize().width, c.getPreferredSize().height);
			add(c);
			if (DesignComponent.TARGET.equals(dc.getType())) {
				targets.put(dc.getName(), c);
			} else if (DesignComponent.TEXTFIELD.equals(dc.getType())) {
				fields.put(dc.getName(), c);
				initialText.put(dc.getName(), ((JTextField) c).getText());
			} else if (DesignComponent.MOVABLE.equals(dc.getType())) {
				movables.put(dc, c);
				pieces.put(c, dc);
				c.addMouseListener(dragger);
				c.addMouseMotionListener(dragger);
			}
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}

	/** Lays a copy of the piece on the target, in place of what was there. */
	private void place(String target, DesignComponent dc) {
		unplace(target);
		JComponent t = (JComponent) targets.get(target);
		JComponent piece = DesignComponent.createComponent(dc);
		Dimension d = piece.getPreferredSize();
		piece.setBounds(t.getX(), t.getY(), Math.max(d.width, t.getWidth()), Math.max(d.height, t.getHeight()));
		piece.setOpaque(true);
		piece.setBackground(t.getBackground());
		piece.addMouseListener(dragger);
		piece.addMouseMotionListener(dragger);
		add(piece, 0);
		placed.put(target, piece);
		pieces.put(piece, dc);
		if (!dc.isReusable()) {
			((Component) movables.get(dc)).setVisible(false);
		}
		repaint();
	}

	/** Takes the piece off the target; a piece that is not reusable goes back to its place. */
	private void unplace(String target) {
		Component piece = (Component) placed.remove(target);
		if (piece == null) {
			return;
		}
		remove(piece);
		DesignComponent dc = (DesignComponent) pieces.remove(piece);
		if (!dc.isReusable()) {
			((Component) movables.get(dc)).setVisible(true);
		}
		repaint();
	}

	private String targetAt(Point p) {
		for (Iterator i = targets.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (((Component) e.getValue()).getBounds().contains(p)) {
				return (String) e.getKey();
			}
		}
		return null;
	}

	private String targetOf(Component piece) {
		for (Iterator i = placed.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() == piece) {
				return (String) e.getKey();
			}
		}
		return null;
	}

	public HashMap getAnswers() {
		HashMap answers = new HashMap();
		for (Iterator i = placed.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			answers.put(e.getKey(), ((DesignComponent) pieces.get(e.getValue())).getValue());
		}
		for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String text = ((JTextField) e.getValue()).getText();
			if (text.length() > 0) {
				answers.put(e.getKey(), text);
			}
		}
		return answers;
	}

	/** Shows the given answers; of several values for one target, the first is shown. */
	public void setAnswers(HashMap answers) {
		reset();
		if (answers == null) {
			return;
		}
		for (Iterator i = answers.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Object value = e.getValue();
			if (value instanceof String[]) {
				value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
			}
			if (fields.containsKey(e.getKey())) {
				((JTextField) fields.get(e.getKey())).setText(value == null ? "" : "" + value);
			} else if (targets.containsKey(e.getKey())) {
				for (Iterator m = movables.keySet().iterator(); m.hasNext();) {
					DesignComponent dc = (DesignComponent) m.next();
					if (dc.getValue() != null && dc.getValue().equals(value)) {
						place((String) e.getKey(), dc);
						break;
					}
				}
			}
		}
	}

	public HashMap getData() { return getAnswers(); }
	public void setData(HashMap answers) { setAnswers(answers); }

	/** Takes all pieces off the targets and puts back the fields' first text. */
	public void reset() {
		for (Iterator i = targets.keySet().iterator(); i.hasNext();) {
			unplace((String) i.next());
		}
		for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			((JTextField) e.getValue()).setText((String) initialText.get(e.getKey()));
		}
	}

	/** Moves a piece with the mouse; on release it is laid on the target under the mouse, if any. */
	private class Dragger extends MouseAdapter {
		private Point grab;
		private Point home;

		public void mousePressed(MouseEvent e) {
			grab = e.getPoint();
			home = e.getComponent().getLocation();
			setComponentZOrder(e.getComponent(), 0);
		}

		public void mouseDragged(MouseEvent e) {
			Component c = e.getComponent();
			c.setLocation(c.getX() + e.getX() - grab.x, c.getY() + e.getY() - grab.y);
		}

		public void mouseReleased(MouseEvent e) {
			Component c = e.getComponent();
			Point p = SwingUtilities.convertPoint(c, e.getPoint(), DataView.this);
			c.setLocation(home);
			DesignComponent dc = (DesignComponent) pieces.get(c);
			String from = targetOf(c);
			if (from != null) {
				unplace(from);
			}
			String to = targetAt(p);
			if (to != null) {
				place(to, dc);
			}
		}
	}
}
