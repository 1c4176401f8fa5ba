package com.ixtatec;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing helpers, message handling and menu state used by the game screens.
 */
public final class Engine {

    public static final int[] darkFadeColors;
    public static final int[] greyRamp;
    public static final int[] blueCycle;
    public static final int[] yellowCycle;
    public static final int[] tealColors;
    public static final Random random;
    public static final int[][] colorCycles;
    public static final int[] stepPair;
    public static final int halfFixed;
    public static final int[] pinkCycle;
    public static final int[] layoutOffsets;
    public static final int[] rowPositions;
    private static boolean ready;
    private static int offsetX;
    private static int offsetY;
    private static int gridStep;
    private static int gridIndex;
    private static int gridSpacing;
    private static int slotCursor;
    private static boolean visible;
    private static int[] slotIds;
    public static char[][] languageNames;
    public static char[] textBuffer;
    public static GameScreen renderer;
    public static int textLength;
    public static String inputText;
    public static boolean headerDirty;
    public static char[] nameBuffer;
    public static boolean menuDirty;
    public static String enteredName;
    public static int nameLength;
    public static boolean panelDirty;
    public static int rowStep;
    public static boolean barDirty;
    public static int selectedColumn;
    public static int sequenceLength;
    public static boolean confirmLocked;
    public static int[] highScores;
    public static int selectedRow;
    public static int selectedItem;
    public static int tickCount;
    public static char[] singleChar;
    public static char[][] keypadLetters;
    public static String[] leaderboardNames;
    // Level thresholds matching tierForLevel
    public static byte[] tierThresholds;
    public static int[] boardSizes = {16, 11, 27};
    public static String rewardsTitle;
    public static int rewardIndex;
    public static GameScreen overlayScreen;
    public static Engine instance;
    public static boolean paused;
    public static GameModule module;
    public static GameCanvas canvas;
    public static byte choiceIndex = -1;
    public static boolean listDirty;
    public static char[] editBuffer;
    public static boolean scoreDirty;
    public static int columnStep;
    public static boolean inputActive;
    public static int sequenceCount;
    public static boolean autoPlay;
    public static int currentStep;
    public static int[] animOffsets;
    public static boolean keyHeld;
    public static int currentLevel;
    public static int[] itemFlags;
    public static boolean letterMode;
    public static int lastLetter;
    public static int lastKeyCode;
    public static int anchorX;
    public static int anchorX2;
    public static int anchorY;
    public static int pendingAction;
    public static int inputMode;
    public static int inputTimer;
    public static int cursorPos;
    public static int cursorBlink;
    public static int cursorX;
    public static int keypadIndex;

