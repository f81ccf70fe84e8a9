/*
 * A checked exception that carries only a message.
 */
package belleto.scanmanager.model;

public class AddressNotAccessibleException extends Exception {

	private static final long serialVersionUID = -1381633092029482206L;

	public AddressNotAccessibleException(final String message) {
		super(message);
	}
}
