import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The menu of games on the Display: it picks a game and runs its screen, keeps each game's saved
 * game, the high scores, the texts and the sounds, and shows the name entry and the score table.
 */
public abstract class Display2 extends Display implements GameListener {
  public static int itemCount = 1;
  public static boolean showArrows;
  public static boolean soundOn = true;
  /** The volume of the sounds, 0 to 100; negative leaves the players' own. */
  public static int volume = -1;
  public static int menuStyle;
  public static boolean vibrationOn;
  public static int[] itemOffsets;
  /** Shows the key ('#' or '*') in front of the answers of a dialog. */
  public static boolean showKeyHints = true;
  /** The blinking of the hints that ask for a key. */
  public static int defaultStyle = 4;

  private static final byte GAME = 1;
  private static final byte NAME_ENTRY = 2;
  private static final byte MENU = 3;
  private static final byte TABLE = 4;
  private static final byte HELP = 5;

  private static Hashtable texts = new Hashtable();

  public int selectedGame;
  public Drawable[] arrowSprites;
  /** The name entry or the score table while it shows. */
  public Panel activePanel;
  /** The menu's background layer. */
  public Panel background = new Panel();
  /** The size of a game's button in the menu, as createMenuItems cuts it. */
  protected int buttonWidth;
  protected int buttonHeight;

  byte state;
  private boolean started;
  private boolean leaving;
  GameMenu screen;
  private HighscoreScreen highscores;
  private Hashtable sounds = new Hashtable();
  private Panel menu;
  private Panel[] items;

  public Display2(MIDlet midlet, int width, int height) {
    super(midlet);
  }

  protected abstract Area[] createMenuItems();

  public abstract String getGameName();

  public abstract Panel createScreen();

  public abstract void initBackground();

  public abstract void populateMenu(Panel panel);

  public abstract void releaseBackground();

  public abstract void restartTheme();

  public abstract void loadArrowSprites();

  public static Font getFont() {
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  /** A line of text centred on the screen's width. */
  public static ItemStyle getFontStyle() {
    return new ItemStyle(-1, 1, 34, Display.width);
  }

  /** The fill of the pages over the menu: the name entry's field, the score table, the instructions. */
  public static int[] getTheme() {
    return Display.shadowColor;
  }

  /** Loads the texts, the arrows and the high scores; a subclass loads its own sprites first. */
  public void loadResources() {
    try {
      InputStream in = getClass().getResourceAsStream("/texts.txt");
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1 || line.length() > 0) {
        if (c == '\n' || c == -1) {
          String s = line.toString();
          int eq = s.indexOf('=');
          if (eq > 0) {
            texts.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
          }
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char)c);
        }
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    loadArrowSprites();
    highscores = new HighscoreScreen(this, 0, 0);
  }

  public String getString(String key, String fallback) {
    String text = (String)texts.get(key);
    return text != null ? text : fallback;
  }

  public String getProperty(String key) {
    return getString(key, key);
  }

  public int loadSound(String name) {
    Integer id = (Integer)sounds.get(name);
    if (id == null) {
      id = new Integer(sound.load(name));
      sounds.put(name, id);
    }
    return id.intValue();
  }

  /** Plays a loaded sound the given number of times, 0 for ever, when sound is on. */
  public static void playMusic(int id, int times) {
    if (soundOn) {
      sound.play(id, times);
    }
  }

  /** Reads the entry of the given name from a pack: each entry is a line "name length" and its bytes. */
  public static byte[] readEntry(InputStream in, String name) throws IOException {
    if (in == null) {
      throw new IOException("no pack");
    }
    while (true) {
      StringBuffer header = new StringBuffer();
      int c;
      while ((c = in.read()) != '\n') {
        if (c == -1) {
          throw new IOException(name + " is not in the pack");
        }
        header.append((char)c);
      }
      String h = header.toString().trim();
      int space = h.lastIndexOf(' ');
      int length = Integer.parseInt(h.substring(space + 1));
      byte[] data = new byte[length];
      int read = 0;
      while (read < length) {
        int n = in.read(data, read, length - read);
        if (n < 0) {
          throw new IOException("the pack ends inside " + h);
        }
        read += n;
      }
      if (h.substring(0, space).equals(name)) {
        return data;
      }
    }
  }

