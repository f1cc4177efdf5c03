/*
 * Provides the F1 help action for the diagram editor itself. It is enabled only while the editor's
 * focused item is a function block. It opens help for that block's concrete class and passes the
 * editor's scroll pane to the dialog, where the library tree's version passes null.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

// Действия над блоками функциональной библиотеки
public class BlocksLibActions extends ActionsBundle
{	final FbdEditor editor;
	public final Action itemHelp = new ItemHelp(this, "Справка", "item_help.png",
			"Описание выделенного элемента", 0, KeyStroke.getKeyStroke("F1"));

	//--------------------------------------------------------------------
	public BlocksLibActions(FbdEditor editor)
	{	super(editor.pnlBlocks);
		this.editor = editor;
	}

	//--------------------------------------------------------------------
	public class ItemHelp extends IdeAction
	{	private static final long serialVersionUID = 1L;
		public ItemHelp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
		{	super(bundle, text, image, desc, mnemonic, accelerator);
		}
		public boolean canExec()
		{	return editor.focusedItem instanceof AFbdBlock;
		}
		public void actionPerformed(ActionEvent e)
		{	if(editor.focusedItem instanceof AFbdBlock)
			{	AFbdBlock b = (AFbdBlock)editor.focusedItem;
				// getClass gives the placed block's own subclass, so the help shown matches the
				// exact block type on the page.
				BlockCreateDialog.showHelpDialog(b.getClass(), editor.paneScroll);
			}
		}
	}

}
