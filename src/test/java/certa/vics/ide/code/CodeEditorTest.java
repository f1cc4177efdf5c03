/*
 * Tests the code editor of the shared main window on the event thread. The @Before method opens a
 * sample and keeps the frame, editor and text area in fields for both tests. One test runs insert,
 * undo, redo, check, cut and paste in sequence. The other feeds single lines through the editor's
 * token maker and compares the token kinds.
 */
package certa.vics.ide.code;

import static certa.vics.ide.ShellTest.whenShown;
import static org.junit.Assert.*;

import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.junit.Before;
import org.junit.Test;

public class CodeEditorTest {
	MainFrame mf;
	CodeEditor ce;
	RSyntaxTextArea ta;

	@Before
	public void openSample() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (MainFrame.instance == null)
				new MainFrame();
			mf = MainFrame.instance;
			mf.openSample("TestS200");
			ce = mf.getCodeEditor();
			ta = ce.textArea;
		});
	}

	/** Job: highlighted text, undo and redo, Проверить selecting the error line, then cut, paste and a clean check. */
	@Test(timeout = 60000)
	public void codeEditorJob() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(ce.isAvailable());
			assertEquals(Token.RESERVED_WORD, ta.getTokenListForLine(0).getType());
			String orig = ta.getText();
			// The insert point is the start of the line after the first line containing Main.
			int pos = orig.indexOf("\n", orig.indexOf("Main")) + 1;
			ta.insert("  Foo Ram.b.run\n", pos);
			ce.undo();
			assertEquals(orig, ta.getText());
			ce.redo();

			String[] title = new String[1];
			// This is registered before the check because the check shows a modal dialog. The
			// timer keeps the dialog's title and disposes it from inside the modal loop.
			whenShown(JDialog.class, d -> {
				title[0] = d.getTitle();
				d.dispose();
			});
			ce.actions.check.actionPerformed(null);
			assertEquals("Ошибка", title[0]);
			assertEquals("  Foo Ram.b.run", ta.getSelectedText());

			ActionEvent e = new ActionEvent(ta, 0, null);
			// Cutting the selected bad line leaves code that checks cleanly, and the sample's main
			// part then holds 16 items.
			ce.cutAction.actionPerformed(e);
			ce.checkCode();
			assertEquals(16, mf.program.MainCode.Items.size());
			ta.setCaretPosition(0);
			ce.pasteAction.actionPerformed(e);
			assertTrue(ta.getText().startsWith("  Foo Ram.b.run"));
		});
	}

	/**
	 * Returns the token types of one line in order, without whitespace. The loop ends at the first
	 * null or non-paintable token.
	 */
	List<Integer> kinds(String line) {
		List<Integer> res = new ArrayList<>();
		for (Token t = ce.tokenMaker.getTokenList(new Segment(line.toCharArray(), 0, line.length()), Token.NULL, 0);
				t != null && t.isPaintable(); t = t.getNextToken())
			if (t.getType() != Token.WHITESPACE)
				res.add(t.getType());
		return res;
	}

	/** Kinds: block words, commands, labels, subprograms, numbers, variables with index or size, comments. */
	@Test(timeout = 60000)
	public void tokenMakerKinds() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A three-element float array tab is declared so that Ram.f.tab[2] and Ram.f.tab.size
			// read as variables. Ram.f.nope, which is never declared, stays an identifier.
			mf.getVarsEditor().addVariable(new VariableDef(mf.getVarsEditor(), mf.program.RamVars, "tab", 3, 3));
			mf.notifyVarsChanged();
			ta.setText("Main\n  JumpIfZ Ram.b.run skip\n  Call Sub1\n:skip\nEndMain\nSub Sub1\nEndSub\n");
			ce.checkCode();
			int R = Token.RESERVED_WORD, C = VicsCodeTokenMaker.COMMAND, L = VicsCodeTokenMaker.LABEL,
					S = VicsCodeTokenMaker.SUB, V = Token.VARIABLE, I = Token.IDENTIFIER;
			assertEquals(List.of(R, S), kinds("sub Sub1"));
			assertEquals(List.of(C, V, L), kinds("  jumpifz ram.b.run SKIP"));
			assertEquals(List.of(L, R), kinds(":skip EndMain"));
			assertEquals(List.of(C, Token.LITERAL_NUMBER_DECIMAL_INT, V, V, I),
					kinds("AND 2 Ram.f.tab[2] Ram.f.tab.size Ram.f.nope"));
			assertEquals(List.of(Token.LITERAL_NUMBER_HEXADECIMAL, Token.LITERAL_NUMBER_FLOAT), kinds("0x1F 2.5"));
			assertEquals(List.of(Token.COMMENT_EOL), kinds("  # comment Main"));
			assertEquals(List.of(Token.COMMENT_EOL), kinds("// comment"));
			assertEquals(List.of(C, I), kinds("Call #x"));
		});
	}
}
