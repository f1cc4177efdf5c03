/*
 * Adds state variables to a single-command operation. compileOutputVars first lets the superclass
 * give every pin its variable, then calls allocGlobals so a subclass fills the globals array,
 * which is sized by globalsCount at construction.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation with state kept between cycles: its global variables follow the outputs in the
 * command.
 */
public abstract class AGlobalVarsOperation extends AbstractOperation {

  protected Variable[] globals;

  public AGlobalVarsOperation(FbdPage page, JSONObject json, String operation, String name,
      int globalsCount) throws JSONException, FbdLoadError {
    super(page, json, operation, name);
    globals = new Variable[globalsCount];
  }

  protected abstract void allocGlobals() throws SyntaxError;

  @Override
  public void compileOutputVars() throws SyntaxError {
    super.compileOutputVars();
    allocGlobals();
  }

  @Override
  public void makeSpecificCode(ArrayList<String> code) {
    String cmd = makeCommand();
    // Each slot must hold a variable by this point; the globals' full names follow the operation,
    // inputs and outputs built by makeCommand.
    for( Variable v : globals )
      cmd += " " + v.fullName();
    code.add(cmd);
  }

}
