import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelTest {

    private static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void newGameLoadsTheLevelAndAKeyStartsItWithThePlayerInView() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();

        Object player = GameRunner.get("GameCanvas", "player");
        Object sprite = member(player, "sprite");
        int x = (Integer) member(sprite, "x") >> 14;
        int y = (Integer) member(sprite, "y") >> 14;
        assertEquals(40, x);
        assertEquals(200, y);
        int screenX = x - (GameRunner.getInt("GameCanvas", "cameraX4") >> 14);
        int screenY = y - (GameRunner.getInt("GameCanvas", "cameraY2") >> 14);
        assertTrue(screenX >= 0 && screenX < 240 && screenY >= 0 && screenY < 268);
    }
}
