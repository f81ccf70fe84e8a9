/*
 * Drives the scan manager's Swing windows directly from the test thread and checks what they show:
 * the snapshots dialog's progress and closing, the sound toggle and its quack, the trash dialog's
 * thumbnails, configurator profiles, the slaves panel and a slider UI. The helper find walks the
 * component tree, so tests reach controls that have no accessors. The helper button matches a
 * button by its text from ResourcesManager. The helper snapshot makes a set folder under the
 * configured master folder and fills it by running the Camera stub with java through Rig.run.
 * Configuration is a shared singleton, so values written by the sound and profile tests stay in it
 * afterwards.
 */
package belleto.scanmanager.view.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belleto.scanmanager.Rig;
import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.plaf.ScanManagerSliderUI;

/**
 * The window classes that the jobs rest on, in a real display.
 */
class WindowTest {

	@BeforeAll
	static void needsADisplay() {
		// assumeFalse aborts rather than fails, so on a headless machine every test here is
		// reported as skipped instead of failing when a window is created.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
	}

	@Test
	void theSnapshotsDialogClosesWhenTheLastSlaveAnswers() {
		final SnapshotsDialog dialog = new SnapshotsDialog();
		dialog.reset();
		dialog.setTotalImages(2);
		dialog.setVisible(true);
		// With a total of 2, one success leaves one answer outstanding, so the dialog must stay
		// visible. The error below counts as an answer too, so it closes the dialog and the bar
		// reaches 2.
		dialog.snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", "set/10.213.0.11.jpg"));
		assertTrue(dialog.isVisible());
		dialog.snapshotError(new MasterEvent(this, "BB", "10.213.0.12", "no camera"));
		assertFalse(dialog.isVisible());
		assertEquals(2, dialog.getProgressBar().getValue());
	}

	@Test
	void theSnapshotsDialogStopsAwaitingASlaveThatLeavesWithoutAnswering() {
		final SnapshotsDialog dialog = new SnapshotsDialog();
		dialog.reset();
		dialog.setTotalImages(2);
		dialog.setVisible(true);
		dialog.snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", "set/10.213.0.11.jpg"));
		// AA has already answered, so its leaving must not change what is awaited. BB never
		// answered, so its leaving removes the last awaited slave and the dialog closes.
		dialog.slaveQuit(new MasterEvent(this, "AA", "10.213.0.11", null));
		assertTrue(dialog.isVisible(), "a slave that answered was not awaited any more");
		dialog.slaveQuit(new MasterEvent(this, "BB", "10.213.0.12", null));
		assertFalse(dialog.isVisible());
		// CC was never awaited. After it leaves, the test expects the bar's maximum to be 1 when
		// no snapshot is awaited.
		dialog.slaveQuit(new MasterEvent(this, "CC", "10.213.0.13", null));
		assertEquals(1, dialog.getProgressBar().getMaximum(), "no snapshot is awaited");
	}

