import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the eight rival racers stored in enemyData (8 rows of 17 ints) plus the player's car.
 * Column meanings are read from use: 0 track piece, 1 segment, 2 speed, 3 lateral target, 4
 * absolute lap position, 5 position in piece, 6 laps, 7 distance behind the player, 8 spark frame,
 * 9 behaviour, 10 screen x, 11 base speed, 12 drawn last frame, 13 drawn this frame, 14 sprite
 * column, 15 explosion frame, 16 stored behaviour.
 */
public class EnemyManager {

    public short upperLimit = 200, lowerLimit = -50;
    public static short upperSpeedLimit = 2000, lowerSpeedLimit = -2000;
    public static byte difficulty = 23;
    public static int roadOffsetX = 0, playerY = 0, playerLeft = 0;
    private static int[][] enemyData;
    public static boolean scraping = false;
    public static int playerMinX = 0, playerMaxX = 0;
    public static boolean frozen;
    public Image speedIcon = null;
    public byte speedIconSlide = 7, speedIconFrame = 0;
    public int maxStep = 6;
    public static byte crashCount = 0;
    /**
     * Indexed by the scale index 0..3 from drawEnemies, where 3 is the nearest; the two arrays
     * must keep the same length.
     */
    public static final byte[] clipTopOffsets = {
        57, 43, 24, 0
    }, clipHeights = {
        9, 14, 19, 24
    };
    public static Image playerImage = null;
    public static int playerWidth = 0, playerHalfWidth = 0, enemyClipWidth = 0;
    /**
     * Pairs of entries per tilt frame: index tilt*2 is the left indicator and tilt*2+1 the right
     * one. With tilt ranging 0..8 this needs 18 entries, which all three arrays have.
     */
    public static final byte[] speedIconX = {17, 43, 10, 42, 7, 41, 5, 38, 3, 38, 4, 36, 3, 36, 1, 32, 1, 26},
            speedIconY = {13, 11, 12, 9, 11, 11, 11, 10, 11, 11, 9, 11, 11, 13, 10, 13, 13, 13},
            speedIconSize = {3, 2, 4, 2, 3, 2, 5, 4, 6, 6, 4, 5, 3, 4, 2, 3, 1, 2};
    /**
     * Tilt frame of the player's car, 0..8, where 4 is level. The car sprite strip holds 24-pixel
     * frames in this order.
     */
    public static byte tilt = 4;
    public Image enemyImage = null;
    private Image explosionImage = null;
    private byte explosionSize = 20;
    public static byte explosionFrame;
    public static byte playerPlace = 8;
    public int enemyOffsetY;
    public Image sparkImage = null;
    public byte sparkRows = 10;
    public static byte recoilTimer = 20;
    public static Random random;
    public int[][] crossingPairs;
    public static boolean forceRedraw = false;
    public byte cycleIndex = 0;
    public int packOffset = 0;
    public static byte sparkFrame = 0;
    public static boolean dying = false;
    public int wobble = 0;
    public static boolean crashed = false;
    public static byte tiltHold = 0;
    public static int drag = 0;
    public static byte idleTicks = 0;
    public static String[] pilotNames = {
        "MARIO", "FRANZ", "HIRO ", "SWEN ", "HASAN", "JARI ", "JOSE ", "BORIS"
    };

    public EnemyManager() {
        random = new Random();
        // Vertical base offset shared by enemy and player drawing; drawEnemies subtracts it once
        // for the base y and adds it back per sprite.
        enemyOffsetY = RaceState.horizonY - 6;
        enemyImage = GameEngine.loadImage("e.png");
        playerImage = GameEngine.loadImage("pl.png");
        sparkImage = GameEngine.loadImage("iskre2.png");
        speedIcon = GameEngine.loadImage("hitrost.png");
        explosionImage = GameEngine.loadImage("exp.png");
        playerWidth = playerImage.getWidth();
        playerHalfWidth = playerWidth / 2;
        // The enemy sheet holds three car columns, so each clip is one third of the width;
        // resetLevel stores the x shift as column*44, which assumes 44-pixel columns.
        enemyClipWidth = enemyImage.getWidth() / 3;
        playerMinX = 20;
        playerMaxX = 114;
        playerLeft = GameEngine.centerX - playerHalfWidth;
        resetLevel();
        crossingPairs = new int[12][2];
        // resetLevel reads playerImage, so the images must be loaded before it runs.
        System.out.println("EnemiesAndMe");
    }

    // reset the enemy table: base speed in column 11, sprite column offset in column 14
    public static void resetLevel() {
        // Rows get base speeds falling by 500: at difficulty 23 that is 5300, 4800 ... 1800,
        // otherwise 5800 ... 2300.
        int baseSpeed = 5300;
        if (difficulty == 23) {
            upperSpeedLimit = 800;
            lowerSpeedLimit = -500;
        } else {
            baseSpeed = 5800;
            upperSpeedLimit = 900;
            lowerSpeedLimit = -600;
        }
        crashCount = 0;
        // Uses playerImage, so it must already be loaded; placeOnGrid calls this statically.
        roadOffsetX = GameEngine.centerX - (playerImage.getWidth() >> 1);
        playerY = GameEngine.screenHeight - 24;
        // enemy stays 0 here, so enemy+11 and enemy+14 are just columns 11 and 14.
        byte enemy = 0, index = 8;
        enemyData = new int[index][17];
        byte imageColumn = 0;
        int row = 0;

        while (row < index) {
            int i;
            for (i = 0; i < 17; i++) {
                enemyData[row][i] = 0;
            }

            enemyData[row][enemy + 11] = baseSpeed;
            baseSpeed -= 500;
            enemyData[row][enemy + 14] = imageColumn * 44;
            imageColumn = (byte) ((imageColumn + 1) % 3);
            ++row;
        }

        forceRedraw = true;
    }

