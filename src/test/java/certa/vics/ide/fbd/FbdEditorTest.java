/*
 * Exercises the function block diagram editor of the shared main window on the event thread. Each
 * test creates a new program, builds a page from variable nodes, numbers and library blocks, and
 * checks the generated code, a saved and reloaded page, or the effect of editor actions and
 * synthetic mouse events. The helpers share the mf, ed and pg fields, so newProgram must run first
 * in every test. Modal dialogs are answered by whenShown callbacks registered before the action
 * that opens them.
 */
package certa.vics.ide.fbd;

import static certa.vics.ide.ShellTest.onEdt;
import static certa.vics.ide.ShellTest.whenShown;
import static org.junit.Assert.*;

import certa.vics.compiler.Program;
import certa.vics.ide.MainFrame;
import certa.vics.ide.ProgramInfoDialog;
import certa.vics.ide.fbd.blocks.*;
import certa.vics.ide.schedule.ScheduleTableView;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VarsMapDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.TransferHandler.TransferSupport;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class FbdEditorTest {
	MainFrame mf;
	FbdEditor ed;
	FbdPage pg;

	/**
	 * Collects every component of the type under c into out, depth first. Matches nested inside
	 * other matches are included too.
	 */
	static <T extends Component> ArrayList<T> find(Container c, Class<T> type, ArrayList<T> out) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				out.add(type.cast(k));
			if (k instanceof Container)
				find((Container) k, type, out);
		}
		return out;
	}

	/**
	 * Clicks every button labelled ОК anywhere under c.
	 */
	static void ok(Container c) {
		for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<>()))
			if ("ОК".equals(b.getText()))
				b.doClick();
	}

	/** File > New for a device, answering the program dialog. */
	void newProgram() {
		// The frame is created once and reused by every later call, so tests share it.
		if (MainFrame.instance == null)
			new MainFrame();
		mf = MainFrame.instance;
		mf.setVisible(true);
		// This must be registered before createNewProgram, which shows the program dialog modally.
		// The first text area gets a description before ОК is pressed.
		whenShown(ProgramInfoDialog.class, d -> {
			find(d, JTextArea.class, new ArrayList<>()).get(0).setText("test");
			ok(d);
		});
		mf.createNewProgram("simplex200.devprops");
		ed = mf.getFbdEditor();
		pg = ed.currentPage();
		assertEquals(1, ed.pages.size());
		assertEquals(0, pg.items.size());
	}

	/**
	 * Adds a RAM variable with the given type code and size, notifies the editors and returns a
	 * reference to element 0. Type codes 1, 2 and 3 appear in names as b, i and f.
	 */
	VariableRef var(String name, int type, int size) {
		VariableDef vd = new VariableDef(mf.getVarsEditor(), mf.program.RamVars, name, type, size);
		mf.getVarsEditor().addVariable(vd);
		mf.notifyVarsChanged();
		return new VariableRef(vd, 0);
	}

	FbdVariable node(String fullName, int x, int y) throws Exception {
		// locateVar resolves a full name such as Ram.f.sum. The node gets its cell position before
		// it is added to the page.
		FbdVariable v = new FbdVariable(pg, mf.getVarsEditor().locateVar(fullName));
		v.setCellPos(x, y);
		pg.add(v);
		return v;
	}

	<T extends AFbdBlock> T block(Class<T> c, int x, int y) {
		// The block is built from the BlockDef that BlockCreateDialog keeps for its class.
		T b = c.cast(BlockCreateDialog.getBlockDef(c).createBlock(pg));
		b.setCellPos(x, y);
		pg.add(b);
		return b;
	}

	String code() throws Exception {
		// updateProgram regenerates mf.program from the diagram. Joining the lines with a trailing
		// newline lets patterns end every command with a newline.
		mf.updateProgram(null);
		return String.join("\n", mf.program.codeSource) + "\n";
	}

	/** din1 AND din2 -> dout1; ain1 + 2.5 -> Ram.f.sum */
	And diagram() throws Exception {
		// Declares Ram.f.sum, which the AddF chain below writes.
		var("sum", 3, 0);
		And and = block(And.class, 4, 0);
		assertTrue(ed.connect(node("SysIn.b.din1", 0, 1).outPin, and.inputs.get(0)));
		assertTrue(ed.connect(node("SysIn.b.din2", 0, 2).outPin, and.inputs.get(1)));
		assertTrue(ed.connect(and.outputs.get(0), node("SysOut.b.dout1", 8, 1).inPin));
		AddF add = block(AddF.class, 4, 5);
		FbdNumber n = new FbdNumber(pg, 3);
		n.setValue(2.5);
		pg.add(n);
		ed.connect(n.outPin, add.inputs.get(1));
		ed.connect(node("SysIn.f.ain1", 0, 6).outPin, add.inputs.get(0));
		ed.connect(add.outputs.get(0), node("Ram.f.sum", 8, 6).inPin);
		return and;
	}

	/** Issue 6 job 1 and the links rule: a diagram compiles, saves and reopens the same. */
	@Test(timeout = 60000)
	public void diagramCompilesSavesAndReopens() throws Exception {
		File f = File.createTempFile("fbd", ".vics-fbd");
		f.deleteOnExit();
		onEdt(() -> {
			newProgram();
			diagram();
			String c = code();
			assertTrue(c, c.contains("And 2 SysIn.b.din1 SysIn.b.din2 SysOut.b.dout1\n"));
			// The constant's generated number varies, so a (?s) regular expression matches it with
			// \d+ across lines.
			assertTrue(c, c.matches("(?s).*AddF 2 SysIn.f.ain1 Const.f.__c\\d+ Ram.f.sum\n.*"));
			assertTrue(mf.program.getRamSize() > 0);
			mf.saveVics(f, false);
			// A copy of the binary image is kept so that the reloaded diagram can be recompiled
			// and compared byte for byte.
			byte[] flash = mf.program.flash.clone();
			mf.loadVics(f);
			// Loading reuses the same editor object, so only pg needs refreshing.
			assertSame(ed, mf.getFbdEditor());
			pg = ed.currentPage();
			// There are 8 items: five variable nodes, And, AddF and the number.
			assertEquals(8, pg.items.size());
			And and = (And) pg.blocksOrder.get(0);
			assertEquals("SysIn.b.din2", ((FbdVariable) and.inputs.get(1).getSource().owner).getVariable().toString());
			// In adding order, item 3 is the SysOut.b.dout1 node, which the And output writes.
			assertTrue(((FbdVariable) pg.items.get(3)).isWritten());
			mf.program.makeBinaryData();
			assertArrayEquals(flash, mf.program.flash);
		});
	}

	/** Issue 6 job 2: every library block is placed and compiles to its device command. */
	@Test(timeout = 60000)
	public void everyLibraryBlockCompiles() throws Exception {
		onEdt(() -> {
			newProgram();
			// Each leaf of the block tree holds a BlockDef, and placing one block per leaf gives
			// 78 blocks.
			BlocksTree bt = new BlocksTree(null, false);
			for (DefaultMutableTreeNode n = bt.root.getFirstLeaf(); n != null; n = n.getNextLeaf())
				ed.placeNew(((BlockDef) n.getUserObject()).createBlock(pg), new Point(0, 0));
			assertEquals(78, pg.blocksOrder.size());
			String c = code();
			for (AFbdBlock b : pg.blocksOrder) {
				String op = ((AbstractOperation) b).operation;
				// Blocks with an empty operation, and XYTable, are skipped. Every other operation
				// must begin a line followed by a space.
				assertTrue(op, op.isEmpty() || b instanceof XYTable || c.contains("\n" + op + " "));
			}
		});
	}

	/** Issue 6 job 3: the export is a code-mode file that loads back with the same code. */
	@Test(timeout = 60000)
	public void exportLoadsBack() throws Exception {
		File f = File.createTempFile("fbd", ".vics");
		f.deleteOnExit();
		onEdt(() -> {
			newProgram();
			diagram();
			// true selects the export form, which Program.loadFromFile reads back with its own
			// flag set to true.
			mf.saveVics(f, true);
			Program p = new Program();
			p.loadFromFile(f.getPath(), true);
			assertEquals(mf.program.MainCode.Items.size(), p.MainCode.Items.size());
			assertTrue(String.join("\n", p.codeSource).contains("And 2 SysIn.b.din1 SysIn.b.din2 SysOut.b.dout1"));
		});
	}

	/** Issue 6 job 4: a schedule and an archive row set in their editors reach the FBD code. */
	@Test(timeout = 60000)
	public void scheduleAndArchiveCommandsInFbdCode() throws Exception {
		onEdt(() -> {
			newProgram();
			VariableRef x = var("x", 3, 0);
			// The first combo of the first schedule view picks the driven variable, which appears
			// as Ram.f.x in the ScheduleF command.
			ScheduleTableView t = find(mf.getScheduleEditor(), ScheduleTableView.class, new ArrayList<>()).get(0);
			find(t, JComboBox.class, new ArrayList<>()).get(0).setSelectedItem(x);
			// Filling only row 1 yields Archive 2, one more than the row index.
			find(mf.getArchiveEditor(), JTable.class, new ArrayList<>()).get(0).setValueAt(var("alarm", 1, 0), 1, 1);
			String c = code();
			// Both commands close the main part in this order, just before EndMain, with generated
			// temporaries.
			assertTrue(c, c.matches("(?s).*\nScheduleF 0 Const.b.__c\\d+ Ram.f.x Ram.i.__iScheduleTmp0\n# ARCHIVE\n"
					+ "Archive 2 Const.b.__c\\d+ Ram.b.alarm Ram.b.__bArchiveTmp0 Ram.b.__bArchiveTmp1\nEndMain\n"));
		});
	}

	/** Operands follow the order pins were added, not their rows. */
	@Test(timeout = 60000)
	public void operandOrderIsPinAddOrder() throws Exception {
		onEdt(() -> {
			newProgram();
			PID pid = block(PID.class, 4, 0);
			String[] names = { "work", "t", "Kp", "Ti", "Td", "e", "y0" };
			// Type codes map to letters through "xbif".charAt. For example, Kp with type 3 becomes
			// Ram.f.pKp.
			int[] types = { 1, 2, 3, 3, 3, 3, 3 };
			for (int i = 0; i < names.length; i++) {
				var("p" + names[i], types[i], 0);
				// Input i is linked in loop order, and that link order decides the operand order
				// checked below.
				ed.connect(node("Ram." + "xbif".charAt(types[i]) + ".p" + names[i], 0, i * 2).outPin, pid.inputs.get(i));
			}
			MovIfF mov = block(MovIfF.class, 4, 10);
			var("cmd", 1, 0);
			var("src", 3, 0);
			// cmd sits below src on the page yet is linked to input 0, so it comes first in
			// MovIfF.
			ed.connect(node("Ram.b.cmd", 0, 12).outPin, mov.inputs.get(0));
			ed.connect(node("Ram.f.src", 0, 11).outPin, mov.inputs.get(1));
			XYTable tab = block(XYTable.class, 4, 16);
			var("X", 3, 3);
			var("Y", 3, 3);
			// Only element 0 of X and Y is linked, yet XYTable emits the whole arrays Ram.f.X and
			// Ram.f.Y.
			ed.connect(node("Ram.f.X[0]", 0, 16).outPin, tab.inputs.get(0));
			ed.connect(node("Ram.f.Y[0]", 0, 18).outPin, tab.inputs.get(1));
			ActuatorA act = block(ActuatorA.class, 4, 24);
			String c = code();
			// The outputs are followed by five globals, each a RAM int or float.
			assertTrue(c, c.matches("(?s).*\nPID Ram.b.pwork Ram.i.pt Ram.f.pKp Ram.f.pTi Ram.f.pTd Ram.f.pe Ram.f.py0 Ram.f.__t\\d+( Ram.[if].__g\\d+){5}\n.*"));
			assertTrue(c, c.matches("(?s).*\nMovIfF Ram.b.cmd Ram.f.src Ram.f.__t\\d+ Ram.b.__g\\d+\n.*"));
			assertTrue(c, c.matches("(?s).*\nXYTable Ram.f.X Ram.f.Y Const.f.__c\\d+ Ram.f.__t\\d+\n.*"));
			assertTrue(c, c.contains("\nActuatorA Const.b.__c"));
			assertEquals(8, act.inputs.size());
		});
	}

	/** Dynamic inputs: the count is emitted, kept on save, and never trims a linked input. */
	@Test(timeout = 60000)
	public void dynamicInputCounts() throws Exception {
		onEdt(() -> {
			newProgram();
			SelF sel = block(SelF.class, 4, 0);
			FbdNumber below = new FbdNumber(pg, 3);
			below.setCellPos(4, 4);
			pg.add(below);
			// Four dynamic inputs plus the fixed selector input give 5 inputs. The taller block
			// pushes the number below it from row 4 to row 6.
			sel.setDynInputsCount(4);
			assertEquals(5, sel.inputs.size());
			assertEquals(6, below.cellBounds.y); // pushed down by the growing block
			ed.connect(below.outPin, sel.inputs.get(4));
			// Input 4 is linked, so shrinking the count to 2 stops at 4.
			sel.setDynInputsCount(2);
			assertEquals(4, sel.getDynIputsCount());
			assertTrue(code(), code().matches("(?s).*\nSelF Const.i.__c\\d+ 4 (Const.f.__c\\d+ ){4}Ram.f.__t\\d+\n.*"));
			FbdPage p2 = new FbdPage(ed, "p2");
			// A page saved and loaded into a fresh page must keep 5 inputs and the link to its
			// number, which is item 1.
			p2.load(pg.save(), 0, 0);
			assertEquals(5, ((SelF) p2.blocksOrder.get(0)).inputs.size());
			assertSame(p2.items.get(1), ((SelF) p2.blocksOrder.get(0)).inputs.get(4).getSource().owner);
		});
	}

	/** Globals: RAM state per block, NVRAM when asked; constants are shared. */
	@Test(timeout = 60000)
	public void globalsAndConstants() throws Exception {
		onEdt(() -> {
			newProgram();
			// The two Timers reuse the same constants (back-references \1 and \3) but each gets
			// its own Ram globals. Rotate2 puts two globals in Ext and one in Ram.
			block(Timer.class, 4, 0);
			block(Timer.class, 4, 5);
			block(Rotate2.class, 4, 10);
			String c = code();
			assertTrue(c, c.matches("(?s).*\nTimer (Const.b.__c(\\d+)) (Const.i.__c(\\d+)) \\3 \\S+ \\S+ Ram.b.__g\\d+ Ram.i.__g\\d+\nTimer \\1 \\3 \\3 .*"));
			assertTrue(c, c.matches("(?s).*\nRotate2 .* Ext.b.__g\\d+ Ext.i.__g\\d+ Ram.i.__g\\d+\n.*"));
			// The shared constants are counted once, so three remain in the map.
			assertEquals(3, mf.program.Constants.map.size());
		});
	}

	/** Issue 7 job 2 and the type rule: pins link by mouse drag only when the types match. */
	@Test(timeout = 60000)
	public void linkByMouseWithTypeCheck() throws Exception {
		onEdt(() -> {
			newProgram();
			Not not = block(Not.class, 0, 0);
			AbsF abs = block(AbsF.class, 0, 4);
			Not not2 = block(Not.class, 6, 0);
			// A bool Not output dropped on the float AbsF input makes no link, while dropped on
			// another Not it does.
			drag(not.outputs.get(0).getPoint(), abs.inputs.get(0).getPoint());
			assertNull(abs.inputs.get(0).getSource());
			drag(not.outputs.get(0).getPoint(), not2.inputs.get(0).getPoint());
			assertSame(not.outputs.get(0), not2.inputs.get(0).getSource());
			assertFalse(ed.connect(not.outputs.get(0), node("SysIn.b.din1", 8, 4).inPin));
			assertTrue(ed.isModified());
			// an input dragged off to empty space is unlinked
			drag(not2.inputs.get(0).getPoint(), new Point(300, 300));
			assertNull(not2.inputs.get(0).getSource());
			// a variable through the pin's actions
			ed.focusedPin = abs.inputs.get(0);
			whenShown(VariableSelectDialog.class, d -> {
				d.cmbxVar.setSelectedIndex(0);
				d.btnOk.doClick();
			});
			ed.actions.connectVar.actionPerformed(null);
			assertEquals("SysIn.f.ain1", ((FbdVariable) abs.inputs.get(0).getSource().owner).getVariable().toString());
		});
	}

	void drag(Point from, Point to) {
		// Points are given in unzoomed page pixels and scaled by the zoom percent. For example, at
		// 150 a point at x 40 is sent at x 60.
		int z = ed.getZoom();
		from = new Point(from.x * z / 100, from.y * z / 100);
		to = new Point(to.x * z / 100, to.y * z / 100);
		// Press, one drag and release form a full gesture, and the release carries no button mask.
		ed.pane.dispatchEvent(new MouseEvent(ed.pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
		ed.pane.dispatchEvent(new MouseEvent(ed.pane, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, to.x, to.y, 1, false, MouseEvent.BUTTON1));
		ed.pane.dispatchEvent(new MouseEvent(ed.pane, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
	}

	/** Issue 7 job 1: block by dialog and by drop, variable, number, comment at the popup point, frame. */
	@Test(timeout = 60000)
	public void insertItems() throws Exception {
		onEdt(() -> {
			newProgram();
			whenShown(BlockCreateDialog.class, d -> {
				JTree t = find(d, JTree.class, new ArrayList<>()).get(0);
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) t.getModel().getRoot();
				// The tree's first leaf is Not, as the check after addBlock shows.
				t.setSelectionPath(new TreePath(n.getFirstLeaf().getPath()));
				d.btnOk.doClick();
			});
			ed.actions.addBlock.actionPerformed(null);
			assertTrue(pg.items.get(0) instanceof Not);
			// Importing an AddingItem through the pane's transfer handler adds the Or the way a
			// drop does.
			assertTrue(ed.pane.getTransferHandler().importData(new TransferSupport(ed.pane,
					new FbdEditor.AddingItem(BlockCreateDialog.getBlockDef(Or.class).createBlock(pg)))));
			whenShown(VariableCreateDialog.class, d -> ok(d));
			ed.actions.addVariable.actionPerformed(null);
			whenShown(NumberCreateDialog.class, d -> {
				// With this radio button chosen, the number 7 gets pin type 2.
				d.rbWndDispVar.doClick();
				d.tfValue.setText("7");
				ok(d);
			});
			ed.actions.addNumber.actionPerformed(null);
			assertEquals(4, pg.items.size());
			assertEquals(2, ((FbdNumber) pg.items.get(3)).outPin.type);
			assertEquals(7, ((FbdNumber) pg.items.get(3)).value, 0);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < i; j++)
					assertFalse(pg.items.get(i).cellBounds.intersects(pg.items.get(j).cellBounds));
			ed.popupX = 500;
			ed.popupY = 400;
			// With an event from the empty-area popup's item, the comment lands at popupX and
			// popupY, here 500 and 400.
			JMenuItem mi = (JMenuItem) ed.popupEmpty.getComponent(3);
			whenShown(TextEditDialog.class, d -> {
				d.txtComment.setText("Насос");
				d.btnOk.doClick();
			});
			ed.actions.addCommentT.actionPerformed(new ActionEvent(mi, 0, ""));
			assertEquals(new Point(500, 400), pg.views.get(0).pxBounds.getLocation());
			ed.actions.addCommentR.actionPerformed(null);
			assertTrue(pg.views.get(1) instanceof FbdCommentFrame);
		});
	}

	/** Issue 7 jobs 3-4 and the move rule: select, move (refused at the edge), edit, delete. */
	@Test(timeout = 60000)
	public void selectMoveEditDelete() throws Exception {
		onEdt(() -> {
			newProgram();
			Or or = block(Or.class, 0, 0);
			Not not = block(Not.class, 3, 0);
			Point p = or.pxBounds.getLocation();
			// A press and release in the same spot inside the Or selects it alone.
			drag(new Point(p.x + 5, p.y + 5), new Point(p.x + 5, p.y + 5));
			assertEquals(or, ed.focusedItem);
			assertEquals(1, pg.selectedList.size());
			// Moving by two cell widths puts Or at x 2, which pushes Not from 3 to 5 so the two
			// keep their gap.
			drag(new Point(p.x + 5, p.y + 5), new Point(p.x + 5 + 2 * AFbdItem.CELL_W, p.y + 5));
			assertEquals(2, or.cellBounds.x);
			assertEquals(5, not.cellBounds.x); // pushed along
			ed.actions.selectAll.actionPerformed(null);
			ed.actions.moveRight.actionPerformed(null);
			assertEquals(3, or.cellBounds.x);
			// After moveRight, Or is at 3 and Not at 6. Four left moves go only three cells
			// because the move is refused at x 0.
			for (int i = 0; i < 4; i++)
				ed.actions.moveLeft.actionPerformed(null);
			assertEquals(0, or.cellBounds.x);
			assertEquals(3, not.cellBounds.x);
			assertFalse(or.pushX(false, true, true));
			whenShown(InputsEditDialog.class, d -> {
				// typed, not yet committed, as a user leaves it
				((javax.swing.JSpinner.DefaultEditor)d.spCount.getEditor()).getTextField().setText("3");
				d.btnOk.doClick();
			});
			ed.select(or);
			ed.actions.editProps.actionPerformed(null);
			assertEquals(3, or.inputs.size());
			whenShown(OrderEditDialog.class, d -> {
				// Choosing index 1 makes Or second, so Not runs first.
				d.cmbxOrders.setSelectedIndex(1);
				d.btnOk.doClick();
			});
			ed.actions.editOrder.actionPerformed(null);
			assertEquals(not, pg.blocksOrder.get(0));
			// Delete removes the still-selected Or, and Not's execution order becomes 1.
			ed.actions.delete.actionPerformed(null);
			assertEquals(1, pg.items.size());
			assertEquals(1, not.execOrder);
		});
	}

	/** Issue 7 job 5 and the last-page rule. */
	@Test(timeout = 60000)
	public void pagesJob() throws Exception {
		onEdt(() -> {
			newProgram();
			block(Not.class, 0, 0);
			// The only page cannot be removed: the action is disabled and deletePage leaves it in
			// place.
			assertFalse(ed.pageActions.deletePage.isEnabled());
			ed.deletePage();
			assertEquals(1, ed.pages.size());
			whenShown(PagePropsDialog.class, d -> {
				d.tfValue.setText("Насосы");
				d.btnOk.doClick();
			});
			ed.pageActions.addPage.actionPerformed(null);
			assertEquals("Насосы", ed.currentPage().getName());
			ed.pageActions.movePageUp.actionPerformed(null);
			assertEquals(0, ed.getPageIndex());
			ed.pagesList.setSelectedIndex(1);
			// true cuts the selected page, which holds the Not block, and the paste restores it
			// with its one item.
			ed.copyPagesToClipboard(true);
			assertEquals(1, ed.pages.size());
			ed.pastePagesFromClipboard();
			assertEquals(2, ed.pages.size());
			assertEquals(1, ed.currentPage().items.size());
			// a copy beside its original gets its own name, which its blocks' labels use
			String name = ed.currentPage().getName();
			// false copies, and pasting beside the original appends " (2)" to the name.
			ed.copyPagesToClipboard(false);
			ed.pastePagesFromClipboard();
			assertEquals(name + " (2)", ed.currentPage().getName());
			// Three deletes still leave one page because the last page is kept.
			ed.deletePage();
			ed.deletePage();
			ed.deletePage();
			assertEquals(1, ed.pages.size());
		});
	}

	/** Issue 7 job 6 and the rename rule: paste into another program maps unknown variables. */
	@Test(timeout = 60000)
	public void pasteMapsVariables() throws Exception {
		onEdt(() -> {
			newProgram();
			var("x", 3, 0);
			var("a", 3, 3);
			AbsF abs = block(AbsF.class, 4, 0);
			ed.connect(node("Ram.f.x", 0, 1).outPin, abs.inputs.get(0));
			ed.connect(abs.outputs.get(0), node("Ram.f.a[2]", 8, 1).inPin);
			ed.selectAll();
			ed.copyToClipboard(false);
			newProgram();
			var("y", 3, 0);
			var("b", 3, 3);
			whenShown(VarsMapDialog.class, d -> {
				// setSelectedItem only takes an entry the combo holds, so trying both names maps x
				// to y and a to b.
				for (JComboBox<?> c : find(d, JComboBox.class, new ArrayList<>())) {
					c.setSelectedItem("Ram.f.y");
					c.setSelectedItem("Ram.f.b");
				}
				ok(d);
			});
			// The paste brings all three items and keeps index [2] on the renamed array.
			ed.pasteFromClipboard();
			assertEquals(3, pg.items.size());
			assertTrue(code(), code().matches("(?s).*\nAbsF Ram.f.y Ram.f.b\\[2\\]\n.*"));
			ed.setZoom(150);
			assertEquals(150, ed.getZoom());
		});
	}
}
