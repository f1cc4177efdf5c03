package certa.vics.compiler;

/**
 * Description of one command operand.
 */
public class ArgumentDef {
	/**
	 * 1 bool, 2 int, 3 float (as Variable.TYPE_*), 100 label, 101 sub name, 102 byte number.
	 */
	public final int Type;
	/**
	 * The operand is an array, named by its base.
	 */
	public final boolean IsArray;
	/**
	 * The array length is compiled after the array address.
	 */
	public final boolean IsCheckedSize;
	/**
	 * A list of operands preceded by its count.
	 */
	public final boolean IsList;
	/**
	 * A list without its own count; it reuses the count of the previous list.
	 */
	public final boolean NoListSize;
	/**
	 * An input operand: read-only variables are allowed.
	 */
	public final boolean IsReadOnly;
	/**
	 * A state variable kept between cycles.
	 */
	public final boolean IsGlobal;
	/**
	 * The state should be kept in non-volatile memory.
	 */
	public final boolean IsNonVolatile;

	public ArgumentDef(int type, boolean isArray, boolean isCheckedSize, boolean isList,
			boolean noListSize, boolean isReadOnly, boolean isGlobal, boolean isNonVolatile) {
		Type = type;
		IsArray = isArray;
		IsCheckedSize = isCheckedSize;
		IsList = isList;
		NoListSize = noListSize;
		IsReadOnly = isReadOnly;
		IsGlobal = isGlobal;
		IsNonVolatile = isNonVolatile;
	}
}
