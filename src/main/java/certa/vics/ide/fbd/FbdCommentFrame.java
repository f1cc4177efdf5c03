/*
 * Frame kept purely in page pixels. hit accepts only points within GRIP pixels of the border, on
 * either side of it, so clicks well inside the frame reach whatever lies beneath. hitCorner lets
 * the editor start a resize from the lower right corner. A selected frame draws a thicker dashed
 * border and a square grip at that corner. save writes a frame kind with the four bounds, which
 * the JSON constructor reads back.
 */
package certa.vics.ide.fbd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rectangular frame drawn behind the items; it is picked up by its border and resized by its
 * lower right corner.
 */
public class FbdCommentFrame extends AFbdView {

  static final int GRIP = 5;

  public FbdCommentFrame(FbdPage page, int x, int y, int w, int h) {
    super(page);
    pxBounds.setBounds(x, y, w, h);
  }

  public FbdCommentFrame(FbdPage page, JSONObject json) throws JSONException {
    this(page, json.getInt("x"), json.getInt("y"), json.getInt("w"), json.getInt("h"));
  }

  @Override
  public boolean hit(Point p) {
    Rectangle outer = new Rectangle(pxBounds);
    outer.grow(GRIP, GRIP);
    Rectangle inner = new Rectangle(pxBounds);
    inner.grow(-GRIP, -GRIP);
    // Example: with bounds at x 100 and width 135, and y inside the inner band, the points
    // accepted are x 95 to 104 and x 230 to 239.
    return outer.contains(p) && !inner.contains(p);
  }

  boolean hitCorner(Point p) {
    return Math.abs(p.x - pxBounds.x - pxBounds.width) <= GRIP
        && Math.abs(p.y - pxBounds.y - pxBounds.height) <= GRIP;
  }

  @Override
  public void paint(Graphics2D g, boolean selected) {
    g.setColor(selected ? new Color(0x3070FF) : Color.GRAY);
    g.setStroke(new BasicStroke(selected ? 2 : 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
        10, new float[] {6, 3}, 0));
    g.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
    g.setStroke(new BasicStroke(1));
    if( selected )
      g.fillRect(pxBounds.x + pxBounds.width - 3, pxBounds.y + pxBounds.height - 3, 6, 6);
  }

  @Override
  public void save(JSONObject json) throws JSONException {
    json.put("kind", "frame");
    json.put("x", pxBounds.x);
    json.put("y", pxBounds.y);
    json.put("w", pxBounds.width);
    json.put("h", pxBounds.height);
  }

}
