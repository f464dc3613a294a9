/*
 * Starts a practice race on Australia and checks driving by holding keys and setting race fields
 * directly. It checks throttle and braking, steering through roadOffsetX, the outward push of a
 * curve and scraping on the barrier, which costs fuel. It ends with two line crossings for the lap
 * display.
 */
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
        // Throttle is fixed here so the steering checks do not depend on how fast the car is still
        // gaining or losing speed.
        Phone.set("RaceState", "throttle", 60);
        int x = (Integer) Phone.get("EnemyManager", "roadOffsetX");
        Phone.hold(Phone.LEFT, 500);
        // Steering left raises roadOffsetX and steering right lowers it.
        assertTrue((Integer) Phone.get("EnemyManager", "roadOffsetX") > x);
        x = (Integer) Phone.get("EnemyManager", "roadOffsetX");
        Phone.hold(Phone.RIGHT, 500);
        assertTrue((Integer) Phone.get("EnemyManager", "roadOffsetX") < x);

        Phone.set("RaceState", "currentLean", 16); // a sharp right-hand curve pushes the car outward
        Phone.set("RaceState", "throttle", 80);
        x = (Integer) Phone.get("EnemyManager", "roadOffsetX");
        // The sleep only lets the game's frames run, which apply the push of the curve.
        Thread.sleep(500);
        assertTrue((Integer) Phone.get("EnemyManager", "roadOffsetX") > x);

        Phone.set("EnemyManager", "roadOffsetX", 195); // against the barrier
        Phone.set("RaceState", "throttle", 80);
        Thread.sleep(400);
        assertTrue((Boolean) Phone.get("EnemyManager", "scraping"));
        // 3000 is the full tank a pit stop refills, so any scrape shows up as fuel below it.
        assertTrue((Integer) Phone.get("GameEngine", "fuel") < 3000);

        // The first crossing only starts timing a lap, and the second completes one, so a best lap
        // exists to display.
        Phone.crossLine();
        Thread.sleep(300);
        Phone.crossLine();
        assertTrue("lap display", Phone.flag("showLapInfo"));
        assertTrue("best-lap label", Phone.flag("showBestLap"));
        // 999999 is the best time left while no lap has been completed, as RaceRulesTest shows.
        assertTrue((Long) Phone.get("RaceState", "bestLapTime") < 999999L);
    }
}
