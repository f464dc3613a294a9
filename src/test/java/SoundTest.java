/*
 * Checks the sound engine. There are five MIDI data arrays, each starting with the MThd header,
 * and the player is started on index 3 in the menus. Turning sound off in Options moves the player
 * out of STARTED, and turning it back on restarts it. In a Practice race, the start lights switch
 * to index 0 and driving into the barrier switches to index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound: players built from the five MIDI files, theme in the menus, beep and crash in a race. */
public class SoundTest extends Phone {

    @Test
    public void musicFollowsTheGameAndTheSoundOption() throws Exception {
        byte[][] midi = (byte[][]) engine("midiData");
        assertEquals(5, midi.length);
        for (byte[] file : midi) {
            // MThd is the header chunk every standard MIDI file opens with.
            assertEquals("MThd", new String(file, 0, 4, "US-ASCII"));
        }
        assertEquals("theme in the menus", 3, engine("currentMidiIndex"));
        assertEquals(Player.STARTED, ((Player) engine("midiPlayer")).getState());

        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // Options, sound off
        assertFalse((Boolean) engine("soundOn"));
        // Only leaving STARTED is required; whether the player is stopped or closed is not pinned
        // down.
        assertNotEquals(Player.STARTED, ((Player) engine("midiPlayer")).getState());
        Phone.key(Phone.FIRE);
        assertEquals(Player.STARTED, ((Player) engine("midiPlayer")).getState());
        Phone.keys(Phone.SOFT_RIGHT, Phone.FIRE, Phone.FIRE); // back, Practice, Australia

        Phone.awaitLightsOut();
        assertEquals("beep at the start lights", 0, engine("currentMidiIndex"));
        // Pushing the road offset far to one side while throttle is applied sends the car into the
        // barrier. The test then waits for the crash sound instead of asserting at once.
        Phone.set("EnemyManager", "roadOffsetX", 195);
        Phone.set("RaceState", "throttle", 60);
        Phone.waitFor(() -> (Integer) engine("currentMidiIndex") == 1); // crash on the barrier
    }
}
