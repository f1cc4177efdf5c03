/*
 * Edits one WindowView through a single reused dialog. showDialog snapshots the window as JSON
 * plus its key slots, and setControls copies the view's values into the controls. From then on,
 * edits change only the controls and the working fields title, text and lines. updateControls
 * reruns whenever the type, variable, range or schedule changes: it shows the rows that fit the
 * type, keeps the strings list in shape and calls validData, which enables or disables OK. Only
 * after OK does updateWindow write everything back into the view and the editor's key slots, so
 * cancel leaves the view untouched.
 */
package certa.vics.ide.ui;

import certa.vics.compiler.Program;
import certa.vics.compiler.StringList;
import certa.vics.compiler.Variable;
import certa.vics.compiler.Window.WindowType;
import certa.vics.compiler.WindowString;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;
import certa.vics.lcd.LcdDisplay;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Parameters of one window: type, texts, variables, strings list, number format, password level,
 * schedule and the keys that open it.
 */
public class WindowPropsDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Labels of the key pairs; index i matches chkKeys[i] and editor.keyWindows[i].
	 */
	static final String[] KEY_NAMES = { "Вверх + Вниз", "Влево + Вправо", "Вниз + Влево", "Вверх + Вправо" };
	/**
	 * Choices for both digits combos; setControls selects the view's value among them.
	 */
	static final Integer[] DIGITS = { 0, 1, 2, 3 };

	/**
	 * Created on the first showDialog and reused for every window, so setControls must reset every
	 * control each time.
	 */
	private static WindowPropsDialog dialog;

	/**
	 * Set only by the OK listener once validData passes; showDialog clears it before each showing.
	 */
	boolean okPressed;
	/**
	 * True while controls are filled from code, so the combo and spinner listeners skip
	 * updateControls until the fill is complete.
	 */
	boolean inUpdate;
	/**
	 * The view being edited; set by setControls and read by editLine, editStrings, validData and
	 * updateWindow.
	 */
	WindowView wv;
	/**
	 * Working copies of the view's texts, changed by the Edit buttons and written back only by
	 * updateWindow.
	 */
	String title, text;
	/**
	 * Working copy of the strings list with spaces; updateControls keeps it non-empty.
	 */
	ArrayList<String> lines = new ArrayList<String>();

	JButton btnOk;
	JComboBox<WindowType> cmbType;
	LcdDisplay lcdTitle, lcdText, lcdStrings;
	JComboBox<VariableRef> cmbVar, cmbTitleVar, cmbVisible;
	JComboBox<Integer> cmbDigits, cmbTitleDigits, cmbLevel, cmbSchedule;
	JSpinner spnMin, spnMax;
	JCheckBox[] chkKeys = new JCheckBox[KEY_NAMES.length];
	JLabel lblError;
	JPanel pnl;
	/**
	 * Each row holds its label followed by its controls, as addRow returns them, so showRow hides
	 * the label together with the controls.
	 */
	JComponent[] rowTitle, rowText, rowVar, rowTitleVar, rowVisible, rowStrings, rowDigits, 
			rowTitleDigits, rowMin, rowMax, rowLevel, rowSchedule;

	/**
	 * Returns true when OK was pressed and something changed.
	 */
	public static boolean showDialog(WindowView wv) {
		if (dialog == null)
			dialog = new WindowPropsDialog(MainFrame.instance);
		// Snapshot of everything updateWindow can change: the view's JSON plus one character per
		// key slot, such as "0100" when the view holds only the second slot.
		String before = wv.saveToJson().toString() + keysOf(wv);
		dialog.okPressed = false;
		dialog.setControls(wv);
		Main.setDlgLocation(dialog, wv, -1, -1);
		// Relies on setVisible(true) returning only after the OK or cancel listener has hidden the
		// dialog, since okPressed is read right after.
		dialog.setVisible(true);
		if (!dialog.okPressed)
			return false;
		dialog.updateWindow();
		wv.updateView();
		// Compares the two snapshots as text, so true means the view now serializes differently or
		// its key slots changed.
		return !before.equals(wv.saveToJson().toString() + keysOf(wv));
	}

	/**
	 * Builds "1" for each slot that holds wv and "0" otherwise, in slot order.
	 */
	private static String keysOf(WindowView wv) {
		String s = "";
		for (WindowView k : wv.editor.keyWindows)
			s += k == wv ? "1" : "0";
		return s;
	}

	/**
	 * Builds every row once into pnl. Its hidemode 3 lets rows hidden by updateControls take no
	 * space. Escape and Cancel share one listener, and Enter triggers OK as the default button.
	 */
	WindowPropsDialog(JFrame parent) {
		super(parent, "Свойства окна");
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failing check leaves the dialog open with its message shown in lblError.
				if (validData()) {
					okPressed = true;
					setVisible(false);
				}
			}
		};
		// Shared by the type, variable, title-variable and schedule combos; the inUpdate test
		// keeps filling from code from re-entering updateControls.
		ActionListener update = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!inUpdate)
					updateControls();
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][][nogrid]"));
		pnl = new JPanel(new MigLayout("insets 0, hidemode 3", "[right][left]", ""));
		pane.add(pnl, "grow, wrap");

		cmbType = new JComboBox<WindowType>();
		cmbType.addActionListener(update);
		addRow("Тип окна:", cmbType);

		lcdTitle = createLcd();
		rowTitle = addRow("Заголовок:", lcdTitle, newButton("Изменить", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				title = editLine(title, lcdTitle, "Заголовок окна");
			}
		}));
		lcdText = createLcd();
		rowText = addRow("Текст:", lcdText, newButton("Изменить", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				text = editLine(text, lcdText, "Текст окна");
			}
		}));

		cmbVar = new JComboBox<VariableRef>();
		cmbVar.addActionListener(update);
		rowVar = addRow("Переменная:", cmbVar);
		cmbDigits = new JComboBox<Integer>(DIGITS);
		rowDigits = addRow("Знаков после запятой:", cmbDigits);
		// min and max are checked as they change, so a fixed range enables OK again
		ChangeListener range = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!inUpdate)
					updateControls();
			}
		};
		// Both spinners span -32768 to 32767, the range of a 16-bit signed value.
		spnMin = new JSpinner(new SpinnerNumberModel(0, -32768, 32767, 1));
		spnMin.addChangeListener(range);
		rowMin = addRow("Минимум:", spnMin);
		spnMax = new JSpinner(new SpinnerNumberModel(0, -32768, 32767, 1));
		spnMax.addChangeListener(range);
		rowMax = addRow("Максимум:", spnMax);
		cmbTitleVar = new JComboBox<VariableRef>();
		cmbTitleVar.addActionListener(update);
		rowTitleVar = addRow("Переменная заголовков:", cmbTitleVar);
		cmbTitleDigits = new JComboBox<Integer>(DIGITS);
		rowTitleDigits = addRow("Знаков в заголовках:", cmbTitleDigits);

		lcdStrings = createLcd();
		rowStrings = addRow("Строки:", lcdStrings, newButton("Изменить", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editStrings();
			}
		}));
		// Password levels offered are 0 to 2.
		cmbLevel = new JComboBox<Integer>(new Integer[] { 0, 1, 2 });
		rowLevel = addRow("Уровень пароля:", cmbLevel);
		cmbSchedule = new JComboBox<Integer>();
		// Schedules are numbered 1 to 12; setControls clamps the view's value into this range.
		for (int i = 1; i <= 12; i++)
			cmbSchedule.addItem(i);
		cmbSchedule.addActionListener(update);
		rowSchedule = addRow("Расписание:", cmbSchedule);

		// This combo has no listener, because updateControls does not read the visibility
		// condition.
		cmbVisible = new JComboBox<VariableRef>();
		rowVisible = addRow("Условие видимости:", cmbVisible);

		JPanel pnlKeys = new JPanel(new MigLayout("insets 0, wrap 2"));
		for (int i = 0; i < chkKeys.length; i++)
			pnlKeys.add(chkKeys[i] = new JCheckBox(KEY_NAMES[i]));
		addRow("Открывать кнопками:", pnlKeys);

		// validData fills this label and hides it when there is no error.
		lblError = new DialogErrorLabel("error");
		pane.add(lblError, "hidemode 3, wrap");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setResizable(false);
	}

	/** Edits one LCD line through StringsEditor and shows it on lcd; the line as it was on cancel. */
	private String editLine(String line, LcdDisplay lcd, String caption) {
		// The line is limited to 8 characters in the program's device font, the same width as the
		// preview LCD.
		String s = StringsEditor.editString(line, 8, wv.editor.mainFrame.program.device.FONT, caption, this);
		if (s == null)
			return line;
		lcd.setText(0, s);
		return s;
	}

	/**
	 * A one-row, eight-column LCD used to preview an edited line.
	 */
	private static LcdDisplay createLcd() {
		LcdDisplay lcd = IdeUtils.createLcd(null, null);
		lcd.setLcdSize(8, 1);
		return lcd;
	}

	private static JButton newButton(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
	}

	/**
	 * Puts the label in the first column and the components in the second. With several
	 * components, the first gets "split n" so they share one cell. E.g. a label with an LCD and a
	 * button gives the constraints "split 2" and "wrap", while a lone combo gets only "wrap".
	 */
	private JComponent[] addRow(String label, JComponent... comps) {
		JComponent[] row = new JComponent[comps.length + 1];
		row[0] = new JLabel(label);
		pnl.add(row[0], "");
		for (int i = 0; i < comps.length; i++) {
			row[i + 1] = comps[i];
			String c = i == 0 && comps.length > 1 ? "split " + comps.length : "";
			if (i == comps.length - 1)
				c += (c.isEmpty() ? "" : ", ") + "wrap";
			pnl.add(comps[i], c);
		}
		return row;
	}

	private static void showRow(JComponent[] row, boolean show) {
		for (JComponent c : row)
			c.setVisible(show);
	}

	private WindowType type() {
		return (WindowType) cmbType.getSelectedItem();
	}

	private static VariableRef selected(JComboBox<VariableRef> cmb) {
		return (VariableRef) cmb.getSelectedItem();
	}

	/** Fills the combo and selects ref, or "none" when ref is not in the list */
	private static void setList(JComboBox<VariableRef> cmb, ArrayList<VariableRef> list, VariableRef ref) {
		// Inserts null at index 0 of the caller's list itself, as the "none" choice; a ref absent
		// from the list leaves "none" selected.
		list.add(0, null);
		cmb.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(list)));
		cmb.setSelectedIndex(0);
		for (int i = 1; i < list.size(); i++)
			if (list.get(i).equals(ref))
				cmb.setSelectedIndex(i);
	}

	/** Float arrays, referenced as a whole */
	private static ArrayList<VariableRef> floatArrays(VariablesEditor ved, boolean writable) {
		ArrayList<VariableRef> res = new ArrayList<VariableRef>();
		// Each float array gives one ref with index 0. With writable true, only writable
		// definitions are kept; that list feeds the edited variable of a table-edit window.
		for (VariableDef vd : ved.getAllDefines())
			if (vd.getArraySize() > 0 && vd.getValueType() == Variable.TYPE_FLOAT 
					&& (!writable || vd.isWritable()))
				res.add(new VariableRef(vd, 0));
		return res;
	}

	void setControls(WindowView wv) {
		this.wv = wv;
		Program prg = wv.editor.mainFrame.program;
		// Raised so the selections below do not run updateControls on half-filled controls.
		inUpdate = true;
		Vector<WindowType> types = new Vector<WindowType>();
		// Schedule and archive types are offered only when the program has a schedule or an
		// archive.
		for (WindowType t : WindowType.values())
			if ((t != WindowType.SCHEDULE || prg.hasSchedule()) && (t != WindowType.ARCHIVE || prg.hasArchive()))
				types.add(t);
		cmbType.setModel(new DefaultComboBoxModel<WindowType>(types));
		cmbType.setSelectedItem(wv.type);
		title = wv.title;
		text = wv.text;
		lcdTitle.setLcdFont(prg.device.FONT);
		lcdText.setLcdFont(prg.device.FONT);
		lcdStrings.setLcdFont(prg.device.FONT);
		lcdTitle.setText(0, title);
		lcdText.setText(0, text);
		// getStringLines returns a fresh list, so edits in the dialog do not touch the view's
		// strings.
		lines = wv.getStringLines();
		cmbDigits.setSelectedItem(wv.digits);
		cmbTitleDigits.setSelectedItem(wv.titleDigits);
		spnMin.setValue(wv.min);
		spnMax.setValue(wv.max);
		cmbLevel.setSelectedItem(wv.level);
		// E.g. a stored 0 selects 1 and a stored 15 selects 12.
		cmbSchedule.setSelectedItem(Math.max(1, Math.min(12, wv.schedule)));
		for (int i = 0; i < chkKeys.length; i++)
			chkKeys[i].setSelected(wv.editor.keyWindows[i] == wv);
		updateVarLists(wv.var, wv.titleVar);
		// Recorded after the lists are built for this type, so the first updateControls does not
		// rebuild them.
		shownType = wv.type;
		setList(cmbVisible, wv.editor.mainFrame.getVarsEditor().getAllVariables(true, Variable.TYPE_BOOL), 
				wv.visible);
		inUpdate = false;
		// Runs with inUpdate cleared to lay out the rows, check the data and pack.
		updateControls();
	}

	/** Variable lists that fit the chosen type */
	void updateVarLists(VariableRef var, VariableRef titleVar) {
		VariablesEditor ved = wv.editor.mainFrame.getVarsEditor();
		WindowType t = type();
		ArrayList<VariableRef> list;
		// Table edit takes writable float arrays as a whole. Other types take the variables from
		// getAllVariables, dropping read-only ones for edit types and floats for string types. The
		// title list always holds every float array, and earlier selections survive when they are
		// still in the new list.
		if (t == WindowType.TABLEEDIT) {
			list = floatArrays(ved, true);
		} else {
			list = ved.getAllVariables(true, 0);
			for (Iterator<VariableRef> it = list.iterator(); it.hasNext();) {
				VariableRef r = it.next();
				if ((WindowView.isEditType(t) && !r.isWritable()) 
						|| (WindowView.hasStrings(t) && r.type() == Variable.TYPE_FLOAT))
					it.remove();
			}
		}
		setList(cmbVar, list, var);
		setList(cmbTitleVar, floatArrays(ved, false), titleVar);
	}

	WindowType shownType;

	void updateControls() {
		WindowType t = type();
		// Rebuilds the variable lists only when the type really changed. inUpdate is raised and
		// then restored to its old value, so the rebuild does not re-enter updateControls.
		if (t != shownType) {
			shownType = t;
			boolean old = inUpdate;
			inUpdate = true;
			updateVarLists(selected(cmbVar), selected(cmbTitleVar));
			inUpdate = old;
		}
		VariableRef v = selected(cmbVar);
		// vt falls back to 0 when no variable is chosen.
		int vt = v != null ? v.type() : 0;
		boolean num = t == WindowType.DISP_NUM || t == WindowType.EDIT_NUM || t == WindowType.INST_EDIT;
		boolean edit = t == WindowType.EDIT_NUM || t == WindowType.INST_EDIT;
		showRow(rowTitle, WindowView.hasTitle(t));
		showRow(rowText, WindowView.hasText(t));
		// The variable row appears for every type without a text line, except the password window.
		showRow(rowVar, !WindowView.hasText(t) && t != WindowType.PASSWORD);
		// E.g. EDIT_NUM over a float shows the digits row, and over an int hides it; table edit
		// always shows it.
		showRow(rowDigits, t == WindowType.TABLEEDIT || (num && vt == Variable.TYPE_FLOAT));
		showRow(rowMin, t == WindowType.TABLEEDIT || (edit && vt != Variable.TYPE_BOOL));
		showRow(rowMax, t == WindowType.TABLEEDIT || (edit && vt != Variable.TYPE_BOOL));
		showRow(rowTitleVar, t == WindowType.TABLEEDIT);
		showRow(rowTitleDigits, t == WindowType.TABLEEDIT);
		showRow(rowStrings, WindowView.hasStrings(t));
		showRow(rowLevel, t == WindowType.PASSWORD);
		showRow(rowSchedule, t == WindowType.SCHEDULE);
		showRow(rowVisible, t != WindowType.PASSWORD);
		// a bool variable selects one of two strings
		if (vt == Variable.TYPE_BOOL)
			while (lines.size() != 2)
				if (lines.size() < 2)
					lines.add("");
				else
					lines.remove(lines.size() - 1);
		// After the bool rule, an empty list gets one blank line. E.g. for a bool, ["a","b","c"]
		// is cut to ["a","b"] and [] grows to ["",""].
		if (lines.isEmpty())
			lines.add("");
		// The preview is six columns wide with one row per line.
		lcdStrings.setLcdSize(6, lines.size());
		for (int i = 0; i < lines.size(); i++)
			lcdStrings.setText(i, lines.get(i));
		// Called for its effect on lblError and the OK button; the result is not needed here.
		validData();
		// pack resizes the non-resizable dialog to the rows now visible.
		pack();
	}

	void editStrings() {
		VariableRef v = selected(cmbVar);
		// Works on a copy, so a cancelled StringsEditor leaves lines as they were.
		ArrayList<String> l = new ArrayList<String>(lines);
		// The third argument is false only for a bool variable, whose list updateControls holds at
		// two lines; width and font come from the device.
		if (StringsEditor.editStrings(l, false, v == null || v.type() != Variable.TYPE_BOOL, 
				wv.editor.mainFrame.program.device.STRING_SIZE, wv.editor.mainFrame.program.device.FONT, 
				"Строки", this)) {
			// The accepted lines replace the working copy, and updateControls reapplies the bool
			// rule and redraws the preview.
			lines = l;
			updateControls();
		}
	}

	boolean validData() {
		WindowType t = type();
		VariableRef v = selected(cmbVar), tv = selected(cmbTitleVar);
		// Checks run in order and only the first failure is reported. For table edit the variable
		// row is visible, so a missing variable fails first, and the array-size check always sees
		// both refs set.
		String err = null;
		if (rowVar[0].isVisible() && v == null)
			err = "Выберите переменную";
		else if (t == WindowType.TABLEEDIT && tv == null)
			err = "Выберите переменную заголовков";
		else if (t == WindowType.TABLEEDIT && tv.varDef.getArraySize() != v.varDef.getArraySize())
			err = "Размеры массивов должны совпадать";
		else if (wv.subGroup != null && !WindowView.canHaveSubMenu(t))
			err = "Окно с подменю может быть только типа static, dispNum или dispText";
		else if (rowMin[0].isVisible() && (Integer) spnMin.getValue() > (Integer) spnMax.getValue())
			err = "Минимум больше максимума";
		else if (t == WindowType.SCHEDULE 
				&& !wv.editor.mainFrame.getScheduleEditor().isCorrect((Integer) cmbSchedule.getSelectedItem()))
			err = "Для расписания " + cmbSchedule.getSelectedItem() + " не выбрана переменная";
		// setText runs before the visibility change, so a null err hides the label.
		lblError.setText(err);
		lblError.setVisible(err != null);
		btnOk.setEnabled(err == null);
		return err == null;
	}

	void updateWindow() {
		// Hidden rows clear var, titleVar and visible in the view, but digits, range, level and
		// schedule are copied as they stand.
		Program prg = wv.editor.mainFrame.program;
		WindowType t = type();
		wv.type = t;
		wv.title = title;
		wv.text = text;
		wv.var = rowVar[0].isVisible() ? selected(cmbVar) : null;
		wv.titleVar = t == WindowType.TABLEEDIT ? selected(cmbTitleVar) : null;
		wv.visible = t != WindowType.PASSWORD ? selected(cmbVisible) : null;
		if (WindowView.hasStrings(t)) {
			// Reuses the view's StringList when present and refills it from lines, with spaces
			// turned into '_'.
			if (wv.strings == null)
				wv.strings = new StringList((StringList) null, prg);
			wv.strings.Strings.clear();
			for (String s : lines)
				wv.strings.Strings.add(new WindowString(WindowView.textToSource(s), prg.device.FONT, 
						prg.device.STRING_SIZE));
		} else
			wv.strings = null;
		wv.digits = (Integer) cmbDigits.getSelectedItem();
		wv.titleDigits = (Integer) cmbTitleDigits.getSelectedItem();
		wv.min = (Integer) spnMin.getValue();
		wv.max = (Integer) spnMax.getValue();
		wv.level = (Integer) cmbLevel.getSelectedItem();
		wv.schedule = (Integer) cmbSchedule.getSelectedItem();
		// A checked box takes the slot from any other window. An unchecked box clears the slot
		// only if this view held it, so other windows keep their keys.
		for (int i = 0; i < chkKeys.length; i++) {
			if (chkKeys[i].isSelected())
				wv.editor.keyWindows[i] = wv;
			else if (wv.editor.keyWindows[i] == wv)
				wv.editor.keyWindows[i] = null;
		}
	}
}
