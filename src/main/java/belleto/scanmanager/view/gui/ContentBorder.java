/*
 * Draws a window frame from eight pictures: four edge strips stretched to fit the component and
 * four corners drawn at their own size. The pictures are loaded once per class. The insets
 * reported to layout equal the edge thickness, so content is laid out inside the frame. When
 * loading fails, both painting and insets fall back to nothing.
 */
package belleto.scanmanager.view.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the border of the content of the windows.<br>
 */
public class ContentBorder implements Border {
  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ContentBorder.class);
  /** The top image. */
  private static final Image TOP;
  /** The bottom image. */
  private static final Image BOTTOM;
  /** The left image. */
  private static final Image LEFT;
  /** The right image. */
  private static final Image RIGHT;
  /** The top-left corner image. */
  private static final Image TOP_LEFT;
  /** The top-right corner image. */
  private static final Image TOP_RIGHT;
  /** The bottom-left corner image. */
  private static final Image BOTTOM_LEFT;
  /** the bottom-right corner image. */
  private static final Image BOTTOM_RIGHT;

  static {
    // Every local starts at null so the final fields below are assigned even when a read throws. A
    // failure stops the sequence, leaving that picture and all later ones null.
    Image top = null;
    Image bottom = null;
    Image left = null;
    Image right = null;
    Image topLeft = null;
    Image topRight = null;
    Image bottomLeft = null;
    Image bottomRight = null;

    try {
      top = ResourcesManager.getInstance().getImage("image.border.top");
      bottom = ResourcesManager.getInstance().getImage("image.border.bottom");
      left = ResourcesManager.getInstance().getImage("image.border.left");
      right = ResourcesManager.getInstance().getImage("image.border.right");
      topLeft = ResourcesManager.getInstance().getImage("image.border.topLeft");
      topRight = ResourcesManager.getInstance().getImage("image.border.topRight");
      bottomLeft = ResourcesManager.getInstance().getImage("image.border.bottomLeft");
      bottomRight = ResourcesManager.getInstance().getImage("image.border.bottomRight");
    } catch (final IOException e) {
      // The dialog text carries the message followed by one stack frame per line.
      GuiUtils.showWarning("Cannot load the border images: " + e.getMessage(), e, null);

      LOGGER.warn("Cannot load the border images: " + e.getMessage(), e);
    }

    TOP = top;
    BOTTOM = bottom;
    LEFT = left;
    RIGHT = right;
    TOP_LEFT = topLeft;
    TOP_RIGHT = topRight;
    BOTTOM_LEFT = bottomLeft;
    BOTTOM_RIGHT = bottomRight;
  }

  @Override
  public final void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
    // The last image is loaded only when all are: without it there is no border to draw.
    if (BOTTOM_RIGHT == null) {
      return;
    }
    // Coordinates come from the component's own size, not from the x, y, width and height
    // arguments. Each edge is scaled from its full picture into the space between two corners: for
    // a 300 pixel wide component with 10 pixel wide top corners, the top strip spans x 10 to 290,
    // which is 280 pixels.
    g.drawImage(TOP, TOP_LEFT.getWidth(c), 0, c.getWidth() - TOP_RIGHT.getWidth(c), TOP.getHeight(c), 0, 0, TOP.getWidth(c), TOP.getHeight(c),
        c);
    g.drawImage(BOTTOM, BOTTOM_LEFT.getWidth(c), c.getHeight() - BOTTOM.getHeight(c), c.getWidth() - BOTTOM_RIGHT.getWidth(c), c.getHeight(), 0, 0,
        BOTTOM.getWidth(c), BOTTOM.getHeight(c), c);
    g.drawImage(LEFT, 0, TOP_LEFT.getHeight(c), LEFT.getWidth(c), c.getHeight() - BOTTOM_LEFT.getHeight(c), 0, 0, LEFT.getWidth(c),
        LEFT.getHeight(c), c);
    g.drawImage(RIGHT, c.getWidth() - RIGHT.getWidth(c), TOP_RIGHT.getHeight(c), c.getWidth(), c.getHeight() - BOTTOM_RIGHT.getHeight(c), 0, 0,
        RIGHT.getWidth(c), RIGHT.getHeight(c), c);

    // Corners are drawn after the edges and at their natural size, so they cover any edge pixels
    // where the two overlap.
    g.drawImage(TOP_LEFT, 0, 0, TOP_LEFT.getWidth(c), TOP_LEFT.getHeight(c), 0, 0, TOP_LEFT.getWidth(c), TOP_LEFT.getHeight(c), c);
    g.drawImage(TOP_RIGHT, c.getWidth() - TOP_RIGHT.getWidth(c), 0, c.getWidth(), TOP_RIGHT.getHeight(c), 0, 0, TOP_RIGHT.getWidth(c),
        TOP_RIGHT.getHeight(c), c);
    g.drawImage(BOTTOM_LEFT, 0, c.getHeight() - BOTTOM_LEFT.getHeight(c), BOTTOM_LEFT.getWidth(c), c.getHeight(), 0, 0, BOTTOM_LEFT.getWidth(c),
        BOTTOM_LEFT.getHeight(c), c);
    g.drawImage(BOTTOM_RIGHT, c.getWidth() - BOTTOM_RIGHT.getWidth(c), c.getHeight() - BOTTOM_RIGHT.getHeight(c), c.getWidth(), c.getHeight(), 0, 0,
        BOTTOM_RIGHT.getWidth(c), BOTTOM_RIGHT.getHeight(c), c);
  }

  @Override
  public final Insets getBorderInsets(final Component c) {
    // Zero insets keep layout from reserving space for a frame that is not drawn.
    if (BOTTOM_RIGHT == null) {
      return new Insets(0, 0, 0, 0);
    }
    // Each side's inset is the thickness of its edge strip; for example, the top inset is the
    // height of the top picture. Corner sizes are not used here.
    return new Insets(TOP.getHeight(c), LEFT.getWidth(c), BOTTOM.getHeight(c), RIGHT.getWidth(c));
  }

  @Override
  public final boolean isBorderOpaque() {
    // Tells Swing the border fills its whole area.
    return true;
  }
}
