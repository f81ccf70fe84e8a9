package belleto.scanmanager.control;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.gui.SlavesPanel;
import belleto.scanmanager.view.gui.TrashDialog;

/**
 * Class corresponding to the action of the <em>Trash...</em> button on the
 * {@link SlavesPanel}.
 * 
 */
public class TrashAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = 5154883248777153558L;

  /** Corresponding {@link TrashDialog}. */
  private TrashDialog dialog;

  /** Corresponding {@link Master}. */
  private final Master master;

  /** Corresponding {@link SlavesPanel}. */
  private final SlavesPanel panel;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   * @param thePanel
   *          corresponding {@link SlavesPanel}
   */
  public TrashAction(final Master theMaster, final SlavesPanel thePanel) {
    this.master = theMaster;
    this.panel = thePanel;
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    final File[] snapshotSets = this.master.getSnapshotSets();
    // With no snapshot sets, only a message is shown and no dialog is created.
    if (snapshotSets.length == 0) {
      JOptionPane.showMessageDialog(this.panel,
          ResourcesManager.getInstance().getString("text.noSnapshot"));
      return;
    }
    // Created once and reused, but it is refilled, packed and recentered on every opening so it
    // matches the current snapshot sets.
    if (this.dialog == null) {
      this.dialog = new TrashDialog(
          SwingUtilities.getWindowAncestor(this.panel));
    }
    this.dialog.setSnapshotSets(snapshotSets);
    dialog.pack();
    dialog.setLocationRelativeTo(
        SwingUtilities.getWindowAncestor(this.panel));

    // Launch the dialog, cancel if dialog result is null
    this.dialog.setVisible(true);
    final File[] selectedSnapshotSets = this.dialog
        .getSelectedSnapshotSets();
    // Only null skips the call; an empty array is still passed to trash.
    if (selectedSnapshotSets != null) {
      this.master.trash(selectedSnapshotSets);
    }
  }
}
