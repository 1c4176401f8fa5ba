/*
 * Checks that scores sent by a registered user reach the community leaderboards: a campaign score
 * sent when the campaign is quit, and a survival score sent when the run ends, both read back from
 * the leaderboard menu. The MIDlet is then restarted several times to show that a declined
 * tier-end score is kept in unsentCampaignScore until a later sign-in sends it.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class CommunitySubmitTest {
    // A campaign score sent when quitting the campaign and a survival score at the end of a run, both on their boards.
    @Test
    public void campaignAndSurvivalScoresOnTheBoards() throws Exception {
        GameCanvas c = Game.start("community.jad");
        Game.register();
        Game.press(Game.BACK);
        Game.skipSplash();
        Game.debug('7');
        Game.debug('6');
        Game.choose(9);
        Game.campaignMatch('7');
        int campaignScore = c.campaignScore;
        // Item 47 quits the campaign and opens the send screen 108; FIRE sends the score, and the
        // reply comes on screen 79.
        Game.choose(47);
        assertEquals(108, c.screenState);
        Game.press(Game.FIRE);
        Game.await(() -> c.screenState == 79);
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(4, c.screenState);

        Game.choose(10);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.until(() -> c.screenState == 110, 40);
        Game.press(Game.FIRE);
        // The first opponent is knocked out with 7 and every later fight is lost with 9, so the
        // run ends on results screen 15; FIRE on each next-opponent screen 110 starts the next
        // fight.
        for (int i = 0; i < 3000 && c.screenState != 15; i++) {
            Game.press(c.screenState != 60 ? 0 : c.opponentsBeaten == 0 ? '7' : '9');
            if (c.screenState == 110) {
                Game.press(Game.FIRE);
            }
        }
        int survivalScore = c.challengeScore;
        Game.skipNotices();
        assertEquals(108, c.screenState);
        Game.press(Game.FIRE);
        Game.await(() -> c.screenState == 79);
        Game.press(Game.BACK);
        Game.frame();

        Game.choose(70);
        Game.choose(72);
        Game.choose(127);
        Game.await(() -> c.screenState == 79);
        // Board 127 holds campaign scores and board 126 survival scores; the single entry on each
        // is the score sent above.
        assertEquals(1, Engine.leaderboard.numEntries);
        assertEquals("ann", Engine.leaderboard.nicknames[0]);
        assertEquals(campaignScore, Engine.leaderboard.scores[0]);
        assertEquals(1, Engine.leaderboard.formatVersion);
        Game.press(Game.BACK);
        Game.choose(72);
        Game.choose(126);
        Game.await(() -> c.screenState == 79);
        assertEquals(survivalScore, Engine.leaderboard.scores[0]);

        // A tier-end score declined waits for the next sign-in, where declining keeps it and
        // sending it returns to the main menu; either way Score mode stays open.
        Game.restart();
        Game.choose(7);
        Game.await(() -> Game.canvas.screenState == 74);
        Game.choose(69);
        Game.skipSplash();
        Game.debug('7');
        Game.choose(9);
        Game.choose(41);
        Game.campaignMatch('7');
        Game.campaignMatch('7');
        assertEquals(108, Game.canvas.screenState);
        int tierScore = Game.canvas.campaignScore;
        // BACK declines to send the tier-end score, which is then kept for the next sign-in.
        Game.press(Game.BACK);
        for (int send = 0; send < 2; send++) {
            GameCanvas again = Game.restart();
            Game.choose(7);
            Game.await(() -> again.screenState == 74);
            Game.choose(69);
            Game.frame();
            // The first pass declines, so the second sign-in still offers the score; only once it
            // is sent does unsentCampaignScore read 0.
            assertEquals(108, again.screenState);
            if (send == 0) {
                Game.press(Game.BACK);
                Game.frame();
            } else {
                Game.press(Game.FIRE);
                Game.await(() -> again.screenState == 4);
            }
            assertEquals(4, again.screenState);
            assertEquals(send == 0 ? tierScore : 0, again.unsentCampaignScore);
            assertEquals(0, again.menu.items[11 * 4 + 3]);
        }
    }
}
