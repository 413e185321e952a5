import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so every GameScreen instance shares it.
 */
final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

// -----------------------------------------------------------------
//  State
// -----------------------------------------------------------------
static boolean paused = false;
static boolean exitRequested = false;
static boolean soundEnabled;
static boolean vibrationEnabled;
static byte gameState = 0;
static int frameCount = 0;
static int keyState = 0;

// -----------------------------------------------------------------
//  Bonus
// -----------------------------------------------------------------
static int cursorIndex2 = 0;     // best bonus reached
static int cameraX3;             // accumulated bonus
static boolean bonusActive2;
static byte bonusType;
static int bonus;
static int bonusTimer;

// -----------------------------------------------------------------
//  Level‑configuration arrays
// -----------------------------------------------------------------
static short[][] frameTable;   // per‑level path definition (x, y, cursor)
static short[] currentPath;    // currently selected path
static int pathLength;         // number of waypoints in the current path
static int pathEnd;            // last cursor value of current path
static int levelIndex;         // current waypoint index
static boolean inGame;
static int hudX;
static int menuIndex;
static int chaseTarget;

static int colorPhase = 0;
static short[] animFrames;

// -----------------------------------------------------------------
//  Animation parameters
// -----------------------------------------------------------------
static short[] animStep;       // current animation frame
static int[] bodyTypes;          // body pose currently used
static int[] bodyFlags;          // flag index for that pose

static short[][] speedTable;          // frame count per animation set
static short[][][] frameTableA;       // body pose per animation set and frame
static short[][][] frameTableB;       // flag index per animation set and frame
static short[][][] frameIndexTable;   // offset index per animation set and frame

// -----------------------------------------------------------------
//  Actor arrays  (index per actor)
// -----------------------------------------------------------------
static int[] actorCol;           // grid column
static int[] actorRow;           // grid row
static int[] posX;          // X position
static int[] posY;          // Y position
static int[] posZ;          // Z position (height)
static int[] velX;          // X velocity
static int[] velY;          // Y velocity
static int[] spriteSize;           // box size
static int[] actorSpeed;
static int[] actorTarget;       // index of the block hit, or -1

// [actor][frame][8 box corners * 3 coords]
static int[][][] actorFrames;

// Flags per actor
static boolean[] actorJumping;
static boolean[] actorFalling;
static boolean[] actorFlip;
static boolean[] actorStunned;
static boolean[] actorShielded;
static boolean[] actorSolid;
static boolean[] actorVisible;
static boolean[] actorPushed;
static boolean[] actorLocked;
static boolean[] actorSticky;
static boolean[] actorReversed;
static boolean[] actorBurning;

static int animState;               // animation state
static int animPhase;               // animation phase

// Blocks
static short[] blockX;        // first coordinate
static short[] blockY;        // second coordinate
static short[] blockZ;        // third coordinate
static short[] blockHealth;   // height

static short blockCount;              // number of blocks

static int[] checkpointX;
static short inactiveCount;

// Bumpers
static int[] bumperX;         // first coordinate
static int[] bumperY;         // second coordinate
static int[] bumperZ;         // third coordinate
static int[] bumperFlash;     // attribute


static short[][] atlasX;     // X offset per frame
static short[][] atlasY;     // Y offset per frame
static short[] drawScreenX;       // X position per drawn sprite
static short[] drawScreenY;       // Y position per drawn sprite
static short[] drawSourceX;        // width per drawn sprite
static short[] drawSourceY;        // height per drawn sprite

static short drawCount;      // current drawn sprite index

// -----------------------------------------------------------------
//  Misc.
// -----------------------------------------------------------------

static short mapWidth;           // level dimensions
static short mapHeight;
static byte mapLayers; // map layers count

static byte[][] mapTiles;      // tile layers

static short cameraX2, cameraY2;                  // map offsets used for the camera target

static int cameraX, cameraY;            // current camera pos (for smooth scroll)

static int targetX, targetY;                  // target camera pos

// Visible map rectangle
static int viewLeft, viewTop, viewRight, viewBottom;

