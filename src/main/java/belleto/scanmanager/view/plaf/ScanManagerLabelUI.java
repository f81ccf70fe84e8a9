package belleto.scanmanager.view.plaf;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JLabel.
 */
public class ScanManagerLabelUI extends BasicLabelUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerLabelUI labelUI = new ScanManagerLabelUI();
      // Render component background as transparency
      final JLabel l = (JLabel) c;
      // Labels are transparent. Label.background shows only if a label is later made opaque. These
      // defaults apply to this label because installUI reads them after createUI.
      l.setOpaque(false);
      // Set background and foreground defaults
      UIManager.getDefaults().put("Label.background",
            ResourcesManager.getInstance().getColor("Label.background"));
      UIManager.getDefaults().put("Label.foreground",
            ResourcesManager.getInstance().getColor("Label.foreground"));
      // Return the instance
      return labelUI;
   }

}
