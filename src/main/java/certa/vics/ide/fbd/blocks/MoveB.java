/*
 * Defines a one-input, one-output copy block built on AbstractOperation. Both pins use type code
 * 1, and libDoc describes writing a value into a bool variable.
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
 * Implement 'MOVE (b)' block.
 */
public class MoveB extends AbstractOperation {

    public static String libName = "Копирование (b)";

    public static String libDoc
            = "Запись булевого значения в переменную типа bool";
    
    public MoveB(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // The name passed up is "MovB" rather than the class name. The arrow character is the
        // fourth argument.
        super(diag, src, "MovB", "➔");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // A single unnamed input and an output with the same type code 1. Neither pin has a name.
        inputs.add(new InputPin(this, 1, "", 0));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
}
