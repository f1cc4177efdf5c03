/*
 * Describes one screen window of a controller program while it is compiled. A window is built from
 * "<type>.<name>" text, and setParam then fills it from name/value pairs. Links and variable names
 * stay as text until resolveLinks looks them up in the Program, and resolveLinks then calls
 * validate. getSize reports the size for the window's type. It reads var.type for the edit types,
 * so it needs resolveLinks to have run first.
 */
package certa.vics.compiler;

import certa.vics.lcd.LcdFont;

public class Window {

    /**
     * Each constant carries the spelling used in source text, and toString returns that spelling
     * rather than the constant name.
     */
    public static enum WindowType {
        STATIC("static"),
        DISP_NUM("dispNum"),
        DISP_TEXT("dispText"),
        EDIT_NUM("editNum"),
        EDIT_TEXT("editText"),
        INST_EDIT("instEdit"),
        PASSWORD("password"),
        TABLEEDIT("tableEdit"),
        SCHEDULE("schedule"),
        ARCHIVE("archive");

        private final String syntax;

        private WindowType(String name) {
            syntax = name;
        }

        public String toString() { return syntax; }

        /**
         * Matches case-insensitively against that spelling, so "EDITNUM" gives EDIT_NUM. It
         * returns null instead of throwing, so callers must check the result.
         */
        public static WindowType fromString(String type) {
            for (WindowType t : WindowType.values()) {
                if (type.equalsIgnoreCase(t.toString()))
                    return t;
            }
            return null;
        }

        /**
         * Builds the comma-separated list of type spellings shown in error messages. The separator
         * is added only when count was already above zero, so none comes before the first item.
         */
        public static String getList() {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (WindowType t : WindowType.values()) {
                if (count++ > 0) sb.append(", ");
                sb.append(t.toString());
            }
            return sb.toString();
        }
    }

    public WindowType type;

    public WindowString title = null;
    public WindowString text = null;
    public StringList strings = null;

    /**
     * Holds the text after the first dot; fullName() joins it back onto the type spelling.
     */
    public final String Name;

    /**
     * setPwdLevel keeps level within 0..2, and decodeDigits keeps titleDigits and digits within
     * 0..3. schedule is a 1-based index into program.Schedules, where 0 means no schedule.
     */
    public int level = 0;
    public int titleDigits = 0;
    public int digits = 0;
    public int min = 0;
    public int max = 0;
    public int schedule = 0;

    public Variable titleVar = null;
    public Variable var = null;
    public Variable visible = null;

    /**
     * After resolveLinks, any direction with no name given points back to this window itself.
     */
    public Window upLink = null;
    public Window downLink = null;
    public Window leftLink = null;
    public Window rightLink = null;
    /**
     * Raw names from setParam; null when the parameter is absent or "0". resolveLinks clears them
     * once it has looked them up.
     */
    public String upStr = null;
    public String downStr = null;
    public String leftStr = null;
    public String rightStr = null;
    private String varStr = null;
    private String titleVarStr = null;
    private String visibleStr = null;

    private Program program;
    public int startAddress;

    /**
     * Splits at the first dot, which must be neither the first nor the last character. For example
     * "editNum.Speed" gives EDIT_NUM and "Speed", while "static." throws. With "static.a.b" the
     * name is "a.b".
     */
    public Window(String fullName, Program program) throws SyntaxError {
        this.program = program;
        fullName = fullName.trim();
        int dotPos = fullName.indexOf('.');
        if (dotPos > 0 && dotPos < fullName.length() - 1) {
            String typeName = fullName.substring(0, dotPos);
            type = WindowType.fromString(typeName);
            if (type == null)
                throw new SyntaxError("Invalid window type: " + typeName + ". Must be: " + WindowType.getList());
            if (type == WindowType.ARCHIVE && !program.hasArchive())
                throw new SyntaxError("Archive window is not supported");
            if (type == WindowType.SCHEDULE && !program.hasSchedule())
                throw new SyntaxError("Schedule window is not supported");
            Name = fullName.substring(dotPos + 1, fullName.length());
        } else
            throw new SyntaxError("Invalid window name: \"" + fullName + "\". Must be <type>.<name>");
    }

    // Unsupported archive/schedule windows fall back to static ones
    public Window(WindowType type, String name, Program program) {
        // && binds tighter than ||, so each type is tested only against its own feature flag.
        if (type == WindowType.ARCHIVE && !program.hasArchive() || type == WindowType.SCHEDULE && !program.hasSchedule())
            type = WindowType.STATIC;
        this.type = type;
        this.Name = name;
        this.program = program;
    }

