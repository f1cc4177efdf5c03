/*
 * Defines a sign-change block labelled "-x", with one input and one output, both of type code 2.
 * The library text says its output is the integer input with the opposite sign.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SignI extends AbstractOperation {
    public static String libName = "Смена знака (i)";
    public static String libDoc = "Выход блока равен входному целому значению с противоположным знаком";

    public SignI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SignI", "-x");
    }
    
    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // Both pins are numbered 0 because each is the only pin in its own list.
        inputs.add(new InputPin(this, 2, "", 0));
        outputs.add(new OutputPin(this, 2, "", 0));
    }
}
