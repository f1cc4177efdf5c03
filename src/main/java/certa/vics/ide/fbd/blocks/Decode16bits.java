/*
 * Splits a 16-bit integer input into sixteen discrete outputs, one per bit. compileOutputVars
 * reserves three scratch integers and the constants 2, 0 and -32768. makeSpecificCode reads those
 * fields, so it must run after compileOutputVars. It emits instructions that first set d15 from
 * the sign of the input, then take the lower 15 bits off one at a time by repeated halving.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Decode16bits extends  AbstractOperation {
	public static String libName = "Decode";
	public static String libDoc = "Выходы блока равны соответствующим битам входного 16-битного числа X";
	
	public Decode16bits(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "", "Dec.    ");
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 2, "X", 0));
		// The position in the output list equals the bit number: makeSpecificCode takes
		// outputs.get(i) for bit i and outputs.get(15) for the sign, so the order of these
		// additions must not change.
		outputs.add(new OutputPin(this, 1, "d0", 0));
		outputs.add(new OutputPin(this, 1, "d1", 1));
		outputs.add(new OutputPin(this, 1, "d2", 2));
		outputs.add(new OutputPin(this, 1, "d3", 3));
		outputs.add(new OutputPin(this, 1, "d4", 4));
		outputs.add(new OutputPin(this, 1, "d5", 5));
		outputs.add(new OutputPin(this, 1, "d6", 6));
		outputs.add(new OutputPin(this, 1, "d7", 7));
		outputs.add(new OutputPin(this, 1, "d8", 8));
		outputs.add(new OutputPin(this, 1, "d9", 9));
		outputs.add(new OutputPin(this, 1, "d10", 10));
		outputs.add(new OutputPin(this, 1, "d11", 11));
		outputs.add(new OutputPin(this, 1, "d12", 12));
		outputs.add(new OutputPin(this, 1, "d13", 13));
		outputs.add(new OutputPin(this, 1, "d14", 14));
		outputs.add(new OutputPin(this, 1, "d15", 15));
	}

	/**
	 * Array-typed inputs are referred to by their full array name, other inputs by their plain
	 * full name.
	 */
	private String inputVarName(InputPin in) {
		return in.isArray ?
				in.getCompiledVar().fullArrayName() :
				in.getCompiledVar().fullName();
	}

	private Variable tmp1;
	private Variable tmp2;
	private Variable tmp3;
	private Variable _two;
	private Variable _zero;
	private Variable _minus32k;
	
	@Override
	public void compileOutputVars() throws SyntaxError {
		super.compileOutputVars();
		tmp1 = page.editor.allocLocalVar(2);
		tmp2 = page.editor.allocLocalVar(2);
		tmp3 = page.editor.allocLocalVar(2);
		_two = page.editor.allocNumberConst(2, 2.0);
		_zero = page.editor.allocNumberConst(2, 0.0);
		_minus32k = page.editor.allocNumberConst(2, -32768.0);
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		// The label is built from the page name's hash and this block's execution order, so two
		// blocks on one page that differ in execOrder jump to different labels.
		String lbl = "lbl" + page.getName().hashCode() + execOrder;
		InputPin in = this.inputs.get(0);
		// bit 15 is the sign; a negative input is shifted by 32768 before extracting the lower bits
		code.add("GreaterI " + _zero.fullName() + " " + inputVarName(in) + " " + outputs.get(15).getCompiledVar().fullName());
		code.add("MovI " + inputVarName(in) + " " + tmp1.fullName());
		code.add("JumpIfZ " + outputs.get(15).getCompiledVar().fullName() + " " + lbl);
		// Reached only for a negative input. Subtracting -32768 adds 32768, which clears the sign
		// bit: -1 becomes 32767, whose lower 15 bits are all ones.
		code.add("SubI " + inputVarName(in) + " " + _minus32k.fullName() + " " + tmp1.fullName());
		code.add(":" + lbl);
		
		// lower 15 bits: remainder of division by two, then shift right
		for (int i = 0; i < 15; i++) {
			OutputPin out = outputs.get(i);
			// Each pass sets tmp2 = tmp1 / 2, then tmp3 = tmp1 - 2*tmp2, which is the current low
			// bit. That bit goes to output i, and tmp1 takes the halved value. For tmp1 = 5 this
			// gives d0 = 1, d1 = 0, d2 = 1.
			code.add("DivI " + tmp1.fullName() + " " + _two.fullName() + " " + tmp2.fullName());
			code.add("MulI 2 " + tmp2.fullName() + " " + _two.fullName() + " " + tmp3.fullName());
			code.add("SubI " + tmp1.fullName() + " " + tmp3.fullName() + " " + tmp3.fullName());
			code.add("ItoB " + tmp3.fullName() + " " + out.getCompiledVar().fullName());
			code.add("MovI " + tmp2.fullName() + " " + tmp1.fullName());
		}
	}
}
