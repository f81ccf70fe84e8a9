/*
 * Central lookup for user-interface resources: every getter reads a text value from one properties
 * bundle named resources and turns it into a string, number, color, image or sound. The bundle is
 * loaded once, when the shared instance is created. Keys are the public constants, some built by
 * joining a prefix such as title or a border key with a suffix. Images and sounds take two steps:
 * the bundle value is a classpath path, which the class loader then opens, so the files can sit in
 * a jar or in a directory on the classpath. The static colorize helper works on any image and does
 * not use the bundle.
 */
package belleto.scanmanager.view;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * <p>
 * The {@code ResourcesManager} provides getters to get string, images, colors... used in
 * the graphical interface.
 * </p>
 * <p>
 * It can all access the resources if they are in a jar file or in a dedicated directory.
 * </p>
 */
public class ResourcesManager {
    
    /**
     * Each constant is only a key string; its value's meaning depends on which getter it is passed
     * to. The title keys below append a dotted suffix to this one, so KEY_TITLE_SAVEDIALOG is
     * title.saveDialog.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_SAVEDIALOG = KEY_TITLE+".saveDialog";
    public static final String KEY_TITLE_CONFIGURATOR = KEY_TITLE+".configurator";
    public static final String KEY_TITLE_INFO = KEY_TITLE+".info";
    public static final String KEY_TITLE_WARNING = KEY_TITLE+".warning";
    public static final String KEY_TITLE_TRASH = KEY_TITLE+".trash";
    public static final String KEY_TITLE_ERROR = KEY_TITLE+".error";
    public static final String KEY_TITLE_CONFIRM = KEY_TITLE+".confirm";
    public static final String KEY_TITLE_INPUT = KEY_TITLE+".input";
    public static final String KEY_TITLE_ABOUT = KEY_TITLE+".about";
    public static final String KEY_TITLE_SNAPSHOTOPTIONS = KEY_TITLE+".snapshotOptions";
    /**
     * Two-level prefix: the key is title.configurator.image, built on the already derived
     * configurator key.
     */
    public static final String KEY_TITLE_CONFIGURATOR_IMAGE = KEY_TITLE_CONFIGURATOR+".image";
    public static final String KEY_TITLE_CONFIGURATOR_COLORS = KEY_TITLE_CONFIGURATOR+".colors";
    public static final String KEY_TITLE_LOGDIALOG = KEY_TITLE+".logDialog";
    public static final String KEY_TITLE_UPDATEDIALOG = KEY_TITLE+".updateDialog";
    public static final String KEY_TITLE_SNAPSHOTSDIALOG = KEY_TITLE+".snapshotsDialog";
    public static final String KEY_TITLE_WAITUPDATEDIALOG = KEY_TITLE+".waitUpdateDialog";
    /**
     * Icon keys use the same prefix scheme, but the constant name and the suffix do not always
     * match: KEY_ICON_SOUNDON is icon.soundOnButton.
     */
    public static final String KEY_ICON = "icon";
    public static final String KEY_ICON_SCAN = KEY_ICON+".scan";
    public static final String KEY_ICON_SNAPSHOT = KEY_ICON+".snapshot";
    public static final String KEY_ICON_MODELIZE = KEY_ICON+".modelize";
    public static final String KEY_ICON_SAVE = KEY_ICON+".save";
    public static final String KEY_ICON_TRASH = KEY_ICON+".trash";
    public static final String KEY_ICON_SHUTDOWN = KEY_ICON+".shutdown";
    public static final String KEY_ICON_ABOUT = KEY_ICON+".about";
    public static final String KEY_ICON_UPDATE = KEY_ICON+".update";
    public static final String KEY_ICON_LOGBUTTON = KEY_ICON+".logButton";
    public static final String KEY_ICON_SHUTDOWNBUTTON = KEY_ICON+".shutdownButton";
    public static final String KEY_ICON_LOG = KEY_ICON+".log";
    public static final String KEY_ICON_SOUNDON = KEY_ICON+".soundOnButton";
    public static final String KEY_ICON_SOUNDOFF = KEY_ICON+".soundOffButton";
    public static final String KEY_ICON_POLYCHROME = KEY_ICON+".polychrome";
    public static final String KEY_ICON_MONOCHROME = KEY_ICON+".monochrome";
    public static final String KEY_ICON_PREVIOUS = KEY_ICON+".previous";
    public static final String KEY_ICON_NEXT = KEY_ICON+".next";
    public static final String KEY_COLOR_BACKGROUND = "color.background";
    public static final String KEY_TOOLTIP_SCAN = "tooltip.scan";
    public static final String KEY_TOOLTIP_SNAPSHOT = "tooltip.snapshot";
    public static final String KEY_TOOLTIP_MODELIZE = "tooltip.modelize";
    public static final String KEY_TOOLTIP_SAVE = "tooltip.save";
    public static final String KEY_TOOLTIP_TRASH = "tooltip.trash";
    public static final String KEY_TOOLTIP_SHUTDOWN = "tooltip.shutdown";
    public static final String KEY_TOOLTIP_ABOUT = "tooltip.about";
    public static final String KEY_TOOLTIP_UPDATE = "tooltip.update";
    public static final String KEY_TOOLTIP_SOUND = "tooltip.sound";
    public static final String KEY_TOOLTIP_LOG = "tooltip.log";
    public static final String KEY_TOOLTIP_CHROMACITY = "tooltip.chromacity";
    /**
     * Keys meant for getImage must map to classpath paths of image files, not to image data.
     */
    public static final String KEY_IMAGE_SNAPSHOTERROR = "image.snapshotError";
    public static final String KEY_IMAGE_SNAPSHOTEMPTY = "image.snapshotEmpty";
    public static final String KEY_IMAGE_STREAM = "image.stream";
    public static final String KEY_IMAGE_WAIT = "image.wait";
    public static final String KEY_IMAGE_BACKGROUND = "image.background";
    public static final String KEY_IMAGE_BORDER_TOP = "image.border.top";
    public static final String KEY_IMAGE_BORDER_BOTTOM = "image.border.bottom";
    public static final String KEY_IMAGE_BORDER_LEFT = "image.border.left";
    public static final String KEY_IMAGE_BORDER_RIGHT = "image.border.right";
    public static final String KEY_IMAGE_BORDER_TOPLEFT = "image.border.topLeft";
    public static final String KEY_IMAGE_BORDER_TOPRIGHT = "image.border.topRight";
    public static final String KEY_IMAGE_BORDER_BOTTOMLEFT = "image.border.bottomLeft";
    public static final String KEY_IMAGE_BORDER_BOTTOMRIGHT = "image.border.bottomRight";
    public static final String KEY_IMAGE_TOOLBAR_BORDER_BOTTOM = "image.toolbar.border.bottom";
    public static final String KEY_IMAGE_TOOLBAR_BORDER_LEFT = "image.toolbar.border.left";
    public static final String KEY_IMAGE_TOOLBAR_BORDER_RIGHT = "image.toolbar.border.right";
    public static final String KEY_IMAGE_GPLV3 = "image.gplv3";
    /**
     * Confirm and text values go through MessageFormat in getString, so they may hold numbered
     * placeholders such as {0} and must double any literal single quote.
     */
    public static final String KEY_CONFIRM_TRASH = "confirm.trash";
    public static final String KEY_CONFIRM_OVERWRITE = "confirm.overwrite";
    public static final String KEY_TEXT_SAVINGFILES = "text.savingFiles";
    public static final String KEY_TEXT_ZIPDESCRIPTION = "text.zipDescription";
    public static final String KEY_TEXT_SNAPSHOTOPTIONS = "text.snapshotOptions";
    public static final String KEY_TEXT_STREAMERROR = "text.streamError";
    public static final String KEY_TEXT_QUALITY = "text.quality";
    public static final String KEY_TEXT_TIMEOUT = "text.timeout";
    public static final String KEY_TEXT_ENCODING = "text.encoding";
    public static final String KEY_TEXT_SHARPNESS = "text.sharpness";
    public static final String KEY_TEXT_CONTRAST = "text.contrast";
    public static final String KEY_TEXT_BRIGHTNESS = "text.brightness";
    public static final String KEY_TEXT_SATURATION = "text.saturation";
    public static final String KEY_TEXT_EVCOMPENSATION = "text.evCompensation";
    public static final String KEY_TEXT_EXPOSURE = "text.exposure";
    public static final String KEY_TEXT_AWB = "text.awb";
    public static final String KEY_TEXT_SHUTTERSPEED = "text.shutterspeed";
    public static final String KEY_TEXT_RED = "text.red";
    public static final String KEY_TEXT_GREEN = "text.green";
    public static final String KEY_TEXT_BLUE = "text.blue";
    public static final String KEY_TEXT_UNSUPPORTEDOPTIONS = "text.unsupportedOptions";
    public static final String KEY_TEXT_DOWNLOADINGUPDATE = "text.downloadingUpdate";
    public static final String KEY_TEXT_INSTALLINGUPDATE = "text.installingUpdate";
    public static final String KEY_TEXT_LOGLEVELERROR = "text.logLevelError";
    public static final String KEY_TEXT_LOGLEVELSUCCESS = "text.logLevelSuccess";
    public static final String KEY_TEXT_REALLYQUIT = "text.reallyQuit";
    public static final String KEY_TEXT_LOADINGLOG = "text.loadingLog";
    public static final String KEY_TEXT_AWAITINGSNAPSHOTS = "text.awaitingSnapshots";
    public static final String KEY_TEXT_NOSLAVE = "text.noSlave";
    public static final String KEY_TEXT_UPDATEERROR = "text.updateError";
    public static final String KEY_TEXT_NOUPDATE = "text.noUpdate";
    public static final String KEY_TEXT_UPDATESLAVES = "text.updateSlaves";
    public static final String KEY_TEXT_WAITUPDATEDIALOG = "text.waitUpdateDialog";
    public static final String KEY_TEXT_PROFILES = "text.profiles";
    public static final String KEY_TEXT_PROFILENOTFOUND = "text.profileNotFound";
    public static final String KEY_TEXT_NOPIPEINPROFILE = "text.noPipeInProfile";
    public static final String KEY_TEXT_INPUTDOWNLOADLOCAL = "text.inputDownloadLocal";
    public static final String KEY_TEXT_ABOUT = "text.about";
    public static final String KEY_TEXT_INPUTREBOOTSHUTDOWN = "text.inputRebootShutdown";
    public static final String KEY_TEXT_ENTERPROFILENAME = "text.enterProfileName";
    public static final String KEY_TEXT_NOSNAPSHOT = "text.noSnapshot";
    public static final String KEY_TEXT_IMAGEREADINGERROR = "text.imageReadingError";
    public static final String KEY_TEXT_SAVING = "text.saving";
    public static final String KEY_BUTTON_CONFIGURATOR = "button.configurator";
    public static final String KEY_BUTTON_CANCEL = "button.cancel";
    public static final String KEY_BUTTON_DELETE = "button.delete";
    public static final String KEY_BUTTON_APPLYTOSELECTED = "button.applyToSelected";
    public static final String KEY_BUTTON_APPLYALL = "button.applyAll";
    public static final String KEY_BUTTON_RESET = "button.reset";
    public static final String KEY_BUTTON_SELECTALL = "button.selectAll";
    public static final String KEY_BUTTON_DESELECTALL = "button.deselectAll";
    public static final String KEY_BUTTON_COPYTOCLIPBOARD = "button.copyToClipboard";
    public static final String KEY_BUTTON_LOAD_PROFILE = "button.loadProfile";
    public static final String KEY_BUTTON_SAVEPROFILE = "button.saveProfile";
    public static final String KEY_BUTTON_DELETEPROFILE = "button.deleteProfile";
    public static final String KEY_INPUT_REBOOT = "input.reboot";
    public static final String KEY_INPUT_SHUTDOWN = "input.shutdown";
    public static final String KEY_INPUT_REBOOTSELECTED = "input.rebootSelected";
    public static final String KEY_INPUT_SHUTDOWNSELECTED = "input.shutdownSelected";
    public static final String KEY_INPUT_DOWNLOAD_UPDATE = "input.downloadUpdate";
    public static final String KEY_INPUT_LOCAL_UPDATE_FILE = "input.localUpdateFile";
    /**
     * A sound key maps to a classpath path that getAudio opens.
     */
    public static final String KEY_SOUND_QUACK = "sound.quack";
    /**
     * Keys from here on use a Component.property form instead of the lower-case dotted form above;
     * bundle lookup is case-sensitive, so the properties file must spell them exactly so.
     */
    public static final String KEY_PANEL_BACKGROUND = "Panel.background";
    public static final String KEY_PANEL_FOREGROUND = "Panel.foreground";
    public static final String KEY_BUTTON_BACKGROUND = "Button.background";
    public static final String KEY_BUTTON_FOREGROUND = "Button.foreground";
    public static final String KEY_BUTTON_BORDER = "Button.border";
    /**
     * No dot is inserted before Insets, so this key is Button.borderInsets.top; the other
     * components' inset keys below follow the same pattern.
     */
    public static final String KEY_BUTTON_BORDERINSETS_TOP = KEY_BUTTON_BORDER+"Insets.top";
    public static final String KEY_BUTTON_BORDERINSETS_LEFT = KEY_BUTTON_BORDER+"Insets.left";
    public static final String KEY_BUTTON_BORDERINSETS_BOTTOM = KEY_BUTTON_BORDER+"Insets.bottom";
    public static final String KEY_BUTTON_BORDERINSETS_RIGHT = KEY_BUTTON_BORDER+"Insets.right";
    public static final String KEY_BUTTON_ACTIVE = "Button.active";
    public static final String KEY_TOGGLEBUTTON_BACKGROUND = "ToggleButton.background";
    public static final String KEY_TOGGLEBUTTON_FOREGROUND = "ToggleButton.foreground";
    public static final String KEY_TOGGLEBUTTON_BORDER = "ToggleButton.border";
    public static final String KEY_TOGGLEBUTTON_BORDERINSETS_TOP = KEY_TOGGLEBUTTON_BORDER+"Insets.top";
    public static final String KEY_TOGGLEBUTTON_BORDERINSETS_LEFT = KEY_TOGGLEBUTTON_BORDER+"Insets.left";
    public static final String KEY_TOGGLEBUTTON_BORDERINSETS_BOTTOM = KEY_TOGGLEBUTTON_BORDER+"Insets.bottom";
    public static final String KEY_TOGGLEBUTTON_BORDERINSETS_RIGHT = KEY_TOGGLEBUTTON_BORDER+"Insets.right";
    public static final String KEY_LABEL_BACKGROUND = "Label.background";
    public static final String KEY_LABEL_FOREGROUND = "Label.foreground";
    public static final String KEY_TEXTFIELD_BACKGROUND = "TextField.background";
    public static final String KEY_TEXTFIELD_FOREGROUND = "TextField.foreground";
    public static final String KEY_TEXTFIELD_SELECTIONBACKGROUND = "TextField.selectionBackground";
    public static final String KEY_TEXTFIELD_SELECTIONFOREGROUND = "TextField.selectionForeground";
    public static final String KEY_TEXTFIELD_CARETFOREGROUND = "TextField.caretForeground";
    public static final String KEY_TEXTFIELD_BORDER = "TextField.border";
    public static final String KEY_TEXTFIELD_BORDERINSETS_TOP = KEY_TEXTFIELD_BORDER+"Insets.top";
    public static final String KEY_TEXTFIELD_BORDERINSETS_LEFT = KEY_TEXTFIELD_BORDER+"Insets.left";
    public static final String KEY_TEXTFIELD_BORDERINSETS_BOTTOM = KEY_TEXTFIELD_BORDER+"Insets.bottom";
    public static final String KEY_TEXTFIELD_BORDERINSETS_RIGHT = KEY_TEXTFIELD_BORDER+"Insets.right";
    public static final String KEY_TOOLBAR_BACKGROUND = "ToolBar.background";
    public static final String KEY_TOOLBAR_FOREGROUND = "ToolBar.foreground";
    public static final String KEY_OPTIONPANE_BACKGROUND = "OptionPane.background";
    public static final String KEY_OPTIONPANE_FOREGROUND = "OptionPane.foreground";
    public static final String KEY_OPTIONPANE_QUESTIONICON = "OptionPane.questionIcon";
    public static final String KEY_OPTIONPANE_INFORMATIONICON = "OptionPane.informationIcon";
    public static final String KEY_OPTIONPANE_ERRORICON = "OptionPane.errorIcon";
    public static final String KEY_OPTIONPANE_WARNINGICON = "OptionPane.warningIcon";
    public static final String KEY_SCROLLBAR_BACKGROUND = "ScrollBar.background";
    public static final String KEY_SCROLLBAR_FOREGROUND = "ScrollBar.foreground";
    public static final String KEY_SCROLLBAR_ARC = "ScrollBar.arc";
    public static final String KEY_SCROLLBAR_THICKNESS = "ScrollBar.thickness";
    public static final String KEY_SCROLLBAR_INCREMENT = "ScrollBar.increment";
    public static final String KEY_SPINNER_FOREGROUND = "Spinner.foreground";
    public static final String KEY_SPINNER_BORDER = "Spinner.border";
    public static final String KEY_SPINNER_BORDERINSETS_TOP = KEY_SPINNER_BORDER+"Insets.top";
    public static final String KEY_SPINNER_BORDERINSETS_LEFT = KEY_SPINNER_BORDER+"Insets.left";
    public static final String KEY_SPINNER_BORDERINSETS_BOTTOM = KEY_SPINNER_BORDER+"Insets.bottom";
    public static final String KEY_SPINNER_BORDERINSETS_RIGHT = KEY_SPINNER_BORDER+"Insets.right";
    public static final String KEY_FORMATTEDTEXTFIELD_BACKGROUND = "FormattedTextField.background";
    public static final String KEY_FORMATTEDTEXTFIELD_FOREGROUND = "FormattedTextField.foreground";
    public static final String KEY_FORMATTEDTEXTFIELD_SELECTIONBACKGROUND = "FormattedTextField.selectionBackground";
    public static final String KEY_FORMATTEDTEXTFIELD_SELECTIONFOREGROUND = "FormattedTextField.selectionForeground";
    public static final String KEY_FORMATTEDTEXTFIELD_CARETFOREGROUND = "FormattedTextField.caretForeground";
    public static final String KEY_COMBOBOX_BACKGROUND = "ComboBox.background";
    public static final String KEY_COMBOBOX_FOREGROUND = "ComboBox.foreground";
    public static final String KEY_COMBOBOX_SELECTIONBACKGROUND = "ComboBox.selectionBackground";
    public static final String KEY_COMBOBOX_SELECTIONFOREGROUND = "ComboBox.selectionForeground";
    public static final String KEY_COMBOBOX_BORDER = "ComboBox.border";
    public static final String KEY_COMBOBOX_BORDERINSETS_TOP = KEY_COMBOBOX_BORDER+"Insets.top";
    public static final String KEY_COMBOBOX_BORDERINSETS_LEFT = KEY_COMBOBOX_BORDER+"Insets.left";
    public static final String KEY_COMBOBOX_BORDERINSETS_BOTTOM = KEY_COMBOBOX_BORDER+"Insets.bottom";
    public static final String KEY_COMBOBOX_BORDERINSETS_RIGHT = KEY_COMBOBOX_BORDER+"Insets.right";
    public static final String KEY_CHECKBOX_BACKGROUND = "CheckBox.background";
    public static final String KEY_CHECKBOX_FOREGROUND = "CheckBox.foreground";
    public static final String KEY_CHECKBOX_SELECTEDICON = "CheckBox.selectedIcon";
    public static final String KEY_CHECKBOX_UNSELECTEDICON = "CheckBox.unselectedIcon";
    public static final String KEY_SLAVESPANEL_SELECTION = "SlavesPanel.selection";
    public static final String KEY_SLIDER_TRACKCOLOR = "Slider.trackColor";
    public static final String KEY_SLIDER_THUMBCOLOR = "Slider.thumbColor";
    public static final String KEY_SLIDER_FOREGROUND = "Slider.foreground";
    public static final String KEY_LIST_BACKGROUND = "List.background";
    public static final String KEY_LIST_FOREGROUND = "List.foreground";
    public static final String KEY_LIST_SELECTIONBACKGROUND = "List.selectionBackground";
    public static final String KEY_LIST_SELECTIONFOREGROUND = "List.selectionForeground";
    public static final String KEY_TITLEDBORDER_COLOR = "TitledBorder.color";
    public static final String KEY_FILEVIEW_FILEICON = "FileView.fileIcon";
    public static final String KEY_FILEVIEW_FLOPPYDRIVEICON = "FileView.floppyDriveIcon";
    public static final String KEY_FILEVIEW_COMPUTERICON = "FileView.computerIcon";
    public static final String KEY_FILEVIEW_HARDDRIVEICON = "FileView.hardDriveIcon";
    public static final String KEY_FILEVIEW_DIRECTORYICON = "FileView.directoryIcon";
    public static final String KEY_FILECHOOSER_UPFOLDERICON = "FileChooser.upFolderIcon";
    public static final String KEY_FILECHOOSER_NEWFOLDERICON = "FileChooser.newFolderIcon";
    public static final String KEY_FILECHOOSER_HOMEFOLDERICON = "FileChooser.homeFolderIcon";
    public static final String KEY_FILECHOOSER_LISTVIEWICON = "FileChooser.listViewIcon";
    public static final String KEY_FILECHOOSER_DETAILSVIEWICON = "FileChooser.detailsViewIcon";
    public static final String KEY_LOGPANEL_BACKGROUND = "LogPanel.background";
    public static final String KEY_LOGPANEL_FOREGROUND_INFO = "LogPanel.foreground.info";
    public static final String KEY_LOGPANEL_FOREGROUND_WARN = "LogPanel.foreground.warn";
    public static final String KEY_LOGPANEL_FOREGROUND_ERROR = "LogPanel.foreground.error";
    public static final String KEY_LOGPANEL_FOREGROUND_DEBUG = "LogPanel.foreground.debug";
    public static final String KEY_LOGPANEL_FOREGROUND_OTHER = "LogPanel.foreground.other";
    public static final String KEY_LOGPANEL_WIDTH = "LogPanel.width";
    public static final String KEY_LOGPANEL_HEIGHT = "LogPanel.height";
    /**
     * These keys start lower-case, unlike the capitalized component keys just above, and the
     * properties file must match that case.
     */
    public static final String KEY_WAITPANEL_FOREGROUND = "waitPanel.foreground";
    public static final String KEY_WAITPANEL_MARGIN = "waitPanel.margin";
    public static final String KEY_WAITPANEL_FPS = "waitPanel.fps";
    public static final String KEY_SEPARATOR_RATIO = "separator.ratio";
    public static final String KEY_SEPARATOR_FOREGROUND = "separator.foreground";
    public static final String KEY_SEPARATOR_WIDTH = "separator.width";
    public static final String KEY_TOOLTIP_BACKGROUND = "tooltip.background";
    public static final String KEY_TOOLTIP_FOREGROUND = "tooltip.foreground";
    public static final String KEY_TOOLTIP_BORDER = "tooltip.border";
    public static final String KEY_PROGRESSBAR_BORDER = "progressBar.border";
    public static final String KEY_PROGRESSBAR_FOREGROUND = "progressBar.foreground";
    public static final String KEY_PROGRESSBAR_BORDERINSETS_TOP = KEY_PROGRESSBAR_BORDER+"Insets.top";
    public static final String KEY_PROGRESSBAR_BORDERINSETS_LEFT = KEY_PROGRESSBAR_BORDER+"Insets.left";
    public static final String KEY_PROGRESSBAR_BORDERINSETS_BOTTOM = KEY_PROGRESSBAR_BORDER+"Insets.bottom";
    public static final String KEY_PROGRESSBAR_BORDERINSETS_RIGHT = KEY_PROGRESSBAR_BORDER+"Insets.right";
    public static final String KEY_TABBEDPANE_BACKGROUND = "tabbedPane.background";
    public static final String KEY_TABBEDPANE_FOREGROUND = "tabbedPane.foreground";
    public static final String KEY_TABBEDPANE_HIGHLIGHT = "tabbedPane.highlight";
    public static final String KEY_TABBEDPANE_LIGHT = "tabbedPane.light";
    public static final String KEY_TABBEDPANE_SHADOW = "tabbedPane.shadow";
    public static final String KEY_TABBEDPANE_DARKSHADOW = "tabbedPane.darkShadow";
    public static final String KEY_TABBEDPANE_TABSELECTEDCOLOR = "tabbedPane.tabSelectedColor";
    
