/*
 * Sets up an edge-pulse block with one code-1 input, one code-1 output and one global reserved
 * through the page's editor. Per libDoc, the output is a pulse lasting one program cycle when the
 * input changes from 0 to 1. For example, inputs 0, 1, 1 over three cycles give outputs 0, 1, 0.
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

public class Impulse extends AGlobalVarsOperation {
	static public String libName = "Импульс по фронту";
	static public String libDoc = "Выдача импульса длительностью в один цикл программы при изменении входа с 0 на 1";
	
	public Impulse(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The label " Impulse" keeps its leading space, and the trailing 1 goes to the superclass
		// alongside the single slot set in allocGlobals.
		super(page, src, "Impulse", " Impulse", 1);
	}
	
	@Override
	protected void allocGlobals() throws SyntaxError {
		// Passes code 1 and 0.0, the same code as both pins.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
	}
	
	/**
	 * Returns a fixed 4, ignoring src.
	 */
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		inputs.add(new InputPin(this,1,"",0));
		outputs.add(new OutputPin(this,1,"",0));
	}
}
