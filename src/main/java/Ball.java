import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Moves in fixed point through posX/posY; the integer position[] is recomputed from them after
 * each move.
 */
public final class Ball extends Actor {
  private long prevX; // fixed
  private long prevY; // fixed
  private long posX; // fixed
  private long posY; // fixed
  
  public int hitCount;
  
  private Vector2 velocity;
  private long radius; // fixed
  public long speedGainStep = BreakthruScreen.ACCELLERATION_STEP; // fixed
  public long speedGain = BreakthruScreen.ACCELLERATION; // fixed
  private BreakthruScreen world;
  private Vector hitList;
  
  private Paddle target;
  private int offsetX;
  
  private Drawable shape;
  
  private int mode = 0; // 0=normal, 1=removed after five hits
  
  public int stateFlag = 0;

  /** Force of impulse (passed on to this.velocity). */
  private long pendingImpulse; // fixed

  /** The side launch sends the ball to: -1 left, 0 straight up, 1 right. */
  private int direction;
  
  static {
    FixedMath.parse("1");
    new Vector2(0, 0);
    new Vector2();
    new Vector2();
  }
  
  public Ball(BreakthruScreen world, Drawable spriteInfo) {
    super(spriteInfo);
    new Vector2();
    new Vector2();
    this.world = world;
    velocity = new Vector2(0, 0);
    new Vector();
    hitList = new Vector();
    hitCount = 0;
    
    int size = spriteInfo.getFrameBounds()[2] / 2;
    this.radius = FixedMath.toFixed(size);

    // setup collision mechanism
    ArcShape shape = (ArcShape)new ArcShape(-size, -size,
                                            (size<<1)-1, (size<<1)-1,
                                            0, 360);
    // The collision shape is hidden, so these colors only take effect if visible is turned on.
    shape.setStrokeColor(new int[]{21, 58, 91}); // stroke color
    
    shape.visible = false;
    shape.setThickness(6);
    shape.setFillColor(new int[]{8, 22, 74}); // fill color

    // posX and posY are still zero here, so the ball starts at rest.
    velocity.set(posX, posY);

    this.shape = new Drawable(shape);
    // tags[2] tells sprite kinds apart: Paddle sets 1, and moveWithCollision checks for 18
    // on obstacle owners.
    tags[2] = 0;
  }
  
  /** Set force of impulse (passed on to this.velocity). */
  public final void setPendingImpulse(long newImpulse) {
    pendingImpulse = newImpulse;
  }
  
  /**
   * Switches the ball to mode 1; the argument is not used.
   * @param newMode  ignored
   */
  public final void setMode(int newMode) {
    mode = 1;
  }
  
  public final int getMode() {
    return mode;
  }
  
  protected final boolean paint(int offsetX, int offsetY, Graphics g) {
    return super.paint(offsetX, offsetY, g);
  }
  
  /**
   * Attaches this Ball to the given paddle.  While attached, update() keeps
   * the ball on top of the paddle at a horizontal offset limited to half the
   * paddle's width.
   * @param t the paddle to attach to
   */
  public final void attachTarget(Paddle t) {
    setFlag(512, true);
    target = t;
    
    // The offset is measured from the paddle centre and clamped to half of getWidth(), which
    // includes both caps; for getWidth() 56 it stays within -28..28.
    offsetX = position[0] - t.position[0];
    
    // Each attach lowers hitCount, so in mode 1 one more hit is allowed before the five-hit
    // removal.
    hitCount--;
    if (offsetX < 0 - target.getWidth()/2) {
      offsetX = 0 - target.getWidth()/2;
    } else if (offsetX > target.getWidth()/2) {
      offsetX = target.getWidth()/2;
    }
  }
  
  public final void setDirection(int newDirection) {
    direction = newDirection;
  }

  /** Keeps the ball still on its paddle until it is launched. */
  public final void hold() {
    velocity.set(0, 0);
    setFlag(512, true);
  }

  /** Lets go of the paddle. */
  public final void detach() {
    target = null;
  }

  /** Sends the ball up from the paddle to its side, at the paddle's bounce speed. */
  public final void launch() {
    velocity.set(FixedMath.toFixed(direction), FixedMath.toFixed(-2));
    setSpeed(BreakthruScreen.SPEED_HIGH);
  }

