package belleto.scanmanager.model.events;

import java.util.EventListener;

import org.apache.log4j.lf5.LogLevel;

/**
 * Listens to the {@link belleto.scanmanager.model.Master}.
 */
public interface MasterListener extends EventListener {

	/** The master starts a new scan: every slave is forgotten. */
	void slavesCleared();

	/** A slave joined; the data is {options, version}. */
	void newSlave(MasterEvent evt);

	/** A slave left. */
	void slaveQuit(MasterEvent evt);

	/** A snapshot arrived; the data is its file, relative to the snapshot folder. */
	void snapshotSuccess(MasterEvent evt);

	/** A snapshot failed; the data is the error message. */
	void snapshotError(MasterEvent evt);

	/** The snapshots shown were trashed. */
	void snapshotsCleared();

	/** A stream failed; the data is the error message. */
	void streamError(MasterEvent evt);

	/** A slave's log arrived; the data is its bytes. */
	void log(MasterEvent evt, LogLevel level);

	/** A log level change failed; the data is the error message. */
	void logLevelError(MasterEvent evt);

	/** A log level changed; the data is the new level. */
	void logLevelSuccess(MasterEvent evt);

	/** A slave took new options; the data is the options. */
	void options(MasterEvent evt);

	/** A file was added to a saved zip; the data is {done, total}. */
	void fileSaved(MasterEvent evt);
}
