/*
 * Container actor that keeps its children in a doubly linked list in ascending layer order and
 * paints them in list order, so higher layers land on top. Its reported bounds come from the
 * rectangle given to the four-argument constructor or else from the union of its children, shifted
 * by its own position. Painting is gated by fadeTicks, can fill a colour, and narrows the shared
 * Display.clip to the panel's clip while the children draw, restoring it afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class Panel extends Actor implements Area {
  private Actor firstChild;
  private boolean needsRefresh = false;
  // 804001 keeps the panel drawn every frame; any other value counts down and stops drawing at 0
  public int fadeTicks = 804001;
  private int[] fillColor = null;
  /**
   * baseBounds is set only by the four-argument constructor and childBounds only by
   * recalculateBounds; bounds is the reported rectangle derived from whichever one applies.
   */
  private int[] baseBounds;
  private int[] childBounds;
  private int[] clipBounds = null;
  private int[] clipCache;
  /**
   * Reused by translatedClip, so each call overwrites the previous result, and Display.clip points
   * at this array while children paint.
   */
  private int[] clipScratch = new int[4];
  private int[] bounds = null;
  static final int[] EMPTY_BOUNDS = { 0, 0, 0, 0 };
  private int offsetX;
  private int offsetY;
  private byte frameCounter;

  public Panel() {
  }

  public Panel(int x, int y, int width, int height) {
    super(new Drawable());
    this.baseBounds = new int[] { x, y, width, height };
    this.bounds = new int[] { x, y, width, height };
    // Panels built with a rectangle clip their children to it; the no-argument form has no clip
    // until setClip is called.
    this.clipBounds = new int[] { x, y, width, height };
    applyBounds(new int[] { x, y, width, height });
  }

  private void applyBounds(int[] rect) {
    if (animation == Drawable.NONE)
      setSprite(new Drawable());
    animation.setBounds(rect);
    animation.setViewport(rect);
  }

  public final int[] getBounds() {
    updateBounds(position[0], position[1]);
    return this.bounds != null ? this.bounds : EMPTY_BOUNDS;
  }

  /**
   * Inserts before the first node whose layer is strictly greater, or at the tail, so equal layers
   * keep insertion order: layers 0, 0, 255 plus a new 0 give 0, 0, 0, 255. Panels without a fixed
   * rectangle recompute their bounds on each insert.
   */
  public final void insertSorted(Actor child, int depth) {
    child.layer = depth;
    Actor cur;
    if (this.firstChild != null) {
      for (cur = this.firstChild; cur != null; cur = cur.next) {
        if (cur.layer > depth) {
          child.next = cur;
          child.prev = cur.prev;
          if (child.prev != null) {
            child.prev.next = child;
          }
          cur.prev = child;
          if (this.firstChild == cur) {
            this.firstChild = child;
          }
          break;
        }
        if (cur.next == null) {
          cur.next = child;
          child.prev = cur;
          child.next = null;
          break;
        }
      }
    } else {
      this.firstChild = child;
      child.next = null;
      child.prev = null;
    }
    if (this.baseBounds == null) {
      recalculateBounds();
    }
    child.flags |= 0x800;
  }

  public final void addChild(Actor child) {
    insertSorted(child, child.layer);
  }

  /**
   * Releases itself, then each child with that child's own listener; next is read first because
   * removeChild nulls the links.
   */
  final void release(GameListener listener) {
    super.release(listener);
    Actor next;
    for (Actor cur = this.firstChild; cur != null; cur = next) {
      next = cur.next;
      cur.release(cur.listener);
      removeChild(cur);
    }
  }

  /**
   * The child is expected to be in this list; the head moves only if the child was first, and flag
   * 0x800 set by insertSorted is cleared.
   */
  public final void removeChild(Actor child) {
    if (child.prev != null) {
      child.prev.next = child.next;
    }
    if (child.next != null) {
      ((Actor)child.next).prev = child.prev;
    }
    if (this.firstChild == child) {
      this.firstChild = child.next;
    }
    child.next = null;
    child.prev = null;
    child.flags &= ~0x800;
  }

  public void setFillColor(int[] color) {
    this.fillColor = color;
  }

  public final int[] getFillColor() {
    return this.fillColor;
  }

  /**
   * Keys reach only children with both 0x100 and 0x400 set; their results are ignored, and the
   * panel's own result is returned.
   */
  public final boolean dispatchKey(byte key) {
    Actor cur;
    for (cur = this.firstChild; cur != null; cur = cur.next) {
      if (((cur.flags & 0x100) > 0) && ((cur.flags & 0x400) > 0)) {
        cur.dispatchKey(key);
      }
    }
    return super.dispatchKey(key);
  }

  public final boolean dispatchEvent(byte event) {
    Actor cur;
    for (cur = this.firstChild; cur != null; cur = cur.next) {
      // Events need only flag 0x400, unlike keys.
      if ((cur.flags & 0x400) > 0) {
        cur.dispatchEvent(event);
      }
    }
    return super.dispatchEvent(event);
  }

  /**
   * Unlinks every child without releasing it or clearing its 0x800 flag, unlike removeChild.
   */
  public void clear() {
    Actor cur = this.firstChild;
    while (cur != null) {
      Actor node = cur;
      cur = cur.next;
      node.prev = null;
      node.next = null;
    }
    this.firstChild = null;
  }

  // Clip rectangle moved to the given origin, or null when no clip is set
  private int[] translatedClip(int x, int y) {
    if (this.clipBounds == null) {
      return null;
    }
    this.clipScratch[0] = this.clipBounds[0] + x;
    this.clipScratch[1] = this.clipBounds[1] + y;
    this.clipScratch[2] = this.clipBounds[2];
    this.clipScratch[3] = this.clipBounds[3];
    return this.clipScratch;
  }

  public boolean paintChildren(int x, int y, Graphics graphics) {
    if (this.fadeTicks == 0) {
      return true;
    }
    // With fadeTicks 804001 the panel draws every frame; otherwise it draws while counting down,
    // and at 0 it is skipped but still reports true so the parent keeps it.
    if (this.fadeTicks != 804001) {
      this.fadeTicks -= 1;
    }
    this.offsetX = (x - position[0]);
    this.offsetY = (y - position[1]);
    int[] savedClip = Display.clip;
    if (this.clipBounds != null) {
      int[] clipRect = translatedClip(x, y);
      int[] displayClip = Display.clip;

      // Intersection with the current display clip, clamped at zero: clip (0, 0, 176, 12) drawn at
      // (32, 208) under a display clip of (0, 0, 240, 320) gives (32, 208, 176, 12), and a
      // rectangle wholly outside gets width or height 0.
      int left = clipRect[0] > displayClip[0] ? clipRect[0] : displayClip[0];

      int top = clipRect[1] > displayClip[1] ? clipRect[1] : displayClip[1];

      int w = clipRect[0] + clipRect[2] < displayClip[0] + displayClip[2] ? clipRect[0] + clipRect[2] - left : displayClip[0] + displayClip[2] - left;

      int h = clipRect[1] + clipRect[3] < displayClip[1] + displayClip[3] ? clipRect[1] + clipRect[3] - top : displayClip[1] + displayClip[3] - top;

      clipRect[0] = left > 0 ? left : 0;
      clipRect[1] = top > 0 ? top : 0;
      clipRect[2] = w > 0 ? w : 0;
      clipRect[3] = h > 0 ? h : 0;
      Display.clip = clipRect;
      graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      this.clipCache = null;
      if (this.fillColor != null) {
        graphics.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
        graphics.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      }
    }
    // A fill with no clip covers the panel bounds, shifted by the parent origin held in offsetX
    // and offsetY.
    if ((this.fillColor != null) && (this.bounds != null) && (this.clipBounds == null)) {
      int[] bounds = getBounds();
      graphics.setColor(this.fillColor[0], this.fillColor[1], this.fillColor[2]);
      graphics.fillRect(bounds[0] + this.offsetX, bounds[1] + this.offsetY, bounds[2], bounds[3]);
    }
    if (animation != Drawable.NONE) {
      super.paintChildren(x, y, graphics);
    }
    Actor nextChild;
    for (Actor child = this.firstChild; child != null; child = nextChild) {
      nextChild = child.next;
      // A child whose render returns false is unlinked; nextChild is saved first because
      // removeChild nulls the link.
      if (!child.render(x, y, graphics)) {
        removeChild(child);
      }
    }
    if (this.clipBounds != null) {
      Display.clip = savedClip;
      graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }
    return true;
  }

  /**
   * Unions all child bounds into childBounds, copies them to bounds and to the sprite, then
   * applies the position. With no children it returns early, so after a first call bounds stays
   * zeroed.
   */
  public final void recalculateBounds() {
    if (this.childBounds == null) {
      this.childBounds = new int[4];
      this.bounds = new int[4];
    }
    Actor first;
    if ((first = this.firstChild) == null) {
      return;
    }
    System.arraycopy(first.getBounds(), 0, this.childBounds, 0, 4);
    for (Actor cur = first.next; cur != null; cur = cur.next) {
      this.childBounds = Display.union(this.childBounds, cur.getBounds());
    }
    System.arraycopy(this.childBounds, 0, this.bounds, 0, 4);
    applyBounds(Display.makeRect(this.childBounds[0], this.childBounds[1], this.childBounds[2], this.childBounds[3]));
    updateBounds(position[0], position[1]);
  }

  public final void setClip(int x, int y, int width, int height) {
    // Allocates a fresh array, so a rectangle returned earlier by getClip is not changed.
    this.clipBounds = new int[4];
    this.clipBounds[0] = x;
    this.clipBounds[1] = y;
    this.clipBounds[2] = width;
    this.clipBounds[3] = height;
  }

  public final int[] getClip() {
    return this.clipBounds;
  }

  /**
   * Only x and y move; width and height keep the values last copied in, and a fixed base rectangle
   * takes precedence over the children's union.
   */
  private void updateBounds(int dx, int dy) {
    if (this.baseBounds != null) {
      this.bounds[0] = (this.baseBounds[0] + dx);
      this.bounds[1] = (this.baseBounds[1] + dy);
    } else if (this.childBounds != null) {
      this.bounds[0] = (this.childBounds[0] + dx);
      this.bounds[1] = (this.childBounds[1] + dy);
    }
  }

  /**
   * Stable insertion sort for use after layers change: each out-of-order node moves just after the
   * last earlier node whose layer is not greater, e.g. layers 0, 5, 3 become 0, 3, 5.
   */
  public final void sortChildren() {
    Actor cur;
    if (this.firstChild == null) {
      return;
    }
    for (cur = this.firstChild.next; cur != null; ) {
      if (cur.prev.layer > cur.layer) {
        Actor saved = cur.next;
        Actor insertAfter;
        for (insertAfter = cur.prev; (insertAfter != null) && (insertAfter.layer > cur.layer); insertAfter = insertAfter.prev);
        cur.prev.next = cur.next;
        if (cur.next != null) {
          ((Actor)cur.next).prev = cur.prev;
        }
        if (insertAfter == null) {
          cur.prev = null;
          cur.next = this.firstChild;
          ((Actor)this.firstChild).prev = cur;
          this.firstChild = cur;
        } else {
          cur.next = insertAfter.next;
          cur.prev = insertAfter;
          insertAfter.next = cur;
          ((Actor)cur.next).prev = cur;
        }
        cur = saved;
      } else {
        cur = cur.next;
      }
    }
  }

  /**
   * Recurses into child panels and clears every child's sprite, leaving this panel's own sprite
   * alone.
   */
  public void flush() {
    Actor cur;
    for (cur = this.firstChild; cur != null; cur = cur.next) {
      if ((cur instanceof Panel)) {
        ((Panel)cur).flush();
      }
      cur.animation.clear();
    }
  }

  public final boolean paint(Graphics graphics, int x, int y) {
    // frameCounter is a byte, so it wraps from 127 to -128; the current display event reaches the
    // children before drawing starts at the parent origin plus this panel's position.
    this.frameCounter = (byte)(this.frameCounter + 1);
    dispatchEvent(Display.events.current);
    return paintChildren(x + position[0], y + position[1], graphics);
  }
}
