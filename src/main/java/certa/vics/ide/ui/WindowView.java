/*
 * Represents one controller window in the menu editor: a panel with an LCD preview plus the
 * window's parameters, held in fields that the properties dialog writes directly. updateView
 * redraws the preview from those fields, and load, loadFromJson and the dialog call it after
 * changing them; updateBorder marks selection and focus. Navigation links are derived from the
 * owning group and position, not stored. The same fields are converted to and from a compiled
 * Window (load, compile) and JSON (saveToJson, loadFromJson), with spaces in texts written as '_'
 * in source form.
 */
package certa.vics.ide.ui;

import certa.vics.compiler.Program;
import certa.vics.compiler.StringList;
import certa.vics.compiler.Variable;
import certa.vics.compiler.Window;
import certa.vics.compiler.Window.WindowType;
import certa.vics.compiler.WindowString;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;
import certa.vics.lcd.LcdDisplay;
import certa.vics.lcd.LcdFont;
import certa.vics.lcd.fonts.Cyrillic5x8;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view of one controller window (an 8x2 LCD screen) in the menu editor.
 */
public class WindowView extends JPanel {
	private static final long serialVersionUID = 1L;

	/** LCD geometry of the controller display */
	public static class LcdSettings {
		public final LcdFont font;
		public final int columnsCount;
		public final int rowsCount;

		LcdSettings(LcdFont font, int columnsCount, int rowsCount) {
			this.font = font;
			this.columnsCount = columnsCount;
			this.rowsCount = rowsCount;
		}
	}

	/** Read before any program exists (IdeUtils.createLcd), so it holds the device defaults */
	public static final LcdSettings LCD = new LcdSettings(new Cyrillic5x8(), 8, 2);

	/**
	 * Owner that receives mouse presses and holds the selection, the focused window and the key
	 * slots.
	 */
	final UiEditor editor;
	final LcdDisplay lcd;
	/**
	 * Filled by cellSize() on first use and shared by all views.
	 */
	private static Dimension cellSize;

	/** Size of every window view: the LCD and a 3-pixel border */
	static Dimension cellSize() {
		if (cellSize == null) {
			LcdDisplay l = IdeUtils.createLcd(null, null);
			l.setBorder(null);
			Dimension d = l.getPreferredSize();
			// Three pixels per side, matching updateBorder, whose line and empty borders always
			// add up to 3.
			cellSize = new Dimension(d.width + 6, d.height + 6);
		}
		return cellSize;
	}

	/** Name of the compiled window */
	String name;
	/**
	 * STATIC and a schedule of 1 are also the values loadFromJson falls back to.
	 */
	WindowType type = WindowType.STATIC;
	/** Texts with spaces ('_' of the sources replaced) */
	String title = "", text = "";
	/**
	 * References by definition and index; null means no variable, the same as the dialog's "none"
	 * choice.
	 */
	VariableRef var, titleVar, visible;
	/** Replacement strings of dispText and editText windows */
	StringList strings;
	/**
	 * Schedule starts at 1, the lowest number the dialog offers.
	 */
	int digits, titleDigits, min, max, level, schedule = 1;

	/**
	 * Group holding this view; the link getters need it set.
	 */
	GroupView group;
	/** Index in the group */
	public int position;
	/** Submenu entered by the down link, or null */
	GroupView subGroup;

