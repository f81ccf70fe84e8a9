/*
 * Paints tool bars as a filled trapezoid behind their content. createUI sets a ToolBarBorder and
 * the ToolBar.background color from ResourcesManager.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.ToolBarBorder;

public class ScanManagerToolBarUI extends BasicToolBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerToolBarUI toolBarUI = new ScanManagerToolBarUI();

        JToolBar tb = (JToolBar)c;

        tb.setOpaque(false);
        tb.setBorder(new ToolBarBorder());

        UIManager.getDefaults().put("ToolBar.background", ResourcesManager.getInstance().getColor("ToolBar.background"));

        return toolBarUI;
    }

    @Override
    public final void paint(Graphics g, JComponent c)
    {
        // Background is a trapezoid narrowing towards the bottom by the border insets
        Polygon p = new Polygon(
            new int[]{0, c.getBorder().getBorderInsets(c).left, c.getWidth() - c.getBorder().getBorderInsets(c).right, c.getWidth()},
            new int[]{0, c.getHeight(), c.getHeight(), 0},
            4
        );

        g.setColor(c.getBackground());
        g.fillPolygon(p);

        // The fill comes first so the base painting draws over it. The polygon reads the border
        // insets, so it needs the border that createUI sets.
        super.paint(g, c);
    }
}
