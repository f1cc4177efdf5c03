/*
 * Abstract base for function blocks: subclasses supply the title, the pins and the emitted code,
 * while this class paints the body and adds block fields when saving. Pins are drawn at the row
 * given by their index on the shared CELL_H grid, each coloured by its type. A block whose
 * getError returns text gets a tinted fill instead of white. The execution number is drawn above
 * the body only when the block sits on a page and execOrder is positive.
 */
package certa.vics.ide.fbd;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function block: a body with a title, input pins on the left and output pins on the right. The
 * page runs its blocks in execOrder.
 */
public abstract class AFbdBlock extends AFbdItem {

  public static final Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 12);
  public static final Font PIN_FONT = new Font(Font.DIALOG, Font.PLAIN, 10);

  /** 1-based place in the page's execution order */
  public int execOrder;

  public AFbdBlock(FbdPage page, JSONObject json) throws JSONException {
    super(page, json);
    // The free row above the body holds the execution number, which paintShape draws at pxBounds.y
    // - 3.
    padTop = 1;
  }

  protected abstract String getTitle();

  /**
   * Text of a fault that keeps the block from compiling, or null.
   */
  public String getError() {
    return null;
  }

  public abstract void makeSpecificCode(ArrayList<String> code);

  @Override
  public void paintShape(Graphics2D g) {
    g.setColor(getError() == null ? Color.WHITE : new Color(0xFFD0D0));
    g.fillRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
    g.setColor(Color.BLACK);
    g.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
    g.setFont(PIN_FONT);
    FontMetrics fm = g.getFontMetrics();
    // Baseline offset that centres text in one CELL_H row; for example, with ascent 10 and descent
    // 3, dy = (18 + 10 - 3) / 2 = 12.
    int dy = (CELL_H + fm.getAscent() - fm.getDescent()) / 2;
    for( InputPin in : getInputs() ) {
      g.setColor(AFbdPin.typeColor(in.type));
      int y = pxBounds.y + in.index * CELL_H;
      g.fillRect(pxBounds.x + 1, y + CELL_H / 2 - 2, 3, 4);
      g.drawString(in.name, pxBounds.x + 5, y + dy);
    }
    for( OutputPin out : getOutputs() ) {
      g.setColor(AFbdPin.typeColor(out.type));
      int y = pxBounds.y + out.index * CELL_H;
      // Output names are right-aligned 3 pixels inside the body's right edge.
      g.drawString(out.name, pxBounds.x + pxBounds.width - 3 - fm.stringWidth(out.name), y + dy);
    }
    if( page != null && execOrder > 0 ) {
      g.setColor(Color.GRAY);
      g.drawString(Integer.toString(execOrder), pxBounds.x + 1, pxBounds.y - 3);
    }
    g.setColor(Color.BLACK);
    g.setFont(TITLE_FONT);
    fm = g.getFontMetrics();
    String t = getTitle();
    g.drawString(t, pxBounds.x + (pxBounds.width - fm.stringWidth(t)) / 2,
        pxBounds.y + (pxBounds.height + fm.getAscent() - fm.getDescent()) / 2);
  }

  @Override
  public void save(JSONObject json) throws JSONException {
    super.save(json);
    // The simple class name identifies the block type in the saved JSON, next to the x and y
    // written by the item.
    json.put("block", getClass().getSimpleName());
    json.put("width", getCellWidth());
    json.put("order", execOrder);
  }

}
