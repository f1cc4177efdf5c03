/*
 * Defines the real-number sum block. Every input and the output use type code 3, and the
 * constructor passes the key "AddF" and the plus-sign caption to ADynInputsOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddF extends ADynInputsOperation {
    static public String libName = "Сумма (f)";
    static public String libDoc = "Сумма вещественных чисел";

    public AddF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "AddF", "➕");
    }

    @Override
    protected int getInputType() {
        return 3;
    }

    @Override
    protected int getOutputType() {
        return 3;
    }
}
