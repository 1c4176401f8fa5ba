/*
 * Checks fight rules in a fresh quick fight started before each test: swing damage and guarding,
 * filling and spending the special meter with its slow motion, and the time-out decision. A canvas
 * left in a fight by an earlier test is first quit.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Before;
import org.junit.Test;

public class FightRulesTest {
    private GameCanvas c;

    @Before
    public void fight() throws Exception {
        c = Game.start("midlet.jad");
        if (c.screenState == 0) {
            Game.toMainMenu();
        } else {
            // The fight must reach state 60 before quitFight can leave it through the pause menu.
            Game.until(() -> c.screenState == 60, 400);
            Game.quitFight();
        }
        Game.toFight();
    }

    // A landed swing costs the opponent its damage; the guard stops the opponent's swings.
    @Test
    public void damageAndGuard() {
        Game.press('2');
        Game.until(() -> c.fighterOpponent.stateId == 56, 20);
        // The opponent starts with 60 health, and one swing with '2' takes 8, seen once it reels
        // in state 56.
        assertEquals(60 - 8, c.fighterOpponent.health);
        int meter = c.fighterHuman.specialMeter;
        // While '4' guards through the opponent's special, health stays full, the state is 14 and
        // the meter gains 5.
        Game.holdUntil('4', () -> c.fighterOpponent.specialLanded, 200);
        assertEquals(14, c.fighterHuman.stateId);
        assertEquals(c.fighterHuman.maxHealth, c.fighterHuman.health);
        assertEquals(meter + 5, c.fighterHuman.specialMeter);
        Game.until(() -> c.fighterHuman.stateId == 18 || c.fighterHuman.stateId == 19, 200);
        // When the guard is dropped, the next hit costs 5 in reel state 18 or 8 in state 19.
        assertEquals(c.fighterHuman.maxHealth - (c.fighterHuman.stateId == 18 ? 5 : 8), c.fighterHuman.health);
    }

    // Ten landed swings fill the meter; the special then spends it and slows time, with the clock stopped.
    @Test
    public void specialMeterAndSlowMotion() {
        Game.press('5');
        assertEquals(0, c.fighterHuman.stateId);
        // Alternating '2' and '6' fills the meter in ten landed swings, 10 points each.
        for (int i = 0; i < 300 && c.fighterHuman.specialMeter < 100; i++) {
            Game.press(i % 2 == 0 ? '2' : '6');
        }
        Game.until(() -> GameScreen.isIdle(c.fighterHuman), 30);
        Game.press('5');
        assertEquals(10, c.fighterHuman.stateId);
        assertEquals(0, c.fighterHuman.specialMeter);
        assertEquals(4, c.speedScale);
        int timer = GameCanvas.roundTimer;
        Game.frames(10);
        assertTrue(c.slowMotionTicks > 0);
        assertEquals(timer, GameCanvas.roundTimer);
        Game.until(() -> c.fighterOpponent.stateId == 67 || c.screenState == 7, 300);
    }

    // When time runs out the higher share of health wins; a tie goes to the opponent.
    @Test
    public void timeOutDecision() {
        // The opponent's maximum is 60 and the human stays at 100: 59 is the lower share, so the
        // human wins (0), while 60 ties and goes to the opponent (1).
        int[][] budgets = {{100, 59}, {100, 60}};
        int[] winners = {0, 1};
        for (int round = 0; round < 2; round++) {
            Game.until(() -> c.screenState == 60, 200);
            c.fighterHuman.health = budgets[round][0];
            c.fighterOpponent.health = budgets[round][1];
            GameCanvas.roundTimer = 0;
            Game.frame();
            Game.frame();
            assertEquals(winners[round], GameCanvas.roundWinner);
        }
    }
}
