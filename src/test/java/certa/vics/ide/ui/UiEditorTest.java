/*
 * Drives the UI menu editor of the shared MainFrame through its own actions on the event thread,
 * then checks the resulting tree of GroupView and WindowView objects against the compiled Program.
 * Every test goes through withSample, which reopens the TestS200 sample in MainFrame.instance, so
 * the tests share one frame but each starts from a freshly opened row. After an edit,
 * mf.updateProgram(null) recompiles, and compiled looks up each view's Window to compare links,
 * properties and key bindings. Some tests also save and reload a .vics file or export an image.
 */
package certa.vics.ide.ui;

import static certa.vics.ide.ShellTest.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import certa.vics.compiler.Program;
import certa.vics.compiler.Window;
import certa.vics.compiler.Window.WindowType;
import certa.vics.ide.MainFrame;
import certa.vics.ide.schedule.ScheduleEditorTest;
import certa.vics.ide.variables.VarsMapDialog;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UiEditorTest {

	/**
	 * Test body run on the event thread with the frame and its UI editor; any checked exception it
	 * throws is rethrown by withSample on the test thread.
	 */
	interface Body {
		void run(MainFrame mf, UiEditor ed) throws Exception;
	}

	/** Runs body on the EDT with the sample TestS200 open (a row of 5 windows) */
	static void withSample(Body body) throws Exception {
		// One-slot holder, because a lambda cannot assign a local; the exception caught inside
		// invokeAndWait is rethrown once it returns.
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Relies on the constructor setting MainFrame.instance, which is read on the next
				// line; later tests reuse the same frame.
				if (MainFrame.instance == null)
					new MainFrame();
				MainFrame mf = MainFrame.instance;
				// Each body starts from the sample's row Press,Setp,Work,Sched,Arch, as the first
				// test asserts.
				mf.openSample("TestS200");
				body.run(mf, mf.getUiEditor());
			} catch (Exception e) {
				err[0] = e;
			}
		});
		// Only Exceptions are caught; an AssertionError from a failed assert leaves invokeAndWait
		// wrapped in InvocationTargetException, which still fails the test.
		if (err[0] != null)
			throw err[0];
	}

	/**
	 * Comma-joined window names of g in order, for example "Press,Setp,Work,Sched,Arch" for the
	 * sample's root row.
	 */
	static String names(GroupView g) {
		ArrayList<String> l = new ArrayList<String>();
		for (WindowView w : g.windows)
			l.add(w.name);
		return String.join(",", l);
	}

	/**
	 * Program.Windows is keyed by the upper-cased view name, so the view Press is found under
	 * PRESS.
	 */
	static Window compiled(MainFrame mf, WindowView w) {
		return mf.program.Windows.get(w.name.toUpperCase());
	}

	/**
	 * Simulates a left-button press at (5,5) inside w with a click count of 1; in relocation mode
	 * this press drops the moving window at w.
	 */
	static void click(UiEditor ed, WindowView w) {
		ed.windowPressed(w, new MouseEvent(w, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, 
				MouseEvent.BUTTON1));
	}

	/**
	 * Job: build the menu with the editor actions and the arrow keys; the compiled links follow
	 * every insert, move and delete.
	 */
	@Test(timeout = 120000)
	public void menuIsBuiltByActionsAndLinksFollow() throws Exception {
		// Builds a submenu under a new window after Press and checks arrow-key focus, then checks
		// that the compiled links follow moves, copies, cuts, relocations and a delete.
		withSample((mf, ed) -> {
			UiActions a = ed.actions;
			GroupView root = ed.roots.get(0);
			assertEquals("Press,Setp,Work,Sched,Arch", names(root));
			assertFalse(root.cyclic);

			ed.focusWindow(root.windows.get(0));
			// addWindowR inserts to the right of the focused Press, so the new window takes
			// position 1 and Setp moves to index 2.
			a.addWindowR.actionPerformed(null);
			WindowView w = ed.focusedWindow;
			assertEquals(1, w.position);
			// addGroup creates a submenu under w and focuses its first window s1; addWindowL then
			// inserts s0 to the left of s1, giving the order s0,s1.
			a.addGroup.actionPerformed(null);
			WindowView s1 = ed.focusedWindow;
			a.addWindowL.actionPerformed(null);
			WindowView s0 = ed.focusedWindow;
			assertEquals(s0.name + "," + s1.name, names(w.subGroup));
			ed.focusGroup(w.subGroup);
			// With the group focused rather than a window, addWindow appends, so s2 lands at
			// position 2 after s0 and s1.
			a.addWindow.actionPerformed(null);
			WindowView s2 = ed.focusedWindow;
			assertEquals(2, s2.position);

			// arrow keys
			a.focusLeft.actionPerformed(null);
			assertSame(s1, ed.focusedWindow);
			a.focusUp.actionPerformed(null);
			assertSame(w, ed.focusedWindow);
			a.focusDown.actionPerformed(null);
			assertSame(s0, ed.focusedWindow);

			mf.updateProgram(null);
			Window cw = compiled(mf, w), cs0 = compiled(mf, s0), cs2 = compiled(mf, s2);
			// w sits between Press (index 0) and Setp (index 2); its down link is the submenu's
			// first window, and the up link of s2 is the parent.
			assertSame(compiled(mf, root.windows.get(0)), cw.leftLink);
			assertSame(compiled(mf, root.windows.get(2)), cw.rightLink);
			assertSame(cs0, cw.downLink);
			assertSame(cw, cs2.upLink);
			// the submenu is a ring, the loaded row is not
			assertSame(cs2, cs0.leftLink);
			assertSame(cs0, cs2.rightLink);
			assertSame(compiled(mf, root.windows.get(0)), compiled(mf, root.windows.get(0)).leftLink);

			// move the two first submenu windows right
			ed.focusWindow(s0);
			ed.selectedWindows.add(s1);
			a.moveRight.actionPerformed(null);
			assertEquals(s2.name + "," + s0.name + "," + s1.name, names(w.subGroup));
			mf.updateProgram(null);
			assertSame(compiled(mf, s2), compiled(mf, w).downLink);

			// copy with submenus, paste after the last window
			ed.focusWindow(w);
			a.copyRec.actionPerformed(null);
			// Index 5 is Arch, the last of six windows, so the paste lands at position 6, and
			// copyRec has brought along all three submenu windows.
			ed.focusWindow(root.windows.get(5));
			a.paste.actionPerformed(null);
			WindowView c = ed.focusedWindow;
			assertEquals(6, c.position);
			assertEquals(3, c.subGroup.windows.size());
			// plain copy leaves the submenu behind
			ed.focusWindow(w);
			a.copy.actionPerformed(null);
			// This second paste makes the row eight windows long, and the pasted copy has no
			// subGroup.
			a.paste.actionPerformed(null);
			assertNull(ed.focusedWindow.subGroup);
			assertEquals(8, root.windows.size());

			// cut the pasted ring, paste it into the submenu
			ed.focusWindow(c);
			// Cutting c removes it and its submenu from the row; pasting with the submenu group
			// focused then appends c as a fourth submenu window that still carries its
			// three-window submenu.
			a.cut.actionPerformed(null);
			assertEquals(7, root.windows.size());
			ed.focusGroup(w.subGroup);
			a.paste.actionPerformed(null);
			assertEquals(4, w.subGroup.windows.size());
			assertEquals(3, ed.focusedWindow.subGroup.windows.size());

			// relocate Press after Arch by a click; a window cannot go into its own submenu
			ed.focusWindow(w);
			ed.startRelocation();
			// s2 lies in the submenu of w, so the move is refused and w stays in root.
			click(ed, s2);
			assertSame(root, w.group);
			ed.focusWindow(root.windows.get(0));
			ed.startRelocation();
			// The row is Press,w,Setp,Work,Sched,Arch,copy; with Press moved behind Arch it
			// becomes w,Setp,Work,Sched,Arch,Press,copy, so index 5 holds Press.
			click(ed, root.windows.get(5));
			assertEquals("Press", root.windows.get(5).name);

			// delete a window with its submenus
			int count = ed.allWindows().size();
			ed.focusWindow(w);
			a.delete.actionPerformed(null);
			assertEquals(count - 8, ed.allWindows().size());
			mf.updateProgram(null);
			assertEquals(count - 8, mf.program.Windows.size());
			// With w gone, the row starts Setp,Work, so Setp compiles as firstWindow and its right
			// link is Work.
			assertSame(mf.program.firstWindow, compiled(mf, root.windows.get(0)));
			assertSame(compiled(mf, root.windows.get(1)), mf.program.firstWindow.rightLink);
		});
	}

	/**
	 * Job: a pasted window whose variable the program lacks gets the variable chosen in
	 * VarsMapDialog.
	 */
	@Test(timeout = 120000)
	public void pastedUnknownVariableIsMapped() throws Exception {
		// Copies Work and then renames its variable, so the copied data names a variable the
		// program no longer has and the paste must ask for a mapping.
		withSample((mf, ed) -> {
			WindowView work = ed.roots.get(0).windows.get(2);
			ed.focusWindow(work);
			ed.actions.copy.actionPerformed(null);
			work.var.varDef.setName("work2");
			// The handler is registered before paste opens the modal dialog; it picks Ram.b.work2
			// in every combo box and presses the button labelled "ОК".
			whenShown(VarsMapDialog.class, d -> {
				ArrayList<Component> cs = new ArrayList<Component>();
				ScheduleEditorTest.collect(d, cs);
				for (Component c : cs)
					if (c instanceof JComboBox)
						((JComboBox<?>) c).setSelectedItem("Ram.b.work2");
				for (Component c : cs)
					if (c instanceof JButton && "ОК".equals(((JButton) c).getText()))
						((JButton) c).doClick();
			});
			ed.actions.paste.actionPerformed(null);
			// The paste adds a sixth window to the root row, and the new view shares the renamed
			// VariableDef with Work.
			assertEquals(6, ed.roots.get(0).windows.size());
			assertSame(work.var.varDef, ed.focusedWindow.var.varDef);
		});
	}

	/**
	 * Jobs: window properties, then the windows, strings and keys reach the compiled program and
	 * the saved file, and reopen the same.
	 */
	@Test(timeout = 120000)
	public void propertiesAreCompiledSavedAndReloaded() throws Exception {
		// The temp file is created outside the EDT block so that the saved text can be read back
		// on the test thread after it.
		File f = File.createTempFile("uimenu", ".vics");
		f.deleteOnExit();
		withSample((mf, ed) -> {
			GroupView root = ed.roots.get(0);
			WindowView w = root.windows.get(1);
			// The dialog is driven without being shown: setControls loads Setp into the controls,
			// and updateWindow writes the edited fields back.
			WindowPropsDialog d = new WindowPropsDialog(mf);
			d.setControls(w);
			d.cmbType.setSelectedItem(WindowType.EDIT_TEXT);
			// EDIT_TEXT needs a variable, so validation fails until cmbVar holds Ram.b.work;
			// lblError supplies the message if it still fails.
			assertFalse("a variable is required", d.validData());
			d.cmbVar.setSelectedItem(mf.getVarsEditor().locateVar("Ram.b.work"));
			assertTrue(d.lblError.getText(), d.validData());
			assertEquals(2, d.lines.size());
			d.lines.set(0, "Стоп");
			d.lines.set(1, "Пуск");
			d.title = "Режим";
			d.cmbVisible.setSelectedItem(mf.getVarsEditor().locateVar("Store.b.schen"));
			// Binds key index 2 to this window; the compiled keyWindows[2] and the saved
			// Program.KEYS[2] line both follow from it.
			d.chkKeys[2].setSelected(true);
			d.updateWindow();
			// what GroupPropsDialog does on OK
			root.cyclic = true;
			// Called after both the window and group changes, before saving.
			ed.commitAction();

			// No updateProgram follows, so the compiled checks below rely on saveVics having
			// compiled the program.
			mf.saveVics(f, false);
			Window cw = compiled(mf, w);
			assertEquals(WindowType.EDIT_TEXT, cw.type);
			assertEquals("Ram.b.work", cw.var.fullName());
			assertEquals("Store.b.schen", cw.visible.fullName());
			assertEquals("Режим", cw.title.getSource());
			assertEquals("Стоп", cw.strings.Strings.get(0).getSource());
			assertSame(cw.strings, mf.program.Strings.get(cw.strings.Name));
			assertSame(cw, mf.program.keyWindows[2]);
			// The cyclic root row wraps, so the first window's left link is the last window, Arch
			// at index 4.
			assertSame(compiled(mf, root.windows.get(4)), mf.program.firstWindow.leftLink);

			// Reloading replaces the editor's views, so ed and root are fetched again before the
			// round trip is checked.
			mf.loadVics(f);
			ed = mf.getUiEditor();
			root = ed.roots.get(0);
			assertEquals("Press,Setp,Work,Sched,Arch", names(root));
			assertTrue(root.cyclic);
			w = root.windows.get(1);
			assertEquals(WindowType.EDIT_TEXT, w.type);
			assertEquals("Режим", w.title);
			assertEquals(Arrays.asList("Стоп", "Пуск"), w.getStringLines());
			assertEquals("Store.b.schen", w.visible.getCompiledVar().fullName());
			assertSame(w, ed.keyWindows[2]);
		});
		// Read on the test thread after withSample returns; the saved text names windows as
		// type.name and writes a key binding as the Program.KEYS entry followed by the window
		// name.
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Window editText.Setp"));
		assertTrue(text, text.contains(Program.KEYS[2] + " Setp"));
	}

	/** Min above max disables OK as the spinners change, and a fixed range enables it again. */
	@Test(timeout = 120000)
	public void rangeIsCheckedAsItChanges() throws Exception {
		// Setp starts with a valid range; setting min to 100 puts min above max and disables OK at
		// once, and raising max to 200 enables it again.
		withSample((mf, ed) -> {
			WindowPropsDialog d = new WindowPropsDialog(mf);
			d.setControls(ed.roots.get(0).windows.get(1));
			assertTrue(d.btnOk.isEnabled());
			d.spnMin.setValue(100);
			assertFalse(d.btnOk.isEnabled());
			d.spnMax.setValue(200);
			assertTrue(d.btnOk.isEnabled());
			// Disposed because the frame and this unshown dialog's owner outlive the test.
			d.dispose();
		});
	}

	/** A tableEdit window keeps only its up link, yet stays in its row on reopen. */
	@Test(timeout = 120000)
	public void tableEditWindowStaysInItsRow() throws Exception {
		File f = File.createTempFile("uitable", ".vics");
		f.deleteOnExit();
		// T is tableEdit and lists no left or right link; A's right and B's left point at it, and
		// B's right closes the ring back to A, so A,T,B load as one cyclic row and C, with no
		// links, as a second root.
		Files.write(f.toPath(), ("FileVersion 7\nID T\nTarget simplex200.devprops\nRam\n  f.tab{3}\nEndRam\n"
				+ "Window static.A\n  title A\n  right T\nEndWindow\n"
				+ "Window tableEdit.T\n  var Ram.f.tab\n  titleVar Ram.f.tab\nEndWindow\n"
				+ "Window static.B\n  title B\n  left T\n  right A\nEndWindow\n"
				+ "Window static.C\n  title C\nEndWindow\nEnd\n").getBytes(StandardCharsets.UTF_8));
		// withSample only supplies the frame here; loadVics replaces the sample with the written
		// file.
		withSample((mf, ed) -> {
			mf.loadVics(f);
			ed = mf.getUiEditor();
			assertEquals(2, ed.roots.size());
			assertEquals("A,T,B", names(ed.roots.get(0)));
			assertTrue(ed.roots.get(0).cyclic);
		});
	}

	/** Job: File > Export > menu to png writes an image of the whole menu. */
	@Test(timeout = 120000)
	public void menuIsExportedAsPng() throws Exception {
		File f = File.createTempFile("menu", ".png");
		f.deleteOnExit();
		// Adding a submenu under Work gives the menu a second row; the image must have the
		// canvas's preferred width and be taller than two window cells.
		withSample((mf, ed) -> {
			ed.focusWindow(ed.roots.get(0).windows.get(2));
			ed.actions.addGroup.actionPerformed(null);
			ed.exportImage(f, "png");
			BufferedImage img = ImageIO.read(f);
			assertEquals(ed.canvas.getPreferredSize().width, img.getWidth());
			assertTrue(img.getHeight() > 2 * WindowView.cellSize().height);
		});
	}

	/**
	 * LCD texts are edited as fixed-width lines of font characters ('_' is refused), and previewed
	 * on an LcdDisplay.
	 */
	@Test(timeout = 120000)
	public void lcdTextKeepsWidthAndFontCharacters() throws Exception {
		// Typing drops '_' and '€' (not in the font) and cuts the text to width 8, so
		// "Пуск_1€23456789" becomes "Пуск1234", which the lcd preview shows in its first row.
		withSample((mf, ed) -> {
			StringsEditor se = new StringsEditor(new ArrayList<String>(Arrays.asList("ab")), false, true, 8, 
					mf.program.device.FONT, "t");
			se.fields.get(0).setText("Пуск_1\u20ac23456789");
			assertEquals("Пуск1234", se.fields.get(0).getText());
			assertEquals("Пуск1234", new String(se.lcd.getCharsBuffer()[0]));
			se.dispose();
		});
	}
}
