/*
 * Builds a Swing tree of the function-block library grouped into categories, with each leaf
 * holding a BlockDef made from the block class's static libName and libDoc fields. When an editor
 * is supplied, dragging a leaf creates a new block for the editor's current page and wraps it in
 * FbdEditor.AddingItem as the transfer payload. With usePopup, a right click selects the nearest
 * row and shows a menu holding the help action from BlocksActions, which is refreshed on each
 * selection change. getSelectedBlockDef is the shared query used by both the drag handler and the
 * help action, while selectBlockDef finds a leaf by block class and reveals it.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.fbd.blocks.AD4;
import certa.vics.ide.fbd.blocks.AbsF;
import certa.vics.ide.fbd.blocks.AbsI;
import certa.vics.ide.fbd.blocks.Actuator3P;
import certa.vics.ide.fbd.blocks.ActuatorA;
import certa.vics.ide.fbd.blocks.ActuatorD;
import certa.vics.ide.fbd.blocks.AddF;
import certa.vics.ide.fbd.blocks.AddI;
import certa.vics.ide.fbd.blocks.And;
import certa.vics.ide.fbd.blocks.AverF;
import certa.vics.ide.fbd.blocks.AverI;
import certa.vics.ide.fbd.blocks.BtoI;
import certa.vics.ide.fbd.blocks.Counter;
import certa.vics.ide.fbd.blocks.CounterSimple;
import certa.vics.ide.fbd.blocks.Decode16bits;
import certa.vics.ide.fbd.blocks.DelayOff;
import certa.vics.ide.fbd.blocks.DelayOn;
import certa.vics.ide.fbd.blocks.DivF;
import certa.vics.ide.fbd.blocks.DivI;
import certa.vics.ide.fbd.blocks.Encode16bits;
import certa.vics.ide.fbd.blocks.EquB;
import certa.vics.ide.fbd.blocks.EquF;
import certa.vics.ide.fbd.blocks.EquI;
import certa.vics.ide.fbd.blocks.FtoI;
import certa.vics.ide.fbd.blocks.GisterF;
import certa.vics.ide.fbd.blocks.GisterI;
import certa.vics.ide.fbd.blocks.GrEqF;
import certa.vics.ide.fbd.blocks.GrEqI;
import certa.vics.ide.fbd.blocks.GreaterF;
import certa.vics.ide.fbd.blocks.GreaterI;
import certa.vics.ide.fbd.blocks.Impulse;
import certa.vics.ide.fbd.blocks.IntervF;
import certa.vics.ide.fbd.blocks.IntervI;
import certa.vics.ide.fbd.blocks.ItoB;
import certa.vics.ide.fbd.blocks.ItoF;
import certa.vics.ide.fbd.blocks.LeEqF;
import certa.vics.ide.fbd.blocks.LeEqI;
import certa.vics.ide.fbd.blocks.LessF;
import certa.vics.ide.fbd.blocks.LessI;
import certa.vics.ide.fbd.blocks.LimMaxF;
import certa.vics.ide.fbd.blocks.LimMaxI;
import certa.vics.ide.fbd.blocks.LimMinF;
import certa.vics.ide.fbd.blocks.LimMinI;
import certa.vics.ide.fbd.blocks.LineF;
import certa.vics.ide.fbd.blocks.Mod;
import certa.vics.ide.fbd.blocks.MovIfB;
import certa.vics.ide.fbd.blocks.MovIfF;
import certa.vics.ide.fbd.blocks.MovIfI;
import certa.vics.ide.fbd.blocks.MoveB;
import certa.vics.ide.fbd.blocks.MoveF;
import certa.vics.ide.fbd.blocks.MoveI;
import certa.vics.ide.fbd.blocks.MulF;
import certa.vics.ide.fbd.blocks.MulI;
import certa.vics.ide.fbd.blocks.Not;
import certa.vics.ide.fbd.blocks.NotEqB;
import certa.vics.ide.fbd.blocks.NotEqF;
import certa.vics.ide.fbd.blocks.NotEqI;
import certa.vics.ide.fbd.blocks.Or;
import certa.vics.ide.fbd.blocks.PI;
import certa.vics.ide.fbd.blocks.PID;
import certa.vics.ide.fbd.blocks.Pulse;
import certa.vics.ide.fbd.blocks.RSt;
import certa.vics.ide.fbd.blocks.Rotate2;
import certa.vics.ide.fbd.blocks.SRt;
import certa.vics.ide.fbd.blocks.SelB;
import certa.vics.ide.fbd.blocks.SelF;
import certa.vics.ide.fbd.blocks.SelI;
import certa.vics.ide.fbd.blocks.SignF;
import certa.vics.ide.fbd.blocks.SignI;
import certa.vics.ide.fbd.blocks.SubF;
import certa.vics.ide.fbd.blocks.SubI;
import certa.vics.ide.fbd.blocks.SwiB;
import certa.vics.ide.fbd.blocks.SwiF;
import certa.vics.ide.fbd.blocks.SwiI;
import certa.vics.ide.fbd.blocks.Timer;
import certa.vics.ide.fbd.blocks.UInt32;
import certa.vics.ide.fbd.blocks.XYTable;
import certa.vics.ide.fbd.blocks.Xor;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

//=================================================================================
// Панель с функциональной библиотекой
public class BlocksTree extends JComponent
{	private static final long serialVersionUID = 1L;

	/**
	 * Set as a side effect of createLibrary. The root is hidden, so the categories appear as the
	 * top level.
	 */
	protected DefaultMutableTreeNode root;
	protected JTree tree;
	
	/**
	 * Both stay null unless the constructor was called with usePopup true.
	 */
	protected BlocksActions actions;
	protected JPopupMenu popup;

	//---------------------------------------------------------------------------
	// Конструктор
	public BlocksTree(final FbdEditor dropTarget, boolean usePopup)
	{	setLayout(new BorderLayout());
		
		// createLibrary assigns root before returning it, so root is valid as soon as the tree
		// exists.
		tree = new JTree(createLibrary());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// With single selection, getLastSelectedPathComponent identifies at most one leaf, which
		// is the one that is dragged or described.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// When a leaf inside a collapsed category is selected, for example by selectBlockDef, its
		// category is expanded so the leaf can be seen.
		tree.setExpandsSelectedPaths(true);

		// Without an editor there is no page to create blocks for, so the tree is left as a plain,
		// non-draggable browser.
		if(dropTarget != null)
		{	tree.setDragEnabled(true);
			tree.setTransferHandler(new TransferHandler()
			{	private static final long serialVersionUID = 1L;
				public int getSourceActions(JComponent c)
				{	return COPY_OR_MOVE;
				}
				// A fresh block is built on every drag start and bound to the editor's current
				// page. Returning null when no leaf is selected or no page is open means no drag
				// begins.
				public Transferable createTransferable(JComponent c)
				{	BlockDef bd = getSelectedBlockDef();
					FbdPage page = dropTarget.currentPage();
					if(bd != null && page != null) return new FbdEditor.AddingItem(bd.createBlock(page));
					else return null;
				}
				// Left empty because a drag never changes the library tree, even when the target
				// treats it as a move.
				public void exportDone(JComponent c, Transferable t, int action)
				{
				}
			});
		}
		
		if(usePopup)
		{	actions = new BlocksActions(this, dropTarget != null? dropTarget.pnlBlocks : null);
			IdeUtils.bindActions(tree, actions);

			popup = new JPopupMenu();
			popup.add(new JMenuItem(actions.itemHelp));
			
			// Selection changes are when canExec's answer can change, so the bundle is asked to
			// update its actions at that point.
			tree.addTreeSelectionListener(new TreeSelectionListener()
			{	public void valueChanged(TreeSelectionEvent e) { actions.update(); }
			});

			tree.addMouseListener(new MouseAdapter()
			{	public void mouseClicked(MouseEvent e)
				{	if(SwingUtilities.isRightMouseButton(e))
					{	tree.requestFocusInWindow();
						int row = tree.getClosestRowForLocation(e.getX(), e.getY());
						tree.setSelectionRow(row);
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
		}
		
		JScrollPane treeView = new JScrollPane(tree);
		add(treeView, BorderLayout.CENTER);
	}
	
	//---------------------------------------------------------------------------
	// Поиск и подсветка в дереве блока с указанным классом данных
	protected boolean selectBlockDef(Class<? extends AFbdBlock> blockClass, DefaultMutableTreeNode node)
	{	for(int i=0; i<node.getChildCount(); i++)
		{	DefaultMutableTreeNode n = (DefaultMutableTreeNode)node.getChildAt(i);
			if(n != null)
			{	if(n.isLeaf())
				{	Object obj = n.getUserObject();
					if(obj instanceof BlockDef)
					{	BlockDef b = (BlockDef)obj;
						// Classes are compared by identity, so a subclass of blockClass does not
						// match it.
						if(b.blockClass == blockClass)
						{	TreePath path = new TreePath(n.getPath());
							tree.setSelectionPath(path);
							tree.scrollPathToVisible(path);
							return true;
						}
					}
				}
				else if(selectBlockDef(blockClass, n)) return true;
			}
		}
		return false;
	}
	
	//---------------------------------------------------------------------------
	// Добавить в текущую категорию запись об очередном блоке
	private void addBlockNode(DefaultMutableTreeNode cat, Class<? extends AFbdBlock> blockClass)
	{	try
		{	String name = (String)blockClass.getField("libName").get(null);
			String doc  = (String)blockClass.getField("libDoc").get(null);
			// On any failure the block is left out of the category and the remaining blocks are
			// still added.
			cat.add(new DefaultMutableTreeNode(new BlockDef(blockClass, name, doc)));
		}
		catch(Throwable e) { Utils.ProcessException(e, false); }
	}
	
	//---------------------------------------------------------------------------
	// Создание дерева с блоками, распределенными по категориям
	DefaultMutableTreeNode createLibrary()
	{	root = new DefaultMutableTreeNode("Библиотека блоков");
		// The order of the addBlockNode calls sets the display order. Each category is attached to
		// root before it is filled, so a category whose blocks all fail still shows up, as an
		// empty leaf.
		DefaultMutableTreeNode category = null;

		category = new DefaultMutableTreeNode("Логические");
		root.add(category);
		addBlockNode(category, Not.class);
		addBlockNode(category, And.class);
		addBlockNode(category, Or.class);
		addBlockNode(category, Xor.class);
			
		category = new DefaultMutableTreeNode("Арифметические");
		root.add(category);
		addBlockNode(category, AddF.class);
		addBlockNode(category, AddI.class);
		addBlockNode(category, SubF.class);
		addBlockNode(category, SubI.class);
		addBlockNode(category, MulF.class);
		addBlockNode(category, MulI.class);
		addBlockNode(category, DivF.class);
		addBlockNode(category, DivI.class);
		addBlockNode(category, Mod.class);
		addBlockNode(category, AverF.class);
		addBlockNode(category, AverI.class);
		addBlockNode(category, AbsF.class);
		addBlockNode(category, AbsI.class);
		addBlockNode(category, SignF.class);
		addBlockNode(category, SignI.class);
		addBlockNode(category, LimMaxF.class);
		addBlockNode(category, LimMaxI.class);
		addBlockNode(category, LimMinF.class);
		addBlockNode(category, LimMinI.class);

		category = new DefaultMutableTreeNode("Сравнение");
		root.add(category);
		addBlockNode(category, EquF.class);
		addBlockNode(category, EquI.class);
		addBlockNode(category, EquB.class);
		addBlockNode(category, NotEqF.class);
		addBlockNode(category, NotEqI.class);
		addBlockNode(category, NotEqB.class);
		addBlockNode(category, LessF.class);
		addBlockNode(category, LessI.class);
		addBlockNode(category, GreaterF.class);
		addBlockNode(category, GreaterI.class);
		addBlockNode(category, LeEqF.class);
		addBlockNode(category, LeEqI.class);
		addBlockNode(category, GrEqF.class);
		addBlockNode(category, GrEqI.class);
		addBlockNode(category, IntervF.class);
		addBlockNode(category, IntervI.class);
		addBlockNode(category, GisterF.class);
		addBlockNode(category, GisterI.class);

		category = new DefaultMutableTreeNode("Селекторы и переключатели");
		root.add(category);
		addBlockNode(category, SwiB.class);
		addBlockNode(category, SwiI.class);
		addBlockNode(category, SwiF.class);
		addBlockNode(category, SelB.class);
		addBlockNode(category, SelI.class);
		addBlockNode(category, SelF.class);

		category = new DefaultMutableTreeNode("Интерполяция");
		root.add(category);
		addBlockNode(category, LineF.class);
		addBlockNode(category, XYTable.class);

		category = new DefaultMutableTreeNode("Копирование переменных");
		root.add(category);
		addBlockNode(category, MoveF.class);
		addBlockNode(category, MoveI.class);
		addBlockNode(category, MoveB.class);
		addBlockNode(category, MovIfF.class);
		addBlockNode(category, MovIfI.class);
		addBlockNode(category, MovIfB.class);

		category = new DefaultMutableTreeNode("Преобразование типов");
		root.add(category);
		addBlockNode(category, FtoI.class);
		addBlockNode(category, ItoF.class);
		addBlockNode(category, BtoI.class);
		addBlockNode(category, ItoB.class);

		category = new DefaultMutableTreeNode("Триггеры");
		root.add(category);
		addBlockNode(category, RSt.class);
		addBlockNode(category, SRt.class);

		category = new DefaultMutableTreeNode("Счетчики");
		root.add(category);
		addBlockNode(category, CounterSimple.class);
		addBlockNode(category, Counter.class);

		category = new DefaultMutableTreeNode("Импульсы и таймеры");
		root.add(category);
		addBlockNode(category, Impulse.class);
		addBlockNode(category, Pulse.class);
		addBlockNode(category, Timer.class);
		addBlockNode(category, DelayOn.class);
		addBlockNode(category, DelayOff.class);
		addBlockNode(category, Rotate2.class);

		category = new DefaultMutableTreeNode("Регуляторы");
		root.add(category);
		addBlockNode(category, Actuator3P.class);
		addBlockNode(category, PI.class);
		addBlockNode(category, PID.class);
		addBlockNode(category, ActuatorA.class);
		addBlockNode(category, ActuatorD.class);
		
		// To add a block to the library, its class must declare static String libName and libDoc,
		// and it must be listed here under a category.
		category = new DefaultMutableTreeNode("Специальные");
		root.add(category);
		addBlockNode(category, Encode16bits.class);
		addBlockNode(category, Decode16bits.class);
		addBlockNode(category, UInt32.class);
		addBlockNode(category, AD4.class);
		
		return root;
	}
	
	//---------------------------------------------------------------------------
	// Получение выделенного элемента библиотеки
	public BlockDef getSelectedBlockDef()
	{	DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if(node != null && node.isLeaf())
		{	Object obj = node.getUserObject();
			if(obj instanceof BlockDef) return (BlockDef)obj;
		}
		return null;
	}

}
