package belleto.scanmanager.model.update;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import belleto.scanmanager.model.events.ArtifactRepositoryManagerConnectorListener;

/**
 * A connector to an Artifact Repository Manager<br>
 * Allows to search the latest versions and the latest Url of an artifact.
 *
 */
public interface ArtifactRepositoryManagerConnector extends AutoCloseable {
	
	/**
	 * Search for an artifact's latest version
	 * @param groupId		the artifact's groupId
	 * @param artifactId	the artifact's identifier
	 * @return				the latest version found or null if there is none
	 */
	String searchLatestVersion(final String groupId, final String artifactId);

	/**
	 * Search for an artifact's download Url
	 * @param groupId		the artifact's groupId
	 * @param artifactId	the artifact's identifier
	 * @param version		the artifact's version
	 * @param classifier	the artifact's classifier
	 * @param packaging		the artifact's packaging method
	 * @return the artifact's Url
	 * @throws MalformedURLException if unknown protocol
	 */
	URL searchArtifactUrl(final String groupId, final String artifactId, final String version,
			final String classifier, final String packaging) throws MalformedURLException;
	
	/**
	 * Search for an artifact's size
	 * @param groupId		the artifact's groupId
	 * @param artifactId	the artifact's identifier
	 * @param version		the artifact's version
	 * @param classifier	the artifact's classifier
	 * @param packaging		the artifact's packaging method
	 * @return				the artifact's size
	 * @throws MalformedURLException if unknown protocol
	 */
	int searchArtifactSize(final String groupId, final String artifactId, final String version,
			final String classifier, final String packaging) throws MalformedURLException;
	
	/**
	 * Downloads a file from a Url to the given destination.<br>
	 * Fires downloadingArtifact events while downloading.
	 * @param source	the Url of the artifact to download
	 * @param size		the size of the artifact (in bytes)
	 * @param dest		the destination file of the download
	 * @throws IOException			if an error occurs during the streaming of the file
	 * @throws URISyntaxException 	if the Url does not correspond to a valid URI
	 */
	void download(final URL source, final int size, final File dest) throws IOException, URISyntaxException;
	
	@Override
	void close() throws IOException;
	
	/**
	 * Add an event listener to the connector
	 * @param listener the listener
	 */
	void addArtifactRepositoryManagerConnectorListener(final ArtifactRepositoryManagerConnectorListener listener);
	
}
