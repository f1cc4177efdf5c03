/*
 * Defines the PID controller block as a global-variable operation that keeps five editor globals
 * as state. It extends the PI block's layout with the Td and t inputs. The constructor passes the
 * page, the saved JSON and the count 5 to the base class. The overrides then provide the global
 * slots, a fixed width and the pin set that the base class works with.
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

/** "ПИД-регулятор" */

public class PID extends AGlobalVarsOperation {
	public static String libName = "ПИД-регулятор";
	public static String libDoc = "В рабочем режиме вычисляет управляющее воздействие на "+
		"исполнительный механизм в соответствии с ПИД-законом таким образом, "+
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
		  "<li><b>Td</b> - Постоянная дифференцирования (в секундах)."+
		  "<li><b>t</b> - Шаг времени для вычисления производной (в секундах)."+
		  "</ul>"+
		  "<p>Выходы:<ul>"+
		  "<li><b>y</b> - Вычисленное управляющее воздействие (от 0 до 100%). "+
		    		"Обычно подключается на вход блока, управляющего исполнительным механизмом."+
		  "</ul>";
	public PID(FbdPage _p,JSONObject obj)
			throws JSONException,FbdLoadError {
		// The final argument 5 matches the five globals slots filled in allocGlobals, so changing
		// either one means changing the other.
		super(_p,obj,"PID","   PID",5);
	}
	
	/**
	 * Slot 0 gets type code 2 and slots 1 to 4 get type code 3, all initialised to 0.0 through the
	 * page's editor. A SyntaxError from any allocation stops the remaining ones.
	 */
	@Override
	protected void allocGlobals() throws SyntaxError {
		globals[0]=page.editor.allocGlobalVar(2,0.0);
		globals[1]=page.editor.allocGlobalVar(3,0.0);
		globals[2]=page.editor.allocGlobalVar(3,0.0);
		globals[3]=page.editor.allocGlobalVar(3,0.0);
		globals[4]=page.editor.allocGlobalVar(3,0.0);
	}
	
	/**
	 * Width is always 3, whatever the saved JSON holds.
	 */
	@Override
	protected int initWidth(JSONObject obj)
			throws JSONException,FbdLoadError {
		return 3;
	}
	
	/**
	 * The last InputPin argument does not follow the add order: work 0, e 1, y0 2, Kp 3, Ti 4, Td
	 * 5, t 6. The first five numbers match the PI block, and Td and t take the two new numbers.
	 * The t input uses type code 2, the same code as global slot 0, while the other numeric pins
	 * and the output use type code 3.
	 */
	@Override
	protected void createPins(JSONObject obj)
			throws JSONException,FbdLoadError {
		inputs.add(new InputPin(this,1,"work",0));
		inputs.add(new InputPin(this,2,"t",6));
		inputs.add(new InputPin(this,3,"Kp",3));
		inputs.add(new InputPin(this,3,"Ti",4));
		inputs.add(new InputPin(this,3,"Td",5));
		inputs.add(new InputPin(this,3,"e",1));
		inputs.add(new InputPin(this,3,"y0",2));
		outputs.add(new OutputPin(this,3,"y",0));
	}
}
