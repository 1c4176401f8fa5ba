package com.ixtatec;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Last part of the Engine class: renderScreen draws the screen for a given state id.
// The draw helpers it calls are declared in the other parts.
public final class Engine {
    public static final int[] cycleOffsets;
    public static final Random random;
    public static final int[] valueTable;

    private static boolean initialized;
    public static GameCanvas canvas;
    public static ScoreTable currentDialog;
    public static boolean canContinue;
    public static int gameMode;
    public static int difficultyLevel;
    public static char[] titleChars;
    public static String pendingName;
    public static int inputMode;
    public static boolean editMode;
    public static char[] defaultNameChars;
    public static String currentName;

    /**
     * Draws one frame for the screen id. Ids with no case draw nothing, leaving the previous
     * content.
     */
    public static void renderScreen(Graphics graphics, int screenId) {
        switch (screenId) {
        case 22:
            GameCanvas.fillBackground(graphics, 10539263);
            graphics.setColor(14216447);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
            // The title slides down 8 px per frame from -30 and stops at 16. Frame 5 gives 10, and
            // frame 6 would give 18, so from frame 6 on it stays at 16.
            int y = -30 + canvas.frameCounter * 8;
            if (y > 16) {
                y = 16;
            }
            GameCanvas.drawOverlay(graphics);
            canvas.drawLabel(graphics, y, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, GameCanvas.textLines[170], GameCanvas.centerX, y + 1, 17);
            if (canvas.frameCounter > 14) {
                // Starts just above mid-screen. With a height of 320 this is 160 - 20 = 140.
                int itemY = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
                for (int i = 0; i < canvas.itemCounts[0]; i++) {
                    if (canvas.frameCounter > 16 + i * 2) {
                        GameCanvas.drawString(graphics, canvas.itemIds[0][i], GameCanvas.centerX, itemY, 17);
                    }
                    // The row advances even while an item is still hidden, so each item appears in
                    // its final slot. Item i shows once frameCounter passes 16 + 2*i.
                    itemY += 14;
                }
            }
            GameCanvas.drawArrows(graphics, 1, -1);
            return;

        case 17:
            canvas.drawBackground(graphics);
            int panelY = GameCanvas.screenHeight / 2;
            GameCanvas.setFontStyle(1, 2);
            int panelWidth = GameCanvas.instance.cellCountByRow[0];
            int panelHeight = GameCanvas.instance.itemCounts[0] * GameCanvas.lineSpacing;
            int panelX = -1;
            if (-1 == -1) {
                panelX = GameCanvas.centerX;
            }
            if (panelY == -1) {
                panelY = (GameCanvas.screenHeight - panelHeight) / 2;
            }
            int panelLeft = panelX - panelWidth / 2;
            drawBoxOutline(graphics, panelLeft, panelY, panelWidth, panelHeight, 0);
            drawPanel(graphics, panelLeft, panelY, panelWidth, panelHeight, panelWidth >> 1, GameCanvas.instance.frameCounter);
            for (int i = 0; i < GameCanvas.instance.itemCounts[0]; i++) {
                GameCanvas.drawString(graphics, GameCanvas.instance.itemIds[0][i], panelX, panelY, 17);
                panelY += GameCanvas.charHeight;
            }
            GameCanvas.drawArrows(graphics, 1, -1);
            return;

        case 27:
            GameCanvas.fillBackground(graphics, 10539263);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.drawString(graphics, GameCanvas.textLines[296], GameCanvas.centerX, 16, 17);
            canvas.drawLabelAligned(graphics, 1 * GameCanvas.screenHeight / 3, 0, 17);
            // The right arrow appears only while stateTimer is 1.
            GameCanvas.drawArrows(graphics, 1, canvas.stateTimer == 1 ? 2 : -1);
            return;

        case 28:
            GameCanvas.fillBackground(graphics, 10539263);
            GameCanvas.setFontStyle(0, 8);
            canvas.drawLabelAligned(graphics, GameCanvas.centerY, 1, 17);
            GameCanvas.drawOverlay(graphics);
            GameCanvas.drawArrows(graphics, 1, 2);
            return;

        case 101:
            GameCanvas.fillBackground(graphics, 10539263);
            graphics.setColor(14216447);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
            int introY = -30 + canvas.frameCounter * 8;
            if (introY > 16) {
                introY = 16;
            }
            GameCanvas.drawOverlay(graphics);
            canvas.drawLabel(graphics, introY, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, GameCanvas.textLines[170], GameCanvas.centerX, introY + 1, 17);
            if (canvas.frameCounter > 12) {
                // The label goes 35 px below the sliding title, so it follows the title until the
                // title stops.
                canvas.drawLabelAligned(graphics, introY + 15 + 15 + 5, 0, 17);
            }
            // The right arrow is hidden only while stateTimer is 2.
            GameCanvas.drawArrows(graphics, 1, canvas.stateTimer == 2 ? -1 : 2);
            return;

        case 11:
            drawTabbedPanel(graphics, 0);
            // cellFlags holds four entries per cell. When the fourth entry of the current cell is
            // 1, the left arrow is hidden.
            GameCanvas.drawArrows(graphics, canvas.fighterPlayer.cellFlags[canvas.fighterPlayer.getCellIndex(canvas.fighterPlayer.currentCellIndex, canvas.fighterPlayer.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 12:
            drawTabbedPanel(graphics, 1);
            GameCanvas.drawArrows(graphics, canvas.fighterPlayer.cellFlags[canvas.fighterPlayer.getCellIndex(canvas.fighterPlayer.currentCellIndex, canvas.fighterPlayer.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 13:
            drawTabbedPanel(graphics, 2);
            GameCanvas.drawArrows(graphics, canvas.fighterPlayer.cellFlags[canvas.fighterPlayer.getCellIndex(canvas.fighterPlayer.currentCellIndex, canvas.fighterPlayer.rowIndex) * 4 + 3] == 1 ? -1 : 1, 2);
            return;

        case 14:
            canvas.drawRanking(graphics);
            GameCanvas.drawArrows(graphics, 1, 2);
            return;

        case 71:
            GameCanvas.fillBackground(graphics, 10539263);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 2);
            GameCanvas.drawString(graphics, GameCanvas.textLines[325], GameCanvas.centerX, 16, 17);
            graphics.setColor(220080);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter << 1);
            graphics.setColor(17799);
            // Unary minus binds before the shift, so this turns by -2 per frame: the rings
            // alternate colour and spin direction at twice the speed of the single burst on other
            // screens.
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 50, -canvas.frameCounter << 1);
            graphics.setColor(220080);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 40, canvas.frameCounter << 1);
            graphics.setColor(17799);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 30, -canvas.frameCounter << 1);
            GameCanvas.drawSoftKeys(graphics, -1, 389);
            return;

        case 72:
            drawHeaderPanel(graphics, 2);
            return;

        case 76:
            drawHeaderPanel(graphics, -1);
            return;

        case 77:
            GameCanvas.fillBackground(graphics, 10539263);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, GameCanvas.textLines[317], GameCanvas.centerX, 16, 17);
            boolean isDefault = inputMode == 0;
            GameCanvas.setFontStyle(1, 2);
            GameCanvas.drawString(graphics, GameCanvas.textLines[318], GameCanvas.centerX, 80, 17);
            // With inputMode 0 the default name fills the 15-char field. Otherwise pendingName is
            // shown and must not be null.
            char[] displayName = isDefault ? defaultNameChars : pendingName.toCharArray();
            // The 120 px field is centred. A 240 px wide screen puts it at x = 60.
            drawTextInput(graphics, isDefault, 15, displayName, (GameCanvas.screenWidth - 120) / 2, 100, 120, GameCanvas.charHeight);
            if (isDefault) {
                int charX = 2;
                int charY = GameCanvas.screenHeight - 35;
                // offset 32 switches the letters A, B, C to lower case
                int charOffset = editMode ? 0 : 32;
                for (int ci = 0; ci < 3; ci++) {
                    int w = GameCanvas.drawChar(graphics, (char) (ci + 65 + charOffset), charX, charY, 0);
                    // Each letter advances by its drawn width plus a 2 px gap.
                    charX += w + 2;
                }
            }
            if (difficultyLevel == 2) {
                GameCanvas.setFontStyle(1, 2);
                GameCanvas.drawString(graphics, GameCanvas.textLines[319], GameCanvas.centerX, 120, 17);
                // The second field swaps roles with the first. When inputMode is 0, currentName
                // must not be null here.
                char[] currentDisplay = isDefault ? currentName.toCharArray() : defaultNameChars;
                int currentWidth = (GameCanvas.screenWidth - 80) / 2;
                drawTextInput(graphics, !isDefault, 10, currentDisplay, currentWidth, 140, 80, GameCanvas.charHeight);
            }
            GameCanvas.setFontStyle(1, 2);
            // Button groups stack down from 80% of the height. Each group pushes the next one down
            // by its item count times charHeight, and group 1 appears only when difficultyLevel is
            // 2.
            int buttonY = GameCanvas.screenHeight * 8 / 10;
            if (difficultyLevel == 2) {
                canvas.drawLabelAligned(graphics, buttonY, 1, 17);
                buttonY += canvas.itemCounts[1] * GameCanvas.charHeight;
            }
            canvas.drawLabelAligned(graphics, buttonY, 0, 17);
            buttonY += canvas.itemCounts[0] * GameCanvas.charHeight;
            canvas.drawLabelAligned(graphics, buttonY, 2, 17);
            GameCanvas.drawSoftKeys(graphics, 390, 389);
            return;

        case 79:
            GameCanvas.fillBackground(graphics, 10539263);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, titleChars, GameCanvas.centerX, 16, 17);
            int helpY = 16 + GameCanvas.charHeight * 3;
            GameCanvas.setFontStyle(1, 2);
            // The score list needs both gameMode 2 and a dialog. Otherwise the text rows are drawn
            // instead.
            if (gameMode == 2 && currentDialog != null) {
                int rightX = GameCanvas.screenWidth - 5;
                int textX = GameCanvas.centerX;
                // At most five score entries are listed, even if numEntries is larger.
                for (int i = 0; i < currentDialog.numEntries && i < 5; i++) {
                    // Appending to "" turns the int into its decimal text. Anchor 20 is LEFT|TOP,
                    // 17 below is HCENTER|TOP, and 24 is RIGHT|TOP, which right-aligns the counts
                    // 5 px from the edge.
                    GameCanvas.drawString(graphics, new StringBuffer().append("").append(currentDialog.entryIds[i]).toString().toCharArray(), 5, helpY, 20);
                    GameCanvas.drawString(graphics, currentDialog.labels[i].toCharArray(), textX, helpY, 17);
                    GameCanvas.drawString(graphics, new StringBuffer().append("").append(currentDialog.counts[i]).toString().toCharArray(), rightX, helpY, 24);
                    helpY += GameCanvas.charHeight;
                }
                canvas.drawLabelAligned(graphics, helpY, 1, 17);
            } else {
                int lineX = GameCanvas.centerX;
                int currentStyle = 1;
                // Font style and position carry over from row to row. A row with a zero rowTypes
                // entry keeps whatever the earlier rows set.
                for (int i = 0; i < GameCanvas.textLineCount; i++) {
                    byte styleParam = GameCanvas.rowTypes[i];
                    if (styleParam != 0) {
                        int newStyle = GameCanvas.decodeSpriteRow(styleParam);
                        int newColor = GameCanvas.spriteFlagRow(styleParam);
                        // The font is changed only when at least one decoded value is not -1.
                        if (newColor != -1 || newStyle != -1) {
                            GameCanvas.setFontStyle(newColor, newStyle);
                        }
                        int colorIndex = GameCanvas.graphicIndexOf(styleParam);
                        if (colorIndex != -1) {
                            lineX = GameCanvas.colorFor(colorIndex);
                            currentStyle = colorIndex;
                        }
                    }
                    // 0x10 is Graphics.TOP. The low bits come from the last row that set a graphic
                    // index and stay in force for later rows. The starting value 1 (HCENTER)
                    // matches lineX starting at centerX.
                    GameCanvas.drawString(graphics, GameCanvas.rowLabels[i], lineX, helpY, 0x10 | currentStyle);
                    helpY += GameCanvas.charHeight;
                }
            }
            // The left soft key is shown only in gameMode 1.
            GameCanvas.drawSoftKeys(graphics, gameMode == 1 ? 391 : -1, 389);
            return;

        case 102:
            GameCanvas.fillBackground(graphics, 10539263);
            graphics.setColor(14216447);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, GameCanvas.textLines[358], GameCanvas.centerX, 16, 17);
            if (canvas.frameCounter > 12) {
                canvas.drawLabelAligned(graphics, 51, 0, 17);
            }
            // The right arrow is shown only when continuing is allowed and the canvas is in mode
            // 8.
            if (canContinue && canvas.gameMode == 8) {
                GameCanvas.drawArrows(graphics, 1, 2);
            } else {
                GameCanvas.drawArrows(graphics, 1, -1);
            }
            return;

        case 103:
            GameCanvas.fillBackground(graphics, 10539263);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, GameCanvas.textLines[279], GameCanvas.centerX, 16, 17);
            canvas.drawLabelAligned(graphics, 1 * GameCanvas.screenHeight / 3, 0, 17);
            GameCanvas.drawArrows(graphics, 1, -1);
            return;

        case 104:
        case 106:
        case 108:
            GameCanvas.fillBackground(graphics, 10539263);
            graphics.setColor(14216447);
            drawStarBurst(graphics, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
            canvas.drawLabel(graphics, 16, 15);
            GameCanvas.setFontStyle(0, 8);
            GameCanvas.drawString(graphics, titleChars, GameCanvas.centerX, 16, 17);
            canvas.drawLabelAligned(graphics, 1 * GameCanvas.screenHeight / 3, 0, 17);
            GameCanvas.drawArrows(graphics, 1, 2);
            return;

        case 73:
        case 74:
            canvas.fighterPlayer.drawHud(graphics, 70, GameCanvas.hudY);
            GameCanvas.drawSoftKeys(graphics, 390, -1);
            return;

        default:
            return;
        }
    }
}
