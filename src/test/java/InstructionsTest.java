/*
 * The help page of each game is opened from the menu with '*' and checked against its text
 * resource "M_HELP" plus the game index. Every <...> tag in that text must appear, in order, as an
 * actor with the width and height of the sprite that menu.createSpriteForKey builds for it. The
 * page's actors must also run down the page and end within Display.height. A second test checks
 * WrappedText on its own: the height a closing line break adds, and painting empty text.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InstructionsTest {
  @Test
  public void eachGamesTextShowsTheSpritesOfItsTagsAndAKeyGoesBack() throws Exception {
    GameMenu2 menu = Emulator.menu();
    for (int game = 0; game < 3; game++) {
      Emulator.key('*');
      Emulator.frames(1);
      assertEquals(5, menu.state);
      String text = menu.getString("M_HELP" + game, null);
      Vector tags = new Vector();
      // Each tag is taken with its angle brackets; the loop expects every '<' to have a matching
      // '>' after it.
      for (int i = text.indexOf('<'); i >= 0; i = text.indexOf('<', i + 1)) {
        tags.addElement(text.substring(i, text.indexOf('>', i) + 1));
      }
      assertTrue(tags.size() >= 5);
      // The page holds, in order, the sprite of each tag and the words beside it, all on screen.
      int sprites = 0;
      int top = 0;
      int bottom = 0;
      // The page's actors are walked through next, and their tops must never go back up the
      // screen.
      for (Actor a = (Actor)Emulator.field(menu.activePanel, "firstChild"); a != null; a = a.next) {
        assertTrue(a.getTop() >= top);
        top = a.getTop();
        bottom = Math.max(bottom, a.getBottom());
        // A panel, or an actor whose first frame is not WrappedText, counts as a tag's sprite;
        // lines of words are skipped.
        if (a instanceof Panel || !(a.animation.getFrame(0) instanceof WrappedText)) {
          int[] expected = menu.createSpriteForKey((String)tags.elementAt(sprites++)).getBounds();
          assertEquals(expected[2], a.getBounds()[2]);
          assertEquals(expected[3], a.getBounds()[3]);
        }
      }
      // Equal counts mean that no tag was left without a sprite.
      assertEquals(tags.size(), sprites);
      assertTrue(bottom <= Display.height);
      Emulator.key('5');
      Emulator.frames(1);
      assertEquals(3, menu.state);
      Emulator.key(Emulator.RIGHT);
    }
  }

  @Test
  public void aClosingBreakEndsTheLastLineAndNewTextDropsTheOldLines() throws Exception {
    Emulator.menu();
    WrappedText open = new WrappedText("one two");
    open.wrap(100);
    WrappedText closed = new WrappedText("one two \n");
    closed.wrap(100);
    // A trailing " \n" must not add the height of an empty line.
    assertEquals(open.getBounds()[3], closed.getBounds()[3]);

    // The new mutable Image starts white, so painting black empty text must leave every pixel
    // white, showing that setText dropped the old lines.
    closed.setColor(new int[] { 0, 0, 0 });
    closed.setText("");
    Image shot = Image.createImage(100, 60);
    closed.paint(shot.getGraphics(), 50, 30);
    int[] rgb = new int[100 * 60];
    shot.getRGB(rgb, 0, 100, 0, 0, 100, 60);
    for (int i = 0; i < rgb.length; i++) {
      assertEquals("nothing is drawn", 0xffffff, rgb[i] & 0xffffff);
    }
  }
}
