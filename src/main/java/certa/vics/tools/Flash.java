package certa.vics.tools;

import certa.modbus.client.ModbusClientTransport;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * Writes a compiled program (Program.makeBinaryData done) to the controller over Modbus.
 *
 * Register map: holding registers of slave deviceId, all written with function 16.
 *   REG_KEY (0)       the key; the caller's key (0xA83) opens the device for writing, 0 closes it
 *   REG_AREA (1)      memory area: AREA_FLASH, AREA_EEPROM, AREA_NVRAM or AREA_EXT_EEPROM
 *   2, 3              start address in that area, high word then low word
 *   4                 number of data bytes
 *   REG_DATA (5)...   the data, two bytes per register, the first byte high
 * Each piece of an area goes in one request to registers 1.. (area, address, count, data).
 */
public class Flash
{
    public interface ProgressListener
    {
        void updateStep(int step);
    }

    public static final int REG_KEY = 0, REG_AREA = 1, REG_DATA = 5;
    public static final int AREA_FLASH = 1, AREA_EEPROM = 2, AREA_NVRAM = 3, AREA_EXT_EEPROM = 4;
    /** Bytes per request: function 16 takes at most 123 registers, 4 of them before REG_DATA. */
    public static final int MAX_DATA = 2 * (123 - (REG_DATA - REG_AREA));

    private static class Area
    {
        final int area, address;
        final byte[] data;

        Area(int area, int address, byte[] data)
        {
            this.area = area;
            this.address = address;
            this.data = data;
        }
    }

    private final ArrayList<Area> areas = new ArrayList<Area>();
    private ProgressListener listener;

    /**
     * Lists the areas that Program.dumpBinaryData prints: the flash image at FlashStart without
     * the 0xFF gap before the constants, the Store and Ext images, and the external EEPROM block
     * of each schedule in use.
     */
    public Flash(Program program)
    {
        byte[] flash = program.flash;
        int start = program.device.FlashStart;
        if (program.flashGapSize > 0)
        {
            int end = program.flashGapOffset + program.flashGapSize;
            add(AREA_FLASH, start, Arrays.copyOfRange(flash, 0, program.flashGapOffset));
            add(AREA_FLASH, start + end, Arrays.copyOfRange(flash, end, flash.length));
        }
        else
            add(AREA_FLASH, start, flash);
        add(AREA_EEPROM, program.StoreVars.startAddress, program.store);
        add(AREA_NVRAM, program.ExtVars.startAddress, program.ext);
        if (program.hasSchedule())
        {
            int block = ScheduleBlock.SCHEDULE_BLOCK_SIZE;
            Schedule[] items = program.Schedules.items;
            for (int i = 0; i < items.length; i++)
                if ((items[i] != null) && (items[i].var != null))
                    add(AREA_EXT_EEPROM, program.device.ExtEepromScheduleStart + block * i,
                            Arrays.copyOfRange(program.Schedules.eeprom, block * i, block * (i + 1)));
        }
    }

    private void add(int area, int address, byte[] data)
    {
        if (data.length > 0)
            areas.add(new Area(area, address, data));
    }

    /** Steps: opening with the key, each request of data, closing. */
    public int initWriteProgress()
    {
        int steps = 2;
        for (Area a : areas)
            steps += (a.data.length + MAX_DATA - 1) / MAX_DATA;
        return steps;
    }

    public void registerProgListener(ProgressListener l)
    {
        listener = l;
    }

    private void step(int step)
    {
        ProgressListener l = listener;
        if (l != null)
            l.updateStep(step);
    }

    /**
     * Writes every area to slave deviceId, opened with key for the time of the write. The
     * transport is closed at the end, whether or not the write failed.
     */
    public void flashBinaryData(ModbusClientTransport transport, int deviceId, int key) throws Exception
    {
        try
        {
            int step = 0;
            transport.writeMultipleRegisters(deviceId, REG_KEY, new int[] { key });
            step(++step);
            for (Area a : areas)
            {
                for (int ofs = 0; ofs < a.data.length; ofs += MAX_DATA)
                {
                    int n = Math.min(MAX_DATA, a.data.length - ofs);
                    int addr = a.address + ofs;
                    int[] regs = new int[REG_DATA - REG_AREA + (n + 1) / 2];
                    regs[0] = a.area;
                    regs[1] = addr >>> 16;
                    regs[2] = addr & 0xFFFF;
                    regs[3] = n;
                    for (int i = 0; i < n; i++)
                        regs[REG_DATA - REG_AREA + i / 2] |= (a.data[ofs + i] & 0xFF) << ((i % 2 == 0) ? 8 : 0);
                    transport.writeMultipleRegisters(deviceId, REG_AREA, regs);
                    step(++step);
                }
            }
            transport.writeMultipleRegisters(deviceId, REG_KEY, new int[] { 0 });
            step(++step);
        }
        finally
        {
            transport.close();
        }
    }
}