    /**
     * A null name means no link, which resolves to this window; place labels where the reference
     * came from.
     */
    private Window locateWindow(String name, String place) throws SyntaxError {
        return (name != null ? program.locateWindow(name, place) : this);
    }

    /**
     * A null name returns def, which is the field's current value, so an already resolved variable
     * is kept.
     */
    private Variable locateVar(String name, Variable def) throws SyntaxError {
        return (name != null ? program.locateVar(name) : def);
    }

    public void resolveLinks() throws SyntaxError {
        upLink = locateWindow(upStr, fullName() + " -> up");
        downLink = locateWindow(downStr, fullName() + " -> down");
        leftLink = locateWindow(leftStr, fullName() + " -> left");
        rightLink = locateWindow(rightStr, fullName() + " -> right");
        var = locateVar(varStr, var);
        titleVar = locateVar(titleVarStr, titleVar);
        visible = locateVar(visibleStr, visible);
        // Type code 1 is the one the error message calls boolean.
        if (visible != null && visible.type != 1)
            throw new SyntaxError("Variable must be boolean (" + visible.fullName() + ")");

        upStr = downStr = leftStr = rightStr = varStr = titleVarStr = visibleStr = null;
        // Runs after resolution because validate checks the resolved variable objects, not the
        // names.
        validate();
    }

    public String fullName() {
        return type.toString() + "." + Name;
    }

    public boolean canLinkDown() {
        return type == WindowType.DISP_NUM || type == WindowType.DISP_TEXT ||
                type == WindowType.STATIC || type == WindowType.PASSWORD;
    }

    public boolean canLinkLeftRight() {
        return type != WindowType.PASSWORD && type != WindowType.TABLEEDIT;
    }

    /**
     * Allows only 0 to 3 digits.
     */
    private int decodeDigits(String s) throws SyntaxError {
        int value = Program.decodeInt(s, "Invalid number");
        if (value < 0 || value > 3)
            throw new SyntaxError("Invalid digits count: " + value + ". Must be 0, 1, 2, 3");
        return value;
    }

    private void validateLevel() throws SyntaxError {
        if (level < 0 || level > 2)
            throw new SyntaxError("Invalid password level: " + level + ". Must be 0, 1, 2");
    }

    /**
     * The field is assigned before the check, so after a SyntaxError it still holds the rejected
     * number.
     */
    public void setPwdLevel(int level) throws SyntaxError {
        this.level = level;
        validateLevel();
    }

    /**
     * These names are matched case-insensitively in setParam.
     */
    public static String
        PAR_TITLE = "title",
        PAR_TEXT = "text",
        PAR_VAR = "var",
        PAR_TITLE_VAR = "titlevar",
        PAR_VISIBLE_VAR = "visible",
        PAR_STRINGS = "strings",
        PAR_PWD_LEVEL = "level",
        PAR_DIGITS = "digits",
        PAR_TITLE_DIGITS = "titledigits",
        PAR_MIN = "min",
        PAR_MAX = "max",
        PAR_SCHEDULE = "schedindex",
        PAR_UP = "up",
        PAR_DOWN = "down",
        PAR_LEFT = "left",
        PAR_RIGHT = "right";

