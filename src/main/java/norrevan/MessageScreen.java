/*
 * Runs an interactive help screen. It shows a header, a cursor graphic, a caption, a title line
 * and a message line over a 3 by 3 grid of key sprites with digits. Each new key press moves
 * messageIndex to the next message, and the digits tied to that message blink. run() draws
 * everything into a 104 by 80 off-screen image and blits it to the display on each pass, so
 * paint() stays empty. When index 9 is reached, the grid, digits and caption are hidden, a closing
 * graphic is painted for one last frame and the loop ends.
 */
package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MessageScreen extends BaseScreen {

    /**
     * Entries are shown one at a time on the second text line, selected by messageIndex.
     */
    private static final String[] messages = {
        MenuStrings.getLabel(MenuStrings.MENU_UP),
        MenuStrings.getLabel(MenuStrings.MENU_DOWN),
        MenuStrings.getLabel(MenuStrings.SELECT_MENU),
        MenuStrings.getLabel(MenuStrings.BACK),
        MenuStrings.getLabel(MenuStrings.PAUSE),
        MenuStrings.getLabel(MenuStrings.ACCELERATE),
        MenuStrings.getLabel(MenuStrings.BRAKE),
        MenuStrings.getLabel(MenuStrings.LEFT),
        MenuStrings.getLabel(MenuStrings.RIGHT),
        MenuStrings.getLabel(MenuStrings.BACK_ON_TRACK),
        "OK"};
    private static final int KEY_PRESSED_SUPPORTED = 1;
    private static final int KEY_HELD_SUPPORTED = 0;
    private static final int IMAGE_SPRITES_SUPPORTED = 1;
    private static final int SPRITE_OFFSET = 48;
    public boolean running;
    private boolean ready = false;
    private boolean pending;
    private int lastKey;
    /**
     * Set to 1 while a key is down and 0 after release; animateText() reads it every frame.
     */
    private int keyHeld = 0;
    int choice;
    /**
     * Indexes both messages and the blink switch in animateText(); it starts at 0 and only grows,
     * one step per key press.
     */
    int messageIndex;
    private Sprite headerSprite;
    private Sprite logoSprite;
    private Sprite[] helpSprites;
    private Sprite[] textSprites;
    private Sprite doneSprite;
    private int spareIndex;
    /**
     * textCount counts the caption glyph sprites, and textBase is the first slot of the two
     * 16-slot text lines in textSprites.
     */
    private int textCount = 0;
    private int textBase = 0;
    /**
     * Frame counter, incremented once per run() pass, that drives the blink period.
     */
    int tick;
    /**
     * Set on every key-free frame and cleared when a step is taken, so a held key advances only
     * once; because it starts false, a key already down at start must be released first.
     */
    private boolean advanceLatch;
    private ExtendedImage frameBuffer = null;
    private Image frameImage;
    private GraphicObjectManager objectManager;
    String platform = System.getProperty("microedition.platform");

    /**
     * buildLayout() must run before buildHelp(), because it allocates textSprites, which
     * buildHelp() fills at indices 48 to 56; both need objectManager to exist first.
     */
    public MessageScreen(ResourceLoader resourceLoader_) {
        frameImage = Image.createImage(104, 80);
        frameBuffer = new ExtendedImage(frameImage);
        objectManager = new GraphicObjectManager();
        buildLayout();
        buildHelp();
        System.gc();
        ready = true;
    }

    /**
     * Drops every sprite and the frame buffer; run() or animateText() would then hit null
     * references, so running must be false before this is called.
     */
    public void release() {
        doneSprite = null;
        helpSprites = null;
        logoSprite = null;
        headerSprite = null;
        textSprites = null;
        frameImage = null;
        frameBuffer = null;
        objectManager = null;
        System.gc();
    }

    /**
     * Advances the message on a fresh press, then sets which digit sprites are visible.
     * textSprites[48 + i] holds the sprite built from getDigitPixels(i + 1) for grid cell i,
     * counted left to right and top to bottom.
     */
    private void animateText() {
        boolean advance = false;
        int existingStates = 0;
        boolean on = false;

        if (keyHeld != 0) {
            advance = true;
        } else {
            advanceLatch = true;
        }

        // True only on the first frame of a press, since advanceLatch was set on the last key-free
        // frame.
        if (advance != false && advanceLatch == true) {
            advanceLatch = false;
            messageIndex++;
            showText(messages[messageIndex], 1, 57);
            // From message 4 on, the title line reads GAME and eight digits show, with only cell 8
            // hidden; before that only the centre and the four edge-middle cells (1, 3, 5, 7)
            // show.
            if (messageIndex > 3) {
                showText(MenuStrings.getLabel(MenuStrings.GAME), 0, 14);
                for (int i = 0; i < 9; i++) {
                    if (i == 8) {
                        textSprites[i + 48].setVisible(false);
                    } else {
                        textSprites[i + 48].setVisible(true);
                    }
                }
            } else {
                for (int i = 0; i < 9; i++) {
                    boolean isEmpty = (i == 0) | (i == 2) | (i == 6) | (i == 8);
                    if (isEmpty) {
                        textSprites[i + 48].setVisible(false);
                    } else {
                        textSprites[i + 48].setVisible(true);
                    }
                }
            }
        }

        // on is true for 8 of every 16 ticks, for example ticks 8 to 15 and 24 to 31, which gives
        // the blink.
        if (tick % 16 >= 8) {
            on = true;
        }

        // Runs after the visibility reset above, so the blink overrides it on the same frame.
        // Example: messageIndex 2 blinks cells 4 and 5, indices 52 and 53, which are the digit 5
        // and 6 sprites.
        switch (messageIndex) {
            case 0:
                textSprites[49].setVisible(on);
                break;
            case 1:
                textSprites[55].setVisible(on);
                break;
            case 2:
                textSprites[52].setVisible(on);
                textSprites[53].setVisible(on);
                break;
            case 3:
                textSprites[51].setVisible(on);
                break;
            case 4:
                textSprites[52].setVisible(on);
                break;
            case 5:
                textSprites[48].setVisible(on);
                textSprites[49].setVisible(on);
                textSprites[50].setVisible(on);
                break;
            case 6:
                textSprites[55].setVisible(on);
                break;
            case 7:
                textSprites[48].setVisible(on);
                textSprites[51].setVisible(on);
                break;
            case 8:
                textSprites[50].setVisible(on);
                textSprites[53].setVisible(on);
                break;
            case 9:
                textSprites[54].setVisible(on);
                break;
        }
    }

    /**
     * Loads a separate pack into a temporary loader, builds the key grid and its digits, then
     * clears the loader. Cell i sits at column i % 3 and row i / 3, 11 pixels apart. Example: i =
     * 5 puts the key at (56, 33) and its digit 2 pixels right and down at (58, 35).
     */
    private void buildHelp() {
        ResourceLoader resourceLoader = new ResourceLoader();
        resourceLoader.loadResources("symb-head.bin", "symb.bin");
        helpSprites = new Sprite[9];
        for (int i = 0; i != 9; i++) {

            // Every cell uses the same help_m50.bin data as a single-frame 16 by 12 sprite.
            helpSprites[i] = new Sprite(resourceLoader.getResource("help_m50.bin"), 0, 16, 12, resourceLoader.getResource("help_m50.mask"), 0, 1);
            helpSprites[i].setPosition(34 + (i % 3) * 11, i / 3 * 11 + 22);
            helpSprites[i].setVisible(true);
            objectManager.addObject(helpSprites[i]);
            textSprites[i + 48] = new Sprite(Assets.getDigitPixels(i + 1, false), 0, 8, 7, null, 0, 1);
            textSprites[i + 48].setPosition(36 + (i % 3) * 11, 24 + i / 3 * 11);
            // Corner cells 0, 2, 6 and 8 start hidden, matching the early-message layout in
            // animateText().
            boolean isEmpty = (i == 0) | (i == 2) | (i == 6) | (i == 8);
            if (isEmpty) {
                textSprites[i + 48].setVisible(false);
            } else {
                textSprites[i + 48].setVisible(true);
            }

            objectManager.addObject(textSprites[i + 48]);
        }
        resourceLoader.clear();
        resourceLoader = null;
        System.gc();
    }

    /**
     * Builds the fixed sprites and the text sprite pool. textSprites has 57 slots: caption glyphs
     * from 0, two 16-slot lines from textBase, and the nine digits from 48. The caption must
     * therefore be at most 16 characters, so the lines end before slot 48.
     */
    private void buildLayout() {
        headerSprite = new Sprite(Assets.getHeaderPixels(), 0, 88, 11, Assets.getHeaderMask(), 0, 1);

        headerSprite.setPosition(0, 0);
        headerSprite.setVisible(true);
        objectManager.addObject(headerSprite);

        logoSprite = new Sprite(Assets.getCursorPixels(), 0, 72, 9, Assets.getCursorMask(), 0, 1);


        logoSprite.setVisible(true);
        logoSprite.setPosition(14, 13);
        objectManager.addObject(logoSprite);

        textSprites = new Sprite[57];
        String string_1 = MenuStrings.getLabel(MenuStrings.HELP_TEXT);

        for (int i = 0; i < string_1.length(); i++) {
            // One single-frame sprite per caption character, placed 6 pixels apart from x 6 on the
            // header row.
            textSprites[textCount] = new Sprite(Assets.getCharPixels(string_1.substring(i, i + 1), false), 0, 8, 7, null, 0, 1);
            textSprites[textCount].setPosition(6 + i * 6, 0);
            textSprites[textCount].setVisible(true);
            objectManager.addObject(textSprites[textCount]);

            textCount++;
        }
        textBase = textCount;


        // two lines of 16 glyph sprites each, the second one masked
        for (int i = 0; i < 32; i++) {
            if (i < 16) {
                textSprites[textBase + i] = new Sprite(Assets.getFontPixels(), 0, 8, 7, null, 0, 29);
            } else {
                textSprites[textBase + i] = new Sprite(Assets.getFontPixels(), 0, 8, 7, Assets.getFontMask(), 0, 29);
            }

            // Line slots start hidden and parked at x 104, just past the right edge of the
            // 104-pixel frame, until showText() places them.
            textSprites[textBase + i].setVisible(false);
            textSprites[textBase + i].setPosition(104, 0);
            objectManager.addObject(textSprites[textBase + i]);
        }

        showText(MenuStrings.getLabel(MenuStrings.MENU_MAIN_TITLE), 0, 14);
        showText(messages[messageIndex], 1, 57);
        // Closing graphic, shown only when run() ends the help sequence.
        doneSprite = new Sprite(Assets.getMessagePixels(), 0, 80, 16, Assets.getMessageMask(), 0, 1);
        doneSprite.setPosition(10, 24);
        doneSprite.setVisible(false);
        objectManager.addObject(doneSprite);
        System.gc();
    }

    /**
     * Writes string on text line line (0 or 1) at height y, roughly centred: glyph i goes to x 50
     * + 6i - 3n for n bytes, so 4 bytes give x 38, 44, 50 and 56. The line's 16 sprites are hidden
     * first so a shorter string leaves no old glyphs; the string must fit those 16 slots.
     */
    private void showText(String string, int line, int y) {
        for (int i = 0; i < 16; i++) {
            textSprites[line * 16 + i + textBase].setVisible(false);
        }
        // Uppercasing puts letters on frames counted from 'A' = 0. Spaces stay hidden, and ä, ö and
        // ü, upper-cased or not, get frames 26 to 28.
        byte[] bytes = string.toUpperCase().getBytes();
        // The byte tests below and the centring assume getBytes() gives one byte per character in
        // the default encoding.
        for (int i = 0; i < bytes.length; i++) {
            textSprites[line * 16 + i + textBase].setPosition(50 + i * 6 - bytes.length * 3, y);
            textSprites[line * 16 + i + textBase].setFrame(bytes[i] - 65);
            // A space keeps the frame set above but is hidden; the letter checks that follow run
            // after setFrame, so they override its value.
            if (bytes[i] == 32) {
                textSprites[line * 16 + i + textBase].setVisible(false);
            } else {
                textSprites[line * 16 + i + textBase].setVisible(true);
            }
            if (bytes[i] == -4 || bytes[i] == -36) {
                textSprites[line * 16 + i + textBase].setFrame(28);
            }
            if (bytes[i] == -28 || bytes[i] == -60) {
                textSprites[line * 16 + i + textBase].setFrame(26);
            }
            if (bytes[i] == -10 || bytes[i] == -42) {
                textSprites[line * 16 + i + textBase].setFrame(27);
            }
        }
    }

    /**
     * Drawing happens through blitToScreen() in run(), so a repaint draws nothing here.
     */
    public void paint(Graphics g) {
    }

    public int getChoice() {
        return choice;
    }

    /**
     * Any key code counts as a press.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyHeld = 1;
    }

    protected void keyReleased(int keyCode) {
        lastKey = keyCode;
        keyHeld = 0;
    }

    
    /**
     * Frame loop with one yield per pass and no sleep, so the frame rate depends on the device.
     * Each pass clears the image, steps the text, lays the background pixels over the whole 104 by
     * 80 image, paints all sprites and blits.
     */
    public void run() {
        running = true;
        while (running) {
            Thread.yield();
            tick++;
            frameBuffer.clear((byte) 0);
            animateText();
             // After the last message, the grid, digits and caption are hidden and the closing
             // graphic is shown. running is cleared, but the rest of this pass still paints, so
             // that frame reaches the screen; the two text lines stay visible.
             if (messageIndex >= 9) {
                for (int i = 0; i < 9; i++) {
                    textSprites[i + 48].setVisible(false);
                }
                for (int i = 0; i < 9; i++) {
                    helpSprites[i].setVisible(false);
                }
                running = false;
                for (int i = 0; i < textBase; i++) {
                    textSprites[i].setVisible(false);
                }
                doneSprite.setVisible(true);
            }
            frameBuffer.setPixels(Assets.getScreenPixels(), 0, 0, 104, 80);
            objectManager.paint(frameBuffer, 0, 0);
            frameBuffer.blitToScreen(0, 0);
        }
    }
}
