import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per test run the way a phone does: MicroEmulator, headless, on a 240x320
 * phone, loads the MIDlet GloftSPAW from the built classes and resources, with the attributes of
 * the jar's manifest. The emulator loads the game with its own class loader, so tests read and
 * call the running game's members by name through that loader.
 */
final class GameRunner {
    /**
     * Read and written only inside the synchronized start, so only the first caller launches the
     * emulator.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Set before the launch, so a launch that fails is not tried again by later tests.
        started = true;
        final String[] args = {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GloftSPAW"};
        // The emulator runs on its own thread; as a daemon it doesn't keep the JVM alive once the
        // tests end.
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
        emulator.setDaemon(true);
        emulator.start();
        // The display is asked for only once the MIDlet has made its canvas.
        waitFor(() -> midlet() != null && get("GameCanvas", "instance") != null && current() != null, 20000);
    }

    static MIDlet midlet() {
        // Null until the emulator has made the MIDlet; start polls for it.
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    static Class<?> game(String name) throws Exception {
        // A class of the same name from the test's own loader would be a separate class with its
        // own statics.
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String className, String field) throws Exception {
        Field f = game(className).getDeclaredField(field);
        f.setAccessible(true);
        // Static fields only: a null target fails for an instance field.
        return f.get(null);
    }

    static int getInt(String className, String field) throws Exception {
        // Going through Number lets byte, short and int fields all read as int.
        return ((Number) get(className, field)).intValue();
    }

    static Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = game("GameCanvas").getDeclaredMethod(method, types);
        m.setAccessible(true);
        // Static methods only, for the same reason as get.
        return m.invoke(null, args);
    }

    static void set(String field, Object value) throws Exception {
        Field f = game("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int state() throws Exception {
        return getInt("GameCanvas", "gameState");
    }

    /** On the main menu, the key sequence * 1 3 7 9 opens the hidden options menu. */
    static void openHiddenMenu() throws Exception {
        // MIDP key codes are the characters' codes: 42 is '*', 49 is '1', 51 '3', 55 '7', 57 '9'.
        for (int key : new int[] {42, 49, 51, 55, 57}) {
            press(key);
        }
        waitFor(() -> atMenu(13), 5000);
    }

    /** Menu screen is up and takes input. */
    static boolean atMenu(int screen) throws Exception {
        return getInt("GameCanvas", "gameState") == 4 && getInt("GameCanvas", "screenId") == screen
                && getInt("GameCanvas", "menuPhase") == 1;
    }

    /** From the start: no sound at the prompt, a key on the title, then the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitFor(() -> atMenu(5), 20000);
        // 53 is the 5 key, which the tests use as fire.
        press(53);
        waitFor(() -> getInt("GameCanvas", "gameState") == 3, 5000);
        press(53);
        waitFor(() -> atMenu(0), 5000);
    }

    /** From the main menu: New game, then a key on the level's intro panel starts the level. */
    static void newGame() throws Exception {
        press(53);
        // State 2 alone isn't enough: the next press only counts once the load prompt is shown.
        waitFor(() -> getInt("GameCanvas", "gameState") == 2 && (Boolean) get("GameCanvas", "loadPromptShown"), 10000);
        press(53);
        waitFor(() -> getInt("GameCanvas", "gameState") == 7, 5000);
    }

    /** The player's x in pixels. */
    static int playerX() throws Exception {
        Object player = get("GameCanvas", "player");
        Field sprite = player.getClass().getDeclaredField("sprite");
        sprite.setAccessible(true);
        Object s = sprite.get(player);
        Field x = s.getClass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getInt(s) >> 14;
    }

    /** A key pressed and released on the canvas, as the phone's keypad sends it. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    /** A key held down on the canvas for the given time. */
    static void hold(int keyCode, long millis) throws Exception {
        // The wait after the release gives the game time to handle it before the next key arrives.
        for (String event : new String[] {"keyPressed", "keyReleased"}) {
            Method m = game("GameCanvas").getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            // Sent straight to the current canvas on the test thread, not through the emulator's
            // event queue.
            m.invoke(current(), keyCode);
            Thread.sleep(millis);
        }
    }

    /** A tap on the canvas's touch screen at (x, y). */
    static void tap(int x, int y) throws Exception {
        for (String event : new String[] {"pointerPressed", "pointerReleased"}) {
            Method m = game("GameCanvas").getDeclaredMethod(event, int.class, int.class);
            m.setAccessible(true);
            m.invoke(current(), x, y);
            Thread.sleep(120);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; fails the test when it doesn't within the time. */
    static void waitFor(Condition condition, long millis) throws Exception {
        // The condition is checked every 20 ms; an exception it throws ends the wait and fails the
        // test.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
