/*
 * Thrown when an application cannot be imported or launched; its message is the summary shown to
 * the user.
 */
package netx.jnlp;

public class LaunchException extends Exception {

	public LaunchException(String message) {
		super(message);
	}

	public LaunchException(JNLPFile file, Exception cause, String severity, String category, String summary,
			String description) {
		super(summary, cause);
	}
}
