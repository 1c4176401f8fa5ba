package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CommunitySignInTest {
    // A new user registers by multi-tap, is welcomed and kept; the next start plays as that user or offline.
    @Test
    public void registerThenKnownUserThenOffline() throws Exception {
        GameCanvas c = Game.start("community.jad");
        Game.register();
        assertEquals("ann", Engine.nickname);
        // titleChars is the very array at textLines[359], not a copy.
        assertEquals(359, indexOf(Engine.titleChars));
        byte[] saved = RecordStore.openRecordStore("UNITY", false).getRecord(1);
        // The record stores two bytes per character, low byte first, so 'a', 'n', 'n' sit at 0, 2
        // and 4.
        assertEquals("ann", new String(new char[] {(char) saved[0], (char) saved[2], (char) saved[4]}));
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(3, c.screenState);
        assertEquals(70, c.menu.itemAt(2, 7));

        // Clearing the name makes the restart read it back from the record store.
        Engine.nickname = "";
        GameCanvas again = Game.restart();
        Game.choose(7);
        assertEquals(74, again.screenState);
        assertEquals(15, again.menu.currentMenu);
        assertEquals(new String(GameCanvas.textLines[310]) + " ann", new String(Engine.getText(-99)));
        Game.choose(68);
        Game.frame();
        assertEquals(3, again.screenState);
        // Playing offline drops item 70 from the main menu.
        for (int row = 0; row < 12; row++) {
            assertTrue(again.menu.itemAt(2, row) != 70);
        }

        // A stored name with a low byte of 0x80 or above reads back as it was saved.
        RecordStore.openRecordStore("UNITY", false).setRecord(1, new byte[] {'Z', 0, 'o', 0, (byte) 0xEB, 0}, 0, 6);
        Game.restart();
        assertEquals("Zo\u00eb", Engine.nickname);
    }

    private static int indexOf(char[] text) {
        for (int i = 0; i < GameCanvas.textLines.length; i++) {
            if (GameCanvas.textLines[i] == text) {
                return i;
            }
        }
        return -1;
    }
}
