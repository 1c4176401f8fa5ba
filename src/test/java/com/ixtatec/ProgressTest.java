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
        if (c.fighterPlayer.screenState == 8) {
            Game.choose(42);
            Game.press(Game.FIRE);
        }
        Game.campaignMatch('7');
        long flags = GameCanvas.unlockFlags;
        int score = c.credits;
        int deepest = Engine.deepestLevel;
        assertTrue(flags != 0);
        Engine.currentStep = -1;
        Engine.currentResource = -1;
        GameScreen.musicEnabled = false;
        GameCanvas.unlockFlags = 0;
        c = Game.restart();
        assertEquals(1, c.fighterPlayer.screenState);
        assertEquals(0, Engine.currentResource);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(flags, GameCanvas.unlockFlags);
        assertEquals(1, Engine.currentStep);
        assertEquals(deepest, Engine.deepestLevel);
        assertEquals(score, c.credits);
        assertEquals(0, c.fighterPlayer.cellFlags[17 * 4 + 3]);
    }

    // Every field of the save record reads back as it was written.
    @Test
    public void saveRecordRoundTrip() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        int[] values = {3, -4, 2, 4, 5, 6, 7, 70000, 80000, 90000, 100000, 110000, 3, 4, 5, 1, 2, 300, 51, 9, 12};
        c.saveVersion = (byte) values[0];
        c.saveByte1 = (byte) values[1];
        c.idleTicks = (byte) values[2];
        c.hintTicks = (byte) values[3];
        c.saveByte4 = (byte) values[4];
        c.saveByte5 = (byte) values[5];
        c.unlockedLevels = values[6];
        c.statC = values[7];
        c.statS = values[8];
        c.statT = values[9];
        c.statU = values[10];
        c.credits = values[11];
        c.hitCount1 = values[12];
        c.hitCount5 = values[13];
        c.losses = values[14];
        c.totalFired = values[15];
        Engine.savedScore = values[16];
        c.statR = values[17];
        c.statX = values[18];
        Engine.currentStep = values[19];
        Engine.deepestLevel = values[20];
        c.saveProgress();
        c = Game.restart();
        int[] read = {c.saveVersion, c.saveByte1, c.idleTicks, c.hintTicks, c.saveByte4, c.saveByte5, c.unlockedLevels, c.statC, c.statS, c.statT, c.statU,
                c.credits, c.hitCount1, c.hitCount5, c.losses, c.totalFired, Engine.savedScore, c.statR, c.statX, Engine.currentStep, Engine.deepestLevel};
        for (int i = 0; i < values.length; i++) {
            assertEquals("field " + i, values[i], read[i]);
        }
    }

    // A store left without its record (a first save that failed) starts a fresh profile, which is saved.
    @Test
    public void storeWithoutRecordStartsAfresh() throws Exception {
        Game.start("midlet.jad");
        Game.frames(3);
        RecordStore.deleteRecordStore("PF_STATUS");
        RecordStore.openRecordStore("PF_STATUS", true).closeRecordStore();
        GameCanvas.highScoreTable = null;
        Engine.currentStep = 5;
        Game.restart();
        assertEquals(85000, GameCanvas.highScoreTable[1]);
        assertEquals(-1, Engine.currentStep);
        assertEquals(1, RecordStore.openRecordStore("PF_STATUS", false).getNumRecords());
    }
}
