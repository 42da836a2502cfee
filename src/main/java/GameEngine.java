/*
 * Runs the game as a full-screen canvas: a thread calls frame() about every 60 ms, and each frame
 * latches the keys, updates the current screen (mode 1), clears and repaints the 240 by 320 back
 * buffer (mode 2), then carries out the screen switches that were requested. Screens are numbered
 * ids kept in a 32-slot ring; call() sends each id and mode to ScreenController or to the shared
 * mini-game round, and switchState() gives mode 3 on leaving and mode 0 on entering. A loader can
 * run between screens, one resource per frame. Save data is a 488-byte array kept as record 1 of a
 * record store. All state is static and shared by the screens.
 */
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine behind the screens: frame loop, keys, state machine, loader, text table, save data,
 * sound, the drawing helpers the screens share, and the round that the twelve mini-games share.
 */
public final class GameEngine extends Canvas implements Runnable {

    // ---- Frame loop ----
    public static Thread loop;
    /**
     * Bit 0 keeps the loop running; once it is cleared, run() leaves its loop and destroys the
     * MIDlet.
     */
    public static int flags = 1;
    /**
     * Milliseconds between the starts of the last two frames; the round's timers advance by it.
     */
    public static long frameTime;
    public static Random random = new Random();
    public static Graphics graphics;
    /**
     * Every screen draws into this off-screen image through graphics, and paint() copies it to the
     * display.
     */
    static Image buffer;
    /**
     * Advanced only by updateFrame; blinkColor and drawArrow use it for their animation.
     */
    static int frameCounter;

    // ---- Keys: digits 0-9 bits 0-9, * 0x400, # 0x800, soft keys, UP, LEFT, RIGHT, DOWN, FIRE ----
    public static int keysPressed;
    /**
     * Kept up to date by the key callbacks at once: set on press, cleared on release.
     */
    public static int keysHeld;
    /**
     * Presses gathered between frames; frame() moves them into keysPressed under the class lock,
     * so each press is seen for exactly one frame.
     */
    static int keysPending;
    /**
     * After pollSoftKeys: 0 none, 1 the right soft key, 2 the left one.
     */
    public static int softKey;
    static int softRight = -5;
    static int softLeft = -5;
    static int defaultDigit;

    // ---- State machine: a ring of screens, the current one at sequencePos ----
    public static int[] levelSequence = new int[32];
    /**
     * Runs parallel to levelSequence; pushState sets it, and a true flag on the next slot makes
     * nextState run the loader before that screen.
     */
    static boolean[] loadFlags = new boolean[32];
    public static int sequencePos;
    public static int subState;
    public static int nextSubState;
    public static int[] stateVars;
    public static String[] stateTexts;
    /**
     * Number of pushState calls since the last switch, so that several pushes in one frame fill
     * consecutive slots; each switch resets it to 0.
     */
    static int queued;
    /**
     * 0 when no loader runs; 1 and 2 make current() return screen 0 and then screen 1.
     */
    static int loaderStep;
    /**
     * 0 none, 1 nextState, 2 openScreen, 3 popState; acted on only after the frame has been
     * painted.
     */
    static int pendingSwitch;
    static int pendingScreen;

    // ---- Loader ----
    public static int globalResCount;
    /**
     * Read in pairs; an entry whose first value is negative leaves its font slot null.
     */
    public static int[] globalResSpecs;
    public static int fontResCount;
    /**
     * Only the first entry is used: it names the text file that becomes texts.
     */
    public static int[] fontResSpecs;
    public static int bgSpriteCount;
    public static int[] bgSpriteSpecs;
    public static int levelResCount;
    public static int[] levelResSpecs;
    public static int actorCount;
    public static int[] actorTypes;
    /**
     * Each entry chooses which of the nine sprites slots an actor sprite goes into.
     */
    public static int[] actorParams;
    public static boolean loadLevelData;
    public static GameSprite[] fonts;
    public static GameSprite[] bgSprites;
    public static GameSprite[] sprites = new GameSprite[9];
    public static String[] texts;
    /**
     * Items loaded so far; drawLoading turns it into the width of the progress bar.
     */
    static int loadIndex;

    // ---- Save data ----
    public static byte[] saveData = new byte[488];
    public static boolean firstLaunch;

    // ---- Menus, messages, profile ----
    public static int menuIndex;
    public static int menuCount;
    static int menuLayout;
    /**
     * Bit i set means item i can be selected; updateFrame skips items whose bit is clear.
     */
    static int menuMask;
    public static String message;
    public static int messageState;
    /**
     * Frames a type 1 message has been up; after 16 it ends.
     */
    static int messageTimer;
    /**
     * Grows 3 pixels a frame and scrolls a hint line too wide for the screen.
     */
    static int messageScroll;
    /**
     * Set by drawMessageBox so the next drawMessage skips the bottom hint line once.
     */
    static boolean messageBoxed;
    public static int menuReturn;
    public static int totalScore;
    public static int skin;
    public static int lastRating;
    public static int ratingTrend;
    public static int animTimer;
    public static int accentColor = 16089387;
    public static int backColor = 6858447;
    public static boolean soundOn = true;
    public static boolean cheatEnabled;
    /**
     * At most one player exists; playSound closes the previous one first.
     */
    static Player player;

