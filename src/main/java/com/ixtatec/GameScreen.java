package com.ixtatec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    public static int chargeLeadSign;
    public static int difficulty;
    // Locale labels handed to the request queue, in the language menu's order.
    private static final String[] LOCALES = {"en", "fr", "it", "de", "es"};
    private static final int[] LEVEL_IMAGES = {58, 59, 60, 61, 64, 65, 72, 73};
    // The playing theme or jingle (ids 0 to 7) and the last cue (ids 18 to 26).
    private static Player music;
    private static int musicId = -1;
    private static Player cue;

    // Menu role: four shorts an item (text id, link, command, locked).
    public short[] items;
    // The row and the id of the menu on top of the stack.
    public int rowIndex;
    public int currentMenu;
    private int[] menuTitles;
    private int[][] menuCells;
    private int[] menuSizes;
    private int definingMenu;
    private int[] stackMenus;
    private int[] stackRows;
    private int depth;
    private int firstRow;

    // Loader role.
    public Image backdrop;

    // Score table role.
    public int numEntries;
    public int formatVersion;
    public int[] ranks;
    public String[] nicknames;
    public int[] scores;

    // Fighter role.
    public GameScreen opponent;
    public int stateId;
    public int moveId;
    public int bounce;
    public int health;
    public int maxHealth;
    public int stamina;
    public int specialMeter;
    public int charge;
    public int chargeCap;
    public int chargeDecayTicks;
    public int pillow;
    public int variant;
    public int quickDamage;
    public int strongDamage;
    public int specialDamage;
    public int queuedFollowUp;
    public int hitStreak;
    public boolean specialLanded;
    public int graceTicks;
    public int staminaPerHit;
    public int counterValue;
    public int counterPercent;
    public int counterChance;
    public int counterDelay;
    public int hitsBeforeGuard;
    public int[] queue;
    public int queueIndex;
    public int counterRepeats;
    public int guardHold;
    public boolean finished;
    public boolean recovering;
    public int breathlessTicks;
    public int regenTicks;
    public boolean jumpRequested;
    public boolean jumping;
    public int cooldown;
    public char[] model;
    public int thinkCountdown;
    public int planStepsLeft;
    // 0 the player, 1 the opponent.
    private int side;
    private int tick;
    private int slowTicks;
    // Per state: picture x, y, width, height in the sprite sheet, length in ticks, hit tick.
    private short[][] frames;
    private String dataName;
    private int queueLength;
    private boolean guardQuick;
    private boolean guardStrong;
    private boolean knockedDown;
    private int thinkTicks;
    private int counterWait;
    private int planCount;
    private int[][] plans;

    // Effects renderer: a pool of effects, each with its fighter (or x), kind, height and age.
    private static final int EFFECTS = 8;
    private static GameScreen[] effectOwner = new GameScreen[EFFECTS];
    private static int[] effectX = new int[EFFECTS];
    private static int[] effectKind = new int[EFFECTS];
    private static int[] effectOffset = new int[EFFECTS];
    private static int[] effectAge = new int[EFFECTS];

    /**
     * The queue holds 16 plan entries, and every plan must fit into it.
     */
    public GameScreen(int side) {
        this.side = side;
        this.queue = new int[16];
    }

    /**
     * The constructors differ only in how many booleans they take; the values themselves are
     * ignored.
     */
    public GameScreen(boolean loader) {
    }

    /**
     * The effect pool is static and shared, so a new renderer starts with every slot free.
     */
    public GameScreen(boolean renderer, boolean unused) {
        stopAllEffects();
    }

    // The menu object: 132 items and 22 menus, with the language menu on the stack.
    public GameScreen(boolean menu, boolean unused, boolean unused2) {
        this.items = new short[132 * 4];
        this.menuTitles = new int[22];
        this.menuCells = new int[22][28];
        this.menuSizes = new int[22];
        this.stackMenus = new int[8];
        this.stackRows = new int[8];
        pushMenu(0, 0, true);
    }

    public static Image getImage(int id) {
        return images[id];
    }

    // Fills slot id from its own resource, "/<id>.png"; the old image is released first.
    public static void reloadImage(int id) {
        loadImageNamed(id, String.valueOf(id));
    }

    public static Image loadImage(int id) {
        reloadImage(id);
        return images[id];
    }

    public static void loadImageNamed(int id, String name) {
        // The old image is dropped and the collector run before loading, so both images never need
        // memory at once. If loading fails, the slot stays null.
        images[id] = null;
        System.gc();
        try {
            images[id] = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
        }
    }

    // Frees what a screen loaded for itself: the splash pictures, the campaign and opponent pictures, the opponent's sprites.
    public static void unloadImages() {
        images[4] = null;
        images[5] = null;
        images[6] = null;
        images[69] = null;
        images[71] = null;
        images[9] = null;
    }

    // Frees the arena: backgrounds, details, pillars and the clock digits.
    public static void unloadLevelImages() {
        for (int i = 0; i < LEVEL_IMAGES.length; i++) {
            images[LEVEL_IMAGES[i]] = null;
        }
    }

    // Reads rows of whitespace-separated numbers, one row a line.
    public static short[][] loadShortTable(String path, int columns) {
        char[][] lines = loadTextLines(path);
        short[][] table = new short[lines.length][columns];
        for (int row = 0; row < lines.length; row++) {
            int[] values = numbers(lines[row]);
            // Missing columns stay 0 and extra numbers are ignored. Values are cut to short.
            for (int column = 0; column < values.length && column < columns; column++) {
                table[row][column] = (short) values[column];
            }
        }
        return table;
    }

    /**
     * Fills the glyph metrics of the three fonts from "/ft": one line per charset range of each
     * font, giving the width of every glyph. Glyphs sit side by side in their row of the font
     * image, so each offset is the sum of the widths before it.
     */
    public static void loadFontMetrics() {
        short[][] widths = loadShortTable("/ft", 256);
        int line = 0;
        GameCanvas.fontWidthSets = new byte[3][][];
        GameCanvas.fontOffsetSets = new short[3][][];
        for (int font = 0; font < 3; font++) {
            int rows = GameCanvas.fontCharsets[font].length;
            GameCanvas.fontWidthSets[font] = new byte[rows][];
            GameCanvas.fontOffsetSets[font] = new short[rows][];
            for (int row = 0; row < rows; row++, line++) {
                // A font range runs to the start of the next range, or to 256 for the last one.
                int end = row + 1 < rows ? GameCanvas.fontCharsets[font][row + 1] : 256;
                int count = end - GameCanvas.fontCharsets[font][row];
                byte[] w = new byte[count];
                short[] x = new short[count];
                for (int g = 0; g < count; g++) {
                    w[g] = (byte) widths[line][g];
                    // Offsets are running sums of the widths: widths 5, 3, 4 give offsets 0, 5, 8.
                    x[g] = (short) (g == 0 ? 0 : x[g - 1] + w[g - 1]);
                }
                GameCanvas.fontWidthSets[font][row] = w;
                GameCanvas.fontOffsetSets[font][row] = x;
            }
        }
    }

    // The resource of a language's text table.
    public static String textTablePath(int language, boolean unused) {
        return "/t" + language;
    }

    // One entry a line of a UTF-8 text resource.
    public static char[][] loadTextLines(String path) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = GameScreen.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (IOException e) {
        }
        // Only text ended by '\n' becomes a line, so anything after the last newline is dropped. A
        // '\r' stays in the line.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        char[][] lines = new char[count][];
        int start = 0;
        for (int line = 0; line < count; line++) {
            int end = start;
            while (text.charAt(end) != '\n') {
                end++;
            }
            lines[line] = new char[end - start];
            text.getChars(start, end, lines[line], 0);
            start = end + 1;
        }
        return lines;
    }

    public static String localeCode(byte language) {
        // A negative language falls back to the first locale.
        return LOCALES[language < 0 ? 0 : language];
    }

    // From the pause menu the fight music comes back on resume, so nothing starts here.
    public static void setMusicEnabled(boolean on, boolean unused, boolean fromPause) {
        musicEnabled = on;
        if (!on) {
            stopMusic();
        } else if (!fromPause) {
            playMusic(0);
        }
    }

    // Prepares the player of theme or jingle id ("/<id>.mid") as the current music.
    public static synchronized void loadMusic(int id) {
        // The same id with a live player is kept as it is. closeMusic clears the id, so after
        // stopMusic the next call loads a fresh player.
        if (!musicEnabled || (musicId == id && music != null)) {
            return;
        }
        closeMusic();
        music = createPlayer(id);
        musicId = id;
    }

    /**
     * Ids 0 to 7 are the music: 0 the menu theme, 1 before a fight, 2 to 5 the fight themes (all
     * looping), 6 and 7 the defeat and victory jingles. Ids from 18 are cues played over it.
     */
    public static synchronized void playMusic(int id) {
        if (!musicEnabled) {
            return;
        }
        try {
            // A cue replaces the previous cue but leaves the music playing.
            if (id >= 18) {
                if (cue != null) {
                    cue.close();
                }
                cue = createPlayer(id);
                if (cue != null) {
                    cue.start();
                }
                return;
            }
            loadMusic(id);
            if (music != null) {
                // A loop count of -1 makes the player loop without end. The jingles play once.
                music.setLoopCount(id < 6 ? -1 : 1);
                music.start();
            }
        } catch (Exception e) {
        }
    }

    // Starts the looping music id again, after a return from the background or the pause menu.
    public static void restartMusic(int id) {
        // Stopping first forces loadMusic to build a new player, so the theme starts again from
        // the beginning.
        stopMusic();
        playMusic(id);
    }

    public static synchronized void stopMusic() {
        closeMusic();
        if (cue != null) {
            cue.close();
            cue = null;
        }
    }

    // The fight themes take turns.
    public static int pickMusic(int current) {
        // The fight themes run 2, 3, 4, 5 and then back to 2.
        return current >= 5 ? 2 : current + 1;
    }

    private static void closeMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
        musicId = -1;
    }

    private static Player createPlayer(int id) {
        try {
            Player player = Manager.createPlayer(GameScreen.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
            // Prefetching makes start quick. Any failure gives null, which the callers check.
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    // The player's special move.
    public static boolean isSpecialMove(int state) {
        return state == 10;
    }

    // The player's quick swings (2 key) and their follow-ups.
    public static boolean isPlayerQuickSwing(int state) {
        return state >= 1 && state <= 4;
    }

    // The player's strong swings (6 key) and their follow-ups.
    public static boolean isPlayerStrongSwing(int state) {
        return state >= 5 && state <= 8;
    }

    // The opponent's quick swings.
    public static boolean isOpponentQuickSwing(int state) {
        return state >= 31 && state <= 33;
    }

    // The opponent's strong swings.
    public static boolean isOpponentStrongSwing(int state) {
        return state >= 34 && state <= 37;
    }

    // The opponent's heavy moves; from 39 on the guard does not stop them.
    public static boolean isOpponentHeavyMove(int state) {
        return state >= 38 && state <= 43;
    }

    // Heavy moves that a hit does not interrupt: the opponent keeps its stamina.
    public static boolean isUninterruptibleMove(int state) {
        return state >= 39 && state <= 43;
    }

    public static boolean isIdle(GameScreen fighter) {
        return fighter.stateId == 0;
    }

    // The last part of a first swing, from its hit on: a swing key now queues the follow-up.
    public static boolean inFollowUpWindow(GameScreen fighter) {
        int state = fighter.stateId;
        // States 1, 3, 5 and 7 are the first swings. The window opens on their hit tick.
        return (state == 1 || state == 3 || state == 5 || state == 7) && fighter.tick >= fighter.frame()[5];
    }

    // Starts (re)building menu: its title, -1 for none, and an empty item list.
    public void beginMenu(int menu, int title) {
        this.menuTitles[menu] = title;
        this.menuSizes[menu] = 0;
        this.definingMenu = menu;
    }

    public void addItem(int item) {
        this.menuCells[this.definingMenu][this.menuSizes[this.definingMenu]++] = item;
    }

    // Link is the menu to open, -2 to go back, -1 none; command is what handleMenuKey returns.
    public void defineItem(int item, int text, int link, int command, int locked) {
        this.items[item * 4] = (short) text;
        this.items[item * 4 + 1] = (short) link;
        this.items[item * 4 + 2] = (short) command;
        this.items[item * 4 + 3] = (short) locked;
    }

    public void defineItem(int item, int text, int link, int command) {
        defineItem(item, text, link, command, 0);
    }

    public void defineItem(int item, int text, int link) {
        defineItem(item, text, link, -1, 0);
    }

    public void setItemLocked(int item, int locked) {
        this.items[item * 4 + 3] = (short) locked;
    }

    public void setItemText(int item, int text) {
        this.items[item * 4] = (short) text;
    }

    public int itemAt(int menu, int row) {
        return this.menuCells[menu][row];
    }

    // Opens menu at row over the current one, or as the only one when root is set.
    public void pushMenu(int menu, int row, boolean root) {
        if (root) {
            // A root push throws away the whole stack. The stack holds at most 8 menus.
            this.depth = 0;
        }
        this.stackMenus[this.depth] = menu;
        this.stackRows[this.depth] = row;
        this.depth++;
        showTop();
    }

    public void popMenu() {
        // The bottom menu is never popped.
        if (this.depth > 1) {
            this.depth--;
            showTop();
        }
    }

    private void showTop() {
        this.currentMenu = this.stackMenus[this.depth - 1];
        this.rowIndex = this.stackRows[this.depth - 1];
        // Each newly shown menu starts scrolled to its top.
        this.firstRow = 0;
    }

    public void openMenu(int menu) {
        pushMenu(menu, 0, false);
    }

    public void selectRow(int row) {
        int last = this.menuSizes[this.currentMenu] - 1;
        this.rowIndex = row < 0 ? 0 : row > last ? last : row;
        // The row is stored in the stack, so coming back to this menu with popMenu restores it.
        this.stackRows[this.depth - 1] = this.rowIndex;
    }

    /**
     * One frame of input for the top menu. Up and down move, wrapping round and repeating while
     * held; fire or the left soft key picks the row. A locked item does nothing; otherwise its link
     * opens or closes a menu and its command comes back, or -1 when nothing was picked.
     */
    public int handleMenuKey(int key, int heldFrames) {
        int size = this.menuSizes[this.currentMenu];
        // A key acts on its first frame. While it is held, it repeats on frames 6, 8, 10 and so
        // on.
        boolean step = heldFrames == 1 || (heldFrames > 4 && (heldFrames & 1) == 0);
        // 50, 56 and 53 are the key codes of the 2, 8 and 5 keys.
        if (key == 50 && step) {
            selectRow(this.rowIndex == 0 ? size - 1 : this.rowIndex - 1);
        } else if (key == 56 && step) {
            selectRow(this.rowIndex == size - 1 ? 0 : this.rowIndex + 1);
        } else if ((key == 53 || key == GameCanvas.keyLeftSoft) && heldFrames == 1) {
            int item = itemAt(this.currentMenu, this.rowIndex) * 4;
            // A locked item returns -1 before its link is followed, so it neither opens a menu nor
            // sends its command.
            if (this.items[item + 3] == 1) {
                return -1;
            }
            if (this.items[item + 1] >= 0) {
                pushMenu(this.items[item + 1], 0, false);
            } else if (this.items[item + 1] == -2) {
                popMenu();
            }
            return this.items[item + 2];
        }
        return -1;
    }

    /**
     * The whole menu screen: background, the title band when the menu has a title, and the rows
     * from y, centred when x is -1 and otherwise right-aligned at x. The bottom lines stay free for
     * the soft keys and the callers' texts.
     */
    public void drawMenu(Graphics g, int y, int x) {
        GameCanvas.fillScreen(g, 10539263);
        g.setColor(14216447);
        Engine.drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, GameCanvas.instance.frameTicks);
        int title = this.menuTitles[this.currentMenu];
        if (title != -1) {
            GameCanvas.instance.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 2);
            GameCanvas.drawTextLine(g, Engine.getText(title), GameCanvas.centerX, 16, 17);
        }
        GameCanvas.setFont(0, 2);
        // The anchors 17 and 24 are the values of Graphics HCENTER|TOP and RIGHT|TOP.
        drawRows(g, x == -1 ? GameCanvas.centerX : x, y, GameCanvas.screenHeight - 2 * GameCanvas.charHeight - y, x == -1 ? 17 : 24);
    }

    // Only the rows, centred on x, in a window height pixels high.
    public void drawCellRow(Graphics g, int x, int y, int height, boolean title) {
        drawRows(g, x, y, height, 17);
    }

    // The top menu as a panel over the fight, its title first.
    public void drawPause(Graphics g, int x, int y) {
        GameCanvas.setFont(0, 2);
        int size = this.menuSizes[this.currentMenu];
        int width = GameCanvas.screenWidth * 3 / 4;
        // One line for the title plus one per row. With 4 rows and 12-pixel lines, the panel is 60
        // pixels high.
        int height = (size + 1) * GameCanvas.charHeight;
        Engine.drawBoxOutline(g, x - width / 2, y, width, height, 0);
        Engine.drawPanel(g, x - width / 2, y, width, height, width >> 1, GameCanvas.instance.frameTicks);
        GameCanvas.drawTextLine(g, Engine.getText(this.menuTitles[this.currentMenu]), x, y, 17);
        drawRows(g, x, y + GameCanvas.charHeight, size * GameCanvas.charHeight, 17);
    }

    // The current row is drawn in the highlight colour and locked rows in grey.
    private void drawRows(Graphics g, int x, int y, int height, int anchor) {
        int size = this.menuSizes[this.currentMenu];
        int visible = height / GameCanvas.charHeight;
        // The window scrolls just enough to keep the current row in view. With 5 visible rows and
        // row 7 selected, the first row shown becomes 3.
        if (this.rowIndex < this.firstRow) {
            this.firstRow = this.rowIndex;
        } else if (this.rowIndex >= this.firstRow + visible) {
            this.firstRow = this.rowIndex - visible + 1;
        }
        for (int row = this.firstRow; row < size && row < this.firstRow + visible; row++) {
            int item = this.menuCells[this.currentMenu][row] * 4;
            GameCanvas.setFont(0, row == this.rowIndex ? 8 : this.items[item + 3] == 1 ? 4 : 2);
            GameCanvas.drawTextLine(g, Engine.getText(this.items[item]), x, y + (row - this.firstRow) * GameCanvas.charHeight, anchor);
        }
        if (size > visible) {
            Engine.drawBlinkArrows(g, GameCanvas.centerX, y, visible * GameCanvas.charHeight, GameCanvas.instance.frameTicks, this.firstRow > 0, this.firstRow + visible < size);
        }
    }

    // Prepares a new round: full health and stamina, standing, no plan, no queued attack.
    public void reset() {
        this.health = this.maxHealth;
        this.stamina = 100;
        this.charge = 0;
        this.queuedFollowUp = 0;
        this.hitStreak = 0;
        this.recovering = false;
        this.breathlessTicks = 0;
        // Stamina regains start at the 6-tick period, and charge decay at 12 ticks.
        this.regenTicks = 6;
        this.specialLanded = false;
        this.graceTicks = 0;
        this.counterRepeats = 0;
        this.counterDelay = 0;
        this.queueLength = 0;
        this.queueIndex = 0;
        this.guardQuick = false;
        this.guardStrong = false;
        this.knockedDown = false;
        this.thinkCountdown = this.thinkTicks;
        this.chargeDecayTicks = 12;
        setState(0);
    }

    /**
     * Enters state s and restarts its animation. A swing of the player counts as a shot for the
     * accuracy of the results screen.
     */
    public void setState(int state) {
        this.stateId = state;
        // Every state change restarts the animation at tick 0.
        this.moveId = state;
        this.tick = 0;
        if (this.side == 0) {
            GameCanvas canvas = GameCanvas.instance;
            if (isPlayerQuickSwing(state)) {
                canvas.quickSwings++;
            } else if (isPlayerStrongSwing(state)) {
                canvas.strongSwings++;
            } else if (isSpecialMove(state)) {
                canvas.specialSwings++;
            }
        }
    }

    /**
     * Advances one tick, or one tick in numEntries while time runs slow, and says what happened:
     * 1 the animation ended, 2 its hit frame, 3 the player ran out of stamina, 4 the guard was let
     * go, 5 this fighter is beaten, 6 the opponent may choose its next plan; 0 otherwise.
     */
    public int updateFrame() {
        // numEntries acts here as the slow-motion factor: with 3, only every third call advances
        // the fighter and the other calls report 0. A value of 0 or 1 means full speed.
        if (this.numEntries > 1 && ++this.slowTicks % this.numEntries != 0) {
            return 0;
        }
        // A knock-down asked for by knockDown takes effect here, at the start of the next tick.
        // Any hit reaction the caller set in the meantime is therefore overwritten by the down
        // state, 25 for the player and 67 for the opponent.
        if (this.knockedDown) {
            this.knockedDown = false;
            setState(this.side == 0 ? 25 : 67);
        }
        short[] frame = frame();
        this.tick++;
        if (this.counterDelay > 0) {
            this.counterDelay--;
        }
        if (this.graceTicks > 0) {
            this.graceTicks--;
        }
        GameCanvas canvas = GameCanvas.instance;
        // Only the player's tick updates the shared sign, so it is worked out once per frame. 1
        // means the opponent leads in charge.
        if (this.side == 0) {
            chargeLeadSign = this.opponent.charge > this.charge ? 1 : this.opponent.charge < this.charge ? -1 : 0;
        }
        // While down, the fighter waits out the full length of the down animation. It is then
        // beaten if health is gone or the mode is 5. Otherwise it gets up with full stamina and 24
        // ticks of grace.
        if (isKnockedDown()) {
            if (this.tick < frame[4]) {
                return 0;
            }
            if (canvas.gameMode == 5 || this.health <= 0) {
                return 5;
            }
            this.stamina = 100;
            this.graceTicks = 24;
            return 1;
        }
        // A fighter with no health left is only knocked down in modes other than 1, and only while
        // the screen state is 60.
        if (this.health <= 0 && canvas.gameMode != 1 && canvas.screenState == 60) {
            knockDown(4);
            return 0;
        }
        if (this.side == 0) {
            if (this.stamina <= 0 && this.stateId != 22) {
                return 3;
            }
            // The guard is rearmed to 1 on every tick of state 14. A negative guardHold seen here
            // therefore means the guard was let go since the last tick.
            if (this.stateId == 14) {
                if (this.guardHold < 0) {
                    return 4;
                }
                this.guardHold = 1;
            }
        }
        // The hit tick wins over the end of the animation on the same tick. It is not reported
        // while the opponent is down, so a down fighter cannot be hit again.
        if (this.tick == frame[5] && !this.opponent.isKnockedDown()) {
            return 2;
        }
        // A length of 0 loops forever and never reports an end.
        if (frame[4] > 0 && this.tick >= frame[4]) {
            return 1;
        }
        // An idle opponent regains 1 stamina every 6 ticks, up to 100, and asks for a new plan
        // every thinkTicks ticks.
        if (this.side == 1 && this.stateId == 0) {
            if (--this.regenTicks <= 0) {
                this.regenTicks = 6;
                if (this.stamina < 100) {
                    this.stamina++;
                }
            }
            if (--this.thinkCountdown <= 0) {
                this.thinkCountdown = this.thinkTicks;
                return 6;
            }
        }
        return 0;
    }

    // The current frame's picture, standing on the floor; the player faces right, the opponent left.
    public void draw(Graphics g) {
        int x = GameCanvas.centerX + (this.side == 0 ? -42 : 42);
        GameCanvas.drawSprite(g, images[8 + this.side], x, GameCanvas.screenHeight - 30, frame(), this.side == 0 ? 36 : 40);
    }

    /**
     * Kind 4, the only one used, knocks the fighter down on its next tick, after the hit reaction
     * the caller may still set this frame; it gets up again unless beaten.
     */
    public void knockDown(int kind) {
        // The kind is not read.
        this.knockedDown = true;
    }

    // true releases this fighter's sprite sheet, false loads the one of its level data.
    public void resetSprites(boolean release) {
        // Slot 8 holds the player's sheet and slot 9 the opponent's. Reloading needs dataName,
        // which loadAnimations sets, so that must run first.
        images[8 + this.side] = null;
        if (!release) {
            loadImageNamed(8 + this.side, this.dataName);
        }
    }

    // Keys may act in the stances and in the last part of a first swing, where they queue a follow-up.
    public boolean isControllable() {
        return this.stateId == 0 || this.stateId == 14 || this.stateId == 15 || this.stateId == 22 || inFollowUpWindow(this);
    }

    // Whether the player's swing move hits: not while blocking, down, or guarding against that swing.
    public boolean takesHit(int move) {
        // A guard that matches the swing absorbs exactly one swing, and that swing clears both
        // guards.
        if ((isPlayerQuickSwing(move) && this.guardQuick) || (isPlayerStrongSwing(move) && this.guardStrong)) {
            this.guardQuick = false;
            this.guardStrong = false;
            return false;
        }
        return this.stateId != 54 && this.stateId != 55 && !isKnockedDown();
    }

    // Whether a swing that did not hit is blocked rather than missed.
    public boolean canBlock() {
        return !isKnockedDown();
    }

    public void choosePlan() {
        loadPlan(Engine.randomBelow(this.planCount));
    }

    // Survival: two plans back to back.
    public void chooseTwoPlans() {
        choosePlan();
        int length = this.queueLength;
        int[] plan = this.plans[Engine.randomBelow(this.planCount)];
        // The second plan is cut off where the 16-entry queue is full.
        for (int i = 0; i < plan.length && length < this.queue.length; i++) {
            this.queue[length++] = plan[i];
        }
        this.queueLength = length;
    }

    /**
     * The next state of the plan, 0 when it is done. Entry 18 is a counter: the quick swing,
     * counterRepeats times in a row.
     */
    public int nextPlanState() {
        int state = 0;
        if (this.queueIndex < this.queueLength) {
            state = this.queue[this.queueIndex];
            // A counter entry is replayed by stepping queueIndex back. With counterRepeats 3 it
            // yields state 31 three times in a row. With 0 or less it still yields it once.
            if (state == 18) {
                state = 31;
                this.counterDelay = this.counterWait;
                if (--this.counterRepeats > 0) {
                    this.queueIndex--;
                }
            }
            this.queueIndex++;
        }
        // planStepsLeft counts only whole entries, so a counter still being repeated counts as
        // one.
        this.planStepsLeft = this.queueLength - this.queueIndex;
        return state;
    }

    public boolean isQueueEmpty() {
        return this.queueIndex >= this.queueLength;
    }

    // Hit: the plan is dropped.
    public void dropPlan() {
        this.queueIndex = this.queueLength;
        this.counterRepeats = 0;
    }

    // The player keeps using swing type 1 (the 2 key) or 0 (the 6 key): guard against the next one.
    public void guardAgainst(int swingType) {
        if (swingType == 1) {
            this.guardQuick = true;
        } else {
            this.guardStrong = true;
        }
    }

    // Training: the opponent's scripted sequence n is its profile's plan n.
    public void startScriptedPlan(int script) {
        loadPlan(script);
        this.planStepsLeft = this.queueLength;
    }

    // Training: after the player's hit the opponent waits this many ticks.
    public void delayNextPlan(int ticks) {
        this.thinkCountdown = ticks;
    }

    /**
     * Reads an opponent profile: its model letter, then variant, health, the charge cap of score
     * mode, the damage of its three swing types, the stamina a hit costs it, its counter chance,
     * delay, percentage and value, the hits before it guards, its thinking ticks; then one plan
     * of states a line.
     */
    public void loadProfile(String path) {
        char[][] lines = loadTextLines(path);
        this.model = lines[0];
        // The second line must hold at least 13 numbers. Every line after it is one plan.
        int[] n = numbers(lines[1]);
        this.variant = n[0];
        this.maxHealth = n[1];
        this.chargeCap = n[2];
        this.quickDamage = n[3];
        this.strongDamage = n[4];
        this.specialDamage = n[5];
        this.staminaPerHit = n[6];
        this.counterChance = n[7];
        this.counterWait = n[8];
        this.counterPercent = n[9];
        this.counterValue = n[10];
        this.hitsBeforeGuard = n[11];
        this.thinkTicks = n[12];
        // Every line after the second is one plan.
        this.planCount = lines.length - 2;
        this.plans = new int[this.planCount][];
        for (int i = 0; i < this.planCount; i++) {
            this.plans[i] = numbers(lines[2 + i]);
        }
    }

    /**
     * Reads a fighter's animations into fighter: one line a state, giving the state, its picture in
     * the sprite sheet (x, y, width, height), its length in ticks (0 loops) and its hit tick. The
     * player's file starts with its health, swing damages and charge cap.
     */
    public void loadAnimations(String path, GameScreen fighter) {
        short[][] rows = loadShortTable(path, 7);
        int first = 0;
        if (fighter.side == 0) {
            fighter.maxHealth = rows[0][0];
            fighter.quickDamage = rows[0][1];
            fighter.strongDamage = rows[0][2];
            fighter.specialDamage = rows[0][3];
            fighter.chargeCap = rows[0][4];
            first = 1;
        }
        // States are numbered from 0 to 67. A state with no line falls back to state 0's animation
        // in frame().
        fighter.frames = new short[68][];
        for (int i = first; i < rows.length; i++) {
            fighter.frames[rows[i][0]] = new short[] {rows[i][1], rows[i][2], rows[i][3], rows[i][4], rows[i][5], rows[i][6]};
        }
        // The resource path minus its leading slash is used to name the sprite sheet.
        fighter.dataName = path.substring(1);
    }

    private short[] frame() {
        short[] frame = this.frames[this.stateId];
        return frame != null ? frame : this.frames[0];
    }

    private boolean isKnockedDown() {
        return this.stateId == 25 || this.stateId == 67;
    }

    private void loadPlan(int index) {
        // The plan must fit the 16-entry queue, or arraycopy throws. Loading a plan also clears
        // the hit streak.
        int[] plan = this.plans[index];
        System.arraycopy(plan, 0, this.queue, 0, plan.length);
        this.queueLength = plan.length;
        this.queueIndex = 0;
        this.hitStreak = 0;
    }

    private static int[] numbers(char[] line) {
        int[] values = new int[line.length];
        int count = 0;
        int value = 0;
        boolean digits = false;
        // The extra pass with i equal to the length reads as a space, so a number ending the line
        // is kept. Only digits count: "12 7x3" gives {12, 7, 3}. A minus sign is skipped, so
        // negative values cannot be read.
        for (int i = 0; i <= line.length; i++) {
            char c = i < line.length ? line[i] : ' ';
            if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                digits = true;
            } else if (digits) {
                values[count++] = value;
                value = 0;
                digits = false;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Starts an effect of kind, offset pixels above the fighter's chest, that follows it; the
     * handle frees it early. Kinds pick the colour; every effect fades after 12 frames.
     */
    public int startEffect(GameScreen fighter, int kind, int offset) {
        // The slot taken is the one with the greatest age, lowest index on ties. Finished effects
        // keep ageing past 12, so they are reused before live ones; when all are live, the oldest
        // live effect is replaced.
        int slot = 0;
        for (int i = 1; i < EFFECTS; i++) {
            if (effectAge[i] > effectAge[slot]) {
                slot = i;
            }
        }
        effectOwner[slot] = fighter;
        effectKind[slot] = kind;
        effectOffset[slot] = offset;
        effectAge[slot] = 0;
        return slot;
    }

    // The same, as a burst that stays where it started.
    public void startFixedEffect(GameScreen fighter, int kind, int offset) {
        int slot = startEffect(fighter, kind, offset);
        effectX[slot] = effectX(fighter);
        effectOwner[slot] = null;
    }

    // One frame of every effect; slowed down with the game.
    public void updateEffects(int speed) {
        // speed must not be 0. With speed 2, effects age one step every other call. The count uses
        // this renderer's own tick.
        if (++this.tick % speed == 0) {
            for (int i = 0; i < EFFECTS; i++) {
                effectAge[i]++;
            }
        }
    }

    public void drawEffects(Graphics g) {
        for (int i = 0; i < EFFECTS; i++) {
            // An age of 12 or more means the effect is finished. stopEffect frees a slot by
            // setting its age to 12.
            if (effectAge[i] < 12) {
                // Only the low two bits of kind choose the palette, and the colour steps through
                // it as the effect ages. The burst grows by a pixel each frame, from radius 6.
                int[] colours = Engine.palettes[effectKind[i] & 3];
                g.setColor(colours[effectAge[i] % colours.length]);
                int x = effectOwner[i] != null ? effectX(effectOwner[i]) : effectX[i];
                Engine.drawStarBurst(g, x, GameCanvas.screenHeight - 70 - effectOffset[i], 6 + effectAge[i], effectAge[i] * 24);
            }
        }
        GameCanvas.setFullClip(g);
    }

    public void stopAllEffects() {
        for (int i = 0; i < EFFECTS; i++) {
            stopEffect(i);
        }
    }

    public static void stopEffect(int handle) {
        effectAge[handle] = 12;
    }

    private static int effectX(GameScreen fighter) {
        return GameCanvas.centerX + (fighter.side == 0 ? -30 : 30);
    }
}
