/*
 * Builds an unsigned 32-bit value from two 16-bit words by emitting float instructions. Each word
 * is converted, lifted by 65536 when its sign test against zero fires, then Hi is scaled by 65536
 * and added to Lo. compileOutputVars must run before makeSpecificCode, because it allocates the
 * temporaries and constants that the emitted lines name; until then those fields are null. An
 * empty string goes to the superclass where other blocks pass their operation name, and every
 * instruction comes from makeSpecificCode.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Преобразование двух WORD (lo, hi) в DWORD:
 * 	y= lo| (hi<<16)
 */
public class UInt32 extends AbstractOperation {
	public static String libName= "UInt32";
	public static String libDoc= 
			"Выход блока равен значению беззнакового 32-битного числа, "
			+ "составленного из двух входных значений"
			+ "<p>Входы:"
			+ "<ul>"
				+ "<li><b>Lo</b> - Младшее 16-битное слово;"
				+ "<li><b>Hi</b> - Старшее 16-битное слово."
			+ "</ul>";
	
    public UInt32(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "", "   UInt32");
    }
    
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
    	return 4;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, 2, "Hi", 0));
        inputs.add(new InputPin(this, 2, "Lo", 1));
        outputs.add( new OutputPin(this, 3, "", 0));
    }

	/**
	 * Array pins are named by their array name, other pins by the scalar name of their compiled
	 * variable.
	 */
	private String inputVarName(InputPin in) {
		return in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName();
    }
	
	// Промежуточные переменные
	private Variable tmpHi;
	private Variable tmpLo;
	private Variable tmpNeg;	// Определяет знак Hi/Lo
	// Временные постоянные
	private Variable _zero;
	private Variable _num65536;
	
    @Override
    public void compileOutputVars() throws SyntaxError {
    	// The superclass allocation runs first, then the one flag, two float temporaries and two
    	// constants used by makeSpecificCode.
    	super.compileOutputVars();
    	tmpNeg= page.editor.allocLocalVar(1);
    	tmpLo= page.editor.allocLocalVar(3);
    	tmpHi= page.editor.allocLocalVar(3);
    	_zero= page.editor.allocNumberConst(2, 0.0);
    	_num65536= page.editor.allocNumberConst(3, 65536.0);
    }
	
	@Override
	public void makeSpecificCode(ArrayList<String> code) {		
		OutputPin out= outputs.get(0);
		// The page-name hash plus execOrder keeps the jump labels of different blocks apart, so
		// two UInt32 blocks do not share a target.
		String lbl1= "lbl1"+page.getName().hashCode()+execOrder;
		String lbl2= "lbl2"+page.getName().hashCode()+execOrder;
		InputPin in= inputs.get(1);
		// inputs.get(1) is Lo, because createPins adds Hi first. Example: Lo = -1 converts to
		// -1.0, the test against zero sets tmpNeg, and adding 65536 gives 65535.0.
		code.add("ItoF "+inputVarName(in)+" "+tmpLo.fullName());
		code.add("GreaterI "+_zero.fullName()+" "+inputVarName(in)+" "+tmpNeg.fullName());
		code.add("JumpIfZ "+tmpNeg.fullName()+" "+lbl1);
		code.add ("AddF 2 "+_num65536.fullName()+" "+tmpLo.fullName()+" "+tmpLo.fullName());
		code.add(":"+lbl1);
		in= inputs.get(0);
		code.add("ItoF "+inputVarName(in)+" "+tmpHi.fullName());
		code.add("GreaterI "+_zero.fullName()+" "+inputVarName(in)+" "+tmpNeg.fullName());
		code.add("JumpIfZ "+tmpNeg.fullName()+" "+lbl2);
		code.add ("AddF 2 "+_num65536.fullName()+" "+tmpHi.fullName()+" "+tmpHi.fullName());
		code.add(":"+lbl2);
		// Example: Hi = 1 and Lo = -1 give 1*65536 + 65535 = 131071, which is lo | (hi<<16) with
		// lo read as the word 0xFFFF.
		code.add ("MulF 2 "+_num65536.fullName()+" "+tmpHi.fullName()+" "+tmpHi.fullName());
		code.add("AddF 2 "+tmpLo.fullName()+" "+tmpHi.fullName()+" "+out.getCompiledVar().fullName());
	}	
}
