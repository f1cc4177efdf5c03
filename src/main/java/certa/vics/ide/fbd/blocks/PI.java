/*
 * Defines the PI controller block as a global-variable operation that keeps three editor globals
 * as state. The constructor passes the page, the saved JSON and the count 3 to the base class. The
 * overrides then supply what that base needs: the global slots, a fixed width and the pin set.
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

/** "ПИ-регулятор" */

public class PI extends AGlobalVarsOperation {
	public static String libName = "ПИ-регулятор";
	public static String libDoc = "В рабочем режиме вычисляет управляющее воздействие на "+
		"исполнительный механизм в соответствии с ПИ-законом таким образом, "+
		"чтобы рассогласование <i>e</i> стремилось к нулю."+
		"<p>Рассогласование должно быть предварительно вычислено в программе, как разность "+
			"заданного и измеренного значений регулируемой величины.<br>"+
			"Знак рассогласования определяет направление изменения управляющего сигнала <i>y</i>. Если <i>e</i>&gt;0, <i>y</i> "+
				"будет увеличиваться, если <i>e</i>&lt;0, <i>y</i> будет уменьшаться. При <i>e</i>=0, <i>y</i> не будет изменяться." +
				"<p>"+
		  "Входы:<ul>"+
		  "<li><b>work</b> - Разрешение работы блока. Если на этом входе 0, выход <i>y</i> "+
		    		"будет равен входу <i>y0</i>."+
		  "<li><b>e</b> - Рассогласование (см. выше)."+
		  "<li><b>y0</b> - Значение управляющего сигнала при выключенном регуляторе (когда <i>work</i>=0)."+
		  "<li><b>Kp</b> - Коэффициент пропорциональности."+
		  "<li><b>Ti</b> - Постоянная интегрирования (в секундах)."+
		  "</ul>"+
		  "<p>Выходы:<ul>"+
		  "<li><b>y</b> - Вычисленное управляющее воздействие (от 0 до 100%). "+
		    		"Обычно подключается на вход блока, управляющего исполнительным механизмом."+
		  "</ul>";
	/**
	 * The final argument 3 matches the three globals slots that allocGlobals fills, so keep the
	 * two equal when adding state.
	 */
	public PI(FbdPage _p,JSONObject obj)
			throws JSONException,FbdLoadError {
		super(_p,obj,"PI","   PI",3);
	}
	
	/**
	 * Reserves the block's persistent state through the page's editor. Slot 0 gets type code 2 and
	 * slots 1 and 2 get type code 3, all starting at 0.0. Any SyntaxError from the allocation
	 * propagates to the caller.
	 */
	@Override
	protected void allocGlobals() throws SyntaxError {
		globals[0]=page.editor.allocGlobalVar(2,0.0);
		globals[1]=page.editor.allocGlobalVar(3,0.0);
		globals[2]=page.editor.allocGlobalVar(3,0.0);
	}
	
	/**
	 * Width is always 3, and the saved JSON is not read here.
	 */
	@Override
	protected int initWidth(JSONObject obj)
			throws JSONException,FbdLoadError {
		return 3;
	}
	
	/**
	 * The add calls run in the order work, Kp, Ti, e, y0, but the last InputPin argument follows
	 * its own numbering (work 0, e 1, y0 2, Kp 3, Ti 4). Reordering these calls therefore leaves
	 * those numbers unchanged. Only work uses type code 1; all the other pins use type code 3.
	 */
	@Override
	protected void createPins(JSONObject obj)
			throws JSONException,FbdLoadError {
		inputs.add(new InputPin(this,1,"work",0));
		inputs.add(new InputPin(this,3,"Kp",3));
		inputs.add(new InputPin(this,3,"Ti",4));
		inputs.add(new InputPin(this,3,"e",1));
		inputs.add(new InputPin(this,3,"y0",2));
		outputs.add(new OutputPin(this,3,"y",0));
	}
}
