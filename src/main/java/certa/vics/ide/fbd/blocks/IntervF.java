/*
 * Sets up an interval test with three type-code-3 inputs (x, a, b) and three code-1 outputs named
 * in, < and >. The width is fixed at 4. Per libDoc, in is 1 for a ≤ x ≤ b, < is 1 for x < a, and >
 * is 1 for x > b.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import org.json.JSONException;
import org.json.JSONObject;

public class IntervF extends AbstractOperation {
	static public String libName = "Принадлежность интервалу (f)";
	/**
	 * Worked from this text: with a = 10 and b = 20, x = 10 sets in (the bounds are closed), x =
	 * 9.5 sets <, and x = 20.5 sets >.
	 */
	static public String libDoc = "Проверка вещественного числа на вхождение в заданный интервал" +
			"<p>Выходы блока:<ul><li><b>in</b> = 1, если x принадлежит интервалу [a..b] (т.е. a &#x2264; x &#x2264; b)" +
			"<li>'<b>&lt;</b>' = 1, если x &lt; a" +
			"<li>'<b>&gt;</b>' = 1, если x &gt; b" +
			"</ul>";
	
	public IntervF(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "IntervF", "   a\u2264x\u2264b");
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException,
			FbdLoadError {
		// Input indices 0 to 2 follow the order x, a, b.
		inputs.add(new InputPin(this,3,"x",0));
		inputs.add(new InputPin(this,3,"a",1));
		inputs.add(new InputPin(this,3,"b",2));
		// Output indices 0 to 2 follow the order in, <, >, so the pin labels and numbers must stay
		// in this order together.
		outputs.add(new OutputPin(this,1,"in",0));
		outputs.add(new OutputPin(this,1,"<",1));
		outputs.add(new OutputPin(this,1,">",2));
	}
}
