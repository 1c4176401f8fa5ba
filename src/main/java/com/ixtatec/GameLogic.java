package com.ixtatec;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// End-of-round awards, score statistics and the result screens.
public final class GameLogic {

	public static final int[] angleTable;

	public static final int[] gridOffsets;

	public static final Random random;

	public static final int[] itemCosts;

	private static boolean initialized;

	private static boolean bobDown;

	public static int gameMode;

	public static GameCanvas canvas;

	public static int currentStep;

	public static int[] animOffsets;

	public static int currentLevel;

	public static int anchorX;

	public static int cursorPos;

	/**
	 * Grants end-of-round awards and credits, then picks the next state by game mode.
	 */
	public static void updateGameState()
	{

		// Tier awards apply only in mode 2 with selectedItem 0, and only when the tier for
		// currentStep + 1 differs from currentLevel.
		if (canvas.gameMode == 2 && GameCanvas.selectedItem == 0)
		{
			int newlevel = tierForLevel(currentStep + 1);
			if (newlevel != currentLevel)
			{
				// Each bit passed to addFlagBits marks one award; it returns true when newly set
				switch (newlevel)
				{
				case 1:
					if (addFlagBits(1 << 0))
					{
						onDownAction();
						canvas.fighterPlayer.setCellFlag(87, 0);
					}
					// These credits are added whenever the tier changes with continuesUsed at 0,
					// whether or not bit 4 was new. The same holds for the other no-continue and
					// no-loss checks below.
					if (canvas.continuesUsed == 0)
					{
						addFlagBits(1 << 4);
						canvas.fighterPlayer.setCellFlag(91, 0);
						canvas.credits += 5000;
					}
					break;
				case 2:
					if (addFlagBits(1 << 1))
					{
						onSelectAction();
						canvas.fighterPlayer.setCellFlag(88, 0);
					}
					if (canvas.continuesUsed == 0)
					{
						addFlagBits(1 << 5);
						canvas.fighterPlayer.setCellFlag(92, 0);
						canvas.credits += 10000;
					}
					break;
				case 3:
					if (addFlagBits(1 << 2))
					{
						onUpAction();
						canvas.fighterPlayer.setCellFlag(89, 0);
					}
					if (canvas.continuesUsed == 0)
					{
						addFlagBits(1 << 6);
						canvas.fighterPlayer.setCellFlag(93, 0);
						canvas.credits += 20000;
					}
					break;
				case 4:
				// Tier 99 gets the same awards as tier 4.
				case 99:
					if (addFlagBits(1 << 3))
					{
						canvas.fighterPlayer.setCellFlag(90, 0);
						canvas.credits += 30000;
					}
					if (canvas.continuesUsed == 0)
					{
						addFlagBits(1 << 7);
						canvas.fighterPlayer.setCellFlag(94, 0);
						canvas.credits += 50000;
					}
					if (canvas.losses == 0)
					{
						addFlagBits(1 << 8);
						canvas.fighterPlayer.setCellFlag(95, 0);
						canvas.credits += 100000;
					}
					break;
				default:
					break;
				}
			}
			// The credit test comes first, so bit 15 is set only once credits exceed 50000.
			if (canvas.credits > 50000 && addFlagBits(1 << 15))
			{
				canvas.fighterPlayer.setCellFlag(55, 0);
				canvas.fighterPlayer.setCellFlag(103, 0);
			}
		}

		if (canvas.gameMode == 3)
		{
			// With selectedItem 0 mode 3 goes to state 24, skipping the bit 24 check.
			if (GameCanvas.selectedItem == 0)
			{
				canvas.changeState(24);
			}
			else
			{
				if (canvas.challengeRounds >= 10)
				{
					addFlagBits(1 << 24);
					canvas.fighterPlayer.setCellFlag(112, 0);
				}
				canvas.changeState(15);
			}
		}
		else if (canvas.gameMode == 6 || canvas.gameMode == 7)
		{
			GameCanvas.setFont(0, 8);
			int name = (GameCanvas.selectedItem == 0) ? 284 : 285;

			canvas.layoutLines(GameCanvas.textLines[name], GameCanvas.lineWidth);
			canvas.stateTimer = 0;
			canvas.changeState(103);
		}
		else if (canvas.gameMode == 8)
		{
			GameCanvas.setFont(0, 8);
			int name = (GameCanvas.selectedItem != 0) ? 285 : 286;
			canvas.layoutLines(GameCanvas.textLines[name], GameCanvas.lineWidth);
			canvas.stateTimer = 0;
			canvas.changeState(103);
		}
		else
		{
			if (canvas.gameMode == 5)
			{
				if (canvas.perfectRun && GameCanvas.hintsUsed == 0)
				{
					addFlagBits(1 << 25);
					canvas.fighterPlayer.setCellFlag(113, 0);
					canvas.credits += 2000;
				}
			}
			canvas.changeState(15);
		}
	}

