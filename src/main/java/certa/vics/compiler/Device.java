/*
 * Builds the compiler's model of the target controller from a UTF-8 properties resource. The
 * constructor loads the properties and reads the model, firmware and memory layout as integers
 * through getInt. It derives the constant-area size, fills a fixed table of command signatures and
 * builds an upper-case name index over that table. It then scans the property keys and passes
 * those with a SysIn, SysOut, SysStore or SysExt prefix to parseSysVar, which declares a typed
 * system variable at the given address in the matching block. The loaded properties stay in a
 * field because both helpers read from it.
 */
package certa.vics.compiler;

import certa.vics.Utils;
import certa.vics.lcd.LcdFont;
import certa.vics.lcd.fonts.Cyrillic5x8;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Вычислитель, для которого выполняется компиляция программы.
 */
public class Device {
	public final LcdFont FONT = new Cyrillic5x8();
	public final int DISPLAY_COLS = 8;
	public final int DISPLAY_ROWS = 2;
	public final int STRING_SIZE = 6;
	
	/**
	 * PropsFile is kept so that every ErrorInFile raised during construction can name the file it
	 * came from.
	 */
	public final String PropsFile, Name;
	/**
	 * All of these except MaxConstSize are read by getInt in the constructor; MaxConstSize is
	 * derived from three of them, so it must be computed after they are assigned.
	 */
	public final int ModelId, Firmware, RamSize, RamStart,
		NvramSize, NvramStart, EepromSize, EepromStart, 
		FlashSize, FlashStart, ConstStart, CodeStart, 
		ExtEepromArchiveStart, ExtEepromScheduleStart, MaxConstSize;
	public final CommandDef[] CommandList;
	/**
	 * Keys are the command names upper-cased, so a lookup with a mixed-case name finds nothing;
	 * the values are the same objects held in CommandList.
	 */
	public final Map<String, CommandDef> CommandMap = new HashMap<String, CommandDef>();
	
	/**
	 * Filled by parseSysVar: SysIn and SysOut variables are checked against RamStart, SysStore
	 * against EepromStart and SysExt against NvramStart.
	 */
	public final VariablesBlock
		SysInVars = new VariablesBlock("SysIn", "Sys. RAM", true),
		SysOutVars = new VariablesBlock("SysOut", "Sys. RAM", false),
		SysStoreVars = new VariablesBlock("SysStore", "Sys. EEPROM", false),
		SysExtVars = new VariablesBlock("SysExt", "Sys. NVRAM", false);

	/**
	 * Assigned before any getInt or parseSysVar call, since both read values from it rather than
	 * from the file.
	 */
	private Properties props;
	
