/*
 * Tests GameOptions against the emulator's record store, with Phone.start bringing the running
 * MIDlet to its main menu before each test. The option setters and getters are static, so a test
 * sets values, calls saveOptions to write record 1 of "opt_rms", or overwrites that record and
 * calls loadOptions to read it back. One test deletes the store so that constructing GameOptions
 * must write it again. The last test checks ResourceLoader lookups by entry name.
 */
package norrevan;

import static norrevan.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * GameOptions' six-byte record in store "opt_rms", and the harmless mistakes the code checks for.
 */
public class GameOptionsTest {

    @Before
    public void emulator() throws Exception {
        start();
    }

    @Test
    public void recordHoldsLightVibrationSoundOpponentsLapsAndSavedRace() throws Exception {
        GameOptions options = new GameOptions();
        GameOptions.setLightEnabled(false);
        GameOptions.setVibrationEnabled(true);
        GameOptions.setSoundEnabled(false);
        GameOptions.setOpponents((byte) 3);
        GameOptions.setLaps((byte) 5);
        GameOptions.setSavedRace(true);
        options.saveOptions();
        // Each switch is written as one byte, 0 or 1, and opponents and laps as their own byte
        // values.
        assertArrayEquals(new byte[] {0, 1, 0, 3, 5, 1}, record("opt_rms"));

        // only 1 counts as on
        RecordStore store = RecordStore.openRecordStore("opt_rms", false);
        // Light is stored as 2, which loadOptions reads as off, while the 1s for vibration and
        // sound read as on.
        store.setRecord(1, new byte[] {2, 1, 1, 0, 4, 0}, 0, 6);
        store.closeRecordStore();
        options.loadOptions();
        assertFalse(GameOptions.isLightEnabled());
        assertTrue(GameOptions.isVibrationEnabled());
        assertTrue(GameOptions.isSoundEnabled());
        assertEquals(0, GameOptions.getOpponents());
        assertEquals(4, GameOptions.getLaps());
        assertFalse(GameOptions.hasSavedRace());
    }

    @Test
    public void missingOptionsStoreIsWrittenFromTheCurrentValues() throws Exception {
        // This first instance loads the store. Laps then change only in memory, so after the store
        // is deleted the second instance can find only the current value 1 to write at byte 4.
        new GameOptions();
        GameOptions.setLaps((byte) 1);
        deleteStore("opt_rms");
        new GameOptions();
        assertEquals(1, record("opt_rms")[4]);
    }

    @Test
    public void nameNotInAPackIsNull() {
        ResourceLoader loader = new ResourceLoader();
        // The head file and data file form one pack, and its init_car.bin entry is 66 bytes long.
        // A name that is not in the pack gives null rather than an exception.
        loader.loadResources("symb-head.bin", "symb.bin");
        assertEquals(66, loader.getResource("init_car.bin").length);
        assertNull(loader.getResource("init_bike.bin"));
    }
}
