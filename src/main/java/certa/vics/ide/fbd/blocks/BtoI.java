/*
 * Defines a fixed block named "BtoI" with exactly one input pin and one output pin. The pins are
 * created in createPins and differ only in type code: 1 for the input and 2 for the output. The
 * block width is a constant 2.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class BtoI extends AbstractOperation {
	public static String libName = "b -> i";
    public static String libDoc =
    	"Преобразование логического в целое";

	public BtoI(FbdPage page, JSONObject jsrc)
	    throws JSONException, FbdLoadError {
		// Sends the operation name "BtoI" and the symbol "b→i" to AbstractOperation, which owns
		// the inputs and outputs lists filled below.
		super(page, jsrc, "BtoI", "b→i");
	}
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
	}

	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Both pins have an empty name and index 0. The input takes type code 1 and the output
		// gives type code 2, which is the only place the block's two type codes are set.
		inputs.add(new InputPin(this, 1, "", 0));
		outputs.add(new OutputPin(this, 2, "", 0));
	}
}
