/*
 * Keeps one diagram sheet's items, plain views, selection and block execution order, and moves
 * them to and from JSON. add and remove keep the item, view and order lists consistent, and after
 * each change a block's execOrder equals its 1-based position in blocksOrder. save writes plain
 * views and then items with their links. load creates all items before reading any link, adds
 * everything, puts the new blocks after the existing ones and then drops links that no longer fit.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One diagram sheet: its items (blocks, variables, numbers), plain views (text comments, frames),
 * the selection and the execution order of its blocks.
 */
public class FbdPage {

  public final FbdEditor editor;
  private String name;
  public final ArrayList<AFbdItem> items = new ArrayList<AFbdItem>();
  public final ArrayList<AFbdView> views = new ArrayList<AFbdView>();
  public final ArrayList<AFbdView> selectedList = new ArrayList<AFbdView>();
  /**
   * Holds only blocks, in running order; the block at index i carries execOrder i + 1.
   */
  public final ArrayList<AFbdBlock> blocksOrder = new ArrayList<AFbdBlock>();

  public FbdPage(FbdEditor editor, String name) {
    this.editor = editor;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // The name must not be null; setting the same name again does not mark the editor modified.
    if( !name.equals(this.name) ) {
      this.name = name;
      editor.markModified();
    }
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Adds a view; a block goes to the end of the execution order.
   */
  public void add(AFbdView v) {
    v.page = this;
    if( v instanceof AFbdItem ) {
      items.add((AFbdItem)v);
      if( v instanceof AFbdBlock ) {
        // Appending gives the next number without renumbering: a third block gets 3.
        blocksOrder.add((AFbdBlock)v);
        ((AFbdBlock)v).execOrder = blocksOrder.size();
      }
    }
    else
      views.add(v);
  }

  /**
   * Removes a view with the links going out of it.
   */
  public void remove(AFbdView v) {
    selectedList.remove(v);
    views.remove(v);
    // Only for items are inputs fed by one of the removed item's outputs cleared; the removed
    // item's own inputs are left as they are.
    if( items.remove(v) ) {
      for( AFbdItem it : items )
        for( InputPin in : it.getInputs() )
          if( in.getSource() != null && in.getSource().owner == v )
            in.setSource(null);
      // Closes the gap: removing block 2 of 4 turns 3 and 4 into 2 and 3.
      if( blocksOrder.remove(v) )
        renumber();
    }
  }

  public void setExecOrder(AFbdBlock b, int order) {
    blocksOrder.remove(b);
    // The order is 1-based and clamped after b is taken out: with 4 blocks, order 10 gives index
    // min(9, 3) = 3, the end, and order 0 or less gives the front.
    blocksOrder.add(Math.max(0, Math.min(order - 1, blocksOrder.size())), b);
    renumber();
    editor.markModified();
  }

  private void renumber() {
    for( int i = 0; i < blocksOrder.size(); i++ )
      blocksOrder.get(i).execOrder = i + 1;
  }

  /**
   * Drops links whose source left the page or whose types no longer match.
   */
  void dropBadLinks() {
    for( AFbdItem it : items )
      for( InputPin in : it.getInputs() ) {
        OutputPin src = in.getSource();
        // A link goes when its source item is no longer on the page, when the output is no longer
        // one of the owner's current pins (as after FbdVariable recreates its pins), or when the
        // pin types differ.
        if( src != null && (!items.contains(src.owner) || !src.owner.getOutputs().contains(src)
            || src.type != in.type) )
          in.setSource(null);
      }
  }

  // JSON

  /**
   * Writes the given views of this page; links to items outside the list are not kept.
   */
  JSONObject save(List<? extends AFbdView> list) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("name", name);
    ArrayList<AFbdItem> its = new ArrayList<AFbdItem>();
    JSONArray jv = new JSONArray();
    // Items are gathered first so that each one's links are written against the full list of saved
    // items.
    for( AFbdView v : list )
      if( v instanceof AFbdItem )
        its.add((AFbdItem)v);
      else {
        JSONObject j = new JSONObject();
        v.save(j);
        jv.put(j);
      }
    JSONArray ji = new JSONArray();
    for( AFbdItem it : its ) {
      JSONObject j = new JSONObject();
      // Any item that is neither a block nor a FbdVariable is written as "num"; createItem reads
      // these kinds back.
      j.put("kind", it instanceof AFbdBlock ? "block" : it instanceof FbdVariable ? "var" : "num");
      it.save(j);
      it.saveLinks(j, its);
      ji.put(j);
    }
    json.put("items", ji);
    json.put("views", jv);
    return json;
  }

