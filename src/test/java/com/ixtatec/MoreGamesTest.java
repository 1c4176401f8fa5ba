package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
    // With a catalogue URL the main menu offers More games, which opens it and closes the game.
    @Test
    public void moreGamesOpensCatalogueAndLeaves() throws Exception {
        // This descriptor supplies the catalogue URL that adds the More games item.
        GameCanvas c = Game.start("catalog.jad");
        Game.toMainMenu();
        assertEquals("http://localhost:8080/games", c.catalogUrl);
        Game.choose(86);
        assertEquals(106, c.screenState);
        Game.press(Game.FIRE);
        // Once confirmed, the emulator's current MIDlet is no longer this game's.
        assertNotSame(c.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
