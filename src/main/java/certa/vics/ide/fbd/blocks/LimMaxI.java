/*
 * Integer upper-limit block with the same pin names, label and width as LimMaxF; only the type
 * codes on the three pins differ.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LimMaxI extends AbstractOperation {

    public static String libName = "Ограничение сверху (i)";

    public LimMaxI(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LimMaxI", "   MAX");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        inputs.add(new InputPin(this, 2, "x", 0));
        inputs.add(new InputPin(this, 2, "max", 1));
        // Unlike the comparison blocks, the output carries type code 2, the same as its inputs,
        // since the help text says it passes through either x or max.
        outputs.add(new OutputPin(this, 2, "", 0));
    }
    public static String libDoc ="Ограничение целого числа по верхней границе<p>Если <i>x</i>&nbsp;&lt;&nbsp;<i>max</i>, то выход блока равен <i>x</i>, в противном случае выход равен <i>max</i> (верхней границе).";
}
