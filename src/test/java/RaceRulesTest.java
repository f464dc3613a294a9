/*
 * Calls the game's static routines directly, without the menus. It checks circuit data from
 * loadSegments, grid spacing from startRace and placeOnGrid, hit detection in checkHit and the
 * ranking in buildScoreTable. It also checks lap timing by driving single update frames by hand.
 * Every test sets the track and frozen fields it needs first, because all tests share one running
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the race jobs rest on: circuit files, the grid, hits, the qualifying table and laps. */
public class RaceRulesTest extends Phone {

    static Object race(String field) throws Exception {
        return Phone.get("RaceState", field);
    }

    @Test
    public void everyCircuitLoadsAsAClosedDrivableLap() throws Exception {
        // Circuits are numbered 0 to 15, and 16 must not load.
        for (byte n = 0; n < 16; n++) {
            Phone.call("RaceState", "loadSegments", n);
            byte[][] segments = (byte[][]) race("segments");
            int[] lengths = (int[]) race("segmentLengths");
            long lap = 0;
            for (int i = 0; i < segments.length; i++) {
                // Each segment row is a bend value within -16..16, then a count n of at least 1,
                // then 2n bytes each in 0..31.
                assertTrue(segments[i][1] >= 1);
                assertEquals(segments[i].length, 2 + 2 * segments[i][1]);
                assertTrue(Math.abs(segments[i][0]) <= 16);
                for (int j = 2; j < segments[i].length; j++) {
                    assertTrue(segments[i][j] >= 0 && segments[i][j] < 32);
                }
                // Segment lengths are whole hundreds.
                assertEquals(0, lengths[i] % 100);
                lap += lengths[i];
            }
            // The grid needs 15000 before the end plus eight gaps of 9005, which is 87040, all on
            // the last segment, as gridPutsThePlayerOnTheQualifiedSlot lays it out.
            assertTrue("grid fits on the last segment", lengths[segments.length - 1] > 15000 + 8 * 9005);
            // Distance over throttle gives milliseconds. For example, a lap of 6,000,000 at 87
            // takes 68965 ms, inside the allowed 50 to 95 seconds.
            long fullSpeed = lap / 87; // ms at throttle 87
            assertTrue("circuit " + n + " lap " + fullSpeed, fullSpeed > 50000 && fullSpeed < 95000);
        }
        Phone.call("RaceState", "loadSegments", (byte) 16);
        assertNull("no such circuit", race("segments"));
    }

    @Test
    public void everyPieceSplitsEvenlySoARivalsPairStaysInIt() throws Exception {
        for (byte n = 0; n < 16; n++) {
            Phone.call("RaceState", "loadSegments", n);
            byte[][] segments = (byte[][]) race("segments");
            int[] lengths = (int[]) race("segmentLengths");
            for (int i = 0; i < segments.length; i++) {
                // Each length divides evenly by its pair count. For example, 30000 with 3 pairs
                // gives 10000 per pair.
                assertEquals("circuit " + n + " piece " + i, 0, lengths[i] % segments[i][1]);
            }
        }
    }

    @Test
    public void gridPutsThePlayerOnTheQualifiedSlot() throws Exception {
        Phone.set("RaceState", "currentTrack", (byte) 4);
        Phone.call("RaceState", "startRace");
        int[] lengths = (int[]) race("segmentLengths");
        int last = lengths.length - 1;
        // lineAt is where the last segment starts, and the grid is measured back from that
        // segment's end.
        long lineAt = (Long) race("totalLength") - lengths[last];
        Phone.set("EnemyManager", "frozen", false);
        // With slot 3, rivals 0 and 1 take spots 1 and 2 and the player takes spot 3. Rivals 2 to
        // 7 fill spots 4 to 9, each 9005 further back.
        Phone.call("EnemyManager", "placeOnGrid", 3);
        int[][] rivals = (int[][]) Phone.get("EnemyManager", "enemyData");
        long spot = lineAt + lengths[last] - 15000;
        assertEquals(spot, rivals[0][4]);
        assertEquals(spot - 9005, rivals[1][4]);
        assertEquals(spot - 2 * 9005, race("totalDistance"));
        assertEquals(spot - 3 * 9005, rivals[2][4]);
        assertEquals(spot - 8 * 9005, rivals[7][4]);
        // The player's lateral start is 90 when racing rivals, and 50 when alone, as checked
        // below.
        assertEquals(90, Phone.get("EnemyManager", "roadOffsetX"));
        assertEquals((byte) 3, Phone.get("EnemyManager", "playerPlace"));

        Phone.call("EnemyManager", "placeOnGrid", 9);
        assertEquals("behind every rival", spot - 8 * 9005, race("totalDistance"));
        Phone.set("EnemyManager", "frozen", true);
        // When frozen the slot is ignored and the player takes the first spot.
        Phone.call("EnemyManager", "placeOnGrid", 0);
        assertEquals("alone at the first spot", spot, race("totalDistance"));
        assertEquals(50, Phone.get("EnemyManager", "roadOffsetX"));
    }

