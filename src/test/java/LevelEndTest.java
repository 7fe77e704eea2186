import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

public class LevelEndTest {
    private static final int FIRE = 53;

    @Test
    public void theEndShowsTheResultsSavesTheBestPercentageAndGoesOnToTheNextLevel() throws Exception {
        GameRunner.toMainMenu();
        GameRunner.newGame();
        // Three of the level's four collectables of type 3 counted as picked up.
        byte[] stats = (byte[]) GameRunner.get("GameCanvas", "byteTable");
        byte[] counts = (byte[]) GameRunner.get("GameCanvas", "fontBytes");
        Arrays.fill(counts, (byte) -1);
        counts[3] = 3;
        ((short[]) GameRunner.get("GameCanvas", "colorTable"))[3] = 0;
        stats[1] = 1;
        stats[2] = 4;
        Object shown = Array.newInstance(GameRunner.game("Actor"), 1);
        Array.set(shown, 0, GameRunner.get("GameCanvas", "player"));
        GameRunner.set("worldObjects", shown);

        // The level's end action, as the level's trigger starts it.
        GameRunner.call("startAction", new Class<?>[] {int.class}, 0);
        GameRunner.waitFor(() -> GameRunner.state() == 16, 5000);
        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 15, 5000);
        byte[] profile = (byte[]) GameRunner.call("readRecord", new Class<?>[] {int.class}, 1);
        assertEquals(75, profile[6]);

        GameRunner.press(FIRE);
        GameRunner.waitFor(() -> GameRunner.state() == 2 && (Boolean) GameRunner.get("GameCanvas", "labelFocused"), 10000);
        assertEquals(1, GameRunner.getInt("GameCanvas", "currentLevel"));
    }
}
