/*
 * Runs the main menu's first item: four rounds in a row, then a results screen whose sub-states go
 * from score bars through a rising rating with sparks to a comment. saveData from 396 holds up to
 * eight five-byte result entries, counted at 436, which these tests seed and read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyTest extends GameDriver {

    /** Test on the main menu, then the four rounds answered all right or all wrong; returns their states. */
    static int[] playTest(boolean right) {
        int[] rounds = new int[4];
        MenuTest.select(0);
        for (int level = 0; level < 4; level++) {
            // Waits up to 200 frames for a round state from 14 to 25, that is 14 + category * 3 +
            // game as toRound uses, then answers its ten questions.
            for (int i = 0; i < 200 && (state() < 14 || state() > 25); i++) {
                frames(1);
            }
            rounds[level] = state();
            for (int i = 0; i < 10; i++) {
                PracticeTest.answer(right);
            }
        }
        runUntil(13, 200);
        return rounds;
    }

    /** Past the bars and the rating's rise to the comment. */
    static void toComment() {
        for (int i = 0; i < 20 && GameEngine.subState != 5; i++) {
            press(FIRE);
        }
    }

    @Test
    public void fourRoundsInCategoryOrderThenResultsChartAndMenu() throws Exception {
        toMenu();
        GameEngine.saveData[437] = 1;
        GameEngine.saveData[438] = 5;
        // With saveData[437] at 1 and [438] at 5, the rounds are category 0 game 1, category 1
        // game 2, then game 0 of categories 2 and 3; 437 reads 2 afterwards.
        int[] rounds = playTest(true);
        assertEquals(14 + 1, rounds[0]);
        assertEquals(14 + 3 + 2, rounds[1]);
        assertEquals(14 + 6, rounds[2]);
        assertEquals(14 + 9, rounds[3]);
        assertEquals(2, GameEngine.saveData[437]);
        assertEquals(1, GameEngine.saveData[440]);
        assertEquals(1000, GameEngine.categoryScores[3]);
        frames(200);
        assertEquals(4000, GameEngine.stateVars[16]);

        press(FIRE);
        assertEquals(2, GameEngine.subState);
        assertTrue(!GameEngine.hasNewUnlock());
        press(FIRE);
        frames(20);
        assertEquals(4, GameEngine.subState);
        boolean spawned = false;
        for (int i = 0; i < 20; i++) {
            int timer = ScreenController.particleTimer;
            frames(1);
            // A drop in particleTimer from one frame to the next marks a spark being spawned.
            spawned |= ScreenController.particleTimer < timer;
        }
        assertTrue(spawned);
        assertTrue(GameEngine.stateVars[15] > 0 && GameEngine.stateVars[15] < 99);
        frames(60);
        assertEquals(5, GameEngine.subState);
        // Once risen, stateVars[14] plus [15] is the rating 99, also stored as byte 4 of the first
        // entry at 400.
        assertEquals(99, GameEngine.stateVars[14] + GameEngine.stateVars[15]);
        assertEquals(GameEngine.texts[75], GameEngine.message);
        assertEquals(1, GameEngine.saveData[436]);
        assertEquals(99, GameEngine.saveData[400]);

        press(FIRE);
        assertEquals(7, state());
        press(LEFT_SOFT);
        runUntil(5, 100);
        frames(2);
        assertEquals(99, GameEngine.lastRating);
    }

    @Test
    public void ninthTestDropsTheOldestEntryAndADropIsCommented() throws Exception {
        toMenu();
        GameEngine.saveData[436] = 8;
        for (int i = 0; i < 40; i++) {
            // Distinct bytes make the shift visible: after a ninth result each byte holds the one
            // five places later, so 396 reads 15 and 430 reads 49, and the new entry's byte 4 at
            // 435 is 0.
            GameEngine.saveData[396 + i] = (byte) (10 + i);
        }
        playTest(false);
        toComment();
        assertEquals(8, GameEngine.saveData[436]);
        assertEquals(15, GameEngine.saveData[396]);
        assertEquals(49, GameEngine.saveData[426 + 4]);
        assertEquals(0, GameEngine.saveData[431 + 4]);
        assertEquals(-500, GameEngine.categoryScores[0]);
        assertEquals(GameEngine.texts[79], GameEngine.message);
        assertEquals(5, GameEngine.ratingTrend);
    }

    @Test
    public void particleIsThrownUpAndGoesIdleWhenItsLifeEnds() {
        ParticleSprite spark = new ParticleSprite(1, 2);
        // Not big, so life is 15, and dy starts between -2 and -5, so the first step moves up.
        // Over 15 steps x stays within 60..180 and y within 145..235, so only the life count ends
        // it.
        spark.spawn(120, 160, false);
        spark.update();
        assertTrue(!spark.idle && spark.y < 160);
        for (int i = 0; i < 14; i++) {
            spark.update();
        }
        assertTrue(spark.idle);
    }
}
