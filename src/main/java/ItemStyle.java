/**
 * How a line of text is laid out: its colour (-1 for the text colour), its number of lines, its
 * anchor (the low two bits are the alignment: 0 left, 1 right, 2 centred) and its width.
 */
public final class ItemStyle {
  public final int color;
  public final int lines;
  public final int anchor;
  public final int width;

  public ItemStyle(int color, int lines, int anchor, int width) {
    this.color = color;
    this.lines = lines;
    this.anchor = anchor;
    this.width = width;
  }
}
