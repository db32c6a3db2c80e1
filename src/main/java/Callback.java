import javax.microedition.lcdui.Graphics;

/**
 * Paints the lines of a game's bar through its menu.
 */
public final class Callback implements Area {
  private GameMenu menu;

  public Callback(GameMenu menu) {
    this.menu = menu;
  }

  public boolean paint(Graphics g, int x, int y) {
    return menu.drawBackgroundLines(g);
  }

  public int[] getBounds() {
    return new int[] { 0, 0, GameMenu.SCREEN_WIDTH, 12 };
  }
}
