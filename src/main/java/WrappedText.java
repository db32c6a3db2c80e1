/*
 * Draws a string either as one line or, once wrap has been given a width, as a Vector of child
 * WrappedText lines stacked around y = 0. layout measures the text, sets offsetX for the
 * alignment, fills bounds, and then calls wrap with the stored maxWidth. wrap returns early while
 * maxWidth is still Integer.MAX_VALUE, so text stays on one line until wrap is called with a real
 * width, after which later layouts wrap again. paint either draws the single string or passes the
 * same x and y to every child, and each child applies its own offsetY. setColor and
 * propagateOffsets copy the color and positionOffset down to the children.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText implements Area
{

    /**
     * Vertical shift that the parent's wrap gives each child line.
     */
    private int             offsetY = 0;
    
    /**
     * Integer.MAX_VALUE means that no wrapping has been requested.
     */
    private int             maxWidth = Integer.MAX_VALUE;

    private Font            font;
    
    private int[]           color;
    
    private String          text;
    
    private int             textWidth = 0;
    
    private int             offsetX = 0;
    
    private int[]           positionOffset = { 0, 0 };
    
    /**
     * paint subtracts this value, so the y passed to paint is the baseline.
     */
    private int             baseline = 0;
    
    private int             lineGap = 0;
    
    private int             descent = 0;

    private int[]           padding;

    private int[]           border;

    /**
     * Holds x, y, width and height relative to the drawing point; padding index 0 is used as the
     * top, 1 as the left, 2 as the bottom and 3 as the right.
     */
    private int[]           bounds = new int[ 4 ];

    /** 1 = right aligned, 2 = centered, otherwise left aligned */
    private int             align;

    /**
     * Stays null while the text is drawn as one line.
     */
    private Vector          lines;

    /** Defaults */
    private static Font     defaultFont = Font.getFont( Font.FACE_PROPORTIONAL,
                                                        Font.STYLE_PLAIN,
                                                        Font.SIZE_MEDIUM );

    /** Defaults */
    private static int[]    defaultColor = Display.textColor;

    /** Defaults */
    private static int[]    zeroPadding = { 0, 0, 0, 0 };

    /** Defaults */
    private static int      defaultAlign = 2;

    /** Defaults */
    private static int      defaultIndent = 0;

    
    
    /**
     * Creates a new wrapped text element.
     * @param theText the text to show.
     */
    public WrappedText( String theText )
    {
        font = defaultFont;
        color = defaultColor;
        padding = zeroPadding;
        align = defaultAlign;
        
        border = null;
        text = theText;

        layout();
    } //end WrappedText

    /**
     * Sets the font for the wrapped text.
     * @param theFont the new font.
     */
    public final void setFont( Font theFont )
    {
        // layout also wraps again at the stored maxWidth, if one has been set.
        font = theFont;
        layout();
    } //end setFont

    /**
     * Sets the label text.
     * @param    theText the new label
     */
    public final void setText( String theText )
    {
        text = theText;
        // Lines of the old text go; layout wraps the new one again, unless it is empty.
        lines = null;
        layout();
    } //end setText

    /**
     * Sets the text color, also for all wrapped lines.
     * @param theColor the color as red, green and blue.
     */
    public final void setColor( int[] theColor )
    {
        color = theColor;
        // Children keep their own color array, so the new color has to be passed down to them.
        if ( lines != null )
        {
            Enumeration enumy = lines.elements();
            while ( enumy.hasMoreElements() )
            {
                ( ( WrappedText )enumy.nextElement() ).setColor( theColor );
            }
        }
    } //end setColor

    public final boolean paint( Graphics gfx, int x, int y )
    {
        // Draws with a TOP|LEFT anchor at y minus the baseline, which puts the baseline at y.
        if ( lines == null )
        {
            gfx.setFont( font );
            
            gfx.setColor( color[ 0 ], color[ 1 ], color[ 2 ] );

            gfx.drawString( text, x + offsetX + positionOffset[ 0 ],
                    ( y + offsetY + positionOffset[ 1 ] ) - baseline,
                    Graphics.TOP | Graphics.LEFT );
            return true;
        }
        else
        {
            // Every child gets the same x and y, and its offsetY places it vertically.
            Enumeration enumy = lines.elements();
            while ( enumy.hasMoreElements() )
            {
                ( ( WrappedText )enumy.nextElement() ).paint( gfx, x, y );
            }
        }
        
        return true;
    } //end paint

    public final int[] getBounds()
    {
        return bounds;
    } //end getBounds

    private void layout()
    {
        textWidth = font.stringWidth( text );
        int tmpHeight = font.getHeight();
        baseline = font.getBaselinePosition();
        descent = tmpHeight - baseline;
        
        switch ( align )
        {
            case 1:
                // Right alignment shifts the text left by its full width, so it ends at x.
                offsetX = ( int )( 0 - textWidth );
            break;
            case 2:
                // Integer halving: for example, a width of 41 gives offsetX = -20, and textWidth
                // becomes 40, which keeps the bounds symmetric.
                offsetX = ( int )( 0 - ( textWidth / 2 ) );
                textWidth = ( int )( 0 - ( offsetX << 1 ) );
            break;
            default:
                offsetX = ( int )( 0 );
            break;
        }

        // The box starts at the text's left edge minus the left padding, and its top is one
        // baseline above y.
        bounds[ 0 ] = ( int )( offsetX - padding[ 1 ] );
        bounds[ 1 ] = ( int )( 0 - baseline - padding[ 0 ] );
        bounds[ 2 ] = ( int )( textWidth + padding[ 1 ] + padding[ 3 ] );
        bounds[ 3 ] = ( int )( baseline + descent + padding[ 0 ] + padding[ 2 ] );

        /** Handle wrapping. **/
        wrap( maxWidth );
    } //end layout

    /**
     * Handle line wrapping.
     * @param width the maximum width for the line, in pixels.
     */
    public final void wrap( int width )
    {
        // Does nothing for a non-positive width, for Integer.MAX_VALUE, or for empty text.
        if ( width <= 0 || width == Integer.MAX_VALUE || text.equals( "" ) )
        {
            return;
        }

        // Kept, so that later calls to layout wrap at the same width.
        maxWidth = width;
        lines = new Vector();
        StringBuffer currentLine = new StringBuffer();
        Vector wordList = new Vector();
        int i = 0;
        // Splits only on single spaces, so consecutive spaces give empty words, and a line break
        // counts only when it stands alone as its own "\n" word.
        while ( i < text.length() )
        {
            StringBuffer currentWord = new StringBuffer();
            while ( i < text.length() && text.charAt( i ) != ' ' )
            {
                currentWord.append( text.charAt( i++ ) );
            }
            wordList.addElement( currentWord.toString() );
            // skip the separating space
            ++i;
        }

        Enumeration enumy = wordList.elements();
        String word = enumy.nextElement().toString();

        while ( true )
        {
            // Each word is added with a leading space, so every stored line starts with a space,
            // and the measurement includes it.
            int tempWidth = font.stringWidth(
                    currentLine.toString() + " " + word );

            // If the word would overflow a line that already has content, that line is stored and
            // the same word is tried again on an empty line; a single word wider than maxWidth is
            // therefore still placed alone on a line.
            if ( ( tempWidth >= maxWidth ) && ( currentLine.length() != 0 ) )
            {
                lines.addElement( new WrappedText( currentLine.toString() ) );
                currentLine = new StringBuffer();
            }
            else
            {
                currentLine.append( ' ' );
                currentLine.append( word );

                if ( enumy.hasMoreElements() )
                {
                    // Each "\n" word closes the current line; when the list ends on one, the loop
                    // stops.
                    for ( word = enumy.nextElement().toString();
                            word.equals( "\n" ); word = enumy.nextElement().toString() )
                    {
                        lines.addElement( new WrappedText( currentLine.toString() ) );
                        currentLine = new StringBuffer();
                        if ( !enumy.hasMoreElements() )
                        {
                            word = null;
                            break;
                        }
                    }
                    if ( word == null )
                    {
                        break;
                    }
                }
                else
                {
                    word = null;
                    break;
                }
            }
        }
        // A closing line-break word has already ended the last line.
        if ( currentLine.length() != 0 )
        {
            lines.addElement( new WrappedText( currentLine.toString() ) );
        }
        // Starts half the block's height above 0, so the block is centered; for example, a line
        // height of 20 with 3 lines gives offsets -30, -10 and 10.
        int y = 0 - ( ( ( baseline + descent + lineGap ) * lines.size() ) / 2 );
        enumy = lines.elements();
        while ( enumy.hasMoreElements() )
        {
            WrappedText theText = ( WrappedText )enumy.nextElement();
            theText.offsetY = y;
            // setFont lays out the child, and its maxWidth stays Integer.MAX_VALUE, so children
            // never wrap again; layout runs once more after the alignment is copied.
            theText.setFont( font );
            theText.align = align;
            theText.layout();
            theText.setColor( color );
            y += ( baseline + descent + lineGap );
        }

        // The width of the box is maxWidth, whatever the actual widths of the lines are.
        switch ( align )
        {
            case 1:
                bounds[ 0 ] = ( int )( 0 - maxWidth );
            break;
            case 2:
                bounds[ 0 ] = ( int )( 0 - ( maxWidth / 2 ) );
            break;
            default:
                bounds[ 0 ] = ( int )( 0 );
            break;
        }

        bounds[ 0 ] = ( int )( bounds[ 0 ] - padding[ 1 ] );
        // The top is the first line's offset minus one baseline and the top padding, and the
        // height covers every line, each including the line gap.
        bounds[ 1 ] = ( int )( 0 - ( ( baseline + descent + lineGap ) * lines.size() ) / 2 - baseline - padding[ 0 ] );
        bounds[ 2 ] = ( int )( maxWidth + padding[ 1 ] + padding[ 3 ] );
        bounds[ 3 ] = ( int )( ( baseline + descent + lineGap ) * lines.size() + padding[ 0 ] + padding[ 2 ] );
        propagateOffsets();
    } //end wrap

    /**
     * Copies this text's positionOffset into every child line, because paint for each line uses
     * only that line's own offset.
     */
    private void propagateOffsets()
    {
        if ( lines == null )
        {
            return;
        }
        Enumeration enumy = lines.elements();
        while ( enumy.hasMoreElements() )
        {
            WrappedText WrappedText = ( WrappedText )enumy.nextElement();
            int tmpX = positionOffset[ 0 ];
            int tmpY = positionOffset[ 1 ];
            WrappedText.positionOffset[ 0 ] = tmpX;
            WrappedText.positionOffset[ 1 ] = tmpY;
        }
    } //end propagateOffsets

}
