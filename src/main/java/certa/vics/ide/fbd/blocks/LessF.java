/*
 * Strict less-than comparison block on two inputs a and b. By its help text the output is 1 when a
 * < b, so for a = b it is 0, unlike LeEqF.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LessF extends AbstractOperation {

    public static String libName = "< (f)";

    public LessF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LessF", "<");
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // Both inputs use type code 3, the same as LeEqF and LimMaxF.
        inputs.add(new InputPin(this, 3, "a", 0));
        inputs.add(new InputPin(this, 3, "b", 1));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
    public static String libDoc ="Выход равен 1, если a &lt; b";
}
