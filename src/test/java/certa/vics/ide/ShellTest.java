package certa.vics.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import certa.vics.ide.ui.StringsEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

public class ShellTest {

	/** Runs action on the first shown window of exactly this class, e.g. inside a modal loop. */
	public static <T extends Window> void whenShown(Class<T> type, Consumer<T> action) {
		Timer t = new Timer(50, null);
		t.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (w.getClass() == type && w.isShowing()) {
					t.stop();
					action.accept(type.cast(w));
					return;
				}
		});
		t.start();
	}

	public interface Body { void run() throws Exception; }

	/** Runs b on the EDT; what it throws reaches the test. */
	public static void onEdt(Body b) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				b.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The first component of this class inside c, depth first. */
	static <T extends Component> T find(Container c, Class<T> type) {
		for (Component ch : c.getComponents()) {
			T found = type.isInstance(ch) ? type.cast(ch) : ch instanceof Container ? find((Container) ch, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Job: each help menu item is enabled and opens its page in its own window. */
	@Test(timeout = 60000)
	public void helpActionsOpenTheirPages() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (MainFrame.instance == null)
				new MainFrame();
			MainActions a = MainFrame.instance.actions;
			for (Action h : new Action[] { a.varsHelp, a.flashHelp, a.infoS1, a.infoS100, a.infoS200, a.infoS300, a.infoSpider }) {
				assertTrue(h.isEnabled());
				h.actionPerformed(null);
				HelpWindow w = HelpWindow.windows.get(((HelpAction) h).helpFolder);
				assertTrue(w.isShowing());
				assertTrue(find(w, JEditorPane.class).getDocument().getLength() > 100);
				w.setVisible(false);
			}
		});
	}

	/** Job: Описание edits the program ID on its LCD through StringsEditor. */
	@Test(timeout = 60000)
	public void programIdIsEditedThroughStringsEditor() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (MainFrame.instance == null)
				new MainFrame();
			MainFrame mf = MainFrame.instance;
			mf.openSample("TestS200");
			whenShown(ProgramInfoDialog.class, d -> {
				whenShown(StringsEditor.class, se -> {
					find(se, JTextField.class).setText("Насосы 2");
					se.getRootPane().getDefaultButton().doClick();
				});
				d.btnEditId.doClick();
				d.btnOk.doClick();
			});
			mf.actions.info.actionPerformed(null);
			assertEquals("Насосы 2", mf.program.id);
		});
	}
}
