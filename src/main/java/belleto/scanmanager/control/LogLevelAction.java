package belleto.scanmanager.control;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.log4j.lf5.LogLevel;

import belleto.scanmanager.model.Master;

/**
 *
 * Class corresponding to the action of the <b>log level</b> menu on the
 * {@link SlavesPanel}.
 * 
 */
public class LogLevelAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = -6096953534861867082L;

  /** Corresponding {@link Master}. */
  private final Master master;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   */
  public LogLevelAction(final Master theMaster) {
    super();
    this.master = theMaster;
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    // The event source must be the LogLevel to apply; any other source fails the cast. The action
    // command is passed along unchanged.
    this.master.logLevel((LogLevel) evt.getSource(), evt.getActionCommand());
  }
}
