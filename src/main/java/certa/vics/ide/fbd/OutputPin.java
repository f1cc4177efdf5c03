package certa.vics.ide.fbd;

import certa.vics.compiler.Variable;

import java.awt.Point;

/**
 * Output of an item: a block output, a variable read or a number.
 */
public class OutputPin extends AFbdPin {

  /** Variable the output is compiled into (set by the compile pass one) */
  Variable compiledVar;

  public OutputPin(AFbdItem owner, int type, String name, int index) {
    super(owner, type, name, index);
  }

  @Override
  public Variable getCompiledVar() {
    return compiledVar;
  }

  @Override
  public Point getPoint() {
    return new Point(owner.pxBounds.x + owner.pxBounds.width + AFbdItem.STUB, owner.pinY(index));
  }

}
