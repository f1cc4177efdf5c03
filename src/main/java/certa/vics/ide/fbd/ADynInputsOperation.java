/*
 * Base for operation blocks with a set of fixed inputs followed by a variable number of inputs of
 * one type, and one output. Whatever inputs exist when createPins runs count as fixed; the dynamic
 * ones come after them. The dynamic count comes from the saved JSON or defaults to two, and
 * setDynInputsCount can change it later. Generated code writes the dynamic count before the
 * dynamic inputs.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADynInputsOperation extends AbstractOperation {

  private int fixedCount;

  public ADynInputsOperation(FbdPage page, JSONObject json, String operation,
      String name) throws JSONException, FbdLoadError {
    super(page, json, operation, name);
  }

  protected abstract int getInputType();

  protected abstract int getOutputType();

  protected String getInputName(int index) {
    return "";
  }

  public int getFixedInputsCount() {
    return fixedCount;
  }

  /**
   * For example, 1 fixed and 4 total inputs give 3.
   */
  public int getDynIputsCount() {
    return this.inputs.size() - fixedCount;
  }

  /**
   * Trailing unconnected inputs are trimmed before growing, so connected pins are never removed
   * and the result may exceed the request. With no fixed pins, 5 inputs, only the last two
   * unconnected and a request of 3: indexes 4 and 3 are removed, index 2 stops the trim, and
   * nothing is added.
   */
  public void setDynInputsCount(int count) {
    count += fixedCount;
    int oldSize = inputs.size();
    trimInputs();
    while( inputs.size() < count ) {
      pushY(true, false, false);
      int i = inputs.size();
      // Dynamic pin names are indexed from 0 after the fixed pins; the last argument is the pin's
      // position among all inputs.
      inputs.add(new InputPin(this, getInputType(), getInputName(i-fixedCount), inputs.size()));
      pushY(false, false, false);
      updateBounds();
    }
    if( inputs.size() != oldSize )
      markModified();
  }

  private void trimInputs() {
    // Stops at two inputs or at the first connected pin from the end, whichever comes first.
    while( inputs.size() > 2 ) {
      int i = inputs.size()-1;
      if( inputs.get(i).getSource() != null )
        break;
      inputs.remove(i);
    }
    updateBounds();
  }

  @Override
  protected void createPins(JSONObject json) throws JSONException, FbdLoadError {
    fixedCount = inputs.size(); // count of fixed pins!
    int count = 2;
    if( json != null ) {
      // The saved inputs array holds fixed and dynamic pins, so fixed ones are subtracted.
      JSONArray jia = json.getJSONArray("inputs");
      count = jia.length() - fixedCount;
    }
    for( int i = 0; i < count; i++ )
      inputs.add(new InputPin(this, getInputType(), getInputName(i), inputs.size()));
    outputs.add(new OutputPin(this, getOutputType(), "", 0));
  }

  @Override
  public void paintShape(Graphics2D g2d) {
    super.paintShape(g2d);
    g2d.setColor(Color.BLACK);
    // Draws a small downward triangle, 8 px wide and 4 px tall, in the block's lower-left corner.
    int x0 = pxBounds.x + 3;
    int y0 = pxBounds.y + pxBounds.height - 6;
    int[] x = {x0, x0+8, x0+4};
    int[] y = {y0, y0, y0+4};
    g2d.fillPolygon(x, y, x.length);
  }

  @Override
  public void makeSpecificCode(ArrayList<String> code) {
    String cmd = operation;
    for( int i = 0; i < fixedCount; i++ )
      cmd += " " + inputs.get(i).getCompiledVar().fullName();
    // For example, an operation "OP" with no fixed inputs, dynamic inputs a, b and c, and output r
    // yields "OP 3 a b c r".
    cmd += " " + (inputs.size()-fixedCount); // count dynamic inputs
    for( int i = fixedCount; i < inputs.size(); i++ )
      cmd += " " + inputs.get(i).getCompiledVar().fullName();
    for( OutputPin out : outputs )
      cmd += " " + out.getCompiledVar().fullName();
    code.add(cmd);
  }

}
