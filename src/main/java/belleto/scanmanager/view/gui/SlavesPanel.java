/*
 * Draws a grid with one cell per slave that a Master reports. Each cell's row and column come from
 * the last byte of the slave's IPv4 address. Users can select cells, open a slave's stream by
 * clicking its thumbnail, or open its log with the button in the cell corner. MasterListener
 * callbacks add and remove slaves, swap thumbnails on snapshot results and show log and error
 * dialogs, and each change ends in a repaint. paintComponent rebuilds the rectangle-to-slave hit
 * maps on every paint, and the mouse handlers read those maps, so hit testing always follows the
 * last painted layout. The selection drives the options text field, and adjustSize relies on the
 * scroll pane that componentResized takes from its event source.
 */
package belleto.scanmanager.view.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.lf5.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belleto.scanmanager.control.LogButtonAction;
import belleto.scanmanager.control.ShutdownAction;
import belleto.scanmanager.control.StreamAction;
import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.ExifReader;
import belleto.scanmanager.model.Master;
import belleto.scanmanager.model.events.MasterEvent;
import belleto.scanmanager.model.events.MasterListener;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;

/**
 * The panel is its own listener for mouse, motion, key, component, master and text-field action
 * events, so all input and model callbacks land in the methods below and share its fields.
 */
public class SlavesPanel extends JPanel implements ComponentListener, MasterListener, MouseListener, MouseMotionListener, KeyListener, ActionListener {

