/*
 * A Swing panel that edits one Modbus register table, where row i is register address i and is
 * bound to an optional variable and, in analog tables, a precision index. The constructor runs
 * setupTable and then loadProps, and loadRegs fills the rows. Edits come through the size combo or
 * the table model. Each edit changes the shared list, marks the owning editor modified and
 * recomputes row heights. compileRegs walks the list in address order to allocate registers in a
 * ModbusBlock, and printData writes the same rows as an HTML table.
 */
package certa.vics.ide.modbus;

import certa.vics.compiler.ModbusBlock;
import certa.vics.compiler.ModbusReg;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class ModbusTableView extends JPanel {
	private static final long serialVersionUID = 1L;
	
	final String regName;
	/**
	 * Decides which variables the combo offers and whether the precision column stays visible.
	 */
	final boolean isAnalog;
	/**
	 * When set, updateVarList keeps only variables whose isWritable() is true.
	 */
	final boolean isWritable;
	final String propsKey;

	public static final int COL_ADDRESS = 0;
	public static final int COL_VAR = 1;
	public static final int COL_DIGITS = 2;
	public static final int COL_COMMENT = 3;
	public static final String[] COLUMNS = {"\u0410\u0434\u0440\u0435\u0441",
			"\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u0430\u044f",
			"\u0422\u043e\u0447\u043d\u043e\u0441\u0442\u044c",
			"\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439"};
	/**
	 * Default widths indexed by model column, used when no width is saved under propsKey.
	 */
	static final int[] DEF_COLUMNS_W = {50, 200, 80, 500};
	
	/**
	 * A row's digits value is an index into this array, so 2 shows as "0.01"; reordering it
	 * changes what stored values mean.
	 */
	static final String[] DIGITS = {"1", "0.1", "0.01", "0.001"};
	
	/**
	 * The only data behind the model; the list index is the register address.
	 */
	final ArrayList<RegView> list = new ArrayList<>();
	
	final ModbusEditor editor;
	JPanel pnlParams;
	JComboBox<String> cmbxTableSize;
	JTable table;
	ModbusTableModel model;
	
	JComboBox<VariableRef> cmbxVarlist;
	JComboBox<String> cmbxDigits;
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	
	boolean isModified;
	private MouseListener focuser = new MouseAdapter() {
		public void mousePressed(MouseEvent e) { table.requestFocusInWindow(); }
	};
	
	/**
	 * Also marks the owning ModbusEditor, so every edit path in this panel reaches it.
	 */
	protected void markModified() {
		isModified = true;
		editor.markModified();
	}
	
	/**
	 * Returns true if any row at index from or later has a variable bound; an empty range gives
	 * false.
	 */
	boolean hasVars(int from) {
		for (int i=from; i<list.size(); i++)
			if (list.get(i).var != null) return true;
		return false;
	}
	
	/**
	 * While true, updateTableSize ignores combo changes, so changes made by code neither resize
	 * the list nor ask for confirmation.
	 */
	boolean inUpdate;
	
	ActionListener updateTableSize = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (inUpdate) return;
			// Item i of the combo is the string of i, so the selected index is the new row count.
			int size = cmbxTableSize.getSelectedIndex();
			if (size < 0 || size == list.size()) return;
			int old = list.size();
			// Example: 10 rows and index 7 selected gives count 3, so rows 7 to 9 are checked and
			// the message names 7 and 9.
			int count = old - size;
			if (count >= 1 && hasVars(size)) {
				String msg;
				if (count == 1) msg = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0440\u0435\u0433\u0438\u0441\u0442\u0440 " + (old-1) + "?";
				else msg = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u044b \u0441 "
						+ (old-count) + " \u043f\u043e " + (old-1) + "?";
				if (!IdeUtils.confirmDialog(msg)) {
					// The old size is restored under inUpdate; otherwise this listener would run
					// again and shrink the table anyway.
					inUpdate = true;
					cmbxTableSize.setSelectedIndex(old);
					inUpdate = false;
					return;
				}
			}
			while (list.size() > size) list.remove(list.size()-1);
			while (list.size() < size) list.add(new RegView(null, 0));
			markModified();
			model.fireTableDataChanged();
			editor.updateVarRefs();
			updateTableView();
			IdeAction.updateAll();
		}
	};
	
	public ModbusTableView(ModbusEditor editor, String regName, boolean isAnalog, boolean isWritable, String propsKey) {
		this.editor = editor;
		this.regName = regName;
		this.isAnalog = isAnalog;
		this.isWritable = isWritable;
		this.propsKey = propsKey;
		
		model = new ModbusTableModel();
		table = new JTable(model);

		pnlParams = new JPanel(new MigLayout());
		
		cmbxVarlist = new JComboBox<>();
		cmbxTableSize = new JComboBox<>();
		// 256 entries allow table sizes from 0 to 255.
		String[] s = new String[256];
		for (int i=0; i<s.length; i++) s[i] = Integer.toString(i);
		cmbxTableSize.setModel(new DefaultComboBoxModel<>(s));
		cmbxTableSize.setMaximumRowCount(20);
		cmbxTableSize.addActionListener(updateTableSize);
		
		cmbxDigits = new JComboBox<>();
		cmbxDigits.setModel(new DefaultComboBoxModel<>(DIGITS));

		setupTable();
		// Must run after setupTable, because loadProps removes the precision column and the later
		// view indices would then no longer match the COL_ constants.
		loadProps();

		pnlParams.add(new JLabel("\u0420\u0430\u0437\u043c\u0435\u0440 \u0442\u0430\u0431\u043b\u0438\u0446\u044b:"), "");
		pnlParams.add(cmbxTableSize, "");

		setLayout(new BorderLayout());
		add(pnlParams, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(table); // Центральная панель - таблица ModBus
		add(scroll, BorderLayout.CENTER);

		// Этими слушателями ловим события, чтобы убрать фокус с ячейки таблицы
		scroll.addMouseListener(focuser);
		table.getTableHeader().addMouseListener(focuser);
		pnlParams.addMouseListener(focuser);
	}
	
	private void setupTable() {
		// Commits a pending cell edit when focus leaves the table.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); //$NON-NLS-1$
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_ADDRESS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_VAR).setCellEditor(new DefaultCellEditor(cmbxVarlist));
		cm.getColumn(COL_DIGITS).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		cm.getColumn(COL_DIGITS).setCellEditor(new DefaultCellEditor(cmbxDigits));
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		
		// Columns without their own renderer get the default one; among the columns set up above,
		// that is only the variable column.
		for (int i=0; i<cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer() == null) c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		}
		
		int height = table.getRowHeight();
		table.setRowHeight(height + 6);
	}
	
	static final String PROP_COL_WIDTH = ".colwidth";
	
	private void loadProps() {
		TableColumnModel cm = table.getColumnModel();
		for (int i=0; i<cm.getColumnCount(); i++)
			cm.getColumn(i).setPreferredWidth(Main.props.getInt(propsKey+PROP_COL_WIDTH+i, DEF_COLUMNS_W[i]));
		if (!isAnalog) {
			TableColumn c = cm.getColumn(COL_DIGITS);
			// Only the view loses the column; the model still has four columns and still answers
			// for COL_DIGITS.
			table.removeColumn(c);
		}
	}
	
	public void saveProps() {
		TableColumnModel cm = table.getColumnModel();
		for (int i=0; i<cm.getColumnCount(); i++)
			Main.props.saveInt(propsKey+PROP_COL_WIDTH+i, cm.getColumn(i).getPreferredWidth());
	}
	
	public void updateVarList(VariablesEditor ved) {
		// Any open edit is dropped before the combo model is replaced, so a cell is not committed
		// from the old list.
		if (table.isEditing()) table.getCellEditor().cancelCellEditing();
		if (ved == null) return;

		ArrayList<VariableRef> varList = ved.getAllVariables(true, 0);
		Iterator<VariableRef> it = varList.iterator();
		
		// Тип 1 - дискретная переменная
		if (isAnalog) {
			while (it.hasNext()) { if (it.next().type() == 1) it.remove(); }
		} else {
			while (it.hasNext()) { if (it.next().type() != 1) it.remove(); }
		}
		
		it = varList.iterator();
		if (isWritable) while (it.hasNext()) { if (!it.next().isWritable()) it.remove(); }

		// The null entry lets the user unbind a row, because setValueAt treats any value that is
		// not a VariableRef as null.
		varList.add(0, null); // Добавить в начало пустую ссылку
		cmbxVarlist.setModel(new DefaultComboBoxModel<>(new Vector<>(varList)));
	}

	public void loadRegs(ModbusBlock block, ArrayList<ModbusReg> regs, VariablesEditor ved) {
		list.clear();
		if (block != null) {
			// Without the guard, the size listener would pad the cleared list with empty rows and
			// mark the editor modified, and the loop below would then append regs after them.
			inUpdate = true;
			try {
				cmbxTableSize.setSelectedIndex(regs.size());
			} finally {
				inUpdate = false;
			}
			
			for (ModbusReg r : regs) {
				// Empty registers become unbound rows, so later rows keep their addresses.
				if (block.isEmpty(r))
					list.add(new RegView(null, 0));
				else
					list.add(new RegView(ved.makeRef(r.var), r.digits));
			}
		} 

		// If block is null the list stays empty, but the size combo keeps its previous selection.
		updateVarList(ved);
		model.fireTableDataChanged();
		updateTableView();
	}

	public void compileRegs(ModbusBlock block, int regType) throws SyntaxError {
		// Unlike updateVarList, this commits the open edit, so the value being typed is compiled.
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		
		int addr = 0;
		for (RegView r : list) {
			if (r.var != null) {
				block.alloc(regType, addr, r.var.getCompiledVar(), r.digits);
			} else {
				// Unbound rows still take an address with a null variable and digits 0, so later
				// addresses do not shift.
				block.alloc(regType, addr, null, 0);
			}
			addr++;
		}
	}
	
	protected void updateTableView() {
		// The column is looked up through convertColumnIndexToView because the precision column
		// may have been removed.
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT));
		// Each row is as tall as its rendered HTML comment plus 4. The column width is the widest
		// comment plus 30, and never below 100. Example: comments 150 and 80 wide give max(100,
		// 180, 110) = 180.
		int w = 100;
		for (int r=0; r<list.size(); r++) {
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(table, model.getValueAt(r, COL_COMMENT), 
					false, false, r, COL_COMMENT);
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(r, ps.height+4);
			w = Math.max(w, ps.width+30);
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	
	/**
	 * When scale is set, an extra column is written. For variables of type 3 it shows "x1"
	 * followed by digits zeros, so digits 2 prints "x100".
	 */
	public void printData(PrintWriter pw, boolean scale) {
		if (list.isEmpty()) {
			pw.println("--"); //$NON-NLS-1$
			return;
		}
		pw.println("<table>"); //$NON-NLS-1$
		pw.println("<tr><th>Address</th><th>Name</th>"+(scale?"<th>Scale</th>":"")+"<th>Comment</th></tr>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i=0; i<list.size(); i++) {
			pw.print("<tr><td style='text-align: right;'>"); //$NON-NLS-1$
			pw.print(i);
			pw.print("</td>"); //$NON-NLS-1$
			RegView rv = list.get(i);
			if (rv.var != null) {
				pw.print("<td>"); //$NON-NLS-1$
				pw.print(rv.var.shortName());
				if (scale) {
					pw.print("</td><td>"); //$NON-NLS-1$
					if (rv.var.type() == 3) {
						pw.print("x1"); //$NON-NLS-1$
						for (int j=0; j<rv.digits; j++) pw.print("0"); //$NON-NLS-1$
					}
				}
				pw.print("</td><td>"); //$NON-NLS-1$
				pw.print(rv.var.varDef.getCommentHtml());
			} else {
				// Unbound rows print "--" with an empty comment cell.
				pw.print("<td>--</td><td></td>"); //$NON-NLS-1$
				if (scale) pw.print("<td></td>"); //$NON-NLS-1$
			}
			pw.println("</td></tr>"); //$NON-NLS-1$
		}
		pw.println("</table>"); //$NON-NLS-1$
	}
	
	/**
	 * Reads and writes the outer list directly, so row indices are register addresses.
	 */
	class ModbusTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return list.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}
		
		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == COL_VAR) return VariableRef.class;
			return String.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			RegView reg = list.get(rowIndex);
			// The variable column is always editable. Precision is editable only in analog tables
			// and only for rows bound to a type 3 variable.
			return columnIndex == COL_VAR || (isAnalog && columnIndex == COL_DIGITS && reg.var != null && reg.var.type() == 3);
		}
		
		/**
		 * Maps a chosen precision label back to its index in DIGITS.
		 */
		List<String> DIGITS_LIST = Arrays.asList(DIGITS);
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_VAR) {
				VariableRef v = null;
				if (aValue instanceof VariableRef) v = (VariableRef)aValue;
				RegView reg = list.get(rowIndex);
				// Comparing with sameVar keeps a re-commit of the same variable from marking the
				// editor modified.
				if (!VariableRef.sameVar(reg.var, v)) {
					reg.var = v;
					markModified();
					// A binding changed, so the editor's variable references are refreshed before
					// the row repaints.
					editor.updateVarRefs();
					fireTableRowsUpdated(rowIndex, rowIndex);
					updateTableView();
					IdeAction.updateAll();
				}
			} else if (columnIndex == COL_DIGITS) {
				RegView reg = list.get(rowIndex);
				// A value not found in DIGITS gives -1 and is ignored, as is the current value.
				int d = DIGITS_LIST.indexOf(aValue);
				if (d >= 0 && d != reg.digits) {
					reg.digits = d;
					markModified();
					fireTableRowsUpdated(rowIndex, rowIndex);
					updateTableView();
					IdeAction.updateAll();
				}
			}
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RegView rv = list.get(rowIndex);
			if (columnIndex == COL_ADDRESS)
				return Integer.toString(rowIndex);
			if (columnIndex == COL_VAR) {
				if (rv.var != null)
					return rv.var;
				else
					return null;
			}
			if (columnIndex == COL_DIGITS) {
				// Shows "-" for bound variables whose type is not 3, and an empty cell for unbound
				// rows.
				if (rv.var != null)
					if (rv.var.type() == 3)
						return DIGITS[rv.digits];
					else
						return "-"; //$NON-NLS-1$
				else
					return null;
			}
			if (columnIndex == COL_COMMENT) {
				if (rv.var != null)
					return "<html>"+rv.var.varDef.getCommentHtml()+"</html>"; //$NON-NLS-1$ //$NON-NLS-2$
				else
					return " "; //$NON-NLS-1$
			}
			return null;
		}
	}
}
