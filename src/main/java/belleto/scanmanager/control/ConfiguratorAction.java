package belleto.scanmanager.control;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;
import belleto.scanmanager.view.gui.ConfiguratorDialog;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.SlavesPanel;

/**
 * Class corresponding to the action of the <em>Configurator...</em> button on
 * the {@link SlavesPanel}.
 * 
 */
public class ConfiguratorAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = -5457148423714960749L;

  /** Corresponding {@link Master}. */
  private final Master master;

  /** Corresponding {@link ConfiguratorDialog}. */
  private ConfiguratorDialog dialog;

  /**
   * Corresponding {@link SlavesPanel}.
   */
  private final SlavesPanel panel;

  /**
   * {@link JTextField} containing the options.
   */
  private final JTextField optionsField;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}.
   * @param thePanel
   *          corresponding {@link SlavesPanel}.
   * @param theOptionsField
   *          {@link JTextField} containing the options
   */
  public ConfiguratorAction(final Master theMaster,
      final SlavesPanel thePanel, final JTextField theOptionsField) {
    super(ResourcesManager.getInstance().getString("button.configurator"));
    this.master = theMaster;
    this.panel = thePanel;
    this.optionsField = theOptionsField;
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    // The dialog is built only on the first use and then reused, so packing and centering happen
    // once; later openings keep the size and position it had.
    if (this.dialog == null) {
      try {
        this.dialog = new ConfiguratorDialog(
            SwingUtilities.getWindowAncestor(this.panel));
      } catch (final IOException e) {
        GuiUtils.showError(ResourcesManager.getInstance()
            .getString("text.imageReadingError"), e, this.panel);
        return;
      }
      dialog.pack();
      dialog.setLocationRelativeTo(
          SwingUtilities.getWindowAncestor(this.panel));
    }
    // The dialog is refilled from the current options text, common color balance and snapshot
    // samples on every opening, so no values from an earlier opening are left in it.
    dialog.parse(this.optionsField.getText());
    dialog.setColorBalance(this.panel.getCommonColorBalance());
    dialog.setColorsSamples(computeColorsSamples());
    this.dialog.setVisible(true);
    // Any close option other than the two apply choices leaves both options and color balances
    // unchanged.
    switch (this.dialog.getCloseOption()) {
    case APPLY_ALL:
      // Every slave, selected or not, gets the same options and color balance.
      for (final SlaveInformation slave : this.panel.getSlaves()) {
        this.master.setOptions(this.dialog.getOptions(), slave.getName());
        slave.setColorBalance(this.dialog.getColorBalance());
      }
      this.panel.displayOptions();
      this.panel.repaint();
      break;
    case APPLY_SELECTED:
      // Only selected slaves change; with nothing selected the loop does nothing.
      for (final SlaveInformation slave : this.panel.getSelected()) {
        this.master.setOptions(this.dialog.getOptions(), slave.getName());
        slave.setColorBalance(this.dialog.getColorBalance());
      }
      this.panel.displayOptions();
      this.panel.repaint();
      break;
    default:
      break;
    }
  }

  /**
   * Computes the list of snapshot files used as color samples.
   * 
   * @return list of colors snapshot {@link File}s.
   */
  private List<File> computeColorsSamples() {
    // Slaves without a snapshot filename are skipped, so the list can be shorter than the slave
    // count, or empty.
    final List<File> colorSamples = new ArrayList<>();
    // If some slaves are selected, those are used, otherwise, all are used
    if ((this.panel.getSelected() == null)
        || this.panel.getSelected().isEmpty()) {
      for (final SlaveInformation slaveInformation : this.panel.getSlaves()) {
        if (slaveInformation.getSnapshotFilename() != null) {
          colorSamples.add(
              new File(slaveInformation.getSnapshotFilename()));
        }
      }
    } else {
      for (final SlaveInformation slaveInformation : this.panel
          .getSelected()) {
        if (slaveInformation.getSnapshotFilename() != null) {
          colorSamples.add(
              new File(slaveInformation.getSnapshotFilename()));
        }
      }
    }
    return colorSamples;
  }
}