  public static DataInputStream openRecord(String name) throws IOException {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      throw new IOException(name + ": " + e);
    }
  }

  public static void saveRecord(String name, byte[] data) throws IOException {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try {
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      throw new IOException(name + ": " + e);
    }
  }

  private String saveName() {
    return "save" + selectedGame;
  }

  public void saveData(byte[] data) throws IOException {
    saveRecord(saveName(), data);
  }

  public DataInputStream openSaveStream() throws IOException {
    return openRecord(saveName());
  }

  public void clearSave() throws Exception {
    try {
      RecordStore.deleteRecordStore(saveName());
    } catch (Exception e) {
      // There was no save to clear.
    }
  }

  public boolean checkHighScore(int score) {
    return highscores.hasScoreBelow(selectedGame, score);
  }

  public int getMinDefaultScore() {
    return 1000;
  }

  public int getDefaultScoreStep() {
    return 500;
  }

  /** A text, wrapped when it is wider than the panel, centred offset pixels below its middle. */
  public static Actor addLabel(Panel panel, String text, short type, int offset) {
    int[] b = panel.getBounds();
    WrappedText wrapped = new WrappedText(text);
    if (wrapped.getBounds()[2] > b[2] - 8) {
      wrapped.wrap(b[2] - 8);
    }
    Actor label = new Actor(b[2] / 2, b[3] / 2 + offset, new Drawable(wrapped));
    label.tags[2] = type;
    panel.addChild(label);
    return label;
  }

  /** A line of text in a padded box, centred offset pixels below the panel's middle. */
  public static Actor addPaddedText(Panel panel, String text, short type, int offset, int[] padding) {
    int[] b = panel.getBounds();
    Actor label = new Actor(b[2] / 2, b[3] / 2 + offset, new Drawable(new ImageBuilder(getFont(),
        getFontStyle(), text, padding)));
    label.tags[2] = type;
    panel.addChild(label);
    return label;
  }

  /** The sprite for a tag of an instructions text; an unknown tag shows as its text. */
  public Actor createSpriteForKey(String key) {
    return new Actor(new Drawable(new WrappedText(key)));
  }

  public void setGameState(byte state) {
    this.state = state;
  }

  /** Pauses or resumes the game's screen, as its quit dialog opens or closes. */
  public void setActive(boolean active) {
    if (screen != null) {
      screen.setFlag(0x400, active);
    }
  }

  protected void showNotify() {
    synchronized (this) {
      if (!started) {
        started = true;
        loadResources();
        initBackground();
        buildMenu();
        start();
      } else if (state == GAME) {
        // The game goes on, unless its quit dialog is waiting for an answer.
        setActive(screen.state != 23010805);
        screen.setOverlayVisible(false);
      }
    }
  }

  /** A hidden game is paused: saved, its music stopped and its screen still. */
  protected void hideNotify() {
    synchronized (this) {
      if (state == GAME) {
        screen.setOverlayVisible(true);
        setActive(false);
      }
    }
  }

  private void buildMenu() {
    state = MENU;
    root.clear();
    clearScreen();
    addLayer(background);
    menu = new Panel();
    addLayer(menu);
    Area[] built = createMenuItems();
    items = new Panel[built.length];
    for (int i = 0; i < built.length; i++) {
      items[i] = (Panel)built[i];
      items[i].position[0] = Display.width / 2;
      items[i].position[1] = Display.height * 2 / 5;
    }
    select(0);
  }

  private void select(int step) {
    selectedGame = (selectedGame + step + itemCount) % itemCount;
    menu.clear();
    menu.addChild(items[selectedGame]);
    if (showArrows) {
      Actor left = new Actor(arrowSprites[1]);
      left.position[1] = items[selectedGame].position[1];
      left.setLeft(2);
      menu.addChild(left);
      Actor right = new Actor(arrowSprites[3]);
      right.position[1] = items[selectedGame].position[1];
      right.setRight(Display.width - 2);
      menu.addChild(right);
    }
    WrappedText title = new WrappedText(getGameName());
    title.setColor(Display.highlightColor);
    Actor name = new Actor(Display.width / 2, 0, new Drawable(title));
    name.setTop(items[selectedGame].position[1] + buttonHeight / 2 + 4);
    menu.addChild(name);
  }

  /** Back to the menu from a game, the name entry or the score table. */
  private void backToMenu() {
    restartTheme();
    background.clear();
    populateMenu(background);
    buildMenu();
  }

  private void startGame() {
    releaseBackground();
    root.clear();
    clearScreen();
    sound.stop();
    screen = (GameMenu)createScreen();
    state = GAME;
    addLayer(screen);
    // A game starts through onHide: the start dialog when it has a save, else a new game.
    screen.onHide();
  }

  private void leaveGame() {
    screen.onShow();
    root.removeChild(screen);
    screen.kill();
    screen = null;
    sound.stop();
  }

  /** Leaves the game for the menu, from its quit dialog. */
  public void quit() {
    leaveGame();
    backToMenu();
  }

  /** Leaves a game that is over: to the name entry when its score makes the table, else to the menu. */
  public void showMenu() {
    // Called while the screen draws, so the screens change at the start of the next frame.
    leaving = true;
  }

  private void afterGame() {
    int score = screen.getSlotCount();
    leaveGame();
    if (highscores.hasScoreBelow(selectedGame, score)) {
      root.clear();
      clearScreen();
      state = NAME_ENTRY;
      highscores.showNameEntry(selectedGame, score);
    } else {
      backToMenu();
    }
  }

  /**
   * The instructions of the selected game: its text, wrapped to the screen, with the sprite of
   * each tag such as <bb_bat> in the line it starts and the words after it beside the sprite.
   */
  private void showHelp() {
    state = HELP;
    root.clear();
    clearScreen();
    activePanel = new Panel(0, 0, Display.width, Display.height);
    activePanel.setFillColor(getTheme());
    addLayer(activePanel);
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String text = getString("M_HELP" + selectedGame, getGameName());
    int column = 50;
    int y = 4;
    int start = 0;
    while (start < text.length()) {
      int open = text.indexOf('<', start);
      Actor sprite = null;
      if (open == start) {
        int close = text.indexOf('>', start);
        sprite = createSpriteForKey(text.substring(start, close + 1));
        start = close + 1;
        open = text.indexOf('<', start);
      }
      String words = text.substring(start, open < 0 ? text.length() : open).trim();
      start = open < 0 ? text.length() : open;
      int width = sprite != null ? Display.width - column - 4 : Display.width - 8;
      WrappedText lines = new WrappedText(words);
      lines.setFont(font);
      lines.wrap(width);
      Actor block = new Actor(Display.width - 4 - width / 2, 0, new Drawable(lines));
      block.setTop(y);
      int bottom = words.length() > 0 ? block.getBottom() : y;
      if (sprite != null) {
        sprite.position[0] = column / 2;
        sprite.setTop(y);
        activePanel.addChild(sprite);
        bottom = Math.max(bottom, sprite.getBottom());
      }
      if (words.length() > 0) {
        activePanel.addChild(block);
      }
      y = bottom + 2;
    }
  }

  public void onNameEntered() {
    activePanel = highscores.buildHighscoreScreen(selectedGame);
    addLayer(activePanel);
  }

  public void finishNameEntry() {
    state = TABLE;
  }

  public void onNameEntryCancelled() {
    backToMenu();
  }

  public synchronized void frame() {
    if (leaving) {
      leaving = false;
      afterGame();
    }
    if (state == GAME && screen.hasFlag(0x400)) {
      screen.updateAnimation();
    }
    super.frame();
  }

  protected void handleKey(int code) {
    switch (state) {
      case MENU:
        if (code == 2) {
          select(-1);
        } else if (code == 5) {
          select(1);
        } else if (code == 8 || code == 53) {
          startGame();
        } else if (code == 15 || code == 42) {
          showHelp();
        }
        break;
      case GAME:
        // The right soft key asks to leave; a screen that is not ready opens its quit dialog and
        // waits on it.
        if (code == 17 && screen.isOutsideDialog()) {
          if (screen.isReady()) {
            quit();
          } else {
            setActive(false);
          }
        } else {
          screen.handleKey(code);
        }
        break;
      case NAME_ENTRY:
        highscores.keyPressed(code);
        break;
      case TABLE:
      case HELP:
        activePanel.kill();
        backToMenu();
        break;
    }
  }

  public void onFocus(Actor actor) {
  }

  public boolean canSelect(Actor actor) {
    return true;
  }

  public boolean canLeave(Actor actor) {
    return true;
  }

  public boolean onMotionEvent(Actor actor, int axis, int speed) {
    return true;
  }

  public void onEvent(Actor actor, int code) {
  }
}