    // ---- The round ----
    public static int gameType;
    /**
     * The round's category, 0 to 3: number sequence, number to remember, arithmetic, counting
     * squares; it also indexes categoryScores and the rating bytes.
     */
    public static int level;
    /**
     * 0 to 2; in arithmetic it picks sum, difference or product, and unlocks only come from stages
     * 0 and 1.
     */
    public static int stage;
    /**
     * -1 for a round outside the normal game; answerTime and newQuestion then use 1.
     */
    public static int difficulty;
    public static int points;
    public static int hits;
    public static int misses;
    public static int medal;
    public static int rewardIndex;
    public static int rewardStep;
    public static int[] categoryScores = new int[4];
    /**
     * True while the question is shown alone before the two answers appear; a memory round hides
     * its number when it turns false.
     */
    public static boolean overlayActive;
    static int question;
    static int roundTimer;
    /**
     * 0 when the right answer is on the left, 1 when on the right.
     */
    static int correctSide;
    static int[] answers = new int[2];
    static String questionText;
    static int transitionTimer;
    /**
     * Length of the current transition in ms; the curtain drawn over the round shrinks in
     * proportion to transitionTimer.
     */
    static int transitionTime;
    /**
     * Both the index of the unlock's text and the position of its bit.
     */
    static int unlockIndex;
    static boolean unlockPending;

    public GameEngine() {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        loadRecords();
        for (int i = 0; i < 32; i++) {
            levelSequence[i] = -1;
        }
        sequencePos = 0;
        pendingSwitch = 0;
        // The ring starts holding screen 53 alone; it is entered here because frame() itself sends
        // only modes 1 and 2.
        levelSequence[0] = 53;
        call(53, 0);
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Stops when another thread replaces loop or when bit 0 of flags is cleared.
        while (loop == Thread.currentThread() && (flags & 1) != 0) {
            long now = System.currentTimeMillis();
            frameTime = now - last;
            last = now;
            frame();
            repaint();
            serviceRepaints();
            try {
                // Sleeps what is left of 60 ms counted from the frame's start, but at least 1 ms:
                // a frame that took 25 ms sleeps 35 ms, one that took 80 ms sleeps 1 ms.
                Thread.sleep(Math.max(1, 60 - System.currentTimeMillis() + now));
            } catch (InterruptedException e) {
            }
        }
        // Only a cleared flag ends the app; a thread that was replaced just returns.
        if ((flags & 1) == 0) {
            GloftBRBO.instance.destroyApp(true);
            GloftBRBO.instance.notifyDestroyed();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 20);
    }

    /**
     * One frame: update the current screen, paint it, then make the switches it asked for.
     */
    public static void frame() {
        // Locked together with keyPressed, so that no press arriving between these two lines is
        // lost.
        synchronized (GameEngine.class) {
            keysPressed = keysPending;
            keysPending = 0;
        }
        // The screen updates before it paints, so each picture shows the state of this frame.
        call(current(), 1);
        // The clip is reset because screens narrow it for their own drawing.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        call(current(), 2);
        // A loop because switchState clears pendingSwitch before calling the screens, and an
        // entered or left screen can ask for another switch at once.
        while (pendingSwitch != 0) {
            switchState();
        }
    }

    // ---- Keys ----

    protected void keyPressed(int code) {
        synchronized (GameEngine.class) {
            keysPending |= keyBit(code);
        }
        keysHeld |= keyBit(code);
    }

    protected void keyReleased(int code) {
        keysHeld &= ~keyBit(code);
    }

    static int keyBit(int code) {
        // Characters '0' to '9' map to bits 0 to 9; '5' (53) gives 1 << 5, 0x20. The device codes
        // below take the remaining bits in the order listed with the key fields.
        if (code >= 48 && code <= 57) {
            return 1 << code - 48;
        }
        switch (code) {
            case 42:
                return 0x400;
            case 35:
                return 0x800;
            case -7:
                return 0x1000;
            case -6:
                return 0x2000;
            case -1:
                return 0x4000;
            case -3:
                return 0x8000;
            case -4:
                return 0x10000;
            case -2:
                return 0x20000;
            case -5:
                return 0x40000;
            default:
                return 0;
        }
    }

    public static void resetKeys() {
        keysPressed = 0;
        keysHeld = 0;
    }

    public static boolean isSelectPressed() {
        // FIRE (0x40000) or digit 5 (0x20).
        return (keysPressed & 0x40020) != 0;
    }

    public static void setDefaultDigit(int digit) {
        defaultDigit = digit;
    }

