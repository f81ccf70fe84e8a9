/*
 * Makes text fields transparent and puts their colors and a framed, padded border into the shared
 * TextField defaults from ResourcesManager. Everything happens in createUI, before Swing installs
 * the UI, so the base install reads these values. Because the defaults are global, every text
 * field installed later also picks them up.
 */
package belleto.scanmanager.view.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerTextFieldUI extends BasicTextFieldUI
{
    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerTextFieldUI textFieldUI = new ScanManagerTextFieldUI();

        JTextField tf = (JTextField)c;

        // Because the field is transparent, the base class does not fill the background color
        // behind the text.
        tf.setOpaque(false);
        UIManager.getDefaults().put("TextField.background", ResourcesManager.getInstance().getColor("TextField.background"));
        UIManager.getDefaults().put("TextField.foreground", ResourcesManager.getInstance().getColor("TextField.foreground"));
        UIManager.getDefaults().put("TextField.selectionBackground", ResourcesManager.getInstance().getColor("TextField.selectionBackground"));
        UIManager.getDefaults().put("TextField.selectionForeground", ResourcesManager.getInstance().getColor("TextField.selectionForeground"));
        UIManager.getDefaults().put("TextField.caretForeground", ResourcesManager.getInstance().getColor("TextField.caretForeground"));
        // The border has a line in the resource color outside and empty padding inside, in top,
        // left, bottom, right order.
        UIManager.getDefaults().put("TextField.border", BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("TextField.border")),
            BorderFactory.createEmptyBorder(
                ResourcesManager.getInstance().getInt("TextField.borderInsets.top"),
                ResourcesManager.getInstance().getInt("TextField.borderInsets.left"),
                ResourcesManager.getInstance().getInt("TextField.borderInsets.bottom"),
                ResourcesManager.getInstance().getInt("TextField.borderInsets.right")
            )
        ));

        return textFieldUI;
    }
}
