/*
 * Drives a Master in this JVM against two slave processes through tests that run in a fixed order
 * and share static state. The tests cover joining, snapshots, options, log and log-level requests,
 * streaming, saving a set, trashing sets, an update and a shutdown. Every master event lands in a
 * Recorder, which queues events by kind, so a test can block until the next event of a kind
 * arrives. Later tests depend on earlier ones: NAMES, filled when the slaves join, gives the slave
 * names used to address requests, and the sets taken in test 2 are the ones saved and trashed.
 */
package belleto.scanmanager.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.log4j.lf5.LogLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import belleto.scanmanager.Rig;
import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.model.events.MasterListener;

/**
 * A real master, in this JVM, and two real slave programs, each in its namespace of the rig.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MasterTest {

	private static final Configuration CONFIGURATION = Configuration.getInstance();
	/**
	 * IP1 belongs to the slave started from DIRS[0] and IP2 to the one from DIRS[1], as the file
	 * checks in later tests assume.
	 */
	private static final String IP1 = "10.213.0.11";
	private static final String IP2 = "10.213.0.12";

	/**
	 * Created once in startRig and used by every test, so the state it gathers carries over from
	 * one test to the next.
	 */
	private static Master master;
	private static final Recorder EVENTS = new Recorder();
	/**
	 * Maps each slave's IP to the name reported in its newSlave event; requests to a single slave
	 * are addressed by that name.
	 */
	private static final Map<String, String> NAMES = new HashMap<>();
	/**
	 * Program folders of the two slaves: index 0 for slave1 and 1 for slave2. Tests read back here
	 * the files each slave writes.
	 */
	private static final File[] DIRS = new File[2];

	@BeforeAll
	static void startRig() throws Exception {
		// JUnit still runs AfterAll when BeforeAll is aborted, so stopRig checks Rig.available()
		// itself.
		assumeTrue(Rig.available(), "runs in the rig: stubs/rig.sh test");
		master = new Master();
		// The listener is added before scan so that no event caused by the scan below is missed.
		master.addMasterListener(EVENTS);
		for (int i = 0; i < 2; i++) {
			DIRS[i] = Rig.prepare("slave" + (i + 1));
			Rig.start("scanrig-slave" + (i + 1), DIRS[i], "belleto.scanmanager.model.Slave");
		}
		// Starts discovery; the slaves' arrival is checked in slavesJoin, not awaited here.
		master.scan();
	}

	@AfterAll
	static void stopRig() throws Exception {
		if (Rig.available()) {
			Rig.stop("scanrig-slave1");
			Rig.stop("scanrig-slave2");
		}
	}

	@Test
	@Order(1)
	void slavesJoin() throws InterruptedException {
		// Each kind has its own queue, so this checks only that the scan reported slavesCleared,
		// not its order relative to newSlave.
		assertEquals("slavesCleared", EVENTS.next("slavesCleared").name);
		for (int i = 0; i < 2; i++) {
			// Exactly two newSlave events are taken, and either slave may come first, so each
			// event is keyed by its IP.
			final MasterEvent evt = EVENTS.next("newSlave").event;
			NAMES.put(evt.getIp(), evt.getName());
			// The event data is a String array with the slave's options at index 0 and its version
			// at index 1.
			assertEquals("1.0.0", ((String[]) evt.getData())[1]);
			assertEquals("-t 300", ((String[]) evt.getData())[0]);
			// The name must be six colon-separated pairs of upper-case hex digits.
			assertTrue(evt.getName().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"), evt.getName());
		}
		assertEquals(2, NAMES.size());
		assertTrue(NAMES.containsKey(IP1) && NAMES.containsKey(IP2), NAMES.toString());
	}

	@Test
	@Order(2)
	void snapshotsLandAsFilesInColourOrGrey() throws Exception {
		CONFIGURATION.setString("polychrome", "true");
		BufferedImage image = snapshot();
		final Color colour = new Color(image.getRGB(image.getWidth() - 10, 10));
		// In colour mode, the pixel 10 from the right and 10 from the top must have red exceeding
		// green by more than 100.
		assertTrue(colour.getRed() > colour.getGreen() + 100, colour.toString());

		CONFIGURATION.setString("polychrome", "false");
		image = snapshot();
		final Color grey = new Color(image.getRGB(image.getWidth() - 10, 10));
		// Channels within 8 of one another count as grey, which leaves room for JPEG colour noise.
		assertTrue(Math.abs(grey.getRed() - grey.getGreen()) < 8 && Math.abs(grey.getBlue() - grey.getGreen()) < 8, grey.toString());
		// Restores colour mode for the tests that follow, since CONFIGURATION is shared.
		CONFIGURATION.setString("polychrome", "true");
	}

	/** Takes a snapshot on both slaves; returns the first one's picture. */
	private static BufferedImage snapshot() throws Exception {
		// Each slave answers with one snapshotSuccess event. Its data is the file's path relative
		// to snapshot.masterFolder.
		master.takeSnapshot();
		final Map<String, File> files = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			final MasterEvent evt = EVENTS.next("snapshotSuccess").event;
			files.put(evt.getIp(), new File(CONFIGURATION.getString("snapshot.masterFolder"), (String) evt.getData()));
		}
		assertEquals(IP1 + ".jpg", files.get(IP1).getName());
		final byte[] thumbnail = new ExifReader(files.get(IP1)).getThumbnail();
		// The thumbnail in the first slave's Exif data must decode to an image 160 pixels wide.
		assertEquals(160, ImageIO.read(new ByteArrayInputStream(thumbnail)).getWidth());
		assertTrue(files.get(IP2).isFile());
		return ImageIO.read(files.get(IP1));
	}

	@Test
	@Order(3)
	void optionsLogAndLogLevelMakeTheirRoundTrips() throws Exception {
		// Sent only to the first slave, which echoes the options back in an options event carrying
		// its IP.
		master.setOptions("-t 300 -br 70", NAMES.get(IP1));
		final MasterEvent options = EVENTS.next("options").event;
		assertEquals(IP1, options.getIp());
		assertEquals("-t 300 -br 70", options.getData());

		// The log arrives as UTF-8 bytes. It must include the entry the slave made on receiving
		// the options request above.
		master.log(NAMES.get(IP1));
		final Event log = EVENTS.next("log");
		assertEquals(LogLevel.INFO, log.level);
		assertTrue(new String((byte[]) log.event.getData(), StandardCharsets.UTF_8).contains("Set options request incame."));

		// Success shows twice: in the event's level, and in the slave's log4j.properties in
		// DIRS[0], which must now carry the new root level.
		master.logLevel(LogLevel.DEBUG, NAMES.get(IP1));
		assertEquals(LogLevel.DEBUG, EVENTS.next("logLevelSuccess").event.getData());
		assertTrue(new String(Files.readAllBytes(new File(DIRS[0], "conf/log4j.properties").toPath())).contains("log4j.rootLogger=DEBUG, file"));
	}

	@Test
	@Order(4)
	void streamArrivesAtTheMaster() throws Exception {
		// The stream is expected in this file in the working directory. Over 10,000 bytes shows
		// that data keeps arriving.
		final File stream = new File("stream-" + IP1 + ".mjpeg");
		master.stream(NAMES.get(IP1), IP1);
		assertTrue(Rig.await(() -> stream.length() > 10_000), "stream received");
	}

	@Test
	@Order(5)
	void saveWritesAZipWithTheColourBalanceApplied() throws Exception {
		// Takes a set from the snapshots of test 2, which holds one JPEG per slave.
		final File set = master.getSnapshotSets()[0];
		final File plain = new File(set, IP1 + ".jpg");
		final File balanced = new File(set, IP2 + ".jpg");
		final Map<File, int[]> inFiles = new LinkedHashMap<>();
		// Values are per-channel percentages. 100, 100, 100 leaves the file as it is, so its bytes
		// are compared unchanged below.
		inFiles.put(plain, new int[] {100, 100, 100});
		// Red 200 doubles red and green 50 halves green: a red of 90 becomes 180, while one of 150
		// clips to 255.
		inFiles.put(balanced, new int[] {200, 50, 100});
		final File options = File.createTempFile("options-", ".txt");
		Files.write(options.toPath(), "10.213.0.11:\n-t 300\n".getBytes(StandardCharsets.UTF_8));
		final File zip = File.createTempFile("set-", ".zip");

		// The zip gets three entries: the two images and options.txt. This matches the three
		// fileSaved events and their total of 3.
		master.save(inFiles, options, zip);
		// The save dialog closes on the last event, before the saving thread disposes of it.
		assertEquals(3, EVENTS.queue("fileSaved").size(), "every progress event delivered when save returns");

		final List<String> progress = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Each event's data is {files done, total}. Only the final 3/3 is required, not the
			// order of the others.
			final int[] data = (int[]) EVENTS.next("fileSaved").event.getData();
			progress.add(data[0] + "/" + data[1]);
		}
		assertTrue(progress.contains("3/3"), progress.toString());
		try (ZipFile in = new ZipFile(zip)) {
			// The unbalanced image must be stored byte for byte, not re-encoded.
			assertArrayEquals(Files.readAllBytes(plain.toPath()), in.getInputStream(in.getEntry(IP1 + ".jpg")).readAllBytes());
			assertEquals("10.213.0.11:\n-t 300\n", new String(in.getInputStream(in.getEntry("options.txt")).readAllBytes(), StandardCharsets.UTF_8));
			final ZipEntry entry = in.getEntry(IP2 + ".jpg");
			final BufferedImage after = ImageIO.read(in.getInputStream(entry));
			final Color before = new Color(ImageIO.read(balanced).getRGB(200, 300));
			final Color now = new Color(after.getRGB(200, 300));
			// The tolerance of 12 absorbs JPEG re-encoding. The same pixel at 200, 300 is compared
			// before and after.
			assertEquals(Math.min(255, before.getRed() * 2), now.getRed(), 12);
			assertEquals(before.getGreen() / 2, now.getGreen(), 12);
			assertEquals(before.getBlue(), now.getBlue(), 12);
		}
	}

	@Test
	@Order(6)
	void trashRemovesTheSets() throws Exception {
		final File[] sets = master.getSnapshotSets();
		// Sorting makes the choice of sets[0] independent of the order getSnapshotSets returns.
		Arrays.sort(sets);
		assertEquals(2, sets.length);
		master.trash(new File[] {sets[0]});
		assertFalse(sets[0].exists());
		assertEquals(1, master.getSnapshotSets().length);
		// Waits a full second to show that snapshotsCleared is held back while one set remains.
		// The second trash empties the list and must send the event.
		assertNull(EVENTS.queue("snapshotsCleared").poll(1, TimeUnit.SECONDS), "the set of the last snapshot is kept");
		master.trash(master.getSnapshotSets());
		assertEquals("snapshotsCleared", EVENTS.next("snapshotsCleared").name);
		assertEquals(0, master.getSnapshotSets().length);
	}

	@Test
	@Order(7)
	void anUpdateReachesTheSlaveWhichReboots() throws Exception {
		final File archive = File.createTempFile("scanmanager-slave-", ".tar.gz");
		final byte[] conf = "version=9.9.9\n".getBytes(StandardCharsets.UTF_8);
		try (TarOutputStream out = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
			// A one-entry tar.gz whose configuration names a higher version. The header time is in
			// seconds and the mode is 0644.
			out.putNextEntry(new TarEntry(TarHeader.createHeader("conf/configuration.properties", conf.length, System.currentTimeMillis() / 1000, false, 0644)));
			out.write(conf);
		}
		// Sent to the second slave only. It then drops out, reported as slaveQuit with its IP, and
		// its files are checked in DIRS[1].
		master.updateSlave(archive, "scanmanager-slave-", ".tar.gz", NAMES.get(IP2));
		assertEquals(IP2, EVENTS.next("slaveQuit").event.getIp());
		final File confFile = new File(DIRS[1], "conf/configuration.properties");
		assertTrue(Rig.await(() -> new String(read(confFile)).contains("version=9.9.9")));
		assertTrue(new String(read(confFile)).contains("snapshot.command="), "the slave's own settings are kept");
		// The reboot is observed through an entry in logs/power.log.
		assertTrue(Rig.await(() -> new String(read(new File(DIRS[1], "logs/power.log"))).contains("reboot")));
	}

	@Test
	@Order(8)
	void shutdownEndsTheSlave() throws Exception {
		// false asks for a plain shutdown, which the power log must then record as shutdown.
		master.shutdown(NAMES.get(IP1), false);
		assertEquals(IP1, EVENTS.next("slaveQuit").event.getIp());
		assertTrue(Rig.await(() -> new String(read(new File(DIRS[0], "logs/power.log"))).contains("shutdown")));
	}

	/**
	 * Reads a whole file and returns an empty array when it cannot be read, so Rig.await keeps
	 * polling while a file is not yet written.
	 */
	private static byte[] read(final File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (final IOException e) {
			return new byte[0];
		}
	}

	/**
	 * One recorded event. level is set only for log events, and event is null for slavesCleared
	 * and snapshotsCleared.
	 */
	private static final class Event {
		private final String name;
		private final MasterEvent event;
		private final LogLevel level;

		Event(final String theName, final MasterEvent theEvent, final LogLevel theLevel) {
			name = theName;
			event = theEvent;
			level = theLevel;
		}
	}

	/** Keeps the master's events, in order, by kind. */
	private static final class Recorder implements MasterListener {
		/**
		 * One FIFO queue per event kind, created on first use by either the listener or a test.
		 */
		private final Map<String, LinkedBlockingQueue<Event>> queues = new HashMap<>();

		/**
		 * Synchronized because HashMap is not thread-safe and master callbacks may run on threads
		 * other than the test's. The LinkedBlockingQueues themselves can be shared.
		 */
		private synchronized LinkedBlockingQueue<Event> queue(final String name) {
			return queues.computeIfAbsent(name, n -> new LinkedBlockingQueue<>());
		}

		private void add(final String name, final MasterEvent evt, final LogLevel level) {
			queue(name).add(new Event(name, evt, level));
		}

		/**
		 * Blocks up to 60 seconds for the oldest unconsumed event of a kind and fails the test
		 * when none comes. Each call consumes one event.
		 */
		Event next(final String name) throws InterruptedException {
			final Event event = queue(name).poll(60, TimeUnit.SECONDS);
			assertNotNull(event, "no " + name + " event");
			return event;
		}

		@Override
		public void slavesCleared() {
			add("slavesCleared", null, null);
		}

		@Override
		public void newSlave(final MasterEvent evt) {
			add("newSlave", evt, null);
		}

		@Override
		public void slaveQuit(final MasterEvent evt) {
			add("slaveQuit", evt, null);
		}

		@Override
		public void snapshotSuccess(final MasterEvent evt) {
			add("snapshotSuccess", evt, null);
		}

		@Override
		public void snapshotError(final MasterEvent evt) {
			add("snapshotError", evt, null);
		}

		@Override
		public void snapshotsCleared() {
			add("snapshotsCleared", null, null);
		}

		@Override
		public void streamError(final MasterEvent evt) {
			add("streamError", evt, null);
		}

		@Override
		public void log(final MasterEvent evt, final LogLevel level) {
			add("log", evt, level);
		}

		@Override
		public void logLevelError(final MasterEvent evt) {
			add("logLevelError", evt, null);
		}

		@Override
		public void logLevelSuccess(final MasterEvent evt) {
			add("logLevelSuccess", evt, null);
		}

		@Override
		public void options(final MasterEvent evt) {
			add("options", evt, null);
		}

		@Override
		public void fileSaved(final MasterEvent evt) {
			add("fileSaved", evt, null);
		}
	}
}
