/*
 * Updates the installed slave from an artifact repository. update() asks an ArchivaConnector for
 * the newest version of the configured artifact and compares it with the running version. When the
 * latest version is newer, it downloads the archive into a temporary .tar.gz file and passes it to
 * update(File). That method first builds a plan with computePlan, which compares checksums of the
 * archive's files with those of same-named local files. A second pass over the archive then writes
 * the planned entries relative to the working directory and hands conf/configuration.properties to
 * mergeConfigurations.
 */
package belleto.scanmanager.model.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.DigestException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Utils;

/**
 * Downloads, updates, and unpacks a new iteration of this slave.
 * 
 */
public class SlaveUpdater extends AbstractUpdater {
	private static final Logger LOGGER = LoggerFactory.getLogger(SlaveUpdater.class);
	private static final Configuration CONFIGURATION = Configuration.getInstance();

	@Override
	public final boolean update() {
		LOGGER.info("Current version: " + CONFIGURATION.getString("version"));
		
		// retrieve names of the artifact
		String archivaUrl = CONFIGURATION.getString("artifactRepositoryManager.url");
		String groupId = CONFIGURATION.getString("slave.groupId");
		String artifactId = CONFIGURATION.getString("slave.artifactId");
		String classifier = CONFIGURATION.getString("slave.classifier");
		String packaging = CONFIGURATION.getString("slave.packaging");		
		
		// The connector is closed by try-with-resources on every path out, including the early
		// false returns and the exception branch below.
		try (ArtifactRepositoryManagerConnector connector = new ArchivaConnector(archivaUrl)) {
			// search for the newest version available
			String latestVersion = connector.searchLatestVersion(groupId, artifactId);
			if (latestVersion == null) {
				LOGGER.warn("No version found.");
				return false;
			}
			LOGGER.info("Latest version found: " + latestVersion);
			
			// check if an update is needed
			if (Utils.compareVersion(CONFIGURATION.getString("version"), latestVersion) >= 0) {
				// Reached when compareVersion of the running version against the latest one is
				// zero or more, so nothing is downloaded.
				LOGGER.info("No update needed.");
				return false;
			}
			
			// get the URL of the artifact
			URL artifactUrl = connector.searchArtifactUrl(groupId, artifactId, latestVersion, classifier, packaging);
			if (artifactUrl != null) {
				LOGGER.info("Url for the slave archive found: " + artifactUrl);

				// download the artifact
				File dest = File.createTempFile(artifactId + "-" + classifier, ".tar.gz");
				// The archive goes to a fresh temporary file named after the artifact and
				// classifier, and update(File) deletes it once extraction finishes.
				connector.download(artifactUrl, -1, dest);
				LOGGER.info("New version downloaded.");

				// extract the update
				update(dest);
				
				// True means a newer archive was both downloaded and extracted; every exception
				// listed in the catch below yields false instead.
				return true;
				
			} else {
				LOGGER.warn("No URL found for the slave archive.");
				return false;
			}
			
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException | URISyntaxException | DigestException e) {
			LOGGER.warn("Error while trying to update: " + e.getMessage(), e);
			return false;
		}
	}

	public final void update(File updateFile) throws FileNotFoundException, IOException, NoSuchAlgorithmException, DigestException {
		// compute the update plan
		Collection<String> toExtract = computePlan(updateFile);
		LOGGER.info("Patch plan computed.");

		// extract the update
		try (TarInputStream in = new TarInputStream(new GZIPInputStream(new FileInputStream(updateFile)))) {
			for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// Entries under conf/ never appear in the plan, so the properties file reaches the
				// merge branch instead of being overwritten; other conf/ files are neither written
				// nor merged, and directory entries are skipped because the plan holds only
				// regular files.
				if (toExtract.contains(entry.getName())) {
					// update the file
					File file = new File(entry.getName());
					// Entry names are resolved against the working directory; a name such as ../x
					// canonicalizes outside it and aborts the whole extraction with an
					// IOException, leaving the entries written before it in place.
					if (!isInsideWorkingDirectory(file)) {
						throw new IOException("Archive entry outside of the installation directory: " + entry.getName());
					}
					// create the directory if necessary
					file.getAbsoluteFile().getParentFile().mkdirs();
					// write the file
					try (OutputStream out = new FileOutputStream(file, false)) {
						byte[] buffer = new byte[1024]; //1KB
						for (int r = in.read(buffer); r != -1; r = in.read(buffer)) {
							out.write(buffer, 0, r);
						}
					}
				} else if (entry.getName().equals("conf/configuration.properties")) {
					// merge the configurations
					mergeConfigurations(in, entry.getName());
					LOGGER.info("Configurations merged.");
				}
			}
		}
		// The temporary archive is removed only on this success path; an exception above leaves it
		// on disk.
		LOGGER.info("Update extracted.");

