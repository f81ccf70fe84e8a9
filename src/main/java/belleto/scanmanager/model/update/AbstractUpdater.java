/*
 * Base for updaters: subclasses implement update and computePlan, and share mergeConfigurations,
 * which folds a patch's properties into an existing properties file on disk.
 */
package belleto.scanmanager.model.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Properties;

public abstract class AbstractUpdater {

	public abstract boolean update();
	
	protected abstract Collection<String> computePlan(final File archive) throws FileNotFoundException, IOException, NoSuchAlgorithmException, DigestException, ClassNotFoundException;

	/**
	 * Loads the patch first and the current file second, so existing values win for shared keys
	 * while keys only in the patch are added. Only version is then forced back to the patch's
	 * value, or "" if the patch has none. The file must already exist, since it is read before
	 * being rewritten, and comments in it are not kept by store.
	 */
	protected void mergeConfigurations(final InputStream patchIn, final String filename) throws IOException {
		final Properties properties = new Properties();
		properties.load(patchIn);

		String version = properties.getProperty("version");
		version = version == null ? "" : version;

		try(final InputStream currentIn = new FileInputStream(new File(filename))) {
			properties.load(currentIn);
		}

		properties.setProperty("version", version);

		try(final OutputStream out = new FileOutputStream(filename)) {
			properties.store(out, null);
		}
	}
}
