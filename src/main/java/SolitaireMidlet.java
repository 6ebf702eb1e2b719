/*
 * The MIDlet start class: the phone creates it, and it creates the canvas (GameState) once, makes it
 * current and starts its frame thread; a later start (after pauseApp) resumes it. instance and display
 * are read by the helpers (the MIDlet-Version property, the links component).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SolitaireMidlet extends MIDlet {
    public static SolitaireMidlet instance;
    public static Display display;
    private GameState canvas;

    public SolitaireMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            // The canvas makes itself current, full screen, as it is built; its thread starts once
            // that has been done.
            canvas = new GameState(this, display);
            display.callSerially(new Runnable() {
                public void run() {
                    canvas.start();
                }
            });
        } else {
            // Started again after pauseApp: resumed as showNotify resumes it.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameState.stopRunning();
    }
}
