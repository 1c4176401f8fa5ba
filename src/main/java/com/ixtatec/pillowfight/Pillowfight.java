package com.ixtatec.pillowfight;

import com.ixtatec.GameCanvas;
import com.ixtatec.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs one loop thread that updates and repaints it about
 * 12 times a second.
 */
public class Pillowfight extends MIDlet implements Runnable {
    // Frames drawn during the last whole second, shown by the debug FPS toggle.
    public static int fps;
    // Set while the host has the application in the background; the loop then skips update.
    public boolean paused;
    private GameCanvas canvas;
    private boolean running;

    protected void startApp() {
        this.paused = false;
        // The host calls startApp again on each resume, so only the first call builds the canvas
        // and starts the loop thread; later calls just clear paused.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.running = true;
            new Thread(this).start();
        }
    }

    /**
     * Called by the host and by GameCanvas.hideNotify: a fight goes to the pause menu and the
     * music stops.
     */
    public void pauseApp() {
        this.paused = true;
        this.canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        GameScreen.stopMusic();
    }

    // Runs on the loop thread from inside update, so it only tells the loop to end.
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void stop() {
        exit();
    }

    public void run() {
        long secondStart = System.currentTimeMillis();
        int frames = 0;
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            if (!this.paused) {
                this.canvas.update();
            }
            // The canvas repaints even while paused, so the pause menu still draws.
            this.canvas.repaint();
            // serviceRepaints waits until the paint has run, so the frame's measured time includes
            // drawing.
            this.canvas.serviceRepaints();
            frames++;
            // fps is the count of frames since secondStart, taken once a whole second has passed.
            if (frameStart - secondStart >= 1000) {
                fps = frames;
                frames = 0;
                secondStart = frameStart;
            }
            // 83 ms per frame gives about 12 frames a second (1000 / 83 ≈ 12). A frame that took
            // longer gets no sleep.
            long rest = 83 - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