	/**
	 * Adds energy, hit, accuracy and time points to the level or challenge score and grants bonus
	 * awards. It also advances the win counters.
	 */
	public static void doStatistics()
	{

		if (canvas.gameMode != 3)
		{
			// Requires fighterHuman.maxEnergy * energySamples to be nonzero. The division runs
			// before the * 10, so this bonus moves in steps of 10: energySum 650, maxEnergy 100
			// and 10 samples give 65 * 10 = 650.
			canvas.levelScore += canvas.energySum * 100 / (canvas.fighterHuman.maxEnergy * canvas.energySamples) * 10;
		}
		int accpc = 0;
		// With no shots, accuracy stays 0 and no hit points are added, which also avoids dividing
		// by zero.
		int shot_count = canvas.normalShots + canvas.heavyShots + canvas.specialShots;
		if (shot_count > 0)
		{
			if (canvas.gameMode == 3)
			{
				canvas.challengeScore += (canvas.normalHits + canvas.heavyHits) * 5;
				canvas.challengeScore += canvas.specialHits * 100;
			}
			else
			{
				canvas.levelScore += (canvas.normalHits + canvas.heavyHits) * 5;
				canvas.levelScore += canvas.specialHits * 100;
			}
			accpc = (canvas.normalHits + canvas.heavyHits + canvas.specialHits) * 100 / shot_count;
		}
		if (canvas.gameMode == 2 || canvas.gameMode == 0)
		{
			canvas.levelScore += accpc * 10;
			// remainingTicks counts only in whole twelves: 150 gives 12 * 10 = 120.
			canvas.levelScore += canvas.remainingTicks / 12 * 10;
		}
		else if (canvas.gameMode == 3)
		{
			canvas.challengeScore += accpc * 10;
			canvas.challengeScore += canvas.challengePoints;
		}
		// Reached only when every shot hit.
		if (accpc >= 100 && (canvas.gameMode == 2 || canvas.gameMode == 0))
		{
			addFlagBits(1 << 12);
			canvas.levelBonus += 2000;
			if (canvas.gameMode == 2)
			{
				canvas.credits += 2000;
			}
			canvas.fighterPlayer.setCellFlag(99, 0);
		}
		// The 500 bonus is added on every flawless win. Only the notification depends on bit 9
		// being new.
		if (canvas.flawlessWin)
		{
			if (addFlagBits(1 << 9))
			{
				canvas.fighterPlayer.setCellFlag(96, 0);
			}
			canvas.levelBonus += 500;
			if (canvas.gameMode == 2)
			{
				canvas.credits += 500;
			}
		}
		if (canvas.comboWin)
		{
			addFlagBits(1 << 11);
			canvas.levelBonus += 1000;
			if (canvas.gameMode == 2)
			{
				canvas.credits += 1000;
			}
			canvas.fighterPlayer.setCellFlag(98, 0);
		}
		if (canvas.fighterHuman.budget >= canvas.fighterHuman.maxEnergy && canvas.energyWin && GameCanvas.difficulty == 2
				&& (canvas.gameMode == 2 ||

						canvas.gameMode == 0))
		{
			addFlagBits(1 << 10);
			canvas.levelBonus += 2000;
			if (canvas.gameMode == 2)
			{
				canvas.credits += 2000;
			}
			canvas.fighterPlayer.setCellFlag(97, 0);
		}
		if (canvas.gameMode == 2)
		{

			// A negative streak is reset first, so this win counts as 1.
			if (canvas.winStreak < 0)
			{
				canvas.winStreak = 0;
			}
			canvas.winStreak++;
			// Streaks 5 to 9 award bit 13, and streaks of 10 or more award bit 14. Once the streak
			// is 10 or more, this call never sets bit 13.
			if (canvas.winStreak < 10)
			{
				if (canvas.winStreak >= 5 && addFlagBits(1 << 13))
				{
					canvas.fighterPlayer.setCellFlag(100, 0);
				}
			}
			else if (addFlagBits(1 << 14))
			{
				canvas.fighterPlayer.setCellFlag(58, 0);
				canvas.fighterPlayer.setCellFlag(101, 0);
			}
		}
		else if (canvas.gameMode == 0)
		{
			if (canvas.practiceWins < 0)
			{
				canvas.practiceWins = 0;
			}
			canvas.practiceWins++;
		}
		// This runs in every mode, though winStreak changes only in mode 2.
		if (canvas.winStreak > canvas.bestWinStreak)
		{
			canvas.bestWinStreak = canvas.winStreak;
		}
	}

