/*
 * Holds one variable as the variables editor defines it: short name, owning block, value type,
 * array size, HTML comment and a list of initial values in which NaN means unset. It is built new,
 * from a compiled Variable or from JSON, and saveToJson writes the JSON form back. The add*Ref
 * methods record where the variable is read or written, feeding isUsed and isWritten. compileVar
 * turns it into a compiled Variable, or for system blocks only pushes initial values into the
 * linked one. Every setter returns whether anything changed; setName, setValueType, setBlock,
 * setComment and setInitArray throw IllegalStateException for system variables.
 */
package certa.vics.ide.variables;

import certa.vics.compiler.Device;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.compiler.VariablesBlock;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.FbdVariable;
import certa.vics.ide.modbus.RegView;
import certa.vics.ide.schedule.ScheduleTableView;
import certa.vics.ide.ui.WindowView;

import java.awt.Color;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Variable parameters created in VariablesEditor (NOT compiler's Variable).
  */
public class VariableDef {

  /** Parent editor */
  public final VariablesEditor editor;

  /**
   * Short name without block or type; fullName is derived from it.
   */
  private String name;
  /**
   * Written to JSON as the name and parsed back by Variable.NameParser in the JSON constructor.
   */
  private String fullName;
  private String comment = ""; // HTML
  private VariablesBlock block;
  private int valueType;
  /**
   * 0 means a scalar, which the constructors give a single initial value.
   */
  private int arraySize;
  /** Initial values copied into the compiled variable's init values */
  private ArrayList<Double> initValues = new ArrayList<Double>(1);
  /** Windows where this variable is used */
  protected RefList<WindowView> refWindows = new RefList<WindowView>();
  /** Code lines referencing this variable */
  protected RefList<Integer> refCodeLines = new RefList<Integer>();
  /** Modbus registers which reflect its value */
  protected RefList<RegView> refModbusRegs = new RefList<RegView>();
  /** FBD variables using this one */
  protected RefList<FbdVariable> refFbdVars = new RefList<FbdVariable>();
  /**
   * Schedule tables that use this variable.
   */
  protected RefList<ScheduleTableView> refSchedTables = new RefList<ScheduleTableView>();
  /** Present in archive */
  protected boolean isArchived;
  /** Link to compiled variable when program compile */
  protected Variable compiledVar;


  /** Создание новой переменной */
  public VariableDef(VariablesEditor editor, VariablesBlock block, String name, int valueType, int arraySize) {
    this.editor = editor;
    this.name = name;
    this.block = block;
    this.valueType = valueType;
    this.arraySize = arraySize;
    compiledVar = null;
    // New values start unset: array size 3 gives [NaN, NaN, NaN], and size 0 gives [NaN].
    if (arraySize > 0) {
      initValues.ensureCapacity(arraySize);
      for (int i = 0; i < arraySize; i++)
        initValues.add(new Double(Double.NaN));
    } else
      initValues.add(new Double(Double.NaN));
    updateFullName();
  }

  /** Импорт переменной */
  public VariableDef(VariablesEditor editor, VariablesBlock block, Variable var) {
    this.editor = editor;
    name = var.arrayName();
    comment = var.comment;
    this.block = block;
    valueType = var.type;
    arraySize = var.arraySize();
    // Stays linked to the imported compiled variable, which compileVar reuses for system blocks.
    compiledVar = var;
    if (arraySize > 0) {
      initValues.ensureCapacity(arraySize);
      for (int i = 0; i < arraySize; i++)
        initValues.add(var.arrayItems[i].initValue);
    } else
      initValues.add(var.initValue);
    updateFullName();
  }

  /** Создание связанной переменной */
  public VariableDef(VariablesEditor editor, String name, VariableDef aliasSrc) {
    this.editor = editor;
    this.name = name;
  }


  public static final Color EEPROM_COLOR = new Color(0xCEB49C);
  public static final Color RAM_COLOR = new Color(0xAFEEEE);
  public static final Color RO_RAM_COLOR = RAM_COLOR;
  public static final Color FLASH_COLOR = new Color(0xFFFF99);
  public static final Color NVRAM_COLOR = new Color(0xDDA0DD);

  /**
   * The color depends on which program or device block holds the variable; system inputs share the
   * RAM color, and any block not listed falls back to FLASH_COLOR.
   */
  public Color getMemColor() {
    Program prg = editor.mainFrame.program;
    Device dev = prg.device;
    if (block == dev.SysInVars) return RO_RAM_COLOR;
    if (block == dev.SysOutVars || block == prg.RamVars) return RAM_COLOR;
    if (block == dev.SysStoreVars || block == prg.StoreVars) return EEPROM_COLOR;
    if (block == dev.SysExtVars || block == prg.ExtVars) return NVRAM_COLOR;
    return FLASH_COLOR;
  }

//  -- Import FBD

  /** Импорт переменной из Json. */
  public VariableDef(VariablesEditor editor, JSONObject src) throws FbdLoadError, JSONException {
    this.editor = editor;
    try {
      String s = src.getString(JSON_NAME);
      Variable.NameParser vn = new Variable.NameParser(s);
      block = locateBlock(editor.mainFrame.program, vn.domain);
      valueType = vn.type;
      name = vn.name;
      if (editor.locateVar(name, block) != null)
        throw new FbdLoadError("Duplicate variable: \"" + s + "\"");
      comment = src.optString(JSON_COMMENT, "");
      arraySize = src.getInt(JSON_ARRAYSIZE);
      compiledVar = null;
      // An array without an init entry gets NaN in every slot; with one, the first arraySize
      // entries are read. A scalar uses optDouble, which gives NaN when the key is missing.
      if (arraySize > 0) {
        JSONArray inArray = src.optJSONArray(JSON_INIT);
        initValues.ensureCapacity(arraySize);
        if (inArray != null)
          for (int i = 0; i < arraySize; i++)
            initValues.add(inArray.getDouble(i));
        else
          for (int i = 0; i < arraySize; i++)
            initValues.add(Double.NaN);
      } else
        initValues.add(src.optDouble(JSON_INIT));
    }
    catch (SyntaxError e) { throw new FbdLoadError(e.getMessage()); }
    updateFullName();
  }

  /** Get VariablesBlock for JSON variable import */
  static VariablesBlock locateBlock(Program prg, String blockName) throws FbdLoadError {
    VariablesBlock b = prg.locateUserBlock(blockName);
    if (b == null)
      throw new FbdLoadError("Unknown user variable domain: " + blockName);
    return b;
  }

  /** Get VariablesBlock for JSON system variable import */
  static VariablesBlock locateSysBlock(Program prg, String blockName) throws FbdLoadError {
    VariablesBlock b = prg.locateSysBlock(blockName);
    if (b == null)
      throw new FbdLoadError("Unknown system variable domain: " + blockName);
    return b;
  }

//  -- Export FBD

  static final String JSON_NAME = "name";
  static final String JSON_COMMENT = "comment";
  static final String JSON_ARRAYSIZE = "array";
  static final String JSON_INIT = "init";
  static final String JSON_WRITTEN = "written";
  static final String JSON_WRITTENFBD = "writtenfbd";
  static final String JSON_MODBUS = "modbus";
  
  /**
   * An array writes init only when its first element is set, with later NaN entries written as
   * 0.0: [1.5, NaN] gives [1.5, 0.0], while [NaN, 2.0] writes no init. A scalar NaN is left out.
   * The written flags are computed from the current reference lists.
   */
  public void saveToJson(JSONObject jso) throws JSONException {
    jso.put(JSON_NAME, fullName);
    jso.put(JSON_ARRAYSIZE, arraySize);
    if (arraySize > 0) {
      if (!initValues.get(0).isNaN()) {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Double d : initValues)
          arr.put(d.isNaN()
              ? 0.0
              : d);
        jso.put(JSON_INIT, arr);
      }
    } else {
      Double d = initValues.get(0);
      if (!d.isNaN())
        jso.put(JSON_INIT, d);
    }
    jso.putOpt(JSON_COMMENT, comment);
    jso.put(JSON_WRITTEN, isWritten());
    jso.put(JSON_WRITTENFBD, isWrittenInFbd());
  }
  
//  -- Program usage

  public void addWindowRef(WindowView w, boolean write) {
    refWindows.add(w, write);
  }

  public void addCodeLineRef(int line, boolean write) {
    refCodeLines.add(line, write);
  }

  public void addModbusRef(RegView reg, boolean write) {
    refModbusRegs.add(reg, write);
  }

  public void addArchiveRef() {
    isArchived = true;
  }

  /** Add write/readonly FBD variable link
    * @arg var FBD Variable
    * @arg write true if the variable is written */
  public void addFbdRef(FbdVariable var, boolean write) {
    refFbdVars.add(var, write);
  }

  public void addScheduleRef(ScheduleTableView table, boolean write) {
    refSchedTables.add(table, write);
  }

  /**
   * Archive membership counts as use but not as a write.
   */
  public boolean isUsed() {
    return refWindows.isUsed()
      || refCodeLines.isUsed()
      || refFbdVars.isUsed()
      || refModbusRegs.isUsed()
      || refSchedTables.isUsed()
      || isArchived;
  }

  /** Has at least one RW instance */
  public boolean isWritten() {
    return refWindows.isWritten()
      || refCodeLines.isWritten()
      || refFbdVars.isWritten()
      || refModbusRegs.isWritten()
      || refSchedTables.isWritten();
  }

  /** Has at least one RW FBD instance */
  public boolean isWrittenInFbd() {
    return refFbdVars.isWritten();
  }

  /**
   * Escapes angle brackets before adding <br>, so the inserted line breaks stay real tags:
   * "a<b\nc" becomes "a&lt;b<br>c".
   */
  public static String encodeLF(String s) {
		if (s == null) return null;
		return s.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\n", "<br>");
	}

	/**
	 * Reverses encodeLF, giving plain text for a stored comment.
	 */
	public static String decodeLF(String s) {
		if (s == null) return null;
		return s.replace("&lt;", "<")
			.replace("&gt;", ">")
			.replace("<br>", "\n");
	}




// -- Compile

  /** Создание переменной */
  public void compileVar() throws SyntaxError {
    Program prg = editor.mainFrame.program;
    Device dev = prg.device;
    // Input variables
    if (block == dev.SysInVars)
      return;
     if (block == dev.SysStoreVars || block == dev.SysExtVars || block == dev.SysOutVars) {
       // System variable: only set initValue
      updateInit();
      return;
    }

    if (arraySize > 0)
      compiledVar = block.createArrayVar(name, valueType, arraySize, prg.Constants);
    else
      compiledVar = block.createSimpleVar(name, valueType, false, -1);
    updateInit();
    compiledVar.comment = comment;
  }

  /**
   * Copies by position, so the compiled array is expected to have as many items as initValues.
   */
  private void updateInit() {
    if (compiledVar.isArray()) {
      int i = 0;
      for (Variable v : compiledVar.arrayItems)
        v.initValue = initValues.get(i++);
    } else
      compiledVar.initValue = initValues.get(0);
  }

// -- Accessors and flags

  /** System variable */
  public boolean isSystem() {
    Device dev = editor.mainFrame.program.device;
    return block == dev.SysInVars
        || block == dev.SysOutVars
        || block == dev.SysStoreVars
        || block == dev.SysExtVars;
  }

  /**
   * Every block except constants and system inputs can be written.
   */
  public boolean isWritable() {
    Program prg = editor.mainFrame.program;
    return block != prg.Constants && block != prg.device.SysInVars; 
  }

  /**
   * FBD writes are further barred from blocks with limited write counts.
   */
  public boolean isWritableInFbd() {
    return isWritable() && !hasLimitedWrites();
  }

  /** Write count limitation for StoreVar and SysStoreVar */
  public boolean hasLimitedWrites() {
    Program prg = editor.mainFrame.program;
    return block == prg.StoreVars || block == prg.device.SysStoreVars;
  }

  @Override
  public String toString() {
    return name;
  }

  public String getName() {
    return name;
  }

  /**
   * Example: block B, type string T and name x give "B.T.x".
   */
  private void updateFullName() {
    fullName = block.name
      + "." + Variable.typeToString(valueType)
      + "." + name;
  }

  public String getFullName() {
    return fullName;
  }

  /**
   * One letter per memory kind, grouped as in getMemColor, with system inputs counted as RAM; any
   * other block gives F.
   */
  public String getMemTypeShort() {
    Program prg = editor.mainFrame.program;
    if (block == prg.RamVars || block == prg.device.SysInVars || block == prg.device.SysOutVars) return "R";
    if (block == prg.StoreVars || block == prg.device.SysStoreVars) return "E";
    if (block == prg.ExtVars || block == prg.device.SysExtVars) return "N";
    return "F";
  }

  public String getMemTypeLong() {
    return block.memType;
  }

  public String getCommentHtml() {
    return comment;
  }

  public String getCommentStr() {
    return decodeLF(comment);
  }

  public VariablesBlock getBlock() {
    return block;
  }

  public int getValueType() {
    return valueType;
  }

  public boolean setValueType(int t) {
    if (checkNotSystem() && valueType != t) {
      valueType = t;
      updateFullName();
      return true;
    } else
      return false;
  }


  /**
   * For an array this is the first item, whose NaN marks the whole array as unset in saveToJson.
   */
  public double getInitValue() {
    return initValues.get(0);
  }

  /**
   * Changes only element 0, so on an array it sets just the first item; it returns false for an
   * equal value, such as 2.0 over 2.0.
   */
  public boolean setInitValue(double v) {
    double t = initValues.get(0);
    if (t != v || (Double.isNaN(t) ^ Double.isNaN(v))) {
      initValues.set(0, v);
      return true;
    }
    return false;
  }


  public int getArraySize() {
    return arraySize;
  }

  /**
   * Returns the internal list itself, so changes made through it alter this variable's initial
   * values.
   */
  protected ArrayList<Double> getInitValuesArray() {
    return initValues;
  }

  /**
   * Keeps the passed list itself. Change detection uses List.equals, under which Double treats NaN
   * as equal to NaN. For a size above 1 the list must be exactly that long, so size 3 with two
   * values throws; size 0 or 1 accepts any length.
   */
  public boolean setInitArray(int size, ArrayList<Double> init) {
    if (checkNotSystem() && (size != arraySize || !initValues.equals(init))) {
      if (size > 1 && size != init.size())
        throw new IllegalArgumentException("Invalid init array size");
      arraySize = size;
      initValues = init;
      return true;
    } else
      return false;
  }


  /**
   * Never returns false: it throws for system variables, so it serves as the first operand of the
   * && guards in the setters.
   */
  private boolean checkNotSystem() {
    if (isSystem())
      throw new IllegalStateException("Trying to modify system variable!"); // Catch bugs
    return true;
  }

  public boolean setName(String name) {
    if (checkNotSystem() && !this.name.equals(name)) {
      this.name = name;
      updateFullName();
      return true;
    } else
      return false;
  }

  /**
   * Trims and encodes first, so the comparison is made against the stored HTML form: " a\nb " is
   * stored as "a<br>b".
   */
  public boolean setComment(String c) {
    if (checkNotSystem()) {
      if (c != null)
        c = c.trim();
      String s = encodeLF(c);
      if (!comment.equals(s)) {
        comment = s;
        return true;
      }
    }
    return false;
  }

  /**
   * Blocks are compared by identity, as elsewhere in this class.
   */
  public boolean setBlock(VariablesBlock b) {
    if (checkNotSystem() && block != b) {
      block = b;
      updateFullName();
      return true;
    } else
      return false;
  }


}
