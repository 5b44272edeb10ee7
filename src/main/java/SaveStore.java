/*
 * Keeps UTF-8 strings as records of one MIDP RecordStore. open must run first, since every other
 * method works on the store it sets. Each method catches any exception itself, so a failed open
 * leaves store null and later calls give 0, null or nothing.
 */
import javax.microedition.rms.RecordStore;

/**
 * String records in a RecordStore; record ids start at 1
 */
public class SaveStore {

    RecordStore store;

    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    public int count() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public void add(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Ids are the ones addRecord hands out from 1 up; an unknown id gives null.
     */
    public String get(int id) {
        try {
            return new String(store.getRecord(id), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void set(int id, String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
