/*
 * Starts the Swing desktop application. main first relaunches the process through an elevation
 * script unless the privileged system property is set, then removes an old license file, installs
 * the custom look and feel and runs a MasterUpdater. When that update succeeds, the program
 * restarts via master.bat. Otherwise main builds the frame from a shared Master, a SlavesPanel in
 * a scroll pane, an options field and a toolbar, sized from the frame.width and frame.height
 * values that FrameListener keeps updated. Closing the frame exits only after the user confirms.
 */
package belleto.scanmanager.view;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.control.ConfiguratorAction;
import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.model.update.MasterUpdater;
import belleto.scanmanager.view.gui.AboutButton;
import belleto.scanmanager.view.gui.ColorsButton;
import belleto.scanmanager.view.gui.ContentPanel;
import belleto.scanmanager.view.gui.GuiUtils;
import belleto.scanmanager.view.gui.LogButton;
import belleto.scanmanager.view.gui.SaveButton;
import belleto.scanmanager.view.gui.ShutdownButton;
import belleto.scanmanager.view.gui.SlavesPanel;
import belleto.scanmanager.view.gui.SnapshotButton;
import belleto.scanmanager.view.gui.SoundButton;
import belleto.scanmanager.view.gui.TrashButton;
import belleto.scanmanager.view.gui.UpdateButton;
import belleto.scanmanager.view.gui.UpdateDialog;

@SuppressWarnings("PMD.ShortClassName")
public final class Launcher {
	private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

	// <editor-fold defaultstate="collapsed" desc="Default values"> 
	private static final int DEFAULT_WIDTH = 960;
	private static final int DEFAULT_HEIGHT = 720;

	// </editor-fold>

	private static Master master;

	private Launcher() {
		// this constructor is intentionally left empty
	}

	/**
	 * When not privileged, the child command is wscript.exe running the extracted script with
	 * javaw.exe and this JVM's arguments. It adds -Dprivileged=true so the child's own check
	 * passes instead of relaunching again, then the classpath, a splash image, this class name and
	 * the program arguments. The current process waits for that command and always exits with 0,
	 * even when starting it failed.
	 */
	private void checkPrivilege(String[] args) {

		if (!isPrivileged()) {
			try {
				RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
				List<String> jvmArgs = runtimeMxBean.getInputArguments();
				List<String> jvmArgsToRemove = new ArrayList<>();
				// JVM options starting with -agentlib or -javaagent are collected here and
				// stripped from the child command.
				for (String arg : jvmArgs) {
					if (arg.startsWith("-agentlib") || arg.startsWith("-javaagent")) {
						jvmArgsToRemove.add(arg);
					}
				}

				List<String> command = new ArrayList<>();
				command.add("wscript.exe");
				command.add(extractElevateScript());
				command.add(javaExecutable());
				command.addAll(jvmArgs);
				command.add("-Dprivileged=true");
				command.add("-classpath");
				command.add(javaClassPath());
				command.add("-splash:resources/" + ResourcesManager.getInstance().getString("icon"));
				command.add(getClass().getName());
				for (String arg : args) {
					command.add(arg);
				}
				// removeAll works on the whole command list, so any element equal to a collected
				// agent option is dropped wherever it appears.
				command.removeAll(jvmArgsToRemove);
				
				ProcessBuilder builder = new ProcessBuilder(command);
				Process p = builder.start();
				p.waitFor();
			} catch (IOException | InterruptedException e) {
				LOGGER.error("Cannot elevate privileges: " + e.getMessage(), e);
				// continue anyway
			}
			System.exit(0);
		}
	}

	private boolean isPrivileged() {
		return Boolean.parseBoolean(System.getProperty("privileged"));
	}

