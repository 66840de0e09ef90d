/*
 * Plays whole races through Phone: it picks a game type, sets up track and car, drives by holding
 * key 2, pauses, saves, resumes, and reads results from RacerScreen's statics and the "pos" and
 * "highscore" stores. On the game-type menu, row 0 opens the time-trial setup (menuMode 0) and row
 * 1 the grand-prix setup (menuMode 1); row 2 goes straight into a quickrace. In a race, FIRE opens
 * the pause menu; its first row resumes, its second row restarts a time trial or saves a grand
 * prix, and UP reaches the row that quits.
 */
package norrevan;

import static norrevan.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of a race: setup, driving, pause, save and resume, results and the high-score table.
 */
public class RaceJobsTest {

    @Before
    public void toMenu() throws Exception {
        start();
        // one lap, one opponent
        GameOptions.setLaps((byte) 0);
        GameOptions.setOpponents((byte) 0);
    }

    /** Start, then the game type in the given row; the race setup takes keys once it slid in. */
    private static void gameType(int row) throws Exception {
        press(FIRE);
        waitForMenu();
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The time-trial and grand-prix rows lead to a setup screen that must slide in first. A
        // quickrace starts at once, and the caller waits for it.
        if (row < 2) {
            waitFor(RaceScreen.class);
            Thread.sleep(300);
        }
    }

    /** Starts a race of the game type in the given row, drives a little, then pauses it. */
    private static RacerGame driveAndPause(int row) throws Exception {
        gameType(row);
        // FIRE on the setup's first row starts the race. Key 2 is then held for 300 ms, so the car
        // has covered some distance before the closing FIRE pauses it.
        press(FIRE);
        RacerGame race = waitFor(RacerGame.class);
        hold(KEY_2);
        Thread.sleep(300);
        release(KEY_2);
        press(FIRE);
        return race;
    }

    /** FIRE until the high-score table on screen is left for the main menu. */
    private static void leaveTable() throws Exception {
        RacerScreen table = waitFor(RacerScreen.class);
        // Each FIRE goes one step through the table's screens until it is left. The loop then
        // waits for the main menu's rows to sweep in.
        while (current() == table) {
            press(FIRE);
        }
        waitForMenu();
    }

    /** Beenden in the pause menu of the race on screen. */
    private static void abandon() throws Exception {
        // The first FIRE pauses the running race, and UP wraps to the pause menu's quitting row.
        press(FIRE);
        press(UP, FIRE);
        waitForMenu();
    }

    @Test
    public void raceSetupPicksTrackAndCarForTheTimeTrial() throws Exception {
        gameType(0);
        // Setup rows run start, track and car. Two RIGHTs on the track row give level 2, whose
        // route has 45 segments, and one RIGHT on the car row gives car 1.
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(UP);
        press(FIRE);
        RacerGame race = waitForRace();
        assertEquals(0, racer.menuMode);
        assertEquals(2, racer.selectedLevel);
        assertEquals(1, racer.selectedCar);
        assertEquals(45, race.car.routeLength);
        abandon();
    }

    @Test
    public void raceCountsTheLapsAndTimesTheBestOne() throws Exception {
        gameType(0);
        press(FIRE);
        RacerGame race = waitFor(RacerGame.class);
        RaceScene scene = race.car;
        drive();
        assertEquals(1, scene.completedLaps);
        // With laps 0, one lap ends the race. Its time must be set and below 100000, the value an
        // abandoned race leaves, as the pause test shows.
        assertTrue(RacerScreen.time > 0 && RacerScreen.time < 100000);
        leaveTable();
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        RacerGame race = driveAndPause(0);
        int paused = race.car.distance;
        // The race is paused, so 100 ms of frames must not move the car.
        Thread.sleep(100);
        assertEquals(paused, race.car.distance);
        assertTrue(paused > 0);

        // FIRE on the first pause row resumes, and one held 2 moves the car on.
        press(FIRE);
        hold(KEY_2);
        release(KEY_2);
        assertTrue(race.car.distance > paused);

        press(FIRE);
        // The second pause row of a time trial restarts the race, so distance falls back below the
        // paused value.
        press(DOWN, FIRE);
        Thread.sleep(100);
        assertTrue(race.car.distance < paused);

        abandon();
        assertEquals(100000, RacerScreen.time);
        assertEquals(0, RacerScreen.score);
    }

    @Test
    public void grandPrixRaceIsSavedAndResumedAfterARestart() throws Exception {
        driveAndPause(1);
        // In a grand prix the second pause row saves the race to "pos" and returns to the menu.
        // Bytes 22 to 25 of that record hold the distance as a big-endian int.
        press(DOWN, FIRE);
        waitForMenu();
        assertTrue(racer.savedRace);
        byte[] saved = record("pos");
        int distance = (saved[22] & 255) << 24 | (saved[23] & 255) << 16 | (saved[24] & 255) << 8
                | (saved[25] & 255);
        assertTrue(distance > 0);

        quit();
        // Only the in-memory flags are cleared. quit had already stored the saved-race flag, and
        // start reads it back from the store.
        racer.savedRace = false;
        GameOptions.setSavedRace(false);
        start();
        gameType(1);
        // Row 1 of the grand-prix setup resumes the saved race. This clears the flag, and the car
        // stands one frame of RacerGame.speed past the saved distance.
        press(DOWN);
        press(FIRE);
        RacerGame race = waitForRace();
        assertFalse(racer.savedRace);
        assertEquals(distance + RacerGame.speed, race.car.distance);
        press(UP, FIRE);
        waitForMenu();
        assertEquals(1, racer.menuMode);
    }

