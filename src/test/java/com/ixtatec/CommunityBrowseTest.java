package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class CommunityBrowseTest {
    // J15: the community menu of a CNG build: leaderboards, my stats, a level query and recommended games.
    @Test
    public void browseTheCommunity() throws Exception {
        GameCanvas c = Game.start("community-cng.jad");
        Game.register();
        Game.press(Game.BACK);
        Game.skipSplash();
        Game.choose(71);
        assertEquals(17, c.fighterPlayer.screenState);
        Game.choose(72);
        Game.choose(127);
        assertEquals(71, c.screenState);
        Game.await(() -> c.screenState == 79);
        assertNull(Engine.currentDialog);
        assertEquals(new String(GameCanvas.textLines[338]), new String(GameCanvas.wrappedLines[0]));
        Game.press(Game.BACK);
        Game.choose(73);
        Game.await(() -> c.screenState == 79);
        assertEquals(GameCanvas.textLines[348], Engine.titleChars);
        Game.press(Game.BACK);
        Game.choose(74);
        assertEquals(18, c.fighterPlayer.screenState);
        assertEquals(5, c.fighterPlayer.rowIndex);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.await(() -> c.screenState == 79);
        assertEquals(GameCanvas.textLines[352], Engine.titleChars);
        Game.press(Game.FIRE);
        Game.choose(75);
        Game.await(() -> c.screenState == 79);
        assertEquals(GameCanvas.textLines[342], Engine.titleChars);
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(4, c.screenState);
    }

    // A service that fails shows its error; BACK while waiting cancels the request.
    @Test
    public void serviceErrorAndCancel() throws Exception {
        GameCanvas c = Game.start("community-cng.jad");
        if (c.screenState == 0) {
            browseTheCommunity();
        }
        RequestQueue.unavailable = true;
        Game.choose(72);
        Game.choose(126);
        Game.await(() -> c.screenState == 79);
        assertNull(Engine.currentDialog);
        assertTrue(new String(GameCanvas.textLines[337]).startsWith(new String(GameCanvas.wrappedLines[0])));
        Game.press(Game.BACK);
        RequestQueue.unavailable = false;
        Game.choose(72);
        Game.choose(126);
        assertEquals(71, c.screenState);
        Game.press(Game.BACK);
        Game.frame();
        assertEquals(4, c.screenState);
        Thread.sleep(500);
        Game.frames(3);
        assertEquals(4, c.screenState);
    }
}
