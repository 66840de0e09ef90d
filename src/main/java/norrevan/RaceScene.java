/*
 * Builds and updates a pseudo-3D driving scene: tiled sky and background layers, a road drawn as
 * 24 rows of left and right edge slices, two roadside objects, a turn arrow, traffic cars, the
 * player car, a crash graphic and five signs. advance(N) is the per-frame step. It moves the
 * player N units along a route from the level pack and turns the current segment's route byte into
 * steering and a curve. It drifts the player outward when N is too high for the curve, moves any
 * traffic and repositions every sprite. Other code reads the public fields and sprites and calls
 * paint() to draw into its own image.
 */
package norrevan;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

import java.util.Random;

class RaceScene {

    /**
     * Horizontal road shift per row, read at 24 - row + abs(curve) with the sign of curve applied.
     * It is 0 up to index 24 and rises to 55 at index 52, so far rows (small row) bend most.
     * Example: curve 25 shifts row 0 by table[49] = 30 and row 23 by table[26] = 1.
     */
    private static final byte[] CURVE_TABLE;
    private GraphicObjectManager objectManager;
    /**
     * Player's sideways shift in pixels, lateralOffset >> 5; it moves the car, road rows and
     * layers.
     */
    public int scrollOffset;
    /**
     * Running sum of curve * N >> 10 that scrolls the layers through turns.
     */
    private int scrollAccum = 0;
    private TiledBackground backgroundLayer;
    private TiledBackground skyLayer;
    public Sprite playerCar;
    public Sprite crashSprite;
    public Sprite arrowSprite;
    public Sprite[] trafficSprites;
    private Sprite[] roadsideSprites;
    public Sprite[] signSprites;
    public Sprite[] objectSprites;
    /**
     * routeLength is the number of segments per lap; loopLength is the lap in distance units, at
     * 128 units per row and 24 rows per segment.
     */
    public int routeLength;
    public int loopLength;
    /**
     * Per-car state in trafficSprites order: speed, absolute distance in the player's units, lane
     * offset and lane drift direction (-1 or 1).
     */
    public int[] carSpeeds;
    public int[] carPositions;
    public byte[] carLanes;
    public byte[] carDirections;
    /**
     * Number of cars whose distance is greater than the player's, recounted on each advance().
     */
    public byte overtakeCount;
    private byte[] routeData;
    /**
     * Player distance in units; 128 units make one road row.
     */
    public int distance = 0;
    public int segment;
    /**
     * Taken as segment / routeLength before the wrap, so it counts full laps.
     */
    public byte completedLaps = 0;
    /**
     * Moved by N per call toward +3200 or -3200; curve = steering >> 7, so curve stays within -25
     * to 25.
     */
    public int steering = 0;
    public boolean onRoad = true;
    private Random random = new Random();
    private byte trafficEnabled;
    /**
     * Finer-grained sideways drift that changes only while N exceeds the road width.
     */
    public int lateralOffset = 0;
    private byte carCount;
    public int lapCounter = 0;
    public int phase = 0;
    /**
     * Row (0 to 23) reached within the current segment.
     */
    public int row;
    private byte level;
    private byte difficulty;

