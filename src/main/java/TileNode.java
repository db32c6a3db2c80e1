import java.util.Vector;

/**
 * A junction of the maze: its cell, its point on the screen, its openings (2 left, 4 up, 8 right,
 * 16 down, with 1 open, 0x20 the player's start and 0x40 the lair) and the routes, squares of four
 * corners, that it is a corner of.
 */
public final class TileNode {
  public final int gx;
  public final int gy;
  public final int x;
  public final int y;
  public final int flags;
  /** Each route holds its corners (top left, top right, bottom left, bottom right) and an int[5]. */
  public final Vector routes = new Vector();

  public TileNode(int gx, int gy, int x, int y, int flags) {
    this.gx = gx;
    this.gy = gy;
    this.x = x;
    this.y = y;
    this.flags = flags;
  }

  /**
   * The walker reached this node from the one it passed last: the cells between them are walked
   * on the sides of the routes of both. A route whose four sides are walked goes to the game with
   * its use count raised, and its sides start again. The count stops at 5, the last that the
   * game's colours go to.
   */
  public void occupy(Walker walker) {
    TileNode from = walker.startNode;
    walker.startNode = this;
    if (from == null || from == this) {
      return;
    }
    Vector seen = new Vector();
    for (int n = 0; n < 2; n++) {
      Vector list = n == 0 ? routes : from.routes;
      for (int i = 0; i < list.size(); i++) {
        Vector route = (Vector)list.elementAt(i);
        if (seen.contains(route)) {
          continue;
        }
        seen.addElement(route);
        TileNode home = (TileNode)route.elementAt(0);
        TileNode right = (TileNode)route.elementAt(1);
        TileNode bottom = (TileNode)route.elementAt(2);
        int[] count = (int[])route.elementAt(4);
        walk(count, 0, from, home.gy, home.gx, right.gx, true);
        walk(count, 1, from, right.gx, right.gy, bottom.gy, false);
        walk(count, 2, from, bottom.gy, home.gx, right.gx, true);
        walk(count, 3, from, home.gx, home.gy, bottom.gy, false);
        if (count[0] == full(home.gx, right.gx) && count[2] == full(home.gx, right.gx)
            && count[1] == full(home.gy, bottom.gy) && count[3] == full(home.gy, bottom.gy)) {
          count[0] = count[1] = count[2] = count[3] = 0;
          if (count[4] < 5) {
            count[4]++;
          }
          walker.game.onEvent(route);
        }
      }
    }
  }

  /** The bits of the cell steps from start to end. */
  private static int full(int start, int end) {
    return ((1 << (end - start)) - 1);
  }

  /**
   * Marks the steps between from and this node on a side of a route: a row (line is its y) or a
   * column (line is its x) from start to end.
   */
  private void walk(int[] count, int side, TileNode from, int line, int start, int end, boolean row) {
    int a = row ? from.gx : from.gy;
    int b = row ? gx : gy;
    if ((row ? from.gy != line || gy != line : from.gx != line || gx != line) || Math.min(a, b) < start
        || Math.max(a, b) > end) {
      return;
    }
    for (int k = Math.min(a, b); k < Math.max(a, b); k++) {
      count[side] |= 1 << (k - start);
    }
  }
}
