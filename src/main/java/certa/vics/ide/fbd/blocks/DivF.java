/*
 * Declares the float division block: two unnamed type-3 inputs, dividend first and divisor second,
 * and one type-3 output. It passes the operation name DivF and the division sign as its label.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class DivF extends AbstractOperation {
	public static String libName = "Деление (f)";
	public static String libDoc = "Выход блока равен значению первого входа, деленному на значение второго входа."
			+ "<p>Если на втором входе - ноль, выход блока равен нулю.";
	
	public DivF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "DivF", "\u2797");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Index 0 is the dividend and index 1 the divisor. According to the block's documentation,
		// a zero divisor gives an output of zero.
		inputs.add(new InputPin(this, 3, "", 0));
		inputs.add(new InputPin(this, 3, "", 1));
		outputs.add(new OutputPin(this, 3, "", 0));
	}
}
