package certa.vics.ide.ui;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One menu level (submenu): a row of windows linked left/right, entered by the down link of the
 * parent window. A top-level group has no parent.
 */
public class GroupView {
	/** Window whose down link enters this group; null for a top-level group */
	WindowView parent;
	final ArrayList<WindowView> windows = new ArrayList<WindowView>();
	/** The last window's right link goes to the first one, and the first's left link to the last */
	boolean cyclic = true;
	/** Frame drawn around the row, set by UiEditor.arrangeWindows */
	final Rectangle bounds = new Rectangle();

	GroupView(WindowView parent) {
		this.parent = parent;
	}

	void insert(int position, WindowView w) {
		windows.add(position, w);
		renumber();
	}

	void remove(WindowView w) {
		windows.remove(w);
		renumber();
	}

	void renumber() {
		for (int i = 0; i < windows.size(); i++) {
			WindowView w = windows.get(i);
			w.group = this;
			w.position = i;
		}
	}

	public void moveRight(int position) {
		Collections.swap(windows, position, position + 1);
		renumber();
	}

	public void moveLeft(int position) {
		Collections.swap(windows, position, position - 1);
		renumber();
	}

	/** True if w is this group's parent or an ancestor of it */
	boolean isInside(WindowView w) {
		for (WindowView p = parent; p != null; p = p.group.parent)
			if (p == w)
				return true;
		return false;
	}
}
