/*
 * Sets up a one-input, one-output conversion block whose input has type code 3 and whose output
 * has code 2. It also overrides the width with a fixed value.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class FtoI extends AbstractOperation {
	static public String libName = "f -> i";
	static public String libDoc = "Преобразование вещественного в целое";
	
	public FtoI(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "FtoI", "f\u2192i"); //f->i
	}
	
	/**
	 * Returns 2 whatever src holds, so no width is read from the JSON source here.
	 */
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// The code changes from 3 on the input to 2 on the output; both pins have index 0.
		inputs.add(new InputPin(this, 3, "", 0));
		outputs.add(new OutputPin(this, 2, "", 0));
	}

}
