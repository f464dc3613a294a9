import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options change sound, difficulty, laps and name, and are kept across a new start. */
public class OptionsTest extends Phone {

    @Test
    public void optionsAreSavedOnLeavingAndReadAtTheNextStart() throws Exception {
        assertEquals("a one-byte placeholder keeps the defaults", 1, Phone.record(33).available());
        assertEquals((byte) 23, Phone.get("EnemyManager", "difficulty"));
        assertEquals("Plyr ", engine("playerName"));
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Options
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertFalse((Boolean) engine("soundOn"));
        assertEquals((byte) 33, Phone.get("EnemyManager", "difficulty"));
        assertEquals((byte) 2, engine("soloLevel"));
        assertEquals((byte) 4, engine("raceLevel"));
        for (int i = 0; i < 17; i++) {
            Phone.tap(Phone.FIRE);
        }
        assertEquals("race laps wrap from 20 to 1", (byte) 1, engine("raceLevel"));
        Phone.keys(Phone.DOWN, Phone.FIRE); // name
        assertTrue(Phone.flag("enteringName"));
        // s after four presses of 7; four presses of 2 wrap to a; each new key commits the last letter
        Phone.tap('7', '7', '7', '7', '2', '2', '2', '2', '3', '4', '5', '6');
        assertEquals("Sadgj", engine("playerName"));
        assertFalse("five letters end the entry", Phone.flag("enteringName"));
        Phone.key(Phone.SOFT_RIGHT); // leaving saves

        Phone.restart();
        assertFalse((Boolean) engine("soundOn"));
        assertEquals((byte) 33, Phone.get("EnemyManager", "difficulty"));
        assertEquals((byte) 2, engine("soloLevel"));
        assertEquals((byte) 1, engine("raceLevel"));
        assertEquals("Sadgj", engine("playerName"));
    }
}
