import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends GameCanvas
implements Runnable, PlayerListener {
    static int screenHeight = 240;
    static boolean fullyLoaded;
    static String message;
    static long creditsStartTime = 0L;
    static boolean dialogActive = false;
    static boolean gameOver;
    static boolean creditsDone;
    static int creditsTick;
    static int frameCounter2;
    static int bonusCount2;
    static boolean paused;
    static boolean levelComplete;
    static int unlockedLevels = 0;
    static byte animPhase = 0;
    static byte levelIndex3 = 1;
    static byte pendingAction = 0;
    static boolean bonusActive2;
    static int fadeStep;
    static int itemCount;
    static int coins;
    static int keysHeld;
    static int frameCount2;
    static String[] messages;
    static String[] levelNames;
    static int levelIndex = -1;
    static int menuOffset = 0;
    static int keysNeeded;
    static int keysCollected;
    static int balloonsRemaining;
    static int balloonsGoal;
    static int combo2;
    static boolean isGrowing;
    static int inputMode2;
    static int cursorIndex;
    static int cursorX;
    static int cursorY;
    static int bonusCount;
    static int bonus;
    static int bonusTimer;
    static int focusIndex;
    static Image backBuffer;
    static Graphics backGraphics;
    static int cameraX;
    static int cameraY;
    static int viewTilesW;
    static int viewTilesH;
    static int offsetX;
    static int offsetY;
    static int tileAreaWidth;
    static int tileAreaHeight;
    static Image frameImage;
    static int animTick;
    static short[] animFrames;
    static short[] animSequences;
    static short[] animStep;
    static int[] bodyTypes;
    static int[] bodyFlags;
    static int[] actorDirection;
    static int[][][] actorData;
    static short levelIndex2;
    static byte[] levelData;
    static short[] entityX;
    static short[] entityY;
    static int[] entityType;
    static int[] entityState;
    static int[] entityTimer;
    static byte[] sectionData;
    static byte[] slotLimit;
    static byte[] platformFlags;
    static byte[] slotMode;
    static byte[] slotActive;
    static short[] itemX;
    static short[] itemY;
    static byte[] itemType;
    static byte[] itemState;
    static boolean[] itemActive;
    static short[] enemyX;
    static short[][] enemyPaths;
    static int[] checkpointX2;
    static int[] checkpointY;
    static int[] checkpointZ;
    static short[] bulletX;
    static short[] bulletY;
    static short[] animActive;
    static byte[] enemyFrame;
    static byte[] enemyFrameDelay;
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
    static byte[] enemyState;
    static short[] enemyTimer;
    static byte[] enemyPointIndex;
    static byte[] enemyPointCount;
    static byte[] enemyTarget;
    static short[] doorPosition;
    static short[][] animFrames2;
    static short[][] animTimes;
    static int[] checkpointX;
    static int[] bumperRadius;
    static int[] bumperHitTimer;
    static int[] bumperBaseRadius;
    static int[] bumperX;
    static int[] bumperY;
    static int[] bumperZ;
    static int[] bumperFlash;
    static boolean[] bumperOffBoard;
    static int[] boxX;
    static int[] boxY;
    static int[] boxZ;
    static byte[] boxType;
    static byte[] boxColor;
    static byte[] boxHit;
    static short[] bossX;
    static short[] ballMinX;
    static short[] ballMinY;
    static short[] ballMaxX;
    static short[] ballMaxY;
    static byte[] ballDirX;
    static byte[] ballDirY;
    static int[] effectX;
    static int[] effectY;
    static int[] effectZ;
    static byte[] keyState2;
    static int[] doorX;
    static boolean[] doorOpen;
    static int focusX;
    static int focusY;
    static int focusRow;
    static int focusPhase;
    static boolean[] portalSeen;
    static byte[] enemyWakeFlag;
    static short[] enemyRange;
    static byte[] enemyHitCount;
    static int[] enemyLastX;
    static int[] enemyLastY;
    static int[] enemyLastZ;
    static byte[] trapState;
    static short[] trapTimer;
    static byte[] trapType;
    static int[] bumperAnimX;
    static int[] bumperAnimY;
    static boolean[] lavaOn;
    static boolean[] mapLoaded;
    static byte[][][] layerTiles;
    static int[][] layerIds;
    static byte[][][] layerFlags;
    static int[][] layerOffsets;
    static byte[][][] layerAttrs;
    static int[][] layerTimers;
    static Image[][] spriteImages;
    static short[][] atlasX;
    static short[][] atlasY;
    static int[][] frameDelays;
    static byte[][] rowData;
    static byte[][][] cellData;
    static short[][][] cellPositions;
    static byte[][][][] cellFlags;
    static byte[][][][] cellStates;
    static byte[][][][] cellColors;
    static short[] activeEffectCount;
    static short[][] speedTable;
    static short[][][] frameTableA;
    static short[][][] frameTableB;
    static short[][][] frameIndexTable;
    static short[][][] frameDurations;
    static byte[][] tileBlockA;
    static byte[][] tileBlockB;
    static byte[][] tileBoundsA;
    static byte[][] tileBoundsB;
    static byte[][] tileFlags;
    static byte[][] mapTiles;
    static byte[] tileBitmask;
    static int startX;
    static int startY;
    static int startZ;
    static int[] animStep2;
    static int[] accel;
    static int[] actorLaunchY;
    static int[] actorLaunchX;
    static int[] actorMoveX;
    static boolean exitFlag;
    static int inputMode;
    static int playerSlot = 0;
    static int[] soundIds;
    static String[] chapterTitles;
    static short[] soundVolumes;
    static short[] levelMaxStars;
    static int currentMenuIndex = 0;
    public static int screenWidth = -1,  screenHeight2 = -1;

    /**
     * Only the outer arrays are sized to len; each inner row stays null until that slot is loaded.
     */
    static void allocateLayers(int len){
        mapLoaded = new boolean[len];
        layerTiles = new byte[len][][];
        layerIds = new int[len][];
        layerFlags = new byte[len][][];
            layerOffsets = new int[len][];
            layerAttrs = new byte[len][][];
            layerTimers = new int[len][];
            spriteImages = new Image[len][];
            atlasX = new short[len][];
            atlasY = new short[len][];
            frameDelays = new int[len][];
            activeEffectCount = new short[len];
            speedTable = new short[len][];
            frameTableA = new short[len][][];
            frameTableB = new short[len][][];
            frameDurations = new short[len][][];
            frameIndexTable = new short[len][][];
            rowData = new byte[len][];
            cellData = new byte[len][][];
            cellPositions = new short[len][][];
            cellFlags = new byte[len][][][];
            cellStates = new byte[len][][][];
            cellColors = new byte[len][][][];
    }
    /**
     * Same as setTileWithFlags with flags 0, which also sets animStep2 to 0.
     */
    static int setTile(int slot, int kare) {
        return setTileWithFlags(slot, kare, 0);
    }
    /**
     * Moves the current frame into animSequences before storing the new one, so the slot keeps its
     * previous value. animStep2 holds the flags shifted left by 12 bits; for example, flags 3
     * gives 12288. The body type and flags are cleared, so call setTileOffset after this method,
     * not before.
     */
    static int setTileWithFlags(int slot, int kare, int flags) {
        animSequences[slot] = animFrames[slot];
        animFrames[slot] = (short) kare;
        animStep[slot] = (short) flags;
        animStep2[slot] = flags << 12;
        bodyTypes[slot] = 0;
        bodyFlags[slot] = 0;
        return kare;
    }

    /**
     * Overwrites the values that setTileWithFlags cleared, so it only takes effect when called
     * after it.
     */
    static void setTileOffset(int slot, int ptx, int pty) {
        bodyTypes[slot] = ptx;
        bodyFlags[slot] = pty;
    }

    // Releases what the state being left no longer needs.
    static void clearStageData() {
        // An active path is stopped whatever the previous state was.
        if (isGrowing) stopPath();
        switch (CGame.prevState) {
            case 3:
                exitFlag=false;
                break;
			case 10:
				levelNames=null;
				break;
			case 12:
				levelNames=null;
				break;
        }
    }
    /**
     * The previous state must be recorded before clearStageData runs, because that method decides
     * what to release from CGame.prevState. Every transition also resets cursorX to 0 and cursorY
     * to -1.
     */
    static void switchState(int toState) {
		CGame.prevState=CGame.state;
		CGame.state=toState;
        clearStageData();
        cursorX = 0;
        cursorY = -1;

        switch (toState) {
            case 2:
                if (CGame.prevState==19 || CGame.prevState==18 || CGame.prevState==13 ||
                        CGame.prevState==0 || CGame.prevState==12 || CGame.prevState==6
                        || CGame.prevState==21) {
                    currentMenuIndex = 0;
                    playFirstTrack();
                }
                if(CGame.prevState==6 || CGame.prevState==21){
                    releaseLevelData();
                    resetLevelFlags();
                 }
                // The frame image is loaded only once. A load failure is ignored, so frameImage
                // can stay null.
                try {
					if(frameImage==null)
					frameImage=Image.createImage("/frame_last.png");
                }catch(Exception e){}
				message=getLabel();
				// Labels and action ids are parallel arrays. The entry from getLabel, with id 28,
				// appears only when fullyLoaded is true.
				if(fullyLoaded)
					setMenu(new String[] {messages[3], messages[38],message , messages[39],messages[4]}, new int[] {4, 8, 28, 7, 69});
				else
					setMenu(new String[] {messages[3], messages[38], messages[39],messages[4]}, new int[] {4, 8, 7, 69});
				cursorIndex = 0;
				// Falls back to inputMode 0 for any state not listed here.
				if (CGame.prevState==18 || CGame.prevState==19 || CGame.prevState==13 || CGame.prevState==0 ||
						CGame.prevState==6 || CGame.prevState==21 || CGame.prevState==12 || CGame.prevState==4) {
					inputMode = 0;
				} else if (CGame.prevState==11) {
					inputMode = 2;
				} else if (CGame.prevState==8) {
					inputMode = 1;
				} else if (CGame.prevState==20) {
					inputMode = 3;
				} else {
					inputMode = 0;
				}
				animTick = 0;

                break;

            case 3:
                paused = false;
                bonusActive2 = false;
                // The buffer is only created once. If creation throws an Error, more memory is
                // freed and creation is tried once more. A second failure is swallowed and leaves
                // backBuffer null.
                if (backBuffer==null)try{
					createBackBuffer();
				}catch (Error e) {
					CGame.freeMemory(1000);
					try{createBackBuffer();}catch(Error e2){};
				}
                // The camera starts at the negated offsets set by createBackBuffer; when the
                // buffer already existed, the earlier offsets are reused.
                cameraX = -offsetX;
                cameraY = -offsetY;
                // initActor has to run first, because the focus values below are read from actor
                // 0.
                initActor(0, startX, startY, startZ);
                focusRow = actorDirection[0];
                focusX = actorLaunchY[0];
                focusY = actorLaunchX[0];
                focusPhase = 0;
                break;

            // From state 5, inputMode is 1. From state 10 it is 2 if any level is unlocked,
            // otherwise 1. From any other state it is 0.
            case 4:
                stopSound();
                if (CGame.prevState==5)
                    inputMode = 1;
                else

                if (CGame.prevState==10) {
                    if (unlockedLevels > 0) {
                        inputMode = 2;
                        break;
                    }
					else
						inputMode = 1;
                } else {
                    inputMode = 0;
                }
                break;

            case 5:
                stopSound();
                bonusCount = 0;
                bonus = 0;
                bonusTimer = 0;
                inputMode = 0;

                break;

            case 6:
                // Coming from state 24 only sets inputMode and skips the player movement reset
                // below.
                if (CGame.prevState==24) {
                    inputMode = 2;
                    break;
                }
                inputMode = 0;
                actorMoveX[playerSlot] = 0;
                accel[playerSlot] = 0;
				bonusCount2=0;
                exitFlag = false;
                break;

            case 7:

                stopSound();
                inputMode = 0;
                // The start time is taken when the state is entered, so elapsed time counts from
                // this transition.
                creditsStartTime = System.currentTimeMillis();

                break;
            case 8:
                stopSound();
                // Each option label shows messages[12] or messages[13] depending on the flag it
                // reflects. With hideSecondOption set, the second option and its id -2 are left
                // out.
                if (GameOptions.hideSecondOption) {
                    setMenu(new String[] {
						messages[7] + " : " +
						((animPhase==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[0] }, new int[] {-1, -3});
                } else {
                    setMenu(new String[] {
						messages[7] +
						" : " +
						((animPhase==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[8] +
						" : " +
						((levelIndex3==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[0] }, new int[] {-1,
						-2, -3});
                }

                break;
            case 9:
                // Level data is released before the counters are reset; keysHeld starts at 1, not
                // 0.
                releaseLevelData();
                resetLevelFlags();
                coins = 0;
                fadeStep = 0;
                itemCount = 0;
                keysHeld = 1;
                break;
            case 10:
                stopSound();
                frameCount2 = -5;
                inputMode = 0;
                break;
			// Level data is released before the text for this state is prepared.
			case 12:
				releaseLevelData();
				resetLevelFlags();
				int i=0;
				showText(messages[26],screenWidth);
				gameOver = false;
				creditsDone = false;
				creditsTick = 0;


				// frameCounter2 is set to 2000 and creditsTick to 0 before the start time is
				// taken.
				frameCounter2 = 2000;
				creditsStartTime=System.currentTimeMillis();
				break;
            case 13:
                inputMode = 0;
                break;

            // Clears focus and the frame image before quitting.
            case 17:
                stopSound();
                focusIndex = -1;
                frameImage = null;
                CGame.quit();
                break;
            // Takes the input mode from the stored pendingAction.
            case 18:
                inputMode = pendingAction;
                break;
            case 20:
                stopSound();
                inputMode = 0;
                break;
        }
    }
    /**
     * Tile counts are the screen size divided by the tile size, rounded up, plus one. With
     * screenWidth 240, (240 + 12) / 13 gives 19, so viewTilesW is 20, the buffer is 260 wide and
     * offsetX is 80. With screenHeight2 320, viewTilesH is 41, the buffer is 328 high and offsetY
     * is 164. Both screen sizes start at -1 and must be set before this runs.
     */
    static void createBackBuffer(){
        CGame.freeMemory(200);
        viewTilesW = ( (screenWidth + 13 - 1) / 13) + 1;
        viewTilesH = ( (screenHeight2 + 8 - 1) / 8) + 1;
        offsetX = viewTilesW << 2;
        offsetY = viewTilesH << 2;
        tileAreaWidth = viewTilesW * 13;
        tileAreaHeight = viewTilesH * 8;
        backBuffer = Image.createImage(viewTilesW * 13, viewTilesH * 8);
        CGame.freeMemory(200);
        backGraphics = backBuffer.getGraphics();
        // Fills the new buffer with black so nothing undefined shows before the first tiles are
        // drawn.
        backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    /**
     * The loop uses the length of tileBlockB to clear rows in five arrays, so the other four must
     * have at least as many rows. Nulling the rows before the outer arrays lets each row be
     * collected on its own.
     */
    static void releaseLevelData() {
        tileBitmask = null;
        if (tileBlockB != null) {
            for (int i = 0; i < tileBlockB.length; i++) {
                tileBlockB[i] = null;
                tileBlockA[i] = null;
                tileBoundsA[i] = null;
                tileBoundsB[i] = null;
                tileFlags[i] = null;
            }
            tileBlockB = null;
            tileBlockA = null;
            tileBoundsA = null;
            tileBoundsB = null;
            tileFlags = null;
        }

        if (mapTiles != null) {
            for (int i = 1; i < mapTiles.length; i++) {
                mapTiles[i] = null;
            }
            mapTiles = null;
        }
        animActive = null;
        enemyAnimB = null;
        enemyState = null;
        enemyFrame = null;
        enemyFrameDelay = null;
        animX = null;
        animY = null;
        animZ = null;
        blockX = null;
        blockY = null;
        blockZ = null;
        blockWidth = null;
        blockHeight = null;
        blockHealth = null;
        animDirection = null;
        enemyPointCount = null;
        enemyTarget = null;
        enemyPointIndex = null;
        enemyTimer = null;
        doorPosition = null;
        // The animTimes and animFrames2 rows are cleared with the enemyPathX index, so they need
        // at least enemyPathX.length rows.
        if (enemyPathX != null) {
            for (int i = 0; i < enemyPathX.length; i++) {
                enemyPathX[i] = null;
                enemyPathY[i] = null;
                enemyPathZ[i] = null;
                animTimes[i] = null;
                animFrames2[i] = null;
            }
        }
        enemyPathX = null;
        enemyPathY = null;
        enemyPathZ = null;
        animTimes = null;
        animFrames2 = null;
        bumperBaseRadius = null;
        bumperX = null;
        bumperY = null;
        bumperZ = null;
        bumperRadius = null;
        bumperHitTimer = null;
        bumperFlash = null;
        bumperOffBoard = null;
        checkpointX = null;
        ballMinX = null;
        ballMinY = null;
        ballMaxX = null;
        ballMaxY = null;
        ballDirX = null;
        ballDirY = null;
        effectX = null;
        effectY = null;
        effectZ = null;
        keyState2 = null;
        doorX = null;
        doorOpen = null;
        levelData = null;
        entityX = null;
        entityY = null;
        entityType = null;
        entityState = null;
        entityTimer = null;
        sectionData = null;
        slotLimit = null;
        platformFlags = null;
        slotMode = null;
        slotActive = null;
        itemX = null;
        itemY = null;
        itemType = null;
        itemState = null;
        itemActive = null;
        enemyX = null;
        if (enemyPaths != null) {
            for (int i = 0; i < enemyPaths.length; i++) {
                enemyPaths[i] = null;
            }
        }
        enemyPaths = null;
        checkpointX2 = null;
        checkpointY = null;
        checkpointZ = null;
        bulletX = null;
        bulletY = null;
        boxType = null;
        boxColor = null;
        boxHit = null;
        bossX = null;
        boxX = null;
        boxY = null;
        boxZ = null;
        portalSeen = null;
        enemyWakeFlag = null;
        enemyRange = null;
        enemyHitCount = null;
        enemyLastX = null;
        enemyLastY = null;
        enemyLastZ = null;
        trapState = null;
        trapTimer = null;
        trapType = null;
        bumperAnimY = null;
        bumperAnimX = null;
        lavaOn = null;

        // Asks CGame to reclaim memory after all references are dropped.
        CGame.freeMemory(200);
    }

    /**
     * levelIndex -1 means no level is loaded, the same as its initial value.
     */
    static void resetLevelFlags() {
        levelIndex=-1;
        CGame.unloadResource(7, true);
        CGame.unloadResource(8, true);
        CGame.unloadResource(10, true);
        CGame.unloadResource(11, true);
        CGame.unloadResource(12, true);
        CGame.unloadResource(14, true);
        CGame.unloadResource(15, true);
        CGame.unloadResource(16, true);
        CGame.unloadResource(22, true);
        CGame.unloadResource(23, true);
        CGame.freeMemory(200);
    }
    /**
     * Each level file holds, in order: an int sound id, an int string length followed by the
     * title, five shorts and one short star count. Reading out of that order misaligns every later
     * field.
     */
    static void loadSoundTable() {
        int i, j;
        final int n = levelFiles.length;
        soundIds = new int[n];
        chapterTitles = new String[n];
        soundVolumes = new short[n * 5];
        levelMaxStars = new short[n];
        InputStream fis;
        for (i = 0; i < n; i++) {
            fis = CGame.openResource(levelFiles[i]);
            soundIds[i] = CGame.readInt(fis);
            chapterTitles[i] = CGame.readString(CGame.readInt(fis), fis);
            for (j = 0; j < 5; j++) {
                // Volumes are stored flat, five per level at i * 5 + j, and scaled to 22 percent
                // with truncation. For example, 50 becomes 1100 / 100 = 11 and 4 becomes 0.
                soundVolumes[i * 5 + j] = (short) ( (CGame.readShort(fis) * 22) / 100);
            }
            levelMaxStars[i] = CGame.readShort(fis);
            CGame.close(fis);
        }
    }
    /**
     * Builds the table only once. Indexes not assigned below keep the default 0.
     */
    static void initTileTable(){
    if(paletteTable!=null)return;
    paletteTable = new byte[363];
    paletteTable[0]=0;
	paletteTable[121] = 0;
	paletteTable[124] = 4;
	paletteTable[125] = 4;
	paletteTable[126] = 4;
	paletteTable[127] = 4;
	paletteTable[132] = 2;
	paletteTable[134] = 1;
	paletteTable[135] = 2;
	paletteTable[136] = 16;
	paletteTable[137] = 16;
	paletteTable[138] = 16;
	paletteTable[139] = 12;
	paletteTable[140] = 13;
	paletteTable[141] = 13;
	paletteTable[142] = 13;
	paletteTable[143] = 2;
	paletteTable[144] = 1;
	paletteTable[146] = 2;
	paletteTable[147] = 16;
	paletteTable[148] = 16;
	paletteTable[149] = 16;
	paletteTable[150] = 12;
	paletteTable[151] = 13;
	paletteTable[152] = 13;
	paletteTable[153] = 13;
	paletteTable[155] = 18;
	paletteTable[156] = 18;
	paletteTable[157] = 4;
	paletteTable[158] = 5;
	paletteTable[159] = 5;
	paletteTable[160] = 5;
	paletteTable[166] = 18;
	paletteTable[167] = 18;
	paletteTable[169] = 5;
	paletteTable[170] = 5;
	paletteTable[171] = 5;
	paletteTable[177] = 18;
	paletteTable[178] = 18;
	paletteTable[181] = 5;
	paletteTable[182] = 5;
	paletteTable[188] = 18;
	paletteTable[189] = 18;
	paletteTable[193] = 5;
	paletteTable[202] = 9;
	paletteTable[203] = 9;
	paletteTable[204] = 9;
	paletteTable[214] = 8;
	paletteTable[215] = 8;
	paletteTable[226] = 8;
	paletteTable[242] = 0;
	paletteTable[249] = 6;
	paletteTable[250] = 6;
	paletteTable[251] = 6;
	paletteTable[252] = 6;
	paletteTable[253] = 3;
	paletteTable[255] = 1;
	paletteTable[256] = 14;
	paletteTable[257] = 15;
	paletteTable[258] = 15;
	paletteTable[259] = 15;
	paletteTable[260] = 3;
	paletteTable[261] = 17;
	paletteTable[262] = 17;
	paletteTable[263] = 17;
	paletteTable[264] = 3;
	paletteTable[265] = 1;
	paletteTable[267] = 14;
	paletteTable[268] = 15;
	paletteTable[269] = 15;
	paletteTable[270] = 15;
	paletteTable[271] = 3;
	paletteTable[272] = 17;
	paletteTable[273] = 17;
	paletteTable[274] = 17;
	paletteTable[283] = 11;
	paletteTable[284] = 11;
	paletteTable[285] = 11;
	paletteTable[295] = 10;
	paletteTable[296] = 10;
	paletteTable[307] = 10;
	paletteTable[320] = 19;
	paletteTable[321] = 19;
	paletteTable[326] = 6;
	paletteTable[327] = 7;
	paletteTable[328] = 7;
	paletteTable[329] = 7;
	paletteTable[331] = 19;
	paletteTable[332] = 19;
	paletteTable[338] = 7;
	paletteTable[339] = 7;
	paletteTable[340] = 7;
	paletteTable[342] = 19;
	paletteTable[343] = 19;
	paletteTable[350] = 7;
	paletteTable[351] = 7;
	paletteTable[353] = 19;
	paletteTable[354] = 19;
	paletteTable[362] = 7;

    }
}
