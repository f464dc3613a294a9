/*
 * Starts a Grand Prix race in Australia without qualifying, so the player starts ninth behind all
 * eight rivals. After driving off, the test pauses and counts the rivals ahead by lap (field 6)
 * and distance (field 4), leaving out those with behaviour 11. Three line crossings that jump past
 * the rivals then finish first, show the podium picture and end with the result text "Place: 1".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Race: eight rivals, the position figure, the finish, the podium and the result. */
public class RaceTest extends Phone {

    @Test
    public void raceAgainstRivalsEndsOnThePodiumAndTheResult() throws Exception {
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Grand Prix, Australia, Race
        Phone.waitFor(() -> !Phone.flag("inMenu"));
        assertEquals("from the back without qualifying", (byte) 9, Phone.get("EnemyManager", "playerPlace"));
        int[][] rivals = (int[][]) Phone.get("EnemyManager", "enemyData");
        long start = (Long) Phone.get("RaceState", "totalDistance");
        for (int[] rival : rivals) {
            assertTrue(rival[4] > start);
        }
        Phone.awaitLightsOut();
        Phone.hold(Phone.UP, 2000);
        boolean crossed = false;
        for (int[] rival : rivals) {
            // After two seconds at least one rival must have a positive field 2 and be on lap 1.
            crossed |= rival[2] > 0 && rival[6] == 1;
        }
        assertTrue("rivals drive off over the line", crossed);
        Phone.key(Phone.SOFT_LEFT); // pause, so the order holds still
        byte expected = 1;
        byte lap = (Byte) Phone.get("RaceState", "lapCount");
        long me = (Long) Phone.get("RaceState", "totalDistance");
        // A rival counts as ahead if it is on a later lap, or on the same lap and further along.
        for (int[] rival : rivals) { // a crashed rival (behaviour 11) is out and not counted
            if (rival[9] != 11 && (rival[6] > lap || rival[6] == lap && rival[4] > me)) {
                expected++;
            }
        }
        assertEquals(expected, Phone.get("EnemyManager", "playerPlace"));
        Phone.key(Phone.SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            // crossLine also puts the car past every rival, so each crossing keeps the player
            // leading, and three are enough to finish.
            Phone.crossLine();
        }
        Phone.waitFor(() -> Phone.flag("raceFinished"));
        assertEquals((byte) 1, Phone.get("EnemyManager", "playerPlace"));
        // showLogo with an intro image loaded marks the podium picture, which comes before the
        // result menu.
        Phone.waitFor(() -> Phone.flag("showLogo") && Phone.get("GameEngine", "introImage") != null); // podium picture
        Phone.waitFor(() -> Phone.flag("inMenu") && !Phone.flag("showLogo") && Phone.flag("isRace"));
        assertEquals("Place: 1", Phone.call("GameEngine", "getText", 45));
    }
}
