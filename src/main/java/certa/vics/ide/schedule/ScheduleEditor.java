/*
 * Hosts twelve schedule tables, one per tab numbered 1 to 12, and links them to the program model
 * and the variables editor. Loading or starting a program fills each tab from the matching
 * Schedules item and re-registers the variable references. updateProgram replaces every Schedule
 * and compiles each tab into it. Selection and focus queries go through the currently selected
 * tab, and switching tabs refreshes the variable lists that tab offers.
 */
package certa.vics.ide.schedule;

import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONObject;

public class ScheduleEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	JPopupMenu popupMenu;
	ScheduleActions actions;

	protected final MainFrame mainFrame;

	/**
	 * Index i holds the tab whose number is i+1; getVarList and isCorrect rely on that mapping.
	 */
	final ScheduleTableView[] tabs = new ScheduleTableView[12];

	JTabbedPane tabbedPane;
	ArrayList<VariableRef> varList;
	ArrayList<VariableRef> enableList;

	public ScheduleEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Расписание");
		this.mainFrame = mainFrame;
		tabbedPane = new JTabbedPane();
		for (int i = 0; i < 12; i++) {
			ScheduleTableView t = new ScheduleTableView(this, i + 1);
			tabbedPane.addTab(t.getTitle(), null, t, null);
			tabs[i] = t;
		}
		loadProps();
		add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				initFocus();
			}
		});
		tabbedPane.addMouseListener(focuser);
	}

	@Override
	protected ActionsBundle createActions() {
		actions = new ScheduleActions(this);
		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(actions.editProps));
		popupMenu.addSeparator();
		popupMenu.add(new JMenuItem(actions.clearEvents));
		menu.add(new JMenuItem(actions.editProps));
		menu.add(new JMenuItem(actions.clearEvents));
		return actions;
	}

	ScheduleTableView activeTable() {
		int i = tabbedPane.getSelectedIndex();
		// getSelectedIndex is -1 when no tab is selected, which gives null here and in
		// getSelectedCells.
		if (i >= 0)
			return tabs[i];
		return null;
	}

	List<ScheduleCell> getSelectedCells() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0)
			return tabs[i].getSelectedCells();
		return null;
	}

	@Override
	public void titleClicked() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0)
			tabs[i].table.requestFocusInWindow();
	}

	@Override
	public void initFocus() {
		int i = tabbedPane.getSelectedIndex();
		if (i >= 0) {
			ScheduleTableView t = tabs[i];
			t.table.requestFocusInWindow();
			// The variable lists are rebuilt on each focus so the newly shown tab offers the
			// current variables.
			refreshVarLists();
			t.updateVarList(varList, enableList);
		}
	}

	@Override
	public void clear() {
		for (ScheduleTableView t : tabs)
			t.loadData(null, null);
	}

	@Override
	public void markSavedToDisk() {
		// Also clears each tab's modified flag, which cell edits set through markModified.
		super.markSavedToDisk();
		for (ScheduleTableView t : tabs)
			t.isModified = false;
	}

	private void buildLists() {
		ScheduleBlock sb = mainFrame.program.Schedules;
		VariablesEditor ved = mainFrame.getVarsEditor();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].loadData(sb.items[i], ved);
		}
	}

	@Override
	public void initNewProgram() {
		buildLists();
		updateVarRefs();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		buildLists();
		updateVarRefs();
		// Freshly loaded data matches the file, so the modified flags are cleared.
		markSavedToDisk();
	}

	public VariableRef[] getVarList() {
		VariableRef[] vl = new VariableRef[12];
		for (ScheduleTableView t : tabs)
			vl[t.number - 1] = t.var;
		return vl;
	}

	@Override
	public void updateProgram(JSONObject json) throws SyntaxError {
		ScheduleBlock sb = mainFrame.program.Schedules;
		for (ScheduleTableView t : tabs) {
			int n = t.number;
			// Each Schedule is created anew before compiling. A SyntaxError from compileData ends
			// the loop and leaves the items of later tabs as they were.
			sb.items[n - 1] = new Schedule(n);
			t.compileData(sb.items[n - 1], mainFrame.program);
		}
	}

	private void loadProps() {
	}

	@Override
	public void saveProps() {
	}

	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		// All schedule references are dropped first, so each rebuild reflects only the current
		// tabs. The flag passed is true for a tab's var and false for its varEnable.
		ved.clearScheduleRefs();
		for (ScheduleTableView t : tabs) {
			if (t.var != null) {
				t.var.varDef.addScheduleRef(t, true);
			}
			if (t.varEnable != null) {
				t.varEnable.varDef.addScheduleRef(t, false);
			}
		}
		ved.updateTable();
	}

	void refreshVarLists() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		// Without a variables editor, both lists are left empty and have no leading null.
		if (ved == null) {
			varList = new ArrayList<VariableRef>(0);
			enableList = new ArrayList<VariableRef>(0);
			return;
		}
		enableList = ved.getAllVariables(true, 1);
		// Each list gets a null entry at index 0, ahead of the variables.
		enableList.add(0, null);
		varList = ved.getAllVariables(true, 0);
		Iterator<VariableRef> it = varList.iterator();
		// The main list keeps only writable variables; the enable list, fetched with argument 1,
		// is not filtered.
		while (it.hasNext())
			if (!it.next().isWritable())
				it.remove();
		varList.add(0, null);
	}

	@Override
	public void updateVarList() {
		refreshVarLists();
		for (ScheduleTableView t : tabs)
			t.updateVarList(varList, enableList);
	}

	public boolean isCorrect(int schedule) {
		int i = schedule - 1;
		// schedule is 1-based, so 0 or 13 give false, as does a tab with no variable set.
		return (i >= 0 && i < tabs.length) && tabs[schedule - 1].var != null;
	}

}
