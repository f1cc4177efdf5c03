/*
 * Defines the unconditional copy block on AbstractOperation with type code 2 on its single input
 * and its output. libDoc describes a write into an int variable.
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
 * Implement 'MOVE (i)' block.
 */
public class MoveI extends AbstractOperation {

    public static String libName = "Копирование (i)";

    public static String libDoc
            = "Запись целого значения в переменную типа int";

    public MoveI(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // Passes "MovI", not the class name, with the arrow character as the fourth argument.
        super(diag, src, "MovI", "➔");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The input and output share type code 2. Neither pin is named.
        inputs.add(new InputPin(this, 2, "", 0));
        outputs.add(new OutputPin(this, 2, "", 0));
    }
}
