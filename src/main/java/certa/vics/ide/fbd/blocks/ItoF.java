/*
 * Integer-to-real conversion block, built like ItoB with one unnamed input and one unnamed output
 * and a fixed width of 2.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class ItoF extends AbstractOperation {

    public static String libName = "i -> f";

    public ItoF(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "ItoF", "i→f");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 2;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        inputs.add(new InputPin(this, 2, "", 0));
        // This output's type code, 3 instead of ItoB's 1, is the only difference between the two
        // converters; both use input code 2.
        outputs.add(new OutputPin(this, 3, "", 0));
    }
    public static String libDoc = "Преобразование целого в вещественное";
}
