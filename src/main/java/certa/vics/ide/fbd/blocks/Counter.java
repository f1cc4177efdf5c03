/*
 * Defines the two-way counter block "Counter", built on AGlobalVarsOperation, with five inputs,
 * three outputs and five global variables of its own. createPins fixes the pin order: four type-1
 * inputs, a type-2 limit, two type-1 outputs and a type-2 N. allocGlobals fills the five global
 * slots through the page's editor. The constructor's count of 5 must match the number of slots
 * written there.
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

public class Counter extends AGlobalVarsOperation {
    public static String libName = "Счетчик +/−";
    public static String libDoc = 
        "Двунаправленный счетчик применяется для подсчета импульсов, " +
        "генерируемых при работе программы." +

        "<p>Импульсом считается изменение входного сигнала с 0 на 1 "+
        "(положительный фронт)." +
        
        "<p>Выход <b>N</b> увеличивается на 1 при каждом импульсе на входе " + 
        "<b>'+'</b> и уменьшается на 1 при каждом импульсе на входе " + 
        "<b>'&#8722;'</b>." +
        "<p>Входы:"+
        "<ul><li><b>'+'</b> - Увеличение счетчика (N = N+1, при положительном фронте)"+
        "<li><b>'&#8722;'</b> - Уменьшение счетчика (N = N-1, при положительном фронте)"+
        "<li><b>set</b> - Установить на выходе предельное значение (N = limit)"+
        "<li><b>reset</b> - Сбросить счетчик (установить N = 0)" +
        "<li><b>limit</b> - Предельное значение счетчика (от 0 до 32767)</ul>" +
        
        "<p>Выходы:"+
        "<ul><li><b>zero</b> - Счетчик равен нулю (N = 0)"+
        "<li><b>max</b> - Счетчик достиг предельного значения (N = limit)"+
        "<li><b>N</b> - Значение счетчика (накопленное количество импульсов)" +
        "</ul>"+
        
        "<p><b>Внимание!</b> Данный блок реагирует только на те импульсы, " +
        "длительность которых превышает длительность цикла программы (порядка 100 мс, " +
        "или более). Для подсчета импульсов на дискретных входах контроллера " +
        "(импульсы от расходомеров и т.п.) следует использовать соответствующие " +
        "системные переменные (например, DI9countLo и DI9countHi)."
        ;
    

	public Counter(FbdPage page, JSONObject jsrc)
	    throws JSONException, FbdLoadError {
		// The final 5 is the size of the globals array. allocGlobals writes indices 0 to 4, so a
		// smaller count would leave no room for the last writes.
		super(page, jsrc, "Counter", "  CNT±", 5);
	}

	@Override
    protected void allocGlobals() throws SyntaxError {
		// Slots 0 to 3 take type code 1 and start at 0.0, the same type code as the four
		// one-bit-style inputs and the zero and max outputs.
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
		globals[1] = page.editor.allocGlobalVar(1, 0.0);
		globals[2] = page.editor.allocGlobalVar(1, 0.0);
		globals[3] = page.editor.allocGlobalVar(1, 0.0);
		// The last slot takes type code 2, the same as the limit input and the N output.
		globals[4] = page.editor.allocGlobalVar(2, 0.0);
    }
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		// Width 4 is wider than the 2 used by the single-input blocks. The JSON source is ignored.
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		// Pin indices 0 to 4 follow the order of insertion, so list position and index agree. The
		// inputs are '+', '−', set, reset and limit.
		inputs.add(new InputPin(this, 1, " +", 0));
		inputs.add(new InputPin(this, 1, " −", 1));
		inputs.add(new InputPin(this, 1, "set", 2));
		inputs.add(new InputPin(this, 1, "reset", 3));
		// limit is the only input with type code 2.
		inputs.add(new InputPin(this, 2, "limit", 4));
		
		// Outputs are indexed 0 to 2: zero and max with type code 1, then N with type code 2.
		outputs.add(new OutputPin(this, 1, "zero", 0));
		outputs.add(new OutputPin(this, 1, "max", 1));
		outputs.add(new OutputPin(this, 2, "N", 2));
	}
}