static int[] actorMoveZ;
static int[] actorFallSpeed;
static int[] actorState;
// -----------------------------------------------------------------
//  Palette
// -----------------------------------------------------------------
static int[] palette2 = new int[] { 
	16689590, 16687083, 15638014, 13871614, 11910910,
	10604542, 9886462, 4061341, 8454021, 11403098,
	15659548, 16765557, 16760196
};

// -----------------------------------------------------------------
//  Menu
// -----------------------------------------------------------------
static String[] menuItems = null;  // menu entries
static byte cursor;        // cursor position
static int pageIndex = 0;
static int[] menuValues = null;

static int tileX, tileY;                    // Temporary grid calculations
static int probeRow;                    // height in cells, rounded up
static int probeFlagA, probeFlagB;                // Temporary modulo calculations
static int remZ;                  // Z modulo

static int minTileX, minTileY, minTileZ;        // Cell coordinates
static int maxTileX, maxTileY, maxTileZ;
static int endTileX, endTileZ;
static int cellIndexMax, cellIndexMin, cellIndex;       // Linear cell indices

public static int screenWidth = -1;
public static int screenHeight = -1;
static int baseHeight = 240;

static long creditsStartTime = 0;

// -----------------------------------------------------------------
//  Control methods
// -----------------------------------------------------------------

static void setMenu(
String[] menuElements, int[] elementsCursors) {
	// The cursor array is kept by reference, and the selection always restarts at the first item.
	menuItems = menuElements;
	pageIndex = 0;
	menuValues = elementsCursors;
}

static void drawMenu(Graphics g, int ItemsListX, int ItemsListY) {
	// how many items of needed to show
	int itemsOnScreen
	= (ItemsListY - screenHeight * 6 / 130 - 1) / ((screenHeight * 13) / 130);
	// This centres the selection, then clamps so the last page stays full. With 10 items, 7 rows
	// and pageIndex 8, first becomes 5, then clamps to 3, showing items 3 to 9.
	int first = Math.max(pageIndex - itemsOnScreen / 2, 0);
	if (first + itemsOnScreen >= menuItems.length)
		first = Math.max(menuItems.length - itemsOnScreen, 0);
	// show arrows if there is need in it
	if (itemsOnScreen < menuItems.length) {
		g.setColor(0x404040);
		if (first > 0)
			drawScrollMarker(g, (screenWidth / 2)
			- (screenHeight * 6 / 130 / 2),
			ItemsListX - (screenHeight * 6 / 130 / 2), 16, screenWidth * 6 / 120,
			screenHeight * 6 / 130);
		if (first + itemsOnScreen < menuItems.length)
			drawScrollMarker(g, (screenWidth / 2)
			- (screenHeight * 6 / 130 / 2),
			ItemsListX + (13 * itemsOnScreen + 1) * screenHeight
			/ 130, 32, screenWidth * 6 / 120,
			screenHeight * 6 / 130);
	}
	// draw items
	for (int i = first, x = 0, y = ItemsListX, last = Math.min(menuItems.length, first + itemsOnScreen); i < last; i++, x++) {
		// draw background if it is current item
		g.setColor(palette2[colorPhase % palette2.length]);
		if (i == pageIndex)
			g.fillRect(0, y + ((x * 13) * screenHeight) / 130,
			screenWidth, (screenHeight * 13) / 130);
		//draw item text
		g.setColor(i == pageIndex ? 0x646464 : 0xFFFFFF);
		// The anchor 65 is Graphics.HCENTER | Graphics.BASELINE.
		drawText(g, menuItems[i], (screenWidth >> 1), y
		+ (x * 13 + 6) * screenHeight / 130 + 3,
		65);
	}
}

static void drawScrollingText(Graphics g, int x, int y, int w, int h,
String[] text, int step, long time) {
	long lines = h / step; // how many visible lines
	long alpha = 1000; // per line
	int startline = 0;
	long y1 = 0;
	// how much text lines don't fit? (may be negative)
	if (text.length - lines > 0) {
		// total shift time
		long period = alpha * (text.length + lines);
		// current shift time
		long phase = time % period;
		// offset at text lines
		y1 = phase % alpha;
		// first text line to show
		startline = (int) (phase / alpha - lines);
	}
	g.setClip(x, y, w, h);
	// Two extra lines cover the partly visible rows at both edges. startline is negative while the
	// text is still entering, hence the bounds check.
	for (int i = startline; i < Math.min(text.length, startline + lines + 2); i++) {
		if (i >= 0 && i < text.length) {
			drawText(g, text[i], (screenWidth >> 1), (int) (y + ((i - startline)
			* step) - ((y1 * step) / alpha)),
			17);
		}
	}
	g.setClip(0, 0, screenWidth, screenHeight);
}

