/*
 * Linear-transformation block on five inputs with type code 3, producing one output y, with a
 * width of 3 whatever the JSON holds.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class LineF extends AbstractOperation {

    public static String libName = "Линейное преобразование";

    public LineF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "LineF", "    LINE");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 3;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // pins are listed in display order; the last argument is the pin index
        inputs.add(new InputPin(this, 3, "X1", 1));
        // List positions 0 to 4 hold X1, Y1, X2, Y2 and x, but their indices are 1, 3, 2, 4 and 0,
        // so only X2 has the same position and index. Moving a line changes where the pin shows,
        // while its index stays with its name, and x is index 0 even though it is added last.
        inputs.add(new InputPin(this, 3, "Y1", 3));
        inputs.add(new InputPin(this, 3, "X2", 2));
        inputs.add(new InputPin(this, 3, "Y2", 4));
        inputs.add(new InputPin(this, 3, "x", 0));
        outputs.add(new OutputPin(this, 3, "y", 0));
    }
    public static String libDoc ="Выход блока вычисляется по формуле:<p>y = (x - X1) * (Y2 - Y1) / (X2 - X1)";
}
