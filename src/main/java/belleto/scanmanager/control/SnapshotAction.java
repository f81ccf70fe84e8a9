package belleto.scanmanager.control;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.SlavesPanel;
import belleto.scanmanager.view.gui.SnapshotsDialog;

/**
 * Class corresponding to the action of the <b>Start Snapshot</b> button on
 * the {@link SlavesPanel}.
 * 
 */
public class SnapshotAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = -2429136427817322416L;

  /** Corresponding {@link Master}. */
  private final Master master;

  /** Corresponding {@link SlavesPanel}. */
  private SlavesPanel slavesPanel;

  /** Corresponding {@link SnapshotsDialog}. */
  private SnapshotsDialog snapshotsDialog;

  /**
   * Constructor.
   *
   * @param theMaster
   *          corresponding {@link Master}
   * @param theSlavesPanel
   *          corresponding {@link SlavesPanel}
   */
  public SnapshotAction(final Master theMaster, final SlavesPanel theSlavesPanel) {
    this.master = theMaster;
    this.slavesPanel = theSlavesPanel;
    this.snapshotsDialog = new SnapshotsDialog();
    // As a modal dialog, its setVisible call blocks the caller. That is why it is shown from a
    // separate thread below, letting this method go on to request the snapshot.
    this.snapshotsDialog.setModal(true);
    this.master.addMasterListener(this.snapshotsDialog);
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    // With no slaves, only a message is shown and no snapshot is requested.
    if (this.slavesPanel.getSlaves().isEmpty()) {
      JOptionPane.showMessageDialog(this.slavesPanel,
          ResourcesManager.getInstance().getString("text.noSlave"),
          ResourcesManager.getInstance().getString("title.info"),
          JOptionPane.INFORMATION_MESSAGE);
    } else {
      new Thread(() -> {
        // The same dialog serves every run, so it is reset before the new total is set.
        this.snapshotsDialog.reset();
        // One image is expected per slave, counted when the action runs.
        this.snapshotsDialog.setTotalImages(this.slavesPanel.getSlaves().size());
        this.snapshotsDialog.setVisible(true);
      }).start();
      this.slavesPanel.setWaitForQuack(true);
      this.master.takeSnapshot();
    }
  }
}
