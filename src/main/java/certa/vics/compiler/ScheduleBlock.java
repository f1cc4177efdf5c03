/*
 * Keeps twelve schedule slots, each created on first use, and turns them into device data after
 * resolveLinks has bound their variables. compileData writes a 5-byte record per slot into the
 * caller's flash buffer and a 512-byte block per slot into the eeprom image, and it zeroes both
 * for slots without a variable. compileCode emits one runtime command per active slot and
 * allocates a scratch integer in RAM for each.
 */
package certa.vics.compiler;

import certa.vics.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ScheduleBlock {
    public static final int ITEMS_COUNT = 12;
    /**
     * 5 bytes per slot times 12 slots gives 60 bytes.
     */
    public static final int FLASH_SIZE = 1 * 5 * ITEMS_COUNT;
    public static final int SCHEDULE_BLOCK_SIZE = 512;
    /**
     * 12 blocks of 512 bytes, 6144 bytes in all; slot i's block starts at i * 512.
     */
    public static final int EXTEEPROM_SIZE = ITEMS_COUNT * SCHEDULE_BLOCK_SIZE;

    public final Schedule[] items = new Schedule[ITEMS_COUNT];
    public final byte[] eeprom = new byte[EXTEEPROM_SIZE];
    public int startAddressFlash;

    /**
     * Takes the 1-based number and returns the existing slot when there is one, so repeated
     * definitions of a number share one Schedule.
     */
    public Schedule alloc(int number) throws SyntaxError {
        --number;
        if ((number < 0) || (number >= items.length))
            throw new SyntaxError("Invalid schedule number: " + (number + 1) + " (must be 1.." + items.length + ")");

        Schedule item = items[number];
        if (item == null) {
            item = new Schedule(number + 1);
            items[number] = item;
        }
        return item;
    }

    public void resolveLinks(Program prg) throws SyntaxError {
        for (Schedule s : items)
            if (s != null) s.resolve(prg);
    }

    void clear() {
        Arrays.fill(items, null);
    }

    /**
     * Needs 60 free bytes in buf from offset and returns the offset just past them. The cleaned
     * limits are written back into each Schedule, so its min and max change.
     */
    int compileData(byte[] buf, int offset) throws SyntaxError {
        // flash: 5 bytes per schedule (type, min, max); eeprom: one block per schedule
        int eep = 0;
        for (Schedule s : items) {
            if ((s != null) && (s.var != null)) {
                int varType = Program.varTypeEncode(s.var.type, s.digits);

                if (Double.isNaN(s.min)) s.min = 0;
                if (Double.isNaN(s.max)) s.max = 0;

                // Reversed limits are swapped, so a min of 30 and a max of 10 become 10 and 30.
                if (s.min > s.max) {
                    double t = s.min;
                    s.min = s.max;
                    s.max = t;
                }

                // A string list replaces the limits with its index range, 0 to count-1.
                if (!StringList.isEmpty(s.strings)) {        //strings
                    s.min = 0;
                    s.max = s.strings.count() - 1;
                }

                if (varType == 0) {
                    s.min = 0.d;
                    s.max = 1.d;
                }

                // Limits are stored as scaled whole numbers; with varType 3, k is 10, so a min of
                // 20.5 is written as 205.
                double k;
                k = 1.d;
                if (varType == 3) k = 10.d;
                if (varType == 4) k = 100.d;
                if (varType == 5) k = 1000.d;

                buf[offset] = (byte) varType;
                Program.fillWord(Utils.Round(s.min * k), buf, offset + 1);
                Program.fillWord(Utils.Round(s.max * k), buf, offset + 3);

                // Byte 0 is the strict flag, followed by seven day sections of 1 + 12*6 = 73 bytes
                // each, so 1 + 7*73 fills the 512-byte block exactly.
                eeprom[eep] = (byte) (s.strict ? 1 : 0);
                for (int day = 0; day < 7; ++day) {
                    int ofs = eep + 1 + day * (1 + 12 * 6);  //1 byte: number of events, 12 events per day, 6 bytes per event
                    int count = s.times[day].length;
                    eeprom[ofs++] = (byte) count;
                    for (int j = 0; j < count; ++j) {
                        int t = s.times[day][j];
                        // Times are read as hhmm, so 730 is stored as the bytes 7 and 30.
                        eeprom[ofs++] = (byte) (t / 100);
                        eeprom[ofs++] = (byte) (t % 100);
                        float v = (float) s.values[day][j];
                        int bits = Float.floatToIntBits(v);
                        // For varType 0 the value becomes 0 or 1<<24. For varType 1 it is the
                        // rounded value in the upper 16 bits, so 5 gives 0x50000. Other types keep
                        // the float's bits.
                        if (varType == 0)
                            bits = (v == 0) ? 0 : (1 << 24);
                        else if (varType == 1) {
                            bits = Math.round(v) << 16;
                        }
                        ofs = Program.fillWord32(bits, eeprom, ofs);
                    }
                }
            } else {
                Arrays.fill(buf, offset, offset + 5, (byte) 0);
                Arrays.fill(eeprom, eep, eep + SCHEDULE_BLOCK_SIZE, (byte) 0);
            }
            offset += 5;
            eep += SCHEDULE_BLOCK_SIZE;
        }
        return offset;
    }

    /**
     * Emits nothing unless the program reports schedules. The slot index in each command is
     * 0-based, and a missing enable variable falls back to defOne, giving lines such as "ScheduleI
     * 0 <enable> <var> <temp>".
     */
    public void compileCode(ArrayList<String> code, Variable defOne, Program prg) throws SyntaxError {
        if (prg.hasSchedule()) {
            code.add("# SCHEDULES");
            for (int i = 0; i < items.length; ++i) {
                Schedule s = items[i];
                if ((s != null) && (s.var != null)) {
                    String cmd = (s.var.type == Variable.TYPE_BOOL) ? "ScheduleB" : ((s.var.type == Variable.TYPE_INT) ? "ScheduleI" : "ScheduleF");
                    Variable en = (s.enabled != null) ? s.enabled : defOne;
                    // An offset of -1 asks for the next free offset in RamVars.
                    Variable t = prg.RamVars.createSimpleVar(
                            "__iScheduleTmp" + i,
                            Variable.TYPE_INT,
                            false,
                            -1
                    );
                    code.add(cmd + " " + i + " " + en.fullName() + " " + s.var.fullName() + " " + t.fullName());
                }
            }
        }
    }
}
