/*
 * Edits one variable definition in a modal property dialog: name, value type, storage block, array
 * size, initial values and comment. showDialog reuses a single shared instance. It loads the
 * variable into working fields and controls with setControls, then waits for the dialog to close.
 * Only when OK was pressed does it write the working fields back with updateVar. Every control
 * change runs validData, which reads the controls into the working fields, shows or hides error
 * labels and panels, and enables OK only when the input is valid. The inUpdate flag stops
 * listeners from re-validating while the code itself is filling controls.
 */
package certa.vics.ide.variables;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.ui.StringsEditor;
import certa.vics.ide.ui.WindowView;
import certa.vics.lcd.LcdDisplay;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class VariablePropsDialog extends IdeUtils.IdeDialog
{
  private static final long serialVersionUID = 1L;

  /**
   * Single dialog instance, created on first use; the anonymous listeners below act on it through
   * this field rather than on the enclosing instance.
   */
  private static VariablePropsDialog dialog;

  /**
   * The column argument picks the first focused field: 2 focuses the name, 4 the initial value, 6
   * the comment, and any other value the OK button. The result is true when the variable is new or
   * any setter reported a change, so a new variable confirmed without edits still counts as
   * changed.
   */
  public static boolean showDialog(VariableDef varDef, int column, boolean isNew)
  {
    if (dialog == null)
      dialog = new VariablePropsDialog(MainFrame.instance);

    if (column == 4)
      dialog.tfInitValue.requestFocusInWindow();
    else if (column == 6)
      dialog.txtComment.requestFocusInWindow();
    else if (column == 2)
      dialog.tfName.requestFocusInWindow();
    else
      dialog.btnOk.requestFocusInWindow();

    // Reset before each showing so that an OK from an earlier session is not carried over.
    dialog.okPressed = false;
    dialog.setControls(varDef);
    dialog.setLocationRelativeTo(dialog.getParent());
    dialog.setVisible(true);

    // okPressed is read right after setVisible returns, so this relies on setVisible blocking
    // until the dialog is hidden by OK or Cancel.
    if (dialog.okPressed)
    {
      boolean changed = dialog.updateVar(varDef);
      // The FBD editor is refreshed on every OK, even when updateVar reports no change.
      MainFrame.instance.getFbdEditor().updateVars();
      return isNew || changed;
    }

    return false;
  }

  boolean okPressed;

  JButton btnOk;

  JComboBox<VariablesBlock> cmbxBlock;
  JComboBox<String> cmbxType;
  JTextField tfName;

  JPanel pnlVar;
  JPanel pnlInitValue;

  JLabel lblType;
  JLabel lblArray;
  JComboBox<String> cmbxArraySize;

  JLabel lblInitValue;
  JTextField tfInitValue;
  JButton btnEditArray;

  JPanel pnlComment;
  JTextArea txtComment;
  JLabel lblUsedMessage;
  JLabel lblWrittenMessage;
  JLabel lblNameError;
  JLabel lblInitError;

  /**
   * Working copy of the variable's properties; it is filled by setControls, kept current by
   * validData and written to varDef only by updateVar.
   */
  VariableDef varDef;
  VariablesBlock varBlock;
  int varType;
  String varName;
  String varComment;
  int varArraySize;
  /**
   * Initial values; must hold at least one element because validData and the array-size handler
   * use index 0. A NaN element stands for an empty initial value.
   */
  ArrayList<Double> varInit;

  JPanel pnlBoolParams; // alarm, archive
  JCheckBox chkAlarm;
  JCheckBox chkAlarmReset;
  JCheckBox chkArchive;
  JPanel pnlEventName;
  LcdDisplay lcdEventName;
  JButton btnEditEventName;

  JLabel lblSchedule;
  JCheckBox chkSchedule;
  JButton btnEditSchedule;

  /**
   * Two text lines of the alarm/event name, edited through editText and shown on lcdEventName.
   */
  String[] eventName = new String[] {"", ""};

  /**
   * Opens the strings editor at the LCD's column width; the lines are copied back and the preview
   * redrawn only if the editor returns true.
   */
  void editText()
  {
    LcdDisplay lcd = lcdEventName;

    ArrayList<String> lines = new ArrayList<String>();
    lines.add(eventName[0]);
    lines.add(eventName[1]);

    if (StringsEditor.editStrings(lines, true, false, lcd.getColumnsCount(), lcd.getLcdFont(), "Название аварии/события", this))
    {
      eventName[0] = lines.get(0);
      eventName[1] = lines.get(1);
      WindowView.buildTextPreview(lcdEventName.getCharsBuffer(), eventName[0], eventName[1]);
      lcdEventName.repaint();
    }
  }

  final String[] TYPE_NAMES = {"Логический (b)", "Целый (i)", "Вещественный (f)"};
  /**
   * Maps combo index to type code: index 0 is 1 (boolean), 1 is 2 (integer), 2 is 3 (real),
   * matching TYPE_NAMES.
   */
  final ArrayList<Integer> TYPE_CODES = new ArrayList<Integer>();

  public VariablePropsDialog(JFrame parent)
  {
    super(parent, "Переменная");
    TYPE_CODES.add(1);
    TYPE_CODES.add(2);
    TYPE_CODES.add(3);

    ActionListener cancel = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        dialog.setVisible(false);
      }
    };

    ActionListener ok = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // OK closes the dialog only when the current input validates; otherwise the error labels
        // stay visible.
        if (validData())
        {
          dialog.okPressed = true;
          dialog.setVisible(false);
        }
      }
    };

    ActionListener update = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (!inUpdate)
          validData();
      }
    };

    // The combo index equals the element count, because index 0 means no array. Choosing a size
    // opens the array editor; going back to 0 keeps only the first element, for example [5, 6, 7]
    // becomes [5].
    ActionListener updateArraySize = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (inUpdate)
          return;
        int s = cmbxArraySize.getSelectedIndex();
        if (s != varArraySize)
        {
          if (s > 0)
            editArray(s);
          else
          {
            ArrayList<Double> tmp = varInit;
            // останется, как при открытии диалога
            varInit = new ArrayList<Double>(1);
            varInit.add(tmp.get(0));
            tfInitValue.setText(VariablesEditor.arrayToString(varInit));
          }
          validData();
        }
      }
    };

    ActionListener editArray = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        editArray(varArraySize);
      }
    };

    ActionListener editText = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        dialog.editText();
      }
    };

    ActionListener editSchedule = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
      }
    };

    DocumentListener editUpdate = new DocumentListener()
    {
      public void doUpdate()
      {
        if (!inUpdate)
          validData();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        doUpdate();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        doUpdate();
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        doUpdate();
      }
    };

    Container pane = getContentPane();
    pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

    JPanel pnlContents = new JPanel();
    pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
    pane.add(pnlContents, "alignx center,wrap");

    cmbxBlock = new JComboBox<VariablesBlock>();
    cmbxBlock.addActionListener(update);

    cmbxType = new JComboBox<String>();
    cmbxType.setModel(new DefaultComboBoxModel<String>(TYPE_NAMES));
    cmbxType.addActionListener(update);

    lblArray = new JLabel("Массив:");
    cmbxArraySize = new JComboBox<String>();
    // 201 entries: "Нет" at index 0, then sizes 1 to 200.
    String[] s = new String[201];
    s[0] = "Нет";
    for (int i = 1; i < s.length; i++)
      s[i] = Integer.toString(i);
    cmbxArraySize.setModel(new DefaultComboBoxModel<String>(s));
    cmbxArraySize.addActionListener(updateArraySize);

    tfName = new JTextField(60);
    tfName.getDocument().addDocumentListener(editUpdate);

    lblArray = new JLabel("Массив:");
    lblType = new JLabel("Тип:");

    lblInitValue = new JLabel("<html><body style='text-align:right'>Начальное<br>значение:</body><html>");

    tfInitValue = new JTextField(12);
    tfInitValue.getDocument().addDocumentListener(editUpdate);
    btnEditArray = new JButton("Редактировать");
    btnEditArray.addActionListener(editArray);

    lblNameError = new DialogErrorLabel("NameError");
    lblInitError = new DialogErrorLabel("Error");

    lblUsedMessage = new JLabel("<html>Изменить тип переменной нельзя,<br>т.к. она уже используется</html>");
    lblUsedMessage.setOpaque(true);
    lblUsedMessage.setBackground(SystemColor.info);
    lblUsedMessage.setForeground(SystemColor.infoText);
    lblUsedMessage.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

    lblWrittenMessage = new JLabel(
        "<html>Переменную нельзя разместить<br>в <b>ROM</b> или "
            + "<b>EEPROM</b>, т.к. ее<br>значение меняется в программе</html>");
    lblWrittenMessage.setOpaque(true);
    lblWrittenMessage.setBackground(SystemColor.info);
    lblWrittenMessage.setForeground(SystemColor.infoText);
    lblWrittenMessage.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

    txtComment = new JTextArea();
    txtComment.setLineWrap(false);
    txtComment.setFont(tfName.getFont());

    pnlComment = new JPanel(new BorderLayout());
    pnlComment.setBorder(BorderFactory.createTitledBorder("Комментарий"));
    JScrollPane scroll = new JScrollPane(txtComment);
    scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    pnlComment.add(scroll, "Center");

    chkAlarm = new JCheckBox("Авария");
    // The checkboxes trigger validation so that validData re-evaluates which dependent controls
    // are visible.
    chkAlarm.addActionListener(update);
    chkAlarmReset = new JCheckBox("с автосбросом");
    chkArchive = new JCheckBox("Записывать в архив");
    chkArchive.addActionListener(update);

    pnlEventName = new JPanel(new MigLayout("", "[]", "[][grow]"));
    pnlEventName.setBorder(BorderFactory.createTitledBorder("Название аварии/события"));

    lcdEventName = IdeUtils.createLcd(null, null);
    // Releasing the mouse on the LCD preview opens the same name editor as the button.
    lcdEventName.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        editText.actionPerformed(null);
      }
    });
    btnEditEventName = new JButton("Редактировать");
    btnEditEventName.addActionListener(editText);
    pnlEventName.add(lcdEventName, "");
    pnlEventName.add(btnEditEventName, "");

    pnlBoolParams = new JPanel(new MigLayout("", "", ""));
    pnlBoolParams.setBorder(BorderFactory.createTitledBorder("Действие при переключении из 0 в 1"));
    pnlBoolParams.add(chkAlarm, "");
    pnlBoolParams.add(chkAlarmReset, "wrap");
    pnlBoolParams.add(chkArchive, "span");
    // Components with hidemode 3 take no space while hidden, so validData can collapse panels and
    // then pack.
    pnlBoolParams.add(pnlEventName, "span, newline, hidemode 3");

    lblSchedule = new JLabel("Расписание:");
    chkSchedule = new JCheckBox();
    chkSchedule.addActionListener(update);
    btnEditSchedule = new JButton("Редактировать");
    btnEditSchedule.addActionListener(editSchedule);

    JButton btn;

    pnlContents.add(new JLabel("Название:"), "alignx right");
    pnlContents.add(tfName, "span, growx, width 200:200, wrap");

    pnlContents.add(lblNameError, "skip 1, span, hidemode 3");

    pnlVar = new JPanel(new MigLayout("insets 0 0 0 0", "", ""));

    pnlVar.add(lblType, "newline, alignx right");
    pnlVar.add(cmbxType, "");
    pnlVar.add(lblUsedMessage, "span, hidemode 3");

    pnlVar.add(new JLabel("Размещение:"), "newline, alignx right");
    pnlVar.add(cmbxBlock, "");
    pnlVar.add(lblWrittenMessage, "span, hidemode 3");

    pnlVar.add(lblArray, "newline, alignx right");
    pnlVar.add(cmbxArraySize, "span 2, wrap");

    pnlContents.add(pnlVar, "newline, span, hidemode 3");

    pnlInitValue = new JPanel(new MigLayout("insets 0 0 0 0", "", ""));
    pnlInitValue.add(lblInitValue, "alignx right");
    pnlInitValue.add(tfInitValue, "span, split 2, hidemode 3");
    pnlInitValue.add(btnEditArray, "hidemode 3");
    pnlInitValue.add(lblInitError, "newline, skip 1, span, hidemode 3");

    pnlContents.add(pnlInitValue, "newline, span, hidemode 3");
    pnlContents.add(pnlBoolParams, "newline, span, growx, hidemode 3");
    pnlContents.add(pnlComment, "newline, growx, h 130px, span");

    btn = new JButton(MainFrame.instance.actions.varsHelp); // нужно для иконки
    btn.setFocusable(false);
    btn.setText("");
    pane.add(btn, "alignx left");

    btn = new JButton("Отмена");
    btn.addActionListener(cancel);
    pane.add(btn, "tag cancel");

    btnOk = btn = new JButton("ОК");
    btn.addActionListener(ok);
    pane.add(btn, "tag ok");
    getRootPane().setDefaultButton(btnOk);

    // Escape runs the same cancel handler, and Enter triggers OK through the default button.
    getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    pack();
    setResizable(false);
  }

  /**
   * Normalizes initial values to the current type, leaving NaN entries alone and real values
   * unchanged. Boolean maps any nonzero value to 1.0. Integer clamps to -32768..32767 and
   * truncates toward zero, e.g. 3.7 becomes 3, -2.5 becomes -2 and -40000 becomes -32768.
   */
  void fixArray()
  {
    if (varType == 1)
    {
      for (int i = 0; i < varInit.size(); i++)
      {
        Double d = varInit.get(i);

        if (!d.isNaN())
          varInit.set(i, (d != 0) ? 1.0 : 0.0);
      }
    }
    if (varType == 2)
    {
      for (int i = 0; i < varInit.size(); i++)
      {
        Double d = varInit.get(i);

        if (!d.isNaN())
        {
          if (d < -32768)
            d = -32768d;
          if (d > 32767)
            d = 32767d;
          varInit.set(i, (double) d.intValue());
        }
      }
    }
  }

  /**
   * Builds a resized copy for the array editor. If the first value is NaN, every element is NaN;
   * otherwise existing values are kept and the rest padded with zero, e.g. [2] resized to 3 gives
   * [2, 0, 0]. The copy is committed only if the editor returns true.
   */
  void editArray(int newSize)
  {
    ArrayList<Double> tmp = new ArrayList<Double>(newSize);

    if (!varInit.get(0).isNaN())
    {
      for (int i = 0; i < newSize; i++)
        if (i < varInit.size())
          tmp.add(varInit.get(i));
        else
          tmp.add(0d);
    }
    else
    {
      for (int i = 0; i < newSize; i++)
        tmp.add(Double.NaN);
    }

    if (ArrayEditDialog.showDialog(tmp))
    {
      varInit = tmp;
      varArraySize = newSize;
      fixArray();
    }

    // On cancel varArraySize is unchanged, so this reverts the combo to the old size. inUpdate
    // keeps the combo's own listener from starting another edit.
    inUpdate = true;
    cmbxArraySize.setSelectedIndex(varArraySize);
    validData();
    inUpdate = false;
  }

  private boolean inUpdate = false;

  /**
   * Sets inUpdate while filling the controls so each setter does not trigger a partial validation,
   * then validates once with everything loaded. varInit is a fresh list so edits do not touch the
   * variable until updateVar.
   */
  void setControls(VariableDef varDef)
  {
    inUpdate = true;

    this.varDef = varDef;
    varBlock = varDef.getBlock();
    varType = varDef.getValueType();
    varName = varDef.getName();
    varComment = varDef.getCommentStr();
    varArraySize = varDef.getArraySize();
    varInit = new ArrayList<Double>(varDef.getInitValuesArray());

    // A variable that is already used keeps its type; the type combo is disabled and the notice
    // shown.
    boolean used = varDef.isUsed();
    lblUsedMessage.setVisible(used);
    lblType.setEnabled(!used);
    cmbxType.setEnabled(!used);

    lblWrittenMessage.setVisible(varDef.isWrittenInFbd());

    Program prg = MainFrame.instance.program;

    // Offers Constants only if the variable is never written and StoreVars only if it is not
    // written in FBD. ExtVars is offered only when the device has NVRAM; RamVars is always
    // offered.
    Vector<VariablesBlock> blocks = new Vector<VariablesBlock>();
    if (!varDef.isWritten())
      blocks.insertElementAt(prg.Constants, 0);
    blocks.add(prg.RamVars);
    if (!varDef.isWrittenInFbd())
      blocks.add(prg.StoreVars);
    if (prg.device.NvramSize > 0)
      blocks.add(prg.ExtVars);
    cmbxBlock.setModel(new DefaultComboBoxModel<VariablesBlock>(blocks));

    tfName.setText(varName);
    txtComment.setText(varComment);
    cmbxBlock.setSelectedItem(varBlock);
    cmbxType.setSelectedIndex(TYPE_CODES.indexOf(varType));
    tfInitValue.setText(VariablesEditor.arrayToString(varInit));
    cmbxArraySize.setSelectedIndex(varArraySize);

    inUpdate = false;
    validData();
  }

  boolean updateVar(VariableDef varDef)
  {
    // Applies type normalization before saving, so stored values fit the chosen type.
    fixArray();

    boolean mod = false;

    // Non-short-circuit |= makes every setter run; each is expected to return whether it changed
    // its property.
    mod |= varDef.setBlock(varBlock);
    mod |= varDef.setValueType(varType);
    mod |= varDef.setInitArray(varArraySize, varInit);
    mod |= varDef.setName(varName);
    mod |= varDef.setComment(varComment);

    return mod;
  }

  /**
   * Reads the controls into the working fields, updates the error labels and panel visibility, and
   * returns whether the input is valid. It also sets the enabled state of OK.
   */
  boolean validData()
  {
    boolean error = false;

    varType = TYPE_CODES.get(cmbxType.getSelectedIndex());
    varBlock = (VariablesBlock) cmbxBlock.getSelectedItem();
    varComment = txtComment.getText();

    varName = tfName.getText();
    boolean hasSpace = false;

    if (varName != null)
    {
      varName = varName.trim();
      // Names with spaces or square brackets are rejected and are not looked up.
      hasSpace = (varName.indexOf(' ') >= 0) || (varName.indexOf('[') >= 0) || (varName.indexOf(']') >= 0);
    }

    VariableDef vd = null;

    if (!hasSpace)
      vd = MainFrame.instance.getVarsEditor().locateVar(varName, null);

    // A name found by locateVar is accepted only when it is the variable being edited, so renaming
    // to its own name is allowed.
    if (!Utils.strEmpty(varName) && !hasSpace && ((vd == null) || (vd == varDef)))
      lblNameError.setVisible(false);
    else
    {
      error = true;

      // Messages are checked in order: empty name first, then forbidden characters, then an
      // existing name.
      if (Utils.strEmpty(varName))
        lblNameError.setText("Введите название переменной");
      else if (hasSpace)
        lblNameError.setText("Название не должно содержать пробелы и символы [ и ]");
      else
        lblNameError.setText("Переменная с таким названием уже существует");

      lblNameError.setVisible(true);
    }

    pnlVar.setVisible(true);
    pnlInitValue.setVisible(true);
    // The alarm/archive options apply only to a boolean variable that is not an array.
    pnlBoolParams.setVisible((varType == 1) && (varArraySize == 0));
    chkAlarmReset.setVisible(chkAlarm.isSelected());
    pnlEventName.setVisible(chkAlarm.isSelected() || chkArchive.isSelected());
    chkSchedule.setVisible(varArraySize == 0);
    lblSchedule.setVisible(chkSchedule.isVisible());
    btnEditSchedule.setVisible(chkSchedule.isVisible() && chkSchedule.isSelected());

    // Array size is taken from the combo here; the visibility checks above use the value from
    // before this line.
    varArraySize = cmbxArraySize.getSelectedIndex();

    tfInitValue.setEditable(varArraySize == 0);
    btnEditArray.setVisible(varArraySize > 0);

    // A scalar is typed in the text field. Its allowed range depends on type: 0..1 for boolean,
    // -32768..32767 for integer, and ±999999 otherwise.
    if (varArraySize == 0)
    {
      double value = Double.NaN;
      double min = -999999;
      double max = 999999;
      boolean err = false;

      if (varType == 1)
      {
        min = 0;
        max = 1;
      }
      else if (varType == 2)
      {
        min = -32768;
        max = 32767;
      }

      String s = tfInitValue.getText();

      // Empty text is accepted and stores NaN. A comma is read as a decimal point, so "1,5" parses
      // to 1.5; for an integer "40000" is out of range and shows the range message.
      if (!Utils.strEmpty(s))
      {
        try
        {
          value = Double.parseDouble(s.replace(',', '.'));
          if ((value < min) || (value > max))
            err = true;
        }
        catch (NumberFormatException ex)
        {
          err = true;
        }
      }
      if (err)
      {
        error = true;
        lblInitError.setText("Введите число от " + Utils.numToString(min) + " до " + Utils.numToString(max));
        lblInitError.setVisible(true);
      }
      else
      {
        // On error the previous first value is kept, so an invalid entry never reaches varInit.
        varInit.set(0, value);
        lblInitError.setVisible(false);
      }
    }
    else
    {
      // For arrays the field is a read-only summary. inUpdate stops its document listener from
      // re-entering validation, and the caret goes to 0 so the start of the list shows.
      inUpdate = true;
      tfInitValue.setText(VariablesEditor.arrayToString(varInit));
      inUpdate = false;
      tfInitValue.setCaretPosition(0);
      lblInitError.setVisible(false);
    }

    btnOk.setEnabled(!error);

    // Repacks so the dialog resizes to the labels and panels just shown or hidden.
    pack();

    return !error;
  }
}
