/*
 * Starts practice on the second circuit, Malaysia. It checks that the rivals are frozen and that
 * four line crossings neither finish the session nor open a menu. The right soft key then returns
 * to the track list with Malaysia still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Practice: alone on the chosen circuit, laps never end it, the right soft key goes back. */
public class PracticeTest extends Phone {

    @Test
    public void practiceIsAloneAndEndlessUntilTheRightSoftKey() throws Exception {
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE); // Practice, Malaysia
        Phone.awaitLightsOut();
        assertTrue(Phone.flag("isPractice"));
        assertTrue((Boolean) Phone.get("EnemyManager", "frozen"));
        assertEquals((byte) 1, Phone.get("RaceState", "currentTrack"));
        // Throttle is checked after a held key to show the car drives while the rivals stay
        // frozen.
        Phone.hold(Phone.UP, 1500);
        assertTrue((Integer) Phone.get("RaceState", "throttle") > 0);
        for (int lap = 0; lap < 4; lap++) {
            Phone.crossLine();
        }
        assertFalse("laps never end practice", Phone.flag("raceFinished"));
        assertFalse(Phone.flag("inMenu"));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.flag("inMenu"));
        assertTrue(Phone.flag("selectingTrack"));
        assertEquals((byte) 1, Phone.get("GameEngine", "selectedIndex"));
    }
}
