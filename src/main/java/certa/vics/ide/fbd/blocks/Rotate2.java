/*
 * Defines the two-device rotation block for the FBD editor. It has three inputs (work, chg, time),
 * three outputs (on1, on2, left), a width of 6 and three editor-allocated globals. The current
 * state and the period in hours are allocated with a flag that tells whether the target device
 * reports any NVRAM. The remaining-time counter never receives that flag. The constructor's global
 * count of 3 matches the three slots that allocGlobals fills.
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

public class Rotate2 extends AGlobalVarsOperation {

	public static String libName = "Ротация двух устройств";
	public static String libDoc = "Блок управляет работой двух устройств таким образом, чтобы "+
			"в каждый момент времени работало только одно из них и через заданный промежуток "+
			"времени происходило переключение рабочего устройства."+
			"<p>Типичное применение блока - обеспечение периодической смены рабочего насоса (ротация) для "+
			"обеспечения равномерного износа пары насосов."+
			"<p style='border:1px solid black;padding:3px'><b>Особенность Simplex 1F:</b> Так, как этот контроллер не имеет энергонезависимой памяти NVRAM, то "+
			"счетчик часов сбрасывается при выключении питания контроллера. Поэтому при каждом включении контроллера рабочим становится "+
			"первое устройство и отсчет времени начинается сначала."+
			"<p>Входы:<ul>"+
			"<li><b>work</b> - Разрешение работы блока. Если на этом входе 0, то все выходы блока =0."+
			"<li><b>chg</b> - Команда принудительного переключения. Когда этот вход меняется с 0 на 1 и "+
			"если <i>work</i> = 1, происходит смена рабочего устройства и отсчет времени начинается заново."+
			"<li><b>time</b> - Период смены рабочего устройства (в часах)."+
			"</ul>"+
			"<p>Выходы:<ul>"+
			"<li><b>on1</b> - Управление первым устройством (вкл/выкл)."+
			"<li><b>on2</b> - Управление вторым устройством (вкл/выкл)."+
			"<li><b>left</b> - Количество часов, которое осталось до переключения рабочего устройства."+
			"</ul>";

	public Rotate2(FbdPage page, JSONObject src) throws JSONException,
			FbdLoadError {
		super(page, src, "Rotate2", "   ROTATE", 3);
	}

	@Override
	protected void allocGlobals() throws SyntaxError {

		// True only when the program's device reports an NvramSize above zero, so a device with a
		// size of 0 gives false.
		boolean hasNvram = page.editor.mainFrame.program.device.NvramSize > 0;
		// The state and period slots get the flag, while the counter below uses the two-argument
		// overload.
		globals[0] = page.editor.allocGlobalVar(1, 0, hasNvram); // текущее
																	// состояние
		globals[1] = page.editor.allocGlobalVar(2, 0, hasNvram); // период
																	// таймера в
																	// часах
		globals[2] = page.editor.allocGlobalVar(2, 0); // счетчик времени
														// (оставшееся время)
	}

	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 6;
	}

	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// time and left take 2 as their second argument, the same value the period and counter
		// globals use as their first. The on/off pins take 1, like the state global.
		inputs.add(new InputPin(this, 1, "work", 0));
		inputs.add(new InputPin(this, 1, "chg", 1));
		inputs.add(new InputPin(this, 2, "time", 2));
		outputs.add(new OutputPin(this, 1, "on1", 0));
		outputs.add(new OutputPin(this, 1, "on2", 1));
		outputs.add(new OutputPin(this, 2, "left", 2));
	}

}
