/*
 * Builds messages of the form "file (line N): message", dropping the file part when it is null and
 * the line part when it is 0 or less. Every public constructor goes through the private one, which
 * also keeps the cause.
 */
package certa.vics.compiler;

/**
 * An error tied to a file (and line, when known). A wrapped SyntaxError is kept as the cause.
 */
public class ErrorInFile extends Exception {
	private static final long serialVersionUID = 1L;

	public final String file;
	/**
	 * 1-based line, 0 if unknown.
	 */
	public int line;

	public ErrorInFile(String msg) {
		this(null, 0, msg, null);
	}

	public ErrorInFile(String file, String msg) {
		this(file, 0, msg, null);
	}

	public ErrorInFile(String file, SyntaxError cause) {
		this(file, 0, cause.getMessage(), cause);
	}

	public ErrorInFile(String file, int line, String msg) {
		this(file, line, msg, null);
	}

	public ErrorInFile(String file, int line, SyntaxError cause) {
		this(file, line, cause.getMessage(), cause);
	}

	/**
	 * For a general exception the text is its simple class name plus its message when present,
	 * e.g. an internal NullPointerException without a message gives "Internal error:
	 * NullPointerException".
	 */
	public ErrorInFile(String file, int line, Exception cause, boolean internal) {
		this(file, line, (internal ? "Internal error: " : "") + cause.getClass().getSimpleName()
				+ (cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
	}

	private ErrorInFile(String file, int line, String msg, Throwable cause) {
		super(makeMessage(file, line, msg), cause);
		this.file = file;
		this.line = line;
	}

	private static String makeMessage(String file, int line, String msg) {
		String s = file != null ? file : "";
		if (line > 0)
			s += (s.length() > 0 ? " " : "") + "(line " + line + ")";
		return s.length() > 0 ? s + ": " + msg : msg;
	}
}
