/*
 * Draws and moves the player's bar: a body of horizontal lines in a scrolling color gradient, with
 * two separate cap actors kept at its ends. Each frame update() turns the world's left and right
 * limits into acceleration or friction, moves a fixed-point position, clamps it to the screen and
 * the limits, and steps the width one pixel toward targetWidth. draw() and update() both place the
 * caps from pos and width, so the caps follow the body. Ball reads getFixedBounds, getBounds,
 * getWidth and getOrientation to collide with the bar and to sit on it. replaceWithPieces sets the
 * target width to zero; update() then shrinks the bar and returns false once it is gone.
 */
import javax.microedition.lcdui.Graphics;

public final class Paddle extends Actor {
  /** The stroke color of the end arcs. */
  private static int[] highlightColor = {184, 0, 255};

  /** The fill color of the end arcs. */
  private static int[] shadowColor = {3, 0, 63};

  
  /**
   * Orientation codes; Ball.handleBlockCollisions switches on these values to choose which side it
   * pushes the ball out of.
   */
  public static final int LEFT = 0;
  public static final int RIGHT = 1;
  public static final int TOP = 2;
  public static final int BOTTOM = 3;
  
  /**
   * The light and dark ends of the body gradient: the constructor ramps from gradientEnd at the
   * top and bottom rows toward gradientStart in the middle.
   */
  public static final int[] gradientStart = {101, 195, 255};
  public static final int[] gradientEnd = {0, 107, 177};


  private Actor leftCap;
  private Actor rightCap;
  
  /** The height of this paddle; set by the Drawable passed into the constructor. */
  private int height;
  
  /** The width of this paddle; starts at BreakthruScreen.PADDLE_START_WIDTH and is 
   subsequently grown or shrunk toward the targetWidth field. */
  private int width = BreakthruScreen.PADDLE_START_WIDTH;
  /**
   * Width the bar grows or shrinks toward, one pixel per update(); zero makes the bar vanish.
   */
  private int targetWidth = width;
  
  /** The minimum position of this paddle. */
  private int startPos;
  
  /** The maximum position of this paddle. */
  private int maxPos;
  
  /**
   * Set only in the constructor, and always to BOTTOM, so only the TOP/BOTTOM branches run.
   */
  private int orientation;
  
  /**
   * Integer center of the bar along its axis, taken from exactPos each frame it moves.
   */
  private int pos;
  
  private BreakthruScreen world;
  
  private ArcShape leftEnd;
  private ArcShape rightEnd;
  
  /**
   * Signed speed in fixed point, added to exactPos each frame; negative moves toward startPos.
   */
  private long velocity; // fixed

  /**
   * Keeps the fractional part of the position, so speeds under one pixel per frame still add up
   * over several frames.
   */
  private long exactPos; // fixed 
  
  /**
   * Defines the gradient color array for this paddle.
   */
  private int[][] gradientColors;
  /**
   * Gradient row used for the first body line; paint() advances it so the colors scroll.
   */
  private int colorIndex;
  
