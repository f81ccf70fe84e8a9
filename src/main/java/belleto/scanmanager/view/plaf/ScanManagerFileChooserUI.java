/*
 * Supplies the file chooser delegate for this look and feel, built on Metal's file chooser.
 * createUI builds the delegate for the given chooser, then writes the file view and chooser
 * toolbar icons into the shared UIManager defaults, each image recolored with the active button
 * color. Swing calls installUI only after createUI returns, so these entries are already in place
 * when Metal reads its icon defaults. Because the defaults are global, later choosers see the same
 * icons. A failed image read stops the remaining icon updates and is reported, but the delegate is
 * still returned.
 */
package belleto.scanmanager.view.plaf;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.GuiUtils;

/**
 * This class defines the UI for components of kind file chooser.
 */
public class ScanManagerFileChooserUI extends MetalFileChooserUI {

   /**
    * Used only to log a failed icon read in createUI.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(ScanManagerFileChooserUI.class);

   /**
    * Constructs an instance for the given file chooser.
    * 
    * @param b
    *           the file chooser to be used
    */
   public ScanManagerFileChooserUI(final JFileChooser b) {
      // Metal's delegate is bound to one chooser, so the chooser must be passed at construction.
      super(b);
   }

   /**
    * Returns an instance of this class for the given component.
    * 
    * @param c
    *           the component to be used
    * @return an instance of this class for the given component
    */
   public static ComponentUI createUI(final JComponent c) {
      // Create a new instance
      final ScanManagerFileChooserUI fileChooserUI = new ScanManagerFileChooserUI((JFileChooser) c);
      // All nine icons share one try block. If one read fails, the icons put before it are already
      // replaced. That icon and the ones after it keep their previous defaults.
      try {
         // Set the icon defaults, colorized with the active button color
         UIManager.getDefaults().put("FileView.fileIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileView.fileIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         // Each icon follows the same steps: load by key, recolor with Button.active, wrap in an
         // ImageIcon, and store it under the same key.
         UIManager.getDefaults().put("FileView.floppyDriveIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileView.floppyDriveIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileView.computerIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileView.computerIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileView.hardDriveIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileView.hardDriveIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileView.directoryIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileView.directoryIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         // The keys from here on are the FileChooser toolbar icons; the ones above are FileView
         // icons.
         UIManager.getDefaults().put("FileChooser.upFolderIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileChooser.upFolderIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileChooser.newFolderIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileChooser.newFolderIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileChooser.homeFolderIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileChooser.homeFolderIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileChooser.listViewIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileChooser.listViewIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
         UIManager.getDefaults().put("FileChooser.detailsViewIcon", new ImageIcon(
               ResourcesManager.colorize(
                     ResourcesManager.getInstance().getImage("FileChooser.detailsViewIcon"),
                     ResourcesManager.getInstance().getColor("Button.active"))));
      } catch (IOException e) {
         // The user sees a warning, but the chooser still opens with whatever icons were already
         // set.
         GuiUtils.showWarning(e, null);
         // The stack trace is logged as well as the message.
         LOGGER.warn(e.getMessage(), e);
      }
      // Return the instance
      return fileChooserUI;
   }

   /**
    * Adds nothing to Metal's component setup. Being final, it keeps subclasses from changing it.
    */
   @Override
   public final void installComponents(JFileChooser fc) {
      super.installComponents(fc);
   }

}