  /** Keeps the direction and sets the speed; a ball at rest goes straight up. */
  public final void setSpeed(long speed) {
    long[] v = velocity.getComponents();
    long length = FixedMath.sqrt(FixedMath.multiply(v[0], v[0]) + FixedMath.multiply(v[1], v[1]));
    if (length == 0) {
      velocity.set(0, 0 - speed);
      return;
    }
    velocity.set(FixedMath.divide(FixedMath.multiply(v[0], speed), length),
                 FixedMath.divide(FixedMath.multiply(v[1], speed), length));
  }

  public final void setPosition(long x, long y) {
    posX = x;
    posY = y;
  }
  
  /** Instructs sprite to execute one frame's worth of processing.  
   * 
   * @return always true
   */
  public final boolean update() {
    // Only a positive impulse is applied and cleared; zero or a negative value stays pending and
    // has no effect.
    if (pendingImpulse > 0) {

      velocity.applyImpulse(pendingImpulse);
      pendingImpulse = 0;
    }
    

    // Flag 512 is set by attachTarget. While attached, physics is skipped and posX/posY are
    // resynced, so motion resumes from the drawn spot.
    if (hasFlag(512)) {
      
      position[0] = target.position[0] + offsetX;
      setBottom(target.getBounds()[1]);
      
      posX = FixedMath.toFixed(position[0]);
      posY = FixedMath.toFixed(position[1]);
      
      return true;
    }
    
    // Drag pulls vx toward zero but never past it: vx 0.3 with drag 0.5 gives 0, not -0.2. A zero
    // vx stays zero.
    long[] bb = velocity.getComponents();
    
    if (bb[0] > 0) {
      bb[0] -= speedGainStep;
      if (bb[0] < 0) {
        bb[0] = 0;
      }
    } else {
      bb[0] += speedGainStep;
      if (bb[0] > 0) {
        bb[0] = 0;
      }
    }
    
    // Only the downward (positive) speed is capped; upward speed has no limit here.
    bb[1] += speedGain;
    if (bb[1] > BreakthruScreen.MAX_SPEED) {
      bb[1] = BreakthruScreen.MAX_SPEED;
    }
    
    velocity.set(bb[0], bb[1]);
    // One full frame is one Vector2.unit of time.
    moveWithCollision(Vector2.unit);


    position[0] = (int)FixedMath.toInt(posX);
    position[1] = (int)FixedMath.toInt(posY);

    velocity.setOrigin(posX, posY);

    return true;
  }
  
  /**
   * Useful for debugging.
   */
  public final String toString() {
    return "x=" + FixedMath.toString(posX) + ", y=" + FixedMath.toString(posY)
        + "  vx=" + FixedMath.toString(velocity.getComponents()[0]) + ", vy=" + FixedMath.toString(velocity.getComponents()[1]);
  } // end method toString()
  
