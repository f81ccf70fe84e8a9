package belleto.scanmanager.view.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

import org.apache.log4j.lf5.LogLevel;

import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.model.events.MasterListener;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents a dialog waiting for a snapshot to be saved in a file.<br>
 */
public class SaveDialog extends AbstractProgressDialog implements MasterListener {
  /** The serial version UID. */
  private static final long serialVersionUID = 1752198079515255790L;
  /** The label specifying that the snapshot is being saved. */
  private final JLabel savingLabel = new JLabel(ResourcesManager.getInstance().getString("text.saving"), JLabel.CENTER);

  /**
   * Creates a new save dialog.
   */
  public SaveDialog() {
    super();

    this.setTitle(ResourcesManager.getInstance().getString("title.saveDialog"));

    final int margin = ResourcesManager.getInstance().getInt("waitPanel.margin");

    // Row 0 puts the label above the progress bar. The bottom inset of margin / 2 meets the bar's
    // top margin / 2.
    this.add(savingLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(margin, margin, margin / 2, margin), 0, 0));

    // Packed and centred again, because the superclass sized the dialog before the label was
    // added.
    this.pack();
    this.setLocationRelativeTo(null);
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  /**
   * Only fileSaved affects this dialog; every other event is ignored.
   */
  @Override
  public void slavesCleared() {
    // Do nothing.
  }

  @Override
  public void newSlave(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void slaveQuit(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void snapshotSuccess(final MasterEvent evt) {
    // Do nothing.
  }

  @Override
  public void snapshotError(final MasterEvent evt) {
    // Do nothing.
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
  public final synchronized void fileSaved(final MasterEvent evt) {
    // The event data is an int array holding {value, maximum}.
    final int value = ((int[]) evt.getData())[0];
    final int maximum = ((int[]) evt.getData())[1];

    // The minimum is reset on each event so the bar always runs from 0 to the maximum given.
    getProgressBar().setMinimum(0);
    getProgressBar().setMaximum(maximum);
    getProgressBar().setValue(value);

    // The dialog hides itself once saving completes, for example with {3, 3}. This is the only
    // path that hides it, since closing by the user is disabled.
    if (value == maximum) {
      this.setVisible(false);
    }
  }
}
