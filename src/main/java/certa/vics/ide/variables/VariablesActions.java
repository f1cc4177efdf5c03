/*
 * Groups the variable table's commands as IdeAction subclasses that forward to the VariablesEditor
 * given to the constructor. The action classes are inner classes, so each one reaches the
 * enclosing bundle's editor field. The public fields at the end create one instance per command,
 * each with a label, icon, tooltip and key stroke. Copy serves both copy and cut through a flag,
 * and the canExec overrides tie Copy, Delete and EditProps to the editor's selection.
 */
package certa.vics.ide.variables;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Actions of the variables table. The editor is set after the action fields are built, so the
 * actions read it only when run or updated.
 */
public class VariablesActions extends ActionsBundle {
	final VariablesEditor editor;

	public VariablesActions(VariablesEditor editor) {
		// Field initializers run after super returns and before the next line, so the action
		// fields below already exist when editor is assigned.
		super(editor);
		this.editor = editor;
	}

	public class Add extends IdeAction {
		private static final long serialVersionUID = 1L;

		public Add(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The new variable joins the list only when its dialog is accepted.
			VariableDef vd = editor.createVariable();
			// The dialog edits vd, starting at the name column; a false result drops vd, so
			// nothing is added, committed or notified.
			if (VariablePropsDialog.showDialog(vd, VariablesEditor.COL_NAME, true)) {
				editor.addVariable(vd);
				editor.commitAction(false);
				editor.notifyChanged();
			}
		}
	}

	public class Copy extends IdeAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Passed unchanged to copyToClipboard; the cut field sets it true and copy sets it false.
		 */
		final boolean cut;

		public Copy(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean cut) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
		}

		@Override
		protected boolean canExec() {
			return editor.hasSelection();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.copyToClipboard(cut);
		}
	}

	public class Paste extends IdeAction {
		private static final long serialVersionUID = 1L;

		public Paste(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.pasteFromClipboard();
		}
	}

	public class Delete extends IdeAction {
		private static final long serialVersionUID = 1L;

		public Delete(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		protected boolean canExec() {
			VariableDef vd = editor.getSelectedVariable();
			// The null check comes first because with no selection there is nothing to delete; a
			// selected system variable also keeps the action disabled.
			return vd != null && !vd.isSystem();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.deleteSelected();
		}
	}

	public class EditProps extends IdeAction {
		private static final long serialVersionUID = 1L;

		public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		protected boolean canExec() {
			return editor.hasSelection();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			VariableDef vd = editor.getSelectedVariable();
			// Checked again here, since canExec only asks hasSelection.
			if (vd != null)
				editor.editProperties(vd);
		}
	}

	/**
	 * Mnemonic 0 and a null accelerator, so Add has no keyboard shortcut.
	 */
	public final IdeAction add = new Add(this, "Добавить", "add_item.png", "Добавить новую переменную", 0, null);
	public final IdeAction copy = new Copy(this, "Копировать", "copy.png", "Копировать в буфер обмена", 0,
			KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), false);
	/**
	 * Same Copy class as copy, differing only in Ctrl+X and the true cut flag.
	 */
	public final IdeAction cut = new Copy(this, "Вырезать", "cut.png", "Вырезать в буфер обмена", 0,
			KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), true);
	public final IdeAction paste = new Paste(this, "Вставить", "paste.png", "Вставить из буфера обмена", 0,
			KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
	public final IdeAction delete = new Delete(this, "Удалить", "delete.png", "Удалить переменную", 0,
			KeyStroke.getKeyStroke("DELETE"));
	public final IdeAction editProps = new EditProps(this, "Свойства", "props.png", "Редактировать свойства переменной", 0,
			KeyStroke.getKeyStroke("ENTER"));
}