static int getCursor() {
	return cursor;
}

static boolean isPlayerVisible() {
	// This tests the sprite at drawCount for strict overlap with the view rectangle. A sprite only
	// touching the left or top edge counts as not visible.
	if (drawScreenX[drawCount] + drawSourceX[drawCount] > viewLeft
	&& drawScreenX[drawCount] < viewRight
	&& drawScreenY[drawCount] + drawSourceY[drawCount] > viewTop
	&& drawScreenY[drawCount] < viewBottom)
		return true;
	return false;
}

/// start following a path
static void startPath(int _fromLevelWallRect, int _goalIndex) {
	chaseTarget = _goalIndex;
	// number of waypoints
	pathLength = frameTable[_fromLevelWallRect].length / 3;
	// last cursor value of the path
	currentPath = frameTable[_fromLevelWallRect];
	pathEnd = frameTable[_fromLevelWallRect][(pathLength - 1) * 3];
	menuIndex = _fromLevelWallRect;
	levelIndex = 0;
	hudX = 1;
	inGame = true;
	initActor(1, frameTable[_fromLevelWallRect][0],
	frameTable[_fromLevelWallRect][1],
	frameTable[_fromLevelWallRect][2]);
	animState = 4;
	animPhase = 0;
}
/// stop following the path
static void stopPath() {
	inGame = false;
	animPhase = 3;
}
/// starts a bonus round
static void startBonus(byte type) {
	bonusType = type;
	bonusActive2 = true;
	bonus = 0;
	bonusTimer = 0;
}
/// ends a bonus round and records the result
static void endBonus() {
	bonusActive2 = false;
	// Each round adds to the total, so endBonus must be called once per startBonus.
	cameraX3 += bonus;
	if (bonus > cursorIndex2)
		cursorIndex2 = bonus;
}

// set actor animation frame, clamped to the length of its animation set
static void setSpriteFrame(int sprite, int i) {
	short set = animFrames[sprite];
	// The frame is clamped to the set's frame count, e.g. count 6 and i 9 gives 5. A set with 0
	// frames would index -1.
	if (i <= 0)
		i = 0;
	else
		if (i >= speedTable[0][set])
			i = speedTable[0][set] - 1;
	int d = i - animStep[sprite];
	bodyTypes[sprite] = frameTableA[0][set][i];
	bodyFlags[sprite] = frameTableB[0][set][i];
}

// update camera pos so actor is in center of screen
static void updateCamera() {
	short set = animFrames[0];
	short step = animStep[0];
	short seq = frameIndexTable[0][set][step];
	// The target is only refreshed while posZ[0] is not negative, so a falling actor leaves the
	// camera on its last target. This reads the last drawn sprite entry, so drawCount must be at
	// least 1, and actorSpeed[0] must not be 0.
	if (posZ[0] >= 0) {
		targetX = drawScreenX[drawCount - 1] - screenWidth / 2
		+ (atlasX[0][seq] << 12) / (2 * actorSpeed[0]);
		targetY = drawScreenY[drawCount - 1] - screenHeight / 2
		+ (atlasY[0][seq] << 12) / (2 * actorSpeed[0])
		- 15;
	}
	// This moves a quarter of the gap, rounded away from zero, so the camera always reaches the
	// target exactly. A gap of 10 moves 3, a gap of 1 or -1 moves one step, and a gap of 0 gives
	// -3 / 4 = 0.
	if (targetY > cameraY)
		cameraY += (targetY - cameraY + 3) / 4;
	else
		cameraY += (targetY - cameraY - 3) / 4;
	if (targetX > cameraX)
		cameraX += (targetX - cameraX + 3) / 4;
	else
		cameraX += (targetX - cameraX - 3) / 4;
	viewLeft = cameraX;
	viewTop = cameraY;
	// The +1 pairs with the strict comparisons in isPlayerVisible, so the view edge itself counts
	// as inside.
	viewRight = cameraX + screenWidth + 1;
	viewBottom = cameraY + screenHeight + 1;
}

