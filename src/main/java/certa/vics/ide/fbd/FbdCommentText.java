package certa.vics.ide.fbd;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-line text comment on a page; its size follows the text.
 */
public class FbdCommentText extends AFbdView {

  public static final Font FONT = new Font(Font.DIALOG, Font.ITALIC, 12);

  private String text = "";

  public FbdCommentText(FbdPage page, String text, int x, int y) {
    super(page);
    pxBounds.setLocation(x, y);
    this.text = text;
    resize();
  }

  public FbdCommentText(FbdPage page, JSONObject json) throws JSONException {
    this(page, json.getString("text"), json.getInt("x"), json.getInt("y"));
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    // Setting equal text leaves both the size and the modified flag untouched.
    if( !text.equals(this.text) ) {
      this.text = text;
      resize();
      markModified();
    }
  }

  private void resize() {
    // The -1 limit keeps trailing empty lines, so a text ending in a newline gets an extra row.
    String[] lines = text.split("\n", -1);
    int w = 0;
    for( String s : lines )
      w = Math.max(w, (int)Math.ceil(FONT.getStringBounds(s, FbdVariable.FRC).getWidth()));
    int h = (int)Math.ceil(FONT.getLineMetrics("Ay", FbdVariable.FRC).getHeight());
    // Example: three lines with a line height of 15 give 3 * 15 + 4 = 49 pixels; the width adds 3
    // pixels of margin on each side.
    pxBounds.setSize(w + 6, h * lines.length + 4);
  }

  @Override
  public void paint(Graphics2D g, boolean selected) {
    if( selected ) {
      g.setColor(new Color(0xE0E8FF));
      g.fillRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
    }
    g.setColor(Color.DARK_GRAY);
    g.setFont(FONT);
    FontMetrics fm = g.getFontMetrics();
    int y = pxBounds.y + 2 + fm.getAscent();
    for( String s : text.split("\n", -1) ) {
      g.drawString(s, pxBounds.x + 3, y);
      y += fm.getHeight();
    }
  }

  @Override
  public void save(JSONObject json) throws JSONException {
    json.put("kind", "text");
    json.put("text", text);
    json.put("x", pxBounds.x);
    json.put("y", pxBounds.y);
  }

}
