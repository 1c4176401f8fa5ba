/*
 * Keeps the game's shared state in static fields and supplies the drawing, menu, progression and
 * text-entry code built on it. handleStateKeys reacts to the keys for one screen state id and
 * renderScreen paints one, and both move on through canvas.changeState. recordRoundWon,
 * recordRoundLost and doStatistics tally rounds and scores, updateGameState grants awards and
 * picks the result screen, and leaveResults advances currentStep, currentTier and furthestStep or
 * counts losses. Awards are bits set through addFlagBits, each opening menu items that
 * reapplyAwardUnlocks can open again after the menus are rebuilt. Online work goes through
 * requestQueue with the Engine instance as callback target; its on* methods route to show*Result
 * methods that lay out text and open state 79, while requestKind records which request is pending.
 * canvas must be set, effects created and pillars picked before the methods that read them run.
 */
package com.ixtatec;
import com.ixtatec.pillowfight.Pillowfight;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shared drawing helpers, message handling and menu state used by the game screens.
 * Holds shared menu, input and request state in static fields. The instance field is the callback
 * target passed to the request queue.
 * Static holder for screen-independent game state and the per-state input dispatcher. All fields
 * are shared through static access.
 */
public final class Engine {

    /**
     * Filled in the static block along with the other final tables below; final fixes only the
     * array reference, so any code that writes an entry changes it for every screen.
     */
    public static final int[] backdropTileRows;
    public static final int[] cloudTileRows;
    public static final int[] bluePalette;
    public static final int[] yellowCycle;
    public static final int[] tealColors;
    /**
     * The single generator behind randomBelow, which picks pillars, level kinds, hit effects and
     * survival opponents.
     */
    public static final Random random;
    /**
     * Indexed by the palette or colorIndex argument of drawArcRing, drawBoxOutline and
     * drawChargeBar; the order of its four rows is set in the static block.
     */
    public static final int[][] palettes;
    public static final int[] layerCounts;
    // rounding offset for 8.8 fixed-point coordinates
    public static final int halfFixed;
    /**
     * Besides being palette 0, its length of six is the modulus drawArcRing uses for the colour
     * offset of every palette.
     */
    public static final int[] pinkCycle;
    public static final int[] teamInfoRows;
    /**
     * Vertical positions of the eight rows on the statistics screen, each a percentage of
     * screenHeight.
     */
    public static final int[] resultRowPercents;
    // Whether the pulse of the marker drawn in drawHud is growing.
    private static boolean pulseGrowing;
    private static int offsetX;
    private static int offsetY;
    private static int spinPeriod;
    private static int gridIndex;
    private static int pulsePeriod;
    /**
     * Survival tier from 0 to 3. State 24 raises it once every slot of the current tier in
     * survivalBeaten is marked; menu command 18 and state 102 set it back to 0.
     */
    private static int survivalTier;
    /**
     * Direction of blinkCounter in drawBlinkArrows: true while it counts up to 3, false while it
     * counts down to 0.
     */
    private static boolean blinkGrowing;
    /**
     * One slot per opponent of the current survival tier: -1 not yet beaten, 1 beaten. Tier 0 uses
     * the first three slots, the later tiers all five.
     */
    private static int[] survivalBeaten;
    /**
     * Fallback for getText with negative ids while textLines is null: id -1 gives entry 0, id -2
     * entry 1, and so on.
     */
    public static char[][] languageNames;
    public static char[] textBuffer;
    /**
     * Effect manager that every effect helper forwards to; it stays null until createEffects runs.
     */
    public static GameScreen effects;
    public static int textLength;
    public static String inputText;
    /**
     * The dirty flags below are read by drawGauges: each bar repaints when its own flag or
     * barDirty is set. headerDirty drives the upper left bar, menuDirty the upper right, listDirty
     * the lower left, scoreDirty the lower right and panelDirty the gauge.
     */
    public static boolean headerDirty;
    public static char[] nameBuffer;
    public static boolean menuDirty;
    public static String enteredName;
    public static int nameLength;
    public static boolean panelDirty;
    public static int rowStep;
    public static boolean barDirty;
    public static int selectedColumn;
    public static int pillarRowWidth;
    /**
     * When true, quitCampaign and state 22 skip the local high-score table. initFromAppProperties
     * sets it for any community type other than 0, and clearInputBuffer sets it whenever text
     * entry starts.
     */
    public static boolean skipLocalHighScores;
    public static int[] highScores;
    public static int selectedRow;
    public static int selectedItem;
    public static int tickCount;
    public static char[] playerName;
    /**
     * Multi-tap letters for key codes 50 to 57, found at row keyCode - 50; the last entry of each
     * row is the key's own digit.
     */
    public static char[][] keypadLetters;
    /**
     * Indexed by submitBoard: board 0 receives campaign scores and board 1 the challenge score of
     * a survival run. The string is also the label sent with a plain score.
     */
    public static String[] leaderboardNames;
    // Level thresholds matching tierForStep
    public static byte[] tierThresholds;
    public static int[] fontHeights = {16, 11, 27};
    public static String rewardsTitle;
    public static int rewardIndex;
    public static GameScreen overlayScreen;
    /**
     * Callback target handed to every requestQueue call; startCommunitySignIn replaces it together
     * with the queue.
     */
    public static Engine instance;
    public static boolean paused;
    /**
     * Most methods here dereference this, so it has to be set before any of them run.
     */
    public static GameCanvas canvas;
    public static byte choiceIndex = -1;
    public static boolean listDirty;
    public static char[] editBuffer;
    public static boolean scoreDirty;
    public static int columnStep;
    public static boolean inputActive;
    public static int pillarCount;
    /**
     * True until menu command 23 or onRegistered clears it. While it is true, finished campaign
     * and survival scores are never offered for upload.
     */
    public static boolean playingOffline;
    /**
     * Campaign position, -1 when no campaign is in progress. leaveResults adds one per win, and
     * tierForStep maps it to currentTier.
     */
    public static int currentStep;
    /**
     * Sprite choice from 0 to 5 for each pillar, set by pickPillars; pillarRaised holds 0 or 1 for
     * the same index.
     */
    public static int[] pillarSprites;
    public static boolean keyHeld;
    /**
     * tierForStep of the campaign position: 0 to 3, or 99 once the campaign is finished.
     */
    public static int currentTier;
    public static int[] pillarRaised;
    public static boolean letterMode;
    public static int lastLetter;
    public static int lastKeyCode;
    /**
     * The three submit fields keep the arguments of the last askToSendScore call for
     * answerSendPrompt, keepScoreForLater and the resend in showSendResult.
     */
    public static int submitScore;
    public static int submitBoard;
    public static int submitLevel;
    /**
     * Stage of the chain that sends stored values after going online: 3 for the level, 1 for the
     * campaign score, 2 for the survival score, 0 when no chain is running.
     */
    public static int pendingUpload;
    /**
     * Which field state 77 edits: 0 the 15-character name, 1 the 10-character second field that
     * exists only for communityType 2.
     */
    public static int inputMode;
    public static int inputTimer;
    /**
     * Index into entryChars; advanceCursor keeps it below the active field's length.
     */
    public static int cursorPos;
    public static int cursorBlink;
    public static int cursorX;
    public static int keypadIndex;
    private static int stateCounter;
    public static char[] titleChars;
    public static String nickname;
    /**
     * The 15-slot editing buffer of state 77. A space marks an empty slot, and indexOfSpace ends
     * the stored text at the first one, so a name cannot contain a space.
     */
    public static char[] entryChars;
    public static boolean highScoresHidden;
    /**
     * Number of entries in the community level list: 10 for type 2 and 5 for type 1. Command 30
     * also uses it to turn a row back into a level number.
     */
    public static int levelListSize;
    /**
     * Which request or result is active: 1 level query, 2 board, 3 stats, 4 games, 5 level submit,
     * 6 score submit, 7 registration done, 8 registration or nickname lookup pending. Back in
     * states 71 and 79 branches on it.
     */
    public static int requestKind;
    /**
     * Index into teamLetters of the current survival opponent: 0 to 2 in tier 0, then 3 to 7, 8 to
     * 12 and 13 to 17 in tiers 1 to 3.
     */
    public static int survivalOpponent;
    public static byte[] scratchBuffer;
    public static String currentPath;
    public static int furthestStep;
    /**
     * Created by startCommunitySignIn and replaced with a fresh queue when state 71 is backed out
     * of.
     */
    public static RequestQueue requestQueue;
    /**
     * Row chosen in the language menu, -1 until command 0 stores it; it also picks the locale
     * passed to each request queue.
     */
    public static byte languageIndex = -1;
    public static boolean bgmOn;
    /**
     * Set together with communityType 2; buildFixedMenus then leaves item 125 out of menu 13.
     */
    public static boolean cngMode;
    /**
     * Selects the bonus game on states 101 and 102: 1 leads to game mode 5, 2 to the sequence of
     * modes 6, 7 and 8, and 3 to mode 3. leaveResults sets it from the new tier.
     */
    public static int bonusGame;
    public static int levelNameBase;
    /**
     * 0 shows the waiting screen, state 71, after a submit is queued; any other value shows the
     * splash instead.
     */
    public static int requestMode;
    /**
     * 0 means no community features; 1 and 2 are the two operator values recognised by
     * initFromAppProperties. It decides which entries buildMainMenu adds and whether state 77 has
     * a second field.
     */
    public static int communityType;
    public static int tapIdleTicks;
    public static int tapLetterIndex;
    /**
     * Key code whose letter is shown in the buffer but not yet committed, or -1000 when no letter
     * is pending.
     */
    public static int pendingTapKey;
	/**
	 * Offset from 0 to 3 of the arrows in drawBlinkArrows; it also picks their inner colour, so it
	 * must stay in that range.
	 */
	private static int blinkCounter;
	/**
	 * frameTicks copied by drawGauge to rotate the segment colours of a full meter.
	 */
	public static int gaugeFrame;
	/**
	 * Text of the second input field, stored next to nickname in the record store; both must be
	 * non-null before saveRecords or the state 77 field swap runs.
	 */
	public static String phoneNumber;

    // Pulse of the marker drawn in drawHud, added to its radius.
    private static int markerPulse;

    // Rotation angle (degrees) of the marker drawn in drawHud and the countdown to its next step.
    private static int markerAngle;
    private static int spinTimer;
    /**
     * Countdown to the next markerPulse step in drawHud, reloaded from pulsePeriod.
     */
    public static int pulseTimer;
    /**
     * Current x of the lead marker; drawHud moves it one pixel per call toward centerX plus 30
     * times chargeLeadSign.
     */
    public static int leadMarkerX;
  /**
   * True when the bonus game was chosen from the main menu rather than reached through the
   * campaign summary; state 102 reads and clears it.
   */
  public static boolean bonusFromMenu;
  /**
   * Whether showSendResult had any text to show for the last submit.
   */
  public static boolean messageValid;
  /**
   * One bit per team beaten in game mode 5; once all 18 bits, 0x3ffff, are set, award bit 21 is
   * earned.
   */
  public static int scoreModeTeamsBeaten;
  /**
   * Board kept by showBoardResult only when it has entries; renderScreen lists up to five of them
   * in state 79.
   */
  public static GameScreen leaderboard;
  /**
   * Menu title built by getText(-99). Every path that changes nickname sets it back to null so the
   * title is rebuilt.
   */
  public static char[] cachedTitle;
  public static boolean canvasReady;
    /**
     * Toggled by key 42 in state 77; while false, keypad letters are typed in lowercase.
     */
    public static boolean upperCase;

