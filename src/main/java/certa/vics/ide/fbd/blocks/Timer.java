/*
 * Declares the timer block, an operation that owns two global variables. The count 2 goes to the
 * superclass constructor, and allocGlobals fills exactly those two slots. The pins follow the
 * library text: work, time and units come in, and ring and count go out, on a block three units
 * wide. The libDoc describes counting that starts when work changes from 0 to 1 and stops when
 * ring fires, which needs values kept from one evaluation to the next.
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

/**
 * Таймер.
 */
public class Timer extends AGlobalVarsOperation {
	public static String libName= "Таймер";
	public static String libDoc= 
			"Блок отсчитывает заданный промежуток времени <i>time</i> с момента "
			+ "запуска и выдает дискретный сигнал."
			+ "<p>Таймер начинает отсчет времени в тот момент, когда вход <i>work</i> "
			+ "меняет свое значение с 0 на 1."
			+ "<p>Входы:"
			+ "<ul>"
			+ "<li><b>work</b> - Запуск и сброс таймера. "
			+ "Если на этом входе 0, выходы блока равны нулю. "
			+ "Когда появляется 1, начинается отсчет времени."
			+ "<li><b>time</b> - Время, через которое выход <i>ring</i> должен быть установлен в 1."
			+ "<li><b>units</b> - Единицы времени, в которых задано время <i>time</i> "
			+ "(0 - сотые доли секунды, 1 - секунды, 2 - минуты, 3 - часы)."
			+ "</ul>"			
			+ "<p>Выходы:"
			+ "<ul>"
			+ "<li><b>ring</b> - Сигнал срабатки таймера. Указывает на то, "
			+ "что прошел заданный промежуток времени."
			+ "<li><b>count</b> - Время, прошедшее с момента запуска таймера "
			+ "(единицы измерения - <i>units</i>). "
			+ "При срабатывании таймера счет останавливается."
			+ "</ul>";
	
	public Timer(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src, "Timer", "     ⏰", 2);		
	}
	
	@Override
	protected void allocGlobals() throws SyntaxError {
		// Both slots start at 0.0, with type codes 1 and 2; only indices 0 and 1 are written,
		// matching the count given to the superclass.
		globals[0]= page.editor.allocGlobalVar(1, 0.0);
		globals[1]= page.editor.allocGlobalVar(2, 0.0);		
	}
	
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
    	return 3;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, 1, "work", 0));
        inputs.add(new InputPin(this, 2, "time", 1));
        // Per libDoc, units selects 0 for hundredths of a second, 1 for seconds, 2 for minutes and
        // 3 for hours, and count is reported in the same units.
        inputs.add(new InputPin(this, 2, "units", 2));
        outputs.add(new OutputPin(this, 1, "ring", 0));
        outputs.add(new OutputPin(this, 2, "count", 2));
    }

}