	// Replays the notifications of every award already earned, or of all of them when forced
	public static void flushEvents(boolean firstStep)
	{
		// Bits 0 to 26 match the addFlagBits numbering in this class. Each case must repeat the
		// notifications given when that bit is first earned.
		for (int i = 0; i < 27; i++)
		{
			if (GameCanvas.hasFlag(1L << i) || firstStep)
			{
				switch (i)
				{
				case 0:
					onDownAction();
					canvas.fighterPlayer.setCellFlag(87, 0);
					break;
				case 1:
					onSelectAction();
					canvas.fighterPlayer.setCellFlag(88, 0);
					break;
				case 2:
					onUpAction();
					canvas.fighterPlayer.setCellFlag(89, 0);
					break;
				case 3:
					canvas.fighterPlayer.setCellFlag(90, 0);
					break;
				case 4:
					canvas.fighterPlayer.setCellFlag(91, 0);
					break;
				case 5:
					canvas.fighterPlayer.setCellFlag(92, 0);
					break;
				case 6:
					canvas.fighterPlayer.setCellFlag(93, 0);
					break;
				case 7:
					canvas.fighterPlayer.setCellFlag(94, 0);
					break;
				case 8:
					canvas.fighterPlayer.setCellFlag(95, 0);
					break;
				case 9:
					canvas.fighterPlayer.setCellFlag(96, 0);
					break;
				case 10:
					canvas.fighterPlayer.setCellFlag(97, 0);
					break;
				case 11:
					canvas.fighterPlayer.setCellFlag(98, 0);
					break;
				case 12:
					canvas.fighterPlayer.setCellFlag(99, 0);
					break;
				case 13:
					canvas.fighterPlayer.setCellFlag(100, 0);
					break;
				case 14:
					canvas.fighterPlayer.setCellFlag(58, 0);
					canvas.fighterPlayer.setCellFlag(101, 0);
					break;
				case 15:
					canvas.fighterPlayer.setCellFlag(55, 0);
					canvas.fighterPlayer.setCellFlag(103, 0);
					break;
				case 16:
					canvas.fighterPlayer.setCellFlag(53, 0);
					canvas.fighterPlayer.setCellFlag(104, 0);
					break;
				case 17:
					canvas.fighterPlayer.setCellFlag(54, 0);
					canvas.fighterPlayer.setCellFlag(105, 0);
					break;
				case 18:
					canvas.fighterPlayer.setCellFlag(59, 0);
					canvas.fighterPlayer.setCellFlag(106, 0);
					break;
				case 19:
					canvas.fighterPlayer.setCellFlag(60, 0);
					canvas.fighterPlayer.setCellFlag(107, 0);
					break;
				case 20:
					canvas.fighterPlayer.setCellFlag(61, 0);
					canvas.fighterPlayer.setCellFlag(108, 0);
					break;
				case 21:
					canvas.fighterPlayer.setCellFlag(109, 0);
					break;
				case 22:
					canvas.fighterPlayer.setCellFlag(56, 0);
					canvas.fighterPlayer.setCellFlag(110, 0);
					break;
				case 23:
					canvas.fighterPlayer.setCellFlag(111, 0);
					break;
				case 24:
					canvas.fighterPlayer.setCellFlag(112, 0);
					break;
				case 25:
					canvas.fighterPlayer.setCellFlag(113, 0);
					break;
				case 26:
					canvas.fighterPlayer.setCellFlag(124, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	private static void drawTabbedPanel(Graphics grfx, int tab)
	{
		int backgrcolor = 0;
		// Tiers 1 and 3 of selectedTeam have their own background colours; every other tier uses
		// 0xA0D0FF.
		switch (tierForLevel(GameCanvas.selectedTeam))
		{
		case 1:
			backgrcolor = 0xFFA9C0;
			break;
		case 3:
			backgrcolor = 0xFFF898;
			break;
		default:
			backgrcolor = 0xA0D0FF;
		}
		GameCanvas.fillBackground(grfx, backgrcolor);
		int y = 15;
		// Title slides in from above and stops at 16
		int txt_y = -30 + GameCanvas.instance.frameCounter * 8;
		if (txt_y > 16)
		{
			txt_y = 16;
		}
		canvas.drawTitleBar(grfx, txt_y, y);
		// The tab text is drawn one pixel below the title bar position.
		txt_y++;
		GameCanvas.setFont(0, 8);
		switch (tab)
		{
		case 0:
			GameCanvas.drawText(grfx, 37, GameCanvas.centerX, txt_y, 17);
		break;
		case 1:
			GameCanvas.drawText(grfx, 39, GameCanvas.centerX, txt_y, 17);
		break;
		case 2:
			GameCanvas.drawText(grfx, 40, GameCanvas.centerX, txt_y, 17);
		break;
		default:
			break;
		}
		int row = (tab != 0) ? 1 : 0;
		canvas.fighterPlayer.drawCellRow(grfx, GameCanvas.centerX + 40, (row == 0) ? 80 : 60, 85, false);
		// The image slides in from x = -60 at 8 per frame and stops at 0.
		int step = (canvas.frameCounter) * 8;
		step -= 60;
		if (step > 0)
		{
			step = 0;
		}

		GameCanvas.drawImage(grfx, Fighter.images[71], step, 176, 36);

		if (tab == 1)
		{
			canvas.drawCellInfo(grfx, canvas.fighterPlayer.rowIndex);
		}
		else if (tab == 0)
		{
			int y1 = 175;
			int h1 = 2 * GameCanvas.charHeight;
			int w1 = GameCanvas.screenWidth + 2;
			drawBoxOutline(grfx, -1, y1, w1, h1, 0);
			drawPanel(grfx, -1, y1, w1, h1, w1 >> 1, GameCanvas.instance.frameCounter);
			GameCanvas.drawChars(grfx, GameCanvas.textLines[169], 5, 175, 20);
			int txtwidth = GameCanvas.digitCount(GameCanvas.instance.credits);
			GameCanvas.formatNumber(canvas.numberBuffer, 0, canvas.credits, txtwidth, true);
			GameCanvas.drawCharRange(grfx, canvas.numberBuffer, txtwidth, GameCanvas.screenWidth - 5, 175, 24);
			y = 175 + GameCanvas.charHeight;
			// The text index is 46 + currentLevel, so that sum must stay within textLines.
			GameCanvas.drawChars(grfx, GameCanvas.textLines[46 + currentLevel], 5, y, 20);
			// "wins-losses" written into the shared number buffer
			txtwidth = GameCanvas.digitCount(GameCanvas.instance.wins);
			GameCanvas.formatNumber(canvas.numberBuffer, 0, canvas.wins, txtwidth, true);
			// The dash goes right after the wins digits and txtwidth moves past it, so losses
			// start one place later. numberBuffer must hold both numbers plus the dash.
			canvas.numberBuffer[txtwidth++] = '-';
			int lossesWidth = GameCanvas.digitCount(canvas.losses);
			GameCanvas.formatNumber(canvas.numberBuffer, txtwidth, canvas.losses, lossesWidth, false);
			GameCanvas.drawCharRange(grfx, canvas.numberBuffer, txtwidth + lossesWidth, GameCanvas.screenWidth - 5, y, 24);
		}
	}

	public static void drawPauseScreen(Graphics grfx)
	{
		// 10539263 is 0xA0D0FF, the same default background as in drawTabbedPanel.
		int backgrcolor = 10539263;
		GameCanvas.fillBackground(grfx, backgrcolor);
		grfx.setColor(14216447);
		drawStarBurst(grfx, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
		int y = 15;
		int txt_y = -30 + canvas.frameCounter * 8;
		if (txt_y > 16)
		{
			txt_y = 16;
		}
		GameCanvas.drawBackdrop(grfx);

		canvas.drawTitleBar(grfx, txt_y, y);
		GameCanvas.setFont(0, 8);
		int name = (GameCanvas.selectedItem == 0) ? 289 : 288;
		GameCanvas.drawChars(grfx, GameCanvas.textLines[name], GameCanvas.centerX, txt_y + 1, 17);
		GameCanvas.setFont(0, 2);
	}

	public static void drawStatsScreen(Graphics grfx)
	{

		int backgrcolor = 10539263;
		GameCanvas.fillBackground(grfx, backgrcolor);
		grfx.setColor(14216447);
		drawStarBurst(grfx, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
		int y = 15;
		int txt_y = -30 + canvas.frameCounter * 8;
		if (txt_y > 16)
		{
			txt_y = 16;
		}
		GameCanvas.drawBackdrop(grfx);

		canvas.drawTitleBar(grfx, txt_y, y);
		GameCanvas.setFont(0, 8);
		int name = (GameCanvas.selectedItem == 0) ? 289 : 288;
		GameCanvas.drawChars(grfx, GameCanvas.textLines[name], GameCanvas.centerX, txt_y + 1, 17);
		GameCanvas.setFont(0, 2);

		// Bars slide in one after another and stop at 81% of the screen width
		for (int i = 0; i < itemCosts.length; i++)
		{
			// Bar i starts moving once frameCounter passes 2 * (2 + i) and advances 32 per frame.
			// It stops at 81% of screenWidth, e.g. 194 on a 240-wide screen.
			int i_shift = (2 + i) * 32 * 2;
			int step = canvas.frameCounter * 32;
			step -= i_shift;
			txt_y = GameCanvas.screenWidth * 81 / 100;
			if (step > txt_y)
			{
				step = txt_y;
			}
			// itemCosts entries are read as percentages of screenHeight, so 25 on a 320-high
			// screen gives 80.
			int barWidth = itemCosts[i] * GameCanvas.screenHeight / 100;
			drawProgressBar(grfx, step, barWidth, 0, true);
		}
		int shot_count = canvas.normalShots + canvas.heavyShots + canvas.specialShots;
		int accpc = 0;
		if (shot_count > 0)
		{
			// This is the same accuracy formula as doStatistics, so the shown percentage matches
			// the score only while both stay alike.
			accpc = (canvas.normalHits + canvas.heavyHits + canvas.specialHits) * 100 / shot_count;
		}

		// Each row appears once frameCounter passes its threshold, from 16 for row 0 to 28 for row
		// 7. Rows 4 and 5 share 24.
		if (canvas.frameCounter > 9 << 1)
		{
			int barWidth = itemCosts[1] * GameCanvas.screenHeight / 100;
			// The point values shown here (accpc * 10, hits * 5, specialHits * 100) mirror what
			// doStatistics adds to the score.
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[160], ("" + accpc + "%").toCharArray(), ("" + (accpc * 10)).toCharArray());
		}
		if (canvas.frameCounter > 10 << 1)
		{
			int barWidth = itemCosts[2] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[161], ("" + canvas.normalHits).toCharArray(),
					("" + (canvas.normalHits * 5)).toCharArray());
		}
		if (canvas.frameCounter > 11 << 1)
		{
			int barWidth = itemCosts[3] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[162], ("" + canvas.heavyHits).toCharArray(),
					("" + (canvas.heavyHits * 5)).toCharArray());
		}
		if (canvas.frameCounter > 12 << 1)
		{
			int barWidth = itemCosts[4] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[163], ("" + canvas.specialHits).toCharArray(),
					("" + (canvas.specialHits * 100)).toCharArray());
		}

		if (canvas.frameCounter > 8 << 1)
		{
			int barWidth = itemCosts[0] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[159], ("" + canvas.challengeRounds).toCharArray(),
					("" + canvas.challengePoints).toCharArray());
		}
		// Rows 5 and 6 are skipped in mode 5.
		if (canvas.frameCounter > 12 << 1 && canvas.gameMode != 5)
		{
			txt_y = 0;
			if (canvas.challengeRounds > 0)
			{
				// The divisor is challengeRounds + 1. With 5 rounds and totalRoundTime 720 this
				// gives 720 / 72 = 10. With no rounds the value stays 0.
				txt_y = canvas.totalRoundTime / (12 * (canvas.challengeRounds + 1));
			}
			int barWidth = itemCosts[5] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[307], null, ("" + txt_y).toCharArray());
		}
		if (canvas.frameCounter > 13 << 1 && canvas.gameMode != 5)
		{
			txt_y = canvas.totalTime / 12;
			int barWidth = itemCosts[6] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[306], null, ("" + txt_y).toCharArray());
		}
		if (canvas.frameCounter > 14 << 1)
		{
			int barWidth = itemCosts[7] * GameCanvas.screenHeight / 100;
			GameCanvas.drawStatLine(grfx, barWidth, GameCanvas.textLines[168], null, (" " + canvas.challengeScore).toCharArray());
		}
	}

