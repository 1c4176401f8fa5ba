package com.ixtatec;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class Engine {
  public static char[][] languageNames;
  public static boolean canContinue;
  public static int lastSelection;
  private static int bobOffset;
  public static int pendingCount;
  public static boolean messageValid;
  public static char[] titleChars;
  public static boolean autoPlay;
  public static int achievementMask;
  public static int pendingAction;
  public static Engine instance;
  public static GameCanvas canvas;
  public static int cursorY;
  public static int bannerStart;
  public static GameScreen currentDialog;
  private static boolean initialized;
  public static byte currentResource = -1;
  public static int gameMode;
  private static int anchorX;
  public static int lastLevel;
  public static String pendingName;
  public static int[] boardSizes = {16, 11, 27};
  public static int anchorY;
  public static RequestQueue displayHost;
  public static int deepestLevel;
  public static int cursorIndex;
  public static String currentPath;
  public static int difficultyLevel;
  public static char[] cachedTitle;
  public static final int[] angleTable;
  public static int currentStep;
  public static final Random random;
  public static boolean canvasReady;
  public static int currentLevel;
  public static byte[] byteBuffer;
  public static final int[] cycleOffsets;
  public static final int[] gridOffsets;
  private static int cursorOffset;

  public static void sendCode() {
    String s1 = "";
    String s2 = "";
    if(canvas.fighterOpponent.variant > 0) {
      char c1;
      switch(GameCanvas.countCharacterIndex()) {
        case 0:
          c1 = 'c';
          s1 = s1 + c1;
          s2 = s2 + c1;
          break;
        case 1:
          c1 = 'g';
          s1 = s1 + c1;
          s2 = s2 + c1;
          break;
        case 2:
          c1 = 'm';
          s1 = s1 + c1;
          s2 = s2 + c1;
          break;
        case 3:
          c1 = 'f';
          s1 = s1 + c1;
          s2 = s2 + c1;
          break;
        case 4:
          c1 = 'h';
          s1 = s1 + c1;
          s2 = s2 + c1;
          break;
      }
      // The "b" name goes to image slot 69 and the "o" name to slot 66. For character index 1 and
      // variant 3 that gives "gb3" and "go3". An index outside 0 to 4 drops the letter, giving
      // "b3" and "o3".
      s1 = s1 + "b" + canvas.fighterOpponent.variant;
      s2 = s2 + "o" + canvas.fighterOpponent.variant;
    }
    // s1 stays empty only when the opponent variant is 0 or less. Both slots are then cleared
    // instead of loaded.
    if(s1.equals("")) {
      GameScreen.clearImage(66);
      GameScreen.clearImage(69);
      return;
    }
    GameScreen.loadImageFromPack(66, s2);
    GameScreen.loadImageFromPack(69, s1);
  }

  public static char[] getText(int index) {
    // -99 is the title with the player name, shortened with "..." to fit the width
    if(index == -99) {
      // The title is built once and cached, so a later change to pendingName is not shown until
      // cachedTitle is set back to null.
      if(cachedTitle == null) {
        char[] indCache = "...".toCharArray();
        int maxInd = GameCanvas.measureChars(indCache);
        String text = new String(GameCanvas.textLines[310]) + " " + pendingName;
        char[] textChars = text.toCharArray();
        int textWidth = GameCanvas.measureText(textChars, text.length());
        int textLen = text.length();
        if(textWidth > GameCanvas.maxWidth) {
          // Characters are dropped from the end until the text fits within maxWidth minus the
          // width of "...". This keeps the total width within maxWidth once the dots are appended.
          int needW = GameCanvas.maxWidth - maxInd;
          do {
            textLen--;
            textWidth = GameCanvas.measureText(textChars, textLen);
          } while(textWidth > needW);
          text = text.substring(0, textLen) + "...";
          textChars = text.toCharArray();
        }
        cachedTitle = textChars;
      }
      return cachedTitle;
    }
    // Other negative indexes count from -1. For example, -1 reads entry 0 and -5 reads entry 4.
    // languageNames is used while textLines is not yet loaded.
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

  private static void showStageMessage(int index) {
    GameCanvas.setTextStyle(1, 2);
    char[] tempText;
    if(index != -1) {
      char[] prefix = GameCanvas.textLines[350];
      char[] suffix = GameCanvas.textLines[351];
      // The stage name is at bannerStart + index - 1, so index 1 is the first stage. It is wrapped
      // in the prefix line 350 and the suffix line 351.
      prefix = (new String(prefix) + new String(GameCanvas.textLines[(bannerStart + index) - 1]) + new String(suffix)).toCharArray();
      tempText = prefix;
    } else {
      tempText = GameCanvas.textLines[349];
    }
    GameCanvas.layoutText(tempText, GameCanvas.layoutWidth);
    titleChars = GameCanvas.textLines[352];
    canvas.changeState(79);
  }

  private static void showListMessage(Vector vector, boolean hasItems) {
    GameCanvas.setTextStyle(1, 2);
    char[] tempText;
    if(hasItems) {
      String s1 = new String(GameCanvas.textLines[341]);
      if(vector != null) {
        int count = vector.size();
        for(int i = 0; i < count; i++) {
          s1 = s1 + (String) vector.elementAt(i);
          if(i != count - 1) {
            s1 += ",";
          }
        }

        // This is two characters, a backslash and an n, not a newline character, like the other
        // "\\" sequences passed to layoutText.
        s1 += "\\n";
      }
      tempText = s1.toCharArray();
    } else {
      tempText = GameCanvas.textLines[340];
    }
    GameCanvas.layoutText(tempText, GameCanvas.layoutWidth);
    titleChars = GameCanvas.textLines[342];
    canvas.changeState(79);
  }

  public final void showScores(Hashtable hashtable, boolean flag) {
    GameCanvas.setTextStyle(1, 2);
    String scoreText = null;
    if(true) {
      GameCanvas.setTextStyle(1, 2);
      Object su = null;
      Object ss = null;
      Object sl = null;
      scoreText = "\\c";
      Object sa = null;
      Object slp = null;
      su = hashtable.get("bestRank");
      ss = hashtable.get("highScore");
      sl = hashtable.get("lowScore");
      sa = hashtable.get("avgScore");
      slp = hashtable.get("lastPlay");
      // Each entry is added only when its key is present, so any missing statistic is left out of
      // the text. The display order is high score, best rank, average, low score, last play.
      if(ss != null) {
        scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[344]) + " " + ss;
      }
      if(su != null) {
        scoreText = scoreText + "\\n" + " " + new String(GameCanvas.textLines[343]) + " " + su;
      }
      if(sa != null) {
        scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[346]) + " " + sa;
      }
      if(sl != null) {
        scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[345]) + " " + sl;
      }
      if(slp != null) {
        scoreText = scoreText + "\\n \\n" + " " + new String(GameCanvas.textLines[347]) + " " + slp;
      }
    }
    char scoreTextArray[] = scoreText.toCharArray();
    GameCanvas.layoutText(scoreTextArray, GameCanvas.layoutWidth);
    titleChars = GameCanvas.textLines[348];
    canvas.changeState(79);
  }

  private static void showPlayerInfo(GameScreen player, boolean flag) {
    currentDialog = null;
    GameCanvas.setTextStyle(1, 2);
    if(flag) {
      if(player.numEntries != 0) {
        currentDialog = player;
        if(player.formatVersion != 0) {
          String s = new String(GameCanvas.textLines[385]) + " " + player.formatVersion;
          canvas.showTextBox(s.toCharArray(), GameCanvas.layoutWidth, 1);
        } else {
          canvas.showTextBox(GameCanvas.textLines[386], GameCanvas.layoutWidth, 1);
        }
      } else {
        GameCanvas.layoutText(GameCanvas.textLines[338], GameCanvas.layoutWidth);
      }
    } else {
      GameCanvas.layoutText(GameCanvas.textLines[337], GameCanvas.layoutWidth);
    }
    titleChars = GameCanvas.textLines[339];
    canvas.changeState(79);
  }

  private static void processAction(int i, String s, boolean flag) {
    // A pending action moves through a chain: 3 clears selectU and moves on to 1, which opens the
    // menu for selectS. 1 and 2 end the chain. The codes match those set in handleCommand case 23.
    // If flag is false, the chain stays where it is and nothing is shown.
    if(pendingAction != 0) {
      if(flag) {
        if(pendingAction == 3) {
          canvas.selectU = 0;
          pendingAction = 1;
          showSpecialMenu(0, canvas.selectS, 0);
        } else if(pendingAction == 1) {
          GameCanvas.layoutDirty = false;
          pendingAction = 0;
          canvas.selectS = 0;
        } else if(pendingAction == 2) {
          pendingAction = 0;
          canvas.selectT = 0;
        }
        canvas.saveProgress();
      }
      return;
    }
    GameCanvas.setTextStyle(1, 2);
    if(flag) {
      if(pendingCount == 0) {
        canvas.selectS = 0;
        canvas.selectU = 0;
      } else {
        canvas.selectT = 0;
      }
      canvas.saveProgress();
      if((gameMode != 5) && (i != 0)) {
        // Character 160 is a no-break space, so the label and the number are not split across
        // lines.
        s = s + new String(GameCanvas.textLines[354]) + (char) 160 + i;
      }
      GameCanvas.layoutText(s.toCharArray(), GameCanvas.maxWidth);
      messageValid = s.length() > 0;
    } else {
      commitSelection();
      messageValid = false;
      GameCanvas.layoutText(GameCanvas.textLines[335], GameCanvas.layoutWidth);
    }
    // In mode 5, an empty message skips the dialog and returns straight to the special menu.
    if((!messageValid) && (gameMode == 5)) {
      pendingAction = 0;
      showSpecialMenu(pendingCount, cursorY, 0);
      return;
    } else {
      titleChars = GameCanvas.textLines[336];
      canvas.changeState(79);
      return;
    }
  }

  private static void PLAYINDEX() {
    canvas.savedIndex = 0;
    canvas.savedCount = 0;
    canvas.idleTicks = 0;
    canvas.hintTicks = 0;
    canvas.currentIndex = 0;
    canvas.currentCount = 0;
    canvas.slotA = 0;
    canvas.slotB = 0;
    canvas.hitCount1 = 0;
    canvas.hitCount2 = 0;
    canvas.hitCount3 = 0;
    canvas.hitCount4 = 0;
    canvas.hitCount5 = 0;
    canvas.flagR = 0;
    canvas.flagX = 0;
    canvas.timeoutTicks = 0;
    // -1 means no game in progress. handleCommand case 7 tests this value to choose between
    // continuing and starting anew.
    currentStep = -1;
    canvas.saveProgress();
  }

  private static void updateStep(boolean force) {
    GameCanvas.instance.idleTicks = 0;
    GameCanvas.instance.hintTicks = 0;
    canvas.savedIndex = canvas.currentIndex;
    canvas.savedCount = canvas.currentCount;
    canvas.slotB = canvas.slotA;
    // Seeds the per-character counters from the step the level starts at; the cases fall through
    // on purpose. Step 13 gives counters 1, 2 and 5 a value of 3 and counters 3 and 4 a value of
    // 2. Step 8 gives 2, 2, 1, 1, 2. Step 3 gives 1, 1, 0, 0, 1. Any other step leaves all five at
    // zero.
    currentStep = byteBuffer[currentLevel];
    canvas.hitCount1 = 0;
    canvas.hitCount2 = 0;
    canvas.hitCount3 = 0;
    canvas.hitCount4 = 0;
    canvas.hitCount5 = 0;
    switch(currentStep) {
      default:
        break;
      case 13:
        canvas.hitCount1++;
        canvas.hitCount2++;
        canvas.hitCount3++;
        canvas.hitCount4++;
        canvas.hitCount5++;

      case 8:
        canvas.hitCount1++;
        canvas.hitCount2++;
        canvas.hitCount3++;
        canvas.hitCount4++;
        canvas.hitCount5++;

      case 3:
        canvas.hitCount1++;
        canvas.hitCount2++;
        canvas.hitCount5++;
        break;
    }
    if(!force) {
      enterScene(false);
    } else {
      canvas.returnToMenu();
    }
    GameCanvas.instance.saveProgress();
  }

  public static void checkAchievement(int i) {
    if(canvas.gameMode == 2) {
      int index = 0;
      GameScreen player = null;
      switch(GameCanvas.countCharacterIndex()) {
        case 0:
          canvas.hitCount1++;
          // The reward needs both the per-character threshold (2, 3, 3, 2 or 4 hits) and a true
          // result from addFlagBits. The cell flag is set only on the hit where both hold.
          if((canvas.hitCount1 < 2) || (!addFlagBits(65536L))) {
            return;
          }
          index = 104;
          canvas.fighterPlayer.setCellFlag(53, 0);
          player = canvas.fighterPlayer;
          break;
        case 1:
          canvas.hitCount2++;
          if((canvas.hitCount2 < 3) || (!addFlagBits(131072L))) {
            return;
          }
          index = 105;
          canvas.fighterPlayer.setCellFlag(54, 0);
          player = canvas.fighterPlayer;
          break;
        case 2:
          canvas.hitCount3++;
          if((canvas.hitCount3 < 3) || (!addFlagBits(262144L))) {
            return;
          }
          index = 106;
          canvas.fighterPlayer.setCellFlag(59, 0);
          player = canvas.fighterPlayer;
          break;
        case 3:
          canvas.hitCount4++;
          if((canvas.hitCount4 < 2) || (!addFlagBits(524288L))) {
            return;
          }
          index = 107;
          canvas.fighterPlayer.setCellFlag(60, 0);
          player = canvas.fighterPlayer;
          break;
        case 4:
          canvas.hitCount5++;
          if((canvas.hitCount5 < 4) || (!addFlagBits(1048576L))) {
            return;
          }
          index = 108;
          canvas.fighterPlayer.setCellFlag(61, 0);
          player = canvas.fighterPlayer;
          break;
        default:
          return;
      }
      player.setCellFlag(index, 0);
    } else if(canvas.gameMode == 5) {
      // Each i is counted once, because the bit is tested before it is added, so += acts as a
      // bitwise OR. 0x3ffff is bits 0 to 17, so completion needs every i from 0 to 17.
      int mask = 1 << i;
      if((mask & achievementMask) == 0) {
        achievementMask += mask;
        if(achievementMask == 0x3ffff) {
          if(addFlagBits(0x200000L)) {
            canvas.fighterPlayer.setCellFlag(109, 0);
            return;
          }

        }
      }
    }
  }

  public static void updateTimers() {
    canvas.tickCounter++;
    if(canvas.gameMode == 2) {
      canvas.sessionTicks++;
      if((canvas.sessionTicks > 200) && (addFlagBits(0x800000L))) {
        canvas.fighterPlayer.setCellFlag(111, 0);
      }
    }
    // bestTick keeps the highest tickCounter reached.
    if(canvas.bestTick < canvas.tickCounter) {
      canvas.bestTick = canvas.tickCounter;
    }
    int messageStep = 0;
    char[] messageTemplate = null;
    int messageStyle = 0;
    // The tutorial-style messages below fire only in mode 1. The first fires on sequence step 1
    // and the second on step 3. Step 2 and steps after 3 show nothing.
    if(canvas.gameMode != 1) {
      return;
    }
    if(GameCanvas.instance.soundMode == 0) {
      if(++GameCanvas.instance.sequenceStep == 1) {
        messageTemplate = GameCanvas.textLines[258];
        messageStyle = 0;
        messageStep = GameCanvas.instance.sequenceStep;
      } else {
        if(GameCanvas.instance.sequenceStep != 3) {
          return;
        }
        messageTemplate = GameCanvas.textLines[259];
        messageStyle = 1;
        messageStep = 0;
      }
      startMessage(messageStyle, messageTemplate, messageStep);
      return;
    }
    if(GameCanvas.instance.soundMode == 1) {
      boolean queueEmpty = GameCanvas.instance.fighterOpponent.isQueueEmpty();
      // In sound mode 1, the sequence advances only while the game is not stopped and the
      // opponent's queue is empty.
      if((!GameCanvas.instance.stopped) && (queueEmpty)) {
        if(++GameCanvas.instance.sequenceStep == 1) {
          messageTemplate = GameCanvas.textLines[260];
          messageStyle = 1;
          messageStep = GameCanvas.instance.sequenceStep;
        } else {
          if(GameCanvas.instance.sequenceStep != 3) {
            return;
          }
          messageTemplate = GameCanvas.textLines[261];
          messageStyle = 2;
          messageStep = 0;
        }
        startMessage(messageStyle, messageTemplate, messageStep);
      }
    }
  }

  public static boolean checkTimeout() {
    if(canvas.gameMode == 2) {
      canvas.savedCount++;
      canvas.idleTicks++;
      canvas.hintTicks++;
    }
    canvas.saveProgress();
    // The timeout fires at 3 idle ticks or 5 hint ticks. The counters only grow in mode 2, but the
    // check runs in every mode.
    if((canvas.idleTicks < 3) && (canvas.hintTicks < 5)) {
      return false;
    }
    canvas.timeoutTicks = 0;
    int textIndex = 297;
    // The hint text takes precedence when both limits are reached.
    if(canvas.hintTicks >= 5) {
      textIndex = 298;
    }
    canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.maxWidth);
    canvas.stateTimer = 0;
    canvas.changeState(27);
    return true;
  }

  public static void handleTurn() {
    if(canvas.gameMode == 2) {
      // selectedItem 0 is the success path: the step advances and idleTicks resets. hintTicks is
      // not reset here.
      if(GameCanvas.selectedItem == 0) {
        canvas.idleTicks = 0;
        currentStep++;
        GameCanvas.instance.savedIndex++;
        if(currentStep > deepestLevel) {
          deepestLevel = currentStep;
          setupSlotMenu(canvas.fighterPlayer);
        }
        int level = tierForLevel(currentStep);
        // Crossing into a new tier shows the level summary directly when autoPlay is set or no
        // slotB option is stored. Otherwise the special menu opens first, with 109 as the return
        // state.
        if(level != currentLevel) {
          currentLevel = level;
          lastSelection = currentLevel;
          canvas.resumeLevel = currentLevel;
          if((autoPlay) || (canvas.slotB == 0)) {
            showLevelSummary();
          } else {
            canvas.returnState = 109;
            pendingAction = 0;
            showSpecialMenu(0, canvas.slotB, canvas.resumeLevel);
          }
        } else {
          GameCanvas.instance.saveProgress();
          enterScene(false);
        }
      } else {
        // These are the same limits and texts as checkTimeout. Here progress is saved only when no
        // timeout fires.
        canvas.savedCount++;
        canvas.idleTicks++;
        canvas.hintTicks++;
        if((canvas.idleTicks >= 3) || (canvas.hintTicks >= 5)) {
          canvas.timeoutTicks = 0;
          int textIndex = 297;
          if(canvas.hintTicks >= 5) {
            textIndex = 298;
          }
          canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.maxWidth);
          canvas.stateTimer = 0;
          canvas.changeState(27);
        } else {
          GameCanvas.instance.saveProgress();
          GameCanvas.instance.refreshHud();
        }
      }
    } else if((canvas.gameMode == 3) || (canvas.gameMode == 6) || (canvas.gameMode == 7) || (canvas.gameMode == 8)) {
      // A paused run in these modes resumes as mode 2.
      if(canvas.pausedFlag) {
        canvas.gameMode = 2;
        enterScene(false);
        return;
      }
      if(canvas.gameMode != 3) {
        return;
      }
      if((!autoPlay) && (canvas.pendingOption != 0)) {
        pendingAction = 0;
        showSpecialMenu(1, canvas.pendingOption, 0);
        canvas.pendingOption = 0;
      } else {
        canvas.returnToMenu();
      }
    }
  }

  /**
   * Returns false only for unknown command codes.
   */
  public static boolean handleCommand(int i) {
    switch(i) {
      default:
        return false;
      case 0:
        currentResource = (byte) canvas.fighterPlayer.cmd1;
        canvas.saveProgress();
        if(canvas.screenState == 1) {
          canvas.fighterPlayer.pushState(1, 0, true);
          GameCanvas.reloadResources();
          RequestQueue.initialize(canvas.midlet, GameScreen.getModeLabel(currentResource));
          if(canvas.saveFailed) {
            canvas.changeState(122);
            GameCanvas.setTextStyle(0, 2);
            canvas.layoutLines(GameCanvas.textLines[387], GameCanvas.layoutWidth);
          } else {
            canvas.showTitleMenu();
          }
        } else {
          canvas.fighterPlayer.popState();
          GameCanvas.reloadResources();
          RequestQueue.initialize(canvas.midlet, GameScreen.getModeLabel(currentResource));
        }
        break;
      case 7:
        GameCanvas.instance.gameMode = 2;
        // currentStep is -1 after PLAYINDEX, meaning there is nothing to continue.
        boolean hasSave = currentStep != -1;
        if(hasSave) {
          canvas.changeState(4);
        } else {
          canvas.currentIndex = 0;
          canvas.currentCount = 0;
          canvas.slotA = 0;
          GameCanvas.debugLogging = false;
          resetSelection();
        }
        break;
      case 8:
        enterScene(false);
        break;
      case 9:
        GameCanvas.setTextStyle(0, 2);
        canvas.layoutLines(GameCanvas.textLines[299], GameCanvas.screenWidth - 4);
        canvas.changeState(104);
        titleChars = GameCanvas.textLines[362];
        break;
      case 10:
        GameCanvas.selectedTeam = currentStep;
        canvas.setPage(2);
        break;
      case 11:
        canvas.setMenuFlag(12, false);
        canvas.stateTimer = 0;
        break;
      case 12:
        canvas.setMenuFlag(13, false);
        canvas.stateTimer = 0;
        break;
      case 13:
        handleConfirm();
        break;
      case 16:
        GameCanvas.instance.gameMode = 1;
        GameCanvas.instance.paused = false;
        GameCanvas.selectedTeam = 0;
        GameCanvas.instance.setPage(0);
        break;
      case 18:
        canvas.gameMode = 3;
        canvas.pausedFlag = false;
        cursorIndex = 0;
        cursorOffset = 0;
        GameScreen.stopMusic();
        canContinue = true;
        lastSelection = 3;
        canvas.layoutLines(GameCanvas.textLines[277], GameCanvas.screenWidth - 4);
        canvas.changeState(102);
        break;
      case 19:
        canvas.fighterHuman.cursorX = canvas.fighterPlayer.cmd1;
        canvas.fighterPlayer.popState();
        enterScene(true);
        break;
      case 20:
        canvas.stateTimer = 0;
        canvas.pausedFlag = false;
        canvas.gameMode = 5;
        GameCanvas.setTextStyle(0, 8);
        canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
        canContinue = true;
        lastSelection = 1;
        canvas.changeState(9);
        break;
      case 21:
        prepareInputScreen(true);
        break;
      case 22:
        canvas.stateTimer = 0;
        buildOptionMenuItems(canvas.fighterPlayer, 0);
        canvas.showResults();
        break;
      case 23:
        autoPlay = false;
        canvas.stateTimer = 0;
        buildOptionMenuItems(canvas.fighterPlayer, difficultyLevel);
        // Only one pending menu is opened, chosen in this priority: selectU (action 3), then
        // selectS (action 1), then selectT (action 2). The results screen is shown only when all
        // three are zero.
        if(canvas.selectU == 0) {
          if(canvas.selectS == 0) {
            if(canvas.selectT != 0) {
              canvas.returnState = canvas.screenState;
              pendingAction = 2;
              showSpecialMenu(1, canvas.selectT, 0);
            } else {
              canvas.showResults();
            }
          } else {
            canvas.returnState = canvas.screenState;
            pendingAction = 1;
            showSpecialMenu(0, canvas.selectS, 0);
          }
        } else {
          canvas.returnState = canvas.screenState;
          pendingAction = 3;
          showSpecialMenu(0, 0, canvas.selectU);
        }
        break;
      case 33:
        canvas.fighterHuman.formatVersion = canvas.fighterPlayer.cmd1;
        canvas.fighterHuman.variant = canvas.fighterPlayer.cmd1;
        canvas.fighterPlayer.popState();
        enterScene(true);
        break;
      case 34:
        canvas.pausedFlag = false;
        canvas.gameMode = 8;
        lastSelection = 2;
        canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
        canContinue = true;
        GameScreen.stopMusic();
        canvas.changeState(102);
        break;
      case 38:
        canvas.fighterPlayer.setStartPos(5);
        break;
      case 32:
        GameCanvas.setTextStyle(0, 2);
        canvas.layoutLines(GameCanvas.textLines[384], GameCanvas.layoutWidth);
        canvas.changeState(106);
        titleChars = GameCanvas.textLines[9];
        break;
      case 26:
      case 27:
      case 28:
      case 29:
        // This records the screen to go back to after the request in state 71. The Engine's own
        // gameMode, separate from canvas.gameMode, marks which kind of request was queued.
        canvas.previousState = canvas.screenState;
        switch(i) {
          case 26:
            gameMode = 2;
            displayHost.queueLoadRecord("GLOBAL", 0, instance);
            break;
          case 27:
            gameMode = 2;
            displayHost.queueLoadRecord("Survival", 0, instance);
            break;
          case 28:
            gameMode = 3;
            displayHost.queueUserStats("GLOBAL", instance);
            break;
          case 29:
            gameMode = 4;
            displayHost.queueRecommendGames(instance);
            break;
          default:
            break;
        }
        canvas.changeState(71);
        break;
      case 30:
        int cmd1 = canvas.fighterPlayer.cmd1;
        gameMode = 1;
        // The list is indexed from the end. With lastLevel 10 and cmd1 3, the query is for item 7.
        int cmd2 = lastLevel - cmd1;
        displayHost.queueItemQuery(cmd2, null, instance);
        canvas.changeState(71);
        break;
      case 31:
        canvas.changeState(26);
        break;
    }
    return true;
  }
}