    /** The digit key pressed this frame, up to max; the default digit when none is. */
    public static int readDigit(int max) {
        // With several digits pressed at once, the lowest wins.
        for (int i = 0; i <= max; i++) {
            if ((keysPressed >> i & 1) != 0) {
                return i;
            }
        }
        return defaultDigit;
    }

    /** Soft key labels: right (Back/No side) and left (OK/Yes/Menu side); -5 none, -3 OK, -2 Back, -1 Menu. */
    public static void setSoftKeys(int right, int left) {
        softRight = right;
        softLeft = left;
    }

    public static boolean pollSoftKeys() {
        softKey = 0;
        // The left soft key is checked first; a key whose label is -5 is ignored.
        if ((keysPressed & 0x2000) != 0 && softLeft != -5) {
            softKey = 2;
        } else if ((keysPressed & 0x1000) != 0 && softRight != -5) {
            softKey = 1;
        }
        return softKey != 0;
    }

    public static void drawSoftKeys() {
        drawSoftKey(softLeft, 0, 36);
        drawSoftKey(softRight, 240, 40);
    }

    static void drawSoftKey(int label, int x, int anchor) {
        if (label != -5) {
            // Label -3 shows text 203, -2 text 70, any other label text 71.
            String s = texts[label == -3 ? 203 : label == -2 ? 70 : 71];
            int w = GameSprite.FONT.stringWidth(s) + 6;
            graphics.setColor(0);
            // Anchor 40 (BOTTOM | RIGHT) puts the box to the left of x, 36 (BOTTOM | LEFT) to its
            // right; the box is 6 pixels wider than the text, which sits 3 pixels in from the
            // edge.
            graphics.fillRect(anchor == 40 ? x - w : x, 320 - GameSprite.FONT.getHeight(), w, GameSprite.FONT.getHeight());
            graphics.setColor(16777215);
            graphics.setFont(GameSprite.FONT);
            graphics.drawString(s, anchor == 40 ? x - 3 : x + 3, 320, anchor);
        }
    }

    // ---- State machine ----

    /** The screen that runs now: the loader's two steps (0, 1) or the current screen. */
    static int current() {
        // During loading, step 1 runs screen 0 and step 2 screen 1, while the ring stays where it
        // is.
        return loaderStep > 0 ? loaderStep - 1 : levelSequence[sequencePos];
    }

    /** The screen under the current one, or the next one queued; -1 when none. */
    public static int getState() {
        return levelSequence[(sequencePos + 1) % 32];
    }

    public static void pushState(int state, boolean load) {
        // Two pushes in one frame land at sequencePos + 1 and + 2, wrapping past slot 31.
        int i = (sequencePos + 1 + queued++) % 32;
        levelSequence[i] = state;
        loadFlags[i] = load;
    }

    public static void nextState() {
        pendingSwitch = 1;
    }

    public static void openScreen(int state) {
        pendingSwitch = 2;
        pendingScreen = state;
    }

    public static void popState() {
        pendingSwitch = 3;
    }

    static void switchState() {
        // Read and cleared before any screen is called, so a screen can request the next switch.
        int kind = pendingSwitch;
        pendingSwitch = 0;
        // openScreen does not leave the current screen: it stays in the ring below the new one.
        if (kind != 2) {
            // The screen left takes its hint with it
            call(current(), 3);
            message = "";
        }
        if (kind == 2) {
            // Adding 31 modulo 32 steps back one slot, 0 becoming 31, so the covered screen is now
            // the next one and popState returns to it.
            sequencePos = (sequencePos + 31) % 32;
            levelSequence[sequencePos] = pendingScreen;
        } else if (kind == 1 && loaderStep == 0 && loadFlags[(sequencePos + 1) % 32]) {
            loaderStep = 1;
        } else if (kind == 1 && loaderStep == 1) {
            // Step 2 loads from the first item again.
            loaderStep = 2;
            loadIndex = 0;
        } else {
            // A pop, a plain advance or the end of step 2: the current slot is freed and the ring
            // moves on, after loading onto the screen that was loaded for.
            loaderStep = 0;
            levelSequence[sequencePos] = -1;
            sequencePos = (sequencePos + 1) % 32;
        }
        queued = 0;
        // A popped-to screen is not entered again, so it goes on in the state it was left in.
        if (kind != 3) {
            call(current(), 0);
        }
    }

    public static void drawGameScene(int mode) {
        // Goes by the ring alone, ignoring any loader step.
        call(levelSequence[sequencePos], mode);
    }

