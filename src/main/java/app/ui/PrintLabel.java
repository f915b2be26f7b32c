/*
 * A printer-icon label that prints its target component when clicked. The target may be set after
 * construction, as DndDialog2 does, and a click with no target does nothing. Only the click
 * callback acts; the other mouse callbacks are empty.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

public class PrintLabel extends JLabel implements MouseListener {
  Icon icon = UiFactory.loadIcon("printer.gif");
  private Component target;
  public PrintLabel(Component c){
    this.setIcon(icon);
    this.setToolTipText("Print this view");
    this.addMouseListener(this);
    setTarget(c);
  }

  public void mousePressed(MouseEvent evt){
  }
  public void mouseReleased(MouseEvent evt){
  }
  public void mouseClicked(MouseEvent evt){
    if(getTarget() != null){
      ComponentPrinter.printComponent(getTarget());
    }
  }
  public void mouseEntered(MouseEvent evt){
  }
  public void mouseExited(MouseEvent evt){
  }


	public Component getTarget() { return target; }
	public void setTarget(Component target) { this.target = target; }
}
