/*
 * Builds RacerScreen directly, given a table kind and a track, with the static score or time as
 * the race result. Construction reads "highscore", ranks the result into the static scores1,
 * scores2 or times arrays, and writes the 280-byte record. Because those arrays are static, each
 * test first sets the rows it relies on, and @Before removes the stored table.
 */
package norrevan;

import static norrevan.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * RacerScreen's ranking and its 280-byte record in store "highscore".
 */
public class RacerScreenTest {

    @Before
    public void noStoredTable() throws Exception {
        start();
        deleteStore("highscore");
    }

    @Test
    public void higherScoreIsInsertedAboveATieAndTheRowsBelowMoveDown() throws Exception {
        RacerScreen.scores1 = new int[] {900, 800, 700, 600, 500};
        RacerScreen.score = 800;
        // A tie at 800 takes the row at index 1 and pushes 800, 700 and 600 down one row, so 500
        // drops out.
        new RacerScreen(1, 0, new ResourceLoader()).saveScores();
        assertArrayEquals(new int[] {900, 800, 800, 700, 600}, RacerScreen.scores1);
        byte[] table = record("highscore");
        // the names of rows 1 to 3 moved to rows 2 to 4
        assertEquals(table[150 + 6], table[150 + 12]);
        // scores1[2] is written big-endian to bytes 264 and 265.
        assertEquals(800 >> 8, table[264]);
        assertEquals((byte) 800, table[265]);
    }

    @Test
    public void aScoreBelowTheFifthRowIsNotEntered() throws Exception {
        RacerScreen.scores2 = new int[] {900, 800, 700, 600, 500};
        RacerScreen.score = 450;
        // 450 does not beat the fifth row's 500, so scores2 is left unchanged.
        new RacerScreen(2, 0, new ResourceLoader());
        assertArrayEquals(new int[] {900, 800, 700, 600, 500}, RacerScreen.scores2);
    }

    @Test
    public void lowerTimeRanksHigherInTheTrackTable() throws Exception {
        int[] times = RacerScreen.times.clone();
        RacerScreen.time = times[10];
        // Track 2 owns times 10 to 14, five per track. An equal time goes in at row 10, shifting
        // rows 10 to 13 down, while track 1's rows stay as they were.
        new RacerScreen(0, 2, new ResourceLoader());
        assertEquals(times[10], RacerScreen.times[10]);
        assertEquals(times[10], RacerScreen.times[11]);
        assertEquals(times[13], RacerScreen.times[14]);
        assertEquals(times[5], RacerScreen.times[5]);
    }

    @Test
    public void recordHoldsNamesThenTimesThenScoresAndIsReadBack() throws Exception {
        // 1154 is 0x0482 and lands in bytes 258 and 259, the last two-byte time. A time of 100000
        // and a score of 0 are not entered, so the rows set here survive.
        RacerScreen.times[24] = 1154;
        RacerScreen.scores2[4] = 437;
        RacerScreen.time = 100000;
        RacerScreen.score = 0;
        new RacerScreen(0, 0, new ResourceLoader());
        byte[] table = record("highscore");
        assertEquals(280, table.length);
        assertEquals(0x04, table[258]);
        assertEquals((byte) 0x82, table[259]);
        assertEquals(437 >> 8, table[278]);
        assertEquals((byte) 437, table[279]);

        RacerScreen.times[24] = 0;
        RacerScreen.scores2[4] = 0;
        // A second construction reads the stored record back over the zeroed entries.
        new RacerScreen(0, 0, new ResourceLoader());
        assertEquals(1154, RacerScreen.times[24]);
        assertEquals(437, RacerScreen.scores2[4]);
    }

    @Test
    public void anEmptyStoreLeavesTheTablesAsTheyAre() throws Exception {
        // The store now exists but holds no record, so nothing is read over the times in memory.
        RecordStore.openRecordStore("highscore", true).closeRecordStore();
        int[] times = RacerScreen.times.clone();
        RacerScreen.time = 100000;
        new RacerScreen(0, 0, new ResourceLoader());
        assertArrayEquals(times, RacerScreen.times);
    }
}
