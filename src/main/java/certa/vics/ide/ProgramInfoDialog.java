/*
 * Shows and edits a program's name and free-text comment in a singleton dialog. showDialog fills
 * the controls from the main frame's current program, shows the dialog, and, only if OK was
 * accepted, writes the name and comment back into the program and reports whether either changed.
 * The name is edited on a single-line, 8-column LCD preview through the strings editor, using the
 * target device's font. The comment is edited in a plain text area. The cancel, OK and edit
 * handlers all act on the shared static instance.
 */
package certa.vics.ide;

import certa.vics.compiler.Program;
import certa.vics.ide.ui.StringsEditor;
import certa.vics.lcd.LcdDisplay;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ProgramInfoDialog extends IdeUtils.IdeDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Cleared before each showing and set only by the OK handler, so closing the dialog any other
	 * way, including Escape, counts as cancel.
	 */
	boolean okPressed;
	
	JButton btnOk;
	JLabel lblTarget, lblHint; 
	LcdDisplay lcdProgId;
	JButton btnEditId;
	JPanel pnlComment;
	JTextArea txtComment;
	
	/**
	 * The dialog is built once, on first use, and then reused. Each call resets okPressed and
	 * reloads the controls from the current program. The okPressed check right after setVisible
	 * relies on that call returning only once OK or Cancel has hidden the dialog.
	 */
	public static boolean showDialog() {
		if (dialog == null)
			dialog = new ProgramInfoDialog(MainFrame.instance);
		dialog.btnOk.requestFocusInWindow();
		
		dialog.okPressed = false;
		Program prog = MainFrame.instance.program;
		dialog.setControls(prog);
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
		if (dialog.okPressed)
			return dialog.updateProgram(prog);
		return false;
	}

	/** Whether the last showing ended with OK, edited or not. */
	static boolean isConfirmed() {
		return dialog.okPressed;
	}

	void editText() {
		LcdDisplay lcd = lcdProgId;
		String res = StringsEditor.editString(lcd.getText(0), lcd.getColumnsCount(), lcd.getLcdFont(), "Название программы", this);
		if (res != null)
			lcdProgId.setText(0, res);
	}
	
	private static ProgramInfoDialog dialog;
	
	public ProgramInfoDialog(JFrame parent) {
		super(parent, "Описание программы");
		
		
		// Hides the dialog without touching okPressed. It is also bound to Escape below.
		ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		
		ActionListener ok = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (validData()) {
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};
		
		ActionListener editText = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.editText();
			}
		};
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");
		
		lblHint = new JLabel(
				"<html>Название программы записывается в контроллер и отображается в соответствующем окне<br>"
						+ "системного меню.<br>Введите такое название, которое поможет вам в будущем "
						+ "идентифицировать эту программу.</html>");
		lblHint.setOpaque(true);
		lblHint.setBackground(SystemColor.info);
		lblHint.setForeground(SystemColor.infoText);
		lblHint.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		txtComment = new JTextArea();
		txtComment.setLineWrap(false);
		txtComment.setFont(new JTextField().getFont());
		pnlComment = new JPanel(new BorderLayout());
		pnlComment.setBorder(BorderFactory.createTitledBorder("Комментарий"));
		JScrollPane scroll = new JScrollPane(txtComment);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		pnlComment.add(scroll, BorderLayout.CENTER);

		
		lcdProgId = IdeUtils.createLcd(null, null);
		// Eight columns by one row: the program name is a single 8-character LCD line. Releasing
		// the mouse on it opens the same editor as the button.
		lcdProgId.setLcdSize(8, 1);
		lcdProgId.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				editText.actionPerformed(null);
			}
		});
		btnEditId = new JButton("Редактировать");
		btnEditId.addActionListener(editText);
		

		lblTarget = new JLabel("<>");
		lblTarget.addMouseListener(MainFrame.instance.modelClick);
		lblTarget.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		pnlContents.add(lblTarget, "span, gapbottom 6px, wrap");		
		pnlContents.add(new JLabel("Название программы:"), "alignx right");
		pnlContents.add(lcdProgId, "");
		pnlContents.add(btnEditId, "span, wrap");
		pnlContents.add(lblHint, "span, wrap");
		pnlContents.add(pnlComment, "w 500px, growx, h 300px, span");
		
		JButton btn;
		btn = new JButton("Отмена");
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btn = btnOk = new JButton("ОК");
		btn.addActionListener(ok);
		pane.add(btn, "tag ok");
		
		// Enter triggers OK through the default button, and Escape in any focused child runs the
		// cancel listener.
		getRootPane().setDefaultButton(btnOk);		
		getRootPane().registerKeyboardAction(cancel, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}

	
	/**
	 * The comment is shown trimmed, so surrounding whitespace stored in the program is not visible
	 * here. validData then refreshes the OK button state and repacks.
	 */
	void setControls(Program prog) {
		lblTarget.setText("<html>Целевой контроллер: <b>" + prog.device.Name + "</b></html>");
		lcdProgId.setLcdFont(prog.device.FONT);
		lcdProgId.setText(0, prog.id);
		txtComment.setText(prog.comment.trim());
		validData();
	}
	
	
	/**
	 * Always copies both values into the program and returns true only if one differed. Because
	 * setControls shows a trimmed comment, a stored comment of "abc\n" comes back as "abc", so
	 * pressing OK without edits still reports a modification.
	 */
	boolean updateProgram(Program prog) {
		String id = lcdProgId.getText(0);
		String c = txtComment.getText().trim();
		boolean mod = !id.equals(prog.id) || !c.equals(prog.comment);
		prog.id = id;
		prog.comment = c;
		return mod;
	}


	/**
	 * The return value gates the OK handler, and the same flag drives the OK button's enabled
	 * state. With error left false, OK stays enabled and the result is true.
	 */
	boolean validData() {
		boolean error = false;
		
		btnOk.setEnabled(!error);
		pack();
		return !error;
	}
	
}
