package belleto.scanmanager.view.plaf;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JPanel.
 */
public class ScanManagerPanelUI extends BasicPanelUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerPanelUI panelUI = new ScanManagerPanelUI();
      // Set background and foreground color defaults
      UIManager.getDefaults().put("Panel.background",
            ResourcesManager.getInstance().getColor("Panel.background"));
      UIManager.getDefaults().put("Panel.foreground",
            ResourcesManager.getInstance().getColor("Panel.foreground"));
      // Return the instance
      return panelUI;
   }

}
