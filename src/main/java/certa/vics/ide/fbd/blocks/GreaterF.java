/*
 * Sets up a strict comparison block with two type-code-3 inputs a and b and one code-1 output. Per
 * libDoc, the output is 1 only when a > b, so equal inputs give 0, unlike GrEqF.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class GreaterF extends AbstractOperation {
	static public String libName = "> (f)";
	static public String libDoc = "Выход равен 1, если a &gt; b";
	
	public GreaterF(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "GreaterF", ">");
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// a is index 0 and b is index 1; for example, a = 5, b = 5 gives 0 by the libDoc rule.
		inputs.add(new InputPin(this,3,"a",0));
		inputs.add(new InputPin(this,3,"b",1));
		outputs.add(new OutputPin(this,1,"",0));
	}

}
