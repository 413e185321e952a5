import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	static GameScreen instance;


	static int defaultScreenHeight = 240;

	static String message;

	static int[] values = new int[1];

	static boolean isPaused = false;

	static boolean stop = false;

	static boolean gameOver;

	static boolean soundMuted = false;

	static boolean flushSound;

	static boolean sndIdle;

	static int actor = 0;
	static int errCode = 0;
	static int blurText = 0;

	// scroll position of the bottom ticker
	static int tickerOffset;

	static String[] messages;

	// lines produced by tryText
	static String[] levelNames;

	static boolean actionStr;
	static boolean exitToInput;

	static int idleTimer = 0;
	static int yayVal;

	static boolean isCoin;
	static boolean endText;

	static Graphics offscreenGraphics = null;

	static boolean cutscene = false;

	public static boolean canvasSizePending = true;
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	public static Image offscreenImage = null;



	// signX selects the edge direction: 4, 16, 8 or 32
	static void drawSlantedEdge(Graphics g, int x, int y, int signX, int size, int dsize) {
		// Each pass shifts the run one pixel and shortens it by 2, so a size of 10 with a dsize of
		// 3 gives runs of 10, 8 and 6. The values of signX match the Graphics anchors LEFT, TOP,
		// RIGHT and BOTTOM.
		if (signX == 4) {
			for (int i = 0; i < dsize; i++) {
				g.fillRect(x - i, y + i, 1, size - 2 * i);
			}
		} else if (signX == 16) {
			for (int i = 0; i < dsize; i++) {
				g.fillRect(x + i, y - i, size - 2 * i, 1);
			}
		} else if (signX == 8) {
			for (int i = 0; i < dsize; i++) {
				g.fillRect(x + i, y + i, 1, size - 2 * i);
			}
		} else if (signX == 32) {
			for (int i = 0; i < dsize; i++) {
				g.fillRect(x + i, y + i, size - 2 * i, 1);
			}
		}
	}

	static void renderFrame(Graphics g) {
		// The real target is kept so the offscreen image can be copied onto it at the end.
		Graphics realG = g;

		// The canvas size is read once, before any scaled coordinate below uses screenWidth or
		// screenHeight.
		if (canvasSizePending) {
			canvasSizePending = false;
			instance.updateCanvasSize(g);
		}

		if (GameOptions.isAutoPause()) {
			instance.pauseGame(false);
		}

		g = offscreenImage != null ? offscreenImage.getGraphics() : g;

		g = offscreenImage != null ? offscreenImage.getGraphics() : g;
		offscreenGraphics = g;

		if (cutscene) {
			System.out.println("pause");
			offscreenGraphics.setColor(0xffffff);
			offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			offscreenGraphics.setColor(0);
			drawCaption(offscreenGraphics, messages[31], screenWidth / 2, screenHeight / 2, 2048 * screenWidth / 120, 4096 * screenHeight / 130, 1 * screenWidth / 120, 0 * screenHeight / 130, 3);
			return;
		}

		if (CGame.isGameOver == 3) {
			// On even idleTimer ticks nothing is drawn or copied, which makes the frame blink.
			if (isCoin && endText && (idleTimer % 2 == 0)) {
				return;
			}

			drawBoard(offscreenGraphics);
			drawStatus();
			drawActors(offscreenGraphics);
			drawOverlay(offscreenGraphics);

			if (actionStr && (idleTimer % 2 == 0)) {
			}
		} else {
			paintScreen(offscreenGraphics);
		}


		if (exitToInput) {

			offscreenGraphics.setColor(0xff00ff);
			offscreenGraphics.drawString("" + yayVal, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}

		// Once the image is copied, offscreenGraphics points back at the real target until the
		// next frame.
		if (offscreenImage != null) {
			realG.drawImage(offscreenImage, 0, 0, 0);
			offscreenGraphics = realG;
		}

	}


	// wraps s into lines no wider than width, stored in levelNames
	static void tryText(String s, int width) {
		int w = 0;
		int line = 0;
		int breakPos = 0;

		Vector lines = new Vector();

		int i;

		for (i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ' ' || s.charAt(i) == 10) {
				breakPos = i;
			}

			w += charWidth(s.charAt(i));

			// A newline forces a break even when the width has not been reached.
			if (w >= width || s.charAt(i) == 10) {
				// If there is no space since the line start, the line is cut at i.
				if (breakPos == line) {
					lines.addElement(s.substring(line, i));
					breakPos = i + 1;
					line = breakPos;
					w = 0;
				} else {
					lines.addElement(s.substring(line, breakPos));
					// Otherwise the line is cut at the last space, and scanning resumes just after
					// it.
					i = breakPos;
					line = ++breakPos;
					w = 0;
				}
			}
		}

		// Any partial last line is kept only if it has nonzero width.
		if (w != 0) {
			lines.addElement(s.substring(line, i));
		}

		levelNames = new String[lines.size()];

		for (i = 0; i < lines.size(); i++) {
			levelNames[i] = (String) lines.elementAt(i);
		}

		lines.removeAllElements();
		lines = null;
	}


	static void drawHUDText(Graphics g, String s, int x, int y, int a) {
		drawText(g, s, x, y, a);
	}


	static void drawLeftMsg(Graphics g) {
		drawLeftButton(g, 0, messages[0]);
	}


	static void drawLeftButton(Graphics g, int yInc, String msg) {

		// This draws into offscreenGraphics whatever g is passed. Positions scale from a 120 by
		// 130 grid, so 3 * 240 / 120 = 6.
		offscreenGraphics.setColor(0xffffff);

		drawText(offscreenGraphics, msg, 3 * screenWidth / 120, (110 - yInc) * screenHeight / 130, 20);
		drawSlantedEdge(offscreenGraphics, 6 * screenWidth / 120, (104 - yInc) * screenHeight / 130, 32, 11 * screenWidth / 120, 6 * screenHeight / 130);
	}


	static void drawOkButton(Graphics g) {
		drawRightButton(g, 0, "ok");
	}

	static void drawRightButton(Graphics g, int yInc, String msg) {

		offscreenGraphics.setColor(0xffffff);

		drawText(offscreenGraphics, msg, 117 * screenWidth / 120, (110 - yInc) * screenHeight / 130, 24);
		drawSlantedEdge(offscreenGraphics, 103 * screenWidth / 120, (104 - yInc) * screenHeight / 130, 32, 11 * screenWidth / 120, 6 * screenHeight / 130);
	}


	static String rankName(int n) {
		if (n == 0) {
			return "D";
		}
		if (n == 1) {
			return "C";
		}
		if (n == 2) {
			return "B";
		}
		if (n == 3) {
			return "A";
		}
		if (n == 4) {
			return "S";
		}
		if (n == 5) {
			return "S+";
		}

		// Only 0 to 5 have a rank. Any other value gives an empty string.
		return "";
	}


	static void drawTitleBar(Graphics g, String s) {
		g.setColor(0x3b3b3b);
		g.fillRect(0x01, 0x01, screenWidth - 6 - 4, 11 * screenHeight / 130 + 4);
		g.setColor(0x7d7d7d);
		g.fillRect(0x03, 0x03, screenWidth - 6, 11 * screenHeight / 130);
		g.setColor(0xffffff);
		drawText(g, s, screenWidth / 2, 4 * screenHeight / 130, 17);
	}


	static void drawTicker(Graphics g) {

		if (screenHeight > 132) {

			g.setColor(0x828282);
			g.fillRect(0, screenHeight - 9 * screenHeight / 130, screenWidth, 9 * screenHeight / 130);
			g.setColor(0xbcbcbc);
			// The text scrolls with a period of screenWidth plus five spaces.
			drawText(g, "Tidewell Games 2009", screenWidth + 10 - tickerOffset % (screenWidth + 5 * charWidth(' ')), screenHeight - 9 * screenHeight / 130 - 2, 20);

			// A second copy one period behind keeps the text wrapping around without a gap.
			if (tickerOffset > screenWidth / 2) {
				drawText(g, "Tidewell Games 2009", screenWidth + 10 - (tickerOffset % (screenWidth + 5 * charWidth(' ')) + (screenWidth + 5 * charWidth(' '))),
						screenHeight - 9 * screenHeight / 130 - 2, 20);
			}
		}

		// The offset advances even on screens too short to show the ticker.
		tickerOffset++;
	}
}
