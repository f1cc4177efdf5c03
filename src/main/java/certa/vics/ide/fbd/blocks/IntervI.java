/*
 * Describes the integer interval-membership block: the constructor hands the page, the loaded
 * JSON, the type name and the label to AbstractOperation, and the overrides supply a fixed width
 * of 4 and the pin lists. Static libName and libDoc hold the library title and the HTML help text.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class IntervI extends AbstractOperation {

    public static String libName = "Принадлежность интервалу (i)";

    public IntervI(FbdPage parent, JSONObject jsonObject) throws JSONException, FbdLoadError {
        super(parent, jsonObject, "IntervI", "   a≤x≤b");
    }

    @Override
    protected int initWidth(JSONObject jsonObject) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject jsonObject) throws JSONException, FbdLoadError{
        // Inputs x, a and b take indices 0 to 2 in list order, and outputs in, < and > are indexed
        // 0 to 2 separately, so index 0 names a different pin in each list.
        inputs.add(new InputPin(this, 2, "x", 0));
        inputs.add(new InputPin(this, 2, "a", 1));
        inputs.add(new InputPin(this, 2, "b", 2));
        // By the help text, a = 1, b = 5 and x = 7 give in = 0, < = 0 and > = 1.
        outputs.add(new OutputPin(this, 1, "in", 0));
        outputs.add(new OutputPin(this, 1, "<", 1));
        outputs.add(new OutputPin(this, 1, ">", 2));
    }
    public static String libDoc ="Проверка целого числа на вхождение в заданный интервал<br><p>Выходы блока:<ul>" +
            "<li><b>in</b> = 1, если x принадлежит интервалу [a..b] (т.е. a &#x2264; x &#x2264; b)" +
            "<li>'<b>&lt;</b>' = 1, если x &lt; a" +
            "<li>'<b>&gt;</b>' = 1, если x &gt; b" +
            "</ul>";
}