    /**
     * Unrecognised parameter names are ignored without an error. For the name-valued parameters,
     * "0" means none.
     */
    public void setParam(String paramName, String value) throws SyntaxError {
        if (paramName.equalsIgnoreCase(PAR_TITLE)) {
            // Title and text are encoded into 8-byte WindowStrings using the device font.
            title = new WindowString(value, program.device.FONT, 8);
        } else if (paramName.equalsIgnoreCase(PAR_TEXT)) {
            text = new WindowString(value, program.device.FONT, 8);
        } else if (paramName.equalsIgnoreCase(PAR_VAR)) {
            // For tableEdit, "[0]" is appended to the variable name, so "temps" becomes
            // "temps[0]"; titlevar below always gets the suffix.
            varStr = value.equals("0") ? null : (value + (type == WindowType.TABLEEDIT ? "[0]" : ""));
        } else if (paramName.equalsIgnoreCase(PAR_TITLE_VAR)) {
            titleVarStr = (value.equals("0") ? null : (value + "[0]"));
        } else if (paramName.equalsIgnoreCase(PAR_VISIBLE_VAR)) {
            visibleStr = (value.equals("0") ? null : value);
        } else if (paramName.equalsIgnoreCase(PAR_STRINGS)) {
            // Strings are looked up right away, unlike variables and links, which wait for
            // resolveLinks.
            strings = value.equals("0") ? null : program.locateStrings(value);
        } else if (paramName.equalsIgnoreCase(PAR_PWD_LEVEL)) {
            setPwdLevel(Program.decodeInt(value, "Invalid number"));
        } else if (paramName.equalsIgnoreCase(PAR_DIGITS)) {
            digits = decodeDigits(value);
        } else if (paramName.equalsIgnoreCase(PAR_TITLE_DIGITS)) {
            titleDigits = decodeDigits(value);
        } else if (paramName.equalsIgnoreCase(PAR_MIN)) {
            min = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_MAX)) {
            max = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_SCHEDULE)) {
            schedule = Program.decodeInt(value, "Invalid number");
        } else if (paramName.equalsIgnoreCase(PAR_UP)) {
            upStr = (value.equals("0") ? null : value);
        } else if (paramName.equalsIgnoreCase(PAR_DOWN)) {
            downStr = (value.equals("0") ? null : value);
        } else if (paramName.equalsIgnoreCase(PAR_LEFT)) {
            leftStr = (value.equals("0") ? null : value);
        } else if (paramName.equalsIgnoreCase(PAR_RIGHT)) {
            rightStr = (value.equals("0") ? null : value);
        }
    }

    /**
     * Every type except static, schedule, archive and password needs var. tableEdit also needs
     * titleVar, with both of type 3 arrays of the same length, while every other type needs a
     * title.
     */
    public void validate() throws SyntaxError {
        if (type != WindowType.STATIC &&
                type != WindowType.SCHEDULE &&
                type != WindowType.ARCHIVE &&
                type != WindowType.PASSWORD &&
                var == null) {
            throw new SyntaxError(Name + ": Var is empty");
        }
        if (type == WindowType.TABLEEDIT) {
            if (titleVar == null)
                throw new SyntaxError(Name + ": TitleVar is empty");
            // var is non-null here because the first check already required it for tableEdit.
            if (var.type != 3 || var.arrayItems == null)
                throw new SyntaxError(Name + ": Var must be float array");
            if (titleVar.type != 3 || titleVar.arrayItems == null)
                throw new SyntaxError(Name + ": TitleVar must be float array");
            if (titleVar.arrayItems.length != var.arrayItems.length)
                throw new SyntaxError(Name + ": Sizes of Var and TitleVar must be equal");
        } else if (title == null) {
            throw new SyntaxError(Name + ": Title is empty");
        }
    }

    /**
     * Each type has a fixed size. The edit types depend on whether var has type 1: editNum and
     * instEdit give 20 or 24, and editText gives 22 or 23.
     */
    public int getSize() {
        if (type == WindowType.STATIC) {
            return 27;
        } else if (type == WindowType.DISP_NUM) {
            return 22;
        } else if (type == WindowType.DISP_TEXT) {
            return 24;
        } else if (type == WindowType.EDIT_NUM) {
            return (var.type == 1 ? 20 : 24);
        } else if (type == WindowType.EDIT_TEXT) {
            return (var.type == 1 ? 22 : 23);
        } else if (type == WindowType.INST_EDIT) {
            return (var.type == 1 ? 20 : 24);
        } else if (type == WindowType.PASSWORD) {
            return 16;
        } else if (type == WindowType.TABLEEDIT) {
            // Adds up to 17.
            return 4 + 1 + 4 + 8 + 0;
        } else if (type == WindowType.SCHEDULE) {
            // schedindex 0 gives si = -1, so no variable is looked up and the size is 4+1+4+8+2+8
            // = 27. A type 3 variable adds 6 (33 in total), and any other type adds 8 (35).
            int si = schedule - 1;
            Variable var = (si >= 0 && program.Schedules.items[si] != null ? program.Schedules.items[si].var : null);
            return 4 + 1 + 4 + 8 + 2 + 8 +
                    (var != null ? (var.type != 3 ? 8 : 6) : 0);
        } else if (type == WindowType.ARCHIVE) {
            return 34;
        } else {
            // Every current constant has a branch above, so this is reached only if a constant is
            // added without one.
            throw new IllegalStateException("Invalid window type: " + type);
        }
    }
}
