/*
 * Provides a panel that paints one background picture stretched over its whole area and frames
 * itself with the picture border. The picture is loaded once for the class. If that fails, a
 * warning is shown and the panel paints only its default background.
 */
package belleto.scanmanager.view.gui;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the content panel of the windows.<br>
 */
public final class ContentPanel extends JPanel {
  /** The serial version UID. */
  private static final long serialVersionUID = -3762373097052599930L;
  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ContentPanel.class);
  /** The background image. */
  private static final Image BACKGROUND;

  static {
    Image background = null;

    try {
      background = ResourcesManager.getInstance().getImage("image.background");
    } catch (final IOException e) {
      GuiUtils.showWarning("Cannot load the background image: " + e.getMessage(), e, null);

      LOGGER.warn("Cannot load the background image: " + e.getMessage(), e);
    }

    BACKGROUND = background;
  }

  /**
   * Creates a new content panel.<br>
   */
  public ContentPanel() {
    super();

    this.setBorder(new ContentBorder());
  }

  @Override
  protected void paintComponent(final Graphics g) {
    // Default painting runs first, so the picture is drawn over it.
    super.paintComponent(g);

    if (BACKGROUND != null) {
      // The whole picture is scaled to the panel: a 200 by 100 picture on a 400 by 300 panel is
      // stretched to twice its width and three times its height.
      g.drawImage(BACKGROUND, 0, 0, getWidth(), getHeight(), 0, 0, BACKGROUND.getWidth(this), BACKGROUND.getHeight(this), this);
    }
  }
}
