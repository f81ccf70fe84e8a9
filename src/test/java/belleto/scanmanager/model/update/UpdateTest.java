/*
 * Runs the start-up updaters of the slave and the master in separate processes against a local
 * HTTP repository server. Each test starts the server fresh, with its own temporary folder and a
 * free port. Each test lays out artifacts in that folder, prepares a program folder whose
 * configuration points at the server, runs the updater and inspects the folder. The slave case
 * uses a tar.gz archive; the master cases use an installer jar built from IzPack's data classes,
 * whole or cut short. Exit codes, files and merged settings show whether an update happened and
 * what it kept.
 */
package belleto.scanmanager.model.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import com.izforge.izpack.api.data.Blockable;
import com.izforge.izpack.api.data.OverrideType;
import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.data.PackInfo;
import com.izforge.izpack.api.data.ParsableFile;
import com.izforge.izpack.api.substitutor.SubstitutionType;

import belleto.scanmanager.Rig;

/**
 * The updates at start of the slave and of the master, from the artifact repository stand-in.
 */
class UpdateTest {

	private File repository;
	private Process server;
	private int port;

	@BeforeEach
	void startRepository() throws Exception {
		assumeTrue(Rig.available(), "runs in the rig: stubs/rig.sh test");
		// A new repository folder per test keeps one test's artifacts, such as version 1.10.0, out
		// of another test's view.
		repository = Files.createTempDirectory(Rig.folder("").toPath(), "repository-").toFile();
		// Binding port 0 lets the system pick a free port. The socket is closed at once so the
		// server process can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the server's single source file directly with the java launcher, passing the port
		// and the folder it serves. inheritIO mixes its output with the test's.
		server = new ProcessBuilder("java", new File(Rig.ROOT, "stubs/ArchivaServer.java").getPath(), Integer.toString(port), repository.getPath())
				.inheritIO().start();
		// Waits until a connection succeeds, so no updater starts before the server listens.
		assertTrue(Rig.await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (final IOException e) {
				return false;
			}
		}));
	}

	@AfterEach
	void stopRepository() {
		if (server != null) {
			// server is still null when the assumption in startRepository skipped the test.
			server.destroy();
		}
	}

	/** Prepares a program folder whose settings point at the repository stand-in. */
	private File program(final String name) throws Exception {
		final File dir = Rig.prepare(name);
		// Appended at the end, where it overrides any earlier value of the key when the file is
		// loaded.
		append(new File(dir, "conf/configuration.properties"), "artifactRepositoryManager.url=http://127.0.0.1:" + port + "/\n");
		return dir;
	}

	@Test
	void theSlaveAppliesANewerArchiveAtStartAndRestarts() throws Exception {
		final File dir = program("update-slave");
		// The prepared folder's configuration is at version 1.0.0, as the master test with equal
		// versions shows, so 2.0.0 counts as newer.
		final File artifact = artifact("2.0.0", "slave.tar.gz");
		try (TarOutputStream out = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(artifact)))) {
			tar(out, "conf/configuration.properties", "version=2.0.0\nnew.key=new\n");
			// The replacement start script writes restarted.txt, the only sign that the slave
			// restarted through it.
			tar(out, "slave.sh", "#!/bin/sh\necho restarted > restarted.txt\necho restarted\n");
			tar(out, "lib/extra.jar", "new library");
		}

		// No namespace is given. The slave must apply the update and exit with 0 within 60
		// seconds.
		final Process slave = Rig.start(null, dir, "belleto.scanmanager.model.Slave");
		assertTrue(slave.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, slave.exitValue());

		final Properties conf = load(new File(dir, "conf/configuration.properties"));
		assertEquals("2.0.0", conf.getProperty("version"));
		assertEquals("new", conf.getProperty("new.key"));
		assertEquals("http://127.0.0.1:" + port + "/", conf.getProperty("artifactRepositoryManager.url"), "the slave's own settings are kept");
		assertEquals("new library", read(new File(dir, "lib/extra.jar")));
		assertTrue(Rig.await(() -> new File(dir, "restarted.txt").exists()), "restarted through the new slave.sh");
	}

	@Test
	void theMasterFindsNothingNewerWhenVersionsAreEqual() throws Exception {
		final File dir = program("update-master-equal");
		final File oldJar = new File(dir, "lib/scanmanager-1.0.0.jar");
		Files.write(oldJar.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// Only the installed version is offered, so there is nothing to install and the updater
		// exits with 1.
		installer(artifact("1.0.0", "installer.jar"), "1.0.0", 0);

		assertEquals(1, runMasterUpdate(dir));
		assertTrue(oldJar.exists());
		assertEquals("1.0.0", load(new File(dir, "conf/configuration.properties")).getProperty("version"));
	}

	@Test
	void theMasterInstallsANewerInstaller() throws Exception {
		final File dir = program("update-master-newer");
		final File oldJar = new File(dir, "lib/scanmanager-1.0.0.jar");
		Files.write(oldJar.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		installer(artifact("1.0.0", "installer.jar"), "1.0.0", 0);
		// 1.10.0 must win over 1.0.0 by numeric comparison of versions.
		installer(artifact("1.10.0", "installer.jar"), "1.10.0", 0);

		assertEquals(0, runMasterUpdate(dir));
		assertEquals("jar 1.10.0", read(new File(dir, "lib/scanmanager-1.10.0.jar")));
		assertFalse(oldJar.exists(), "the jars of the old version are removed");
		final Properties conf = load(new File(dir, "conf/configuration.properties"));
		assertEquals("1.10.0", conf.getProperty("version"));
		assertEquals("http://127.0.0.1:" + port + "/", conf.getProperty("artifactRepositoryManager.url"));
		// master.sh is registered as parsable, so ${INSTALL_PATH} in it becomes the program
		// folder's absolute path.
		assertEquals("cd " + dir.getAbsolutePath() + "\n", read(new File(dir, "master.sh")));
	}

	@Test
	void theMasterKeepsItsJarsWhenTheInstallerIsCutShort() throws Exception {
		final File dir = program("update-master-cut");
		final File oldJar = new File(dir, "lib/scanmanager-1.0.0.jar");
		Files.write(oldJar.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The pack loses its last 3 bytes, so the update must fail with exit code 1.
		installer(artifact("1.10.0", "installer.jar"), "1.10.0", 3);

		assertEquals(1, runMasterUpdate(dir));
		assertTrue(oldJar.exists(), "the jars of the installed version are kept");
	}

	private static int runMasterUpdate(final File dir) throws Exception {
		// Waits up to 60 seconds for the process and returns its exit status.
		final Process updater = Rig.start(null, dir, MasterUpdateRun.class.getName());
		assertTrue(updater.waitFor(60, TimeUnit.SECONDS));
		return updater.exitValue();
	}

	private File artifact(final String version, final String classifierAndPackaging) {
		// Path example: belleto/scanmanager/1.10.0/scanmanager-1.10.0-installer.jar for version
		// 1.10.0 and installer.jar.
		final File folder = new File(repository, "belleto/scanmanager/" + version);
		folder.mkdirs();
		return new File(folder, "scanmanager-" + version + "-" + classifierAndPackaging);
	}

	/**
	 * An installer of one required pack, laid out as the master's updater reads it, less the last
	 * bytes of its pack to cut.
	 */
	private static void installer(final File jar, final String version, final int cut) throws Exception {
		// Sources go into a flat temporary folder, with slashes replaced by underscores. Each pack
		// file keeps its install path under ${INSTALL_PATH}.
		final File sources = Files.createTempDirectory("installer-").toFile();
		final PackInfo pack = new PackInfo("core", "core", "The program", true, false, null, true, 0);
		final ByteArrayOutputStream packContent = new ByteArrayOutputStream();
		final String[][] files = {{"lib/scanmanager-" + version + ".jar", "jar " + version}, {"conf/configuration.properties", "version=" + version + "\n"},
			{"master.sh", "cd ${INSTALL_PATH}\n"}};
		for (final String[] file : files) {
			final File source = new File(sources, file[0].replace('/', '_'));
			Files.write(source.toPath(), file[1].getBytes(StandardCharsets.UTF_8));
			pack.addFile(sources, source, "${INSTALL_PATH}/" + file[0], null, OverrideType.OVERRIDE_TRUE, null, Blockable.BLOCKABLE_NONE, null, null, null);
		}
		pack.addParsable(new ParsableFile("${INSTALL_PATH}/master.sh", SubstitutionType.TYPE_PLAIN, null, null));
		// The pack stream is each source file's bytes back to back, in the iteration order of the
		// pack's file map.
		for (final PackFile packFile : pack.getPackFilesMap().keySet()) {
			try (InputStream in = new FileInputStream(pack.getFile(packFile))) {
				in.transferTo(packContent);
			}
		}
		final List<PackInfo> packs = new ArrayList<>();
		packs.add(pack);
		// packs.info holds the serialized pack list, vars an empty serialized Properties, and
		// pack-core the pack content.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("resources/packs.info"));
			writeObject(out, packs);
			out.putNextEntry(new ZipEntry("resources/vars"));
			writeObject(out, new Properties());
			out.putNextEntry(new ZipEntry("resources/packs/pack-core"));
			// With cut 0 the pack is whole; a larger cut drops that many bytes from its end.
			out.write(packContent.toByteArray(), 0, packContent.size() - cut);
		}
	}

	/**
	 * Serializes into a buffer first, because closing an ObjectOutputStream also closes the stream
	 * beneath it and would end the jar.
	 */
	private static void writeObject(final OutputStream out, final Object object) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream objectOut = new ObjectOutputStream(bytes)) {
			objectOut.writeObject(object);
		}
		out.write(bytes.toByteArray());
	}

	private static void tar(final TarOutputStream out, final String name, final String content) throws IOException {
		final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Every entry gets mode 0755, so an extracted script such as slave.sh can be run.
		out.putNextEntry(new TarEntry(TarHeader.createHeader(name, bytes.length, System.currentTimeMillis() / 1000, false, 0755)));
		out.write(bytes);
	}

	private static void append(final File file, final String text) throws IOException {
		// Opened in append mode so the prepared settings stay in place.
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Properties load(final File file) throws IOException {
		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	private static String read(final File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