	@Test
	void theSoundButtonTurnsTheQuackOnAndOff() throws Exception {
		// Sound is forced off first, so a single click must turn it to "true" whatever an earlier
		// run left in the shared Configuration.
		Configuration.getInstance().setString("sound", "false");
		final SoundButton button = new SoundButton();
		button.doClick();
		assertEquals("true", Configuration.getInstance().getString("sound"));

		// The quack plays with the next snapshot; where it cannot, the panel throws or its warning dialog blocks it.
		final File set = snapshot("2026-01-01_09-00-00");
		final SlavesPanel panel = new SlavesPanel(null, new JTextField());
		panel.setWaitForQuack(true);
		// snapshotSuccess runs on another thread, so a warning dialog that blocks it becomes a
		// 20-second timeout failure here instead of hanging the test.
		final CompletableFuture<Void> quack = CompletableFuture.runAsync(
				() -> panel.snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", set.getName() + "/10.213.0.11.jpg")));
		try {
			assertDoesNotThrow(() -> quack.get(20, TimeUnit.SECONDS), "the quack plays");
		} finally {
			// Every window still open, such as a warning dialog, is disposed whether or not the
			// quack played, so later tests start without stray windows.
			for (final Window window : Window.getWindows()) {
				window.dispose();
			}
		}

		// A second click must toggle the value back to "false".
		button.doClick();
		assertEquals("false", Configuration.getInstance().getString("sound"));
	}

	@Test
	void aTrashedSetShowsTheThumbnailOfItsSnapshot() throws Exception {
		final File set = snapshot("2026-01-01_10-00-00");
		// Reporting the camera's JPEG as a success is expected to write its EXIF thumbnail into
		// the set's thumbnails folder, under the slave's address.
		new SlavesPanel(null, new JTextField()).snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", set.getName() + "/10.213.0.11.jpg"));
		final File thumbnail = new File(set, "thumbnails/10.213.0.11.jpg");
		assertTrue(thumbnail.isFile());

		final TrashDialog dialog = new TrashDialog(null);
		dialog.setSnapshotSets(new File[] {set});
		final List<JCheckBox> checkBoxes = find(dialog.getContentPane(), JCheckBox.class);
		assertEquals(1, checkBoxes.size());
		// The check box text must contain the thumbnail's file URL. The text itself is passed as
		// the failure message.
		assertTrue(checkBoxes.get(0).getText().contains(thumbnail.toURI().toURL().toString()), checkBoxes.get(0).getText());

		// The sibling folder holds no snapshot, so it checks a set that has no thumbnail.
		final File bare = new File(set.getParentFile(), "2026-01-01_11-00-00");
		bare.mkdirs();
		// The assertion expects exactly one box, so setSnapshotSets must replace the earlier list
		// rather than add to it.
		dialog.setSnapshotSets(new File[] {bare});
		assertEquals(1, find(dialog.getContentPane(), JCheckBox.class).size(), "a set without thumbnails is listed too");
	}

	@Test
	void theConfiguratorKeepsWholeTimeoutsAndTheColoursOfAProfile() throws Exception {
		final ConfiguratorDialog dialog = new ConfiguratorDialog(null);
		dialog.pack();
		dialog.parse("-t 500 -br 70");
		dialog.setColorBalance(new int[] {150, 80, 120});
		final JComboBox<?> profiles = find(dialog.getContentPane(), JComboBox.class).get(0);
		// The name is typed with spaces around it. The saved key "configurator.profile.warm.red"
		// shows that the dialog stores it without them.
		profiles.getEditor().setItem(" warm ");
		button(dialog, "button.saveProfile").doClick();
		assertEquals("150", Configuration.getInstance().getString("configurator.profile.warm.red"), "saved under the listed name");
		// The options saved under the profile must hold " -t 500 " with a space on each side, so
		// the timeout is kept whole.
		assertTrue(Configuration.getInstance().getString("configurator.profile.warm").contains(" -t 500 "));

		// Options are cleared before loading, so only the loaded profile can bring the colours
		// back.
		dialog.parse("");
		profiles.getEditor().setItem("warm");
		button(dialog, "button.loadProfile").doClick();
		assertArrayEquals(new int[] {150, 80, 120}, dialog.getColorBalance());
		button(dialog, "button.applyAll").doClick();
		// The expected string puts -e straight after the timeout. The options text is passed as
		// the failure message.
		assertTrue(dialog.getOptions().contains(" -t 500 -e "), dialog.getOptions());
	}

	@Test
	void theSlavesPanelShowsEverySlaveAndForgetsTheOnesThatLeave() {
		final SlavesPanel panel = new SlavesPanel(null, new JTextField());
		final JScrollPane scrollPane = new JScrollPane(panel);
		final JFrame frame = new JFrame();
		frame.add(scrollPane);
		// pack gives the scroll pane a real size before the resize event reaches the panel.
		frame.pack();
		try {
			// The resize event is delivered by hand, so the panel reacts before the next step
			// instead of waiting for the event thread.
			panel.componentResized(new ComponentEvent(scrollPane, ComponentEvent.COMPONENT_RESIZED));
			// The address ends in a single digit. The message says such a slave must still get a
			// line, so the preferred height must be positive.
			panel.newSlave(new MasterEvent(this, "AA", "10.213.0.7", new String[] {"-t 300", "1.0.0"}));
			assertTrue(panel.getPreferredSize().height > 0, "a slave below 10 has a line of the panel");

			panel.newSlave(new MasterEvent(this, "BB", "10.213.0.12", new String[] {"-t 300", "1.0.0"}));
			// Both slaves are selected. Once AA quits, the selection must shrink along with the
			// slave list and equal it.
			panel.getSelected().addAll(panel.getSlaves());
			panel.slaveQuit(new MasterEvent(this, "AA", "10.213.0.7", null));
			assertEquals(panel.getSlaves(), panel.getSelected());
			panel.slavesCleared();
			assertTrue(panel.getSelected().isEmpty());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void aSliderWithMinorTicksOnlyPaints() {
		final JSlider slider = new JSlider(0, 100, 50);
		slider.setUI(new ScanManagerSliderUI(slider));
		slider.setPaintTicks(true);
		slider.setMinorTickSpacing(5);
		// The slider sits in no container, so its size is set by hand for paint to have an area.
		slider.setSize(200, 40);
		final BufferedImage image = new BufferedImage(200, 40, BufferedImage.TYPE_INT_ARGB);
		// assertTimeoutPreemptively runs paint on another thread and abandons it after ten
		// seconds, so a tick loop that never ends fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> slider.paint(image.getGraphics()));
	}

	private static JButton button(final Container container, final String key) {
		// The label comes from ResourcesManager, so the match holds in whatever language the
		// resources give. orElseThrow fails the test with NoSuchElementException when no button
		// has that text.
		final String text = ResourcesManager.getInstance().getString(key);
		return find(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/** A set in the master's folder with a camera's snapshot of slave 10.213.0.11. */
	private static File snapshot(final String name) throws Exception {
		// Events pass only the set's name and the file inside it, so the set has to sit in the
		// master folder named by Configuration. mkdirs does nothing when the folder already
		// exists.
		final File set = new File(Configuration.getInstance().getString("snapshot.masterFolder"), name);
		set.mkdirs();
		// The Camera stub writes 10.213.0.11.jpg with a 160 by 120 EXIF thumbnail at quality 70.
		Rig.run(set, "java", new File(Rig.ROOT, "stubs/Camera.java").getAbsolutePath(), "-o", "10.213.0.11.jpg", "-th", "160:120:70");
		return set;
	}

	/**
	 * Searches the component tree depth first in getComponents order. A component that matches is
	 * not searched further, so matches nested inside a matching container are not collected.
	 */
	private static <T> List<T> find(final Container container, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		for (final Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
