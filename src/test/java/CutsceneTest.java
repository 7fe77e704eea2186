import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CutsceneTest {
    private static final int UP = 50;
    private static final int LEFT = 52;
    private static final int RIGHT = 54;
    private static final int RIGHT_SOFT = -7;

    private static int subMode() throws Exception {
        return GameRunner.getInt("GameCanvas", "subMode");
    }

    /** The enemy's position in pixels. */
    private static int[] enemy() throws Exception {
        Object actor = ((Object[]) GameRunner.get("GameCanvas", "enemies"))[0];
        Field f = actor.getClass().getDeclaredField("sprite");
        f.setAccessible(true);
        Object sprite = f.get(actor);
        Field x = sprite.getClass().getDeclaredField("x");
        Field y = sprite.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        // Fixed point to whole pixels, as elsewhere: x >> 14.
        return new int[] {x.getInt(sprite) >> 14, y.getInt(sprite) >> 14};
    }

    /** Walks right in short steps until the cutscene trigger at x 360..400 starts the cutscene. */
    private static void walkIntoCutscene() throws Exception {
        long end = System.currentTimeMillis() + 4000;
        // Short steps with a check between them stop the player near the trigger instead of
        // walking past it; after 4 s the assert below fails.
        while (subMode() != 1 && System.currentTimeMillis() < end) {
            GameRunner.hold(RIGHT, 100);
        }
        assertEquals(1, subMode());
    }

    @Test
    public void theTriggerPlaysTheCutsceneThatMovesTheEnemyAndTheRightSoftKeySkipsIt() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // Up above the ledge's row, then right into the trigger.
        GameRunner.hold(UP, 400);
        GameRunner.hold(RIGHT, 2000);
        walkIntoCutscene();
        // The track walks the enemy from (440, 120) down to (440, 160) over 1.5 s.
        GameRunner.waitFor(() -> enemy()[1] > 125 && enemy()[1] < 155, 1500);
        GameRunner.waitFor(() -> subMode() == 0, 3000);
        assertAtTrackEnd();

        // Out of the box and back in: the right soft key ends the cutscene at once, the enemy
        // where the track's last step puts it.
        GameRunner.hold(LEFT, 500);
        walkIntoCutscene();
        GameRunner.press(RIGHT_SOFT);
        GameRunner.waitFor(() -> subMode() == 0, 500);
        // The skip goes back to play (state 7), not to another screen.
        assertTrue(GameRunner.state() == 7);
        assertAtTrackEnd();

        // A track of a kind that moves nothing, then one without the move flag: each lets the
        // frame's time pass and ends.
        GameRunner.hold(LEFT, 500);
        walkIntoCutscene();
        ((byte[]) GameRunner.get("GameCanvas", "trackTypes"))[0] = 1;
        // With track type 1 the cutscene must still end within 3 s rather than stay open.
        GameRunner.waitFor(() -> subMode() == 0, 3000);
        GameRunner.hold(LEFT, 500);
        ((byte[]) GameRunner.get("GameCanvas", "trackTypes"))[0] = 2;
        ((int[]) GameRunner.get("GameCanvas", "trackFlags"))[0] &= ~1;
        // The track is now of type 2 with bit 0 of its flags cleared.
        walkIntoCutscene();
        GameRunner.waitFor(() -> subMode() == 0, 3000);
    }

    /** The enemy at (440, 160), or a few steps on from there as it chases the player again. */
    private static void assertAtTrackEnd() throws Exception {
        int[] at = enemy();
        // The message gives the actual position when the check fails; 12 px of leeway allows for
        // the chase steps.
        assertTrue(at[0] + "," + at[1], Math.abs(at[0] - 440) <= 12 && Math.abs(at[1] - 160) <= 12);
    }
}
