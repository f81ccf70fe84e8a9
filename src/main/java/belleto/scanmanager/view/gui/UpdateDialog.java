/*
 * Progress dialog driven by master-updater events. It appears when an update is found, shows a
 * download bar scaled to the artifact size, switches to an indeterminate bar with the installing
 * label, and disposes itself on finished. Both labels sit in grid cell 0,0, so only the visible
 * one is seen, and the title-bar close button has no effect.
 */
package belleto.scanmanager.view.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.WindowConstants;

import belleto.scanmanager.model.events.MasterUpdaterEvent;
import belleto.scanmanager.model.events.MasterUpdaterListener;
import belleto.scanmanager.view.ResourcesManager;

public class UpdateDialog extends AbstractProgressDialog implements MasterUpdaterListener {

	private static final long serialVersionUID = 1752198079515255790L;

	private final JLabel downloadingLabel = new JLabel(ResourcesManager.getInstance().getString("text.downloadingUpdate"), JLabel.CENTER);
	private final JLabel installingLabel = new JLabel(ResourcesManager.getInstance().getString("text.installingUpdate"), JLabel.CENTER);

	public UpdateDialog() {
		super();
		setTitle(ResourcesManager.getInstance().getString("title.updateDialog"));

		int margin = ResourcesManager.getInstance().getInt("waitPanel.margin");
		add(downloadingLabel, new GridBagConstraints(//
			0, 0, 1, 1, 0.0, 0.0,//
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(//
				margin, margin, margin / 2, margin//
			), 0, 0));
		// Same cell as the downloading label; the event handlers toggle visibility to choose which
		// text shows.
		add(installingLabel, new GridBagConstraints(//
			0, 0, 1, 1, 0.0, 0.0,//
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(//
				margin, margin, margin / 2, margin//
			), 0, 0));
		pack();
		setLocationRelativeTo(null);
		// The title-bar close does nothing, so the dialog goes away only through finished.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	@Override
	final public void updateFound(MasterUpdaterEvent evt) {
		downloadingLabel.setVisible(false);
		// Both labels stay hidden until a phase is reported.
		installingLabel.setVisible(false);
		setVisible(true);
	}

	@Override
	final public void downloading(MasterUpdaterEvent evt) {
		downloadingLabel.setVisible(true);
		installingLabel.setVisible(false);
		getProgressBar().setIndeterminate(false);
		getProgressBar().setMinimum(0);
		// Example: with 500 of 2000 downloaded, the bar is a quarter full.
		getProgressBar().setMaximum(evt.getArtifactSize());
		getProgressBar().setValue(evt.getDownloadedSize());
	}

	@Override
	final public void installing(MasterUpdaterEvent evt) {
		downloadingLabel.setVisible(false);
		installingLabel.setVisible(true);
		getProgressBar().setIndeterminate(true);
		// Shown again here, so the dialog appears even if installing arrives without updateFound.
		setVisible(true);
	}

	@Override
	final public void finished(MasterUpdaterEvent evt) {
		dispose();
		setVisible(false);
	}
}