    @Test
    public void aFastTrafficCarBumpsTheCarPastTheLastSpeedBar() throws Exception {
        // Quickrace: traffic, and no time budget
        gameType(2);
        RacerGame race = waitForRace();
        press(FIRE);
        // The first FIRE paused the race, so speed and the traffic car's position are set between
        // frames. Traffic car 0 is placed at the player's spot at speed 320, and the next FIRE
        // resumes.
        RacerGame.speed = 0;
        race.car.carSpeeds[0] = 320;
        race.car.trafficSprites[0].setPosition(34, 53);
        int distance = race.car.distance;
        press(FIRE);
        Thread.sleep(300);
        // 330 from the bump, then on and on
        assertTrue(race.car.distance > distance + 1000);
        abandon();
    }

    @Test
    public void skippedGrandPrixTallyKeepsTheBonuses() throws Exception {
        driveAndPause(1);
        press(DOWN, FIRE);
        waitForMenu();
        // the last of three laps on track 1, two segments before the line, a long time budget
        byte[] saved = record("pos");
        // Pairs of record offset and value, each written below as a big-endian int. The value
        // 20000 goes at 10 and 0 at 14. At 22 the distance is 3 * 110592 - 2 * 3072 = 325632, two
        // segments short of the end of lap three.
        int[] fields = {10, 20000, 14, 0, 22, 3 * 36 * 24 * 128 - 2 * 24 * 128};
        for (int i = 0; i < fields.length; i += 2) {
            for (int b = 0; b < 4; b++) {
                saved[fields[i] + b] = (byte) (fields[i + 1] >> (24 - 8 * b));
            }
        }
        saved[0] = 2;
        saved[30] = 2;
        RecordStore store = RecordStore.openRecordStore("pos", false);
        store.setRecord(1, saved, 0, saved.length);
        store.closeRecordStore();

        gameType(1);
        press(DOWN);
        press(FIRE);
        RacerGame race = waitForRace();
        press(FIRE);
        hold(KEY_2);
        // Key 2 is held until the third lap is complete, giving up after about 30 s.
        for (int i = 0; i < 3000 && race.car.completedLaps < 3; i++) {
            Thread.sleep(10);
        }
        release(KEY_2);
        // 5 skips the count
        while (current() == race) {
            press('5');
        }
        // no car ahead: 1000, and the time left
        assertTrue(RacerScreen.score > 1000);
        // the next track starts at once
        waitForRace();
        abandon();
    }

    @Test
    public void grandPrixGoesThroughTheFiveTracksToTheTable() throws Exception {
        gameType(1);
        press(FIRE);
        // Route lengths of tracks 0 to 4 in segments. Each track is checked as it comes up, then
        // driven to its end.
        int[] routes = {36, 40, 45, 52, 58};
        for (int track = 0; track < 5; track++) {
            assertEquals(routes[track], waitFor(RacerGame.class).car.routeLength);
            drive();
        }
        waitFor(RacerScreen.class);
        // grandPrixTrack stays at the last track's index once the table is shown.
        assertEquals(4, racer.grandPrixTrack);
        leaveTable();
    }

    @Test
    public void quickraceNameIsEnteredIntoTheTableAndKept() throws Exception {
        // no table stored yet: the race is ranked against these
        deleteStore("highscore");
        // With no stored table and all quickrace scores at 0, the finished race ranks in the first
        // row.
        Arrays.fill(RacerScreen.scores2, 0);
        gameType(2);
        drive();
        waitFor(RacerScreen.class);
        press(UP);
        press(RIGHT);
        press(DOWN);
        // On the name entry, UP changes the first letter, RIGHT moves to the second and DOWN
        // changes it. The FIREs then confirm the entry and store the table.
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        byte[] table = record("highscore");
        assertEquals(280, table.length);
        assertEquals(1, table[180]);
        // Byte 180 begins the quickrace table's first name, stored as font frame numbers, and 29
        // lies past the font's last frame, so it draws blank.
        assertEquals(29, table[181]);
        assertEquals(0, table[182]);
        int score = RacerScreen.score;
        assertEquals(score & 0xffff, (table[262] & 255) << 8 | (table[263] & 255));
        press(FIRE);
        waitForMenu();

        quit();
        // Only memory is wiped here, so after the restart the fourth setup row shows the table
        // read back from the store.
        RacerScreen.scores2[0] = 0;
        start();
        gameType(0);
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor(RacerScreen.class);
        assertEquals(score, RacerScreen.scores2[0]);
        leaveTable();
    }
}
