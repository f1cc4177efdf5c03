/*
 * Defines the menu and toolbar actions of the menu editor, one inner action class per kind of
 * edit, with each public Action field an instance wired to a label, icon, tooltip and optional
 * keyboard shortcut. Each action's canExec reads the editor's current selection or focus to decide
 * whether it is available. actionPerformed then delegates the work to UiEditor methods. Actions
 * that change the layout follow their edit with commitAction on the editor. The inner classes
 * reach the editor through the enclosing instance's editor field, so all actions of one bundle
 * share that editor's selection, focus and clipboard state.
 */
package certa.vics.ide.ui;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.Main;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Redactor actions bundle.
 */
public class UiActions extends ActionsBundle {
	/**
	 * Editor all actions read and mutate. It is assigned only after super(editor) and after the
	 * field initializers below have built the actions, which is workable because the actions read
	 * it only inside canExec and actionPerformed.
	 */
	final UiEditor editor;
	
	
	//*******************************************************************************************
	// Action references
	//*******************************************************************************************
	
	public final Action moveRight	= new Move(this, "Вправо", "right.png", "Переместить вправо", 
					0, KeyStroke.getKeyStroke("control RIGHT"), true); 
	public final Action moveLeft	= new Move(this, "Влево", "left.png", "Переместить влево", 
					0, KeyStroke.getKeyStroke("control LEFT"), false); 
	
	/**
	 * Plain arrow keys move focus between windows along their links, while Ctrl plus arrow
	 * (moveRight/moveLeft) moves the selected windows.
	 */
	public final Action focusRight	= new Focus(this, "Вправо", null, "Перейти вправо", 
					0, KeyStroke.getKeyStroke("RIGHT"), Focus.GO_RIGHT); 
	public final Action focusLeft	= new Focus(this, "Влево", null, "Перейти влево", 
					0, KeyStroke.getKeyStroke("LEFT"), Focus.GO_LEFT); 
	public final Action focusUp		= new Focus(this, "Вверх", null, "Перейти вверх", 
					0, KeyStroke.getKeyStroke("UP"), Focus.GO_UP); 
	public final Action focusDown	= new Focus(this, "Вниз", null, "Перейти вниз", 
					0, KeyStroke.getKeyStroke("DOWN"), Focus.GO_DOWN); 
	
	public final Action arrange		= new Arrange(this, "Упорядочить", "arrange.png", 
					"Автоматически выстроить все окна", 0, null);
	public final Action delete		= new Delete(this, "Удалить", "delete.png", 
					"Удалить выделенные элементы", 0, KeyStroke.getKeyStroke("DELETE"));
	public final Action editProps	= new EditProps(this, "Свойства", "props.png", 
					"Редактировать свойства выбранного элемента", 0, null);
	
	/**
	 * The two trailing flags are toLeft and toGroup: addWindow targets the focused group, while
	 * addWindowL and addWindowR insert next to the focused window.
	 */
	public final Action addWindow	= new AddWindow(this, "Добавить окно", "add_window.png", 
					"Добавить новое окно в меню", 0, null, false, true); 
	public final Action addWindowL	= new AddWindow(this, "Добавить окно слева", "add_window_l.png", 
					"Добавить новое окно слева от выделенного", 0, null, true, false); 
	public final Action addWindowR	= new AddWindow(this, "Добавить окно справа", "add_window_r.png", 
					"Добавить новое окно справа от выделенного", 0, null, false, false); 
	public final Action addGroup	= new AddGroup(this, "Добавить подменю", "add_group.png", 
					"Добавить вложенное меню", 0, null); 
	
