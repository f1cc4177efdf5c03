package certa.vics.ide.variables;

import certa.vics.compiler.Variable;

/**
 * Reference to a variable definition: the whole variable (index 0 of a scalar), one array
 * element (index 0 and up), or the array size (index -1). Two references are equal when they
 * name the same definition and index.
 */
public class VariableRef {
	public final VariableDef varDef;
	public final int index;

	public VariableRef(VariableDef varDef, int index) {
		this.varDef = varDef;
		this.index = index;
	}

	/** Null-safe equality. */
	public static boolean sameVar(VariableRef a, VariableRef b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The array size is an int. */
	public int type() {
		return index == -1 ? Variable.TYPE_INT : varDef.getValueType();
	}

	/** The array size is a constant. */
	public boolean isWritable() {
		return index != -1 && varDef.isWritable();
	}

	public boolean isWritableInFbd() {
		return index != -1 && varDef.isWritableInFbd();
	}

	public int arraySize() {
		return index == -1 ? 0 : varDef.getArraySize();
	}

	public Variable getCompiledVar() {
		Variable v = varDef.compiledVar;
		if (index == -1)
			return v.arraySizeVar;
		if (v.isArray())
			return v.arrayItems[index];
		return v;
	}

	/** "[i]" for an element, ".size" for the array size, nothing for a scalar. */
	private String suffix() {
		if (index == -1)
			return ".size";
		if (varDef.getArraySize() > 0)
			return "[" + index + "]";
		return "";
	}

	/** The name without domain and type, e.g. "temp[2]". */
	public String shortName() {
		return varDef.getName() + suffix();
	}

	/** The full name as VariablesEditor.locateVar reads it, e.g. "Ram.f.temp[2]". */
	@Override
	public String toString() {
		return varDef.getFullName() + suffix();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VariableRef))
			return false;
		VariableRef r = (VariableRef) obj;
		return r.varDef == varDef && r.index == index;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(varDef) * 31 + index;
	}
}
