/*
 * Holds settings in a Properties object that is read once from a file under Utils.RootDir, if that
 * file exists. Getters return the given default for a missing key, and every save call sets the
 * key and then rewrites the whole file. Read and write errors are only logged, so the in-memory
 * values stay as they are.
 */
package certa.vics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Persistent settings in a .properties file in Utils.RootDir; every save writes the file. */
public class PropertiesFile {
	private final File file;
	private final Properties props = new Properties();

	public PropertiesFile(String fileName) {
		file = new File(Utils.RootDir, fileName);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
			catch (IOException e) {
				Utils.ProcessException(e, false);
			}
		}
	}

	public String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	public int getInt(String key, int def) {
		return Utils.StringToIntDef(props.getProperty(key), def);
	}

	public boolean getBool(String key, boolean def) {
		String s = props.getProperty(key);
		// Boolean.parseBoolean is true only for "true" in any case, so any other stored text reads
		// as false, not as the default.
		return s == null ? def : Boolean.parseBoolean(s.trim());
	}

	public void saveString(String key, String value) {
		props.setProperty(key, value);
		save();
	}

	public void saveInt(String key, int value) {
		saveString(key, Integer.toString(value));
	}

	public void saveBool(String key, boolean value) {
		saveString(key, Boolean.toString(value));
	}

	private void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		catch (IOException e) {
			Utils.ProcessException(e, false);
		}
	}
}
