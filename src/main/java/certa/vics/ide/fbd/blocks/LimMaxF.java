/*
 * Upper-limit block for real values. Inputs x and max go in, one unnamed output comes out, and the
 * width is fixed at 3 whatever the JSON holds.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LimMaxF extends AbstractOperation {

    public static String libName = "Ограничение сверху (f)";

    public LimMaxF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LimMaxF", "   MAX");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // By the help text, x = 7 with max = 5 gives 5 and x = 3 gives 3. When x equals max the
        // output is max, which is the same number.
        inputs.add(new InputPin(this, 3, "x", 0));
        inputs.add(new InputPin(this, 3, "max", 1));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
    public static String libDoc ="Ограничение вещественного числа по верхней границе.<p>Если <i>x</i>&nbsp;&lt;&nbsp;<i>max</i>, то выход блока равен <i>x</i>, в противном случае выход равен <i>max</i> (верхней границе).";
}
