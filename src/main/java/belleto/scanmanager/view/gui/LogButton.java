package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.LogAction;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the logging button.<br>
 */
public class LogButton extends AbstractToolBarButton {
  /** The serial version UID. */
  private static final long serialVersionUID = 1904889161094930089L;

  /**
   * Creates a new log button.<br>
   * 
   * @param slavesPanel The slaves panel.
   * 
   * @throws IOException If the image cannot be loaded.
   */
  public LogButton(final SlavesPanel slavesPanel) throws IOException {
    super(ResourcesManager.getInstance().getImage("icon.log"), ResourcesManager.getInstance().getString("tooltip.log"));

    // The click is handled by LogAction, which receives the slaves panel; the button does not
    // listen to itself.
    this.addActionListener(new LogAction(slavesPanel));
  }
}