  public Paddle(BreakthruScreen world, Drawable frames, int orientation) {
    super();
    this.world = world;
    // the orientation argument is not used; the paddle always sits at the bottom
    this.orientation = BOTTOM;
    
    leftCap = new Actor();
    rightCap = new Actor();
    
    height = frames.getFrameBounds()[3];

    tags[2] = 1;
    
    // pregenerate a gradient of colors for this paddle
    gradientColors = new int[height][3];
    // Per-channel step, with one added so the ramp reaches the middle row. With a height of 10,
    // red steps by (101 - 0) / 5 + 1 = 21. Height must be at least 2, or height/2 is zero and the
    // division throws ArithmeticException.
    int[] c3 = new int[3];
    for (int z = 0; z < 3; z++) {
      c3[z] = (gradientStart[z] - gradientEnd[z]) / (height/2) + 1;
    }
    int[] c2 = gradientEnd;
    // Fills rows 0 to height/2 going down from the dark end.
    for (int z = 0; z <= height/2; z++) {
      gradientColors[z] = c2;
      c2 = MathUtil.add(c2, c3);
    }
    c2 = gradientEnd;
    // Fills the bottom rows going up from the dark end. It runs after the loop above, so the
    // middle row keeps this loop's value: with a height of 10, row 5 gets four steps here, not the
    // five set above.
    for (int z = height-1; z >= height/2; z--) {
      gradientColors[z] = c2;
      c2 = MathUtil.add(c2, c3);
    }
    
    // create collision maps
    leftEnd = new ArcShape(0 - BreakthruScreen.PADDLE_W/2 - 1,
                           0 - BreakthruScreen.PADDLE_W/2 - 1,
                           BreakthruScreen.PADDLE_W - 1,
                           BreakthruScreen.PADDLE_W - 1,
                           90, 180);
        
    leftEnd.setThickness(4);
    leftEnd.visible = false;
    leftEnd.setStrokeColor(highlightColor);
    leftEnd.setFillColor(shadowColor);
    rightEnd = new ArcShape(0 - BreakthruScreen.PADDLE_W/2 - 1,
                            0 - BreakthruScreen.PADDLE_W/2 - 1,
                            BreakthruScreen.PADDLE_W - 1,
                            BreakthruScreen.PADDLE_W - 1,
                            270, 180);
    rightEnd.setThickness(4);
    rightEnd.visible = false;
    rightEnd.setStrokeColor(highlightColor);
    rightEnd.setFillColor(shadowColor);
    
    switch (this.orientation) {
        case LEFT:
          leftCap.setSprite(new Drawable(frames.getFrame(2)));
          rightCap.setSprite(new Drawable(frames.getFrame(3)));
          leftCap.setLeft(0);
          rightCap.setLeft(0);
          
          startPos = 0;
          maxPos = GameMenu.SCREEN_HEIGHT;
          pos = GameMenu.SCREEN_HEIGHT / 2;

          position[0] = BreakthruScreen.PADDLE_W / 2;
          break;
        case RIGHT:
          leftCap.setSprite(new Drawable(frames.getFrame(2)));
          rightCap.setSprite(new Drawable(frames.getFrame(3)));
          leftCap.setRight(GameMenu.SCREEN_WIDTH);
          rightCap.setRight(GameMenu.SCREEN_WIDTH);
          
          startPos = 0;
          maxPos = GameMenu.SCREEN_HEIGHT;
          pos = GameMenu.SCREEN_HEIGHT / 2;

          position[0] = GameMenu.SCREEN_WIDTH - BreakthruScreen.PADDLE_W / 2;
          break;
        case TOP:
          leftCap.setSprite(new Drawable(frames.getFrame(0)));
          rightCap.setSprite(new Drawable(frames.getFrame(1)));
          leftCap.setTop(0);
          rightCap.setTop(0);
          
          startPos = 0;
          maxPos = GameMenu.SCREEN_WIDTH;
          pos = GameMenu.SCREEN_WIDTH / 2;

          position[1] = BreakthruScreen.PADDLE_W / 2;
          break;
        case BOTTOM:
          leftCap.setSprite(new Drawable(frames.getFrame(0)));
          rightCap.setSprite(new Drawable(frames.getFrame(1)));
          leftCap.setBottom(GameMenu.SCREEN_HEIGHT);
          rightCap.setBottom(GameMenu.SCREEN_HEIGHT);
          
          startPos = 0;
          maxPos = GameMenu.SCREEN_WIDTH;
          pos = GameMenu.SCREEN_WIDTH / 2;

          position[1] = GameMenu.SCREEN_HEIGHT - BreakthruScreen.PADDLE_W / 2;
          break;
    } // end switch

    int[][] bs = null;
    switch (this.orientation) {
      case LEFT:
      case RIGHT:
        bs = new int[][] {
                {0 - BreakthruScreen.PADDLE_W/2, 0 - width/2 - BreakthruScreen.PADDLE_W},
                {BreakthruScreen.PADDLE_W/2, 0 - width/2 - BreakthruScreen.PADDLE_W},
                {BreakthruScreen.PADDLE_W/2, width/2 + BreakthruScreen.PADDLE_W},
                {0 - BreakthruScreen.PADDLE_W/2, width/2 + BreakthruScreen.PADDLE_W},
                {0 - BreakthruScreen.PADDLE_W/2, 0 - width/2 - BreakthruScreen.PADDLE_W}
        };
        break;
      case TOP:
      case BOTTOM:
        bs = new int[][] {
                {0 - width/2 - BreakthruScreen.PADDLE_W, 0 - BreakthruScreen.PADDLE_W/2},
                {width/2 + BreakthruScreen.PADDLE_W, 0 - BreakthruScreen.PADDLE_W/2},
                {width/2 + BreakthruScreen.PADDLE_W, BreakthruScreen.PADDLE_W/2},
                {0 - width/2 - BreakthruScreen.PADDLE_W, BreakthruScreen.PADDLE_W/2},
                {0 - width/2 - BreakthruScreen.PADDLE_W, 0 - BreakthruScreen.PADDLE_W/2}
        };
        break;
    } // end switch
    
    new Polygon(bs);
    
    // exactPos must start equal to pos, or the first move in update() would jump the bar.
    exactPos = FixedMath.toFixed(pos);
    position[0] = pos;
  } // end constructor()
  
