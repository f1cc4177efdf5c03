package certa.vics.compiler;

/**
 * An error in the source text or in a device file. Program wraps it into ErrorInFile with the
 * file name and line.
 */
public class SyntaxError extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 1-based source line, 0 if unknown (then the current parse line is used).
	 */
	public int line = 0;

	public SyntaxError(String msg) {
		super(msg);
	}
}
