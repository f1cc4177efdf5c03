/*
 * Shows the program's variables in a Swing table and lets the user add, edit, delete, copy, paste
 * and drag them. The VariableDef objects sit in one shared list, and the table model, the row
 * filter, the cell renderers, the lookup methods and the JSON load and save code all address it by
 * model row index. The sorter and the column reordering mean that view indexes must be converted
 * before they touch the list or the column constants. Loading first fills the list with the
 * device's system blocks in initVarList, then appends user variables from JSON or from the program
 * blocks. The compiler side matches entries by their compiledVar and turns full names with "[i]"
 * or ".size" suffixes into VariableRef objects.
 */
package certa.vics.ide.variables;

import certa.vics.AlphanumComparator;
import certa.vics.Utils;
import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.Variable.NameParser;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.ClipboardUtils;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.fbd.AFbdPin;
import certa.vics.ide.fbd.FbdEditor;
import certa.vics.ide.fbd.FbdVariable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor tab for variables. The constructor builds the table, applies saved column widths and
 * binds the shared actions to the table.
 */
public class VariablesEditor extends IdeEditor {
	private static final long serialVersionUID = 1L;
	// контекстное меню таблицы
	private JPopupMenu popupMenu;
	/**
	 * Assigned in createActions. The constructor and setupTable both dereference it, so
	 * createActions must have run before they do.
	 */
	VariablesActions actions;
	// ссылка на основное окно - всё сидит на ней
	protected final MainFrame mainFrame;
	// сюда собираем для отображения контрола переменные из программы
	final ArrayList<VariableDef> list = new ArrayList<VariableDef>();
	// таблица с данными
	protected JTable table;
	/**
	 * Row i of this model is always list.get(i). The sorter works only on top of these indexes.
	 */
	private VarTableModel model;
	protected JScrollPane scroll;
	// Сортировка переменных
	TableRowSorter<VarTableModel> sorter;
	// Фильтрация локальных/системных переменных
	private class VarsFilter extends RowFilter<VarTableModel, Object> {
	    /**
	     * Both flags are set by updateFilter from the combo box index. With both true, every row
	     * passes.
	     */
	    boolean system = true;
	    boolean user = true;
		@Override	public boolean include(Entry<? extends VarTableModel, ? extends Object> entry) {
			// For a TableRowSorter the entry identifier is the model row index, so it can index
			// the list directly.
			int i = (Integer) entry.getIdentifier();
			VariableDef vd = list.get(i);
			// For example, choosing "Обычные" (index 1) sets system to false, and every system
			// variable is hidden.
			if (!system && vd.isSystem())
			    return false;
            if (!user && !vd.isSystem())
                return false;
			return true;
		}	}
	/**
	 * Created and installed on the sorter at the end of setupTable.
	 */
	VarsFilter filter;
	// Рендер для колонки комментариев
	IdeTableCellRenderer commentRender = new IdeTableCellRenderer(SwingConstants.LEFT, 8);
	// Выбор фильтра
	JComboBox<String> cbxFilter;
	

	/**
	 * Конструктор
	 */
	public VariablesEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Переменные");
		this.mainFrame = mainFrame;
		
		// The model must exist before the table. setupTable must run before loadProps, because
		// loadProps reads widths by view position after the column order has been set.
		model = new VarTableModel();
		table = new JTable(model);
		setupTable();
		loadProps();
		scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		// Unbinds Enter so that it no longer moves the selection to the next row as a JTable
		// normally does.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");
		IdeUtils.bindActions(table, actions);
		
