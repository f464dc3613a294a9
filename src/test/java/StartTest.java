/*
 * Tests start-up under MicroEmulator. The first test checks that the store holds 37 records, the
 * 60 texts have loaded and the main menu is current. It also checks that up and down move and wrap
 * the selection, and that Records opens and the right soft key returns to the main menu. The
 * second test leaves a store with only five one-byte records and restarts. It then checks that the
 * store is rebuilt to 37 records with the right sizes at fixed ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The game starts in MicroEmulator, fills its record store and answers in the main menu. */
public class StartTest extends Phone {

    @Test
    public void logoPhaseFillsTheStoreAndTheMainMenuAnswers() throws Exception {
        assertEquals(37, Phone.records());
        Object[] strings = (Object[]) Phone.get("GameEngine", "strings");
        assertEquals(60, strings.length);
        assertEquals("Practice", Phone.call("GameEngine", "getText", 16));
        Object main = Phone.get("GameEngine", "menuMain");
        assertSame(main, Phone.get("GameEngine", "currentMenu"));

        Phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals((byte) 2, Phone.get("GameEngine", "selectedIndex"));
        Phone.key(Phone.UP);
        assertEquals((byte) 1, Phone.get("GameEngine", "selectedIndex"));
        Phone.keys(Phone.UP, Phone.UP);
        // From index 1, two presses go to 0 and then wrap to 6, so the main menu has seven
        // entries, 0 to 6.
        assertEquals("up wraps to the last entry", (byte) 6, Phone.get("GameEngine", "selectedIndex"));

        // Three more presses go from 6 to 3, the Records entry.
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // Records
        assertSame(Phone.get(Phone.get("Game", "screen"), "menuRecords"), Phone.get("GameEngine", "currentMenu"));
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(main, Phone.get("GameEngine", "currentMenu"));
        assertTrue((Boolean) Phone.get("GameEngine", "inMenu"));
    }

    @Test
    public void aStoreLeftHalfBuiltIsBuiltAgainWithEachRecordAtItsId() throws Exception {
        // Five one-byte records stand for a store that was interrupted while it was being built,
        // so the restart must detect the wrong count and rebuild.
        RecordStore.deleteRecordStore("EveryThing");
        RecordStore store = RecordStore.openRecordStore("EveryThing", true);
        for (int i = 0; i < 5; i++) {
            store.addRecord(new byte[1], 0, 1);
        }
        store.closeRecordStore();
        Phone.restart();
        assertEquals(37, Phone.records());
        // Six longs make 48 bytes. Six one-space names written as UTF take 3 bytes each, adding
        // 18, for 66 in total.
        assertEquals("a six-lap table", 66, Phone.record(1).available());
        assertEquals("the settings", 1, Phone.record(33).available());
        assertEquals("the sixteen-entry table", 128, Phone.record(37).available());
    }
}
