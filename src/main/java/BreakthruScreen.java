import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Breakthru game screen. We manage the entire GUI and gameplay loop entirely 
 * from within this Screen.
 */
public final class BreakthruScreen extends GameMenu {
	/** Never read */
	private boolean pendingSave=false;

	
	/* Determines whether or not we load Audio from the Device */
	private static boolean logAudio=true;
	
	/* Whether the music has been started */			
	private boolean musicStarted=false;
	
	/* The id of the loaded music */
	private static int soundClipId;
			
	/** The score keeps track of how many points the player has scored, lives how many balls are left */
	private int score, lives;
	
	/** Colors of the effects */
	private static int BRICK0_COLOR[] = new int[] { 255, 255, 0 }, BRICK1_COLOR[] = new int[] { 230, 0, 0 }, BRICK2_COLOR[] = new int[] { 207, 0, 230 }, BRICK3_COLOR[] = new int[] { 22, 230, 0 }, BRICK4_COLOR[] = new int[] { 230, 109, 0 },
		TOP_COLOR[]=Paddle.gradientStart, BOTTOM_COLOR[]=Paddle.gradientEnd, SHADOW_COLOR[] = new int[] { 55, 55, 86 }, brickColors[][]= new int[][]  {
			new int[]{
					1,169,200
			},
			new int[]{
					158,133,172
			},
			new int[]{
					214,214,214
			}
		};
	
	/** The cells of the brick breaking animations */
	private static int BREAK_X=0, BREAK_Y=0, BREAK_W=16, BREAK_H=16;
	
	/** The brick cells */
	public static final int BRICK_X=0;
	/**
	 * The bricks start at y=16, below the 16 px break animation row.
	 */
	public static final int BRICK_Y=BREAK_H;
	public static final int BRICK_WIDTH=12;
	public static final int BRICK_HEIGHT=12;
	
	/** The crumbling brick animation */
	private static int CRUMBLE_X=BRICK_WIDTH*3, CRUMBLE_Y=BRICK_Y, CRUMBLE_W=BRICK_WIDTH, CRUMBLE_H=BRICK_HEIGHT;
	
	/** The paddle segments */
	private static int PADDLE_X=0;
	/**
	 * The paddle row is at y=16+12=28. The digits start at x=6<<2=24, right after the four paddle
	 * frames.
	 */
	private static int PADDLE_Y=BRICK_Y+BRICK_HEIGHT;
	public static final int PADDLE_W=6;
	public static final int PADDLE_H=6;
	
	/** The score digits */
	private static int DIGITS_X=PADDLE_W<<2;
	private static int DIGITS_Y=PADDLE_Y;
	private static int DIGIT_W=6;
	private static int DIGIT_H=7;
	
	/** The multiplier sign shown next to a combo */
	private static int TIMES_X=DIGITS_X+DIGIT_W*10;
	/**
	 * TIMES_X is 24+6*10=84, right after the ten digit frames. The life icon follows at x=90.
	 */
	private static int TIMES_Y=DIGITS_Y;
	private static int TIMES_W=DIGIT_W;
	private static int TIMES_H=DIGIT_H;
	
	/** The extra life icon */
	private static int LIFE_ICON_X=TIMES_X+TIMES_W;
	private static int LIFE_ICON_Y=TIMES_Y;
	private static int LIFE_ICON_W=7;
	private static int LIFE_ICON_H=TIMES_H;
	
	/** The ball */
	private static int BALL_X=0;
	/**
	 * The ball row is at y=28+7=35. The bonus cells in it are two ball widths apart, at x=16, 32,
	 * 48, 64 and 80.
	 */
	private static int BALL_Y=TIMES_Y+DIGIT_H;
	private static int BALL_W=8;
	private static int BALL_H=8;
	
	/** The points bonus */
	public static final int POINTS_BONUS_X=BALL_W<<1, POINTS_BONUS_Y=BALL_Y, POINTS_BONUS_W=BALL_W, POINTS_BONUS_H=BALL_H;
	
	/** The bonus ball */
	public static final int BONUS_BALL_X=POINTS_BONUS_X+(POINTS_BONUS_W<<1), BONUS_BALL_Y=BALL_Y, BONUS_BALL_W=BALL_W, BONUS_BALL_H=BALL_H;
	
	/** The expand bonus */
	public static final int EXPAND_X=BONUS_BALL_X+(BONUS_BALL_W<<1), EXPAND_Y=BALL_Y, EXPAND_W=BALL_W, EXPAND_H=BALL_H;
	
	/** A bonus cell that is loaded but never shown */
	public static final int SPARE_BONUS_X=EXPAND_X+(EXPAND_W<<1), SPARE_BONUS_Y=BALL_Y, SPARE_BONUS_W=BALL_W, SPARE_BONUS_H=BALL_H;
	
	/** The mystery bonus */
	public static final int MYSTERY_X=SPARE_BONUS_X+(SPARE_BONUS_W<<1), MYSTERY_Y=BALL_Y, MYSTERY_W=BALL_W, MYSTERY_H=BALL_H;
	
	/** The vertical link between two bricks */
	private static int V_LINK_X=0;
	/**
	 * The links and the explosion share the row at y=43. The explosion starts at x=8, and the
	 * steel brick row follows at y=49.
	 */
	private static int V_LINK_Y=BALL_Y+BALL_H;
	private static int V_LINK_W=2;
	private static int V_LINK_H=5;
	
	/** The horizontal link between two bricks */
	public static final int H_LINK_X=V_LINK_W, H_LINK_Y=V_LINK_Y, H_LINK_W=4, H_LINK_H=2;
	
	/** The paddle explosion */
	private static int EXPLODE_X=BALL_W;
	private static int EXPLODE_Y=MYSTERY_Y+MYSTERY_H;
	private static int EXPLODE_W=PADDLE_W;
	private static int EXPLODE_H=PADDLE_H;
	
	/** The steel brick */
	public static final int STEEL_X=0, STEEL_Y=EXPLODE_Y+EXPLODE_H, STEEL_W=BRICK_WIDTH, STEEL_H=BRICK_HEIGHT;
	
	/** The flash shown when a steel brick is hit */
	private static int STEEL_HIT_X=EXPLODE_X+(EXPLODE_W<<2);
	private static int STEEL_HIT_Y=POINTS_BONUS_Y+POINTS_BONUS_H;
	private static int STEEL_HIT_W=BREAK_W;
	private static int STEEL_HIT_H=BREAK_H;
	
	/** The caught bonus ball */
	private static int EXTRA_BALL_X=0+BALL_W;
	/**
	 * The caught bonus ball is the second cell of the ball row, at x=8.
	 */
	private static int EXTRA_BALL_Y=BALL_Y;
	private static int EXTRA_BALL_W=BALL_W;
	private static int EXTRA_BALL_H=BALL_H;
	
	public static final int PANEL_X=60, PANEL_Y=59, PANEL_W=36, PANEL_H=11;
	
	/** Starting point of the first brick */
	private static int GRID_TOP=6, GRID_LEFT=18;
	
	/** The gap between each brick */
	private static int BRICK_GAP_X=4;
	
	/** # of columns and rows of the field */
	private static int BRICK_COLUMN=9;
	public static final int BRICK_ROW=9;
	
	private static int GLOW_STEP=1;
	
	/** The factor by which a glow shrinks on every update */
	private static long GLOW_SHRINK=FixedMath.parse("0.7");
	
	public static final long PADDLE_BOUNCE_OFFSET=FixedMath.toFixed(24L);
	
	/** The speed of a ball after it hit a steel brick */
	public static final long SPEED_HIGH=FixedMath.parse("8.5");
	
	public static final long PADDLE_FRICTION=FixedMath.parse("0.67");
	
	public static final long PADDLE_ACCELERATION=FixedMath.parse("1.32");
	
	public static final long MAX_SPEED=FixedMath.parse("7");
	
	public static final long PADDLE_MAX_SPEED=FixedMath.toFixed(7L);
	
	public static final long ACCELLERATION=FixedMath.parse("0.17"), ACCELLERATION_STEP=FixedMath.parse("0.013");
	
	/** A paddle shorter than EXPAND_LIMIT may get an expand bonus */
	public static final int FADE=24, PADDLE_START_WIDTH=24, PADDLE_WIDTH_STEP=4, EXPAND_LIMIT=48, PADDLE_MIN_WIDTH=6;
	
