/**
 * Moves an actor along x (axis 15) or y (axis 16), one step a frame. Its values: 0 the upper
 * bound, 1 the lower bound, 3 the speed in pixels a frame, 4 the frames to wait before the first
 * step, 10220222 the repeats (0 ends the motion at a bound, any other value turns back there) and
 * 21100212, for a fall that gathers speed, the speed it gains up to beyond 2.
 */
public final class Decoration {
  private Actor actor;
  private int axis;
  private int upper;
  private int lower;
  private boolean hasUpper;
  private boolean hasLower;
  private int speed;
  private int wait;
  private int repeats;
  private int fall = -1;
  private int frames;
  private boolean ended;

  public Decoration(Actor actor, int axis) {
    this.actor = actor;
    this.axis = axis;
  }

  public void setValue(int key, int value) {
    switch (key) {
      case 0:
        upper = value;
        hasUpper = true;
        break;
      case 1:
        lower = value;
        hasLower = true;
        break;
      case 3:
        speed = value;
        break;
      case 4:
        wait = value;
        break;
      case 10220222:
        repeats = value;
        break;
      case 21100212:
        fall = value;
        break;
    }
  }

  public int getValue(int key) {
    switch (key) {
      case 0:
        return upper;
      case 1:
        return lower;
      case 3:
        return speed;
      case 4:
        return wait;
      case 10220222:
        return repeats;
      default:
        return fall;
    }
  }

  /** One frame of the motion; false once it has ended. */
  public boolean step() {
    if (ended) {
      return false;
    }
    if (wait > 0) {
      wait--;
      return true;
    }
    // A fall speeds up by one pixel every four frames until it reaches 2 more than its value.
    if (fall >= 0 && ++frames % 4 == 0 && speed < fall + 2) {
      speed++;
    }
    int i = axis == 15 ? 0 : 1;
    int[] p = actor.position;
    p[i] += speed;
    if (hasUpper && speed > 0 && p[i] >= upper) {
      p[i] = upper;
    } else if (hasLower && speed < 0 && p[i] <= lower) {
      p[i] = lower;
    } else {
      return true;
    }
    // The listener sees the speed that reached the bound, and may change it before it turns.
    actor.fire(axis);
    if (actor.listener != null && !actor.listener.onMotionEvent(actor, axis, speed)) {
      actor.kill();
    }
    if (repeats == 0) {
      ended = true;
      return false;
    }
    speed = -speed;
    return true;
  }
}