static void setCameraTarget(int x, int y, int z, boolean useInertia) {
	// This is an isometric projection: x - y sets the screen column in steps of 13, x + y the row
	// in steps of 8, and each z unit raises it by 16. For example, x 3, y 1 with zero offsets
	// gives column 26.
	targetX = (x - y + cameraX2) * 13 - screenWidth / 2 + 13;
	targetY = (x + y + cameraY2) * 8 - screenHeight / 2 - z * 16;
	if (useInertia) {
		// Unlike updateCamera there is no minimum step here, so inertia stops moving once the gap
		// is 3 pixels or less.
		cameraX += (-cameraX + targetX) / 4;
		cameraY += (-cameraY + targetY) / 4;
	} else {
		cameraX = targetX;
		cameraY = targetY;
	}
	viewLeft = cameraX;
	viewTop = cameraY;
	viewRight = cameraX + screenWidth + 1;
	viewBottom = cameraY + screenHeight + 1;
}

static boolean collidesWithWall(int sprite, int tmpDeltaZ) {
	actorTarget[sprite] = -1;
	// Blocks have a 30-unit square footprint. blockHealth is a signed height: a positive value
	// spans blockZ - health up to blockZ, a negative one spans blockZ up to blockZ - health. A
	// block of height 0 only matches when standing exactly on its level. The first matching block
	// wins, and actorTarget stays -1 when none matches.
	for (int i = 0; i < blockCount; i++) {
		// if intersects by X coord
		if ((posX[sprite] < (blockX[i] + 30))
		&& ((posX[sprite] + spriteSize[sprite])
		> blockX[i])
		// if intersects by Y coord
		&& (posY[sprite] < (blockY[i] + 30))
		&& ((posY[sprite] + spriteSize[sprite])
		> (blockY[i]))
		// if actor stands on the level of a flat block
		&& ((((posZ[sprite] == blockZ[i]) && (tmpDeltaZ == 0))
		&& (blockHealth[i] == 0))
		// if actor falls down
		|| ((tmpDeltaZ < 0) && ((posZ[sprite] <= blockZ[i])
		&& ((posZ[sprite] - tmpDeltaZ) >= blockZ[i] - blockHealth[i])))
		// if actor stands within a block of positive height
		|| ((tmpDeltaZ == 0) && (blockHealth[i] > 0) && (posZ[sprite] <= blockZ[i])
		&& ((posZ[sprite] >= blockZ[i] - blockHealth[i])))
		// if actor stands within a block of negative height
		|| ((tmpDeltaZ == 0) && (blockHealth[i] < 0)
		&& (posZ[sprite] <= blockZ[i] - blockHealth[i]) && (posZ[sprite] >= blockZ[i])))
		) {
			actorTarget[sprite] = i;
			return true;
		}
	}
	return false;
}

static int findItemAt(int sprite, int tmpDeltaZ) {
	for (int i = 0; i < inactiveCount; i++) {
		// if actor on same cell
		if ((bumperX[checkpointX[i]] / 30 == actorCol[sprite])
		&& (bumperY[checkpointX[i]] / 30 == actorRow[sprite])
		&& (bumperZ[checkpointX[i]] > (-(30 * 20)))
		&& ((posZ[sprite] == bumperZ[checkpointX[i]] && tmpDeltaZ == 0)
		// if actor falls to object
		|| ((tmpDeltaZ < 0)
		&& ((posZ[sprite] <= bumperZ[checkpointX[i]])
		&& ((posZ[sprite] - tmpDeltaZ) > bumperZ[checkpointX[i]]))))
		) {
			if (bumperFlash[checkpointX[i]] != 1)
				bumperFlash[checkpointX[i]] = 1;
			return i;
		}
	}
	return -1;
}

