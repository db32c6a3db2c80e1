import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of an image, with an optional label drawn over it. Sprite frames are Buttons too.
 */
public final class Button implements Area {
  /** When set, the region is centred on the point painted at; otherwise its top left is there. */
  public static boolean centered = true;

  private Image image;
  private int[] region;
  private String label;
  private int[] bounds = new int[4];

  public Button(int x, int y, Image image, int[] region, String label) {
    this.image = image;
    this.region = region;
    this.label = label;
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = region[2];
    bounds[3] = region[3];
  }

  public boolean paint(Graphics g, int x, int y) {
    int[] b = getBounds();
    if (image != null) {
      g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x + b[0], y + b[1],
          Graphics.TOP | Graphics.LEFT);
    }
    if (label != null) {
      g.setColor(Display.textColor[0], Display.textColor[1], Display.textColor[2]);
      g.drawString(label, x + b[0] + b[2] / 2, y + b[1] + b[3] / 2 - g.getFont().getHeight() / 2,
          Graphics.TOP | Graphics.HCENTER);
    }
    return true;
  }

  public int[] getBounds() {
    int[] b = new int[] { bounds[0], bounds[1], bounds[2], bounds[3] };
    if (centered) {
      b[0] -= b[2] / 2;
      b[1] -= b[3] / 2;
    }
    return b;
  }
}
