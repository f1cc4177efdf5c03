/*
 * Edits a multi-line text in one reused modal dialog and returns the new text, or null when
 * cancelled. showDialog creates the dialog on first use, loads the text, shows it, and reads the
 * text area once the dialog is hidden. The dialog itself listens to the text area's document, so
 * each insert, removal or attribute change re-checks whether OK may be pressed.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class TextEditDialog extends IdeUtils.IdeDialog implements DocumentListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lazily built single instance. The OK and cancel listeners hide this shared instance and set
	 * its flag.
	 */
	private static TextEditDialog dialog = null;
	boolean okPressed;
	JButton btnOk;
	JTextArea txtComment;

	/**
	 * Shows the dialog
	 * @return result text or null if cancelled
	 */	
	public static String showDialog(String text, Component owner, int screenX, int screenY)
	{
		if (dialog == null)
			dialog = new TextEditDialog(MainFrame.instance);

		dialog.txtComment.requestFocusInWindow();
		dialog.okPressed = false;
		dialog.txtComment.setText(text);
		Main.setDlgLocation(dialog, owner, screenX, screenY);
		dialog.setVisible(true);

		// The text is returned as typed, without trimming, even though updateOk judges it by its
		// trimmed form.
		if (dialog.okPressed)
			return dialog.txtComment.getText();

		return null;
	}	

	@SuppressWarnings("serial")
	public TextEditDialog(JFrame parent) {
		super(parent, "Текст");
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

		JPanel pnlContents = new JPanel(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		txtComment = new JTextArea();
		// Without wrapping, long lines scroll sideways. Both scroll bars are always shown, so the
		// fixed 400 by 200 pixel viewport keeps its size as the text grows.
		txtComment.setLineWrap(false);
		// Uses the same font constant as FbdCommentText.
		txtComment.setFont(FbdCommentText.FONT);
		txtComment.getDocument().addDocumentListener(this);
		JScrollPane scroll = new JScrollPane(txtComment);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		pnlContents.add(scroll, "w 400px, h 200px, span");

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
	 * OK is enabled only when the text holds a non-whitespace character. For example, a space
	 * followed by a newline trims to empty and disables OK.
	 */
	private void updateOk() {
		String s = txtComment.getText();
		btnOk.setEnabled(s != null && !s.trim().isEmpty());
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
		updateOk();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateOk();
	}
	@Override
	public void changedUpdate(DocumentEvent e) {
		updateOk();
	}

}
