/*
 * Shows one numbered text field per LCD line above a live LCD preview, and each field change
 * redraws every line on it. LcdFilter holds each field to the characters isMapped accepts and to
 * at most columns of them. The static entry points build a new dialog, show it, dispose it and,
 * only on OK, replace the caller's list with the field texts. Cancel or Escape leaves the list
 * unchanged.
 */
package certa.vics.ide.ui;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Editor of fixed-width LCD text lines with a live LCD preview. Only characters the font can show
 * are accepted; '_' is refused, because it stands for a space in the sources.
 */
public class StringsEditor extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Maximum characters per line, also used as the LCD preview width.
	 */
	final int columns;
	final LcdFont font;
	final ArrayList<JTextField> fields = new ArrayList<JTextField>();
	final JPanel pnlLines;
	final LcdDisplay lcd;
	/**
	 * Only the OK handler sets this; Cancel, Escape and closing the window leave it false.
	 */
	boolean okPressed;
	/**
	 * Row count the LCD was last sized to. It starts at 0, so the first updatePreview call always
	 * sizes the LCD, and later calls resize only when lines are added or removed.
	 */
	int shownRows;

	/**
	 * Edits one line; returns the new text, or null on cancel.
	 */
	public static String editString(String text, int columns, LcdFont font, String title, Component owner) {
		// A null text is edited as an empty line, and the dialog has neither the centre button nor
		// the add and remove buttons.
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(text != null ? text : "");
		if (editStrings(lines, false, false, columns, font, title, owner))
			return lines.get(0);
		return null;
	}

	/**
	 * Edits the lines in place and returns true on OK.
	 * @param center offer a button that centres the lines
	 * @param resizable lines may be added and removed (at least one is kept)
	 */
	public static boolean editStrings(List<String> lines, boolean center, boolean resizable, int columns, 
			LcdFont font, String title, Component owner) {
		StringsEditor dlg = new StringsEditor(lines, center, resizable, columns, font, title);
		Main.setDlgLocation(dlg, owner, -1, -1);
		// setVisible blocks until the dialog is hidden; the field texts can still be read after
		// dispose.
		dlg.setVisible(true);
		dlg.dispose();
		if (!dlg.okPressed)
			return false;
		// The whole list is replaced, so with resizable the caller may get back more or fewer
		// lines than it passed in.
		lines.clear();
		for (JTextField tf : dlg.fields)
			lines.add(tf.getText());
		return true;
	}

	/** Whether the text may hold c: the font shows it, and it is not '_' */
	static boolean isMapped(LcdFont font, char c) {
		// The underscore is refused before the font is asked, even when the font can display it.
		return c != '_' && font.canDisplay(c);
	}

	StringsEditor(List<String> lines, boolean center, boolean resizable, int columns, LcdFont font, String title) {
		super(MainFrame.instance, title);
		this.columns = columns;
		this.font = font;

		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed = true;
				setVisible(false);
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[][grow][nogrid]"));

		lcd = IdeUtils.createLcd(new Color(0xB8E070), Color.BLACK);
		lcd.setLcdFont(font);
		pane.add(lcd, "alignx center, wrap");

		pnlLines = new JPanel(new MigLayout("insets 0", "[right][]", ""));
		pane.add(pnlLines, "alignx center, wrap");
		for (String s : lines)
			addLine(s);
		// An empty input list still gets one line, so there is always at least one field.
		if (fields.isEmpty())
			addLine("");

		JButton btn;
		if (center) {
			btn = new JButton("По центру");
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					centerLines();
				}
			});
			pane.add(btn, "");
		}
		if (resizable) {
			btn = new JButton("Добавить строку");
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The new empty field takes focus, the preview gains a row, and pack grows the
					// dialog to fit it.
					addLine("").requestFocusInWindow();
					updatePreview();
					pack();
				}
			});
			pane.add(btn, "");
			btn = new JButton("Удалить строку");
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeLine();
				}
			});
			pane.add(btn, "");
		}

		btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		getRootPane().setDefaultButton(btn);
		getRootPane().registerKeyboardAction(cancel, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		updatePreview();
		pack();
		setResizable(false);
	}

	JTextField addLine(String text) {
		// The field is sized to columns + 1 character widths, but the filter keeps the text to
		// columns characters.
		final JTextField tf = new JTextField(columns + 1);
		tf.setFont(new Font(Font.MONOSPACED, Font.PLAIN, tf.getFont().getSize() + 2));
		((AbstractDocument) tf.getDocument()).setDocumentFilter(new LcdFilter());
		// The filter is installed before this call, so the initial text is filtered too: an
		// underscore is dropped and an over-long text is cut at columns.
		tf.setText(text);
		// The listener is added after setText, so loading the initial text does not redraw the
		// preview; the constructor calls updatePreview once at the end.
		tf.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { updatePreview(); }
			public void removeUpdate(DocumentEvent e) { updatePreview(); }
			public void changedUpdate(DocumentEvent e) { updatePreview(); }
		});
		// The label number comes from the count before the field is added, so the labels read 1,
		// 2, 3 and so on.
		pnlLines.add(new JLabel((fields.size() + 1) + ":"), "");
		pnlLines.add(tf, "wrap");
		fields.add(tf);
		return tf;
	}

	void removeLine() {
		if (fields.size() > 1) {
			// Each line adds a label and then a field at the end of the panel, so removing the
			// last two components drops the last line. With one line left, nothing happens.
			int n = pnlLines.getComponentCount();
			pnlLines.remove(n - 1);
			pnlLines.remove(n - 2);
			fields.remove(fields.size() - 1);
			updatePreview();
			pack();
		}
	}

	void centerLines() {
		for (JTextField tf : fields) {
			// The text is trimmed, then padded on the left with half the free space, rounded down.
			// For example, with columns 16 and "HELLO" the padding is (16 - 5) / 2 = 5 spaces. A
			// text at or over the width gets no padding, and setText passes through the filter.
			String s = tf.getText().trim();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < (columns - s.length()) / 2; i++)
				sb.append(' ');
			tf.setText(sb.append(s).toString());
		}
	}

	void updatePreview() {
		if (shownRows != fields.size()) {
			shownRows = fields.size();
			lcd.setLcdSize(columns, shownRows);
		}
		for (int i = 0; i < fields.size(); i++)
			lcd.setText(i, fields.get(i).getText());
		lcd.repaint();
	}

	/** Drops characters the font cannot show and keeps the text within the columns */
	class LcdFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) 
				throws BadLocationException {
			// Typed input arrives as an insert with nothing replaced, so routing it through
			// replace filters typing and pasting the same way.
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) 
				throws BadLocationException {
			StringBuilder sb = new StringBuilder();
			if (text != null)
				for (char c : text.toCharArray())
					if (isMapped(font, c))
						sb.append(c);
			// Room is the width minus the text that stays outside the replaced range. For example,
			// with columns 16, a document of 14 characters, 2 of them selected and 5 characters
			// pasted, room is 16 - 12 = 4 and only 4 are kept. The length is clamped at zero so
			// setLength never gets a negative value.
			int room = columns - (fb.getDocument().getLength() - length);
			if (sb.length() > room)
				sb.setLength(Math.max(room, 0));
			super.replace(fb, offset, length, sb.toString(), attrs);
		}
	}
}
