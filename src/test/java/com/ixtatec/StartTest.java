/*
 * Runs a first start to state 1 and checks that loading has finished: loadStep is -1, text lines
 * stay null while no language is chosen, and sprites, fonts and images are loaded. The PF_STATUS
 * store must already hold its one record, and five more frames must not leave state 1.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixtatec.pillowfight.Game;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    // A first run measures the screen, loads everything behind the bar and stops on the language menu.
    @Test
    public void firstRunLoadsToLanguageMenu() throws Exception {
        final GameCanvas canvas = Game.start("midlet.jad");
        Game.until(() -> canvas.screenState == 1, 10);
        assertEquals(-1, GameCanvas.loadStep);
        assertEquals(0, canvas.menu.currentMenu);
        assertEquals(-1, Engine.languageIndex);
        assertNull(GameCanvas.textLines);
        assertEquals(73, GameCanvas.spriteData.length);
        assertNotNull(GameCanvas.fontWidthSets[2]);
        assertNotNull(GameScreen.images[62]);
        assertEquals(1, RecordStore.openRecordStore("PF_STATUS", false).getNumRecords());
        Game.frames(5);
        assertEquals(1, canvas.screenState);
    }
}