  /**
   * Moves the ball by the given time step, colliding with the obstacles of
   * the grid rows it passes and with the paddles.  After the earliest hit the
   * rest of the step is moved recursively.
   * @param dt Time step.
   */
  private final void moveWithCollision(long dt) {

    // Velocity is read once, so advancing to a contact below uses the pre-bounce velocity.
    long evx = velocity.getComponents()[0];
    long evy = velocity.getComponents()[1];
    prevX = posX;
    prevY = posY;
    long nextX = this.posX + FixedMath.multiply(evx, dt);
    long nextY = this.posY + FixedMath.multiply(evy, dt);
    // The sweep box covers the circle at both ends of the step, plus one unit of padding. With
    // radius 3, prevX 10 and nextX 14 (in units), ex1 is 6 and ex2 is 18.
    long ex1 = prevX - this.radius < nextX - this.radius ?
               prevX - this.radius - Vector2.unit :
               nextX - this.radius - Vector2.unit;
    long ey1 = prevY - this.radius < nextY - this.radius ?
               prevY - this.radius - Vector2.unit:
               nextY - this.radius - Vector2.unit;
    long ex2 = prevX + this.radius > nextX + this.radius ?
               prevX + this.radius + Vector2.unit:
               nextX + this.radius + Vector2.unit;
    long ey2 = prevY + this.radius > nextY + this.radius ?
               prevY + this.radius + Vector2.unit:
               nextY + this.radius + Vector2.unit;
    
    // do a quick out-of-bounds check
    if (ey2 < world.fieldTop || ey1 > world.fieldBottom
        || ex2 < world.fieldLeft || ex1 > world.fieldRight) {
      // the ball is outside the game field; don't bother trying to get
      // parametric collision times
      
      posX += FixedMath.multiply(evx, dt);
      posY += FixedMath.multiply(evy, dt);
      
      handleBlockCollisions();
      
      // must handle the boundaries manually
      if (posX < this.radius) {
        posX = this.radius;
        velocity.set(0 - velocity.getComponents()[0], velocity.getComponents()[1]);
      } else if (posX > FixedMath.toFixed(GameMenu.SCREEN_WIDTH) - this.radius) {
        posX = FixedMath.toFixed(GameMenu.SCREEN_WIDTH) - this.radius;
        velocity.set(0 - velocity.getComponents()[0], velocity.getComponents()[1]);
      }
      
      // There is no bottom wall. The top bounce adds a random amount to one component and
      // subtracts it from the other, so the ball does not retrace its path.
      if (posY < this.radius) {
        posY = this.radius;

        int srv = Display.nextInt((int)Vector2.unit / 10); // add some randomization

        if (Display.nextInt(2) > 0) {
          velocity.set(velocity.getComponents()[0] + srv, 0 - velocity.getComponents()[1] - srv);
        } else {
          velocity.set(velocity.getComponents()[0] - srv, 0 - velocity.getComponents()[1] + srv);
        }
      }
      if (getBounds()[1] > GameMenu.SCREEN_HEIGHT || getStatus() < 0) {
        world.loseBall(this);
      } 
      return;
    }

    long minTime = Long.MAX_VALUE; // fixed
    Wall hitObstacle = null;
    // Rows are clamped to 0..rowCount-1, because the sweep box can reach past the grid.
    int minRow = BreakthruScreen.rowOf(ey1);
    int startRow = minRow > 0 ? minRow : 0;
    int maxRow = BreakthruScreen.rowOf(ey2);
    int endRow = maxRow < BreakthruScreen.BRICK_ROW - 1 ? maxRow : BreakthruScreen.BRICK_ROW - 1;
    
    Vector grid = world.getGrid();
    
    // clear the obstacles left from the previous pass
    hitList.removeAllElements();
    
    for (int j = startRow; j <= endRow; j++) {
      for (Enumeration e = ((Vector)grid.elementAt(j)).elements();
           e.hasMoreElements();) {
        Wall o = (Wall)e.nextElement();
        long[] bb = o.getBounds();
        // A cheap box test runs before the exact timeOfImpact; a negative time means no hit.
        if (overlaps(ex1, ey1, ex2 - ex1, ey2 - ey1,
                     bb[0], bb[1], bb[2], bb[3])) {

          long compareTime; // fixed
          if ((compareTime = o.timeOfImpact(posX, posY, radius,
                                           velocity, dt))
              >= 0 && compareTime < minTime
          ) {
            minTime = compareTime;
            hitObstacle = o;
            
            // A strictly earlier hit drops the earlier ties. Obstacles hit at exactly the same
            // time all stay in hitList and are all handled.
            hitList.removeAllElements();
            hitList.addElement(o);
          } else if (compareTime >= 0 && compareTime == minTime) {
            hitList.addElement(o);
          }
        } // end if (overlap)
        
      } // end for (o)
      
    } // end for (j)
    
    if (hitObstacle != null) {

      posX += FixedMath.multiply(evx, minTime);
      posY += FixedMath.multiply(evy, minTime);


      for (Enumeration elements = hitList.elements();
           elements.hasMoreElements();) {
        Wall o = (Wall)elements.nextElement();
        // In mode 1 the ball passes through obstacles unless their owner has attribute 18, but
        // every hit is still reported and counted.
        if (mode == 0
            || o.actor.tags[2] == 18
        ) {
          o.bounce(velocity);
        }

        world.onBrickHit(this, o);
        
        // Hits are counted per obstacle, so two simultaneous hits add two.
        if (mode == 1) {
          hitCount++;
          
          // the ball is removed after five hits
          if (hitCount >= 5) {
            world.removeBall(this);
            return;
          }
        }
      } // end for
      
      // The rest of the step is moved with the bounced velocity.
      moveWithCollision(dt - minTime);
    } else {

      // No obstacle is hit: the full step is moved, then paddles and walls are checked as in the
      // out-of-grid path.
      posX += FixedMath.multiply(evx, dt);
      posY += FixedMath.multiply(evy, dt);


      handleBlockCollisions();
      
      // must handle the boundaries manually
      if (posX < this.radius) {
        posX = this.radius;
        velocity.set(0 - velocity.getComponents()[0], velocity.getComponents()[1]);
      } else if (posX > FixedMath.toFixed(GameMenu.SCREEN_WIDTH) - this.radius) {
        posX = FixedMath.toFixed(GameMenu.SCREEN_WIDTH) - this.radius;
        velocity.set(0 - velocity.getComponents()[0], velocity.getComponents()[1]);
      }
      
      if (posY < this.radius) {
        posY = this.radius;

        int srv = Display.nextInt((int)Vector2.unit / 10); // add some randomization

        if (Display.nextInt(2) > 0) {
          velocity.set(velocity.getComponents()[0] + srv, 0 - velocity.getComponents()[1] - srv);
        } else {
          velocity.set(velocity.getComponents()[0] - srv, 0 - velocity.getComponents()[1] + srv);
        }
      }
      if (getBounds()[1] > GameMenu.SCREEN_HEIGHT || getStatus() < 0) {
        world.loseBall(this);
      } 
    } // end else
  } // end method moveWithCollision()
  
