import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogueTest {
    private static final int FIRE = 53;
    private static final int LEFT = 52;
    private static final int RIGHT = 54;
    private static final int DOWN = 56;
    private static final int RIGHT_SOFT = -7;

    private static int subMode() throws Exception {
        return GameRunner.getInt("GameCanvas", "subMode");
    }

    /** Walks right in short steps until the dialogue trigger at x 100..140 opens the dialogue. */
    private static void walkIntoDialogue() throws Exception {
        long end = System.currentTimeMillis() + 4000;
        while (subMode() != 1 && System.currentTimeMillis() < end) {
            GameRunner.hold(RIGHT, 100);
        }
        // The loop can also stop on subMode alone; this waits for play state 7 as well.
        GameRunner.waitFor(() -> GameRunner.state() == 7 && subMode() == 1, 2000);
        // The player must stop in the trigger or just past it, not far beyond.
        assertTrue(GameRunner.playerX() >= 100 && GameRunner.playerX() < 200);
    }

    @Test
    public void walkingIntoTheTriggerShowsTheDialogueThatFireClosesAndTheRightSoftKeySkips() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // Below the ledge's row, then right into the dialogue trigger at x 100..140.
        GameRunner.hold(DOWN, 300);
        assertTrue(GameRunner.state() == 7 && subMode() == 0);
        walkIntoDialogue();
        // Fire shows the whole page, then turns it; the last page closes the dialogue.
        long end = System.currentTimeMillis() + 5000;
        // Each press either completes the page or turns it, so the number of presses depends on
        // the pages; 5 s caps the loop.
        while (subMode() != 0 && System.currentTimeMillis() < end) {
            GameRunner.press(FIRE);
        }
        GameRunner.waitFor(() -> GameRunner.state() == 7 && subMode() == 0, 2000);
        // Out of the box and back in: the dialogue opens again, and the right soft key skips it.
        GameRunner.hold(LEFT, 1200);
        // 1200 ms left must take the player below x 100, out of the trigger.
        assertTrue(GameRunner.playerX() < 100 && subMode() == 0);
        walkIntoDialogue();
        GameRunner.press(RIGHT_SOFT);
        GameRunner.waitFor(() -> GameRunner.state() == 7 && subMode() == 0, 3000);
    }
}
