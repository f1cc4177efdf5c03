package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.ide.FbdLoadError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copy of src to the output on a rising edge of cmd; the global keeps the previous cmd.
 */
public abstract class AbstractCmdMove extends AGlobalVarsOperation {

  public AbstractCmdMove(FbdPage page, JSONObject json, String operation)
      throws JSONException, FbdLoadError {
    super(page, json, operation, "  ➔", 1);
  }

  @Override
  protected void allocGlobals() throws SyntaxError {
    globals[0] = page.editor.allocGlobalVar(1, 0.0);
  }

}
