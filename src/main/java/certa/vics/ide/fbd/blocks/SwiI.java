/*
 * Declares the integer counterpart of SwiF: an operation two units wide with a switch input, two
 * data inputs and one output, created when the page loads the block. Code generation is not
 * overridden here.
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
 * Переключатель по switch (целые): 
 * 	если switch = 0, то y=in0
 * 	иначе y=in1
 */
public class SwiI extends AbstractOperation {
	public static String libName= "Переключатель (i)";
	public static String libDoc= 
			"Если <i>switch</i> = 0, то выход блока равен <i>in0</i>, "
			+ "в противном случае, выход равен <i>in1</i>.";

    public SwiI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "SwiI", "    ⌥");
    }
    
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
    	return 2;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, 1, "switch", 0));
        // The data pins and the output share type code 2, while switch keeps code 1; this is the
        // only difference from SwiF.
        inputs.add(new InputPin(this, 2, "in0", 1));
        inputs.add(new InputPin(this, 2, "in1", 2));
        outputs.add( new OutputPin(this, 2, "", 0));
    }

}
