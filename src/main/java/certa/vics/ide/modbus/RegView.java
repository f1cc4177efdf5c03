package certa.vics.ide.modbus;

import certa.vics.ide.variables.VariableRef;

/**
 * One Modbus register row: the bound variable (null for an empty register) and, for a float, the
 * number of decimal digits sent (the register holds the value times 10^digits).
 */
public class RegView {
	VariableRef var;
	int digits;

	public RegView(VariableRef var, int digits) {
		this.var = var;
		this.digits = digits;
	}
}
