package certa.vics;

/** The editor's version, shown in the About dialog and written into saved files. */
public class Version {
	public static String version = "1.0";
	public static String date = "2026-12-18";
}