    static {
        darkFadeColors = new int[]{6780789, 6780789, 6571077, 3355443, 2236962, 1118481, 0};
        // Steps of 0x111111 up to 0x555555, then straight to white.
        greyRamp = new int[]{0, 1118481, 2236962, 3355443, 4473924, 5592405, 16777215};
        stepPair = new int[]{4, 7};
        pinkCycle = new int[]{16762854, 16747945, 16732282, 16721758, 16732282, 16747945};
        blueCycle = new int[]{14216447, 8438015, 821247, 224982, 821247, 8438015};
        yellowCycle = new int[]{16775320, 16770360, 16297275, 15631909, 16297275, 16770360};
        tealColors = new int[]{1440686, 513168, 306042};
        // Pink, blue and yellow rise and fall back over six entries; teal has only three, so index
        // each cycle by its own length.
        colorCycles = new int[][]{pinkCycle, blueCycle, yellowCycle, tealColors};
        layoutOffsets = new int[]{100, 65, 120, 81, 140, 97, 172, 123, 172, 190};
        rowPositions = new int[]{23, 34, 41, 48, 55, 66, 73, 84};
        random = new Random();
        headerDirty = true;
        menuDirty = true;
        listDirty = true;
        scoreDirty = true;
        panelDirty = true;
        barDirty = true;
        // Evaluates to 128, one half in the 8.8 format of fixedDivide.
        halfFixed = fixedDivide(256, 512);
        ready = true;
        gridStep = 8;
        columnStep = 8;
        rowStep = 8;
        gridSpacing = 8;
        visible = true;
        sequenceLength = 0;
        animOffsets = new int[10];
        itemFlags = new int[10];
        sequenceCount = 0;
        tierThresholds = new byte[]{0, 3, 8, 13, 18};
        singleChar = new char[1];
        currentStep = -1;
        currentLevel = 0;
        lastLetter = -1;
        selectedRow = -1;
        lastKeyCode = -1;
        selectedItem = -1;
        leaderboardNames = new String[]{new String("GLOBAL"), new String("Survival")};
        rewardsTitle = "Rewards";
        anchorX = -1;
        pendingAction = 0;
        inputMode = 0;
        autoPlay = true;
        inputText = "";
        enteredName = "";
        // Rows follow phone keys 2 to 9, letters first, then the key's digit. Keys 7 and 9 have
        // five entries and the rest four, so cycling must use each row's own length.
        keypadLetters = new char[][]{{'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'},
                {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
        keypadIndex = 0;
        editBuffer = null;
        // Entry 0 is the heading; the five language names sit at indexes 1 to 5.
        languageNames = new char[][]{"Language".toCharArray(), "English".toCharArray(), "Fran\u00e7ais".toCharArray(),
                "Italiano".toCharArray(), "Deutsch".toCharArray(), "Espa\u00f1ol".toCharArray()};
        slotIds = new int[]{-1, -1, -1, -1, -1};
        slotCursor = 0;
        // Pairs of rank and score, highest score first.
        highScores = new int[]{1, 85000, 2, 60000, 3, 50000, 4, 25000, 5, 10000};
    }

    /**
     * Every frame defined here is also loaded below, id 102 absent from both lists; each second
     * argument steps by 3 from 175 to 253. A frame added to one list needs adding to the other.
     */
    public static void setupSprites(GameScreen screen) {
        screen.defineSprite(0, 15, -2, -1);
        screen.defineFrame(87, 175, -1, 31, 1);
        screen.defineFrame(88, 178, -1, 31, 1);
        screen.defineFrame(89, 181, -1, 31, 1);
        screen.defineFrame(90, 184, -1, 31, 1);
        screen.defineFrame(91, 187, -1, 31, 1);
        screen.defineFrame(92, 190, -1, 31, 1);
        screen.defineFrame(93, 193, -1, 31, 1);
        screen.defineFrame(94, 196, -1, 31, 1);
        screen.defineFrame(95, 199, -1, 31, 1);
        screen.defineFrame(96, 202, -1, 31, 1);
        screen.defineFrame(97, 205, -1, 31, 1);
        screen.defineFrame(98, 208, -1, 31, 1);
        screen.defineFrame(99, 211, -1, 31, 1);
        screen.defineFrame(100, 214, -1, 31, 1);
        screen.defineFrame(101, 217, -1, 31, 1);
        screen.defineFrame(103, 220, -1, 31, 1);
        screen.defineFrame(104, 223, -1, 31, 1);
        screen.defineFrame(105, 226, -1, 31, 1);
        screen.defineFrame(106, 229, -1, 31, 1);
        screen.defineFrame(107, 232, -1, 31, 1);
        screen.defineFrame(108, 235, -1, 31, 1);
        screen.defineFrame(109, 238, -1, 31, 1);
        screen.defineFrame(110, 241, -1, 31, 1);
        screen.defineFrame(111, 244, -1, 31, 1);
        screen.defineFrame(112, 247, -1, 31, 1);
        screen.defineFrame(113, 250, -1, 31, 1);
        screen.defineFrame(124, 253, -1, 31, 1);
        screen.linkSprite(19, 388);
        screen.loadSprite(0);
        screen.loadSprite(87);
        screen.loadSprite(88);
        screen.loadSprite(89);
        screen.loadSprite(90);
        screen.loadSprite(91);
        screen.loadSprite(92);
        screen.loadSprite(93);
        screen.loadSprite(94);
        screen.loadSprite(95);
        screen.loadSprite(96);
        screen.loadSprite(97);
        screen.loadSprite(98);
        screen.loadSprite(99);
        screen.loadSprite(100);
        screen.loadSprite(101);
        screen.loadSprite(103);
        screen.loadSprite(104);
        screen.loadSprite(105);
        screen.loadSprite(106);
        screen.loadSprite(107);
        screen.loadSprite(108);
        screen.loadSprite(109);
        screen.loadSprite(110);
        screen.loadSprite(111);
        screen.loadSprite(112);
        screen.loadSprite(113);
        screen.loadSprite(124);
    }

    public final void showText(int type, String text) {
      processAction(type, text, true);
   }

    public final void hideText() {
      processAction(0, null, false);
   }

    public static final void refreshRenderer() {
      renderer.resetAllSlots();
   }

    public static void resumeGame() {
      canvas.onBackPressed();
   }

    public static void restartGame() {
      canvas.onBackPressed();
   }

    public static void advanceState() {
      canvas.returnToMenu();
   }

    public static final void showScreen(int state) {
      GameScreen.resetSlot(state);
   }

    public final void clearStageMessage() {
      showStageMessage(-1);
   }

    public final void setBarLevel(int value) {
      showStageMessage(value);
   }

    public final void showItems(Vector items) {
      showListMessage(items, true);
   }

    public final void showDialog(GameScreen teamData, String text, int opponent) {
      showPlayerInfo(teamData, true);
   }

    public final void hideDialog() {
      showPlayerInfo((GameScreen) null, false);
   }

    public final void hideItems() {
      showListMessage((Vector) null, false);
   }

    /**
     * Mode 3 returns 2 when flag 16777216 (bit 24) is set, otherwise 1 or 2 at random. Mode 0
     * picks from 0 up to the number of set flags among 8192 (bit 13) and 8388608 (bit 23), so 0 to
     * 2. Mode 2 maps tiers 1 and 2 to themselves and other tiers to 0. Any other mode returns 0.
     */
    public static int chooseNextAction() {
      if(canvas.gameMode != 2) {
         if(canvas.gameMode == 3) {
            if(!GameCanvas.hasFlag(16777216L)) {
               return 1 + randomBelow(2);
            }

            return 2;
         }

         if(canvas.gameMode == 0) {
            int choices = 1;
            if(GameCanvas.hasFlag((long)8192)) {
               ++choices;
            }

            if(GameCanvas.hasFlag(8388608L)) {
               ++choices;
            }

            return 0 + randomBelow(choices);
         }
      } else {
         switch(tierForLevel(GameCanvas.selectedTeam)) {
         case 1:
            return 1;
         case 2:
            return 2;
         }
      }

      return 0;
   }

    /**
     * Below 3 gives 0, 3 to 7 gives 1, 8 to 12 gives 2, 13 to 17 gives 3, and 18 or more gives 99.
     */
    private static int tierForLevel(int level) {
      if(level >= 3) {
         if(level >= 8) {
            if(level >= 13) {
               return level >= 18?99:3;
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
     * bound must be positive; a zero bound throws ArithmeticException from the remainder.
     */
    public static final int randomBelow(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

    /**
     * Cosine is sine shifted back by 90 degrees, in the same scale as sinFixed; drawStarBurst
     * divides both by 100 to get pixel offsets.
     */
    public static final int cosDegrees(int degrees) {
      return sinFixed(degrees - 90);
   }

    public static final void setDetailLevel(int level) {
      renderer.updateParticles(level);
   }

    public static final void paintRenderer(Graphics g) {
      renderer.drawParticles(g);
   }

    public static final int hitTest(GameScreen team, int x, int y) {
      return renderer.drawEffectAt(team, x, y);
   }

    private static void applyRenderer(GameScreen team, int x, int y) {
      renderer.drawEffect(team, x, y);
   }

   /**
    * Negative alpha counts as 0. Stripes start every 10 pixels and are alpha * 2 wide, so alpha 3
    * leaves 4-pixel gaps and alpha 5 or more covers the screen.
    */
   public static void drawFlash(Graphics g, int alpha) {
      if(alpha < 0) {
         alpha = 0;
      }

      g.setColor(0);
      GameCanvas.drawSky(g);

      for(int x = 0; x < GameCanvas.screenWidth; x += 10) {
         g.fillRect(x, 0, alpha * 2, GameCanvas.screenHeight);
      }

   }

   public static void drawStarBurst(Graphics g, int x, int y, int r, int angle) {
      int SPOKES = 5;
      // Brings any angle, negative included, into 0 to 359, so -30 becomes 330.
      angle = (angle % 360 + 360) % 360;
      g.setClip(x - r, y - r, r * 2, r * 2);

      // The tip radius is r plus one sixteenth of r, so r = 32 gives tipR 34 and a 68-pixel square
      // per arc.
      int tipR = r + (r >> 4);
      int tipD = tipR * 2;

      for(int s = 0; s < SPOKES; ++s) {
         int tipX = x + r * cosDegrees(angle) / 100;
         int tipY = y + r * sinFixed(angle) / 100;
         // Each tip is a 60-degree wedge centred on its spoke; five spokes 72 degrees apart leave
         // 12 degrees between wedges.
         g.fillArc(tipX - tipR, tipY - tipR, tipD, tipD, angle - 30, 60);
         angle += 360 / SPOKES;
      }

   }

   
    public static void drawTimerPanel(Graphics g){
      GameCanvas gc = GameCanvas.instance;
      // dt counts up as transitionTimer counts down from 45. The bar grows 20 pixels per tick up
      // to 80, so timer 44 gives 20 and timer 41 gives 80.
      int dt = 45 - gc.transitionTimer;
      int barY = GameCanvas.hudTop + 10;
      int barH = dt * 20 > 80?80:dt * 20;
      // In the last four ticks the bar shrinks 20 pixels per tick: timer 2 gives 80 - 40 = 40,
      // timer 0 gives 0, and the clamp below keeps it from going negative.
      if(gc.transitionTimer < 4) {
         barH -= (4 - gc.transitionTimer) * 20;
      }

      if(barH < 0) {
         barH = 0;
      }

      GameCanvas.drawOverlay(g, 0);
      // The top edge is barY minus half the height, so the bar stays centred on barY as it grows
      // and shrinks.
      drawArcRing(g, 0, barY - (barH >> 1), GameCanvas.screenWidth, barH, dt << 5, barH >> 1, 30, 1, 3);
      barDirty = true;
   }

   
    /**
     * Draws 0 to 99 as two digits around screen centre; a single digit gets a leading 0, so 7
     * draws as 07. The tens cell starts 10 pixels left of centre and overlaps the 11-pixel ones
     * cell by one pixel.
     */
    private static void drawTwoDigits(Graphics g, int value, int y) {
      long tens = 0L;
      if(value > 9) {
         tens = (long)(value / 10);
      }

      int ones = (int)((long)(value % 10));
      drawDigit(g, (int)tens, (GameCanvas.screenWidth >> 1) - 11 + 1, y);
      drawDigit(g, ones, GameCanvas.screenWidth >> 1, y);
   }

   
    /**
     * The digit image is a strip of 11 by 17 cells. Clipping to one cell and shifting the strip
     * left by 11 * digit shows just that digit, so digit 3 draws the strip at x - 33. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT. Nothing is drawn while image 61 is null.
     */
    private static void drawDigit(Graphics g, int digit, int x, int y) {
      Image digits = GameScreen.images[61];
      if(digits != null) {
         g.setClip(x, y, 11, 17);
         g.drawImage(digits, x - 11 * digit, y, 20);
         // Puts back the full-screen clip so later drawing is not confined to this cell.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
   }

   
    /**
     * Fills up to ten entries from 0 to 5, never repeating the one before, and stops once the
     * summed widths pass the screen width. The check runs before each add, so the total can exceed
     * screenWidth by one item. Only the first sequenceCount slots of animOffsets and itemFlags are
     * valid afterwards.
     */
    public static void pickRandomSequence() {
      sequenceLength = 0;
      sequenceCount = 0;
      int last = -1;
      int next = -1;

      for(int i = 0; i < animOffsets.length && sequenceLength <= GameCanvas.screenWidth; ++i) {
         // last and next both start at -1, so the first entry always draws at least once.
         while(next == last) {
            next = randomBelow(6);
         }

         last = next;
         animOffsets[i] = next;
         itemFlags[i] = randomBelow(2);
         ++sequenceCount;
         // Column 2 of spriteData rows 43 to 48 is summed as each item's width.
         sequenceLength += GameCanvas.spriteData[next + 43][2];
      }

   }

   
    public static void flipSequenceBits() {
      for(int i = 0; i < sequenceCount; ++i) {
         // All flags flip together, only on frames that are multiples of 10, so they hold for ten
         // frames between toggles when called every frame.
         if(canvas.frameCounter % 10 == 0) {
            itemFlags[i] = 1 - itemFlags[i];
         }
      }

   }

   
    /**
     * The cursor stops on the last slot: index 14, or index 9 when inputMode is non-zero.
     */
    private static void advanceWaveIndex() {
      byte FIELD_LIMIT = 15;
      if(inputMode != 0) {
         FIELD_LIMIT = 10;
      }

      ++cursorPos;
      if(cursorPos >= FIELD_LIMIT) {
         cursorPos = FIELD_LIMIT - 1;
      }

   }

   
    /**
     * While a fighter is in the empty state its counter runs down; once below zero it reloads to
     * 12 and moveCost drops by one, never below zero. From 12 it takes 13 empty ticks to pass
     * zero.
     */
    public static void tickCooldowns() {
      if(GameScreen.isEmptyState(canvas.fighterHuman)) {
         --canvas.fighterHuman.currentCellIndex;
      }

      // This check runs even when the fighter was not empty, so a counter already negative is
      // reloaded here too.
      if(canvas.fighterHuman.currentCellIndex < 0) {
         canvas.fighterHuman.currentCellIndex = 12;
         if(canvas.fighterHuman.moveCost > 0) {
            --canvas.fighterHuman.moveCost;
            if(canvas.fighterHuman.moveCost < 0) {
               canvas.fighterHuman.moveCost = 0;
            }
         }
      }

      if(GameScreen.isEmptyState(canvas.fighterOpponent)) {
         --canvas.fighterOpponent.currentCellIndex;
      }

      if(canvas.fighterOpponent.currentCellIndex < 0) {
         canvas.fighterOpponent.currentCellIndex = 12;
         if(canvas.fighterOpponent.moveCost > 0) {
            --canvas.fighterOpponent.moveCost;
            if(canvas.fighterOpponent.moveCost < 0) {
               canvas.fighterOpponent.moveCost = 0;
            }
         }
      }

   }

   
    private static void handleConfirm() {
      if(!confirmLocked && canvas.pendingId != 0 && GameCanvas.isKeyDown(canvas.pendingId)) {
         canvas.saveProgress();
         canvas.setFlagState(false);
      } else if(!autoPlay && canvas.pendingId != 0) {
         canvas.nextState = 4;
         pendingAction = 0;
         showSpecialMenu(0, canvas.pendingId, canvas.pendingLevel);
      } else {
         canvas.returnToMenu();
      }

   }

   
    /**
     * When anchorX is 0 both canvas anchors change; otherwise only anchorX2. Progress is saved
     * either way.
     */
    private static void commitSelection() {
      if(anchorX == 0) {
         canvas.anchorX = anchorX2;
         canvas.anchorY = anchorY;
      } else {
         canvas.anchorX2 = anchorX2;
      }

      canvas.saveProgress();
   }

   
    private static void resetSelection() {
      resetState();
      currentStep = 0;
      enterScene(false);
   }

   
    /**
     * The live values are copied into the saved fields before saveProgress runs, so it sees the
     * current ones. Passing true skips re-entering the scene.
     */
    private static void saveState(boolean skipEnter) {
      canvas.pendingLevel = currentLevel;
      canvas.savedTimer = 0;
      canvas.savedResourceId = canvas.resourceId;
      canvas.savedLeftBarsOn = canvas.leftBarsOn;
      canvas.savedPendingId = canvas.pendingId;
      GameCanvas.instance.saveProgress();
      if(!skipEnter) {
         enterScene(false);
      }

   }

   
    /**
     * moveCount grows by progressRate times amount, so nothing accrues while the rate is 0.
     * Reaching 100 shows text 264 and switches screens once; rewardGiven blocks repeats.
     */
    public static void addProgress(int amount) {
      GameCanvas.instance.fighterHuman.moveCount += GameCanvas.instance.progressRate * amount;
      if(GameCanvas.instance.fighterHuman.moveCount >= 100 && !GameCanvas.instance.rewardGiven) {
         int width = GameCanvas.layoutWidth;
         GameCanvas.instance.layoutLines(GameCanvas.textLines[264], width);
         resetHud();
         GameCanvas.instance.rewardGiven = true;
      }

   }

   
    private static void startMessage(int id, char[] text, int step) {
      GameCanvas.setPhase(1, 2);
      int width = GameCanvas.layoutWidth;
      GameCanvas.instance.messageKind = id;
      GameCanvas.instance.messageStep = step;
      GameCanvas.instance.layoutLines(text, width);
      resetHud();
   }

   
    /**
     * progressRate 0 keeps addProgress from counting until updateRewardCounter reaches step 3 and
     * sets it back to 1.
     */
    public static void resetRewards() {
      GameCanvas.setPhase(1, 2);
      startMessage(-1, GameCanvas.textLines[256], 0);
      GameCanvas.instance.progressRate = 0;
      GameCanvas.instance.fighterOpponent.remainingTicks = 10;
      GameCanvas.instance.fighterOpponent.health = 100;
   }

   
    /**
     * Steps advance only while messageKind is 2: step 1 shows text 262 and keeps kind 2, step 2
     * shows nothing new, step 3 switches to kind 3 and restores progressRate to 1.
     */
    public static void updateRewardCounter() {
      GameCanvas.instance.fighterOpponent.setPosition(10);
      if(GameCanvas.instance.messageKind == 2) {
         ++GameCanvas.instance.messageStep;
         if(GameCanvas.instance.messageStep == 1) {
            startMessage(2, GameCanvas.textLines[262], GameCanvas.instance.messageStep);
         } else if(GameCanvas.instance.messageStep == 3) {
            startMessage(3, GameCanvas.textLines[263], 0);
            GameCanvas.instance.progressRate = 1;
         }
      }

      // Checked on every call, apart from the step logic, and can replace a message the steps just
      // started.
      if(GameScreen.isNewlineKey(GameCanvas.instance.fighterHuman.stateId)) {
         startMessage(4, GameCanvas.textLines[265], 0);
      }

   }

   
    public static void drawCurrentPage(Graphics g) {
      GameCanvas.drawSky(g);
      if(GameCanvas.viewMode == 0) {
         canvas.drawRoad(g);
      } else if(GameCanvas.viewMode == 1) {
         GameCanvas.drawBackdrop(g);
      } else if(GameCanvas.viewMode == 2) {
         GameCanvas.drawClouds(g);
      }

   }

   
    /**
     * Cells 14, 16, 17, 18 and 20 show both hint icons, cell 15 only the first; returns whether a
     * hint was drawn.
     */
    public static boolean drawHint(Graphics g) {
      switch(canvas.fighterPlayer.currentCellIndex) {
      case 14:
      case 16:
      case 17:
      case 18:
      case 20:
         GameCanvas.drawHintIcons(g, 390, 389);
         return true;
      case 15:
         GameCanvas.drawHintIcons(g, 390, -1);
         return true;
      default:
         return false;
      }
   }

    /**
     * Each left-anchored x is the previous x plus the width the previous call returned, plus gap
     * where it is added. Anchors 20, 24, 36 and 40 equal Graphics TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT
     * and BOTTOM|RIGHT; calls placed at screenWidth use the right-hand ones.
     */
    public static void drawRewardTop(Graphics g) {
      Image imgIcons32 = GameScreen.getImage(65);
      short gap = GameCanvas.spriteData[15][2];
      int posX = gap + (0 + gap);
      int width = posX + (drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[20], posX, 48, 20) + gap);
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[19], width, 48, 20);
      int rightX = GameCanvas.screenWidth;
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[19], rightX, 48, 24);
      int imgW = drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[18], 0, 68, 20);
      int imgH = imgW + (imgW + 0);
      int rowX = imgH + drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[17], imgH, 68, 20);
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[19], rowX, 68, 20);
      int rightX2 = GameCanvas.screenWidth;
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[19], rightX2, 68, 24);
      int frameX = gap + (drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[11], gap, 143, 36) + gap);
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[11], frameX, 143, 36);
      int rightX3 = GameCanvas.screenWidth;
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[12], rightX3, 143, 40);
      int edgeX = gap + (drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[13], gap, 158, 36) + gap);
      int edgeX2 = edgeX + drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[13], edgeX, 158, 36);
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[13], edgeX2, 158, 36);
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[15], 0, 168, 36);
      // Five sixths of the screen width: a 176-pixel screen gives 146.
      int cornerX = GameCanvas.screenWidth * 5 / 6;
      drawWrappedSprite(g, imgIcons32, GameCanvas.spriteData[16], cornerX, 161, 36);
   }

    /**
     * Positions here are fixed pixels and do not scale with screenWidth.
     */
    public static void drawCoinIcons(Graphics g) {
      Image imgIcons13 = GameScreen.getImage(73);
      short[] cellLetterJ = GameCanvas.spriteData[69];
      drawWrappedSprite(g, imgIcons13, cellLetterJ, 0, 93, 20);
      short[] cellLetterE = GameCanvas.spriteData[70];
      drawWrappedSprite(g, imgIcons13, cellLetterE, 158, 93, 20);
      short[] cellLetterM = GameCanvas.spriteData[71];
      drawWrappedSprite(g, imgIcons13, cellLetterM, 0, 64, 20);
      short[] cellLetterY = GameCanvas.spriteData[72];
      drawWrappedSprite(g, imgIcons13, cellLetterY, 166, 64, 20);
      short[] letterDotForJE = GameCanvas.spriteData[61];
      drawWrappedSprite(g, imgIcons13, letterDotForJE, 49, 61, 20);
      short[] letterTForJE = GameCanvas.spriteData[62];
      drawWrappedSprite(g, imgIcons13, letterTForJE, 74, 96, 20);
      short[] letterBottomForEM = GameCanvas.spriteData[63];
      drawWrappedSprite(g, imgIcons13, letterBottomForEM, 106, 96, 20);
      drawWrappedSprite(g, imgIcons13, letterBottomForEM, 58, 96, 20);
      short[] letterMForE = GameCanvas.spriteData[65];
      drawWrappedSprite(g, imgIcons13, letterMForE, 37, 96, 20);
      short[] letterOForE = GameCanvas.spriteData[66];
      drawWrappedSprite(g, imgIcons13, letterOForE, 134, 96, 20);
      short[] letterBackInYForM = GameCanvas.spriteData[64];
      drawWrappedSprite(g, imgIcons13, letterBackInYForM, 122, 96, 20);
      drawWrappedSprite(g, imgIcons13, letterBackInYForM, 52, 96, 20);
      drawWrappedSprite(g, imgIcons13, letterBackInYForM, 128, 95, 20);
      drawWrappedSprite(g, imgIcons13, letterBackInYForM, 46, 95, 20);
      short[] letterAapostropheForEM = GameCanvas.spriteData[68];
      drawWrappedSprite(g, imgIcons13, letterAapostropheForEM, 35, 54, 20);
      short[] letterAForEM = GameCanvas.spriteData[67];
      drawWrappedSprite(g, imgIcons13, letterAForEM, 28, 70, 20);
      short[] letterOapostrophesForEM = GameCanvas.spriteData[68];
      drawWrappedSprite(g, imgIcons13, letterOapostrophesForEM, 114, 54, 20);
      short[] letterOForEM = GameCanvas.spriteData[67];
      drawWrappedSprite(g, imgIcons13, letterOForEM, 107, 70, 20);
      short[] letterYapostropheForEM = GameCanvas.spriteData[68];
      drawWrappedSprite(g, imgIcons13, letterYapostropheForEM, 77, 22, 20);
      short[] letterYForEM = GameCanvas.spriteData[67];
      drawWrappedSprite(g, imgIcons13, letterYForEM, 70, 38, 20);
   }

    public static void drawFrameIcons(Graphics g) {
      Image imgHudIcon = GameScreen.getImage(64);
      short[] cellBoneText = GameCanvas.spriteData[29];
      drawWrappedSprite(g, imgHudIcon, cellBoneText, 31, 41, 20);
      short[] cellBoneText2 = GameCanvas.spriteData[29];
      drawWrappedSprite(g, imgHudIcon, cellBoneText2, 114, 41, 20);
      short[] cellNakuValue = GameCanvas.spriteData[21];
      drawWrappedSprite(g, imgHudIcon, cellNakuValue, 0, 96, 20);
      short[] cellTopCurtain = GameCanvas.spriteData[22];
      drawWrappedSprite(g, imgHudIcon, cellTopCurtain, 32, 105, 20);
      short[] cellTopCurtainBig0 = GameCanvas.spriteData[23];
      drawWrappedSprite(g, imgHudIcon, cellTopCurtainBig0, 70, 104, 20);
      short[] cellNaKuValue = GameCanvas.spriteData[21];
      drawWrappedSprite(g, imgHudIcon, cellNaKuValue, 114, 96, 20);
      short[] cellTopCurtain2 = GameCanvas.spriteData[22];
      drawWrappedSprite(g, imgHudIcon, cellTopCurtain2, 146, 105, 20);
      short[] cell3CurtainX = GameCanvas.spriteData[24];
      drawWrappedSprite(g, imgHudIcon, cell3CurtainX, 0, 122, 20);
      drawWrappedSprite(g, imgHudIcon, cell3CurtainX, 60, 122, 20);
      drawWrappedSprite(g, imgHudIcon, cell3CurtainX, 120, 122, 20);
      short[] countCell = GameCanvas.spriteData[32];
      drawWrappedSprite(g, imgHudIcon, countCell, 0, 89, 20);
      short[] cellCountCellNumX = GameCanvas.spriteData[33];
      drawWrappedSprite(g, imgHudIcon, cellCountCellNumX, 2, 127, 20);
      short[] cellLeftSideText = GameCanvas.spriteData[28];
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 8, 93, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 8, 105, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 8, 117, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 159, 93, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 159, 105, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 159, 117, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 164, 93, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 164, 105, 20);
      drawWrappedSprite(g, imgHudIcon, cellLeftSideText, 164, 117, 20);
      short[] cellRightSideText = GameCanvas.spriteData[27];
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 24, 95, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 24, 107, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 24, 119, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 69, 97, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 69, 109, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 69, 121, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 114, 95, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 114, 107, 20);
      drawWrappedSprite(g, imgHudIcon, cellRightSideText, 114, 119, 20);
   }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color, int cornerStyle) {
      drawArcRing(g, x, y, w, h, color, cornerStyle, 30, 0, 0);
   }

    /**
     * The outline goes first so the panel, one pixel narrower, is drawn over it.
     */
    public static void drawShadowedPanel(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
      drawBoxOutline(g, x, y, w, h, 0);
      drawPanel(g, x, y, w - 1, h, borderColor, fillColor);
   }

    public static void collectGarbage() {
      System.gc();
   }

    /**
     * Records the current screen as previousScreen before changeState(17) replaces it.
     */
    private static void resetHud() {
      GameCanvas.instance.previousScreen = GameCanvas.instance.screenState;
      GameCanvas.instance.changeState(17);
   }

    /**
     * Must run before refreshRenderer, setDetailLevel, paintRenderer or hitTest, which all
     * dereference renderer.
     */
    public static void createRenderer() {
      renderer = new GameScreen(false, false);
   }

    private static void onSelectAction() {
      canvas.fighterPlayer.setCellFlag(12, 0);
   }

    public static void onUpAction() {
      canvas.fighterPlayer.setCellFlag(10, 0);
   }

    public static void onDownAction() {
      canvas.fighterPlayer.setCellFlag(11, 0);
   }

   public static void loadLanguageStrings() {
      GameScreen.clearImage(0);
      GameScreen.loadImageFromPack(1, "fg");
      GameScreen.loadImageFromPack(68, "fy");
      GameScreen.clearImage(2);
      GameScreen.loadImageFromPack(70, "sy");
      GameScreen.loadImageFromPack(3, "sy");
   }

    /**
     * Divides in 8.8 fixed point by shifting the dividend first, so fixedDivide(256, 512) is 65536
     * / 512 = 128, the 8.8 form of 0.5. A zero divisor throws ArithmeticException, and a dividend
     * of 2^23 or more overflows in the shift.
     */
    private static int fixedDivide(int a, int b) {
      return (a << 8) / b;
   }

    /**
     * Multiplication binds tighter than the shift, so this is (a * b) >> 8 and drops the extra 8
     * fraction bits: 128 * 512 >> 8 gives 256. Products past the int range wrap before the shift.
     */
    private static int fixedMultiply(int a, int b) {
      return a * b >> 8;
   }
}
