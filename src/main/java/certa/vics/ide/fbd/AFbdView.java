package certa.vics.ide.fbd;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anything drawn on a page. Plain views (text comments, frames) keep their place in pxBounds;
 * items compute pxBounds from their grid cells.
 */
public abstract class AFbdView {

  /** Bounds on the page, in page pixels (zoom 100%) */
  public final Rectangle pxBounds = new Rectangle();
  /** Page holding the view; null for a block preview */
  public FbdPage page;

  public AFbdView(FbdPage page) {
    this.page = page;
  }

  public void markModified() {
    if( page != null )
      page.editor.markModified();
  }

  public abstract void paint(Graphics2D g, boolean selected);

  /**
   * True if a click at the page point selects this view.
   */
  public boolean hit(Point p) {
    return pxBounds.contains(p);
  }

  public abstract void save(JSONObject json) throws JSONException;

}
