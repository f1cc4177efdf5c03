/*
 * Shows the archive as a table view and keeps it in step with the main frame's program. Loading
 * fills the view from the program and the variables editor, updating compiles the view back into
 * the program, and clear empties it. After each load the archive references of the variable
 * definitions are rebuilt, so the variables table shows which variables the archive uses.
 */
package certa.vics.ide.archive;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.json.JSONObject;

/**
 * The archive editor: 50 event codes, each with a bool variable and a two-line LCD message.
 */
public class ArchiveEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	ArchiveActions actions;
	ArchiveTableView view;

	protected final MainFrame mainFrame;

	public ArchiveEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Архив");
		this.mainFrame = mainFrame;
		view = new ArchiveTableView(this);
		add(view, BorderLayout.CENTER);
		IdeUtils.bindActions(view.table, actions);
		menu.add(new JMenuItem(actions.editText));
		toolBar.add(actions.editText).setFocusable(false);
	}

	@Override
	protected ActionsBundle createActions() {
		return actions = new ArchiveActions(this);
	}

	@Override
	public void titleClicked() {
		initFocus();
	}

	@Override
	public void initFocus() {
		view.table.requestFocusInWindow();
	}

	@Override
	public void initNewProgram() {
		view.load(mainFrame.program, mainFrame.getVarsEditor());
		updateVarRefs();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		view.load(mainFrame.program, mainFrame.getVarsEditor());
		updateVarRefs();
		// Loading from disk clears the modified flags, while initNewProgram leaves them unchanged.
		markSavedToDisk();
	}

	@Override
	public void updateProgram(JSONObject json) throws Exception {
		view.compile(mainFrame.program);
	}

	@Override
	public void clear() {
		view.load(null, null);
	}

	@Override
	public void markSavedToDisk() {
		super.markSavedToDisk();
		view.isModified = false;
	}

	@Override
	public void saveProps() {
		view.saveProps();
	}

	@Override
	public void updateVarList() {
		view.updateVarList(mainFrame.getVarsEditor());
	}

	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		// References are cleared first and then recounted from every non-empty row, so a variable
		// used in several rows gets one addArchiveRef per row.
		ved.clearArchiveRefs();
		for (ArchiveItemView ai : view.list)
			if (ai != null && ai.var != null)
				ai.var.varDef.addArchiveRef();
		ved.updateTable();
	}
}
