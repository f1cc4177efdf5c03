/*
 * Sets up an equality block whose two inputs use type code 2 and whose single output uses code 1.
 * The libDoc text is shared with EquB and EquF.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class EquI extends AbstractOperation {
	static public String libName = "= (i)";
	static public String libDoc = "Выход блока равен 1, если значения входов равны.";

	public EquI(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The identifier "EquI" and the symbol "=" go to AbstractOperation; the symbol is the same
		// for all three equality blocks.
		super(page, src, "EquI", "=");
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Both inputs carry code 2 and indices 0 and 1 in list order.
		inputs.add(new InputPin(this,2,"",0));
		inputs.add(new InputPin(this,2,"",1));
		outputs.add(new OutputPin(this,1,"",0));
	}

}