static void rotateSpriteVertices(int sprite, int tmp_nCurSprite) {
	int rotationAxis = 0, basePointX = 0, basePointY = 0, basePointZ = 0, a = 0;
	short set = animFrames[sprite];
	short step = animStep[sprite];
	short cycle = speedTable[0][set];
	// rotate everything around one of box segments
	if (actorState[sprite] == 1) {
		if (velX[sprite] < 0) {
			rotationAxis = 0;
			basePointX = actorFrames[sprite][tmp_nCurSprite][0];
			basePointZ = actorFrames[sprite][tmp_nCurSprite][2];
			// The angle grows with the frame step up to just under 90 degrees, e.g. cycle 6, step
			// 3 gives 45. Step 0 gives a == 0 and leaves the box unrotated.
			a = (90 * step) / cycle;
		} else
			if (velX[sprite] > 0) {
				rotationAxis = 0;
				basePointX = actorFrames[sprite][tmp_nCurSprite][3];
				basePointZ = actorFrames[sprite][tmp_nCurSprite][5];
				a = (-90 * step) / cycle;
			} else
				if (velY[sprite] < 0) {
					rotationAxis = 1;
					basePointY = actorFrames[sprite][tmp_nCurSprite][1];
					basePointZ = actorFrames[sprite][tmp_nCurSprite][2];
					a = (90 * step) / cycle;
				} else
					if (velY[sprite] > 0) {
						rotationAxis = 1;
						basePointY = actorFrames[sprite][tmp_nCurSprite][7];
						basePointZ = actorFrames[sprite][tmp_nCurSprite][8];
						a = (-90 * step) / cycle;
					}
	} else
		if (actorState[sprite] == 2) {
			if ((actorMoveZ[sprite] == 2) && (actorFallSpeed[sprite] == -1)) {
				rotationAxis = 0;
				basePointX = actorFrames[sprite][tmp_nCurSprite][4 * 3];
				basePointZ = actorFrames[sprite][tmp_nCurSprite][4 * 3 + 2];
				a = (90 * step) / cycle;
			} else
				if ((actorMoveZ[sprite] == 2)
				&& (actorFallSpeed[sprite] == 1)) {
					rotationAxis = 0;
					basePointX = actorFrames[sprite][tmp_nCurSprite][5 * 3];
					basePointZ = actorFrames[sprite][tmp_nCurSprite][5 * 3 + 2];
					a = (-90 * step) / cycle;
				} else
					if ((actorMoveZ[sprite] == 1)
					&& (actorFallSpeed[sprite] == 1)) {
						rotationAxis = 1;
						basePointY = actorFrames[sprite][tmp_nCurSprite][4 * 3 + 1];
						basePointZ = actorFrames[sprite][tmp_nCurSprite][4 * 3 + 2];
						a = (90 * step) / cycle;
					} else
						if ((actorMoveZ[sprite] == 1)
						&& (actorFallSpeed[sprite] == -1)) {
							rotationAxis = 1;
							basePointY = actorFrames[sprite][tmp_nCurSprite][6 * 3 + 1];
							basePointZ = actorFrames[sprite][tmp_nCurSprite][6 * 3 + 2];
							a = (-90 * step) / cycle;
						}
		}
	if (a != 0) {
		for (int i = 0; i < 8; i++) {
			int x0 = actorFrames[sprite][tmp_nCurSprite][i * 3];
			int y0 = actorFrames[sprite][tmp_nCurSprite][i * 3 + 1];
			int z0 = actorFrames[sprite][tmp_nCurSprite][i * 3 + 2];
			int x, y;
			int z;
			if (rotationAxis == 0) {
				// This rotates in the x-z plane (or y-z below) about the pivot, and the >> 8
				// assumes CGame.sin and CGame.cos return values scaled by 256. The result is
				// written back into the same box, so it must run right after buildSpriteBox
				// refills it, never twice on one box.
				x = (x0 - basePointX) * CGame.cos(a) - (z0 - basePointZ) * CGame.sin(a);
				z = (x0 - basePointX) * CGame.sin(a) + (z0 - basePointZ) * CGame.cos(a);
				actorFrames[sprite][tmp_nCurSprite][i * 3] = basePointX + (x >> 8);
				actorFrames[sprite][tmp_nCurSprite][i * 3+ 2] = basePointZ + (z >> 8);
			} else {
				y = (y0 - basePointY) * CGame.cos(a) - (z0 - basePointZ) * CGame.sin(a);
				z = (y0 - basePointY) * CGame.sin(a) + (z0 - basePointZ) * CGame.cos(a);
				actorFrames[sprite][tmp_nCurSprite][i * 3 + 1] = basePointY + (y >> 8);
				actorFrames[sprite][tmp_nCurSprite][i * 3 + 2] = basePointZ + (z >> 8);
			}
		}
	}
}