    /**
     * Swaps whole rows so that the row order keeps following race order, which the neighbour check
     * in updateEnemies relies on.
     */
    public void swapEnemies(int pairIndex) {
        int first = crossingPairs[pairIndex][0];
        int second = crossingPairs[pairIndex][1];

        for (byte column = 0; column < 17; ++column) {
            int temp = enemyData[first][column];
            enemyData[first][column] = enemyData[second][column];
            enemyData[second][column] = temp;
        }

    }

    // advance all enemies, resolve overtakes and keep the pack close to the player
    private void updateEnemies() {
        long position = RaceState.totalDistance;
        // Negative fuel means the player is exploding, so the pack freezes.
        if (GameEngine.fuel < 0) {
            return;
        }

        if (!GameEngine.raceFinished) {
            // The player's place starts at 1 and counts every enemy that is ahead.
            playerPlace = 1;
        }

        byte pairCount = 0;

        byte enemy;
        for (enemy = 0; enemy < 8; ++enemy) {
            // Behaviour 11 is the crash state; a crashing enemy loses 1500 per tick until it
            // stops.
            if (enemyData[enemy][9] == 11) {
                if (enemyData[enemy][2] > 1500) // crash speed
                {
                    enemyData[enemy][2] -= 1500; // slow down speed
                } else {
                    enemyData[enemy][2] = 0;
                }
            } else // enemy acceleration
            {
                // The target is the base speed plus the shared pack offset, reached in steps of
                // 500, so it may overshoot by up to 499 each way.
                if (enemyData[enemy][2] < enemyData[enemy][11] + packOffset) // below base speed plus pack offset
                {
                    enemyData[enemy][2] += 500; // speed up
                } else if (enemyData[enemy][2] > enemyData[enemy][11] + packOffset) // above base speed plus pack offset
                {
                    enemyData[enemy][2] -= 500; // slow down
                }

                int limitDown = 1; // is free
                // position just behind the player
                int resetRange = (int) RaceState.totalDistance - 9000;

                // enemy is still behind the player
                if (enemyData[enemy][4] < resetRange) {
                    limitDown = 0;
                }
                if (GameEngine.inPitStop) {
                    limitDown = 1;
                }

                // remember current position
                int savePos = enemyData[enemy][4];
                enemyData[enemy][4] += enemyData[enemy][2];
                // an enemy in the player's band may not drive through the player
                if (limitDown == 0 && enemyData[enemy][4] > resetRange && enemyData[enemy][10] > playerMinX && enemyData[enemy][10] < playerMaxX) {
                    // The enemy is held 1000 behind the band, and column 5 gets the same, possibly
                    // negative, change so that both position columns stay consistent.
                    enemyData[enemy][4] = resetRange - 1000;
                    enemyData[enemy][5] += enemyData[enemy][4] - savePos;
                    // start dodging unless already crashing or dodging
                    if (enemyData[enemy][9] != 11 && enemyData[enemy][9] != 3 && enemyData[enemy][9] != 4 && enemyData[enemy][9] != 5) {
                        enemyData[enemy][9] = 6;
                    }
                } else {
                    enemyData[enemy][5] += enemyData[enemy][2]; // speed
                }

                int trackIndex = enemyData[enemy][0];
                // check length, if crossed start new track
                if (enemyData[enemy][5] >= RaceState.segmentLengths[trackIndex]) {
                    enemyData[enemy][5] -= RaceState.segmentLengths[trackIndex]; // length
                    enemyData[enemy][0]++; // track index
                    // lap completed
                    if (enemyData[enemy][0] > RaceState.lastSegment) {
                        enemyData[enemy][0] = 0;
                        // After a lap the absolute position restarts from the leftover distance
                        // into piece 0.
                        enemyData[enemy][4] = enemyData[enemy][5];
                        enemyData[enemy][6]++; // count laps
                        if (enemyData[enemy][9] == 13 || enemyData[enemy][9] == 12) {
                            // leave the starting grid behaviour
                            enemyData[enemy][9] = cycleIndex;
                            cycleIndex = (byte) ((cycleIndex + 1) % 5);
                            enemyData[enemy][16] = enemyData[enemy][9];
                        }
                    }
                    enemyData[enemy][1] = 0; // segment
                } else // recalculate segment within the current track piece
                {
                    // Length of one segment. segments[piece][1] is the segment count and must
                    // not exceed the piece length, or this division gives 0 and the next one
                    // fails.
                    int segment = RaceState.segmentLengths[trackIndex] / RaceState.segments[trackIndex][1];
                    enemyData[enemy][1] = enemyData[enemy][5] / segment;
                }
                /* count enemies ahead of the player */
                if (!GameEngine.raceFinished) {
                    if (enemyData[enemy][6] > RaceState.lapCount) // more laps than the player
                    {
                        ++playerPlace;
                    } else if (enemyData[enemy][6] == RaceState.lapCount && enemyData[enemy][4] > position) // same lap, further ahead
                    {
                        ++playerPlace;
                    }
                }

                // check enemy overtake avoidance
                int secondEnemy = (enemy + 1) % 8;
                // Row 7 wraps to 0 and is skipped, so only adjacent rows 0-1 ... 6-7 are compared.
                if (secondEnemy != 0) {
                    // The second enemy must not be crashing and must have been drawn last frame,
                    // so only visible pairs react.
                    if (enemyData[secondEnemy][9] != 11 && enemyData[secondEnemy][12] != 0) {
                        long pos1 = enemyData[enemy][4];
                        long pos2 = enemyData[secondEnemy][4];
                        long overtake = wrapDistance(pos1, pos2, enemyData[enemy][6], enemyData[secondEnemy][6]);
                        // check if nearby
                        if (overtake < 4000L && overtake > 0) {
                            enemyData[enemy][9] = 5; // go behind next enemy
                            enemyData[secondEnemy][9] = 4; // go first
                        } else if (overtake < 0) // order reversed, queue the pair for swapping
                        {
                            // Up to seven pairs fit per tick; crossingPairs has 12 rows. Swaps are
                            // delayed until after the loop so that row indexes stay stable while
                            // it runs.
                            crossingPairs[pairCount][0] = enemy;
                            crossingPairs[pairCount][1] = secondEnemy;
                            ++pairCount;
                        }
                    }
                }
            }
        }

        // Every queued pair is swapped in queue order.
        for (byte pair = 0; pair < pairCount; ++pair) {
            swapEnemies(pair);
        }

        // Positive when the player is ahead of row 0, the pack leader.
        long enemyPosition = -computeDistance(0, position);
        // If the leader is crashing, the catch-up offset is dropped.
        if (enemyData[0][9] != 11) {
            // player far ahead of the pack?
            if (enemyPosition > 200000L) {
                // speed the pack up
                if (packOffset < upperSpeedLimit) {
                    packOffset += 100;
                }
                // player far behind the pack?
            } else if (enemyPosition < -200000L) {
                // slow the pack down
                if (packOffset > lowerSpeedLimit) {
                    // The offset drops by 20 but rises by 100, so the pack speeds up faster than
                    // it slows down.
                    packOffset -= 20;
                }
                /* in range: pull the offset back towards zero */
            } else if (packOffset > 0) {
                // gradually slow down speed
                packOffset -= 20;
            } else if (packOffset < 0) {
                // A negative offset is pushed up by 100 each tick; at exactly 0 it stays.
                packOffset += 100;
            }
        } else {
            packOffset = 0;
        }
    }

