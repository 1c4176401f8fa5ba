package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    // BACK on the main menu asks to exit, No stays, and Exit then Yes ends the MIDlet.
    @Test
    public void backAsksThenExitEnds() throws Exception {
        GameCanvas canvas = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.press(Game.BACK);
        // BACK opens the exit menu (4). Item 49 returns to the main menu, item 15 asks again, and
        // item 48 ends the MIDlet.
        assertEquals(4, canvas.menu.currentMenu);
        Game.choose(49);
        assertEquals(2, canvas.menu.currentMenu);
        Game.choose(15);
        assertEquals(4, canvas.menu.currentMenu);
        Game.choose(48);
        assertNotSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
