package belleto.scanmanager.view.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JList.
 */
public class ScanManagerListUI extends BasicListUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerListUI listUI = new ScanManagerListUI();
      // Set color defaults
      UIManager.getDefaults().put("List.background",
            ResourcesManager.getInstance().getColor("List.background"));
      UIManager.getDefaults().put("List.foreground",
            ResourcesManager.getInstance().getColor("List.foreground"));
      UIManager.getDefaults().put("List.selectionBackground",
            ResourcesManager.getInstance().getColor("List.selectionBackground"));
      UIManager.getDefaults().put("List.selectionForeground",
            ResourcesManager.getInstance().getColor("List.selectionForeground"));
      // Set border defaults
      UIManager.getDefaults().put("List.focusCellHighlightBorder",
            BorderFactory.createEmptyBorder());
      // Return the instance
      return listUI;
   }

}
