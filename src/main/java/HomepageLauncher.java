/**
 * Thread that asks the canvas's MIDlet, through platformRequest, to open a fixed web address,
 * silently ignoring any exception.
 */
final class HomepageLauncher extends Thread {
    
    private GameCanvas canvas;
    
    HomepageLauncher(GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        try { canvas.midlet.platformRequest("http://homepage.example/"); }
        catch (Exception e) { }
    }
    
}
