package norrevan;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Runs the racer MIDlet in MicroEmulator's Headless mode (record stores in memory, frames of 1
 * ms, see the pom) and presses its keys as a player would.
 */
class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int KEY_2 = '2';

    private static boolean started;

    /**
     * Starts the MIDlet (again, in the same emulator, once it has quit), or lets the main menu
     * run idle back to the title, then presses FIRE until a new main menu is up.
     */
    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "norrevan.racer"});
        } else if (current() instanceof List) {
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(TitleScreen.class);
        while (!(current() instanceof MenuScreen)) {
            press(FIRE);
        }
        waitForMenu();
    }

    /**
     * Waits for the main menu and for its rows to sweep in (56 frames from the last key), before
     * it takes keys.
     */
    static void waitForMenu() throws Exception {
        MenuScreen menu = waitFor(MenuScreen.class);
        while (menu.ticks <= 60) {
            Thread.sleep(5);
        }
    }

    /** Beenden on the main menu, which must be at its first row. */
    static void quit() throws Exception {
        waitForMenu();
        press(UP);
        press(FIRE);
        waitFor(List.class);
    }

    static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    // A screen sees a key once a frame, so a press is held, and released, for many frames.
    static void hold(int key) throws Exception {
        if (display() != null) {
            display().keyPressed(key);
        }
        Thread.sleep(80);
    }

    /** Releases the key, unless the MIDlet has ended meanwhile. */
    static void release(int key) throws Exception {
        if (display() != null) {
            display().keyReleased(key);
        }
        Thread.sleep(80);
    }

    /** Waits up to a minute for a screen of the given class and returns it. */
    static <T> T waitFor(Class<T> screen) throws Exception {
        for (int i = 0; i < 6000; i++) {
            if (screen.isInstance(current())) {
                return screen.cast(current());
            }
            Thread.sleep(10);
        }
        fail("no " + screen.getSimpleName() + " but " + current());
        return null;
    }

    /** Waits for a race and its first frames: it takes a menu key once it saw no key down. */
    static RacerGame waitForRace() throws Exception {
        RacerGame race = waitFor(RacerGame.class);
        Thread.sleep(200);
        return race;
    }

    /** Holds 2, accelerate, until the race on screen is over and left, for five minutes at most. */
    static void drive() throws Exception {
        RacerGame race = waitFor(RacerGame.class);
        hold(KEY_2);
        for (int i = 0; i < 30000 && current() == race; i++) {
            Thread.sleep(10);
        }
        release(KEY_2);
        if (current() == race) {
            fail("the race did not end");
        }
    }

    static void deleteStore(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    /** Record 1 of a record store, as the program wrote it. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
