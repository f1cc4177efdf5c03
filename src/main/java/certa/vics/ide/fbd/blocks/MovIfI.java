/*
 * Defines the MovIf variant that uses type code 2 for src and the output. When cmd changes from 0
 * to 1 it copies src into the variable wired to the output. The constructor forwards the page, the
 * JSON and the name "MovIfI" to AbstractCmdMove, and createPins then adds cmd, src and one output
 * pin.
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
public class MovIfI extends AbstractCmdMove {
    
    public static String libName = "Копирование (i) по сигналу";
    
    /**
     * HTML help text, the same as the other MovIf blocks except that it names integer values.
     */
    public static String libDoc 
        = "Копирование целого значения со входа <b>src</b> "
                + "в переменную, подключенную к выходу, при изменении <b>cmd</b> "
                + "с 0 на 1."
                + "<br><p><b>Внимание!</b>"
                + "<br>Выход данного блока имеет смысл соединять <u>только с переменными</u>. Если соединить выход этого блока со входом другого блока, "
                + "то блок-приемник будет получать непредсказуемые значения."
                ;    
    
    public MovIfI(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        super(diag, src, "MovIfI");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // cmd is type code 1 and is added first. src follows with type code 2.
        inputs.add(new InputPin(this, 1, "cmd", 1));        
        inputs.add(new InputPin(this, 2, "src", 0));        
        // The output shares src's type code 2. The output name is empty.
        outputs.add(new OutputPin(this, 2, "", 0));
    }
            
}
