/*
 * Declares the on-delay timer block, the mirror of the off-delay block. It has the same pins (in,
 * sec, out, left), the operation name DelayOn and three persistent variables that allocGlobals
 * fills in order.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayOn extends AGlobalVarsOperation {
	public static String libName = "Задержка включения";
	public static String libDoc = "При изменении входа <i>in</i> с 0 на 1, блок выдает единицу на выходе <i>out</i>"
			+ " с заданной задержкой (<i>sec</i>)."
			+ "<p>Если вход <i>in</i> станет равным 0, блок выдаст 0 на выход <i>out</i> сразу-же."
			+ "<p>Входы:<ul>"
			+ "<li><b>in</b> - Входной дискретный сигнал. При изменении с 0 на 1 будет передан на выход с задержкой."
			+ "<li><b>sec</b> - Время задержки в секундах."
			+ "</ul>"
			+ "<p>Выходы:<ul>"
			+ "<li><b>out</b> - Выходной сигнал."
			+ "<li><b>left</b> - Время, оставшееся до переключения выхода с 0 на 1."
			+ "</ul>";
	
	public DelayOn(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The trailing 3 sets how many entries globals holds. It must match the three slots
		// allocGlobals assigns below.
		super(page, src, "DelayOn", "  ON", 3);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// The discrete slot comes first and the two integer slots follow, each starting at zero.
		// The type codes match those of the in pin and of the sec and left pins.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
		globals[1] = page.editor.allocGlobalVar(2, 0.0);
		globals[2] = page.editor.allocGlobalVar(2, 0.0);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 3;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 1, "in", 0));
		inputs.add(new InputPin(this, 2, "sec", 1));
		outputs.add(new OutputPin(this, 1, "out", 0));
		outputs.add(new OutputPin(this, 2, "left", 1));
	}
}