	private void deleteOldLicense() {
		// remove old COPYING.LESSER if any
		File copyingLesser = new File("COPYING.LESSER");
		if (copyingLesser.exists()) {
			try {
				Files.delete(copyingLesser.toPath());
			} catch (IOException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies the bundled elevate.js resource into a temporary file marked for deletion when this
	 * JVM exits, and returns its absolute path for the wscript command line.
	 */
	private String extractElevateScript() throws IOException {
		File script = File.createTempFile("elevate", ".js");
		script.deleteOnExit();
		try (InputStream in = getClass().getResourceAsStream("/scripts/elevate.js");
			OutputStream out = new FileOutputStream(script)) {
			byte[] buffer = new byte[2048]; // 2KB
			int bytesRead;
			// read returns -1 at the end of the resource, which ends the loop; a zero-byte read
			// just writes nothing.
			while ((bytesRead = in.read(buffer)) >=0) {
				out.write(buffer, 0, bytesRead);
			}
		}
		return script.getAbsolutePath();
	}

	/**
	 * Builds the path to javaw.exe in the bin directory of the running Java home.
	 */
	private String javaExecutable() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe";
	}

	private String javaClassPath() {
		return System.getProperty("java.class.path");
	}

	/**
	 * Runs master.bat from the working directory, waits for it to finish and then exits with 0
	 * whether or not it could be started; the separator check keeps a working directory that
	 * already ends in a separator from getting a doubled one.
	 */
	private void restart() {
		try {
			String command = System.getProperty("user.dir").replace("/", File.separator);
			if (!command.endsWith(File.separator))
				command += File.separator;
			command += "master.bat";
			// pass the path as a single element so that directories with spaces work
			Process p = Runtime.getRuntime().exec(new String[] {command}, null, new File(System.getProperty("user.dir")));
			p.waitFor();

		} catch (IOException | InterruptedException e) {
			LOGGER.error("Cannot elevate privileges: " + e.getMessage(), e);
			// continue anyway
		}
		System.exit(0);
	}

	public static void main(String[] args) {
		// this main method has intentionally many lines
		LOGGER.info("Logger initialized");
		Launcher launcher = new Launcher();

		// Must run first: an unprivileged process relaunches itself and exits here, so nothing
		// below runs in it.
		launcher.checkPrivilege(args);

		launcher.deleteOldLicense();

		// <editor-fold defaultstate="collapsed" desc="Set the Look&Feel">
		try {
			// Set before any Swing component is created, including the UpdateDialog below, so all
			// of them use this look and feel; a failure only shows a warning and startup
			// continues.
			UIManager.setLookAndFeel("belleto.scanmanager.view.plaf.ScanManagerLookAndFeel");
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			GuiUtils.showWarning(e, null);
			//do not abort on error
			LOGGER.warn(e.getMessage(), e);
		}
		// </editor-fold>

		UpdateDialog updateDialog = new UpdateDialog();
		MasterUpdater updater = new MasterUpdater();
		updater.addMasterUpdaterListener(updateDialog);
		// A true result means a newer version was installed; restart then launches master.bat and
		// exits, so the GUI below is never built in this process.
		if (updater.update())
			launcher.restart();

		// <editor-fold defaultstate="collapsed" desc="Prepare GUI">
		try {
			// <editor-fold defaultstate="collapsed" desc="Prepare the frame">

			master = new Master();
			// prepare the frame
			Configuration configuration = Configuration.getInstance();

			// Defaults of 960 by 720 apply unless the configuration holds stored values, which
			// FrameListener writes whenever the frame is resized.
			int width = DEFAULT_WIDTH;
			int height = DEFAULT_HEIGHT;

			if (configuration.getString("frame.width") != null) {
				width = configuration.getInt("frame.width");
			}

			if (configuration.getString("frame.height") != null) {
				height = configuration.getInt("frame.height");
			}

			// Integer division makes gap / 2 equal 2, so the half-gap insets are 2 pixels and the
			// full ones 5.
			final int gap = 5;

			JFrame frame = new JFrame(ResourcesManager.getInstance().getString("title", Configuration.getInstance().getString("version")));
			frame.addComponentListener(new FrameListener());
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="Prepare main components">

			JTextField optionsField = new JTextField();
			SlavesPanel slavesPanel = new SlavesPanel(master, optionsField);
			JScrollPane scrollPane = new JScrollPane(slavesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.addComponentListener(slavesPanel);
			scrollPane.getVerticalScrollBar().setOpaque(false);
			scrollPane.getHorizontalScrollBar().setOpaque(false);
			// The panel is registered as a master listener before scan runs, so it is already
			// listening when the scan starts.
			master.addMasterListener(slavesPanel);
			master.scan();
			JPanel fieldPanel = new JPanel(new GridBagLayout());

			JButton configuratorButton = new JButton(new ConfiguratorAction(master, slavesPanel, optionsField));
			fieldPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.snapshotOptions")),
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, gap / 2), 0, 0));
			// The options field stretches with weightx 1, while the label and configurator button
			// keep their preferred widths; half-gap insets separate the three cells.
			fieldPanel.add(optionsField,
				new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, gap / 2, 0, gap / 2), 0, 0));
			fieldPanel.add(configuratorButton,
				new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(0, gap / 2, 0, 0), 0, 0));
			fieldPanel.setOpaque(false);
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="Prepare the toolbar">
			JButton snapshotButton = new SnapshotButton(master, slavesPanel);
			SaveButton saveButton = new SaveButton(master);
			JButton trashButton = new TrashButton(master, slavesPanel);
			JButton shutdownButton = new ShutdownButton(master, slavesPanel);
			JButton updateButton = new UpdateButton(master, slavesPanel);
			JButton aboutButton = new AboutButton();
			JButton logButton = new LogButton(slavesPanel);
			JButton soundButton = new SoundButton();
			JButton colorsButton = new ColorsButton();
			

			saveButton.setSlavesPanel(slavesPanel);

			JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
			// Separator height follows the toolbar: its preferred height times separator.ratio,
			// rounded, e.g. 30 times 0.6 gives 18, while the width comes straight from
			// separator.width.
			final Dimension separatorSize = new Dimension(ResourcesManager.getInstance().getInt("separator.width"),
				(int) Math.round(toolbar.getPreferredSize().height * ResourcesManager.getInstance().getDouble("separator.ratio")));

			toolbar.setFloatable(false);
			toolbar.setLayout(new FlowLayout(FlowLayout.LEADING, gap, 0));
			toolbar.add(snapshotButton);
			toolbar.add(saveButton);
			toolbar.add(trashButton);
			toolbar.add(shutdownButton);
			toolbar.add(updateButton);
			toolbar.add(aboutButton);
			// Each separator gets identical preferred, minimum and maximum sizes, so every layout
			// query returns the same fixed size.
			JSeparator separator = new JSeparator(JSeparator.VERTICAL);
			separator.setPreferredSize(separatorSize);
			separator.setMinimumSize(separatorSize);
			separator.setMaximumSize(separatorSize);
			toolbar.add(separator);
			toolbar.add(logButton);
			separator = new JSeparator(JSeparator.VERTICAL);
			separator.setPreferredSize(separatorSize);
			separator.setMinimumSize(separatorSize);
			separator.setMaximumSize(separatorSize);
			toolbar.add(separator);
			toolbar.add(soundButton);
			toolbar.add(colorsButton);
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="Prepare the frame">
			frame.setIconImage(ResourcesManager.getInstance().getImage("icon"));
			frame.setContentPane(new ContentPanel());
			frame.setLayout(new GridBagLayout());
			// Rows 0 to 2 stack the toolbar, field panel and scroll pane; only the scroll pane has
			// weighty 1, so it takes all extra height, and the toolbar's top inset of -5 shifts it
			// 5 pixels up.
			frame.add(toolbar,
				new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(-gap, 0, gap / 2, gap / 2), 0, 0));
			frame.add(fieldPanel,
				new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(gap / 2, gap, gap / 2, gap), 0, 0));
			frame.add(scrollPane,
				new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(gap / 2, gap, gap, gap), 0, 0));
			// Closing does nothing by itself; the listener added below exits only when the user
			// confirms.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setSize(new Dimension(width, height));
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);

			addWindowListener(frame);
			// </editor-fold>


			slavesPanel.requestFocus();
		} catch (IOException e) {
			// An IOException from any of the setup steps above is shown in a dialog and ends the
			// program with status -1.
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		// </editor-fold>
	}

	private static void addWindowListener(final JFrame frame) {
		frame.addWindowListener(new WindowListener() {
			@Override
			public void windowOpened(WindowEvent evt) {
				// listener method
			}

			@Override
			public void windowIconified(WindowEvent evt) {
				// listener method
			}

			@Override
			public void windowDeiconified(WindowEvent evt) {
				// listener method
			}

			@Override
			public void windowDeactivated(WindowEvent evt) {
				// listener method
			}

			// Any answer other than Yes, including dismissing the dialog, leaves the frame open.
			@Override
			public void windowClosing(WindowEvent evt) {
				// ask for confirmation
				if (JOptionPane.showConfirmDialog(frame, ResourcesManager.getInstance().getString("text.reallyQuit"),
					ResourcesManager.getInstance().getString("title.confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
			}

			@Override
			public void windowClosed(WindowEvent evt) {
				// listener method
			}

			@Override
			public void windowActivated(WindowEvent evt) {
				// listener method
			}
		});
	}

	/**
	 * Stores the frame size on each resize into frame.width and frame.height, the values main
	 * reads at startup; move, show and hide events are ignored.
	 */
	private static class FrameListener implements ComponentListener {
		@Override
		public void componentResized(ComponentEvent evt) {
			Configuration.getInstance().setString("frame.width", Integer.toString(evt.getComponent().getWidth()));
			Configuration.getInstance().setString("frame.height", Integer.toString(evt.getComponent().getHeight()));
		}

		@Override
		public void componentMoved(ComponentEvent evt) {
			//do not use this method
		}

		@Override
		public void componentShown(ComponentEvent evt) {
			//do not use this method
		}

		@Override
		public void componentHidden(ComponentEvent evt) {
			//do not use this method
		}
	}
}
