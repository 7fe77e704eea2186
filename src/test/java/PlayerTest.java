import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayerTest {
    private static final int RIGHT = 54;
    private static final int LEFT = 52;

    private static int playerX() throws Exception {
        Object player = GameRunner.get("GameCanvas", "player");
        Field sprite = player.getClass().getDeclaredField("sprite");
        sprite.setAccessible(true);
        Object s = sprite.get(player);
        Field x = s.getClass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getInt(s) >> 14;
    }

    @Test
    public void theKeysWalkThePlayerUntilTheWallStopsIt() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        assertEquals(40, playerX());

        GameRunner.hold(LEFT, 500);
        assertEquals(8, playerX());
        GameRunner.hold(RIGHT, 4000);
        // The ledge's tiles start at x 320; the player's box reaches 8 px right of its x.
        assertEquals(312, playerX());
        assertTrue(GameRunner.getInt("Actor", "facing") == 4112);
    }
}
