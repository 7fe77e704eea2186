/*
 * Starts a new game and checks the level intro's glow buffer and fixed-point sine, then checks
 * that the level begins with the player at (40, 200) and inside the view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelTest {

    /**
     * getDeclaredField only finds fields declared on the object's own runtime class, so an
     * inherited field is not found here.
     */
    private static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void newGameLoadsTheLevelAndAKeyStartsItWithThePlayerInView() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.press(53);
        GameRunner.waitFor(() -> GameRunner.state() == 2 && (Boolean) GameRunner.get("GameCanvas", "loadPromptShown"), 10000);
        // The short sleep lets the glow run a few frames before its buffer is checked.
        Thread.sleep(300);
        // The intro's name glows: the glow's rows pass down and back up, leaving the padding
        // below them clear; its sine goes below zero past 180 degrees.
        int glowEnd = GameRunner.getInt("GameCanvas", "glowWidth") * GameRunner.getInt("GameCanvas", "glowHeight");
        int[] glow = (int[]) GameRunner.get("GameCanvas", "pixelBuffer");
        // Entries from glowWidth * glowHeight up to glowBlockSize are padding, and each one must
        // still be 0.
        for (int i = glowEnd; i < GameRunner.getInt("GameCanvas", "glowBlockSize"); i++) {
            assertEquals(0, glow[i]);
        }
        // The sine of 270 degrees is -1, so -256 shows that sinFixed scales by 256.
        assertEquals(-256, GameRunner.call("sinFixed", new Class<?>[] {int.class}, 270));
        GameRunner.press(53);
        GameRunner.waitFor(() -> GameRunner.state() == 7, 5000);

        Object player = GameRunner.get("GameCanvas", "player");
        Object sprite = member(player, "sprite");
        // Positions are fixed-point with 14 fraction bits, so shifting right by 14 gives pixels.
        int x = (Integer) member(sprite, "x") >> 14;
        int y = (Integer) member(sprite, "y") >> 14;
        assertEquals(40, x);
        assertEquals(200, y);
        // The camera position is in the same fixed point; for example, x 40 with the camera at 0
        // gives screenX 40, which is inside 0..239.
        int screenX = x - (GameRunner.getInt("GameCanvas", "cameraPosX") >> 14);
        int screenY = y - (GameRunner.getInt("GameCanvas", "cameraPosY") >> 14);
        assertTrue(screenX >= 0 && screenX < 240 && screenY >= 0 && screenY < 268);
    }
}
