/*
 * Edits one weekly schedule: parameter controls above a JTable whose model reads straight from
 * cells[event][day]. loadData fills the fields and cells from a compiled Schedule and compileData
 * writes them back. Between those, the control listeners update the fields and call markModified,
 * which flags this view and the editor and repaints the rows. Code that fills controls sets
 * inUpdate first, so the listeners ignore the events it causes. Each selection change rebuilds
 * selList, which the editor's actions read.
 */
package certa.vics.ide.schedule;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.StringList;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.WindowString;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.NumberTextField;
import certa.vics.ide.ui.StringsEditor;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;

/**
 * One weekly schedule: its parameters above a grid of 12 events (rows) by 7 days (columns).
 */
public class ScheduleTableView extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Column titles; the column index is the day index into cells and into the schedule's arrays.
	 */
	static final String[] DAYS = { "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота",
			"Воскресенье" };
	/**
	 * The selected index equals the number of decimal digits.
	 */
	static final String[] DIGITS = { "0", "1", "2", "3" };

	final ScheduleEditor editor;
	final int number;

	/**
	 * Scheduled variable; null when none is chosen.
	 */
	VariableRef var;
	VariableRef varEnable;
	/**
	 * Value range; updateControls overwrites it with 0..1 for a bool variable or 0..n-1 for n
	 * strings.
	 */
	double min;
	double max;
	/**
	 * Decimal digits, used only for a float variable.
	 */
	int digits;
	boolean strict;
	/**
	 * Texts shown instead of the values 0, 1, 2...; null when the schedule has no string list.
	 */
	ArrayList<String> strings;
	boolean isModified;

	/**
	 * cells[event][day]
	 */
	final ScheduleCell[][] cells = new ScheduleCell[Schedule.EVENTS_COUNT][7];
	/**
	 * Selected cells, lead cell first; rebuilt by updateSelList.
	 */
	final ArrayList<ScheduleCell> selList = new ArrayList<ScheduleCell>();
	/**
	 * -1 when there is no lead cell.
	 */
	int focusedRow = -1;
	int focusedCol = -1;

	JTable table;
	ScheduleTableModel model;
	JComboBox<VariableRef> cmbxVar;
	JComboBox<VariableRef> cmbxEnable;
	NumberTextField tfMin;
	NumberTextField tfMax;
	JComboBox<String> cmbxDigits;
	JCheckBox chkStrings;
	JButton btnStrings;
	JCheckBox chkStrict;
	/**
	 * Set while controls are filled from code, so their listeners do not take it as a user edit.
	 */
	boolean inUpdate;

	class ScheduleTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return cells.length;
		}

		@Override
		public int getColumnCount() {
			return DAYS.length;
		}

		@Override
		public String getColumnName(int column) {
			return DAYS[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ScheduleCell c = cells[rowIndex][columnIndex];
			// An empty event shows as blank; otherwise time and value are separated by three
			// spaces.
			if (c.empty)
				return "";
			return c.getTimeString() + "   " + valueToText(c.value);
		}
	}

	public ScheduleTableView(ScheduleEditor editor, int number) {
		this.editor = editor;
		this.number = number;
		// Every cell exists before the table is built, so the model never meets a null cell.
		for (int r = 0; r < cells.length; r++)
			for (int d = 0; d < cells[r].length; d++)
				cells[r][d] = new ScheduleCell(this);

		model = new ScheduleTableModel();
		table = new JTable(model);
		setupTable();

		cmbxVar = new JComboBox<VariableRef>();
		cmbxVar.setMaximumRowCount(20);
		cmbxVar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (inUpdate)
					return;
				VariableRef v = (VariableRef) cmbxVar.getSelectedItem();
				// Only a real change is acted on; choosing the same variable again does nothing.
				if (!VariableRef.sameVar(var, v)) {
					var = v;
					// A float value has no string list.
					if (var != null && var.type() == 3)
						strings = null;
					// updateControls applies any fixed range for the new type and sets which
					// controls are enabled; the editor then refreshes its variable references.
					updateControls();
					markModified();
					ScheduleTableView.this.editor.updateVarRefs();
				}
			}
		});
		cmbxEnable = new JComboBox<VariableRef>();
		cmbxEnable.setMaximumRowCount(20);
		cmbxEnable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (inUpdate)
					return;
				VariableRef v = (VariableRef) cmbxEnable.getSelectedItem();
				if (!VariableRef.sameVar(varEnable, v)) {
					varEnable = v;
					markModified();
					ScheduleTableView.this.editor.updateVarRefs();
				}
			}
		});
		tfMin = new NumberTextField(8, 3, null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A value is taken only when it is valid, a number and different; otherwise min
				// keeps its old value.
				if (!inUpdate && tfMin.validData() && !Double.isNaN(tfMin.value) && tfMin.value != min) {
					min = tfMin.value;
					markModified();
				}
			}
		});
		tfMax = new NumberTextField(8, 3, null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!inUpdate && tfMax.validData() && !Double.isNaN(tfMax.value) && tfMax.value != max) {
					max = tfMax.value;
					markModified();
				}
			}
		});
		cmbxDigits = new JComboBox<String>(DIGITS);
		cmbxDigits.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int d = cmbxDigits.getSelectedIndex();
				// An index of -1, meaning no selection, is ignored.
				if (!inUpdate && d >= 0 && d != digits) {
					digits = d;
					markModified();
				}
			}
		});
		chkStrings = new JCheckBox("Строки");
		chkStrings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (inUpdate)
					return;
				if (chkStrings.isSelected()) {
					ArrayList<String> lines = new ArrayList<String>();
					// Editing starts from one blank line; if the editor is cancelled the box is
					// unchecked again and strings stays null. setSelected fires no action event,
					// so this listener is not re-entered.
					lines.add("");
					if (!editStrings(lines)) {
						chkStrings.setSelected(false);
						return;
					}
					strings = lines;
				} else
					strings = null;
				updateControls();
				markModified();
			}
		});
		btnStrings = new JButton("Изменить...");
		btnStrings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The list is edited as a copy, so a cancelled edit leaves strings as it was; the
				// button is enabled only while strings is set.
				ArrayList<String> lines = new ArrayList<String>(strings);
				if (editStrings(lines)) {
					strings = lines;
					updateControls();
					markModified();
				}
			}
		});
		chkStrict = new JCheckBox("Строгое выполнение");
		chkStrict.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!inUpdate && chkStrict.isSelected() != strict) {
					strict = chkStrict.isSelected();
					markModified();
				}
			}
		});

		JPanel pnlParams = new JPanel(new MigLayout("", "[right][][right][]", ""));
		pnlParams.add(new JLabel("Переменная:"));
		pnlParams.add(cmbxVar, "w 250!");
		pnlParams.add(new JLabel("Разрешение:"), "gapleft 10");
		pnlParams.add(cmbxEnable, "w 250!, wrap");
		pnlParams.add(new JLabel("Минимум:"));
		pnlParams.add(tfMin, "span 3, split 5");
		pnlParams.add(new JLabel("Максимум:"), "gapleft 10");
		pnlParams.add(tfMax);
		pnlParams.add(new JLabel("Знаков после запятой:"), "gapleft 10");
		pnlParams.add(cmbxDigits, "wrap");
		pnlParams.add(chkStrings, "skip 1, span 3, split 3");
		pnlParams.add(btnStrings);
		pnlParams.add(chkStrict, "gapleft 20");
		// Clicks on the parameter panel or the empty scroll area focus the table.
		pnlParams.addMouseListener(IdeUtils.createOnClickFocuser(table));

		setLayout(new BorderLayout());
		add(pnlParams, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(table);
		scroll.addMouseListener(IdeUtils.createOnClickFocuser(table));
		add(scroll, BorderLayout.CENTER);

		// Starts empty, with only the two variable combos usable.
		loadData(null, null);
	}

	private void setupTable() {
		table.setCellSelectionEnabled(true);
		table.setFillsViewportHeight(true);
		// Columns must stay in place, since the column index is used directly as the day index.
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(table.getRowHeight() + 8);

		// With cell selection a change can come from the row or the column model, so both report
		// to this listener.
		ListSelectionListener selListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateSelList();
				editor.actions.update();
			}
		};
		table.getSelectionModel().addListSelectionListener(selListener);
		table.getColumnModel().getSelectionModel().addListSelectionListener(selListener);

		// ENTER edits the selected events, DELETE clears them.
		IdeUtils.bindActions(table, editor.actions);
		// The action object serves as its own key in the action map.
		table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), editor.actions.clearEvents);
		table.getActionMap().put(editor.actions.clearEvents, editor.actions.clearEvents);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A double click runs the edit action only when it is enabled; any other press may
				// be a popup trigger.
				if (e.getClickCount() == 2 && !e.isPopupTrigger()) {
					if (editor.actions.editProps.isEnabled())
						editor.actions.editProps.actionPerformed(null);
				} else
					showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Popups are checked on both press and release because the trigger event differs
				// between platforms.
				showPopup(e);
			}
		});
	}

	/**
	 * The cell under the pointer joins the selection unless it is already selected, so the menu
	 * acts on it.
	 */
	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		table.requestFocusInWindow();
		int r = table.rowAtPoint(e.getPoint());
		int c = table.columnAtPoint(e.getPoint());
		// changeSelection with both flags false replaces the selection with this single cell;
		// clicking a selected cell keeps the whole selection.
		if (r >= 0 && c >= 0 && !table.isCellSelected(r, c))
			table.changeSelection(r, c, false, false);
		if (editor.popupMenu != null)
			editor.popupMenu.show(table, e.getX(), e.getY());
	}

	public String getTitle() {
		return "Расписание " + number;
	}

	/**
	 * Rebuilds the selected cells list; the focused (lead) cell comes first.
	 */
	public void updateSelList() {
		selList.clear();
		// Lead indices can be -1, stale or outside the grid, hence the checks below.
		focusedRow = table.getSelectionModel().getLeadSelectionIndex();
		focusedCol = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
		boolean focusedSel = focusedRow >= 0 && focusedRow < cells.length && focusedCol >= 0
				&& focusedCol < DAYS.length && table.isCellSelected(focusedRow, focusedCol);
		if (focusedSel)
			selList.add(cells[focusedRow][focusedCol]);
		// Example: rows 0-1 and columns 2-3 selected with lead (1, 3) give (1, 3), (0, 2), (0, 3),
		// (1, 2); the lead is skipped in the loop so it is not listed twice.
		for (int r : table.getSelectedRows())
			for (int c : table.getSelectedColumns())
				if ((r != focusedRow || c != focusedCol) && table.isCellSelected(r, c))
					selList.add(cells[r][c]);
		// When the lead is not selected, the first selected row and column become the focused
		// cell.
		if (!focusedSel && !selList.isEmpty()) {
			focusedRow = table.getSelectedRow();
			focusedCol = table.getSelectedColumn();
		}
	}

	public List<ScheduleCell> getSelectedCells() {
		// The live list is returned, and it changes on the next selection event.
		return selList;
	}

	public void markModified() {
		isModified = true;
		editor.markModified();
		// Rows updated, not data changed: the latter would drop the selection being worked on.
		model.fireTableRowsUpdated(0, cells.length - 1);
	}

	/**
	 * The value as a number the cell editor can parse back: float values with the schedule's digits.
	 */
	public String valueToString(double value) {
		// A float is formatted with the schedule's digits, any other type as a plain number.
		if (var != null && var.type() == 3)
			return Utils.FormatDouble(value, digits);
		return Utils.numToString(value);
	}

	/**
	 * The value as shown in the grid: the string of the list when there is one.
	 */
	String valueToText(double value) {
		// The value is rounded to a list index, so 1.6 shows string 2; an index outside the list
		// falls back to the number.
		int i = (int) Math.round(value);
		if (strings != null && i >= 0 && i < strings.size())
			return strings.get(i);
		return valueToString(value);
	}

	boolean editStrings(ArrayList<String> lines) {
		return StringsEditor.editStrings(lines, true, true, 6, MainFrame.instance.program.device.FONT,
				getTitle(), editor);
	}

	/**
	 * Enables the parameters that apply to the variable's type; a bool variable or a string list
	 * fixes the value range.
	 */
	void updateControls() {
		// 0 stands for no variable and matches neither the bool nor the float case.
		int type = var != null ? var.type() : 0;
		if (type == 1) {
			min = 0;
			max = 1;
		} else if (strings != null) {
			min = 0;
			// Three strings give 0..2; values typed for min and max are overwritten.
			max = strings.size() - 1;
		}
		boolean fixedRange = type == 1 || strings != null;
		// The previous flag is restored in finally rather than cleared, so a call made during
		// another update stays guarded and an exception does not leave the flag set.
		boolean old = inUpdate;
		inUpdate = true;
		try {
			tfMin.setValue(min);
			tfMax.setValue(max);
			cmbxDigits.setSelectedIndex(digits);
			chkStrings.setSelected(strings != null);
			chkStrict.setSelected(strict);
		} finally {
			inUpdate = old;
		}
		tfMin.setEnabled(var != null && !fixedRange);
		tfMax.setEnabled(var != null && !fixedRange);
		// Digits apply only to a float variable; a string list applies to any other type.
		cmbxDigits.setEnabled(type == 3);
		chkStrings.setEnabled(var != null && type != 3);
		btnStrings.setEnabled(var != null && type != 3 && strings != null);
		chkStrict.setEnabled(var != null);
		// Repaints the grid, since the value text depends on the type, digits and strings.
		model.fireTableRowsUpdated(0, cells.length - 1);
	}

	/**
	 * Shows var and varEnable in the combos.
	 */
	private void selectVars() {
		boolean old = inUpdate;
		inUpdate = true;
		try {
			cmbxVar.setSelectedItem(var);
			cmbxEnable.setSelectedItem(varEnable);
		} finally {
			inUpdate = old;
		}
	}

	public void updateVarList(ArrayList<VariableRef> varList, ArrayList<VariableRef> enableList) {
		boolean old = inUpdate;
		inUpdate = true;
		try {
			// New models are built from copies of the lists; replacing them may fire combo events,
			// which inUpdate mutes, and selectVars then restores var and varEnable.
			cmbxVar.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(varList)));
			cmbxEnable.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(enableList)));
		} finally {
			inUpdate = old;
		}
		selectVars();
	}

	/**
	 * Fills the view from a compiled schedule; null empties it.
	 */
	public void loadData(Schedule s, VariablesEditor ved) {
		// Cells are cleared in both branches, so no events remain from an earlier schedule.
		for (ScheduleCell[] row : cells)
			for (ScheduleCell c : row)
				c.clear();
		if (s != null && ved != null) {
			var = ved.makeRef(s.var);
			varEnable = ved.makeRef(s.enabled);
			min = s.min;
			max = s.max;
			digits = s.digits;
			strict = s.strict;
			strings = null;
			if (s.strings != null) {
				strings = new ArrayList<String>();
				// The compiled strings hold underscores for spaces: loading turns each underscore
				// into a space, compileData turns each space into an underscore, and a string with
				// no source loads as empty.
				for (WindowString ws : s.strings.Strings)
					strings.add(ws.getSource() != null ? ws.getSource().replace('_', ' ') : "");
			}
			// Event i of day d goes to row i; events beyond the grid are ignored and a shorter day
			// leaves its lower rows empty.
			for (int d = 0; d < DAYS.length; d++)
				for (int i = 0; i < s.times[d].length && i < cells.length; i++)
					cells[i][d].load(s.times[d][i], s.values[d][i]);
			// The lists are refreshed before the combos get them, so the loaded variables can be
			// selected.
			editor.refreshVarLists();
			updateVarList(editor.varList, editor.enableList);
		} else {
			var = null;
			varEnable = null;
			min = 0;
			max = 0;
			digits = 0;
			strict = false;
			strings = null;
			// Without a schedule the combo lists stay and only the selections are reset.
			selectVars();
		}
		// Clearing the selection first leaves selList empty before updateControls applies the
		// loaded parameters.
		table.clearSelection();
		updateSelList();
		updateControls();
	}

	/**
	 * Writes the view into a fresh schedule; each day gets its filled cells in row order.
	 */
	public void compileData(Schedule s, Program prg) throws SyntaxError {
		s.var = var != null ? var.getCompiledVar() : null;
		s.enabled = varEnable != null ? varEnable.getCompiledVar() : null;
		s.min = min;
		s.max = max;
		s.digits = digits;
		s.strict = strict;
		// A new string list is built and registered with the program on every compile.
		s.strings = null;
		if (strings != null) {
			JSONArray ja = new JSONArray();
			for (String str : strings)
				ja.put(str.replace(' ', '_'));
			s.strings = new StringList(ja, prg);
			prg.registerStrings(s.strings);
		}
		// Two passes per day: count the filled cells, then fill arrays of exactly that size.
		// Filled rows 0, 3 and 5 give three events, with row 3 at index 1, so gaps between rows
		// are not kept.
		for (int d = 0; d < DAYS.length; d++) {
			int n = 0;
			for (int i = 0; i < cells.length; i++)
				if (!cells[i][d].empty)
					n++;
			s.times[d] = new int[n];
			s.values[d] = new double[n];
			n = 0;
			for (int i = 0; i < cells.length; i++) {
				ScheduleCell c = cells[i][d];
				if (!c.empty) {
					s.times[d][n] = c.makeTime();
					s.values[d][n] = c.value;
					n++;
				}
			}
		}
	}
}
