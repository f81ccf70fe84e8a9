/*
 * Queries an Archiva server's REST browse service over one shared HTTP client that sends fixed
 * authorization, referer and XML accept headers with every request. The latest release version
 * comes from the versions list, while URL and size come from the artifact download infos, matched
 * by classifier and packaging; failures in these lookups are logged and turned into a null or 0
 * result. download streams an artifact to a file and reports progress to registered listeners,
 * each call on its own thread. close must be called to release the client.
 */
package belleto.scanmanager.model.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import belleto.scanmanager.model.Utils;
import belleto.scanmanager.model.events.ArtifactRepositoryManagerConnectorEvent;
import belleto.scanmanager.model.events.ArtifactRepositoryManagerConnectorListener;

/**
 * A connector to an Archiva server<br>
 * Allows to search latest versions, Url and size of artifacts.
 *
 */
public final class ArchivaConnector implements ArtifactRepositoryManagerConnector {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ArchivaConnector.class);
	
	/**
	 * Multipliers turning the "K" and "M" size suffixes reported by the server into bytes.
	 */
	private static final int KIBI = 1024;
	private static final int MIBI = 1024 * KIBI;
	
	/**
	 * Built once in the constructor and reused by every request until close.
	 */
	private final CloseableHttpClient client;
	
	/**
	 * Always ends with "/" so the REST paths below can be appended directly.
	 */
	private final String archivaUrl;
	
	/**
	 * Receivers of download progress, filled through addArtifactRepositoryManagerConnectorListener
	 * and notified by fireDownloadingArtifactEvent.
	 */
	private final Collection<ArtifactRepositoryManagerConnectorListener> listeners = new ArrayList<ArtifactRepositoryManagerConnectorListener>();
	
	/**
	 * Create a connector to the Archiva server located at the given Url
	 * @param theArchivaUrl		the Url of the Archiva server
	 * @throws KeyManagementException	if a key could not be initialized
	 * @throws NoSuchAlgorithmException	if there is no algorithm to key or certificates
	 * @throws KeyStoreException		if the keystore has not been initialized
	 */
	public ArchivaConnector(final String theArchivaUrl) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		
		// A URL given without a trailing slash gets one, so both spellings build the same request
		// URLs.
		this.archivaUrl = theArchivaUrl.endsWith("/") ? theArchivaUrl : theArchivaUrl + "/";
		
		final Collection<Header> headers = new ArrayList<Header>();
		// Default headers are attached to every request this client sends, including downloads.
		headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString("guest:".getBytes())));
        headers.add(new BasicHeader(HttpHeaders.REFERER, "https://repository.example:9443/archiva"));
        headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/xml"));
        
        // Context built without any added key or trust material.
        final SSLContext context = SSLContextBuilder.create().build();
        
        this.client = HttpClientBuilder
				.create()
				.setDefaultHeaders(headers)
				.setSSLContext(context)
				.build();
	}
	
	@Override
	public String searchLatestVersion(final String groupId, final String artifactId) {
		
		LOGGER.debug("Search versions for " + groupId + ":" + artifactId);
		
		String latestVersion = null;
		
		try {
			Document content = null;
	        

			final String urlString = this.archivaUrl + "restServices/archivaServices/browseService/versionsList/" + groupId + "/" + artifactId;
			final HttpGet request = new HttpGet(urlString);
			// Response and stream close once parsing ends; the parsed document stays usable
			// afterwards.
			try(CloseableHttpResponse response = this.client.execute(request);
					InputStream in = response.getEntity().getContent()) {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// reject DOCTYPE declarations so no external entity gets resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				content = factory
						.newDocumentBuilder()
						.parse(in);
			}
	        

			final Element versionsList = content.getDocumentElement();
			final NodeList versions = versionsList.getElementsByTagName("versions");
		    // Takes every versions element anywhere under the root, keeping a running maximum.
		    for(int i = 0; i < versions.getLength(); ++i) {
		    	final String version = versions.item(i).getTextContent();
		    	// Snapshot builds are never offered as updates.
		    	if(!version.endsWith("-SNAPSHOT")) {
		    		if(latestVersion == null || Utils.compareVersion(latestVersion, version) < 0) {
		    			latestVersion = version;
		    		}
		    	}
		    }
			
		} catch(IOException | SAXException | ParserConfigurationException e) {
			// Errors are only logged, so callers see the same null as for an empty list.
			LOGGER.warn("Error while searching the " + artifactId + " latest version: " + e.getMessage(), e);
		}
		
		return latestVersion;
	}
	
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
	@Override
	public URL searchArtifactUrl(final String groupId, final String artifactId, final String version, final String classifier, final String packaging) throws MalformedURLException {
		
		LOGGER.debug("Search url for " + groupId + ":" + artifactId + ":" + version + ":" + classifier + ":" + packaging);
		
		String artifactUrl = null;
		
		try {
			Document content = null;
	        

			final String url= this.archivaUrl + "restServices/archivaServices/browseService/artifactDownloadInfos/" + groupId + "/" + artifactId + "/" + version;
			final HttpGet request = new HttpGet(url);
			try(CloseableHttpResponse response = this.client.execute(request);
					InputStream in = response.getEntity().getContent()) {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// reject DOCTYPE declarations so no external entity gets resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				content = factory
						.newDocumentBuilder()
						.parse(in);
			}
	        

			// The download infos list one artifact element per file variant of this version.
			final Element artifacts = content.getDocumentElement();
			final NodeList artifactList = artifacts.getElementsByTagName("artifact");
			
		    for(int i = 0; i < artifactList.getLength(); ++i) {
		    	final Element artifact = (Element)artifactList.item(i);
		    	// A missing classifier or packaging child counts as "", so passing "" as
		    	// classifier matches artifacts that have none. If several artifacts match, the
		    	// last one wins.
		    	final String artifactClassifier = artifact.getElementsByTagName("classifier").getLength() > 0 ? artifact.getElementsByTagName("classifier").item(0).getTextContent() : "";
		    	final String artifactPackaging = artifact.getElementsByTagName("packaging").getLength() > 0 ? artifact.getElementsByTagName("packaging").item(0).getTextContent() : "";
				if(artifactClassifier.equals(classifier) && artifactPackaging.equals(packaging)) {
					artifactUrl = artifact.getElementsByTagName("url").item(0).getTextContent();
				}
		    }
			
		} catch(IOException | SAXException | ParserConfigurationException e) {
			LOGGER.warn("Error while searching the " + artifactId + "-" + version + " URL: " + e.getMessage(), e);
		}
		
		// Null when nothing matched or the request failed; a malformed url text from the server
		// surfaces as MalformedURLException.
		return artifactUrl == null ? null : new URL(artifactUrl);
	}
	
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
	@Override
	public int searchArtifactSize(final String groupId, final String artifactId, final String version, final String classifier, final String packaging) throws MalformedURLException {
		
		LOGGER.debug("Search url for " + groupId + ":" + artifactId + ":" + version + ":" + classifier + ":" + packaging);
		
		// Stays 0 when no artifact matches or the request fails.
		int artifactSize = 0;
		
		try {
			Document content = null;
	        

			final String url= this.archivaUrl + "restServices/archivaServices/browseService/artifactDownloadInfos/" + groupId + "/" + artifactId + "/" + version;
			final HttpGet request = new HttpGet(url);
			try(CloseableHttpResponse response = this.client.execute(request);
					InputStream in = response.getEntity().getContent()) {
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// reject DOCTYPE declarations so no external entity gets resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				content = factory
						.newDocumentBuilder()
						.parse(in);
			}

		    final Element artifacts = content.getDocumentElement();
		    final NodeList artifactList = artifacts.getElementsByTagName("artifact");
		    
		    for(int i = 0; i < artifactList.getLength(); ++i) {
		    	final Element artifact = (Element)artifactList.item(i);
		    	final String artifactClassifier = artifact.getElementsByTagName("classifier").getLength() > 0 ? artifact.getElementsByTagName("classifier").item(0).getTextContent() : "";
		    	final String artifactPackaging = artifact.getElementsByTagName("packaging").getLength() > 0 ? artifact.getElementsByTagName("packaging").item(0).getTextContent() : "";
				if(artifactClassifier.equals(classifier) && artifactPackaging.equals(packaging)) {
					String size = artifact.getElementsByTagName("size").item(0).getTextContent();
					// K is checked before M. For "1.5 MB": factor is MIBI, the digits and dot left
					// are "1.5", and 1.5 × 1048576 rounds to 1572864 bytes. Text without K or M is
					// read as bytes.
					final int factor = size.contains("K") ? KIBI : size.contains("M") ? MIBI : 1;
					// Strips units and spaces, keeping only digits and dots for parseDouble.
					size = size.replaceAll("[^0-9\\.]", "");
					artifactSize = (int)Math.round(Double.parseDouble(size) * factor);
				}
		    }
			
		} catch(IOException | SAXException | ParserConfigurationException e) {
			LOGGER.warn("Error while searching the " + artifactId + "-" + version + " size: " + e.getMessage(), e);
		}
		
		return artifactSize;
	}
	
	@Override
	public void download(final URL source, final int size, final File dest) throws IOException, URISyntaxException {
		LOGGER.debug("Downloading " + source + "...");
		final HttpGet request = new HttpGet(source.toURI());
		try(CloseableHttpResponse response = this.client.execute(request);
				InputStream in = response.getEntity().getContent();
				OutputStream out = new FileOutputStream(dest)) {
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Cannot download " + source + ": " + response.getStatusLine());
			}
			final int bufferSize = 1024;
			final byte[] buffer = new byte[bufferSize];
			int downloaded = 0;
			
			// One progress event per chunk read, carrying the expected size and the running byte
			// count.
			for(int r = in.read(buffer); r != -1; r = in.read(buffer)) {
				downloaded += r;
				out.write(buffer, 0, r);
				fireDownloadingArtifactEvent(new ArtifactRepositoryManagerConnectorEvent(this, size, downloaded));
			}
			// A closing event reports size of size, so listeners see completion even if the byte
			// count differs from the announced size.
			fireDownloadingArtifactEvent(new ArtifactRepositoryManagerConnectorEvent(this, size, size));
		}
	}
	
	@Override
	public void close() throws IOException {
		// The connector cannot send further requests after this.
		client.close();
	}
	
	@Override
	public void addArtifactRepositoryManagerConnectorListener(final ArtifactRepositoryManagerConnectorListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * A new thread per listener per event: the download loop never waits on listeners, and events
	 * may arrive out of order.
	 */
	private void fireDownloadingArtifactEvent(final ArtifactRepositoryManagerConnectorEvent evt) {
		for(final ArtifactRepositoryManagerConnectorListener listener : this.listeners) {
			new Thread(() -> listener.downloadingArtifact(evt)).start();
		} 
	}
}