	/**
	 * The trailing flags are cut and recursive; cut passes recursive as true, so a cut always
	 * includes nested windows.
	 */
	public final Action copy	= new Copy(this, "Копировать", "copy.png", 
					"Копировать в буфер обмена", 0, 
					KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), false, false); 
	public final Action copyRec	= new Copy(this, "Копировать полностью", "copy_rec.png", 
					"Копировать в буфер, включая вложенные окна", 0, 
					KeyStroke.getKeyStroke(KeyEvent.VK_C, 
					InputEvent.CTRL_MASK | InputEvent.ALT_MASK), false, true);
	public final Action cut		= new Copy(this, "Вырезать", "cut.png", 
					"Вырезать в буфер обмена", 0, 
					KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), true, true); 
	public final Action paste	= new Paste(this, "Вставить", "paste.png", 
					"Вставить из буфера обмена", 0, 
					KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)); 
	public final Action relocate	= new Relocate(this, "Перенести", "relocate.png", 
					"Перенести в другое место", 0, null); 
	
	
	
	/**
	 * Preference key, read with a default of true, that controls whether the relocation hint
	 * dialog is shown.
	 */
	static final String PROP_RELOCATE_HINT = "ui.reloc_hint";
	
	
	
	//*******************************************************************************************
	// Action implementations
	//*******************************************************************************************
	
	
	
	public class Move extends IdeAction {
		private static final long serialVersionUID = 1L;
		private final boolean toRight;
		
		public Move(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator, boolean toRight) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.toRight = toRight;
		}
		
		/**
		 * Enabled only for a non-empty selection in which every selected window has a neighbour on
		 * the chosen side, so a single window at the edge disables the move for the whole
		 * selection.
		 */
		public boolean canExec() {
			if (editor.selectedWindows.isEmpty()) {
				return false;
			}
			if (toRight) {
				for (WindowView w : editor.selectedWindows) {
					if (w.getRightLink() == null) {
						return false;
					}
				}
			} else {
				for (WindowView w : editor.selectedWindows) {
					if (w.getLeftLink() == null) {
						return false;
					}
				}
			}
			return true;
		}
		
		public void actionPerformed(ActionEvent e) {
			if (editor.selectedWindows.isEmpty()) {
				return;
			}
			// When moving right the selection is sorted by descending position, and when moving
			// left by ascending position, so the window nearest the target edge moves first. For
			// example, selected positions 1 and 2 moving right are processed as 2 then 1. Each
			// window's position is read when its turn comes, after the earlier moves. The sort
			// reorders editor.selectedWindows itself.
			if (toRight) {
				Collections.sort(editor.selectedWindows,
						new Comparator<WindowView>() {
					public int compare(WindowView o1, WindowView o2) {
				        return o2.position - o1.position;
				    }      
				});
				for (WindowView w : editor.selectedWindows) {
					w.getParentGroup().moveRight(w.position);
				}
			} else {
				Collections.sort(editor.selectedWindows,
						new Comparator<WindowView>() {
					public int compare(WindowView o1, WindowView o2) {
				        return o1.position - o2.position;
				    }      
				});
				for (WindowView w : editor.selectedWindows) {
					w.getParentGroup().moveLeft(w.position);
				}
			}
			// Re-layout happens once after all moves, then the change is committed.
			editor.arrangeWindows();
			editor.commitAction();
		}
	}
	
	
	
	public class Focus extends IdeAction {
		private static final long serialVersionUID = 1L;
		public static final int GO_UP = 0;
		public static final int GO_DOWN = 1;
		public static final int GO_LEFT = 2;
		public static final int GO_RIGHT = 3;
		
		private final int dir;
		
		public Focus(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator, int dir) {
				super(bundle, text, image, desc, mnemonic, accelerator);
				this.dir = dir;
		}
		
		/**
		 * Always enabled. A missing focus or a missing neighbour simply makes the action do
		 * nothing.
		 */
		public boolean canExec() {
			return true;
		}
		
		public void actionPerformed(ActionEvent e) {
			WindowView w = editor.focusedWindow;
			if (w != null) {
				WindowView target = null;
				if (dir == GO_UP) {
					target = w.getUpLink();
				} else if (dir == GO_DOWN) {
					target = w.getDownLink();
				} else if (dir == GO_LEFT) {
					target = w.getLeftLink();
				} else if (dir == GO_RIGHT) {
					target = w.getRightLink();
				} else {
					setEnabled(false);
				}
				if (target != null) {
					editor.focusWindow(target);
				}
			}
		}
	}
	
	
	
	public class Arrange extends IdeAction {
		private static final long serialVersionUID = 1L;
		public Arrange(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public void actionPerformed(ActionEvent e) {
			editor.arrangeWindows();
			editor.commitAction();
		}
	}
	
	
	
	public class Delete extends IdeAction {
		private static final long serialVersionUID = 1L;
		public Delete(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() {
			return editor.hasSelection(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			editor.deleteSelected();
			editor.commitAction();
		}
	}
	
	
	
	public class EditProps extends IdeAction {
		private static final long serialVersionUID = 1L;
		public EditProps(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Either a focused group or a focused window enables the action.
		 */
		public boolean canExec() {
			return editor.focusedGroup != null || editor.focusedWindow != null; 
		}
		
		public void actionPerformed(ActionEvent e) {
			if (editor.focusedWindow != null || editor.focusedGroup != null) {
				boolean ok = false;
				// When both a window and a group are focused, the window's dialog wins.
				if (editor.focusedWindow != null) {
					ok = WindowPropsDialog.showDialog(editor.focusedWindow);
				} else {
					ok = GroupPropsDialog.showDialog(editor.focusedGroup);
				}
				// Only a confirmed dialog commits, so a cancelled edit leaves no committed step.
				if (ok) {
					editor.commitAction();
				}
			}
		}
	}
	
	
	
	public class Copy extends IdeAction {
		private static final long serialVersionUID = 1L;
		final boolean cut;
		final boolean recursive;
		
		public Copy(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator, boolean cut, boolean recursive) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
			this.recursive = recursive;
		}
		
		public boolean canExec() {
			return editor.hasSelection(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			editor.copyToClipboard(cut, recursive);
		}
	}
	
	
	
	public class Paste extends IdeAction {
		private static final long serialVersionUID = 1L;
		public Paste(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Paste uses the same availability check as adding a window, canInsertWindow.
		 */
		public boolean canExec() {
			return editor.canInsertWindow(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			editor.pasteFromClipboard();
		}
	}
	
	
	
	public class AddGroup extends IdeAction {
		private static final long serialVersionUID = 1L;
		public AddGroup(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		/**
		 * Requires a focused window that itself allows a nested group; createSubMenu receives that
		 * window.
		 */
		public boolean canExec() {
			return editor.focusedWindow != null && 
					editor.focusedWindow.canInsertGroup(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			editor.createSubMenu(editor.focusedWindow);
		}
	}
	
	
	
	public class AddWindow extends IdeAction {
		private static final long serialVersionUID = 1L;
		final boolean toLeft;
		final boolean toGroup;
		
		public AddWindow(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator, boolean left, boolean group) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.toLeft = left;
			this.toGroup = group;
		}
		
		public boolean canExec() {
			// The toGroup flag must match whether a group is focused. The group variant is enabled
			// only with a focused group, and the left/right variants only without one. The
			// remaining check is canInsertWindow.
			if (toGroup != (editor.focusedGroup != null)) {
				return false;
			}
			return editor.canInsertWindow(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			// The group variant passes null as the anchor window, and toLeft then only matters for
			// the side variants.
			editor.createWindow(toGroup ? null : editor.focusedWindow, toLeft);
		}
	}
	
	
	
	public class Relocate extends IdeAction {
		private static final long serialVersionUID = 1L;
		public Relocate(ActionsBundle bundle, String text, String image, String desc, 
				int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}
		
		public boolean canExec() {
			return editor.hasSelection(); 
		}
		
		public void actionPerformed(ActionEvent e) {
			// Relocation is started before the hint, so the hint describes a mode that is already
			// active.
			editor.startRelocation();
			if (Main.props.getBool(PROP_RELOCATE_HINT, true)) {
				showHintMsg();
			}
		}
		
		private void showHintMsg() {
			JCheckBox checkbox = new JCheckBox("Больше не показывать"); 
			String message = "<html>" +
				"Щелкните на окно, или меню, чтобы перенести туда выделенные элементы," +
				"<br>или щелкните на пустом месте экрана, чтобы отменить действие.</html>"; 
			Object[] params = {message, checkbox};
			JOptionPane.showMessageDialog(editor, params, 
					"Подсказка", JOptionPane.INFORMATION_MESSAGE);
			// Stores the inverse of the checkbox: ticking "don't show again" saves false, so later
			// calls skip showHintMsg.
			Main.props.saveBool(PROP_RELOCATE_HINT, !checkbox.isSelected());
		}
	}
	
	
	
	/**
	 * The editor is passed to ActionsBundle as well as kept here for the inner action classes.
	 */
	public UiActions(UiEditor editor) {
		super(editor);
		this.editor = editor;
	}
}
