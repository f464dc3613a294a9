/*
 * Drives the game by key presses to check a circuit's record table. It first stores one 61234 ms
 * lap with insertScore and saves it to record 4. It then opens that circuit from the Records menu
 * and checks the six-name table and the time format. Next it opens an empty circuit whose table
 * starts at 999999 with hasRecords false. Finally it reaches the same seeded table through Grand
 * Prix best times. awaitTable is the shared checkpoint after each table is opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Circuit records from the Records menu and from Grand Prix best times. */
public class RecordsTest extends Phone {

    /** Starts the game in a zone half an hour off the hour. */
    @BeforeClass
    public static void boot() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Phone.boot();
    }

    /**
     * Blocks until the final-result flag is raised, then compares only slot 0, which holds the
     * fastest time because tables keep the smallest time first.
     */
    static void awaitTable(long first) throws Exception {
        Phone.waitFor(() -> Phone.flag("isFinalResult"));
        assertEquals(first, ((long[]) Phone.get("GameEngine", "lapTimes"))[0]);
    }

    @Test
    public void aCircuitShowsItsSixBestLaps() throws Exception {
        Phone.call("GameEngine", "insertScore", 61234L, (byte) 3, "Ann  "); // SanMarino
        // The insert only changes the table held in memory; saving it as record 4 is what lets the
        // menu reload it afterwards.
        Phone.call("GameEngine", "loadOrSaveScores", true, 4);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // Records, circuit records
        assertTrue(Phone.flag("selectingTrack"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        awaitTable(61234L);
        // 61234 ms is 61 s and 234 ms, which formats as one minute, one second and 234 ms.
        assertEquals("1:01.234", Phone.call("GameEngine", "formatTime", 61234L));
        assertEquals(6, ((String[]) Phone.get("GameEngine", "playerNames")).length);
        assertEquals("Ann  ", ((String[]) Phone.get("GameEngine", "playerNames"))[0]);
        // Waits before reading the current screen's hasRecords, so the check does not run before
        // the screen has taken its value.
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get(Phone.get("Game", "screen"), "hasRecords"));
        Phone.key(Phone.SOFT_RIGHT);
        // The right soft key leaves the table, so the final-result flag must drop before the next
        // table can be awaited.
        assertFalse(Phone.flag("isFinalResult"));

        Phone.keys(Phone.FIRE, Phone.FIRE); // an empty circuit shows text 40
        awaitTable(999999L);
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get(Phone.get("Game", "screen"), "hasRecords"));
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);

        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Grand Prix, SanMarino
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // best times
        awaitTable(61234L);
    }
}
