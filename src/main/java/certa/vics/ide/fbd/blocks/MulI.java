/*
 * Defines the product block built on ADynInputsOperation with type code 2. Beyond the name "MulI"
 * and the ✖ character, this class only overrides the two type-code getters.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Произведение двух/нескольких чисел типа integer.
 */
public class MulI extends ADynInputsOperation {
    
    public static String libName = "Произведение (i)";
    
    public static String libDoc 
        = "Произведение целых чисел";
    
    public MulI(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        super(diag, src, "MulI", "✖");
    }

    @Override
    protected int getInputType() {
        // Returns 2 for the inputs, matching getOutputType, so the factors and the result share
        // one code.
        return 2;
    }

    @Override
    protected int getOutputType() {
        return 2;
    } 
}
