/*
 * Runs the game's screens as static handlers that each take a phase, and holds the small pieces of
 * state those screens pass to one another. Handlers share GameEngine's scratch arrays stateVars
 * and stateTexts, which phase 0 usually reallocates. Most menus run a sub-state machine in phase 1
 * by copying nextSubState into subState before acting, so a transition chosen in one frame is
 * handled in the next. Screens move on through pushState, nextState, popState and openScreen, and
 * results come back through fields here: pendingAction from the confirmation dialog,
 * nextScreenOverride with GameEngine.menuReturn between settings, main menu and profile editor,
 * and inGameMenu for pages opened from the options menu. Progress is kept at fixed offsets of the
 * save block: best scores from 247, stage unlock bits at 441, and the rating history from 391 with
 * its entry count at 436.
 */
import javax.microedition.lcdui.Image;

/**
 * Static screen handlers. Each handler is called with a phase:
 * 0 = init, 1 = update, 2 = paint, 3 = cleanup.
 */
public final class ScreenController {

    // ---- Screen state tracking ----
    public static int currentScreen;
    /**
     * Level whose background palettes configureLevel mode 3 last applied. Mode 0 of configureLevel
     * and resetLevel compare it with GameEngine.level to decide whether the background sprites
     * must be rebuilt or released. The main menu sets it to 5 together with the level so the two
     * match.
     */
    public static int previousLevel;

