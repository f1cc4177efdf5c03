/*
 * Lets the user choose the variable of an FBD variable block. The choice is limited to one
 * variable type and, for blocks that are written, to variables writable in FBD. showDialog creates
 * a shared dialog on first use, filters the list through setControls, shows it, and on OK assigns
 * the choice to the block when one is given. A combo box action listener keeps the OK button, the
 * comment label and the window size in step with the current selection.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class VariableSelectDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;

	private static VariableSelectDialog dialog = null;
	boolean okPressed;
	JButton btnOk;
	JLabel lblType;
	JLabel lblWrite;
	JLabel lblComment;
	JComboBox<VariableRef> cmbxVar;

	/**
	 * Shows the dialog to select the variable of a variable block
	 * 
	 * @param block
	 * @param type
	 * @param owner
	 * @param screenX
	 * @param screenY
	 * @return the selected variable, or null if cancelled
	 */
	public static VariableRef showDialog(FbdVariable block, int type, Component owner, int screenX, int screenY)
	{
		if (dialog == null) 
			dialog = new VariableSelectDialog(MainFrame.instance);

		dialog.cmbxVar.requestFocusInWindow();
		dialog.okPressed = false;
		dialog.setControls(block, type);
		dialog.pack();
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		if (dialog.okPressed) {
			VariableRef var = (VariableRef)dialog.cmbxVar.getSelectedItem();
			// With a null block the choice is only returned, and the caller decides what to do
			// with it.
			if (block != null)
				block.setVariable(var);
			return var;
		}

		return null;
	}	


	@SuppressWarnings("serial")
	public VariableSelectDialog(JFrame parent) {
		super(parent, "Переменная");
		final ActionListener cancel = new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				dialog.setVisible(false);				
			}
		};

		final ActionListener ok = new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				dialog.okPressed = true;
				dialog.setVisible(false);				
			}
		};

		// Runs on each combo box action event. OK is enabled only for a non-null selection, and
		// the comment label is shown only when the variable's HTML comment is non-empty.
		ActionListener update = new ActionListener() {
			public void actionPerformed( final ActionEvent e ) {
				VariableRef var = (VariableRef)dialog.cmbxVar.getSelectedItem();
				btnOk.setEnabled(var != null);
				String comment = var != null ? var.varDef.getCommentHtml() : "";
				lblComment.setVisible(!Utils.strEmpty(comment));
				lblComment.setText("<html>" + comment + "</html>");
				// Deferring pack until after the current event lets the new label text be laid out
				// first, so the window fits the comment's height.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pack();
					}
				});
			}
		};


		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", "[]"));
		pane.add(pnlContents, "alignx center,wrap");

		lblType = new JLabel("type");
		lblWrite = new JLabel("<html><strong>доступная для записи</strong></html>");
		lblComment = new JLabel("comment");
		cmbxVar = new JComboBox<>();
		cmbxVar.setMaximumRowCount(20);
		cmbxVar.addActionListener(update);
		pnlContents.add(lblType, "gaptop 4px, alignx center, wrap");
		pnlContents.add(lblWrite, "gaptop 4px, alignx center, wrap, hidemode 3");
		pnlContents.add(cmbxVar, "gaptop 4px, alignx center, wrap");
		// The fixed 200 pixel width makes long HTML comments wrap onto more lines instead of
		// widening the dialog.
		pnlContents.add(lblComment, "gaptop 4px, width 200px!, wrap");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("\u041e\u041a");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		getRootPane().setDefaultButton(btnOk);

		getRootPane().registerKeyboardAction(cancel,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}

	void setControls(FbdVariable block, int type)
	{
		// The list is fetched for the caller's type, then filtered again below by a type that the
		// block may replace.
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, type);
		Vector<VariableRef> vector = new Vector<>();

		VariableRef var = null;
		boolean readOnly = true;
		// A given block must already hold a variable. Its type replaces the type argument, and if
		// the block is written, readOnly becomes false.
		if (block != null) {
			var = block.getVariable();
			readOnly = !block.isWritten();
			type = var.type();
		}
		// For example, a written block holding an integer variable keeps only non-null type 2
		// entries that are writable in FBD. A block that is only read keeps every non-null type 2
		// entry.
		for (VariableRef v: vars)
			if (v != null && v.type() == type && (readOnly || v.isWritableInFbd()))
				vector.add(v);
		cmbxVar.setModel(new DefaultComboBoxModel<>(vector));
		// With a null block, var is null, so no entry is preselected.
		cmbxVar.setSelectedItem(var);
		
		// 1 = logical, 2 = integer, otherwise floating point
		if (type == 1)
			lblType.setText("Логическая (B)");
		else if (type == 2) 
			lblType.setText("Целая (I)");
		else 
			lblType.setText("Вещественная (F)");
		// The writable notice appears only for written blocks, and hidemode 3 removes its space
		// otherwise.
		lblWrite.setVisible(!readOnly);
		
		pack();
	}

}
