/*
 * MegaMaze, game 2, is played by holding keys through the menu and stepping frames, while the
 * private fields of the running MazeGame.instance are read and set by reflection. play opens a
 * game, passes the level text and the start arrows with FIRE and stops every spawn point, so
 * enemies appear only where enemyAt puts them. The maze is a 19 by 19 grid, and at maps a cell to
 * a pixel. Junction TileNodes hold routes, square loops whose four corner nodes are elements 0 to
 * 3 and whose element 4 holds the use count at index 4. walk steers the player along a list of
 * corners, and pixel and square sample the painted screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MazeTest {
  /** The state of a text item or a selection that waits for a key. */
  private static final int WAITING = 23010800;
  /**
   * Set by open, and used by hold to send keys and by pixel to paint.
   */
  private static GameMenu2 menu;
  /**
   * The key currently held, 0 for none; it stays set across tests, and open calls hold(0) so a key
   * left held by an earlier test is released.
   */
  private static int held;

  /** A field of the game on the screen. */
  private static Object get(String name) throws Exception {
    // getDeclaredField finds only fields declared on MazeGame itself, and setAccessible lets the
    // private ones be read.
    Field field = MazeGame.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(MazeGame.instance);
  }

  private static void set(String name, int value) throws Exception {
    Field field = MazeGame.class.getDeclaredField(name);
    field.setAccessible(true);
    // setInt fails with IllegalArgumentException if the field is not an int.
    field.setInt(MazeGame.instance, value);
  }

  private static int number(String name) throws Exception {
    return ((Integer)get(name)).intValue();
  }

  private static Walker player() throws Exception {
    return (Walker)get("player");
  }

  private static Vector enemies() throws Exception {
    return (Vector)get("enemies");
  }

  /** The screen point of a maze cell. */
  private static int at(int cell) {
    // Cells are 9 pixels apart with an offset of 6: cell 1 is at 15 and cell 9 is at 87.
    return cell * 9 + 6;
  }

  /** A new game past its level text and start arrows, with the spawn points stopped. */
  private static MazeGame play() throws Exception {
    MazeGame game = open();
    Emulator.key(Emulator.FIRE);
    Emulator.frames(1);
    // The spawn points are stopped after the second FIRE but before the frame that starts play, so
    // no enemy comes out on that frame.
    Emulator.key(Emulator.FIRE);
    stopSpawning();
    Emulator.frames(1);
    assertEquals(4, game.state);
    return game;
  }

  private static MazeGame open() throws Exception {
    menu = Emulator.menu();
    hold(0);
    return (MazeGame)Emulator.open(2);
  }

  /** Steps frames until the game is in the state. */
  private static void await(int state) {
    // After at most 300 frames the assertion fails instead of waiting forever.
    for (int i = 0; i < 300 && MazeGame.instance.state != state; i++) {
      Emulator.frames(1);
    }
    assertEquals(state, MazeGame.instance.state);
  }

  private static void stopSpawning() throws Exception {
    // Event 0 with value 0 stops a spawn point, and enemyAt sends value 2 to let the first one
    // send out an enemy.
    Vector spawners = (Vector)get("spawners");
    for (int i = 0; i < spawners.size(); i++) {
      ((Actor)spawners.elementAt(i)).postEvent(0, (byte)0);
    }
  }

  /** Lets a spawn point send out an enemy and stands it at the cell, still. */
  private static Walker enemyAt(int gx, int gy) throws Exception {
    Vector spawners = (Vector)get("spawners");
    ((Actor)spawners.elementAt(0)).postEvent(0, (byte)2);
    Emulator.frames(1);
    stopSpawning();
    // The enemy sent out in that one frame is the last one added to the enemies vector; speed 0
    // keeps it where it is put.
    Walker enemy = (Walker)enemies().lastElement();
    enemy.moveTo(at(gx), at(gy));
    enemy.speed = 0;
    return enemy;
  }

  /** Holds the key down, in place of the one held before; 0 holds none. */
  private static void hold(int key) {
    if (held != 0) {
      menu.keyReleased(held);
    }
    held = key;
    if (key != 0) {
      menu.keyPressed(key);
    }
  }

  private static int toward(int x, int y, int tx, int ty) {
    // A horizontal difference wins over a vertical one, and equal points give DOWN: from (87,87)
    // toward (15,87) gives LEFT.
    return tx < x ? Emulator.LEFT : tx > x ? Emulator.RIGHT : ty < y ? Emulator.UP : Emulator.DOWN;
  }

  /**
   * Walks the player to each cell but the last, corner by corner: it holds the arrow of a leg, and
   * on the stretch before a corner the arrow of the next leg, so that it turns there. It stops on
   * reaching the last but one cell, turned toward the last.
   */
  private static void walk(int... cells) throws Exception {
    MazeGame game = MazeGame.instance;
    Walker player = player();
    // Cells come in x,y pairs; the last pair is never walked to and only gives the direction of
    // the final turn.
    for (int i = 0; i + 2 < cells.length; i += 2) {
      TileNode corner = game.tileNodes[cells[i]][cells[i + 1]];
      hold(toward(player.position[0], player.position[1], corner.x, corner.y));
      // The leg ends when the player's start node is the corner, or when the game leaves state 4,
      // as it does when the level ends.
      for (int frame = 0; player.startNode != corner && game.state == 4; frame++) {
        assertTrue("the player reaches " + cells[i] + "," + cells[i + 1], frame < 300);
        int[] p = player.position;
        boolean off = p[0] != player.startNode.x || p[1] != player.startNode.y;
        // Only when the player is off its start node and within 36 pixels, the four cells of one
        // leg, of the corner is the next leg's arrow held ahead, so the player turns at that
        // corner.
        if (off && Math.abs(corner.x - p[0]) + Math.abs(corner.y - p[1]) < 36) {
          hold(toward(corner.x, corner.y, at(cells[i + 2]), at(cells[i + 3])));
        }
        Emulator.frames(1);
      }
    }
  }

  /** The colour on the screen of a point of the maze. */
  private static int pixel(int x, int y) {
    // The whole menu is painted into a new image on each call, and y is shifted by the game's top
    // bound so that maze points map to screen points.
    Image shot = Image.createImage(Display.width, Display.height);
    menu.paint(shot.getGraphics());
    int[] rgb = new int[1];
    shot.getRGB(rgb, 0, 1, x, y + MazeGame.instance.getBounds()[1], 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** The colour of the middle of a square of the maze, from its top left corner. */
  private static int square(int gx, int gy) {
    // Adding 18 moves two cells into the 36 pixel square, to its middle.
    return pixel(at(gx) + 18, at(gy) + 18);
  }

  private static Vector routes() {
    Vector routes = new Vector();
    TileNode[][] nodes = MazeGame.instance.tileNodes;
    for (int x = 0; x < 19; x++) {
      for (int y = 0; y < 19; y++) {
        // Each route sits on all four of its corner nodes but is listed only once.
        for (int i = 0; nodes[x][y] != null && i < nodes[x][y].routes.size(); i++) {
          if (!routes.contains(nodes[x][y].routes.elementAt(i))) {
            routes.addElement(nodes[x][y].routes.elementAt(i));
          }
        }
      }
    }
    return routes;
  }

  private static int uses(Vector route) {
    return ((int[])route.elementAt(4))[4];
  }

  @Test
  public void aNewGameIsPlayedThroughALevelToGameOver() throws Exception {
    MazeGame game = open();
    // After the level text, FIRE and 30 frames bring the start arrows in state 1.
    assertEquals("level 1 waits for a key", WAITING, game.state);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(30);
    assertEquals("the arrows wait for a key", 1, game.state);
    // An unfilled square gives the backdrop colour that later checks compare against.
    int backdrop = square(1, 1);
    Vector seen = new Vector();
    for (int i = 0; i < 8; i++) {
      Emulator.frames(1);
      // The point two cells left of the centre is sampled over 8 frames and must show exactly two
      // colours, one of them the backdrop.
      Integer colour = new Integer(pixel(at(9) - 18, at(9)));
      if (!seen.contains(colour)) {
        seen.addElement(colour);
      }
    }
    assertTrue("the arrow left of the player blinks", seen.size() == 2 && seen.contains(new Integer(backdrop)));
    Emulator.key(Emulator.FIRE);
    stopSpawning();
    Emulator.frames(1);
    assertEquals(4, game.state);

    // Corners are given as pairs, and this walk closes every square of the grid.
    walk(1, 9, 1, 1, 5, 1, 5, 13, 9, 13, 9, 1, 13, 1, 13, 13, 17, 13, 17, 1, 1, 1, 1, 13, 17, 13, 17, 9,
        1, 9, 1, 5, 17, 5, 17, 1);
    hold(0);
    assertEquals("every square filled ends the level", WAITING, game.state);
    Emulator.frames(30);
    // Squares are sampled at columns 1, 5, 9 and 13 and rows 1, 5 and 9, one per square.
    for (int x = 1; x < 17; x += 4) {
      for (int y = 1; y < 13; y += 4) {
        assertNotEquals(backdrop, square(x, y));
      }
    }
    // 12 squares closed once each, at 10 points a square, give at least 120.
    assertTrue(number("score") >= 120);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    await(WAITING);
    Emulator.frames(1);
    assertEquals(1, number("level"));
    // 120 is the first level's fireDelay, the value GameDialogTest also expects for this game.
    assertTrue("the enemies come sooner", number("fireDelay") < 120);
    assertEquals("a new maze", backdrop, square(1, 1));

    Emulator.key(Emulator.FIRE);
    Emulator.frames(1);
    // Each round puts an enemy one cell below the start and sets it moving at one pixel a frame to
    // touch the player; from 3 lives, four losses take the count down through 2, 1 and 0 to -1,
    // which ends the game.
    for (int lives = 2; lives >= -1; lives--) {
      Emulator.key(Emulator.FIRE);
      Emulator.frames(1);
      Walker enemy = enemyAt(9, 10);
      enemy.speed = FixedMath.toFixed(1);
      enemy.dir = 4;
      Emulator.frames(2);
      assertEquals(lives, number("lives"));
      await(WAITING);
      Emulator.key(Emulator.FIRE);
      Emulator.frames(1);
    }
    assertEquals("game over waits for a key", WAITING, game.state);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    // A key after game over returns to the menu, which drops the screen.
    assertNull(menu.screen);
  }

  @Test
  public void theClosedSquaresOfTheMazeBecomeRoutesSaveThoseAtTheLairs() throws Exception {
    TileNode[][] nodes = open().tileNodes;
    assertEquals("the start opens all round", 0x21 | 0x1e, nodes[9][9].flags);
    assertEquals("a lair opens left, up and right", 0x41 | 2 | 4 | 8, nodes[5][17].flags);
    // Nodes exist only where paths meet, so a plain corridor cell or a spawn point is null.
    assertNull("a straight corridor has no junction", nodes[3][9]);
    assertNull("a spawn point has none", nodes[5][18]);
    Vector routes = routes();
    // Corners lie on cells 1, 5, 9, 13 and 17, which makes 4 by 4 squares; leaving out the row on
    // the lairs gives 4 times 3, so 12.
    assertEquals(12, routes.size());
    for (int i = 0; i < routes.size(); i++) {
      Vector route = (Vector)routes.elementAt(i);
      TileNode home = (TileNode)route.elementAt(0);
      TileNode right = (TileNode)route.elementAt(1);
      TileNode bottom = (TileNode)route.elementAt(2);
      assertTrue("the corners of a square of the grid", home.gx % 4 == 1 && home.gy % 4 == 1);
      assertSame(nodes[home.gx + 4][home.gy], right);
      assertSame(nodes[home.gx][home.gy + 4], bottom);
      assertSame(nodes[home.gx + 4][home.gy + 4], route.elementAt(3));
      assertTrue("the squares on the lairs' row are left out", bottom.gy < 17);
      assertEquals(0, uses(route));
      for (int k = 0; k < 4; k++) {
        // Every corner node must list the route back, so that a walk reaching any corner can find
        // it.
        assertTrue(((TileNode)route.elementAt(k)).routes.contains(route));
      }
    }
  }

  @Test
  public void walkingTheFourSidesOfASquareFillsItAndEachReuseScoresMore() throws Exception {
    MazeGame game = play();
    Vector route = null;
    // Of the routes on node (5,5), the one kept is the one that has it as its top left corner.
    for (int i = 0; i < game.tileNodes[5][5].routes.size(); i++) {
      Vector r = (Vector)game.tileNodes[5][5].routes.elementAt(i);
      route = r.elementAt(0) == game.tileNodes[5][5] ? r : route;
    }
    int blank = square(5, 5);
    // From the start at (9,9) this walks up, left and down, stopping at (5,9) turned toward (9,9),
    // so only three sides are walked.
    walk(9, 5, 5, 5, 5, 9, 9, 9);
    assertEquals("three sides do not close it", 0, uses(route));
    // Reaching (9,9) closes the fourth side: the count goes to 1 and the square scores 10.
    walk(9, 9, 9, 5);
    assertEquals(1, uses(route));
    assertEquals(10, number("score"));
    walk(9, 5, 5, 5, 5, 9, 9, 9, 9, 5);
    assertEquals(2, uses(route));
    // The second loop scores 20 more: the points are ten times the count after the walk.
    assertEquals(30, number("score"));
    Emulator.frames(30);
    int filled = square(5, 5);
    assertNotEquals(blank, filled);
    assertEquals("a square with one side walked stays blank", blank, square(9, 5));
    ((int[])route.elementAt(4))[4] = 5;
    walk(9, 5, 5, 5, 5, 9, 9, 9, 9, 5);
    assertEquals("the count stops at the last colour", 5, uses(route));
    assertEquals(80, number("score"));
  }

  @Test
  public void thePlayerTurnsOnlyWhereTheTileOpens() throws Exception {
    play();
    Walker player = player();
    // RIGHT moves the player off the start, then UP is held, and the player must keep going right
    // until the next junction, at cell 13.
    hold(Emulator.RIGHT);
    Emulator.frames(2);
    hold(Emulator.UP);
    for (int i = 0; i < 20 && player.position[1] == at(9); i++) {
      assertTrue("not in the middle of the corridor", player.position[0] <= at(13));
      Emulator.frames(1);
    }
    assertEquals("up at the next junction", at(13), player.position[0]);
    Emulator.frames(40);
    assertEquals("it waits at the wall", at(1), player.position[1]);
    assertEquals(at(13), player.position[0]);
    // Along the top row UP stays held, yet the player never leaves row 1 and stops at the corner
    // in column 1.
    hold(Emulator.LEFT);
    Emulator.frames(2);
    hold(Emulator.UP);
    for (int i = 0; i < 40; i++) {
      Emulator.frames(1);
      assertEquals("no junction of the top row opens up", at(1), player.position[1]);
    }
    assertEquals("the corner stops it", at(1), player.position[0]);
  }

  @Test
  public void anEnemyChasesThePlayerAsOftenAsItsBurstSaysAndElseSteersAtRandom() throws Exception {
    MazeGame game = play();
    // The enemy stands at (9,5), four cells above the player at (9,9).
    TileNode cross = game.tileNodes[9][5];
    Walker enemy = new Walker(cross, new Drawable(), game);
    enemy.tags[2] = 18;
    Vector chased = new Vector();
    Vector steered = new Vector();
    for (int i = 0; i < 200; i++) {
      // Each pass tries burst 0, which must steer at random, and burst 100, which must chase; 200
      // passes gather the directions each one gives.
      for (int burst = 0; burst <= 100; burst += 100) {
        enemy.burst = burst;
        enemy.dir = 8;
        game.routeEnemy(enemy, cross);
        Vector ways = burst == 0 ? steered : chased;
        if (!ways.contains(new Integer(enemy.dir))) {
          ways.addElement(new Integer(enemy.dir));
        }
      }
      // With direction 4 the player lies straight back, yet the chase must not turn to 16.
      enemy.dir = 4;
      game.routeEnemy(enemy, cross);
      assertNotEquals("a chase never turns straight back", 16, enemy.dir);
    }
    assertEquals("down to the player", 1, chased.size());
    assertEquals(new Integer(16), chased.elementAt(0));
    // Coming in with direction 8, random steering gives three directions and never 2.
    assertEquals("any way but back", 3, steered.size());
    assertFalse(steered.contains(new Integer(2)));
  }

  @Test
  public void aBulletHitsAnEnemyInItsLineAndScores() throws Exception {
    play();
    // The enemy at (9,4) is in line above the player, while the one at (5,5) is off to the side.
    Walker aside = enemyAt(5, 5);
    Walker ahead = enemyAt(9, 4);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(10);
    assertFalse(enemies().contains(ahead));
    assertFalse("the hit enemy waits in the lair", ahead.hasFlag(0x400));
    assertTrue(enemies().contains(aside));
    // The hit scores 100, and the bullet count goes down to 4.
    assertEquals(100, number("score"));
    assertEquals(4, number("bullets"));
  }

  @Test
  public void theBossComesAfterALongWhileWithEveryKindAtItsLimit() throws Exception {
    play();
    set("idleTicks", 1441);
    set("activeEnemies", number("maxActive"));
    set("turretCount", number("maxTurrets"));
    set("wandererCount", number("maxWanderers"));
    ((Actor)((Vector)get("spawners")).elementAt(0)).postEvent(0, (byte)2);
    Emulator.frames(1);
    assertEquals(26, ((Actor)((Vector)get("pickups")).lastElement()).getType());
  }

  @Test
  public void anEnemyTouchingThePlayerCostsALifeAndTheRoundStartsAgain() throws Exception {
    MazeGame game = play();
    Walker enemy = enemyAt(10, 9);
    Emulator.frames(1);
    // An enemy on the next cell does not yet cost a life; once it moves at one pixel a frame, one
    // frame is enough.
    assertEquals("next to the player is not touching", 3, number("lives"));
    enemy.speed = FixedMath.toFixed(1);
    enemy.dir = 2;
    Emulator.frames(1);
    assertEquals(2, number("lives"));
    assertEquals(5, game.state);
    // On the loss the game goes to state 5, and the enemy turns to type 28.
    assertEquals("the enemies flee to the lairs", 28, enemy.getType());
    await(WAITING);
    assertTrue(enemies().isEmpty());
    Emulator.key(Emulator.FIRE);
    Emulator.frames(1);
    assertEquals("the arrows show again", 1, game.state);
    // After the round starts again the player is back on the start cell.
    assertEquals(at(9), player().position[0]);
    assertEquals(at(9), player().position[1]);

    Emulator.key(Emulator.FIRE);
    stopSpawning();
    // The bomb is built by hand from the pickup sprite with tag 25 and is added both to the play
    // field and to pickups, so the game checks it like a spawned one.
    Walker bomb = new Walker(at(9), at(7), (Drawable)get("pickupSprite"), game);
    bomb.tags[2] = 25;
    bomb.listener = game;
    ((Panel)get("playField")).addChild(bomb);
    ((Vector)get("pickups")).addElement(bomb);
    Emulator.frames(1);
    assertEquals("a bomb does not go off by itself", 0, bomb.getStatus());
    assertEquals(0, number("score"));
    // Moved onto the cell next to the player, the bomb takes a second life.
    bomb.moveTo(at(9), at(8));
    Emulator.frames(1);
    assertEquals("a bomb on the player costs a life too", 1, number("lives"));
  }
}
