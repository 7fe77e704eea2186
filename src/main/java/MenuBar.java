/** Record-store upkeep called when a new game starts. */
final class MenuBar {
    static void manageRecordStore() { }

}
