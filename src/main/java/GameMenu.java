/*
 * Base for a game menu screen: a panel at most 176 by 220 pixels less a 12-pixel strip, with a bar
 * of value labels above it, two full-screen yes/no dialogs and a pop-up text box that grows, waits
 * and shrinks. The state field decides what handleKey and updateAnimation do. The box state
 * animates or dismisses the box, and the two dialog states turn keys into confirm, back, resume or
 * quit. Every other state goes to the subclass's keyPressed and updateOther.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameMenu extends Panel implements GameListener {

  public Display2 owner;

  public abstract void initLayout();

  public abstract int getSlotCount();

  public abstract Area createRoot();

  public static final int SCREEN_WIDTH;
  public static final int SCREEN_HEIGHT;
  public static final int HALF_WIDTH;
  public static final int HALF_HEIGHT;
  public static final int OFFSET_X;
  private static int MENU_WIDTH = 176;
  private static int padTop = 14;
  private static int boxHeight = 18;
  private static int padLeft = 9;
  private static int padRight = 9;
  private static int[] boxPadding;
  private static int borderWidth = 2;
  private static int animStep = 6;
  /**
   * Mode code: 23010800 while the pop-up box is active, 23010805 during the quit dialog, 23010806
   * during the start dialog, and 23010804 after the box is cancelled; handleKey and
   * updateAnimation send any other value to the subclass.
   */
  public int state;
  private int savedState;
  /**
   * Step of the box within state 23010800: 23010801 grows, 23010802 waits and 23010803 shrinks,
   * while 23010800 and 23010807 stand still and end on any key.
   */
  private int phase;
  private Panel dialog;
  private int pendingFlag = 0;
  public static int[] screenBounds;
  /**
   * Static, so one overlay is shared by every GameMenu; createOverlay replaces it, and kill and
   * setOverlayVisible act on whichever is current.
   */
  private static Panel overlayPanel;
  private Panel menuBar;
  private int remainingWidth;
  private int itemSpacing = 6;
  private int itemGap;
  private Hashtable itemsByKey;
  public static int[] lineColor;
  public static int[] barColors;
  public static int[] focusColor;
  public static int[] highlightColor;
  private int[] animBounds;
  private int[] restBounds;
  private Actor selectionCursor;
  private int animTicks;
  private int animLimit;

  static {
    // Example: a 240 by 320 display gives OFFSET_X 32, screenBounds {32, 0, 176, 220},
    // SCREEN_HEIGHT 208, HALF_WIDTH 88 and HALF_HEIGHT 104, while a 128 by 160 display gives
    // OFFSET_X -24, width 128 and SCREEN_HEIGHT 148.
    OFFSET_X = (Display.width - MENU_WIDTH) / 2;
    SCREEN_WIDTH = (screenBounds = new int[] { OFFSET_X, 0, Display.width > 176 ? 176 : Display.width, Display.height > 220 ? 220 : Display.height })[2];
    SCREEN_HEIGHT = screenBounds[3] - 12;
    HALF_WIDTH = SCREEN_WIDTH / 2;
    HALF_HEIGHT = SCREEN_HEIGHT / 2;
    boxPadding = new int[] { padLeft, padTop, padRight, boxHeight };
    lineColor = new int[] { 8, 39, 3 };
    barColors = new int[] { 1, 13, 1 };
    focusColor = new int[] { 105, 255, 92 };
    highlightColor = new int[] { 200, 255, 92 };
  }

  public GameMenu(Display2 display) {
    this(display, SCREEN_WIDTH, screenBounds[3] - 12);
  }

  private GameMenu(Display2 display, int width, int height) {
    super(0, 0, width, height);
    this.animBounds = new int[4];
    this.restBounds = new int[4];
    this.itemGap = this.itemSpacing;
    this.itemsByKey = new Hashtable();
    this.owner = display;
    // Runs before any subclass field initializer or constructor body, so initLayout sees subclass
    // instance fields at their default values.
    initLayout();
    if (Display2.volume >= 0) {
      Display.sound.setVolume(Display2.volume);
    }
    setTop(12);
    // Top is 12 by default; on a taller display the spare height is split, e.g. height 320 gives
    // (320 - 220 + 12) / 3 + 12 = 49, and width 240 gives left (240 - 176) / 2 = 32.
    if (screenBounds[3] < Display.height) {
      setTop((Display.height - screenBounds[3] + 12) / 3 + 12);
    }
    if (screenBounds[2] < Display.width) {
      setLeft((Display.width - screenBounds[2]) / 2);
    }
  }

  /**
   * Setting fadeTicks to 1 makes Panel.paintChildren draw the bar for one more frame and then
   * stop.
   */
  public final void resetBar() {
    if (this.menuBar != null) {
      this.menuBar.fadeTicks = 1;
      this.menuBar.setFillColor(barColors);
    }
  }

  /**
   * Reads the saved game first; if opening or reading throws, no dialog is made, state is
   * untouched and false is returned. Otherwise it shows a full-screen warning with two corner
   * labels and leaves keys to state 23010806.
   */
  public final boolean showStartDialog() {
    try {
      readState(owner.openSaveStream());
    } catch (Exception e) {
      return false;
    }
    this.state = 23010806;
    this.dialog = new Panel(0, 0, Display.width, Display.height);
    Display2.addLabel(this.dialog, this.owner.getString("M_ERASE_WARNING", "Starting a new game will erase the currently saved game."), (short) 0, 0);


    Actor startNew = Display2.addLabel(this.dialog, Display2.showKeyHints ? new StringBuffer().append("# ").append(this.owner.getString("M_START_NEW", "start new")).toString() : this.owner.getString("M_START_NEW", "start new"), (short) 10242, 0);

    startNew.setBottom(Display.height);
    startNew.setRight(Display.width);
    startNew.listener = this;
    Actor useSaved = Display2.addLabel(this.dialog, Display2.showKeyHints ? new StringBuffer().append("* ").append(this.owner.getString("M_USE_SAVED", "use saved")).toString() : this.owner.getString("M_USE_SAVED", "use saved"), (short) 10243, 0);

    useSaved.setBottom(Display.height);
    useSaved.setLeft(0);
    useSaved.listener = this;
    ((Display)this.owner).addLayer(this.dialog);
    return true;
  }

  public final void showQuitDialog() {
    // Remembered so that key 42 in the quit dialog can return to it.
    this.savedState = this.state;
    this.state = 23010805;
    this.dialog = new Panel(0, 0, Display.width, Display.height);
    Display2.addLabel(this.dialog, this.owner.getProperty("M_INGAME_QUIT"), (short) 0, 0);

    Actor yes = Display2.addLabel(this.dialog, Display2.showKeyHints ? new StringBuffer().append("# ").append(this.owner.getProperty("M_YES")).toString() : this.owner.getProperty("M_YES"), (short)10240, 0);

    yes.setBottom(Display.height);
    yes.setRight(Display.width);
    yes.listener = this;
    Actor no = Display2.addLabel(this.dialog, Display2.showKeyHints ? new StringBuffer().append("* ").append(this.owner.getProperty("M_NO")).toString() : this.owner.getProperty("M_NO"), (short)10241, 0);

    no.setBottom(Display.height);
    no.setLeft(0);
    no.listener = this;
    ((Display)this.owner).addLayer(this.dialog);
  }

  private void closeDialog() {
    this.dialog.kill();
    ((Display)this.owner).getRoot().removeChild(this.dialog);
    this.dialog = null;
  }

  public final void addItem(String text, int value) {
    addItemInternal(text, new ItemLabel(text, value));
  }

  public final void addRenderedItem(String text, Drawable drawable, int value) {
    addItemInternal(text, new ItemLabel(drawable, value));
  }

  /**
   * The first item lazily builds the 12-pixel bar, adds it as a display layer with its bottom on
   * the menu's top edge at OFFSET_X, and starts remainingWidth at bar width minus itemGap. Items
   * are then packed right to left: with width 176 the first right edge is 170, and a 30-pixel item
   * moves the next edge to 170 - 36 = 134.
   */
  private void addItemInternal(String text, ItemLabel item) {
    Actor root = new Actor(new Drawable(new Callback(this)));
    if (this.menuBar == null) {
      this.menuBar = new Panel(0, 0, screenBounds[2], 12);
      this.itemsByKey = new Hashtable();
      this.remainingWidth = (screenBounds[2] - this.itemGap);
      ((Display)this.owner).addLayer(this.menuBar);
      this.menuBar.setFillColor(barColors);
      this.menuBar.addChild(root);
      this.menuBar.fadeTicks = 1;
      this.menuBar.setBottom(getBounds()[1]);
      this.menuBar.setLeft(OFFSET_X);
    }
    // The text is the lookup key; adding the same text again replaces the lookup entry, but both
    // labels stay in the bar.
    this.itemsByKey.put(text, item);
    item.setRight(this.remainingWidth);
    item.position[1] = 6;
    this.menuBar.addChild(item);
    this.remainingWidth -= item.getBounds()[2] + this.itemSpacing;
  }

  /**
   * The key must have been added with addItem or addRenderedItem, or get returns null and setValue
   * throws NullPointerException; the bar is then redrawn for one frame.
   */
  public final void setItemValue(String key, int value) {
    ItemLabel item = (ItemLabel)this.itemsByKey.get(key);
    item.setValue(value);
    this.menuBar.fadeTicks = 1;
  }

  public static boolean drawBackgroundLines(Graphics graphics) {
    graphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
    for (int i = 1; i < 12; i += 2) {
      graphics.drawLine(0, i, SCREEN_WIDTH, i);
    }
    return true;
  }

  public final boolean isOutsideDialog() {
    return (this.state != 23010805) && (this.state != 23010806);
  }

  public void onFocus(Actor active) {
  }

  public boolean canSelect(Actor item) {
    return true;
  }

  public boolean canLeave(Actor item) {
    return true;
  }

  public final boolean onMotionEvent(Actor item, int axis, int speed) {
    return false;
  }

  public void onEvent(Actor item, int action) {
  }

  /**
   * Replaces any previous box: the old cursor is detached and killed, and a striped, framed text
   * image is put in a new child panel at (SCREEN_WIDTH / 2, SCREEN_HEIGHT / 3). The menu then
   * enters state 23010800, phase 23010807, with a 48-update wait limit. Returns the actor holding
   * the text image.
   */
  public final Actor createTextItem(String text, short flags, int height) {
    if (this.selectionCursor != null) {
      this.selectionCursor.listener = null;
      this.selectionCursor.kill();
    }
    Panel text_style = new Panel();

    ImageBuilder builder = new ImageBuilder(Display2.getFont(), Display2.getFontStyle(), text, boxPadding);

    builder.setBackground(barColors);
    Image textImage = builder.getImage();
    Graphics gfx = textImage.getGraphics();

    gfx.setColor(lineColor[0], lineColor[1], lineColor[2]);

    int y = 0;
    while (y < textImage.getHeight()) {
      gfx.drawLine(0, y, SCREEN_WIDTH, y);

      y += 2;
    }
    builder.setBackground(null);

    Drawable drawable = new Drawable(builder);
    Actor text_style_actor = new Actor(drawable);
    text_style_actor.position[0] = (textImage.getWidth() / 2);
    text_style_actor.setTop(0);


    text_style_actor.render(0, 0, gfx);
    Actor text_image_actor = new Actor(new Drawable(textImage));

    int[] bounds = text_image_actor.getBounds();

    // The filled frame grows the image bounds by borderWidth on every side, e.g. a 60 by 30 image
    // gives 64 by 34; the outline below is one pixel narrower and shorter.
    Item focus = new Item(bounds[0] - borderWidth, bounds[1] - borderWidth, bounds[2] + (borderWidth << 1), bounds[3] + (borderWidth << 1));

    focus.filled = true;
    focus.setColor(focusColor);
    text_style.insertSorted(new Actor(new Drawable(focus)), 0);
    focus = new Item(bounds[0] - borderWidth, bounds[1] - borderWidth, bounds[2] + (borderWidth << 1) - 1, bounds[3] + (borderWidth << 1) - 1);

    focus.filled = false;
    focus.setColor(lineColor);
    text_style.insertSorted(new Actor(new Drawable(focus)), 0);
    // Depth 255 puts the text after both frames in the child list, and children paint in list
    // order, so the text lands on top.
    text_style.insertSorted(text_image_actor, 255);
    this.state = 23010800;
    this.phase = 23010807;
    text_style.setFlags((short)48);
    text_style.position[0] = (SCREEN_WIDTH / 2);
    text_style.position[1] = (SCREEN_HEIGHT / 3);
    text_style.tags[2] = flags;
    this.animTicks = 0;
    this.animLimit = 48;
    addChild(text_style);
    this.selectionCursor = text_style;
    this.selectionCursor.listener = this;
    return text_image_actor;
  }

  public final boolean updateAnimation() {
    switch (this.state) {
    case 23010800:
      switch (this.phase) {
      case 23010801:
        // Growth moves the box animStep up and left and adds twice animStep to width and height,
        // e.g. widths 12, 24, 36, 48; with restBounds[2] at 40, waiting starts at 48, the first
        // width above 42.
        this.animBounds[0] = (this.animBounds[0] - animStep);
        this.animBounds[1] = (this.animBounds[1] - animStep);
        this.animBounds[2] += (animStep << 1);
        this.animBounds[3] += (animStep << 1);
        if (this.animBounds[2] > this.restBounds[2] + 2) {
          this.phase = 23010802;
        }
        break;
      case 23010802:
        this.animTicks += 1;
        // Exact comparison: after createTextItem, animTicks starts at 0 and animLimit is 48, so
        // the wait lasts 48 updates.
        if (this.animTicks == this.animLimit) {
          this.phase = 23010803;
        }
        break;
      case 23010803:
        this.animBounds[0] = (this.animBounds[0] + animStep);
        this.animBounds[1] = (this.animBounds[1] + animStep);
        this.animBounds[2] -= (animStep << 1);
        this.animBounds[3] -= (animStep << 1);
        if (this.animBounds[2] <= 0) {
          cancelSelection();
        }
        break;
      }
      return true;
    }
    return updateOther();
  }

  public abstract boolean updateOther();

  /**
   * In the box state, a key during growth or waiting starts shrinking, a key on a still box
   * removes it, and a key while shrinking is ignored.
   */
  public final void handleKey(int key) {
    int gameAction = ((Display)this.owner).getGameAction(key);
    switch (this.state) {
    case 23010800:
      switch (this.phase) {
      case 23010801:
      case 23010802:
        this.phase = 23010803;
        break;
      case 23010800:
      case 23010807:
        cancelSelection();
      }
      break;
    case 23010806:
      // Start dialog: key or game action 42, or game action 15, runs onConfirm, falling back to
      // onBack if it throws; 35 or game action 17 runs onBack, and any other key is ignored.
      if ((key == 42) || (gameAction == 42) || (gameAction == 15)) {
        this.dialog.kill();
        try {
          onConfirm();
        } catch (Exception e) {
          onBack();
        }
      } else if ((key == 35) || (gameAction == 35) || (gameAction == 17)) {
        this.dialog.kill();
        onBack();
      }
      break;
    case 23010805:
      // Quit dialog: 42 or game action 15 restores savedState and reactivates the owner, 35 or
      // game action 17 quits, and other keys leave the dialog open.
      if ((key == 42) || (gameAction == 42) || (gameAction == 15)) {
        closeDialog();
        this.state = this.savedState;
        this.owner.setActive(true);
      } else if ((key == 35) || (gameAction == 35) || (gameAction == 17)) {
        closeDialog();
        this.owner.quit();
      }
      break;
    default:
      keyPressed(key);
    }
  }

  public abstract void onConfirm() throws IOException;

  public abstract void readState(DataInputStream paramDataInputStream) throws IOException;

  public abstract void onHide();

  /**
   * Leaves the box state, so later updates and keys go to the subclass, then detaches and kills
   * the cursor if one exists.
   */
  public final void cancelSelection() {
    this.state = 23010804;
    this.phase = 23010804;
    Actor cursor = this.selectionCursor;
    this.selectionCursor = null;
    if (cursor != null) {
      cursor.kill();
    }
  }

  /**
   * Starts a still box with an empty actor as cursor; width is stored in tags[2] narrowed to
   * short, so values above 32767 wrap. Any key then cancels it.
   */
  public final void startSelection(int width, int height) {
    this.selectionCursor = new Actor();
    this.selectionCursor.tags[2] = (short)width;
    this.selectionCursor.setFlags((short)48);
    this.selectionCursor.listener = this;
    this.state = 23010800;
    this.phase = 23010800;
    addChild(this.selectionCursor);
  }

  public abstract void keyPressed(int paramInt);

  /**
   * Wraps the subclass's createRoot area in a new static overlay at layer 0 that draws for one
   * frame; setOverlayVisible(true) keeps it drawn.
   */
  protected void createOverlay() {
    Actor root = new Actor(new Drawable(createRoot()));
    overlayPanel = new Panel();
    overlayPanel.layer = 0;
    overlayPanel.fadeTicks = 1;
    overlayPanel.addChild(root);
    ((Display)this.owner).addLayer(overlayPanel);
  }

  public abstract void onPause();

  public abstract void onBack();

  /**
   * Also kills the shared static overlay, which affects every GameMenu, and drops the bar so a
   * later addItem builds a new one.
   */
  public final void kill() {
    super.kill();
    if (overlayPanel != null) {
      overlayPanel.kill();
    }
    if (this.menuBar != null) {
      this.menuBar.kill();
      this.menuBar = null;
    }
  }

  public abstract void onShow();

  public abstract boolean isReady();

  /**
   * 804001 keeps the overlay drawn every frame, while 1 lets it draw once more and then stop; with
   * no overlay nothing happens.
   */
  public void setOverlayVisible(boolean visible) {
    if (visible) {
      if (overlayPanel != null)
        overlayPanel.fadeTicks = 804001;
    } else if (overlayPanel != null)
      overlayPanel.fadeTicks = 1;
  }
}
