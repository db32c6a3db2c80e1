/**
 * The time unit of the effects: one unit is one frame, in fixed point.
 */
public final class Clock {
  public static final long UNIT = FixedMath.toFixed(1);
}
