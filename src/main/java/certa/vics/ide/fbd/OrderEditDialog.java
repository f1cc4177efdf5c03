/*
 * Moves a block to another position in its page's execution order by letting the user pick a
 * number from a drop-down. setControls fills the list with 1..N for the page's N ordered blocks
 * and selects the block's current position. On OK, updateBlock passes the chosen 1-based position
 * to the page's setExecOrder. The dialog instance is created once and reused, and its listeners
 * act on that static instance.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class OrderEditDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	private static OrderEditDialog dialog;

	boolean okPressed;
	JButton btnOk;

	JComboBox<String> cmbxOrders;

	public static boolean showDialog(AFbdBlock block, Component owner, int x, int y) {
		if (dialog == null)
			dialog = new OrderEditDialog(MainFrame.instance);
		dialog.cmbxOrders.requestFocusInWindow();
		dialog.okPressed = false;
		dialog.setControls(block);
		// When both coordinates are non-negative the dialog is placed exactly there. Otherwise it
		// is centred on the owner.
		if (x >= 0 && y >= 0)
			dialog.setLocation(x, y);
		else
			dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		if (dialog.okPressed) {
			dialog.updateBlock(block);
			return true;
		}
		return false;
	}

	@SuppressWarnings("serial")
	public OrderEditDialog(JFrame parent) {
		super(parent, "Порядковый номер");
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

		cmbxOrders = new JComboBox<String>();
		cmbxOrders.setMaximumRowCount(20);
		pnlContents.add(cmbxOrders, "alignx center, wrap");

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

	void setControls(AFbdBlock block) {
		// Example: with 5 ordered blocks and execOrder 3, the items are "1" to "5" and index 2 is
		// selected. execOrder is expected within 1..N, since the combo index is execOrder - 1.
		String[] s = new String[block.page.blocksOrder.size()];
		for (int i = 0; i < block.page.blocksOrder.size(); i++)
			s[i] = Integer.toString(i + 1);
		cmbxOrders.setModel(new DefaultComboBoxModel<String>(s));
		cmbxOrders.setSelectedIndex(block.execOrder - 1);
	}

	void updateBlock(AFbdBlock block) {
		// Converts the 0-based index back to a 1-based order, so picking the item "5" calls
		// setExecOrder(block, 5).
		block.page.setExecOrder(block, cmbxOrders.getSelectedIndex() + 1);
	}
}
