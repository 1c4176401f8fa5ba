/*
 * Plays one campaign from a new start to the high score table through the hub menu, using the
 * debug key 7 to win fights and 9 to lose them. A helper starts each fight from the hub, checks
 * the team, plays it and clears notices, while the test checks the tier crossing, the award, the
 * three-loss stop and the ending.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class CampaignTest {
    private GameCanvas c;

    private void fightFromHub(char key) {
        Game.choose(43);
        Game.until(() -> c.screenState == 14, 40);
        // The team picked for a campaign fight equals the current step, so step 0 fights team 0.
        assertEquals(Engine.currentStep, GameCanvas.selectedTeam);
        Game.playMatch(key);
        Game.skipNotices();
    }

    // A new campaign, pillow and outfit, a tier crossed, the loss limit, and the ending into the high scores.
    @Test
    public void campaignToTheEnding() throws Exception {
        c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.debug('7');
        Game.choose(9);
        assertEquals(11, c.screenState);
        assertEquals(0, Engine.currentStep);
        Game.choose(44);
        assertEquals(12, c.screenState);
        Game.choose(52);
        assertEquals(0, c.fighterHuman.pillow);
        assertEquals(11, c.screenState);
        Game.choose(45);
        Game.choose(57);
        assertEquals(11, c.screenState);
        for (int step = 0; step < 3; step++) {
            // Two losses in the first tier, which the second tier's loss limit doesn't count.
            if (step < 2) {
                fightFromHub('9');
                // A loss leaves screen 16, where item 64 leads back to the hub.
                Game.choose(64);
            }
            fightFromHub('7');
        }
        assertEquals(101, c.screenState);
        assertEquals(1, Engine.currentTier);
        assertTrue(GameCanvas.hasFlag(1));
        assertEquals(0, c.menu.items[11 * 4 + 3]);
        Game.press(Game.BACK);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(11, c.screenState);
        // A win, then a Score mode match started from the main menu: the tier's checkpoint stays.
        int tierStart = c.campaignScore;
        fightFromHub('7');
        Game.choose(47);
        Game.press(Game.BACK);
        Game.choose(11);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 5, 40);
        Game.press(Game.BACK);
        Game.press(Game.BACK);
        Game.choose(9);
        Game.choose(41);
        // The first two losses leave screen 16; the third goes straight to screen 27 with text
        // 297.
        for (int loss = 0; loss < 3; loss++) {
            assertEquals(11, c.screenState);
            fightFromHub('9');
            if (c.screenState == 16) {
                Game.choose(64);
            }
        }
        assertEquals(27, c.screenState);
        assertTrue(new String(GameCanvas.textLines[297]).startsWith(new String(c.wrapBuf[0][0])));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(11, c.screenState);
        assertEquals(3, Engine.currentStep);
        assertEquals(3, c.campaignWins);
        assertEquals(tierStart, c.campaignScore);
        // Wins go on until the ending's screen 22; each tier crossing (101) needs BACK and two
        // FIREs to get back to the hub.
        while (c.screenState == 11 || c.screenState == 101) {
            if (c.screenState == 101) {
                Game.press(Game.BACK);
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
            } else {
                fightFromHub('7');
            }
        }
        assertEquals(22, c.screenState);
        int score = c.campaignScore;
        // Leaving the ending sets the step to -1, stores the final score at highScoreTable[1] and
        // makes row 0 the last chosen row.
        Game.press(Game.FIRE);
        assertEquals(107, c.screenState);
        assertEquals(-1, Engine.currentStep);
        assertEquals(score, GameCanvas.highScoreTable[1]);
        assertEquals(0, GameCanvas.lastChosenRow);
    }
}
