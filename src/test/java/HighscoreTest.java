/*
 * High score tables, one per game, are kept in the record store "highscore_agent" and checked both
 * through a full Breakthru game over and through a HighscoreScreen driven directly. freshTables
 * deletes the store first, so every test starts from the built-in tables. The helpers read the
 * screen's scores and names arrays by reflection; each is indexed by game, then by row, from row 0
 * at the top to row 9 at the bottom. A name is typed on the keypad, and '#' stores it while '*'
 * cancels.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighscoreTest {
  private static GameMenu2 freshTables() throws Exception {
    GameMenu2 menu = Emulator.menu();
    try {
      // Deleting fails when no table was stored yet, and that failure is ignored.
      RecordStore.deleteRecordStore("highscore_agent");
    } catch (Exception e) {
      // no table yet
    }
    return menu;
  }

  private static int[][] scores(HighscoreScreen table) throws Exception {
    return (int[][])Emulator.field(table, "scores");
  }

  private static String[][] names(HighscoreScreen table) throws Exception {
    return (String[][])Emulator.field(table, "names");
  }

  @Test
  public void aHighScoreAtGameOverIsNamedShownAndKept() throws Exception {
    GameMenu2 menu = freshTables();
    // A save worth 9000 points with no lives left, so the game over that follows brings a score
    // high enough to enter the table.
    Emulator.save(0, 9000, 0, 0);
    BreakthruScreen s = Emulator.serve();
    for (int f = 0; f < 3000 && s.state != 23010800; f++) {
      Emulator.frames(1);
    }
    // Two presses of '5' get past the game over text, and the menu reaches state 2, where the name
    // is typed.
    Emulator.key('5');
    Emulator.frames(2);
    Emulator.key('5');
    Emulator.frames(2);
    assertEquals(2, menu.state);
    // The last name is cleared with LEFT, then the keypad types "ab": 2 steps through a, b, c;
    // RIGHT starts a new letter.
    for (int i = 0; i < 8; i++) {
      Emulator.key(Emulator.LEFT);
    }
    Emulator.key('2');
    Emulator.key(Emulator.RIGHT);
    Emulator.key('2');
    Emulator.key('2');
    // '#' stores the entry, and the menu goes to state 4 to show the table.
    Emulator.key('#');
    Emulator.frames(2);
    assertEquals(4, menu.state);
    HighscoreScreen table = (HighscoreScreen)Emulator.field(menu, "highscores");
    assertEquals("ab", names(table)[0][0]);
    assertEquals(s.getSlotCount(), scores(table)[0][0]);
    Emulator.key('5');
    Emulator.frames(1);
    assertEquals(3, menu.state);

    // A new table, as after a restart, reads the record back.
    HighscoreScreen restarted = new HighscoreScreen(menu, 0, 0);
    assertEquals("ab", names(restarted)[0][0]);
    assertEquals(s.getSlotCount(), scores(restarted)[0][0]);
    // The old top score of 5500 has moved down to row 1 of game 0's table, while game 1's top
    // score is still 5500, so only one table changed.
    assertEquals(5500, scores(restarted)[0][1]);
    assertEquals(5500, scores(restarted)[1][0]);
  }

  @Test
  public void aTieRanksAboveTheLastRowFallsOffAndTheLowestScoreDoesNotEnter() throws Exception {
    GameMenu2 menu = freshTables();
    HighscoreScreen table = new HighscoreScreen(menu, 0, 0);
    int[][] scores = scores(table);
    // hasScoreBelow is strict: a score equal to the bottom row's 1000 does not enter, and 1001
    // does.
    assertEquals(1000, scores[2][9]);
    assertFalse(table.hasScoreBelow(2, 1000));
    assertTrue(table.hasScoreBelow(2, 1001));

    table.showNameEntry(2, 3000);
    for (int i = 0; i < 8; i++) {
      table.keyPressed(2);
    }
    // Key '9' types its first letter, "w".
    table.keyPressed('9');
    table.keyPressed('#');
    // 3000 ties slot 5 and goes above it; 1000 leaves the bottom.
    assertEquals("w", names(table)[2][5]);
    assertEquals(3000, scores[2][5]);
    assertEquals(3000, scores[2][6]);
    assertEquals("maturus", names(table)[2][6]);
    assertEquals(1500, scores[2][9]);
    assertEquals(5500, scores[0][0]);
    Emulator.key('5');

    // Cancel stores nothing.
    table.showNameEntry(2, 9999);
    table.keyPressed('*');
    // The cancelled 9999 left game 2's top row at 5500, and the menu went back to state 3.
    assertEquals(5500, scores[2][0]);
    assertEquals(3, menu.state);
  }
}
