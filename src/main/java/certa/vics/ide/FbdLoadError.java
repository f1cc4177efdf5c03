package certa.vics.ide;

/**
 * A saved or pasted program part that cannot be loaded; the message is shown to the user.
 */
public class FbdLoadError extends Exception {
	private static final long serialVersionUID = 1L;

	public FbdLoadError(String message) {
		super(message);
	}

	public FbdLoadError(String message, Throwable cause) {
		super(message, cause);
	}
}
