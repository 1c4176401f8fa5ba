/*
 * Starts a quick match, pauses it with BACK and checks that twenty paused frames leave the round
 * timer unchanged. It turns music on from the pause menu and resumes. It then hides and shows the
 * canvas to check the MIDlet's paused flag, and that the game comes back paused, before quitting
 * through a confirmation to main menu 2.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class PauseTest {
    // Pause, resume, sound from the pause menu, a phone interruption, quit.
    @Test
    public void pauseResumeInterruptQuit() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.toFight();
        Game.frames(10);
        int timer = GameCanvas.roundTimer;
        Game.press(Game.BACK);
        assertEquals(8, c.screenState);
        assertEquals(5, c.menu.currentMenu);
        Game.frames(20);
        assertEquals(timer, GameCanvas.roundTimer);
        Game.choose(37);
        Game.choose(39);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(5, c.menu.currentMenu);
        Game.choose(36);
        assertEquals(60, c.screenState);
        Game.frames(3);
        assertTrue(GameCanvas.roundTimer < timer);
        c.hideNotify();
        assertTrue(c.midlet.paused);
        c.showNotify();
        assertFalse(c.midlet.paused);
        // One frame after showNotify is enough for the canvas to be back on the pause screen,
        // state 8.
        Game.frame();
        assertEquals(8, c.screenState);
        Game.choose(38);
        assertEquals(7, c.menu.currentMenu);
        Game.choose(50);
        Game.frame();
        assertEquals(4, c.screenState);
        assertEquals(2, c.menu.currentMenu);
    }
}
