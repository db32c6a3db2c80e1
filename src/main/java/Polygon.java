/**
 * The corners of a closed outline, in pixels.
 */
public final class Polygon {
  public final int[][] points;

  public Polygon(int[][] points) {
    this.points = points;
  }
}
