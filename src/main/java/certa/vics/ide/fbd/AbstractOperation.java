/*
 * Base for blocks that emit exactly one command line. Subclasses add pins in createPins, and the
 * constructor then sizes the body. The command is the operation name followed by the input
 * variable names and then the output variable names, in list order, separated by spaces.
 */
package certa.vics.ide.fbd;

import certa.vics.ide.FbdLoadError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block compiled into one device command: the operation, its inputs and then its outputs, each
 * in the order the pins were added.
 */
public abstract class AbstractOperation extends AFbdBlock {

  protected ArrayList<InputPin> inputs = new ArrayList<InputPin>();
  protected ArrayList<OutputPin> outputs = new ArrayList<OutputPin>();
  protected String operation;
  protected String name;
  private int width;

  public AbstractOperation(FbdPage page, JSONObject json, String operation, String name)
      throws JSONException, FbdLoadError {
    super(page, json);
    this.operation = operation;
    this.name = name;
    // The width is set before createPins, and updateBounds runs last because it reads getCellWidth
    // and the pin rows.
    width = initWidth(json);
    createPins(json);
    updateBounds();
  }

  /**
   * Body width in cells: the saved width, or 2 for a new block.
   */
  protected int initWidth(JSONObject json) throws JSONException, FbdLoadError {
    // A saved block without a width key also gets 2 cells.
    return json != null ? json.optInt("width", 2) : 2;
  }

  protected abstract void createPins(JSONObject json) throws JSONException, FbdLoadError;

  @Override
  public List<InputPin> getInputs() {
    return inputs;
  }

  @Override
  public List<OutputPin> getOutputs() {
    return outputs;
  }

  @Override
  protected int getCellWidth() {
    return width;
  }

  @Override
  protected String getTitle() {
    return name;
  }

  protected static String varName(InputPin in) {
    // An array input passes the whole array's name rather than a single variable's name.
    return in.isArray ? in.getCompiledVar().fullArrayName() : in.getCompiledVar().fullName();
  }

  @Override
  public void makeSpecificCode(ArrayList<String> code) {
    code.add(makeCommand());
  }

  String makeCommand() {
    String cmd = operation;
    for( InputPin in : inputs )
      cmd += " " + varName(in);
    for( OutputPin out : outputs )
      cmd += " " + out.getCompiledVar().fullName();
    return cmd;
  }

}