    // check for enemy hit and show sparks
    public static long checkHit(long proximity) {
        // While frozen there are no enemies, so no hit is reported.
        if (frozen) {
            return 0L;
        }
        long limit = RaceState.totalDistance;
        int playerX = playerLeft;
        for (byte i = 0; i < 8; i++) {
            // An enemy counts only if it is ahead within proximity and its screen x lies strictly
            // between playerMinX and playerMaxX.
            if (enemyData[i][4] > limit && enemyData[i][4] < limit + proximity // enemy within proximity
                    && enemyData[i][10] > playerMinX && enemyData[i][10] < playerMaxX) // enemy in the player's band 
            {
                enemyData[i][8] = 1; // show spark animation
                RaceState.throttle -= 5; // slow down player after hit
                if (RaceState.throttle < 0) {
                    RaceState.throttle = 0;
                }
                // Only the first matching row is handled, and the result is its distance ahead.
                // Because it is always positive, callers can use 0 to mean no hit.
                return enemyData[i][4] - RaceState.totalDistance;
            }
        }
        return 0L;
    }

    // draw enemy and player dots on the track map
    public void drawTrack(Graphics graph, int shiftX, int shiftY) {
        graph.setColor(0xFFFF00);
        int segment = 0;
        int trackIndex = 0;

        if (!frozen) {
            for (byte i = 0; i < 8; ++i) {
                trackIndex = enemyData[i][0];
                // Segment coordinates start at index 2 of a piece's point array; index 1 holds the
                // segment count.
                segment = enemyData[i][1] * 2; // points are stored as x,y pairs
                // draw dot with offset to show enemy position
                graph.drawRect(shiftX + RaceState.segments[trackIndex][segment + 2],
                        shiftY + RaceState.segments[trackIndex][segment + 2 + 1],
                        1, 1);
            }
        }

        graph.setColor(0xFF0000);
        graph.fillRect(shiftX + RaceState.segments[RaceState.segmentIndex][(RaceState.segmentStep << 1) + 2] - 1,
                shiftY + RaceState.segments[RaceState.segmentIndex][(RaceState.segmentStep << 1) + 2 + 1] - 1, 3, 3);
    }

