/*
 * Paints images from byte data stacked top to bottom with a 2-pixel gap, each with an optional
 * name drawn at its top, or a light grey 10-pixel grid when there are none. setImageData loads a
 * single image without labels, while setExhibits loads several ImageInfo entries together with
 * their names. Both set the preferred size from the images and can have the parent lay out again.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import app.bank.ImageInfo;

/**
 * Panel that paints one or more images stacked vertically, or a grid
 * background when there are no images.
 */
public class ImagePreviewPanel extends JPanel
{
    private ImageIcon[] icons;
    /**
     * The array last passed to setExhibits, returned as it is by getExhibits, including any
     * entries that were skipped.
     */
    private ImageInfo[] exhibits;

    private String[] labels;

    private Dimension defaultSize = new Dimension(100, 200);

    public ImagePreviewPanel()
    {
        setPreferredSize(defaultSize);
    }

    public ImagePreviewPanel(ImageInfo info)
    {
        setImageData(info.getData());
    }

    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int y = 0;
        if (icons == null || icons.length <= 0)
        {
            // if no icons then just draw a "background"
            int width = getSize().width;
            int height = getSize().height;
            g.setColor(Color.lightGray);
            // Grid lines every 10 pixels, starting 10 pixels in, first horizontal and then
            // vertical.
            for (int pos = 10; pos < height; pos += 10)
            {
                g.drawLine(0, pos, width, pos);
            }
            for (int pos = 10; pos < width; pos += 10)
            {
                g.drawLine(pos, 0, pos, height);
            }
        }
        else
        {
            for (int i = 0; i < icons.length; i++)
            {
                // Null slots, which skipped exhibits leave, take no space.
                if (icons[i] != null)
                {
                    icons[i].paintIcon(this, g, 0, y);
                    if (labels != null && labels[i] != null)
                    {
                        // Drawn 10 pixels below the image's top edge, over the image.
                        g.drawString(labels[i], 0, y + 10);
                    }
                    y += icons[i].getIconHeight() + 2;
                }
            }
        }
    }

    /**
     * Sets the image data.
     * If data is null or empty, the preview just displays the background.
     */
    public void setImageData(byte[] data)
    {
        setImageDataAndRefresh(data, true);
    }

    public void setImageDataAndRefresh(byte[] data, boolean refresh)
    {
        // Labels are cleared so that names from earlier exhibits are not drawn over the new image.
        labels = null;
        if (data == null || data.length == 0)
        {
            icons = null;
        }
        else
        {
            icons = new ImageIcon[1];
            icons[0] = new ImageIcon(data);
            // The preferred size becomes the image's own size; for empty data the previous
            // preferred size is kept.
            setPreferredSize(new Dimension(icons[0].getIconWidth(), icons[0].getIconHeight()));
        }
        if (refresh)
        {
            repaint();
            // invalidate plus the parent's validate lay the panel out again at its new preferred
            // size, and repaint redraws it.
            invalidate();
            if (getParent() != null)
            {
                getParent().validate();
            }
        }
    }

    /**
     * Sets the image data to the passed in exhibits.
     * Entries without data are skipped.
     * @param exhibits If data is null or empty, the preview just displays
     * the page lines background.
     */
    public void setExhibits(ImageInfo[] exhibits, boolean refresh)
    {
        this.exhibits = exhibits;
        if (exhibits == null || exhibits.length == 0)
        {
            icons = null;
            setPreferredSize(defaultSize);
        }
        else
        {
            icons = new ImageIcon[exhibits.length];
            labels = new String[exhibits.length];
            int width = 0;
            int height = 0;
            // i advances only for usable entries, so icons and labels fill from the front and
            // skipped entries leave null slots at the end.
            int i = 0;
            for (ImageInfo exhibit : exhibits)
            {
                if (exhibit == null || exhibit.getData() == null || exhibit.getData().length == 0)
                {
                    continue;
                }
                icons[i] = new ImageIcon(exhibit.getData());
                // Width is the widest image and height is the sum of the heights, so images of
                // 50x30 and 80x40 give 80x70.
                width = (icons[i].getIconWidth() > width) ? icons[i].getIconWidth() : width;
                height += icons[i].getIconHeight();
                labels[i] = exhibit.getName();
                i++;
            }
            setPreferredSize(new Dimension(width, height));
        }
        if (refresh)
        {
            repaint();
            invalidate();
            if (getParent() != null)
            {
                getParent().validate();
            }
        }
    }

    private static ImageInfo[] EMPTY = new ImageInfo[0];

    public void setExhibitCollection(Collection coll, boolean refresh)
    {
        // toArray allocates an array the size of the collection; each element must be an
        // ImageInfo, otherwise the copy throws ArrayStoreException.
        setExhibits((ImageInfo[])coll.toArray(EMPTY), refresh);
    }

    public ImageInfo[] getExhibits()
    {
        return exhibits;
    }
}
