/*
 * Runs a race-options screen: a header, six option names drawn one character sprite at a time, a
 * cursor, and a side panel that slides in to show the value of the selected option. run repeats a
 * frame loop. Each frame, updateMenu advances a four-state machine (slide in, select, slide out,
 * exit) from the key state that keyPressed and keyReleased store, and then the background, all
 * registered sprites and the off-screen image are drawn. The constructor loads the option values
 * from GameOptions. The exit state writes them back, saves them and stops the loop. release drops
 * every drawing reference and is meant for after run has returned.
 */
package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing goes to a 104x80 off-screen ExtendedImage whose sprites are held by one
 * GraphicObjectManager.
 */
class RaceMenu extends BaseScreen {

   /**
    * The row order is the selection index used by updateMenu and updateVisibility: 0 laps, 1
    * opponents, 2 vibration, 3 sound, 4 light, 5 back.
    */
   private static final String[] MENU_ITEMS = {
      MenuStrings.getLabel(MenuStrings.LAPS),
      MenuStrings.getLabel(MenuStrings.OPPONENTS),
      MenuStrings.getLabel(MenuStrings.VIBRATION),
      MenuStrings.getLabel(MenuStrings.SOUND),
      MenuStrings.getLabel(MenuStrings.LIGHT),
      MenuStrings.getLabel(MenuStrings.BACK)
   };

   /**
    * Capacity of the glyph array (createSprites writes the literal 70). The six labels use 37
    * characters and the title 8, so 45 slots are filled; longer labels that pass 70 characters
    * overflow the array.
    */
   private static final int MAX_GLYPHS = 70;
   /**
    * Keeps the loop in run going; state 3 of updateMenu clears it.
    */
   public boolean running;
   public boolean running2 = false;
   private boolean initialized = false;
   /**
    * Must match the 104x80 literals used in the constructor and in run.
    */
   private static final int SCREEN_WIDTH = 104;
   private static final int SCREEN_HEIGHT = 80;
   private Sprite[] glyphs;
   private Sprite cursor;
   private Sprite header;
   private Sprite panel;
   private Sprite optionSymbol;
   private Sprite levelIcon;
   private Sprite statusLabel;
   private Sprite lapsLabel;
   private Sprite playersLabel;
   private Sprite lightIcon;
   private Sprite soundIcon;
   private Sprite vibraIcon;
   private Sprite lapsDigit;
   private Sprite opponentsDigit;
   private Sprite exitMessage;
   /**
    * Packed into getChoice from bit 7 upward.
    */
   private int gameMode;
   /**
    * Next free slot in glyphs while createSprites fills it.
    */
   private int glyphCount = 0;
   /**
    * Number of glyphs that belong to the six option labels; state 3 hides only these, so the title
    * glyphs stay drawn.
    */
   private int menuGlyphCount = 0;
   // true once all keys have been released, so a held key acts only once
   private boolean keyReady;
   private Image screenImage;
   private ExtendedImage screen = null;
   private GraphicObjectManager objects;
   /**
    * updateMenu switches on the literals 0 to 3, which match these constants.
    */
   private static final int STATE_SLIDE_IN = 0;
   private static final int STATE_SELECT = 1;
   private static final int STATE_SLIDE_OUT = 2;
   private static final int STATE_EXIT = 3;
   /**
    * Left edge of the slide-in panel: -50 puts the 48-pixel-wide panel fully off screen, 0 shows
    * it fully.
    */
   private int panelX = -50;
   /**
    * Pixels the panel moves per frame; slideIn counts it down and slideOut counts it up.
    */
   private int slideSpeed = 10;
   private int state = 0;
   /**
    * Cursor row, 0..5, wrapping at both ends.
    */
   private int selection = 0;
   /**
    * keyState is compared against the literals 1 and 0 rather than these names.
    */
   private static final int KEY_PRESSED = 1;
   private static final int KEY_RELEASED = 0;
   private static final int FLAG_ON = 1;
   /**
    * Last key seen, raw or replaced by a game-action number (see keyPressed).
    */
   private int keyCode;
   private int keyState = 0;
   boolean dirty = false;
   boolean done = false;
   byte menuId;
   int choice;
   int menuResult;
   int frameCount = 0;
   /**
    * Used only to call saveOptions; the option values go through GameOptions' static methods.
    */
   GameOptions options;
   public boolean lightOn = true;
   public boolean vibrationOn = true;
   public boolean soundOn = true;
   /**
    * updateMenu keeps opponents in 0..3 and laps in 0..5 once they are edited. Their digit sprites
    * show frame value + 1.
    */
   public byte opponents = 4;
   public byte laps = 2;

