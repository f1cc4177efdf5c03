/*
 * Edits the initial value of one system variable in a modal dialog. showDialog reuses one shared
 * instance, fills the labels and text field from the VariableDef and blocks while visible. After
 * OK it passes the parsed value to updateVar. Every text change reruns validData, which parses the
 * field into value, checks it against a range chosen by the value type, shows or hides the error
 * label and enables OK only for valid text. An empty field is valid and yields NaN, meaning no
 * initial value.
 */
package certa.vics.ide.variables;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class SysVariableDialog extends IdeUtils.IdeDialog {
  private static final long serialVersionUID = 1L;
  
  private static SysVariableDialog dialog;

  public static boolean showDialog(VariableDef varDef) {
    if (dialog == null) dialog = new SysVariableDialog(MainFrame.instance);
    dialog.tfValue.requestFocusInWindow();
    dialog.okPressed = false;
    dialog.setControls(varDef);
    dialog.setLocationRelativeTo(dialog.getParent());
    dialog.setVisible(true); // Modal!
    // True only when OK was pressed and the stored value actually changed.
    if (dialog.okPressed)
      return dialog.updateVar(varDef);
    else
      return false;
  }



  boolean okPressed;

  JButton btnOk;
  JLabel lblName;
  JLabel lblComment;
  JTextField tfValue;
  JLabel lblValueError;

  Program program;

  /**
   * Result of the last validData run; NaN for an empty or unparsable field.
   */
  double value;
  int valueType;


  public SysVariableDialog(JFrame parent) {
    super(parent, "Системная переменная");
    
    ActionListener cancel = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };

    ActionListener ok = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Checks the current text again, so the dialog closes only on valid input.
        if (validData()) {
          dialog.okPressed = true;
          dialog.setVisible(false);
        }
      }
    };

    DocumentListener editValue = new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        validData();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        validData();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        validData();
      }
    };

    Container pane = getContentPane();
    pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
    JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
    pane.add(pnlContents, "alignx center,wrap");

    lblName = new JLabel("Name");
    lblComment = new JLabel("Comment");
    tfValue = new JTextField(8);
    tfValue.getDocument().addDocumentListener(editValue);
    lblValueError = new DialogErrorLabel("Error");

    pnlContents.add(lblName, "span, wrap");
    pnlContents.add(lblComment, "span, wrap");
    pnlContents.add(new JLabel("Начальное значение:"), "");
    pnlContents.add(tfValue, "gaptop 8px");
    pnlContents.add(lblValueError, "newline, span, hidemode 3");

    JButton btn = new JButton("Отмена");
    btn.addActionListener(cancel);
    pane.add(btn, "tag cancel");
    btn = btnOk = new JButton("ОК");
    btn.addActionListener(ok);
    pane.add(btn, "tag ok");
    getRootPane().setDefaultButton(btnOk);
    getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    pack();
    setResizable(false);
  }

  void setControls(VariableDef varDef) {
    lblName.setText("<html><strong>" + varDef.getFullName() + "</strong></html>");
    lblComment.setText("<html>" + varDef.getCommentHtml() + "</html>");
    valueType = varDef.getValueType();
    double v = varDef.getInitValue();
    // A NaN initial value appears as an empty field. validData runs explicitly because setText
    // need not fire a document event, for example when replacing empty text with empty text.
    if (!Double.isNaN(v))
      tfValue.setText(Utils.numToString(v));
    else
      tfValue.setText("");
    validData();
  }

  boolean updateVar(VariableDef varDef) {
    double v = varDef.getInitValue();
    // The first test alone is true when both are NaN, since NaN never equals itself; the second
    // test turns that case into no change. A stored 5 with a new NaN stores NaN and returns true,
    // while a stored NaN with a new NaN returns false.
    if (v != value && (!Double.isNaN(v) || !Double.isNaN(value))) {
      varDef.setInitValue(value);
      return true;
    } else
      return false;
  }

  /**
   * Example: value type 1 and text "0,5" give 0.5, inside 0..1, so OK is enabled. Text "2" is out
   * of range and shows the message with bounds 0 and 1, though value still holds 2.
   */
  boolean validData() {
    value = Double.NaN;
    boolean error = false;
    // Default range is ±999999; type 1 narrows it to 0..1, type 2 to the int range.
    double min = -999999, max = 999999;
    if (valueType == 1) {
      min = 0;
      max = 1;
    } else if (valueType == 2) {
      min = -32768;
      max = 32767;
    }
    String s = tfValue.getText();
    if (!Utils.strEmpty(s)) try {
      value = Double.parseDouble(s.replace(',', '.')); // Accept comma as decimal separator
      if (value < min || value > max)
        error = true;
    } catch (NumberFormatException e) {
      error = true;
    }

    if (error) {
      lblValueError.setText("Введите число от " + Utils.numToString(min) + " до " + Utils.numToString(max));
      lblValueError.setVisible(true);
    } else
      lblValueError.setVisible(false);

    btnOk.setEnabled(!error);
    // Resizes the dialog to fit the error label, which takes no space while hidden.
    pack();

    return !error;
  }
}
