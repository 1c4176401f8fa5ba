package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class BonusModesTest {
    // Survival through its next-opponent screen, score mode won on charge, with and without a hit taken, and quit, the challenge's three fights, the campaign's Survival bonus.
    @Test
    public void survivalScoreModeAndChallenge() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.debug('6');
        Game.choose(10);
        assertEquals(102, c.screenState);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 110, 40);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 60, 100);
        // A hit taken before the debug keys are on: the health lost stays lost against the next
        // opponent.
        Game.until(() -> c.fighterHuman.health < c.fighterHuman.maxHealth, 300);
        Game.debug('7');
        winSurvivalFight(c);
        assertTrue(c.fighterHuman.health < c.fighterHuman.maxHealth);
        assertEquals(1, c.opponentsBeaten);
        // After one win, opponentPoints is 250.
        assertEquals(250, c.opponentPoints);
        // The next opponent is one of the first tier not yet beaten.
        assertTrue(Engine.survivalOpponent == 1 || Engine.survivalOpponent == 2);
        assertTrue(c.survivalTicks > 0);
        // Two more wins reach the second tier.
        for (int win = 0; win < 2; win++) {
            Game.press(Game.FIRE);
            winSurvivalFight(c);
        }
        assertTrue(Engine.survivalOpponent >= 3);
        Game.press(Game.FIRE);
        // This loses on purpose with '9', and only while in the fight. The run then ends on the
        // results screen (15) with matchResult 1. The 3000 cap keeps the test from hanging.
        for (int i = 0; i < 3000 && c.screenState != 15; i++) {
            Game.press(c.screenState == 60 && c.fighterHuman.health > 0 ? '9' : 0);
        }
        assertEquals(1, GameCanvas.matchResult);
        assertTrue(c.challengeScore >= 250);
        Game.skipNotices();
        assertEquals(4, c.screenState);

        // Score mode three times: won after the opponent lands a hit, then won without one, then
        // quit. Only the second opens the "Perfect run" award (bit 25, cell 113); debug '6' opened
        // its cell.
        c.menu.setItemLocked(113, 1);
        Game.choose(11);
        for (int run = 0; run < 3; run++) {
            assertEquals(9, c.screenState);
            Game.press(Game.FIRE);
            assertEquals(102, c.screenState);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.until(() -> c.screenState == 5, 40);
            Game.press(Game.FIRE);
            Game.until(() -> c.screenState == 110, 40);
            Game.press(Game.FIRE);
            Game.until(() -> c.screenState == 60, 200);
            if (run == 2) {
                // The third fight is quit from the pause menu.
                Game.quitFight();
                break;
            }
            if (run == 0) {
                // Standing still until the opponent's swing lands: the player reels (state 18 or 19).
                Game.until(() -> c.fighterHuman.stateId == 18 || c.fighterHuman.stateId == 19, 100);
            }
            // Pressing '2' until the fight ends wins on charge, leaving the opponent's charge at
            // its cap.
            for (int i = 0; i < 400 && c.screenState == 60; i++) {
                Game.press('2');
            }
            assertEquals(c.fighterOpponent.chargeCap, c.fighterOpponent.charge);
            Game.until(() -> c.screenState == 15, 200);
            assertEquals(0, GameCanvas.matchResult);
            assertEquals(run == 1, GameCanvas.hasFlag(1L << 25));
            // Cell 113 opens only after the run with no hit taken. The hit run and the quit run
            // leave it locked.
            assertEquals(run == 1 ? 0 : 1, c.menu.items[113 * 4 + 3]);
            Game.skipNotices();
        }

        Game.choose(12);
        for (int fight = 0; fight < 3; fight++) {
            assertEquals(102, c.screenState);
            Game.press(Game.FIRE);
            // The challenge's fights use game modes 6, 7 and 8, and opponent health rises by 10
            // each time: 140, 150, 160.
            assertEquals(6 + fight, c.gameMode);
            Game.playMatch('7');
            assertEquals(140 + 10 * fight, c.fighterOpponent.maxHealth);
            Game.until(() -> c.screenState == 103, 100);
            Game.press(Game.FIRE);
        }
        assertEquals(4, c.screenState);

        // The campaign's Survival bonus after the third tier starts afresh, in its own mode, after
        // the runs from the main menu above.
        Game.choose(9);
        // On a tier screen below the third tier, BACK, FIRE, FIRE returns to the campaign hub.
        while (c.screenState != 101 || Engine.currentTier != 3) {
            if (c.screenState == 101) {
                Game.press(Game.BACK);
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
            } else {
                Game.campaignMatch('7');
            }
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(3, c.gameMode);
        // The bonus Survival starts from a score of 0, whatever the Score mode runs earned.
        assertEquals(0, c.challengeScore);
        Game.until(() -> c.screenState == 110, 40);
        Game.press(Game.FIRE);
        winSurvivalFight(c);
        assertTrue(Engine.survivalOpponent == 1 || Engine.survivalOpponent == 2);
    }

    // A Survival fight won with the debug knock-out key 7, through to the next opponent's screen.
    private static void winSurvivalFight(GameCanvas c) {
        // The 500 cap keeps a fight that never ends from hanging the test.
        for (int i = 0; i < 500 && c.screenState != 24; i++) {
            Game.press(c.screenState == 60 && c.fighterOpponent.health > 0 ? '7' : 0);
        }
        Game.until(() -> c.screenState == 110, 10);
    }
}
