/*
 * Thrown when a descriptor is not well-formed or lacks a required part.
 */
package netx.jnlp;

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
