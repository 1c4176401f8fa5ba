package com.ixtatec;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Engine {
    public static final int[] angleTable;
    // Vertical bob of the marker drawn in drawHud.
    private static boolean bobDown;
    private static int bobOffset;
    private static int bobPeriod;

    // Rotation angle (degrees) of the marker drawn in drawHud and the countdown to its next step.
    private static int cursorY;
    private static int hoverId;
    public static final Random random;
    /**
     * drawHud reads palettes[2][1] and palettes[2][2], so that row needs at least three entries.
     */
    public static final int[][] palettes;

    private static boolean initialized;
    public static boolean leftBarsOn;
    public static boolean rightBarsOn;
    public static boolean frameDirty;
    public static int bobTimer;
    public static boolean barDirty;
    public static int barTarget;
    public static GameCanvas canvas;
    public static boolean effectsOn;
    public static boolean bgmOn;

    public static int fadeFrames;
    public static int difficultyLevel;
    public static int charOffset;
    public static int inputMode;

    /**
     * Draws the portraits, the four bars, the timer, the round markers and the gauge. Ex needs at
     * least two entries, with index 0 on the left and 1 on the right, and canvas must be set. Each
     * bar repaints only when barDirty or its own flag is set; the timer is drawn on every call.
     */
    public static final void drawGauges(Graphics g, GameScreen[] Ex) {
        // Percent of budget left, then scaled to the 52-pixel upper bar. maxEnergy must not be 0.
        // A budget of 30 out of 120 gives 25 percent and a 13-pixel bar.
        int oldBudgetFrac = Ex[0].budget * 100 / Ex[0].maxEnergy;
        // Scaled by 55/100 below for the lower bar. Energy 100 gives 55 pixels and energy 40 gives
        // 22.
        int oldEnergyWidth = Ex[0].energy * 55;
        int newBudgetFrac = Ex[1].budget * 100 / Ex[1].maxEnergy;
        int newEnergyWidth = Ex[1].energy * 55;

        int leftScoreBarWidth = (oldBudgetFrac * 52) / 100;
        int leftSideWidth = oldEnergyWidth / 100;
        int rightScoreBarWidth = (newBudgetFrac * 52) / 100;
        int rightSideWidth = newEnergyWidth / 100;

        // Keep a visible sliver while any budget is left.
        if (leftScoreBarWidth == 0 && oldBudgetFrac > 0) {
            leftScoreBarWidth = 1;
        }
        if (rightScoreBarWidth == 0 && newBudgetFrac > 0) {
            rightScoreBarWidth = 1;
        }

        // Portraits and white bar outlines.
        if ((barDirty)
                && GameScreen.images[66] != null) {
            g.setClip(0, 0, 26, 36);
            g.drawImage(GameScreen.images[66], 0, 0, 0);
            // The portrait image is a strip of 26-pixel cells. Shifting it left by this offset
            // shows cell index+1 inside the right clip; index 2 shifts it by 78.
            int iconOffset = 26 * (GameCanvas.countCharacterIndex() + 1);
            g.setClip(GameCanvas.screenWidth - 26, 0, 26, 36);
            g.drawImage(GameScreen.images[66],
                    GameCanvas.screenWidth - 26 - iconOffset, 0, 0);

            // The bars leave a 24-pixel gap around the screen centre. On a 176-pixel screen the
            // left bar ends at 76, the right one starts at 100, and leftEnd is 20.
            int leftEdge = GameCanvas.screenWidth >> 1;
            int rightEdge = leftEdge + 12;
            leftEdge -= 12;
            int leftEnd = leftEdge - 56;

            g.setColor(16777215);
            GameCanvas.prepareGraphics(g);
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
        if (barDirty || leftBarsOn) {
            center = (GameCanvas.screenWidth >> 1) - 12;
            x = center - 54 + 2;
            g.setClip(x, 17, 53, 8);
            g.setColor(0);

            y = 0;

            // Clear rows 24 up to 18 to black with the same slant before the bands go on, so a bar
            // that shrank leaves nothing behind.
            for (xOff = x; y < 7; ++y) {
                if (y > 0 && y % 2 == 0) {
                    ++xOff;
                }

                g.drawLine(xOff, 24 - y, center, 24 - y);
            }

            // Bands are painted inner first. Each starts 75, 43, 17 or 0 percent of the width in
            // from the outer end, and its middle rows stop about where the band before it began,
            // so the bands meet end to end up to rounding. Rows 0 and 6 run longer and paint over
            // the inner band there. With the full width of 52 the starts are centre-13, -30, -44
            // and -52.
            for (dir = 0; dir < 4; ++dir) {
                y = center - leftScoreBarWidth;
                colorCode = 13179463;
                switch (dir) {
                case 0:
                    y += 75 * leftScoreBarWidth / 100;
                    colorCode = 16747945;
                    break;
                case 1:
                    y += 43 * leftScoreBarWidth / 100;
                    colorCode = 16732282;
                    break;
                case 2:
                    y += 17 * leftScoreBarWidth / 100;
                    colorCode = 16721758;
                }

                g.setColor(colorCode);
                if (y <= center) {
                    row = 0;

                    // On rows 2, 4 and 6 the start moves one pixel towards the centre, giving the
                    // bar its slanted outer end. Once the start passes the centre the band draws
                    // no more rows.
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
                            // Band 0 always draws 25 pixels. The clip, whose last column is the
                            // centre, trims it.
                            distFromCtr = 25;
                            break;
                        case 1:
                            if (row != 0 && row != 6) {
                                distFromCtr = 32 * leftScoreBarWidth / 100;
                            } else {
                                distFromCtr = 57 * leftScoreBarWidth / 100;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 6) {
                                distFromCtr = 26 * leftScoreBarWidth / 100;
                            } else {
                                distFromCtr = 58 * leftScoreBarWidth / 100;
                            }
                            break;
                        case 3:
                            if (row != 0 && row != 6) {
                                distFromCtr = 17 * leftScoreBarWidth / 100;
                            } else {
                                distFromCtr = 43 * leftScoreBarWidth / 100;
                            }
                        }

                        g.drawLine(y, 24 - row, y + distFromCtr, 24 - row);
                        ++row;
                    }
                }
            }
        }

        // Upper right bar, mirrored.
        if (barDirty || rightBarsOn) {
            y = GameCanvas.screenWidth >> 1;
            x = y + 12;
            g.setClip(x, 17, 53, 8);
            xOff = x + 54 - 2;
            g.setColor(0);

            for (dir = 0; dir < 7; ++dir) {
                if (dir > 0 && dir % 2 == 0) {
                    --xOff;
                }

                // The line runs on to 12 pixels left of the centre. The clip starting at x trims
                // it to the bar.
                g.drawLine(xOff, 24 - dir, y - 12, 24 - dir);
            }

            for (dir = 0; dir < 4; ++dir) {
                // colorCode holds the band's start x here, not a colour. The band runs leftwards
                // from it by the negative lineLen.
                colorCode = x + rightScoreBarWidth;
                barColor = 13179463;
                switch (dir) {
                case 0:
                    colorCode -= 75 * rightScoreBarWidth / 100;
                    barColor = 16747945;
                    g.setColor(barColor);
                    break;
                case 1:
                    colorCode -= 43 * rightScoreBarWidth / 100;
                    barColor = 16732282;
                    g.setColor(barColor);
                    break;
                case 2:
                    colorCode -= 17 * rightScoreBarWidth / 100;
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
                                lineLen = -(32 * rightScoreBarWidth / 100);
                            } else {
                                lineLen = -(57 * rightScoreBarWidth / 100);
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 6) {
                                lineLen = -(26 * rightScoreBarWidth / 100);
                            } else {
                                lineLen = -(58 * rightScoreBarWidth / 100);
                            }
                            break;
                        case 3:
                            if (row != 0 && row != 6) {
                                lineLen = -(17 * rightScoreBarWidth / 100);
                            } else {
                                lineLen = -(43 * rightScoreBarWidth / 100);
                            }
                        }

                        g.drawLine(colorCode, 24 - row, colorCode + lineLen,
                                24 - row);
                    }
                }
            }
        }

        // Lower left bar.
        if (barDirty || effectsOn) {
            center = (GameCanvas.screenWidth >> 1) - 12;
            x = center - 56;
            // The lower bars are 56 wide and four rows high (rows 29 up to 26), and they shift one
            // pixel inwards on odd rows.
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
                y = center - leftSideWidth;
                colorCode = 15631909;
                switch (dir) {
                case 0:
                    colorCode = 16775320;
                    y += 81 * leftSideWidth / 100;
                    break;
                case 1:
                    colorCode = 16770360;
                    y += 50 * leftSideWidth / 100;
                    break;
                case 2:
                    y += 25 * leftSideWidth / 100;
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
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    // Row 1 moves one pixel outwards at both ends, following the
                                    // slant.
                                    endX = y + 31 * leftSideWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 31 * leftSideWidth / 100;
                                }
                            } else {
                                endX = y + 50 * leftSideWidth / 100 + 1;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y + 25 * leftSideWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 25 * leftSideWidth / 100;
                                }
                            } else {
                                endX = y + 56 * leftSideWidth / 100;
                            }
                            break;
                        default:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y + 25 * leftSideWidth / 100 - 1;
                                    startX = y - 1;
                                } else {
                                    endX = y + 25 * leftSideWidth / 100;
                                }
                            } else {
                                endX = y + 50 * leftSideWidth / 100;
                            }
                        }

                        g.drawLine(startX, 29 - row, endX, 29 - row);
                    }
                }
            }
        }

        // Lower right bar, mirrored.
        if (barDirty || bgmOn) {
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
                y = x + rightSideWidth;
                colorCode = 15631909;
                switch (dir) {
                case 0:
                    y -= 81 * rightSideWidth / 100;
                    colorCode = 16775320;
                    break;
                case 1:
                    y -= 50 * rightSideWidth / 100;
                    colorCode = 16770360;
                    break;
                case 2:
                    colorCode = 16297275;
                    y -= 25 * rightSideWidth / 100;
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
                                    endX = y - 31 * rightSideWidth / 100 + 1;
                                    startX = y + 1;
                                } else {
                                    endX = y - 31 * rightSideWidth / 100;
                                }
                            } else {
                                endX = y - 50 * rightSideWidth / 100 - 1;
                            }
                            break;
                        case 2:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    startX = y + 1;
                                    endX = y - 25 * rightSideWidth / 100 + 1;
                                } else {
                                    endX = y - 25 * rightSideWidth / 100;
                                }
                            } else {
                                endX = y - 56 * rightSideWidth / 100;
                            }
                            break;
                        default:
                            if (row != 0 && row != 3) {
                                if (row == 1) {
                                    endX = y - 25 * rightSideWidth / 100 + 1;
                                    startX = y + 1;
                                } else {
                                    endX = y - 25 * rightSideWidth / 100;
                                }
                            } else {
                                endX = y - 50 * rightSideWidth / 100;
                            }
                        }

                        g.drawLine(startX, 29 - row, endX, 29 - row);
                    }
                }
            }
        }

        y = GameCanvas.screenWidth >> 1;
        int frameWidth = GameCanvas.spriteFrames[36][2];
        x = y - (frameWidth >> 1);
        xOff = 4;
        // spriteFrames entries are used as source x, source y, width and height. The clip takes
        // the frame's size and the image is offset so only that frame shows.
        g.setClip(x, xOff, GameCanvas.spriteFrames[36][2],
                GameCanvas.spriteFrames[36][3]);
        g.drawImage(GameScreen.images[62],
                x - GameCanvas.spriteFrames[36][0], 4 - GameCanvas.spriteFrames[36][1],
                0);
        // The timer is shown divided by 12, so 720 shows as 60. In modes 1 and 3, and for negative
        // values, it shows 0.
        dir = GameCanvas.roundTimer / 12;
        if (dir < 0 || canvas.gameMode == 3 || canvas.gameMode == 1) {
            dir = 0;
        }

        drawTwoDigits(g, dir, 13);
        if (barDirty) {
            // These markers sit at the outer ends of the upper outlines, 50 pixels beyond the
            // centre gap, with their bottom on row 17. The right one is right-aligned by taking
            // off its width.
            pos = GameCanvas.centerX;
            markerY = 17 - GameCanvas.spriteFrames[37][3];
            GameCanvas.drawFrame(g, GameScreen.images[62],
                    pos - 12 - 50, markerY, GameCanvas.spriteFrames[37],
                    0);
            markerX = pos + 12 + 50 - GameCanvas.spriteFrames[38][2];
            rightMarkerY = 17 - GameCanvas.spriteFrames[38][3];
            GameCanvas.drawFrame(g, GameScreen.images[62],
                    markerX, rightMarkerY, GameCanvas.spriteFrames[38], 0);
        }

        // The gauge is also redrawn on every call while the first entry's moveCount is at least
        // 100, even when nothing is dirty.
        if (barDirty || frameDirty
                || Ex[0].moveCount >= 100) {
            drawGauge(g, Ex);
        }

        // Round win markers: low nibble for the left side, high nibble for the right.
        if (barDirty && canvas.gameMode != 3) {
            pos = 17 - GameCanvas.spriteFrames[40][3];
            // A low nibble of 1 shows the first left marker, and 2 or more also shows the second.
            // On the right, > 15 and > 31 mean a high nibble of at least 1 and at least 2. For
            // example, roundWins 0x21 shows one left marker and both right ones.
            if ((GameCanvas.roundWins & 15) > 0) {
                GameCanvas.drawFrame(g, GameScreen.images[62],
                        GameCanvas.centerX - 56, pos, GameCanvas.spriteFrames[40], 20);
            }

            if ((GameCanvas.roundWins & 240) > 15) {
                distFromCtr = 56 - GameCanvas.spriteFrames[42][2];
                GameCanvas.drawFrame(g, GameScreen.images[62],
                        GameCanvas.centerX + distFromCtr, pos,
                        GameCanvas.spriteFrames[42], 20);
            }

            markerY = 17 - GameCanvas.spriteFrames[39][3];
            if ((GameCanvas.roundWins & 15) > 1) {
                GameCanvas.drawFrame(g, GameScreen.images[62],
                        GameCanvas.centerX - 62, markerY, GameCanvas.spriteFrames[39], 20);
            }

            if ((GameCanvas.roundWins & 240) > 31) {
                markerX = 62 - GameCanvas.spriteFrames[41][2];
                GameCanvas.drawFrame(g, GameScreen.images[62],
                        GameCanvas.centerX + markerX, markerY,
                        GameCanvas.spriteFrames[41], 20);
            }
        }

        if (barDirty && canvas.screenState != 17
                && canvas.screenState != 7) {
            GameCanvas.drawOverlay(g, -1, 0);
        }

    }

    /**
     * Repaints the whole HUD on every call and advances the marker's position, rotation and bob by
     * one step.
     */
    public static final void drawHud(Graphics g, GameScreen[] Ex) {
        // Charge percentages for drawSpinWheel; scroll must not be 0. A moveCost of 45 out of a
        // scroll of 90 gives 50.
        int var3 = Ex[0].moveCost * 100 / Ex[0].scroll;
        int var4 = Ex[1].moveCost * 100 / Ex[1].scroll;

        g.setColor(0);
        // Black out the whole bar area first: 136 pixels from centerX-68 across rows 17 to 29,
        // plus the line beneath it.
        g.drawLine(GameCanvas.centerX + 12 + 56, 31,
                GameCanvas.centerX - 12 - 56, 31);
        g.fillRect(GameCanvas.centerX - 12 - 56, 17, 136, 13);
        drawSpinWheel(g, true, var3);
        drawSpinWheel(g, false, var4);

        g.setClip(0, 0, 26, 36);
        g.drawImage(GameScreen.images[66], 0, 0, 0);
        int iconOffset = 26 * (GameCanvas.countCharacterIndex() + 1);
        g.setClip(GameCanvas.screenWidth - 26, 0, 26, 36);
        g.drawImage(GameScreen.images[66],
                GameCanvas.screenWidth - 26 - iconOffset, 0, 0);

        int x = (GameCanvas.screenWidth >> 1)
                - (GameCanvas.spriteFrames[36][2] >> 1);
        g.setClip(x, 4, GameCanvas.spriteFrames[36][2], GameCanvas.spriteFrames[36][3]);
        g.drawImage(GameScreen.images[62],
                x - GameCanvas.spriteFrames[36][0], 4 - GameCanvas.spriteFrames[36][1], 0);

        if (GameCanvas.instance.gameMode != 1) {
            int sec = GameCanvas.roundTimer / 12;
            if (sec < 0) {
                sec = 0;
            }
            drawTwoDigits(g, sec, 13);
        }

        // Scale ticks either side of the centre.
        int colorIdx = 2;
        int delta = 90;
        int step = 0;
        int cx = GameCanvas.centerX;
        // Two passes. The first draws the ticks and the joining line at ±60 in palettes[2][2], and
        // the second draws them at ±30 in palettes[2][1] over the inner part.
        while (step < 2) {
            delta -= 30;
            g.setColor(palettes[2][colorIdx]);
            g.drawLine(cx + delta, 38, cx + delta, 42);
            g.drawLine(cx - delta, 38, cx - delta, 42);
            --colorIdx;
            ++step;
            g.drawLine(cx - delta, 40, cx + delta, 40);
        }

        g.setColor(16777215);
        g.drawLine(cx, 38, cx, 42);

        // The marker moves one pixel per frame towards its target.
        int targetX = cx + 30 * GameScreen.dirSign;
        if (barTarget < targetX) {
            ++barTarget;
        } else if (barTarget > targetX) {
            --barTarget;
        }

        int baseX = 40;
        g.setColor(16747945);
        drawStarBurst(g, barTarget, baseX, 5 + bobOffset, cursorY);

        // The countdown reloads to fadeFrames, so the angle advances 3 degrees every fadeFrames+1
        // calls, wrapping at 360.
        if (--hoverId < 0) {
            hoverId = fadeFrames;
            cursorY = (cursorY + 3) % 360;
        }
        // The offset moves one pixel every bobPeriod+1 calls and turns back only on reaching
        // exactly 0 or 3. It stays within 0..3 only if it starts in that range.
        if (--bobTimer < 0) {
            bobTimer = bobPeriod;
            if (!bobDown) {
                --bobOffset;
                if (bobOffset == 0) {
                    bobDown = true;
                }
            } else {
                ++bobOffset;
                if (bobOffset == 3) {
                    bobDown = false;
                }
            }
        }

        drawGauge(g, Ex);
        if (canvas.screenState != 7) {
            GameCanvas.drawOverlay(g, -1, 0);
        }
    }

    public static void updateBattle() {
        if (canvas.gameMode == 1) {
            canvas.actionTaken = true;
            // In mode 1 each call costs 10 energy plus 2 for each power level below 5, so level 5
            // costs 10 and level 2 costs 16. Energy is not clamped here.
            canvas.fighterHuman.energy -= 10
                    + (5 - GameCanvas.powerLevels[canvas.fighterHuman.cursorX])
                            * 2;
            canvas.fighterOpponent.pending++;
            // onHit(4) fires once pending exceeds 2, while the opponent's queue is empty and the
            // human has budget left.
            if (canvas.fighterOpponent.isQueueEmpty()
                    && canvas.fighterOpponent.pending > 2
                    && canvas.fighterHuman.budget > 0) {
                canvas.fighterHuman.onHit(4);
            }
        } else if (canvas.gameMode == 5) {
            canvas.fighterHuman.moveCost += canvas.chargeAmount();
            GameScreen.playMusic(25);
            // The charge is capped at scroll. Because the test is >=, every call after it fills
            // fires onHit(4) again.
            if (canvas.fighterHuman.moveCost >= canvas.fighterHuman.scroll) {
                canvas.fighterHuman.moveCost = canvas.fighterHuman.scroll;
                canvas.fighterHuman.onHit(4);
            }
        }
    }

    /**
     * Ends a turn without updateStats' win checks. Both streaks break, and the round timer is
     * taken off totalTime with a floor of 0, where updateStats adds it instead. A totalTime of 300
     * with a timer of 500 leaves 0.
     */
    public static void settleTurn() {
        canvas.modeTwoStreak = 0;
        canvas.modeZeroStreak = 0;

        canvas.totalBudget += canvas.fighterHuman.budget;
        canvas.roundCount++;

        canvas.totalTime -= GameCanvas.roundTimer;
        if (canvas.totalTime < 0) {
            canvas.totalTime = 0;
        }
    }

    public static void updateStats() {
        canvas.totalBudget += canvas.fighterHuman.budget;
        canvas.roundCount++;
        canvas.totalTime += GameCanvas.roundTimer;

        // A full budget counts as perfect only in modes 0 and 2. firstRoundPerfect is set only
        // when roundWins is exactly 1, meaning one left win and none on the right.
        if (canvas.fighterHuman.budget >= canvas.fighterHuman.maxEnergy) {
            if (canvas.gameMode == 2 || canvas.gameMode == 0) {
                canvas.perfectCount++;
                canvas.perfectRound = true;
                if (GameCanvas.roundWins == 1) {
                    canvas.firstRoundPerfect = true;
                }
            }
        } else {
            // Falling short clears firstRoundPerfect in any mode whenever roundWins is 1.
            if (GameCanvas.roundWins == 1) {
                canvas.firstRoundPerfect = false;
            }
        }

        if (canvas.fighterOpponent.budget <= 0) {
            if (canvas.gameMode == 2) {
                ++canvas.modeTwoStreak;
            } else if (canvas.gameMode == 0) {
                ++canvas.modeZeroStreak;
            }
            // A timer still at 720 or more (shown as 60) when the opponent is beaten sets
            // quickWin. Nothing here clears it.
            if (GameCanvas.roundTimer >= 720
                    && (canvas.gameMode == 2 || canvas.gameMode == 0)) {
                canvas.quickWin = true;
            }
        } else {
            canvas.modeTwoStreak = 0;
            canvas.modeZeroStreak = 0;
        }

    }

}
