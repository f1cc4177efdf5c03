/*
 * Sets up an equality block whose two inputs use type code 3 while its single output uses code 1,
 * so the compared values and the result carry different codes. The libDoc text is identical to
 * EquB's.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class EquF extends AbstractOperation {
	/**
	 * Only the "(f)" suffix and the class identifier passed to super tell this block apart from
	 * EquB and EquI.
	 */
	static public String libName = "= (f)";
	static public String libDoc = "Выход блока равен 1, если значения входов равны.";

	public EquF(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "EquF", "=");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// Both inputs share code 3 and are numbered 0 and 1 in the order they are added.
		inputs.add(new InputPin(this, 3, "", 0));
		inputs.add(new InputPin(this, 3, "", 1));
		outputs.add(new OutputPin(this, 1, "", 0));
	}

}
