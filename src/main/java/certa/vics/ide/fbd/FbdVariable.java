/*
 * Represents a variable on the diagram by one input and one output pin of the variable's type, and
 * draws it as a rounded box as wide as the variable's short name needs. Loading resolves the saved
 * name through the editor, saving writes the same name back, and the compile step points the
 * output at the variable's compiled form.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.variables.VariableRef;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diagram node of a variable (a whole variable, an array element or an array size). Its output
 * reads the variable; a block output linked to its input writes it.
 */
public class FbdVariable extends AFbdItem {

  public static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
  /**
   * Identity transform with antialiasing and fractional metrics, so text widths are measured
   * without a Graphics.
   */
  static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private VariableRef var;
  InputPin inPin;
  OutputPin outPin;

  public FbdVariable(FbdPage page, VariableRef var) throws JSONException, FbdLoadError {
    super(page, null);
    this.var = var;
    updatePins();
  }

  public FbdVariable(FbdPage page, JSONObject json) throws JSONException, FbdLoadError {
    super(page, json);
    String name = json.getString("var");
    var = page.editor.locateVar(name);
    if( var == null )
      throw new FbdLoadError("Unknown variable: \"" + name + "\"");
    updatePins();
  }

  /**
   * Makes new pins when the variable type changed; links to the old pins are dropped by the page.
   */
  void updatePins() {
    // Pins are kept while the type is unchanged, so existing links survive a variable swap; new
    // pins orphan links from the old output, which dropBadLinks clears.
    if( inPin == null || inPin.type != var.type() ) {
      inPin = new InputPin(this, var.type(), "", 0);
      outPin = new OutputPin(this, var.type(), "", 0);
    }
    // Always redone, since the width follows the name.
    updateBounds();
  }

  public VariableRef getVariable() {
    return var;
  }

  public void setVariable(VariableRef var) {
    this.var = var;
    updatePins();
    markModified();
  }

  /** True when a block output writes into this variable */
  public boolean isWritten() {
    return inPin.getSource() != null;
  }

  @Override
  public List<InputPin> getInputs() {
    return Collections.singletonList(inPin);
  }

  @Override
  public List<OutputPin> getOutputs() {
    return Collections.singletonList(outPin);
  }

  static int textCells(String s, Font font) {
    // Text width plus a 10-pixel margin, rounded up to whole cells with at least 2: a width one
    // pixel over k cells gives k + 1.
    int w = (int)Math.ceil(font.getStringBounds(s, FRC).getWidth()) + 10;
    return Math.max(2, (w + CELL_W - 1) / CELL_W);
  }

  @Override
  protected int getCellWidth() {
    return textCells(var.shortName(), FONT);
  }

  @Override
  public void compileOutputVars() throws SyntaxError {
    // The input never falls back to a constant, and readers of the output use the variable itself.
    inPin.constVar = null;
    outPin.compiledVar = var.getCompiledVar();
  }

  @Override
  public void paintShape(Graphics2D g) {
    g.setColor(var.varDef.getMemColor());
    g.fillRoundRect(pxBounds.x, pxBounds.y + 2, pxBounds.width, pxBounds.height - 4, 8, 8);
    g.setColor(AFbdPin.typeColor(var.type()));
    if( isWritten() )
      g.setStroke(new BasicStroke(2));
    g.drawRoundRect(pxBounds.x, pxBounds.y + 2, pxBounds.width, pxBounds.height - 4, 8, 8);
    // Resets the stroke so later painting is not drawn thick.
    g.setStroke(new BasicStroke(1));
    g.setColor(Color.BLACK);
    g.setFont(FONT);
    FontMetrics fm = g.getFontMetrics();
    // Centres the baseline vertically within the box.
    g.drawString(var.shortName(), pxBounds.x + 5,
        pxBounds.y + (pxBounds.height + fm.getAscent() - fm.getDescent()) / 2);
  }

  @Override
  public void save(JSONObject json) throws JSONException {
    super.save(json);
    // toString gives the name that locateVar resolves when loading.
    json.put("var", var.toString());
  }

}
