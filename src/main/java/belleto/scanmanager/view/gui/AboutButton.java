/*
 * Adds a tool bar button that shows an information dialog when clicked. The dialog text is filled
 * with the configured version and the current year. The button listens to its own action events,
 * and any failure while building the dialog is both shown to the user and logged.
 */
package belleto.scanmanager.view.gui;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents the about button.<br>
 */
public class AboutButton extends AbstractToolBarButton implements ActionListener {
  /** The serial version UID. */
  private static final long serialVersionUID = 7750132565053349866L;
  // The logger.
  private static final Logger LOGGER = LoggerFactory.getLogger(AboutButton.class);

  /**
   * Creates a new about button.<br>
   * 
   * @throws IOException If the image cannot be loaded.
   */
  public AboutButton() throws IOException {
    super(ResourcesManager.getInstance().getImage("icon.about"), ResourcesManager.getInstance().getString("tooltip.about"));

    // The button is its own listener, so each click reaches actionPerformed below.
    this.addActionListener(this);
  }

  @Override
  public final void actionPerformed(final ActionEvent evt) {
    try {
      // The dialog is modal and owned by the window holding this button. The icon image is loaded
      // again on every click, so a read failure surfaces here as an IOException.
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
          ResourcesManager.getInstance().getString("text.about", Configuration.getInstance().getString("version"),
              Integer.toString(new GregorianCalendar().get(Calendar.YEAR))), ResourcesManager.getInstance().getString("title.about"),
          JOptionPane.INFORMATION_MESSAGE, new ImageIcon(ResourcesManager.getInstance().getImage("image.gplv3")));
    } catch (HeadlessException | IOException e) {
      GuiUtils.showWarning(e, this);

      LOGGER.warn(e.getMessage(), e);
    }
  }
}
