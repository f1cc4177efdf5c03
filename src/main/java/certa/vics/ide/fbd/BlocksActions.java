/*
 * Provides the F1 help action for the block library tree. The action is enabled only while the
 * tree has a block definition selected, and it opens the help dialog for that definition's block
 * class with no parent component.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

// Действия над блоками функциональной библиотеки
class BlocksActions extends ActionsBundle
{	BlocksTree blocks;
	/**
	 * The F1 accelerator lets help open from the keyboard as well as from the tree's popup menu.
	 */
	public final Action itemHelp = new ItemHelp(this, "Справка", "item_help.png",
			"Описание выделенного блока", 0, KeyStroke.getKeyStroke("F1"));

	//--------------------------------------------------------------------
	public BlocksActions(BlocksTree blocks, IdeUtils.BorderedPanel owner)
	{	super(owner);
		this.blocks = blocks;
	}

	//--------------------------------------------------------------------
	public class ItemHelp extends IdeAction
	{	private static final long serialVersionUID = 1L;
		public ItemHelp(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
		{	super(bundle, text, image, desc, mnemonic, accelerator);
		}
		public boolean canExec()
		{	return blocks.getSelectedBlockDef() != null;
		}
		public void actionPerformed(ActionEvent e)
		{	BlockDef bd = blocks.getSelectedBlockDef();
			// The selection is read again here rather than trusted from canExec, so a cleared
			// selection simply does nothing.
			if(bd != null) BlockCreateDialog.showHelpDialog(bd.blockClass, null);
		}
	}

}
