import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless mode with a memory record store,
 * and reaches its classes through the class loader MicroEmulator loaded them with. Test classes
 * extend it.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MIDlet game;

    /** Every test class boots MicroEmulator with the Game MIDlet once, in a JVM of its own. */
    @BeforeClass
    public static void boot() throws Exception {
        Headless.main(new String[] {"Game"});
        awaitMenu();
    }

    /** Starts the MIDlet again in the same emulator, so the record store is kept. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMenu();
    }

    private static void awaitMenu() throws Exception {
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("Game") && m != game;
        });
        game = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> (Boolean) get(get("Game", "screen"), "initialized"));
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    public static Object get(String type, String field) throws Exception {
        return field(type, field).get(type.equals("Game") ? game : null);
    }

    public static Object get(Object owner, String field) throws Exception {
        return field(owner.getClass().getName(), field).get(owner);
    }

    public static void set(String type, String field, Object value) throws Exception {
        field(type, field).set(null, value);
    }

    private static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a static method of the game's classes; arguments are matched by count. */
    public static Object call(String type, String method, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Presses and releases a key through the emulator's display, as the keypad does. */
    public static void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Holds a key down for the given time during a race. */
    public static void hold(int code, long millis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
    }

    /** Taps keys quickly one after another, faster than name entry's pause commits a letter. */
    public static void tap(int... codes) throws Exception {
        for (int c : codes) {
            display().keyPressed(c);
            display().keyReleased(c);
        }
        Thread.sleep(50);
    }

    public static void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a race has left the menus and its start lights have gone out. */
    public static void awaitLightsOut() throws Exception {
        waitFor(() -> !(Boolean) get("GameEngine", "inMenu"));
        waitFor(() -> !(Boolean) get("GameEngine", "countdownActive"));
    }

    /** Puts the car just before the end of the last segment, so the next frame starts a lap. */
    public static void crossLine() throws Exception {
        byte before = (Byte) get("RaceState", "lapCount");
        int last = (Integer) get("RaceState", "lastSegment");
        int[] lengths = (int[]) get("RaceState", "segmentLengths");
        set("RaceState", "throttle", 40);
        set("RaceState", "segmentIndex", last);
        set("RaceState", "segmentProgress", (long) lengths[last] - 200);
        set("RaceState", "totalDistance", (Long) get("RaceState", "totalLength") - 200); // past the rivals
        waitFor(() -> (Byte) get("RaceState", "lapCount") > before);
    }

    public static Object engine(String field) throws Exception {
        return get("GameEngine", field);
    }

    public static boolean flag(String field) throws Exception {
        return (Boolean) get("GameEngine", field);
    }

    public static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EveryThing", false);
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    public static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("EveryThing", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }
}
