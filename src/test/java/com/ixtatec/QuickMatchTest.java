package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class QuickMatchTest {
    // Team select, loading, the profile, a round won by knock-out, two lost when time runs out, results and retry.
    @Test
    public void quickMatchToRetryMenu() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(8);
        assertEquals(3, c.menu.currentMenu);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 5, 30);
        // The first team is picked without moving the cursor.
        assertEquals('a', c.fighterOpponent.model[0]);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 110, 30);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 60, 100);
        int timer = GameCanvas.roundTimer;
        // At most 200 presses, each taking two frames. The loop ends as soon as the fight screen
        // (60) is left.
        for (int i = 0; i < 200 && c.screenState == 60; i++) {
            Game.press('2');
        }
        assertTrue(GameCanvas.roundTimer < timer);
        // Round winner 0 is the player, who knocked the opponent out.
        assertEquals(0, GameCanvas.roundWinner);
        assertTrue(c.fighterOpponent.health <= 0);
        Game.until(() -> c.screenState == 60, 200);
        // Guarding all round: equal health when the clock runs out gives the round to the opponent.
        Game.holdUntil('4', () -> c.screenState == 7, 1200);
        assertEquals(1, GameCanvas.roundWinner);
        // Guarding took no damage, yet the round goes to the opponent on time.
        assertEquals(c.fighterHuman.maxHealth, c.fighterHuman.health);
        Game.until(() -> c.screenState == 60, 200);
        // The third round is held with a larger limit, because the results screen (15) follows the
        // round.
        Game.holdUntil('4', () -> c.screenState == 15, 1300);
        assertEquals(1, GameCanvas.matchResult);
        assertEquals(0x21, GameCanvas.roundTally);
        Game.press(Game.FIRE);
        assertEquals(16, c.screenState);
        assertEquals(12, c.menu.currentMenu);
        Game.choose(63);
        Game.until(() -> c.screenState == 110, 30);
        // Retry starts again from round 0.
        assertEquals(0, GameCanvas.roundIndex);
    }
}