static void buildSpriteBox(int sprite, int tmp_nCurSprite) {

	int c = 0;
	// Corners are inclusive, at size - 1. For example, posX 30 with size 30 spans x 30 to 59.
	// Vertices 0-3 form the bottom face at posZ and 4-7 the top face, both in the same winding.
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite];
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite];
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite];
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite];
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite]
	+ spriteSize[sprite] - 1;
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite]
	+ spriteSize[sprite] - 1;
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite]
	+ spriteSize[sprite] - 1;
	c += 3;
	actorFrames[sprite][tmp_nCurSprite][c] = posX[sprite];
	actorFrames[sprite][tmp_nCurSprite][c + 1] = posY[sprite]
	+ spriteSize[sprite] - 1;
	actorFrames[sprite][tmp_nCurSprite][c + 2] = posZ[sprite]
	+ spriteSize[sprite] - 1;

	// if any, then rotate the box
	rotateSpriteVertices(sprite, tmp_nCurSprite);
}

static boolean canMoveTo(int map_layer, int column, int row, int j) {
	// This returns true unless one of the four probes (column, row) and (column + j, row + j)
	// lands on a non-zero tile of map_layer. For example, j 29 and column 31 probe cells 1 and 2.
	// Layer 0, a layer above mapLayers, or an off-map probe never blocks. Division truncates
	// toward zero, so coordinates from -29 to -1 probe cell 0.
	return(!((map_layer > 0) && (map_layer <= mapLayers)
	&& ((column + j) / 30 < mapWidth) && ((column + j) / 30 >= 0)
	&& ((row + j) / 30 < mapHeight) && ((row + j) / 30 >= 0)
	&& (((column + j) / 30 + ((row + j) / 30) * mapWidth) >= 0)
	&& (((column + j) / 30 + ((row + j) / 30) * mapWidth) < (mapWidth * mapHeight))
	&& (mapTiles[map_layer][(column + j) / 30
	+ ((row + j) / 30) * mapWidth] != 0))
	&& !((map_layer > 0) && (map_layer <= mapLayers)
	&& ((column + j) / 30 < mapWidth) && ((column + j) / 30 >= 0)
	&& ((row / 30) < mapHeight) && ((row / 30) >= 0) && ((((column + j)
	/ 30) + (row / 30) * mapWidth) >= 0)
	&& ((((column + j) / 30) + (row / 30) * mapWidth) < (mapWidth * mapHeight))
	&& (mapTiles[map_layer][((column + j) / 30) + (row / 30) * mapWidth] != 0))
	&& !((map_layer > 0) && (map_layer <= mapLayers)
	&& ((column / 30) < mapWidth) && ((column / 30) >= 0)
	&& ((row + j) / 30 < mapHeight) && ((row + j) / 30 >= 0)
	&& (((column / 30) + ((row + j) / 30) * mapWidth) >= 0)
	&& (((column / 30) + ((row + j) / 30) * mapWidth)
	< (mapWidth * mapHeight))
	&& (mapTiles[map_layer][(column / 30)
	+ ((row + j) / 30) * mapWidth] != 0))
	&& !((map_layer > 0) && (map_layer <= mapLayers)
	&& (column / 30 < mapWidth) && (column / 30 >= 0)
	&& (row / 30 < mapHeight) && (row / 30 >= 0)
	&& ((column / 30) + (row / 30) * mapWidth >= 0)
	&& ((column / 30) + (row / 30) * mapWidth < (mapWidth * mapHeight))
	&& (mapTiles[map_layer][(column / 30) + (row / 30) * mapWidth] != 0)));
}