   /**
    * The sprites must exist before the loaded values set their frames and before updateVisibility
    * runs. The order below depends on that.
    */
   public RaceMenu(ResourceLoader lresources) {
      this.screenImage = Image.createImage(104, 80);
      this.screen = new ExtendedImage(this.screenImage);
      this.objects = new GraphicObjectManager();
      this.createSprites();
      this.loadOptionSprites();
      System.gc();
      this.options = new GameOptions();
      // Each field is loaded from the same GameOptions pair that state 3 of updateMenu writes it
      // back to. Keep the two sides matching.
      this.lightOn = GameOptions.isLightEnabled();
      this.soundOn = GameOptions.isSoundEnabled();
      this.vibrationOn = GameOptions.isVibrationEnabled();
      this.laps = GameOptions.getLaps();
      this.opponents = GameOptions.getOpponents();
      // Digits use frame value + 1: laps 2 shows frame 3.
      this.lapsDigit.setFrame(this.laps + 1);
      this.opponentsDigit.setFrame(this.opponents + 1);
      this.updateVisibility();
      this.initialized = true;
   }

   /**
    * Nulls every sprite, image and the manager so they can be collected. Any later call to run or
    * updateMenu would throw NullPointerException.
    */
   public void release() {
      this.exitMessage = null;
      this.lapsDigit = null;
      this.opponentsDigit = null;
      this.cursor = null;
      this.header = null;
      this.glyphs = null;
      this.panel = null;
      this.optionSymbol = null;
      this.statusLabel = null;
      this.lapsLabel = null;
      this.playersLabel = null;
      this.lightIcon = null;
      this.soundIcon = null;
      this.vibraIcon = null;
      this.screenImage = null;
      this.screen = null;
      this.objects = null;
      System.gc();
   }

