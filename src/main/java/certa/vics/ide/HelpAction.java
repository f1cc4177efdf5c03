/*
 * When triggered, hands its fixed help folder, window title and startup property key to
 * HelpWindow.showHelp. The inherited IdeAction constructor sets up text, icon, description,
 * mnemonic and accelerator, and adds the action to the bundle's list.
 */
package certa.vics.ide;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

/**
 * Opens the help page help/&lt;folder&gt;/contents.html in its help window.
 */
public class HelpAction extends IdeAction {
	private static final long serialVersionUID = 1L;

	final String helpFolder;
	final String windowTitle;
	final String showAtStartupPropKey;

	public HelpAction(ActionsBundle bundle, String text, String iconName, String desc, int mnemonic, KeyStroke accelerator,
			String helpFolder, String windowTitle, String showAtStartupPropKey) {
		super(bundle, text, iconName, desc, mnemonic, accelerator);
		this.helpFolder = helpFolder;
		this.windowTitle = windowTitle;
		this.showAtStartupPropKey = showAtStartupPropKey;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		HelpWindow.showHelp(helpFolder, windowTitle, showAtStartupPropKey);
	}
}
