package belleto.scanmanager.view.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

import belleto.scanmanager.view.ResourcesManager;

/**
 * Represents a waiting dialog with a progress bar.<br>
 */
public abstract class AbstractProgressDialog extends JDialog {
  /** The serial version UID. */
  private static final long serialVersionUID = -6196030577667100008L;

  /** The progress bar. */
  private final JProgressBar progressBar = new JProgressBar();

  /**
   * Creates a new wait dialog.
   */
  public AbstractProgressDialog() {
    // The cast picks the Frame overload of the JDialog constructor. False makes the dialog
    // non-modal, so the caller is not blocked while it is shown.
    super((Frame) null, false);

    this.setContentPane(new ContentPanel());

    final int margin = ResourcesManager.getInstance().getInt("waitPanel.margin");

    // Set after the content pane, so the layout applies to the ContentPanel.
    this.setLayout(new GridBagLayout());
    // Row 1 leaves row 0 for a subclass label. The top inset of margin / 2 plus the label's bottom
    // margin / 2 gives one full margin between them; with a margin of 10 that is 5 + 5.
    this.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(margin / 2, margin, margin, margin), 0, 0));

    this.pack();
    this.setLocationRelativeTo(null);
    // The user cannot close the dialog; code must hide it.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  /**
   * @return The progress bar.
   */
  public JProgressBar getProgressBar() {
    return progressBar;
  }
}
