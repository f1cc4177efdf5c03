/*
 * Integer lower-limit block that matches LimMinF in pin names, label and width and differs only in
 * the type codes.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LimMinI extends AbstractOperation {

    public static String libName = "Ограничение снизу (i)";

    public LimMinI(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LimMinI", "   MIN");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // Here the pin indices 0 and 1 follow list order, unlike in LineF.
        inputs.add(new InputPin(this, 2, "x", 0));
        inputs.add(new InputPin(this, 2, "min", 1));
        // The output shares code 2 with both inputs because by the help text its value is always
        // one of them, x or min.
        outputs.add(new OutputPin(this, 2, "", 0));
    }
    public static String libDoc ="Ограничение целого числа по нижней границе<p>Если <i>x</i>&nbsp;&gt;&nbsp;<i>min</i>, то выход блока равен <i>x</i>, в противном случае выход равен <i>min</i> (нижней границе).";
}
