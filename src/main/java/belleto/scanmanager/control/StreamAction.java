package belleto.scanmanager.control;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.SlaveInformation;

/**
 * Class corresponding to the action of the <b>Stream</b> button on the
 * {@link SlavesPanel}.
 * 
 */
public class StreamAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = -7918676056775110670L;

  /** Corresponding {@link Master}. */
  private final Master master;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   */
  public StreamAction(final Master theMaster) {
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
    // the cast. Both its name and its IP go to the Master.
    final SlaveInformation si = (SlaveInformation) evt.getSource();
    this.master.stream(si.getName(), si.getIp());
  }
}
