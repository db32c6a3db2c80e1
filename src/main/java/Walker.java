/**
 * A mover of the maze: the player, an enemy or a pickup. It goes dir (2 left, 4 up, 8 right, 16
 * down) at its speed in fixed point; on every junction it reaches, the game routes it. Where the
 * junction does not open its way it waits, unless it flees into the lair.
 */
public final class Walker extends Actor {
  private static final int CELL = 9;
  private static final int PAD = 2;

  public int dir;
  public long speed;
  public long prevSpeed;
  /** The chance, in percent, that an enemy chases the player at a junction. */
  public int burst;
  /** The junction it passed last. */
  public TileNode startNode;

  MazeGame game;
  private long x;
  private long y;

  public Walker(int x, int y, Drawable sprite, MazeGame game) {
    super(x, y, sprite);
    this.game = game;
    moveTo(x, y);
  }

  public Walker(TileNode start, Drawable sprite, MazeGame game) {
    this(start.x, start.y, sprite, game);
    startNode = start;
  }

  public void moveTo(int px, int py) {
    x = FixedMath.toFixed(px);
    y = FixedMath.toFixed(py);
    place();
  }

  /** Puts the position on the fixed point place, so that routing and collisions see it. */
  private void place() {
    position[0] = (int)FixedMath.toInt(x);
    position[1] = (int)FixedMath.toInt(y);
  }

  public void restoreSpeed() {
    speed = prevSpeed;
  }

  /** The player's move on the held direction, at the given speed. */
  public void fire(long newSpeed, int newDir) {
    speed = newSpeed;
    dir = newDir;
  }

  /** The junction under the walker when it stands on one's point, else null. */
  private TileNode node() {
    if (((int)FixedMath.toInt(x) - PAD) % CELL != CELL / 2 || ((int)FixedMath.toInt(y) - PAD) % CELL != CELL / 2
        || (x & 0xffff) != 0 || (y & 0xffff) != 0) {
      return null;
    }
    int gx = ((int)FixedMath.toInt(x) - PAD) / CELL;
    int gy = ((int)FixedMath.toInt(y) - PAD) / CELL;
    TileNode[][] nodes = game.tileNodes;
    return gx >= 0 && gy >= 0 && gx < nodes.length && gy < nodes[gx].length ? nodes[gx][gy] : null;
  }

  /** True when the walker may go that way now: on a junction where it opens, else along its line. */
  public boolean canMove(int way) {
    TileNode node = node();
    if (node != null) {
      return (node.flags & way) != 0;
    }
    boolean across = dir == 2 || dir == 8;
    return across ? way == 2 || way == 8 : way == 4 || way == 16;
  }

  /** Moves on by its speed, stopping on each junction on the way to be routed. */
  public boolean update() {
    long left = speed;
    while (left > 0 && dir != 0) {
      TileNode node = node();
      if (node != null && (node.flags & dir) == 0 && tags[2] != 28) {
        break;
      }
      boolean across = dir == 2 || dir == 8;
      int sign = dir == 8 || dir == 16 ? 1 : -1;
      long p = across ? x : y;
      // The next cell centre ahead: centres lie at PAD + CELL / 2 + k * CELL.
      long unit = FixedMath.toFixed(CELL);
      long base = FixedMath.toFixed(PAD + CELL / 2);
      long d = p - base;
      long k = d / unit;
      if (d % unit != 0 && d < 0) {
        k--;
      }
      long next = sign > 0 ? base + (k + 1) * unit : base + (d % unit == 0 ? k - 1 : k) * unit;
      long distance = sign > 0 ? next - p : p - next;
      if (left < distance) {
        p += sign * left;
        left = 0;
      } else {
        p = next;
        left -= distance;
      }
      if (across) {
        x = p;
      } else {
        y = p;
      }
      // The game routes from the positions, so the walker stands on the junction when asked.
      place();
      node = node();
      if (node != null) {
        game.routeEnemy(this, node);
      }
    }
    return true;
  }
}
