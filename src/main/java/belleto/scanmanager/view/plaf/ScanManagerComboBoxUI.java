package belleto.scanmanager.view.plaf;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JComboBox.
 */
public class ScanManagerComboBoxUI extends BasicComboBoxUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerComboBoxUI comboBoxUI = new ScanManagerComboBoxUI();
      // Render component background as transparency
      final JComboBox<?> cb = (JComboBox<?>) c;
      // The combo box is transparent, so the parent shows around the current value.
      cb.setOpaque(false);
      // Set pointing hand cursor
      cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Set background and foreground defaults
      UIManager.getDefaults().put("ComboBox.background",
            ResourcesManager.getInstance().getColor("ComboBox.background"));
      UIManager.getDefaults().put("ComboBox.foreground",
            ResourcesManager.getInstance().getColor("ComboBox.foreground"));
      // Set border defaults
      UIManager.getDefaults().put("ComboBox.border",
            BorderFactory.createCompoundBorder(
                  BorderFactory.createLineBorder(
                        ResourcesManager.getInstance().getColor("ComboBox.border")),
                  BorderFactory.createEmptyBorder(
                        ResourcesManager.getInstance().getInt("ComboBox.borderInsets.top"),
                        ResourcesManager.getInstance().getInt("ComboBox.borderInsets.left"),
                        ResourcesManager.getInstance().getInt("ComboBox.borderInsets.bottom"),
                        ResourcesManager.getInstance().getInt("ComboBox.borderInsets.right"))));
      // Set selection background and foreground default
      UIManager.getDefaults().put("ComboBox.selectionBackground",
            ResourcesManager.getInstance().getColor("ComboBox.selectionBackground"));
      // The selection colours are read when the popup list and its renderer are installed.
      UIManager.getDefaults().put("ComboBox.selectionForeground",
            ResourcesManager.getInstance().getColor("ComboBox.selectionForeground"));
      // Return the instance
      return comboBoxUI;
   }

   /**
    * The superclass background painting is skipped here. Editable combo boxes paint nothing in
    * this method, because their editor component draws the value.
    */
   @Override
   public final void paint(Graphics g, JComponent c) {
      // Paint only the current value, leaving the background transparent
      if (!comboBox.isEditable()) {
         Rectangle r = rectangleForCurrentValue();
         // hasFocus is the focus flag kept by BasicComboBoxUI.
         paintCurrentValue(g, r, hasFocus);
      }
   }

   /**
    * BasicComboBoxUI calls this during installation. The arrow points down and uses the combo
    * foreground colour. The arrow button is transparent, so only the triangle shows.
    */
   @Override
   protected final JButton createArrowButton() {
      // Set up the arrow button so it appears as in the 3DSM LaF
      JButton c = new ScanManagerArrowButton(BasicArrowButton.SOUTH);
      c.setForeground(ResourcesManager.getInstance().getColor("ComboBox.foreground"));
      // Return the arrow button
      return c;
   }

}
