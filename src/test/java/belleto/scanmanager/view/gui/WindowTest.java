package belleto.scanmanager.view.gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belleto.scanmanager.Rig;
import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.events.MasterEvent;

/**
 * The window classes that the jobs rest on, in a real display.
 */
class WindowTest {

	@BeforeAll
	static void needsADisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
	}

	@Test
	void theSnapshotsDialogClosesWhenTheLastSlaveAnswers() {
		final SnapshotsDialog dialog = new SnapshotsDialog();
		dialog.reset();
		dialog.setTotalImages(2);
		dialog.setVisible(true);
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
		dialog.slaveQuit(new MasterEvent(this, "AA", "10.213.0.11", null));
		assertTrue(dialog.isVisible(), "a slave that answered was not awaited any more");
		dialog.slaveQuit(new MasterEvent(this, "BB", "10.213.0.12", null));
		assertFalse(dialog.isVisible());
		dialog.slaveQuit(new MasterEvent(this, "CC", "10.213.0.13", null));
		assertEquals(1, dialog.getProgressBar().getMaximum(), "no snapshot is awaited");
	}

	@Test
	void theSoundButtonTurnsTheQuackOnAndOff() throws Exception {
		Configuration.getInstance().setString("sound", "false");
		final SoundButton button = new SoundButton();
		button.doClick();
		assertEquals("true", Configuration.getInstance().getString("sound"));

		// The quack plays with the next snapshot; where it cannot, the panel throws or its warning dialog blocks it.
		final File set = snapshot("2026-01-01_09-00-00");
		final SlavesPanel panel = new SlavesPanel(null, new JTextField());
		panel.setWaitForQuack(true);
		final CompletableFuture<Void> quack = CompletableFuture.runAsync(
				() -> panel.snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", set.getName() + "/10.213.0.11.jpg")));
		try {
			assertDoesNotThrow(() -> quack.get(20, TimeUnit.SECONDS), "the quack plays");
		} finally {
			for (final Window window : Window.getWindows()) {
				window.dispose();
			}
		}

		button.doClick();
		assertEquals("false", Configuration.getInstance().getString("sound"));
	}

	@Test
	void aTrashedSetShowsTheThumbnailOfItsSnapshot() throws Exception {
		final File set = snapshot("2026-01-01_10-00-00");
		new SlavesPanel(null, new JTextField()).snapshotSuccess(new MasterEvent(this, "AA", "10.213.0.11", set.getName() + "/10.213.0.11.jpg"));
		final File thumbnail = new File(set, "thumbnails/10.213.0.11.jpg");
		assertTrue(thumbnail.isFile());

		final TrashDialog dialog = new TrashDialog(null);
		dialog.setSnapshotSets(new File[] {set});
		final List<JCheckBox> checkBoxes = new ArrayList<>();
		find(dialog.getContentPane(), checkBoxes);
		assertEquals(1, checkBoxes.size());
		assertTrue(checkBoxes.get(0).getText().contains(thumbnail.toURI().toURL().toString()), checkBoxes.get(0).getText());
	}

	/** A set in the master's folder with a camera's snapshot of slave 10.213.0.11. */
	private static File snapshot(final String name) throws Exception {
		final File set = new File(Configuration.getInstance().getString("snapshot.masterFolder"), name);
		set.mkdirs();
		Rig.run(set, "java", new File(Rig.ROOT, "stubs/Camera.java").getAbsolutePath(), "-o", "10.213.0.11.jpg", "-th", "160:120:70");
		return set;
	}

	private static void find(final Container container, final List<JCheckBox> checkBoxes) {
		for (final Component component : container.getComponents()) {
			if (component instanceof JCheckBox) {
				checkBoxes.add((JCheckBox) component);
			} else if (component instanceof Container) {
				find((Container) component, checkBoxes);
			}
		}
	}
}
