package belleto.scanmanager.view.plaf;

import java.awt.Image;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.ContentBorder;
import belleto.scanmanager.view.gui.GuiUtils;

/**
 * This class defines the UI for components of kind JOptionPane.
 */
public class ScanManagerOptionPaneUI extends BasicOptionPaneUI {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(ScanManagerOptionPaneUI.class);

   /**
    * Option pane question icon.
    */
   private static final Image QUESTIONICON;

   /**
    * Option pane information icon.
    */
   private static final Image INFORMATIONICON;

   /**
    * Option pane error icon.
    */
   private static final Image ERRORICON;

   /**
    * Option pane warning icon.
    */
   private static final Image WARNINGICON;

   /**
    * Loads the option pane icons once for all instances.
    */
   static {
      // Temporaries are used because each static final field must be assigned exactly once, after
      // the try block.
      Image questionIcon = null;
      Image informationIcon = null;
      Image errorIcon = null;
      Image warningIcon = null;
      // If one image fails, it and every image after it stay null; images read before the failure
      // are kept.
      try {
         questionIcon = ResourcesManager.getInstance()
               .getImage("OptionPane.questionIcon");
         informationIcon = ResourcesManager.getInstance()
               .getImage("OptionPane.informationIcon");
         errorIcon = ResourcesManager.getInstance()
               .getImage("OptionPane.errorIcon");
         warningIcon = ResourcesManager.getInstance()
               .getImage("OptionPane.warningIcon");
      } catch (IOException e) {
         // This runs during class initialisation, so the warning appears the first time any option
         // pane UI is created.
         GuiUtils.showWarning("Error while reading option pane icons: "
               + e.getMessage(), e, null);
         LOGGER.warn("Error while reading option pane icons: " + e.getMessage(),
               e);
      }
      QUESTIONICON = questionIcon;
      INFORMATIONICON = informationIcon;
      ERRORICON = errorIcon;
      WARNINGICON = warningIcon;
   }

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(JComponent c) {
      // Create a new instance
      ScanManagerOptionPaneUI optionPaneUI = new ScanManagerOptionPaneUI();
      // Set the background, foreground and message foreground defaults
      UIManager.getDefaults().put("OptionPane.background",
            ResourcesManager.getInstance().getColor("OptionPane.background"));
      UIManager.getDefaults().put("OptionPane.foreground",
            ResourcesManager.getInstance().getColor("OptionPane.foreground"));
      // The message text reuses the OptionPane.foreground resource rather than a key of its own.
      UIManager.getDefaults().put("OptionPane.messageForeground",
            ResourcesManager.getInstance().getColor("OptionPane.foreground"));
      // Set option pane icons defaults; an icon that could not be read is left out
      UIManager.getDefaults()
            .put("OptionPane.questionIcon", QUESTIONICON == null ? null : new ImageIcon(QUESTIONICON));
      UIManager.getDefaults().put("OptionPane.informationIcon",
            INFORMATIONICON == null ? null : new ImageIcon(INFORMATIONICON));
      UIManager.getDefaults().put("OptionPane.errorIcon", ERRORICON == null ? null : new ImageIcon(ERRORICON));
      UIManager.getDefaults().put("OptionPane.warningIcon",
            WARNINGICON == null ? null : new ImageIcon(WARNINGICON));
      // Set border defaults
      final int borderInsets = 5;
      // The border is set directly on this pane rather than as a default, so it replaces any
      // border it had. The result is 5 pixels of padding inside the content border.
      final JOptionPane op = (JOptionPane) c;
      op.setBorder(BorderFactory.createCompoundBorder(
            new ContentBorder(),
            BorderFactory.createEmptyBorder(borderInsets, borderInsets, borderInsets,
                  borderInsets)));
      // Return the instance
      return optionPaneUI;
   }

}
