/*
 * Compiles a text program description into memory images for a target device, and keeps the parsed
 * model it builds on the way. The text is read line by line and split into tokens. A state machine
 * in parseToken moves between header, variable, code, Modbus, string, window, key, schedule and
 * archive sections, and each handler returns the next state. Loading resolves cross-references and
 * checks labels and subprogram calls. makeBinaryData then assigns flash addresses, checks memory
 * limits and fills the flash, EEPROM and NVRAM byte arrays, which dumpBinaryData prints as an
 * annotated listing. The parser keeps its position in instance fields, so one Program must not
 * parse two inputs at the same time.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Holds the whole parsed program plus the mutable parser state, so loading, compiling and dumping
 * must run in that order on a single instance.
 */
public class Program {
    public static final int CURRENT_FILE_VERSION = 7;
    public static final String ZIP_ENTRY_NAME = "program";
    public static final int CURRENT_COMPILER_VERSION = 2;
    /**
     * The index of each key name here is also its slot in keyWindows and the order in which key
     * window addresses are written into the flash header.
     */
    public static final String[] KEYS = { "UPDOWN", "LEFTRIGHT", "DOWNLEFT", "UPRIGHT" };

    /**
     * The four user variable domains; assignDevice places them after the device's system domains
     * in AllVars, so name lookups try system domains first.
     */
    public final VariablesBlock Constants = new VariablesBlock("Const", "ROM", true);
    public final VariablesBlock RamVars = new VariablesBlock("Ram", "RAM", false);
    public final VariablesBlock ExtVars = new VariablesBlock("Ext", "NVRAM", false);
    public final VariablesBlock StoreVars = new VariablesBlock("Store", "EEPROM", false);
    /**
     * These arrays stay null until a Target line or the device constructor calls assignDevice, and
     * clear(false) resets them to null again.
     */
    VariablesBlock[] AllVars;
    VariablesBlock[] SysVars;
    VariablesBlock[] UserVars;
    public final CodeBlock MainCode = new CodeBlock("Main");
    /**
     * Subs, Strings and Windows are keyed by upper-case name, so lookups ignore case; insertion
     * order fixes the order in which blocks are laid out in flash.
     */
    public final LinkedHashMap<String, CodeBlock> Subs = new LinkedHashMap<String, CodeBlock>();
    public final LinkedHashMap<String, StringList> Strings = new LinkedHashMap<String, StringList>();
    public final LinkedHashMap<String, Window> Windows = new LinkedHashMap<String, Window>();
    public Window firstWindow = null;
    /**
     * A null slot means the key has no window; makeBinaryData then writes the first window's
     * address for that key.
     */
    public final Window[] keyWindows = new Window[KEYS.length];
    public final ModbusBlock Modbus = new ModbusBlock();
    public final ScheduleBlock Schedules = new ScheduleBlock();
    public final Archive archive = new Archive();
    /**
     * Raw text of the Main and Sub blocks with their preceding comment lines, filled only while
     * saveRaw is set.
     */
    public final ArrayList<String> codeSource = new ArrayList<String>();
    /**
     * Comment and blank lines seen since the last token line; they are attached to the next saved
     * code line or dropped.
     */
    public final ArrayList<String> lastComments = new ArrayList<String>();
    // The line in the parsed text of each codeSource line, for error messages.
    private final ArrayList<Integer> codeSourceLines = new ArrayList<Integer>();
    /**
     * Text found after the final End line, trimmed; a resolving load rejects the file when this is
     * not empty.
     */
    public String extraData;
    public String id = "", comment;
    public int fileVersion;
    public Device device;
    protected String SourceFile;
    /**
     * Current parser state; it carries over from one line to the next, so a section may span many
     * lines.
     */
    ParseState State;
    /**
     * When the non-constant flash content is shorter than the fixed area before constants, these
     * give the offset and length of the 0xFF-filled gap in the flash buffer.
     */
    public int flashGapOffset, flashGapSize;
    /**
     * Output images from makeBinaryData; they stay null until it runs, and dumpBinaryData reads
     * them.
     */
    public byte[] flash, store, ext;
    /**
     * Name of a placeholder int RAM variable that clearVars creates and hands to the Modbus block.
     */
    public static final String DUMB_VAR_NAME = "___DUMB";
    /**
     * While true, parseLine copies each line and its preceding comments into codeSource; it is set
     * only inside code blocks.
     */
    boolean saveRaw;
    int lineNum;
    public static final String UTF8_BOM = "\uFEFF";

    public Program() {
        comment = "";
        clear(false);
    }

    /**
     * Starts an empty program for a known device and stamps it with the current file version, as
     * for a new program built without a file.
     */
    public Program(Device dev) {
        comment = "";
        clear(false);
        assignDevice(dev);
        fileVersion = CURRENT_FILE_VERSION;
    }

    /**
     * Parser states. Most name the kind of token expected next, and BLOCK_BEGIN waits for a
     * section keyword.
     */
    enum ParseState {
        PARSE_START, FILE_VERSION, PROG_ID, CODE_CRC, TARGET, BLOCK_BEGIN, VAR_NAME, VAR_VALUE,
        MODBUS_REG, MODBUS_VAR, MODBUS_K, MODBUS_K_VALUE,
        CMD, CMD_ARG, SUB, STRINGS, STRING_NUM, STRING_TEXT,
        WINDOW, WND_PARAM_NAME, WND_PARAM_VAL, KEY, KEY_WINDOW,
        SCHEDULE, SCHED_PARAM_NAME, SCHED_PARAM_VALUE,
        ARCHIVE_VAR, ARCHIVE_STRING1, ARCHIVE_STRING2, PARSE_END
    }

    /**
     * These feature checks read the device description and gate both parsing of the matching
     * sections and their compilation. A negative external EEPROM start means the feature is
     * absent.
     */
    public boolean hasDisplay() {
        return device.ModelId != 5;
    }

    public boolean hasSchedule() {
        return device.ExtEepromScheduleStart >= 0;
    }

    public boolean hasArchive() {
        return device.ExtEepromArchiveStart >= 0;
    }

    /**
     * Resets every section; passing true keeps the device and its domain arrays so a reload can
     * reuse them.
     */
    public void clear(boolean preserveDevice) {
        if (!preserveDevice) {
            device = null;
            AllVars = null;
            SysVars = null;
            UserVars = null;
        }
        clearVars();
        Strings.clear();
        Windows.clear();
        Schedules.clear();
        archive.clear();
        firstWindow = null;
        Arrays.fill(keyWindows, null);
        clearCode();
        extraData = "";
    }

    /**
     * Clears the four user domains, then recreates the placeholder RAM variable. Because the block
     * was just emptied it becomes its first entry, and the Modbus block is reset around it.
     */
    public void clearVars() {
        RamVars.clear();
        ExtVars.clear();
        Constants.clear();
        StoreVars.clear();
        try {
            Modbus.clear(RamVars.createSimpleVar(DUMB_VAR_NAME, 2, true, -1));
        } catch (SyntaxError e) {
            throw new Error(e); // never
        }
    }

    /**
     * Resets only the code side (source text, line map, pending comments and all code blocks);
     * loadCode uses this to replace code while keeping data sections.
     */
    protected void clearCode() {
        codeSource.clear();
        codeSourceLines.clear();
        lastComments.clear();
        saveRaw = false;
        MainCode.clear();
        Subs.clear();
    }

    /**
     * Collects lines after End during a load; reset at the start of each load.
     */
    private StringBuilder sbExtraData = new StringBuilder();

    /**
     * Accepts either a zip archive holding an entry named "program" or a plain UTF-8 text file.
     * The path is resolved to its real path first, and that path string is used in error messages.
     */
    public void loadFromFile(String fileName, boolean resolve) throws IOException, ErrorInFile {
        Path path = Paths.get(fileName).toRealPath();
        Charset charset = Charset.forName("UTF-8");
        BufferedReader reader = null;
        ZipFile zip = null;
        try {
            // ZipException marks the file as not a zip, so it falls back to reading it as plain
            // text.
            zip = new ZipFile(path.toFile());
        } catch (ZipException e) {
            reader = Files.newBufferedReader(path, charset);
        }
        if (zip != null) {
            ZipEntry ze = zip.getEntry(ZIP_ENTRY_NAME);
            // The decoded reader is closed in the finally block below, together with the archive
            // when one was opened.
            reader = new BufferedReader(new InputStreamReader(zip.getInputStream(ze), charset));
        }
        try {
            load(reader, resolve, path.toString());
        } finally {
            reader.close();
            if (zip != null) zip.close();
        }
    }

