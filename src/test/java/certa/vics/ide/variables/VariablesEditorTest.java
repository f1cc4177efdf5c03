/*
 * Exercises the variables pane of the shared MainFrame: VariablesEditor actions, the property and
 * system-variable dialogs, clipboard mapping and VariableRef naming and equality. openSample runs
 * before each test and reopens TestS200 on the event thread, and each test body runs inside onEdt.
 * Modal dialogs are answered by handlers registered with whenShown before the action that opens
 * them. After an edit, mf.updateProgram(null) recompiles, so the compiledVar fields can be
 * compared.
 */
package certa.vics.ide.variables;

import static certa.vics.ide.ShellTest.onEdt;
import static certa.vics.ide.ShellTest.whenShown;
import static org.junit.Assert.*;

import certa.vics.ide.MainFrame;
import certa.vics.ide.ui.StringsEditor;

import java.util.HashMap;

import javax.swing.JDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class VariablesEditorTest {
	/**
	 * Set on the event thread in openSample and read by each test's body on that thread.
	 */
	MainFrame mf;
	VariablesEditor ved;

	@Before
	public void openSample() throws Exception {
		onEdt(() -> {
			if (MainFrame.instance == null)
				new MainFrame();
			mf = MainFrame.instance;
			mf.openSample("TestS200");
			ved = mf.getVarsEditor();
		});
	}

	/** Job: add (an array with values), edit, copy, paste, cut, delete, filter, and a system variable's init value. */
	@Test(timeout = 60000)
	public void variablesPaneJob() throws Exception {
		onEdt(() -> {
			// With no variable selected, add creates a new one; the nested ArrayEditDialog handler
			// must be registered before array size index 3 is chosen, because that choice opens
			// the array editor.
			ved.selectVariable(null);
			whenShown(VariablePropsDialog.class, d -> {
				d.tfName.setText("level");
				d.txtComment.setText("Уровень");
				whenShown(ArrayEditDialog.class, a -> {
					a.chkEmpty.doClick();
					// Element 2 gets 2.5, which is read back after recompiling as
					// arrayItems[2].initValue.
					a.model.setValueAt(2.5, 2, ArrayEditDialog.COL_VALUE);
					a.btnOk.doClick();
				});
				d.cmbxArraySize.setSelectedIndex(3);
				d.btnOk.doClick();
			});
			ved.actions.add.actionPerformed(null);
			VariableDef vd = ved.locateVar("level", null);
			assertEquals("Ram.f.level", vd.getFullName());
			mf.updateProgram(null);
			assertEquals(2.5, vd.compiledVar.arrayItems[2].initValue, 0);

			whenShown(VariablePropsDialog.class, d -> {
				d.tfName.setText("level2");
				d.btnOk.doClick();
			});
			ved.actions.editProps.actionPerformed(null);
			assertEquals("Ram.f.level2", vd.getFullName());

			ved.actions.copy.actionPerformed(null);
			// Pasting a name that already exists gives the copy the suffix _new and keeps its
			// comment.
			ved.actions.paste.actionPerformed(null);
			VariableDef copy = ved.locateVar("level2_new", null);
			assertEquals("Уровень", copy.getCommentStr());
			ved.selectVariable(copy);
			ved.actions.cut.actionPerformed(null);
			assertNull(ved.locateVar("level2_new", null));
			ved.selectVariable(vd);
			ved.actions.delete.actionPerformed(null);
			assertNull(ved.locateVar("level2", null));

			// Filter index 2 lists only system variables, so the row count equals the number of
			// isSystem defines; index 0 restores the full list.
			ved.cbxFilter.setSelectedIndex(2);
			int sys = 0;
			for (VariableDef v : ved.getAllDefines())
				sys += v.isSystem() ? 1 : 0;
			assertEquals(sys, ved.table.getRowCount());
			ved.cbxFilter.setSelectedIndex(0);

			// mbAddr is a system variable, so editProps opens SysVariableDialog, and the value 7
			// becomes its compiled initValue.
			VariableDef addr = ved.locateVar("mbAddr", null);
			ved.selectVariable(addr);
			whenShown(SysVariableDialog.class, d -> {
				d.tfValue.setText("7");
				d.btnOk.doClick();
			});
			ved.actions.editProps.actionPerformed(null);
			mf.updateProgram(null);
			assertEquals(7, addr.compiledVar.initValue, 0);
		});
	}

	/** Job: a boolean variable's event name is edited through StringsEditor and previewed on its LCD. */
	@Test(timeout = 60000)
	public void eventNameIsPreviewedOnTheLcd() throws Exception {
		onEdt(() -> {
			// The handler acts only when the boolean panel shows; otherwise lcd stays null and the
			// asserts below fail.
			ved.selectVariable(ved.locateVar("run", null));
			String[] lcd = new String[2];
			whenShown(VariablePropsDialog.class, d -> {
				if (d.pnlBoolParams.isShowing()) {
					d.chkArchive.doClick();
					d.eventName[0] = "Авария";
					d.eventName[1] = "насос 1";
					// Handles the StringsEditor opened by btnEditEventName by pressing its default
					// button, which accepts both lines as set.
					whenShown(StringsEditor.class, se -> se.getRootPane().getDefaultButton().doClick());
					d.btnEditEventName.doClick();
					lcd[0] = new String(d.lcdEventName.getCharsBuffer()[0]);
					lcd[1] = new String(d.lcdEventName.getCharsBuffer()[1]);
				}
				d.dispose();
			});
			ved.actions.editProps.actionPerformed(null);
			// Each LCD row is padded with spaces: the 6-letter "Авария" gains two and the
			// 7-character "насос 1" one, so both rows are 8 wide.
			assertEquals("Авария  ", lcd[0]);
			assertEquals("насос 1 ", lcd[1]);
		});
	}

	/** A variable in use stays after a delete, with an error message. */
	@Test(timeout = 60000)
	public void deleteIsRefusedWhileUsed() throws Exception {
		onEdt(() -> {
			VariableDef run = ved.locateVar("run", null);
			// run is used by the program, so delete shows a dialog, caught here by its title, and
			// the same VariableDef stays in place.
			assertTrue(run.isUsed());
			ved.selectVariable(run);
			String[] title = new String[1];
			whenShown(JDialog.class, d -> {
				title[0] = d.getTitle();
				d.dispose();
			});
			ved.actions.delete.actionPerformed(null);
			assertEquals("Ошибка", title[0]);
			assertSame(run, ved.locateVar("run", null));
		});
	}

	/** Job: a paste that brings an unknown variable maps it through VarsMapDialog. */
	@Test(timeout = 60000)
	public void unknownPastedVariableIsMappedThroughTheDialog() throws Exception {
		onEdt(() -> {
			// Clipboard JSON naming Ram.f.gone, which the program lacks; the handler checks that
			// SysIn.f.ain1 is not offered, maps gone to Ram.f.err, and the mapping lands in subst
			// without gone being created.
			JSONObject json = new JSONObject("{'variables':[{'name':'Ram.f.gone','array':0,'written':true,'writtenfbd':false}]}");
			HashMap<String, String> subst = new HashMap<>();
			whenShown(VarsMapDialog.class, d -> {
				assertEquals(-1, ((javax.swing.DefaultComboBoxModel<String>) d.combos.get(0).getModel()).getIndexOf("SysIn.f.ain1"));
				d.combos.get(0).setSelectedItem("Ram.f.err");
				d.btnOk.doClick();
			});
			assertTrue(ved.loadFromClipboard(json, false, false, subst));
			assertEquals("Ram.f.err", subst.get("Ram.f.gone"));
			assertNull(ved.locateVar("gone", null));
		});
	}

	/** References name an element, the array size or a scalar, and are equal on variable and index. */
	@Test(timeout = 60000)
	public void variableRefNamesAndEquality() throws Exception {
		onEdt(() -> {
			// A three-element array tab is added and compiled, so the references resolve to
			// compiled items.
			VariableDef tab = new VariableDef(ved, mf.program.RamVars, "tab", 3, 3);
			ved.addVariable(tab);
			mf.updateProgram(null);
			VariableRef r = ved.locateVar("Ram.f.tab[2]");
			assertEquals("Ram.f.tab[2]", r.toString());
			assertEquals("tab[2]", r.shortName());
			assertEquals(new VariableRef(tab, 2), r);
			assertEquals(new VariableRef(tab, 2).hashCode(), r.hashCode());
			assertNotEquals(new VariableRef(tab, 1), r);
			assertTrue(ved.getAllVariables(true, 0).contains(r));
			assertSame(tab.compiledVar.arrayItems[2], r.getCompiledVar());

			// tab.size refers to the array's size variable and cannot be written.
			VariableRef size = ved.locateVar("Ram.f.tab.size");
			assertEquals("Ram.f.tab.size", size.toString());
			assertEquals(2, size.type());
			assertFalse(size.isWritable());
			assertSame(tab.compiledVar.arraySizeVar, size.getCompiledVar());

			VariableRef err = ved.locateVar("Ram.f.err");
			assertEquals("err", err.shortName());
			assertSame(err.varDef.compiledVar, err.getCompiledVar());
			// sameVar treats two nulls as the same variable and one null as different.
			assertTrue(VariableRef.sameVar(null, null));
			assertFalse(VariableRef.sameVar(err, null));
		});
	}
}
