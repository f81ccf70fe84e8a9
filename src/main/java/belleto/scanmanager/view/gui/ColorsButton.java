/*
 * Provides a tool bar button that flips the "polychrome" configuration setting between true and
 * false and shows a matching picture. Both pictures are loaded once, when the class is
 * initialised. The constructor picks one picture from the current setting, and each click flips
 * the setting and swaps the icons used on hover, press and exit.
 */
package belleto.scanmanager.view.gui;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the chromacity button.<br>
 */
public class ColorsButton extends AbstractToolBarButton implements ActionListener {
  /** The serial version UID. */
  private static final long serialVersionUID = 5683608591953885240L;
  // The logger.
  private static final Logger LOGGER = LoggerFactory.getLogger(ColorsButton.class);
  /** The polychrome icon. */
  private static final Image POLYCHROME;
  /** The monochrome icon. */
  private static final Image MONOCHROME;

  static {
    // Starting from null lets the final field be assigned even when loading fails; the field then
    // stays null after a warning with the stack trace is shown.
    Image polychrome = null;
    try {
      polychrome = ResourcesManager.getInstance().getImage("icon.polychrome");
    } catch (final IOException e) {
      GuiUtils.showWarning(e, null);

      LOGGER.warn(e.getMessage(), e);
    }
    POLYCHROME = polychrome;

    Image monochrome = null;
    try {
      monochrome = ResourcesManager.getInstance().getImage("icon.monochrome");
    } catch (final IOException e) {
      GuiUtils.showWarning(e, null);

      LOGGER.warn(e.getMessage(), e);
    }
    MONOCHROME = monochrome;
  }

  /**
   * Creates a new chromacity button.<br>
   * 
   * @throws IOException If the image cannot be loaded.
   */
  public ColorsButton() throws IOException {
    // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
    // value, such as null or "yes", selects the monochrome picture.
    super(Boolean.parseBoolean(Configuration.getInstance().getString("polychrome")) ? POLYCHROME : MONOCHROME,
        ResourcesManager.getInstance().getString("tooltip.chromacity"));

    addActionListener(this);

    // The base class built tinted copies of the picture. All four icons are replaced with the
    // untinted one, so hovering and pressing do not change how the button looks.
    if (Boolean.parseBoolean(Configuration.getInstance().getString("polychrome"))) {
      setIcon(new ImageIcon(POLYCHROME));
      setDefaultIcon(new ImageIcon(POLYCHROME));
      setOverflyIcon(new ImageIcon(POLYCHROME));
      setActiveIcon(new ImageIcon(POLYCHROME));
    } else {
      setIcon(new ImageIcon(MONOCHROME));
      setDefaultIcon(new ImageIcon(MONOCHROME));
      setOverflyIcon(new ImageIcon(MONOCHROME));
      setActiveIcon(new ImageIcon(MONOCHROME));
    }

    this.repaint();
  }

  @Override
  public final void actionPerformed(final ActionEvent e) {
    // Only the stored icons change here; the shown icon is replaced on the next mouse enter, exit,
    // press or release that the base class handles.
    if (Boolean.parseBoolean(Configuration.getInstance().getString("polychrome"))) {
      Configuration.getInstance().setString("polychrome", "false");

      setDefaultIcon(new ImageIcon(MONOCHROME));
      setOverflyIcon(new ImageIcon(MONOCHROME));
      setActiveIcon(new ImageIcon(MONOCHROME));
    } else {
      Configuration.getInstance().setString("polychrome", "true");

      setDefaultIcon(new ImageIcon(POLYCHROME));
      setOverflyIcon(new ImageIcon(POLYCHROME));
      setActiveIcon(new ImageIcon(POLYCHROME));
    }
  }
}
