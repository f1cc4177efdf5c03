/*
 * Edits the program's archive as a fixed 50-row table. Each row's code is its index; a row pairs
 * an optional variable, chosen from a combo of variables of type 1, with two LCD text lines. load
 * builds the rows from the program's Archive and the variables editor. Edits go through the table
 * model, markModifiedRow and the editor actions. compile writes the rows back into the Archive up
 * to the last row that has a variable. Column widths persist through Main.props, and row heights
 * and the comment column width are recomputed from the rendered content after every change.
 */
package certa.vics.ide.archive;

import certa.vics.compiler.Archive;
import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.ui.StringsEditor;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ArchiveTableView extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int
		COL_CODE = 0,
		COL_VAR = 1,
		COL_TEXT = 2,
		COL_COMMENT = 3;
	public static final String COLUMNS[] = new String[] { "Код", "Переменная", "Сообщение", "Комментарий" };
	/**
	 * Fallback preferred widths, indexed like COLUMNS, used by loadProps when no saved width
	 * exists.
	 */
	static final int DEF_COLUMNS_W[] = new int[] { 50, 200, 200, 500 };
	
	
	class ArchiveTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return list.length;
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
			if (columnIndex == COL_VAR)
				return VariableRef.class;
				
			return String.class;
		}
		

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == COL_VAR; 
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Any value that is not a VariableRef, such as the leading null entry in the combo,
			// clears the row's variable. The row is marked modified and refreshed only when
			// sameVar reports a real change.
			if (columnIndex == COL_VAR) {
				VariableRef v = null;
				if (aValue instanceof VariableRef)
					v = (VariableRef) aValue;
				ArchiveItemView ai = list[rowIndex];
				if (!VariableRef.sameVar(ai.var, v)) {
					ai.var = v;
					markModifiedRow(rowIndex);
				}
			}
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ArchiveItemView rv = list[rowIndex];
			if (rv == null)
				return null;
			// The code column is the row index itself, 0 to 49.
			if (columnIndex == COL_CODE)
				return Integer.toString(rowIndex);
			if (columnIndex == COL_VAR) {
				if (rv.var != null)
					return rv.var;
				return null;
			}
			if (columnIndex == COL_COMMENT) {
				if (rv.var != null) 
					return "<html>" + rv.var.varDef.getCommentHtml() + "</html>";
				return " ";
			}
			
			
			// Returns the whole row view rather than a string, because the LCD renderer draws both
			// text lines from it.
			if (columnIndex == COL_TEXT) {
				return rv;
			}
			
			return null;
		}
	}
	
	/**
	 * Always 50 slots, so the table always has 50 rows. load fills every slot when a program is
	 * given and leaves them all null otherwise, in which case getValueAt returns null for every
	 * cell.
	 */
	final ArchiveItemView[] list = new ArchiveItemView[50];
	final ArchiveEditor editor;
	
	JTable table;
	ArchiveTableModel model;
	JComboBox<VariableRef> cmbxVarlist;
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(2, 8);
	LcdTextCellRenderer lcdRenderer = new LcdTextCellRenderer();
	JPopupMenu popup;
	boolean isModified;
	private MouseListener focuser = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			table.requestFocusInWindow();
		}
	};

	boolean inUpdate; 

	static final String PROP_COL_WIDTH = ".colwidth";
	
	public ArchiveTableView(ArchiveEditor editor) {
		this.editor = editor;
		
		model = new ArchiveTableModel();
		table = new JTable(model);
		cmbxVarlist = new JComboBox<>();

		setupTable();
		loadProps();

		setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		scroll.addMouseListener(focuser);
		table.getTableHeader().addMouseListener(focuser);

		popup = new JPopupMenu();
		popup.add(new JMenuItem(editor.actions.editText));
	}
	
	protected void markModified() {
		isModified = true;
		editor.markModified();
	}

	
	/**
	 * Converts the view row to the model index; -1 means nothing is selected.
	 */
	protected int getSelectedIndex() {
		int sel = table.getSelectedRow();
		if (sel >= 0)
			return table.convertRowIndexToModel(sel);
		return sel;
	}
	
	
	public ArchiveItemView getSelectedItem() {
		int sel = getSelectedIndex();
		if (sel >= 0 && sel < list.length)
			return list[sel];
		return null;
	}
	
	
	/**
	 * Called on both press and release because the popup trigger fires on different events on
	 * different platforms. The row under the pointer is selected first so the menu's edit action
	 * applies to it. True means the event was a popup trigger, even if no menu was shown.
	 */
	private boolean showPopup(MouseEvent e) {
		if (e.isPopupTrigger() && e.getComponent() == table) {
            table.requestFocusInWindow();
            
            int r = table.rowAtPoint(e.getPoint());
            int c = table.columnAtPoint(e.getPoint());
            if (r >= 0 && c >= 0) 
            	table.changeSelection(r, c, false, false);
            else
            	table.clearSelection();
            
            if (table.getSelectedRow() >= 0)
            	popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
		}
		return false;
	}
	
	
	private void setupTable() {
		// Unbinds Enter so it does not move the selection to the next row.
		// terminateEditOnFocusLost commits a pending combo edit when focus leaves the table.
		table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setAutoCreateRowSorter(false);
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel cm = table.getColumnModel();
		cm.getColumn(COL_CODE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_VAR).setCellEditor(new DefaultCellEditor(cmbxVarlist));
		cm.getColumn(COL_TEXT).setCellRenderer(lcdRenderer);
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer() == null)
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		}

		int height = table.getRowHeight();
		table.setRowHeight(height + 6); 
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				editor.actions.update();
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// A double-click opens the text editor; any other press may be the popup trigger.
				if (me.getClickCount() == 2) 
					editor.actions.editText.actionPerformed(null);
				else
					showPopup(me);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}
	
	/**
	 * Widths are read per column index under keys "archive.colwidth0" to "archive.colwidth3", the
	 * same keys saveProps writes.
	 */
	private void loadProps() {
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++)
			cm.getColumn(i).setPreferredWidth(
					Main.props.getInt("archive" + PROP_COL_WIDTH + i, DEF_COLUMNS_W[i]));
		
	}
	
	public void saveProps() {
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < cm.getColumnCount(); i++)
			Main.props.saveInt("archive" + PROP_COL_WIDTH + i, cm.getColumn(i).getPreferredWidth());
	}
	
	/**
	 * Any open combo edit is cancelled first so it is not committed against the old list. Only
	 * variables whose type() is 1 are kept, and a null entry is put first so a row's variable can
	 * be cleared. When ved is null the combo keeps its previous list.
	 */
	public void updateVarList(VariablesEditor ved) {
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		if (ved == null)
			return;
		ArrayList<VariableRef> list = ved.getAllVariables(true, 0);
		for (Iterator<VariableRef> it = list.iterator(); it.hasNext(); )
			if (it.next().type() != 1)
				it.remove();
		list.add(0, null);
		cmbxVarlist.setModel(new DefaultComboBoxModel<VariableRef>(new Vector<VariableRef>(list)));
	}
	
	/**
	 * Stored archive strings keep '_' where the editor shows spaces; compile swaps them back. Rows
	 * past the archive's size get an empty entry, so editing never meets a null row while a
	 * program is loaded.
	 */
	public void load(Program prg, VariablesEditor ved) {
		Arrays.fill(list, null);
		
		if (prg != null) {
			lcdRenderer.initLcd(prg.device.FONT, 8, 2);
			
			int size = prg.archive.size();
			Archive arc = prg.archive;
			inUpdate = true;
			for (int i = 0; i < list.length; i++) {
				if (i < size) {
					list[i] = new ArchiveItemView(
							ved.makeRef(arc.getVar(i)),
							arc.getString1(i).getSource().replace('_', ' '),
							arc.getString2(i).getSource().replace('_', ' '));
				}
				else   
					list[i] = new ArchiveItemView(null, "", "");
			}
		}
		updateVarList(ved); 
		model.fireTableDataChanged();
		updateTableView();
	}
	
	
	/**
	 * A pending cell edit is committed first so it reaches the archive. Only rows up to the last
	 * one with a variable are written, and gaps keep their place with a null variable. With
	 * variables in rows 0 and 3, size is 4, and rows 1 and 2 are written with null variables and
	 * their texts.
	 */
	public void compile(Program prg) throws SyntaxError {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();

		Archive arc = prg.archive;
		arc.clear();
		int size = 0;
		for (int i = 0; i < list.length; i++)
			if (list[i].var != null)
				size = i + 1;

		for (int i = 0; i < size; i++) {
			ArchiveItemView ai = list[i];
			arc.addCompiled(
					ai.var != null ? ai.var.getCompiledVar() : null,
					prg.newArchiveString(ai.text.get(0).replace(' ', '_')),
					prg.newArchiveString(ai.text.get(1).replace(' ', '_')));
		}
	}
	

	/**
	 * Each row's height is the larger of the LCD height and the rendered comment height, plus 4.
	 * The comment column becomes as wide as the widest comment plus 30, and never narrower than
	 * 100.
	 */
	protected void updateTableView() {
		int lcdHeight = lcdRenderer.lcdHeight;
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(
				table.convertColumnIndexToView(COL_COMMENT));
		int w = 100;
		for (int r = 0; r < list.length; r++) {
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(table, 
					model.getValueAt(r, COL_COMMENT), false, false, r, COL_COMMENT);
			Dimension ps = c.getPreferredSize();
			table.setRowHeight(table.convertRowIndexToView(r), Math.max(lcdHeight, ps.height) + 4);
			// the renderer must already hold the row's HTML text to report the true comment width
			w = Math.max(w, ps.width + 30);
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	

	/**
	 * Rows without a variable cannot be edited. The title is the variable's short name, and the
	 * lines are 8 columns in the device font. The result comes from editStrings.
	 */
	boolean editLcdText(ArchiveItemView ai) {
		if (ai.var != null) {
			Device dev = MainFrame.instance.program.device;
			return StringsEditor.editStrings(ai.text, false, false, 
					8, dev.FONT, ai.var.shortName(), editor);
		}
		return false;
	}
	
	/**
	 * Comment HTML depends on the chosen variable, so the row is repainted and the row heights and
	 * comment width are recomputed before the actions are refreshed.
	 */
	void markModifiedRow(int rowIndex) {
		markModified();
		editor.updateVarRefs();
		model.fireTableRowsUpdated(rowIndex, rowIndex);
		updateTableView();
		IdeAction.updateAll();
	} 
}
