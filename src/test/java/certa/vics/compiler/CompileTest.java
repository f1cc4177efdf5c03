/*
 * Compiles one small program for each of five device property files and checks the images it
 * yields: flash length, Store bytes, the encoding of Main's first commands, header words pointing
 * at blocks, the code CRC, the blank ID and the dump's section lines. Windows, the schedule and
 * the archive are added only for devices that support them. RulesTest also uses load and word.
 */
package certa.vics.compiler;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class CompileTest {
	static Program load(String src) throws Exception {
		Program p = new Program();
		p.load(new BufferedReader(new StringReader(src)), true, "t.vics");
		return p;
	}

	/**
	 * Big-endian 16-bit word at i: bytes 1, 44 give 1 * 256 + 44 = 300.
	 */
	static int word(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	@Test
	public void everyDeviceCompilesToItsImages() throws Exception {
		for (String dev : new String[] { "simplex1", "simplex100", "simplex200", "simplex300", "spider" }) {
			Device d = new Device(dev + ".devprops");
			boolean display = d.ModelId != 5, sched = d.ExtEepromScheduleStart >= 0;
			Program p = load("ID _\nTarget " + dev + ".devprops\nRam\n  b.run\n  i.cnt = 3\nEndRam\n"
					+ "Store\n  i.setp = 300\nEndStore\nModbus\n  hr0 Ram.i.cnt\nEndModbus\n"
					+ (display ? "Window static.Main\n  title Main\n  text Hello\nEndWindow\n" : "")
					+ (sched ? "Schedule 2\n  var Ram.b.run\n  day1 800:1\nEndSchedule\n"
							+ "Window schedule.Sc\n  title S\n  text x\n  schedindex 1\nEndWindow\n"
							+ "Archive\n  Ram.b.run Run on\nEndArchive\n" : "")
					+ "Main\n  AddI 2 Ram.i.cnt Store.i.setp Ram.i.cnt\n  Call S\nEndMain\n"
					+ "Sub S\n  NOT Ram.b.run Ram.b.run\nEndSub\nEnd\n");
			p.makeBinaryData();
			assertEquals(p.device.ConstStart - p.device.FlashStart, p.flash.length);
			// Store.i.setp = 300 is stored high byte first, as 1, 44.
			assertArrayEquals(new byte[] { 1, 44 }, p.store);
			// Main's code starts 60 bytes past CodeStart, counted from the start of the flash
			// image.
			int code = p.device.CodeStart - p.device.FlashStart + 60;
			// AddI (opcode 4), list count 2, three addresses, then Call with the sub's address
			assertEquals(4, word(p.flash, code));
			assertEquals(2, p.flash[code + 2]);
			assertEquals(p.locateVar("Ram.i.cnt").getAddress(), word(p.flash, code + 3));
			assertEquals(p.locateVar("Store.i.setp").getAddress(), word(p.flash, code + 5));
			assertEquals(38, word(p.flash, code + 9));
			assertEquals(p.Subs.get("S").startAddress, word(p.flash, code + 11));
			// Main is 15 bytes: AddI takes 9 (opcode word, count byte, three address words), Call
			// takes 4, and 2 more come before S.
			assertEquals(p.MainCode.startAddress + 15, p.Subs.get("S").startAddress);
			assertEquals(display ? p.Windows.get("MAIN").startAddress : 0, word(p.flash, 0));
			assertEquals(p.Modbus.startAddress, word(p.flash, 10));
			// The CRC is kept as two words, high at 66 and low at 68.
			assertEquals(p.codeCrc, (word(p.flash, 66) << 16) | word(p.flash, 68));
			for (int i = 73; i < 81; i++) // the empty ID "_" is blank
				assertEquals(p.device.FONT.utf8CharToByte(' '), p.flash[i]);
			StringWriter sw = new StringWriter();
			p.dumpBinaryData(new PrintWriter(sw));
			String dump = sw.toString();
			assertTrue(dump.contains("; Code at $" + Integer.toHexString(p.device.CodeStart + 60)));
			assertEquals(sched, dump.contains("; Schedule 2 at: $"));
			assertEquals(display, dump.contains("; Windows and strings"));
		}
	}
}
