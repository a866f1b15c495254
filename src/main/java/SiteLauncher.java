/**
 * Thread body passes a fixed web address to the canvas's MIDlet through platformRequest,
 * discarding any exception the request throws.
 */
final class SiteLauncher extends Thread {

    private GameCanvas canvas;
    
    SiteLauncher(GameCanvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        try { canvas.midlet.platformRequest("http://homepage.example"); }
        catch (Exception e) { }
    }
    
}
