package belleto.scanmanager.model.events;

import java.util.EventListener;

/**
 * Listens to the {@link belleto.scanmanager.model.update.MasterUpdater}.
 */
public interface MasterUpdaterListener extends EventListener {

	/** A newer version was found. */
	void updateFound(MasterUpdaterEvent evt);

	/** A part of the new version was downloaded. */
	void downloading(MasterUpdaterEvent evt);

	/** The new version is being installed. */
	void installing(MasterUpdaterEvent evt);

	/** The update ended. */
	void finished(MasterUpdaterEvent evt);
}
