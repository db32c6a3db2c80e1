import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The Meteorz game screen: the ship moves along the bottom and shoots up at waves of baddies that
 * come down and drop bombs.
 */
public final class MeteorzGame extends GameMenu {
	
	private boolean soundStarted=false;
	private static int battleSoundId;
	
	private static final int[] backgroundColor={0,0,32};
	private static final int[] shotColor={255,255,255};
	private static final int[] hitColor={255,200,0};
	private static final int[] shipHitColor={255,64,0};
	
	// sprite positions in meteorz.png
	public static final int shipWidth=16;
	public static final int shipHeight=12;
	
	public static final int leftBaddieY=shipHeight;
	public static final int leftBaddieWidth=12;
	public static final int leftBaddieHeight=10;
	
	public static final int baddieX=leftBaddieWidth<<1;
	public static final int baddieY=leftBaddieY;
	public static final int baddieWidth=12;
	public static final int baddieHeight=10;
	
	public static final int rightBaddieX=baddieX+(baddieWidth<<1);
	public static final int rightBaddieY=leftBaddieY;
	public static final int rightBaddieWidth=12;
	public static final int rightBaddieHeight=10;
	
	public static final int shieldY=leftBaddieY+leftBaddieHeight;
	public static final int shieldWidth=16;
	public static final int shieldHeight=8;
	
	public static final int bombX=shieldWidth<<1;
	public static final int bombY=shieldY;
	public static final int bombWidth=4;
	public static final int bombHeight=6;
	
	public static final int scoreX=bombX+(bombWidth<<1);
	public static final int scoreY=shieldY;
	public static final int scoreWidth=8;
	public static final int scoreHeight=8;
	
	/**
	 * The ten digits of the score pop-ups are the last row, at y=30, so the sheet is 72x37.
	 */
	private static final int digitY=shieldY+shieldHeight;
	private static final int digitWidth=6;
	private static final int digitHeight=7;
	
	// the wave: one row of each kind, centre on top, then left, then right
	private static final int waveColumns=6;
	private static final int columnPitch=24;
	private static final int waveTop=24;
	private static final int rowPitch=16;
	private static final int lane=6;
	// by row: the first sideways step and the points
	private static final int[] sway={0,-1,1};
	private static final int[] points={30,20,10};
	
	private static final int shipY=SCREEN_HEIGHT-shipHeight/2-2;
	private static final int shipSpeed=3;
	private static final int shotSpeed=-6;
	private static final int bombSpeed=3;
	private static final int bonusSpeed=2;
	private static final int bonusChance=6;
	private static final int bonusPoints=250;
	private static final int shieldTime=240;
	
	private static final int[][] burstShape={{-7,0},{-4,-7},{4,-7},{7,0},{4,7},{-4,7},{-7,0}};
	
	private Image sheet;
	
	private Drawable shipSprite,baddieSprite,leftSprite,rightSprite;
	private Drawable bombSprite,shieldSprite,bonusSprite,digitSprite,shotSprite;
	
	Actor ship,shot,shield;
	
	Vector baddies;
	
	// bombs and bonuses on their way down
	Vector fallers;
	
	int score,level,lives;
	
	// frames played in this wave
	private int ticks;
	
	// a baddie steps down one pixel every fallDelay frames, and one drops a bomb every bombDelay
	int fallDelay=6;
	int bombDelay=36;
	
	public MeteorzGame(Display2 display){
		super(display);
	}
	
	/**
	 * Returns null when loading fails.
	 */
	private Image getSheet(){
		if(sheet==null)
			try{
				sheet=Display.createImage("meteorz.png");
			}catch(Exception e){
				e.printStackTrace();
			}
		return sheet;
	}
	
