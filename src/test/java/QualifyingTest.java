/*
 * Qualifies in Australia over the two set laps, with the rivals frozen. When the finish is
 * flagged, bestLapTime is set to 68900 before the game builds its table, so the player's row holds
 * that time. The table has nine rows sorted by time, and gridSlot is the player's row counted from
 * 1. Two FIRE presses start the race with the rivals running and the player placed at that slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Qualifying: alone for the set laps, then the table whose row is the grid slot. */
public class QualifyingTest extends Phone {

    @Test
    public void qualifyingTableGivesTheGridSlot() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE); // Grand Prix, Australia, Qualifying
        Phone.awaitLightsOut();
        assertTrue((Boolean) Phone.get("EnemyManager", "frozen"));
        assertEquals((byte) 2, Phone.get("GameEngine", "totalLaps"));
        Phone.crossLine();
        Phone.crossLine();
        Phone.waitFor(() -> Phone.flag("raceFinished"));
        // This must land between raceFinished and the table appearing, which is when the game
        // reads the best lap.
        Phone.set("RaceState", "bestLapTime", 68900L); // as if the lap had been driven at full speed
        Phone.waitFor(() -> Phone.flag("inMenu") && Phone.flag("isQualifying"));
        long[] times = (long[]) Phone.get("GameEngine", "lapTimes");
        String[] names = (String[]) Phone.get("GameEngine", "playerNames");
        int slot = (Byte) Phone.get("GameEngine", "gridSlot");
        assertEquals(9, times.length);
        // gridSlot counts from 1, so slot 1 is index 0.
        assertEquals(68900L, times[slot - 1]);
        assertSame(Phone.get("GameEngine", "playerName"), names[slot - 1]);
        for (int row = 1; row < 9; row++) {
            assertTrue(times[row - 1] <= times[row]);
            assertNotNull(names[row]);
        }
        // FIRE closes the table with "Race" already selected (index 1), so the next FIRE starts
        // it.
        Phone.key(Phone.FIRE); // closes the table on "Race"
        assertEquals((byte) 1, Phone.get("GameEngine", "selectedIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> !Phone.flag("inMenu"));
        assertFalse((Boolean) Phone.get("EnemyManager", "frozen"));
        assertEquals((byte) slot, Phone.get("EnemyManager", "playerPlace"));
    }
}
