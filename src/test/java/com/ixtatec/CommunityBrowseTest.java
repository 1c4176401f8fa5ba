package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class CommunityBrowseTest {
    // The community menu of a CNG build after a campaign tier: leaderboards, my stats, a level query and recommended games.
    @Test
    public void browseTheCommunity() throws Exception {
        GameCanvas c = Game.start("community-cng.jad");
        Game.register();
        Game.press(Game.BACK);
        Game.skipSplash();
        // A first campaign tier won: its end reports level 1 and sends the campaign score.
        Game.debug('7');
        Game.choose(9);
        for (int step = 0; step < 3; step++) {
            Game.campaignMatch('7');
        }
        int score = c.campaignScore;
        Game.press(Game.FIRE);
        // State 79 shows a finished request's result or error.
        Game.await(() -> c.screenState == 79);
        // These six keys back out of the tier-end screens to the main menu.
        for (int key : new int[] {Game.BACK, Game.BACK, Game.FIRE, Game.FIRE, Game.BACK, Game.BACK}) {
            Game.press(key);
        }
        assertEquals(4, c.screenState);
        Game.choose(71);
        assertEquals(17, c.menu.currentMenu);
        Game.choose(72);
        Game.choose(127);
        assertEquals(71, c.screenState);
        Game.await(() -> c.screenState == 79);
        assertEquals("ann", Engine.leaderboard.nicknames[0]);
        assertEquals(score, Engine.leaderboard.scores[0]);
        Game.press(Game.BACK);
        Game.choose(73);
        Game.await(() -> c.screenState == 79);
        assertTrue(shownText().contains(new String(GameCanvas.textLines[344]) + " " + score));
        Game.press(Game.BACK);
        Game.choose(74);
        assertEquals(18, c.menu.currentMenu);
        // The level list opens on row 5, and four DOWN presses reach row 9.
        assertEquals(5, c.menu.rowIndex);
        for (int row = 5; row < 9; row++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.await(() -> c.screenState == 79);
        // Level 1, Newcomer, is at or below the level reported: the service opens it.
        assertTrue(shownText().contains(new String(GameCanvas.textLines[373])));
        Game.press(Game.FIRE);
        Game.choose(75);
        Game.await(() -> c.screenState == 79);
        assertTrue(shownText().contains("Snowball Duel,Kite Race,Puzzle Farm"));
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(4, c.screenState);
    }

    // The message screen's wrapped lines joined again.
    private static String shownText() {
        String text = "";
        // Lines are joined with nothing between them.
        for (int i = 0; i < GameCanvas.textLineCount; i++) {
            text += new String(GameCanvas.wrappedLines[i]);
        }
        return text;
    }

    // A service that fails shows its error; BACK while waiting cancels the request.
    @Test
    public void serviceErrorAndCancel() throws Exception {
        GameCanvas c = Game.start("community-cng.jad");
        // Run alone, this test first does the browse test so a user is signed in at the main menu.
        if (c.screenState == 0) {
            browseTheCommunity();
        }
        // With the service unavailable, the request ends at state 79 with error text 337 and no
        // leaderboard.
        RequestQueue.unavailable = true;
        Game.choose(72);
        Game.choose(126);
        Game.await(() -> c.screenState == 79);
        assertNull(Engine.leaderboard);
        assertTrue(new String(GameCanvas.textLines[337]).startsWith(new String(GameCanvas.wrappedLines[0])));
        Game.press(Game.BACK);
        RequestQueue.unavailable = false;
        Game.choose(72);
        Game.choose(126);
        assertEquals(71, c.screenState);
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(4, c.screenState);
        // The sleep gives the cancelled request time to answer. The frames then show its reply no
        // longer changes the screen.
        Thread.sleep(500);
        Game.frames(3);
        assertEquals(4, c.screenState);
    }
}
