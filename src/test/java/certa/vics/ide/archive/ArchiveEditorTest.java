/*
 * Drives the archive editor of the shared main window on the Swing event thread. It sets a
 * variable in row 4, edits that row's text through its modal dialog and saves. It then checks the
 * compiled Archive and the archive block in the saved file's text.
 */
package certa.vics.ide.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import certa.vics.compiler.Archive;
import certa.vics.ide.MainFrame;
import certa.vics.ide.schedule.ScheduleEditorTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ArchiveEditorTest {

	/**
	 * Job: pick a bool variable for a row and edit its two LCD lines; the archive reaches the
	 * compiled program and the saved file, and the sample's rows compile back unchanged.
	 */
	@Test(timeout = 120000)
	public void editedRowIsCompiledAndSaved() throws Exception {
		File f = File.createTempFile("arc", ".vics");
		f.deleteOnExit();
		SwingUtilities.invokeAndWait(() -> {
			MainFrame mf = ScheduleEditorTest.openSample("TestS200", 2);
			ArchiveTableView v = mf.getArchiveEditor().view;
			v.model.setValueAt(mf.getVarsEditor().locateVar("Ram.b.low"), 4, ArchiveTableView.COL_VAR);
			v.table.changeSelection(4, ArchiveTableView.COL_TEXT, false, false);
			// This is scheduled before the action because editText opens a modal dialog that
			// blocks. The timer fills the dialog's two text fields in order and presses ОК.
			ScheduleEditorTest.answerDialog(new String[] { "Давление", "низкое" });
			mf.getArchiveEditor().actions.editText.actionPerformed(null);
			assertEquals("низкое", v.list[4].text.get(1));
			assertTrue(v.isModified);

			mf.saveVics(f, false);
			Archive arc = mf.program.archive;
			assertEquals(5, arc.size());
			// Row 3 is left empty, and the saved file writes it as a bare 0.
			assertNull(arc.getVar(3));
			assertEquals("Ram.b.low", arc.getVar(4).fullName());
			assertEquals("Давление", arc.getString1(4).getSource());
		});
		// The file is read only after invokeAndWait has returned, so saveVics has finished writing
		// it.
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Archive\n  SysIn.b.din2 Авария Насос_1\n  SysIn.b.din3 Авария Насос_2\n"
				+ "  Ram.b.alarm Насосы Не_работ\n  0\n  Ram.b.low Давление низкое\nEndArchive"));
	}
}
