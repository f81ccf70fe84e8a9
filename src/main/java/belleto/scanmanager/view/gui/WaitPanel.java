/*
 * Spinner panel that draws a colourised wait image, centered and rotated by a step counter that a
 * java.util.Timer advances. Resizing the panel starts or restarts the timer at the configured
 * frame rate, and hiding it cancels the timer. Each tick turns the image one twentieth of a full
 * turn and repaints the parent. The image is loaded once per class, and a loading failure is shown
 * as a warning and logged.
 */
package belleto.scanmanager.view.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.view.ResourcesManager;

public class WaitPanel extends JPanel implements ComponentListener {

	private static final long serialVersionUID = 2546248206324654210L;

	private static final Logger LOGGER = LoggerFactory.getLogger(WaitPanel.class);

	private static final Image WAIT_IMAGE;

	/**
	 * 20 steps per full turn, 18 degrees each.
	 */
	private static final double DELTA_ANGLE = 2 * Math.PI / 20;

	static {
		Image waitImage = null;
		try {
			waitImage = ResourcesManager.getInstance().getImage("image.wait");
		}
		catch (IOException e) {
			GuiUtils.showWarning(e, null);
			LOGGER.warn(e.getMessage(), e);
		}
		WAIT_IMAGE = ResourcesManager.colorize(waitImage, ResourcesManager.getInstance().getColor("waitPanel.foreground"));
	}

	private Timer timer = null;

	private int step = 0;

	public WaitPanel() {
		super(true);
		addComponentListener(this);
	}

	@Override
	final protected void paintComponent(Graphics g) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Half the image size is the pivot, so the image spins about its own center; the
		// translation then centers it, e.g. a 40-pixel image in a 100-pixel panel is offset by 30.
		double locationX = WAIT_IMAGE.getWidth(this) / 2;
		double locationY = WAIT_IMAGE.getHeight(this) / 2;
		AffineTransform rx = AffineTransform.getTranslateInstance((getWidth() - WAIT_IMAGE.getWidth(this)) / 2, (getHeight() - WAIT_IMAGE.getHeight(this)) / 2);
		rx.concatenate(AffineTransform.getRotateInstance(step * DELTA_ANGLE, locationX, locationY));
		((Graphics2D) g).drawImage(WAIT_IMAGE, rx, this);
	}

	@Override
	final public Dimension getPreferredSize() {
		// A missing image gives a zero preferred size.
		if (WAIT_IMAGE == null) {
			return new Dimension(0, 0);
		}
		return new Dimension(WAIT_IMAGE.getWidth(this), WAIT_IMAGE.getHeight(this));
	}

	@Override
	final public void componentResized(ComponentEvent evt) {
		int oneSecond = 1000;
		if (timer != null) {
			// Each resize replaces the timer, and cancelling the old one first keeps a single
			// timer ticking.
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				step++;
				// Wraps after 20 steps (20 × π/10 = 2π), so step stays between 0 and 19.
				if (step * DELTA_ANGLE >= 2 * Math.PI) {
					step = 0;
				}
				// A panel not yet inside a container skips the repaint.
				if (getParent() != null) {
					getParent().repaint();
				}
			}
		}, oneSecond / ResourcesManager.getInstance().getInt("waitPanel.fps"), oneSecond / ResourcesManager.getInstance().getInt("waitPanel.fps"));
	}

	@Override
	final public void componentMoved(ComponentEvent evt) {

	}

	@Override
	final public void componentShown(ComponentEvent evt) {

	}

	@Override
	final public void componentHidden(ComponentEvent evt) {
		// Hiding stops the animation; because componentShown does nothing, it resumes only on the
		// next resize.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
}
