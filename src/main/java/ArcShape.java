import javax.microedition.lcdui.Graphics;

/**
 * An arc of an ellipse in the box x, y, width, height, from the start angle over the arc angle (in
 * degrees, counter-clockwise from three o'clock), with a collision map of the pixels it covers.
 */
public final class ArcShape implements Area {
  public boolean visible = true;
  /** cells[row][column] is 1 where the pixel lies in the arc. */
  public byte[][] cells;

  private int[] bounds;
  private int start;
  private int arc;
  private int thickness = 1;
  private int[] strokeColor;
  private int[] fillColor;

  public ArcShape(int x, int y, int width, int height, int start, int arc) {
    bounds = new int[] { x, y, width, height };
    this.start = start;
    this.arc = arc;
    cells = new byte[height + 1][width + 1];
    double rx = width / 2.0;
    double ry = height / 2.0;
    for (int j = 0; j <= height; j++) {
      for (int i = 0; i <= width; i++) {
        double dx = (i - rx) / (rx > 0 ? rx : 1);
        double dy = (ry - j) / (ry > 0 ? ry : 1);
        int angle = (int)Math.toDegrees(Math.atan2(dy, dx));
        int from = ((angle - start) % 360 + 360) % 360;
        if (dx * dx + dy * dy <= 1.0 && (arc >= 360 || from <= arc)) {
          cells[j][i] = 1;
        }
      }
    }
  }

  public void setStrokeColor(int[] color) {
    strokeColor = color;
  }

  public void setFillColor(int[] color) {
    fillColor = color;
  }

  public void setThickness(int thickness) {
    this.thickness = thickness;
  }

  public boolean paint(Graphics g, int x, int y) {
    if (!visible) {
      return true;
    }
    if (fillColor != null) {
      g.setColor(fillColor[0], fillColor[1], fillColor[2]);
      g.fillArc(x + bounds[0], y + bounds[1], bounds[2], bounds[3], start, arc);
    }
    if (strokeColor != null) {
      g.setColor(strokeColor[0], strokeColor[1], strokeColor[2]);
      for (int k = 0; k < thickness && k * 2 < bounds[2] && k * 2 < bounds[3]; k++) {
        g.drawArc(x + bounds[0] + k, y + bounds[1] + k, bounds[2] - 2 * k, bounds[3] - 2 * k, start, arc);
      }
    }
    return true;
  }

  public int[] getBounds() {
    return bounds;
  }
}
