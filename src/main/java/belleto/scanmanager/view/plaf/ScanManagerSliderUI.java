/*
 * Draws a slider with a round thumb, a faded track, major ticks and round minus and plus buttons
 * in its top corners, all laid out along x, and it handles the mouse itself. The UI object is also
 * the slider's mouse, motion and wheel listener, registered in createUI. mouseMoved sets the two
 * hover flags, paintButtons reads them to highlight a button, and scrollByBlock reads them to step
 * by 1. The wheel sets the value directly, clamped to the slider's range.
 */
package belleto.scanmanager.view.plaf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

import belleto.scanmanager.view.ResourcesManager;

public class ScanManagerSliderUI extends BasicSliderUI implements MouseListener, MouseMotionListener, MouseWheelListener
{
    /**
     * The colors are read once, when the class loads, so later changes to the resources don't
     * reach this class.
     */
    private static final Color THUMB_COLOR = ResourcesManager.getInstance().getColor("Slider.thumbColor");
    private static final int THUMB_WIDTH = 12;
    private static final int THUMB_HEIGHT = 12;
    /**
     * This is the space the base layout keeps between each end of the track and the edge; 24 px is
     * wider than the 16 px corner buttons.
     */
    private static final int TRACK_BUFFER = 24;
    private static final Color TRACK_COLOR = ResourcesManager.getInstance().getColor("Slider.trackColor");
    private static final int TRACK_WIDTH = 4;
    private static final Color TICK_COLOR = ResourcesManager.getInstance().getColor("Slider.foreground");
    private static final int BUTTONS_WIDTH = 16;

    private boolean decrementFocused = false;
    private boolean incrementFocused = false;

    public ScanManagerSliderUI(JSlider theSlider)
    {
        super(theSlider);

        // Repaints on every value change so the faded track follows the thumb.
        theSlider.addChangeListener(evt -> theSlider.repaint());
    }

    public static ComponentUI createUI(JComponent c)
    {
        ScanManagerSliderUI sliderUI = new ScanManagerSliderUI((JSlider)c);

        JSlider s = (JSlider)c;

        s.setOpaque(false);

        s.addMouseListener(sliderUI);
        s.addMouseMotionListener(sliderUI);
        s.addMouseWheelListener(sliderUI);

        return sliderUI;
    }

    @Override
    protected final Dimension getThumbSize()
    {
        return new Dimension(THUMB_WIDTH, THUMB_HEIGHT);
    }

    @Override
    protected final void calculateTrackBuffer()
    {
        trackBuffer = TRACK_BUFFER;
    }

    @Override
    public final void paint(Graphics g, JComponent c)
    {
        // The buttons are drawn after the base painting so they sit on top of the track and ticks.
        super.paint(g, c);

        paintButtons(g);
    }

    @Override
    public final void paintFocus(Graphics g)
    {

    }

