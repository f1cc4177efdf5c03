/*
 * Defines a subtraction block with two inputs and one output, all of type code 3. The library text
 * says the output equals the first input minus the second.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SubF extends AbstractOperation {
    public static String libName = "Разность (f)";
    public static String libDoc = "Выход блока равен значению первого входа минус значение второго входа";

    public SubF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SubF", "➖");
    }
    
    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The input numbered 0 is the first operand, and the input numbered 1 is the one the
        // library text subtracts from it.
        inputs.add(new InputPin(this, 3, "", 0));
        inputs.add(new InputPin(this, 3, "", 1));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
}