    /**
     * Modes: 0 enter, 1 update, 2 paint, 3 leave. Any id not listed, the mini-game screens 14 to
     * 25 among them, goes to runMiniGame.
     */
    static void call(int state, int mode) {
        switch (state) {
            case 0:
                ScreenController.resetLevel(mode);
                break;
            case 1:
                ScreenController.configureLevel(mode);
                break;
            case 2:
                ScreenController.initTitleScreen(mode);
                break;
            case 3:
                ScreenController.runPublisherSplash(mode);
                break;
            case 4:
                ScreenController.runTitleScreen(mode);
                break;
            case 5:
                ScreenController.runMainMenu(mode);
                break;
            case 6:
                ScreenController.advanceLevel(mode);
                break;
            case 7:
                ScreenController.runChartScreen(mode);
                break;
            case 8:
                ScreenController.runBestScoresScreen(mode);
                break;
            case 9:
                ScreenController.runHelpScreen(mode);
                break;
            case 10:
                ScreenController.runVersionScreen(mode);
                break;
            case 11:
                ScreenController.runSettingsScreen(mode);
                break;
            case 12:
                ScreenController.runScoreScreen(mode);
                break;
            case 13:
                ScreenController.runStatsScreen(mode);
                break;
            case 26:
                ScreenController.runOptionsMenu(mode);
                break;
            case 27:
                ScreenController.runConfirmDialog(mode);
                break;
            case 30:
                ScreenController.runNameEntry(mode);
                break;
            case 50:
                ScreenController.runIntroPrompt(mode);
                break;
            case 53:
                ScreenController.runOperatorSplash(mode);
                break;
            case 54:
                ScreenController.runPartnerSplash(mode);
                break;
            default:
                runMiniGame(mode);
                break;
        }
    }

    // ---- Loader: one item a call; the art is blank, the text table is the one real resource ----

    public static boolean loadNextStep() {
        // One item a call, in the order global, font, background, actor. With counts 2, 1, 1, 0
        // the calls load two globals, the text table, one background, and the fifth call returns
        // true.
        int i = loadIndex++;
        if (i < globalResCount) {
            if (fonts == null) {
                fonts = new GameSprite[globalResCount];
            }
            if (globalResSpecs[i * 2] >= 0) {
                fonts[i] = new GameSprite();
            }
            return false;
        }
        i -= globalResCount;
        if (i < fontResCount) {
            if (i == 0) {
                // Only the first font entry loads anything; the others only take a step each.
                texts = loadTexts(fontResSpecs[0]);
            }
            return false;
        }
        i -= fontResCount;
        if (i < bgSpriteCount) {
            if (bgSprites == null) {
                bgSprites = new GameSprite[bgSpriteCount];
            }
            bgSprites[i] = new GameSprite();
            return false;
        }
        i -= bgSpriteCount;
        if (i < actorCount) {
            sprites[actorParams[i]] = new GameSprite();
            return false;
        }
        // These counts are cleared so the next load and its progress bar start from the next
        // screen's lists; levelResCount and actorCount are left to unloadLevel.
        globalResCount = 0;
        fontResCount = 0;
        bgSpriteCount = 0;
        return true;
    }

    /** Forgets the level's resource lists, so that the next screen names its own. */
    public static void unloadLevel() {
        levelResSpecs = null;
        actorTypes = null;
        actorParams = null;
        levelResCount = 0;
        actorCount = 0;
        loadLevelData = true;
    }

