package belleto.scanmanager.model;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.lf5.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.model.events.MasterListener;
import belleto.scanmanager.model.messages.AbstractMessage;
import belleto.scanmanager.model.messages.CloseConnectionMessage;
import belleto.scanmanager.model.messages.IAmMessage;
import belleto.scanmanager.model.messages.LogLevelErrorMessage;
import belleto.scanmanager.model.messages.LogLevelMessage;
import belleto.scanmanager.model.messages.LogLevelSuccessMessage;
import belleto.scanmanager.model.messages.LogMessage;
import belleto.scanmanager.model.messages.OptionsMessage;
import belleto.scanmanager.model.messages.ShutdownMessage;
import belleto.scanmanager.model.messages.SnapshotErrorMessage;
import belleto.scanmanager.model.messages.SnapshotMessage;
import belleto.scanmanager.model.messages.SnapshotSuccessMessage;
import belleto.scanmanager.model.messages.StreamErrorMessage;
import belleto.scanmanager.model.messages.StreamMessage;
import belleto.scanmanager.model.messages.UpdateMessage;
import belleto.scanmanager.model.messages.WhoAreYouMessage;

/**
 * The {@link Master} drives the slaves. It broadcasts the discover message, accepts the
 * connection of each {@link Slave} that answers, sends it the requests of the user and tells its
 * {@link MasterListener}s what the slaves answer.
 *
 * @see Slave
 */
public final class Master extends AbstractCommunicator {

	private static final Logger LOGGER = LoggerFactory.getLogger(Master.class);
	private static final Configuration CONFIGURATION = Configuration.getInstance();

	private static final String DISCOVER_MESSAGE = "WHO IS THERE ?";
	private static final int MAX_CHANNEL = 255;
	private static final int PERCENT = 100;
	private static final int HEARTBEAT_WAIT = 5000;
	private static final int HEARTBEAT_POLL = 50;

	private final List<MasterListener> listeners = new CopyOnWriteArrayList<>();

	/** The connected slaves, by name. */
	private final Map<String, Connection> slaves = new ConcurrentHashMap<>();

	/** The heartbeat connections not yet joined to their slave, by IP address. */
	private final Map<String, Socket> heartbeats = new ConcurrentHashMap<>();

	private final ServerSocket discoverServer;
	private final ServerSocket heartbeatServer;

	private Timer discoverTimer;

	/** The set of the last snapshot. */
	private String lastSnapshotSet;

	/**
	 * Creates the master and starts listening for the slaves and their heartbeat connections.
	 *
	 * @throws IOException If a port cannot be listened on.
	 */
	public Master() throws IOException {
		this.discoverServer = new ServerSocket(CONFIGURATION.getInt("discover.port"));
		this.heartbeatServer = new ServerSocket(CONFIGURATION.getInt("heartbeat.port"));
		startThread("Slaves acceptor Thread", () -> {
			while (true) {
				final Socket socket = this.discoverServer.accept();
				startThread("Slave handshake Thread", () -> this.handshake(socket));
			}
		});
		startThread("Heartbeats acceptor Thread", () -> {
			while (true) {
				final Socket socket = this.heartbeatServer.accept();
				this.heartbeats.put(socket.getInetAddress().getHostAddress(), socket);
			}
		});
	}

