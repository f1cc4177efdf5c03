/*
 * Edits the value of an existing FbdNumber block. setControls loads the block's fixed type and
 * value into the form, the user changes only the value, and on OK updateBlock writes it back
 * through block.setValue. The single instance is created lazily and reused across calls, and its
 * listeners act on that static instance. Field updates call validData, which enables OK only for
 * text that passes the field's check and repacks the window.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.NumberTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class NumberEditDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	private static NumberEditDialog dialog;

	boolean okPressed;
	JButton btnOk;

	JLabel lblType;
	NumberTextField tfValue;
	JLabel lblValueError;

	public static boolean showDialog(FbdNumber block, Component owner, int screenX, int screenY) {
		if (dialog == null)
			dialog = new NumberEditDialog(MainFrame.instance);
		dialog.tfValue.requestFocusInWindow();
		// Reset before each showing. It becomes true only through the OK listener, and only then
		// is the block changed and true returned.
		dialog.okPressed = false;
		dialog.setControls(block);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);
		if (dialog.okPressed) {
			dialog.updateBlock(block);
			return true;
		}
		return false;
	}

	@SuppressWarnings("serial")
	public NumberEditDialog(JFrame parent) {
		super(parent, "Число");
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
		ActionListener update = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validData();
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblType = new JLabel("type");
		lblValueError = new DialogErrorLabel("Error");
		tfValue = new NumberTextField(8, 3, lblValueError, update);
		pnlContents.add(lblType, "gaptop 4px, alignx center, wrap");
		pnlContents.add(tfValue, "gaptop 4px, alignx center");
		pnlContents.add(lblValueError, "newline, span, hidemode 3");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		getRootPane().setDefaultButton(btnOk);
		getRootPane().
				registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				                       JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}

	void setControls(FbdNumber block) {
		// The type is shown read-only and taken from the block's output pin, so validation follows
		// the pin type rather than a user choice.
		tfValue.valueType = block.outPin.type;
		// value types: 1 - boolean, 2 - integer, otherwise real
		if (tfValue.valueType == 1)
			lblType.setText("Логическое (B)");
		else if (tfValue.valueType == 2)
			lblType.setText("Целое (I)");
		else
			lblType.setText("Вещественное (F)");

		double v = block.value;
		// A stored NaN is shown as 0.0. For example, a block whose value is NaN opens with 0.0 in
		// the field.
		tfValue.setValue(Double.isNaN(v) ? 0.0 : v);
		// Selecting the whole text lets typing replace the old value outright.
		tfValue.selectAll();
	}

	void updateBlock(FbdNumber block) {
		// Only reached after OK, which validData enables only while the field's check passes.
		block.setValue(tfValue.value);
	}

	boolean validData() {
		boolean ok = tfValue.validData();
		btnOk.setEnabled(ok);
		pack();
		return ok;
	}
}
