/*
 * Shows HTML help pages in frames, one per help folder, cached in a static map so a later request
 * for the same folder re-shows the existing window. The constructor loads
 * help/<folder>/contents.html and rewrites image sources to the folder's resource URL. It can also
 * add a checkbox whose state is saved to the IDE properties under the given key. One HTMLEditorKit
 * with shared style rules is created lazily and reused by every window.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HelpWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by folder only, so the title and property key of later calls are ignored once a window
	 * exists.
	 */
	static HashMap<String, HelpWindow> windows = new HashMap<String, HelpWindow>();
	private JEditorPane htmlPane;
	static HTMLEditorKit kit;

	static void showHelp(String folder, String title, String propKey) {
		HelpWindow w = windows.get(folder);
		if (w == null) {
			w = new HelpWindow(title, propKey, folder);
			windows.put(folder, w);
		}
		w.setVisible(true);
		w.setExtendedState(JFrame.NORMAL);

		// Size and position are reset on every call. On a 1920x1080 screen the window is 940x918,
		// placed at (490, 81).
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int width = 940;
		w.setSize(width, dim.height * 85 / 100);
		w.setLocation(dim.width/2 - w.getWidth()/2, dim.height/2 - w.getHeight()/2);
		w.toFront();
	}

	public HelpWindow(String title, final String checkKey, String folder) {
		super(title);
		// Hiding instead of disposing keeps the cached instance reusable.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		// Excluded from application modality, so help stays usable while a modal dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setMinimumSize(new Dimension(300, 200));

		if (checkKey != null) {
			final JCheckBox chkShow = new JCheckBox("Показывать это окно при запуске программы");
			chkShow.setFocusable(false);
			chkShow.setSelected(Main.props.getBool(checkKey, true));
			chkShow.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					Main.props.saveBool(checkKey, chkShow.isSelected());
				}
			});
			add(chkShow, BorderLayout.SOUTH);
		}

		if (kit == null) {
			kit = new HTMLEditorKit();
			initCSS(kit);
		}
		htmlPane = new JEditorPane("text/html", "");
		htmlPane.setEditable(false);
		htmlPane.setEditorKit(kit);
		JScrollPane docView = new JScrollPane(htmlPane);
		docView.setPreferredSize(new Dimension(550, 500));
		add(docView, BorderLayout.CENTER);

		folder = "help/" + folder;
		String contents = Utils.loadStringFromFile(folder + "/contents.html");
		if (contents != null) {
			// The prefix is the URL of contents.html with that file name removed, so "<img
			// src='a.png'" points to a.png in the same folder. Only single-quoted sources are
			// rewritten.
			String imgPrefix = "<img src='" + Utils.getResource(folder + "/contents.html").toString().replace("contents.html", "");
			contents = contents.replace("<img src='", imgPrefix);

			// Each window gets its own document from the shared kit, which carries the rules set
			// in initCSS.
			Document doc = kit.createDefaultDocument();
			htmlPane.setDocument(doc);
			htmlPane.setText(contents);
			// Moving the caret to 0 shows the page from its top.
			htmlPane.setCaretPosition(0);
		}
	}

	private void initCSS(HTMLEditorKit kit) {
		StyleSheet styleSheet = kit.getStyleSheet();
		styleSheet.addRule("body { color:#000; font-family:times; margin: 10px; }");
		styleSheet.addRule("h1 { color: black; }");
		styleSheet.addRule("ul { list-style-type: none; }");
	}
}
