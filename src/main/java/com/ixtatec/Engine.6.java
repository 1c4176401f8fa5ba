package com.ixtatec;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * Static holder for screen-independent game state and the per-state input dispatcher. All fields
 * are shared through static access.
 */
public final class Engine {
    public static final int[] angleTable;
    public static final Random random;
    public static final int[] valueTable;
    private static boolean initialized;
    private static int pendingAction;
    private static int bobOffset;
    private static int levelTier;
    private static int[] levelCounts;
    public static String pendingName;
    public static char[] defaultNameChars;
    public static String currentName;
    public static boolean confirmLocked;
    public static int gameMode;
    public static int cursorIndex;
    public static char[][] keypadLetters;
    public static Engine instance;
    public static boolean canContinue;
    public static RequestQueue displayHost;
    public static GameCanvas canvas;
    public static byte currentResource = -1;
    public static int currentStep;
    public static int currentLevel;
    public static boolean editMode;
    public static int lastSelection;
    public static int anchorX;
    public static int anchorX2;
    public static int cursorY;
    public static int inputMode;
    public static int difficultyLevel;
    public static int cursorPos;
    public static int charOffset;
    public static int charRow;
    public static int frame;

    /**
     * Dispatches one input frame for the screen in state. fire and back are the action keys, and
     * keyCode is the raw key. Most branches act only when heldKeyFrames is 1, so holding a key
     * does not repeat the action.
     */
    public static void handleCommand(int state, boolean fire, boolean back, int keyCode, boolean withSound) {
        switch (state) {
            case 11: {
                if (withSound) {
                    GameScreen.playSound(0);
                }
                int heldKeyFrames = canvas.heldKeyFrames;
                int command = GameCanvas.instance.fighterPlayer.applyCommand(keyCode, heldKeyFrames);
                if (back) {
                    handleConfirm();
                }
                if (command != -1) {
                    GameCanvas.instance.handleCommand(command);
                    return;
                }
                break;
            }
            case 12:
            case 13: {
                if (withSound) {
                    GameScreen.playSound(0);
                }
                int heldKeyFrames = canvas.heldKeyFrames;
                int command = canvas.fighterPlayer.applyCommand(keyCode, heldKeyFrames);
                if (back) {
                    GameCanvas.instance.fighterPlayer.popState();
                    enterScene(true);
                }
                // cellFlags holds four entries per cell, and entry 3 is the flag tested here. A
                // first-frame fire on a cell whose flag is not 1 replaces the key's command with
                // 19 in state 12 or 33 in state 13.
                short cellFlag = canvas.fighterPlayer.cellFlags[canvas.fighterPlayer.getCellIndex(canvas.fighterPlayer.currentCellIndex, canvas.fighterPlayer.rowIndex) * 4 + 3];
                if (fire && heldKeyFrames == 1 && cellFlag != 1) {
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
                    // is not loaded, clearImage(71) is called and the method returns early.
                    GameScreen.images[69] = null;
                    System.gc();
                    if (GameScreen.images[71] == null) {
                        GameScreen.clearImage(71);
                        return;
                    }
                    break;
                }
                if (fire) {
                    // Text and memory are freed and music stopped before the reset state 105. That
                    // state then targets 12, starting from step 0.
                    GameCanvas.layoutText((char[]) null, 0);
                    System.gc();
                    GameScreen.stopMusic();
                    canvas.changeState(105);
                    GameCanvas.resetStep = 0;
                    GameCanvas.resetTarget = 12;
                    return;
                }
                break;
            case 17:
                if (fire && canvas.heldKeyFrames == 1) {
                    // A pendingSlot of -1 shows message 257. Slot 4 clears the round and returns
                    // to the menu, and any other slot opens state 60.
                    if (canvas.pendingSlot == -1) {
                        startMessage(0, GameCanvas.textLines[257], canvas.messageArg);
                        return;
                    }
                    if (canvas.pendingSlot != 4) {
                        canvas.changeState(60);
                        return;
                    }
                    canvas.resetRoundStats();
                    canvas.returnToMenu();
                    return;
                }
                break;
            case 22:
                if (fire && canvas.heldKeyFrames == 1) {
                    currentStep = -1;
                    canvas.comboCount = 0;
                    canvas.streak = 0;
                    canvas.selectedSlot = 0;
                    int team = canvas.pendingTeam;
                    resetState();
                    // The menu is taken when confirming is locked or the pending team is 0 or
                    // invalid. Otherwise progress is saved. resetState runs first in both cases,
                    // so team is read before that call.
                    if (confirmLocked || team == 0 || !GameCanvas.isValidTeam(team)) {
                        canvas.returnToMenu();
                    } else {
                        canvas.saveProgress();
                        canvas.setFlagState(false);
                    }
                    return;
                }
                break;
            case 24: {
                // The first three calls only count up. The level change proceeds on the fourth
                // call.
                if (canvas.stateTimer < 3) {
                    canvas.stateTimer++;
                    return;
                }
                GameScreen.unloadImages();
                // An out-of-range choice falls back to choiceCount before choiceCount is reset to
                // zero.
                if (canvas.choiceIndex < 0 || canvas.choiceIndex > canvas.choiceCount) {
                    canvas.choiceIndex = canvas.choiceCount;
                }
                canvas.choiceCount = 0;
                canvas.pressCount++;
                int playedIndex = cursorIndex;
                int reward = 0;
                // The reward and the slot offset use the tier of the level just finished, because
                // the tier can only advance afterwards. The offsets 0, 3, 8 and 13 map cursorIndex
                // into levelCounts. For example, cursorIndex 10 in tier 2 marks levelCounts[2] and
                // adds 750.
                switch (levelTier) {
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
                levelCounts[playedIndex] = 1;
                int tierSize = levelTier != 0 ? 5 : 3;
                // once every level of the tier has been played, move to the next tier
                for (int slot = 0; slot < tierSize && levelCounts[slot] >= 0; slot++) {
                    if (slot == tierSize - 1) {
                        if (levelTier < 3) {
                            levelTier++;
                        }
                        for (int k = 0; k < levelCounts.length; k++) {
                            levelCounts[k] = -1;
                        }
                    }
                }
                // pick a random level of the current tier that has not been played yet
                switch (levelTier) {
                    case 0:
                        cursorIndex = randomBelow(3);
                        while (levelCounts[cursorIndex] >= 0) {
                            cursorIndex++;
                            if (cursorIndex >= 3) {
                                cursorIndex = 0;
                            }
                        }
                        break;
                    case 1:
                        cursorIndex = 3 + randomBelow(5);
                        while (levelCounts[cursorIndex - 3] >= 0) {
                            cursorIndex++;
                            if (cursorIndex >= 8) {
                                cursorIndex = 3;
                            }
                        }
                        break;
                    case 2:
                        cursorIndex = 8 + randomBelow(5);
                        while (levelCounts[cursorIndex - 8] >= 0) {
                            cursorIndex++;
                            if (cursorIndex >= 13) {
                                cursorIndex = 8;
                            }
                        }
                        break;
                    case 3:
                        cursorIndex = 13 + randomBelow(5);
                        while (levelCounts[cursorIndex - 13] >= 0) {
                            cursorIndex++;
                            if (cursorIndex >= 18) {
                                cursorIndex = 13;
                            }
                        }
                        break;
                    default:
                        break;
                }
                canvas.score += reward;
                // This pulls cursorIndex back by only one. It covers a band reaching exactly one
                // past the end of levelNames, not a larger gap.
                if (cursorIndex >= canvas.levelNames.length) {
                    cursorIndex--;
                }
                GameScreen.unloadImages();
                // The opponent header must be loaded first, because its glyphs[0] names the "/o"
                // level data file loaded next.
                canvas.fighterOpponent.loadHeader(new StringBuffer().append("/").append(canvas.levelNames[cursorIndex]).toString());
                canvas.menuFighter.loadLevelData(new StringBuffer().append("/o").append(canvas.fighterOpponent.glyphs[0]).toString(), canvas.fighterOpponent);
                canvas.fighterOpponent.drawText(true);
                canvas.fighterOpponent.drawText(false);
                GameCanvas.selectIndex = 0;
                canvas.nextTurn();
                GameCanvas.setViewport(0, 8);
                canvas.layoutLines(GameCanvas.textLines[383], GameCanvas.centerX);
                canvas.changeState(110);
                canvas.stateTimer = -1;
                return;
            }
            case 27:
                // Two-step confirm. The first press shows text 302 and arms stateTimer, and only
                // then does fire or back decide updateStep.
                if (fire && canvas.heldKeyFrames == 1 && canvas.stateTimer == 0) {
                    canvas.layoutLines(GameCanvas.textLines[302], GameCanvas.centerX);
                    canvas.stateTimer = 1;
                    return;
                }
                if (fire && canvas.heldKeyFrames == 1 && canvas.stateTimer == 1) {
                    updateStep(false);
                    return;
                }
                if (back && canvas.stateTimer == 1) {
                    updateStep(true);
                    return;
                }
                break;
            case 28:
                if (fire && canvas.heldKeyFrames == 1) {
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
                    displayHost.stop();
                    // The old request queue is stopped and replaced with one labelled for
                    // currentResource before routing away by gameMode.
                    displayHost = new RequestQueue(canvas.midlet, GameScreen.getModeLabel(currentResource));
                    // Modes 5 and 6 return either to the level summary, when state 109 is next, or
                    // to the menu. Modes 7 and 8 show the error screen, and everything else goes
                    // to state 4.
                    if (gameMode == 5 || gameMode == 6) {
                        if (canvas.nextState == 109) {
                            showLevelSummary();
                            return;
                        }
                        canvas.returnToMenu();
                        return;
                    }
                    if (gameMode == 7 || gameMode == 8) {
                        showErrorScreen();
                        return;
                    }
                    canvas.changeState(4);
                    return;
                }
                break;
            case 72:
                if (fire && canvas.heldKeyFrames == 1) {
                    canvas.stateTimer = 0;
                    buildOptionMenuItems(canvas.fighterPlayer, 0);
                    canvas.rebuildState();
                    return;
                }
                if (back) {
                    GameCanvas.setViewport(0, 8);
                    canvas.showMessage(GameCanvas.textLines[11], GameCanvas.centerX, 1);
                    // nextState is set to 72 so that back from the exit prompt in state 28 returns
                    // to this screen.
                    canvas.nextState = 72;
                    canvas.changeState(28);
                    return;
                }
                break;
            case 73: {
                int applyCommand = canvas.fighterPlayer.applyCommand(keyCode, canvas.heldKeyFrames);
                if (applyCommand != -1) {
                    canvas.handleCommand(applyCommand);
                    return;
                }
                break;
            }
            case 74: {
                int applyCommand2 = canvas.fighterPlayer.applyCommand(keyCode, canvas.heldKeyFrames);
                if (applyCommand2 != -1) {
                    canvas.handleCommand(applyCommand2);
                    return;
                }
                break;
            }
            case 76:
                if (fire && canvas.heldKeyFrames == 1) {
                    canvas.stateTimer = 0;
                    // A nextState of 77 opens text entry, and 3 rebuilds the option menu at
                    // difficulty 0. Any other value is entered directly.
                    if (canvas.nextState == 77) {
                        prepareInputScreen(false);
                        return;
                    }
                    if (canvas.nextState == 3) {
                        difficultyLevel = 0;
                        buildOptionMenuItems(canvas.fighterPlayer, difficultyLevel);
                        canvas.fighterPlayer.queueAction(2, 0, true);
                        canvas.rebuildState();
                        return;
                    }
                    canvas.changeState(canvas.nextState);
                    return;
                }
                break;
            case 77: {
                // text entry screen: keypad input into defaultNameChars
                boolean confirmed = fire && canvas.heldKeyFrames == 1;
                // Only the first frame of a press counts. A held key becomes the -1000 sentinel,
                // so auto-repeat never types again. The same -1000 in frame means no letter is
                // pending.
                if (canvas.heldKeyFrames != 1) {
                    keyCode = -1000;
                }
                // -3 erases the character under the cursor, drops any pending multi-tap letter and
                // moves the cursor back, stopping at position 0.
                if (keyCode == -3) {
                    defaultNameChars[cursorPos] = ' ';
                    frame = -1000;
                    if (--cursorPos < 0) {
                        cursorPos = 0;
                        return;
                    }
                    break;
                }
                if (back) {
                    canvas.fighterPlayer.queueAction(14, 0, true);
                    canvas.changeState(73);
                    GameCanvas.debugLogging = false;
                    return;
                }
                if (!confirmed && keyCode != -5) {
                    boolean firstField = inputMode == 0;
                    // -2 moves to the second field, which exists only at difficultyLevel 2. The
                    // first field's text up to its first space is saved into pendingName, and the
                    // buffer is refilled with currentName. A full 10-character name leaves the
                    // cursor on index 9, not past the end.
                    if (keyCode == -2 && firstField && difficultyLevel == 2) {
                        inputMode = 1;
                        pendingName = new String(defaultNameChars, 0, indexOfSpace(defaultNameChars));
                        clearInputBuffer();
                        System.arraycopy(currentName.toCharArray(), 0, defaultNameChars, 0, currentName.length());
                        cursorPos = currentName.length();
                        if (cursorPos == 10) {
                            cursorPos = 9;
                        }
                    }
                    // -1 returns to the first field, saving the second into currentName. The
                    // cursor is capped at 14 when pendingName fills all 15 characters.
                    if (keyCode == -1 && !firstField) {
                        inputMode = 0;
                        currentName = new String(defaultNameChars, 0, indexOfSpace(defaultNameChars));
                        clearInputBuffer();
                        System.arraycopy(pendingName.toCharArray(), 0, defaultNameChars, 0, pendingName.length());
                        cursorPos = pendingName.length();
                        if (cursorPos == 15) {
                            cursorPos = 14;
                        }
                    }
                    // charOffset counts calls since the last letter key. After more than 20 with a
                    // letter still pending, that letter is committed and the cursor advances.
                    if (++charOffset > 20 && frame != -1000) {
                        advanceWaveIndex();
                        frame = -1000;
                        charOffset = 0;
                    }
                    if (keyCode != -1000) {
                        boolean secondField = inputMode == 1;
                        switch (keyCode) {
                            // '#' (35) types '_' only in the first field. In the second field it
                            // does nothing.
                            case 35:
                                if (!secondField) {
                                    appendChar('_', secondField);
                                    return;
                                }
                                break;
                            case 42:
                                editMode = !editMode;
                                return;
                            case 48:
                            case 49:
                                // Keys '0' and '1' insert their own digit. In the second field,
                                // keys 2 to 9 also insert digits instead of letters.
                                appendChar((char) (keyCode - 48 + 48), secondField);
                                return;
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57: {
                                int letterRow = keyCode - 50;
                                if (!secondField) {
                                    // repeated presses of the same key cycle through its letters
                                    if (keyCode == frame) {
                                        if (++charRow >= keypadLetters[letterRow].length) {
                                            charRow = 0;
                                        }
                                    } else {
                                        if (frame != -1000) {
                                            advanceWaveIndex();
                                        }
                                        charRow = 0;
                                    }
                                    char letter = keypadLetters[letterRow][charRow];
                                    // Letters are lowercase unless editMode has been toggled on
                                    // with the '*' key (42).
                                    if (letter >= 'A' && letter <= 'Z' && !editMode) {
                                        letter = (char) (letter - 65 + 97);
                                    }
                                    defaultNameChars[cursorPos] = letter;
                                    frame = keyCode;
                                    charOffset = 0;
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
                // before the pair is queued. The second name is sent only at difficultyLevel 2.
                if (inputMode != 1) {
                    if (inputMode == 0) {
                        pendingName = new String(defaultNameChars, 0, indexOfSpace(defaultNameChars));
                    }
                } else {
                    currentName = new String(defaultNameChars, 0, indexOfSpace(defaultNameChars));
                }
                if (currentName.length() < 1) {
                    currentName = "1";
                }
                canvas.previousScreen = canvas.screenState;
                GameCanvas.debugLogging = false;
                canvas.changeState(71);
                // gameMode 8 tells the state 71 back handler to go to the error screen.
                gameMode = 8;
                displayHost.queueStatsPair(pendingName, difficultyLevel != 2 ? null : currentName, instance);
                return;
            }
            case 79: {
                boolean confirmed = fire && canvas.heldKeyFrames == 1;
                if (back) {
                    switch (gameMode) {
                        case 1:
                        case 3:
                        case 4:
                            canvas.changeState(4);
                            break;
                        case 2:
                            canvas.fighterPlayer.popState();
                            canvas.changeState(4);
                            break;
                        case 5:
                            cursorY = 0;
                            showSpecialMenu(anchorX, anchorX2, 0);
                            break;
                        case 6:
                            if (canvas.nextState == 109) {
                                showLevelSummary();
                                break;
                            }
                            canvas.returnToMenu();
                            break;
                        case 7:
                            buildOptionMenuItems(canvas.fighterPlayer, difficultyLevel);
                            canvas.fighterPlayer.queueAction(2, 0, true);
                            canvas.rebuildState();
                            break;
                        default:
                            break;
                    }
                }
                // In gameMode 1, fire leaves like back does, but also pops the player state first.
                if (confirmed && gameMode == 1) {
                    canvas.fighterPlayer.popState();
                    canvas.changeState(4);
                    return;
                }
                break;
            }
            case 101:
                if (fire && canvas.heldKeyFrames == 1) {
                    // stateTimer steps 0, 1, 2 through the pages. Fire on page 2 saves, and fire
                    // on page 0 opens state 102 for the selection in currentLevel, adding that
                    // selection's intro text.
                    if (canvas.stateTimer == 2) {
                        saveState(false);
                        return;
                    }
                    if (canvas.stateTimer == 1) {
                        canvas.layoutLines(GameCanvas.textLines[361], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 2;
                        return;
                    }
                    lastSelection = currentLevel;
                    GameCanvas.setViewport(0, 2);
                    canvas.layoutLines(GameCanvas.textLines[273], GameCanvas.screenWidth - 4);
                    canvas.stateTimer = 0;
                    canvas.redrawPending = true;
                    canvas.changeState(102);
                    if (lastSelection == 1) {
                        canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
                        return;
                    }
                    if (lastSelection == 2) {
                        canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
                        return;
                    }
                    if (lastSelection == 3) {
                        canvas.layoutLines(GameCanvas.textLines[277], GameCanvas.screenWidth - 4);
                        return;
                    }
                    break;
                }
                if (back) {
                    GameCanvas.setViewport(0, 2);
                    if (canvas.stateTimer == 0) {
                        canvas.layoutLines(GameCanvas.textLines[274], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 1;
                        return;
                    }
                    if (canvas.stateTimer == 1) {
                        lastSelection = currentLevel;
                        GameCanvas.setViewport(0, 2);
                        canvas.layoutLines(GameCanvas.textLines[273], GameCanvas.screenWidth - 4);
                        canvas.stateTimer = 0;
                        canvas.redrawPending = true;
                        canvas.changeState(102);
                        if (lastSelection == 1) {
                            canvas.layoutLines(GameCanvas.textLines[270], GameCanvas.screenWidth - 4);
                            return;
                        }
                        if (lastSelection == 2) {
                            canvas.layoutLines(GameCanvas.textLines[281], GameCanvas.screenWidth - 4);
                            return;
                        }
                        if (lastSelection == 3) {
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
                    if (canContinue && canvas.gameMode == 8) {
                        canvas.gameMode = 0;
                        canvas.leaveState(false);
                        return;
                    }
                    break;
                }
                if (fire && canvas.heldKeyFrames == 1) {
                    // Selections 1 and 3 show one more page before acting. Selection 2 acts on the
                    // first press.
                    if (canvas.stateTimer == 0 && lastSelection != 2) {
                        if (lastSelection == 1) {
                            canvas.layoutLines(GameCanvas.textLines[271], GameCanvas.screenWidth - 4);
                        } else if (lastSelection == 3) {
                            canvas.layoutLines(GameCanvas.textLines[278], GameCanvas.centerX);
                        }
                        canvas.stateTimer = 1;
                        return;
                    }
                    saveState(true);
                    if (lastSelection == 1) {
                        // A set canContinue is consumed here, and the current game mode is left as
                        // is. Otherwise a fresh mode is set.
                        if (!canContinue) {
                            canvas.redrawPending = true;
                            GameCanvas.selectedTeam = GameScreen.difficulty;
                            canvas.gameMode = 5;
                        } else {
                            canContinue = false;
                        }
                        GameScreen.stopMusic();
                        canvas.switchTo(1);
                        return;
                    }
                    if (lastSelection == 3) {
                        if (!canContinue) {
                            canvas.gameMode = 3;
                            canvas.redrawPending = true;
                            cursorIndex = 0;
                        } else {
                            canContinue = false;
                        }
                        GameScreen.stopMusic();
                        canvas.switchTo(3);
                        return;
                    }
                    if (lastSelection == 2) {
                        // Selection 2 cycles gameMode 6, 7, 8 and back to 6. Any other mode starts
                        // at 6.
                        if (canvas.gameMode == 6) {
                            canvas.gameMode = 7;
                        } else if (canvas.gameMode == 7) {
                            canvas.gameMode = 8;
                        } else {
                            canvas.gameMode = 6;
                        }
                        GameScreen.stopMusic();
                        canvas.switchTo(4);
                        return;
                    }
                    break;
                }
                break;
            case 103:
                if (fire && canvas.heldKeyFrames == 1) {
                    boolean proceed = false;
                    if (canvas.gameMode == 6 || canvas.gameMode == 7) {
                        if (GameCanvas.selectedItem == 0) {
                            int textIndex = canvas.gameMode == 6 ? 282 : 283;
                            GameCanvas.setViewport(0, 2);
                            canvas.layoutLines(GameCanvas.textLines[textIndex], GameCanvas.centerY);
                            canvas.stateTimer = 0;
                            canvas.enterState(102, true, true);
                        } else {
                            proceed = true;
                        }
                    } else if (canvas.gameMode == 8) {
                        proceed = true;
                    }
                    if (proceed) {
                        if (canvas.redrawPending) {
                            // The first completion with achievementDone at 0 unlocks the
                            // achievement, sets cell flag 124 and adds 5000 to pendingTeam. It
                            // then shows the message screen instead of entering the scene.
                            if (GameCanvas.achievementDone == 0) {
                                unlockAchievement(67108864L);
                                canvas.fighterPlayer.setCellFlag(124, 0);
                                GameCanvas.setViewport(1, 2);
                                canvas.layoutLines(GameCanvas.textLines[254], GameCanvas.screenWidth - GameCanvas.margin);
                                canvas.showMessage(GameCanvas.textLines[255], GameCanvas.screenWidth - GameCanvas.margin, 1);
                                canvas.pendingTeam += 5000;
                                canvas.changeState(18);
                                return;
                            }
                            canvas.gameMode = 2;
                            enterScene(false);
                            break;
                        }
                        canvas.returnToMenu();
                        return;
                    }
                }
                break;
            case 104:
                if (fire && canvas.heldKeyFrames == 1) {
                    GameCanvas.debugLogging = false;
                    resetSelection();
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
                            ((MIDlet) canvas.midlet).platformRequest(canvas.catalogUrl);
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
                // This state hands both keys to runDeferredActions. Fire counts only on its first
                // frame.
                runDeferredActions(fire && canvas.heldKeyFrames == 1, back);
                return;
            default:
                break;
        }
    }

}
