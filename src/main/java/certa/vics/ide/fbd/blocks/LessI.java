/*
 * Integer strict less-than block, the same as LessF except for the class name passed up and the
 * inputs' type code.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LessI extends AbstractOperation {

    public static String libName = "< (i)";

    public LessI(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LessI", "<");
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // By the help text, a = 4 and b = 4 give 0, while a = 3 and b = 4 give 1.
        inputs.add(new InputPin(this, 2, "a", 0));
        inputs.add(new InputPin(this, 2, "b", 1));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
    public static String libDoc ="Выход равен 1, если a &lt; b";
}
