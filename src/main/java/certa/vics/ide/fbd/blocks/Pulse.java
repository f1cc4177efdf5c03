/*
 * Describes the pulse-generator block for the FBD editor. The constructor passes the base class a
 * type name, a symbol and a global count of two. The overrides supply a fixed width of 3, four
 * input pins and two output pins, and fill the two global slots. The block's current state and its
 * time counter are held in editor-allocated globals rather than in fields of this class.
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

public class Pulse extends AGlobalVarsOperation {

	public static String libName = "Генератор импульсов";
	/**
	 * HTML help text. The pin names and meanings listed here should stay in step with createPins.
	 */
	public static String libDoc = "В рабочем режиме выдает импульсы с заданным периодом и шириной."+
			"<p>Входы:<ul>"+
			"<li><b>work</b> - Разрешение работы блока. Если на этом входе 0, выходы блока будут равны нулю."+
			"<li><b>T</b> - Период следования импульсов на выходе <i>pulse</i>."+
			"<li><b>%</b> - Коэффициент заполнения (ширина) импульсов (от 0 до 100%)."+
			"<li><b>units</b> - Единицы времени, в которых задан период <i>T</i> "+
			"(0 - сотые доли секунды, 1 - секунды, 2 - минуты, 3 - часы)."+
			"</ul>"+
			"<p>Выходы:<ul>"+
			"<li><b>pulse</b> - Дискретный сигнал изменяющий свое значение с заданным периодом и коэффициентом заполнения."+
			"<li><b>left</b> - Время, оставшееся до очередного переключения выхода <i>pulse</i>."+
			"</ul>";
	
	public Pulse(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		// The final 2 matches the two slots, 0 and 1, that allocGlobals fills.
		super(page, src, "Pulse", "\u238D", 2);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {

		globals[0] = page.editor.allocGlobalVar(1, 0); // текущее состояние
		globals[1] = page.editor.allocGlobalVar(2, 0); // счетчик времени
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 3;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The last argument numbers the inputs 0 to 3 in the order they are added.
		inputs.add(new InputPin(this, 1, "work", 0));
		inputs.add(new InputPin(this, 2, "T", 1));
		inputs.add(new InputPin(this, 2, "%", 2));
		inputs.add(new InputPin(this, 2, "units", 3));
		outputs.add(new OutputPin(this, 1, "pulse", 0));
		outputs.add(new OutputPin(this, 2, "left", 1));
	}

}
