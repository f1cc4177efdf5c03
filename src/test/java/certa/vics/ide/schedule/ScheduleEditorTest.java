package certa.vics.ide.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import certa.vics.compiler.Schedule;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

public class ScheduleEditorTest {

	public static void collect(Container c, ArrayList<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container)
				collect((Container) k, out);
		}
	}

	/**
	 * Soon after the call, fills the text fields and combos of the open modal dialog in order and
	 * presses its OK button.
	 */
	public static void answerDialog(String[] texts, int... combos) {
		Timer timer = new Timer(300, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible()) {
					ArrayList<Component> all = new ArrayList<>();
					collect((JDialog) w, all);
					int t = 0, c = 0;
					for (Component k : all) {
						if (k instanceof JTextField && t < texts.length)
							((JTextField) k).setText(texts[t++]);
						if (k instanceof JComboBox && c < combos.length)
							((JComboBox<?>) k).setSelectedIndex(combos[c++]);
					}
					for (Component k : all)
						if (k instanceof AbstractButton && "ОК".equals(((AbstractButton) k).getText()))
							((AbstractButton) k).doClick();
				}
		});
		timer.setRepeats(false);
		timer.start();
	}

	/** The main window, shown, with a sample open in the given editor. */
	public static MainFrame openSample(String name, int editor) {
		if (MainFrame.instance == null)
			new MainFrame();
		MainFrame mf = MainFrame.instance;
		mf.setVisible(true);
		mf.openSample(name);
		mf.setEditor(editor);
		return mf;
	}

	/**
	 * Job: choose the variable and the enable variable of a schedule, edit events in cells, clear
	 * cells; the schedule reaches the compiled program and the saved file, and loads back.
	 */
	@Test(timeout = 120000)
	public void editedScheduleIsCompiledSavedAndLoaded() throws Exception {
		File f = File.createTempFile("sched", ".vics");
		f.deleteOnExit();
		SwingUtilities.invokeAndWait(() -> {
			MainFrame mf = openSample("TestS200", 1);
			ScheduleEditor se = mf.getScheduleEditor();
			se.tabbedPane.setSelectedIndex(2);
			ScheduleTableView t = se.tabs[2];
			t.cmbxVar.setSelectedItem(mf.getVarsEditor().locateVar("Ram.b.work"));
			t.cmbxEnable.setSelectedItem(mf.getVarsEditor().locateVar("Store.b.schen"));
			// Monday's and Sunday's first events at once: 08:30 = 1
			t.table.changeSelection(0, 6, false, false);
			t.table.changeSelection(0, 0, true, false);
			answerDialog(new String[] { "1" }, 8, 30);
			se.actions.editProps.actionPerformed(null);
			t.table.changeSelection(1, 0, false, false);
			answerDialog(new String[] { "0" }, 17, 0);
			se.actions.editProps.actionPerformed(null);
			assertEquals("17:00", t.cells[1][0].getTimeString());
			se.actions.clearEvents.actionPerformed(null);

			mf.saveVics(f, false);
			Schedule s = mf.program.Schedules.items[2];
			assertEquals("Ram.b.work", s.var.fullName());
			assertEquals("Store.b.schen", s.enabled.fullName());
			assertEquals(1, s.times[0].length);
			assertEquals(830, s.times[0][0]);
			assertEquals(830, s.times[6][0]);

			mf.loadVics(f);
			t = mf.getScheduleEditor().tabs[2];
			assertEquals("Ram.b.work", t.var.getCompiledVar().fullName());
			assertEquals("Store.b.schen", t.varEnable.getCompiledVar().fullName());
			assertEquals(830, t.cells[0][6].makeTime());
			assertTrue(t.cells[1][0].empty);
		});
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Schedule 3\n  strict 0\n  var Ram.b.work\n  enable Store.b.schen\n  day1 830:1.0\n"));
	}

	/** Job: the Правка menu holds the schedule actions while the editor has the focus; none without. */
	@Test(timeout = 60000)
	public void editMenuFollowsFocus() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			MainFrame mf = openSample("TestS200", 1);
			ScheduleEditor se = mf.getScheduleEditor();
			// The Modbus editor has no actions, so focusing it shows no Правка menu at all.
			ArrayList<Component> all = new ArrayList<>();
			collect(mf.getModbusEditor(), all);
			mf.getModbusEditor().updateFocus(all.get(all.size() - 1));
			assertFalse(se.menu.isVisible());
			assertFalse(mf.getModbusEditor().menu.isVisible());
			se.updateFocus(se.tabs[0].table);
			assertTrue(se.menu.isVisible());
			assertEquals(2, se.menu.getItemCount());
		});
	}
}
