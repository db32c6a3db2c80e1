/**
 * The collision square of a brick, in fixed point: its centre and half its side. A moving ball
 * hits it as a point hits the square grown by the ball's radius.
 */
public final class Wall {
  /** The brick's actor. */
  public Actor actor;

  private long x;
  private long y;
  private long half;
  private long[] bounds;
  /** The axis of the last impact, 0 for x and 1 for y, and the sign the ball leaves with. */
  private int axis;
  private int sign;

  public Wall(long x, long y, long half) {
    this.x = x;
    this.y = y;
    this.half = half;
    bounds = new long[] { x - half, y - half, half << 1, half << 1 };
  }

  public long[] getBounds() {
    return bounds;
  }

  /**
   * The time, within dt, at which a circle at px, py moving at v first touches the square, or -1
   * when it does not in that time. A circle already inside is not hit.
   */
  public long timeOfImpact(long px, long py, long radius, Vector2 v, long dt) {
    long[] c = v.getComponents();
    long[] enter = new long[2];
    long[] exit = new long[2];
    long[] p = { px, py };
    long[] centre = { x, y };
    for (int i = 0; i < 2; i++) {
      long min = centre[i] - half - radius;
      long max = centre[i] + half + radius;
      if (c[i] == 0) {
        if (p[i] <= min || p[i] >= max) {
          return -1;
        }
        enter[i] = Long.MIN_VALUE;
        exit[i] = Long.MAX_VALUE;
      } else {
        long t1 = FixedMath.divide(min - p[i], c[i]);
        long t2 = FixedMath.divide(max - p[i], c[i]);
        enter[i] = Math.min(t1, t2);
        exit[i] = Math.max(t1, t2);
      }
    }
    long in = Math.max(enter[0], enter[1]);
    long out = Math.min(exit[0], exit[1]);
    if (in > out || in < 0 || in > dt) {
      return -1;
    }
    axis = enter[0] > enter[1] ? 0 : 1;
    sign = c[axis] > 0 ? -1 : 1;
    return in;
  }

  /** Turns the velocity back from the side of the last impact. */
  public void bounce(Vector2 v) {
    long[] c = v.getComponents();
    long part = c[axis] < 0 ? -c[axis] : c[axis];
    c[axis] = sign * part;
  }
}
