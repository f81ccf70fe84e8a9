package belleto.scanmanager.view;

import java.awt.Image;

import belleto.scanmanager.model.Configuration;
import belleto.scanmanager.model.Utils;

/**
 * Represents a slave computer with all its attributes.<br>
 */
public class SlaveInformation implements Comparable<SlaveInformation> {
  /** The default color balance value. */
  public static final int DEFAULT_COLOR_BALANCE = 100;
  /** The name. */
  private String name;
  /** The version. */
  private String version;
  /** The IP address. */
  private String ip;
  /** The options. */
  private String options;
  /** The snapshot filename when the slave has completed a scan. */
  private String snapshotFilename;
  /** The thumbnail. */
  private Image thumbnail;
  /** The 3 RGB values to adjust the colors of each snapshot. */
  private int[] colorBalance = {DEFAULT_COLOR_BALANCE, DEFAULT_COLOR_BALANCE, DEFAULT_COLOR_BALANCE};

  /**
   * Creates a new slave information.<br>
   * 
   * @param theName The name.
   * @param theIp The IP address.
   * @param theThumbnail The thumbnail.
   */
  public SlaveInformation(final String theName, final String theIp, final Image theThumbnail) {
    // The IP must be stored first: every configuration key read below is built from it.
    name = theName;
    ip = theIp;
    thumbnail = theThumbnail;

    // Options are stored under "configurator.<ip>", the same key setOptions writes. With no entry,
    // options stays null.
    options = Configuration.getInstance().getString("configurator." + ip);

    // Keys look like "configurator.192.168.0.5.red". If a read throws NumberFormatException,
    // channels read before it keep their stored value and the rest keep DEFAULT_COLOR_BALANCE
    // (100).
    try {
      colorBalance[0] = Configuration.getInstance().getInt("configurator." + ip + ".red");
      colorBalance[1] = Configuration.getInstance().getInt("configurator." + ip + ".green");
      colorBalance[2] = Configuration.getInstance().getInt("configurator." + ip + ".blue");
    } catch (final NumberFormatException e) {
      // Do nothing.
    }
  }

  /**
   * @return The name.
   */
  public final String getName() {
    return name;
  }

  /**
   * @return The version.
   */
  public final String getVersion() {
    return version;
  }

  /**
   * Sets the version.<br>
   * 
   * @param newVersion The new value.
   */
  public final void setVersion(final String newVersion) {
    version = newVersion;
  }

  /**
   * @return The IP address.
   */
  public final String getIp() {
    return ip;
  }

  /**
   * @return The options.
   */
  public final String getOptions() {
    return options;
  }

  /**
   * Sets the options.<br>
   * 
   * @param newOptions The new value.
   */
  public final void setOptions(final String newOptions) {
    // The field changes before the save, so getOptions returns the new value even if saving fails.
    options = newOptions;

    // The options of the slave machine are saved in the configuration file.
    Configuration.getInstance().setString("configurator." + ip, options);
  }

  /**
   * @return The snapshot filename when the slave has completed a scan.
   */
  public final String getSnapshotFilename() {
    return snapshotFilename;
  }

  /**
   * Sets the snapshot filename when the slave has completed a scan.<br>
   * 
   * @param newSnapshotFilename The new snapshot filename when the slave has completed a scan.
   */
  public final void setSnapshotFilename(final String newSnapshotFilename) {
    snapshotFilename = newSnapshotFilename;
  }

  /**
   * @return The thumbnail.
   */
  public final Image getThumbnail() {
    return thumbnail;
  }

  /**
   * Sets the thumbnail.<br>
   * 
   * @param theThumbnail The new thumbnail.
   */
  public final void setThumbnail(final Image theThumbnail) {
    thumbnail = theThumbnail;
  }

  /**
   * @return The 3 RGB values to adjust the colors of each snapshot.
   */
  public final int[] getColorBalance() {
    return colorBalance;
  }

  /**
   * Sets the 3 RGB values to adjust the colors of each snapshot.<br>
   * 
   * @param newColorBalance The new value.
   */
  public final void setColorBalance(final int[] newColorBalance) {
    // Expects at least three entries: index 0 is red, 1 is green, 2 is blue. The keys match the
    // ones the constructor reads.
    colorBalance = newColorBalance;

    // The color balance of the slave machine is saved in the configuration file.
    Configuration.getInstance().setString("configurator." + ip + ".red", Integer.toString(colorBalance[0]));
    Configuration.getInstance().setString("configurator." + ip + ".green", Integer.toString(colorBalance[1]));
    Configuration.getInstance().setString("configurator." + ip + ".blue", Integer.toString(colorBalance[2]));
  }

  @Override
  public final int compareTo(final SlaveInformation other) throws ClassCastException {
    // Only the IP decides the order, so two slaves with the same IP compare as equal whatever
    // their other fields are.
    return Utils.getIpComparator().compare(getIp(), other.getIp());
  }
}
