/*
 * Covers the main menu list: which items open which states and how RIGHT_SOFT returns, the
 * one-time welcome, the key sequence that unlocks games, the exit confirmation, and the paging of
 * About, Help, Best scores and the chart. select counts its DOWN presses from the top item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameDriver {

    /** Moves the main menu's selection down to item and selects it. */
    static void select(int item) {
        press(DOWN, item);
        press(FIRE);
    }

    @Test
    public void firstStartWelcomesThePlayerOnceWithTipsOn() throws Exception {
        startPlayer();
        toTitle(false);
        press(FIRE);
        runUntil(5, 100);
        frames(2);
        // The welcome is sub-state 8, with the saved name after its first character; a second
        // start on the same record store goes straight to sub-state 1.
        assertEquals(8, GameEngine.subState);
        assertTrue(GameEngine.message.indexOf("ANN") > 0);
        press(FIRE);
        assertEquals(1, GameEngine.subState);
        start(false);
        toTitle(false);
        press(FIRE);
        runUntil(5, 100);
        frames(2);
        assertEquals(1, GameEngine.subState);
    }

    @Test
    public void menuItemsOpenTheirScreensAndBackReturns() throws Exception {
        toMenu();
        // Items 0 and 1 are left out here: item 0 runs four rounds, and item 1 opens the practice
        // grid inside the menu, checked below as sub-state 3 with menuCount 5.
        int[] screens = {-1, -1, 7, 8, 11, 10, 9};
        for (int item = 2; item < screens.length; item++) {
            select(item);
            assertEquals(screens[item], state());
            assertEquals(5, GameEngine.getState());
            press(RIGHT_SOFT);
            frames(1);
            assertEquals(5, state());
            assertEquals(1, GameEngine.subState);
        }
        select(1);
        frames(1);
        assertEquals(3, GameEngine.subState);
        assertEquals(5, GameEngine.menuCount);
        press(RIGHT_SOFT);
        frames(1);
        assertEquals(1, GameEngine.subState);
    }

    @Test
    public void cheatKeysInOrderUnlockEveryGameAndToggle() throws Exception {
        toMenu();
        press('1');
        press('6');
        // 1-6-9 leaves the short at 441 at 585, bits 0, 3, 6 and 9; 3-6-9 sets all twelve low
        // bits, 4095, and 447 to 15; 1-3-6-9 still toggles back, so a leading stray key does not
        // spoil the sequence.
        press('9');
        assertFalse(GameEngine.cheatEnabled);
        assertEquals(585, GameEngine.readShort(441));
        press('3');
        press('6');
        press('9');
        assertTrue(GameEngine.cheatEnabled);
        assertEquals(4095, GameEngine.readShort(441));
        assertEquals(15, GameEngine.readByte(447));
        press('1');
        press('3');
        press('6');
        press('9');
        assertFalse(GameEngine.cheatEnabled);
    }

    @Test
    public void exitAsksAndEndsTheGameOnlyOnYes() throws Exception {
        toMenu();
        select(7);
        assertEquals(27, state());
        press(RIGHT_SOFT);
        assertEquals(5, state());
        // RIGHT_SOFT declines and leaves bit 0 of flags set; FIRE on the same item asks again, and
        // LEFT_SOFT clears it.
        assertEquals(1, GameEngine.flags & 1);
        press(FIRE);
        assertEquals(27, state());
        press(LEFT_SOFT);
        assertEquals(0, GameEngine.flags & 1);
    }

    @Test
    public void aboutShowsTheMidletVersionAndScrolls() throws Exception {
        toMenu();
        select(5);
        String about = GameEngine.stateTexts[0];
        assertTrue(about.indexOf("Version 1.0.0|") > 0);
        assertEquals(-1, about.indexOf("x.x.x"));
        frames(5);
        assertTrue(ScreenController.scrollOffset > 0);
    }

    @Test
    public void helpAndBestScoresPageWithWrapAround() throws Exception {
        toMenu();
        select(6);
        // Help pages wrap: LEFT from 0 gives 3 on the first row and 2 on the second, so the rows
        // hold four and three pages.
        press(LEFT);
        assertEquals(3, ScreenController.helpVars[0]);
        press(DOWN);
        press(LEFT);
        assertEquals(2, ScreenController.helpVars[1]);
        press(RIGHT);
        assertEquals(0, ScreenController.helpVars[1]);
        press(UP);
        press(RIGHT);
        assertEquals(0, ScreenController.helpVars[0]);
        press(RIGHT_SOFT);

        // Best scores are four-byte ints at 247 + 4 * (9 * category + 3 * game + difficulty); this
        // seeds category 2, game 1, difficulty 2, the page reached below.
        GameEngine.writeInt(247 + 4 * (9 * 2 + 3 * 1 + 2), 700);
        select(3);
        press(RIGHT, 2);
        press(DOWN);
        press(RIGHT);
        assertEquals(2, ScreenController.bestScoreVars[0]);
        assertEquals(1, ScreenController.bestScoreVars[1]);
        assertEquals(GameEngine.texts[56], GameEngine.message);
        press(UP);
        press(RIGHT, 2);
        // Stepping the category from 2 past 3 wraps it to 0 and brings the game index back to 0.
        assertEquals(0, ScreenController.bestScoreVars[0]);
        assertEquals(0, ScreenController.bestScoreVars[1]);
    }

    @Test
    public void chartPagesThroughCategoriesAndDrawsTheHistory() throws Exception {
        toMenu();
        GameEngine.saveData[436] = 3;
        for (int i = 0; i < 15; i++) {
            GameEngine.saveData[396 + i] = (byte) (5 * i);
        }
        select(2);
        assertEquals(5, GameEngine.subState);
        press(RIGHT);
        assertEquals(0, GameEngine.nextSubState);
        frames(1);
        // Sub-state 0 reads byte 0 of each entry; for the third entry, 50 at 406, this gives 28 +
        // 2 * 26 = 80 and 232 - 52 * 90 * 320 / 204 / 100 = 232 - 73 = 159. Two LEFTs wrap 0 to 4,
        // which reads byte 4, 70.
        assertEquals(28 + 2 * 26, GameEngine.stateVars[2]);
        assertEquals(232 - (50 + 2) * 90 * 320 / 204 / 100, GameEngine.stateVars[3]);
        press(LEFT, 2);
        assertEquals(4, GameEngine.subState);
        assertEquals(232 - (70 + 2) * 90 * 320 / 204 / 100, GameEngine.stateVars[3]);
    }
}
