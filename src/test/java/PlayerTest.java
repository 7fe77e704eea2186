import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayerTest {
    private static final int RIGHT = 54;
    private static final int LEFT = 52;
    private static final int UP = 50;
    private static final int DOWN_LEFT = 55;

    @Test
    public void theKeysWalkThePlayerUntilTheWallStopsIt() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        assertEquals(40, GameRunner.playerX());

        GameRunner.hold(LEFT, 500);
        // 500 ms of LEFT from x 40 reaches the map's edge, where the player stops at 8.
        assertEquals(8, GameRunner.playerX());
        // Down-left against the map's edge: blocked across, the player slides down along it.
        GameRunner.hold(DOWN_LEFT, 300);
        assertEquals(8, GameRunner.playerX());
        assertTrue(playerY() > 220);
        GameRunner.hold(UP, 300);
        // 4 s of RIGHT is enough to reach the ledge from the left edge.
        GameRunner.hold(RIGHT, 4000);
        // The ledge's tiles start at x 320; the player's box reaches 8 px right of its x.
        assertEquals(312, GameRunner.playerX());
        assertTrue(GameRunner.getInt("Actor", "facing") == 4112);
    }

    private static int playerY() throws Exception {
        Object player = GameRunner.get("GameCanvas", "player");
        Field f = player.getClass().getDeclaredField("sprite");
        f.setAccessible(true);
        Object sprite = f.get(player);
        Field y = sprite.getClass().getDeclaredField("y");
        y.setAccessible(true);
        return y.getInt(sprite) >> 14;
    }
}
