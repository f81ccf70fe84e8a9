/*
 * Toolbar button with the update icon and tooltip; a click runs an UpdateAction built from the
 * master and the slaves panel. The constructor declares IOException, so callers must handle a
 * failure while it is being built.
 */
package belleto.scanmanager.view.gui;

import java.io.IOException;

import belleto.scanmanager.control.UpdateAction;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.view.ResourcesManager;

public class UpdateButton extends AbstractToolBarButton {

	private static final long serialVersionUID = 6061044285563835249L;

	public UpdateButton(Master master, final SlavesPanel slavesPanel) throws IOException {
		super(ResourcesManager.getInstance().getImage("icon.update"), ResourcesManager.getInstance().getString("tooltip.update"));

		// Add action listener
		addActionListener(new UpdateAction(master, slavesPanel));
	}
}
