/*
 * Runs the game on a full-screen MIDP Canvas. Each frame, update() advances a screen-state machine
 * and paint() draws whichever state is current. Key events only record the latest key, and
 * update() turns it into a mapped code and a held-frame count. State changes are deferred:
 * changeState stores nextScreenState, and the next update() applies it, unless a caller also
 * assigns screenState to apply it at once. The same object settles combat between fighterHuman and
 * fighterOpponent in state 60. It loads and writes the "PF_STATUS" record store and provides the
 * static font, text-wrapping and sprite drawing helpers that Engine reaches through the static
 * instance.
 */
package com.ixtatec;

import com.ixtatec.pillowfight.Pillowfight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends Canvas {
    /**
     * The three key codes that must follow a '#' press, in this order, before one debug key is
     * accepted. cheatStep counts how far the sequence has got.
     */
    public static final int[] cheatSequence;
    /**
     * Message table for the current language, filled by loadTextTable and indexed by message id
     * throughout paint and update.
     */
    public static char[][] textLines;
    /**
     * Unlock bit set. It is saved as eight bytes with the lowest byte first, and hasFlag needs
     * every bit of a mask to be set.
     */
    public static long unlockFlags;
    /**
     * Key code that update compares with the mapped key for the left soft key. keyRightSoft plays
     * the same role for the right one.
     */
    public static int keyLeftSoft;
    public static boolean spareFlag = false;
    public static GameCanvas instance;
    /**
     * Per-font glyph width tables. setFont copies the entry for fontIndex into glyphWidths, and
     * fontOffsetSets into glyphOffsets, the same way.
     */
    public static byte[][][] fontWidthSets;
    public static short[][][] fontOffsetSets;
    /**
     * Glyph widths of the current font, indexed [row][column]. Drawing and measuring add 1 pixel
     * of spacing after each glyph.
     */
    public static byte[][] glyphWidths;
    public static Image fontImage;
    /**
     * Sprite frames loaded from "/co". drawSprite reads each as {source x, source y, width,
     * height}.
     */
    public static short[][] spriteData;
    /**
     * Style bits per wrapped line, written by layoutText. 1 selects font 0, 2 selects font 1, 4
     * selects colour 8, 8 selects colour 2, 16 aligns left, 32 aligns right and 64 centres.
     * lineFontOf, lineColorOf and lineAnchorOf decode them.
     */
    public static byte[] lineFlags;
    public static int keyRightSoft;
    public static short[][] glyphOffsets;
    public static char[] titleText;
    /**
     * Award notices still waiting to be shown, one bit each in the low 27 bits. State 18 shows and
     * clears the lowest set bit first.
     */
    public static long awardNotices;
    public static boolean demoMode;
    /**
     * First character of each glyph row in the current font strip. fontIndexOf picks the row, and
     * glyphIndexFor subtracts that row's first character to get the column.
     */
    public static char[] fontCharset;
    /**
     * Lines produced by layoutText for the scrolling text screen, up to 120 of them, each paired
     * with a lineFlags entry.
     */
    public static char[][] wrappedLines;
    public static int[] dmgBase;
    public static char[][] fontCharsets;
    public static int[] costTable;
    public static int[] scoreMult;
    public static int loadStep;
    /**
     * Five high-score rows stored as pairs: an even slot holds a name offset added to message 367,
     * and the odd slot after it holds the score.
     */
    public static int[] highScoreTable;
    /**
     * When true, update leaves the negative key codes unmapped, and '5' no longer counts as the
     * left soft key.
     */
    public static boolean rawKeyCodes;
    public static boolean wasHidden;
    /**
     * Set by paint in state 0 from the canvas size. Every layout position derives from it and
     * screenHeight.
     */
    public static int screenWidth;
    public static int centerX;
    public static int farRightX;
    public static int textRightX;
    public static boolean languageSet;
    public static int margin;
    public static int screenHeight;
    public static int centerY;
    /**
     * Frames left in the current round. startRound sets 1080, or 540 in mode 6, and state 60
     * counts it down.
     */
    public static int roundTimer;
    /**
     * Zero for a match's first round. State 7 increments it before each following round, and
     * startRound shows the intro text only when it is zero.
     */
    public static int roundIndex;
    public static int selectedTeam;
    public static int scrollColor;
    public static int scrollFont;
    public static int charHeight;
    public static int charSpacing;
    public static int glyphHeight;
    public static int fontIndex;
    public static int pendingLevel;
    public static int levelKind;
    /**
     * Points won in the match. endRound adds 1 per human point and 16 per opponent point, so the
     * low nibble counts the human and the next nibble counts the opponent.
     */
    public static int roundTally;
    /**
     * -1 while the match is open, 0 when the human won it and 1 when the opponent did.
     */
    public static int matchResult;
    /**
     * Winner of the last round: 0 for the human, 1 for the opponent.
     */
    public static int roundWinner;
    public static int scrollX;
    public static int menuMusic;
    public static int lastChosenRow;
    /**
     * Loading bar position: barProgress finished steps out of barTotal. paint multiplies them by
     * the per-step width.
     */
    public static int barProgress;
    public static int barTotal;
    /**
     * Number of filled entries in wrappedLines. textVisibleLines is how many fit on screen, and
     * textScroll is the index of the first line shown.
     */
    public static int textLineCount;
    public static int textScroll;
    public static int textVisibleLines;
    public static boolean resultShown;
    public static int hintsUsed;
    /**
     * Nine characters: "fps : " followed by up to four digits that paint writes from index 5 when
     * showFps is set.
     */
    private char[] fpsBuffer;
    /**
     * True between keyPressed and keyReleased. While it is false, update treats the key as -1000,
     * meaning no key.
     */
    private boolean keyHeld;
    private int lastKeyCode;
    private int currentKey;
    public int blockCount;
    public int fadeLevel;
    public int effectHandle;
    public int tierStartScore;
    public int campaignScore;
    public int spareScore;
    public int campaignRetries;
    public int sessionScore;
    public int matchScore;
    public int matchesWon;
    public int sessionRetries;
    public int spareTotal;
    public int campaignStreak;
    public int quickMatchStreak;
    public int spareStreak;
    public int unlockedLevels;
    public int progressCounter;
    public int statQ;
    public int statR;
    public int campaignQuickSwings;
    public int campaignQuickHits;
    public int campaignStrongSwings;
    public int campaignStrongHits;
    public int campaignSpecialSwings;
    public int campaignSpecialHits;
    public int statZ;
    public Pillowfight midlet;
    public GameScreen menu;
    public byte campaignWins;
    public char[] teamLetters;
    /**
     * Three paragraphs of wrapped lines, up to 32 each. layoutWrapped replaces the inner arrays
     * with segments sized to each line.
     */
    public char[][][] wrapBuf;
    /**
     * Both fighters. drawScene draws them in the order chosen by GameScreen.drawOrder.
     */
    public GameScreen[] fighters;
    public String catalogUrl;
    /**
     * Staging buffer of 500 bytes for the saved record, shared by saveProgress and the loader in
     * state 20.
     */
    public byte[] saveBuffer;
    public byte campaignLosses;
    /**
     * Line count per wrapBuf paragraph, set by layoutWrapped and read by drawLines and the text
     * screens.
     */
    public int[] lineCounts;
    public GameScreen fighterOpponent;
    public byte lossesInRow;
    public int[] lineLimits;
    public GameScreen fighterHuman;
    public boolean roundEnded;
    /**
     * State painted and updated this frame. nextScreenState is copied into it at the start of each
     * update.
     */
    public int screenState;
    public byte tierLosses;
    public char[] nameBuf;
    public boolean showFps;
    public GameScreen loader;
    public int nextScreenState;
    public byte tierStartWins;
    public boolean knockOutKeys;
    /**
     * Sub-step counter whose meaning depends on the state: countdown frames on the first menu, the
     * splash image index, loading steps in state 21, or the round-intro stage.
     */
    public int stateTimer;
    public byte tierStartLosses;
    public boolean meterKeys;
    public boolean godMode;
    public int spareValue;
    public int gameMode;
    public boolean spareToggle;
    public int lastState;
    public boolean untouchedRound;
    public int savedTimer;
    public boolean quickWin;
    /**
     * Frames since the last state change. update increments it once at its end, and changeState
     * resets it to zero.
     */
    public int frameTicks;
    public boolean countdownPaused;
    /**
     * Animation speed factor copied into both fighters' numEntries. speedCountdown is how many
     * frames it holds before updateSlowMotion relaxes it.
     */
    public int speedScale;
    public int speedCountdown;
    /**
     * Frames the current key has been down. It is 1 on the first frame of a press, which is how
     * one-shot actions are told apart from held keys.
     */
    public int heldKeyFrames;
    public boolean actionPending;
    public boolean spareSwitch;
    public boolean hitTakenInCombo;
    /**
     * Set once a save hits a full store. saveProgress then does nothing for the rest of the
     * session, and state 20 shows the message screen 122.
     */
    public boolean saveFailed;
    public int cheatStep;
    /**
     * Frames left of the special-move slow motion. While it is positive, the round clock and
     * survival time stand still and drawScene uses the slow-motion backdrop.
     */
    public int slowMotionTicks;
    public int nameBufSize;
    public int pendingScreen;
    public int spareLeft;
    public int spareTop;
    public int spareRight;
    public int spareBottom;
    public int unsentCampaignScore;
    public int unsentSurvivalScore;
    public int unsentLevel;
    public int quickSwings;
    public int quickHits;
    public int strongSwings;
    public int strongHits;
    public int specialSwings;
    public int specialHits;
    public int healthLeftSum;
    public int timeLeftSum;
    public int healthLeftCount;
    public int rival1Wins;
    public int rival2Wins;
    public int rival3Wins;
    public int rival4Wins;
    public int rival5Wins;
    public int spareTicks;
    public int opponentsBeaten;
    public int opponentPoints;
    public int survivalTicks;
    public int opponentTicks;
    public int spareCounter;
    /**
     * Fighter state the human is switched to at the end of the current frame, applied only when
     * actionPending is set. Later branches overwrite earlier ones.
     */
    public int pendingAction;
    public int nextState;
    public int previousScreen;
    public int playerLevel;
    public int sequenceStep;
    public int progressRate;
    public boolean meterFullShown;
    public int moveDelay;
    public int resumeLevel;
    public int challengeScore;
    public int choiceCount;
    public int bestBlockCount;
    public int campaignBlocks;
    public int bestWinStreak;
    public int awardBonus;
    public boolean firstRoundPerfect;
    public boolean perfectRun;
    public int perfectCount;
    public int campaignKoStreak;
    public int quickMatchKoStreak;
    public int comboCount;
    public int streak;
    public int selectedSlot;

    static {
        // Soft keys are matched against these raw codes. Every other key goes through the digit
        // mapping in update.
        keyLeftSoft = -6;
        keyRightSoft = -7;
        cheatSequence = new int[] { 50, 48, 48 };
        rawKeyCodes = false;
        wasHidden = false;
        charHeight = 14;
        charSpacing = 16;
        fontImage = null;
        glyphOffsets = null;
        glyphWidths = null;
        fontCharset = null;
        glyphHeight = 0;
        fontIndex = 0;
        // Per font, the first character of each row in its glyph strip. Font 2 has a single row
        // starting at '!'.
        fontCharsets = new char[][] { { '!', 'F', 'l', '\u00cd' }, { '!', 'F', 'l', '\u00cd' }, { '!' } };
        pendingLevel = -1;
        levelKind = -1;
        roundTally = 0;
        matchResult = -1;
        roundWinner = -1;
        // Per-pillow tables indexed by fighterHuman.pillow. dmgBase changes quick and strong
        // damage by (v - 2) * 2. costTable raises stamina costs and the damage the human takes by
        // (5 - v) * 2. scoreMult changes special damage and meter gain by (v - 2) * 5. For
        // example, pillow 3 gives +6 damage, +8 cost and -5 meter.
        dmgBase = new int[] { 2, 3, 1, 5, 4 };
        costTable = new int[] { 5, 2, 2, 1, 3 };
        scoreMult = new int[] { 2, 4, 5, 1, 4 };
        menuMusic = 2;
        languageSet = false;
        lastChosenRow = -1;
    }

    /**
     * Releasing any key ends the hold, so the next update reads no key and restarts the held-frame
     * count.
     */
    public final void keyReleased(int key) {
        this.keyHeld = false;
        this.heldKeyFrames = 0;
    }

    /**
     * Sets up one round: it restarts the music, resets the clock, fades in from level 5 at normal
     * speed, and then either shows the pre-match text and waits for a key in state 110 or goes
     * straight to the intro state 6.
     */
    private void startRound() {
        GameScreen.playMusic(22);
        GameScreen.stopMusic();
        GameScreen.playMusic(menuMusic);
        // The clock counts frames, and mode 6 rounds get half the time.
        roundTimer = (this.gameMode == 6 ? 540 : 1080);
        this.stateTimer = 0;
        this.fadeLevel = 5;
        setSpeed(1, 1);
        if (roundIndex == 0) {
            setFont(0, 8);
            layoutLines(textLines[383], farRightX);
            changeState(110);
            // A stateTimer of -1 makes paint draw the loading bar full while the match-start text
            // waits for a key.
            this.stateTimer = -1;
        } else {
            // Later rounds keep frameTicks. State 6 zeroes it itself on its first frame.
            enterState(6, false);
        }
        if (this.gameMode == 1) {
            Engine.startTraining();
        }
    }

    /**
     * Runs one menu command id. It returns true for the ids handled here and passes every other id
     * to Engine.handleMenuCommand.
     */
    public final boolean handleCommand(int action) {
        switch (action) {
            case 1:
                this.frameTicks = 0;
                // Row 0 of the sound prompt means music on. The splash image is loaded before the
                // menu is built, so state 3 has it to show.
                GameScreen.setMusicEnabled(this.menu.rowIndex == 0, false, false);
                this.stateTimer = 0;
                this.loader.backdrop = GameScreen.loadImage(4);
                // Community sign-in is tried only outside demo mode. When startCommunitySignIn
                // returns true, this method builds no menu and shows no splash.
                if ((Engine.communityType != 0) && (!demoMode)) {
                    if (!Engine.startCommunitySignIn()) {
                        Engine.buildMainMenu(this.menu, 0);
                        showSplash();
                    }
                } else {
                    Engine.buildMainMenu(this.menu, 0);
                    showSplash();
                }
                return true;
            case 2:
                this.gameMode = 0;
                changeState(9);
                return true;
            case 3:
                selectedTeam = this.menu.rowIndex;
                GameScreen.stopMusic();
                // Team choice: modes 5 and 3 go to state 102. All other modes start loading the
                // match, with screen 1 leading to the opponent profile.
                if ((this.gameMode != 5) && (instance.gameMode != 3)) {
                    startMatch(1);
                    return true;
                }
                changeState(102);
                return true;
            case 4:
                // Resumes from pause. Assigning nextScreenState directly, not through changeState,
                // keeps frameTicks at the value pauseGame saved.
                this.nextScreenState = this.lastState;
                this.frameTicks = this.savedTimer;
                GameScreen.restartMusic(menuMusic);
                return true;
            case 5:
                GameScreen.setMusicEnabled(this.menu.rowIndex == 0, false, this.screenState == 8);
                this.menu.popMenu();
                return true;
            case 6:
                // Leaving a fight first folds the round statistics into the campaign and session
                // totals.
                resetRoundStats();
                if ((this.gameMode != 2) && (!this.roundEnded)) {
                    leaveState(true);
                    // The fight's images are released, so the menu state is applied at once.
                    this.screenState = this.nextScreenState;
                    return true;
                }
                // In the campaign, or once the round has ended, the campaign map is entered only
                // when checkLossLimit returns false, and an ended round switches the mode to 2
                // first.
                if (!Engine.checkLossLimit()) {
                    if (this.roundEnded) {
                        this.gameMode = 2;
                    }
                    this.roundEnded = false;
                    Engine.enterCampaignMap(false);
                }
                return true;
            case 14:
                this.midlet.exit();
                return true;
            case 15:
                this.menu.selectRow(GameScreen.musicEnabled ? 0 : 1);
                return true;
            case 17:
                // Row 0 of the retry prompt replays the match from round 0 with the fighters
                // already loaded. Other rows go back to the campaign map in mode 2 or to the main
                // menu otherwise.
                if (this.menu.rowIndex == 0) {
                    resetCounters();
                    Engine.stopAllEffects();
                    resetFighters();
                    startRound();
                    return true;
                }
                if (this.gameMode == 2) {
                    Engine.enterCampaignMap(false);
                    return true;
                }
                leaveState(true);
                return true;
            case 24:
            case 25: {
                // Commands 24 and 25 open the same scrolling text screen with different body and
                // title messages. The width leaves 28 pixels for the margin and the scroll arrows.
                boolean first = (action == 24);
                setFont(1, 8);
                layoutText(textLines[first ? 267 : 266], screenWidth - 12 - 16);
                titleText = textLines[first ? 29 : 28];
                changeState(23);
                this.stateTimer = first ? 1 : 0;
                textScroll = 0;
                return true;
            }
            case 31:
                Engine.showAward(this.menu.rowIndex);
                return true;
            case 35:
                // Wiping progress resets and saves the record first. Unlockable items are locked
                // again and music is switched off before returning to the main menu.
                resetProgress();
                Engine.lockUnlockableItems(this.menu);
                GameScreen.setMusicEnabled(false, false, false);
                changeState(4);
                this.menu.pushMenu(2, 0, true);
                return true;
            case 36:
                setFont(1, 8);
                layoutLines(textLines[365], screenWidth - 6 - 5 - 3);
                return true;
            case 37:
                // No row is highlighted when the high-score table is opened from the menu.
                lastChosenRow = -1;
                showHighScores(false);
                return true;
            default:
                return Engine.handleMenuCommand(action);
        }
    }

    /**
     * Runs one frame. It applies the pending state, maps the current key, checks the debug key
     * sequence, and then dispatches on screenState. frameTicks is incremented at the end, except
     * in the cases that return early.
     */
    public final void update() {
        this.screenState = this.nextScreenState;
        if (!this.keyHeld) {
            // -1000 is the no-key value used everywhere in update.
            this.currentKey = -1000;
        }
        int mappedKey = this.currentKey;
        // Negative codes -5 to -1 are mapped onto digit codes, so the rest of update only tests
        // one set of values. For example, -5 becomes 53, the same code as the '5' key.
        if (!rawKeyCodes) {
            switch (mappedKey) {
                case -5:
                    mappedKey = 53;
                    break;
                case -4:
                    mappedKey = 54;
                    break;
                case -3:
                    mappedKey = 52;
                    break;
                case -2:
                    mappedKey = 56;
                    break;
                case -1:
                    mappedKey = 50;
                    break;
                default:
                    break;
            }
        }
        // '#' followed by the cheat sequence unlocks one debug toggle
        if (mappedKey != -1000 && this.heldKeyFrames == 0) {
            // Only the first frame of a press counts. '#' always restarts the sequence at step 1,
            // and a key that does not match leaves the step where it is.
            if (mappedKey == 35) {
                this.cheatStep = 1;
            } else if (this.cheatStep >= 1 && this.cheatStep < 4) {
                if (mappedKey == cheatSequence[this.cheatStep - 1]) {
                    this.cheatStep++;
                }
            } else if (this.cheatStep == 4) {
                // At step 4, any of the digit keys listed below performs its action and clears the
                // sequence. Any other key leaves the sequence waiting at step 4.
                switch (mappedKey) {
                    case 48:
                        this.godMode = (!this.godMode);
                        this.cheatStep = 0;
                        break;
                    case 49:
                        roundTimer = 0;
                        this.cheatStep = 0;
                        break;
                    case 50:
                        Engine.cheatKey2();
                        this.cheatStep = 0;
                        break;
                    case 52:
                        Engine.cheatKey4();
                        this.cheatStep = 0;
                        break;
                    case 53:
                        this.showFps = (!this.showFps);
                        this.cheatStep = 0;
                        break;
                    case 54:
                        Engine.reapplyAwardUnlocks(true);
                        this.cheatStep = 0;
                        break;
                    case 55:
                        this.knockOutKeys = (!this.knockOutKeys);
                        this.cheatStep = 0;
                        break;
                    case 56:
                        // Relabels and unlocks the 18 menu items from 16 onward, giving each the
                        // message 67 + i * 5.
                        for (int i = 0; i < 18; i++) {
                            this.menu.setItemText(16 + i, 67 + i * 5);
                            this.menu.setItemLocked(16 + i, 0);
                        }
                        this.cheatStep = 0;
                        break;
                    case 57:
                        this.meterKeys = (!this.meterKeys);
                        this.cheatStep = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        // Counts frames with any key down. The first frame of a press yields 1, which
        // keyJustPressed and softRightPressed depend on.
        if (mappedKey == -1000) {
            this.heldKeyFrames = 0;
        } else {
            this.heldKeyFrames += 1;
        }
        // wasHidden is set by hideNotify and consumed here once, so each state sees the return
        // from the background only on this frame.
        boolean resumed = wasHidden;
        wasHidden = false;

        // The right soft key fires only on the first frame. The left soft key, or '5' when mapping
        // is on, is true on every held frame, so one-shot handlers also test heldKeyFrames == 1.
        boolean softRightPressed = (mappedKey == keyRightSoft) && (this.heldKeyFrames == 1);
        boolean softLeftPressed = (mappedKey == keyLeftSoft) || ((mappedKey == 53) && (!rawKeyCodes));
        boolean keyJustPressed = (this.heldKeyFrames == 1) && (mappedKey != -1000);

        switch (this.screenState) {
            case 0:
                // Waits until paint has measured the screen, then starts the loading sequence of
                // state 20 with a 22-step bar.
                if ((screenHeight != 0) && (screenWidth != 0)) {
                    changeState(20);
                    loadStep = 0;
                    barTotal = 22;
                }
                break;
            case 1: {
                if (this.menu.currentMenu == 1) {
                    // While paused, the first key press only clears the pause. The break then
                    // skips menu handling, so that key does not also pick an entry.
                    if (this.countdownPaused) {
                        if (keyJustPressed) {
                            this.countdownPaused = false;
                            break;
                        }
                    } else {
                        this.stateTimer += 1;
                    }
                }
                // After 120 frames without input on the first menu screen, a '5' press is
                // simulated to pick the current entry. countdownPaused is set on showNotify, pauses
                // this countdown and swallows the next key press.
                if ((this.menu.currentMenu == 1) && (this.stateTimer >= 120)) {
                    mappedKey = 53;
                    this.heldKeyFrames = 1;
                }
                // handleMenuKey returns a command id, or -1 when the key chose nothing.
                int command = this.menu.handleMenuKey(mappedKey, this.heldKeyFrames);
                // On the first menu the right soft key opens menu 4, and on menu 4 it closes it
                // again.
                if ((softRightPressed) && (this.menu.currentMenu == 1)) {
                    this.menu.openMenu(4);
                } else if ((softRightPressed) && (this.menu.currentMenu == 4)) {
                    this.menu.popMenu();
                }
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 3: {
                // The three splash images advance at frameTicks 20, 40 and 160, or earlier on a
                // key press. stateTimer records which image is showing. For example, the first
                // image stays until frame 20 unless a key is pressed before.
                if ((this.frameTicks == 20) || ((this.stateTimer == 0) && (keyJustPressed))) {
                    this.frameTicks = 20;
                    this.stateTimer = 1;
                    // Each image is released and memory freed before the next is loaded, so only
                    // one splash image is held at a time.
                    this.loader.backdrop = null;
                    Engine.freeMemory();
                    this.loader.backdrop = GameScreen.loadImage(5);
                } else if ((this.frameTicks == 40) || ((this.stateTimer == 1) && (keyJustPressed))) {
                    this.frameTicks = 40;
                    this.loader.backdrop = null;
                    Engine.freeMemory();
                    this.loader.backdrop = GameScreen.loadImage(6);
                    this.stateTimer = 2;
                } else if ((this.frameTicks == 160) || ((this.stateTimer == 2) && (keyJustPressed))) {
                    this.loader.backdrop = null;
                    Engine.freeMemory();
                    Engine.reapplyAwardUnlocks(false);
                    // After the last image, the unlocks are reapplied from the saved flags and the
                    // game returns to the main menu.
                    leaveState(true);
                }
                break;
            }
            case 4: {
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                int command = this.menu.handleMenuKey(mappedKey, this.heldKeyFrames);
                if (command != -1) {
                    handleCommand(command);
                }
                if (softRightPressed) {
                    if (this.menu.currentMenu != 2) {
                        this.menu.popMenu();
                    } else {
                        this.menu.openMenu(4);
                    }
                }
                break;
            }
            case 5:
                // On the opponent profile, the right soft key goes back to team selection, except
                // once the round has ended. The left soft key starts the 12-step reload of state
                // 105.
                if ((softRightPressed) && (!this.roundEnded)) {
                    leaveState(true);
                    this.menu.pushMenu(3, 0, false);
                    changeState(9);
                    if (this.gameMode == 5) {
                        Engine.handleMenuCommand(20);
                    }
                }
                if (softLeftPressed) {
                    changeState(105);
                    barProgress = 0;
                    barTotal = 12;
                }
                break;
            case 6:
                if (resumed) {
                    GameScreen.restartMusic(menuMusic);
                }
                // The fade-in started by startRound drops one level per frame until it reaches 0.
                if (this.fadeLevel > 0) {
                    this.fadeLevel--;
                }
                if (softRightPressed) {
                    pauseGame();
                    return;
                }
                // The first intro frame only zeroes frameTicks. The increment at the end of update
                // then makes it 1, which the check below uses to put both fighters in state 0.
                if (this.stateTimer == 0) {
                    this.stateTimer = 1;
                    this.frameTicks = 0;
                    break;
                }
                if (this.frameTicks <= 1) {
                    this.fighterHuman.setState(0);
                    this.fighterOpponent.setState(0);
                }
                this.fighterHuman.updateFrame();
                this.fighterOpponent.updateFrame();
                Engine.updateEffects(this.speedScale);
                updateSlowMotion();
                // Training in mode 1 skips the intro stages. Other modes raise the stage at frames
                // 24, 42 and 54, and the fight starts at 54.
                if (this.gameMode == 1) {
                    changeState(60);
                } else {
                    if (this.frameTicks < 24)
                        this.stateTimer = 1;
                    else if (this.frameTicks < 42)
                        this.stateTimer = 2;
                    else if (this.frameTicks < 54)
                        this.stateTimer = 3;
                    else
                        changeState(60);
                }
                break;
            case 7: {
                // On a time-out the whole pose sequence starts 6 frames later.
                int ticks = this.frameTicks;
                if (roundTimer <= 0) {
                    ticks -= 6;
                }
                if (ticks == 1) {
                    GameScreen target;
                    int targetState;
                    // On the first pose frame, the loser is set to state 0 and the winner gets
                    // state 21 (human) or 60 (opponent). A time-out uses state 0 for both.
                    if (roundWinner != 0) {
                        this.fighterOpponent.setState(0);
                        target = this.fighterHuman;
                        targetState = (roundTimer > 0) ? 21 : 0;
                    } else {
                        this.fighterHuman.setState(0);
                        target = this.fighterOpponent;
                        targetState = (roundTimer > 0) ? 60 : 0;
                    }
                    target.setState(targetState);
                }
                // From pose frame 36 the loser's animation is set once, guarded by its stateId. On
                // a time-out the winner also gets its own state, 22 or 61.
                if (ticks >= 36) {
                    if (roundWinner != 0) {
                        if (this.fighterOpponent.stateId != 59) {
                            if (roundTimer <= 0) {
                                this.fighterHuman.setState(22);
                            }
                            this.fighterOpponent.setState(59);
                        }
                    } else if (this.fighterHuman.stateId != 20) {
                        this.fighterHuman.setState(20);
                        if (roundTimer <= 0) {
                            this.fighterOpponent.setState(61);
                        }
                    }
                }

                this.fighterHuman.updateFrame();
                this.fighterOpponent.updateFrame();
                Engine.updateEffects(this.speedScale);
                updateSlowMotion();
                // stateTimer steps through phases 0 to 2 until frame 46. Frames 46 to 50 raise the
                // fade to 5, and frame 51 settles the round.
                if (this.frameTicks < 12) {
                    this.stateTimer = 0;
                } else if (this.frameTicks < 30) {
                    this.stateTimer = 1;
                } else if (this.frameTicks < 46) {
                    this.stateTimer = 2;
                } else if (this.frameTicks < 51) {
                    if (this.fadeLevel < 5) {
                        this.fadeLevel++;
                    }
                } else {
                    this.slowMotionTicks = 0;
                    if (this.gameMode != 3) {
                        GameScreen.stopMusic();
                    }
                    this.stateTimer = 0;
                    if (roundWinner != 0) {
                        // A roundWinner of 1 records a lost round and 0 records a won round. Any
                        // other value records neither.
                        if (roundWinner == 1)
                            Engine.recordRoundLost();
                    } else {
                        Engine.recordRoundWon();
                    }

                    // Bits 0x22 of roundTally mean one side has reached its second point.
                    // endRound adds 1 or 16 per point, and adds twice in some modes, so a
                    // single point ends the match there. Otherwise the next round starts.
                    if ((roundTally & 0x22) != 0) {
                        if ((roundTally & 0x20) != 0) {
                            matchResult = 1;
                            // Only modes 0 and 2 book the match loss here, as a reset matchScore
                            // and a longer losing streak. Mode 2 also counts a retry. Mode 3 runs
                            // the statistics instead.
                            if (this.gameMode != 3) {
                                if (this.gameMode != 2) {
                                    if (this.gameMode == 0) {
                                        this.matchScore = 0;
                                        // quickMatchStreak and campaignStreak count losing streaks
                                        // as negative numbers. A positive value is reset to 0 before
                                        // the decrement, so a result here always starts or extends a
                                        // negative streak.
                                        if (this.quickMatchStreak > 0) {
                                            this.quickMatchStreak = 0;
                                        }
                                        this.quickMatchStreak -= 1;
                                    }
                                } else {
                                    this.sessionRetries += 1;
                                    this.campaignRetries += 1;
                                    this.matchScore = 0;
                                    if (this.campaignStreak > 0) {
                                        this.campaignStreak = 0;
                                    }
                                    this.campaignStreak -= 1;
                                }
                            } else {
                                Engine.doStatistics();
                            }
                        } else {
                            matchResult = 0;
                            // A won match counts towards matchesWon. Statistics run outside mode
                            // 3, and achievements for the team are checked in every mode.
                            this.matchesWon += 1;
                            if (this.gameMode != 3) {
                                Engine.doStatistics();
                            }
                            Engine.checkAchievement(selectedTeam);
                        }

                        int musicId;
                        if (matchResult != 1) {
                            musicId = 7;
                        } else {
                            musicId = 6;
                        }
                        // Music 6 follows a loss and 7 a win. In mode 3 only the loss music plays.
                        if ((musicId == 6) || (this.gameMode != 3)) {
                            GameScreen.loadMusic(musicId);
                            GameScreen.playMusic(musicId);
                        }

                        // Progress is saved before the result sounds and the hand-over to Engine,
                        // so a match result is written whatever happens next.
                        saveProgress();

                        if (matchResult != 1) {
                            musicId = 19;
                        } else {
                            musicId = 20;
                        }
                        GameScreen.playMusic(musicId);
                        Engine.updateGameState();
                    } else {
                        // No one has two points yet, so the same fighters reset and the next round
                        // begins. A nonzero roundIndex makes startRound skip the intro text.
                        Engine.stopAllEffects();
                        resetFighters();
                        roundIndex += 1;
                        startRound();
                    }
                }
                break;
            }
            case 8: {
                // In the pause menu, the right soft key closes a submenu. On the pause menu
                // itself, menu 5, it acts as command 4 and resumes the game.
                int command = this.menu.handleMenuKey(mappedKey, this.heldKeyFrames);
                if (softRightPressed) {
                    if (this.menu.currentMenu != 5) {
                        this.menu.popMenu();
                    } else {
                        command = 4;
                    }
                }
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 9: {
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                if (softRightPressed) {
                    // The right soft key leaves team selection, releases the level images and
                    // returns to the main menu.
                    resetSession(true, false);
                }
                int command = this.menu.handleMenuKey(mappedKey, this.heldKeyFrames);
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 15:
                // Results are left only on the first frame of a left soft key press. Pending award
                // notices are shown before the normal exit.
                if ((!softLeftPressed) || (this.heldKeyFrames != 1))
                    break;
                resetRoundStats();
                if (demoMode) {
                    Engine.leaveDemoResults();
                } else if (awardNotices != 0L) {
                    setFont(1, 2);
                    // Each notice uses three messages starting at 175 + bit * 3. Entry +1 is laid
                    // out as paragraph 0 and entry +2 is wrapped into paragraph 1.
                    layoutLines(textLines[(175 + lowestFlagBit() * 3 + 1)], screenWidth - margin);
                    layoutWrapped(textLines[(175 + lowestFlagBit() * 3 + 2)], screenWidth - margin, 1);
                    changeState(18);
                } else {
                    if ((this.gameMode == 0) || (this.gameMode == 5))
                        Engine.leaveMatchResults();
                    else
                        Engine.leaveResults();
                }
                break;
            case 16: {
                int command = this.menu.handleMenuKey(mappedKey, this.heldKeyFrames);
                if (command != -1) {
                    handleCommand(command);
                }
                break;
            }
            case 18: {
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                if ((!softLeftPressed) || (this.heldKeyFrames != 1))
                    break;
                // drop the lowest pending unlock notice
                long bit = 1L;
                // Clears only the lowest set bit of the 27, so the notices are shown in bit order.
                for (int i = 0; i < 27; i++) {
                    if ((awardNotices & bit) == bit) {
                        awardNotices -= bit;
                        break;
                    }
                    bit <<= 1;
                }
                if (awardNotices != 0L) {
                    setFont(1, 2);
                    layoutLines(textLines[(175 + lowestFlagBit() * 3 + 1)], screenWidth - margin);
                    layoutWrapped(textLines[(175 + lowestFlagBit() * 3 + 2)], screenWidth - margin, 1);
                    changeState(18);
                } else {
                    // With no notices left, the awards menu (19) goes back to the menu state.
                    // Otherwise the results are left as in state 15.
                    if (this.menu.currentMenu == 19)
                        changeState(4);
                    else if ((this.gameMode == 0) || (this.gameMode == 5))
                        Engine.leaveMatchResults();
                    else
                        Engine.leaveResults();
                }
                break;
            }
            case 20: {
                // Copies the six characters "fps : " into fpsBuffer. Positions 6 to 8 are filled
                // by formatNumber when the counter is drawn.
                System.arraycopy("fps :     ".toCharArray(), 0, this.fpsBuffer, 0, 6);
                // Each load step below raises loadStep and calls flushFrame, which repaints
                // synchronously so the bar grows between blocking loads. The steps add up to 21
                // when a language is known, against barTotal 22.
                loadStep += 1;
                flushFrame();
                String property = this.midlet.getAppProperty("language");
                // A two-letter "language" application property sets languageSet, and languageSet
                // turns on Engine.cngMode.
                if ((property != null) && (property.length() == 2))
                    languageSet = true;
                if (languageSet)
                    Engine.cngMode = true;
                // The demo flag is read first: initFromAppProperties turns the community off in a demo.
                property = this.midlet.getAppProperty("UNITYDEMOMODE");
                if ((property != null) && (property.equals("Y")))
                    demoMode = true;
                Engine.initFromAppProperties(this.midlet);
                loadStep += 1;
                flushFrame();

                loadStep += 1;
                flushFrame();
                this.catalogUrl = this.midlet.getAppProperty("UNITYGAMECATALOGURL");
                loadStep += 1;
                flushFrame();
                // The loader and menu objects are built here, and the fixed and award menus are
                // filled, before any font or text is loaded.
                this.loader = new GameScreen(false);
                loadStep += 1;
                flushFrame();
                this.menu = new GameScreen(false, false, false);
                loadStep += 1;
                flushFrame();
                Engine.buildFixedMenus(this.menu);
                loadStep += 1;
                flushFrame();
                Engine.buildAwardsMenu(this.menu);
                loadStep += 1;
                flushFrame();
                spriteData = GameScreen.loadShortTable("/co", 4);
                loadStep += 1;
                flushFrame();
                Engine.loadFontImages();
                loadStep += 1;
                flushFrame();
                GameScreen.loadFontMetrics();
                loadStep += 1;
                flushFrame();
                GameScreen.reloadImage(62);
                loadStep += 1;
                flushFrame();
                GameScreen.reloadImage(7);
                loadStep += 1;
                flushFrame();
                // The human fighter is created before the save is read, because resetProgress
                // writes to fighterHuman and to the menu.
                this.fighterHuman = new GameScreen(0);
                loadStep += 1;
                flushFrame();
                boolean loaded;
                RecordStore rs = null;
                try {
                    // The store is opened with create set to false, so a missing store throws and
                    // is treated as no save.
                    rs = RecordStore.openRecordStore("PF_STATUS", false);
                    loaded = true;
                } catch (Exception localException) {
                    loaded = false;
                }
                if (loaded) {
                    try {
                        int i = 2;
                        // Record 1 layout: byte 0 is the language and byte 1 the music flag. Bytes
                        // 2 to 9 hold unlockFlags with the lowest byte first, and bytes 10 to 13
                        // hold the four campaign bytes. Then come four big-endian ints (14 to 29)
                        // and five signed bytes (30 to 34). The high-score table takes 40 bytes
                        // (35 to 74), followed by two ints (75 to 82), two 16-bit values (83 to
                        // 86), seven bytes (87 to 93), the name length at 94 and the name from 95.
                        rs.getRecord(1, this.saveBuffer, 0);

                        Engine.languageIndex = this.saveBuffer[0];
                        GameScreen.musicEnabled = (this.saveBuffer[1] != 0);

                        long flags = 0L;
                        for (int ti = 0; ti < 8; ti++) {
                            // The cast to long comes before the shift, so the top bytes land in
                            // bits 32 to 63 and are not lost.
                            flags += (long) (this.saveBuffer[i++] & 0xFF) << (ti * 8);
                        }
                        unlockFlags = flags;

                        this.campaignWins = this.saveBuffer[i++];
                        this.campaignLosses = this.saveBuffer[i++];
                        this.lossesInRow = this.saveBuffer[i++];
                        this.tierLosses = this.saveBuffer[i++];

                        // Each int is rebuilt most significant byte first, masking every byte to
                        // 0..255 so the sign bit of a byte does not spread into the others.
                        this.tierStartScore = ((this.saveBuffer[i++] & 0xFF) << 24);
                        this.tierStartScore += ((this.saveBuffer[i++] & 0xFF) << 16);
                        this.tierStartScore += ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.tierStartScore += ((this.saveBuffer[i++] & 0xFF) << 0);

                        this.unsentCampaignScore = ((this.saveBuffer[i++] & 0xFF) << 24);
                        this.unsentCampaignScore += ((this.saveBuffer[i++] & 0xFF) << 16);
                        this.unsentCampaignScore += ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.unsentCampaignScore += ((this.saveBuffer[i++] & 0xFF) << 0);

                        this.unsentSurvivalScore = ((this.saveBuffer[i++] & 0xFF) << 24);
                        this.unsentSurvivalScore += ((this.saveBuffer[i++] & 0xFF) << 16);
                        this.unsentSurvivalScore += ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.unsentSurvivalScore += ((this.saveBuffer[i++] & 0xFF) << 0);

                        this.unsentLevel = ((this.saveBuffer[i++] & 0xFF) << 24);
                        this.unsentLevel += ((this.saveBuffer[i++] & 0xFF) << 16);
                        this.unsentLevel += ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.unsentLevel += ((this.saveBuffer[i++] & 0xFF) << 0);

                        // Single-byte fields are read without a mask, so they keep their sign.
                        // This lets campaignStreak and quickMatchStreak go negative and survive a save
                        // and reload, as long as they stay within -128..127.
                        this.campaignStreak = this.saveBuffer[i++];
                        this.tierStartWins = this.saveBuffer[i++];
                        this.tierStartLosses = this.saveBuffer[i++];
                        Engine.currentStep = this.saveBuffer[i++];
                        Engine.furthestStep = this.saveBuffer[(i++)];
                        // The table is created only when missing, so an existing table is
                        // overwritten in place.
                        if (highScoreTable == null) {
                            highScoreTable = new int[10];
                        }

                        for (int si = 0; si < 10; si++) {
                            highScoreTable[si] = ((this.saveBuffer[i++] & 0xFF) << 24);
                            highScoreTable[si] += ((this.saveBuffer[i++] & 0xFF) << 16);
                            highScoreTable[si] += ((this.saveBuffer[i++] & 0xFF) << 8);
                            highScoreTable[si] += ((this.saveBuffer[i++] & 0xFF) << 0);
                        }

                        this.campaignScore = ((this.saveBuffer[i++] & 0xFF) << 24);
                        this.campaignScore += ((this.saveBuffer[i++] & 0xFF) << 16);
                        this.campaignScore += ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.campaignScore += ((this.saveBuffer[i++] & 0xFF) << 0);

                        Engine.scoreModeTeamsBeaten = ((this.saveBuffer[i++] & 0xFF) << 24);
                        Engine.scoreModeTeamsBeaten += ((this.saveBuffer[i++] & 0xFF) << 16);
                        Engine.scoreModeTeamsBeaten += ((this.saveBuffer[i++] & 0xFF) << 8);
                        Engine.scoreModeTeamsBeaten += ((this.saveBuffer[i++] & 0xFF) << 0);

                        this.statR = ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.statR += ((this.saveBuffer[i++] & 0xFF) << 0);
                        this.campaignSpecialHits = ((this.saveBuffer[i++] & 0xFF) << 8);
                        this.campaignSpecialHits += ((this.saveBuffer[i++] & 0xFF) << 0);

                        this.unlockedLevels = this.saveBuffer[(i++)];
                        // progressCounter is not stored in the record and always restarts at 0.
                        this.progressCounter = 0;
                        this.campaignRetries = this.saveBuffer[(i++)];
                        this.rival1Wins = this.saveBuffer[(i++)];
                        this.rival2Wins = this.saveBuffer[(i++)];
                        this.rival3Wins = this.saveBuffer[(i++)];
                        this.rival4Wins = this.saveBuffer[(i++)];
                        this.rival5Wins = this.saveBuffer[(i++)];

                        byte nameLen = this.saveBuffer[(i++)];
                        // A stored length of 0 is read as 1, so playerName always has at least one
                        // character. That character is the byte that follows the length.
                        if (nameLen == 0) {
                            nameLen = 1;
                        }
                        Engine.playerName = new char[nameLen];
                        for (int ni = 0; ni < nameLen; ni++) {
                            // Each character is rebuilt from one byte, so only codes 0 to 255
                            // survive a save and reload.
                            Engine.playerName[ni] = (char) this.saveBuffer[(i++)];
                        }
                    } catch (Exception localException) {
                        // Any failure while reading, such as a short or missing record, counts as
                        // no save, and the defaults are written below.
                        loaded = false;
                    } finally {
                        try {
                            // The store is closed whether or not the read succeeded. A failure to
                            // close is ignored.
                            rs.closeRecordStore();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // resetProgress runs when the store could not be opened, which happens on a first
                // launch because the store is opened with create set to false, or when its record
                // could not be read.
                if (!(loaded)) {
                    resetProgress();
                }
                loadStep += 1;
                flushFrame();
                // The slot menu is built here only outside demo mode. resetProgress builds it in
                // either case.
                if (!demoMode) {
                    Engine.setupSlotMenu(this.menu);
                }
                loadStep += 1;
                flushFrame();
                Engine.createEffects();
                loadStep += 1;
                flushFrame();
                this.fighterOpponent = new GameScreen(1);
                loadStep += 1;
                flushFrame();
                // The two fighters reference each other through opponent, and fighters[] must
                // hold both before drawScene runs.
                this.fighters[0] = this.fighterHuman;
                this.fighters[1] = this.fighterOpponent;
                this.fighterHuman.opponent = this.fighterOpponent;
                this.fighterOpponent.opponent = this.fighterHuman;
                setFont(0, 4);
                changeState(1);
                // In cngMode the language is forced to index 0, which skips any language choice.
                if (Engine.cngMode) {
                    Engine.languageIndex = 0;
                }
                // With a known language, the first menu is pushed, the text table loaded and,
                // unless saving failed, the sound prompt laid out. With -1, all three are skipped
                // here.
                if (Engine.languageIndex != -1) {
                    this.menu.pushMenu(1, 0, true);
                    loadStep += 1;
                    flushFrame();
                    loadTextTable();
                    loadStep += 1;
                    flushFrame();
                    if (!(this.saveFailed)) {
                        prepareSoundPrompt();
                    }
                    loadStep += 1;
                    flushFrame();
                }
                // -1 tells paint to draw the loading bar full.
                loadStep = -1;
                flushFrame();
                // A failed save switches to state 122, which shows message 387 until the left soft
                // key continues to the first menu.
                if ((this.saveFailed) && (Engine.languageIndex != -1)) {
                    changeState(122);
                    setFont(0, 2);
                    layoutLines(textLines[387], farRightX);
                }
                break;
            }
            case 21: {
                // Match loading runs entirely inside this one update. Each stateTimer step with
                // flushFrame moves the bar. Every levelKind branch adds two steps, so the total is
                // always 10, which matches the barTotal that startMatch sets for screens 1 and 2.
                resetCounters();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                // All level images are released first so that only the images for the chosen
                // levelKind are reloaded below.
                GameScreen.images[59] = null;
                GameScreen.images[72] = null;
                GameScreen.images[58] = null;
                GameScreen.images[64] = null;
                GameScreen.images[65] = null;
                GameScreen.images[61] = null;
                GameScreen.images[60] = null;
                GameScreen.images[66] = null;
                GameScreen.images[71] = null;
                Engine.freeMemory();
                switch (levelKind) {
                    case 0:
                        GameScreen.reloadImage(65);
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        GameScreen.reloadImage(59);
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        break;
                    case 1:
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        GameScreen.reloadImage(72);
                        GameScreen.reloadImage(73);
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        break;
                    case 2:
                        GameScreen.reloadImage(64);
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        GameScreen.reloadImage(58);
                        this.stateTimer = (this.stateTimer + 1);
                        flushFrame();
                        break;
                    default:
                        break;
                }

                GameScreen.reloadImage(61);
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                GameScreen.reloadImage(60);
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                GameScreen.reloadImage(67);
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                Engine.stopAllEffects();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                // Menu and splash images are dropped before the fighter animations load, freeing
                // memory for them.
                this.loader.backdrop = null;
                GameScreen.images[5] = null;
                GameScreen.images[6] = null;
                GameScreen.images[4] = null;
                GameScreen.images[71] = null;
                Engine.freeMemory();
                this.loader.loadAnimations("/pl", this.fighterHuman);
                // In modes 0 and 5 the opponent profile is named after the team letter. teamLetters
                // has 18 entries, so selectedTeam must be 0..17.
                if ((this.gameMode == 0) || (this.gameMode == 5))
                    this.fighterOpponent.loadProfile(new StringBuffer().append("/").append(this.teamLetters[selectedTeam]).toString());
                else {
                    Engine.loadModeOpponent(this.gameMode);
                }
                // The opponent's animation file is named "/o" followed by the first model
                // character, so the opponent profile must be loaded before this line.
                this.loader.loadAnimations(new StringBuffer().append("/o").append(this.fighterOpponent.model[0]).toString(), this.fighterOpponent);
                Engine.pickPillars();
                Engine.loadOpponentImages();
                setFont(1, 2);
                // Wraps the team description into paragraph 0 at 60 percent of the screen width.
                // drawOpponentProfile reveals it line by line.
                layoutLines(textLines[71 + selectedTeam * 5], screenWidth * 6 / 10);
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                resetFighters();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                // stateTimer is cleared so the next state starts its own count from 0.
                this.stateTimer = 0;
                switch (this.pendingScreen) {
                    case 1:
                        GameScreen.loadMusic(1);
                        GameScreen.playMusic(1);
                        GameScreen.playMusic(21);
                        changeState(5);
                        // These paths return before the increment at the end of update, so
                        // frameTicks is raised here to keep the usual count after changeState
                        // zeroed it.
                        this.frameTicks = (this.frameTicks + 1);
                        return;
                    default:
                        Engine.applySceneSetup(this.pendingScreen);
                        this.frameTicks = (this.frameTicks + 1);
                        return;
                }
            }
            case 23:
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                if (softRightPressed) {
                    resetSession(true, false);
                    this.screenState = this.nextScreenState;
                    break;
                }
                // Up and down move one line on every frame the key is held, clamped to the range 0
                // to textLineCount - textVisibleLines. For example, 30 lines with 12 visible allow
                // a scroll of 0 to 18.
                if (mappedKey == 50) {
                    textScroll -= 1;
                    if (textScroll < 0) {
                        textScroll = 0;
                    }
                } else if (mappedKey == 56) {
                    textScroll += 1;
                    if (textScroll > textLineCount - textVisibleLines) {
                        textScroll = (textLineCount - textVisibleLines);
                        if (textScroll < 0) {
                            textScroll = 0;
                        }
                    }
                }
                break;
            case 60: {
                if (resumed) {
                    GameScreen.restartMusic(menuMusic);
                }
                if (softRightPressed) {
                    pauseGame();
                    return;
                }
                // Survival has no round clock; its time counts like the clock, outside slow motion.
                if ((this.gameMode == 3) && (this.slowMotionTicks <= 0)) {
                    this.survivalTicks += 1;
                    this.opponentTicks += 1;
                }
                // The clock only runs when the mode is not 1 or 3, godMode is off and the
                // slow-motion pause has ended. At time-out the human wins only with the strictly
                // higher health percentage, and never in mode 6.
                if ((this.gameMode != 1) && (this.gameMode != 3) && (!this.godMode) && (this.slowMotionTicks <= 0)) {
                    // One frame of the clock is removed per update. endRound switches to state 7,
                    // so the time-out is settled once.
                    roundTimer -= 1;
                    if (roundTimer < 0) {
                        // The health is scaled to a percentage of maxHealth. For example, a health
                        // of 45 with maxHealth 150 gives 30, so fighters with different maxima
                        // compare fairly. maxHealth must be nonzero.
                        int playerHealthPercent = this.fighterHuman.health * 100 / this.fighterHuman.maxHealth;
                        int opponentHealthPercent = this.fighterOpponent.health * 100 / this.fighterOpponent.maxHealth;
                        endRound(((playerHealthPercent > opponentHealthPercent) && (this.gameMode != 6)) ? 0 : 1);
                    }
                }
                Engine.updateEffects(this.speedScale);
                // The effects and pillars advance before the fighters, so both fighters see this
                // frame's pillar state.
                Engine.flipRaisedPillars();
                // While the human is in state 14 and '4' is not held, guardHold is forced to -1.
                // Releasing the key therefore ends that move on the same frame.
                if (this.fighterHuman.stateId == 14) {
                    if (mappedKey != 52) {
                        this.fighterHuman.guardHold = 0;
                    }
                    this.fighterHuman.guardHold -= 1;
                }
                // updateFrame returns an event code for the frame. Below, 1 chooses the next
                // action, 2 resolves a landing hit, 3 and 4 force a reaction, 5 ends the round,
                // and 6 (opponent only) starts a new plan.
                int playerEvent = this.fighterHuman.updateFrame();
                // Actions are collected in actionPending and pendingAction and applied once after
                // all branches, so a later branch, such as a jump, overrides an earlier choice.
                this.actionPending = false;
                this.pendingAction = 0;
                int opponentEvent = 0;
                // The opponent is not updated on frames where the human's move passes
                // isSpecialMove, so the opponent is frozen during that move.
                if (!GameScreen.isSpecialMove(this.fighterHuman.moveId)) {
                    opponentEvent = this.fighterOpponent.updateFrame();
                }
                int opponentState = 0;
                boolean opponentChanged = false;

                // A result of 5 from either fighter decides the round at once. If both report 5 on
                // the same frame, the human side wins the check, loses its health, and the
                // opponent takes the point.
                if ((this.gameMode != 1) && ((playerEvent == 5) || (opponentEvent == 5))) {
                    int winner;
                    if (playerEvent == 5) {
                        this.fighterHuman.health = 0;
                        winner = 1;
                    } else {
                        winner = 0;
                    }
                    endRound(winner);
                }

                // Event 1 counts a landed special (state 10) and lets the special knock the
                // opponent down, then picks what follows. A queued follow-up comes first, states
                // 16 and 17 lead to 15, and otherwise the tired state 22 or the idle state 0 is
                // chosen.
                if (playerEvent == 1) {
                    this.actionPending = true;
                    if ((this.fighterHuman.stateId == 10) && (this.fighterHuman.specialLanded)) {
                        this.specialHits += 1;
                        this.fighterHuman.specialLanded = false;
                    }
                    if (GameScreen.isSpecialMove(this.fighterHuman.stateId) && (this.fighterOpponent.stateId != 54)
                            && (this.fighterOpponent.stateId != 55) && (this.gameMode != 5)
                            && (this.fighterOpponent.health > 0)) {
                        this.fighterOpponent.stamina = 0;
                        this.fighterOpponent.knockDown(4);
                    } else if (GameScreen.isSpecialMove(this.fighterHuman.stateId) && (this.fighterOpponent.stateId != 54)
                            && (this.fighterOpponent.stateId != 55) && (this.gameMode == 5)
                            && (this.fighterOpponent.charge >= this.fighterOpponent.chargeCap)) {
                        this.fighterOpponent.charge = this.fighterOpponent.chargeCap;
                        this.fighterOpponent.knockDown(4);
                        addMeterPoints(5);
                    }
                    // A positive queued follow-up takes priority over the other follow-up actions and
                    // is consumed here. The first test against 0 is covered by the second.
                    if ((this.fighterHuman.queuedFollowUp != 0) && (this.fighterHuman.queuedFollowUp > 0)) {
                        this.pendingAction = this.fighterHuman.queuedFollowUp;
                        this.fighterHuman.queuedFollowUp = 0;
                    } else if ((this.fighterHuman.stateId != 17) && (this.fighterHuman.stateId != 16)) {
                        if (((!this.fighterHuman.recovering) && (this.fighterHuman.breathlessTicks <= 0))
                                || (this.fighterHuman.stamina >= 20)) {
                            this.pendingAction = 0;
                        } else {
                            this.pendingAction = 22;
                        }
                    } else {
                        this.pendingAction = 15;
                    }
                } else if (playerEvent == 3) {
                    this.fighterHuman.queuedFollowUp = 0;
                    this.actionPending = true;
                    this.pendingAction = 22;
                    // breathlessTicks counts down in the idle branch below, and when it reaches 0
                    // it sets recovering, which refills stamina.
                    this.fighterHuman.breathlessTicks = 36;
                } else if (playerEvent == 4) {
                    this.actionPending = true;
                    this.pendingAction = 0;
                } else if (playerEvent == 0) {
                    if (this.gameMode != 5) {
                        if ((GameScreen.isIdle(this.fighterHuman))
                                || (this.fighterHuman.stateId == 22)
                                || (this.fighterHuman.stateId == 14)
                                || (this.fighterHuman.breathlessTicks > 0)
                                || (this.fighterHuman.recovering)) {
                            // regenTicks acts as a 6-frame countdown. Each time it runs out, stamina
                            // regains 1 point, capped at 100. While recovering is set, stamina
                            // regains 2 points per frame and the flag clears once 100 is reached.
                            this.fighterHuman.regenTicks -= 1;
                            if (this.fighterHuman.breathlessTicks > 0) {
                                this.fighterHuman.breathlessTicks -= 1;
                                if (this.fighterHuman.breathlessTicks == 0) {
                                    this.fighterHuman.recovering = true;
                                }
                            }
                            if (this.fighterHuman.regenTicks <= 0) {
                                this.fighterHuman.stamina += 1;
                                this.fighterHuman.regenTicks = 6;
                                if (this.fighterHuman.stamina > 100) {
                                    this.fighterHuman.stamina = 100;
                                }
                            }
                            if (this.fighterHuman.recovering) {
                                this.fighterHuman.stamina += 2;
                                if (this.fighterHuman.stamina > 100) {
                                    this.fighterHuman.stamina = 100;
                                    this.fighterHuman.recovering = false;
                                }
                            }
                        }
                    } else {
                        Engine.tickCooldowns();
                    }
                    if (this.gameMode == 1) {
                        mappedKey = Engine.filterTrainingKey(mappedKey);
                    }
                    // Input only drives the human while isControllable holds. When the human is
                    // not controllable and the opponent is in state 65, the queued follow-up is
                    // dropped.
                    if (this.fighterHuman.isControllable()) {
                        switch (mappedKey) {
                            case 50:
                                if ((this.heldKeyFrames == 1)
                                        && (this.fighterHuman.stamina > 0)
                                        && (this.fighterHuman.stateId != 22)) {
                                    if (GameScreen.inFollowUpWindow(this.fighterHuman)) {
                                        // Each attack key picks one of two moves with equal odds.
                                        // In the follow-up window the choice is queued as a follow-up for
                                        // later; otherwise it is applied on this frame.
                                        this.fighterHuman.queuedFollowUp = (Engine.randomBelow(100) < 50) ? 2 : 4;
                                    } else {
                                        this.actionPending = true;
                                        this.pendingAction = (Engine.randomBelow(100) < 50) ? 1 : 3;
                                    }
                                }
                                break;
                            case 52:
                                // A first-frame '4' starts the guard (state 14) with guardHold 4.
                                // The guardHold handling above keeps the guard only while the key
                                // stays down.
                                if (this.heldKeyFrames == 1) {
                                    this.actionPending = true;
                                    this.pendingAction = 14;
                                    this.fighterHuman.guardHold = 4;
                                    this.fighterHuman.finished = true;
                                }
                                break;
                            case 53:
                                // The special move needs the full meter of 100 specialMeter points,
                                // and using it spends the whole meter.
                                if ((this.heldKeyFrames == 1)
                                        && (this.fighterHuman.specialMeter >= 100)
                                        && (this.fighterHuman.stateId != 22)) {
                                    this.actionPending = true;
                                    this.pendingAction = 10;
                                    this.fighterHuman.specialMeter = 0;
                                }
                                break;
                            case 54:
                                if ((this.heldKeyFrames == 1)
                                        && (this.fighterHuman.stamina > 0)
                                        && (this.fighterHuman.stateId != 22)) {
                                    if (GameScreen.inFollowUpWindow(this.fighterHuman)) {
                                        this.fighterHuman.queuedFollowUp = (Engine.randomBelow(100) >= 50) ? 8 : 6;
                                    } else {
                                        this.actionPending = true;
                                        this.pendingAction = (Engine.randomBelow(100) >= 50) ? 7 : 5;
                                    }
                                }
                                break;
                            case 56:
                                // '8' requests state 15 on every frame it is held, not only the
                                // first.
                                this.actionPending = true;
                                this.pendingAction = 15;
                                break;
                            default:
                                // With no attack key, a fighter that is not tired, or already in
                                // state 22, returns to state 0. It does so only when it is not
                                // idle and not inside a follow-up window. A tired fighter is sent
                                // to state 22.
                                if (((!this.fighterHuman.recovering) && (this.fighterHuman.breathlessTicks <= 0))
                                        || (this.fighterHuman.stateId == 22)
                                        || (this.fighterHuman.stamina >= 20)) {
                                    if ((!GameScreen.isIdle(this.fighterHuman))
                                            && (this.fighterHuman.stateId != 22)
                                            && (!GameScreen.inFollowUpWindow(this.fighterHuman))) {
                                        this.actionPending = true;
                                        this.pendingAction = 0;
                                    }
                                } else {
                                    this.actionPending = true;
                                    this.pendingAction = 22;
                                }
                                break;
                        }
                    } else if (this.fighterOpponent.stateId == 65) {
                        this.fighterHuman.queuedFollowUp = 0;
                    }
                }

                // Opponent event 1 takes the next state of its plan. In training the state comes
                // from Engine.trainingReaction instead.
                if (opponentEvent == 1) {
                    opponentChanged = true;
                    if (this.gameMode == 1) {
                        opponentState = Engine.trainingReaction(false, true);
                    } else {
                        opponentState = this.fighterOpponent.nextPlanState();
                    }
                } else if ((opponentEvent == 6) && (this.fighterHuman.stateId != 24)) {
                    // Event 6 clears the human's hit streak and makes a new plan, two plans at
                    // once in mode 3. The human's counterValue then becomes counterPercent percent
                    // of the opponent's counterValue, at least 1. For example, 50 percent of 5
                    // gives 2, and 10 percent of 5 gives 0, raised to 1.
                    this.fighterHuman.hitStreak = 0;
                    if (this.gameMode != 1) {
                        if (this.gameMode == 3) {
                            this.fighterOpponent.chooseTwoPlans();
                        } else {
                            this.fighterOpponent.choosePlan();
                        }
                        opponentState = this.fighterOpponent.nextPlanState();
                        this.fighterHuman.counterValue = this.fighterOpponent.counterPercent * this.fighterOpponent.counterValue / 100;
                        opponentChanged = true;
                        if (this.fighterHuman.counterValue < 1) {
                            this.fighterHuman.counterValue = 1;
                        }
                    } else {
                        opponentChanged = true;
                        opponentState = Engine.trainingReaction(true, true);
                    }
                }

                if ((playerEvent == 2) || (opponentEvent == 2)) {
                    // When both sides land a hit on the same frame, each side is charged. The
                    // human loses health and 10 stamina (or gains charge in mode 5), and the opponent
                    // takes playerHitDamage.
                    if ((playerEvent == 2) && (opponentEvent == 2)) {
                        // both hits landed in the same frame
                        opponentChanged = true;
                        this.actionPending = true;
                        // The opponent's reaction is 57 for a strong swing and 56 otherwise. A
                        // move that is neither quick nor strong also sets specialLanded, which
                        // event 1 later counts as a special hit.
                        if (!GameScreen.isPlayerQuickSwing(this.fighterHuman.moveId)) {
                            if (!GameScreen.isPlayerStrongSwing(this.fighterHuman.moveId)) {
                                opponentState = 56;
                                this.fighterHuman.specialLanded = true;
                            } else {
                                opponentState = 57;
                                this.strongHits += 1;
                            }
                        } else {
                            opponentState = 56;
                            this.quickHits += 1;
                        }
                        // The human's reaction is 18 after a quick opponent swing and 19 for any
                        // other move.
                        if (GameScreen.isOpponentQuickSwing(this.fighterOpponent.moveId))
                            this.pendingAction = 18;
                        else
                            this.pendingAction = 19;
                        this.fighterOpponent.specialLanded = false;
                        this.fighterOpponent.dropPlan();
                        GameScreen.playMusic(25);
                        if (this.gameMode != 1) {
                            if (this.gameMode == 5) {
                                this.fighterHuman.charge += opponentHitDamage();
                                this.perfectRun = false;
                            } else {
                                this.fighterHuman.health -= opponentHitDamage();
                                this.fighterHuman.stamina -= 10;
                            }
                        } else {
                            this.hitTakenInCombo = true;
                            this.fighterHuman.stamina -= 10;
                        }
                        int damage = playerHitDamage();
                        addMeterPoints(5);
                        if (this.gameMode != 1) {
                            if (this.gameMode == 5) {
                                this.fighterOpponent.charge += damage;
                            } else {
                                this.fighterOpponent.health -= damage;
                            }
                            GameScreen.playMusic(24);
                        } else if (damage != 0) {
                            Engine.onTrainingHit();
                            GameScreen.playMusic(24);
                        }
                        this.blockCount = 0;
                    } else if (playerEvent == 2) {
                        // takesHit decides whether the hit connects. When it does not and canBlock
                        // holds, the blocked branch below runs instead.
                        if (this.fighterOpponent.takesHit(this.fighterHuman.moveId)) {
                            this.fighterOpponent.dropPlan();
                            this.fighterHuman.hitStreak += 1;
                            opponentChanged = true;
                            if (!GameScreen.isPlayerQuickSwing(this.fighterHuman.moveId)) {
                                if (GameScreen.isPlayerStrongSwing(this.fighterHuman.moveId)) {
                                    opponentState = 57;
                                    // Every hitsBeforeGuard-th consecutive hit, counted by
                                    // hitStreak, sets a flag on the opponent. The zero checks keep
                                    // the modulo from dividing by zero.
                                    if ((this.fighterHuman.hitStreak > 0)
                                            && (this.fighterOpponent.hitsBeforeGuard > 0)
                                            && (this.fighterHuman.hitStreak % this.fighterOpponent.hitsBeforeGuard == 0)) {
                                        this.fighterOpponent.guardAgainst(0);
                                    }
                                    this.strongHits += 1;
                                } else {
                                    opponentState = 56;
                                    this.fighterHuman.specialLanded = true;
                                }
                            } else {
                                opponentState = 56;
                                if ((this.fighterHuman.hitStreak > 0)
                                        && (this.fighterOpponent.hitsBeforeGuard > 0)
                                        && (this.fighterHuman.hitStreak % this.fighterOpponent.hitsBeforeGuard == 0)) {
                                    this.fighterOpponent.guardAgainst(1);
                                }
                                this.quickHits += 1;
                            }
                            int damage = playerHitDamage();
                            if (this.gameMode != 5) {
                                if (this.gameMode == 1) {
                                    if (damage != 0) {
                                        GameScreen.playMusic(24);
                                        Engine.onTrainingHit();
                                    }
                                } else {
                                    this.fighterOpponent.health -= damage;
                                    GameScreen.playMusic(24);
                                }
                            } else {
                                this.fighterOpponent.charge += damage;
                                GameScreen.playMusic(24);
                            }
                            // A connecting hit adds 10 points to the meter, or trains progress in
                            // mode 1, through addMeterPoints.
                            addMeterPoints(10);
                            if (this.gameMode != 5) {
                                if ((!GameScreen.isUninterruptibleMove(this.fighterOpponent.moveId))
                                        && (!GameScreen.isIdle(this.fighterOpponent))) {
                                    this.fighterOpponent.stamina -= this.fighterOpponent.staminaPerHit;
                                }
                                // The opponent only goes down from stamina loss when it has health
                                // left, is not in graceTicks, and the human is not in the
                                // special move. In that case stamina is clamped to 0 before the
                                // knockdown.
                                if ((this.fighterOpponent.stamina <= 0)
                                        && (this.fighterOpponent.graceTicks <= 0)
                                        && (!GameScreen.isSpecialMove(this.fighterHuman.moveId))
                                        && (this.fighterOpponent.health > 0)) {
                                    this.fighterOpponent.stamina = 0;
                                    this.fighterOpponent.knockDown(4);
                                    addMeterPoints(5);
                                }
                            } else if ((this.fighterOpponent.charge >= this.fighterOpponent.chargeCap)
                                    && (!GameScreen.isSpecialMove(this.fighterHuman.stateId))) {
                                this.fighterOpponent.charge = this.fighterOpponent.chargeCap;
                                this.fighterOpponent.knockDown(4);
                                addMeterPoints(5);
                            }
                        } else if (this.fighterOpponent.canBlock()) {
                            // A block costs the human stamina, and a blocked special still deals a
                            // quarter of its damage outside mode 1. The opponent may also queue a
                            // counter, state 18, repeated twice.
                            GameScreen.playMusic(26);
                            opponentChanged = true;
                            if (!GameScreen.isPlayerStrongSwing(this.fighterHuman.moveId)) {
                                opponentState = 54;
                            } else {
                                opponentState = 55;
                            }
                            this.fighterHuman.hitStreak = 0;
                            if (this.gameMode != 5) {
                                // The stamina cost grows as costTable falls: 10 + (5 - cost) * 2.
                                // For example, a cost of 2 gives 16, and a cost of 5 gives 10.
                                // pillow must index the 5-entry tables.
                                this.fighterHuman.stamina -= 10 + (5 - costTable[this.fighterHuman.pillow]) * 2;
                                if ((GameScreen.isSpecialMove(this.fighterHuman.stateId))
                                        && (this.gameMode != 1)) {
                                    this.fighterOpponent.health -= (playerHitDamage() / 4);
                                }
                            }
                            // The counter fires when randomBelow(100) is at most counterChance and
                            // counterDelay has run out. queueIndex steps back by one, not below 0,
                            // and 18 is stored in that slot.
                            if ((Engine.randomBelow(100) <= this.fighterOpponent.counterChance)
                                    && (this.fighterOpponent.counterDelay <= 0)) {
                                if (this.fighterOpponent.queueIndex > 0) {
                                    this.fighterOpponent.queueIndex -= 1;
                                }
                                this.fighterOpponent.queue[this.fighterOpponent.queueIndex] = 18;
                                this.fighterOpponent.counterRepeats = 2;
                            }
                        }
                    } else if (((this.fighterHuman.stateId != 14) && (this.fighterHuman.stateId != 15))
                            || ((this.fighterHuman.stateId == 14) && (this.fighterOpponent.stateId >= 39))) {
                        this.actionPending = true;
                        if (GameScreen.isOpponentStrongSwing(this.fighterOpponent.moveId)) {
                            this.pendingAction = 19;
                        } else {
                            this.pendingAction = 18;
                        }
                        this.fighterOpponent.specialLanded = false;
                        GameScreen.playMusic(25);
                        if ((this.gameMode != 1) && (this.gameMode != 5)) {
                            this.fighterHuman.health -= opponentHitDamage();
                            this.fighterHuman.stamina -= 10 + (5 - costTable[this.fighterHuman.pillow]) * 2;
                            this.fighterOpponent.hitStreak += 1;
                            // A third unanswered hit on the human with an empty opponent queue
                            // knocks the human down, but only while the human still has health.
                            if ((this.fighterOpponent.isQueueEmpty())
                                    && (this.fighterOpponent.hitStreak > 2)
                                    && (this.fighterHuman.health > 0)) {
                                this.fighterHuman.queuedFollowUp = 0;
                                this.fighterHuman.knockDown(4);
                            }
                        } else {
                            Engine.takeOpponentHit();
                        }
                    } else if (this.fighterHuman.stateId != 14) {
                        GameScreen.playMusic(26);
                        this.actionPending = true;
                        if (!GameScreen.isOpponentStrongSwing(this.fighterOpponent.moveId)) {
                            this.pendingAction = 17;
                        } else {
                            this.pendingAction = 16;
                        }
                        this.fighterOpponent.specialLanded = false;
                        this.fighterOpponent.hitStreak += 1;
                        if (this.gameMode != 1) {
                            this.fighterHuman.health -= opponentHitDamage() >> 1;
                        } else {
                            this.hitTakenInCombo = true;
                        }
                        if (this.gameMode != 5) {
                            this.fighterHuman.stamina -= 5 + (5 - costTable[this.fighterHuman.pillow]) * 2;
                        }
                    } else {
                        // A guard (14) against an opponent state below 39 blocks fully: the human
                        // loses one counterValue, gains 5 meter points and Engine.onBlock runs.
                        this.fighterHuman.counterValue -= 1;
                        this.fighterOpponent.specialLanded = true;
                        addMeterPoints(5);
                        Engine.onBlock();
                    }
                }
                // Only one fighter starts a jump per frame, and the human is checked first. The
                // human's jump overrides whatever action was chosen earlier in the frame.
                if ((this.fighterHuman.jumpRequested) && (!this.fighterHuman.jumping) && (this.fighterHuman.cooldown <= 0)) {
                    this.fighterHuman.cooldown = 0;
                    this.fighterHuman.jumping = true;
                    this.actionPending = true;
                    this.pendingAction = 24;
                } else if ((this.fighterOpponent.jumpRequested) && (!this.fighterOpponent.jumping) && (this.fighterOpponent.cooldown <= 0)) {
                    opponentChanged = true;
                    opponentState = 65;
                    this.fighterOpponent.cooldown = 0;
                    this.fighterOpponent.jumping = true;
                }
                if (this.actionPending) {
                    this.fighterHuman.setState(this.pendingAction);
                    Engine.spawnPlayerEffects(this.pendingAction);
                }
                if (opponentChanged) {
                    this.fighterOpponent.setState(opponentState);
                    Engine.spawnOpponentEffects(opponentState);
                }
                // A looping effect runs while the opponent is in state 61. effectHandle -1 means
                // none is running, so the effect starts once and stops when the state ends.
                if ((this.fighterOpponent.stateId == 61) && (this.effectHandle == -1))
                    this.effectHandle = Engine.startEffect(this.fighterOpponent, 28, 34);
                if ((this.fighterOpponent.stateId != 61) && (this.effectHandle != -1)) {
                    Engine.stopEffect(this.effectHandle);
                    this.effectHandle = -1;
                }
                // A special move triggers 45 frames of slow motion, with speed 4 held for 16
                // frames.
                if ((this.actionPending) && (GameScreen.isSpecialMove(this.pendingAction))) {
                    GameScreen.playMusic(23);
                    this.slowMotionTicks = 45;
                    setSpeed(4, 16);
                }
                if (this.slowMotionTicks > 0)
                    this.slowMotionTicks -= 1;
                updateSlowMotion();

                int opponentMove = this.fighterOpponent.stateId;
                // drawScene draws fighters[drawOrder] first and the other one on top. Order 1 puts
                // the human on top, and an attacking opponent switches it to 0 so the opponent is
                // drawn above.
                GameScreen.drawOrder = 1;
                if ((GameScreen.isOpponentQuickSwing(opponentMove)) || (GameScreen.isOpponentStrongSwing(opponentMove)) || (GameScreen.isOpponentHeavyMove(opponentMove)))
                    GameScreen.drawOrder = 0;
                break;
            }
            case 105:
                // Reloads the fight for a replay from the profile screen: the queue is cleared,
                // images 71 and 69 are released, and both sprite sets are reset before startRound.
                this.fighterOpponent.queueIndex = 0;
                GameScreen.images[71] = null;
                GameScreen.images[69] = null;
                Engine.freeMemory();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                this.fighterHuman.resetSprites(true);
                this.fighterOpponent.resetSprites(true);
                this.fighterHuman.resetSprites(false);
                this.fighterOpponent.resetSprites(false);
                startRound();
                this.stateTimer = (this.stateTimer + 1);
                flushFrame();
                break;
            case 107:
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                if (softRightPressed) {
                    // On the high-score table, only the right soft key does anything, returning
                    // through Engine.returnToMenu.
                    Engine.returnToMenu();
                }
                break;
            case 110:
                if (resumed) {
                    GameScreen.restartMusic(menuMusic);
                }
                // The pre-match text waits for any fresh key press before the intro state 6.
                if (keyJustPressed) {
                    changeState(6);
                }
                break;
            case 122:
                if ((softLeftPressed) && (this.heldKeyFrames == 1)) {
                    // Continuing past the save-failure message lays out the sound prompt it
                    // skipped and opens the first menu.
                    prepareSoundPrompt();
                    changeState(1);
                }
                break;
            default:
                // All other states are handled by Engine, which receives the key flags and the
                // resumed flag of this frame.
                Engine.handleStateKeys(this.screenState, softLeftPressed, softRightPressed, mappedKey, resumed);
                break;
        }
        this.frameTicks += 1;
    }

    /**
     * Writes the progress record in the same byte layout that state 20 reads. A
     * RecordStoreFullException sets saveFailed, after which no further saves are tried. Any other
     * failure returns quietly and leaves saveFailed unset.
     */
    public final void saveProgress() {
        if (!(this.saveFailed)) {
            try {
                RecordStore rs;
                try {
                    // Here the store is created if it is missing. A full store already fails at
                    // opening.
                    rs = RecordStore.openRecordStore("PF_STATUS", true);
                } catch (RecordStoreFullException e1) {
                    this.saveFailed = true;
                    return;
                }
                try {
                    // An empty store gets a new record through addRecord. Otherwise record 1 is
                    // overwritten.
                    boolean newRecord = (rs.getNumRecords() == 0);
                    this.saveBuffer[0] = Engine.languageIndex;
                    this.saveBuffer[1] = ((byte) ((GameScreen.musicEnabled) ? 1 : 0));

                    int i = 2;
                    for (int ti = 0; ti < 8; ++ti) {
                        this.saveBuffer[(i++)] = ((byte) (unlockFlags >> ti * 8 & 0xFF));
                    }

                    this.saveBuffer[(i++)] = this.campaignWins;
                    this.saveBuffer[(i++)] = this.campaignLosses;
                    this.saveBuffer[(i++)] = this.lossesInRow;
                    this.saveBuffer[(i++)] = this.tierLosses;

                    this.saveBuffer[(i++)] = ((byte) (this.tierStartScore >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.tierStartScore >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.tierStartScore >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.tierStartScore >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) (this.unsentCampaignScore >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentCampaignScore >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentCampaignScore >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentCampaignScore >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) (this.unsentSurvivalScore >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentSurvivalScore >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentSurvivalScore >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentSurvivalScore >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) (this.unsentLevel >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentLevel >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentLevel >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.unsentLevel >> 0 & 0xFF));

                    // The streak is stored as one signed byte, so values outside -128..127 wrap
                    // around.
                    this.saveBuffer[(i++)] = ((byte) this.campaignStreak);
                    this.saveBuffer[(i++)] = this.tierStartWins;
                    this.saveBuffer[(i++)] = this.tierStartLosses;

                    this.saveBuffer[(i++)] = ((byte) Engine.currentStep);
                    this.saveBuffer[(i++)] = ((byte) Engine.furthestStep);
                    for (int si = 0; si < 10; ++si) {
                        this.saveBuffer[(i++)] = ((byte) (highScoreTable[si] >> 24 & 0xFF));
                        this.saveBuffer[(i++)] = ((byte) (highScoreTable[si] >> 16 & 0xFF));
                        this.saveBuffer[(i++)] = ((byte) (highScoreTable[si] >> 8 & 0xFF));
                        this.saveBuffer[(i++)] = ((byte) (highScoreTable[si] >> 0 & 0xFF));
                    }

                    this.saveBuffer[(i++)] = ((byte) (this.campaignScore >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.campaignScore >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.campaignScore >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.campaignScore >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) (Engine.scoreModeTeamsBeaten >> 24 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (Engine.scoreModeTeamsBeaten >> 16 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (Engine.scoreModeTeamsBeaten >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (Engine.scoreModeTeamsBeaten >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) (this.statR >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.statR >> 0 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.campaignSpecialHits >> 8 & 0xFF));
                    this.saveBuffer[(i++)] = ((byte) (this.campaignSpecialHits >> 0 & 0xFF));

                    this.saveBuffer[(i++)] = ((byte) this.unlockedLevels);
                    this.saveBuffer[(i++)] = ((byte) this.campaignRetries);
                    this.saveBuffer[(i++)] = ((byte) this.rival1Wins);
                    this.saveBuffer[(i++)] = ((byte) this.rival2Wins);
                    this.saveBuffer[(i++)] = ((byte) this.rival3Wins);
                    this.saveBuffer[(i++)] = ((byte) this.rival4Wins);
                    this.saveBuffer[(i++)] = ((byte) this.rival5Wins);

                    // The first record gets a name length of 0, which the loader reads as a single
                    // character. Later saves store the length and the low byte of each character.
                    if (!(newRecord)) {
                        this.saveBuffer[(i++)] = ((byte) Engine.playerName.length);
                        for (int ni = 0; ni < Engine.playerName.length; ++ni)
                            this.saveBuffer[(i++)] = ((byte) Engine.playerName[ni]);
                    } else {
                        this.saveBuffer[(i++)] = 0;
                    }

                    if (newRecord)
                        rs.addRecord(this.saveBuffer, 0, i);
                    else {
                        rs.setRecord(1, this.saveBuffer, 0, i);
                    }
                    // Returning here still runs the finally block, which closes the store. A
                    // failure while closing goes to the outer catch and returns as well.
                    return;
                } catch (RecordStoreFullException e1) {
                } finally {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                return;
            }
            // Reached only after a RecordStoreFullException during writing, once the store has
            // been closed.
            this.saveFailed = true;
        }
    }

    // Splits text into scrollable lines; backslash codes set font, size, alignment or insert app properties.
    public static void layoutText(char[] text, int width) {
        // Measurement starts in font 1, so text without style codes wraps with font 1 widths.
        setFont(1, 2);
        textScroll = 0;
        // The previous layout is dropped and memory freed before the new 120-line arrays are
        // allocated.
        if (wrappedLines != null) {
            wrappedLines = null;
            lineFlags = null;
            Engine.freeMemory();
        }
        if (text != null) {
            wrappedLines = new char[120][];
            lineFlags = new byte[120];
            textLineCount = 0;
            int pos = 0;
            int length = text.length;
            StringBuffer buffer = new StringBuffer();
            while (pos < length) {
                char ch = text[pos];
                pos++;
                boolean endOfLine = (pos == length);
                // A backslash takes the next character as a code. Style codes only add bits to the
                // current line's lineFlags, while 'n' ends the line early.
                if (ch == '\\') {
                    char code = text[pos];
                    pos++;
                    switch (code) {
                        case 'b':
                            setFont(0, -1);
                            lineFlags[textLineCount]++;
                            break;
                        case 'c':
                            lineFlags[textLineCount] += 64;
                            break;
                        case 'e': {
                            // 'e', 't' and 'v' insert the vendor, name and version application
                            // properties as a line of their own, without flushing the text
                            // buffered so far.
                            char[] value = instance.midlet.getAppProperty("MIDlet-Vendor").toCharArray();
                            wrappedLines[textLineCount] = new char[value.length];
                            System.arraycopy(value, 0, wrappedLines[textLineCount], 0, value.length);
                            textLineCount++;
                            break;
                        }
                        case 'l':
                            lineFlags[textLineCount] += 16;
                            break;
                        case 'n':
                            endOfLine = true;
                            break;
                        case 'r':
                            lineFlags[textLineCount] += 32;
                            break;
                        case 's':
                            setFont(1, -1);
                            lineFlags[textLineCount] += 2;
                            break;
                        case 't': {
                            char[] value = instance.midlet.getAppProperty("MIDlet-Name").toCharArray();
                            wrappedLines[textLineCount] = new char[value.length];
                            System.arraycopy(value, 0, wrappedLines[textLineCount], 0, value.length);
                            textLineCount++;
                            break;
                        }
                        case 'u':
                            lineFlags[textLineCount] += 8;
                            break;
                        case 'v': {
                            char[] value = instance.midlet.getAppProperty("MIDlet-Version").toCharArray();
                            wrappedLines[textLineCount] = new char[value.length];
                            System.arraycopy(value, 0, wrappedLines[textLineCount], 0, value.length);
                            textLineCount++;
                            break;
                        }
                        case 'y':
                            lineFlags[textLineCount] += 4;
                            break;
                        default:
                            break;
                    }
                } else {
                    buffer.append(ch);
                }
                // Each finished line is wrapped to the width into wrapBuf paragraph 0. When it
                // needs several lines, the pieces replace it as separate entries, and its style
                // flags stay on the first piece.
                if (endOfLine) {
                    wrappedLines[textLineCount] = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), wrappedLines[textLineCount], 0);
                    buffer.delete(0, buffer.length());
                    int count = instance.layoutWrapped(wrappedLines[textLineCount], width, 0);
                    if (count > 1) {
                        wrappedLines[textLineCount] = null;
                        for (int k = 0; k < count; k++) {
                            wrappedLines[textLineCount] = new char[instance.wrapBuf[0][k].length];
                            System.arraycopy(instance.wrapBuf[0][k], 0, wrappedLines[textLineCount], 0, instance.wrapBuf[0][k].length);
                            textLineCount++;
                        }
                    } else {
                        textLineCount++;
                    }
                }
            }
            // Visible lines are counted over the area that the draw loop for state 23 uses, from y
            // 51 down to screenHeight - (10 + charHeight). For example, 320 pixels with charHeight
            // 11 gives (320 - 21 - 51) / 11 = 22.
            textVisibleLines = (screenHeight - (10 + charHeight) - 51) / charHeight;
        }
    }

    /**
     * Draws the current state. States not listed are drawn by Engine.renderScreen, and the fps
     * counter is drawn on top of any state when showFps is set.
     */
    public final void paint(Graphics g) {
        switch (this.screenState) {
            case 0:
                g.setClip(0, 0, 1, 1);
                g.drawLine(2, 2, 2, 3);
                // Screen metrics are derived once here. For example, a 240-pixel width gives
                // centerX 120, farRightX 192 (80 percent), textRightX 228 (95 percent) and margin
                // 15 (1/16).
                screenWidth = getWidth();
                screenHeight = getHeight();
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                farRightX = screenWidth * 4 / 5;
                textRightX = screenWidth * 19 / 20;
                margin = screenWidth >> 4;
                break;
            case 1:
                this.menu.drawMenu(g, 90, -1);
                drawSoftKeyIcons(g, 1, -1);
                if (this.menu.currentMenu == 1) {
                    drawSoftKeyIcons(g, -1, 2);
                    setFont(0, 8);
                    // The three prompt paragraphs from prepareSoundPrompt start four text lines
                    // above the bottom. Paragraphs 0 and 1 frame the countdown, and paragraph 2
                    // replaces them while it is paused.
                    int y = screenHeight - (charHeight << 2);
                    if (!this.countdownPaused) {
                        drawLines(g, y, 0, 17);
                        int countdownY = y + this.lineCounts[0] * charHeight;
                        // Seconds left, clamped to 1..10. For example, stateTimer 0 gives 1 + 10 =
                        // 11, shown as 10; 108 gives 2; and 119 gives 1.
                        int seconds = 1 + (120 - this.stateTimer) / 12;
                        if (seconds > 10) {
                            seconds = 10;
                        } else if (seconds < 1) {
                            seconds = 1;
                        }
                        drawTextLine(g, new StringBuffer().append(seconds).toString().toCharArray(), centerX, countdownY, 17);
                        drawLines(g, countdownY + charHeight, 1, 17);
                        break;
                    }
                    drawLines(g, y, 2, 17);
                    break;
                }
                if (this.menu.currentMenu == 4) {
                    drawSoftKeyIcons(g, -1, 2);
                }
                break;
            case 3:
                fillScreen(g, 16777215);
                // The third splash image is drawn against a ring, anchored at the top centre. The
                // others are centred on the screen.
                if (this.stateTimer == 2) {
                    Engine.drawArcRing(g, 0, 0, screenWidth, screenHeight, centerX, 0, 35, 1, 0);
                    drawImageAt(g, this.loader.backdrop, centerX, 0, 17);
                } else {
                    drawImageAt(g, this.loader.backdrop, centerX, centerY, 3);
                }
                setFont(0, 8);
                drawLines(g, screenHeight - (this.lineCounts[0] + 1) * charHeight, 0, 17);
                break;
            case 4:
            case 9: {
                int x;
                // The awards-related menus 19, 17 and 16 pass a right-side x to drawMenu. Every
                // other menu passes -1.
                if ((this.menu.currentMenu != 19) && (this.menu.currentMenu != 17) && (this.menu.currentMenu != 16)) {
                    x = -1;
                } else {
                    x = screenWidth - margin;
                }
                this.menu.drawMenu(g, 70, x);
                if (this.menu.currentMenu == 21) {
                    setFont(1, 2);
                    drawLines(g, screenHeight - (charHeight * this.lineCounts[0] + spriteData[1][2]), 0, 17);
                }
                // When Engine draws no soft keys itself, the left icon is hidden for a locked
                // item, whose fourth int in the item record is 1.
                if (!Engine.drawMenuSoftKeys(g)) {
                    int locked = this.menu.items[
                            this.menu.itemAt(this.menu.currentMenu, this.menu.rowIndex) * 4 + 3];
                    drawSoftKeyIcons(g, (locked != 1) ? 1 : -1, 2);
                }
                break;
            }
            case 5:
                drawOpponentProfile(g);
                // The right icon, for going back, is hidden once the round has ended, matching the
                // check in update.
                drawSoftKeyIcons(g, 1, this.roundEnded ? -1 : 2);
                break;
            case 6:
                drawScene(g);
                Engine.drawRoundStartText(g);
                Engine.drawFade(g, this.fadeLevel);
                break;
            case 7:
                drawScene(g);
                Engine.drawRoundEndText(g);
                Engine.drawFade(g, this.fadeLevel);
                break;
            case 8:
                drawScene(g);
                this.menu.drawPause(g, centerX, 50);
                drawSoftKeyIcons(g, 1, 2);
                break;
            case 15:
                if ((this.gameMode != 0) && (this.gameMode != 2)) {
                    if (this.gameMode == 3)
                        Engine.drawStatsScreen(g);
                    else if (this.gameMode == 5)
                        Engine.drawScoreModeResult(g);
                } else {
                    // Modes 0 and 2 draw the animated results panel. Mode 3 and mode 5 use Engine
                    // screens, and other modes draw only the soft key.
                    fillScreen(g, 10539263);
                    g.setColor(14216447);
                    Engine.drawStarBurst(g, centerX, centerY, 60, this.frameTicks);

                    // The header slides down 8 pixels per frame from -30 and stops at 16, which
                    // happens on the sixth frame.
                    int curY = -30 + this.frameTicks * 8;
                    if (curY > 16) {
                        curY = 16;
                    }
                    setFullClip(g);

                    drawMenuHeader(g, curY, 15);
                    setFont(0, 8);
                    drawTextLine(g, textLines[(matchResult == 0) ? 289 : 288], centerX, curY + 1, 17);

                    setFont(0, 2);
                    int count = Engine.resultRowPercents.length;
                    for (int hi = 0; hi < count; ++hi) {
                        // Each bar slides in 32 pixels per frame, starting 64 pixels further left
                        // per row, and stops at 81 percent of the width. For example, row 0 starts
                        // at -128 and reaches x 0 on frame 4.
                        int x = -(hi + 2 << 6) + (this.frameTicks << 5);
                        if (x > screenWidth * 81 / 100) {
                            x = screenWidth * 81 / 100;
                        }
                        Engine.drawProgressBar(g, x, Engine.resultRowPercents[hi] * screenHeight / 100, 0, true);
                    }

                    if ((this.frameTicks > 16) && (this.gameMode != 5)) {
                        char suffix = ' ';
                        int countValue = 0;
                        if (this.gameMode == 2) {
                            countValue = this.campaignStreak;
                        } else if ((this.gameMode == 0) || (this.gameMode == 3)) {
                            countValue = this.quickMatchStreak;
                        }

                        // Positive streaks use the first character of message 356 as suffix.
                        // Negative ones are shown as their absolute value with the suffix from
                        // message 357.
                        if (countValue > 0) {
                            suffix = textLines[356][0];
                        } else if (countValue < 0) {
                            countValue *= -1;
                            suffix = textLines[357][0];
                        }
                        drawThreeLabels(g, Engine.resultRowPercents[0] * screenHeight / 100, textLines[305], null, new StringBuffer().append(" ").append(countValue).append(suffix).toString().toCharArray());
                    }

                    int scoreValue = 0;
                    // Accuracy is total hits times 100 divided by total swings, and stays 0 when
                    // nothing was swung. For example, 6 hits in 8 swings show 75%, worth 750
                    // points when matchScore is nonzero.
                    int totalShots = this.quickSwings + this.strongSwings + this.specialSwings;
                    if (totalShots > 0) {
                        scoreValue = (this.quickHits + this.strongHits + this.specialHits) * 100 / totalShots;
                    }
                    if (this.frameTicks > 18) {
                        int yPos = Engine.resultRowPercents[1] * screenHeight / 100;
                        char[] left = textLines[160];
                        char[] right = new StringBuffer().append(scoreValue).append("%").toString().toCharArray();
                        // Bonus points only count when matchScore is nonzero. Otherwise the value
                        // is shown and its total is 0.
                        int sum = scoreValue * (this.matchScore != 0 ? 10 : 0);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if (this.frameTicks > 20) {
                        int yPos = Engine.resultRowPercents[2] * screenHeight / 100;
                        char[] left = textLines[161];
                        char[] right = new StringBuffer().append(this.quickHits).toString().toCharArray();
                        int sum = this.quickHits * (this.matchScore == 0 ? 0 : 5);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if (this.frameTicks > 22) {
                        int yPos = Engine.resultRowPercents[3] * screenHeight / 100;
                        char[] left = textLines[162];
                        char[] right = new StringBuffer().append(this.strongHits).toString().toCharArray();
                        int sum = this.strongHits * (this.matchScore == 0 ? 0 : 5);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if (this.frameTicks > 24) {
                        int yPos = Engine.resultRowPercents[4] * screenHeight / 100;
                        char[] left = textLines[163];
                        char[] right = new StringBuffer().append(this.specialHits).toString().toCharArray();
                        int sum = this.specialHits * (this.matchScore == 0 ? 0 : 100);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if ((this.frameTicks > 24) && (this.gameMode != 5)) {
                        // healthLeftCount is zeroed by resetRoundStats, so this line must only run once
                        // healthLeftCount is set, or it divides by zero.
                        int rate = this.healthLeftSum * 100 / (this.fighterHuman.maxHealth * this.healthLeftCount);
                        int yPos = Engine.resultRowPercents[5] * screenHeight / 100;
                        char[] left = textLines[164];
                        char[] right = new StringBuffer().append(rate).toString().toCharArray();
                        int sum = rate * (this.matchScore == 0 ? 0 : 10);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if ((this.frameTicks > 26) && (this.gameMode != 5)) {
                        // Accumulated time left is divided by 12 and counts 10 points per unit.
                        // For example, 600 gives 50 and 500 points.
                        int bonus = this.timeLeftSum / 12;
                        int yPos = Engine.resultRowPercents[6] * screenHeight / 100;
                        char[] left = textLines[166];
                        char[] right = new StringBuffer().append(bonus).toString().toCharArray();
                        int sum = bonus * (this.matchScore != 0 ? 10 : 0);
                        drawThreeLabels(g, yPos, left, right, new StringBuffer().append(sum).toString().toCharArray());
                    }
                    if (this.frameTicks > 28) {
                        drawThreeLabels(g, Engine.resultRowPercents[7] * screenHeight / 100, textLines[168], null, new StringBuffer().append(" ").append(this.matchScore).toString().toCharArray());
                    }
                }
                drawSoftKeyIcons(g, 1, -1);
                break;
            case 16:
                fillScreen(g, 0);
                this.menu.drawMenu(g, 70, -1);
                drawSoftKeyIcons(g, 1, -1);
                break;
            case 18:
                Engine.drawAwardNotice(g);
                drawSoftKeyIcons(g, 1, -1);
                break;
            case 20: {
                fillScreen(g, 10539263);
                // The bar sits at 95 percent of the height and is 1/25 of it tall, inset by one
                // pixel on each side for the fill.
                int y = screenHeight * 19 / 20;
                int totalWidth = farRightX;
                int barHeight = screenHeight / 25;
                int x = screenWidth - totalWidth >> 1;
                g.setColor(15631909);
                g.fillRect(x, y, totalWidth, barHeight);
                int fillWidth = totalWidth - 2 - 2;
                // Each load step is worth an equal integer width. For example, farRightX 192 gives
                // a 188-pixel fill and 8 pixels per step of 22, so step 5 draws 40 pixels.
                int stepSize = fillWidth / barTotal;
                int doneWidth = barProgress * stepSize;
                y++;
                barHeight -= 2;
                x++;
                if (loadStep != -1) {
                    fillWidth = doneWidth + loadStep * stepSize;
                }
                g.setColor(16770360);
                g.fillRect(x, y, fillWidth, barHeight);
                break;
            }
            case 21:
            case 24:
            case 105:
            case 110: {
                fillScreen(g, 10539263);
                int y = screenHeight - 30 >> 1;
                drawMenuHeader(g, y, 30);
                setFont(0, 2);
                // The title message is framed by two sprites placed against its measured width
                // when image 62 is loaded.
                int w = drawTextLine(g, textLines[355], centerX, y, 17);

                Image gfxSrc = GameScreen.images[62];
                if (gfxSrc != null) {
                    int left = centerX - (w >> 1);
                    int right = centerX + (w >> 1);
                    drawSprite(g, gfxSrc, left, y, spriteData[37], 24);
                    drawSprite(g, gfxSrc, right, y, spriteData[38], 20);
                }
                setFullClip(g);

                int totalWidth = farRightX;
                int barHeight = screenHeight / 25;
                int containerHeight = barHeight - 2;
                int containerX = screenWidth - totalWidth >> 1;
                g.setColor(238, 134, 37);
                int barY = y + 15;
                g.fillRect(containerX, barY, totalWidth, barHeight);
                int containerWidth = totalWidth - 2 - 2;
                int stepSize = containerWidth / barTotal;
                // The fill covers barProgress plus stateTimer steps. It is drawn at full width
                // when it would overflow, when stateTimer is -1, or in state 110.
                int fullWidth = barProgress * stepSize + this.stateTimer * stepSize;
                if ((fullWidth <= containerWidth) && (this.stateTimer != -1) && (this.screenState != 110)) {
                    containerWidth = fullWidth;
                }
                g.setColor(255, 229, 56);
                g.fillRect(containerX + 1, barY + 1, containerWidth, containerHeight);

                if (this.screenState == 110) {
                    setFont(0, 8);
                    drawLines(g, screenHeight - (this.lineCounts[0] + 1) * charHeight, 0, 17);
                }
                break;
            }
            case 23: {
                fillScreen(g, 10539263);
                drawMenuHeader(g, 16, 15);
                setFont(0, 2);
                drawTextLine(g, titleText, centerX, 16, 17);

                // Drawing starts at the scroll position. The styles of the lines above it are
                // replayed first, so the first visible line gets the font, colour and alignment in
                // force at that point.
                int count = textScroll;
                scrollColor = 2;
                scrollFont = 1;
                setFont(1, 8);
                int align = 4;
                int curX = 9;
                int curY = 51;
                // replay the style codes of the lines scrolled out of view
                for (int pi = 0; pi < textScroll; ++pi) {
                    byte rowFlags = lineFlags[pi];
                    int alignFlag = lineAnchorOf(rowFlags);
                    if (alignFlag != -1) {
                        curX = lineXFor(alignFlag);
                        align = alignFlag;
                    }
                    int font = lineFontOf(rowFlags);
                    if (font != -1) {
                        scrollFont = font;
                    }
                    int size = lineColorOf(rowFlags);
                    if (size != -1) {
                        scrollColor = size;
                    }
                }
                setFont(scrollFont, scrollColor);

                for (; (curY < screenHeight - (10 + charHeight)) && (count < textLineCount); count++, curY += charHeight) {
                    if (lineFlags[count] != 0) {
                        int size = lineColorOf(lineFlags[count]);
                        int font = lineFontOf(lineFlags[count]);
                        if ((font != -1) || (size != -1)) {
                            setFont(font, size);
                        }
                        int alignFlag = lineAnchorOf(lineFlags[count]);
                        if (alignFlag != -1) {
                            curX = lineXFor(alignFlag);
                            align = alignFlag;
                        }
                    }
                    // Alignment bits are combined with the top anchor (0x10), so each line is
                    // anchored at its top edge.
                    drawTextLine(g, wrappedLines[count], curX, curY, 0x10 | align);
                }

                boolean hasPrev = textScroll > 0;
                // The down arrow shows while lines remain below the last visible one, using the
                // same limit as the scrolling in update.
                boolean hasNext = textScroll < textLineCount - textVisibleLines;
                Engine.drawBlinkArrows(g, screenWidth - 5 - 3, 66, screenHeight * 8 / 10 - 51 - 7, this.frameTicks, hasPrev, hasNext);

                drawSoftKeyIcons(g, -1, 2);
                break;
            }
            case 26:
                break;
            case 60:
                drawScene(g);
                drawSoftKeyIcons(g, -1, 0);
                break;
            case 107: {
                fillScreen(g, 10539263);
                drawMenuHeader(g, 16, 15);
                setFont(0, 2);
                drawTextLine(g, textLines[24], centerX, 16, 17);

                int y = 60;
                boolean highlighted = false;
                // Without a chosen row every row uses colour 2. Otherwise the chosen row uses
                // colour 2 and the others colour 8.
                int rowColor = (lastChosenRow == -1) ? 2 : 8;
                setFont(1, rowColor);
                for (int ri = 0; ri < 5; ++ri) {
                    if (ri == lastChosenRow) {
                        setFont(1, 2);
                        highlighted = true;
                    } else if (highlighted) {
                        setFont(1, rowColor);
                        highlighted = false;
                    }
                    drawChar(g, (char) (49 + ri), 5, y, 20);
                    // The name is looked up as message 367 plus the stored offset, and
                    // insertHighScore stores offset 0 for a new entry.
                    drawTextLine(g, textLines[(367 + highScoreTable[(ri * 2 + 0)])], centerX, y, 17);

                    int scoreValue = highScoreTable[(ri * 2 + 1)];
                    int digits = digitCount(scoreValue);
                    // The score is written into nameBuf with exactly its own number of digits and
                    // drawn right-aligned 5 pixels from the edge.
                    formatNumber(this.nameBuf, 0, scoreValue, digits, true);
                    drawTextAt(g, this.nameBuf, digits, screenWidth - 5, y, 24);

                    y += charHeight;
                }
                drawSoftKeyIcons(g, -1, 2);
                break;
            }
            case 122:
                fillScreen(g, 10539263);
                setFont(0, 2);
                drawLines(g, centerY, 0, 17);
                drawSoftKeyIcons(g, 1, -1);
                break;
            default:
                Engine.renderScreen(g, this.screenState);
                break;
        }

        if (this.showFps) {
            // Writes the frame rate as four right-aligned digits after the label and anchors it at
            // the bottom-right corner (BOTTOM | RIGHT = 40).
            formatNumber(this.fpsBuffer, 5, Pillowfight.fps, 4, false);
            setFont(1, 2);
            drawTextLine(g, this.fpsBuffer, screenWidth, screenHeight, 40);
        }
    }

    /**
     * Draws the opponent profile with the same slide-in timing as the results panel: bars first,
     * then the label rows every two frames from frame 16. The wrapped team description from
     * paragraph 0 follows one line per two frames.
     */
    public final void drawOpponentProfile(Graphics g) {
        fillScreen(g, 10539263);
        int left = screenWidth;
        // The star burst enters from 60 pixels past the right edge at 8 pixels per frame and stops
        // at the edge on frame 8.
        int right = left + 60 - this.frameTicks * 8;
        if (right < left) {
            right = left;
        }
        g.setColor(14216447);
        Engine.drawStarBurst(g, right - 30, centerY, 60, this.frameTicks);

        int titleY = -30 + this.frameTicks * 8;
        if (titleY > 16)
            titleY = 16;

        drawMenuHeader(g, titleY, 30);
        setFont(0, 2);
        // Each team uses five messages from 67 + team * 5: the name, two values, a third value and
        // the description, which state 21 wrapped.
        drawTextLine(g, textLines[(67 + selectedTeam * 5)], centerX, titleY + 1, 17);

        // teamInfoRows holds pairs of (stop x, y) for each bar. The first four bars use style 0
        // and the rest style 2.
        int count = Engine.teamInfoRows.length >> 1;
        for (int hi = 0; hi < count; ++hi) {
            int x = -(hi + 2 << 6) + (this.frameTicks << 5);
            int idx = hi << 1;
            if (x > Engine.teamInfoRows[idx]) {
                x = Engine.teamInfoRows[idx];
            }
            Engine.drawProgressBar(g, x, Engine.teamInfoRows[idx + 1], (hi < 4) ? 0 : 2, false);
        }

        if (this.frameTicks > 16) {
            drawLabelPair(g, Engine.teamInfoRows[1], textLines[63], textLines[(68 + selectedTeam * 5)]);
        }
        if (this.frameTicks > 18) {
            drawLabelPair(g, Engine.teamInfoRows[3], textLines[64], textLines[(69 + selectedTeam * 5)]);
        }
        if (this.frameTicks > 20) {
            drawLabelPair(g, Engine.teamInfoRows[5], textLines[65], null);
        }
        if (this.frameTicks > 22) {
            drawLabelPair(g, Engine.teamInfoRows[5] + 14, null, textLines[(70 + selectedTeam * 5)]);
        }
        if (this.frameTicks > 24) {
            drawLabelPair(g, Engine.teamInfoRows[7], textLines[66], null);
        }
        setFont(1, 2);
        int y = Engine.teamInfoRows[7] + 14;
        for (int li = 0; li < this.lineCounts[0]; ++li) {
            if (this.frameTicks > 26 + (li << 1)) {
                drawTextLine(g, this.wrapBuf[0][li], 2, y, 0);
            }
            y += 10;
        }

        // The portrait frame is chosen by the opponent's model letter, starting at sprite frame
        // 56.
        int cIdx = opponentModelIndex();
        if (56 + cIdx <= spriteData.length)
            drawSprite(g, GameScreen.images[69], right, 190, spriteData[(56 + cIdx)], 40);
    }

    public final void drawRoad(Graphics g) {
        g.setColor(2758681);
        g.fillRect(0, 0, screenWidth, 8);

        g.setColor(3152401);
        g.fillRect(0, screenHeight - 8 - 20, screenWidth, screenHeight - 8 - 20);

        g.setColor(6368808);
        g.fillRect(0, 188, screenWidth, screenHeight - 188 - 8 - 20);

        Image tiles = GameScreen.getImage(59);
        int y = 8;
        // Each layer row packs six tiles into nibbles, the lowest nibble first. Road rows subtract
        // 1 from the nibble, so nibble 3 takes source x 60. Row 2 is moved 60 pixels further down.
        for (int q = 0; q < Engine.layerCounts[0]; q++) {
            int x = 0;
            int tileRow = 7763574;
            switch (q) {
                case 0:
                    tileRow = 1577345;
                    break;
                case 1:
                    tileRow = 2302514;
                    break;
                case 2:
                    y += 60;
                    tileRow = 4539476;
                    break;
                default:
                    break;
            }

            // The pattern repeats every 180 pixels, which is six 30-pixel tiles. Java's % keeps
            // the sign, so a negative scroll starts the row one period to the right.
            int scroll = (scrollX + this.fighterHuman.bounce) % 180;
            boolean done = false;
            if (scroll < 0) {
                x = 180;
            }
            // tiles wrap around once the row passes the right edge
            for (int p = 0; p < 6; ++p) {
                drawImageClipped(g, tiles, x + scroll, y, ((tileRow >> (p << 2) & 0xF) - 1) * 30, 0, 30, 30, 0);
                x += 30;
                if ((x + scroll > screenWidth) && (!done)) {
                    done = true;
                    // 210 is one 180-pixel period plus the 30 already added, so the same tile is
                    // drawn again one period to the left. For example, with scroll 100 on a
                    // 176-pixel screen, tile 2 is drawn at 160 and again at -20, and tiles 3 to 5
                    // fill 10 to 100.
                    x -= 210;
                    --p;
                }
            }
            y += 30;
        }

        setFullClip(g);
        g.setColor(7224379);
        g.fillRect(0, 68, screenWidth, 60);

        g.setColor(5846071);
        g.fillRect(0, 68, screenWidth, 4);

        Engine.drawRoadDetails(g);
    }

    /**
     * Draws the backdrop layer rows with the same six-tile wrap as drawRoad, but here the nibble
     * is used as the tile index directly.
     */
    public static void drawBackdrop(Graphics g) {
        Image tiles = GameScreen.getImage(72);
        int y = -5;
        for (int q = 0; q < Engine.layerCounts[1]; q++) {
            int x = 0;
            int scroll = (scrollX + instance.fighterHuman.bounce) % 180;
            boolean done = false;
            if (scroll < 0) {
                x = 180;
            }
            int tileRow = Engine.backdropTileRows[q];
            for (int p = 0; p < 6; ++p) {
                drawImageClipped(g, tiles, x + scroll, y, (tileRow >> (p << 2) & 0xF) * 30, 0, 30, 30, 0);
                x += 30;
                if ((x + scroll > screenWidth) && (!done)) {
                    done = true;
                    x -= 210;
                    --p;
                }
            }
            y += 30;
        }
        Engine.drawBackdropDetails(g);
    }

    /**
     * Draws the cloud layer rows like drawBackdrop. Each tile is anchored at its top-left (anchor
     * 20), which drawImageClipped treats like anchor 0.
     */
    public static void drawClouds(Graphics g) {
        int y = 0;
        Image tiles = GameScreen.getImage(58);
        for (int q = 0; q < Engine.layerCounts[1]; q++) {
            int x = 0;
            boolean done = false;
            int scroll = (scrollX + instance.fighterHuman.bounce) % 180;
            if (scroll < 0) {
                x = 180;
            }
            int tileRow = Engine.cloudTileRows[q];
            for (int p = 0; p < 6; ++p) {
                drawImageClipped(g, tiles, x + scroll, y, (tileRow >> (p << 2) & 0xF) * 30, 0, 30, 30, 20);
                x += 30;
                if ((x + scroll > screenWidth) && (!done)) {
                    done = true;
                    x -= 210;
                    --p;
                }
            }
            y += 30;
        }
        Engine.drawCloudDetails(g);
    }

    /**
     * Draws the first count characters with per-glyph clipping into the single font strip. The row is
     * chosen by the font index times glyphHeight. It returns the full measured width, whatever the
     * anchor.
     */
    public static final int drawTextAt(Graphics g, char[] text, int count, int x, int y, int anchor) {
        if (count >= text.length) {
            count = text.length;
        }
        // Alignment needs the full width before any glyph is drawn, so the line is measured first.
        int width = measureLine(text, count);
        int left = alignXOf(x, width, anchor);
        int top = alignYOf(y, anchor);

        for (int ci = 0; ci < count; ++ci) {
            char character = text[ci];
            int font = fontIndexOf(character);
            int glyph = glyphIndexFor(character, font);
            // -256 draws nothing and takes no space, and any other negative index leaves a 5-pixel
            // gap. A glyph advances by its width plus 1.
            if (glyph != -256) {
                if (glyph >= 0) {
                    int imageX = left - glyphOffsets[font][glyph];
                    byte w = glyphWidths[font][glyph];
                    // Each row of the strip is glyphHeight tall, so the image is shifted up by row
                    // * glyphHeight to bring the needed row into the clip.
                    int imageY = top - 1 - font * glyphHeight;
                    g.setClip(left, top - 1, w, glyphHeight);
                    g.drawImage(fontImage, imageX, imageY, 0);
                    left += w + 1;
                } else {
                    left += 5;
                }
            }
        }
        return width;
    }

    /**
     * Draws one character and returns its glyph width without the 1-pixel spacing. It returns 0
     * for a gap or a zero-width character.
     */
    public static final int drawChar(Graphics g, char character, int x, int y, int anchor) {
        int font = fontIndexOf(character);
        int glyph = glyphIndexFor(character, font);
        if (glyph != -1 && glyph != -256) {
            byte w = glyphWidths[font][glyph];
            int top = alignYOf(y, anchor);
            int left = alignXOf(x, w, anchor);
            int imageY = top - 1 - font * glyphHeight;
            int imageX = left - glyphOffsets[font][glyph];
            g.setClip(left, top - 1, glyphWidths[font][glyph], glyphHeight);
            g.drawImage(fontImage, imageX, imageY, 0);
            return w;
        }
        return 0;
    }

    /**
     * Shows one frame of a larger image by clipping to the frame's rectangle and offsetting the
     * image by the frame's source position. Anchor bits follow the MIDP values: 8 right, 1
     * horizontal centre, 32 bottom, 2 vertical centre. The clip is left set, so callers restore it
     * with setFullClip.
     */
    public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        if ((anchor & 0x8) == 8) {
            x -= width;
        } else if ((anchor & 0x1) == 1) {
            x -= width >> 1;
        }
        if ((anchor & 0x20) == 32) {
            y -= height;
        } else if ((anchor & 0x2) == 2) {
            y -= height >> 1;
        }

        g.setClip(x, y, width, height);
        if (image != null)
            g.drawImage(image, x - srcX, y - srcY, 0);
    }

    /**
     * Greedy word wrap into wrapBuf[paragraphIndex]. lineStartIndex marks where the current line
     * began and wordIndex where the current word began. wordWidth and lineWidth measure the open
     * word and the words already accepted on the line. It returns the number of lines and also
     * stores it in lineCounts.
     */
    public final int layoutWrapped(char[] srcText, int targetWidth, int paragraphIndex) {
        int lineStartIndex = 0;
        int lineCount = 0;
        int wordWidth = 0;
        int lineWidth = 0;
        int wordIndex = 0;
        this.lineLimits[paragraphIndex] = targetWidth;
        int intLength = srcText.length;
        for (int index2 = 0; index2 < intLength; ++index2) {
            char characterValue = srcText[index2];
            int glyphId = fontIndexOf(characterValue);
            int gId = glyphIndexFor(characterValue, glyphId);
            int charWidth;
            if (gId != -256) {
                if (gId < 0) {
                    charWidth = 5;
                } else {
                    try {
                        // Glyph indices outside the width table are measured as 0 pixels.
                        charWidth = 1 + glyphWidths[glyphId][gId];
                    } catch (Exception e1) {
                        charWidth = 0;
                    }
                }
            } else {
                charWidth = 0;
            }
            boolean isSpace = (characterValue == ' ') || (characterValue == '\u0082') || (characterValue == '\u200b');

            wordWidth += charWidth;
            if (wordWidth > targetWidth) {
                // a single word wider than the line is cut at this character
                char[] segment;
                if (lineStartIndex != wordIndex) {
                    segment = new char[wordIndex - lineStartIndex - 1];
                    System.arraycopy(srcText, lineStartIndex, segment, 0, segment.length);
                    this.wrapBuf[paragraphIndex][lineCount] = segment;
                    ++lineCount;
                }
                segment = new char[index2 - wordIndex];
                System.arraycopy(srcText, wordIndex, segment, 0, segment.length);
                this.wrapBuf[paragraphIndex][lineCount] = segment;
                wordWidth = charWidth;
                wordIndex = index2;
                ++lineCount;
                lineStartIndex = index2;
            } else if (wordWidth + lineWidth > targetWidth) {
                char[] segment = new char[wordIndex - lineStartIndex];
                System.arraycopy(srcText, lineStartIndex, segment, 0, segment.length);
                this.wrapBuf[paragraphIndex][lineCount] = segment;
                ++lineCount;
                lineStartIndex = wordIndex;
                lineWidth = 0;
            } else if (isSpace) {
                lineWidth += wordWidth;
                wordWidth = 0;
                wordIndex = index2 + 1;
            }
            // The final character flushes whatever remains from the current line start.
            if (index2 == intLength - 1) {
                char[] segment = new char[index2 - lineStartIndex + 1];
                System.arraycopy(srcText, lineStartIndex, segment, 0, segment.length);
                this.wrapBuf[paragraphIndex][lineCount] = segment;
                ++lineCount;
            }
        }
        this.lineCounts[paragraphIndex] = lineCount;
        return lineCount;
    }

    /**
     * Sums the widths of the first count characters, with the same spacing rules as drawTextAt. A
     * character whose glyph index is outside the tables adds nothing.
     */
    public static int measureLine(char[] text, int count) {
        int width = 0;
        for (int k = count - 1; k >= 0; k--) {
            char character = text[k];
            try {
                int font = fontIndexOf(character);
                int glyph = glyphIndexFor(character, font);
                if (glyph != -256) {
                    if (glyph >= 0) {
                        width += 1 + glyphWidths[font][glyph];
                    } else {
                        width += 5;
                    }
                }
            } catch (Exception e1) {
            }
        }
        return width;
    }

    /**
     * Writes value right-aligned in decimal into buffer[start .. start + width - 1] and fills the
     * unused left positions with spaces. clear blanks the whole buffer first, and width is cut to
     * fit the buffer. For example, 42 with width 4 gives "  42", and 0 writes a single '0'.
     */
    public static final void formatNumber(char[] buffer, int start, int value, int width, boolean clear) {
        int length = buffer.length;
        if (length == 0)
            return;
        if (clear) {
            for (int k = 0; k < buffer.length; ++k)
                buffer[k] = ' ';
        }
        if (start + width > length) {
            width = length - start;
        }
        boolean done = false;
        int pos = start + width - 1;
        for (int k = 0; k < width; ++k) {
            if (done)
                buffer[pos] = ' ';
            else {
                buffer[pos] = ((char) (value % 10 + 48));
                value /= 10;
            }
            --pos;
            if (value == 0)
                done = true;
        }
    }

    /**
     * Draws the shadowed title panel, with a row of sprite 35 tiles every 13 pixels above it and
     * below it.
     */
    public final void drawMenuHeader(Graphics g, int y, int height) {
        setFullClip(g);
        Engine.drawShadowedPanel(g, -1, y, screenWidth + 3, height, centerX, this.frameTicks);
        Image image = GameScreen.getImage(62);
        int x2 = 0;
        int y1 = y + height + 6;
        int y2 = y - 15 + 1;
        if (35 <= spriteData.length) {
            for (; x2 < screenWidth; x2 += 13) {
                drawSprite(g, image, x2, y2, spriteData[35], 0);
                drawSprite(g, image, x2, y1, spriteData[35], 0);
            }
        }
    }

    /**
     * Draws a text label followed by count icons, starting 90 pixels right of x and spaced 10
     * pixels apart. drawPillowStats uses it to show each pillow table value.
     */
    private static void drawStatBar(Graphics g, int textId, int count, int x, int y) {
        drawTextById(g, textId, x, y, 0);
        Image image = GameScreen.images[7];
        if (55 <= spriteData.length) {
            for (int i = 0; i < count; i++) {
                drawSprite(g, image, x + 90 + i * 10, y, spriteData[55], 20);
            }
        }
    }

    /**
     * Draws the label in colour 8 and the value in colour 2 directly after it. Either may be null.
     */
    private static void drawLabelPair(Graphics g, int y, char[] label, char[] value) {
        int xpos = 0;
        if (label != null) {
            setFont(0, 8);
            xpos = drawTextLine(g, label, 2, y, 20);
        }
        if (value != null) {
            setFont(0, 2);
            drawTextLine(g, value, 2 + xpos, y, 20);
        }
    }

    /**
     * Three columns: the label at the left edge, the value right-aligned 14 pixels short of 81
     * percent of the width, and the points right-aligned at the screen edge. Null parts are
     * skipped.
     */
    public static void drawThreeLabels(Graphics g, int y, char[] label, char[] value, char[] points) {
        if (label != null) {
            setFont(0, 8);
            drawTextLine(g, label, 2, y, 20);
        }
        if (value != null) {
            setFont(0, 2);
            drawTextLine(g, value, screenWidth * 81 / 100 - 14, y, 24);
        }
        if (points != null) {
            setFont(0, 8);
            drawTextLine(g, points, screenWidth, y, 24);
        }
    }

    /**
     * Passing -1 for the font keeps the current font and only changes the colour. The font image id
     * is the base for the font plus 1 for colour 4 or plus 68 for colour 8.
     */
    public static final void setFont(int font, int color) {
        if (font != -1) {
            fontIndex = font;
        }
        // Even when only the colour changes, all tables and sizes are reloaded from fontIndex. For
        // example, font 1 in colour 8 uses image 2 + 68 = 70, and font 0 in colour 4 uses image 1.
        glyphOffsets = fontOffsetSets[fontIndex];
        int imageId = 0;
        glyphWidths = fontWidthSets[fontIndex];
        fontCharset = fontCharsets[fontIndex];
        glyphHeight = Engine.fontHeights[fontIndex];
        if (fontIndex == 1) {
            charHeight = 11;
            charSpacing = 12;
            imageId = 2;
        } else if (fontIndex == 0) {
            imageId = 0;
            charHeight = 14;
            charSpacing = 16;
        } else if (fontIndex == 2) {
            imageId = 67;
            charHeight = 27;
            charSpacing = 29;
        }
        if (color == 4) {
            imageId++;
        } else if (color == 8) {
            imageId += 68;
        }
        fontImage = GameScreen.getImage(imageId);
    }

    /**
     * Chooses the level kind, using a pending choice once if one is set, then releases menu and
     * level images and sets the loading bar size. The loading itself runs in state 21 on the next
     * frame.
     */
    public final void startMatch(int screen) {
        if (pendingLevel == -1) {
            levelKind = Engine.chooseLevelKind();
        } else {
            levelKind = pendingLevel;
            pendingLevel = -1;
        }
        this.pendingScreen = screen;
        GameScreen.unloadImages();
        GameScreen.unloadLevelImages();
        GameScreen.images[61] = null;
        GameScreen.images[59] = null;
        Engine.freeMemory();
        menuMusic = GameScreen.pickMusic(menuMusic);
        barProgress = 0;
        // Screens 1 and 2 use a 10-step bar, matching the ten stateTimer steps that state 21
        // performs.
        if (screen != 2 && screen != 1) {
            barTotal = 22;
        } else {
            barTotal = 10;
        }
        changeState(21);
        this.stateTimer = 0;
    }

    /**
     * Records the round winner and adds the point to roundTally, then enters the round-end state
     * at speed 6 for 18 frames. For example, in mode 0 two human rounds make the tally 2 and end
     * the match. In mode 3 a single win adds 2 at once.
     */
    private void endRound(int winner) {
        roundWinner = winner;
        if (roundWinner == 0) {
            roundTally += 1;
            if ((instance.gameMode == 5) || (instance.gameMode == 3) || (instance.gameMode == 6) || (instance.gameMode == 7) || (instance.gameMode == 8)) {
                roundTally += 1;
            }
        } else if (roundWinner == 1) {
            roundTally += 16;
            if ((instance.gameMode == 5) || (instance.gameMode == 3) || (instance.gameMode == 6) || (instance.gameMode == 7) || (instance.gameMode == 8)) {
                roundTally += 16;
            }
        }
        instance.stateTimer = 0;
        setSpeed(6, 18);
        changeState(7);
    }

    /**
     * Restores every saved value to its default, locks menu items 87 to 124, copies
     * Engine.highScores as the starting table and saves at once, so a record exists afterwards.
     * Demo mode starts with furthestStep 3.
     */
    private void resetProgress() {
        GameScreen.musicEnabled = false;
        unlockFlags = 0L;
        this.campaignWins = 0;
        this.campaignLosses = 0;
        this.lossesInRow = 0;
        this.tierLosses = 0;
        this.tierStartScore = 0;
        this.fighterHuman.pillow = 0;
        this.fighterHuman.variant = 0;
        this.fighterHuman.formatVersion = 0;
        this.unsentCampaignScore = 0;
        this.unsentSurvivalScore = 0;
        this.unsentLevel = 0;
        this.statQ = 0;
        this.campaignStreak = 0;
        this.quickMatchStreak = 0;
        this.tierStartWins = 0;
        this.tierStartLosses = 0;
        Engine.currentStep = -1;
        Engine.furthestStep = 0;
        if (demoMode) {
            Engine.furthestStep = 3;
        }
        this.campaignScore = 0;
        this.statR = 0;
        this.statZ = 0;
        this.campaignSpecialHits = 0;
        this.unlockedLevels = 0;
        this.progressCounter = 0;
        this.campaignRetries = 0;
        this.rival1Wins = 0;
        this.rival2Wins = 0;
        this.rival3Wins = 0;
        this.rival4Wins = 0;
        this.rival5Wins = 0;
        Engine.playerName = new char[1];
        Engine.playerName[0] = '\0';
        Engine.scoreModeTeamsBeaten = 0;

        for (int i = 87; i <= 124; ++i) {
            this.menu.setItemLocked(i, 1);
        }

        Engine.setupSlotMenu(this.menu);
        if (highScoreTable != null)
            highScoreTable = null;
        highScoreTable = new int[10];
        System.arraycopy(Engine.highScores, 0, highScoreTable, 0, 10);

        saveProgress();
    }

    /**
     * Lays out the three paragraphs of the first menu's sound prompt at 80 percent width and
     * preselects the row that matches the current music setting.
     */
    public final void prepareSoundPrompt() {
        this.menu.selectRow(GameScreen.musicEnabled ? 0 : 1);
        this.frameTicks = 0;
        setFont(0, 2);
        layoutWrapped(textLines[6], farRightX, 0);
        layoutWrapped(textLines[7], farRightX, 1);
        layoutWrapped(textLines[383], farRightX, 2);
    }

    /**
     * Only records the key for the next update, apart from the debug keys. With meterKeys on, '1'
     * fills the special meter and '3' empties it.
     */
    public final void keyPressed(int key) {
        this.lastKeyCode = key;
        this.currentKey = this.lastKeyCode;
        this.keyHeld = true;
        if ((key == 49) && (this.meterKeys)) {
            this.fighterHuman.specialMeter = 100;
            return;
        }
        if ((key == 51) && (this.meterKeys)) {
            this.fighterHuman.specialMeter = 0;
            return;
        }
        GameScreen tgt;
        // With the debug toggle on, '7' empties the opponent's health and '9' the human's. Mode 5
        // ends the bout by filling the charge to its cap instead.
        if ((key != 55) || (!(this.knockOutKeys))) {
            if ((key != 57) || (!(this.knockOutKeys))) {
                return;
            }
            if (this.gameMode == 5) {
                this.fighterHuman.charge = this.fighterHuman.chargeCap;
                this.fighterHuman.setState(25);
                this.fighterHuman.knockDown(4);
                return;
            }
            tgt = this.fighterHuman;
        } else {
            if (this.gameMode == 5) {
                this.fighterOpponent.charge = this.fighterOpponent.chargeCap;
                this.fighterOpponent.setState(67);
                this.fighterOpponent.knockDown(4);
                return;
            }
            tgt = this.fighterOpponent;
        }
        tgt.health = 0;
    }

    /**
     * Clears any key state when the canvas is shown again, so a key held while it was hidden is
     * not seen as still down.
     */
    public final void showNotify() {
        this.midlet.paused = false;
        this.lastKeyCode = -1000;
        this.currentKey = this.lastKeyCode;
        this.keyHeld = false;
        // Returning from the background during loading or on the first menu sets countdownPaused, so
        // the auto-select countdown waits for a fresh key press.
        if ((this.screenState == 20) || ((this.screenState == 1) && (this.menu.currentMenu == 1)))
            this.countdownPaused = true;
    }

    /**
     * Only the intro, the fight and state 17 can be paused. pauseGame saves the state and frame
     * count that command 4 restores, and stops the music in every case.
     */
    public final void pauseGame() {
        if ((this.screenState == 6) || (this.screenState == 60) || (this.screenState == 17)) {
            this.lastState = this.screenState;
            this.savedTimer = this.frameTicks;
            this.menu.pushMenu(5, 0, true);
            changeState(8);
        }
        GameScreen.stopMusic();
    }

    /**
     * After a mode 5 result with the round ended, play continues on the campaign map in mode 2. A
     * lost match opens the retry prompt, and a won one returns to team selection.
     */
    public final void leaveMatchResults() {
        if ((this.roundEnded) && (this.gameMode == 5)) {
            this.gameMode = 2;
            Engine.enterCampaignMap(false);
            return;
        }
        if (matchResult != 0) {
            openRetryPrompt();
            return;
        }
        leaveState(true);
        this.menu.pushMenu(3, 0, false);
        changeState(9);
        if (this.gameMode == 5)
            Engine.handleMenuCommand(20);
    }

    /**
     * Folds this match's counters into the totals, campaign ones only in mode 2, then zeroes every
     * per-match counter for the next match.
     */
    public final void resetRoundStats() {
        if (this.gameMode == 2) {
            this.campaignQuickSwings += this.quickSwings;
            this.campaignStrongSwings += this.strongSwings;
            this.campaignSpecialSwings += this.specialSwings;
            this.campaignQuickHits += this.quickHits;
            this.campaignStrongHits += this.strongHits;
            this.campaignSpecialHits += this.specialHits;
            // In mode 2 the round counts are added to the running totals. Passing 50 in campaignSpecialHits
            // grants that unlock bit and opens two menu cells.
            if ((this.campaignSpecialHits > 50) && (Engine.addFlagBits(4194304L))) {
                this.menu.setItemLocked(56, 0);
                this.menu.setItemLocked(110, 0);
            }
            this.campaignScore += this.matchScore;
        }
        // The session total receives matchScore in every mode, before matchScore is cleared.
        this.sessionScore += this.matchScore;
        this.quickSwings = 0;
        this.strongSwings = 0;
        this.specialSwings = 0;
        this.quickHits = 0;
        this.strongHits = 0;
        this.specialHits = 0;
        this.timeLeftSum = 0;
        this.healthLeftCount = 0;
        this.healthLeftSum = 0;
        this.blockCount = 0;
        this.matchScore = 0;
        this.untouchedRound = false;
        this.quickWin = false;
        this.survivalTicks = 0;
        this.opponentPoints = 0;
        this.opponentsBeaten = 0;
        this.spareCounter = 0;
        this.opponentTicks = 0;
    }

    /**
     * Releases the level images and wrapped text, then enters the menu state. resetFinished
     * restarts the menu music, and showMenu opens menu 2.
     */
    private void resetSession(boolean showMenu, boolean resetFinished) {
        GameScreen.unloadImages();
        GameScreen.unloadLevelImages();

        GameScreen.images[59] = null;
        GameScreen.images[72] = null;
        GameScreen.images[58] = null;
        GameScreen.images[64] = null;
        GameScreen.images[65] = null;
        GameScreen.images[61] = null;
        GameScreen.images[60] = null;
        GameScreen.images[66] = null;
        wrappedLines = null;
        lineFlags = null;
        Engine.freeMemory();
        if (resetFinished) {
            GameScreen.loadMusic(0);
            GameScreen.playMusic(0);
            GameScreen.playMusic(18);
        }
        changeState(4);
        if (showMenu) {
            this.menu.pushMenu(2, 0, true);
        }
    }

    /**
     * Draws the soft key icons from spriteData frames at the bottom corners, anchored bottom-left
     * (36) and bottom-right (40). -1 leaves a side empty.
     */
    public static void drawSoftKeyIcons(Graphics g, int left, int right) {
        if (left != -1) {
            drawSprite(g, GameScreen.images[7], 0, screenHeight, spriteData[left], 36);
        }
        if (right != -1) {
            drawSprite(g, GameScreen.images[7], screenWidth, screenHeight, spriteData[right], 40);
        }
    }

    /**
     * Same corners as drawSoftKeyIcons, but draws message texts in font 0 colour 2.
     */
    public static void drawSoftKeyLabels(Graphics g, int left, int right) {
        if ((left != -1) || (right != -1)) {
            setFont(0, 2);
        }
        if (left != -1) {
            drawTextById(g, left, 0, screenHeight, 36);
        }
        if (right != -1) {
            drawTextById(g, right, screenWidth, screenHeight, 40);
        }
    }

    // Maps a character to its glyph column; -1 marks a wide gap, -256 a zero-width character.
    private static int glyphIndexFor(char character, int font) {
        // Three characters are moved to the glyph slots that the strip stores for them before the
        // usual subtraction.
        if (character == '\u201c') {
            character = '\u00fd';
        } else if (character == '\u201e') {
            character = '\u00fe';
        } else if (character == '\u20ac') {
            character = '\u00ff';
        } else if (character == '\u00a0') {
            return -1;
        } else if (character == '\u0082' || character == '\u200b') {
            return -256;
        }
        // The column is the distance from the row's first character. For example, in font 0 'A' is
        // in row 0 at column 32, and a space, which is below '!', gets -1 and is drawn as a gap.
        return character - fontCharset[font];
    }

    /**
     * Finds the last row whose first character is not above the character. Characters below every
     * row start fall back to row 0. For example, 'm' in font 0 gives row 2, since 'l' <= 'm' <
     * 'Í'.
     */
    public static int fontIndexOf(char characterValue) {
        int k;
        for (k = fontCharset.length - 1; k >= 0 && characterValue < fontCharset[k]; k--) {
        }
        if (k < 0) {
            return 0;
        }
        return k;
    }

    /**
     * Counts decimal digits, from at least 1 to at most 10. For example, 0 and 9 give 1, 10 gives
     * 2 and 12345 gives 5.
     */
    public static final int digitCount(int n) {
        if (n < 0) {
            n = -n;
        }
        int i = 0;
        for (; ++i < 10 && n >= 10; n /= 10) {
        }
        return i;
    }

    /**
     * Places a score into the five-row table. The loop keeps the highest row whose score is
     * strictly beaten, so a tie never displaces. Lower rows move down and the last one drops out.
     * For example, scores 500, 400, 300, 200, 100 with 350 insert at row 2, and lastChosenRow is
     * set for the highlight.
     */
    public static boolean insertHighScore(int score) {
        int i = -1;
        for (int j = 4; j >= 0; j--) {
            if (score > highScoreTable[(j * 2 + 1)]) {
                i = j;
            }
        }
        if (i != -1) {
            lastChosenRow = i;
            for (int j = 3; j >= i; j--) {
                highScoreTable[((j + 1) * 2 + 0)] = highScoreTable[(j * 2 + 0)];
                highScoreTable[((j + 1) * 2 + 1)] = highScoreTable[(j * 2 + 1)];
            }
            highScoreTable[(i * 2 + 0)] = 0;
            highScoreTable[(i * 2 + 1)] = score;
            return true;
        }
        return false;
    }

    /**
     * Draws the fight: the backdrop (the slow-motion one while slowMotionTicks is positive), both
     * fighters in drawOrder, effects and foreground, then gauges, or the HUD in mode 5.
     */
    public final void drawScene(Graphics g) {
        fillScreen(g, 0);
        if (this.slowMotionTicks > 0)
            Engine.drawSlowMotionBackdrop(g);
        else {
            Engine.drawBackground(g);
        }

        int k = GameScreen.drawOrder;
        for (int i = 0; i < 2; ++i) {
            this.fighters[k].draw(g);
            k = 1 - k;
        }
        Engine.drawEffects(g);
        Engine.drawForeground(g);
        if (this.gameMode != 5) {
            Engine.drawGauges(g, this.fighters);
            return;
        }
        Engine.drawHud(g, this.fighters);
    }

    /**
     * Draws every line of a wrapBuf paragraph centred at centerX, one charHeight apart, and
     * returns the y below the last line.
     */
    public final int drawLines(Graphics g, int y, int paragraphIndex, int anchor) {
        int line = 0;
        while (line < this.lineCounts[paragraphIndex]) {
            drawTextLine(g, this.wrapBuf[paragraphIndex][line], centerX, y, anchor);
            line++;
            y += charHeight;
        }
        return y;
    }

    /**
     * Damage the opponent's current move deals to the human: the move's base damage plus (5 -
     * cost) * 2 for the human's pillow, doubled in mode 5 against teams 0 to 2. For example, a
     * quick damage of 8 becomes 16 with pillow 3. It is 0 for other moves or when knockOutKeys is
     * on.
     */
    public final int opponentHitDamage() {
        if (!this.knockOutKeys) {
            int multiplier;
            if ((this.gameMode == 5) && (selectedTeam < 3))
                multiplier = 2;
            else
                multiplier = 1;
            if (GameScreen.isOpponentQuickSwing(this.fighterOpponent.moveId))
                return multiplier * (this.fighterOpponent.quickDamage + (5 - costTable[this.fighterHuman.pillow]) * 2);
            if (GameScreen.isOpponentStrongSwing(this.fighterOpponent.moveId))
                return multiplier * (this.fighterOpponent.strongDamage + (5 - costTable[this.fighterHuman.pillow]) * 2);
            if (GameScreen.isOpponentHeavyMove(this.fighterOpponent.moveId)) {
                return multiplier * (this.fighterOpponent.specialDamage + (5 - costTable[this.fighterHuman.pillow]) * 2);
            }
        }
        return 0;
    }

    /**
     * Damage the human's current move deals. A special adds (scoreMult - 2) * 5, and quick or
     * strong swings add (dmgBase - 2) * 2. For example, pillow 2 adds 15 to a special and pillow 3
     * subtracts 5. Mode 8 gives quick and strong swings no damage.
     */
    private int playerHitDamage() {
        if (GameScreen.isSpecialMove(this.fighterHuman.moveId)) {
            return this.fighterHuman.specialDamage + (scoreMult[this.fighterHuman.pillow] - 2) * 5;
        }
        if (this.gameMode != 8) {
            if (GameScreen.isPlayerQuickSwing(this.fighterHuman.moveId))
                return this.fighterHuman.quickDamage + (dmgBase[this.fighterHuman.pillow] - 2) * 2;
            if (GameScreen.isPlayerStrongSwing(this.fighterHuman.moveId)) {
                return this.fighterHuman.strongDamage + (dmgBase[this.fighterHuman.pillow] - 2) * 2;
            }
        }
        return 0;
    }

    /**
     * Adds meter points scaled by the pillow, (scoreMult - 2) * 5 extra. For example, 10 points
     * with pillow 1 gives 20. Nothing is added during a special, the meter is not capped here, and
     * training passes the unscaled points to Engine.addProgress.
     */
    private void addMeterPoints(int points) {
        if (!(GameScreen.isSpecialMove(this.fighterHuman.stateId))) {
            if (this.gameMode != 1) {
                this.fighterHuman.specialMeter += points + (scoreMult[this.fighterHuman.pillow] - 2) * 5;
                return;
            }
            Engine.addProgress(points);
        }
    }

    /**
     * Resets both fighters and the human's hit streak, the count used for the opponent's guard
     * trigger.
     */
    public final void resetFighters() {
        for (int i = 0; i < 2; ++i) {
            this.fighters[i].reset();
        }
        this.fighterHuman.hitStreak = 0;
    }

    public final void nextSurvivalOpponent() {
        // Survival's next opponent: the player's health does not come back.
        int health = this.fighterHuman.health;
        // resetCounters restarts the tally and round index, so each survival opponent is fought as
        // a new match at round 0.
        resetCounters();
        resetFighters();
        this.fighterHuman.health = health;
    }

    /**
     * Opens the high-score table. The stateTimer value of 1 or 0 is passed on to state 107.
     */
    public final void showHighScores(boolean value) {
        this.stateTimer = (value ? 1 : 0);
        changeState(107);
    }

    /**
     * Stores the state for the next update. immediate applies it now as well, and resetTicks
     * zeroes frameTicks.
     */
    public final void setNextState(int state, boolean resetTicks, boolean immediate) {
        this.nextScreenState = state;
        if (immediate)
            this.screenState = this.nextScreenState;
        if (resetTicks)
            this.frameTicks = 0;
    }

    /**
     * Sets the fighters' animation speed, at least 1, for duration frames. updateSlowMotion then
     * winds it back.
     */
    public final void setSpeed(int speedScale, int duration) {
        if (speedScale <= 0) {
            speedScale = 1;
        }
        this.speedScale = speedScale;
        this.speedCountdown = duration;
        this.fighterHuman.numEntries = this.speedScale;
        this.fighterOpponent.numEntries = this.speedScale;
    }

    /**
     * After the countdown, speed snaps back to 1 outside the round-end state, while in state 7 it
     * drops by one per frame. For example, after endRound's 6 for 18 frames, state 7 steps through
     * 5, 4, 3, 2 and 1.
     */
    private void updateSlowMotion() {
        if (this.speedCountdown <= 0) {
            if (this.screenState != 7) {
                this.speedScale = 1;
                this.fighterHuman.numEntries = 0;
                this.fighterOpponent.numEntries = 0;
            } else {
                --this.speedScale;
            }
        } else
            --this.speedCountdown;
        if (this.speedScale < 1) {
            this.speedScale = 1;
            this.fighterHuman.numEntries = 0;
            this.fighterOpponent.numEntries = 0;
        }
    }

    /**
     * Sets the shared references first used by Engine and the static helpers (instance and
     * Engine.canvas) and sizes every buffer. No key is treated as down until keyPressed.
     */
    public GameCanvas(Pillowfight midlet) {
        this();
        this.speedScale = 1;
        this.cheatStep = 0;
        this.fpsBuffer = new char[9];
        this.fighters = new GameScreen[2];
        // One letter per team, 18 teams, used by state 21 to name the opponent profile file.
        this.teamLetters = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r' };
        this.effectHandle = -1;
        this.spareCounter = -1;
        this.countdownPaused = false;
        this.wrapBuf = new char[3][32][30];
        this.lineCounts = new int[3];
        this.lineLimits = new int[3];
        this.nameBufSize = 10;
        this.nameBuf = new char[this.nameBufSize];
        this.hitTakenInCombo = false;
        this.saveBuffer = new byte[500];
        this.unsentCampaignScore = 0;
        this.unsentSurvivalScore = 0;
        this.unsentLevel = 0;
        this.midlet = midlet;
        GameCanvas.instance = this;
        Engine.canvas = this;
        selectedTeam = -1;
        this.lastKeyCode = -1000;
        this.currentKey = -1000;
    }

    /**
     * Decodes the alignment bits of lineFlags into a text anchor: 16 gives LEFT (4), 32 gives
     * RIGHT (8) and 64 gives HCENTER (1), in that order of priority. It returns -1 when none is
     * set.
     */
    public static int lineAnchorOf(int flags) {
        if ((flags & 0x10) == 16) {
            return 4;
        }
        if ((flags & 0x20) == 32) {
            return 8;
        }
        if ((flags & 0x40) == 64) {
            return 1;
        }
        return -1;
    }

    /**
     * Bit 4 selects colour 8 and bit 8 selects colour 2. When both are set, bit 4 wins, and -1
     * keeps the current colour.
     */
    public static int lineColorOf(int flags) {
        return ((flags & 0x4) != 4) ? (((flags & 0x8) == 8) ? 2 : -1) : 8;
    }

    /**
     * Bit 1 selects font 0 and bit 2 selects font 1. -1 keeps the current font.
     */
    public static int lineFontOf(int flags) {
        return ((flags & 0x1) != 1) ? (((flags & 0x2) == 2) ? 1 : -1) : 0;
    }

    /**
     * x for a line anchor: the right edge for RIGHT, the centre for HCENTER, and 0 otherwise.
     */
    public static int lineXFor(int anchor) {
        return ((anchor == 8) ? screenWidth : (anchor == 1) ? centerX : 0);
    }

    private static int alignXOf(int x, int width, int anchor) {
        if ((anchor & 1) == 1) {
            return x - width / 2;
        }
        if ((anchor & 8) == 8) {
            return x - width;
        }
        return x;
    }

    /**
     * Vertical anchoring uses the line height charHeight: half of it is subtracted for VCENTER and
     * all of it for BOTTOM.
     */
    private static int alignYOf(int y, int anchor) {
        return ((anchor & 0x2) != 2) ? (((anchor & 0x20) == 32) ? y - charHeight : y) : y - charHeight / 2;
    }

    public static int lowestFlagBit() {
        int i = 0;
        long mask = 1L;
        // Returns 27 when none of the low 27 bits is set. Callers check that awardNotices is nonzero
        // first.
        while (i < 27 && (awardNotices & mask) != mask) {
            i++;
            mask <<= 1;
        }
        return i;
    }

    /**
     * Maps the opponent's model letters 'a' to 'e' to 0 to 4. Any other letter gives 0.
     */
    public static int opponentModelIndex() {
        char id = instance.fighterOpponent.model[0];
        if (id != 'a') {
            if (id == 'b') {
                return 1;
            }
            if (id == 'c') {
                return 2;
            }
            if (id == 'd') {
                return 3;
            }
            if (id == 'e') {
                return 4;
            }
        }
        return 0;
    }

    public static boolean hasFlag(long mask) {
        return (unlockFlags & mask) == mask;
    }

    /**
     * Draws with the clip reset to the whole screen. With no image, it draws a single pixel in the
     * current colour.
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        g.fillRect(x, y, 1, 1);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void returnToMainMenu() {
        leaveState(true);
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Starts a match from round 0 with an empty tally, no result and no slow motion.
     */
    private void resetCounters() {
        roundIndex = 0;
        this.stateTimer = 0;
        scrollX = 0;
        roundTally = 0;
        matchResult = -1;
        roundWinner = 0;
        this.slowMotionTicks = 0;
    }

    /**
     * The retry prompt is menu 12, shown in state 16, where handleCommand handles command 17.
     */
    public final void openRetryPrompt() {
        this.menu.pushMenu(12, 0, true);
        changeState(16);
    }

    /**
     * Shows the splash sequence of state 3, with message 383 wrapped at 80 percent width beneath
     * the images.
     */
    public final void showSplash() {
        setFont(0, 8);
        layoutLines(textLines[383], farRightX);
        changeState(3);
    }

    /**
     * The flag is read and cleared by the next update, which lets the current state restart its
     * music.
     */
    public final void hideNotify() {
        wasHidden = true;
        this.midlet.pauseApp();
    }

    /**
     * serviceRepaints waits until paint has run, so the loading states can show progress between
     * blocking steps.
     */
    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    public static void loadTextTable() {
        textLines = GameScreen.loadTextLines(GameScreen.textTablePath(Engine.languageIndex, false));
    }

    /**
     * resetRun both reopens menu 2 and restarts the menu music.
     */
    public final void leaveState(boolean resetRun) {
        resetSession(resetRun, true);
    }

    public final void changeState(int state) {
        setNextState(state, true, false);
    }

    /**
     * Unlike changeState, the caller chooses whether frameTicks is zeroed.
     */
    public final void enterState(int state, boolean resetTicks) {
        setNextState(state, resetTicks, false);
    }

    public final int layoutLines(char[] text, int width) {
        return layoutWrapped(text, width, 0);
    }

    public static final int drawTextById(Graphics g, int messageId, int x, int y, int anchor) {
        return drawTextLine(g, textLines[messageId], x, y, anchor);
    }

    public static final int drawTextLine(Graphics g, char[] text, int x, int y, int anchor) {
        return drawTextAt(g, text, text.length, x, y, anchor);
    }

    public static int measureText(char[] text) {
        return measureLine(text, text.length);
    }

    /**
     * Draws a sprite frame stored as {source x, source y, width, height}.
     */
    public static void drawSprite(Graphics g, Image image, int x, int y, short[] frame, int anchor) {
        drawImageClipped(g, image, x, y, frame[0], frame[1], frame[2], frame[3], anchor);
    }

    /**
     * Shows a pillow's three table values as icon rows on a panel above the soft keys: damage,
     * cost and score multiplier, using messages 50 to 52.
     */
    public final void drawPillowStats(Graphics g, int pillow) {
        setFont(0, 2);
        int y = screenHeight - spriteData[1][3] - 3 * charHeight;
        int h = 3 * charHeight;
        int w = screenWidth + 2;
        Engine.drawBoxOutline(g, -1, y, w, h, 0);
        Engine.drawPanel(g, -1, y, w, h, w >> 1, this.frameTicks);
        drawStatBar(g, 50, dmgBase[pillow], 10, y);
        drawStatBar(g, 51, costTable[pillow], 10, y + charHeight);
        drawStatBar(g, 52, scoreMult[pillow], 10, y + charHeight * 2);
    }
}
