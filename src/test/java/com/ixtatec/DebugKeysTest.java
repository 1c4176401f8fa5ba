/*
 * Works through the debug codes one at a time, from the main menu into a fight, and checks the
 * field that each code changes. Codes 0 and 7 act as switches that must be on before their effect
 * or key works.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class DebugKeysTest {
    // '#', '2', '0', '0' then a digit: open teams and awards, FPS, meter keys, god mode, clock to 0, knock-out keys.
    @Test
    public void debugSequence() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.debug('8');
        assertEquals(0, c.menu.items[33 * 4 + 3]);
        Game.debug('6');
        assertEquals(0, c.menu.items[124 * 4 + 3]);
        Game.toFight();
        Game.debug('5');
        assertTrue(c.showFps);
        Game.debug('9');
        Game.press('1');
        assertEquals(100, c.fighterHuman.specialMeter);
        Game.press('3');
        assertEquals(0, c.fighterHuman.specialMeter);
        // While the first '0' is on, the clock stays the same over 20 frames; the second '0' turns
        // it off so that '1' can run the clock out.
        Game.debug('0');
        int timer = GameCanvas.roundTimer;
        Game.frames(20);
        assertEquals(timer, GameCanvas.roundTimer);
        Game.debug('0');
        Game.debug('1');
        Game.until(() -> c.screenState == 7, 5);
        assertTrue(GameCanvas.roundTimer < 0);
        Game.until(() -> c.screenState == 60, 200);
        Game.debug('7');
        // Key 7 knocks out only once debug 7 is on; roundWinner 0 is the human side, as in the
        // time-out test.
        Game.press('7');
        Game.until(() -> c.screenState == 7 || c.screenState == 15, 40);
        assertEquals(0, GameCanvas.roundWinner);
    }
}
