/*
 * Defines a sign-change block labelled "-x", with one input and one output, both of type code 3.
 * The library text says its output is the real input with the opposite sign.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SignF extends AbstractOperation {
    public static String libName = "Смена знака (f)";
    public static String libDoc = "Выход блока равен входному вещественному значению с противоположным знаком";

    public SignF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SignF", "-x");
    }
    
    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // Both pins are numbered 0 because each is the only pin in its own list.
        inputs.add(new InputPin(this, 3, "", 0));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
}
