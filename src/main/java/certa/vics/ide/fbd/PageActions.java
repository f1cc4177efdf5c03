/*
 * Groups the Swing actions for the FBD editor's page list: add, edit properties, delete, move up
 * or down, and copy, cut and paste pages. Each action's canExec tests the editor's current page
 * index and page count. Adding and moving change editor.pages directly, then refresh pagesModel,
 * reselect the page, mark the editor modified and commit the step. Delete, copy, cut and paste are
 * handed to editor methods.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class PageActions extends ActionsBundle {
	final FbdEditor editor;

	public PageActions(FbdEditor editor) {
		super(editor.pnlPages);
		this.editor = editor;
	}

	public class AddPage extends IdeAction {
		private static final long serialVersionUID = 1L;

		public AddPage(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Any mouse operation in progress is cancelled first, as in the move actions, before
			// the page list changes.
			editor.cancelMouseOperations();
			FbdPage newPage = new FbdPage(editor, "Page");
			// The new page exists only locally until the properties dialog is confirmed. On cancel
			// it is dropped and nothing is marked modified.
			if (PagePropsDialog.showDialog(newPage, editor.pagesScroll, -1, -1)) {
				editor.pages.add(newPage);
				// The model is refreshed before selecting, so the list already holds the new page
				// when setSelectedValue looks for it and scrolls to it.
				editor.pagesModel.update();
				editor.pagesList.setSelectedValue(newPage, true);
				editor.pagesList.requestFocusInWindow();
				editor.markModified();
				editor.commitAction();
			}
		}
	}
	public final Action addPage = new AddPage(this, "Добавить страницу", "add_page.png", "Вставить " +
			"новую страницу", 0, null);

	public class EditProps extends IdeAction {
		private static final long serialVersionUID = 1L;

		public EditProps(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0;
		}

		/**
		 * Lets a caller place the properties dialog at a given screen position. actionPerformed
		 * passes -1, -1.
		 */
		public void perform(int x, int y) {
			FbdPage page = editor.pagesList.getSelectedValue();
			if (page != null && PagePropsDialog.showDialog(page, editor.pagesScroll, x, y)) {
				// A confirmed edit is followed only by a model refresh and commitAction. The page
				// list itself is unchanged.
				editor.pagesModel.update();
				editor.commitAction();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			perform(-1, -1);
		}
	}
	public final EditProps editPage = new EditProps(this, "Свойства", "props.png",
			"Изменить параметры страницы", 0, null);

	public class DeletePage extends IdeAction {
		private static final long serialVersionUID = 1L;

		public DeletePage(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			// Requires at least two pages, so the last remaining page can never be removed through
			// this action.
			return editor.getPageIndex() >= 0 && editor.getPagesCount() > 1;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.deletePage();
		}
	}
	public final Action deletePage = new DeletePage(this, "Удалить", "delete.png", "Удалить " +
			"страницу", 0, KeyStroke.getKeyStroke("DELETE"));

	public class MovePageUp extends IdeAction {
		private static final long serialVersionUID = 1L;

		public MovePageUp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			return editor.getPageIndex() > 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			FbdPage page = editor.pagesList.getSelectedValue();
			// The index is taken again from the selection and rechecked below. With no selection,
			// indexOf gives -1, and the move does nothing then or when the page is already first.
			int i = editor.pages.indexOf(page);
			if (i >= 1) {
				editor.cancelMouseOperations();
				editor.pages.remove(page);
				// Removing and then inserting at i - 1 swaps the page with its predecessor. For
				// example, the page at index 2 moves to 1, and the page that was at 1 moves to 2.
				editor.pages.add(i - 1, page);
				editor.pagesModel.update();
				// The selection follows the moved page, so repeated presses keep moving the same
				// page.
				editor.pagesList.setSelectedIndex(i - 1);
				editor.markModified();
				editor.commitAction();
			}
		}
	}
	public final Action movePageUp = new MovePageUp(this, "Вверх", "up.png", "Переместить выше", 0,
			KeyStroke.getKeyStroke("control UP"));

	public class MovePageDown extends IdeAction {
		private static final long serialVersionUID = 1L;

		public MovePageDown(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0 &&
					editor.getPageIndex() < editor.getPagesCount() - 1;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			FbdPage page = editor.pagesList.getSelectedValue();
			int i = editor.pages.indexOf(page);
			// Guards both ends: no selection gives -1, and the last page has no successor.
			if (i >= 0 && i < editor.pages.size() - 1) {
				editor.cancelMouseOperations();
				editor.pages.remove(page);
				// Example: with 4 pages, moving index 1 removes it and re-inserts it at 2, after
				// the page that followed it.
				editor.pages.add(i + 1, page);
				editor.pagesModel.update();
				editor.pagesList.setSelectedIndex(i + 1);
				editor.markModified();
				editor.commitAction();
			}
		}
	}
	public final Action movePageDown = new MovePageDown(this, "Вниз", "down.png", "Переместить ниже",
			0, KeyStroke.getKeyStroke("control DOWN"));

	public class Copy extends IdeAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Chooses between copying and cutting. The copy and cut actions share this class and
		 * differ only in this flag, their labels and their shortcuts.
		 */
		final boolean cut;

		public Copy(ActionsBundle bundle, String text, String image, String desc, int mnemonic,
		            KeyStroke accelerator, boolean cut) {
			super(bundle, text, image, desc, mnemonic, accelerator);
			this.cut = cut;
		}

		@Override
		public boolean canExec() {
			return editor.getPageIndex() >= 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.copyPagesToClipboard(cut);
		}
	}
	public final Action copy = new Copy(this, "Копировать", "copy.png", "Копировать в буфер обмена",
			0, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), false);
	public final Action cut = new Copy(this, "Вырезать", "cut.png", "Вырезать в буфер обмена",
			0, KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), true);

	public class Paste extends IdeAction {
		private static final long serialVersionUID = 1L;

		public Paste(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		@Override
		public boolean canExec() {
			// Always enabled. Whether the clipboard holds pages is left to
			// pastePagesFromClipboard.
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.pastePagesFromClipboard();
		}
	}
	public final Action paste = new Paste(this, "Вставить", "paste.png", "Вставить из буфера " +
			"обмена", 0, KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
}
