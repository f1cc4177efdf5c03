/*
 * Defines a product block built on ADynInputsOperation. The subclass supplies only the name
 * "MulF", the ✖ character and, through two overrides, the type code used for its pins.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Произведение двух/нескольких чисел типа float.
 */
public class MulF extends ADynInputsOperation {

    public static String libName = "Произведение (f)";

    public static String libDoc
            = "Произведение вещественных чисел";

    public MulF(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        super(diag, src, "MulF", "✖");
    }

    @Override
    protected int getInputType() {
        // Returns 3 for the inputs, the same code that getOutputType returns for the result.
        return 3;
    }

    @Override
    protected int getOutputType() {
        return 3;
    }
}
