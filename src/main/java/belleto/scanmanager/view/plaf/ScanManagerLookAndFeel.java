/*
 * Defines the application look and feel on top of Metal. initClassDefaults keeps Metal's class
 * table and then maps twenty component UI keys to delegate classes in this package. Swing loads
 * each of these by name and calls its static createUI. The remaining methods report the look and
 * feel's identity. They also declare it non-native and supported on every platform.
 */
package belleto.scanmanager.view.plaf;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Defines the 3D Scan Manager look and feel on top of the Metal look and
 * feel.
 */
public class ScanManagerLookAndFeel extends MetalLookAndFeel {

   /**
    * 
    */
   private static final long serialVersionUID = -7452796553579098409L;

   /**
    * Metal calls this while building its defaults table.
    */
   @Override
   protected final void initClassDefaults(final UIDefaults table) {
      // The super call must come first, so the entries below replace Metal's. Keys not listed keep
      // Metal's delegates.
      super.initClassDefaults(table);
      // The values are class-name strings. A wrong name is not caught here, only when a component
      // of that kind is given its UI.
      table.put("PanelUI", "belleto.scanmanager.view.plaf.ScanManagerPanelUI");
      table.put("ButtonUI", "belleto.scanmanager.view.plaf.ScanManagerButtonUI");
      table.put("LabelUI", "belleto.scanmanager.view.plaf.ScanManagerLabelUI");
      table.put("TextFieldUI", "belleto.scanmanager.view.plaf.ScanManagerTextFieldUI");
      table.put("ToolBarUI", "belleto.scanmanager.view.plaf.ScanManagerToolBarUI");
      table.put("ScrollPaneUI", "belleto.scanmanager.view.plaf.ScanManagerScrollPaneUI");
      table.put("ScrollBarUI", "belleto.scanmanager.view.plaf.ScanManagerScrollBarUI");
      table.put("OptionPaneUI", "belleto.scanmanager.view.plaf.ScanManagerOptionPaneUI");
      table.put("SpinnerUI", "belleto.scanmanager.view.plaf.ScanManagerSpinnerUI");
      table.put("FormattedTextFieldUI", "belleto.scanmanager.view.plaf.ScanManagerFormattedTextFieldUI");
      table.put("ComboBoxUI", "belleto.scanmanager.view.plaf.ScanManagerComboBoxUI");
      table.put("FileChooserUI", "belleto.scanmanager.view.plaf.ScanManagerFileChooserUI");
      table.put("ListUI", "belleto.scanmanager.view.plaf.ScanManagerListUI");
      table.put("ToggleButtonUI", "belleto.scanmanager.view.plaf.ScanManagerToggleButtonUI");
      table.put("SeparatorUI", "belleto.scanmanager.view.plaf.ScanManagerSeparatorUI");
      table.put("ToolTipUI", "belleto.scanmanager.view.plaf.ScanManagerToolTipUI");
      table.put("ProgressBarUI", "belleto.scanmanager.view.plaf.ScanManagerProgressBarUI");
      table.put("CheckBoxUI", "belleto.scanmanager.view.plaf.ScanManagerCheckBoxUI");
      table.put("TabbedPaneUI", "belleto.scanmanager.view.plaf.ScanManagerTabbedPaneUI");
      table.put("SliderUI", "belleto.scanmanager.view.plaf.ScanManagerSliderUI");
   }

   /**
    * The display name of the look and feel.
    */
   @Override
   public final String getName() {
      return "3D Scan Manager";
   }

   /**
    * The identifier for the look and feel.
    */
   @Override
   public final String getID() {
      return "3d-scan-manager";
   }

   @Override
   public final String getDescription() {
      return "The 3D Scan Manager (tm) look and feel";
   }

   /**
    * Not tied to the host platform's native look.
    */
   @Override
   public final boolean isNativeLookAndFeel() {
      return false;
   }

   /**
    * Returning true lets UIManager.setLookAndFeel install it on any platform instead of rejecting
    * it as unsupported.
    */
   @Override
   public final boolean isSupportedLookAndFeel() {
      return true;
   }

}
