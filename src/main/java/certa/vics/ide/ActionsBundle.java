package certa.vics.ide;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of one panel. With no owner the bundle is always available; with an owner it is
 * available while the owner holds the focus (and, for an editor, while the editor is available).
 */
public class ActionsBundle {
	/** Filled by the IdeAction constructor, so it must exist before subclass fields are built. */
	public final List<IdeAction> list = new ArrayList<IdeAction>();
	public boolean available = true;
	protected final IdeUtils.BorderedPanel owner;

	public ActionsBundle(IdeUtils.BorderedPanel owner) {
		this.owner = owner;
	}

	/**
	 * Recomputes availability and refreshes every action. An editor's own menu is shown only
	 * while its bundle is available and has items, so the menu bar holds the focused editor's menu.
	 */
	public void update() {
		if (owner != null) {
			available = owner.isFocused();
			if (owner instanceof IdeEditor) {
				IdeEditor editor = (IdeEditor) owner;
				available = available && editor.isAvailable();
				editor.menu.setVisible(available && editor.menu.getMenuComponentCount() > 0);
			}
		}
		for (IdeAction a : list) {
			a.update();
		}
	}
}
