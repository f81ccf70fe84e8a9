package belleto.scanmanager.model.update;

/**
 * The master's update at start, as the launcher runs it, in a program of its own: its exit code
 * is 0 when it updated.
 */
public final class MasterUpdateRun {

	private MasterUpdateRun() {
	}

	public static void main(final String[] args) {
		System.exit(new MasterUpdater().update() ? 0 : 1);
	}
}
