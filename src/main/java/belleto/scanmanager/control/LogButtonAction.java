package belleto.scanmanager.control;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.SlaveInformation;

/**
 * Class corresponding to the action of the <b>log...</b> buttons on the
 * {@link SlavesPanel}.
 * 
 */
public class LogButtonAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = 4910719500000040636L;

  /** Corresponding {@link Master}. */
  private final Master master;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   */
  public LogButtonAction(final Master theMaster) {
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
    // The event source must be the SlaveInformation of the clicked slave; any other source fails
    // the cast with a ClassCastException.
    this.master.log(((SlaveInformation) evt.getSource()).getName());
  }
}