    /**
     * Base name passed to ResourceBundle.getBundle: with the default locale it resolves to
     * resources.properties at the classpath root, or to a locale-suffixed variant such as
     * resources_fr.properties when one exists.
     */
    private static final String DEFAULT_BASE_NAME = "resources";
    /**
     * Built eagerly during class initialization, so the bundle loads the first time the class is
     * used. If no matching bundle exists, getBundle throws MissingResourceException, class
     * initialization fails, and every later use of the class fails too.
     */
    private static final ResourcesManager INSTANCE = new ResourcesManager();
    /**
     * Radix for the hexadecimal parse in getColor.
     */
    private static final int HEXA = 16;

    //The keys are in a .properties file
    private final ResourceBundle bundle = PropertyResourceBundle.getBundle(DEFAULT_BASE_NAME);
    
    // -------------------------------------------------- Instance ----------------------------------------------- //
    
    public static final ResourcesManager getInstance() {
        // Every caller gets the same instance, so the bundle is read from the classpath only once.
        return INSTANCE;
    }
    
    // ---------------------------------------- Resources accessors ---------------------------------------------- //
    
    /**
     * Returns a resource string.
     */
    public final String getString(String key, Object... args) {
        // Looks up the raw value, then formats it with the arguments: the pattern Saving {0} files
        // with the argument 3 gives Saving 3 files. A missing key throws MissingResourceException.
        // Every value passes through MessageFormat even with no arguments. A single quote
        // therefore starts a quoted section and vanishes unless doubled, and a placeholder with no
        // matching argument stays as written, e.g. {0]. An unbalanced brace makes format throw
        // IllegalArgumentException.
        return MessageFormat.format(bundle.getString(key), args);
    }
    