    static String[] loadTexts(int id) {
        Vector lines = new Vector();
        try {
            // Reads /<id>.txt as UTF-8; each '\n' ends a line, so text after the last newline is
            // not kept. Any failure ends reading and keeps the lines read so far, possibly none.
            InputStreamReader in = new InputStreamReader(GameEngine.class.getResourceAsStream("/" + id + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        String[] t = new String[lines.size()];
        lines.copyInto(t);
        return t;
    }

    public static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16089387);
        // The + 1 keeps the divisor above zero; with four items and loadIndex 2 the bar is 160 * 2
        // / 5 = 64 pixels wide.
        g.fillRect(40, 170, 160 * loadIndex / (globalResCount + fontResCount + bgSpriteCount + actorCount + 1), 6);
        g.drawRect(40, 170, 160, 6);
        if (texts != null) {
            g.setFont(GameSprite.FONT);
            g.drawString(texts[73], 120, 150, 17);
        }
    }

    // ---- Save data: one record ----

    public static void loadRecords() {
        try {
            // Created when missing; an empty store means a first launch and gets the all-zero
            // array as record 1, otherwise record 1 is read into saveData.
            RecordStore rs = RecordStore.openRecordStore("BRBO", true);
            firstLaunch = rs.getNumRecords() == 0;
            if (firstLaunch) {
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                rs.getRecord(1, saveData, 0);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // If opening failed, firstLaunch stays false and the defaults are not written.
        if (firstLaunch) {
            resetRecords(true);
        }
    }

    public static void saveRecords(boolean now) {
        try {
            RecordStore rs = RecordStore.openRecordStore("BRBO", true);
            // Always replaces record 1 with the whole 488 bytes.
            rs.setRecord(1, saveData, 0, saveData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Clears best scores, history and unlocks; all = true also the profile and the tips setting. */
    public static void resetRecords(boolean all) {
        // A partial reset starts at 247, keeping the profile bytes 0 to 246, and skips byte 443 as
        // well.
        for (int i = all ? 0 : 247; i < saveData.length; i++) {
            if (all || i != 443) {
                saveData[i] = 0;
            }
        }
        if (all) {
            saveData[13] = 2;
            writeShort(14, 1900);
            saveData[16] = 1;
            saveData[17] = 1;
        }
        // Written by both resets: bits 0, 3, 6 and 9 of the unlock mask at 441.
        writeShort(441, 585);
        // The totals are recomputed before saving, so the menus show the cleared values.
        prepareProfile();
        saveRecords(true);
    }

    public static byte readByte(int offset) {
        return saveData[offset];
    }

    public static short readShort(int offset) {
        // Big-endian; the low byte is masked so its sign does not spread, and the high byte's sign
        // makes the result signed: bytes 0x07, 0x6C give 1900.
        return (short) (saveData[offset] << 8 | saveData[offset + 1] & 0xFF);
    }

    public static int readInt(int offset) {
        return readShort(offset) << 16 | readShort(offset + 2) & 0xFFFF;
    }

    public static String readString(int offset) {
        StringBuffer s = new StringBuffer();
        // At most six bytes, ending early at a zero byte.
        for (int i = offset; i < offset + 6 && saveData[i] != 0; i++) {
            s.append((char) saveData[i]);
        }
        return s.toString();
    }

    public static void writeByte(int offset, int value) {
        saveData[offset] = (byte) value;
    }

    public static void writeShort(int offset, int value) {
        saveData[offset] = (byte) (value >> 8);
        saveData[offset + 1] = (byte) value;
    }

    public static void writeInt(int offset, int value) {
        writeShort(offset, value >> 16);
        writeShort(offset + 2, value);
    }

    public static void writeString(int offset, String s) {
        for (int i = 0; i < 6; i++) {
            // Longer strings are cut to six characters, shorter ones padded with zero bytes.
            saveData[offset + i] = (byte) (i < s.length() ? s.charAt(i) : 0);
        }
    }

    /** What the menus show from the record: the total of best scores and the menu skin (the gender). */
    public static void prepareProfile() {
        totalScore = 0;
        // 36 ints of 4 bytes from 247 to 390.
        for (int i = 0; i < 36; i++) {
            totalScore += readInt(247 + 4 * i);
        }
        skin = readByte(13);
    }

    /** Keeps the eight date digits (stateVars 3..10: MM DD YYYY) a real date. */
    public static void onDigitChanged(int pos) {
        // Month and day are clamped to their ranges: 13/31 becomes 12/31 and 00/00 becomes 01/01;
        // the year digits are not touched.
        int month = stateVars[3] * 10 + stateVars[4];
        month = month < 1 ? 1 : month > 12 ? 12 : month;
        int day = stateVars[5] * 10 + stateVars[6];
        day = day < 1 ? 1 : day > ScreenController.daysInMonth[month - 1] ? ScreenController.daysInMonth[month - 1] : day;
        stateVars[3] = month / 10;
        stateVars[4] = month % 10;
        stateVars[5] = day / 10;
        stateVars[6] = day % 10;
    }

    public static String buildIntroText() {
        String t = texts[74];
        // The name from 7 takes the place of the first '%' in text 74.
        int i = t.indexOf('%');
        return new StringBuffer(t.substring(0, i)).append(readString(7)).append(t.substring(i + 1)).toString();
    }

    // ---- Sound: silent placeholders, none while the in-game menu is open ----

    public static void playSound(int i) {
        // Stops the previous sound first, so a muted or failing call still ends it.
        stopSound();
        if (soundOn && !ScreenController.inGameMenu) {
            try {
                player = Manager.createPlayer(GameEngine.class.getResourceAsStream("/" + i + ".wav"), "audio/x-wav");
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ---- Menus and messages ----

    /** Layout 0 a vertical list, 2 two columns with the last item alone below; items clear in mask are skipped. */
    public static void setupMenu(int layout, int count, int start, int mask) {
        menuLayout = layout;
        menuCount = count;
        menuIndex = start;
        menuMask = mask;
    }

    /** Moves the menu selection, advances the hint line, the blinking and a timed message. */
    public static void updateFrame() {
        frameCounter++;
        messageScroll += 3;
        // A type 1 message set with timer 0 ends on the 16th frame, when the timer reaches 16.
        if (messageState == 1 && ++messageTimer > 15) {
            messageState = 3;
        }
        // In the two-column layout up and down move by a whole row of two items.
        int row = menuLayout == 2 ? 2 : 1;
        boolean inRow = menuLayout == 2 && menuIndex < menuCount - 1;
        int step = 0;
        // UP or digit 2 moves up, DOWN or 8 down; LEFT or 4 moves left only from the right column
        // (odd index), RIGHT or 6 right only from the left column.
        if ((keysPressed & 0x4004) != 0) {
            step = -row;
        } else if ((keysPressed & 0x20100) != 0) {
            step = row;
        } else if (inRow && (keysPressed & 0x8010) != 0 && (menuIndex & 1) == 1) {
            step = -1;
        } else if (inRow && (keysPressed & 0x10040) != 0 && (menuIndex & 1) == 0) {
            step = 1;
        }
        int i = menuIndex + step;
        // Past the last pair the selection goes to the lone last item: with five items, down from
        // 3 gives 5, which becomes 4.
        if (inRow && i >= menuCount) {
            i = menuCount - 1;
        }
        // Masked-out items are skipped in the direction of travel; if the search leaves the list,
        // the selection stays put, as there is no wrap-around.
        while (step != 0 && i >= 0 && i < menuCount && (menuMask >> i & 1) == 0) {
            i += step > 0 ? 1 : -1;
        }
        if (step != 0 && i >= 0 && i < menuCount) {
            menuIndex = i;
        }
    }

    public static int blinkColor(int a, int b) {
        // Swaps every four frames: frames 0 to 3 give a, 4 to 7 give b.
        return (frameCounter & 4) == 0 ? a : b;
    }

    /** Type 0: a hint on the bottom line; type 1: a short pause, messageState 3 when it is over. */
    public static void setMessage(int type, String text) {
        message = text;
        messageState = type == 0 ? 2 : 1;
        messageTimer = 0;
        messageScroll = 0;
    }

    public static void drawMessage() {
        // messageBoxed is cleared here, so a boxed message hides the hint line for one frame only.
        if (messageBoxed || messageState != 2 || message == null || message.length() == 0) {
            messageBoxed = false;
            return;
        }
        fonts[1].setPalette(1);
        fonts[1].measureString(message);
        int w = GameUtil.textWidth;
        graphics.setColor(16774352);
        graphics.fillRect(0, 298, 240, 22);
        graphics.setClip(0, 298, 240, 22);
        // Text up to 236 pixels is centered; wider text enters from the right edge and repeats
        // every w + 240 pixels: with w 300 and scroll 300, x is -60.
        fonts[1].drawString(graphics, message, w <= 236 ? 120 - w / 2 : 240 - messageScroll % (w + 240), 301, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /** The message in a box in the middle of the screen, instead of the hint line. */
    public static void drawMessageBox(boolean panel) {
        if (panel) {
            drawPanel(20, 70, 200, 160);
        }
        fonts[1].setPalette(1);
        // Wrapped into a 180 by 150 box centered on (120, 150), not scrolled.
        fonts[1].drawWrapped(graphics, message, 120, 150, 180, 150, 0, true);
        messageBoxed = true;
    }

    public static void drawPrompt(GameSprite font, int x, int y, int anchor) {
        font.drawString(graphics, texts[72], x, y, anchor);
    }

    public static void drawTitle(Graphics g, String title) {
        g.setClip(0, 0, 240, 320);
        g.setColor(backColor);
        g.fillRect(0, 0, 240, 320);
        g.setColor(accentColor);
        g.fillRect(0, 0, 240, 34);
        g.setColor(16777215);
        g.setFont(GameSprite.FONT);
        g.drawString(title, 120, 9, 17);
    }

    public static void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(16774352);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawArrow(GameSprite font, int frame, int x, int y, int dx, int dy, int amplitude) {
        // The offset cycles 0 to amplitude - 1 along (dx, dy); amplitude must not be zero.
        int offset = frameCounter % amplitude;
        font.paintFrame(graphics, frame, x + dx * offset, y + dy * offset, 0, 0, 0);
    }

    /** A rating 0..99 shown as 1..100 percent on its gauge. */
    public static void drawRating(int x, int y, int value) {
        fonts[0].paintFrame(graphics, 0, x, y, 0, 0, 0);
        // Values 0 to 99 pick gauge frames 3 to 12.
        fonts[0].paintFrame(graphics, 3 + value / 10, x, y, 0, 0, 0);
        fonts[3].setPalette(1);
        fonts[3].drawString(graphics, (value + 1) + "%", x, y, 3);
    }

    /**
     * Axes from the origin (x, y) over w by h, reaching overhang pixels past the plot,
     * with grid lines at xDivs and yDivs divisions and, with xNumbers, the numbers of the x divisions.
     * labelGap, yFont and the axis titles are not drawn by this renderer.
     */
    public static void drawChart(int x, int y, int w, int h, boolean vGrid, boolean hGrid, int xDivs, int yDivs,
            int overhang, int labelGap, boolean xNumbers, int xFont, int yFont, String xTitle, String yTitle) {
        graphics.setColor(12632256);
        for (int i = 1; vGrid && i <= xDivs; i++) {
            // Integer division spaces the lines; y is the bottom of the plot and the chart grows
            // upward.
            graphics.drawLine(x + i * w / xDivs, y, x + i * w / xDivs, y - h);
        }
        for (int i = 1; hGrid && i <= yDivs; i++) {
            graphics.drawLine(x, y - i * h / yDivs, x + w, y - i * h / yDivs);
        }
        graphics.setColor(0);
        graphics.drawLine(x, y, x + w + overhang, y);
        graphics.drawLine(x, y, x, y - h - overhang);
        for (int i = 0; xNumbers && i <= xDivs; i++) {
            fonts[xFont].setPalette(1);
            // Numbers 1 to xDivs + 1, one at each division starting at the origin.
            fonts[xFont].drawNumber(graphics, i + 1, x + i * w / xDivs, y + 2, 17);
        }
    }

    // ---- Rating ----

    public static int medalFrame(int score) {
        // One step per 200 points, capped at 5: 650 points give 3, negative scores 0.
        return score < 0 ? 0 : Math.min(score / 200, 5);
    }

    /** The text commenting a rating change: big rise, rise, no change, drop, big drop. */
    public static int ratingComment(int before, int after) {
        int change = after - before;
        // Above +10 gives text 75, +1 to +10 text 76, 0 text 77, -1 to -5 text 78, below -5 text
        // 79.
        return change > 10 ? 75 : change > 0 ? 76 : change == 0 ? 77 : change >= -5 ? 78 : 79;
    }

    public static boolean hasNewUnlock() {
        return unlockPending;
    }

    public static void drawUnlock() {
        fonts[3].setPalette(3);
        fonts[3].drawString(graphics, texts[unlockIndex], 120, 150, 3);
        // Cleared once drawn, so hasNewUnlock is false until the next unlock.
        unlockPending = false;
    }

    // ---- The round shared by the twelve mini-games (states 14..25) ----

    /** A short transition before the round; no input is taken until it ends. time is in 1/100 s. */
    public static void setTransition(int type, int time) {
        // Stored in ms: time 50 gives 500 ms.
        transitionTime = time * 10;
        transitionTimer = transitionTime;
    }

    public static boolean acceptsInput() {
        return transitionTimer <= 0;
    }

    public static void resetGame() {
        // -1 marks that no round has been chosen yet.
        gameType = -1;
        level = -1;
        stage = -1;
        difficulty = -1;
        points = 0;
        hits = 0;
        misses = 0;
        medal = 0;
        transitionTimer = 0;
    }

    /** Time for an answer in ms: less for a later stage and a higher difficulty (a test round plays Normal). */
    static int answerTime() {
        // Difficulty 2 at stage 2 gives 7000 - 3000 - 1000 = 3000 ms; a test round at stage 0
        // gives 5500 ms.
        return 7000 - 1500 * (difficulty < 0 ? 1 : difficulty) - 500 * stage;
    }

    static void runMiniGame(int mode) {
        if (mode == 0) {
            points = 0;
            hits = 0;
            misses = 0;
            question = 0;
            // No right soft key; the left one shows Menu.
            setSoftKeys(-5, -1);
            newQuestion();
        }
        if (mode == 1) {
            pollSoftKeys();
            if (softKey == 2) {
                // The options screen opens over the round without leaving it, and popping back
                // does not enter the round again, so it resumes where it was.
                openScreen(26);
            } else if (!acceptsInput()) {
                transitionTimer -= frameTime;
            } else if (overlayActive) {
                roundTimer += frameTime;
                // A number to remember stays 1500 ms, other questions 600 ms, before the answers
                // appear.
                if (roundTimer >= (level == 1 ? 1500 : 600)) {
                    overlayActive = false;
                    roundTimer = 0;
                }
            } else {
                roundTimer += frameTime;
                // LEFT or 4 picks the left panel, RIGHT or 6 the right one.
                int pick = (keysPressed & 0x8010) != 0 ? 0 : (keysPressed & 0x10040) != 0 ? 1 : -1;
                // A timeout leaves pick at -1, which never equals correctSide and so counts as a
                // miss.
                if (pick >= 0 || roundTimer >= answerTime()) {
                    if (pick == correctSide) {
                        hits++;
                        points += 100;
                        playSound(1);
                    } else {
                        misses++;
                        // Points can go below zero: ten misses give -500 and medal 0.
                        points -= 50;
                        playSound(4);
                    }
                    // Ten questions make a round.
                    if (++question < 10) {
                        newQuestion();
                    } else {
                        endRound();
                    }
                }
            }
        }
        if (mode == 2) {
            // Screens 14 to 25 take their titles from texts 0 to 11.
            drawTitle(graphics, texts[levelSequence[sequencePos] - 14]);
            drawGameBackground();
            drawGameOverlay();
            fonts[3].setPalette(3);
            // Label 80 + level, or 84 while a number to remember is being shown.
            fonts[3].drawString(graphics, texts[level == 1 && overlayActive ? 84 : 80 + level], 120, 80, 17);
            // The number to remember disappears once the answers appear.
            if (level != 1 || overlayActive) {
                fonts[3].drawString(graphics, questionText, 120, 115, 17);
            }
            for (int side = 0; side < 2 && !overlayActive; side++) {
                int x = 10 + 115 * side;
                drawPanel(x, 150, 105, 90);
                if (level == 3) {
                    // Squares in distinct cells of a 5 x 4 grid
                    graphics.setColor(ScreenController.barColors[side << 1]);
                    for (int i = 0; i < answers[side]; i++) {
                        // As 7 and 20 share no factor, counts up to 20 land in distinct cells;
                        // question and side shift the pattern.
                        int cell = (i * 7 + question + side * 3) % 20;
                        // cell % 5 is the column and cell / 5 the row.
                        graphics.fillRect(x + 4 + cell % 5 * 20, 154 + cell / 5 * 21, 15, 15);
                    }
                } else {
                    fonts[3].drawNumber(graphics, answers[side], x + 52, 195, 3);
                }
            }
            drawSoftKeys();
            if (transitionTimer > 0) {
                graphics.setColor(0);
                // The curtain's height shrinks in step with the transition time left.
                graphics.fillRect(0, 0, 240, 320 * transitionTimer / transitionTime);
            }
        }
    }

    /** A question of the round's category; the stage and the difficulty set the size of its numbers. */
    static void newQuestion() {
        // k grows with stage and difficulty: stage 1 at difficulty 2 gives k = 4, so a and b fall
        // in 1 to 36; the mask keeps the random values non-negative.
        int k = 1 + stage + (difficulty < 0 ? 1 : difficulty);
        int a = 1 + (random.nextInt() & 0xffff) % (9 * k);
        int b = 1 + (random.nextInt() & 0xffff) % (9 * k);
        int right;
        StringBuffer q = new StringBuffer();
        if (level == 0) {
            // The next number of an arithmetic sequence
            b = 1 + b % (2 + k);
            for (int i = 0; i < 4; i++) {
                q.append(a + i * b).append(", ");
            }
            q.append('?');
            right = a + 4 * b;
        } else if (level == 1) {
            // A number to remember
            right = a * 100 + b;
            q.append(right);
        } else if (level == 2) {
            // A sum, a difference or a product, by stage
            if (stage == 2) {
                // Products use a factor of 2 to 9.
                b = 2 + b % 8;
            }
            // A difference is shown as (a + b) - b so the answer a stays positive: a = 6, b = 4
            // shows "10 - 4 = ?", answer 6.
            right = stage == 0 ? a + b : stage == 1 ? a : a * b;
            q.append(stage == 1 ? a + b : a).append(stage == 0 ? " + " : stage == 1 ? " - " : " x ").append(b).append(" = ?");
        } else {
            // How many squares the fuller side holds
            right = 4 + a % (3 * k);
        }
        // The wrong answer differs by 1 to 3.
        int change = 1 + (random.nextInt() & 0xffff) % 3;
        correctSide = random.nextInt() & 1;
        answers[correctSide] = right;
        // Counting rounds always make the wrong side smaller, so the fuller side is the right one
        // and it still holds at least one square; other rounds go up or down at random.
        answers[1 - correctSide] = level == 3 || (random.nextInt() & 1) == 0 ? right - change : right + change;
        questionText = q.toString();
        // Each question is first shown alone.
        overlayActive = true;
        roundTimer = 0;
    }

    static void endRound() {
        medal = medalFrame(points);
        if (gameType == 0) {
            categoryScores[level] = points;
            // The rating byte is 99 * hits / 10: ten hits give 99, seven give 69.
            saveData[391 + level] = (byte) (99 * hits / 10);
        }
        // Bit level * 3 + stage + 1 is the next stage of this category: level 1 at stage 0 gives
        // bit 4.
        int next = 1 << level * 3 + stage + 1;
        // Needs medal 3, so at least 600 points, a stage below 2 and a bit not yet set; the record
        // is saved at once.
        if (medal >= 3 && stage < 2 && (readShort(441) & next) == 0) {
            writeShort(441, readShort(441) | next);
            unlockIndex = level * 3 + stage + 1;
            unlockPending = true;
            saveRecords(true);
        }
        // Texts from 84 on name the medal won.
        rewardIndex = 84 + medal;
        nextState();
    }

    public static void drawGameBackground() {
        graphics.setColor(backColor);
        // Fills below the 34-pixel title bar.
        graphics.fillRect(0, 34, 240, 286);
        bgSprites[0].paintFrame(graphics, 0, 120, 160, 0, 0, 0);
    }

    /** The round's HUD: question number, points and the time left. */
    public static void drawGameOverlay() {
        fonts[1].setPalette(1);
        fonts[1].drawString(graphics, texts[91] + (question + 1) + "/10", 4, 38, 20);
        fonts[1].drawNumber(graphics, points, 236, 38, 24);
        graphics.setColor(12591104);
        // The time bar stays full while the question shows alone, then shrinks: with answerTime
        // 5000 and roundTimer 2500 it is 120 pixels wide.
        graphics.fillRect(0, 58, overlayActive ? 240 : 240 * Math.max(0, answerTime() - roundTimer) / answerTime(), 4);
    }
}