	public void addMasterListener(final MasterListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Forgets the slaves, then broadcasts the discover message, again every
	 * <code>discover.period</code> seconds so that a slave started later joins too.
	 */
	public synchronized void scan() {
		fire(MasterListener::slavesCleared);
		for (final Connection connection : this.slaves.values()) {
			send(connection, new CloseConnectionMessage(true));
		}
		if (this.discoverTimer != null) {
			this.discoverTimer.cancel();
		}
		this.discoverTimer = new Timer("Discover Thread", true);
		this.discoverTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try (DatagramSocket socket = new DatagramSocket()) {
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(DISCOVER_MESSAGE.getBytes(), DISCOVER_MESSAGE.length(),
							InetAddress.getByName(CONFIGURATION.getString("discover.broadcastAddress")),
							CONFIGURATION.getInt("discover.port")));
				} catch (final IOException e) {
					LOGGER.warn("Cannot send the discover message: " + e.getMessage(), e);
				}
			}
		}, 0, CONFIGURATION.getInt("discover.period") * 1000L);
	}

	/**
	 * Asks every slave for a snapshot, saved in a new set named from the date and time.
	 */
	public void takeSnapshot() {
		final String set = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		this.lastSnapshotSet = set;
		new File(CONFIGURATION.getString("snapshot.masterFolder"), set).mkdirs();
		final String thumbnailInformation = CONFIGURATION.getString("snapshot.thumbnailWidth") + ":"
				+ CONFIGURATION.getString("snapshot.thumbnailHeight") + ":" + CONFIGURATION.getString("snapshot.thumbnailQuality");
		final boolean polychrome = Boolean.parseBoolean(CONFIGURATION.getString("polychrome"));
		for (final Connection connection : this.slaves.values()) {
			send(connection, new SnapshotMessage(set, thumbnailInformation, polychrome));
		}
	}

	/**
	 * Writes a zip of the snapshots, each with its color balance applied, and of the options file.
	 *
	 * @param inFiles The snapshots and their color balance, in percent for red, green and blue.
	 * @param optionsFile The options file.
	 * @param outFile The zip file.
	 * @throws IOException If a file cannot be read or written.
	 */
	public void save(final Map<File, int[]> inFiles, final File optionsFile, final File outFile) throws IOException {
		final int total = inFiles.size() + 1;
		int done = 0;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile))) {
			for (final Map.Entry<File, int[]> entry : inFiles.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey().getName()));
				final int[] balance = entry.getValue();
				if (balance[0] == PERCENT && balance[1] == PERCENT && balance[2] == PERCENT) {
					Files.copy(entry.getKey().toPath(), zip);
				} else {
					ImageIO.write(applyColorBalance(ImageIO.read(entry.getKey()), balance), "jpg", zip);
				}
				zip.closeEntry();
				fireFileSaved(++done, total);
			}
			zip.putNextEntry(new ZipEntry("options.txt"));
			Files.copy(optionsFile.toPath(), zip);
			zip.closeEntry();
		}
		fireFileSaved(total, total);
	}

	/**
	 * @return The snapshot sets, one folder each.
	 */
	public File[] getSnapshotSets() {
		final File[] sets = new File(CONFIGURATION.getString("snapshot.masterFolder")).listFiles(File::isDirectory);
		return sets == null ? new File[0] : sets;
	}

	/**
	 * Deletes the given snapshot sets with their content.
	 *
	 * @param sets The sets.
	 */
	public void trash(final File[] sets) {
		boolean lastTrashed = false;
		for (final File set : sets) {
			try (Stream<Path> paths = Files.walk(set.toPath())) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			} catch (final IOException e) {
				LOGGER.warn(e.getMessage(), e);
			}
			lastTrashed |= set.getName().equals(this.lastSnapshotSet);
		}
		if (lastTrashed) {
			fire(MasterListener::snapshotsCleared);
		}
	}

	/**
	 * Shuts down or reboots every slave.
	 */
	public void shutdown(final boolean reboot) {
		for (final Connection connection : this.slaves.values()) {
			send(connection, new ShutdownMessage(reboot));
		}
	}

	/**
	 * Shuts down or reboots one slave.
	 */
	public void shutdown(final String name, final boolean reboot) {
		send(name, new ShutdownMessage(reboot));
	}

	public void setOptions(final String options, final String name) {
		send(name, new OptionsMessage(options));
	}

	/**
	 * Asks a slave for its log.
	 */
	public void log(final String name) {
		send(name, new LogMessage());
	}

	public void logLevel(final LogLevel level, final String name) {
		send(name, new LogLevelMessage(level));
	}

	/**
	 * Starts the <code>stream.masterCommand</code> that receives the stream, then asks the slave
	 * to stream.
	 */
	public void stream(final String name, final String ip) {
		try {
			Utils.execute(MessageFormat.format(CONFIGURATION.getString("stream.masterCommand"), ip));
			send(name, new StreamMessage());
		} catch (final IOException e) {
			LOGGER.warn(e.getMessage(), e);
			fire(l -> l.streamError(new MasterEvent(this, name, ip, e.toString())));
		}
	}

	/**
	 * Sends an update file to a slave, which applies it and reboots.
	 */
	public void updateSlave(final File file, final String prefix, final String suffix, final String name) {
		try {
			for (final UpdateMessage message : UpdateMessage.newMessages(file, prefix, suffix)) {
				send(name, message);
			}
		} catch (final IOException e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}

	private void handshake(final Socket socket) {
		try {
			final InputStream in = socket.getInputStream();
			final OutputStream out = socket.getOutputStream();
			writeMessage(out, new WhoAreYouMessage(CONFIGURATION.getInt("heartbeat.port"), CONFIGURATION.getInt("heartbeat.period")));
			final AbstractMessage message = readMessage(in);
			if (!(message instanceof IAmMessage)) {
				throw new IOException("Bad slave response: " + message);
			}
			final IAmMessage iAm = (IAmMessage) message;
			final Connection connection = new Connection(iAm.getName(), socket, out);
			final Connection previous = this.slaves.put(connection.name, connection);
			if (previous != null) {
				leave(previous);
			}
			LOGGER.info("Slave " + connection.name + " (" + connection.ip + ") joined.");
			fire(l -> l.newSlave(connection.event(new String[] {iAm.getOptions(), iAm.getVersion()})));
			startThread("Heartbeat reader Thread", () -> {
				try {
					connection.heartbeat = waitHeartbeat(connection.ip);
					while (connection.heartbeat.getInputStream().read() != -1) {
						// The heartbeat carries nothing; its end is the slave's.
					}
				} catch (final IOException e) {
					LOGGER.debug("Heartbeat of " + connection.ip + " closed: " + e.getMessage());
				} finally {
					leave(connection);
				}
			});
			startThread("Messages reader Thread", () -> {
				try {
					while (dispatch(connection, readMessage(in))) {
						// Next message
					}
				} catch (final IOException e) {
					LOGGER.debug("Connection of " + connection.ip + " closed: " + e.getMessage());
				} finally {
					leave(connection);
				}
			});
		} catch (final IOException e) {
			LOGGER.warn("Handshake failed: " + e.getMessage(), e);
			close(socket);
		}
	}

	private Socket waitHeartbeat(final String ip) throws IOException, InterruptedException {
		for (int waited = 0; waited < HEARTBEAT_WAIT; waited += HEARTBEAT_POLL) {
			final Socket heartbeat = this.heartbeats.remove(ip);
			if (heartbeat != null) {
				return heartbeat;
			}
			Thread.sleep(HEARTBEAT_POLL);
		}
		throw new IOException("No heartbeat from " + ip);
	}

	/**
	 * @return False once the slave closed the connection.
	 */
	private boolean dispatch(final Connection connection, final AbstractMessage message) throws IOException {
		if (message instanceof SnapshotSuccessMessage) {
			final SnapshotSuccessMessage success = (SnapshotSuccessMessage) message;
			final String file = success.getSubFolder() + "/" + connection.ip + ".jpg";
			final File path = new File(CONFIGURATION.getString("snapshot.masterFolder"), file);
			path.getParentFile().mkdirs();
			Files.write(path.toPath(), success.getFileContent());
			fire(l -> l.snapshotSuccess(connection.event(file)));
		} else if (message instanceof SnapshotErrorMessage) {
			fire(l -> l.snapshotError(connection.event(((SnapshotErrorMessage) message).getMessage())));
		} else if (message instanceof OptionsMessage) {
			fire(l -> l.options(connection.event(((OptionsMessage) message).getOptions())));
		} else if (message instanceof LogMessage) {
			final ByteArrayOutputStream log = new ByteArrayOutputStream();
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(((LogMessage) message).getContent()))) {
				in.transferTo(log);
			}
			fire(l -> l.log(connection.event(log.toByteArray()), ((LogMessage) message).getLevel()));
		} else if (message instanceof LogLevelSuccessMessage) {
			fire(l -> l.logLevelSuccess(connection.event(((LogLevelSuccessMessage) message).getLevel())));
		} else if (message instanceof LogLevelErrorMessage) {
			fire(l -> l.logLevelError(connection.event(((LogLevelErrorMessage) message).getMessage())));
		} else if (message instanceof StreamErrorMessage) {
			fire(l -> l.streamError(connection.event(((StreamErrorMessage) message).getMessage())));
		} else if (message instanceof CloseConnectionMessage) {
			LOGGER.info("Slave " + connection.name + " closed the connection.");
			return false;
		}
		return true;
	}

	/**
	 * Closes the connection of a slave, forgets it and tells the listeners, once.
	 */
	private void leave(final Connection connection) {
		if (connection.closed.compareAndSet(false, true)) {
			this.slaves.remove(connection.name, connection);
			close(connection.socket);
			close(connection.heartbeat);
			LOGGER.info("Slave " + connection.name + " (" + connection.ip + ") left.");
			fire(l -> l.slaveQuit(connection.event(null)));
		}
	}

	private void send(final String name, final AbstractMessage message) {
		final Connection connection = this.slaves.get(name);
		if (connection == null) {
			LOGGER.warn("No slave named " + name + ".");
		} else {
			send(connection, message);
		}
	}

	private void send(final Connection connection, final AbstractMessage message) {
		try {
			writeMessage(connection.out, message);
		} catch (final IOException e) {
			LOGGER.warn("Cannot send to " + connection.name + ": " + e.getMessage(), e);
		}
	}

	private static BufferedImage applyColorBalance(final BufferedImage image, final int[] balance) {
		final BufferedImage balanced = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				final Color c = new Color(image.getRGB(x, y));
				balanced.setRGB(x, y, new Color((int) Math.min(MAX_CHANNEL, Math.round((double) c.getRed() / PERCENT * balance[0])),
						(int) Math.min(MAX_CHANNEL, Math.round((double) c.getGreen() / PERCENT * balance[1])),
						(int) Math.min(MAX_CHANNEL, Math.round((double) c.getBlue() / PERCENT * balance[2]))).getRGB());
			}
		}
		return balanced;
	}

	/**
	 * Tells the listeners in the saving thread, which is the caller's, not the master's: so the
	 * last event has reached them when save returns, before the caller closes its dialog.
	 */
	private void fireFileSaved(final int done, final int total) {
		for (final MasterListener listener : this.listeners) {
			listener.fileSaved(new MasterEvent(this, null, null, new int[] {done, total}));
		}
	}

	/**
	 * Calls each listener on its own thread, so that a listener that opens a dialog or fails does
	 * not stop the master.
	 */
	private void fire(final Consumer<MasterListener> call) {
		for (final MasterListener listener : this.listeners) {
			final Thread t = new Thread(() -> call.accept(listener));
			t.setName("MasterEvent dispatcher Thread");
			t.start();
		}
	}

	private static void close(final Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (final IOException e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}

	private static void startThread(final String name, final Task task) {
		final Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (final IOException | InterruptedException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		});
		t.setName(name);
		t.setDaemon(true);
		t.start();
	}

	/** A task of a thread of the master. */
	private interface Task {
		void run() throws IOException, InterruptedException;
	}

	/** The connection of one slave. */
	private final class Connection {
		private final String name;
		private final String ip;
		private final Socket socket;
		private final OutputStream out;
		private final AtomicBoolean closed = new AtomicBoolean();
		private volatile Socket heartbeat;

		private Connection(final String theName, final Socket theSocket, final OutputStream theOut) {
			this.name = theName;
			this.ip = theSocket.getInetAddress().getHostAddress();
			this.socket = theSocket;
			this.out = theOut;
		}

		private MasterEvent event(final Object data) {
			return new MasterEvent(Master.this, this.name, this.ip, data);
		}
	}
}
