package belleto.scanmanager.model.events;

import java.util.EventObject;

/**
 * An event of the {@link belleto.scanmanager.model.update.ArtifactRepositoryManagerConnector} while it downloads.
 */
public class ArtifactRepositoryManagerConnectorEvent extends EventObject {

	private static final long serialVersionUID = -6655083391637826467L;

	/** The size of the artifact, in bytes. */
	private final int artifactSize;

	/** The bytes downloaded so far. */
	private final int downloadedSize;

	public ArtifactRepositoryManagerConnectorEvent(final Object source, final int theArtifactSize, final int theDownloadedSize) {
		super(source);
		artifactSize = theArtifactSize;
		downloadedSize = theDownloadedSize;
	}

	public final int getArtifactSize() {
		return artifactSize;
	}

	public final int getDownloadedSize() {
		return downloadedSize;
	}
}
