package belleto.scanmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Runs the programs of the tests as the stand-in rig does (stubs/rig.sh): each in a folder of its
 * own under the folder that "stubs/rig.sh test" names in SCANRIG, a slave in the network
 * namespace of its own.
 */
public final class Rig {

	public static final File ROOT = new File(System.getProperty("basedir", "."));
	private static final String HOME = System.getenv("SCANRIG");

	private Rig() {
	}

	/** @return True when the tests run in the rig. */
	public static boolean available() {
		return HOME != null;
	}

	/** @return A folder of the tests' rig. */
	public static File folder(final String name) {
		return new File(HOME, name);
	}

	/** Prepares the folder of a program: its settings, slave.sh. */
	public static File prepare(final String name) throws IOException, InterruptedException {
		final File dir = folder(name);
		run(ROOT, "sh", new File(ROOT, "stubs/rig.sh").getPath(), "prepare", dir.getPath());
		return dir;
	}

	/**
	 * Starts a Java program in a folder, with that folder's settings; in a network namespace
	 * when one is given.
	 */
	public static Process start(final String namespace, final File dir, final String... mainAndArgs) throws IOException {
		final List<String> command = new ArrayList<>();
		if (namespace != null) {
			command.addAll(Arrays.asList("ip", "netns", "exec", namespace));
		}
		command.addAll(Arrays.asList("java", "-cp", new File(dir, "conf") + File.pathSeparator + classPath()));
		command.addAll(Arrays.asList(mainAndArgs));
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.log")).start();
	}

	/** Ends every program left in a namespace. */
	public static void stop(final String namespace) throws IOException, InterruptedException {
		run(ROOT, "sh", "-c", "ip netns pids " + namespace + " | xargs -r kill");
	}

	public static void run(final File dir, final String... command) throws IOException, InterruptedException {
		final Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("Failed: " + String.join(" ", command));
		}
	}

	/** The tests' class path without the settings folder of the tests' own program. */
	private static String classPath() {
		return Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
				.filter(entry -> !entry.endsWith(File.separator + "conf")).collect(Collectors.joining(File.pathSeparator));
	}

	/** Waits until the condition holds, up to a minute. */
	public static boolean await(final BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}
}
