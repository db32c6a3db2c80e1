import javax.microedition.lcdui.Font;

/**
 * A line of text typed on the phone keypad: each digit key steps through its letters, the next
 * key or RIGHT moves on to a new letter, LEFT deletes one. A trailing '_' is the cursor.
 */
public final class InputField extends Actor {
  private static final String[] LETTERS = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
      "wxyz9" };

  public char[] chars;
  public int length;

  private ImageBuilder builder;
  private int lastKey = -1;

  public InputField(GameListener owner, Font font, ItemStyle style, int[] theme, int maxLength, String text) {
    listener = owner;
    chars = new char[maxLength + 1];
    builder = new ImageBuilder(font, style, "", new int[] { 2, 2, 2, 2 });
    animation = new Drawable(builder);
    setTheme(theme);
    reset();
    if (text != null) {
      for (int i = 0; i < text.length() && i < maxLength; i++) {
        chars[i] = text.charAt(i);
      }
      length = Math.min(text.length(), maxLength);
      moveCursorToEnd();
    }
  }

  public void setTheme(int[] theme) {
    builder.setBackground(theme);
  }

  /** Empties the field down to the cursor. */
  public void reset() {
    chars[0] = '_';
    length = 1;
    lastKey = -1;
    updateText();
  }

  /** Puts the cursor after the last letter, when there is room for another letter. */
  public void moveCursorToEnd() {
    if (length < chars.length - 1 && (length == 0 || chars[length - 1] != '_')) {
      chars[length++] = '_';
    }
    lastKey = -1;
    updateText();
  }

  public void updateText() {
    builder.setText(new String(chars, 0, length));
  }

  public void handleKey(int keyCode) {
    if (keyCode >= '0' && keyCode <= '9') {
      String letters = LETTERS[keyCode - '0'];
      if (length > 0 && chars[length - 1] == '_') {
        chars[length - 1] = letters.charAt(0);
      } else if (keyCode == lastKey && length > 0) {
        int next = (letters.indexOf(chars[length - 1]) + 1) % letters.length();
        chars[length - 1] = letters.charAt(next);
      } else if (length < chars.length - 1) {
        chars[length++] = letters.charAt(0);
      }
      lastKey = keyCode;
    } else if (keyCode == 5 || keyCode == 8) {
      moveCursorToEnd();
    } else if (keyCode == 2 && length > 0) {
      if (chars[length - 1] == '_' && length > 1) {
        length--;
      }
      chars[length - 1] = '_';
      lastKey = -1;
    }
    updateText();
  }
}
