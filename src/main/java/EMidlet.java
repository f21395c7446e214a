/*
 * Entry point that builds one LionRunCanvas on first start and shows it; pause and destroy do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet {
    private LionRunCanvas canvas;

    public void startApp() {
        // Reusing the canvas keeps game state when startApp runs again after a pause.
        if (canvas == null) {
            canvas = new LionRunCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
