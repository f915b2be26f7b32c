package app.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

/**
 * Prints a component across as many pages as its height needs, scaled so its width fills the
 * imageable width of the page.
 */
public class ComponentPrinter implements Printable {

	/** Storage for the Component to be printed. */
	private Component component;

	/**
	* Print a given component.  This is a shorthand method for the
	* traditional three-step printing process.
	* @param c The component to be printed.
	*/
	public static void printComponent(Component c) {
		new ComponentPrinter(c).printWithDialog();
	}

	/**
	* @param component Component to be printed.
	*/
	public ComponentPrinter(Component component) {
		this.component = component;
	}

	/**
	* Displays the standard "Print" dialog, and prints the component
	* if the user presses the "Print" button.
	*/
	public void printWithDialog() {

		// Create a printer job for our component.
		PrinterJob printJob = PrinterJob.getPrinterJob();
		// The job calls print(...) on this object once per page index until it returns
		// NO_SUCH_PAGE.
		printJob.setPrintable(this);

		// Show a print dialog to the user. If the user clicks the
		// print button, then print the component.
		if (printJob.printDialog()) {
			try {
				printJob.print();
			} catch (PrinterException pe) {
				// The failure is written to stdout and also shown to the user; the job is not
				// retried.
				System.out.println("Error printing: " + pe);
				JOptionPane.showMessageDialog(component, "Error printing: " + pe.getMessage(), "ETS Error Message", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	/**
	* Displays the component refered to by this
	* <code>ComponentPrinter</code> instance.
	* @param g The <code>Graphics</code> object to draw
	* 	the image to.
	* @param pageFormat The page format of the page to be painted.
	* @param pageIndex The zero based index of the page to be painted.
	*/
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {

		// We'll need a Graphics2D object to print the component.
		Graphics2D g2 = (Graphics2D) g;

		// Disable double buffering on the component's RepaintManager.
		disableDoubleBuffering(component);

		// Component has no concept of pages and scaling. These may be accomplished
		// by using Graphics2D.translate() and Graphics2D.scale(). 

		// Get the dimensions of the component.
		Dimension d = component.getSize();
		double cWidth = d.width;
		double cHeight = d.height;

		// Get the imageable size of the page.
		double pageHeight = pageFormat.getImageableHeight();

		// Scale the component width to fit the width of the real page.
		double scaleX = pageFormat.getImageableWidth() / cWidth;
		double scaleY = scaleX; // use same scale for each dimension
		// Example: a 400x1000 component on a 500x700 imageable page gives scale 1.25, a scaled
		// height of 1250, and ceil(1250/700) = 2 pages.
		int totalNumPages = (int) Math.ceil(scaleY * cHeight / pageHeight);

		// Make sure not print empty pages.
		if (pageIndex >= totalNumPages) {
			// Double buffering was switched off above whatever the page index, so it is switched
			// back on before returning here too.
			enableDoubleBuffering(component);
			return Printable.NO_SUCH_PAGE;
		} else {

			// Translate coordinate system
			g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			// This runs before scaling, so the offset is in page units. Page 1 of a 700-high page
			// is shifted up by 700 and shows the second slice.
			g2.translate(0, -pageIndex * pageHeight);

			// Scale coordinate system (i.e., ratio between virtual size and actual size)
			g2.scale(scaleX, scaleY);

			// Now we perform our rendering. The component is drawn by calling
			// paint(). Double buffering has been disabled so the component is
			// not drawn into an offscreen Graphics object but is instead
			// painted directly to the Graphics object of the page.
			component.paint(g2);

			// Re-enable doble buffering
			enableDoubleBuffering(component);
			return Printable.PAGE_EXISTS;
		}

	}

	/**
	* Disables double buffering on the specified component.
	* @param c The component whose double buffering is to be disabled.
	*/
	public static void disableDoubleBuffering(Component c) {
		// The RepaintManager is shared by the whole application, so this turns off double
		// buffering for every component, not only c.
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(false);
	}

	/**
	* Re-enables double buffering on the specified component.
	* @param c The component whose double buffering is to be
	* 	re-enabled.
	*/
	public static void enableDoubleBuffering(Component c) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(true);
	}
}
