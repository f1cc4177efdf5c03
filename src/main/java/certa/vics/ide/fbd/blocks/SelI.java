/*
 * Defines the (i) selector block. Its inputs are an index pin followed by the dynamic data inputs
 * in0 to inN, and it has one output. The data inputs and the output share type code 2, and the
 * width is fixed at 3.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SelI extends ADynInputsOperation {
    public static String libName = "Селектор (i)";
    public static String libDoc = "Блок возвращает значение одного из своих входов <b>in0</b> ... <b>inN</b> в зависимости от значения входа <b>index</b>"
        + "<p>Если <b>index</b> = 0, выход блока равен <b>in0</b>,"
        + "<br>Если <b>index</b> = 1, выход блока равен <b>in1</b>,"
        + "<br>...<br>Если <b>index</b> = N, выход блока равен <b>inN</b>,"
        + "<br><p>Если <b>index</b> меньше нуля, или больше максимального номера входа (N), выход блока равен <b>in0</b>.";

    public SelI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SelI", "    SEL");
    }

    @Override protected String getInputName(int index) {
        // Gives each dynamic input its label from its number, so number 0 yields "in0".
        return "in"+index;
    }

    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The index pin is added before the inherited pins, so it is first in the inputs list.
        // Here it shares type code 2 with the data inputs.
        inputs.add(new InputPin(this, 2, "index", 0));
        super.createPins(src);
    }

    @Override protected int getInputType() {
        return 2;
    }

    @Override protected int getOutputType() {
        return 2;
    }

    @Override protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
        return 3;
    }
}