	WindowView(UiEditor editor, String name) {
		super(new BorderLayout());
		this.editor = editor;
		this.name = name;
		lcd = IdeUtils.createLcd(new Color(0xB8E070), Color.BLACK);
		lcd.setBorder(null);
		add(lcd, BorderLayout.CENTER);
		// Registered on both the LCD and the panel, so a press on the border area also reaches the
		// editor.
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				WindowView.this.editor.windowPressed(WindowView.this, e);
			}
		};
		lcd.addMouseListener(ma);
		addMouseListener(ma);
		updateView();
		updateBorder();
	}

	/**
	 * Neighbours come from the group's list; at either end the link is null, e.g. position 0 has
	 * no left link.
	 */
	public WindowView getLeftLink() {
		return position > 0 ? group.windows.get(position - 1) : null;
	}

	public WindowView getRightLink() {
		return position < group.windows.size() - 1 ? group.windows.get(position + 1) : null;
	}

	/**
	 * The window the group hangs under, as stored in the group.
	 */
	public WindowView getUpLink() {
		return group.parent;
	}

	/**
	 * Null without a submenu or when the submenu has no windows.
	 */
	public WindowView getDownLink() {
		return subGroup != null && !subGroup.windows.isEmpty() ? subGroup.windows.get(0) : null;
	}

	public GroupView getParentGroup() {
		return group;
	}

	/**
	 * A submenu hangs on a window that may link down and has none yet. Password windows are left
	 * out although Window.canLinkDown allows them: their record and source block keep no down link.
	 */
	public boolean canInsertGroup() {
		return subGroup == null && canHaveSubMenu(type);
	}

	static boolean canHaveSubMenu(WindowType t) {
		return t == WindowType.STATIC || t == WindowType.DISP_NUM || t == WindowType.DISP_TEXT;
	}

	/**
	 * Table edit uses its first line for the title variable instead.
	 */
	static boolean hasTitle(WindowType t) {
		return t != WindowType.TABLEEDIT;
	}

	static boolean hasText(WindowType t) {
		return t == WindowType.STATIC || t == WindowType.SCHEDULE || t == WindowType.ARCHIVE;
	}

	static boolean hasStrings(WindowType t) {
		return t == WindowType.DISP_TEXT || t == WindowType.EDIT_TEXT;
	}

	/** The window writes its variable */
	boolean isEdit() {
		return isEditType(type);
	}

	static boolean isEditType(WindowType t) {
		return t == WindowType.EDIT_NUM || t == WindowType.EDIT_TEXT || 
				t == WindowType.INST_EDIT || t == WindowType.TABLEEDIT;
	}

	//----------------------------------------------------------------------------
	// Preview

	/**
	 * Writes two text lines into an LCD chars buffer, padded with spaces and clipped to its
	 * width.
	 */
	public static void buildTextPreview(char[][] buf, String line1, String line2) {
		// Buffer rows beyond the two lines keep their content, and a null line prints as blanks.
		String[] lines = { line1, line2 };
		for (int r = 0; r < buf.length && r < lines.length; r++) {
			String s = lines[r] != null ? lines[r] : "";
			for (int c = 0; c < buf[r].length; c++)
				buf[r][c] = c < s.length() ? s.charAt(c) : ' ';
		}
	}

	/**
	 * Pads on the left to LCD.columnsCount, e.g. "0.00" becomes four spaces then "0.00"; longer
	 * strings stay whole and buildTextPreview clips them.
	 */
	private static String rightAlign(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < LCD.columnsCount; i++)
			sb.append(' ');
		return sb.append(s).toString();
	}

	/**
	 * Gives a zero in the variable's format: "0" for bool and int, "0.00" for a float with digits
	 * 2, and empty without a variable.
	 */
	private String numberSample(VariableRef v, int digits) {
		if (v == null)
			return "";
		if (v.type() == Variable.TYPE_BOOL)
			return rightAlign("0");
		String s = "0";
		if (v.type() == Variable.TYPE_FLOAT && digits > 0) {
			s += ".";
			for (int i = 0; i < digits; i++)
				s += "0";
		}
		return rightAlign(s);
	}

	void updateView() {
		String line1 = title, line2 = "";
		if (hasText(type)) {
			line2 = text;
		} else if (hasStrings(type)) {
			if (!StringList.isEmpty(strings))
				line2 = rightAlign(sourceToText(strings.Strings.get(0).getSource()));
		} else if (type == WindowType.PASSWORD) {
			line2 = rightAlign("****");
		} else if (type == WindowType.TABLEEDIT) {
			line1 = numberSample(titleVar, titleDigits);
			line2 = numberSample(var, digits);
		} else {
			line2 = numberSample(var, digits);
		}
		buildTextPreview(lcd.getCharsBuffer(), line1, line2);
		lcd.repaint();
		setToolTipText(name + " (" + type + ")");
		lcd.setToolTipText(getToolTipText());
	}

	void updateBorder() {
		boolean selected = editor.selectedWindows.contains(this);
		Color c = selected ? SystemColor.textHighlight : SystemColor.controlShadow;
		// Focus gives a 3-pixel line, selection 2 and otherwise 1; the empty border pads to 3, so
		// the view never changes size.
		int w = editor.focusedWindow == this ? 3 : selected ? 2 : 1;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(c, w), 
				BorderFactory.createEmptyBorder(3 - w, 3 - w, 3 - w, 3 - w)));
	}

	//----------------------------------------------------------------------------
	// Compiled program and clipboard

	static String sourceToText(String src) {
		// Sources carry '_' where the LCD shows a space, e.g. "a_b" shows as "a b" and
		// textToSource turns it back into "a_b".
		return src.replace('_', ' ');
	}

	static String textToSource(String text) {
		return text.replace(' ', '_');
	}

	/** Loads the parameters of a compiled window; the links are set by UiEditor */
	void load(Window w, Program prg, VariablesEditor ved) {
		type = w.type;
		title = w.title != null ? sourceToText(w.title.getSource()) : "";
		text = w.text != null ? sourceToText(w.text.getSource()) : "";
		// Copies the compiled strings into a new StringList owned by this view.
		strings = w.strings != null ? new StringList(w.strings, prg) : null;
		var = ved.makeRef(w.var);
		titleVar = ved.makeRef(w.titleVar);
		visible = ved.makeRef(w.visible);
		digits = w.digits;
		titleDigits = w.titleDigits;
		min = w.min;
		max = w.max;
		level = w.level;
		schedule = w.schedule;
		updateView();
	}

	/** Builds the compiled window; links are set by UiEditor */
	Window compile(Program prg) throws Exception {
		// Title and text are built even for types that do not show them; 8 is the LCD width.
		Window w = new Window(type, name, prg);
		w.title = new WindowString(textToSource(title), prg.device.FONT, 8);
		w.text = new WindowString(textToSource(text), prg.device.FONT, 8);
		if (hasStrings(type)) {
			// A strings type always gets a list, created empty if needed, and registers it with
			// the program.
			if (strings == null)
				strings = new StringList((StringList) null, prg);
			prg.registerStrings(strings);
			w.strings = strings;
		}
		w.var = var != null ? var.getCompiledVar() : null;
		w.titleVar = titleVar != null ? titleVar.getCompiledVar() : null;
		w.visible = visible != null ? visible.getCompiledVar() : null;
		w.digits = digits;
		w.titleDigits = titleDigits;
		w.min = min;
		w.max = max;
		w.setPwdLevel(level);
		w.schedule = schedule;
		return w;
	}

	static final String JSON_TYPE = "type", JSON_TITLE = "title", JSON_TEXT = "text", 
			JSON_VAR = "var", JSON_TITLE_VAR = "titlevar", JSON_VISIBLE = "visible", 
			JSON_STRINGS = "strings", JSON_DIGITS = "digits", JSON_TITLE_DIGITS = "titledigits", 
			JSON_MIN = "min", JSON_MAX = "max", JSON_LEVEL = "level", JSON_SCHEDULE = "schedindex";

	static String refName(VariableRef r) {
		return r != null ? r.toString() : null;
	}

	JSONObject saveToJson() {
		JSONObject jso = new JSONObject();
		// putOpt leaves out null references, so an absent key means no variable; strings are
		// written only when present.
		jso.put(JSON_TYPE, type.toString());
		jso.put(JSON_TITLE, title);
		jso.put(JSON_TEXT, text);
		jso.putOpt(JSON_VAR, refName(var));
		jso.putOpt(JSON_TITLE_VAR, refName(titleVar));
		jso.putOpt(JSON_VISIBLE, refName(visible));
		if (strings != null) {
			JSONArray jsa = new JSONArray();
			strings.saveToJSON(jsa);
			jso.put(JSON_STRINGS, jsa);
		}
		jso.put(JSON_DIGITS, digits);
		jso.put(JSON_TITLE_DIGITS, titleDigits);
		jso.put(JSON_MIN, min);
		jso.put(JSON_MAX, max);
		jso.put(JSON_LEVEL, level);
		jso.put(JSON_SCHEDULE, schedule);
		return jso;
	}

	/** Variables are looked up through the variables editor's current rename map */
	void loadFromJson(JSONObject jso, Program prg, VariablesEditor ved) {
		// getString throws when the type key is missing, and a null result from fromString falls
		// back to STATIC.
		WindowType t = WindowType.fromString(jso.getString(JSON_TYPE));
		type = t != null ? t : WindowType.STATIC;
		title = jso.optString(JSON_TITLE);
		text = jso.optString(JSON_TEXT);
		var = locateRef(jso.optString(JSON_VAR, null), ved);
		titleVar = locateRef(jso.optString(JSON_TITLE_VAR, null), ved);
		visible = locateRef(jso.optString(JSON_VISIBLE, null), ved);
		JSONArray jsa = jso.optJSONArray(JSON_STRINGS);
		strings = jsa != null ? new StringList(jsa, prg) : null;
		// Missing numbers read as 0 and a missing schedule as 1, as in a new view.
		digits = jso.optInt(JSON_DIGITS);
		titleDigits = jso.optInt(JSON_TITLE_DIGITS);
		min = jso.optInt(JSON_MIN);
		max = jso.optInt(JSON_MAX);
		level = jso.optInt(JSON_LEVEL);
		schedule = jso.optInt(JSON_SCHEDULE, 1);
		updateView();
	}

	private static VariableRef locateRef(String name, VariablesEditor ved) {
		// A null name means no reference; otherwise the variables editor resolves the full name
		// that refName wrote.
		return name != null ? ved.locateVar(name) : null;
	}

	/** Lines of the strings list with spaces, for StringsEditor */
	ArrayList<String> getStringLines() {
		// A fresh list on each call, empty when the view has no strings.
		ArrayList<String> lines = new ArrayList<String>();
		if (strings != null)
			for (WindowString ws : strings.Strings)
				lines.add(sourceToText(ws.getSource()));
		return lines;
	}
}
