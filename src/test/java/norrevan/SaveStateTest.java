/*
 * Tests that a Grand Prix race written by saveState into the record store "pos" comes back through
 * a resume. The setup selects level 2 and car 1 on the shared racer before building the game that
 * is saved. The first test saves known car, opponent, speed and score values, zeroes them, builds
 * a second game in menu mode 3 and checks that each value returns. The second test deletes "pos"
 * and checks that a resume then starts at distance 0.
 */
package norrevan;

import static norrevan.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RacerGame's saveState into store "pos" and restoreState, which a Grand Prix resume runs.
 */
public class SaveStateTest {

    private GameOptions options;
    private RacerGame saved;
    private RacerGame resumed;

    @Before
    public void grandPrixOnTrack3WithTwoOpponents() throws Exception {
        start();
        options = new GameOptions();
        GameOptions.setOpponents((byte) 1);
        racer.menuMode = 1;
        racer.selectedLevel = 2;
        racer.selectedCar = 1;
        saved = new RacerGame(options, new ResourceLoader());
    }

    @After
    public void release() {
        saved.release();
        if (resumed != null) {
            resumed.release();
        }
        // The racer selections are shared across tests, so they are put back to 0 here.
        racer.menuMode = 0;
        racer.selectedLevel = 0;
        racer.selectedCar = 0;
    }

    @Test
    public void resumedRaceHasTheSavedCarsAndScoreNegativesToo() throws Exception {
        RaceScene car = saved.car;
        car.distance = 277480;
        car.lateralOffset = -1234;
        car.steering = -3200;
        car.completedLaps = 2;
        // slow, in the curve of segment 7: the opening frame moves it on by its speed alone
        car.carSpeeds[1] = 100;
        // 7 * 24 * 128 + 50 = 21554.
        car.carPositions[1] = 7 * 24 * 128 + 50;
        car.carLanes[1] = -35;
        car.carDirections[1] = -1;
        RacerGame.speed = 250;
        RacerScreen.score = 70000;
        saved.saveState();
        // The saved record is expected to be exactly 94 bytes long.
        assertEquals(94, record("pos").length);

        // Zeroing these means the assertions below can only pass if the restore wrote them back.
        RacerGame.speed = 0;
        RacerScreen.score = 0;
        racer.selectedLevel = 0;
        racer.grandPrixTrack = 0;
        racer.menuMode = 3;
        racer.savedRace = true;
        resumed = new RacerGame(options, new ResourceLoader());
        car = resumed.car;
        assertFalse(racer.savedRace);
        assertEquals(2, racer.selectedLevel);
        // the series goes on after track 3, and the time added a lap is track 3's
        assertEquals(2, racer.grandPrixTrack);
        // The lap length is checked through reflection because the test cannot reach the field
        // directly.
        Field lapLength = RacerGame.class.getDeclaredField("lapLength");
        lapLength.setAccessible(true);
        assertEquals(580, lapLength.getInt(resumed));
        assertEquals(45, car.routeLength);
        assertEquals(2, car.carSpeeds.length);
        assertEquals(277480, car.distance);
        assertEquals(-1234, car.lateralOffset);
        assertEquals(-3200, car.steering);
        assertEquals(2, car.completedLaps);
        assertEquals(100, car.carSpeeds[1]);
        // The speed of 100 moves the car from 21554 to 21654 during the opening frame.
        assertEquals(7 * 24 * 128 + 150, car.carPositions[1]);
        assertEquals(-36, car.carLanes[1]);
        assertEquals(-1, car.carDirections[1]);
        assertEquals(250, RacerGame.speed);
        assertEquals(70000, RacerScreen.score);
    }

    @Test
    public void resumeWithNoSavedRaceStartsFromTheLine() throws Exception {
        deleteStore("pos");
        racer.menuMode = 3;
        resumed = new RacerGame(options, new ResourceLoader());
        assertEquals(0, resumed.car.distance);
    }
}
