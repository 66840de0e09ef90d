/*
 * Shows and edits a racing game's high-score table, stored in the RMS record store "highscore".
 * The constructor loads the tables, builds sprites, then ranks the finished race's result from the
 * static time or score, inserting at most one new row. When a row is inserted, handleInput lets
 * the player spell a six-letter name and then saves all tables with saveScores. run drives
 * handleInput and repaint until a confirm key, or 1000 idle frames when not editing, clears
 * running; paint composes sprites into an off-screen buffer and draws the blinking edit cursor.
 * The name, time and score tables are static, so every instance shares and changes them.
 */
package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class RacerScreen
    extends BaseScreen
{
    /**
     * Six letter codes per row: rows for modes 0 (five levels of 30 bytes each, 0..149), 1
     * (150..179) and 2 (180..209), 210 bytes in all, matching the size saveScores writes.
     */
    static private byte [] highScoreNames =
    {
        0x0c, 0x00, 0x02, 0x1d, 0x1d, 0x1d, 0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04,
        0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d, 0x11, 0x00, 0x0b, 0x05, 0x1d, 0x1d,
        0x00, 0x0d, 0x0d, 0x00, 0x1d, 0x1d, 0x13, 0x07, 0x0e, 0x0c, 0x00, 0x12,
        0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04, 0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d,
        0x0b, 0x00, 0x11, 0x12, 0x1d, 0x1d, 0x12, 0x15, 0x04, 0x0d, 0x1d, 0x1d,
        0x0c, 0x04, 0x0b, 0x1d, 0x1d, 0x1d, 0x12, 0x07, 0x00, 0x11, 0x0a, 0x1d,
        0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04, 0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d,
        0x02, 0x07, 0x11, 0x08, 0x12, 0x1d, 0x13, 0x0e, 0x11, 0x12, 0x13, 0x0d,
        0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04, 0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d,
        0x12, 0x00, 0x0c, 0x1d, 0x1d, 0x1d, 0x0f, 0x04, 0x13, 0x04, 0x11, 0x1d,
        0x12, 0x0f, 0x08, 0x03, 0x04, 0x11, 0x12, 0x1b, 0x11, 0x04, 0x0d, 0x1d,
        0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04, 0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d,
        0x09, 0x0e, 0x0d, 0x1d, 0x1d, 0x1d, 0x0c, 0x00, 0x02, 0x1d, 0x1d, 0x1d,
        0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04, 0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d,
        0x11, 0x00, 0x0b, 0x05, 0x1d, 0x1d, 0x00, 0x0d, 0x0d, 0x00, 0x1d, 0x1d,
        0x0c, 0x00, 0x02, 0x1d, 0x1d, 0x1d, 0x0c, 0x0e, 0x01, 0x08, 0x0b, 0x04,
        0x12, 0x02, 0x0e, 0x0f, 0x04, 0x1d, 0x11, 0x00, 0x0b, 0x05, 0x1d, 0x1d,
        0x00, 0x0d, 0x0d, 0x00, 0x1d, 0x1d
    };


    // Default high score tables
    static public int [] times = { 550, 680, 700, 850, 900, 645, 770, 870,
                                    907, 1000, 652, 767, 885, 942, 1051, 793,
                                    801, 943, 1086, 1112, 794, 814, 923, 1065,
                                    1154 };
    /**
     * Score tables for modes 1 and 2, five rows each, highest first; times holds 25 entries at
     * index level*5 + row, lowest first, and all three are overwritten by loadScores and
     * updateRankings.
     */
    static public int [] scores1 = { 963, 876, 785, 621, 537 };
    static public int [] scores2 = { 863, 776, 685, 521, 437 };
    /**
     * Checked by updateRankings against scores1 or scores2 in modes 1 and 2 (higher wins), while
     * time is checked against times in mode 0 (lower wins).
     */
    static public int score;
    static public int time;
    static public int pending;
    public boolean running;
    public boolean paused = false;
    private boolean ready = false;

    private Sprite [] textSprites, scoreSprites;
    private Sprite background, overlay, marker;
    private Sprite message;
    private int count;
    /**
     * Edge trigger: set only while no key is down, and cleared when a key acts, so holding a key
     * changes a letter or the cursor once per press.
     */
    private boolean keyConsumed;
    private Image bufferImage;
    private ExtendedImage screenBuffer = null;
    private GraphicObjectManager objects;
    private boolean gameOver;
    private boolean newEntry = false;
    private boolean editing = false;
    private int frameCount = 0;
    private int j;
    private int firstRowSprite;
    private static final int STATE_RUNNING = 0x01;
    private static final int STATE_PAUSED = 0x00;
    private static final int STATE_OVER = 0x01;
    /**
     * Raw key code, or the Canvas game action when getGameAction maps the key to one of the five
     * handled actions.
     */
    private int lastKey;
    /**
     * 1 between keyPressed and keyReleased, otherwise 0; handleInput reads lastKey only while this
     * is set.
     */
    private int keyHeld = 0;

    /**
     * cursor (0..5) is the letter being edited, insertRow the inserted row (0..4), textCount the
     * number of title sprites.
     */
    private int selected, mode, level, cursor, spriteCount, insertRow, textCount;
    /**
     * Letter codes for the name being typed, each kept in 0..29 by the wrap in handleInput.
     */
    private byte [] nameBuffer = new byte[6];

    /**
     * The order matters: the tables must be loaded before ranking, and createSprites must run
     * before updateRankings because that fills sprites it allocates and relies on textCount.
     */
    public RacerScreen(int mode, int level, ResourceLoader loader)
    {
        // Choose mode and level
        this.mode = mode;
        this.level = level;
        this.newEntry = false;

        // Load the saved high scores
        this.loadScores();

        // 104x80 off-screen image that paint composes into before copying it to the display.
        bufferImage = Image.createImage(104, 80);
        screenBuffer = new ExtendedImage (bufferImage);

        this.objects = new GraphicObjectManager();

        // Create the sprites
        this.createSprites();

        // Clean up and generate the high scores table
        System.gc();
        this.updateRankings();
        // paint draws nothing until this is set, so no frame shows a half-built table.
        this.ready = true;
    }

    /**
     * Drops references to sprites and buffers; paint checks screenBuffer for null, so a later
     * repaint draws nothing.
     */
    public void release()
    {
        message = null;
        background = null;
        textSprites = null;
        scoreSprites = null;
        overlay = null;
        screenBuffer = null;
        objects = null;
        System.gc();
    }

    /**
     * Called once per frame by run; turns the held key into one of five actions and applies it to
     * the name editor or to leaving the screen.
     */
    private void handleInput()
    {
        // user input
        boolean left = false;
        boolean event = false;
        boolean up = false;
        boolean fire = false;
        boolean right = false;
        boolean down = false;

        // generate game events
        if (this.keyHeld != 0)
        {
            // Any held key resets the idle counter, which also keeps the paint cursor in its
            // hidden phase while the key is down.
            this.frameCount = 0;
            switch (lastKey)
            {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                up = true;
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                left = true;
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                right = true;
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                down = true;
                break;
            // Fire
            case -4:
                fire = true;
                break;
            case -12:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                event = true;
                break;

            }
        }
        else
        {
            // In case it's already released
            this.keyConsumed = true;
        }


        // While editing: confirm moves to the next letter, left/right move the cursor and up/down
        // change the letter code.
        if (this.editing)
        {
            if (event && this.keyConsumed)
            {
                this.keyConsumed = false;
                this.cursor++;
                if (this.cursor > 5)
                {
                    this.cursor = 5;
                    // Confirm on the last letter ends editing; the name is copied into the row at
                    // the same offsets updateRankings uses, then all tables are written out.
                    this.editing = false;

                    // Save the new high score to the RMS
                    for (int j = 0; j < 6; j++)
                    {
                        switch (this.mode)
                        {
                        case 0:
                            // Mode 0 rows sit at level*30 + row*6; for example level 2, row 1 is
                            // bytes 66..71.
                            highScoreNames[(this.insertRow * 6) + (this.level * 30) + j] =
                                this.nameBuffer[j];
                            break;

                        case 1:
                            highScoreNames[(this.insertRow * 6) + (150) + j] = this.nameBuffer[j];
                            break;

                        case 2:
                            highScoreNames[(this.insertRow * 6) + (180) + j] = this.nameBuffer[j];
                            break;
                        }
                    }

                    // All finished
                    this.saveScores();
                }
            }
            if (left && this.keyConsumed)
            {
                this.keyConsumed = false;
                this.cursor--;
                if (this.cursor < 0)
                {
                    this.cursor = 0;
                }
            }
            if (right && this.keyConsumed)
            {
                this.keyConsumed = false;
                this.cursor++;
                if (this.cursor > 5)
                {
                    this.cursor = 5;
                }
            }
            // Codes run 0..29 and wrap: up from 29 gives 0, down from 0 gives 29.
            if (up && this.keyConsumed)
            {
                this.keyConsumed = false;
                this.nameBuffer[this.cursor]++;
                if (this.nameBuffer[this.cursor] > 29)
                {
                    this.nameBuffer[this.cursor] = 0;
                }
            }
            if (down && this.keyConsumed)
            {
                this.keyConsumed = false;
                this.nameBuffer[this.cursor]--;
                if (this.nameBuffer[this.cursor] < 0)
                {
                    this.nameBuffer[this.cursor] = 29;
                }
            }
            // keyConsumed is false only when a key just acted, so the sprite for the edited letter
            // is refreshed once per press.
            if (!this.keyConsumed)
            {
                // Code 0x1d hides the letter sprite instead of showing a frame.
                if (nameBuffer[this.cursor] == 0x1d)
                {
                    // Matches the index drawNameRow used for this row: textCount + the spriteCount
                    // saved in firstRowSprite + the letter position.
                    this.textSprites[(this.textCount + this.firstRowSprite) + this.cursor].setVisible(false);
                }
                else
                {
                    this.textSprites[(this.textCount + this.firstRowSprite) + this.cursor].setFrame(
                        this.nameBuffer[this.cursor]);
                    this.textSprites[(this.textCount + this.firstRowSprite) + this.cursor].setVisible(true);
                }
            }
        }
        else
        {
            // After more than 1000 frames with no key held, the screen closes as if confirm were
            // pressed.
            if (this.frameCount > 1000)
            {
                event = true;
            }

            // Leaving clears running, which ends the run loop, and shows the exit message.
            if (event && this.keyConsumed)
            {
                this.running = false;
                this.message.setVisible(true);
            }

        }
    }

    /**
     * Adds sprites to the object manager in order: header, title letters, 35 score digits, then
     * the exit message.
     */
    private void createSprites()
    {
        this.background = new Sprite(Assets.getHeaderPixels(), 0, 88, 11,
                Assets.getHeaderMask(), 0, 1);
        this.background.setPosition(0, 0);
        this.background.setVisible(true);
        this.objects.addObject(this.background);

        String text = MenuStrings.getLabel(MenuStrings.HIGHSCORE);

        // Slots used are textCount title letters, then name rows at textCount + spriteCount, about
        // twice the title length plus 30, so 50 slots fit a title of up to 10 characters.
        this.textSprites = new Sprite[50];
        this.spriteCount = 0;

        // Render the title text
        for (int i = 0; i < text.length(); i++)
        {
            this.textSprites[this.spriteCount] = new Sprite(Assets.getCharPixels(text.substring(i, i +
                1), false), 0, 8, 7,
                                                            null, 0, 1);
            // Title letters step 6 pixels apart from x = 6 on the top line.
            this.textSprites[this.spriteCount].setPosition(i * 6 + 6, 0);
            this.textSprites[this.spriteCount].setVisible(true);
            this.objects.addObject(this.textSprites[this.spriteCount]);
            this.spriteCount++;
        }
        // Recorded so drawNameRow can place name sprites after the title slots.
        this.textCount = this.spriteCount;


        // Seven digit sprites per row for five rows; times use all seven, scores the first five.
        this.scoreSprites = new Sprite[35];
        for (int i = 0; i < this.scoreSprites.length; i++)
        {
            this.scoreSprites[i] = new Sprite(Assets.getDigitPixels(), 0, 8, 7,
                Assets.getDigitMask(), 0, 12);
            this.scoreSprites[i].setVisible(false);
            this.objects.addObject(this.scoreSprites[i]);
        }

        // Message shown when leaving the table
        this.message = new Sprite(Assets.getMessagePixels(), 0, 80, 16,
                Assets.getMessageMask(), 0, 1);
        // Hidden until handleInput leaves the screen.
        this.message.setPosition(10, 24);
        this.message.setVisible(false);
        this.objects.addObject(this.message);


        System.gc();
    }



    /**
     * Builds the five visible rows for the current mode, inserting the current result at the first
     * row it ties or beats; newEntry keeps it to one insert.
     */
    private void updateRankings()
    {
        boolean doInsert;
        for (int i = 0; i < 5; i++)
        {
            doInsert = false;
            switch (this.mode)
            {
            case 0:
                // At most one row is inserted per screen.
                if ((!this.newEntry) && (i < 5))
                {
                    // <= means a tie is placed above the older entry; for example level 1 time 760
                    // skips 645 and goes in at row 1 before 770.
                    if (this.time <= times[i + (this.level * 5)])
                    {
                        // There is a new high score
                        this.newEntry = true;
                        // Move all high scores & names down 1
                        for (j = 3; j >= i; j--)
                        {
                            // Walks from row 3 up to i so each row is copied before being
                            // overwritten; row 4 is dropped, and row i keeps its old name until
                            // editing writes the new one.
                            System.arraycopy(highScoreNames, (this.level * 30) + (j * 6),
                                             highScoreNames, (this.level * 30) + (j * 6) + 6, 6);
                            times[j + 1 + (this.level * 5)] = times[j + (this.level * 5)];
                        }
                        insertRow = i;
                        times[i + (this.level * 5)] = this.time;
                        doInsert = true;
                        this.editing = true;
                        // Saves the slot offset the new row's sprites will start at, so
                        // handleInput can find its letters.
                        this.firstRowSprite = this.spriteCount;
                    }
                }
                // Names are drawn for every row; the inserted row is drawn as editable letters.
                this.drawNameRow((this.level * 30) + (i * 6), 4, 15 + (i * 10),
                                 doInsert);
                this.drawScoreRow(mode, i, times[i + (this.level * 5)], 60, 15 + (i * 10));
                break;
            case 1:
                if ((!this.newEntry) && (i < 5))
                {
                    // >= puts a tied score above the older entry.
                    if (this.score >= scores1[i])
                    {
                        this.newEntry = true;
                        // Move all high scores & names down 1
                        for (j = 3; j >= i; j--)
                        {
                            System.arraycopy(highScoreNames, 150 + (j * 6),
                                             highScoreNames, 156 + (j * 6), 6);
                            scores1[j + 1] = scores1[j];
                        }
                        insertRow = i;
                        scores1[i] = this.score;
                        doInsert = true;
                        this.editing = true;
                        this.firstRowSprite = this.spriteCount;
                    }
                }
                this.drawNameRow(150 + (i * 6), 4, 15 + (i * 10),
                                 doInsert);
                this.drawScoreRow(mode, i, scores1[i], 60, 15 + (i * 10));
                break;
            case 2:
                if ((!this.newEntry) && (i < 5))
                {
                    if (this.score >= scores2[i])
                    {
                        this.newEntry = true;
                        // Move all high scores & names down 1
                        for (j = 3; j >= i; j--)
                        {
                            System.arraycopy(highScoreNames, 180 + (j * 6),
                                             highScoreNames, 186 + (j * 6), 6);
                            scores2[j + 1] = scores2[j];
                        }
                        insertRow = i;
                        scores2[i] = this.score;
                        doInsert = true;
                        this.editing = true;
                        this.firstRowSprite = this.spriteCount;
                    }
                }
                this.drawNameRow(180 + (i * 6), 4, 15 + (i * 10),
                                 doInsert);
                this.drawScoreRow(mode, i, scores2[i], 60, 15 + (i * 10));
                break;
            }
        }
    }

    /**
     * Creates six letter sprites at 6-pixel spacing in textSprites from textCount + spriteCount,
     * advancing spriteCount by six.
     */
    private void drawNameRow(int location, int x, int y, boolean doInsert)
    {
        // Draw each letter of the name
        for (int i = 0; i < 6; i++)
        {
            if (doInsert == false)
            {
                this.textSprites[this.textCount + this.spriteCount] =
                    new Sprite(Assets.getLetterData(highScoreNames[location + i], false),
                               0, 8, 7,
                               Assets.getLetterData(highScoreNames[location + i], true),
                               0, 1);
                this.textSprites[this.textCount + this.spriteCount].setVisible(true);
            }
            else
            {
                // An inserted row uses the full 29-frame font sprite so handleInput can switch
                // frames; only the first letter starts visible.
                this.textSprites[this.textCount + this.spriteCount] =
                    new Sprite(Assets.getFontPixels(), 0, 8, 7,
                               Assets.getFontMask(), 0, 29);
                if (i != 0)
                {
                    this.textSprites[this.textCount + this.spriteCount].setVisible(false);
                }
                else
                {
                    this.textSprites[this.textCount + this.spriteCount].setVisible(true);
                }
            }
            this.textSprites[this.textCount + this.spriteCount].setPosition(x + (i * 6), y);
            this.objects.addObject(this.textSprites[this.textCount + this.spriteCount]);
            this.spriteCount++;
        }
    }

    /**
     * Sets seven digit sprites for a time or five for a score in row place, using slots place*7
     * onward.
     */
    private void drawScoreRow(int mode, int place, int score, int x, int y)
    {
        if (mode == 0)
        {
            // Time as minutes, seconds and tenths
            this.scoreSprites[(place * 7) + 0].setPosition(x + 0, y);
            this.scoreSprites[(place * 7) + 1].setPosition(x + 6, y);
            this.scoreSprites[(place * 7) + 2].setFrame(10);
            this.scoreSprites[(place * 7) + 2].setPosition(x + 12, y);
            this.scoreSprites[(place * 7) + 3].setPosition(x + 15, y);
            this.scoreSprites[(place * 7) + 4].setPosition(x + 21, y);
            this.scoreSprites[(place * 7) + 5].setFrame(11);
            this.scoreSprites[(place * 7) + 5].setPosition(x + 27, y);
            this.scoreSprites[(place * 7) + 6].setPosition(x + 30, y);

            // Peels the value into digits with bases 10, 10, 6, 10, 6; for example 1154 gives
            // tenths 4, seconds 5 and 5, minutes 1 and 0, shown as 01, 55, 4 with separator frames
            // 10 and 11 between.
            this.scoreSprites[(place * 7) + 6].setFrame((score % 10));
            score = score / 10;
            this.scoreSprites[(place * 7) + 4].setFrame((score % 10));
            score = score / 10;
            this.scoreSprites[(place * 7) + 3].setFrame((score % 6));
            score = score / 6;
            this.scoreSprites[(place * 7) + 1].setFrame((score % 10));
            score = score / 10;
            this.scoreSprites[(place * 7) + 0].setFrame((score % 6));

            // Show the sprites
            for (int i = 0; i != 7; i++)
            {
                this.scoreSprites[(place * 7) + i].setVisible(true);
            }
        }
        else
        {
            // Five-digit score, right-aligned
            // 30, 24, 18, 12, 6
            for (int i = 0; i < 5; i++)
            {
                // The lowest digit goes rightmost at x + 30 and leading zeros are drawn, so 963
                // shows as 00963.
                this.scoreSprites[(place * 7) + i].setPosition(x + 30 - (i * 6), y);
                this.scoreSprites[(place * 7) + i].setFrame((score % 10));
                score = score / 10;
                this.scoreSprites[(place * 7) + i].setVisible(true);
            }
        }
        return;
    }

    /**
     * Rebuilds the frame each time from the background pixels, sprites and, when editing, a
     * blinking cursor drawn directly with Graphics.
     */
    public void paint(Graphics g)
    {
        if ((this.screenBuffer != null) && this.ready)
        {
            // Overwrites the whole buffer with the background before the sprites are painted on
            // it.
            this.screenBuffer.setPixels(Assets.getScreenPixels(), 0, 0, 104, 80);

            // Paint the objects on the screen buffer
            this.objects.paint(this.screenBuffer, 0, 0);
            this.screenBuffer.blitToScreen(0, 0);

            // The cursor blinks every 8 frames
            boolean flash = true;

            if (this.editing)
            {
                // The cursor shows when frameCount mod 16 is 8..15, so it is on for 8 frames and
                // off for 8.
                if ((frameCount % 16) < 8)
                {
                    flash = false;
                }
                if (flash)
                {
                    g.setColor(0xff, 0xff, 0xff);
                    // Positions follow drawNameRow's layout, letters 6 pixels apart from x = 4 and
                    // rows 10 apart from y = 15, with a white-black-white box around the letter.
                    g.drawRect(2 + (this.cursor * 6), 13 + (this.insertRow * 10), 10, 10);
                    g.drawRect(4 + (this.cursor * 6), 15 + (this.insertRow * 10), 6, 6);
                    g.setColor(0, 0, 0);
                    g.drawRect(3 + (this.cursor * 6), 14 + (this.insertRow * 10), 8, 8);
                }
            }
        }
    }

    public int getChoice()
    {
        return this.selected;
    }

    /**
     * Maps keys with a game action to the Canvas constants that handleInput switches on; other
     * keys keep their raw code.
     */
    protected void keyPressed(int keyCode)
    {
        this.lastKey = keyCode;

        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
            this.lastKey = Canvas.UP;
            break;
        case Canvas.LEFT:
            this.lastKey = Canvas.LEFT;
            break;
        case Canvas.RIGHT:
            this.lastKey = Canvas.RIGHT;
            break;
        case Canvas.DOWN:
            this.lastKey = Canvas.DOWN;
            break;
        case Canvas.FIRE:
            this.lastKey = Canvas.FIRE;
            break;
        }

        // Indicates that the key is depressed
        this.keyHeld = 1;
    }

    /**
     * Clearing keyHeld makes the next handleInput set keyConsumed, enabling the next press.
     */
    protected void keyReleased(int keyCode)
    {
        this.lastKey = keyCode;

        switch (getGameAction(keyCode))
        {
        case Canvas.UP:
            this.lastKey = Canvas.UP;
            break;
        case Canvas.LEFT:
            this.lastKey = Canvas.LEFT;
            break;
        case Canvas.RIGHT:
            this.lastKey = Canvas.RIGHT;
            break;
        case Canvas.DOWN:
            this.lastKey = Canvas.DOWN;
            break;
        case Canvas.FIRE:
            this.lastKey = Canvas.FIRE;
            break;
        }

        // Indicates that the key is released
        this.keyHeld = 0;
    }

    /**
     * Frame loop: each pass yields, advances frameCount, handles input and asks for a repaint
     * until running is cleared.
     */
    public void run()
    {
        this.running = true;
        while (this.running)
        {
            Thread.yield();

            this.screenBuffer.clear((byte)0);

            // Handle user input
            this.frameCount++;

            this.handleInput();

            // Request screen update

            this.repaint();
        }
    }

    /**
     * Writes the 280-byte layout into record 1: 210 name bytes, 25 times of 2 bytes, then 5 pairs
     * of scores1 and scores2 of 2 bytes each.
     */
    public void saveScores()
    {
        final int recordSize = 210 + 50 + 20;
        RecordStore rms = null;
        byte [] buffer = new byte[recordSize];

        int bufferLocation = 0;

        // Names
        System.arraycopy(highScoreNames, 0, buffer, bufferLocation, 210);
        bufferLocation = bufferLocation + 210;

        // Times
        for (int i = 0; i < 25; i++)
        {
            // Big-endian 16-bit values, for example 550 is stored as 0x02, 0x26; only the low 16
            // bits of each value are kept.
            buffer[bufferLocation + (i * 2)] = (byte)((times[i] & 0xff00) >> 8);
            buffer[bufferLocation + (i * 2) + 1] = (byte)(times[i] & 0xff);
        }
        bufferLocation = bufferLocation + 50;

        // Scores
        for (int i = 0; i < 5; i++)
        {
            // 260
            buffer[bufferLocation + (i * 4)] = (byte)((scores1[i] & 0xff00) >> 8);
            buffer[bufferLocation + (i * 4) + 1] = (byte)(scores1[i] & 0xff);
            buffer[bufferLocation + (i * 4) + 2] = (byte)((scores2[i] & 0xff00) >> 8);
            buffer[bufferLocation + (i * 4) + 3] = (byte)(scores2[i] & 0xff);
        }

        try
        {
            // Open or create the record store
            rms = RecordStore.openRecordStore("highscore", true);
            // Record 1 is updated once the store has any record, otherwise it is created.
            if (rms.getNumRecords() != 0)
            {
                rms.setRecord(1, buffer, 0, recordSize);
            }
            else
            {
                rms.addRecord(buffer, 0, recordSize);
            }
            rms.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure is ignored after trying to close the store, so the tables stay only in
            // memory.
            try
            {
                rms.closeRecordStore();
            }
            catch (Exception closeError)
            {
            }
        }
        rms = null;
        buffer = null;
    }

    /**
     * Reads the layout written by saveScores back into the static tables; if no store exists the
     * current tables are written out instead.
     */
    public void loadScores()
    {
        final int recordSize = 210 + 50 + 20;
        RecordStore rms = null;
        byte [] buffer = new byte[recordSize];

        int bufferLocation = 0;

        try
        {
            // Open the existing record store
            rms = RecordStore.openRecordStore("highscore", false);
        }
        catch (Exception e)
        {
            // RECORD STORE NOT FOUND - save new
            saveScores();
            // The tables keep their current values, which the new store now holds.
            return;
        }

        try
        {
            // On a failed read the method returns before touching any table, and finally still
            // closes the store.
            rms.getRecord(1, buffer, 0);
        }
        catch (Exception e)
        {
            // An unreadable record leaves the tables as they are.
            return;
        }
        finally
        {
            try
            {
                rms.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }

        // Names
        System.arraycopy(buffer, 0, highScoreNames, 0, 210);
        bufferLocation = bufferLocation + 210;

        // Times
        for (int i = 0; i < 25; i++)
        {
            // Rebuilds each value from its two bytes, for example 0x02, 0x26 gives 2*256 + 38 =
            // 550.
            times[i] = (toUnsigned(buffer[bufferLocation + (i * 2)]) * 256);
            times[i] += toUnsigned(buffer[bufferLocation + (i * 2) + 1]);
        }
        bufferLocation = bufferLocation + 50;

        // Scores
        for (int i = 0; i < 5; i++)
        {
            // 260
            scores1[i] = (toUnsigned(buffer[bufferLocation + (i * 4)]) * 256);
            scores1[i] += toUnsigned(buffer[bufferLocation + (i * 4) + 1]) ;
            scores2[i] = (toUnsigned(buffer[bufferLocation + (i * 4) + 2]) * 256);
            scores2[i] += toUnsigned(buffer[bufferLocation + (i * 4) + 3]) ;
        }

        // Cleanup
        rms = null;
        buffer = null;
    }

    /**
     * Maps a signed byte to 0..255; for example -28 becomes 228, while 0..127 are returned as they
     * are.
     */
    static public int toUnsigned(byte value)
    {
        int returnVal = value;
        if (returnVal < 0)
        {
            returnVal += 256;
        }

        return returnVal;
    }


}