		// Clicks on the empty area below the rows and on the header also reach the focuser
		// listener.
		scroll.addMouseListener(focuser);
		table.getTableHeader().addMouseListener(focuser);
	}
	
	/**
	 * Попытка открытия popup-меню
	 */
	private boolean showPopup(MouseEvent e) {
		// Only popup-trigger events that come from the table itself are handled. Whether the
		// trigger fires on press or on release depends on the platform, so both mouse handlers
		// call this method.
		if (e.isPopupTrigger() && e.getComponent()==table) {
			table.requestFocusInWindow();
			// A right click first selects the row under the pointer, or clears the selection when
			// it falls outside any row, so the menu acts on what was clicked.
			int r = table.rowAtPoint(e.getPoint());
			int c = table.columnAtPoint(e.getPoint());
			if (r >= 0 && c >= 0) 
				table.changeSelection(r, c, false, false);
			else 
				table.clearSelection();
			// The menu appears only when a row ended up selected. The method still returns true,
			// marking the event as a handled trigger.
			if (table.getSelectedRow() >= 0)
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			return true;
		}
		return false;
	}

	/**
	 * Настройка таблицы
	 */
	private void setupTable() {
		table.setFillsViewportHeight(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		// Single selection is required because every action works on the one variable returned by
		// getSelectedVariable.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		TableColumnModel cm = table.getColumnModel();
		// цвет текста имени
		cm.getColumn(COL_NAME).setCellRenderer(new VarNameRender());
		cm.getColumn(COL_BLOCK).setCellRenderer(new MemTypeRender());
		cm.getColumn(COL_TYPE).setCellRenderer(new VarTypeRender());
		cm.getColumn(COL_ARRAY).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_INIT).setCellRenderer(new InitValueRender(SwingConstants.RIGHT, 8));
		cm.getColumn(COL_USED).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_COMMENT).setCellRenderer(commentRender);
		cm.getColumn(COL_ALARM).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_ARCHIVE).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_SCHEDULE).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_MODBUS).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		cm.getColumn(COL_UI).setCellRenderer(new ArrayRender(SwingConstants.CENTER, 1));
		// рендер по умолчанию для остальных колонок
		for (int i = 0; i < cm.getColumnCount(); i++) {
			TableColumn c = cm.getColumn(i);
			if (c.getCellRenderer()==null)
				c.setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
		}
		// A hidden column stays in the model and keeps being served by getValueAt; only its width
		// is forced to zero.
		hideColumn(cm.getColumn(COL_VALUE));
		hideColumn(cm.getColumn(COL_ALARM));
		// размер массива пока не показываем
		hideColumn(cm.getColumn(COL_ARRAY));

		// Rearranges the view into COLUMN_ORDER. After this, view and model column indexes differ,
		// which is why getSelectedColumn and loadProps convert them.
		IdeUtils.setColumnOrder(cm, COLUMN_ORDER);		
		
		// слушатель выбора, обновит кнопки при выборе
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// The action enabled states depend on the selection, so they are refreshed each time
			// it changes.
			@Override public void valueChanged(ListSelectionEvent e) {
                actions.update();
				mainFrame.repaintActiveEditor();
			}	});
		// слушатель мыши
		table.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent me) {
				// A double click opens the properties dialog for the selected row and does not try
				// to open the popup.
				if (me.getClickCount() == 2) {
					actions.editProps.actionPerformed(null);
				}
				else
					showPopup(me);
			}
			@Override public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}	});
		
		
		// разрешаем перетаскивание переменной в редактор
		table.setDragEnabled(true);
		table.setDragEnabled(true);
		// Dragging produces an item only when the active editor is an FBD editor. Returning null
		// in every other case means no drag starts.
		table.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;
			@Override public int getSourceActions(JComponent c) {
				return TransferHandler.MOVE | TransferHandler.COPY;
			}
			@Override
		    public Transferable createTransferable(JComponent c) {
		    	VariableDef vd = getSelectedVariable();
		    	if (vd == null)
		    		return null;
				IdeEditor ed = MainFrame.instance.getActiveEditor();
				if (ed instanceof FbdEditor) {
					try {
						// The variable is wrapped as a reference with element index 0 and placed
						// on the FBD editor's current page.
						return new FbdEditor.AddingItem(new FbdVariable(((FbdEditor) ed).currentPage(), new VariableRef(vd, 0)));
					} catch (Exception e) {
						Utils.ProcessException(e, false);
						return null;
					}
				}
				else return null;
		    }
			@Override
		    public void exportDone(JComponent c, Transferable t, int action) {
		    }	});
		// Replaces the table's built-in "copy" binding, so the copy keystroke runs the editor's
		// JSON clipboard copy instead of copying cell text.
		table.getActionMap().put("copy", actions.copy);
		// рендер заголовка без стрелки сортировки
		table.getTableHeader().setDefaultRenderer(new NoArrowHeaderRenderer());
		

		// настройка сортировки
		sorter = new TableRowSorter<>(model);
		// сортировка имени с учётом чисел в имени
		sorter.setComparator(COL_NAME, new AlphanumComparator());
		// setSortsOnUpdates makes the sorter re-sort rows changed through fireTableRowsUpdated, so
		// an edited name moves to its sorted place.
		table.setRowSorter(sorter);
		sorter.setSortsOnUpdates(true);
		
		// отключаем сортировку по всем колонкам
		for (int i = 0; i < cm.getColumnCount(); i++)
			sorter.setSortable(i, false);

		// сортировка по умолчанию
		List <RowSorter.SortKey> sortKeys = new ArrayList<>();
		// Names are compared by AlphanumComparator, so a name ending in 2 sorts before the same
		// name ending in 10.
		sortKeys.add(new RowSorter.SortKey(COL_NAME, SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);
		// фильтр системных/обычных переменных
		filter = new VarsFilter();
		sorter.setRowFilter(filter);
	}
	
	/**
	 * Скрываем колонку
	 */
	void hideColumn(TableColumn c) {
		// Min, max and current width are all set to zero so that the user cannot drag the column
		// wider again.
		c.setMinWidth(0);
		c.setMaxWidth(0);
		c.setWidth(0);
	}

	/**
	 * Поиск переменной по имени и блоку
	 */
	public VariableDef locateVar(String name, VariablesBlock block) {
		// Names are compared case-insensitively and the first match in list order wins. A null
		// block matches any block.
		for (VariableDef vd : list) {
			if (vd.getName().equalsIgnoreCase(name))
				if (block == null || vd.getBlock()==block)
					return vd;
		}
		return null;
	}
	/**
	 * Поиск переменной по описателю
	 */
	private VariableDef locateVar(NameParser vnp) {
		// Matches a parsed "domain.type.name" description against user variables only. The type
		// must be equal, and the name and block name are compared case-insensitively with the
		// parsed name and domain.
		for (VariableDef vd : list) {
			if (vd.isSystem())
				continue;
			if (vd.getValueType() != vnp.type)
				continue;
			if (vd.getName().equalsIgnoreCase(vnp.name)) 
				if (vd.getBlock().name.equalsIgnoreCase(vnp.domain))
					return vd;
		}
		return null;
	}
	/**
	 * Узнаём номер текущего столбца с учётом перетаскивания
	 */
	protected int getSelectedColumn() {
		// Returns a model column index, or -1 when no column is selected, so callers can compare
		// it with the COL_ constants.
		int col = table.getSelectedColumn();
		if (col >= 0)
			col = table.convertColumnIndexToModel(col);
		return col;
	}
	
	// служебные методы для управления списком ссылок в переменных
	public void clearWindowsRefs() {
		for (VariableDef vd : list)
			vd.refWindows.clear();
	}
	public void clearCodeRefs() {
		for (VariableDef vd : list)
			vd.refCodeLines.clear();
	}
	public void clearModbusRefs() {
		for (VariableDef vd : list)
			vd.refModbusRegs.clear();
	}
	public void clearFbdRefs() {
		for (VariableDef vd : list)
			vd.refFbdVars.clear();
	}
	public void clearScheduleRefs() {
		for (VariableDef vd : list)
			vd.refSchedTables.clear();
	}
	public void clearArchiveRefs() {
		// The archive flag is the only kind of reference here held as a boolean rather than a
		// collection.
		for (VariableDef vd : list)
			vd.isArchived = false;
	}
	
	/*************************************************************************
	 * Отображение и включение/отключение операций
	 *************************************************************************/
	
	final static String FILTER[] = {"Все", "Обычные", "Системные"};

    public static final String JSON_VARS_KEY = "variables";

	/**
	 * An optional rename map set through setVarMap. locateVar(String) looks up each full name in
	 * it first.
	 */
	Map<String, String> varMap;

	// параметры колонок 
	static final String PROP_COL_WIDTH = "vars.colwidth";

	/**
	 * These are model column indexes and must match the positions in COLUMNS and DEF_COLUMNS_W.
	 */
	static final int COL_BLOCK = 0; // местоположение
	static final int COL_TYPE = 1; // тип
	static final int COL_NAME = 2; // имя
	static final int COL_ARRAY = 3; // размер массива
	static final int COL_INIT = 4; // нач. значение
	static final int COL_USED = 5; // программа
	static final int COL_COMMENT = 6; // комментарий
	static final int COL_VALUE = 7; // значение
	static final int COL_ALARM = 8;
    static final int COL_ARCHIVE = 9; // архив
    static final int COL_SCHEDULE = 10;
    static final int COL_MODBUS = 11; // modbus
    static final int COL_UI = 12; // меню

	// фильтрация локальных/системных переменных
	private void updateFilter() {
        // Trace: index 0 keeps both flags true; index 1 sets system to false; index 2 sets user to
        // false. updateTable then makes the sorter apply the filter again.
        int si = cbxFilter.getSelectedIndex();
        filter.system = si != 1;
        filter.user = si != 2;
		updateTable();
	}
	
	/**
	 * Создание панели кнопок
	 */
	@Override
	protected ActionsBundle createActions() {
		// The same Action objects are put into the menu, the toolbar and the popup, so enabling
		// one action updates all three places.
		actions = new VariablesActions(this);
		// меню
		menu.add(new JMenuItem(actions.add));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.copy));
		menu.add(new JMenuItem(actions.cut));
		menu.add(new JMenuItem(actions.paste));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.delete));
		menu.addSeparator();
		menu.add(new JMenuItem(actions.editProps));

		// панель кнопок
		cbxFilter = new JComboBox<>(new DefaultComboBoxModel<String>(FILTER));
		cbxFilter.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				table.requestFocusInWindow();
				updateFilter();
			}	});
		// Toolbar buttons are made non-focusable so that clicking them leaves keyboard focus in
		// the table.
		toolBar.add(IdeUtils.addMargins(new JLabel("Показать:"), 0, 10, 0, 8));
		toolBar.add(cbxFilter).setFocusable(false);
		
		toolBar.addSeparator();
		toolBar.add(actions.add).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.copy).setFocusable(false);
		toolBar.add(actions.cut).setFocusable(false);
		toolBar.add(actions.paste).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.delete).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(actions.editProps).setFocusable(false);
		toolBar.addSeparator();
		toolBar.add(MainFrame.instance.actions.varsHelp).setFocusable(false);

		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(actions.add));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.copy));
		popupMenu.add(new JMenuItem(actions.cut));
		popupMenu.add(new JMenuItem(actions.paste));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.delete));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.editProps));

		return actions;
	}
	
	/**
	 * Обновление представления комментариев
	 */
	protected void updateTableView() {
		// Walks the visible rows only. Each row height is the rendered comment's preferred height
		// plus 2. The comment column width is the largest preferred width plus 30, but never less
		// than 100; for comment widths 40 and 250 it becomes 280.
		TableColumn col = table.getTableHeader().getColumnModel().getColumn(table.convertColumnIndexToView(COL_COMMENT));
		int w = 100;
		for (int r = 0; r <  table.getRowCount(); r++) {
			int i = table.convertRowIndexToModel(r);
			JLabel c = (JLabel) commentRender.getTableCellRendererComponent(table, model.getValueAt(i, COL_COMMENT), false, false, i, COL_COMMENT);
			Dimension ps = c.getPreferredSize(); 
			table.setRowHeight(r, ps.height + 2);
			w = Math.max(w, ps.width + 30);
		}
		col.setMinWidth(w);
		col.setPreferredWidth(w);
	}
	
	/**
	 * Обновление данных и таблицы
	 */
	public void updateTable() {
		// fireTableDataChanged makes the sorter rebuild its view rows, so the per-row heights have
		// to be computed again right after it.
		model.fireTableDataChanged();
		updateTableView();
	}
	
	/**
	 * Наличие выбора
	 */
	public boolean hasSelection() {
		return table.getSelectedRow() >= 0;
	}
	/**
	 * Узнаём номер текущей строки в модели
	 */
	protected int getSelectedIndex() {
		// Converts the selected view row into a list index, or passes -1 through unchanged.
		int sel = table.getSelectedRow(); 
		if (sel >= 0)
			return table.convertRowIndexToModel(sel);
		else
			return sel;
	}
	/**
	 * Выборка текущей переменной
	 */
	public VariableDef getSelectedVariable() {
		int sel = getSelectedIndex();
		if (sel >= 0)
			return list.get(sel);
		else
			return null;
	}


	/**
	 * Редактирование параметров, может открыть диалоги разного типа процедура для кнопки "редактировать"
	 */
	public void editProperties(VariableDef vd) {
		// System variables open a separate dialog, and only when isWritable is true. Edits to them
		// mark the editor modified but do not call notifyChanged, unlike edits to user variables.
		if (vd.isSystem()) {
            if (vd.isWritable() && SysVariableDialog.showDialog(vd))
                commitAction(true);
		}
		else if (VariablePropsDialog.showDialog(vd, getSelectedColumn(), false)) {
			commitAction(true);
			notifyChanged();
		}
	}
	

	/**
	 * Удаление переменной процедура для кнопки "удалить"
	 */
	public void deleteSelected() {
		// The model index is captured before removal, because fireTableRowsDeleted expects the old
		// model position.
		int sel = getSelectedIndex();
		VariableDef vd = getSelectedVariable();
		// System variables and variables still in use are never removed. A used variable produces
		// an error message instead.
		if (vd == null || vd.isSystem())
		    return;
	    if (vd.isUsed()) {
	        JOptionPane.showMessageDialog(mainFrame, "Эту переменную нельзя удалить, т.к. она используется", 
	        		"Ошибка", JOptionPane.ERROR_MESSAGE);
	        return;
	    }
	    list.remove(vd);
	    model.fireTableRowsDeleted(sel, sel);
	    updateTableView();
		ArrayList<VariableDef> vars = new ArrayList<VariableDef>();
		vars.add(vd);
	    // After the table is updated, the FBD editor is told about the deleted variable through a
	    // one-element list.
	    mainFrame.getFbdEditor().deleteVars(vars);
	    notifyChanged();
	}
	
	/**
	 * Выборка строки 
	 */
	public void selectVariable(VariableDef v) {
		// A null variable, or one not in the list, clears the selection. Otherwise its model index
		// is converted to a view row, and the name column is selected and scrolled to.
		int i = v != null ? list.indexOf(v) : -1;
		if (i >= 0) {
			i = table.convertRowIndexToView(i);
			table.changeSelection(i, table.convertColumnIndexToView(COL_NAME), false, false);
			table.requestFocusInWindow();
		}
		else
			table.clearSelection();
	}
	
	/**
	 * Создание временно переменной, её потом надо ещё принять методом addVariable 
	 */
	public VariableDef createVariable() {
		// The new variable starts in RamVars with a default type code. If a row is selected, its
		// type is copied, and its block too unless it is a system variable, whose block belongs to
		// the device.
		VariablesBlock block = mainFrame.program.RamVars;
		// тип по умолчанию
		int type = 3;
		VariableDef vd = getSelectedVariable();
		if (vd != null) {
			type = vd.getValueType();
			if (!vd.isSystem())
				block = vd.getBlock();
		}
		// The result has an empty name and is not yet in the list; addVariable must be called to
		// show it.
		return new VariableDef(this, block, "", type, 0);
	}
	/**
	 * Добавление переменной процедура для кнопки "добавить"
	 */
	public void addVariable(VariableDef vd) {
		// The contains check lets this method be called again for an entry already in the list
		// without adding it twice.
		if (!list.contains(vd))
			list.add(vd);
	    updateTable();
	    selectVariable(vd);
	}

	/**
	 * Сообщаем об изменении, чтт обновить связянные редакторы
	 */
	public void notifyChanged() {
	    mainFrame.notifyVarsChanged();
	}
	
    /**
     * Обновляем изменённую строку и помечаем редактор изменённым.
     */
    public void commitAction(boolean updateRow) {
    	// With updateRow, only the selected model row is redrawn and the sizes are recomputed. The
    	// editor is marked modified in both cases.
    	if (updateRow) {
	        int sel = getSelectedIndex();
	        if (sel >= 0) {
	            model.fireTableRowsUpdated(sel, sel);
	            updateTableView();
	        }
    	}
	    markModified();
    }
    
	/*************************************************************************
	 * Заполнение данными
	 *************************************************************************/

    @Override public void titleClicked() {
    	table.requestFocusInWindow();
    }
    /**
     * Начальная установка фокуса 
     */
	@Override public void initFocus() {
	}
	/**
	 * Удаление всех данных при закрытии или реинициализации
	 */
	@Override public void clear() {
		// Empties the list and redraws, leaving an empty table.
		list.clear();
		updateTable();
	}
	/**
	 * Выборка переменных 
	 */
	private void processBlock(VariablesBlock block) {
		// Hidden variables are left out. The rest are added in the iteration order of the block's
		// map.
		for (Variable v : block.map.values()) {
			if (v.hidden)
				continue;
			list.add(new VariableDef(this, block, v));
		}
	}
	/**
	 * Инициализация списка по устройству. Нужно вызывать после настройки устройства
	 */
	private void initVarList() {
		// Clears the list and adds the four system blocks of the current device. It must run
		// before loadVarList, which only appends.
		Device dev = mainFrame.program.device;
		list.clear();
		processBlock(dev.SysInVars);
		processBlock(dev.SysOutVars);
		processBlock(dev.SysStoreVars);
		processBlock(dev.SysExtVars);
	}
	/**
	 * Загрузка параметров переменных, уже после инициализации списка после устройства
	 */
	private void loadVarList(JSONObject json) throws FbdLoadError {
		Program prg = mainFrame.program; 
		// With JSON, user variables come from the "variables" array and any JSONException is
		// wrapped as an FbdLoadError. Without JSON, they come from the four program blocks
		// instead.
		if (json != null) {
			try {
				loadVarsFromJson(json.getJSONArray(JSON_VARS_KEY));
			} catch (JSONException e) {
				throw new FbdLoadError("JSON error: "+e.getMessage(), e);
			}
		}
		else {
			processBlock(prg.Constants);
			processBlock(prg.RamVars);
			processBlock(prg.StoreVars);
			processBlock(prg.ExtVars);
		}
	}
	/**
	 * Выборка переменных из JSON
	 */
	private void loadVarsFromJson(JSONArray src) throws JSONException, FbdLoadError {
		for (int i = 0; i < src.length(); i++) {
			list.add(new VariableDef(this, src.getJSONObject(i)));
		}
	}
	
	public void initNewProgram() {
		// A new program gets only the device system variables and starts in the saved-to-disk
		// state.
		initVarList();
		updateTable();
		markSavedToDisk();
	}
	@Override
	public void loadProgram(JSONObject json, int version) throws FbdLoadError {
		initVarList();
		loadVarList(json);
		updateTable();
		markSavedToDisk();
	}
	
	/**
	 * Процедура добавляет в переданный JSON описание переменных из списка 
	 */
	private void saveFbdVars(JSONObject json) {
		saveToJson(json, list);
	}
	/**
	 * Replaces any existing "variables" entry with a fresh array holding every non-system
	 * variable. A JSONException is reported, and the array may then be only partly filled.
	 */
	public static void saveToJson(JSONObject json, List<VariableDef> vars) {
		JSONArray jsonVars = new JSONArray();
		try {
		    json.remove(JSON_VARS_KEY);		
			json.put(JSON_VARS_KEY, jsonVars);
			for (VariableDef vd : vars) {
				if (!vd.isSystem()) {
					JSONObject jso = new JSONObject();
					vd.saveToJson(jso);
					jsonVars.put(jso);
				}
			}
		} catch (JSONException e) {
			Utils.ProcessException(e, false);
		}
		
	}
	
	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		// перекомпилируем переменные
		for (VariableDef vd : list)
			vd.compileVar();
		if (json != null)
			saveFbdVars(json);
	}
	
	/**
	 * Копирование в буфер 
	 */
	public void copyToClipboard(boolean cut) {
		// The selection is saved as a one-element "variables" array under clipboard tag 'v'. With
		// cut, deleteSelected runs afterwards and may refuse, leaving the variable in place but
		// already on the clipboard.
		VariableDef vd = getSelectedVariable();
		if (vd != null) {
        	JSONObject json = new JSONObject();
        	ArrayList<VariableDef> list = new ArrayList<VariableDef>();
        	list.add(vd);
        	saveToJson(json, list);
	        ClipboardUtils.putData(json, 'v');
	        if (cut)
	        	deleteSelected();
		}
	}

	/**
	 * Вставка 
	 */
	public void pasteFromClipboard() {
        // Pasting passes forceCreate, so no mapping dialog appears and every clipboard entry
        // becomes a new variable. Any error is both reported and shown in a message box.
        JSONObject json = ClipboardUtils.getData('v');
        if (json != null) {
        	try {
				loadFromClipboard(json, true, true, null);
			} catch (Throwable e) {
				Utils.ProcessException(e, false);
				JOptionPane.showMessageDialog(mainFrame, e.getClass().getSimpleName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
        }
	}

    /**
     * Класс для вывода списка новых переменных
     */
	public class NewVarInfo {
		public final String fullName;
		public final NameParser parsedName;
		public final String comment;
		public final int arraySize;
		public final boolean written;
		public final boolean writtenInFbd;

		public NewVarInfo(String fullName, NameParser parsedName, String comment, int arraySize, boolean written, boolean writtenInFbd) {
			this.fullName = fullName;
			this.parsedName = parsedName;
			this.comment = comment;
			this.arraySize = arraySize;
			this.written = written;
			this.writtenInFbd = writtenInFbd;
		}
		@Override
		public String toString() {
			return parsedName.name;
		}
	}
	/**
	 * Returns null rather than an empty list when every entry already exists; loadFromClipboard
	 * relies on the null to skip the dialog.
	 */
	private ArrayList<NewVarInfo> newVarsFromClipboard(JSONArray src) throws SyntaxError, JSONException, FbdLoadError {
		ArrayList<NewVarInfo> res = null;
		for (int i = 0; i < src.length(); i++) {
			JSONObject vs = src.getJSONObject(i);
			String fn = vs.getString("name");
			NameParser vn = new NameParser(fn);
			VariableDef vd = locateVar(vn);
			if (vd == null) {
				if (res==null)
					res = new ArrayList<NewVarInfo>();
				// "array", "written" and "writtenfbd" are required and throw JSONException when
				// missing, while "comment" is optional.
				res.add(new NewVarInfo(fn, vn, vs.optString("comment"), vs.getInt("array"), vs.getBoolean("written"), vs.getBoolean("writtenfbd")));
			}
		}
		return res;
	}

    /**
     * Назначаем домен для копируемой переменной
     */
	String mapVarDomain(String src) {
		Program prg = mainFrame.program;
		Device dev = prg.device;
		// системный псевдоблок
		if (dev.SysInVars.name.equalsIgnoreCase(src))
			return prg.RamVars.name;
		if (dev.SysOutVars.name.equalsIgnoreCase(src))
			return prg.RamVars.name;
		if (dev.SysStoreVars.name.equalsIgnoreCase(src))
			return prg.StoreVars.name;
		if (dev.SysExtVars.name.equalsIgnoreCase(src))
			return prg.ExtVars.name;
		return src;
	}
	
	/**
     * Вставка из буфера обмена 
	 * @throws FbdLoadError 
	 * @throws JSONException 
	 * @throws SyntaxError 
	 */
	public boolean loadFromClipboard(JSONObject json, boolean focus, boolean forceCreate, Map<String, String> varSubst) throws SyntaxError, JSONException, FbdLoadError {
		// Without forceCreate, entries with no match are collected, and VarsMapDialog fills varMap
		// from them; cancelling returns false before anything changes. Entries whose old name has
		// no varMap value are skipped, including the case where nothing was new and the map stays
		// empty.
		JSONArray src = json.getJSONArray(JSON_VARS_KEY);
		// список переназначений новых переменных 
		HashMap<String, String> varMap = forceCreate ? null : new HashMap<String, String>();
		// список новых переменных
		ArrayList<NewVarInfo> newVars = forceCreate ? null : newVarsFromClipboard(src);
		// нужно переназначение
		if (newVars != null && !VarsMapDialog.showDialog("Вставка новых переменных", newVars, varMap))
			return false;
		if (varSubst != null)
			varSubst.clear();
		for (int i = 0; i < src.length(); i++) {
			JSONObject vs = src.getJSONObject(i);
			// берём по старому имени
			String oldname = vs.getString("name"), newname = oldname;
			// With forceCreate, varMap is null, but the short-circuit means it is never read.
			if (forceCreate || (newname = varMap.get(oldname)) != null) {
				// создаём переменную, если такой ещё нет
				if (forceCreate || locateVar(newname) == null) {
					NameParser vn = new NameParser(newname);
					// переименовываем при совпадении имён
					for (newname = vn.name; locateVar(newname, null) != null; newname += "_new")
						;
					// Rebuilds the full name as domain.type.name, with the domain taken through
					// mapVarDomain. The clipboard JSON object is changed in place before the
					// VariableDef is built from it.
					newname = mapVarDomain(vn.domain)+"."+Variable.typeToString(vn.type)+"."+newname;
					vs.put("name", newname);
					VariableDef vd = new VariableDef(this, vs);
					list.add(vd);
					// The table, the modified flag and the notification are updated once for each
					// created variable, not once for the whole paste.
					updateTable();
					markModified();
					notifyChanged();
					if (focus)
						selectVariable(vd);
				}
				// Records the final name of each processed entry, so callers can rewrite
				// references to the pasted variables.
				if (varSubst != null)
					varSubst.put(oldname, newname);
			}
		}
		return true;
	}
	
	/************************************************************************************
	 * Связь с компилятором
	 ************************************************************************************/

    /**
     * Наводим мосты используя поле compiledVar
     */
	public VariableDef locateVarDef(Variable var) {
		// Matches by object identity with compiledVar, so it only works after compileVar has
		// linked the entries.
		for (VariableDef vd : list)
			if (vd.compiledVar == var)
				return vd;
		return null;
	}
	/**
	 * Создаём ссылку используя поле compiledVar
	 */
	public VariableRef makeRef(Variable var) {
		// An array element is traced back to its array: for an element with indexInArray 4, the
		// result refers to the array's VariableDef with index 4. Scalars get index 0.
		if (var == null)
			return null;
		int index = 0;
		// для элементов массива ссылка на массив
		if (var.arrayStart != null) {
			index = var.indexInArray;
			var = var.arrayStart;
		}
		VariableDef vd = locateVarDef(var);
		if (vd != null)
			return new VariableRef(vd, index);
		else
			return null;
	}

	/**
	 * Устанавливаем карту переименования переменных
	 */
	public void setVarMap(Map<String, String> varMap) {
		this.varMap = varMap;
	}

	/**
	 * Поиск ссылки по полному имени, в том числе элемента массива "[i]" или размера ".size"
	 */
	public VariableRef locateVar(String fullName) {
		// varMap can redirect the whole name before it is parsed.
		if (varMap != null) {
			String s = varMap.get(fullName);
		    if (s != null) 
		    	fullName = s;
		}
		// Takes the last '[' and the first ']' after it. For "blk.int.a[3]", index is 3 and the
		// base is "blk.int.a". A non-numeric index such as "[x]" gives -1 and returns null. A '['
		// at position 0 is ignored.
		int openPos = fullName.lastIndexOf('['), closePos = fullName.indexOf(']', openPos + 1);
		String defName = fullName;
		int index = -2;
		// индекс элемента массива
		if (openPos > 0 && closePos > openPos) {
			index = Utils.StringToIntDef(fullName.substring(openPos + 1, closePos), -1);
			if (index < 0)
				return null;
			defName = fullName.substring(0, openPos);
		}
		else {
			// Without a bracket, a ".size" suffix means the size entry, marked with index -1.
			openPos = fullName.lastIndexOf(".size");
			if (openPos > 0) {
				defName = fullName.substring(0, openPos);
				index = -1;
			}
		}
		for (VariableDef vd : list) {
			if (vd.getFullName().equalsIgnoreCase(defName)) {
				// Index -2 means a plain name and always yields index 0. Indexes of -1 or more
				// need an array with size > 0 and index < size. For size 5, "[5]" gives null while
				// ".size" passes.
				if (index >= -1) {
					if (index < vd.getArraySize() && vd.getArraySize()>0)
						return new VariableRef(vd, index);
					else
						return null;
				}
				return new VariableRef(vd, 0);
			}
		} 
		return null;
	}

	

	/**
	 * Создание набора всех переменных для списка
	 */
	public ArrayList<VariableRef> getAllVariables(boolean sort, int type) {
		// Type 0 takes every type. Each array is expanded into one reference per element, and for
		// type 0 or 2 an extra reference with index -1 for its size. Non-arrays give one reference
		// with index 0.
		ArrayList<VariableRef> res = new ArrayList<VariableRef>();
		for (VariableDef vd : list) {
			if (type != 0 && vd.getValueType() != type)
				continue;
			int size = vd.getArraySize(); 
			if (size > 0) {
				for (int i = 0; i < size; i++) 
					res.add(new VariableRef(vd, i));
				if (type == 2 || type == 0)
					res.add(new VariableRef(vd, -1)); // индекс -1 под размер массива
			}
			else {
				res.add(new VariableRef(vd, 0));
			}
		}
		if (sort)
			Collections.sort(res, new AlphanumComparator());
		return res;
	}
	/**
	 * Список всех описаний переменных
	 */
	public ArrayList<VariableDef> getAllDefines() {
		// Returns the live list itself, so changes made by callers affect the table directly.
		return list;
	}


	/*************************************************************************
	 * Работа с параметрами
	 *************************************************************************/

	private void loadProps() {
		// i is a view position and mi a model column. A stored width of 0, or a missing one, falls
		// back to DEF_COLUMNS_W for that model column.
		for (int i = 0; i < COLUMNS.length; i++) {
			int mi = table.convertColumnIndexToModel(i);
			int w = Main.props.getInt(PROP_COL_WIDTH + mi, DEF_COLUMNS_W[mi]);
			if (w == 0)
				w = DEF_COLUMNS_W[mi];
			table.getColumnModel().getColumn(i).setPreferredWidth(w);
		}
	}

	/**
	 * Сохранение параметров
	 */
	@Override
	public void saveProps() {
		// Widths are saved per model column so they stay correct when the view order changes. Zero
		// widths are not written.
		for (int i = 0; i < COLUMNS.length; i++) {
			int mi = table.convertColumnIndexToModel(i);
			int w = table.getColumnModel().getColumn(i).getPreferredWidth();
			if (w > 0)
				Main.props.saveInt(PROP_COL_WIDTH + mi, w);
		}
	}
	
	/**
	 * Выбор переменной и открытие её свойств
	 */
	public void selectAndEditVar(VariableDef vd) {
		selectVariable(vd);
		editProperties(vd);
	}
	
	/*************************************************************************
	 * Таблица
	 *************************************************************************/

	static final String COLUMNS[] = { "Память", "Тип","Название","Массив","Нач. значение", "Программа", "Комментарий", "Значение", "Авария", "Архив", "Расп.", "modbus", "Меню" }; 
	static final int DEF_COLUMNS_W[] = {130, 50, 200, 50, 150, 70, 500, 75, 50, 50, 50, 55, 50};
	// порядок по умолчанию
	static final int COLUMN_ORDER[] = {COL_NAME, COL_TYPE, COL_BLOCK, COL_ARRAY, COL_INIT, COL_VALUE, COL_USED, COL_UI, COL_MODBUS, COL_SCHEDULE, COL_ARCHIVE, COL_ALARM, COL_COMMENT};
	
	/**
	 * Функция для преобразования текущего значения массива в строку 
	 */
	public static String arrayToString(ArrayList<Double> list) {
		// Expects at least one element. If the first value is NaN the whole result is empty;
		// otherwise every value is formatted and joined with ", ".
		String s = "";
		Double d = list.get(0);
		if (!Double.isNaN(d)) {
			s = Utils.numToString(d);
			for (int i = 1; i < list.size(); i++) 
				s += ", " + Utils.numToString(list.get(i));
		}
		return s;
	}

	
	/**
	 * Модель данных таблицы 
	 */
	class VarTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override public int getRowCount() {
			// The row count is the list size, filtered rows included; the sorter hides rows only
			// in the view.
			return list.size();
		}
		@Override public int getColumnCount() {
			return COLUMNS.length;
		}
		@Override public String getColumnName(int columnIndex) {
			return COLUMNS[columnIndex];
		}
		@Override public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		/**
		 * Returns "" when neither reference list is used, "чт." when used but neither is written,
		 * and "зап." when either is written. ref2 may be null.
		 */
		private String accessKind(RefList<?> ref1, RefList<?> ref2) {
			if (!ref1.isUsed() && (ref2==null || !ref2.isUsed()))
				return "";
			if (!ref1.isWritten() && (ref2==null || !ref2.isWritten()))
				return "чт.";
			return "зап.";
		}

		@Override public Object getValueAt(int rowIndex, int columnIndex) {
			VariableDef vd = list.get(rowIndex);
			if (columnIndex == COL_BLOCK)
				return vd.getMemTypeLong();
			if (columnIndex == COL_TYPE) {
				int ars = vd.getArraySize(); 
				// The type name is followed by the size when the variable is an array, for example
				// "[10]" for size 10.
				return Variable.typeToUpperString(vd.getValueType()) + (ars>0 ? "["+ars+"]":"");
			}
			if (columnIndex == COL_NAME)
				return vd.toString();
			if (columnIndex == COL_ARRAY)
				return vd.getArraySize();
			if (columnIndex == COL_INIT)
				return vd.getInitValuesArray();
			if (columnIndex == COL_USED) {
				return accessKind(vd.refFbdVars, vd.refCodeLines);
			}
			if (columnIndex == COL_MODBUS) {
				return accessKind(vd.refModbusRegs, null);
			}
			if (columnIndex == COL_SCHEDULE) {
				return accessKind(vd.refSchedTables, null);
			}
			if (columnIndex == COL_ARCHIVE) {
				return vd.isArchived ? "да" : "";
			}
			if (columnIndex == COL_UI) {
				return accessKind(vd.refWindows, null);
			}
			if (columnIndex == COL_COMMENT) {
				// The comment is wrapped in html tags so that the label renders getCommentHtml as
				// HTML, possibly over several lines, which updateTableView measures.
				return "<html>"+vd.getCommentHtml()+"</html>";
			}
			return null;
		}
		/**
		 * Intentionally empty, because isCellEditable returns false for every cell.
		 */
		@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}
		
	}
	@Override
	public void updateVarList() {
	}
	
	/**
	 * рендер для шрифта имён 
	 */
	class VarNameRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;
		public VarNameRender() {
			super(SwingConstants.LEFT, 8);
		}
		/**
		 * The italic font is derived once from the first system row's font and then reused.
		 */
		private Font font = null;
		private boolean system;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			VariableDef vd = list.get(table.convertRowIndexToModel(row));
			system = vd.isSystem();
			if (system) {
				if (font == null)
					font = getFont().deriveFont(Font.ITALIC);
				setFont(font);
			}
			return this;
		}
	};

	/**
	 * Рендер для ячейки памяти переменной
	 */
	class MemTypeRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;
		public MemTypeRender() {
			super(SwingConstants.CENTER, 1);
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			VariableDef vd = list.get(table.convertRowIndexToModel(row));
			// The memory colour is used as background only when the cell is neither selected nor
			// focused, so the selection highlight still shows.
			if (!isSelected && !hasFocus)
				setBackground(vd.getMemColor());
			return this;
		}
	};

	/**
	 * Рендер для ячейки типа
	 */
	class VarTypeRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;
		public VarTypeRender() {
			super(SwingConstants.CENTER, 1);
		}
		private Font font = null;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			// Every type cell is bold. When it is not selected or focused, its foreground uses the
			// FBD pin colour for its value type.
			if (font == null)
				font = getFont().deriveFont(Font.BOLD);
			setFont(font);
			if (!isSelected && !hasFocus) {
				VariableDef vd = list.get(table.convertRowIndexToModel(row));
				setForeground(AFbdPin.typeColor(vd.getValueType()));
			}
			return this;
		}
	};
	
	/**
	 * рендер для массива
	 */
	class ArrayRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;
		public ArrayRender(int alignment, int padding) {
			super(alignment, padding);
		}
		@Override
		protected void setValue(Object value) {
			// Integers above zero are shown and zero or negative ones are blank, so scalars leave
			// the array column empty. Strings from accessKind are shown as they are, and null as
			// blank.
			if (value instanceof Integer) {
				Integer i = (Integer) value;
				if (i > 0)
					setText( ((Integer) value).toString());
				else
					setText("");
			}
			else
				setText(value==null ? "" : value.toString());
		}
	};

	/**
	 * рендер для значения by default
	 */
	class InitValueRender extends IdeTableCellRenderer {
		private static final long serialVersionUID = 1L;
		public InitValueRender(int alignment, int padding) {
			super(alignment, padding);
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void setValue(Object value) {
	        String s = "";
			// Only an ArrayList whose first element is a Double is formatted; any other value
			// renders as an empty cell.
			if (value instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) value;
				if (list.get(0) instanceof Double)
					s += arrayToString((ArrayList<Double>) value);  
	        }
			setText(s);
		}
	};



	/**
	 * A header renderer that takes its colours, font and border from the table header and the
	 * UIManager, but never draws the sort arrow icon.
	 */
	class NoArrowHeaderRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		
		public NoArrowHeaderRenderer() {
		    setHorizontalAlignment(SwingConstants.CENTER);
		}
		@Override public Component getTableCellRendererComponent(JTable table, Object value, 
			    boolean isSelected, boolean hasFocus, int row, int column) { 
		    if(table != null) {
		    	JTableHeader header = table.getTableHeader();
		      	if (header != null) {
		    		Color fgColor = null;
		    		Color bgColor = null;
		    		// The focus colours from UIManager are used only for a focused header cell.
		    		// When they are missing, the header's own colours apply.
		    		if (hasFocus) {
		    			fgColor = (Color)UIManager.get("TableHeader.focusCellForeground");
		    			bgColor = (Color)UIManager.get("TableHeader.focusCellBackground");
		    		}
		    		if (fgColor == null)
		    			fgColor = header.getForeground();
		    		if (bgColor == null)
		    			bgColor = header.getBackground();
		    		setForeground(fgColor);
		    		setBackground(bgColor);
		    		setFont(header.getFont());
		    	}
		    }
		    setText((value == null) ? "" : value.toString());
		    Border border = null;
		    // The focus border is tried first for a focused cell, with the normal header cell
		    // border as the fallback.
		    if (hasFocus)
		    	border = (Border)UIManager.get("TableHeader.focusCellBorder");
		    if (border == null) 
		    	border = (Border)UIManager.get("TableHeader.cellBorder");
		    setBorder(border);
	        return this;
		}
	}
}
