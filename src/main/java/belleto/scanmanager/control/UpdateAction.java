/*
 * Updates slaves from a gzipped tar archive, which is either downloaded as the latest version from
 * an Archiva artifact repository or picked from local disk. actionPerformed runs the whole flow on
 * a new thread. selectFilePolicy chooses the source, and downloadLatestUpdateFile or
 * selectUpdateFile yields the archive. checkVersion then reads the version inside the archive and
 * confirms which slaves to update, and Master.updateSlave is called once per slave. The file
 * chooser and progress dialog are static, so every instance of this action shares them.
 */
package belleto.scanmanager.control;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.model.Utils;
import belleto.scanmanager.model.events.MasterUpdaterEvent;
import belleto.scanmanager.model.update.ArchivaConnector;
import belleto.scanmanager.model.update.ArtifactRepositoryManagerConnector;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.SlavesPanel;
import belleto.scanmanager.view.gui.UpdateDialog;

public class UpdateAction extends AbstractAction {

	private static final long serialVersionUID = 1179803724809879136L;

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateAction.class);

	private static final Configuration CONFIGURATION = Configuration.getInstance();

	private static final String DOWNLOAD_OPTION = ResourcesManager.getInstance().getString("input.downloadUpdate");
	private static final String LOCAL_FILE_OPTION = ResourcesManager.getInstance().getString("input.localUpdateFile");

	private static final JFileChooser FILE_DIALOG = new JFileChooser();

	private static final UpdateDialog UPDATE_DIALOG = new UpdateDialog();

	/**
	 * These are the repository address and the coordinates of the slave archive; artifact ID,
	 * classifier and packaging also build the temp file prefix and suffix.
	 */
	private static final String ARCHIVA_URL = CONFIGURATION.getString("artifactRepositoryManager.url");
	private static final String GROUP_ID = CONFIGURATION.getString("slave.groupId");
	private static final String ARTIFACT_ID = CONFIGURATION.getString("slave.artifactId");
	private static final String CLASSIFIER = CONFIGURATION.getString("slave.classifier");
	private static final String PACKAGING = CONFIGURATION.getString("slave.packaging");

	private final Master master;

	private SlavesPanel slavesPanel;

	public UpdateAction(final Master theMaster, final SlavesPanel theSlavesPanel) {
		master = theMaster;
		slavesPanel = theSlavesPanel;
	}

	@Override
	public final void actionPerformed(final ActionEvent evt) {
		// Dialogs and network calls block this new thread, so the caller returns at once.
		new Thread(() -> {
			try {
				final String filePolicy = selectFilePolicy();
				final File updateFile;
				// A null policy means the input dialog was closed or its icon failed to load; it
				// falls to the final else and the action ends without a message.
				if (filePolicy != null && filePolicy.equals(DOWNLOAD_OPTION)) {
					updateFile = downloadLatestUpdateFile();
				} else if (filePolicy != null && filePolicy.equals(LOCAL_FILE_OPTION)) {
					updateFile = selectUpdateFile();
					if (updateFile == null) {
						return;
					}
				} else {
					return;
				}

				// The progress dialog shown during a download is hidden before checkVersion opens
				// its own dialogs.
				UPDATE_DIALOG.setVisible(false);

				final Collection<SlaveInformation> toUpdate = checkVersion(updateFile);

				// Null means there was no readable or newer version, or the user declined, so
				// nothing is installed.
				if (toUpdate == null) {
					return;
				}

				UPDATE_DIALOG.installing(null);
				UPDATE_DIALOG.setVisible(true);

				// Every selected slave gets the same archive, with the same prefix and suffix used
				// to name a downloaded temp file.
				toUpdate.stream().forEach(slaveInformation -> master.updateSlave(updateFile, ARTIFACT_ID + "-" + CLASSIFIER + "-", "." + PACKAGING, slaveInformation.getName()));
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException | URISyntaxException e) {
				// The IOException thrown when no version or URL is found also lands here, so the
				// user sees this generic update error.
				GuiUtils.showError(ResourcesManager.getInstance().getString("text.updateError"), e, slavesPanel);
			} finally {
				// This runs on every exit path, including the early returns, so the shared dialog
				// is not left open.
				if (UPDATE_DIALOG.isVisible()) {
					UPDATE_DIALOG.setVisible(false);
				}
			}
		}).start();
	}

	/**
	 * Collects the slaves whose version is null or for which Utils.compareVersion(archiveVersion,
	 * slaveVersion) is positive. It shows an info dialog and returns null when none qualify or the
	 * version is null. It also returns null unless the user answers yes to a confirmation naming
	 * the version and the slave count.
	 */
	private Collection<SlaveInformation> checkVersion(final File updateFile) {
		final String version = extractUpdateVersion(updateFile);
		final Collection<SlaveInformation> toUpdate = new ArrayList<>();
		if (version != null) {
			for (final SlaveInformation si : slavesPanel.getSlaves()) {
				if (si.getVersion() == null || Utils.compareVersion(version, si.getVersion()) > 0) {
					toUpdate.add(si);
				}
			}
		}

		if (version == null || toUpdate.isEmpty()) {
			JOptionPane.showMessageDialog(slavesPanel, ResourcesManager.getInstance().getString("text.noUpdate"), ResourcesManager.getInstance().getString("title.info"),
					JOptionPane.INFORMATION_MESSAGE);
			return null;
		} else if (JOptionPane.showConfirmDialog(slavesPanel,
				ResourcesManager.getInstance().getString("text.updateSlaves", version, toUpdate.size()), ResourcesManager.getInstance().getString("title.confirm"),
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {
			return null;
		}


		return toUpdate;
	}

	/**
	 * Returns the chosen label, or null when the dialog is closed or the question icon cannot be
	 * loaded; in the latter case a warning is shown and logged.
	 */
	private String selectFilePolicy() {
		try {
			final Object selected = JOptionPane.showInputDialog(slavesPanel,
					ResourcesManager.getInstance().getString("text.inputDownloadLocal"), ResourcesManager.getInstance().getString("title.input"), JOptionPane.QUESTION_MESSAGE,
					new ImageIcon(ResourcesManager.getInstance().getImage("OptionPane.questionIcon")),
					new String[] { DOWNLOAD_OPTION, LOCAL_FILE_OPTION }, DOWNLOAD_OPTION);

			return selected != null ? selected.toString() : null;
		} catch (final IOException e) {
			GuiUtils.showWarning(e, slavesPanel);
			LOGGER.warn(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The connector is closed by try-with-resources, and on any connection or lookup error this
	 * shows an error dialog and returns null instead of throwing.
	 */
	private String searchLatestVersion() {
		String latestVersion = null;
		try (final ArtifactRepositoryManagerConnector connector = new ArchivaConnector(ARCHIVA_URL)) {
			latestVersion = connector.searchLatestVersion(GROUP_ID, ARTIFACT_ID);
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
			JOptionPane.showMessageDialog(slavesPanel, ResourcesManager.getInstance().getString("text.updateError"), ResourcesManager.getInstance().getString("title.error"),
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return latestVersion;
	}

	private File downloadLatestUpdateFile() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException, URISyntaxException {
		// Shows progress, then opens a second connector to resolve the artifact URL and size for
		// the latest version and downloads into a new temp file.
		UPDATE_DIALOG.updateFound(null);
		UPDATE_DIALOG.setVisible(true);

		final String latestVersion = searchLatestVersion();
		if (latestVersion == null) {
			// searchLatestVersion may already have shown an error dialog; throwing here makes
			// actionPerformed show its own error as well.
			throw new IOException("No version found.");
		}

		try (final ArtifactRepositoryManagerConnector connector = new ArchivaConnector(ARCHIVA_URL)) {
			UPDATE_DIALOG.setVisible(true);
			final URL artifactUrl = connector.searchArtifactUrl(GROUP_ID, ARTIFACT_ID, latestVersion, CLASSIFIER, PACKAGING);
			if (artifactUrl == null) {
				throw new IOException("No URL found for the slave archive.");
			}
			final int artifactSize = connector.searchArtifactSize(GROUP_ID, ARTIFACT_ID, latestVersion, CLASSIFIER, PACKAGING);
			final String prefix = ARTIFACT_ID + "-" + CLASSIFIER + "-";
			final String suffix = "." + PACKAGING;
			final File dest = File.createTempFile(prefix, suffix);

			// Registered before download starts, so every progress event reaches the dialog as
			// total and downloaded sizes.
			connector.addArtifactRepositoryManagerConnectorListener(evt ->
			UPDATE_DIALOG.downloading(new MasterUpdaterEvent(this, evt.getArtifactSize(), evt.getDownloadedSize())));

			connector.download(artifactUrl, artifactSize, dest);
			return dest;
		}
	}

	/**
	 * Reconfigures the shared chooser on each call. Directories stay listed so the user can
	 * browse, while only files ending in the packaging extension are offered. Returns null unless
	 * the user approves.
	 */
	private File selectUpdateFile() {
		FILE_DIALOG.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FILE_DIALOG.setMultiSelectionEnabled(false);
		FILE_DIALOG.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(final File f) {
				return f.isDirectory() || f.getName().endsWith("." + PACKAGING);
			}

			@Override
			public String getDescription() {
				return "Gzipped tar file.";
			}
		});
		return FILE_DIALOG.showOpenDialog(slavesPanel) == JFileChooser.APPROVE_OPTION ? FILE_DIALOG.getSelectedFile() : null;
	}

	/**
	 * Walks the tar entries and loads properties straight from the stream positioned at the first
	 * entry named conf/configuration.properties. Returns null when no such entry exists, or after
	 * showing an error on an I/O failure.
	 */
	private String extractUpdateVersion(final File updateFile) {
		final Properties configuration = new Properties();
		try (FileInputStream fileIn = new FileInputStream(updateFile); TarInputStream in = new TarInputStream(new GZIPInputStream(fileIn))) {
			for (TarEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (entry.getName().equals("conf/configuration.properties")) {
					configuration.load(in);
					return configuration.get("version").toString();
				}
			}
			return null;
		} catch (final IOException e) {
			GuiUtils.showError(ResourcesManager.getInstance().getString("text.updateError"), slavesPanel);
			return null;
		}
	}
}
