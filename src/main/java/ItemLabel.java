import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item of a game's bar: a text or an icon, then a number shown with a fixed count of digits.
 */
public final class ItemLabel extends Actor {
  /** The gap in pixels between the text or icon and the number. */
  public static int spacing = 2;

  private String text;
  private int digits;
  private int value;
  private int[] box = new int[4];

  public ItemLabel(String text, int digits) {
    this.text = text;
    this.digits = digits;
  }

  public ItemLabel(Drawable icon, int digits) {
    super(icon);
    this.digits = digits;
  }

  public void setValue(int value) {
    this.value = value;
  }

  private int labelWidth(Font font) {
    return text != null ? font.stringWidth(text) : animation.getFrameBounds()[2];
  }

  public int[] getBounds() {
    Font font = Display2.getFont();
    int width = labelWidth(font) + spacing + font.stringWidth(Display.padNumber(value, digits));
    box[0] = position[0] - width / 2;
    box[1] = position[1] - font.getHeight() / 2;
    box[2] = width;
    box[3] = font.getHeight();
    return box;
  }

  protected boolean paint(int x, int y, Graphics g) {
    Font font = Display2.getFont();
    int[] b = getBounds();
    int left = x - position[0] + b[0];
    int top = y - font.getHeight() / 2;
    g.setFont(font);
    g.setColor(Display.textColor[0], Display.textColor[1], Display.textColor[2]);
    if (text != null) {
      g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
    } else {
      animation.drawFrame(g, left + animation.getFrameBounds()[2] / 2, y);
    }
    g.drawString(Display.padNumber(value, digits), left + labelWidth(font) + spacing, top,
        Graphics.TOP | Graphics.LEFT);
    return true;
  }
}
