package certa.vics.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import certa.vics.ide.schedule.ScheduleEditorTest;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.zip.ZipFile;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainFrameTest {

	static MainFrame startMain(String... args) throws Exception {
		MainFrame old = MainFrame.instance;
		Main.main(args);
		// Main builds the window and opens the file in one event, so waiting for the queue is enough.
		SwingUtilities.invokeAndWait(() -> { });
		assertNotSame(old, MainFrame.instance);
		assertTrue(MainFrame.instance.isShowing());
		return MainFrame.instance;
	}

	/** Job: start, create a program for a device, save it, and open it again at start. */
	@Test(timeout = 120000)
	public void newProgramIsSavedAndOpensAtStart() throws Exception {
		File f = File.createTempFile("prog", ".vics-fbd");
		f.deleteOnExit();
		MainFrame mf = startMain();
		assertEquals(null, mf.program);
		SwingUtilities.invokeAndWait(() -> {
			ScheduleEditorTest.answerDialog(new String[0]);
			mf.createNewProgram("simplex200.devprops");
			assertEquals("simplex200.devprops", mf.program.device.PropsFile);
			assertEquals(MainFrame.FBD_EDITOR, mf.getActiveEditorIndex());
			assertFalse(mf.editors.get(MainFrame.CODE_EDITOR).isAvailable());
			assertTrue(mf.editors.get(MainFrame.UI_EDITOR).isAvailable());
			mf.saveVics(f, false);
			assertFalse(mf.isModified());
		});
		try (ZipFile zip = new ZipFile(f)) {
			assertTrue(zip.getEntry("program") != null);
		}

		MainFrame mf2 = startMain(f.getPath());
		assertEquals(f.getAbsolutePath(), mf2.getCurrentFile().getAbsolutePath());
		assertEquals("simplex200.devprops", mf2.program.device.PropsFile);
		assertTrue(mf2.isFbdMode());
		mf.dispose();
		mf2.dispose();
	}

	/** Job: a click on a memory bar recompiles; Описание is off while no program is open. */
	@Test(timeout = 60000)
	public void memoryBarClickRecompiles() throws Exception {
		MainFrame mf = startMain();
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(mf.actions.info.isEnabled());
			mf.openSample("TestS1F");
			assertTrue(mf.actions.info.isEnabled());
			JProgressBar bar = ShellTest.find(mf.getContentPane(), JProgressBar.class);
			bar.setValue(0);
			bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			assertEquals(mf.program.getFlashSize(), bar.getValue());
			mf.dispose();
		});
	}
}
