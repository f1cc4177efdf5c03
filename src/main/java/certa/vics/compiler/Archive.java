package certa.vics.compiler;

import java.util.ArrayList;

/**
 * Event archive: a bool variable and two 8-character display lines per event. The row index is
 * the event code.
 */
public class Archive {
	private static class Item {
		String varStr;
		Variable var;
		final WindowString s1, s2;

		Item(String varStr, Variable var, WindowString s1, WindowString s2) {
			this.varStr = varStr;
			this.var = var;
			this.s1 = s1;
			this.s2 = s2;
		}
	}

	private final ArrayList<Item> items = new ArrayList<Item>();
	public int startAddressFlash;

	public void clear() {
		items.clear();
	}

	public void add(String varFullName, WindowString s1, WindowString s2) {
		items.add(new Item(varFullName, null, s1, s2));
	}

	public void addCompiled(Variable var, WindowString s1, WindowString s2) {
		items.add(new Item(null, var, s1, s2));
	}

	public void resolve(Program prg) throws SyntaxError {
		for (Item it : items) {
			if (it.var == null && it.varStr != null)
				it.var = prg.locateVar(it.varStr);
			it.varStr = null;
			if (it.var != null && it.var.type != Variable.TYPE_BOOL)
				throw new SyntaxError("Archive variable must be boolean (" + it.var.fullName() + ")");
		}
	}

	public int size() {
		return items.size();
	}

	public Variable getVar(int i) {
		return items.get(i).var;
	}

	public WindowString getString1(int i) {
		return items.get(i).s1;
	}

	public WindowString getString2(int i) {
		return items.get(i).s2;
	}

	/**
	 * The string table: line 1 then line 2 of every event.
	 */
	public int getFlashSize() {
		int size = 0;
		for (Item it : items)
			size += it.s1.Bytes.length + it.s2.Bytes.length;
		return size;
	}

	public int compileData(byte[] buf, int offset, Program prg) {
		for (Item it : items) {
			offset = Program.fillBytes(it.s1.Bytes, buf, offset);
			offset = Program.fillBytes(it.s2.Bytes, buf, offset);
		}
		return offset;
	}

	/**
	 * The Archive command for generated code: every event's variable (defZero for an empty row),
	 * then one RAM state variable per event, named by its index.
	 */
	public void compileCode(ArrayList<String> code, Variable defZero, Program prg) throws SyntaxError {
		if (!prg.hasArchive() || items.isEmpty())
			return;
		StringBuilder vars = new StringBuilder(), states = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			Variable v = items.get(i).var;
			vars.append(' ').append((v != null ? v : defZero).fullName());
			states.append(' ').append(prg.RamVars.createSimpleVar("__bArchiveTmp" + i, Variable.TYPE_BOOL, false, -1).fullName());
		}
		code.add("# ARCHIVE");
		code.add("Archive " + items.size() + vars + states);
	}
}
