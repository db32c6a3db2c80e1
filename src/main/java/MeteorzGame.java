import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MeteorzGame extends GameMenu {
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
	
	private int score;
	
	public MeteorzGame(Display2 display){
		super(display);
	}
	
	public final void initLayout(){
	}
	
	public final int getSlotCount(){
		return score;
	}
	
	public final Area createRoot(){
		return new Item(OFFSET_X,getBounds()[1]-12,screenBounds[2],screenBounds[3]);
	}
	
	public final boolean updateOther(){
		return true;
	}
	
	public final void keyPressed(int keyCode){
	}
	
	public final void onPause(){
	}
	
	public final void onBack(){
		createOverlay();
	}
	
	public final void onShow(){
	}
	
	public final boolean isReady(){
		showQuitDialog();
		return false;
	}
	
	public final void onConfirm() throws IOException{
		onBack();
	}
	
	public final void readState(DataInputStream data) throws IOException{
		data.close();
	}
	
	public final void onHide(){
		if(!showStartDialog())
			onBack();
	}
}
