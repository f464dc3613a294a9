/*
 * Tests the score tables through GameEngine's insertScore and loadOrSaveScores, reading what was
 * stored back with Phone.record. The first test feeds times into one table and checks the returned
 * rank, the final order and the rejection of slow or empty times. The second writes tables while
 * difficulty is set to 33, checks which record id each save landed in and its byte size, and then
 * loads them back under difficulty 33 and 23.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

/** The score tables: ranking, the record layouts and the hard difficulty's own records. */
public class ScoreRulesTest extends Phone {

    /**
     * Ranks the time in circuit 7's table and saves it to record 8 straight away, so each call
     * starts from the table the previous call left.
     */
    static byte insert(long time, String name) throws Exception {
        byte rank = (Byte) Phone.call("GameEngine", "insertScore", time, (byte) 7, name);
        Phone.call("GameEngine", "loadOrSaveScores", true, 8);
        return rank;
    }

    @Test
    public void insertScoreRanksSmallerFirstAndShiftsTheRestDown() throws Exception {
        assertEquals(0, insert(60000, "B"));
        assertEquals(0, insert(50000, "A"));
        assertEquals(2, insert(70000, "D"));
        assertEquals(2, insert(65000, "C"));
        // Worked example: the table is A 50000, B 60000, C 65000, D 70000. T at 60000 is placed
        // after the equal B, so it takes index 2 rather than 1.
        assertEquals("a tie goes below", 2, insert(60000, "T"));
        assertEquals(5, insert(80000, "E"));
        // E filled slot 5, so the table held six entries. F at 75000 goes in above E at index 5,
        // and E falls off the end.
        assertEquals("a full table drops the slowest", 5, insert(75000, "F"));
        assertEquals("not ranked", -1, insert(90000, "G"));
        assertArrayEquals(new long[] {50000, 60000, 60000, 65000, 70000, 75000}, (long[]) Phone.get("GameEngine", "lapTimes"));
        assertArrayEquals(new String[] {"A", "B", "T", "C", "D", "F"}, (String[]) Phone.get("GameEngine", "playerNames"));
        // 999999 is the time an unfilled slot holds, so even an empty table 0 returns -1 for it.
        assertEquals("no lap is never ranked", (byte) -1, Phone.call("GameEngine", "insertScore", 999999L, (byte) 0, "H"));
    }

    @Test
    public void tablesKeepSixNamedOrSixteenPlainEntriesAndHardHasItsOwnRecords() throws Exception {
        long[] six = {1, 2, 3, 4, 5, 6};
        Phone.set("GameEngine", "lapTimes", six);
        Phone.set("GameEngine", "playerNames", new String[] {"a", "b", "c", "d", "e", "f"});
        // With difficulty 33, saving table 5 lands in record 21, 36 lands in 37 and 34 lands in
        // 35; the asserts below check each pair.
        Phone.set("EnemyManager", "difficulty", (byte) 33);
        Phone.call("GameEngine", "loadOrSaveScores", true, 5);
        long[] sixteen = new long[16];
        sixteen[15] = 4;
        Phone.set("GameEngine", "lapTimes", sixteen);
        Phone.call("GameEngine", "loadOrSaveScores", true, 36);
        Phone.set("GameEngine", "lapTimes", six);
        Phone.call("GameEngine", "loadOrSaveScores", true, 34);

        DataInputStream hard = Phone.record(21);
        assertEquals(1, hard.readLong());
        assertEquals("a", hard.readUTF());
        assertEquals("easy table untouched", 999999L, Phone.record(5).readLong());
        // A sixteen-entry table stores only the 16 longs, 8 bytes each, so 128 bytes with no
        // names.
        assertEquals(16 * 8, Phone.record(37).available());
        assertEquals(999999L, Phone.record(36).readLong());
        assertEquals(1, Phone.record(35).readLong());
        assertEquals(999999L, Phone.record(34).readLong());

        // Difficulty is still 33 here, so loading 36 reads record 37 and brings back the 4 in the
        // last slot.
        Phone.call("GameEngine", "loadOrSaveScores", false, 36);
        assertEquals(4, ((long[]) Phone.get("GameEngine", "lapTimes"))[15]);
        assertNull("no names in a sixteen-entry table", ((String[]) Phone.get("GameEngine", "playerNames"))[0]);
        Phone.set("EnemyManager", "difficulty", (byte) 23);
        Phone.call("GameEngine", "loadOrSaveScores", false, 5);
        // Under difficulty 23, record 5 still holds the table built with the store, whose names
        // are single spaces.
        assertEquals(" ", ((String[]) Phone.get("GameEngine", "playerNames"))[0]);
        assertFalse("the settings placeholder is no table", (Boolean) Phone.call("GameEngine", "loadOrSaveScores", false, 33));
        assertNull(Phone.get("GameEngine", "lapTimes"));
    }
}
