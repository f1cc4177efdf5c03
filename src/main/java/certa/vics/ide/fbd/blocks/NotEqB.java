/*
 * Defines a two-input inequality block built on AbstractOperation, with every pin using type code
 * 1. Its libDoc says it is equivalent to a two-input XOR, and the name passed to the base class is
 * "Xor 2".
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
 * Implement '!= (b)' block.
 */
public class NotEqB extends AbstractOperation  {
    
    public static String libName = "\u2260 (b)";
    
    /**
     * HTML text that uses a p tag and says the block matches a two-input XOR.
     */
    public static String libDoc 
        = "Выход блока равен 1, если значения входов не равны друг другу."
            + "<p>Данный блок эквивалентен логическому блоку 'Исключающее ИЛИ (XOR)' с двумя входами."
                ;        

    public NotEqB(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // Passes "Xor 2", not "NotEqB", as the block name.
        super(diag, src, "Xor 2", "≠");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The two unnamed inputs differ only in their last argument, 0 for the first and 1 for the
        // second.
        inputs.add(new InputPin(this, 1, "", 0));
        inputs.add(new InputPin(this, 1, "", 1));

        // The result keeps type code 1, the same code as the two inputs.
        outputs.add(new OutputPin(this, 1, "", 0));            
    } 
    
}
