package belleto.scanmanager.view.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * This class redraws an arrow button as it should appear in 3DSM LaF.
 */
public class ScanManagerArrowButton extends BasicArrowButton {

   /**
    * 
    */
   private static final long serialVersionUID = -5039721253709028794L;

   /**
    * Creates a new arrow button
    * 
    * @param direction
    *           the direction to point to
    */
   public ScanManagerArrowButton(int direction) {
      super(direction);
      // Disable the content area filling in order for this component to
      // be transparent.
      setContentAreaFilled(false);
      // Disable opacity so that no content outside the drawn arrow is
      // rendered, again to respect transparency.
      setOpaque(false);
   }

   /**
    * Replaces all painting with one triangle in the foreground colour, inset one pixel from each
    * edge; no background or border is drawn.
    */
   @Override
   public final void paint(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      // Set up antialiasing.
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(getForeground());
      // Handle direction and draw arrow
      switch (getDirection()) {
         // Any direction other than these four draws nothing.
         case BasicArrowButton.NORTH:
            // The apex sits at mid-width. For a 16x12 button the points are (8,1), (15,11) and
            // (1,11).
            g.fillPolygon(new int[] {getWidth() / 2, getWidth() - 1, 1},
                  new int[] {1, getHeight() - 1, getHeight() - 1}, 3);
            break;
         case BasicArrowButton.SOUTH:
            g.fillPolygon(new int[] {getWidth() / 2, getWidth() - 1, 1},
                  new int[] {getHeight() - 1, 1, 1}, 3);
            break;
         case BasicArrowButton.EAST:
            g.fillPolygon(new int[] {1, getWidth() - 1, 1},
                  new int[] {1, getHeight() / 2, getHeight() - 1}, 3);
            break;
         case BasicArrowButton.WEST:
            g.fillPolygon(new int[] {getWidth() - 1, getWidth() - 1, 1},
                  new int[] {1, getHeight() - 1, getHeight() / 2}, 3);
            break;
      }
   }

}
