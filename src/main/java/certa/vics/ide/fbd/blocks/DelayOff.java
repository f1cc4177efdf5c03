/*
 * Declares the off-delay timer block for the editor. It has a discrete input in, an integer delay
 * input sec, a discrete output out and an integer output left. It passes the operation name
 * DelayOff and a count of three persistent variables to the base class, and allocGlobals fills
 * exactly those three slots.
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

public class DelayOff extends AGlobalVarsOperation {
	public static String libName = "Задержка выключения";
	public static String libDoc = "При изменении входа <i>in</i> с 1 на 0, блок выдает ноль на выходе <i>out</i>"
			+ " с заданной задержкой (<i>sec</i>)."
			+ "<p>Если вход <i>in</i> станет равным 1, блок выдаст 1 на выход <i>out</i> сразу-же."
			+ "<p>Входы:<ul>"
			+ "<li><b>in</b> - Входной дискретный сигнал. При изменении с 1 на 0 будет передан на выход с задержкой."
			+ "<li><b>sec</b> - Время задержки в секундах."
			+ "</ul>"
			+ "<p>Выходы:<ul>"
			+ "<li><b>out</b> - Выходной сигнал."
			+ "<li><b>left</b> - Время, оставшееся до переключения выхода с 1 на 0."
			+ "</ul>";
	
	public DelayOff(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The final 3 is the size of globals. allocGlobals writes indexes 0 to 2, so the two must
		// change together.
		super(page, src, "DelayOff", " OFF", 3);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Slot 0 uses type code 1, as the in and out pins do, and slots 1 and 2 use type code 2,
		// as sec and left do. All three start at 0.0.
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