  /**
   * Leaves two one-shot piece animations where the caps were, then zeroes targetWidth, so later
   * update() calls shrink the body until it returns false.
   */
  public final void replaceWithPieces(Drawable piecesAnim) {
    Drawable pieces = piecesAnim.copy();
    pieces.setRepeat(1);
    world.addChild(new Actor(leftCap.position[0], leftCap.position[1], pieces));
    pieces = piecesAnim.copy();
    pieces.setRepeat(1);
    world.addChild(new Actor(rightCap.position[0], rightCap.position[1], pieces));
    
    targetWidth = 0;
    rightCap.kill();
    leftCap.kill();
  } // end method replaceWithPieces()
  
  /**
   * Returns true only when targetWidth was above the minimum and was lowered by one step.
   */
  public final boolean tryShrink() {
    if (targetWidth > BreakthruScreen.PADDLE_MIN_WIDTH) {
      targetWidth -= BreakthruScreen.PADDLE_WIDTH_STEP;
      return true;
    }
    return false;
  }
  
  public final void expand() {
    if (targetWidth < BreakthruScreen.EXPAND_LIMIT) {
      targetWidth += BreakthruScreen.PADDLE_WIDTH_STEP;
    }
  }
  
  public final boolean paint(int x, int y, Graphics g) {
    // (x, y) is the center, so the drawing starts half the width to the left and half the height
    // up.
    x -= width / 2;
    y -= height / 2;
    
    int y2 = y;

    // draw the gradient lines
    int flip = 1;
    int k = colorIndex;
    // Draws height - 2 lines and walks the gradient back and forth. If k reaches the array length
    // it steps back and the last row is drawn twice; if it reaches -1 it jumps to 1, so row 0 is
    // drawn once.
    for (int j = 0; j < height - 2; j++) {
      g.setColor(gradientColors[k][0], gradientColors[k][1],
                 gradientColors[k][2]);
      g.drawLine(x, y2, x + width, y2);
      
      k += flip;
      if (k == gradientColors.length) {
        k--;
        flip = -1;
      } else if (k == -1) {
        k += 2;
        flip = 1;
      }
      
      y2++;
    }
    // Moves the starting row by one each paint, so the gradient scrolls from frame to frame.
    colorIndex = (colorIndex + 1) % gradientColors.length;
    
    // draw the top and bottom lines of the paddle
    g.setColor(0, 0, 0);
    // These edge lines are drawn after the gradient and cover its outer rows with darker bands.
    g.drawLine(x, y - 1, x + width, y - 1);

    g.drawLine(x, y + height - 2, x + width, y + height - 2);
    g.setColor(89, 49, 90);
    g.drawLine(x, y, x + width, y);

    g.drawLine(x, y + height - 3, x + width, y + height - 3);
    g.setColor(151, 82, 124);
    g.drawLine(x, y + 1, x + width, y + 1);

    g.drawLine(x, y + height - 4, x + width, y + height - 4);
    
    return true;
  } // end method paint()
  
  public final void kill() {
    leftCap.kill();
    rightCap.kill();
    super.kill();
  }
  
