import javax.microedition.lcdui.Display;

/**
 * Starts the game once per test run the way a phone does: MicroEmulator, headless, on a 240x320
 * phone, loads the MIDlet GloftSPAW. The classes come from the class path (--appclassloader
 * system), so a test reads the same statics that the running game writes; the jar's manifest
 * gives the attributes that the MIDlet reads with getAppProperty.
 */
final class GameRunner {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        final String[] args = {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GloftSPAW"};
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        emulator.setDaemon(true);
        emulator.start();
        waitFor(() -> GloftSPAW.instance != null && Display.getDisplay(GloftSPAW.instance).getCurrent() != null, 20000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; fails the test when it doesn't within the time. */
    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
