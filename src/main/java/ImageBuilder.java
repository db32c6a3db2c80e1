import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A line of text in a box: padding left, top, right and bottom around it, an optional background,
 * laid out by an ItemStyle. The box's top is at the point painted at; the alignment puts its left
 * edge, right edge or centre there.
 */
public class ImageBuilder extends Item {
  private Font font;
  private ItemStyle style;
  private String text;
  private int[] padding;
  private int[] background;

  public ImageBuilder(Font font, ItemStyle style, String text, int[] padding) {
    super(0, 0, 0, 0);
    this.font = font;
    this.style = style;
    this.padding = padding != null ? padding : new int[4];
    setText(text);
  }

  public void setText(String text) {
    this.text = text;
    int width = font.stringWidth(text);
    if (style.width > 0 && width > style.width) {
      width = style.width;
    }
    bounds[2] = width + padding[0] + padding[2];
    bounds[3] = font.getHeight() * (style.lines > 0 ? style.lines : 1) + padding[1] + padding[3];
    switch (style.anchor & 3) {
      case 1:
        bounds[0] = -bounds[2];
        break;
      case 2:
        bounds[0] = -bounds[2] / 2;
        break;
      default:
        bounds[0] = 0;
        break;
    }
  }

  /** The box's fill, or null for none. */
  public void setBackground(int[] color) {
    background = color;
  }

  /** A new image of the box with its background and text. */
  public Image getImage() {
    Image image = Image.createImage(bounds[2], bounds[3]);
    paint(image.getGraphics(), -bounds[0], 0);
    return image;
  }

  public boolean paint(Graphics g, int x, int y) {
    if (background != null) {
      g.setColor(background[0], background[1], background[2]);
      g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
    }
    if (style.color >= 0) {
      g.setColor(style.color);
    } else {
      g.setColor(Display.textColor[0], Display.textColor[1], Display.textColor[2]);
    }
    g.setFont(font);
    g.drawString(text, x + bounds[0] + padding[0], y + bounds[1] + padding[1], Graphics.TOP | Graphics.LEFT);
    return true;
  }
}
