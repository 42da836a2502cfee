/*
 * Drives the engine from a deleted record store through the boot states to the title and the main
 * menu, then works the state stack through openScreen, pushState, nextState and getState. Each
 * count below is a number of GameEngine.frame calls stepped by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends GameDriver {

    @Test
    public void bootShowsSplashesNoticeAndSoundPromptThenTitle() throws Exception {
        start(true);
        assertEquals(53, state());
        // runUntil stops at its cap without failing, so a stalled boot shows only at the next
        // assertion.
        runUntil(54, 100);
        runUntil(3, 100);
        runUntil(50, 200);
        assertEquals("Enable sound?", GameEngine.texts[145]);
        // introPhase stays 0 through 60 frames and reads 1 within 10 more, which is why toTitle
        // waits 70 frames before answering.
        frames(60);
        assertEquals(0, ScreenController.introPhase);
        frames(10);
        assertEquals(1, ScreenController.introPhase);
        press(UP);
        press(FIRE);
        runUntil(4, 100);
        assertEquals(4, state());
        assertTrue(GameEngine.soundOn);
        press(FIRE);
        runUntil(5, 100);
        assertEquals(5, state());
    }

    @Test
    public void noAtTheSoundPromptLeavesSoundOffOnTheTitle() throws Exception {
        start(true);
        toTitle(false);
        assertEquals(4, state());
        assertFalse(GameEngine.soundOn);
    }

    @Test
    public void stateMachineOpensPopsPushesAndLoads() throws Exception {
        startPlayer();
        toTitle(false);
        // With nothing stacked getState gives -1; openScreen(27) keeps 4 beneath it until
        // LEFT_SOFT returns there with pendingAction 2.
        assertEquals(-1, GameEngine.getState());
        GameEngine.openScreen(27);
        frames(1);
        assertEquals(27, state());
        assertEquals(4, GameEngine.getState());
        press(LEFT_SOFT);
        assertEquals(4, state());
        assertEquals(2, ScreenController.pendingAction);
        assertEquals(-1, GameEngine.getState());

        // getState reports 5, the first push, not 11; nextState enters 5 through states 0 and 1,
        // and 11 is next after it.
        GameEngine.pushState(5, true);
        GameEngine.pushState(11, false);
        assertEquals(5, GameEngine.getState());
        GameEngine.nextState();
        frames(1);
        assertEquals(0, state());
        runUntil(1, 20);
        assertEquals(5, GameEngine.getState());
        frames(1);
        assertEquals(5, ScreenController.currentScreen);
        runUntil(5, 100);
        assertEquals(11, GameEngine.getState());
    }
}
