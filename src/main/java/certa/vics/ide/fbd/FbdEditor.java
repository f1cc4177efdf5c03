/*
 * Swing editor that keeps a list of diagram pages, shows the selected page on a zoomable canvas
 * and turns all pages into program code. Edits act on the page's selectedList and on the focused
 * view, and a finished edit calls markModified and commitAction. updateProgram compiles in two
 * passes: first every item gets variables for its outputs and constants for its unlinked inputs,
 * then each page emits moves and block commands in execution order. Pastes map clipboard variables
 * through the variables editor. The inner pane handles dragging, linking and dropped items.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.ClipboardUtils;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.IdeAction;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of FBD programs: pages of blocks, variables and numbers linked pin to pin. It generates
 * the program code and keeps its pages in the program's JSON.
 */
public class FbdEditor extends IdeEditor {

  private static final long serialVersionUID = 1L;

  /**
   * Key of the pages array, used both in the program JSON and in clipboard data.
   */
  static final String JSON_PAGES = "pages";

  public final MainFrame mainFrame;
  // set by createActions, which runs from the superclass constructor
  FbdActions actions;
  /**
   * Created in the constructor before the pages panel is shown; the panel's focusChanged relies on
   * it.
   */
  PageActions pageActions;

  public final ArrayList<FbdPage> pages = new ArrayList<FbdPage>();
  /**
   * Page shown on the canvas; null after clear, until a page is selected.
   */
  FbdPage page;
  /**
   * focusedItem mirrors focusedView when that view is an item and is null otherwise; setFocus
   * keeps the two in step.
   */
  AFbdItem focusedItem;
  AFbdView focusedView;
  /**
   * Pin that was right-clicked for the connect popup; connectNumber and connectVariable act on it.
   */
  AFbdPin focusedPin;

  FbdPane pane;
  JScrollPane paneScroll;
  JPopupMenu popupEmpty;
  JPopupMenu popupItem;
  /**
   * Page point of the last popup opened on empty canvas.
   */
  int popupX, popupY;
  /**
   * Last mouse position in page pixels, with the zoom removed; defaultPoint uses it.
   */
  Point lastMouse;

  PagesModel pagesModel;
  JList<FbdPage> pagesList;
  JScrollPane pagesScroll;
  IdeUtils.BorderedPanel pnlPages;
  IdeUtils.BorderedPanel pnlBlocks;
  BlocksTree blocksTree;
  JSplitPane leftPane;
  /**
   * Canvas zoom in percent; setZoom keeps it within 30 to 300.
   */
  int zoom = 100;

  // code generation state
  private int varCounter;
  /**
   * Shared constants keyed by type and value; the map is emptied at the start of each
   * updateProgram.
   */
  private final HashMap<String, Variable> constants = new HashMap<String, Variable>();
  /**
   * Variable name map that is non-null only between pasteVars and endPaste; locateVar consults it.
   */
  private Map<String, String> pasteSubst;

