import javax.microedition.lcdui.Graphics;

/**
 * Something that paints itself around a point; a Drawable shows one Area per frame.
 */
public interface Area {
  /** Paints at x, y; false when the area has ended and will not paint again. */
  boolean paint(Graphics g, int x, int y);

  /** x and y relative to the point painted at, then width and height. */
  int[] getBounds();
}