	public static void drawLevelList(Graphics grfx)
	{

		int backgrcolor = 10539263;
		GameCanvas.fillBackground(grfx, backgrcolor);
		grfx.setColor(14216447);
		drawStarBurst(grfx, GameCanvas.centerX, GameCanvas.centerY, 60, canvas.frameCounter);
		int y = 15;
		int txt_y = -30 + canvas.frameCounter * 8;
		if (txt_y > 16)
		{
			txt_y = 16;
		}
		GameCanvas.drawBackdrop(grfx);

		canvas.drawTitleBar(grfx, txt_y, y);
		GameCanvas.setFont(0, 8);
		int name = 170;
		GameCanvas.drawChars(grfx, GameCanvas.textLines[name], GameCanvas.centerX, txt_y + 1, 17);
		if (canvas.frameCounter > 12)
		{
			name = 171;
			GameCanvas.drawChars(grfx, GameCanvas.textLines[name], GameCanvas.centerX, GameCanvas.screenHeight >> 2, 17);
		}
		if (canvas.frameCounter > 14)
		{
			// The text index steps by 3 for each bit position returned by lowestFlagBit.
			name = 175 + (GameCanvas.lowestFlagBit()) * 3;
			GameCanvas.drawChars(grfx, GameCanvas.textLines[name], GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.centerY >> 2), 17);
		}

