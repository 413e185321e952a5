import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/**
	 * These stay at -1 until set. Every layout value divides or multiplies by them, so nothing may
	 * be painted before then.
	 */
	public static int W = -1, H = -1;
	static int screenHeight = 240;


	
	static boolean fullyLoaded;
	static int[] buffer = new int[1];

	static long creditsStartTime = 0L;
	static boolean hasStarted = false;

	static boolean paused = false;

	static boolean finished = false;
	static boolean gameOver;
	static boolean creditsDone;
	static int creditsTick;
	static boolean soundEnabled;
	static boolean dirty;
	static int unlockedLevels = 0;
	static byte animPhase = 0;
	static byte levelIndex3 = 1;
	/**
	 * These are indexed by level, using cursorIndex on the level select.
	 */
	static int bestTimes[];
	static int bestScores[];
	static int bestStars[];
	static int currentLevel = 0;
	static int font = 0;
	static boolean bonusActive;
	static int fadeStep;
	static int coins;
	static String messages[];
	static String levelNames[];
	static int cameraX3;
	static int cameraY3;
	static int bestTime;
	static int hitCount;
	static int currentType;
	static int lastKey = -1;
	static int loadProgress;
	static Image frameImage;
	static int colorPhase = 0;
	static int levelNumber;
	static int chapterNumber;
	/**
	 * The 13 entries are the colour-cycling palette. Every index into it is taken modulo its
	 * length.
	 */
	static int palette2[] = new int[] { 16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021, 11403098, 15659548, 16765557, 16760196 };
	static int cursorIndex;
	static Graphics offscreenGraphics = null;
    static String version;
    static String[] chapterTitles;
    static short[] levelMaxStars;
    /**
     * The length of this table sets how many tiles the level select has and where its scrolling
     * clamps.
     */
    static String[] levelFiles = { "level101.bin", "level102.bin", "level103.bin", "level104.bin", "level105.bin", "level106.bin", "level107.bin", "level108.bin", "level109.bin", "level110.bin", "level111.bin", "level112.bin", "level113.bin", "level114.bin", "level115.bin" };



	
	// Layout coordinates are given for a 120x130 reference screen and scaled to W x H.
	// Times are counted in frames, 22 per second.
	static void paintScreen(final Graphics graphics) {
		// States without a case here draw nothing.
		switch (CGame.state) {
		default:
			break;
		case 0: {
			drawLoadingScreen(graphics);
			break;
		}
		case 2: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the frame image is centred
			// horizontally by the x computation.
			graphics.drawImage(frameImage, (GameScreen.W - frameImage.getWidth()) / 2, GameScreen.H * 2 / 130, 20);
			graphics.setColor((GameScreen.cursorIndex == 0) ? 6579300 : 16777215);
			drawMenu(graphics, 88, GameScreen.H - GameScreen.H * 10 / 130 - 88);
			drawFooter(graphics);
			if (GameScreen.H > 132) {
				drawNavigation(graphics);
			} else {
				drawStatus(graphics, 1);
			}
			// While paused, the label blinks: shown for the first 500 ms of each second, hidden
			// for the rest.
			if (paused && System.currentTimeMillis() % 1000L < 500L) {
				drawText(graphics, GameScreen.messages[37], 1, 1, 20);
			}
			break;
		}
		case 4: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			drawHeading(graphics, GameScreen.messages[3]);
			graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
			// The highlight bar starts one unit above its text row: row 0 at 49, then 15 apart, so
			// cursor 1 puts it at 64.
			final int i = 49 + 15 * GameScreen.cursorIndex;
			graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
			graphics.fillRect(1, i * GameScreen.H / 130, GameScreen.W - 2, 11 * GameScreen.H / 130);
			int n = 0;
			// With at least one level unlocked there are two entries above messages[5], otherwise
			// one. n ends as the row index of messages[5], which is placed 15 units per row below
			// 50.
			if (GameScreen.unlockedLevels > 0) {
				graphics.setColor((GameScreen.cursorIndex == 0) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[2], 6 * GameScreen.W / 120, 50 * GameScreen.H / 130, 20);
				graphics.setColor((GameScreen.cursorIndex == 1) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[1], 6 * GameScreen.W / 120, 65 * GameScreen.H / 130, 20);
				n = 2;
			} else {
				graphics.setColor((GameScreen.cursorIndex == 0) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[6], 6 * GameScreen.W / 120, 50 * GameScreen.H / 130, 20);
				n = 1;
			}
			graphics.setColor((GameScreen.cursorIndex == n) ? 6579300 : 16777215);
			drawText(graphics, GameScreen.messages[5], 6 * GameScreen.W / 120, (50 + 15 * n) * GameScreen.H / 130, 20);
			graphics.setColor((GameScreen.cursorIndex == ++n) ? 6579300 : 16777215);
			drawHints(graphics);
			drawButtons(graphics);
			drawFooter(graphics);
			drawNavigation(graphics);
			break;
		}
		case 5: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			drawHeading(graphics, GameScreen.messages[1]);
			for (int j = 0; j < GameScreen.levelFiles.length; ++j) {
				final int baseX;
				// Level tiles sit 23 units apart from x=8, and five fit between 8 and 100. For
				// cursors 0 to 2 the row stays put. From 3 to length-3 it shifts so the selected
				// tile stays in the middle slot at x=54. From length-2 on, it is pinned so the
				// last tile sits at 100. The two shifted branches agree at cursor 12 (both -230),
				// so scrolling has no jump.
				int i = baseX = 8 + j * 23;
                if (GameScreen.cursorIndex > 2 && GameScreen.cursorIndex < GameScreen.levelFiles.length - 2) {
                    i = baseX + 23 * (2 - GameScreen.cursorIndex);
                } else if (GameScreen.cursorIndex <= 2) {
                    i = baseX;
                } else {
                    i = baseX - 23 * (GameScreen.levelFiles.length - 5);
                }
				// Only the five slots from 8 to 100 are drawn. Tiles shifted outside them are
				// skipped.
				if (i >= 8 && i <= 100) {
					// j <= unlockedLevels makes unlockedLevels the index of the highest open
					// level, so with 0 only level 1 is open.
					if (j <= GameScreen.unlockedLevels) {
						graphics.setColor(6447714);
						if (j == GameScreen.cursorIndex) {
							graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
							graphics.fillRect(i * GameScreen.W / 120, 24 * GameScreen.H / 130, 20 * GameScreen.W / 120, 20 * GameScreen.H / 130);
							graphics.setColor(6579300);
						} else {
							graphics.setColor(3684408);
							graphics.fillRect(i * GameScreen.W / 120, 24 * GameScreen.H / 130, 20 * GameScreen.W / 120, 20 * GameScreen.H / 130);
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(3158064);
						graphics.setColor(3684408);
						graphics.fillRect(i * GameScreen.W / 120, 24 * GameScreen.H / 130, 20 * GameScreen.W / 120, 20 * GameScreen.H / 130);
						graphics.setColor(6447714);
					}
					// Anchor 33 is HCENTER | BOTTOM in Graphics anchor bits. The same bits give 68
					// = BASELINE | LEFT and 72 = BASELINE | RIGHT elsewhere.
					drawText(graphics, new StringBuffer().append("").append(j + 1).toString(), (i + 10) * GameScreen.W / 120, 34 * GameScreen.H / 130 + (getCursor() + 1) / 2 - 1, 33);
				}
			}
			graphics.setColor(16777215);
			drawText(graphics, GameScreen.messages[18], 119 * GameScreen.W / 120, 60 * GameScreen.H / 130, 72);
			graphics.fillRect(8 * GameScreen.W / 120, 65 * GameScreen.H / 130, 80 * GameScreen.W / 120, 32 * GameScreen.H / 130);
			graphics.setColor(9737364);
			graphics.fillRect(88 * GameScreen.W / 120, 65 * GameScreen.H / 130, 32 * GameScreen.W / 120, 32 * GameScreen.H / 130);
			// Star ratings 4 and 5 get the cycling palette colour. Other ratings are drawn in a
			// fixed grey.
			final String s = starLabel(GameScreen.bestStars[GameScreen.cursorIndex]);
			if (GameScreen.bestStars[GameScreen.cursorIndex] == 4 || GameScreen.bestStars[GameScreen.cursorIndex] == 5) {
				graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
			} else {
				graphics.setColor(2105376);
			}
			drawText(graphics, s, 105 * GameScreen.W / 120, 81 * GameScreen.H / 130 + (getCursor() + 1) / 2 - 1, 33);
			// There is one 4x4 square per possible star, 6 units apart from x=11. The first
			// bestScores[cursorIndex] squares are lit.
			for (int k = 0; k < GameScreen.levelMaxStars[GameScreen.cursorIndex]; ++k) {
				final int i = 11 + k * 6;
				if (GameScreen.bestScores[GameScreen.cursorIndex] > k) {
					graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase - k - GameScreen.cursorIndex) % GameScreen.palette2.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect(i * GameScreen.W / 120, 90 * GameScreen.H / 130, 4 * GameScreen.W / 120, 4 * GameScreen.H / 130);
			}
			// Times are frame counts at 22 per second. For example, 1500 frames is 68 s plus 4
			// frames, shown as 1'08"18.
			final int minutes = GameScreen.bestTimes[GameScreen.cursorIndex] / 22 / 60;
			final int seconds = GameScreen.bestTimes[GameScreen.cursorIndex] / 22 % 60;
			final int centisecs = 100 * (GameScreen.bestTimes[GameScreen.cursorIndex] % 22) / 22;
			final String timeText = new StringBuffer().append(minutes).append("'").append((seconds < 10) ? "0" : "").append(seconds).append("\"").append((centisecs < 10) ? "0" : "").append(centisecs).toString();
			if (GameScreen.bestStars[GameScreen.cursorIndex] == 4 || GameScreen.bestStars[GameScreen.cursorIndex] == 5) {
				graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
			} else {
				graphics.setColor(8224125);
			}
			drawText(graphics, timeText, 84 * GameScreen.W / 120, 83 * GameScreen.H / 130, 72);
			drawText(graphics, new StringBuffer().append(GameScreen.cursorIndex + 1).append("").toString(), 26 * GameScreen.W / 120, 83 * GameScreen.H / 130, 0x41);
			drawHints(graphics);
			drawButtons(graphics);
			drawFooter(graphics);
			drawNavigation(graphics);
			break;
		}
		case 6: {
			final int offset = 0;
			graphics.setColor(3881787);
			graphics.fillRect(0, (0 + offset) * GameScreen.H / 130, GameScreen.W - 0, 88 * GameScreen.H / 130);
			graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase + 1) % GameScreen.palette2.length]);
			drawText(graphics, GameScreen.messages[19], 3 * GameScreen.W / 120, 12 * GameScreen.H / 130, 68);
			graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase + 2) % GameScreen.palette2.length]);
			final String levelText = (GameScreen.levelNumber < 10) ? new StringBuffer().append("0").append(GameScreen.levelNumber).toString() : new StringBuffer().append("").append(GameScreen.levelNumber).toString();
			drawText(graphics, new StringBuffer().append("").append(levelText).toString(), 40 * GameScreen.W / 120, 12 * GameScreen.H / 130, 68);
			// levelNumber is 1-based, hence the -1. Squares fill ten per row from the right
			// (column 9 - k%10), with rows 6 units apart.
			for (int k = 0; k < GameScreen.levelMaxStars[GameScreen.levelNumber - 1]; ++k) {
				final int column = 9 - k % 10;
				final int row = k / 10;
				if (GameScreen.hitCount > k) {
					graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase - k) % GameScreen.palette2.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect((67 + column * 6) * GameScreen.W / 120, (3 + row * 6) * GameScreen.H / 130, 4 * GameScreen.W / 120, 4 * GameScreen.H / 130);
			}
			String[] items;
			// The short menu drops the messages[8] entry, so the toggle at index 3 exists only in
			// the long menu. Index 2 is the same entry in both.
			if (GameOptions.shortPauseMenu) {
				items = new String[] { GameScreen.messages[22], GameScreen.messages[21], GameScreen.messages[7], GameScreen.messages[24], GameScreen.messages[23] };
			} else {
				items = new String[] { GameScreen.messages[22], GameScreen.messages[21], GameScreen.messages[7], GameScreen.messages[8], GameScreen.messages[24], GameScreen.messages[23] };
			}
			for (int j = 0; j < items.length; ++j) {
				final int rowY = 12 * j;
				int indent = 0;
				if (GameScreen.cursorIndex == j) {
					indent = 5;
					graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase + 3 + j) % GameScreen.palette2.length]);
				} else {
					graphics.setColor(16777215);
				}
                graphics.fillRect(1 * GameScreen.W / 120, (16 + rowY) * GameScreen.H / 130, 174 * GameScreen.W / 120, 11 * GameScreen.H / 130);
				if (GameScreen.cursorIndex == j) {
					graphics.setColor(3881787);
				} else {
					graphics.setColor(5592405);
				}
				drawText(graphics, items[j], (10 - indent) * GameScreen.W / 120, (24 + rowY) * GameScreen.H / 130, 68);
				// The guard keeps the levelIndex3 toggle off the short menu, where index 3 is a
				// different entry.
				if (!GameOptions.shortPauseMenu && j == 3) {
					drawText(graphics, (GameScreen.levelIndex3 == 1) ? GameScreen.messages[12] : GameScreen.messages[13], 80 * GameScreen.W / 120, (24 + rowY) * GameScreen.H / 130, 68);
				}
				if (j == 2) {
					drawText(graphics, (GameScreen.animPhase == 1) ? GameScreen.messages[12] : GameScreen.messages[13], 80 * GameScreen.W / 120, (24 + rowY) * GameScreen.H / 130, 68);
				}
			}
			break;
		}
		case 7: {
			graphics.setClip(0, 0, GameScreen.W, GameScreen.H);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			// Scrolling is driven by the milliseconds since creditsStartTime, so that must be set
			// on entering this state. paused also decides whether the version line gets the demo
			// suffix.
			drawScrollingText(graphics, 0, GameScreen.H / 8, GameScreen.W, Math.min(104 * GameScreen.H / 130 - GameScreen.H / 8, GameScreen.H - 2 * GameScreen.H / 8), new String[] { "Code / Prod.", "Alex Martin", " ", "Graphics", "Game design", "Sam Carter", " ", "Sound design", "Jordan Lee", "Chris Dubois", " ", "Publisher", "Example Media", " ", new StringBuffer().append("Version:").append(GameScreen.version).append(GameScreen.paused ? " demo" : "").toString(), " ", "Contact", "contact@studio.example" }, 24 / 2, System.currentTimeMillis() - GameScreen.creditsStartTime);
			drawHints(graphics);
			drawFooter(graphics);
			drawNavigation(graphics);
			break;
		}
		case 8: {
			graphics.setClip(0, 0, GameScreen.W, GameScreen.H);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			// The menu box starts a quarter down and is capped by both limits. For H=130 that is a
			// top of 32 and a height of min(72, 66) = 66.
			drawMenu(graphics, GameScreen.H / 4, Math.min(104 * GameScreen.H / 130 - GameScreen.H / 4, GameScreen.H - 2 * GameScreen.H / 4));
			drawHints(graphics);
			drawButtons(graphics);
			drawFooter(graphics);
			drawNavigation(graphics);
			break;
		}
		case 9: {
			int colorOffset = 0;
			// The fade runs for fadeStep 0 to 10 and goes from black (shade 255) to white (shade
			// 0). Each paint advances fadeStep and returns early, so painting itself drives the
			// fade and the result panel appears from the 12th paint.
			if (GameScreen.fadeStep <= 10) {
				final int shade = 255 * (10 - GameScreen.fadeStep) / 10;
				graphics.setColor(255 - shade, 255 - shade, 255 - shade);
				graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
				++GameScreen.fadeStep;
				return;
			}
			// After the fade, every paint advances coins, and the result panel's colour cycling
			// uses it as its clock.
			++GameScreen.coins;
			graphics.setColor(3487029);
			graphics.fillRect(1 * GameScreen.W / 120, 1 * GameScreen.H / 130, 126 * GameScreen.W / 120, 23 * GameScreen.H / 130);
			graphics.setColor(7697781);
			graphics.fillRect(2 * GameScreen.W / 120, 2 * GameScreen.H / 130, 124 * GameScreen.W / 120, 13 * GameScreen.H / 130);
			graphics.setColor(GameScreen.palette2[(GameScreen.coins + colorOffset++) % GameScreen.palette2.length]);
			final String levelText = (GameScreen.levelNumber < 10) ? new StringBuffer().append("0").append(GameScreen.levelNumber).toString() : new StringBuffer().append("").append(GameScreen.levelNumber).toString();
			drawText(graphics, new StringBuffer().append(GameScreen.messages[14]).append(levelText).toString(), 6 * GameScreen.W / 120, 11 * GameScreen.H / 130, 68);
			graphics.setColor(GameScreen.palette2[(GameScreen.coins + colorOffset++) % GameScreen.palette2.length]);
			drawText(graphics, GameScreen.messages[15], GameScreen.W - 6 * GameScreen.W / 120, 11 * GameScreen.H / 130, 72);
			// These are 3x3 squares 5 units apart. The first hitCount are lit, the rest grey.
			for (int i = 0; i < GameScreen.levelMaxStars[GameScreen.cursorIndex]; ++i) {
				final int starX = 5 + i * 5;
				if (GameScreen.hitCount > i) {
					graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase - i - GameScreen.cursorIndex) % GameScreen.palette2.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect(starX * GameScreen.W / 120, 18 * GameScreen.H / 130, 3 * GameScreen.W / 120, 3 * GameScreen.H / 130);
			}
			graphics.setColor(16777215);
			graphics.fillRect(1 * GameScreen.W / 120, 24 * GameScreen.H / 130, 126 * GameScreen.W / 120, 33 * GameScreen.H / 130);
			graphics.setColor(7697781);
			graphics.fillRect(0, 40 * GameScreen.H / 130, GameScreen.W, 1);
			graphics.fillRect(0, 57 * GameScreen.H / 130, GameScreen.W, 1);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[17]).append(":").toString(), 2 * GameScreen.W / 120, 35 * GameScreen.H / 130, 68);
			// This is the same frame-to-time split as the level select, but every field is
			// zero-padded. For example, 1500 becomes 01' 08" 18.
			final int minutes2 = GameScreen.cameraY3 / 22 / 60;
			final int seconds2 = GameScreen.cameraY3 / 22 % 60;
			final int hundredths2 = 100 * (GameScreen.cameraY3 % 22) / 22;
			drawText(graphics, new StringBuffer().append("").append((minutes2 < 10) ? new StringBuffer().append("0").append(minutes2).toString() : new StringBuffer().append("").append(minutes2).toString()).append("' ").append((seconds2 < 10) ? new StringBuffer().append("0").append(seconds2).toString() : new StringBuffer().append("").append(seconds2).toString()).append("\" ").append((hundredths2 < 10) ? new StringBuffer().append("0").append(hundredths2).toString() : new StringBuffer().append("").append(hundredths2).toString()).toString(), 119 * GameScreen.W / 120, 35 * GameScreen.H / 130, 72);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[16]).append(":").toString(), 2 * GameScreen.W / 120, 52 * GameScreen.H / 130, 68);
			// The penalty is shown as seconds,hundredths and gets a minus sign only when positive.
			// For example, 50 frames gives "-2,27".
			final int penaltySeconds = GameScreen.cameraX3 / 22;
			final int penaltyHundredths = 100 * (GameScreen.cameraX3 % 22) / 22;
			if (GameScreen.cameraX3 > 0) {
				graphics.setColor(GameScreen.palette2[(GameScreen.coins + colorOffset++) % GameScreen.palette2.length]);
			}
			drawText(graphics, new StringBuffer().append((GameScreen.cameraX3 > 0) ? "-" : "").append(penaltySeconds).append(",").append((penaltyHundredths < 10) ? new StringBuffer().append("0").append(penaltyHundredths).toString() : new StringBuffer().append("").append(penaltyHundredths).toString()).toString(), 119 * GameScreen.W / 120, 52 * GameScreen.H / 130, 72);
			if (GameScreen.bonusActive) {
				graphics.setColor(GameScreen.palette2[(GameScreen.coins + colorOffset++) % GameScreen.palette2.length]);
			} else {
				graphics.setColor(15658734);
			}
			graphics.fillRect(1 * GameScreen.W / 120, 58 * GameScreen.H / 130, 126 * GameScreen.W / 120, 15 * GameScreen.H / 130);
			final int bestMinutes = GameScreen.bestTime / 22 / 60;
			final int bestSeconds = GameScreen.bestTime / 22 % 60;
			final int bestHundredths = 100 * (GameScreen.bestTime % 22) / 22;
			graphics.setColor(3881787);
			drawText(graphics, new StringBuffer().append("").append((bestMinutes < 10) ? new StringBuffer().append("0").append(bestMinutes).toString() : new StringBuffer().append("").append(bestMinutes).toString()).append("' ").append((bestSeconds < 10) ? new StringBuffer().append("0").append(bestSeconds).toString() : new StringBuffer().append("").append(bestSeconds).toString()).append("\" ").append((bestHundredths < 10) ? new StringBuffer().append("0").append(bestHundredths).toString() : new StringBuffer().append("").append(bestHundredths).toString()).toString(), 119 * GameScreen.W / 120, 69 * GameScreen.H / 130, 72);
			graphics.setColor(0);
			graphics.fillRect(1 * GameScreen.W / 120, 73 * GameScreen.H / 130, 126 * GameScreen.W / 120, 54 * GameScreen.H / 130);
			graphics.setColor(16777215);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[18]).append(":").toString(), 45 * GameScreen.W / 120, 86 * GameScreen.H / 130, 72);
			graphics.setColor(16777215);
			graphics.fillRect(54 * GameScreen.W / 120, 74 * GameScreen.H / 130, 26 * GameScreen.W / 120, 26 * GameScreen.H / 130);
			if (GameScreen.currentType == 4 || GameScreen.currentType == 5) {
				graphics.setColor(GameScreen.palette2[(GameScreen.coins + colorOffset++) % GameScreen.palette2.length]);
			} else {
				graphics.setColor(0);
			}
			drawText(graphics, starLabel(GameScreen.currentType), 67 * GameScreen.W / 120, 87 * GameScreen.H / 130 + (getCursor() + 1) / 2, 33);
			drawLeftSoftKey(graphics, 0 * GameScreen.H / 130, GameScreen.messages[21]);
			drawText(graphics, 0 * GameScreen.H / 130, GameScreen.messages[20]);
			drawStatus(graphics, 0);
			break;
		}
		case 10: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			drawHeading(graphics, GameScreen.messages[5]);
			if (GameScreen.levelNames == null) {
				showMessage(GameScreen.messages[25], 114 * GameScreen.W / 120);
			}
			graphics.setColor(16777215);
			int y = 20 * GameScreen.H / 130;
			int line = GameScreen.cursorIndex;
			// The list starts at cursorIndex and stops at 85/130 of the height or at the last
			// name, whichever comes first.
			while (y < 85 * GameScreen.H / 130 && line < GameScreen.levelNames.length) {
				drawText(graphics, GameScreen.levelNames[line], 3 * GameScreen.W / 120, y, 20);
				y += getCursor();
				++line;
			}
			drawHints(graphics);
			if (GameScreen.cursorIndex < GameScreen.levelNames.length - 5 * GameScreen.H / 130) {
				drawText(graphics, 0, GameScreen.messages[20]);
			}
			drawFooter(graphics);
			drawNavigation(graphics);
			break;
		}
		case 12: {
			if (gameOver) {
				// creditsTick counts in steps of 4096. For the first 8 steps the whole screen is
				// blended between the current palette colour and black, with percent 0, 12, 25 ...
				// 87.
				if (creditsTick >> 12 < 8) {
					final int percent = 100 * (creditsTick >> 12) / 8;
					graphics.setColor(blendColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length], 0, percent));
					graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
					return;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
				graphics.setColor(16777215);
				// The credits scroll up one pixel per step. Each entry is placed by a fixed offset
				// from the previous one, so the block moves as a whole.
				int y = GameScreen.H - (creditsTick >> 12);
				drawText(graphics, "credits", GameScreen.W / 2, y, 17);
				y += 120;
				graphics.setColor(16777215);
				drawText(graphics, "game design", GameScreen.W / 2, y, 17);
				y += 24;
				int colorOffset = 0;
				graphics.setColor(GameScreen.palette2[((creditsTick >> 12) + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "Sam Carter", GameScreen.W / 2, y, 17);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "code", GameScreen.W / 2, y, 17);
				y += 24;
				graphics.setColor(GameScreen.palette2[((creditsTick >> 12) + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "Alex Martin", GameScreen.W / 2, y, 17);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "gfx", GameScreen.W / 2, y, 17);
				y += 24;
				graphics.setColor(GameScreen.palette2[((creditsTick >> 12) + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "Sam Carter", GameScreen.W / 2, y, 17);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "sfx", GameScreen.W / 2, y, 17);
				y += 24;
				graphics.setColor(GameScreen.palette2[((creditsTick >> 12) + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "Robin Hale", GameScreen.W / 2, y, 17);
				y += 24;
				graphics.setColor(GameScreen.palette2[((creditsTick >> 12) + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "taylor reed", GameScreen.W / 2, y, 17);
				y += 120;
				// The offsets above add up to 540, so the credits end once H - (creditsTick >> 12)
				// + 540 <= 26. For H=130 that is step 644 or later. Changing any spacing above
				// moves this end point.
				if (y <= 26) {
					GameScreen.creditsDone = true;
				}
				// The closing lines cycle at half the colorPhase rate.
				graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase / 2 + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "thanks", GameScreen.W / 2, y, 17);
				y += 12;
				graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase / 2 + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "for playing!", GameScreen.W / 2, y, 17);
				y += 24;
				graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase / 2 + colorOffset++) % GameScreen.palette2.length]);
				drawText(graphics, "studio.example", GameScreen.W / 2, y, 17);
				drawStatus(graphics, 0);
				break;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
				int row = 5;
				// Every name is listed centred, 12 reference units apart starting at 5, with no
				// scrolling.
				for (int line = 0; line < GameScreen.levelNames.length; ++line) {
					graphics.setColor(GameScreen.palette2[(GameScreen.colorPhase + line) % GameScreen.palette2.length]);
					drawText(graphics, GameScreen.levelNames[line], GameScreen.W / 2, row * GameScreen.H / 130, 17);
					row += 12;
				}
				drawFooter(graphics);
				drawNavigation(graphics);
				break;
			}
		}
		case 13: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			GameScreen.offscreenGraphics.setColor(16777215);
			drawCenteredText(graphics, GameScreen.messages[9], GameScreen.W >> 1, GameScreen.H >> 2, 17);
			drawText(graphics, GameScreen.messages[11], 1, GameScreen.H, 36);
			drawText(graphics, GameScreen.messages[10], GameScreen.W - 1, GameScreen.H, 40);
			break;
		}
		case 17: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			graphics.setColor(8224125);
			graphics.fillRect(1, 1, GameScreen.W - 2, 30 * GameScreen.H / 130);
			graphics.setColor(16777215);
			drawText(graphics, GameScreen.messages[19], 10 * GameScreen.W / 120, 14 * GameScreen.H / 130, 68);
			drawText(graphics, new StringBuffer().append("").append((GameScreen.chapterNumber < 10) ? new StringBuffer().append("0").append(GameScreen.chapterNumber).toString() : new StringBuffer().append("").append(GameScreen.chapterNumber).toString()).toString(), 10 * GameScreen.W / 120, 27 * GameScreen.H / 130, 68);
			graphics.setColor(16777215);
			// chapterNumber is 1-based.
			drawText(graphics, GameScreen.chapterTitles[GameScreen.chapterNumber - 1], GameScreen.W / 2, 70 * GameScreen.H / 130, 0x41);
			graphics.setColor(9671571);
			drawText(graphics, GameScreen.messages[40], 3 * GameScreen.W / 120, GameScreen.H + -14 * GameScreen.H / 130, 68);
			// A negative loadProgress hides the bar. Otherwise the clip width scales with the
			// percentage, so W=240 at 50 gives 120 px. The clip height is at least one pixel even
			// on short screens.
			if (GameScreen.loadProgress >= 0) {
				final int barWidth = GameScreen.W * GameScreen.loadProgress / 100;
				graphics.setClip(0, GameScreen.H + -8 * GameScreen.H / 130, barWidth, (1 * GameScreen.H / 130 < 1) ? 1 : (1 * GameScreen.H / 130));
				// This loop runs once and draws a single line of the bar.
				for (int j = 0; j < 1; ++j) {
					graphics.setColor(GameScreen.palette2[GameScreen.colorPhase % GameScreen.palette2.length]);
					graphics.fillRect(0, GameScreen.H + (-8 + j) * GameScreen.H / 130, GameScreen.W, 1);
				}
				// The clip is restored to the full screen so later drawing is not cut to the bar.
				graphics.setClip(0, 0, GameScreen.W, GameScreen.H);
				break;
			}
			break;
		}
		case 28: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.W, GameScreen.H);
			GameScreen.offscreenGraphics.setColor(16777215);
			// Before hasStarted, messages[34] or [35] is shown depending on paused. After it,
			// messages[35] or [36] is shown depending on fullyLoaded. The soft key labels appear
			// only once fullyLoaded.
			if (hasStarted) {
				drawCenteredText(graphics, GameScreen.messages[fullyLoaded ? 35 : 36], GameScreen.W >> 1, GameScreen.H >> 2, 17);
			} else {
				drawCenteredText(graphics, GameScreen.messages[paused ? 35 : 34], GameScreen.W >> 1, GameScreen.H >> 2, 17);
			}
			if (fullyLoaded) {
				drawText(graphics, GameScreen.messages[11], 1, GameScreen.H, 36);
				drawText(graphics, GameScreen.messages[10], GameScreen.W - 1, GameScreen.H, 40);
				break;
			}
			break;
		}
		}
	}

	
}
