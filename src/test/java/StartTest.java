import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheCanvasAndItsLoopRuns() throws Exception {
        GameRunner.start();
        assertTrue(Display.getDisplay(GloftSPAW.instance).getCurrent() instanceof GameCanvas);
        GameRunner.waitFor(() -> GameCanvas.gameState != 0, 10000);
        assertNotEquals(0, GameCanvas.gameState);
    }
}
