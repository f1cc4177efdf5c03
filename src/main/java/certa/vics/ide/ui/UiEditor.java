/*
 * Keeps the menu as a tree: top-level groups in roots, each window's subGroup a nested group, and
 * every WindowView is also a child of a null-layout canvas. Editing actions change the tree, then
 * call prune to drop empty groups, stale key windows and detached canvas children. arrangeWindows
 * then recomputes positions and frames, and commitAction refreshes views, variable references and
 * action states. loadProgram rebuilds the tree from the compiled windows' right, left and down
 * links, and updateProgram goes the other way, compiling each view and writing link names. Copy
 * and paste serialize windows, optionally with their submenus, to JSON together with the variables
 * they use.
 */
package certa.vics.ide.ui;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.Window;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.ClipboardUtils;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor of the controller menu: windows in rows (groups) linked left/right, each group entered
 * by the down link of its parent window.
 */
public class UiEditor extends IdeEditor {
	private static final long serialVersionUID = 1L;

	UiActions actions;
	JPopupMenu popupMenu;

	protected final MainFrame mainFrame;
	final Canvas canvas;
	final JScrollPane scroll;

	/** Top-level groups; the first one starts with the program's first window */
	final ArrayList<GroupView> roots = new ArrayList<GroupView>();
	/**
	 * Windows under mouse selection, kept in click order; topSelected returns them in menu order.
	 */
	final List<WindowView> selectedWindows = new ArrayList<WindowView>();
	/**
	 * focusWindow, focusGroup, clearFocus and the Ctrl-click path keep at most one of these two
	 * non-null; inserts and pastes go next to the focused window or into the focused group.
	 */
	WindowView focusedWindow;
	GroupView focusedGroup;
	/** Windows opened by the key combinations of Program.KEYS */
	final WindowView[] keyWindows = new WindowView[Program.KEYS.length];
	/** The next click picks the place for the selected windows */
	boolean relocating;

	/**
	 * Pixel spacing for layoutGroup: outer margin, padding inside a group frame, horizontal gap
	 * between windows and groups, and vertical gap between a window and its submenu.
	 */
	static final int MARGIN = 10, PAD = 6, GAP_X = 16, GAP_Y = 28;
	/**
	 * Keys of the clipboard JSON: the window array, a window's submenu object and that submenu's
	 * cyclic flag.
	 */
	static final String JSON_WINDOWS = "windows", JSON_SUB = "sub", JSON_CYCLIC = "cyclic";

