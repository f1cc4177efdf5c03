package certa.vics.ide.variables;

import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Asks, for each pasted variable that the program lacks, whether to create it or to use an
 * existing variable of the same type and array size in its place.
 */
public class VarsMapDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	static final String CREATE = "<создать новую>";

	/**
	 * Fills varMap with each new variable's full name mapped to the full name to use: its own
	 * name to create it, or an existing variable's. Returns false on cancel.
	 */
	public static boolean showDialog(String title, List<VariablesEditor.NewVarInfo> newVars, Map<String, String> varMap) {
		VarsMapDialog dialog = new VarsMapDialog(MainFrame.instance, title, newVars);
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true); // Modal
		if (!dialog.okPressed)
			return false;
		for (int i = 0; i < newVars.size(); i++) {
			String name = newVars.get(i).fullName;
			JComboBox<String> cbx = dialog.combos.get(i);
			varMap.put(name, cbx.getSelectedIndex() > 0 ? (String) cbx.getSelectedItem() : name);
		}
		return true;
	}

	boolean okPressed;
	JButton btnOk;
	final ArrayList<JComboBox<String>> combos = new ArrayList<JComboBox<String>>();

	VarsMapDialog(JFrame parent, String title, List<VariablesEditor.NewVarInfo> newVars) {
		super(parent, title);

		JPanel pnlVars = new JPanel(new MigLayout("", "[][][grow]", ""));
		pnlVars.add(new JLabel("<html><b>Переменная</b></html>"));
		pnlVars.add(new JLabel("<html><b>Вставить как</b></html>"));
		pnlVars.add(new JLabel("<html><b>Комментарий</b></html>"), "wrap");
		List<VariableDef> defs = MainFrame.instance.getVarsEditor().getAllDefines();
		for (VariablesEditor.NewVarInfo nv : newVars) {
			JComboBox<String> cbx = new JComboBox<String>();
			cbx.addItem(CREATE);
			// Only a variable that can take the pasted one's place: same type and size, and
			// writable where the pasted one is written.
			for (VariableDef vd : defs) {
				if (vd.getValueType() == nv.parsedName.type && vd.getArraySize() == nv.arraySize
						&& (!nv.written || vd.isWritable()) && (!nv.writtenInFbd || vd.isWritableInFbd()))
					cbx.addItem(vd.getFullName());
			}
			combos.add(cbx);
			pnlVars.add(new JLabel(nv.fullName + (nv.arraySize > 0 ? "[" + nv.arraySize + "]" : "")));
			pnlVars.add(cbx, "growx");
			pnlVars.add(new JLabel("<html>" + nv.comment + "</html>"), "wrap");
		}

		ActionListener cancel = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed = true;
				dispose();
			}
		};

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		pane.add(new JLabel("В программе нет этих переменных. Выберите, чем их заменить:"), "wrap");
		JScrollPane scroll = new JScrollPane(pnlVars);
		scroll.setBorder(null);
		pane.add(scroll, "grow, hmax 500, wrap");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");
		btnOk = new JButton("ОК");
		btnOk.addActionListener(ok);
		pane.add(btnOk, "tag ok");
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
	}
}
