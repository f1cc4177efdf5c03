/*
 * Collects the commands of one block in order and gives each new command and label the block's
 * current byte size as its offset, so a label must be added exactly between the commands where it
 * points.
 */
package certa.vics.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main program or one subprogram.
 */
public class CodeBlock {
	public final String Name;
	public final List<Command> Items = new ArrayList<Command>();
	/**
	 * Upper-cased label name to byte offset inside the block.
	 */
	public final Map<String, Integer> Labels = new LinkedHashMap<String, Integer>();
	public int startAddress;

	public CodeBlock(String name) {
		Name = name;
	}

	public void clear() {
		Items.clear();
		Labels.clear();
	}

	/**
	 * The offset is taken before the command's operands are added, so it is the byte where the
	 * command starts.
	 */
	public Command addItem(CommandDef def, int srcLine) {
		Command c = new Command(def, srcLine, getSize());
		Items.add(c);
		return c;
	}

	public void addLabel(String name) throws SyntaxError {
		String key = name.toUpperCase();
		if (Labels.containsKey(key))
			throw new SyntaxError("Duplicate label: " + name);
		Labels.put(key, getSize());
	}

	public int getSize() {
		int size = 0;
		for (Command c : Items)
			size += c.getSize();
		return size;
	}
}
