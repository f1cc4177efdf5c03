/*
 * Defines a one-input, one-output inversion block built on AbstractOperation, with type code 1 on
 * both pins. It overrides initWidth to use a fixed width and passes " NOT" as its fourth
 * constructor argument.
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
 * Логическая инверсия булевого значения.
 */
public class Not extends AbstractOperation {
    
    public static String libName = "НЕ (NOT)";
    
    /**
     * The two concatenated sentences have no space between them, so the text runs straight on
     * after the first full stop.
     */
    public static String libDoc  
            = "Логическая инверсия булевого значения."
            + "Выход равен 0, если вход равен 1 и наоборот."                    
            ;    
    
    public Not(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        // The string " NOT" starts with a space, and that space is kept as part of the argument.
        super(diag, src, "Not", " NOT");
    }

    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
        // Ignores src and always returns 2, so any width stored in the saved JSON has no effect on
        // this block.
        return 2;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // A single unnamed input and an output, both with type code 1.
        inputs.add(new InputPin(this, 1, "", 0));        
        outputs.add(new OutputPin(this, 1, "", 0));
    }
}
