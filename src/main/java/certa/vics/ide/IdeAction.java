/*
 * Base for IDE Swing actions. Each instance adds itself to its bundle's list and to a global list.
 * update recomputes its enabled state from the bundle's availability and the subclass's canExec
 * check, and updateAll does this for every action created so far.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public abstract class IdeAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here removes entries, so this holds every action ever constructed.
	 */
	static final List<IdeAction> list = new ArrayList<IdeAction>();
	public final KeyStroke accelerator;
	protected final ActionsBundle bundle;

	public static void updateAll() {
		for(IdeAction a : list) {
			a.update();
		}
	}

	public IdeAction(ActionsBundle bundle, String name, String iconName, String desc, int mnemonic, KeyStroke accelerator) {
		super(name);
		this.bundle = bundle;
		this.accelerator = accelerator;

		if (iconName != null) {
			putValue(SMALL_ICON, Utils.loadImageIcon(iconName));
		}
		putValue(SHORT_DESCRIPTION, desc);
		// A mnemonic of 0 means none is set.
		if (mnemonic != 0) {
			putValue(MNEMONIC_KEY, mnemonic);
		}
		if (accelerator != null) {
			putValue(ACCELERATOR_KEY, accelerator);
		}

		bundle.list.add(this);
		list.add(this);
	}

	public void update() {
		// Both must hold, so an unavailable bundle disables the action whatever canExec returns.
		setEnabled(bundle.available && canExec());
	}


	protected boolean canExec() {
		return true;
	}
}