  public FbdEditor(MainFrame mainFrame, JMenu menu) {
    super(menu, "Функциональная схема");
    this.mainFrame = mainFrame;

    pane = new FbdPane();
    paneScroll = new JScrollPane(pane);
    paneScroll.getViewport().setBackground(Color.WHITE);
    add(paneScroll, BorderLayout.CENTER);
    // Binds the keys of the editor actions on the canvas.
    IdeUtils.bindActions(pane, actions);

    // pages
    pnlPages = new IdeUtils.BorderedPanel(new JPanel(new BorderLayout()), "Страницы") {
      private static final long serialVersionUID = 1L;
      @Override
      protected void focusChanged() {
        pageActions.update();
      }
      @Override
      public void titleClicked() {
        pagesList.requestFocusInWindow();
      }
    };
    pagesModel = new PagesModel();
    pagesList = new JList<FbdPage>(pagesModel);
    pagesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    pagesList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        pageSelected();
      }
    });
    pagesScroll = new JScrollPane(pagesList);
    pnlPages.add(pagesScroll, BorderLayout.CENTER);
    pageActions = new PageActions(this);
    IdeUtils.bindActions(pagesList, pageActions);
    JToolBar tb = IdeUtils.newToolBar();
    tb.add(pageActions.addPage).setFocusable(false);
    tb.add(pageActions.editPage).setFocusable(false);
    tb.add(pageActions.deletePage).setFocusable(false);
    tb.add(pageActions.movePageUp).setFocusable(false);
    tb.add(pageActions.movePageDown).setFocusable(false);
    pnlPages.add(tb, BorderLayout.PAGE_START);
    final JPopupMenu popupPages = new JPopupMenu();
    popupPages.add(new JMenuItem(pageActions.addPage));
    popupPages.add(new JMenuItem(pageActions.editPage));
    popupPages.add(new JMenuItem(pageActions.deletePage));
    popupPages.addSeparator();
    popupPages.add(new JMenuItem(pageActions.movePageUp));
    popupPages.add(new JMenuItem(pageActions.movePageDown));
    popupPages.addSeparator();
    popupPages.add(new JMenuItem(pageActions.copy));
    popupPages.add(new JMenuItem(pageActions.cut));
    popupPages.add(new JMenuItem(pageActions.paste));
    pagesList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        pagesList.requestFocusInWindow();
        if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) )
          pageActions.editPage.perform(-1, -1);
        else
          showPopup(e);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }
      private void showPopup(MouseEvent e) {
        if( e.isPopupTrigger() ) {
          // A right click first selects the row under it, so the popup acts on that page.
          int i = pagesList.locationToIndex(e.getPoint());
          if( i >= 0 )
            pagesList.setSelectedIndex(i);
          pageActions.update();
          popupPages.show(pagesList, e.getX(), e.getY());
        }
      }
    });

    // blocks library
    pnlBlocks = new IdeUtils.BorderedPanel(new JPanel(new BorderLayout()), "Библиотека блоков") {
      private static final long serialVersionUID = 1L;
      @Override
      protected void focusChanged() {
        blocksTree.actions.update();
      }
      @Override
      public void titleClicked() {
        blocksTree.tree.requestFocusInWindow();
      }
    };
    blocksTree = new BlocksTree(this, true);
    pnlBlocks.add(blocksTree, BorderLayout.CENTER);

    leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlPages, pnlBlocks);
    IdeUtils.setupDivider(leftPane);
    // The pages list gets 30% of any extra height and the block library gets the rest.
    leftPane.setResizeWeight(0.3);

    buildMenu();
  }

  private void buildMenu() {
    // Menu, toolbar and canvas popups share the same action objects, so enabling or disabling an
    // action updates all of its buttons and items.
    JMenu m = new JMenu("Добавить");
    m.add(new JMenuItem(actions.addNumber));
    m.add(new JMenuItem(actions.addVariable));
    m.add(new JMenuItem(actions.addBlock));
    m.add(new JMenuItem(actions.addCommentT));
    m.add(new JMenuItem(actions.addCommentR));
    menu.add(m);
    menu.addSeparator();
    menu.add(new JMenuItem(actions.copy));
    menu.add(new JMenuItem(actions.cut));
    menu.add(new JMenuItem(actions.paste));
    menu.add(new JMenuItem(actions.delete));
    menu.add(new JMenuItem(actions.selectAll));
    menu.addSeparator();
    menu.add(new JMenuItem(actions.editProps));
    menu.add(new JMenuItem(actions.changeVar));
    menu.add(new JMenuItem(actions.editOrder));
    menu.add(new JMenuItem(actions.editComment));
    menu.add(new JMenuItem(actions.itemHelp));
    menu.addSeparator();
    menu.add(new JMenuItem(actions.moveLeft));
    menu.add(new JMenuItem(actions.moveRight));
    menu.add(new JMenuItem(actions.moveUp));
    menu.add(new JMenuItem(actions.moveDown));

    toolBar.add(actions.addPopup).setFocusable(false);
    toolBar.addSeparator();
    toolBar.add(actions.copy).setFocusable(false);
    toolBar.add(actions.cut).setFocusable(false);
    toolBar.add(actions.paste).setFocusable(false);
    toolBar.addSeparator();
    toolBar.add(actions.delete).setFocusable(false);
    toolBar.addSeparator();
    toolBar.add(actions.editProps).setFocusable(false);
    toolBar.add(actions.editOrder).setFocusable(false);
    toolBar.add(actions.itemHelp).setFocusable(false);

    popupEmpty = new JPopupMenu();
    popupEmpty.add(actions.addNumber);
    popupEmpty.add(actions.addVariable);
    popupEmpty.add(actions.addBlock);
    popupEmpty.add(actions.addCommentT);
    popupEmpty.add(actions.addCommentR);
    popupEmpty.addSeparator();
    popupEmpty.add(actions.paste);
    popupEmpty.add(actions.selectAll);

    popupItem = new JPopupMenu();
    popupItem.add(actions.editProps);
    popupItem.add(actions.changeVar);
    popupItem.add(actions.editOrder);
    popupItem.add(actions.editComment);
    popupItem.add(actions.itemHelp);
    popupItem.addSeparator();
    popupItem.add(actions.copy);
    popupItem.add(actions.cut);
    popupItem.add(actions.delete);
  }

  @Override
  protected ActionsBundle createActions() {
    // Also stores the bundle in the field; the field has no initialiser, so the value set during
    // superclass construction is kept.
    return actions = new FbdActions(this);
  }

  @Override
  public JComponent getLeftPane() {
    return leftPane;
  }

  @Override
  public void updateFocus(Component focusOwner) {
    super.updateFocus(focusOwner);
    pnlPages.updateFocus(focusOwner);
    pnlBlocks.updateFocus(focusOwner);
  }

  @Override
  public void titleClicked() {
    initFocus();
  }

  @Override
  public void initFocus() {
    pane.requestFocusInWindow();
  }

  @Override
  public int getZoom() {
    return zoom;
  }

  @Override
  public void setZoom(int zoom) {
    // Example: setZoom(500) stores 300 and setZoom(10) stores 30; the pane then recomputes its
    // size and repaints.
    this.zoom = Math.max(30, Math.min(300, zoom));
    pane.revalidate();
    pane.repaint();
  }

  // Pages

  class PagesModel extends AbstractListModel<FbdPage> {
    private static final long serialVersionUID = 1L;
    /**
     * Row count last reported to listeners, so update can fire the exact interval that was added
     * or removed.
     */
    private int size;

    @Override
    public int getSize() {
      return pages.size();
    }

    @Override
    public FbdPage getElementAt(int index) {
      return pages.get(index);
    }

    /**
     * Call after any change to pages: it fires the removed or added rows for the size change, then
     * a contents change over all rows so renamed or reordered pages repaint. Example: going from 3
     * to 5 pages fires added 3..4, then changed 0..4.
     */
    public void update() {
      int old = size;
      size = pages.size();
      if( old > size )
        fireIntervalRemoved(this, size, old - 1);
      else if( size > old )
        fireIntervalAdded(this, old, size - 1);
      if( size > 0 )
        fireContentsChanged(this, 0, size - 1);
    }
  }

  /**
   * Switches the canvas to the page selected in the list. An empty selection is ignored while the
   * current page still exists; only when that page is gone does page become null.
   */
  private void pageSelected() {
    FbdPage p = pagesList.getSelectedValue();
    if( p == page || (p == null && pages.contains(page)) )
      return;
    page = p;
    cancelMouseOperations();
    setFocus(null);
    updateTitle();
    pane.revalidate();
    pane.repaint();
    IdeAction.updateAll();
  }

  private void updateTitle() {
    setTitle("Функциональная схема" + (page != null ? ": " + page.getName() : ""));
  }

  public FbdPage currentPage() {
    return page;
  }

  /**
   * Index of the selected row, or -1 when no row is selected.
   */
  int getPageIndex() {
    return pagesList.getSelectedIndex();
  }

  int getPagesCount() {
    return pages.size();
  }

  private boolean hasPage(String name) {
    for( FbdPage p : pages )
      if( p.getName().equals(name) )
        return true;
    return false;
  }

  /**
   * The model is updated first so the row exists before it is selected. The explicit pageSelected
   * covers the case where the index is unchanged but a different page now sits there, since no
   * selection event fires then.
   */
  private void selectPage(int i) {
    pagesModel.update();
    pagesList.setSelectedIndex(i);
    pageSelected();
  }

  /**
   * Deletes the selected page; the last page is never deleted.
   */
  void deletePage() {
    FbdPage p = pagesList.getSelectedValue();
    if( p == null || pages.size() <= 1 )
      return;
    cancelMouseOperations();
    int i = pages.indexOf(p);
    pages.remove(p);
    // Selects the page that took the removed page's place, or the new last page; for example,
    // deleting index 2 of 3 pages selects index 1.
    selectPage(Math.min(i, pages.size() - 1));
    markModified();
    commitAction();
  }

  /**
   * The variables of the FBD nodes among the views, for the clipboard.
   */
  private static void saveVars(JSONObject json, List<? extends AFbdView> list) {
    ArrayList<VariableDef> vars = new ArrayList<VariableDef>();
    for( AFbdView v : list )
      if( v instanceof FbdVariable ) {
        VariableDef vd = ((FbdVariable)v).getVariable().varDef;
        // Each variable definition is written once, however many nodes use it.
        if( !vars.contains(vd) )
          vars.add(vd);
      }
    VariablesEditor.saveToJson(json, vars);
  }

  /**
   * Copies only the selected page, as a one-element pages array together with the definitions of
   * the variables its nodes use. With cut, the page is deleted only after the copy succeeds, and
   * deletePage still refuses to delete the last page.
   */
  void copyPagesToClipboard(boolean cut) {
    FbdPage p = pagesList.getSelectedValue();
    if( p == null )
      return;
    try {
      JSONObject json = new JSONObject();
      JSONArray ja = new JSONArray();
      ja.put(p.save());
      json.put(JSON_PAGES, ja);
      saveVars(json, p.items);
      ClipboardUtils.putData(json, ClipboardUtils.TYPE_FBD);
    } catch( JSONException e ) {
      Utils.ProcessException(e, false);
      return;
    }
    if( cut )
      deletePage();
  }

  /**
   * Maps unknown variables of the clipboard through the variables editor; false if cancelled.
   */
  private boolean pasteVars(JSONObject json) throws Exception {
    HashMap<String, String> subst = new HashMap<String, String>();
    if( !mainFrame.getVarsEditor().loadFromClipboard(json, false, false, subst) )
      return false;
    pasteSubst = subst;
    mainFrame.getVarsEditor().setVarMap(subst);
    return true;
  }

  /**
   * Runs after every paste attempt, whether it succeeded or failed, which is why the callers call
   * it in finally.
   */
  private void endPaste() {
    pasteSubst = null;
    mainFrame.getVarsEditor().setVarMap(null);
  }

  void pastePagesFromClipboard() {
    JSONObject json = ClipboardUtils.getData(ClipboardUtils.TYPE_FBD);
    if( json == null || !json.has(JSON_PAGES) )
      return;
    cancelMouseOperations();
    try {
      if( !pasteVars(json) )
        return;
      JSONArray ja = json.getJSONArray(JSON_PAGES);
      // Pasted pages go right after the current page; if there is no current page, indexOf gives
      // -1 and they go first.
      int i = pages.indexOf(page) + 1;
      for( int k = 0; k < ja.length(); k++ ) {
        JSONObject pj = ja.getJSONObject(k);
        // a page name is part of its blocks' jump labels, so a copy beside its original is renamed
        String name = pj.getString("name");
        // Each candidate is built from the saved name; for example, pasting page A when A and A
        // (2) exist tries A (2) and then settles on A (3).
        for( int n = 2; hasPage(name); n++ )
          name = pj.getString("name") + " (" + n + ")";
        FbdPage p = new FbdPage(this, name);
        // Offsets of 0, 0 keep the items on their saved cells.
        p.load(pj, 0, 0);
        pages.add(i + k, p);
      }
      // Selects the first pasted page.
      selectPage(i);
    } catch( Exception e ) {
      Utils.ProcessException(e, false);
      JOptionPane.showMessageDialog(mainFrame, e.getClass().getSimpleName() + ": " + e.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      endPaste();
    }
    // A cancelled variable mapping returns before reaching these lines, but an exception does not,
    // so pages added before the error are still marked and shown.
    markModified();
    commitAction();
  }

  // Selection and editing

  boolean hasSelection() {
    return page != null && !page.selectedList.isEmpty();
  }

  /**
   * Also refreshes which actions are enabled, since that depends on the focused view.
   */
  void setFocus(AFbdView v) {
    focusedView = v;
    focusedItem = v instanceof AFbdItem ? (AFbdItem)v : null;
    actions.update();
  }

  /**
   * Needs a current page.
   */
  void select(AFbdView v) {
    page.selectedList.clear();
    page.selectedList.add(v);
    setFocus(v);
  }

  void selectAll() {
    if( page == null )
      return;
    page.selectedList.clear();
    // Views are added to the selection list before items.
    page.selectedList.addAll(page.views);
    page.selectedList.addAll(page.items);
    actions.update();
    pane.repaint();
  }

  void deleteSelected() {
    if( !hasSelection() )
      return;
    // Iterates over a copy, so page.remove is free to change selectedList.
    for( AFbdView v : new ArrayList<AFbdView>(page.selectedList) )
      page.remove(v);
    setFocus(null);
    // Callers follow this with commitAction, as copyToClipboard does.
    markModified();
  }

  /**
   * Ends an edit: refreshes the variable references, the canvas and the actions.
   */
  void commitAction() {
    updateVarRefs();
    updateTitle();
    pane.revalidate();
    pane.repaint();
    IdeAction.updateAll();
  }

  void scrollToFocused() {
    if( focusedView != null ) {
      Rectangle r = new Rectangle(focusedView.pxBounds);
      // Grows the rectangle by one cell on each side to leave a margin, then scales page pixels to
      // canvas pixels. Example: at zoom 150, a view at x 100 becomes 73 after growing and 109 on
      // the canvas.
      r.grow(AFbdItem.CELL_W, AFbdItem.CELL_H);
      pane.scrollRectToVisible(new Rectangle(r.x * zoom / 100, r.y * zoom / 100,
          r.width * zoom / 100, r.height * zoom / 100));
    }
  }

  void cancelMouseOperations() {
    // Ends any drag in progress, so released does nothing for it; cells already moved during the
    // drag stay moved.
    pane.dragMode = 0;
    pane.repaint();
  }

  /**
   * Page point where new views go: the last mouse point on the canvas if it is visible, else the
   * top left corner of the visible part.
   */
  private Point defaultPoint() {
    // Converts the visible area from canvas pixels to page pixels; for example, at zoom 200 a
    // visible x of 400 is page x 200.
    Rectangle vr = pane.getVisibleRect();
    Rectangle r = new Rectangle(vr.x * 100 / zoom, vr.y * 100 / zoom,
        vr.width * 100 / zoom, vr.height * 100 / zoom);
    if( lastMouse != null && r.contains(lastMouse) )
      return new Point(lastMouse);
    // One cell in from the top left corner of the visible area.
    return new Point(r.x + AFbdItem.CELL_W, r.y + AFbdItem.CELL_H);
  }

  /**
   * Cell bounds include padding, so the padding cells count as occupied too.
   */
  private boolean overlaps(AFbdItem item) {
    for( AFbdItem it : page.items )
      if( it != item && it.cellBounds.intersects(item.cellBounds) )
        return true;
    return false;
  }

  /**
   * Moves the item down from where it is until it covers no other item.
   */
  private void placeFree(AFbdItem item) {
    int x = item.cellBounds.x;
    int y = item.cellBounds.y;
    // Tries rows below the original one at a time, up to 1000 rows; if the item is still covered
    // after that, it stays on the last row tried.
    for( int d = 0; d < 1000 && overlaps(item); d++ )
      item.setCellPos(x, y + d + 1);
  }

  /**
   * Puts a new item with its body at the page point (the default point if null).
   */
  void placeNew(AFbdItem item, Point p) {
    if( page == null || item == null )
      return;
    if( p == null )
      p = defaultPoint();
    // Converts the point to a cell and subtracts the padding so that the body starts there.
    // Example: point 100, 50 with padLeft 1 and padTop 0 gives cell 3 - 1 = 2 and 2 - 0 = 2.
    // setCellPos clamps negative results to 0.
    item.setCellPos(p.x / AFbdItem.CELL_W - item.padLeft, p.y / AFbdItem.CELL_H - item.padTop);
    placeFree(item);
    page.add(item);
    select(item);
    markModified();
    commitAction();
    scrollToFocused();
    pane.requestFocusInWindow();
  }

  void createNumber() {
    if( page == null )
      return;
    try {
      // When the dialog yields no item, placeNew returns without doing anything.
      placeNew(NumberCreateDialog.showDialog(page, paneScroll, -1, -1), null);
    } catch( Exception e ) {
      Utils.ProcessException(e, true);
    }
  }

  void createVariable() {
    if( page == null )
      return;
    try {
      placeNew(VariableCreateDialog.showDialog(page, paneScroll, -1, -1), null);
    } catch( Exception e ) {
      Utils.ProcessException(e, true);
    }
  }

  void createBlock() {
    if( page == null )
      return;
    placeNew(BlockCreateDialog.showDialog(page, paneScroll), null);
  }

  /**
   * A text comment (isText) or a frame at the page point x, y, or at the default point for -1.
   */
  void createComment(boolean isText, int x, int y) {
    if( page == null )
      return;
    // A negative coordinate asks for the default point.
    if( x < 0 || y < 0 ) {
      Point p = defaultPoint();
      x = p.x;
      y = p.y;
    }
    AFbdView v;
    if( isText ) {
      String s = TextEditDialog.showDialog("", paneScroll, -1, -1);
      // A cancelled text dialog adds nothing.
      if( s == null )
        return;
      v = new FbdCommentText(page, s, x, y);
    }
    else
      v = new FbdCommentFrame(page, x, y, 5 * AFbdItem.CELL_W, 4 * AFbdItem.CELL_H);
    page.add(v);
    select(v);
    markModified();
    commitAction();
    pane.requestFocusInWindow();
  }

  /**
   * Links out to in when the types match and a variable taking the value is writable.
   */
  boolean canLink(OutputPin out, InputPin in) {
    // Refuses a link between pins of the same item, a link between different types, and a link
    // into a variable node whose variable is not writable in FBD.
    return out.type == in.type && out.owner != in.owner
        && !(in.owner instanceof FbdVariable
            && !((FbdVariable)in.owner).getVariable().isWritableInFbd());
  }

  /**
   * Links two pins given in any order; false if they cannot be linked.
   */
  boolean connect(AFbdPin a, AFbdPin b) {
    // Normalises the pair so that a is the output and b is the input.
    if( a instanceof InputPin && b instanceof OutputPin ) {
      AFbdPin t = a;
      a = b;
      b = t;
    }
    if( !(a instanceof OutputPin && b instanceof InputPin) || !canLink((OutputPin)a, (InputPin)b) )
      return false;
    ((InputPin)b).setSource((OutputPin)a);
    markModified();
    return true;
  }

  /**
   * Places a new number or variable node beside the item of the pin, at the pin's row.
   */
  private void placeBeside(AFbdItem item, AFbdPin pin) {
    AFbdItem owner = pin.owner;
    // Aligns the new item's body row with the pin's row: the owner's body top plus the pin index,
    // minus the new item's padding. Example: owner y 4, padTop 1, pin index 2 and item padTop 0
    // give row 7. For an input the item goes just left of the owner's cells; for an output it goes
    // just right of them.
    int y = owner.cellBounds.y + owner.padTop + pin.index - item.padTop;
    int x = pin instanceof InputPin ? owner.cellBounds.x - item.cellBounds.width
        : owner.cellBounds.x + owner.cellBounds.width;
    item.setCellPos(x, y);
    placeFree(item);
    page.add(item);
    select(item);
  }

  void connectNumber() {
    if( !(focusedPin instanceof InputPin) || page == null )
      return;
    InputPin in = (InputPin)focusedPin;
    try {
      // The number takes the input's type, so the link passes canLink's type check.
      FbdNumber n = new FbdNumber(page, in.type);
      if( NumberEditDialog.showDialog(n, paneScroll, -1, -1) ) {
        placeBeside(n, in);
        connect(n.outPin, in);
      }
    } catch( Exception e ) {
      Utils.ProcessException(e, true);
    }
    // Runs even when the dialog is cancelled.
    commitAction();
  }

  void connectVariable() {
    AFbdPin pin = focusedPin;
    if( pin == null || page == null )
      return;
    // The dialog is given the pin's type.
    VariableRef r = VariableSelectDialog.showDialog(null, pin.type, paneScroll, -1, -1);
    if( r == null )
      return;
    try {
      FbdVariable v = new FbdVariable(page, r);
      // A variable fed from an output must be writable; this is checked before placing so that
      // nothing is added when it is refused. Reading a variable into an input needs no check.
      if( pin instanceof OutputPin && !canLink((OutputPin)pin, v.inPin) ) {
        JOptionPane.showMessageDialog(mainFrame, "Переменная недоступна для записи", "Ошибка",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      placeBeside(v, pin);
      // The new node's output feeds an input pin, and its input takes an output pin.
      connect(pin, pin instanceof InputPin ? v.outPin : v.inPin);
    } catch( Exception e ) {
      Utils.ProcessException(e, true);
    }
    commitAction();
  }

  // Item clipboard

  void copyToClipboard(boolean cut) {
    if( !hasSelection() )
      return;
    try {
      JSONObject json = page.save(page.selectedList);
      saveVars(json, page.selectedList);
      ClipboardUtils.putData(json, ClipboardUtils.TYPE_FBD);
    } catch( JSONException e ) {
      Utils.ProcessException(e, false);
      return;
    }
    if( cut ) {
      deleteSelected();
      commitAction();
    }
  }

  /**
   * Pastes the items at the default point, below any items they would cover.
   */
  void pasteFromClipboard() {
    JSONObject json = ClipboardUtils.getData(ClipboardUtils.TYPE_FBD);
    if( page == null || json == null || !json.has("items") )
      return;
    cancelMouseOperations();
    try {
      if( !pasteVars(json) )
        return;
      JSONArray ji = json.getJSONArray("items");
      // Shifts the group so that its top left cell lands on the default point's cell; for example,
      // a saved minimum of 10, 5 and a default point of 135, 180 give dx -5 and dy 5.
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
      for( int i = 0; i < ji.length(); i++ ) {
        minX = Math.min(minX, ji.getJSONObject(i).getInt("x"));
        minY = Math.min(minY, ji.getJSONObject(i).getInt("y"));
      }
      Point p = defaultPoint();
      // With no items the minima stay at MAX_VALUE, so the shift is set to zero rather than
      // computed from them.
      int dx = ji.length() > 0 ? p.x / AFbdItem.CELL_W - minX : 0;
      int dy = ji.length() > 0 ? p.y / AFbdItem.CELL_H - minY : 0;
      List<AFbdView> added = page.load(json, dx, dy);
      // Moves the whole pasted group down one row at a time, keeping its layout, until it covers
      // no existing item or has moved 1000 rows.
      for( int k = 0; k < 1000 && pastedOverlap(added); k++ )
        for( AFbdView v : added )
          if( v instanceof AFbdItem )
            ((AFbdItem)v).setCellPos(((AFbdItem)v).cellBounds.x, ((AFbdItem)v).cellBounds.y + 1);
      page.selectedList.clear();
      page.selectedList.addAll(added);
      // The pasted views become the selection, with no single focused view.
      setFocus(null);
    } catch( Exception e ) {
      Utils.ProcessException(e, false);
      JOptionPane.showMessageDialog(mainFrame, e.getClass().getSimpleName() + ": " + e.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    } finally {
      endPaste();
    }
    markModified();
    commitAction();
  }

  /**
   * Compares pasted items only against items already on the page, never against one another.
   */
  private boolean pastedOverlap(List<AFbdView> added) {
    for( AFbdView v : added )
      if( v instanceof AFbdItem )
        for( AFbdItem it : page.items )
          if( !added.contains(it) && it.cellBounds.intersects(((AFbdItem)v).cellBounds) )
            return true;
    return false;
  }

  /**
   * Looks a variable up by full name; while pasting, renamed arrays also rename their elements.
   */
  VariableRef locateVar(String name) {
    // Example: with a rename from A to B, "A[3]" and "A.size" become "B[3]" and "B.size". A name
    // with no bracket or .size, or with one at position 0, is looked up unchanged.
    if( pasteSubst != null ) {
      int p = name.lastIndexOf('[');
      if( p < 0 )
        p = name.lastIndexOf(".size");
      if( p > 0 ) {
        String s = pasteSubst.get(name.substring(0, p));
        if( s != null )
          name = s + name.substring(p);
      }
    }
    return mainFrame.getVarsEditor().locateVar(name);
  }

  // Variables

  public void deleteVars(ArrayList<VariableDef> vars) {
    // Iterates over a copy so that nodes can be removed from items during the loop.
    for( FbdPage p : pages )
      for( AFbdItem it : new ArrayList<AFbdItem>(p.items) )
        if( it instanceof FbdVariable && vars.contains(((FbdVariable)it).getVariable().varDef) )
          p.remove(it);
    setFocus(null);
    commitAction();
  }

  /**
   * Follows renamed or retyped variables: resizes the nodes and drops links of a wrong type.
   */
  public void updateVars() {
    for( FbdPage p : pages ) {
      for( AFbdItem it : p.items )
        if( it instanceof FbdVariable )
          ((FbdVariable)it).updatePins();
      // Runs after updatePins, so links are checked against the pins' updated types.
      p.dropBadLinks();
    }
    commitAction();
  }

  @Override
  public void updateVarList() {
    updateVars();
  }

  /**
   * Registers every variable node with its variable, as written when a block output feeds it.
   */
  void updateVarRefs() {
    // References are rebuilt from scratch each time, so nodes that have been removed drop out of
    // the variables editor.
    VariablesEditor ved = mainFrame.getVarsEditor();
    ved.clearFbdRefs();
    for( FbdPage p : pages )
      for( AFbdItem it : p.items )
        if( it instanceof FbdVariable ) {
          FbdVariable v = (FbdVariable)it;
          v.getVariable().varDef.addFbdRef(v, v.isWritten());
        }
    ved.repaint();
  }

  // Program

  @Override
  public void clear() {
    // Notifies the list model so the list empties; callers then add a page and select it.
    pages.clear();
    page = null;
    focusedItem = null;
    focusedView = null;
    focusedPin = null;
    pagesModel.update();
    pane.repaint();
  }

  @Override
  public void initNewProgram() {
    clear();
    pages.add(new FbdPage(this, "Страница 1"));
    selectPage(0);
    markSavedToDisk();
  }

  @Override
  public void loadProgram(JSONObject json, int version) throws FbdLoadError {
    clear();
    try {
      // A missing pages array loads as an empty program, which then gets one empty page.
      JSONArray ja = json != null ? json.optJSONArray(JSON_PAGES) : null;
      for( int i = 0; ja != null && i < ja.length(); i++ ) {
        JSONObject pj = ja.getJSONObject(i);
        FbdPage p = new FbdPage(this, pj.getString("name"));
        p.load(pj, 0, 0);
        pages.add(p);
      }
    } catch( JSONException e ) {
      // JSON failures are rethrown as FbdLoadError, keeping the message and the cause.
      throw new FbdLoadError("JSON error: " + e.getMessage(), e);
    }
    if( pages.isEmpty() )
      pages.add(new FbdPage(this, "Страница 1"));
    selectPage(0);
    updateVarRefs();
    markSavedToDisk();
  }

  @Override
  public void saveProps() {
  }

  public Variable allocGlobalVar(int type, double init) throws SyntaxError {
    return allocGlobalVar(type, init, false);
  }

  /**
   * State kept between cycles, in NVRAM when nvram is set, else in RAM.
   */
  public Variable allocGlobalVar(int type, double init, boolean nvram) throws SyntaxError {
    Program prg = mainFrame.program;
    // Generated names come from one counter shared with locals and constants, so within a
    // compilation every name differs, as in __g1, __t2, __c3.
    Variable v = (nvram ? prg.ExtVars : prg.RamVars).createSimpleVar("__g" + (++varCounter), type,
        false, -1);
    v.initValue = init;
    return v;
  }

  /**
   * Scratch RAM variable, such as an output that feeds no variable.
   */
  public Variable allocLocalVar(int type) throws SyntaxError {
    return mainFrame.program.RamVars.createSimpleVar("__t" + (++varCounter), type, false, -1);
  }

  /**
   * Constant of the given value; equal constants are shared.
   */
  public Variable allocNumberConst(int type, double value) throws SyntaxError {
    // Example: calling allocNumberConst(1, 0) twice returns the same variable, stored under the
    // key "1:0.0".
    String key = type + ":" + value;
    Variable v = constants.get(key);
    if( v == null ) {
      v = mainFrame.program.Constants.createSimpleVar("__c" + (++varCounter), type, false, -1);
      v.initValue = value;
      constants.put(key, v);
    }
    return v;
  }

  /**
   * Variable of a block output: the first variable node it feeds, else a scratch variable.
   */
  Variable compileOutput(OutputPin out) throws SyntaxError {
    // Searches the owner's page in item order, so when an output feeds several variable nodes, the
    // first in items receives the value directly and updateProgram copies it to the others.
    for( AFbdItem it : out.owner.page.items )
      if( it instanceof FbdVariable && ((FbdVariable)it).inPin.getSource() == out )
        return ((FbdVariable)it).getVariable().getCompiledVar();
    return allocLocalVar(out.type);
  }

  private static String movCommand(Variable src, Variable dst) {
    // Move command whose name comes from the source's type, followed by the source and destination
    // full names.
    return "Mov" + Variable.typeToUpperString(src.type) + " " + src.fullName() + " " + dst.fullName();
  }

  @Override
  public void updateProgram(JSONObject json) throws Exception {
    Program prg = mainFrame.program;
    // Resetting the counter and the constants makes generated names restart for each compilation.
    updateVarRefs();
    varCounter = 0;
    constants.clear();
    // pass one: variables of all outputs
    for( FbdPage p : pages )
      for( AFbdItem it : p.items )
        it.compileOutputVars();
    // pass two: code, page by page in execution order
    ArrayList<String> code = new ArrayList<String>();
    code.add("Main");
    for( FbdPage p : pages ) {
      // Each page's code starts with a '#' line carrying the page name.
      code.add("# " + p.getName());
      // variables fed by variables or numbers
      for( AFbdItem it : p.items )
        if( it instanceof FbdVariable ) {
          OutputPin src = ((FbdVariable)it).inPin.getSource();
          // Block outputs write their variables directly through compileOutput, so only links from
          // numbers or other variable nodes need a move; these moves come before the page's
          // blocks.
          if( src != null && !(src.owner instanceof AFbdBlock) )
            code.add(movCommand(src.getCompiledVar(), ((FbdVariable)it).getVariable().getCompiledVar()));
        }
      // Blocks are emitted in the page's blocksOrder. A block with an error stops the compilation,
      // but first its page and the block are selected and scrolled into view.
      for( AFbdBlock b : p.blocksOrder ) {
        String err = b.getError();
        if( err != null ) {
          pagesList.setSelectedValue(p, true);
          select(b);
          scrollToFocused();
          throw new SyntaxError("Страница \"" + p.getName() + "\", блок " + b.execOrder + ": " + err);
        }
        b.makeSpecificCode(code);
        // an output feeding several variables writes the first one, the others are copied
        for( OutputPin out : b.getOutputs() ) {
          boolean first = true;
          for( AFbdItem it : p.items )
            if( it instanceof FbdVariable && ((FbdVariable)it).inPin.getSource() == out ) {
              if( !first )
                code.add(movCommand(out.getCompiledVar(), ((FbdVariable)it).getVariable().getCompiledVar()));
              first = false;
            }
        }
      }
    }
    // Schedule code and archive code follow all page code and come before EndMain.
    prg.Schedules.compileCode(code, allocNumberConst(1, 1), prg);
    prg.archive.compileCode(code, allocNumberConst(1, 0), prg);
    code.add("EndMain");
    prg.loadCode(code.toArray(new String[0]));
    // Pages are written to the JSON only when a target object is given; the code is loaded in
    // either case.
    if( json != null ) {
      JSONArray ja = new JSONArray();
      for( FbdPage p : pages )
        ja.put(p.save());
      json.put(JSON_PAGES, ja);
    }
  }

  // Drag and drop

  /**
   * A new item dragged onto the canvas from the block library or the variables table.
   */
  public static class AddingItem implements Transferable {
    /**
     * A JVM-local object flavor, so the item object itself is passed within this process.
     */
    public static final DataFlavor FLAVOR = createFlavor();
    public final AFbdItem item;

    public AddingItem(AFbdItem item) {
      this.item = item;
    }

    private static DataFlavor createFlavor() {
      try {
        return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class="
            + AddingItem.class.getName());
      } catch( ClassNotFoundException e ) {
        throw new Error(e);
      }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] {FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if( !FLAVOR.equals(flavor) )
        throw new UnsupportedFlavorException(flavor);
      // Returns itself; the receiver reads item from it.
      return this;
    }
  }

  // Canvas

  static final int DRAG_MOVE = 1, DRAG_BAND = 2, DRAG_LINK = 3, DRAG_RESIZE = 4;

  class FbdPane extends JComponent implements Scrollable {
    private static final long serialVersionUID = 1L;

    /**
     * One of the DRAG_ constants, or 0 when no drag is in progress.
     */
    int dragMode;
    /**
     * Page points of the press and of the latest drag position.
     */
    Point pressPt, curPt;
    AFbdPin linkPin;
    /**
     * Cells the selection has actually moved since the press, kept apart from the wanted offset so
     * that a refused step is retried on the next drag event.
     */
    int movedX, movedY;
    boolean moved;
    /**
     * Start locations of the selected non-item views; these follow the mouse in pixels, while
     * items move by cells.
     */
    final HashMap<AFbdView, Point> viewStart = new HashMap<AFbdView, Point>();

    FbdPane() {
      setFocusable(true);
      setOpaque(true);
      MouseAdapter ma = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          pressed(e);
        }
        @Override
        public void mouseDragged(MouseEvent e) {
          dragged(e);
        }
        @Override
        public void mouseReleased(MouseEvent e) {
          released(e);
        }
        @Override
        public void mouseMoved(MouseEvent e) {
          lastMouse = toPage(e.getPoint());
        }
      };
      addMouseListener(ma);
      addMouseMotionListener(ma);
      setTransferHandler(new TransferHandler() {
        private static final long serialVersionUID = 1L;
        @Override
        public boolean canImport(TransferSupport s) {
          // Imports are accepted only while a page is shown and the data offers the AddingItem
          // flavor.
          return page != null && s.isDataFlavorSupported(AddingItem.FLAVOR);
        }
        @Override
        public boolean importData(TransferSupport s) {
          if( !canImport(s) )
            return false;
          try {
            AddingItem ai = (AddingItem)s.getTransferable().getTransferData(AddingItem.FLAVOR);
            if( ai.item == null )
              return false;
            // A drop places the item at the drop point converted to page pixels; a non-drop import
            // uses the default point.
            placeNew(ai.item, s.isDrop() ? toPage(s.getDropLocation().getDropPoint()) : null);
            return true;
          } catch( Exception e ) {
            Utils.ProcessException(e, false);
            return false;
          }
        }
      });
    }

    Point toPage(Point p) {
      // Example: at zoom 200, canvas point 300, 100 is page point 150, 50.
      return new Point(p.x * 100 / zoom, p.y * 100 / zoom);
    }

    AFbdPin findPin(Point p) {
      if( page == null )
        return null;
      // Later items are tested first, matching the paint order in which they lie on top.
      for( int i = page.items.size() - 1; i >= 0; i-- ) {
        AFbdItem it = page.items.get(i);
        for( InputPin in : it.getInputs() ) {
          Point q = in.getPoint();
          // The input hit zone runs from 3 pixels left of the pin point to the end of the stub,
          // within 4 pixels vertically; the output zone mirrors it.
          if( p.x >= q.x - 3 && p.x <= q.x + AFbdItem.STUB && Math.abs(p.y - q.y) <= 4 )
            return in;
        }
        for( OutputPin out : it.getOutputs() ) {
          Point q = out.getPoint();
          if( p.x >= q.x - AFbdItem.STUB && p.x <= q.x + 3 && Math.abs(p.y - q.y) <= 4 )
            return out;
        }
      }
      return null;
    }

    AFbdView findView(Point p) {
      if( page == null )
        return null;
      for( int i = page.items.size() - 1; i >= 0; i-- )
        if( page.items.get(i).hit(p) )
          return page.items.get(i);
      // Text comments are tested before frames, so text lying inside a frame stays clickable.
      for( int i = page.views.size() - 1; i >= 0; i-- )
        if( page.views.get(i) instanceof FbdCommentText && page.views.get(i).hit(p) )
          return page.views.get(i);
      for( int i = page.views.size() - 1; i >= 0; i-- )
        if( page.views.get(i).hit(p) )
          return page.views.get(i);
      return null;
    }

    private boolean popup(MouseEvent e, Point p) {
      if( !e.isPopupTrigger() || page == null )
        return false;
      dragMode = 0;
      AFbdPin pin = findPin(p);
      if( pin != null ) {
        focusedPin = pin;
        JPopupMenu m = new JPopupMenu("Подключить");
        if( pin instanceof InputPin )
          m.add(actions.connectNum);
        m.add(actions.connectVar);
        m.show(this, e.getX(), e.getY());
        return true;
      }
      AFbdView v = findView(p);
      if( v != null ) {
        // Keeps a multiple selection when the clicked view is already part of it.
        if( !page.selectedList.contains(v) )
          select(v);
        setFocus(v);
        repaint();
        popupItem.show(this, e.getX(), e.getY());
      }
      else {
        // Remembers the page point for actions started from the empty-canvas popup.
        popupX = p.x;
        popupY = p.y;
        popupEmpty.show(this, e.getX(), e.getY());
      }
      return true;
    }

    void pressed(MouseEvent e) {
      requestFocusInWindow();
      Point p = toPage(e.getPoint());
      lastMouse = p;
      if( popup(e, p) || !SwingUtilities.isLeftMouseButton(e) || page == null )
        return;
      pressPt = curPt = p;
      AFbdPin pin = findPin(p);
      // A single click on a pin starts a link drag; a double click there falls through to the view
      // underneath.
      if( pin != null && e.getClickCount() == 1 ) {
        dragMode = DRAG_LINK;
        linkPin = pin;
        return;
      }
      AFbdView v = findView(p);
      // Ctrl and Shift both toggle selection.
      boolean ctrl = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
      if( v == null ) {
        // A press on empty space starts a band selection; without a modifier it also clears the
        // selection.
        if( !ctrl )
          page.selectedList.clear();
        setFocus(null);
        dragMode = DRAG_BAND;
        repaint();
        return;
      }
      if( e.getClickCount() == 2 ) {
        select(v);
        repaint();
        doubleClick(e);
        return;
      }
      if( ctrl ) {
        if( !page.selectedList.remove(v) )
          page.selectedList.add(v);
        setFocus(v);
        repaint();
        return;
      }
      // Pressing an unselected view makes it the only selection; pressing a selected view keeps
      // the group so it can be dragged together.
      if( !page.selectedList.contains(v) ) {
        page.selectedList.clear();
        page.selectedList.add(v);
      }
      setFocus(v);
      if( v instanceof FbdCommentFrame && ((FbdCommentFrame)v).hitCorner(p) )
        dragMode = DRAG_RESIZE;
      else {
        dragMode = DRAG_MOVE;
        movedX = movedY = 0;
        viewStart.clear();
        // Only non-item views record start points; items move through pushes instead.
        for( AFbdView sv : page.selectedList )
          if( !(sv instanceof AFbdItem) )
            viewStart.put(sv, sv.pxBounds.getLocation());
      }
      moved = false;
      repaint();
    }

    private void doubleClick(MouseEvent e) {
      dragMode = 0;
      // the clicked view has the focus, so the actions' own checks pick the edit
      if( actions.editComment.canExec() )
        actions.editComment.perform(paneScroll, e.getXOnScreen(), e.getYOnScreen());
      else if( actions.editProps.canExec() )
        actions.editProps.perform(paneScroll, -1, -1);
      else if( actions.editOrder.canExec() )
        actions.editOrder.perform(-1, -1);
    }

    /**
     * Moves the selected items one cell, all or none.
     */
    private boolean moveItems(boolean onX, boolean incr) {
      // The first pass only checks, so either every selected item moves or none does. byUser makes
      // each push skip the other selected items, which move by their own calls.
      for( AFbdView v : page.selectedList )
        if( v instanceof AFbdItem
            && !(onX ? ((AFbdItem)v).pushX(incr, true, true) : ((AFbdItem)v).pushY(incr, true, true)) )
          return false;
      for( AFbdView v : page.selectedList )
        if( v instanceof AFbdItem ) {
          if( onX )
            ((AFbdItem)v).pushX(incr, true, false);
          else
            ((AFbdItem)v).pushY(incr, true, false);
        }
      moved = true;
      return true;
    }

    void dragged(MouseEvent e) {
      if( dragMode == 0 || page == null )
        return;
      Point p = toPage(e.getPoint());
      curPt = p;
      if( dragMode == DRAG_MOVE ) {
        // floorDiv rounds toward negative infinity; at cell width 27, a drag of 30 or 53 pixels
        // gives 1 cell, and a drag of -1 pixel gives -1 cell.
        int dx = Math.floorDiv(p.x - pressPt.x, AFbdItem.CELL_W);
        int dy = Math.floorDiv(p.y - pressPt.y, AFbdItem.CELL_H);
        // Steps one cell at a time toward the target; a refused step ends the loop and leaves
        // movedX behind, so later drag events try again.
        while( movedX != dx && moveItems(true, dx > movedX) )
          movedX += dx > movedX ? 1 : -1;
        while( movedY != dy && moveItems(false, dy > movedY) )
          movedY += dy > movedY ? 1 : -1;
        for( Map.Entry<AFbdView, Point> en : viewStart.entrySet() ) {
          // Views follow the mouse in pixels and are kept at coordinates of at least 1.
          en.getKey().pxBounds.setLocation(Math.max(1, en.getValue().x + p.x - pressPt.x),
              Math.max(1, en.getValue().y + p.y - pressPt.y));
          moved = true;
        }
      }
      else if( dragMode == DRAG_RESIZE ) {
        Rectangle r = focusedView.pxBounds;
        // Frames keep a minimum size of 20 by 20 pixels.
        r.setSize(Math.max(20, p.x - r.x), Math.max(20, p.y - r.y));
        moved = true;
      }
      // Scrolls with the mouse; revalidate lets the canvas grow as views move past its edge.
      scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
      revalidate();
      repaint();
    }

    void released(MouseEvent e) {
      Point p = toPage(e.getPoint());
      if( popup(e, p) || page == null )
        return;
      int mode = dragMode;
      dragMode = 0;
      if( mode == DRAG_MOVE || mode == DRAG_RESIZE ) {
        // A click without movement marks nothing.
        if( moved ) {
          markModified();
          commitAction();
        }
      }
      else if( mode == DRAG_BAND ) {
        Rectangle r = new Rectangle(pressPt);
        r.add(p);
        // A band no larger than 2 pixels in both directions adds nothing to the selection.
        if( r.width > 2 || r.height > 2 ) {
          for( AFbdItem it : page.items )
            if( r.intersects(it.pxBounds) && !page.selectedList.contains(it) )
              page.selectedList.add(it);
          for( AFbdView v : page.views )
            if( (v instanceof FbdCommentText ? r.intersects(v.pxBounds) : r.contains(v.pxBounds))
                && !page.selectedList.contains(v) )
              page.selectedList.add(v);
        }
        actions.update();
      }
      else if( mode == DRAG_LINK ) {
        AFbdPin target = findPin(p);
        if( target != null && target != linkPin ) {
          if( connect(linkPin, target) )
            commitAction();
        }
        else if( target == null && linkPin instanceof InputPin && ((InputPin)linkPin).getSource() != null ) {
          // an input dragged off to empty space loses its link
          ((InputPin)linkPin).setSource(null);
          markModified();
          commitAction();
        }
      }
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
      Graphics2D g = (Graphics2D)g0.create();
      try {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        if( page == null )
          return;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(zoom / 100.0, zoom / 100.0);
        // Frames are painted first, then links, then items, then the other views on top; hit
        // testing searches in roughly the reverse order.
        for( AFbdView v : page.views )
          if( v instanceof FbdCommentFrame )
            v.paint(g, page.selectedList.contains(v));
        for( AFbdItem it : page.items )
          it.paintLinks(g);
        for( AFbdItem it : page.items )
          it.paint(g, page.selectedList.contains(it));
        for( AFbdView v : page.views )
          if( !(v instanceof FbdCommentFrame) )
            v.paint(g, page.selectedList.contains(v));
        // The dashed focus box is drawn only while the canvas holds keyboard focus.
        if( focusedView != null && isFocusOwner() ) {
          g.setColor(Color.GRAY);
          g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
              new float[] {2, 2}, 0));
          Rectangle r = focusedView.pxBounds;
          g.drawRect(r.x - 4, r.y - 4, r.width + 8, r.height + 8);
          g.setStroke(new BasicStroke(1));
        }
        if( dragMode == DRAG_BAND ) {
          Rectangle r = new Rectangle(pressPt);
          r.add(curPt);
          g.setColor(new Color(0x3070FF));
          g.draw(r);
        }
        else if( dragMode == DRAG_LINK ) {
          Point q = linkPin.getPoint();
          g.setColor(AFbdPin.typeColor(linkPin.type));
          g.drawLine(q.x, q.y, curPt.x, curPt.y);
        }
      } finally {
        g.dispose();
      }
    }

    @Override
    public Dimension getPreferredSize() {
      int w = 0, h = 0;
      if( page != null ) {
        for( AFbdItem it : page.items ) {
          w = Math.max(w, it.pxBounds.x + it.pxBounds.width);
          h = Math.max(h, it.pxBounds.y + it.pxBounds.height);
        }
        for( AFbdView v : page.views ) {
          w = Math.max(w, v.pxBounds.x + v.pxBounds.width);
          h = Math.max(h, v.pxBounds.y + v.pxBounds.height);
        }
      }
      // Adds 300 page pixels of room beyond the furthest view, then scales by the zoom.
      return new Dimension((w + 300) * zoom / 100, (h + 300) * zoom / 100);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return AFbdItem.CELL_H;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // The canvas stretches to the viewport only while the viewport is larger; otherwise it
      // scrolls.
      return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
  }

}