	/** Our main sprite sheet*/
	private Image mainImage;
	
	/** This is our frame buffer*/
	private Image offscreen;
	
	/** The Background*/
	private Image backgroundImage;
	
	private Graphics gc;
	
	/** Point lists of the vector effects*/
	private long[][] TOP_TRAJECTORY, LEFT_TRAJECTORY, BOTTOM_TRAJECTORY, RIGHT_TRAJECTORY, GEM_TRAJECTORY, EX_TRAJECTORY;
	
	/** Background View*/
	private Drawable bmImage;
	
	private Drawable paddleSprite, tileSprite, breakSprites[], crumbleSprite, offscreenSprite, digitSprite, timesSprite, glideSprite, hLinkSprite, vLinkSprite, pointsSprite, bonusBallSprite, expandBonusSprite, mysterySprite, explodeSprite, tileActor, steelHitSprite, lifeSprite, extraBallSprite;
	
	/** The background actor, the horizontal and vertical links and the stand-in for empty cells*/
	private Actor GaugeLabel, GaugeBar, selectionActor, paddle;
	
	/**
	 * HUD holds the paddle at index 0. columns holds one Vector of Walls per row. messages holds
	 * at most three effects.
	 */
	private Vector stripe, HUD, balls, extras, columns, messages;
	
	/**
	 * The grid is indexed [column][row], and null marks an empty cell.
	 */
	private Actor wallArray[][];
		
	/** Bricks that are left and balls that are in play*/
	private int bricksLeft, cannonFired;
	
	private int level;
	
	/** How many points bonuses were caught in a row*/
	private int pointsCombo;
	
	/** True while the level intro is running*/
	boolean levelRunning;
	
	/** When set, the next bonus is an expand bonus*/
	private boolean mysteryPending=false;
	
	/** The pixel bounds of the bricks*/
	private int boundsLeft, boundsRight, boundsTop, boundsBottom;
	
	/** Bounding coordinates of the bricks in fixed point*/
	public long fieldLeft, fieldRight, fieldTop, fieldBottom;
	
	/** Chances of the bonuses that drop from a broken brick*/
	private int pointsChance=100, extraBallChance=70, bonusBallChance=90, expandChance=90, mysteryChance=50, fallbackChance=50;
	
	/** The cell that is checked by the neighbor tests*/
	private int[] neighbor=new int[2];
	
	/** The score popups*/
	private Vector effects=new Vector();
	
	/** Builds a MenuScreen linked to the Screen system*/
	public BreakthruScreen(Display2 midlet){
		super(midlet);
	}
	
/**
 *  Loads our main image
 * */
	private Image loadMainImage(){
		// The sheet is loaded once and then reused. If loading fails, the error is printed and
		// null is returned, and the next call tries again. onShow drops the reference, which
		// forces a reload.
		if(mainImage==null){
			try{
				mainImage=Display.createImage("breakthru.png");
				
			}catch(Exception e){e.printStackTrace();}
			}//Endif we have not loaded our main image
		//Return our mainImage
		return mainImage;
		
	}//End of method
	
	
	/** Initializes our overlay*/
	protected final void createOverlay(){
		super.createOverlay();
		owner.setFrameRate(24);

		stripe=new Vector();
		HUD=new Vector();
		balls=new Vector();
		extras=new Vector();
		columns=new Vector();
		messages=new Vector();
		
		//Prepare our offscreen buffer
		offscreen=Display.createImage(GameMenu.SCREEN_WIDTH ,GameMenu.SCREEN_HEIGHT,0);
			
		//Obtain the graphics
		gc=offscreen.getGraphics();
			
		offscreenSprite=new Drawable(offscreen);
		
		// The background loads first in the same try. If it throws, the sheet is never loaded and
		// the Drawables below get a null image.
		Image mainImage=null;
		
		//We create our bitmap handles
		try{
			backgroundImage=Display.createImage("breakthru_bg.png");
			bmImage=new Drawable(backgroundImage);
			
			//Our main sprite sheet
			mainImage=loadMainImage();
		}catch(Exception e){e.printStackTrace();}
		
		paddleSprite=new Drawable(mainImage, 0, PADDLE_Y, PADDLE_W, PADDLE_H, 4);
		tileSprite=new Drawable(mainImage, 0, BRICK_Y, BRICK_WIDTH, BRICK_HEIGHT, 3);
		tileActor=new Drawable(mainImage, 0, STEEL_Y, STEEL_W, STEEL_H, 1);
		digitSprite=new Drawable(mainImage, DIGITS_X, DIGITS_Y, DIGIT_W, DIGIT_H, 10);
		timesSprite=new Drawable(mainImage, TIMES_X, TIMES_Y, TIMES_W, TIMES_H, 1);
		lifeSprite=new Drawable(mainImage, LIFE_ICON_X, LIFE_ICON_Y, LIFE_ICON_W, LIFE_ICON_H, 1);
		glideSprite=new Drawable(mainImage, 0, BALL_Y, BALL_W, BALL_H, 1);
		extraBallSprite=new Drawable(mainImage, EXTRA_BALL_X, EXTRA_BALL_Y, EXTRA_BALL_W, EXTRA_BALL_H, 1);
		hLinkSprite=new Drawable(mainImage, H_LINK_X, H_LINK_Y, H_LINK_W, H_LINK_H, 1);
		vLinkSprite=new Drawable(mainImage, 0, V_LINK_Y, V_LINK_W, V_LINK_H, 1);
		// The height is passed as the width, which is safe here only because the bonus cells are
		// square (8 by 8).
		pointsSprite=new Drawable(mainImage, POINTS_BONUS_X, POINTS_BONUS_Y, POINTS_BONUS_W, POINTS_BONUS_W, 1);
		bonusBallSprite=new Drawable(mainImage, BONUS_BALL_X, BONUS_BALL_Y, BONUS_BALL_W, BONUS_BALL_W, 1);
		expandBonusSprite=new Drawable(mainImage, EXPAND_X, EXPAND_Y, EXPAND_W, EXPAND_W, 1);
		mysterySprite=new Drawable(mainImage, MYSTERY_X, MYSTERY_Y, MYSTERY_W, MYSTERY_W, 1);
		new Drawable(mainImage, SPARE_BONUS_X, SPARE_BONUS_Y, SPARE_BONUS_W, SPARE_BONUS_W, 1);
		explodeSprite=new Drawable(mainImage, EXPLODE_X, EXPLODE_Y, EXPLODE_W, EXPLODE_W, 4);
		explodeSprite.setFrameDelay(2);
		
		//The brick breaking animations
		breakSprites=new Drawable[3];
		// Each break animation has two 16 px frames, so a stride of BREAK_W<<1 = 32 puts them at
		// x=0, 32 and 64.
		breakSprites[0]=new Drawable(mainImage, 0, 0, BREAK_W, BREAK_H, 2);
		breakSprites[0].setMode(1);
		breakSprites[1]=new Drawable(mainImage, 0+(BREAK_W<<1), 0, BREAK_W, BREAK_H, 2);
		breakSprites[1].setMode(1);
		breakSprites[2]=new Drawable(mainImage, 0+(BREAK_W<<2), 0, BREAK_W, BREAK_H, 2);
		breakSprites[2].setMode(1);
		
		// The flash starts at x=8+24=32, past the four explode frames, in the row at y=43.
		steelHitSprite=new Drawable(mainImage, STEEL_HIT_X, STEEL_HIT_Y, STEEL_HIT_W, STEEL_HIT_H, 2);
		steelHitSprite.setMode(1);
		
		// The crumble frames start at x=36, right after the three 12 px brick frames in the same
		// row, and run to x=95.
		crumbleSprite=new Drawable(mainImage, CRUMBLE_X, CRUMBLE_Y, CRUMBLE_W, CRUMBLE_H, 5);
		crumbleSprite.setFrameDelay(2);
		
		//The background actor shows our frame buffer
		GaugeLabel=new Actor(offscreenSprite);
		this.insertSorted(GaugeLabel, 0);
		GaugeLabel.tags[2]=9;
		GaugeLabel.setTop(0);
		GaugeLabel.position[0]=GameMenu.SCREEN_WIDTH/2;
		
		// GaugeBar is the horizontal link and selectionActor the vertical one. Both are moved from
		// cell to cell as they are drawn.
		GaugeBar=new Actor(hLinkSprite);
		selectionActor=new Actor(vLinkSprite);
		paddle=new Actor(tileSprite);
	
		this.addItem(owner.getProperty("M_SCORE"),7);
		this.addItem(owner.getProperty("M_LIVES"),1);
		
		initTrajectories();
	}//End of method
	
