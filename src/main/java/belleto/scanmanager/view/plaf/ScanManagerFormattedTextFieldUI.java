package belleto.scanmanager.view.plaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JFormattedTextField.
 */
public class ScanManagerFormattedTextFieldUI extends BasicFormattedTextFieldUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerFormattedTextFieldUI formattedTextFieldUI = new ScanManagerFormattedTextFieldUI();
      // Render component background as transparency
      final JFormattedTextField ftf = (JFormattedTextField) c;
      // While the field is not opaque, BasicTextUI skips background painting, so the background
      // default below has no visible effect.
      ftf.setOpaque(false);
      // Set color defaults
      UIManager.getDefaults().put("FormattedTextField.background",
            ResourcesManager.getInstance().getColor("FormattedTextField.background"));
      UIManager.getDefaults().put("FormattedTextField.foreground",
            ResourcesManager.getInstance().getColor("FormattedTextField.foreground"));
      UIManager.getDefaults().put("FormattedTextField.selectionBackground",
            ResourcesManager.getInstance().getColor("FormattedTextField.selectionBackground"));
      UIManager.getDefaults().put("FormattedTextField.selectionForeground",
            ResourcesManager.getInstance().getColor("FormattedTextField.selectionForeground"));
      // The caret colour is set separately because it does not follow the foreground colour.
      UIManager.getDefaults().put("FormattedTextField.caretForeground",
            ResourcesManager.getInstance().getColor("FormattedTextField.caretForeground"));
      // Set border default
      UIManager.getDefaults().put("FormattedTextField.border", BorderFactory.createEmptyBorder());
      // Return the instance
      return formattedTextFieldUI;
   }

}
