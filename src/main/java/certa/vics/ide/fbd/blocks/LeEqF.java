/*
 * Less-than-or-equal comparison block with two inputs a and b and one unnamed output; initWidth is
 * not overridden, so the inherited width applies.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LeEqF extends AbstractOperation {

    public static String libName = "≤ (f)";

    public LeEqF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LeEqF", "≤");
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // Both inputs use type code 3, which is the only difference from LeEqI, whose inputs use
        // 2.
        inputs.add(new InputPin(this, 3, "a", 0));
        inputs.add(new InputPin(this, 3, "b", 1));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
    public static String libDoc ="Выход блока равен 1, если a&nbsp;&#x2264;&nbsp;b";
}
