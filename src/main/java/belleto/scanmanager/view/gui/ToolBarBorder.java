/*
 * Draws the tool bar's left, right and bottom edges from three images loaded once when the class
 * initializes. paintBorder stretches each side over the full height and the bottom between the
 * sides, and getBorderInsets reserves those same image sizes. If loading fails, a warning is shown
 * and logged, and any image not yet loaded stays null.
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
 * Represents the border of the tool bar: its bottom, left and right edges.<br>
 */
public class ToolBarBorder implements Border {
  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ToolBarBorder.class);
  /** The bottom image. */
  private static final Image BOTTOM;
  /** The left image. */
  private static final Image LEFT;
  /** The right image. */
  private static final Image RIGHT;

  static {
    // Locals start null so each static final is assigned exactly once after the try, whichever
    // load throws.
    Image bottom = null;
    Image left = null;
    Image right = null;

    try {
      bottom = ResourcesManager.getInstance().getImage("image.toolbar.border.bottom");
      left = ResourcesManager.getInstance().getImage("image.toolbar.border.left");
      right = ResourcesManager.getInstance().getImage("image.toolbar.border.right");
    } catch (final IOException e) {
      GuiUtils.showWarning("Cannot load the tool bar border images: " + e.getMessage(), e, null);

      LOGGER.warn("Cannot load the tool bar border images: " + e.getMessage(), e);
    }

    BOTTOM = bottom;
    LEFT = left;
    RIGHT = right;
  }

  @Override
  public final void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
    // The sides are stretched over the whole height, the bottom between them.
    g.drawImage(LEFT, 0, 0, LEFT.getWidth(c), c.getHeight(), 0, 0, LEFT.getWidth(c), LEFT.getHeight(c), c);
    // The right edge ends at the component's width, e.g. 300 wide with a 5-pixel image covers x
    // 295 to 300.
    g.drawImage(RIGHT, c.getWidth() - RIGHT.getWidth(c), 0, c.getWidth(), c.getHeight(), 0, 0, RIGHT.getWidth(c), RIGHT.getHeight(c), c);
    g.drawImage(BOTTOM, LEFT.getWidth(c), c.getHeight() - BOTTOM.getHeight(c), c.getWidth() - RIGHT.getWidth(c), c.getHeight(), 0, 0,
        BOTTOM.getWidth(c), BOTTOM.getHeight(c), c);
  }

  @Override
  public final Insets getBorderInsets(final Component c) {
    // Top is 0 since no top edge is drawn.
    return new Insets(0, LEFT.getWidth(c), BOTTOM.getHeight(c), RIGHT.getWidth(c));
  }

  @Override
  public final boolean isBorderOpaque() {
    // The images may not cover every pixel, so the border reports itself as not opaque.
    return false;
  }
}