    // draw one enemy at the given scale, with sparks and explosion
    private void drawEnemy(Graphics g, int offset, int y, int scale, int z) {
        if (frozen) {
            return;
        }

        byte clipOffset = clipTopOffsets[scale];
        byte clipH = clipHeights[scale];
        // Smaller scales are drawn lower by their index; the explosion is lifted again by the same
        // amount.
        int scaledY = y - scale;

        // below the visible area: draw only a marker at the bottom edge
        if (y > GameEngine.screenHeight) {
            g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
            offset = offset + playerHalfWidth;
            if (offset < 1) {
                offset = 1;
            } else if (offset > GameEngine.screenWidth - 5) {
                offset = GameEngine.screenWidth - 5;
            }

            g.setClip(offset, GameEngine.screenHeight - 4, 8, 4);
            g.drawImage(GameEngine.imageIcon, offset - 11, GameEngine.screenHeight - 13, Graphics.LEFT | Graphics.TOP);
            return;
        }

        g.setClip(offset, scaledY, enemyClipWidth, clipH);
        g.drawImage(enemyImage, offset - enemyData[z][14], scaledY - clipOffset, Graphics.LEFT | Graphics.TOP);

        if (enemyData[z][8] > 0) {
            // Nearer scales shift the spark left: scale 3 gives +4, scale 0 gives +10, plus
            // scale*2 on both axes.
            int sparkX = offset + (4 - scale) * 2 + 2;
            int sparkY = scale << 1;

            g.setClip(sparkX + sparkY, scaledY + sparkY, 20, sparkRows);
            // Spark frames are 10-pixel rows; column 8 runs 1..4 and then resets to 0 after the
            // frame that reaches 5.
            g.drawImage(sparkImage, sparkX + sparkY, scaledY + sparkY - (enemyData[z][8] - 1) * sparkRows, Graphics.LEFT | Graphics.TOP);
            ++enemyData[z][8];

            if (enemyData[z][8] >= 5) {
                enemyData[z][8] = 0;
            }
        }

        if (enemyData[z][9] == 11) {
            int frameOff = enemyData[z][15] * explosionSize;
            int blastY = scaledY - scale;

            g.setClip(offset + 10, blastY, explosionSize, explosionSize);
            g.drawImage(explosionImage, offset + 10 - frameOff, blastY, Graphics.LEFT | Graphics.TOP);
            ++enemyData[z][15];

            // After frame 5 the explosion loops between frames 4 and 5.
            if (enemyData[z][15] > 5) {
                enemyData[z][15] = 4;
            }
        }
    }

    // choose the enemy's lateral target on the road
    private void setEnemyTarget(int index, int y, int lean) {
        long newTarget = 0L;
        int enableMoveStep = 1;

        // While paused, targets stay frozen unless resetLevel forced a redraw.
        if (GameEngine.paused && !forceRedraw) {
            return;
        }

        long maxRange = RaceState.roadWidth(lean, y);
        switch (enemyData[index][9]) {
            case 0:
                newTarget = maxRange >> 1;
                break;

            case 2:
                break;

            case 3:
                // rangeLimit is nudged from 0 to 1 to avoid a zero modulus. If it is negative, the
                // remainder still works, and its sign is dropped below.
                int rangeLimit = (int) (maxRange - playerWidth - 5);
                if (rangeLimit == 0) {
                    rangeLimit = 1;
                }

                newTarget = random.nextInt() % rangeLimit;

                if (newTarget < 0) {
                    newTarget = -newTarget;
                }
                break;

            case 4:
                // Stays hugging the left side until within 10 of it, then returns to the stored
                // behaviour.
                if (enemyData[index][3] < 10) {
                    // back to the stored behaviour
                    enemyData[index][9] = enemyData[index][16];
                }
                newTarget = 8;
                break;

            case 5:
                rangeLimit = (int) (maxRange - playerWidth - 5);
                if (enemyData[index][3] + 5 > rangeLimit) {
                    // back to the stored behaviour
                    enemyData[index][9] = enemyData[index][16];
                }
                newTarget = rangeLimit;
                break;

            case 6:
                rangeLimit = (int) (maxRange - playerWidth - 5);
                // rangeLimit is nudged from 0 to 1, as in case 3.
                if (rangeLimit == 0) {
                    rangeLimit = 1;
                }
                int percent = (enemyData[index][3] * 100) / rangeLimit;

                if (percent > 50) {
                    enemyData[index][9] = 4;
                } else {
                    enemyData[index][9] = 5;
                }
                newTarget = enemyData[index][3];
                // Keeps the current target but chooses a side: the right half moves to state 4
                // (left edge), the left half to state 5 (right edge).
                enableMoveStep = 0; // jump directly to the target
                break;

            case 11: // if is crashed
                if (enemyData[index][2] > 0) {
                    // While still moving, the crashing car aims at the lane offset less y; once
                    // stopped it holds its last target, or -15 if it was off screen.
                    newTarget = RaceState.roadX(lean, y) - y;
                } else {
                    if (enemyData[index][12] == 0) // enemy was not drawn last frame
                    {
                        newTarget = -15;
                        // set last valid target
                    } else {
                        newTarget = enemyData[index][3];
                    }
                }
                break;

            case 12:
                // Grid rows sit at fixed 22% and 63% of the width and jump there without stepping.
                long range = (maxRange * 22L) / 100L;
                newTarget = range;
                enableMoveStep = 0;
                break;

            case 13:
                range = (int) (maxRange * 63L) / 100;
                newTarget = range;
                enableMoveStep = 0;
                break;

            default:
                if (lean > 0) {
                    newTarget = maxRange * 8L / 10L - playerWidth;
                } else if (lean < 0) {
                    newTarget = maxRange / 10L;
                } else {
                    newTarget = maxRange >> 1;
                }
                break;
        }

        // Step limiting applies only to cars drawn last frame. A move either way is capped at
        // maxStep.
        if (enemyData[index][12] == 1 && enableMoveStep == 1) {
            if (newTarget > enemyData[index][3]) {
                if ((newTarget - enemyData[index][3]) > maxStep) {
                    newTarget = enemyData[index][3] + maxStep;
                }
            } else if (newTarget < enemyData[index][3]) {
                if ((enemyData[index][3] - newTarget) > maxStep) {
                    newTarget = enemyData[index][3] - maxStep;
                }
            }
        }
        enemyData[index][3] = (int) newTarget;
        // Column 10 is the screen x used both for drawing and for the player band tests.
        enemyData[index][10] = enemyData[index][3] + RaceState.roadX(lean, y);
    }

