/*
 * Defines a one-input counter that reuses the operation name "Counter" and the same five global
 * slots as the two-way counter. It fills the missing operand places with two extra globals of its
 * own. makeSpecificCode builds one command line: the operation, then the in pin, the two extra
 * globals, reset and limit, then the three outputs and the five globals. That gives the same
 * operand order as Counter's five inputs declared in its createPins.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AGlobalVarsOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterSimple extends AGlobalVarsOperation {
    public static String libName = "Счетчик";
    public static String libDoc = 
        "Счетчик применяется для подсчета импульсов, " +
        "генерируемых при работе программы." +

        "<p>Импульсом считается изменение входного сигнала с 0 на 1 "+
        "(положительный фронт)."+

        "<p>Входы:<ul>"+
        "<li><b>input</b> - Вход счетчика. При изменении входного значения с 0 на 1, "+
        	"выход N увеличивается на 1."+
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
    

	public CounterSimple(FbdPage page, JSONObject jsrc)
	    throws JSONException, FbdLoadError {
		// Uses the operation name "Counter", not its own class name, with the caption "   CNT" and
		// five global slots.
		super(page, jsrc, "Counter", "   CNT", 5);
	}

	/**
	 * Holds the two extra globals. They take the second and third operand places, where Counter's
	 * createPins puts the '−' and set inputs.
	 */
	Variable[] dumbs = new Variable[2];
	
	@Override
    protected void allocGlobals() throws SyntaxError {
		// Both extra globals take type code 1 and start at 0.0. This class never writes to them
		// afterwards.
		dumbs[0] = page.editor.allocGlobalVar(1, 0.0);
		dumbs[1] = page.editor.allocGlobalVar(1, 0.0);
		globals[0] = page.editor.allocGlobalVar(1, 0.0);
		globals[1] = page.editor.allocGlobalVar(1, 0.0);
		globals[2] = page.editor.allocGlobalVar(1, 0.0);
		globals[3] = page.editor.allocGlobalVar(1, 0.0);
		globals[4] = page.editor.allocGlobalVar(2, 0.0);
    }
	
	@Override
	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 4;
	}
	
	@Override
	protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
		inputs.add(new InputPin(this, 1, "in", 0));
		inputs.add(new InputPin(this, 1, "reset", 1));
		// limit keeps type code 2, as in Counter, and is pin index 2 here rather than 4.
		inputs.add(new InputPin(this, 2,  "limit", 2));
		
		outputs.add(new OutputPin(this, 1, "zero", 0));
		outputs.add(new OutputPin(this, 1, "max", 1));
		outputs.add(new OutputPin(this, 2, "N", 2));
	}
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
	    // Builds the line by joining with spaces. For example, the sequence is: operation, in,
	    // dumbs[0], dumbs[1], reset, limit, zero, max, N, globals[0] to globals[4], which makes 14
	    // operands after the name.
	    String cmd = operation;
	    cmd += " " + inputs.get(0).getCompiledVar().fullName();
	    cmd += " " + dumbs[0].fullName();
	    cmd += " " + dumbs[1].fullName();
	    cmd += " " + inputs.get(1).getCompiledVar().fullName();
	    cmd += " " + inputs.get(2).getCompiledVar().fullName();
	    // Outputs are appended in list order: zero, max, N.
	    for(OutputPin out : outputs)
	    	cmd += " " + out.getCompiledVar().fullName();
	    // Appends every global in array order, all five of them, after the outputs.
	    for(Variable v : globals)
	    	cmd += " " + v.fullName();
	    code.add(cmd);
	}
}
