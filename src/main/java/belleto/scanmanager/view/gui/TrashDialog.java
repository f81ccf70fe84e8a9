/*
 * Modal dialog showing one checkbox per snapshot set folder, each labelled with the folder name
 * and a thumbnail, in a grid of at most five columns. The caller passes folders to
 * setSnapshotSets, shows the dialog, then reads getSelectedSnapshotSets after it closes. Delete
 * stores the ticked folders in checkbox order; Cancel leaves null. The checkbox map is rebuilt on
 * every setSnapshotSets call, and the center panel paints faint grid lines using the line and
 * column counts computed when the boxes are placed.
 */
package belleto.scanmanager.view.gui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Utils;
import belleto.scanmanager.view.ResourcesManager;

public class TrashDialog extends JDialog {

	private static final long serialVersionUID = 6893761654085801505L;

	private static final int MAX_COLUMNS = 5;

	/**
	 * Sorted by label text, so grid order and the returned array follow the HTML label, which
	 * begins with the folder name; labels that compare equal share one entry.
	 */
	private final Map<JCheckBox, File> snapshotSetsCheckBoxes = new TreeMap<>((cb1, cb2) -> cb1.getText().compareTo(cb2.getText()));

	/**
	 * Null until Delete is pressed, and set back to null by Cancel.
	 */
	private File[] selectedSnapshotSets;

	private final JButton deSelectAllButton = new JButton(ResourcesManager.getInstance().getString("button.deselectAll"));
	private final JButton cancelButton = new JButton(ResourcesManager.getInstance().getString("button.cancel"));
	private final JButton deleteButton = new JButton(ResourcesManager.getInstance().getString("button.delete"));

	private final JPanel centerPanel = new JPanel() {

		private static final long serialVersionUID = -6845131611365199787L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			int alpha = 63;
			float strokeWidth = 0.5f;
			// The foreground colour at about a quarter opacity, 63 out of 255.
			g.setColor(new Color(getForeground().getRed(), getForeground().getGreen(), getForeground().getBlue(), alpha));
			((Graphics2D) g).setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			// The counts come from initializeCheckBoxes, so the lines match the grid that was last
			// placed.
			double w = (double) getWidth() / nbColumns;
			double h = (double) getHeight() / nbLines;

			for (double x = 0; x < getWidth(); x += w) {
				g.drawLine((int) Math.round(x), 0, (int) Math.round(x), getHeight());
			}
			// The right and bottom edges are drawn separately because the loops stop before
			// reaching the full width or height.
			g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());

