package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.TrashAction;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Toolbar button that runs a TrashAction. Throws IOException when its icon cannot be loaded.
 */
public class TrashButton extends AbstractToolBarButton {

	private static final long serialVersionUID = 8305419457710640521L;

	public TrashButton(Master master, final SlavesPanel slavesPanel) throws IOException {
		super(ResourcesManager.getInstance().getImage("icon.trash"), ResourcesManager.getInstance().getString("tooltip.trash"));

		// Add action listener
		addActionListener(new TrashAction(master, slavesPanel));
	}
}
