/*
 * Starts a practice race and checks that the left soft key pauses and resumes it, with
 * RaceState.now frozen while paused. The star key first hides the map and then shows it again. An
 * emulator pauseApp pauses the game, and after startApp the race stays paused until the left soft
 * key. The right soft key then leaves to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause, the hidden car, the phone hiding the game, and leaving a race. */
public class PauseTest extends Phone {

    /**
     * The star key's code is its character value.
     */
    static final int KEY_STAR = '*';

    @Test
    public void pauseHideAndLeave() throws Exception {
        Phone.keys(Phone.FIRE, Phone.FIRE); // Practice, Australia
        Phone.awaitLightsOut();
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.flag("paused"));
        long now = (Long) Phone.get("RaceState", "now");
        Thread.sleep(400);
        assertEquals("the race stands still", now, Phone.get("RaceState", "now"));
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("paused"));
        Phone.key(KEY_STAR);
        assertFalse((Boolean) Phone.get(Phone.get("Game", "screen"), "showMap"));
        Phone.key(KEY_STAR);
        assertTrue((Boolean) Phone.get(Phone.get("Game", "screen"), "showMap"));

        // Calls the MIDlet's pauseApp and startApp as the phone does when another screen covers
        // the game.
        org.microemu.MIDletBridge.getMIDletAccess(Phone.game).pauseApp();
        assertTrue(Phone.flag("paused"));
        org.microemu.MIDletBridge.getMIDletAccess(Phone.game).startApp();
        Thread.sleep(500); // MicroEmulator shows the canvas again, then hides the old one
        // The game comes back still paused, so this key resumes it.
        Phone.key(Phone.SOFT_LEFT);
        long resumed = (Long) Phone.get("RaceState", "now");
        Phone.waitFor(() -> (Long) Phone.get("RaceState", "now") > resumed);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.flag("inMenu"));
    }
}
