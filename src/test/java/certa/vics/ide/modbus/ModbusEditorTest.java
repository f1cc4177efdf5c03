/*
 * Edits the holding-register table of the Modbus editor in a sample, then saves and exports HTML.
 * It checks the compiled ModbusBlock, the register lines in the saved file and the text of the
 * HTML page.
 */
package certa.vics.ide.modbus;

import static certa.vics.ide.ShellTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import certa.vics.compiler.ModbusBlock;
import certa.vics.ide.MainFrame;
import certa.vics.ide.schedule.ScheduleEditorTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ModbusEditorTest {

	/**
	 * Job: set a table's size, bind a variable and its precision; the map reaches the compiled
	 * program and the saved file (the sample's registers compile back unchanged), and the HTML
	 * export describes the registers.
	 */
	@Test(timeout = 120000)
	public void editedRegistersAreCompiledSavedAndExported() throws Exception {
		File f = File.createTempFile("mbus", ".vics");
		File html = File.createTempFile("mbus", ".html");
		f.deleteOnExit();
		html.deleteOnExit();
		onEdt(() -> {
			MainFrame mf = ScheduleEditorTest.openSample("TestS200", 6);
			ModbusEditor me = mf.getModbusEditor();
			// tables[3] holds the registers that compile into HRs. Size index 3 leaves three
			// registers, hr0 to hr2.
			ModbusTableView hr = me.tables[3];
			hr.cmbxTableSize.setSelectedIndex(3);
			hr.model.setValueAt(mf.getVarsEditor().locateVar("Ram.f.err"), 2, ModbusTableView.COL_VAR);
			// The precision text 0.01 is stored as 2 digits and saved as $ 2. The HTML page shows
			// it as the scale x100.
			hr.model.setValueAt("0.01", 2, ModbusTableView.COL_DIGITS);
			mf.saveVics(f, false);
			me.exportText(html);
			ModbusBlock mb = mf.program.Modbus;
			assertEquals(3, mb.HRs.size());
			assertTrue(mb.isEmpty(mb.HRs.get(1)));
			assertEquals("Ram.f.err", mb.HRs.get(2).var.fullName());
			assertEquals(2, mb.HRs.get(2).digits);
		});
		// The sample's input registers come back unchanged, and hr1, which has no variable, is
		// written as 0.
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("  ir0 SysIn.f.ain1 $ 2\n  ir1 SysIn.i.seconds\n"));
		assertTrue(text, text.contains("  hr0 Store.f.press $ 2\n  hr1 0\n  hr2 Ram.f.err $ 2\n"));
		String page = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("x100"));
		assertTrue(page, page.contains("Рассогласование давления"));
	}
}
