package com.ixtatec.pillowfight;

import com.ixtatec.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's headless host, ends its
 * frame loop, and then lets a test run the frames itself, each an update and a paint, with keys
 * pressed as a player presses them.
 */
public final class Game {
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int BACK = -7;
    public static GameCanvas canvas;
    private static Graphics graphics;

    public interface Condition {
        boolean holds();
    }

    public static synchronized GameCanvas start(String jad) throws Exception {
        // Only the first call boots the MIDlet. Later tests in the same JVM share this canvas and
        // its static state, so each helper checks where the game stands instead of assuming a
        // fresh start.
        if (canvas == null) {
            // The arguments ask for record stores kept in memory, so saves last only as long as
            // this JVM.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, Pillowfight.class.getName()});
            while (GameCanvas.instance == null) {
                Thread.sleep(5);
            }
            canvas = GameCanvas.instance;
            // This ends the MIDlet's own frame loop, so that update and paint run only from the
            // test thread.
            canvas.midlet.destroyApp(false);
            // The loop counts as running while any thread has Pillowfight.run on its stack.
            while (loopRunning()) {
                Thread.sleep(5);
            }
            // An off-screen image of the canvas size gives paint a Graphics without a display.
            graphics = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        }
        return canvas;
    }

    private static boolean loopRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(Pillowfight.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each frame is one update followed by one paint, the same order every time.
     */
    public static void frame() {
        canvas.update();
        canvas.paint(graphics);
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // Runs frames until the condition holds; fails after limit frames.
    public static void until(Condition condition, int limit) {
        // The condition is checked before each frame, so a condition that already holds costs no
        // frame. With limit 10, at most 10 frames run and 11 checks are made.
        for (int i = 0; !condition.holds(); i++) {
            if (i == limit) {
                throw new AssertionError("condition not reached in " + limit + " frames, state " + canvas.screenState);
            }
            frame();
        }
    }

    // Runs frames 10 ms apart until the condition holds, for answers that come from another thread.
    public static void await(Condition condition) throws InterruptedException {
        // 300 tries 10 ms apart give about 3 s before failing.
        for (int i = 0; !condition.holds(); i++) {
            if (i == 300) {
                throw new AssertionError("no answer in 3 s, state " + canvas.screenState);
            }
            frame();
            Thread.sleep(10);
        }
    }

    // Community builds: the sound prompt starts the sign-in; as an unknown user, register "ann" by multi-tap.
    public static void register() throws InterruptedException {
        toSoundPrompt();
        choose(7);
        await(() -> canvas.screenState == 73);
        choose(67);
        // A 0 is a 25-frame pause, which lets multi-tap settle on the letter before the same key
        // is pressed again.
        for (int key : new int[] {'2', '6', '6', 0, '6', '6', 0}) {
            if (key == 0) {
                frames(25);
            } else {
                press(key);
            }
        }
        press(FIRE);
        await(() -> canvas.screenState == 79);
    }

    // One press: the key is down for one frame, then up for one.
    public static void press(int key) {
        // A press always takes exactly two frames.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    // Moves the menu cursor onto item and picks it.
    public static void choose(int item) {
        // The search fails after 30 DOWN presses instead of going round a wrapping menu forever.
        for (int row = 0; canvas.menu.itemAt(canvas.menu.currentMenu, canvas.menu.rowIndex) != item; row++) {
            if (row == 30) {
                throw new AssertionError("item " + item + " is not in menu " + canvas.menu.currentMenu);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    // From a fresh start: the first language, then the sound prompt.
    public static void toSoundPrompt() {
        until(() -> canvas.screenState == 1, 10);
        // Menu 0, the language menu, is skipped when a language is already set.
        if (canvas.menu.currentMenu == 0) {
            choose(1);
        }
    }

    // From the splash pictures to the main menu.
    public static void skipSplash() {
        // At most four FIRE presses, stopping as soon as the splash state (3) is left.
        for (int i = 0; i < 4 && canvas.screenState == 3; i++) {
            press(FIRE);
        }
        until(() -> canvas.screenState == 4, 5);
    }

    // From a fresh start to the main menu: first language, sound off, splash skipped.
    public static void toMainMenu() {
        // The menu may not exist yet on a fresh canvas.
        if (canvas.menu == null || canvas.menu.currentMenu == 0) {
            toSoundPrompt();
        }
        choose(7);
        skipSplash();
    }

    // From the main menu: a quick match against the first team, up to the fight.
    public static void toFight() {
        choose(8);
        press(FIRE);
        until(() -> canvas.screenState == 5, 30);
        press(FIRE);
        until(() -> canvas.screenState == 110, 30);
        press(FIRE);
        until(() -> canvas.screenState == 60, 100);
    }

    // From a fight: pause, quit, yes.
    public static void quitFight() {
        press(BACK);
        choose(38);
        choose(50);
        until(() -> canvas.screenState == 4, 5);
    }

    // A second start of the application: a new canvas for the same MIDlet, run to its first menu.
    public static GameCanvas restart() {
        // Statics are not cleared. The new canvas reloads what the store holds over them.
        canvas = new GameCanvas(canvas.midlet);
        until(() -> canvas.screenState == 1, 10);
        return canvas;
    }

    // The debug sequence: '#', '2', '0', '0', then the digit.
    public static void debug(char digit) {
        for (int key : new int[] {'#', '2', '0', '0', digit}) {
            press(key);
        }
    }

    // From the profile screen (5 or 14): the match, won with the debug knock-out key 7 or lost with 9, to its results.
    public static void playMatch(char key) {
        press(FIRE);
        until(() -> canvas.screenState == 110, 40);
        press(FIRE);
        // Keys are pressed only while both fighters stand. Otherwise plain frames let knock-outs
        // and round changes play out, up to 3000 turns.
        for (int i = 0; i < 3000 && canvas.screenState != 15; i++) {
            if (canvas.screenState == 60 && canvas.fighterHuman.health > 0 && canvas.fighterOpponent.health > 0) {
                press(key);
            } else {
                frame();
            }
        }
    }

    // From the campaign hub: the next match, played as playMatch plays it, through its notices.
    public static void campaignMatch(char key) {
        choose(43);
        until(() -> canvas.screenState == 14, 40);
        playMatch(key);
        skipNotices();
    }

    // Through the award notices after results.
    public static void skipNotices() {
        press(FIRE);
        // State 18 is repeated, once for each notice.
        while (canvas.screenState == 18) {
            press(FIRE);
        }
    }

    // Keeps key down for frames until the condition holds.
    public static void holdUntil(int key, Condition condition, int limit) {
        // The key stays down across every frame until the condition holds.
        canvas.keyPressed(key);
        until(condition, limit);
        canvas.keyReleased(key);
    }

    public static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }
}
