/*
 * Goes through the options menu from the main menu. It turns sound on in its submenu and switches
 * to language index 3, checking that table /t3 is loaded. It then resets progress and checks that
 * unlock flags, item 11 and music are cleared while the language stays.
 */
package com.ixtatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class OptionsTest {
    // Sound on, another language, then reset progress.
    @Test
    public void soundLanguageAndReset() throws Exception {
        GameCanvas canvas = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(13);
        assertEquals(13, canvas.menu.currentMenu);
        Game.choose(37);
        assertEquals(6, canvas.menu.currentMenu);
        assertEquals(1, canvas.menu.rowIndex);
        // The submenu opens on row 1, so one UP reaches row 0, which is the choice the next
        // assertion shows turns music on.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(13, canvas.menu.currentMenu);
        Game.choose(125);
        Game.choose(4);
        assertEquals(3, Engine.languageIndex);
        assertArrayEquals(GameScreen.loadTextLines("/t3")[25], GameCanvas.textLines[25]);
        assertEquals(13, canvas.menu.currentMenu);
        // Progress is set by hand so the reset has something to clear.
        GameCanvas.unlockFlags = 7;
        canvas.menu.setItemLocked(11, 0);
        Game.choose(128);
        assertEquals(21, canvas.menu.currentMenu);
        Game.choose(129);
        assertEquals(0, GameCanvas.unlockFlags);
        assertEquals(1, canvas.menu.items[11 * 4 + 3]);
        assertFalse(GameScreen.musicEnabled);
        assertEquals(2, canvas.menu.currentMenu);
        assertEquals(3, Engine.languageIndex);
    }
}
