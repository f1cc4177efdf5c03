/*
 * Edits the Modbus register map as four tabbed tables, matched to the compiler's register lists
 * through regs. Tables are filled from the program's Modbus block when a program is loaded or
 * created, and written back into it by updateProgram. After loading, each register bound to a
 * variable is recorded on that variable's definition so the variables editor can show it. The map
 * can also be written out as an HTML page.
 */
package certa.vics.ide.modbus;

import certa.vics.compiler.ModbusBlock;
import certa.vics.compiler.ModbusReg;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONObject;

/**
 * The Modbus register map: four tables, one per register kind; tables[i] holds the compiler's
 * register type i + 1. The row index is the register address.
 */
public class ModbusEditor extends IdeEditor {

	private static final long serialVersionUID = 1L;

	protected final MainFrame mainFrame;
	/**
	 * Index order is fixed: regs(block, i + 1) gives the list of tables[i].
	 */
	final ModbusTableView[] tables;
	JTabbedPane tabbedPane;

	public ModbusEditor(MainFrame mainFrame, JMenu menu) {
		super(menu, "Регистры MODBUS");
		this.mainFrame = mainFrame;
		tables = new ModbusTableView[] {
				new ModbusTableView(this, "Дискретные входы", false, false, "modbus.inputs"),
				new ModbusTableView(this, "Дискретные выходы (coils)", false, true, "modbus.coils"),
				new ModbusTableView(this, "Входные регистры", true, false, "modbus.irs"),
				new ModbusTableView(this, "Регистры хранения", true, true, "modbus.hrs") };
		tabbedPane = new JTabbedPane();
		for (ModbusTableView t : tables)
			tabbedPane.addTab(t.regName, t);
		add(tabbedPane, BorderLayout.CENTER);
		// Switching tabs moves the keyboard focus to the new tab's table.
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				initFocus();
			}
		});
		tabbedPane.addMouseListener(focuser);
	}

	static ArrayList<ModbusReg> regs(ModbusBlock block, int regType) {
		switch (regType) {
		case 1:
			return block.Inputs;
		case 2:
			return block.Coils;
		case 3:
			return block.IRs;
		// Type 4 and any value outside 1..3 give the holding registers.
		default:
			return block.HRs;
		}
	}

	@Override
	protected ActionsBundle createActions() {
		return new ActionsBundle(this);
	}

	@Override
	public void titleClicked() {
		initFocus();
	}

	@Override
	public void initFocus() {
		int i = tabbedPane.getSelectedIndex();
		// -1 means no tab is selected.
		if (i >= 0)
			tables[i].table.requestFocusInWindow();
	}

	private void load() {
		ModbusBlock block = mainFrame.program.Modbus;
		VariablesEditor ved = mainFrame.getVarsEditor();
		for (int i = 0; i < tables.length; i++)
			tables[i].loadRegs(block, regs(block, i + 1), ved);
		// The registers were replaced, so the variable references are rebuilt.
		updateVarRefs();
	}

	@Override
	public void initNewProgram() {
		load();
	}

	@Override
	public void loadProgram(JSONObject json, int version) {
		// The json and version are not read; the tables come from the program already loaded, then
		// count as matching the disk.
		load();
		markSavedToDisk();
	}

	@Override
	public void updateProgram(JSONObject json) throws Exception {
		// Each table writes its registers into the list of its register type.
		for (int i = 0; i < tables.length; i++)
			tables[i].compileRegs(mainFrame.program.Modbus, i + 1);
	}

	@Override
	public void clear() {
		for (ModbusTableView t : tables)
			t.loadRegs(null, null, null);
	}

	@Override
	public void markSavedToDisk() {
		super.markSavedToDisk();
		// Tables keep their own modified flags, cleared along with the editor's.
		for (ModbusTableView t : tables)
			t.isModified = false;
	}

	@Override
	public void saveProps() {
		for (ModbusTableView t : tables)
			t.saveProps();
	}

	@Override
	public void updateVarList() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		for (ModbusTableView t : tables)
			t.updateVarList(ved);
	}

	public void updateVarRefs() {
		VariablesEditor ved = mainFrame.getVarsEditor();
		// Old references are cleared before every bound register is added again with its table's
		// writable flag; updateTable then shows the result.
		ved.clearModbusRefs();
		for (ModbusTableView t : tables)
			for (RegView r : t.list)
				if (r.var != null)
					r.var.varDef.addModbusRef(r, t.isWritable);
		ved.updateTable();
	}

	/**
	 * Writes the register map as an HTML page, one section per table.
	 */
	public void exportText(File f) throws IOException {
		File src = mainFrame.getCurrentFile();
		// Without a current file the title is just MODBUS.
		String title = "MODBUS" + (src != null ? ": " + src.getName() : "");
		// Try-with-resources closes the file even when writing fails, and the UTF-8 encoding
		// matches the declared charset.
		try (PrintWriter pw = new PrintWriter(f, StandardCharsets.UTF_8)) {
			pw.println("<!DOCTYPE html>");
			pw.println("<html><head><meta charset='UTF-8'>");
			pw.println("<title>" + title + "</title>");
			pw.println("<style>table { border-collapse: collapse; } "
					+ "th, td { border: 1px solid #999; padding: 2px 8px; text-align: left; }</style>");
			pw.println("</head><body>");
			pw.println("<h1>" + title + "</h1>");
			for (ModbusTableView t : tables) {
				pw.println("<h2>" + t.regName + "</h2>");
				t.printData(pw, t.isAnalog);
			}
			pw.println("</body></html>");
		}
	}
}
