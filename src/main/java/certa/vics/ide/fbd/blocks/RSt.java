/*
 * Defines the reset-priority RS flip-flop block for the FBD editor. It has inputs R and S, a
 * single unnamed output and a width of 2. One editor-allocated global holds the stored bit.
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

public class RSt extends AGlobalVarsOperation {

	public static String libName = "RS-триггер";
	public static String libDoc = "Триггер с приоритетом по сбросу."
			+ "<p>Блок можно рассматривать как ячейку памяти, значение которой может быть установлено в 1 входом <b>S</b> (set)"
			+ " и сброшено в 0 входом <b>R</b> (reset)"
			+ "<p>Если вход <b>R</b> = 1, то выход блока = 0 независимо от значения входа <b>S</b>.<br>"
			+ "Если вход <b>S</b> = 1, то выход блока = 1 только в том случае, если <b>R</b> = 0.<br>"
			+ "Если оба входа равны 0, то выход блока равен последнему установленному значению.";

	public RSt(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		// The global count of 1 matches the single slot, globals[0], that allocGlobals fills.
		super(page, src, "RSt", "  RS", 1);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		globals[0] = page.editor.allocGlobalVar(1, 0); // текущее состояние
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// R is added first with index 0 and S second with index 1, in the same order as the
		// block's RS label.
		inputs.add(new InputPin(this, 1, "R", 0));
		inputs.add(new InputPin(this, 1, "S", 1));

		// The only output gets an empty name and index 0.
		outputs.add(new OutputPin(this, 1, "", 0));
	}

}
