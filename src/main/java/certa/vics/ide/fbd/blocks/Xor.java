/*
 * Library block built from JSON through the shared dynamic-input base with the name "Xor" and
 * label " XOR". Its inputs and output all use type code 1, and libName and libDoc give its library
 * text.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class Xor extends ADynInputsOperation {
    static public String libName = "Исключающее ИЛИ (XOR)";
    static public String libDoc = "Логическое исключающее ИЛИ булевых значений." +
            "<p>Для двух входов выход блока равен 1, если значения входов различны.";

    public Xor(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "Xor", " XOR");
    }

    @Override
    protected int getInputType() {
        return 1;
    }

    @Override
    protected int getOutputType() {
        return 1;
    }
}
