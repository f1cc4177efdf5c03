/*
 * Defines the two commands of the schedule editor, and each is enabled only while the current tab
 * has at least one selected cell. Edit opens the cell dialog for the first selected cell and, on
 * success, copies its time and value to every other selected cell. Clear resets all selected
 * cells.
 */
package certa.vics.ide.schedule;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.KeyStroke;

public class ScheduleActions extends ActionsBundle {

	final ScheduleEditor editor;

	public ScheduleActions(ScheduleEditor editor) {
		super(editor);
		this.editor = editor;
	}

	public final IdeAction editProps = new EditProps(this,
			"Изменить", "props.png", "Редактировать свойства события", 0,
			KeyStroke.getKeyStroke("ENTER"));

	public class EditProps extends IdeAction {
		public EditProps(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		protected boolean canExec() {
			final List<ScheduleCell> cells = editor.getSelectedCells();
			return cells != null && cells.size() > 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ScheduleTableView t;
			// The active table rebuilds its selection list before it is read, so the cells acted
			// on match the table's current selection.
			editor.activeTable().updateSelList();
			final List<ScheduleCell> cells = editor.getSelectedCells();
			if (cells != null && cells.size() > 0) {
				final ScheduleCell c0 = cells.get(0);
				t = editor.activeTable();
				// The dialog opens over the focused cell, at the table's screen origin plus the
				// cell rectangle: an origin of (200,150) and a cell at (80,40) give (280,190).
				final Point p0 = t.table.getLocationOnScreen();
				final Rectangle r = t.table.getCellRect(t.focusedRow,
						t.focusedCol, false);
				boolean result = ScheduleCellEditor.showDialog(c0, p0.x + r.x,
						p0.y + r.y);
				if (result && cells.size() > 1) {
					for (int i = 1; i < cells.size(); i++) {
						// update marks the table modified only for a cell that was empty or whose
						// time or value actually changes.
						cells.get(i).update(c0.hour, c0.minute, c0.value);
					}
				}
			}
		}
	}

	public final IdeAction clearEvents = new ClearEvents(this,
			"Очистить", "delete.png", "Удалить выделенные события", 0, null);

	public class ClearEvents extends IdeAction {
		public ClearEvents(ActionsBundle bundle, String text, String image,
				String desc, int mnemonic, KeyStroke accelerator) {
			super(bundle, text, image, desc, mnemonic, accelerator);
		}

		private static final long serialVersionUID = 1L;

		protected boolean canExec() {
			final List<ScheduleCell> cells = editor.getSelectedCells();
			return cells != null && cells.size() > 0;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editor.activeTable().updateSelList();
			final List<ScheduleCell> cells = editor.getSelectedCells();
			if (cells != null)
				for (ScheduleCell c : cells) {
					// clear does not mark the table itself, so only cells that held an event count
					// as a modification.
					if (!c.empty)
						c.table.markModified();
					c.clear();
				}
		}

	}

}
