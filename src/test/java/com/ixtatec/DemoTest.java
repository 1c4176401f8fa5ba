/*
 * Starts the demo build and checks its menu limits, then plays one quick match with the debug
 * knock-out key to show that a win unlocks nothing.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class DemoTest {
    // Three teams, Campaign and Reset locked, no high scores, no awards; after results the demo goes on.
    @Test
    public void demoLimits() throws Exception {
        GameCanvas c = Game.start("demo.jad");
        Game.toMainMenu();
        assertTrue(GameCanvas.demoMode);
        assertEquals(3, Engine.furthestStep);
        assertEquals(1, c.menu.items[9 * 4 + 3]);
        assertEquals(1, c.menu.items[128 * 4 + 3]);
        for (int row = 0; row < 11; row++) {
            assertTrue(c.menu.itemAt(2, row) != 131);
        }
        // Campaign is locked, so choosing it leaves menu 2 on screen.
        Game.choose(9);
        assertEquals(2, c.menu.currentMenu);
        Game.debug('7');
        Game.choose(8);
        // One UP lands on row 2, the last of the three teams the demo allows.
        Game.press(Game.UP);
        assertEquals(2, c.menu.rowIndex);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 5, 30);
        Game.playMatch('7');
        assertEquals(0, GameCanvas.matchResult);
        Game.press(Game.FIRE);
        assertEquals(0L, GameCanvas.unlockFlags);
        assertEquals(9, c.screenState);
    }
}
