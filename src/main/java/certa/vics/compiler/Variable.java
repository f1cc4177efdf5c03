/*
 * Describes one compiled variable: its block, byte offset, type and the dotted full name
 * "block.t.name", where t is b, i or f. Declaring an array builds the first element and registers
 * hidden further elements in the same block. It also adds a hidden integer size variable to the
 * constant block, with the length as its initial value. NameParser splits a full name back into
 * its parts.
 */
package certa.vics.compiler;

public class Variable {
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_FLOAT = 3;

    public static class NameParser {
        public final String domain;
        public final int type;
        public final String name;

        /**
         * Requires a non-empty domain, a one-character type between the two dots and at least one
         * name character. For example, "ram.f.temp" yields domain "ram", TYPE_FLOAT and name
         * "temp".
         */
        public NameParser(String fullName) throws SyntaxError {
            int firstDot = fullName.indexOf('.');
            int secondDot = fullName.indexOf('.', firstDot + 1);

            if ((firstDot <= 0) || (secondDot != firstDot + 2) || (secondDot > fullName.length() - 2))
                throw new SyntaxError("Invalid variable name: \"" + fullName + "\"");

            domain = fullName.substring(0, firstDot);
            type = stringToType(fullName.substring(firstDot + 1, secondDot));

            if (type == 0)
                throw new SyntaxError("Invalid variable type: \"" + fullName + "\"");

            name = fullName.substring(secondDot + 1);

            if (name.contains(" "))
                throw new SyntaxError("Variable name contains spaces: \"" + fullName + "\"");
        }
    }

    public final boolean hidden;
    public final String name;
    public final String arrayName;
    public final int type;
    public final int offset;
    public final VariablesBlock block;
    /**
     * Non-null only for the first element of an array, and it holds every element in order with
     * that first element at index 0.
     */
    public final Variable[] arrayItems;
    public final Variable arraySizeVar;
    public final Variable arrayStart;
    /**
     * Element index for array items, and -1 for the size variable.
     */
    public final int indexInArray;

    public String comment = "";
    /**
     * NaN means no initial value; hasInitValue also treats zero and infinities as none.
     */
    public double initValue = Double.NaN;

    private String fullName;
    private String fullArrayName;
    private String fullArrayNameSize;

    public Variable(boolean hidden, String name, int type, int offset,
                    VariablesBlock block, Variable arrayStart, int indexInArray, int arraySize,
                    VariablesBlock constBlock)
            throws SyntaxError {

        this.hidden = hidden;
        this.type = type;
        this.offset = offset;
        this.block = block;

        // For block "ram", name "t", TYPE_FLOAT and size 3, the names are "ram.f.t[0]", "ram.f.t"
        // and "ram.f.t{3}". Elements t[1] and t[2] sit 4 and 8 bytes past t[0], and the size
        // variable is named "ram.f.t.size".
        if (arraySize > 0) {
            this.name = name + "[0]";
            this.arrayName = name;
            this.fullName = block.name + "." + typeToString(type) + "." + this.name;
            this.fullArrayName = block.name + "." + typeToString(type) + "." + this.arrayName;
            this.fullArrayNameSize =  block.name + "." + typeToString(type) + "." + this.arrayName + "{" + arraySize + "}";
            // Registration must precede the element loop, because each element takes its offset
            // from the block's last registered variable.
            block.registerVariable(this);
            arrayItems = new Variable[arraySize];
            arrayItems[0] = this;
            for (int i = 1; i < arraySize; ++i)
                arrayItems[i] = block.createArrayItemVar(this, i);
            // fullArrayName must already be set, because this call takes the else branch with
            // index -1 and builds its name from it.
            arraySizeVar = new Variable(
                    true,
                    "__arraySize" + (sizeCounter++),
                    Variable.TYPE_INT,
                    constBlock.getSize(),
                    constBlock,
                    this,
                    -1,
                    0,
                    null
            );
            arraySizeVar.initValue = arraySize;
            this.arrayStart = this;
            this.indexInArray = 0;
        } else {
            this.name = name;
            this.arrayName = name;
            if ((arrayStart != null) && (indexInArray < 0))
                this.fullName = arrayStart.fullArrayName + ".size";
            else
                this.fullName = block.name + "." + typeToString(type) + "." + this.name;
            this.fullArrayName = this.fullName;
            this.fullArrayNameSize = this.fullName;
            block.registerVariable(this);
            arrayItems = null;
            arraySizeVar = null;
            this.arrayStart = arrayStart;
            this.indexInArray = indexInArray;
        }
    }

    public String fullName() {
        return fullName;
    }

    public String arrayName() {
        return arrayName;
    }

    public String fullArrayName() {
        return fullArrayName;
    }

    public String fullArrayNameSize() {
        return fullArrayNameSize;
    }

    public boolean hasInitValue() {
        return !Double.isNaN(initValue) && !Double.isInfinite(initValue) && (initValue != 0);
    }

    public boolean isArray() {
        return (arrayItems != null);
    }

    public int arraySize() {
        if (arrayItems != null)
            return arrayItems.length;
        else
            return 0;
    }

    @Override
    public String toString() {
        if (arrayItems != null)
            return fullName + " (size: " + arrayItems.length + ")";
        else
            return fullName;
    }

    private static int sizeCounter = 0;

    public static String typeToString(int type) {
        if (type == TYPE_BOOL) return "b";
        else if (type == TYPE_INT) return "i";
        else if (type == TYPE_FLOAT) return "f";
        else return "?";
    }

    public static String typeToUpperString(int type) {
        if (type == TYPE_BOOL) return "B";
        else if (type == TYPE_INT) return "I";
        else if (type == TYPE_FLOAT) return "F";
        else return "?";
    }

    /**
     * Any other string gives 0, which NameParser rejects as an invalid type.
     */
    public static int stringToType(String s) {
        if (s.equalsIgnoreCase("b")) return TYPE_BOOL;
        else if (s.equalsIgnoreCase("i")) return TYPE_INT;
        else if (s.equalsIgnoreCase("f")) return TYPE_FLOAT;
        else return 0;
    }

    /**
     * Byte width used for offsets; any type other than bool or int counts as 4.
     */
    public int getSize() {
        if (type == TYPE_BOOL) return 1;
        else if (type == TYPE_INT) return 2;
        else return 4;
    }

    /**
     * Valid only once the block's startAddress has been set.
     */
    public int getAddress() {
        return offset + block.startAddress;
    }

    /**
     * Writes the most significant byte first and returns the offset just past the value. An int
     * keeps only its low 16 bits, so 300 is written as 0x01 0x2C.
     */
    public int fillInitValue(byte[] buf, int offset) {
        double v = hasInitValue() ? initValue : 0;
        int value = 0;
        if (type == TYPE_FLOAT) {
            value = Float.floatToIntBits((float) v);
            buf[offset++] = (byte) (value >>> 24);
            buf[offset++] = (byte) (value >>> 16);
            buf[offset++] = (byte) (value >>> 8);
            buf[offset++] = (byte) (value);
        } else if (type == TYPE_INT) {
            value = (int) Math.round(v);
            buf[offset++] = (byte) (value >>> 8);
            buf[offset++] = (byte) (value);
        } else
            buf[offset++] = (byte) Math.round(v);
        return offset;
    }
}
