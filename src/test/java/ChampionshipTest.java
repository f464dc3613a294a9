/*
 * Plays a championship through the menus and checks what the game stores for it. It starts with
 * record 36 holding sixteen -1 places, races circuit 0 by emptying the fuel and sees place 11
 * stored, then opens the results and points tables from the championship submenu. It then writes
 * fifteen places into record 36 so that only the last circuit is left, races it, and checks the
 * negated points in record 34 and the return to the main menu. raceOutOfFuel needs the track list
 * already open and locked on the circuit due.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Championship: sixteen races in order, results and points, and the final total. */
public class ChampionshipTest extends Phone {

    static Object menu(String name) throws Exception {
        return Phone.get(Phone.get("Game", "screen"), name);
    }

    /** From the locked track list: race the forced circuit and run out of fuel at once. */
    static void raceOutOfFuel(int track) throws Exception {
        // The game moves the selection to the circuit due on its own, so this waits for it before
        // the press below checks that the list will not move.
        Phone.waitFor(() -> (Byte) Phone.get("GameEngine", "selectedIndex") == track);
        Phone.key(Phone.DOWN);
        assertEquals("the track list is locked", (byte) track, Phone.get("GameEngine", "selectedIndex"));
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE); // the circuit, then Race
        Phone.awaitLightsOut();
        assertEquals((byte) track, Phone.get("RaceState", "currentTrack"));
        // A negative fuel ends the race at once, as OutOfFuelTest shows, without driving a lap.
        Phone.set("GameEngine", "fuel", -1);
        Phone.waitFor(() -> Phone.flag("inMenu") && Phone.flag("isRace"));
        // The right soft key leaves the result screen and returns to the locked track list.
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void aSeriesRunsThroughTheCircuitsAndEndsInThePointsTable() throws Exception {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Championship
        assertTrue(Phone.flag("isChampionship"));
        DataInputStream places = Phone.record(36);
        for (int i = 0; i < 16; i++) {
            assertEquals("unraced", -1L, places.readLong());
        }
        raceOutOfFuel(0);
        // 11 is the place the game gives a race ended out of fuel (OutOfFuelTest sees place 11
        // shown as "Out"), so circuit 0 is recorded as raced.
        assertEquals(11L, Phone.record(36).readLong());
        assertTrue(Phone.flag("selectingTrack"));
        // After circuit 0 the locked list moves on to circuit 1, the next one due.
        Phone.waitFor(() -> (Byte) Phone.get("GameEngine", "selectedIndex") == 1);
        Phone.key(Phone.SOFT_RIGHT);

        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // Championship again: continue or new
        assertSame(menu("menuChampionship"), Phone.get("GameEngine", "currentMenu"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // results
        assertTrue(Phone.flag("showResultsTable"));
        Phone.key(Phone.DOWN);
        // One DOWN scrolls the results list by 16.
        assertEquals(-16, Phone.get(Phone.get("Game", "screen"), "listScrollY"));
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE); // closes, then the points table
        assertTrue(Phone.flag("isFinalResult") && Phone.flag("showPoints"));
        Phone.key(Phone.SOFT_RIGHT);

        // Fifteen places filled in and -1 left only in the last entry, so continuing makes circuit
        // 15 the one due.
        long[] raced = {11, 1, 2, 3, 4, 5, 6, 7, 8, 1, 1, 1, 1, 1, 1, -1};
        Phone.set("GameEngine", "lapTimes", raced);
        // Writes this array to record 36 through the game's own routine, so the continue entry
        // reads it back as the state of the series.
        Phone.call("GameEngine", "loadOrSaveScores", true, 36);
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // continue
        raceOutOfFuel(15);
        assertTrue(Phone.flag("isFinalResult") && Phone.flag("showPoints"));
        // The total is checked in record 34, where it is kept negated.
        assertEquals("99 points, stored negated", -99L, Phone.record(34).readLong());
        Phone.key(Phone.FIRE);
        assertSame(Phone.get("GameEngine", "menuMain"), Phone.get("GameEngine", "currentMenu"));
        // Ending the series clears championship mode, so the next menu choice starts clean.
        assertFalse(Phone.flag("isChampionship"));
    }
}
