/*
 * Checks campaign rules by calling Engine methods directly instead of playing fights: the steps
 * where a tier is crossed, the two loss limits with their texts, and the award bits and score paid
 * at a tier end. Before each test the canvas is at the main menu and gameMode is set to 2.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Before;
import org.junit.Test;

public class CampaignRulesTest {
    private GameCanvas c;

    @Before
    public void mainMenu() throws Exception {
        c = Game.start("midlet.jad");
        // Only a canvas still on screen state 0 is walked to the main menu; any other canvas is
        // used as it is.
        if (c.screenState == 0) {
            Game.toMainMenu();
        }
        c.gameMode = 2;
    }

    // A campaign win crosses a tier after steps 2, 7 and 12, and after 17 the campaign ends.
    @Test
    public void tierThresholds() {
        Engine.currentStep = 0;
        Engine.currentTier = 0;
        // Each pass records a win at the current step: step 2 is the last of tier 0, so afterwards
        // the tier reads 1 and the screen is 101, while step 17 ends the campaign with screen 22
        // and tier 99.
        for (int step = 0; step < 18; step++) {
            GameCanvas.matchResult = 0;
            Engine.leaveResults();
            Game.frame();
            boolean crossed = step == 2 || step == 7 || step == 12;
            assertEquals("step " + step, step == 17 ? 22 : crossed ? 101 : 11, c.screenState);
            assertEquals(step == 17 ? 99 : step < 2 ? 0 : step < 7 ? 1 : step < 12 ? 2 : 3, Engine.currentTier);
        }
    }

    // Three losses in a row, or five in one tier, stop the campaign with their own text.
    @Test
    public void lossLimit() {
        c.lossesInRow = 1;
        c.tierLosses = 1;
        // Nothing changes between these two calls, so the first call must itself move the count:
        // from one loss in a row it returns false, and the second returns true, sets next screen
        // 27 and wraps text 297.
        assertFalse(Engine.checkLossLimit());
        assertTrue(Engine.checkLossLimit());
        assertEquals(27, c.nextScreenState);
        assertEquals(new String(GameCanvas.textLines[297]).substring(0, 4), new String(c.wrapBuf[0][0]).substring(0, 4));
        c.lossesInRow = 0;
        c.tierLosses = 4;
        assertTrue(Engine.checkLossLimit());
        assertEquals(new String(GameCanvas.textLines[298]).substring(0, 4), new String(c.wrapBuf[0][0]).substring(0, 4));
    }

    // Tier awards pay more without a lost campaign match; full accuracy and win streaks earn theirs.
    @Test
    public void awardConditions() {
        GameCanvas.unlockFlags = 0;
        Engine.currentTier = 0;
        Engine.currentStep = 2;
        GameCanvas.matchResult = 0;
        // With one retry the tier award sets only bit 0 and pays nothing; with no retries bit 4 is
        // added and 5000 is paid.
        c.campaignRetries = 1;
        c.campaignScore = 0;
        Engine.updateGameState();
        assertEquals(1L, GameCanvas.unlockFlags);
        assertEquals(0, c.campaignScore);
        GameCanvas.unlockFlags = 0;
        c.campaignRetries = 0;
        Engine.updateGameState();
        assertEquals(1L | 1L << 4, GameCanvas.unlockFlags);
        assertEquals(5000, c.campaignScore);
        // These values set bits 12 and 13 but not 14; raising only the streak from 4 to 9 then
        // sets 14, so bit 14 depends on the streak.
        c.quickSwings = 3;
        c.quickHits = 3;
        c.healthLeftCount = 1;
        c.fighterHuman.maxHealth = 100;
        c.campaignStreak = 4;
        Engine.doStatistics();
        assertTrue(GameCanvas.hasFlag(1L << 12));
        assertTrue(GameCanvas.hasFlag(1L << 13));
        assertFalse(GameCanvas.hasFlag(1L << 14));
        c.campaignStreak = 9;
        Engine.doStatistics();
        assertTrue(GameCanvas.hasFlag(1L << 14));
    }
}
