package belleto.scanmanager.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.lf5.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
import belleto.scanmanager.model.update.SlaveUpdater;

/**
 * The {@link Slave} is the client class for the slave machine. When started,
 * it discovers the {@link Master} connection with it. If the master allows
 * the connection (using the mac address), the communication starts.
 * Then the master can send different type of requests : thumbnail (take
 * a snapshot), shutdown, options, etc. The slave listens to those requests,
 * execute them and sends back the results to the {@link Master}.
 * 
 * @see Master
 */
public final class Slave extends AbstractCommunicator
{

	private static final Logger LOGGER = LoggerFactory.getLogger(Slave.class);
	private static final Configuration CONFIGURATION = Configuration.getInstance();

	/**
	 * List of slaves. Should contain only one element. Updated if the master IP address
	 * changes.
	 */
	private static Set<Slave> slaves = new HashSet<>();

	/**
	 * True if shutting down.
	 */
	private static boolean shuttingDown = false;

	/**
	 * Master IP address
	 */
    private final InetAddress masterAddress;

    /**
     * Communication socket
     */
    private final Socket socket;

    /**
     * Input stream on {@link #socket}.
     */
    private final InputStream in;

    /**
     * Output stream on {@link #socket}.
     */
    private final OutputStream out;

    private Socket heartbeatSocket;
    private OutputStream heartbeatOut;

    /**
     * Mac address.
     */
    private final String name;

    /**
     * Software version.
     */
    private final String version;

    /**
     * Scann options.
     */
    private String options = "-t 300";

    private Map<String, File> updateFiles = new HashMap<>();

    /**
     * Creates the slave. It connects to the master and does the handshake
     * between the master and the slave :<br/>
     * 
     * <ol>
     * <li><b>The master</b> asks the slave with a {@link WhoAreYouMessage}.</li>
     * <li><b>The slave</b> starts the heartbeat connection and replies with its
     * MAC address with a {@link IAmMessage}.</li>
     * </ol>
     * After that, the slave starts listening to thumbnails, preview, disconnection requests.
     * 
     * <br/><br/>The {@link #read()} method is called in order to create the
     * messages reader listening to the master requests.
     * @param theMasterAddress address of the master
     */
    private Slave(InetAddress theMasterAddress) throws IOException, ClassNotFoundException, AddressNotAccessibleException
    {
    	this.masterAddress = theMasterAddress;
        this.socket = new Socket(this.masterAddress, CONFIGURATION.getInt("discover.port"));
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
        this.name = Utils.getMacAddress(this.socket);
        this.version = CONFIGURATION.getString("version");
        if (CONFIGURATION.getString("configurator") != null)
        {
        	this.options = CONFIGURATION.getString("configurator");
        }
        this.handshake(this.in, this.out);
        this.read();
    }

    /**
     * Launches the necessary exchanges between the master and the slave.
     * @param is {@link #in}
     * @param os {@link #out}
     * @throws IOException cannot read/write to streams
     * @throws ClassNotFoundException incoming message type does not exist
     */
    private void handshake(InputStream is, OutputStream os) throws IOException,
	                                                               ClassNotFoundException,
	                                                               AddressNotAccessibleException
    {
        AbstractMessage object = this.readMessage(is);
        if (object instanceof WhoAreYouMessage)
        {
            int heartbeatPort = ((WhoAreYouMessage) object).getHeartbeatPort();
            int heartbeatPeriod = ((WhoAreYouMessage) object).getHeartbeatPeriod();
            this.startHeartbeat(heartbeatPort, heartbeatPeriod);
            AbstractMessage msg = new IAmMessage(this.name, this.version, this.options);
			this.writeMessage(os, msg);
            LOGGER.info("Mac address sent.");
        }
        else
        {
			throw new IOException("Bad master response.");
        }
    }

