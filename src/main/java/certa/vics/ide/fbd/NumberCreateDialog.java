/*
 * Creates a new numeric constant block. The user picks boolean, integer or real with radio buttons
 * and types a value, and showDialog turns an OK result into an FbdNumber on the given page. One
 * dialog instance is built lazily and reused, and every listener acts on that static instance.
 * Each radio click and each field update runs validData, which copies the chosen type into the
 * field, rechecks the text and enables OK only when the text passes.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.DialogErrorLabel;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.NumberTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;

public class NumberCreateDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Created on the first showDialog call and kept for later ones. Nothing resets the radio
	 * choice or the typed value afterwards, so both carry over between openings.
	 */
	private static NumberCreateDialog dialog;

	boolean okPressed;
	JButton btnOk;

	JPanel pnlWindowType;
	ButtonGroup rgWindowType;
	JRadioButton rbWndText, rbWndDispVar, rbWndEditVar;
	NumberTextField tfValue;
	JLabel lblValueError;

	public static FbdNumber showDialog(FbdPage page, Component owner, int screenX, int screenY)
			throws JSONException, FbdLoadError
	{
		if (dialog == null)
			dialog = new NumberCreateDialog(MainFrame.instance);
		dialog.tfValue.requestFocusInWindow();
		// Cleared before each showing, so only an OK press during this showing yields a block.
		// Cancel or Escape leaves it false, and the method then returns null.
		dialog.okPressed = false;
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);
		// Read as soon as setVisible returns, which relies on the call not returning until the
		// dialog is hidden.
		if (dialog.okPressed) {
			// The block type comes from the valueType that validData last stored in the field, not
			// from the radio buttons directly.
			FbdNumber num = new FbdNumber(page, dialog.tfValue.valueType);
			num.value = dialog.tfValue.value;
			return num;
		}
		return null;
	}

	@SuppressWarnings("serial")
	public NumberCreateDialog(JFrame parent) {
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
		// The first row grows and holds the content panel. The second, grid-free row takes the two
		// buttons, whose ok and cancel tags let MigLayout order them by platform convention.
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		pnlWindowType = new JPanel(new GridLayout(0, 1));
		pnlWindowType.setBorder(BorderFactory.createTitledBorder("Тип числа"));
		rgWindowType = new ButtonGroup();
		rbWndText = new JRadioButton("Логическое (B)");
		rbWndDispVar = new JRadioButton("Целое (I)");
		rbWndEditVar = new JRadioButton("Вещественное (F)");
		rgWindowType.add(rbWndText);
		rgWindowType.add(rbWndDispVar);
		rgWindowType.add(rbWndEditVar);
		pnlWindowType.add(rbWndText);
		pnlWindowType.add(rbWndDispVar);
		pnlWindowType.add(rbWndEditVar);
		rbWndEditVar.setSelected(true);
		rbWndText.addActionListener(update);
		rbWndDispVar.addActionListener(update);
		rbWndEditVar.addActionListener(update);

		lblValueError = new DialogErrorLabel("Error");
		tfValue = new NumberTextField(8, 3, lblValueError, update);
		pnlContents.add(pnlWindowType, "gaptop 8px, alignx center, wrap");
		pnlContents.add(tfValue, "gaptop 8px, alignx center");
		// With hidemode 3 the error label takes no space while hidden, and validData repacks the
		// window after each check so the window fits.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		// Enter presses OK, and Escape runs the cancel listener from anywhere in the window.
		getRootPane().setDefaultButton(btnOk);
		getRootPane().
				registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				                       JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);

		// Runs last, after every control that validData touches exists.
		tfValue.setValue(0.0);
	}

	boolean validData() {
		// value types: 1 - boolean, 2 - integer, 3 - real
		if (rbWndText.isSelected())
			tfValue.valueType = 1;
		else if (rbWndDispVar.isSelected())
			tfValue.valueType = 2;
		else
			tfValue.valueType = 3;
		// Example: with Целое (I) selected, the type becomes 2 and the current text is rechecked
		// under that type before OK is enabled or disabled.
		boolean ok = tfValue.validData();
		btnOk.setEnabled(ok);
		pack();
		return ok;
	}
}
