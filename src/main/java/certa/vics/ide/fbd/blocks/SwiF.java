/*
 * Declares a switch block for the library: an operation two units wide with a switch input, two
 * data inputs and one output, all created when the page loads the block from JSON. Code generation
 * is not overridden here.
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
 * Переключатель по switch (float): 
 * 	если switch = 0, то y=in0
 * 	иначе y=in1
 */
public class SwiF extends AbstractOperation {
	public static String libName= "Переключатель (f)";
	public static String libDoc= 
			"Если <i>switch</i> = 0, то выход блока равен <i>in0</i>, "
			+ "в противном случае, выход равен <i>in1</i>.";
	
    public SwiF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SwiF", "    ⌥");
    }
    
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
    	return 2;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The data pins and the output share type code 3, while switch uses code 1; SwiI differs
        // only in using 2 for the data pins.
        inputs.add(new InputPin(this, 1, "switch", 0));
        inputs.add(new InputPin(this, 3, "in0", 1));
        inputs.add(new InputPin(this, 3, "in1", 2));
        outputs.add( new OutputPin(this, 3, "", 0));
    }

}
