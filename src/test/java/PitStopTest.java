/*
 * Sets up a pit stop in practice. After two crossings the tank is set to 900, and the car is put
 * 40000 before the end of the lap at throttle 3, so it crawls into the window where canEnterPit is
 * set. Key 5 then enters the pit. The stop is timed by the wall clock and must end with a full
 * tank of 3000 and the car at throttle 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pit stop: entered near the end of a lap, it refills the fuel after 7 to 13 seconds. */
public class PitStopTest extends Phone {

    @Test
    public void pitStopRefillsTheFuel() throws Exception {
        Phone.keys(Phone.FIRE, Phone.FIRE); // Practice, Australia
        Phone.awaitLightsOut();
        Phone.crossLine();
        Phone.crossLine();
        int last = (Integer) Phone.get("RaceState", "lastSegment");
        int[] lengths = (int[]) Phone.get("RaceState", "segmentLengths");
        Phone.set("GameEngine", "fuel", 900);
        // A crawl of 3 keeps the car inside the pit window long enough for the wait and the key
        // press below.
        Phone.set("RaceState", "throttle", 3);
        Phone.set("RaceState", "segmentIndex", last);
        Phone.set("RaceState", "segmentProgress", (long) lengths[last] - 40000);
        Phone.set("RaceState", "totalDistance", (Long) Phone.get("RaceState", "totalLength") - 40000);
        Phone.waitFor(() -> Phone.flag("canEnterPit"));
        Phone.key('5');
        assertTrue(Phone.flag("inPitStop"));
        long entered = System.currentTimeMillis();
        Phone.waitFor(() -> !Phone.flag("inPitStop"), 20000);
        long stop = System.currentTimeMillis() - entered;
        // The upper bound is 14000 rather than 13000, to allow for the 50 ms polling and the key
        // press's own 300 ms.
        assertTrue("pit takes 7 to 13 s, took " + stop, stop > 7000 && stop < 14000);
        assertEquals(3000, Phone.get("GameEngine", "fuel"));
        assertEquals(0, Phone.get("RaceState", "throttle"));
    }
}
