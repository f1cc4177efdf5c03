/*
 * Packs sixteen discrete inputs, d0 to d15, into one 16-bit integer output. compileOutputVars
 * reserves a scratch integer, the constant 0 and the bit weights 1 through 32768. makeSpecificCode
 * relies on those fields. For each connected input it emits a select that yields that input's
 * weight or 0, and it sums these into the output.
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

public class Encode16bits extends  AbstractOperation {
	public static String libName = "Encode";
	public static String libDoc = "Выход блока равен 16-битному числу, каждый бит которого равен значению на соответствующем входе";
	
	public Encode16bits(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "", "    Enc.");
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 1, "d0", 0));
		inputs.add(new InputPin(this, 1, "d1", 1));
		inputs.add(new InputPin(this, 1, "d2", 2));
		inputs.add(new InputPin(this, 1, "d3", 3));
		inputs.add(new InputPin(this, 1, "d4", 4));
		inputs.add(new InputPin(this, 1, "d5", 5));
		inputs.add(new InputPin(this, 1, "d6", 6));
		inputs.add(new InputPin(this, 1, "d7", 7));
		inputs.add(new InputPin(this, 1, "d8", 8));
		inputs.add(new InputPin(this, 1, "d9", 9));
		inputs.add(new InputPin(this, 1, "d10", 10));
		inputs.add(new InputPin(this, 1, "d11", 11));
		inputs.add(new InputPin(this, 1, "d12", 12));
		inputs.add(new InputPin(this, 1, "d13", 13));
		inputs.add(new InputPin(this, 1, "d14", 14));
		inputs.add(new InputPin(this, 1, "d15", 15));
		
		// Input index i is bit i: makeSpecificCode pairs inputs.get(i) with constants[i].
		outputs.add(new OutputPin(this, 2, "", 0));
	}

	private String inputVarName(InputPin in) {
		return in.isArray ?
				in.getCompiledVar().fullArrayName() :
				in.getCompiledVar().fullName();
	}

	/**
	 * tmpVar holds the weight or 0 of each connected bit after the first, until it is added to the
	 * output. constants[i] holds 2 to the power i, one entry per input.
	 */
	private Variable tmpVar;
	private Variable[] constants = new Variable[16];
	private Variable _zero;

	@Override
	public void compileOutputVars() throws SyntaxError {
		super.compileOutputVars();
		
		tmpVar = page.editor.allocLocalVar(2);
		_zero = page.editor.allocNumberConst(2, 0.0);
		// weight of each bit: 1, 2, 4, ... 32768
		for (int i = 0; i < constants.length; i++) {
			constants[i] = page.editor.allocNumberConst(2, 1 << i);
		}
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		// Finds the first input that has a source. If every input is unconnected, no code is
		// emitted and this block never writes the output.
		int i0 = 0;
		boolean empty = true;
		for (int i = 0; i < inputs.size(); i++) {
			if (inputs.get(i).getSource() != null) {
				i0 = i;
				empty = false;
				break;
			}
		}
		if (empty) return;
		
		// the first connected input initializes the output, the rest are added to it
		OutputPin out = outputs.get(0);
		// The first connected bit assigns the output directly instead of adding to it, so no
		// separate clearing to zero is needed.
		code.add("SwiI " + inputVarName(inputs.get(i0)) + " " + _zero.fullName() +
				" " + constants[i0] + " " + out.getCompiledVar().fullName());
		
		for (int i = i0 + 1; i < inputs.size(); i++) {
			InputPin in = inputs.get(i);
			// Unconnected inputs are skipped and add nothing. For example, with d0 and d2 on and
			// d1 unconnected, out = 1, then tmp = 4, then out = 5.
			if (in.getSource() == null) continue;
			code.add("SwiI " + inputVarName(in) + " " + _zero.fullName() + " " + constants[i] +
					" " + tmpVar.fullName());
			code.add("AddI 2 " + out.getCompiledVar().fullName() + " " + tmpVar.fullName() +
					" " + out.getCompiledVar().fullName());
		}
	}
}
