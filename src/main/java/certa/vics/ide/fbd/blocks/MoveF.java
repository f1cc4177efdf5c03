/*
 * Defines the unconditional copy block on AbstractOperation with type code 3 on its single input
 * and its output. libDoc describes a write into a float variable.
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
 * Implement 'MOVE (f)' block.
 */
public class MoveF extends AbstractOperation {

    public static String libName = "Копирование (f)";

    public static String libDoc
            = "Запись вещественного значения в переменную типа float";
    
    public MoveF(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // Passes "MovF", not "MoveF", as the block name, with the arrow character as the fourth
        // argument.
        super(diag, src, "MovF", "➔");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The input and output both use type code 3. Neither pin is named.
        inputs.add(new InputPin(this, 3, "", 0));
        outputs.add(new OutputPin(this, 3, "", 0));
    }
}
