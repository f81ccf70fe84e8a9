/*
 * Builds a command-line option string of flags such as -q, -t or -ss, each followed by its value,
 * from sliders, combo boxes, a spinner and a free-text field in a modal dialog. It also offers
 * three colour-balance sliders, whose effect is previewed on sample images. parse() loads an
 * option string into the controls: each recognised flag's value goes through the controls map, and
 * every other token goes to the unsupported-options field. computeOptions() does the reverse when
 * a closing button or Save is pressed. Named profiles live in Configuration as a pipe-separated
 * name list, plus one options key and three colour keys per name. The closing buttons store a
 * CloseOption, compute the options and dispose the dialog, so getCloseOption(), getOptions() and
 * getColorBalance() hold the result afterwards.
 */
package belleto.scanmanager.view.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Utils;
import belleto.scanmanager.view.ResourcesManager;
import belleto.scanmanager.view.SlaveInformation;

/**
 * The widgets hold the current settings. The options string is only rebuilt from them when a
 * closing button or Save is pressed, or when a profile is deleted, so it can lag behind the
 * controls while the dialog is open.
 */
public class ConfiguratorDialog extends JDialog {

    private static final long serialVersionUID = -5300033032252933077L;
    /**
     * The same eleven flags are the keys of OPTIONS_NAMES and of the controls map. A flag added
     * here without a control makes parse() accept it as an option whose value setValues() then
     * rejects into the unsupported text.
     */
    private static final List<String> SUPPORTED_OPTION_NAMES = Arrays.asList("-q", "-t", "-e", "-sh", "-co", "-br", "-sa", "-ev", "-ex", "-awb", "-ss");
    private static final int MINOR_TICK_SPACING = 1;
    /**
     * Every slider shares this spacing in its own units, so the wide shutter-speed slider gets the
     * same tick step as the -10..10 exposure-compensation slider.
     */
    private static final int MAJOR_TICK_SPACING = 5;

    /**
     * These defaults feed both reset() and parseToReadableFormat(), and each must lie inside the
     * range of the widget built from it below, or JSlider will clamp it.
     */
    private static final int QUALITY_DEFAULT_VALUE = 100;
    private static final int TIMEOUT_DEFAULT_VALUE = 300;
    private static final String ENCODING_DEFAULT_VALUE = "jpg";
    private static final int SHARPNESS_DEFAULT_VALUE = 0;
    private static final int CONTRAST_DEFAULT_VALUE = 0;
    private static final int BRIGHTNESS_DEFAULT_VALUE = 50;
    private static final int SATURATION_DEFAULT_VALUE = 0;
    private static final int EVCOMPENSATION_DEFAULT_VALUE = 0;
    private static final String EXPOSURE_DEFAULT_VALUE = "auto";
    private static final String AWB_DEFAULT_VALUE = "auto";
    /**
     * Microseconds, as formatShutterSpeed() labels it: 125000 µs is shown as 1/8 s.
     */
    private static final int SHUTTERSPEED_DEFAULT_VALUE = 125000;

    /**
     * Display names for each flag, used only by parseToReadableFormat() to label its output lines.
     */
    private static final Map<String, String> OPTIONS_NAMES = new HashMap<>();

    static {
        OPTIONS_NAMES.put("-q", "quality");
        OPTIONS_NAMES.put("-t", "timeout");
        OPTIONS_NAMES.put("-e", "encoding");
        OPTIONS_NAMES.put("-sh", "sharpness");
        OPTIONS_NAMES.put("-co", "contrast");
        OPTIONS_NAMES.put("-br", "brightness");
        OPTIONS_NAMES.put("-sa", "saturation");
        OPTIONS_NAMES.put("-ev", "evCompensation");
        OPTIONS_NAMES.put("-ex", "exposure");
        OPTIONS_NAMES.put("-awb", "awb");
        OPTIONS_NAMES.put("-ss", "shutterSpeed");
    }