	public UiEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Окна");
		this.mainFrame = mainFrame;
		canvas = new Canvas();
		scroll = new JScrollPane(canvas);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.getHorizontalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
		IdeUtils.bindActions(canvas, actions);
		canvas.addMouseListener(focuser);
		// Builds the initial single empty top-level group once the canvas exists.
		clear();
	}

	@Override
	protected ActionsBundle createActions() {
		actions = new UiActions(this);
		Action[][] groups = {
				{ actions.addWindow, actions.addWindowL, actions.addWindowR, actions.addGroup },
				{ actions.moveLeft, actions.moveRight, actions.arrange },
				{ actions.copy, actions.copyRec, actions.cut, actions.paste, actions.relocate },
				{ actions.delete }, { actions.editProps } };
		popupMenu = new JPopupMenu();
		for (int i = 0; i < groups.length; i++) {
			if (i > 0) {
				menu.addSeparator();
				// The same actions fill the menu, the toolbar and the popup, with separators
				// between the five groups.
				toolBar.addSeparator();
				popupMenu.addSeparator();
			}
			for (Action a : groups[i]) {
				menu.add(new JMenuItem(a));
				// Toolbar buttons take no focus, so clicking them leaves keyboard focus on the
				// canvas.
				toolBar.add(a).setFocusable(false);
				popupMenu.add(new JMenuItem(a));
			}
		}
		return actions;
	}

	//----------------------------------------------------------------------------
	// Structure

	/** All windows, each followed by its submenu */
	List<WindowView> allWindows() {
		// Depth-first walk: each window is followed by its whole submenu before its right
		// neighbour, and the first root group comes first.
		ArrayList<WindowView> res = new ArrayList<WindowView>();
		for (GroupView g : roots)
			collect(g, res);
		return res;
	}

	private static void collect(GroupView g, List<WindowView> res) {
		for (WindowView w : g.windows) {
			res.add(w);
			if (w.subGroup != null)
				collect(w.subGroup, res);
		}
	}

	/** A name no window on the canvas has, attached or being built */
	String newName() {
		// Names already taken are read from the canvas children, so windows created but not yet
		// placed in a group also count. If W1 and w2 exist, the result is W3, since the comparison
		// ignores case.
		for (int n = 1;; n++) {
			String s = "W" + n;
			boolean used = false;
			// The cast relies on every canvas child being a WindowView.
			for (java.awt.Component c : canvas.getComponents())
				if (((WindowView) c).name.equalsIgnoreCase(s))
					used = true;
			if (!used)
				return s;
		}
	}

	WindowView newWindow() {
		// The window is put on the canvas but into no group; the caller must insert it, or prune
		// will remove it again.
		WindowView w = new WindowView(this, newName());
		w.title = "Окно";
		canvas.add(w);
		w.updateView();
		return w;
	}

	/** Drops empty submenus and empty extra top-level groups, and keys of removed windows */
	private void prune() {
		// The loop stops above index 0, so the first top-level group stays even when empty.
		for (int i = roots.size() - 1; i > 0; i--)
			if (roots.get(i).windows.isEmpty())
				roots.remove(i);
		// Windows removed from their groups, including everything under them, are no longer
		// reachable here, so the steps below clear their key bindings and canvas components.
		List<WindowView> all = allWindows();
		for (WindowView w : all)
			if (w.subGroup != null && w.subGroup.windows.isEmpty())
				w.subGroup = null;
		for (int i = 0; i < keyWindows.length; i++)
			if (!all.contains(keyWindows[i]))
				keyWindows[i] = null;
		// getComponents returns an array, so removing children inside the loop does not disturb
		// the iteration.
		for (java.awt.Component c : canvas.getComponents())
			if (!all.contains(c))
				canvas.remove(c);
	}

	/** Selected windows in menu order; with recursive, those inside a selected one are left out */
	List<WindowView> topSelected(boolean recursive) {
		ArrayList<WindowView> res = new ArrayList<WindowView>();
		// Walking allWindows gives menu order whatever the click order was. With recursive, a
		// window under a selected ancestor is skipped because it travels inside that ancestor's
		// submenu.
		for (WindowView w : allWindows())
			if (selectedWindows.contains(w) && !(recursive && hasSelectedAncestor(w)))
				res.add(w);
		return res;
	}

	private boolean hasSelectedAncestor(WindowView w) {
		// Follows the chain of parent windows up to a top-level group.
		for (WindowView p = w.group.parent; p != null; p = p.group.parent)
			if (selectedWindows.contains(p))
				return true;
		return false;
	}

	public void createWindow(WindowView anchor, boolean toLeft) {
		GroupView g = anchor != null ? anchor.group : focusedGroup;
		if (g == null)
			return;
		WindowView w = newWindow();
		// With no anchor the window goes to the end of the focused group; otherwise it goes to the
		// anchor's position (left) or the next one (right). For example, with an anchor at
		// position 2 the window lands at 2 or 3.
		g.insert(anchor == null ? g.windows.size() : anchor.position + (toLeft ? 0 : 1), w);
		arrangeWindows();
		focusWindow(w);
		commitAction();
	}

	public void createSubMenu(WindowView parent) {
		// The new submenu starts with one fresh window, which gets the focus.
		GroupView g = new GroupView(parent);
		parent.subGroup = g;
		WindowView w = newWindow();
		g.insert(0, w);
		arrangeWindows();
		focusWindow(w);
		commitAction();
	}

	public void deleteSelected() {
		// Only the top of each selected subtree needs removing; prune then discards the submenus
		// that hang under the removed windows.
		for (WindowView w : selectedWindows)
			w.group.remove(w);
		prune();
		clearFocus();
		arrangeWindows();
	}

	public boolean hasSelection() {
		return !selectedWindows.isEmpty();
	}

	public boolean canInsertWindow() {
		// Requires a loaded program and either a focused group or a focused window to insert into.
		return mainFrame.program != null && (focusedGroup != null || focusedWindow != null);
	}

	public void startRelocation() {
		relocating = true;
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Moves the selected windows (with their submenus) after the target window, or to the end of
	 * the target group. A target inside a moved window is refused.
	 */
	void relocateTo(WindowView target, GroupView targetGroup) {
		relocating = false;
		canvas.setCursor(Cursor.getDefaultCursor());
		GroupView g = target != null ? target.group : targetGroup;
		List<WindowView> moving = topSelected(true);
		// A move into the target itself or into the subtree of a moved window would detach the
		// tree from the roots, so it is refused with a beep.
		for (WindowView m : moving)
			if (m == target || g.isInside(m)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		for (WindowView m : moving)
			m.group.remove(m);
		// The position is read after removal, so it reflects the renumbered group. For example,
		// moving B behind D in [A, B, C, D] leaves [A, C, D] with D at 2, so B goes to 3 and the
		// group becomes [A, C, D, B].
		int pos = target != null ? target.position + 1 : g.windows.size();
		for (WindowView m : moving)
			g.insert(pos++, m);
		prune();
		arrangeWindows();
		commitAction();
	}

	//----------------------------------------------------------------------------
	// Focus and selection

	public void focusWindow(WindowView w) {
		selectedWindows.clear();
		selectedWindows.add(w);
		focusedWindow = w;
		focusedGroup = null;
		updateSelectionView();
		// Scrolls the canvas so the window is in view.
		canvas.scrollRectToVisible(w.getBounds());
	}

	void focusGroup(GroupView g) {
		selectedWindows.clear();
		focusedWindow = null;
		focusedGroup = g;
		updateSelectionView();
	}

	void clearFocus() {
		selectedWindows.clear();
		focusedWindow = null;
		focusedGroup = null;
		updateSelectionView();
	}

	void updateSelectionView() {
		for (WindowView w : allWindows())
			w.updateBorder();
		canvas.repaint();
		// Also refreshes which actions are enabled, since many depend on the selection.
		IdeAction.updateAll();
	}

	void windowPressed(WindowView w, MouseEvent e) {
		canvas.requestFocusInWindow();
		// During relocation the click only picks the target window.
		if (relocating) {
			relocateTo(w, null);
			return;
		}
		// Ctrl toggles the window in the selection; when the focused window is removed, focus
		// moves to the first remaining one.
		if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
			if (selectedWindows.remove(w)) {
				if (focusedWindow == w)
					focusedWindow = selectedWindows.isEmpty() ? null : selectedWindows.get(0);
			} else {
				selectedWindows.add(w);
				focusedWindow = w;
			}
			focusedGroup = null;
			updateSelectionView();
		} else if (!e.isPopupTrigger() || !selectedWindows.contains(w)) {
			focusWindow(w);
		}
		// Button 3 is also checked because the popup trigger may come with the release rather than
		// the press.
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		else if (e.getClickCount() == 2)
			actions.editProps.actionPerformed(null);
	}

	GroupView groupAt(int x, int y) {
		// Submenu frames are tested before top-level groups, and the first frame containing the
		// point wins.
		for (WindowView w : allWindows())
			if (w.subGroup != null && w.subGroup.bounds.contains(x, y))
				return w.subGroup;
		for (GroupView g : roots)
			if (g.bounds.contains(x, y))
				return g;
		return null;
	}

	@Override
	public void titleClicked() {
		canvas.requestFocusInWindow();
	}

	@Override
	public void initFocus() {
		canvas.requestFocusInWindow();
	}

	//----------------------------------------------------------------------------
	// Layout and drawing

	public void arrangeWindows() {
		// Top-level groups are placed left to right along the top margin, each starting GAP_X
		// after the previous one's right edge including its submenus.
		int x = MARGIN, bottom = 0;
		for (GroupView g : roots) {
			x = layoutGroup(g, x, MARGIN) + GAP_X;
		}
		// The canvas height comes from the lowest window or frame, so the scroll pane covers the
		// deepest submenu.
		for (WindowView w : allWindows())
			bottom = Math.max(bottom, w.getY() + w.getHeight());
		for (GroupView g : roots)
			bottom = Math.max(bottom, g.bounds.y + g.bounds.height);
		canvas.setPreferredSize(new Dimension(x + MARGIN, bottom + PAD + MARGIN));
		canvas.revalidate();
		canvas.repaint();
	}

	/** Places the group's frame at x, y and returns the right edge of the group with submenus */
	private int layoutGroup(GroupView g, int x, int y) {
		Dimension d = WindowView.cellSize();
		// Worked example with a 100x40 cell at x = y = 10: the first window goes to (16, 16), its
		// right edge is 116 and the next window starts at 132. A one-window frame spans x 10 to
		// 122 with height 52, and a submenu starts at y = 10 + 40 + 12 + 28 = 90, under its
		// window's left edge.
		int cx = x + PAD, right = x + d.width + 2 * PAD;
		for (WindowView w : g.windows) {
			w.setBounds(cx, y + PAD, d.width, d.height);
			w.doLayout();
			int r = cx + d.width;
			if (w.subGroup != null)
				r = Math.max(r, layoutGroup(w.subGroup, cx, y + d.height + 2 * PAD + GAP_Y));
			right = Math.max(right, r);
			cx = r + GAP_X;
		}
		// An empty group still gets a frame one cell wide, so groupAt can find it and windows can
		// be added to it.
		int frameRight = g.windows.isEmpty() ? right : cx - GAP_X + PAD;
		g.bounds.setBounds(x, y, frameRight - x, d.height + 2 * PAD);
		return Math.max(right, frameRight);
	}

	void paintGroups(Graphics2D g2, GroupView g) {
		Stroke st = g2.getStroke();
		Rectangle b = g.bounds;
		boolean focused = g == focusedGroup;
		g2.setColor(focused ? SystemColor.textHighlight : Color.GRAY);
		// A solid frame marks a ring (the last window wraps to the first), a dashed one a row
		if (g.cyclic)
			g2.setStroke(new BasicStroke(focused ? 3 : 1));
		else
			g2.setStroke(new BasicStroke(focused ? 3 : 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 
					10, new float[] { 4, 4 }, 0));
		g2.drawRoundRect(b.x, b.y, b.width, b.height, 8, 8);
		g2.setStroke(st);
		g2.setColor(Color.GRAY);
		for (WindowView w : g.windows) {
			if (w.subGroup != null) {
				// An arrow runs from the bottom centre of the window to the top of its submenu
				// frame, ending in a triangle 8 pixels wide and 6 high; the submenu is then drawn
				// the same way.
				int cx = w.getX() + w.getWidth() / 2;
				g2.drawLine(cx, w.getY() + w.getHeight(), cx, w.subGroup.bounds.y);
				g2.fillPolygon(new int[] { cx - 4, cx + 4, cx }, 
						new int[] { w.subGroup.bounds.y - 6, w.subGroup.bounds.y - 6, w.subGroup.bounds.y }, 3);
				paintGroups(g2, w.subGroup);
			}
		}
	}

	class Canvas extends JPanel {
		private static final long serialVersionUID = 1L;

		Canvas() {
			// No layout manager: window positions come only from layoutGroup.
			super(null);
			setBackground(Color.WHITE);
			setFocusable(true);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();
					GroupView g = groupAt(e.getX(), e.getY());
					// In relocation mode, a click on a group frame appends the selection to that
					// group; a click on empty space cancels relocation.
					if (relocating) {
						if (g != null)
							relocateTo(null, g);
						else {
							relocating = false;
							setCursor(Cursor.getDefaultCursor());
						}
						return;
					}
					if (g != null)
						focusGroup(g);
					else
						clearFocus();
					if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
						popupMenu.show(Canvas.this, e.getX(), e.getY());
					else if (g != null && e.getClickCount() == 2)
						actions.editProps.actionPerformed(null);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			for (GroupView gv : roots)
				paintGroups((Graphics2D) g, gv);
		}
	}

	/**
	 * Writes an image of the whole menu (the windows without selection marks).
	 */
	public void exportImage(File file, String format) throws IOException {
		arrangeWindows();
		// Selection and focus are saved and cleared so the borders are drawn unselected, then
		// restored in finally even if drawing fails.
		ArrayList<WindowView> sel = new ArrayList<WindowView>(selectedWindows);
		WindowView fw = focusedWindow;
		GroupView fg = focusedGroup;
		selectedWindows.clear();
		focusedWindow = null;
		focusedGroup = null;
		Dimension d = canvas.getPreferredSize();
		BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, d.width, d.height);
			for (GroupView gv : roots)
				paintGroups(g, gv);
			for (WindowView w : allWindows()) {
				w.updateBorder();
				// Each window is printed into its own clipped area at its canvas position, after
				// its border has been redrawn unselected.
				Graphics wg = g.create(w.getX(), w.getY(), w.getWidth(), w.getHeight());
				w.printAll(wg);
				wg.dispose();
			}
		} finally {
			g.dispose();
			selectedWindows.addAll(sel);
			focusedWindow = fw;
			focusedGroup = fg;
			updateSelectionView();
		}
		// ImageIO returns false when it has no writer for the format, which is turned into an
		// error here.
		if (!ImageIO.write(img, format, file))
			throw new IOException("Unsupported image format: " + format);
	}

	//----------------------------------------------------------------------------
	// Changes

	public void commitAction() {
		markModified();
		// References are rebuilt from scratch every time, so windows that were deleted or changed
		// leave no stale entries.
		updateVarRefs();
		for (WindowView w : allWindows())
			w.updateView();
		updateSelectionView();
	}

	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		ved.clearWindowsRefs();
		for (WindowView w : allWindows()) {
			// The main variable is registered as edited when the window is an edit window; the
			// title and visibility variables are only read.
			if (w.var != null)
				w.var.varDef.addWindowRef(w, w.isEdit());
			if (w.titleVar != null)
				w.titleVar.varDef.addWindowRef(w, false);
			if (w.visible != null)
				w.visible.varDef.addWindowRef(w, false);
		}
		ved.updateTable();
	}

	//----------------------------------------------------------------------------
	// Clipboard

	private JSONObject windowToJson(WindowView w, boolean recursive, List<VariableDef> vars) {
		JSONObject jso = w.saveToJson();
		// Each variable used by the copied windows is collected once, so it can be stored next to
		// them.
		for (VariableRef r : Arrays.asList(w.var, w.titleVar, w.visible))
			if (r != null && !vars.contains(r.varDef))
				vars.add(r.varDef);
		if (recursive && w.subGroup != null) {
			JSONObject sub = new JSONObject();
			// The submenu object keeps its cyclic flag, which defaults to true when read back, the
			// same as a new group.
			sub.put(JSON_CYCLIC, w.subGroup.cyclic);
			JSONArray jsa = new JSONArray();
			for (WindowView s : w.subGroup.windows)
				jsa.put(windowToJson(s, true, vars));
			sub.put(JSON_WINDOWS, jsa);
			jso.put(JSON_SUB, sub);
		}
		return jso;
	}

	private List<WindowView> windowsFromJson(JSONArray jsa, VariablesEditor ved) {
		ArrayList<WindowView> res = new ArrayList<WindowView>();
		for (int i = 0; i < jsa.length(); i++) {
			JSONObject jso = jsa.getJSONObject(i);
			// Every window gets a fresh unique name and a canvas slot before its saved data is
			// loaded; the caller places the top windows, and submenus are filled here.
			WindowView w = newWindow();
			w.loadFromJson(jso, mainFrame.program, ved);
			JSONObject sub = jso.optJSONObject(JSON_SUB);
			if (sub != null) {
				GroupView g = new GroupView(w);
				g.cyclic = sub.optBoolean(JSON_CYCLIC, true);
				w.subGroup = g;
				for (WindowView s : windowsFromJson(sub.getJSONArray(JSON_WINDOWS), ved))
					g.insert(g.windows.size(), s);
			}
			res.add(w);
		}
		return res;
	}

	public void copyToClipboard(boolean cut, boolean recursive) {
		JSONObject json = new JSONObject();
		ArrayList<VariableDef> vars = new ArrayList<VariableDef>();
		JSONArray jsa = new JSONArray();
		for (WindowView w : topSelected(recursive))
			jsa.put(windowToJson(w, recursive, vars));
		// The result holds the window array plus the variable definitions they use, stored by the
		// variables editor.
		VariablesEditor.saveToJson(json, vars);
		json.put(JSON_WINDOWS, jsa);
		ClipboardUtils.putData(json, ClipboardUtils.TYPE_WINDOWS);
		// Cut copies first, then deletes the same selection.
		if (cut) {
			deleteSelected();
			commitAction();
		}
	}

	/**
	 * Inserts the clipboard windows after the focused window or at the end of the focused group.
	 * Variables not in the program are mapped or created through VarsMapDialog.
	 */
	public void pasteFromClipboard() {
		JSONObject json = ClipboardUtils.getData(ClipboardUtils.TYPE_WINDOWS);
		GroupView g = focusedWindow != null ? focusedWindow.group : focusedGroup;
		if (json == null || g == null)
			return;
		VariablesEditor ved = mainFrame.getVarsEditor();
		try {
			Map<String, String> varSubst = new HashMap<String, String>();
			// A false result ends the paste with nothing changed; otherwise varSubst holds the
			// variable renames, which apply while the windows are loaded.
			if (!ved.loadFromClipboard(json, false, false, varSubst))
				return;
			List<WindowView> list;
			ved.setVarMap(varSubst);
			try {
				list = windowsFromJson(json.getJSONArray(JSON_WINDOWS), ved);
			} finally {
				// The map is cleared even if loading fails, so later loads do not pick up stale
				// renames.
				ved.setVarMap(null);
			}
			// Pasted windows go right after the focused window, or at the end of the focused
			// group.
			int pos = focusedWindow != null ? focusedWindow.position + 1 : g.windows.size();
			for (WindowView w : list)
				g.insert(pos++, w);
			arrangeWindows();
			if (!list.isEmpty()) {
				focusWindow(list.get(0));
				// All pasted windows end up selected, with the first one focused.
				selectedWindows.addAll(list.subList(1, list.size()));
			}
			commitAction();
		} catch (Throwable e) {
			Utils.ProcessException(e, false);
			JOptionPane.showMessageDialog(mainFrame, e.getClass().getSimpleName() + ": " + e.getMessage(), 
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	//----------------------------------------------------------------------------
	// Program

	@Override
	public void clear() {
		roots.clear();
		canvas.removeAll();
		Arrays.fill(keyWindows, null);
		relocating = false;
		canvas.setCursor(Cursor.getDefaultCursor());
		selectedWindows.clear();
		focusedWindow = null;
		focusedGroup = null;
		// Leaves one empty top-level group, which every other path relies on as roots[0].
		roots.add(new GroupView(null));
		arrangeWindows();
	}

	@Override
	public void initNewProgram() {
		clear();
		// Focusing the empty group enables window insertion, which needs a focused group or
		// window.
		focusGroup(roots.get(0));
		updateVarRefs();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		clear();
		Program prg = mainFrame.program;
		// A key mapped to null marks a window as claimed but not yet given a view; keys are
		// compared by identity.
		IdentityHashMap<Window, WindowView> views = new IdentityHashMap<Window, WindowView>();
		// clear added an empty group, which is dropped here so the first window's group becomes
		// roots[0].
		roots.clear();
		if (prg.firstWindow != null)
			roots.add(loadGroup(prg.firstWindow, null, views));
		else
			roots.add(new GroupView(null));
		// Any window not reachable from the first window's group or from earlier groups starts a
		// further top-level group.
		for (Window w : prg.Windows.values())
			if (!views.containsKey(w))
				roots.add(loadGroup(w, null, views));
		for (int i = 0; i < keyWindows.length; i++)
			keyWindows[i] = prg.keyWindows[i] != null ? views.get(prg.keyWindows[i]) : null;
		arrangeWindows();
		updateVarRefs();
		markSavedToDisk();
	}

	/**
	 * Builds the group entered at s: the windows to the right of s up to a self link, a window
	 * already seen, or s again (a ring); a row that is not a ring also takes the windows to the
	 * left of s. Then the submenus of its windows.
	 */
	private GroupView loadGroup(Window s, WindowView parent, Map<Window, WindowView> views) {
		Program prg = mainFrame.program;
		VariablesEditor ved = mainFrame.getVarsEditor();
		GroupView g = new GroupView(parent);
		ArrayList<Window> row = new ArrayList<Window>();
		row.add(s);
		views.put(s, null);
		Window w = s;
		// Walks right until there is no link, a self link, or a window already claimed by this or
		// another group.
		while (neighbour(w, true) != null && neighbour(w, true) != w && !views.containsKey(neighbour(w, true))) {
			w = neighbour(w, true);
			row.add(w);
			views.put(w, null);
		}
		// The row is a ring only when it has more than one window and the last one links back to
		// s. For A, B, C with C linking right to A, the row is [A, B, C] and cyclic.
		boolean ring = row.size() > 1 && neighbour(w, true) == s;
		if (!ring) {
			// Not a ring: windows to the left of s are prepended. Starting at B in A, B, C gives
			// [B, C] going right, then [A, B, C].
			for (w = s; neighbour(w, false) != null && neighbour(w, false) != w && !views.containsKey(neighbour(w, false));) {
				w = neighbour(w, false);
				row.add(0, w);
				views.put(w, null);
			}
		}
		// A single window counts as cyclic; updateProgram later drops its links to itself.
		g.cyclic = ring || row.size() == 1;
		for (Window cw : row) {
			WindowView wv = new WindowView(this, cw.Name);
			canvas.add(wv);
			wv.load(cw, prg, ved);
			views.put(cw, wv);
			g.insert(g.windows.size(), wv);
		}
		// Views for the whole row exist before any submenu is followed, so a down link back into
		// this row is already claimed and makes no submenu.
		for (Window cw : row) {
			if (WindowView.canHaveSubMenu(cw.type) && cw.downLink != null && cw.downLink != cw 
					&& !views.containsKey(cw.downLink)) {
				WindowView wv = views.get(cw);
				wv.subGroup = loadGroup(cw.downLink, wv, views);
			}
		}
		return g;
	}

	/**
	 * The right or left neighbour of w. A tableEdit window keeps no left/right links (its record
	 * and source block have only the up link), so its neighbour is the window that links to it.
	 */
	private Window neighbour(Window w, boolean right) {
		Window n = right ? w.rightLink : w.leftLink;
		// The first window found whose opposite link points at w is used as its neighbour.
		if (w.type == Window.WindowType.TABLEEDIT && (n == null || n == w))
			for (Window x : mainFrame.program.Windows.values())
				if (x != w && (right ? x.leftLink : x.rightLink) == w)
					return x;
		return n;
	}

	/**
	 * Builds the compiled windows in menu order (the first one becomes the program's first
	 * window), their string lists, links and keys. Links are set by name, for resolveLinks.
	 */
	@Override
	public void updateProgram(JSONObject json) throws Exception {
		Program prg = mainFrame.program;
		HashMap<WindowView, Window> map = new HashMap<WindowView, Window>();
		List<WindowView> all = allWindows();
		// Compiles in allWindows order: the first root group first and each submenu right after
		// its parent.
		for (WindowView wv : all) {
			Window w = wv.compile(prg);
			prg.registerWindow(w);
			map.put(wv, w);
		}
		for (WindowView wv : all) {
			Window w = map.get(wv);
			GroupView g = wv.group;
			WindowView l = wv.getLeftLink(), r = wv.getRightLink(), d = wv.getDownLink();
			// A cyclic group fills a missing left link with its last window and a missing right
			// link with its first. In a one-window group both point to the window itself and are
			// written as null.
			if (g.cyclic) {
				if (l == null)
					l = g.windows.get(g.windows.size() - 1);
				if (r == null)
					r = g.windows.get(0);
			}
			// Only the parent window's name is stored; the link objects are resolved later from
			// these names.
			w.upStr = g.parent != null ? g.parent.name : null;
			w.downStr = d != null ? d.name : null;
			w.leftStr = l != null && l != wv ? l.name : null;
			w.rightStr = r != null && r != wv ? r.name : null;
		}
		for (int i = 0; i < keyWindows.length; i++)
			prg.keyWindows[i] = keyWindows[i] != null ? map.get(keyWindows[i]) : null;
	}

	@Override
	public void saveProps() {
	}

	@Override
	public void updateVarList() {
		// Window views may show variable names, so they are refreshed when the variable list
		// changes.
		for (WindowView w : allWindows())
			w.updateView();
	}
}
