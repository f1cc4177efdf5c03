/*
 * Text field that checks numeric input on every edit. Each document change either calls the
 * supplied listener with a null event or, when there is none, runs validData itself. validData
 * parses the text, accepting a comma as the decimal point, stores the number in value and shows or
 * hides the error label with the allowed range.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NumberTextField extends JTextField implements DocumentListener {
	private static final long serialVersionUID = 1L;

	public double floatMin = -999999, floatMax = 999999;
	public int valueType;
	public JLabel errorLabel;
	public double value;
	private ActionListener listener;

	public NumberTextField(int columns, int valueType, JLabel errorLabel, ActionListener listener) {
		super(columns);
		this.valueType = valueType;
		this.errorLabel = errorLabel;
		this.listener = listener;
		getDocument().addDocumentListener(this);
	}

	public void setValue(double value) {
		setText(Utils.numToString(value));
	}

	public boolean validData() {
		// Empty text skips parsing, so it counts as valid and leaves value as NaN.
		value = Double.NaN;
		boolean error = false;
		double min = floatMin, max = floatMax;
		// Type 1 limits the value to 0..1, type 2 to the int range; type 3 uses floatMin..floatMax.
		if (valueType == 1) {
			min = 0;
			max = 1;
		} else if (valueType == 2) {
			// Type 2 is bounded by the Short range, -32768..32767.
			min = Short.MIN_VALUE;
			max = Short.MAX_VALUE;
		}
		String s = getText();
		if (!Utils.strEmpty(s)) {
			try {
				value = Double.parseDouble(s.replace(',', '.'));
				if (valueType != 3) {
					// The cast truncates toward zero before the range check: "3,7" becomes 3 and
					// "-2.9" becomes -2, so "1.5" passes type 1 as 1.
					value = (int)value;	//NOTE: discards decimal part
				}
				if (value < min || value > max) {
					error = true;
				}
			} catch (NumberFormatException e) {
				error = true;
			}
		}

		if (error) {
			if (errorLabel != null) {
				errorLabel.setText("Введите число от " + Utils.numToString(min) + " до " + Utils.numToString(max));
				errorLabel.setVisible(true);
			}
		} else {
			if (errorLabel != null) {
				errorLabel.setVisible(false);
			}
		}
		return !error;
	}

	private void checkChanges() {
		if (listener != null) {
			// The listener receives a null event, so it must not read the event object.
			listener.actionPerformed(null);
		} else {
			validData();
		}
	}

	// DocumentListener implementation:

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkChanges();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkChanges();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		checkChanges();
	}

}
