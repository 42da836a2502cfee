/*
 * Covers the profile entry a new player meets after the title, with a name keyboard, a gender
 * choice and eight date digits, then the settings toggles, profile edits and record reset. The
 * profile is kept as a string at 7, gender byte 13, year short 14, month byte 16 and day byte 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest extends GameDriver {

    /** A new player: any key on the title opens the profile entry at the name keyboard. */
    static void toProfileEntry() throws Exception {
        start(true);
        toTitle(false);
        press(FIRE);
        runUntil(30, 100);
        frames(1);
    }

    @Test
    public void firstStartEntersNameGenderAndDateThenKeepsTheProfile() throws Exception {
        toProfileEntry();
        press(LEFT_SOFT);
        assertEquals(1, GameEngine.subState);
        // Eight FIREs give only six letters, so the name stops at six; five FIREs on the key
        // reached by DOWN 4 and LEFT shrink it to one letter before B is added.
        press(FIRE, 8);
        assertEquals("AAAAAA", ScreenController.nameBuffer.toString());
        press(DOWN, 4);
        press(LEFT);
        press(FIRE, 5);
        press(UP, 4);
        press(RIGHT);
        press(FIRE);
        assertEquals("AB", ScreenController.nameBuffer.toString());
        press(LEFT_SOFT);
        frames(1);
        assertEquals(3, GameEngine.subState);
        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals(5, GameEngine.subState);
        // Digits go in as month, day, year: 07, 24, 1985.
        press('0');
        press('7');
        press('2');
        press('4');
        press('1');
        press('9');
        press('8');
        press('5');
        press(FIRE);
        runUntil(5, 10);
        assertEquals("AB", GameEngine.readString(7));
        assertEquals(1, GameEngine.readByte(13));
        assertEquals(1985, GameEngine.readShort(14));
        assertEquals(7, GameEngine.readByte(16));
        assertEquals(24, GameEngine.readByte(17));

        start(false);
        // A start that keeps the record store has firstLaunch false and skips the profile entry,
        // so the title leads to the menu.
        assertFalse(GameEngine.firstLaunch);
        assertEquals("AB", GameEngine.readString(7));
        toTitle(false);
        press(FIRE);
        runUntil(5, 100);
        frames(5);
        assertEquals(5, state());
    }

    @Test
    public void dateDigitsAreCorrectedToARealDate() throws Exception {
        toProfileEntry();
        GameEngine.nextSubState = 4;
        frames(2);
        press('1');
        press('9');
        // Month digits 1 and 9 become 12; rewriting the month as 02 and typing a day's first digit
        // 3 gives day 29, and DOWN on the month's first digit turns 02 into 12.
        assertEquals(1, GameEngine.stateVars[3]);
        assertEquals(2, GameEngine.stateVars[4]);
        press(LEFT);
        press(LEFT);
        press('0');
        press('2');
        press('3');
        assertEquals(2, GameEngine.stateVars[5]);
        assertEquals(9, GameEngine.stateVars[6]);
        press(LEFT, 3);
        press(DOWN);
        assertEquals(1, GameEngine.stateVars[3]);
        assertEquals(2, GameEngine.stateVars[4]);
    }

    @Test
    public void settingsToggleSoundAndTipsWithTheirHints() throws Exception {
        toMenu();
        press(DOWN, 4);
        press(FIRE);
        assertEquals(11, state());
        frames(2);
        // Each row shows its hint in message and its label in stateTexts[4] or [5]; saveData[443]
        // at 1 means tips off.
        assertEquals(GameEngine.texts[145], GameEngine.message);
        press(FIRE);
        assertFalse(GameEngine.soundOn);
        assertEquals("Sound: Off", GameEngine.stateTexts[4]);
        press(DOWN);
        assertEquals(GameEngine.texts[41], GameEngine.message);
        press(FIRE);
        assertEquals(1, GameEngine.saveData[443]);
        assertEquals("Tips: Off", GameEngine.stateTexts[5]);
        press(RIGHT_SOFT);
        assertEquals(5, state());
    }

    @Test
    public void profileFieldEditedFromSettingsReturnsToTheProfileList() throws Exception {
        toMenu();
        press(DOWN, 4);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        frames(1);
        assertEquals(3, GameEngine.subState);
        // Editing gender opens state 30 at its gender step; LEFT_SOFT saves UP's choice, 0 shown
        // as Male, and comes back to the profile list.
        assertEquals("ANN", GameEngine.stateTexts[8]);
        assertEquals("Female", GameEngine.stateTexts[9]);
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(30, state());
        assertEquals(3, GameEngine.subState);
        press(UP);
        press(LEFT_SOFT);
        runUntil(11, 20);
        frames(3);
        assertEquals(3, GameEngine.subState);
        assertEquals(0, GameEngine.readByte(13));
        assertEquals("Male", GameEngine.stateTexts[9]);
    }

    @Test
    public void resetRecordsAsksAndClearsOnlyOnYes() throws Exception {
        toMenu();
        GameEngine.writeInt(247, 800);
        GameEngine.writeShort(441, 4095);
        GameEngine.saveData[436] = 3;
        GameEngine.saveData[443] = 1;
        press(DOWN, 4);
        press(FIRE);
        press(DOWN, 3);
        // RIGHT_SOFT at the confirmation keeps the 800; LEFT_SOFT clears best scores, resets
        // unlocks to 585 and the history count to 0, but keeps the tips byte and the name.
        assertEquals(GameEngine.texts[44], GameEngine.message);
        press(FIRE);
        assertEquals(27, state());
        press(RIGHT_SOFT);
        assertEquals(11, state());
        assertEquals(800, GameEngine.readInt(247));
        press(FIRE);
        press(LEFT_SOFT);
        frames(1);
        assertEquals(0, GameEngine.readInt(247));
        assertEquals(585, GameEngine.readShort(441));
        assertEquals(0, GameEngine.saveData[436]);
        assertEquals(1, GameEngine.saveData[443]);
        assertTrue(GameEngine.readString(7).length() > 0);
    }
}
