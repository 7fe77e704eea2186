/*
 * Starts the MIDlet and checks that the shown object is a GameCanvas whose gameState leaves 0
 * within ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheCanvasAndItsLoopRuns() throws Exception {
        GameRunner.start();
        assertEquals("GameCanvas", GameRunner.current().getClass().getName());
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "gameState") != 0, 10000);
        assertNotEquals(0, GameRunner.getInt("GameCanvas", "gameState"));
    }
}
