/*
 * Leaves the sound prompt with item 6 and follows the three splash backdrops: image 4, then image
 * 5 after 20 frames, then image 6 after FIRE. A second FIRE lands on main menu 2. The test then
 * checks the twelve main-menu items in row order, that UP from the starting row reaches the last
 * row, and that picking the locked entry leaves both menu and state unchanged.
 */
package com.ixtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixtatec.pillowfight.Game;

import org.junit.Test;

public class SplashMainMenuTest {
    // Three splash pictures, each skipped by a key, then the main menu, moved through by keys.
    @Test
    public void splashThenMainMenu() throws Exception {
        GameCanvas canvas = Game.start("midlet.jad");
        Game.toSoundPrompt();
        Game.choose(6);
        assertEquals(3, canvas.screenState);
        assertSame(GameScreen.images[4], canvas.loader.backdrop);
        Game.frames(20);
        assertSame(GameScreen.images[5], canvas.loader.backdrop);
        Game.press(Game.FIRE);
        assertSame(GameScreen.images[6], canvas.loader.backdrop);
        Game.press(Game.FIRE);
        assertEquals(4, canvas.screenState);
        assertEquals(2, canvas.menu.currentMenu);
        // The expected items for rows 0 to 11 of menu 2, read through itemAt with the menu and the
        // row.
        int[] items = {8, 9, 62, 11, 12, 10, 131, 13, 14, 65, 66, 15};
        for (int row = 0; row < items.length; row++) {
            assertEquals(items[row], canvas.menu.itemAt(2, row));
        }
        Game.press(Game.UP);
        assertEquals(items.length - 1, canvas.menu.rowIndex);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Score mode stays locked until the campaign opens it.
        assertEquals(2, canvas.menu.currentMenu);
        assertEquals(4, canvas.screenState);
    }
}
