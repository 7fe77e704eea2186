import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    private static final int FIRE = 53;
    private static final int UP = 50;

    private static Object audio(String method) throws Exception {
        java.lang.reflect.Method m = GameRunner.game("AudioChannels").getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        // The single int argument is the channel, here always channel 0.
        return m.invoke(null, 0);
    }

    @Test
    public void choosingSoundAtThePromptStartsTheMenuMusicThenTheLevelsMusic() throws Exception {
        GameRunner.start();
        // The first prompt can take up to 20 seconds to appear after start.
        GameRunner.waitFor(() -> GameRunner.atMenu(5), 20000);
        GameRunner.press(UP);
        GameRunner.press(FIRE);
        // The music is checked only after gameState reaches 3, once the choice has been applied.
        GameRunner.waitFor(() -> GameRunner.getInt("GameCanvas", "gameState") == 3, 5000);
        assertEquals(5, audio("getCurrentSound"));
        assertTrue((Boolean) audio("isPlaying"));

        // A tap on the title acts as the fire key: the main menu opens.
        GameRunner.tap(120, 120);
        GameRunner.waitFor(() -> GameRunner.atMenu(0), 5000);
        // In the level, channel 0 plays the track that the level header names.
        GameRunner.newGame();
        // A byte above 127 would read as negative, for example 0x85 as -123.
        int track = ((byte[]) GameRunner.get("GameCanvas", "levelHeader"))[4];
        GameRunner.waitFor(() -> (Integer) audio("getCurrentSound") == track && (Boolean) audio("isPlaying"), 5000);
    }
}
