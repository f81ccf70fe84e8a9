/*
 * Supplies a Swing tooltip UI whose colors and line border come from ResourcesManager, by
 * overwriting the shared ToolTip defaults each time an instance is created.
 */
package belleto.scanmanager.view.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Custom tooltip UI.
 */
public class ScanManagerToolTipUI extends BasicToolTipUI {
    @SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent c) {
        final ScanManagerToolTipUI tooltipUI = new ScanManagerToolTipUI();
        // These writes change the global UIDefaults table, so every tooltip installed afterward
        // uses them; they happen before installUI reads these keys.
        UIManager.getDefaults().put("ToolTip.background", ResourcesManager.getInstance().getColor("tooltip.background"));
        UIManager.getDefaults().put("ToolTip.foreground", ResourcesManager.getInstance().getColor("tooltip.foreground"));
        UIManager.getDefaults().put("ToolTip.border", BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("tooltip.border")));
        return tooltipUI;
    }
}