   /**
    * Runs one frame of the menu. It turns the stored key into direction and action flags, advances
    * the state machine, and then places the panel and its content at panelX.
    */
   private void updateMenu() {
      boolean action = false;
      boolean left = false;
      boolean right = false;
      boolean up = false;
      boolean down = false;
      boolean back = false;
      // keyReady turns true only while no key is down. Every action below clears it, so a held key
      // acts once until it is released.
      if(this.keyState == 0) {
         this.keyReady = true;
      }

      // Key mapping: -12 goes back; -4, the FIRE action 8 and KEY_NUM5 (53) act; UP 1 and KEY_NUM2
      // (50) move up; LEFT 2 and KEY_NUM4 (52) go left; RIGHT 5 and KEY_NUM6 (54) go right; DOWN 6
      // and KEY_NUM8 (56) move down.
      if(this.keyState != 0) {
         switch(this.keyCode) {
         case -12:
            back = true;
            break;
         case -4:
         case 8:
         case 53:
            action = true;
            break;
         case 1:
         case 50:
            up = true;
            break;
         case 2:
         case 52:
            left = true;
            break;
         case 5:
         case 54:
            right = true;
            break;
         case 6:
         case 56:
            down = true;
         }
      }

      switch(this.state) {
      // Slide-in. Any key that is down skips the animation and shows the panel at once.
      case 0:
         if(this.keyState != 0) {
            this.panelX = 0;
            this.state = 1;
            this.slideSpeed = 1;
         }

         this.slideIn(this.selection);
         break;
      case 1:
         // Moving the cursor starts a slide-out. slideOut then returns to state 0, which slides
         // the panel back in with the new item's content. Example: selection 5 plus one wraps to
         // 0.
         if(down && this.keyReady) {
            ++this.selection;
            if(this.selection > 5) {
               this.selection = 0;
            }

            this.keyReady = false;
            this.state = 2;
         }

         if(up && this.keyReady) {
            --this.selection;
            if(this.selection < 0) {
               this.selection = 5;
            }

            this.keyReady = false;
            this.state = 2;
         }

         // Back needs no keyReady, so a held back key also leaves.
         if(back) {
            this.state = 3;
         }

         // Rows are 8 pixels apart, the same spacing as the labels laid out in createSprites.
         this.cursor.setPosition(45, 14 + this.selection * 8);
         // Action or right raises the value, left lowers it; toggles flip on any of the three
         // keys.
         if((action || left || right) && this.keyReady) {
            this.keyReady = false;
            switch(this.selection) {
            case 0:
               if(action || right) {
                  ++this.laps;
               }

               if(left) {
                  --this.laps;
               }

               // Wraps in both directions: 5 + 1 = 6 becomes 0 by the modulo, and 0 - 1 = -1
               // becomes 5 here.
               if(this.laps < 0) {
                  this.laps = 5;
               }

               this.laps %= 6;
               this.lapsDigit.setFrame(this.laps + 1);
               break;
            case 1:
               if(action || right) {
                  ++this.opponents;
               }

               if(left) {
                  --this.opponents;
               }

               // Same wrap over 0..3: 3 + 1 becomes 0, and -1 becomes 3.
               if(this.opponents < 0) {
                  this.opponents = 3;
               }

               this.opponents %= 4;
               this.opponentsDigit.setFrame(this.opponents + 1);
               break;
            case 2:
               this.vibrationOn = !this.vibrationOn;
               break;
            case 3:
               this.soundOn = !this.soundOn;
               break;
            case 4:
               // Light is applied to the device at once; sound and vibration are only stored here.
               this.lightOn = !this.lightOn;
               if(this.lightOn) {
                  Light.setLightOn();
               } else {
                  Light.setLightOff();
               }
               break;
            case 5:
               // The back row leaves the menu on action, left or right.
               this.state = 3;
            }

            // Redraws the panel content to show the changed value.
            this.updateVisibility();
         }
         break;
      case 2:
         // A fresh key press skips the slide-out. The panel jumps off screen and slide-in starts
         // at 1 pixel per frame.
         if(this.keyState != 0 && this.keyReady) {
            this.panelX = -50;
            this.keyReady = false;
            this.state = 0;
            this.slideSpeed = 1;
            this.updateVisibility();
         }

         // Example: starting at speed 1, the panel moves 1+2+...+9 = 45 pixels in nine frames,
         // then 10 to -55, and on the next frame it is clamped to -50.
         this.slideOut(this.selection);
         break;
      case 3:
         // hide the menu, show the exit message and store the options
         for(int i = 0; i < this.menuGlyphCount; ++i) {
            this.glyphs[i].setVisible(false);
         }

         this.cursor.setVisible(false);
         this.panel.setVisible(false);
         this.optionSymbol.setVisible(false);
         this.levelIcon.setVisible(false);
         this.statusLabel.setVisible(false);
         this.lapsLabel.setVisible(false);
         this.playersLabel.setVisible(false);
         this.lightIcon.setVisible(false);
         this.soundIcon.setVisible(false);
         this.vibraIcon.setVisible(false);
         this.lapsDigit.setVisible(false);
         this.opponentsDigit.setVisible(false);
         this.exitMessage.setVisible(true);
         // All five values are handed to GameOptions before saveOptions is called.
         GameOptions.setLightEnabled(this.lightOn);
         GameOptions.setSoundEnabled(this.soundOn);
         GameOptions.setVibrationEnabled(this.vibrationOn);
         GameOptions.setLaps(this.laps);
         GameOptions.setOpponents(this.opponents);
         this.options.saveOptions();
         this.running = false;
      }

      // Every frame, in every state, the panel's sprites are repositioned at fixed offsets from
      // panelX, so they move as one block.
      this.panel.setPosition(this.panelX, 14);
      this.levelIcon.setPosition(this.panelX + 14, 26);
      this.optionSymbol.setPosition(this.panelX + 2, 16);
      this.lapsDigit.setPosition(this.panelX + 6, 46);
      this.opponentsDigit.setPosition(this.panelX + 6, 38);
      this.statusLabel.setPosition(this.panelX + 8, 18);
      this.lapsLabel.setPosition(this.panelX + 14, 48);
      this.playersLabel.setPosition(this.panelX + 14, 40);
      this.lightIcon.setPosition(this.panelX + 8, 24);
      this.soundIcon.setPosition(this.panelX + 18, 24);
      this.vibraIcon.setPosition(this.panelX + 28, 24);
   }

