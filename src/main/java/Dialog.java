/**
 * The grid path-finder that enemies use to reach a cell of the level.
 */
final class Dialog {
    void configure(int a0, int a1, byte[] a2, int a3, int a4, int a5, int a6) { }
    void close(boolean a0) { }
    void findPath(int a0, int a1, int a2, int a3, int a4) { }
    int pathLength() { return 0; }
    int pathX(int a0) { return 0; }
    int pathY(int a0) { return 0; }

}
