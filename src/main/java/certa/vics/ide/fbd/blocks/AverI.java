/*
 * Library block built from JSON through the shared dynamic-input base with the name "AverI" and
 * its own label. Its width is fixed at 2 cells, its inputs and output all use type code 2, and
 * libName and libDoc give its library text.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function block that averages a dynamic number of integer inputs.
 */
public class AverI extends ADynInputsOperation {
    public static String libName = "Среднее арифметическое (i)";
    public static String libDoc = 
        "Блок вычисляет среднее арифметическое целых чисел.";


    public AverI(FbdPage page, JSONObject src)
        throws JSONException, FbdLoadError {
        super(page, src, "AverI", " ∑/n");
    }

    @Override
    protected int initWidth(JSONObject jsrc) throws JSONException, FbdLoadError {
    	return 2;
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
