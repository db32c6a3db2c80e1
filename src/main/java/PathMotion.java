import javax.microedition.lcdui.Graphics;

/**
 * A vector effect: a shape drawn as lines in fixed point, repeated in steps shrinking copies from
 * the tint to the alt tint, scaled, turned and faded frame by frame. It ends when its fade does.
 */
public final class PathMotion implements Area {
  private long[][] points;
  /** True when the points are separate line pairs, false when they are one closed outline. */
  private boolean pairs;
  private long radius;

  private int[] tint = { 255, 255, 255 };
  private int[] altTint;
  private int[] fadeTint;
  private int fadeFrames;
  private int steps = 1;

  private long scale = Clock.UNIT;
  private long minScale = Long.MIN_VALUE;
  private long maxScale = Long.MAX_VALUE;
  private long scaleStep;

  private int angle;
  private int spin;
  private int driftX;
  private int driftY;
  private int jitter;
  private int age;

  public PathMotion(long[][] points) {
    this.points = points;
    for (int i = 0; i < points.length; i++) {
      long x = points[i][0] < 0 ? -points[i][0] : points[i][0];
      long y = points[i][1] < 0 ? -points[i][1] : points[i][1];
      radius = Math.max(radius, Math.max(x, y));
    }
  }

  /** A closed outline through points given in pixels. */
  public PathMotion(int[][] points) {
    this(toFixed(points));
  }

  private static long[][] toFixed(int[][] points) {
    long[][] fixed = new long[points.length][2];
    for (int i = 0; i < points.length; i++) {
      fixed[i][0] = FixedMath.toFixed(points[i][0]);
      fixed[i][1] = FixedMath.toFixed(points[i][1]);
    }
    return fixed;
  }

  /** A shape whose points are taken two by two as separate lines. */
  public static PathMotion of(long[][] points) {
    PathMotion motion = new PathMotion(points);
    motion.pairs = true;
    return motion;
  }

  public void setTint(int[] color) {
    tint = color;
  }

  /** The number of copies drawn, each smaller than the one before. */
  public void setSteps(int steps) {
    this.steps = steps > 0 ? steps : 1;
  }

  /** The colour of the smallest copy. */
  public void setAltTint(int[] color) {
    altTint = color;
  }

  /** Fades both tints to the colour over the given number of frames; then the effect ends. */
  public void setTint(int[] color, int frames) {
    fadeTint = color;
    fadeFrames = frames;
  }

  public void setScale(long scale) {
    this.scale = scale;
  }

  /** The scale changes by step every frame and stays between min and max. */
  public void setTiming(long min, long max, long step) {
    minScale = min;
    maxScale = max;
    scaleStep = step;
    scale = Math.max(min, Math.min(max, scale));
  }

  /** Turns the shape by 36 degrees times rate over turn every frame. */
  public void setSpin(long turn, long rate) {
    spin = (int)FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(36), FixedMath.divide(rate, turn)));
  }

  /** Moves the shape by x, y from its point and shakes it by up to jitter pixels every frame. */
  public void setDrift(int x, int y, int jitter) {
    driftX = x;
    driftY = y;
    this.jitter = jitter;
  }

  public void setRotation(int degrees) {
    angle = degrees;
  }

  private static int mix(int from, int to, int part, int whole) {
    return whole <= 0 ? from : from + (to - from) * part / whole;
  }

  public boolean paint(Graphics g, int x, int y) {
    if (fadeFrames > 0 && age >= fadeFrames) {
      return false;
    }
    int[] head = tint;
    int[] tail = altTint != null ? altTint : tint;
    if (fadeTint != null && fadeFrames > 0) {
      head = new int[3];
      int[] t = tail;
      tail = new int[3];
      for (int c = 0; c < 3; c++) {
        head[c] = mix(tint[c], fadeTint[c], age, fadeFrames);
        tail[c] = mix(t[c], fadeTint[c], age, fadeFrames);
      }
    }
    double rad = Math.toRadians(angle);
    long cos = (long)(Math.cos(rad) * Clock.UNIT);
    long sin = (long)(Math.sin(rad) * Clock.UNIT);
    int ox = x + driftX;
    int oy = y + driftY;
    if (jitter > 0) {
      ox += Display.nextInt((jitter << 1) + 1) - jitter;
      oy += Display.nextInt((jitter << 1) + 1) - jitter;
    }
    for (int k = 0; k < steps; k++) {
      g.setColor(mix(head[0], tail[0], k, steps - 1), mix(head[1], tail[1], k, steps - 1),
          mix(head[2], tail[2], k, steps - 1));
      long s = scale * (steps - k) / steps;
      int stride = pairs ? 2 : 1;
      for (int i = 0; i + 1 < points.length; i += stride) {
        int[] a = transform(points[i], cos, sin, s);
        int[] b = transform(points[i + 1], cos, sin, s);
        g.drawLine(ox + a[0], oy + a[1], ox + b[0], oy + b[1]);
      }
    }
    age++;
    scale = Math.max(minScale, Math.min(maxScale, scale + scaleStep));
    angle += spin;
    return true;
  }

  private static int[] transform(long[] p, long cos, long sin, long s) {
    long x = FixedMath.multiply(p[0], cos) - FixedMath.multiply(p[1], sin);
    long y = FixedMath.multiply(p[0], sin) + FixedMath.multiply(p[1], cos);
    return new int[] { (int)FixedMath.toInt(FixedMath.multiply(x, s)), (int)FixedMath.toInt(FixedMath.multiply(y, s)) };
  }

  public int[] getBounds() {
    int r = (int)FixedMath.toInt(FixedMath.multiply(radius, scale < 0 ? -scale : scale)) + 1;
    return new int[] { driftX - r - jitter, driftY - r - jitter, (r + jitter) << 1, (r + jitter) << 1 };
  }
}
