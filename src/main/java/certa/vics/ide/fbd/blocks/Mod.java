/*
 * Remainder block with two unnamed inputs and one unnamed output, all with type code 2; initWidth
 * is not overridden, so the inherited width applies.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class Mod extends AbstractOperation {

    public static String libName = "Остаток от деления";

    public Mod(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "Mod", " MOD");
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // By the help text, index 0 is the dividend and index 1 the divisor, so order matters: 7
        // and 3 give 1, while 3 and 7 give 3.
        inputs.add(new InputPin(this, 2, "", 0));
        inputs.add(new InputPin(this, 2, "", 1));
        outputs.add(new OutputPin(this, 2, "", 0));
    }
    public static String libDoc ="Выход блока равен остатку от деления первого входа на второй.";
}
