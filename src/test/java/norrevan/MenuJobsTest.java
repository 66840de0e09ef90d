/*
 * Drives the menus through Phone's key presses and checks the screen on display, racer's static
 * fields and the "opt_rms" record. Each test begins on the main menu at its first row. FIRE there
 * opens the game types, DOWN, FIRE opens the options, DOWN, DOWN, FIRE opens the help, and UP,
 * FIRE quits to a List. Option values are static, so storeOptions fixes them before a test relies
 * on them.
 */
package norrevan;

import static norrevan.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.Sprite;

/**
 * The jobs around the menus: start, main menu, options, help, game type and quit.
 */
public class MenuJobsTest {

    @Before
    public void toMenu() throws Exception {
        start();
    }

    @Test
    public void startShowsTheTitleThenFireGoesOnToTheMenu() throws Exception {
        // After quit, start finds the List on screen and initialises the MIDlet again in the same
        // emulator, so this checks that a restart reaches the menu as well.
        quit();
        start();
        assertTrue(current() instanceof MenuScreen);
    }

    @Test
    public void resumingFromAPauseKeepsOneGameLoop() throws Exception {
        // A pause and a resume go through the emulator's MIDlet access. Every live thread whose
        // stack holds racer.run is then counted, so a second game loop started by startApp would
        // make the count 2.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("norrevan.racer") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals(1, loops);
    }

    @Test
    public void idleMenuGoesBackToTheTitle() throws Exception {
        // waitFor allows up to a minute. Frames last about 1 ms here, so the menu's tick count
        // must pass 1000 before it falls back to the title.
        MenuScreen menu = waitFor(MenuScreen.class);
        waitFor(TitleScreen.class);
        assertTrue(menu.ticks > 1000);
    }

    /** Stores the switches all on or all off, and the opponents and laps values. */
    private static void storeOptions(boolean on, int opponents, int laps) {
        // The constructor reads or creates the store first, so the setters below override what it
        // loaded, and saveOptions then writes them out.
        GameOptions options = new GameOptions();
        GameOptions.setLightEnabled(on);
        GameOptions.setVibrationEnabled(on);
        GameOptions.setSoundEnabled(on);
        GameOptions.setOpponents((byte) opponents);
        GameOptions.setLaps((byte) laps);
        GameOptions.setSavedRace(false);
        options.saveOptions();
    }

    /** Optionen on the main menu, once its panel has slid in. */
    private static RaceMenu openOptions() throws Exception {
        press(DOWN, FIRE);
        RaceMenu menu = waitFor(RaceMenu.class);
        // The options screen takes keys only after its panel has slid in, so the caller gets it
        // back only after this wait.
        Thread.sleep(200);
        return menu;
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        storeOptions(true, 4, 2);
        openOptions();
        // laps from 2 up to 3, opponents from 4 down to 3, then vibration, sound, light off
        press(FIRE);
        press(DOWN);
        press(LEFT);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Options rows run laps, opponents, vibration, sound, light, then the row that leaves.
        // FIRE on laps raises the value as RIGHT does, and FIRE on a switch flips it.
        press(DOWN, FIRE);
        waitFor(MenuScreen.class);
        // light, vibration, sound, opponents, laps, saved race
        assertArrayEquals(new byte[] {0, 0, 0, 3, 3, 0}, record("opt_rms"));

        // Quitting saves the options. The wrong values set in memory afterwards must be replaced
        // by the stored ones when start reads the store again.
        quit();
        GameOptions.setLaps((byte) 0);
        GameOptions.setOpponents((byte) 0);
        GameOptions.setLightEnabled(true);
        start();
        assertEquals(3, GameOptions.getLaps());
        assertEquals(3, GameOptions.getOpponents());
        assertFalse(GameOptions.isLightEnabled());
        assertFalse(GameOptions.isSoundEnabled());
    }

    @Test
    public void lapsAndOpponentsWrapAtBothEnds() throws Exception {
        storeOptions(true, 0, 0);
        RaceMenu menu = openOptions();
        // LEFT from laps 0 wraps to 5, and LEFT from opponents 0 wraps to 3. UP, UP from the
        // opponents row passes laps and wraps round to the leaving row.
        press(LEFT);
        press(DOWN);
        press(LEFT);
        press(UP, UP, FIRE);
        waitFor(MenuScreen.class);
        assertEquals(3, record("opt_rms")[3]);
        assertEquals(5, record("opt_rms")[4]);
        // the screen's choice keeps laps 5 apart from the opponents
        assertEquals(5, menu.getChoice() >> 2 & 7);
        // Opponents take two bits from bit 5, for 0 to 3, and laps take three bits from bit 2, for
        // 0 to 5.
        assertEquals(3, menu.getChoice() >> 5 & 3);

        waitForMenu();
        openOptions();
        // Going up from the top values wraps back: FIRE takes laps from 5 to 0, and RIGHT takes
        // opponents from 3 to 0.
        press(FIRE);
        press(DOWN);
        press(RIGHT);
        press(UP, UP, FIRE);
        waitFor(MenuScreen.class);
        assertEquals(0, record("opt_rms")[3]);
        assertEquals(0, record("opt_rms")[4]);
    }

    @Test
    public void helpStepsThroughEachKeyThenBackToTheMenu() throws Exception {
        press(DOWN, DOWN, FIRE);
        MessageScreen help = waitFor(MessageScreen.class);
        // the first line reads Hauptmenü: its ü takes the font's last frame
        Field sprites = MessageScreen.class.getDeclaredField("textSprites");
        Field base = MessageScreen.class.getDeclaredField("textBase");
        sprites.setAccessible(true);
        base.setAccessible(true);
        assertEquals(28, ((Sprite[]) sprites.get(help))[base.getInt(help) + 8].getFrame());
        // Each FIRE moves messageIndex on by one, up to 8, while help stays on screen. The ninth
        // FIRE returns to the main menu.
        for (int i = 1; i < 9; i++) {
            press(FIRE);
            assertEquals(i, help.messageIndex);
        }
        assertTrue(current() == help);
        press(FIRE);
        waitFor(MenuScreen.class);
    }

    @Test
    public void gameTypeMenuPicksTheMode() throws Exception {
        // FIRE on the first row opens the game-type menu. DOWN, FIRE then takes its second row,
        // which sets menuMode 1 and grand prix track 0.
        press(FIRE);
        waitForMenu();
        press(DOWN, FIRE);
        waitFor(RaceScreen.class);
        assertEquals(1, racer.menuMode);
        assertEquals(0, racer.grandPrixTrack);
        press(UP, FIRE);
        waitFor(MenuScreen.class);
    }

    @Test
    public void quitSavesTheOptionsAndTheSavedRaceFlagAndEnds() throws Exception {
        // racer.savedRace is set directly. quit writes it to byte 5 of the options record, and the
        // next start reads it back into racer.savedRace.
        racer.savedRace = true;
        quit();
        assertTrue(current() instanceof List);
        assertEquals(1, record("opt_rms")[5]);
        start();
        assertTrue(racer.savedRace);
        racer.savedRace = false;
        quit();
        assertEquals(0, record("opt_rms")[5]);
    }
}