	/***
	 * Lets the paddle move left without limit while key 2 is held
	 * */
	public final int getLeftLimit(){
		HUD.elementAt(0);
		if(((Display) owner).isPressed(2))
			return Integer.MIN_VALUE;
		return 0;
		
	}//End of method
	
	/***
	 * Lets the paddle move right without limit while key 5 is held
	 * */
	public final int getRightLimit(){
		HUD.elementAt(0);
		if(((Display) owner).isPressed(5))
			return Integer.MAX_VALUE;
		return 0;
	}//End of method
		
	/**
	 * This initializes the point lists of all our vector effects up front 
	 * */
	private final void initTrajectories(){
		
		TOP_TRAJECTORY= new long[][]{
				new long[]{
						FixedMath.toFixed(-20L),
						FixedMath.toFixed(-5L)
				}
				,new long[]{
						FixedMath.toFixed(20L),
						FixedMath.toFixed(-5L)
				},
				new long[]{
						FixedMath.toFixed(-15L),
						FixedMath.toFixed(20L)
				},
				new long[]{
						FixedMath.toFixed(0L),
						FixedMath.toFixed(-20L)
				},
				new long[]{
						FixedMath.toFixed(15L),
						FixedMath.toFixed(20L)
				},
				new long[]{
						FixedMath.toFixed(-20L),
						FixedMath.toFixed(-5L)
				}
		};
		GameMenu2.scaleShape(TOP_TRAJECTORY);
		
		LEFT_TRAJECTORY= new long[][]{
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(15L)
					},	
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(15L)
					},		
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-15L)
					}
			};
			GameMenu2.scaleShape(LEFT_TRAJECTORY);
			
			BOTTOM_TRAJECTORY= new long[][]{
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
							FixedMath.toFixed(0L),
							FixedMath.toFixed(-5L)
					},		
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-15L)
					}
			};
			GameMenu2.scaleShape(BOTTOM_TRAJECTORY);
		
			RIGHT_TRAJECTORY=new long[][]{
						new long[]{
								FixedMath.toFixed(-15L),
								FixedMath.toFixed(-5L)
						}
						,new long[]{
								FixedMath.toFixed(-5L),
								FixedMath.toFixed(-15L)
						},
						new long[]{
								FixedMath.toFixed(5L),
								FixedMath.toFixed(-15L)
						},
						new long[]{
								FixedMath.toFixed(15L),
								FixedMath.toFixed(-5L)
						},
						new long[]{
								FixedMath.toFixed(-15L),
								FixedMath.toFixed(5L)
					},
					new long[]{
								FixedMath.toFixed(-5L),
								FixedMath.toFixed(15L)
					},
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(15L)
					},
					new long[]{
							FixedMath.toFixed(15L),
							FixedMath.toFixed(5L)
					},
					new long[]{
							FixedMath.toFixed(-10L),
							FixedMath.toFixed(5L)
					},
					new long[]{
							FixedMath.toFixed(-10L),
							FixedMath.toFixed(-5L)
					},
					new long[]{
							FixedMath.toFixed(10L),
							FixedMath.toFixed(5L)
					},
					new long[]{
							FixedMath.toFixed(10L),
							FixedMath.toFixed(-5L)
					},
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(10L)
					},
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(10L)
					},
					new long[]{
								FixedMath.toFixed(5L),
								FixedMath.toFixed(-10L)
					},
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-10L)
					}
			};
			GameMenu2.scaleShape(RIGHT_TRAJECTORY);	
	
		//The outline of the extra life heart
		GEM_TRAJECTORY= new long[][]{
				new long[]{
						FixedMath.toFixed(0L),
						FixedMath.toFixed(0L)
					},
					new long[]{
							FixedMath.toFixed(-10L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
						FixedMath.toFixed(-20L),
						FixedMath.toFixed(-25L)
					},
				new long[]{
						FixedMath.toFixed(-20L),
						FixedMath.toFixed(-35L)
					},
					new long[]{
							FixedMath.toFixed(-10L),
							FixedMath.toFixed(-40L)
					},
					new long[]{
							FixedMath.toFixed(-5L),
							FixedMath.toFixed(-40L)
						},
					new long[]{
						FixedMath.toFixed(0L),
						FixedMath.toFixed(-30L)
					},	
					new long[]{
							FixedMath.toFixed(5L),
							FixedMath.toFixed(-40L)
					},
					new long[]{
							FixedMath.toFixed(10L),
							FixedMath.toFixed(-40L)
					},
				new long[]{
						FixedMath.toFixed(20L),
						FixedMath.toFixed(-35L)
					},	
				new long[]{
						FixedMath.toFixed(20L),
						FixedMath.toFixed(-25L)
					},
					new long[]{
							FixedMath.toFixed(10L),
							FixedMath.toFixed(-15L)
					},
					new long[]{
							FixedMath.toFixed(0L),
							FixedMath.toFixed(0L)
					}
			};
			GameMenu2.scaleShape(GEM_TRAJECTORY);
	
		EX_TRAJECTORY= new long[][]{
				new long[]{
						FixedMath.toFixed(-9L),
						FixedMath.toFixed(0L)
				}
				,new long[]{
						FixedMath.toFixed(-4L),
						FixedMath.toFixed(-9L)
				},
				new long[]{
						FixedMath.toFixed(-4L),
						FixedMath.toFixed(-9L)
				},
				new long[]{
						FixedMath.toFixed(9L),
						FixedMath.toFixed(0L)
				},
				new long[]{
						FixedMath.toFixed(4L),
						 FixedMath.toFixed(9L)
					},
					new long[]{
						 FixedMath.toFixed(-4L),
						 FixedMath.toFixed(9L)
					},
					new long[]{
						FixedMath.toFixed(-9L),
						FixedMath.toFixed(0L)
				}
		};
		GameMenu2.scaleShape(EX_TRAJECTORY);
	}//End of method
	
	
	/**
	 * Gets the paddles
	 * */
	public final Vector getPaddles(){
		
		return HUD;
	}//End of method
	
	/**
	 * Gets the collision areas of the bricks, one Vector per row
	 * */
	public final Vector getGrid(){
		// The list is indexed by row, not by column.
		return this.columns;
	}//End of method
	
	/**
	 * Renders out a section of the backgrounds that needs to be redrawn
	 * */
	private final void drawRegion(int in[]){
		drawBackgroundRegion(in[0], in[1], in[2], in[3]);
	}//End of method
	
	/**
	 * Copies a section of the background into the render buffer, clipped at the top left
	 * */
	private final void drawBackgroundRegion(int x, int y, int width, int height){
		// Only the left and top edges are clipped: x=-3 with width 12 copies 9 px at x=0. Source
		// and target coordinates are equal, so the copy stays aligned with the background. The
		// anchor 20 is Graphics.TOP|Graphics.LEFT.
		gc.drawRegion(backgroundImage, x<0?0:x, y<0?0:y
				, x<0?
						width+x:
							width,
			 y<0?
					height+y:
							height,0, x<0? 0:x, y<0?0: y, 20 );
			
	}//End of method
	
