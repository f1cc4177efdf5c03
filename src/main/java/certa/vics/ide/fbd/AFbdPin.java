package certa.vics.ide.fbd;

import certa.vics.compiler.Variable;

import java.awt.Color;
import java.awt.Point;

/**
 * Pin of a diagram item. The index is the row the pin is drawn at on its side of the item; the
 * operand order of the emitted command is the order in which the pins were added.
 */
public abstract class AFbdPin {

  public final AFbdItem owner;
  public final int type;
  public final String name;
  public final int index;

  private static final Color BOOL_COLOR = new Color(0x008000);
  private static final Color INT_COLOR = new Color(0x0000C0);
  private static final Color FLOAT_COLOR = new Color(0xB00000);

  public AFbdPin(AFbdItem owner, int type, String name, int index) {
    this.owner = owner;
    this.type = type;
    this.name = name;
    this.index = index;
  }

  /**
   * Colour of a value type: 1 bool, 2 int, 3 float.
   */
  public static Color typeColor(int type) {
    if( type == 1 )
      return BOOL_COLOR;
    if( type == 2 )
      return INT_COLOR;
    return FLOAT_COLOR;
  }

  /**
   * Point of the pin on the page, in page pixels, where links attach.
   */
  public abstract Point getPoint();

  public abstract Variable getCompiledVar();

}
