/*
 * Lets the user rename an FBD page through one reused modal dialog. showDialog builds the dialog
 * on first use, loads the page name into the text field and shows the dialog. Once the dialog
 * closes, it copies the edited name back only if OK was pressed. Each edit of the field runs
 * validData, which keeps the OK button and the error label in step with whether the name is empty.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.DialogErrorLabel;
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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class PagePropsDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Single shared instance, created lazily by showDialog. The button listeners act on this
	 * field, so they reach the same dialog whose state showDialog reads afterwards.
	 */
	private static PagePropsDialog dialog = null;
	/**
	 * Set only by the OK listener and cleared at each showDialog call, so a hidden dialog with
	 * this still false means Cancel or Escape.
	 */
	boolean okPressed;
	JButton btnOk;
	JTextField tfValue;
	JLabel lblValueError;	
	
	/**
	 * Shows the dialog to edit the page properties
	 * @param page
	 * @param owner
	 * @param screenX
	 * @param screenY
	 * @return true, if the dialog has been confirmed
	 */	
	public static boolean showDialog(FbdPage page, Component owner, int screenX, int screenY)
	{
		if (dialog == null) 
			dialog = new PagePropsDialog(MainFrame.instance);
		
		dialog.tfValue.requestFocusInWindow();
		dialog.okPressed = false;
		// When this changes the field's content, the document listener fires, so validData
		// refreshes the OK button and error label before the dialog appears.
		dialog.tfValue.setText(page.getName());
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, 1);
		vars.add(0, null);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		// The result below is read right after this call, so the code needs setVisible to block
		// until the OK or cancel listener hides the dialog.
		dialog.setVisible(true);
		
		if (dialog.okPressed) {
			String s = dialog.tfValue.getText();
			// An empty name leaves the page untouched, yet true is still returned because OK was
			// pressed.
			if (!Utils.strEmpty(s))
				page.setName(s);
			return true;
		}

		return false;
	}	


	@SuppressWarnings("serial")	
	public PagePropsDialog(JFrame parent) {
		super(parent, "Свойства страницы");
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
		DocumentListener update = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validData();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				validData();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				validData();
			}
		};
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblValueError = new DialogErrorLabel("Название не должно быть пустым");
		tfValue = new JTextField(25);
		tfValue.getDocument().addDocumentListener(update);
		pnlContents.add(new JLabel("Название:"), "");
		pnlContents.add(tfValue, "");
		// hidemode 3 makes the hidden error label take no space, so the dialog shrinks back when
		// validData hides it.
		pnlContents.add(lblValueError, "newline, span, hidemode 3");

		JButton btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("\u041e\u041a");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		// Enter presses OK through the default button, but only while validData keeps it enabled.
		getRootPane().setDefaultButton(btnOk);

		// Escape anywhere inside the dialog window runs the same cancel listener as the button.
		getRootPane().registerKeyboardAction(cancel,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}

	/**
	 * Returns whether the name is non-empty according to Utils.strEmpty. It repacks because
	 * showing or hiding the error label changes the preferred size.
	 */
	boolean validData() {
		boolean ok = !Utils.strEmpty(tfValue.getText());
		lblValueError.setVisible(!ok);
		btnOk.setEnabled(ok);
		pack();
		return ok;
	}
}