    @Test
    public void hitsCountOnlyRivalsJustAheadInTheCarsLane() throws Exception {
        Phone.set("RaceState", "currentTrack", (byte) 0);
        Phone.call("RaceState", "startRace");
        Phone.set("EnemyManager", "frozen", false);
        Phone.call("EnemyManager", "placeOnGrid", 9);
        int[][] rivals = (int[][]) Phone.get("EnemyManager", "enemyData");
        long me = (Long) race("totalDistance");
        // All rivals are moved 50000 ahead in lane 60, so only rival 5, put 3000 ahead below, is
        // within reach.
        for (int[] rival : rivals) {
            rival[4] = (int) me + 50000;
            rival[10] = 60;
        }
        rivals[5][4] = (int) me + 3000;
        Phone.set("RaceState", "throttle", 40);
        // checkHit returns the gap to a rival inside the given reach and lane. Here that is 3000
        // within 5000, and the hit takes throttle from 40 to 35 and sets rival 5's field 8 to 1
        // for sparks.
        assertEquals(3000L, Phone.call("EnemyManager", "checkHit", 5000L));
        assertEquals(35, race("throttle"));
        assertEquals("sparks", 1, rivals[5][8]);
        // A reach of 2000 falls short of the 3000 gap, so no hit.
        assertEquals("beyond reach", 0L, Phone.call("EnemyManager", "checkHit", 2000L));
        rivals[5][10] = 150;
        assertEquals("other lane", 0L, Phone.call("EnemyManager", "checkHit", 5000L));
        rivals[5][10] = 60;
        Phone.set("EnemyManager", "frozen", true);
        assertEquals("no rivals when alone", 0L, Phone.call("EnemyManager", "checkHit", 5000L));
    }

    @Test
    public void qualifyingTableRanksThePlayerAmongTheRivals() throws Exception {
        Phone.set("RaceState", "currentTrack", (byte) 2);
        // A time of 0 counts as no lap and leaves the player in the ninth and last row.
        assertEquals("no time leaves the grid at the back", (byte) 9, Phone.call("EnemyManager", "buildScoreTable", 0L));
        assertEquals((byte) 1, Phone.call("EnemyManager", "buildScoreTable", 1000L));
        long[] times = (long[]) Phone.get("GameEngine", "lapTimes");
        String[] names = (String[]) Phone.get("GameEngine", "playerNames");
        assertEquals(1000L, times[0]);
        assertSame(Phone.get("GameEngine", "playerName"), names[0]);
        // For circuit 2 the rivals' times cluster around 72239, with less than 500 between
        // neighbouring rows.
        assertTrue("rivals around the default time", Math.abs(times[1] - 72239) < 500);
        for (int row = 2; row < 9; row++) {
            assertTrue(times[row] >= times[row - 1] && times[row] - times[row - 1] < 500);
            for (int other = 1; other < row; other++) {
                assertFalse("names are not repeated", names[row].equals(names[other]));
            }
        }
        // 999999, the time left when no lap was completed, also puts the player last, and the
        // ninth row is then shown as -1.
        assertEquals((byte) 9, Phone.call("EnemyManager", "buildScoreTable", 999999L));
        times = (long[]) Phone.get("GameEngine", "lapTimes");
        assertEquals("not placed shows as empty", -1L, times[8]);
    }

    @Test
    public void lapsAreTimedFromTheFirstCrossingAndOnlyAFasterOneIsBest() throws Exception {
        Phone.keys(Phone.FIRE, Phone.FIRE); // Practice, Australia
        Phone.awaitLightsOut();
        // Pausing stops the game's own frames, so only cross() moves the car and each call is
        // exactly one crossing.
        Phone.key(Phone.SOFT_LEFT); // paused: from here on only this test moves the car
        Object track = Phone.get(Phone.get("Game", "screen"), "track");
        // The first crossing only starts timing, so best stays at 999999 and no lap info is shown.
        assertEquals(999999L, cross(track, 0));
        assertEquals((byte) 1, race("lapCount"));
        assertFalse(Phone.flag("showLapInfo"));
        long first = cross(track, 60000);
        // A few ms may pass between cross() reading the clock and update reading it, hence the
        // upper bound of 60100.
        assertTrue(first >= 60000 && first < 60100);
        assertTrue(Phone.flag("showLapInfo") && Phone.flag("showBestLap"));
        Phone.set("GameEngine", "showBestLap", false);
        assertEquals("a slower lap is not best", first, cross(track, 70000));
        // The best-lap label stays off after a slower lap, so it is set only by a new best.
        assertFalse(Phone.flag("showBestLap"));
        assertTrue(cross(track, 50000) < first);
        // Four crossings give lap count 4.
        assertEquals((byte) 4, race("lapCount"));
    }

    /** Runs one frame that carries the car over the line, the lap having started lapAgo ms ago. */
    static long cross(Object track, long lapAgo) throws Exception {
        // Puts the car 10 short of the line at throttle 87 with the last frame 100 ms ago. By the
        // rate used in everyCircuitLoadsAsAClosedDrivableLap, one update moves it well past the
        // line.
        int[] lengths = (int[]) race("segmentLengths");
        int last = (Integer) race("lastSegment");
        long now = System.currentTimeMillis();
        Phone.set("RaceState", "segmentIndex", last);
        Phone.set("RaceState", "segmentProgress", (long) lengths[last] - 10);
        Phone.set("RaceState", "throttle", 87);
        Phone.set("RaceState", "lastFrameTime", now - 100);
        // lapStartTime is set lapAgo back, so the lap just completed measures about lapAgo.
        Phone.set("RaceState", "lapStartTime", now - lapAgo);
        track.getClass().getMethod("update").invoke(track);
        return (Long) race("bestLapTime");
    }
}
