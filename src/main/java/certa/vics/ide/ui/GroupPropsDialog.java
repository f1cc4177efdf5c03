/*
 * Edits the cyclic flag of one menu group in a single shared dialog. showDialog fills the label
 * and checkbox from the group, shows the dialog and reads the result right after setVisible(true),
 * so it relies on the dialog blocking until it is hidden. The OK handler sets okPressed before
 * hiding; Cancel and Escape only hide.
 */
package certa.vics.ide.ui;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Parameters of a menu group (submenu).
 */
public class GroupPropsDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first showDialog call and reused afterwards, so every call must reset
	 * okPressed and refill the controls.
	 */
	private static GroupPropsDialog dialog;

	boolean okPressed;
	JLabel lblInfo;
	JCheckBox chkCyclic;

	/**
	 * Returns true when OK was pressed and something changed.
	 */
	public static boolean showDialog(GroupView g) {
		if (dialog == null)
			dialog = new GroupPropsDialog(MainFrame.instance);
		dialog.okPressed = false;
		// The label shows the parent window's name for a submenu, or marks a top-level group,
		// followed by the number of windows.
		dialog.lblInfo.setText((g.parent != null ? "Подменю окна " + g.parent.name : "Меню верхнего уровня") 
				+ ", окон: " + g.windows.size());
		dialog.chkCyclic.setSelected(g.cyclic);
		dialog.pack();
		Main.setDlgLocation(dialog, MainFrame.instance, -1, -1);
		dialog.setVisible(true);
		// The group is written, and true returned, only when OK was pressed and the flag really
		// differs from the group's value.
		if (!dialog.okPressed || dialog.chkCyclic.isSelected() == g.cyclic)
			return false;
		g.cyclic = dialog.chkCyclic.isSelected();
		return true;
	}

	GroupPropsDialog(JFrame parent) {
		super(parent, "Свойства меню");
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed = true;
				setVisible(false);
			}
		};
		Container pane = getContentPane();
		// The nogrid row lets the buttons flow freely, and the ok and cancel tags let MigLayout
		// order them for the platform.
		pane.setLayout(new MigLayout("", "[grow]", "[][][nogrid]"));
		pane.add(lblInfo = new JLabel(), "wrap");
		pane.add(chkCyclic = new JCheckBox("Закольцевать: из последнего окна вправо - в первое"), "wrap");
		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btn = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		// Making OK the default button lets Enter confirm, and the keyboard action below lets
		// Escape act as Cancel.
		getRootPane().setDefaultButton(btn);
		getRootPane().registerKeyboardAction(cancel, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setResizable(false);
	}
}
