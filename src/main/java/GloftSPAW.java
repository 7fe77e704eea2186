import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that starts the game: it creates the GameCanvas once and starts its loop. */
public final class GloftSPAW extends MIDlet {
    static GloftSPAW instance;
    private GameCanvas canvas;

    public GloftSPAW() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            canvas.startLoop();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.pauseGame();
        notifyDestroyed();
    }
}
