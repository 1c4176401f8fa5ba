/*
 * Checks what the PF_STATUS store keeps across a restart. Game.restart builds a new GameCanvas on
 * the same MIDlet, so the checks after it see what that canvas loaded. The tests keep, in turn,
 * real settings and one campaign match, chosen values in every saved field, and an empty store
 * that must produce a fresh profile.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {
    // Language, sound, awards and the campaign step come back on the next start.
    @Test
    public void progressKeptAcrossRestart() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(13);
        Game.choose(37);
        Game.choose(39);
        Game.press(Game.BACK);
        Game.debug('7');
        Game.choose(9);
        // Item 9 may open menu 8 first, and item 42 with a FIRE gets past it to the campaign hub
        // that campaignMatch starts from.
        if (c.menu.currentMenu == 8) {
            Game.choose(42);
            Game.press(Game.FIRE);
        }
        Game.campaignMatch('7');
        long flags = GameCanvas.unlockFlags;
        int score = c.campaignScore;
        int deepest = Engine.furthestStep;
        assertTrue(flags != 0);
        // Static fields survive the restart in this JVM, so they are overwritten here to make the
        // asserts below prove that the values were reloaded.
        Engine.currentStep = -1;
        Engine.languageIndex = -1;
        GameScreen.musicEnabled = false;
        GameCanvas.unlockFlags = 0;
        c = Game.restart();
        assertEquals(1, c.menu.currentMenu);
        assertEquals(0, Engine.languageIndex);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(flags, GameCanvas.unlockFlags);
        assertEquals(1, Engine.currentStep);
        assertEquals(deepest, Engine.furthestStep);
        assertEquals(score, c.campaignScore);
        assertEquals(0, c.menu.items[17 * 4 + 3]);
    }

    // Every field of the save record reads back as it was written.
    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        // Adjacent values differ, the first six fit a byte and the large ones exceed 16 bits, so a
        // field read into the wrong slot or stored too narrow shows as a mismatch. The value -4
        // checks that a negative byte comes back.
        int[] values = {3, -4, 2, 4, 5, 6, 7, 70000, 80000, 90000, 100000, 110000, 3, 4, 5, 1, 2, 300, 51, 9, 12};
        c.campaignWins = (byte) values[0];
        c.campaignLosses = (byte) values[1];
        c.lossesInRow = (byte) values[2];
        c.tierLosses = (byte) values[3];
        c.tierStartWins = (byte) values[4];
        c.tierStartLosses = (byte) values[5];
        c.unlockedLevels = values[6];
        c.tierStartScore = values[7];
        c.unsentCampaignScore = values[8];
        c.unsentSurvivalScore = values[9];
        c.unsentLevel = values[10];
        c.campaignScore = values[11];
        c.rival1Wins = values[12];
        c.rival5Wins = values[13];
        c.campaignStreak = values[14];
        c.campaignRetries = values[15];
        Engine.scoreModeTeamsBeaten = values[16];
        c.statR = values[17];
        c.campaignSpecialHits = values[18];
        Engine.currentStep = values[19];
        Engine.furthestStep = values[20];
        c.saveProgress();
        c = Game.restart();
        // Kept in the same order as the writes above, so index i names the same field in both
        // arrays and the message gives the failing index.
        int[] read = {c.campaignWins, c.campaignLosses, c.lossesInRow, c.tierLosses, c.tierStartWins, c.tierStartLosses, c.unlockedLevels, c.tierStartScore, c.unsentCampaignScore, c.unsentSurvivalScore, c.unsentLevel,
                c.campaignScore, c.rival1Wins, c.rival5Wins, c.campaignStreak, c.campaignRetries, Engine.scoreModeTeamsBeaten, c.statR, c.campaignSpecialHits, Engine.currentStep, Engine.furthestStep};
        for (int i = 0; i < values.length; i++) {
            assertEquals("field " + i, values[i], read[i]);
        }
    }

    // A store left without its record (a first save that failed) starts a fresh profile, which is saved.
    @Test
    public void storeWithoutRecordStartsAfresh() throws Exception {
        Game.start("midlet.jad");
        Game.frames(3);
        // The store is deleted and recreated empty, leaving it with no record.
        RecordStore.deleteRecordStore("PF_STATUS");
        RecordStore.openRecordStore("PF_STATUS", true).closeRecordStore();
        // A null table and step 5 let the asserts show that the restart rebuilt the defaults:
        // 85000 in slot 1 and step -1.
        GameCanvas.highScoreTable = null;
        Engine.currentStep = 5;
        Game.restart();
        assertEquals(85000, GameCanvas.highScoreTable[1]);
        assertEquals(-1, Engine.currentStep);
        // The fresh profile must be written as the store's single record.
        assertEquals(1, RecordStore.openRecordStore("PF_STATUS", false).getNumRecords());
    }
}
