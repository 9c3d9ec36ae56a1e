/**
 * Started by the canvas's showMoreGames(): asks the host to open the portal address, off the game loop.
 */
class LoaderThread extends Thread {
    private final GameCanvas canvas;

    LoaderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.openWebsite();
    }
}
