/*
 * Base panel for editor views. It owns a menu, a toolbar and an action bundle that the subclass
 * builds, and it tracks active, available and modified flags. updateControls hides the menu,
 * refreshes the actions and decides whether the toolbar is placed in the main frame or inside this
 * panel. Subclasses supply program loading, updating and clearing.
 */
package certa.vics.ide;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.json.JSONObject;

public abstract class IdeEditor extends IdeUtils.BorderedPanel {
	private static final long serialVersionUID = 1L;

	public final ActionsBundle actions;
	public final JMenu menu;
	public final JToolBar toolBar;
	protected boolean active;
	protected boolean available = true;
	private boolean modified;

	public IdeEditor(JMenu menu, String title) {
		super(new JPanel(new BorderLayout()), title);
		setOpaque(false);

		this.menu = menu;
		this.toolBar = IdeUtils.newToolBar();
		// createActions runs inside the base constructor, before subclass field initializers, so
		// an override must not rely on them.
		this.actions = createActions();

		// A press on the toolbar goes through titleClicked, as it does for the title bar and
		// contents.
		toolBar.addMouseListener(focuser);
	}

	@Override
    protected void focusChanged() {
		actions.update();
	}

	public void setActive(boolean active, boolean focus) {
		this.active = active;
		updateControls();
		if (active && focus) {
			initFocus();
		}
	}

	public void initFocus() {
	}

	public boolean isActive() {
		return active;
	}

	public void setAvailable(boolean avail) {
		this.available = avail;
		updateControls();
	}

	public boolean isAvailable() {
		return available;
	}

	public void updateControls() {
		menu.setVisible(false);
		actions.update();
		updateToolbar();

		// The first call, when the toolbar has no parent yet, places it inside the panel.
		if (toolBar.getParent() == null) {
			showToolBar();
		}
	}

	private void showToolBar() {
		contents.add(toolBar, BorderLayout.PAGE_START);
		contents.validate();
		contents.repaint();
	}

	private void hideToolBar() {
		contents.remove(toolBar);
		contents.validate();
		contents.repaint();
	}

	public void updateToolbar() {
		// The toolbar moves to the main frame only when the editor is available, visible and
		// active. Otherwise it is unregistered from there.
		if (available && isVisible() && active) {
			hideToolBar();

			MainFrame.instance.registerToolBar(toolBar);

			// If the registered toolbar's y position is over 15 pixels, it is taken back from the
			// frame and shown inside this panel.
			int y = toolBar.getLocation().y;
			if (y > 15) {
				if (MainFrame.instance != null) {
					MainFrame.instance.unregisterToolBar(toolBar);
				}
				showToolBar();
			}
		} else {
			if (MainFrame.instance != null) {
				MainFrame.instance.unregisterToolBar(toolBar);
			}
		}
	}

	public boolean isModified() {
		return modified;
	}

	public void markModified() {
		modified = true;

		// Also flags the main frame, so the project as a whole shows as modified.
		if (MainFrame.instance != null) {
			MainFrame.instance.markModified();
		}
	}

	public void markSavedToDisk() {
		// Clears only this editor's flag; the frame's flag is not touched here.
		modified = false;
	}

	// Ide-specific section:

	public abstract void initNewProgram();
	public abstract void loadProgram(JSONObject json, int version) throws FbdLoadError;
	public abstract void updateProgram(JSONObject json) throws Exception;
	public abstract void clear();
	protected abstract ActionsBundle createActions();
	public abstract void saveProps();
	public abstract void updateVarList();

	public int getZoom() {
		return 100;
	}

	public void setZoom(int zoom) {
	}

	public JComponent getLeftPane() {
		return null;
	}
}
