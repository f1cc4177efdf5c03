/*
 * Sets up an equality block with two inputs and one output, all made with type code 1. Per libDoc,
 * the output is 1 when the two input values are equal.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class EquB extends AbstractOperation {
	/**
	 * Public static, non-final strings: the block's short name and its description, which carries
	 * HTML character entities.
	 */
	static public String libName = "= (b)";
	static public String libDoc = "Выход блока равен 1, если значения входов равны.";

	public EquB(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "EquB", "=");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// Indices 0 and 1 follow the order the pins are added to inputs, and the output pin reuses
		// the same code 1.
		inputs.add(new InputPin(this, 1, "", 0));
		inputs.add(new InputPin(this, 1, "", 1));
		outputs.add(new OutputPin(this, 1, "", 0));
	}

}
