import javax.microedition.rms.RecordStore;

/**
 * Starts the program once in MicroEmulator, headless, stops its frame loop and lets the tests
 * press keys and step frames themselves.
 */
final class Emulator {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static GameMenu2 menu;

  static synchronized GameMenu2 menu() throws Exception {
    if (menu == null) {
      org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMenuMIDlet" });
      for (int i = 0; i < 200 && (menu == null || !menu.running); i++) {
        Thread.sleep(50);
        Object current = javax.microedition.lcdui.Display.getDisplay(Display.getMIDlet()).getCurrent();
        menu = current instanceof GameMenu2 ? (GameMenu2)current : null;
      }
      menu.running = false;
      Thread.sleep(200);
    }
    // Back to the menu from wherever the last test left the program.
    if (menu.state == 1) {
      menu.quit();
    }
    while (menu.state != 3) {
      key('*');
      frames(1);
    }
    while (menu.selectedGame != 0) {
      key(RIGHT);
    }
    for (int i = 0; i < 3; i++) {
      try {
        RecordStore.deleteRecordStore("save" + i);
      } catch (Exception e) {
        // no save
      }
    }
    return menu;
  }

  static void key(int code) {
    menu.keyPressed(code);
    menu.keyReleased(code);
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      menu.frame();
    }
  }

  /** Writes a saved game for the game of the given index: score, level, lives and any more ints. */
  static void save(int game, int... values) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    for (int i = 0; i < values.length; i++) {
      out.writeInt(values[i]);
    }
    Display2.saveRecord("save" + game, bytes.toByteArray());
  }

  /**
   * Opens Breakthru, from its save when it has one, waits out the level title and the intro,
   * answers the fire prompt and serves the ball.
   */
  static BreakthruScreen serve() throws Exception {
    BreakthruScreen s = (BreakthruScreen)open(0);
    if (s.state == 23010806) {
      key('*');
    }
    frames(40);
    key('5');
    frames(1);
    key('5');
    frames(1);
    return s;
  }

  /** A private field of the screen under test, read as the screen holds it. */
  static Object field(Object o, String name) throws Exception {
    Class c = o.getClass();
    while (true) {
      try {
        c.getDeclaredField(name);
        break;
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Opens the game of the given index from the menu, at its first game after menu(). */
  static GameMenu open(int game) throws Exception {
    while (menu.selectedGame != game) {
      key(RIGHT);
    }
    key(FIRE);
    frames(1);
    return menu.screen;
  }
}