    /**
     * Loads the shared assets, then the level pack, then builds the sprites. levelIndex must be 0
     * to 4: the shared pack is cleared first, so any other value leaves no route.bin to read. Cars
     * alternate starting lanes: even cars start at -35 drifting -1, odd cars at 35 drifting +1.
     */
    public RaceScene(byte levelIndex, byte traffic, byte difficultyLevel, byte cars, ResourceLoader resourceLoader_) {
        level = levelIndex;
        trafficEnabled = traffic;
        carCount = cars;
        difficulty = difficultyLevel;





        
        carSpeeds = new int[carCount];
        carPositions = new int[carCount];
        carLanes = new byte[carCount];
        carDirections = new byte[carCount];
        for (int i = 0; i < carCount; i++) {
            carLanes[i] = (byte) ((i % 2) * 70 - 35);
            carDirections[i] = (byte) ((i % 2) * 2 - 1);
        }

        objectManager = new GraphicObjectManager();

        resourceLoader_.loadResources("game-res-head.bin", "game-res.bin");
        // Assets.load must read the shared pack before clear() drops it, because the loader holds
        // one pack at a time.
        Assets.load(resourceLoader_);
        resourceLoader_.clear();
        if (levelIndex == 0) {
            resourceLoader_.loadResources("ch1.bin", "c1.bin");
        }
        if (levelIndex == 1) {
            resourceLoader_.loadResources("ch2.bin", "c2.bin");
        }
        if (levelIndex == 2) {
            resourceLoader_.loadResources("ch3.bin", "c3.bin");
        }
        if (levelIndex == 3) {
            resourceLoader_.loadResources("ch4.bin", "c4.bin");
        }
        if (levelIndex == 4) {
            resourceLoader_.loadResources("ch5.bin", "c5.bin");
        }

        routeData = resourceLoader_.getResource("route.bin");
        routeLength = routeData.length;
        // Example: a 40-segment route gives 40 * 24 * 128 = 122880 units per lap.
        loopLength = routeLength * 24 * 128;

        skyLayer = new TiledBackground(resourceLoader_.getResource("gmb.bin"), null, Assets.skyMap, 17, 10);
        backgroundLayer = new TiledBackground(resourceLoader_.getResource("gb.bin"), resourceLoader_.getResource("gb.mask"), Assets.backgroundMap, 20, 10);





        objectManager.addObject(skyLayer);
        objectManager.addObject(backgroundLayer);
        roadsideSprites = new Sprite[48];
        byte[] roadsideData = Assets.roadPixels();
        // Each road row gets one 16 by 1 sprite with 16 frames, and the row's left and right edges
        // share that pixel data.
        for (int i = 0; i < 24; i++) {
            System.gc();
            byte[] chunk = new byte[32];
            // The source holds 16 frames of 48 bytes; frame r of row i is bytes i*2 and i*2+1 of
            // source frame r. Example: row 3, frame 2 copies bytes 102 and 103.
            for (int r = 0; r < 16; r++) {
                System.arraycopy(roadsideData, i * 2 + r * 48, chunk, r * 2, 2);
            }


            roadsideSprites[i] = new Sprite(chunk, 0, 16, 1, null, 0, 16);
            roadsideSprites[i + 24] = new Sprite(chunk, 0, 16, 1, null, 0, 16);

            objectManager.addObject(roadsideSprites[i]);
            objectManager.addObject(roadsideSprites[i + 24]);
        }

        objectSprites = new Sprite[2];
        for (int i = 0; i < 2; i++) {
            objectSprites[i] = new Sprite(resourceLoader_.getResource("elm.bin"), 0, 16, 14, resourceLoader_.getResource("elm.mask"), 0, 24);
            objectSprites[i].setCollisionRectangle(3, 6, 10, 6);

            // x 104 is the parking spot; advance() moves any sprite not shown this frame there
            // too.
            objectSprites[i].setPosition(104, 0);
            objectSprites[i].setVisible(true);

            objectManager.addObject(objectSprites[i]);
        }

        arrowSprite = new Sprite(Assets.arrowPixels(), 0, 16, 16, Assets.arrowMask(), 0, 2);

        arrowSprite.setPosition(42, 16);
        arrowSprite.setVisible(false);

        objectManager.addObject(arrowSprite);
        trafficSprites = new Sprite[carCount];
        for (int i = 0; i != carCount; i++) {
            trafficSprites[i] = new Sprite(Assets.trafficPixels(), 0, 24, 15, Assets.trafficMask(), 0, 8);
            trafficSprites[i].setCollisionRectangle(2, 6, 20, 8);
            trafficSprites[i].setPosition(104, 0);
            trafficSprites[i].setVisible(true);

            objectManager.addObject(trafficSprites[i]);
        }

        playerCar = new Sprite(Assets.carPixels(), 0, 32, 15, Assets.carMask(), 0, 5);
        playerCar.setCollisionRectangle(5, 5, 22, 8);
        playerCar.setPosition(34, 53);
        playerCar.setFrame(2);

        objectManager.addObject(playerCar);
        crashSprite = new Sprite(Assets.crashPixels(), 0, 32, 24, Assets.crashMask(), 0, 1);
        crashSprite.setVisible(false);

        crashSprite.setPosition(34, 26);
        objectManager.addObject(crashSprite);
        signSprites = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            signSprites[i] = new Sprite(Assets.signPixels(), 0, 8, 16, Assets.signMask(), 0, 3);
            signSprites[i].setPosition(29 + i * 9, 11);
            signSprites[i].setFrame(0);

            objectManager.addObject(signSprites[i]);
        }
    }

    /**
     * Moves the player N units and updates every sprite for the new position. N also serves as the
     * steering rate and is compared with the road width to decide drift.
     */
    public void advance(int N) {
        int turnLeft = 0;
        boolean turnRight = false;

        distance += N;

        // Example: distance 10000 gives row 78, which is segment 3 and row 6 within it.
        row = distance >> 7;
        segment = row / 24;
        // Example: with 40 segments, segment 45 gives 1 lap and then wraps to segment 5.
        completedLaps = (byte) (segment / routeLength);

        segment %= routeLength;

        row %= 24;
        arrowSprite.setVisible(true);

        // the low two bits of a route byte give the turn direction
        switch (routeData[segment] & 0x3) {
            case 1:
                turnLeft = 1;
                arrowSprite.setFrame(0);
                break;
            case 2:
                turnRight = true;
                arrowSprite.setFrame(1);
                break;
            default:
                turnRight = false;
                turnLeft = 0;
                arrowSprite.setVisible(false);
        }
        // A turn pushes steering by N per call up to 3200 either way, and a straight returns it to
        // 0 by N per call. Example: steering -50 with N 100 becomes 50, then the positive branch
        // subtracts 100 and clamps at 0.
        if (turnLeft != 0) {
            steering -= N;
            if (steering < -(12800 / 4)) {
                steering = -(12800 / 4);
            }
        }
        if (turnRight) {
            steering += N;
            if (steering > 12800 / 4) {
                steering = 12800 / 4;
            }
        }
        if (turnLeft == 0 && turnRight == false && steering != 0) {
            if (steering < 0) {
                steering += N;
            }
            if (steering > 0) {
                steering -= N;
                if (steering < 0) {
                    steering = 0;
                }
            }
        }
        int curve = steering >> 7;
        // Speed the road tolerates: 320 on a straight and 150 + 170 / 26 = 156 at curve 25.
        int road_width = 150 + 170 / (Math.abs(curve) + 1);
        // onRoad recovers only on a straight.
        if (curve == 0) {
            onRoad = true;
        }
        // off is the excess over the road width. While on the road, an excess over 20 costs 5
        // speed; otherwise onRoad is cleared. The drift runs against the sign of curve and grows
        // with difficulty. Example: curve 25, N 200 and difficulty 2 give off 44 and lower
        // lateralOffset by 25 * 44 / 27 = 40.
        if (N > road_width) {
            int off = N - road_width;
            if (onRoad == true && off > 20) {
                RacerGame.speed -= 5;
            } else {
                onRoad = false;
            }
            lateralOffset -= curve * off / (27 + 3 * (2 - difficulty));
        }
        scrollOffset = lateralOffset >> 5;
        if (trafficEnabled != 0) {
            overtakeCount = 0;
            for (int carIdx = 0; carIdx != carCount; carIdx++) {
                // Lower indices get a higher cap: level 2 with 4 cars gives 310 for car 0 and 280
                // for car 3.
                int carMaxSpeed = 260 + level * 5 + (carCount - carIdx) * 10;
                // The car's own segment, found the same way as the player's, decides whether it
                // speeds up or slows.
                int trackSegIdx = (carPositions[carIdx] >> 7) / 24 % routeLength;
                if ((routeData[trackSegIdx] & 0x3) == 0) {
                    // On straights the speed changes by -3 to 12 per call; on turns it drops by 1
                    // to 4 while above half the cap. The result is then held between 10 and the
                    // cap.
                    carSpeeds[carIdx] += (random.nextInt() & 0xf) - 3;
                } else {
                    if (carSpeeds[carIdx] > carMaxSpeed / 2) {
                        carSpeeds[carIdx] -= 1 + (random.nextInt() & 3);
                    }
                }
                if (carSpeeds[carIdx] > carMaxSpeed) {
                    carSpeeds[carIdx] = carMaxSpeed;
                }
                if (carSpeeds[carIdx] < 10) {
                    carSpeeds[carIdx] = 10;
                }
                carPositions[carIdx] += carSpeeds[carIdx];
                // Lane weave: a car reverses once its lane is more than 30 away from curve, then
                // moves 1 per call.
                if ((carLanes[carIdx] - curve) > 30) {
                    carDirections[carIdx] = -1;
                }
                if ((carLanes[carIdx] - curve) < -30) {
                    carDirections[carIdx] = 1;
                }
                carLanes[carIdx] += carDirections[carIdx];
                if (distance < carPositions[carIdx]) {
                    overtakeCount++;
                }
                // The gap ahead is reduced modulo the lap so a car just past the start line
                // still lines up with the player. Only cars 0 to 22 rows ahead are drawn.
                int visibleRow = 23 - ((((carPositions[carIdx] - distance) % loopLength + loopLength) % loopLength) >> 7);
                if (visibleRow > 0 && visibleRow < 24) {
                    // Nearer cars (larger visibleRow) sit lower at y 29 + visibleRow, spread more
                    // by lane and player shift, and use lower frames: visibleRow 23 gets frame 0
                    // and visibleRow 1 gets frame 7.
                    int x = (scrollOffset - carLanes[carIdx] - curve) * visibleRow / 25;
                    if (curve < 0) {
                        trafficSprites[carIdx].setPosition(38 - CURVE_TABLE[24 - visibleRow - curve] - x, 29 + visibleRow);
                    } else {
                        trafficSprites[carIdx].setPosition(38 + CURVE_TABLE[24 - visibleRow + curve] - x, 29 + visibleRow);
                    }
                    trafficSprites[carIdx].setFrame(7 - visibleRow / 3);
                } else {
                    trafficSprites[carIdx].setPosition(104, 0);
                }
            }
        }
        // Example: curve 25 and N 200 add 5000 >> 10 = 4. The sky shifts by half of the summed
        // offset, so it moves slower than the background.
        scrollAccum += (curve * N >> 10);
        skyLayer.setPositionInMap(scrollOffset + scrollAccum >> 1, 4);
        backgroundLayer.setPositionInMap(scrollOffset + scrollAccum, 0);
        // The road frame advances every 32 units and repeats every 512.
        int roadSpriteFrameNumber = (distance >> 5) % 16;
        if (curve > 25) {
            curve = 25;
        }
        if (curve < -25) {
            curve = -25;
        }
        // Bits 2 and 3 pick a band of eight frames for both objectSprites (16-23, 8-15 or 0-7), and
        // 0 hides them. Bits 4 and 5 equal to 1 or 2 hide only the first or the second one.
        int objectBand = (routeData[segment] & 0xc) >> 2;
        int hiddenObject = (routeData[segment] & 0x30) >> 4;
        int baseSpritX;
        int spreadCoef;
        int i;
        // Band 0 parks both objects. Otherwise they move down the segment as row grows, from y 28
        // to 51, and their frame drops by one every 3 rows.
        if (objectBand == 0) {
            objectSprites[0].setPosition(104, 0);
            objectSprites[1].setPosition(104, 0);
        } else {
            switch (objectBand) {
                case 1:
                    objectSprites[0].setFrame(23 - row / 3);
                    objectSprites[1].setFrame(23 - row / 3);
                    break;
                case 2:
                    objectSprites[0].setFrame(15 - row / 3);
                    objectSprites[1].setFrame(15 - row / 3);
                    break;
                case 3:
                    objectSprites[0].setFrame(7 - row / 3);
                    objectSprites[1].setFrame(7 - row / 3);
                    break;
            }
            // Same perspective as the road edges but with 70 instead of 60 and 6 pixels further
            // out, so the objects stay beside the road.
            spreadCoef = 70 * row / 25;
            baseSpritX = scrollOffset * row / 25;
            if (curve < 0) {
                objectSprites[0].setPosition(-CURVE_TABLE[24 - row - curve] + 30 - spreadCoef - baseSpritX, 28 + row);
                objectSprites[1].setPosition(-CURVE_TABLE[24 - row - curve] + 56 + spreadCoef - baseSpritX, 28 + row);
            } else {
                objectSprites[0].setPosition(CURVE_TABLE[24 - row + curve] + 30 - spreadCoef - baseSpritX, 28 + row);
                objectSprites[1].setPosition(CURVE_TABLE[24 - row + curve] + 56 + spreadCoef - baseSpritX, 28 + row);
            }
            switch (hiddenObject) {
                case 1:
                    objectSprites[0].setPosition(104, 0);
                    break;
                case 2:
                    objectSprites[1].setPosition(104, 0);
                    break;
            }
        }
        // Row i is drawn at y 40 + i and its edges spread by 60 * i / 25. Before curve and player
        // shift, row 0 has edges at x 36 and 50 and row 23 at -19 and 105.
        for (i = 0; i < 24; i++) {
            spreadCoef = 60 * i / 25;
            baseSpritX = scrollOffset * i / 25;
            int sprit_y = i + 40;
            if (curve < 0) {
                roadsideSprites[i].setPosition(-CURVE_TABLE[24 - i - curve] + 36 - spreadCoef - baseSpritX, sprit_y);
                roadsideSprites[i + 24].setPosition(-CURVE_TABLE[24 - i - curve] + 50 + spreadCoef - baseSpritX, sprit_y);
            } else {
                roadsideSprites[i].setPosition(CURVE_TABLE[24 - i + curve] + 36 - spreadCoef - baseSpritX, sprit_y);
                roadsideSprites[i + 24].setPosition(CURVE_TABLE[24 - i + curve] + 50 + spreadCoef - baseSpritX, sprit_y);
            }
            roadsideSprites[i].setFrame(roadSpriteFrameNumber);
            roadsideSprites[i + 24].setFrame(roadSpriteFrameNumber);
        }
        // The car moves by the full scrollOffset, while road row i moves by scrollOffset * i / 25.
        playerCar.setPosition(34 + scrollOffset, 53);
    }

    /**
     * Draws the layers and sprites at the positions the last advance() set.
     */
    public void paint(ExtendedImage extendedImage_) {
        objectManager.paint(extendedImage_, 0, 0);
    }

    /**
     * Drops the scene's graphics, which advance() and paint() both need, so neither may run
     * afterwards.
     */
    public void release() {
        backgroundLayer = null;
        skyLayer = null;
        playerCar = null;
        crashSprite = null;
        arrowSprite = null;
        roadsideSprites = null;
        signSprites = null;
        objectSprites = null;
        objectManager = null;
        System.gc();
    }

    static {
        CURVE_TABLE = new byte[]{0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 1, 1, 1, 1,
            2, 2, 2, 3, 3,
            4, 4, 5, 5, 6,
            7, 8, 9, 10, 12,
            14, 16, 21, 25, 30,
            38, 45, 55,};
    }
}
