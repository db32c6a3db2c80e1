import javax.microedition.lcdui.Graphics;

/**
 * A glow: rings every step pixels from the radius inward, from the target colour at the rim to the
 * colour at the centre.
 */
public final class ColorFade extends Item {
  /** The radius in fixed point. */
  public long size;
  private int step = 1;
  private int[] target;

  public ColorFade(int radius) {
    super(-radius, -radius, radius << 1, radius << 1);
    size = FixedMath.toFixed(radius);
  }

  public void setSize(long size) {
    this.size = size;
    int r = (int)FixedMath.toInt(size);
    bounds[0] = -r;
    bounds[1] = -r;
    bounds[2] = r << 1;
    bounds[3] = r << 1;
  }

  public void setStep(int step) {
    this.step = step > 0 ? step : 1;
  }

  public void setTargetColor(int[] target) {
    this.target = target;
  }

  public boolean paint(Graphics g, int x, int y) {
    int r = (int)FixedMath.toInt(size);
    int[] c = getColor();
    int[] t = target != null ? target : c;
    for (int k = r; k > 0; k -= step) {
      // k = r is the rim (target colour); k near 0 is the centre (colour).
      g.setColor(t[0] + (c[0] - t[0]) * (r - k) / r, t[1] + (c[1] - t[1]) * (r - k) / r,
          t[2] + (c[2] - t[2]) * (r - k) / r);
      if (filled) {
        g.fillArc(x - k, y - k, k << 1, k << 1, 0, 360);
      } else {
        g.drawArc(x - k, y - k, k << 1, k << 1, 0, 360);
      }
    }
    return true;
  }
}
