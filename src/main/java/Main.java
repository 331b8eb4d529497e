import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one WarChessCanvas. quit ends it; WarChessCanvas calls it for screen 6.
 */
public class Main extends MIDlet
{
    private static Main instance;
    private WarChessCanvas canvas;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new WarChessCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }
}
