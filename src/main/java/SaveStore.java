/*
 * Reads and writes a sequence of big-endian ints through one record of a MIDP record store. open
 * either recreates the store empty with a 128-byte buffer for writing, or loads record 1 for
 * reading; readInt and writeInt then move a shared byte cursor through that buffer, and close
 * appends the written bytes as a new record before closing the store. Callers must run open, then
 * the ints in a fixed order, then close.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {
    private RecordStore store = null;
    /**
     * Byte cursor shared by readInt and writeInt; open resets it to 0 and close writes this many
     * bytes.
     */
    private int position = 0;
    /**
     * Copied from open's create flag; close appends the buffer only when it is true.
     */
    private boolean writable = false;
    /**
     * 128 bytes when writing, room for 32 ints; when reading, the bytes of record 1; null after
     * close.
     */
    private byte[] buffer = null;
    /**
     * Static text of the latest open or close step, shared by every SaveStore.
     */
    private static String lastError = "null";
    private int errorCount = 0;

    /**
     * Returns true once the store is open and its buffer ready; false for a missing store, a
     * failed retry, or a read-only open without record 1.
     */
    public final boolean open(String name, boolean create) {
        position = 0;
        try {
            if (create) {
                // Deleting first makes a save replace the old data instead of adding a second
                // record; a missing store lands in the catch and opening carries on.
                RecordStore.deleteRecordStore(name);
            }
        } catch (Exception e) {
            lastError = new StringBuffer().append("open Exception :  ").append(e.toString()).toString();
            lastError = new StringBuffer().append("").append(errorCount++).append(":  ")
                    .append(lastError.substring(40, lastError.length())).toString();
        }
        writable = create;
        lastError = "1111111111";
        try {
            store = RecordStore.openRecordStore(name, create);
            lastError = new StringBuffer().append(name).append(" ").append(create).toString();
        } catch (RecordStoreNotFoundException e) {
            lastError = new StringBuffer().append("open 0 :  ").append(e.toString()).toString();
            lastError = new StringBuffer().append("").append(errorCount++).append(":  ")
                    .append(lastError.substring(40, lastError.length())).toString();
            return false;
        } catch (RecordStoreException e) {
            try {
                // The open is tried once more; only a failed retry makes it fail.
                store = RecordStore.openRecordStore(name, create);
            } catch (RecordStoreFullException e1) {
                return false;
            } catch (RecordStoreNotFoundException e1) {
                return false;
            } catch (RecordStoreException e1) {
                return false;
            }
            lastError = e.toString();
            lastError = new StringBuffer().append("").append(errorCount++).append(":  ")
                    .append(lastError.substring(40, lastError.length())).toString();
        } catch (NullPointerException e) {
            lastError = new StringBuffer().append("open 2 :  ").append(e.toString()).toString();
            lastError = new StringBuffer().append("").append(errorCount++).append(":  ")
                    .append(lastError.substring(40, lastError.length())).toString();
            return false;
        }
        if (create) {
            buffer = new byte[128];
        } else {
            try {
                buffer = store.getRecord(1);
            } catch (RecordStoreException e) {
                lastError = new StringBuffer().append("open getRecordException :  ")
                        .append(e.toString()).toString();
                // Without record 1 there is nothing to read: the store is closed and open fails.
                close();
                return false;
            }
        }
        return true;
    }

    public final void close() {
        try {
            if (writable) {
                // The store was recreated empty in open, so this record becomes record 1, which a
                // later read-only open loads.
                store.addRecord(buffer, 0, position);
            }
            store.closeRecordStore();
            store = null;
            System.gc();
        } catch (RecordStoreException e) {
            lastError = new StringBuffer().append("close Exception :  ").append(e.toString()).toString();
            // A failed write, such as a full store, still closes the store.
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e1) {
            }
        }
        buffer = null;
    }

    // Reads a big-endian int at the current position
    public final int readInt() {
        // Masking with 0xff stops byte sign extension; bytes 0, 0, 1, 2 read as 258.
        int value = ((buffer[position] & 0xff) << 24) + ((buffer[position + 1] & 0xff) << 16)
                + ((buffer[position + 2] & 0xff) << 8) + (buffer[position + 3] & 0xff);
        position += 4;
        return value;
    }

    // Writes a big-endian int at the current position
    public final void writeInt(int value) {
        // The low byte goes to the last of the four positions, so 258 is stored as 0, 0, 1, 2,
        // which readInt turns back into 258.
        buffer[position + 3] = (byte) value;
        buffer[position + 2] = (byte) (value >> 8);
        buffer[position + 1] = (byte) (value >> 16);
        buffer[position] = (byte) (value >>> 24);
        position += 4;
    }

    public static void delete(String name) {
        try {
            // A missing store or any other failure is only printed.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
