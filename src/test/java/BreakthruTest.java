/*
 * Drives Breakthru inside the one emulated program that Emulator holds: it presses keys, steps
 * frames and reads private fields by reflection to check the game's rules. The tests cover a whole
 * run of play (serve, break a brick, lose a life, clear a level), brick and steel hits, the wall
 * collision maths, a saved game loading a wrapped level with an extra life, and the points bonus
 * combo. Each test that uses the program first calls Emulator.menu() (directly or through
 * startPlay), which returns it to the menu and deletes saves, so tests do not depend on each
 * other's order.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BreakthruTest {
  /**
   * The field is read as its boxed Integer.
   */
  private static int lives(BreakthruScreen s) throws Exception {
    return ((Integer)Emulator.field(s, "lives")).intValue();
  }

  /**
   * The first ball of the screen's list, or null when no ball is in play.
   */
  private static Ball ball(BreakthruScreen s) throws Exception {
    Vector balls = (Vector)Emulator.field(s, "balls");
    return balls.isEmpty() ? null : (Ball)balls.elementAt(0);
  }

  /** Moves the paddle under x by holding LEFT or RIGHT for a frame. */
  private static void follow(GameMenu2 menu, BreakthruScreen s, int x) {
    // Both keys are released first so that at most one direction is held. A 6 pixel dead zone
    // stops the paddle from shaking: with the paddle at 100, an x of 104 presses nothing.
    Paddle pad = (Paddle)s.getPaddles().elementAt(0);
    menu.keyReleased(Emulator.LEFT);
    menu.keyReleased(Emulator.RIGHT);
    if (x < pad.position[0] - 6) {
      menu.keyPressed(Emulator.LEFT);
    } else if (x > pad.position[0] + 6) {
      menu.keyPressed(Emulator.RIGHT);
    }
  }

  /**
   * Counts the level characters that appear in cells: count("01X2", "012") is 3.
   */
  private static int count(String level, String cells) {
    int n = 0;
    for (int i = 0; i < level.length(); i++) {
      n += cells.indexOf(level.charAt(i)) >= 0 ? 1 : 0;
    }
    return n;
  }

  private static String entry(int n) throws Exception {
    return new String(Display2.readEntry(BreakthruTest.class.getResourceAsStream("/brl.bin"), Display.padNumber(n, 3) + ".txt"));
  }

  /**
   * State 0 is the state the first test reaches after its second fire.
   */
  private static BreakthruScreen startPlay() throws Exception {
    Emulator.menu();
    BreakthruScreen s = Emulator.serve();
    assertEquals(0, s.state);
    return s;
  }

  @Test
  public void aGameBreaksBricksLosesALifeAndClearsALevel() throws Exception {
    GameMenu2 menu = Emulator.menu();
    BreakthruScreen s = (BreakthruScreen)Emulator.open(0);
    // "level 1", then after the intro the fire prompt, then fire serves.
    assertEquals(23010800, s.state);
    // The 40 frames wait out the intro before the fire key is taken.
    Emulator.frames(40);
    Emulator.key('5');
    Emulator.frames(1);
    assertEquals(2, s.state);
    Emulator.key('5');
    Emulator.frames(1);
    assertEquals(0, s.state);
    assertEquals(count(entry(0), "012"), s.getRemainingTargets());
    Ball ball = ball(s);
    assertFalse(ball.hasFlag(512));
    int bricks = s.getRemainingTargets();
    // Stops once a brick has broken and the score is above zero, or after 4000 frames, when the
    // asserts below fail.
    for (int f = 0; f < 4000 && (s.getRemainingTargets() == bricks || s.getSlotCount() == 0); f++) {
      follow(menu, s, ball.position[0]);
      Emulator.frames(1);
    }
    assertTrue(s.getRemainingTargets() < bricks);
    assertTrue(s.getSlotCount() > 0);

    // Left alone, the ball falls past the paddle and a life is lost.
    menu.keyReleased(Emulator.LEFT);
    menu.keyReleased(Emulator.RIGHT);
    for (int f = 0; f < 4000 && lives(s) == 5; f++) {
      Emulator.frames(1);
      if (s.getPaddles().size() > 0 && ball(s) != null) {
        // The paddle is steered to the side away from the ball (a ball left of 88 sends it to 170,
        // else to 5), so the ball is missed.
        follow(menu, s, ball(s).position[0] < 88 ? 170 : 5);
      }
    }
    assertEquals(4, lives(s));
    // The same fire, wait and fire steps as at the start get past the lost life and serve again.
    Emulator.key('5');
    Emulator.frames(40);
    Emulator.key('5');
    Emulator.frames(1);
    Emulator.key('5');

    // Every breakable brick broken: the ball is caught and the next level loads.
    ball = ball(s);
    Vector rows = s.getGrid();
    for (int r = 0; r < rows.size(); r++) {
      Vector walls = (Vector)rows.elementAt(r);
      // Walks each row backwards because a broken brick is taken out of it. Type 18 bricks are
      // skipped because the second test shows steel never breaks, which would keep the loop
      // running forever.
      for (int i = walls.size() - 1; i >= 0; i--) {
        Wall wall = (Wall)walls.elementAt(i);
        while (((Actor)wall.actor).tags[2] != 18 && walls.contains(wall)) {
          s.onBrickHit(ball, wall);
        }
      }
    }
    assertEquals(0, s.getRemainingTargets());
    for (int f = 0; f < 3000 && ((Integer)Emulator.field(s, "level")).intValue() == 0; f++) {
      follow(menu, s, ball.position[0]);
      Emulator.frames(1);
      // 23010800 is the level title state seen at the start, and fire moves past it.
      if (s.state == 23010800) {
        Emulator.key('5');
      }
    }
    assertEquals(1, ((Integer)Emulator.field(s, "level")).intValue());
    assertEquals(count(entry(1), "012"), s.getRemainingTargets());
  }

  @Test
  public void hitsWalkABrickDownAndSteelSpeedsTheBall() throws Exception {
    BreakthruScreen s = startPlay();
    Ball ball = ball(s);
    Wall brick = null;
    Wall steel = null;
    Vector rows = s.getGrid();
    for (int r = 0; r < rows.size(); r++) {
      for (int i = 0; i < ((Vector)rows.elementAt(r)).size(); i++) {
        Wall w = (Wall)((Vector)rows.elementAt(r)).elementAt(i);
        int type = ((Actor)w.actor).tags[2];
        // A type 8 brick steps down one type per hit, 8 to 7 to 6, and the third hit removes it.
        if (type == 8 && brick == null) {
          brick = w;
        } else if (type == 18) {
          steel = w;
        }
      }
    }
    Actor actor = (Actor)brick.actor;
    int left = s.getRemainingTargets();
    s.onBrickHit(ball, brick);
    assertEquals(7, actor.tags[2]);
    s.onBrickHit(ball, brick);
    assertEquals(6, actor.tags[2]);
    assertEquals(left, s.getRemainingTargets());
    s.onBrickHit(ball, brick);
    assertEquals(left - 1, s.getRemainingTargets());
    // The row is found from the brick's top edge plus one pixel.
    assertFalse(((Vector)rows.elementAt(BreakthruScreen.rowOf(brick.getBounds()[1] + 1))).contains(brick));

    s.onBrickHit(ball, steel);
    s.onBrickHit(ball, steel);
    assertEquals(18, ((Actor)steel.actor).tags[2]);
    assertEquals(left - 1, s.getRemainingTargets());
    long[] v = ((Vector2)Emulator.field(ball, "velocity")).getComponents();
    // The speed is the length of the velocity, checked against SPEED_HIGH to within 0.05.
    long speed = FixedMath.sqrt(FixedMath.multiply(v[0], v[0]) + FixedMath.multiply(v[1], v[1]));
    assertTrue(Math.abs(speed - BreakthruScreen.SPEED_HIGH) < FixedMath.parse("0.05"));
    assertEquals(0L, ball.speedGain);
  }

  @Test
  public void aBallRunningIntoAWallRebounds() {
    Wall wall = new Wall(FixedMath.toFixed(50), FixedMath.toFixed(50), FixedMath.toFixed(6));
    Vector2 v = new Vector2(FixedMath.toFixed(4), FixedMath.toFixed(1));
    long r = FixedMath.toFixed(4);
    // From x 38 the circle's edge meets the wall's left side (44) after 0.5 frame.
    long t = wall.timeOfImpact(FixedMath.toFixed(38), FixedMath.toFixed(50), r, v, Vector2.unit);
    assertEquals(FixedMath.parse("0.5"), t);
    wall.bounce(v);
    assertTrue(v.getComponents()[0] < 0);
    assertEquals(FixedMath.toFixed(1), v.getComponents()[1]);
    // Moving away, or passing above, it does not hit.
    assertEquals(-1, wall.timeOfImpact(FixedMath.toFixed(38), FixedMath.toFixed(50), r, v, Vector2.unit));
    // With no y speed, y 30 lies outside 40..60 on y, so there is no hit at any time.
    assertEquals(-1, wall.timeOfImpact(FixedMath.toFixed(38), FixedMath.toFixed(30), r,
        new Vector2(FixedMath.toFixed(4), 0), Vector2.unit));
  }

  @Test
  public void aSavedGameLoadsItsLevelWrappingPastTheLast() throws Exception {
    Emulator.menu();
    // Score 4999, level index 85 and 3 lives.
    Emulator.save(0, 4999, 85, 3);
    BreakthruScreen s = (BreakthruScreen)Emulator.open(0);
    // '*' answers the prompt that serve() also answers when a save exists.
    Emulator.key('*');
    Emulator.frames(1);
    // Level 86 plays the 76th entry: past 80 the last ten repeat.
    String level = entry(75);
    assertEquals(count(level, "012"), s.getRemainingTargets());
    int steel = 0;
    Vector rows = s.getGrid();
    for (int r = 0; r < rows.size(); r++) {
      // Every wall of the grid counts here, steel included, so the cells are "012X".
      steel += ((Vector)rows.elementAt(r)).size();
    }
    assertEquals(count(level, "012X"), steel);

    // A point more crosses 5000: an extra life.
    s.onPaddleHit(ball(s), (Paddle)s.getPaddles().elementAt(0));
    assertEquals(5000, s.getSlotCount());
    assertEquals(4, lives(s));
  }

  @Test
  public void aPointsBonusCaughtScoresItsComboAndAMissResetsIt() throws Exception {
    GameMenu2 menu = Emulator.menu();
    BreakthruScreen s = startPlay();
    Paddle pad = (Paddle)s.getPaddles().elementAt(0);
    int before = s.getSlotCount();
    for (int i = 0; i < 3; i++) {
      // The bonus is placed on the paddle, and a negative status afterwards is taken as its being
      // caught.
      Actor bonus = new Actor(pad.position[0], pad.position[1], new Drawable(new Item(-4, -4, 8, 8)));
      bonus.tags[2] = 13;
      bonus.listener = s;
      s.addChild(bonus);
      Emulator.frames(1);
      assertTrue(bonus.getStatus() < 0);
    }
    // The combo counts from 0: 0, 25 and 50, plus a point for any paddle touch of the ball.
    assertTrue(s.getSlotCount() - before >= 75 && s.getSlotCount() - before < 80);
    // A bonus handed to onFocus away from the paddle counts as missed.
    Actor missed = new Actor(10, 10, new Drawable(new Item(-4, -4, 8, 8)));
    missed.tags[2] = 13;
    s.onFocus(missed);
    assertEquals(0, ((Integer)Emulator.field(s, "pointsCombo")).intValue());
  }
}