		// This appears only after every line of lineTexts[0] has been revealed, one every two
		// frames.
		if (canvas.frameCounter > 16 + canvas.lineCounts[0] * 2)
		{
			GameCanvas.drawChars(grfx, GameCanvas.textLines[174], GameCanvas.centerX,
					(GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4), 17);
		}
		GameCanvas.setFont(1, 2);
		txt_y = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4);
		if (canvas.frameCounter > 16)
		{
			for (int i = 0; i < canvas.lineCounts[0]; i++)
			{
				if (canvas.frameCounter > 16 + i * 2)
				{
					GameCanvas.drawChars(grfx, canvas.lineTexts[0][i], GameCanvas.centerX, txt_y, 17);
				}
				// The position advances even for lines not yet drawn, so each line keeps its place
				// while the others appear.
				txt_y += 11;
			}
		}

		// The second block starts two frames after textLines[174] appears.
		if (canvas.frameCounter > 18 + canvas.lineCounts[0] * 2)
		{
			txt_y = (GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2);
			for (int i = 0; i < canvas.lineCounts[1]; i++)
			{
				if (canvas.frameCounter > 18 + canvas.lineCounts[0] * 2 + i * 2)
				{
					GameCanvas.drawChars(grfx, canvas.lineTexts[1][i], GameCanvas.centerX, txt_y, 17);
				}
				txt_y += 11;
			}
		}
	}

}
