package com.ixtatec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class in several roles, each picked by its constructor: the menu object, a fighter, the
 * effects renderer, the level-data loader that holds the splash backdrop, and an online score
 * table. Its statics serve images, tables, texts and sound.
 */
public final class GameScreen {
    public static Image[] images = new Image[74];
    public static boolean musicEnabled;
    // Index of the fighter drawn first.
    public static int drawOrder;
    public static int dirSign;
    public static int difficulty;

    // Menu role: four shorts an item (text id, link, command, locked).
    public short[] cellFlags;
    public int rowIndex;
    public int screenState;

    // Loader role.
    public Image backdrop;

    // Score table role.
    public int numEntries;
    public int formatVersion;
    public int[] entryIds;
    public String[] labels;
    public int[] counts;

    // Fighter role.
    public GameScreen parentScreen;
    public int stateId;
    public int moveId;
    public int bounce;
    public int budget;
    public int maxEnergy;
    public int energy;
    public int moveCount;
    public int moveCost;
    public int hold;
    public int currentCellIndex;
    public int cursorX;
    public int variant;
    public int damageA;
    public int damageB;
    public int damageC;
    public int stage;
    public int pending;
    public boolean rejected;
    public int rejectedTicks;
    public int period;
    public int counterValue;
    public int counterPercent;
    public int counterChance;
    public int counterDelay;
    public int bonusCountField;
    public int[] queue;
    public int queueIndex;
    public int rowHeight;
    public int ammo;
    public boolean finished;
    public boolean roundEnded;
    public int boostTimer;
    public int lives;
    public boolean hasFlag;
    public boolean jumping;
    public int cooldown;
    public char[] glyphs;
    public int remainingTicks;
    public int scrollOffset;

    public GameScreen(int side) {
    }

    public GameScreen(boolean loader) {
    }

    public GameScreen(boolean renderer, boolean unused) {
    }

    public GameScreen(boolean menu, boolean unused, boolean unused2) {
    }

    public static Image getImage(int id) {
        return images[id];
    }

    public static void clearImage(int id) {
    }

    public static Image loadImage(int id) {
        return null;
    }

    public static void loadImageFromPack(int id, String name) {
    }

    public static void unloadImages() {
    }

    public static void unloadLevelImages() {
    }

    public static short[][] loadShortTable(String path, int columns) {
        return null;
    }

    public static void loadTables() {
    }

    public static String loadHeader(int language, boolean help) {
        return null;
    }

    public static char[][] loadTextLines(String path) {
        return null;
    }

    public static String getModeLabel(byte language) {
        return null;
    }

    public static void setMusicEnabled(boolean on, boolean unused, boolean fromPause) {
        musicEnabled = on;
    }

    public static void loadMusic(int id) {
    }

    public static void playMusic(int id) {
    }

    public static void playSound(int id) {
    }

    public static void stopMusic() {
    }

    public static int pickMusic(int current) {
        return current;
    }

    public static boolean isNewlineKey(int state) {
        return false;
    }

    public static boolean isKeyOne(int state) {
        return false;
    }

    public static boolean isKeyFive(int state) {
        return false;
    }

    public static boolean isKeyFour(int state) {
        return false;
    }

    public static boolean isBackKey(int state) {
        return false;
    }

    public static boolean isFireKey(int state) {
        return false;
    }

    public static boolean isRangeKey(int state) {
        return false;
    }

    public static boolean isEmptyState(GameScreen fighter) {
        return fighter.stateId == 0;
    }

    public static boolean isDangerState(GameScreen fighter) {
        return false;
    }

    public static void resetSlot(int handle) {
    }

    public void setCellFrame(int menu, int title) {
    }

    public void insertCell(int item) {
    }

    public void defineFrame(int item, int text, int link, int command, int locked) {
    }

    public void tryMoveWithCost(int item, int text, int link, int command) {
        defineFrame(item, text, link, command, 0);
    }

    public void tryMove(int item, int text, int link) {
        defineFrame(item, text, link, -1, 0);
    }

    public void setCellFlag(int item, int flag) {
        this.cellFlags[item * 4 + 3] = (short) flag;
    }

    public void setCellTile(int item, int text) {
        this.cellFlags[item * 4] = (short) text;
    }

    public int getCellIndex(int menu, int row) {
        return 0;
    }

    public void pushState(int menu, int row, boolean root) {
    }

    public void popState() {
    }

    public void setLevel(int menu) {
        pushState(menu, 0, false);
    }

    public void selectRow(int row) {
    }

    public int applyCommand(int key, int heldFrames) {
        return -1;
    }

    public void drawMenu(Graphics g, int y, int x) {
    }

    public void drawCellRow(Graphics g, int x, int y, int height, boolean title) {
    }

    public void drawPause(Graphics g, int x, int y) {
    }

    public void reset() {
    }

    public void setState(int state) {
    }

    public int updateFrame() {
        return 0;
    }

    public void draw(Graphics g) {
    }

    public void onHit(int kind) {
    }

    public void resetSprites(boolean release) {
    }

    public boolean isControllable() {
        return false;
    }

    public boolean shouldPress(int move) {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public void chooseReaction() {
    }

    public void chooseSpecialReaction() {
    }

    public int nextReactionState() {
        return 0;
    }

    public boolean isQueueEmpty() {
        return this.queueIndex >= this.queue.length;
    }

    public void resetTurn() {
    }

    public void setQFlag(int type) {
    }

    public void resetBoard(int script) {
    }

    public void setPosition(int ticks) {
    }

    public void loadHeader(String path) {
    }

    public void loadLevelData(String path, GameScreen target) {
    }

    public int drawEffectAt(GameScreen fighter, int kind, int offset) {
        return -1;
    }

    public void drawEffect(GameScreen fighter, int kind, int offset) {
    }

    public void updateParticles(int speed) {
    }

    public void drawParticles(Graphics g) {
    }

    public void resetAllSlots() {
    }
}