    private static final long serialVersionUID = -5461904024406510225L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SlavesPanel.class);

    /**
     * The application configuration.
     */
    private static final Configuration CONFIGURATION = Configuration.getInstance();

    /**
     * Snapshot thumbnail width.
     */
    private static final int THUMBNAIL_WIDTH = CONFIGURATION.getInt("snapshot.thumbnailWidth");

    /**
     * Snapshot thumbnail height.
     */
    private static final int THUMBNAIL_HEIGHT = CONFIGURATION.getInt("snapshot.thumbnailHeight");

    /**
     * The error "image".
     */
    private static final Image THUMBNAIL_ERROR;

    /**
     * The empty "image".
     */
    private static final Image THUMBNAIL_EMPTY;

    /**
     * The stream button.
     */
    private static final Image STREAM;

    /**
     * The log button.
     */
    private static final Image BUTTON_LOG;

    /**
     * The over flown log button.
     */
    private static final Image OVERFLY_BUTTON_LOG;

    /**
     * The active log button.
     */
    private static final Image ACTIVE_BUTTON_LOG;

    /**
     * The color of a selected cell in the panel.
     */
    private static final Color SELECTION_COLOR = ResourcesManager.getInstance().getColor("SlavesPanel.selection");

    static {
        // Each picture is loaded independently, so one missing resource only leaves its own field
        // null after a warning is shown and logged; the hover and pressed log-button variants are
        // both tinted from the same base image, the pressed one brighter.
        Image img = null;
        try {
            img = ResourcesManager.getInstance().getImage("image.snapshotError");
        } catch (IOException ex) {
            GuiUtils.showWarning(ex, null);
            LOGGER.warn(ex.getMessage(), ex);
        }
        THUMBNAIL_ERROR = img;
        img = null;
        try {
            img = ResourcesManager.getInstance().getImage("image.snapshotEmpty");
        } catch (IOException ex) {
            GuiUtils.showWarning(ex, null);
            LOGGER.warn(ex.getMessage(), ex);
        }
        THUMBNAIL_EMPTY = img;
        img = null;
        try {
            img = ResourcesManager.getInstance().getImage("image.stream");
        } catch (IOException ex) {
            GuiUtils.showWarning(ex, null);
            LOGGER.warn(ex.getMessage(), ex);
        }
        STREAM = img;
        img = null;
        try {
            img = ResourcesManager.getInstance().getImage("icon.logButton");
        } catch (IOException ex) {
            GuiUtils.showWarning(ex, null);
            LOGGER.warn(ex.getMessage(), ex);
        }
        BUTTON_LOG = img;
        OVERFLY_BUTTON_LOG = ResourcesManager.colorize(img, ResourcesManager.getInstance().getColor("Button.active"));
        ACTIVE_BUTTON_LOG = ResourcesManager.colorize(img, ResourcesManager.getInstance().getColor("Button.active").brighter());
    }

    /**
     * The master "on" which this panel is graphical.
     */
    private final Master master;

    /**
     * The slaves that this panel displays.
     */
    private final List<SlaveInformation> slaves = new CopyOnWriteArrayList<>();

    /**
     * The selected slaves.
     */
    private final List<SlaveInformation> selected = new ArrayList<>();

    /**
     * The index in the slaves list of the last selected slave.<br/>
     * Used to manage the slaves selection.
     */
    private int lastSelectedIndex = 0;

    /**
     * Snapshot rectangles and the associated slave.
     */
    private final Map<Rectangle, SlaveInformation> snapshots = Collections.synchronizedMap(new HashMap<Rectangle, SlaveInformation>());

    /**
     * Hit map for shutdown buttons; mouseMoved, mousePressed and buttonClick consult it, and a hit
     * here runs the shutdown action with the slave as event source.
     */
    private final Map<Rectangle, SlaveInformation> shutdownButtons = Collections.synchronizedMap(new HashMap<Rectangle, SlaveInformation>());

    /**
     * Hit map for log buttons, cleared and rebuilt on every paint with one bottom-right rectangle
     * per slave; Rectangle compares by bounds, so a rectangle kept from an earlier paint still
     * finds the rebuilt entry.
     */
    private final Map<Rectangle, SlaveInformation> logButtons = Collections.synchronizedMap(new HashMap<Rectangle, SlaveInformation>());

    /**
     * The rectangle over flown by the mouse.
     */
    private Rectangle overFlown = null;

    /**
     * The pressed button.
     */
    private Rectangle pressed = null;

    /**
     * The stream action.
     */
    private final StreamAction streamAction;

    /**
     * The slaves shutdown action.
     */
    private final ShutdownAction shutdownAction;

    /**
     * The log button action.
     */
    private final LogButtonAction logAction;

    /**
     * The options text field.
     */
    private final JTextField optionsField;

    /**
     * If the panel should play a quack when the next snapshot result arrives.
     */
    private boolean waitForQuack = false;

    /**
     * The scroll pane containing this component.
     */
    private JScrollPane scrollPane;

    /**
     * One reusable drawing surface of thumbnail size; paintSlave redraws it for each slave before
     * copying it to the screen, so its content is only meaningful within a single paintSlave call.
     */
    private final BufferedImage thumbnailBuffer = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_ARGB);

    /**
     * Create a new slaves panel.
     *
     * @param newMaster The master "on" which this panel is graphical.
     * @param theOptionsField The options text field.
     */
    public SlavesPanel(final Master newMaster, final JTextField theOptionsField) {
        super();
        this.master = newMaster;
        this.optionsField = theOptionsField;
        this.streamAction = new StreamAction(this.master);
        this.shutdownAction = new ShutdownAction(this.master, this);
        this.logAction = new LogButtonAction(this.master);
        /*
         * Listeners
         */
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Focus is needed for keyReleased to receive Ctrl+A; mousePressed also requests focus so a
        // click on the panel makes the shortcut work.
        setFocusable(true);
        /*
         * Lay-out stuff
         */
        setOpaque(false);
        /*
         * Text field listener
         */
        theOptionsField.addActionListener(this);
        /*
         * The font
         */
        setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize() + 1));
    }

    public final Master getMaster() {
        return this.master;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers affect what the
     * panel paints.
     */
    public final List<SlaveInformation> getSlaves() {
        return this.slaves;
    }

    /**
     * Returns the live selection list, the same one the mouse and key handlers modify.
     */
    public final List<SlaveInformation> getSelected() {
        return this.selected;
    }

    /**
     * The flag is consumed by the next snapshotSuccess or snapshotError, and only when the sound
     * setting is true.
     */
    public final void setWaitForQuack(final boolean newWaitForQuack) {
        this.waitForQuack = newWaitForQuack;
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        /*
         * The graphics modes
         */
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        /*
         * If there are no slaves, nothing to draw
         */
        if (this.slaves.size() == 0) {
            return;
        }
        // The hit maps are emptied here and refilled by paintSlave, so they only describe slaves
        // drawn in this pass.
        this.snapshots.clear();
        this.shutdownButtons.clear();
        this.logButtons.clear();
        final Dimension cellSize = computeCellDimension(g);
        /*
         * Draw the slaves
         */
        Stroke stroke = ((Graphics2D) g).getStroke();
        int maxLine = Integer.MIN_VALUE;
        int maxColumn = Integer.MIN_VALUE;
        for (final SlaveInformation si : this.slaves) {
            maxLine = Math.max(maxLine, computeSlaveLocation(si)[1]);
            maxColumn = Math.max(maxColumn, computeSlaveLocation(si)[2]);
        }
        for (int l = 1; l <= maxLine; l++) {
            for (int c = 0; c <= maxColumn; c++) {
                final int x = c * cellSize.width;
                final int y = (l - 1) * cellSize.height;
                // 63 of 255 makes the empty-grid frame roughly a quarter opaque, so it stays
                // fainter than the slave frames.
                final int alpha = 63;
                final float strokeWidth = 0.5f;
                g.setColor(new Color(getForeground().getRed(), getForeground().getGreen(), getForeground().getBlue(), alpha));
                ((Graphics2D) g).setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawRect(x, y, cellSize.width - 1, cellSize.height - 1);
            }
        }
        ((Graphics2D) g).setStroke(stroke);
        g.setColor(getForeground());
        for (final SlaveInformation si : this.slaves) {
            paintSlave(g, si, cellSize);
        }
    }

    /**
     * Paints a slave.
     *
     * @param g The graphics used to paint the slave.
     * @param si The information concerning the slave to be painted.
     * @param cellSize The dimension of the cell to display.
     */
    private void paintSlave(final Graphics g, final SlaveInformation si, final Dimension cellSize) {
        final int[] location = computeSlaveLocation(si);
        final int w = cellSize.width;
        final int h = cellSize.height;
        // Lines from computeSlaveLocation start at 1, so one is subtracted to get a 0-based row
        // for the pixel position.
        final int l = location[1] - 1;
        final int c = location[2];
        int x = c * w;
        int y = l * h;
        /*
         * Background color if selected
         */
        if (this.selected.contains(si)) {
            final Color previous = g.getColor();
            g.setColor(SELECTION_COLOR);
            g.fillRect(x, y, w, h);
            g.setColor(previous);
        }
        /*
         * Rectangle
         */
        g.drawRect(x, y, w - 1, h - 1);
        /*
         * Texts
         */
        /*
         * TODO use consts
         */
        final int interline = 2;
        final int arc = 5;
        final String nameVersion = si.getName() + " - v" + si.getVersion();
        g.setColor(this.getBackground());
        // Background-colored rounded boxes behind the IP and the name-version text keep them
        // readable over a selection fill; the second box starts one font height plus 2 pixels
        // lower.
        g.fillRoundRect(x + 1, y + 1, g.getFontMetrics().stringWidth(si.getIp()) + 2, g.getFontMetrics().getHeight() + 2, arc, arc);
        g.fillRoundRect(x + 1, y + 1 + g.getFontMetrics().getHeight() + 2, g.getFontMetrics().stringWidth(nameVersion) + 2, g.getFontMetrics().getHeight() + 2, arc, arc);
        g.setColor(this.getForeground());
        // Baselines sit at the ascent below a 2-pixel margin, and the second line is one font
        // height plus 2 pixels further down.
        g.drawString(si.getIp(), x + interline, y + interline + g.getFontMetrics().getAscent());
        g.drawString(nameVersion, x + interline, y + interline
                + g.getFontMetrics().getHeight() + interline + g.getFontMetrics().getAscent());
        /*
         * "Images" ...
         */
        x = x + w / 2 - THUMBNAIL_WIDTH / 2;
        y = y + h - interline - THUMBNAIL_HEIGHT;
        // A null thumbnail, as left briefly by flushThumbnail, is shown as a filled box in the
        // foreground color.
        if (si.getThumbnail() == null) {
            g.fillRect(x, y, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        } else {
            /*
             * TODO thumbnailBuffer with draw image:
             * - Draw at rightful borders
             * - Add an icon showing color balance has been modified
             */
            final Graphics buffer = this.thumbnailBuffer.getGraphics();
            buffer.clearRect(0, 0, this.thumbnailBuffer.getWidth(), this.thumbnailBuffer.getHeight());
            // The whole source image is scaled into the buffer; the panel acts as image observer,
            // so it is repainted as an asynchronously loaded Toolkit image arrives.
            buffer.drawImage(si.getThumbnail(), 0, 0, this.thumbnailBuffer.getWidth(), this.thumbnailBuffer.getHeight(), 0, 0, si.getThumbnail().getWidth(this), si.getThumbnail().getHeight(this), this);
            buffer.dispose();
            // Colour balance is only applied to real snapshots; the shared empty and error
            // placeholders are shown unchanged.
            if (si.getThumbnail() != THUMBNAIL_EMPTY && si.getThumbnail() != THUMBNAIL_ERROR) {
                applyColorBalance(si);
            }
            g.drawImage(this.thumbnailBuffer, x, y, this);
            // Error thumbnails get no hit rectangle, so they cannot be clicked to open a stream,
            // while the empty placeholder can.
            if (si.getThumbnail() != THUMBNAIL_ERROR) {
                this.snapshots.put(new Rectangle(x, y, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), si);
            }
        }
        // The stream overlay appears over the thumbnail the mouse hovers; overFlown may come from
        // an earlier paint, but the bounds-based Rectangle equality still finds this slave's new
        // entry.
        if (this.snapshots.get(this.overFlown) == si) {
            g.drawImage(STREAM, x, y, x + THUMBNAIL_WIDTH, y + THUMBNAIL_HEIGHT, 0, 0, STREAM.getWidth(this), STREAM.getHeight(this), this);
        }
        /*
         * Buttons
         */
        x = c * w;
        y = l * h;
        /*
         * Log button
         */
        final int bw = BUTTON_LOG.getWidth(this);
        final int bh = BUTTON_LOG.getHeight(this);
        // The log button sits in the bottom-right corner with a 2-pixel margin and is registered
        // for hit testing at the same spot where it is drawn.
        this.logButtons.put(new Rectangle(x + w - bw - interline, y + h - bh - interline, bw, bh), si);
        // The pressed look wins over the hover look, and the plain image is used when neither
        // applies.
        Image img = this.logButtons.get(this.pressed) == si ? ACTIVE_BUTTON_LOG
                : this.logButtons.get(this.overFlown) == si ? OVERFLY_BUTTON_LOG : BUTTON_LOG;
        g.drawImage(img, x + w - bw - interline, y + h - bh - interline, x + w - interline, y + h - interline, 0, 0, bw, bh, this);
    }

    /**
     * Each channel is scaled by its balance percentage and clamped to 255: red 200 at 110 becomes
     * 220, and 250 at 110 gives 275, clamped to 255. Rebuilding each pixel from its RGB value
     * makes the whole buffer opaque.
     */
    private void applyColorBalance(SlaveInformation si) {
        for (int xx = 0; xx < this.thumbnailBuffer.getWidth(); xx++) {
            for (int yy = 0; yy < this.thumbnailBuffer.getHeight(); yy++) {
                final Color cc = new Color(this.thumbnailBuffer.getRGB(xx, yy));
                this.thumbnailBuffer.setRGB(xx, yy, new Color((int) Math.min(255, Math.round((double) cc.getRed() / 100 * si.getColorBalance()[0])),
                        (int) Math.min(255, Math.round((double) cc.getGreen() / 100 * si.getColorBalance()[1])),
                        (int) Math.min(255, Math.round((double) cc.getBlue() / 100 * si.getColorBalance()[2]))).getRGB());
            }
        }
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // The event source is cast to JScrollPane, so this listener is expected on the enclosing
        // scroll pane; adjustSize uses the stored pane to revalidate it.
        this.scrollPane = (JScrollPane) e.getComponent();
        adjustSize();
    }

    @Override
    public final void componentMoved(ComponentEvent e) {

    }

    @Override
    public final void componentShown(ComponentEvent e) {

    }

    @Override
    public final void componentHidden(ComponentEvent e) {

    }

    @Override
    public final void slavesCleared() {
        // Both lists are emptied together so the selection never keeps a slave the panel no longer
        // shows.
        this.slaves.clear();
        this.selected.clear();
        repaint();
    }

    @Override
    public final void newSlave(final MasterEvent evt) {
        // A new slave starts with the empty placeholder; the event data is a String array holding
        // the options first and the version second.
        final SlaveInformation si = new SlaveInformation(evt.getName(), evt.getIp(), THUMBNAIL_EMPTY);
        si.setOptions(((String[]) evt.getData())[0]);
        si.setVersion(((String[]) evt.getData())[1]);
        this.slaves.add(si);
        // Re-sorting by SlaveInformation's natural order keeps list indices stable for the
        // range-selection code, then the panel is resized for a possibly larger grid.
        Collections.sort(this.slaves);
        adjustSize();
        repaint();
    }

    @Override
    public final void slaveQuit(final MasterEvent evt) {
        if (evt.getIp() == null) {
            /*
             * This should not be possible
             */
            return;
        }
        // If several slaves share the IP, the last match is the one removed, from both the shown
        // list and the selection.
        SlaveInformation toRemove = null;
        for (SlaveInformation si : this.slaves) {
            if (si.getIp().equals(evt.getIp())) {
                toRemove = si;
            }
        }
        if (toRemove != null) {
            this.slaves.remove(toRemove);
            this.selected.remove(toRemove);
        }
        // Refreshes the options field, which may have shown the slave that just left.
        displayOptions();
        repaint();
    }

    @Override
    public final synchronized void snapshotSuccess(final MasterEvent evt) {
        /*
         * Build the thumbnail
         */
        final String masterFolder = CONFIGURATION.getString("snapshot.masterFolder");
        File path = new File(masterFolder + File.separator + evt.getData());
        // The path is resolved to canonical form and must lie strictly inside the snapshot folder,
        // so a name such as "../x.jpg" is logged and ignored.
        if (!isInsideFolder(new File(masterFolder + File.separator), path)) {
            LOGGER.warn("Snapshot file outside of the snapshot folder: " + evt.getData());
            return;
        }
        // The thumbnail goes into a "thumbnails" subfolder beside the snapshot, created when
        // missing.
        File thumbnailPath = new File(path.getParentFile(), "thumbnails" + File.separator + path.getName());
        thumbnailPath.getParentFile().mkdirs();
        Image thumbnail = null;
        // The EXIF-embedded thumbnail is extracted and written to disk, then loaded from that
        // file; any IOException leaves thumbnail null so the fallback below is used.
        try (OutputStream out = new FileOutputStream(thumbnailPath)) {
            ExifReader exifReader = new ExifReader(path);
            byte[] buffer = exifReader.getThumbnail();
            out.write(buffer);
            thumbnail = Toolkit.getDefaultToolkit().getImage(thumbnailPath.getPath());
        } catch (IOException ex) {
            LOGGER.warn(ex.getMessage(), ex);
        }
        // Fallback: the full snapshot is scaled down to the configured thumbnail size, and the
        // source image is flushed to release its memory.
        if (thumbnail == null) {
            Image tmp = Toolkit.getDefaultToolkit().getImage(path.getPath());
            thumbnail = tmp.getScaledInstance(CONFIGURATION.getInt("snapshot.thumbnailWidth"), CONFIGURATION.getInt("snapshot.thumbnailHeight"), Image.SCALE_SMOOTH);
            tmp.flush();
            tmp = null;
            System.gc();
        }
        // Every slave with the matching IP gets the new image, after its previous one has been
        // flushed.
        for (SlaveInformation si : this.slaves) {
            if (si.getIp().equals(evt.getIp())) {
                flushThumbnail(si);
                si.setThumbnail(thumbnail);
                si.setSnapshotFilename(path.getPath());
            }
        }
        // The flag is only reset when the sound setting is true, so with sound off it stays set
        // for later results.
        if (this.waitForQuack && Boolean.parseBoolean(CONFIGURATION.getString("sound"))) {
            this.waitForQuack = false;
            playQuack();
        }
        repaint();
    }

    @Override
    public final synchronized void snapshotError(final MasterEvent evt) {
        for (SlaveInformation si : this.slaves) {
            if (si.getIp().equals(evt.getIp())) {
                flushThumbnail(si);
                // The error placeholder replaces the thumbnail and also removes its click target,
                // since paintSlave registers none for it.
                si.setThumbnail(THUMBNAIL_ERROR);
                si.setSnapshotFilename(null);
            }
        }
        if (this.waitForQuack && Boolean.parseBoolean(CONFIGURATION.getString("sound"))) {
            this.waitForQuack = false;
            playQuack();
        }
        repaint();
        // The dialog is shown after the repaint request, with the event data as message text.
        GuiUtils.showError(evt.getData().toString(), this);
    }

    @Override
    public final void snapshotsCleared() {
        // All thumbnails return to the shared empty placeholder and their snapshot file names are
        // dropped.
        for (SlaveInformation si : this.slaves) {
            flushThumbnail(si);
            si.setThumbnail(THUMBNAIL_EMPTY);
            si.setSnapshotFilename(null);
        }
        repaint();
    }

    @Override
    public final void streamError(final MasterEvent evt) {
        // This lock is on the slaves list object, while snapshotSuccess and snapshotError lock on
        // the panel.
        synchronized (this.slaves) {
            for (SlaveInformation si : this.slaves) {
                if (si.getIp().equals(evt.getIp())) {
                    flushThumbnail(si);
                    si.setThumbnail(THUMBNAIL_ERROR);
                    si.setSnapshotFilename(null);
                }
            }
        }
        repaint();
        GuiUtils.showWarning(ResourcesManager.getInstance().getString("text.streamError"), this);
        LOGGER.warn("Stream error.");
    }

    @Override
    public final void log(final MasterEvent evt, final LogLevel level) {
        // The event data is the raw log bytes, decoded with the platform default charset and
        // handed to a new LogDialog along with the slave's IP, name and level.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream((byte[]) evt.getData())));
        new LogDialog(this, evt.getIp(), evt.getName(), reader, level);
    }

    @Override
    public final void logLevelError(final MasterEvent evt) {
        JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.logLevelError", evt.getIp(), evt.getData()),
                ResourcesManager.getInstance().getString("title.error"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public final void logLevelSuccess(final MasterEvent evt) {
        JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.logLevelSuccess", evt.getIp(), evt.getData()),
                ResourcesManager.getInstance().getString("title.info"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public final void options(final MasterEvent evt) {
        // Updates the stored options of every slave with that IP and refreshes the field after
        // each match.
        for (SlaveInformation slave : this.slaves) {
            if (slave.getIp().equals(evt.getIp())) {
                slave.setOptions((String) evt.getData());
                displayOptions();
            }
        }
    }

    @Override
    public void fileSaved(MasterEvent evt) {

    }

    @Override
    public final void mouseDragged(MouseEvent evt) {

    }

    @Override
    public final void mouseMoved(final MouseEvent evt) {
        // Snapshot, shutdown and log maps are checked in that order, and a hit in a later map
        // replaces one from an earlier map; the hand cursor marks any hit.
        final Rectangle previous = this.overFlown;
        this.overFlown = null;
        final Iterator<Rectangle> snapshotsIt = this.snapshots.keySet().iterator();
        while (snapshotsIt.hasNext()) {
            final Rectangle r = snapshotsIt.next();
            if (r.contains(evt.getPoint())) {
                this.overFlown = r;
                this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            }
        }
        final Iterator<Rectangle> shutdownsIt = this.shutdownButtons.keySet().iterator();
        while (shutdownsIt.hasNext()) {
            final Rectangle r = shutdownsIt.next();
            if (r.contains(evt.getPoint())) {
                this.overFlown = r;
                this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            }
        }
        final Iterator<Rectangle> logsIt = this.logButtons.keySet().iterator();
        while (logsIt.hasNext()) {
            final Rectangle r = logsIt.next();
            if (r.contains(evt.getPoint())) {
                this.overFlown = r;
                this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            }
        }
        if (this.overFlown == null) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        // Repaints only when the hovered rectangle object changed, to update the stream overlay
        // and button looks.
        if (previous != this.overFlown) {
            repaint();
        }
    }

    @Override
    public final void mouseClicked(MouseEvent evt) {

    }

    @Override
    public final void mousePressed(final MouseEvent evt) {
        // Only shutdown and log buttons can be pressed; thumbnails react on release through
        // overFlown.
        final Rectangle oldPressed = this.pressed;
        this.pressed = null;
        final Iterator<Rectangle> shutdownsIt = this.shutdownButtons.keySet().iterator();
        while (shutdownsIt.hasNext()) {
            final Rectangle r = shutdownsIt.next();
            if (r.contains(evt.getPoint())) {
                this.pressed = r;
            }
        }
        final Iterator<Rectangle> logsIt = this.logButtons.keySet().iterator();
        while (logsIt.hasNext()) {
            final Rectangle r = logsIt.next();
            if (r.contains(evt.getPoint())) {
                this.pressed = r;
            }
        }
        // Repaints when a button becomes pressed or a different one is pressed; a press outside
        // any button clears pressed without repainting here.
        if (((oldPressed == null) && (this.pressed != null)) || ((oldPressed != null) && (this.pressed != null) && !oldPressed.equals(this.pressed))) {
            repaint();
        }
        // Taking focus here lets a later Ctrl+A reach keyReleased.
        requestFocus();
    }

    @Override
    public final void mouseReleased(final MouseEvent evt) {
        if (this.pressed != null) {
            this.pressed = null;
            repaint();
        }
        // A plain left release over a hit rectangle runs its action, and a left release over no
        // rectangle changes the selection; a Ctrl or Shift release over a thumbnail or button does
        // nothing.
        if ((this.overFlown != null) && ((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) && ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0) && SwingUtilities.isLeftMouseButton(evt)) {
            buttonClick();
        } else if ((this.overFlown == null) && !this.slaves.isEmpty() && SwingUtilities.isLeftMouseButton(evt)) {
            changeSelection(evt);
        }
    }

    @Override
    public final void mouseEntered(final MouseEvent evt) {
        // Runs the same hit test as a move so hover feedback appears as soon as the pointer
        // enters.
        mouseMoved(evt);
    }

    @Override
    public final void mouseExited(MouseEvent evt) {
        this.overFlown = null;
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        repaint();
    }

    /**
     * End of the click on a button.
     */
    private void buttonClick() {
        // The clicked slave becomes the event source, and the snapshot, shutdown and log maps are
        // tried in that order.
        if (this.snapshots.containsKey(this.overFlown)) {
            this.streamAction.actionPerformed(new ActionEvent(this.snapshots.get(this.overFlown), ActionEvent.ACTION_FIRST, "Stream"));
        } else if (this.shutdownButtons.containsKey(this.overFlown)) {
            this.shutdownAction.actionPerformed(new ActionEvent(this.shutdownButtons.get(this.overFlown), ActionEvent.ACTION_FIRST, "Shutdown"));
        } else if (this.logButtons.containsKey(this.overFlown)) {
            this.logAction.actionPerformed(new ActionEvent(this.logButtons.get(this.overFlown), ActionEvent.ACTION_FIRST, "Log"));
        }
    }

    /**
     * Change the selection.
     *
     * @param evt The mouse event having triggered this method.
     */
    private void changeSelection(final MouseEvent evt) {
        /*
         * Retrieving the slave for which the selection changes
         */
        final Dimension cellSize = computeCellDimension(this.getGraphics());
        int index = -1;
        for (int i = 0; i < this.slaves.size(); i++) {
            final int[] location = computeSlaveLocation(this.slaves.get(i));
            final int l = location[1] - 1;
            final int c = location[2];
            int x = c * cellSize.width;
            int y = l * cellSize.height;
            final Rectangle rect = new Rectangle(x, y, cellSize.width, cellSize.height);
            if (rect.contains(evt.getPoint())) {
                index = i;
                break;
            }
        }
        /*
         * Delta for a ctrl or shift selection
         */
        int delta;
        try {
            // delta is the sign of the step from the anchor to the click: anchor 2 and click 5
            // give 3/3 = 1, a miss (-1) with anchor 2 gives -3/3 = -1, and an equal index divides
            // by zero, caught below as 1.
            delta = (index - this.lastSelectedIndex) / Math.abs(index - this.lastSelectedIndex);
        } catch (ArithmeticException e) {
            /*
             * If last selected index == index
             */
            delta = 1;
        }
        // Ctrl+Shift adds a range, Ctrl toggles one slave, Shift replaces the selection with a
        // range, and no modifier selects only the clicked slave.
        if (((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) && ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)) {
            ctrlShiftSelection(index, delta);
        } else if ((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
            ctrlSelection(index);
        } else if ((evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
            shiftSelection(index, delta);
        } else {
            noModifierSelection(index);
        }
        repaint();
        displayOptions();
    }

    /**
     * Manage selection when ctrl+shift is pressed.
     *
     * @param index The index of the clicked slave.
     * @param delta The delta between two items to handle.
     */
    private void ctrlShiftSelection(int index, int delta) {
        /*
         * Adding all the slaves between the newly clicked and the
         * last one to the selection
         */
        for (int i = this.lastSelectedIndex; (i >= Math.min(index, this.lastSelectedIndex)) && (i <= Math.max(index, this.lastSelectedIndex)) && (i < this.slaves.size()) && (i >= 0); i += delta) {
            // Walks from the anchor to the clicked index inclusive, staying inside the list:
            // anchor 4 and click 1 add 4, 3, 2, 1. A miss (-1) walks down to index 0. Slaves
            // already selected are not added again.
            if (!this.selected.contains(this.slaves.get(i))) {
                this.selected.add(this.slaves.get(i));
            }
        }
        // The anchor moves to the clicked index, -1 on a miss, so the next range starts from here.
        this.lastSelectedIndex = index;
    }

    /**
     * Manage selection when shift is pressed.
     *
     * @param index The index of the clicked slave.
     * @param delta The delta between two items to handle.
     */
    private void shiftSelection(int index, int delta) {
        // The selection is replaced, and the anchor is not moved, so successive shift-clicks all
        // measure from it: anchor 2 then click 5 selects 2 to 5, and a following click on 0
        // selects 0 to 2.
        this.selected.clear();
        /*
         * Adding all the slaves between the newly clicked and the
         * last one to the selection
         */
        for (int i = this.lastSelectedIndex; (i >= Math.min(index, this.lastSelectedIndex)) && (i <= Math.max(index, this.lastSelectedIndex)) && (i < this.slaves.size()) && (i >= 0); i += delta) {
            this.selected.add(this.slaves.get(i));
        }
    }

    /**
     * Manage selection when ctrl is pressed.
     *
     * @param index The index of the clicked slave.
     */
    private void ctrlSelection(int index) {
        /*
         * Click outside of any slave cell
         */
        if (index < 0 || index >= this.slaves.size()) {
            // A miss leaves both the selection and the anchor unchanged.
            return;
        }
        // Toggles the clicked slave in or out of the selection and makes it the new anchor.
        if (this.selected.contains(this.slaves.get(index))) {
            this.selected.remove(this.slaves.get(index));
        } else {
            this.selected.add(this.slaves.get(index));
        }
        this.lastSelectedIndex = index;
    }

    /**
     * Manage selection when no modifier is pressed.
     *
     * @param index The index of the clicked slave.
     */
    private void noModifierSelection(int index) {
        /*
         * Clear previous selection
         */
        this.selected.clear();
        /*
         * Change the selection
         */
        try {
            // On a miss, get(-1) throws, which leaves the selection empty and resets the anchor to
            // the first slave.
            this.selected.add(this.slaves.get(index));
            this.lastSelectedIndex = index;
        } catch (IndexOutOfBoundsException e) {
            this.lastSelectedIndex = 0;
        }
    }

    @Override
    public final void keyPressed(KeyEvent evt) {

    }

    @Override
    public final void keyReleased(KeyEvent evt) {
        // Ctrl+A selects every slave and updates the options field from the new selection.
        if (((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) && (evt.getKeyCode() == KeyEvent.VK_A)) {
            this.selected.clear();
            this.selected.addAll(this.slaves);
            repaint();
            displayOptions();
        }
    }

    @Override
    public final void keyTyped(KeyEvent evt) {
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        // The options text goes to each selected slave by name, or to all slaves when nothing is
        // selected.
        if (this.selected.size() > 0) {
            for (SlaveInformation si : this.selected) {
                this.master.setOptions(this.optionsField.getText(), si.getName());
            }
        } else {
            for (SlaveInformation si : this.slaves) {
                this.master.setOptions(this.optionsField.getText(), si.getName());
            }
        }
    }

    /**
     * Adjust this component size to have the minimal size to display all slaves,
     * then repaint the scroll pane and this component.
     */
    private void adjustSize() {
        /*
         * Is there at least one slave ?
         */
        if (this.slaves.size() == 0 || getGraphics() == null) {
            return;
        }
        /*
         * Cells dimension
         */
        Dimension cellSize = computeCellDimension(getGraphics());
        if (cellSize.getWidth() == 0) {
            return;
        }
        /*
         * We take the maximum cell index to determine the panel size
         */
        int maxLine = Integer.MIN_VALUE;
        int maxColumn = Integer.MIN_VALUE;
        for (SlaveInformation si : this.slaves) {
            maxLine = Math.max(maxLine, computeSlaveLocation(si)[1]);
            maxColumn = Math.max(maxColumn, computeSlaveLocation(si)[2]);
        }
        /*
         * Adjust panel size + scroll pane to ensure all panel will be visible all
         * the time
         */
        final Dimension size = new Dimension((maxColumn + 1) * cellSize.width, maxLine * cellSize.height);
        setPreferredSize(size);
        setMinimumSize(size);
        setSize(size);
        this.scrollPane.revalidate();
        this.scrollPane.repaint();
    }

    /**
     * Compute the dimension of a cell according to the graphics.
     *
     * @param g The graphics used to paint.
     * @return The cell dimension.
     */
    private Dimension computeCellDimension(final Graphics g) {
        // Width is the widest of the texts and the thumbnail with a log-button width on each side,
        // and height stacks two text lines, the thumbnail and margins: font height 15 and
        // thumbnail height 120 give 2+15+3+15+3+120+2 = 160. An empty list yields 0 by 0.
        final FontMetrics metrics = g.getFontMetrics();
        int width = 0;
        int height = 0;
        /*
         * Get the maximum width and height needed by the slaves
         */
        for (SlaveInformation si : this.slaves) {
            width = Math.max(width, 2 + metrics.stringWidth(si.getIp() + 2));
            width = Math.max(width, 2 + metrics.stringWidth(si.getName() + 2));
            final int bw = BUTTON_LOG.getWidth(this);
            width = Math.max(width, 2 + bw + THUMBNAIL_WIDTH + bw + 2);
            /*
             * TODO use consts
             */
            final int interline = 3;
            height = Math.max(height, 2 + metrics.getHeight() + interline + metrics.getHeight() + interline + THUMBNAIL_HEIGHT + 2);
        }
        return new Dimension(width, height);
    }

    /**
     * Compute the location of a slave.
     *
     * @param si The information concerning a slave.
     * @return The location of the slave into the panel.
     */
    private static int[] computeSlaveLocation(final SlaveInformation si) {
        final int lastIpByteIndex = 3;
        final int byteMaxLength = 3;
        // Takes the fourth dot-separated part of the IP and left-pads it to three digits, so "7"
        // becomes "007" and "45" becomes "045"; the IP must have at least four parts with a
        // numeric last one.
        String lastByte = si.getIp().split("\\.")[lastIpByteIndex];
        while (lastByte.length() < byteMaxLength) {
            lastByte = "0" + lastByte;
        }
        /*
         * The two first digits of the last IP byte give the line, the third
         * one the column
         */
        final int line = Integer.parseInt(lastByte.substring(0, 2));
        int column = Integer.parseInt(lastByte.substring(2, 3));
        /*
         * Slaves of line 7 from column 3 on are shifted one column to the left
         */
        final int shiftedSlavesLine = 7;
        final int firstShiftedSlaveColumn = 3;
        if ((line == shiftedSlavesLine) && (column >= firstShiftedSlaveColumn)) {
            column--;
        }
        final int ipGap = 10;
        // Values above 10 from the first two digits drop by 10. For example, last byte 125 gives
        // 12, then 2, with third digit 5, so the result is {0, 2, 5}.
        // A last byte below 10 gives 0: it goes on the first line, as 10 to 19 do.
        return new int[]{0, Math.max(1, line > ipGap ? line - ipGap : line), column};
    }

    /**
     * Display the options of the selected slave.
     */
    public final void displayOptions() {
        // Shows the options of the first selected slave still in the list, and empties the field
        // when there is none.
        for (SlaveInformation slave : this.selected) {
            if (this.slaves.contains(slave)) {
                this.optionsField.setText(slave.getOptions());
                return;
            }
        }
        this.optionsField.setText("");
    }

    private static boolean isInsideFolder(final File folder, final File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test, and the
            // folder itself is rejected; any resolution error counts as outside.
            final Path base = folder.getCanonicalFile().toPath();
            final Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException ex) {
            LOGGER.warn(ex.getMessage(), ex);
            return false;
        }
    }

    private void flushThumbnail(SlaveInformation si) {
        // Only real snapshots are flushed; the static placeholders are shared by all slaves and
        // must stay usable. Setting null makes paint show a filled box until a new image is set.
        if (si.getThumbnail() != null && si.getThumbnail() != THUMBNAIL_EMPTY && si.getThumbnail() != THUMBNAIL_ERROR) {
            si.getThumbnail().flush();
            si.setThumbnail(null);
            System.gc();
        }
    }

    /**
     * Play the famous quack sound.
     */
    private void playQuack() {
        // Clip.open loads the audio into the clip, so the stream can close when the try block ends
        // while the clip keeps playing.
        try (AudioInputStream stream = ResourcesManager.getInstance().getAudio("sound.quack")) {
            final AudioFormat format = stream.getFormat();
            final DataLine.Info info = new DataLine.Info(Clip.class, format);
            final Clip clip = (Clip) AudioSystem.getLine(info);
            clip.open(stream);
            // The line is given back once the quack has played.
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.start();
        } catch (UnsupportedAudioFileException | IOException | LineUnavailableException ex) {
            // A playback failure reuses the stream error text for its warning and is logged.
            GuiUtils.showWarning(ResourcesManager.getInstance().getString("text.streamError"), this);
            LOGGER.warn(ex.getMessage(), ex);
        }
    }

    public int[] getCommonColorBalance() {
        // -1 marks a channel not yet seen; a channel keeps its value only when all selected slaves
        // agree, otherwise it falls back to the default. For example, {100,110,90} and
        // {100,120,90} give {100, default, 90}, and an empty selection gives all defaults.
        int[] colorBalance = new int[]{-1, -1, -1};

        for (SlaveInformation si : this.selected) {
            for (int i = 0; i < colorBalance.length; i++) {
                if (colorBalance[i] == -1) {
                    colorBalance[i] = si.getColorBalance()[i];
                } else if (colorBalance[i] != si.getColorBalance()[i]) {
                    colorBalance[i] = SlaveInformation.DEFAULT_COLOR_BALANCE;
                }
            }
        }
        colorBalance[0] = colorBalance[0] != -1 ? colorBalance[0] : SlaveInformation.DEFAULT_COLOR_BALANCE;
        colorBalance[1] = colorBalance[1] != -1 ? colorBalance[1] : SlaveInformation.DEFAULT_COLOR_BALANCE;
        colorBalance[2] = colorBalance[2] != -1 ? colorBalance[2] : SlaveInformation.DEFAULT_COLOR_BALANCE;

        return colorBalance;
    }

}
