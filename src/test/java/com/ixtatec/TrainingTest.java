/*
 * Plays training from the main menu through every lesson. Each lesson ends on screen state 17,
 * where playerLevel and sequenceStep give the next lesson and FIRE goes on. Holding '4' clears the
 * first four lessons and repeated '2' presses fill the meter. A '5' once the fighter is idle does
 * the special, after which FIRE and one frame return to main menu 2.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class TrainingTest {
    // The lessons in order, each opening a key: block, block combos, attack, fill the meter, the special.
    @Test
    public void lessonsToTheEnd() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(62);
        Game.until(() -> c.screenState == 17, 60);
        assertEquals(-1, c.playerLevel);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(60, c.screenState);
        Game.press('2');
        assertEquals(0, c.fighterHuman.stateId);
        // Each pair is the playerLevel and sequenceStep expected on the screen that ends each
        // guarding lesson.
        int[][] lessons = {{0, 1}, {1, 0}, {1, 1}, {2, 0}};
        for (int[] lesson : lessons) {
            Game.holdUntil('4', () -> c.screenState == 17, 2000);
            assertEquals(lesson[0], c.playerLevel);
            assertEquals(lesson[1], c.sequenceStep);
            Game.press(Game.FIRE);
        }
        // Up to 400 presses of '2' until the meter-full notice shows; any lesson screen met on the
        // way must be at level 2 or later and is closed with FIRE.
        for (int i = 0; i < 400 && !c.meterFullShown; i++) {
            Game.press('2');
            if (c.screenState == 17) {
                assertTrue(c.playerLevel >= 2);
                Game.press(Game.FIRE);
            }
        }
        assertEquals(3, c.playerLevel);
        Game.until(() -> c.screenState == 17, 5);
        Game.press(Game.FIRE);
        Game.until(() -> GameScreen.isIdle(c.fighterHuman), 30);
        Game.press('5');
        Game.until(() -> c.screenState == 17, 100);
        assertEquals(4, c.playerLevel);
        Game.press(Game.FIRE);
        Game.frame();
        assertEquals(4, c.screenState);
        assertEquals(2, c.menu.currentMenu);
    }
}
