package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item with pins placed on the page grid: a block, a variable or a number.
 */
public abstract class AFbdItem extends AFbdView {

  /** Grid cell width and height in page pixels */
  public static final int CELL_W = 27;
  public static final int CELL_H = 18;
  /** Length of a pin stub outside the body */
  public static final int STUB = 8;

  /** Bounds in grid cells, padding included */
  public final Rectangle cellBounds = new Rectangle();
  /** Free cells left of and above the body */
  public int padLeft = 1;
  public int padTop = 0;

  public AFbdItem(FbdPage page, JSONObject json) throws JSONException {
    super(page);
    if( json != null ) {
      cellBounds.x = json.getInt("x");
      cellBounds.y = json.getInt("y");
    }
  }

  public abstract List<InputPin> getInputs();

  public abstract List<OutputPin> getOutputs();

  /** Body width in cells */
  protected abstract int getCellWidth();

  /** Body height in rows: one row per pin index */
  protected int getRows() {
    int rows = 1;
    for( AFbdPin p : getInputs() )
      rows = Math.max(rows, p.index + 1);
    for( AFbdPin p : getOutputs() )
      rows = Math.max(rows, p.index + 1);
    return rows;
  }

  /**
   * Recomputes the size in cells from the contents and pxBounds (the body) from the cells.
   */
  public void updateBounds() {
    cellBounds.width = padLeft + getCellWidth();
    cellBounds.height = padTop + getRows();
    pxBounds.setBounds((cellBounds.x + padLeft) * CELL_W, (cellBounds.y + padTop) * CELL_H,
        (cellBounds.width - padLeft) * CELL_W, (cellBounds.height - padTop) * CELL_H);
  }

  int pinY(int index) {
    return pxBounds.y + index * CELL_H + CELL_H / 2;
  }

  public void setCellPos(int x, int y) {
    cellBounds.x = Math.max(0, x);
    cellBounds.y = Math.max(0, y);
    updateBounds();
  }

  // Moving

  /**
   * Moves the item one cell right (incr) or left. Items in the way are pushed along; a move past
   * the page edge is refused. byUser leaves the selected items to their own moves.
   */
  public boolean pushX(boolean incr, boolean byUser, boolean checkOnly) {
    return push(incr ? 1 : -1, 0, byUser, checkOnly);
  }

  public boolean pushY(boolean incr, boolean byUser, boolean checkOnly) {
    return push(0, incr ? 1 : -1, byUser, checkOnly);
  }

  private boolean push(int dx, int dy, boolean byUser, boolean checkOnly) {
    if( !canPush(dx, dy, byUser, new HashSet<AFbdItem>()) )
      return false;
    if( !checkOnly ) {
      doPush(dx, dy, byUser);
      markModified();
    }
    return true;
  }

  private boolean isPushed(AFbdItem it, Rectangle from, Rectangle to, boolean byUser) {
    return it != this && !(byUser && page.selectedList.contains(it))
        && it.cellBounds.intersects(to) && !it.cellBounds.intersects(from);
  }

  private boolean canPush(int dx, int dy, boolean byUser, Set<AFbdItem> visited) {
    if( !visited.add(this) )
      return true;
    Rectangle r = new Rectangle(cellBounds);
    r.translate(dx, dy);
    if( r.x < 0 || r.y < 0 )
      return false;
    if( page != null )
      for( AFbdItem it : page.items )
        if( isPushed(it, cellBounds, r, byUser) && !it.canPush(dx, dy, byUser, visited) )
          return false;
    return true;
  }

  private void doPush(int dx, int dy, boolean byUser) {
    Rectangle old = new Rectangle(cellBounds);
    cellBounds.translate(dx, dy);
    updateBounds();
    if( page != null )
      for( AFbdItem it : new ArrayList<AFbdItem>(page.items) )
        if( isPushed(it, old, cellBounds, byUser) )
          it.doPush(dx, dy, byUser);
  }

  // Compiling

  /**
   * Pass one of code generation: gives every output its variable and every unlinked input a
   * constant of its type.
   */
  public void compileOutputVars() throws SyntaxError {
    for( InputPin in : getInputs() )
      in.constVar = in.getSource() == null ? page.editor.allocNumberConst(in.type, 0) : null;
    for( OutputPin out : getOutputs() )
      out.compiledVar = page.editor.compileOutput(out);
  }

  // Painting

  public abstract void paintShape(Graphics2D g);

  @Override
  public void paint(Graphics2D g, boolean selected) {
    paintShape(g);
    if( selected ) {
      g.setColor(new Color(0x3070FF));
      g.setStroke(new BasicStroke(2));
      g.drawRect(pxBounds.x - 2, pxBounds.y - 2, pxBounds.width + 4, pxBounds.height + 4);
      g.setStroke(new BasicStroke(1));
    }
  }

  /**
   * Draws the pin stubs and the links coming into the inputs.
   */
  public void paintLinks(Graphics2D g) {
    for( InputPin in : getInputs() ) {
      Point p = in.getPoint();
      g.setColor(AFbdPin.typeColor(in.type));
      g.drawLine(p.x, p.y, p.x + STUB, p.y);
      OutputPin src = in.getSource();
      if( src != null ) {
        Point s = src.getPoint();
        int mx = p.x - CELL_W / 3;
        if( s.x > mx )
          mx = (s.x + p.x) / 2;
        g.drawLine(s.x, s.y, mx, s.y);
        g.drawLine(mx, s.y, mx, p.y);
        g.drawLine(mx, p.y, p.x, p.y);
      }
    }
    for( OutputPin out : getOutputs() ) {
      Point p = out.getPoint();
      g.setColor(AFbdPin.typeColor(out.type));
      g.drawLine(p.x - STUB, p.y, p.x, p.y);
      g.fillOval(p.x - 2, p.y - 2, 4, 4);
    }
  }

  // Saving

  @Override
  public void save(JSONObject json) throws JSONException {
    json.put("x", cellBounds.x);
    json.put("y", cellBounds.y);
  }

  /**
   * Writes one entry per input: the index of the source item among items and its output index,
   * or an empty object when the input is unlinked or its source is not in items.
   */
  void saveLinks(JSONObject json, List<? extends AFbdItem> items) throws JSONException {
    JSONArray ja = new JSONArray();
    for( InputPin in : getInputs() ) {
      JSONObject jl = new JSONObject();
      OutputPin src = in.getSource();
      int i = src != null ? items.indexOf(src.owner) : -1;
      if( i >= 0 ) {
        jl.put("src", i);
        jl.put("pin", src.owner.getOutputs().indexOf(src));
      }
      ja.put(jl);
    }
    json.put("inputs", ja);
  }

  void loadLinks(JSONObject json, List<? extends AFbdItem> items) throws JSONException {
    JSONArray ja = json.optJSONArray("inputs");
    if( ja == null )
      return;
    List<InputPin> ins = getInputs();
    for( int i = 0; i < ja.length() && i < ins.size(); i++ ) {
      JSONObject jl = ja.getJSONObject(i);
      if( jl.has("src") ) {
        int si = jl.getInt("src");
        int pi = jl.getInt("pin");
        if( si >= 0 && si < items.size() && pi >= 0 && pi < items.get(si).getOutputs().size() )
          ins.get(i).setSource(items.get(si).getOutputs().get(pi));
      }
    }
  }

}
