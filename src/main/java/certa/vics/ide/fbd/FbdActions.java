/*
 * Binds the function block diagram editor's commands (delete, select, help, property and order
 * editing, clipboard, moving, adding and connecting items) to Swing actions with labels, icons and
 * keyboard shortcuts. Each command is a non-static inner subclass of IdeAction that reaches the
 * shared editor through the enclosing instance, so all of them act on the same page, focus and
 * selection. canExec decides from the editor's focused item or selection whether a command
 * applies, and actionPerformed hands the work to editor methods or dialogs. Most commands that
 * change the page then call commitAction.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class FbdActions extends ActionsBundle {

  /**
   * Shared by every inner action, which reads it only when canExec or actionPerformed runs, never
   * at construction.
   */
  final FbdEditor editor;

  public FbdActions( FbdEditor editor ) {
    super( editor );
    // Java runs the field initializers below after super returns but before this assignment, so
    // every action is built while editor is still null; an action constructor that read editor
    // would fail.
    this.editor = editor;
  }
  
  // Общие действия

  public class Delete extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public Delete( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      // Enabled only while something is selected, and the same test guards cut, copy and the four
      // move commands.
      return editor.hasSelection();
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
      // The selection is removed first and commitAction runs only afterwards, so the commit sees
      // the page without the deleted elements.
      editor.deleteSelected();
      editor.commitAction();
    }

  }
  public final Action delete =
      new Delete( this, "Удалить", "delete.png", "Удалить выделенные элементы", 0, KeyStroke.getKeyStroke( "DELETE" ) );

  public class SelectAll extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public SelectAll( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      // Always enabled, even on an empty page; the editor decides what selecting all means there.
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      editor.selectAll();
    }
    
  }
  public final Action selectAll = 
      new SelectAll( this, "Выделить всё", null, "Выделить все элементы на странице", 0, KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.CTRL_MASK ) );
  
  public class ItemHelp extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public ItemHelp( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      // Help applies only to a focused block or variable; numbers, comments and an empty focus
      // leave the command disabled.
      return editor.focusedItem instanceof AFbdBlock || editor.focusedItem instanceof FbdVariable;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      if ( editor.focusedItem instanceof AFbdBlock ) {
        AFbdBlock b = (AFbdBlock)editor.focusedItem;
        // Help is looked up by the block's runtime class, so every instance of one block type
        // shows the same page, owned by the scroll pane.
        BlockCreateDialog.showHelpDialog( b.getClass(), editor.paneScroll );
      }
      else
      if ( editor.focusedItem instanceof FbdVariable ) {
        // A variable has no page of its own here; the main frame's general variables help action
        // is run directly, with a null event.
        MainFrame.instance.actions.varsHelp.actionPerformed( null );
      }
    }
    
  }
  public final Action itemHelp = 
      new ItemHelp( this, "Справка", "item_help.png", "Описание выделенного элемента", 0, KeyStroke.getKeyStroke( "F1" ) );

  public class UndoRedo extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public UndoRedo( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean redo ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return false;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      
    }
    
  }
  
  public class EditProps extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public EditProps( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    /**
     * Opens the editor that fits the focused item's type, and the first matching instanceof branch
     * wins; with no focused item nothing happens.
     */
    public void perform( Component dlgOwner, int screenX, int screenY ) {
      AFbdItem item = editor.focusedItem;
      if ( item == null )
        return;
      Point p = new Point( item.pxBounds.x, item.pxBounds.y );
      // pxBounds are in pane coordinates, so the item's top left corner is converted to screen
      // coordinates and the dialog opens at the item, not at the mouse.
      SwingUtilities.convertPointToScreen( p, editor.pane );
      if ( item instanceof ADynInputsOperation ) {
        InputsEditDialog.showDialog( (ADynInputsOperation)item, dlgOwner, p.x, p.y );
        // Commits after the inputs dialog returns, whether or not the user changed anything in it.
        editor.commitAction();
      }
      else
      if ( item instanceof FbdNumber ) {
        NumberEditDialog.showDialog( (FbdNumber)item, dlgOwner, p.x, p.y );
        editor.commitAction();
      }
      else
      if ( item instanceof FbdVariable ) {
        VariableRef vr = ((FbdVariable)item).getVariable();
        // A variable item without a bound variable does nothing; otherwise editing moves to the
        // main frame's variables editor and no commit is made here.
        if ( vr != null )
          MainFrame.instance.getVarsEditor().selectAndEditVar( vr.varDef );
      }
    }

    @Override
    public boolean canExec() {
      AFbdItem item = editor.focusedItem;
      // Must stay in step with the branches of perform, or the command would be enabled for an
      // item that perform ignores.
      return item instanceof ADynInputsOperation
          || item instanceof FbdNumber
          || item instanceof FbdVariable;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // From a menu or the Enter key the scroll pane owns the dialog, and -1 is passed for both
      // screen coordinates.
      perform( editor.paneScroll, -1, -1 );
    }
    
  }
  public final EditProps editProps =
      new EditProps( this, "Свойства", "props.png", "Редактировать свойства выбранного элемента", 0, KeyStroke.getKeyStroke( "ENTER" ) );
  
  public class ChangeVar extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public ChangeVar( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      AFbdItem item = editor.focusedItem;
      return item instanceof FbdVariable;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      AFbdItem item = editor.focusedItem;
      if ( item == null )
        return;
      Point p = new Point( item.pxBounds.x, item.pxBounds.y );
      SwingUtilities.convertPointToScreen( p, editor.pane );
      if ( item instanceof FbdVariable ) {
        // Only a variable item opens the selection dialog, placed at the item's screen position as
        // computed above; the commit follows the dialog.
        VariableSelectDialog.showDialog( (FbdVariable)item, 0, editor.paneScroll, p.x, p.y );
        editor.commitAction();
      }
    }
    
  }
  /**
   * Has no keyboard shortcut and is reached only through menus.
   */
  public final ChangeVar changeVar = 
      new ChangeVar( this, "Выбрать переменную", "editor_vars.png", "Заменить эту переменную на другую", 0, null );
  
  public class EditOrder extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public EditOrder( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    /**
     * Only a focused block opens the order dialog, anchored at the block's screen position, and a
     * commit follows; any other focus does nothing.
     */
    public void perform( int x, int y ) {
      AFbdItem item = editor.focusedItem;
      if ( item instanceof AFbdBlock ) {
        AFbdBlock b = (AFbdBlock)item;
        Point p = new Point( b.pxBounds.x, b.pxBounds.y );
        SwingUtilities.convertPointToScreen( p, editor.pane );
        OrderEditDialog.showDialog( b, editor.paneScroll, p.x, p.y );
        editor.commitAction();
      }
    }

    @Override
    public boolean canExec() {
      return editor.focusedItem instanceof AFbdBlock;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      perform( -1, -1 );
    }
    
  }
  /**
   * Space edits the focused block's order number.
   */
  public final EditOrder editOrder = 
      new EditOrder( this, "Порядковый номер", "order.png", "Изменить порядковый номер блока", 0, KeyStroke.getKeyStroke( "SPACE" ) );
  
  public class Copy extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    /**
     * Lets one class serve both Copy and Cut, and the flag is passed straight to copyToClipboard.
     */
    final boolean cut;
    
    public Copy( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean cut ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
      this.cut = cut;
    }

    @Override
    public boolean canExec() {
      return editor.hasSelection();
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      editor.copyToClipboard( cut );
    }
    
  }
  /**
   * Copy and cut are two instances of the same class that differ only in the cut flag.
   */
  public final Action copy = 
      new Copy( this, "Копировать", "copy.png", "Копировать в буфер обмена", 0, KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.CTRL_MASK ), false );
  public final Action cut = 
      new Copy( this, "Вырезать", "cut.png", "Вырезать в буфер обмена", 0, KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.CTRL_MASK ), true );
  
  public class Paste extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public Paste( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      // Always enabled; whether the clipboard holds anything usable is left to pasteFromClipboard.
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      editor.pasteFromClipboard();
    }
    
  }
  public final Action paste = 
      new Paste( this, "Вставить", "paste.png", "Вставить из буфера обмена", 0, KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_MASK ) );

  public class Move extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    /**
     * Selects the axis: true moves along X, false along Y.
     */
    private final boolean onX;
    /**
     * Selects the direction: true moves right or down, false left or up.
     */
    private final boolean incr;

    public Move( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean onX, boolean incr ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
      this.onX  = onX;
      this.incr = incr;
    }

    @Override
    public boolean canExec() {
      return editor.hasSelection();
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // The move runs in two passes so that the selection moves as a whole or not at all.
      if ( editor.hasSelection() ) {
        // Сначала проверяем, что все элементы можно сдвинуть
        for ( AFbdView view: editor.page.selectedList ) {
          if ( view instanceof AFbdItem )
            if ( onX ) {
              // Any false from the checking pass returns before the second loop runs, so none of
              // the selected views is moved.
              if ( !((AFbdItem)view).pushX( incr, true, true ) )
                return;
            }
            else {
              if ( !((AFbdItem)view).pushY( incr, true, true ) )
                return;
            }
        }
        // The second pass passes false as the last argument to pushX and pushY; views that are not
        // items, such as comments, are shifted directly.
        for ( AFbdView view: editor.page.selectedList ) {
          if ( view instanceof AFbdItem )
            if ( onX )
              ((AFbdItem)view).pushX( incr, true, false );
            else
              ((AFbdItem)view).pushY( incr, true, false );
          else {
            // Передвигаем просто элемент
            if ( onX ) {
              // Non-item views step by 27 pixels and are clamped at 1, so x=40 moved left gives
              // 13, while x=10 gives -17 and is clamped to 1.
              view.pxBounds.x += (incr? 1: -1)*27;
              view.pxBounds.x = Math.max( 1, view.pxBounds.x );
            }
            else {
              view.pxBounds.y += (incr? 1: -1)*27;
              view.pxBounds.y = Math.max( 1, view.pxBounds.y );
            }
            // Only direct shifts mark the page modified here; items are moved only through pushX
            // and pushY.
            editor.markModified();
          }
        }
        // Установка прокрутки по фокусу
        editor.scrollToFocused();
        // The view scrolls to the focused element before the commit, so the moved focus stays
        // visible.
        editor.commitAction();
      }
    }
    
  }
  /**
   * Ctrl with an arrow key moves the selection; the two booleans are the axis and the direction.
   */
  public final Action moveRight = 
      new Move( this, "Вправо", "right.png", "Переместить вправо", 0, KeyStroke.getKeyStroke( "control RIGHT" ), true, true );
  public final Action moveLeft =
      new Move( this, "Влево", "left.png", "Переместить влево", 0, KeyStroke.getKeyStroke( "control LEFT" ), true, false );
  public final Action moveDown = 
      new Move( this, "Вниз", "down.png", "Переместить вниз", 0, KeyStroke.getKeyStroke( "control DOWN" ), false, true );
  public final Action moveUp = 
      new Move( this, "Вверх", "up.png", "Переместить вверх", 0, KeyStroke.getKeyStroke( "control UP" ), false, false );
  
  
  // Добавление/подключение
  
  public class AddNumber extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public AddNumber( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // Always enabled; placement and any dialog belong to createNumber.
      editor.createNumber();
    }
    
  }
  /**
   * The add commands use bare letter keys without modifiers, so V here differs from Ctrl+V for
   * paste.
   */
  public final Action addNumber = 
      new AddNumber( this, "Число", null, "Вставить число", 0, KeyStroke.getKeyStroke( KeyEvent.VK_N, 0 ) );
  
  public class AddVariable extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public AddVariable( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      editor.createVariable();
    }
    
  }
  public final Action addVariable = 
      new AddVariable( this, "Переменная", null, "Вставить переменную", 0, KeyStroke.getKeyStroke( KeyEvent.VK_V, 0 ) );
  
  public class AddBlock extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public AddBlock( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      editor.createBlock();
    }
    
  }
  public final Action addBlock = 
      new AddBlock( this, "Блок", null, "Вставить блок", 0, KeyStroke.getKeyStroke( KeyEvent.VK_B, 0 ) );
  
  public class AddComment extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    /**
     * True adds a text comment, false a rectangular frame; the flag goes straight to
     * createComment.
     */
    private final boolean isText;
    
    public AddComment( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean isText ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
      this.isText = isText;
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // -1 is passed for both coordinates unless the event came from the empty-area popup menu.
      int x = -1;
      int y = -1;
      // При вызове из контекстного меню пустого места создаём комментарий в точке вызова меню
      if ( e != null && e.getSource() instanceof JMenuItem
         && ((JMenuItem)e.getSource()).getParent() == editor.popupEmpty
          ) {
        // Uses the position the editor stored when it opened that popup.
        x = editor.popupX;
        y = editor.popupY;
      }
      editor.createComment( isText, x, y );
    }
    
  }
  /**
   * T inserts a text comment and F a frame; both share this class and differ only in isText.
   */
  public final Action addCommentT = 
      new AddComment( this, "Текст", null, "Вставить текстовый комментарий", 0, KeyStroke.getKeyStroke( KeyEvent.VK_T, 0 ), true );
  public final Action addCommentR = 
      new AddComment( this, "Рамка", null, "Вставить прямоугольную рамку", 0, KeyStroke.getKeyStroke( KeyEvent.VK_F, 0 ), false );

  public class AddPopup extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    /**
     * Each AddPopup owns one menu, filled once in the constructor and reused on every call.
     */
    private final JPopupMenu popup = new JPopupMenu();
    
    public AddPopup( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
      // These fields are declared above addPopup, so they are already set when this constructor
      // runs; declaring addPopup earlier would make them still null here.
      popup.add( addNumber );
      popup.add( addVariable );
      popup.add( addBlock );
      popup.add( addCommentT );
      popup.add( addCommentR );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      if ( e != null && e.getSource() instanceof Component ) {
        Component c = (Component)e.getSource();
        // The menu opens at the bottom left corner of the button that fired the event; with a null
        // event or a source that is not a Component nothing is shown.
        popup.show( c, 0, c.getHeight() );
      }
    }
    
  }
  /**
   * No shortcut, and its only behaviour is to open the menu of add commands.
   */
  public final Action addPopup = new AddPopup( this, "Добавить", "add_item.png", "Добавить новый элемент программы", 0, null );
  
  public class EditComment extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public EditComment( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    public void perform( Component dlgOwner, int screenX, int screenY ) {
      // Only a focused text comment can be edited; frames and other views are ignored.
      if ( editor.focusedView instanceof FbdCommentText ) {
        FbdCommentText ct = (FbdCommentText)editor.focusedView;
        String s = TextEditDialog.showDialog( ct.getText(), dlgOwner, screenX, screenY );
        // A null result keeps the old text, and commitAction runs after the dialog in either case.
        if ( s != null )
          ct.setText( s );
        editor.commitAction();
      }
    }
    
    @Override
    public boolean canExec() {
      return editor.focusedView instanceof FbdCommentText;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      perform( editor.paneScroll, -1, -1 );
    }
    
  }
  /**
   * Has no shortcut and is reached only through menus.
   */
  public final EditComment editComment = new EditComment( this, "Изменить", null, "Редактировать текст", 0, null );

  public class ConnectNum extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public ConnectNum( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // Always enabled; deciding what the number is attached to belongs to connectNumber.
      editor.connectNumber();
    }
    
  }
  /**
   * The connect commands reuse the add labels "Число" and "Переменная" but have no shortcuts, so
   * they are reached only through menus.
   */
  public final Action connectNum = 
      new ConnectNum( this, "Число", null, "Подключить число", 0, null );

  public class ConnectVar extends IdeAction {
    private static final long serialVersionUID = 1L;
    
    public ConnectVar( ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator ) {
      super( bundle, text, image, desc, mnemonic, accelerator );
    }

    @Override
    public boolean canExec() {
      return true;
    }
    
    @Override
    public void actionPerformed( ActionEvent e ) {
      // Always enabled, and the choice of where the variable is attached belongs to
      // connectVariable.
      editor.connectVariable();
    }
    
  }
  public final Action connectVar = 
      new ConnectVar( this, "Переменная", null, "Подключить переменную", 0, null );
  
}
