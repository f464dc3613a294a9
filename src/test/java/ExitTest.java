/*
 * Quits from the main menu with the right soft key, then checks that the music player has stopped
 * and that record 33 holds the settings. The record is read in order: a boolean, the difficulty
 * byte 23, two more bytes and the name as UTF.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Back on the main menu quits: the sound stops, the settings are saved, the MIDlet is destroyed. */
public class ExitTest extends Phone {

    @Test
    public void backOnTheMainMenuQuits() throws Exception {
        // The player is taken before quitting, because afterwards the game's screen is gone.
        Player music = (Player) Phone.get("GameEngine", "midiPlayer");
        // A name other than the default "Plyr " proves the saved string comes from this run.
        Phone.set("GameEngine", "playerName", "Quit ");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.game);
        assertNull(Phone.get("Game", "screen"));
        assertNotSame(Player.STARTED, music.getState());
        DataInputStream settings = Phone.record(33);
        // The fields that are not checked are still read so that each later read lands on its own
        // field.
        settings.readBoolean();
        assertEquals(23, settings.readByte());
        settings.readByte();
        settings.readByte();
        assertEquals("Quit ", settings.readUTF());
    }
}
