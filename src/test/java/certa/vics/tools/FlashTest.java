/*
 * Flashes a small compiled program to a ControllerStandIn Modbus slave over TCP, over RTU on TCP,
 * and over a serial pty pair made by socat. It then compares the files the slave writes for each
 * memory area with the program's binary images. Each test puts its slave, and any socat process,
 * in the fields that stop closes afterwards. The last test points the transport at a device that
 * never answers and checks, through the Closing wrapper, that the write fails in time after one
 * try and that the transport is closed.
 */
package certa.vics.tools;

import static org.junit.Assert.*;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.compiler.Program;
import certa.vics.standin.ControllerStandIn;

import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlashTest {
	/**
	 * Unit id the slave answers to; the silent test writes to ID + 1 so that no slave answers.
	 */
	static final int ID = 7;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ModbusSlave slave;
	Process socat;

	@After
	public void stop() {
		// the slave first: jSerialComm may wait forever to close a port whose pty is gone
		if (slave != null)
			ModbusSlaveFactory.close(slave);
		if (socat != null)
			socat.destroy();
	}

	/** Starts socat with a pty pair in dir, returns their paths; skips the test without socat. */
	String[] ptys(File dir) throws Exception {
		Assume.assumeTrue(new File("/usr/bin/socat").canExecute());
		String a = new File(dir, "ttyA").getPath(), b = new File(dir, "ttyB").getPath();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		// socat creates the links asynchronously; the loop waits up to 50 × 100 ms = 5 s for both
		// and returns the paths even if they never appear.
		for (int i = 0; i < 50 && !(new File(a).exists() && new File(b).exists()); i++)
			Thread.sleep(100);
		return new String[] { a, b };
	}

	/** Passes writes on to t and records its closing. */
	static class Closing extends ModbusClientTransport {
		final ModbusClientTransport t;
		boolean closed;

		Closing(ModbusClientTransport t) {
			super(0, 0);
			this.t = t;
		}

		/**
		 * Never reached, because writeMultipleRegisters is overridden and goes straight to t.
		 */
		@Override
		protected ModbusTransaction connect() {
			throw new IllegalStateException();
		}

		@Override
		public void writeMultipleRegisters(int id, int ref, int[] values) throws Exception {
			t.writeMultipleRegisters(id, ref, values);
		}

		@Override
		public void close() {
			closed = true;
			t.close();
		}
	}

	/**
	 * Declares Const, Ram, Ext, Store and schedule 2, so that makeBinaryData produces the flash,
	 * store, ext and schedule images that flashAndCompare checks.
	 */
	static Program program() throws Exception {
		Program p = new Program();
		p.load(new BufferedReader(new StringReader("ID T\nTarget simplex200.devprops\n"
				+ "Const\n  f.k = 2.5\nEndConst\nRam\n  b.run\n  i.cnt = 3\nEndRam\n"
				+ "Ext\n  i.hrs = 12\nEndExt\nStore\n  i.setp = 20\n  f.lim = 1.5\nEndStore\n"
				+ "Schedule 2\n  var Ram.b.run\n  day1 800:1;1700:0\nEndSchedule\n"
				+ "Main\n  AddI 2 Ram.i.cnt Store.i.setp Ram.i.cnt\n  MovF Const.f.k Store.f.lim\nEndMain\nEnd\n")),
				true, "t.vics");
		p.makeBinaryData();
		return p;
	}

	static int freePort() throws Exception {
		// Binds port 0 on loopback to get a free port and releases it when the try block ends,
		// leaving it for the slave to bind.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * File offsets equal device addresses, so flash bytes are read from p.device.FlashStart
	 * onward.
	 */
	static byte[] area(File dir, int area, int address, int length) throws Exception {
		byte[] b = Files.readAllBytes(new File(dir, ControllerStandIn.FILES[area]).toPath());
		return Arrays.copyOfRange(b, address, address + length);
	}

	/** Flashes the program through t to the stand-in and compares what it stored. */
	void flashAndCompare(ModbusClientTransport t, File dir) throws Exception {
		Program p = program();
		// A flash gap must exist for the check that it is not written.
		assertTrue(p.flashGapSize > 0);
		Flash flash = new Flash(p);
		// Keeps the last progress step reported; after a full flash it must equal
		// initWriteProgress().
		int[] last = { -1 };
		flash.registerProgListener(step -> last[0] = step);
		flash.flashBinaryData(t, ID, 0xA83);
		assertEquals(flash.initWriteProgress(), last[0]);

		// Flash is compared in two pieces, before gap and from gap + flashGapSize to the end, at
		// addresses offset by FlashStart.
		int start = p.device.FlashStart, gap = p.flashGapOffset, end = gap + p.flashGapSize;
		assertArrayEquals(Arrays.copyOf(p.flash, gap), area(dir, Flash.AREA_FLASH, start, gap));
		assertArrayEquals(Arrays.copyOfRange(p.flash, end, p.flash.length),
				area(dir, Flash.AREA_FLASH, start + end, p.flash.length - end));
		assertEquals(0, area(dir, Flash.AREA_FLASH, start + gap, 1)[0]); // the gap is not written
		assertArrayEquals(p.store, area(dir, Flash.AREA_EEPROM, p.StoreVars.startAddress, p.store.length));
		assertArrayEquals(p.ext, area(dir, Flash.AREA_NVRAM, p.ExtVars.startAddress, p.ext.length));
		// only schedule 2 is in use: its block, at +512
		int sched = p.device.ExtEepromScheduleStart;
		assertArrayEquals(Arrays.copyOfRange(p.Schedules.eeprom, 512, 1024),
				area(dir, Flash.AREA_EXT_EEPROM, sched + 512, 512));
		// The block before schedule 2, bytes 0..511, is never written, so it reads back as zeros.
		assertArrayEquals(new byte[512], area(dir, Flash.AREA_EXT_EEPROM, sched, 512));
	}

	@Test
	public void flashOverTcp() throws Exception {
		int port = freePort();
		File dir = tmp.newFolder();
		slave = ControllerStandIn.start("tcp", "" + port, 0, ID, dir);
		flashAndCompare(new TcpTransport("127.0.0.1", port, null, 0, 10000, 1500, 0, true), dir);
	}

	@Test
	public void flashRtuOverTcp() throws Exception {
		int port = freePort();
		File dir = tmp.newFolder();
		slave = ControllerStandIn.start("rtutcp", "" + port, 0, ID, dir);
		flashAndCompare(new RtuOverTcpTransport("127.0.0.1", port, null, 0, 10000, 1500, 0, true), dir);
	}

	@Test
	public void flashRtuOnSerialPort() throws Exception {
		File dir = tmp.newFolder();
		String[] pty = ptys(dir);
		slave = ControllerStandIn.start("rtu", pty[1], 115200, ID, dir);
		// jSerialComm on pty end A talks to the slave on end B at 115200 baud.
		flashAndCompare(new RtuTransportJSerialComm(pty[0], 115200, 8, 0, 2, 1500, 0), dir);
	}

	/**
	 * A device that does not answer (nobody reads the socket; another id on the serial line) ends
	 * the write with an error within the response timeout, one try, and the transport is closed.
	 */
	@Test
	public void silentDeviceFailsInTimeAndCloses() throws Exception {
		File dir = tmp.newFolder();
		String[] pty = null;
		// silent's backlog takes the TCP connection, but nothing ever reads it, so the first pass
		// gets no reply; in the second pass the RTU slave answers only ID, not ID + 1.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			for (int i = 0; i < 2; i++) {
				if (i == 1) {
					pty = ptys(dir);
					slave = ControllerStandIn.start("rtu", pty[1], 115200, ID, dir);
				}
				// Response timeout 500 ms and pause 100; Closing records whether Flash closes the
				// transport after the error.
				Closing t = new Closing(i == 0
						? new TcpTransport("127.0.0.1", silent.getLocalPort(), null, 0, 10000, 500, 100, true)
						: new RtuTransportJSerialComm(pty[0], 115200, 8, 0, 1, 500, 100));
				long t0 = System.currentTimeMillis();
				try {
					new Flash(program()).flashBinaryData(t, ID + 1, 0xA83);
					fail("no error");
				} catch (ModbusIOException ex) {
					// One try with a 500 ms timeout must fail well within 2.5 s.
					assertTrue(System.currentTimeMillis() - t0 < 2500);
				}
				assertTrue(t.closed);
			}
		}
		// No write ever succeeded, so the slave never created its flash file.
		assertFalse(new File(dir, ControllerStandIn.FILES[Flash.AREA_FLASH]).exists());
	}
}
