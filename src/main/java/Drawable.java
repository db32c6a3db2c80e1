import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What an Actor shows: a strip of frames cut from an image, or Areas. Frames are centred on the
 * point they are drawn at. A strip stands still unless it has a frame delay or a number of plays.
 */
public class Drawable {
  public static final Drawable NONE = new Drawable();
  private static final int[] EMPTY = { 0, 0, 0, 0 };

  private Area[] frames;
  private int count;
  /** False when the frames belong to other drawables, so clear keeps them. */
  private boolean sheet;
  private int frame;
  private int delay;
  private int ticks;
  /** 0 loops from the last frame to the first, 1 plays back and forth. */
  private int mode;
  private int direction = 1;
  /** How many times the strip plays before it ends; 0 is forever. */
  private int repeat;
  private int plays;
  private boolean playing = true;
  private boolean finished;
  private Drawable next;
  private int[] bounds;
  private int[] viewport;
  private int lastTick = -1;

  public Drawable() {
    this(false);
  }

  public Drawable(boolean sheet) {
    this.sheet = sheet;
    frames = new Area[4];
  }

  public Drawable(Area area) {
    this(true);
    addFrame(area);
  }

  public Drawable(Image image) {
    this(image, 0, 0, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight(), 1);
  }

  /** A strip of count frames of width by height, side by side from x, y. */
  public Drawable(Image image, int x, int y, int width, int height, int count) {
    this(true);
    for (int i = 0; i < count; i++) {
      addFrame(new Button(0, 0, image, new int[] { x + i * width, y, width, height }, null));
    }
  }

  public void addFrame(Area area) {
    if (count == frames.length) {
      Area[] grown = new Area[count << 1];
      System.arraycopy(frames, 0, grown, 0, count);
      frames = grown;
    }
    frames[count++] = area;
  }

  public Area getFrame(int index) {
    return frames[index];
  }

  public void setFrame(int index) {
    if (index >= 0 && index < count) {
      frame = index;
    }
  }

  /** The bounds of the current frame around the point it is drawn at. */
  public int[] getFrameBounds() {
    if (finished && next != null) {
      return next.getFrameBounds();
    }
    if (bounds != null) {
      return bounds;
    }
    return count > 0 ? frames[frame].getBounds() : EMPTY;
  }

  /** Sets the bounds that getFrameBounds gives, in place of the frames' own. */
  public void setBounds(int[] rect) {
    bounds = rect;
  }

  /** The area, around the point drawn at, outside which nothing of the frames is drawn. */
  public void setViewport(int[] rect) {
    viewport = rect;
  }

  public void setFrameDelay(int delay) {
    this.delay = delay;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setRepeat(int repeat) {
    this.repeat = repeat;
  }

  /** The drawable shown once this one has played its repeats. */
  public void setNext(Drawable next) {
    this.next = next;
  }

  public void play() {
    playing = true;
  }

  public void stop() {
    playing = false;
  }

  /** Back to the first frame, playing again. */
  public void rewind() {
    frame = 0;
    ticks = 0;
    plays = 0;
    direction = 1;
    finished = false;
  }

  /** Drops the bounds set, so the frames' own count again. */
  public void refresh() {
    bounds = null;
  }

  /** Drops the frames cut from this drawable's own sheet, so their image can be freed. */
  public void clear() {
    if (sheet) {
      frames = new Area[4];
      count = 0;
      frame = 0;
    }
  }

  /** A drawable showing the same frames, with a play state of its own. */
  public Drawable copy() {
    Drawable d = new Drawable(false);
    d.frames = frames;
    d.count = count;
    d.frame = frame;
    d.delay = delay;
    d.mode = mode;
    d.repeat = repeat;
    d.bounds = bounds;
    d.viewport = viewport;
    d.next = next != null ? next.copy() : null;
    return d;
  }

  /**
   * Moves the strip on by one frame for the given tick; a drawable shared by several actors moves
   * once a tick. False once it has ended.
   */
  public boolean advance(int tick) {
    if (finished) {
      return next != null && next.advance(tick);
    }
    if (tick == lastTick) {
      return true;
    }
    lastTick = tick;
    int step = delay > 0 ? delay : repeat > 0 ? 1 : 0;
    if (!playing || step == 0 || count == 0 || ++ticks < step) {
      return true;
    }
    ticks = 0;
    frame += direction;
    if (mode == 1 && count > 1 && (frame == count - 1 || frame == 0)) {
      if (frame == 0) {
        plays++;
      }
      direction = frame == 0 ? 1 : -1;
    } else if (frame >= count) {
      frame = 0;
      plays++;
    }
    if (repeat > 0 && plays >= repeat) {
      finished = true;
      frame = 0;
      return next != null;
    }
    return true;
  }

  /** Draws the current frame centred on x, y; false when the frame has ended. */
  public boolean drawFrame(Graphics g, int x, int y) {
    if (finished) {
      return next != null && next.drawFrame(g, x, y);
    }
    if (count == 0) {
      return true;
    }
    if (viewport != null) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x + viewport[0], y + viewport[1], viewport[2], viewport[3]);
      boolean going = frames[frame].paint(g, x, y);
      g.setClip(cx, cy, cw, ch);
      finished = !going;
    } else {
      finished = !frames[frame].paint(g, x, y);
    }
    return !finished || next != null;
  }
}