    // signed distance of an enemy ahead of the given position, across the lap seam
    private long computeDistance(int index, long referencePosition) {
        long distance = 0;
        long relative;

        // Near the lap seam, totalLength is added or subtracted so that a car just over the line is
        // still counted as close.
        if (enemyData[index][0] == 0 && RaceState.segmentIndex == RaceState.lastSegment) {
            relative = (RaceState.totalLength - referencePosition) + enemyData[index][4];
        } else if (enemyData[index][0] == RaceState.lastSegment && RaceState.segmentIndex == 0) {
            relative = -((RaceState.totalLength - enemyData[index][4]) + referencePosition);
        } else {
            relative = enemyData[index][4] - referencePosition;
        }
        return relative;
    }

    public void maybeCrash(int index) {
        long roll;
        if (GameEngine.paused) {
            return;
        }
        if (!GameEngine.countdownActive) {
            return;
        }
        if (crashCount < 2) {
            // A crash starts with a chance of 5 in 10000 per draw call, and at most two per level
            // because crashCount is reset only in resetLevel and placeOnGrid.
            roll = random.nextInt() % 10000;
            if (roll < 0) {
                roll = -roll;
            }
            if (roll < 5) {
                ++crashCount;
                enemyData[index][9] = 11;
            }

        }
    }

    /**
     * Difference ownPos-enemyPos. When own is behind in raw position but a lap ahead, a totalLength
     * is added. Example: 1000 vs 3000 with laps 2 and 1 gives totalLength-2000.
     */
    private long wrapDistance(long ownPos, long enemyPos, int ownVal, int enemyVal) {
        long baseDistance = ownPos;
        if (ownPos < enemyPos) {
            if (ownVal > enemyVal) {
                baseDistance = ownPos + RaceState.totalLength;
            }
        }

        return baseDistance - enemyPos;
    }