    /**
     * Parses a complete program text. Any failure is wrapped in ErrorInFile with the file and
     * line. After parsing, all label and subprogram references are checked and leading blank
     * source lines are removed.
     */
    public void load(BufferedReader reader, boolean resolve, String file) throws IOException, ErrorInFile {
        SourceFile = file;
        lineNum = 1;
        State = ParseState.PARSE_START;
        fileVersion = 0;
        try {
            // The device is dropped too, so the text must declare it again with Target before any
            // section.
            clear(false);
            sbExtraData.setLength(0);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A byte-order mark is stripped from any line that starts with one, not only the
                // first line.
                if (line.startsWith(UTF8_BOM)) {
                    line = line.substring(1);
                }
                parseLine(line, false);
                lineNum++;
            }
            // Running out of lines in any state other than PARSE_END means the closing End was
            // never reached.
            if (State != ParseState.PARSE_END) {
                throw new SyntaxError("Unexpected end of file (End is required)");
            }
            extraData = sbExtraData.toString().trim();
            lineNum = 0;
            if (resolve) {
                // Resolving refuses files that carry trailing data after End.
                if (!Utils.strEmpty(extraData)) {
                    throw new SyntaxError("This is not ViCS file");
                }
                resolveLinks();
            }
        } catch (MalformedInputException e) {
            throw new ErrorInFile(SourceFile, lineNum, "Invalid file charset (must be UTF-8)");
        } catch (SyntaxError e) {
            // A SyntaxError that already knows its line, for example from deferred resolution,
            // keeps that line; otherwise the current read position is used.
            throw new ErrorInFile(SourceFile, e.line > 0 ? e.line : lineNum, e);
        } catch (Exception e) {
            throw new ErrorInFile(SourceFile, lineNum, e, true);
        }
        checkAllCode();
        trimSource();
    }

    /**
     * Links windows, Modbus registers, schedules and archive entries to the objects they name. It
     * runs only after the whole file is read, so forward references work, and it skips features
     * the device lacks.
     */
    public void resolveLinks() throws SyntaxError {
        if (hasDisplay())
            for (Window w : Windows.values())
                w.resolveLinks();
        Modbus.resolveLinks(this);
        if (hasSchedule())
            Schedules.resolveLinks(this);
        if (hasArchive())
            archive.resolve(this);
    }

    /**
     * Replaces only the Main and Sub blocks from the given lines, starting directly at
     * BLOCK_BEGIN. The onlyCode flag rejects every other section, and no End line is required.
     */
    public void loadCode(String[] lines) throws ErrorInFile {
        String t = SourceFile;
        SourceFile = "Code";
        try {
            lineNum = 1;
            // Errors here are reported against the name "Code". The previous source name is
            // restored in the finally block even when parsing fails.
            State = ParseState.BLOCK_BEGIN;
            try {
                clearCode();
                for (String s : lines) {
                    parseLine(s, true);
                    lineNum++;
                }
            } catch (SyntaxError e) {
                throw new ErrorInFile(SourceFile, lineNum, e);
            } catch (Exception e) {
                throw new ErrorInFile(SourceFile, lineNum, e, true);
            }
            checkAllCode();
            trimSource();
        } finally {
            SourceFile = t;
        }
    }

    /**
     * Handles one input line: comments and blank lines are buffered, the rest is split on
     * whitespace and fed token by token to the state machine, and saved source is recorded for
     * code blocks.
     */
    protected void parseLine(String line, boolean onlyCode)
            throws FileNotFoundException, SyntaxError, IOException, ErrorInFile {
        // After End, every further line is stored as extra data without being tokenised.
        if (State == ParseState.PARSE_END) {
            sbExtraData.append(line).append('\n');
            return;
        }
        String rawLine = line;
        line = line.trim();
        // Lines starting with # or // are full-line comments; a # token later in a variable line
        // is handled by parseVarComment instead.
        if (line.length() == 0 || line.startsWith("#") || line.startsWith("//")) {
            lastComments.add(rawLine);
            return;
        }
        // tokens and tokenIndex are fields so that parseVarComment can consume the rest of the
        // line itself.
        tokens = line.split("\\s+");
        tokenIndex = 0;
        // The loop stops at End, so any tokens after End on the same line are skipped.
        while (tokenIndex < tokens.length && State != ParseState.PARSE_END) {
            State = parseToken(tokens[tokenIndex], onlyCode, tokenIndex == tokens.length - 1);
            tokenIndex++;
        }
        // A window parameter name as the last token of a line gets an empty value, so the value
        // state does not leak onto the next line.
        if (State == ParseState.WND_PARAM_VAL) {
            State = parseWindowParamValue("");
        }
        // The buffered comments and the code line are stored together. codeSourceLines gets one
        // entry per stored line so that a code item's position in codeSource can be mapped back to
        // a text line.
        if (saveRaw) {
            codeSource.addAll(lastComments);
            codeSource.add(rawLine);
            for (int i = lastComments.size(); i >= 0; i--)
                codeSourceLines.add(lineNum - i);
        }
        lastComments.clear();
    }

    /**
     * Checks that every label and subprogram an argument names exists. Addresses are not needed
     * yet, only existence.
     */
    private void checkAllCode() throws ErrorInFile {
        checkCode(MainCode);
        for (CodeBlock sub : Subs.values())
            checkCode(sub);
    }

    private void checkCode(CodeBlock cb) throws ErrorInFile {
        int line = 0;
        try {
            for (Command ci : cb.Items) {
                line = ci.srcLine;
                for (Argument arg : ci.Args) {
                    if (arg.Type == 3)
                        resolveLabel((String) arg.Value, cb);
                    else if (arg.Type == 4)
                        resolveSub((String) arg.Value);
                }
            }
        } catch (SyntaxError e) {
            // srcLine is the one-based position in codeSource from getCodeLineNum, so the list
            // lookup subtracts one to find the text line.
            throw new ErrorInFile(SourceFile, codeSourceLines.get(line - 1), e);
        }
    }

    /**
     * Only leading blank lines are removed; line mapping was already used by checkAllCode before
     * this runs.
     */
    protected void trimSource() {
        while (codeSource.size() > 0 && codeSource.get(0).trim().length() == 0)
            codeSource.remove(0);
    }

    public String getSourceFile() {
        return SourceFile;
    }

    /**
     * Integer.decode accepts decimal, hex with a 0x or # prefix, and octal with a leading 0.
     */
    private void processVersion(String s) throws SyntaxError {
        try {
            fileVersion = Integer.decode(s);
        } catch (NumberFormatException e) {
            throw new SyntaxError("Invalid file version: " + s);
        }
        // A file version newer than this code supports is refused with OldEditorError rather than
        // parsed.
        if (fileVersion > CURRENT_FILE_VERSION) throw new OldEditorError();
    }

    /**
     * Builds the domain arrays used for lookups: the system domains of the device first, then the
     * four user domains.
     */
    private void assignDevice(Device dev) {
        device = dev;
        AllVars = new VariablesBlock[] { device.SysInVars, device.SysOutVars, device.SysStoreVars, device.SysExtVars,
                Constants, RamVars, ExtVars, StoreVars };
        SysVars = new VariablesBlock[] { device.SysInVars, device.SysOutVars, device.SysStoreVars, device.SysExtVars };
        UserVars = new VariablesBlock[] { Constants, RamVars, ExtVars, StoreVars };
    }

    /**
     * Matches the block name without regard to case and returns null when the array has not been
     * built yet.
     */
    private VariablesBlock locateBlock(VariablesBlock[] blocks, String name) {
        if (blocks != null)
            for (VariablesBlock b : blocks)
                if (b.name.equalsIgnoreCase(name)) return b;
        return null;
    }

    public VariablesBlock locateSysBlock(String name) {
        return locateBlock(SysVars, name);
    }

    public VariablesBlock locateUserBlock(String name) {
        return locateBlock(UserVars, name);
    }

    private String[] tokens;
    private int tokenIndex;

    /**
     * Dispatches one token on the current state and returns the next state. Header keywords come
     * first, then Target, and then sections opened by name from BLOCK_BEGIN; each section ends
     * with a token starting with END.
     */
    private ParseState parseToken(String token, boolean onlyCode, boolean endOfLine)
            throws SyntaxError, FileNotFoundException, IOException, ErrorInFile {
        // Before Target, the header keywords FileVersion, ID and CodeCRC may appear in any order,
        // each followed by its value token.
        if (State == ParseState.PARSE_START) {
            if (token.equalsIgnoreCase("FileVersion"))
                return ParseState.FILE_VERSION;
            if (token.equalsIgnoreCase("ID"))
                return ParseState.PROG_ID;
            if (token.equalsIgnoreCase("CodeCRC"))
                return ParseState.CODE_CRC;
            require(token, "Target");
            return ParseState.TARGET;
        }
        if (State == ParseState.FILE_VERSION) {
            processVersion(token);
            return ParseState.PARSE_START;
        }
        if (State == ParseState.PROG_ID) {
            // A lone "_" means an empty id; otherwise each underscore becomes a space, so "Pump_A"
            // becomes "Pump A".
            id = token.equals("_") ? "" : token.replace('_', ' '); // ExportSource writes spaces as "_"
            return ParseState.PARSE_START;
        }
        if (State == ParseState.CODE_CRC) {
            codeCrc = decodeInt(token, "Invalid number");
            return ParseState.PARSE_START;
        }
        // Target must come before every section, because the device supplies the command map, font
        // and system domains used below.
        if (State == ParseState.TARGET) {
            assignDevice(new Device(token));
            return ParseState.BLOCK_BEGIN;
        } else if (State == ParseState.BLOCK_BEGIN) {
            // saveRaw is cleared at every block start, so only Main and Sub sections reach
            // codeSource.
            saveRaw = false;
            if (token.equalsIgnoreCase(MainCode.Name))
                return openCodeBlock(MainCode, device.CommandMap.get("END"));
            else if (token.equalsIgnoreCase("Sub")) {
                // saveRaw is set before the sub name token, so the line that opens a Sub is saved
                // as source too.
                saveRaw = true;
                return ParseState.SUB;
            }
            // When only code is allowed, every other section name fails at once. Display, schedule
            // and archive sections are also rejected on devices without those features.
            if (onlyCode)
                throw new SyntaxError("Unknown block: \"" + token + "\" (expected Main, Sub)");
            else if (token.equalsIgnoreCase("Const"))
                return openVarDomain(Constants, false);
            else if (token.equalsIgnoreCase("Ram"))
                return openVarDomain(RamVars, false);
            else if (token.equalsIgnoreCase("Ext"))
                return openVarDomain(ExtVars, false);
            else if (token.equalsIgnoreCase("Store"))
                return openVarDomain(StoreVars, false);
            else if (token.equalsIgnoreCase("SysOut"))
                return openVarDomain(device.SysOutVars, true);
            else if (token.equalsIgnoreCase("SysStore"))
                return openVarDomain(device.SysStoreVars, true);
            else if (token.equalsIgnoreCase("SysExt"))
                return openVarDomain(device.SysExtVars, true);
            else if (token.equalsIgnoreCase("Modbus"))
                return ParseState.MODBUS_REG;
            else if (hasDisplay() && token.equalsIgnoreCase("Strings"))
                return ParseState.STRINGS;
            else if (hasDisplay() && token.equalsIgnoreCase("Window"))
                return ParseState.WINDOW;
            else if (hasSchedule() && token.equalsIgnoreCase("Schedule"))
                return ParseState.SCHEDULE;
            else if (hasArchive() && token.equalsIgnoreCase("Archive"))
                return ParseState.ARCHIVE_VAR;
            else if (hasDisplay() && token.equalsIgnoreCase("Keys"))
                return ParseState.KEY;
            else if (token.equalsIgnoreCase("End"))
                return ParseState.PARSE_END;
            throw new SyntaxError("Unknown block: \"" + token + "\"");
        } else if (State == ParseState.VAR_NAME) {
            return parseVarName(token);
        } else if (State == ParseState.VAR_VALUE) {
            return parseVarValue(token);
        } else if (State == ParseState.MODBUS_REG) {
            return parseModbusReg(token);
        } else if (State == ParseState.MODBUS_VAR) {
            return parseModbusVar(token);
        } else if (State == ParseState.MODBUS_K) {
            if (token.equals("$")) return ParseState.MODBUS_K_VALUE;
            Modbus.allocUnresolved(mbRegType, mbRegAddr, tmpVar, 0);
            return parseModbusReg(token);
        } else if (State == ParseState.MODBUS_K_VALUE) {
            return parseModbusKValue(token);
        } else if (State == ParseState.CMD) {
            return parseCommand(token);
        } else if (State == ParseState.CMD_ARG) {
            return parseCommandArg(token);
        } else if (State == ParseState.SUB) {
            return parseSub(token);
        } else if (State == ParseState.STRINGS) {
            return parseStrings(token);
        } else if (State == ParseState.STRING_NUM) {
            return parseStringNum(token);
        } else if (State == ParseState.STRING_TEXT) {
            return parseStringText(token);
        } else if (State == ParseState.WINDOW) {
            return parseWindow(token);
        } else if (State == ParseState.WND_PARAM_NAME) {
            return parseWindowParamName(token);
        } else if (State == ParseState.WND_PARAM_VAL) {
            return parseWindowParamValue(token);
        } else if (State == ParseState.SCHEDULE) {
            return parseSchedule(token);
        } else if (State == ParseState.ARCHIVE_VAR) {
            return parseArchiveVar(token, endOfLine);
        } else if (State == ParseState.ARCHIVE_STRING1) {
            return parseArchiveString1(token, endOfLine);
        } else if (State == ParseState.ARCHIVE_STRING2) {
            return parseArchiveString2(token);
        } else if (State == ParseState.SCHED_PARAM_NAME) {
            return parseScheduleParamName(token);
        } else if (State == ParseState.SCHED_PARAM_VALUE) {
            return parseScheduleParamValue(token);
        } else if (State == ParseState.KEY) {
            return parseKey(token);
        } else if (State == ParseState.KEY_WINDOW) {
            return parseKeyWindow(token);
        } else if (State == ParseState.PARSE_END) {
            throw new SyntaxError("Symbols after End not allowed: \"" + token + "\"");
        } else
            throw new SyntaxError("Parser Error");
    }

    /**
     * State of the variable section being parsed: the target domain, the variable that "=" and "#"
     * apply to, whether names must already exist, and the next array element to receive a value.
     */
    private VariablesBlock varBlock; // parsing variable declare
    private Variable varCurrent;
    private boolean varInitOnly;
    private int arrayValueIndex;

    /**
     * System domains are opened with initOnly set, so their entries can only be given values or
     * comments, never declared.
     */
    private ParseState openVarDomain(VariablesBlock d, boolean initOnly) {
        varBlock = d;
        varCurrent = null;
        varInitOnly = initOnly;
        return ParseState.VAR_NAME;
    }

    /**
     * Each code block can be opened only once. The command given as ret (END for Main, RET for a
     * Sub) is appended when the block's END token arrives.
     */
    private ParseState openCodeBlock(CodeBlock b, CommandDef ret) throws SyntaxError {
        codeBlock = b;
        if (codeBlock.Items.size() > 0)
            throw new SyntaxError("Duplicate code block: " + b.Name);
        retCommand = ret;
        saveRaw = true;
        return ParseState.CMD;
    }

    /**
     * Handles one token of a variable section: END closes it, "=" starts values for the current
     * variable, "#" takes a comment, and any other token is a typed declaration or, in a system
     * domain, a lookup.
     */
    private ParseState parseVarName(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
            return ParseState.BLOCK_BEGIN;
        else if (token.equals("="))
        {
            arrayValueIndex = 0;
            return ParseState.VAR_VALUE;
        }
        else if (token.equals("#"))
            return parseVarComment();
        int varType;
        String varName;
        try {
            // The first character selects the type and the name starts at index 2, skipping the
            // character after the type letter; a token shorter than two characters falls into the
            // IndexOutOfBounds handler.
            varType = Variable.stringToType(token.substring(0, 1));
            if (varType == 0)
                throw new SyntaxError("Invalid variable type: \"" + token + "\" (expected b, i, f)");
            varName = token.substring(2);
        } catch (IndexOutOfBoundsException e) {
            throw new SyntaxError("Invalid variable name: \"" + token + "\"");
        }
        if (varInitOnly)
            varCurrent = varBlock.locateVar(varName, varType);
        else {
            // An array needs a non-empty name before "{" and at least one character between the
            // braces; for example, "Buf{4}" with a valid type prefix declares a four-element array
            // named "Buf".
            int openBrace = varName.indexOf('{');
            int closeBrace = varName.indexOf('}');
            if (openBrace > 0 && closeBrace > openBrace + 1)
            {
                String s = varName.substring(openBrace + 1, closeBrace);
                int size = decodeInt(s, "Invalid array size");
                varCurrent = varBlock.createArrayVar(varName.substring(0, openBrace), varType, size, Constants);
            }
            else
                varCurrent = varBlock.createSimpleVar(varName, varType, false, -1);
        }
        if (varCurrent == null)
            throw new SyntaxError("Unknown variable: \"" + token + "\"");
        return ParseState.VAR_NAME;
    }

    /**
     * Joins all remaining tokens of the line into the comment and moves tokenIndex past them, so
     * parseLine's loop ends. An existing comment is kept.
     */
    private ParseState parseVarComment() throws SyntaxError {
        String c = "";
        if (++tokenIndex < tokens.length)
            c = tokens[tokenIndex++];
        while (tokenIndex < tokens.length)
            c += " " + tokens[tokenIndex++];
        if (Utils.strEmpty(varCurrent.comment))
            varCurrent.comment = c;
        return ParseState.VAR_NAME;
    }

    /**
     * Parses one initial value for the current variable. For an array, successive values fill
     * successive elements, and the state stays VAR_VALUE until every element has one.
     */
    private ParseState parseVarValue(String token) throws SyntaxError {
        double v;
        if (varCurrent.type == 1)
            if (token.equals("1"))
                v = 1;
            else if (token.equals("0"))
                v = 0;
            else
                throw new SyntaxError("Invalid bool value: \"" + token + "\" (expected 0, 1)");
        else if (varCurrent.type == 2)
            v = decodeInt(token, "Invalid int value");
        else if (varCurrent.type == 3)
            try {
                v = Double.parseDouble(token);
            } catch (NumberFormatException e) {
                throw new SyntaxError("Invalid float value: \"" + token + "\"");
            }
        else
            throw new SyntaxError("Internal error");
        // For example, a three-element array needs "= 1 2 3"; after the third value
        // arrayValueIndex reaches 3 and parsing returns to names. Unlike simple variables, a zero
        // element value is stored as 0.
        if (varCurrent.arrayItems != null)
        {
            varCurrent.arrayItems[arrayValueIndex].initValue = v;
            if (++arrayValueIndex >= varCurrent.arrayItems.length)
                return ParseState.VAR_NAME;
            else
                return ParseState.VAR_VALUE;
        }
        else
            varCurrent.initValue = v == 0 ? Double.NaN : v; // zero is stored as "no init value"
        return ParseState.VAR_NAME;
    }

    /**
     * The register being parsed, carried across tokens until it is allocated. The type is 1 for
     * INPUT, 2 for COIL, 3 for IR and 4 for HR; the address comes from the digits after the
     * prefix.
     */
    private int mbRegType, mbRegAddr;
    private String tmpVar;

    /**
     * Reads a register token such as "HR10" or "COIL0x20". The prefix check ignores case, but the
     * address is parsed from the original token after the prefix length.
     */
    private ParseState parseModbusReg(String token) throws SyntaxError {
        try {
            String t = token.toUpperCase();
            if (t.startsWith("INPUT"))
            {
                mbRegType = 1;
                mbRegAddr = Integer.decode(token.substring(5));
            }
            else if (t.startsWith("COIL"))
            {
                mbRegType = 2;
                mbRegAddr = Integer.decode(token.substring(4));
            }
            else if (t.startsWith("IR"))
            {
                mbRegType = 3;
                mbRegAddr = Integer.decode(token.substring(2));
            }
            else if (t.startsWith("HR"))
            {
                mbRegType = 4;
                mbRegAddr = Integer.decode(token.substring(2));
            }
            else if (t.startsWith("END"))
                return ParseState.BLOCK_BEGIN;
            else
                throw new SyntaxError("Invalid MODBUS register: " + token);
        } catch (NumberFormatException e) {
            throw new SyntaxError("Invalid MODBUS register address: " + token);
        }
        return ParseState.MODBUS_VAR;
    }

    /**
     * The variable name is kept as text and resolved later in resolveLinks; "0" leaves the
     * register unassigned.
     */
    private ParseState parseModbusVar(String token) throws SyntaxError {
        tmpVar = token.equals("0") ? null : token;
        return ParseState.MODBUS_K;
    }

    /**
     * The token after "$" is the digit count; a value that does not parse is kept as -1 without an
     * error.
     */
    private ParseState parseModbusKValue(String token) throws SyntaxError {
        int digits = -1;
        try {
            digits = Integer.decode(token);
        } catch (NumberFormatException e) {
            // ignore
        }
        Modbus.allocUnresolved(mbRegType, mbRegAddr, tmpVar, digits);
        return ParseState.MODBUS_REG;
    }

    /**
     * The first archive string, held until the second string completes the entry.
     */
    private String arcString1;

    /**
     * Each archive entry is a variable name followed by two strings on the same line, or "0" for
     * an empty slot with empty strings. Missing strings are caught by the end-of-line flag.
     */
    private ParseState parseArchiveVar(String token, boolean endOfLine) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
            return ParseState.BLOCK_BEGIN;
        tmpVar = token.equals("0") ? null : token;
        if (tmpVar != null)
            if (endOfLine)
                throw new SyntaxError("Archive string #1 is missing");
            else
                return ParseState.ARCHIVE_STRING1;
        else {
            archive.add(null, newArchiveString(null), newArchiveString(null));
            return ParseState.ARCHIVE_VAR;
        }
    }

    private ParseState parseArchiveString1(String token, boolean endOfLine) throws SyntaxError {
        arcString1 = token;
        if (endOfLine)
            throw new SyntaxError("Archive string #2 is missing");
        else
            return ParseState.ARCHIVE_STRING2;
    }

    /**
     * Archive strings are encoded with the device font and width argument 8, while string list
     * entries use 6.
     */
    public WindowString newArchiveString(String src) {
        return new WindowString(src, device.FONT, 8);
    }

    private ParseState parseArchiveString2(String token) throws SyntaxError {
        archive.add(tmpVar, newArchiveString(arcString1), newArchiveString(token));
        return ParseState.ARCHIVE_VAR;
    }

    private void require(String srcToken, String reqToken) throws SyntaxError {
        if (!srcToken.equalsIgnoreCase(reqToken))
            throw new SyntaxError("\"" + reqToken + "\" is missing");
    }

    /**
     * Splits a full variable name into domain, name and type, and returns the first match in
     * AllVars order; it fails when no domain of that name holds a matching variable.
     */
    public Variable locateVar(String fullName) throws SyntaxError {
        Variable.NameParser vn = new Variable.NameParser(fullName);
        for (VariablesBlock d : AllVars)
            if (d.name.equalsIgnoreCase(vn.domain))
            {
                Variable var = d.locateVar(vn.name, vn.type);
                if (var != null) return var;
            }
        throw new SyntaxError("Unknown variable: \"" + fullName + "\"");
    }

    /**
     * Both string list and window lookups ignore case, because the maps are keyed by upper-case
     * names.
     */
    public StringList locateStrings(String name) throws SyntaxError {
        StringList sl = Strings.get(name.toUpperCase());
        if (sl == null)
            throw new SyntaxError("Unknown string list: \"" + name + "\"");
        return sl;
    }

    public Window locateWindow(String name, String place) throws SyntaxError {
        Window w = Windows.get(name.toUpperCase());
        if (w == null)
            throw new SyntaxError("Unknown window: \"" + name + "\" (at " + place + ")");
        return w;
    }

    /**
     * State of the command being parsed: the open block and its closing command, the current item,
     * the index of its next argument definition, and the size and position within a list argument.
     */
    private CodeBlock codeBlock;
    private CommandDef retCommand;
    private Command codeItem;
    private int codeArgIndex, codeArgListSize, codeArgListIndex;

    /**
     * Gives the one-based position the current line will take in codeSource once parseLine saves
     * it together with its buffered comments.
     */
    private int getCodeLineNum() {
        return codeSource.size() + lastComments.size() + 1; // source is not saved yet
    }

    /**
     * Starts a command, label or block end. A token beginning with ":" defines a label at the
     * current position, and END appends the block's closing command.
     */
    private ParseState parseCommand(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
        {
            codeBlock.addItem(retCommand, getCodeLineNum());
            return ParseState.BLOCK_BEGIN;
        }
        else if (token.startsWith(":"))
        {
            codeBlock.addLabel(token.substring(1));
            return ParseState.CMD;
        }
        // Command names ignore case because the map is read with the upper-case token.
        CommandDef cmd = device.CommandMap.get(token.toUpperCase());
        if (cmd == null)
            throw new SyntaxError("Unknown command: \"" + token + "\"");
        codeItem = codeBlock.addItem(cmd, getCodeLineNum());
        codeArgIndex = 0;
        codeArgListSize = 0;
        codeArgListIndex = -1;
        if (cmd.Args.length == 0)
            return ParseState.CMD;
        else
            return ParseState.CMD_ARG;
    }

    /**
     * Consumes one argument token for the current command. A list argument with a size first reads
     * its count, limited to 1 to 255 and stored as a numeric argument, then that many items. The
     * state returns to CMD once every defined argument is filled.
     */
    private ParseState parseCommandArg(String token) throws SyntaxError {
        ArgumentDef arg = codeItem.cmdDef.Args[codeArgIndex];
        if (arg.IsList)
        {
            if (codeArgListIndex < 0)
            {
                // Without a size, no count token is read and codeArgListSize stays 0, so the first
                // item ends the list.
                if (arg.NoListSize)
                    codeArgListIndex = 0;
                else
                {
                    codeArgListSize = decodeInt(token, "Invalid number");
                    if (codeArgListSize <= 0 || codeArgListSize > 255)
                        throw new SyntaxError("Invalid list size:" + codeArgListSize);
                    codeItem.addNumArg(arg, codeArgListSize, false);
                    codeArgListIndex = 0;
                    return ParseState.CMD_ARG;
                }
            }
            addSingleArg(token, arg);
            if (++codeArgListIndex >= codeArgListSize)
            {
                codeArgIndex++;
                codeArgListIndex = -1;
            }
        }
        else
        {
            addSingleArg(token, arg);
            codeArgIndex++;
        }
        if (codeArgIndex >= codeItem.cmdDef.Args.length)
            return ParseState.CMD;
        else
            return ParseState.CMD_ARG;
    }

    /**
     * Adds one argument by its definition type: 100 is a label name, 101 a subprogram name, 102 a
     * number, and any other value is the variable type the argument requires.
     */
    private void addSingleArg(String fullName, ArgumentDef def) throws SyntaxError {
        if (def.Type == 100)
            codeItem.addLabelArg(def, fullName);
        else if (def.Type == 101)
            codeItem.addSubCallArg(def, fullName);
        else if (def.Type == 102)
            codeItem.addNumArg(def, decodeInt(fullName, "Invalid number"), false);
        else
        {
            // For array arguments the name is looked up with "[0]", so the first element is found
            // and its address stands for the array.
            Variable var = locateVar(fullName + (def.IsArray ? "[0]" : ""));
            if (var.type != def.Type)
                throw new SyntaxError("Invalid variable type (" + fullName + "). Must be "
                        + Variable.typeToString(def.Type));
            // Variables of read-only blocks are accepted only where the argument definition allows
            // read-only access.
            if (var.block.readOnly && !def.IsReadOnly)
                throw new SyntaxError("Read only variable (" + fullName + ") is forbidden here");
            codeItem.addVarArg(def, var);
            // A size-checked array argument is followed by its element count as an extra numeric
            // argument.
            if (def.IsArray && def.IsCheckedSize)
                codeItem.addNumArg(def, var.arrayItems.length, true);
        }
    }

    /**
     * Opens a named subprogram. Names are unique ignoring case, and the block returns with RET
     * instead of END.
     */
    private ParseState parseSub(String token) throws SyntaxError {
        String name = token.toUpperCase();
        if (Subs.containsKey(name))
            throw new SyntaxError("Duplicate subprogram name: \"" + token + "\"");
        openCodeBlock(new CodeBlock(token), device.CommandMap.get("RET"));
        Subs.put(name, codeBlock);
        return ParseState.CMD;
    }

    private StringList stringList;

    /**
     * Starts a string list; duplicate names are rejected here and again in registerStrings.
     */
    private ParseState parseStrings(String token) throws SyntaxError {
        String name = token.toUpperCase();
        if (containsStrings(name))
            throw new SyntaxError("Duplicate string list name: " + name);
        stringList = new StringList(name);
        return ParseState.STRING_NUM;
    }

    /**
     * String list entries are number and text pairs numbered from 0 in order, for example "0 Off 1
     * On"; any other number is rejected, and END registers the list.
     */
    private ParseState parseStringNum(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
        {
            registerStrings(stringList);
            return ParseState.BLOCK_BEGIN;
        }
        int num = -1;
        try {
            num = Integer.decode(token);
        } catch (NumberFormatException e) {
            // ignore
        }
        if (num != stringList.Strings.size())
            throw new SyntaxError("Invalid value: \"" + token + "\". Must be " + stringList.Strings.size());
        return ParseState.STRING_TEXT;
    }

    private ParseState parseStringText(String token) throws SyntaxError {
        // The text is one whitespace-free token, since the line was already split on whitespace.
        stringList.Strings.add(new WindowString(token, device.FONT, 6));
        return ParseState.STRING_NUM;
    }

    public boolean containsStrings(String name) {
        return Strings.containsKey(name);
    }

    public void registerStrings(StringList sl) throws SyntaxError {
        if (Strings.containsKey(sl.Name))
            throw new SyntaxError("String list already exists: " + sl.Name);
        Strings.put(sl.Name, sl);
    }

    /**
     * Window names are unique ignoring case. The first registered window becomes the start window
     * and its visibility variable is cleared.
     */
    public void registerWindow(Window w) throws SyntaxError {
        String key = w.Name.toUpperCase();
        if (Windows.containsKey(key))
            throw new SyntaxError("Duplicate window name: \"" + w.Name + "\"");
        Windows.put(key, w);
        if (firstWindow == null)
        {
            firstWindow = w;
            w.visible = null;
        }
    }

    private Window window;
    private String windowParam;

    private ParseState parseWindow(String token) throws SyntaxError {
        window = new Window(token, this);
        registerWindow(window);
        return ParseState.WND_PARAM_NAME;
    }

    /**
     * Window parameters are name and value pairs until END; each value is handed to the window as
     * text.
     */
    private ParseState parseWindowParamName(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
            return ParseState.BLOCK_BEGIN;
        windowParam = token;
        return ParseState.WND_PARAM_VAL;
    }

    private ParseState parseWindowParamValue(String token) throws SyntaxError {
        window.setParam(windowParam, token);
        return ParseState.WND_PARAM_NAME;
    }

    private Schedule schedule;
    private String scheduleParam;

    /**
     * Schedule numbers are allocated by the schedule block from the decoded number.
     */
    private ParseState parseSchedule(String token) throws SyntaxError {
        schedule = Schedules.alloc(decodeInt(token, "Invalid schedule number"));
        return ParseState.SCHED_PARAM_NAME;
    }

    private ParseState parseScheduleParamName(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
            return ParseState.BLOCK_BEGIN;
        scheduleParam = token;
        return ParseState.SCHED_PARAM_VALUE;
    }

    private ParseState parseScheduleParamValue(String token) throws SyntaxError {
        schedule.setParam(scheduleParam, token, this);
        return ParseState.SCHED_PARAM_NAME;
    }

    private int keyWindowIndex;

    /**
     * Key bindings are pairs of a key name from KEYS and a window name, or "0" for none, until
     * END.
     */
    private ParseState parseKey(String token) throws SyntaxError {
        if (token.toUpperCase().startsWith("END"))
            return ParseState.BLOCK_BEGIN;
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i].equalsIgnoreCase(token))
            {
                keyWindowIndex = i;
                return ParseState.KEY_WINDOW;
            }
        throw new SyntaxError("Unknown key: \"" + token + "\", must be " + Arrays.toString(KEYS));
    }

    private ParseState parseKeyWindow(String token) throws SyntaxError {
        Window w = null;
        if (!token.equals("0"))
            w = locateWindow(token, "Keys -> " + ParseState.KEY);
        keyWindows[keyWindowIndex] = w;
        return ParseState.KEY;
    }

    /**
     * Parses an int in any Integer.decode notation and turns a parse failure into a SyntaxError
     * that quotes the token.
     */
    public static int decodeInt(String s, String errorPrefix) throws SyntaxError {
        try {
            return Integer.decode(s);
        } catch (NumberFormatException e) {
            throw new SyntaxError(errorPrefix + ": \"" + s + "\"");
        }
    }

    public int getRamSize() {
        return RamVars.getSize();
    }

    public int getExtSize() {
        return ExtVars.getSize();
    }

    public int getStoreSize() {
        return StoreVars.getSize();
    }

    public int getAllCodeSize() {
        int size = MainCode.getSize();
        for (CodeBlock cb : Subs.values())
            size += cb.getSize();
        return size;
    }

    public int getModbusSize() {
        return Modbus.getSize();
    }

    public int getWindowsSize() {
        int size = 0;
        for (Window w : Windows.values())
            size += w.getSize();
        for (StringList sl : Strings.values())
            size += sl.getBytesCount();
        return size;
    }

    /**
     * Size of the RAM init table: 2 bytes for the count plus, per variable with an initial value,
     * a 2-byte address, a 1-byte type and the value itself. It must match what fillRamInit writes.
     */
    public int getRamInitSize() {
        int size = 2;
        for (Variable v : RamVars.map.values())
            if (v.hasInitValue())
                size += 3 + v.getSize();
        for (Variable v : device.SysOutVars.map.values())
            if (v.hasInitValue())
                size += 3 + v.getSize();
        return size;
    }

    public int getConstSize() {
        return Constants.getSize();
    }

    /**
     * Total flash bytes counted from FlashStart: the header area before CodeStart, 60 bytes of
     * schedule data, then code, Modbus tables, the RAM init table, windows and strings, constants
     * and archive data when present.
     */
    public int getFlashSize() {
        int size = device.CodeStart - device.FlashStart + 60 + getAllCodeSize() + getModbusSize()
                + getWindowsSize() + getRamInitSize() + getConstSize();
        if (hasArchive())
            size += archive.getFlashSize();
        return size;
    }

    private void CheckMemSize(int size, int max, String memType) throws ErrorInFile {
        if (size > max)
            throw new ErrorInFile(memType + " overflow (" + size + " > " + max + ")");
    }

    /**
     * Each fill helper writes at offset and returns the offset just past what it wrote, so calls
     * chain through one running offset.
     */
    public static int fillByte(int b, byte[] buf, int offset) {
        buf[offset] = (byte) b;
        return offset + 1;
    }

    /**
     * Writes the low 16 bits big-endian; for example 0x1234 becomes 0x12 then 0x34.
     */
    public static int fillWord(int w, byte[] buf, int offset) {
        buf[offset] = (byte)(w >>> 8);
        buf[offset + 1] = (byte)w;
        return offset + 2;
    }

    /**
     * Writes all 32 bits, most significant byte first.
     */
    public static int fillWord32(int w, byte[] buf, int offset) {
        buf[offset + 0] = (byte)(w >>> 24);
        buf[offset + 1] = (byte)(w >>> 16);
        buf[offset + 2] = (byte)(w >>> 8);
        buf[offset + 3] = (byte)w;
        return offset + 4;
    }

    public static int fillBytes(byte[] bytes, byte[] buf, int offset) {
        for (byte b : bytes)
            buf[offset++] = b;
        return offset;
    }

    /**
     * Writes the initial values of every variable of the block in the block map's order.
     */
    private int fillValues(VariablesBlock vb, byte[] buf, int offset) {
        for (Variable v : vb.map.values())
            offset = v.fillInitValue(buf, offset);
        return offset;
    }

    /**
     * Labels are stored relative to the block start, so the result is valid only once
     * makeBinaryData has set startAddress.
     */
    protected int resolveLabel(String label, CodeBlock cb) throws SyntaxError {
        Integer addr = cb.Labels.get(label.toUpperCase());
        if (addr == null)
            throw new SyntaxError("Unknown label: " + label);
        return cb.startAddress + addr;
    }

    protected int resolveSub(String name) throws SyntaxError {
        CodeBlock sub = Subs.get(name.toUpperCase());
        if (sub == null)
            throw new SyntaxError("Unknown subprogram: " + name);
        return sub.startAddress; // absolute
    }

    /**
     * Emits each command as a 2-byte code followed by its arguments: type 1 as one byte, type 5 as
     * a word, type 2 as the variable's address, and types 3 and 4 as absolute label and subprogram
     * addresses.
     */
    private int fillCode(CodeBlock cb, byte[] buf, int offset) throws SyntaxError {
        for (Command ci : cb.Items)
        {
            offset = fillWord(ci.cmdDef.Code, buf, offset);
            for (Argument arg : ci.Args)
                if (arg.Type == 1)
                    offset = fillByte((byte) ((Integer) arg.Value).intValue(), buf, offset);
                else if (arg.Type == 5)
                    offset = fillWord((Integer) arg.Value, buf, offset);
                else if (arg.Type == 2)
                    offset = fillWord(((Variable) arg.Value).getAddress(), buf, offset);
                else if (arg.Type == 3)
                    offset = fillWord(resolveLabel((String) arg.Value, cb), buf, offset);
                else if (arg.Type == 4)
                    offset = fillWord(resolveSub((String) arg.Value), buf, offset);
                else
                    throw new SyntaxError("Internal error. Arg type=" + arg.Type);
        }
        return offset;
    }

    int fillWindowString(WindowString value, byte[] buf, int offset) {
        return fillBytes(value.Bytes, buf, offset);
    }

    /**
     * Writes the window's flash address, or defAddr when no window is given.
     */
    private int fillWindowAddress(Window w, int defAddr, byte[] buf, int offset) {
        if (w != null)
            return fillWord(w.startAddress, buf, offset);
        else
            return fillWord(defAddr, buf, offset);
    }

    private int fillWindowRef(Window w, byte[] buf, int offset) throws SyntaxError {
        return fillWord(w.startAddress, buf, offset);
    }

    /**
     * Writes the optional up and down links, then left and right. Edit windows pass false for
     * down, so their record has no down link.
     */
    private int fillWindowRefs(Window w, boolean up, boolean down, byte[] buf, int offset) throws SyntaxError {
        if (up)
            offset = fillWindowRef(w.upLink, buf, offset);
        if (down)
            offset = fillWindowRef(w.downLink, buf, offset);
        offset = fillWindowRef(w.leftLink, buf, offset);
        offset = fillWindowRef(w.rightLink, buf, offset);
        return offset;
    }

    /**
     * Packs a variable type and display digits into one code: int is 1, float with 0 to 3 digits
     * is 2 to 5, and anything else leaves 0. A float with 4 digits is rejected.
     */
    public static int varTypeEncode(int type, int digits) throws SyntaxError {
        int res = 0;
        if (type == 2)
            res = 1;
        else if (type == 3)
            if (digits == 0)
                res = 2;
            else if (digits == 1)
                res = 3;
            else if (digits == 2)
                res = 4;
            else if (digits == 3)
                res = 5;
            else
                throw new SyntaxError("Invalid digits: " + digits);
        return res;
    }

    /**
     * Reverses the digit part of varTypeEncode, for example 4 gives 2; codes below 3 give 0
     * digits.
     */
    public static int digitsDecode(int encodedType) {
        if (encodedType == 3)
            return 1;
        else if (encodedType == 4)
            return 2;
        else if (encodedType == 5)
            return 3;
        else
            return 0;
    }

    /**
     * Writes a window variable as a type code byte and a 2-byte address, and fails with the given
     * label when the variable is missing.
     */
    private int fillWindowVar(Variable var, int digits, byte[] buf, int offset, String varName)
            throws SyntaxError
    {
        if (var == null)
            throw new SyntaxError(varName + " is not set");
        int type = varTypeEncode(var.type, digits);
        offset = fillByte((byte) type, buf, offset);
        offset = fillWord(var.getAddress(), buf, offset);
        return offset;
    }

    /**
     * Common window header: the type byte, the encoded title string and, when var is true, the
     * main variable descriptor.
     */
    private int fillWindowHead(Window w, int type, boolean var, byte[] buf, int offset)
            throws SyntaxError
    {
        offset = fillByte((byte) type, buf, offset);
        offset = fillWindowString(w.title, buf, offset);
        if (var)
            offset = fillWindowVar(w.var, w.digits, buf, offset, "Var");
        return offset;
    }

    /**
     * Validates and writes every window in declaration order, then the encoded bytes of every
     * string list. The records must fill exactly the space that Window.getSize and getBytesCount
     * reserved, since addresses were assigned from those sizes.
     */
    private int fillWindows(byte[] buf, int offset) throws SyntaxError {
        for (Window w : Windows.values())
        {
            w.validate();
            // Every record starts with the visibility variable's address; password windows and
            // windows without a visibility variable write 0.
            if (w.type != Window.WindowType.PASSWORD && w.visible != null)
                offset = fillWord(w.visible.getAddress(), buf, offset);
            else
                offset = fillWord(0, buf, offset);
            if (w.type == Window.WindowType.STATIC)
            {
                offset = fillWindowHead(w, 0, false, buf, offset);
                offset = fillWindowString(w.text, buf, offset);
                offset = fillWindowRefs(w, true, true, buf, offset);
            }
            else if (w.type == Window.WindowType.DISP_NUM)
            {
                offset = fillWindowHead(w, 1, true, buf, offset);
                offset = fillWindowRefs(w, true, true, buf, offset);
            }
            else if (w.type == Window.WindowType.DISP_TEXT)
            {
                offset = fillWindowHead(w, 2, true, buf, offset);
                offset = fillWord(w.strings.startAddress, buf, offset);
                offset = fillWindowRefs(w, true, true, buf, offset);
            }
            else if (w.type == Window.WindowType.EDIT_NUM)
            {
                offset = fillWindowHead(w, 3, true, buf, offset);
                // Bool variables need no range, so min and max are written only for other types.
                if (w.var.type != 1)
                {
                    offset = fillWord(w.min, buf, offset);
                    offset = fillWord(w.max, buf, offset);
                }
                offset = fillWindowRefs(w, true, false, buf, offset);
            }
            else if (w.type == Window.WindowType.EDIT_TEXT)
            {
                offset = fillWindowHead(w, 4, true, buf, offset);
                offset = fillWord(w.strings.startAddress, buf, offset);
                // For non-bool variables the highest selectable index follows, for example 2 for a
                // list of three strings.
                if (w.var.type != 1)
                    offset = fillByte((byte) (w.strings.Strings.size() - 1), buf, offset);
                offset = fillWindowRefs(w, true, false, buf, offset);
            }
            else if (w.type == Window.WindowType.INST_EDIT)
            {
                offset = fillWindowHead(w, 5, true, buf, offset);
                if (w.var.type != 1)
                {
                    offset = fillWord(w.min, buf, offset);
                    offset = fillWord(w.max, buf, offset);
                }
                offset = fillWindowRefs(w, true, false, buf, offset);
            }
            else if (w.type == Window.WindowType.PASSWORD)
            {
                // Password records hold the access level and then the right link before the left
                // link, the reverse of the order used by fillWindowRefs.
                offset = fillWindowHead(w, 6, false, buf, offset);
                offset = fillByte((byte) w.level, buf, offset);
                offset = fillWindowRef(w.rightLink, buf, offset);
                offset = fillWindowRef(w.leftLink, buf, offset);
            }
            else if (w.type == Window.WindowType.TABLEEDIT)
            {
                // Table edit records have no title string: a type byte 7, the title variable, the
                // array variable, its element count, min, max and the up link.
                offset = fillByte(7, buf, offset);
                offset = fillWindowVar(w.titleVar, w.titleDigits, buf, offset, "TitleVar");
                offset = fillWindowVar(w.var, w.digits, buf, offset, "Var");
                offset = fillWord(w.var.arraySize(), buf, offset);
                offset = fillWord(w.min, buf, offset);
                offset = fillWord(w.max, buf, offset);
                offset = fillWindowRef(w.upLink, buf, offset);
            }
            else if (hasSchedule() && w.type == Window.WindowType.SCHEDULE)
            {
                offset = fillWindowHead(w, 0, false, buf, offset);
                offset = fillWindowString(w.text, buf, offset);
                offset = fillWindowRef(w.upLink, buf, offset);
                offset = fillWord(w.startAddress + 27, buf, offset);
                offset = fillWindowRef(w.leftLink, buf, offset);
                offset = fillWindowRef(w.rightLink, buf, offset);
                // The window's schedule number is one-based; 0 or a schedule without a variable
                // leaves out the trailing block.
                int si = w.schedule - 1;
                Schedule sch = si >= 0 ? Schedules.items[si] : null;
                Variable var = sch != null ? sch.var : null;
                if (var != null)
                {
                    offset = fillWord(0, buf, offset);
                    offset = fillByte(11, buf, offset);
                    offset = fillByte((byte) si, buf, offset);
                    if (var.type != 3)
                        offset = fillWord(sch.strings != null ? sch.strings.startAddress : 0, buf, offset);
                    offset = fillWord(w.startAddress, buf, offset);
                }
            }
            else if (hasArchive() && w.type == Window.WindowType.ARCHIVE)
            {
                offset = fillWindowHead(w, 0, false, buf, offset);
                offset = fillWindowString(w.text, buf, offset);
                offset = fillWindowRef(w.upLink, buf, offset);
                offset = fillWord(w.startAddress + 27, buf, offset);
                offset = fillWindowRef(w.leftLink, buf, offset);
                offset = fillWindowRef(w.rightLink, buf, offset);
                offset = fillWord(0, buf, offset);
                offset = fillByte(10, buf, offset);
                offset = fillWord(archive.startAddressFlash, buf, offset);
                offset = fillWord(w.startAddress, buf, offset);
            }
            else
                throw new IllegalStateException("Invalid window type: " + w.type);
        }
        // The strings are stored after all windows in map order, matching the addresses given to
        // each list in makeBinaryData.
        for (StringList sl : Strings.values())
            for (WindowString ws : sl.Strings)
                offset = fillBytes(ws.Bytes, buf, offset);
        return offset;
    }

    /**
     * Writes a register table as a count byte, then per register its variable address word and,
     * for tables with types, an encoded type byte.
     */
    private int fillModbus(ArrayList<ModbusReg> list, boolean withType, byte[] buf, int offset) throws SyntaxError
    {
        offset = fillByte((byte) list.size(), buf, offset);
        for (int i = 0; i < list.size(); i++)
        {
            ModbusReg r = list.get(i);
            int addr = 0;
            int type = 1; // int
            // A null slot writes address 0 and int type.
            if (r != null)
            {
                addr = r.var.getAddress();
                type = varTypeEncode(r.var.type, r.digits);
            }
            offset = fillWord(addr, buf, offset);
            if (withType)
                offset = fillByte((byte) type, buf, offset);
        }
        return offset;
    }

    /**
     * Writes one RAM init entry (address, type 0, 1 or 2 for bool, int or float, and value) only
     * when the variable has an initial value.
     */
    private int fillRamVar(Variable v, byte[] buf, int offset)
    {
        if (v.hasInitValue())
        {
            offset = fillWord(v.getAddress(), buf, offset);
            int type = 0; // bool
            if (v.type == 2)
                type = 1;
            else if (v.type == 3)
                type = 2;
            offset = fillByte((byte) type, buf, offset);
            offset = v.fillInitValue(buf, offset);
        }
        return offset;
    }

    /**
     * The count is taken first so the table can start with it; entries then follow in the same
     * order, user RAM before system outputs.
     */
    private int fillRamInit(byte[] buf, int offset)
    {
        int count = 0;
        for (Variable v : RamVars.map.values())
            if (v.hasInitValue()) count++;
        for (Variable v : device.SysOutVars.map.values())
            if (v.hasInitValue()) count++;
        offset = fillWord(count, buf, offset);
        for (Variable v : RamVars.map.values())
            offset = fillRamVar(v, buf, offset);
        for (Variable v : device.SysOutVars.map.values())
            offset = fillRamVar(v, buf, offset);
        return offset;
    }

    /**
     * Holds the CodeCRC value read from a file header, and is overwritten with the CRC that
     * makeBinaryData computes.
     */
    public int codeCrc;

    /**
     * Builds the output images in two passes. It first assigns start addresses to every block so
     * that code and windows can refer forward, then checks memory limits, then writes the bytes,
     * and finally stamps the CRC, compiler version, build date and id.
     */
    public void makeBinaryData() throws SyntaxError, ErrorInFile {
        // Schedule data takes the first 60 bytes at CodeStart, and the main code follows it.
        Schedules.startAddressFlash = device.CodeStart;
        MainCode.startAddress = Schedules.startAddressFlash + 60;
        int addr = MainCode.startAddress + MainCode.getSize();
        for (CodeBlock cb : Subs.values())
        {
            cb.startAddress = addr;
            addr += cb.getSize();
        }
        Modbus.startAddress = addr;
        addr += Modbus.getSize();
        int ramInitAddr = addr;
        addr += getRamInitSize();
        for (Window w : Windows.values())
        {
            w.startAddress = addr;
            addr += w.getSize();
        }
        for (StringList sl : Strings.values())
        {
            sl.startAddress = addr;
            addr += sl.getBytesCount();
        }
        if (hasArchive())
        {
            archive.startAddressFlash = addr;
            addr += archive.getFlashSize();
        }
        // Constants go at the device's constant area or after all other data, whichever is later.
        Constants.startAddress = Math.max(device.ConstStart, addr);
        RamVars.startAddress = device.RamStart;
        ExtVars.startAddress = device.NvramStart;
        StoreVars.startAddress = device.EepromStart;
        // Each check throws ErrorInFile such as "RAM overflow (300 > 256)" before any buffer is
        // built.
        CheckMemSize(getFlashSize(), device.FlashSize, "ROM memory");
        CheckMemSize(getConstSize(), device.MaxConstSize, "ROM memory for constants");
        CheckMemSize(getRamSize(), device.RamSize, "RAM");
        CheckMemSize(getStoreSize(), device.EepromSize, "EEPROM");
        CheckMemSize(getExtSize(), device.NvramSize, "NVRAM");
        store = new byte[getStoreSize()];
        fillValues(StoreVars, store, 0);
        ext = new byte[getExtSize()];
        fillValues(ExtVars, ext, 0);
        // Constants are placed after a fixed block of FlashSize - MaxConstSize bytes. For example,
        // with 1000 and 200 the block is 800; with 600 bytes of other data and 50 of constants,
        // the buffer is 850 bytes with a 200-byte gap at offset 600.
        int minBlock = device.FlashSize - device.MaxConstSize;
        flash = new byte[Math.max(minBlock + getConstSize(), getFlashSize())];
        int flashWithoutConsts = getFlashSize() - getConstSize();
        if (flashWithoutConsts < minBlock)
        {
            flashGapSize = (minBlock - flashWithoutConsts);
            flashGapOffset = flashWithoutConsts;
        }
        else
        {
            flashGapSize = 0;
            flashGapOffset = 0;
        }
        // Unwritten bytes, including the gap, stay 0xFF.
        Arrays.fill(flash, (byte) 0xFF);
        int offset = 0;
        // The header starts with 14 bytes: the first window address, one address for each of the
        // four keys, the Modbus table address and the RAM init table address.
        offset = fillWindowAddress(firstWindow, 0, flash, offset);
        // Keys without their own window point at the first window, or 0 when there are no windows.
        for (Window w : keyWindows)
            offset = fillWindowAddress(w, firstWindow != null ? firstWindow.startAddress : 0, flash, offset);
        offset = fillWord(Modbus.startAddress, flash, offset);
        offset = fillWord(ramInitAddr, flash, offset);
        // Code must start beyond the header table, so CodeStart - FlashStart must be at least 14.
        int codeOffset = device.CodeStart - device.FlashStart;
        if (codeOffset < offset) throw new SyntaxError("Invalid code offset");
        // Schedule data is written at codeOffset, and the returned offset is where the main code
        // begins.
        offset = Schedules.compileData(flash, codeOffset);
        offset = fillCode(MainCode, flash, offset);
        for (CodeBlock cb : Subs.values())
            offset = fillCode(cb, flash, offset);
        offset = fillModbus(Modbus.Coils, false, flash, offset);
        offset = fillModbus(Modbus.Inputs, false, flash, offset);
        offset = fillModbus(Modbus.HRs, true, flash, offset);
        offset = fillModbus(Modbus.IRs, true, flash, offset);
        offset = fillRamInit(flash, offset);
        if (hasDisplay())
            offset = fillWindows(flash, offset);
        if (hasArchive())
            offset = archive.compileData(flash, offset, this);
        // This jumps over the gap so constants land right after the fixed block.
        offset = Math.max(offset, minBlock);
        offset = fillValues(Constants, flash, offset);
        // The sizes used for address assignment must equal the bytes written; a mismatch means the
        // two passes disagree.
        if (offset != flash.length)
            throw new Error("Internal error (" + offset + " != " + flash.length + ")");
        // The CRC is computed only after every byte is in place; the fields written below lie
        // inside the range calcFlashCRC32 leaves out.
        codeCrc = calcFlashCRC32();
        // Build information at offset 64: compiler version, CRC high and low words, the year
        // modulo 100, the month (Calendar months count from 0, hence +1), the day and an 8-byte
        // encoded id, ending at offset 81.
        offset = 64;
        offset = fillWord(CURRENT_COMPILER_VERSION, flash, offset);
        offset = fillWord(codeCrc >>> 16, flash, offset);
        offset = fillWord(codeCrc, flash, offset);
        Calendar c = new GregorianCalendar();
        offset = fillByte(c.get(Calendar.YEAR) % 100, flash, offset);
        offset = fillByte(c.get(Calendar.MONTH) + 1, flash, offset);
        offset = fillByte(c.get(Calendar.DAY_OF_MONTH), flash, offset);
        byte[] b = new byte[8];
        device.FONT.encodeString(id, b);
        offset = fillBytes(b, flash, offset);
    }

    /**
     * Covers the 14-byte pointer table and everything from offset 128 on, leaving out bytes 14 to
     * 127, where the build information sits.
     */
    private int calcFlashCRC32() {
        CRC32 crc = new CRC32();
        crc.update(flash, 0, 14);
        crc.update(flash, 128, flash.length - 128);
        return (int)crc.getValue();
    }

    /**
     * Windows follow the Modbus tables and the RAM init table, the same order makeBinaryData uses.
     */
    protected int getWindowsAddress() {
        return Modbus.startAddress + Modbus.getSize() + getRamInitSize();
    }

    /**
     * Prints an assembler-style listing of the images. makeBinaryData must run first because this
     * reads flash, store, ext and the assigned addresses. With a gap, the flash is printed as two
     * ranges and the gap is left out.
     */
    public void dumpBinaryData(PrintWriter pw) {
        pw.println(";---------------------- FLASH -----------------------------------------------------");
        pw.println();
        if (hasSchedule())
            pw.println("; Schedules info at $" + Integer.toHexString(Schedules.startAddressFlash)
                    + ", size: " + 60);
        pw.println("; Code at $" + Integer.toHexString(MainCode.startAddress) + ", size: " + getAllCodeSize());
        pw.println("; Modbus at $" + Integer.toHexString(Modbus.startAddress) + ", size: " + getModbusSize());
        pw.println("; RAM init table at $" + Integer.toHexString(Modbus.startAddress + Modbus.getSize())
                + ", size: " + getRamInitSize());
        if (hasDisplay())
            pw.println("; Windows and strings at $" + Integer.toHexString(getWindowsAddress()) + ", size: "
                    + getWindowsSize());
        if (hasArchive())
            pw.println("; Archive strings at $" + Integer.toHexString(archive.startAddressFlash)
                + ", size: " + archive.getFlashSize());
        if (flashGapSize > 0)
        {
            pw.println(";");
            printBytes(Arrays.copyOfRange(flash, 0, flashGapOffset), device.FlashStart, ".db ", pw);
            pw.println();
            pw.println();
            pw.println("; Constants at $" + Integer.toHexString(Constants.startAddress) + ", size: "
                    + getConstSize());
            pw.println(";");
            printBytes(Arrays.copyOfRange(flash, flashGapOffset + flashGapSize, flash.length), Constants.startAddress,
                    ".db ", pw);
            pw.println();
            pw.println();
        }
        else
        {
            pw.println("; Constants at $" + Integer.toHexString(Constants.startAddress) + ", size: "
                    + getConstSize());
            pw.println(";");
            printBytes(flash, device.FlashStart, ".db ", pw);
        }
        pw.println();
        pw.println();
        pw.println(";------------------------------- EEPROM (Store) -----------------------------------");
        pw.println();
        pw.println("; Start: $" + Integer.toHexString(StoreVars.startAddress) + ", size: "
                + store.length);
        pw.println();
        printBytes(store, StoreVars.startAddress, "; ", pw);
        pw.println();
        pw.println();
        pw.println(";------------------------------- NVRAM (Ext) --------------------------------------");
        pw.println();
        pw.println("; Start: $" + Integer.toHexString(ExtVars.startAddress) + ", size: "
                + ext.length);
        pw.println();
        printBytes(ext, ExtVars.startAddress, "; ", pw);
        pw.println();
        pw.println();
        pw.println(";------------------------------- External EEPROM ----------------------------------");
        pw.println();
        if (hasSchedule())
        {
            // Each schedule takes a 512-byte slice of the external EEPROM image, and only
            // schedules with a variable are printed.
            int block = 512;
            for (int i = 0; i < Schedules.items.length; i++)
            {
                Schedule s = Schedules.items[i];
                if (s != null && s.var != null)
                {
                    int start = device.ExtEepromScheduleStart + block * i;
                    pw.println("; Schedule " + (i + 1) + " at: $" + Integer.toHexString(start) + ", size: " + block);
                    pw.println();
                    printBytes(Arrays.copyOfRange(Schedules.eeprom, block * i, block * (i + 1)),
                            device.ExtEepromScheduleStart + block * i, "; ", pw);
                    pw.println();
                    pw.println();
                }
            }
        }
    }

    /**
     * Formats a byte as "$" and two lower-case hex digits, for example 10 as "$0a".
     */
    protected String byteToHex(int b) {
        b &= 0xFF;
        return "$" + Integer.toHexString(b >>> 4) + Integer.toHexString(b & 0xF);
    }

    protected String byteToHex2(int b) {
        b &= 0xFF;
        return Integer.toHexString(b >>> 4) + Integer.toHexString(b & 0xF);
    }

    /**
     * Formats the low 16 bits as four hex digits without a prefix.
     */
    protected String wordToHex2(int w) {
        return byteToHex2(w >>> 8) + byteToHex2(w);
    }

    /**
     * Prints up to 16 bytes per row, each row preceded by its address; for example, 20 bytes at
     * 0x100 give a row at $0100 with 16 bytes and one at $0110 with 4.
     */
    private void printBytes(byte[] buf, int addr, String dataPrefix, PrintWriter pw) {
        int start = 0, i = 0;
        String s = "";
        while (start + i < buf.length)
        {
            if (s.length() == 0)
                s = dataPrefix + byteToHex(buf[start + i]);
            else
                s += ", " + byteToHex(buf[start + i]);
            if (++i >= 16 || start + i >= buf.length)
            {
                pw.println("; $" + wordToHex2(addr + start) + ":");
                pw.println(s);
                start += i;
                i = 0;
                s = "";
            }
        }
    }

    /**
     * Thrown by processVersion when a file declares a version above CURRENT_FILE_VERSION.
     */
    public static class OldEditorError extends SyntaxError {
        private static final long serialVersionUID = 1L;

        public OldEditorError() {
            super("File was made by newer version of editor");
        }
    }
}
