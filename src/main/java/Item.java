/*
 * Paints a rectangle, filled or outlined, in its own colour or else the display's background
 * colour, offset from the point given.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A rectangle, filled or outlined.
 */
public class Item implements Area {
  public int[] bounds;
  public boolean filled = true;
  private int[] color;

  public Item(int x, int y, int width, int height) {
    bounds = new int[] { x, y, width, height };
  }

  public void setColor(int[] color) {
    this.color = color;
  }

  /** The colour set, or the display's background colour. */
  public int[] getColor() {
    return color != null ? color : Display.backgroundColor;
  }

  public boolean paint(Graphics g, int x, int y) {
    int[] c = getColor();
    g.setColor(c[0], c[1], c[2]);
    if (filled) {
      g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    } else {
      g.drawRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    }
    // Returning true keeps a Drawable that shows this rectangle from ending.
    return true;
  }

  public int[] getBounds() {
    // Returns the live array rather than a copy, so changing it moves or resizes the rectangle.
    return bounds;
  }
}