   // shows the panel content for the selected menu item
   private void updateVisibility() {
      // Hides everything first, so only the sprites chosen for the current row stay visible.
      this.optionSymbol.setVisible(false);
      this.levelIcon.setVisible(false);
      this.lapsDigit.setVisible(false);
      this.opponentsDigit.setVisible(false);
      this.statusLabel.setVisible(false);
      this.lapsLabel.setVisible(false);
      this.playersLabel.setVisible(false);
      this.lightIcon.setVisible(false);
      this.soundIcon.setVisible(false);
      this.vibraIcon.setVisible(false);
      switch(this.selection) {
      case 0:
         this.levelIcon.setVisible(true);
         // The level icon uses the raw value as its frame (no +1). Its six frames cover laps 0..5.
         this.levelIcon.setFrame(this.laps);
         break;
      case 1:
         this.levelIcon.setVisible(true);
         this.levelIcon.setFrame(this.opponents);
         break;
      // optionSymbol frame pairs (on, off): sound 0/1, light 2/3, vibration 4/5.
      case 2:
         this.optionSymbol.setVisible(true);
         if(this.vibrationOn) {
            this.optionSymbol.setFrame(4);
         } else {
            this.optionSymbol.setFrame(5);
         }
         break;
      case 3:
         this.optionSymbol.setVisible(true);
         if(this.soundOn) {
            this.optionSymbol.setFrame(0);
         } else {
            this.optionSymbol.setFrame(1);
         }
         break;
      case 4:
         this.optionSymbol.setVisible(true);
         if(this.lightOn) {
            this.optionSymbol.setFrame(2);
         } else {
            this.optionSymbol.setFrame(3);
         }
         break;
      // The back row shows a summary: both labels and digits, plus an icon for each toggle that is
      // on.
      default:
         this.statusLabel.setVisible(true);
         this.lapsLabel.setVisible(true);
         this.playersLabel.setVisible(true);
         this.lapsDigit.setVisible(true);
         this.opponentsDigit.setVisible(true);
         if(this.lightOn) {
            this.lightIcon.setVisible(true);
         }

         if(this.soundOn) {
            this.soundIcon.setVisible(true);
         }

         if(this.vibrationOn) {
            this.vibraIcon.setVisible(true);
         }
      }

   }

   /**
    * Accelerates the panel left until it is off screen, then hands back to slide-in at top speed.
    * lChoice is not read.
    */
   private void slideOut(int lChoice) {
      if(this.panelX > -50) {
         this.panelX -= this.slideSpeed;
         if(this.slideSpeed < 10) {
            ++this.slideSpeed;
         }
      } else {
         this.panelX = -50;
         this.keyReady = false;
         this.state = 0;
         this.slideSpeed = 10;
         this.updateVisibility();
      }

   }

   /**
    * Decelerates the panel rightward. Example from -50 at speed 10: steps 10, 9, ..., 4 reach -1
    * after seven frames, step 3 reaches 2, and the next frame clamps to 0 and enters state 1.
    */
   private void slideIn(int lChoice) {
      if(this.panelX < 0) {
         this.panelX += this.slideSpeed;
         if(this.slideSpeed > 1) {
            --this.slideSpeed;
         }
      } else {
         this.panelX = 0;
         this.keyReady = false;
         this.state = 1;
         this.slideSpeed = 1;
      }

   }

