/*
 * Checks ExportSource in two ways. printSource must write text that, loaded again, prints
 * identically. main must report a load error with the file name and line. export loads a source
 * string into a fresh Program and returns what printSource writes for it.
 */
package certa.vics.tools;

import static org.junit.Assert.*;

import certa.vics.compiler.Program;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

public class ExportSourceTest {
	/**
	 * Touches most sections; the output also adds things the input lacks, such as the Modbus entry
	 * ir0 0 and the .0 on 18 in day1.
	 */
	static final String SRC = String.join("\n",
			"FileVersion 6", "ID My_prog", "Target simplex200.devprops",
			"SysOut", "  b.dout1 = 1", "EndSysOut",
			"Const", "  f.k = 2.5", "EndConst",
			"Ram", "  b.run # run flag", "  i.cnt = 3", "  f.temp", "  f.tab{3} = 0 5 7", "EndRam",
			"Store", "  i.setp = 20", "EndStore",
			"Modbus", "  input0 SysIn.b.din1", "  ir1 Ram.i.cnt", "  hr0 Ram.f.temp $ 1", "EndModbus",
			"Strings ONOFF", "  0 Off", "  1 On", "EndStrings",
			"Schedule 2", "  var Ram.f.temp", "  digits 1", "  min 5", "  max 30", "  day1 800:21.5;2200:18",
			"EndSchedule",
			"Archive", "  SysIn.b.din1 Input_1 is_on", "  0", "EndArchive",
			"Window static.Main", "  title Example", "  text Hello", "  right Run", "EndWindow",
			"Window dispText.Run", "  title Run", "  var Ram.b.run", "  strings ONOFF", "  left Main", "EndWindow",
			"Window schedule.Sch", "  title Sched", "  text Day", "  schedindex 2", "EndWindow",
			"Keys", "  UPDOWN Main", "EndKeys",
			"Main", "  # comment", "  AddI 2 Ram.i.cnt Store.i.setp Ram.i.cnt",
			"  XYTable Ram.f.tab Ram.f.tab Ram.f.temp Ram.f.temp", "  JumpIfZ Ram.b.run skip", "  Call Sub1",
			":skip", "EndMain", "Sub Sub1", "  NOT Ram.b.run Ram.b.run", "EndSub", "End", "");

	static String export(String src) throws Exception {
		Program p = new Program();
		p.load(new BufferedReader(new StringReader(src)), true, "t.vics");
		StringWriter sw = new StringWriter();
		ExportSource.printSource(p, new PrintWriter(sw), false);
		return sw.toString();
	}

	@Test
	public void exportedSourceLoadsBackToTheSameText() throws Exception {
		String out1 = export(SRC);
		// Fixpoint check: exporting the export gives the same text, so a load of the printed form
		// loses nothing that was printed.
		assertEquals(out1, export(out1));
		assertTrue(out1.contains("FileVersion 6\nID My_prog\n"));
		assertTrue(out1.contains("  f.tab{3} = 0 5 7\n"));
		assertTrue(out1.contains("  day1 800:21.5;2200:18.0\n"));
		assertTrue(out1.contains("  ir0 0\n  ir1 Ram.i.cnt\n  hr0 Ram.f.temp $ 1\n"));
		assertTrue(out1.contains("Archive\n  SysIn.b.din1 Input_1 is_on\n  0\nEndArchive"));
		assertTrue(out1.contains("Main\n  # comment\n  AddI 2 Ram.i.cnt Store.i.setp Ram.i.cnt\n"));
	}

	@Test
	public void commandLineNamesFileAndLineOfAnError() throws Exception {
		File f = File.createTempFile("bad", ".vics");
		f.deleteOnExit();
		// The error is expected on the file's seventh line, which names Ram.i.b.
		Files.writeString(f.toPath(), "Target spider.devprops\nRam\n  i.a\nEndRam\nMain\n  MovI Ram.i.a\n  Ram.i.b\nEndMain\nEnd\n");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failure does not
		// leave later tests printing into it.
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			ExportSource.main(new String[] { f.getPath() });
		} finally {
			System.setOut(old);
		}
		String s = bo.toString("UTF-8").trim();
		assertTrue(s, s.startsWith("ERROR: ") && s.contains(f.getName() + " (line 7)") && s.contains("Ram.i.b"));
	}
}
