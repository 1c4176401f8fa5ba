package com.ixtatec;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds shared menu, input and request state in static fields. The instance field is the callback
 * target passed to the request queue.
 */
public final class Engine {
    public static final int[] animOffsets;
    public static final int[] greenPalette;
    public static final int[] angleTable;
    public static final Random random;
    public static final int[][] palettes;
    public static final int halfFixed;
    public static final int[] iconPixels;
    public static final int[] cycleOffsets;
    private static boolean editMode;
    private static int stateCounter;
    public static char[] titleChars;
    public static String pendingName;
    public static char[] defaultNameChars;
    public static boolean extrasHidden;
    public static int lastLevel;
    public static int gameMode;
    public static int cursorIndex;
    public static String[] menuLabels;
    public static byte[] scratchBuffer;
    public static String currentPath;
    public static int deepestLevel;
    public static Engine instance;
    public static RequestQueue displayHost;
    public static GameCanvas canvas;
    public static byte currentResource = -1;
    public static boolean bgmOn;
    public static boolean cngMode;
    public static boolean autoPlay;
    public static int currentStep;
    public static int[] itemCosts;
    public static int currentLevel;
    public static boolean confirmLocked;
    public static int lastSelection;
    public static int bannerStart;
    public static int anchorX2;
    public static int anchorX;
    public static int anchorY;
    public static int requestMode;
    public static int difficultyLevel;
    public static int charOffset;
    public static int cursorPos;
    public static int charRow;
    public static int frame;

    /**
     * Returns the option unchanged when playerLevel allows it, otherwise -1000. Option 52 passes
     * at any non-negative level, and unknown options always fail.
     */
    public static int validateOption(final int option) {
        switch (option) {
        case 50:
        case 54:
            if (GameCanvas.instance.playerLevel >= 2)
                return option;
            return -1000;

        case 52:
            if (GameCanvas.instance.playerLevel >= 0)
                return option;
            return -1000;

        case 53:
            if (GameCanvas.instance.playerLevel >= 2)
                return option;
            return -1000;

        case 56:
            if (GameCanvas.instance.playerLevel >= 3)
                return option;
            return -1000;
        default:
            return -1000;
        }
    }

    public static void refreshSideIcons(final int action) {
        switch (action) {
        case 54:
        case 55:
            applyRenderer(GameCanvas.instance.fighterOpponent, 32, 9);
            break;
        case 56:
            applyRenderer(GameCanvas.instance.fighterOpponent, 28, 4);
            if (!GameScreen.isNewlineKey(canvas.fighterHuman.state)) {
                if (randomBelow(2) != 0)
                    break;
                fixedApply(GameCanvas.instance.fighterOpponent, 28, 2);
                break;
            }
            fixedApply(GameCanvas.instance.fighterOpponent, 28, 8);
            break;
        case 57:
            applyRenderer(GameCanvas.instance.fighterOpponent, 29, 4);
            if (randomBelow(2) != 0) {
                if (GameScreen.isNewlineKey(canvas.fighterHuman.state))
                    fixedApply(GameCanvas.instance.fighterOpponent, 28, 8);
                break;
            }
            fixedApply(GameCanvas.instance.fighterOpponent, 29, 2);
            break;
        }
    }

    public static void refreshPlayerIcons(final int action) {
        switch (action) {
        case 18:
            applyRenderer(canvas.fighterHuman, 10, 5);
            if (randomBelow(2) != 0)
                break;
            fixedApply(canvas.fighterHuman, 10, 2);
            break;
        case 19:
            applyRenderer(canvas.fighterHuman, 11, 5);
            if (randomBelow(2) != 0)
                break;
            fixedApply(canvas.fighterHuman, 11, 2);
            break;
        case 16:
        case 17:
            applyRenderer(canvas.fighterHuman, 14, 10);
            // The extra call happens only while the opponent's state is within 38..43 inclusive.
            if (canvas.fighterOpponent.state < 38 || canvas.fighterOpponent.state > 43)
                break;
            fixedApply(canvas.fighterHuman, 14, 8);
            break;
        case 9:
            applyRenderer(canvas.fighterHuman, 14, 6);
            break;
        default:
            return;
        }
    }

