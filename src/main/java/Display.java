import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The full screen canvas: a root Panel of layers updated and drawn once a frame into a buffer, the
 * keys, the sounds and the helpers that every screen uses.
 */
public class Display extends Canvas implements Runnable {
  public static int width;
  public static int height;
  /** The clip in force while a frame is drawn. */
  public static int[] clip;
  /** The frames that passed since the last one, given to the actors' posted events. */
  public static final Events events = new Events();
  /** The number of the frame being drawn. */
  public static int tick;
  public static int[] backgroundColor = { 0, 0, 0 };
  public static int[] textColor = { 255, 255, 255 };
  public static int[] shadowColor = { 0, 0, 0 };
  public static int[] highlightColor = { 255, 255, 0 };
  /** Prints the errors of a frame. */
  public static boolean debug;
  public static final Sound sound = new Sound();

  static MIDlet midlet;
  private static Random random = new Random();

  protected Panel root = new Panel();
  private Image buffer;
  private Item activeArea;
  private boolean clearPending = true;
  private int delay = 40;
  private int keys;
  boolean running;

  public static final class Events {
    public byte current = 1;
  }

  /** The players of the sounds, by the number that load gives. */
  public static final class Sound {
    private Vector players = new Vector();
    private int volume = -1;

    public int load(String name) {
      Player player = null;
      try {
        player = Manager.createPlayer(Display.class.getResourceAsStream("/" + name + ".wav"), "audio/x-wav");
        player.realize();
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
        }
        player = null;
      }
      players.addElement(player);
      applyVolume(player);
      return players.size() - 1;
    }

    /** Plays the sound from its start the given number of times, 0 for ever. */
    public void play(int id, int times) {
      Player player = get(id);
      if (player == null) {
        return;
      }
      try {
        player.stop();
        player.setMediaTime(0);
        player.setLoopCount(times > 0 ? times : -1);
        player.start();
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
        }
      }
    }

    public void stop(int id) {
      Player player = get(id);
      if (player != null) {
        try {
          player.stop();
        } catch (Exception e) {
          if (debug) {
            e.printStackTrace();
          }
        }
      }
    }

    public void stop() {
      for (int i = 0; i < players.size(); i++) {
        stop(i);
      }
    }

    public void setVolume(int volume) {
      this.volume = volume;
      for (int i = 0; i < players.size(); i++) {
        applyVolume(get(i));
      }
    }

    private Player get(int id) {
      return id >= 0 && id < players.size() ? (Player)players.elementAt(id) : null;
    }

    private void applyVolume(Player player) {
      if (player != null && volume >= 0) {
        VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        if (control != null) {
          control.setLevel(volume);
        }
      }
    }
  }

  public Display(MIDlet owner) {
    midlet = owner;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    clip = new int[] { 0, 0, width, height };
    buffer = Image.createImage(width, height);
    activeArea = new Item(0, 0, width, height);
  }

  public static MIDlet getMIDlet() {
    return midlet;
  }

  public static int nextInt(int n) {
    return n > 0 ? (random.nextInt() >>> 1) % n : 0;
  }

  /** True with the given percent of chance. */
  public static boolean chance(int percent) {
    return nextInt(100) < percent;
  }

  public static String padNumber(int n, int digits) {
    String s = String.valueOf(n);
    while (s.length() < digits) {
      s = "0" + s;
    }
    return s;
  }

  public static Image createImage(String name) throws IOException {
    return Image.createImage("/" + name);
  }

  /** A new image of the size, filled with the colour given as 0xRRGGBB. */
  public static Image createImage(int w, int h, int color) {
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, w, h);
    return image;
  }

  /** A copy of the image in which the pixels of the colour are transparent. */
  public static Image makeTransparent(Image image, int[] color) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    int key = (color[0] << 16) | (color[1] << 8) | color[2];
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] = (rgb[i] & 0xffffff) == key ? 0 : rgb[i] | 0xff000000;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }

  /** The colour less the shift, each part kept in 0 to 255. */
  public static int[] shiftColor(int[] color, int[] shift) {
    int[] c = new int[3];
    for (int i = 0; i < 3; i++) {
      c[i] = Math.max(0, Math.min(255, color[i] - shift[i]));
    }
    return c;
  }

  public static boolean rectOverlap(int[] a, int[] b) {
    return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
  }

  public static int[] makeRect(int x, int y, int w, int h) {
    return new int[] { x, y, w, h };
  }

  /** The smallest rectangle holding both. */
  public static int[] union(int[] a, int[] b) {
    int left = Math.min(a[0], b[0]);
    int top = Math.min(a[1], b[1]);
    int right = Math.max(a[0] + a[2], b[0] + b[2]);
    int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
    return makeRect(left, top, right - left, bottom - top);
  }

  public Panel getRoot() {
    return root;
  }

  public void addLayer(Panel layer) {
    root.addChild(layer);
  }

  /** The screen's area; it is painted over everything when the screen changes. */
  public Item getActiveArea() {
    return activeArea;
  }

  protected void clearScreen() {
    clearPending = true;
  }

  /** Sets the frames per second. */
  public void setFrameRate(int rate) {
    delay = 1000 / rate;
  }

  /** True while a key of the game action is held. */
  public boolean isPressed(int action) {
    return (keys & (1 << action)) != 0;
  }

  /**
   * The codes the screens get: digits, '*' and '#' as themselves, the arrows and fire as their
   * game actions, and the left and right soft keys as 15 and 17.
   */
  protected int translate(int keyCode) {
    if (keyCode >= 0) {
      return keyCode;
    }
    if (keyCode == -6) {
      return 15;
    }
    if (keyCode == -7) {
      return 17;
    }
    int action = super.getGameAction(keyCode);
    return action != 0 ? action : keyCode;
  }

  public int getGameAction(int code) {
    if (code > 0 && code < 20) {
      return code;
    }
    try {
      return super.getGameAction(code);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  protected void keyPressed(int keyCode) {
    int code = translate(keyCode);
    if (code > 0 && code < 20) {
      keys |= 1 << code;
    }
    synchronized (this) {
      handleKey(code);
    }
  }

  protected void keyReleased(int keyCode) {
    int code = translate(keyCode);
    if (code > 0 && code < 20) {
      keys &= ~(1 << code);
    }
  }

  /** A key, as translate gives it. */
  protected void handleKey(int code) {
  }

  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      events.current = (byte)Math.max(1, Math.min(100, (now - last) / delay));
      last = now;
      try {
        frame();
      } catch (RuntimeException e) {
        if (debug) {
          e.printStackTrace();
        }
      }
      repaint();
      serviceRepaints();
      long wait = now + delay - System.currentTimeMillis();
      try {
        Thread.sleep(wait > 1 ? wait : 1);
      } catch (InterruptedException e) {
        running = false;
      }
    }
  }

  /** One frame: every layer is updated and drawn into the buffer. */
  public synchronized void frame() {
    tick++;
    Graphics g = buffer.getGraphics();
    clip = new int[] { 0, 0, width, height };
    g.setClip(0, 0, width, height);
    if (clearPending) {
      clearPending = false;
      activeArea.paint(g, 0, 0);
    }
    root.paint(g, 0, 0);
    events.current = 1;
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
}
