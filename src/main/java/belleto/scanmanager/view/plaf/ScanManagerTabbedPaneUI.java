/*
 * Makes tabbed panes transparent, loads their color defaults from ResourcesManager and draws tab
 * borders as single lines. createUI puts the TabbedPane keys into the UIManager defaults before
 * installation, where the base class reads them. paintTabBorder then draws in lightHighlight,
 * which the base class fills from TabbedPane.highlight. The drawing doesn't depend on
 * tabPlacement.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerTabbedPaneUI extends BasicTabbedPaneUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerTabbedPaneUI tabbedPaneUI = new ScanManagerTabbedPaneUI();

        JTabbedPane tp = (JTabbedPane)c;

        tp.setOpaque(false);

        UIManager.getDefaults().put("TabbedPane.contentOpaque", Boolean.FALSE);
        UIManager.getDefaults().put("TabbedPane.tabsOpaque", Boolean.FALSE);

        UIManager.getDefaults().put("TabbedPane.background", ResourcesManager.getInstance().getColor("tabbedPane.background"));
        UIManager.getDefaults().put("TabbedPane.foreground", ResourcesManager.getInstance().getColor("tabbedPane.foreground"));
        UIManager.getDefaults().put("TabbedPane.highlight", ResourcesManager.getInstance().getColor("tabbedPane.highlight"));
        UIManager.getDefaults().put("TabbedPane.light", ResourcesManager.getInstance().getColor("tabbedPane.light"));
        UIManager.getDefaults().put("TabbedPane.shadow", ResourcesManager.getInstance().getColor("tabbedPane.shadow"));
        UIManager.getDefaults().put("TabbedPane.darkShadow", ResourcesManager.getInstance().getColor("tabbedPane.darkShadow"));

        return tabbedPaneUI;
    }

    @Override
    protected final void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
    {
        g.setColor(lightHighlight);

        // Only the first tab gets a left edge; each later tab relies on the right edge of the tab
        // before it.
        if(tabIndex == 0)
        {
            g.drawLine(x, y, x, y + h);
        }
        else
        {
            if(isSelected)
            {
                // A selected later tab gets a 2 px stub down from its top-left corner and a 2 px
                // stub along its bottom-left.
                g.drawLine(x + 2, y, x + 2, y + 2);
                g.drawLine(x, y + h - 2, x + 2, y + h - 2);
            }
        }

        // For example, selected tab 1 at x 100, y 0, 60 wide and 20 high gets a top line from 101
        // to 160 and a right edge at 160 from 0 to 18.
        g.drawLine(x + (tabIndex > 0 ? 1 : 0), y, x + w, y);
        g.drawLine(x + w, y, x + w, y + h - (isSelected ? 2 : 0));
    }
}
