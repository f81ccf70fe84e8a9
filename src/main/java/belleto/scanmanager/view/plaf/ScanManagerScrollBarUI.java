/*
 * Draws scroll bars as a flat track with an inset rectangular thumb and custom arrow buttons.
 * createUI stores the bar colors in the UIManager defaults, which the base class reads when
 * installing. installUI then restyles the arrow buttons the base class has just built, and the
 * paint overrides use the component's background and foreground. Both arrow buttons are
 * ScanManagerArrowButton instances colored with the ScrollBar.foreground resource.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerScrollBarUI extends BasicScrollBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerScrollBarUI scrollBarUI = new ScanManagerScrollBarUI();

        UIManager.getDefaults().put("ScrollBar.background", ResourcesManager.getInstance().getColor("ScrollBar.background"));
        UIManager.getDefaults().put("ScrollBar.foreground", ResourcesManager.getInstance().getColor("ScrollBar.foreground"));

        return scrollBarUI;
    }

    @Override
    public final void installUI(JComponent c)
    {
        // This must run first: the base install creates incrButton and decrButton through
        // createIncreaseButton and createDecreaseButton, and the fields are null before that.
        super.installUI(c);

        incrButton.setBorderPainted(false);
        incrButton.setBackground(c.getBackground());
        decrButton.setBorderPainted(false);
        decrButton.setBackground(c.getBackground());
    }

    @Override
    protected final void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
    {
        // Fills the whole component rather than only trackBounds, and paints nothing at all on a
        // non-opaque bar.
        if(c.isOpaque())
        {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
    }

    @Override
    protected final void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Shrinks the thumb by 2 px on every side. For example, bounds at x 0, y 40, 12 wide and
        // 60 high give a fill at 2, 42 that is 8 by 56.
        int padding = 2;

        g.setColor(c.getForeground());
        if(((JScrollBar)c).getOrientation() == JScrollBar.VERTICAL)
        {
            g.fillRect(thumbBounds.x + padding, thumbBounds.y + padding,
                    thumbBounds.width - 2*padding, thumbBounds.height - 2*padding);
        }
        else
        {
            g.fillRect(thumbBounds.x + padding, thumbBounds.y + padding,
                    thumbBounds.width - 2*padding, thumbBounds.height - 2*padding);
        }
    }

    @Override
    protected final JButton createDecreaseButton(int orientation)
    {
        JButton c = new ScanManagerArrowButton(orientation);
        c.setForeground(ResourcesManager.getInstance().getColor("ScrollBar.foreground"));
        return c;
    }

    @Override
    protected final JButton createIncreaseButton(int orientation)
    {
        JButton c = new ScanManagerArrowButton(orientation);
        c.setForeground(ResourcesManager.getInstance().getColor("ScrollBar.foreground"));
        return c;
    }
}
