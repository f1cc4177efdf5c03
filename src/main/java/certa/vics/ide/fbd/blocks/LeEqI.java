/*
 * Integer counterpart of LeEqF with the same label, the same pin names a and b, and one unnamed
 * output that the help text says is 1 when a ≤ b.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LeEqI extends AbstractOperation {

    public static String libName = "≤ (i)";

    public LeEqI(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LeEqI", "≤");
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        inputs.add(new InputPin(this, 2, "a", 0));
        inputs.add(new InputPin(this, 2, "b", 1));
        // The output keeps type code 1, which every comparison block here shares.
        outputs.add(new OutputPin(this, 1, "", 0));
    }
    public static String libDoc ="Выход блока равен 1, если a&nbsp;&#x2264;&nbsp;b";
}
