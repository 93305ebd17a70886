/*
 * Checks SaveStore against an in-memory record store: ints written between open and close land
 * big-endian, four bytes each, in one record that the next save replaces, and are read back in
 * order. Opening a missing store without create fails. setUp routes RecordStore calls to the
 * in-memory manager through a proxy emulator; tearDown puts the old emulator back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveStoreTest {
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private MicroEmulator saved;

    @Before
    public void setUp() {
        // RecordStore's static methods go to MIDletBridge's emulator; give it an in-memory store.
        saved = MIDletBridge.getMicroEmulator();
        // The proxy answers getRecordStoreManager with the in-memory manager and returns null for
        // every other method.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    @After
    public void tearDown() {
        MIDletBridge.setMicroEmulator(saved);
    }

    @Test
    public void writeThenReadRoundTripsIntsAndEachSaveReplacesTheRecord() throws Exception {
        SaveStore store = new SaveStore();
        assertTrue(store.open("motSave", true));
        store.writeInt(1);
        store.writeInt(2);
        store.close();

        // A second save must replace the first record rather than add one.
        assertTrue(store.open("motSave", true));
        store.writeInt(258);
        store.writeInt(-2);
        store.writeInt(Integer.MIN_VALUE);
        store.close();

        RecordStore rs = RecordStore.openRecordStore("motSave", false);
        assertEquals(1, rs.getNumRecords());
        // Three ints of four bytes make 12; the first save's 8 bytes are gone.
        assertEquals(12, rs.getRecordSize(1));
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(0x02, record[3]); // big-endian: 258 = 00 00 01 02
        assertEquals(0x01, record[2]);

        assertTrue(store.open("motSave", false));
        assertEquals(258, store.readInt());
        assertEquals(-2, store.readInt());
        assertEquals(Integer.MIN_VALUE, store.readInt());
        store.close();
    }

    @Test
    public void openingAMissingStoreForReadFails() {
        // Each test instance has its own empty manager, so this store was never created.
        assertFalse(new SaveStore().open("motConfig", false));
    }
}
