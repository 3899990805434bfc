import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows one MainCanvas, which runs the game from then on. */
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