    // draw visible enemies, the player's car and its effects
    public void drawEnemies(Graphics g, long pos, int lean) {
        byte sparkShift = 0;

        try {
            // base y, before adding the player offset
            int baseY = playerY - RaceState.throttle / 10 - enemyOffsetY + recoilTimer;
            for (int i = 0; i < 8; i++) {
                long distance = 0L;
                // Column 13 marks cars drawn this frame; at the end it is copied into column 12
                // for the next frame's step limiting.
                enemyData[i][13] = 0;
                // distance of the enemy ahead of the player
                distance = computeDistance(i, pos);

                // remember how far the enemy is behind the player
                if (distance < 0) {
                    enemyData[i][7] = (int) distance;
                } else {
                    enemyData[i][7] = 0;
                }

                // enemy visible ahead
                if (distance > 0L && distance < 100000L) {
                    // randomly let the enemy crash
                    maybeCrash(i);
                    // farther enemies are drawn higher up
                    long enemyY = baseY - (distance / 2000);

                    // scale index, 3 is the nearest
                    int w = 0;
                    if (enemyY > 30) {
                        w = 3;
                    } else if (enemyY > 17) {
                        w = 2;
                    } else if (enemyY > 10) {
                        w = 1;
                    } else {
                        w = 0;
                    }

                    // clamp enemy position to screen
                    if (enemyY < 0) {
                        enemyY = 0;
                    }

                    setEnemyTarget(i, (int) enemyY, lean);

                    long drawY = enemyY + enemyOffsetY;

                    enemyData[i][13] = 1;
                    drawEnemy(g, enemyData[i][10], (int) drawY, w, i);
                }
            }
            // Cleared only after all visible targets were set once, so pause overrides work for a
            // single frame.
            forceRedraw = false;

            // y of the player's car
            baseY += enemyOffsetY;
            if (!GameEngine.paused) {
                if (scraping) // shake while scraping
                {
                    // A three-frame cycle of +1, 0, -1 pixel shake.
                    if (wobble == 0) {
                        baseY = baseY + 1;
                        wobble = 1;
                    } else if (wobble == 1) {
                        wobble = -1;
                    } else if (wobble == -1) {
                        baseY = baseY - 1;
                        wobble = 0;
                    }
                } else {
                    wobble = 0;
                }
            }

            // current tilt frame of the player's car
            byte tiltFrame = tilt;

            // draw the player's car
            g.setClip(playerLeft + wobble, baseY, playerImage.getWidth(), 24);
            g.drawImage(playerImage, playerLeft + wobble, baseY - tiltFrame * 24, Graphics.LEFT | Graphics.TOP);

            // sparks while scraping
            if (scraping) {
                sparkFrame = (byte) ((sparkFrame + 1) % 4);
                // Tilts away from 4 shift the sparks 3 pixels per step, in the opposite direction.
                sparkShift = (byte) (-((tilt - 4) * 3));
                g.setClip((playerLeft + wobble + 15) + sparkShift, baseY + 15, 20, sparkRows);
                g.drawImage(sparkImage, sparkShift + (playerLeft + wobble + 15), baseY + 15 - sparkFrame * sparkRows, Graphics.LEFT | Graphics.TOP);
            }

            int iconIndex = tiltFrame * 2;
            // speedDone is always 0, so only the left-aligned x branch is used.
            int speedDone = 0;
            // draw speed meter indicators
            int screenX = speedDone != 0 ? (playerLeft + playerImage.getWidth() - speedIconX[iconIndex] - speedIconSize[iconIndex]) : (playerLeft + speedIconX[iconIndex]);
            int screenY = baseY + speedIconY[iconIndex];
            int iconFrameOffset = speedIconSlide * speedIconFrame;
            // draw left side of speedometer
            g.setClip(screenX, screenY, speedIconSize[iconIndex], speedIconSize[iconIndex]);
            g.drawImage(speedIcon, screenX - iconFrameOffset, screenY, Graphics.LEFT | Graphics.TOP);

            // draw right side of speedometer
            ++iconIndex;
            screenX = speedDone != 0 ? (playerLeft + playerImage.getWidth() - speedIconX[iconIndex] - speedIconSize[iconIndex]) : (playerLeft + speedIconX[iconIndex]);
            screenY = baseY + speedIconY[iconIndex];
            g.setClip(screenX, screenY, speedIconSize[iconIndex], speedIconSize[iconIndex]);
            g.drawImage(speedIcon, screenX - iconFrameOffset, screenY, Graphics.LEFT | Graphics.TOP);

            if (RaceState.throttle > 0 && !GameEngine.paused) {
                ++speedIconFrame;
                speedIconFrame = (byte) (speedIconFrame % 2);
            }

            // check fuel level
            if (GameEngine.fuel < 300) {
                if (GameEngine.fuel < 0) {
                    // Runs once: the crash mode is set and dying stops it from repeating.
                    if (!dying) {
                        explosionFrame = 0;
                        dying = true;
                        crashed = true;
                        playerPlace = 11;
                        GameEngine.playMusic((byte) 2);
                    }
                }

                // draw explosion animation steps and current frame
                int frameOffset = explosionFrame * explosionSize;
                g.setClip(playerLeft + wobble + 13, baseY, explosionSize, explosionSize);
                g.drawImage(explosionImage, (playerLeft + wobble) - frameOffset + 13, baseY, Graphics.LEFT | Graphics.TOP);

                // The player's explosion loops frames 4-5 like the enemies', and the race ends only
                // after the first pass.
                if (explosionFrame > 5) {
                    explosionFrame = 4;
                    // finish the race once the explosion has played
                    if (dying) {
                        GameEngine.raceFinished = true;
                    }
                } else {
                    ++explosionFrame;
                }
            }

            // draw enemies just behind the player
            for (int i = 0; i < 8; ++i) {
                // Cars up to 70000 behind are drawn below the player's car at 1 pixel per 1000,
                // always at the nearest scale.
                if (enemyData[i][7] < 0 && enemyData[i][7] > -70000) {
                    int behindY = baseY - enemyData[i][7] / 1000;
                    setEnemyTarget(i, (behindY - enemyOffsetY), lean);
                    drawEnemy(g, enemyData[i][10], behindY, 3, i);
                    enemyData[i][13] = 1;
                }
            }

            for (int i = 0; i < 8; ++i) {
                enemyData[i][12] = enemyData[i][13];
            }
        } catch (Exception e) {
            System.out.println("drawEnemies");
        }
    }

