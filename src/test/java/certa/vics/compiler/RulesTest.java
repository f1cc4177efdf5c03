/*
 * Checks compiler rules on small programs: operand types and read-only targets, list counts and
 * the hidden array size, label and sub lookup, Modbus and archive tables, and the file name and
 * line carried by each error. HEAD declares a simplex200 target, a Const float and the Ram
 * variables every body uses. compile appends a body and End and builds the images, while error and
 * failBody expect a failure during load or makeBinaryData. Byte offsets are taken from code, the
 * start of Main's code in the flash image.
 */
package certa.vics.compiler;

import static certa.vics.compiler.CompileTest.load;
import static certa.vics.compiler.CompileTest.word;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest {
	static final String HEAD = "Target simplex200.devprops\nConst\n  f.k = 2.5\nEndConst\n"
			+ "Ram\n  b.a\n  b.b\n  b.c\n  b.d\n  i.i\n  i.j\n  f.x\n  f.tab{3}\nEndRam\n";

	static Program compile(String body) throws Exception {
		Program p = load(HEAD + body + "End\n");
		p.makeBinaryData();
		return p;
	}

	/** The error of a program that must fail to load or compile. */
	static ErrorInFile error(String src) throws Exception {
		try {
			load(src).makeBinaryData();
		} catch (ErrorInFile e) {
			return e;
		}
		// Reached only when neither load nor makeBinaryData threw ErrorInFile; other exceptions
		// pass through to the test.
		throw new AssertionError("no error: " + src);
	}

	static ErrorInFile failBody(String body, String msg, String badLine) throws Exception {
		ErrorInFile e = error(HEAD + body + "End\n");
		assertTrue(e.getMessage(), e.getMessage().contains(msg));
		if (badLine != null) {
			// The expected line is the 1-based index of the first line equal to badLine, so
			// badLine must match the whole line, indent included.
			int line = Arrays.asList((HEAD + body).split("\n")).indexOf(badLine) + 1;
			assertEquals(e.getMessage(), line, e.line);
			assertTrue(e.getMessage(), e.getMessage().startsWith("t.vics (line " + line + "): "));
		}
		return e;
	}

	static int code(Program p) {
		return p.device.CodeStart - p.device.FlashStart + 60;
	}

	@Test
	public void operandTypeAndReadOnlyChecks() throws Exception {
		compile("Main\n  MovF Const.f.k Ram.f.x\n  MovB SysIn.b.din1 SysOut.b.dout1\nEndMain\n");
		failBody("Main\n  MovF Const.f.k Ram.f.x\n  MovI Ram.f.x Ram.i.i\nEndMain\n", "Invalid variable type",
				"  MovI Ram.f.x Ram.i.i");
		// The operand on its own continuation line is the one reported, not the line of the
		// command.
		failBody("Main\n  MovB Ram.b.a\n    SysIn.b.din1\nEndMain\n", "Read only", "    SysIn.b.din1");
		failBody("Main\n  MovF Ram.f.x Const.f.k\nEndMain\n", "Read only", "  MovF Ram.f.x Const.f.k");
		failBody("Main\n  ArrayGetF Ram.f.x Ram.i.i Ram.f.x\nEndMain\n", "Unknown variable",
				"  ArrayGetF Ram.f.x Ram.i.i Ram.f.x");
	}

	@Test
	public void listCountsAndHiddenArraySize() throws Exception {
		failBody("Main\n  AddI 0 Ram.i.i Ram.i.j\nEndMain\n", "Invalid list size", "  AddI 0 Ram.i.i Ram.i.j");
		failBody("Main\n  AddI 256 Ram.i.i\nEndMain\n", "Invalid list size", "  AddI 256 Ram.i.i");
		// Archive's second list has no count of its own and takes the first one's
		Program p = compile("Main\n  AddI 3 Ram.i.i Ram.i.j Ram.i.i Ram.i.j\n"
				+ "  Archive 2 Ram.b.a Ram.b.b Ram.b.c Ram.b.d\n  ArrayPutF Ram.f.x Ram.f.tab Ram.i.i\nEndMain\n");
		// AddI 3 with four operands is an opcode word, a count byte and four addresses, 11 bytes;
		// Archive is the same, 11; ArrayPutF is an opcode plus three addresses plus the array size
		// word, 10; 2 more follow.
		assertEquals(11 + 11 + 10 + 2, p.MainCode.getSize());
		int c = code(p);
		assertEquals(3, p.flash[c + 2]);
		// Archive's opcode word is at 11, its count at 13 and its addresses at 14..20, so Ram.b.d,
		// the fourth, is at 20.
		assertEquals(86, word(p.flash, c + 11));
		assertEquals(2, p.flash[c + 13]);
		assertEquals(p.locateVar("Ram.b.d").getAddress(), word(p.flash, c + 20));
		assertEquals(p.locateVar("Ram.f.tab[0]").getAddress(), word(p.flash, c + 26));
		// ArrayPutF starts at 22: Ram.f.x at 24, the array's first element at 26, and its size 3
		// at 28.
		assertEquals(3, word(p.flash, c + 28));
		assertEquals(40, word(p.flash, c + 32));
	}

	@Test
	public void labelsAndSubs() throws Exception {
		Program p = compile("Main\n  Jump fwd\n:back\n:fwd\n  Call Later\n  JumpIfZ Ram.b.a back\nEndMain\n"
				+ "Sub Later\n:back\n  Jump back\nEndSub\n");
		int c = code(p), main = p.MainCode.startAddress, sub = p.Subs.get("LATER").startAddress;
		// Jump is 4 bytes, so :back and :fwd both sit at main + 4; Call takes 4 bytes, JumpIfZ 6,
		// and 2 more end Main at 16.
		assertEquals(main + 16, sub);
		assertEquals(main + 4, word(p.flash, c + 2));
		assertEquals(sub, word(p.flash, c + 6));
		assertEquals(main + 4, word(p.flash, c + 12));
		// The sub's own :back resolves to the sub's start, not to Main's label of the same name.
		assertEquals(sub, word(p.flash, c + 18));
		assertEquals(39, word(p.flash, c + 20)); // Ret
		failBody("Main\n  MovB Ram.b.a Ram.b.b\n  Jump nowhere\nEndMain\n", "Unknown label", "  Jump nowhere");
		failBody("Main\n:here\nEndMain\nRam\nEndRam\nSub S\n  Jump here\nEndSub\n", "Unknown label", "  Jump here");
		failBody("Main\n  Call Nope\nEndMain\n", "Unknown subprogram", "  Call Nope");
		// The two labels differ only in case, so label names compare without case; the error names
		// the second.
		failBody("Main\n:a\n:A\nEndMain\n", "Duplicate label", ":A");
		// Sub names also compare without case; Subs is looked up in upper case, as with LATER
		// above.
		failBody("Sub S\nEndSub\nSub s\nEndSub\nMain\nEndMain\n", "Duplicate subprogram", "Sub s");
	}

	@Test
	public void modbusTables() throws Exception {
		Program p = compile("Modbus\n  hr3 Ram.i.i\n  coil1 Ram.b.a\n  ir0 Ram.f.x $ 2\nEndModbus\nMain\nEndMain\n");
		ModbusBlock mb = p.Modbus;
		assertEquals(4, mb.HRs.size());
		assertTrue(mb.isEmpty(mb.HRs.get(0)) && !mb.isEmpty(mb.HRs.get(3)));
		// 23 bytes: the coil count byte and two addresses (5), the input count (1), four holding
		// registers of address and type byte (1 + 12), and one input register (4).
		assertEquals(23, mb.getSize());
		int m = mb.startAddress - p.device.FlashStart, ram = p.device.RamStart;
		assertEquals(2, p.flash[m]); // coils: the empty one points at the dummy variable
		assertEquals(ram, word(p.flash, m + 1));
		assertEquals(p.locateVar("Ram.b.a").getAddress(), word(p.flash, m + 3));
		assertEquals(0, p.flash[m + 5]); // inputs
		assertEquals(4, p.flash[m + 6]); // holding registers: address, type
		assertEquals(ram, word(p.flash, m + 7));
		// Holding registers are 3 bytes each from m + 7, so hr3's address is at 7 + 9 = 16 and its
		// type at 18.
		assertEquals(p.locateVar("Ram.i.i").getAddress(), word(p.flash, m + 16));
		assertEquals(1, p.flash[m + 18]);
		assertEquals(1, p.flash[m + 19]); // input registers: float with 2 digits
		assertEquals(p.locateVar("Ram.f.x").getAddress(), word(p.flash, m + 20));
		assertEquals(4, p.flash[m + 22]);
		failBody("Modbus\n  input0 Ram.i.i\nEndModbus\nMain\nEndMain\n", "must be bool", null);
		failBody("Modbus\n  hr0 Ram.b.a\nEndModbus\nMain\nEndMain\n", "must be int or float", null);
		failBody("Modbus\n  ir0 Ram.f.x $ 4\nEndModbus\nMain\nEndMain\n", "digits", null);
		failBody("Modbus\n  hr255 Ram.i.i\nEndModbus\nMain\nEndMain\n", "Invalid MODBUS register address", null);
	}

	@Test
	public void archiveTableAndWindow() throws Exception {
		// Pump_on is stored as "Pump on" in flash, and the bare 0 line is an archive row with no
		// variable.
		Program p = load("Target simplex300.devprops\nRam\n  b.a\n  i.n\nEndRam\n"
				+ "Archive\n  Ram.b.a Pump_on Alarm\n  0\n  Ram.b.a x y\nEndArchive\n"
				+ "Window archive.Arc\n  title Archive\n  text Events\nEndWindow\nMain\nEndMain\nEnd\n");
		assertEquals(3, p.archive.size());
		assertNull(p.archive.getVar(1));
		p.makeBinaryData();
		// Three rows of two 8-byte texts: 3 * 16 = 48.
		assertEquals(48, p.archive.getFlashSize());
		int a = p.archive.startAddressFlash - p.device.FlashStart;
		byte[] s = new byte[8];
		p.device.FONT.encodeString("Pump on", s);
		assertArrayEquals(s, Arrays.copyOfRange(p.flash, a, a + 8));
		p.device.FONT.encodeString("Alarm", s);
		assertArrayEquals(s, Arrays.copyOfRange(p.flash, a + 8, a + 16));
		p.device.FONT.encodeString("", s); // the empty row keeps its place
		assertArrayEquals(s, Arrays.copyOfRange(p.flash, a + 16, a + 24));
		int w = p.Windows.get("ARC").startAddress - p.device.FlashStart;
		assertEquals(10, p.flash[w + 29]);
		assertEquals(p.archive.startAddressFlash, word(p.flash, w + 30));
		ErrorInFile e = error("Target simplex300.devprops\nRam\n  i.n\nEndRam\nArchive\n  Ram.i.n a b\nEndArchive\nEnd\n");
		assertTrue(e.getMessage(), e.getMessage().contains("must be boolean"));
		e = error("Target simplex1.devprops\nArchive\nEndArchive\nEnd\n");
		assertTrue(e.getMessage(), e.getMessage().contains("t.vics (line 2): Unknown block"));
	}

	@Test
	public void errorLines() throws Exception {
		ErrorInFile e = failBody("Main\n  MovB Ram.b.a Ram.b.b\n  Bogus 1\nEndMain\n", "Unknown command", "  Bogus 1");
		assertTrue(e.getCause() instanceof SyntaxError);
		e = error("FileVersion 8\n" + HEAD + "End\n");
		assertEquals(1, e.line);
		assertTrue(e.getCause() instanceof Program.OldEditorError);
		e = error("Target spider.devprops\nWindow static.W\n  title t\nEndWindow\nEnd\n");
		assertTrue(e.getMessage(), e.getMessage().startsWith("t.vics (line 2): Unknown block"));
		e = error("Target simplex1.devprops\nRam\n  f.big{200}\nEndRam\nMain\nEndMain\nEnd\n");
		assertTrue(e.getMessage(), e.getMessage().contains("RAM overflow"));
		assertTrue(error(HEAD + "Main\nEndMain\n").getMessage().contains("End is required"));
		Program p = compile("Main\nEndMain\n");
		try {
			p.loadCode(new String[] { "Main", "  # c", "  MovI Ram.i.i Ram.f.x", "EndMain" });
			fail("no error");
		} catch (ErrorInFile ex) {
			assertEquals(3, ex.line);
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Code (line 3): Invalid variable type"));
		}
	}
}
