package certa.vics.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * One compiled command: opcode word followed by its operands.
 */
public class Command {
	public final CommandDef cmdDef;
	public final List<Argument> Args = new ArrayList<Argument>();
	/**
	 * 1-based line in the code text.
	 */
	public final int srcLine;
	/**
	 * Byte offset in its code block.
	 */
	public final int offset;

	public Command(CommandDef cmdDef, int srcLine, int offset) {
		this.cmdDef = cmdDef;
		this.srcLine = srcLine;
		this.offset = offset;
	}

	public void addNumArg(ArgumentDef def, int value, boolean hidden) {
		Args.add(new Argument(hidden ? 5 : 1, value, def));
	}

	public void addLabelArg(ArgumentDef def, String label) {
		Args.add(new Argument(3, label, def));
	}

	public void addSubCallArg(ArgumentDef def, String subName) {
		Args.add(new Argument(4, subName, def));
	}

	public void addVarArg(ArgumentDef def, Variable var) {
		Args.add(new Argument(2, var, def));
	}

	public int getSize() {
		int size = 2;
		for (Argument a : Args)
			size += a.getSize();
		return size;
	}
}
