/*
 * Edits a list of Double initial values in a modal dialog with a two-column table of row index and
 * value. showDialog lazily builds one shared instance and loads a working copy of the caller's
 * list through setControls. It then blocks while the dialog is shown, and only after OK writes the
 * copy back with updateArray. A NaN first element marks the list as having no values; chkEmpty
 * shows that state, disabling the table and making it display zeros. The inner table model reads
 * and writes the dialog's working list and isEmpty flag directly.
 */
package certa.vics.ide.variables;

import certa.vics.ide.IdeTableCellRenderer;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public class ArrayEditDialog extends IdeUtils.IdeDialog {
  private static final long serialVersionUID = 1L;
  
  /**
   * One instance is reused by every showDialog call, and the OK and cancel listeners act on this
   * field rather than on the dialog that built them.
   */
  private static ArrayEditDialog dialog;

  public final static int COL_INDEX = 0;
  public final static int COL_VALUE = 1;

  /**
   * Returns true only after OK, and only then changes the caller's list in place; cancel or Escape
   * leaves it untouched.
   */
  public static boolean showDialog(ArrayList<Double> array) {
    if (dialog == null) dialog = new ArrayEditDialog(MainFrame.instance);
    dialog.table.requestFocusInWindow();
    // Reset on each call because the instance is reused, so a previous OK would otherwise carry
    // over.
    dialog.okPressed = false;
    dialog.setControls(array);
    dialog.setLocationRelativeTo(dialog.getParent());
    // Blocks here until the OK or cancel listener hides the dialog.
    dialog.setVisible(true); // Modal!
    if (dialog.okPressed) {
      dialog.updateArray(array);
      return true;
    } else
      return false;
  }

  public final static String[] COLUMNS = {
    "Индекс",
    "Значение"
  };

  boolean okPressed;

  JButton btnOk;
  JPanel pnlParams;
  JCheckBox chkEmpty;
  JTable table;
  ArrayTableModel model;

  boolean isEmpty;
  /**
   * Replaced by setControls, so table edits reach the caller's list only through updateArray.
   */
  ArrayList<Double> array = new ArrayList<Double>();


  /**
   * Keeps isEmpty and the table's enabled state in step with the checkbox; setControls also calls
   * it with a null event after setting the checkbox.
   */
  ActionListener update = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      isEmpty = chkEmpty.isSelected();
      table.setEnabled(!isEmpty);
    }
  };

  public ArrayEditDialog(JFrame parent) {
    super(parent, "Начальные значения");
    
    ActionListener cancel = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };

    ActionListener ok = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.okPressed = true;
        dialog.setVisible(false);
      }
    };

    Container pane = getContentPane();
    pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
    JPanel pnlContents = new JPanel();
    pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
    pane.add(pnlContents, "alignx center,wrap");

    model = new ArrayTableModel();
    table = new JTable(model);
    chkEmpty = new JCheckBox("Заполнить нулями");
    chkEmpty.addActionListener(update);
    setupTable();
    pnlContents.add(chkEmpty, "alignx center, wrap");
    pnlContents.add(new JScrollPane(table), "");

    JButton btn = new JButton("Отмена");
    btn.addActionListener(cancel);
    pane.add(btn, "tag cancel");
    btn = btnOk = new JButton("ОК");
    btn.addActionListener(ok);
    pane.add(btn, "tag ok");
    // Enter activates OK through the default button, and Escape anywhere in the window runs the
    // cancel listener.
    getRootPane().setDefaultButton(btnOk);
    getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    pack();
    setResizable(false);
  }

  private void setupTable() {
    //--- Table defaults
    table.putClientProperty("terminateEditOnFocusLost", true);
    // Without a sorter, view rows stay equal to model rows, which is what the index column shows.
    table.setAutoCreateRowSorter(false);
    table.setFillsViewportHeight(true);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    table.getTableHeader().setReorderingAllowed(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    //--- Per-column width/renderer
    TableColumnModel cm= table.getColumnModel();
    cm.getColumn(COL_INDEX).setPreferredWidth(50);
    cm.getColumn(COL_INDEX).setCellRenderer(new IdeTableCellRenderer(SwingConstants.CENTER, 8));
    cm.getColumn(COL_VALUE).setCellRenderer(new IdeTableCellRenderer(SwingConstants.LEFT, 8));
    int height = table.getRowHeight();
    table.setRowHeight(height + 6);
    table.setPreferredScrollableViewportSize(new Dimension(200, 300));
  }

  /**
   * Copies the list, so the caller's values stay intact until OK. The empty state is read from the
   * first element alone, and any remaining NaN entries become 0.0 in the copy: [NaN, 2.5, NaN]
   * gives isEmpty true and the copy [0.0, 2.5, 0.0].
   */
  void setControls(ArrayList<Double> array) {
    this.array = new ArrayList<Double>(array);
    isEmpty = array.get(0).isNaN();
    for (int i = 0; i < this.array.size(); i++)
      if (this.array.get(i).isNaN()) this.array.set(i, 0.0);
    chkEmpty.setSelected(isEmpty);
    update.actionPerformed(null);
  }

  /**
   * In the empty state only element 0 is overwritten with NaN, and the other elements stay as they
   * were. Otherwise the caller's contents are replaced by the working copy, whose length the model
   * never changes.
   */
  void updateArray(ArrayList<Double> array) {
    if (isEmpty)
      array.set(0, Double.NaN);
    else {
      array.clear();
      array.addAll(this.array);
    }
  }

class ArrayTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;
  @Override
  public int getRowCount() {
    return array.size();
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
    if (columnIndex == COL_INDEX) return String.class;
    if (columnIndex == COL_VALUE) return Double.class;
    return Object.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Values can be edited only outside the empty state, matching the disabled table.
    return columnIndex == COL_VALUE && !isEmpty;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // getColumnClass declares Double for this column, so JTable's default editor hands a Double
    // here.
    if (columnIndex == COL_VALUE) array.set(rowIndex, (Double) aValue);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Rows show 0-based positions, and in the empty state every value cell shows 0.0 whatever the
    // copy holds.
    if (columnIndex == COL_INDEX) return rowIndex;
    else if (columnIndex == COL_VALUE) return isEmpty
        ? Double.valueOf(0.0)
        : array.get(rowIndex);
    else return null;
  }
}

}
