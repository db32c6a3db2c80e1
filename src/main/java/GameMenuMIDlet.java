/*
 * Stores itself in Display2.midlet when constructed, then shows one GameMenu2, built on the first
 * start and reused after; pausing calls the menu's hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the games menu full screen.
 */
public final class GameMenuMIDlet extends MIDlet {
  private GameMenu2 menu;

  public GameMenuMIDlet() {
    Display2.midlet = this;
  }

  protected void startApp() {
    if (menu == null) {
      menu = new GameMenu2();
    }
    Display.getDisplay(this).setCurrent(menu);
  }

  protected void pauseApp() {
    menu.hideNotify();
  }

  protected void destroyApp(boolean unconditional) {
  }
}