static void moveSpriteAgainstWalls(int sprite, int c, int r, int h, int tmpDeltaX,
int tmpDeltaY, int tmpDeltaZ) {
	// Apart from actorStunned and actorPushed, these flags are only ever set here, never cleared.
	// That relies on prepareSpriteCells having reset them for this move.
	for (int i = 0; i < blockCount; i++) {
		int dx = (blockX[i] - posX[sprite]) / 30;
		int dy = (blockY[i] - posY[sprite]) / 30;
		int dz = (blockZ[i] - posZ[sprite]) / 30;
		// This only considers blocks within a squared cell distance under 6: (2,1,0) gives 5 and
		// is checked, (2,1,1) gives 6 and is skipped.
		if ((dx * dx + dy * dy + dz * dz) < 6) {
			if ((actorStunned[sprite])
			// if intersects by Z coord
			&& (((posZ[sprite] + tmpDeltaZ) >= (blockZ[i] - 30)
			&& ((posZ[sprite] + tmpDeltaZ) < (blockZ[i])))
			|| ((posZ[sprite] + tmpDeltaZ
			+ spriteSize[sprite])
			> (blockZ[i] - 30)
			&& ((posZ[sprite] + tmpDeltaZ
			+ spriteSize[sprite])
			< (blockZ[i]))))
			// if intersects by Y coord
			&& ((r + tmpDeltaY + spriteSize[sprite])
			> (blockY[i]) && ((r + tmpDeltaY)
			< (blockY[i] + 30)))
			// if intersects by X coord
			&& ((c + tmpDeltaX + spriteSize[sprite])
			> (blockX[i]) && ((c + tmpDeltaX)
			< (blockX[i] + 30)))) {
				actorStunned[sprite] = false;
				// assure man is on the same level
				// and face intersects
				if ((posZ[sprite] >= (blockZ[i] - 30))
				&& ((posZ[sprite] + spriteSize[sprite]) <= (blockZ[i]) && ((((tmpDeltaX > 0)
				&& (c + spriteSize[sprite] == blockX[i]))
				|| ((tmpDeltaX < 0) && (c == blockX[i] + 30))
				|| ((tmpDeltaY > 0)
				&& (r + spriteSize[sprite]
				== blockY[i]))
				|| ((tmpDeltaY < 0) && (r == blockY[i] + 30))))
				)) {
					actorShielded[sprite] = true;
					actorSolid[sprite] = true;
					actorSticky[sprite] = true;
				}
			}
			// if actor pushed directly to wallRect
			if (actorPushed[sprite] && ((tmpDeltaX != 0) || (tmpDeltaY != 0))
			// and ...
			&& (posZ[sprite] >= (blockZ[i] - 30))
			&& (posZ[sprite] + spriteSize[sprite]
			<= (blockZ[i]))
			&& (((r - tmpDeltaY + spriteSize[sprite])
			> blockY[i]) && ((r - tmpDeltaY)
			< (blockY[i] + 30)))
			&& (((c - tmpDeltaX + spriteSize[sprite])
			> (blockX[i]))
			&& ((c - tmpDeltaX)
			< (blockX[i] + 30))))
			actorPushed[sprite] = false;
			// if actor stands directly on top of wallRect
			if ((!actorJumping[sprite]) && ((posZ[sprite]
			+ spriteSize[sprite]) == (blockZ[i] - 30)) && ((posY[sprite]
			+ spriteSize[sprite]) > blockY[i]) && ((posY[sprite])
			< (blockY[i] + 30)) && ((posX[sprite]
			+ spriteSize[sprite]) > blockX[i]) && ((posX[sprite])
			< (blockX[i] + 30))) {
				actorJumping[sprite] = true;
			}
			// if man moves onto top of wallRect
			if ((!actorFalling[sprite]) && (((posZ[sprite])
			+ spriteSize[sprite]) == (blockZ[i] - 30)) && ((r + tmpDeltaY)
			+ spriteSize[sprite] > blockY[i]) && ((r + tmpDeltaY) < (blockY[i] + 30))
			// and if actor is facing into wall
			&& (((c + tmpDeltaX)
			+ spriteSize[sprite] > (blockX[i]))
			&& ((c + tmpDeltaX) < (blockX[i] + 30)))) {
				actorFalling[sprite] = true;
				// assure face intersects
				if (((tmpDeltaX > 0)
				&& (c + spriteSize[sprite] == blockX[i] + 0)
				|| ((tmpDeltaX < 0) && (c == blockX[i] + 30))
				|| ((tmpDeltaY > 0)
				&& (r + spriteSize[sprite]
				== blockY[i] + 0))
				|| ((tmpDeltaY < 0) && (r == blockY[i] + 30)))) {
					actorShielded[sprite] = true;
					actorSolid[sprite] = true;
				}
			}
			// if sprite intersects with wallRect on the same level
			if ((!actorLocked[sprite]) && ((posY[sprite]
			+ spriteSize[sprite]) > blockY[i])
			&& ((posY[sprite]) < (blockY[i] + 30))
			&& ((posX[sprite]
			+ spriteSize[sprite]) > (blockX[i]))
			&& ((posX[sprite]) < (blockX[i] + 30))
			&& (blockZ[i] == posZ[sprite]))
			actorLocked[sprite] = true;
		}
	}
}

