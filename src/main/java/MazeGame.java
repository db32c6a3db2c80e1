/*
 * Runs a maze arcade game on a 19 by 19 tile grid where the player walker turns at junction nodes,
 * fires a limited supply of bullets, and completes rectangular routes between junctions, which are
 * then filled into an off-screen buffer and scored. Maze text is parsed into tile flags and
 * TileNode junctions, and the route list is built from them. Spawner actors then loop through
 * timed events that release enemies and pickups. Most behaviour is chosen by each actor's tags[2]
 * inside routeEnemy, canSelect, canLeave, onEvent and onFocus, while the field state tracks the
 * phase: 1 waiting for a key, 2 level text, 3 level done, 4 playing, 5 dying. Every level runs
 * startLevel, which saves progress and builds the maze, before buildScene places the player, and
 * score, level, lives and bullets are saved as four ints and read back in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MazeGame extends GameMenu {
		
	/**
	 * Read only in initLayout; when false the battle sound is never loaded.
	 */
	private static boolean soundEnabled=true;
	/**
	 * Guards onPause so the music starts only once, until setOverlayVisible(true) stops it and
	 * clears this flag.
	 */
	private boolean soundStarted=false;
	/**
	 * Static, so the id loaded in initLayout is the one every play and stop call uses.
	 */
	private static int battleSoundId;

	/**
	 * RGB rows indexed by a route's counter: the fill of a route with counter n mixes rows n-1 and
	 * n, so n must stay between 1 and 5 to stay inside the six rows.
	 */
	private static final int[][] colorTable={
		{144,179,81},{141,119,15},{19,142,174},
		{112,0,162},{81,166,37},{160,65,95}
	};
	
	/**
	 * RGB of the outer frame drawn around a finished square in canSelect.
	 */
	private static final int[] borderColor={33,67,21};
	
	/**
	 * RGB tints for the fading outline left by a removed pickup; killPickup and canLeave pick one
	 * per tag.
	 */
	private static final int[] wandererColor={255,89,0};
	private static final int[] turretColor={255,0,177};
	private static final int[] chaserColor={231,204,121};
	private static final int[] bossColor={255,157,133};
	private static final int[] flagColor={255,224,0};
	private static final int[] bulletColor={0,255,212};
	private static final int[] enemyHitColor={127,255,00};
	private static final int[] spinColorA={97,255,00};
	private static final int[] spinColorB={228,255,00};
	private static final int[] spinColorC={200,246,0};
	private static final int[] spinColorD={155,186,0};
	/**
	 * The colour every fading effect ends on; it equals backgroundColor, so effects fade into the
	 * maze background.
	 */
	private static final int[] shadowColor={48,93,109};
	private static final int[] backgroundColor={48,93,109};
	
	// sprite positions in megamaze.png
	public static final int originX=0;
	public static final int originY=0;
	
	/**
	 * Sprite rows in the sheet are 11 pixels tall and stack downwards: sheetY 11, chaserY 22,
	 * turretY 33, disperseY 44, xSheetY 55, then gaugeY 76 after the 21 pixel spawner row, and
	 * flashY 83 after the 7 pixel digit row.
	 */
	public static final int tileWidth=11;
	public static final int tileHeight=11;
	
	private static final int sheetX=0;
	private static final int sheetY=0+tileHeight;
	private static final int sheetW=tileWidth;
	private static final int sheetH=tileHeight;
	
	/**
	 * 44 pixels, that is 11 shifted left by 2, so the second column of sprites starts after four
	 * 11 pixel frames.
	 */
	public static final int gridOffsetX=tileWidth<<2;
	public static final int gridOffsetY=sheetY;
	
	public static final int gridCellW=11;
	public static final int gridCellH=11;
	
	public static final int chaserX=0;
	public static final int chaserY=sheetY+sheetH;
	public static final int chaserW=tileWidth;
	public static final int chaserH=tileHeight;
	
	public static final int wandererX=gridOffsetX;
	public static final int wandererY=chaserY;
	public static final int wandererW=tileWidth;
	public static final int wandererH=tileHeight;
	
	public static final int turretX=0;
	public static final int turretY=chaserY+chaserH;
	public static final int turretW=tileWidth;
	public static final int turretH=tileHeight;
	
	public static final int pickupX=wandererX;
	public static final int pickupY=turretY;
	public static final int pickupW=tileWidth;
	public static final int pickupH=tileHeight;
	
	public static final int disperseX=0;
	public static final int disperseY=turretY+turretH;
	public static final int disperseW=tileWidth;
	public static final int disperseH=tileHeight;
	
	public static final int bossX=gridOffsetX;
	public static final int bossY=disperseY;
	public static final int bossW=tileWidth;
	public static final int bossH=tileHeight;
	
	private static final int xSheetX=0;
	private static final int xSheetY=disperseY+disperseH;
	/**
	 * Spawner frames are 21 by 21: twice a tile minus one.
	 */
	private static final int xSheetW=(tileWidth<<1)-1;
	private static final int xSheetH=(tileWidth<<1)-1;
	
	private static final int gaugeX=0;
	private static final int gaugeY=xSheetY+xSheetH;
	private static final int gaugeW=5;
	private static final int gaugeH=5;
	
	/**
	 * Digits start at 20, after four 5 pixel gauge frames; the bullet icon follows the ten 6 pixel
	 * digits at 20 + 60 = 80.
	 */
	private static final int frameX=gaugeW<<2;
	private static final int frameY=gaugeY;
	private static final int frameWidth=6;
	private static final int frameHeight=7;
	
	private static final int bulletX=frameX+frameWidth*10;
	private static final int bulletY=frameY;
	private static final int bulletW=6;
	private static final int bulletH=7;
	
	private static final int flashX=0;
	private static final int flashY=frameY+frameHeight;
	private static final int flashW=11;
	private static final int flashH=5;
	
	// size of a maze cell on screen
	private static final int cellWidth=9;
	/**
	 * cellToScreen and screenToCell step by these 9 pixels and add gridPadX and gridPadY.
	 */
	private static final int cellHeight=9;
	
	/**
	 * Inset in pixels taken off each side of a route's corner positions before its square is
	 * filled.
	 */
	private static final int routePadding=2;
	private static final int gridPadX=2;
	private static final int gridPadY=2;
	
	/**
	 * 8 pixels (11 - 11/3), used as the player's square collision bounds, centred on its position.
	 */
	private static final int entityIconSize=tileWidth-tileWidth/3;
	
	/**
	 * Margin the growing fill rectangle keeps inside a route's inset edges.
	 */
	private static final int effectPadding=2;
	
	/**
	 * Cap on queued effect actors; queueEffect kills the oldest when a fourth one arrives.
	 */
	private static final int maxEffectStack=3;
	/**
	 * Cap on floating score numbers; registerSprite kills the oldest once ten exist.
	 */
	private static final int maxParticles=10;
	
	/**
	 * Loaded lazily by getMazeImage and dropped in onShow, so the next createOverlay loads it
	 * again.
	 */
	private Image mazeImage;
	
	// screen sized image holding the maze and the traced squares
	private Image mazeBuffer;
	/**
	 * Graphics of mazeBuffer: applyMaze paints the backdrop through it, and canSelect draws the
	 * route fills with it, setting and then resetting its clip.
	 */
	private Graphics mazePaint;
	
	private Drawable backdrop;
	private Drawable screenCanvas;
	
	private Drawable digitSprite;
	private Drawable bulletSprite;
	private Drawable playerSprite,spawnerSprite,enemySprite,cursorSprite,ammoSprite;
	private Drawable wandererSprite,chaserSprite,turretSprite,pickupSprite,bossSprite;
	private Drawable disperseEffect,flashEffect,fleeSprite;
	
	private Drawable leftArrowSprite,rightArrowSprite,upArrowSprite,downArrowSprite;
	
	private Panel startPanel;
	/**
	 * Shows mazeBuffer centred horizontally at the top; its bounds anchor playField and the large
	 * route outline effect.
	 */
	private Actor focusActor;
	/**
	 * Direction marker that updateCursor keeps beside the player.
	 */
	private Actor playerCursor;
	
	private Walker player;
	/**
	 * Panel the size of mazeBuffer, aligned with focusActor, so children placed in maze pixel
	 * coordinates appear over the drawn maze.
	 */
	private Panel playField;
	
	/**
	 * Enemies tagged 18 or 28 that are on the field; an enemy that is shot or reaches a spawn
	 * point during play moves to idleEnemies.
	 */
	private Vector enemies;
	
	// enemy spawn points
	private Vector spawners;
	
	/**
	 * Deactivated enemy walkers that the spawner's code 2 event reuses before it creates new ones.
	 */
	private Vector idleEnemies;
	
	/**
	 * Pickups, tags 22 to 26, on the field; a spawner adds one only while this list is empty.
	 */
	private Vector pickups;
	
	/**
	 * Half the backdrop height, used as the vertical anchor when the backdrop is drawn into
	 * mazeBuffer.
	 */
	private int backgroundOffsetY;
	
	/**
	 * Effect actors from queueEffect, oldest first; onFocus removes an actor from here when its
	 * case breaks out of the switch.
	 */
	private Vector effectQueue;
	
	/**
	 * Fixed-point outlines built and scaled in createOverlay: A for the removal outlines, B for
	 * shot bursts, C for swirls and debris.
	 */
	private long[][] pathDirsB,pathDirsC,pathDirsA;
	
	/**
	 * chainScore is the award for the next scattered enemy caught; it starts at 100 and grows by
	 * 100 per catch until the scatter ends.
	 */
	private int score,chainScore;
	private int level;
	private int lives;
	
	/**
	 * Indexed [x][y]: bit 1 open path, 2 left, 4 up, 8 right, 0x10 down, 0x20 player start, 0x40
	 * lair.
	 */
	private int[][] tileFlags;
	/**
	 * Junction nodes, same indexing as tileFlags; null for walls, spawner cells and straight
	 * corridors.
	 */
	protected TileNode[][] tileNodes;

	/**
	 * Each element is a Vector holding the home, right, bottom and diagonal TileNodes, followed by
	 * an int[5] whose index 4 is the route's counter; the level ends once every counter is at
	 * least 1.
	 */
	private Vector routeList;
	private TileNode playerStart;
	
	/**
	 * Enemies released and not yet shot, absorbed or cleared; spawners compare this count with
	 * maxActive.
	 */
	private int activeEnemies;
	private int bullets;
	/**
	 * -1 until a direction key is read, then 0 left, 1 up, 2 right, 3 down.
	 */
	private int facing;
	
	// set while the enemies are scattered
	private boolean pauseInput=false;
	
	// set while a bullet is in flight
	private boolean bulletInFlight=true;

	/**
	 * True while the player's death debris plays; checkClear waits until onFocus case 19 clears
	 * it.
	 */
	private boolean frozen;
	
	/**
	 * Live wanderers (tag 22), live turrets (tag 23) and play ticks since the level started; all
	 * three steer which pickup a spawner makes.
	 */
	private int turretCount,wandererCount,idleTicks;
	/**
	 * Set from maxActive in startLevel: the whole value for turrets, half of it for wanderers.
	 */
	private int maxWanderers,maxTurrets;
	
	/**
	 * Fixed-point values parsed by FixedMath; shotSpeed is twice speedBase.
	 */
	public static final long speedBase=FixedMath.parse("1.34");
	private static long shotSpeed=speedBase<<1;
	private static long walkSpeed=FixedMath.parse("0.6");
	private static long fleeSpeed=FixedMath.parse("2.4");
	private static long defaultSpeed=FixedMath.parse("1.34");
	private static long maxSpeed=FixedMath.parse("2");
	/**
	 * Taken off baseSpeed after each new enemy, so later enemies in a scene are slower.
	 */
	private static long speedDecay=FixedMath.parse("0.08");
	/**
	 * Added to moveSpeed on even levels while moveSpeed is below maxSpeed.
	 */
	private static long speedStep=FixedMath.parse("0.036");
	
	/**
	 * Spawner delay before its next release; nextLevel lowers it by 12 per level while it is above
	 * 48.
	 */
	private int fireDelay=120;
	/**
	 * Number of enemies allowed out before spawners switch to slowDelay and to making pickups.
	 */
	private int maxActive=4;
	private int slowDelay=120;
	
	private long moveSpeed=defaultSpeed;
	/**
	 * Speed for the next new enemy; buildScene resets it to moveSpeed.
	 */
	private long baseSpeed;
	
	/**
	 * Starting chase chance for a scene's first new enemy; nextLevel raises it by 5 on odd levels
	 * while it is below 80.
	 */
	private int spawnRate=40;
	/**
	 * Chase chance for the next new enemy; it rises by 5 per enemy created.
	 */
	private int enemyBurst;
	
	/**
	 * The most recently constructed game, set in the constructor.
	 */
	public static MazeGame instance;
	
	/**
	 * Scratch arrays returned by findRight and findDown, and by cellToScreen and screenToCell;
	 * each call overwrites them, so a caller must read the result before the next call.
	 */
	private int[] tileCoords=new int[2];
	private int[] gridCoords=new int[2];
	
	/**
	 * Floating score numbers, oldest first, capped at maxParticles.
	 */
	private Vector particles=new Vector();
	
	/**
	 * Loads the sheet on first use; on failure it prints the trace and returns null, and the next
	 * call tries again.
	 */
	private Image getMazeImage(){
		if(mazeImage==null)
			try{
				mazeImage=Display.createImage("megamaze.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		return mazeImage;
	}
	
	public MazeGame(Display2 display){
		super(display);
		instance=this;
	}

	/**
	 * Builds every sprite, the maze buffer and the HUD items; onBack and onConfirm call it before
	 * a level starts, because buildMaze, applyMaze and buildScene use tileFlags, mazePaint,
	 * effectQueue and playField.
	 */
	protected final void createOverlay(){
		super.createOverlay();
		((Display)owner).setFrameRate(24);
		effectQueue=new Vector();
		tileFlags=new int[19][19];
		
		// If the backdrop image fails to load, the error is ignored, backdrop stays as it was and
		// backgroundOffsetY is unchanged.
		try {
			Image bi=Display.createImage("mmbg.png");
			backdrop=new Drawable(bi);
			backgroundOffsetY=bi.getHeight()/2;
		} catch (Exception ignore) { }
		
		// Screen-sized buffer that holds the painted maze and route fills; screenCanvas shows it.
		mazeBuffer=Display.createImage(SCREEN_WIDTH,SCREEN_HEIGHT,0);
		mazePaint=mazeBuffer.getGraphics();	
		
		screenCanvas=new Drawable(mazeBuffer);
		Image all=getMazeImage();
			
		digitSprite=new Drawable(all,frameX,frameY,frameWidth,frameHeight,10);
		bulletSprite=new Drawable(all,bulletX,bulletY,bulletW,bulletH,1);
		
		playerSprite=new Drawable(all,originX,originY,tileWidth,tileHeight,8);
		playerSprite.setFrameDelay(2);
		playerSprite.setMode(1);
		// Collision box of entityIconSize (8) pixels, centred on the player's position.
		playerSprite.setBounds(new int[]{
			originX-entityIconSize/2,originY-entityIconSize/2,entityIconSize,entityIconSize
			}
		);		
		
		spawnerSprite=new Drawable(all,xSheetX,xSheetY,xSheetW,xSheetH,4);
		spawnerSprite.setFrameDelay(2);
		spawnerSprite.play();
		
		enemySprite=new Drawable(all,gridOffsetX,gridOffsetY,gridCellW,gridCellH,4);
		enemySprite.setFrameDelay(2);
		disperseEffect=new Drawable(all,disperseX,disperseY,disperseW,disperseH,4);
		disperseEffect.setFrameDelay(2);
		
		// alternates between the normal and the scattered look
		flashEffect=new Drawable(false);
		flashEffect.addFrame(enemySprite.getFrame(0));
		flashEffect.addFrame(disperseEffect.getFrame(1));
		flashEffect.addFrame(enemySprite.getFrame(2));
		flashEffect.addFrame(disperseEffect.getFrame(3));
		flashEffect.setFrameDelay(2);

		cursorSprite=new Drawable(all,sheetX,sheetY,sheetW,sheetH,4);
		cursorSprite.play();
	
		ammoSprite=new Drawable(all,gaugeX,gaugeY,gaugeW,gaugeH,4);
		ammoSprite.setFrameDelay(2);
		ammoSprite.setMode(1);
		
		wandererSprite=new Drawable(all,wandererX,wandererY,wandererW,wandererH,4);
		wandererSprite.setFrameDelay(2);
		chaserSprite=new Drawable(all,chaserX,chaserY,chaserW,chaserH,4);
		chaserSprite.setFrameDelay(2);
		turretSprite=new Drawable(all,turretX,turretY,turretW,turretH,4);
		turretSprite.setFrameDelay(2);
		pickupSprite=new Drawable(all,pickupX,pickupY,pickupW,pickupH,4);
		pickupSprite.setFrameDelay(2);
		bossSprite=new Drawable(all,bossX,bossY,bossW,bossH,4);
		bossSprite.setFrameDelay(2);
		
		fleeSprite=new Drawable(all,flashX,flashY,flashW,flashH,4);
		fleeSprite.setFrameDelay(2);

		// Arrow indices taken from owner.arrowSprites: 0 up, 1 left, 2 down, 3 right.
		leftArrowSprite=owner.arrowSprites[1];
		rightArrowSprite=owner.arrowSprites[3];
		upArrowSprite=owner.arrowSprites[0];
		downArrowSprite=owner.arrowSprites[2];
	
		focusActor=new Actor(screenCanvas);
		focusActor.position[0]=SCREEN_WIDTH/2;
		focusActor.setTop(0);
		focusActor.layer=0;
		
		addChild(focusActor);
		
		playField=new Panel(0,0,mazeBuffer.getWidth(),mazeBuffer.getHeight());
		playField.setTop(focusActor.getBounds()[1]);
		playField.setLeft(focusActor.getBounds()[0]);
		addChild(playField);
			
		// HUD items: the score label with 7, then icons for lives and bullets under the names that
		// setLives and setBullets update.
		addItem(
			owner.getProperty("M_SCORE"),
			7
		);
		Area a=playerSprite.getFrame(0);
		addRenderedItem(
			"lives",
			new Drawable(a),
			1
		);
		a=ammoSprite.getFrame(0);
		addRenderedItem(
			"bullets",
			new Drawable(a),
			2
		);
		
		// Open five-point outline drawn by spawnGhost when a pickup is removed.
		pathDirsA=new long[][]{
			{FixedMath.toFixed(-20),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(20),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(-15),FixedMath.toFixed(20)},
			{FixedMath.toFixed(0),FixedMath.toFixed(-20)},
			{FixedMath.toFixed(15),FixedMath.toFixed(20)},
			{FixedMath.toFixed(-20),FixedMath.toFixed(-5)},
		};		
		// Each outline goes through GameMenu2.scaleShape once, here, before any effect uses it.
		GameMenu2.scaleShape(pathDirsA);
		
		// hexagon outline
		pathDirsB=new long[][]{
			{FixedMath.toFixed(-11),FixedMath.toFixed(0)},
			{FixedMath.toFixed(-6),FixedMath.toFixed(-11)},
			{FixedMath.toFixed(6),FixedMath.toFixed(-11)},
			{FixedMath.toFixed(11),FixedMath.toFixed(0)},
			{FixedMath.toFixed(6),FixedMath.toFixed(11)},
			{FixedMath.toFixed(-6),FixedMath.toFixed(11)},
			{FixedMath.toFixed(-11),FixedMath.toFixed(0)},
		};
		GameMenu2.scaleShape(pathDirsB);
		
		// Sixteen points used for the player's entry and exit swirls and for death and capture
		// debris.
		pathDirsC=new long[][]{
			{FixedMath.toFixed(-15),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(-5),FixedMath.toFixed(-15)},
			{FixedMath.toFixed(5),FixedMath.toFixed(-15)},
			{FixedMath.toFixed(15),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(-15),FixedMath.toFixed(5)},
			{FixedMath.toFixed(-5),FixedMath.toFixed(15)},
			{FixedMath.toFixed(5),FixedMath.toFixed(15)},
			{FixedMath.toFixed(15),FixedMath.toFixed(5)},
			{FixedMath.toFixed(-10),FixedMath.toFixed(5)},
			{FixedMath.toFixed(-10),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(10),FixedMath.toFixed(5)},
			{FixedMath.toFixed(10),FixedMath.toFixed(-5)},
			{FixedMath.toFixed(5),FixedMath.toFixed(10)},
			{FixedMath.toFixed(-5),FixedMath.toFixed(10)},
			{FixedMath.toFixed(5),FixedMath.toFixed(-10)},
			{FixedMath.toFixed(-5),FixedMath.toFixed(-10)}
		};
		GameMenu2.scaleShape(pathDirsC);

	}
	
	/**
	 * Raises the level and the pace, e.g. going from level 0 to 1 makes spawnRate 45 and fireDelay
	 * 108, while the move to level 2 adds speedStep to moveSpeed instead.
	 */
	private final void nextLevel(){
		level++;
		
		if(level%2==0){
			if(moveSpeed<maxSpeed){
				moveSpeed+=speedStep;
			}
		}
		else{
			if(spawnRate<80){
				spawnRate+=5;
			}
		}
		
		// Starting from 120, six levels bring it to 48, where it stays.
		if(fireDelay>48){
			fireDelay-=12;
		}
		
		// With resetPace's 4 as the start, levels 5, 10, 15 and 20 take maxActive to 8.
		if(level%5==0&&maxActive<8){
			maxActive++;
		}
	}
	
	// directions: 2 left, 4 up, 8 right, 16 down
	public final void routeEnemy(final Walker homer,final TileNode tile){
		// Called with the tile under a walker; it sets the walker's next direction by tag: 13 the
		// player, 18 an enemy, 22 to 26 pickups, 28 a fleeing walker.
		switch(homer.tags[2]){
		
			case 13:
			{
				// Records the player on the tile before its direction is chosen.
				tile.occupy(homer);
				int dir=homer.dir;
				
				// the player only turns when the key is across its current direction
				switch(facing){
				case 0:
					if(homer.dir==4||homer.dir==16)
						dir=2;
					break;
				case 1:	
					if(homer.dir==2||homer.dir==8)
						dir=4;
					break;
				case 2:
					if(homer.dir==4||homer.dir==16)
						dir=8;
					break;
				case 3:
					if(homer.dir==2||homer.dir==8)
						dir=16;
					break;
				default:
					break;
				}
				
				// The turn is kept only if the tile opens that way; otherwise the player carries
				// on, e.g. facing 1 (up) while moving left on a tile without bit 4 keeps dir 2.
				if((tile.flags&dir)>0)
					homer.dir=dir;
				
				break;
			}
			
			case 18:
				if(pauseInput){
					// scattered enemies run away from the player
					final int flags=tile.flags;
					final int xG=player.position[0]-homer.position[0];
					final int yG=player.position[1]-homer.position[1];
					// xG and yG point from this enemy to the player. When the horizontal gap is at
					// least the vertical one and yG is non-zero, a vertical escape is tried first,
					// otherwise a horizontal one; e.g. xG 40, yG -10 tries moving down first, away
					// from the player above.
					if(Math.abs(xG)>=Math.abs(yG)&&yG!=0){
						if(tryVerticalBack(homer,flags,yG)||tryHorizontalBack(homer,flags,xG))
							return;
					}
					else{
						if(tryHorizontalBack(homer,flags,xG))
							return;
						if(tryVerticalBack(homer,flags,yG))
							return;
					}
					steerToward(homer,tile);
					return;
				}
				// Display.chance with the enemy's burst decides between chasing the player and a
				// random turn; enemies created later in a scene carry a higher burst.
				if(Display.chance(homer.burst)){
					routeToward(homer,player,tile);
					return;
				}
				steerToward(homer,tile);
				return;
				
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				steerToward(homer, tile);
				return;
			
			// fleeing enemies head for a spawn point and stop in the lair
			case 28:
				if((tile.flags&0x40)>0){
					homer.dir=16;
					return;
				}
				// data holds the spawner that flee chose as this walker's target.
				routeToward(homer,(Actor)homer.data,tile);
				return;
			default:
			break;
		}
	}
	
	/**
	 * Turns toward target, trying the axis with the larger gap first (vertical on a tie when yG is
	 * non-zero), then the other axis, then a random turn. No try allows the reverse of the current
	 * direction, so a walker with its target straight behind it never turns back here.
	 */
	private final void routeToward(Walker homer,final Actor target,final TileNode tile){
		final int flags=tile.flags;
	
		final int xG=target.position[0]-homer.position[0];
		final int yG=target.position[1]-homer.position[1];
		
		final boolean priorY=Math.abs(xG)<=Math.abs(yG)&&yG!=0;
		if(priorY){
			if(tryVertical(homer, flags, yG))return;
			if(tryHorizontal(homer, flags, xG))return;
		}
		else{
			if(tryHorizontal(homer, flags, xG))
				return;
			if(tryVertical(homer, flags, yG))
				return;
		}

		steerToward(homer, tile);
	}
	
	/**
	 * Sets dir toward the sign of xG (8 when positive, 2 when negative) if the tile opens that way
	 * and it is not the reverse of dir; returns false when xG is 0.
	 */
	private static boolean tryHorizontal(Walker homer,final int flags,final int xG){
		if(xG>0&&(flags&8)>0&&homer.dir!=2){
			homer.dir=8;
			return true;
		}
		if(xG<0&&(flags&2)>0&&homer.dir!=8){
			homer.dir=2;
			return true;
		}	
		return false;
		
	}
	/**
	 * Vertical counterpart: 16 for a positive yG and 4 for a negative one, with the same opening
	 * and no-reverse checks.
	 */
	private static boolean tryVertical(Walker homer,final int flags,final int yG){
		if(yG>0&&(flags&0x10)>0&&homer.dir!=4){
			homer.dir=16;
			return true;
		}
		if(yG<0&&(flags&4)>0&&homer.dir!=16){
			homer.dir=4;
			return true;
		}		
		return false;
	}
	
	/**
	 * Mirror of tryHorizontal: it moves against the sign of xG, away from the target.
	 */
	private static boolean tryHorizontalBack(Walker homer,final int flags,final int xG){
		if(xG<0&&(flags&8)>0&&homer.dir!=2){
			homer.dir=8;
			return true;
		}
		if(xG>0&&(flags&2)>0&&homer.dir!=8){
			homer.dir=2;
			return true;
		}	
		return false;
		
	}
	/**
	 * Mirror of tryVertical: it moves against the sign of yG, away from the target.
	 */
	private static boolean tryVerticalBack(Walker homer,final int flags,final int yG){
		if(yG<0&&(flags&0x10)>0&&homer.dir!=4){
			homer.dir=16;
			return true;
		}
		if(yG>0&&(flags&4)>0&&homer.dir!=16){
			homer.dir=4;
			return true;
		}		
		return false;
	}
	
	// picks a random open direction other than straight back
	private static void steerToward(Walker actor,final TileNode tile){
		int moves=tile.flags;
		// Removes the reverse of the current direction from the choices.
		switch(actor.dir){
		case 2:
			moves&=~8;
			break;
		case 4:
			moves&=~0x10;
			break;
		case 8:
			moves&=~2;
			break;
		case 16:
			moves&=~4;
			break;
		default:
			break;
		}
		// Starts at one of the four direction bits, picked by Display.nextInt(4), then rotates 2,
		// 4, 8, 16 and back to 2 until an allowed bit is hit; e.g. moves 0x14 (up and down)
		// starting at 8 ends on 16. The loop ends only if moves keeps at least one direction bit.
		int dir=2<<Display.nextInt(4);
		while(( dir&moves)==0){
			if((dir<<=1)>16)dir=2;
		}
		actor.dir=dir;
	}

	// arrows around the player until a key is pressed
	private final void startBonus(){
		// State 1 makes keyPressed remove the arrows and start play on any key.
		state=1;
		
		startPanel=new Panel();
		int[] pos=player.position;
		
		Actor f=new Actor(pos[0],pos[1],leftArrowSprite);
		// Each arrow sits 13 pixels (cellWidth + cellWidth/2 in integer division) from the
		// player's centre.
		f.setRight(pos[0]-(cellWidth+cellWidth/2));
		startPanel.addChild(f);
		
		f=new Actor(pos[0],pos[1],rightArrowSprite);
		f.setLeft(pos[0]+(cellWidth+cellWidth/2));
		startPanel.addChild(f);
		
		f=new Actor(pos[0],pos[1],downArrowSprite);
		f.setTop(pos[1]+(cellHeight+cellHeight/2));
		startPanel.addChild(f);
		
		f=new Actor(pos[0],pos[1],upArrowSprite);
		f.setBottom(pos[1]-(cellHeight+cellHeight/2));
		startPanel.addChild(f);
		
		startPanel.setStyle(Display2.defaultStyle);
		
		playField.addChild(startPanel);
		
	}
	
	private final void showLevelText(){
		// State 2 while the level number shows; the text item carries tag 7, the onFocus case that
		// calls startBonus.
		state=2;
		createTextItem(
			owner.getProperty("M_LEVEL")+" "+(level+1),
			(short)7,
			48
		);
	}

	// next tile to the right with a vertical opening
	private final int[] findRight(int row,int col){
		// Works only if the given tile opens right; it then scans the first index from row+1 up to
		// 18 for a tile with an up or down opening and returns -1, -1 when there is none. The
		// array it returns is tileCoords itself.
		tileCoords[0]=-1;
		tileCoords[1]=-1;
		if((tileFlags[row][col]&8)<=0)return tileCoords;
		row++;
		while(row<19){
			if((tileFlags[row][col]&4)>0||(tileFlags[row][col]&0x10)>0){
				tileCoords[0]=row;
				tileCoords[1]=col;
				return tileCoords;
			}
			row++;
		}
		return tileCoords;
	}
	
	// next tile below with a horizontal opening
	private final int[] findDown(int row,int col){
		// Works only if the given tile opens down; it then scans the second index from col+1 up to
		// 18 for a tile with a left or right opening, also returning tileCoords.
		tileCoords[0]=-1;
		tileCoords[1]=-1;
		if((tileFlags[row][col]&0x10)<=0)return tileCoords;
		col++;
		while(col < 19){
			if((tileFlags[row][col]&2)>0||(tileFlags[row][col]&8)>0){
				tileCoords[0]=row;
				tileCoords[1]=col;
				return tileCoords;
			}
			col++;	
		}
		return tileCoords;
	}
	
	/**
	 * Centre pixel of a cell: index * 9 + 4 + 2, e.g. cell (3,5) gives (33,51).
	 */
	private int[] cellToScreen(final int row,final int col){
		gridCoords[0]=row*cellWidth+cellWidth/2+gridPadX;
		gridCoords[1]=col*cellHeight+cellHeight/2+gridPadY;
		
		return gridCoords;
	}
	
	/**
	 * Inverse of cellToScreen by integer division: (33,51) gives (3,5), and so does any pixel
	 * inside that cell.
	 */
	public final int[] screenToCell(final int x,final int y){
		gridCoords[0]=(x-gridPadX)/cellWidth;
		gridCoords[1]=(y-gridPadY)/cellHeight;
		return gridCoords;
	}
	
	/**
	 * Four digits from digitSprite with leading zeros hidden, drawn on layer 500 above most
	 * actors, with a lifetime of 32767.
	 */
	private final NumberDisplay createNumber(
		int x,int y,
		int value,int range){
		NumberDisplay mover=new NumberDisplay(x,y,4,digitSprite);
		mover.hideLeadingZeros=1;
		mover.setAlignment(2);
		mover.layer=500;
		mover.setIndex(value);
		mover.setLifetime(32767);
		mover.setFlag(1024,true);
		return mover;
	}
	
	/**
	 * Groups a number starting at the panel origin with bulletSprite ending there, places the
	 * panel at x, y and makes it float like other score numbers.
	 */
	private final Actor spawnBurst(final int x,final int y,final int value){
		Panel shower=new Panel();
		NumberDisplay mover=createNumber(0,0,value,32767);
		mover.setAlignment(0);
		mover.setLeft(0);
		shower.addChild(mover);
		
		Actor gate=new Actor(bulletSprite);
		gate.setRight(0);
		gate.position[1]=mover.position[1];
		shower.addChild(gate);
		
		shower.position[0]=x;
		shower.position[1]=y;
		playField.addChild(shower);
		registerSprite(shower);
		
		return shower;
	}
	
	private final Actor spawnEffect(int x,int y,int value){
		NumberDisplay mover=createNumber(x,y,value,32767);
		playField.addChild(mover);
		registerSprite(mover);
		return mover;
	}
	
	/**
	 * Caps floating numbers at maxParticles by killing the oldest, then gives the actor a
	 * Decoration motion of type 16 with value 3 set to -3, the type and sign an upward bullet
	 * uses, bounds across the display width, and tag 6.
	 */
	private final void registerSprite(Actor as){
		if(particles.size()==maxParticles){
			Actor firstSprite=(Actor)particles.elementAt(0);
			firstSprite.kill();
			particles.removeElementAt(0);		
		}

		Decoration rise=new Decoration(as,16);
		rise.setValue(3,-3);
		rise.setValue(10220222,0);
		rise.setValue(4,10);
		as.setMotion(rise);					
	
		as.setBounds(0,-12,Display.width,32767);
		as.setFlags(19);
		as.tags[2]=(short)6;
		particles.addElement(as);
	}
	
	/**
	 * Writes score, level, lives and bullets as four ints, the order onConfirm and readState read
	 * them back.
	 */
	private void saveProgress() throws IOException {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		DataOutputStream data=new DataOutputStream(out);
		data.writeInt(score);
		data.writeInt(level);
		data.writeInt(lives);
		data.writeInt(bullets);

		data.close();
		owner.saveData(out.toByteArray());
	}
	
	/**
	 * Continues a saved game: it reads the four ints, rebuilds the overlay, then replays nextLevel
	 * from the first level's pace until the saved level, so speeds and delays match those of a
	 * game played that far.
	 */
	public final void onConfirm() throws IOException{
		DataInputStream in=owner.openSaveStream();	

		level=0;
		score=0;
		// resetPace must come before the replay so that nextLevel's steps start from the first
		// level's values.
		resetPace();
		int s=in.readInt();
		int l=in.readInt();
		lives=in.readInt();
		bullets=in.readInt();
		in.close();
		// createOverlay runs after the read and before the HUD updates that need its items.
		createOverlay();
		
		score=s;
		setItemValue(owner.getProperty("M_SCORE"), score);
		setLives(lives);
		setBullets(bullets);
		while(level < l)nextLevel();
		startLevel();
		buildScene();
		showLevelText();
		onPause();
	}
	
	// the first level's pace, for a new game or a replayed save
	private final void resetPace(){
		// The same values the field initialisers give.
		moveSpeed=defaultSpeed; spawnRate=40; fireDelay=120; maxActive=4;
	}
	
	private void startLevel(){
		// Progress is saved at the start of every level; a failed save is ignored.
		try{
			saveProgress();
		}catch(Exception ignore){ }
		
		// The spawn points of the last level leave with it.
		if(spawners!=null){
			Enumeration e=spawners.elements();
			while(e.hasMoreElements()){
				Actor old=(Actor)e.nextElement();
				// Each old spawner loses this listener before it is killed, so it no longer
				// reports to this class.
				old.listener=null;
				old.kill();
			}
		}
		spawners=new Vector();
		activeEnemies=0;
		// With maxActive 4 this allows 4 turrets and 2 wanderers.
		maxTurrets=maxActive;
		maxWanderers=maxActive/2;
		turretCount=0;
		wandererCount=0;
		idleTicks=0;
		buildMaze(level);
	}
	
	private void loseLife(){
		// State 5 is the death phase; canLeave's tag 28 case and checkClear both test it.
		state=5;
		lives--;
		try{
			// The save is kept while lives remain, zero included; below zero the save is cleared,
			// so a finished game cannot be continued.
			if(lives>=0)
				saveProgress();
			else{
				owner.clearSave();
			}
		}catch(Exception ignore){ }

		// Every enemy and pickup turns to flee toward a spawn point; while state is 5, canLeave's
		// tag 28 case removes each one on arrival and calls checkClear.
		Enumeration e=enemies.elements();
		while(e.hasMoreElements()){
			flee((Walker)e.nextElement());
		}
		e=pickups.elements();
		while(e.hasMoreElements()){
			flee((Walker)e.nextElement());
		}		
		stopEnemies();		
		player.kill();
		playerCursor.kill();
		// The debris is tagged 19; onFocus case 19 clears frozen and calls checkClear.
		Actor debris=spawnDebris(player.position[0],player.position[1],pathDirsC,enemyHitColor,bulletColor,48,12);
		frozen=true;
		debris.tags[2]=(short)19;
	}
	
	/**
	 * Once the debris has ended and every enemy and pickup has reached a spawn point, it starts
	 * the tag 9 selection, which onFocus case 9 answers by rebuilding the scene or showing game
	 * over.
	 */
	private void checkClear(){
		if(!frozen&&enemies.size()==0&&pickups.size()==0&&state==5)
			startSelection(9,48);
	}
	
	// turn away and head for a spawn point
	private final void flee(Walker en){
		// Tag 28 changes how routeEnemy steers the walker and makes canLeave watch for a spawner.
		en.tags[2]=(short)28;
		en.data=spawners.elementAt(Display.nextInt(spawners.size()));
		// prevSpeed keeps the old speed for restoreSpeed when the walker reaches a spawner during
		// play.
		en.prevSpeed=en.speed;
		en.speed=fleeSpeed;
		// Reverses the walker when the reverse is open; otherwise it keeps its direction.
		switch(en.dir){
		case 2:
			if(en.canMove(8)){
				en.dir=8;
			}
			break;
		case 4:
			if(en.canMove(16)){
				en.dir=16;
			}
			break;
		case 8:
			if(en.canMove(2)){
				en.dir=2;
			}
			break;
		case 16:		
			if(en.canMove(4)){
				en.dir=4;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Resets and plays each spawner's animation and posts code 0, which onEvent's spawner branch
	 * passes to the superclass.
	 */
	private final void stopEnemies(){
		Enumeration e=spawners.elements();
		while(e.hasMoreElements()){
			Actor anim=(Actor)e.nextElement();
			anim.animation.setFrame(0);
			anim.animation.play();
			anim.postEvent(0,(byte)0);
		}
	}
	
	/**
	 * Enters play (state 4) and posts code 2 to one random spawner, which releases an enemy and
	 * starts that spawner's cycle.
	 */
	private final void resumeEnemies(){
		state=4;
		Actor restart=(Actor)spawners.elementAt(Display.nextInt(spawners.size()));
		restart.animation.stop();
		restart.postEvent(2,(byte)2);
	}
	
	private void buildScene(){
		// Kills the enemies left from the previous scene.
		if(enemies!=null){
			Enumeration walkers=enemies.elements();
			while(walkers.hasMoreElements()){
				Actor hero=(Actor)walkers.nextElement();
				hero.kill();
			}
		}
		
		// Per-scene reset: new lists, five bullets, and the speed and chase chance for the first
		// new enemy.
		chainScore=100;
		idleEnemies=new Vector();
		enemies=new Vector();
		pickups=new Vector();
		activeEnemies=0;
		bullets=5;
		setBullets(bullets);
		bulletInFlight=false;
		baseSpeed=moveSpeed;
		enemyBurst=spawnRate;
		
		player=new Walker(playerStart,playerSprite,this);
		player.listener=this;
		player.layer=100;
		player.tags[2]=(short)13;
		player.setStyle(1);
		playField.addChild(player);
		player.startNode=playerStart;
		
		// No facing yet, so updateCursor places the cursor above the player.
		facing=-1;
		playerCursor=new Actor(cursorSprite);
		// The cursor stays inactive until keyPressed in state 1 activates it.
		playerCursor.deactivate();
		
		updateCursor();
		playField.addChild(playerCursor);
		
		// swirl that brings the player in
		PathMotion swirly=PathMotion.of(pathDirsC);
		swirly.setTint(spinColorC);
		swirly.setSteps(12);
		swirly.setAltTint(spinColorD);
		swirly.setTint(spinColorD,24);
		swirly.setScale(FixedMath.toFixed(15));
		swirly.setTiming(0L,Long.MAX_VALUE,0L-Clock.UNIT/2L);

		Actor mover=new Actor(
			player.position[0],player.position[1],
			new Drawable(swirly)
		);
		// Tag 29: onFocus sets the player to style 0 when it sees this actor.
		mover.tags[2]=(short)29;
		mover.layer=10;
		mover.listener=this;
		
		playField.addChild(mover);
	}

	// places the cursor on the side of the player it is facing
	private final void updateCursor(){
		switch(facing){
		case -1:
		case 1:
			playerCursor.position[0]=player.position[0];
			playerCursor.setBottom(player.getBounds()[1]);
			break;
		case 0:
			playerCursor.position[1]=player.position[1];
			playerCursor.setRight(player.getBounds()[0]);
			break;
		case 2:
			playerCursor.position[1]=player.position[1];
			playerCursor.setLeft(player.getRight());
			break;
		case 3:
			playerCursor.position[0]=player.position[0];
			playerCursor.setTop(player.getBottom());
			break;
		default:
			break;
		}
		// The cursor frame equals facing, and -1 is shown as frame 1 (up).
		int frame=facing>=0?facing:1;
		cursorSprite.setFrame(frame);
	}
	
	/**
	Called with a finished route: its four corner tiles and its counters.
	Starts the trace that fills the square and awards the points.
	*/
	public final void onEvent(Vector points){
		
		final TileNode a=(TileNode)points.elementAt(0);
		final TileNode b=(TileNode)points.elementAt(1);
		final TileNode c=(TileNode)points.elementAt(2);
		points.elementAt(3);
		
		// Inner edges of the square, 2 pixels inside the corners: topP and bottomP are its left
		// and right x, and straightP and rightP its top and bottom y, taken from a, b and c (home,
		// right and bottom).
		int straightP=a.y+routePadding;
		int topP=a.x+routePadding;
		int bottomP=b.x-routePadding;
		int rightP=c.y-routePadding;
		// The route's counter selects the colours: colorTable rows recycleTick-1 and recycleTick.
		int recycleTick=((int[])points.elementAt(4))[4];
		
		int middleHp=topP+(bottomP-topP)/2;
		int middleVp=straightP+(rightP-straightP)/2;
		int middleH=middleHp;
		int middleV=middleVp;
		
		int heightH=0,heightV=0;
		int dt=0;
		// Grows dt by 2 while either half-extent still exceeds the padding, keeping the last start
		// and 2*dt+1 size that fit; e.g. topP 20 and bottomP 56 give centre 38, and the loop stops
		// at dt 16 with middleH 24 and heightH 29 from the step before, which become the fill's
		// clip.
		while(middleHp-dt>topP+effectPadding||middleVp-dt>straightP+effectPadding){
			dt+=2;
			if(middleHp-dt>topP+2){
				middleH=middleHp-dt;
				heightH=(dt<<1)+1;
			}
			if(middleVp-dt>straightP+2){
				middleV=middleVp-dt;
				heightV=(dt<<1)+1;
			}
		}
		
		Actor sprite=new Actor();
		sprite.tags[2]=(short)14;
		// Tag 14 makes canSelect draw one step of the fill per call from this array: the edges,
		// the centre, a step counter at index 4, the colour counter and the clip rectangle.
		sprite.data=new int[]{topP,bottomP,middleHp,middleVp,0,straightP,rightP,recycleTick,middleH,middleV,heightH,heightV};
		sprite.listener=this;
		addChild(sprite);
			
		// Corners relative to the centre, ending on the first corner again, for the two outline
		// effects.
		final int[][] motionDirs={
			{topP-middleHp,straightP-middleVp},
			{bottomP-middleHp,straightP-middleVp},
			{bottomP-middleHp,rightP-middleVp},
			{topP-middleHp,rightP-middleVp},
			{topP-middleHp,straightP-middleVp},
		};
		
		PathMotion prominent=new PathMotion(motionDirs);
		prominent.setTint(colorTable[recycleTick-1]);
		prominent.setSteps(2);
		prominent.setAltTint(colorTable[recycleTick]);
		prominent.setTint(shadowColor,18);
		prominent.setTiming(FixedMath.toFixed(1L),FixedMath.toFixed(10L),FixedMath.parse("0.25"));
		// The first outline is offset by focusActor's bounds; the second sits at the plain centre,
		// scaled by 10.
		queueEffect(new Actor(focusActor.getBounds()[0]+middleHp,focusActor.getBounds()[1]+middleVp,new Drawable(prominent)));
		
		PathMotion sprayed=new PathMotion(motionDirs);
		sprayed.setTint(colorTable[recycleTick]);
		sprayed.setSteps(2);
		sprayed.setAltTint(colorTable[recycleTick-1]);
		sprayed.setTint(shadowColor,18);
		sprayed.setScale(FixedMath.toFixed(10L));
		sprayed.setTiming(FixedMath.toFixed(1L),FixedMath.toFixed(5L),0L-FixedMath.parse("0.25"));
		queueEffect(new Actor(middleHp,middleVp,new Drawable(sprayed)));
		// 10 points for counter 1, 20 for counter 2, and so on.
		int bonusPoints=10+10*(recycleTick-1);
				
		addScore(bonusPoints);
		spawnEffect(middleHp,middleVp,bonusPoints);
		
		// the level is done once every route has been used
		boolean complete=true;
		Enumeration all=routeList.elements();
		while(all.hasMoreElements()){
			Vector curPath=(Vector)all.nextElement();
			int[] index=(int[])curPath.elementAt(4);
			if(index[4]<1){
				complete=false;
				break;
			}
		}
		// Level done: the player stops, state becomes 3, enemies and pickups are cleared for
		// points, and the tag 16 selection follows, which onFocus answers with the exit swirl.
		if(complete){
			player.speed=0L;
			state=3;
			clearEnemies();
			stopEnemies();
			startSelection(16,48);
		}
	}
	
	/**
	 * Wanderers count toward maxWanderers; killPickup takes them off again.
	 */
	private final Walker spawnWanderer(int x,int y){
		Walker walker=new Walker(x,y,wandererSprite,this);
		walker.tags[2]=(short)22;
		walker.speed=walkSpeed;
		wandererCount++;
		return walker;
	}
	
	/**
	 * Chasers are not counted, so they are the fallback when both caps are full.
	 */
	private final Walker spawnChaser(int x,int y){
		Walker walker=new Walker(x,y,chaserSprite,this);
		walker.tags[2]=(short)24;
		walker.speed=walkSpeed;
		return walker;
	}
	
	/**
	 * Turrets count toward maxTurrets; killPickup takes them off again.
	 */
	private final Walker spawnTurret(int x,int y){
		Walker walker=new Walker(x,y,turretSprite,this);
		walker.tags[2]=(short)23;
		walker.speed=walkSpeed;
		turretCount++;
		return walker;
	}
	
	/**
	 * Reads the maze text stored under a name built from mazeIndex in the /mml.bin resource, then
	 * hands the decoded grid to applyMaze.
	 */
	private final void buildMaze(int level){
		final int mazeIndex=0;
		byte[][] maze=new byte[19][19];
		int nextCell=0;
		String nextMaze="";
		
		try {
			InputStream mmlStream=getClass().getResourceAsStream("/mml.bin");
			byte[] data=Display2.readEntry(mmlStream,Display.padNumber(mazeIndex,2)+".txt");
			nextMaze=new String(data);
			mmlStream.close();
		} catch (IOException ignored) {
			ignored.printStackTrace();
		}
		
		// one character per cell, spaces and line breaks are skipped
		for(int y = 0;y<19;y++){
			// Characters are read in order with x going across each text row and y going down the
			// rows.
			for(int x=0;x<19;x++){
				while(nextMaze.charAt(nextCell)==' '||nextMaze.charAt(nextCell)=='\n')nextCell++;
				// 'X' is path, 'S' the player start, 'V' the lair and 'O' a spawner; '-' stores
				// 11, which applyMaze treats like any other unlisted code, as closed.
				if(nextMaze.charAt(nextCell)=='X')
					maze[x][y]=10;
				else if(nextMaze.charAt(nextCell)=='-')
					maze[x][y]=11;
				else if(nextMaze.charAt(nextCell)=='O'){
					maze[x][y]=17;
				}else if(nextMaze.charAt(nextCell)=='S'){
					maze[x][y]=12;
				}else if(nextMaze.charAt(nextCell)=='V'){
					maze[x][y]=27;
				}
				nextCell=nextCell+1;
			}
		}

		applyMaze(maze);
	}
	
	/**
	Turns the maze data into tile flags, tile nodes and the list of
	squares that can be traced, then draws the backdrop.
	*/
	private final void applyMaze(final byte[][] maze){

		// Only codes 10, 12 and 27 set the open bit 1, with 12 adding 0x20 and 27 adding 0x40;
		// spawner cells (17) stay closed but each gets an animated spawner actor centred on its
		// cell.
		for(int y = 0;y<19;y++){
			for(int x=0;x<19;x++){
				tileFlags[x][y] =0;
				if(maze[x][y]==10)
					tileFlags[x][y]|=1;
				else if(maze[x][y]==12){
					tileFlags[x][y]|=0x21;
				}
				else if(maze[x][y]==27){
					tileFlags[x][y]|=0x41;
				}
				else if(maze[x][y]==17){
					Actor spawner=new Actor(spawnerSprite.copy());
					int[] pos=cellToScreen(x,y);
					spawner.position[0]=pos[0];
					spawner.position[1]=pos[1];
					spawner.layer=95;
					spawner.tags[2]=(short)17;
					spawner.listener=this;
					spawner.animation.play();
					spawners.addElement(spawner);
					playField.addChild(spawner);
				}
			}
		}
	
		tileNodes=new TileNode[19][19];
		for(int y=0;y<19;y++){
			for ( int x = 0; x < 19; x++ ) {
				if((tileFlags[x][y]&1)>0){ 
					// Clears the four direction bits, then sets them from the open neighbours;
					// cells outside the grid count as closed.
					tileFlags[x][y]&=~0x1e;
					
					if(isOpenTile(x-1,y))tileFlags[x][y]|=2;
					if(isOpenTile(x+1,y))tileFlags[x][y]|=8;
					if(isOpenTile(x,y-1))tileFlags[x][y]|=4;
					if(isOpenTile(x,y+1))tileFlags[x][y]|=0x10;
					
					// straight corridors get no node
					if(((tileFlags[x][y]&0xa)!=10||(tileFlags[x][y]&0x14)!=0)
					&&((tileFlags[x][y]&0x14)!=20||(tileFlags[x][y]&0xa)!=0)
					){
						final int mazeCell=tileFlags[x][y];
						int[] pos=cellToScreen(x,y);
						final TileNode vertex=new TileNode(x,y,pos[0],pos[1],mazeCell);
						tileNodes[x][y]=vertex;
						
						// A start cell in a straight corridor gets no node, so it cannot become
						// playerStart; if several start cells have nodes, the last one scanned
						// wins.
						if((tileFlags[x][y]&0x20)>0)playerStart=vertex;
					}
				}
			}
		}
		
		// every top left corner with a matching right and bottom corner makes a route
		routeList=new Vector();
		for(int y=0;y<19;y++){
			for ( int x = 0; x < 19; x++ ) {
				
				Vector straight=new Vector();
				int[] coords=new int[]{x,y};
				TileNode home=tileNodes[x][y];
				// Only nodes that open right and down (0x18) can be a top-left corner.
				if(home==null||(home.flags&0x18)<24)continue;
				TileNode right, bottom;
				
				while(true){
					// Walks right from home; a found node without both down and left openings
					// (0x12) is passed over and the scan continues from it. findRight reads its
					// arguments before it overwrites tileCoords, so passing coords, which is
					// tileCoords, back in works.
					if((coords = findRight(coords[0],coords[1]))[0]!=-1 && coords[1]!=-1){
						right=tileNodes[coords[0]][coords[1]];
						if((right.flags&0x12)<18)
							continue;
					}
					else{
						right=null;
					}
					break;
				}
				if(right==null)continue;
				
				// After the right scan coords is tileCoords, so it is reset to the home cell
				// before the downward scan.
				coords[0]=x;
				coords[1]=y;
				while(true){
					if((coords=findDown(coords[0],coords[1]))[0]!=-1&&coords[1]!=-1){
						bottom=tileNodes[coords[0]][coords[1]];
						// A bottom corner needs up and right openings (0xc); others are passed
						// over the same way.
						if((bottom.flags&0xc)<12)continue;
					}
					else{
						bottom=null;
					}
					break;
				}
				
				if(bottom!=null){
					// The fourth corner is the node at right's x index and bottom's y index.
					final TileNode diagonal=tileNodes[right.gx][bottom.gy];	
					straight.addElement(home);
					straight.addElement(right);
					straight.addElement(bottom);
					straight.addElement(diagonal);
					
					// Screen rectangle (x, y, width, height) from home to diagonal, tested against
					// each spawner's bounds.
					final int[] area=new int[]{
						home.x,home.y,right.x-home.x,diagonal.y-home.y
					};
					
					// squares covering a spawn point are left out
					boolean zone=false;
					Enumeration all=spawners.elements();
					while(all.hasMoreElements()){
						Actor active=(Actor)all.nextElement();
						if(Display.rectOverlap(active.getBounds(),area))
							zone=true;
					}
					// The corner nodes get the route only after this check, so a rejected square
					// leaves nothing in them.
					if(zone)continue;
					
					Enumeration sequence=straight.elements();
					while(sequence.hasMoreElements()){
						final TileNode tileNode=(TileNode)sequence.nextElement();
						// All four corner nodes hold the same Vector, so the counters array
						// appended next is also reachable through each node.
						tileNode.routes.addElement(straight);
					}
					straight.addElement(new int[5]);
					routeList.addElement(straight);
				}
			}
		}
		
		// Repaints the whole buffer in the background colour and draws the backdrop over it,
		// wiping the fills of the previous level.
		mazePaint.setColor(backgroundColor[0],backgroundColor[1],backgroundColor[2]);
		mazePaint.fillRect(0,0,mazeBuffer.getWidth(),mazeBuffer.getHeight());

		backdrop.drawFrame(mazePaint,SCREEN_WIDTH/2,backgroundOffsetY);
	}
	
	/**
	 * True for an in-range cell with the open bit; any index outside 0 to 18 counts as closed.
	 */
	private final boolean isOpenTile(int row,int col){
		if(row  >= 0 && row < 19 && col>= 0&& col < 19)
			return(tileFlags[row][col]&1)>0;
		return false;
	}
	
	public final void onFocus(Actor actor){
		// Dispatches on the actor's tag to move the game between phases; cases that break instead
		// of returning also remove the actor from effectQueue.
		switch(actor.tags[2]){
		
		case 1:
			if(owner.checkHighScore(score)){
				createTextItem(
					owner.getProperty("M_NEW_HIGH_SCORE"),
					(short)2,
					48
				);
				return;
			}
			owner.showMenu();
			return;
		case 2:
			owner.showMenu();
			return;
		
		// Moves to the next level and shows its number without calling buildScene.
		case 3:
			nextLevel();
			startLevel();
			showLevelText();
			return;
		
		case 4:
		case 5:
			break;
			
		case 7:
			startBonus();
			return;
		
		case 8:
			resumeEnemies();
			return;
			
		// After a death: while lives remain, zero included, the scene is rebuilt and the arrows
		// are shown again; otherwise the game over text follows with tag 1.
		case 9:
			if(lives>=0){
				setLives(lives);
				buildScene();
				startBonus();
				return;
			}				
			createTextItem(
				owner.getProperty("M_GAME_OVER"),
				(short)1,
				48
			);
			return;
		
		// The exit swirl (tag 30) or tag 15 has ended: the old player and cursor go, and the next
		// level is built and announced.
		case 15:
		case 30:
			player.kill();
			playerCursor.kill();
			nextLevel();
			startLevel();
			buildScene();
			showLevelText();
			return;
		
		case 16:
		{
			// Level complete: a swirl at the player with positive timing and scale 0.1, tagged 30,
			// whose case then brings the next level.
			player.setStyle(1);
			playerCursor.setStyle(1);
			PathMotion swirly=PathMotion.of(pathDirsC);
			swirly.setTint(spinColorC);
			swirly.setSteps(12);
			swirly.setAltTint(spinColorD);
			swirly.setTint(spinColorD,24);
			swirly.setScale(FixedMath.parse("0.1"));
			swirly.setTiming(0L,Long.MAX_VALUE,Clock.UNIT/2L);

			Actor mover=new Actor(
				player.position[0],player.position[1],
				new Drawable(swirly)
			);
			mover.tags[2]=(short)30;
			mover.layer=10;
			mover.listener=this;
			
			playField.addChild(mover);
			return;
		}
		
		case 19:
			frozen=false;
			checkClear();
			break;
		case 21:
			// The bullet has ended, so keyPressed may fire again.
			bulletInFlight=false;
			return;
		case 29:
			player.setStyle(0);
			return;

		default:
			super.onFocus(actor);
			return;
		}
		effectQueue.removeElement(actor);
	}
	
	public final boolean canSelect(final Actor target){
		// Dispatches updates by tag; every case here returns true except a route fill that has
		// just finished.
		switch(target.tags[2]){
		case 13:
			switch(state){
				case 4:
					// The codes match the MIDP Canvas game actions: 2 LEFT, 1 UP, 5 RIGHT, 6 DOWN;
					// with no key pressed the last facing stays.
					if(((Display)owner).isPressed(2)){
						facing=0;
					}
					else if(((Display)owner).isPressed(1)){
						facing=1;
					}
					else if(((Display)owner).isPressed(5)){
						facing=2;
					}
					else if(((Display)owner).isPressed(6)){
						facing=3;
					}
					
					// player.fire is called on every call in the facing direction whenever the
					// player can move that way.
					switch(facing){
					case 0:
						if(player.canMove(2)){
							player.fire(shotSpeed,2);
						}
						break;
					case 1:
						if(player.canMove(4)){
							player.fire(shotSpeed,4);
						}
						break;
					case 2:
						if(player.canMove(8)){
							player.fire(shotSpeed,8);
						}
						break;
					case 3:
						if(player.canMove(16)){
							player.fire(shotSpeed,16);
						}
						break;
					default:
						break;
					}
					player.update();
					updateCursor();
					return true;
				default:
					return true;
			}
		case 14:
		{
			// traces the square a little further each frame
			int[] tag=(int[])target.data;
		
			// Indices follow the array built in onEvent(Vector): 0 and 1 hold the square's left
			// and right x, 2 and 3 its centre, 4 the step counter, 5 and 6 its top and bottom y, 7
			// the colour counter, and 8 to 11 the clip.
			final int left=tag[0];
			final int top=tag[1];
			final int right=tag[2];
			final int bottom=tag[3];
			final int boundary=tag[4];
			final int quartile=tag[5];
			final int midpoint=tag[6];
			final int radius=tag[7];
			final int offsetX=tag[8];
			final int offsetY=tag[9];
			final int vtSpan=tag[10];
			final int hzSpan=tag[11];
			
			mazePaint.setClip(offsetX,offsetY,vtSpan,hzSpan);
			// The step grows by 2 per call, so the colour switches between rows radius and
			// radius-1 on each call.
			if(boundary%4==0){
				mazePaint.setColor(colorTable[radius][0],colorTable[radius][1],colorTable[radius][2]);
			}else{
				mazePaint.setColor(colorTable[radius-1][0],colorTable[radius-1][1],colorTable[radius-1][2]);
			}
			
			// Rectangle reaching boundary pixels out from the centre but never closer to the edge
			// than the padding; e.g. centre 38 and left edge 20: step 10 gives x 28 and width 20,
			// step 16 gives x 23 and width 30.
			int borderX1=(right-boundary)>(left+effectPadding)?(right-boundary):(left+effectPadding+1);
			int borderY1=(bottom-boundary)>(quartile+effectPadding)?(bottom-boundary):(quartile+effectPadding+1);
			int borderX2=(right-borderX1)<<1;
			int borderY2=(bottom-borderY1)<<1;
			
			tag[4]+=2;
			// Finishes once the step has passed both half-extents, e.g. centre 38 and left edge 20
			// need the step to reach 20 horizontally.
			if((bottom-tag[4])<quartile&&(right-tag[4])<left){
				// finished: draw the frame of the square
				mazePaint.setClip(0,0,mazeBuffer.getWidth(),mazeBuffer.getHeight());
				mazePaint.setColor(borderColor[0],borderColor[1],borderColor[2]);
				// Outer frame in borderColor along the inset edges, then a shadow frame one pixel
				// inside it.
				mazePaint.drawRect(left,quartile,top-left,midpoint-quartile);
				
				mazePaint.setColor(shadowColor[0],shadowColor[1],shadowColor[2]);
				mazePaint.drawRect(left+1,quartile+1,top-left-2,midpoint-quartile-2);
				return false;
			}
			mazePaint.drawRect(borderX1,borderY1,borderX2,borderY2);
			break;
		}
		case 18:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 28:
			((Walker)target).update();
			break;
		
		default:
			return super.canSelect(target);
		}
		return true;
	}
	
	public final void onEvent(final Actor m,final int code){
		// Events posted with postEvent arrive here, chosen by the actor's tag and the code.
		switch(m.tags[2]){
		case 13:
			switch(code){
				// Code 4 arrives 240 after a scatter: scattered enemies begin flashing, and code 5
				// is posted 72 later to end the scatter.
				case 4:
				{
					player.postEvent(72,(byte)5);
					Enumeration e=enemies.elements();
					while(e.hasMoreElements()){
						Actor en=(Actor)e.nextElement();
						if(en.tags[2]!=28&&en.hasFlag(512)){
							en.setSprite(flashEffect);
						}
					}
					break;
				}
				case 5:
				{
					// The scatter is over: catches score from 100 again, and the enemies get their
					// normal sprite back.
					chainScore=100;
					pauseInput=false;
					Enumeration e=enemies.elements();
					while(e.hasMoreElements()){
						Actor en=(Actor)e.nextElement();
						if(en.tags[2]!=28){
							en.setSprite(enemySprite);
							en.setFlag(512,false);
						}
					}
					break;
				}
				default:
					break;
			}
			return;
		// Spawner cycle: code 1 stops the animation and posts 2; code 2 posts 3 and releases
		// something; code 3 restarts the animation and posts 1 after fireDelay, or after slowDelay
		// when maxActive enemies are out.
		case 17:
			switch(code){
				case 1:
					m.animation.stop();
					m.postEvent(24,(byte)2);
					return;
				case 2:
					m.postEvent(24,(byte)3);
					// At the enemy cap a pickup is tried instead, unless idle enemies exist and
					// Display.nextInt(3) is below 2, in which case an idle enemy is reused beyond
					// the cap.
					if(
						activeEnemies>=maxActive
					 	&&
						(
						idleEnemies.size()<=0
						||
						Display.nextInt(3)>=2)
					){
						int x=m.position[0];
						int y=m.position[1];
						
						if(pickups.size()<=0){
							Walker pickup=null;

							// Order of choice: a fleeSpeed tag 26 walker once idleTicks passes
							// 1440 with both caps full; from level 3 on, a tag 25 walker one time
							// in three; a wanderer while bullets are under 5; then turrets,
							// wanderers and chasers by the room left, e.g. 3 in 6 turret, 2 in 6
							// wanderer and 1 in 6 chaser when both caps have room.
							if(idleTicks>1440&&turretCount>=maxTurrets&&wandererCount>=maxWanderers){
								pickup=new Walker(x,y,bossSprite,this);
								pickup.tags[2]=(short)26;
								pickup.speed=fleeSpeed;	
							}
							else if(level>=3&&Display.nextInt(3)==0){
								pickup=new Walker(x,y,pickupSprite,this);
								pickup.tags[2]=(short)25;
								pickup.speed=walkSpeed;	
							}
							else if(bullets<5&&wandererCount<maxWanderers){
								pickup=spawnWanderer(x,y);
							}
							else if(turretCount<maxTurrets&&wandererCount<maxWanderers){
								int choice=Display.nextInt(6);
								if(choice<3)pickup=spawnTurret(x,y);
								else if(choice <5)pickup=spawnWanderer(x,y);
								else pickup=spawnChaser(x,y);
							}
							else if(turretCount<maxTurrets){
								int choice=Display.nextInt(3);
								if(choice <2)pickup=spawnTurret(x,y);
								else
									pickup=spawnChaser(x,y);
							}
							else if(wandererCount<maxWanderers){
								int choice=Display.nextInt(3);
								if(choice <2)pickup=spawnWanderer(x,y);
								else
									pickup=spawnChaser(x,y);
							}

							// A chaser when no rule applied.
							if(pickup==null){
								pickup=spawnChaser(x,y);
							}
							pickup.layer=90;
							pickup.dir=4;
							// Code 6 after 480 starts the expiry of tags 22 to 24; onEvent has no
							// such case for tags 25 and 26.
							pickup.postEvent(480,(byte)6);
							pickup.listener=this;
							playField.addChild(pickup);
							pickups.addElement(pickup);
						}
						return;
					}
					
					int x=m.position[0];
					int y=m.position[1];
					// Counted before the enemy is either reused or created.
					activeEnemies++;
					// reuse an idle enemy when there is one
					if(idleEnemies.size()>0){
						// A reused enemy keeps the speed and chase chance it was created with.
						final Walker quicksilver=(Walker)idleEnemies.elementAt(0);
						idleEnemies.removeElement(quicksilver);
						quicksilver.dir=4;
						quicksilver.moveTo(x,y);
						quicksilver.listener=this;
						quicksilver.activate();
						enemies.addElement(quicksilver);
						return;
					}
					Walker quicksilver=new Walker(x,y,enemySprite,this);
					quicksilver.dir=4;
					quicksilver.speed=baseSpeed;
					quicksilver.burst=enemyBurst;
					quicksilver.layer=90;
					quicksilver.tags[2]=(short)18;
					quicksilver.listener=this;
					playField.addChild(quicksilver);
					enemies.addElement(quicksilver);
					// E.g. from moveSpeed 1.34 the first three new enemies get speeds 1.34, 1.26
					// and 1.18, and chase chances 40, 45 and 50 at spawnRate 40.
					baseSpeed-=speedDecay;
					enemyBurst+=5;
					return;
				case 3:
					m.animation.setFrame(0);
					m.animation.play();
					if(activeEnemies<maxActive){
						m.postEvent(fireDelay,(byte)1);
						return;
					}
					m.postEvent(slowDelay,(byte)1);
					return;
				default:
					super.onEvent(m,code);
					return;
			}
		case 22:
		case 23:
		case 24:
			switch(code){
				case 6:
					// Style 1 for the last 120 before code 7 removes the pickup.
					m.setStyle(1);
					m.postEvent(120,(byte)7);
					return;
				case 7:
					killPickup(m,false);
					pickups.removeElement(m);
					break;
				default:
					break;
			}
			return;
		default:
			break;
		}
	}
	
	public final boolean canLeave(final Actor m){
		// Handles contact by tag; a touch needs the two actors to share an x or a y position as
		// well as collide, and cases that break out of the switch reach loseLife at the end.
		switch(m.tags[2]){
			case 18:
				switch(state){
					case 4:
						if(m.position[0]!=player.position[0]&&m.position[1]!=player.position[1]||!m.collides(player)){
							return true;
						}
						// Flag 512 marks a scattered enemy: touching one sends it fleeing and
						// scores chainScore, which then grows by 100 (100, 200, 300 ...).
						if(m.hasFlag(512)){
							spawnDebris(m.position[0],m.position[1],pathDirsC,spinColorA,spinColorB,12,3);
							flee((Walker)m);
							m.setSprite(fleeSprite);
							addScore(chainScore);
							spawnEffect(m.position[0],m.position[1],chainScore);
							chainScore+=100;
							return true;
						}
						loseLife();
						return true;
					default:
						return true;
				}
			case 21:
			{
				// bullet
				final Actor bullet=m;
				// Only the first non-fleeing enemy the bullet hits on this call is taken.
				Actor hit=null;
				Enumeration e=enemies.elements();
				while(e.hasMoreElements()){
					if((hit=(Actor)e.nextElement()).getType()==28){
						hit=null;
						continue;
					}
					if(!hit.collides(bullet)){
						hit=null;
						continue;
					}
					activeEnemies--;
					hit.deactivate();
					hit.listener=null;
					
					PathMotion burst=new PathMotion(pathDirsB);
					burst.setTint(spinColorB);
					burst.setSteps(3);
					burst.setAltTint(shadowColor);
					burst.setTint(shadowColor,48);
					burst.setTiming(Clock.UNIT,Long.MAX_VALUE,Clock.UNIT/5L);
					burst.setDrift(0,0,2);
					burst.setRotation(Display.nextInt(360));
					burst.setSpin(Clock.UNIT,Clock.UNIT/4L);
					queueEffect(new Actor(hit.position[0],hit.position[1],new Drawable(burst)));
					
					hit.setSprite(enemySprite);
					hit.setFlag(512,false);
					// Each hit by the same bullet is worth 100 more than the last, because the
					// value is stored on the bullet.
					int points=((Integer)bullet.data).intValue();
					addScore(points);
					spawnEffect(hit.position[0],hit.position[1],points);
					bullet.data=new Integer(points+100);
					break;
				}
				// The enemy moves to idle after the enumeration has ended, and a random spawner
				// gets code 1 after fireDelay.
				if(hit!=null){
					enemies.removeElement(hit);
					idleEnemies.addElement(hit);
					((Actor)spawners.elementAt(Display.nextInt(spawners.size()))).postEvent(fireDelay,(byte)1);
				}
				
				e=pickups.elements();
				Actor struck=null;
				while(e.hasMoreElements()){
					// The first pickup hit is removed: tag 25 goes to explodeEnemy, which costs a
					// life, and tag 26 is killed with its points.
					if(!(struck=(Actor)e.nextElement()).collides(bullet)){
						struck=null;
						continue;
					}
					struck.kill();
					switch(struck.getType()){
						case 22:
							killPickup(struck,false);
							break;
						case 23:
							killPickup(struck,false);
							break;
						case 24:
							killPickup(struck,false);
							break;
						case 25:
							explodeEnemy(struck);
							break;
						case 26:
							killPickup(struck,true);
							break;
						default:
							break;
					}
					break;
				}
				if(struck!=null){
					pickups.removeElement(struck);
				}
				return true;
			}
			case 22:
				// Touching a tag 22 walker gives five bullets.
				if(state==4&&(m.position[0]==player.position[0]||m.position[1]==player.position[1])&&m.collides(player)){
					m.kill();
					pickups.removeElement(m);
					bullets+=5;
					setBullets(bullets);
					spawnGhost(m.position[0],m.position[1],pathDirsA,wandererColor);
					spawnBurst(m.position[0],m.position[1],5);
				}
				return true;
			// Touching a tag 23 walker gives 250 and scatters the enemies.
			case 23:
				if(state==4&&(m.position[0]==player.position[0]||m.position[1]==player.position[1])&&m.collides(player)){
					m.kill();
					pickups.removeElement(m);
					addScore(250);
					spawnGhost(m.position[0],m.position[1],pathDirsA,chaserColor);
					scatterEnemies();
				}	
				return true;
			case 24:
				if(state==4&&(m.position[0]==player.position[0]||m.position[1]==player.position[1])&&m.collides(player)){
					m.kill();
					pickups.removeElement(m);
					addScore(250);
					spawnGhost(m.position[0],m.position[1],pathDirsA,turretColor);
					spawnEffect(m.position[0],m.position[1],250);
				}
				return true;
			case 25:
				// Away from the player, a tag 25 walker absorbs the enemies it touches for 600
				// each and sends them idle; touching the player removes it and then reaches
				// loseLife.
				if(state==4){
					if(m.position[0]!=player.position[0]&&m.position[1]!=player.position[1]||!m.collides(player)){
						Enumeration e=enemies.elements();
						while(e.hasMoreElements()){
							Actor en=(Actor)e.nextElement();
							if(en.getType()!=28
								&&((m.position[0]==en.position[0]||m.position[1]==en.position[1])&&m.collides(en))){
								m.kill();
								pickups.removeElement(m);
								spawnGhost(m.position[0],m.position[1],pathDirsA,bossColor);
								spawnDebris(en.position[0],en.position[1],pathDirsC,spinColorA,spinColorB,12,3);
								en.deactivate();
								en.listener=null;
								activeEnemies--;
								en.setSprite(enemySprite);
								en.setFlag(512,false);
								idleEnemies.addElement(en);
								addScore(600);
								spawnEffect(en.position[0],en.position[1],600);
								((Actor)spawners.elementAt(Display.nextInt(spawners.size()))).postEvent(fireDelay/2,(byte)1);
							}
						}
						// Idle enemies are taken out of enemies after the loop, because removing
						// them while that Vector is being enumerated would disturb the
						// enumeration.
						e=idleEnemies.elements();
						while(e.hasMoreElements()){
							enemies.removeElement(e.nextElement());
						}
						// Then the first pickup it touches is killed for 1000 (tag 25), 750 (tag
						// 26) or 500 points.
						Actor other=null;
						e=pickups.elements();
						while(e.hasMoreElements()){
							other=(Actor)e.nextElement();
							if(m.position[0]!=other.position[0]&&m.position[1]!=other.position[1]||!m.collides(other)){
								other=null;
								continue;
							}
							killPickup(other,false);
							int points;
							switch(other.getType()){
								case 25:
									points=1000;
									break;
								case 26:
									points=750;
									break;
								default:
									points=500;
									break;
							}
							addScore(points);
							spawnEffect(other.position[0],other.position[1],points);
							break;
						}
						if(other!=null){
							pickups.removeElement(other);
						}
						return true;
					}
					m.kill();
					pickups.removeElement(m);
					spawnGhost(m.position[0],m.position[1],pathDirsA,bossColor);
					break;
				}
				return true;
			case 26:
				// Touching a tag 26 walker costs a life.
				if(state==4&&(m.position[0]==player.position[0]||m.position[1]==player.position[1])&&m.collides(player)){
					break;
				}
				return true;
			case 28:
			{
				// a fleeing enemy that reaches a spawn point becomes idle
				int[] bounds=m.getBounds();
				Enumeration e=spawners.elements();
				while(e.hasMoreElements()){
					Actor spawner=(Actor)e.nextElement();
					if(Display.rectOverlap(bounds,spawner.getBounds())){
						// During play the enemy is restored, retagged 18 and parked idle, and that
						// spawner gets code 1; after a death it is only removed from both lists,
						// and false is returned.
						switch(state){
							case 4:
								((Walker)m).restoreSpeed();
								m.setType((short)18);
								m.deactivate();
								m.listener=null;
								activeEnemies--;
								m.setSprite(enemySprite);
								m.setFlag(512,false);
								enemies.removeElement(m);
								idleEnemies.addElement(m);
								spawner.postEvent(fireDelay,(byte)1);
								return true;
							default:
								enemies.removeElement(m);
								pickups.removeElement(m);
								checkClear();
								return false;
						}
					}
				}
				return true;
			}
			default:
				return true;
		}
		loseLife();
		return true;
	}
	
	/**
	 * Starts a scatter: pauseInput is set, code 4 is posted to the player after 240, and every
	 * non-fleeing enemy is marked 512 and turned away from the player, with an open vertical
	 * choice overriding the horizontal one.
	 */
	private final void scatterEnemies(){
		pauseInput=true;
		player.postEvent(240,(byte)4);
		Enumeration e=enemies.elements();
		while(e.hasMoreElements()){
			Walker en=(Walker)e.nextElement();
			if(en.tags[2]!=28){
				en.setSprite(disperseEffect);
				en.setFlag(512,true);
				int dx=player.position[0]-en.position[0];
				int dy=player.position[1]-en.position[1];
				if(dx>0&&en.canMove(2))
					en.dir=2;
				else if(dx<0&&en.canMove(8))
					en.dir=8;
				if(dy>0&&en.canMove(4)){
					en.dir=4;
					continue;
				}
				if(dy<0&&en.canMove(16))
					en.dir=16;
			}
		}
	}
	
	/**
	 * A tag 25 walker hit by a bullet: 500 points, every enemy and pickup is cleared for points,
	 * then a life is lost.
	 */
	private final void explodeEnemy(Actor m){
		m.kill();
		pickups.removeElement(m);
		spawnGhost(m.position[0],m.position[1],pathDirsA,bossColor);
		addScore(500);
		spawnEffect(m.position[0],m.position[1],500);
		clearEnemies();
		loseLife();
	}
	
	/**
	 * Each enemy gives 100 points; pickups are killed with quiet set, which makes tags 25 and 26
	 * score 500 and 250.
	 */
	private final void clearEnemies(){
		Enumeration e=enemies.elements();
		while(e.hasMoreElements()){
			Actor en=(Actor)e.nextElement();
			spawnDebris(en.position[0],en.position[1],pathDirsC,spinColorA,spinColorB,12,3);
			en.listener=null;
			en.kill();
			activeEnemies--;
			addScore(100);
			spawnEffect(en.position[0],en.position[1],100);
		}
		enemies.removeAllElements();
		e=pickups.elements();
		while(e.hasMoreElements()){
			killPickup((Actor)e.nextElement(),true);
		}
	}
	
	/**
	 * Kills the pickup, leaves an outline in its colour and keeps the counters in step: tag 22
	 * lowers wandererCount and tag 23 lowers turretCount.
	 */
	private final void killPickup(final Actor pickup,boolean quiet){
		pickup.kill();
		switch(pickup.tags[2]){
			case 22:
				spawnGhost(pickup.position[0],pickup.position[1],pathDirsA,wandererColor);
				wandererCount--;
				return;
			case 23:
				spawnGhost(pickup.position[0],pickup.position[1],pathDirsA,chaserColor);
				turretCount--;
				break;
			case 24:
				spawnGhost(pickup.position[0],pickup.position[1],pathDirsA,turretColor);
				return;
			case 25:
				spawnGhost(pickup.position[0],pickup.position[1],pathDirsA,bossColor);
				if(quiet){
					addScore(500);
					spawnEffect(pickup.position[0],pickup.position[1],500);
					return;
				}
				break;
			case 26:
				spawnGhost(pickup.position[0],pickup.position[1],pathDirsA,flagColor);
				if(quiet){
					addScore(250);
					spawnEffect(pickup.position[0],pickup.position[1],250);
					return;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Keeps at most maxEffectStack effects by killing the oldest; tag 4 lets onFocus remove each
	 * one from the queue when it ends.
	 */
	private void queueEffect(Actor as){
		if(effectQueue.size()==maxEffectStack){
			Actor firstSprite=(Actor)effectQueue.elementAt(0);
			firstSprite.kill();
			effectQueue.removeElementAt(0);
		}
		as.tags[2]=(short)4;
		as.listener=this;
		as.layer=10;
		effectQueue.addElement(as);
		playField.addChild(as);
	}
	
	/**
	 * Fading outline tinted a, moving to shadowColor over a count of 18.
	 */
	private Actor spawnGhost(int x,int y,long[][] outline,int[] a){
		PathMotion motion=new PathMotion(outline);
		motion.setTint(a);
		motion.setSteps(3);
		motion.setAltTint(shadowColor);
		int b=18;
		motion.setTint(shadowColor,b);
		motion.setTiming(Clock.UNIT,Long.MAX_VALUE,Clock.UNIT/2L);

		Actor e=new Actor(x,y,new Drawable(motion));
		queueEffect(e);
		return e;
	}
	
	/**
	 * Outline swirl from the start colour to the end colour in ticks steps; colors is passed to
	 * setTint as its count.
	 */
	private final Actor spawnDebris(int x,int y,long[][] outline,int[] start,int[] end,int colors,int ticks){
		PathMotion swirl=PathMotion.of(outline);
		swirl.setTint(start);
		swirl.setSteps(ticks);
		swirl.setAltTint(end);
		int b=colors;
		swirl.setTint(end,b);
		swirl.setTiming(Clock.UNIT,Long.MAX_VALUE,Clock.UNIT/3L);

		final Actor e=new Actor(x,y,new Drawable(swirl));
		queueEffect(e);
		return e;
	}
	
	// an extra life every 5000 points
	private void addScore(int points){
		int lastScore=score;
		score+=points;
		// Compares the number of whole 5000s before and after, so 4950 + 100 = 5050 gives one
		// life; an award that crosses two boundaries at once still gives only one.
		if((score/5000)>(lastScore/5000)){
			lives++;
			setLives(lives);
			this.spawnBurst(player.position[0],player.position[1],1);
		}
		setItemValue(owner.getProperty("M_SCORE"),score);
	}
	
	private void setLives(int remaining){
		lives=remaining;
		setItemValue("lives",lives);
	}
	
	private void setBullets(int remaining){
		bullets=remaining;
		setItemValue("bullets",bullets);
	}
	
	public final Area createRoot(){
		return new Item(OFFSET_X,getBounds()[1]-12,screenBounds[2],screenBounds[3]);
	}
	
	/**
	 * Drops the sheet so getMazeImage loads it again, and clears the backdrop.
	 */
	public final void onShow(){
		mazeImage=null;
		if(backdrop!=null)
			backdrop.clear();
	}
	
	public final void onHide(){
		// When no start dialog is shown, a new game begins.
		if(!showStartDialog())
			onBack();
	}
	
	/**
	 * New game: three lives, five bullets, level 0 at the first level's pace.
	 */
	public final void onBack(){
		createOverlay();
		level=0;
		score=0;
		resetPace();
		setLives(3);
		setBullets(5);
		startLevel();
		buildScene();
		showLevelText();
		onPause();
	}
	
	/**
	 * Reads the four saved ints, keeps none of them, and closes the stream.
	 */
	public final void readState(DataInputStream data) throws IOException{
		data.readInt();
		data.readInt();
		data.readInt();
		data.readInt();
		data.close();
	}

	/**
	 * Showing the overlay saves progress and stops the battle music; hiding it resets the bar and
	 * restarts the music through onPause.
	 */
	public final void setOverlayVisible(boolean visible){
		super.setOverlayVisible(visible);
		if(visible){
			try{
				saveProgress();
			}catch(Exception ignore){ }

			Display.sound.stop(battleSoundId);
			soundStarted=false;
			return;
		}
		resetBar();
		onPause();
	}
	
	public final boolean updateOther(){
		// idleTicks counts only during play (state 4).
		if(state==4){
			idleTicks++;
		}
		return true;
	}

	public final void keyPressed(int keyCode){
		// In state 1 any key removes the arrows and starts play; in state 4 game action 8, FIRE in
		// MIDP Canvas, launches a bullet when one is left and none is in flight.
		int gameKey=((Display)owner).getGameAction(keyCode);

		switch(state){
		case 1:
			startPanel.kill();
			playerCursor.activate();
			resumeEnemies();
			return;
		case 4:
			// fire
			if(gameKey==8&&bullets>0&&!bulletInFlight){
				bullets--;
				setBullets(bullets);
				bulletInFlight=true;
				Actor bullet=new Actor(player.position[0],player.position[1],ammoSprite);
				bullet.tags[2]=(short)21;
				bullet.layer=97;
				int[] bounds=playField.getBounds();
				// The bullet's bounds span the play field.
				bullet.setBounds(bounds[0],bounds[1],bounds[0]+bounds[2],bounds[1]+bounds[3]);
				bullet.setFlags(19);
				if(bullet.extra==null){
					bullet.extra=new int[4];
				}
				bullet.extra[0]=19;
				bullet.listener=this;
				bullet.data=new Integer(100);
				playField.addChild(bullet);
				Decoration deco=null;
				// Decoration type 16 is used for up and down and 15 for left and right, with value
				// 3 set to -6 or 6; no facing yet counts as up.
				switch(facing){
				case -1:
				case 1:
					deco=new Decoration(bullet,16);
					deco.setValue(3,-6);
					break;
				case 0:
					deco=new Decoration(bullet,15);
					deco.setValue(3,-6);
					break;
				case 2:
					deco=new Decoration(bullet,15);
					deco.setValue(3,6);
					break;
				case 3:
					deco=new Decoration(bullet,16);
					deco.setValue(3,6);
					break;
				default:
					break;
				}
				deco.setValue(10220222,127);
				bullet.setMotion(deco);
			}
			return;
		default:
			break;
		}
	}
	
	public final void initLayout(){
		// Loads the battle sound once per layout when sound is enabled.
		if(soundEnabled)
			battleSoundId=owner.loadSound("battle");
	}

	public final int getSlotCount(){
		// Reports the score.
		return score;
	}
	
	public final void onPause(){
		// Starts the battle music only once; setOverlayVisible clears the flag when the overlay is
		// shown.
		if(!soundStarted&&state!=23010805){
			Display2.playMusic(battleSoundId,0);
			soundStarted=true;
		}
	}
	
	public final boolean isReady(){
		// Shows the quit dialog and reports false.
		showQuitDialog();
		return false;
	}
}