    public void update(int button) {
        // The race logic only runs while GameEngine.countdownActive is false.
        if (GameEngine.countdownActive) {
            return;
        }
        if (!frozen) {
            updateEnemies();
        }
        if (GameEngine.raceFinished) {
            RaceState.throttle -= 3;
            if (RaceState.throttle <= 0) {
                RaceState.throttle = 0;
                // A finish with playerPlace 1..3 shows the stage image before endRace.
                if (playerPlace < 4 && !frozen && !dying) {
                    GameEngine.releaseRaceImages();
                    GameEngine.introImage = GameEngine.loadImage("Stage.png");
                    GameEngine.startDelay = 120;
                    GameEngine.logoTimer = 31;
                    GameEngine.showLogo = true;
                    GameEngine.isWaiting = true;
                }
                GameEngine.enterMenu();
            }
            return;
        }

        int throttleBand = 0;
        if ((button & 2) > 0) {
            if (RaceState.throttle + RaceState.throttleStep >= RaceState.throttleMax) {
                RaceState.throttle = RaceState.throttleMax;
            } else if (!crashed || RaceState.throttle <= 0) {
                RaceState.throttle += RaceState.throttleStep;
            }

            if (recoilTimer < 0) {
                recoilTimer++;
            }
        } else if ((button & 4) > 0) {
            if (RaceState.throttle - RaceState.throttleStep < 0) {
                RaceState.throttle = 0;
            } else {
                // Braking always takes 7, while throttleStep is used only for the zero check.
                RaceState.throttle -= 7;
            }
        } else if (RaceState.throttle > 0 && idleTicks > 2) {
            RaceState.throttle--;
            idleTicks = 0;
        } else {
            idleTicks++;
        }

        scraping = false;
        if (RaceState.currentLean != 0) {
            // Drag grows with throttle squared and difficulty, divided by piece length over
            // currentLean; a ratio larger than the piece length makes that divisor 0.
            drag = RaceState.throttle * RaceState.throttle * difficulty / (RaceState.segmentLengths[RaceState.segmentIndex] / RaceState.currentLean);
        } else {
            drag = 0;
        }
        if (RaceState.throttle > 0) {
            int maxTilt;
            int minTilt;
            if (RaceState.throttle > 75) {
                minTilt = 3;
                maxTilt = 5;
            } else if (RaceState.throttle > 50) {
                minTilt = 2;
                maxTilt = 6;
            } else if (RaceState.throttle > 30) {
                minTilt = 1;
                maxTilt = 7;
            } else {
                minTilt = 0;
                maxTilt = 8;
            }

            // Leaving level tilt starts with tiltHold 3, so the first turn tick tilts at once.
            if (tilt == 4) {
                tiltHold = 3;
            }

            int turnStep;
            int turnBoost;
            if ((button & 8) > 0) {
                turnBoost = (87 - RaceState.throttle) / 30;
                turnStep = 4 - tilt;
                if (turnStep < 3) {
                    turnStep += 3;
                }

                roadOffsetX += turnStep + turnBoost;
                ++tiltHold;
                // Tilting left past level happens every third held tick, while returning toward
                // level is immediate; turning right mirrors this.
                if (tilt > minTilt && (tiltHold > 2 || tilt > 4)) {
                    --tilt;
                    tiltHold = 0;
                }
            } else if ((button & 0x10) > 0) {
                turnBoost = (87 - RaceState.throttle) / 30;
                turnStep = tilt - 4;
                if (turnStep < 3) {
                    turnStep += 3;
                }

                roadOffsetX -= turnStep + (turnBoost + 1);
                ++tiltHold;
                if (tilt < maxTilt && (tiltHold > 2 || tilt < 4)) {
                    ++tilt;
                    tiltHold = 0;
                }
            } else {
                if (tilt > 4) {
                    --tilt;
                } else if (tilt < 4) {
                    ++tilt;
                }

                tiltHold = 0;
            }

            // Throttle/10 picks a row of each tuning table, so throttle must stay within the table
            // bounds.
            throttleBand = RaceState.throttle / 10;
            RaceState.speedStep = RaceState.tuningTable[RaceState.speedStepRow + throttleBand];
            RaceState.brake = RaceState.tuningTable[RaceState.brakeRow + throttleBand];
            RaceState.throttleStep = RaceState.tuningTable[RaceState.throttleStepRow + throttleBand];
            RaceState.steeringRate = RaceState.tuningTable[RaceState.steeringRateRow + throttleBand];
            roadOffsetX += drag;
            boolean hit = checkHit(5000L) != 0L;
            if (hit) {
                GameEngine.playMusic((byte) 1);
            }
            if (roadOffsetX > upperLimit) {
                roadOffsetX = upperLimit;
                hit = true;
            } else if (roadOffsetX < lowerLimit) {
                roadOffsetX = lowerLimit;
                hit = true;
            } else {
                crashed = false;
            }
            // Being within 20 of either limit counts as scraping: it sets crash mode, shows sparks
            // and burns one fuel per tick.
            if (roadOffsetX <= upperLimit - 20 && roadOffsetX >= lowerLimit + 20) {
                crashed = false;
                scraping = false;
            } else {
                crashed = true;
                scraping = true;
                GameEngine.playMusic((byte) 1);

                if (RaceState.throttle > 0) {
                    --GameEngine.fuel;
                }
            }

            if (hit) {
                // A hit or a wall contact costs fuel equal to the current throttle.
                GameEngine.fuel -= RaceState.throttle;
                scraping = true;
                RaceState.throttle -= 10;
                if (RaceState.throttle < 5) {
                    // Throttle below 5 after a hit is set to 2, never to 0.
                    RaceState.throttle = 2;
                }
            }

            // Low fuel only ever lowers throttleMax; it is not raised here.
            if (GameEngine.fuel < 150) {
                RaceState.throttleMax = 57;
            } else if (GameEngine.fuel < 300) {
                RaceState.throttleMax = 67;
            }
        } else {
            RaceState.speedStep = 0;
            RaceState.brake = 0;
        }

    }

