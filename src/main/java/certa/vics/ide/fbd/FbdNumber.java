/*
 * Holds a constant number in a function-block diagram, with no inputs and one output pin whose
 * type comes from the caller or the saved JSON. A NaN value marks the constant as unset: it is
 * shown and compiled as 0 and left out when saved, so loading restores NaN. Changing the value
 * resizes the box to fit its text and marks the page modified.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constant source of a given value type (1 bool, 2 int, 3 float).
 */
public class FbdNumber extends AFbdItem {

  /**
   * Stays NaN until a value is set or loaded.
   */
  public double value = Double.NaN;
  public final OutputPin outPin;

  public FbdNumber(FbdPage page, int valueType) throws JSONException, FbdLoadError {
    super(page, null);
    outPin = new OutputPin(this, valueType, "", 0);
    updateBounds();
  }

  public FbdNumber(FbdPage page, JSONObject json) throws JSONException, FbdLoadError {
    super(page, json);
    outPin = new OutputPin(this, json.getInt("type"), "", 0);
    // optDouble yields NaN when the key is absent, matching save, which writes no value for NaN.
    value = json.optDouble("value");
    updateBounds();
  }

  public void setValue(double value) {
    this.value = value;
    // Bounds are recomputed because getCellWidth measures the displayed text, so a longer number
    // widens the box.
    updateBounds();
    markModified();
  }

  String getText() {
    return Utils.numToString(Double.isNaN(value) ? 0 : value);
  }

  @Override
  public List<InputPin> getInputs() {
    return Collections.emptyList();
  }

  @Override
  public List<OutputPin> getOutputs() {
    return Collections.singletonList(outPin);
  }

  @Override
  protected int getCellWidth() {
    return FbdVariable.textCells(getText(), FbdVariable.FONT);
  }

  @Override
  public void compileOutputVars() throws SyntaxError {
    // An unset constant compiles as 0, the same number that getText shows.
    outPin.compiledVar = page.editor.allocNumberConst(outPin.type, Double.isNaN(value) ? 0 : value);
  }

  @Override
  public void paintShape(Graphics2D g) {
    g.setColor(Color.WHITE);
    g.fillRect(pxBounds.x, pxBounds.y + 2, pxBounds.width, pxBounds.height - 4);
    g.setColor(AFbdPin.typeColor(outPin.type));
    g.drawRect(pxBounds.x, pxBounds.y + 2, pxBounds.width, pxBounds.height - 4);
    g.setFont(FbdVariable.FONT);
    FontMetrics fm = g.getFontMetrics();
    String s = getText();
    // Right-aligns the text 5 px from the right edge and centres its baseline vertically from the
    // font's ascent and descent.
    g.drawString(s, pxBounds.x + pxBounds.width - 5 - fm.stringWidth(s),
        pxBounds.y + (pxBounds.height + fm.getAscent() - fm.getDescent()) / 2);
  }

  @Override
  public void save(JSONObject json) throws JSONException {
    super.save(json);
    json.put("type", outPin.type);
    if( !Double.isNaN(value) )
      json.put("value", value);
  }

}
