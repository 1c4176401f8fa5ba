package com.ixtatec;

import com.ixtatec.pillowfight.Pillowfight;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Engine {
	public static int[] animOffsets;
	public static int[] itemFlags;

	public static final Random random;
	public static boolean confirmLocked;
	private static int blinkCounter;
	private static boolean initialized;
	public static int cursorPos;
	public static int sequenceCount;
	public static int sequenceLength;
	public static int dialogTimer;
	public static boolean cngMode;
	public static String currentName;
	public static String pendingName;
	public static int difficultyLevel;
	public static GameCanvas canvas;
	public static final int[] angleTable;
	public static final int[] cycleOffsets;
	public static final int[] bluePalette;
	public static final int[][] palettes;
	// rounding offset for 8.8 fixed-point coordinates
	public static final int halfFixed;

	// Names are stored as UTF-16 characters, low byte first
	private static void saveRecords() {
	// A full store sets saveFailed, so every later save is skipped until it is cleared.
	if (!canvas.saveFailed) {
			RecordStore rs = null;
			try {
			try {rs = RecordStore.openRecordStore("UNITY", true);
				char[] newpendingNames = Engine.pendingName.toCharArray();
				char[] newNames = Engine.currentName.toCharArray();
				byte[] newpendingNamesBytes = new byte[newpendingNames.length * 2];
				byte[] newNamesBytes = new byte[newNames.length * 2];

				for (int i = 0; i < newpendingNames.length; i++) {
					// Each char becomes two bytes, low byte first, e.g. 'A' (0x0041) is stored as
					// 0x41, 0x00.
					newpendingNamesBytes[i * 2 + 0] = ((byte) (newpendingNames[i] & 0xff));
					newpendingNamesBytes[i * 2 + 1] = ((byte) (newpendingNames[i] >> 8 & 0xff));
				}

				for (int j = 0; j < newNames.length; j++) {
					newNamesBytes[j * 2 + 0] = ((byte) (newNames[j] & 0xff));
					newNamesBytes[j * 2 + 1] = ((byte) (newNames[j] >> 8 & 0xff));
				}

				// Record ids 1 and 2 are assumed: the first save into an empty store adds pending
				// then current name, so they get ids 1 and 2, and later saves overwrite those ids
				// in the same order that initFromAppProperties reads them.
				if (rs.getNumRecords() < 1) {
					rs.addRecord(newpendingNamesBytes, 0, newpendingNamesBytes.length);
					rs.addRecord(newNamesBytes, 0, newNamesBytes.length);
				} else {
					rs.setRecord(1, newpendingNamesBytes, 0, newpendingNamesBytes.length);
					rs.setRecord(2, newNamesBytes, 0, newNamesBytes.length);
				}

	}
			catch (RecordStoreFullException e) {canvas.saveFailed = true;}
			catch (RecordStoreException ex) {
				//<-- ignore!!! --> 
			}
			} finally {
				try {
					// If openRecordStore threw, rs is still null; the resulting exception is
					// swallowed here.
					rs.closeRecordStore();
				} catch (Exception ignored) {
					//<-- ignore!!! --> 
				}

			}
		}
	}

	public static void initFromAppProperties(Pillowfight midlet) {
		String operatorCommunity = midlet.getAppProperty("OPERATORCOMMUNITY");
		midlet.getAppProperty("UNITYLANGUAGE");
		String deployedProperty = midlet.getAppProperty("UNITYDEPLOYED");
		// Deployed unless the property is missing or exactly "0".
		boolean deployed = deployedProperty != null && 0 != deployedProperty.compareTo("0");
		difficultyLevel = 0;
		// Level stays 0 when the community is missing or unknown, in demo mode, or when not
		// deployed; IPC gives 1, CNG gives 2 and turns on cngMode.
		if (operatorCommunity != null && !GameCanvas.demoMode && deployed) {
			if (operatorCommunity.equals("IPC")) {
				difficultyLevel = 1;
			} else if (operatorCommunity.equals("CNG")) {
				difficultyLevel = 2;
				cngMode = true;
			}
		}

		confirmLocked = difficultyLevel != 0;
		if (difficultyLevel != 0) {
			RecordStore rs = null;
			// Reset first so a missing store or record leaves the names empty, never null.
			pendingName = "";
			currentName = "";

			try {
				// Opened without create, so a missing store throws and both names stay empty.
				rs = RecordStore.openRecordStore("UNITY", false);
				if (rs != null) {
					byte[] records = rs.getRecord(1);
					if (records != null) {
						int size = records.length / 2;
						char[] chars = new char[size];

						for (int i = 0; i < size; i++) {
							// Each byte pair is rebuilt as low + high << 8; an odd trailing byte
							// is dropped by the length / 2 above.
							chars[i] = (char) (records[i * 2 + 0] + (records[i * 2 + 1] << 8));
						}

						pendingName = new String(chars);
					}

					records = rs.getRecord(2);
					if (records != null) {
						int size = records.length / 2;
						char[] chars = new char[size];

						for (int i = 0; i < size; i++) {
							chars[i] = (char) (records[i * 2 + 0] + (records[i * 2 + 1] << 8));
						}

						currentName = new String(chars);
					}
				}
			} catch (RecordStoreNotFoundException e) {
				//<-- ignore!!! --> 
			} catch (RecordStoreException ex) {
				//<-- ignore!!! --> 
			} finally {
				try {
					// rs is null here when the open threw; that exception is ignored.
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
		// Sorts the three vertices by y into min, mid and max; min takes the first vertex whose y
		// is not above either other vertex.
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

		GameCanvas.resetClip(g);
		lineStart = p[min][1] - p[mid][1];
		// Despite its name, dyMinMid holds the x step per row along the min-mid edge; dyMidMax
		// holds the step along min-max and dxMidMax along mid-max. A zero-height edge gets step 0
		// so nothing divides by zero.
		int dyMinMid = lineStart != 0 ? fixedDivide((p[min][0] - p[mid][0]) << 8, lineStart << 8) : 0;
		int dyMinMax = p[min][1] - p[max][1];
		int dyMidMax = dyMinMax != 0 ? fixedDivide((p[min][0] - p[max][0]) << 8, dyMinMax << 8) : 0;
		dyMinMax = p[mid][1] - p[max][1];
		int dxMidMax = dyMinMax != 0 ? fixedDivide((p[mid][0] - p[max][0]) << 8, dyMinMax << 8) : 0;
		// Adding halfFixed makes the later >> 8 round to the nearest pixel instead of truncating.
		lineStart = (p[min][0] << 8) + halfFixed;
		// When the top edge is flat, the second edge starts at mid's x instead of sharing min's x.
		int lineEnd = dyMinMid == 0 ? (p[mid][0] << 8) + halfFixed : lineStart;

		// Rows run from min y up to, but not including, max y, so a zero-height triangle draws
		// nothing.
		for (int y = p[min][1]; y < p[max][1]; ++y) {
			g.drawLine(lineStart >> 8, y, lineEnd >> 8, y);
			lineStart += dyMidMax;
			// Once past mid's row, the second edge switches to the mid-max slope.
			lineEnd += y < p[mid][1] ? dyMinMid : dxMidMax;
		}

	}

	public static void drawArcRing(Graphics g, int x, int y, int w, int h, int xOffset, int yOffset, int step, int palette, int mode) {
		int diameter = w * 2;
		int v2;
		if(mode != 0 && mode != 2)
		v2 = xOffset;
		else
			v2=yOffset;
		// Modes 1 and 3 cycle colours with xOffset, modes 0 and 2 with yOffset; e.g. step 4 and
		// offset 10 shift the palette start by 2.
		int offset = v2 / step % cycleOffsets.length;
		g.setClip(x, y, w + 1, h);
		switch (mode) {
			case 0: {
				int i=0;
				// Taking the offset modulo step keeps the start within one step of the edge, so
				// the arc count stays bounded however far it scrolls.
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

	private static int drawWrappedSprite(Graphics g, Image sheet, short[] frame, int x, int y, int anchor) {
		int drawWidth = frame[2];
		// Anchor bits follow the Graphics constants: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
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

		// The scene repeats every 180 pixels; a sprite crossing a screen edge is drawn twice, once
		// 180 pixels to the other side.
		int shift = (GameCanvas.scrollX + canvas.fighterHuman.bounce) % 180;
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

	public static void drawScene(Graphics g) {
		GameCanvas.resetClip(g);
		if (GameCanvas.stage == 2) {
			Image train = GameScreen.getImage(64);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[30], 81, 124, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[31], 81, 155, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 95, 133, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 116, 134, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 95, 158, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 116, 159, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 60, 133, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 39, 134, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 60, 158, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[26], 39, 159, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 137, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 137, 160, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 0, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 0, 160, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 147, 135, 20);
			drawWrappedSprite(g, train, GameCanvas.spriteFrames[25], 147, 160, 20);
		}

		Image pillar = GameScreen.getImage(60);

		int startX;
		// Steps back until startX <= 0 so the first pillar covers the left screen edge.
		for (startX = (GameCanvas.scrollX + canvas.fighterHuman.bounce) % sequenceLength; startX > 0; startX -= sequenceLength) {
			//<-- until startX <= 0 do --> 
		}

		int index = 0;
		int pillarWidth;

		for (; startX < GameCanvas.screenWidth; startX += pillarWidth) {
			int animStart = Engine.animOffsets[index];
			int pillarHeight = GameCanvas.spriteFrames[animStart + 43][3];
			pillarWidth = GameCanvas.spriteFrames[animStart + 43][2];
			int yPos = GameCanvas.screenHeight - pillarHeight - 25;
			// Flagged items are drawn 2 pixels higher than the others.
			if (itemFlags[index] != 0) {
				pillarHeight = 0;
			} else {
				pillarHeight = 2;
			}

			GameCanvas.drawSprite(g, pillar, startX, yPos + pillarHeight - 5, GameCanvas.spriteFrames[animStart + 43], 0);
			++index;
			// Pillar indices wrap at sequenceCount, repeating the pattern across the screen.
			if (index >= sequenceCount) {
				index = 0;
			}
		}

		GameCanvas.resetClip(g);
		g.setColor(3152401);
		g.fillRect(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 2);
	}

	public static void drawBoxOutline(Graphics g, int x, int y, int w, int h, int colorIndex) {
		GameCanvas.resetClip(g);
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

	public static void drawProgressBar(Graphics g, int x, int y, int value, boolean animate) {
		int left = x - 14;
		g.setColor(16747945);
		g.setClip(0, y, GameCanvas.screenWidth, 14);
		g.fillRect(0, y, left, 14);
		// A non-zero value puts the third vertex at the top, a zero value at the bottom, flipping
		// the slant of the diagonal edge.
		fillTriangle(g, left, y, left, y + 14, x, value != 0 ? y : y + 14);
		if (animate) {
			g.setColor(17799);
			g.fillRect(x + 3, y, GameCanvas.screenWidth - x + 3, 14);
			fillTriangle(g, value == 0 ? left + 3 : left, y, value == 0 ? x + 3 : left, y + 14, value == 0 ? x + 3 : x, value == 0 ? y : y + 14);
		}

	}

	public static void drawBlinkArrows(Graphics g, int x, int y, int h, int frame, boolean showUp, boolean showDown) {
		// The counter moves by one only on even frames and reverses direction at 3 and at 0 or
		// below; initialized holds the direction.
		if ((frame & 1) == 0) {
			if (initialized) {
				if (++blinkCounter >= 3) {
					initialized = !initialized;
				}
			} else if (--blinkCounter <= 0) {
				initialized = !initialized;
			}
		}

		g.setColor(13179463);
		if (showUp) {
			// The arrows move further from the box as blinkCounter grows.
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

	private static void drawTextInput(Graphics g, boolean useCursor, int cursor, char[] text, int x, int y, int w, int h) {
		y += 2;
		x += 1;
		g.setClip(x - 1, y - 2, w, h);
		g.setColor(16777215);
		g.fillRect(x - 1, y - 2, w, h);
		drawBoxOutline(g, x - 1, y - 2, w, h, 0);
		GameCanvas.setFontMode(1, 2);
		// With a cursor, only the first cursor characters are drawn.
		int endIndex = useCursor ? cursor : text.length;

		for (int i = 0; i < endIndex; ++i) {
			char c = text[i];
			// The caret replaces the character at cursorPos and blinks on for 2 frames, off for 2.
			if (useCursor && i == cursorPos && GameCanvas.instance.frameCounter / 2 % 2 == 0) {
				c = '|';
			}

			GameCanvas.drawChar(g, c, x, y, 0);
			// Fixed 7-pixel advance per character.
			x += 7;
		}

	}

	private static void drawGauge(Graphics g, GameScreen[] target) {
		int baseY = GameCanvas.screenHeight - 15;
		// Fill width scales moveCount to 70 pixels, e.g. 50 gives 35.
		int width = 70 * target[0].moveCount / 100;
		boolean highlight = target[0].moveCount >= 100;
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
		int segments = bluePalette.length - 1;
		if (highlight) {
			drawStarBurst(g, 89, baseY + 3, 16, -20);
		}

		g.setClip(20, baseY, width, height);
		dialogTimer = GameCanvas.instance.frameCounter;

		for (int i = segments - 1; i >= 0; --i) {
			if (highlight) {
				// When full, the segment colours rotate with the frame counter.
				colorIndex = (i + dialogTimer) % segments;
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

	private static void drawSpinWheel(Graphics g, boolean flipped, int progress) {
		int centerX = GameCanvas.anchorX;
		int outerEdge;
		int innerEdge;
		// Scales progress to 52 pixels, e.g. 50 gives 26; below 66 palette 3 is used, otherwise 0.
		int wheelExtent = progress * 52 / 100;
		int palette = progress < 66 ? 3 : 0;
		if (flipped) {
			centerX -= 12;
			innerEdge = centerX - 54;
			outerEdge = centerX - 50;
		} else {
			centerX += 12;
			innerEdge = centerX + 54;
			outerEdge = centerX + 50;
		}

		GameCanvas.resetClip(g);
		g.setColor(16777215);
		g.drawLine(centerX, 17, outerEdge, 17);
		g.drawLine(centerX, 25, innerEdge, 25);
		g.drawLine(outerEdge, 17, innerEdge, 25);
		outerEdge = GameCanvas.anchorX;
		// innerEdge is reused as the direction sign and outerEdge as the running x.
		innerEdge = flipped ? -1 : 1;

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
			int _xOffset = outerEdge;
			for (y = 18; y < 25; ++y) {
				// Every even row shifts one pixel outward, slanting the bands.
				if (y > 0 && y % 2 == 0) {
					_xOffset += innerEdge;
				}
				int _yoffset;
				// The first and last rows are 20 pixels longer than the others.
				switch (y-18) {
                  case 0:
                  case 6:
                      _yoffset=wheelSize+20;
                      break;
                  default:
				  _yoffset=wheelSize;
				  break;
				}
				g.drawLine(_xOffset, y, _xOffset - innerEdge * _yoffset * wheelExtent / 100, y);
			}
		}

	}
}