   /**
    * Loads the option artwork from one resource bundle, named by a header file and a data file. It
    * builds seven hidden sprites and registers them with the manager.
    */
   private void loadOptionSprites() {
      ResourceLoader loader = new ResourceLoader();
      loader.loadResources("opt-res-head.bin", "opt-res.bin");
      // Arguments after the pixel data are offset, width, height, mask, mask offset and frame
      // count. Here 40x32 with 6 frames, the six frames updateVisibility selects.
      this.optionSymbol = new Sprite(loader.getResource("opt_symb.bin"), 0, 40, 32, null, 0, 6);
      this.statusLabel = new Sprite(loader.getResource("o-stat.bin"), 0, 32, 4, null, 0, 1);
      this.lapsLabel = new Sprite(loader.getResource("o-laps.bin"), 0, 16, 4, null, 0, 1);
      this.playersLabel = new Sprite(loader.getResource("o-play.bin"), 0, 24, 4, null, 0, 1);
      this.lightIcon = new Sprite(loader.getResource("o-light.bin"), 0, 8, 8, null, 0, 1);
      this.soundIcon = new Sprite(loader.getResource("o-sound.bin"), 0, 8, 8, null, 0, 1);
      this.vibraIcon = new Sprite(loader.getResource("o-vibra.bin"), 0, 8, 8, null, 0, 1);
      // Called only after every getResource call above.
      loader.clear();
      loader = null;
      this.optionSymbol.setVisible(false);
      this.objects.addObject(this.optionSymbol);
      this.statusLabel.setVisible(false);
      this.objects.addObject(this.statusLabel);
      this.lapsLabel.setVisible(false);
      this.objects.addObject(this.lapsLabel);
      this.playersLabel.setVisible(false);
      this.objects.addObject(this.playersLabel);
      this.lightIcon.setVisible(false);
      this.objects.addObject(this.lightIcon);
      this.soundIcon.setVisible(false);
      this.objects.addObject(this.soundIcon);
      this.vibraIcon.setVisible(false);
      this.objects.addObject(this.vibraIcon);
      System.gc();
   }

   /**
    * Builds the fixed sprites and one sprite per label character, and registers each with the
    * manager. The constructor calls this before loadOptionSprites.
    */
   private void createSprites() {
      this.panel = new Sprite(Assets.getPanelPixels(), 0, 48, 42, Assets.getPanelMask(), 0, 1);
      this.panel.setVisible(true);
      this.panel.setPosition(this.panelX, 14);
      this.objects.addObject(this.panel);
      this.levelIcon = new Sprite(Assets.getLevelIconPixels(), 0, 16, 15, null, 0, 6);
      this.levelIcon.setVisible(true);
      this.levelIcon.setPosition(this.panelX + 14, 26);
      this.objects.addObject(this.levelIcon);
      this.header = new Sprite(Assets.getHeaderPixels(), 0, 88, 11, Assets.getHeaderMask(), 0, 1);
      this.header.setPosition(0, 0);
      this.header.setVisible(true);
      this.objects.addObject(this.header);
      this.cursor = new Sprite(Assets.getCursorPixels(), 0, 72, 9, Assets.getCursorMask(), 0, 1);
      this.cursor.setPosition(45, 14);
      this.cursor.setVisible(true);
      this.objects.addObject(this.cursor);
      this.glyphs = new Sprite[70];

      int row;
      int col;
      for(row = 0; row < MENU_ITEMS.length; ++row) {
         for(col = 0; col < MENU_ITEMS[row].length(); ++col) {
            // Each character is fetched twice from Assets: false gives its pixels, true gives its
            // mask.
            this.glyphs[this.glyphCount] = new Sprite(Assets.getCharPixels(MENU_ITEMS[row].substring(col, col + 1), false), 0, 8, 7, Assets.getCharPixels(MENU_ITEMS[row].substring(col, col + 1), true), 0, 1);
            // Centres each label on x = 74 in 6-pixel steps. "Sound" (5 characters) starts at 74 -
            // 15 = 59 and runs 59, 65, 71, 77, 83. Rows sit one pixel below the cursor's y.
            this.glyphs[this.glyphCount].setPosition(74 - MENU_ITEMS[row].length() * 3 + col * 6, 15 + row * 8);
            this.glyphs[this.glyphCount].setVisible(true);
            this.objects.addObject(this.glyphs[this.glyphCount]);
            ++this.glyphCount;
         }
      }

      // The label glyphs end here; the title glyphs follow from this index.
      this.menuGlyphCount = this.glyphCount;
      String title = MenuStrings.getLabel(MenuStrings.OPTIONS_TITLE);

      for(col = 0; col < title.length(); ++col) {
            this.glyphs[this.glyphCount] = new Sprite(Assets.getCharPixels(title.substring(col, col + 1), false), 0, 8, 7, null, 0, 1);
            // Title characters have no mask and run left to right from x = 6 across the top row.
            this.glyphs[this.glyphCount].setPosition(6 + col * 6, 0);
            this.glyphs[this.glyphCount].setVisible(true);
            this.objects.addObject(this.glyphs[this.glyphCount]);
            ++this.glyphCount;
      }

      // Digit strip with 12 frames, shared by the laps and opponents digits.
      this.lapsDigit = new Sprite(Assets.getDigitPixels(), 0, 8, 7, null, 0, 12);
      this.lapsDigit.setPosition(6, 46);
      this.lapsDigit.setVisible(true);
      this.objects.addObject(this.lapsDigit);
      this.opponentsDigit = new Sprite(Assets.getDigitPixels(), 0, 8, 7, null, 0, 12);
      this.opponentsDigit.setPosition(6, 38);
      this.opponentsDigit.setVisible(true);
      this.objects.addObject(this.opponentsDigit);
      // Hidden until state 3 shows it on the final frame.
      this.exitMessage = new Sprite(Assets.getMessagePixels(), 0, 80, 16, Assets.getMessageMask(), 0, 1);
      this.exitMessage.setPosition(10, 24);
      this.exitMessage.setVisible(false);
      this.objects.addObject(this.exitMessage);
      System.gc();
   }

