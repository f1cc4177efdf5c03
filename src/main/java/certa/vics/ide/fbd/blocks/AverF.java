/*
 * Defines a block with a variable number of inputs, built on ADynInputsOperation, that uses the
 * operation name "AverF". It only supplies what the base class asks for: a fixed width and a type
 * code of 3 for both the inputs and the output.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AverF extends ADynInputsOperation {
    public static String libName = "Среднее арифметическое (f)";
    public static String libDoc = 
        "Блок вычисляет среднее арифметическое вещественных чисел.";


    public AverF(FbdPage page, JSONObject src)
        throws JSONException, FbdLoadError {
        // Passes the base class the operation name "AverF" and the symbol string " ∑/n", with its
        // leading space kept as written.
        super(page, src, "AverF", " ∑/n");
    }

    @Override
    protected int initWidth(JSONObject jsrc) throws JSONException, FbdLoadError {
    	// Returns a fixed width of 2 and does not read the JSON source.
    	return 2;
    }

    @Override
    protected int getInputType() {
        // Type code 3 is used for each input. It matches getOutputType, so inputs and output share
        // one type code.
        return 3;
    }

    @Override
    protected int getOutputType() {
        return 3;
    }
}
