/*
 * Each of the three game screens is driven through the shared Emulator, which opens a game, sends
 * keys and steps frames, and the screen's state, flags and fields are then read to check the quit
 * dialog, saving, loading and game over. A save is seeded with Emulator.save before a screen
 * opens, and the record store named "save" plus the game index is checked directly. Each pass ends
 * with RIGHT, which MenuTest shows moves the menu's selection on to the next game.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameDialogTest {
  /**
   * Unboxes the Integer that Emulator.field returns; a field of any other type fails here with a
   * ClassCastException.
   */
  private static int field(Object screen, String name) throws Exception {
    return ((Integer)Emulator.field(screen, name)).intValue();
  }

  /**
   * Opening with createIfNecessary false makes a missing store throw, so any exception counts as
   * no save; an existing store is closed at once.
   */
  private static boolean hasSave(int game) {
    try {
      RecordStore.openRecordStore("save" + game, false).closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  public void theQuitDialogGoesOnOnNoAndLeavesOnYes() throws Exception {
    GameMenu2 menu = Emulator.menu();
    for (int game = 0; game < 3; game++) {
      GameMenu screen = Emulator.open(game);
      // SOFT_RIGHT raises the quit dialog: the screen goes to state 23010805 and its 0x400 flag is
      // cleared.
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.frames(1);
      assertEquals(23010805, screen.state);
      assertFalse(screen.hasFlag(0x400));
      // '*' answers no, so the game goes on with the flag set again; '#' on a second dialog
      // leaves, and the menu drops the screen and returns to state 3.
      Emulator.key('*');
      Emulator.frames(1);
      assertTrue(screen.isOutsideDialog());
      assertTrue(screen.hasFlag(0x400));
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key('#');
      Emulator.frames(1);
      assertNull(menu.screen);
      assertEquals(3, menu.state);
      Emulator.key(Emulator.RIGHT);
    }
  }

  @Test
  public void aPausedGameIsSavedAndUseSavedRestoresIt() throws Exception {
    GameMenu2 menu = Emulator.menu();
    for (int game = 0; game < 3; game++) {
      // The seeded save holds slot count 1230 plus the game index, level 2 and 2 lives, which '*'
      // must bring back exactly.
      Emulator.save(game, 1230 + game, 2, 2, 4);
      GameMenu screen = Emulator.open(game);
      assertEquals(23010806, screen.state);
      Emulator.key('*');
      Emulator.frames(1);
      assertEquals(1230 + game, screen.getSlotCount());
      assertEquals(2, field(screen, "level"));
      assertEquals(2, field(screen, "lives"));

      // Hidden, the game saves itself and stands still; shown, it goes on.
      Display2.saveRecord("save" + game, new byte[0]);
      menu.hideNotify();
      assertFalse(screen.hasFlag(0x400));
      assertEquals(1230 + game, menu.openSaveStream().readInt());
      menu.showNotify();
      assertTrue(screen.hasFlag(0x400));
      menu.quit();

      // A new game over the save starts from the first level.
      screen = Emulator.open(game);
      // '#' starts a new game over the existing save, so level and slot count both go back to 0.
      Emulator.key('#');
      Emulator.frames(1);
      assertEquals(0, field(screen, "level"));
      assertEquals(0, screen.getSlotCount());
      menu.quit();
      Emulator.key(Emulator.RIGHT);
    }
  }

  @Test
  public void aScreenThatPlayedLoadsASaveOrStartsANewGameFromTheFirstLevelsPace() throws Exception {
    GameMenu2 menu = Emulator.menu();
    // For each game, the field that sets its pace, with that field's value on the first level and
    // on level 2.
    String[] pace = { "pointsChance", "fallDelay", "fireDelay" };
    int[] first = { 100, 6, 120 };
    int[] second = { 92, 4, 96 };
    for (int game = 0; game < 3; game++) {
      Emulator.save(game, 1230 + game, 2, 2, 4);
      GameMenu screen = Emulator.open(game);
      Emulator.key('*');
      Emulator.frames(1);
      // On a screen that has already played, onConfirm loads the save again, giving level 2 and
      // its pace, and onBack then resets both level and pace to the first level's.
      screen.onConfirm();
      assertEquals(2, field(screen, "level"));
      assertEquals(second[game], field(screen, pace[game]));
      screen.onBack();
      assertEquals(0, field(screen, "level"));
      assertEquals(0, screen.getSlotCount());
      assertEquals(first[game], field(screen, pace[game]));
      menu.quit();
      Emulator.key(Emulator.RIGHT);
    }
  }

  @Test
  public void aGameOverLeavesNoSave() throws Exception {
    GameMenu2 menu = Emulator.menu();
    // A save with no lives left, so the first lost ball ends the game.
    Emulator.save(0, 10, 0, 0);
    Emulator.serve();
    // With no life left the lost ball ends the game: the save is cleared, and a key after
    // "game over" goes back to the menu.
    for (int f = 0; f < 3000 && hasSave(0); f++) {
      Emulator.frames(1);
    }
    assertFalse(hasSave(0));
    Emulator.key('5');
    Emulator.frames(2);
    assertEquals(3, menu.state);
    assertNull(menu.screen);
  }
}
