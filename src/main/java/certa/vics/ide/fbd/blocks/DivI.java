/*
 * Declares the integer division block, the type-2 counterpart of DivF. It has the same pin layout
 * and division-sign label, with the operation name DivI.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class DivI extends AbstractOperation {
	public static String libName = "Деление (i)";
	public static String libDoc = "Выход блока равен значению первого входа, деленному на значение второго входа."
			+ " Результат выдается в виде целого числа, т.е. дробная часть при делении отбрасывается."
			+ "<p>Если на втором входе - ноль, выход блока равен нулю.";
	
	public DivI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "DivI", "\u2797");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Both operands and the result use type 2. According to libDoc the fractional part is
		// dropped, so 7 divided by 2 gives 3, and a zero divisor gives 0.
		inputs.add(new InputPin(this, 2, "", 0));
		inputs.add(new InputPin(this, 2, "", 1));
		outputs.add(new OutputPin(this, 2, "", 0));
	}
}
