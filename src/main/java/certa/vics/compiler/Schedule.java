/*
 * Holds one numbered schedule: a target variable, an optional boolean enable variable, limits, a
 * string list and up to twelve timed values for each of seven days. setParam reads name/value
 * text, keeping variable names as text and parsing day lists at once. resolve must run afterwards
 * to turn those names into Variable objects and check that the enable variable is boolean.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.Arrays;
import java.util.StringTokenizer;

public class Schedule {
    /**
     * decodeArray stops after this many pairs per day and ignores any further ones.
     */
    public static final int EVENTS_COUNT = 12;

    public final int number;
    public StringList strings = null;
    public int digits = 0;
    public double min = 0;
    public double max = 0;
    public boolean strict = false;
    public Variable var = null;
    public Variable enabled = null;
    /**
     * Indexed by day 0..6; times[d] and values[d] are parallel arrays of equal length, and they
     * are empty for a day without events.
     */
    public int[][] times = new int[7][0];
    public double[][] values = new double[7][0];

    /**
     * Names are held as text between setParam and resolve, and resolve then clears them.
     */
    private String varStr = null;
    private String enabledStr = null;

    public Schedule(int number) {
        this.number = number;
    }

    /**
     * A name is looked up only while the variable is unset and a name was given, so a variable
     * assigned directly is kept. The boolean check applies however the enable variable was set.
     */
    public void resolve(Program prg) throws SyntaxError {
        if (var == null && !Utils.strEmpty(varStr))
            var = prg.locateVar(varStr);
        if (enabled == null && !Utils.strEmpty(enabledStr))
            enabled = prg.locateVar(enabledStr);

        if ((enabled != null) && (enabled.type != Variable.TYPE_BOOL))
            throw new SyntaxError("Variable must be boolean (" + enabled.fullName() + ")");

        varStr = null;
        enabledStr = null;

        validate();
    }

    private int decodeDigits(String s) throws SyntaxError {
        int d = Program.decodeInt(s, "Invalid number");
        if ((d < 0) || (d > 3))
            throw new SyntaxError("Invalid digits count: " + d + ". Must be 0, 1, 2, 3");
        return d;
    }

    /**
     * Reads "time:value" pairs separated by ';', with times as base-10 integers. For example,
     * "700:21.5;2200:18" gives times {700, 2200} and values {21.5, 18.0}. A null or empty string
     * clears the day.
     */
    private void decodeArray(String s, int dayIndex) throws SyntaxError {
        if ((dayIndex < 0) || (dayIndex > 6))
            throw new SyntaxError("Invalid day index");

        if (Utils.strEmpty(s)) {
            times[dayIndex] = new int[0];
            values[dayIndex] = new double[0];
            return;
        }

        int[] timeBuf = new int[EVENTS_COUNT];
        double[] valueBuf = new double[EVENTS_COUNT];

        StringTokenizer dayTokens = new StringTokenizer(s, ";");
        int i = 0;
        while (dayTokens.hasMoreTokens() && (i < timeBuf.length)) {
            StringTokenizer pairTokens = new StringTokenizer(dayTokens.nextToken(), ":");
            if (pairTokens.countTokens() != 2)
                throw new SyntaxError("Invalid day string: '" + s + "'");

            String ts = pairTokens.nextToken();
            try {
                timeBuf[i] = Integer.parseInt(ts, 10);
                // ts is reassigned before the value is parsed, so the error message names
                // whichever token failed.
                valueBuf[i] = Double.parseDouble((ts = pairTokens.nextToken()));
                ++i;
            } catch (NumberFormatException e) {
                throw new SyntaxError("Invalid number: \"" + ts + "\"");
            }
        }

        times[dayIndex] = Arrays.copyOfRange(timeBuf, 0, i);
        values[dayIndex] = Arrays.copyOfRange(valueBuf, 0, i);
    }

    /**
     * Returns null for a day without events. Values print through Double.toString, so a value read
     * as "18" comes back as "18.0".
     */
    public String encodeArray(int dayIndex) {
        if (times[dayIndex].length < 1)
            return null;
        int[] t = times[dayIndex];
        double[] v = values[dayIndex];
        String res = Integer.toString(t[0]) + ":" + Double.toString(v[0]);
        for (int i = 1; i < t.length; ++i)
            res += ";" + Integer.toString(t[i]) + ":" + Double.toString(v[i]);
        return res;
    }

    public static String PAR_STRICT = "strict";
    public static String PAR_VAR = "var";
    public static String PAR_ENABLED_VAR = "enable";
    public static String PAR_STRINGS = "strings";
    public static String PAR_DIGITS = "digits";
    public static String PAR_MIN = "min";
    public static String PAR_MAX = "max";
    public static String PAR_DAY = "day";

    /**
     * Names match case-insensitively and unknown names are ignored. A value of "0" for var, enable
     * or strings means none. Number errors from strict, min or max become a SyntaxError.
     */
    public void setParam(String paramName, String value, Program prg) throws SyntaxError {
        try {
            if (paramName.equalsIgnoreCase(PAR_STRICT))
                strict = Integer.decode(value) != 0;
            else if (paramName.equalsIgnoreCase(PAR_VAR))
                varStr = value.equals("0") ? null : value;
            else if (paramName.equalsIgnoreCase(PAR_ENABLED_VAR))
                enabledStr = value.equals("0") ? null : value;
            else if (paramName.equalsIgnoreCase(PAR_STRINGS))
                strings = value.equals("0") ? null : prg.locateStrings(value);
            else if (paramName.equalsIgnoreCase(PAR_DIGITS))
                digits = decodeDigits(value);
            else if (paramName.equalsIgnoreCase(PAR_MIN))
                min = Double.parseDouble(value);
            else if (paramName.equalsIgnoreCase(PAR_MAX))
                max = Double.parseDouble(value);
            else if (paramName.toLowerCase().startsWith(PAR_DAY)) {
                // The fourth character of the name is the 1-based day, so "day3" gives index 2. 0
                // is passed as the default, and a day of 0 becomes -1, which decodeArray rejects.
                int dayIndex = Utils.StringToIntDef(paramName.substring(3, 4), 0);
                decodeArray(value, dayIndex - 1);	//convert 1..7 to 0..6
            }
        } catch (NumberFormatException e) {
            throw new SyntaxError("Invalid number: " + value);
        }
    }

    public void validate() throws SyntaxError {
    }
}
