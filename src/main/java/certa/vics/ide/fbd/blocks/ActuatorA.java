/*
 * Defines an FBD editor block for an analog actuator. It holds a static library name and HTML help
 * text. Its constructor hands a type name, a label and a count to the AGlobalVarsOperation base.
 * Its overrides reserve three global variables, fix the block width and declare eight inputs and
 * one output, and the base class decides when each override is called.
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

// Аналоговый ИМ. См.описание в help'e при создании блока.
public class ActuatorA extends AGlobalVarsOperation {

	/**
	 * Name shown for the block in the library; as a public non-final static field, any code can
	 * reassign it.
	 */
	public static String libName = "Аналоговый ИМ";
	/**
	 * HTML help text for the inputs and output; nothing in this class checks that min is below max
	 * or that the values stay within 0 to 100.
	 */
	public static String libDoc = "Предназначен для управления аналоговым исполнительным механизмом (0-10 В)."
			+ "<p>Типичное применение этого блока - управление аналоговыми приводами клапанов на теплообменниках вентиляционных установок."
			+ "<p>В нормальном режиме работы транслирует значение входа <i>X</i> на выход <i>Y</i>, не допуская выхода этого значения за границы <i>min</i> и <i>max</i>."
			+ "<p>Предусмотрена возможность прогона клапана (<i>run</i>) для предотвращения заклинивания."
			+ "<p>Входы:<ul>"
			+ "<li><b>set0%</b> - Принудительное закрытие клапана. "
			+ "Если этот вход =1, то на выход <i>Y</i> подается 0. У данного входа приоритет выше, чем у входа <i>set100%</i>. Т.е. "
			+ "при одновременной подаче 1 на оба эти входа, клапан будет закрыт."
			+ "<li><b>set100%</b> - Принудительное открытие клапана. "
			+ "Если этот вход =1, а вход <i>set0%</i>=0, то на выход <i>Y</i> подается 100."
			+ "<li><b>X</b> - Исходный управляющий сигнал, который нужно выдать на ИМ (от 0 до 100). Обычно поступает с выхода ПИ, или ПИД-регулятора."
			+ "<li><b>min</b> - Минимально допустимое значение, которое можно выдать на ИМ (от 0 до 100). Должно быть меньше <i>max</i>"
			+ "<li><b>max</b> - Максимально допустимое значение, которое можно выдать на ИМ (от 1 до 100). Должно быть больше <i>min</i>"
			+ "<li><b>travel&nbsp;time</b> - Время полного хода исполнительного механизма (в секундах). Используется в режиме прогона клапана (см. ниже)"
			+ "<li><b>run&nbsp;enable</b> - Разрешение прогона. Если этот вход =1, то при изменении входа <i>start&nbsp;run</i> с 0 на 1 клапан перейдет в режим прогона"
			+ "<li><b>run</b> - Прогон клапана. Когда этот вход становится равным 1 (и <i>run&nbsp;enable</i>=1), на выход <i>Y</i> сначала выдается 100 в течении <i>travel&nbsp;time</i>, а после этого - 0 в течении такого-же времени. Если во время прогона входы <i>run&nbsp;enable</i> или <i>start&nbsp;run</i> будут сброшены в 0, то прогон прекратится. В режиме прогона входы <i>X</i>, <i>set0%</i> и <i>set100%</i> игнорируются</ul>"
			+ "<p>Выходы:<ul><li><b>Y</b> - Управляющий сигнал (от <i>min</i> до <i>max</i>), который будет выдан на исполнительный механизм (подключается на аналоговый выход контроллера)</ul>";

	public ActuatorA(FbdPage pPage, JSONObject src) throws JSONException, FbdLoadError {
		// Passes the block type name, a space-padded label and the count 3 to the base
		// constructor, along with the page and JSON source as received.
		super(pPage, src, "ActuatorA", "    ActA", 3);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Fills slots 0 to 2 of globals, so that array must hold at least three entries; slots 0
		// and 1 use code 1, slot 2 uses code 2, and each starts at 0.0.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
		globals[1] = page.editor.allocGlobalVar(1, 0.0);
		globals[2] = page.editor.allocGlobalVar(2, 0.0);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// The width is always 4, and src is not read.
		return 4;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Inputs are added in this list order, while the last argument gives each a distinct index
		// from 0 to 7 (set0% is 0, X is 2, run is 7), so moving an add call changes a pin's list
		// position but not its index.
		inputs.add(new InputPin(this, 1, "set0%", 0));
		inputs.add(new InputPin(this, 1, "set100%", 1));
		inputs.add(new InputPin(this, 1, "run enable", 6));
		inputs.add(new InputPin(this, 1, "run", 7));
		inputs.add(new InputPin(this, 2, "travel time", 5));
		inputs.add(new InputPin(this, 3, "min", 3));
		inputs.add(new InputPin(this, 3, "max", 4));
		inputs.add(new InputPin(this, 3, "X", 2));
		// Y is the only output; it has index 0 and uses the same code 3 as X, min and max.
		outputs.add(new OutputPin(this, 3, "Y", 0));
	}

}
