/**
 * What an Actor reports to the one that listens to it.
 */
public interface GameListener {
  /** The actor left the scene: it was removed, it ended or it was killed. */
  void onFocus(Actor actor);

  /** Called every frame in place of the actor's own update; false removes the actor. */
  boolean canSelect(Actor actor);

  /** Called after the actor moved; false removes the actor. */
  boolean canLeave(Actor actor);

  /** A motion of the actor reached a bound: axis 15 (x) or 16 (y) at the given speed. */
  boolean onMotionEvent(Actor actor, int axis, int speed);

  /** An event code that the actor posted or mapped fired. */
  void onEvent(Actor actor, int code);
}
