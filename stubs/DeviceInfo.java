/*
 * Stand-in for an outside promotion library (the "more games" screen, game state 19). It is not
 * the library: it lets the game's code run without it.
 */
import javax.microedition.lcdui.Graphics;

final class DeviceInfo {
    static void handleTap(int a0, int a1) { }
    static void setText(String a0, int a1) { }
    static int getStatus() { return 0; }
    static int getPlatform() { return 0; }
    static void setPaused(boolean a0) { }
    static void handleTouch(int a0, int a1) { }
    static boolean handleKey(int a0) { return false; }
    static void paint(Graphics a0) { }

}
