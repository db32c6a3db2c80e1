import javax.microedition.lcdui.Graphics;

/**
 * A thing in a scene: a Drawable at a position inside its parent Panel, updated and drawn once a
 * frame, and reporting to its listener.
 * Flags: 1 removes it when it leaves its area, 2 removes it when its motion ends, 0x100 takes keys,
 * 0x200 is free for the games, 0x400 keeps it active (updated and drawn), 0x800 marks it as a child
 * of a Panel.
 */
public class Actor {
  public int[] position = new int[2];
  /** The drawing order in a Panel: lower layers are drawn first. */
  public int layer;
  /** tags[2] is the type that the listener tells actors apart by. */
  public short[] tags = new short[3];
  public int flags = 0x400;
  public GameListener listener;
  public Object data;
  public Object target;
  public int[] extra;
  public Actor next;
  public Actor prev;
  public Drawable animation = Drawable.NONE;
  public Decoration motion;
  public Decoration returnMotion;

  private int[] bounds = new int[4];
  private int[] area;
  private int lifetime;
  private int style;
  private int ticks;
  private boolean dead;
  /** The posted event: frames left and its code, or -1 frames when none is pending. */
  private int postedFrames = -1;
  private int postedCode;
  /** Mapped events as pairs of trigger and code. */
  private int[] mapped = new int[0];

  public Actor() {
  }

  public Actor(Drawable animation) {
    this.animation = animation;
  }

  public Actor(int x, int y) {
    position[0] = x;
    position[1] = y;
  }

  public Actor(int x, int y, Drawable animation) {
    this(x, y);
    this.animation = animation;
  }

  public void setSprite(Drawable animation) {
    this.animation = animation;
  }

  public void setMotion(Decoration motion) {
    this.motion = motion;
  }

  public void setReturnMotion(Decoration motion) {
    returnMotion = motion;
  }

  /** Sets the flags of the low byte: 1 and 2 and the free bits, keeping the others. */
  public void setFlags(int low) {
    flags = (flags & ~0xff) | (low & 0xff);
  }

  public void setFlag(int flag, boolean on) {
    if (on) {
      flags |= flag;
    } else {
      flags &= ~flag;
    }
  }

  public boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  public void activate() {
    flags |= 0x400;
  }

  public void deactivate() {
    flags &= ~0x400;
  }

  public short getType() {
    return tags[2];
  }

  public void setType(short type) {
    tags[2] = type;
  }

  /** The area, in the parent's coordinates, that an actor with flag 1 may not leave. */
  public void setBounds(int x, int y, int width, int height) {
    area = new int[] { x, y, width, height };
  }

  /** The number of frames before the actor ends; 0 for no end. */
  public void setLifetime(int frames) {
    lifetime = frames;
  }

  /** 0 shows the actor plainly; n blinks it, n frames shown and n hidden. */
  public void setStyle(int style) {
    this.style = style;
  }

  /** Frames left to live, 0 when there is no limit, or -1 once killed. */
  public int getStatus() {
    return dead ? -1 : lifetime;
  }

  /** Ends the actor: its parent drops it on the next frame and tells its listener. */
  public void kill() {
    dead = true;
  }

  void release(GameListener listener) {
    if (listener != null) {
      listener.onFocus(this);
    }
  }

  /**
   * Fires the code to the listener once the given number of frames has passed, in place of any
   * event still pending.
   */
  public void postEvent(int frames, byte code) {
    postedFrames = frames;
    postedCode = code;
  }

  /** Fires the code to the listener whenever the trigger happens: 15 or 16 is a motion reaching a bound. */
  public void mapEvent(int trigger, byte code) {
    for (int i = 0; i < mapped.length; i += 2) {
      if (mapped[i] == trigger) {
        mapped[i + 1] = code;
        return;
      }
    }
    int[] grown = new int[mapped.length + 2];
    System.arraycopy(mapped, 0, grown, 0, mapped.length);
    grown[mapped.length] = trigger;
    grown[mapped.length + 1] = code;
    mapped = grown;
  }