	protected final void createOverlay(){
		super.createOverlay();
		owner.setFrameRate(24);
		baddies=new Vector();
		fallers=new Vector();
		
		Image all=getSheet();
		shipSprite=new Drawable(all,0,0,shipWidth,shipHeight,1);
		baddieSprite=new Drawable(all,baddieX,baddieY,baddieWidth,baddieHeight,2);
		baddieSprite.setFrameDelay(2);
		leftSprite=new Drawable(all,0,leftBaddieY,leftBaddieWidth,leftBaddieHeight,2);
		leftSprite.setFrameDelay(2);
		rightSprite=new Drawable(all,rightBaddieX,rightBaddieY,rightBaddieWidth,rightBaddieHeight,2);
		rightSprite.setFrameDelay(2);
		bombSprite=new Drawable(all,bombX,bombY,bombWidth,bombHeight,2);
		bombSprite.setFrameDelay(2);
		shieldSprite=new Drawable(all,0,shieldY,shieldWidth,shieldHeight,2);
		shieldSprite.setFrameDelay(2);
		bonusSprite=new Drawable(all,scoreX,scoreY,scoreWidth,scoreHeight,2);
		bonusSprite.setFrameDelay(2);
		digitSprite=new Drawable(all,0,digitY,digitWidth,digitHeight,10);
		
		Item line=new Item(-1,-3,2,6);
		line.setColor(shotColor);
		shotSprite=new Drawable(line);
		
		// The display is not cleared between frames, so the field is painted first every frame.
		Item field=new Item(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		field.setColor(backgroundColor);
		insertSorted(new Actor(new Drawable(field)),0);
		
		ship=new Actor(HALF_WIDTH,shipY,shipSprite);
		addChild(ship);
		
		addItem(owner.getProperty("M_SCORE"),7);
		addItem(owner.getProperty("M_LIVES"),1);
	}
	
	private final void nextLevel(){
		level++;
		if(fallDelay>1){
			fallDelay--;
		}
		if(bombDelay>12){
			bombDelay-=4;
		}
	}
	
	private final void startWave(){
		// The game is saved with the new level before the wave comes in; a failed save is ignored.
		try{
			saveState();
		}catch(Exception ignore){ }
		
		ticks=0;
		Drawable[] kinds={baddieSprite,leftSprite,rightSprite};
		int left=HALF_WIDTH-(waveColumns-1)*columnPitch/2;
		for(int row=0;row<3;row++){
			for(int col=0;col<waveColumns;col++){
				Actor b=new Actor(left+col*columnPitch,waveTop+row*rowPitch,kinds[row]);
				// start x, start y, sideways step, row
				b.extra=new int[]{b.position[0],b.position[1],sway[row],row};
				baddies.addElement(b);
				addChild(b);
			}
		}
		ship.position[0]=HALF_WIDTH;
	}
	
	private final void showLevelTitle(){
		createTextItem(
			owner.getProperty("M_LEVEL")+" "+(level+1),
			(short)3,
			48
		);
	}
	
	private final void showPressFire(){
		createTextItem(owner.getProperty("M_PRESS_FIRE"),(short)4,48);
	}
	
	private final void fire(){
		// one shot at a time
		if(shot!=null){
			return;
		}
		shot=new Actor(ship.position[0],ship.getTop()-3,shotSprite);
		shot.tags[2]=21;
		shot.listener=this;
		shot.setBounds(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		shot.setFlags(19);
		Decoration up=new Decoration(shot,16);
		up.setValue(3,shotSpeed);
		shot.setMotion(up);
		addChild(shot);
	}
	
	/**
	 * Bombs (tag 22), shields (23) and score bonuses (24) fall until they leave the field.
	 */
	private final Actor drop(int x,int y,Drawable sprite,int tag,int speed){
		Actor a=new Actor(x,y,sprite);
		a.tags[2]=(short)tag;
		a.listener=this;
		a.setBounds(0,0,SCREEN_WIDTH,SCREEN_HEIGHT+8);
		a.setFlags(19);
		Decoration fall=new Decoration(a,16);
		fall.setValue(3,speed);
		a.setMotion(fall);
		fallers.addElement(a);
		addChild(a);
		return a;
	}
	
	final Actor dropBomb(Actor from){
		return drop(from.position[0],from.getBottom(),bombSprite,22,bombSpeed);
	}
	
	final void hitBaddie(Actor b){
		baddies.removeElement(b);
		b.kill();
		int value=points[b.extra[3]];
		addScore(value);
		spawnPopup(b.position[0],b.position[1],value);
		spawnBurst(b.position[0],b.position[1],hitColor);
		if(Display.nextInt(bonusChance)==0){
			if(shield==null&&Display.nextInt(2)==0)
				drop(b.position[0],b.position[1],shieldSprite,23,bonusSpeed);
			else
				drop(b.position[0],b.position[1],bonusSprite,24,bonusSpeed);
		}
		if(baddies.size()==0){
			clearField();
			createTextItem(owner.getProperty("M_LEVEL_COMPLETE"),(short)5,48);
		}
	}
	
	final void raiseShield(){
		if(shield==null){
			shield=new Actor(ship.position[0],ship.getTop()-shieldHeight/2,shieldSprite);
			shield.tags[2]=25;
			shield.listener=this;
			addChild(shield);
		}
		// A new shield, or one caught while up, lasts the full time.
		shield.setLifetime(shieldTime);
	}
	
	// removes the shot, the bombs and the bonuses
	private final void clearField(){
		if(shot!=null){
			shot.kill();
			shot=null;
		}
		for(int i=0;i<fallers.size();i++){
			((Actor)fallers.elementAt(i)).kill();
		}
		fallers.removeAllElements();
	}
	
	private final void loseLife(){
		clearField();
		if(shield!=null){
			shield.kill();
			shield=null;
		}
		spawnBurst(ship.position[0],ship.position[1],shipHitColor);
		// The ship blinks until play goes on, and the baddies left go back to their places.
		ship.setStyle(2);
		ship.position[0]=HALF_WIDTH;
		for(int i=0;i<baddies.size();i++){
			Actor b=(Actor)baddies.elementAt(i);
			b.position[0]=b.extra[0];
			b.position[1]=b.extra[1];
			b.extra[2]=sway[b.extra[3]];
		}
		setLives(lives-1);
		if(lives<=0){
			try{
				owner.clearSave();
			}catch(Exception e){
				e.printStackTrace();
			}
			createTextItem(owner.getProperty("M_GAME_OVER"),(short)1,48);
			return;
		}
		createTextItem(owner.getProperty("M_LOST_LIFE"),(short)10,48);
	}
	
	private final void spawnBurst(int x,int y,int[] color){
		PathMotion burst=new PathMotion(burstShape);
		burst.setTint(color);
		burst.setSteps(3);
		burst.setAltTint(backgroundColor);
		burst.setTint(backgroundColor,18);
		burst.setTiming(Clock.UNIT,Long.MAX_VALUE,Clock.UNIT/8L);
		addChild(new Actor(x,y,new Drawable(burst)));
	}
	
	// a number that floats up from where points were scored
	private final void spawnPopup(int x,int y,int value){
		NumberDisplay number=new NumberDisplay(x,y,4,digitSprite);
		number.hideLeadingZeros=1;
		number.setAlignment(2);
		number.layer=100;
		number.setIndex(value);
		number.setLifetime(32767);
		number.setFlag(1024,true);
		Decoration rise=new Decoration(number,16);
		rise.setValue(3,-3);
		rise.setValue(10220222,0);
		rise.setValue(4,10);
		number.setMotion(rise);
		number.setBounds(0,-12,Display.width,32767);
		number.setFlags(19);
		addChild(number);
	}
	
	// an extra life every 5000 points
	private void addScore(int value){
		int lastScore=score;
		score+=value;
		if(score/5000>lastScore/5000){
			setLives(lives+1);
		}
		setItemValue(owner.getProperty("M_SCORE"),score);
	}
	
	private void setLives(int remaining){
		lives=remaining;
		setItemValue(owner.getProperty("M_LIVES"),lives);
	}
	
	private void saveState() throws IOException{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		DataOutputStream data=new DataOutputStream(out);
		data.writeInt(score);
		data.writeInt(level);
		data.writeInt(lives);
		data.close();
		owner.saveData(out.toByteArray());
	}
	
	public final void onFocus(Actor actor){
		switch(actor.tags[2]){
		case 1:
			if(owner.checkHighScore(score)){
				createTextItem(owner.getProperty("M_NEW_HIGH_SCORE"),(short)2,48);
				return;
			}
			owner.showMenu();
			return;
		case 2:
			owner.showMenu();
			return;
		case 3:
		case 10:
			showPressFire();
			return;
		case 4:
			state=4;
			ship.setStyle(0);
			return;
		case 5:
			nextLevel();
			startWave();
			showLevelTitle();
			return;
		case 21:
			if(actor==shot)
				shot=null;
			return;
		case 22:
		case 23:
		case 24:
			fallers.removeElement(actor);
			return;
		case 25:
			if(actor==shield)
				shield=null;
			return;
		default:
			super.onFocus(actor);
			return;
		}
	}
	
	public final boolean canLeave(Actor actor){
		switch(actor.tags[2]){
		case 21:
			// The shot ends at the first baddie it touches.
			for(int i=0;i<baddies.size();i++){
				Actor b=(Actor)baddies.elementAt(i);
				if(b.collides(actor)){
					hitBaddie(b);
					return false;
				}
			}
			return true;
		case 22:
			if(state!=4||!actor.collides(ship)&&(shield==null||!actor.collides(shield)))
				return true;
			if(shield!=null){
				spawnBurst(actor.position[0],actor.position[1],hitColor);
				return false;
			}
			loseLife();
			return false;
		case 23:
		case 24:
			if(state!=4||!actor.collides(ship))
				return true;
			if(actor.tags[2]==23){
				raiseShield();
				return false;
			}
			addScore(bonusPoints);
			spawnPopup(actor.position[0],actor.position[1],bonusPoints);
			return false;
		default:
			return super.canLeave(actor);
		}
	}
	
	public final boolean updateOther(){
		if(state!=4){
			return true;
		}
		if(owner.isPressed(2)){
			ship.position[0]=Math.max(shipWidth/2,ship.position[0]-shipSpeed);
		}
		if(owner.isPressed(5)){
			ship.position[0]=Math.min(SCREEN_WIDTH-shipWidth/2,ship.position[0]+shipSpeed);
		}
		if(shield!=null){
			shield.position[0]=ship.position[0];
		}
		ticks++;
		if(ticks%bombDelay==0&&baddies.size()>0){
			dropBomb((Actor)baddies.elementAt(Display.nextInt(baddies.size())));
		}
		boolean down=ticks%fallDelay==0;
		for(int i=baddies.size()-1;i>=0;i--){
			Actor b=(Actor)baddies.elementAt(i);
			int[] e=b.extra;
			// Sideways baddies turn at the ends of their lane.
			b.position[0]+=e[2];
			if(b.position[0]-e[0]>=lane||e[0]-b.position[0]>=lane){
				e[2]=-e[2];
			}
			if(down){
				b.position[1]++;
			}
			// A baddie reaching the ship's row costs a life, unless the shield destroys it.
			if(b.getBottom()>=ship.getTop()){
				if(shield==null){
					loseLife();
					return true;
				}
				hitBaddie(b);
			}
		}
		return true;
	}
	
	public final void keyPressed(int keyCode){
		switch(state){
		case 4:
			// fire, or the 5 key
			if(keyCode==8||keyCode==53){
				fire();
			}
			return;
		default:
			return;
		}
	}
	
	public final void onBack(){
		createOverlay();
		level=0;
		score=0;
		resetPace();
		setLives(3);
		startWave();
		showLevelTitle();
		onPause();
	}
	
	// the first level's pace, for a new game or a replayed save
	private final void resetPace(){
		fallDelay=6;
		bombDelay=36;
	}
	
	public final void onConfirm() throws IOException{
		DataInputStream in=owner.openSaveStream();
		level=0;
		score=0;
		resetPace();
		// read in the order saveState writes them: score, level, lives
		int savedScore=in.readInt();
		int savedLevel=in.readInt();
		int savedLives=in.readInt();
		in.close();
		createOverlay();
		
		// nextLevel is replayed up to the saved level, so the speeds match it.
		score=savedScore;
		setItemValue(owner.getProperty("M_SCORE"),score);
		setLives(savedLives);
		while(level<savedLevel)nextLevel();
		startWave();
		showLevelTitle();
		onPause();
	}
	
	/**
	 * Skips the three ints that saveState writes.
	 */
	public final void readState(DataInputStream data) throws IOException{
		data.readInt();
		data.readInt();
		data.readInt();
		data.close();
	}
	
	public final void setOverlayVisible(boolean visible){
		super.setOverlayVisible(visible);
		if(visible){
			// A game that is over stays cleared.
			if(lives>0)
				try{
					saveState();
				}catch(Exception ignore){ }
			Display.sound.stop(battleSoundId);
			// Cleared so that onPause starts the loop again.
			soundStarted=false;
			return;
		}
		resetBar();
		onPause();
	}
	
	public final void initLayout(){
		battleSoundId=owner.loadSound("battle");
	}
	
	public final int getSlotCount(){
		return score;
	}
	
	public final Area createRoot(){
		return new Item(OFFSET_X,getBounds()[1]-12,screenBounds[2],screenBounds[3]);
	}
	
	public final void onPause(){
		if(!soundStarted&&state!=23010805){
			Display2.playMusic(battleSoundId,0);
			soundStarted=true;
		}
	}
	
	public final void onShow(){
		// Dropping the sheet and the frames cut from it lets the image be freed.
		sheet=null;
		flush();
	}
	
	public final boolean isReady(){
		showQuitDialog();
		return false;
	}
	
	public final void onHide(){
		if(!showStartDialog())
			onBack();
	}
}
