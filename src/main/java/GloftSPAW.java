import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that starts the game: it creates the GameCanvas once and starts its loop. */
public final class GloftSPAW extends MIDlet implements Runnable {
    /**
     * Set in the constructor, so it holds the MIDlet as soon as the platform creates it.
     */
    static GloftSPAW instance;
    private GameCanvas canvas;

    public GloftSPAW() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pauseApp. The canvas is built only on the first call;
        // later calls only resume it.
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            // Resuming makes the canvas current; the loop starts once the display has done so,
            // so that its own showOnDisplay finds the canvas current already.
            canvas.showNotify();
            display.callSerially(this);
        } else {
            canvas.showNotify();
        }
    }

    /** Started through Display.callSerially, after the canvas became current. */
    public void run() {
        canvas.startLoop();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    /** Ends the canvas loop, whose thread then tells the emulator the MIDlet is done. */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.pauseGame();
        GameCanvas.stopLoop();
    }
}
