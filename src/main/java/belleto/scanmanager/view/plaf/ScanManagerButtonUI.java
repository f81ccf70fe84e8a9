package belleto.scanmanager.view.plaf;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import belleto.scanmanager.view.ResourcesManager;

/**
 * This class defines the UI for components of kind JButton.
 */
public class ScanManagerButtonUI extends BasicButtonUI {

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerButtonUI buttonUI = new ScanManagerButtonUI();
      // Set the color properties
      final JButton b = (JButton) c;
      // Disable focus
      b.setFocusable(false);
      // Focus is already off, so this only ensures that no focus rectangle is drawn.
      b.setFocusPainted(false);
      // Set pointing hand cursor
      b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Set the background, foreground and border defaults
      UIManager.getDefaults().put("Button.background",
            ResourcesManager.getInstance().getColor("Button.background"));
      UIManager.getDefaults().put("Button.foreground",
            ResourcesManager.getInstance().getColor("Button.foreground"));
      // The line colour and the empty insets form a single border value. It is installed only on
      // buttons whose border is unset or a UI resource.
      UIManager.getDefaults().put("Button.border",
            BorderFactory.createCompoundBorder(
                  BorderFactory.createLineBorder(ResourcesManager.getInstance().getColor("Button.border")),
                  BorderFactory.createEmptyBorder(
                        ResourcesManager.getInstance().getInt("Button.borderInsets.top"),
                        ResourcesManager.getInstance().getInt("Button.borderInsets.left"),
                        ResourcesManager.getInstance().getInt("Button.borderInsets.bottom"),
                        ResourcesManager.getInstance().getInt("Button.borderInsets.right"))));
      // Create a mouse listener that will handle background color
      // changes when mouse hovers the button and when the button is
      // pressed or depressed; listener is only active if the button is
      // enabled
      b.addMouseListener(new MouseListener() {
         @Override
         public void mouseEntered(final MouseEvent evt) {
            if (b.isEnabled()) {
               b.setBackground(ResourcesManager.getInstance().getColor("Button.active"));
            }
         }

         @Override
         public void mouseExited(final MouseEvent evt) {
            if (b.isEnabled()) {
               b.setBackground(ResourcesManager.getInstance().getColor("Button.background"));
            }
         }

         @Override
         public void mousePressed(final MouseEvent evt) {
            if (b.isEnabled()) {
               // The pressed colour is a brighter version of the hover colour, not a separate
               // resource.
               b.setBackground(ResourcesManager.getInstance().getColor("Button.active").brighter());
            }
         }

         @Override
         public void mouseReleased(final MouseEvent evt) {
            if (b.isEnabled()) {
               // Release resets to the normal colour even when the pointer is still over the
               // button. The next move event restores the hover colour.
               b.setBackground(ResourcesManager.getInstance().getColor("Button.background"));
            }
         }

         @Override
         public void mouseClicked(final MouseEvent evt) {
            // Do nothing
         }
      });
      // Create a mouse motion listener that will handle background color
      // changes when mouse hovers the target object
      b.addMouseMotionListener(new MouseMotionListener() {
         @Override
         public void mouseMoved(MouseEvent evt) {
            if (b.isEnabled()) {
               b.setBackground(ResourcesManager.getInstance().getColor("Button.active"));
            }
         }

         @Override
         public void mouseDragged(MouseEvent evt) {
            // Dragging while pressed replaces the brighter pressed colour with the plain hover
            // colour.
            if (b.isEnabled()) {
               b.setBackground(ResourcesManager.getInstance().getColor("Button.active"));
            }
         }
      });
      // Return the instance
      return buttonUI;
   }

}
