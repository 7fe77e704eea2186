/*
 * Opens the exit entry from the main menu, confirms it, and checks that the game's loop stops and
 * its state is set to 99.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {
    private static final int FIRE = 53;
    private static final int UP = 50;
    private static final int DOWN = 56;

    @Test
    public void exitYesEndsTheMidletAndItsLoop() throws Exception {
        GameRunner.toMainMenu();
        // Five DOWN presses move the main menu selection onto the entry whose FIRE opens menu
        // screen 2.
        for (int i = 0; i < 5; i++) {
            GameRunner.press(DOWN);
        }
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.atMenu(2), 5000);
        // Read through the game's own classes: once destroyed, the MIDlet is no longer current.
        Class<?> canvas = GameRunner.game("GameCanvas");
        Field loopState = canvas.getDeclaredField("loopState");
        loopState.setAccessible(true);
        // UP picks the other choice on screen 2, which FIRE then confirms.
        GameRunner.press(UP);
        GameRunner.press(FIRE);
        // loopState is static, so getInt(null) reads it with no instance.
        GameRunner.waitFor(() -> loopState.getInt(null) == -1, 5000);
        assertEquals(99, canvas.getDeclaredField("gameState").getInt(null));
    }
}
