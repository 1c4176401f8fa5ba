/*
 * Plays one quick match won with the debug knock-out key, then follows the award it earns from its
 * notice after the results to its entry in the Awards menu.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class AwardsTest {
    // A flawless quick match earns awards, each shown after the results, then listed and opened in Awards.
    @Test
    public void earnThenView() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.debug('7');
        Game.choose(8);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 5, 30);
        Game.playMatch('7');
        assertTrue(GameCanvas.hasFlag(1 << 9));
        // Each menu item takes four ints and the fourth is its lock value, so 0 here means item 96
        // is now open, matching bit 9 set just above.
        assertEquals(0, c.menu.items[96 * 4 + 3]);
        Game.press(Game.FIRE);
        assertEquals(18, c.screenState);
        assertEquals(9, GameCanvas.lowestFlagBit());
        Game.skipNotices();
        assertEquals(0L, GameCanvas.awardNotices);
        assertEquals(9, c.screenState);
        Game.press(Game.BACK);
        Game.choose(14);
        assertEquals(19, c.menu.currentMenu);
        Game.choose(87);
        assertEquals(19, c.menu.currentMenu);
        assertEquals(4, c.screenState);
        // Opening the award from the list shows the same notice as after the match (state 18,
        // lowest bit 9), and FIRE with one frame goes back to the Awards menu rather than the main
        // menu.
        Game.choose(96);
        assertEquals(18, c.screenState);
        assertEquals(9, GameCanvas.lowestFlagBit());
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals(4, c.screenState);
        assertEquals(19, c.menu.currentMenu);
    }
}