/**
 * Redraws a cell of the field together with the links to its neighbors
 * 
 * @param ux and uy are the unit (x,y) coordinates of the cell that will be redrawn
 * @param SPACE is true if empty areas get the background drawn over them
 * 
 * */
	private final void drawRegion(int ux, int uy, boolean SPACE){
		Actor current;
		if(wallArray [ux][ uy]!=null){
			//Draw this brick
			wallArray [ux][ uy].draw(0,0,gc);
			
			//Save this as our current actor
			current=wallArray[ux][ uy];
		}
		else{
		//Otherwise, place the stand-in at the cell position
			current=paddle;
			placeTile(paddle, ux, uy);
		
		// The background is only restored under empty cells, and only when SPACE is set. A brick
		// already covers its cell.
		if(SPACE)
			this.drawRegion(current.getBounds());
		}
		
		//The link above the brick
		this.selectionActor.position[0]=current.position[0];
		// The vertical link sits just above the cell. It is drawn only when the brick touches both
		// bricks in the row above.
		selectionActor.setBottom(current.getBounds()[1]);
		
		//Check if it is joined to both bricks above. If so, we draw the link
		if(wallArray [ux][ uy]!=null && hasBricksAbove(ux, uy))
		{
			this.selectionActor.draw(0,0,gc);
			}
			else if(SPACE)
				drawRegion(selectionActor.getBounds());
	
		//The link below the brick
		selectionActor.position[0]=current.position[0];
		selectionActor.setTop(current.getBottom());
		
				if(wallArray [ux][ uy]!=null && hasBricksBelow(ux, uy))
				{
					this.selectionActor.draw(0,0,gc);
					}
					else if(SPACE)
						drawRegion(selectionActor.getBounds());
		
		//The link to the left of the brick
		GaugeBar.position[1]=current.position[1];
		GaugeBar.setRight( current.getBounds()[0]);
	
		// ux<=0 keeps the left neighbor test from indexing column -1.
		if(wallArray [ux][ uy]!=null &&
				(ux<=0?false:(wallArray[(ux-1)][ uy]!=null)))
		{
			GaugeBar.draw(0,0,gc);
			}
			else if(SPACE)
				drawBackgroundRegion(GaugeBar.getBounds()[0], current.getBounds()[1],BRICK_GAP_X,BRICK_HEIGHT);
		
		//The link to the right of the brick
		GaugeBar.position[1]=current.position[1];
		GaugeBar.setLeft(current.getRight());
		
				if(wallArray [ux][ uy]!=null &&
						(ux>=BRICK_COLUMN-1?false:(wallArray[(ux+1)][ uy]!=null)))
				{
					GaugeBar.draw(0,0,gc);
					}
					else if(SPACE)
						drawBackgroundRegion(GaugeBar.getBounds()[0], current.getBounds()[1],BRICK_GAP_X,BRICK_HEIGHT);
		
	}//End of method
	
	/** Odd rows are shifted right, so the left neighbor in the row above or below depends on the row*/
	private final int[] leftNeighbor(int ux, int uy, int rowOffset){
		// Odd rows sit half a pitch to the right, so cell (3,1) touches (3,0) and (4,0) above,
		// while cell (3,2) touches (2,1) and (3,1). The shared neighbor array is overwritten by
		// every call, so use the result before calling either method again.
		if(uy%2==1)
			neighbor[0]=ux;
		else
			neighbor[0]=ux-1;
		neighbor[1]=uy+rowOffset;
		return neighbor;
	}//End of method
	
	private final int[] rightNeighbor(int ux, int uy, int rowOffset){
		if(uy%2==1)
			neighbor[0]=ux+1;
		else
			neighbor[0]=ux;
		neighbor[1]=uy+rowOffset;
		return neighbor;
	}//End of method
	
	/** Tests if the cell is on the field and holds a brick*/
	private final boolean isBrick(int cell[]){
		// The bounds check comes first, so neighbors at ux-1=-1 or ux+1=BRICK_COLUMN count as
		// empty instead of indexing outside wallArray.
		if(!inBounds(cell[0], cell[1]))
			return false;
		return wallArray[cell[0]][cell[1]]!=null;
	}//End of method
	
	private final boolean hasBricksAbove(int ux, int uy){
		if(uy<=0)
			return false;
		if(!isBrick(leftNeighbor(ux, uy, -1)))
			return false;
		return isBrick(rightNeighbor(ux, uy, -1));
	}//End of method
	
	private final boolean hasBricksBelow(int ux, int uy){
		if(uy>=BRICK_ROW-1)
			return false;
		if(!isBrick(leftNeighbor(ux, uy, 1)))
			return false;
		return isBrick(rightNeighbor(ux, uy, 1));
	}//End of method
	