	public Device(String propsFileName) 
		throws FileNotFoundException, IOException, ErrorInFile
	{
		// Set before anything can fail, so the errors below can carry the file name.
		PropsFile = propsFileName;
		// Чтение файла конфигурации
		props = new Properties();
		// Wrapping the stream as UTF-8 overrides the ISO-8859-1 that Properties.load(InputStream)
		// would assume, so non-Latin names and comments load intact; the finally closes the reader
		// even when load throws.
		Reader reader = new InputStreamReader(
				Utils.getResourceStream(propsFileName), "UTF8");
		try{
			props.load(reader);
		}finally{
			reader.close();
		}
		
		// Unlike the numeric settings, a missing name is not an error: getProperty returns null
		// and Name stays null.
		Name = props.getProperty("device.name");
		
		// Each getInt call throws ErrorInFile on a missing, blank or non-numeric value, so
		// construction stops at the first bad key.
		ModelId = getInt("device.id");
		Firmware = getInt("device.firmware");
		RamSize = getInt("ram.size");
		RamStart = getInt("ram.offset");
		NvramSize = getInt("nvram.size");
		NvramStart = getInt("nvram.offset");
		EepromSize = getInt("eeprom.size");
	    EepromStart = getInt("eeprom.offset");
	    FlashSize = getInt("flash.size");
	    FlashStart = getInt("flash.offset");
	    ConstStart = getInt("const.offset");
	    CodeStart = getInt("code.offset");
	    // Bytes from the constant area's start to the end of flash, e.g. flash at 0x8000 of size
	    // 0x8000 with constants at 0xC000 gives 0x8000 - 0x4000 = 0x4000.
	    MaxConstSize = FlashSize - (ConstStart - FlashStart);
	    ExtEepromArchiveStart = getInt("exteeprom.archive");
	    ExtEepromScheduleStart = getInt("exteeprom.schedule");

	    // Each CommandDef receives this Device while the constructor is still running; the size
	    // and offset fields above are already set, but CommandList and CommandMap are not. In
	    // every signature the IN_ entries come before OUT_ and G_ entries, except in ArrayPutB,
	    // ArrayPutI and ArrayPutF, where the index input follows the array output. Ret and End
	    // pass null instead of an argument array.
	    CommandList = new CommandDef[] {
	    	// арифмеика и логика
	    	new CommandDef("AND", this, new ArgumentDef[]{IN_BOOL_LIST, OUT_BOOL}),
	    	new CommandDef("OR", this, new ArgumentDef[]{IN_BOOL_LIST, OUT_BOOL}),
	    	new CommandDef("XOR", this, new ArgumentDef[]{IN_BOOL_LIST, OUT_BOOL}),
	    	new CommandDef("NOT", this, new ArgumentDef[]{IN_BOOL, OUT_BOOL}),
	    	new CommandDef("AddI", this, new ArgumentDef[]{IN_INT_LIST, OUT_INT}),
	    	new CommandDef("AddF", this, new ArgumentDef[]{IN_FLOAT_LIST, OUT_FLOAT}),
	    	new CommandDef("AverI", this, new ArgumentDef[]{IN_INT_LIST, OUT_INT}),
	    	new CommandDef("AverF", this, new ArgumentDef[]{IN_FLOAT_LIST, OUT_FLOAT}),
	    	new CommandDef("SubI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("SubF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("MulI", this, new ArgumentDef[]{IN_INT_LIST, OUT_INT}),
	    	new CommandDef("MulF", this, new ArgumentDef[]{IN_FLOAT_LIST, OUT_FLOAT}),
	    	new CommandDef("DivI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("Mod", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("DivF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("IntervI", this, new ArgumentDef[]{
	    			IN_INT, IN_INT, IN_INT, OUT_BOOL, OUT_BOOL, OUT_BOOL}),
	    	new CommandDef("IntervF", this, new ArgumentDef[]{
	    			IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, OUT_BOOL, OUT_BOOL}),
	    	new CommandDef("EquI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("LessI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("GrEqI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("EquF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	new CommandDef("LessF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	new CommandDef("GrEqF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	new CommandDef("ItoB", this, new ArgumentDef[]{IN_INT, OUT_BOOL}),
	    	new CommandDef("BtoI", this, new ArgumentDef[]{IN_BOOL, OUT_INT}),
	    	new CommandDef("ItoF", this, new ArgumentDef[]{IN_INT, OUT_FLOAT}),
	    	new CommandDef("FtoI", this, new ArgumentDef[]{IN_FLOAT, OUT_INT}),
	    	new CommandDef("MovB", this, new ArgumentDef[]{IN_BOOL, OUT_BOOL}),
	    	new CommandDef("MovI", this, new ArgumentDef[]{IN_INT, OUT_INT}),
	    	new CommandDef("MovF", this, new ArgumentDef[]{IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("ArrayGetB", this, new ArgumentDef[]{IN_BOOLARRAY, IN_INT, OUT_BOOL}),
	    	new CommandDef("ArrayGetI", this, new ArgumentDef[]{IN_INTARRAY, IN_INT, OUT_INT}),
	    	new CommandDef("ArrayGetF", this, new ArgumentDef[]{IN_FLOATARRAY, IN_INT, OUT_FLOAT}),

	    	new CommandDef("ArrayPutB", this, new ArgumentDef[]{IN_BOOL, OUT_BOOLARRAY_S, IN_INT}),
	    	new CommandDef("ArrayPutI", this, new ArgumentDef[]{IN_INT, OUT_INTARRAY_S, IN_INT}),
	    	new CommandDef("ArrayPutF", this, new ArgumentDef[]{IN_FLOAT, OUT_FLOATARRAY_S, IN_INT}),
	    	
	    	new CommandDef("Jump", this, new ArgumentDef[]{IN_LABEL}),
	    	new CommandDef("JumpIfZ", this, new ArgumentDef[]{IN_BOOL, IN_LABEL}),
	    	new CommandDef("Call", this, new ArgumentDef[]{IN_SUB}),
	    	new CommandDef("Ret", this, null),
	    	new CommandDef("End", this, null),

	    	// счетчики и таймеры
	    	new CommandDef("Counter", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_INT, 
	    			OUT_BOOL, OUT_BOOL, OUT_INT, 
	    			G_BOOL, G_BOOL, G_BOOL, G_BOOL, G_INT}),
	    	new CommandDef("Timer", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_INT}),
	    	new CommandDef("DelayOn", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_INT, G_INT}),
	    	new CommandDef("DelayOff", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_INT, G_INT}),
	    	new CommandDef("GisterI", this, new ArgumentDef[]{
	    			IN_INT, IN_INT, IN_INT, IN_INT, OUT_BOOL, G_BOOL}),
	    	new CommandDef("GisterF", this, new ArgumentDef[]{
	    			IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, G_BOOL}),
	    	new CommandDef("Pulse", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, IN_INT, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_INT}),

	    	// регуляторы 
	    	new CommandDef("PID", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT, 
	    			IN_FLOAT, IN_FLOAT, OUT_FLOAT, 
	    			G_INT, G_FLOAT, G_FLOAT, G_FLOAT, G_FLOAT}),
	    	new CommandDef("PI", this, new ArgumentDef[]{
	    			IN_BOOL, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, 
	    			G_INT, G_FLOAT, G_FLOAT}),
	    	new CommandDef("ActuatorA", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT,
	    			OUT_FLOAT, G_BOOL, G_BOOL, G_INT}),
	    	new CommandDef("ActuatorD", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, IN_INT, IN_INT, IN_INT, IN_FLOAT, IN_FLOAT,
	    			IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, 
	    			OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_FLOAT, 
	    			G_INT, G_INT, G_INT, G_FLOAT}),
	    	new CommandDef("XYTable", this, new ArgumentDef[]{
	    			IN_FLOATARRAY, IN_FLOATARRAY_S, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("LineF", this, new ArgumentDef[]{
	    			IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT}),

	    	// сравнения
	    	new CommandDef("NotEqI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("GreaterI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("LeEqI", this, new ArgumentDef[]{IN_INT, IN_INT, OUT_BOOL}),
	    	new CommandDef("NotEqF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	new CommandDef("GreaterF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	new CommandDef("LeEqF", this, new ArgumentDef[]{IN_FLOAT, IN_FLOAT, OUT_BOOL}),
	    	
	    	// прочие функции
	    	new CommandDef("AbsI", this, new ArgumentDef[]{IN_INT, OUT_INT}),
	    	new CommandDef("AbsF", this, new ArgumentDef[]{IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("SignI", this, new ArgumentDef[]{IN_INT, OUT_INT}),
	    	new CommandDef("SignF", this, new ArgumentDef[]{IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("RSt", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
	    	new CommandDef("SRt", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
	    	new CommandDef("SwiB", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, IN_BOOL, OUT_BOOL}),
	    	new CommandDef("SwiI", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("SwiF", this, new ArgumentDef[]{
	    			IN_BOOL, IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("SelB", this, new ArgumentDef[]{
	    			IN_INT, IN_BOOL_LIST, OUT_BOOL}),
	    	new CommandDef("SelI", this, new ArgumentDef[]{
	    			IN_INT, IN_INT_LIST, OUT_INT}),
	    	new CommandDef("SelF", this, new ArgumentDef[]{
	    			IN_INT, IN_FLOAT_LIST, OUT_FLOAT}),
	    	new CommandDef("LimMaxI", this, new ArgumentDef[]{
	    			IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("LimMinI", this, new ArgumentDef[]{
	    			IN_INT, IN_INT, OUT_INT}),
	    	new CommandDef("LimMaxF", this, new ArgumentDef[]{
	    			IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("LimMinF", this, new ArgumentDef[]{
	    			IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
	    	new CommandDef("Actuator3P", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, 
	    			IN_INT, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT,
	    			OUT_BOOL, OUT_BOOL, G_BOOL, G_BOOL, 
	    			G_INT, G_INT, G_INT, G_FLOAT, G_FLOAT}),
	    	
	    	new CommandDef("EquB", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, OUT_BOOL}),
	    	new CommandDef("MovIfB", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
	    	new CommandDef("MovIfI", this, new ArgumentDef[]{
	    			IN_BOOL, IN_INT, OUT_INT, G_BOOL}),
	    	new CommandDef("MovIfF", this, new ArgumentDef[]{
	    			IN_BOOL, IN_FLOAT, OUT_FLOAT, G_BOOL}),
	    	new CommandDef("Rotate2", this, new ArgumentDef[]{
	    			IN_BOOL, IN_BOOL, IN_INT, 
	    			OUT_BOOL, OUT_BOOL, OUT_INT, 
	    			G_BOOL, G_INT_NV, G_INT}),
	    	new CommandDef("Impulse", this, new ArgumentDef[]{
	    			IN_BOOL, OUT_BOOL, G_BOOL}),
	    	new CommandDef("ScheduleB", this, new ArgumentDef[]{
	    			IN_BYTE_NUM, IN_BOOL, IN_BOOL, G_INT}),
	    	new CommandDef("ScheduleI", this, new ArgumentDef[]{
	    			IN_BYTE_NUM, IN_BOOL, IN_INT, G_INT}),
	    	new CommandDef("ScheduleF", this, new ArgumentDef[]{
	    			IN_BYTE_NUM, IN_BOOL, IN_FLOAT, G_INT}),
	    	new CommandDef("Archive", this, new ArgumentDef[]{
	    			IN_BOOL_LIST, G_BOOL_LIST_NO_S}),
	    	};

	    // индекс команд по имени в верхнем регистре
	    for (CommandDef c : CommandList)
	    	CommandMap.put(c.Name.toUpperCase(), c);
	    

	    // системные переменные 
	    for( String key : props.stringPropertyNames() ){
	    	// stringPropertyNames has no defined order, so system variables are created in no
	    	// fixed order. Prefixes match case-insensitively, and keys with none of the four
	    	// prefixes are ignored. Each block's region start is passed as the address limit.
	    	if( key.toUpperCase().startsWith("SYSIN.") )
	    		parseSysVar(SysInVars, key, RamStart);
	    	else
	    	if( key.toUpperCase().startsWith("SYSOUT.") )
	    		parseSysVar(SysOutVars, key, RamStart);
	    	else 
	    	if( key.toUpperCase().startsWith("SYSSTORE.") )
	    		parseSysVar(SysStoreVars, key, EepromStart);
	    	else 
	    	if( key.toUpperCase().startsWith("SYSEXT.") )
	    		parseSysVar(SysExtVars, key, NvramStart);
	    }
	    
	}
	
	/**
	 * Парсит свойства вида "SysIn.B.sensor = 10"
	 * @param domain	блок переменых
	 * @param key	ключ свойства
	 * @param maxAddr   максимально возможный адрес
	 * @throws ErrorInFile
	 */
	private void parseSysVar(VariablesBlock domain, String key, int maxAddr)
		throws ErrorInFile
	{
		// Key parts are located by offset from the block name's length plus one for the dot; e.g.
		// with a five-letter name, "SysIn.B.sensor" yields substring(6, 8) = "B." and the name
		// "sensor" from index 8.
		int dnl = domain.name.length();
		try{
			String s;
			int addr, type;

			// определим тип переменной и максимально допустимый для нее адрес
			try{ s = key.substring(dnl+1, dnl+3); }//SysStore. x.
				catch(IndexOutOfBoundsException e){ s = null; }
			// A key too short to hold the type letter gives null here, which matches no branch and
			// ends in the SyntaxError. The limit is lowered by the variable's size in bytes (1, 2
			// or 4), so its last byte must lie before the passed offset; e.g. with 0x100 an int
			// may start at 0xFE at most.
			if( "B.".equalsIgnoreCase(s) ){
				maxAddr -= 1;
				type = 1; // bool
			}else if( "I.".equalsIgnoreCase(s) ){
				maxAddr -= 2;
				type = 2; // int
			}else if( "F.".equalsIgnoreCase(s) ){
				maxAddr -= 4;
				type = 3; // float
			}else{
				throw new SyntaxError(
						"Invalid variable type (b, i, f are expected): \"" + key + "\"");
			}
			
			// определим имя переменной
			try{ s = key.substring(dnl+3); }//SysStore. x.xx
				catch(IndexOutOfBoundsException e){ s = null; }
			// The name is everything after the type letter and its dot, so "SysIn.B." with nothing
			// after it is rejected.
			if( s == null || s.length() == 0 )
				throw new SyntaxError("Invalid variable name: \"" + key + "\"");
				
			// определим ее адрес
			String val = props.getProperty(key);
			if( val != null )val = val.trim(); 
			if( val == null || val.equals("") )// всегда не null
				throw new ErrorInFile(PropsFile, "\"" + key + "\" not found");
			
			// будем брать первую часть по разделителю #
			int p = val.indexOf('#');
			// Text before a '#' is the address and text after it becomes the variable comment,
			// e.g. "0x20 # fan" gives address 32 and comment "fan"; without '#', the whole trimmed
			// value is decoded.
			String ts = p > 0 ? val.substring(0, p).trim() : val;
			try{
				addr = Integer.decode(ts);
			}catch(NumberFormatException e){
				throw new ErrorInFile(PropsFile, "Invalid \"" + key + 
						"\" address: \"" + ts + "\"");
			}
			
			// Only the upper bound is checked here; a negative decoded address passes this test.
			if( addr > maxAddr )
				throw new ErrorInFile(
					PropsFile,
					"Address of \"" + key + "\" (" + addr 
						+ ") exceeds limit (" + maxAddr + ")"
				);

			// наконец, создадим саму переменную
			Variable var = domain.createSimpleVar(s, type, false, addr);
			
			// и комменатрий к ней
			if( p >= 0 && p < val.length() - 1 )
				var.comment = val.substring(p+1, val.length()).trim();

		}catch(SyntaxError e){
			// Syntax errors found while parsing the key are rethrown as ErrorInFile naming the
			// properties file, so the caller sees one error type for every bad entry.
			throw new ErrorInFile(PropsFile, e);
		}
		
	}

	/**
	 * Считывает свойство с целочисленным значением.
	 * @param key имя свойства
	 * @return значение свойства
	 * @throws ErrorInFile
	 */
	protected int getInt(String key)
		throws ErrorInFile
	{
		// Leading and trailing spaces are trimmed before decoding, and Integer.decode accepts
		// decimal, 0x or # hexadecimal and leading-zero octal, e.g. "0x100" gives 256 and "010"
		// gives 8.
		String s = props.getProperty(key);
		if( s != null )s = s.trim();
		if( s == null || s.equals("") )
			throw new ErrorInFile(PropsFile, "\"" + key + "\" not found");
		try{
			return Integer.decode(s);
		}catch(NumberFormatException e){
			throw new ErrorInFile(PropsFile, "Invalid \"" + key + 
					"\" value: \"" + s + "\"");
		}
	}

	// определения аргументов команд
	private static final ArgumentDef IN_BOOL = 
		new ArgumentDef(1,  false, false, false, false, true, false, false);
	/**
	 * These are static, so they are initialised before any Device is constructed even though they
	 * are declared after the constructor that uses them. The first argument uses the 1, 2, 3
	 * numbering that parseSysVar gives to bool, int and float, and every IN_ entry of those types
	 * has the fifth flag set.
	 */
	private static final ArgumentDef IN_INT = 
		new ArgumentDef(2,  false, false, false, false, true, false, false);
	private static final ArgumentDef IN_FLOAT = 
		new ArgumentDef(3,  false, false, false, false, true, false, false);
	
	/**
	 * The array forms differ from the scalar ones only by the first flag.
	 */
	private static final ArgumentDef IN_BOOLARRAY = 
		new ArgumentDef(1,  true, false, false, false, true, false, false);
	private static final ArgumentDef IN_INTARRAY = 
		new ArgumentDef(2,  true, false, false, false, true, false, false);
	private static final ArgumentDef IN_FLOATARRAY = 
		new ArgumentDef(3,  true, false, false, false, true, false, false);

	/**
	 * Adds the second flag to the float array input; the OUT_*ARRAY_S entries below set the same
	 * two flags without the fifth.
	 */
	private static final ArgumentDef IN_FLOATARRAY_S = 
		new ArgumentDef(3,  true, true, false, false, true, false, false);
	
	/**
	 * The list forms set the third flag instead of the first.
	 */
	private static final ArgumentDef IN_BOOL_LIST = 
		new ArgumentDef(1,  false, false, true, false, true, false, false);
	private static final ArgumentDef IN_INT_LIST = 
		new ArgumentDef(2,  false, false, true, false, true, false, false);
	private static final ArgumentDef IN_FLOAT_LIST = 
		new ArgumentDef(3,  false, false, true, false, true, false, false);
	
	/**
	 * Outputs leave all seven flags false.
	 */
	private static final ArgumentDef OUT_BOOL = 
		new ArgumentDef(1, false, false, false, false, false, false, false);
	private static final ArgumentDef OUT_INT = 
		new ArgumentDef(2, false, false, false, false, false, false, false);
	private static final ArgumentDef OUT_FLOAT = 
		new ArgumentDef(3, false, false, false, false, false, false, false);

	private static final ArgumentDef OUT_BOOLARRAY_S = 
		new ArgumentDef(1, true, true, false, false, false, false, false);
	private static final ArgumentDef OUT_INTARRAY_S = 
		new ArgumentDef(2, true, true, false, false, false, false, false);
	private static final ArgumentDef OUT_FLOATARRAY_S = 
		new ArgumentDef(3, true, true, false, false, false, false, false);

	/**
	 * The G_ entries are set apart by the sixth flag alone; G_INT_NV adds the seventh.
	 */
	private static final ArgumentDef G_BOOL = 
		new ArgumentDef(1, false, false, false, false, false, true, false);
	private static final ArgumentDef G_INT = 
		new ArgumentDef(2, false, false, false, false, false, true, false);
	private static final ArgumentDef G_INT_NV = 
			new ArgumentDef(2, false, false, false, false, false, true, true);
	private static final ArgumentDef G_FLOAT = 
		new ArgumentDef(3, false, false, false, false, false, true, false);

	/**
	 * Codes 100 and 101 lie outside the variable type numbering and are used only by the Jump,
	 * JumpIfZ and Call signatures.
	 */
	private static final ArgumentDef IN_LABEL = 
		new ArgumentDef(100,  false, false, false, false, true, false, false);
	private static final ArgumentDef IN_SUB = 
		new ArgumentDef(101,  false, false, false, false, true, false, false);

	/**
	 * Code 102 appears only as the first argument of ScheduleB, ScheduleI and ScheduleF; unlike
	 * the other IN_ entries, it leaves the fifth flag false.
	 */
	private static final ArgumentDef IN_BYTE_NUM = 
			new ArgumentDef(102,  false, false, false, false, false, false, false);
	
	/**
	 * Combines the third, fourth and sixth flags, and is used only by Archive.
	 */
	private static final ArgumentDef G_BOOL_LIST_NO_S = 
		new ArgumentDef(1, false, false, true, true, false, true, false);
}
