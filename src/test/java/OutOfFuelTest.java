import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Out of fuel: the car explodes and the result shows "Out". */
public class OutOfFuelTest extends Phone {

    @Test
    public void outOfFuelExplodesAndEndsTheRace() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Grand Prix, Australia, Race
        Phone.awaitLightsOut();
        Phone.set("GameEngine", "fuel", -1);
        Phone.waitFor(() -> Phone.flag("inMenu") && Phone.flag("isRace"));
        assertEquals((byte) 11, Phone.get("EnemyManager", "playerPlace"));
        assertEquals("Place: Out", Phone.call("GameEngine", "getText", 45));
    }
}
