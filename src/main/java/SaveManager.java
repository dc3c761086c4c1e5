/*
 * Keeps one MIDP record store in a static field shared by every method, so open must run before
 * any other call and close sets the field back to null. Writers turn a byte, int[] or short[] into
 * bytes with DataOutputStream and replace a whole record through setRecord. Readers fetch a record
 * with getRecord and decode the same layout with DataInputStream. A missing, short or unreadable
 * record reads as 0 or null, not as an exception. createRecords adds the empty records that
 * setRecord later fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save file: one record store whose records are numbered from 1. Numbers are stored
 * big-endian, an int in 4 bytes and a short in 2. Errors are printed and leave the store as it was.
 */
public final class SaveManager {
    static RecordStore store;
    static byte[] buffer;

    static void open(String name, boolean create) {
        try {
            store = RecordStore.openRecordStore(name, create);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

    /**
     * True when the store holds count records or fewer, and also when the count cannot be read;
     * with count 3 and three records it answers true.
     */
    static boolean isEmpty(int count) {
        try {
            return store.getNumRecords() <= count;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Each addRecord appends an empty record; in an empty store record ids begin at 1, so after
     * count additions ids 1..count exist for write to replace.
     */
    static void createRecords(int count) {
        try {
            for (int i = 0; i < count; i++) {
                store.addRecord(null, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setRecord replaces the whole record, so id must already exist; if it fails the error is
     * printed and the old bytes stay.
     */
    static void write(byte[] data, int id) {
        try {
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void write(byte value, int id) {
        write(new byte[]{value}, id);
    }

    /**
     * Each int becomes 4 big-endian bytes: {1, 256} is stored as 00 00 00 01 00 00 01 00.
     */
    static void write(int[] data, int id) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            for (int i = 0; i < data.length; i++) {
                out.writeInt(data[i]);
            }
        } catch (Exception e) {
        }
        write(stream.toByteArray(), id);
    }

    /**
     * Each short becomes 2 big-endian bytes, so -1 is stored as FF FF and {1, 2} as 00 01 00 02.
     */
    static void write(short[] data, int id) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            for (int i = 0; i < data.length; i++) {
                out.writeShort(data[i]);
            }
        } catch (Exception e) {
        }
        write(stream.toByteArray(), id);
    }

    /**
     * The record's bytes, or null where the record is empty or cannot be read.
     */
    static byte[] readData(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    static byte readByte(int id) {
        byte[] data = readData(id);
        // A missing or zero-length record reads as 0, the same as a stored 0.
        return data == null || data.length == 0 ? 0 : data[0];
    }

    static int readInt(int id) {
        int[] data = readInts(id, 1);
        // A record shorter than 4 bytes gives 0, so a missing value and a stored 0 cannot be told
        // apart.
        return data == null ? 0 : data[0];
    }

    static int[] readInts(int id, int count) {
        byte[] data = readData(id);
        // count << 2 is 4 bytes per int; a shorter record gives null rather than a partial array,
        // and bytes past count ints are ignored.
        if (data == null || data.length < count << 2) {
            return null;
        }
        int[] values = new int[count];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < count; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Weapon records are packed by hand in the same big-endian layout as write(int[], int).
     */
    static int[] readPackedInts(int id, int count) {
        // Reads exactly as readInts does, so such records must use 4 bytes per int in the same
        // order.
        return readInts(id, count);
    }

    static short[] readShorts(int id, int count) {
        byte[] data = readData(id);
        // count << 1 is 2 bytes per short, so three shorts need at least 6 bytes.
        if (data == null || data.length < count << 1) {
            return null;
        }
        short[] values = new short[count];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < count; i++) {
                values[i] = in.readShort();
            }
        } catch (Exception e) {
        }
        return values;
    }
}
