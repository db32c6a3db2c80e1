/*
 * Builds and drives an animated menu for a three-game collection, and creates sprites for the game
 * screens on request. The constructor sets shared static display, sound and menu settings.
 * loadResources builds fixed-point particle shapes and cuts small sprites from one sheet, and
 * createMenuItems then uses those sprites to build three animated buttons. Each animated actor
 * gets this object as its listener and a number in tags[2], and the callbacks (onFocus, canSelect,
 * onMotionEvent, onEvent) switch on that number to pick its behaviour. paint draws a scrolling
 * grid with a horizon bar that serves as the menu background.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu2 extends Display2 implements Area {

    /**
     * Returns three items, each a Panel holding the button image plus a child panel of animated
     * actors. The child panel is also kept in topButton, leftButton or bottomButton for later
     * callbacks. If an exception is caught here, image stays null and the next line throws.
     */
    protected final Area[] createMenuItems() {
        Image image = null;
        final int count = 3;
        final Area[] items = new Area[count];
        final int first = 0;
        try {
            image = Display.createImage("buttons.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The sheet holds three button frames side by side, so each frame is one third of the
        // width. For example, a 150-pixel sheet gives 50-pixel frames at x offsets 0, 50 and 100.
        buttonHeight = image.getHeight();
        buttonWidth = image.getWidth() / 3;
        int offset = 0;
        int index = first;
        // The loop ends after three items or when the offset passes the sheet width, whichever
        // comes first. A sheet narrower than three frames leaves the remaining array slots null.
        while (offset < image.getWidth()) {
            if (index >= 3) {
                break;
            }
            // The int array selects this frame's x, y, width and height within the sheet.
            final Button button = new Button(0, 0, image, new int[] { offset, 0, buttonWidth, buttonHeight }, null);
            final Panel panel = new Panel();
            panel.addChild(new Actor(new Drawable(button)));
            items[index] = panel;
            final Panel panel2 = panel;
            final int buttonIndex = index;
            // The panel spans BUTTON_WIDTH by BUTTON_HEIGHT and is centred on its own origin. With
            // integer division its corner is at (-26, -24).
            final Panel buttonPanel = new Panel(0 - GameMenu2.BUTTON_WIDTH / 2, 0 - GameMenu2.BUTTON_HEIGHT / 2, GameMenu2.BUTTON_WIDTH, GameMenu2.BUTTON_HEIGHT);
            // This shifts the child panel by a fixed offset from the button frame's centre. With a
            // 50-pixel frame, x = -25 + 22 + 26 = 23. With a 49-pixel frame height, y = -24 + 41 +
            // 24 = 41.
            buttonPanel.position[first] = 0 - buttonWidth / 2 + GameMenu2.BUTTON_X_OFFSET + GameMenu2.BUTTON_WIDTH / 2;
            buttonPanel.position[1] = 0 - buttonHeight / 2 + GameMenu2.BUTTON_Y_OFFSET + GameMenu2.BUTTON_HEIGHT / 2;
            switch (buttonIndex) {
                case 1: {
                    // topButton is set before addBumper runs below, because addBumper adds its
                    // actor to topButton.
                    topButton = buttonPanel;
                    final Actor monitor = new Actor(monitorSprite);
                    // The monitor starts at y = 24. Its motion's value 1 is set to -24 - 15/2 =
                    // -31, just above the top edge of the panel.
                    monitor.setTop(GameMenu2.BUTTON_HEIGHT / 2);
                    final Decoration monitorMotion = new Decoration(monitor, 16);
                    monitorMotion.setValue(10220222, 0);
                    monitorMotion.setValue(0, monitor.position[1]);
                    monitorMotion.setValue(1, 0 - GameMenu2.BUTTON_HEIGHT / 2 - GameMenu2.MONITOR_HEIGHT / 2);
                    monitorMotion.setValue(4, 7);
                    monitorMotion.setValue(3, -2);
                    monitor.setMotion(monitorMotion);
                    monitor.listener = this;
                    buttonPanel.addChild(monitor);
                    // This adds the first bumper dot at the monitor. It also maps the monitor's
                    // event 16 to code 100, so onEvent keeps creating new bumpers.
                    this.addBumper(monitor);
                    final Actor leftIcon = new Actor(iconSprite);
                    leftIcon.setTop(GameMenu2.BUTTON_HEIGHT / 2 + GameMenu2.MONITOR_HEIGHT);
                    // The two icons sit below the monitor, one on each side of x = 0. One has its
                    // right edge 6 pixels left of the centre, and the other has its left edge 6
                    // pixels right of it. Both share the monitor's animation values.
                    leftIcon.setRight(0 - GameMenu2.MONITOR_WIDTH / 2);
                    final Decoration leftIconMotion = new Decoration(leftIcon, 16);
                    leftIconMotion.setValue(10220222, 0);
                    leftIconMotion.setValue(0, leftIcon.position[1]);
                    leftIconMotion.setValue(1, 0 - GameMenu2.BUTTON_HEIGHT / 2 - GameMenu2.MONITOR_HEIGHT / 2);
                    leftIconMotion.setValue(4, 7);
                    leftIconMotion.setValue(3, -2);
                    leftIcon.setMotion(leftIconMotion);
                    buttonPanel.addChild(leftIcon);
                    final Actor rightIcon = new Actor(iconSprite);
                    rightIcon.setTop(GameMenu2.BUTTON_HEIGHT / 2 + GameMenu2.MONITOR_HEIGHT);
                    rightIcon.setLeft(GameMenu2.MONITOR_WIDTH / 2);
                    final Decoration rightIconMotion = new Decoration(rightIcon, 16);
                    rightIconMotion.setValue(10220222, 0);
                    rightIconMotion.setValue(0, rightIcon.position[1]);
                    rightIconMotion.setValue(1, 0 - GameMenu2.BUTTON_HEIGHT / 2 - GameMenu2.MONITOR_HEIGHT / 2);
                    rightIconMotion.setValue(4, 7);
                    rightIconMotion.setValue(3, -2);
                    rightIcon.setMotion(rightIconMotion);
                    buttonPanel.addChild(rightIcon);
                    break;
                }
                case 0: {
                    // leftButton must be assigned before spawnParticles, which adds its particle
                    // actor to leftButton.
                    leftButton = buttonPanel;
                    final Actor bat = new Actor(batSprite);
                    // Tag 4 makes canSelect pull the bat to its target's x position, clamped
                    // within the button.
                    bat.tags[2] = 4;
                    bat.listener = this;
                    bat.setBottom(GameMenu2.BUTTON_HEIGHT / 2);
                    buttonPanel.addChild(bat);
                    // This spawns the first burst at the bat's current position. Later bursts come
                    // from onMotionEvent whenever the player's motion reports event 16 while its
                    // speed value is negative.
                    this.spawnParticles(bat.position[0], bat.position[1]);
                    final Actor player = new Actor(playerSprite);
                    player.setBottom(bat.position[1]);
                    player.listener = this;
                    // Tag 7 routes this actor's motion events to the player case in onMotionEvent.
                    player.tags[2] = (short)7;
                    // the bat follows the player horizontally
                    bat.target = player;
                    final Decoration playerMotion = new Decoration(player, 16);
                    playerMotion.setValue(10220222, 127);
                    playerMotion.setValue(0, player.position[1]);
                    // The value 1 is -24 + 8/2 = -20, which is half a player height inside the
                    // panel's top edge.
                    playerMotion.setValue(1, 0 - GameMenu2.BUTTON_HEIGHT / 2 + GameMenu2.PLAYER_HEIGHT / 2);
                    playerMotion.setValue(4, 8);
                    playerMotion.setValue(3, -2);
                    player.setMotion(playerMotion);
                    final Decoration playerReturn = new Decoration(player, 15);
                    playerReturn.setValue(10220222, 127);
                    // The return motion's two values are 26 - 4 = 22 and -26 + 4 = -22, which
                    // keeps the player half its width inside each side.
                    playerReturn.setValue(0, GameMenu2.BUTTON_WIDTH / 2 - GameMenu2.PLAYER_WIDTH / 2);
                    playerReturn.setValue(1, 0 - GameMenu2.BUTTON_WIDTH / 2 + GameMenu2.PLAYER_WIDTH / 2);
                    playerReturn.setValue(4, 8);
                    playerReturn.setValue(3, 2);
                    player.setReturnMotion(playerReturn);
                    buttonPanel.addChild(player);
                    break;
                }
                case 2: {
                    // Tag 6 marks the flag and tag 5 the item. Both carry a main motion and a
                    // return motion, and onMotionEvent swaps the speeds between them.
                    bottomButton = buttonPanel;
                    final Actor flag = new Actor(flagSprite);
                    // With BUTTON_HEIGHT 49 and a margin of 5, the flag starts at y = -24 + 5 =
                    // -19. Its main motion's value 0 is set to 24 - 5 = 19.
                    flag.position[1] = 0 - GameMenu2.BUTTON_HEIGHT / 2 + GameMenu2.BUTTON_MARGIN;
                    flag.tags[2] = 6;
                    flag.listener = this;
                    buttonPanel.addChild(flag);
                    final Decoration flagMotion = new Decoration(flag, 16);
                    flagMotion.setValue(10220222, 127);
                    flagMotion.setValue(1, flag.position[1]);
                    flagMotion.setValue(0, GameMenu2.BUTTON_HEIGHT / 2 - GameMenu2.BUTTON_MARGIN);
                    flagMotion.setValue(4, 8);
                    flagMotion.setValue(3, 0);
                    flag.setMotion(flagMotion);
                    final Decoration flagReturn = new Decoration(flag, 15);
                    flagReturn.setValue(10220222, 127);
                    // The return motion's values are -26 + 5 = -21 and 26 - 5 = 21, which keeps
                    // the flag a margin inside the button's width.
                    flagReturn.setValue(1, 0 - GameMenu2.BUTTON_WIDTH / 2 + GameMenu2.BUTTON_MARGIN);
                    flagReturn.setValue(0, GameMenu2.BUTTON_WIDTH / 2 - GameMenu2.BUTTON_MARGIN);
                    flagReturn.setValue(4, 8);
                    flagReturn.setValue(3, -2);
                    flag.setReturnMotion(flagReturn);
                    final Actor item = new Actor(itemSprite);
                    // The item starts one and a half flag widths to the left, at x = -11 - 5 =
                    // -16, on the same row as the flag.
                    item.position[0] = 0 - GameMenu2.FLAG_WIDTH - GameMenu2.FLAG_WIDTH / 2;
                    item.position[1] = 0 - GameMenu2.BUTTON_HEIGHT / 2 + GameMenu2.BUTTON_MARGIN;
                    item.tags[2] = 5;
                    item.listener = this;
                    buttonPanel.addChild(item);
                    final Decoration itemMotion = new Decoration(item, 16);
                    itemMotion.setValue(10220222, 127);
                    itemMotion.setValue(1, item.position[1]);
                    itemMotion.setValue(0, GameMenu2.BUTTON_HEIGHT / 2 - GameMenu2.BUTTON_MARGIN);
                    itemMotion.setValue(4, 8);
                    itemMotion.setValue(3, 0);
                    item.setMotion(itemMotion);
                    final Decoration itemReturn = new Decoration(item, 15);
                    itemReturn.setValue(10220222, 127);
                    itemReturn.setValue(1, 0 - GameMenu2.BUTTON_WIDTH / 2 + GameMenu2.BUTTON_MARGIN);
                    itemReturn.setValue(0, GameMenu2.BUTTON_WIDTH / 2 - GameMenu2.BUTTON_MARGIN);
                    itemReturn.setValue(4, 8);
                    itemReturn.setValue(3, -2);
                    item.setReturnMotion(itemReturn);
                    break;
                }
            }
            // The animated panel is attached to the item panel only after its actors are
            // configured.
            panel2.addChild(buttonPanel);
            offset += buttonWidth;
            ++index;
        }
        return items;
    }

    /**
     * Each colour constant is a triple of channel values. The first six are passed to PathMotion
     * tints, and the rest go to Graphics.setColor in paint.
     */
    private static final int[] SHADOW_COLOR = { 0, 52, 70 };

    private static final int[] SCARED_COLOR = { 40, 72, 65 };

    private static final int[] PALETTE_A = { 64, 46, 86 };

    private static final int[] PALETTE_B = { 42, 250, 1 };

    private static final int[] PALETTE_C = { 145, 255, 0 };

    private static final int[] GRADIENT_COLORS = { 253, 57, 157 };

    private static final int[] LINE_COLORS = { 31, 124, 163 };

    private static final int[] LIGHT_COLOR = { 199, 224, 233 };

    private static final int[] BAR_COLOR = { 57, 181, 216 };

    private static final int[] BAR_EDGE_COLOR = { 50, 155, 188 };

    /**
     * Each arrow frame is 10 by 12 pixels in arrows.png (see loadArrowSprites).
     */
    private static final int ARROW_WIDTH = 10;

    private static final int ARROW_HEIGHT = 12;

    private static int SPARE_A = 0;

    private static int SPARE_B = 0;

    private static int MONITOR_WIDTH = 12;

    private static int MONITOR_HEIGHT = 15;

    /**
     * The following constants place the menu sprites on monitor.png. The icon is at x = 24, and
     * the dot at (24, 12).
     */
    private static int ICON_X = MONITOR_WIDTH << 1;

    private static int SPARE_C = 0;

    private static int ICON_WIDTH = 12;

    private static int ICON_HEIGHT = 12;

    private static int DOT_X = ICON_X;

    private static int DOT_Y = ICON_HEIGHT;

    private static int DOT_WIDTH = 4;

    private static int DOT_HEIGHT = 4;

    /**
     * The player's sprite is at (24 + 8, 12) = (32, 12), just right of the dot.
     */
    private static int PLAYER_X = DOT_X + (DOT_WIDTH << 1);

    private static int PLAYER_Y = DOT_Y;

    private static int PLAYER_WIDTH = 8;

    private static int PLAYER_HEIGHT = 8;

    private static int SPARE_D = 0;

    /**
     * The bat row begins under the monitor at y = 15. The item row is at 15 + 6 = 21 and the flag
     * row at 21 + 11 = 32.
     */
    private static int BAT_Y = MONITOR_HEIGHT;

    private static int BAT_WIDTH = 24;

    private static int BAT_HEIGHT = 6;

    private static int SPARE_E = 0;

    private static int ITEM_Y = BAT_Y + BAT_HEIGHT;

    private static int ITEM_WIDTH = 11;

    private static int ITEM_HEIGHT = 11;

    private static int SPARE_F = 0;

    private static int FLAG_Y = ITEM_Y + ITEM_HEIGHT;

    private static int FLAG_WIDTH = ITEM_WIDTH;

    private static int FLAG_HEIGHT = ITEM_HEIGHT;

    private static int BUTTON_X_OFFSET = 22;

    private static int BUTTON_Y_OFFSET = 41;

    /**
     * BUTTON_WIDTH and BUTTON_HEIGHT give the size of each animated panel. Half of each is used
     * throughout as the panel's edge coordinate.
     */
    private static int BUTTON_WIDTH = 52;

    private static int BUTTON_HEIGHT = 49;

    private static int BUTTON_MARGIN = 5;

    private static int BOTTOM_BAR_HEIGHT = 64;

    /**
     * In paint, LINE_COUNT lines are drawn on each side of the horizon, LINE_SPACING pixels apart.
     * The scroll moves SCROLL_STEP pixels per frame.
     */
    private static int LINE_COUNT = 16;

    private static int LINE_SPACING = 11;

    private static int SCROLL_STEP = 2;

    /**
     * The three panels are set in createMenuItems. Particle and bumper actors are later added to
     * them from the callbacks.
     */
    private Panel topButton;

    private Panel bottomButton;

    private Panel leftButton;

    private Drawable monitorSprite;

    private Drawable dotSprite;

    private Drawable iconSprite;

    private Drawable batSprite;

    private Drawable playerSprite;

    private Drawable itemSprite;

    private Drawable flagSprite;

    private Drawable backgroundSprite;

    /**
     * This is the grid's scroll phase in pixels. paint keeps it in the range 0 to LINE_SPACING -
     * 1.
     */
    private int scrollOffset;

    /**
     * These are outlines of fixed-point (x, y) vertex pairs used by PathMotion particles.
     * loadResources builds them already scaled by scaleShape.
     */
    private long[][] topShape;

    private long[][] bottomShape;

    private long[][] sideShape;

    public GameMenu2() {
        // These are static fields shared by every instance. Each GameMenu2 constructed resets them
        // to these values.
        super(Display.getMIDlet(), -1, -1);
        Display2.itemCount = 3;
        Display2.showArrows = true;
        Display2.soundOn = true;
        Display2.volume = 50;
        Display2.menuStyle = 2;
        Display2.vibrationOn = false;
        // There are three item offsets, one for each of the three menu items.
        Display2.itemOffsets = new int[] { 6, 19, 32 };
        Button.centered = true;
        Display.backgroundColor = new int[] { 64, 0, 82 };
        Display.shadowColor = new int[] { 43, 0, 49 };
        Display.textColor = new int[] { 105, 255, 92 };
        Display.highlightColor = new int[] { 200, 255, 92 };
        ItemLabel.spacing = 4;
        Display.debug = true;
        // The sound volume is applied after Display2.volume is set, so this call uses the value
        // 50.
        Display.sound.setVolume(Display2.volume);
    }

    // scales every vertex by 12/18 in fixed point
    public static final void scaleShape(long[][] vertices) {
        // The ratio is computed once in fixed point, roughly two thirds. A vertex at x = -20
        // becomes about -13.3.
        long ratio = FixedMath.divide(FixedMath.toFixed(12), FixedMath.toFixed(18));

        // Vertices are changed in place, and each row must hold at least an x and a y. An empty
        // array passes through unchanged.
        for (int i = 0; i < vertices.length; i++) {
            long vx = vertices[i][0];
            vertices[i][0] = FixedMath.multiply(vx, ratio);
            long vy = vertices[i][1];
            vertices[i][1] = FixedMath.multiply(vy, ratio);
        }
    }

    public final void loadResources() {
        // Each shape is scaled right after it is built. The createMenuItems and callback code that
        // use these shapes only get the reduced size.
        topShape = new long[][] { { FixedMath.toFixed(-20), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(20), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(-15), FixedMath.toFixed(20) },
                { FixedMath.toFixed(0), FixedMath.toFixed(-20) },
                { FixedMath.toFixed(15), FixedMath.toFixed(20) },
                { FixedMath.toFixed(-20), FixedMath.toFixed(-5) } };

        scaleShape(topShape);

        sideShape = new long[][] { { FixedMath.toFixed(-11), FixedMath.toFixed(0) },
                { FixedMath.toFixed(-6), FixedMath.toFixed(-11) },
                { FixedMath.toFixed(6), FixedMath.toFixed(-11) },
                { FixedMath.toFixed(11), FixedMath.toFixed(0) },
                { FixedMath.toFixed(6), FixedMath.toFixed(11) },
                { FixedMath.toFixed(-6), FixedMath.toFixed(11) },
                { FixedMath.toFixed(-11), FixedMath.toFixed(0) } };

        scaleShape(sideShape);

        bottomShape = new long[][] { { FixedMath.toFixed(-15), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(-5), FixedMath.toFixed(-15) },
                { FixedMath.toFixed(5), FixedMath.toFixed(-15) },
                { FixedMath.toFixed(15), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(-15), FixedMath.toFixed(5) },
                { FixedMath.toFixed(-5), FixedMath.toFixed(15) },
                { FixedMath.toFixed(5), FixedMath.toFixed(15) },
                { FixedMath.toFixed(15), FixedMath.toFixed(5) },
                { FixedMath.toFixed(-10), FixedMath.toFixed(5) },
                { FixedMath.toFixed(-10), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(10), FixedMath.toFixed(5) },
                { FixedMath.toFixed(10), FixedMath.toFixed(-5) },
                { FixedMath.toFixed(5), FixedMath.toFixed(10) },
                { FixedMath.toFixed(-5), FixedMath.toFixed(10) },
                { FixedMath.toFixed(5), FixedMath.toFixed(-10) },
                { FixedMath.toFixed(-5), FixedMath.toFixed(-10) } };

        scaleShape(bottomShape);

        try {
            Image image = Display.createImage("monitor.png");
            // All menu sprites are cut from this one image, using the layout given by the
            // constants. The monitor is a 12 by 15 region at (0, 0).
            monitorSprite = new Drawable(image, 0, 0, MONITOR_WIDTH,
                    MONITOR_HEIGHT, 2);
            monitorSprite.setFrameDelay(2);
            dotSprite = new Drawable(image, DOT_X, DOT_Y, DOT_WIDTH,
                    DOT_HEIGHT, 2);
            iconSprite = new Drawable(image, ICON_X, 0, ICON_WIDTH,
                    ICON_HEIGHT, 2);
            iconSprite.setFrameDelay(2);
            batSprite = new Drawable(image, 0, BAT_Y, BAT_WIDTH, BAT_HEIGHT,
                    1);
            playerSprite = new Drawable(image, PLAYER_X, PLAYER_Y,
                    PLAYER_WIDTH, PLAYER_HEIGHT, 1);
            itemSprite = new Drawable(image, 0, ITEM_Y, ITEM_WIDTH,
                    ITEM_HEIGHT, 4);
            itemSprite.setFrameDelay(2);
            itemSprite.setMode(1);
            flagSprite = new Drawable(image, 0, FLAG_Y, FLAG_WIDTH,
                    FLAG_HEIGHT, 4);
            flagSprite.setFrameDelay(2);
        }
        catch (Exception ex) {
            // If the image fails to load, every sprite field in this block keeps its earlier value
            // (null on the first call). The parent's resources still load below.
            ex.printStackTrace();
        }
        // The parent's loading runs after this class's shapes and sprites exist.
        super.loadResources();
    }

    public final String getGameName() {
        // Index 0 maps to Breakthru and 1 to Meteorz. Any other value, including 2, returns
        // MegaMaze.
        switch (super.selectedGame) {
            case 0: {
                return "Breakthru";
            }
            case 1: {
                return "Meteorz";
            }
            default: {
                return "MegaMaze";
            }
        }
    }

    public final Panel createScreen() {
        // Any index other than 0, 1 or 2 falls back to the Breakthru screen.
        switch (super.selectedGame) {
            case 0: {
                return new BreakthruScreen(this);
            }
            case 1: {
                return new MeteorzGame(this);
            }
            case 2: {
                return new MazeGame(this);
            }
            default: {
                return new BreakthruScreen(this);
            }
        }
    }

    public final Actor createSpriteForKey(String key) {
        Image image = null;
        try {
            // The key prefix chooses which sheet to load. For a key with none of the three
            // prefixes, image stays null, no exact match below applies, and the parent handles the
            // key.
            if (key.startsWith("<bb")) {
                image = Display.createImage("breakthru.png");
            }
            else if (key.startsWith("<mm")) {
                image = Display.createImage("megamaze.png");
            }
            else if (key.startsWith("<mz")) {
                image = Display.createImage("meteorz.png");
            }
        }
        catch (Exception ex) {
            // A failed image load gives a placeholder actor with an empty Drawable instead of
            // throwing.
            return new Actor(new Drawable());
        }
        Actor actor;
        // Each key matches exactly one branch. A prefixed key not listed here also goes to the
        // parent's createSpriteForKey.
        if (key.equals("<mz_ship>")) {
            final Drawable sprite = new Drawable(image, 0, 0, MeteorzGame.shipWidth,
                    MeteorzGame.shipHeight, 1);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mz_baddies>")) {
            final Panel panel = new Panel();
            final Drawable baddieSprite = new Drawable(image, MeteorzGame.baddieX,
                    MeteorzGame.baddieY, MeteorzGame.baddieWidth, MeteorzGame.baddieHeight, 2);
            baddieSprite.setFrameDelay(2);
            final Actor baddie = new Actor(baddieSprite);
            panel.addChild(baddie);
            final Drawable leftSprite = new Drawable(image, 0, MeteorzGame.leftBaddieY,
                    MeteorzGame.leftBaddieWidth, MeteorzGame.leftBaddieHeight, 2);
            leftSprite.setFrameDelay(2);
            final Actor leftBaddie = new Actor(leftSprite);
            // The side enemies sit 6 pixels outside the left and right edges of the central one,
            // all within one Panel returned as a single actor.
            leftBaddie.setRight(baddie.getTopLeft()[0] - 6);
            panel.addChild(leftBaddie);
            final Drawable rightSprite = new Drawable(image, MeteorzGame.rightBaddieX,
                    MeteorzGame.rightBaddieY, MeteorzGame.rightBaddieWidth, MeteorzGame.rightBaddieHeight, 2);
            rightSprite.setFrameDelay(2);
            final Actor rightBaddie = new Actor(rightSprite);
            rightBaddie.setLeft(baddie.getRight() + 6);
            panel.addChild(rightBaddie);
            actor = panel;
        }
        else if (key.equals("<mz_bomb>")) {
            final Drawable sprite = new Drawable(image, MeteorzGame.bombX,
                    MeteorzGame.bombY, MeteorzGame.bombWidth, MeteorzGame.bombHeight, 2);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mz_shield>")) {
            final Drawable sprite = new Drawable(image, 0, MeteorzGame.shieldY,
                    MeteorzGame.shieldWidth, MeteorzGame.shieldHeight, 2);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mz_score>")) {
            final Drawable sprite = new Drawable(image, MeteorzGame.scoreX,
                    MeteorzGame.scoreY, MeteorzGame.scoreWidth, MeteorzGame.scoreHeight, 2);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_player>")) {
            final Drawable sprite = new Drawable(image, 0, 0,
                    MazeGame.tileWidth, MazeGame.tileHeight, 8);
            sprite.setMode(1);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_baddies>")) {
            final Panel panel = new Panel();
            final Drawable leftSprite = new Drawable(image,
                    MazeGame.gridOffsetX, MazeGame.gridOffsetY,
                    MazeGame.gridCellW, MazeGame.gridCellH, 4);
            leftSprite.setFrameDelay(2);
            final Actor leftBaddie = new Actor(leftSprite);
            // The two enemies are placed around the panel origin: one has its right edge at -6 and
            // the other its left edge at 6, which leaves a 12-pixel gap.
            leftBaddie.setRight(-6);
            panel.addChild(leftBaddie);
            final Drawable rightSprite = new Drawable(image, MazeGame.bossX,
                    MazeGame.bossY, MazeGame.bossW, MazeGame.bossH, 4);
            rightSprite.setFrameDelay(2);
            final Actor rightBaddie = new Actor(rightSprite);
            rightBaddie.setLeft(6);
            panel.addChild(rightBaddie);
            actor = panel;
        }
        else if (key.equals("<mm_powerpill>")) {
            final Drawable sprite = new Drawable(image, 0,
                    MazeGame.turretY, MazeGame.turretW, MazeGame.turretH, 4);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_scared>")) {
            final Drawable sprite = new Drawable(image, 0,
                    MazeGame.disperseY, MazeGame.disperseW, MazeGame.disperseH, 4);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_bullet_bonus>")) {
            final Drawable sprite = new Drawable(image,
                    MazeGame.wandererX, MazeGame.wandererY,
                    MazeGame.wandererW, MazeGame.wandererH, 4);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_score_bonus>")) {
            final Drawable sprite = new Drawable(image, 0,
                    MazeGame.chaserY, MazeGame.chaserW, MazeGame.chaserH, 4);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<mm_bomb>")) {
            final Drawable sprite = new Drawable(image,
                    MazeGame.pickupX, MazeGame.pickupY, MazeGame.pickupW, MazeGame.pickupH, 4);
            sprite.setMode(1);
            sprite.setFrameDelay(2);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_bat>")) {
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.PANEL_X, BreakthruScreen.PANEL_Y,
                    BreakthruScreen.PANEL_W, BreakthruScreen.PANEL_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_bricks>")) {
            final Panel panel = new Panel();
            // One link Drawable is shared by both link actors in this row.
            final Drawable digitSprite = new Drawable(image,
                    BreakthruScreen.H_LINK_X, BreakthruScreen.H_LINK_Y,
                    BreakthruScreen.H_LINK_W, BreakthruScreen.H_LINK_H, 1);
            final Drawable firstBrick = new Drawable(image, 0,
                    BreakthruScreen.BRICK_Y, BreakthruScreen.BRICK_WIDTH,
                    BreakthruScreen.BRICK_HEIGHT, 1);
            final Actor center = new Actor(firstBrick);
            panel.addChild(center);
            final Actor innerLeft = new Actor(digitSprite);
            // The row is built outward from the centre brick in this order: link, brick, then the
            // same on the right. The result is brick-link-brick-link-brick. The three brick frames
            // come from consecutive BRICK_WIDTH columns on the BRICK_Y row.
            innerLeft.setRight(center.getTopLeft()[0]);
            panel.addChild(innerLeft);
            final Drawable secondBrick = new Drawable(image,
                    0 + BreakthruScreen.BRICK_WIDTH, BreakthruScreen.BRICK_Y,
                    BreakthruScreen.BRICK_WIDTH, BreakthruScreen.BRICK_HEIGHT, 1);
            final Actor outerLeft = new Actor(secondBrick);
            outerLeft.setRight(innerLeft.getTopLeft()[0]);
            panel.addChild(outerLeft);
            final Actor innerRight = new Actor(digitSprite);
            innerRight.setLeft(center.getRight());
            panel.addChild(innerRight);
            final Drawable thirdBrick = new Drawable(image,
                    0 + (BreakthruScreen.BRICK_WIDTH << 1), BreakthruScreen.BRICK_Y,
                    BreakthruScreen.BRICK_WIDTH, BreakthruScreen.BRICK_HEIGHT, 1);
            final Actor outerRight = new Actor(thirdBrick);
            outerRight.setLeft(innerRight.getRight());
            panel.addChild(outerRight);
            actor = panel;
        }
        else if (key.equals("<bb_bonus>")) {
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.POINTS_BONUS_X, BreakthruScreen.POINTS_BONUS_Y,
                    BreakthruScreen.POINTS_BONUS_W, BreakthruScreen.POINTS_BONUS_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_destructor>")) {
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.BONUS_BALL_X, BreakthruScreen.BONUS_BALL_Y,
                    BreakthruScreen.BONUS_BALL_W, BreakthruScreen.BONUS_BALL_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_expand>")) {
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.EXPAND_X, BreakthruScreen.EXPAND_Y,
                    BreakthruScreen.EXPAND_W, BreakthruScreen.EXPAND_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_contract>")) {
            // <bb_contract> and <bb_bomb> both cut the MYSTERY region of the sheet.
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.MYSTERY_X, BreakthruScreen.MYSTERY_Y,
                    BreakthruScreen.MYSTERY_W, BreakthruScreen.MYSTERY_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_bomb>")) {
            final Drawable sprite = new Drawable(image,
                    BreakthruScreen.MYSTERY_X, BreakthruScreen.MYSTERY_Y,
                    BreakthruScreen.MYSTERY_W, BreakthruScreen.MYSTERY_H, 1);
            actor = new Actor(sprite);
        }
        else if (key.equals("<bb_bumper>")) {
            final Drawable sprite = new Drawable(image, 0,
                    BreakthruScreen.STEEL_Y, BreakthruScreen.STEEL_W,
                    BreakthruScreen.STEEL_H, 1);
            actor = new Actor(sprite);
        }
        else {
            actor = super.createSpriteForKey(key);
        }
        return actor;
    }

    /**
     * Returns the colour of the area that getActiveArea reports.
     */
    public final int getColors()[] {
        return getActiveArea().getColor();
    }

    /**
     * getSpeed and getLayerIndex both return a constant 0.
     */
    public final int getSpeed() {
        return 0;
    }

    public final int getLayerIndex() {
        return 0;
    }

    public final void onFocus(Actor bonus) {
        // The cases use the tags set in this class. Tags 1, 2 and 3 belong to particle actors, and
        // focus on them is ignored rather than passed to the parent.
        switch (bonus.tags[2]) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            // Tag 8 is the bumper dot from addBumper. When it is focused, a side-shape particle is
            // spawned at its position in topButton.
            case 8: {
                final int x = bonus.position[0];
                final int y = bonus.position[1];
                final GameMenu2 menu = this;
                final PathMotion pathMotion = new PathMotion(menu.sideShape);
                pathMotion.setTint(PALETTE_B);
                pathMotion.setSteps(3);
                pathMotion.setAltTint(SHADOW_COLOR);
                pathMotion.setTint(SHADOW_COLOR, 24);
                pathMotion.setTiming(Clock.UNIT, Long.MAX_VALUE,
                        Clock.UNIT / 5L);
                pathMotion.setDrift(0, 0, 2);
                // Display.nextInt(360) gives each particle its own starting rotation.
                pathMotion.setRotation(Display.nextInt(360));
                pathMotion.setSpin(Clock.UNIT, Clock.UNIT / 4L);
                final Actor actor = new Actor(x, y,
                        new Drawable(pathMotion));
                actor.layer = 10;
                actor.listener = menu;
                // Tag 3 makes focus on this new particle fall into an empty case above.
                actor.tags[2] = 3;
                topButton.addChild(actor);
                break;
            }
            default: {
                super.onFocus(bonus);
                break;
            }
        }
    }

    /**
     * Spawns a particle that follows bottomShape at the given point, tagged 2. leftButton must
     * already be set, because the particle is added to it.
     */
    private final void spawnParticles(final int px, final int py) {
        final GameMenu2 menu = this;
        final PathMotion pathMotion = PathMotion
                .of(menu.bottomShape);
        pathMotion.setTint(GRADIENT_COLORS);
        pathMotion.setSteps(3);
        pathMotion.setAltTint(PALETTE_A);
        pathMotion.setTint(PALETTE_A, 24);
        pathMotion.setDrift(0, 0, 2);
        pathMotion.setTiming(Clock.UNIT, Long.MAX_VALUE,
                Clock.UNIT / 10L);
        pathMotion.setDrift(0, 0, 10);
        final Actor actor = new Actor(px, py,
                new Drawable(pathMotion));
        actor.layer = 10;
        actor.listener = menu;
        actor.tags[2] = 2;
        leftButton.addChild(actor);
    }

    private final void addBumper(final Actor monitor) {
        // Creates a dot actor at the monitor's current position, on layer 100, tagged 8 so onFocus
        // reacts to it.
        final Actor actor = new Actor(monitor.position[0], monitor.position[1],
                dotSprite);
        actor.layer = 100;
        actor.tags[2] = 8;
        actor.listener = this;
        final Decoration motion = new Decoration(actor, 16);
        motion.setValue(10220222, 0);
        // The dot's motion values run from 24 to -24, half of BUTTON_HEIGHT on each side of the
        // panel centre.
        motion.setValue(0, BUTTON_HEIGHT / 2);
        motion.setValue(1, 0 - BUTTON_HEIGHT / 2);
        motion.setValue(4, 7);
        motion.setValue(3, -6);
        actor.setMotion(motion);
        // Each call adds a further bumper to topButton. Earlier bumpers are not removed here.
        actor.setFlags((short)18);
        topButton.addChild(actor);
        // event 100 re-spawns the bumper when the monitor's motion ends
        monitor.mapEvent(16, (byte)100);
    }

    public final void onEvent(final Actor event, final int code) {
        switch (code) {
            // Code 100 comes from the mapping set in addBumper. The actor passed in is the
            // monitor, so a new bumper starts at the monitor's position and the mapping is set
            // again.
            case 100: {
                this.addBumper(event);
                break;
            }
            default: {
                super.onEvent(event, code);
                break;
            }
        }
    }

    public final boolean canSelect(final Actor actor) {
        // Only the bat (tag 4) is handled here, and it always returns true. Every other tag goes
        // to the parent.
        switch (actor.tags[2]) {
            case 4: {
                // the bat tracks its target, clamped to the button area
                actor.position[0] = ((Actor)actor.target).position[0];
                // The bounds are ±(26 - 12) = ±14, so the bat never sticks out of the button. For
                // example, a player at x = 20 puts the bat at 14.
                if (actor.position[0] > BUTTON_WIDTH / 2 - BAT_WIDTH / 2) {
                    actor.position[0] = BUTTON_WIDTH / 2 - BAT_WIDTH / 2;
                }
                else if (actor.position[0] < 0 - BUTTON_WIDTH / 2 + BAT_WIDTH / 2) {
                    actor.position[0] = 0 - BUTTON_WIDTH / 2 + BAT_WIDTH / 2;
                }
                return true;
            }
            default: {
                return super.canSelect(actor);
            }
        }
    }

    public final boolean onMotionEvent(final Actor actor, final int source, final int heading) {
        // Tags 5, 6 and 7 return true without reaching the parent. Any other tag goes to the
        // parent's onMotionEvent.
        switch (actor.tags[2]) {
            // The item first spawns a top-shape particle tagged 1 in bottomButton. Case 5 has no
            // break, so execution then continues into case 6's speed swap.
            case 5: {
                final int x = actor.position[0];
                final int y = actor.position[1];
                final PathMotion pathMotion = new PathMotion(topShape);
                pathMotion.setTint(PALETTE_C);
                pathMotion.setSteps(3);
                pathMotion.setAltTint(SCARED_COLOR);
                pathMotion.setTint(SCARED_COLOR, 12);
                pathMotion.setTiming(Clock.UNIT, Long.MAX_VALUE,
                        Clock.UNIT / 5L);
                final Actor particle = new Actor(x, y,
                        new Drawable(pathMotion));
                particle.layer = 10;
                particle.listener = this;
                particle.tags[2] = 1;
                bottomButton.addChild(particle);
            }
            // Source numbers 15 and 16 are the same numbers given when the return and main
            // Decorations were constructed. Each event moves a speed from one motion to the other
            // and zeroes the first. Starting with main 0 and return -2: after 15 the values are
            // main 2, return 0. After 16 they are return 2, main 0. After 15 again, main becomes
            // -2.
            case 6: {
                final Decoration returnMotion = actor.returnMotion;
                final Decoration motion = actor.motion;
                final int returnSpeed = returnMotion.getValue(3);
                final int speed = motion.getValue(3);
                // Any other source leaves both speeds unchanged and still returns true.
                switch (source) {
                    case 15: {
                        motion.setValue(3, 0 - returnSpeed);
                        returnMotion.setValue(3, 0);
                        break;
                    }
                    case 16: {
                        returnMotion.setValue(3, speed);
                        motion.setValue(3, 0);
                        break;
                    }
                }
                return true;
            }
            case 7: {
                // The player only spawns particles on source 16 while the main motion's value 3 is
                // negative. The initial value -2 qualifies.
                if (source == 16) {
                    final Decoration motion = actor.motion;
                    if (motion.getValue(3) < 0) {
                        this.spawnParticles(actor.position[0], actor.position[1]);
                    }
                }
                return true;
            }
            default: {
                return super.onMotionEvent(actor, source, heading);
            }
        }
    }

    public final boolean paint(final Graphics g, final int x,
            final int y) {
        // Above the horizon, 16 lines are drawn 11 pixels apart, starting scrollOffset pixels
        // above it. As scrollOffset grows, these lines move upward.
        g.setColor(LINE_COLORS[0], LINE_COLORS[1], LINE_COLORS[2]);
        int i = 0;
        final int left = 0;
        final int height = Display.height;
        final int barHeight = BOTTOM_BAR_HEIGHT;
        // The horizon is 64 pixels above the bottom of the screen.
        int horizon = height - barHeight;
        int lineY = horizon - scrollOffset;
        while (i < LINE_COUNT) {
            g.drawLine(left, lineY, Display.width, lineY);
            lineY -= LINE_SPACING;
            ++i;
        }
        int gameFrameOffset = scrollOffset;
        // lines below the horizon are compressed by a factor of 0.8
        final long perspective = FixedMath.parse("0.8");
        int k = 0;
        while (k < LINE_COUNT) {
            final long offset = FixedMath.toFixed(gameFrameOffset);
            // Each lower line sits at horizon + (scrollOffset + 11k) × 0.8, converted back with
            // FixedMath.toInt. For example, with scrollOffset 4 the first two lines are at horizon
            // + 3 and horizon + 12.
            final int scaled = (int)FixedMath.toInt(FixedMath.multiply(offset, perspective));
            final int lowerY = horizon + scaled;
            g.drawLine(left, lowerY, Display.width, lowerY);
            gameFrameOffset += LINE_SPACING;
            ++k;
        }
        g.setColor(BAR_COLOR[0], BAR_COLOR[1], BAR_COLOR[2]);
        // The 5-pixel bar covers the rows from horizon - 2 to horizon + 2. The edge lines sit two
        // pixels outside it, and the light line is drawn last so it shows on top of the bar.
        g.fillRect(left, horizon - 2, Display.width, 5);
        g.setColor(BAR_EDGE_COLOR[0], BAR_EDGE_COLOR[1], BAR_EDGE_COLOR[2]);
        g.drawLine(left, horizon - 4, Display.width, horizon - 4);
        g.drawLine(left, horizon + 4, Display.width, horizon + 4);
        g.setColor(LIGHT_COLOR[0], LIGHT_COLOR[1], LIGHT_COLOR[2]);
        g.drawLine(left, horizon, Display.width, horizon);
        // The phase advances 2 pixels per paint and wraps by one spacing, for example 10 → 12 → 1.
        // A single subtraction is enough because the step is smaller than the spacing.
        scrollOffset += SCROLL_STEP;
        if (scrollOffset >= LINE_SPACING) {
            scrollOffset -= LINE_SPACING;
        }
        return true;
    }

    public final int[] getBounds() {
        return new int[] { 0, 0, Display.width, Display.height };
    }

    public final void initBackground() {
        // The theme starts first. If the image fails to load, the music still plays and no
        // background actors are added.
        playMusic(loadSound("theme"), 0);
        try {
            backgroundSprite = new Drawable(Display.createImage("menubg.png"));
            final Actor actor = new Actor(backgroundSprite);
            actor.position[0] = Display.width / 2;
            actor.setBottom(Display.height);
            background.addChild(actor);
            final Drawable drawable = new Drawable(this);
            final Actor actor2 = new Actor(drawable);
            background.addChild(actor2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void populateMenu(final Panel panel) {
        try {
            // This does the same as initBackground, but into the given panel and without starting
            // music. It replaces backgroundSprite with a new Drawable.
            backgroundSprite = new Drawable(Display.createImage("menubg.png"));
            final Actor actor = new Actor(backgroundSprite);
            actor.position[0] = Display.width / 2;
            actor.setBottom(Display.height);
            panel.addChild(actor);
            final Drawable drawable = new Drawable(this);
            panel.addChild(new Actor(drawable));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void releaseBackground() {
        // The null check lets repeated calls skip the sprite clear. The background panel is
        // cleared on every call.
        if (backgroundSprite != null) {
            backgroundSprite.clear();
            backgroundSprite = null;
        }
        background.clear();
    }

    public final void restartTheme() {
        // Whatever Display.sound is playing is stopped before the theme is loaded and played
        // again.
        Display.sound.stop();
        playMusic(loadSound("theme"), 0);
    }

    public final void loadArrowSprites() {
        // The sheet is a 2 × 2 grid of 10 × 12 frames. Index 1 is at (0, 0), 3 at (10, 0), 0 at
        // (0, 12) and 2 at (10, 12).
        super.arrowSprites = new Drawable[4];
        Image image;
        try {
            image = Display.createImage("arrows.png");
        }
        catch (Exception ex) {
            // If the sheet fails to load, every slot is filled with an empty Drawable, so none of
            // the four entries is left null.
            super.arrowSprites[3] = new Drawable();
            super.arrowSprites[1] = new Drawable();
            super.arrowSprites[0] = new Drawable();
            super.arrowSprites[2] = new Drawable();
            return;
        }
        super.arrowSprites[1] = new Drawable(image, 0, 0, ARROW_WIDTH, ARROW_HEIGHT, 1);
        super.arrowSprites[3] = new Drawable(image, ARROW_WIDTH, 0, ARROW_WIDTH, ARROW_HEIGHT, 1);
        super.arrowSprites[0] = new Drawable(image, 0, ARROW_HEIGHT, ARROW_WIDTH, ARROW_HEIGHT, 1);
        super.arrowSprites[2] = new Drawable(image, ARROW_WIDTH, ARROW_HEIGHT, ARROW_WIDTH, ARROW_HEIGHT, 1);
    }
}
