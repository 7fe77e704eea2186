/*
 * Pauses the level with the left soft key and resumes it, then checks that pausing and restarting
 * the MIDlet brings the pause menu back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    private static final int FIRE = 53;
    private static final int LEFT_SOFT = -6;

    @Test
    public void theLeftSoftKeyPausesResumeReturnsAndAnInterruptionReopensThePauseMenu() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();

        // The left soft key opens menu screen 1; FIRE resumes to state 7 with subMode 0.
        GameRunner.press(LEFT_SOFT);
        GameRunner.waitFor(() -> GameRunner.atMenu(1), 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 7, 5000);
        assertEquals(0, GameRunner.getInt("GameCanvas", "subMode"));

        Thread.sleep(500);
        // pauseApp and startApp through the emulator's MIDlet access act as an interruption;
        // afterwards, screen 1 must be up again.
        MIDletBridge.getMIDletAccess(GameRunner.midlet()).pauseApp();
        Thread.sleep(3500);
        MIDletBridge.getMIDletAccess(GameRunner.midlet()).startApp();
        GameRunner.waitFor(() -> GameRunner.atMenu(1), 5000);
    }
}
