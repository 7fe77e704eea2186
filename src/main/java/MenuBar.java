import javax.microedition.rms.RecordStore;

/** Record-store upkeep called when a new game starts. */
final class MenuBar {
    /**
     * Makes sure store "a" holds its five records (GameCanvas replaces records in place), and
     * empties record 2, the progress of the previous game.
     */
    static void manageRecordStore() {
        RecordStore store = null;
        // Any store failure is swallowed, and the finally block still closes whatever was opened.
        try {
            store = RecordStore.openRecordStore("a", true);
            byte[] empty = new byte[1];
            while (store.getNumRecords() < 5) {
                store.addRecord(empty, 0, 1);
            }
            // Record ids start at 1, so this is the second record; the loop above guarantees that
            // it exists.
            store.setRecord(2, empty, 0, 1);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
