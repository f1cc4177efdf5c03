/*
 * Sets up the same hysteresis block as GisterF, but with type code 2 on all four inputs x, X0, -d
 * and +d. The output keeps code 1, and one global is reserved through the page's editor. Per
 * libDoc, the output is 0 at or below X0 − (−d), 1 at or above X0 + (+d), and unchanged in
 * between.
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

public class GisterI extends AGlobalVarsOperation {
	static public String libName = "Гистерезис (i)";
	/**
	 * Same threshold text as GisterF, without its paragraph of typical uses.
	 */
	static public String libDoc = "Выход блока определяется таким образом:<br>"
			+ "=0, если x &#x2264; (X0 - '-d'),<br>"
			+ "=1, если x &#x2265; (X0 + '+d'),<br>"
			+ "в других случаях выход блока остается равным предыдущему значению.";
	
	public GisterI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The trailing 1 goes to the superclass; allocGlobals fills only globals[0].
		super(page, src, "GisterI", "  \u238E", 1);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Passes code 1 and 0.0, exactly as GisterF does, even though this block's inputs use code
		// 2.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
	}
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// Indices 0 to 3 follow the order the inputs are added.
		inputs.add(new InputPin(this,2,"x",0)); 
		inputs.add(new InputPin(this,2,"X0",1));
		inputs.add(new InputPin(this,2,"-d",2));
		inputs.add(new InputPin(this,2,"+d",3));
		outputs.add(new OutputPin(this,1,"",0));
	}
}
