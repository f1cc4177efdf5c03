package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class GrEqF extends AbstractOperation {
	static public String libName = "\u2265 (f)";
	static public String libDoc = "Выход равен 1, если a &#x2265; b";

	public GrEqF(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "GrEqF", "\u2265");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// a is index 0 and b is index 1; swapping the pins would reverse the comparison that
		// libDoc describes.
		inputs.add(new InputPin(this,3,"a",0));
		inputs.add(new InputPin(this,3,"b",1));
		outputs.add(new OutputPin(this,1,"",0));
	}

}