    @Override
    public final void paintThumb(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(THUMB_COLOR);
        g.fillOval(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
    }

    @Override
    public final void paintTrack(Graphics g)
    {
        g.setColor(TRACK_COLOR);
        // The solid part runs from the thumb's left edge to the track's right end. It is
        // TRACK_WIDTH tall and centered: for example, trackRect.y 0 and height 20 give y 8.
        g.fillRect(thumbRect.x, trackRect.y + trackRect.height / 2 - TRACK_WIDTH / 2, trackRect.width - (thumbRect.x - trackRect.x), TRACK_WIDTH);

        // The left part starts at a quarter of the thumb alpha (255 becomes 63) and reaches full
        // alpha at the thumb.
        int alphaRatio = 4;

        // The part left of the thumb fades in towards the thumb
        ((Graphics2D)g).setPaint(new GradientPaint(
            new Point2D.Double(trackRect.x, trackRect.y + trackRect.getHeight()/2),
            new Color(THUMB_COLOR.getRed(), THUMB_COLOR.getGreen(), THUMB_COLOR.getBlue(), THUMB_COLOR.getAlpha()/alphaRatio),
            new Point2D.Double(thumbRect.x, trackRect.y + trackRect.getHeight()/2),
            THUMB_COLOR
        ));
        // Only the outline of the left part is stroked with the gradient.
        g.drawRect(trackRect.x, trackRect.y + trackRect.height / 2 - TRACK_WIDTH / 2, thumbRect.x - trackRect.x, TRACK_WIDTH);
    }

    @Override
    public final void paintTicks(Graphics g)
    {
        g.setColor(TICK_COLOR);

        // Only major ticks are drawn, none without a positive spacing. i is a double so r is not
        // truncated, e.g. min 0, max 100, spacing 25 gives r = 0, 0.25, ..., 1.
        for(double i = slider.getMinimum(); slider.getMajorTickSpacing() > 0 && i <= slider.getMaximum(); i += slider.getMajorTickSpacing())
        {
            double r = (i - slider.getMinimum())/(slider.getMaximum() - slider.getMinimum());
            // For example, trackRect.x 24, width 200 and r 0.25 give x = 74. Each tick is a 2 px
            // stub just above and just below the track rectangle.
            int x = trackRect.x + (int)Math.round(r*trackRect.width);
            g.drawLine(x, trackRect.y, x, trackRect.y - 2);
            g.drawLine(x, trackRect.y + trackRect.height, x, trackRect.y + trackRect.height + 2);
        }
    }

    @Override
    public final void scrollByBlock(int direction)
    {
        // The base class calls this for block scrolls, such as a press on the track beside the
        // thumb. While a corner button is hovered, the value moves by exactly 1, and any direction
        // other than +1 or -1 does nothing.
        if(decrementFocused || incrementFocused)
        {
            if(direction == +1) slider.setValue(slider.getValue() + 1);
            else if(direction == -1) slider.setValue(slider.getValue() - 1);
        }
        else
        {
            super.scrollByBlock(direction);
        }
    }

    public final void paintButtons(Graphics g)
    {
        if(decrementFocused) g.setColor(THUMB_COLOR);
        else g.setColor(TICK_COLOR);
        // drawOval with size 16 covers 17 px, which is why the right circle starts at width - 17.
        g.drawOval(0, 0, BUTTONS_WIDTH, BUTTONS_WIDTH);

        int w = g.getFontMetrics().stringWidth("-");
        int h = g.getFontMetrics().getHeight();
        int decrementDeltaY = 5;
        // Centers the minus sign using the font metrics, with fixed offsets of +1 px across and 5
        // px up.
        g.drawString("-", BUTTONS_WIDTH/2 - w/2 + 1, BUTTONS_WIDTH/2 + h/2 - decrementDeltaY);

        if(incrementFocused) g.setColor(THUMB_COLOR);
        else g.setColor(TICK_COLOR);
        g.drawOval(slider.getWidth() - BUTTONS_WIDTH - 1, 0, BUTTONS_WIDTH, BUTTONS_WIDTH);

        w = g.getFontMetrics().stringWidth("+");
        h = g.getFontMetrics().getHeight();
        int incrementDeltaY = 3;
        g.drawString("+", slider.getWidth() - BUTTONS_WIDTH + BUTTONS_WIDTH/2 - w/2, BUTTONS_WIDTH/2 + h/2 - incrementDeltaY);
    }

    @Override
    public final void mouseClicked(MouseEvent evt)
    {

    }

    @Override
    public final void mousePressed(MouseEvent evt)
    {

    }

    @Override
    public final void mouseReleased(MouseEvent evt)
    {

    }

    @Override
    public final void mouseEntered(MouseEvent evt)
    {

    }

    @Override
    public final void mouseExited(MouseEvent evt)
    {
        // Clears both hover flags so no button stays highlighted after the pointer leaves.
        decrementFocused = false;
        incrementFocused = false;
        slider.repaint();
    }

    @Override
    public final void mouseDragged(MouseEvent evt)
    {

    }

    @Override
    public final void mouseMoved(MouseEvent evt)
    {
        decrementFocused = false;
        incrementFocused = false;
        slider.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // Flags and cursor were reset first, so only the current region counts. The hit areas are
        // 16 by 16 squares in the top corners and are checked before the thumb.
        if(evt.getX() >= 0 && evt.getX() < BUTTONS_WIDTH && evt.getY() >= 0 && evt.getY() < BUTTONS_WIDTH)
        {
            decrementFocused = true;
            slider.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        if(evt.getX() >= slider.getWidth() - BUTTONS_WIDTH && evt.getX() < slider.getWidth() && evt.getY() >= 0 && evt.getY() < BUTTONS_WIDTH)
        {
            incrementFocused = true;
            slider.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        if(thumbRect.contains(evt.getPoint()))
        {
            slider.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        slider.repaint();
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent evt)
    {
        // With Ctrl held, the wheel moves in steps of 1000
        if((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK)
        {
            int millis = 1000;
            // Clamps before rounding. For example, with value 500, range 0 to 10000 and rotation
            // -1, the result is -500, clamped to 0.
            slider.setValue((int)Math.round(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), slider.getValue() + millis*evt.getPreciseWheelRotation()))));
        }
        else
        {
            // Steps 1 per wheel unit, so a fractional rotation can round back: 500 + 0.4 gives
            // 500, leaving the value unchanged.
            slider.setValue((int)Math.round(Math.max(slider.getMinimum(), Math.min(slider.getMaximum(), slider.getValue() + evt.getPreciseWheelRotation()))));
        }
    }
}
