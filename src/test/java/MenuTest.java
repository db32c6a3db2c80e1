/*
 * The menu's three games are walked with RIGHT, each opened with FIRE and checked for its screen
 * class and flag 0x800, then quit back to the menu. After the third RIGHT the selection wraps
 * round to game 0, and LEFT from there wraps to MegaMaze.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  @Test
  public void leftAndRightSelectTheGamesAndFireOpensTheSelectedOne() throws Exception {
    GameMenu2 menu = Emulator.menu();
    String[] names = { "Breakthru", "Meteorz", "MegaMaze" };
    Class[] screens = { BreakthruScreen.class, MeteorzGame.class, MazeGame.class };
    for (int game = 0; game < 3; game++) {
      assertEquals(game, menu.selectedGame);
      assertEquals(names[game], menu.getGameName());
      Emulator.key(Emulator.FIRE);
      Emulator.frames(2);
      assertTrue(screens[game].isInstance(menu.screen));
      assertTrue(menu.screen.hasFlag(0x800));
      menu.quit();
      // One frame after quit, the menu has dropped its screen.
      Emulator.frames(1);
      assertNull(menu.screen);
      Emulator.key(Emulator.RIGHT);
    }
    assertEquals(0, menu.selectedGame);
    Emulator.key(Emulator.LEFT);
    assertEquals("MegaMaze", menu.getGameName());
  }
}