			for (double y = 0; y < getHeight(); y += h) {
				g.drawLine(0, (int) Math.round(y), getWidth(), (int) Math.round(y));
			}
			g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
		}
	};

	private int nbLines;
	private int nbColumns;

	public TrashDialog(Window window) {
		// APPLICATION_MODAL makes setVisible(true) block until the dialog is disposed, so the
		// caller can read the selection right after it returns.
		super(window, ResourcesManager.getInstance().getString("title.trash"), Dialog.ModalityType.APPLICATION_MODAL);
		setContentPane(new ContentPanel());
		initializeComponents();
	}

	public File[] getSelectedSnapshotSets() {
		return selectedSnapshotSets;
	}

	public void setSnapshotSets(File[] snapshotSets) {
		mapSnapshotSetsToCheckBoxes(snapshotSets);
		initializeCheckBoxes();
	}

	private void initializeComponents() {
		centerPanel.setOpaque(false);
		centerPanel.setLayout(new GridBagLayout());

		// Add components
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createDeSelectAllButtonPanel(), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(centerPanel), BorderLayout.CENTER);
		getContentPane().add(createButtonsPanel(), BorderLayout.SOUTH);

		// Listen
		deSelectAllButton.addActionListener(evt -> {
			// Toggles: if any box is unticked, every box becomes ticked, otherwise every box
			// becomes unticked; with no boxes nothing changes.
			boolean atLeastOneNotSelected = false;
			for (JCheckBox checkBox : snapshotSetsCheckBoxes.keySet()) {
				atLeastOneNotSelected |= !checkBox.isSelected();
			}

			for (JCheckBox checkBox : snapshotSetsCheckBoxes.keySet()) {
				checkBox.setSelected(atLeastOneNotSelected);
			}
		});
		cancelButton.addActionListener(evt -> {
			selectedSnapshotSets = null;
			dispose();
		});
		deleteButton.addActionListener(evt -> {
			// The selection is stored before dispose so it is ready when the modal call returns.
			storeSelectedSnapshotSets();
			dispose();
		});
	}

	private void mapSnapshotSetsToCheckBoxes(File[] snapshotSets) {
		snapshotSetsCheckBoxes.clear();
		for (File snapshotSet : snapshotSets) {
			// The configured primary name and each thumbnail name without ".jpg" go through
			// Utils.ipToInt, and the numerically closest thumbnail is kept. Example: primary 100
			// and thumbnails 90 then 105: 90 beats the starting 0 (distance 10 < 100), then 105
			// beats 90 (5 < 10). Ties keep the earlier name.
			int primary = Utils.ipToInt(Configuration.getInstance().getString("snapshot.primaryThumbnail"));
			int nearest = 0;
			String nearestThumbnail = "";
			// Only plain files in the set's "thumbnails" folder are considered, none when it can't be
			// listed.
			for (String thumbnailName : Objects.requireNonNullElse(new File(snapshotSet, "thumbnails").list((dir, name) -> {
				return !new File(dir, name).isDirectory();
			}), new String[0])) {
				int thumbnailIp = Utils.ipToInt(thumbnailName.replace(".jpg", ""));
				if (Math.abs(primary - thumbnailIp) < Math.abs(primary - nearest)) {
					nearest = thumbnailIp;
					nearestThumbnail = thumbnailName;
				}
			}

			JCheckBox checkBox = null;
			try {
				// An HTML label makes Swing render the name above the image loaded from the chosen
				// thumbnail's file URL.
				checkBox = new JCheckBox(MessageFormat.format("<html>{0}<br><img src=\"{1}\"></html>", snapshotSet.getName(), new File(new File(snapshotSet, "thumbnails"), nearestThumbnail).toURI().toURL()));
			}
			catch (MalformedURLException ex) {

			}
			snapshotSetsCheckBoxes.put(checkBox, snapshotSet);
		}
	}

	private void initializeCheckBoxes() {
		centerPanel.removeAll();
		int gap = 6;

		// Example: 12 sets give 5 columns and 3 lines (12 / 5 = 2, plus 1 for the remainder); 3
		// sets give 3 columns and 1 line.
		nbColumns = snapshotSetsCheckBoxes.size() < MAX_COLUMNS ? snapshotSetsCheckBoxes.size() : MAX_COLUMNS;
		nbLines = snapshotSetsCheckBoxes.size() / MAX_COLUMNS + (snapshotSetsCheckBoxes.size() % MAX_COLUMNS == 0 ? 0 : 1);

		int index = 0;
		for (JCheckBox checkBox : snapshotSetsCheckBoxes.keySet()) {
			int gridx = index % MAX_COLUMNS;
			int gridy = index / MAX_COLUMNS;
			// Boxes fill each row left to right in map order. Outer edges get the full 6-pixel gap
			// and inner edges half of it, so neighbouring boxes sit 6 pixels apart.
			centerPanel.add(checkBox, new GridBagConstraints(//
				gridx, gridy, 1, 1, 1.0, 1.0,//
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(//
					gridy == 0 ? gap : gap / 2,//
					gridx == 0 ? gap : gap / 2,//
					gridy == nbLines - 1 ? gap : gap / 2,//
					gridx == nbColumns - 1 ? gap : gap / 2//
				), 0, 0));
			index++;
		}
	}

	private JPanel createButtonsPanel() {
		int gap = 5;
		JPanel theButtonsPanel = new JPanel();
		theButtonsPanel.setLayout(new GridBagLayout());

		int cancelColumn = 0;
		int deleteColumn = 1;

		// Cancel takes all extra width (weight 1) and is anchored southeast, which pushes both
		// buttons to the right edge.
		theButtonsPanel.add(cancelButton, new GridBagConstraints(//
			cancelColumn, 0, 1, 1, 1.0, 0.0,//
			GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(//
				2, 2, gap, 2//
			), 0, 0));

		theButtonsPanel.add(deleteButton, new GridBagConstraints(//
			deleteColumn, 0, 1, 1, 0.0, 0.0,//
			GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(//
				2, 2, gap, gap//
			), 0, 0));
		return theButtonsPanel;
	}

	private JPanel createDeSelectAllButtonPanel() {
		int gap = 5;
		JPanel theSelectAllButtonPanel = new JPanel();
		theSelectAllButtonPanel.setOpaque(false);
		theSelectAllButtonPanel.setLayout(new GridBagLayout());

		int selectAllColumn = 0;

		// Weight 1 with a southeast anchor keeps the button at the right edge.
		theSelectAllButtonPanel.add(deSelectAllButton, new GridBagConstraints(//
			selectAllColumn, 0, 1, 1, 1.0, 0.0,//
			GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(//
				gap, gap, gap, gap//
			), 0, 0));
		return theSelectAllButtonPanel;
	}

	/**
	 * Two passes: the first counts the ticked boxes to size the array, the second fills it in map
	 * order.
	 */
	private void storeSelectedSnapshotSets() {
		int length = 0;
		for (JCheckBox checkBox : snapshotSetsCheckBoxes.keySet()) {
			if (checkBox.isSelected()) {
				length++;
			}
		}
		selectedSnapshotSets = new File[length];

		int index = 0;
		for (JCheckBox checkBox : snapshotSetsCheckBoxes.keySet()) {
			if (checkBox.isSelected()) {
				selectedSnapshotSets[index++] = snapshotSetsCheckBoxes.get(checkBox);
			}
		}
	}
}
