/**
 * Shared helpers: the width of the last measured text, the redraw flag, garbage collection.
 */
public final class GameUtil {

    public static int textWidth;
    public static boolean fullRedraw;

    public static void collectGarbage() {
        System.gc();
    }
}