  /**
   * Bounces the ball off the first paddle it overlaps.
   */
  public final void handleBlockCollisions() {
    Enumeration e = world.getPaddles().elements();
    while (e.hasMoreElements()) {
      Paddle p = (Paddle)e.nextElement();
      long[] bb = p.getFixedBounds();
      if (overlaps(posX - this.radius, posY - this.radius,
                   this.radius<<1, this.radius<<1,
                   bb[0], bb[1], bb[2], bb[3])) {


        int orientation;
        long vx = 0;
        long vy = 0;
        switch (orientation = p.getOrientation()) {
          case Paddle.LEFT:
            posX = bb[0] + bb[2] + this.radius;
            vx = posX - BreakthruScreen.PADDLE_BOUNCE_OFFSET;
            vy = FixedMath.toFixed(p.position[1]);
            break;
          case Paddle.RIGHT:
            posX = bb[0] - this.radius;
            vx = posX + BreakthruScreen.PADDLE_BOUNCE_OFFSET;
            vy = FixedMath.toFixed(p.position[1]);
            break;
          case Paddle.TOP:
            posY = bb[1] + bb[3] + this.radius;
            vx = FixedMath.toFixed(p.position[0]);
            vy = posY - BreakthruScreen.PADDLE_BOUNCE_OFFSET;
            break;
          case Paddle.BOTTOM:
            posY = bb[1] - this.radius;
            vx = FixedMath.toFixed(p.position[0]);
            vy = posY + BreakthruScreen.PADDLE_BOUNCE_OFFSET;
            break;
        }

        world.onPaddleHit(this, p);
        // Paddle mode 0 catches the ball. It returns before the hit count, so caught balls never
        // count toward removal.
        if (world.getPaddleMode() == 0) {
          velocity.set(0, 0);
          world.catchBall(this, p);
          return;
        }
        
        if (mode == 1) {
          hitCount++;
          
          // the ball is removed after five hits
          if (hitCount >= 5) {
            world.removeBall(this);
            return;
          }
        }
        
        long dx = posX - vx;
        long dy = posY - vy;
        // The direction is normalized, so the bounce speed is always paddleBounceSpeed, whatever
        // the distance from the centre.
        long dn = FixedMath.sqrt(FixedMath.multiply(dx, dx)
                           + FixedMath.multiply(dy, dy));
        long ux = FixedMath.divide(dx, dn);
        long uy = FixedMath.divide(dy, dn);
        
        velocity.set(FixedMath.multiply(ux,
                        BreakthruScreen.SPEED_HIGH),
                   FixedMath.multiply(uy,
                        BreakthruScreen.SPEED_HIGH));

        
        break;
      } // end if
      
    } // end while
  } // end method handleBlockCollisions()
  
  public final void clearGrid() {
    ArcShape s = (ArcShape)shape.getFrame(0);
    for (int j = 0; j < s.cells.length; j++) {
      for (int i = 0; i < s.cells[j].length; i++) {
        s.cells[j][i] = 0;
      }
    }
  }
  

  /**
   * Edges are inclusive: boxes that only touch count as overlapping.
   */
  private static boolean overlaps(long x1, long y1, long width1, long height1,
                                  long x2, long y2, long width2, long height2) {
    if (x2 + width2 < x1 || x2 > x1 + width1
        || y2 + height2 < y1 || y2 > y1 + height1) {
      return false;
    }
    return true;
  } // end method overlaps
}