    // ---- Level theme colors, two per level ----
    public static int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};

    /**
     * Update-frame counter for resetLevel. Mode 0 zeroes it, and the post-increment test in mode 1
     * first succeeds on the sixth update call (values 0 to 4 fail, 5 passes).
     */
    public static int pauseCounter;

    // ---- Cheat code sequence state ----
    static int cheatProgress;
    /**
     * Progress value once all four cheat steps have matched; it equals cheatSteps[4].
     */
    static int cheatComplete = 15;
    /**
     * Key mask each cheat step expects, indexed by step 1 to 4 (2, 8, 64, 512). The loop starts at
     * step 1, so entry 0 is never read.
     */
    static int[] cheatMasks = {2, 2, 8, 64, 512};
    /**
     * Progress value reached after each step. Every value adds one more low bit (0, 1, 3, 7, 15).
     * A step matches only when the progress, masked with that step's value, equals the previous
     * step's value. Example: progress 3 with mask 64 down gives 3 & 7 = 3 = cheatSteps[2], so
     * progress becomes 7. A wrong key does not reset progress; only completing the sequence sets
     * it back to 0.
     */
    static int[] cheatSteps = {0, 1, 3, 7, 15};
    /**
     * Frames left for the cheat on/off notice. Completion sets it to 10, and the main menu's paint
     * counts it down while drawing the text at y = 320 - (10 - cheatTimer), so the notice rises
     * one pixel per frame from 320 to 311.
     */
    static int cheatTimer = 0;

    /**
     * True from options-menu mode 0 to its mode 3. The help and best-score screens test it to draw
     * the in-game panel layout, to skip their own input or frame updates, and to leave the main
     * menu's sub-state alone when they close.
     */
    public static boolean inGameMenu;
    /**
     * The options menu's six item labels, built in its mode 0 and dropped in mode 3. The paint
     * step appends the on/off word to entry 3, the sound item.
     */
    public static String[] menuLabels;

    // ---- Chart legend positions: {x, y} pairs ----
    static final int[] legendPositions = {34, 260, 137, 260, 34, 285, 137, 285};

    /**
     * Scroll position passed to drawWrapped on the version screen. It is reset on entry and
     * whenever drawWrapped reports nothing left to scroll, so the text loops.
     */
    public static int scrollOffset;

    // ---- Version suffix (from the MIDlet property, shown on the version screen) ----
    public static final String versionSuffix = new StringBuffer()
            .append(GloftBRBO.instance.getAppProperty("MIDlet-Version")).append("|").toString();

    // ---- Stats screen bar colors ----
    public static int[] barColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0};

    /**
     * Five particle sprites created by runStatsScreen mode 0. They are spawned, updated and
     * painted only while the animated rating gain is positive.
     */
    public static ParticleSprite[] particles;
    /**
     * Paint frames since the last particle spawn. A spawn happens only once it exceeds 4, and each
     * spawn sets it back to 0. runStatsScreen does not reset it on entry.
     */
    public static int particleTimer;

    // ---- Prompt screen state ----
    public static int introTimer;
    /**
     * 0 while the intro text is shown and 1 once 4000 ms of frame time have passed. It switches
     * both the input handling and the drawing of runIntroPrompt.
     */
    public static int introPhase;
    /**
     * Result of runIntroPrompt: 1 when the lower row was confirmed, else 0. runTitleScreen mode 0
     * turns sound off when it is 1.
     */
    public static int promptChoice;

    // ---- Prompt text indices ----
    public static int promptText;
    /**
     * promptYes and promptNo, like promptText, are text indices set by initTitleScreen mode 0 (146
     * and 147). runIntroPrompt draws promptYes on the upper row at y 160 and promptNo on the lower
     * row at y 194.
     */
    public static int promptYes;
    public static int promptNo;

    /**
     * Help page state: [0] level 0 to 3, [1] stage 0 to 2, [2] scroll offset of the guide text,
     * [3] focused selector row (0 level, 1 stage), and [4] measured width of the focused
     * selector's text, used to place its left arrow.
     */
    public static int[] helpVars;
    /**
     * 28 help strings: 0 to 3 are level names, 4 to 15 stage names at 4 + 3*level + stage, and 16
     * to 27 guide texts at 16 + 3*level + stage.
     */
    public static String[] helpTexts;
    /**
     * Best-score page state using the same slot meanings as helpVars for [0], [1], [3] and [4].
     * Here [4] is the text width plus 14. This class reads or writes no other slot.
     */
    public static int[] bestScoreVars;
    /**
     * 16 best-score strings: 0 to 3 are level names and 4 to 15 stage names at 4 + 3*level +
     * stage.
     */
    public static String[] bestScoreTexts;

    /**
     * Answer left by runConfirmDialog: 0 none, 1 closed with soft key 1, 2 confirmed with soft key
     * 2. The menus that open screen 27 read it on their next update, act on it for the item still
     * selected, and set it back to 0.
     */
    public static int pendingAction;
    /**
     * Text index the confirmation dialog draws; its mode 0 sets it to 175.
     */
    public static int dialogText;
    /**
     * The profile name being typed. It is created on first use and cleared and refilled from save
     * string 7 on later visits. The on-screen keyboard adds letters only while it holds fewer than
     * 6 characters.
     */
    public static StringBuffer nameBuffer;
    /**
     * Start page for runNameEntry. A value of 0 or more jumps to that page and makes the editor
     * return to the settings screen with menuReturn 2 after one edit. -2 keeps the nextSubState
     * already chosen by main menu sub-state 9. -1, the default, starts at the name page. Name
     * entry mode 3 resets it to -1.
     */
    public static int nextScreenOverride = -1;

    /**
     * On-screen keyboard characters, laid out as 4 rows of 9; the key at row r and column c is
     * entry r*9 + c.
     */
    public static final String[] keyboardChars = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9"};

    /**
     * Lengths of the twelve months in order, with February given as 29 days.
     */
    public static final byte[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    // ---- Splash screen images and frame counter ----
    public static Image operatorLogo;
    /**
     * The splash images are each loaded on first use in their screen's mode 0 and set to null in
     * mode 3 so the image memory can be reclaimed.
     */
    public static Image partnerLogo;
    public static Image publisherLogo;
    /**
     * Frame counter shared by the three splash screens. Each one zeroes it in mode 3 so the next
     * splash counts from 0.
     */
    public static int splashTimer = 0;

    /**
     * Configure level-specific resources and actor lists.
     */
    public static final void configureLevel(int mode) {
        // ---- Mode 0: Select resources for the current state ----
        if (mode == 0) {
            // The state id is stored so that mode 3 of this method and resetLevel, which run
            // later, see the same screen that mode 0 configured.
            currentScreen = GameEngine.getState();
            // Background selection runs only for screen 5, for screens 7 to 11, or when the level
            // has changed since mode 3 last ran. Otherwise the current background specs and
            // sprites stay in place and are reused.
            if (currentScreen == 5 || previousLevel != GameEngine.level || currentScreen >= 7 && currentScreen <= 11) {
                // Play and other screens take the level's theme; screen 7 and the group of 5 and 8
                // to 11 take fixed menu backgrounds.
                if (currentScreen != 5 && (currentScreen < 7 || currentScreen > 11)) {
                    // Only levels 0 to 4 pick a theme here. For any other level the previous specs
                    // and colours are left unchanged.
                    if (GameEngine.level < 5) {
                        // Addition binds tighter than the shift, so this is 1 << (level + 1).
                        // Level 2 gives 8, and mode 3 applies palette 3 to match.
                        int levelFlag = 1 << GameEngine.level + 1;
                        GameEngine.bgSpriteCount = 3;
                        // Specs are (resource id, flag) pairs, one per background sprite. All
                        // three resources 13, 14 and 15 get the level's flag.
                        GameEngine.bgSpriteSpecs = new int[] {13, levelFlag, 14, levelFlag, 15, levelFlag};
                        // palette holds two colours per level: the accent at index 2*level and the
                        // back colour at 2*level + 1, so level 1 reads entries 2 and 3.
                        GameEngine.accentColor = palette[GameEngine.level << 1];
                        GameEngine.backColor = palette[(GameEngine.level << 1) + 1];
                    }
                } else if (currentScreen == 7) {
                    GameEngine.bgSpriteCount = 3;
                    // Screen 7 differs from the other menu background only in the flag of resource
                    // 14 (1 here, 31 there) and in its accent colour.
                    GameEngine.bgSpriteSpecs = new int[] {13, 2, 14, 1, 15, 1};
                    GameEngine.accentColor = 5328205;
                    GameEngine.backColor = 6858447;
                } else {
                    GameEngine.bgSpriteCount = 3;
                    GameEngine.bgSpriteSpecs = new int[] {13, 2, 14, 31, 15, 1};
                    GameEngine.accentColor = 16089387;
                    GameEngine.backColor = 6858447;
                }
            }
            // Per-screen resource and actor lists for the engine's loader. Level resources are
            // (id, flag) pairs counted by levelResCount. Actor lists are two parallel arrays of
            // type and parameter, sized by actorCount.
            switch (currentScreen) {
                case 2:
                    GameEngine.globalResCount = 9;
                    // Nine (id, flag) pairs matching globalResCount; the last pair is (-1, 0).
                    GameEngine.globalResSpecs = new int[] {1, 1, 2, 31, 3, 15, 4, 63, 5, 1, 6, 3, 9, 1, 10, 1, -1, 0};
                    GameEngine.fontResCount = 3;
                    // Three font resource ids; the first is offset by saved byte 20, so a stored 2
                    // selects resource 37.
                    GameEngine.fontResSpecs = new int[] {35 + GameEngine.readByte(20), 11, 45};
                    break;
                case 3:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {0, 1};
                    // loadLevelData is cleared for screens 3, 4, 50 and any unlisted id, and left
                    // as it was for the others; this method never sets it true.
                    GameEngine.loadLevelData = false;
                    break;
                case 4:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {41, 1};
                    GameEngine.actorCount = 1;
                    GameEngine.actorTypes = new int[GameEngine.actorCount];
                    GameEngine.actorParams = new int[GameEngine.actorCount];
                    // Actor 19 also starts the screen 5 list below, there with parameter 3 instead
                    // of 0.
                    GameEngine.actorTypes[0] = 19; GameEngine.actorParams[0] = 0;
                    GameEngine.loadLevelData = false;
                    break;
                case 5:
                    GameEngine.levelResCount = 2;
                    // Screens 5, 7, 8 and 9 load the same two level resources. Screens 7, 8 and 9
                    // share identical actor lists, while screens 10 and 11 reach the default
                    // branch and load nothing here.
                    GameEngine.levelResSpecs = new int[] {16, 1, 17, 31};
                    GameEngine.actorCount = 4;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 19; GameEngine.actorParams[0] = 3;
                    GameEngine.actorTypes[1] = 20; GameEngine.actorParams[1] = 0;
                    GameEngine.actorTypes[2] = 21; GameEngine.actorParams[2] = 1;
                    GameEngine.actorTypes[3] = 22; GameEngine.actorParams[3] = 2;
                    break;
                case 7:
                    GameEngine.levelResCount = 2;
                    GameEngine.levelResSpecs = new int[] {16, 1, 17, 31};
                    GameEngine.actorCount = 2;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 20; GameEngine.actorParams[0] = 0;
                    GameEngine.actorTypes[1] = 21; GameEngine.actorParams[1] = 1;
                    break;
                case 8:
                    GameEngine.levelResCount = 2;
                    GameEngine.levelResSpecs = new int[] {16, 1, 17, 31};
                    GameEngine.actorCount = 2;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 20; GameEngine.actorParams[0] = 0;
                    GameEngine.actorTypes[1] = 21; GameEngine.actorParams[1] = 1;
                    break;
                case 9:
                    GameEngine.levelResCount = 2;
                    GameEngine.levelResSpecs = new int[] {16, 1, 17, 31};
                    GameEngine.actorCount = 2;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 20; GameEngine.actorParams[0] = 0;
                    GameEngine.actorTypes[1] = 21; GameEngine.actorParams[1] = 1;
                    break;
                case 12:
                    GameEngine.levelResCount = 2;
                    // Screen 12 uses five actors, 55 to 59, with parameters 1 to 5.
                    GameEngine.levelResSpecs = new int[] {42, 1, 43, 3};
                    GameEngine.actorCount = 5;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 55; GameEngine.actorParams[0] = 1;
                    GameEngine.actorTypes[1] = 56; GameEngine.actorParams[1] = 2;
                    GameEngine.actorTypes[2] = 57; GameEngine.actorParams[2] = 3;
                    GameEngine.actorTypes[3] = 58; GameEngine.actorParams[3] = 4;
                    GameEngine.actorTypes[4] = 59; GameEngine.actorParams[4] = 5;
                    break;
                case 13:
                    GameEngine.levelResCount = 3;
                    // Screen 13 combines actors 20 and 21 from the menu screens, actor 55 from
                    // screen 12, and five actors 68 to 72 that all take parameter 4.
                    GameEngine.levelResSpecs = new int[] {16, 1, 7, 1, 8, 1};
                    GameEngine.actorCount = 8;
                    GameEngine.actorTypes = new int[GameEngine.actorCount]; GameEngine.actorParams = new int[GameEngine.actorCount];
                    GameEngine.actorTypes[0] = 20; GameEngine.actorParams[0] = 0;
                    GameEngine.actorTypes[1] = 21; GameEngine.actorParams[1] = 1;
                    GameEngine.actorTypes[2] = 55; GameEngine.actorParams[2] = 1;
                    GameEngine.actorTypes[3] = 68; GameEngine.actorParams[3] = 4;
                    GameEngine.actorTypes[4] = 69; GameEngine.actorParams[4] = 4;
                    GameEngine.actorTypes[5] = 70; GameEngine.actorParams[5] = 4;
                    GameEngine.actorTypes[6] = 71; GameEngine.actorParams[6] = 4;
                    GameEngine.actorTypes[7] = 72; GameEngine.actorParams[7] = 4;
                    break;
                case 14:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {29, 1};
                    break;
                case 15:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {31, 31};
                    break;
                case 16:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {34, 3};
                    break;
                case 17:
                // Screens 17 and 18 set no level resources of their own but still receive the
                // shared actor list below.
                case 18:
                    break;
                case 19:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {23, 1};
                    break;
                case 20:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {30, 3};
                    break;
                case 21:
                    GameEngine.levelResCount = 2;
                    GameEngine.levelResSpecs = new int[] {27, 1, 28, 31};
                    break;
                case 22:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {33, 15};
                    break;
                case 23:
                    GameEngine.levelResCount = 2;
                    GameEngine.levelResSpecs = new int[] {25, 255, 26, 15};
                    break;
                case 24:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {24, 1};
                    break;
                case 25:
                    GameEngine.levelResCount = 1;
                    GameEngine.levelResSpecs = new int[] {32, 31};
                    break;
                case 50:
                    GameEngine.loadLevelData = false;
                    break;
                default:
                    GameEngine.loadLevelData = false;
                    break;
            }
            // Screens 14-25 share one actor list
            if (currentScreen >= 14 && currentScreen <= 25) {
                // Play screens 14 to 25 (ids 14 + level*3 + stage) all use this 14-actor list.
                // Their switch cases only choose the level resources, so this block overwrites no
                // list they set.
                GameEngine.actorCount = 14;
                GameEngine.actorTypes = new int[GameEngine.actorCount];
                GameEngine.actorParams = new int[GameEngine.actorCount];
                GameEngine.actorTypes[0] = 46; GameEngine.actorParams[0] = 7;
                GameEngine.actorTypes[1] = 47; GameEngine.actorParams[1] = 6;
                GameEngine.actorTypes[2] = 48; GameEngine.actorParams[2] = 8;
                GameEngine.actorTypes[3] = 49; GameEngine.actorParams[3] = 4;
                GameEngine.actorTypes[4] = 50; GameEngine.actorParams[4] = 5;
                GameEngine.actorTypes[5] = 51; GameEngine.actorParams[5] = 2;
                GameEngine.actorTypes[6] = 52; GameEngine.actorParams[6] = 2;
                GameEngine.actorTypes[7] = 53; GameEngine.actorParams[7] = 1;
                GameEngine.actorTypes[8] = 60; GameEngine.actorParams[8] = 1;
                GameEngine.actorTypes[9] = 61; GameEngine.actorParams[9] = 1;
                GameEngine.actorTypes[10] = 62; GameEngine.actorParams[10] = 1;
                GameEngine.actorTypes[11] = 63; GameEngine.actorParams[11] = 0;
                GameEngine.actorTypes[12] = 64; GameEngine.actorParams[12] = 0;
                GameEngine.actorTypes[13] = 73; GameEngine.actorParams[13] = 1;
            }
        }

        // ---- Mode 1: Load step by step, continue when done ----
        if (mode == 1 && GameEngine.loadNextStep()) {
            // Called once per update; the state advances only when loadNextStep reports that
            // loading is complete.
            GameEngine.nextState();
        }

        // ---- Mode 2: Draw loading screen ----
        if (mode == 2) {
            // Both soft keys are set to -5 for the duration of loading.
            GameEngine.setSoftKeys(-5, -5);
            GameEngine.drawLoading(GameEngine.graphics);
        }

        // ---- Mode 3: Apply level palettes to background sprites ----
        if (mode == 3) {
            // Repeats mode 0's test on the stored currentScreen, so palettes are applied to
            // exactly the sprites that mode 0 chose to rebuild.
            if (currentScreen == 5 || previousLevel != GameEngine.level || currentScreen >= 7 && currentScreen <= 11) {
                if (currentScreen != 5 && (currentScreen < 7 || currentScreen > 11)) {
                    if (GameEngine.level < 5) {
                        // Palette index level + 1 matches the flag bit 1 << (level + 1) requested
                        // in mode 0, for example palette 3 with flag 8 at level 2.
                        GameEngine.bgSprites[0].setPalette(GameEngine.level + 1);
                        GameEngine.bgSprites[2].setPalette(GameEngine.level + 1);
                        GameEngine.bgSprites[1].setPalette(GameEngine.level + 1);
                    }
                } else {
                    // Menu backgrounds were requested with flag 2 for resource 13 and flag 1 for
                    // resource 14, which match palettes 1 and 0 here. The third sprite is
                    // recoloured only on screen 7.
                    GameEngine.bgSprites[0].setPalette(1);
                    GameEngine.bgSprites[1].setPalette(0);
                    if (currentScreen == 7) {
                        GameEngine.bgSprites[2].setPalette(0);
                    }
                }
                // Recording the level only after palettes are set lets the next configureLevel and
                // resetLevel skip rebuilding while the level stays the same.
                previousLevel = GameEngine.level;
            }
            // Reclaims memory left over from loading before the screen starts.
            GameUtil.collectGarbage();
        }
    }

    /**
     * Reset level state and clear per-level data.
     */
    public static final void resetLevel(int mode) {
        // ---- Mode 0: Unload level and release background sprites when they change ----
        if (mode == 0) {
            // The level is always unloaded; background sprites are released only under the test
            // below.
            GameEngine.unloadLevel();
            // currentScreen still holds the id read by the last configureLevel mode 0. Unlike that
            // method, screens 7 to 11 do not force a release here, so their backgrounds survive
            // while the level is unchanged.
            if (currentScreen == 5 || previousLevel != GameEngine.level) {
                for (int i = 0; GameEngine.bgSprites != null && i < GameEngine.bgSprites.length; i++) {
                    if (GameEngine.bgSprites[i] != null) {
                        // Image data is dropped from each sprite, then the array and its specs are
                        // set to null, so the next configureLevel must build them again.
                        GameEngine.bgSprites[i].imageData = null;
                    }
                }
                GameEngine.bgSprites = null;
                GameEngine.bgSpriteSpecs = null;
            }
            GameUtil.collectGarbage();
            // Restarts the frame count that mode 1 waits on.
            pauseCounter = 0;
        }
        // ---- Mode 1: Continue after a few frames ----
        if (mode == 1 && pauseCounter++ >= 5) {
            // Reached on the sixth update after mode 0; pauseCounter keeps incrementing even after
            // this.
            GameEngine.nextState();
        }
    }

    /**
     * Initialize the title screen.
     */
    public static final void initTitleScreen(int mode) {
        if (mode == 0) {
            // Text indices for runIntroPrompt: the question and its two answers.
            promptText = 145;
            promptYes = 146;
            promptNo = 147;
            // Registers screens 50 and 4, in that order, and leaves immediately. This screen does
            // all its work in phase 0.
            GameEngine.pushState(50, true);
            GameEngine.pushState(4, true);
            GameEngine.nextState();
        }
    }

    /**
     * Run the operator splash screen.
     */
    public static final void runOperatorSplash(int mode) {
        // ---- Mode 0: Load and draw the splash image ----
        if (mode == 0) {
            try {
                // Clears the full 240x320 screen to white before drawing. Any exception from the
                // clip, fill, load or draw is ignored.
                GameEngine.graphics.setClip(0, 0, 240, 320);
                GameEngine.graphics.setColor(16777215);
                GameEngine.graphics.fillRect(0, 0, 240, 320);
                if (operatorLogo == null) {
                    operatorLogo = Image.createImage("/mobile.png");
                }
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the logo is centred on (120,
                // 160), the middle of the screen.
                GameEngine.graphics.drawImage(operatorLogo, 120, 160, 3);
            } catch (Exception ex) {
            }
        }
        // ---- Mode 1: Count frames, then continue ----
        if (mode == 1) {
            // Counts update calls rather than time. The check first passes on the 21st call, when
            // the counter reaches 21, and then registers screen 54.
            splashTimer++;
            if (splashTimer > 20) {
                GameEngine.pushState(54, true);
                GameEngine.nextState();
            }
        }
        // ---- Mode 2: Draw the splash image each frame ----
        if (mode == 2) {
            GameEngine.graphics.drawImage(operatorLogo, 120, 160, 3);
        }
        // ---- Mode 3: Free the image and counter ----
        if (mode == 3) {
            // Frees the logo and zeroes the shared counter so the next splash starts from 0.
            operatorLogo = null;
            splashTimer = 0;
        }
    }

    /**
     * Run the partner splash screen.
     */
    public static final void runPartnerSplash(int mode) {
        // ---- Mode 0: Load and draw the splash image ----
        if (mode == 0) {
            try {
                GameEngine.graphics.setClip(0, 0, 240, 320);
                GameEngine.graphics.setColor(16777215);
                GameEngine.graphics.fillRect(0, 0, 240, 320);
                if (partnerLogo == null) {
                    // Loaded once and kept until mode 3; a failed load is ignored like any other
                    // exception in this block.
                    partnerLogo = Image.createImage("/kong.png");
                }
                GameEngine.graphics.drawImage(partnerLogo, 120, 160, 3);
            } catch (Exception ex) {
            }
        }
        // ---- Mode 1: Count frames, then continue ----
        if (mode == 1) {
            splashTimer++;
            // Passes on the 16th update call and moves on to screen 3.
            if (splashTimer > 15) {
                GameEngine.pushState(3, true);
                GameEngine.nextState();
            }
        }
        // ---- Mode 2: Draw the splash image each frame ----
        if (mode == 2) {
            GameEngine.graphics.drawImage(partnerLogo, 120, 160, 3);
        }
        // ---- Mode 3: Free the image and counter ----
        if (mode == 3) {
            // Same release and counter reset as the other splash screens.
            partnerLogo = null;
            splashTimer = 0;
        }
    }

    /**
     * Run the publisher splash screen.
     */
    public static final void runPublisherSplash(int mode) {
        // ---- Mode 0: Load the splash image ----
        if (mode == 0) {
            // Replaces the shared scratch array with a single zeroed slot for this screen.
            GameEngine.stateVars = new int[1];
            GameEngine.stateVars[0] = 0;
            GameEngine.graphics.setClip(0, 0, 240, 320);
            try {
                if (publisherLogo == null) {
                    // Unlike the other splashes, mode 0 only loads the image; all drawing happens
                    // in mode 2.
                    publisherLogo = Image.createImage("/gameloft.png");
                }
            } catch (Exception ex) {
            }
        }
        // ---- Mode 1: Count frames, then continue ----
        if (mode == 1) {
            splashTimer++;
            // Passes on the 16th update call and moves on to screen 2.
            if (splashTimer > 15) {
                GameEngine.pushState(2, true);
                GameEngine.nextState();
            }
        }
        // ---- Mode 2: Draw the splash image each frame ----
        if (mode == 2) {
            GameEngine.graphics.setColor(0);
            // Each paint clears the screen to black first, then centres the logo with anchor
            // HCENTER | VCENTER.
            GameEngine.graphics.fillRect(0, 0, 240, 320);
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.graphics.drawImage(publisherLogo, 120, 160, 3);
        }
        // ---- Mode 3: Free the image and counter ----
        if (mode == 3) {
            publisherLogo = null;
            splashTimer = 0;
        }
    }

    /**
     * Title screen: waits for any key, then opens screen 5.
     */
    public static final void runTitleScreen(int mode) {
        if (mode == 0) {
            // promptChoice 1 comes from confirming the lower answer of runIntroPrompt and turns
            // sound off before the title sound is requested.
            if (promptChoice == 1) {
                GameEngine.soundOn = false;
            }
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.fonts[1].setPalette(3);
            GameEngine.playSound(0);
        }
        // Any key pressed or held this frame leaves the title screen.
        if (mode == 1 && (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
            // Stops the title sound before the main menu starts its own.
            GameEngine.stopSound();
            GameEngine.pushState(5, true);
            GameEngine.nextState();
        }
        if (mode == 2) {
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
            // The prompt is drawn twice in fonts[2], offset one pixel up-left and one down-right,
            // then once in fonts[1] at the centre position, giving an outline around it.
            GameEngine.drawPrompt(GameEngine.fonts[2], 119, 273, 17);
            GameEngine.drawPrompt(GameEngine.fonts[2], 121, 275, 17);
            GameEngine.drawPrompt(GameEngine.fonts[1], 120, 274, 17);
        }
    }

    /**
     * Run the main menu screen.
     */
    public static final void runMainMenu(int mode) {
        // ---- Mode 0: Pick the first sub-state from the saved profile ----
        if (mode == 0) {
            // stateVars: [0] first visible row of the lower two-row list, [1] whether the intro
            // message was posted, [2] 1 when the level was picked at random. stateTexts: [0] level
            // name, [1] stage or random label, [2] locked-stage placeholder, [3] intro text, [4]
            // to [11] current item labels.
            GameEngine.stateVars = new int[3];
            GameEngine.stateTexts = new String[12];
            // The profile counts as complete only when saved name 7 is non-empty, byte 13 is not 2
            // and the year short at 14 is not 1900. runNameEntry treats 2 and 1900 as not yet
            // chosen.
            if (GameEngine.readString(7).length() != 0 && GameEngine.readByte(13) != 2 && GameEngine.readShort(14) != 1900) {
                GameEngine.nextSubState = 0;
                // Level and previousLevel are both set to 5, so configureLevel sees no level
                // change and 5 lies outside the themed levels 0 to 4.
                GameEngine.level = 5;
                previousLevel = 5;
            } else {
                // Sub-state 9 sends the player to the profile editor first.
                GameEngine.nextSubState = 9;
            }
            GameEngine.prepareProfile();
            GameEngine.playSound(0);
            GameEngine.setSoftKeys(-5, -3);
        }
        // ---- Mode 1: Advance main menu state machine and handle selections ----
        if (mode == 1) {
            // Copying nextSubState here means a transition chosen during this update is acted on
            // next frame, while this frame's paint still shows the sub-state that handled input.
            GameEngine.subState = GameEngine.nextSubState;
            GameEngine.updateFrame();
            GameEngine.pollSoftKeys();
            switch (GameEngine.subState) {
                case 0:
                    GameEngine.setSoftKeys(-5, -3);
                    // History entries are 5 bytes at 391 + 5*n with the rating in byte 4, and n is
                    // the entry count at 436. With 3 entries this reads byte 410, the newest
                    // rating.
                    GameEngine.lastRating = GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 4];
                    GameEngine.setupMenu(0, 8, 0, 2047);
                    // Eight item labels for the main list, in menu order from item 0 to item 7.
                    GameEngine.stateTexts[4] = GameEngine.texts[12];
                    GameEngine.stateTexts[5] = GameEngine.texts[13];
                    GameEngine.stateTexts[6] = GameEngine.texts[14];
                    GameEngine.stateTexts[7] = GameEngine.texts[21];
                    GameEngine.stateTexts[8] = GameEngine.texts[15];
                    GameEngine.stateTexts[9] = GameEngine.texts[16];
                    GameEngine.stateTexts[10] = GameEngine.texts[20];
                    GameEngine.stateTexts[11] = GameEngine.texts[174];
                    // stateTexts[2] is the placeholder sub-state 4 shows for locked stages.
                    GameEngine.stateTexts[2] = GameEngine.texts[200];
                    // The lower list starts showing items 2 and 3.
                    GameEngine.stateVars[0] = 2;
                    GameEngine.resetKeys();
                    // menuReturn 2 is set by runNameEntry after an edit started from settings, so
                    // the settings screen (11) is reopened. Settings clears the flag itself.
                    if (GameEngine.menuReturn == 2) {
                        GameEngine.openScreen(11);
                        break;
                    }
                    // The intro message is shown once per launch, and only while saved byte 443 is
                    // 0. The settings screen toggles that byte.
                    if (GameEngine.firstLaunch && GameEngine.saveData[443] == 0) {
                        GameEngine.nextSubState = 8;
                        GameEngine.stateTexts[3] = GameEngine.buildIntroText();
                        GameEngine.stateVars[1] = 0;
                        GameEngine.firstLaunch = false;
                        break;
                    }
                    GameEngine.nextSubState = 1;
                    break;
                case 1:
                    {
                        // Cheat key sequence
                        if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                            // Every step is tested in each frame that has a key pressed or held. A
                            // step can advance only from the progress the previous step left, as
                            // explained at cheatSteps.
                            for (int step = 1; step <= 4; step++) {
                                if (((GameEngine.keysPressed | GameEngine.keysHeld) & cheatMasks[step]) != 0
                                        && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                    cheatProgress = cheatSteps[step];
                                    if (cheatProgress == cheatComplete) {
                                        // On completion the cheat flag is toggled. In both
                                        // directions the unlock short at 441 becomes 4095 (twelve
                                        // bits), so (4095 >> level*3) & 7 gives 7 for every level
                                        // 0 to 3, and bytes 444 to 447 are set to 15.
                                        GameEngine.cheatEnabled = !GameEngine.cheatEnabled;
                                        GameEngine.writeShort(441, 4095);
                                        for (int slot = 0; slot < 4; slot++) {
                                            GameEngine.writeByte(444 + slot, 15);
                                        }
                                        cheatProgress = 0;
                                        cheatTimer = 10;
                                    }
                                }
                            }
                        }
                        int choice = GameEngine.menuIndex;
                        // A dialog result is consumed on the first update after returning; that
                        // frame handles no selection. When item 7 was confirmed, bit 0 of flags is
                        // cleared.
                        if (pendingAction > 0) {
                            if (pendingAction == 2 && choice == 7) {
                                GameEngine.flags &= ~1;
                            }
                            pendingAction = 0;
                            GameEngine.setSoftKeys(-5, -3);
                            break;
                        }
                        // Both the select key and soft key 2 confirm the highlighted item.
                        if (!GameEngine.isSelectPressed() && GameEngine.softKey != 2) {
                            break;
                        }
                        GameEngine.playSound(3);
                        if (choice == 0) {
                            // Item 0 starts game type 0 with level -1, a transition of 60 and
                            // screen 6.
                            GameEngine.gameType = 0;
                            GameEngine.level = -1;
                            GameEngine.setTransition(1, 60);
                            GameEngine.pushState(6, false);
                            GameEngine.nextState();
                            break;
                        }
                        if (choice == 1) {
                            // Item 1 opens the level list in sub-state 2 for game type 1.
                            GameEngine.gameType = 1;
                            GameEngine.nextSubState = 2;
                            break;
                        }
                        if (choice == 2) {
                            GameEngine.openScreen(7);
                            break;
                        }
                        if (choice == 4) {
                            GameEngine.openScreen(11);
                            break;
                        }
                        if (choice == 5) {
                            GameEngine.openScreen(10);
                            break;
                        }
                        if (choice == 6) {
                            GameEngine.openScreen(9);
                            break;
                        }
                        if (choice == 3) {
                            GameEngine.openScreen(8);
                            break;
                        }
                        // Item 7 opens screen 27. Options and settings also open 27 before reading
                        // pendingAction.
                        if (choice == 7) {
                            GameEngine.openScreen(27);
                        }
                        break;
                    }
                case 2:
                    // Five items: the four level names and texts[58], which is drawn as a centred
                    // last row.
                    GameEngine.setupMenu(2, 5, 0, 255);
                    GameEngine.stateTexts[4] = GameEngine.texts[46];
                    GameEngine.stateTexts[5] = GameEngine.texts[47];
                    GameEngine.stateTexts[6] = GameEngine.texts[48];
                    GameEngine.stateTexts[7] = GameEngine.texts[49];
                    GameEngine.stateTexts[8] = GameEngine.texts[58];
                    GameEngine.setMessage(0, GameEngine.texts[57]);
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.nextSubState = 3;
                    break;
                case 3:
                    {
                        if (!GameEngine.isSelectPressed() && GameEngine.softKey != 2) {
                            // Soft key 1 returns to the main list.
                            if (GameEngine.softKey == 1) {
                                GameEngine.nextSubState = 0;
                            }
                            break;
                        }
                        GameEngine.playSound(3);
                        int choice = GameEngine.menuIndex;
                        if (choice == 4) {
                            // Random level and an unlocked stage
                            GameEngine.level = (GameEngine.random.nextInt() & 0xffff) % 4;
                            // Each level owns 3 unlock bits in the short at 441, one per stage.
                            // With bits 0b000011001, level 1 gives (0b11001 >> 3) & 7 = 3, so
                            // stages 0 and 1 are unlocked.
                            int unlocked = GameEngine.readShort(441) >> GameEngine.level * 3 & 7;
                            // Draws stages until it hits an unlocked one. It relies on the chosen
                            // level having at least one stage bit set.
                            do {
                                GameEngine.stage = (GameEngine.random.nextInt() & 0xffff) % 3;
                            } while ((unlocked & 1 << GameEngine.stage) == 0);
                            GameEngine.stateTexts[1] = GameEngine.texts[58];
                            // stateVars[2] = 1 records the random pick, so going back from the
                            // difficulty list returns to the level list rather than the stage
                            // list.
                            GameEngine.stateVars[2] = 1;
                            GameEngine.nextSubState = 6;
                        } else {
                            // Items 0 to 3 are levels, so the menu index becomes the level
                            // directly.
                            GameEngine.level = choice;
                            GameEngine.stateVars[2] = 0;
                            GameEngine.nextSubState = 4;
                        }
                        // The level name is taken from the labels sub-state 2 left in
                        // stateTexts[4] to [7].
                        GameEngine.stateTexts[0] = GameEngine.stateTexts[4 + GameEngine.level];
                        break;
                    }
                case 4:
                    {
                        int unlocked = GameEngine.readShort(441) >> GameEngine.level * 3 & 7;
                        // The unlock bits are passed as setupMenu's last argument, where the other
                        // menus pass 255.
                        GameEngine.setupMenu(0, 3, 0, unlocked);
                        // Locked stages show the placeholder and unlocked ones show texts[level*3
                        // + stage]; for example, level 2 stage 1 shows texts[7].
                        GameEngine.stateTexts[4] = GameEngine.stateTexts[2];
                        GameEngine.stateTexts[5] = GameEngine.stateTexts[2];
                        GameEngine.stateTexts[6] = GameEngine.stateTexts[2];
                        if ((unlocked & 1) != 0) {
                            GameEngine.stateTexts[4] = GameEngine.texts[GameEngine.level * 3];
                        }
                        if ((unlocked & 2) != 0) {
                            GameEngine.stateTexts[5] = GameEngine.texts[GameEngine.level * 3 + 1];
                        }
                        if ((unlocked & 4) != 0) {
                            GameEngine.stateTexts[6] = GameEngine.texts[GameEngine.level * 3 + 2];
                        }
                        // texts[56] appears when all three stages are unlocked, texts[140]
                        // otherwise.
                        GameEngine.setMessage(0, GameEngine.texts[(unlocked & 7) == 7 ? 56 : 140]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.nextSubState = 5;
                        break;
                    }
                case 5:
                    if (!GameEngine.isSelectPressed() && GameEngine.softKey != 2) {
                        if (GameEngine.softKey == 1) {
                            GameEngine.nextSubState = 2;
                        }
                        break;
                    }
                    GameEngine.playSound(3);
                    GameEngine.stage = GameEngine.menuIndex;
                    // The stage label is whatever row text was shown, placeholder included.
                    GameEngine.stateTexts[1] = GameEngine.stateTexts[4 + GameEngine.stage];
                    GameEngine.nextSubState = 6;
                    break;
                case 6:
                    // Three difficulty rows, texts 59 to 61.
                    GameEngine.setupMenu(0, 3, 0, 255);
                    GameEngine.stateTexts[4] = GameEngine.texts[59];
                    GameEngine.stateTexts[5] = GameEngine.texts[60];
                    GameEngine.stateTexts[6] = GameEngine.texts[61];
                    GameEngine.resetKeys();
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.nextSubState = 7;
                    break;
                case 7:
                    {
                        if (!GameEngine.isSelectPressed() && GameEngine.softKey != 2) {
                            if (GameEngine.softKey == 1) {
                                // Back goes to the level list after a random pick and to the stage
                                // list otherwise.
                                if (GameEngine.stateVars[2] == 1) {
                                    GameEngine.nextSubState = 2;
                                    break;
                                }
                                GameEngine.nextSubState = 4;
                            }
                            break;
                        }
                        GameEngine.setTransition(1, 90);
                        GameEngine.difficulty = GameEngine.menuIndex;
                        // Play screen ids run from 14 to 25 as 14 + level*3 + stage; level 2 stage
                        // 1 gives 21. Screens 12 and 5 are registered after it, in that order.
                        GameEngine.pushState(14 + GameEngine.level * 3 + GameEngine.stage, true);
                        GameEngine.pushState(12, true);
                        GameEngine.pushState(5, true);
                        GameEngine.nextState();
                        break;
                    }
                case 8:
                    // The intro message is posted once, guarded by stateVars[1], and any key then
                    // opens the main list.
                    if (GameEngine.stateVars[1] == 0) {
                        GameEngine.setMessage(0, GameEngine.stateTexts[3]);
                        GameEngine.stateVars[1]++;
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        GameEngine.resetKeys();
                        GameEngine.nextSubState = 1;
                    }
                    break;
                case 9:
                    {
                        // No complete profile yet: open the profile screen first
                        GameEngine.pushState(30, false);
                        GameEngine.pushState(5, false);
                        GameEngine.nextState();
                        if (GameEngine.readString(7).length() == 0) {
                            GameEngine.nextSubState = 0;
                        } else if (GameEngine.readByte(13) == 2) {
                            GameEngine.nextSubState = 2;
                        } else if (GameEngine.readShort(14) == 1900) {
                            GameEngine.nextSubState = 4;
                        }
                        nextScreenOverride = -2;
                        break;
                    }
                default:
                    break;
            }
        }
        // ---- Mode 2: Draw main menu items ----
        if (mode == 2 && GameEngine.menuReturn <= 0) {
            // Sub-state 9 only redirects to the editor, so there is nothing to draw.
            if (GameEngine.subState == 9) {
                return;
            }
            int cnt = GameEngine.menuCount;
            int choice = GameEngine.menuIndex;
            // Skin 1 uses frame 11 for the top area. The background is then clipped to y 53 and
            // below.
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.skin == 1 ? 11 : 0, 0, 0, 0, 0, 0);
            GameEngine.graphics.setClip(0, 53, 240, 267);
            GameEngine.bgSprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.fonts[1].setPalette(3);
            GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.totalScore, 238, 33, 24);
            switch (GameEngine.subState) {
                case 0:
                case 1:
                case 8:
                    {
                        GameEngine.fonts[3].setPalette(3);
                        GameEngine.fonts[5].setPalette(0);
                        // Item 0 is a 40-pixel box at y 83 and item 1 one at y 150; the two list
                        // rows sit at y 217 and 254.
                        int j = 83;
                        if (choice == 0) {
                            // The selected box gets a blinking fill and a border 2 pixels larger;
                            // unselected boxes are drawn from a sprite frame with a plain border.
                            GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                            GameEngine.graphics.fillRect(12, 83, 216, 40);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(10, 81, 219, 43);
                            GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, 126, 0, 1, 8);
                        } else {
                            GameEngine.sprites[1].setPalette(0);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 0, 120, 83, 0, 0, 0);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(12, 83, 216, 40);
                        }
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4], 100, 92, 0);
                        j += 67;
                        if (choice == 1) {
                            GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                            GameEngine.graphics.fillRect(12, 150, 216, 40);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(10, 148, 219, 43);
                            GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, 147, 0, -1, 8);
                            GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, 193, 0, 1, 8);
                        } else {
                            GameEngine.sprites[1].setPalette(0);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 0, 120, 150, 0, 0, 0);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(12, 150, 216, 40);
                        }
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[5], 148, 157, 24);
                        GameEngine.sprites[0].paintFrame(GameEngine.graphics, 4, 181, 170, 0, 0, 0);
                        // The latest rating read in sub-state 0 is drawn inside item 0's box.
                        GameEngine.drawRating(60, 107, GameEngine.lastRating);
                        // Keep the selected item of the lower list in its two-row window
                        if (choice >= 2) {
                            if (choice >= GameEngine.stateVars[0] + 2) {
                                GameEngine.stateVars[0] = choice - 2 + 1;
                            } else if (choice < GameEngine.stateVars[0]) {
                                GameEngine.stateVars[0] = choice;
                            }
                        }
                        j += 67;
                        // After both rows, j is 291. The arrows below use it: the up arrow at 214
                        // and the down arrow at 282, or 281 when the lower row is selected.
                        for (int i = GameEngine.stateVars[0]; i < GameEngine.stateVars[0] + 2; i++) {
                            if (choice >= 2 && i == choice) {
                                GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                                GameEngine.graphics.fillRect(12, j, 216, 25);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(10, j - 2, 219, 28);
                            } else {
                                GameEngine.graphics.setClip(12, j, 216, 25);
                                GameEngine.bgSprites[1].setPalette(0);
                                GameEngine.bgSprites[1].paintFrame(GameEngine.graphics, 0, 120, j, 0, 0, 0);
                                GameEngine.graphics.setClip(0, 0, 240, 320);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(12, j, 216, 25);
                            }
                            GameEngine.fonts[3].setPalette(3);
                            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], 120, j + 1, 17);
                            j += 37;
                        }
                        // While item 0 or 1 is selected, choice is below the window start (at
                        // least 2), so neither branch draws list arrows.
                        if (choice == GameEngine.stateVars[0]) {
                            GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, j - 74 - 3, 0, -1, 8);
                            if (choice < cnt - 1) {
                                GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, j - 12 + 3, 0, 1, 8);
                            }
                            break;
                        }
                        if (choice > GameEngine.stateVars[0]) {
                            GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, j - 74 - 3, 0, -1, 8);
                            if (choice < cnt - 1) {
                                GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, j - 12 + 3 - 1, 0, 1, 8);
                            }
                        }
                        break;
                    }
                case 2:
                case 3:
                    {
                        GameEngine.fonts[3].setPalette(3);
                        GameEngine.fonts[5].setPalette(0);
                        int j = 78;
                        // Two columns, last item centered below
                        for (int i = 0; i < cnt - 1; i++) {
                            boolean right = (i & 1) != 0;
                            int menuX = right ? 170 : 70;
                            if (i == choice) {
                                GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                                GameEngine.graphics.fillRect(menuX - 36, j, 72, 40);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(menuX - 36 - 2, j - 2, 75, 43);
                                GameEngine.drawArrow(GameEngine.fonts[5], 1, menuX, j + 40 + 3, 0, 1, 8);
                                // Only the second row gets an up arrow. The side arrow points
                                // toward the other column.
                                if (i >= 2) {
                                    GameEngine.drawArrow(GameEngine.fonts[5], 0, menuX, j - 3, 0, -1, 8);
                                }
                                if (right) {
                                    GameEngine.drawArrow(GameEngine.fonts[5], 3, menuX - 36 - 3, j + 20, -1, 0, 8);
                                } else {
                                    GameEngine.drawArrow(GameEngine.fonts[5], 2, menuX + 36 + 3, j + 20, 1, 0, 8);
                                }
                            } else {
                                // Unselected level boxes use palette i + 1, the same index
                                // configureLevel applies for level i.
                                GameEngine.sprites[1].setPalette(i + 1);
                                GameEngine.sprites[1].paintFrame(GameEngine.graphics, 2, menuX, j, 0, 0, 0);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(menuX - 36, j, 71, 39);
                            }
                            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], menuX, j + 7 + 1, 17);
                            if (right) {
                                j += 62;
                            }
                        }
                        if (choice == cnt - 1) {
                            GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                            GameEngine.graphics.fillRect(66, j, 108, 40);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(64, j - 2, 111, 43);
                            GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, j - 3, 0, -1, 8);
                        } else {
                            GameEngine.graphics.setClip(0, j, 240, 40);
                            GameEngine.sprites[1].setPalette(0);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 1, 120, j, 0, 0, 0);
                            GameEngine.graphics.setClip(0, 0, 240, 320);
                            GameEngine.graphics.setColor(0);
                            GameEngine.graphics.drawRect(66, j, 107, 39);
                        }
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + cnt - 1], 120, j + 7, 17);
                        break;
                    }
                case 4:
                case 5:
                    {
                        // The chosen level's box sits at left (y 133) and the stage rows at right,
                        // at y 66, 141 and 216.
                        int unlocked = GameEngine.readShort(441) >> GameEngine.level * 3 & 7;
                        GameEngine.fonts[3].setPalette(3);
                        GameEngine.fonts[5].setPalette(0);
                        int j = 133;
                        GameEngine.sprites[1].setPalette(1 + GameEngine.level);
                        GameEngine.sprites[1].paintFrame(GameEngine.graphics, 2, 46, 133, 0, 0, 0);
                        GameEngine.graphics.setColor(0);
                        GameEngine.graphics.drawRect(10, 133, 72, 40);
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[0], 46, 140, 17);
                        j -= 67;
                        // Stage rows are tinted with the level's palette, 1 + level.
                        GameEngine.bgSprites[1].setPalette(1 + GameEngine.level);
                        for (int i = 0; i < cnt; i++) {
                            if (i == choice) {
                                GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                                GameEngine.graphics.fillRect(98, j, 142, 25);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(96, j - 2, 145, 28);
                            } else {
                                GameEngine.graphics.setClip(98, j, 142, 25);
                                GameEngine.bgSprites[1].paintFrame(GameEngine.graphics, 0, 169, j, 0, 0, 0);
                                GameEngine.graphics.setClip(0, 0, 240, 320);
                                GameEngine.graphics.setColor(0);
                                GameEngine.graphics.drawRect(98, j, 142, 25);
                            }
                            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], 100, j + 1, 20);
                            j += 75;
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[1], 120, 73, 17);
                        GameEngine.fonts[3].setPalette(3);
                        GameEngine.fonts[1].setPalette(3);
                        GameEngine.fonts[5].setPalette(0);
                        // Centres cnt rows of 40 pixels with 15-pixel gaps inside 222 pixels
                        // starting at y 98. With 3 rows, (222 - 150) >> 1 = 36, giving rows at
                        // 134, 189 and 244.
                        int j = 98 + (222 - cnt * 40 - (cnt - 1) * 15 >> 1);
                        if (choice > 0) {
                            GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, j - 7, 0, -1, 8);
                        }
                        if (choice < cnt - 1) {
                            GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, j + cnt * 40 + (cnt - 1) * 15 + 7, 0, 1, 8);
                        }
                        for (int i = 0; i < cnt; i++) {
                            if (i == choice) {
                                GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                                GameEngine.graphics.fillRect(29, j, 72, 40);
                            } else {
                                GameEngine.sprites[1].paintFrame(GameEngine.graphics, 2, 65, j, 0, 0, 0);
                            }
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 3, 120, j, 0, 0, 0);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 2, 175, j, 0, 0, 0);
                            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], 36, j + 7, 20);
                            // Best score and medal for this difficulty
                            int best = GameEngine.readInt(247 + (GameEngine.level * 3 * 3 + GameEngine.stage * 3 + i) * 4);
                            byte medal = GameEngine.readByte(452 + (GameEngine.level * 3 * 3 + GameEngine.stage * 3 + i));
                            GameEngine.fonts[3].drawNumber(GameEngine.graphics, best, 204, j + 7, 24);
                            // The medal icon appears only once a score or medal has been stored.
                            if (best > 0 || medal > 0) {
                                GameEngine.sprites[0].paintFrame(GameEngine.graphics, 5 + GameEngine.medalFrame(best), 120, j + 20, 0, 0, 0);
                            }
                            GameEngine.graphics.setColor(0);
                            if (i == choice) {
                                GameEngine.graphics.drawRect(27, j - 2, 185, 43);
                            } else {
                                GameEngine.graphics.drawRect(29, j, 182, 40);
                            }
                            j += 55;
                        }
                        break;
                    }
                default:
                    {
                        // Generic layout: cnt rows 46 pixels apart, starting 23*cnt above y 160,
                        // with the highlight at y + 46*choice - 5.
                        int y = 160 - 23 * cnt;
                        GameEngine.graphics.setColor(65280);
                        GameEngine.graphics.fillRect(0, y + (23 * choice << 1) - 5, 240, 34);
                        for (int i = 0; i < cnt; i++) {
                            GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], 120, y, 17);
                            y += 46;
                        }
                        break;
                    }
            }
            // Puts the second background sprite back on palette 1 after the list drawing
            // recoloured it.
            GameEngine.bgSprites[1].setPalette(1);
            GameEngine.drawMessage();
            if (cheatTimer > 0) {
                GameEngine.fonts[3].setPalette(2);
                // While the notice lasts, it rises one pixel per frame from y 320; see cheatTimer.
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.cheatEnabled ? "cheat is on" : "cheat is off", 120, 320 - (10 - cheatTimer), 3);
                cheatTimer--;
            }
            GameEngine.drawSoftKeys();
        }
    }

    /**
     * Display and manage the in-game options menu.
     */
    public static final void runOptionsMenu(int mode) {
        // ---- Mode 0: Initialize options menu labels ----
        if (mode == 0) {
            // Sound stops when the menu opens; the six items are built below.
            GameEngine.stopSound();
            GameEngine.setupMenu(0, 6, 0, 255);
            menuLabels = new String[6];
            menuLabels[0] = GameEngine.texts[17];
            menuLabels[1] = GameEngine.texts[19];
            menuLabels[2] = GameEngine.texts[18];
            menuLabels[3] = GameEngine.texts[26];
            menuLabels[4] = GameEngine.texts[20];
            menuLabels[5] = GameEngine.texts[174];
            // Marks that help and best-score pages opened from here belong to the game scene.
            inGameMenu = true;
        }
        // ---- Mode 1: Handle option selections and toggle states ----
        if (mode == 1) {
            // Soft keys are reset every update, so screens opened from here cannot leave theirs
            // behind.
            GameEngine.setSoftKeys(-2, -3);
            GameEngine.updateFrame();
            GameEngine.pollSoftKeys();
            boolean back = false;
            if (GameEngine.softKey == 1) {
                back = true;
            }
            int choice = GameEngine.menuIndex;
            // On return from the confirmation dialog, a confirmed answer acts on the item that
            // opened it: item 1 calls nextState, item 5 clears bit 0 of flags, and item 2 resets
            // the game and goes to screen 5. A declined answer is only cleared.
            if (pendingAction > 0) {
                // Result of a confirmation dialog
                if (pendingAction == 2) {
                    if (choice == 1) {
                        GameEngine.nextState();
                    } else if (choice == 5) {
                        GameEngine.flags &= ~1;
                    } else if (choice == 2) {
                        GameEngine.resetGame();
                        GameEngine.pushState(5, true);
                        GameEngine.nextState();
                    }
                    GameEngine.setSoftKeys(-5, -5);
                }
                pendingAction = 0;
            } else if (GameEngine.isSelectPressed() || GameEngine.softKey == 2) {
                if (choice == 0) {
                    // Item 0 behaves like the back soft key.
                    back = true;
                } else if (choice == 2) {
                    GameEngine.openScreen(27);
                } else if (choice == 1) {
                    GameEngine.openScreen(27);
                } else if (choice == 3) {
                    // Toggle sound
                    GameEngine.soundOn = !GameEngine.soundOn;
                    if (!GameEngine.soundOn) {
                        GameEngine.stopSound();
                    } else {
                        inGameMenu = false;
                        GameEngine.stopSound();
                        GameEngine.playSound(13);
                        inGameMenu = true;
                    }
                } else if (choice == 4) {
                    GameEngine.openScreen(9);
                } else if (choice == 5) {
                    GameEngine.openScreen(27);
                }
            }
            if (back) {
                // Leaving sets soft keys -5 and -1 and returns to the screen below on the state
                // stack.
                GameEngine.setSoftKeys(-5, -1);
                GameEngine.popState();
            }
        }
        // ---- Mode 2: Draw options menu ----
        if (mode == 2) {
            if (GameEngine.getState() == 5) {
                return;
            }
            // State ids 14 to 25 minus 14 give texts 0 to 11, the stage names that the main menu
            // indexes as level*3 + stage.
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[GameEngine.getState() - 14]);
            GameEngine.drawGameBackground();
            GameEngine.drawGameOverlay();
            GameEngine.drawPanel(36, 53, 169, 218);
            if (!GameEngine.overlayActive) {
                GameEngine.drawSoftKeys();
            }
            int choice = GameEngine.menuIndex;
            // The up arrow is hidden on the first item and the down arrow on the last (index 5).
            if (choice > 0) {
                GameEngine.drawArrow(GameEngine.fonts[5], 0, 120, 67, 0, -1, 8);
            }
            if (choice < 5) {
                GameEngine.drawArrow(GameEngine.fonts[5], 1, 120, 255, 0, 1, 8);
            }
            GameEngine.fonts[3].setPalette(3);
            // Rows are 30 pixels apart from y 70. The selected row gets a black frame and a
            // blinking fill; the others get the fixed fill 12632256.
            for (int i = 0; i < 6; i++) {
                if (i == choice) {
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(47, 70 + 30 * i, 145, 28);
                    GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                } else {
                    GameEngine.graphics.setColor(12632256);
                }
                GameEngine.graphics.fillRect(49, 72 + 30 * i, 142, 25);
                if (i == 3) {
                    // The sound row appends texts[27] when sound is on and texts[28] when it is
                    // off.
                    GameEngine.fonts[3].drawString(GameEngine.graphics, menuLabels[i] + GameEngine.texts[GameEngine.soundOn ? 27 : 28], 120, 73 + 30 * i, 17);
                } else {
                    GameEngine.fonts[3].drawString(GameEngine.graphics, menuLabels[i], 120, 73 + 30 * i, 17);
                }
            }
        }
        // ---- Mode 3: Release options menu resources ----
        if (mode == 3) {
            menuLabels = null;
            inGameMenu = false;
        }
    }

    /**
     * Advance to next level.
     */
    public static final void advanceLevel(int mode) {
        if (mode == 0) {
            // Starting from -1, as main menu item 0 sets, the first call gives level 0.
            GameEngine.level++;
            // Stages of a level are played in rotation
            GameEngine.stage = (GameEngine.saveData[437 + GameEngine.level] & 255) % 3;
            GameEngine.saveData[437 + GameEngine.level] = (byte) (GameEngine.stage + 1);
            // Registers the play screen, then screen 13 after level 3 or screen 6 after any other
            // level.
            GameEngine.pushState(14 + GameEngine.level * 3 + GameEngine.stage, true);
            if (GameEngine.level == 3) {
                GameEngine.pushState(13, true);
            } else {
                GameEngine.pushState(6, true);
            }
        }
        if (mode == 1) {
            GameEngine.nextState();
        }
    }

    /**
     * Rating history chart, one page per category plus an overview page.
     */
    public static final void runChartScreen(int mode) {
        // ---- Mode 0: Initialize chart pages ----
        if (mode == 0) {
            // Opened from state 5 it uses the menu accent and soft keys -2/-5; from elsewhere it
            // uses another accent and soft keys -5/-3.
            if (GameEngine.getState() == 5) {
                GameEngine.accentColor = 5328205;
                GameEngine.setSoftKeys(-2, -5);
            } else {
                GameEngine.accentColor = 1079149;
                GameEngine.setSoftKeys(-5, -3);
            }
            GameEngine.backColor = 6858447;
            // stateVars: [0] and [1] the current point, [2] and [3] the previous point, [4] title
            // width, [5] and [6] first and last series drawn, [7] 1 while the chart may be drawn.
            GameEngine.stateVars = new int[8];
            GameEngine.stateTexts = new String[12];
            // Six pages: 0 to 3 show one series each, page 4 shows byte 4 of each entry (the
            // rating), and page 5 overlays series 0 to 3 with a legend. It opens on page 5.
            GameEngine.subState = 5;
            GameEngine.nextSubState = 5;
            GameEngine.stateTexts[0] = GameEngine.texts[46];
            GameEngine.stateTexts[1] = GameEngine.texts[47];
            GameEngine.stateTexts[2] = GameEngine.texts[48];
            GameEngine.stateTexts[3] = GameEngine.texts[49];
            GameEngine.stateTexts[4] = GameEngine.texts[233];
            GameEngine.stateTexts[5] = GameEngine.texts[234];
            GameEngine.fonts[3].setPalette(3);
            // The title width sets where the two page arrows are drawn.
            GameEngine.fonts[3].measureString(GameEngine.stateTexts[GameEngine.subState]);
            GameEngine.stateVars[4] = GameUtil.textWidth;
            GameEngine.stateVars[7] = 1;
            GameEngine.setMessage(0, GameEngine.texts[139]);
        }
        // ---- Mode 1: Switch pages and handle input ----
        if (mode == 1) {
            GameEngine.subState = GameEngine.nextSubState;
            GameEngine.updateFrame();
            GameEngine.pollSoftKeys();
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                // Keys are discarded while the engine does not accept input.
                if (!GameEngine.acceptsInput()) {
                    GameEngine.resetKeys();
                    return;
                }
                int sound = 2;
                if ((GameEngine.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    // Mask 0x8010 pages back with wraparound, so page 0 goes to 5. Mask 0x10040
                    // pages forward, so page 5 goes to 0.
                    GameEngine.nextSubState = (GameEngine.subState - 1 + 6) % 6;
                } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    GameEngine.nextSubState = (GameEngine.subState + 1) % 6;
                } else if (GameEngine.pollSoftKeys()) {
                    sound = -1;
                    if (GameEngine.getState() == 5 && GameEngine.softKey == 1) {
                        // Back from state 5 clears stateVars[7] so the chart stops drawing, resets
                        // the main menu to its first sub-state and pops.
                        GameEngine.stateVars[7] = 0;
                        GameEngine.nextSubState = 0;
                        GameEngine.popState();
                    } else if (GameEngine.getState() != 5 && GameEngine.softKey == 2) {
                        GameEngine.pushState(5, true);
                        GameEngine.nextState();
                    }
                }
                if (sound != -1) {
                    if (GameEngine.getState() == 5) {
                        GameEngine.playSound(sound);
                    } else {
                        // Sounds are played one id lower outside state 5, so a page turn plays 1
                        // in the menu and 0 elsewhere.
                        GameEngine.playSound(sound - 1);
                    }
                }
                GameEngine.fonts[3].setPalette(3);
                // Re-measures for the page about to be shown so the arrows hug its title.
                GameEngine.fonts[3].measureString(GameEngine.stateTexts[GameEngine.nextSubState]);
                GameEngine.stateVars[4] = GameUtil.textWidth;
            }
        }
        // ---- Mode 2: Draw the chart ----
        if (mode == 2 && GameEngine.stateVars[7] == 1) {
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[14]);
            GameEngine.fonts[3].setPalette(3);
            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[GameEngine.nextSubState], 120, 39, 17);
            GameEngine.fonts[5].setPalette(0);
            GameEngine.drawArrow(GameEngine.fonts[5], 3, 120 - GameEngine.stateVars[4] / 2 - 2, 51, -1, 0, 8);
            GameEngine.drawArrow(GameEngine.fonts[5], 2, 120 + GameEngine.stateVars[4] / 2 + 2, 51, 1, 0, 8);
            GameEngine.drawChart(30, 235, 182, 141, true, true, 7, 5, 10, 10, true, 1, 2, "", "");
            // A single page draws only its own series; the overview draws series 0 to 3.
            GameEngine.stateVars[5] = GameEngine.stateVars[6] = GameEngine.subState;
            if (GameEngine.subState == 5) {
                GameEngine.stateVars[5] = 0;
                GameEngine.stateVars[6] = 3;
            }
            for (int i = GameEngine.stateVars[5]; i <= GameEngine.stateVars[6]; i++) {
                GameEngine.graphics.setColor(barColors[i << 1]);
                // Maps a stored value to y with left-to-right integer division. Entry 1 starts at
                // byte 396 (391 + 5). A value of 48 gives 50*90*320 = 1440000, /204 = 7058, /100 =
                // 70, so y = 162.
                GameEngine.stateVars[1] = 232 - (GameEngine.saveData[396 + i] + 2) * 90 * 320 / 204 / 100;
                if (GameEngine.saveData[436] >= 1) {
                    // The first point is drawn at x 28 only when at least one entry exists.
                    GameEngine.graphics.fillArc(28, GameEngine.stateVars[1], 6, 6, 0, 360);
                }
                GameEngine.stateVars[2] = 28;
                GameEngine.stateVars[3] = GameEngine.stateVars[1];
                // Entries 2 to n are placed 26 pixels apart from x 28, so entry 8 lands at 210.
                // Each joins the previous point with a line through the dot centres (+3).
                for (int entry = 2; entry <= GameEngine.saveData[436]; entry++) {
                    GameEngine.stateVars[1] = 232 - (GameEngine.saveData[391 + 5 * entry + i] + 2) * 90 * 320 / 204 / 100;
                    GameEngine.stateVars[0] = 28 + (entry - 1) * 26;
                    GameEngine.graphics.drawLine(GameEngine.stateVars[0], GameEngine.stateVars[1] + 3, GameEngine.stateVars[2], GameEngine.stateVars[3] + 3);
                    GameEngine.graphics.fillArc(GameEngine.stateVars[0], GameEngine.stateVars[1], 6, 6, 0, 360);
                    GameEngine.stateVars[2] = GameEngine.stateVars[0];
                    GameEngine.stateVars[3] = GameEngine.stateVars[1];
                }
                if (GameEngine.subState == 5) {
                    // Overview legend: a small marker and the series name at its (x, y) pair.
                    // Series 2 uses pair index 4, which is (34, 285).
                    GameEngine.graphics.fillRect(legendPositions[i - GameEngine.stateVars[5] << 1] - 1, legendPositions[(i - GameEngine.stateVars[5] << 1) + 1] - 1, 3, 3);
                    GameEngine.graphics.fillRect(legendPositions[i - GameEngine.stateVars[5] << 1] - 3, legendPositions[(i - GameEngine.stateVars[5] << 1) + 1], 7, 1);
                    GameEngine.fonts[1].setPalette(1);
                    GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[i - GameEngine.stateVars[5]], legendPositions[i - GameEngine.stateVars[5] << 1] + 7, legendPositions[(i - GameEngine.stateVars[5] << 1) + 1] + 1, 6);
                }
                // Value label above the last point
                if (GameEngine.saveData[436] >= 1 && GameEngine.subState < 5) {
                    int boxX = GameEngine.stateVars[2] - 12;
                    int boxY = GameEngine.stateVars[3] - 3 - 23 - 5;
                    GameEngine.graphics.setClip(boxX, boxY, 24, 27);
                    GameEngine.graphics.setColor(16764827);
                    GameEngine.graphics.fillRect(boxX, boxY + 1, 24, 25);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(boxX, boxY, 23, 26);
                    GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.saveData[391 + 5 * GameEngine.saveData[436] + i] + 1, boxX + 12 + 1, boxY + 2, 17);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                }
            }
            GameEngine.drawMessage();
            GameEngine.drawSoftKeys();
        }
        // ---- Mode 3: Restore menu colors ----
        if (mode == 3) {
            // Restores the accent and back colours the main menu draws with.
            GameEngine.accentColor = 16089387;
            GameEngine.backColor = 6858447;
        }
    }

    /**
     * Display the version screen.
     */
    public static final void runVersionScreen(int mode) {
        // ---- Mode 0: Insert the version into the text ----
        if (mode == 0) {
            GameEngine.setSoftKeys(-2, -5);
            // Writes into stateTexts without allocating it, so it relies on the previous screen's
            // array.
            GameEngine.stateTexts[0] = GameEngine.texts[144];
            // The text must contain the "x.x.x" placeholder. It is replaced by versionSuffix, the
            // app version followed by "|", and the 5 placeholder characters are skipped.
            int i = GameEngine.stateTexts[0].indexOf("x.x.x");
            scrollOffset = 0;
            GameEngine.stateTexts[0] = new StringBuffer().append(GameEngine.stateTexts[0].substring(0, i)).append(versionSuffix)
                    .append(GameEngine.stateTexts[0].substring(i + 5, GameEngine.stateTexts[0].length())).toString();
        }
        // ---- Mode 1: Back to the menu ----
        if (mode == 1) {
            GameEngine.pollSoftKeys();
            if (GameEngine.softKey == 1) {
                GameEngine.nextSubState = 0;
                GameEngine.popState();
            }
        }
        // ---- Mode 2: Draw version text with scrolling ----
        if (mode == 2) {
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.skin == 1 ? 11 : 0, 0, 0, 0, 0, 0);
            GameEngine.graphics.setClip(0, 53, 240, 267);
            GameEngine.bgSprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.fonts[1].setPalette(3);
            GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.totalScore, 238, 33, 24);
            GameEngine.fonts[1].setPalette(1);
            // While drawWrapped returns a positive value the text scrolls 2 pixels per frame, or 6
            // while mask 0x40020 is pressed or held; otherwise it restarts at 0.
            if (GameEngine.fonts[1].drawWrapped(GameEngine.graphics, GameEngine.stateTexts[0], 120, 178, 240, 204, scrollOffset, true) > 0) {
                scrollOffset += 2;
                if (((GameEngine.keysPressed | GameEngine.keysHeld) & 0x40020) != 0) {
                    scrollOffset += 4;
                }
            } else {
                scrollOffset = 0;
            }
            GameEngine.drawSoftKeys();
        }
    }

    /**
     * Display and manage the settings screen.
     */
    public static final void runSettingsScreen(int mode) {
        // ---- Mode 0: Initialize settings screen ----
        if (mode == 0) {
            // stateTexts: [0] the left box label, [4] to [7] item labels, [8] to [10] profile
            // values on the profile page.
            GameEngine.stateVars = new int[3];
            GameEngine.stateTexts = new String[12];
            GameEngine.nextSubState = 0;
        }
        // ---- Mode 1: Update settings selections and apply changes ----
        if (mode == 1) {
            GameEngine.subState = GameEngine.nextSubState;
            GameEngine.updateFrame();
            GameEngine.pollSoftKeys();
            switch (GameEngine.subState) {
                case 0:
                    GameEngine.setupMenu(0, 4, 0, 255);
                    // Sound and saved byte 443 are shown with texts[27] for on (sound on, byte 0)
                    // and texts[28] for off.
                    GameEngine.stateTexts[4] = GameEngine.texts[26] + GameEngine.texts[GameEngine.soundOn ? 27 : 28];
                    GameEngine.stateTexts[5] = GameEngine.texts[29] + GameEngine.texts[GameEngine.saveData[443] == 0 ? 27 : 28];
                    GameEngine.stateTexts[6] = GameEngine.texts[30];
                    GameEngine.stateTexts[7] = GameEngine.texts[39];
                    GameEngine.stateTexts[0] = GameEngine.texts[15];
                    GameEngine.setMessage(0, GameEngine.texts[145]);
                    GameEngine.setSoftKeys(-2, -3);
                    // After returning from the profile editor (menuReturn 2), the profile page
                    // reopens and the flag is cleared so the main menu stops redirecting here.
                    if (GameEngine.menuReturn == 2) {
                        GameEngine.nextSubState = 2;
                        GameEngine.menuReturn = 0;
                        break;
                    }
                    GameEngine.nextSubState = 1;
                    break;
                case 1:
                    {
                        // Back pops the state, but the rest of this frame's handling still runs.
                        if (GameEngine.softKey == 1) {
                            GameEngine.nextSubState = 0;
                            GameEngine.popState();
                        }
                        int choice = GameEngine.menuIndex;
                        if (pendingAction > 0) {
                            GameEngine.setSoftKeys(-2, -3);
                            // A confirmed dialog opened from item 3 resets the records.
                            if (pendingAction == 2 && choice == 3) {
                                GameEngine.resetRecords(false);
                            }
                            pendingAction = 0;
                        }
                        if (GameEngine.isSelectPressed() || GameEngine.softKey == 2) {
                            if (choice == 0) {
                                GameEngine.soundOn = !GameEngine.soundOn;
                                if (GameEngine.soundOn) {
                                    GameEngine.playSound(0);
                                } else {
                                    GameEngine.stopSound();
                                }
                                GameEngine.stateTexts[4] = GameEngine.texts[26] + GameEngine.texts[GameEngine.soundOn ? 27 : 28];
                            } else if (choice == 1) {
                                // Flips byte 443 between 0 and 1. The main menu's first-launch
                                // intro and the score screen's final page both read it.
                                GameEngine.saveData[443] = (byte) (1 - GameEngine.saveData[443]);
                                GameEngine.stateTexts[5] = GameEngine.texts[29] + GameEngine.texts[GameEngine.saveData[443] == 0 ? 27 : 28];
                            } else if (choice == 2) {
                                GameEngine.playSound(3);
                                GameEngine.nextSubState = 2;
                            } else if (choice == 3) {
                                GameEngine.playSound(3);
                                GameEngine.openScreen(27);
                            }
                        }
                        // Hint text for the selected item
                        if (choice == 0) {
                            if (!GameEngine.message.equals(GameEngine.texts[145])) {
                                GameEngine.setMessage(0, GameEngine.texts[145]);
                            }
                            break;
                        }
                        if (choice == 1) {
                            if (!GameEngine.message.equals(GameEngine.texts[41])) {
                                GameEngine.setMessage(0, GameEngine.texts[41]);
                            }
                            break;
                        }
                        if (choice == 2) {
                            if (!GameEngine.message.equals(GameEngine.texts[42])) {
                                GameEngine.setMessage(0, GameEngine.texts[42]);
                            }
                            break;
                        }
                        if (choice == 3 && !GameEngine.message.equals(GameEngine.texts[44])) {
                            GameEngine.setMessage(0, GameEngine.texts[44]);
                        }
                        break;
                    }
                case 2:
                    {
                        // Profile page: three items with their saved values below them: name from
                        // string 7, the choice from byte 13 (0 gives texts[206], else texts[207]),
                        // and the date.
                        GameEngine.setupMenu(0, 3, 0, 255);
                        GameEngine.stateTexts[4] = GameEngine.texts[208];
                        GameEngine.stateTexts[5] = GameEngine.texts[213];
                        GameEngine.stateTexts[6] = GameEngine.texts[214];
                        GameEngine.stateTexts[7] = GameEngine.texts[210];
                        GameEngine.stateTexts[8] = GameEngine.readString(7);
                        GameEngine.stateTexts[9] = GameEngine.readByte(13) == 0 ? GameEngine.texts[206] : GameEngine.texts[207];
                        short year = GameEngine.readShort(14);
                        byte month = GameEngine.readByte(16);
                        byte day = GameEngine.readByte(17);
                        // The date is shown month first, for example "7/4/1980".
                        GameEngine.stateTexts[10] = month + "/" + day + "/" + year;
                        GameEngine.stateTexts[0] = GameEngine.texts[31];
                        GameEngine.setMessage(0, GameEngine.texts[42]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.nextSubState = 3;
                        break;
                    }
                case 3:
                    if (GameEngine.softKey == 1) {
                        GameEngine.nextSubState = 0;
                    }
                    if (!GameEngine.isSelectPressed() && GameEngine.softKey != 2) {
                        break;
                    }
                    GameEngine.playSound(3);
                    // Open the profile editor at the chosen field
                    nextScreenOverride = GameEngine.menuIndex * 2;
                    GameEngine.nextSubState = 4;
                    break;
                case 4:
                    {
                        // Resets the game, then registers the profile editor and the main menu,
                        // which reopens settings when the editor returns with menuReturn 2.
                        GameEngine.resetGame();
                        GameEngine.pushState(30, false);
                        GameEngine.pushState(5, false);
                        GameEngine.nextState();
                        break;
                    }
                default:
                    break;
            }
        }
        // ---- Mode 2: Draw settings menu options ----
        if (mode == 2 && GameEngine.subState == GameEngine.nextSubState) {
            if (GameEngine.subState == 4) {
                return;
            }
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.skin == 1 ? 11 : 0, 0, 0, 0, 0, 0);
            GameEngine.graphics.setClip(0, 53, 240, 267);
            GameEngine.bgSprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.fonts[1].setPalette(3);
            GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.totalScore, 238, 33, 24);
            GameEngine.fonts[3].setPalette(3);
            GameEngine.fonts[5].setPalette(0);
            int j = 169;
            GameEngine.sprites[1].setPalette(0);
            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 2, 46, 169, 0, 0, 0);
            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[0], 47, 188, 3);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.drawRect(10, 169, 72, 40);
            // Rows start at y 77 and are 50 apart. On the profile pages each saved value is drawn
            // 26 below its row and the next row moves 66 down instead.
            j -= 92;
            GameEngine.bgSprites[1].setPalette(0);
            for (int i = 0; i < GameEngine.menuCount; i++) {
                if (i == GameEngine.menuIndex) {
                    GameEngine.graphics.setColor(GameEngine.blinkColor(16089387, 16777215));
                    GameEngine.graphics.fillRect(98, j, 142, 25);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(96, j - 2, 145, 28);
                } else {
                    GameEngine.graphics.setClip(98, j, 142, 25);
                    GameEngine.bgSprites[1].paintFrame(GameEngine.graphics, 0, 169, j, 0, 0, 0);
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(98, j, 142, 25);
                }
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[4 + i], 100, j + 1, 20);
                if (GameEngine.subState == 2 || GameEngine.subState == 3) {
                    // Current profile value under the item
                    j += 23;
                    GameEngine.fonts[1].setPalette(1);
                    GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[8 + i], 237, j + 3, 24);
                    j -= 7;
                }
                j += 50;
            }
            GameEngine.bgSprites[1].setPalette(1);
            GameEngine.drawMessage();
            GameEngine.drawSoftKeys();
        }
    }

    /**
     * Display the score screen after level completion.
     */
    public static final void runScoreScreen(int mode) {
        // ---- Mode 0: Initialize score display and store a new best score ----
        if (mode == 0) {
            // stateVars: [0] ms timer, [1] accuracy percent, [2] points shown so far, [3] count-up
            // step, [4] heading width, [5] medal sound stage, [6] ms since the first medal sound.
            GameEngine.stateVars = new int[7];
            GameEngine.stateVars[0] = 0;
            GameEngine.stateVars[2] = 0;
            GameEngine.stateVars[3] = 1;
            if (GameEngine.points < 0) {
                // Negative points are shown and stored as 0.
                GameEngine.points = 0;
            }
            GameEngine.stateVars[1] = 0;
            // Accuracy in percent
            if (GameEngine.hits + GameEngine.misses > 0) {
                // 30 hits and 10 misses give 75. With no shots the value stays 0, avoiding a
                // division by zero.
                GameEngine.stateVars[1] = 100 * GameEngine.hits / (GameEngine.hits + GameEngine.misses);
            }
            GameEngine.fonts[2].measureString(GameEngine.texts[66]);
            GameEngine.stateVars[4] = GameUtil.textWidth;
            GameEngine.nextSubState = 0;
            GameEngine.stateVars[5] = 0;
            GameEngine.stateVars[6] = 0;
            // Uses the same best-score index as the main menu. A tie also rewrites the score and
            // medal, and the records are saved only in this case.
            if (GameEngine.points >= GameEngine.readInt(247 + 4 * (GameEngine.level * 3 * 3 + GameEngine.stage * 3 + GameEngine.difficulty))) {
                GameEngine.writeInt(247 + 4 * (GameEngine.level * 3 * 3 + GameEngine.stage * 3 + GameEngine.difficulty), GameEngine.points);
                GameEngine.writeByte(452 + (GameEngine.level * 3 * 3 + GameEngine.stage * 3 + GameEngine.difficulty), GameEngine.medal);
                GameEngine.saveRecords(true);
            }
        }
        // ---- Mode 1: Advance score animation state machine ----
        if (mode == 1) {
            GameEngine.subState = GameEngine.nextSubState;
            GameEngine.updateFrame();
            switch (GameEngine.subState) {
                case 0:
                    {
                        // Waits 2000 ms of accumulated frame time before counting.
                        GameEngine.stateVars[0] = (int) (GameEngine.stateVars[0] + GameEngine.frameTime);
                        if (GameEngine.stateVars[0] > 2000) {
                            GameEngine.stateVars[0] = 0;
                            GameEngine.nextSubState = 1;
                        }
                        break;
                    }
                case 1:
                    // Count the points up
                    GameEngine.stateVars[2] += GameEngine.stateVars[3];
                    GameEngine.stateVars[3]++;
                    if (GameEngine.stateVars[2] < GameEngine.points && (GameEngine.keysPressed | GameEngine.keysHeld) == 0) {
                        break;
                    }
                    GameEngine.stateVars[2] = GameEngine.points;
                    GameEngine.nextSubState = 2;
                    GameEngine.playSound(0);
                    break;
                case 2:
                    {
                        // First a sound plays; after 1000 ms a medal sound follows: 4 for medals 0
                        // and 1, 3 for 2 and 3, 2 for 4 and 5.
                        if (GameEngine.stateVars[5] == 0) {
                            GameEngine.playSound(1);
                            GameEngine.stateVars[5] = 1;
                        } else if (GameEngine.stateVars[5] == 1) {
                            GameEngine.stateVars[6] = (int) (GameEngine.stateVars[6] + GameEngine.frameTime);
                            if (GameEngine.stateVars[6] >= 1000 && GameEngine.stateVars[5] == 1) {
                                GameEngine.stateVars[5] = 2;
                                switch (GameEngine.medal) {
                                    case 0:
                                    case 1:
                                        GameEngine.playSound(4);
                                        break;
                                    case 2:
                                    case 3:
                                        GameEngine.playSound(3);
                                        break;
                                    case 4:
                                    case 5:
                                        GameEngine.playSound(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The timer runs from the end of counting; after another 2000 ms the
                        // message page starts.
                        GameEngine.stateVars[0] = (int) (GameEngine.stateVars[0] + GameEngine.frameTime);
                        if (GameEngine.stateVars[0] > 2000) {
                            GameEngine.stateVars[0] = 0;
                            GameEngine.nextSubState = 3;
                        }
                        break;
                    }
                case 3:
                    if (GameEngine.stateVars[0] == 0) {
                        // The message is posted once, then the screen waits until messageState
                        // reaches 3.
                        GameEngine.setMessage(1, null);
                        GameEngine.stateVars[0]++;
                        break;
                    }
                    if (GameEngine.messageState == 3) {
                        GameEngine.nextSubState = 4;
                    }
                    break;
                case 4:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        // A key shows the unlock page when something new was unlocked, ends the
                        // screen when byte 443 is 1, or otherwise goes to the reward message.
                        if (GameEngine.hasNewUnlock()) {
                            GameEngine.nextSubState = 6;
                            break;
                        }
                        if (GameEngine.saveData[443] == 1) {
                            GameEngine.nextState();
                            break;
                        }
                        GameEngine.nextSubState = 7;
                    }
                    break;
                case 5:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        GameEngine.nextState();
                    }
                    break;
                case 6:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        GameEngine.nextSubState = 7;
                    }
                    break;
                case 7:
                    // Posts texts[rewardIndex + 1] and waits on page 5 for a key to leave.
                    GameEngine.setMessage(0, GameEngine.texts[GameEngine.rewardIndex + 1]);
                    GameEngine.rewardStep = 0;
                    GameEngine.nextSubState = 5;
                    break;
                default:
                    break;
            }
        }
        // ---- Mode 2: Draw points, accuracy and medal ----
        if (mode == 2) {
            // Pages 0 to 4 show hits, misses and accuracy; page 6 shows the unlock, and pages 5
            // and 7 a message box.
            if (GameEngine.subState <= 4) {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[23]);
                GameEngine.graphics.setColor(GameEngine.backColor);
                GameEngine.graphics.fillRect(0, 51, 240, 175);
                GameEngine.graphics.setColor(16777215);
                GameEngine.graphics.fillRect(0, 52, 240, 1);
                GameEngine.graphics.fillRect(0, 224, 240, 1);
                GameEngine.fonts[3].setPalette(0);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[63], 45, 76, 0);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[64], 45, 126, 0);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[65], 45, 176, 0);
                GameEngine.fonts[3].setPalette(3);
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.hits, 180, 76, 24);
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.misses, 180, 126, 24);
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.stateVars[1], 180, 176, 24);
                GameEngine.fonts[3].drawText(GameEngine.graphics, "%", 181, 171, 0);
                // The point count appears from page 1 and the medal from page 2; both are hidden
                // again from page 3.
                if (GameEngine.subState < 3) {
                    if (GameEngine.subState >= 1) {
                        GameEngine.fonts[2].setPalette(1);
                        GameEngine.fonts[2].drawString(GameEngine.graphics, GameEngine.texts[66], 60, 260, 17);
                        GameEngine.fonts[2].setPalette(2);
                        GameEngine.fonts[2].drawNumber(GameEngine.graphics, GameEngine.stateVars[2], 60, 291, 17);
                        GameEngine.graphics.setColor(GameEngine.accentColor);
                        // Underlines the heading with a line as wide as its measured text, centred
                        // on x 60.
                        GameEngine.graphics.fillRect(60 - (GameEngine.stateVars[4] >> 1), 286, GameEngine.stateVars[4], 1);
                    }
                    if (GameEngine.subState >= 2) {
                        // Medal 0 draws an empty frame; otherwise frame medal - 1 is drawn on top
                        // of the base frame.
                        if (GameEngine.medal == 0) {
                            GameEngine.sprites[1].setPalette(1);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 1, 180, 284, 0, 0, 0);
                        } else {
                            GameEngine.sprites[1].setPalette(0);
                            GameEngine.sprites[1].paintFrame(GameEngine.graphics, 0, 180, 284, 0, 0, 0);
                            GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.medal - 1, 180, 284, 0, 0, 0);
                        }
                    }
                }
            } else if (GameEngine.subState != 5 && GameEngine.subState != 7) {
                if (GameEngine.subState == 6) {
                    GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[199]);
                    GameEngine.drawUnlock();
                }
            } else {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[24]);
                GameEngine.drawMessageBox(true);
            }
            GameEngine.drawMessage();
            // From page 3 onward a prompt is drawn near the bottom.
            if (GameEngine.subState >= 3) {
                GameEngine.fonts[1].setPalette(1);
                GameEngine.drawPrompt(GameEngine.fonts[1], 120, 250, 33);
            }
        }
        // ---- Mode 3: Reset level selection ----
        if (mode == 3) {
            // Clears the selection so a later run starts from the main menu's defaults.
            GameEngine.gameType = -1;
            GameEngine.level = -1;
            GameEngine.stage = -1;
            GameEngine.difficulty = -1;
            GameEngine.resetKeys();
        }
    }

    /**
     * Display the statistics and rating result screen.
     */
    public static final void runStatsScreen(int mode) {
        // ---- Mode 0: Initialize stats and append a new rating entry ----
        if (mode == 0) {
            // stateVars: [0] bar cap, [1] step, [4] scale maximum, [9] units per pixel, [10] frame
            // counter, [11] comment text, [13] new rating, [14] previous rating, [15] animated
            // change, [16] shown total, [17] total score, [18] sum of the four current values,
            // [39] palette timer. Slots [5] to [8] are paint scratch.
            GameEngine.stateVars = new int[41];
            GameEngine.stateTexts = new String[4];
            GameEngine.stateVars[0] = 0;
            GameEngine.stateVars[1] = 1;
            GameEngine.nextSubState = 0;
            GameEngine.stateVars[2] = 0;
            GameEngine.stateVars[3] = 0;
            GameEngine.stateVars[4] = 0;
            // Finds the highest of the four category scores.
            for (int j = 0; j < 4; j++) {
                if (GameEngine.stateVars[4] < GameEngine.categoryScores[j]) {
                    GameEngine.stateVars[4] = GameEngine.categoryScores[j];
                }
            }
            // Bar scale
            if (GameEngine.stateVars[4] > 1000) {
                GameEngine.stateVars[9] = GameEngine.stateVars[4] / 120;
            } else {
                GameEngine.stateVars[4] = 1000;
                GameEngine.stateVars[9] = 8;
            }
            GameEngine.stateTexts[0] = GameEngine.texts[50];
            GameEngine.stateTexts[1] = GameEngine.texts[51];
            GameEngine.stateTexts[2] = GameEngine.texts[52];
            GameEngine.stateTexts[3] = GameEngine.texts[53];
            // History holds up to 8 entries; drop the oldest when full
            if (GameEngine.saveData[436] < 8) {
                GameEngine.saveData[436]++;
            } else {
                System.arraycopy(GameEngine.saveData, 401, GameEngine.saveData, 396, 35);
            }
            // The new entry copies the four current values at 391 to 394.
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 0] = GameEngine.saveData[391];
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 1] = GameEngine.saveData[392];
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 2] = GameEngine.saveData[393];
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 3] = GameEngine.saveData[394];
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 4] = 0;
            GameEngine.stateVars[17] = 0;
            GameEngine.stateVars[18] = 0;
            for (int i = 0; i < 4; i++) {
                GameEngine.stateVars[18] += GameEngine.saveData[391 + i];
                GameEngine.stateVars[17] += GameEngine.categoryScores[i];
            }
            GameEngine.stateVars[16] = 0;
            // The rating is their integer average; 40, 50, 60 and 70 give 55.
            GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 4] = (byte) (GameEngine.stateVars[18] / 4);
            GameEngine.stateVars[10] = 0;
            // The previous rating comes from the entry before; the first entry compares against 0.
            GameEngine.stateVars[14] = GameEngine.stateVars[13] = GameEngine.saveData[391 + GameEngine.saveData[436] * 5 + 4];
            if (GameEngine.saveData[436] > 1) {
                // Previous rating
                GameEngine.stateVars[14] = GameEngine.saveData[391 + (GameEngine.saveData[436] - 1) * 5 + 4];
            } else {
                GameEngine.stateVars[14] = 0;
            }
            // Builds a palette for each particle before creating the particles.
            particles = new ParticleSprite[5];
            GameEngine.stateVars[39] = 0;
            for (int i = 0; i < 5; i++) {
                GameEngine.sprites[1].buildPalette(i, 0, true);
                particles[i] = new ParticleSprite(i % 4, i);
            }
        }
        // ---- Mode 1: Animate totals and rating change ----
        if (mode == 1) {
            GameEngine.subState = GameEngine.nextSubState;
            switch (GameEngine.subState) {
                case 0:
                    GameEngine.stateVars[0] += GameEngine.stateVars[1];
                    GameEngine.stateVars[1]++;
                    // The total grows by total*step/max each frame, in step with the bars. It
                    // stops when the total is reached, the bar cap reaches the maximum, or a key
                    // is pressed.
                    GameEngine.stateVars[16] += GameEngine.stateVars[17] * GameEngine.stateVars[1] / GameEngine.stateVars[4];
                    if (GameEngine.stateVars[16] < GameEngine.stateVars[17] && GameEngine.stateVars[0] < GameEngine.stateVars[4]
                            && (GameEngine.keysPressed | GameEngine.keysHeld) == 0) {
                        break;
                    }
                    GameEngine.stateVars[16] = GameEngine.stateVars[17];
                    GameEngine.stateVars[0] = GameEngine.stateVars[4];
                    GameEngine.nextSubState = 1;
                    GameEngine.playSound(2);
                    break;
                case 1:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        if (GameEngine.hasNewUnlock()) {
                            GameEngine.nextSubState = 2;
                            break;
                        }
                        GameEngine.nextSubState = 3;
                    }
                    break;
                case 2:
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        GameEngine.nextSubState = 3;
                    }
                    break;
                case 3:
                    // Pauses before the rating change; the counter goes from 0 to 11, and the
                    // twelfth frame moves on unless a key cuts it short.
                    if (GameEngine.stateVars[10] <= 10 && (GameEngine.keysPressed | GameEngine.keysHeld) == 0) {
                        GameEngine.stateVars[10]++;
                        break;
                    }
                    GameEngine.nextSubState = 4;
                    GameEngine.animTimer = 0;
                    GameEngine.stateVars[10] = 0;
                    break;
                case 4:
                    // Move the rating from the old to the new value over 3 seconds
                    if (GameEngine.stateVars[14] + GameEngine.stateVars[15] != GameEngine.stateVars[13] && (GameEngine.keysPressed | GameEngine.keysHeld) == 0) {
                        GameEngine.stateVars[10]++;
                        GameEngine.stateVars[15] = (GameEngine.stateVars[13] - GameEngine.stateVars[14]) * GameEngine.animTimer / 3000;
                        GameEngine.animTimer = (int) (GameEngine.animTimer + GameEngine.frameTime);
                        if (GameEngine.animTimer > 3000) {
                            GameEngine.animTimer = 3000;
                        }
                        break;
                    }
                    GameEngine.stateVars[15] = GameEngine.stateVars[13] - GameEngine.stateVars[14];
                    GameEngine.nextSubState = 5;
                    GameEngine.stateVars[10] = 0;
                    break;
                case 5:
                    GameEngine.updateFrame();
                    if (GameEngine.stateVars[10] == 0) {
                        // The sound bracket is (new - 1)/20, clamped to 0 to 4; a rating of 55
                        // gives 2 and plays sound 5.
                        int bracket = (GameEngine.stateVars[13] - 1) / 20;
                        if (bracket < 0) {
                            bracket = 0;
                        } else if (bracket > 4) {
                            bracket = 4;
                        }
                        GameEngine.playSound(3 + bracket);
                        GameEngine.stateVars[11] = GameEngine.ratingComment(GameEngine.stateVars[14], GameEngine.stateVars[13]);
                        GameEngine.setMessage(0, GameEngine.texts[GameEngine.stateVars[11]]);
                        // Trend: a gain above 10 gives 1, a gain of 1 to 10 gives 2, a drop above
                        // 5 gives 5, a drop of 1 to 5 gives 4, and no change gives 3.
                        if (GameEngine.stateVars[13] - GameEngine.stateVars[14] > 10) {
                            GameEngine.ratingTrend = 1;
                        } else if (GameEngine.stateVars[13] - GameEngine.stateVars[14] > 0) {
                            GameEngine.ratingTrend = 2;
                        } else if (GameEngine.stateVars[14] - GameEngine.stateVars[13] > 5) {
                            GameEngine.ratingTrend = 5;
                        } else if (GameEngine.stateVars[14] - GameEngine.stateVars[13] > 0) {
                            GameEngine.ratingTrend = 4;
                        } else {
                            GameEngine.ratingTrend = 3;
                        }
                        GameEngine.stateVars[10]++;
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        // A key saves the records and moves on to screen 7.
                        GameEngine.saveRecords(true);
                        GameEngine.pushState(7, false);
                        GameEngine.nextState();
                    }
                    break;
                default:
                    break;
            }
        }
        // ---- Mode 2: Draw bar chart, then the rating comparison ----
        if (mode == 2) {
            GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[68]);
            if (GameEngine.subState <= 1) {
                GameEngine.drawChart(33, 265, 195, 1000 / GameEngine.stateVars[9], false, true, 0, 5, 10, 38, false, -1, 1, "", "");
                for (int i = 0; i < 4; i++) {
                    // Each bar is capped by the animated value [0], so all bars rise together
                    // until each reaches its score.
                    GameEngine.stateVars[5] = GameEngine.stateVars[0] > GameEngine.categoryScores[i] ? GameEngine.categoryScores[i] : GameEngine.stateVars[0];
                    GameEngine.graphics.setColor(barColors[i << 1]);
                    GameEngine.stateVars[8] = GameEngine.stateVars[5] / GameEngine.stateVars[9];
                    // Bars are 38 wide, 48 apart from x 38, grow up from y 266, and carry a
                    // 25-pixel label box above them showing the capped value.
                    GameEngine.stateVars[6] = 38 + 48 * i;
                    GameEngine.stateVars[7] = 266 - GameEngine.stateVars[8];
                    GameEngine.graphics.fillRect(GameEngine.stateVars[6], GameEngine.stateVars[7], 38, GameEngine.stateVars[8]);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.stateVars[6], GameEngine.stateVars[7], 38, GameEngine.stateVars[8]);
                    GameEngine.graphics.setColor(barColors[(i << 1) + 1]);
                    GameEngine.graphics.fillRect(GameEngine.stateVars[6], GameEngine.stateVars[7] - 23 - 2 - 1, 38, 25);
                    GameEngine.graphics.setColor(0);
                    GameEngine.graphics.drawRect(GameEngine.stateVars[6], GameEngine.stateVars[7] - 23 - 2 - 1, 38, 25);
                    GameEngine.fonts[1].setPalette(1);
                    GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.stateVars[5], GameEngine.stateVars[6] + 19, GameEngine.stateVars[7] - 1, 33);
                    GameEngine.fonts[1].setPalette(1);
                    GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[i], GameEngine.stateVars[6] + 19 + 1, 269, 17);
                }
                GameEngine.fonts[1].setPalette(1);
                GameEngine.drawPrompt(GameEngine.fonts[1], 120, 317, 33);
                GameEngine.fonts[3].setPalette(3);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[22], 101, 40, 17);
                GameEngine.fonts[3].setPalette(2);
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.stateVars[16], 225, 40, 9);
            } else if (GameEngine.subState == 2) {
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[199]);
                GameEngine.drawUnlock();
            } else if (GameEngine.subState == 3 || GameEngine.subState == 4 || GameEngine.subState == 5) {
                GameEngine.graphics.setColor(13816530);
                GameEngine.graphics.fillRect(0, 80, 240, 160);
                GameEngine.graphics.setColor(16359737);
                GameEngine.graphics.fillRect(0, 82, 240, 24);
                GameEngine.graphics.setColor(14642688);
                GameEngine.graphics.drawLine(0, 80, 240, 80);
                GameEngine.graphics.drawLine(0, 240, 240, 240);
                GameEngine.graphics.setColor(-1);
                GameEngine.graphics.drawLine(0, 81, 240, 81);
                GameEngine.graphics.drawLine(0, 239, 240, 239);
                GameEngine.fonts[1].setPalette(1);
                GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.texts[69], 120, 92, 3);
                if (GameEngine.subState >= 3) {
                    GameEngine.drawRating(60, 160, GameEngine.stateVars[14]);
                }
                if (GameEngine.subState >= 4) {
                    if (GameEngine.stateVars[14] >= GameEngine.stateVars[13]) {
                        GameEngine.drawRating(180, 160, GameEngine.stateVars[14] + GameEngine.stateVars[15]);
                    } else {
                        // While rising, the new rating uses frame 3 + rating/10 and the text
                        // rating + 1 percent, or 0 when the rating is 0.
                        int rating = GameEngine.stateVars[14] + GameEngine.stateVars[15];
                        GameEngine.fonts[0].paintFrame(GameEngine.graphics, 0, 180, 160, 0, 0, 0);
                        GameEngine.fonts[0].paintFrame(GameEngine.graphics, 3 + rating / 10, 180, 160, 0, 0, 0);
                        GameEngine.fonts[3].setPalette(1);
                        GameEngine.sprites[2].drawString(GameEngine.graphics, "" + (rating > 0 ? rating + 1 : 0) + "%", 180, 163, 17);
                    }
                }
                if (GameEngine.subState >= 5) {
                    GameEngine.drawMessage();
                }
                // During the pause on page 3 this frame shows only every third frame, so it
                // blinks.
                if (GameEngine.subState != 3 || GameEngine.stateVars[10] % 3 == 0) {
                    GameEngine.fonts[5].setPalette(0);
                    GameEngine.fonts[5].paintFrame(GameEngine.graphics, 2, 120, 160, 0, 0, 0);
                }
                GameEngine.fonts[1].setPalette(1);
                GameEngine.drawPrompt(GameEngine.fonts[1], 120, 236, 33);
                // Particles while the rating rises
                if (GameEngine.stateVars[15] > 0) {
                    // Random spawn values: px lies in 151 to 601 and py in 33 to 65.
                    int px = ((GameEngine.random.nextInt() & 0x7fffffff) % 1801 >> 2) + 150 + 1;
                    int py = ((GameEngine.random.nextInt() & 0x7fffffff) % 65 >> 1) + 32 + 1;
                    particleTimer++;
                    for (int i = 0; i < 5; i++) {
                        // At most one idle particle spawns per frame, since the spawn resets the
                        // timer before the loop reaches the next particle.
                        if (particles[i].idle && particleTimer > 4) {
                            particles[i].spawn(px, py, (GameEngine.random.nextInt() & 0x7fffffff) % 4 == 0);
                            particleTimer = 0;
                        }
                        particles[i].update();
                    }
                    GameEngine.graphics.setClip(0, 0, 240, 320);
                    // Every seventh paint frame, the random generator is advanced and all five
                    // particle palettes are rebuilt.
                    if (++GameEngine.stateVars[39] > 6) {
                        GameEngine.stateVars[39] = 0;
                        GameEngine.random.nextInt();
                        for (int i = 0; i < 5; i++) {
                            GameEngine.sprites[1].buildPalette(i, 0, true);
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        particles[i].paint(GameEngine.graphics);
                    }
                }
            }
        }
        // ---- Mode 3: Reset level selection ----
        if (mode == 3) {
            GameEngine.gameType = -1;
            GameEngine.level = -1;
            GameEngine.stage = -1;
            GameEngine.difficulty = -1;
            GameEngine.resetKeys();
        }
    }

    /**
     * Text shown for a while, then a two-choice prompt; the chosen option (1 = the second) is kept in promptChoice.
     */
    public static final void runIntroPrompt(int mode) {
        // ---- Mode 0: Initialize ----
        if (mode == 0) {
            GameEngine.stateVars = new int[1];
            promptChoice = 0;
            // The highlight starts on the lower answer (1).
            GameEngine.stateVars[0] = 1;
            introTimer = 0;
            introPhase = 0;
        }
        // ---- Mode 1: Timer, then choice handling ----
        if (mode == 1) {
            if (introPhase == 0) {
                // Shows the text for 4000 ms of frame time before offering the choice.
                introTimer = (int) (introTimer + GameEngine.frameTime);
                if (introTimer > 4000) {
                    introPhase = 1;
                    GameUtil.fullRedraw = false;
                    GameEngine.setSoftKeys(-5, -3);
                }
            } else if ((GameEngine.keysPressed & 0x2000) == 0 && (GameEngine.keysPressed & 0x40020) == 0) {
                if ((GameEngine.keysPressed & 0x20100) != 0 || (GameEngine.keysPressed & 0x4004) != 0) {
                    GameEngine.stateVars[0] = (GameEngine.stateVars[0] + 1) % 2;
                }
            } else {
                if (GameEngine.stateVars[0] == 1) {
                    promptChoice = 1;
                } else {
                    promptChoice = 0;
                }
                GameEngine.nextState();
            }
        }
        // ---- Mode 2: Draw text or prompt ----
        if (mode == 2) {
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(0, 0, 240, 320);
            if (introPhase == 0) {
                GameEngine.graphics.setColor(16750848);
                GameEngine.graphics.fillRect(0, 12, 240, 296);
                GameEngine.graphics.setColor(0);
                GameEngine.graphics.drawLine(0, 13, 240, 13);
                GameEngine.graphics.drawLine(0, 306, 240, 306);
                GameEngine.fonts[1].setPalette(1);
                GameEngine.fonts[1].drawWrapped(GameEngine.graphics, GameEngine.texts[143], 120, 160, 210, 296, 0, true);
            } else {
                GameEngine.graphics.setColor(16750848);
                GameEngine.graphics.fillRect(0, 68, 240, 183);
                GameEngine.graphics.setColor(0);
                GameEngine.graphics.drawLine(0, 69, 240, 69);
                GameEngine.graphics.drawLine(0, 249, 240, 249);
                GameEngine.fonts[1].setPalette(1);
                GameEngine.fonts[1].drawWrapped(GameEngine.graphics, GameEngine.texts[promptText], 120, 114, 240, 50, 0, true);
                GameEngine.graphics.setColor(6710886);
                int offset = -1;
                if (GameEngine.stateVars[0] == 1) {
                    offset = 33;
                }
                // The highlight bar is at y 159 for the upper answer and y 193 for the lower one.
                GameEngine.graphics.fillRect(0, 160 + offset, 240, 25);
                GameEngine.fonts[1].setPalette(3);
                GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.texts[promptYes], 120, 160, 17);
                GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.texts[promptNo], 120, 194, 17);
                GameEngine.drawSoftKeys();
            }
        }
        if (mode == 3) {
            GameEngine.setSoftKeys(-5, -5);
        }
    }

    /**
     * Level and stage guide pages.
     */
    public static final void runHelpScreen(int mode) {
        // ---- Mode 0: Setup texts and start at the current level when in game ----
        if (mode == 0) {
            helpTexts = new String[28];
            helpVars = new int[5];
            GameEngine.setSoftKeys(-2, -5);
            // Outside the options menu the page starts at level 0 stage 0; in game it starts at
            // the level and stage being played.
            if (!inGameMenu) {
                helpVars[1] = 0;
                helpVars[0] = 0;
            } else {
                helpVars[0] = GameEngine.level;
                helpVars[1] = GameEngine.stage;
            }
            helpTexts[0] = GameEngine.texts[46];
            helpTexts[1] = GameEngine.texts[47];
            helpTexts[2] = GameEngine.texts[48];
            helpTexts[3] = GameEngine.texts[49];
            // Stage names come from texts 0 to 11 and guide texts from texts 127 to 138, in the
            // same level*3 + stage order.
            for (int i = 0; i < 12; i++) {
                helpTexts[4 + i] = GameEngine.texts[i];
                helpTexts[16 + i] = GameEngine.texts[127 + i];
            }
            GameEngine.fonts[3].setPalette(4);
            GameEngine.fonts[3].measureString(helpTexts[helpVars[0]]);
            helpVars[4] = GameUtil.textWidth;
        }
        // ---- Mode 1: Update selection and handle input ----
        if (mode == 1) {
            GameEngine.pollSoftKeys();
            // In game the page is fixed and only back works; the selectors move only from the
            // menu.
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0 && !inGameMenu) {
                GameUtil.fullRedraw = false;
                int sound = 2;
                // Mask 0x8010 steps the focused selector back and mask 0x10040 forward, with
                // wraparound. Changing the level resets the stage to 0, and any change restarts
                // the text scroll.
                if ((GameEngine.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (helpVars[3] == 0) {
                        helpVars[1] = 0;
                        if (--helpVars[0] < 0) {
                            helpVars[0] = 3;
                        }
                    } else if (--helpVars[1] < 0) {
                        helpVars[1] = 2;
                    }
                    helpVars[2] = 0;
                } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (helpVars[3] == 0) {
                        helpVars[1] = 0;
                        if (++helpVars[0] >= 4) {
                            helpVars[0] = 0;
                        }
                    } else if (++helpVars[1] >= 3) {
                        helpVars[1] = 0;
                    }
                    helpVars[2] = 0;
                } else if ((GameEngine.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    // Masks 0x4004 and 0x20100 move focus between the level and stage rows; two
                    // rows means either direction just toggles.
                    if (--helpVars[3] < 0) {
                        helpVars[3] = 1;
                    }
                } else if ((GameEngine.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++helpVars[3] >= 2) {
                        helpVars[3] = 0;
                    }
                }
                // The page sound plays only on frames without a soft key.
                if (GameEngine.softKey == 0) {
                    GameEngine.playSound(sound);
                }
                GameEngine.fonts[3].setPalette(4);
                if (helpVars[3] == 0) {
                    GameEngine.fonts[3].measureString(helpTexts[helpVars[0]]);
                } else {
                    GameEngine.fonts[3].measureString(helpTexts[4 + 3 * helpVars[0] + helpVars[1]]);
                }
                helpVars[4] = GameUtil.textWidth;
            }
            if (GameEngine.softKey == 1) {
                if (!inGameMenu) {
                    GameEngine.nextSubState = 0;
                }
                // Back pops. From the menu it also resets the main menu's sub-state, which in game
                // is left alone.
                GameEngine.popState();
                GameEngine.setSoftKeys(-5, -3);
            }
        }
        // ---- Mode 2: Draw selectors and guide text ----
        if (mode == 2) {
            if (inGameMenu) {
                // The in-game title uses the play screen id two slots after sequencePos in the
                // 32-entry levelSequence, minus 14, as its stage-name text.
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[GameEngine.levelSequence[(GameEngine.sequencePos + 2) % 32] - 14]);
                GameEngine.drawGameBackground();
                GameEngine.drawGameOverlay();
                GameEngine.drawPanel(36, 53, 169, 218);
            } else {
                // The menu colours are set for the title and restored at the end of the selector
                // drawing.
                GameEngine.accentColor = 5328205;
                GameEngine.backColor = 6858447;
                GameEngine.drawTitle(GameEngine.graphics, GameEngine.texts[20]);
            }
            int animOffset;
            if (!inGameMenu) {
                if (helpVars[3] == 0) {
                    GameEngine.fonts[3].setPalette(3);
                } else {
                    GameEngine.fonts[3].setPalette(4);
                }
                GameEngine.fonts[3].drawString(GameEngine.graphics, helpTexts[helpVars[0]], 210, 66, 24);
                GameEngine.fonts[5].setPalette(0);
                if (helpVars[3] == 0) {
                    // The level text is right-aligned at x 210, so the left arrow sits its
                    // measured width further left.
                    GameEngine.drawArrow(GameEngine.fonts[5], 3, 210 - helpVars[4] - 2, 78, -1, 0, 8);
                    GameEngine.drawArrow(GameEngine.fonts[5], 2, 212, 78, 1, 0, 8);
                }
                GameEngine.fonts[3].setPalette(1);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[55], 30, 66, 20);
                if (helpVars[3] == 1) {
                    GameEngine.fonts[3].setPalette(3);
                } else {
                    GameEngine.fonts[3].setPalette(4);
                }
                GameEngine.fonts[3].drawString(GameEngine.graphics, helpTexts[4 + 3 * helpVars[0] + helpVars[1]], 210, 103, 24);
                if (helpVars[3] == 1) {
                    GameEngine.drawArrow(GameEngine.fonts[5], 3, 210 - helpVars[4] - 3, 115, -1, 0, 8);
                    GameEngine.drawArrow(GameEngine.fonts[5], 2, 212, 115, 1, 0, 8);
                }
                GameEngine.fonts[3].setPalette(1);
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[54], 30, 103, 20);
                animOffset = 0;
                GameEngine.accentColor = 16089387;
                GameEngine.backColor = 6858447;
            } else {
                // In game the text box is smaller: top at 160, 186 wide and 125 high, instead of
                // 230, 216 and 180 from the menu.
                animOffset = 55;
            }
            GameEngine.fonts[1].setPalette(1);
            if (GameEngine.fonts[1].drawWrapped(GameEngine.graphics, helpTexts[16 + 3 * helpVars[0] + helpVars[1]], 120,
                    160 + (inGameMenu ? 0 : (140 - animOffset) / 2), inGameMenu ? 186 : 216,
                    320 - animOffset - 140, helpVars[2], true) > 0) {
                // Scrolls one pixel per frame while text remains, then starts over.
                helpVars[2]++;
            } else {
                helpVars[2] = 0;
            }
            GameEngine.drawSoftKeys();
        }
        // ---- Mode 3: Cleanup ----
        if (mode == 3) {
            helpTexts = null;
            helpVars = null;
        }
    }

    /**
     * Best scores per level and stage.
     */
    public static final void runBestScoresScreen(int mode) {
        // ---- Mode 0: Initialize and populate options ----
        if (mode == 0) {
            bestScoreTexts = new String[16];
            bestScoreVars = new int[12];
            GameEngine.setSoftKeys(-2, -5);
            GameEngine.setMessage(0, GameEngine.texts[57]);
            bestScoreVars[0] = bestScoreVars[1] = 0;
            bestScoreTexts[0] = GameEngine.texts[46];
            bestScoreTexts[1] = GameEngine.texts[47];
            bestScoreTexts[2] = GameEngine.texts[48];
            bestScoreTexts[3] = GameEngine.texts[49];
            for (int i = 0; i < 12; i++) {
                bestScoreTexts[4 + i] = GameEngine.texts[i];
            }
            GameEngine.fonts[3].setPalette(4);
            GameEngine.fonts[3].measureString(bestScoreTexts[bestScoreVars[0]]);
            // The extra 14 pixels keep the arrows clear of the centred text.
            bestScoreVars[4] = GameUtil.textWidth + 14;
        }
        // ---- Mode 1: Handle item selection ----
        if (mode == 1) {
            if (!inGameMenu) {
                GameEngine.updateFrame();
            }
            GameEngine.pollSoftKeys();
            // Back pops, but this frame's key handling still runs.
            if (GameEngine.softKey == 1) {
                if (!inGameMenu) {
                    GameEngine.nextSubState = 0;
                }
                GameEngine.popState();
            }
            if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                int sound = 2;
                // Same key scheme as the help page: masks 0x8010 and 0x10040 change the focused
                // row's value with wraparound, and masks 0x4004 and 0x20100 switch rows.
                if ((GameEngine.keysPressed & 0x8010) != 0) {
                    sound = 1;
                    if (bestScoreVars[3] == 0) {
                        bestScoreVars[1] = 0;
                        if (--bestScoreVars[0] < 0) {
                            bestScoreVars[0] = 3;
                        }
                    } else if (--bestScoreVars[1] < 0) {
                        bestScoreVars[1] = 2;
                    }
                } else if ((GameEngine.keysPressed & 0x10040) != 0) {
                    sound = 1;
                    if (bestScoreVars[3] == 0) {
                        bestScoreVars[1] = 0;
                        if (++bestScoreVars[0] >= 4) {
                            bestScoreVars[0] = 0;
                        }
                    } else if (++bestScoreVars[1] >= 3) {
                        bestScoreVars[1] = 0;
                    }
                } else if ((GameEngine.keysPressed & 0x4004) != 0) {
                    sound = 1;
                    if (--bestScoreVars[3] < 0) {
                        bestScoreVars[3] = 1;
                    }
                } else if ((GameEngine.keysPressed & 0x20100) != 0) {
                    sound = 1;
                    if (++bestScoreVars[3] >= 2) {
                        bestScoreVars[3] = 0;
                    }
                }
                // The sound plays only on frames without a soft key.
                if (sound != -1 && GameEngine.softKey == 0) {
                    GameEngine.playSound(sound);
                }
                if (bestScoreVars[3] == 0) {
                    GameEngine.fonts[3].measureString(bestScoreTexts[bestScoreVars[0]]);
                    // The hint is texts[57] on the level row and texts[56] on the stage row.
                    GameEngine.setMessage(0, GameEngine.texts[57]);
                } else {
                    GameEngine.fonts[3].measureString(bestScoreTexts[4 + 3 * bestScoreVars[0] + bestScoreVars[1]]);
                    GameEngine.setMessage(0, GameEngine.texts[56]);
                }
                bestScoreVars[4] = GameUtil.textWidth + 14;
            }
        }
        // ---- Mode 2: Draw selectors and scores ----
        if (mode == 2) {
            if (inGameMenu) {
                GameEngine.drawPanel(36, 53, 169, 218);
            } else {
                GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.skin == 1 ? 11 : 0, 0, 0, 0, 0, 0);
                GameEngine.graphics.setClip(0, 53, 240, 267);
                GameEngine.bgSprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
                GameEngine.graphics.setClip(0, 0, 240, 320);
                GameEngine.fonts[1].setPalette(3);
                GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.totalScore, 238, 33, 24);
            }
            if (bestScoreVars[3] == 0) {
                GameEngine.fonts[3].setPalette(3);
            } else {
                GameEngine.fonts[3].setPalette(4);
            }
            GameEngine.fonts[3].drawString(GameEngine.graphics, bestScoreTexts[bestScoreVars[0]], 120, 78, 17);
            GameEngine.fonts[5].setPalette(0);
            if (bestScoreVars[3] == 0) {
                GameEngine.drawArrow(GameEngine.fonts[5], 3, 120 - bestScoreVars[4] / 2 - 2, 90, -1, 0, 8);
                GameEngine.drawArrow(GameEngine.fonts[5], 2, 120 + bestScoreVars[4] / 2 + 2, 90, 1, 0, 8);
            }
            if (bestScoreVars[3] == 1) {
                GameEngine.fonts[3].setPalette(3);
            } else {
                GameEngine.fonts[3].setPalette(4);
            }
            GameEngine.fonts[3].drawString(GameEngine.graphics, bestScoreTexts[4 + 3 * bestScoreVars[0] + bestScoreVars[1]], 120, 115, 17);
            if (bestScoreVars[3] == 1) {
                GameEngine.drawArrow(GameEngine.fonts[5], 3, 120 - bestScoreVars[4] / 2 - 2, 127, -1, 0, 8);
                GameEngine.drawArrow(GameEngine.fonts[5], 2, 120 + bestScoreVars[4] / 2 + 2, 127, 1, 0, 8);
            }
            GameEngine.fonts[3].setPalette(1);
            GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[21], 120, 140, 17);
            GameEngine.fonts[3].setPalette(3);
            for (int i = 0; i < 3; i++) {
                GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.texts[59 + i], 40, 160 + i * 25, 20);
            }
            GameEngine.fonts[3].setPalette(1);
            for (int i = 0; i < 3; i++) {
                // Shows the three difficulty scores of the chosen stage from the same slots the
                // main menu reads: 247 + 4*((level*3 + stage)*3 + i).
                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.readInt(247 + ((bestScoreVars[0] * 3 + bestScoreVars[1]) * 3 + i) * 4), 200, 160 + i * 25 + 5, 24);
            }
            if (!inGameMenu) {
                GameEngine.bgSprites[1].setPalette(1);
                GameEngine.drawMessage();
            }
            GameEngine.drawSoftKeys();
        }
        // ---- Mode 3: Cleanup ----
        if (mode == 3) {
            bestScoreTexts = null;
            bestScoreVars = null;
        }
    }

    /**
     * Profile entry: name keyboard, a two-way choice and a date.
     */
    public static final void runNameEntry(int mode) {
        // ---- Mode 0: Initialize ----
        if (mode == 0) {
            // stateVars: [0] keyboard row (0 to 3 letters, 4 buttons) or the choice, [1] column,
            // [2] name length, [3] and [4] month digits, [5] and [6] day digits, [7] to [10] year
            // digits, [11] selected digit 0 to 7, [12] done flag.
            GameEngine.stateTexts = new String[3];
            GameEngine.stateVars = new int[13];
            // An override of 0 or more picks the page directly. -2 keeps the page main menu
            // sub-state 9 chose, and anything else starts at the name.
            if (nextScreenOverride >= 0) {
                GameEngine.nextSubState = nextScreenOverride;
            } else if (nextScreenOverride != -2) {
                GameEngine.nextSubState = 0;
            }
            GameEngine.prepareProfile();
        }
        // ---- Mode 1: Handle keyboard navigation and entry ----
        if (mode == 1) {
            GameEngine.pollSoftKeys();
            GameEngine.updateFrame();
            GameEngine.subState = GameEngine.nextSubState;
            switch (GameEngine.subState) {
                case 0:
                    GameEngine.setMessage(0, GameEngine.texts[202]);
                    if (nameBuffer == null) {
                        // The buffer is filled from the saved name in string slot 7.
                        nameBuffer = new StringBuffer(GameEngine.readString(7));
                    } else {
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(GameEngine.readString(7));
                    }
                    GameEngine.stateVars[0] = 0; // keyboard row
                    GameEngine.stateVars[1] = 0; // keyboard column
                    GameEngine.stateVars[2] = nameBuffer.length();
                    // The left soft key is -2 only when editing from settings, and the right one
                    // is -3 only while the name is non-empty.
                    GameEngine.setSoftKeys(nextScreenOverride >= 0 ? -2 : -5, GameEngine.stateVars[2] == 0 ? -5 : -3);
                    GameEngine.stateVars[12] = 0;
                    GameEngine.stateTexts[0] = GameEngine.texts[201];
                    GameEngine.stateTexts[1] = GameEngine.texts[148];
                    GameEngine.stateTexts[2] = GameEngine.texts[203];
                    GameEngine.nextSubState = 1;
                    break;
                case 1:
                    // The name is accepted by soft key 2 when non-empty, or by the done flag. From
                    // settings the editor returns there; during first setup it continues to the
                    // choice page.
                    if (GameEngine.softKey == 2 && GameEngine.stateVars[2] > 0 || GameEngine.stateVars[12] == 1) {
                        GameEngine.writeString(7, nameBuffer.toString());
                        if (nextScreenOverride >= 0) {
                            GameEngine.menuReturn = 2;
                            GameEngine.nextState();
                        } else {
                            GameEngine.nextSubState = 2;
                        }
                    } else if (GameEngine.softKey == 1 && nextScreenOverride >= 0) {
                        GameEngine.menuReturn = 2;
                        GameEngine.nextState();
                    }
                    // Rows stop at 0 going up. Going down from row 3 enters the button row with
                    // column 1 selected; further presses stay on row 4.
                    if ((GameEngine.keysPressed & 0x4004) != 0) {
                        if (--GameEngine.stateVars[0] < 0) {
                            GameEngine.stateVars[0] = 0;
                        }
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x20100) != 0) {
                        // Row 4 holds the two buttons below the letters
                        if (++GameEngine.stateVars[0] >= 4) {
                            if (GameEngine.stateVars[0] == 4) {
                                GameEngine.stateVars[1] = 1;
                            }
                            GameEngine.stateVars[0] = 4;
                        }
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x8010) != 0) {
                        if (--GameEngine.stateVars[1] < 0) {
                            GameEngine.stateVars[1] = 0;
                        }
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x10040) != 0) {
                        // Letter rows have columns 0 to 8 and the button row only 0 and 1.
                        int maxColumn = GameEngine.stateVars[0] >= 4 ? 1 : 8;
                        if (++GameEngine.stateVars[1] > maxColumn) {
                            GameEngine.stateVars[1] = maxColumn;
                        }
                        break;
                    }
                    if ((GameEngine.keysPressed & 0x40020) != 0) {
                        // On a letter row, select appends keyboardChars[row*9 + col] while the
                        // name is shorter than 6; row 2 column 3 gives index 21, "V". On the
                        // button row, column 0 deletes the last character and column 1 sets the
                        // done flag, both only when the name is non-empty.
                        if (GameEngine.stateVars[0] < 4) {
                            if (GameEngine.stateVars[2] < 6) {
                                nameBuffer.append(keyboardChars[GameEngine.stateVars[0] * 9 + GameEngine.stateVars[1]]);
                                GameEngine.stateVars[2]++;
                            }
                        } else if (GameEngine.stateVars[2] > 0) {
                            if (GameEngine.stateVars[1] == 0) {
                                // backspace
                                GameEngine.stateVars[2]--;
                                nameBuffer.deleteCharAt(GameEngine.stateVars[2]);
                            } else {
                                GameEngine.stateVars[12] = 1;
                            }
                        }
                        // Soft keys are refreshed because the length may have reached or left 0.
                        GameEngine.setSoftKeys(nextScreenOverride >= 0 ? -2 : -5, GameEngine.stateVars[2] == 0 ? -5 : -3);
                    }
                    break;
                case 2:
                    GameEngine.setMessage(0, GameEngine.texts[211]);
                    GameEngine.setSoftKeys(-2, -3);
                    GameEngine.stateTexts[0] = GameEngine.texts[206];
                    GameEngine.stateTexts[1] = GameEngine.texts[207];
                    // A stored 2 is shown as 0.
                    GameEngine.stateVars[0] = GameEngine.readByte(13) == 2 ? 0 : GameEngine.readByte(13);
                    GameEngine.nextSubState = 3;
                    break;
                case 3:
                    // Soft key 2 or mask 0x40020 stores the choice in byte 13. Back returns to
                    // settings when opened from there, otherwise to the name page.
                    if (GameEngine.softKey != 2 && (GameEngine.keysPressed & 0x40020) == 0) {
                        if (GameEngine.softKey == 1) {
                            if (nextScreenOverride > 0) {
                                GameEngine.menuReturn = 2;
                                GameEngine.nextState();
                            } else {
                                GameEngine.nextSubState = 0;
                            }
                        }
                    } else {
                        GameEngine.writeByte(13, GameEngine.stateVars[0]);
                        if (nextScreenOverride >= 0) {
                            GameEngine.menuReturn = 2;
                            GameEngine.nextState();
                        } else {
                            GameEngine.nextSubState = 4;
                        }
                    }
                    if ((GameEngine.keysPressed & 0x4004) == 0 && (GameEngine.keysPressed & 0x8010) == 0
                            && (GameEngine.keysPressed & 0x20100) == 0 && (GameEngine.keysPressed & 0x10040) == 0) {
                        break;
                    }
                    // Any of the four direction masks flips the choice between 0 and 1.
                    GameEngine.stateVars[0] = GameEngine.stateVars[0] + 1 & 1;
                    break;
                case 4:
                    {
                        GameEngine.setMessage(0, GameEngine.texts[209]);
                        GameEngine.setSoftKeys(-2, -3);
                        GameEngine.stateTexts[0] = GameEngine.texts[209];
                        short year = GameEngine.readShort(14);
                        // An unset year (1900) is offered as 1980. Years, months and days are
                        // split into single digits; 1985 gives 1, 9, 8, 5.
                        if (year == 1900) {
                            year = 1980;
                        }
                        GameEngine.stateVars[7] = year / 1000;
                        GameEngine.stateVars[8] = year / 100 % 10;
                        GameEngine.stateVars[9] = year / 10 % 10;
                        GameEngine.stateVars[10] = year % 10;
                        byte month = GameEngine.readByte(16);
                        GameEngine.stateVars[3] = month / 10;
                        GameEngine.stateVars[4] = month % 10;
                        byte day = GameEngine.readByte(17);
                        GameEngine.stateVars[5] = day / 10;
                        GameEngine.stateVars[6] = day % 10;
                        GameEngine.stateVars[11] = 0; // selected digit
                        GameEngine.nextSubState = 5;
                        break;
                    }
                case 5:
                    // The date is accepted by soft key 2, or by mask 0x40000 while the last digit
                    // (7) is selected. Back returns to settings or to the choice page.
                    if (GameEngine.softKey != 2 && (GameEngine.stateVars[11] != 7 || (GameEngine.keysPressed & 0x40000) == 0)) {
                        if (GameEngine.softKey == 1) {
                            if (nextScreenOverride > 0) {
                                GameEngine.menuReturn = 2;
                                GameEngine.nextState();
                            } else {
                                GameEngine.nextSubState = 2;
                            }
                        }
                    } else {
                        // Digits are joined back as year, month and day and stored at 14, 16 and
                        // 17. Leaving with menuReturn 2 only when opened from settings.
                        int year = GameEngine.stateVars[7] * 1000 + GameEngine.stateVars[8] * 100 + GameEngine.stateVars[9] * 10 + GameEngine.stateVars[10];
                        int month = GameEngine.stateVars[3] * 10 + GameEngine.stateVars[4];
                        int day = GameEngine.stateVars[5] * 10 + GameEngine.stateVars[6];
                        GameEngine.writeShort(14, year);
                        GameEngine.writeByte(16, month);
                        GameEngine.writeByte(17, day);
                        if (nextScreenOverride >= 0) {
                            GameEngine.menuReturn = 2;
                        }
                        GameEngine.nextState();
                    }
                    if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
                        // Masks 0x4000 and 0x20000, pressed or held, change the selected digit.
                        // All other keys either move the cursor or type a digit.
                        if ((GameEngine.keysPressed & 0x4000) == 0 && (GameEngine.keysHeld & 0x4000) == 0
                                && (GameEngine.keysPressed & 0x20000) == 0 && (GameEngine.keysHeld & 0x20000) == 0) {
                            if ((GameEngine.keysPressed & 0x8000) != 0) {
                                // Mask 0x8000 moves the cursor left, stopping at digit 0.
                                if (--GameEngine.stateVars[11] < 0) {
                                    GameEngine.stateVars[11] = 0;
                                }
                                break;
                            }
                            if ((GameEngine.keysPressed & 0x10000) == 0 && (GameEngine.keysPressed & 0x40000) == 0) {
                                // Digit keys
                                if ((GameEngine.keysPressed & 0x3ff) != 0) {
                                    // A digit key replaces the selected digit through readDigit
                                    // and then advances the cursor, stopping at digit 7.
                                    GameEngine.setDefaultDigit(GameEngine.stateVars[3 + GameEngine.stateVars[11]]);
                                    GameEngine.stateVars[3 + GameEngine.stateVars[11]] = GameEngine.readDigit(9);
                                    GameEngine.onDigitChanged(GameEngine.stateVars[11]);
                                    if (++GameEngine.stateVars[11] > 7) {
                                        GameEngine.stateVars[11] = 7;
                                    }
                                }
                                break;
                            }
                            // Masks 0x10000 and 0x40000 move the cursor right, stopping at 7.
                            if (++GameEngine.stateVars[11] > 7) {
                                GameEngine.stateVars[11] = 7;
                            }
                            break;
                        }
                        int step;
                        // Mask 0x4000 adds 1 and mask 0x20000 subtracts 1, wrapping within 0 to 9:
                        // 9 becomes 0 and 0 becomes 9.
                        if ((GameEngine.keysPressed & 0x4000) == 0 && (GameEngine.keysHeld & 0x4000) == 0) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        GameEngine.stateVars[3 + GameEngine.stateVars[11]] = (GameEngine.stateVars[3 + GameEngine.stateVars[11]] + step + 10) % 10;
                        GameEngine.onDigitChanged(GameEngine.stateVars[11]);
                    }
                    break;
                default:
                    break;
            }
        }
        // ---- Mode 2: Draw entry pages ----
        if (mode == 2) {
            GameEngine.sprites[0].paintFrame(GameEngine.graphics, GameEngine.skin == 1 ? 11 : 0, 0, 0, 0, 0, 0);
            GameEngine.graphics.setClip(0, 53, 240, 267);
            GameEngine.bgSprites[0].paintFrame(GameEngine.graphics, 0, 120, 160, 0, 0, 0);
            GameEngine.graphics.setClip(0, 0, 240, 320);
            GameEngine.fonts[1].setPalette(3);
            GameEngine.fonts[1].drawNumber(GameEngine.graphics, GameEngine.totalScore, 238, 33, 24);
            switch (GameEngine.subState) {
                case 0:
                case 1:
                    {
                        // The name box sits at y 80. The keyboard rows start at y 124 and the
                        // button row follows at 224.
                        int y = 49;
                        GameEngine.fonts[3].setPalette(1);
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[0], 120, 54, 17);
                        y += 37;
                        y -= 6;
                        GameEngine.graphics.setClip(47, 80, 146, 29);
                        GameEngine.graphics.setColor(3165023);
                        GameEngine.graphics.drawRect(47, 80, 145, 28);
                        GameEngine.graphics.setColor(10470638);
                        GameEngine.graphics.fillRect(48, 81, 144, 27);
                        GameEngine.fonts[3].drawString(GameEngine.graphics, nameBuffer.toString(), 120, 82, 17);
                        y += 25;
                        y += 6;
                        GameEngine.graphics.setClip(-37, 111, 314, 150);
                        GameEngine.graphics.setColor(10066346);
                        GameEngine.graphics.drawRect(-37, 111, 313, 149);
                        GameEngine.graphics.setColor(16777164);
                        GameEngine.graphics.fillRect(-36, 112, 312, 148);
                        y += 13;
                        GameEngine.fonts[1].setPalette(1);
                        int key = 0;
                        // Nine keys per row from x 56, 18 apart, with rows 25 apart. Only the
                        // selected key is drawn over a filled box.
                        for (int row = 0; row < 4; row++) {
                            int j = 56;
                            for (int column = 0; column < 9; column++) {
                                if (row == GameEngine.stateVars[0] && column == GameEngine.stateVars[1]) {
                                    GameEngine.graphics.setClip(j - 4 - 4, y, 18, 25);
                                    GameEngine.graphics.setColor(10066346);
                                    GameEngine.graphics.fillRect(j - 4 - 4, y, 18, 25);
                                } else {
                                    GameEngine.graphics.setClip(0, 0, 240, 320);
                                }
                                GameEngine.fonts[1].drawString(GameEngine.graphics, keyboardChars[key++], j, y + 1, 17);
                                j += 18;
                            }
                            y += 25;
                        }
                        if (GameEngine.stateVars[0] >= 4) {
                            // The button highlight's width is derived from the length of
                            // stateTexts[1] and it is placed 78 pixels left or right of centre,
                            // over the labels drawn at x 42 and 198.
                            int w = GameEngine.stateTexts[1].length() + 4;
                            int x = 120 - 8 * w / 2 - 2 + (GameEngine.stateVars[1] == 0 ? -78 : 78);
                            GameEngine.graphics.setClip(x, y, 8 * w + 4, 25);
                            GameEngine.graphics.setColor(10066346);
                            GameEngine.graphics.fillRect(x, y, 8 * w + 4, 25);
                        }
                        GameEngine.graphics.setClip(0, 0, 240, 320);
                        GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[1], 42, y + 1, 17);
                        GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.stateTexts[2], 198, y + 1, 17);
                        break;
                    }
                case 2:
                case 3:
                    GameEngine.fonts[3].setPalette(1);
                    GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[0], 116, 152, 40);
                    GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[1], 116, 156, 24);
                    GameEngine.graphics.setColor(10066346);
                    GameEngine.graphics.drawRect(124, 127, 24, 24);
                    GameEngine.graphics.drawRect(124, 156, 24, 24);
                    GameEngine.graphics.setColor(16777164);
                    GameEngine.graphics.fillRect(125, 128, 23, 23);
                    GameEngine.graphics.fillRect(125, 157, 23, 23);
                    // The marker goes in the upper box for choice 0 and the lower box for choice
                    // 1.
                    if (GameEngine.stateVars[0] == 0) {
                        GameEngine.fonts[7].paintFrame(GameEngine.graphics, 2, 130, 135, 0, 0, 0);
                        break;
                    }
                    GameEngine.fonts[7].paintFrame(GameEngine.graphics, 2, 130, 164, 0, 0, 0);
                    break;
                case 4:
                case 5:
                    {
                        GameEngine.fonts[3].setPalette(1);
                        GameEngine.fonts[3].drawString(GameEngine.graphics, GameEngine.stateTexts[0], 160, 102, 3);
                        GameEngine.fonts[1].setPalette(1);
                        int j = 65;
                        int digit = 0;
                        // Eight digit boxes with separators after positions 2 and 5
                        for (int i = 0; i < 10; i++) {
                            if (i != 2 && i != 5) {
                                GameEngine.graphics.setColor(10066346);
                                GameEngine.graphics.drawRect(j - 3 - 2, 179, 10, 26);
                                if (digit == GameEngine.stateVars[11]) {
                                    GameEngine.graphics.setColor(10066346);
                                } else {
                                    GameEngine.graphics.setColor(16777164);
                                }
                                GameEngine.graphics.fillRect(j - 3 - 2 + 1, 180, 9, 25);
                                GameEngine.fonts[3].drawNumber(GameEngine.graphics, GameEngine.stateVars[3 + digit++], j - 2, 188, 17);
                                if (digit - 1 == GameEngine.stateVars[11]) {
                                    GameEngine.drawArrow(GameEngine.fonts[7], 5, j, 173, 0, -1, 8);
                                    GameEngine.drawArrow(GameEngine.fonts[7], 4, j, 211, 0, 1, 8);
                                }
                            } else {
                                GameEngine.fonts[3].drawString(GameEngine.graphics, "/", j, 180, 17);
                            }
                            j += 11;
                        }
                        break;
                    }
                default:
                    break;
            }
            GameEngine.bgSprites[1].setPalette(1);
            GameEngine.drawMessage();
            GameEngine.drawSoftKeys();
        }
        // ---- Mode 3: Save and reset ----
        if (mode == 3) {
            // Saves on every exit and resets the override, so the next visit starts at the name
            // page unless a caller sets it again.
            GameEngine.saveRecords(true);
            nextScreenOverride = -1;
        }
    }

    /**
     * Confirmation dialog over the game scene; the answer is kept in pendingAction.
     */
    public static final void runConfirmDialog(int mode) {
        // ---- Mode 0: Initialize ----
        if (mode == 0) {
            // Clears any earlier answer so the opener reads only this dialog's result.
            pendingAction = 0;
            dialogText = 175;
            GameEngine.setSoftKeys(-2, -3);
        }
        // ---- Mode 1: 1 = back, 2 = confirm ----
        if (mode == 1) {
            GameEngine.pollSoftKeys();
            // Any soft key closes the dialog: soft key 2 records 2 and any other records 1.
            if (GameEngine.softKey != 0) {
                pendingAction = 1;
                if (GameEngine.softKey == 2) {
                    pendingAction = 2;
                }
                GameEngine.popState();
            }
        }
        // ---- Mode 2: Draw the scene and the dialog ----
        if (mode == 2) {
            // The game scene is drawn one sequence slot ahead (wrapping at 32), then sequencePos
            // is restored so drawing does not change the game's position.
            int savedPos = GameEngine.sequencePos;
            GameEngine.sequencePos = (GameEngine.sequencePos + 1) % 32;
            GameEngine.drawGameScene(2);
            GameEngine.sequencePos = savedPos;
            GameEngine.drawPanel(36, 53, 169, 218);
            GameEngine.fonts[3].setPalette(3);
            GameEngine.fonts[3].drawWrapped(GameEngine.graphics, GameEngine.texts[dialogText], 120, 103, 168, 217, 0, true);
            GameEngine.fonts[1].setPalette(1);
            // The two answer labels are drawn at the bottom-left and bottom-right corners.
            GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.texts[146], 39, 246, 20);
            GameEngine.fonts[1].drawString(GameEngine.graphics, GameEngine.texts[147], 201, 246, 24);
            GameEngine.drawSoftKeys();
        }
    }
}
