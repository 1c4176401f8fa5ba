/*
 * Opens the high-score table from the main menu and checks its defaults, then turns on debug mode
 * and plays two campaign matches with key 7. It then quits with item 47 and checks that the
 * campaign score now fills the bottom entry, index 9.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class HighScoreTest {
    // The table with its defaults; a campaign quit with a score above the lowest enters it.
    @Test
    public void defaultsThenQualifyingScore() throws Exception {
        GameCanvas c = Game.start("midlet.jad");
        Game.toMainMenu();
        Game.choose(131);
        assertEquals(107, c.screenState);
        assertEquals(85000, GameCanvas.highScoreTable[1]);
        assertEquals(10000, GameCanvas.highScoreTable[9]);
        Game.press(Game.BACK);
        assertEquals(2, c.menu.currentMenu);
        Game.debug('7');
        Game.choose(9);
        for (int step = 0; step < 2; step++) {
            Game.campaignMatch('7');
        }
        // Read before the quit, because the table entry checked below must equal this value.
        int score = c.campaignScore;
        Game.choose(47);
        assertEquals(107, c.screenState);
        assertEquals(4, GameCanvas.lastChosenRow);
        assertEquals(score, GameCanvas.highScoreTable[9]);
        assertEquals(0, GameCanvas.highScoreTable[8]);
    }
}
