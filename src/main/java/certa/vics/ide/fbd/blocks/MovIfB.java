/*
 * Defines a diagram block that copies its src input into the variable wired to its output when cmd
 * changes from 0 to 1, as libDoc describes. The constructor passes the page, the saved JSON and
 * the name "MovIfB" up to AbstractCmdMove. createPins fills the inputs and outputs collections
 * that the base class owns. Only the type codes given to src and the output set this block apart
 * from MovIfF and MovIfI.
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
public class MovIfB extends AbstractCmdMove {
    
    public static String libName = "Копирование (b) по сигналу";
    
    /**
     * HTML text built by string concatenation. It uses b, br, p and u tags, and its warning says
     * the output should be wired only to variables.
     */
    public static String libDoc 
        = "Копирование логического (булевого) значения со входа <b>src</b> "
                + "в переменную, подключенную к выходу, при изменении <b>cmd</b> "
                + "с 0 на 1."
                + "<br><p><b>Внимание!</b>"
                + "<br>Выход данного блока имеет смысл соединять <u>только с переменными</u>. Если соединить выход этого блока со входом другого блока, "
                + "то блок-приемник будет получать непредсказуемые значения."
                ;    
    
    public MovIfB(FbdPage diag, JSONObject src) throws JSONException, FbdLoadError {
        super(diag, src, "MovIfB");
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // cmd is added before src, so it is the first entry in inputs. cmd always uses type code
        // 1, the same in all three MovIf blocks.
        inputs.add(new InputPin(this, 1, "cmd", 1));        
        inputs.add(new InputPin(this, 1, "src", 0));        
        // The output uses type code 1, the same as src, so the copied value and its target share
        // one type code. The output name is left empty.
        outputs.add(new OutputPin(this, 1, "", 0));
    }
            
}
