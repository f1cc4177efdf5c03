/*
 * Declares the table block, which maps input x to output y by a piecewise-linear table over arrays
 * X[n] and Y[n], as its libDoc states. createPins keeps the two array pins in fields, so getError
 * and makeSpecificCode can measure through getArraySize what is wired to them. When both arrays
 * come from variables of equal size of at least 2, one instruction named by operation is emitted;
 * otherwise y is copied from x with MovF.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Табличное преобразование
 * 
 * Ввод (float):
 * 		x
 * Вывод (float):
 * 		y
 * Настроечные вх. массивы (float):
 * 		X[n]
 * 		Y[n]
 */
public class XYTable extends AbstractOperation {
	public static String libName= "Табличное преобразование";
	public static String libDoc= 
			"Блок вычисляет значение выхода <i>y</i>, соответствующее входному значению <i>x</i> "
			+ "при помощи кусочно-линейного преобразования заданного в виде таблицы."
			+ "<p>Типовое применение этого блока - вычисление заданной температуры теплоносителя "
			+ "в соответствии с графиком отопления."
			+ "<p>Входы:"
			+ "<ul>"
				+ "<li><b>x</b> - Входное значение, которое нужно преобразовать."
				+ "<li><b>X[n]</b> - Массив входных значений (например, наружная температура в графике отопления). "
				+ "Элементы массива <i>X[]</i> должны быть отсортированы по возрастанию. "
				+ "Размеры массивов <i>X[]</i> и <i>Y[]</i> должны быть одинаковыми."
				+ "<li><b>Y[n]</b> - Массив выходных значений (например, температуры теплоносителя в графике отопления)."
			+ "</ul>"
			+ "<p>Выходы:"
			+ "<ul>"
				+ "<li><b>y</b> - Вычисленное значение."
			+ "</ul>";
	
    public XYTable(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "XYTable", "   TABLE");
    }
    
    private InputPin xInput;
    private InputPin yInput;
    
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
    	return 4;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        // The list order X[n], Y[n], x, not the last constructor argument, sets the operand order
        // of the emitted instruction and makes inputs.get(2) the scalar x.
        xInput= new InputPin(this, 3, "X[n]", 1, true);
        yInput= new InputPin(this, 3, "Y[n]", 2, true);
        inputs.add(xInput);
        inputs.add(yInput);
        inputs.add(new InputPin(this, 3, "x", 0));
        outputs.add( new OutputPin(this, 3, "y", 0));
    }

    /**
     * Returns the array size of the variable block feeding the pin, 0 when the source is some
     * other block, and -1 when nothing is connected.
     */
    private int getArraySize(InputPin pin) {
    	OutputPin src= pin.getSource();
    	if( src!=null ) {
    		if( src.owner instanceof FbdVariable ) {
    			return ((FbdVariable)src.owner).getVariable().arraySize();
    		} else
    			return 0;	// Связан с чем-то, но не с переменной
    	} else
    		return -1;	// Не подключен
    }
    
	@Override
	public String getError() {
    	int s1= getArraySize(xInput);
    	int s2= getArraySize(yInput);
    	// The check passes when both pins are unconnected (-1 and -1) or both read variables of
    	// one size of at least 2. Sizes 5 and 5 pass, while 5 and 4, 1 and 1, or one open pin
    	// report the error.
    	if( s1==s2 && (s1<0 || s1>=2) )
    		return null;
		return "Неправильно подключены входы X[n] и Y[n]";
	}
    
	@Override
	public void makeSpecificCode(ArrayList<String> code) {
		String cmd;
    	int s1= getArraySize(xInput);
    	int s2= getArraySize(yInput);
    	// Example: with arrays of five elements, the line holds the operation, the X and Y array
    	// names, x's name and then y's name.
    	if( s1==s2 && s1>=2 ) {
    		// Вызов операции XYTable
    		cmd= operation;
    		for(InputPin in : inputs) {
    			cmd+= " "+(in.isArray?in.getCompiledVar().fullArrayName():in.getCompiledVar().fullName());
    		}
    		for(OutputPin out : outputs) {
    			cmd+= " "+out.getCompiledVar().fullName();
    		}
    	} else {
    		// Входы не подключены - пересылка y=x
    		cmd= "MovF "+inputs.get(2).getCompiledVar().fullName()+" "+outputs.get(0).getCompiledVar().fullName();
    	}
		code.add(cmd);
	}	
}
