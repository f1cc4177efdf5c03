/*
 * Defines the logical AND block, documented as giving 1 only when every input is 1. Inputs and
 * output use type code 1, and the constructor passes the key "And" and caption " AND" to
 * ADynInputsOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class And extends ADynInputsOperation {
    static public String libName = "И (AND)";
    static public String libDoc = "Логическое умножение булевых значений." +
            "<p>Выход блока равен 1, если все входы равны 1.";

    public And(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "And", " AND");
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
