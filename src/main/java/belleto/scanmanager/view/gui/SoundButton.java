package belleto.scanmanager.view.gui;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the sound button: it turns the quack played when the snapshots arrive on and off.<br>
 */
public class SoundButton extends AbstractToolBarButton implements ActionListener {
  /** The serial version UID. */
  private static final long serialVersionUID = -3318227302357441566L;
  /** The sound on icon. */
  private final Image soundOn = ResourcesManager.getInstance().getImage("icon.soundOnButton");
  /** The sound off icon. */
  private final Image soundOff = ResourcesManager.getInstance().getImage("icon.soundOffButton");

  /**
   * Creates a new sound button.<br>
   * 
   * @throws IOException If an image cannot be loaded.
   */
  public SoundButton() throws IOException {
    super(ResourcesManager.getInstance().getImage("icon.soundOnButton"), ResourcesManager.getInstance().getString("tooltip.sound"));

    addActionListener(this);

    // As for the chromacity button, the icon is shown untinted in every state.
    final Image image = isSoundOn() ? soundOn : soundOff;
    setIcon(new ImageIcon(image));
    setIcons(image);
  }

  private static boolean isSoundOn() {
    return Boolean.parseBoolean(Configuration.getInstance().getString("sound"));
  }

  private void setIcons(final Image image) {
    setDefaultIcon(new ImageIcon(image));
    setOverflyIcon(new ImageIcon(image));
    setActiveIcon(new ImageIcon(image));
  }

  @Override
  public final void actionPerformed(final ActionEvent e) {
    // Toggles the stored setting; the new image appears at the next mouse event that sets an icon.
    if (isSoundOn()) {
      Configuration.getInstance().setString("sound", "false");
      setIcons(soundOff);
    } else {
      Configuration.getInstance().setString("sound", "true");
      setIcons(soundOn);
    }
  }
}
