/*
 * Asks the user to pick a variable for a new FBD variable block on a page. showDialog creates one
 * shared dialog on first use, refills the combo box from the variables editor through setControls,
 * and shows it. On OK it builds an FbdVariable for the chosen entry. The chosen entry is kept in
 * lastVar, so the next opening preselects it if it is still in the list.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;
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
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;

public class VariableCreateDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;

	private static VariableCreateDialog dialog = null;
	boolean okPressed;
	JButton btnOk;
	JComboBox<VariableRef> cmbxVar;

	/**
	 * Shows the dialog to choose a variable for a new variable block
	 * 
	 * @param page
	 * @param owner
	 * @param screenX
	 * @param screenY
	 * @return the new variable block, or null if cancelled
	 * @throws JSONException 
	 * @throws FbdLoadError 
	 */
	public static FbdVariable showDialog(FbdPage page, Component owner, int screenX, int screenY) throws JSONException, FbdLoadError
	{
		if (dialog == null) 
			dialog = new VariableCreateDialog(MainFrame.instance);

		dialog.cmbxVar.requestFocusInWindow();
		dialog.okPressed = false;
		// The list is rebuilt at each opening, so variables added or removed since the last call
		// appear. pack follows so the window fits the new entries before it is positioned.
		dialog.setControls();
		dialog.pack();
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		if (dialog.okPressed) {
			// Stored before use so setControls can reselect it on the next opening.
			dialog.lastVar = (VariableRef)dialog.cmbxVar.getSelectedItem();
			FbdVariable var = new FbdVariable(page, dialog.lastVar);
			return var;
		}

		return null;
	}	
	

	@SuppressWarnings("serial")
	public VariableCreateDialog(JFrame parent) {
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
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		cmbxVar = new JComboBox<>();
		// Up to 20 entries are shown before the popup list scrolls.
		cmbxVar.setMaximumRowCount(20);
		pnlContents.add(cmbxVar, "alignx center, wrap");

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

	/**
	 * Survives between openings because the dialog instance is reused. It stays null until OK is
	 * first pressed.
	 */
	VariableRef lastVar = null;
	
	void setControls()
	{
		// Passes 0 as the type argument, whereas the select dialog forwards a caller-given type.
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, 0);
		
		Vector<VariableRef> vector = new Vector<>(vars);
		cmbxVar.setModel(new DefaultComboBoxModel<>(vector));
		if (lastVar != null)
			cmbxVar.setSelectedItem(lastVar);
		// If lastVar is null or not found in the new model, nothing is selected, so the first
		// entry is chosen instead.
		if (cmbxVar.getSelectedIndex() < 0)
			cmbxVar.setSelectedIndex(0);
	}

}
