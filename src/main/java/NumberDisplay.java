import javax.microedition.lcdui.Graphics;

public final class NumberDisplay extends Actor {
  /** Ten to the power of columns; one more than the largest index shown. */
  private int maxIndex;
  
  /** The number of digits for this NumberDisplay. */
  private int columns;
  
  private int index;
  
  /** The width in pixels of each cell used to display number data. */
  private int cellPitch;
  
  /** The number of pixels (could be negative) between each number cell */
  private int spacing;
  
  private int[] bounds;
  
  /** 0 = left, 1 = right, 2 = centered. */
  private int alignment = 0;
  
  private Drawable bonusFrame;
  private Actor bonusPos;
  
  /** 2 wraps the index around maxIndex, any other value clamps it. */
  private int indexMode = 2;
  
  /**
   * How the NumberDisplay behaves with leading '0' digits.  If nonzero, a leading
   * '0' digit is not drawn.  So for example if the set index on a NumberDisplay were
   * to be 56, but the NumberDisplay were capable of showing three digits, only the
   * '56' would be drawn instead of '056'.
   */
  public int hideLeadingZeros = 0;
  
  public NumberDisplay(int X, int Y, int columns, Drawable anim) {
    super(X, Y);
    setSprite(anim);
    
    animation.rewind();
    // For 3 columns maxIndex is 1000, so 0..999 can be shown.
    maxIndex = MathUtil.pow(10, columns);
    this.columns = columns;
    index = 0;
    animation.refresh();
    cellPitch = animation.getFrameBounds()[2];
    // Needed because setSprite, called above, ends in setSpacing, which sets bounds to null.
    if (bounds == null) {
      bounds = new int[4];
    }
    bounds[2] = cellPitch * columns;
    bounds[3] = animation.getFrameBounds()[3];
    setFlag(1024, false);
  }
  
  /**
   * Sets the digit animation and recomputes the cell pitch and bounds.
   * @param anim
   */
  public final void setSprite(Drawable anim) {
    super.setSprite(anim);
    anim.refresh();
    cellPitch = anim.getFrameBounds()[2];
    getBounds();
    bounds[2] = cellPitch * columns;
    bounds[3] = anim.getFrameBounds()[3];
    setSpacing(spacing);
  }
  
  public final void setIndex(int n) {
    if (indexMode == 2) {
      // Wrap mode: 1234 shows 234. Clamp mode shows 999. Negative input ends at 0 in both modes.
      index = n % maxIndex;
    } else {
      index = n;
      if (index >= maxIndex) {
        index = maxIndex - 1;
      }
    }
    
    if (index < 0) {
      index = 0;
    }
  } // end method setIndex()
  
  public final void setSpacing(int spacing) {
    // Clearing bounds makes getIntBounds reallocate it.
    bounds = null;
    this.spacing = spacing;
    cellPitch = animation.getFrameBounds()[2];
    // A frame 8 wide with spacing -1 gives a pitch of 7.
    cellPitch += spacing;
    
    Drawable bonusFrame = this.bonusFrame;
    if (bonusFrame != null) {
      this.bonusFrame = bonusFrame;
      bonusPos = new Actor(this.bonusFrame);
      bonusPos.setTop(getBounds()[1]);
      bounds[2] = cellPitch * columns
                  + bonusFrame.getFrameBounds()[2];
    }
  }
  
  public final boolean paint(int x, int y, Graphics g) {

    int startX = x;
    
    int n = maxIndex / 10;

    int k = index;

    int w = 0;

    // handle center alignment
    if (alignment == 2) {
      startX -= getBounds()[2] / 2;
      
      if (bonusFrame == null) {
        startX += animation.getFrameBounds()[2] / 2;
      }
    }
    
    for (; n >= 1; n /= 10) {

      // Digits come out most significant first: 56 in 3 columns gives 0, 5, 6.
      w = k / n;
      k -= w * n;

      // A zero is skipped only when no higher digit is nonzero. The last digit is always drawn, so
      // 0 shows as "0". Right alignment shifts by the skipped cell and center alignment by half of
      // it.
      if (hideLeadingZeros != 0
          && n != 1
          && index < n * 10
          && w <= 0
      ) {
        if (hideLeadingZeros == 1
            && alignment == 2
        ) {
          startX += cellPitch / 2;
        } else if (hideLeadingZeros == 1
                   && alignment == 1) {
          startX += cellPitch;
        }
      } else {
        animation.setFrame(w);
        
        animation.drawFrame(g, startX, y);
    
        startX += cellPitch;
      }
      
    }


    if (bonusFrame != null) {
      bonusPos.setTop(getBounds()[1]);

      // After the loop w is the ones digit: 52 selects bonus frame 1.
      switch (w) {
        case 1:
          bonusFrame.setFrame(0);
          break;
        case 2:
          bonusFrame.setFrame(1);
          break;
        case 3:
          bonusFrame.setFrame(2);
          break;
        default:
          bonusFrame.setFrame(3);
          break;
      } // end switch

      bonusFrame.drawFrame(g, startX,
                       y - (animation.getFrameBounds()[3] - bonusFrame.getFrameBounds()[3]) / 2);
    } // end if

    return true;
  } // end method paint()


  
  public final int[] getBounds() {
    if (bounds == null) {
      bounds = new int[4];
    }
    bounds[0] = position[0] + animation.getFrameBounds()[0];
    bounds[1] = position[1] + animation.getFrameBounds()[1];
    // The trailing gap is left out: 3 columns, frame 8, spacing 2 give 28.
    bounds[2] = columns * cellPitch - spacing;
    bounds[3] = animation.getFrameBounds()[3];
    
    if (alignment == 2) {
      bounds[0] = position[0] - bounds[2] / 2;
    }
    
    return bounds;
  }
  
  public final void setAlignment(int alignment) {
    bounds = null;
    this.alignment = alignment;
  }
}
