package belleto.scanmanager.model.events;

import java.util.EventObject;

/**
 * An event of the {@link belleto.scanmanager.model.update.MasterUpdater}.
 */
public class MasterUpdaterEvent extends EventObject {

	private static final long serialVersionUID = 3161766574931787958L;

	/** The size of the artifact, in bytes. */
	private final int artifactSize;

	/** The bytes downloaded so far. */
	private final int downloadedSize;

	public MasterUpdaterEvent(final Object source) {
		this(source, 0, 0);
	}

	public MasterUpdaterEvent(final Object source, final int theArtifactSize, final int theDownloadedSize) {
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
