package belleto.scanmanager.model.events;

import java.util.EventObject;

/**
 * An event of the {@link belleto.scanmanager.model.Master} about one slave.
 */
public class MasterEvent extends EventObject {

	private static final long serialVersionUID = -4245536317549591373L;

	/** The slave's name. */
	private final String name;

	/** The slave's IP address. */
	private final String ip;

	/** The data of the event; its type depends on the event. */
	private final transient Object data;

	/**
	 * @param source The master.
	 * @param theName The slave's name.
	 * @param theIp The slave's IP address.
	 * @param theData The data of the event.
	 */
	public MasterEvent(final Object source, final String theName, final String theIp, final Object theData) {
		super(source);
		name = theName;
		ip = theIp;
		data = theData;
	}

	public final String getName() {
		return name;
	}

	public final String getIp() {
		return ip;
	}

	public final Object getData() {
		return data;
	}
}
