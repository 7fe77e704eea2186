import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
    private static final int RIGHT = 54;
    private static final int LEFT = 52;

    @Test
    public void theKeysWalkThePlayerUntilTheWallStopsIt() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        assertEquals(40, GameRunner.playerX());

        GameRunner.hold(LEFT, 500);
        assertEquals(8, GameRunner.playerX());
        GameRunner.hold(RIGHT, 4000);
        // The ledge's tiles start at x 320; the player's box reaches 8 px right of its x.
        assertEquals(312, GameRunner.playerX());
        assertTrue(GameRunner.getInt("Actor", "facing") == 4112);
    }
}
