package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RaceScreen extends BaseScreen {
    /** Menu item labels */
    private static final String[] menuLabels = {
        MenuStrings.getLabel(MenuStrings.NEW),
        MenuStrings.getLabel(MenuStrings.TRACK),
        MenuStrings.getLabel(MenuStrings.CAR),
        MenuStrings.getLabel(MenuStrings.HIGHSCORE),
        MenuStrings.getLabel(MenuStrings.BACK),
    };

    // Thread lifecycle flags
    public boolean running;
    public boolean finished = false;
    private boolean ready = false;

    // Font sprites for menu text display
    private Sprite[] textSprites;
    /**
     * Bounds the total number of glyphs: all menu labels, plus the mode title, plus one track
     * name. A larger total overflows the array.
     */
    private static final int MAX_TEXT_SPRITES = 72;

    // Background and overlay sprites
    private Sprite titleSprite;
    private Sprite carSprite;
    private Sprite startLightSprite;
    private Sprite backgroundSprite;
    private Sprite trackSprite;
    private Sprite symbolSprite;
    private Sprite selectorSprite;
    private Sprite bannerSprite;

    // RNG for track/car randomization
    private Random random = new Random();

    private int pendingAction; // final action code returned to caller
    private int textCount = 0; // sprite index counter for menu text
    private int textEnd = 0;   // sprite index after the menu labels

    // Input handling
    private boolean keyConsumed;

    // 104x80 off-screen buffer blitted to the display
    private Image frameImage;
    private ExtendedImage screenBuffer = null;
    private GraphicObjectManager objectManager;
    private boolean dirty;

    // Menu phases
    private static final int STATE_INTRO = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_SLIDE_OUT = 2;
    private static final int STATE_DONE = 3;

    private int slideX = -50;  // horizontal slide position
    private int slideStep = 10; // slide speed
    private int phase = STATE_INTRO; // current animation phase

    private int menuIndex = 0;    // which menu item is selected (0-4)

    private static final int OPTION_ON = 1;
    private static final int OPTION_OFF = 0;
    private static final int OPTION_TOGGLE = 1;

    private int lastKey;
    private int keyDown = 0;

    int packedState;

    // Game initialization parameters (from racer)
    private int trackIndex;  // selected track (0-4)
    private int mode;        // game mode
    private int carIndex;    // selected car sprite frame (0-2)
    private boolean savedRace;

    // Car selector position offsets
    private int carOffsetX = 28;
    private int carOffsetY = 37;

    public RaceScreen(ResourceLoader resources) {
        // === Load game init parameters ===
        mode = racer.menuMode;
        trackIndex = racer.selectedLevel;  // track selection
        carIndex = racer.selectedCar;    // car sprite frame
        savedRace = racer.savedRace;

        // Create 104x80 off-screen buffer
        frameImage = Image.createImage(104, 80);
        screenBuffer = new ExtendedImage(frameImage);

        // Create sprite object manager
        objectManager = new GraphicObjectManager();

        // Load and create game sprites
        loadSprites(resources);

        // Handle different game modes
        switch (mode) {
        case 0: // mode 0
            applyMenuVisibility(); // Set up initial visibility
            break;

        case 1: // mode 1
            // loadSprites has already run by this point, so its mode 1 check saw trackIndex from
            // selectedLevel, not from grandPrixTrack.
            trackIndex = racer.grandPrixTrack; // restore last track
            if (trackIndex == 0) {
                applyMenuVisibility();
                RacerScreen.score = 0; // reset score
            }
            break;

        case 2: // mode 2
            // Randomize track and car for new game
            trackIndex = random.nextInt() & 7; // random 0-7
            trackIndex %= 5; // clamp to 0-4
            RacerScreen.score = 0; // reset score for new game
            // Masking gives 0-3 and the modulo folds 3 onto 0, so carIndex ends in 0-2, matching
            // the three car frames.
            carIndex = random.nextInt() & 3; // random 0-3
            carIndex %= 3; // clamp to 0-2
            break;
        }

        // Set only after all sprites exist and the mode-specific setup is done.
        ready = true; // signal initialization complete
        System.gc(); // request garbage collection
    }

    /**
     * Drops every sprite and buffer reference. run and updateMenu must not be called after this.
     */
    public void release() {
        bannerSprite = null;
        startLightSprite = null;
        titleSprite = null;
        carSprite = null;
        backgroundSprite = null;
        textSprites = null;
        trackSprite = null;
        symbolSprite = null;
        frameImage = null;
        screenBuffer = null;
        objectManager = null;
        System.gc();
    }

    /**
     * Main menu state machine — handles all menu animation phases.
     *
     * Phases:
     *   0 = intro slide-in
     *   1 = waiting for input
     *   2 = slide-out animation
     *   3 = menu finished
     */
    private void updateMenu() {
        // Read raw keyboard input flags
        int isEnterOrFire           = 0;  // selection keys
        int isLeft                  = 0;
        int isRight                 = 0;
        int isUp                    = 0;
        int isDown                  = 0;
        int isBack                  = 0;
        if (keyDown != 0) {
            // Check which key was pressed
            switch (lastKey) {
                case -12: isBack = 1; break;
                case -4: case 8: case '5': isEnterOrFire = 1; break;
                case 1: case '2': isUp = 1; break;
                case 2: case '4': isLeft = 1; break;
                case 5: case '6': isRight = 1; break;
                case 6: case '8': isDown = 1; break;
            }
        } else {
            // keyConsumed becomes true only on a frame with no key held. Each press therefore
            // triggers at most one menu step, and holding a key does not repeat it.
            keyConsumed = true; // reset for new key press
        }

        // State machine for menu phases
        switch (phase) {
        case STATE_INTRO: // 0: Intro — slide menu in from left
            if (keyDown != 0) {
                // Any key press advances to menu display
                slideX = 0;
                phase = STATE_MENU;
                slideStep = 1;
            }
            // This check runs after the key check, so in these modes it overrides phase 1 and ends
            // the menu with action 1 without showing it.
            if (mode == 2 || (trackIndex != 0 & mode == 1)) {
                // Skip the menu and finish with action 1
                phase = STATE_DONE;
                pendingAction = 1;
            } else {
                slideIn(menuIndex); // continue slide-in animation
            }
            break;

        case STATE_MENU: // 1: Menu displayed — wait for navigation
            // Next item, wrapping to the first
            if (isDown != 0 && keyConsumed) {
                menuIndex++;
                if (menuIndex > menuLabels.length - 1) {
                    menuIndex = 0;
                }
                keyConsumed = false;
                // Moving to another item slides the current panel out to the left. slideOut then
                // switches visibility and slides the new panel in.
                phase = STATE_SLIDE_OUT; // trigger slide-out transition
            }
            // Previous item, wrapping to the last
            if (isUp != 0 && keyConsumed) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuLabels.length - 1;
                }
                keyConsumed = false;
                phase = STATE_SLIDE_OUT; // trigger slide-out transition
            }
            // BACK key: return to previous screen
            if (isBack != 0) {
                // Unlike the other keys, this one does not wait for keyConsumed.
                phase = STATE_DONE;
                pendingAction = 2; // return code: back
            }
            // Position title marker based on menu index
            titleSprite.setPosition(45, 14 + menuIndex * 8);

            if (isEnterOrFire != 0 || isLeft != 0 || isRight != 0) {
                if (keyConsumed) {
                    keyConsumed = false; // debounce

                    // Handle selected menu item
                    switch (menuIndex) {
                    case 0:
                        phase = STATE_DONE;
                        pendingAction = 1;
                        break;

                    case 1: // cycle track or begin
                        if (mode == 0) {
                            // Increment track
                            if (isEnterOrFire != 0 || isRight != 0) {
                                trackIndex++;
                            }
                            // Decrement track
                            if (isLeft != 0) {
                                trackIndex--;
                            }
                            // Wrap around (0-4)
                            if (trackIndex < 0) {
                                trackIndex = 4;
                            }
                            // A decrement from 0 was already turned into 4 above; an increment
                            // from 4 gives 5, which wraps to 0 here.
                            trackIndex %= 5;
                        }
                        // In mode 1 with a saved race, item 1 begins the race with action 0 instead
                        // of changing the track.
                        if (mode == 1 && savedRace && (isEnterOrFire != 0 || isRight != 0)) {
                            phase = STATE_DONE;
                            pendingAction = 0; // action code: begin race
                        }
                        break;

                    case 2: // cycle car selection
                        // Increment car
                        if (isEnterOrFire != 0 || isRight != 0) {
                            carIndex++;
                        }
                        // Decrement car
                        if (isLeft != 0) {
                            carIndex--;
                        }
                        // Wrap around (0-2)
                        if (carIndex < 0) {
                            carIndex = 2;
                        }
                        // A decrement from 0 was already turned into 2 above; 3 wraps to 0 here.
                        carIndex %= 3;
                        break;

                    case 3: // cycle track or start
                        if (mode == 0) {
                            // On this item only the right key ('6') changes the track. Fire is
                            // reserved for starting the race.
                            if (isRight != 0) {
                                trackIndex++;
                            }
                            if (isLeft != 0) {
                                trackIndex--;
                            }
                            if (trackIndex < 0) {
                                trackIndex = 4;
                            }
                            trackIndex %= 5;
                        }
                        // Start the race
                        if (isEnterOrFire != 0) {
                            phase = STATE_DONE;
                            // Starting through item 3 also resets the time and the score before
                            // the menu ends.
                            RacerScreen.time = 100000;
                            RacerScreen.score = 0;    // reset score
                            pendingAction = 3;
                        }
                        break;

                    default: // item 4: back to parent
                        phase = STATE_DONE;
                        pendingAction = 2;
                    }

                    // Update sprite visibility based on new selection
                    applyMenuVisibility();
                }
            }
            break;

        case STATE_SLIDE_OUT: // 2: Slide-out animation — transition back to menu
            // A key press during the slide-out jumps straight to the off-screen reset and starts
            // the slide-in.
            if (keyDown != 0 && keyConsumed) {
                // Reset to intro phase
                slideX = -50;
                keyConsumed = false;
                phase = STATE_INTRO;
                slideStep = 10;
                applyMenuVisibility();
            }
            slideOut(menuIndex); // continue slide animation
            break;

        case STATE_DONE: // 3: Menu finished
            // Hide car sprite
            carSprite.setVisible(false);

            // The track summary is shown for action 1, and for action 3 outside mode 1. Actions 0
            // and 2, and action 3 in mode 1, take the else branch.
            if (pendingAction != 2 && pendingAction != 0 && (pendingAction != 3 || mode != 1)) {
                // Show track and banner, hide menu elements
                trackSprite.setVisible(true);
                bannerSprite.setPosition(10, 48);
                bannerSprite.setVisible(true);
                startLightSprite.setVisible(false);
                backgroundSprite.setVisible(false);

                // Hide all text sprites
                for (int i = 0; i < textCount; i++) {
                    textSprites[i].setVisible(false);
                }

                // Re-position title sprite
                titleSprite.setPosition(14, 1);

                trackSprite.setPosition(28, 11);

                // Display track number
                symbolSprite.setFrame(trackIndex + 1); // symbols 1-5
                symbolSprite.setVisible(true);
                symbolSprite.setPosition(30, 13);

                // Create text sprites for the selected track's label
                String trackName = MenuStrings.getLabel(MenuStrings.DESERT + trackIndex);
                // The track-name glyphs are appended after every existing text sprite. textCount
                // is left unchanged, so the hide loop above covers only the menu labels and the
                // mode title.
                textEnd = textCount;
                for (int i = 0; i < trackName.length(); i++) {
                    textSprites[textEnd] = new Sprite(
                        Assets.getCharPixels(trackName.substring(i, i + 1), false),
                        0, 8, 7, null, 0, 1);
                    // The track name is centred on x = 50 with the same 6 px glyph spacing.
                    textSprites[textEnd].setPosition(50 - trackName.length() * 3 + i * 6, 2);
                    textSprites[textEnd].setVisible(true);
                    objectManager.addObject(textSprites[textEnd]);
                    textEnd++;
                }
            } else {
                // Hide menu elements, show banner
                trackSprite.setVisible(false);
                symbolSprite.setVisible(false);
                startLightSprite.setVisible(false);
                selectorSprite.setVisible(false);
                titleSprite.setVisible(false);
                // Here textEnd still holds the value set in loadSprites, so only the menu-label
                // glyphs are hidden and the mode title stays visible.
                for (int i = 0; i < textEnd; i++) {
                    textSprites[i].setVisible(false);
                }
                bannerSprite.setVisible(true);
            }
            break;
        }
    }

    /**
     * Updates sprite visibility based on current menu item selection.
     */
    private void applyMenuVisibility() {
        switch (menuIndex) {
        case 0: // show track background and start light
            trackSprite.setVisible(true);
            symbolSprite.setVisible(false);
            startLightSprite.setVisible(true);
            selectorSprite.setVisible(false);
            break;

        case 1: // show track selector
            if (mode == 0) {
                startLightSprite.setVisible(false);
                selectorSprite.setVisible(true);
                // The selector sprite's frame follows trackIndex directly (0-4).
                selectorSprite.setFrame(trackIndex);
                symbolSprite.setVisible(true);
                symbolSprite.setFrame(trackIndex + 1); // symbols 1-5
            } else {
                if (savedRace) {
                    startLightSprite.setVisible(true);
                } else {
                    trackSprite.setVisible(false);
                    startLightSprite.setVisible(false);
                }
                selectorSprite.setVisible(false);
                symbolSprite.setVisible(false);
            }
            carSprite.setVisible(false);
            break;

        case 2: // show car selector
            trackSprite.setVisible(true);
            symbolSprite.setVisible(true);
            startLightSprite.setVisible(false);
            carSprite.setFrame(carIndex); // set car frame (0-2)
            carSprite.setVisible(true);
            selectorSprite.setVisible(false);
            // Frame 0 replaces the track number while the car panel is shown.
            symbolSprite.setFrame(0); // reset symbol
            break;

        case 3: // show track number
            if (mode == 0) {
                symbolSprite.setVisible(true);
                trackSprite.setVisible(true);
            } else {
                symbolSprite.setVisible(false);
                trackSprite.setVisible(false);
            }
            symbolSprite.setFrame(trackIndex + 1); // track number
            startLightSprite.setVisible(false);
            carSprite.setVisible(false);
            selectorSprite.setVisible(false);
            break;

        default: // item 4: hide settings
            trackSprite.setVisible(false);
            symbolSprite.setVisible(false);
            startLightSprite.setVisible(false);
            selectorSprite.setVisible(false);
            break;
        }
    }

    /**
     * Slide-out animation — accelerates to the left.
     */
    private void slideOut(int index) {
        // slideStep grows from 1 to 10, so slideX goes 0, -1, -3, -6, -10, -15, -21, -28, -36,
        // -45, -55. Once it is at or below -50, it resets to -50 and slides in again.
        if (slideX > -50) {
            // Slide left
            slideX -= slideStep;
            if (slideStep < 10) {
                slideStep++;
            }
        } else {
            // Animation complete — reset to intro
            slideX = -50;
            keyConsumed = false;
            phase = STATE_INTRO;
            slideStep = 10;
            // Visibility is switched only after the panel is fully off to the left, so the change
            // of content is not seen on screen.
            applyMenuVisibility();
        }
        trackSprite.setPosition(slideX, 14);
        // The panel sprites all follow slideX, keeping their offsets from the track sprite, so
        // they move as one block.
        carSprite.setPosition(slideX + carOffsetX - 3, carOffsetY + 5);
        selectorSprite.setPosition(slideX + carOffsetX, carOffsetY);
        symbolSprite.setPosition(slideX + 2, 16);
        startLightSprite.setPosition(slideX + 6, 22);
    }

    /**
     * Slide-in animation — decelerates from the left, ends at x = 0.
     */
    private void slideIn(int index) {
        // slideStep shrinks from 10, so slideX goes -50, -40, -31, -23, -16, -10, -5, -1, 2. The
        // next call snaps it to 0 and enters STATE_MENU.
        if (slideX < 0) {
            // Slide right
            slideX += slideStep;
            if (slideStep > 1) {
                slideStep--;
            }
        } else {
            // Animation complete — show menu
            slideX = 0;
            // Forces a key release before the first menu action, so the press that skipped the
            // slide is not also taken as a selection.
            keyConsumed = false;
            phase = STATE_MENU;
            slideStep = 1;
        }
        trackSprite.setPosition(slideX, 14);
        carSprite.setPosition(slideX + carOffsetX - 3, carOffsetY + 5);
        selectorSprite.setPosition(slideX + carOffsetX, carOffsetY);
        symbolSprite.setPosition(slideX + 2, 16);
        startLightSprite.setPosition(slideX + 6, 22);
    }

    /**
     * Drawing happens in run through blitToScreen, not here.
     */
    public void paint(Graphics g) {
    }

    /**
     * Packs selected options into a single integer for return to caller.
     * Format: (carIndex << 2) + (trackIndex << 4) + actionCode
     */
    public int getChoice() {
        // Packs three fields: the action code (0-3) in bits 0-1, the car (0-2) in bits 2-3, and
        // the track from bit 4 up. For example, car 2, track 3 and action 1 give 8 + 48 + 1 = 57.
        packedState = (carIndex << 2) + (trackIndex << 4) + pendingAction;
        return packedState;
    }

    // === Input Event Handlers ===

    protected void keyPressed(int keyCode) {
        // The raw key code is kept first, so keys with no game action (such as -12 or -4) reach
        // updateMenu unchanged. Game actions are replaced by the small codes 1, 2, 5, 6 and 8 that
        // updateMenu matches, alongside the digit characters.
        lastKey = keyCode;
        switch (getGameAction(keyCode)) {
        case UP: lastKey = 1; break;
        case LEFT: lastKey = 2; break;
        case RIGHT: lastKey = 5; break;
        case DOWN: lastKey = 6; break;
        case FIRE: lastKey = 8; break;
        }
        keyDown = 1;
    }

    protected void keyReleased(int keyCode) {
        lastKey = keyCode;
        switch (getGameAction(keyCode)) {
        case UP: lastKey = 1; break;
        case LEFT: lastKey = 2; break;
        case RIGHT: lastKey = 5; break;
        case DOWN: lastKey = 6; break;
        case FIRE: lastKey = 8; break;
        }
        keyDown = 0;
    }

    // === Thread Run Loop ===

    /**
     * Main thread entry point — runs the menu animation loop.
     * Calls updateMenu() and renders the 104x80 buffer each frame.
     */
    public void run() {
        running = true;
        // The phase check comes before updateMenu, so the STATE_DONE branch runs and is rendered
        // exactly once before the loop stops. That branch adds glyph sprites, so running it a
        // second time would add them again.
        while (running) {
            // Gives the key event handlers a chance to run between frames.
            Thread.yield();
            if (phase == STATE_DONE) {
                running = false; // exit loop when menu is complete
            }

            // Run menu state machine
            updateMenu();

            // Render to buffer
            screenBuffer.clear((byte) 0);
            // The frame pixels cover the whole 104x80 buffer, and the sprites are painted on top
            // of them.
            screenBuffer.setPixels(Assets.getScreenPixels(), 0, 0, 104, 80);
            objectManager.paint(screenBuffer, 0, 0);

            // Blit to LCD
            screenBuffer.blitToScreen(0, 0);
        }
    }

    // === Resource Loading ===

    /**
     * Loads and creates all game sprites for the menu screen.
     * Sprites are added to the GraphicObjectManager in depth order.
     */
    private void loadSprites(ResourceLoader resources) {
        // Load track background sprite
        trackSprite = new Sprite(Assets.getPanelPixels(), 0, 48, 42, Assets.getPanelMask(), 0, 1);
        trackSprite.setVisible(true);
        trackSprite.setPosition(slideX, 14);
        objectManager.addObject(trackSprite);

        // Load track symbol sprite
        resources.loadResources("symb-head.bin", "symb.bin");
        // The symbol sprite has six frames: frame 0 is used while the car is shown, and frames 1-5
        // stand for tracks 0-4.
        symbolSprite = new Sprite(resources.getResource("init_game_symb.bin"), 0, 40, 32, null, 0, 6);

        // Load car sprite
        carSprite = new Sprite(resources.getResource("init_car.bin"), 0, 16, 11, null, 0, 3);
        // Release temporary resources
        resources.clear();

        // Symbol position
        symbolSprite.setVisible(false); // initially hidden
        symbolSprite.setPosition(slideX + 2, 18);
        objectManager.addObject(symbolSprite);

        // Car position (at car offset coordinates)
        carSprite.setVisible(false); // initially hidden
        carSprite.setPosition(slideX + carOffsetX - 3, carOffsetY + 5);
        objectManager.addObject(carSprite);

        // Selector marker position
        selectorSprite = new Sprite(Assets.getCarPixels(), 0, 16, 15, Assets.getCarMask(), 0, 6);
        selectorSprite.setVisible(true);
        selectorSprite.setPosition(slideX + carOffsetX, carOffsetY);
        objectManager.addObject(selectorSprite);

        // Background sprite
        backgroundSprite = new Sprite(Assets.getHeaderPixels(), 0, 88, 11, Assets.getHeaderMask(), 0, 1);
        backgroundSprite.setPosition(0, 0);
        backgroundSprite.setVisible(true);
        objectManager.addObject(backgroundSprite);

        // Title sprite
        titleSprite = new Sprite(Assets.getCursorPixels(), 0, 72, 9, Assets.getCursorMask(), 0, 1);
        // x = 145 lies beyond the 104 px buffer, so the marker stays out of view until STATE_MENU
        // places it at x = 45.
        titleSprite.setPosition(145, 14);
        titleSprite.setVisible(true);
        objectManager.addObject(titleSprite);

        // Initialize text sprites array (max 72 sprites)
        textSprites = new Sprite[MAX_TEXT_SPRITES];

        // Create menu item text sprites (only for main menu)
        if (mode == 0 || (mode == 1 && trackIndex == 0)) {
            // Second label depends on mode
            menuLabels[1] = MenuStrings.getLabel(MenuStrings.TRACK);
            // menuLabels is static, so a value written by an earlier instance persists. The label
            // is therefore reset to TRACK before mode 1 overrides it with RESUME.
            if (mode == 1) {
                menuLabels[1] = MenuStrings.getLabel(MenuStrings.RESUME);
            }

            // Create text sprites for each menu item
            for (int i = 0; i < menuLabels.length; i++) {
                // Each character of the label becomes a separate sprite
                for (int j = 0; j < menuLabels[i].length(); j++) {
                    textSprites[textCount] = new Sprite(
                        Assets.getCharPixels(menuLabels[i].substring(j, j + 1), false), 0, 8, 7,
                        Assets.getCharPixels(menuLabels[i].substring(j, j + 1), true), 0, 1);
                    // Glyphs sit 6 px apart, so a label of n characters is centred on x = 74. A
                    // 5-character label starts at 59. The rows are 8 px apart from y = 15, which
                    // matches the marker's y of 14 + 8 * menuIndex.
                    textSprites[textCount].setPosition(74 - menuLabels[i].length() * 3 + j * 6, 15 + i * 8);
                    textSprites[textCount].setVisible(true);
                    objectManager.addObject(textSprites[textCount]);
                    textCount++;
                }
            }
        }

        // Create mode title text
        textEnd = textCount;
        String modeName = MenuStrings.getLabel(MenuStrings.TIME_TRIAL + mode);
        for (int i = 0; i < modeName.length(); i++) {
            textSprites[textCount] = new Sprite(
                Assets.getCharPixels(modeName.substring(i, i + 1), false), 0, 8, 7, null, 0, 1);
            textSprites[textCount].setPosition(6 + i * 6, 0);
            textSprites[textCount].setVisible(true);
            objectManager.addObject(textSprites[textCount]);
            textCount++;
        }

        // Start light animation sprite
        startLightSprite = new Sprite(Assets.getStartLightImage(), 0, 32, 24, null, 0, 1); // no mask
        startLightSprite.setVisible(false); // initially hidden
        startLightSprite.setPosition(34, 26);
        objectManager.addObject(startLightSprite);

        // Banner sprite
        bannerSprite = new Sprite(Assets.getMessagePixels(), 0, 80, 16, Assets.getMessageMask(), 0, 1);
        bannerSprite.setPosition(10, 24);
        bannerSprite.setVisible(false); // initially hidden
        objectManager.addObject(bannerSprite);

        System.gc(); // request garbage collection after resource loading
    }
}
