/*
 * Sets up a hysteresis block with four type-code-3 inputs (x, X0, -d, +d) and one code-1 output.
 * As an AGlobalVarsOperation, it also reserves one global variable through the page's editor. Per
 * libDoc, the output is 0 when x ≤ X0 − (−d), 1 when x ≥ X0 + (+d), and otherwise keeps its
 * previous value, a rule that needs a value carried between cycles.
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

public class GisterF extends AGlobalVarsOperation {
	static public String libName = "Гистерезис (f)";
	/**
	 * Worked from this text: with X0 = 20, -d = 2 and +d = 3, the output becomes 0 at x ≤ 18,
	 * becomes 1 at x ≥ 23, and for x between 18 and 23 stays as it was.
	 */
	static public String libDoc = "Выход блока определяется таким образом:<br>"
			+ "=0, если x &#x2264; (X0 - '-d'),<br>"
			+ "=1, если x &#x2265; (X0 + '+d'),<br>"
			+ "в других случаях выход блока остается равным предыдущему значению."
			+ "<p>Типичное применение блока:<br>"
			+ " – включение/выключение насоса теплообменника приточной вентустановки " 
				+ " для поддержания температуры обратного теплоносителя в зависимости от наружной температуры;<br>"
			+ " - определение сезона нагревание/охлаждение в зависимости от наружной температуры.";
	
	public GisterF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The trailing 1 goes to the superclass; allocGlobals below fills only globals[0].
		super(page, src, "GisterF", "  \u238E", 1);
	}
	
	/**
	 * Asks page.editor.allocGlobalVar for one global, passing code 1 (the same code as the output
	 * pin) and 0.0. A SyntaxError from that call propagates out of allocGlobals.
	 */
	@Override
	protected void allocGlobals() throws SyntaxError {
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
	}
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// Pin indices 0 to 3 follow the list order x, X0, -d, +d, so reordering these lines
		// renumbers the inputs.
		inputs.add(new InputPin(this,3,"x",0)); 
		inputs.add(new InputPin(this,3,"X0",1));
		inputs.add(new InputPin(this,3,"-d",2));
		inputs.add(new InputPin(this,3,"+d",3));
		outputs.add(new OutputPin(this,1,"",0));
	}
}
