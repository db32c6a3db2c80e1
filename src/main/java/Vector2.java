/**
 * A velocity in fixed point, with the point it starts from.
 */
public final class Vector2 {
  /** One unit of time, a frame, in fixed point. */
  public static final long unit = FixedMath.toFixed(1);

  private long[] components = new long[2];
  private long[] origin = new long[2];

  public Vector2() {
  }

  public Vector2(long x, long y) {
    set(x, y);
  }

  public void set(long x, long y) {
    components[0] = x;
    components[1] = y;
  }

  /** The x and y parts; the array is the vector's own. */
  public long[] getComponents() {
    return components;
  }

  public void setOrigin(long x, long y) {
    origin[0] = x;
    origin[1] = y;
  }

  /** Adds the force to the speed, keeping the direction. */
  public void applyImpulse(long force) {
    long length = FixedMath.sqrt(FixedMath.multiply(components[0], components[0])
        + FixedMath.multiply(components[1], components[1]));
    if (length == 0) {
      return;
    }
    components[0] += FixedMath.divide(FixedMath.multiply(components[0], force), length);
    components[1] += FixedMath.divide(FixedMath.multiply(components[1], force), length);
  }
}
