/*
 * Integer-to-logical conversion block with one unnamed input and one unnamed output, and a fixed
 * width of 2 that ignores the JSON.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class ItoB extends AbstractOperation {

    public static String libName = "i -> b";

    public ItoB(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "ItoB", "i→b");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 2;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        inputs.add(new InputPin(this, 2, "", 0));
        // Its type code 1 differs from the input's 2, and this code is the only thing that sets
        // this block apart from ItoF.
        outputs.add(new OutputPin(this, 1, "", 0));
    }
    public static String libDoc = "Преобразование целого в логическое";
}
