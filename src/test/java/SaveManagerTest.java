/*
 * Round-trips the static SaveManager on its own store. Opened with true, it is given 16 records if
 * isEmpty(0) reports it empty, then a byte, ints, shorts and raw bytes are written to records 1,
 * 10, 11 and 15. Opened again with false, each record must read back as written, readInt(10) must
 * give the first int, and record 13, never written, must read as null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaveManagerTest {
    @Test
    public void recordsWrittenAreReadBack() throws Exception {
        GameHarness.game();
        SaveManager.open("savetest", true);
        if (SaveManager.isEmpty(0)) {
            SaveManager.createRecords(16);
        }
        SaveManager.write((byte) 1, 1);
        SaveManager.write(new int[]{7, -3, 999999}, 10);
        SaveManager.write(new short[]{0, 1, 2}, 11);
        SaveManager.write(new byte[]{5, 6}, 15);
        SaveManager.close();
        SaveManager.open("savetest", false);
        assertEquals(1, SaveManager.readByte(1));
        assertArrayEquals(new int[]{7, -3, 999999}, SaveManager.readInts(10, 3));
        assertArrayEquals(new short[]{0, 1, 2}, SaveManager.readShorts(11, 3));
        assertArrayEquals(new byte[]{5, 6}, SaveManager.readData(15));
        assertEquals(7, SaveManager.readInt(10));
        assertNull("an empty record reads as nothing", SaveManager.readInts(13, 2));
        SaveManager.close();
    }
}