  void fire(int trigger) {
    for (int i = 0; i < mapped.length; i += 2) {
      if (mapped[i] == trigger && listener != null) {
        listener.onEvent(this, mapped[i + 1]);
      }
    }
  }

  /** Fires the events mapped on the key. */
  public boolean dispatchKey(byte key) {
    fire(key);
    return true;
  }

  /** Counts the posted event down by the frames passed and fires it when it is due. */
  public boolean dispatchEvent(byte frames) {
    if (postedFrames >= 0) {
      postedFrames -= frames;
      if (postedFrames <= 0) {
        postedFrames = -1;
        if (listener != null) {
          listener.onEvent(this, postedCode);
        }
      }
    }
    return true;
  }

  /** One frame of the actor's own; false ends it. Used when no listener updates it. */
  public boolean update() {
    return true;
  }

  /**
   * Updates the actor for this frame and draws it inside a parent whose origin is x, y; false when
   * the actor has ended and was released.
   */
  public boolean render(int x, int y, Graphics g) {
    if (dead) {
      release(listener);
      return false;
    }
    if ((flags & 0x400) == 0) {
      return true;
    }
    ticks++;
    boolean keep = listener != null ? listener.canSelect(this) : update();
    if (keep && motion != null && !motion.step() && (flags & 2) != 0) {
      keep = false;
    }
    if (keep && returnMotion != null && !returnMotion.step() && (flags & 2) != 0) {
      keep = false;
    }
    if (keep && lifetime > 0 && --lifetime == 0) {
      keep = false;
    }
    if (keep && (flags & 1) != 0 && area != null && (position[0] < area[0] || position[1] < area[1]
        || position[0] >= area[0] + area[2] || position[1] >= area[1] + area[3])) {
      keep = false;
    }
    if (keep && !dead && listener != null && !listener.canLeave(this)) {
      keep = false;
    }
    if (keep && !dead && !animation.advance(Display.tick)) {
      keep = false;
    }
    if (!keep || dead) {
      dead = true;
      release(listener);
      return false;
    }
    if (style == 0 || ticks / style % 2 == 0) {
      draw(x, y, g);
    }
    return true;
  }

  /** Draws the actor inside a parent whose origin is x, y. */
  public boolean draw(int x, int y, Graphics g) {
    return paintChildren(x + position[0], y + position[1], g);
  }

  public boolean paintChildren(int x, int y, Graphics g) {
    return paint(x, y, g);
  }

  /** Paints the actor at its own point x, y. */
  protected boolean paint(int x, int y, Graphics g) {
    return animation.drawFrame(g, x, y);
  }

  /** The bounds in the parent's coordinates; the array is reused. */
  public int[] getBounds() {
    int[] f = animation.getFrameBounds();
    bounds[0] = position[0] + f[0];
    bounds[1] = position[1] + f[1];
    bounds[2] = f[2];
    bounds[3] = f[3];
    return bounds;
  }

  public int[] getTopLeft() {
    int[] b = getBounds();
    return new int[] { b[0], b[1] };
  }

  public int getTop() {
    return getBounds()[1];
  }

  public int getBottom() {
    int[] b = getBounds();
    return b[1] + b[3];
  }

  public int getRight() {
    int[] b = getBounds();
    return b[0] + b[2];
  }

  public void setTop(int y) {
    position[1] += y - getBounds()[1];
  }

  public void setBottom(int y) {
    position[1] += y - getBottom();
  }

  public void setLeft(int x) {
    position[0] += x - getBounds()[0];
  }

  public void setRight(int x) {
    position[0] += x - getRight();
  }

  /** True when the bounds of the two overlap; an actor does not collide with itself. */
  public boolean collides(Actor other) {
    return other != this && Display.rectOverlap(getBounds(), other.getBounds());
  }
}
