package belleto.scanmanager.view.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

import org.apache.log4j.lf5.LogLevel;

import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.model.events.MasterListener;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents a dialog waiting for the snapshots of the slaves.<br>
 */
public class SnapshotsDialog extends AbstractProgressDialog implements MasterListener {
  /** The serial version UID. */
  private static final long serialVersionUID = -1296318372618094925L;
  /** The label specifying that the snapshots are awaited. */
  private final JLabel awaitingLabel = new JLabel(ResourcesManager.getInstance().getString("text.awaitingSnapshots"), JLabel.CENTER);
  /** The number of images awaited. */
  private int totalImages;
  /** The number of answers received. */
  private int receivedImages;
  /** The IP addresses of the slaves that answered. */
  private final Set<String> answeredSlaves = new HashSet<>();

  /**
   * Creates a new snapshots dialog.
   */
  public SnapshotsDialog() {
    super();

    this.setTitle(ResourcesManager.getInstance().getString("title.snapshotsDialog"));

    final int margin = ResourcesManager.getInstance().getInt("waitPanel.margin");

    this.add(awaitingLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(margin, margin, margin / 2, margin), 0, 0));

    this.pack();
    this.setLocationRelativeTo(null);
  }

  /**
   * Forgets the answers of the previous snapshot.
   */
  public final synchronized void reset() {
    receivedImages = 0;
    answeredSlaves.clear();
    getProgressBar().setMinimum(0);
    getProgressBar().setValue(0);
  }

  /**
   * @param newTotalImages The number of images awaited.
   */
  public final synchronized void setTotalImages(final int newTotalImages) {
    totalImages = newTotalImages;
    getProgressBar().setMaximum(newTotalImages);
  }

  /**
   * Counts an answer and hides the dialog when every slave has answered.
   */
  private synchronized void answerReceived(final MasterEvent evt) {
    answeredSlaves.add(evt.getIp());
    receivedImages++;
    getProgressBar().setValue(receivedImages);
    hideWhenAllAnswered();
  }

  /**
   * Hides the dialog when every awaited slave has answered.
   */
  private void hideWhenAllAnswered() {
    if (receivedImages >= totalImages) {
      this.setVisible(false);
    }
  }

  @Override
  public void snapshotSuccess(final MasterEvent evt) {
    answerReceived(evt);
  }

  @Override
  public void snapshotError(final MasterEvent evt) {
    answerReceived(evt);
  }

  /**
   * Only the snapshot answers and the slaves leaving affect this dialog; every other event is ignored.
   */
  @Override
  public void slavesCleared() {
    // Do nothing.
  }

  @Override
  public void newSlave(final MasterEvent evt) {
    // Do nothing.
  }

  /**
   * A slave that leaves before answering is no longer awaited.
   */
  @Override
  public synchronized void slaveQuit(final MasterEvent evt) {
    if (receivedImages < totalImages && !answeredSlaves.contains(evt.getIp())) {
      setTotalImages(totalImages - 1);
      hideWhenAllAnswered();
    }
  }

  @Override
  public void snapshotsCleared() {
    // Do nothing.
  }

  @Override
  public void streamError(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void log(final MasterEvent evt, final LogLevel level) {
    // Do nothing.
  }

  @Override
  public void logLevelError(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void logLevelSuccess(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void options(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void fileSaved(final MasterEvent evt) {
    // Do nothing.
  }
}
