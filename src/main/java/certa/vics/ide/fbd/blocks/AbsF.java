/*
 * Declares a one-input block that uses the AbsF operation to output the absolute value of a type 3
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

public class AbsF extends AbstractOperation {
    
    public static String libName = "Модуль (f)";
    public static String libDoc = "Абсолютное (без знака) значение вещественного числа";
    
    public AbsF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "AbsF", "|x|");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // Input and output share type 3, so the result keeps the input's type.
        inputs.add(new InputPin(this, 3, "", 0));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
}
