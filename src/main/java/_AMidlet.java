import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game's canvas and runs its loop on a thread of its own. GameCanvas.showNotify calls
 * startApp again after a hide, which starts the loop anew.
 */
public final class _AMidlet extends MIDlet implements Runnable {

    GameCanvas canvas;

    protected void startApp() {
        // The canvas is made and shown only once. Later calls only start a new loop.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }

        // Every call starts a loop thread, a resume included.
        new Thread(this).start();
    }

    public void run() {
        // gameLoop returns true once saveRecords has run on the exit screen.
        if (this.canvas.gameLoop()) {
            // When gameLoop returns false, the thread just ends and the MIDlet stays.
            this.notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

}
