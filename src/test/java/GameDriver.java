import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless device in the test's JVM, stops its frame loop,
 * and steps the engine frame by frame with key codes, as the loop does.
 */
public class GameDriver {

    /**
     * Soft and direction keys use these negative codes; digit keys are passed as their character
     * codes.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameEngine engine;

    /** A new start of the game; with newPlayer the record store is deleted first. */
    static void start(boolean newPlayer) throws Exception {
        // Only the first start boots the emulator. The MIDlet and the static engine state then
        // stay for all later tests in the JVM.
        if (GloftBRBO.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "brbo.jad", "GloftBRBO"});
            while (GameEngine.loop == null) {
                Thread.sleep(10);
            }
            // pauseApp ends the frame loop and join waits for it, so from here only frame() calls
            // advance the engine.
            Thread loop = GameEngine.loop;
            GloftBRBO.instance.pauseApp();
            loop.join();
        }
        if (newPlayer) {
            try {
                // Deleting fails when no store exists yet; that case is ignored.
                RecordStore.deleteRecordStore("BRBO");
            } catch (Exception e) {
            }
        }
        // Static settings are reset because earlier tests change them: the exit test clears flags
        // bit 0 and the settings test turns sound off.
        GameEngine.flags = 1;
        GameEngine.soundOn = true;
        GameEngine.frameTime = 60;
        engine = new GameEngine();
    }

    /** A new start with a complete profile (name, gender, birth year) in the save data. */
    static void startPlayer() throws Exception {
        start(true);
        // The name goes at 7, the gender byte at 13 (1 shows as Female) and the birth year as a
        // short at 14.
        GameEngine.writeString(7, "ANN");
        GameEngine.writeByte(13, 1);
        GameEngine.writeShort(14, 1990);
        GameEngine.saveRecords(true);
    }

    static int state() {
        return GameEngine.current();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine.frame();
        }
    }

    /** Frames until the state runs (its loader done), at most max. */
    static void runUntil(int state, int max) {
        for (int i = 0; i < max && state() != state; i++) {
            GameEngine.frame();
        }
    }

    /** A key pressed for one frame, then released for one. */
    static void press(int code) {
        // Each press takes two frames, and callers' frame counts include them.
        engine.keyPressed(code);
        GameEngine.frame();
        engine.keyReleased(code);
        GameEngine.frame();
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** From a new start to the title, answering the sound prompt. */
    static void toTitle(boolean sound) {
        runUntil(50, 400);
        frames(70);
        if (sound) {
            press(UP);
        }
        press(FIRE);
        runUntil(4, 100);
    }

    /** From a new start with a profile to the main menu's list, past the first start's welcome. */
    static void toMenu() throws Exception {
        startPlayer();
        toTitle(true);
        press(FIRE);
        runUntil(5, 100);
        frames(2);
        // subState 8 is the welcome, shown only on the first start with a profile.
        if (GameEngine.subState == 8) {
            press(FIRE);
        }
    }
}