    /**
     * Returns a resource image.
     */
    public final Image getImage(String key) throws IOException {
        //File directory or jar file
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(getString(key))) {
            // The bundle value is a path relative to the classpath root, which the class loader
            // finds in a jar or a directory alike. A path with no matching resource yields a null
            // stream, which ImageIO.read rejects with IllegalArgumentException. A format that no
            // installed reader handles makes read return null instead of throwing. The try block
            // closes the stream once decoding ends.
            return ImageIO.read(in);
        }
    }
    
    /**
     * Returns a resource color.
     */
    public final Color getColor(String key) {
        // Parses the value as hexadecimal AARRGGBB. Long is needed because values with alpha 80 or
        // above exceed int range: 80FF0000 parses to 2164195328, the cast wraps it to -2130771968,
        // and Color with hasalpha true reads alpha 128, red 255, green 0, blue 0. A six-digit
        // value such as FF0000 has alpha 0 and gives a fully transparent color. Digits beyond
        // eight are lost, since the cast keeps only the low 32 bits. Non-hex text throws
        // NumberFormatException.
        return new Color((int)Long.parseLong(getString(key), HEXA), true);
    }
    
    /**
     * Returns a resource integer value.
     */
    public final int getInt(String key) {
        // The value is formatted by getString first, then parsed as a decimal int. Surrounding
        // spaces or a fractional part make parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key));
    }
    
    /**
     * Returns a resource double value.
     */
    public final double getDouble(String key) {
        // Accepts any text Double.parseDouble does, such as 0.5 or 1e3. Unlike getInt, leading and
        // trailing whitespace is tolerated, because parseDouble trims it.
        return Double.parseDouble(getString(key));
    }
    
    /**
     * Returns an audio input stream created from a sound resource.
     */
    public final AudioInputStream getAudio(String key) throws UnsupportedAudioFileException, IOException {
        // Opens the classpath resource named by the bundle value and hands it to AudioSystem,
        // which reads the header to identify the format and throws UnsupportedAudioFileException
        // if it cannot. The returned stream wraps the resource stream and is not closed here, so
        // the caller owns it and must close it after use.
        return AudioSystem.getAudioInputStream(getClass().getClassLoader().getResourceAsStream(getString(key)));
    }
    
    /**
     * Colorize a given image with a given color.
     */
    public static final Image colorize(Image i, Color c) {
        // Copies the source into a new ARGB buffer of the same size, so pixels can be read and
        // rewritten without touching the source. The source must already be fully loaded: with a
        // null observer, getWidth and getHeight return -1 while the size is unknown, and the
        // BufferedImage constructor rejects that.
        BufferedImage colorized = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        // Drawing at 0,0 with no observer copies only the pixel data already available at this
        // moment.
        colorized.getGraphics().drawImage(i, 0, 0, null);
        
        // Visits every pixel once, so cost grows with width times height; each pixel allocates two
        // Color objects.
        for(int x=0 ; x<colorized.getWidth(null) ; x++) {
            for(int y=0 ; y<colorized.getHeight(null) ; y++) {
                // Passing hasalpha true keeps the source pixel's transparency instead of forcing
                // it opaque.
                Color cc = new Color(colorized.getRGB(x, y), true);
                double l = luminance(cc);
                // Each channel becomes the tint channel scaled by the pixel's luminance, and the
                // source alpha is kept; the tint's own alpha is ignored. Because luminance lies in
                // 0..1, no channel exceeds the tint's. With tint 200,100,0, a white pixel has
                // luminance 1 and becomes 200,100,0; a gray pixel of 128 has luminance about 0.502
                // and becomes 100,50,0; black stays black.
                cc = new Color((int)Math.round(l*c.getRed()), (int)Math.round(l*c.getGreen()), (int)Math.round(l*c.getBlue()), cc.getAlpha());
                colorized.setRGB(x, y, cc.getRGB());
            }
        }
        
        // The result is a new TYPE_INT_ARGB image; the source image is left unchanged.
        return colorized;
    }
    //Luminance of a given color
    private static double luminance(Color c) {
        // Dividing the weighted sum by 255 maps it into the range 0..1.
        int maxValue = 255;
        // The three weights add up to 1 and weigh green most, then red, then blue. A pixel with
        // equal channels therefore gets luminance equal to that value over 255; 128 gives about
        // 0.502.
        double r = 0.2126;
        double g = 0.7152;
        double b = 0.0722;
        
        // Alpha takes no part in the sum; transparency is handled separately by colorize.
        double l = r*c.getRed() + g*c.getGreen() + b*c.getBlue();
        return l / maxValue;
    }
}