static void prepareSpriteCells(int sprite, int c, int r, int h, int tmpDeltaX,
int tmpDeltaY, int tmpDeltaZ) {
	tileX = c / 30;
	tileY = r / 30;
	// for height we increment at cell if it partially occupied
	probeRow = h;
	// The height is rounded up to whole cells: h 45 becomes 60, then 2 cells. An exact multiple
	// like 60 stays at 2.
	if ((probeRow % 30) != 0)
		probeRow += 30 - (probeRow % 30);
	probeRow /= 30;
	// These remainders divide by spriteSize, so an actor's size must not be 0.
	probeFlagA = c % spriteSize[sprite];
	probeFlagB = r % spriteSize[sprite];
	remZ = h % spriteSize[sprite];
	minTileX = (c - tmpDeltaX) / 30;
	minTileY = (r - tmpDeltaY) / 30;
	minTileZ = (h - tmpDeltaZ) / 30;

	maxTileX = (c + tmpDeltaX) / 30;
	maxTileY = (r + tmpDeltaY) / 30;
	maxTileZ = (h + tmpDeltaZ) / 30;

	// for height we increment at cell if it partially occupied
	endTileX = h + spriteSize[sprite];
	if ((endTileX % 30) != 0)
		endTileX += 30 - (endTileX % 30);
	endTileX /= 30;

	// for height we increment at cell if it partially occupied
	endTileZ = h + 2 * spriteSize[sprite];
	if ((endTileZ % 30) != 0)
		endTileZ += 30 - (endTileZ % 30);
	endTileZ /= 30;

	// Every contact flag is reset here. moveSpriteAgainstWalls and updateSpriteBounds only set
	// them, so this must run first on each move.
	actorJumping[sprite] = false;
	actorFalling[sprite] = false;
	actorFlip[sprite] = false;
	actorStunned[sprite] = false;
	actorShielded[sprite] = false;
	actorSolid[sprite] = false;
	actorVisible[sprite] = false;
	actorPushed[sprite] = false;
	actorLocked[sprite] = false;

	actorReversed[sprite] = false;
	actorBurning[sprite] = false;

	// The linear cell index is x + y * mapWidth, the same layout canMoveTo reads from mapTiles.
	cellIndexMax = maxTileX + maxTileY * mapWidth;
	cellIndexMin = minTileX + minTileY * mapWidth;
	cellIndex = tileX + tileY * mapWidth;

}

static void updateSpriteBounds(int sprite, int c, int r, int h, int tmpDeltaX,
int tmpDeltaY, int tmpDeltaZ) {
	// check map bounds for the forward X,Y coordinates
	if ((maxTileX >= mapWidth) || (maxTileY >= mapHeight)
	|| (maxTileX < 0) || (maxTileY < 0)
	) {
		actorReversed[sprite] = true;
	}

	// check map bounds for the backward X,Y coordinates
	if ((minTileX >= mapWidth) || (minTileY >= mapHeight)
	|| (minTileX < 0) || (minTileY < 0)
	) {
		actorBurning[sprite] = true;

	}
}

}
