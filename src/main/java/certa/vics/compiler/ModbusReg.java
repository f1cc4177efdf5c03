/*
 * Binds a Modbus register to a program variable and a digits count, given either as a name to look
 * up later or as the variable itself. resolve checks the variable's type against the register
 * kind.
 */
package certa.vics.compiler;

import certa.vics.Utils;

public class ModbusReg {
	public ModbusReg(String varStr, int digits){
		this.varStr = varStr;
		this.digits = digits;
	}
	public ModbusReg(Variable var, int digits){
		this.var = var;
		this.digits = digits;
	}
	
	protected String varStr;
	public Variable var;
	public int digits;

	protected void resolve(boolean analog, String regName, Program prg)
		throws SyntaxError
	{
		// небольшой хак, здесь можно иметь не имя переменной, а саму переменную
		if( var == null ){
			if( !Utils.strEmpty(varStr) ){
				var = prg.locateVar(varStr);
				if( !analog && var.type != 1 )
					throw new SyntaxError("Invalid variable type for " + regName + " (must be bool)");
				if( analog && var.type == 1 )
					throw new SyntaxError("Invalid variable type for " + regName + " (must be int or float)");
				// Only float (type 3) keeps digits, within 0..3; other types reset it to 0.
				if( var.type == 3 ){
					if( digits < 0 || digits > 3 )
						throw new SyntaxError("Invalid " + regName + " digits: " 
								+ digits + " (must be 0..3)");
				}else
					digits = 0;
			}
		}
		varStr = null; // уже ненужно
	}
}
