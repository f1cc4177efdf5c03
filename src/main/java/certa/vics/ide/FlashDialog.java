/*
 * Dialog that writes the current program to a device using the settings from an embedded
 * CommSettingsPanel. showDialog reuses one static instance and rebuilds the program's binary data.
 * It dumps the source and binary to flash_data.dump, loads saved settings and shows the dialog.
 * The flash button locks the settings, shows progress and starts a FlashThread. flashDone restores
 * the controls and shows any non-empty result in the error panel.
 */
package certa.vics.ide;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.tools.ExportSource;
import certa.vics.tools.Flash;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class FlashDialog extends IdeUtils.IdeDialog implements WindowListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first showDialog and handed to FlashThread, which reports back through
	 * flashDone.
	 */
	private static FlashDialog dialog;
	private Program program;
	
	CommSettingsPanel pnlComm;
	JButton btnFlash;
	JPanel pnlProgress;
	JProgressBar progressBar;
	JPanel pnlError;
	JTextPane lblFlashError;
	
	
	/**
	 * updatePortsList runs after initControls, so the saved port name put in the editor survives
	 * the list rebuild. A failed dump is only logged. Errors from building the program show a
	 * message box, and the dialog is not shown.
	 */
	public static void showDialog() {
		if (dialog == null)
			dialog = new FlashDialog(MainFrame.instance);
		try {
			MainFrame.instance.updateProgram(null);

			Program program = MainFrame.instance.program;
			program.makeBinaryData();
			
			try (PrintWriter pw = new PrintWriter(Utils.RootDir + File.separatorChar + "flash_data.dump", "UTF-8")) {
				ExportSource.printSource(program, pw, false);
				pw.println("\n");
				program.dumpBinaryData(pw);
			} catch (Exception ex) {
				Utils.ProcessException(ex, false);
			}
			
			dialog.program = program;
			dialog.initControls();
			dialog.setLocationRelativeTo(dialog.getParent());
			dialog.pnlComm.updatePortsList();
			
			dialog.setVisible(true);
			
		} catch (Throwable ex) {
			Utils.ProcessException(ex, false);
			JOptionPane.showMessageDialog(MainFrame.instance, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * While the progress panel is visible, Escape and the window close button do nothing, so the
	 * dialog cannot be hidden during a write.
	 */
	ActionListener close = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!pnlProgress.isVisible()) {
				saveParams();
				setVisible(false);
			}
		}
	};

	/**
	 * Repacks after each settings change because error labels and sub-panels appear and disappear.
	 */
	ActionListener update = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			validData();
			pack();
		}
	};
	
	/**
	 * If setup throws before the thread starts, flashDone is called directly so the controls are
	 * enabled again.
	 */
	ActionListener flash = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (validData()) {
				setErrorMessage(null);
				pnlComm.setEnabled(false);
				pnlProgress.setVisible(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				btnFlash.setEnabled(false);
				pack();

				Flash flash = new Flash(program);
				try {
					FlashThread t = new FlashThread(FlashDialog.dialog, flash);
					t.execute();
				} catch (Throwable ex) {
					Utils.ProcessException(ex, false);
					flashDone(errorMessage(ex));
				}
			} else {
				setErrorMessage("Неправильно заданы параметры");
			}
		}
	};
	
	/**
	 * Uses the class name when the message is null or empty; an exception with no message shows
	 * as, for example, "NullPointerException".
	 */
	static String errorMessage(Throwable ex) {
		String msg = ex.getMessage();
		if (Utils.strEmpty(msg))
			msg = ex.getClass().getSimpleName();
		return msg;
	}
	
	/**
	 * A null or empty result hides the error panel. The flash button comes back only if the
	 * settings still validate.
	 */
	public void flashDone(String result) {
		pnlComm.setEnabled(true);
		pnlProgress.setVisible(false);
		setCursor(null);
		setErrorMessage(result);
		btnFlash.setEnabled(pnlComm.isDataValid());
		pack();
	}
	
	public FlashDialog(JFrame parent) {
		super(parent, "Запись программы");
		// Window closing goes through the close listener, which can refuse while a write is in
		// progress.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "", ""));

		pnlComm = new CommSettingsPanel();
		pnlComm.setListener(update);
		
		btnFlash = new JButton("Записать программу");
		btnFlash.addActionListener(flash);

		// Shares the main frame's flashHelp action, with its text cleared.
		JButton btnHelp = new JButton(MainFrame.instance.actions.flashHelp);
		btnHelp.setFocusable(false);
		btnHelp.setText("");

		pnlProgress = new JPanel(new MigLayout("", "[grow]", ""));
		pnlProgress.setBorder(BorderFactory.createTitledBorder("Запись программы"));
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		pnlProgress.add(progressBar, "newline, growx, hidemode 3");
		
		pnlError = new JPanel(new MigLayout("", "[]", "[]"));
		pnlError.setBorder(BorderFactory.createTitledBorder("Ошибка записи!"));
		lblFlashError = new JTextPane();
		lblFlashError.setForeground(Color.RED);
		lblFlashError.setEditable(false);
		pnlError.add(lblFlashError, "");
		
		pane.add(pnlComm,"grow, span, wrap");
		
		pane.add(btnHelp,"newline, alignx left");
		pane.add(btnFlash,"span, alignx right");

		pane.add(pnlProgress, "grow, span, wrap, hidemode 3");
		
		pane.add(pnlError, "grow, span, hidemode 3");
		
		getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		
		setResizable(false);
	}
	
	/**
	 * Width comes from the progress bar so the error text fits the dialog's column; the pane is
	 * then sized to its preferred height.
	 */
	public void setErrorMessage(String msg) {
		if (!Utils.strEmpty(msg)) {
			int w = progressBar.getWidth();
			lblFlashError.setMaximumSize(new Dimension(w, 500));
			lblFlashError.setText(msg);
			int h = lblFlashError.getPreferredSize().height;
			lblFlashError.setSize(w, h);
			
			pnlError.setVisible(true);
		} else {
			pnlError.setVisible(false);
		}
		
		pack();
	}

	JLabel setupError(JLabel lbl) {
		lbl.setForeground(Color.RED);
		return lbl;
	}
	
	void initControls() {
		pnlComm.initControls();
		
		pnlProgress.setVisible(false);
		setErrorMessage(null);
		
		validData();
	}
	
	void saveParams() {
		pnlComm.saveParams();
	}
	
	/**
	 * Packs first, then enables the flash button to match the panel's validity.
	 */
	boolean validData() {
		pack();
		boolean ok = pnlComm.isDataValid();
		btnFlash.setEnabled(ok);
		return ok;
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		close.actionPerformed(null);
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
