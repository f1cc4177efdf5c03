/*
 * Lower-limit block for real values, mirroring LimMaxF, with inputs x and min, one unnamed output,
 * a fixed width of 3 and the label MIN.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LimMinF extends AbstractOperation {

    public static String libName = "Ограничение снизу (f)";

    public LimMinF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LimMinF", "   MIN");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // By the help text, x = 2 with min = 4 gives 4, while x = 6 gives 6. When x equals min the
        // output is min, which is the same value.
        inputs.add(new InputPin(this, 3, "x", 0));
        inputs.add(new InputPin(this, 3, "min", 1));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
    public static String libDoc ="Ограничение вещественного числа по нижней границе<p>Если <i>x</i>&nbsp;&gt;&nbsp;<i>min</i>, то выход блока равен <i>x</i>, в противном случае выход равен <i>min</i> (нижней границе).";
}
