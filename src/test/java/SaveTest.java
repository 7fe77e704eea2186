import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSavedLevelListsContinueAndResetRemovesIt() throws Exception {
        GameRunner.toMainMenu();
        assertEquals(-2, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[0][4]);
        GameRunner.newGame();
        GameRunner.call("saveProgress", new Class<?>[] {boolean.class, boolean.class}, false, false);
        assertTrue((Boolean) GameRunner.call("isSaveVersionOne", new Class<?>[0]));

        GameRunner.call("enterScreen", new Class<?>[] {int.class, boolean.class, int.class}, 0, true, -1);
        assertEquals(9, ((int[][]) GameRunner.get("GameCanvas", "menuItems"))[0][4]);
        GameRunner.call("saveData", new Class<?>[0]);
        GameRunner.call("loadRecords", new Class<?>[0]);
        assertFalse((Boolean) GameRunner.call("isSaveVersionOne", new Class<?>[0]));
    }
}
