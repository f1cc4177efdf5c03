/*
 * Provides one shared dialog for editing a schedule cell's time and value. showDialog creates the
 * dialog on first use and loads the cell's fields and its table's min and max through setControls.
 * It then shows the dialog and, on OK, writes the edited values back through updateCell. validData
 * runs on every text change and on OK; it parses the value, checks the range and enables OK only
 * when the input passes.
 */
package certa.vics.ide.schedule;

import certa.vics.Utils;
import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Editor dialog for Schedule row
 */
public class ScheduleCellEditor extends IdeUtils.IdeDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Created once and reused by every call; the listeners built in the constructor act on this
	 * shared instance.
	 */
	private static ScheduleCellEditor dialog;

	boolean okPressed;
	JButton btnOk;
	JComboBox<String> cmbxHour;
	JComboBox<String> cmbxMinute;
	JTextField tfValue;
	JLabel lblValueError;
	double value;
	double min;
	double max;

	public static boolean showDialog(ScheduleCell cell, int x, int y) {
		if (dialog == null)
			dialog = new ScheduleCellEditor(MainFrame.instance);
		dialog.tfValue.requestFocusInWindow();
		// Reset before display so that an earlier OK does not carry over; only the OK listener
		// sets it.
		dialog.okPressed = false;
		dialog.setControls(cell);
		// Coordinates that are zero or negative fall back to centring on the parent window.
		if (x > 0 && y > 0)
			dialog.setLocation(x, y);
		else
			dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
		if (dialog.okPressed)
			return dialog.updateCell(cell);
		else
			return false;
	}

	/**
	 * Two-digit labels "00".."23" and "00".."59". Each label's index equals its number, so combo
	 * indexes map straight to hour and minute.
	 */
	static final String[] HOURS = new String[24];
	static final String[] MINUTES = new String[60];
	static {
		for (int i = 0; i < HOURS.length; i++)
			HOURS[i] = (i < 10 ? "0" : "") + i;
		for (int i = 0; i < MINUTES.length; i++)
			MINUTES[i] = (i < 10 ? "0" : "") + i;
	}

	public ScheduleCellEditor(JFrame parent) {
		super(parent, "");

		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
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

		// Контейнер
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		cmbxHour = new JComboBox<String>();
		cmbxHour.setModel(new DefaultComboBoxModel<String>(HOURS));
		cmbxMinute = new JComboBox<String>();
		cmbxMinute.setModel(new DefaultComboBoxModel<String>(MINUTES));
		tfValue = new JTextField(8);
		tfValue.getDocument().addDocumentListener(editValue);
		lblValueError = new DialogErrorLabel("Error");

		pnlContents.add(new JLabel("Время:"), "ax right");
		pnlContents.add(cmbxHour, "");
		pnlContents.add(new JLabel(":"), "");
		pnlContents.add(cmbxMinute, "span, wrap");
		pnlContents.add(new JLabel("Значение:"), "ax right");
		pnlContents.add(tfValue, "span");
		// hidemode 3 takes no space while the label is hidden, so the dialog shrinks when the
		// error clears.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		// MigLayout's ok and cancel tags let it order the buttons by platform convention.
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		// Enter triggers OK through the default button, and the Escape key below is routed to
		// cancel.
		getRootPane().setDefaultButton(btnOk);

		// Регистрация для событий от клавиатуры
		getRootPane().registerKeyboardAction(cancel,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Окончательная настройка параметров
		pack();
		setResizable(false);
	}

	void setControls(ScheduleCell cell) {
		cmbxHour.setSelectedIndex(cell.hour);
		cmbxMinute.setSelectedIndex(cell.minute);
		value = cell.value;
		// The range limits come from the cell's table and must be set before validData checks the
		// value.
		min = cell.table.min;
		max = cell.table.max;
		if (!Double.isNaN(value)) {
			tfValue.setText(cell.table.valueToString(value));
		} else {
			tfValue.setText("");
		}
		validData();
	}

	boolean updateCell(ScheduleCell cell) {
		// value is NaN when the field was left empty, and then the cell is not changed.
		if (!Double.isNaN(value)) {
			cell.update(cmbxHour.getSelectedIndex(),
					cmbxMinute.getSelectedIndex(), value);
			return true;
		}
		return true;
	}

	boolean validData() {
		// Starts as NaN, so an empty field yields NaN without an error and OK stays enabled.
		value = Double.NaN;
		boolean error = false;
		String s = tfValue.getText();
		if (!Utils.strEmpty(s)) {
			try {
				// Commas are accepted as the decimal mark, so "1,5" parses to 1.5. The range check
				// is inclusive at both ends.
				value = Double.parseDouble(s.replace(',', '.'));
				if (value < min || value > max)
					error = true;
			} catch (NumberFormatException e) {
				error = true;
			}
		}
		if (error) {
			lblValueError.setText("Введите число от " + Utils.numToString(min)
					+ " до " + Utils.numToString(max));
			lblValueError.setVisible(true);
		} else {
			lblValueError.setVisible(false);
		}
		btnOk.setEnabled(!error);
		// Repacks because the error label appearing or hiding changes the dialog's size.
		pack();
		return !error;
	}

}
