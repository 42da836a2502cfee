/*
 * Plays single rounds picked from the practice grid, a game list and a difficulty, and checks
 * hits, misses, points, medals, timeouts, best scores, unlocks and the in-game menu. answer is
 * also what the daily rounds use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest extends GameDriver {

    /** Practice: a category of the grid, a game of its list and a difficulty, then the round's start. */
    static void toRound(int category, int game, int difficulty) {
        MenuTest.select(1);
        frames(1);
        // The grid has two columns: category 2 is one DOWN, category 3 one RIGHT and one DOWN.
        press(RIGHT, category % 2);
        press(DOWN, category / 2);
        press(FIRE);
        frames(1);
        press(DOWN, game);
        press(FIRE);
        frames(1);
        press(DOWN, difficulty);
        press(FIRE);
        // The round's state is 14 + category * 3 + game; toRound(2, 0, 1) waits for 20.
        runUntil(14 + category * 3 + game, 100);
    }

    /** Answers the question shown, right or wrong, once the answers are taken. */
    static void answer(boolean right) {
        // Waits up to 100 frames until no overlay is up and acceptsInput is true before pressing.
        for (int i = 0; i < 100 && (GameEngine.overlayActive || !GameEngine.acceptsInput()); i++) {
            frames(1);
        }
        // This reads (correctSide == 0) == right: LEFT when the left answer is correct and a hit
        // is wanted, or when it is wrong and a miss is wanted.
        press(GameEngine.correctSide == 0 == right ? LEFT : RIGHT);
    }

    /** A round with the first hits answers right and the others wrong, then its score screen. */
    static void playRound(int hits) {
        for (int i = 0; i < 10; i++) {
            answer(i < hits);
        }
        runUntil(12, 100);
    }

    /** Any key, until the score screen returns to the main menu. */
    static void leaveScore() {
        // The score screen moves through its sub-states on keys, hence up to 300 FIRE presses
        // until state 5.
        for (int i = 0; i < 300 && state() != 5; i++) {
            press(FIRE);
        }
        frames(2);
    }

    @Test
    public void roundCountsHitsMissesPointsAndMedal() throws Exception {
        toMenu();
        toRound(2, 0, 1);
        assertEquals(20, state());
        assertEquals(2, GameEngine.level);
        assertEquals(1, GameEngine.difficulty);
        answer(true);
        answer(false);
        // After a hit and a miss the round is at question index 2 with 50 points; 7 hits and 3
        // misses end at 550 points, medal 2 and stateVars[1] of 70.
        assertEquals(2, GameEngine.question);
        assertEquals(50, GameEngine.points);
        for (int i = 0; i < 8; i++) {
            answer(i < 6);
        }
        runUntil(12, 100);
        assertEquals(7, GameEngine.hits);
        assertEquals(3, GameEngine.misses);
        assertEquals(550, GameEngine.points);
        assertEquals(2, GameEngine.medal);
        assertEquals(70, GameEngine.stateVars[1]);
    }

    @Test
    public void runningOutOfTimeIsAMiss() throws Exception {
        toMenu();
        toRound(0, 0, 2);
        answer(true);
        // Left unanswered for 100 frames on difficulty 2, the second question counts as a miss and
        // the points stay 50.
        frames(100);
        assertEquals(1, GameEngine.hits);
        assertEquals(1, GameEngine.misses);
        assertEquals(50, GameEngine.points);
        assertEquals(2, GameEngine.question);
    }

    @Test
    public void bestScoreIsSavedOnlyWhenBeatenAndShownAfterwards() throws Exception {
        toMenu();
        // Slot 247 + 4 * 29 = 363 is category 3, game 0, difficulty 2; a score of 550 leaves 900
        // there but replaces 300, and byte 452 + 29 = 481 takes the medal.
        int slot = 247 + 4 * (9 * 3 + 0 + 2);
        GameEngine.writeInt(slot, 900);
        toRound(3, 0, 2);
        playRound(7);
        assertEquals(900, GameEngine.readInt(slot));
        GameEngine.writeInt(slot, 300);
        leaveScore();
        toRound(3, 0, 2);
        playRound(7);
        assertEquals(550, GameEngine.readInt(slot));
        assertEquals(2, GameEngine.readByte(452 + 9 * 3 + 2));
        leaveScore();
        assertEquals(550, GameEngine.totalScore);
    }

    @Test
    public void medalOfThreeUnlocksTheNextGameAndLockedGamesAreRefused() throws Exception {
        toMenu();
        MenuTest.select(1);
        press(FIRE);
        frames(1);
        // Only game 0 of category 0 is open, low three bits 1, so DOWN cannot move past it and
        // shows texts[140].
        assertEquals(1, GameEngine.readShort(441) & 7);
        press(DOWN, 2);
        assertEquals(0, GameEngine.menuIndex);
        assertEquals(GameEngine.texts[140], GameEngine.message);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        frames(1);
        toRound(0, 0, 0);
        playRound(8);
        assertEquals(3, GameEngine.medal);
        // Medal 3 sets the bit for game 1; hasNewUnlock stays true until sub-state 6 is shown, and
        // game 1 then opens as state 15.
        assertEquals(3, GameEngine.readShort(441) & 7);
        assertTrue(GameEngine.hasNewUnlock());
        for (int i = 0; i < 200 && GameEngine.subState != 4; i++) {
            frames(1);
        }
        press(FIRE);
        frames(1);
        assertEquals(6, GameEngine.subState);
        assertFalse(GameEngine.hasNewUnlock());
        press(FIRE);
        frames(2);
        assertEquals(GameEngine.texts[88], GameEngine.message);
        leaveScore();
        toRound(0, 1, 0);
        assertEquals(15, state());
    }

    @Test
    public void inGameMenuResumesRestartsAndReturnsToTheMenu() throws Exception {
        toMenu();
        toRound(1, 0, 0);
        answer(true);
        press(LEFT_SOFT);
        assertEquals(26, state());
        // The in-game menu at 26 keeps the round's 17 beneath it, so FIRE resumes on the same
        // question; help opened from it starts on the round's category, 1.
        assertEquals(17, GameEngine.getState());
        press(FIRE);
        assertEquals(17, state());
        assertEquals(1, GameEngine.question);

        press(LEFT_SOFT);
        press(DOWN, 4);
        press(FIRE);
        assertEquals(9, state());
        assertEquals(1, ScreenController.helpVars[0]);
        press(RIGHT_SOFT);
        // UP three times from the help item reaches the restart confirmation, and LEFT_SOFT
        // restarts at question 0 with no hits.
        press(UP, 3);
        press(FIRE);
        assertEquals(27, state());
        press(LEFT_SOFT);
        runUntil(17, 100);
        assertEquals(0, GameEngine.question);
        assertEquals(0, GameEngine.hits);

        press(LEFT_SOFT);
        press(DOWN, 2);
        press(FIRE);
        press(LEFT_SOFT);
        runUntil(5, 100);
        assertEquals(5, state());
    }
}
