package certa.vics.ide.fbd;

import certa.vics.compiler.Variable;

import java.awt.Point;

/**
 * Input of an item. The link is kept here, so one output can feed many inputs.
 */
public class InputPin extends AFbdPin {

  public final boolean isArray;
  private OutputPin source;
  /** Constant used while the input is not linked (set by the compile pass one) */
  Variable constVar;

  public InputPin(AFbdItem owner, int type, String name, int index) {
    this(owner, type, name, index, false);
  }

  public InputPin(AFbdItem owner, int type, String name, int index, boolean isArray) {
    super(owner, type, name, index);
    this.isArray = isArray;
  }

  public OutputPin getSource() {
    return source;
  }

  void setSource(OutputPin source) {
    this.source = source;
  }

  /**
   * The source's variable, or a constant of the pin type when nothing is linked.
   */
  @Override
  public Variable getCompiledVar() {
    return source != null ? source.getCompiledVar() : constVar;
  }

  @Override
  public Point getPoint() {
    return new Point(owner.pxBounds.x - AFbdItem.STUB, owner.pinY(index));
  }

}