/**
 * Tests if we are in bounds or not
 * */
	private static boolean inBounds(int left, int top){
		//Determine if we are in the bounds or not
		if(left>=0 && left<=BRICK_COLUMN-1 && top>=0 && top<=BRICK_ROW-1)
			return true;
		return false;
	}//End of method
	
	/**
	 * Called when a ball hits a brick
	 * */
	public final void onBrickHit(Ball ball, Wall wall){
		int colorIndex=0;
		Actor brick=(Actor) wall.actor;
		short type=brick.tags[2];
		
		if(ball.getMode()==1 && type!=18)
			brick.tags[2]=6;
		
		// Hits walk a brick down: type 8 (frame 0) becomes 7 (frame 1), 7 becomes 6 (frame 2), and
		// 6 breaks. These frames match the ones parseLevel gives to '2', '1' and '0'. The switch
		// uses the type read before any change.
		switch(type){
		case 6:
			colorIndex=1;
			destroyBrick(brick);
			ball.hitCount++;
			break;
		case 7:
			brick.animation.setFrame(2);
			brick.tags[2]=6;
			// The field is drawn once into the offscreen buffer, so a changed brick has to be
			// repainted into gc here.
			brick.draw(0,0,this.gc);
			Drawable crack=breakSprites[1].copy();
			crack.setRepeat(1);
			spawnSprite(brick.position[0], brick.position[1], crack);
			colorIndex=2;
			ball.hitCount++;
			break;
		case 8:
			brick.animation.setFrame(1);
			brick.tags[2]=7;
			brick.draw(0,0,this.gc);
			Drawable chip=breakSprites[0].copy();
			chip.setRepeat(1);
			spawnSprite(brick.position[0], brick.position[1], chip);
			colorIndex=3;
			ball.hitCount++;
			break;
		// Steel returns early. It gives no combo popup, adds no 5*hitCount score and does not
		// raise hitCount. With hitCount 2 it scores 50*3 = 150.
		case 18:
			//Steel bricks can't break but speed the ball up
			Drawable flash=steelHitSprite.copy();
			flash.setRepeat(1);
			spawnSprite(brick.position[0], brick.position[1], flash);
			ball.speedGain=0L;
			ball.speedGainStep=0L;
			ball.setSpeed(SPEED_HIGH);
			addScore(50*(ball.hitCount+1));
			spawnScorePopup(brick.position[0], brick.position[1], 50*(ball.hitCount+1));
			return;
		default:
			break;
		}
		
		// Popups only start from the second brick broken since the last paddle touch, because
		// onPaddleHit resets hitCount. The third brick in a row adds 5*3 = 15.
		if(ball.hitCount>1){
			spawnComboPopup(brick.position[0], brick.position[1], ball.hitCount);
			spawnGlow(brick.position[0], brick.position[1], ball.hitCount, colorIndex);
		}
		addScore(5*ball.hitCount);
	}//End of method
	
	/** Removes a broken brick from the field and maybe drops a bonus*/
	private final void destroyBrick(Actor brick){
		bricksLeft--;
		
		Drawable breaking=breakSprites[2].copy();
		breaking.setRepeat(1);
		Drawable crumble=crumbleSprite.copy();
		crumble.setRepeat(1);
		breaking.setNext(crumble);
		spawnSprite(brick.position[0], brick.position[1], breaking);
		
		for(int row=0; row<BRICK_ROW; row++){
			for(int column=0; column<BRICK_COLUMN; column++){
				// The brick is found by identity over the whole grid. Its Wall is removed from
				// that row's list, and the cell is redrawn with SPACE so the cell and the four
				// links around it are wiped from the buffer.
				if(wallArray[column][row]==brick){
					((Vector) columns.elementAt(row)).removeElement((Wall) brick.data);
					wallArray[column][row]=null;
					drawRegion(column, row, true);
				}
			}
		}
		
		spawnBonus(chooseBonus(), brick.position[0], brick.position[1]);
	}//End of method
	
	/** Picks the bonus that drops from a broken brick*/
	private final int chooseBonus(){
		boolean hasBall=false;
		Enumeration e=balls.elements();
		while(e.hasMoreElements()){
			Actor ball=(Actor) e.nextElement();
			if(ball.tags[2]==0){
				hasBall=true;
				break;
			}
		}
		
		//Without a regular ball in play we always drop one
		if(!hasBall)
			return 0;
		// A mystery drop forces the next bonus to be an expand bonus.
		if(mysteryPending){
			mysteryPending=false;
			return 15;
		}
		// The checks run in order, so each later chance only applies when all earlier ones fail.
		if(Display.chance(pointsChance))
			return 13;
		if(Display.chance(extraBallChance))
			return 0;
		if(Display.chance(bonusBallChance))
			return 14;
		if(Display.chance(expandChance))
			return ((Paddle) HUD.elementAt(0)).getBodyWidth()<EXPAND_LIMIT ? 15 : 13;
		if(Display.chance(mysteryChance)){
			mysteryPending=true;
			return 17;
		}
		Display.chance(fallbackChance);
		return 13;
	}//End of method
	
	/** Spawns the bonus of the given type at the given position*/
	private final void spawnBonus(int type, int x, int y){
		Actor bonus;
		switch(type){
		// Ball bonuses join play at once and count in cannonFired. The other bonuses fall as
		// actors that canLeave tests.
		case 0:{
			Ball extra=new Ball(this, glideSprite);
			extra.setPosition(FixedMath.toFixed(x), FixedMath.toFixed(y));
			extra.layer=95;
			balls.addElement(extra);
			cannonFired++;
			addChild(extra);
			return;
		}
		case 13:
			bonus=new Actor(x, y, pointsSprite);
			break;
		case 14:{
			Ball extra=new Ball(this, bonusBallSprite);
			extra.setPosition(FixedMath.toFixed(x), FixedMath.toFixed(y));
			extra.layer=95;
			extra.setMode(1);
			extra.tags[2]=22;
			balls.addElement(extra);
			extra.speedGainStep=0L;
			cannonFired++;
			addChild(extra);
			return;
		}
		case 15:
			bonus=new Actor(x, y, expandBonusSprite);
			break;
		case 16:
		case 17:
			bonus=new Actor(x, y, mysterySprite);
			break;
		default:
			return;
		}
		// canLeave and onFocus dispatch on this type.
		bonus.tags[2]=(short) type;
		bonus.listener=this;
		bonus.layer=75;
		bonus.setBounds(0, 0, GameMenu.SCREEN_WIDTH, GameMenu.SCREEN_HEIGHT+bonus.getBounds()[3]);
		bonus.setFlags((byte) 19);
		Decoration fall=new Decoration(bonus, 16);
		fall.setValue(21100212, Display.nextInt(6));
		fall.setValue(3, 0);
		bonus.setMotion(fall);
		addChild(bonus);
	}//End of method
	
	/** Shows the combo count next to a multiplier sign*/
	private final void spawnComboPopup(int x, int y, int count){
		// The number's left edge and the sign's right edge meet at the group origin, which sits at
		// the brick.
		Panel group=new Panel();
		NumberDisplay number=createNumber(0, 0, count, 32767);
		number.setAlignment(0);
		number.setLeft(0);
		group.addChild(number);
		Actor times=new Actor(timesSprite);
		times.setRight(0);
		times.position[1]=number.position[1];
		group.addChild(times);
		group.position[0]=x;
		group.position[1]=y;
		addChild(group);
		addPopup(group);
	}//End of method
	
	/** Spawns a glow in the color of the broken brick, fading to the shadow color*/
	private final void spawnGlow(int x, int y, int count, int colorIndex){
		// At most three effects run at once. The oldest is killed to make room.
		if(messages.size()==3)
			((Actor) messages.elementAt(0)).kill();
		
		int steps=count*5;
		// colorIndex runs from 1 to 3 and is shifted down to index brickColors.
		int[] color=brickColors[colorIndex-1];
		int[] fade=new int[3];
		int glowStep=GLOW_STEP;
		for(int i=0; i<3; i++)
			fade[i]=(color[i]-SHADOW_COLOR[i])/steps+1;
		
		ColorFade glow=new ColorFade(CRUMBLE_W/2);
		glow.filled=false;
		glow.setColor(color);
		glow.setStep(glowStep);
		glow.setTargetColor(SHADOW_COLOR);
		
		Actor t=new Actor(x, y, new Drawable(glow));
		t.data=fade;
		t.tags[2]=12;
		t.listener=this;
		t.setLifetime((short) steps);
		t.layer=70;
		addChild(t);
		messages.addElement(t);
	}//End of method
	
	/** Makes the game faster and the bonuses rarer for the next level*/
	private final void incrementLvl(){
		// Each level lowers the drop chances to a floor and raises the others to a cap.
		// pointsChance goes 100, 96, ... 12, 8 and then stays at 8. extraBallChance,
		// bonusBallChance and expandChance stop at 10. mysteryChance stops at 70 and
		// fallbackChance at 100.
		if(pointsChance>10)
			pointsChance-=4;
		if(extraBallChance>10)
			extraBallChance-=3;
		if(bonusBallChance>10)
			bonusBallChance-=2;
		if(expandChance>10)
			expandChance-=2;
		if(mysteryChance<70)
			mysteryChance+=2;
		if(fallbackChance<100)
			fallbackChance+=2;
		level++;
	}//End of method
	
	/** When the ball bounces off the paddle*/
	public final void onPaddleHit(Ball ball, Paddle pad){
		// Resetting hitCount here makes combos count the bricks hit between paddle touches. Only
		// mode 0 balls accelerate.
		ball.hitCount=0;
		if(ball.getMode()==0){
			ball.speedGainStep=ACCELLERATION_STEP;
			ball.speedGain=ACCELLERATION;
		}else{
			ball.speedGain=0L;
			ball.speedGainStep=0L;
			// The bonus ball sprite is swapped on its first paddle touch, so the burst fires once
			// per ball.
			if(ball.animation==bonusBallSprite){
				ball.setSprite(extraBallSprite);
				spawnBurst(pad.position[0], pad.position[1], TOP_TRAJECTORY, BRICK1_COLOR);
			}
		}
		// Each paddle touch scores one point per ball in the balls list.
		addScore(balls.size());
	}//End of method
	
