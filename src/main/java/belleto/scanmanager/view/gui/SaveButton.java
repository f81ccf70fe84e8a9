package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.SaveAction;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;

/**
 * Toolbar button that runs a SaveAction. Throws IOException when its icon cannot be loaded.
 */
public class SaveButton extends AbstractToolBarButton {

	private static final long serialVersionUID = 4302291645405367712L;

	private final SaveAction saveAction;

	public SaveButton(Master master) throws IOException {
		super(ResourcesManager.getInstance().getImage("icon.save"), ResourcesManager.getInstance().getString("tooltip.save"));

		saveAction = new SaveAction(master);
		// Add action listener
		addActionListener(saveAction);
	}

	/**
	 * Hands the slaves panel, whose snapshots are saved, to the action.
	 */
	public final void setSlavesPanel(final SlavesPanel slavesPanel) {
		saveAction.setSlavesPanel(slavesPanel);
	}
}
