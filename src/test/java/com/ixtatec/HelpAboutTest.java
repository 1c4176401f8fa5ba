/*
 * Opens Help and About from the main menu on the shared text screen 23, checking Help's title and
 * scrolling, BACK to the main menu, and About's three wrapped lines.
 */
package com.ixtatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class HelpAboutTest {
    // Help scrolls; About shows the MIDlet's name, version and vendor.
    @Test
    public void helpScrollsAndAboutNamesTheMidlet() throws Exception {
        GameCanvas canvas = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(65);
        assertEquals(23, canvas.screenState);
        assertArrayEquals(GameCanvas.textLines[29], GameCanvas.titleText);
        // Help has more lines than fit on screen, so two DOWNs scroll by 2 and one UP takes it
        // back to 1.
        assertTrue(GameCanvas.textLineCount > GameCanvas.textVisibleLines);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, GameCanvas.textScroll);
        Game.press(Game.UP);
        assertEquals(1, GameCanvas.textScroll);
        Game.press(Game.BACK);
        assertEquals(4, canvas.screenState);
        assertEquals(2, canvas.menu.currentMenu);
        Game.choose(66);
        assertEquals(23, canvas.screenState);
        assertEquals("Pillow Duel", new String(GameCanvas.wrappedLines[0]));
        assertEquals("1.0.0", new String(GameCanvas.wrappedLines[1]));
        assertEquals("Phone Arcade", new String(GameCanvas.wrappedLines[2]));
    }
}