  JSONObject save() throws JSONException {
    ArrayList<AFbdView> all = new ArrayList<AFbdView>(views);
    all.addAll(items);
    return save(all);
  }

  private AFbdItem createItem(JSONObject j) throws JSONException, FbdLoadError {
    String kind = j.getString("kind");
    if( kind.equals("var") )
      return new FbdVariable(this, j);
    if( kind.equals("num") )
      return new FbdNumber(this, j);
    // Any other kind is a block whose "block" value names a class in the blocks package, such as
    // "Xor", built through its (FbdPage, JSONObject) constructor.
    String cls = j.getString("block");
    try {
      return (AFbdBlock)Class.forName("certa.vics.ide.fbd.blocks." + cls)
          .getConstructor(FbdPage.class, JSONObject.class).newInstance(this, j);
    } catch( InvocationTargetException e ) {
      // A block constructor's own FbdLoadError or JSONException reaches the caller unchanged; any
      // other cause is wrapped with the class name.
      if( e.getCause() instanceof FbdLoadError )
        throw (FbdLoadError)e.getCause();
      if( e.getCause() instanceof JSONException )
        throw (JSONException)e.getCause();
      throw new FbdLoadError("Block " + cls + ": " + e.getCause(), e.getCause());
    } catch( ReflectiveOperationException | ClassCastException e ) {
      // A missing class or constructor, or a class that is not an AFbdBlock, is reported as an
      // unknown block.
      throw new FbdLoadError("Unknown block: \"" + cls + "\"", e);
    }
  }

  /**
   * Adds the views written by save, shifted by dx, dy cells (plain views by the same pixels),
   * and returns them. New blocks follow the existing ones in their saved order.
   */
  List<AFbdView> load(JSONObject json, int dx, int dy) throws JSONException, FbdLoadError {
    ArrayList<AFbdView> res = new ArrayList<AFbdView>();
    // Plain views are optional and items are required; a view kind other than "frame" loads as a
    // text comment.
    JSONArray jv = json.optJSONArray("views");
    for( int i = 0; jv != null && i < jv.length(); i++ ) {
      JSONObject j = jv.getJSONObject(i);
      AFbdView v = j.getString("kind").equals("frame") ? new FbdCommentFrame(this, j)
          : new FbdCommentText(this, j);
      // Plain views are placed in pixels, so the cell shift is multiplied by the cell size; items
      // below move by whole cells.
      v.pxBounds.translate(dx * AFbdItem.CELL_W, dy * AFbdItem.CELL_H);
      res.add(v);
    }
    JSONArray ji = json.getJSONArray("items");
    final ArrayList<AFbdItem> its = new ArrayList<AFbdItem>();
    final HashMap<AFbdItem, Integer> order = new HashMap<AFbdItem, Integer>();
    // Every item is created before links are read, so a link may refer to an item later in the
    // array.
    for( int i = 0; i < ji.length(); i++ ) {
      JSONObject j = ji.getJSONObject(i);
      AFbdItem it = createItem(j);
      it.setCellPos(it.cellBounds.x + dx, it.cellBounds.y + dy);
      its.add(it);
      // A missing order reads as 0.
      order.put(it, j.optInt("order"));
    }
    for( int i = 0; i < ji.length(); i++ )
      its.get(i).loadLinks(ji.getJSONObject(i), its);
    res.addAll(its);
    for( AFbdView v : res )
      add(v);
    // the new blocks run after the old ones, in their saved order
    ArrayList<AFbdBlock> blocks = new ArrayList<AFbdBlock>();
    for( AFbdItem it : its )
      if( it instanceof AFbdBlock )
        blocks.add((AFbdBlock)it);
    blocks.sort(new Comparator<AFbdBlock>() {
      @Override
      public int compare(AFbdBlock a, AFbdBlock b) {
        // List.sort is stable, so blocks with equal saved orders keep their array order.
        return order.get(a) - order.get(b);
      }
    });
    blocksOrder.removeAll(blocks);
    // Example: with 3 blocks on the page, pasted blocks saved with orders 5 and 2 become 4 (the
    // one saved as 2) and 5.
    blocksOrder.addAll(blocks);
    renumber();
    // Runs over the whole page after the new items are added, since the check looks for sources in
    // items.
    dropBadLinks();
    return res;
  }

}