		// delete the temporary file
		Files.delete(updateFile.toPath());
	}

	@Override
	protected final Collection<String> computePlan(File archive) throws FileNotFoundException, IOException, NoSuchAlgorithmException, DigestException {
		// A name enters the plan when it is outside conf/ and either has no local file or has a
		// different checksum, e.g. lib/a.jar with a changed checksum is planned, an unchanged one
		// is not, and conf/x never is.
		Collection<String> plan = new ArrayList<>();

		// compute checksums of the archive
		Map<String, String> archiveChecksums = computeArchiveChecksums(archive);

		// compute the checksums of the current version
		Map<String, String> currentChecksums = computeCurrentChecksums(archiveChecksums.keySet());

		// compute the patch plan based on the checksums
		for (String entryname : archiveChecksums.keySet()) {
			if (!entryname.startsWith("conf/") && (!currentChecksums.containsKey(entryname) || !currentChecksums.get(entryname).equals(archiveChecksums.get(entryname)))) {
				plan.add(entryname);
			}
		}
		return plan;
	}

	/**
	 * Every entry's data is read to compute a checksum, which also moves the stream past it, but
	 * only non-directory entries are recorded, keyed by their archive name.
	 */
	protected Map<String, String> computeArchiveChecksums(File archive) throws NoSuchAlgorithmException, IOException, FileNotFoundException {
		Map<String, String> archiveChecksums = new HashMap<>();
		try (TarInputStream in = new TarInputStream(new GZIPInputStream(new FileInputStream(archive)))) {
			for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				String checksum = computeChecksum(in);
				if (!entry.isDirectory()) {
					archiveChecksums.put(entry.getName(), checksum);
				}
			}
		}
		return archiveChecksums;
	}

	/**
	 * Names without an existing local file are left out of the map, which computePlan treats as
	 * needing extraction.
	 */
	protected Map<String, String> computeCurrentChecksums(Collection<String> filenames) throws NoSuchAlgorithmException, IOException, FileNotFoundException {
		Map<String, String> currentChecksums = new HashMap<>();
		for (String filename : filenames) {
			File file = new File(filename);
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					String checksum = computeChecksum(in);
					currentChecksums.put(filename, checksum);
				}
			}
		}
		return currentChecksums;
	}

	/**
	 * Canonical paths are compared by name elements, so a sibling directory such as app2 does not
	 * count as inside app.
	 */
	private static boolean isInsideWorkingDirectory(File file) throws IOException {
		File base = new File("").getCanonicalFile();
		return file.getCanonicalFile().toPath().startsWith(base.toPath());
	}

	/**
	 * Returns the MD5 hex digest followed by the SHA-1 hex digest of everything left in the
	 * stream: 32 plus 40 characters, 72 in total.
	 */
	private String computeChecksum(InputStream in) throws IOException, NoSuchAlgorithmException {
		final int unsign = 0xFF;
		byte[] buffer = new byte[1024]; //1KB
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		StringBuilder checksumBuilder = new StringBuilder();
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			md5.update(buffer, 0, read);
			sha1.update(buffer, 0, read);
		}
		byte[] md5Digest = md5.digest();
		byte[] sha1Digest = sha1.digest();
		for (byte b : md5Digest) {
			// Masking with 0xFF turns a negative byte into its 0 to 255 value, e.g. -1 becomes ff,
			// and the padding below turns 10 into 0a rather than a, keeping two characters per
			// byte.
			String hex = Integer.toHexString(b & unsign);
			if (hex.length() < 2) {
				hex = "0" + hex;
			}
			checksumBuilder.append(hex);
		}
		for (byte b : sha1Digest) {
			String hex = Integer.toHexString(b & unsign);
			if (hex.length() < 2) {
				hex = "0" + hex;
			}
			checksumBuilder.append(hex);
		}
		return checksumBuilder.toString();
	}

}
