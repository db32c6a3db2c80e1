/*
 * Keeps a per-level table of top scores and player names, saves it to a record store and builds
 * two screens from it: a name-entry panel and a ranked list panel. The constructor sets every name
 * to a default and then tries loadScores, falling back to fillDefaultScores if that throws.
 * showNameEntry keeps the level and score in posX and posY and sets state 2, so keyPressed sends
 * keys to the input field until a confirm key calls insertScore, saves the table and notifies the
 * owner. insertScore leaves the new rank in a field, which buildHighscoreScreen reads to highlight
 * that row and then clears. The static lastName is shared by all instances and is stored with the
 * table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The highscore system for the game.
 */
public final class HighscoreScreen
    implements GameListener
{

    /**
     * Set to 2 while the name entry is shown, which is the only state keyPressed acts on, and to 1
     * by buildHighscoreScreen.
     */
    private int             state;

    /**
     * Together with levelCount, this sets the table size and the number of entries loadScores and
     * saveScores read and write, so changing either changes the stored record layout.
     */
    private int             maxEntries = 10;
    private int             levelCount = 3;

    private Display2         owner;
    private int[][]         scores;
    private String[][]      names;
    private String          placeholderName;
    /**
     * Static, so the last confirmed name prefills the next name entry in any instance; it is also
     * the first value in the stored record.
     */
    private static String   lastName = "";
    private Font                   textFont;
    private ItemStyle               scoreStyle;
    private ItemStyle               nameStyle;
    private InputField              nameField;
    /**
     * Row index of the most recently inserted score, or -1 when no row should be highlighted.
     */
    private int             rank;
    /**
     * posX holds the level and posY the score between showNameEntry and the confirm key.
     */
    private int             posX;
    private int             posY;

    /**
     * Creates a new HighscoreScreen.
     * @param disp the owning display.
     * @param foo  unused.
     * @param bar  unused.
     */
    public HighscoreScreen( Display2 disp, int foo, int bar )
    {
        textFont = Display2.getFont();
        scoreStyle = new ItemStyle( -1, 1, 32, Display.width );
        nameStyle = new ItemStyle( -1, 1, 33, Display.width );

        owner = disp;
        rank = -1;

        scores = new int[ levelCount ][ maxEntries ];
        names = new String[ levelCount ][ maxEntries ];
        for ( int i = 0; i < levelCount; ++i )
        {
            for ( int j = 0; j < maxEntries; ++j )
            {
                // Every slot gets a non-null name, so drawing and writeUTF in saveScores never
                // meet a null entry.
                names[ i ][ j ] = "maturus";
            }
        }

        // Builds a seven-character sample name that is used only to measure the width of the name
        // images.
        StringBuffer nbuf = new StringBuffer();
        for ( int i = 0; i < 7; ++i )
        {
            nbuf.append( "M" );
        }
        placeholderName = nbuf.toString();

        // If loading fails partway, the defaults replace every score, but any names already read
        // are kept.
        try
        {
            loadScores();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            fillDefaultScores();
        }
    }

    /**
     * Fills each level from the bottom slot upward, so the table is in descending order, which
     * insertScore relies on; for example, with a minimum of 100 and a step of 50, slot 9 gets 100
     * and slot 0 gets 550.
     */
    private final void fillDefaultScores()
    {
        for ( int i = 0; i < levelCount; ++i )
        {
            int score = owner.getMinDefaultScore();
            for ( int j = maxEntries - 1; j >= 0; --j )
            {
                scores[ i ][ j ] = score;
                score += owner.getDefaultScoreStep();
            }
        }
    }

    /**
     * Handle key events for the high score screen.
     * @param keyCode The key code of the key that was pressed.
     */
    public final void keyPressed( int keyCode )
    {
        // In state 1 or any other state, keys are ignored here.
        switch ( state )
        {
            // name entry is shown
            case 2:
                switch ( keyCode )
                {
                    // Cancel keys
                    case 15:
                    // Cancel closes the entry panel without inserting or saving the score.
                    case 42:
                        ( ( Display2 )owner ).activePanel.kill();
                        owner.setGameState( ( byte )3 );
                        owner.onNameEntryCancelled();
                    break;
                    // Confirm name keys
                    case 17:
                    case 35:
                        // Drops a trailing '_' cursor character from the typed text so that it is
                        // not stored as part of the name.
                        String entered = ( nameField.chars[ nameField.length - 1 ] == '_' ||
                                nameField.chars[ nameField.length - 1 ] == -2 ? new String(
                                nameField.chars, 0, nameField.length - 1 ) : new String( nameField.chars, 0, nameField.length ) );

                        // Set before saveScores so that the new name is written as the first value
                        // of the record.
                        lastName = entered;
                        ( ( Display2 )owner ).activePanel.kill();
                        // insertScore returns -1 and leaves the table unchanged when the score is
                        // below every entry; the table is still saved.
                        rank = insertScore( entered, posX, posY );
                        try
                        {
                            // A failed save is only printed, and the in-memory table keeps the new
                            // entry.
                            saveScores();
                        }
                        catch ( Exception ex )
                        {
                            ex.printStackTrace();
                        }

                        owner.onNameEntered();
                        owner.finishNameEntry();
                    break;
                    // Handle the remaining keys in the input field
                    default:
                        // All other keys edit the text of the input field.
                        nameField.handleKey( keyCode );
                    break;
                }
                break;
        }
    } //end keyPressed

    /**
     * Displays prompt for the player's name. 
     * @param level the level to save the score to.
     * @param score the score achieved by the player.
     */
    public final void showNameEntry( int level, int score )
    {
        
        // Held until the confirm key, which passes them to insertScore.
        posX = level;
        posY = score;

        state = 2;
        Panel entry = new Panel( 0, 0, Display.width, Display.height );
        Item item = new ImageBuilder( Display2.getFont(), nameStyle, placeholderName, null );

        // Twice the sample name's width plus 3 pixels; buildHighscoreScreen uses the same width
        // for its rows.
        int fieldWidth = ( item.bounds[ 2 ] << 1 ) + 3;
        ItemStyle fieldStyle = new ItemStyle( -1, 1, 34, fieldWidth );
        Actor enterName = Display2.addPaddedText( entry, owner.getString( "M_ENTER_NAME", "enter your name" ), ( short )0, 0, new int[]
        {
            4, 4, 4, 36
        } );
        nameField = new InputField( this, Display2.getFont(), fieldStyle, Display2.getTheme(), 7, null );
        // prefill the field with the last entered name
        if ( lastName != null && lastName.length() != 0 )
        {
            for ( int i = 0; i < nameField.chars.length; ++i )
            {
                nameField.chars[ i ] = '\0';
            }
            int length = lastName.length();
            for ( int i = 0; i < length; ++i )
            {
                nameField.chars[ i ] = lastName.charAt( i );
            }
            nameField.length = length;
            nameField.updateText();
            nameField.moveCursorToEnd();
        }
        else
        {
            nameField.reset();
        }
        nameField.setTheme( Display2.getTheme() );
        // Centered horizontally and placed 12 pixels above the top of the prompt.
        nameField.position[ 0 ] = Display.width / 2;
        nameField.setBottom( enterName.getTop() - 12 );
        entry.addChild( nameField );
        // Uses label codes 1 and 2; the screen's onEvent does nothing, so confirming and
        // cancelling are handled in keyPressed.
        Actor entered = Display2.addLabel( entry, Display2.showKeyHints ? ( "# " +
                owner.getString( "M_DONE", "done" ) ) : owner.getString( "M_DONE",
                "done" ), ( short )1, 0 );
        entered.setBottom( Display.height );
        entered.setRight( Display.width );
        entered.listener = this;

        Actor canceled =
                Display2.addLabel( entry, Display2.showKeyHints ? ( "* " +
                owner.getString( "M_CANCEL", "cancel" ) ) : owner.getString( "M_CANCEL",
                "cancel" ), ( short )2, 0 );
        canceled.setBottom( Display.height );
        canceled.setLeft( 0 );
        canceled.listener = this;

        ( ( Display )owner ).addLayer( entry );
        ( ( Display2 )owner ).activePanel = entry;
    }

    /**
     * Finds the first slot whose score is less than or equal to the new score, so a tie places the
     * new entry above the older equal ones, then shifts the lower entries down by one and drops
     * the last. For example, [500, 400, 300] with 400 inserted gives rank 1 and [500, 400 (new),
     * 400].
     */
    private final int insertScore( String name, int level, int score )
    {
        rank = -1;
        for ( int i = 0; i < maxEntries; ++i )
        {
            if ( scores[ level ][ i ] <= score )
            {
                rank = i;
                break;
            }
        }

        if ( rank == -1 )
        {
            // The score is below every stored entry, so nothing changes.
            return -1;
        }

        for ( int i = maxEntries - 1; i > rank; --i )
        {
            scores[ level ][ i ] = scores[ level ][ i - 1 ];
            names[ level ][ i ] = names[ level ][ i - 1 ];
        }

        scores[ level ][ rank ] = score;
        names[ level ][ rank ] = name;

        return rank;
    } //end insertScore

    /**
     * Checks if a stored score of the level is lower than the given one.
     * @param level the level to check.
     * @param score the score achieved by the player.
     * @return true if a stored score is lower, false otherwise.
     */
    public final boolean hasScoreBelow( int level, int score )
    {
        // Uses a strict comparison, so a score equal to the lowest entry returns false, even
        // though insertScore would place it.
        for ( int i = 0; i < maxEntries; ++i )
        {
            if ( scores[ level ][ i ] < score )
            {
                return true;
            }
        }
        return false;
    } //end hasScoreBelow

    /**
     * Builds the high score screen. 
     * @param level the level number of the highscore screen.
     * @return      a panel containing the high score screen. 
     */
    public final Panel buildHighscoreScreen( int level )
    {
        // Leaving state 2 makes keyPressed ignore keys while the list is shown.
        state = 1;

        Panel pan = new Panel( 0, 0, Display.width, Display.height );
        pan.setFillColor( Display2.getTheme() );
        owner.populateMenu( pan );
        // The first row starts at the bottom edge of the screen, and each later row is placed
        // below the one before.
        int y = Display.height;
        final ImageBuilder sidebarText = new ImageBuilder( textFont, scoreStyle, "0000000", null );
        final ImageBuilder sidebarName = new ImageBuilder( textFont, nameStyle, placeholderName, null );
        
        // Row images share the name field's width, and their height is one line of the name style.
        int width = ( sidebarName.bounds[ 2 ] << 1 ) + 3;
        int height = sidebarName.bounds[ 3 ];
        
        int yOffset = 12;

        // Runs maxEntries + 1 times: j = 0 is the title row, and j > 0 shows entry j - 1.
        for ( int j = 0; j <= maxEntries; ++j )
        {
            if ( j > 0 )
            {
                // Zero-padded to seven digits, the same length as the "0000000" sample used to
                // size the score image.
                sidebarText.setText( Display.padNumber( scores[ level ][ j - 1 ], 7 ) );
                sidebarName.setText( names[ level ][ j - 1 ] );
            }
            else
            {
                sidebarText.setText( owner.getString( "M_HIGHSCORES", "highscores" ) );
            }
            Image scoreImage = Display.createImage( width, height, 0 );
            Graphics graphics = scoreImage.getGraphics();
            
            int[] background = Display.backgroundColor;
            graphics.setColor( background[ 0 ], background[ 1 ], background[ 2 ] );

            graphics.fillRect( 0, 0, width, height );

            if ( j > 0 )
            {
                // The score and the name use anchor points 2 pixels apart on either side of the
                // image's center.
                sidebarText.paint( graphics, ( scoreImage.getWidth() / 2 ) + 1, 0 );
                sidebarName.paint( graphics, ( scoreImage.getWidth() / 2 ) - 1, 0 );
            }
            else
            {
                // Centers the title: for example, an image 120 pixels wide and a title 50 pixels
                // wide give x = 60 - 25 = 35.
                sidebarText.paint( graphics, ( ( scoreImage.getWidth() / 2 ) - sidebarText.bounds[ 2 ] / 2 ), 0 );

            }

            // Filled with the background color first and then made transparent in that color, so
            // only the text stays visible.
            scoreImage = Display.makeTransparent( scoreImage, Display.backgroundColor );
            Actor scoreBox = new Actor( new Drawable( scoreImage ) );
            scoreBox.position[ 0 ] = Display.width / 2;
            scoreBox.setTop( y );
            // Highlights the row of the newest entry and then resets rank, so only one build
            // highlights it.
            if ( rank >= 0 && ( j - 1 ) == rank )
            {
                scoreBox.setStyle( 6 );
                rank = -1;
            }

            Decoration deco = new Decoration( scoreBox, 16 );
            deco.setValue( 1, yOffset );
            deco.setValue( 4, 9 );
            deco.setValue( 10220222, 0 );
            deco.setValue( 3, -6 );

            scoreBox.setMotion( deco );

            pan.addChild( scoreBox );
            // The row gap is 8 pixels after the title and 2 after each entry, plus 4 more for y
            // only; with rows 20 pixels high, y grows by 32 after the title, while yOffset grows
            // by 28.
            y += scoreImage.getHeight() + ( j == 0 ? 8 : 2 );
            yOffset += scoreImage.getHeight() + ( j == 0 ? 8 : 2 );
            y += 4;
        }
        return pan;
    } //end buildHighscoreScreen

    private final void loadScores()
        throws IOException
    {
        // Record layout: lastName as UTF, then for each level and each slot in turn an int score
        // and a UTF name; this must match saveScores.
        DataInputStream in =
                Display2.openRecord( "highscore_agent" );

        lastName = in.readUTF();
        for ( int i = 0; i < levelCount; ++i )
        {
            for ( int j = 0; j < maxEntries; ++j )
            {
                scores[ i ][ j ] = in.readInt();
                names[ i ][ j ] = in.readUTF();
            }
        }

        // Not reached if a read throws, because the exception is passed to the constructor.
        in.close();
    } //end loadScores

    private final void saveScores()
        throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bout );

        out.writeUTF( lastName );
        for ( int i = 0; i < levelCount; ++i )
        {
            for ( int j = 0; j < maxEntries; ++j )
            {
                out.writeInt( scores[ i ][ j ] );
                out.writeUTF( names[ i ][ j ] );
            }
        }

        // Closing before toByteArray makes sure all written data is in the buffer.
        out.close();
        byte stormies[] = bout.toByteArray();
        Display2.saveRecord( "highscore_agent", stormies );
    } //end saveScores

    /**
     * The listener callbacks ignore events and answer true to every leave, select and motion
     * query.
     */
    public final void onEvent(Actor sender, int code)
    {
    }

    public final void onFocus(Actor sender)
    {
    }

    public final boolean canLeave(Actor sender)
    {
        return true;
    }

    public final boolean canSelect(Actor sender)
    {
        return true;
    }

    public final boolean onMotionEvent(Actor sender, int axis, int speed)
    {
        return true;
    }

}
