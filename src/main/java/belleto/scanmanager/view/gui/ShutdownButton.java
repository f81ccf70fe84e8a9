package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.ShutdownAction;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Toolbar button that runs a ShutdownAction. Throws IOException when its icon cannot be loaded.
 */
public class ShutdownButton extends AbstractToolBarButton {

	private static final long serialVersionUID = -5237960745213419418L;

	public ShutdownButton(Master master, final SlavesPanel slavesPanel) throws IOException {
		super(ResourcesManager.getInstance().getImage("icon.shutdown"), ResourcesManager.getInstance().getString("tooltip.shutdown"));

		// Add action listener
		addActionListener(new ShutdownAction(master, slavesPanel));
	}
}
