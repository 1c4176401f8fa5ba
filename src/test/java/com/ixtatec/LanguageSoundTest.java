/*
 * Picks the third language on the first menu and checks that its text table, /t2, is loaded. It
 * then leaves the sound prompt untouched until it moves on to state 3 by itself, with music still
 * off.
 */
package com.ixtatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class LanguageSoundTest {
    // The language picked loads its text table, then the sound prompt answers itself after 120 frames.
    @Test
    public void languageThenSoundPromptCountsDown() throws Exception {
        GameCanvas canvas = Game.start("midlet.jad");
        Game.frames(3);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, Engine.languageIndex);
        assertEquals(1, canvas.menu.currentMenu);
        assertArrayEquals(GameScreen.loadTextLines("/t2")[8], GameCanvas.textLines[8]);
        assertEquals(1, canvas.menu.rowIndex);
        // This stops just short of the prompt's limit, so the two frames after it show the switch
        // from state 1 to state 3.
        Game.frames(118);
        assertEquals(1, canvas.screenState);
        Game.frames(2);
        assertEquals(3, canvas.screenState);
        assertFalse(GameScreen.musicEnabled);
    }
}
