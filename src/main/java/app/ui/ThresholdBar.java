/*
 * Shows a vertical progress bar from 0 to 100 with a centered label under it, in a white vertical
 * box. update sets the bar's value and colors it red below the threshold and okColor at or above
 * it. It also puts the tag into the label, shortening very long tags.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
*	represents a progress bar. the colour changes after the threshold. 
 */
public class ThresholdBar extends Box {
	/**
	 * Values outside 0 to 100 are clamped by the bar's range model.
	 */
	JProgressBar progressBar = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
	JLabel label = UiFactory.createLabel("");
	int threshold;
	/**
	 * Static and read on each update, so a change affects every bar updated afterwards.
	 */
	public static Color okColor = new Color(0, 93, 30);

	public ThresholdBar(int threshold) {
		super(BoxLayout.Y_AXIS);
		progressBar.setBackground(Color.white);
		this.threshold = threshold;
		setBackground(Color.white);
		progressBar.setBorder(null);
		progressBar.setBorderPainted(false);
		progressBar.setStringPainted(true);
		progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		add(progressBar);
		add(label);
	}

	public void update(String tag, int value) {
		progressBar.setValue(value);
		// For example, with a threshold of 50, a value of 45 is red and a value of 50 gets
		// okColor.
		if (value < threshold)
			progressBar.setForeground(Color.red);
		else
			progressBar.setForeground(okColor);
		// A tag over 1000 characters is cut to its first 7 characters plus "...", and the full tag
		// goes in the tooltip. Shorter tags go into a 100px HTML table and the tooltip is cleared,
		// so an old tooltip does not stay. A null tag throws NullPointerException.
		if (tag.length() > 1000) {
			label.setToolTipText(tag);
			label.setText(tag.substring(0, 7) + "...");
		} else {
			label
					.setText("<html> <table width=100px>" + tag + "</table></html>");
			label.setToolTipText(null);
		}
	}

	/**
	 * Nine bars with threshold 50 in a horizontal box, with values below and above it. One long
	 * tag is still under 1000 characters, so it is shown in full instead of being cut.
	 */
	public static void demo(String[] args) throws Exception {
		JFrame f = new JFrame();
		f.setTitle("asdf");
		f.setSize(400, 400);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Box b = new Box(BoxLayout.X_AXIS);
		ThresholdBar bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 40);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 90);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 45);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun kasdjhf akjdhsfk asdf kjhasdf kjadhf adfjh '04", 40);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 90);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 45);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 40);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 90);
		b.add(bar);
		bar = new ThresholdBar(50);
		bar.update("18 Jun '04", 45);
		b.add(bar);
		b.add(Box.createHorizontalGlue());
		f.add(new JScrollPane(b));
		f.setVisible(true);
	}
}
