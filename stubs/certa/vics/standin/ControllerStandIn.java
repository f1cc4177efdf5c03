// Stand-in for the controller (the device that File > Записать... writes a program to): a Modbus
// slave, served by j2mod, that takes the writes of certa.vics.tools.Flash (same register map, see
// Flash) and stores each memory area in a file of its own, so that a flash can be compared byte for
// byte with the compiled program. Not the device's firmware; it runs nothing.
package certa.vics.standin;

import certa.vics.tools.Flash;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;

public class ControllerStandIn extends SimpleProcessImage {
	/** The key that opens the device for writing (FlashThread hands it to Flash). */
	public static final int KEY = 0xA83;
	/** File names of the areas, indexed by Flash.AREA_*. */
	public static final String[] FILES = { null, "flash.bin", "eeprom.bin", "nvram.bin", "exteeprom.bin" };

	private final File dir;
	private final int[] regs = new int[Flash.REG_DATA + Flash.MAX_DATA / 2];

	public ControllerStandIn(int id, File dir) {
		super(id);
		this.dir = dir;
	}

	/** The file in which an area is kept: byte N of it is the byte at address N. */
	public File areaFile(int area) {
		return new File(dir, FILES[area]);
	}

	/**
	 * Registers of one request. Writes to anything but the key are refused (illegal address)
	 * while the key is not set; a write is stored when its last register has been set.
	 */
	@Override
	public synchronized Register[] getRegisterRange(int ref, int count) {
		if ((ref < 0) || (ref + count > regs.length))
			throw new IllegalAddressException("Out of range");
		if ((ref != Flash.REG_KEY) && (regs[Flash.REG_KEY] != KEY))
			throw new IllegalAddressException("Locked");
		Register[] r = new Register[count];
		for (int i = 0; i < count; i++) {
			final int reg = ref + i;
			final boolean last = i == count - 1;
			// (byte, byte) sets the value without calling setValue
			r[i] = new SimpleRegister((byte) (regs[reg] >> 8), (byte) regs[reg]) {
				@Override
				public void setValue(int v) {
					super.setValue(v);
					regs[reg] = v & 0xFFFF;
					if (last && reg >= Flash.REG_DATA)
						store(reg + 1 - Flash.REG_DATA);
				}
			};
		}
		return r;
	}

	private void store(int words) {
		int area = regs[Flash.REG_AREA];
		int address = (regs[Flash.REG_AREA + 1] << 16) | regs[Flash.REG_AREA + 2];
		int n = regs[Flash.REG_AREA + 3];
		if ((area < 1) || (area >= FILES.length) || (n > words * 2))
			throw new IllegalAddressException("Bad area or count");
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++)
			data[i] = (byte) (regs[Flash.REG_DATA + i / 2] >> ((i % 2 == 0) ? 8 : 0));
		try (RandomAccessFile f = new RandomAccessFile(areaFile(area), "rw")) {
			f.seek(address);
			f.write(data);
		} catch (IOException ex) {
			throw new IllegalAddressException(ex.toString());
		}
		System.out.println(FILES[area] + ": " + n + " bytes at $" + Integer.toHexString(address));
	}

	/**
	 * Starts a slave: mode "tcp" (Modbus TCP) or "rtutcp" (RTU over TCP) on port of 127.0.0.1, or
	 * "rtu" on the serial device port (8 data bits, no parity, 1 stop bit).
	 */
	public static ModbusSlave start(String mode, String port, int baud, int id, File dir) throws Exception {
		dir.mkdirs();
		ModbusSlave slave;
		if (mode.equals("rtu")) {
			SerialParameters p = new SerialParameters();
			p.setPortName(port);
			p.setBaudRate(baud);
			p.setDatabits(8);
			p.setParity(SerialPort.NO_PARITY);
			p.setStopbits(SerialPort.ONE_STOP_BIT);
			p.setEncoding("rtu");
			slave = ModbusSlaveFactory.createSerialSlave(p);
		} else if (mode.equals("tcp") || mode.equals("rtutcp")) {
			slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), Integer.parseInt(port), 2,
					mode.equals("rtutcp"), 0);
		} else {
			throw new IllegalArgumentException("Unknown mode: " + mode);
		}
		slave.addProcessImage(id, new ControllerStandIn(id, dir));
		slave.open();
		return slave;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: ControllerStandIn tcp|rtutcp|rtu <port | serial device> <device id> [dir [baud]]");
			System.exit(2);
		}
		File dir = new File(args.length > 3 ? args[3] : "standin");
		int baud = args.length > 4 ? Integer.parseInt(args[4]) : 9600;
		start(args[0], args[1], baud, Integer.parseInt(args[2]), dir);
		System.out.println("Controller stand-in: " + args[0] + " " + args[1] + ", id " + args[2] + ", areas in "
				+ dir.getAbsolutePath());
		Thread.sleep(Long.MAX_VALUE);
	}
}