    static {
        backdropTileRows = new int[]{6780789, 6780789, 6571077, 3355443, 2236962, 1118481, 0};
        // Each hex digit picks the tile of one 30-pixel column: a row of 0s, of 1s and so on to 5s,
        // then of Fs.
        cloudTileRows = new int[]{0, 1118481, 2236962, 3355443, 4473924, 5592405, 16777215};
        layerCounts = new int[]{4, 7};
        // The last two entries repeat the middle ones in reverse, so stepping through the cycle
        // goes out and back without a jump from the last entry to the first. bluePalette and
        // yellowCycle follow the same pattern.
        pinkCycle = new int[]{16762854, 16747945, 16732282, 16721758, 16732282, 16747945};
        bluePalette = new int[]{14216447, 8438015, 821247, 224982, 821247, 8438015};
        yellowCycle = new int[]{16775320, 16770360, 16297275, 15631909, 16297275, 16770360};
        // Only three entries, so drawBoxOutline, which reads entry 3, must not be given palette 3;
        // drawChargeBar reads entries 0 to 2 only.
        tealColors = new int[]{1440686, 513168, 306042};
        // Palette numbers as passed to drawArcRing, drawBoxOutline and drawChargeBar: 0 pinkCycle,
        // 1 bluePalette, 2 yellowCycle, 3 tealColors.
        palettes = new int[][]{pinkCycle, bluePalette, yellowCycle, tealColors};
        teamInfoRows = new int[]{100, 65, 120, 81, 140, 97, 172, 123, 172, 190};
        // Eight entries, one per row on the statistics screen, each a percent of screenHeight: 23
        // on a 320-high screen is y 73.
        resultRowPercents = new int[]{23, 34, 41, 48, 55, 66, 73, 84};
        random = new Random();
        // Every dirty flag starts true so the first drawGauges call paints all four bars and the
        // gauge.
        headerDirty = true;
        menuDirty = true;
        listDirty = true;
        scoreDirty = true;
        panelDirty = true;
        barDirty = true;
        // (256 << 8) / 512 = 128, one half in 8.8 fixed point; fillTriangle adds it to its edge
        // start so columns round to the nearest pixel.
        halfFixed = fixedDivide(256, 512);
        pulseGrowing = true;
        // Reload values for the two drawHud countdowns: 8 means one step on every ninth call.
        spinPeriod = 8;
        columnStep = 8;
        rowStep = 8;
        pulsePeriod = 8;
        // blinkCounter starts at 0 and counts up first.
        blinkGrowing = true;
        pillarRowWidth = 0;
        pillarSprites = new int[10];
        pillarRaised = new int[10];
        pillarCount = 0;
        tierThresholds = new byte[]{0, 3, 8, 13, 18};
        playerName = new char[1];
        // -1 means no campaign in progress, which menu command 7 tests.
        currentStep = -1;
        currentTier = 0;
        lastLetter = -1;
        selectedRow = -1;
        lastKeyCode = -1;
        selectedItem = -1;
        leaderboardNames = new String[]{"GLOBAL", "Survival"};
        rewardsTitle = "Rewards";
        submitBoard = -1;
        pendingUpload = 0;
        inputMode = 0;
        // Stays true until command 23 or onRegistered switches the game online.
        playingOffline = true;
        inputText = "";
        enteredName = "";
        // Rows for keys 55 and 57 hold five entries, so the letter cycle in state 77 wraps at each
        // row's own length.
        keypadLetters = new char[][]{{'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'},
                {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
        keypadIndex = 0;
        editBuffer = null;
        languageNames = new char[][]{"Language".toCharArray(), "English".toCharArray(), "Fran\u00e7ais".toCharArray(),
                "Italiano".toCharArray(), "Deutsch".toCharArray(), "Espa\u00f1ol".toCharArray()};
        // Five slots, enough for the largest survival tier.
        survivalBeaten = new int[]{-1, -1, -1, -1, -1};
        survivalTier = 0;
        // Pairs of name (text 367 plus the id; 0 is the player) and score, highest score first.
        highScores = new int[]{1, 85000, 2, 60000, 3, 50000, 4, 25000, 5, 10000};
    }

    /**
     * Every item defined here is also added below, id 102 absent from both lists; each text id
     * steps by 3 from 175 to 253. An item added to one list needs adding to the other.
     */
    public static void buildAwardsMenu(GameScreen menu) {
        // Item 0 heads the list and, unlike the award items, carries no final flag argument.
        menu.defineItem(0, 15, -2, -1);
        // Every award item starts with its last argument at 1, the flag that setItemLocked clears
        // when the award is earned; reapplyAwardUnlocks maps award bits 0 to 26 onto these ids.
        menu.defineItem(87, 175, -1, 31, 1);
        menu.defineItem(88, 178, -1, 31, 1);
        menu.defineItem(89, 181, -1, 31, 1);
        menu.defineItem(90, 184, -1, 31, 1);
        menu.defineItem(91, 187, -1, 31, 1);
        menu.defineItem(92, 190, -1, 31, 1);
        menu.defineItem(93, 193, -1, 31, 1);
        menu.defineItem(94, 196, -1, 31, 1);
        menu.defineItem(95, 199, -1, 31, 1);
        menu.defineItem(96, 202, -1, 31, 1);
        menu.defineItem(97, 205, -1, 31, 1);
        menu.defineItem(98, 208, -1, 31, 1);
        menu.defineItem(99, 211, -1, 31, 1);
        menu.defineItem(100, 214, -1, 31, 1);
        menu.defineItem(101, 217, -1, 31, 1);
        menu.defineItem(103, 220, -1, 31, 1);
        menu.defineItem(104, 223, -1, 31, 1);
        menu.defineItem(105, 226, -1, 31, 1);
        menu.defineItem(106, 229, -1, 31, 1);
        menu.defineItem(107, 232, -1, 31, 1);
        menu.defineItem(108, 235, -1, 31, 1);
        menu.defineItem(109, 238, -1, 31, 1);
        menu.defineItem(110, 241, -1, 31, 1);
        menu.defineItem(111, 244, -1, 31, 1);
        menu.defineItem(112, 247, -1, 31, 1);
        menu.defineItem(113, 250, -1, 31, 1);
        menu.defineItem(124, 253, -1, 31, 1);
        // Menu 19 is the number that item 14 in buildMainMenu carries as its third value.
        menu.beginMenu(19, 388);
        menu.addItem(0);
        menu.addItem(87);
        menu.addItem(88);
        menu.addItem(89);
        menu.addItem(90);
        menu.addItem(91);
        menu.addItem(92);
        menu.addItem(93);
        menu.addItem(94);
        menu.addItem(95);
        menu.addItem(96);
        menu.addItem(97);
        menu.addItem(98);
        menu.addItem(99);
        menu.addItem(100);
        menu.addItem(101);
        menu.addItem(103);
        menu.addItem(104);
        menu.addItem(105);
        menu.addItem(106);
        menu.addItem(107);
        menu.addItem(108);
        menu.addItem(109);
        menu.addItem(110);
        menu.addItem(111);
        menu.addItem(112);
        menu.addItem(113);
        menu.addItem(124);
    }

    /**
     * Called through requestQueue after a submit succeeds; showSendResult decides between
     * continuing a pending-upload chain and showing the result dialog.
     */
    public final void onScoreSent(int rank, String text) {
      showSendResult(rank, text, true);
   }

    /**
     * A failed submit: showSendResult keeps the values for later and shows text 335, unless a
     * pending-upload chain is running, in which case nothing is shown.
     */
    public final void onScoreSendFailed() {
      showSendResult(0, null, false);
   }

    public static final void stopAllEffects() {
      effects.stopAllEffects();
   }

    /**
     * Same call as leaveMatchResults; both hand control back to the canvas.
     */
    public static void leaveDemoResults() {
      canvas.leaveMatchResults();
   }

    public static void leaveMatchResults() {
      canvas.leaveMatchResults();
   }

    // Debug sequence '#', '2', '0', '0' and then '2' or '4': nothing in the game says what these keys do.
    public static void cheatKey2() {
   }

    public static void cheatKey4() {
   }

    public static void returnToMenu() {
      canvas.returnToMainMenu();
   }

    /**
     * Static on GameScreen, so unlike the other effect helpers it does not need createEffects
     * first.
     */
    public static final void stopEffect(int handle) {
      GameScreen.stopEffect(handle);
   }

    /**
     * -1 is the value showLevelResult treats as not reached, showing text 349.
     */
    public final void onLevelNotReached() {
      showLevelResult(-1);
   }

    /**
     * level is 1-based; showLevelResult reads the level name at levelNameBase + level - 1.
     */
    public final void onLevelReached(int level) {
      showLevelResult(level);
   }

    /**
     * games may be null; showGamesResult then shows only the heading text.
     */
    public final void onGamesLoaded(Vector games) {
      showGamesResult(games, true);
   }

    /**
     * Only board is used; boardName and start play no part in the result shown.
     */
    public final void onBoardLoaded(GameScreen board, String boardName, int start) {
      showBoardResult(board, true);
   }

    /**
     * A failed fetch shows text 337 and leaves leaderboard null.
     */
    public final void onBoardFailed() {
      showBoardResult(null, false);
   }

    public final void onGamesFailed() {
      showGamesResult(null, false);
   }

    /**
     * Returns 0, 1 or 2. Mode 2 follows the tier of selectedTeam, mode 3 and mode 0 depend on
     * unlock flags, and every other mode gives 0.
     */
    public static int chooseLevelKind() {
      if(canvas.gameMode != 2) {
         if(canvas.gameMode == 3) {
            // In mode 3, flag 16777216 fixes kind 2; without it kind 1 or 2 is drawn at random.
            if(!GameCanvas.hasFlag(16777216L)) {
               return 1 + randomBelow(2);
            }

            return 2;
         }

         if(canvas.gameMode == 0) {
            // Mode 0 counts unlocked kinds: each of the two flags adds one choice, so with only
            // 8388608 set the range is 0 to 1 and kind 2 is never drawn.
            int choices = 1;
            if(GameCanvas.hasFlag(8192L)) {
               ++choices;
            }

            if(GameCanvas.hasFlag(8388608L)) {
               ++choices;
            }

            return randomBelow(choices);
         }
      } else {
         // Tier 1 gives kind 1 and tier 2 kind 2; tiers 0, 3 and 99 fall through to 0. For example
         // selectedTeam 10 is tier 2 and gives kind 2.
         switch(tierForStep(GameCanvas.selectedTeam)) {
         case 1:
            return 1;
         case 2:
            return 2;
         }
      }

      return 0;
   }

    /**
     * Steps 0 to 2 give tier 0, 3 to 7 tier 1, 8 to 12 tier 2, 13 to 17 tier 3, and 18 or more
     * give 99, the campaign-complete value tested by showLevelSummary.
     */
    private static int tierForStep(int step) {
      if(step >= 3) {
         if(step >= 8) {
            if(step >= 13) {
               return step >= 18?99:3;
            } else {
               return 2;
            }
         } else {
            return 1;
         }
      } else {
         return 0;
      }
   }

    // Index of the first space, or the array length when there is none
    private static int indexOfSpace(char[] text) {
      for(int i = 0; i < text.length; i++) {
         if(text[i] == ' ') {
            return i;
         }
      }

      return text.length;
   }

    /**
     * bound must be greater than 0. The magnitude of the next random int is reduced modulo bound,
     * so randomBelow(2) is a coin flip.
     */
    public static final int randomBelow(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

    /**
     * Sine shifted back by 90 degrees, which is the negated cosine, in the same scale as sinFixed;
     * drawStarBurst divides both by 100 to get pixel offsets, so each tip sits opposite the way its
     * wedge opens and every wedge points into the clip square.
     */
    public static final int cosDegrees(int degrees) {
      return sinFixed(degrees - 90);
   }

    public static final void updateEffects(int speed) {
      effects.updateEffects(speed);
   }

    public static final void drawEffects(Graphics g) {
      effects.drawEffects(g);
   }

    public static final int startEffect(GameScreen fighter, int kind, int offset) {
      return effects.startEffect(fighter, kind, offset);
   }

    private static void startFixedEffect(GameScreen fighter, int kind, int offset) {
      effects.startFixedEffect(fighter, kind, offset);
   }

   /**
    * A negative level counts as 0. Stripes start every 10 pixels and are level * 2 wide, so level 3
    * leaves 4-pixel gaps and level 5 or more covers the screen.
    */
   public static void drawFade(Graphics g, int level) {
      if(level < 0) {
         level = 0;
      }

      // Black stripes over everything; setting the full clip first undoes any clip left by earlier
      // drawing.
      g.setColor(0);
      GameCanvas.setFullClip(g);

      // Level 2, for example, draws 4-pixel stripes every 10 pixels and leaves 6-pixel gaps open.
      for(int x = 0; x < GameCanvas.screenWidth; x += 10) {
         g.fillRect(x, 0, level * 2, GameCanvas.screenHeight);
      }

   }

   /**
    * Draws five wedges spaced 72 degrees apart around (x, y) in the current colour, clipped to the
    * square of side 2r; angle rotates the whole burst, so callers animate it with frameTicks.
    */
   public static void drawStarBurst(Graphics g, int x, int y, int r, int angle) {
      int SPOKES = 5;
      // Normalises any int angle into 0 to 359, e.g. -20 becomes 340, which keeps the value
      // cosDegrees passes on at -90 or more, inside the range sinFixed wraps correctly.
      angle = (angle % 360 + 360) % 360;
      g.setClip(x - r, y - r, r * 2, r * 2);

      // Each wedge's radius is r plus a sixteenth: r 60 gives 63 and a 126-pixel bounding square.
      int tipR = r + (r >> 4);
      int tipD = tipR * 2;

      for(int s = 0; s < SPOKES; ++s) {
         // sinFixed and cosDegrees return about 100 times the trigonometric value, hence the
         // division by 100; with r 60 each wedge centre sits about 60 pixels from (x, y).
         int tipX = x + r * cosDegrees(angle) / 100;
         int tipY = y + r * sinFixed(angle) / 100;
         // Each wedge is 60 degrees wide, starting 30 degrees before the spoke angle.
         g.fillArc(tipX - tipR, tipY - tipR, tipD, tipD, angle - 30, 60);
         // 360 / 5 = 72 degrees between spokes.
         angle += 360 / SPOKES;
      }

   }

   
    public static void drawSlowMotionBackdrop(Graphics g){
      GameCanvas gc = GameCanvas.instance;
      // dt counts up as slowMotionTicks runs down from 45: the band grows 20 pixels per tick up to
      // 80, so 44 ticks left gives 20 and 41 or fewer give 80.
      int dt = 45 - gc.slowMotionTicks;
      int barY = GameCanvas.centerY + 10;
      int barH = dt * 20 > 80?80:dt * 20;
      // In the last four ticks the band shrinks 20 per tick: 2 ticks left removes 40 and leaves
      // 40, and 0 ticks leaves 0, clamped below.
      if(gc.slowMotionTicks < 4) {
         barH -= (4 - gc.slowMotionTicks) * 20;
      }

      if(barH < 0) {
         barH = 0;
      }

      GameCanvas.fillScreen(g, 0);
      // A mode 3 ring in palette 1 across the whole width, centred on barY; dt << 5 scrolls it 32
      // pixels per tick.
      drawArcRing(g, 0, barY - (barH >> 1), GameCanvas.screenWidth, barH, dt << 5, barH >> 1, 30, 1, 3);
      // The screen was just cleared, so the next drawGauges call must repaint every bar.
      barDirty = true;
   }

   
    /**
     * Draws value as two digits with a leading zero, tens just left of centerX and ones at it.
     * value must lie from 0 to 99: 7 draws 0 and 7, while 120 would ask drawDigit for digit 12.
     */
    private static void drawTwoDigits(Graphics g, int value, int y) {
      int tens = 0;
      if(value > 9) {
         tens = value / 10;
      }

      int ones = value % 10;
      drawDigit(g, tens, GameCanvas.centerX - 11 + 1, y);
      drawDigit(g, ones, GameCanvas.centerX, y);
   }

   
    /**
     * Image 61 is a strip of 11x17 digit cells; clipping to one cell and shifting the strip left
     * by 11 * digit shows only that digit, e.g. digit 3 draws the strip at x - 33. Nothing is
     * drawn while the image is not loaded.
     */
    private static void drawDigit(Graphics g, int digit, int x, int y) {
      Image digits = GameScreen.images[61];
      if(digits != null) {
         g.setClip(x, y, 11, 17);
         g.drawImage(digits, x - 11 * digit, y, 20);
         // Restores the full-screen clip for whatever is drawn next.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
   }

   
    /**
     * Fills up to ten entries from 0 to 5, never repeating the one before, and stops once the
     * summed widths pass the screen width. The check runs before each add, so the total can exceed
     * screenWidth by one item. Only the first pillarCount slots of pillarSprites and pillarRaised are
     * valid afterwards.
     */
    public static void pickPillars() {
      pillarRowWidth = 0;
      pillarCount = 0;
      int last = -1;
      int next = -1;

      // Stops at ten entries or once the running width exceeds screenWidth.
      for(int i = 0; i < pillarSprites.length && pillarRowWidth <= GameCanvas.screenWidth; ++i) {
         // next and last both start at -1, so the first pass draws once; later passes redraw until
         // the value differs from the previous pillar's.
         while(next == last) {
            next = randomBelow(6);
         }

         last = next;
         pillarSprites[i] = next;
         pillarRaised[i] = randomBelow(2);
         ++pillarCount;
         // Sprites 43 to 48 are the pillar frames, and entry 2 of a spriteData row is a frame's
         // width.
         pillarRowWidth += GameCanvas.spriteData[next + 43][2];
      }

   }

   
    /**
     * Flips every pillar's raised state together, and only on frames where frameTicks is a
     * multiple of 10.
     */
    public static void flipRaisedPillars() {
      for(int i = 0; i < pillarCount; ++i) {
         if(canvas.frameTicks % 10 == 0) {
            pillarRaised[i] = 1 - pillarRaised[i];
         }
      }

   }

   
    private static void advanceCursor() {
      // Field 0 holds 15 characters and field 1 holds 10; the cursor stops on the last slot
      // instead of passing the end, so typing there overwrites that slot.
      byte fieldLength = 15;
      if(inputMode != 0) {
         fieldLength = 10;
      }

      ++cursorPos;
      if(cursorPos >= fieldLength) {
         cursorPos = fieldLength - 1;
      }

   }

   
    /**
     * While a fighter is in the empty state its counter runs down; once below zero it reloads to
     * 12 and charge drops by one, never below zero. From 12 it takes 13 empty ticks to pass
     * zero.
     */
    public static void tickCooldowns() {
      // Only idle ticks count down; chargeDecayTicks keeps its value while the fighter acts. The
      // opponent below follows the same rule.
      if(GameScreen.isIdle(canvas.fighterHuman)) {
         --canvas.fighterHuman.chargeDecayTicks;
      }

      if(canvas.fighterHuman.chargeDecayTicks < 0) {
         canvas.fighterHuman.chargeDecayTicks = 12;
         if(canvas.fighterHuman.charge > 0) {
            --canvas.fighterHuman.charge;
            if(canvas.fighterHuman.charge < 0) {
               canvas.fighterHuman.charge = 0;
            }
         }
      }

      if(GameScreen.isIdle(canvas.fighterOpponent)) {
         --canvas.fighterOpponent.chargeDecayTicks;
      }

      if(canvas.fighterOpponent.chargeDecayTicks < 0) {
         canvas.fighterOpponent.chargeDecayTicks = 12;
         if(canvas.fighterOpponent.charge > 0) {
            --canvas.fighterOpponent.charge;
            if(canvas.fighterOpponent.charge < 0) {
               canvas.fighterOpponent.charge = 0;
            }
         }
      }

   }

   
    /**
     * On leaving the campaign, a non-zero campaignScore goes to the local table when allowed and
     * high enough, else it is offered for upload when online; otherwise nothing is kept and the
     * main menu opens.
     */
    private static void quitCampaign() {
      // insertHighScore runs only when the first two tests pass, so it is never called for a zero
      // score or while skipLocalHighScores is set.
      if(!skipLocalHighScores && canvas.campaignScore != 0 && GameCanvas.insertHighScore(canvas.campaignScore)) {
         canvas.saveProgress();
         canvas.showHighScores(false);
      } else if(!playingOffline && canvas.campaignScore != 0) {
         // nextState 4 is not 109, so a declined upload returns to the main menu instead of the
         // level summary.
         canvas.nextState = 4;
         pendingUpload = 0;
         // Board 0 with resumeLevel as the level: a non-zero level makes answerSendPrompt send the
         // level before the score.
         askToSendScore(0, canvas.campaignScore, canvas.resumeLevel);
      } else {
         canvas.returnToMainMenu();
      }

   }

   
    /**
     * When submitBoard is 0 unsentLevel changes, and unsentCampaignScore too unless submitScore is 0
     * (a level sent alone); otherwise only unsentSurvivalScore. Progress is saved either way.
     */
    private static void keepScoreForLater() {
      if(submitBoard == 0) {
         if(submitScore != 0) {
            canvas.unsentCampaignScore = submitScore;
         }
         canvas.unsentLevel = submitLevel;
      } else {
         canvas.unsentSurvivalScore = submitScore;
      }

      canvas.saveProgress();
   }

   
    /**
     * Order matters: resetCampaignProgress leaves currentStep at -1 and saves, then the step
     * becomes 0 before enterCampaignMap copies it into selectedTeam.
     */
    private static void startNewCampaign() {
      resetCampaignProgress();
      currentStep = 0;
      enterCampaignMap(false);
   }

   
    /**
     * Records the wins, losses and score at the start of the tier; restartTier restores exactly
     * these after too many losses.
     */
    private static void saveState(boolean skipEnter) {
      canvas.resumeLevel = currentTier;
      canvas.unlockedLevels = 0;
      canvas.tierStartWins = canvas.campaignWins;
      canvas.tierStartLosses = canvas.campaignLosses;
      canvas.tierStartScore = canvas.campaignScore;
      GameCanvas.instance.saveProgress();
      // State 102 passes true because a match starts straight after instead of the map.
      if(!skipEnter) {
         enterCampaignMap(false);
      }

   }

   
    /**
     * specialMeter grows by progressRate times amount, so nothing accrues while the rate is 0.
     * Reaching 100 shows text 264 and switches screens once; meterFullShown blocks repeats.
     */
    public static void addProgress(int amount) {
      GameCanvas.instance.fighterHuman.specialMeter += GameCanvas.instance.progressRate * amount;
      if(GameCanvas.instance.fighterHuman.specialMeter >= 100 && !GameCanvas.instance.meterFullShown) {
         GameCanvas.instance.layoutLines(GameCanvas.textLines[264], GameCanvas.farRightX);
         // openMessageScreen stores the current screen as previousScreen before switching to state
         // 17.
         openMessageScreen();
         GameCanvas.instance.meterFullShown = true;
      }

   }

   
    /**
     * playerLevel doubles as the training stage and sequenceStep as the count within it; the text
     * is laid out in slot 0, which state 17 shows.
     */
    private static void showTrainingMessage(int stage, char[] text, int step) {
      GameCanvas.setFont(1, 2);
      GameCanvas.instance.playerLevel = stage;
      GameCanvas.instance.sequenceStep = step;
      GameCanvas.instance.layoutLines(text, GameCanvas.farRightX);
      openMessageScreen();
   }

   
    /**
     * progressRate 0 keeps addProgress from counting until onTrainingHit reaches step 3 and
     * sets it back to 1.
     */
    public static void startTraining() {
      GameCanvas.setFont(1, 2);
      // Stage -1: the first fire in state 17 then shows text 257 and moves to stage 0.
      showTrainingMessage(-1, GameCanvas.textLines[256], 0);
      GameCanvas.instance.progressRate = 0;
      // The opponent waits 10 before its first decision and starts at 100 stamina.
      GameCanvas.instance.fighterOpponent.thinkCountdown = 10;
      GameCanvas.instance.fighterOpponent.stamina = 100;
   }

   
    /**
     * Steps advance only while playerLevel is 2: step 1 shows text 262 and keeps kind 2, step 2
     * shows nothing new, step 3 switches to kind 3 and restores progressRate to 1.
     */
    public static void onTrainingHit() {
      // Every hit, at any stage, pushes the opponent's next plan back by 10.
      GameCanvas.instance.fighterOpponent.delayNextPlan(10);
      if(GameCanvas.instance.playerLevel == 2) {
         ++GameCanvas.instance.sequenceStep;
         if(GameCanvas.instance.sequenceStep == 1) {
            showTrainingMessage(2, GameCanvas.textLines[262], GameCanvas.instance.sequenceStep);
         } else if(GameCanvas.instance.sequenceStep == 3) {
            showTrainingMessage(3, GameCanvas.textLines[263], 0);
            GameCanvas.instance.progressRate = 1;
         }
      }

      // A special move at any stage jumps to stage 4, whose fire in state 17 clears the round and
      // returns to the menu.
      if(GameScreen.isSpecialMove(GameCanvas.instance.fighterHuman.stateId)) {
         showTrainingMessage(4, GameCanvas.textLines[265], 0);
      }

   }

   
    public static void drawBackground(Graphics g) {
      GameCanvas.setFullClip(g);
      // levelKind 0, 1 and 2 pick road, backdrop or clouds; any other value draws nothing beyond
      // setting the clip.
      if(GameCanvas.levelKind == 0) {
         canvas.drawRoad(g);
      } else if(GameCanvas.levelKind == 1) {
         GameCanvas.drawBackdrop(g);
      } else if(GameCanvas.levelKind == 2) {
         GameCanvas.drawClouds(g);
      }

   }

   
    public static boolean drawMenuSoftKeys(Graphics g) {
      // Returns true when it drew labels for the current menu: menus 14, 16, 17, 18 and 20 get
      // both soft-key labels and menu 15 only the left one.
      switch(canvas.menu.currentMenu) {
      case 14:
      case 16:
      case 17:
      case 18:
      case 20:
         GameCanvas.drawSoftKeyLabels(g, 390, 389);
         return true;
      case 15:
         GameCanvas.drawSoftKeyLabels(g, 390, -1);
         return true;
      default:
         return false;
      }
   }

    public static void drawRoadDetails(Graphics g) {
      Image details = GameScreen.getImage(65);
      // gap is the width of sprite 15. Each drawWrappedSprite call returns its frame's width, so
      // the running sums place the next piece right after the last.
      short gap = GameCanvas.spriteData[15][2];
      int posX = gap + gap;
      int nextX = posX + (drawWrappedSprite(g, details, GameCanvas.spriteData[20], posX, 48, 20) + gap);
      drawWrappedSprite(g, details, GameCanvas.spriteData[19], nextX, 48, 20);
      // Anchor 24, top and right, aligns the piece's right edge with screenWidth.
      drawWrappedSprite(g, details, GameCanvas.spriteData[19], GameCanvas.screenWidth, 48, 24);
      int rowX = drawWrappedSprite(g, details, GameCanvas.spriteData[18], 0, 68, 20);
      rowX += drawWrappedSprite(g, details, GameCanvas.spriteData[17], rowX, 68, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[19], rowX, 68, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[19], GameCanvas.screenWidth, 68, 24);
      // Anchors 36 and 40 put y on the piece's bottom edge, left- or right-aligned.
      int frameX = gap + (drawWrappedSprite(g, details, GameCanvas.spriteData[11], gap, 143, 36) + gap);
      drawWrappedSprite(g, details, GameCanvas.spriteData[11], frameX, 143, 36);
      drawWrappedSprite(g, details, GameCanvas.spriteData[12], GameCanvas.screenWidth, 143, 40);
      int edgeX = gap + (drawWrappedSprite(g, details, GameCanvas.spriteData[13], gap, 158, 36) + gap);
      int edgeX2 = edgeX + drawWrappedSprite(g, details, GameCanvas.spriteData[13], edgeX, 158, 36);
      drawWrappedSprite(g, details, GameCanvas.spriteData[13], edgeX2, 158, 36);
      drawWrappedSprite(g, details, GameCanvas.spriteData[15], 0, 168, 36);
      // The last piece sits five sixths across: 200 on a 240-wide screen.
      int cornerX = GameCanvas.screenWidth * 5 / 6;
      drawWrappedSprite(g, details, GameCanvas.spriteData[16], cornerX, 161, 36);
   }

    public static void drawBackdropDetails(Graphics g) {
      // Fixed coordinates on sheet 73; every piece wraps at 180 pixels through drawWrappedSprite,
      // so the same layout repeats as the scene scrolls.
      Image details = GameScreen.getImage(73);
      drawWrappedSprite(g, details, GameCanvas.spriteData[69], 0, 93, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[70], 158, 93, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[71], 0, 64, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[72], 166, 64, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[61], 49, 61, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[62], 74, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[63], 106, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[63], 58, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[65], 37, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[66], 134, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[64], 122, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[64], 52, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[64], 128, 95, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[64], 46, 95, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[68], 35, 54, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[67], 28, 70, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[68], 114, 54, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[67], 107, 70, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[68], 77, 22, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[67], 70, 38, 20);
   }

    public static void drawCloudDetails(Graphics g) {
      // Sheet 64 is also the one drawForeground uses for level kind 2.
      Image details = GameScreen.getImage(64);
      drawWrappedSprite(g, details, GameCanvas.spriteData[29], 31, 41, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[29], 114, 41, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[21], 0, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[22], 32, 105, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[23], 70, 104, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[21], 114, 96, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[22], 146, 105, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[24], 0, 122, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[24], 60, 122, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[24], 120, 122, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[32], 0, 89, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[33], 2, 127, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 8, 93, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 8, 105, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 8, 117, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 159, 93, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 159, 105, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 159, 117, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 164, 93, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 164, 105, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[28], 164, 117, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 24, 95, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 24, 107, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 24, 119, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 69, 97, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 69, 109, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 69, 121, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 114, 95, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 114, 107, 20);
      drawWrappedSprite(g, details, GameCanvas.spriteData[27], 114, 119, 20);
   }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int xOffset, int yOffset) {
      // Mode 0 with palette 0 and 30-pixel stripes; xOffset and yOffset must not be negative.
      drawArcRing(g, x, y, w, h, xOffset, yOffset, 30, 0, 0);
   }

    public static void drawShadowedPanel(Graphics g, int x, int y, int w, int h, int xOffset, int yOffset) {
      // The outline goes first, then the panel one pixel narrower inside it.
      drawBoxOutline(g, x, y, w, h, 0);
      drawPanel(g, x, y, w - 1, h, xOffset, yOffset);
   }

    public static void freeMemory() {
      // Only a request to the VM; the platform decides whether to collect.
      System.gc();
   }

    private static void openMessageScreen() {
      // Remembers the current screen so the message can return to it.
      GameCanvas.instance.previousScreen = GameCanvas.instance.screenState;
      GameCanvas.instance.changeState(17);
   }

    /**
     * Must run before stopAllEffects, updateEffects, drawEffects or startEffect, which all
     * dereference effects.
     */
    public static void createEffects() {
      effects = new GameScreen(false, false);
   }

    private static void unlockChallenge() {
      // Item 12 carries command 34, which starts game mode 8.
      canvas.menu.setItemLocked(12, 0);
   }

    public static void unlockSurvival() {
      // Item 10 carries command 18, the survival setup.
      canvas.menu.setItemLocked(10, 0);
   }

    public static void unlockScoreMode() {
      // Item 11 carries command 20, which starts game mode 5.
      canvas.menu.setItemLocked(11, 0);
   }

   public static void loadFontImages() {
      // Slots 0 and 2 are reloaded by index, the others loaded from named resources; slots 3 and
      // 70 load the same name.
      GameScreen.reloadImage(0);
      GameScreen.loadImageNamed(1, "fg");
      GameScreen.loadImageNamed(68, "fy");
      GameScreen.reloadImage(2);
      GameScreen.loadImageNamed(70, "sy");
      GameScreen.loadImageNamed(3, "sy");
   }

    private static int fixedDivide(int a, int b) {
      // 8.8 division: a * 256 / b, so (1, 2) gives 128. Shifting first keeps the fraction but
      // overflows once a reaches 2^23 in magnitude.
      return (a << 8) / b;
   }

    private static int fixedMultiply(int a, int b) {
      // 8.8 multiplication: a * b / 256. The shift rounds negative results toward negative
      // infinity.
      return a * b >> 8;
   }
    /**
     * Returns the key code unchanged when playerLevel allows it, otherwise -1000. Key 52 passes
     * at any non-negative level, and other keys always fail.
     */
    public static int filterTrainingKey(final int keyCode) {
        // Key codes 50 to 56 are the digit keys '2' to '8': '2', '5' and '6' need stage 2 or more,
        // '8' needs stage 3. -1000 is the same no-key value state 77 uses.
        switch (keyCode) {
        case 50:
        case 54:
            if (GameCanvas.instance.playerLevel >= 2)
                return keyCode;
            return -1000;

        case 52:
            if (GameCanvas.instance.playerLevel >= 0)
                return keyCode;
            return -1000;

        case 53:
            if (GameCanvas.instance.playerLevel >= 2)
                return keyCode;
            return -1000;

        case 56:
            if (GameCanvas.instance.playerLevel >= 3)
                return keyCode;
            return -1000;
        default:
            return -1000;
        }
    }

    public static void spawnOpponentEffects(final int opponentState) {
        // Adds hit effects for opponent states 54 to 57, each a fixed effect and sometimes a
        // second one; other states add nothing.
        switch (opponentState) {
        case 54:
        case 55:
            startFixedEffect(GameCanvas.instance.fighterOpponent, 32, 9);
            break;
        case 56:
            startFixedEffect(GameCanvas.instance.fighterOpponent, 28, 4);
            // State 56: with the human in a special move the extra effect uses offset 8; otherwise
            // a coin flip adds one with offset 2.
            if (!GameScreen.isSpecialMove(canvas.fighterHuman.stateId)) {
                if (randomBelow(2) != 0)
                    break;
                startEffect(GameCanvas.instance.fighterOpponent, 28, 2);
                break;
            }
            startEffect(GameCanvas.instance.fighterOpponent, 28, 8);
            break;
        case 57:
            startFixedEffect(GameCanvas.instance.fighterOpponent, 29, 4);
            // State 57: half the time a kind-29 effect with offset 2; the other half adds kind 28
            // with offset 8 only while the human is in a special move.
            if (randomBelow(2) != 0) {
                if (GameScreen.isSpecialMove(canvas.fighterHuman.stateId))
                    startEffect(GameCanvas.instance.fighterOpponent, 28, 8);
                break;
            }
            startEffect(GameCanvas.instance.fighterOpponent, 29, 2);
            break;
        }
    }

    public static void spawnPlayerEffects(final int playerState) {
        // Same pattern for the human: states 18 and 19 add a second effect half the time, 16 and
        // 17 only while the opponent is in states 38 to 43, and 9 gets only the fixed one.
        switch (playerState) {
        case 18:
            startFixedEffect(canvas.fighterHuman, 10, 5);
            if (randomBelow(2) != 0)
                break;
            startEffect(canvas.fighterHuman, 10, 2);
            break;
        case 19:
            startFixedEffect(canvas.fighterHuman, 11, 5);
            if (randomBelow(2) != 0)
                break;
            startEffect(canvas.fighterHuman, 11, 2);
            break;
        case 16:
        case 17:
            startFixedEffect(canvas.fighterHuman, 14, 10);
            if (canvas.fighterOpponent.stateId < 38 || canvas.fighterOpponent.stateId > 43)
                break;
            startEffect(canvas.fighterHuman, 14, 8);
            break;
        case 9:
            startFixedEffect(canvas.fighterHuman, 14, 6);
            break;
        default:
            return;
        }
    }

    public static void applySceneSetup(final int scene) {
        // Scenes 3 and 4 start music 1 and sound 21 and go to state 105 with the bar at 10 of 22;
        // scene 0 goes there without music; scene 2 goes to state 14 with music. Other values do
        // nothing.
        switch (scene) {
        case 3:
        case 4:
            GameScreen.loadMusic(1);
            GameScreen.playMusic(1);
            GameScreen.playMusic(21);
            canvas.changeState(105);
            canvas.stateTimer = 0;
            GameCanvas.barProgress = 10;
            GameCanvas.barTotal = 22;
            return;

        case 0:
            canvas.changeState(105);
            canvas.stateTimer = 0;
            GameCanvas.barProgress = 10;
            GameCanvas.barTotal = 22;
            return;

        case 2:
            GameScreen.loadMusic(1);
            GameScreen.playMusic(1);
            GameScreen.playMusic(21);
            canvas.changeState(14);
            canvas.stateTimer = 0;
            return;

        default:
            return;
        }
    }

    public final void onNicknameFetchFailed(final int errorCode) {
        // Only code -40 opens menu 14, holding items 67 and 68, in state 73; every other code goes
        // to the error screen.
        if (errorCode != -40) {
            showErrorScreen();
            return;
        }
        canvas.menu.pushMenu(14, 0, true);
        canvas.changeState(73);
        playingOffline = true;
    }

    public final void onNicknameFound(final String name) {
        nickname = name;
        // Saved at once; cachedTitle is cleared so getText(-99), the title of item 69 in menu 15,
        // shows the new name.
        saveRecords();
        cachedTitle = null;
        // Still offline: only command 23 from menu 15 switches online.
        playingOffline = true;
        GameCanvas.instance.menu.pushMenu(15, 0, true);
        GameCanvas.instance.changeState(74);
    }

    public final void onRegistered(final String name, final String welcome) {
        nickname = name;
        saveRecords();
        cachedTitle = null;
        // Registration succeeded, so the game is online from here on.
        playingOffline = false;
        StringBuffer text = new StringBuffer();
        // The doubled backslashes put the two-character sequences backslash-s and backslash-n into
        // the string; they are markup for layoutText, not Java escapes.
        text.append("\\s\\n\\n");
        text.append(welcome);
        text.append("\\n");
        GameCanvas.layoutText(text.toString().toCharArray(), GameCanvas.farRightX);
        titleChars = GameCanvas.textLines[359];
        canvas.changeState(79);
        // requestKind 7 makes back in state 79 rebuild the full main menu and show the splash.
        requestKind = 7;
    }

    /**
     * Shared by states 72 and 76: header text 334, the lines of slot 0 centred vertically, and
     * soft keys with rightIcon on the right, -1 meaning none.
     */
    private static void drawHeaderPanel(final Graphics g, final int rightIcon) {
        GameCanvas.fillScreen(g, 10539263);
        canvas.drawMenuHeader(g, 16, 15);

        GameCanvas.setFont(0, 8);
        GameCanvas.drawTextLine(g, GameCanvas.textLines[334], GameCanvas.centerX, 16, 17);

        canvas.drawLines(g, GameCanvas.centerY, 0, 17);
        GameCanvas.setFullClip(g);
        GameCanvas.drawSoftKeyIcons(g, 1, rightIcon);
    }

    public static void drawRoundEndText(final Graphics g) {
        // stateTimer 1 shows 291, or 290 once roundTimer reached zero; 2 shows 288 or 289 by
        // roundWinner; larger values keep 291; 0 draws nothing.
        int textStartIndex = 291;
        GameCanvas.setFont(2, 2);
        if (canvas.stateTimer == 1) {
            if (GameCanvas.roundTimer <= 0) {
                textStartIndex = 290;
            }
        } else if (canvas.stateTimer == 2) {
            if (GameCanvas.roundWinner != 0) {
                textStartIndex = 288;
            } else {
                textStartIndex = 289;
            }
        }
        if (canvas.stateTimer > 0) {
            GameCanvas.drawTextLine(g, GameCanvas.textLines[textStartIndex], GameCanvas.centerX, 37, 17);
        }
    }

    public static void drawRoundStartText(final Graphics g) {
        GameCanvas.setFont(2, 2);
        final int leftX = GameCanvas.centerX;
        // stateTimer 1 shows text 294 with the round number below it: roundIndex 0 draws '1', char
        // 49.
        if (GameCanvas.instance.stateTimer == 1) {
            GameCanvas.drawTextLine(g, GameCanvas.textLines[294], leftX, 37, 17);
            final int charY = 37 + GameCanvas.charHeight;
            GameCanvas.drawChar(g, (char) (49 + GameCanvas.roundIndex), leftX, charY, 17);
            return;
        }
        // stateTimer 2 shows 293 and any later value 292.
        if (GameCanvas.instance.stateTimer > 1) {
            int textStartIndex = 292;
            if (GameCanvas.instance.stateTimer == 2) {
                textStartIndex = 293;
            }
            GameCanvas.drawTextLine(g, GameCanvas.textLines[textStartIndex], leftX, 37, 17);
        }
    }

    public static void showAward(final int award) {
        // Award numbers are 1-based, so award 1 sets bit 0. Java masks long shift
        // counts to six bits, so 65 sets bit 0 again.
        GameCanvas.awardNotices |= 1L << (award - 1);
        GameCanvas.setFont(1, 2);
        // Each flag owns three consecutive text entries starting at 175. For example,
        // lowestFlagBit() of 2 uses 182 and 183. The text follows lowestFlagBit() over all of
        // awardNotices, not the award argument directly.
        canvas.layoutLines(GameCanvas.textLines[175 + (GameCanvas.lowestFlagBit() * 3 + 1)], GameCanvas.screenWidth - GameCanvas.margin);
        canvas.layoutWrapped(GameCanvas.textLines[175 + (GameCanvas.lowestFlagBit() * 3 + 2)], GameCanvas.screenWidth - GameCanvas.margin, 1);
        canvas.changeState(18);
    }

    private static void showErrorScreen() {
        GameCanvas.setFont(0, 8);

        // Text 353 in state 72, where fire continues offline and back asks to exit.
        canvas.layoutLines(GameCanvas.textLines[353], GameCanvas.farRightX);
        canvas.changeState(72);
        playingOffline = true;
    }

    public final void onRegisterFailed(final String message, final int status) {
        GameCanvas.setFont(0, 2);
        // Status 0 always ends on the error screen. A null message shows a default text with
        // nextState 3.
        if (status == 0) {
            showErrorScreen();
            playingOffline = true;
        } else {
            if (message == null) {
                canvas.layoutLines(GameCanvas.textLines[360], GameCanvas.farRightX);
                // nextState 3 makes state 76 rebuild the menu with communityType 0.
                canvas.nextState = 3;
                playingOffline = true;
            } else {
                canvas.layoutLines(message.toCharArray(), GameCanvas.farRightX);
                // nextState 77 lets state 76 reopen the input screen without clearing what was
                // typed.
                canvas.nextState = 77;
            }
            canvas.changeState(76);
        }
    }

    private static void showLevelSummary() {
        // Tier 99 means the campaign is finished: text 173 in state 22, whose fire resets progress
        // and may record a high score.
        if (currentTier == 99) {
            canvas.stateTimer = 0;
            GameCanvas.setFont(0, 2);

            canvas.layoutLines(GameCanvas.textLines[173], GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3));
            canvas.changeState(22);
        }
        else {
            canvas.stateTimer = 0;
            GameCanvas.setFont(0, 2);

            // A bonusGame of 1 also resets scoreCounter. Values other than 1, 2 or 3 skip the
            // summary and go straight to the select scene.
            if (bonusGame == 1) {
                canvas.layoutLines(GameCanvas.textLines[268], GameCanvas.farRightX);
                GameCanvas.hintsUsed = 0;
            }
            else if (bonusGame == 3) {
                canvas.layoutLines(GameCanvas.textLines[275], GameCanvas.farRightX);
            }
            else if (bonusGame == 2) {
                canvas.layoutLines(GameCanvas.textLines[280], GameCanvas.farRightX);
            }
            else {
                enterCampaignMap(false);
                return;
            }

            // false marks the bonus game as reached through the campaign, which decides how state
            // 102 sets up the match.
            bonusFromMenu = false;
            canvas.changeState(101);
        }
    }

    private static void askToSendScore(final int board, final int score, final int level) {
        submitScore = score;
        submitBoard = board;
        submitLevel = level;
        GameCanvas.setFont(0, 8);

        canvas.layoutLines(GameCanvas.textLines[328], GameCanvas.farRightX);
        titleChars = GameCanvas.textLines[336];

        // The arguments stored above are what answerSendPrompt reads. In the direct path answerSendPrompt sets
        // resultShown to true when submitLevel is non-zero, and the next line clears it again, so the
        // order matters.
        if (!GameCanvas.resultShown) {
            canvas.changeState(108);
        } else {
            answerSendPrompt(true, false);
            GameCanvas.resultShown = false;
        }
    }

    /**
     * Lays out the three text blocks of state 77 in slots 0, 1 and 2, slot 1 drawn only for
     * communityType 2, and switches to raw key codes, which back and confirm in state 77 switch
     * off again. clearInput false keeps the typed text after a failed registration.
     */
    private static void prepareInputScreen(final boolean clearInput) {
        if (clearInput) {
            clearInputBuffer();
        }

        canvas.layoutWrapped(GameCanvas.textLines[312], GameCanvas.farRightX, 0);
        canvas.layoutWrapped(GameCanvas.textLines[311], GameCanvas.farRightX, 1);
        canvas.layoutWrapped(GameCanvas.textLines[313], GameCanvas.textRightX, 2);
        GameCanvas.instance.setNextState(77, true, true);
        GameCanvas.rawKeyCodes = true;
    }

    public static final int absInt(final int value) {
        return (value < 0) ? (-value) : value;
    }

    // Parabolic sine approximation in 8-bit fixed point; input is in degrees.
    public static final int sinFixed(final int degrees) {
        final int angle = fixedMultiply((((degrees + 180) % 360) - 180) << 8, 447);

        int magnitude = fixedDivide(angle, 25600);

        if (magnitude < 0) {
            magnitude = -magnitude;
        }

        return fixedMultiply(326, angle) + fixedMultiply(fixedMultiply(-104, angle), magnitude) >> 8;
    }

    /**
     * cursorPos must stay within the 15-character buffer. A space marks an empty slot.
     */
    private static void appendChar(final char ch, final boolean overwrite) {
        // An occupied slot is stepped over first unless overwrite is set, so in the first field a
        // new character lands after the existing one; callers pass true only for the second field.
        if (entryChars[cursorPos] != ' ') {
            if (!overwrite) {
                advanceCursor();
            }
        }

        entryChars[cursorPos] = ch;

        // Committing a character ends any multi-tap letter in progress.
        advanceCursor();
        tapIdleTicks = 0;
        pendingTapKey = -1000;
    }

    private static void clearInputBuffer() {
        pendingTapKey = -1000;

        tapLetterIndex = 0;
        tapIdleTicks = 0;

        // Starting text entry also turns off the local high-score table for later campaign
        // endings.
        skipLocalHighScores = true;
        cursorPos = 0;

        // The buffer is allocated once and reused; every slot is reset to a space, the empty
        // marker.
        if (entryChars == null) {
            entryChars = new char[15];
        }

        for (int i = 0; i < 15; ++i) {
            entryChars[i] = ' ';
        }
    }

    public static void loadModeOpponent(final int gameMode) {
        char label;

        if (gameMode == 3) {
            // Mode 3 (Survival) picks its character by survivalOpponent. Modes not listed fall back to
            // selectedTeam, and both must index teamLetters.
            label = canvas.teamLetters[survivalOpponent];
        } else if (gameMode == 6) {
            label = 'x';
        } else if (gameMode == 7) {
            label = 'y';
        } else if (gameMode == 8) {
            label = 'z';
        } else {
            label = canvas.teamLetters[GameCanvas.selectedTeam];
        }

        // The path is "/" followed by the chosen letter.
        final StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(label);
        canvas.fighterOpponent.loadProfile(path.toString());
    }

    /**
     * moveDelay counts down on every call, including calls where planStepsLeft still blocks the
     * reset branch.
     */
    public static int trainingReaction(final boolean allowReset, final boolean setTicks) {
        int command;

        // moveDelay drops on every call; the branch runs only once it reaches 0 and the opponent
        // has no plan steps left.
        if (--GameCanvas.instance.moveDelay <= 0 && GameCanvas.instance.fighterOpponent.planStepsLeft <= 0) {
            // Stage 0 starts plan 0 with a delay of 1; stage 1 starts plan 1 after a delay of 3
            // and clears hitTakenInCombo; stages 2 and 3 start plan 0 with a delay of 2. Other
            // stages, or allowReset false, return 0 with a delay of 1.
            if (GameCanvas.instance.playerLevel == 0 && allowReset) {
                command = -1;
                GameCanvas.instance.moveDelay = 1;
                GameCanvas.instance.fighterOpponent.startScriptedPlan(0);
            } else if (GameCanvas.instance.playerLevel == 1 && allowReset) {
                GameCanvas.instance.moveDelay = 3;
                GameCanvas.instance.hitTakenInCombo = false;
                GameCanvas.instance.fighterOpponent.startScriptedPlan(1);
                command = -1;
            } else if (GameCanvas.instance.playerLevel != 2 && GameCanvas.instance.playerLevel != 3 || !allowReset) {
                command = 0;
                GameCanvas.instance.moveDelay = 1;
            } else {
                command = -1;
                GameCanvas.instance.moveDelay = 2;
                GameCanvas.instance.fighterOpponent.startScriptedPlan(0);
            }
        } else {
            command = -1;
        }

        // -1 means the opponent's plan supplies the next state through nextPlanState; setTicks
        // also restarts its think countdown at 10.
        if (command == -1) {
            if (setTicks) {
                GameCanvas.instance.fighterOpponent.thinkCountdown = 10;
            }
            return GameCanvas.instance.fighterOpponent.nextPlanState();
        }

        return command;
    }

    /**
     * Returns true when the award should be shown: any new bit, or a repeat of one of the values
     * listed below. Demo mode never records awards.
     */
    public static boolean addFlagBits(final long flags) {
        if (GameCanvas.demoMode) {
            return false;
        }

        final long previousFlags = GameCanvas.unlockFlags;
        GameCanvas.unlockFlags |= flags;

        // No new bit: only the listed values, bits 3 to 12, 25 and 26, count again. So 16 returns
        // true every time, while 65536 returns false once set.
        if (previousFlags == GameCanvas.unlockFlags) {
            boolean repeatable = false;

            if (flags == 16 || flags == 32 || flags == 64 || flags == 128 || flags == 256 || flags == 8 || flags == 512 || flags == 1024 || flags == 2048 || flags == 33554432L || flags == 67108864L || flags == 4096) {
                repeatable = true;
            }

            if (!repeatable) {
                return false;
            }
        }

        canvas.saveProgress();
        // awardNotices receives the bits only after the saveProgress call.
        GameCanvas.awardNotices |= flags;
        return true;
    }

    public static boolean startCommunitySignIn() {
        // Builds a new queue and callback object on every call, using the locale of languageIndex.
        requestQueue = new RequestQueue(canvas.midlet, GameScreen.localeCode(languageIndex));
        instance = new Engine();

        // nickname must be non-null. An empty name first fetches a nickname through the queue
        // and remembers currentState as the return state.
        if (nickname.length() == 0) {
            canvas.previousScreen = canvas.screenState;
            canvas.stateTimer = 1;
            requestKind = 8;
            canvas.setNextState(71, true, true);
            requestQueue.queueNicknameFetch(instance);
            return true;
        }
        // A stored name goes straight to menu 15 in state 74, still offline until command 23.
        playingOffline = true;
        canvas.menu.pushMenu(15, 0, true);
        canvas.setNextState(74, true, true);
        return true;
    }

    private static void answerSendPrompt(final boolean send, final boolean decline) {
        if (send) {
            // The label is read before the branch even when submitLevel is used, so submitBoard must
            // index leaderboardNames in both cases.
            final String label = leaderboardNames[submitBoard];

            // A non-zero submitLevel takes precedence and sends currentPath with requestKind 5.
            // Otherwise submitScore is sent with the label and requestKind 6.
            if (submitLevel != 0) {
                GameCanvas.resultShown = true;
                requestKind = 5;
                requestQueue.queueScoreSubmit(submitLevel, currentPath, null, instance);
            } else {
                requestKind = 6;
                requestQueue.queueScoreSubmit(submitScore, label, null, instance);
            }

            // requestMode picks between the waiting screen and the splash while the request runs.
            if (requestMode == 0) {
                canvas.changeState(71);
            } else {
                canvas.showSplash();
            }
        }

        if (decline) {
            // Declining stores the values that handleMenuCommand case 23 offers again after the
            // next switch online.
            keepScoreForLater();

            if (canvas.nextState == 109) {
                showLevelSummary();
            } else {
                canvas.returnToMainMenu();
            }
        }
    }

    public static void enterCampaignMap(final boolean keepScene) {
        // All images are released first, so the map and each later screen reload what they need.
        GameScreen.unloadImages();
        GameScreen.unloadLevelImages();

        if (!keepScene) {
            // keepScene true comes from the tab screens through commands 19 and 33 and back in
            // states 12 and 13, which return without pushing menu 9 again or restarting music.
            GameCanvas.instance.menu.pushMenu(9, 0, true);
        }

        canvas.enterState(11, !keepScene);
        canvas.roundEnded = false;

        // selectedTeam and currentTier both follow currentStep.
        GameCanvas.selectedTeam = currentStep;

        currentTier = tierForStep(currentStep);
        // Image 71 is drawn by drawTabbedPanel on every map tab.
        if (GameScreen.images[71] == null) {
            GameScreen.reloadImage(71);
        }

        if (!keepScene) {
            GameScreen.loadMusic(0);
            GameScreen.playMusic(0);
        }

        // Sound 18 plays on every entry, including the keepScene path.
        GameScreen.playMusic(18);
    }

    public static void setupSlotMenu(final GameScreen menu) {
        for (int slot = 0; slot < 18; ++slot) {
            final int tile;

            // A slot is open when it is below furthestStep, or is slot 0, or when furthestStep
            // equals the last teamLetters index, which opens every slot.
            if (slot < furthestStep || slot == 0 || canvas.teamLetters.length - 1 == furthestStep) {
                // Open slots show text 67 + slot * 5, so slot 2 shows 77; closed slots show text
                // 363 and get flag 1.
                tile = 67 + slot * 5;
                menu.setItemLocked(16 + slot, 0);
            } else {
                tile = 363;
                menu.setItemLocked(16 + slot, 1);
            }

            menu.setItemText(16 + slot, tile);
        }
    }

    public static void lockUnlockableItems(final GameScreen menu) {
        menu.setItemLocked(12, 1);
        menu.setItemLocked(10, 1);
        menu.setItemLocked(11, 1);

        // Loops start at 1, so cells 52 and 57 keep their flag. This mirrors the i != 0 ? 1 : 0
        // rule in buildFixedMenus.
        for (int i = 1; i < 5; ++i) {
            menu.setItemLocked(52 + i, 1);
        }

        for (int i = 1; i < 5; ++i) {
            menu.setItemLocked(57 + i, 1);
        }
    }

    public static final void buildFixedMenus(final GameScreen menu) {
        // Item 128 gets its last argument 1 only in demo mode.
        final int demoFlag = GameCanvas.demoMode ? 1 : 0;

        // Items are defined first and grouped afterwards: each beginMenu starts a menu and the
        // addItem calls after it fill that menu in order.
        menu.defineItem(128, 364, 21, 36, demoFlag);
        menu.defineItem(129, 42, -1, 35);
        menu.defineItem(130, 43, -2);

        menu.defineItem(125, 0, 0, -1);
        menu.defineItem(0, 0, -2);
        // Items 1 to 5 use text ids -2 to -6, which getText maps to languageNames entries 1 to 5
        // while textLines is null, so the language list can show before any text table loads.
        menu.defineItem(1, -2, -1, 0);
        menu.defineItem(2, -3, -1, 0);
        menu.defineItem(3, -4, -1, 0);
        menu.defineItem(4, -5, -1, 0);
        menu.defineItem(5, -6, -1, 0);
        menu.defineItem(6, 16, -1, 1);
        menu.defineItem(7, 17, -1, 1);

        menu.defineItem(48, 42, -1, 14);
        menu.defineItem(49, 43, -2);

        // The full game defines all 18 slots locked with text 363 for setupSlotMenu to open later;
        // demo mode defines only three open slots with the texts setupSlotMenu would give them.
        if (!GameCanvas.demoMode) {
            for (int i = 0; i < 18; ++i) {
                menu.defineItem(16 + i, 363, -1, 3, 1);
            }
        } else {
            menu.defineItem(16, 67, -1, 3);
            menu.defineItem(17, 72, -1, 3);
            menu.defineItem(18, 77, -1, 3);
        }

        menu.defineItem(36, 14, -1, 4);
        // Item 37's third value 6 equals the number of the menu holding items 39 and 40, and item
        // 38's 7 the menu holding 50 and 51.
        menu.defineItem(37, 8, 6, 15);
        menu.defineItem(38, 33, 7, -1);
        menu.defineItem(39, 16, -1, 5);
        menu.defineItem(40, 17, -1, 5);
        menu.defineItem(50, 44, -1, 6);
        menu.defineItem(51, 45, -2, -1);
        menu.defineItem(63, 44, -1, 17);
        menu.defineItem(64, 45, -1, 17);

        // Campaign, tab and community sign-in menus exist only outside demo mode.
        if (!GameCanvas.demoMode) {
            menu.defineItem(41, 35, -1, 8);
            menu.defineItem(42, 36, -1, 9);
            menu.defineItem(43, 38, -1, 10);

            menu.defineItem(44, 39, 10, 11);
            menu.defineItem(45, 40, 11, 12);

            menu.defineItem(47, 33, -1, 13);

            for (int i = 0; i < 5; ++i) {
                menu.defineItem(52 + i, 53 + i, -1, 19, i != 0 ? 1 : 0);
            }

            for (int i = 0; i < 5; ++i) {
                menu.defineItem(57 + i, 58 + i, -1, -1, i != 0 ? 1 : 0);
            }

            // Item 67's text depends on communityType, 309 for type 2 and 308 otherwise; its value
            // 21 is the command that opens the input screen.
            if (communityType == 2) {
                menu.defineItem(67, 309, -1, 21);
            } else {
                menu.defineItem(67, 308, -1, 21);
            }
            // Text id -99 makes item 69 show the nickname title built by getText; its command 23
            // goes online.
            menu.defineItem(69, -99, -1, 23);
            menu.defineItem(68, 314, -1, 22);

            menu.beginMenu(14, 315);
            menu.addItem(67);
            menu.addItem(68);
            menu.beginMenu(15, 316);
            menu.addItem(69);
            menu.addItem(68);
        }

        menu.beginMenu(0, -1);
        menu.addItem(1);
        menu.addItem(2);
        menu.addItem(3);
        menu.addItem(4);
        menu.addItem(5);
        menu.beginMenu(1, 8);
        menu.addItem(6);
        menu.addItem(7);
        menu.beginMenu(4, 11);
        menu.addItem(48);
        menu.addItem(49);
        menu.beginMenu(21, 364);
        menu.addItem(129);
        menu.addItem(130);
        menu.beginMenu(3, 10);
        if (GameCanvas.demoMode) {
            menu.addItem(16);
            menu.addItem(17);
            menu.addItem(18);
        } else {
            for (int i = 0; i < 18; ++i) {
                menu.addItem(16 + i);
            }
        }
        menu.beginMenu(5, 12);
        menu.addItem(36);
        menu.addItem(37);
        menu.addItem(38);
        menu.beginMenu(6, 8);
        menu.addItem(39);
        menu.addItem(40);
        menu.beginMenu(12, 13);
        menu.addItem(63);
        menu.addItem(64);
        if (!GameCanvas.demoMode) {
            menu.beginMenu(8, 34);
            menu.addItem(41);
            menu.addItem(42);
            menu.beginMenu(9, 37);
            menu.addItem(43);
            menu.addItem(44);
            menu.addItem(45);
            menu.addItem(47);
            menu.beginMenu(10, 39);
            for (int i = 0; i < 5; ++i) {
                menu.addItem(52 + i);
            }
            menu.beginMenu(11, 40);
            for (int i = 0; i < 5; ++i) {
                menu.addItem(57 + i);
            }
        }
        menu.beginMenu(7, 300);
        menu.addItem(50);
        menu.addItem(51);
        menu.beginMenu(13, 25);
        // Item 37 is listed in menu 5 and again here in menu 13.
        menu.addItem(37);
        // Item 125 is left out of menu 13 when cngMode is set.
        if (!cngMode) {
            menu.addItem(125);
        }
        menu.addItem(128);
    }

    /**
     * The communityType parameter hides the static field of the same name for the whole method, so
     * only the argument decides the entries and the field is left unchanged.
     */
    public static final void buildMainMenu(final GameScreen menu, int communityType) {

        int levelItem = -1;
        final int demoFlag = GameCanvas.demoMode ? 1 : 0;

        // Demo mode forces communityType 0, which adds no level list and no community cells.
        if (GameCanvas.demoMode) {
            communityType = 0;
        }

        // Item 9 is flagged only in demo mode; items 11, 10 and 12 start flagged and are cleared
        // by the unlock helpers.
        menu.defineItem(8, 18, 3, 2);
        menu.defineItem(11, 23, 3, 20, 1);
        menu.defineItem(9, 19, 8, 7, demoFlag);

        menu.defineItem(62, 20, -1, 16);
        menu.defineItem(10, 21, -1, 18, 1);
        {
            menu.defineItem(12, 22, -1, 34, 1);
        }
        menu.defineItem(13, 25, 13, -1);

        menu.defineItem(14, 32, 19);

        {
            menu.defineItem(65, 29, -1, 24);

            menu.defineItem(66, 28, -1, 25);
        }
        menu.defineItem(15, 30, 4);

        menu.defineItem(86, 31, -1, 32);

        // Item 131 is defined and added under the same test, so it never exists without being
        // listed.
        if (!highScoresHidden && !GameCanvas.demoMode) {
            menu.defineItem(131, 24, -1, 37);
        }

        // Type 2 has ten levels named from text 373 and items 71 to 75; type 1 has five levels
        // named from text 320 and a smaller set.
        if (communityType == 2) {
            levelListSize = 10;
            levelNameBase = 373;
            menu.defineItem(71, 333, 17);
            menu.defineItem(72, 327, 20);
            menu.defineItem(73, 329, -1, 28);
            menu.defineItem(74, 331, 18, 38);
            menu.defineItem(75, 330, -1, 29);
            menu.defineItem(126, 21, -1, 27);
            levelItem = 71;
            menu.defineItem(127, 19, -1, 26);
        }
        else if (communityType == 1) {
            levelItem = 70;
            levelListSize = 5;
            levelNameBase = 320;
            menu.defineItem(70, 332, 16);
            menu.defineItem(72, 327, 20);
            menu.defineItem(74, 331, 18, -1);
            menu.defineItem(126, 21, -1, 27);
            menu.defineItem(127, 19, -1, 26);
        }

        menu.beginMenu(2, 9);

        menu.addItem(8);
        menu.addItem(9);
        {
            menu.addItem(62);
        }
        menu.addItem(11);
        menu.addItem(12);
        menu.addItem(10);

        // Item 86 is always defined but listed only when catalogUrl is set.
        if (canvas.catalogUrl != null) {
            menu.addItem(86);
        }

        if (!highScoresHidden && !GameCanvas.demoMode) {
            menu.addItem(131);
        }

        // levelItem stays -1 for communityType 0, which leaves out both the level entry and the level cells
        // 76 onward.
        if (levelItem != -1) {
            menu.addItem(levelItem);
        }

        menu.addItem(13);
        menu.addItem(14);

        menu.addItem(65);
        menu.addItem(66);
        menu.addItem(15);

        if (levelItem != -1) {
            // Cell 76 + k gets text levelNameBase + k. Command 30 turns its row back into level k
            // + 1, which showLevelResult maps to the same text.
            for (int i = 0; i < levelListSize; i++) {
                menu.defineItem(76 + i, levelNameBase + i, -1, 30);
            }

            menu.beginMenu(18, 331);

            // listed in reverse order
            for (int i = 0; i < levelListSize; i++) {
                // With levelListSize 10 this inserts cell 85 first and cell 76 last.
                menu.addItem(76 + (levelListSize - i) - 1);
            }

            menu.beginMenu(20, 327);
            menu.addItem(127);
            menu.addItem(126);
        }

        // Menus 17 and 16 are the numbers that items 71 and 70 carry as their third value.
        if (communityType == 2) {
            menu.beginMenu(17, 333);
            menu.addItem(72);
            menu.addItem(73);
            menu.addItem(74);
            menu.addItem(75);
        } else if (communityType == 1) {
            menu.beginMenu(16, 332);
            menu.addItem(72);
            menu.addItem(74);
        }
    }


	// Names are stored as UTF-16 characters, low byte first
	private static void saveRecords() {
	// Skipped once a save has failed with a full store; that failure sets saveFailed, so every
	// later call does nothing.
	if (!canvas.saveFailed) {
			RecordStore rs = null;
			try {
			// Opens the store, creating it when missing.
			try {rs = RecordStore.openRecordStore("UNITY", true);
				char[] nicknameChars = Engine.nickname.toCharArray();
				char[] phoneChars = Engine.phoneNumber.toCharArray();
				byte[] nicknameBytes = new byte[nicknameChars.length * 2];
				byte[] phoneBytes = new byte[phoneChars.length * 2];

				for (int i = 0; i < nicknameChars.length; i++) {
					// Low byte then high byte: 'A', 0x41, becomes 0x41 followed by 0x00.
					nicknameBytes[i * 2 + 0] = ((byte) (nicknameChars[i] & 0xff));
					nicknameBytes[i * 2 + 1] = ((byte) (nicknameChars[i] >> 8 & 0xff));
				}

				for (int j = 0; j < phoneChars.length; j++) {
					phoneBytes[j * 2 + 0] = ((byte) (phoneChars[j] & 0xff));
					phoneBytes[j * 2 + 1] = ((byte) (phoneChars[j] >> 8 & 0xff));
				}

				// Record ids 1 and 2 are assumed: the first save into an empty store adds the
				// nickname then the phone number, so they get ids 1 and 2, and later saves overwrite those ids
				// in the same order that initFromAppProperties reads them.
				if (rs.getNumRecords() < 1) {
					rs.addRecord(nicknameBytes, 0, nicknameBytes.length);
					rs.addRecord(phoneBytes, 0, phoneBytes.length);
				} else {
					rs.setRecord(1, nicknameBytes, 0, nicknameBytes.length);
					rs.setRecord(2, phoneBytes, 0, phoneBytes.length);
				}

	}
			catch (RecordStoreFullException e) {canvas.saveFailed = true;}
			catch (RecordStoreException ex) {
				//<-- ignore!!! --> 
			}
			} finally {
				// Any exception from closing is swallowed.
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {
					//<-- ignore!!! --> 
				}

			}
		}
	}

	public static void initFromAppProperties(Pillowfight midlet) {
		// Reads the application properties through the midlet.
		String operatorCommunity = midlet.getAppProperty("OPERATORCOMMUNITY");
		midlet.getAppProperty("UNITYLANGUAGE");
		String deployedProperty = midlet.getAppProperty("UNITYDEPLOYED");
		// Deployed means the property is present with any value other than "0".
		boolean deployed = deployedProperty != null && 0 != deployedProperty.compareTo("0");
		communityType = 0;
		// Community features need a recognised operator value, no demo mode and a deployed build;
		// anything else leaves type 0.
		if (operatorCommunity != null && !GameCanvas.demoMode && deployed) {
			if (operatorCommunity.equals("IPC")) {
				communityType = 1;
			} else if (operatorCommunity.equals("CNG")) {
				communityType = 2;
				cngMode = true;
			}
		}

		// Any community type turns off the local high-score table.
		skipLocalHighScores = communityType != 0;
		// With type 0 nickname and phoneNumber keep their earlier values, which are null at start.
		if (communityType != 0) {
			RecordStore rs = null;
			// Defaults first, so a missing store or record leaves empty strings rather than null.
			nickname = "";
			phoneNumber = "";

			try {
				// Opened without creating; a missing store throws RecordStoreNotFoundException,
				// which is ignored.
				rs = RecordStore.openRecordStore("UNITY", false);
				if (rs != null) {
					byte[] records = rs.getRecord(1);
					if (records != null) {
						int size = records.length / 2;
						char[] chars = new char[size];

						for (int i = 0; i < size; i++) {
							// Each byte pair is rebuilt as low + high << 8, the low byte masked so
							// it does not sign-extend; an odd trailing byte is dropped by the
							// length / 2 above.
							chars[i] = (char) ((records[i * 2 + 0] & 0xFF) + (records[i * 2 + 1] << 8));
						}

						nickname = new String(chars);
					}

					// Record 2 holds the second field in the same two-byte encoding.
					records = rs.getRecord(2);
					if (records != null) {
						int size = records.length / 2;
						char[] chars = new char[size];

						for (int i = 0; i < size; i++) {
							chars[i] = (char) ((records[i * 2 + 0] & 0xFF) + (records[i * 2 + 1] << 8));
						}

						phoneNumber = new String(chars);
					}
				}
			} catch (RecordStoreNotFoundException e) {
				//<-- ignore!!! --> 
			} catch (RecordStoreException ex) {
				//<-- ignore!!! --> 
			} finally {
				try {
					rs.closeRecordStore();
				} catch (Exception ignored) {
				}
			}
		}
	}

	// Scanline fill of a triangle using 8.8 fixed-point edge steps
	private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
		int[][] p = new int[3][];
		p[0] = new int[]{x0, y0};
		p[1] = new int[]{x1, y1};
		p[2] = new int[]{x2, y2};
		int min = -1;
		int mid = -1;
		int max = -1;

		int lineStart;
		// Classifies the vertices by y into min, mid and max. For (0,0), (10,0), (0,10) the result
		// is min 0, mid 1 and max 2.
		for (lineStart = 0; lineStart < 3; ++lineStart) {
			int lineEnd = (lineStart + 1) % 3;
			int prev = (lineStart + 2) % 3;
			if (p[lineStart][1] <= p[lineEnd][1] && p[lineStart][1] <= p[prev][1] && min == -1) {
				min = lineStart;
			} else if (p[lineStart][1] < p[lineEnd][1]) {
				mid = lineStart;
			} else if (p[lineStart][1] < p[prev][1] || max != -1) {
				mid = lineStart;
			} else {
				max = lineStart;
			}
		}

		GameCanvas.setFullClip(g);
		lineStart = p[min][1] - p[mid][1];
		// Slopes are x steps per row in 8.8: fixedDivide(dx << 8, dy << 8) equals dx * 256 / dy.
		// Despite the names, dyMinMid is the min-to-mid slope, dyMidMax the min-to-max slope and
		// dxMidMax the mid-to-max slope. A zero height gives slope 0.
		int dyMinMid = lineStart != 0 ? fixedDivide((p[min][0] - p[mid][0]) << 8, lineStart << 8) : 0;
		int dyMinMax = p[min][1] - p[max][1];
		int dyMidMax = dyMinMax != 0 ? fixedDivide((p[min][0] - p[max][0]) << 8, dyMinMax << 8) : 0;
		dyMinMax = p[mid][1] - p[max][1];
		int dxMidMax = dyMinMax != 0 ? fixedDivide((p[mid][0] - p[max][0]) << 8, dyMinMax << 8) : 0;
		// lineStart follows the min-to-max edge; lineEnd starts at min too, or at mid for a flat
		// top, and takes the mid-to-max slope once y reaches mid.
		lineStart = (p[min][0] << 8) + halfFixed;
		int lineEnd = dyMinMid == 0 ? (p[mid][0] << 8) + halfFixed : lineStart;

		// Rows run from min y up to but not including max y. In the example above that is rows 0
		// to 9, the first spanning x 0 to 10 and the last 0 to 1.
		for (int y = p[min][1]; y < p[max][1]; ++y) {
			g.drawLine(lineStart >> 8, y, lineEnd >> 8, y);
			lineStart += dyMidMax;
			lineEnd += y < p[mid][1] ? dyMinMid : dxMidMax;
		}

	}

	/**
	 * Fills a rectangle with stripes of palette colours: wedges of a large circle, bounding square
	 * 4w wide, are drawn one after another, each shifted by step and in the next colour, so each
	 * covers all but a step-wide band of the one before. mode picks the side the stripes sweep
	 * from.
	 */
	public static void drawArcRing(Graphics g, int x, int y, int w, int h, int xOffset, int yOffset, int step, int palette, int mode) {
		int diameter = w * 2;
		int cycleOffset;
		// Modes 1 and 3 move sideways and take their colour phase from xOffset; modes 0 and 2 take
		// it from yOffset.
		if (mode != 0 && mode != 2)
			cycleOffset = xOffset;
		else
			cycleOffset = yOffset;
		// Whole steps of offset shift the starting colour: step 30 and offset 95 give 3.
		// cycleOffset must not be negative, or the palette index goes below zero.
		int offset = cycleOffset / step % pinkCycle.length;
		// The clip keeps every arc inside the rectangle, one pixel wider than w.
		g.setClip(x, y, w + 1, h);
		switch (mode) {
			case 0: {
				int i=0;
				// Mode 0: upward wedges, 45 to 135 degrees, starting below the bottom edge and
				// moving up by step until they clear the top; yOffset % step gives the scroll
				// within one step.
				int arcY = y + h + yOffset % step;
				int arcX = x - diameter + xOffset;
				while (arcY + diameter > y) {
					g.setColor(Engine.palettes[palette][(i + offset) % Engine.palettes[palette].length]);
					g.fillArc(arcX, arcY, diameter << 1, diameter << 1, 45, 90);
					arcY -= step;
					++i;
				}
				break;
			}

			case 1: {
				int i=0;
				// Mode 1: right-facing wedges, -45 to 45 degrees, moving right across the width.
				int arcY = y - diameter + yOffset;
				int arcX = x - diameter - diameter - xOffset % step;
				while (arcX + diameter < x + w) {
					g.setColor(Engine.palettes[palette][(i + offset) % Engine.palettes[palette].length]);
					g.fillArc(arcX, arcY, diameter << 1, diameter << 1, -45, 90);
					arcX += step;
					++i;
				}
				break;
			}
			case 2: {
				int i=0;
				// Mode 2: downward wedges moving down past the bottom edge.
				int arcY = y - diameter - diameter - yOffset % step;
				int arcX = x - diameter + xOffset;
				while (arcY + diameter < y + h) {
					g.setColor(Engine.palettes[palette][(i + offset) % Engine.palettes[palette].length]);
					g.fillArc(arcX, arcY, diameter << 1, diameter << 1, -45, -90);
					arcY += step;
					++i;
				}
				break;
			}
			case 3: {
				int i=0;
				// Mode 3: left-facing wedges, 135 to 225 degrees, moving left from the right edge.
				int arcY = y - diameter + yOffset;
				int arcX = x + w + xOffset % step;


				while (arcX + diameter > x) {
					g.setColor(Engine.palettes[palette][(i + offset) % Engine.palettes[palette].length]);
					g.fillArc(arcX, arcY, diameter << 1, diameter << 1, 135, 90);
					arcX -= step;
					++i;
				}
				break;
			}

			default:
			break;
		}
	}

	/**
	 * Draws a sheet frame (source x, source y, width, height) with the scene scroll applied;
	 * scenery repeats every 180 pixels, so a piece crossing a screen edge is drawn again 180
	 * pixels away. Returns the frame width so callers can chain positions.
	 */
	private static int drawWrappedSprite(Graphics g, Image sheet, short[] frame, int x, int y, int anchor) {
		int drawWidth = frame[2];
		// Anchor bits are applied here, 8 right, 1 horizontal centre, 32 bottom, 2 vertical
		// centre, and the final draw uses anchor 0, top-left.
		if ((anchor & 8) == 8) {
			x -= drawWidth;
		} else if ((anchor & 1) == 1) {
			x -= drawWidth / 2;
		}

		if ((anchor & 32) == 32) {
			y -= frame[3];
		} else if ((anchor & 2) == 2) {
			y -= frame[3] / 2;
		}

		// The scroll is taken modulo 180, the repeat width.
		int shift = (GameCanvas.scrollX + canvas.fighterHuman.bounce) % 180;
		// Wholly left of the screen moves 180 right; partly left draws here and 180 right; past
		// the right edge moves 180 left; crossing the right edge draws here and 180 left. x 170,
		// shift 20, width 30 on a 176-wide screen draws at 10.
		if (x + shift + frame[2] >= 0) {
			if (x + shift >= 0) {
				if (x + shift > GameCanvas.screenWidth) {
					x -= 180;
				} else if (x + shift + frame[2] > GameCanvas.screenWidth) {
					GameCanvas.drawSprite(g, sheet, x + shift, y, frame, 0);
					x -= 180;
				}
			} else {
				GameCanvas.drawSprite(g, sheet, x + shift, y, frame, 0);
				x += 180;
			}
		} else {
			x += 180;
		}

		GameCanvas.drawSprite(g, sheet, x + shift, y, frame, 0);
		return drawWidth;
	}

	public static void drawForeground(Graphics g) {
		GameCanvas.setFullClip(g);
		// Level kind 2 adds extra pieces from sheet 64 before the pillars.
		if (GameCanvas.levelKind == 2) {
			Image train = GameScreen.getImage(64);
			drawWrappedSprite(g, train, GameCanvas.spriteData[30], 81, 124, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[31], 81, 155, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 95, 133, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 116, 134, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 95, 158, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 116, 159, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 60, 133, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 39, 134, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 60, 158, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[26], 39, 159, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 137, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 137, 160, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 0, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 0, 160, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 147, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteData[25], 147, 160, 20);
		}

		Image pillar = GameScreen.getImage(60);

		int startX;
		// Needs pickPillars to have run so pillarRowWidth is positive. The start is pulled back to
		// 0 or below, so the pillar row begins at or left of the screen edge and index 0 lines up
		// with it.
		for (startX = (GameCanvas.scrollX + canvas.fighterHuman.bounce) % pillarRowWidth; startX > 0; startX -= pillarRowWidth) {
			//<-- until startX <= 0 do --> 
		}

		int index = 0;
		int pillarWidth;

		for (; startX < GameCanvas.screenWidth; startX += pillarWidth) {
			int animStart = Engine.pillarSprites[index];
			int pillarHeight = GameCanvas.spriteData[animStart + 43][3];
			pillarWidth = GameCanvas.spriteData[animStart + 43][2];
			int yPos = GameCanvas.screenHeight - pillarHeight - 25;
			// pillarHeight is reused as a vertical offset: raised pillars sit 2 pixels higher than
			// lowered ones.
			if (pillarRaised[index] != 0) {
				pillarHeight = 0;
			} else {
				pillarHeight = 2;
			}

			GameCanvas.drawSprite(g, pillar, startX, yPos + pillarHeight - 5, GameCanvas.spriteData[animStart + 43], 0);
			++index;
			// Pillar indices wrap at pillarCount, repeating the pattern across the screen.
			if (index >= pillarCount) {
				index = 0;
			}
		}

		GameCanvas.setFullClip(g);
		// A 2-pixel strip across the full width, 30 pixels above the bottom.
		g.setColor(3152401);
		g.fillRect(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 2);
	}

	public static void drawBoxOutline(Graphics g, int x, int y, int w, int h, int colorIndex) {
		// Two rectangles around the box, then top and bottom lines in entries 3 and 0 of the
		// chosen palette, so the palette needs at least four entries.
		GameCanvas.setFullClip(g);
		g.setColor(16777215);
		g.drawRect(x - 2, y - 4, w + 3, h + 7);
		g.setColor(0, 37, 73);
		g.drawRect(x - 1, y - 3, w + 1, h + 5);
		g.setColor(palettes[colorIndex][3]);
		g.drawLine(x, y - 2, x + w - 2, y - 2);
		g.drawLine(x, y + h + 1, x + w - 1, y + h + 1);
		g.setColor(palettes[colorIndex][0]);
		g.drawLine(x, y - 1, x + w - 1, y - 1);
		g.drawLine(x, y + h + 0, x + w - 1, y + h + 0);
	}

	/**
	 * A bar from the left edge ending in a 14-pixel slanted tip at x. withTail also fills from x +
	 * 3 to the right edge in a second colour with a matching slant. An x below 14 gives the fill a
	 * negative width, which draws nothing.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int slant, boolean withTail) {
		int left = x - 14;
		g.setColor(16747945);
		g.setClip(0, y, GameCanvas.screenWidth, 14);
		g.fillRect(0, y, left, 14);
		// A non-zero slant puts the third vertex at the top, a zero slant at the bottom, flipping
		// the slant of the diagonal edge.
		fillTriangle(g, left, y, left, y + 14, x, slant != 0 ? y : y + 14);
		if (withTail) {
			g.setColor(17799);
			g.fillRect(x + 3, y, GameCanvas.screenWidth - x + 3, 14);
			fillTriangle(g, slant == 0 ? left + 3 : left, y, slant == 0 ? x + 3 : left, y + 14, slant == 0 ? x + 3 : x, slant == 0 ? y : y + 14);
		}

	}

	public static void drawBlinkArrows(Graphics g, int x, int y, int h, int frame, boolean showUp, boolean showDown) {
		// The counter moves by one only on even frames and reverses direction at 3 and at 0 or
		// below; blinkGrowing holds the direction.
		if ((frame & 1) == 0) {
			if (blinkGrowing) {
				if (++blinkCounter >= 3) {
					blinkGrowing = !blinkGrowing;
				}
			} else if (--blinkCounter <= 0) {
				blinkGrowing = !blinkGrowing;
			}
		}

		// A border triangle two pixels larger goes first, then the inner one in bluePalette[3 -
		// blinkCounter]; blinkCounter stays 0 to 3, so the index does too.
		g.setColor(13179463);
		if (showUp) {
			// The arrows sit 5 pixels beyond y and y + h and move out by blinkCounter.
			fillTriangle(g, x, y - 5 - 5 - blinkCounter - 1, x - 5 - 2, y - 5 - blinkCounter + 1, x + 5 + 2, y - 5 - blinkCounter + 1);
		}

		if (showDown) {
			fillTriangle(g, x, y + h + 5 + 5 + blinkCounter + 1, x - 5 - 2, y + h + 5 + blinkCounter - 1, x + 5 + 2, y + h + 5 + blinkCounter - 1);
		}

		g.setColor(bluePalette[3 - blinkCounter]);
		if (showUp) {
			fillTriangle(g, x, y - 5 - 5 - blinkCounter, x - 5, y - 5 - blinkCounter, x + 5, y - 5 - blinkCounter);
		}

		if (showDown) {
			fillTriangle(g, x, y + h + 5 + 5 + blinkCounter, x - 5, y + h + 5 + blinkCounter, x + 5, y + h + 5 + blinkCounter);
		}

	}

	/**
	 * A white box with outline and characters at a fixed 7-pixel advance. With useCursor, text
	 * needs at least maxChars entries, and the slot at cursorPos shows '|' for two frames in every
	 * four.
	 */
	private static void drawTextInput(Graphics g, boolean useCursor, int maxChars, char[] text, int x, int y, int w, int h) {
		// The shifts move the text inside the box; the box itself is drawn back at the original
		// position.
		y += 2;
		x += 1;
		g.setClip(x - 1, y - 2, w, h);
		g.setColor(16777215);
		g.fillRect(x - 1, y - 2, w, h);
		drawBoxOutline(g, x - 1, y - 2, w, h, 0);
		GameCanvas.setFont(1, 2);
		// With a cursor, only the first maxChars characters are drawn.
		int endIndex = useCursor ? maxChars : text.length;

		for (int i = 0; i < endIndex; ++i) {
			char c = text[i];
			if (useCursor && i == cursorPos && GameCanvas.instance.frameTicks / 2 % 2 == 0) {
				c = '|';
			}

			GameCanvas.drawChar(g, c, x, y, 0);
			x += 7;
		}

	}

	/**
	 * Only fighters[0] is read. Draws an outlined slanted frame from x 20 to 90 and fills it with
	 * overlapping arc segments clipped to the meter width.
	 */
	private static void drawGauge(Graphics g, GameScreen[] fighters) {
		int baseY = GameCanvas.screenHeight - 15;
		// Fill width scales specialMeter to 70 pixels, e.g. 50 gives 35.
		int width = 70 * fighters[0].specialMeter / 100;
		boolean highlight = fighters[0].specialMeter >= 100;
		int height = 6;
		int y = baseY + 6;
		g.setColor(16777215);
		g.setClip(19, baseY - 1, 72, 8);
		g.drawLine(23, baseY - 1, 90, baseY - 1);
		g.drawLine(20, y, 87, y);
		g.drawLine(23, baseY - 1, 20, y);
		g.drawLine(90, baseY - 1, 87, y);
		int colorIndex = 0;
		int xOffset = 2;
		int d = 36;
		// bluePalette has six entries, giving five segments 14 pixels apart, 70 / 5.
		int segments = bluePalette.length - 1;
		// A full meter gets a star burst behind the bar and another after it, and its segment
		// colours rotate with frameTicks.
		if (highlight) {
			drawStarBurst(g, 89, baseY + 3, 16, -20);
		}

		g.setClip(20, baseY, width, height);
		gaugeFrame = GameCanvas.instance.frameTicks;

		// Drawn from the last segment back, so each earlier segment's arc lies over the later
		// ones.
		for (int i = segments - 1; i >= 0; --i) {
			if (highlight) {
				colorIndex = (i + gaugeFrame) % segments;
			} else {
				colorIndex = i;
			}

			g.setColor(bluePalette[colorIndex]);
			g.fillArc(xOffset, y - d / 2, d, d, 0, 62);
			xOffset += 70 / segments;
		}

		int capX = 20 + width - d / 2;
		g.setColor(0);
		g.fillArc(capX >= xOffset ? xOffset : capX, baseY - d / 2, d, d, 270, -27);
		g.setColor(bluePalette[colorIndex]);
		if (highlight) {
			drawStarBurst(g, 89, baseY + 3, 14, -20);
		}

	}

	private static void drawChargeBar(Graphics g, boolean leftSide, int percent) {
		int centerX = GameCanvas.centerX;
		int outerEdge;
		int innerEdge;
		// Scales percent to 52 pixels, e.g. 50 gives 26; below 66 palette 3 is used, otherwise 0.
		int wheelExtent = percent * 52 / 100;
		int palette = percent < 66 ? 3 : 0;
		// leftSide puts the bar 12 pixels left of centre and mirrors every offset; the outline is
		// a slanted box 50 to 54 pixels long.
		if (leftSide) {
			centerX -= 12;
			innerEdge = centerX - 54;
			outerEdge = centerX - 50;
		} else {
			centerX += 12;
			innerEdge = centerX + 54;
			outerEdge = centerX + 50;
		}

		GameCanvas.setFullClip(g);
		g.setColor(16777215);
		g.drawLine(centerX, 17, outerEdge, 17);
		g.drawLine(centerX, 25, innerEdge, 25);
		g.drawLine(outerEdge, 17, innerEdge, 25);
		outerEdge = GameCanvas.centerX;
		// innerEdge becomes the direction, -1 on the left and 1 on the right, and outerEdge the
		// running start x.
		innerEdge = leftSide ? -1 : 1;

		// Three passes in palette entries 0 to 2: each moves the start outward by size * extent /
		// 100, sizes 52, 33 and 34, and draws lines back toward the centre. For percent 100,
		// extent 52, the first pass starts 27 pixels out.
		for (int i = 0; i < 3; ++i) {
			int y;
			g.setColor(palettes[palette][i]);
			int wheelSize = 52;
			switch (i) {
				case 1:
					wheelSize = 33;
					break;
				case 2:
					wheelSize = 34;
					break;
				default:
					break;
			}
			outerEdge += innerEdge * wheelSize * wheelExtent / 100;
			int lineX = outerEdge;
			for (y = 18; y < 25; ++y) {
				// y is always positive here; the start moves one pixel outward on every even row,
				// giving the slant.
				if (y > 0 && y % 2 == 0) {
					lineX += innerEdge;
				}
				int lineLength;
				// The top and bottom rows are 20 longer than the others before scaling.
				switch (y-18) {
                  case 0:
                  case 6:
                      lineLength=wheelSize+20;
                      break;
                  default:
				  lineLength=wheelSize;
				  break;
				}
				g.drawLine(lineX, y, lineX - innerEdge * lineLength * wheelExtent / 100, y);
			}
		}

	}
    /**
     * Draws the portraits, the four bars, the timer, the round markers and the gauge. fighters needs at
     * least two entries, with index 0 on the left and 1 on the right, and canvas must be set. Each
     * bar repaints only when barDirty or its own flag is set; the timer is drawn on every call.
     */
    public static final void drawGauges(Graphics g, GameScreen[] fighters) {
        // Percent of health left, then scaled to the 52-pixel upper bar. maxHealth must not be 0.
        // A health of 30 out of 120 gives 25 percent and a 13-pixel bar.
        int leftHealthPercent = fighters[0].health * 100 / fighters[0].maxHealth;
        int rightHealthPercent = fighters[1].health * 100 / fighters[1].maxHealth;

        int leftHealthWidth = (leftHealthPercent * 52) / 100;
        // Scaled by 55/100 for the lower bar. Stamina 100 gives 55 pixels and stamina 40 gives 22.
        int leftStaminaWidth = fighters[0].stamina * 55 / 100;
        int rightHealthWidth = (rightHealthPercent * 52) / 100;
        int rightStaminaWidth = fighters[1].stamina * 55 / 100;

        // Keep a visible sliver while any health is left.
        if (leftHealthWidth == 0 && leftHealthPercent > 0) {
            leftHealthWidth = 1;
        }
        if (rightHealthWidth == 0 && rightHealthPercent > 0) {
            rightHealthWidth = 1;
        }

        // Portraits and white bar outlines.
        if ((barDirty)
                && GameScreen.images[66] != null) {
            g.setClip(0, 0, 26, 36);
            g.drawImage(GameScreen.images[66], 0, 0, 0);
            // Image 66 holds 26-pixel portraits side by side; the right one is picked by shifting
            // the sheet left by 26 * (model index + 1), so model 0 shows the second cell.
            int iconOffset = 26 * (GameCanvas.opponentModelIndex() + 1);
            g.setClip(GameCanvas.screenWidth - 26, 0, 26, 36);
            g.drawImage(GameScreen.images[66],
                    GameCanvas.screenWidth - 26 - iconOffset, 0, 0);

            // Bar outlines: the left bars end 12 pixels left of centre and the right ones 12
            // pixels right; the upper bars are 50 to 54 long, the lower 56.
            int leftEdge = GameCanvas.screenWidth >> 1;
            int rightEdge = leftEdge + 12;
            leftEdge -= 12;
            int leftEnd = leftEdge - 56;

            g.setColor(16777215);
            GameCanvas.setFullClip(g);
            g.drawLine(leftEdge, 17, leftEdge - 50, 17);
            g.drawLine(leftEdge, 25, leftEdge - 54, 25);
            g.drawLine(leftEdge, 30, leftEnd, 30);
            g.drawLine(leftEdge - 50, 17, leftEnd, 30);
            g.drawLine(rightEdge, 17, rightEdge + 50, 17);
            g.drawLine(rightEdge, 25, rightEdge + 54, 25);
            g.drawLine(rightEdge, 30, rightEdge + 56, 30);
            g.drawLine(rightEdge + 50, 17, rightEdge + 56, 30);
            g.setColor(0);
            g.drawLine(rightEdge + 56, 31, leftEnd, 31);
        }

        int distFromCtr;
        int pos;
        int colorCode;
        int xOff;
        int dir;
        int center;
        int y;
        int x;
        int row;
        int lineLen;
        int barColor;
        int startX;
        int endX;
        int markerX;
        int markerY;
        int rightMarkerY;

        // Upper left bar, filled from the centre outwards in four colour bands.
        if (barDirty || headerDirty) {
            // In this block y holds an x coordinate, the start of each colour band.
            center = (GameCanvas.screenWidth >> 1) - 12;
            x = center - 54 + 2;
            g.setClip(x, 17, 53, 8);
            g.setColor(0);

            y = 0;

            // Clears the bar area with a black slanted fill that shifts one pixel every second
            // row.
            for (xOff = x; y < 7; ++y) {
                if (y > 0 && y % 2 == 0) {
                    ++xOff;
                }

                g.drawLine(xOff, 24 - y, center, 24 - y);
            }

            // Four bands start at 75, 43, 17 and 0 percent of the fill width measured from its
            // outer end: for width 52 they begin 13, 30, 44 and 52 pixels left of the centre edge.
            // Each runs toward the centre for its band length, later bands over earlier ones.
            for (dir = 0; dir < 4; ++dir) {
                y = center - leftHealthWidth;
                colorCode = 13179463;
                switch (dir) {
                case 0:
                    y += 75 * leftHealthWidth / 100;
                    colorCode = 16747945;
                    break;
                case 1:
                    y += 43 * leftHealthWidth / 100;
                    colorCode = 16732282;
                    break;
                case 2:
                    y += 17 * leftHealthWidth / 100;
                    colorCode = 16721758;
                }

                g.setColor(colorCode);
                // A band starting past the centre edge is skipped, and the row loop stops where
                // the slant pushes it past the edge.
                if (y <= center) {
                    row = 0;

                    while (row < 7) {
                        if (row > 0 && row % 2 == 0) {
                            ++y;
                        }

                        if (y > center) {
                            break;
                        }

                        distFromCtr = 0;
                        switch (dir) {
                        case 0:
                            distFromCtr = 25;
                            break;
                        case 1:
                            if (row != 0 && row != 6) {
                                distFromCtr = 32 * leftHealthWidth / 100;
                            } else {
                                distFromCtr = 57 * leftHealthWidth / 100;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 6) {
                                distFromCtr = 26 * leftHealthWidth / 100;
                            } else {
                                distFromCtr = 58 * leftHealthWidth / 100;
                            }
                            break;
                        case 3:
                            if (row != 0 && row != 6) {
                                distFromCtr = 17 * leftHealthWidth / 100;
                            } else {
                                distFromCtr = 43 * leftHealthWidth / 100;
                            }
                        }

                        g.drawLine(y, 24 - row, y + distFromCtr, 24 - row);
                        ++row;
                    }
                }
            }
        }

        // Upper right bar, mirrored.
        if (barDirty || menuDirty) {
            // Mirror of the block above: y holds the centre x, colorCode the band start and
            // barColor the colour, with starts measured back from the fill end.
            y = GameCanvas.screenWidth >> 1;
            x = y + 12;
            g.setClip(x, 17, 53, 8);
            xOff = x + 54 - 2;
            g.setColor(0);

            for (dir = 0; dir < 7; ++dir) {
                if (dir > 0 && dir % 2 == 0) {
                    --xOff;
                }

                g.drawLine(xOff, 24 - dir, y - 12, 24 - dir);
            }

            for (dir = 0; dir < 4; ++dir) {
                colorCode = x + rightHealthWidth;
                barColor = 13179463;
                switch (dir) {
                case 0:
                    colorCode -= 75 * rightHealthWidth / 100;
                    barColor = 16747945;
                    g.setColor(barColor);
                    break;
                case 1:
                    colorCode -= 43 * rightHealthWidth / 100;
                    barColor = 16732282;
                    g.setColor(barColor);
                    break;
                case 2:
                    colorCode -= 17 * rightHealthWidth / 100;
                    barColor = 16721758;
                    g.setColor(barColor);
                    break;
                case 3:
                    g.setColor(barColor);
                }

                if (colorCode >= x) {
                    for (row = 0; row < 7; ++row) {
                        if (row > 0 && row % 2 == 0) {
                            --colorCode;
                        }

                        if (colorCode < x) {
                            break;
                        }

                        lineLen = 0;
                        switch (dir) {
                        case 0:
                            lineLen = -25;
                            break;
                        case 1:
                            if (row != 0 && row != 6) {
                                lineLen = -(32 * rightHealthWidth / 100);
                            } else {
                                lineLen = -(57 * rightHealthWidth / 100);
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 6) {
                                lineLen = -(26 * rightHealthWidth / 100);
                            } else {
                                lineLen = -(58 * rightHealthWidth / 100);
                            }
                            break;
                        case 3:
                            if (row != 0 && row != 6) {
                                lineLen = -(17 * rightHealthWidth / 100);
                            } else {
                                lineLen = -(43 * rightHealthWidth / 100);
                            }
                        }

                        g.drawLine(colorCode, 24 - row, colorCode + lineLen,
                                24 - row);
                    }
                }
            }
        }

        // Lower left bar.
        if (barDirty || listDirty) {
            // Stamina bar: four rows, bands at 81, 50, 25 and 0 percent of a width up to 55.
            center = (GameCanvas.screenWidth >> 1) - 12;
            x = center - 56;
            g.setClip(x + 1, 25, 56, 5);
            xOff = x + 1;
            g.setColor(0);

            for (row = 0; row < 4; ++row) {
                if (row % 2 == 1) {
                    ++xOff;
                }

                g.drawLine(xOff, 29 - row, center, 29 - row);
            }

            for (dir = 0; dir < 4; ++dir) {
                y = center - leftStaminaWidth;
                colorCode = 15631909;
                switch (dir) {
                case 0:
                    colorCode = 16775320;
                    y += 81 * leftStaminaWidth / 100;
                    break;
                case 1:
                    colorCode = 16770360;
                    y += 50 * leftStaminaWidth / 100;
                    break;
                case 2:
                    y += 25 * leftStaminaWidth / 100;
                    colorCode = 16297275;
                }

                g.setColor(colorCode);
                if (y <= center) {
                    for (row = 0; row < 4; ++row) {
                        if (row % 2 == 1) {
                            ++y;
                        }

                        if (y > center) {
                            break;
                        }

                        startX = y;
                        switch (dir) {
                        case 0:
                            endX = y + 19;
                            break;
                        case 1:
                            // Rows 1 and 2 are shorter and row 1 starts a pixel earlier, rounding
                            // the band ends.
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y + 31 * leftStaminaWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 31 * leftStaminaWidth / 100;
                                }
                            } else {
                                endX = y + 50 * leftStaminaWidth / 100 + 1;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y + 25 * leftStaminaWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 25 * leftStaminaWidth / 100;
                                }
                            } else {
                                endX = y + 56 * leftStaminaWidth / 100;
                            }
                            break;
                        default:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y + 25 * leftStaminaWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 25 * leftStaminaWidth / 100;
                                }
                            } else {
                                endX = y + 50 * leftStaminaWidth / 100;
                            }
                        }

                        g.drawLine(startX, 29 - row, endX, 29 - row);
                    }
                }
            }
        }

        // Lower right bar, mirrored.
        if (barDirty || scoreDirty) {
            // Mirror of the lower left bar, with y holding the band start.
            y = GameCanvas.screenWidth >> 1;
            x = y + 12;
            g.setClip(x, 25, 56, 5);
            g.setColor(0);

            xOff = x + 56 - 1;

            for (row = 0; row < 4; ++row) {
                if (row % 2 == 1) {
                    --xOff;
                }

                g.drawLine(xOff, 29 - row, y - 12, 29 - row);
            }

            for (dir = 0; dir < 4; ++dir) {
                y = x + rightStaminaWidth;
                colorCode = 15631909;
                switch (dir) {
                case 0:
                    y -= 81 * rightStaminaWidth / 100;
                    colorCode = 16775320;
                    break;
                case 1:
                    y -= 50 * rightStaminaWidth / 100;
                    colorCode = 16770360;
                    break;
                case 2:
                    colorCode = 16297275;
                    y -= 25 * rightStaminaWidth / 100;
                }

                g.setColor(colorCode);
                if (y >= x) {
                    for (row = 0; row < 4; ++row) {
                        if (row % 2 == 1) {
                            --y;
                        }

                        if (y < x) {
                            break;
                        }

                        startX = y;
                        switch (dir) {
                        case 0:
                            endX = y - 19;
                            break;
                        case 1:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y - 31 * rightStaminaWidth / 100 + 1;
                                    startX = y + 1;
                                } else {
                                    endX = y - 31 * rightStaminaWidth / 100;
                                }
                            } else {
                                endX = y - 50 * rightStaminaWidth / 100 - 1;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    startX = y + 1;
                                    endX = y - 25 * rightStaminaWidth / 100 + 1;
                                } else {
                                    endX = y - 25 * rightStaminaWidth / 100;
                                }
                            } else {
                                endX = y - 56 * rightStaminaWidth / 100;
                            }
                            break;
                        default:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y - 25 * rightStaminaWidth / 100 + 1;
                                    startX = y + 1;
                                } else {
                                    endX = y - 25 * rightStaminaWidth / 100;
                                }
                            } else {
                                endX = y - 50 * rightStaminaWidth / 100;
                            }
                        }

                        g.drawLine(startX, 29 - row, endX, 29 - row);
                    }
                }
            }
        }

        y = GameCanvas.screenWidth >> 1;
        // The timer frame is sprite 36, centred at the top.
        int frameWidth = GameCanvas.spriteData[36][2];
        x = y - (frameWidth >> 1);
        xOff = 4;
        // spriteData entries are used as source x, source y, width and height. The clip takes
        // the frame's size and the image is offset so only that frame shows.
        g.setClip(x, xOff, GameCanvas.spriteData[36][2],
                GameCanvas.spriteData[36][3]);
        g.drawImage(GameScreen.images[62],
                x - GameCanvas.spriteData[36][0], 4 - GameCanvas.spriteData[36][1],
                0);
        // dir holds the timer here: roundTimer / 12, so 600 shows 50. Modes 1 and 3, or a negative
        // timer, show 00.
        dir = GameCanvas.roundTimer / 12;
        if (dir < 0 || canvas.gameMode == 3 || canvas.gameMode == 1) {
            dir = 0;
        }

        drawTwoDigits(g, dir, 13);
        if (barDirty) {
            // Sprites 37 and 38 cap the outer ends of the upper bars, their bottoms at y 17.
            pos = GameCanvas.centerX;
            markerY = 17 - GameCanvas.spriteData[37][3];
            GameCanvas.drawSprite(g, GameScreen.images[62],
                    pos - 12 - 50, markerY, GameCanvas.spriteData[37],
                    0);
            markerX = pos + 12 + 50 - GameCanvas.spriteData[38][2];
            rightMarkerY = 17 - GameCanvas.spriteData[38][3];
            GameCanvas.drawSprite(g, GameScreen.images[62],
                    markerX, rightMarkerY, GameCanvas.spriteData[38], 0);
        }

        // The gauge is also redrawn on every call while the first entry's specialMeter is at least
        // 100, even when nothing is dirty.
        if (barDirty || panelDirty
                || fighters[0].specialMeter >= 100) {
            drawGauge(g, fighters);
        }

        // Round win markers: low nibble for the left side, high nibble for the right.
        if (barDirty && canvas.gameMode != 3) {
            pos = 17 - GameCanvas.spriteData[40][3];
            // A low nibble of 1 shows the first left marker, and 2 or more also shows the second.
            // On the right, > 15 and > 31 mean a high nibble of at least 1 and at least 2. For
            // example, roundTally 0x21 shows one left marker and both right ones.
            if ((GameCanvas.roundTally & 15) > 0) {
                GameCanvas.drawSprite(g, GameScreen.images[62],
                        GameCanvas.centerX - 56, pos, GameCanvas.spriteData[40], 20);
            }

            if ((GameCanvas.roundTally & 240) > 15) {
                distFromCtr = 56 - GameCanvas.spriteData[42][2];
                GameCanvas.drawSprite(g, GameScreen.images[62],
                        GameCanvas.centerX + distFromCtr, pos,
                        GameCanvas.spriteData[42], 20);
            }

            markerY = 17 - GameCanvas.spriteData[39][3];
            if ((GameCanvas.roundTally & 15) > 1) {
                GameCanvas.drawSprite(g, GameScreen.images[62],
                        GameCanvas.centerX - 62, markerY, GameCanvas.spriteData[39], 20);
            }

            if ((GameCanvas.roundTally & 240) > 31) {
                markerX = 62 - GameCanvas.spriteData[41][2];
                GameCanvas.drawSprite(g, GameScreen.images[62],
                        GameCanvas.centerX + markerX, markerY,
                        GameCanvas.spriteData[41], 20);
            }
        }

        // Soft-key icons are left out in states 17 and 7.
        if (barDirty && canvas.screenState != 17
                && canvas.screenState != 7) {
            GameCanvas.drawSoftKeyIcons(g, -1, 0);
        }

    }

    /**
     * Charge version of the HUD: a black area, two charge bars, portraits, timer frame, a tick
     * scale with a moving marker, and the gauge. It keeps no dirty flags and paints all of this on
     * every call.
     */
    public static final void drawHud(Graphics g, GameScreen[] fighters) {
        // Charge percentages for drawChargeBar; chargeCap must not be 0. A charge of 45 out of a
        // chargeCap of 90 gives 50.
        int leftCharge = fighters[0].charge * 100 / fighters[0].chargeCap;
        int rightCharge = fighters[1].charge * 100 / fighters[1].chargeCap;

        // The black line and rectangle clear the area the charge bars cover.
        g.setColor(0);
        g.drawLine(GameCanvas.centerX + 12 + 56, 31,
                GameCanvas.centerX - 12 - 56, 31);
        g.fillRect(GameCanvas.centerX - 12 - 56, 17, 136, 13);
        drawChargeBar(g, true, leftCharge);
        drawChargeBar(g, false, rightCharge);

        g.setClip(0, 0, 26, 36);
        g.drawImage(GameScreen.images[66], 0, 0, 0);
        int iconOffset = 26 * (GameCanvas.opponentModelIndex() + 1);
        g.setClip(GameCanvas.screenWidth - 26, 0, 26, 36);
        g.drawImage(GameScreen.images[66],
                GameCanvas.screenWidth - 26 - iconOffset, 0, 0);

        int x = (GameCanvas.screenWidth >> 1)
                - (GameCanvas.spriteData[36][2] >> 1);
        g.setClip(x, 4, GameCanvas.spriteData[36][2], GameCanvas.spriteData[36][3]);
        g.drawImage(GameScreen.images[62],
                x - GameCanvas.spriteData[36][0], 4 - GameCanvas.spriteData[36][1], 0);

        // Mode 1 draws no digits here, where drawGauges draws 00.
        if (GameCanvas.instance.gameMode != 1) {
            int sec = GameCanvas.roundTimer / 12;
            if (sec < 0) {
                sec = 0;
            }
            drawTwoDigits(g, sec, 13);
        }

        // Scale ticks either side of the centre.
        int colorIdx = 2;
        // Two passes, delta 60 then 30, draw ticks at plus and minus delta in palettes[2] entries
        // 2 then 1, with a horizontal line between each pair.
        int delta = 90;
        int step = 0;
        int cx = GameCanvas.centerX;
        while (step < 2) {
            delta -= 30;
            g.setColor(palettes[2][colorIdx]);
            g.drawLine(cx + delta, 38, cx + delta, 42);
            g.drawLine(cx - delta, 38, cx - delta, 42);
            --colorIdx;
            ++step;
            g.drawLine(cx - delta, 40, cx + delta, 40);
        }

        // White tick at the centre.
        g.setColor(16777215);
        g.drawLine(cx, 38, cx, 42);

        // The marker moves one pixel per frame towards its target.
        int targetX = cx + 30 * GameScreen.chargeLeadSign;
        if (leadMarkerX < targetX) {
            ++leadMarkerX;
        } else if (leadMarkerX > targetX) {
            --leadMarkerX;
        }

        int markerY = 40;
        g.setColor(16747945);
        // The radius grows with markerPulse, from 5 to 8 while the pulse stays within 0 to 3.
        drawStarBurst(g, leadMarkerX, markerY, 5 + markerPulse, markerAngle);

        // The countdown reloads to spinPeriod, so the angle advances 3 degrees every spinPeriod+1
        // calls, wrapping at 360.
        if (--spinTimer < 0) {
            spinTimer = spinPeriod;
            markerAngle = (markerAngle + 3) % 360;
        }
        // The offset moves one pixel every pulsePeriod+1 calls and turns back only on reaching
        // exactly 0 or 3. It stays within 0..3 only if it starts in that range.
        if (--pulseTimer < 0) {
            pulseTimer = pulsePeriod;
            if (!pulseGrowing) {
                --markerPulse;
                if (markerPulse == 0) {
                    pulseGrowing = true;
                }
            } else {
                ++markerPulse;
                if (markerPulse == 3) {
                    pulseGrowing = false;
                }
            }
        }

        drawGauge(g, fighters);
        if (canvas.screenState != 7) {
            GameCanvas.drawSoftKeyIcons(g, -1, 0);
        }
    }

    public static void takeOpponentHit() {
        // Mode 1 costs the human stamina and counts a hit streak; mode 5 adds charge and ends the
        // perfect run; other modes do nothing here.
        if (canvas.gameMode == 1) {
            canvas.hitTakenInCombo = true;
            // In mode 1 each call costs 10 stamina plus 2 for each power level below 5, so level 5
            // costs 10 and level 2 costs 16. Stamina is not clamped here.
            canvas.fighterHuman.stamina -= 10
                    + (5 - GameCanvas.costTable[canvas.fighterHuman.pillow])
                            * 2;
            canvas.fighterOpponent.hitStreak++;
            // knockDown(4) fires once hitStreak exceeds 2, while the opponent's queue is empty and the
            // human has health left.
            if (canvas.fighterOpponent.isQueueEmpty()
                    && canvas.fighterOpponent.hitStreak > 2
                    && canvas.fighterHuman.health > 0) {
                canvas.fighterHuman.knockDown(4);
            }
        } else if (canvas.gameMode == 5) {
            canvas.fighterHuman.charge += canvas.opponentHitDamage();
            canvas.perfectRun = false;
            GameScreen.playMusic(25);
            // The charge is capped at chargeCap. Because the test is >=, every call after it fills
            // fires knockDown(4) again.
            if (canvas.fighterHuman.charge >= canvas.fighterHuman.chargeCap) {
                canvas.fighterHuman.charge = canvas.fighterHuman.chargeCap;
                canvas.fighterHuman.knockDown(4);
            }
        }
    }

    /**
     * Ends a lost round without recordRoundWon's win checks. Both streaks break, and the round timer is
     * taken off timeLeftSum with a floor of 0, where recordRoundWon adds it instead. A timeLeftSum of 300
     * with a timer of 500 leaves 0.
     */
    public static void recordRoundLost() {
        canvas.campaignKoStreak = 0;
        canvas.quickMatchKoStreak = 0;

        canvas.healthLeftSum += canvas.fighterHuman.health;
        canvas.healthLeftCount++;

        canvas.timeLeftSum -= GameCanvas.roundTimer;
        if (canvas.timeLeftSum < 0) {
            canvas.timeLeftSum = 0;
        }
    }

    public static void recordRoundWon() {
        // Same tallies as recordRoundLost, except that the remaining timer is added to
        // timeLeftSum.
        canvas.healthLeftSum += canvas.fighterHuman.health;
        canvas.healthLeftCount++;
        canvas.timeLeftSum += GameCanvas.roundTimer;

        // Full health counts as perfect only in modes 0 and 2. firstRoundPerfect is set only
        // when roundTally is exactly 1, meaning one left win and none on the right.
        if (canvas.fighterHuman.health >= canvas.fighterHuman.maxHealth) {
            if (canvas.gameMode == 2 || canvas.gameMode == 0) {
                canvas.perfectCount++;
                canvas.untouchedRound = true;
                if (GameCanvas.roundTally == 1) {
                    canvas.firstRoundPerfect = true;
                }
            }
        } else {
            // Falling short clears firstRoundPerfect in any mode whenever roundTally is 1.
            if (GameCanvas.roundTally == 1) {
                canvas.firstRoundPerfect = false;
            }
        }

        // A knockout grows the streak of the current mode, otherwise both streaks reset. A
        // knockout with roundTimer still at 720 or more marks quickWin in modes 0 and 2.
        if (canvas.fighterOpponent.health <= 0) {
            if (canvas.gameMode == 2) {
                ++canvas.campaignKoStreak;
            } else if (canvas.gameMode == 0) {
                ++canvas.quickMatchKoStreak;
            }
            if (GameCanvas.roundTimer >= 720
                    && (canvas.gameMode == 2 || canvas.gameMode == 0)) {
                canvas.quickWin = true;
            }
        } else {
            canvas.campaignKoStreak = 0;
            canvas.quickMatchKoStreak = 0;
        }

    }

  public static void loadOpponentImages() {
    String profileName = "";
    String portraitName = "";
    // A variant above 0 builds names from a model letter: model 2 variant 3 loads "mo3" into slot
    // 66 and "mb3" into slot 69. A model index outside 0 to 4 leaves the letter out.
    if(canvas.fighterOpponent.variant > 0) {
      char letter;
      switch(GameCanvas.opponentModelIndex()) {
        case 0:
          letter = 'c';
          profileName = profileName + letter;
          portraitName = portraitName + letter;
          break;
        case 1:
          letter = 'g';
          profileName = profileName + letter;
          portraitName = portraitName + letter;
          break;
        case 2:
          letter = 'm';
          profileName = profileName + letter;
          portraitName = portraitName + letter;
          break;
        case 3:
          letter = 'f';
          profileName = profileName + letter;
          portraitName = portraitName + letter;
          break;
        case 4:
          letter = 'h';
          profileName = profileName + letter;
          portraitName = portraitName + letter;
          break;
      }
      profileName = profileName + "b" + canvas.fighterOpponent.variant;
      portraitName = portraitName + "o" + canvas.fighterOpponent.variant;
    }
    // profileName stays empty only when the opponent variant is 0 or less. Both slots are then cleared
    // instead of loaded.
    if(profileName.equals("")) {
      GameScreen.reloadImage(66);
      GameScreen.reloadImage(69);
      return;
    }
    GameScreen.loadImageNamed(66, portraitName);
    GameScreen.loadImageNamed(69, profileName);
  }

  public static char[] getText(int index) {
    // -99 is the title with the player name, shortened with "..." to fit the width
    if(index == -99) {
      // The title is built once and cached, so a later change to nickname is not shown until
      // cachedTitle is set back to null.
      if(cachedTitle == null) {
        char[] dots = "...".toCharArray();
        int dotsWidth = GameCanvas.measureText(dots);
        String text = new String(GameCanvas.textLines[310]) + " " + nickname;
        char[] textChars = text.toCharArray();
        // measureLine takes an explicit length, so shorter prefixes can be measured without
        // copying.
        int textWidth = GameCanvas.measureLine(textChars, text.length());
        int textLen = text.length();
        if(textWidth > GameCanvas.textRightX) {
          // Characters are dropped from the end until the text fits within textRightX minus the
          // width of "...". This keeps the total width within textRightX once the dots are appended.
          int fitWidth = GameCanvas.textRightX - dotsWidth;
          do {
            textLen--;
            textWidth = GameCanvas.measureLine(textChars, textLen);
          } while(textWidth > fitWidth);
          text = text.substring(0, textLen) + "...";
          textChars = text.toCharArray();
        }
        cachedTitle = textChars;
      }
      return cachedTitle;
    }
    // Other negative ids count down from -1: -1 is entry 0, -2 entry 1.
    if(index < 0) {
      if(GameCanvas.textLines != null) {
        return GameCanvas.textLines[-1 - index];
      } else {
        return languageNames[-1 - index];
      }
    } else {
      return GameCanvas.textLines[index];
    }
  }

  private static void showLevelResult(int level) {
    GameCanvas.setFont(1, 2);
    char[] lines;
    if(level != -1) {
      // The stage name is at levelNameBase + level - 1, so level 1 is the first stage. It is wrapped
      // in the prefix line 350 and the suffix line 351.
      lines = (new String(GameCanvas.textLines[350]) + new String(GameCanvas.textLines[levelNameBase + level - 1]) + new String(GameCanvas.textLines[351])).toCharArray();
    } else {
      lines = GameCanvas.textLines[349];
    }
    GameCanvas.layoutText(lines, GameCanvas.farRightX);
    titleChars = GameCanvas.textLines[352];
    canvas.changeState(79);
  }

  private static void showGamesResult(Vector games, boolean received) {
    GameCanvas.setFont(1, 2);
    char[] lines;
    if(received) {
      // Heading 341, then the names joined with commas and a literal backslash-n marker; a null
      // list shows the heading alone.
      String text = new String(GameCanvas.textLines[341]);
      if(games != null) {
        int count = games.size();
        for(int i = 0; i < count; i++) {
          text = text + (String) games.elementAt(i);
          if(i != count - 1) {
            text += ",";
          }
        }

        text += "\\n";
      }
      lines = text.toCharArray();
    } else {
      lines = GameCanvas.textLines[340];
    }
    GameCanvas.layoutText(lines, GameCanvas.farRightX);
    titleChars = GameCanvas.textLines[342];
    canvas.changeState(79);
  }

  /**
   * Lists only the statistics present in the table, in the order high score, best rank, average,
   * low score and last play, each as text label then value.
   */
  public final void onStatsLoaded(Hashtable stats, boolean flag) {
    GameCanvas.setFont(1, 2);
    // The text starts with a backslash followed by c, a marker for layoutText, and the later
    // backslash-n pairs are literal too.
    String scoreText = "\\c";
    Object bestRank = stats.get("bestRank");
    Object highScore = stats.get("highScore");
    Object lowScore = stats.get("lowScore");
    Object averageScore = stats.get("avgScore");
    Object lastPlay = stats.get("lastPlay");
    if(highScore != null) {
      scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[344]) + " " + highScore;
    }
    if(bestRank != null) {
      scoreText = scoreText + "\\n" + " " + new String(GameCanvas.textLines[343]) + " " + bestRank;
    }
    if(averageScore != null) {
      scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[346]) + " " + averageScore;
    }
    if(lowScore != null) {
      scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[345]) + " " + lowScore;
    }
    if(lastPlay != null) {
      scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[347]) + " " + lastPlay;
    }
    GameCanvas.layoutText(scoreText.toCharArray(), GameCanvas.farRightX);
    titleChars = GameCanvas.textLines[348];
    canvas.changeState(79);
  }

  private static void showBoardResult(GameScreen board, boolean received) {
    // Cleared first so a failed or empty fetch never shows an older board.
    leaderboard = null;
    GameCanvas.setFont(1, 2);
    if(received) {
      // board must be non-null whenever received is true.
      if(board.numEntries != 0) {
        leaderboard = board;
        // A non-zero formatVersion is appended to text 385 in slot 1, otherwise slot 1 shows 386;
        // state 79 draws slot 1 under the list.
        if(board.formatVersion != 0) {
          String s = new String(GameCanvas.textLines[385]) + " " + board.formatVersion;
          canvas.layoutWrapped(s.toCharArray(), GameCanvas.farRightX, 1);
        } else {
          canvas.layoutWrapped(GameCanvas.textLines[386], GameCanvas.farRightX, 1);
        }
      } else {
        GameCanvas.layoutText(GameCanvas.textLines[338], GameCanvas.farRightX);
      }
    } else {
      GameCanvas.layoutText(GameCanvas.textLines[337], GameCanvas.farRightX);
    }
    titleChars = GameCanvas.textLines[339];
    canvas.changeState(79);
  }

  private static void showSendResult(int rank, String text, boolean sent) {
    // A pending upload moves through a chain: 3 clears unsentLevel and moves on to 1, which asks to
    // send unsentCampaignScore. 1 and 2 end the chain and return to the menu. The codes match those
    // set in handleMenuCommand case 23. If sent is false, the chain stays where it is and nothing
    // is shown.
    if(pendingUpload != 0) {
      if(sent) {
        if(pendingUpload == 3) {
          canvas.unsentLevel = 0;
          pendingUpload = 1;
          askToSendScore(0, canvas.unsentCampaignScore, 0);
        } else if(pendingUpload == 1) {
          GameCanvas.resultShown = false;
          pendingUpload = 0;
          canvas.unsentCampaignScore = 0;
          canvas.returnToMainMenu();
        } else if(pendingUpload == 2) {
          pendingUpload = 0;
          canvas.unsentSurvivalScore = 0;
          canvas.returnToMainMenu();
        }
        canvas.saveProgress();
      }
      return;
    }
    GameCanvas.setFont(1, 2);
    if(sent) {
      // Board 0 clears the stored campaign score and level, board 1 the survival score; progress
      // is then saved.
      if(submitBoard == 0) {
        canvas.unsentCampaignScore = 0;
        canvas.unsentLevel = 0;
      } else {
        canvas.unsentSurvivalScore = 0;
      }
      canvas.saveProgress();
      if((requestKind != 5) && (rank != 0)) {
        // The rank follows text 354 after a non-breaking space, char 160; level submits, kind 5,
        // and rank 0 show the text alone.
        text = text + new String(GameCanvas.textLines[354]) + (char) 160 + rank;
      }
      GameCanvas.layoutText(text.toCharArray(), GameCanvas.textRightX);
      messageValid = text.length() > 0;
    } else {
      keepScoreForLater();
      messageValid = false;
      GameCanvas.layoutText(GameCanvas.textLines[335], GameCanvas.farRightX);
    }
    // For requestKind 5, an empty message skips the dialog and asks again straight away.
    if((!messageValid) && (requestKind == 5)) {
      pendingUpload = 0;
      askToSendScore(submitBoard, submitScore, 0);
      return;
    } else {
      titleChars = GameCanvas.textLines[336];
      canvas.changeState(79);
      return;
    }
  }

  private static void resetCampaignProgress() {
    // Clears every campaign counter and the tier snapshot; furthestStep and earned awards are
    // kept.
    canvas.campaignWins = 0;
    canvas.campaignLosses = 0;
    canvas.lossesInRow = 0;
    canvas.tierLosses = 0;
    canvas.tierStartWins = 0;
    canvas.tierStartLosses = 0;
    canvas.tierStartScore = 0;
    canvas.campaignScore = 0;
    canvas.rival1Wins = 0;
    canvas.rival2Wins = 0;
    canvas.rival3Wins = 0;
    canvas.rival4Wins = 0;
    canvas.rival5Wins = 0;
    canvas.statR = 0;
    canvas.campaignSpecialHits = 0;
    canvas.unlockedLevels = 0;
    // -1 means no game in progress. handleMenuCommand case 7 tests this value to choose between
    // continuing and starting anew.
    currentStep = -1;
    canvas.saveProgress();
  }

  private static void restartTier(boolean toMenu) {
    // Rolls the campaign back to the start of currentTier using the snapshot saveState took.
    GameCanvas.instance.lossesInRow = 0;
    GameCanvas.instance.tierLosses = 0;
    canvas.campaignWins = canvas.tierStartWins;
    canvas.campaignLosses = canvas.tierStartLosses;
    canvas.campaignScore = canvas.tierStartScore;
    currentStep = tierThresholds[currentTier];
    canvas.rival1Wins = 0;
    canvas.rival2Wins = 0;
    canvas.rival3Wins = 0;
    canvas.rival4Wins = 0;
    canvas.rival5Wins = 0;
    // Cases fall through, adding the rival wins of the earlier tiers: step 8 runs cases 8 and 3,
    // leaving rivals 1, 2 and 5 at 2 and rivals 3 and 4 at 1; step 0 leaves all at 0.
    switch(currentStep) {
      default:
        break;
      case 13:
        canvas.rival1Wins++;
        canvas.rival2Wins++;
        canvas.rival3Wins++;
        canvas.rival4Wins++;
        canvas.rival5Wins++;

      case 8:
        canvas.rival1Wins++;
        canvas.rival2Wins++;
        canvas.rival3Wins++;
        canvas.rival4Wins++;
        canvas.rival5Wins++;

      case 3:
        canvas.rival1Wins++;
        canvas.rival2Wins++;
        canvas.rival5Wins++;
        break;
    }
    if(!toMenu) {
      enterCampaignMap(false);
    } else {
      canvas.returnToMainMenu();
    }
    // Progress is saved after the navigation call.
    GameCanvas.instance.saveProgress();
  }

  public static void checkAchievement(int team) {
    // Mode 2 counts a win against the opponent's model; reaching 2, 3, 3, 2 or 4 wins against
    // models 0 to 4 earns bits 16 to 20 once and opens the matching pair of items.
    if(canvas.gameMode == 2) {
      int index = 0;
      switch(GameCanvas.opponentModelIndex()) {
        case 0:
          canvas.rival1Wins++;
          if((canvas.rival1Wins < 2) || (!addFlagBits(65536L))) {
            return;
          }
          index = 104;
          canvas.menu.setItemLocked(53, 0);
          break;
        case 1:
          canvas.rival2Wins++;
          if((canvas.rival2Wins < 3) || (!addFlagBits(131072L))) {
            return;
          }
          index = 105;
          canvas.menu.setItemLocked(54, 0);
          break;
        case 2:
          canvas.rival3Wins++;
          if((canvas.rival3Wins < 3) || (!addFlagBits(262144L))) {
            return;
          }
          index = 106;
          canvas.menu.setItemLocked(59, 0);
          break;
        case 3:
          canvas.rival4Wins++;
          if((canvas.rival4Wins < 2) || (!addFlagBits(524288L))) {
            return;
          }
          index = 107;
          canvas.menu.setItemLocked(60, 0);
          break;
        case 4:
          canvas.rival5Wins++;
          if((canvas.rival5Wins < 4) || (!addFlagBits(1048576L))) {
            return;
          }
          index = 108;
          canvas.menu.setItemLocked(61, 0);
          break;
        default:
          return;
      }
      // The second item of the pair; each pair matches reapplyAwardUnlocks cases 16 to 20.
      canvas.menu.setItemLocked(index, 0);
    } else if(canvas.gameMode == 5) {
      // Mode 5 records team as one bit, so teams 0 to 17 fill the 18 bits tested below.
      int mask = 1 << team;
      if((mask & scoreModeTeamsBeaten) == 0) {
        // Adding a bit known to be clear is the same as setting it.
        scoreModeTeamsBeaten += mask;
        if(scoreModeTeamsBeaten == 0x3ffff) {
          if(addFlagBits(0x200000L)) {
            canvas.menu.setItemLocked(109, 0);
            return;
          }

        }
      }
    }
  }

  public static void onBlock() {
    // Counts the block in every mode; more than 200 in campaign mode earn bit 23 and item 111,
    // shown once because addFlagBits then returns false.
    canvas.blockCount++;
    if(canvas.gameMode == 2) {
      canvas.campaignBlocks++;
      if((canvas.campaignBlocks > 200) && (addFlagBits(0x800000L))) {
        canvas.menu.setItemLocked(111, 0);
      }
    }
    // bestBlockCount keeps the highest blockCount reached.
    if(canvas.bestBlockCount < canvas.blockCount) {
      canvas.bestBlockCount = canvas.blockCount;
    }
    int step = 0;
    char[] text = null;
    int nextStage = 0;
    // Only mode 1 runs the training steps below.
    if(canvas.gameMode != 1) {
      return;
    }
    if(GameCanvas.instance.playerLevel == 0) {
      // Stage 0: the first block shows 258, the third shows 259 and moves to stage 1, and the
      // second shows nothing; stage 1 below follows the same pattern with 260 and 261.
      if(++GameCanvas.instance.sequenceStep == 1) {
        text = GameCanvas.textLines[258];
        nextStage = 0;
        step = GameCanvas.instance.sequenceStep;
      } else {
        if(GameCanvas.instance.sequenceStep != 3) {
          return;
        }
        text = GameCanvas.textLines[259];
        nextStage = 1;
        step = 0;
      }
      showTrainingMessage(nextStage, text, step);
      return;
    }
    if(GameCanvas.instance.playerLevel == 1) {
      boolean queueEmpty = GameCanvas.instance.fighterOpponent.isQueueEmpty();
      // At training stage 1, the sequence advances only while hitTakenInCombo is clear and the
      // opponent's queue is empty.
      if((!GameCanvas.instance.hitTakenInCombo) && (queueEmpty)) {
        if(++GameCanvas.instance.sequenceStep == 1) {
          text = GameCanvas.textLines[260];
          nextStage = 1;
          step = GameCanvas.instance.sequenceStep;
        } else {
          if(GameCanvas.instance.sequenceStep != 3) {
            return;
          }
          text = GameCanvas.textLines[261];
          nextStage = 2;
          step = 0;
        }
        showTrainingMessage(nextStage, text, step);
      }
    }
  }

  public static boolean checkLossLimit() {
    // Counts a loss in mode 2 and saves in every mode. Returns true and opens the restart prompt,
    // state 27, once three losses in a row or five in the tier are reached, with text 298 for the
    // tier limit and 297 otherwise.
    if(canvas.gameMode == 2) {
      canvas.campaignLosses++;
      canvas.lossesInRow++;
      canvas.tierLosses++;
    }
    canvas.saveProgress();
    if((canvas.lossesInRow < 3) && (canvas.tierLosses < 5)) {
      return false;
    }
    canvas.unlockedLevels = 0;
    int textIndex = 297;
    if(canvas.tierLosses >= 5) {
      textIndex = 298;
    }
    canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.textRightX);
    canvas.stateTimer = 0;
    canvas.changeState(27);
    return true;
  }

  public static void leaveResults() {
    if(canvas.gameMode == 2) {
      // matchResult 0 is the success path: the step advances and lossesInRow resets. tierLosses, the
      // losses in this tier, resets only when a new tier starts.
      if(GameCanvas.matchResult == 0) {
        canvas.lossesInRow = 0;
        currentStep++;
        GameCanvas.instance.campaignWins++;
        // A new furthestStep opens one more slot in the selection menu.
        if(currentStep > furthestStep) {
          furthestStep = currentStep;
          setupSlotMenu(canvas.menu);
        }
        int level = tierForStep(currentStep);
        // Crossing into a new tier shows the level summary directly when playingOffline is set or no
        // campaignScore is stored. Otherwise the special menu opens first, with 109 as the return
        // state.
        if(level != currentTier) {
          currentTier = level;
          canvas.tierLosses = 0;
          bonusGame = currentTier;
          canvas.resumeLevel = currentTier;
          if((playingOffline) || (canvas.campaignScore == 0)) {
            showLevelSummary();
          } else {
            canvas.nextState = 109;
            pendingUpload = 0;
            askToSendScore(0, canvas.campaignScore, canvas.resumeLevel);
          }
        } else {
          GameCanvas.instance.saveProgress();
          enterCampaignMap(false);
        }
      } else {
        // These are the same limits and texts as checkLossLimit. Here progress is saved only when no
        // timeout fires.
        canvas.campaignLosses++;
        canvas.lossesInRow++;
        canvas.tierLosses++;
        if((canvas.lossesInRow >= 3) || (canvas.tierLosses >= 5)) {
          canvas.unlockedLevels = 0;
          int textIndex = 297;
          if(canvas.tierLosses >= 5) {
            textIndex = 298;
          }
          canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.textRightX);
          canvas.stateTimer = 0;
          canvas.changeState(27);
        } else {
          GameCanvas.instance.saveProgress();
          GameCanvas.instance.openRetryPrompt();
        }
      }
    } else if((canvas.gameMode == 3) || (canvas.gameMode == 6) || (canvas.gameMode == 7) || (canvas.gameMode == 8)) {
      // A run started from the campaign goes back to it as mode 2.
      if(canvas.roundEnded) {
        canvas.gameMode = 2;
        enterCampaignMap(false);
        return;
      }
      // Modes 6 and 7 outside the campaign stop here.
      if(canvas.gameMode != 3) {
        return;
      }
      // Mode 3 offers challengeScore for board 1 when online and clears it once asked; offline the
      // score stays and the menu opens.
      if((!playingOffline) && (canvas.challengeScore != 0)) {
        pendingUpload = 0;
        askToSendScore(1, canvas.challengeScore, 0);
        canvas.challengeScore = 0;
      } else {
        canvas.returnToMainMenu();
      }
    }
  }

  /**
   * Runs the command attached to a menu item and returns true, or false for numbers it does not
   * handle.
   */
  public static boolean handleMenuCommand(int command) {
    switch(command) {
      default:
        return false;
      case 0:
        // The selected row is the language. The first time, in state 1, a save-failure notice or
        // the sound prompt follows; later the menu just closes. Text and request queue reload for
        // the new locale either way.
        languageIndex = (byte) canvas.menu.rowIndex;
        canvas.saveProgress();
        if(canvas.screenState == 1) {
          canvas.menu.pushMenu(1, 0, true);
          GameCanvas.loadTextTable();
          RequestQueue.initialize(canvas.midlet, GameScreen.localeCode(languageIndex));
          if(canvas.saveFailed) {
            canvas.changeState(122);
            GameCanvas.setFont(0, 2);
            canvas.layoutLines(GameCanvas.textLines[387], GameCanvas.farRightX);
          } else {
            canvas.prepareSoundPrompt();
          }
        } else {
          canvas.menu.popMenu();
          GameCanvas.loadTextTable();
          RequestQueue.initialize(canvas.midlet, GameScreen.localeCode(languageIndex));
        }
        break;
      case 7:
        GameCanvas.instance.gameMode = 2;
        // currentStep is -1 after resetCampaignProgress, meaning there is nothing to continue.
        boolean hasSave = currentStep != -1;
        if(hasSave) {
          // A campaign in progress goes to state 4; otherwise a fresh one starts with a cleared
          // tier snapshot.
          canvas.changeState(4);
        } else {
          canvas.tierStartWins = 0;
          canvas.tierStartLosses = 0;
          canvas.tierStartScore = 0;
          GameCanvas.rawKeyCodes = false;
          startNewCampaign();
        }
        break;
      case 8:
        enterCampaignMap(false);
        break;
      case 9:
        // Text 299 in state 104, whose fire starts a new campaign.
        GameCanvas.setFont(0, 2);
        canvas.layoutLines(GameCanvas.textLines[299], GameCanvas.screenWidth - 4);
        canvas.changeState(104);
        titleChars = GameCanvas.textLines[362];
        break;
      case 10:
        // Starts the campaign match against the current step's team.
        GameCanvas.selectedTeam = currentStep;
        canvas.startMatch(2);
        break;
      case 11:
        // States 12 and 13 are the tabs drawTabbedPanel draws as tabs 1 and 2.
        canvas.enterState(12, false);
        canvas.stateTimer = 0;
        break;
      case 12:
        canvas.enterState(13, false);
        canvas.stateTimer = 0;
        break;
      case 13:
        quitCampaign();
        break;
      case 16:
        // Training: mode 1 against team 0.
        GameCanvas.instance.gameMode = 1;
        GameCanvas.instance.meterFullShown = false;
        GameCanvas.selectedTeam = 0;
        GameCanvas.instance.startMatch(0);
        break;
      case 18:
        // Survival from the menu: tier 0, first opponent, intro text 277 in state 102.
        canvas.gameMode = 3;
        canvas.roundEnded = false;
        survivalOpponent = 0;
        survivalTier = 0;
        GameScreen.stopMusic();
        bonusFromMenu = true;
        bonusGame = 3;
        canvas.layoutLines(GameCanvas.textLines[277], GameCanvas.screenWidth - 4);
        canvas.changeState(102);
        break;
      case 19:
        // The chosen row becomes the pillow, then the map is re-entered without resetting the
        // scene.
        canvas.fighterHuman.pillow = canvas.menu.rowIndex;
        canvas.menu.popMenu();
        enterCampaignMap(true);
        break;
      case 20:
        canvas.stateTimer = 0;
        canvas.roundEnded = false;
        // Mode 5 from the menu, intro text 270 in state 9.
        canvas.gameMode = 5;
        GameCanvas.setFont(0, 8);
        canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
        bonusFromMenu = true;
        bonusGame = 1;
        canvas.changeState(9);
        break;
      case 21:
        prepareInputScreen(true);
        break;
      case 22:
        canvas.stateTimer = 0;
        // Offline: the menu without community entries.
        buildMainMenu(canvas.menu, 0);
        canvas.showSplash();
        break;
      case 23:
        // Online: full menu with earned unlocks reapplied, then at most one stored value is
        // offered for upload.
        playingOffline = false;
        canvas.stateTimer = 0;
        buildMainMenu(canvas.menu, communityType);
        reapplyAwardUnlocks(false);
        // Only one pending menu is opened, chosen in this priority: unsentLevel (action 3), then
        // unsentCampaignScore (action 1), then unsentSurvivalScore (action 2). The results screen
        // is shown only when all three are zero.
        if(canvas.unsentLevel == 0) {
          if(canvas.unsentCampaignScore == 0) {
            if(canvas.unsentSurvivalScore != 0) {
              canvas.nextState = canvas.screenState;
              pendingUpload = 2;
              askToSendScore(1, canvas.unsentSurvivalScore, 0);
            } else {
              canvas.showSplash();
            }
          } else {
            canvas.nextState = canvas.screenState;
            pendingUpload = 1;
            askToSendScore(0, canvas.unsentCampaignScore, 0);
          }
        } else {
          canvas.nextState = canvas.screenState;
          pendingUpload = 3;
          askToSendScore(0, 0, canvas.unsentLevel);
        }
        break;
      case 33:
        // Both fields take the chosen row index.
        canvas.fighterHuman.formatVersion = canvas.menu.rowIndex;
        canvas.fighterHuman.variant = canvas.menu.rowIndex;
        canvas.menu.popMenu();
        enterCampaignMap(true);
        break;
      case 34:
        canvas.roundEnded = false;
        canvas.gameMode = 8;
        bonusGame = 2;
        canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
        bonusFromMenu = true;
        GameScreen.stopMusic();
        canvas.changeState(102);
        break;
      case 38:
        canvas.menu.selectRow(5);
        break;
      case 32:
        GameCanvas.setFont(0, 2);
        canvas.layoutLines(GameCanvas.textLines[384], GameCanvas.farRightX);
        canvas.changeState(106);
        titleChars = GameCanvas.textLines[9];
        break;
      case 26:
      case 27:
      case 28:
      case 29:
        // This records the screen to go back to after the request in state 71. requestKind
        // marks which kind of request was queued.
        canvas.previousScreen = canvas.screenState;
        switch(command) {
          case 26:
            requestKind = 2;
            requestQueue.queueBoardFetch("GLOBAL", 0, instance);
            break;
          case 27:
            requestKind = 2;
            requestQueue.queueBoardFetch("Survival", 0, instance);
            break;
          case 28:
            requestKind = 3;
            requestQueue.queueUserStats("GLOBAL", instance);
            break;
          case 29:
            requestKind = 4;
            requestQueue.queueRecommendGames(instance);
            break;
          default:
            break;
        }
        canvas.changeState(71);
        break;
      case 30:
        int row = canvas.menu.rowIndex;
        requestKind = 1;
        // The list is indexed from the end. With levelListSize 10 and row 3, the query is for item 7.
        requestQueue.queueLevelQuery(levelListSize - row, null, instance);
        canvas.changeState(71);
        break;
      case 31:
        canvas.changeState(26);
        break;
    }
    return true;
  }
    /**
     * Handles input for one screen state: fire is the confirm key, back the back key and keyCode
     * the raw code; resumed restarts the map music in states 11 to 13. Most presses act only on
     * their first frame, heldKeyFrames 1.
     */
    public static void handleStateKeys(int state, boolean fire, boolean back, int keyCode, boolean resumed) {
        switch (state) {
            case 11: {
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                int command = GameCanvas.instance.menu.handleMenuKey(keyCode, canvas.heldKeyFrames);
                // Back quits the campaign, yet a command from the same key is still run
                // afterwards.
                if (back) {
                    quitCampaign();
                }
                if (command != -1) {
                    GameCanvas.instance.handleCommand(command);
                    return;
                }
                break;
            }
            case 12:
            case 13: {
                if (resumed) {
                    GameScreen.restartMusic(0);
                }
                int heldKeyFrames = canvas.heldKeyFrames;
                int command = canvas.menu.handleMenuKey(keyCode, heldKeyFrames);
                if (back) {
                    GameCanvas.instance.menu.popMenu();
                    enterCampaignMap(true);
                }
                // items holds four entries per cell, and entry 3 is the flag tested here. A
                // first-frame fire on a cell whose flag is not 1 replaces the key's command with
                // 19 in state 12 or 33 in state 13.
                short locked = canvas.menu.items[canvas.menu.itemAt(canvas.menu.currentMenu, canvas.menu.rowIndex) * 4 + 3];
                if (fire && heldKeyFrames == 1 && locked != 1) {
                    command = canvas.screenState == 12 ? 19 : 33;
                }
                if (command != -1) {
                    GameCanvas.instance.handleCommand(command);
                    return;
                }
                break;
            }
            case 14:
                if (back) {
                    GameCanvas.instance.changeState(11);
                    // The large image 69 is released and collected before leaving. When image 71
                    // is not loaded, reloadImage(71) is called and the method returns early.
                    GameScreen.images[69] = null;
                    System.gc();
                    if (GameScreen.images[71] == null) {
                        GameScreen.reloadImage(71);
                        return;
                    }
                    break;
                }
                if (fire) {
                    GameCanvas.layoutText(null, 0);
                    System.gc();
                    GameScreen.stopMusic();
                    canvas.changeState(105);
                    GameCanvas.barProgress = 0;
                    GameCanvas.barTotal = 12;
                    return;
                }
                break;
            case 17:
                if (fire && canvas.heldKeyFrames == 1) {
                    // A playerLevel of -1 shows message 257. Slot 4 clears the round and returns
                    // to the menu, and any other slot opens state 60.
                    if (canvas.playerLevel == -1) {
                        showTrainingMessage(0, GameCanvas.textLines[257], canvas.sequenceStep);
                        return;
                    }
                    if (canvas.playerLevel != 4) {
                        canvas.changeState(60);
                        return;
                    }
                    canvas.resetRoundStats();
                    canvas.returnToMainMenu();
                    return;
                }
                break;
            case 22:
                if (fire && canvas.heldKeyFrames == 1) {
                    currentStep = -1;
                    canvas.comboCount = 0;
                    canvas.streak = 0;
                    canvas.selectedSlot = 0;
                    // The value kept is campaignScore; it has to be read here because
                    // resetCampaignProgress zeroes it.
                    int team = canvas.campaignScore;
                    resetCampaignProgress();
                    // The menu is taken when confirming is locked or the pending team is 0 or
                    // invalid. Otherwise progress is saved. resetCampaignProgress runs first in both cases,
                    // so team is read before that call.
                    if (skipLocalHighScores || team == 0 || !GameCanvas.insertHighScore(team)) {
                        canvas.returnToMainMenu();
                    } else {
                        canvas.saveProgress();
                        canvas.showHighScores(false);
                    }
                    return;
                }
                break;
            case 24: {
                // Nothing happens until stateTimer has counted to 3.
                if (canvas.stateTimer < 3) {
                    canvas.stateTimer++;
                    return;
                }
                GameScreen.unloadImages();
                // spareCounter is clamped into 0 to choiceCount before choiceCount resets.
                if (canvas.spareCounter < 0 || canvas.spareCounter > canvas.choiceCount) {
                    canvas.spareCounter = canvas.choiceCount;
                }
                canvas.choiceCount = 0;
                canvas.opponentsBeaten++;
                int playedIndex = survivalOpponent;
                int reward = 0;
                // The reward and the slot offset use the tier of the level just finished, because
                // the tier can only advance afterwards. The offsets 0, 3, 8 and 13 map survivalOpponent
                // into survivalBeaten. For example, survivalOpponent 10 in tier 2 marks survivalBeaten[2] and
                // adds 750.
                switch (survivalTier) {
                    case 0:
                        reward = 250;
                        break;
                    case 1:
                        reward = 500;
                        playedIndex -= 3;
                        break;
                    case 2:
                        reward = 750;
                        playedIndex -= 8;
                        break;
                    case 3:
                        reward = 1000;
                        playedIndex -= 13;
                        break;
                    default:
                        break;
                }
                survivalBeaten[playedIndex] = 1;
                // Tier 0 has three opponents, the others five.
                int tierSize = survivalTier != 0 ? 5 : 3;
                // once every level of the tier has been played, move to the next tier
                for (int slot = 0; slot < tierSize && survivalBeaten[slot] >= 0; slot++) {
                    // Tier 3 stays at 3 when finished, so its five opponents start over.
                    if (slot == tierSize - 1) {
                        if (survivalTier < 3) {
                            survivalTier++;
                        }
                        for (int k = 0; k < survivalBeaten.length; k++) {
                            survivalBeaten[k] = -1;
                        }
                    }
                }
                // pick a random level of the current tier that has not been played yet
                switch (survivalTier) {
                    case 0:
                        survivalOpponent = randomBelow(3);
                        // The walk needs an unbeaten slot in the tier, which the reset above
                        // guarantees.
                        while (survivalBeaten[survivalOpponent] >= 0) {
                            survivalOpponent++;
                            if (survivalOpponent >= 3) {
                                survivalOpponent = 0;
                            }
                        }
                        break;
                    case 1:
                        survivalOpponent = 3 + randomBelow(5);
                        while (survivalBeaten[survivalOpponent - 3] >= 0) {
                            survivalOpponent++;
                            if (survivalOpponent >= 8) {
                                survivalOpponent = 3;
                            }
                        }
                        break;
                    case 2:
                        survivalOpponent = 8 + randomBelow(5);
                        while (survivalBeaten[survivalOpponent - 8] >= 0) {
                            survivalOpponent++;
                            if (survivalOpponent >= 13) {
                                survivalOpponent = 8;
                            }
                        }
                        break;
                    case 3:
                        survivalOpponent = 13 + randomBelow(5);
                        while (survivalBeaten[survivalOpponent - 13] >= 0) {
                            survivalOpponent++;
                            if (survivalOpponent >= 18) {
                                survivalOpponent = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                canvas.opponentPoints += reward;
                // This pulls survivalOpponent back by only one. It covers a band reaching exactly one
                // past the end of teamLetters, not a larger gap.
                if (survivalOpponent >= canvas.teamLetters.length) {
                    survivalOpponent--;
                }
                GameScreen.unloadImages();
                // The opponent header must be loaded first, because its model[0] names the "/o"
                // level data file loaded next.
                canvas.fighterOpponent.loadProfile(new StringBuffer().append("/").append(canvas.teamLetters[survivalOpponent]).toString());
                canvas.loader.loadAnimations(new StringBuffer().append("/o").append(canvas.fighterOpponent.model[0]).toString(), canvas.fighterOpponent);
                canvas.fighterOpponent.resetSprites(true);
                canvas.fighterOpponent.resetSprites(false);
                GameCanvas.roundIndex = 0;
                canvas.nextSurvivalOpponent();
                // stateTimer -1 and text 383 in state 110 introduce the next fight.
                GameCanvas.setFont(0, 8);
                canvas.layoutLines(GameCanvas.textLines[383], GameCanvas.farRightX);
                canvas.changeState(110);
                canvas.stateTimer = -1;
                return;
            }
            case 27:
                // Two-step confirm. The first press shows text 302 and arms stateTimer, and only
                // then does fire or back decide restartTier.
                if (fire && canvas.heldKeyFrames == 1 && canvas.stateTimer == 0) {
                    canvas.layoutLines(GameCanvas.textLines[302], GameCanvas.farRightX);
                    canvas.stateTimer = 1;
                    return;
                }
                if (fire && canvas.heldKeyFrames == 1 && canvas.stateTimer == 1) {
                    restartTier(false);
                    return;
                }
                if (back && canvas.stateTimer == 1) {
                    restartTier(true);
                    return;
                }
                break;
            case 28:
                if (fire && canvas.heldKeyFrames == 1) {
                    // Fire ends the application.
                    canvas.midlet.stop();
                    return;
                }
                if (back) {
                    canvas.changeState(72);
                    return;
                }
                break;
            case 71:
                if (back) {
                    requestQueue.stop();
                    // The old request queue is stopped and replaced with one labelled for
                    // languageIndex before routing away by requestKind.
                    requestQueue = new RequestQueue(canvas.midlet, GameScreen.localeCode(languageIndex));
                    if (requestKind == 5 || requestKind == 6) {
                        if (canvas.nextState == 109) {
                            showLevelSummary();
                            return;
                        }
                        canvas.returnToMainMenu();
                        return;
                    }
                    if (requestKind == 7 || requestKind == 8) {
                        showErrorScreen();
                        return;
                    }
                    canvas.changeState(4);
                    return;
                }
                break;
            case 72:
                // Fire continues offline with the reduced menu; back asks to exit with text 11 and
                // comes back here.
                if (fire && canvas.heldKeyFrames == 1) {
                    canvas.stateTimer = 0;
                    buildMainMenu(canvas.menu, 0);
                    canvas.showSplash();
                    return;
                }
                if (back) {
                    GameCanvas.setFont(0, 8);
                    canvas.layoutWrapped(GameCanvas.textLines[11], GameCanvas.farRightX, 1);
                    canvas.nextState = 72;
                    canvas.changeState(28);
                    return;
                }
                break;
            case 73: {
                int command = canvas.menu.handleMenuKey(keyCode, canvas.heldKeyFrames);
                if (command != -1) {
                    canvas.handleCommand(command);
                    return;
                }
                break;
            }
            case 74: {
                int command = canvas.menu.handleMenuKey(keyCode, canvas.heldKeyFrames);
                if (command != -1) {
                    canvas.handleCommand(command);
                    return;
                }
                break;
            }
            case 76:
                // Fire follows the nextState onRegisterFailed chose; any other value is entered as
                // is.
                if (fire && canvas.heldKeyFrames == 1) {
                    canvas.stateTimer = 0;
                    if (canvas.nextState == 77) {
                        prepareInputScreen(false);
                        return;
                    }
                    if (canvas.nextState == 3) {
                        communityType = 0;
                        buildMainMenu(canvas.menu, communityType);
                        canvas.menu.pushMenu(2, 0, true);
                        canvas.showSplash();
                        return;
                    }
                    canvas.changeState(canvas.nextState);
                    return;
                }
                break;
            case 77: {
                // text entry screen: keypad input into entryChars
                boolean confirmed = fire && canvas.heldKeyFrames == 1;
                // Only the first frame of a press counts. A held key becomes the -1000 sentinel,
                // so auto-repeat never types again. The same -1000 in pendingTapKey means no letter is
                // pending.
                if (canvas.heldKeyFrames != 1) {
                    keyCode = -1000;
                }
                // Key -3 blanks the slot under the cursor and moves one place left; at position 0
                // it returns early.
                if (keyCode == -3) {
                    entryChars[cursorPos] = ' ';
                    pendingTapKey = -1000;
                    if (--cursorPos < 0) {
                        cursorPos = 0;
                        return;
                    }
                    break;
                }
                // Back leaves the input screen for menu 14 and switches raw key codes off.
                if (back) {
                    canvas.menu.pushMenu(14, 0, true);
                    canvas.changeState(73);
                    GameCanvas.rawKeyCodes = false;
                    return;
                }
                // Key -5 skips this block and confirms, like fire on its first frame.
                if (!confirmed && keyCode != -5) {
                    boolean firstField = inputMode == 0;
                    // -2 moves to the second field, which exists only at communityType 2. The
                    // first field's text up to its first space is saved into nickname, and the
                    // buffer is refilled with phoneNumber. A full 10-character name leaves the
                    // cursor on index 9, not past the end.
                    if (keyCode == -2 && firstField && communityType == 2) {
                        inputMode = 1;
                        nickname = new String(entryChars, 0, indexOfSpace(entryChars));
                        clearInputBuffer();
                        System.arraycopy(phoneNumber.toCharArray(), 0, entryChars, 0, phoneNumber.length());
                        cursorPos = phoneNumber.length();
                        if (cursorPos == 10) {
                            cursorPos = 9;
                        }
                    }
                    // -1 returns to the first field, saving the second into phoneNumber. The
                    // cursor is capped at 14 when nickname fills all 15 characters.
                    if (keyCode == -1 && !firstField) {
                        inputMode = 0;
                        phoneNumber = new String(entryChars, 0, indexOfSpace(entryChars));
                        clearInputBuffer();
                        System.arraycopy(nickname.toCharArray(), 0, entryChars, 0, nickname.length());
                        cursorPos = nickname.length();
                        if (cursorPos == 15) {
                            cursorPos = 14;
                        }
                    }
                    // tapIdleTicks counts calls since the last letter key. After more than 20 with a
                    // letter still pending, that letter is committed and the cursor advances.
                    if (++tapIdleTicks > 20 && pendingTapKey != -1000) {
                        advanceCursor();
                        pendingTapKey = -1000;
                        tapIdleTicks = 0;
                    }
                    if (keyCode != -1000) {
                        boolean secondField = inputMode == 1;
                        switch (keyCode) {
                            // '#' types '_' in the first field only.
                            case 35:
                                if (!secondField) {
                                    appendChar('_', secondField);
                                    return;
                                }
                                break;
                            case 42:
                                upperCase = !upperCase;
                                return;
                            // '0' and '1' type themselves and advance.
                            case 48:
                            case 49:
                                appendChar((char) keyCode, secondField);
                                return;
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            // In the first field '2' to '9' multi-tap through keypadLetters; in
                            // the second they type their digit. Pressing '2' three times quickly
                            // shows a, b, then c in one slot; another key commits it and moves on.
                            case 57: {
                                int letterRow = keyCode - 50;
                                if (!secondField) {
                                    // repeated presses of the same key cycle through its letters
                                    if (keyCode == pendingTapKey) {
                                        // Wraps back to the first letter after the digit.
                                        if (++tapLetterIndex >= keypadLetters[letterRow].length) {
                                            tapLetterIndex = 0;
                                        }
                                    } else {
                                        if (pendingTapKey != -1000) {
                                            advanceCursor();
                                        }
                                        tapLetterIndex = 0;
                                    }
                                    char letter = keypadLetters[letterRow][tapLetterIndex];
                                    // Letters are lowercase unless upperCase has been toggled on
                                    // with the '*' key (42).
                                    if (letter >= 'A' && letter <= 'Z' && !upperCase) {
                                        letter = (char) (letter - 65 + 97);
                                    }
                                    entryChars[cursorPos] = letter;
                                    pendingTapKey = keyCode;
                                    tapIdleTicks = 0;
                                    return;
                                }
                                appendChar((char) (50 + letterRow), secondField);
                                return;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                // Confirming stores whichever field is active. An empty second name becomes "1"
                // before the pair is queued. The second name is sent only at communityType 2.
                if (inputMode != 1) {
                    if (inputMode == 0) {
                        nickname = new String(entryChars, 0, indexOfSpace(entryChars));
                    }
                } else {
                    phoneNumber = new String(entryChars, 0, indexOfSpace(entryChars));
                }
                if (phoneNumber.length() < 1) {
                    phoneNumber = "1";
                }
                canvas.previousScreen = canvas.screenState;
                GameCanvas.rawKeyCodes = false;
                canvas.changeState(71);
                // requestKind 8 tells the state 71 back handler to go to the error screen.
                requestKind = 8;
                requestQueue.queueRegistration(nickname, communityType != 2 ? null : phoneNumber, instance);
                return;
            }
            case 79: {
                boolean confirmed = fire && canvas.heldKeyFrames == 1;
                if (back) {
                    switch (requestKind) {
                        case 1:
                        case 3:
                        case 4:
                            canvas.changeState(4);
                            break;
                        case 2:
                            canvas.menu.popMenu();
                            canvas.changeState(4);
                            break;
                        case 5:
                            // Level submit declined: ask again for the score alone.
                            submitLevel = 0;
                            askToSendScore(submitBoard, submitScore, 0);
                            break;
                        case 6:
                            if (canvas.nextState == 109) {
                                showLevelSummary();
                                break;
                            }
                            canvas.returnToMainMenu();
                            // The text lines are released, so the new state is applied at once, as
                            // GameCanvas does when leaving its own text view.
                            canvas.screenState = canvas.nextScreenState;
                            break;
                        case 7:
                            // After registration: full menu, menu 2 and the splash.
                            buildMainMenu(canvas.menu, communityType);
                            canvas.menu.pushMenu(2, 0, true);
                            canvas.showSplash();
                            break;
                        default:
                            break;
                    }
                }
                // In requestKind 1, fire leaves like back does, but also pops the player state first.
                if (confirmed && requestKind == 1) {
                    canvas.menu.popMenu();
                    canvas.changeState(4);
                    return;
                }
                break;
            }
            case 101:
                if (fire && canvas.heldKeyFrames == 1) {
                    // stateTimer steps 0, 1, 2 through the pages. Fire on page 2 saves, and fire
                    // on page 0 opens state 102 for the selection in currentTier, adding that
                    // selection's intro text.
                    if (canvas.stateTimer == 2) {
                        // saveState(false) takes the tier snapshot and enters the map.
                        saveState(false);
                        return;
                    }
                    if (canvas.stateTimer == 1) {
                        canvas.layoutLines(GameCanvas.textLines[361], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 2;
                        return;
                    }
                    // This set-up of state 102 is repeated for back on page 1 below, and the two
                    // copies must be kept in step.
                    bonusGame = currentTier;
                    GameCanvas.setFont(0, 2);
                    canvas.layoutLines(GameCanvas.textLines[273], GameCanvas.screenWidth - 4);
                    canvas.stateTimer = 0;
                    canvas.roundEnded = true;
                    canvas.changeState(102);
                    if (bonusGame == 1) {
                        canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
                        return;
                    }
                    if (bonusGame == 2) {
                        canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
                        return;
                    }
                    if (bonusGame == 3) {
                        canvas.layoutLines(GameCanvas.textLines[277], GameCanvas.screenWidth - 4);
                        return;
                    }
                    break;
                }
                if (back) {
                    GameCanvas.setFont(0, 2);
                    if (canvas.stateTimer == 0) {
                        canvas.layoutLines(GameCanvas.textLines[274], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 1;
                        return;
                    }
                    if (canvas.stateTimer == 1) {
                        bonusGame = currentTier;
                        GameCanvas.setFont(0, 2);
                        canvas.layoutLines(GameCanvas.textLines[273], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 0;
                        canvas.roundEnded = true;
                        canvas.changeState(102);
                        if (bonusGame == 1) {
                            canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
                            return;
                        }
                        if (bonusGame == 2) {
                            canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
                            return;
                        }
                        if (bonusGame == 3) {
                            canvas.layoutLines(GameCanvas.textLines[277], GameCanvas.screenWidth - 4);
                            return;
                        }
                        break;
                    }
                    break;
                }
                break;
            case 102:
                if (back && canvas.heldKeyFrames == 1) {
                    // Back works only for a mode-8 game picked from the menu, returning to mode 0.
                    if (bonusFromMenu && canvas.gameMode == 8) {
                        canvas.gameMode = 0;
                        canvas.leaveState(false);
                        return;
                    }
                    break;
                }
                if (fire && canvas.heldKeyFrames == 1) {
                    // Bonus games 1 and 3 show a second intro page first; game 2 starts at once.
                    if (canvas.stateTimer == 0 && bonusGame != 2) {
                        if (bonusGame == 1) {
                            canvas.layoutLines(GameCanvas.textLines[271], GameCanvas.screenWidth - 4);
                        } else if (bonusGame == 3) {
                            canvas.layoutLines(GameCanvas.textLines[278], GameCanvas.farRightX);
                        }
                        canvas.stateTimer = 1;
                        return;
                    }
                    // Campaign route: the tier snapshot is taken before the match.
                    if (canvas.roundEnded) {
                        saveState(true);
                    }
                    if (bonusGame == 1) {
                        // A set bonusFromMenu is consumed here, and the current game mode is left as
                        // is. Otherwise a fresh mode is set.
                        if (!bonusFromMenu) {
                            canvas.roundEnded = true;
                            GameCanvas.selectedTeam = GameScreen.difficulty;
                            canvas.gameMode = 5;
                        } else {
                            bonusFromMenu = false;
                        }
                        GameScreen.stopMusic();
                        canvas.perfectRun = true;
                        canvas.startMatch(1);
                        return;
                    }
                    if (bonusGame == 3) {
                        if (!bonusFromMenu) {
                            canvas.gameMode = 3;
                            canvas.roundEnded = true;
                            survivalOpponent = 0;
                            survivalTier = 0;
                        } else {
                            bonusFromMenu = false;
                        }
                        for (int k = 0; k < survivalBeaten.length; k++) {
                            survivalBeaten[k] = -1;
                        }
                        canvas.challengeScore = 0;
                        GameScreen.stopMusic();
                        canvas.startMatch(3);
                        return;
                    }
                    if (bonusGame == 2) {
                        // Each start moves to the next stage, 6 then 7 then 8, beginning at 6 from
                        // any other mode.
                        if (canvas.gameMode == 6) {
                            canvas.gameMode = 7;
                        } else if (canvas.gameMode == 7) {
                            canvas.gameMode = 8;
                        } else {
                            canvas.gameMode = 6;
                        }
                        GameScreen.stopMusic();
                        canvas.startMatch(4);
                        return;
                    }
                    break;
                }
                break;
            case 103:
                if (fire && canvas.heldKeyFrames == 1) {
                    boolean proceed = false;
                    // A win in mode 6 or 7 shows the next-stage text and returns to state 102; a
                    // loss, or finishing mode 8, ends the sequence.
                    if (canvas.gameMode == 6 || canvas.gameMode == 7) {
                        if (GameCanvas.matchResult == 0) {
                            int textIndex = canvas.gameMode == 6 ? 282 : 283;
                            GameCanvas.setFont(0, 2);
                            canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.textRightX);
                            canvas.stateTimer = 0;
                            canvas.setNextState(102, true, true);
                        } else {
                            proceed = true;
                        }
                    } else if (canvas.gameMode == 8) {
                        proceed = true;
                    }
                    if (proceed) {
                        if (canvas.roundEnded) {
                            // The first completion with roundWinner at 0 unlocks the
                            // achievement, sets cell flag 124 and adds 5000 to campaignScore. It
                            // then shows the message screen instead of entering the scene.
                            if (GameCanvas.roundWinner == 0) {
                                addFlagBits(67108864L);
                                canvas.menu.setItemLocked(124, 0);
                                GameCanvas.setFont(1, 2);
                                canvas.layoutLines(GameCanvas.textLines[254], GameCanvas.screenWidth - GameCanvas.margin);
                                canvas.layoutWrapped(GameCanvas.textLines[255], GameCanvas.screenWidth - GameCanvas.margin, 1);
                                canvas.campaignScore += 5000;
                                canvas.changeState(18);
                                return;
                            }
                            canvas.gameMode = 2;
                            enterCampaignMap(false);
                            break;
                        }
                        canvas.returnToMainMenu();
                        return;
                    }
                }
                break;
            case 104:
                if (fire && canvas.heldKeyFrames == 1) {
                    GameCanvas.rawKeyCodes = false;
                    startNewCampaign();
                    return;
                }
                if (back) {
                    canvas.changeState(4);
                    return;
                }
                break;
            case 106:
                if (fire && canvas.heldKeyFrames == 1) {
                    if (canvas.catalogUrl != null) {
                        try {
                            // Opens the catalog link and stops the application; any failure is
                            // ignored and state 4 follows.
                            canvas.midlet.platformRequest(canvas.catalogUrl);
                            canvas.midlet.stop();
                        } catch (Exception e) {
                        }
                    }
                    canvas.changeState(4);
                    return;
                }
                if (back) {
                    canvas.changeState(4);
                    return;
                }
                break;
            case 108:
                // This state hands both keys to answerSendPrompt. Fire counts only on its first
                // frame.
                answerSendPrompt(fire && canvas.heldKeyFrames == 1, back);
                return;
            default:
                break;
        }
    }

    /**
     * Paints the screen for a state id; ids without a case draw nothing.
     */
    public static void renderScreen(Graphics g, int screenId) {
        switch (screenId) {
        // Campaign-complete screen: burst, sliding title 170 and the lines of slot 0 appearing one
        // by one.
        case 22:
            GameCanvas.fillScreen(g, 10539263);
            g.setColor(14216447);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
            // The title slides down 8 pixels per frame from -30 and stops at 16 from frame 6.
            int y = -30 + canvas.frameTicks * 8;
            if (y > 16) {
                y = 16;
            }
            GameCanvas.setFullClip(g);
            canvas.drawMenuHeader(g, y, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[170], GameCanvas.centerX, y + 1, 17);
            if (canvas.frameTicks > 14) {
                int itemY = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
                for (int i = 0; i < canvas.lineCounts[0]; i++) {
                    if (canvas.frameTicks > 16 + i * 2) {
                        GameCanvas.drawTextLine(g, canvas.wrapBuf[0][i], GameCanvas.centerX, itemY, 17);
                    }
                    // The row advances even while an item is still hidden, so each item appears in
                    // its final slot. Item i shows once frameTicks passes 16 + 2*i.
                    itemY += 14;
                }
            }
            GameCanvas.drawSoftKeyIcons(g, 1, -1);
            return;

        case 17:
            // Message over the live scene: a striped panel sized from slot 0's width and line
            // count, with the lines on top.
            canvas.drawScene(g);
            int panelY = GameCanvas.centerY;
            GameCanvas.setFont(1, 2);
            int panelWidth = GameCanvas.instance.lineLimits[0];
            int panelHeight = GameCanvas.instance.lineCounts[0] * GameCanvas.charSpacing;
            int panelX = GameCanvas.centerX;
            int panelLeft = panelX - panelWidth / 2;
            drawBoxOutline(g, panelLeft, panelY, panelWidth, panelHeight, 0);
            drawPanel(g, panelLeft, panelY, panelWidth, panelHeight, panelWidth >> 1, GameCanvas.instance.frameTicks);
            for (int i = 0; i < GameCanvas.instance.lineCounts[0]; i++) {
                GameCanvas.drawTextLine(g, GameCanvas.instance.wrapBuf[0][i], panelX, panelY, 17);
                panelY += GameCanvas.charHeight;
            }
            GameCanvas.drawSoftKeyIcons(g, 1, -1);
            return;

        case 27:
            GameCanvas.fillScreen(g, 10539263);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[296], GameCanvas.centerX, 16, 17);
            canvas.drawLines(g, 1 * GameCanvas.screenHeight / 3, 0, 17);
            // The right icon appears once the first press has armed the confirm.
            GameCanvas.drawSoftKeyIcons(g, 1, canvas.stateTimer == 1 ? 2 : -1);
            return;

        case 28:
            GameCanvas.fillScreen(g, 10539263);
            GameCanvas.setFont(0, 8);
            canvas.drawLines(g, GameCanvas.centerY, 1, 17);
            GameCanvas.setFullClip(g);
            GameCanvas.drawSoftKeyIcons(g, 1, 2);
            return;

        case 101:
            GameCanvas.fillScreen(g, 10539263);
            g.setColor(14216447);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
            int introY = -30 + canvas.frameTicks * 8;
            if (introY > 16) {
                introY = 16;
            }
            GameCanvas.setFullClip(g);
            canvas.drawMenuHeader(g, introY, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[170], GameCanvas.centerX, introY + 1, 17);
            if (canvas.frameTicks > 12) {
                canvas.drawLines(g, introY + 15 + 15 + 5, 0, 17);
            }
            // No right icon on the last page.
            GameCanvas.drawSoftKeyIcons(g, 1, canvas.stateTimer == 2 ? -1 : 2);
            return;

        case 11:
            drawTabbedPanel(g, 0);
            // items holds four entries per cell. When the fourth entry of the current cell is
            // 1, the left arrow is hidden.
            GameCanvas.drawSoftKeyIcons(g, canvas.menu.items[canvas.menu.itemAt(canvas.menu.currentMenu, canvas.menu.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 12:
            drawTabbedPanel(g, 1);
            GameCanvas.drawSoftKeyIcons(g, canvas.menu.items[canvas.menu.itemAt(canvas.menu.currentMenu, canvas.menu.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 13:
            drawTabbedPanel(g, 2);
            GameCanvas.drawSoftKeyIcons(g, canvas.menu.items[canvas.menu.itemAt(canvas.menu.currentMenu, canvas.menu.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 14:
            canvas.drawOpponentProfile(g);
            GameCanvas.drawSoftKeyIcons(g, 1, 2);
            return;

        // Waiting screen: four bursts with alternating colours and directions, and only the right
        // soft-key label.
        case 71:
            GameCanvas.fillScreen(g, 10539263);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 2);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[325], GameCanvas.centerX, 16, 17);
            g.setColor(220080);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks << 1);
            g.setColor(17799);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 50, -canvas.frameTicks << 1);
            g.setColor(220080);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 40, canvas.frameTicks << 1);
            g.setColor(17799);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 30, -canvas.frameTicks << 1);
            GameCanvas.drawSoftKeyLabels(g, -1, 389);
            return;

        case 72:
            drawHeaderPanel(g, 2);
            return;

        case 76:
            drawHeaderPanel(g, -1);
            return;

        case 77:
            GameCanvas.fillScreen(g, 10539263);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[317], GameCanvas.centerX, 16, 17);
            boolean isDefault = inputMode == 0;
            GameCanvas.setFont(1, 2);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[318], GameCanvas.centerX, 80, 17);
            // With inputMode 0 the default name fills the 15-char field. Otherwise nickname is
            // shown and must not be null.
            char[] displayName = isDefault ? entryChars : nickname.toCharArray();
            drawTextInput(g, isDefault, 15, displayName, (GameCanvas.screenWidth - 120) / 2, 100, 120, GameCanvas.charHeight);
            if (isDefault) {
                int charX = 2;
                int charY = GameCanvas.screenHeight - 35;
                // offset 32 switches the letters A, B, C to lower case
                int charOffset = upperCase ? 0 : 32;
                for (int ci = 0; ci < 3; ci++) {
                    // A, B and C, or a, b and c, show the case that '*' toggles.
                    int w = GameCanvas.drawChar(g, (char) (ci + 65 + charOffset), charX, charY, 0);
                    charX += w + 2;
                }
            }
            if (communityType == 2) {
                GameCanvas.setFont(1, 2);
                GameCanvas.drawTextLine(g, GameCanvas.textLines[319], GameCanvas.centerX, 120, 17);
                // The second field swaps roles with the first. When inputMode is 0, phoneNumber
                // must not be null here.
                char[] currentDisplay = isDefault ? phoneNumber.toCharArray() : entryChars;
                drawTextInput(g, !isDefault, 10, currentDisplay, (GameCanvas.screenWidth - 80) / 2, 140, 80, GameCanvas.charHeight);
            }
            GameCanvas.setFont(1, 2);
            // Button groups stack down from 80% of the height. Each group pushes the next one down
            // by its item count times charHeight, and group 1 appears only when communityType is
            // 2.
            int buttonY = GameCanvas.screenHeight * 8 / 10;
            if (communityType == 2) {
                canvas.drawLines(g, buttonY, 1, 17);
                buttonY += canvas.lineCounts[1] * GameCanvas.charHeight;
            }
            canvas.drawLines(g, buttonY, 0, 17);
            buttonY += canvas.lineCounts[0] * GameCanvas.charHeight;
            canvas.drawLines(g, buttonY, 2, 17);
            GameCanvas.drawSoftKeyLabels(g, 390, 389);
            return;

        case 79:
            GameCanvas.fillScreen(g, 10539263);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, titleChars, GameCanvas.centerX, 16, 17);
            int helpY = 16 + GameCanvas.charHeight * 3;
            GameCanvas.setFont(1, 2);
            // The score list needs both requestKind 2 and a dialog. Otherwise the text rows are drawn
            // instead.
            if (requestKind == 2 && leaderboard != null) {
                int rightX = GameCanvas.screenWidth - 5;
                int textX = GameCanvas.centerX;
                // Up to five rows: rank on the left, name centred, score right-aligned.
                for (int i = 0; i < leaderboard.numEntries && i < 5; i++) {
                    GameCanvas.drawTextLine(g, new StringBuffer().append(leaderboard.ranks[i]).toString().toCharArray(), 5, helpY, 20);
                    GameCanvas.drawTextLine(g, leaderboard.nicknames[i].toCharArray(), textX, helpY, 17);
                    GameCanvas.drawTextLine(g, new StringBuffer().append(leaderboard.scores[i]).toString().toCharArray(), rightX, helpY, 24);
                    helpY += GameCanvas.charHeight;
                }
                canvas.drawLines(g, helpY, 1, 17);
            } else {
                int lineX = GameCanvas.centerX;
                int currentAnchor = 1;
                // Font style and position carry over from row to row. A row with a zero lineFlags
                // entry keeps whatever the earlier rows set.
                for (int i = 0; i < GameCanvas.textLineCount; i++) {
                    byte flags = GameCanvas.lineFlags[i];
                    if (flags != 0) {
                        int color = GameCanvas.lineColorOf(flags);
                        int font = GameCanvas.lineFontOf(flags);
                        if (font != -1 || color != -1) {
                            GameCanvas.setFont(font, color);
                        }
                        int anchor = GameCanvas.lineAnchorOf(flags);
                        if (anchor != -1) {
                            lineX = GameCanvas.lineXFor(anchor);
                            currentAnchor = anchor;
                        }
                    }
                    // 0x10 is Graphics.TOP. The low bits come from the last row that set an
                    // anchor and stay in force for later rows. The starting value 1 (HCENTER)
                    // matches lineX starting at centerX.
                    GameCanvas.drawTextLine(g, GameCanvas.wrappedLines[i], lineX, helpY, 0x10 | currentAnchor);
                    helpY += GameCanvas.charHeight;
                }
            }
            // The left soft key is shown only in requestKind 1.
            GameCanvas.drawSoftKeyLabels(g, requestKind == 1 ? 391 : -1, 389);
            return;

        case 102:
            GameCanvas.fillScreen(g, 10539263);
            g.setColor(14216447);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[358], GameCanvas.centerX, 16, 17);
            if (canvas.frameTicks > 12) {
                canvas.drawLines(g, 51, 0, 17);
            }
            // Matches back in state 102: the right icon shows only when back can leave.
            if (bonusFromMenu && canvas.gameMode == 8) {
                GameCanvas.drawSoftKeyIcons(g, 1, 2);
            } else {
                GameCanvas.drawSoftKeyIcons(g, 1, -1);
            }
            return;

        case 103:
            GameCanvas.fillScreen(g, 10539263);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, GameCanvas.textLines[279], GameCanvas.centerX, 16, 17);
            canvas.drawLines(g, 1 * GameCanvas.screenHeight / 3, 0, 17);
            GameCanvas.drawSoftKeyIcons(g, 1, -1);
            return;

        case 104:
        case 106:
        case 108:
            GameCanvas.fillScreen(g, 10539263);
            g.setColor(14216447);
            drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
            canvas.drawMenuHeader(g, 16, 15);
            GameCanvas.setFont(0, 8);
            GameCanvas.drawTextLine(g, titleChars, GameCanvas.centerX, 16, 17);
            canvas.drawLines(g, 1 * GameCanvas.screenHeight / 3, 0, 17);
            GameCanvas.drawSoftKeyIcons(g, 1, 2);
            return;

        case 73:
        case 74:
            // Menus 14 and 15 of the sign-in flow.
            canvas.menu.drawMenu(g, 70, GameCanvas.textRightX);
            GameCanvas.drawSoftKeyLabels(g, 390, -1);
            return;

        default:
            return;
        }
    }

    // End-of-round awards, score statistics and the result screens.
	public static void updateGameState()
	{

		// Tier awards apply only in mode 2 with matchResult 0, and only when the tier for
		// currentStep + 1 differs from currentTier.
		if (canvas.gameMode == 2 && GameCanvas.matchResult == 0)
		{
			int newTier = tierForStep(currentStep + 1);
			if (newTier != currentTier)
			{
				// Each bit passed to addFlagBits marks one award; it returns true when newly set
				switch (newTier)
				{
				case 1:
					if (addFlagBits(1 << 0))
					{
						unlockScoreMode();
						canvas.menu.setItemLocked(87, 0);
					}
					// These points are added whenever the tier changes with campaignRetries at 0,
					// whether or not bit 4 was new. The same holds for the other no-continue and
					// no-loss checks below.
					if (canvas.campaignRetries == 0)
					{
						addFlagBits(1 << 4);
						canvas.menu.setItemLocked(91, 0);
						canvas.campaignScore += 5000;
					}
					break;
				case 2:
					if (addFlagBits(1 << 1))
					{
						unlockChallenge();
						canvas.menu.setItemLocked(88, 0);
					}
					if (canvas.campaignRetries == 0)
					{
						addFlagBits(1 << 5);
						canvas.menu.setItemLocked(92, 0);
						canvas.campaignScore += 10000;
					}
					break;
				case 3:
					if (addFlagBits(1 << 2))
					{
						unlockSurvival();
						canvas.menu.setItemLocked(89, 0);
					}
					if (canvas.campaignRetries == 0)
					{
						addFlagBits(1 << 6);
						canvas.menu.setItemLocked(93, 0);
						canvas.campaignScore += 20000;
					}
					break;
				case 4:
				case 99:
					if (addFlagBits(1 << 3))
					{
						canvas.menu.setItemLocked(90, 0);
						canvas.campaignScore += 30000;
					}
					if (canvas.campaignRetries == 0)
					{
						addFlagBits(1 << 7);
						canvas.menu.setItemLocked(94, 0);
						canvas.campaignScore += 50000;
					}
					if (canvas.campaignLosses == 0)
					{
						addFlagBits(1 << 8);
						canvas.menu.setItemLocked(95, 0);
						canvas.campaignScore += 100000;
					}
					break;
				default:
					break;
				}
			}
			// The score test comes first, so bit 15 is set only once campaignScore exceeds 50000.
			if (canvas.campaignScore > 50000 && addFlagBits(1 << 15))
			{
				canvas.menu.setItemLocked(55, 0);
				canvas.menu.setItemLocked(103, 0);
			}
		}

		// Mode 3: a loss ends the run in state 15, earning bit 24 once ten opponents were beaten.
		if (canvas.gameMode == 3)
		{
			// With matchResult 0 mode 3 goes to state 24, skipping the bit 24 check.
			if (GameCanvas.matchResult == 0)
			{
				canvas.changeState(24);
			}
			else
			{
				if (canvas.opponentsBeaten >= 10)
				{
					addFlagBits(1 << 24);
					canvas.menu.setItemLocked(112, 0);
				}
				canvas.changeState(15);
			}
		}
		else if (canvas.gameMode == 6 || canvas.gameMode == 7)
		{
			GameCanvas.setFont(0, 8);
			// Modes 6 and 7 show 284 on a win and 285 on a loss; mode 8 shows 286 or 285; all go
			// to state 103.
			int name = (GameCanvas.matchResult == 0) ? 284 : 285;

			canvas.layoutLines(GameCanvas.textLines[name], GameCanvas.farRightX);
			canvas.stateTimer = 0;
			canvas.changeState(103);
		}
		else if (canvas.gameMode == 8)
		{
			GameCanvas.setFont(0, 8);
			int name = (GameCanvas.matchResult != 0) ? 285 : 286;
			canvas.layoutLines(GameCanvas.textLines[name], GameCanvas.farRightX);
			canvas.stateTimer = 0;
			canvas.changeState(103);
		}
		else
		{
			if (canvas.gameMode == 5)
			{
				// A mode-5 run that took no hit and used no hints earns bit 25 and 2000 points.
				if (canvas.perfectRun && GameCanvas.hintsUsed == 0)
				{
					addFlagBits(1 << 25);
					canvas.menu.setItemLocked(113, 0);
					canvas.campaignScore += 2000;
				}
			}
			canvas.changeState(15);
		}
	}

	/**
	 * Adds health, hit, accuracy and time points to the level or challenge score and grants bonus
	 * awards. It also advances the win counters.
	 */
	public static void doStatistics()
	{

		if (canvas.gameMode != 3)
		{
			// Requires fighterHuman.maxHealth * healthLeftCount to be nonzero. The division runs
			// before the * 10, so this bonus moves in steps of 10: healthLeftSum 650, maxHealth 100
			// and 10 samples give 65 * 10 = 650.
			canvas.matchScore += canvas.healthLeftSum * 100 / (canvas.fighterHuman.maxHealth * canvas.healthLeftCount) * 10;
		}
		int accuracy = 0;
		int swings = canvas.quickSwings + canvas.strongSwings + canvas.specialSwings;
		if (swings > 0)
		{
			if (canvas.gameMode == 3)
			{
				// Quick and strong hits are worth 5 each and special hits 100; in mode 3 they go
				// to challengeScore.
				canvas.challengeScore += (canvas.quickHits + canvas.strongHits) * 5;
				canvas.challengeScore += canvas.specialHits * 100;
			}
			else
			{
				canvas.matchScore += (canvas.quickHits + canvas.strongHits) * 5;
				canvas.matchScore += canvas.specialHits * 100;
			}
			// Whole percent of swings that hit, so 100 needs every swing to hit.
			accuracy = (canvas.quickHits + canvas.strongHits + canvas.specialHits) * 100 / swings;
		}
		if (canvas.gameMode == 2 || canvas.gameMode == 0)
		{
			canvas.matchScore += accuracy * 10;
			// timeLeftSum counts only in whole twelves: 150 gives 12 * 10 = 120.
			canvas.matchScore += canvas.timeLeftSum / 12 * 10;
		}
		else if (canvas.gameMode == 3)
		{
			canvas.challengeScore += accuracy * 10;
			canvas.challengeScore += canvas.opponentPoints;
		}
		if (accuracy >= 100 && (canvas.gameMode == 2 || canvas.gameMode == 0))
		{
			addFlagBits(1 << 12);
			canvas.awardBonus += 2000;
			if (canvas.gameMode == 2)
			{
				canvas.campaignScore += 2000;
			}
			canvas.menu.setItemLocked(99, 0);
		}
		// untouchedRound pays 500 every time, even after bit 9 is set; campaign mode adds it to
		// campaignScore too.
		if (canvas.untouchedRound)
		{
			if (addFlagBits(1 << 9))
			{
				canvas.menu.setItemLocked(96, 0);
			}
			canvas.awardBonus += 500;
			if (canvas.gameMode == 2)
			{
				canvas.campaignScore += 500;
			}
		}
		if (canvas.quickWin)
		{
			addFlagBits(1 << 11);
			canvas.awardBonus += 1000;
			if (canvas.gameMode == 2)
			{
				canvas.campaignScore += 1000;
			}
			canvas.menu.setItemLocked(98, 0);
		}
		// Ending at full health after a perfect first round with roundTally 2, two left wins and
		// none right, earns bit 10.
		if (canvas.fighterHuman.health >= canvas.fighterHuman.maxHealth && canvas.firstRoundPerfect && GameCanvas.roundTally == 2
				&& (canvas.gameMode == 2 ||

						canvas.gameMode == 0))
		{
			addFlagBits(1 << 10);
			canvas.awardBonus += 2000;
			if (canvas.gameMode == 2)
			{
				canvas.campaignScore += 2000;
			}
			canvas.menu.setItemLocked(97, 0);
		}
		if (canvas.gameMode == 2)
		{

			// A negative streak is cleared before this win counts.
			if (canvas.campaignStreak < 0)
			{
				canvas.campaignStreak = 0;
			}
			canvas.campaignStreak++;
			// A streak of 5 to 9 tries bit 13, 10 or more bit 14.
			if (canvas.campaignStreak < 10)
			{
				if (canvas.campaignStreak >= 5 && addFlagBits(1 << 13))
				{
					canvas.menu.setItemLocked(100, 0);
				}
			}
			else if (addFlagBits(1 << 14))
			{
				canvas.menu.setItemLocked(58, 0);
				canvas.menu.setItemLocked(101, 0);
			}
		}
		else if (canvas.gameMode == 0)
		{
			if (canvas.quickMatchStreak < 0)
			{
				canvas.quickMatchStreak = 0;
			}
			canvas.quickMatchStreak++;
		}
		// This runs in every mode, though campaignStreak changes only in mode 2.
		if (canvas.campaignStreak > canvas.bestWinStreak)
		{
			canvas.bestWinStreak = canvas.campaignStreak;
		}
	}

	// Opens the menu items of every award already earned, or of all of them when forced
	public static void reapplyAwardUnlocks(boolean all)
	{
		// Bits 0 to 26 match the addFlagBits numbering in this class. Each case must open the
		// items that earning that bit opens.
		for (int i = 0; i < 27; i++)
		{
			// all true opens every item regardless of earned bits.
			if (GameCanvas.hasFlag(1L << i) || all)
			{
				switch (i)
				{
				case 0:
					unlockScoreMode();
					canvas.menu.setItemLocked(87, 0);
					break;
				case 1:
					unlockChallenge();
					canvas.menu.setItemLocked(88, 0);
					break;
				case 2:
					unlockSurvival();
					canvas.menu.setItemLocked(89, 0);
					break;
				case 3:
					canvas.menu.setItemLocked(90, 0);
					break;
				case 4:
					canvas.menu.setItemLocked(91, 0);
					break;
				case 5:
					canvas.menu.setItemLocked(92, 0);
					break;
				case 6:
					canvas.menu.setItemLocked(93, 0);
					break;
				case 7:
					canvas.menu.setItemLocked(94, 0);
					break;
				case 8:
					canvas.menu.setItemLocked(95, 0);
					break;
				case 9:
					canvas.menu.setItemLocked(96, 0);
					break;
				case 10:
					canvas.menu.setItemLocked(97, 0);
					break;
				case 11:
					canvas.menu.setItemLocked(98, 0);
					break;
				case 12:
					canvas.menu.setItemLocked(99, 0);
					break;
				case 13:
					canvas.menu.setItemLocked(100, 0);
					break;
				case 14:
					canvas.menu.setItemLocked(58, 0);
					canvas.menu.setItemLocked(101, 0);
					break;
				case 15:
					canvas.menu.setItemLocked(55, 0);
					canvas.menu.setItemLocked(103, 0);
					break;
				case 16:
					canvas.menu.setItemLocked(53, 0);
					canvas.menu.setItemLocked(104, 0);
					break;
				case 17:
					canvas.menu.setItemLocked(54, 0);
					canvas.menu.setItemLocked(105, 0);
					break;
				case 18:
					canvas.menu.setItemLocked(59, 0);
					canvas.menu.setItemLocked(106, 0);
					break;
				case 19:
					canvas.menu.setItemLocked(60, 0);
					canvas.menu.setItemLocked(107, 0);
					break;
				case 20:
					canvas.menu.setItemLocked(61, 0);
					canvas.menu.setItemLocked(108, 0);
					break;
				case 21:
					canvas.menu.setItemLocked(109, 0);
					break;
				case 22:
					canvas.menu.setItemLocked(56, 0);
					canvas.menu.setItemLocked(110, 0);
					break;
				case 23:
					canvas.menu.setItemLocked(111, 0);
					break;
				case 24:
					canvas.menu.setItemLocked(112, 0);
					break;
				case 25:
					canvas.menu.setItemLocked(113, 0);
					break;
				case 26:
					canvas.menu.setItemLocked(124, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	private static void drawTabbedPanel(Graphics g, int tab)
	{
		int background = 0;
		// Background by tier of selectedTeam: tiers 1 and 3 get their own colours, every other
		// tier one shared colour.
		switch (tierForStep(GameCanvas.selectedTeam))
		{
		case 1:
			background = 0xFFA9C0;
			break;
		case 3:
			background = 0xFFF898;
			break;
		default:
			background = 0xA0D0FF;
		}
		GameCanvas.fillScreen(g, background);
		int y = 15;
		// Title slides in from above and stops at 16
		int titleY = -30 + GameCanvas.instance.frameTicks * 8;
		if (titleY > 16)
		{
			titleY = 16;
		}
		canvas.drawMenuHeader(g, titleY, y);
		// The tab title sits one pixel below the header.
		titleY++;
		GameCanvas.setFont(0, 8);
		switch (tab)
		{
		case 0:
			GameCanvas.drawTextById(g, 37, GameCanvas.centerX, titleY, 17);
		break;
		case 1:
			GameCanvas.drawTextById(g, 39, GameCanvas.centerX, titleY, 17);
		break;
		case 2:
			GameCanvas.drawTextById(g, 40, GameCanvas.centerX, titleY, 17);
		break;
		default:
			break;
		}
		// The cell row sits at y 80 on tab 0 and 60 on the others.
		int row = (tab != 0) ? 1 : 0;
		canvas.menu.drawCellRow(g, GameCanvas.centerX + 40, (row == 0) ? 80 : 60, 85, false);
		// Image 71 slides in from the left, 8 pixels per frame from -60, and stops at x 0; anchor
		// 36 puts its bottom on y 176.
		int step = (canvas.frameTicks) * 8;
		step -= 60;
		if (step > 0)
		{
			step = 0;
		}

		GameCanvas.drawImageAt(g, GameScreen.images[71], step, 176, 36);

		if (tab == 1)
		{
			canvas.drawPillowStats(g, canvas.menu.rowIndex);
		}
		else if (tab == 0)
		{
			int panelY = 175;
			int panelHeight = 2 * GameCanvas.charHeight;
			int panelWidth = GameCanvas.screenWidth + 2;
			drawBoxOutline(g, -1, panelY, panelWidth, panelHeight, 0);
			drawPanel(g, -1, panelY, panelWidth, panelHeight, panelWidth >> 1, GameCanvas.instance.frameTicks);
			GameCanvas.drawTextLine(g, GameCanvas.textLines[169], 5, 175, 20);
			int txtwidth = GameCanvas.digitCount(GameCanvas.instance.campaignScore);
			GameCanvas.formatNumber(canvas.nameBuf, 0, canvas.campaignScore, txtwidth, true);
			GameCanvas.drawTextAt(g, canvas.nameBuf, txtwidth, GameCanvas.screenWidth - 5, 175, 24);
			y = 175 + GameCanvas.charHeight;
			// The text index is 46 + currentTier, so that sum must stay within textLines.
			GameCanvas.drawTextLine(g, GameCanvas.textLines[46 + currentTier], 5, y, 20);
			// "wins-losses" written into the shared number buffer
			txtwidth = GameCanvas.digitCount(GameCanvas.instance.campaignWins);
			GameCanvas.formatNumber(canvas.nameBuf, 0, canvas.campaignWins, txtwidth, true);
			// The dash goes right after the wins digits and txtwidth moves past it, so losses
			// start one place later. nameBuf must hold both numbers plus the dash.
			canvas.nameBuf[txtwidth++] = '-';
			int lossesWidth = GameCanvas.digitCount(canvas.campaignLosses);
			GameCanvas.formatNumber(canvas.nameBuf, txtwidth, canvas.campaignLosses, lossesWidth, false);
			// 12 wins and 3 losses, for example, write "12-3", four characters.
			GameCanvas.drawTextAt(g, canvas.nameBuf, txtwidth + lossesWidth, GameCanvas.screenWidth - 5, y, 24);
		}
	}

	public static void drawScoreModeResult(Graphics g)
	{
		// Same animated header as the other result screens; matchResult 0 shows 289 and anything
		// else 288.
		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
		int y = 15;
		int titleY = -30 + canvas.frameTicks * 8;
		if (titleY > 16)
		{
			titleY = 16;
		}
		GameCanvas.setFullClip(g);

		canvas.drawMenuHeader(g, titleY, y);
		GameCanvas.setFont(0, 8);
		int textId = (GameCanvas.matchResult == 0) ? 289 : 288;
		GameCanvas.drawTextLine(g, GameCanvas.textLines[textId], GameCanvas.centerX, titleY + 1, 17);
		GameCanvas.setFont(0, 2);
	}

	public static void drawStatsScreen(Graphics g)
	{

		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
		int y = 15;
		int titleY = -30 + canvas.frameTicks * 8;
		if (titleY > 16)
		{
			titleY = 16;
		}
		GameCanvas.setFullClip(g);

		canvas.drawMenuHeader(g, titleY, y);
		GameCanvas.setFont(0, 8);
		int textId = (GameCanvas.matchResult == 0) ? 289 : 288;
		GameCanvas.drawTextLine(g, GameCanvas.textLines[textId], GameCanvas.centerX, titleY + 1, 17);
		GameCanvas.setFont(0, 2);

		// Bars slide in one after another and stop at 81% of the screen width
		for (int i = 0; i < resultRowPercents.length; i++)
		{
			// Bar i starts moving once frameTicks passes 2 * (2 + i) and advances 32 per frame.
			// It stops at 81% of screenWidth, e.g. 194 on a 240-wide screen.
			int delay = (2 + i) * 32 * 2;
			int step = canvas.frameTicks * 32;
			step -= delay;
			int barEnd = GameCanvas.screenWidth * 81 / 100;
			if (step > barEnd)
			{
				step = barEnd;
			}
			// resultRowPercents entries are read as percentages of screenHeight, so 25 on a 320-high
			// screen gives 80.
			int rowY = resultRowPercents[i] * GameCanvas.screenHeight / 100;
			drawProgressBar(g, step, rowY, 0, true);
		}
		// Accuracy is worked out the same way doStatistics does.
		int swings = canvas.quickSwings + canvas.strongSwings + canvas.specialSwings;
		int accuracy = 0;
		if (swings > 0)
		{
			accuracy = (canvas.quickHits + canvas.strongHits + canvas.specialHits) * 100 / swings;
		}

		// Each row appears once frameTicks passes its threshold, from 16 for row 0 to 28 for row
		// 7. Rows 4 and 5 share 24.
		if (canvas.frameTicks > 18)
		{
			int rowY = resultRowPercents[1] * GameCanvas.screenHeight / 100;
			// The point values shown here (accuracy * 10, hits * 5, specialHits * 100) mirror what
			// doStatistics adds to the score.
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[160], ("" + accuracy + "%").toCharArray(), ("" + (accuracy * 10)).toCharArray());
		}
		if (canvas.frameTicks > 20)
		{
			int rowY = resultRowPercents[2] * GameCanvas.screenHeight / 100;
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[161], ("" + canvas.quickHits).toCharArray(),
					("" + (canvas.quickHits * 5)).toCharArray());
		}
		if (canvas.frameTicks > 22)
		{
			int rowY = resultRowPercents[3] * GameCanvas.screenHeight / 100;
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[162], ("" + canvas.strongHits).toCharArray(),
					("" + (canvas.strongHits * 5)).toCharArray());
		}
		if (canvas.frameTicks > 24)
		{
			int rowY = resultRowPercents[4] * GameCanvas.screenHeight / 100;
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[163], ("" + canvas.specialHits).toCharArray(),
					("" + (canvas.specialHits * 100)).toCharArray());
		}

		if (canvas.frameTicks > 16)
		{
			int rowY = resultRowPercents[0] * GameCanvas.screenHeight / 100;
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[159], ("" + canvas.opponentsBeaten).toCharArray(),
					("" + canvas.opponentPoints).toCharArray());
		}
		// Mode 5 leaves out the two time rows.
		if (canvas.frameTicks > 24 && canvas.gameMode != 5)
		{
			int seconds = 0;
			if (canvas.opponentsBeaten > 0)
			{
				// The divisor is opponentsBeaten + 1. With 5 rounds and opponentTicks 720 this
				// gives 720 / 72 = 10. With no rounds the value stays 0.
				seconds = canvas.opponentTicks / (12 * (canvas.opponentsBeaten + 1));
			}
			int rowY = resultRowPercents[5] * GameCanvas.screenHeight / 100;
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[307], null, ("" + seconds).toCharArray());
		}
		if (canvas.frameTicks > 26 && canvas.gameMode != 5)
		{
			int rowY = resultRowPercents[6] * GameCanvas.screenHeight / 100;
			// survivalTicks shown in whole twelfths.
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[306], null, ("" + canvas.survivalTicks / 12).toCharArray());
		}
		if (canvas.frameTicks > 28)
		{
			int rowY = resultRowPercents[7] * GameCanvas.screenHeight / 100;
			// A leading space precedes the challenge score.
			GameCanvas.drawThreeLabels(g, rowY, GameCanvas.textLines[168], null, (" " + canvas.challengeScore).toCharArray());
		}
	}

	public static void drawAwardNotice(Graphics g)
	{

		// Award screen revealed in steps: title 170, text 171 after frame 12, the award name after
		// frame 14, then the description lines two frames apart, followed by text 174 and the
		// second block.
		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawStarBurst(g, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameTicks);
		int y = 15;
		int textY = -30 + canvas.frameTicks * 8;
		if (textY > 16)
		{
			textY = 16;
		}
		GameCanvas.setFullClip(g);

		canvas.drawMenuHeader(g, textY, y);
		GameCanvas.setFont(0, 8);
		int textId = 170;
		GameCanvas.drawTextLine(g, GameCanvas.textLines[textId], GameCanvas.centerX, textY + 1, 17);
		if (canvas.frameTicks > 12)
		{
			textId = 171;
			GameCanvas.drawTextLine(g, GameCanvas.textLines[textId], GameCanvas.centerX, GameCanvas.screenHeight >> 2, 17);
		}
		if (canvas.frameTicks > 14)
		{
			// The award name is the first of its three entries, picked by the lowest bit in
			// awardNotices, as in showAward.
			textId = 175 + (GameCanvas.lowestFlagBit()) * 3;
			GameCanvas.drawTextLine(g, GameCanvas.textLines[textId], GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.centerY >> 2), 17);
		}

		if (canvas.frameTicks > 16 + canvas.lineCounts[0] * 2)
		{
			GameCanvas.drawTextLine(g, GameCanvas.textLines[174], GameCanvas.centerX,
					(GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4), 17);
		}
		GameCanvas.setFont(1, 2);
		textY = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
		if (canvas.frameTicks > 16)
		{
			for (int i = 0; i < canvas.lineCounts[0]; i++)
			{
				if (canvas.frameTicks > 16 + i * 2)
				{
					GameCanvas.drawTextLine(g, canvas.wrapBuf[0][i], GameCanvas.centerX, textY, 17);
				}
				textY += 11;
			}
		}

		// Slot 1 lines start only after every slot 0 line has had its turn.
		if (canvas.frameTicks > 18 + canvas.lineCounts[0] * 2)
		{
			textY = (GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2);
			for (int i = 0; i < canvas.lineCounts[1]; i++)
			{
				if (canvas.frameTicks > 18 + canvas.lineCounts[0] * 2 + i * 2)
				{
					GameCanvas.drawTextLine(g, canvas.wrapBuf[1][i], GameCanvas.centerX, textY, 17);
				}
				textY += 11;
			}
		}
	}

}
