/*
 * Generates controller code for the AD-4 block, turning four input pins into one analog output of
 * type 3. compileOutputVars allocates the temporaries and constants stored in the fields, and
 * makeSpecificCode then writes them into instructions, so it must run after compileOutputVars or
 * the names are still null. The emitted code sums the weights 5, 10, 20 and 40, adds 2.5 when the
 * sum is positive, and adds 2.5 more when the result is above 75. The output therefore ranges from
 * 0 to 80.
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.AbstractOperation;
import certa.vics.ide.fbd.FbdPage;
import certa.vics.ide.fbd.InputPin;
import certa.vics.ide.fbd.OutputPin;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AD4 extends AbstractOperation {
    
    public static String libName = "AD-4";
    public static String libDoc = "Блок формирует аналоговый сигнал (0..80%) для управления модулем Certa AD-4";
    
    /**
     * t1 accumulates the running value and t2 holds each weighted term before it is added.
     */
    private String t1, t2;
    
    /**
     * Receives each GreaterF comparison that the following JumpIfZ tests.
     */
    private String tmpB;
    
    private String _zero, _num5, _num10, _num20, _num40, _num2_5, _num75;

    public AD4(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
        super(page, src, "", "   AD-4");
    }
    
    @Override
    protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
        return 4;
    }

    @Override
    protected void createPins(JSONObject src) throws JSONException, FbdLoadError {
        inputs.add(new InputPin(this, 1, "o1", 0));
        inputs.add(new InputPin(this, 1, "o2", 1));
        inputs.add(new InputPin(this, 1, "o3", 2));
        inputs.add(new InputPin(this, 1, "o4", 3));
        
        outputs.add(new OutputPin(this, 3, "", 0));
    }
    
    /**
     * Array-typed pins are referenced by their array name, all others by their plain variable
     * name.
     */
    private String inputVarName(InputPin in) {
        return in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName();
    }
    
    @Override
    public void compileOutputVars() throws SyntaxError {
        super.compileOutputVars();
        
        // The temporaries and constants are reallocated on each call, so the names in the fields
        // always match the latest compilation.
        t1 = page.editor.allocLocalVar(3).fullName();
        t2 = page.editor.allocLocalVar(3).fullName();
        tmpB = page.editor.allocLocalVar(1).fullName();
        
        _zero = page.editor.allocNumberConst(3, 0.0).fullName();
        _num5 = page.editor.allocNumberConst(3, 5.0).fullName();
        _num10 = page.editor.allocNumberConst(3, 10.0).fullName();
        _num20 = page.editor.allocNumberConst(3, 20.0).fullName();
        _num40 = page.editor.allocNumberConst(3, 40.0).fullName();
        _num2_5 = page.editor.allocNumberConst(3, 2.5).fullName();
        _num75 = page.editor.allocNumberConst(3, 75.0).fullName();
    }

    @Override
    public void makeSpecificCode(ArrayList<String> code) {
        String out = outputs.get(0).getCompiledVar().fullName();
        // Labels join a hash of the page name with execOrder, so AD-4 blocks on one page with
        // different execution orders get distinct jump targets.
        String lbl1 = "lbl1" + page.getName().hashCode() + execOrder;
        String lbl2 = "lbl2" + page.getName().hashCode() + execOrder;
        
        // weighted sum of the four inputs: 5, 10, 20, 40
        code.add("SwiF " + inputVarName(inputs.get(0)) + " " + _zero + " " + _num5 + " " + t1);
        code.add("SwiF " + inputVarName(inputs.get(1)) + " " + _zero + " " + _num10 + " " + t2);
        code.add("AddF 2 " + t2 + " " + t1 + " " + t1);
        code.add("SwiF " + inputVarName(inputs.get(2)) + " " + _zero + " " + _num20 + " " + t2);
        code.add("AddF 2 " + t2 + " " + t1 + " " + t1);
        code.add("SwiF " + inputVarName(inputs.get(3)) + " " + _zero + " " + _num40 + " " + t2);
        code.add("AddF 2 " + t2 + " " + t1 + " " + t1);
        
        // add 2.5 when the sum is above zero
        code.add("GreaterF " + t1 + " " + _zero + " " + tmpB);
        // With no input set the sum stays 0, this jump skips the first 2.5, and the output is
        // exactly 0.
        code.add("JumpIfZ " + tmpB + " " + lbl1);
        
        code.add("AddF 2 " + t1 + " " + _num2_5 + " " + t1);
        
        code.add(":" + lbl1);
        
        // add another 2.5 when the result is above 75
        code.add("GreaterF " + t1 + " " + _num75 + " " + tmpB);
        code.add("JumpIfZ " + tmpB + " " + lbl2);
        
        code.add("AddF 2 " + t1 + " " + _num2_5 + " " + t1);
        
        code.add(":" + lbl2);
        
        // Only the finished value is moved to the output, so partial sums never reach it.
        code.add("MovF " + t1 + " " + out);
    }
}
