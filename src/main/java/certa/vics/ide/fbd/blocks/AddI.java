/*
 * Defines the integer sum block. Every input and the output use type code 2, and the constructor
 * passes the key "AddI" and the plus-sign caption to ADynInputsOperation.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AddI extends ADynInputsOperation {
    static public String libName = "Сумма (i)";
    static public String libDoc = "Сумма целых чисел";

    public AddI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "AddI", "➕");
    }

    @Override
    protected int getInputType() {
        return 2;
    }

    @Override
    protected int getOutputType() {
        return 2;
    }
}
