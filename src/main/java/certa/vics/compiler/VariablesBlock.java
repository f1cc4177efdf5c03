/*
 * Keeps one memory region's variables in declaration order, keyed by upper-cased name. It hands
 * out offsets in sequence: getSize marks the end of the last registered variable, and the create
 * methods place new variables there.
 */
package certa.vics.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

public class VariablesBlock {
    public final String name;
    public final String memType;
    public final boolean readOnly;
    public int startAddress;

    public final Map<String, Variable> map = new LinkedHashMap<>();
    private Variable lastVar = null;

    public VariablesBlock(String name, String memType, boolean readOnly) {
        this.name = name;
        this.memType = memType;
        this.readOnly = readOnly;
    }

    public void clear() {
        map.clear();
        lastVar = null;
    }

    protected void registerVariable(Variable var) throws SyntaxError {
        String key = var.name.toUpperCase();
        // Names are compared case-insensitively, so "Temp" and "TEMP" collide.
        if (map.containsKey(key))
            throw new SyntaxError("Duplicate variable \"" + var.name + "\" in \"" + name + "\"");

        map.put(key, var);
        lastVar = var;
    }

    /**
     * A negative offset places the variable at the block's current end.
     */
    public Variable createSimpleVar(String name, int type, boolean hidden, int offset) throws SyntaxError {
        return new Variable(hidden, name, type, (offset >= 0) ? offset : getSize(), this, null, 0, 0, null);
    }

    public Variable createArrayVar(String name, int type, int arraySize, VariablesBlock constBlock) throws SyntaxError {
        return new Variable(false, name, type, getSize(), this, null, 0, arraySize, constBlock);
    }

    public Variable createArrayItemVar(Variable arrayStart, int index) throws SyntaxError {
        return new Variable(true, arrayStart.arrayName + "[" + index + "]", arrayStart.type, getSize(), this, arrayStart, index, 0, null);
    }

    /**
     * Looks up by bare name and type. A name such as "t.size" is mapped to "t[0]" and returns that
     * array's size variable, though the type checked is the array's element type.
     */
    public Variable locateVar(String name, int type) {
        int p = name.indexOf(".size");
        if (p > 0) name = name.substring(0, p) + "[0]";
        Variable var = map.get(name.toUpperCase());
        if ((var != null) && (var.type == type)) {
            if (p > 0)
                return var.arraySizeVar;
            else
                return var;
        }
        return null;
    }

    /**
     * Follows the last registered variable, not the largest end; if that is a float at offset 6,
     * the result is 10.
     */
    public int getSize() {
        return (lastVar != null) ? (lastVar.offset + lastVar.getSize()) : 0;
    }

    @Override
    public String toString() {
        return memType;
    }
}
