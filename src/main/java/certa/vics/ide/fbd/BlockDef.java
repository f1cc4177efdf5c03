/*
 * Pairs a block class with its display name and help text for the block library tree, and creates
 * instances of that class through reflection.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

class BlockDef {
  final Class<? extends AFbdBlock> blockClass;
  final String name;
  final String doc;

  public BlockDef(Class<? extends AFbdBlock> blockClass, String name,
      String doc) {
    this.blockClass = blockClass;
    this.name = name;
    this.doc = doc;
  }

  /**
   * Needs a public constructor taking (FbdPage, JSONObject); JSON is passed as null, and any
   * failure is reported and yields null.
   */
  public AFbdBlock createBlock(FbdPage page) {
    try {
      Constructor<?> ctor = blockClass.getConstructor(FbdPage.class, JSONObject.class);
      return (AFbdBlock) ctor.newInstance(page, null);
    } catch (Throwable e) {
      Utils.ProcessException(e, false);
      return null;
    }
  }

  @Override
  public String toString() {
    // The tree shows this name as the node label.
    return this.name;
  }
}
