package belleto.scanmanager.model;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Comparator;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.lf5.LogLevel;
import org.apache.log4j.lf5.LogLevelFormatException;

/**
 * Static helpers shared by the master and the slaves.
 */
public final class Utils {

	private static final int BYTE_MASK = 0xFF;

	private Utils() {
		// Nothing to do
	}

	/**
	 * @param bytes Four bytes, most significant first.
	 * @return The integer they hold.
	 */
	public static int toInt(final byte[] bytes) {
		int value = 0;
		for (final byte b : bytes) {
			value = (value << Byte.SIZE) | (b & BYTE_MASK);
		}
		return value;
	}

	/**
	 * @param value An integer.
	 * @return Its four bytes, most significant first.
	 */
	public static byte[] toArray(final int value) {
		return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	/**
	 * @param socket A connected socket.
	 * @return The hardware address of the interface holding the socket's local address.
	 * @throws AddressNotAccessibleException When that interface has no hardware address.
	 */
	public static String getMacAddress(final Socket socket) throws IOException, AddressNotAccessibleException {
		final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(socket.getLocalAddress());
		final byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
		if (mac == null || mac.length == 0) {
			throw new AddressNotAccessibleException("No hardware address for " + socket.getLocalAddress());
		}
		final StringBuilder builder = new StringBuilder();
		for (final byte b : mac) {
			builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02X", b));
		}
		return builder.toString();
	}

	/**
	 * @param command The command line.
	 * @return The started process.
	 */
	public static Process execute(final String command) throws IOException {
		return Runtime.getRuntime().exec(command);
	}

	/**
	 * @param text A token of an option line.
	 * @return True if the token is a number, as "-20" or "1.5".
	 */
	public static boolean isNumber(final String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return The file written by the first file appender of the root logger.
	 */
	public static File getLogFile() {
		final Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			final Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender) {
				return new File(((FileAppender) appender).getFile());
			}
		}
		return null;
	}

	/**
	 * @return The level of the root logger.
	 */
	public static LogLevel getLogLevel() {
		try {
			return LogLevel.valueOf(Logger.getRootLogger().getLevel().toString());
		} catch (final LogLevelFormatException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Compares two versions part by part, numerically: 1.10 is after 1.9.
	 *
	 * @return Negative, zero or positive as the first is before, equal to or after the second.
	 */
	public static int compareVersion(final String version1, final String version2) {
		final String[] parts1 = version1.split("\\.");
		final String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			final int compare = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}

	private static long versionPart(final String[] parts, final int index) {
		if (index >= parts.length) {
			return 0;
		}
		final String digits = parts[index].replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	/**
	 * @param ip A dotted quad, as "192.168.0.12".
	 * @return The address as one integer.
	 */
	public static int ipToInt(final String ip) {
		int value = 0;
		for (final String part : ip.split("\\.")) {
			value = (value << Byte.SIZE) | (Integer.parseInt(part.trim()) & BYTE_MASK);
		}
		return value;
	}

	/**
	 * @return A comparator of dotted quads in numeric order.
	 */
	public static Comparator<String> getIpComparator() {
		return (ip1, ip2) -> Integer.compareUnsigned(ipToInt(ip1), ipToInt(ip2));
	}
}
