/*
 * Builds a RaceScene directly, without the MIDlet, for track 1 with a ResourceLoader that has
 * loaded no pack, then calls advance with chosen amounts. Tests set distance, steering and
 * RacerGame.speed directly between calls, and check the derived position, steering, lateral push,
 * road state and traffic frame. RacerGame.speed is static and shared with other tests.
 */
package norrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * RaceScene.advance on track 1, whose route is SSSS1SSLLLSSRRRSS2SSLLSSSRRSSS3SSSSS: 36 segments
 * of 24 rows of 128 distance units.
 */
public class RaceSceneTest {

    private static final int SEGMENT = 24 * 128;

    private RaceScene scene;

    @Before
    public void buildTrack1() {
        scene = new RaceScene((byte) 0, (byte) 0, (byte) 0, (byte) 1, new ResourceLoader());
    }

    @Test
    public void distanceCountsRowsSegmentsAndLaps() {
        // 5 * 3072 + 384 + 5 = 15749 units: segment 5, row 3, with 5 units left inside the row.
        scene.advance(5 * SEGMENT + 3 * 128 + 5);
        assertEquals(5, scene.segment);
        assertEquals(3, scene.row);
        assertEquals(0, scene.completedLaps);

        // This brings the total to exactly 36 * 3072 = 110592, one whole loop, so the segment
        // wraps to 0 and one lap counts.
        scene.advance(31 * SEGMENT - 3 * 128 - 5);
        assertEquals(0, scene.segment);
        assertEquals(1, scene.completedLaps);
        assertEquals(36 * SEGMENT, scene.loopLength);

        // The total is now 79 segments, which is two loops plus 7.
        scene.advance(36 * SEGMENT + 7 * SEGMENT);
        assertEquals(7, scene.segment);
        assertEquals(2, scene.completedLaps);
    }

    @Test
    public void steeringFollowsEachCurveToItsClampAndRelaxesOnStraights() {
        scene.distance = 7 * SEGMENT;
        // Segments 7 to 9 are the LLL curve. 4000 units would take steering past its limit, so it
        // stops at -3200.
        for (int i = 0; i < 40; i++) {
            scene.advance(100);
        }
        assertEquals(-3200, scene.steering);

        scene.distance = 12 * SEGMENT;
        // From -3200, 3000 units into the R curve at segment 12 move steering by 3000, to -200.
        // The next 4000 units would reach 3800, which is clamped to 3200.
        scene.advance(3000);
        assertEquals(-200, scene.steering);
        for (int i = 0; i < 4; i++) {
            scene.advance(1000);
        }
        assertEquals(3200, scene.steering);

        scene.distance = 0;
        scene.advance(3000);
        assertEquals(200, scene.steering);
        // On the straight, steering relaxes toward 0 by the amount advanced: 3200 - 3000 = 200,
        // then 300 more stops at 0 rather than overshooting.
        scene.advance(300);
        assertEquals(0, scene.steering);
    }

    @Test
    public void speedAboveTheRoadWidthInACurvePushesTheCarOutward() {
        scene.distance = 7 * SEGMENT;
        scene.steering = -3200;
        RacerGame.speed = 300;
        // curve -25: the road is 156 wide, 144 over it costs 5 speed and pushes 25 * 144 / 33
        scene.advance(300);
        // The excess is measured from the amount advanced: 300 - 156 = 144. 3600 / 33 = 109 units
        // of push, and 109 >> 5 = 3 for the scroll.
        assertEquals(295, RacerGame.speed);
        assertEquals(109, scene.lateralOffset);
        assertEquals(109 >> 5, scene.scrollOffset);
        assertTrue(scene.onRoad);

        // an excess of 20 or less takes the car off the road, where the push costs no speed
        scene.advance(170);
        assertFalse(scene.onRoad);
        scene.advance(300);
        assertEquals(295, RacerGame.speed);
        // Pushes add up: 109 + 10 + 109 = 228.
        assertEquals(109 + 25 * 14 / 33 + 25 * 144 / 33, scene.lateralOffset);

        // back on a straight, the road is whole again
        scene.distance = 0;
        for (int i = 0; i < 40; i++) {
            scene.advance(100);
        }
        assertTrue(scene.onRoad);
    }

    @Test
    public void aTrafficCarJustPastTheLineIsDrawnAheadOfACarBeforeIt() {
        scene = new RaceScene((byte) 0, (byte) 1, (byte) 0, (byte) 1, new ResourceLoader());
        // The player is 384 units before the line and traffic car 0 is 100 units into the next
        // loop, 484 units ahead.
        scene.distance = scene.loopLength - 3 * 128;
        scene.carPositions[0] = scene.loopLength + 100;
        scene.carSpeeds[0] = 10;
        // The frame starts at -1, so the asserted frame can only have been set by advance.
        scene.trafficSprites[0].setFrame(-1);
        scene.advance(0);
        // three rows ahead: row 20 of 23, frame 1
        assertEquals(1, scene.trafficSprites[0].getFrame());
    }
}
