/*
 * Stand-in for an outside promotion library (the "more games" screen, game state 19). It is not
 * the library: it shows a plain screen, answers the game's two questions, and reports leaving on
 * any key or tap. No network.
 */
import javax.microedition.lcdui.Graphics;

final class DeviceInfo {
    private static String text = "";
    private static boolean leaving;
    private static boolean paused;

    /** Enters the screen with its loading text. */
    static void setText(String loadingText, int language) {
        text = loadingText;
        leaving = false;
    }

    /** Which of the game's three menu entries to show (0, 1 or 2). */
    static int getPlatform() {
        return 0;
    }

    /** Anything but -1 lets the game show its prompt after a repeat completion. */
    static int getStatus() {
        return 0;
    }

    static void setPaused(boolean pause) {
        paused = pause;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(text.length() > 0 ? text : "More games", 120, 134, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Called every frame with the game's action code (0: none); true once the screen is left. */
    static boolean handleKey(int action) {
        if (action != 0 && !paused) {
            leaving = true;
        }
        return leaving;
    }

    /** Called every frame with the pointer (-1000 or 0 when none). */
    static void handleTouch(int x, int y) {
        handleTap(x, y);
    }

    static void handleTap(int x, int y) {
        if (x > 0 && y > 0 && !paused) {
            leaving = true;
        }
    }
}
