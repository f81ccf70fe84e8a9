/*
 * Updates the installed application from an installer jar held in an artifact repository. update
 * compares the configured version with the repository's latest release, downloads the installer,
 * and computePlan picks the packs that are required or whose directory already exists. unpack then
 * writes those packs' files under the working directory, substituting variables and merging conf
 * properties, before cleanFiles deletes jars that were not rewritten. Listeners receive
 * updateFound, downloading (relayed from the connector), installing and finished events, each on
 * its own thread.
 */
package belleto.scanmanager.model.update;

import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.data.PackInfo;
import com.izforge.izpack.api.data.ParsableFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Utils;
import belleto.scanmanager.model.events.ArtifactRepositoryManagerConnectorEvent;
import belleto.scanmanager.model.events.ArtifactRepositoryManagerConnectorListener;
import belleto.scanmanager.model.events.MasterUpdaterEvent;
import belleto.scanmanager.model.events.MasterUpdaterListener;

/**
 * An updater to update the ScanManager.
 *
 */
public class MasterUpdater extends AbstractUpdater implements ArtifactRepositoryManagerConnectorListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MasterUpdater.class);
	
	/**
	 * Shared configuration supplying the repository URL, artifact coordinates and current version.
	 */
	private static final Configuration CONFIGURATION = Configuration.getInstance();
	
	private final Collection<MasterUpdaterListener> listeners = new ArrayList<MasterUpdaterListener>();

	/**
	 * Tries to update the software
	 */
	@Override
	public final boolean update() {
		LOGGER.info("Current version: " + CONFIGURATION.getString("version"));
		final String archivaUrl = CONFIGURATION.getString("artifactRepositoryManager.url");
		final String groupId = CONFIGURATION.getString("master.groupId");
		final String artifactId = CONFIGURATION.getString("master.artifactId");
		final String classifier = CONFIGURATION.getString("master.classifier");
		final String packaging = CONFIGURATION.getString("master.packaging");
		
		// Registering this updater relays the connector's download progress as downloading events;
		// the connector is closed when the block exits.
		try(ArtifactRepositoryManagerConnector connector = new ArchivaConnector(archivaUrl)) {
			connector.addArtifactRepositoryManagerConnectorListener(this);
			final String latestVersion = connector.searchLatestVersion(groupId, artifactId);
			
			if(latestVersion == null) {
				LOGGER.warn("No version found.");
				return false;
			}
			LOGGER.info("Latest version found: " + latestVersion);
			
			// An equal or newer current version ends the run before anything is downloaded.
			if(Utils.compareVersion(CONFIGURATION.getString("version"), latestVersion) >= 0) {
				LOGGER.info("No update needed.");
				return false;
			}
			fireUpdateFoundEvent(new MasterUpdaterEvent(this));
			
			final URL artifactUrl = connector.searchArtifactUrl(groupId, artifactId, latestVersion, classifier, packaging);
			if(artifactUrl == null) {
				LOGGER.warn("No URL found for the master installer.");
				return false;
			}
			LOGGER.info("Url for the master installer found: " + artifactUrl);
			
			final int artifactSize = connector.searchArtifactSize(groupId, artifactId, latestVersion, classifier, packaging);
			if(artifactSize == -1) {
				LOGGER.warn("Size of the master installer not found.");
				return false;
			}
			LOGGER.info("Size of the master installer found: " + artifactSize);
			
			// Named from the artifact id, classifier and packaging so the temporary file keeps the
			// installer's extension.
			final File dest = File.createTempFile(artifactId + "-" + classifier, "." + packaging);
			connector.download(artifactUrl, artifactSize, dest);
			LOGGER.info("New version downloaded.");
			fireInstallingEvent(new MasterUpdaterEvent(this));
			
			final Collection<String> toExtract = computePlan(dest);
			LOGGER.info("Patch plan computed.");
			
			final List<File> unpackedFiles = new ArrayList<File>();
			// The installer jar is opened again to read the pack descriptions and the variables
			// serialized inside it.
			try(JarFile installer = new JarFile(dest);
					ObjectInputStream packsIn = new ObjectInputStream(installer.getInputStream(installer.getEntry("resources/packs.info")));
					ObjectInputStream varsIn = new ObjectInputStream(installer.getInputStream(installer.getEntry("resources/vars")))) {
				@SuppressWarnings("unchecked")
				final List<PackInfo> packsInfo = (List<PackInfo>)packsIn.readObject();
				final Properties vars = (Properties)varsIn.readObject();
				// Adds LOG_PATH so ${LOG_PATH} in target paths and parsed files resolves to the
				// log file's directory.
				vars.put("LOG_PATH", Utils.getLogFile().getParent());
				
				for(final PackInfo packInfo : packsInfo) {
					// Each planned pack's data is read from the entry "resources/packs/pack-"
					// followed by the pack name.
					if(toExtract.contains(packInfo.getPack().getName())) {
						unpackedFiles.addAll(unpack(installer.getInputStream(
								installer.getEntry("resources/packs/pack-" + packInfo.getPack().getName())),
								packInfo,
								vars));
					}
				}
				// Only once every pack is unpacked, so a failed update keeps the installed jars.
				cleanFiles(new File(System.getProperty("user.dir")), unpackedFiles);
			} finally {
				// The temporary installer is removed whether unpacking succeeded or not, or at JVM
				// exit if it is still locked.
				if(!dest.delete()) {
					dest.deleteOnExit();
				}
			}
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException | URISyntaxException | ClassNotFoundException e) {
			// Caught errors are logged and reported as false; the finished event still fires.
			LOGGER.warn("Error while trying to update: " + e.getMessage(), e);
			return false;
		} finally {
			fireFinishedEvent(new MasterUpdaterEvent(this));
		}
		
		return true;
	}
	
	@Override
	protected final Collection<String> computePlan(final File archive) throws FileNotFoundException, IOException, NoSuchAlgorithmException, ClassNotFoundException {
		final Collection<String> plan = new ArrayList<String>();
		
		try(final JarFile installer = new JarFile(archive);
				final ObjectInputStream in = new ObjectInputStream(installer.getInputStream(installer.getEntry("resources/packs.info")))) {
			
			@SuppressWarnings("unchecked")
			final List<PackInfo> packsInfo = (List<PackInfo>)in.readObject();
			
			for(final PackInfo info : packsInfo) {
				if(info.getPack().isRequired() || new File(info.getPack().getName()).getAbsoluteFile().isDirectory()) {
					plan.add(info.getPack().getName());
        		}
			}
		}
		return plan;
	}
	
	/**
	 * Looks up the latest release without downloading or firing events, opening and closing its
	 * own connector.
	 */
	public final String searchLatestVersion() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
		final String archivaUrl = CONFIGURATION.getString("artifactRepositoryManager.url");
		final String groupId = CONFIGURATION.getString("master.groupId");
		final String artifactId = CONFIGURATION.getString("master.artifactId");
		
		try(ArtifactRepositoryManagerConnector connector = new ArchivaConnector(archivaUrl)) {
			return connector.searchLatestVersion(groupId, artifactId);
		}
	}

	/**
	 * Reads the pack stream sequentially, so each file's bytes must follow in the same order as
	 * the key iteration of getPackFilesMap. Directories consume no bytes. Returns every target
	 * path handled, directories included, for cleanFiles.
	 */
	private List<File> unpack(final InputStream in, final PackInfo packInfo, final Properties vars) throws FileNotFoundException, IOException {
		final List<File> unpackedFiles = new ArrayList<File>();
		
		for(final PackFile packFile : packInfo.getPackFilesMap().keySet()) {
			String targetPath = packFile.getTargetPath();
			final long length = packFile.length();
			
			boolean parsable = false;
			// Matches against the target path before substitution, which is why this runs before
			// the replacements below.
			for(final ParsableFile parsableFile : packInfo.getParsables()) {
				if(parsableFile.getPath().equals(targetPath)) {
					parsable = true;
				}
			}
			
      // INSTALL_PATH becomes the absolute working directory before the other variables are
      // replaced; "${INSTALL_PATH}/lib/a.jar" becomes that directory followed by "/lib/a.jar".
      targetPath = targetPath.replace("${INSTALL_PATH}", new File(System.getProperty("user.dir")).getAbsolutePath());
			for(final Object key : vars.keySet()) {
      	targetPath = targetPath.replace("${" + key + "}", vars.getProperty(key.toString()));
			}
			
			if(packFile.isDirectory()) {
				LOGGER.debug("Creating directory" + targetPath);
				new File(targetPath).mkdirs();
			} else {
				
				// Configuration files are merged rather than overwritten, keeping existing
				// settings. The pack data is parsed into memory first because mergeConfigurations
				// reads the existing file before rewriting it, and that file must already exist.
				if (targetPath.contains("/conf/") && targetPath.endsWith(".properties")) {
					LOGGER.debug("Merging " + targetPath);
					try (ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream()) {
						parse(in, length, byteArrayOut, vars);
						try (ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(byteArrayOut.toByteArray())) {
							mergeConfigurations(byteArrayIn, targetPath);
						}
					}
				} else if (parsable) {
					LOGGER.debug("Parsing " + targetPath);
					try (OutputStream out = new FileOutputStream(targetPath)) {
						parse(in, length, out, vars);
					}
				} else {
					LOGGER.debug("Copying " + targetPath);
					try (OutputStream out = new FileOutputStream(targetPath)) {
						copy(in, length, out);
					}
				}
				
			}
			
			// Merged, parsed and copied files, as well as directories, are all recorded so
			// cleanFiles keeps them.
			unpackedFiles.add(new File(targetPath));
      
		}
		return unpackedFiles;
	}
	
	/**
	 * Reads exactly length bytes so the next file's data stays in the stream. For length 2500 it
	 * reads 1024, 1024 and then 452. A zero length makes one read of zero bytes and stops.
	 * EOFException is thrown if the stream ends early.
	 */
	private void copy(final InputStream in, final long length, final OutputStream out) throws IOException {
		final int bufferSize = 1024;
		final byte[] buffer = new byte[bufferSize];
		int totalRead = 0;
	
		do{
			final int read = in.read(buffer, 0, (int)Math.min(length - totalRead, bufferSize));
			if(read < 0) {
				throw new EOFException("Pack data ends before the end of the file.");
			}
			totalRead += read;
			out.write(buffer, 0, read);
		} while(totalRead < length);
	}
	
	/**
	 * Buffers exactly length bytes, then rewrites them line by line with INSTALL_PATH and each
	 * variable substituted. It uses the platform charset and line separator, so every line, the
	 * last included, ends with the platform terminator. Closing the writer also closes out.
	 */
	private void parse(final InputStream in, final long length, final OutputStream out, final Properties vars) throws IOException {
		try (ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream()) {
			copy(in, length, byteArrayOut);
			try (ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(byteArrayOut.toByteArray());
					BufferedReader reader = new BufferedReader(new InputStreamReader(byteArrayIn));
					PrintWriter writer = new PrintWriter(out)) {
				for(String line = reader.readLine(); line != null; line = reader.readLine()){
					line = line.replace("${INSTALL_PATH}", new File(System.getProperty("user.dir")).getAbsolutePath()); 

					for(final Object key : vars.keySet()) {
						line = line.replace("${" + key + "}", vars.getProperty(key.toString()));
					}
					writer.println(line);
				}
			}
		}
	}
	
	/**
	 * Walks the tree depth first and deletes every .jar that unpack did not write, sparing
	 * uninstaller.jar. Matching uses File equality, so paths must be spelled the same way in both
	 * places.
	 */
	private void cleanFiles(final File installationFile, final List<File> unpackedFiles) {
		if (installationFile.isDirectory()) {
			for (File f : installationFile.listFiles()) {
				cleanFiles(f, unpackedFiles);
			}
		} else if (!unpackedFiles.contains(installationFile) && installationFile.getName().endsWith(".jar") && !installationFile.getName().equals("uninstaller.jar")) {
			installationFile.delete();
		}
	}
	
	/**
	 * Add an event listener to the updater
	 * @param listener the listener
	 */
	public final void addMasterUpdaterListener(final MasterUpdaterListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Each listener gets its own named thread, so a slow listener does not hold up the update.
	 */
	private void fireUpdateFoundEvent(final MasterUpdaterEvent evt) {
		for(final MasterUpdaterListener listener : this.listeners) {
			final Thread t = new Thread(() -> listener.updateFound(evt));
			t.setName("UpdateFoundEvent dispatcher Thread.");
			t.start();
		}
	}
	
	/**
	 * Reached only through downloadingArtifact, once per chunk the connector reads.
	 */
	private void fireDownloadingEvent(final MasterUpdaterEvent evt) {
		for(final MasterUpdaterListener listener : this.listeners) {
			final Thread t = new Thread(() -> listener.downloading(evt));
			t.setName("DownloadingEvent dispatcher Thread.");
			t.start();
		}
	}
	
	private void fireInstallingEvent(final MasterUpdaterEvent evt) {
		for(final MasterUpdaterListener listener : this.listeners) {
			final Thread t = new Thread(() -> listener.installing(evt));
			t.setName("InstallingEvent dispatcher Thread.");
			t.start();
		}
	}
	
	private void fireFinishedEvent(final MasterUpdaterEvent evt) {
		for(final MasterUpdaterListener listener : this.listeners) {
			final Thread t = new Thread(() -> listener.finished(evt));
			t.setName("FinishedEvent dispatcher Thread.");
			t.start();
		}
	}
	
	@Override
	public final void downloadingArtifact(final ArtifactRepositoryManagerConnectorEvent evt) {
		// Copies the connector's total and downloaded byte counts into an updater event for this
		// updater's own listeners.
		fireDownloadingEvent(new MasterUpdaterEvent(this, evt.getArtifactSize(), evt.getDownloadedSize()));
	}

}