    public static void applySceneSetup(final int scene) {
        switch (scene) {
        case 3:
        case 4:
            GameScreen.loadMusic(1);
            GameScreen.playMusic(1);
            GameScreen.playMusic(21);
            canvas.changeState(105);
            canvas.stateTimer = 0;
            GameCanvas.viewX = 10;
            GameCanvas.viewY = 22;
            return;

        case 0:
            canvas.changeState(105);
            canvas.stateTimer = 0;
            GameCanvas.viewX = 10;
            GameCanvas.viewY = 22;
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

    public final void handleSoftKey(final int keyCode) {
        // Only key code -40 proceeds. Any other key shows the error screen.
        if (keyCode != -40) {
            showErrorScreen();
            return;
        }
        canvas.fighterPlayer.pushState(14, 0, true);
        canvas.changeState(73);
        autoPlay = true;
    }

    public final void showNameEntry(final String name) {
        pendingName = name;
        resetSelection();
        autoPlay = true;
        GameCanvas.instance.fighterPlayer.pushState(15, 0, true);
        GameCanvas.instance.changeState(74);
    }

    public final void showMessageDialog(final String name, final String message) {
        pendingName = name;
        resetSelection();
        autoPlay = false;
        StringBuffer text = new StringBuffer();
        // The doubled backslashes put a literal backslash and letter into the text rather than
        // Java escapes, and layoutText receives those characters as-is.
        text.append("\\s\\n\\n");
        text.append(message);
        text.append("\\n");
        GameCanvas.layoutText(text.toString().toCharArray(), GameCanvas.centerX);
        titleChars = GameCanvas.textLines[359];
        canvas.changeState(79);
        gameMode = 7;
    }

    private static void drawHeaderPanel(final Graphics gp, final int titleIndex) {
        GameCanvas.fillScreen(gp, 10539263);
        canvas.drawTitleLabel(gp, 16, 15);

        GameCanvas.setLayoutMode(0, 8);
        GameCanvas.drawLabel(gp, GameCanvas.textLines[334], GameCanvas.leftX, 16, 17);

        final int rowY = GameCanvas.rowY;
        canvas.drawPanelLabel(gp, rowY, 0, 17);
        GameCanvas.drawFooter(gp);
        GameCanvas.drawTitleBar(gp, 1, titleIndex);
    }

    public static void drawStateIcon(final Graphics gp) {
        int textStartIndex = 291;
        GameCanvas.setLayoutMode(2, 2);
        // A stateTimer of 0 draws nothing. Values above 2 fall back to entry 291.
        if (canvas.stateTimer == 1) {
            if (GameCanvas.roundTimer <= 0) {
                textStartIndex = 290;
            }
        } else if (canvas.stateTimer == 2) {
            if (GameCanvas.hintCount != 0) {
                textStartIndex = 288;
            } else {
                textStartIndex = 289;
            }
        }
        if (canvas.stateTimer > 0) {
            GameCanvas.drawLabel(gp, GameCanvas.textLines[textStartIndex], GameCanvas.leftX, 37, 17);
        }
    }

    public static void drawPlayerStatus(final Graphics gp) {
        GameCanvas.setLayoutMode(2, 2);
        final int leftX = GameCanvas.leftX;
        if (GameCanvas.instance.stateTimer == 1) {
            GameCanvas.drawLabel(gp, GameCanvas.textLines[294], leftX, 37, 17);
            final int charY = 37 + GameCanvas.charHeight;
            // 49 is the character '1', so roundIndex 0 shows "1". Only roundIndex 0..8 gives a
            // single digit.
            GameCanvas.drawChar(gp, (char) (49 + GameCanvas.roundIndex), leftX, charY, 17);
            return;
        }
        if (GameCanvas.instance.stateTimer > 1) {
            int textStartIndex = 292;
            if (GameCanvas.instance.stateTimer == 2) {
                textStartIndex = 293;
            }
            GameCanvas.drawLabel(gp, GameCanvas.textLines[textStartIndex], leftX, 37, 17);
        }
    }

    public static void unlockAchievement(final int achievement) {
        // Achievement numbers are 1-based, so achievement 1 sets bit 0. Java masks long shift
        // counts to six bits, so 65 sets bit 0 again.
        GameCanvas.bitFlags |= 1L << (achievement - 1);
        GameCanvas.setLayoutMode(1, 2);
        // Each flag owns three consecutive text entries starting at 175. For example,
        // lowestFlagBit() of 2 uses 182 and 183. The text follows lowestFlagBit() over all of
        // bitFlags, not the achievement argument directly.
        canvas.layoutLines(GameCanvas.textLines[175 + (GameCanvas.lowestFlagBit() * 3 + 1)], GameCanvas.screenWidth - GameCanvas.originX);
        canvas.addMenuItem(GameCanvas.textLines[175 + (GameCanvas.lowestFlagBit() * 3 + 2)], GameCanvas.screenWidth - GameCanvas.originX, 1);
        canvas.changeState(18);
    }

    private static void showErrorScreen() {
        GameCanvas.setLayoutMode(0, 8);

        canvas.layoutLines(GameCanvas.textLines[353], GameCanvas.centerX);
        canvas.changeState(72);
        autoPlay = true;
    }

    public final void showTextPrompt(final String message, final int status) {
        GameCanvas.setLayoutMode(0, 2);
        // Status 0 always ends on the error screen. A null message shows a default text with
        // dialogType 3.
        if (status == 0) {
            showErrorScreen();
            autoPlay = true;
        } else {
            if (message == null) {
                canvas.layoutLines(GameCanvas.textLines[360], GameCanvas.centerX);
                canvas.dialogType = 3;
                autoPlay = true;
            } else {
                canvas.layoutLines(message.toCharArray(), GameCanvas.centerX);
                canvas.dialogType = 77;
            }
            canvas.changeState(76);
        }
    }

    private static void showLevelSummary() {
        // Level 99 gets its own text and state 22 instead of the per-selection summary.
        if (currentLevel == 99) {
            canvas.stateTimer = 0;
            GameCanvas.setLayoutMode(0, 2);

            canvas.layoutLines(GameCanvas.textLines[173], GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3));
            canvas.changeState(22);
        }
        else {
            canvas.stateTimer = 0;
            GameCanvas.setLayoutMode(0, 2);

            // A lastSelection of 1 also resets scoreCounter. Values other than 1, 2 or 3 skip the
            // summary and go straight to the select scene.
            if (lastSelection == 1) {
                canvas.layoutLines(GameCanvas.textLines[268], GameCanvas.centerX);
                GameCanvas.scoreCounter = 0;
            }
            else if (lastSelection == 3) {
                canvas.layoutLines(GameCanvas.textLines[275], GameCanvas.centerX);
            }
            else if (lastSelection == 2) {
                canvas.layoutLines(GameCanvas.textLines[280], GameCanvas.centerX);
            }
            else {
                enterSelectScene(false);
                return;
            }

            canvas.changeState(101);
        }
    }

    private static void showSpecialMenu(final int labelIndex, final int requestId, final int pathRequestId) {
        anchorX = requestId;
        anchorX2 = labelIndex;
        anchorY = pathRequestId;
        GameCanvas.setLayoutMode(0, 8);

        canvas.layoutLines(GameCanvas.textLines[328], GameCanvas.centerX);
        titleChars = GameCanvas.textLines[336];

        // The arguments stored above are what enterScene reads. In the direct path enterScene sets
        // resultShown to true when anchorY is non-zero, and the next line clears it again, so the
        // order matters.
        if (!GameCanvas.resultShown) {
            canvas.changeState(108);
        } else {
            enterScene(true, false);
            GameCanvas.resultShown = false;
        }
    }

    private static void prepareInputScreen(final boolean clearInput) {
        if (clearInput) {
            clearInputBuffer();
        }

        canvas.addMenuItem(GameCanvas.textLines[312], GameCanvas.centerX, 0);
        canvas.addMenuItem(GameCanvas.textLines[311], GameCanvas.centerX, 1);
        canvas.addMenuItem(GameCanvas.textLines[313], GameCanvas.rightX, 2);
        GameCanvas.instance.switchScreen(77, true, true);
        GameCanvas.debugLogging = true;
    }

    /**
     * Negating Integer.MIN_VALUE overflows, so that value comes back unchanged and negative.
     */
    public static final int absInt(final int value) {
        return (value < 0) ? (-value) : value;
    }

    // Parabolic sine approximation in 8-bit fixed point; input is in degrees.
    public static final int sinFixed(final int degrees) {
        // Wraps the angle into -180..179 before scaling. For example, 270 becomes (450 % 360) -
        // 180 = -90. Java's % keeps the sign of a negative dividend, so that range only holds for
        // inputs of -180 and above.
        final int angle = fixedMultiply((((degrees + 180) % 360) - 180) << 8, 447);

        int magnitude = fixedDivide(angle, 25600);

        // The magnitude is forced non-negative so the second term keeps the sign of angle, which
        // makes the curve odd-symmetric around zero.
        if (magnitude < 0) {
            magnitude = -magnitude;
        }

        // The >> 8 applies to the whole sum, because + binds tighter than >>.
        return fixedMultiply(326, angle) + fixedMultiply(fixedMultiply(-104, angle), magnitude) >> 8;
    }

    /**
     * charOffset must stay within the 15-character buffer. A space marks an empty slot.
     */
    private static void appendChar(final char ch, final boolean overwrite) {
        // When the slot is occupied and overwrite is false, the cursor moves on first, so the
        // character lands in the following slot.
        if (defaultNameChars[charOffset] != ' ') {
            if (!overwrite) {
                advanceWaveIndex();
            }
        }

        defaultNameChars[charOffset] = ch;

        advanceWaveIndex();
        cursorPos = 0;
        frame = -1000;
    }

    private static void clearInputBuffer() {
        frame = -1000;

        charRow = 0;
        charOffset = 0;

        confirmLocked = true;
        cursorPos = 0;

        // The buffer is allocated once and reused. Later calls only refill it with spaces, which
        // appendChar treats as empty.
        if (defaultNameChars == null) {
            defaultNameChars = new char[15];
        }

        for (int i = 0; i < 15; ++i) {
            defaultNameChars[i] = ' ';
        }
    }

    public static void showSoftKeyLabel(final int keyType) {
        char label;

        if (keyType == 3) {
            // Key type 3 picks its character by cursorIndex. Unlisted types fall back to
            // selectedTeam, and both must index keyChars.
            label = canvas.keyChars[cursorIndex];
        } else if (keyType == 6) {
            label = 'x';
        } else if (keyType == 7) {
            label = 'y';
        } else if (keyType == 8) {
            label = 'z';
        } else {
            label = canvas.keyChars[GameCanvas.selectedTeam];
        }

        // Builds a one-character resource path such as "/x".
        final StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(label);
        canvas.fighterOpponent.loadHeader(path.toString());
    }

    /**
     * moveDelay counts down on every call, including calls where scrollOffset still blocks the
     * reset branch.
     */
    public static int tickSequence(final boolean allowReset, final boolean setTicks) {
        int command;

        if (--GameCanvas.instance.moveDelay <= 0 && GameCanvas.instance.fighterOpponent.scrollOffset <= 0) {
            // Levels 0, 2 and 3 reset board 0 and level 1 resets board 1, each with its own next
            // delay. Other levels, or allowReset false, yield command 0 and retry after one tick.
            if (GameCanvas.instance.playerLevel == 0 && allowReset) {
                command = -1;
                GameCanvas.instance.moveDelay = 1;
                GameCanvas.instance.fighterOpponent.resetBoard(0);
            } else if (GameCanvas.instance.playerLevel == 1 && allowReset) {
                GameCanvas.instance.moveDelay = 3;
                GameCanvas.instance.stepFlag = false;
                GameCanvas.instance.fighterOpponent.resetBoard(1);
                command = -1;
            } else if (GameCanvas.instance.playerLevel != 2 && GameCanvas.instance.playerLevel != 3 || !allowReset) {
                command = 0;
                GameCanvas.instance.moveDelay = 1;
            } else {
                command = -1;
                GameCanvas.instance.moveDelay = 2;
                GameCanvas.instance.fighterOpponent.resetBoard(0);
            }
        } else {
            command = -1;
        }

        // Command -1 covers both a fresh reset and a call that is still waiting. Either way the
        // opponent's nextCommand() is returned.
        if (command == -1) {
            if (setTicks) {
                GameCanvas.instance.fighterOpponent.remainingTicks = 10;
            }
            return GameCanvas.instance.fighterOpponent.nextCommand();
        }

        return command;
    }

    /**
     * Returns true only when saveProgress ran. Demo mode never records anything.
     */
    public static boolean addFlagBits(final long flags) {
        if (GameCanvas.demoMode) {
            return false;
        }

        final long previousFlags = GameCanvas.unlockFlags;
        GameCanvas.unlockFlags |= flags;

        // A call that adds no new bits still saves, but only for the listed flags. Any other
        // repeat returns false without saving.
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
        // bitFlags receives the bits only after the saveProgress call.
        GameCanvas.bitFlags |= flags;
        return true;
    }

    public static boolean beginGame() {
        // Every call replaces both the queue and the Engine instance used as its callback target.
        displayHost = new RequestQueue(canvas.midletInstance, GameScreen.getModeLabel(currentResource));
        instance = new Engine();

        // pendingName must be non-null. An empty name first fetches a nickname through the queue
        // and remembers currentState as the return state.
        if (pendingName.length() == 0) {
            canvas.returnState = canvas.currentState;
            canvas.stateTimer = 1;
            gameMode = 8;
            canvas.switchScreen(71, true, true);
            displayHost.queueNicknameFetch(instance);
            return true;
        }
        autoPlay = true;
        canvas.fighterPlayer.pushState(15, 0, true);
        canvas.switchScreen(74, true, true);
        return true;
    }

    private static void enterScene(final boolean sendRequest, final boolean finish) {
        if (0 == 0) {
            if (sendRequest) {
                // The label is read before the branch even when anchorY is used, so anchorX2 must
                // index menuLabels in both cases.
                final String label = menuLabels[anchorX2];

                // A non-zero anchorY takes precedence and sends currentPath with gameMode 5.
                // Otherwise anchorX is sent with the label and gameMode 6.
                if (anchorY != 0) {
                    GameCanvas.resultShown = true;
                    gameMode = 5;
                    displayHost.queueRequest(anchorY, currentPath, null, instance);
                } else {
                    gameMode = 6;
                    displayHost.queueRequest(anchorX, label, null, instance);
                }

                if (requestMode == 0) {
                    canvas.changeState(71);
                } else {
                    canvas.showResults();
                }
            }

            if (finish) {
                commitSelection();

                if (canvas.dialogType == 109) {
                    showLevelSummary();
                } else {
                    canvas.returnToMenu();
                }
            }
        }
    }

    public static void enterSelectScene(final boolean keepScene) {
        GameScreen.unloadImages();
        GameScreen.unloadLevelImages();

        if (!keepScene) {
            GameCanvas.instance.fighterPlayer.pushState(9, 0, true);
        }

        canvas.setOverlay(11, !keepScene);
        canvas.busy = false;

        // selectedTeam and currentLevel both follow currentStep.
        GameCanvas.selectedTeam = currentStep;

        currentLevel = tierForLevel(currentStep);
        if (GameScreen.images[71] == null) {
            GameScreen.clearImage(71);
        }

        // Music 0 restarts only when the scene is rebuilt, while sound 18 plays in both cases.
        if (!keepScene) {
            GameScreen.loadMusic(0);
            GameScreen.playMusic(0);
        }

        GameScreen.playMusic(18);
    }

    public static void setupSlotMenu(final GameScreen gs) {
        for (int slot = 0; slot < 18; ++slot) {
            final int flag;
            final int tile;

            // A slot is open when it is below deepestLevel, or is slot 0, or when deepestLevel
            // equals the last keyChars index, which opens every slot.
            if (slot < deepestLevel || slot == 0 || canvas.keyChars.length - 1 == deepestLevel) {
                // Slot tiles step by five. For example, slot 2 gets tile 77, matching the
                // demo-mode tiles 67, 72 and 77.
                tile = 67 + slot * 5;
                flag = 0;
                gs.setCellFlag(16 + slot, flag);
            } else {
                tile = 363;
                flag = 1;
                gs.setCellFlag(16 + slot, flag);
            }

            gs.setCellTile(16 + slot, tile);
        }
    }

    public static void setupIconFlags(final GameScreen gs) {
        gs.setCellFlag(12, 1);
        gs.setCellFlag(10, 1);
        gs.setCellFlag(11, 1);

        // Loops start at 1, so cells 52 and 57 keep their flag. This mirrors the i != 0 ? 1 : 0
        // rule in buildMainMenuItems.
        for (int i = 1; i < 5; ++i) {
            gs.setCellFlag(52 + i, 1);
        }

        for (int i = 1; i < 5; ++i) {
            gs.setCellFlag(57 + i, 1);
        }
    }

    public static final void buildMainMenuItems(final GameScreen p) {
        final int demoFlag = GameCanvas.demoMode ? 1 : 0;

        p.setCellRect(128, 364, 21, 36, demoFlag);
        p.tryMoveWithCost(129, 42, -1, 35);
        p.tryMove(130, 43, -2);

        p.tryMoveWithCost(125, 0, 0, -1);
        p.tryMove(0, 0, -2);
        p.tryMoveWithCost(1, -2, -1, 0);
        p.tryMoveWithCost(2, -3, -1, 0);
        p.tryMoveWithCost(3, -4, -1, 0);
        p.tryMoveWithCost(4, -5, -1, 0);
        p.tryMoveWithCost(5, -6, -1, 0);
        p.tryMoveWithCost(6, 16, -1, 1);
        p.tryMoveWithCost(7, 17, -1, 1);

        p.tryMoveWithCost(48, 42, -1, 14);
        p.tryMove(49, 43, -2);

        // Outside demo mode all 18 slots start with tile 363 and flag 1. setupSlotMenu assigns the
        // real tiles afterwards.
        if (!GameCanvas.demoMode) {
            for (int i = 0; i < 18; ++i) {
                p.setCellRect(16 + i, 363, -1, 3, 1);
            }
        } else {
            p.tryMoveWithCost(16, 67, -1, 3);
            p.tryMoveWithCost(17, 72, -1, 3);
            p.tryMoveWithCost(18, 77, -1, 3);
        }

        p.tryMoveWithCost(36, 14, -1, 4);
        p.tryMoveWithCost(37, 8, 6, 15);
        p.tryMoveWithCost(38, 33, 7, -1);
        p.tryMoveWithCost(39, 16, -1, 5);
        p.tryMoveWithCost(40, 17, -1, 5);
        p.tryMoveWithCost(50, 44, -1, 6);
        p.tryMoveWithCost(51, 45, -2, -1);
        p.tryMoveWithCost(63, 44, -1, 17);
        p.tryMoveWithCost(64, 45, -1, 17);

        if (!GameCanvas.demoMode) {
            p.tryMoveWithCost(41, 35, -1, 8);
            p.tryMoveWithCost(42, 36, -1, 9);
            p.tryMoveWithCost(43, 38, -1, 10);

            p.tryMoveWithCost(44, 39, 10, 11);
            p.tryMoveWithCost(45, 40, 11, 12);

            p.tryMoveWithCost(47, 33, -1, 13);

            for (int i = 0; i < 5; ++i) {
                p.setCellRect(52 + i, 53 + i, -1, 19, i != 0 ? 1 : 0);
            }

            for (int i = 0; i < 5; ++i) {
                p.setCellRect(57 + i, 58 + i, -1, -1, i != 0 ? 1 : 0);
            }

            if (difficultyLevel == 2) {
                p.tryMoveWithCost(67, 309, -1, 21);
            } else {
                p.tryMoveWithCost(67, 308, -1, 21);
            }
            p.tryMoveWithCost(69, -99, -1, 23);
            p.tryMoveWithCost(68, 314, -1, 22);

            p.setCellFrame(14, 315);
            p.insertCell(67);
            p.insertCell(68);
            p.setCellFrame(15, 316);
            p.insertCell(69);
            p.insertCell(68);
        }

        p.setCellFrame(0, -1);
        p.insertCell(1);
        p.insertCell(2);
        p.insertCell(3);
        p.insertCell(4);
        p.insertCell(5);
        p.setCellFrame(1, 8);
        p.insertCell(6);
        p.insertCell(7);
        p.setCellFrame(4, 11);
        p.insertCell(48);
        p.insertCell(49);
        p.setCellFrame(21, 364);
        p.insertCell(129);
        p.insertCell(130);
        p.setCellFrame(3, 10);
        if (GameCanvas.demoMode) {
            p.insertCell(16);
            p.insertCell(17);
            p.insertCell(18);
        } else {
            for (int i = 0; i < 18; ++i) {
                p.insertCell(16 + i);
            }
        }
        p.setCellFrame(5, 12);
        p.insertCell(36);
        p.insertCell(37);
        p.insertCell(38);
        p.setCellFrame(6, 8);
        p.insertCell(39);
        p.insertCell(40);
        p.setCellFrame(12, 13);
        p.insertCell(63);
        p.insertCell(64);
        if (!GameCanvas.demoMode) {
            p.setCellFrame(8, 34);
            p.insertCell(41);
            p.insertCell(42);
            p.setCellFrame(9, 37);
            p.insertCell(43);
            p.insertCell(44);
            p.insertCell(45);
            p.insertCell(47);
            p.setCellFrame(10, 39);
            for (int i = 0; i < 5; ++i) {
                p.insertCell(52 + i);
            }
            p.setCellFrame(11, 40);
            for (int i = 0; i < 5; ++i) {
                p.insertCell(57 + i);
            }
        }
        p.setCellFrame(7, 300);
        p.insertCell(50);
        p.insertCell(51);
        p.setCellFrame(13, 25);
        p.insertCell(37);
        if (!cngMode) {
            p.insertCell(125);
        }
        p.insertCell(128);
    }

    public static final void buildOptionMenuItems(final GameScreen p, int mode) {

        int levelItem = -1;
        final int demoFlag = GameCanvas.demoMode ? 1 : 0;

        // Demo mode forces mode 0, which adds no level list and no mode-specific cells.
        if (GameCanvas.demoMode) {
            mode = 0;
        }

        p.tryMoveWithCost(8, 18, 3, 2);
        p.setCellRect(11, 23, 3, 20, 1);
        p.setCellRect(9, 19, 8, 7, demoFlag);

        p.tryMoveWithCost(62, 20, -1, 16);
        p.setCellRect(10, 21, -1, 18, 1);
        {
            p.setCellRect(12, 22, -1, 34, 1);
        }
        p.tryMoveWithCost(13, 25, 13, -1);

        p.tryMove(14, 32, 19);

        {
            p.tryMoveWithCost(65, 29, -1, 24);

            p.tryMoveWithCost(66, 28, -1, 25);
        }
        p.tryMove(15, 30, 4);

        p.tryMoveWithCost(86, 31, -1, 32);

        if (!extrasHidden && !GameCanvas.demoMode) {
            p.tryMoveWithCost(131, 24, -1, 37);
        }

        // Mode 2 lists ten levels with banners 373..382. Mode 1 lists five with banners 320..324.
        if (mode == 2) {
            lastLevel = 10;
            bannerStart = 373;
            p.tryMove(71, 333, 17);
            p.tryMove(72, 327, 20);
            p.tryMoveWithCost(73, 329, -1, 28);
            p.tryMoveWithCost(74, 331, 18, 38);
            p.tryMoveWithCost(75, 330, -1, 29);
            p.tryMoveWithCost(126, 21, -1, 27);
            levelItem = 71;
            p.tryMoveWithCost(127, 19, -1, 26);
        }
        else if (mode == 1) {
            levelItem = 70;
            lastLevel = 5;
            bannerStart = 320;
            p.tryMove(70, 332, 16);
            p.tryMove(72, 327, 20);
            p.tryMoveWithCost(74, 331, 18, -1);
            p.tryMoveWithCost(126, 21, -1, 27);
            p.tryMoveWithCost(127, 19, -1, 26);
        }

        p.setCellFrame(2, 9);

        p.insertCell(8);
        p.insertCell(9);
        {
            p.insertCell(62);
        }
        p.insertCell(11);
        p.insertCell(12);
        p.insertCell(10);

        if (canvas.catalogUrl != null) {
            p.insertCell(86);
        }

        if (!extrasHidden && !GameCanvas.demoMode) {
            p.insertCell(131);
        }

        // levelItem stays -1 for mode 0, which leaves out both the level entry and the level cells
        // 76 onward.
        if (levelItem != -1) {
            p.insertCell(levelItem);
        }

        p.insertCell(13);
        p.insertCell(14);

        p.insertCell(65);
        p.insertCell(66);
        p.insertCell(15);

        if (levelItem != -1) {
            for (int i = 0; i < lastLevel; i++) {
                p.tryMoveWithCost(76 + i, bannerStart + i, -1, 30);
            }

            p.setCellFrame(18, 331);

            // listed in reverse order
            for (int i = 0; i < lastLevel; i++) {
                // With lastLevel 10 this inserts cell 85 first and cell 76 last.
                p.insertCell(76 + (lastLevel - i) - 1);
            }

            p.setCellFrame(20, 327);
            p.insertCell(127);
            p.insertCell(126);
        }

        if (mode == 2) {
            p.setCellFrame(17, 333);
            p.insertCell(72);
            p.insertCell(73);
            p.insertCell(74);
            p.insertCell(75);
        } else if (mode == 1) {
            p.setCellFrame(16, 332);
            p.insertCell(72);
            p.insertCell(74);
        }
    }

}