    private void startHeartbeat(int heartbeatPort, int heartbeatPeriod) throws IOException
	{
		this.heartbeatSocket = new Socket(this.masterAddress, heartbeatPort);
		this.heartbeatOut = this.heartbeatSocket.getOutputStream();
		LOGGER.debug("Heartbeat socket created.");
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			try
			{
				this.heartbeatSocket.close();
			}
			catch(IOException e)
			{
				LOGGER.warn("Cannot close heartbeat socket: " + e.getMessage() + ".", e);
			}
		}));
		this.heartbeatOut.flush();
	}

    /**
     * Does the thumbnail. It {@link Process#waitFor()}s the thumbnailer
     * program to finish. Then, the snapshot file is erased and the file
     * content is send to the master with a {@link SnapshotSuccessMessage}.
     * @param message requesting the thumbnail
     */
    private void takeSnapshot(SnapshotMessage message)
    {
        LOGGER.info("Snapshot request incame.");
        try
        {
            String filePath = File.createTempFile("scanmanager-", ".jpg").getAbsolutePath();
			String chromacityOption = message.isPolychrome() ? "" : " -cfx 128:128";
			String command = MessageFormat.format(CONFIGURATION.getString("snapshot.command"),
                                                  filePath,
												  this.options + " -th " + message.getThumbnailInformation()
												               + chromacityOption);
			// Collapse doubled slashes in the command
			command = command.replace("//","/");
			LOGGER.debug("Executing command: {}", command);
			new File(filePath).getParentFile().mkdirs();
			Utils.execute(command).waitFor();
            AbstractMessage snapshotMessage = new SnapshotSuccessMessage(filePath,
																	     message.getSubFolder());
			try
            {
                Files.delete(new File(filePath).toPath());
            }
            catch (IOException e)
            {
                LOGGER.warn(e.getMessage());
            }
            this.writeMessage(this.out, snapshotMessage);
            LOGGER.info("Snapshot sent to the master");
        }
        catch (IOException | InterruptedException e)
        {
            LOGGER.warn(e.getMessage(), e);
            try
            {
                this.writeMessage(this.out, new SnapshotErrorMessage(e.getMessage(),
																	 message.getSubFolder(),
																	 this.name));
            }
            catch (IOException e1)
            {
                LOGGER.warn(e1.getMessage());
            }
        }
    }

    /**
     * Sends a {@link CloseConnectionMessage}, then shuts down or reboots the
     * computer with the configured <code>shutdown.command</code> or
     * <code>reboot.command</code>.
     * 
     * If the command fails, the error is logged.
     * @param reboot should we reboot or shutdown
     */
    private void shutdown(boolean reboot)
    {
		if(reboot)
		{
			LOGGER.info("Reboot request incame.");
		}
		else
		{
			LOGGER.info("Shutdown request incame.");
		}
        try
        {
            this.writeMessage(this.out, new CloseConnectionMessage());
			String command = reboot ? CONFIGURATION.getString("reboot.command")
                                    : CONFIGURATION.getString("shutdown.command");
			Utils.execute(command).waitFor();
        }
        catch (IOException| InterruptedException e)
        {
			LOGGER.warn(e.getMessage(), e);
        }
    }

	/**
	 * Executes the command defined in
	 * <code>stream.slaveCommand</code>
	 * in the configuration. If the operation cannot be done
	 * (security settings on the host OS, uncompatible host OS), an error
	 * message is sent to the master with a {@link StreamErrorMessage}.
	 */
	private void stream(InetAddress address)
	{
		LOGGER.info("Preview request incame.");
		try
		{
			String command = CONFIGURATION.getString("stream.slaveCommand");
			// The options reach the script as its arguments, never as shell text.
			command = MessageFormat.format(command, 
										   address.getHostAddress(),
										   "\"$@\"");
			File shell = File.createTempFile("stream-", ".sh");
			Set<PosixFilePermission> perms = new HashSet<>();
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			perms.add(PosixFilePermission.OTHERS_READ);
			perms.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(shell.toPath(),
										  perms);
			PrintWriter pw = new PrintWriter(shell);
			pw.println(command);
			pw.close();
			LOGGER.info("Executing " + shell);
			Process p = Utils.execute(shell.getAbsolutePath() + " " + this.filterOptions());
			Thread t = new Thread(() ->
			{
				try
				{
					p.waitFor();
					Files.delete(shell.toPath());
				}
				catch(IOException | InterruptedException e1)
				{
					LOGGER.warn(e1.getMessage(), e1);
				}
			});
			t.setName("Slave stream Thread");
			t.start();
			LOGGER.info("Preview streaming...");
		}
		catch(IOException | UnsupportedOperationException e)
		{
			LOGGER.warn(e.getMessage());
			try
			{
				String message = e.getMessage();
				if(message == null || message.isEmpty())
				{
					message = e.toString();
				}
				this.writeMessage(this.out, new StreamErrorMessage(message));
			}
			catch (IOException e1)
			{
				LOGGER.warn(e1.getMessage());
			}
		}
	}

	/**
	 * Filter unavailable options for the streaming mode. Options like
	 * <code>-t 123</code> or <code>-t</code> are not allowed as they will
	 * break the streaming mode. This removes the not allowed options and
	 * the values following them. Options which can be used
	 * normally (<code>-TL 100</code> for example) are kept.
	 * @return new options
	 */
	private String filterOptions()
	{
		String filteredOptions = "";
		String lastOption = "";
		List<String> unAllowedOptions = new ArrayList<>();
		unAllowedOptions.add("-q");
		unAllowedOptions.add("-t");
		unAllowedOptions.add("-e");
		unAllowedOptions.add("-ss");
		for(String o : this.options.split("\\s+"))
		{
			if(o.startsWith("-") && !Utils.isNumber(o))
			{
				if(!unAllowedOptions.contains(o))
				{
					filteredOptions += o + " ";
				}
				lastOption = o;
			}
			else
			{
				if(!unAllowedOptions.contains(lastOption))
				{
					filteredOptions += o + " ";
				}
			}
		}
		return filteredOptions;
	}

	/**
	 * Gets the log file using {@link Utils#getLogFile()} and sends its content
	 * to the master using a {@link LogMessage}.
	 */
	private void log()
	{
		LOGGER.info("Log request incame.");
		LogMessage message = new LogMessage();
		try(InputStream in = new FileInputStream(Utils.getLogFile());
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    GZIPOutputStream gzOut = new GZIPOutputStream(baos))
		{
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				gzOut.write(buffer, 0, read);
			}
			gzOut.finish();
			gzOut.flush();
			baos.flush();
			message.setLevel(Utils.getLogLevel());
			message.setContent(baos.toByteArray());
			this.writeMessage(this.out, message);
			LOGGER.info("Log Sent.");
		}
		catch(IOException e1)
		{
			LOGGER.warn(e1.getMessage(), e1);
		}
	}

	private void logLevel(LogLevel level)
	{
		LOGGER.info("Log level change request incame.");
		try
		{
			File log4j = new File(this.getClass()
										        .getResource("/log4j.properties")
												.getFile());
			Properties prop = new OrderedProperties();
			try(FileInputStream in = new FileInputStream(log4j))
			{
				prop.load(in);
			}
			String rootLogger = prop.getProperty("log4j.rootLogger");
			prop.setProperty("log4j.rootLogger", level+rootLogger.substring(rootLogger.indexOf(',')));
			try(FileOutputStream out = new FileOutputStream(log4j))
			{
				prop.store(out, null);
			}
			PropertyConfigurator.configure(log4j.getAbsolutePath());
			this.writeMessage(this.out, new LogLevelSuccessMessage(level));
			LOGGER.info("Log level set to "+level+".");
		}
		catch (IOException e1)
		{
			LOGGER.warn(e1.getMessage(), e1);
			try
			{
				this.writeMessage(this.out, new LogLevelErrorMessage(e1.getLocalizedMessage()));
			}
			catch (IOException e)
			{
				LOGGER.warn(e.getMessage());
			}
		}
	}

	/**
	 * Saves the new options in the configuration file.
	 * @param theOptions the new options
	 */
	private void setOptions(String theOptions)
	{
		LOGGER.info("Set options request incame.");
		try
		{
			this.options = theOptions;
			CONFIGURATION.setString("configurator", this.options);
			this.writeMessage(this.out, new OptionsMessage(this.options));
			LOGGER.info("New options set.");
		}
		catch (IOException e1)
		{
			LOGGER.warn(e1.getMessage(), e1);
		}
	}

	private synchronized void update(String id,
									 byte[] updateContent,
									 String prefix,
									 String suffix,
									 int totalChunks,
									 int chunkNumber)
	{
		LOGGER.info("Update request incame ({}, chunk {} / {}).", id, chunkNumber, totalChunks);
		File file = null;
		try
		{
			if(!this.updateFiles.containsKey(id))
			{
				this.updateFiles.put(id, File.createTempFile(prefix, suffix));
			}
			file = this.updateFiles.get(id);
			try(FileOutputStream out = new FileOutputStream(file, true))
			{
				out.write(updateContent);
				out.flush();
			}
			if(chunkNumber == totalChunks)
			{
				new SlaveUpdater().update(file);
				if(file != null && !file.delete())
				{
					file.deleteOnExit();
				}
				LOGGER.info("Rebooting...");
				this.shutdown(true);
			}
		}
		catch(IOException | NoSuchAlgorithmException | DigestException e)
		{
			LOGGER.warn(e.getMessage(), e);
		}
	}

	/**
    * Creates a thread that listens the messages incoming from
    * the master. The thread ends when the master closes the
    * connection or when reading fails.
    */
    private void read()
    {
        Thread t = new Thread(() ->
        {
            AbstractMessage message;
            try
            {
                do
                {
                    message = this.readMessage(this.in);
                    LOGGER.info("Incoming message...");
                }
                while (this.dispatchMessage(message));
                this.close();
            }
            catch (IOException e)
            {
                LOGGER.warn(e.getMessage(), e);
                this.close();
                synchronized (Slave.slaves)
                {
                    Slave.slaves.remove(this);
                }
            }
        });
        t.setName("Messages reader Thread");
        t.start();
    }

	/**
	 * Redirects the messages to the desired operations.
	 *
	 * @param message a message
	 *
	 * @return false if it has to stop
	 */
	private boolean dispatchMessage(AbstractMessage message) throws IOException
	{
		if (message instanceof SnapshotMessage)
		{
			this.takeSnapshot((SnapshotMessage) message);
		}
		else if (message instanceof ShutdownMessage)
		{
			Slave.shuttingDown = true;
			this.shutdown(((ShutdownMessage) message).isReboot());
		}
		else if (message instanceof StreamMessage)
		{
			this.stream(this.socket.getInetAddress());
		}
		else if (message instanceof LogMessage)
		{
			this.log();
		}
		else if(message instanceof LogLevelMessage)
		{
			this.logLevel(((LogLevelMessage) message).getLevel());
		}
		else if(message instanceof OptionsMessage)
		{
			this.setOptions(((OptionsMessage) message).getOptions());
		}
		else if (message instanceof CloseConnectionMessage)
		{
			LOGGER.info("The master closed the connection.");
			if(((CloseConnectionMessage) message).isResend())
			{
				this.writeMessage(this.out, message);
			}
			synchronized (Slave.slaves)
			{
				Slave.slaves.remove(this);
			}
			return false;
		}
		else if(message instanceof UpdateMessage)
		{
			UpdateMessage updateMessage = (UpdateMessage) message;
			this.update(updateMessage.getId(),
						updateMessage.getFileContent(),
						updateMessage.getPrefix(),
						updateMessage.getSuffix(),
						updateMessage.getTotalChunks(),
						updateMessage.getChunkNumber());
		}
		return true;
	}

	private void close()
    {
        try
        {
            if (this.socket != null)
            {
                this.socket.close();
            }
        }
        catch (IOException e)
        {
            LOGGER.warn(e.getMessage(), e);
        }
        try
        {
            if (this.in != null)
            {
                this.in.close();
            }
        }
        catch (IOException e)
        {
            LOGGER.warn(e.getMessage(), e);
        }
        try
        {
            if (this.out != null)
            {
                this.out.close();
            }
            if (this.heartbeatSocket != null)
            {
                this.heartbeatSocket.close();
            }
        }
        catch (IOException e)
        {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    /**
     * Main method.
     * @param args args
     */
    public static void main(String[] args)
    {
        if (args.length > 0 && args[0].equals("stop"))
        {
            Slave.stop();
        }
        else
        {
            SlaveUpdater updater = new SlaveUpdater();
            File copyingLesser = new File("COPYING.LESSER");
            if(copyingLesser.exists())
            {
                try
                {
                    Files.delete(copyingLesser.toPath());
                }
                catch(IOException e)
                {
                    LOGGER.warn(e.getMessage(), e);
                }
            }
            if(updater.update())
            {
                LOGGER.info("restarting...");
                try
                {
                    Process p = Runtime.getRuntime().exec("./slave.sh");
                    p.getInputStream().read();
                }
                catch(IOException e)
                {
                    LOGGER.error("Error while restarting: " + e.getMessage(), e);
                    LOGGER.error("Exiting.");
                    System.exit(-1);
                }
                System.exit(0);
            }
            else
            {
                Slave.start();
            }
        }
    }

    private static void stop()
    {
        LOGGER.info("Sending stop message...");
        try (DatagramSocket socket = new DatagramSocket())
        {
            DatagramPacket packet = new DatagramPacket("STOP !".getBytes(),
                                                       "STOP !".length(),
                                                       InetAddress.getLocalHost(),
                                                       CONFIGURATION.getInt("discover.port"));
            socket.send(packet);
        }
        catch (IOException e)
        {
			LOGGER.error(e.getMessage(), e);
			LOGGER.error("Exiting.");
			System.exit(-1);
        }
    }

	private static void start()
	{
		try
		{
			DatagramSocket socket = new DatagramSocket(CONFIGURATION.getInt("discover.port"));
			Thread t = Slave.startDiscoverMessageReader(socket);
			t.join();
		}
		catch (IOException | InterruptedException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
	}

	private static Thread startDiscoverMessageReader(DatagramSocket socket)
	{
		Thread t = new Thread(() ->
		{
			LOGGER.info("Waiting incoming connections...");
			int bufferSize = 1024;
			DatagramPacket packet = new DatagramPacket(new byte[bufferSize], bufferSize);
			while (true)
			{
				try
				{
					socket.receive(packet);
					if(Slave.shuttingDown)
					{
						break;
					}
					if(packet.getLength() == "WHO IS THERE ?".length() &&
					   new String(packet.getData(),0, "WHO IS THERE ?".length()).equals("WHO IS THERE ?"))
					{
						Slave.discoverReceived(packet);
					}
					else if(packet.getLength() == "STOP !".length() &&
							new String(packet.getData(),0, "STOP !".length()).equals("STOP !"))
					{
						Slave.stopReceived();
					}
				}
				catch(IOException | ClassNotFoundException e)
				{
					LOGGER.error(e.getMessage(), e);
				}
			}
		});
		t.setName("Discover message reader");
		t.start();
		return t;
	}

    /**
     * Creates a new client connected to a discovered master.
     * @param packet the {@link DatagramPacket}
     * @throws IOException
     * @throws ClassNotFoundException
     * @see #main(String[])
     */
    public static synchronized void discoverReceived(DatagramPacket packet) throws IOException, ClassNotFoundException
    {
        synchronized (Slave.slaves)
        {
            for(Slave s : Slave.slaves)
            {
                if(s.socket.getInetAddress().equals(packet.getAddress()))
                {
                    return;
                }
            }
            // Packets sent from the local host are ignored
            byte[] adr = new byte[] {127, 0, 0, 1};
            if(!Arrays.equals(packet.getAddress().getAddress(), adr))
            {
                LOGGER.info("DISCOVER message received.");
                try
                {
                    Slave slave = new Slave(packet.getAddress());
                    Slave.slaves.add(slave);
                }
                catch (AddressNotAccessibleException|SocketException e)
                {
                    LOGGER.warn(e.getMessage(), e);
                }
            }
        }
    }

	/**
	 * Sends a {@link CloseConnectionMessage} to the master of each slave,
	 * then exits.
	 */
    private static void stopReceived()
	{
		for(Slave slave : slaves)
		{
			try
			{
				slave.writeMessage(slave.out, new CloseConnectionMessage());
			}
			catch(IOException e)
			{
				LOGGER.warn(e.getMessage(), e);
			}
		}
		LOGGER.info("STOP message received.");
		LOGGER.info("Exiting.");
		System.exit(0);
	}
}
