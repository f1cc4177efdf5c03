package certa.vics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Static helpers: numbers, file names, bundled resources (looked up from the classpath root)
 * and error reporting.
 */
public class Utils {
	/** The working folder: default of the file dialogs and the place of flash_data.dump. */
	public static String RootDir = new File(System.getProperty("user.dir")).getAbsolutePath();

	/** Icons lie in this resource folder. */
	static final String ICONS_DIR = "icons/";

	public static boolean strEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Shortest text of the number, always with '.', without a trailing ".0". */
	public static String numToString(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return Double.toString(value);
	}

	public static int Round(double value) {
		return (int) Math.round(value);
	}

	/** Fixed number of decimals, always with '.'. */
	public static String FormatDouble(double value, int digits) {
		return String.format(Locale.ROOT, "%." + Math.max(digits, 0) + "f", value);
	}

	public static int StringToIntDef(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	/** Drops a trailing "." + ext, e.g. ("/p/a.html", "html") gives "/p/a". */
	public static String clearFileExt(String path, String ext) {
		String suffix = "." + ext;
		if (path.toLowerCase().endsWith(suffix.toLowerCase()))
			return path.substring(0, path.length() - suffix.length());
		return path;
	}

	/** A bundled resource, or null when there is none of that name. */
	public static URL getResource(String name) {
		return Utils.class.getClassLoader().getResource(name);
	}

	public static InputStream getResourceStream(String name) {
		return Utils.class.getClassLoader().getResourceAsStream(name);
	}

	/** A bundled text resource in UTF-8, or null when there is none of that name. */
	public static String loadStringFromFile(String name) {
		try (InputStream in = getResourceStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e) {
			ProcessException(e, false);
			return null;
		}
	}

	public static ImageIcon loadImageIcon(String name) {
		URL url = getResource(ICONS_DIR + name);
		if (url == null) {
			System.err.println("Icon not found: " + name);
			return null;
		}
		return new ImageIcon(url);
	}

	public static void ProcessException(Throwable e, boolean show) {
		ProcessException(e, null, show);
	}

	/** Logs the exception; with show, also tells the user, and the program goes on. */
	public static void ProcessException(Throwable e, String where, boolean show) {
		if (where != null)
			System.err.println(where + ":");
		e.printStackTrace();
		if (show && !java.awt.GraphicsEnvironment.isHeadless()) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String msg = (where != null ? where + "\n" : "") + sw;
			Runnable r = () -> JOptionPane.showMessageDialog(null, msg, "Ошибка",
					JOptionPane.ERROR_MESSAGE);
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
	}
}