   /**
    * Left empty: each frame reaches the display through ExtendedImage.blitToScreen in run.
    */
   public void paint(Graphics g) {
   }

   // packs laps, opponents and game mode into one value
   public int getChoice() {
      // Laps 0..5 take three bits. Example: laps 1, opponents 2, gameMode 0 gives 4 + 64 = 68.
      this.choice = (this.laps << 2) + (this.opponents << 5) + (this.gameMode << 7);
      // With laps 0..5 and opponents 0..3, the fields fill bits 2-4 and 5-6 without overlapping,
      // and bits 0-1 stay zero.
      return this.choice;
   }

   /**
    * Keeps the raw code, except when getGameAction reports UP, LEFT, RIGHT, DOWN or FIRE (1, 2, 5,
    * 6, 8). In that case the action number replaces it, so updateMenu can match both forms.
    */
   protected void keyPressed(int keyCode) {
      this.keyCode = keyCode;
      switch(this.getGameAction(keyCode)) {
      case 1:
         this.keyCode = 1;
         break;
      case 2:
         this.keyCode = 2;
         break;
      case 5:
         this.keyCode = 5;
         break;
      case 6:
         this.keyCode = 6;
         break;
      case 8:
         this.keyCode = 8;
      }

      this.keyState = 1;
   }

   /**
    * Same translation as keyPressed, so keyCode names the key just released.
    */
   protected void keyReleased(int keyCode) {
      this.keyCode = keyCode;
      switch(this.getGameAction(keyCode)) {
      case 1:
         this.keyCode = 1;
         break;
      case 2:
         this.keyCode = 2;
         break;
      case 5:
         this.keyCode = 5;
         break;
      case 6:
         this.keyCode = 6;
         break;
      case 8:
         this.keyCode = 8;
      }

      // Only one key state is kept. Releasing any key marks all keys released, which sets keyReady
      // on the next frame even if another key is still held.
      this.keyState = 0;
   }

   /**
    * Frame loop with no sleep, only Thread.yield, so the frame rate depends on the device. Every
    * frame updates state first and then draws.
    */
   public void run() {
      this.running = true;

      while(this.running) {
         Thread.yield();
         this.screen.clear((byte)0);
         this.updateMenu();
         // The background is copied after updateMenu and before the sprites, so the sprites are
         // drawn on top of it.
         this.screen.setPixels(Assets.getScreenPixels(), 0, 0, 104, 80);
         this.objects.paint(this.screen, 0, 0);
         this.screen.blitToScreen(0, 0);
      }

   }
}