    // place the enemies and the player on the starting grid
    public static void placeOnGrid(int gridSlot) {
        int innerRow = 1;
        long trackStart = 0L;
        int extraOffset = 0;
        int lastTrack = RaceState.segments.length - 1;
        resetLevel();
        playerPlace = (byte) gridSlot;

        for (int slot = 0; slot < lastTrack; ++slot) {
            trackStart += RaceState.segmentLengths[slot];
        }

        // The grid starts 15000 before the end of the last piece, with spots spaced 9005 apart and
        // alternating between inner and outer rows.
        long gridOffset = RaceState.segmentLengths[lastTrack] - 15000;
        recoilTimer = -10;
        if (!frozen) {
            crashCount = 0;
            RaceState.segmentStep = (byte) (RaceState.segments[lastTrack][1] - 1);

            for (int slot = 0; slot < 8; ++slot) {
                // gridSlot is 1-based. On a match the player takes the spot, gridSlot becomes 100
                // as a done marker, and slot is decremented so that the same enemy row takes the
                // next spot.
                if (gridSlot - 1 == slot) {
                    // the player takes this grid spot, the enemy moves one spot back
                    gridSlot = 100;
                    RaceState.segmentProgress = gridOffset;
                    RaceState.segmentIndex = lastTrack;
                    RaceState.totalDistance = trackStart + gridOffset;
                    if (innerRow == 1) {
                        roadOffsetX = 90;
                    } else {
                        roadOffsetX = 15;
                    }
                    --slot;
                } else {
                    enemyData[slot][4] = (int) (trackStart + gridOffset);
                    enemyData[slot][5] = (int) gridOffset;
                    enemyData[slot][0] = lastTrack;
                    enemyData[slot][1] = RaceState.segmentStep;
                    if (innerRow == 1) {
                        enemyData[slot][9] = 12;
                    } else {
                        enemyData[slot][9] = 13;
                    }

                    enemyData[slot][2] = 0;
                }

                innerRow = innerRow == 0 ? 1 : 0;
                gridOffset -= 9005L;
            }
        }

        // When gridSlot is past every enemy, or cars are frozen, the player takes the spot after
        // the last car.
        if (gridSlot != 100) {
            RaceState.segmentProgress = gridOffset;
            RaceState.segmentIndex = lastTrack;
            RaceState.totalDistance = trackStart + gridOffset;
            if (frozen) {
                roadOffsetX = 50;
            } else if (innerRow == 1) {
                roadOffsetX = 90;
            } else {
                roadOffsetX = 15;
            }
        }

        crashed = false;
        scraping = false;
    }

    public static byte buildScoreTable(long time) {
        String[] freeNames = new String[pilotNames.length];
        byte row = 0;

        while (row < pilotNames.length) {
            freeNames[row] = pilotNames[row];
            ++row;
        }

        int[] defaultTimes = {
                68000, 90531, 72239, 67499, 78849, 58423, 55607, 55572, 57834, 62472, 64981, 63880, 54418, 75715, 66828, 73749
        };
        long rivalTime = 0L;
        long baseTime;
        byte rank = 9;
        int pending = 0;
        // No time means rank 9 and the score table is left untouched.
        if (time == 0L) {
            return rank;
        }

        pending = 1;
        GameEngine.loadOrSaveScores(false, RaceState.currentTrack + 1);
        // 999999 marks an empty first entry, and the per-track default time is used instead.
        if (GameEngine.lapTimes[0] != 999999L) {
            baseTime = GameEngine.lapTimes[0];
        } else {
            baseTime = defaultTimes[RaceState.currentTrack];
        }

        GameEngine.lapTimes = new long[rank];
        GameEngine.playerNames = new String[rank];
        // Rival times start within ±499 of the base and rise by 0..499 for each row. The player
        // enters at the first row whose rival time is slower.
        rivalTime = baseTime + (random.nextInt() % 500);

        for (row = 0; row < 9; ++row) {
            if (rivalTime > time && pending != 0) {
                rank = (byte) (row + 1);
                GameEngine.lapTimes[row] = (int) time;
                pending = 0;
                GameEngine.playerNames[row] = GameEngine.playerName;
            } else {
                GameEngine.lapTimes[row] = rivalTime;
                int gap = random.nextInt() % 500;
                if (gap < 0) {
                    gap = -gap;
                }

                rivalTime += gap;

                // try a few random names, then fall back to the first free one
                byte tries = 0;
                // Up to four random name picks, then the first unused name. Eight names for the
                // eight rival rows means none repeats.
                do {
                    int pick = random.nextInt() % 8;
                    if (pick < 0) {
                        pick = -pick;
                    }

                    if (freeNames[pick] != null) {
                        GameEngine.playerNames[row] = freeNames[pick];
                        freeNames[pick] = null;
                        tries = 100;
                    } else {
                        ++tries;
                    }
                } while (tries < 4);

                if (tries != 100) {
                    for (byte fallback = 0; fallback < 8; fallback++) {
                        if (freeNames[fallback] != null) {
                            GameEngine.playerNames[row] = freeNames[fallback];
                            freeNames[fallback] = null;
                            // Setting the byte to 100 ends the search after one assignment.
                            fallback = 100;
                        }
                    }
                }
            }
        }

        if (pending != 0) {
            // If the player failed to place, the last row shows the player, with 999999 stored as
            // -1.
            if (time == 999999L) {
                time = -1L;
            }

            GameEngine.lapTimes[8] = (int) time;
            GameEngine.playerNames[8] = GameEngine.playerName;
        }

        return rank;
    }
}
