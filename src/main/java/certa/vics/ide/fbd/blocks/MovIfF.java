/*
 * Defines the MovIf variant with type code 3 on src and on the output, so it copies the value
 * libDoc calls real. The copy happens when cmd changes from 0 to 1. The constructor hands the
 * page, the JSON and the name "MovIfF" to AbstractCmdMove, and createPins adds the cmd and src
 * pins and one output.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractCmdMove;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Копирование src на выход по фронту cmd.
 */
public class MovIfF extends AbstractCmdMove {
    
    public static String libName = "Копирование (f) по сигналу";
    
    /**
     * HTML help text built by concatenation. Apart from the value kind it names, it is the same as
     * the other MovIf blocks, including the warning to wire the output only to variables.
     */
    public static String libDoc 
        = "Копирование вещественного значения со входа <b>src</b> "
                + "в переменную, подключенную к выходу, при изменении <b>cmd</b> "
                + "с 0 на 1."
                + "<br><p><b>Внимание!</b>"
                + "<br>Выход данного блока имеет смысл соединять <u>только с переменными</u>. Если соединить выход этого блока со входом другого блока, "
                + "то блок-приемник будет получать непредсказуемые значения."
                ;    
    
    public MovIfF(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        super(diag, src, "MovIfF");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // cmd keeps type code 1 even though src is type 3, so the trigger and the copied value use
        // different codes. cmd is added first in inputs.
        inputs.add(new InputPin(this, 1, "cmd", 1));        
        inputs.add(new InputPin(this, 3, "src", 0));        
        // The output's type code 3 must match src for the copy. The output name is empty.
        outputs.add(new OutputPin(this, 3, "", 0));
    }
            
}
