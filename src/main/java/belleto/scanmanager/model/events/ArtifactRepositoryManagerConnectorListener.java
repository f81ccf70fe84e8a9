package belleto.scanmanager.model.events;

import java.util.EventListener;

/**
 * Listens to the downloads of an {@link belleto.scanmanager.model.update.ArtifactRepositoryManagerConnector}.
 */
public interface ArtifactRepositoryManagerConnectorListener extends EventListener {

	/** A part of the artifact was downloaded. */
	void downloadingArtifact(ArtifactRepositoryManagerConnectorEvent evt);
}
