import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Race result: multi-tap name entry, then the best lap goes into the circuit's records. */
public class ResultNameTest extends Phone {

    @Test
    public void theNamedBestLapIsSavedInTheCircuitTable() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Grand Prix, Malaysia, Race
        Phone.awaitLightsOut();
        for (int lap = 0; lap < 3; lap++) {
            Phone.crossLine();
        }
        Phone.waitFor(() -> Phone.flag("inMenu") && !Phone.flag("showLogo") && Phone.flag("isRace"));
        long best = (Long) Phone.get("RaceState", "bestLapTime");
        Phone.key('5');
        Phone.keys('2', '3', '4', '5', '6', '7'); // the fifth letter ends the entry
        assertFalse(Phone.flag("enteringName"));
        assertEquals("Adgjm", Phone.get("GameEngine", "playerName"));
        Phone.key('5'); // a new entry starts empty, with no letter left from the last key
        assertTrue(Phone.flag("enteringName"));
        Phone.keys('2', '2', '3'); // b at a player's pace, committed upper case by the next key
        assertEquals("B", Phone.get("GameEngine", "playerName"));
        // a pause commits the d
        Phone.waitFor(() -> "Bd".equals(Phone.get("GameEngine", "playerName")));
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("enteringName"));
        assertEquals("Bd  ", Phone.get("GameEngine", "playerName"));
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(Phone.get(Phone.get("Game", "screen"), "menuRaceModes"), Phone.get("GameEngine", "currentMenu"));
        DataInputStream table = Phone.record(2);
        assertEquals(best, table.readLong());
        assertEquals("Bd  ", table.readUTF());
        assertEquals(999999L, table.readLong());
    }
}
