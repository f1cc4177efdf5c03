/*
 * Defines a function-block-diagram element for a three-point PI controller that drives a valve
 * through open and close outputs. The constructor hands the superclass a type name, a display
 * label and a count of seven global slots. The overrides then supply a fixed width, reserve those
 * seven globals from the page's editor, and declare ten inputs and two outputs. The static libName
 * and libDoc strings hold a Russian title and HTML help text for the block.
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

public class Actuator3P extends AGlobalVarsOperation {

	public Actuator3P(FbdPage _page, JSONObject src)
			throws JSONException, FbdLoadError
	{
		// The label keeps its leading spaces as given. The final 7 matches the seven entries
		// globals[0] through globals[6] filled in allocGlobals, so keep the two in step.
		super(_page, src, "Actuator3P", "     3point PI", 7);
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// Width is always 5, whatever src contains.
		return 5;
	}

	@Override
	protected void allocGlobals() throws SyntaxError {
		// Each slot takes what allocGlobalVar returns for a type code and an initial value of 0.0.
		// The codes here run 1, 1, 2, 2, 2, 3, 3.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
		globals[1] = page.editor.allocGlobalVar(1, 0.0);
		globals[2] = page.editor.allocGlobalVar(2, 0.0);
		
		globals[3] = page.editor.allocGlobalVar(2, 0.0);
		globals[4] = page.editor.allocGlobalVar(2, 0.0);
		
		globals[5] = page.editor.allocGlobalVar(3, 0.0);
		
		globals[6] = page.editor.allocGlobalVar(3, 0.0);
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// The last argument does not follow the order in which pins are added. Across the ten
		// inputs it runs 0, 1, 2, 8, 9, 6, 7, 4, 5, 3, so moving a line changes the pin's position
		// in the list but not that number.
		inputs.add(new InputPin(this, 1, "work", 0));
		inputs.add(new InputPin(this, 1, "man open", 1));
		inputs.add(new InputPin(this, 1, "man close", 2));
		
		inputs.add(new InputPin(this, 1, "run enable", 8));
		inputs.add(new InputPin(this, 1, "run", 9));
		
		inputs.add(new InputPin(this, 2, "travel time", 6));
		// Per libDoc, min. impulse is given in tenths of a second, while travel time is in
		// seconds.
		inputs.add(new InputPin(this, 2, "min. impulse (x0.1s)", 7));
		
		inputs.add(new InputPin(this, 3, "Kp", 4));
		inputs.add(new InputPin(this, 3, "Ti", 5));
		inputs.add(new InputPin(this, 3, "e", 3));

		// The two outputs are numbered 0 and 1, in the same order they are added.
		outputs.add(new OutputPin(this, 1, "open", 0));
		outputs.add(new OutputPin(this, 1, "close", 1));
	}

	public static String libName = "3-х точечный ПИ-регулятор";
	/**
	 * This is HTML help in Russian. It says that a negative e gives open pulses and a positive e
	 * gives close pulses. It also says man close outranks man open, and that run with run enable
	 * drives a full open stroke followed by a close stroke.
	 */
	public static String libDoc = "Блок выдает команды на открытие или закрытие " +
			"3-точечного регулирующего клапана в соответствии с ПИ-законом в " +
			"зависимости от величины рассогласования (<i>e</i>).<br>" +
			"Если <i>e</i>&nbsp;&lt;&nbsp;0, то выдаются импульсы на открытие, если <i>e</i>&nbsp;&gt;&nbsp;0, " +
			"выдаются импульсы на закрытие, если <i>e</i>&nbsp;=&nbsp;0 - импульсы не выдаются.<br>" +
			"Длительность импульсов зависит от величины рассогласования и времени.<p>" +
			"Предусмотрена возможность прогона клапана (по внешней команде <i>run</i>) " +
			"для предотвращения заклинивания.<p>" +
			"Входы:<ul>" +
			"<li><b>work</b> - Разрешение работы ПИ-регулятора. Если <i>work</i>=1 и при этом <i>man&nbsp;close</i>=0 и <i>man&nbsp;open</i>=0, то блок выдает импульсы на выходах в соответствии с ПИ-законом (см. выше)" +
			"<li><b>man&nbsp;open</b> - Принудительное открытие клапана. Если <i>man&nbsp;open</i>=1 и при этом <i>man&nbsp;close</i>=0, то на выход <i>open</i> подается импульс длительностью <i>travel&nbsp;time</i>" +
			"<li><b>man&nbsp;close</b> - Принудительное закрытие клапана. Если <i>man&nbsp;close</i>=1, то на выход <i>close</i> всегда подается импульс длительностью <i>travel&nbsp;time</i> (выход <i>open</i> будет равен 0). Вход <i>man&nbsp;close</i> имеет более высокий приоритет, чем вход <i>man&nbsp;open</i>" +
			"<li><b>e</b> - Рассогласование регулируемого сигнала. В процессе работы ПИ-регулятор стремится свести это рассогласование к нулю (см. выше)." +
			"<li><b>Kp</b> - Коэффициент пропорциональности ПИ-регулятора" +
			"<li><b>Ti</b> - Время интегрирования ПИ-регулятора" +
			"<li><b>travel&nbsp;time</b> - Время полного хода клапана (<b><i>в секундах</i></b>)" +
			"<li><b>min.&nbsp;impulse</b> - Минимальная длительность импульса, который можно выдавать на клапан (<b><i>в десятых долях секунды</i></b>)" +
			"<li><b>run&nbsp;enable</b> - Разрешение прогона. Если этот вход =1, то при изменении входа <i>run</i> с 0 на 1 клапан перейдет в режим прогона" +
			"<li><b>run</b> - Прогон клапана. Когда этот вход становится равным 1 (и при этом <i>run&nbsp;enable</i>=1), на выход <i>open</i> выдается импульс длительностью <i>travel&nbsp;time</i> и после этого выдается импульс такой-же длительности на выход <i>close</i>. Если в течении цикла прогона входы <i>run&nbsp;enable</i> или <i>start&nbsp;run</i> будут сброшены в 0, то прогон прекратится. В режиме прогона входы <i>man&nbsp;open</i>, <i>man&nbsp;close</i> и <i>work</i> игнорируются" +
			"</ul><p>Выходы:<ul>" +
			"<li><b>open</b> - Команда открытия клапана" +
			"<li><b>close</b> - Команда закрытия клапана" +
			"</ul>";
}
