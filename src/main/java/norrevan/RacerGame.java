/*
 * Runs one race as a canvas screen: run loops once per frame and dispatches on the state byte to
 * grid setup, countdown, racing, pause menu, result tally or saving. Each pass then clears the
 * off-screen ExtendedImage, has the RaceScene draw into it and asks for a repaint, where paint
 * layers the HUD sprites from the GraphicObjectManager on top and blits. keyPressed and
 * keyReleased only record the last normalised key and a down flag, which each state handler polls
 * per frame, using keyReady so a held key acts once. The constructor must finish building car and
 * all sprites before run starts, and release drops them afterwards. Static fields on RacerScreen
 * carry the grid slot, score and time in and out, and a Grand Prix race can be written to record
 * store "pos" and rebuilt from the same byte layout.
 */
package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class RacerGame extends BaseScreen {

	/**
	 * Loop flag for run. The result handler clears it on select, after its timeout or on key -12,
	 * and the quit state clears it after saving.
	 */
	public boolean running;
	private Random random;
	private Image buffer;
	private ExtendedImage screenImage;
	private GraphicObjectManager objects;
	private Sprite indicator;
	private Sprite gauge;
	private Sprite[] progressBars;
	private Sprite[] scoreDigits;
	private Sprite[] numberSprites; 
	/**
	 * Values of state, which run switches on; STATE_INTRO falls through into STATE_RACE there.
	 */
	private static final byte STATE_INTRO   = 11;
	private static final byte STATE_MENU    = 12;
	private static final byte STATE_RACE    = 13;
	private static final byte STATE_READY   = 14;
	private static final byte STATE_QUIT    = 15;
	private static final byte STATE_RESTART = 16;
	private static final byte STATE_RESULT  = 17;
	/**
	 * State restored when the pause menu's first entry is chosen; STATE_RESTART sets it to
	 * STATE_RACE, so a resumed race continues without the countdown.
	 */
	private byte state;
	private byte savedState;
	private boolean initialized;
	/**
	 * Set on any frame with no key down and cleared by each action, so an action fires once per
	 * press rather than on every frame the key is held.
	 */
	private boolean keyReady;
	private static final int FLAG_SET   = 1;
	private static final int FLAG_CLEAR = 0;
	/**
	 * Raw key code, or 1, 2, 5, 6 or 8 when the key maps to the up, left, right, down or fire game
	 * action; handlers test both forms.
	 */
	private int lastKey;
	private int keyDown;
	private String labels[];
	private String message;
	private boolean vibrateEnabled;
	private boolean offRoad;
	private boolean scoreReady;
	private boolean crashed;
	private boolean soundEnabled;
	private boolean accelerating;
	private boolean raceOver;
	private byte resultCode;
	/**
	 * Taken from racer.menuMode: 1 is Grand Prix and 3 a resumed Grand Prix that restoreState
	 * turns into 1; modes 0 and 2 both count progress up and differ in how the result is scored.
	 */
	private byte gameMode;
	/**
	 * Frames left showing a finished lap's time; while it is non-zero no further lap is handled.
	 */
	private byte penaltyTimer;
	private byte blinkTimer;
	private byte pauseTimer;
	private byte textEnd;
	private byte totalLaps;
	private byte lapIndex;
	private byte raceLevel;
	private byte carCount;
	private byte accelStep;
	private byte carIndex;
	private byte bonusStage;
	private byte menuIndex;
	private int maxSpeed;
	private int frameCounter;
	private int savedFrame;
	private int menuY;
	private int textSpriteCount;
	public static int speed;
	/**
	 * Changes by one per racing frame: up from 0 in modes 0 and 2, down from lapLength in mode 1,
	 * where each lap adds lapLength more and dropping below 0 ends the race.
	 */
	private int progress;
	/**
	 * Frames granted per Grand Prix lap: level 0 gives 440, level 1 gives 440+1*5*10 = 490, level
	 * 2 gives 440+2*7*10 = 580.
	 */
	private int lapLength;
	private int spare; 
	private int steerFrame;
	private int score;
	private int bonusCountdown;
	private int scoreTicker;
	private int savedProgress;
	private int phase;	
	/**
	 * bestProgress is the best lap of this race and minProgress the track record taken from
	 * RacerScreen.times; targetProgress follows whichever of them last improved and is reported as
	 * the time in mode 0.
	 */
	private int bestProgress;
	private int minProgress;
	private int targetProgress;
	private Sprite[] textSprites;
	private Sprite cursorSprite;
	RaceScene car;
	/**
	 * 94-byte save buffer: a 34-byte header, then a 10-byte record per car from offset 34, so at
	 * most six cars fit (34+6*10 = 94).
	 */
	private byte[] saveData;

	// Constructor
	public RacerGame(GameOptions options, ResourceLoader loader) {
		random = new Random();
		savedState = STATE_MENU;
		// Starting in STATE_READY makes the first pass of run lay out the grid and start the
		// countdown; restoreState replaces it with STATE_RESTART.
		state = STATE_READY;
		initialized = false;
		running = false;
		menuY = 24;
		keyDown = 0;
		labels = new String[3];
		labels[0] = MenuStrings.getLabel(MenuStrings.RESUME);
		labels[1] = MenuStrings.getLabel(MenuStrings.RESTART);
		labels[2] = MenuStrings.getLabel(MenuStrings.QUIT_GAME);
		saveData = new byte[94];
		steerFrame = 2;
		menuIndex = 1;
		scoreReady = false;
		raceOver = false;
		resultCode = 0;
		score = 0;
		spare = 0;
		lapIndex = 0;
		// Outside Grand Prix the lap count is the option value plus one.
		totalLaps = (byte)(1 + GameOptions.getLaps()); 
		vibrateEnabled = GameOptions.isVibrationEnabled();
		soundEnabled = GameOptions.isSoundEnabled();
		carCount = (byte)(GameOptions.getOpponents() + 1);
	    gameMode = racer.menuMode;
	    raceLevel = racer.selectedLevel;
		textSpriteCount = 0;
		pauseTimer = 32;
		crashed = false;
		carIndex = racer.selectedCar;
		// The 104 by 80 image is the off-screen frame that RaceScene and the sprite manager draw
		// into before it is blitted.
		buffer = Image.createImage(104, 80);
		screenImage = new ExtendedImage(buffer);
		objects = new GraphicObjectManager();
		labels[1] = MenuStrings.getLabel(MenuStrings.RESTART);
		// Mode 3 resumes a saved Grand Prix race. restoreState switches gameMode to 1 and builds car
		// itself.
		if(gameMode == 3) {
			restoreState(loader);
			racer.savedRace = false;
		} else {
			car = new RaceScene(raceLevel, gameMode, carIndex, carCount, loader);
			if(gameMode == 1) {
				
				// Grand Prix runs three laps.
				labels[1] = MenuStrings.getLabel(MenuStrings.SAVE);
				totalLaps = 3;
				// On level 0 the grid slot becomes carCount, which no car index matches in
				// STATE_READY, so the player starts at distance 0 behind every car.
				if(raceLevel == 0)
					RacerScreen.pending = carCount;
			}
			lapLength = 440 + raceLevel*(5+(raceLevel-1)*2)*10;
			// In mode 2 the grid slot is random: the absolute value of nextInt mod carCount lies
			// in 0 to carCount-1.
			if(gameMode == 2) RacerScreen.pending = (byte)Math.abs(random.nextInt()%carCount);
			// The track record for this level starts as minProgress, read from every fifth entry
			// of RacerScreen.times.
			minProgress = RacerScreen.times[raceLevel*5];
		}
		racer.selectedLevel = raceLevel;

		// Top speed and acceleration per car.
		if(carIndex == 0) {
			// From a standstill with throttle held on the road, car 0 reaches 300 in 60 frames,
			// car 1 reaches 285 in 22 frames (285/13 rounded up) and car 2 reaches 320 in 46
			// (320/7 rounded up).
			maxSpeed  = 300;
			accelStep = 5;
		}
		if(carIndex == 1) {
			maxSpeed  = 285;
			accelStep = 13; 
		}
		if(carIndex == 2) {
			maxSpeed  = 320;
			accelStep = 7; 
		}
		// createTextSprites turns each label character into its own sprite, so labels must be
		// final first, including the SAVE label set for Grand Prix above.
		createSprites();
		createTextSprites();
		Assets.prepare();
		loader.clear();
		// Places the time display at the top left and the lap counter at y 11, and advances the
		// scene by 0 so the first frame has content; initialized then lets paint draw.
		positionDigits(  0, 0);
		setStatus(0, 11, totalLaps);
		car.advance(0);
		initialized = true;
		System.gc();				
	}
	
	private void restoreState(ResourceLoader loader) {
		// The reads below assume saveState's layout: each int is stored big-endian over four bytes
		// and rebuilt through toUnsigned, so a byte's sign bit does not spread into the higher
		// bytes.
		loadState();
		
		// Grand Prix runs three laps.
		labels[1] = MenuStrings.getLabel(MenuStrings.SAVE);
		// STATE_RESTART makes run draw the HUD and open the pause menu instead of running the
		// countdown.
		state = STATE_RESTART;
		totalLaps = 3;
		gameMode  = 1;				
		// Restore basic state
		lapIndex  = saveData[0];
		carCount  = saveData[1];
		frameCounter  = toUnsigned(saveData[ 2]) << 24;
		frameCounter += toUnsigned(saveData[ 3]) << 16;
		frameCounter += toUnsigned(saveData[ 4]) << 8;
		frameCounter += toUnsigned(saveData[ 5]);
		speed     = toUnsigned(saveData[ 6]) << 24;
		speed    += toUnsigned(saveData[ 7]) << 16;
		speed    += toUnsigned(saveData[ 8]) << 8;
		speed    += toUnsigned(saveData[ 9]);
		progress    = toUnsigned(saveData[10]) << 24;
		progress   += toUnsigned(saveData[11]) << 16;
		progress   += toUnsigned(saveData[12]) << 8;
		progress   += toUnsigned(saveData[13]);
		RacerScreen.score    = toUnsigned(saveData[14]) << 24;
		RacerScreen.score   += toUnsigned(saveData[15]) << 16;
		RacerScreen.score   += toUnsigned(saveData[16]) << 8;
		RacerScreen.score   += toUnsigned(saveData[17]);
		// raceLevel, carIndex and carCount must be read before RaceScene is built, because its
		// constructor takes them.
		raceLevel  = saveData[31];
		carIndex   = saveData[32];
		// A Grand Prix runs its tracks in order, so the series goes on from the saved one.
		racer.grandPrixTrack = raceLevel;
		// lapLength is not saved, so it is recomputed from the restored level.
		lapLength = 440 + raceLevel*(5+(raceLevel-1)*2)*10;
		car = new RaceScene(raceLevel, gameMode, carIndex, carCount, loader);
		
		// Restore car state
		car.lateralOffset    = toUnsigned(saveData[18]) << 24;
		car.lateralOffset   += toUnsigned(saveData[19]) << 16;
		car.lateralOffset   += toUnsigned(saveData[20]) << 8;
		car.lateralOffset   += toUnsigned(saveData[21]);
		car.distance = toUnsigned(saveData[22]) << 24;
		car.distance += toUnsigned(saveData[23]) << 16;
		car.distance += toUnsigned(saveData[24]) << 8;
		car.distance += toUnsigned(saveData[25]);
		car.steering    = toUnsigned(saveData[26]) << 24;
		car.steering   += toUnsigned(saveData[27]) << 16;
		car.steering   += toUnsigned(saveData[28]) << 8;
		car.steering   += toUnsigned(saveData[29]);
		car.completedLaps  = saveData[30];
		
		// Restore traffic cars
		for(int index = 0; index < carCount; index++) {
			car.carSpeeds[index]    = toUnsigned(saveData[34+index*10]) << 24;
			car.carSpeeds[index]   += toUnsigned(saveData[35+index*10]) << 16;
			car.carSpeeds[index]   += toUnsigned(saveData[36+index*10]) << 8;
			car.carSpeeds[index]   += toUnsigned(saveData[37+index*10]);
			car.carPositions[index] = toUnsigned(saveData[38+index*10]) << 24;
			car.carPositions[index] += toUnsigned(saveData[39+index*10]) << 16;
			car.carPositions[index] += toUnsigned(saveData[40+index*10]) << 8;
			car.carPositions[index] += toUnsigned(saveData[41+index*10]);
			car.carLanes[index] = saveData[42+index*10];
			car.carDirections[index]   = saveData[43+index*10];
		}
	}	

	public void release() {
		// Drops every sprite, the scene and the frame image; paint checks screenImage for null, so
		// it stops drawing once this has run.
		cursorSprite = null;
		textSprites = null;
		progressBars = null;
		scoreDigits = null;
		indicator = null;
		numberSprites = null;
		gauge = null;
		car.release();
		car = null;	
		screenImage = null;		
		labels = null;
		objects = null;
		System.gc();
	}

	public void paint(Graphics graphics) {        
		// The HUD sprites are painted over whatever run last drew into screenImage, then the image
		// goes to the screen.
		if(screenImage != null && initialized) {
			objects.paint(screenImage, 0, 0);
			screenImage.blitToScreen(0, 0);
			if(!raceOver) {
				// For speed 0 or more, speed%55/6 is 0 to 9 and the cases fall through, so case n
				// draws n+1 dots ending at (78,10). Speed 120 gives 10/6 = 1, two dots; each
				// further 55 of speed restarts the trail as showSpeed lights the next bar.
				switch(speed%55/6) {
				case 9: graphics.fillRect(97, 10, 2, 2);
				case 8: graphics.fillRect(96, 7, 2, 2);
				case 7: graphics.fillRect(94, 5, 2, 2);
				case 6: graphics.fillRect(92, 3, 2, 2);
				case 5: graphics.fillRect(89, 2, 2, 2);
				case 4: graphics.fillRect(86, 2, 2, 2);
				case 3: graphics.fillRect(83, 3, 2, 2);
				case 2: graphics.fillRect(81, 5, 2, 2);
				case 1: graphics.fillRect(79, 7, 2, 2);
				case 0: graphics.fillRect(78, 10, 2, 2);
				}
			}
		}        
	}

	public int getChoice() {
		// 0 after quitting from the pause menu, 1 after a finished race in mode 0 or 2, 2 after a
		// finished race in mode 1.
		return resultCode;
	}    

	private void handleMenuInput() {
		// This frame's requests; each acts only while keyReady holds, and acting clears it.
		int select = 0;
		int up = 0;
		int down = 0;
		if(keyDown != 0) {
			switch(lastKey) {
			case  -12 :
			case  8 :
			// Key -12, normalised fire 8 and the 5 key select; up is 1 or the 2 key, down is 6 or
			// the 8 key.
			case  Canvas.KEY_NUM5  : select = 1; break;
			case  1 :
			case  Canvas.KEY_NUM2  : up = 1; break;
			case  6 :
			case  Canvas.KEY_NUM8  : down = 1; break;
			}
		} else {
			keyReady = true;
		}
		if(select != 0 && keyReady) {
			switch(menuIndex) {
			case 0 : state = savedState;
			hideText(); break;
			// Restarts from the grid, or in Grand Prix saves the race and quits.
			case 1 : hideText(); 
			if(gameMode != 1) {
				state = STATE_READY;
			} else {
				state = STATE_QUIT;
			}
			break;
			// Quitting jumps to the result state with raceOver and scoreReady already set, so
			// updateResult skips the tally and only waits for select or 64 frames; RacerScreen
			// gets time 100000 and score 0.
			case 2: state = STATE_RESULT;
			RacerScreen.time = 100000;
			RacerScreen.score = 0;
			scoreReady = true;
			raceOver = true;
			for(int index = 0; index < 10; index++) {
				numberSprites[index].setVisible(false);
			}
			hideText();
			resultCode = 0;
			break;			
			}
			keyReady = false;
			// Restoring savedFrame keeps the countdown and blink timing where the pause left them.
			frameCounter = savedFrame;			
		}
		if(down != 0 && keyReady) {
			menuIndex++;
			keyReady = false;
			// menuIndex wraps, 2 going to 0 and 0 to 2.
			if(menuIndex > 2) menuIndex = 0;
			updateCursor();
		}
		if(up != 0 && keyReady) {
			menuIndex--;
			keyReady = false;
			if(menuIndex < 0) menuIndex = 2;
			updateCursor();
		}
	}

	private void updateResult() {
		boolean visible = true;
		int select = 0;
		if(keyDown != 0) {
			switch(lastKey) {    
			// Key -12 ends run at once in any result phase; -4 or the 5 key select.
			case  -12: 
				running = false;
				break;
			case  -4:
			case  Canvas.KEY_NUM5  : select = 1; break;
			}
		} else {
			keyReady = true;
		}    
		// Until raceOver, the crash sprite blinks (frameCounter%16 above 8 hides it, 7 of every 16
		// frames) while the scene keeps moving; after 48 frames, or once speed is 0, the final
		// display is set up.
		if(!raceOver) {
			if((frameCounter%16) > 8) visible = false;
			if(progress >= 0) car.crashSprite.setVisible(visible);
			if(frameCounter > 48 || speed <= 0) {
				frameCounter = 0;
				raceOver = true;
				cursorSprite.setVisible(true);
				cursorSprite.setPosition(15, 9);
				indicator.setVisible(false);
				// Modes 1 and 2 show five-digit rows written from x 59 leftwards, least
				// significant first: sprites 5-9 at y 22 for mode 2's score or the bonus being
				// counted, and in mode 1 sprites 0-4 at y 34 for the running total, starting at 0.
				if(gameMode != 0) {
					bonusStage = 0;
					score = 0;
					if(gameMode == 2) {
						resultCode = 1;
						// With pending 2, no overtakes, car 1 and level 0 this gives 600 + 20 =
						// 620, plus lapLength*totalLaps minus progress when that is positive.
						score = (RacerScreen.pending-car.overtakeCount+4)*100+(carIndex+raceLevel+1)*10;
						int remaining  = lapLength*totalLaps-progress;
						if(remaining  > 0) score += remaining;
						RacerScreen.score = score;
						scoreReady = true;
					}
					for(int index = 0; index < 5; index++) {
						numberSprites[index+5].setPosition(59-(index*6), 22);
						numberSprites[index+5].setFrame(score % 10);
						score /= 10;
						numberSprites[index+5].setVisible(true);
						if(gameMode == 1) {
							numberSprites[index].setPosition(59-(index*6), 34);
							numberSprites[index].setFrame(0);
							numberSprites[index].setVisible(true);	
						}						
					}
				} else {
					// Mode 0 shows the best lap time (targetProgress) at 32,24 and hands it to
					// RacerScreen.time.
					message = MenuStrings.getLabel(MenuStrings.BEST_LAP);
					showNumber(targetProgress);
					positionDigits(32, 24);
					RacerScreen.time = targetProgress;
					scoreReady = true;
				}
			} else if(gameMode == 1 && progress <= 0) {
				if(speed > 2) speed-=2;
				if(car.completedLaps > lapIndex) {
					state = STATE_RACE;
					cursorSprite.setVisible(false);
					car.crashSprite.setVisible(false);
					progress = 1;  
					positionDigits( 0, 0);
					setStatus(car.completedLaps, 11, totalLaps);
					indicator.setVisible(true);
					for(int index = 0; index != 10; index++) {
						numberSprites[index].setVisible(true);
					}
				}
			}
			// Hides the 13 message slots before redrawing message, so glyphs left from a longer
			// text do not show.
			for(int index = textSpriteCount; index < textSpriteCount+13; index++) {
				textSprites[index].setVisible(false);
			}
			showText(message);
		} else {					
			// The tally runs in three stages, each counting bonusCountdown into scoreTicker by 11
			// per frame after a 32-frame blink: stage 0 loads the previous total and the position
			// bonus 1000-200*overtakes, stage 1 counts remaining progress, stage 2 stores the
			// total.
			if(!scoreReady) {
				int bonus = 0;
				int scoreValue = 0;	      
				if(bonusCountdown <= 0) {
					// Counting by 11 overshoots, and adding the negative remainder corrects it: a
					// 1000 bonus takes 91 steps to reach -1, the ticker has gained 1001, and
					// adding -1 leaves exactly 1000.
					scoreTicker += bonusCountdown;
					frameCounter = 0;
					pauseTimer = 32;
					switch(bonusStage) {
					case 0	: scoreTicker = RacerScreen.score;
					message = MenuStrings.getLabel(MenuStrings.POSITION);
					if(progress > 0) {
						score = 1000-(car.overtakeCount*200);
					} else score = 0;
					break;
					case 1	: message = "Bonus";
					if(progress > 0) score = progress;
					else score = 0;
					break;
					case 2	: for(int index = 5; index < 10; index++) {
						numberSprites[index].setVisible(false);
					}
					RacerScreen.score = scoreTicker;
					scoreReady = true;
					message  = MenuStrings.getLabel(MenuStrings.POINTS);
					break;
					}
					bonusCountdown = score;
					bonusStage++;
					for(int index = textSpriteCount; index < textSpriteCount+13; index++) {
						textSprites[index].setVisible(false);
					}
					showText(message);        
				} else {
					if(pauseTimer > 0) {
						pauseTimer--;
						// During the pause the bonus digits blink, hidden while frameCounter%8 is
						// above 4; frameCounter was reset to 0 when the stage began.
						if((frameCounter % 8) > 4) visible = false;
						for(int index = 0; index < 5; index++) {
							numberSprites[index+5].setVisible(visible);
						}
					} else {
						bonusCountdown -= 11;
						scoreTicker += 11;
					}
				}
				// Select skips the count and sets the same total at once: previous score, plus the
				// position bonus and then progress when progress is positive.
				if(select != 0 && keyReady && !scoreReady) {
					scoreReady = true;
					if(progress > 0) score = progress;
					else             score = 0;
					scoreTicker  = RacerScreen.score;
					if(progress > 0) scoreTicker += 1000-(car.overtakeCount*200);
					scoreTicker += score;
					RacerScreen.score = scoreTicker;
					for(int index = 5; index < 10; index++) {
						numberSprites[index].setVisible(false);
					}
				}                  
				// Both rows are redrawn from copies each frame: sprites 5-9 show the bonus left,
				// 0-4 the running total.
				bonus = bonusCountdown;
				scoreValue = scoreTicker;
				for(int index = 0; index < 5; index++) {
					numberSprites[index+5].setFrame(bonus%10);
					bonus /= 10;
					numberSprites[index].setFrame(scoreValue%10);
					scoreValue /= 10;
				}
			} else
				if((select != 0 && keyReady) || frameCounter > 64) running = false;
		}
		// After the race the car drifts back to the centre by 70 per frame, using steering frame 1
		// or 3 while moving and 2 once it reaches 0, while the scene keeps advancing at the
		// current speed.
		if(car.lateralOffset > 0) {        
			car.lateralOffset -= 70;
			steerFrame = 1;
			if(car.lateralOffset < 0) {
				car.lateralOffset = 0;
				steerFrame = 2;
			}
		}
		if(car.lateralOffset < 0) {
			car.lateralOffset += 70; 
			steerFrame = 3;
			if(car.lateralOffset > 0) {
				car.lateralOffset = 0;
				steerFrame = 2;
			}
		}	
		showSpeed(speed);
		car.advance(speed);
	}

	private void updateRace() {
		// Flags for this frame's keys; the 1 and 3 keys (codes 49 and 51) give left or right
		// together with throttle, and code 55 sets crashed.
		int menu =0;
		int left = 0;
		int right = 0;
		int accel = 0;
		int brake = 0;
		if(keyDown != 0) {            
			switch(lastKey) {
			// left
			case  2: 
			case 52: left = 1;
			break;
			case   8: 
			case  53: menu = 1;
			break;
			// right
			case   5: 
			case  54: right = 1;
			break;
			case   6: 
			case  56: brake = 1;
			break;
			// accel
			case   1: 
			case  50: accel = 1;
			break;
			case  49:left = 1;
			accel = 1;
			break;
			case  51:right = 1;
			accel = 1;
			break;
			case  55:if(!crashed) {
				crashed = true;
			}
			break;
			}              
		} else {
			keyReady = true;
		}        
		// Opening the menu remembers state and frameCounter, so that resuming returns to both.
		if(menu != 0 && keyReady) {
			menuIndex = 0;
			keyReady = false;
			updateCursor();
			showMenu();
			savedState = state;
			savedFrame = frameCounter;
			state = STATE_MENU;
		}		
		// Driving applies only in STATE_RACE; during the countdown run falls through to here, but
		// only the menu, lap and HUD parts act.
		if(state == STATE_RACE) {
			// While crashed and off centre, the car blinks (hidden 2 of every 4 frames) and is
			// pulled back 50 per frame at speed 50; crashed clears when the offset reaches or
			// crosses zero.
			if(crashed && car.lateralOffset != 0) {
				boolean visible = true;
				if((frameCounter % 4) > 1) visible = false;
				car.playerCar.setVisible(visible);
				
				// Spin the car back to the centre
				if(car.lateralOffset > 0) {
					speed = 50;
					car.lateralOffset -= 50; 
					steerFrame = 1;
					if(car.lateralOffset < 0) {
						car.lateralOffset = 0;
						steerFrame = 2;
						crashed = false;
						car.playerCar.setVisible(true);
					}
				}
				if(car.lateralOffset < 0) {
					speed = 50;
					car.lateralOffset += 50; 
					steerFrame = 3;
					if(car.lateralOffset > 0) {
						car.lateralOffset = 0;
						steerFrame = 2;
						crashed = false;
						car.playerCar.setVisible(true);
					}
				}
			} else {
				// Braking removes 20 per frame down to 1; without throttle speed falls by 1, or 2
				// off the road, down to 0.
				if(brake != 0) {
					speed -= 20;
					if(speed < 1)speed = 1;
				}
				if(accel != 0) {
					accelerating = true;
					// Off the road both acceleration and top speed drop to a third; with car 0
					// that is 1 per frame up to 100.
					if(offRoad) {

						speed += (accelStep/3);
						if(speed > maxSpeed/3) speed = maxSpeed/3;
					} else {
						speed += accelStep;
						if(speed > maxSpeed) speed = maxSpeed;
					}
				} else {
					accelerating = false;
					if(offRoad) speed -= 2;
					else speed--;
					if(speed < 0) speed = 0;
				}            
				// Steering shifts the offset by a quarter of the speed, 75 per frame at 300, so
				// below speed 4 the car does not move sideways; steerFrame runs 0 to 4 with 2
				// straight, and eases back to 2 when no direction is held.
				if(left != 0) {
					car.lateralOffset -= speed>>2;
					steerFrame--;
					if(steerFrame < 0) steerFrame = 0;
				}
				if(right != 0) {
					car.lateralOffset += speed>>2;
					steerFrame++;
					if(steerFrame > 4) steerFrame = 4;
				}
				if(left == 0 && right == 0 && car.playerCar.getFrame() != 2) {
					if(steerFrame > 2) steerFrame--;
					if(steerFrame < 2) steerFrame++;
				}
			}			
			int vibrate = 0;
			// Crossing ±24 either way toggles offRoad and pulses the vibrator once; beyond ±42
			// counts as a crash.
			if(car.scrollOffset < -24 || car.scrollOffset > 24) {
				if(!offRoad) {
					offRoad = true;
					vibrate = 50;
				}
			} else if(offRoad) {
				offRoad = false;
				vibrate = 50;
			}
			if(car.scrollOffset < -42 || car.scrollOffset > 42) crashed = true;			
			// Hitting either roadside object stops the car, flags a crash and gives the longest
			// vibration pulse.
			if(car.playerCar.isCollidingWith(car.objectSprites[0]) || car.playerCar.isCollidingWith(car.objectSprites[1])) {
				vibrate = 200;
				speed = 0;
				crashed = true;
			} 
			// Touching a traffic car swaps speeds, with 10 extra for whichever takes the higher
			// speed, and reverses that car's direction: a player at 200 hitting a car at 150
			// leaves the car at 210 and the player at 150.
			for(int index = 0; index < carCount; index++) {
				if(car.playerCar.isCollidingWith(car.trafficSprites[index])) {
					vibrate = 100;
					int storage;
					if(speed < car.carSpeeds[index]) {
						storage = speed;
						speed = car.carSpeeds[index]+10;
						car.carSpeeds[index] = storage;
					} else {
						storage = car.carSpeeds[index];
						car.carSpeeds[index] = speed+10;
						speed = storage;
					}
					car.carDirections[index] *= -1;
				}
			}
			if(vibrateEnabled && vibrate != 0) {
				Vibrator.triggerVibrator(vibrate);
			}
			// Grand Prix counts the remaining time down; the other modes count elapsed frames up.
			if(gameMode == 1) progress--;
			else              progress++;
			car.playerCar.setFrame(steerFrame);
			car.advance(speed);
		}
		// lapIndex counts laps already handled; a new lap is taken only once the previous lap's
		// time display (penaltyTimer) has finished.
		if(car.completedLaps > lapIndex && penaltyTimer == 0) {
			
			// A lap was completed.
			if(gameMode != 1 || car.completedLaps >= totalLaps) {
				// In modes 0 and 2 every lap, and in Grand Prix only the last, is checked against
				// the race best and the track record; the first lap only sets the best, so only a
				// record can flash then, and mode 0 restarts progress so each lap is timed alone.
				savedProgress = progress;
				if(lapIndex == 0) bestProgress = targetProgress = progress;
				
				// Check for new best lap
				if(progress < bestProgress) {
					bestProgress = targetProgress = progress;
					penaltyTimer = 50;
					message = MenuStrings.getLabel(MenuStrings.BEST_LAP);
					textEnd  = (byte)(textSpriteCount+message.length());
					showText(message);
				}
				
				// Check for new track record
				if(progress < minProgress) {
					targetProgress = minProgress = progress;
					penaltyTimer = 50;
					message = MenuStrings.getLabel(MenuStrings.LAP_RECORD);
					textEnd  = (byte)(textSpriteCount+message.length());
					showText(message);
				}
				if((gameMode == 0) && car.completedLaps < totalLaps) progress = 0;
			} else {
				
				// Grand Prix: add time for the next lap.
				progress += lapLength;
			}
			blinkTimer = 0;
			for(int index = textSpriteCount; index < textSpriteCount+13; index++) {
				textSprites[index].setVisible(false);
			}
			lapIndex++;
			setLapNumber(car.completedLaps+1);
		}
		// For 50 frames the time digits (sprites 3-9) and any best or record text blink 3 frames
		// on and 3 off while showing savedProgress; after that the text is hidden.
		if(penaltyTimer != 0) {
			boolean visible = true;
			if((penaltyTimer % 6) > 2) visible = false;
			for(int index = 3; index != 10; index++) {
				numberSprites[index].setVisible(visible);				
			}
			for(int index = textSpriteCount; index < textEnd; index++) {
				textSprites[index].setVisible(visible);
			}
			showNumber(savedProgress);
			penaltyTimer--;
			if(penaltyTimer == 0) {
				for(int index = textSpriteCount; index < textEnd; index++) {
					textSprites[index].setVisible(false);
				}				
			}
		} else {
			showNumber(progress);
		} 
		// blinkTimer blinks the approach message, which is visible while blinkTimer%6 is above 2.
		if(blinkTimer != 0) {
			boolean visible = false;
			if((blinkTimer % 6) > 2) visible = true;
			for(int index = textSpriteCount; index < textEnd; index++) {
				textSprites[index].setVisible(visible);
			}
			blinkTimer--;
		}
		// The indicator frame equals the current overtake count.
		indicator.setFrame(car.overtakeCount);
		showSpeed(speed);
		// Two segments before the line a message blinks for 50 frames; FINISH is used on the
		// last lap.
		if(car.segment == car.routeLength-2 && blinkTimer == 0) {
			blinkTimer = 50;
			if(car.completedLaps == totalLaps-1) {
				message = MenuStrings.getLabel(MenuStrings.FINISH);
			} else {
				message = MenuStrings.getLabel(MenuStrings.NEXT_LAP);
			} 
			textEnd = (byte)(textSpriteCount+message.length());
			showText(message);
		}
		// The race ends after the last lap or, in Grand Prix, when progress drops below 0.
		if((car.completedLaps == totalLaps) || (progress < 0)) {
			// Resetting frameCounter starts updateResult's 48-frame wind-down; the car is
			// straightened and lap sprites 0-2 are hidden.
			state = STATE_RESULT;
			frameCounter = 0;
			keyReady = false;
			steerFrame = 2;
			car.playerCar.setFrame(steerFrame);
			for(int index = textSpriteCount; index < textSpriteCount+13; index++) {
				textSprites[index].setVisible(false);
			}		
			message = MenuStrings.getLabel(MenuStrings.RACE_OVER);
			for(int index = 0; index != 3; index++) {
				numberSprites[index].setVisible(false);
			}
			switch(gameMode) {
			case 0:	resultCode = 1;
			break;
			// When time runs out in mode 1, overtakeCount is set to carCount and TIMEOUT is shown;
			// execution continues into case 2, which hides the time digits and, when progress is
			// positive, shows POSITION, or WINNER with no overtakes.
			case 1:	resultCode = 2;                
			if(progress < 0) {
				progress = 0;
				message = MenuStrings.getLabel(MenuStrings.TIMEOUT);
				indicator.setVisible(false);
				car.overtakeCount = carCount;
			}
			case 2:	for(int index = 3; index != 10; index++) {
				numberSprites[index].setVisible(false);
			}
			if(progress > 0) {
				message = MenuStrings.getLabel(MenuStrings.POSITION);
				indicator.setPosition(42, 32);
				if(car.overtakeCount == 0) message = MenuStrings.getLabel(MenuStrings.WINNER);
			}	
			break;
			}
			showText(message);
			// The final overtake count is stored as RacerScreen.pending, which STATE_READY reads
			// as the player's grid slot.
			RacerScreen.pending = car.overtakeCount;
			return;
		}
	}

	private void createSprites() {

		// Sprite for the tachometer.
		gauge = new Sprite(Assets.gaugeImage(), 0, 32, 24, Assets.gaugeMask(), 0, 1);
		gauge.setPosition(69, 0);
		objects.addObject(gauge);

		// Sprites for the spedometer
		scoreDigits = new Sprite[3];
		for(int index = 0; index < 3; index++) {
			// Three 10-frame speed digits, 4 pixels apart from x 83 at y 10, filled in by
			// showSpeed.
			scoreDigits[index] = new Sprite(Assets.speedDigitImage(), 0, 8, 5, null, 0, 10);
			scoreDigits[index].setPosition(83+(index*4), 10);
			objects.addObject(scoreDigits[index]);
		}

		// Sprites for the tachometer.
		progressBars = new Sprite[6];
		progressBars[0] = new Sprite(Assets.progressBarImage(1,4), 0, 8, 4, null, 0, 1);
		progressBars[0].setPosition(78, 13);
		progressBars[1] = new Sprite(Assets.progressBarImage(2,5), 0, 8, 5, null, 0, 1);
		progressBars[1].setPosition(80, 17);
		progressBars[2] = new Sprite(Assets.progressBarImage(3,4), 0, 8, 4, null, 0, 1);
		progressBars[2].setPosition(84, 19);
		progressBars[3] = new Sprite(Assets.progressBarImage(4,5), 0, 8, 5, null, 0, 1);
		progressBars[3].setPosition(90, 18);
		progressBars[4] = new Sprite(Assets.progressBarImage(5,7), 0, 8, 7, null, 0, 1);
		progressBars[4].setPosition(93, 16);
		progressBars[5] = new Sprite(Assets.progressBarImage(6,4), 0, 8, 4, null, 0, 1);
		progressBars[5].setPosition(96, 13);
		// The six bars start hidden; showSpeed lights them according to speed.
		for(int index = 0; index < 6; index++) {
			progressBars[index].setVisible(false);
			objects.addObject(progressBars[index]);
		}

		// Sprites for laps, position and progress status.
		numberSprites = new Sprite[10];
		for(int index = 0; index < 10; index++) {
			// Ten 13-frame number sprites shared by the lap counter (0-2), the time display (3-9,
			// with 3 and 4 fixed at frames 10 and 11) and the two result rows (0-4 and 5-9).
			numberSprites[index] = new Sprite(Assets.numberImage(), 0, 8, 10, Assets.numberMask(), 0, 13);
			objects.addObject(numberSprites[index]);
		}
		numberSprites[0].setFrame(12);
		numberSprites[3].setFrame(10);
		numberSprites[4].setFrame(11);

		// Sprite for the overtake indicator.
		indicator = new Sprite(Assets.indicatorImage(), 0, 16, 15, Assets.indicatorMask(), 0, 6);
		indicator.setPosition(0, 22);
		// The indicator is hidden in mode 0 and shown in all other modes.
		if(gameMode != 0) {
			indicator.setVisible(true);
		} else {
			indicator.setVisible(false);
		}    
		objects.addObject(indicator);        
	}

	private void showNumber(int speed) {
		// Splits the value with bases 10, 10, 6, 10 and 6, so the last digit stands alone and the
		// two pairs roll over at 60: 754 gives frames 4, 5, 1, 1, 0, which positionDigits shows as
		// 01 15 4. The parameter hides the static speed.
		numberSprites[9].setFrame((speed % 10));		
		speed /= 10;
		numberSprites[8].setFrame((speed % 10));
		speed /= 10;		
		numberSprites[7].setFrame((speed % 6));
		speed /= 6;
		numberSprites[6].setFrame((speed % 10));
		speed /= 10;
		numberSprites[5].setFrame((speed % 6));
	}

	private void setStatus(int x, int y, int totalLaps) {
		// Lap counter: current lap, separator and total laps.
		numberSprites[0].setPosition(x+6, y);
		numberSprites[1].setFrame(1);
		numberSprites[1].setPosition(x+0, y);
		numberSprites[2].setFrame(totalLaps);
		numberSprites[2].setPosition(x+11, y);
	}   

	private void setLapNumber(int lapNumber) {
		// Show current lap number.
		numberSprites[1].setFrame(lapNumber);
	}   

	private void showSpeed(int speed) {
		int digit = speed;
		// Units, tens and hundreds of speed; values of 1000 or more wrap, since each frame is
		// taken mod 10.
		scoreDigits[2].setFrame((digit % 10));		
		digit /= 10;
		scoreDigits[1].setFrame((digit % 10));
		digit /= 10;
		scoreDigits[0].setFrame((digit % 10));
		
		// Bars 0 through speed/55 are shown and the rest hidden. Hiding runs first so that bar
		// speed/55 ends visible; speed 120 gives 2, so three bars are lit. From 330, which a bump
		// from a fast car reaches, all six bars are lit.
		digit = Math.min(speed/55, 5);
		for(int index = digit; index < 6; index++) {
			progressBars[index].setVisible(false);
		}
		for(int index = 0; index <= digit; index++) {
			progressBars[index].setVisible(true);
		} 
	}

	private void positionDigits(int x, int y) {
		// Left to right the time display reads sprites 5, 6, 3, 7, 8, 4, 9 at offsets 0, 6, 11,
		// 15, 21, 26 and 30.
		numberSprites[3].setPosition(x+11, y);
		numberSprites[4].setPosition(x+26, y);
		numberSprites[5].setPosition(x+0, y);
		numberSprites[6].setPosition(x+6, y);
		numberSprites[7].setPosition(x+15, y);
		numberSprites[8].setPosition(x+21, y);
		numberSprites[9].setPosition(x+30, y);
	}

	private void createTextSprites() {

		// Menu cursor.
		cursorSprite = new Sprite(Assets.getCursorPixels(), 0, 72, 9, Assets.getCursorMask(), 0, 1);
		cursorSprite.setVisible(false);
		cursorSprite.setPosition(15, menuY-1+(menuIndex*9));
		objects.addObject(cursorSprite);                       
		// This first pass only counts label characters to size the array: one sprite per menu
		// character plus 13 reusable ones for showText.
		for(int index = 0; index < labels.length; index++) {
			textSpriteCount += labels[index].length();
		}
		textSprites = new Sprite[textSpriteCount+13];
		// Counting again while creating leaves textSpriteCount equal to the number of menu glyphs,
		// which is also the index where showText's slots begin.
		textSpriteCount = 0;
		for(int index = 0; index < labels.length; index++) {
			for(int charIndex = 0; charIndex < labels[index].length(); charIndex++) {
				textSprites[textSpriteCount] = new Sprite(Assets.getCharPixels(labels[index].substring(charIndex, charIndex+1), 
				           false), 0, 8, 7, Assets.getCharPixels(labels[index].substring(charIndex,charIndex+1), 
				        		   true), 0, 1);
				// Each label is centred on x 50 at 6 pixels per character, in rows 10 apart from
				// menuY (24, 34, 44); a 6-letter label starts at 50-18 = 32.
				textSprites[textSpriteCount].setPosition(50-(labels[index].length()*3)+(charIndex*6), menuY+(index*10));
				textSprites[textSpriteCount].setVisible(false);
				objects.addObject(textSprites[textSpriteCount]);                
				textSpriteCount++;
			}
		}
		for(int index = textSpriteCount; index < textSpriteCount+13; index++) {
			textSprites[index] = new Sprite(Assets.getFontPixels(), 0, 8, 7, Assets.getFontMask(), 0, 29);
			textSprites[index].setVisible(false);
			objects.addObject(textSprites[index]);                
		}
	}

	/**
	 * Uses the 13 spare slots after the menu glyphs, centred on x 50 at 6 pixels per character;
	 * text longer than 13 characters runs past them. Frame is byte minus 'A', and ä, ö and ü,
	 * upper-cased or not, get frames 26 to 28.
	 */
	private void showText(String display) {
		// getBytes uses the platform's default encoding, so the byte values tested below depend on
		// it.
		byte[] text = display.toUpperCase().getBytes();
		for(int index = 0; index < text.length; index++) {
			textSprites[textSpriteCount+index].setPosition((index*6)+50-(text.length*3), 10);
			textSprites[textSpriteCount+index].setFrame(text[index]-'A');
			if(text[index] == -4 || text[index] == -36) {
				textSprites[textSpriteCount+index].setFrame(28);
			}
			if(text[index] == -28 || text[index] == -60) {
				textSprites[textSpriteCount+index].setFrame(26);
			}
			if(text[index] == -10 || text[index] == -42) {
				textSprites[textSpriteCount+index].setFrame(27);
			}
			textSprites[textSpriteCount+index].setVisible(true);
		}
	}

	private void updateCursor() {
		cursorSprite.setPosition(15, menuY-1+(menuIndex*10));
	}

	private void hideText() {
		// Hides only the menu glyphs and the cursor; the 13 message slots are left as they are.
		for(int index = 0; index < textSpriteCount; index++) {
			textSprites[index].setVisible(false);
		}
		cursorSprite.setVisible(false);
	}

	private void showMenu() {
		// Shows every menu glyph and puts the cursor at the current entry.
		for(int index = 0; index < textSpriteCount; index++) {
			textSprites[index].setVisible(true);
		}
		cursorSprite.setPosition(15, menuY-1+(menuIndex*9));
		cursorSprite.setVisible(true);
	}

	protected void keyPressed(int keyCode) {
		// Fire and the four directions are replaced by 8, 1, 6, 2 and 5, so handlers test one code
		// for a direction and its number-key twin; any other key keeps its raw code.
		lastKey = keyCode;
		switch(getGameAction(keyCode)) {
		case Canvas.UP:     
			lastKey =  1;
			break;
		case Canvas.DOWN:
			lastKey =  6;
			break;
		case Canvas.FIRE:
			lastKey = 8;
			break;
		case Canvas.LEFT: 
			lastKey =  2;
			break;
		case Canvas.RIGHT:
			lastKey =  5;
			break;
		}
		keyDown = 1;
	}

	protected void keyReleased(int keyCode) {
		// Normalises the released key in the same way and clears keyDown, which lets the next
		// handler pass set keyReady again.
		lastKey = keyCode;
		switch(getGameAction(keyCode)) {
		case Canvas.UP:     
			lastKey =  1;
			break;
		case Canvas.DOWN:
			lastKey =  6;
			break;
		case Canvas.FIRE:
			lastKey = 8;
			break;
		case Canvas.LEFT: 
			lastKey =  2;
			break;
		case Canvas.RIGHT:
			lastKey =  5;
			break;
		}
		keyDown = 0;
	}
	
	public void run() {
		running = true;
		// frameCounter starts at 0 and rises once per pass; phase below is frameCounter/8, the
		// countdown clock.
		frameCounter = 0; 
		while (running) {
			phase = ((frameCounter)>> 3);
			switch(state) {

			// Show countdown
			case STATE_INTRO : 
				// Every 8 frames one more of the five signs switches to frame 1; at phase 5 all
				// switch to frame 2 and racing starts from speed 0, and past phase 6 (frame 56)
				// the signs are hidden.
				if(phase < 5) car.signSprites[phase].setFrame(1);
				if(phase == 5) for(int index = 0; index < 5; index++) {
					car.signSprites[index].setFrame(2);
					state = STATE_RACE;
					speed = 0;
				}
				if(speed  > 90) speed  = 90;
				// Lacks break statement deliberately!
			case STATE_RACE  : if(phase > 6) {
				for(int index = 0; index < 5; index++) car.signSprites[index].setVisible(false);
			}            
			updateRace();
			break;

			// Prepares a fresh start: counters, offset, scene distance and every car's speed are
			// reset before the grid is laid out.
			case STATE_READY : frameCounter = 0;
			// Grand Prix counts progress down from one lap's length; the other modes count up from
			// 0.
			if(gameMode == 1) progress =     lapLength;
			else              progress =     0;
			speed = 0;
			steerFrame = 2;
			lapIndex = 0;
			car.completedLaps  = 0;
			car.lateralOffset = 0;
			car.distance = 0;
			car.steering = 0;
			int spread = 0;
				
			// Cars line up 1000 apart from 4000: with pending 1 and three cars, car 0 stands at
			// 4000, the player at 3000, and cars 1 and 2 are pushed back to 2000 and 1000.
			for(int index = 0; index < carCount; index++) {
				car.carSpeeds[index] = 0;

				// The player takes this grid slot; the cars behind move back.
				if(index == RacerScreen.pending) {
					car.distance = 4000-(index*1000);
					spread = 1000;
				}
				car.carPositions[index] = 4000-(index*1000)-spread;
			}
			// The signs are reset to frame 0 and shown, the HUD is drawn for lap 1, and the
			// countdown begins on the next pass.
			for(int index = 0; index < 5; index++) {
				car.signSprites[index].setFrame(0);
				car.signSprites[index].setVisible(true);
			}
			car.playerCar.setFrame(steerFrame);
			car.advance(speed);
			indicator.setFrame(car.overtakeCount);
			setLapNumber(car.completedLaps+1);
			showSpeed(speed);
			showNumber(progress);
			state = STATE_INTRO;
			break;

			case STATE_MENU  : handleMenuInput();
			break;

			// Grand Prix quit saves the race for a later mode-3 resume; racer.savedRace tells whether it
			// was stored.
			case STATE_QUIT  : message = MenuStrings.getLabel(MenuStrings.RACE_OVER);
			showText(message);
			for(int index = 0; index != 10; index++) {
				numberSprites[index].setVisible(false);
			}
			racer.savedRace = saveState();
			running = false;
			break;

			// Entered once after restoreState: draws the HUD from the restored values and opens
			// the pause menu with STATE_RACE as the resume target, hiding the start signs so no
			// countdown runs.
			case STATE_RESTART: steerFrame = 2;
			car.playerCar.setFrame(steerFrame);
			car.advance(speed);
			indicator.setFrame(car.overtakeCount);
			setLapNumber(car.completedLaps+1);
			showSpeed(speed);
			showNumber(progress);
			menuIndex = 0;
			keyReady = false;
			updateCursor();
			showMenu();
			savedFrame = frameCounter;
			state = STATE_MENU;
			savedState = STATE_RACE;
			for(int index = 0; index < 5; index++) {
				car.signSprites[index].setVisible(false);
			}
			break;

			case STATE_RESULT: updateResult();
			break;
			}
			// There is no fixed frame delay: the loop yields, advances frameCounter, redraws the
			// scene into screenImage and asks for a repaint, so every frame-counted timer follows
			// the loop rate.
			Thread.yield(); 
			frameCounter++;
			screenImage.clear((byte)0);
			car.paint(screenImage);
			repaint();
		}
		System.gc();
	}

	/**
	 * Writes the layout restoreState reads back: header bytes 0-32, then one 10-byte record per
	 * traffic car from offset 34. Returns whether the record was stored.
	 */
	public boolean saveState() {
		RecordStore store = null;
		try {
			// Passing true creates "pos" if it is missing; on failure store stays null.
			store = RecordStore.openRecordStore("pos", true);
		} catch(Exception error) {

		}
		// With no scene built, the buffer is written out unchanged, which loadState relies on.
		if(null != store && null != car) {
			saveData[0]     = lapIndex;
			saveData[1]     = carCount;
			// Ints are stored big-endian with unsigned shifts, so restoreState's toUnsigned shifts
			// rebuild them: 300 is stored as 0, 0, 1, 44.
			saveData[2]     = (byte)(frameCounter >>> 24);
			saveData[3]     = (byte)(frameCounter >>> 16);
			saveData[4]     = (byte)(frameCounter >>> 8);
			saveData[5]     = (byte)(frameCounter);
			saveData[6]     = (byte)(speed >>> 24);
			saveData[7]     = (byte)(speed >>> 16);
			saveData[8]     = (byte)(speed >>> 8);
			saveData[9]     = (byte)(speed);
			saveData[10]    = (byte)(progress >>> 24);
			saveData[11]    = (byte)(progress >>> 16);
			saveData[12]    = (byte)(progress >>> 8);
			saveData[13]    = (byte)(progress);
			saveData[14]    = (byte)(RacerScreen.score >>> 24);
			saveData[15]    = (byte)(RacerScreen.score >>> 16);
			saveData[16]    = (byte)(RacerScreen.score >>> 8);
			saveData[17]    = (byte)(RacerScreen.score);
			saveData[18]    = (byte)(car.lateralOffset >>> 24);
			saveData[19]    = (byte)(car.lateralOffset >>> 16);
			saveData[20]    = (byte)(car.lateralOffset >>> 8);
			saveData[21]    = (byte)(car.lateralOffset);
			saveData[22]    = (byte)(car.distance >>> 24);
			saveData[23]    = (byte)(car.distance >>> 16);
			saveData[24]    = (byte)(car.distance >>> 8);
			saveData[25]    = (byte)(car.distance);
			saveData[26]    = (byte)(car.steering >>> 24);
			saveData[27]    = (byte)(car.steering >>> 16);
			saveData[28]    = (byte)(car.steering >>> 8);
			saveData[29]    = (byte)(car.steering);
			saveData[30]    = car.completedLaps;
			saveData[31]    = raceLevel;
			saveData[32]    = carIndex;
			for(int index = 0; index < carCount; index++) {
				saveData[34+(index*10)] = (byte)(car.carSpeeds[index] >>> 24);
				saveData[35+(index*10)] = (byte)(car.carSpeeds[index] >>> 16);
				saveData[36+(index*10)] = (byte)(car.carSpeeds[index] >>> 8);
				saveData[37+(index*10)] = (byte)(car.carSpeeds[index]);
				saveData[38+(index*10)] = (byte)(car.carPositions[index] >>> 24);
				saveData[39+(index*10)] = (byte)(car.carPositions[index] >>> 16);
				saveData[40+(index*10)] = (byte)(car.carPositions[index] >>> 8);
				saveData[41+(index*10)] = (byte)(car.carPositions[index]);
				saveData[42+(index*10)] = (byte)(car.carLanes[index]);
				saveData[43+(index*10)] = (byte)(car.carDirections[index]);
			}
		}
		try {
			// The save always uses record 1: it is replaced when the store has any record and
			// added otherwise, the first added record getting id 1.
			if(store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
			return true;
		} catch(Exception error) {
			// On failure the store is closed if possible and false is returned.
			try {
				store.closeRecordStore();
			} catch(Exception closeError) {
			}
		}	
		store = null;
		return false;
	}

	/**
	 * Reads record 1 of store "pos" into saveData. If any step throws, it writes the current
	 * fields instead (the buffer as it is while car is not built yet) and leaves the buffer as it
	 * was.
	 */
	public void loadState() {
		RecordStore store = null;
		try {
			// Passing false requires the store to exist; a missing store throws and takes the
			// saveState path.
			store = RecordStore.openRecordStore("pos", false);
			saveData = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			saveState();
			return;
		}
		store = null;
	}
	
	public static int toUnsigned(byte source) {
		// Masks the sign extension: byte -1 becomes 255, so a shifted part does not fill the
		// higher bytes with ones.
		return source & 255;
	}

}
