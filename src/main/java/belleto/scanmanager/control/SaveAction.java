/*
 * Saves the slaves' current state into a zip archive chosen by the user. The action asks for a
 * path, confirms any overwrite, then writes each slave's IP and readable options into a temporary
 * text file while it collects snapshot files with their color balance. These are handed to
 * Master.save on a separate thread while the SaveDialog, which listens to the master, is shown
 * modally. setSlavesPanel must be called before the action fires, because actionPerformed reads
 * the slaves from that panel.
 */
package belleto.scanmanager.control;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;
import belleto.scanmanager.view.gui.ConfiguratorDialog;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.SaveDialog;
import belleto.scanmanager.view.gui.SlavesPanel;

/**
 * Class corresponding to the action of the <em>Save...</em> button on the
 * {@link SlavesPanel}.
 * 
 */
public class SaveAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = 2298782119990589383L;

  /** Class logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SaveAction.class);

  /** Corresponding {@link Master}. */
  private final Master master;

  /** Corresponding {@link SlavesPanel}. */
  private SlavesPanel slavesPanel;

  /** Corresponding {@link SaveDialog}. */
  private final SaveDialog dialog = new SaveDialog();

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   */
  public SaveAction(final Master theMaster) {
    this.master = theMaster;
    // The dialog is registered once here, so it receives the master's notifications for every
    // later save.
    this.master.addMasterListener(this.dialog);
  }

  /**
   * Set this {@link SaveAction} {@link SlavesPanel}.
   * 
   * @param newSlavesPanel
   *          the new {@link SlavesPanel}
   */
  public final void setSlavesPanel(final SlavesPanel newSlavesPanel) {
    this.slavesPanel = newSlavesPanel;
  }

  /**
   * Overrides {@link AbstractAction#actionPerformed(ActionEvent)}.
   * 
   * @param evt
   *          event
   */
  @Override
  public final void actionPerformed(final ActionEvent evt) {
    final JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(final File f) {
        // Directories are accepted so the user can still move through folders in the chooser.
        return f.isDirectory() || f.getName().endsWith(".zip");
      }

      @Override
      public String getDescription() {
        return ResourcesManager.getInstance().getString("text.zipDescription");
      }
    });
    if (fileChooser.showSaveDialog(this.slavesPanel) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File outFile = fileChooser.getSelectedFile();
    // The suffix check is case-sensitive, so "scan" becomes "scan.zip" and "scan.ZIP" becomes
    // "scan.ZIP.zip".
    if (!outFile.getName().endsWith(".zip")) {
      outFile = new File(outFile.getParentFile(), outFile.getName() + ".zip");
    }
    // The event source is cast to Component, so this action must be fired from a Swing component.
    final Window owner = SwingUtilities.getWindowAncestor((Component) evt.getSource());
    // Any answer other than Yes, including closing the confirmation, cancels the save.
    if (outFile.exists() && (JOptionPane.showConfirmDialog(owner,
        MessageFormat.format(ResourcesManager.getInstance().getString("confirm.overwrite"),
            outFile),
        ResourcesManager.getInstance().getString("title.confirm"),
        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
      return;
    }
    try {
      final File optionsFile = File.createTempFile("options-",
          ".txt");
      // Insertion order keeps the slaves' order; two slaves with the same snapshot path share one
      // entry holding the later color balance.
      final Map<File, int[]> inFiles = new LinkedHashMap<>();
      try (PrintWriter writer = new PrintWriter(new FileOutputStream(optionsFile), true)) {
        for (final SlaveInformation si : this.slavesPanel.getSlaves()) {
          // A slave without a snapshot still has its options written, but adds no image.
          if (si.getSnapshotFilename() != null) {
            inFiles.put(new File(si.getSnapshotFilename()), si.getColorBalance());
          }
          writer.println(si.getIp() + ":");
          writer.println(ConfiguratorDialog.parseToReadableFormat(si.getOptions()));
        }
      }
      // The dialog is shown non-modally first, so this call returns at once and the worker's wait
      // loop can see it visible.
      this.dialog.setModal(false);
      this.dialog.setVisible(true);
      // The lambda needs an effectively final copy, because outFile may have been reassigned.
      final File finalOutFile = outFile;
      final Thread t = new Thread(() -> {
        try {
          // Waiting for dialog to be visible
          while (!this.dialog.isVisible()) {
            // Nothing to do
          }
          this.master.save(inFiles, optionsFile, finalOutFile);
        } catch (final IOException e1) {
          GuiUtils.showWarning(e1, this.slavesPanel);
          LOGGER.warn(e1.getMessage(), e1);
        } finally {
          // The saving thread disposes the dialog in every case, after success or failure, on the
          // event thread, so after the modal showing below even when the save ends first.
          SwingUtilities.invokeLater(this.dialog::dispose);
        }
      });
      t.setName("Saver Thread");
      t.start();
      // The modal showing blocks the event thread until the worker's queued dispose runs.
      this.dialog.setModal(true);
      this.dialog.setVisible(true);
    } catch (final IOException e) {
      GuiUtils.showWarning(e, this.slavesPanel);
      LOGGER.warn(e.getMessage(), e);
    }
  }
}
