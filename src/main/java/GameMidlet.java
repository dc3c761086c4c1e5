import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.quitRequested = true;
        }
    }

    /**
     * Ends the game loop and the MIDlet.
     */
    public final void destroy() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
