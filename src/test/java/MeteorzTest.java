/*
 * Meteorz, game 1, is played through the menu while the public fields of MeteorzGame are read
 * directly: the baddies of a wave, the falling bombs in fallers, the ship, shot and shield, and
 * score, lives and level. play passes the level title and the fire prompt into state 4. shoot
 * moves the ship under a baddie's extra[0] by pressing and releasing LEFT or RIGHT once a frame,
 * then fires and steps frames until the shot is gone. extra[1] is the row a baddie goes back to
 * after a life is lost.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MeteorzTest {
  /** A new game from the menu, past the level title and the fire prompt. */
  private static MeteorzGame play() throws Exception {
    Emulator.menu();
    MeteorzGame game = (MeteorzGame)Emulator.open(1);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    assertEquals(4, game.state);
    return game;
  }

  /** Holds left or right until the ship is under the baddie's place, then fires until the shot ends. */
  private static void shoot(MeteorzGame game, Actor baddie) {
    int x = baddie.extra[0];
    while (game.ship.position[0] != x) {
      int key = game.ship.position[0] > x ? Emulator.LEFT : Emulator.RIGHT;
      game.owner.keyPressed(key);
      Emulator.frames(1);
      game.owner.keyReleased(key);
    }
    Emulator.key(Emulator.FIRE);
    while (game.shot != null) {
      Emulator.frames(1);
    }
  }

  @Test
  public void aWaveIsShotDownThenTheNextComesAndALifeIsLost() throws Exception {
    MeteorzGame game = play();
    // One shot scores 10 and leaves 17 of the wave's 18 baddies.
    shoot(game, (Actor)game.baddies.lastElement());
    assertEquals(10, game.score);
    assertEquals(17, game.baddies.size());
    while (game.baddies.size() > 0) {
      // the shield keeps the bombs off while the wave is shot down
      game.raiseShield();
      shoot(game, (Actor)game.baddies.lastElement());
    }
    assertTrue(game.score >= 360);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    // Once the wave is cleared, FIRE brings level 1 with a new wave of 18.
    assertEquals(1, game.level);
    assertEquals(18, game.baddies.size());
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    // Without the shield, up to 2000 frames are stepped until a bomb takes a life; the falling
    // bombs are cleared after that.
    for (int i = 0; i < 2000 && game.lives == 3; i++) {
      Emulator.frames(1);
    }
    assertEquals(2, game.lives);
    assertEquals(0, game.fallers.size());
  }

  @Test
  public void aShotDestroysTheFirstBaddieItMeets() throws Exception {
    MeteorzGame game = play();
    Actor top = (Actor)game.baddies.elementAt(0);
    // Baddie 12 is in the same column as baddie 0 and nearer the ship, so the upward shot hits it
    // and leaves the top one.
    Actor bottom = (Actor)game.baddies.elementAt(12);
    shoot(game, top);
    assertTrue(game.baddies.contains(top));
    assertFalse(game.baddies.contains(bottom));
    assertEquals(10, game.score);
  }

  @Test
  public void aBombCostsALifeUnlessTheShieldIsUp() throws Exception {
    MeteorzGame game = play();
    Actor above = new Actor(game.ship.position[0], game.ship.position[1] - 30);
    game.raiseShield();
    Actor bomb = game.dropBomb(above);
    Emulator.frames(12);
    assertFalse(game.fallers.contains(bomb));
    assertEquals(3, game.lives);
    // With the shield gone, the baddie is moved down 50 to show that a lost life sends it back to
    // its extra[1] row.
    game.shield.kill();
    Emulator.frames(1);
    Actor baddie = (Actor)game.baddies.elementAt(0);
    baddie.position[1] += 50;
    bomb = game.dropBomb(above);
    Emulator.frames(12);
    assertFalse(game.fallers.contains(bomb));
    assertEquals(2, game.lives);
    assertEquals(baddie.extra[1], baddie.position[1]);
    assertTrue(game.state != 4);
  }

  @Test
  public void clearingTheWaveRemovesTheBombsAndBringsAFasterWave() throws Exception {
    MeteorzGame game = play();
    while (game.baddies.size() > 1) {
      // hitBaddie takes baddies away directly, leaving only one for the shot.
      game.hitBaddie((Actor)game.baddies.elementAt(0));
    }
    game.dropBomb(new Actor(8, 20));
    shoot(game, (Actor)game.baddies.elementAt(0));
    assertEquals(0, game.fallers.size());
    Emulator.key(Emulator.FIRE);
    Emulator.frames(2);
    assertEquals(1, game.level);
    assertEquals(18, game.baddies.size());
    // fallDelay goes from 6, the first level's value in GameDialogTest, to 5 on the faster wave.
    assertEquals(5, game.fallDelay);
    assertEquals(32, game.bombDelay);
  }
}
