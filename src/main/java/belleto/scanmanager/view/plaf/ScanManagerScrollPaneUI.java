/*
 * Makes scroll panes borderless and see-through, and sizes and steps their scroll bars from
 * ResourcesManager values, all inside createUI on the pane being installed.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerScrollPaneUI extends BasicScrollPaneUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerScrollPaneUI scrollPaneUI = new ScanManagerScrollPaneUI();

        JScrollPane sp = (JScrollPane)c;

        sp.setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getViewport().setOpaque(false);
        // ScrollBar.thickness sets the horizontal bar's height and the vertical bar's width, and
        // each bar keeps its other preferred dimension. Only the bars the pane holds at this
        // moment are changed.
        sp.getHorizontalScrollBar().setPreferredSize(new Dimension(sp.getHorizontalScrollBar().getPreferredSize().width, ResourcesManager.getInstance().getInt("ScrollBar.thickness")));
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(ResourcesManager.getInstance().getInt("ScrollBar.thickness"), sp.getVerticalScrollBar().getPreferredSize().height));
        // The unit increment is the distance one arrow-button step scrolls, on both bars.
        sp.getHorizontalScrollBar().setUnitIncrement(ResourcesManager.getInstance().getInt("ScrollBar.increment"));
        sp.getVerticalScrollBar().setUnitIncrement(ResourcesManager.getInstance().getInt("ScrollBar.increment"));

        return scrollPaneUI;
    }
}
