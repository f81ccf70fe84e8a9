/*
 * Styles toggle buttons so they are not focusable and show a hand cursor, with colors and a
 * framed, padded border from the ToggleButton resources. The BasicButtonUI base reads
 * Button-prefixed defaults when installing, so createUI stores the toggle button resources under
 * the Button keys. Any later BasicButtonUI install reads those same keys.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerToggleButtonUI extends BasicButtonUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerToggleButtonUI toggleButtonUI = new ScanManagerToggleButtonUI();

        JToggleButton b = (JToggleButton)c;

        // Not focusable, so the button never takes keyboard focus and no focus outline appears.
        b.setFocusable(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        UIManager.getDefaults().put("Button.background", ResourcesManager.getInstance().getColor("ToggleButton.background"));
        UIManager.getDefaults().put("Button.foreground", ResourcesManager.getInstance().getColor("ToggleButton.foreground"));
        // The border is a resource-colored line outside with empty padding inside.
        UIManager.getDefaults().put("Button.border", BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("ToggleButton.border")),
            BorderFactory.createEmptyBorder(
                ResourcesManager.getInstance().getInt("ToggleButton.borderInsets.top"),
                ResourcesManager.getInstance().getInt("ToggleButton.borderInsets.left"),
                ResourcesManager.getInstance().getInt("ToggleButton.borderInsets.bottom"),
                ResourcesManager.getInstance().getInt("ToggleButton.borderInsets.right")
            )
        ));

        return toggleButtonUI;
    }
}
