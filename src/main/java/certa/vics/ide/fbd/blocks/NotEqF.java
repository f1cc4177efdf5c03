/*
 * Defines a two-input inequality block built on AbstractOperation. Both inputs use type code 3 and
 * the result uses type code 1, so the comparison output has a different code from the values it
 * compares.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement '!= (f)' block.
 */
public class NotEqF extends AbstractOperation  {
    
    public static String libName = "\u2260 (f)";
    
    public static String libDoc 
        = "Выход блока равен 1, если значения входов не равны друг другу."
                ;        
    
    public NotEqF(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // The name "NotEqF" matches the class, and the ≠ character is the fourth argument.
        super(diag, src, "NotEqF", "≠");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The two inputs have type code 3 and no names. The last argument is 0 for the first input
        // and 1 for the second.
        inputs.add(new InputPin(this, 3, "", 0));
        inputs.add(new InputPin(this, 3, "", 1));

        // The output uses type code 1, the code of the NotEqB pins, rather than the inputs' code
        // 3.
        outputs.add(new OutputPin(this, 1, "", 0));            
    } 
    
}
