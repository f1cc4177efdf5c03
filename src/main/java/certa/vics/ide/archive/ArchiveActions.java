/*
 * Holds the archive editor's single action, which edits the LCD message of the selected row.
 * Editing is allowed only when a selected row has a variable, and the row is marked modified only
 * when editLcdText returns true.
 */
package certa.vics.ide.archive;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class ArchiveActions extends ActionsBundle {

	final ArchiveEditor editor;

	public ArchiveActions(ArchiveEditor editor) {
		super(editor);
		this.editor = editor;
	}

	public final IdeAction editText = new EditText(this,
			"Изменить сообщение", "props.png", "Редактировать текст сообщения", 0,
			KeyStroke.getKeyStroke("ENTER"));

	public class EditText extends IdeAction {
		private static final long serialVersionUID = 1L;

		public EditText(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		protected boolean canExec() {
			// The view is built after the actions, in the editor's constructor.
			if (editor.view == null)
				return false;
			ArchiveItemView ai = editor.view.getSelectedItem();
			// A row without a variable is an empty event code, so there is no message to edit.
			return ai != null && ai.var != null;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ArchiveTableView view = editor.view;
			ArchiveItemView ai = view.getSelectedItem();
			if (ai != null && view.editLcdText(ai))
				view.markModifiedRow(view.getSelectedIndex());
		}
	}
}
