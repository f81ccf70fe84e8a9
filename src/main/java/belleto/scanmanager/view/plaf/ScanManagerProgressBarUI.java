/*
 * Makes progress bars see-through and takes their fill color and framed, padded border from
 * ResourcesManager values. createUI writes those values into the shared UIManager defaults before
 * returning, so they are already there when Swing installs the UI and the base class reads
 * ProgressBar.foreground and ProgressBar.border.
 */
package belleto.scanmanager.view.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerProgressBarUI extends BasicProgressBarUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerProgressBarUI progressBarUI = new ScanManagerProgressBarUI();

        JProgressBar pb = (JProgressBar)c;

        pb.setOpaque(false);

        UIManager.getDefaults().put("ProgressBar.foreground", ResourcesManager.getInstance().getColor("progressBar.foreground"));
        // The outer line border uses the resource color, and the inner empty border adds padding
        // in top, left, bottom, right order.
        UIManager.getDefaults().put("ProgressBar.border", BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("progressBar.border")),
            BorderFactory.createEmptyBorder(
                ResourcesManager.getInstance().getInt("progressBar.borderInsets.top"),
                ResourcesManager.getInstance().getInt("progressBar.borderInsets.left"),
                ResourcesManager.getInstance().getInt("progressBar.borderInsets.bottom"),
                ResourcesManager.getInstance().getInt("progressBar.borderInsets.right")
            )
        ));

        return progressBarUI;
    }
}
