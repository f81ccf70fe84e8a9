/*
 * Paints a separator as one vertical line down the middle of the component, with its color put
 * into the Separator.foreground default before installation.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerSeparatorUI extends BasicSeparatorUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerSeparatorUI separatorUI = new ScanManagerSeparatorUI();

        UIManager.getDefaults().put("Separator.foreground", ResourcesManager.getInstance().getColor("separator.foreground"));

        return separatorUI;
    }

    @Override
    public final void paint(Graphics g, JComponent c)
    {
        // No color is set here, so the line uses the color the graphics arrives with. For example,
        // a width of 9 gives x = 4.
        g.drawLine(c.getWidth()/2, 0, c.getWidth()/2, c.getHeight());
    }
}
