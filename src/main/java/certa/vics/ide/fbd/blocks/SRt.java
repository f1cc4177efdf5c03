/*
 * Defines an SR trigger block for the FBD editor with inputs R and S, one output and a fixed width
 * of 2. It reserves one editor global variable, which holds the state that the library text says
 * is kept when both inputs are 0.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class SRt extends AGlobalVarsOperation {
    public static String libName = "SR-триггер";
    public static String libDoc = "Триггер с приоритетом по включению."
        + "<p>Блок можно рассматривать как ячейку памяти, значение которой может быть установлено в 1 входом <b>S</b> (set) и сброшено в 0 входом <b>R</b> (reset)"
        + "<p>Если вход <b>S</b> = 1, то выход блока = 1 независимо от значения входа <b>R</b>.<br>"
        + "Если вход <b>R</b> = 1, то выход блока = 0 только в том случае, если <b>S</b> = 0.<br>"
        + "Если оба входа равны 0, то выход блока равен последнему установленному значению.";

    public SRt(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SRt", "  SR", 1);
    }

    @Override protected void allocGlobals() throws SyntaxError {
        // Fills the only slot of globals with a variable from the editor, passing 1 and the
        // initial value 0.0.
        globals[0] = page.editor.allocGlobalVar(1, 0.0);
    }

    @Override protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
        return 2;
    }

    @Override protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // R is added to the input list first but numbered 1, and S is added second but numbered 0,
        // so the list order and the pin numbers differ here.
        inputs.add(new InputPin(this, 1, "R", 1));
        inputs.add(new InputPin(this, 1, "S", 0));
        outputs.add(new OutputPin(this, 1, "", 0));
    }
}
