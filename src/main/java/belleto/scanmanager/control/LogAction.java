package belleto.scanmanager.control;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Utils;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.LogDialog;
import belleto.scanmanager.view.gui.SlavesPanel;

/**
 * Class corresponding to the action of the <b>Master log...</b> menu on the
 * {@link SlavesPanel}.
 * 
 */
public class LogAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = 4910719500000040636L;

  /** Class logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(LogAction.class);

  /** Corresponding {@link SlavesPanel}. */
  private final SlavesPanel slavesPanel;

  /**
   * Constructor.
   * 
   * @param theSlavesPanel
   *          corresponding slavesPanel
   */
  public LogAction(final SlavesPanel theSlavesPanel) {
    this.slavesPanel = theSlavesPanel;
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    final BufferedReader reader;
    try {
      // The reader is handed to the LogDialog, and this method does not close it.
      reader = new BufferedReader(new FileReader(Utils.getLogFile()));
      new LogDialog(this.slavesPanel, "Master", null,
          reader, Utils.getLogLevel());
    } catch (final IOException e) {
      // A missing or unreadable log file opens no dialog; it only gives the user a warning and
      // writes a log entry.
      GuiUtils.showWarning(e, this.slavesPanel);
      LOGGER.warn(e.getMessage(), e);
    }
  }
}
