/*
 * Defines a switch block with a switch input, two data inputs in0 and in1, and one output, all of
 * type code 1, at a fixed width of 2. The library text says the output is in0 when switch is 0 and
 * in1 otherwise.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SwiB extends AbstractOperation {
	public static String libName = "Переключатель (b)";
	public static String libDoc = "Если <i>switch</i> = 0, то выход блока равен <i>in0</i>, в противном случае, выход равен <i>in1</i>.";

    public SwiB(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SwiB", "    ⌥");
    }
    
    @Override protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 2;
    }
    
    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The switch pin is numbered 0 and comes first, so in0 and in1 are numbered 1 and 2, one
		// higher than the digits in their names.
		inputs.add(new InputPin(this, 1, "switch", 0));
        inputs.add(new InputPin(this, 1, "in0", 1));
        inputs.add(new InputPin(this, 1, "in1", 2));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
}
