/*
 * Wraps one RMS record store, creating it if absent. openStore must run before the other calls and
 * sets recordStore. readRecords turns each record's bytes into a String, and closeStore releases
 * the store. Failures are printed, not thrown.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ScoreStore {
    RecordStore recordStore;

    final void openStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final Vector readRecords() {
        Vector records = new Vector();
        try {
            // With null filter and comparator, every record comes back, in no fixed order.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                records.addElement(new String(enumeration.nextRecord()));
            }
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an error, only the strings read so far are returned, possibly none.
        return records;
    }

    final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
