import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows one GameCanvas and runs the canvas's game loop on its own
 * thread; the canvas pauses itself in hideNotify.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game loop to end the MIDlet.
     */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
