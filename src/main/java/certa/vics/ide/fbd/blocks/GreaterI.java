/*
 * Sets up a strict comparison block with two type-code-2 inputs a and b and one code-1 output. Per
 * libDoc, the output is 1 only when a > b, so equal inputs give 0, unlike GrEqI.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class GreaterI extends AbstractOperation {
	static public String libName = "> (i)";
	static public String libDoc = "Выход равен 1, если a &gt; b";
	
	public GreaterI(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "GreaterI", ">");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// a is index 0 and b is index 1; for example, a = 3, b = 2 gives 1, while a = 2, b = 3
		// gives 0.
		inputs.add(new InputPin(this,2,"a",0));
		inputs.add(new InputPin(this,2,"b",1));
		outputs.add(new OutputPin(this,1,"",0));
	}

}
