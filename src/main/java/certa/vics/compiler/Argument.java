package certa.vics.compiler;

/**
 * One compiled operand. Type: 1 byte number, 2 variable, 3 label, 4 sub name, 5 hidden word
 * (array length).
 */
public class Argument {
	public final int Type;
	public final Object Value;
	public final ArgumentDef def;

	public Argument(int type, Object value, ArgumentDef def) {
		Type = type;
		Value = value;
		this.def = def;
	}

	public int getSize() {
		return Type == 1 ? 1 : 2;
	}
}
