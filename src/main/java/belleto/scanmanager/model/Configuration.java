package belleto.scanmanager.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

	private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);

	private static final Configuration INSTANCE = new Configuration();

	private final Properties properties = new OrderedProperties();

	private final File file;

	private Configuration() {
		File tmpFile = null;
		try {
			final Enumeration<URL> resources = getClass().getClassLoader().getResources("configuration.properties");
			while (resources.hasMoreElements()) {
				final URL resource = resources.nextElement();
				LOGGER.debug("Loading from " + resource + "...");
				try (InputStream in = resource.openStream()) {
					properties.load(in);
				}
			}
			final URL resource = getClass().getResource("/configuration.properties");
			tmpFile = new File(URLDecoder.decode(resource.getFile(), "UTF-8"));
			LOGGER.debug("Loading from " + resource + "...");
			try (InputStream in = resource.openStream()) {
				properties.load(in);
			}
		} catch (final IOException e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.error("Exiting.");
			System.exit(-1);
		}
		file = tmpFile;
	}

	/**
	 * @return Unique instance of {@link Configuration}.
	 */
	public static Configuration getInstance() {
		return INSTANCE;
	}

	/**
	 * @param key The key of the property.
	 * @return The property with the key.
	 */
	public String getString(final String key) {
		return properties.getProperty(key);
	}

	/**
	 * @param key The key of the property.
	 * @return The integer property with the key.
	 */
	public int getInt(final String key) {
		return Integer.parseInt(properties.getProperty(key));
	}

	/**
	 * Set as a property the given value.
	 *
	 * @param key The key where associate the property to set.
	 * @param value The value to set.
	 */
	public void setString(final String key, final String value) {
		if (properties.getProperty(key) == null || !properties.getProperty(key).equals(value)) {
			properties.setProperty(key, value);
			try (OutputStream out = new FileOutputStream(file)) {
				LOGGER.debug("Saving to file " + file + "...");
				properties.store(out, null);
			} catch (final IOException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Updates version number in resource configuration.properties.
	 *
	 * @param newVersion The new version number.
	 * @throws IOException If an I/O error occurs while reading or writing the resource.
	 */
	public void updateVersion(final String newVersion) throws IOException {
		final Properties prop = new OrderedProperties();
		final URL resource = getClass().getResource("/configuration.properties");
		final File dest = new File(URLDecoder.decode(resource.getFile(), "UTF-8"));
		try (InputStream in = resource.openStream()) {
			prop.load(in);
		}

		try (final OutputStream out = new FileOutputStream(dest)) {
			prop.setProperty("version", newVersion);
			prop.store(out, null);
		}
	}
}