    private final JComboBox<String> profilesComboBox = new JComboBox<>();
    private final JButton loadProfileButton = new JButton(ResourcesManager.getInstance().getString("button.loadProfile"));
    private final JButton saveProfileButton = new JButton(ResourcesManager.getInstance().getString("button.saveProfile"));
    private final JButton deleteProfileButton = new JButton(ResourcesManager.getInstance().getString("button.deleteProfile"));
    private final JSlider qualitySlider = new JSlider(0, 100, QUALITY_DEFAULT_VALUE);
    private final JLabel qualityValue = new JLabel();
    /**
     * The spinner model refuses values below 1, and it holds Integer values, which setValues() and
     * validateTimeoutSpinner() respect by rounding before setting.
     */
    private final JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(TIMEOUT_DEFAULT_VALUE, 1, Integer.MAX_VALUE, 1));
    private final JComboBox<String> encodingComboBox = new JComboBox<>();
    private final JSlider sharpnessSlider = new JSlider(-100, 100, SHARPNESS_DEFAULT_VALUE);
    private final JLabel sharpnessValue = new JLabel();
    private final JSlider contrastSlider = new JSlider(-100, 100, CONTRAST_DEFAULT_VALUE);
    private final JLabel contrastValue = new JLabel();
    private final JSlider brightnessSlider = new JSlider(0, 100, BRIGHTNESS_DEFAULT_VALUE);
    private final JLabel brightnessValue = new JLabel();
    private final JSlider saturationSlider = new JSlider(-100, 100, SATURATION_DEFAULT_VALUE);
    private final JLabel saturationValue = new JLabel();
    private final JSlider evCompensationSlider = new JSlider(-10, 10, EVCOMPENSATION_DEFAULT_VALUE);
    private final JLabel evCompensationValue = new JLabel();
    private final JComboBox<String> exposureComboBox = new JComboBox<>();
    private final JComboBox<String> awbComboBox = new JComboBox<>();
    /**
     * Range 1000 to 1000000 µs, that is from 1/1000 s to one full second.
     */
    private final JSlider shutterSpeedSlider = new JSlider(1000, 1000000, SHUTTERSPEED_DEFAULT_VALUE);
    private final JLabel shutterSpeedValue = new JLabel();
    /**
     * May be null or empty. The mouse listener and setColorsSamples() both check for that before
     * indexing.
     */
    private List<File> colorsSamples = new ArrayList<>();
    private ColorsSamplePanel colorsSamplePanel = new ColorsSamplePanel();
    /**
     * Position of the sample currently shown, shared by setColorsSamples() (which resets it to 0)
     * and the previous/next arrows (which wrap it).
     */
    private int colorsSampleIndex = 0;
    private final JLabel previousLabel = new JLabel();
    private final JLabel nextLabel = new JLabel();
    /**
     * Colour-balance percentages from 0 to 200. drawScaled() multiplies each channel by value/100,
     * so 100 leaves a channel unchanged.
     */
    private final JSlider redSlider = new JSlider(0, 200, SlaveInformation.DEFAULT_COLOR_BALANCE);
    private final JLabel redValue = new JLabel();
    private final JSlider greenSlider = new JSlider(0, 200, SlaveInformation.DEFAULT_COLOR_BALANCE);
    private final JLabel greenValue = new JLabel();
    private final JSlider blueSlider = new JSlider(0, 200, SlaveInformation.DEFAULT_COLOR_BALANCE);
    private final JLabel blueValue = new JLabel();
    /**
     * Free text appended verbatim after the generated flags. parse() fills it with every token it
     * cannot assign to a control.
     */
    private final JTextField unsupportedOptions = new JTextField();
    /**
     * Flag-to-widget map used by setValues(). The widget's class decides whether the value is
     * rounded into a slider or spinner, or selected in a combo box.
     */
    private final Map<String, JComponent> controls = new HashMap<>();

    private final JButton resetButton = new JButton(ResourcesManager.getInstance().getString("button.reset"));
    private final JButton cancelButton = new JButton(ResourcesManager.getInstance().getString("button.cancel"));
    private final JButton applySelectedButton = new JButton(ResourcesManager.getInstance().getString("button.applyToSelected"));
    private final JButton applyAllButton = new JButton(ResourcesManager.getInstance().getString("button.applyAll"));

    /**
     * Stays CANCEL unless the apply buttons set it, so a dialog closed any other way reports
     * CANCEL; reset() also sets it back to CANCEL.
     */
    private CloseOption closeOption = CloseOption.CANCEL;
    /**
     * Set to the empty string by reset() in the constructor, so it is never null; it is rebuilt
     * only by computeOptions().
     */
    private String options;

    public static enum CloseOption {
        CANCEL,
        APPLY_SELECTED,
        APPLY_ALL;
    }

    /**
     * APPLY_SELECTED and APPLY_ALL differ only in the value stored here; the option string is
     * computed the same way for both.
     */
    public ConfiguratorDialog(final Window window) throws IOException {
        super(window, ResourcesManager.getInstance().getString("title.snapshotOptions"), Dialog.ModalityType.APPLICATION_MODAL);
        // The map must be filled before reset() or parse() can run, because setValues() looks each
        // flag up here.
        controls.put("-q", qualitySlider);
        controls.put("-t", timeoutSpinner);
        controls.put("-e", encodingComboBox);
        controls.put("-sh", sharpnessSlider);
        controls.put("-co", contrastSlider);
        controls.put("-br", brightnessSlider);
        controls.put("-sa", saturationSlider);
        controls.put("-ev", evCompensationSlider);
        controls.put("-ex", exposureComboBox);
        controls.put("-awb", awbComboBox);
        controls.put("-ss", shutterSpeedSlider);

        // The content pane is replaced before any add() call, so every panel below lands in the
        // ContentPanel under its GridBagLayout.
        setContentPane(new ContentPanel());
        getContentPane().setLayout(new GridBagLayout());

        // Listeners are installed before reset(), so the value changes reset() makes already
        // update the labels and the colour preview.
        initializeComponents();
        reset();

        final int gap = 6;

        int row = 0;
        // Rows go 0 to 3: profiles, tabs, unsupported options, buttons. Only the tab row has a
        // vertical weight of 1.0, so it alone takes extra height when the dialog grows.
        add(createProfilesPanel(), new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(gap, gap, gap / 2, gap), 0, 0));

        final JTabbedPane tabbedPanel = new JTabbedPane();
        tabbedPanel.add(createImagePanel(), ResourcesManager.getInstance().getString("title.configurator.image"));
        tabbedPanel.add(createColorsPanel(), ResourcesManager.getInstance().getString("title.configurator.colors"));
        add(tabbedPanel, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(gap / 2, gap, gap / 2, gap), 0, 0));

        add(createUnsupportedOptionsPanel(), new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(gap / 2, gap, gap / 2, gap), 0, 0));

        add(createButtonsPanel(), new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(gap, gap, gap / 2, gap), 0, 0));
    }

    /**
     * Returns the list that was passed to setColorsSamples() itself, or the initial empty list.
     */
    public final List<File> getColorsSamples() {
        return colorsSamples;
    }

    /**
     * Shows the first file of the new list, or a blank preview when the list is null or empty. A
     * file that cannot be read is reported in an error dialog, and the list and the 0 index stay
     * set.
     */
    public void setColorsSamples(final List<File> newColorsSamples) {
        try {
            colorsSampleIndex = 0;
            this.colorsSamples = newColorsSamples;
            if (colorsSamples != null && !colorsSamples.isEmpty()) {
                colorsSamplePanel.setColorsSample(colorsSamples.get(colorsSampleIndex));
            } else {
                colorsSamplePanel.setColorsSample(null);
            }
        } catch (final IOException e) {
            GuiUtils.showError(e.getMessage(), this);
        }
    }

    public final CloseOption getCloseOption() {
        return closeOption;
    }

    public final String getOptions() {
        return options;
    }

    /**
     * Returns a new array each call, in red, green, blue order, read straight from the sliders.
     */
    public final int[] getColorBalance() {
        return new int[] { redSlider.getValue(), greenSlider.getValue(), blueSlider.getValue() };
    }

    /**
     * Only the combo box has a horizontal weight, so it stretches while the caption and the three
     * buttons keep their preferred widths.
     */
    private JPanel createProfilesPanel() {
        final JPanel profilesPanel = new JPanel(new GridBagLayout());
        profilesPanel.setOpaque(false);
        final int gap = 6;
        profilesPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.profiles")), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gap, 0, gap / 2), 0, 0));
        profilesPanel.add(profilesComboBox, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, gap / 2, 0, gap), 0, 0));
        profilesPanel.add(loadProfileButton, new GridBagConstraints(2, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gap / 2, 0, gap), 0, 0));
        profilesPanel.add(saveProfileButton, new GridBagConstraints(3, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gap / 2, 0, gap), 0, 0));
        profilesPanel.add(deleteProfileButton, new GridBagConstraints(4, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gap / 2, 0, gap), 0, 0));
        return profilesPanel;
    }

    private JPanel createImagePanel() {
        // The caption goes at column 0 spanning two cells, the control from column 2 spanning
        // three, and the value label from column 5, one row per setting.
        final JPanel imagePanel = new JPanel(new TableLayout(11, 7, 6, 6));
        imagePanel.setOpaque(false);

        qualitySlider.setPaintTicks(true);
        qualitySlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        qualitySlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        sharpnessSlider.setPaintTicks(true);
        sharpnessSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        sharpnessSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        contrastSlider.setPaintTicks(true);
        contrastSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        contrastSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        brightnessSlider.setPaintTicks(true);
        brightnessSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        brightnessSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        saturationSlider.setPaintTicks(true);
        saturationSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        saturationSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        evCompensationSlider.setPaintTicks(true);
        evCompensationSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        evCompensationSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        shutterSpeedSlider.setPaintTicks(true);
        shutterSpeedSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        shutterSpeedSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        final int controlsWidth = 3;
        final int labelsColumn = 5;

        int row = 0;
        // The row counter is advanced only on the last item of each line, so the caption, control
        // and value label share a row.
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.quality"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(qualitySlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(qualityValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.timeout"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(timeoutSpinner, new TableConstraints(row++, 2, controlsWidth, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.encoding"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(encodingComboBox, new TableConstraints(row++, 2, controlsWidth, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.sharpness"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(sharpnessSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(sharpnessValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.contrast"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(contrastSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(contrastValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.brightness"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(brightnessSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(brightnessValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.saturation"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(saturationSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(saturationValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.evCompensation"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(evCompensationSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(evCompensationValue, new TableConstraints(row++, labelsColumn, 2, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.exposure"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(exposureComboBox, new TableConstraints(row++, 2, controlsWidth, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.awb"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(awbComboBox, new TableConstraints(row++, 2, controlsWidth, 1));
        imagePanel.add(new JLabel(ResourcesManager.getInstance().getString("text.shutterspeed"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        imagePanel.add(shutterSpeedSlider, new TableConstraints(row, 2, controlsWidth, 1));
        imagePanel.add(shutterSpeedValue, new TableConstraints(row++, labelsColumn, 2, 1));

        return imagePanel;
    }

    private JPanel createColorsPanel() {
        // The sample preview sits between the previous and next arrows over eight rows. The three
        // colour rows follow from row 8, with the same columns as the image tab.
        final JPanel colorsPanel = new JPanel(new TableLayout(11, 7, 6, 6));
        colorsPanel.setOpaque(false);
        colorsSamplePanel.setOpaque(false);

        redSlider.setPaintTicks(true);
        redSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        redSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        greenSlider.setPaintTicks(true);
        greenSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        greenSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        blueSlider.setPaintTicks(true);
        blueSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
        blueSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);

        final int controlsWidth = 3;
        final int labelsColumn = 5;
        final int sampleWidth = 5;
        final int sampleHeight = 8;
        final int previousColumn = 0;
        // Column 6, just right of the five preview columns that start at column 1.
        final int nextColumn = sampleWidth + 1;

        int row = 0;
        colorsPanel.add(colorsSamplePanel, new TableConstraints(row, 1, sampleWidth, sampleHeight));
        colorsPanel.add(previousLabel, new TableConstraints(row, previousColumn, 1, sampleHeight));
        colorsPanel.add(nextLabel, new TableConstraints(row, nextColumn, 1, sampleHeight));
        row += sampleHeight;
        colorsPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.red"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        colorsPanel.add(redSlider, new TableConstraints(row, 2, controlsWidth, 1));
        colorsPanel.add(redValue, new TableConstraints(row++, labelsColumn, 2, 1));
        colorsPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.green"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        colorsPanel.add(greenSlider, new TableConstraints(row, 2, controlsWidth, 1));
        colorsPanel.add(greenValue, new TableConstraints(row++, labelsColumn, 2, 1));
        colorsPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.blue"), JLabel.RIGHT), new TableConstraints(row, 0, 2, 1));
        colorsPanel.add(blueSlider, new TableConstraints(row, 2, controlsWidth, 1));
        colorsPanel.add(blueValue, new TableConstraints(row++, labelsColumn, 2, 1));

        return colorsPanel;
    }

    private JPanel createUnsupportedOptionsPanel() {
        final JPanel unsupportedOptionsPanel = new JPanel(new GridBagLayout());
        final int gap = 6;
        unsupportedOptionsPanel.add(new JLabel(ResourcesManager.getInstance().getString("text.unsupportedOptions")), new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gap, 0, gap / 2), 0, 0));
        unsupportedOptionsPanel.add(unsupportedOptions, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, gap / 2, 0, gap), 0, 0));
        return unsupportedOptionsPanel;
    }

    /**
     * The reset button's horizontal weight of 1 takes all spare width, keeping it on the left
     * while the other three buttons stay together on the right.
     */
    private JPanel createButtonsPanel() {
        final int gap = 5;
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridBagLayout());

        final int resetColumn = 0;
        final int cancelColumn = 1;
        final int applySelectedColumn = 2;
        final int applyAllColumn = 3;
        buttonsPanel.add(resetButton, new GridBagConstraints(resetColumn, 0, 1, 1, 1., 0., GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(gap / 2, gap, gap, gap / 2), 0, 0));
        buttonsPanel.add(cancelButton, new GridBagConstraints(cancelColumn, 0, 1, 1, 0., 0., GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(gap / 2, gap / 2, gap, gap / 2), 0, 0));
        buttonsPanel.add(applySelectedButton, new GridBagConstraints(applySelectedColumn, 0, 1, 1, 0., 0., GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(gap / 2, gap / 2, gap, gap / 2), 0, 0));
        buttonsPanel.add(applyAllButton, new GridBagConstraints(applyAllColumn, 0, 1, 1, 0., 0., GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(gap / 2, gap / 2, gap, gap), 0, 0));
        return buttonsPanel;
    }

    /**
     * Fills the combo boxes and icons and then installs the listeners. A missing profile list in
     * Configuration is treated as empty.
     */
    private void initializeComponents() throws IOException {
        String profiles = Configuration.getInstance().getString("configurator.profiles");
        if (profiles == null) {
            profiles = "";
        }
        // The stored list is split on the pipe; blank names are skipped, so an empty list adds no
        // entries.
        for (final String profile : profiles.split("\\|")) {
            if (!profile.trim().isEmpty()) {
                profilesComboBox.addItem(profile);
            }
        }
        // The profile box is editable so a new name can be typed. The load, save and delete
        // handlers copy the typed text into the selection before using it.
        profilesComboBox.setEditable(true);

        // These fixed lists are the only encoding, exposure and white-balance values
        // computeOptions() can emit, since the boxes are not editable.
        encodingComboBox.addItem("jpg");
        encodingComboBox.addItem("bmp");
        encodingComboBox.addItem("gif");
        encodingComboBox.addItem("png");
        encodingComboBox.setEditable(false);

        exposureComboBox.addItem("auto");
        exposureComboBox.addItem("off");
        exposureComboBox.addItem("night");
        exposureComboBox.addItem("nightpreview");
        exposureComboBox.addItem("backlight");
        exposureComboBox.addItem("spotlight");
        exposureComboBox.addItem("sports");
        exposureComboBox.addItem("snow");
        exposureComboBox.addItem("beach");
        exposureComboBox.addItem("verylong");
        exposureComboBox.addItem("fixedfps");
        exposureComboBox.addItem("antishake");
        exposureComboBox.addItem("fireworks");
        exposureComboBox.setEditable(false);

        awbComboBox.addItem("auto");
        awbComboBox.addItem("off");
        awbComboBox.addItem("sun");
        awbComboBox.addItem("cloud");
        awbComboBox.addItem("shade");
        awbComboBox.addItem("tungsten");
        awbComboBox.addItem("fluorescent");
        awbComboBox.addItem("incandescent");
        awbComboBox.addItem("flash");
        awbComboBox.addItem("horizon");
        awbComboBox.addItem("greyworld");
        awbComboBox.setEditable(false);

        // Each arrow icon is tinted with its label's foreground colour; the mouse listener later
        // swaps in a Button.active tint on hover.
        previousLabel.setIcon(new ImageIcon(ResourcesManager.colorize(ResourcesManager.getInstance().getImage("icon.previous"), previousLabel.getForeground())));
        previousLabel.setOpaque(false);
        previousLabel.setHorizontalAlignment(JLabel.LEFT);
        previousLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        nextLabel.setIcon(new ImageIcon(ResourcesManager.colorize(ResourcesManager.getInstance().getImage("icon.next"), nextLabel.getForeground())));
        nextLabel.setOpaque(false);
        nextLabel.setHorizontalAlignment(JLabel.RIGHT);
        nextLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Must run after the icons are set: the mouse adapter captures the labels' current icons
        // as the ones restored on mouse exit.
        initComponentsListeners();
    }

    private void initComponentsListeners() throws IOException {
        loadProfileButton.addActionListener((final ActionEvent evt) -> {
            loadProfile();
        });

        saveProfileButton.addActionListener((final ActionEvent evt) -> {
            saveProfile();
        });

        deleteProfileButton.addActionListener((final ActionEvent evt) -> {
            deleteProfile();
        });

        // Each slider keeps its value label in step as it moves. reset() and parse() also set the
        // labels directly, because setValue fires no change event when the value does not change.
        qualitySlider.addChangeListener((final ChangeEvent evt) -> {
            qualityValue.setText(Integer.toString(qualitySlider.getValue()));
        });

        sharpnessSlider.addChangeListener((final ChangeEvent evt) -> {
            sharpnessValue.setText(Integer.toString(sharpnessSlider.getValue()));
        });

        contrastSlider.addChangeListener((final ChangeEvent evt) -> {
            contrastValue.setText(Integer.toString(contrastSlider.getValue()));
        });

        brightnessSlider.addChangeListener((final ChangeEvent evt) -> {
            brightnessValue.setText(Integer.toString(brightnessSlider.getValue()));
        });

        saturationSlider.addChangeListener((final ChangeEvent evt) -> {
            saturationValue.setText(Integer.toString(saturationSlider.getValue()));
        });

        evCompensationSlider.addChangeListener((final ChangeEvent evt) -> {
            evCompensationValue.setText(Integer.toString(evCompensationSlider.getValue()));
        });

        // The shutter label shows both microseconds and the matching 1/x second fraction.
        shutterSpeedSlider.addChangeListener((final ChangeEvent evt) -> {
            shutterSpeedValue.setText(formatShutterSpeed(shutterSpeedSlider.getValue()));
        });

        redSlider.addChangeListener((final ChangeEvent evt) -> {
            redValue.setText(Integer.toString(redSlider.getValue()));
        });

        greenSlider.addChangeListener((final ChangeEvent evt) -> {
            greenValue.setText(Integer.toString(greenSlider.getValue()));
        });

        blueSlider.addChangeListener((final ChangeEvent evt) -> {
            blueValue.setText(Integer.toString(blueSlider.getValue()));
        });

        // One adapter serves both arrows and tells them apart by event source; the four icons are
        // built once when it is created.
        final MouseListener mouseListener = new MouseAdapter() {
            private final Icon defaultPreviousIcon = previousLabel.getIcon();
            private final Icon overflyPreviousIcon = new ImageIcon(ResourcesManager.colorize(ResourcesManager.getInstance().getImage("icon.previous"), ResourcesManager.getInstance().getColor("Button.active")));
            private final Icon defaultNextIcon = nextLabel.getIcon();
            private final Icon overflyNextIcon = new ImageIcon(ResourcesManager.colorize(ResourcesManager.getInstance().getImage("icon.next"), ResourcesManager.getInstance().getColor("Button.active")));

            @Override
            public void mouseClicked(final MouseEvent evt) {
                try {
                    // Going back from index 0 wraps to the last sample; with three samples, index
                    // 0 goes to 2, then 1, then 0.
                    if (evt.getSource() == previousLabel && colorsSamples != null && !colorsSamples.isEmpty()) {
                        if (colorsSampleIndex <= 0) {
                            colorsSampleIndex = colorsSamples.size() - 1;
                        } else {
                            colorsSampleIndex = (colorsSampleIndex - 1) % colorsSamples.size();
                        }
                        colorsSamplePanel.setColorsSample(colorsSamples.get(colorsSampleIndex));
                    } else if (evt.getSource() == nextLabel && colorsSamples != null && !colorsSamples.isEmpty()) {
                        // Going forward wraps with the modulo; with three samples, index 2 goes to
                        // 0.
                        colorsSampleIndex = (colorsSampleIndex + 1) % colorsSamples.size();
                        colorsSamplePanel.setColorsSample(colorsSamples.get(colorsSampleIndex));
                    }
                } catch (final IOException e) {
                    // A sample that cannot be read is reported over the preview; the index has
                    // already moved, so the next click continues from it.
                    GuiUtils.showError(e.getMessage(), colorsSamplePanel);
                }
            }

            @Override
            public void mouseEntered(final MouseEvent evt) {
                if (evt.getSource() == previousLabel) {
                    previousLabel.setIcon(overflyPreviousIcon);
                } else if (evt.getSource() == nextLabel) {
                    nextLabel.setIcon(overflyNextIcon);
                }
            }

            @Override
            public void mouseExited(final MouseEvent evt) {
                if (evt.getSource() == previousLabel) {
                    previousLabel.setIcon(defaultPreviousIcon);
                } else if (evt.getSource() == nextLabel) {
                    nextLabel.setIcon(defaultNextIcon);
                }
            }
        };
        previousLabel.addMouseListener(mouseListener);
        nextLabel.addMouseListener(mouseListener);

        // Restores every default, including the colour sliders and CloseOption.CANCEL, then
        // repaints the dialog.
        resetButton.addActionListener((final ActionEvent evt) -> {
            reset();
            repaint();
        });

        // The options are computed even on cancel, so getOptions() reflects the controls as they
        // were at closing, while getCloseOption() says to ignore them.
        cancelButton.addActionListener((final ActionEvent evt) -> {
            closeOption = CloseOption.CANCEL;
            computeOptions();
            dispose();
        });

        // The typed timeout is committed first, so text still in the spinner editor reaches
        // computeOptions().
        applySelectedButton.addActionListener((final ActionEvent evt) -> {
            validateTimeoutSpinner();
            closeOption = CloseOption.APPLY_SELECTED;
            computeOptions();
            dispose();
        });

        applyAllButton.addActionListener((final ActionEvent evt) -> {
            validateTimeoutSpinner();
            closeOption = CloseOption.APPLY_ALL;
            computeOptions();
            dispose();
        });

        // A second listener on each colour slider redraws the preview; it runs alongside the label
        // listeners added above.
        final ColorsChangeListener colorsChangeListener = new ColorsChangeListener(colorsSamplePanel);
        redSlider.addChangeListener(colorsChangeListener);
        greenSlider.addChangeListener(colorsChangeListener);
        blueSlider.addChangeListener(colorsChangeListener);
    }

    /**
     * Copies the text typed in the spinner editor into the model before the options are read, so a
     * value the editor has not committed yet is still used, rounded to the model's whole numbers.
     * Text that is not a number is ignored and the model keeps its previous value.
     */
    private void validateTimeoutSpinner() {
        if (timeoutSpinner.getEditor() instanceof JSpinner.NumberEditor) {
            final JSpinner.NumberEditor editor = (JSpinner.NumberEditor) timeoutSpinner.getEditor();
            if (Utils.isNumber(editor.getTextField().getText())) {
                final double timeout = Double.parseDouble(editor.getTextField().getText());
                // Typed text 12.6 is stored as 13.
                timeoutSpinner.setValue((int) Math.round(timeout));
            }
        }
    }

    /**
     * For 125000 this gives "125,000 µs  (1/8 s)" in a locale that groups with commas; 1000000 /
     * 125000 = 8. The result has two spaces before the bracket.
     */
    private String formatShutterSpeed(final double shutterSpeed) {
        final double micro = 1000_000.0; // NOI18N.

        return NumberFormat.getInstance().format(Math.round(shutterSpeed)) + " µs " + // NOI18N.
                " (1/" + NumberFormat.getInstance().format(Math.round(micro / shutterSpeed)) + " s)";
    }

    /**
     * With the defaults this yields "-q 100 -t 300 -e jpg -sh 0 -co 0 -br 50 -sa 0 -ev 0 -ex auto
     * -awb auto -ss 125000", in the fixed order below.
     */
    private void computeOptions() {
        options = ""; // NOI18N.
        options += "-q " + qualitySlider.getValue(); // NOI18N.
        options += " -t " + timeoutSpinner.getValue(); // NOI18N.
        options += " -e " + encodingComboBox.getSelectedItem(); // NOI18N.
        options += " -sh " + sharpnessSlider.getValue(); // NOI18N.
        options += " -co " + contrastSlider.getValue(); // NOI18N.
        options += " -br " + brightnessSlider.getValue(); // NOI18N.
        options += " -sa " + saturationSlider.getValue(); // NOI18N.
        options += " -ev " + evCompensationSlider.getValue(); // NOI18N.
        options += " -ex " + exposureComboBox.getSelectedItem(); // NOI18N.
        options += " -awb " + awbComboBox.getSelectedItem(); // NOI18N.
        options += " -ss " + shutterSpeedSlider.getValue(); // NOI18N.
        // Unsupported text goes last, separated by one space, and only when the field is not
        // empty.
        if (unsupportedOptions.getText() != null && !unsupportedOptions.getText().isEmpty()) {
            options += " " + unsupportedOptions.getText(); // NOI18N.
        }
    }

    /**
     * Puts every control back to its default and clears the options string and the unsupported
     * text. parse() calls it first, so flags missing from a parsed string keep their defaults.
     */
    private void reset() {
        closeOption = CloseOption.CANCEL;

        options = ""; // NOI18N.
        qualitySlider.setValue(QUALITY_DEFAULT_VALUE);
        timeoutSpinner.setValue(TIMEOUT_DEFAULT_VALUE);
        encodingComboBox.setSelectedItem(ENCODING_DEFAULT_VALUE);
        sharpnessSlider.setValue(SHARPNESS_DEFAULT_VALUE);
        contrastSlider.setValue(CONTRAST_DEFAULT_VALUE);
        brightnessSlider.setValue(BRIGHTNESS_DEFAULT_VALUE);
        saturationSlider.setValue(SATURATION_DEFAULT_VALUE);
        evCompensationSlider.setValue(EVCOMPENSATION_DEFAULT_VALUE);
        exposureComboBox.setSelectedItem(EXPOSURE_DEFAULT_VALUE);
        awbComboBox.setSelectedItem(AWB_DEFAULT_VALUE);
        shutterSpeedSlider.setValue(SHUTTERSPEED_DEFAULT_VALUE);
        // After this the field is empty, so computeOptions() appends nothing until text is typed.
        unsupportedOptions.setText(null);

        // Labels are set directly because a slider already at its default fires no change event
        // from the setValue calls above.
        qualityValue.setText(Integer.toString(qualitySlider.getValue()));
        sharpnessValue.setText(Integer.toString(sharpnessSlider.getValue()));
        contrastValue.setText(Integer.toString(contrastSlider.getValue()));
        brightnessValue.setText(Integer.toString(brightnessSlider.getValue()));
        saturationValue.setText(Integer.toString(saturationSlider.getValue()));
        evCompensationValue.setText(Integer.toString(evCompensationSlider.getValue()));
        shutterSpeedValue.setText(formatShutterSpeed(shutterSpeedSlider.getValue()));

        redValue.setText(Integer.toString(redSlider.getValue()));
        greenValue.setText(Integer.toString(greenSlider.getValue()));
        blueValue.setText(Integer.toString(blueSlider.getValue()));

        // The colour sliders come last. Any change here fires the label listeners and
        // ColorsChangeListener, which redraws the preview.
        redSlider.setValue(SlaveInformation.DEFAULT_COLOR_BALANCE);
        greenSlider.setValue(SlaveInformation.DEFAULT_COLOR_BALANCE);
        blueSlider.setValue(SlaveInformation.DEFAULT_COLOR_BALANCE);
    }

    /**
     * Loads an option string into the controls. Null or empty input leaves all defaults and an
     * empty unsupported field.
     */
    public final void parse(final String toParse) {
        reset();
        if (toParse != null && !toParse.isEmpty()) {
            String unsupported = "";
            String formerOption = "";
            // Tokens are split on runs of whitespace. A flag is remembered until the next token,
            // which becomes its value.
            for (final String o : toParse.split("\\s+")) {
                // A dash token is treated as a flag name unless Utils.isNumber accepts it; only in
                // that case does a value such as -20 reach the value branch below.
                if (o.startsWith("-") && !Utils.isNumber(o)) {
                    if (isOption(o)) {
                        formerOption = o;
                    } else {
                        if (!unsupported.isEmpty()) {
                            unsupported += " ";
                        }
                        unsupported += o;
                        // An unknown flag clears the pending flag, so the token after it is also
                        // sent to the unsupported text, keeping "-x 5" together.
                        formerOption = "";
                    }
                } else {
                    // Example "-q 80 -x 5": "-q" is remembered and "80" goes to the quality
                    // slider; "-x" is unsupported; "5" has no pending flag, so setValues returns
                    // false and it joins the unsupported text, which becomes "-x 5".
                    if (!setValues(formerOption, o)) {
                        if (!unsupported.isEmpty()) {
                            unsupported += " ";
                        }
                        unsupported += o;
                    }
                    // Cleared after every value, so a second value in a row never overwrites the
                    // first.
                    formerOption = "";
                }
            }

            // Labels are refreshed here too, for sliders whose parsed value equalled the one
            // reset() had set.
            qualityValue.setText(Integer.toString(qualitySlider.getValue()));
            sharpnessValue.setText(Integer.toString(sharpnessSlider.getValue()));
            contrastValue.setText(Integer.toString(contrastSlider.getValue()));
            brightnessValue.setText(Integer.toString(brightnessSlider.getValue()));
            saturationValue.setText(Integer.toString(saturationSlider.getValue()));
            evCompensationValue.setText(Integer.toString(evCompensationSlider.getValue()));
            shutterSpeedValue.setText(formatShutterSpeed(shutterSpeedSlider.getValue()));

            // Unknown tokens keep their original order, separated by single spaces.
            unsupportedOptions.setText(unsupported);
        } else {
            reset();
        }
    }

    /**
     * The array must hold at least three entries, in red, green, blue order; values outside 0..200
     * are clamped by JSlider.
     */
    public void setColorBalance(final int[] colors) {
        redSlider.setValue(colors[0]);
        greenSlider.setValue(colors[1]);
        blueSlider.setValue(colors[2]);
    }

    /**
     * Starts from the defaults and overwrites only flags present in the string. Unknown tokens are
     * dropped, and values are copied as text without the range checks a widget would apply. The
     * argument must not be null, since it is split directly.
     */
    public final static String parseToReadableFormat(final String toParse) {
        // Insertion order fixes the output order, which matches computeOptions().
        final Map<String, String> values = new LinkedHashMap<>();
        values.put("-q", Integer.toString(QUALITY_DEFAULT_VALUE)); // NOI18N.
        values.put("-t", Integer.toString(TIMEOUT_DEFAULT_VALUE)); // NOI18N.
        values.put("-e", ENCODING_DEFAULT_VALUE); // NOI18N.
        values.put("-sh", Integer.toString(SHARPNESS_DEFAULT_VALUE)); // NOI18N.
        values.put("-co", Integer.toString(CONTRAST_DEFAULT_VALUE)); // NOI18N.
        values.put("-br", Integer.toString(BRIGHTNESS_DEFAULT_VALUE)); // NOI18N.
        values.put("-sa", Integer.toString(SATURATION_DEFAULT_VALUE)); // NOI18N.
        values.put("-ev", Integer.toString(EVCOMPENSATION_DEFAULT_VALUE)); // NOI18N.
        values.put("-ex", EXPOSURE_DEFAULT_VALUE); // NOI18N.
        values.put("-awb", AWB_DEFAULT_VALUE); // NOI18N.
        values.put("-ss", Integer.toString(SHUTTERSPEED_DEFAULT_VALUE)); // NOI18N.

        String formerOption = "";
        // The same flag-then-value scan as parse(): a value is taken only when the previous token
        // was a supported flag.
        for (final String token : toParse.split("\\s+")) {
            if (token.startsWith("-") && !Utils.isNumber(token)) {
                formerOption = isOption(token) ? token : "";
            } else if (values.containsKey(formerOption)) {
                values.put(formerOption, token);
                formerOption = "";
            }
        }

        // Each line is a tab, the display name, a colon and the value, for example "\tquality:
        // 80", with lines joined by newlines and no trailing newline.
        final StringBuilder readableFormat = new StringBuilder();
        for (final String key : values.keySet()) {
            if (readableFormat.length() > 0) {
                readableFormat.append("\n"); // NOI18N.
            }
            readableFormat.append("\t" + OPTIONS_NAMES.get(key) + ": " + values.get(key)); // NOI18N.
        }

        return readableFormat.toString();
    }

    private static boolean isOption(final String option) {
        return SUPPORTED_OPTION_NAMES.contains(option);
    }

    /**
     * Applies one value to the control registered for formerOption and returns false when no
     * control exists, which includes the empty name used for "no pending option". Slider values
     * are parsed as doubles and rounded, and JSlider keeps them inside the slider's range. A combo
     * box that is not editable keeps its current selection when the value is not one of its items.
     * The spinner receives the value rounded to an Integer, as its model holds.
     */
    private boolean setValues(final String formerOption, final String value) {
        // A slider or spinner value that is not a number makes Double.parseDouble throw
        // NumberFormatException, which propagates to the caller of parse().
        final JComponent control = controls.get(formerOption);
        if (control == null) {
            return false;
        } else if (control instanceof JSlider) {
            ((JSlider) control).setValue((int) Math.round(Double.parseDouble(value)));
        } else if (control instanceof JComboBox) {
            ((JComboBox) control).setSelectedItem(value);
        } else {
            ((JSpinner) control).setValue((int) Math.round(Double.parseDouble(value)));
        }
        return true;
    }

    /**
     * Reads the options and colour keys stored under the typed or selected profile name and
     * applies them to the controls.
     */
    private void loadProfile() {
        // In an editable combo box the typed text may not be the selection yet; copying the
        // editor's item makes the selection match what is shown.
        profilesComboBox.setSelectedItem(profilesComboBox.getEditor().getItem());
        final Object selectedProfile = profilesComboBox.getSelectedItem();
        // The emptiness test uses the untrimmed name, while the lookup keys use the trimmed one.
        if (selectedProfile != null && !selectedProfile.toString().isEmpty()) {
            final String profile = selectedProfile.toString().trim();
            // Keys are "configurator.profile." plus the name, with ".red", ".green" and ".blue"
            // suffixes for the colour balance.
            final String newOptions = Configuration.getInstance().getString("configurator.profile." + profile); // NOI18N.
            final String newRed = Configuration.getInstance().getString("configurator.profile." + profile + ".red"); // NOI18N.
            final String newGreen = Configuration.getInstance().getString("configurator.profile." + profile + ".green"); // NOI18N.
            final String newBlue = Configuration.getInstance().getString("configurator.profile." + profile + ".blue"); // NOI18N.
            // After the message the method still goes on: parse(null) restores the defaults and
            // the colours fall back to their default below.
            if (newOptions == null) {
                JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.profileNotFound")); // NOI18N.
            }

            // The options first: parse() resets the colour sliders too.
            parse(newOptions);
            // A missing colour key means the default balance; a stored value that is not an
            // integer makes Integer.parseInt throw.
            redSlider.setValue((newRed != null) ? Integer.parseInt(newRed) : SlaveInformation.DEFAULT_COLOR_BALANCE);
            greenSlider.setValue((newGreen != null) ? Integer.parseInt(newGreen) : SlaveInformation.DEFAULT_COLOR_BALANCE);
            blueSlider.setValue((newBlue != null) ? Integer.parseInt(newBlue) : SlaveInformation.DEFAULT_COLOR_BALANCE);

            repaint();
        } else {
            JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.enterProfileName")); // NOI18N.
        }
    }

    /**
     * Stores the current controls under the typed name and adds the name to the stored list if it
     * is new.
     */
    private void saveProfile() {
        profilesComboBox.setSelectedItem(profilesComboBox.getEditor().getItem());
        final Object selectedProfile = profilesComboBox.getSelectedItem();
        if (selectedProfile != null && !selectedProfile.toString().isEmpty()) {
            // The pipe is the separator of the stored profile list, so a name holding one would
            // split into two entries on the next load.
            if (selectedProfile.toString().contains("|")) {
                JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.noPipeInProfile")); // NOI18N.
            } else {
                final String profile = selectedProfile.toString().trim();
                String profiles = "";
                final ComboBoxModel<String> model = profilesComboBox.getModel();
                boolean found = false;
                // The stored list is rebuilt from every combo entry, each trimmed, while also
                // checking whether the name is already present.
                for (int i = 0; i < model.getSize(); i++) {
                    if (model.getElementAt(i).trim().equals(profile.trim())) {
                        found = true;
                    }
                    if (!profiles.isEmpty()) {
                        profiles += "|";
                    }
                    profiles += model.getElementAt(i).trim();
                }
                // A new name is added to both the combo box and the list; an existing one keeps
                // its place.
                if (!found) {
                    profilesComboBox.addItem(profile.trim());
                    if (!profiles.isEmpty()) {
                        profiles += "|";
                    }
                    profiles += profile.trim();
                }

                // Options are recomputed from the controls so the value stored next matches what
                // is on screen.
                computeOptions();

                Configuration.getInstance().setString("configurator.profiles", profiles); // NOI18N.
                // Saving an existing name overwrites its options and colour keys.
                Configuration.getInstance().setString("configurator.profile." + profile, options); // NOI18N.
                Configuration.getInstance().setString("configurator.profile." + profile + ".red", Integer.toString(redSlider.getValue())); // NOI18N.
                Configuration.getInstance().setString("configurator.profile." + profile + ".green", Integer.toString(greenSlider.getValue())); // NOI18N.
                Configuration.getInstance().setString("configurator.profile." + profile + ".blue", Integer.toString(blueSlider.getValue())); // NOI18N.
            }
        } else {
            JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.enterProfileName")); // NOI18N.
        }
    }

    /**
     * Removes the name from the stored list and from the combo box; only the list key is written
     * here.
     */
    private void deleteProfile() {
        profilesComboBox.setSelectedItem(profilesComboBox.getEditor().getItem());
        final Object selectedProfile = profilesComboBox.getSelectedItem();
        if (selectedProfile != null && !selectedProfile.toString().isEmpty()) {
            final String profile = selectedProfile.toString().trim();
            String profiles = "";
            final ComboBoxModel<String> model = profilesComboBox.getModel();
            // The list is rebuilt from every combo entry except the one whose trimmed text equals
            // the name.
            for (int i = 0; i < model.getSize(); i++) {
                if (!model.getElementAt(i).trim().equals(profile.trim())) {
                    if (!profiles.isEmpty()) {
                        profiles += "|";
                    }
                    profiles += model.getElementAt(i).trim();
                }
            }

            computeOptions();

            Configuration.getInstance().setString("configurator.profiles", profiles); // NOI18N.
            // Keeps the combo box in step with the list just stored.
            profilesComboBox.removeItem(profile);
        } else {
            JOptionPane.showMessageDialog(this, ResourcesManager.getInstance().getString("text.enterProfileName")); // NOI18N.
        }
    }

    /**
     * Draws the current sample image letterboxed to the panel, with the colour sliders applied per
     * pixel, into an offscreen image that paintComponent() copies to the screen.
     */
    private final class ColorsSamplePanel extends JPanel implements ComponentListener {

        private static final long serialVersionUID = -3810245420909334443L;
        /**
         * The sample file, its decoded image, and the offscreen image at panel size that holds the
         * drawn result.
         */
        private File colorsSample;
        private BufferedImage colorsSampleImage;
        private BufferedImage scaledImage;

        private ColorsSamplePanel() {
            addComponentListener(this);
        }

        @Override
        public void componentResized(final ComponentEvent evt) {
            // A fresh, fully transparent image at the new size, so the sample is redrawn at the
            // right scale.
            scaledImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            drawScaled();
        }

        @Override
        public void componentMoved(final ComponentEvent evt) {

        }

        @Override
        public void componentShown(final ComponentEvent evt) {

        }

        @Override
        public void componentHidden(final ComponentEvent evt) {

        }

        /**
         * Reads the file and redraws; a null file gives a blank preview. Read errors are thrown to
         * the caller, which shows them.
         */
        public void setColorsSample(final File newColorsSample) throws IOException {
            this.colorsSample = newColorsSample;
            if (colorsSample != null) {
                // ImageIO.read returns null when no installed reader handles the file, which
                // drawScaled() then treats like no sample.
                colorsSampleImage = ImageIO.read(colorsSample);
            } else {
                colorsSampleImage = null;
            }
            drawScaled();
        }

        private void drawScaled() {
            // Without a sample, or before the first resize, the offscreen image becomes a blank
            // transparent one at the current panel size.
            if (colorsSampleImage == null || scaledImage == null) {
                scaledImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            } else {
                int x, y, w, h;

                // The image keeps its aspect ratio. For a 400x200 image in a 300x300 panel, r = 2
                // > 1, so w = 300, h = 150, x = 0 and y = 75, centring it with bands above and
                // below.
                final double r = ((double) colorsSampleImage.getWidth()) / colorsSampleImage.getHeight();
                if (r > ((double) scaledImage.getWidth()) / scaledImage.getHeight()) {
                    w = scaledImage.getWidth();
                    h = (int) Math.round(scaledImage.getWidth() / r);
                    x = 0;
                    y = (scaledImage.getHeight() - h) / 2;
                } else {
                    w = (int) Math.round(scaledImage.getHeight() * r);
                    h = scaledImage.getHeight();
                    x = (scaledImage.getWidth() - w) / 2;
                    y = 0;
                }
                final Graphics2D g = (Graphics2D) scaledImage.getGraphics();
                // Clears the bands an earlier sample of another shape left.
                g.setBackground(new Color(0, 0, 0, 0));
                g.clearRect(0, 0, scaledImage.getWidth(), scaledImage.getHeight());
                // Bicubic interpolation smooths the scaling done by the ten-argument drawImage,
                // which maps the whole source onto the x, y, w, h box.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(colorsSampleImage, x, y, x + w, y + h, 0, 0, colorsSampleImage.getWidth(), colorsSampleImage.getHeight(), this);
            }

            // Each channel is scaled by slider/100 and capped at 255, with alpha kept. For
            // example, red 200 with the red slider at 150 gives 300, stored as 255.
            final int red = redSlider.getValue();
            final int green = greenSlider.getValue();
            final int blue = blueSlider.getValue();
            // The loop covers every pixel of the offscreen image, including the transparent bands,
            // which stay transparent.
            for (int x = 0; x < scaledImage.getWidth(); x++) {
                for (int y = 0; y < scaledImage.getHeight(); y++) {
                    final Color c = new Color(scaledImage.getRGB(x, y), true);
                    final Color balanced = new Color(Math.min(255, (int) Math.round(c.getRed() / 100.0 * red)),
                            Math.min(255, (int) Math.round(c.getGreen() / 100.0 * green)),
                            Math.min(255, (int) Math.round(c.getBlue() / 100.0 * blue)), c.getAlpha());
                    scaledImage.setRGB(x, y, balanced.getRGB());
                }
            }

            // Requests a repaint so paintComponent() shows the new offscreen image.
            repaint();
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            g.drawImage(scaledImage, 0, 0, this);
        }
    }

    /**
     * Redraws the preview whenever a colour slider changes. The same instance is registered on all
     * three sliders.
     */
    private final class ColorsChangeListener implements ChangeListener {

        private final ColorsSamplePanel panel;

        private ColorsChangeListener(final ColorsSamplePanel thePanel) {
            panel = thePanel;
        }

        @Override
        public void stateChanged(final ChangeEvent evt) {
            panel.drawScaled();
        }

    }
}
