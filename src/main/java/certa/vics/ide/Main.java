/*
 * Entry point of the IDE. main stores the command-line arguments and schedules run on the Swing
 * event thread. run sets the system look and feel, adopts the platform double-click interval,
 * creates and shows the main frame, and opens the file named by the first argument if one is
 * given. The class also holds the shared properties file and a dialog-placement helper.
 */
package certa.vics.ide;

import certa.vics.PropertiesFile;
import certa.vics.Utils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main implements Runnable {
	public static final PropertiesFile props = new PropertiesFile("ide.properties");
	/**
	 * Defaults to 400 ms. At startup it is replaced by the desktop multi-click interval only if
	 * that value lies between 100 and 1000.
	 */
	public static int DOUBLE_CLICK_TIME = 400;

	static final String PROP_VERT_SPLIT = "main.vsplit", PROP_HOR_SPLIT = "main.hsplit";
	static final String PROP_QUICKSTART = "main.quickstart";
	static String[] params;

	/**
	 * A negative coordinate means the dialog is centred on its owner. Otherwise it is shifted so
	 * its right and bottom edges stay inside the main frame, but never below 0. With the frame at
	 * (0, 0) and 1000 wide, a 300-wide dialog asked for x 900 moves to 700.
	 */
	public static void setDlgLocation(JDialog dialog, Component owner, int screenX, int screenY) {
		if (screenX >= 0 && screenY >= 0) {
			int w = dialog.getWidth();
			int h = dialog.getHeight();

			Rectangle r = MainFrame.instance.getBounds();
			if (screenX + w > r.x + r.width) {
				screenX = Math.max(r.x + r.width - w, 0);
			}
			if (screenY + h > r.y + r.height) {
				screenY = Math.max(r.y + r.height - h, 0);
			}

			dialog.setLocation(screenX, screenY);
		} else {
			dialog.setLocationRelativeTo(owner);
		}
	}

	@Override
	public void run() {
		try {
			boolean setLAF = true;
			if (setLAF) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
			if (obj instanceof Integer) {
				int i = (Integer) obj;
				if (i >= 100 && i <= 1000) {
					DOUBLE_CLICK_TIME = i;
				}
			}
			new MainFrame();
			MainFrame.instance.setVisible(true);
			if (params.length > 0) {
				MainFrame.instance.loadVics(new File(params[0]));
			}
		} catch (Throwable e) {
			// Any startup failure, including from the look-and-feel call or opening the file, goes
			// to ProcessException with the flag set.
			Utils.ProcessException(e, true);
		}
	}

	public static void main(String[] args) {
		params = args;

		SwingUtilities.invokeLater(new Main());
	}
}
