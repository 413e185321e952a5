import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that loads levels and image banks into static per-level arrays. Each load replaces
 * all of them.
 */
final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	private static final int TILE_PIXELS = 30;
	private static final int MAX_DRAW_ENTRIES = 50;
	private static final short VISIBLE_SHADOW_BLOCK = 11;
	static int screenHeight = 240;
	static String[] languageCodes = { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };
	static int[] valueHolder = new int[1];
	static boolean enabled = false;
	static boolean active;
	static int currentLevel = 0;
	static int gameMode;
	static int fallCount;
	static int cameraX3;
	static int cameraY3;
	static int bestTime;
	static int hitCount;
	static int currentType;
	static int lastKey = -1;
	static int focusIndex = -1;
	static int activeSlot = -1;
	static short[][] frameTable;
	static int storedCount;
	static int storedIndex;
	static int[] actorTarget;
	static short levelIndex2;
	static byte[] levelData;
	static short[] entityY;
	static short[] itemY;
	static int platformCount;
	static int[] entityType;
	static int[] entityState;
	static int[] entityTimer;
	static byte[] sectionData;
	static byte[] slotLimit;
	static byte[] platformFlags;
	static byte[] slotMode;
	static byte[] slotActive;
	static short[] linkIndex;
	static short[] platformArg;
	static byte[] itemType;
	static byte[] itemState;
	static boolean[] itemActive;
	static short[] enemyX;
	static short[][] enemyPaths;
	static byte[] spriteTimers;
	static int checkpointCount;
	static int[] checkpointX2;
	static int[] checkpointY;
	static int[] checkpointZ;
	static short[] bulletX;
	static short[] bulletY;
	static int fadeInTicks;
	static int fadeOutTicks;
	static short[] animStep2;
	static byte[] animActive;
	static byte[] enemyFrame;
	static byte[] enemyAnimB;
	static byte[] animDirection;
	static short[][] enemyPathX;
	static short[][] enemyPathY;
	static short[][] enemyPathZ;
	static short[] blockX;
	static short[] blockY;
	static short[] blockZ;
	static short[] blockWidth;
	static short[] blockHeight;
	static short[] blockHealth;
	static int[] animX;
	static int[] animY;
	static int[] animZ;
	static short[] enemyTargetA;
	static short[] enemyTargetB;
	static short[] enemyTargetC;
	static byte[] enemyFlag;
	static byte[] enemyState;
	static short[] entityX;
	static byte[] enemyPointIndex;
	static byte[] enemyPointCount;
	static byte[] enemyTarget;
	static short[] doorPosition;
	static short[][] animFrames2;
	static short[][] animTimes;
	static short blockCount;
	static int[] checkpointX;
	static short inactiveCount;
	static int activeSpriteCount;
	static int[] bumperRadius;
	static int[] bumperBaseRadius;
	static int[] bumperX;
	static int[] bumperY;
	static int[] bumperZ;
	static int[] bumperHitTimer;
	static int[] bumperFlash;
	static boolean[] bumperOffBoard;
	static int boxCount;
	static int[] boxX;
	static int[] boxY;
	static int[] boxZ;
	static byte[] boxType;
	static byte[] boxColor;
	static byte[] boxHit;
	static short[] bossX;
	static int ballCount;
	static short[] ballMinX;
	static short[] ballMinY;
	static short[] ballMaxX;
	static short[] ballMaxY;
	static byte[] ballDirX;
	static byte[] ballDirY;
	static int activeCheckpoint;
	static int effectCount;
	static int[] effectX;
	static int[] effectY;
	static int[] effectZ;
	static byte[] keyState2;
	static int[] doorX;
	static boolean[] doorOpen;
	static byte[] portalCooldown;
	static boolean[] portalSeen;
	static byte[] enemyWakeFlag;
	static short[] enemyRange;
	static byte[] enemyHitCount;
	static int[] enemyLastX;
	static int[] enemyLastY;
	static int[] enemyLastZ;
	static byte[] enemyDeathFlag;
	static short[] enemyScore;
	static byte[] enemyGroup;
	static int[] bumperAnimX;
	static int[] bumperAnimY;
	static boolean[] lavaOn;
	static byte[] savedPlatformBytes;
	static Image[][] spriteImages;
	static int[][] tileCache;
	static short[] drawIndex;
	static short[] drawFrame;
	static short[] drawIndex2;
	static short[] drawLayer;
	static short[] drawSprite;
	static short[] drawPosX;
	static short[] drawPosY;
	static short[] drawPosZ;
	static short[] drawWidth;
	static short[] drawHeight;
	static short[] drawAlpha;
	static int[] slotKind;
	static short[] drawScreenX;
	static short[] drawScreenY;
	static short[] slotFrame;
	static short[] slotSound;
	static short[] drawSourceX;
	static short[] drawSourceY;
	static short drawCount;
	static byte[][] tileBlockA;
	static byte[][] tileBlockB;
	static byte[][] tileBoundsA;
	static byte[][] tileBoundsB;
	static byte[][] tileFlags;
	static short mapWidth;
	static short mapHeight;
	static short cellWidth;
	static short cellHeight;
	static short gridCols;
	static short gridRows;
	static byte mapLayers;
	static byte[][] mapTiles;
	static byte[] occupancyBits;
	static byte blockSize;
	static short cameraX2;
	static short cameraY2;
	static short renderBiasA;
	static short renderBiasB;
	static short levelPixelD;
	static int levelNumber;
	static int levelSelect = -1;
	static int startX;
	static int startY;
	static int startZ;
	static int cellX;
	static int cellY;
	static int cellLevel;
	static int cellCounter;
	static short timeLeft;
	static int stageNumber;
	static boolean gameOver2;
	static int frameCounter;
	static String[] LEVEL_FILES = {
			"level101.bin", "level102.bin", "level103.bin", "level104.bin", "level105.bin",
			"level106.bin", "level107.bin", "level108.bin", "level109.bin", "level110.bin",
			"level111.bin", "level112.bin", "level113.bin", "level114.bin", "level115.bin"
	};
	static int currentMenuIndex = 0;

	/**
	 * Reads one level file strictly in its stored order, so every read, including the skipped
	 * ones, must match the file layout. c is only passed on to drawAndWait. The step values passed
	 * to drawAndWait rise from 2 to 99 through the load.
	 */
	static void readLevel(InputStream s, boolean c) {
		CGame.readLength(s);
		CGame.skipBytes(CGame.readLength(s), s);
		for (int i = 0; i < 5; i++)
			CGame.readShort(s);
		CGame.readShort(s);
		mapLayers = (byte) CGame.readByte(s);
		mapWidth = CGame.readShort(s);
		mapHeight = CGame.readShort(s);
		cellWidth = CGame.readShort(s);
		cellHeight = CGame.readShort(s);
		gridCols = CGame.readShort(s);
		gridRows = CGame.readShort(s);
		blockSize = (byte) CGame.readByte(s);
		drawAndWait(2, c);
		cameraX2 = CGame.readShort(s);
		cameraY2 = CGame.readShort(s);
		// Results are cut to short. They stay exact only while cameraX2 is at most 2520 and
		// cameraY2 at most 4095.
		renderBiasA = (short) (cameraX2 * 13);
		renderBiasB = (short) (cameraY2 * 8);
		levelPixelD = (short) (mapLayers * 16);
		drawAndWait(4, c);
		// Rounds up to whole bytes, one bit per grid cell. For example, 10 cells need 2 bytes.
		occupancyBits = new byte[(gridCols * gridRows + 7) / 8];
		CGame.readFully(occupancyBits, s);
		drawAndWait(5, c);
		tileBlockB = new byte[gridCols * gridRows][];
		tileBlockA = new byte[gridCols * gridRows][];
		tileBoundsA = new byte[gridCols * gridRows][];
		tileBoundsB = new byte[gridCols * gridRows][];
		tileFlags = new byte[gridCols * gridRows][];
		drawAndWait(8, c);
		for (int n = 0; n < gridCols * gridRows; n++) {
			// occupancy bits are packed most significant bit first
			if ((occupancyBits[n / 8] >> 8 - (n % 8 + 1) & 1) == 1) {
				// The bounds arrays hold two entries per cell, so the loop clears both halves at j
				// and j + length.
				tileBlockB[n] = new byte[blockSize * blockSize];
				tileBlockA[n] = new byte[blockSize * blockSize];
				tileBoundsA[n] = new byte[blockSize * blockSize * 2];
				tileBoundsB[n] = new byte[blockSize * blockSize * 2];
				tileFlags[n] = new byte[blockSize * blockSize];
				for (int j = 0; j < tileBlockA[n].length; j++) {
					tileBlockB[n][j] = 0;
					tileBlockA[n][j] = 0;
					tileBoundsA[n][j] = 0;
					tileBoundsA[n][j + tileBlockA[n].length] = 0;
					tileBoundsB[n][j] = 0;
					tileBoundsB[n][j + tileBlockA[n].length] = 0;
					tileFlags[n][j] = 0;
				}
			}
		}
		drawAndWait(11, c);
		// Row 0 stays null and layers are indexed 1 to mapLayers. Every mapTiles write below
		// therefore needs a layer index of at least 1.
		mapTiles = new byte[mapLayers + 1][];
		drawAndWait(15, c);
		for (int i = 1; i < mapTiles.length; i++) {
			mapTiles[i] = new byte[mapWidth * mapHeight];
			// Each file byte holds eight cells, most significant bit first. The last byte may
			// carry unused bits. For example, 20 cells read 3 bytes and use only 4 bits of the
			// third.
			for (int j = 0; j < mapTiles[i].length; j += 8) {
				short g = CGame.readByte(s);
				for (int k = 0; k < 8; k++) {
					if (j + k < mapTiles[i].length)
						mapTiles[i][j + k] = (byte) (g >> 8 - (k + 1) & 1);
				}
			}
		}
		drawAndWait(18, c);
		buildTiles();
		drawAndWait(20, c);
		startX = CGame.readShort(s);
		startY = CGame.readShort(s);
		startZ = CGame.readShort(s);
		CGame.readShort(s);
		cellX = CGame.readShort(s);
		cellY = CGame.readShort(s);
		cellLevel = CGame.readShort(s);
		// Cells are row-major, so the index is x + y × mapWidth. This cell is overwritten with the
		// shadow block value.
		mapTiles[cellLevel][cellX + cellY * mapWidth] = VISIBLE_SHADOW_BLOCK;
		cellCounter = 0;
		timeLeft = 0;
		stageNumber = 1;
		gameOver2 = false;
		blockCount = CGame.readShort(s);
		animStep2 = new short[blockCount];
		enemyAnimB = new byte[blockCount];
		enemyState = new byte[blockCount];
		animActive = new byte[blockCount];
		enemyFrame = new byte[blockCount];
		animX = new int[blockCount];
		animY = new int[blockCount];
		animZ = new int[blockCount];
		blockX = new short[blockCount];
		blockY = new short[blockCount];
		blockZ = new short[blockCount];
		enemyTargetA = new short[blockCount];
		enemyTargetB = new short[blockCount];
		enemyTargetC = new short[blockCount];
		blockWidth = new short[blockCount];
		blockHeight = new short[blockCount];
		blockHealth = new short[blockCount];
		animDirection = new byte[blockCount];
		enemyPathX = new short[blockCount][];
		enemyPathY = new short[blockCount][];
		enemyPathZ = new short[blockCount][];
		enemyPointCount = new byte[blockCount];
		enemyTarget = new byte[blockCount];
		enemyPointIndex = new byte[blockCount];
		entityX = new short[blockCount];
		doorPosition = new short[blockCount];
		animFrames2 = new short[blockCount][];
		animTimes = new short[blockCount][];
		enemyFlag = new byte[blockCount];
		for (int i = 0; i < blockCount; i++) {
			entityX[i] = 0;
			animStep2[i] = 1;
			enemyState[i] = 0;
			animActive[i] = (byte) CGame.readByte(s);
			enemyAnimB[i] = (byte) CGame.readByte(s);
			CGame.readShort(s);
			enemyFrame[i] = (byte) CGame.readByte(s);
			enemyPointIndex[i] = 0;
			enemyPointCount[i] = (byte) CGame.readByte(s);
			animDirection[i] = 1;
			enemyTarget[i] = -1;
			enemyPathX[i] = new short[enemyPointCount[i]];
			enemyPathY[i] = new short[enemyPointCount[i]];
			enemyPathZ[i] = new short[enemyPointCount[i]];
			animFrames2[i] = new short[enemyPointCount[i]];
			animTimes[i] = new short[enemyPointCount[i]];
			for (int j = 0; j < enemyPointCount[i]; j++) {
				enemyPathX[i][j] = CGame.readShort(s);
				enemyPathY[i][j] = CGame.readShort(s);
				enemyPathZ[i][j] = CGame.readShort(s);
				animTimes[i][j] = CGame.readShort(s);
				animFrames2[i][j] = CGame.readShort(s);
			}
			// The path always needs at least one point, since point 0 is read here. The count is a
			// signed byte, so each block can have 1 to 127 points.
			doorPosition[i] = animFrames2[i][enemyPointIndex[i]];
			// Path points are stored in tiles; they become pixels times 4096 (12 fraction bits).
			// For example, tile 3 gives 90 px, then 368640. blockX/Y/Z take the whole pixels back.
			animX[i] = enemyPathX[i][enemyPointIndex[i]] * TILE_PIXELS << 12;
			animY[i] = enemyPathY[i][enemyPointIndex[i]] * TILE_PIXELS << 12;
			animZ[i] = enemyPathZ[i][enemyPointIndex[i]] * TILE_PIXELS << 12;
			blockX[i] = (short) (animX[i] >> 12);
			blockY[i] = (short) (animY[i] >> 12);
			blockZ[i] = (short) (animZ[i] >> 12);
			enemyTargetA[i] = -1;
			enemyTargetB[i] = -1;
			enemyTargetC[i] = -1;
			enemyFlag[i] = 0;
		}
		drawAndWait(25, c);
		// The count is consumed here but no records follow it in this reader.
		if (CGame.readShort(s) > 0) {
			System.out.println("bumpers!!!!!!!!!!!!!!!");
		}
		drawAndWait(30, c);
		activeSpriteCount = CGame.readShort(s);
		bumperX = new int[activeSpriteCount];
		bumperY = new int[activeSpriteCount];
		bumperZ = new int[activeSpriteCount];
		bumperHitTimer = new int[activeSpriteCount];
		bumperRadius = new int[activeSpriteCount];
		bumperBaseRadius = new int[activeSpriteCount];
		bumperFlash = new int[activeSpriteCount];
		bumperOffBoard = new boolean[activeSpriteCount];
		inactiveCount = 0;
		for (int i = 0; i < activeSpriteCount; i++) {
			bumperX[i] = CGame.readShort(s) * TILE_PIXELS;
			bumperY[i] = CGame.readShort(s) * TILE_PIXELS;
			bumperZ[i] = CGame.readShort(s) * TILE_PIXELS;
			bumperRadius[i] = CGame.readShort(s);
			bumperBaseRadius[i] = bumperRadius[i];
			bumperHitTimer[i] = 0;
			bumperFlash[i] = 0;
			// Bumpers that fail this test are counted for checkpointX. Bumpers inside it mark
			// their map cell with 8 below.
			if (bumperX[i] / TILE_PIXELS >= 0 && bumperX[i] / TILE_PIXELS <= mapWidth
					&& bumperY[i] / TILE_PIXELS >= 0 && bumperY[i] / TILE_PIXELS <= mapHeight
					&& bumperZ[i] / TILE_PIXELS <= mapLayers) {
				bumperOffBoard[i] = false;
			} else {
				bumperOffBoard[i] = true;
				inactiveCount++;
			}
		}
		// A second pass is needed because the array size is known only after the count above.
		// Off-board bumper indices are stored in their original order.
		checkpointX = new int[inactiveCount];
		int l = 0;
		for (int i = 0; i < activeSpriteCount; i++) {
			if (bumperOffBoard[i]) {
				checkpointX[l++] = i;
			} else {
				mapTiles[bumperZ[i] / TILE_PIXELS][bumperX[i] / TILE_PIXELS + bumperY[i] / TILE_PIXELS * mapWidth] = 8;
			}
		}
		drawAndWait(35, c);
		ballCount = CGame.readShort(s);
		ballMinX = new short[ballCount];
		ballMinY = new short[ballCount];
		ballMaxX = new short[ballCount];
		ballMaxY = new short[ballCount];
		ballDirX = new byte[ballCount];
		ballDirY = new byte[ballCount];
		for (int i = 0; i < ballCount; i++) {
			// Tile coordinates above 1092 overflow the short: 1093 × 30 = 32790.
			ballMinX[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			ballMinY[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			ballMaxX[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			ballMaxY[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			ballDirX[i] = (byte) CGame.readByte(s);
			ballDirY[i] = (byte) CGame.readByte(s);
		}
		// records of this block are read and discarded
		short o = CGame.readShort(s);
		for (int i = 0; i < o; i++) {
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readByte(s);
			CGame.readByte(s);
		}
		drawAndWait(37, c);
		effectCount = CGame.readShort(s);
		effectX = new int[effectCount];
		effectY = new int[effectCount];
		effectZ = new int[effectCount];
		keyState2 = new byte[effectCount];
		doorX = new int[effectCount];
		doorOpen = new boolean[effectCount];
		portalCooldown = new byte[effectCount];
		for (int i = 0; i < effectCount; i++) {
			doorX[i] = 0;
			effectX[i] = CGame.readShort(s) * TILE_PIXELS;
			effectY[i] = CGame.readShort(s) * TILE_PIXELS;
			effectZ[i] = CGame.readShort(s) * TILE_PIXELS;
			keyState2[i] = (byte) CGame.readByte(s);
			doorOpen[i] = true;
			portalCooldown[i] = 0;
		}
		drawAndWait(40, c);
		CGame.readShort(s);
		drawAndWait(43, c);
		levelIndex2 = CGame.readShort(s);
		levelData = new byte[levelIndex2];
		entityY = new short[levelIndex2];
		itemY = new short[levelIndex2];
		for (int i = 0; i < levelIndex2; i++) {
			levelData[i] = (byte) CGame.readByte(s);
			entityY[i] = CGame.readShort(s);
			itemY[i] = CGame.readShort(s);
		}
		drawAndWait(45, c);
		platformCount = CGame.readShort(s);
		entityType = new int[platformCount];
		entityState = new int[platformCount];
		entityTimer = new int[platformCount];
		sectionData = new byte[platformCount];
		slotLimit = new byte[platformCount];
		platformFlags = new byte[platformCount];
		slotMode = new byte[platformCount];
		slotActive = new byte[platformCount];
		linkIndex = new short[platformCount];
		platformArg = new short[platformCount];
		itemType = new byte[platformCount];
		itemState = new byte[platformCount];
		itemActive = new boolean[platformCount];
		enemyX = new short[platformCount];
		enemyPaths = new short[platformCount][];
		spriteTimers = new byte[platformCount];
		for (int i = 0; i < platformCount; i++) {
			itemActive[i] = false;
			platformFlags[i] = 0;
			sectionData[i] = (byte) CGame.readByte(s);
			slotLimit[i] = (byte) CGame.readByte(s);
			slotMode[i] = (byte) CGame.readByte(s);
			platformArg[i] = CGame.readShort(s);
			itemType[i] = (byte) CGame.readByte(s);
			itemState[i] = (byte) CGame.readByte(s);
			slotActive[i] = (byte) CGame.readByte(s);
			spriteTimers[i] = 0;
			// Mode 0 reads its own position in tiles. Mode 1 copies the pixel position of block
			// linkIndex, so blocks must already be loaded. Any other mode reads no position and
			// keeps 0.
			if (slotActive[i] == 0) {
				entityType[i] = CGame.readShort(s) * TILE_PIXELS;
				entityState[i] = CGame.readShort(s) * TILE_PIXELS;
				entityTimer[i] = CGame.readShort(s) * TILE_PIXELS;
			} else if (slotActive[i] == 1) {
				linkIndex[i] = CGame.readShort(s);
				entityType[i] = blockX[linkIndex[i]];
				entityState[i] = blockY[linkIndex[i]];
				entityTimer[i] = blockZ[linkIndex[i]];
			}
			enemyX[i] = CGame.readShort(s);
			enemyPaths[i] = new short[enemyX[i]];
			for (int j = 0; j < enemyX[i]; j++) {
				enemyPaths[i][j] = CGame.readShort(s);
			}
			if (slotMode[i] == 0) {
				for (int j = 0; j < enemyX[i]; j++) {
					short g = enemyPaths[i][j];
				}
			}
		}
		drawAndWait(48, c);
		// Type 3 records point at a platform index in entityY. They switch itemActive on unless
		// itemY is 1. This must run after the platform arrays are filled.
		for (int i = 0; i < levelIndex2; i++) {
			if (levelData[i] == 3) {
				itemActive[entityY[i]] = itemY[i] != 1;
			}
		}
		checkpointCount = CGame.readShort(s);
		checkpointX2 = new int[checkpointCount];
		checkpointY = new int[checkpointCount];
		checkpointZ = new int[checkpointCount];
		bulletX = new short[checkpointCount];
		bulletY = new short[checkpointCount];
		frameTable = new short[checkpointCount][];
		for (int i = 0; i < checkpointCount; i++) {
			checkpointX2[i] = CGame.readShort(s) * TILE_PIXELS;
			checkpointY[i] = CGame.readShort(s) * TILE_PIXELS;
			checkpointZ[i] = CGame.readShort(s) * TILE_PIXELS;
			bulletX[i] = (short) i;
			bulletY[i] = CGame.readShort(s);
			// Only the map marking is limited to layers within mapLayers. The checkpoint itself is
			// always kept.
			if (checkpointZ[i] / TILE_PIXELS <= mapLayers) {
				mapTiles[checkpointZ[i] / TILE_PIXELS][checkpointX2[i] / TILE_PIXELS
						+ checkpointY[i] / TILE_PIXELS * mapWidth] = 14;
			}
			short pointCount = CGame.readShort(s);
			// Three header shorts are followed by three values per point: a short and two bytes.
			// For example, 2 points take 9 entries.
			frameTable[i] = new short[(pointCount + 1) * 3];
			frameTable[i][0] = CGame.readShort(s);
			frameTable[i][1] = CGame.readShort(s);
			frameTable[i][2] = CGame.readShort(s);
			for (int j = 0; j < pointCount; j++) {
				frameTable[i][3 + j * 3] = CGame.readShort(s);
				frameTable[i][3 + j * 3 + 1] = CGame.readByte(s);
				frameTable[i][3 + j * 3 + 2] = CGame.readByte(s);
			}
		}
		drawAndWait(49, c);
		boxCount = CGame.readShort(s);
		boxType = new byte[boxCount];
		boxColor = new byte[boxCount];
		boxHit = new byte[boxCount];
		bossX = new short[boxCount];
		boxX = new int[boxCount];
		boxY = new int[boxCount];
		boxZ = new int[boxCount];
		for (int i = 0; i < boxCount; i++) {
			boxX[i] = CGame.readShort(s) * TILE_PIXELS;
			boxY[i] = CGame.readShort(s) * TILE_PIXELS;
			boxZ[i] = CGame.readShort(s) * TILE_PIXELS;
			boxType[i] = (byte) CGame.readByte(s);
			boxColor[i] = (byte) CGame.readByte(s);
			boxHit[i] = 0;
			bossX[i] = 0;
			// Colour 0 marks the cell with 5 and any other colour with 6.
			if (boxColor[i] == 0) {
				mapTiles[boxZ[i] / TILE_PIXELS][boxX[i] / TILE_PIXELS + boxY[i] / TILE_PIXELS * mapWidth] = 5;
			} else {
				mapTiles[boxZ[i] / TILE_PIXELS][boxX[i] / TILE_PIXELS + boxY[i] / TILE_PIXELS * mapWidth] = 6;
			}
		}
		drawAndWait(50, c);
		CGame.readShort(s);
		drawAndWait(51, c);
		frameCounter = 0;
		activeCheckpoint = -1;
		// These arrays are sized from counts read above, so they must be created after those
		// reads.
		portalSeen = new boolean[effectCount];
		enemyWakeFlag = new byte[blockCount];
		enemyRange = new short[blockCount];
		enemyHitCount = new byte[blockCount];
		enemyLastX = new int[blockCount];
		enemyLastY = new int[blockCount];
		enemyLastZ = new int[blockCount];
		enemyDeathFlag = new byte[blockCount];
		enemyScore = new short[blockCount];
		enemyGroup = new byte[blockCount];
		bumperAnimY = new int[activeSpriteCount];
		bumperAnimX = new int[activeSpriteCount];
		lavaOn = new boolean[platformCount];
		savedPlatformBytes = new byte[platformCount];
		// Called only after every per-level array above, including savedPlatformBytes, has been
		// allocated.
		saveLevelState();
		tileCache = new int[2][];
		drawAndWait(55, c);
		// Keeps the previous image group and music index before reading the new ones. Images are
		// reloaded only when focusIndex changes, and music only when currentMenuIndex changes.
		lastKey = focusIndex;
		activeSlot = currentMenuIndex;
		focusIndex = CGame.readByte(s);
		currentMenuIndex = CGame.readByte(s);
		CGame.readByte(s);
		CGame.closeStream(s);
		Object s3 = null;
		CGame.pause(200);
		levelSelect = focusIndex;
		if (lastKey != focusIndex) {
			loadLevelImages(c);
		} else {
			// Images are kept, but the same progress steps (56 to 92) are still drawn, so the
			// loading display advances as it would after a reload.
			for (int step = 56; step < 95; step += 3) {
				drawAndWait(step, c);
			}
		}
		drawAndWait(95, c);
		if (activeSlot != currentMenuIndex) {
			playNextTrack();
		}
		drawAndWait(96, c);
		// The draw list has a fixed capacity of MAX_DRAW_ENTRIES entries and is reallocated empty
		// on each load.
		drawIndex = new short[MAX_DRAW_ENTRIES];
		drawFrame = new short[MAX_DRAW_ENTRIES];
		drawIndex2 = new short[MAX_DRAW_ENTRIES];
		drawLayer = new short[MAX_DRAW_ENTRIES];
		drawSprite = new short[MAX_DRAW_ENTRIES];
		drawPosX = new short[MAX_DRAW_ENTRIES];
		drawPosY = new short[MAX_DRAW_ENTRIES];
		drawPosZ = new short[MAX_DRAW_ENTRIES];
		drawWidth = new short[MAX_DRAW_ENTRIES];
		drawHeight = new short[MAX_DRAW_ENTRIES];
		drawAlpha = new short[MAX_DRAW_ENTRIES];
		slotKind = new int[MAX_DRAW_ENTRIES];
		drawScreenX = new short[MAX_DRAW_ENTRIES];
		drawScreenY = new short[MAX_DRAW_ENTRIES];
		slotFrame = new short[MAX_DRAW_ENTRIES];
		slotSound = new short[MAX_DRAW_ENTRIES];
		drawSourceX = new short[MAX_DRAW_ENTRIES];
		drawSourceY = new short[MAX_DRAW_ENTRIES];
		drawCount = 0;
		drawAndWait(97, c);
		// actorTarget is not allocated here, so it must already have at least two entries.
		for (int i = 0; i < 2; i++) {
			actorTarget[i] = -1;
		}
		drawAndWait(98, c);
		fallCount = 0;
		cameraX3 = 0;
		cameraY3 = 0;
		currentType = 0;
		bestTime = 0;
		hitCount = 0;
		fadeOutTicks = 0;
		fadeInTicks = 0;
		drawAndWait(99, c);
	}

	/**
	 * l is 1-based: level 1 opens LEVEL_FILES[0], and valid values are 1 to 15.
	 */
	static void loadLevel(int l, boolean c) {
		drawAndWait(0, c);
		levelNumber = l;
		currentLevel = l;
		CGame.resetLoader();
		InputStream s3 = CGame.openResource(LEVEL_FILES[l - 1]);
		readLevel(s3, c);
		drawAndWait(100, c);
	}

	static void loadImageBank(int group, int id) {
		CGame.openImageBank(id);
		// spriteImages[id] must already be allocated with the bank's image count; this fills it in
		// place.
		for (int j = 0; j < spriteImages[id].length; j++) {
			spriteImages[id][j] = CGame.loadImage(group, id, j);
		}
		CGame.closeImageBank(id);
		CGame.pause(200);
	}

	static void loadLevelImages(boolean c) {
		drawAndWait(56, c);
		// The image group cycles every four values of levelSelect. For example, 6 gives group 2.
		int group = levelSelect % 4;
		int imgWait = 200;

		CGame.pause(imgWait);
		// a missing bank is skipped
		try {
			loadImageBank(group, 23);
		} catch (Exception e1) {
		} catch (Error e1) {
		}

		drawAndWait(60, c);
		loadImageBank(group, 10);
		loadImageBank(group, 11);

		drawAndWait(66, c);
		drawAndWait(76, c);
		loadImageBank(group, 7);
		loadImageBank(group, 14);

		loadImageBank(group, 16);
		loadImageBank(group, 15);
		drawAndWait(86, c);

		loadImageBank(group, 22);
		loadImageBank(group, 8);
		// This bank is always taken from group 0, whatever the level's group.
		loadImageBank(0, 12);

		drawAndWait(94, c);
	}

}
