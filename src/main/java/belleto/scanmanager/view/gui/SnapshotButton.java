package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.SnapshotAction;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Toolbar button that runs a SnapshotAction. Throws IOException when its icon cannot be loaded.
 */
public class SnapshotButton extends AbstractToolBarButton {

	private static final long serialVersionUID = -2766190386839581040L;

	public SnapshotButton(Master master, final SlavesPanel slavesPanel) throws IOException {
		super(ResourcesManager.getInstance().getImage("icon.snapshot"), ResourcesManager.getInstance().getString("tooltip.snapshot"));

		// Add action listener
		addActionListener(new SnapshotAction(master, slavesPanel));
	}
}
