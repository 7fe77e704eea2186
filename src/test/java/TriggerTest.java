import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriggerTest {
    private static final int RIGHT = 54;
    private static final int DOWN = 56;

    private static boolean saved() throws Exception {
        return (Boolean) GameRunner.call("hasSavedProgress", new Class<?>[0]);
    }

    /** The notice's state: 0 closed, 1 sliding in, 2 shown, 3 sliding out. */
    private static int notice() throws Exception {
        return ((int[]) GameRunner.get("GameCanvas", "topPanel"))[0];
    }

    @Test
    public void walkingThroughTheSavePointSavesAndIntoTheEndTriggerEndsTheLevel() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // Below the ledge's row, then right past the save point at x 200..240.
        GameRunner.hold(DOWN, 300);
        assertTrue(GameRunner.state() == 7);
        assertFalse((Boolean) GameRunner.call("hasSavedProgress", new Class<?>[0]));
        // Through the dialogue trigger at x 100..140 first: the right soft key skips its dialogue.
        GameRunner.hold(RIGHT, 1000);
        // subMode 1 means the dialogue is open. -7 is the right soft key that skips it.
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "subMode") == 1, 2000);
        GameRunner.press(-7);
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "subMode") == 0, 2000);
        // Past the save point: it saves, and its notice slides in, stays a second and slides out.
        for (int i = 0; i < 10 && !saved(); i++) {
            GameRunner.hold(RIGHT, 250);
        }
        assertTrue(saved());
        // The notice must still be open right after the save, or it did not come from it.
        assertTrue(notice() != 0);
        GameRunner.waitFor(() -> notice() == 0, 3000);
        // On to the level's end trigger at x 600..720.
        GameRunner.hold(RIGHT, 5000);
        // The level may pass through state 13 before 16. The x check in between ties the end to
        // the trigger at 600 or more.
        GameRunner.waitFor(() -> GameRunner.state() == 13 || GameRunner.state() == 16, 5000);
        assertTrue(GameRunner.playerX() >= 600);
        GameRunner.waitFor(() -> GameRunner.state() == 16, 5000);
    }
}