  public final boolean update() {
    if (targetWidth == 0 || world.levelRunning) {
      // the paddle does not move while it is vanishing or gameplay is stopped
    } else {
      int limit = world.getLeftLimit();
      int limit2 = world.getRightLimit();
      // For TOP and BOTTOM a nonzero left limit means move left. For LEFT and RIGHT, key 1 is read
      // instead; the right branch below works the same with key 6.
      if (((orientation == TOP
                  || orientation == BOTTOM)
              && limit != 0)
          || ((orientation == RIGHT
                  || orientation == LEFT)
              && world.owner.isPressed(1))
      ) {
        velocity -= BreakthruScreen.PADDLE_ACCELERATION;
        if (velocity < 0 - BreakthruScreen.PADDLE_MAX_SPEED) {
          velocity = 0 - BreakthruScreen.PADDLE_MAX_SPEED;
        }
      } else if (((orientation == TOP
                    || orientation == BOTTOM)
                  && limit2 != 0)
                 || ((orientation == RIGHT
                      || orientation == LEFT)
                     && world.owner.isPressed(6))
      ) {
        velocity += BreakthruScreen.PADDLE_ACCELERATION;
        if (velocity > BreakthruScreen.PADDLE_MAX_SPEED) {
          velocity = BreakthruScreen.PADDLE_MAX_SPEED;
        }
      } else if (velocity < 0) {
        velocity += BreakthruScreen.PADDLE_FRICTION;
        if (velocity > 0) {
          velocity = 0;
        }
      } else if (velocity > 0) {
        velocity -= BreakthruScreen.PADDLE_FRICTION;
        if (velocity < 0) {
          velocity = 0;
        }
      }
      
      if (velocity > 0) {
          exactPos += velocity;
          pos = (int)FixedMath.toInt(exactPos);
        
          // make sure the paddle isn't sliding off-screen
          if (pos > maxPos - (width / 2 + BreakthruScreen.PADDLE_W)) {
              pos = maxPos - (width / 2 + BreakthruScreen.PADDLE_W);

              exactPos = FixedMath.toFixed(pos);
          }
          if (limit2 != 0 && pos > limit2) {
            velocity = 0;
            pos = limit2;
            exactPos = FixedMath.toFixed(pos);
          }


        } else if (velocity < 0) {
          exactPos += velocity;
          pos = (int)FixedMath.toInt(exactPos);

          // make sure the paddle isn't sliding off-screen
          if (pos < startPos + width / 2 + BreakthruScreen.PADDLE_W) {
              pos = startPos + width / 2 + BreakthruScreen.PADDLE_W;
              exactPos = FixedMath.toFixed(pos);
          }
          if (limit != 0 && pos < limit) {
              velocity = 0;
              pos = limit;
              exactPos = FixedMath.toFixed(pos);
          }
          

        }
        
        switch (orientation) {
          case TOP:
          case BOTTOM:
            position[0] = pos;
            break;
          case RIGHT:
          case LEFT:
            position[1] = pos;
            break;
        } // end switch
    } // end if (targetWidth != 0 && !world.levelRunning)
    
    // modify paddle width
    if (targetWidth > width) {
      width ++;
    } else if (targetWidth < width) {
      width--;
      // Returning false ends the paddle; this is reached only when shrinking toward a target of
      // zero.
      if (width == 0) {
        // terminate this paddle
        return false;
      }
    }
      
    // Puts the caps against the body's ends: the left cap's right edge at pos - width/2, the right
    // cap's left edge at pos + width/2.
    switch (orientation) {
      case LEFT:
      case RIGHT:
        leftCap.setBottom(pos - width / 2);
        rightCap.setTop(pos + width / 2);
        break;
      case TOP:
      case BOTTOM:
        leftCap.setRight(pos - width / 2);
        rightCap.setLeft(pos + width / 2);
        break;
    };
    
    return true;
  } // end method update()
  
  public final int getBodyWidth() {
    return width;
  }
  
  /**
   * The full width, with a cap of PADDLE_W on each side. A body of 40 with PADDLE_W 8 gives 56.
   * Ball.attachTarget uses half of this to limit its offset.
   */
  public final int getWidth() {
    return width + (BreakthruScreen.PADDLE_W<<1);
  }
  
  public final int getOrientation() {
    return orientation;
  }
  
  public final boolean draw(int x, int y, Graphics g) {

    // Places the caps again before drawing them, so they match the current width even when
    // update() has not run since the width changed.
    super.draw(x, y, g);
    
    switch (orientation) {
      case LEFT:
      case RIGHT:
        leftCap.setBottom(pos - width / 2);
        rightCap.setTop(pos + width / 2);
        break;
      case TOP:
      case BOTTOM:
        leftCap.setRight(pos - width / 2);
        rightCap.setLeft(pos + width / 2);
        break;
    };

    leftCap.draw(x, y, g);
    rightCap.draw(x, y, g);
    
    return true;
  }
  
  private long[] bounds = new long[4];
  
  /**
   * The same array is filled and returned on every call, so a caller must read it before calling
   * again. The top edge is position[1] itself, not the center minus half the height.
   */
  public final long[] getFixedBounds() {
    bounds[0] = FixedMath.toFixed(position[0] - width / 2 - BreakthruScreen.PADDLE_W);
    bounds[1] = FixedMath.toFixed(position[1]);
    bounds[2] = FixedMath.toFixed(width + (BreakthruScreen.PADDLE_W<<1));
    bounds[3] = FixedMath.toFixed(BreakthruScreen.PADDLE_H);
    
    return bounds;
  }
  
  private int[] boundsInt = new int[4];
  
  public final int[] getBounds() {
    boundsInt[0] = position[0] - width / 2 - BreakthruScreen.PADDLE_W;
    boundsInt[1] = position[1];
    boundsInt[2] = width + (BreakthruScreen.PADDLE_W<<1);
    boundsInt[3] = BreakthruScreen.PADDLE_H;
    
    return boundsInt;
  }
  
  /**
   * Returns the same reused array as getBounds, not a separate copy.
   */
  public final int[] getIntBoundsCopy() {
    return getBounds();
  }
  
}
