import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Driving: throttle, brake, steering, the push of curves, barriers and lap display. */
public class DrivingTest extends Phone {

    @Test
    public void drivingAcceleratesBrakesSteersAndScrapes() throws Exception {
        Phone.keys(Phone.FIRE, Phone.FIRE); // Practice, Australia
        Phone.awaitLightsOut();
        Phone.hold(Phone.UP, 2500);
        int fast = (Integer) Phone.get("RaceState", "throttle");
        assertTrue(fast > 20);
        assertTrue("stripes move", (Byte) Phone.get("RaceState", "speedStep") > 0);
        Phone.hold(Phone.DOWN, 600);
        assertTrue((Integer) Phone.get("RaceState", "throttle") < fast);
        Phone.set("RaceState", "throttle", 60);
        int x = (Integer) Phone.get("EnemyManager", "shipX");
        Phone.hold(Phone.LEFT, 500);
        assertTrue((Integer) Phone.get("EnemyManager", "shipX") > x);
        x = (Integer) Phone.get("EnemyManager", "shipX");
        Phone.hold(Phone.RIGHT, 500);
        assertTrue((Integer) Phone.get("EnemyManager", "shipX") < x);

        Phone.set("RaceState", "currentLean", 16); // a sharp right-hand curve pushes the car outward
        Phone.set("RaceState", "throttle", 80);
        x = (Integer) Phone.get("EnemyManager", "shipX");
        Thread.sleep(500);
        assertTrue((Integer) Phone.get("EnemyManager", "shipX") > x);

        Phone.set("EnemyManager", "shipX", 195); // against the barrier
        Phone.set("RaceState", "throttle", 80);
        Thread.sleep(400);
        assertTrue((Boolean) Phone.get("EnemyManager", "boosting"));
        assertTrue((Integer) Phone.get("GameEngine", "fuel") < 3000);

        Phone.crossLine();
        Thread.sleep(300);
        Phone.crossLine();
        assertTrue("lap display", Phone.flag("showBonus"));
        assertTrue("best-lap label", Phone.flag("showIntroText"));
        assertTrue((Long) Phone.get("RaceState", "bestLapTime") < 999999L);
    }
}
