/*
 * Declares a one-input block that uses the AbsI operation to output the absolute value of a type 2
 * value, shown as |x|.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsI extends AbstractOperation {

    
    public static String libName = "Модуль (i)";
    public static String libDoc = "Абсолютное (без знака) значение целого числа";
    
    public AbsI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "AbsI", "|x|");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // Input and output share type 2, so the result keeps the input's type.
        inputs.add(new InputPin(this, 2, "", 0));
        outputs.add(new OutputPin(this, 2, "", 0));
    }
}
