/*
 * Lets the user reboot or shut down slaves through a single choice dialog. When the event source
 * is a SlaveInformation, only reboot and shutdown are offered, and they apply to that slave by
 * name. Otherwise two more choices appear: the plain ones go to the master's all-slaves shutdown
 * call, and the "selected" ones are sent to each selected slave in turn. The choice is matched by
 * equals against the resource labels, so these labels must be distinct.
 */
package belleto.scanmanager.control;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.SlavesPanel;

/**
 *
 * Class corresponding to the action of the <b>Reboot/Shutdown...</b> menu and
 * buttons on the {@link SlavesPanel}.
 * 
 */
public class ShutdownAction extends AbstractAction {

  /** Serial version UID. */
  private static final long serialVersionUID = -639880709605429157L;

  /** Class logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownAction.class);

  /** Corresponding {@link Master}. */
  private final Master master;

  /** Corresponding {@link SlavesPanel}. */
  private final SlavesPanel slavesPanel;

  /**
   * Constructor.
   * 
   * @param theMaster
   *          corresponding {@link Master}
   * @param theSlavesPanel
   *          corresponding {@link SlavesPanel}
   */
  public ShutdownAction(final Master theMaster, final SlavesPanel theSlavesPanel) {
    this.master = theMaster;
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
    final String rebootOption = ResourcesManager.getInstance().getString("input.reboot");
    final String shutdownOption = ResourcesManager.getInstance().getString("input.shutdown");
    final String rebootSelectedOption = ResourcesManager.getInstance()
        .getString("input.rebootSelected");
    final String shutdownSelectedOption = ResourcesManager.getInstance()
        .getString("input.shutdownSelected");
    try {
      // Shutdown is the preselected choice; the question icon comes from ResourcesManager rather
      // than the look and feel.
      final Object selected = JOptionPane.showInputDialog(this.slavesPanel,
          ResourcesManager.getInstance().getString("text.inputRebootShutdown"),
          ResourcesManager.getInstance().getString("title.input"),
          JOptionPane.QUESTION_MESSAGE,
          new ImageIcon(ResourcesManager.getInstance()
              .getImage("OptionPane.questionIcon")),
          evt.getSource() instanceof SlaveInformation
              ? new String[] { rebootOption, shutdownOption }
              : new String[] { rebootOption, shutdownOption, rebootSelectedOption,
                  shutdownSelectedOption },
          shutdownOption);
      // A null result means the user cancelled or closed the dialog, so nothing is sent.
      if (selected == null) {
        return;
      }
      if (evt.getSource() instanceof SlaveInformation) {
        // The boolean is true only when the reboot label was picked; the shutdown label yields
        // false.
        this.master.shutdown(((SlaveInformation) evt.getSource()).getName(),
            selected.equals(rebootOption));
      } else if (selected.equals(rebootOption) || selected.equals(shutdownOption)) {
        // This overload takes no slave name and so targets the master's whole set of slaves.
        this.master.shutdown(selected.equals(rebootOption));
      } else if (selected.equals(rebootSelectedOption)
          || selected.equals(shutdownSelectedOption)) {
        // Each selected slave gets its own call; an empty selection sends nothing.
        this.slavesPanel.getSelected().forEach(si -> this.master.shutdown(si.getName(),
            selected.equals(rebootSelectedOption)));
      }
    } catch (final HeadlessException | IOException e) {
      // Failures are shown to the user and also logged with their stack trace.
      GuiUtils.showWarning(e, this.slavesPanel);
      LOGGER.warn(e.getMessage(), e);
    }
  }
}