/**
 * Removes a lost ball, and ends the round when it was the last one
 * */
	public final  void removeBall(Ball sprite) {
		balls.removeElement(sprite);
		sprite.kill();
		
		//Lose a ball
		cannonFired--;
		
		if(cannonFired==0){
	
			// Lives are checked before the decrement, so with 1 life left one more round follows
			// at 0, and losing at 0 ends the game.
			if(lives<=0){
			
			/** GAME OVER*/
			try {
				// Game over clears the save, so the game cannot be continued.
				owner.clearSave();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Text item 21 leads to onFocus case 21, which checks for a high score before
			// returning to the menu.
			createTextItem(owner.getProperty("M_GAME_OVER"),(short) 21,48);
			return;
	}//Endif we are dead
	
		//Lose a life on death
		this.setLives(lives-1);
		
		createTextItem(owner.getProperty("M_LOST_LIFE"),(short) 10,48);
		
	try {
		// The save runs after the decrement, so the stored lives match the new count.
		this.saveState();
	} catch (Exception e) {
		e.printStackTrace();
	}//end try catch
	
		}else tryClearLevel();
		}//End of method
	
	/** Balls are caught by the paddle (mode 0) once no breakable brick is left, else they bounce off it (mode 1)*/
	public final int getPaddleMode(){
		return bricksLeft>0?1:0;
	}//End of method
	
	/** The held ball starts the round with no bricks counted towards a combo*/
	private final void prepareRound(){
		((Ball) balls.elementAt(0)).hitCount=0;
	}//End of method
	
	/** Returns the total number of bricks left*/
	public final int getRemainingTargets(){
		return bricksLeft;
	}//End of method
	
	private final void spawnSprite(int x, int y, Drawable cannon0){
		Actor t=new Actor(x,y,cannon0);
		t.layer=80;
		this.addChild(t);
	}//End of method
	
	/** Builds a number display from the digit sprites*/
	private final NumberDisplay createNumber(int x, int y, int value, int duration){
		NumberDisplay number=new NumberDisplay(x, y, 4, digitSprite);
		number.setSpacing(1);
		number.setAlignment(2);
		number.layer=100;
		number.setIndex(value);
		number.setLifetime((short) 32767);
		number.setFlag(1024, true);
		return number;
	}//End of method
	
	private final Actor spawnScorePopup(int x, int y, int value){
		NumberDisplay number=createNumber(x, y, value, 32767);
		addChild(number);
		addPopup(number);
		return number;
	}//End of method
	
	/** Lets a popup float up. Only the last 10 popups are kept*/
	private final void addPopup(Actor popup){
		// Only 10 popups are kept. The oldest is killed and removed first.
		if(effects.size()==10){
			((Actor) effects.elementAt(0)).kill();
			effects.removeElementAt(0);
		}
		Decoration rise=new Decoration(popup, 16);
		rise.setValue(3, -3);
		rise.setValue(10220222, 0);
		rise.setValue(4, 10);
		popup.setMotion(rise);
		// The bounds start 12 px above the screen, so a popup can float off the top.
		popup.setBounds(0, -12, Display.width, 32767);
		popup.setFlags((byte) 19);
		// This overwrites any type set earlier, so every popup reports 11 to the listener.
		popup.tags[2]=11;
		effects.addElement(popup);
	}//End of method
	
	/** Save our State*/
	private void saveState() throws IOException{
		// The save format is three ints: score, level, lives. onConfirm reads them in that order
		// and readState skips exactly three, so all three must change together.
		ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
		DataOutputStream dat=new DataOutputStream(byteOut);
		
		//Add the integers in serial order
		dat.writeInt(score);
		dat.writeInt(level);
		dat.writeInt( lives);
		
		dat.close();
		
		//Save
		this.owner.saveData(byteOut.toByteArray());
		
	}//End of method
	
	
	/**
	 *  Loads a saved game
	 * 
	 * */
	public final void onConfirm() throws IOException{
		DataInputStream dat=owner.openSaveStream();
		
		// The level is reset to 0 and replayed through incrementLvl, so the bonus chances match
		// the saved level and not just its number.
		level=0;
		score=0;
		resetChances();
		
		int score0=dat.readInt();
		int level0=dat.readInt();
		lives=dat.readInt();
		
		dat.close();
		
		// createOverlay builds new lists and HUD items, so it must run before any score, lives or
		// level state is applied.
		this.createOverlay();

		this.score=score0;
			
		//Set the Score Item
		this.setItemValue(owner.getProperty("M_SCORE"),score);
		
		//Set the Lives
		this.setLives(lives);
		
		//Jump to the given level
		while(level<level0)incrementLvl();
			
		//Load the level
		loadLevel( );
		
		spawnBall();
		
		showLevelTitle();
		
		onPause();
	}//End of method
	
	
	/**
	 * Clears the Field and loads the bricks of the current level
	 * */
	private void loadLevel( ){
		try{
			// The state is saved when each level starts, so a resumed game restarts the level with
			// the score and lives it had at that moment.
			saveState();
		}catch (Exception e) {
		e.printStackTrace();
	}
	//Clear the old Field
		stripe.removeAllElements();
		extras.removeAllElements();
		this.columns.removeAllElements();
		
		// parseLevel adds each brick's Wall to the list of its row, so all BRICK_ROW lists must
		// exist first.
		for(int i=0; i< BRICK_ROW; i++)columns.addElement(new Vector());
		
		//Reset the amount of bricks
		bricksLeft=0;
		
		int level1=level;
			
		//Past the last level we keep repeating the last ten
		if(level1>=80){
			// Past level index 79 the last ten levels repeat: 80 maps to 70, 89 to 79 and 90 to 70
			// again.
			level1=(level1-80)%10+70;
		}
		
		this.wallArray=new Actor[BRICK_COLUMN][BRICK_ROW];
			
			try{
				//We read in the levels.bin part file
				InputStream iStream2 = 	this.getClass().getResourceAsStream("/brl.bin");
				
				//Read in the level
				byte b[]=Display2.readEntry( iStream2 , Display.padNumber(level1, 3)+".txt");
			
			//Parse the level and transpose it into our level
			parseLevel(new String(b));
			
			iStream2.close();
			
			}catch(IOException e){e.printStackTrace();}
		
		}//End of method
	
	/** Spawns the paddle and the ball*/
	private void spawnBall ( ){
		pointsCombo=0;
		// cannonFired restarts from 0 and counts only the one new ball.
		cannonFired=0;
		
		// The old paddle and balls are killed before the lists are cleared, so they leave the
		// scene as well as the lists.
		for (  Enumeration e = HUD.elements();e.hasMoreElements(); ){
			((Actor)e.nextElement()).kill();
		}
			 
		for (  Enumeration e = balls.elements();e.hasMoreElements(); ){
			((Actor) e.nextElement()).kill();
		}
			 
		HUD.removeAllElements();
		balls.removeAllElements();
		
		Paddle paddle0=new Paddle(this, this.paddleSprite, 3);
		paddle0.layer=90;
		addChild(paddle0);
		HUD.addElement(paddle0);
			
		Ball o=new Ball(this, glideSprite);
		o.position[0]= paddle0.position[0];
		o.layer=95;
		addChild(o);
		balls.addElement(o);
		
		o.attachTarget(paddle0);
		o.setDirection(1);
		
		cannonFired++;
		
		//The intro effect around the paddle
		Actor Bees=(Paddle) HUD.elementAt(0);
		
		levelRunning=true;
		
		PathMotion turd =PathMotion.of(RIGHT_TRAJECTORY);
		turd.setTint(TOP_COLOR);
		turd.setSteps(12);
		turd.setAltTint(BOTTOM_COLOR);
		turd.setTint(BOTTOM_COLOR, 24);
		turd.setScale(FixedMath.toFixed(15L));
		turd.setTiming( 0L,Long.MAX_VALUE,0L-Clock.UNIT/2L);
		
		Actor t=new Actor(Bees.position[0],Bees.position[1],new Drawable(turd));
		// Type 19 makes onFocus end the intro when this effect finishes. It prepares the round,
		// shows the fire prompt, holds the first ball and clears levelRunning.
		t.tags[2]=19;
		t.layer=70;
		t.listener=this;
		addChild(t);
	}//End of method
	
	/** When the ball returns to the paddle*/
	public final void catchBall(Ball ball, Paddle paddle){
		ball.attachTarget(paddle);
		
		tryClearLevel();
	}//End of method
	
	/** Completes the level when no bricks are left and all balls are done*/
	private final boolean tryClearLevel(){
		//Level not clear
		if(bricksLeft>0)return false;
		
		//Wait for all balls
		for (  Enumeration e = balls.elements();e.hasMoreElements(); ){
			// Flag 512 marks a ball as held. keyPressed clears it on launch, so the level only
			// completes once every ball is back.
			if(!((Ball) e.nextElement()).hasFlag(512))return false;
		}
		
		state=1;
		createTextItem(owner.getProperty("M_LEVEL_COMPLETE"),(short) 0, 48);
			
		Actor temp=(Paddle) HUD.elementAt(0);
			
		PathMotion turd =new PathMotion(TOP_TRAJECTORY);
		turd.setTint(TOP_COLOR);
		turd.setSteps(12);
		turd.setAltTint(BOTTOM_COLOR);
		turd.setTint(BOTTOM_COLOR, 48);
		turd.setTiming( Clock.UNIT,Long.MAX_VALUE,Clock.UNIT/4L);
		turd.setSpin( Clock.UNIT,Clock.UNIT/4L);
			
		Actor t=new Actor(temp.position[0],temp.position[1],new Drawable(turd));
		// Type 5 makes onFocus advance the level, load it and show its title when this effect
		// ends.
		t.tags[2]=5;
		t.listener=this;
		t.layer=70;
		addChild(t);
		
		return true;
	}//End of method
	
	/** Enters the state where the user should press the fire key*/
	private final void showPressFire(){
		// keyPressed only reacts in state 2.
		state=2;
		createTextItem(owner.getProperty("M_PRESS_FIRE"),(short) 4, 48);
	}//End of method
	
	/***
	 * Shows the level title
	 * */
	private final void showLevelTitle(){
		state=4;
		// The title shows the level 1-based.
		createTextItem(owner.getProperty("M_LEVEL")+" "+(level+1),(short) 3, 48);
	}//End of method
	
	
	/**
	 * Parses the given level and places the bricks. '0', '1' and '2' are bricks, 'X' is steel and '-' is an empty cell
	 * */
	private final void parseLevel(String text){
		int top=0, left=0;
		
		boundsLeft=Integer.MAX_VALUE;
		boundsRight=Integer.MIN_VALUE;
		boundsTop=Integer.MAX_VALUE;
		boundsBottom=Integer.MIN_VALUE;
		
		//Wipe out all bricks
		for(int j=0; j< BRICK_COLUMN; j++)
			for(int k=0;k< BRICK_ROW; k++)
				wallArray[j][k]=null;
		
		char c;
		//Each line is a row, an empty line ends the level
		for(int i=0; i<text.length() && top< BRICK_ROW && (c=text.charAt(i))!='\n'; i++){
		// Every row must end with '\n', because this loop reads the next char with no length check
		// and a last row without a line break throws StringIndexOutOfBoundsException. Any other
		// char, such as '\r', is skipped without taking a cell. A row with more than BRICK_COLUMN
		// cells overruns wallArray.
		for(; c!='\n'; c=text.charAt(i)){
			if(c!='0' && c!='X' && c!='1' && c!='2'){
				if(c=='-'){left++;}//The '-' char signifies an empty cell
				}
			else {
				Drawable type=null;
				int D=0;
				
				switch(c){
				case '0':
					D=6;
					(type=tileSprite.copy()).setFrame(2);
					// Steel ('X') is not counted, so a level clears while steel bricks remain.
					bricksLeft++;
					break;
				case '1':
					D=7;
					(type=tileSprite.copy()).setFrame(1);
					bricksLeft++;
					break;
				case '2':
					D=8;
					type=tileSprite.copy();
					bricksLeft++;
					break;
				case 'X':
					D=18;
					type=tileActor.copy();
					break;
				default:
					break;
				}
				
				Actor srcActor=new Actor(type);
				srcActor.tags[2]=((short)D);
			
				placeTile(srcActor, left, top);
			
				//Save the actor in the grid of all placed tiles
				wallArray[left][top]=srcActor;
			
				//The collision area of the brick
				Wall b=new Wall(FixedMath.toFixed(srcActor.position[0]), FixedMath.toFixed(srcActor.position[1]), FixedMath.toFixed(BRICK_WIDTH/2));
				((Vector)columns.elementAt(top)).addElement(b);
				b.actor=srcActor;
				// Brick and Wall point at each other, so destroyBrick can find the Wall to remove.
				srcActor.data=b;
				
				left++;
			
				// The bounds start at the opposite extremes, so the first brick sets all four.
				if(srcActor.getBounds()[0]<boundsLeft)
					boundsLeft=srcActor.getBounds()[0];
				
				if(srcActor.getRight()>boundsRight)
					boundsRight=srcActor.getRight();
				
				if(srcActor.getBounds()[1]<boundsTop)
					boundsTop=srcActor.getBounds()[1];
				
				if(srcActor.getBottom()>boundsBottom)
					boundsBottom=srcActor.getBottom();
			}
			i++;
			}///Endfor each char
			top++;
			left=0;
		}//Endfor all lines
		
		new Actor(tileSprite);
					
		//Now draw out the background
		this.gc.drawImage( backgroundImage, 0, 0,20);
		
		for(top=0;top<BRICK_ROW; top++)
			for(left=0;left<BRICK_COLUMN ; left++)
				this.drawRegion(left, top, false);
		
		fieldLeft=FixedMath.toFixed( boundsLeft);
		fieldRight=FixedMath.toFixed( boundsRight);
		fieldTop=FixedMath.toFixed( boundsTop);
		fieldBottom=FixedMath.toFixed( boundsBottom);
	}///End of method
	
	 
	/**
	 * Returns the row index of the given fixed point y coordinate (bricks are as tall as they are wide)
	 * */
	public static int rowOf(long hi){
		int temp=(int) FixedMath.toInt(hi);
		
		temp-=GRID_TOP;
		
		return temp/ BRICK_WIDTH;
	}//End of method
	
	/** Places an actor at the given cell. Odd rows are shifted right*/
	private static void placeTile(Actor srcActor, int left, int top){
		if(top%2==0){
		srcActor.setLeft( GRID_LEFT + left*(BRICK_WIDTH+BRICK_GAP_X) );
		}else{
			// Odd rows are shifted by BRICK_GAP_X<<1 = 8, half of the 16 px pitch (12 brick + 4
			// gap). Cell 2 starts at x=50 on an even row and at x=58 on an odd row. The row at
			// top=3 starts at y=6+36=42.
			srcActor.setLeft( GRID_LEFT + (BRICK_GAP_X<<1)+ left*(BRICK_WIDTH+BRICK_GAP_X) );
		}
		
		srcActor.setTop(GRID_TOP + top*BRICK_HEIGHT);
		
}//End of method

	
	public final void onFocus(Actor scene){
		switch(scene.tags[2]){
		case 3:
			// The level title ending while the intro still runs does nothing. The intro's own end
			// then shows the fire prompt.
			if(!levelRunning){
				showPressFire();
				return;
			}
			break;
		case 4:
			state=2;
			return;
		case 5:
			incrementLvl();
			loadLevel();
			showLevelTitle();
			return;
		case 10:
			spawnBall();
			return;
		case 12:
		case 23:
			// The effect is dropped from messages here, so the limit of three counts only live
			// effects.
			messages.removeElement(scene);
			return;
		case 13:
			pointsCombo=0;
			return;
		case 19:
			prepareRound();
			showPressFire();
			((Ball) balls.elementAt(0)).hold();
			levelRunning=false;
			return;
		case 20:
			owner.showMenu();
			return;
		case 21:
			if(owner.checkHighScore(score)){
				createTextItem(owner.getProperty("M_NEW_HIGH_SCORE"),(short) 20, 48);
				return;
			}
			owner.showMenu();
			return;
		default:
			super.onFocus(scene);
			break;
		}
	}//End of method
	
	public final boolean canSelect(Actor scene){
		switch(scene.tags[2]){
		case 12:{
			//Fade the glow and shrink it
			int [] color=(int[]) scene.data;
			
			ColorFade fade=(ColorFade) scene.animation.getFrame(0);
			fade.setColor(Display.shiftColor(fade.getColor(), color));
			fade.setTargetColor(SHADOW_COLOR);
			fade.setSize(FixedMath.multiply(fade.size, GLOW_SHRINK));
			return true;
		}
		default:
			return super.canSelect(scene) ;
		}
	}//End of method
	
	
	/** Handles a falling bonus that the paddle may catch*/
	public final boolean canLeave(Actor scene){
		// Returning false consumes a caught bonus. Without a paddle nothing can be caught, so
		// every bonus just leaves.
		if(this.HUD==null)return true;
		if(HUD.size()==0)return true;

		Paddle pad=(Paddle)HUD.elementAt(0);
		
		switch(scene.tags[2]){
		case 13:
			if(scene.collides(pad)){
				// The score uses the combo count from before this catch, so the first three
				// catches in a row add 0, 25 and 50. A points bonus that leaves uncaught resets
				// the combo through onFocus case 13. That handler cannot fire after a catch,
				// because listener is cleared.
				addScore(25*pointsCombo);
				pointsCombo++;
				spawnScorePopup(scene.position[0], scene.position[1], 25*(pointsCombo-1));
				spawnBurst(scene.position[0], scene.position[1], TOP_TRAJECTORY, BRICK0_COLOR);
				scene.listener=null;
				return false;
			}
			break;
		case 14:
			if(bricksLeft>0 && scene.collides(pad)){
				Ball extra=new Ball(this, extraBallSprite);
				extra.setPosition(FixedMath.toFixed(scene.position[0]), FixedMath.toFixed(scene.position[1]));
				spawnBurst(scene.position[0], scene.position[1], TOP_TRAJECTORY, BRICK1_COLOR);
				extra.speedGainStep=0L;
				extra.speedGain=0L;
				extra.tags[2]=22;
				extra.listener=this;
				extra.layer=95;
				extra.setMode(1);
				cannonFired++;
				addChild(extra);
				return false;
			}
		case 15:
			if(scene.collides(pad)){
				pad.expand();
				spawnBurst(scene.position[0], scene.position[1], TOP_TRAJECTORY, BRICK2_COLOR);
				return false;
			}
			break;
		case 16:
			if(scene.collides(pad)){
				killPaddle();
				spawnMessage(scene.position[0], scene.position[1], BRICK4_COLOR, BRICK1_COLOR, 36);
				return false;
			}
			break;
		case 17:
			if(scene.collides(pad)){
				// A protected paddle only gets a harmless burst, and attrs[2]=0 sends that burst's
				// end to the default handler.
				if(pad.tryShrink()){
					Actor t=spawnMessage(scene.position[0], scene.position[1], BRICK3_COLOR, SHADOW_COLOR, 24);
					t.tags[2]=0;
				}else{
					killPaddle();
					spawnMessage(scene.position[0], scene.position[1], BRICK4_COLOR, BRICK1_COLOR, 36);
				}
				return false;
			}
			break;
		default:
			break;
		}
		return true;
		}//End of method
	
	
	/**
	 * Shows a burst where the ball fell and then loses it
	 * */
	public final void loseBall(Ball sprite) {
		Actor t=spawnMessage( sprite.position[0], sprite.position[1], BRICK1_COLOR, SHADOW_COLOR, FADE);
		
		t.tags[2]=0;
		
		removeBall(sprite);
	}//End of method
	
	
	/**
	 * Builds a burst in the given colors and fade length. Adds this to the world too.
	 * */
	private final Actor spawnMessage(int x, int y, int color0[],int color1[],int size){
		
		//Only 3 effects at a time
		if(messages.size()==3)
			((Actor ) messages .elementAt( 0)).kill();
		
		PathMotion turd=PathMotion.of(RIGHT_TRAJECTORY);
		turd.setTint(color0);
		turd.setSteps( 3);
		turd.setAltTint(color1);
		turd.setTint(color1, size);
		turd.setTiming(Clock.UNIT,Long.MAX_VALUE, Clock.UNIT/4L);
		turd.setDrift( 0,0,10);
		
		Actor t=new Actor(x,y,new Drawable(turd));
		t.tags[2]=23;
		t.layer=70;
		t.listener=this;
		
		this.addChild(t);
		
		messages.addElement(t);
		
		return t;
	}//End of method
	
	/**
	 * Builds a burst of the given shape that fades to the shadow color
	 * */
	private Actor spawnBurst(int x, int y, long[][] points, int[] color){
		if(messages.size()==3)
			((Actor ) messages .elementAt( 0)).kill();
		
		PathMotion turd=new PathMotion(points);
		turd.setTint(color);
		turd.setSteps(3);
		turd.setAltTint(SHADOW_COLOR);
		turd.setTint(SHADOW_COLOR, 18);
		turd.setTiming(Clock.UNIT, Long.MAX_VALUE, Clock.UNIT/2L);
		
		Actor t=new Actor(x,y,new Drawable(turd));
		t.listener=this;
		t.layer=70;
		t.tags[2]=23;
		addChild(t);
		messages.addElement(t);
		return t;
	}//End of method
	
	/** Blows up the paddle*/
	private void killPaddle(){
		((Paddle) HUD.elementAt(0)).replaceWithPieces(explodeSprite);
		// With HUD empty, bonuses can no longer be caught and no life heart is shown.
		HUD.removeAllElements();
	}//End of method
	
	/** Adds points. Every 5000 points give an extra life*/
	private void addScore(int points){
		int oldScore=this.score;
		this.score+=points;
		// A life is granted when the score crosses a multiple of 5000, so 4990+25 = 5015 gives
		// one. A single call that jumps two multiples still gives only one life.
		if(this.score/5000>oldScore/5000){
			setLives(lives+1);
			// The heart and the icon only appear while a paddle exists. killPaddle leaves HUD
			// empty.
			Actor pad=HUD.isEmpty() ? null : (Paddle) HUD.elementAt(0);
			if(pad!=null){
				PathMotion turd=new PathMotion(GEM_TRAJECTORY);
				turd.setTint(BRICK0_COLOR);
				turd.setSteps(3);
				turd.setAltTint(BRICK1_COLOR);
				turd.setTint(SHADOW_COLOR, 24);
				turd.setTiming(Clock.UNIT, Long.MAX_VALUE, Clock.UNIT/50L);
				
				Actor heart=new Actor(pad.position[0], pad.position[1], new Drawable(turd));
				heart.layer=70;
				addChild(heart);
				addPopup(heart);
				
				Actor icon=new Actor(pad.position[0], pad.position[1], lifeSprite);
				icon.layer=100;
				addPopup(icon);
				addChild(icon);
			}
		}
		setItemValue(owner.getProperty("M_SCORE"), this.score);
	}//End of method
	
	private void setLives(int lives){
		this.lives=lives;
		setItemValue(owner.getProperty("M_LIVES"), lives);
	}//End of method
	
	/**
	 * Returns the Screen bounds
	 * */
	public final Area createRoot(){
			return new Item(GameMenu.OFFSET_X, getBounds()[1]-12, GameMenu.screenBounds[2], GameMenu.screenBounds[3]);
	}//End of method
	
	
	/** Releases the sprite sheet
	 * */
	public final void onShow(){
		mainImage=null;
		if(bmImage!=null)bmImage.clear();
			
	}//End of method
	
	/**
	 * Starts a new game unless a dialog is open
	 */
	public final void onHide(){
		// Hiding outside a dialog starts a fresh game through onBack.
		if(!showStartDialog())
			onBack();	
	}//End of method
		
	/**
	 * Starts a new game
	 */
	public final void onBack(){
		this.createOverlay();
		level=0;
		score=0;
		resetChances();
		
		// A new game starts with 5 lives.
		this.setLives( 5);
		
		this.loadLevel();

		this.spawnBall();
			
		this.showLevelTitle();
		
		onPause();
			
	}//End of method
	
	/** Sets the bonus chances back to the first level's, as a new game or a replayed save starts*/
	private final void resetChances(){
		pointsChance=100; extraBallChance=70; bonusBallChance=90; expandChance=90; mysteryChance=50; fallbackChance=50;
	}//End of method
	
	
	/**
	 * Skips over a saved state
	 * 
	 * */
	public final void readState(DataInputStream stream)throws IOException{
		// This skips score, level and lives in the order saveState writes them.
		stream.readInt();
		stream.readInt();
		stream.readInt();
		
		stream.close();
			
		}//end method
		
	
	/** Saves and stops the music when the overlay is shown
	 * */
	public final void setOverlayVisible(boolean visible){
		super.setOverlayVisible(visible);
		
		 // Showing the overlay saves the game, ignoring any failure, and stops the music.
		 // musicStarted is reset so onPause can start it again.
		 if(visible){
			try {
				saveState();
			} catch (Exception e) {
				
			}//End try catch
		
			//Stop the music
			Display.sound.stop(soundClipId );
			musicStarted=false;
			return;
		 }
		 
		resetBar();
		this.onPause();
	}//End of method
	
	public final boolean updateOther(){
		return true;
	}//End of method
	

	public final void keyPressed(int keyCode){
		switch(state ){
		case 2:
			switch(keyCode){
			case 8:
			case 15:
			case 17:
			// 35, 42 and 53 are the MIDP key codes for '#', '*' and '5'.
			case 35:
			case 42:
			case 53:
				// With the field already cleared, fire finishes the level instead of launching.
				if(tryClearLevel())
					return;
				
				this.state=0;
			
				//Launch all balls
				Enumeration e=this.balls.elements();
				while(e.hasMoreElements()){
					Ball r=(Ball) e.nextElement();
					// Clearing 512 marks each ball as in play, so tryClearLevel waits for its
					// return.
					r.setFlag(512, false);
					r.detach();
					r.launch();
				}//Endfor all balls
				return;
			default:
				return;
			}//Endswitch
		default:
			break;
		}//end switch
	}//End of method
	
	public final void initLayout(){
		if(logAudio ){
			System.out.println("Loading Audio");
		
			// soundClipId is static, so the clip loaded here is shared by every instance.
			soundClipId= owner.loadSound("breathru");
		}
	}//End of method

	/** Returns the score*/
	public final int getSlotCount() {
		
		return this.score;
	}//End of method

	
	/**
	 *  Starts the music if it isn't playing yet
	 * 
	 * */
	public final void onPause(){
		// The music starts once and stays on until setOverlayVisible stops it.
		if(!this.musicStarted && state!=23010805){
			Display2.playMusic( soundClipId,0);
			musicStarted=true;
		}
	}//End of method

	 public final boolean isReady() {
		showQuitDialog();
		return false;
	 }
}//Endclass
