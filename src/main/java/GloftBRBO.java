import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the engine canvas and runs its frame loop.
 */
public final class GloftBRBO extends MIDlet {

    public static GloftBRBO instance;
    static GameEngine engine;

    public GloftBRBO() {
        // Set before anything touches ScreenController (its version text reads it)
        instance = this;
    }

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine();
        }
        Display.getDisplay(this).setCurrent(engine);
        GameEngine.loop = new Thread(engine);
        GameEngine.loop.start();
    }

    protected void pauseApp() {
        GameEngine.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.loop = null;
        GameEngine.saveRecords(true);
    }
}
