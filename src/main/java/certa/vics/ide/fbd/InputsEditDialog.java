/*
 * Asks for a block's dynamic input count through one shared dialog, created on first use with the
 * main frame as parent and reused afterwards. showDialog sets the spinner's minimum and current
 * value, shows the dialog and, once it is hidden, applies the count only if the OK listener
 * flagged it. Both listeners work through the static instance rather than the object being built.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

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
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that sets the number of dynamic inputs of a block.
 */
public class InputsEditDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	private static InputsEditDialog dialog;

	/**
	 * Reset on each showDialog and set only by the OK listener.
	 */
	boolean okPressed;
	JButton btnOk;
	JSpinner spCount;

	/**
	 * Returns true when OK was pressed and the count has been applied.
	 */
	public static boolean showDialog(ADynInputsOperation block, Component owner, int screenX, int screenY) {
		if (dialog == null)
			dialog = new InputsEditDialog(MainFrame.instance);
		dialog.okPressed = false;
		// At least 2 inputs in total, as the block never trims below that.
		int min = Math.max(1, 2 - block.getFixedInputsCount());
		SpinnerNumberModel model = (SpinnerNumberModel)dialog.spCount.getModel();
		model.setMinimum(min);
		model.setValue(block.getDynIputsCount());
		((JSpinner.DefaultEditor)dialog.spCount.getEditor()).getTextField().requestFocusInWindow();
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		// Blocks until a listener hides the dialog.
		dialog.setVisible(true);
		if (dialog.okPressed) {
			// The model holds Integer values, as it was built from int arguments.
			block.setDynInputsCount((Integer)dialog.spCount.getValue());
			return true;
		}
		return false;
	}

	public InputsEditDialog(JFrame parent) {
		super(parent, "Количество входов");
		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hiding without setting okPressed makes showDialog return false.
				dialog.setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// a typed count is only in the editor until committed
				try {
					dialog.spCount.commitEdit();
				} catch (java.text.ParseException ex) {
					// Text that does not parse keeps the dialog open.
					return;
				}
				dialog.okPressed = true;
				dialog.setVisible(false);
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		// Starts at 2 within 1..255; the minimum is replaced on each showDialog.
		spCount = new JSpinner(new SpinnerNumberModel(2, 1, 255, 1));
		pnlContents.add(new JLabel("Входов:"), "");
		pnlContents.add(spCount, "w 60px");
		// ENTER in the field commits the typed count and then presses OK
		((JSpinner.DefaultEditor)spCount.getEditor()).getTextField().addActionListener(ok);

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");

		// ENTER presses OK and ESCAPE anywhere in the window cancels.
		getRootPane().setDefaultButton(btnOk);
		getRootPane().
				registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				                       JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}
}
