/*
 * Keeps four Modbus tables, for inputs, coils, input registers and holding registers, each indexed
 * by register address. put grows a table with placeholders bound to the dummy variable, so gaps
 * read as empty; clear must run first because it supplies that dummy. Entries may hold just a
 * variable name, which resolveLinks later looks up in the Program.
 */
package certa.vics.compiler;

import java.util.ArrayList;

/**
 * Modbus register map. The list index is the register address; empty slots point at the dummy
 * variable.
 */
public class ModbusBlock {
	/**
	 * Addresses must lie in 0..254; 255 itself is rejected by put.
	 */
	public static final int MAX_REGS = 255;

	public final ArrayList<ModbusReg> Inputs = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> Coils = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> IRs = new ArrayList<ModbusReg>();
	public final ArrayList<ModbusReg> HRs = new ArrayList<ModbusReg>();
	public int startAddress;
	private Variable dumbVar;

	public void clear(Variable dumbVar) {
		this.dumbVar = dumbVar;
		Inputs.clear();
		Coils.clear();
		IRs.clear();
		HRs.clear();
	}

	/**
	 * regType: 1 input, 2 coil, 3 input register, 4 holding register.
	 */
	private ArrayList<ModbusReg> getList(int regType) {
		switch (regType) {
		case 1: return Inputs;
		case 2: return Coils;
		case 3: return IRs;
		default: return HRs;
		}
	}

	private static String getRegName(int regType) {
		switch (regType) {
		case 1: return "input";
		case 2: return "coil";
		case 3: return "ir";
		default: return "hr";
		}
	}

	private void put(int regType, int addr, ModbusReg reg) throws SyntaxError {
		if (addr < 0 || addr >= MAX_REGS)
			throw new SyntaxError("Invalid MODBUS register address: " + getRegName(regType) + addr
					+ " (must be 0.." + (MAX_REGS - 1) + ")");
		ArrayList<ModbusReg> list = getList(regType);
		// For example, putting address 3 into an empty table adds four placeholders and then
		// overwrites index 3.
		while (list.size() <= addr)
			list.add(new ModbusReg(dumbVar, 0));
		list.set(addr, reg);
	}

	public void allocUnresolved(int regType, int addr, String varFullName, int digits) throws SyntaxError {
		put(regType, addr, varFullName != null ? new ModbusReg(varFullName, digits) : new ModbusReg(dumbVar, 0));
	}

	public void alloc(int regType, int addr, Variable var, int digits) throws SyntaxError {
		put(regType, addr, new ModbusReg(var != null ? var : dumbVar, var != null ? digits : 0));
	}

	public void resolveLinks(Program prg) throws SyntaxError {
		for (int t = 1; t <= 4; t++) {
			ArrayList<ModbusReg> list = getList(t);
			for (int i = 0; i < list.size(); i++)
				list.get(i).resolve(t >= 3, getRegName(t) + i, prg);
		}
	}

	public boolean isEmpty(ModbusReg r) {
		return r == null || r.var == dumbVar;
	}

	/**
	 * A count byte per table, an address word per bit register, an address word and a type byte
	 * per 16-bit register.
	 */
	public int getSize() {
		// For example, 2 coils, no inputs and 1 holding register take 4 + 2*2 + 3*1 = 11 bytes.
		return 4 + 2 * (Coils.size() + Inputs.size()) + 3 * (HRs.size() + IRs.size());
	}
}
