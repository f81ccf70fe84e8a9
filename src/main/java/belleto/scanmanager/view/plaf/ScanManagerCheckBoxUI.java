package belleto.scanmanager.view.plaf;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.GuiUtils;

/**
 * This class defines the UI for components of kind JCheckBox.
 */
public class ScanManagerCheckBoxUI extends BasicCheckBoxUI {

   private static final Logger LOGGER = LoggerFactory.getLogger(ScanManagerCheckBoxUI.class);

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(JComponent c) {
      // Create a new instance
      ScanManagerCheckBoxUI checkBoxUI = new ScanManagerCheckBoxUI();
      // Render component background as transparency
      JCheckBox cb = (JCheckBox) c;
      // The checkbox is transparent, so only its icon and text are drawn over the parent.
      cb.setOpaque(false);
      // If either image fails to load, the remaining icon is skipped and the default icon stays.
      // The colour defaults below are still applied.
      try {
         // Set checked & unchecked icons
         cb.setSelectedIcon(new ImageIcon(
               ResourcesManager.getInstance().getImage("CheckBox.selectedIcon")));
         cb.setIcon(new ImageIcon(
               ResourcesManager.getInstance().getImage("CheckBox.unselectedIcon")));
      } catch (IOException e) {
         // The warning has no parent component and is also logged.
         GuiUtils.showWarning(e, null);
         LOGGER.warn(e.getMessage(), e);
      }
      // Set background and foreground defaults
      UIManager.getDefaults().put("CheckBox.background",
            ResourcesManager.getInstance().getColor("CheckBox.background"));
      UIManager.getDefaults().put("CheckBox.foreground",
            ResourcesManager.getInstance().getColor("CheckBox.foreground"));
      // Return the instance
      return checkBoxUI;
   }

}
