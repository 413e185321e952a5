import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    static GameScreen instance;

    static int screenWidth  = 180;
    static int screenHeight = 240;

    static boolean fullyLoaded;
    static String  loadError;
    static String  locale;
    static String[] locales = {"fr-FR", "en-GB", "de-DE", "es-ES", "it-IT"};

    static int[] scratch = new int[1];

    static long creditsStartTime = 0;
    static boolean hasStarted    = false;

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    static long timeLimitMillis = 2 * 60 * 1000;
    /** Milliseconds played in demo mode (state 3), counted against timeLimitMillis. */
    static long playTime;

    static boolean demoMode = false;
    static boolean pauseAfterLoad = false;
    static boolean creditsShowing;
    static boolean creditsDone;
    static int creditsScroll;
    static int creditsScrollSpeed;
    static int idleTicks;

    static boolean loading = false;
    static boolean soundEnabled;
    static boolean musicEnabled;

    static int unlockedLevels = 0;

    static byte musicOn = 0;
    static byte soundOn = 0;
    static byte vibrationOn = 1;

    static byte languageIndex = 0;
    static int  bestBonus = 0;
    static int  scrollOffset = 0;
    static int  levelCount;

    static int[] bestTimes,bestStarCounts,bestRanks;
    // The level Continue loads: level 1 until a level has been loaded, then the last one loaded.
    static int currentLevel = 1;
    static int totalStars = 0;
    static int score = 0;

    static boolean newRecord;
    static int fadeStep;
    static int itemCount;
    static int resultColorTick;
    static int musicProgress;
    static int hudX3;
    static int stateTicks ;
    static boolean textLoaded = false;
    static String[] messages;
    static String[] textLines;
    static int fallCount;
    static int bonusTotal, levelTime;
    static int finalTime;
    static int starsCollected;
    static int levelRank;
    static int previousImageGroup = -1;
    static int imageGroup = -1;
    static int previousMusicIndex = -1;
    static int bonusCount   = 0;
    static boolean bonusRoundActive;
    static byte bonusType;
    static int bonus;
    static int bonusTimer;
    static short[][] teleportPaths;

    static short[] currentPath;
    static int pathLength;
    static int pathEnd;
    static int pathStart;

    static boolean followingPath;
    static int pathPointIndex;
    static int pathClock;
    static int pathTeleportIndex;
    static int chaseTarget;
    static int hudX2;

    static int cursorX;
    static int cursorY;
    static int hitTicks;
    static int deathTicks;
    static int flashTicks;

    static boolean overlayVisible;
    static boolean overlayClosing;

    static Image backBuffer;
    static Graphics backGraphics;

    static int bufferFirstColumn;
    static int bufferFirstRow;

    static int cols;
    static int rows;
    static int bufferColumnOffset; static int bufferRowOffset; static int bufferWidth; static int bufferHeight;

    static Image frameImage;

    static int animTick;
    static boolean fpsShown;
    static int currentSlot2 = 0;
    static int frameNumber = 0;
    static int frameTick   = 0;

    static long frameStartTime;

    static long frameDuration;

    static int fps;
    static int framesThisSecond;
    static long fpsTimer;

    static short[] actorAnimation;
    static short[] actorPreviousAnimation;
    static short[] actorAnimationFrame;

    static int[] actorDrawOffsetX;
    static int[] actorDrawOffsetY;

    static int[] actorRow;
    static int[] actorCol;
    static int[] actorLayer;
    static int[] actorVisible;

    static int[] posX;
    static int[] posY;
    static int[] posZ;

    static int[] velX;
    static int[] velY;
    static int[] velZ;

    static int[] actorSize;
    static int[] actorShrinkFixed;
    static int[] actorShrinkFactor;

    static int[] actorPreviousLayer;
    static boolean[] actorSnapping;
    static boolean[] actorFallingThrough;
    static int[] actorTimer;
    static int[] actorContactBlock;

    static int[][][] actorBoxCorners;
    static boolean[] actorAboveBlocked;
    static boolean[] actorAheadAboveBlocked;
    static boolean[] actorBehindAboveBlocked;
    static boolean[] actorAheadClear;
    static boolean[] actorFlushAgainstObstacle;
    static boolean[] actorFlushAgainstPlatform;
    static boolean[] actorSnappedToPlatform;
    static boolean[] actorBehindClear;
    static boolean[] actorSupported;
    static boolean[] actorPlatformAhead;
    static boolean[] actorClimbingPlatform;
    static boolean[] actorSnappedAtClimbStart;
    static boolean[] actorAheadOffMap;
    static boolean[] actorBehindOffMap;

    static short[] actorSwitch;
    static short linkCount;
    static byte[]  linkType;
    static short[] linkSwitchIndex;
    static short[] linkValue;
    static int switchCount;

    static int[] switchPositionX;
    static int[] switchPositionY;
    static int[] switchPositionZ;

    static byte[] sectionData;
    static byte[] platformFlags;
    static byte[]  slotMode;
    static byte[]  slotActive;
    static byte[]  switchPositionMode;
    static short[] switchPlatformIndex;
    static short[] itemY;
    static byte[]  itemState;
    static byte[] switchCoverState;
    static boolean[] switchEnabled;
    static short[] switchTargetCount;
    static short[][] switchTargets;
    static byte[] animActive;

    static int ghostTriggerCount;
    static int[] ghostTriggerX;
    static int[] ghostTriggerY;
    static int[] ghostTriggerZ;

    static short[] ghostTriggerPath;
    static short[] ghostTriggerGoalIndex;
    static int bulletCount;
    static int ghostGrowTicks;
    static int ghostShrinkTicks;

    static short[] platformSegmentStep;

    static byte[] platformActive;
    static byte[] platformKind;
    static byte[] platformLoopWaypoint;
    static byte[] platformDirection;

    static short[][] platformWaypointX;
    static short[][] platformWaypointY;
    static short[][] platformWaypointZ;

    static short[] platformX;
    static short[] platformY;
    static short[] platformZ;
    static short[] platformDeltaX;
    static short[] platformDeltaY;
    static short[] platformDeltaZ;

    static int[] platformFixedPointX;
    static int[] platformFixedPointY;
    static int[] platformFixedPointZ;

    static short[] platformDrawnX;
    static short[] platformDrawnY;
    static short[] platformDrawnZ;
    static byte[] platformCoverState;
    static byte[] platformAnimFrame;
    static short[] platformAnimTimer;
    static byte[] platformWaypointIndex;
    static byte[] platformWaypointCount;
    static byte[] platformTripsLeft;
    static short[] platformWaitTimer;

    static short[][] platformWaypointWait;
    static short[][] platformWaypointSteps;
    static short platformCount;
    static int[] fallingItemOffMapIndex;

    static short fallingItemOffMapCount;
    static int fallingItemCount;
    static int[] fallingItemDelay;
    static int[] fallingItemCountdown;
    static int[] fallingItemX;
    static int[] fallingItemY;
    static int[] fallingItemZ;
    static int[] fallingItemSpeed;
    static int[] fallingItemState;
    static boolean[] fallingItemOffMap;

    static int growShrinkCount;
    static int[] growShrinkX;
    static int[] growShrinkY;
    static int[] growShrinkZ;
    static byte[] bumperState;
    static byte[] growShrinkKind;
    static byte[] bumperFrame;
    static short[] bumperRadius;

    static int checkpointRecordCount;
    static short[] checkpointPositionX;
    static short[] checkpointPositionY;
    static short[] checkpointPositionZ;
    static short[] checkpointRespawnZ;
    static byte[] checkpointRangeX;
    static byte[] checkpointRangeY;

    static int reachedCheckpointIndex;
    static int starCount;
    static int[] starPositionX;
    static int[] starPositionY;
    static int[] starPositionZ;
    static byte[] checkpointState;
    static int[] starAnimFrame;
    static boolean[] starPresent;
    static byte[] starCoverState;

    static int savedRollsSinceStar;
    static int savedRollsMade;
    static int savedShrinkFactor;
    static int savedStarsCollected;
    static boolean[] savedStarPresent;
    static byte[] savedPlatformActive;
    static short[] savedPlatformSegmentStep;

    static byte[] savedPlatformDirection;
    static int[] savedPlatformFixedPointX;
    static int[] savedPlatformFixedPointY;
    static int[] savedPlatformFixedPointZ;
    static byte[] savedPlatformTripsLeft;
    static short[] savedPlatformWaitTimer;

    static byte[] savedPlatformWaypointIndex;
    static int[] savedFallingItemZ;
    static int[] savedFallingItemState;
    static boolean[] savedSwitchEnabled;
    static byte[] savedSlotMode;

    static boolean gameOverFlag = false;
    static boolean[] bankLoaded;

    static byte[][][] spriteFrames;
    static int[][] spriteOffsets;
    static byte[][][] tileFrames;
    static int[][] tileOffsets;
    static byte[][][] effectFrames;
    static int[][] effectOffsets;
    static Image[][] spriteImages;
    static short[][] spriteWidths;
    static short[][] spriteHeights;
    static int[][] spritePalettes;
    static byte[][] runGroupCounts;
    static byte[][][] runGroupColorIndices;
    static short[][][] runCounts;
    static byte[][][][] runStartX;
    static byte[][][][] runY;
    static byte[][][][] runEndX;

    static int[] palette;
    static int[][] colorRamps;

    static short[] drawObjectIndex;
    static short[] drawFrame;
    static short[] drawOrder;
    static short[] drawKind;
    static short[] drawBank;
    static short[] drawWorldX;
    static short[] drawWorldY;
    static short[] drawWorldZ;
    static short[] drawSizeX;
    static short[] drawSizeY;
    static short[] drawSizeZ;
    static int[] drawSortKey;

    static short[] drawScreenX;
    static short[] drawScreenY;
    static short[] cameraPathZ;
    static short[] cameraZoom;
    static short[] drawWidth;
    static short[] drawHeight;
    static short drawCount;
    static short[] animationCounts;
    static short[][] animationFrameCounts;

    static short[][][] animationFrameOffsetX;
    static short[][][] animationFrameOffsetY;
    static short[][][] animationFrameImages;
    static short[][][] animationFrameDurations;
    static byte[][] screenTiles;
    static byte[][] screenTileSides;
    static byte[][] screenTileCellX;
    static byte[][] screenTileCellY;
    static byte[][] screenTileLayers;

    static short mapWidth;
    static short mapHeight;
    static short screenTileColumns;
    static short screenTileRows;
    static short tileBlockColumns;
    static short tileBlockRows;
    static byte layerCount;

    static byte[][] mapTiles;
    static byte[] tileBlockMask;
    static byte tileBlockSize;

    static short originTileColumn;
    static short originTileRow;
    static short originPixelX;
    static short originPixelY;
    static short layerStackHeight;

    static int levelNumber;
    static int levelToLoad;
    static int worldIndex = -1;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static short rollFrame;
    static int viewBottom;
    static boolean moving;

    static int startX;
    static int startY;
    static int startZ;
    static int goalX;
    static int goalY;
    static int goalZ;
    static int exitAnimationFrame;
    static int spawnCount;

    static boolean[] playerReady;
    static int[] rollProgress;
    static int[] rollVelocity;
    static int[] accel;
    static int[] accelStep;
    static int[] accelLimit;
    static int[] initialAcceleration;
    static int[] maxSpeeds = {8192, 8192};
    static int[] accelTable = {1024, 26};
    static int accelStepSize = 128;
    static int[] rollsMade;
    static int[] rollsSinceStar;
    static int starFlashTimer;
    static int starEffectTicks;
    static int[] inputAxis;
    static int[] inputSign;
    static int[] motionAxis;
    static int[] motionSign;
    static int rollGravity;
    static int[] actorState;
    static int[] actorPrevState;
    static int[] fallStartHeight;

    static boolean turboMode;
    static boolean levelFinished;
    static boolean exitFastForward;
    static int exitTimer;
    static int exitDelay;
    static boolean rumbleOn = false;
    static int colorCyclePhase = 0;

    static int[] vividRainbowColors = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343,
            13434624, 16760638, 16750401};
    static int[] paleRainbowColors = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};

    static byte[] rightHalfTiles = {-1, 2, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1};
    static byte[] leftHalfTiles = {-1, -1, -1, -1, 4, 4, 6, 6, 4, 4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1};

    // Rectangles (x, y, width, height) on a small grid, one group per shape
    static byte[][] digitRects = {{0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1}, {1, 0, 1, 1, 2, 0, 1, 5},
            {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1},
            {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5},
            {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1},
            {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1}, {0, 0, 3, 1, 2, 1, 1, 4},
            {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1},
            {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4}};
    static int menuSelection;

    static Graphics frameGraphics = null;
    static boolean waitingForResume = false;
    static boolean firstFrame = true;

    static long lastFrameTime = 0L;
    static long frameInterval = 0L;
    static boolean firstRun = true;

    static int loadProgress = 0;
    static int progressBarHeight;
    static Image splashImage;
    static Image logoImage;
    static boolean showSplash = false;
    static boolean showLogo = false;
    static String version;

    static int lastKeyCode;
    static int keyState = 3;
    static int playerIndex = 0;
    static int menuScroll = 0;
    static int menuCursor = 0;
    public static boolean showFps = false;
    public static boolean vibrationEnabled = true;
    public static boolean soundOptionEnabled = true;
    static String[] menuLabels = null;
    static int[] menuItemIds = null;

    static int probeCellX;
    static int probeCellY;
    static int probeBaseLayer;
    static int probeRemainderX;
    static int probeRemainderY;
    static int probeRemainderZ;
    static int probeBehindCellX;
    static int probeBehindCellY;
    static int probeBehindCellZ;
    static int probeAheadCellX;
    static int probeAheadCellY;
    static int probeAheadCellZ;
    static int probeTopLayer;
    static int probeAboveLayer;
    static int probeAheadCell;
    static int probeBehindCell;
    static int probeCell;
    static int[] lineOffsets;
    static String[] levelNames;
    static short[] levelTimeLimits;
    static short[] levelMaxStars;

    static String[] levelFileNames = {"level101.bin", "level102.bin", "level103.bin", "level104.bin", "level105.bin",
            "level106.bin", "level107.bin", "level108.bin", "level109.bin", "level110.bin", "level111.bin",
            "level112.bin", "level113.bin", "level114.bin", "level115.bin"};
    static byte[] layerCodesA = {3, 4, 5, 6};
    static byte[] layerCodesB = {7, 8, 9, 10};
    static byte[] tileLookupTable = null;
    static int musicIndex = 0;

    static boolean musicLoaded = false;
    static int lastTrackIndex = -100;

    /**
     * The first two entries equal menuMusicFiles.
     */
    static String[] musicFiles = new String[]{"select.mid", "00_menus.mid", "01_braintonik.mid", "02_cube_dance.mid", "03_essai_2.mid", "04_essai_01.mid", "05_test.mid", "06_mysterycube.mid", "07_03_EDGE.mid", "08_jungle.mid", "09_RetardTonic.mid", "10_oldschool_simon.mid", "11_planant.mid", };
    static String[] menuMusicFiles = {"select.mid", "00_menus.mid"};

    /**
     * -1 until measured. drawLoadingScreen uses these, so they must be set before the first
     * showProgress.
     */
    public static int canvasWidth = -1;
    public static int canvasHeight = -1;
    public static Image screenBuffer = null;

    public void playerUpdate(Player player, String s, Object obj) {
    }

    GameScreen() {
        // false lets the normal key event callbacks through, in addition to the polled key states.
        super(false);
        instance = this;
        setFullScreenMode(true);

        updateCanvasSize(null);


        CGame.state = 0;
        CGame.idle(200);

        progressBarHeight = 1;
        try {
            CGame.idle(200);
            loadFont();
            CGame.idle(200);
            splashImage = Image.createImage("/m.png");
            logoImage = Image.createImage("/logo_C2M.png");
            CGame.idle(200);
            CGame.idle(200);
        } catch (Exception e1) {
        }
    }

    public void pauseGame(boolean force) {
        // A non-silent pause is ignored during start-up (state 0) and shutdown (state 69).
        if ((!force) && (CGame.state == 0 || CGame.state == 69))
            return;

        // Stops updateGame in run while painting goes on; resumeGame clears it.
        waitingForResume = true;
        stopMusic();
        // A running game (state 3) moves to state 6; in state 17 only the pauseAfterLoad flag is set.
        if (CGame.state == 3)
            switchState(6);
        else if (CGame.state == 17)
            pauseAfterLoad = true;
    }

    public void resumeGame() {
        waitingForResume = false;
        // Sound is switched on again on resume whatever its state before the pause.
        soundEnabled = true;
        playNextTrack();
    }

    protected void hideNotify() {
        if (!GameOptions.noAutoPause) {
            pauseGame(false);
        }
    }

    protected void showNotify() {
    }

    static boolean gameEnding = false;

    public void run() {
        boolean quit = false;
        // The flag makes loading happen on the first call to run only. That matters in yield mode,
        // where run is entered once per frame, and because loadResources adds to totalStars.
        if(firstRun)
        {
            firstRun = false;
            loadResources();
            releaseLoadingImages();
        }
        while (CGame.state != 69 && !quit) {

            // Skipped on the first pass, because lastFrameTime is still 0 and the difference would
            // be the whole wall-clock time.
            if (lastFrameTime != 0) frameInterval = System.currentTimeMillis() - lastFrameTime;

            lastFrameTime = System.currentTimeMillis();

            try
            {
                frameStartTime = System.currentTimeMillis();

                dispatchKey(lastKeyCode,keyState);

                // Reset to the starting value 3 after dispatch, so any other key state reaches
                // dispatchKey for one frame only.
                keyState = 3;

                if (!gameOverFlag) {
                    if (waitingForResume) {
                        // While input is locked, gameEnding is forced false so the paused screen
                        // keeps being painted.
                        gameEnding = false;
                    } else {
                        updateGame();
                    }

                    // A set gameEnding suppresses painting and the sleep for this pass only; it is
                    // cleared again at the end of every pass.
                    if (!gameEnding) {
                        renderFrame(instance.getGraphics());
                        instance.flushGraphics();
                        frameTick = frameNumber;
                    }
                }

                frameDuration = System.currentTimeMillis() - frameStartTime;

                // Target frame time in ms. Example: a 20 ms frame sleeps 25 ms, about 22 frames a
                // second. A frame slower than the target still sleeps 1 ms.
                int nSleep = 45;

                if (levelFinished) {
                    // With levelFinished the target becomes 33 ms, or 0 (no wait) once exitFastForward is
                    // set.
                    nSleep = exitFastForward ? 0 : 33;
                }

                try {
                    // A fixed delay replaces the adaptive sleep entirely and ignores gameEnding.
                    if (GameOptions.fixedDelay)
                        Thread.sleep(GameOptions.delayMillis);
                    else if(!gameEnding && frameDuration <= nSleep)
                        Thread.sleep(nSleep - frameDuration);
                    else if(!gameEnding)
                        Thread.sleep(1);
                } catch (Exception e1) {
                }

                // fpsTimer starts at 0, so the first pass reports fps = 0. After that, fps holds
                // the number of frames counted in the last interval longer than a second.
                if((System.currentTimeMillis() - fpsTimer) > 1000)
                {
                    fpsTimer = System.currentTimeMillis();
                    fps = framesThisSecond;
                    framesThisSecond = 0;
                }

                gameEnding = false;
                framesThisSecond++;
                frameNumber++;
            } catch (Exception e1) {
                // A failing frame is handed to CGame.recover and the loop goes on. frameNumber is
                // not advanced for that frame.
                CGame.recover();
            }

            // In yield mode each call to run does a single frame and then reschedules itself
            // through callSerially, so frames run on the event thread.
            if (GameOptions.yieldLoop)
                quit = true;
        }
        // State 69 both ends the loop and destroys the midlet; pauseGame also ignores ordinary
        // pauses in this state.
        if (CGame.state == 69) {
            CGame.midlet.destroy();
        } else if (GameOptions.yieldLoop) {
            Display.getDisplay(CGame.midlet).callSerially(this);
        }
    }

    static void showProgress(int percent) {
        loadProgress = percent;
        try {
            frameStartTime = System.currentTimeMillis();
            renderFrame(instance.getGraphics());
            instance.flushGraphics();
            frameDuration = System.currentTimeMillis() - frameStartTime;
            // Every progress step costs at least 10 ms. Paint failures are swallowed so loading
            // goes on.
            Thread.sleep(10);
        } catch (Exception ex) {
        }
    }

    static void drawLoadingScreen(Graphics g) {

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (showSplash)
            g.drawImage(splashImage, (canvasWidth/2) - (splashImage.getWidth()/2),
                    (canvasHeight/2) - (splashImage.getHeight()/2), 1 << 4
                            | 1 << 2);

        if (showLogo)
            g.drawImage(logoImage, (canvasWidth/2) - (logoImage.getWidth()/2), (canvasHeight/2) - (logoImage.getHeight()/2), 1 << 4 | 1 << 2);

        g.setColor(130,130,130);

        // The percentage text is drawn only on screens taller than 160 px.
        if(canvasHeight > 160)
            drawText(g, new StringBuffer().append(loadProgress).append("%").toString(), 35, canvasHeight - 2, 4096, 4096, 0x48);

        // The bar sits in the bottom strip, 9/130 of the screen height tall, and grows to
        // loadProgress percent of the width. Its thickness is at least 1 px. Example with 240 px:
        // the strip starts at 240 - 2160/130 = 224, and thickness 1 gives 240/130 = 1 px.
        g.fillRect(0,canvasHeight - (9*canvasHeight) / 130, (loadProgress * canvasWidth) / 100, ((progressBarHeight * canvasHeight) / 130) < 1 ? 1 :((progressBarHeight * canvasHeight) / 130));
    }

    static void loadResources() {

        demoMode = isDemo();

        version = CGame.midlet.getAppProperty("MIDlet-Version");

        showLogo = true;
        showSplash = false;

        showProgress(1);

        CGame.idle(200);
        if(CGame.isMuted())
        {
            musicEnabled = false;
        }
        else
            musicEnabled = true;

        showProgress(5);



        allocateImageBankTables(24);
        allocateActorArrays();

        showProgress(7);

        loadLevelHeaders();
        showProgress(10);

        CGame.idle(200);
        // Relies on levelMaxStars being set by this point. The sum is added to totalStars, so it
        // must run once only.
        for(int m = 0; m < levelMaxStars.length; m++)
            totalStars += levelMaxStars[m];

        try
        {
            CGame.idle(200);
            frameImage = Image.createImage("/frame_last.png");
            showProgress(11);
            CGame.idle(200);

        } catch (Exception | Error _ex)
        {
        }

        CGame.idle(200);
        showProgress(27);

        CGame.initialize(0);

        showProgress(29);
        showProgress(30);
        CGame.idle(200);
        palette = new int[16];
        showProgress(40);

        showLogo = false;
        showSplash = true;
        showProgress(65);

        showProgress(70);
        showProgress(75);
        showProgress(80);

        for(int i = 80; i <= 85; i++)
            showProgress(i);

        // cosine table, one entry per degree from 0 to 180
        InputStream is = CGame.openResource("cos.bin");
        // 181 entries indexed by whole degrees 0 to 180, read in order from the stream.
        CGame.cosTable = new short[181];
        for(int i = 0; i <= 180; i++)
            CGame.cosTable[i] = CGame.readShort(is);
        CGame.closeStream(is);



        loadError = getUrl();
        // fullyLoaded ends true only if getUrl returns non-null and checkBuySetup(true) succeeds.
        // checkBuySetup is called either way.
        if(loadError != null)
            fullyLoaded = true;

        if(!checkBuySetup(true))
        {
            fullyLoaded = false;
        }

        CGame.idle(200);

        showProgress(100);
        initMenu();
    }

    static void initMenu()
    {
        // Thickens the finished bar one step per repaint until it fills the whole bottom strip.
        // With 240 px that is 2 to 16 px.
        for(int i = 2; i <= (9*canvasHeight) / 130; i++)
        {
            progressBarHeight = i;
            showProgress(100);
        }

        // Texts are loaded before switching to state 13.
        loadTexts(languageIndex);
        switchState(13);
    }

    static BitmapFont font = null;
    static byte cursor;
    static byte selectedTrack;

    static void releaseLoadingImages() {

        // After this call, showProgress must not run while showSplash or showLogo is true, since
        // drawLoadingScreen draws these images.
        splashImage = null;
        logoImage = null;

        CGame.idle(200);
    }

    static void loadFont() {
        font = new BitmapFont("/small");
        font.setCharSpacing(-1);
        // Line height and the width of 'W' are stored as bytes, so they must stay below 128.
        cursor = (byte) font.getLineHeight();
        selectedTrack = (byte) charWidth('W');
    }

    static int drawText(Graphics g, String text, int x, int y, int scaleX, int scaleY, int anchor) {
        return drawText(g, text, x, y, scaleX, scaleY, 0, 0, anchor);
    }

    static int drawText(Graphics g, String text, int x, int y, int scaleX,
                 int scaleY, int offsetX, int offsetY, int anchor) {
        return font.drawString(g, text, x, y, anchor);
    }

    public static int charWidth(char c) {
        return font.charAdvance(c);
    }

    public int getGameActionSafe(int keyCode) {
        // These two codes map to no game action without asking the platform.
        if (keyCode == 1000 || keyCode == 1001) {
            return 0;
        } else {
            try {
                // getGameAction throws IllegalArgumentException for a code that is not a valid
                // key; that case also yields 0.
                return getGameAction(keyCode);
            } catch (Exception e1) {
                return 0;
            }
        }
    }

    static int cheatBuffer = 0;

    /** Collects typed digits and reports whether the latest ones form a cheat code. */
    static boolean isCheatCodeEntered(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            cheatBuffer = cheatBuffer * 10 + (keyCode - '0');
            // Keeps at most eight digits so the next `* 10 + 9` stays within int: 99999999 * 10 +
            // 9 = 999999999, well below 2147483647.
            cheatBuffer = cheatBuffer % 100000000;

            // Only the trailing digits are compared, so a code matches wherever it ends, whatever
            // was typed before it. Example: typing 1 2 3 3 4 3 gives 123343, and 123343 % 10000 ==
            // 3343.
            if (cheatBuffer % 10000 == 3343 || cheatBuffer % 100000 == 32843 || cheatBuffer % 1000000 == 227653) {
                return true;
            }
        }
        return false;
    }

    static void handleKeyRelease(int code) {
        // Acts on CGame.state as it is at the call.
        switch (CGame.state) {
            case 5:
                overlayVisible = false;
                break;
            case 9:
                musicProgress = 1;
                break;
            case 11:
                overlayVisible = false;
                break;
            case 12:
                if (creditsShowing) {
                    creditsScrollSpeed = 2000;
                }
                break;
            case 3:
                // A key let go in state 3 clears the player's move and accel, the idle count and
                // exitFastForward.
                inputAxis[playerIndex] = 0;
                accel[playerIndex] = 0;
                idleTicks = 0;
                exitFastForward = false;
                break;
        }
    }

    static void requestMoveUpLeft(int actor) {
        // The direction is encoded as the pair (inputAxis, inputSign): up (2,-1), down (2,1),
        // right (1,1), left (1,-1). Each handler first sets accel to initialAcceleration.
        accel[actor] = initialAcceleration[actor];
        inputAxis[actor] = 2;
        inputSign[actor] = -1;
        // A bonus starts only for actor 0, in actorState 2, when the new pair equals (motionAxis,
        // motionSign) and no bonus is active. Up and left start type 1; down and right start
        // type 0.
        if (actor == 0 && inputAxis[actor] == motionAxis[actor] && motionSign[actor] == inputSign[actor] && actorState[actor] == 2) {
            if (!bonusRoundActive)
                startBonus((byte) 1);
        }
    }

    static void requestMoveDownRight(int actor) {
        accel[actor] = initialAcceleration[actor];
        inputAxis[actor] = 2;
        inputSign[actor] = 1;
        if (actor == 0 && inputAxis[actor] == motionAxis[actor] && motionSign[actor] == inputSign[actor] && actorState[actor] == 2) {
            if (!bonusRoundActive)
                startBonus((byte) 0);
        }
    }

    static void requestMoveUpRight(int actor) {
        accel[actor] = initialAcceleration[actor];
        inputAxis[actor] = 1;
        inputSign[actor] = 1;
        if (actor == 0 && inputAxis[actor] == motionAxis[actor] && motionSign[actor] == inputSign[actor] && actorState[actor] == 2) {
            if (!bonusRoundActive)
                startBonus((byte) 0);
        }
    }

    static void requestMoveDownLeft(int actor) {
        accel[actor] = initialAcceleration[actor];
        inputAxis[actor] = 1;
        inputSign[actor] = -1;
        if (actor == 0 && inputAxis[actor] == motionAxis[actor] && motionSign[actor] == inputSign[actor] && actorState[actor] == 2) {
            if (!bonusRoundActive) {
                startBonus((byte) 1);
            }
        }
    }

    static int activeIndex;
	private static final int TILE_PIXELS = 30;
	private static final int MAX_DRAW_ENTRIES = 50;
	private static final short EXIT_TILE = 11;
	static short timeLeft;
    static int levelSelectCounter;


    static void handleGameKey(int keyCode) {
        idleTicks = 0;
        // Any key except 1000 and 1001 ends rainbow mode.
        if (levelFinished && keyCode != 1000 && keyCode != 1001) {
            exitFastForward = true;
        }
        // two direction keys held together move diagonally
        if (playerIndex == 0 && (instance.getGameActionSafe(keyCode) == 1 || instance.getGameActionSafe(keyCode) == 2
                || instance.getGameActionSafe(keyCode) == 5 || instance.getGameActionSafe(keyCode) == 6)) {
            // Diagonal moves here always pass 0, not playerIndex. The first
            // call drops keys latched before this press, so the second reads the keys held now.
            instance.getKeyStates();
            int keyStates = instance.getKeyStates();
            if ((keyStates & LEFT_PRESSED) != 0 && (keyStates & UP_PRESSED) != 0) {
                requestMoveUpLeft(0);
                return;
            }
            if ((keyStates & LEFT_PRESSED) != 0 && (keyStates & DOWN_PRESSED) != 0) {
                requestMoveDownLeft(0);
                return;
            }
            if ((keyStates & RIGHT_PRESSED) != 0 && (keyStates & DOWN_PRESSED) != 0) {
                requestMoveDownRight(0);
                return;
            }
            if ((keyStates & RIGHT_PRESSED) != 0 && (keyStates & UP_PRESSED) != 0) {
                requestMoveUpRight(0);
                return;
            }
        }
        // Digit keys 1, 3, 4 and 6 move diagonally. Keys 2, 5 and 8 are swallowed here so they
        // never reach getGameActionSafe, where phones commonly map them to UP, FIRE and DOWN.
        switch (keyCode) {
            case 49:
                requestMoveUpLeft(playerIndex);
                return;
            case 50:
                return;
            case 51:
                requestMoveUpRight(playerIndex);
                return;
            case 52:
                requestMoveDownLeft(playerIndex);
                return;
            case 53:
                return;
            case 54:
                requestMoveDownRight(playerIndex);
                return;
            case 56:
                return;
            default:
                // A single direction still moves diagonally: up goes up-right, left up-left, right
                // down-right and down down-left. Key 1000 opens the pause menu, state 6.
                switch (instance.getGameActionSafe(keyCode)) {
                    case 1:
                        requestMoveUpRight(playerIndex);
                        return;
                    case 2:
                        requestMoveUpLeft(playerIndex);
                        return;
                    case 5:
                        requestMoveDownRight(playerIndex);
                        return;
                    case 6:
                        requestMoveDownLeft(playerIndex);
                        return;
                    default:
                        if (keyCode == 1000) {
                            switchState(6);
                        }
                        return;
                }
        }
    }

    static void handleMenuKey(int keyCode) {
        switch (CGame.state) {
            case 2:
                if (isCheatCodeEntered(keyCode)) {
                    CGame.stopVibration();
                    CGame.playVibration(20);
                }
                switch (instance.getGameActionSafe(keyCode)) {
                    case 1:
                        // Adding the length before % keeps the index non-negative, since Java's %
                        // keeps the dividend's sign.
                        menuSelection = (menuSelection - 1 + menuLabels.length) % menuLabels.length;
                        return;
                    case 6:
                        menuSelection = (menuSelection + 1 + menuLabels.length) % menuLabels.length;
                        return;
                    default:
                        if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                            break;
                        }
                        switchState(menuItemIds[menuSelection]);
                        break;
                }
                break;
            case 4:
                {
                    if (isCheatCodeEntered(keyCode) && unlockedLevels < levelFileNames.length) {
                        unlockedLevels++;
                    }
                    if (keyCode == 1000) {
                        switchState(2);
                        return;
                    }
                    // This menu has two items, or three once a level is unlocked. With progress
                    // they are: continue at currentLevel, level select, state 10. Without progress:
                    // start at level unlockedLevels + 1, state 10.
                    int optionCount = 2;
                    if (unlockedLevels > 0) {
                        optionCount++;
                    }
                    switch (instance.getGameActionSafe(keyCode)) {
                        case 1:
                            menuSelection = (menuSelection - 1 + optionCount) % optionCount;
                            return;
                        case 6:
                            menuSelection = (menuSelection + 1) % optionCount;
                            return;
                        default:
                            if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                                break;
                            }
                            if (unlockedLevels > 0) {
                                if (menuSelection == 0) {
                                    levelToLoad = currentLevel;
                                    switchState(17);
                                } else if (menuSelection == 1) {
                                    switchState(5);
                                } else if (menuSelection == 2) {
                                    switchState(10);
                                } else if (menuSelection == optionCount - 1) {
                                    switchState(2);
                                }
                            } else if (menuSelection == 0) {
                                levelToLoad = unlockedLevels + 1;
                                switchState(17);
                            } else if (menuSelection == 1) {
                                switchState(10);
                            } else if (menuSelection == optionCount - 1) {
                                switchState(2);
                            }
                            return;
                    }
                    break;
                }
            case 5:
                if (isCheatCodeEntered(keyCode)) {
                    // The cheat key first jumps to two below the last level, then adds one per
                    // press up to levelFileNames.length.
                    if (unlockedLevels < levelFileNames.length - 2) {
                        unlockedLevels = levelFileNames.length - 2;
                    } else if (unlockedLevels < levelFileNames.length) {
                        unlockedLevels++;
                    }
                }
                switch (instance.getGameActionSafe(keyCode)) {
                    case 1:
                    case 2:
                        // The cursor wraps between 0 and unlockedLevels, capped at the last index
                        // because unlockedLevels can equal the level count.
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = unlockedLevels;
                            if (menuSelection > levelFileNames.length - 1) {
                                menuSelection = levelFileNames.length - 1;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        menuSelection++;
                        if (menuSelection <= unlockedLevels && menuSelection <= levelFileNames.length - 1) {
                            break;
                        }
                        menuSelection = 0;
                        break;
                    default:
                        break;
                }
                if (keyCode != 1000) {
                    if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                        break;
                    }
                    // Cursor 0 is level 1.
                    levelToLoad = menuSelection + 1;
                    switchState(17);
                    break;
                }
                switchState(4);
                return;
            case 6:
                {
                    int itemCount = 6;
                    int resumeItem = 0;
                    int restartItem = 1;
                    int musicItem = 2;
                    int soundItem = 3;
                    int mainMenuItem = 4;
                    int exitItem = 5;
                    // without a separate sound toggle the menu has one item less
                    if (GameOptions.vibrationItemHidden) {
                        itemCount--;
                        mainMenuItem--;
                        exitItem--;
                        // -1 never equals the cursor, so the hidden sound item cannot be selected.
                        soundItem = -1;
                    }
                    switch (instance.getGameActionSafe(keyCode)) {
                        case 1:
                            menuSelection = (menuSelection - 1 + itemCount) % itemCount;
                            return;
                        case 2:
                        case 5:
                        case 8:
                            // Left, right and fire toggle music or sound at once and return, so
                            // fire on these items never reaches the selection code below.
                            if (menuSelection == musicItem) {
                                toggleMusic();
                                return;
                            }
                            if (menuSelection == soundItem) {
                                toggleVibration();
                                return;
                            }
                            break;
                        case 6:
                            menuSelection = (menuSelection + 1) % itemCount;
                            return;
                        default:
                            break;
                    }
                    if (keyCode == 1000) {
                        // Resume sets the state directly, while restart reloads the level first
                        // and goes through savedPlatformDirection.
                        CGame.state = 3;
                        return;
                    }
                    if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                        break;
                    }
                    if (menuSelection == resumeItem) {
                        CGame.state = 3;
                    } else if (menuSelection == restartItem) {
                        loadLevel(levelNumber, false);
                        switchState(3);
                    } else if (menuSelection == mainMenuItem) {
                        switchState(2);
                    } else if (menuSelection == exitItem) {
                        switchState(69);
                    } else if (menuSelection == musicItem) {
                        toggleMusic();
                    } else if (menuSelection == soundItem) {
                        toggleVibration();
                    }
                    return;
                }
            case 7:
                if (keyCode == 1000) {
                    switchState(2);
                }
                break;
            case 8:
                switch (instance.getGameActionSafe(keyCode)) {
                    case 1:
                        menuSelection = (menuSelection - 1 + menuLabels.length) % menuLabels.length;
                        return;
                    case 6:
                        menuSelection = (menuSelection + 1 + menuLabels.length) % menuLabels.length;
                        return;
                    default:
                        if (keyCode == 1000) {
                            switchState(2);
                        }
                        if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                            break;
                        }
                        switch (menuItemIds[menuSelection]) {
                            case -3:
                                switchState(2);
                                break;
                            case -2:
                                vibrationOn = (byte) (vibrationOn > 0 ? 0 : 1);
                                switchState(8);
                                // Assigned after switchState(8), so the cursor ends on item 1
                                // whatever savedPlatformDirection leaves in it.
                                menuSelection = 1;
                                break;
                            case -1:
                                toggleMusic();
                                switchState(8);
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case 9:
                // The first ten ticks ignore keys, so a key still held from play does not skip
                // this screen.
                if (stateTicks > 10 && (keyCode == 1001 || instance.getGameActionSafe(keyCode) == 8)) {
                    if (levelNumber == levelFileNames.length) {
                        switchState(12);
                        break;
                    }
                    // On the second-to-last level the ending is shown instead of the last level,
                    // unless that level is already unlocked.
                    if (levelNumber == levelFileNames.length - 1 && unlockedLevels < levelNumber) {
                        switchState(12);
                        break;
                    }
                    levelToLoad = levelNumber + 1;
                    switchState(17);
                    break;
                }
                if (stateTicks > 10 && keyCode == 1000) {
                    loadLevel(levelNumber, false);
                    switchState(3);
                }
                break;
            case 10:
                if (keyCode == 1000) {
                    switchState(4);
                    break;
                }
                if (instance.getGameActionSafe(keyCode) != 2 && instance.getGameActionSafe(keyCode) != 1) {
                    if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 6 && instance.getGameActionSafe(keyCode) != 5 || textLines == null
                            || menuSelection >= textLines.length - 5 * canvasHeight / 130) {
                        break;
                    }
                    menuSelection++;
                    break;
                }
                if (menuSelection > 0) {
                    menuSelection--;
                }
                break;
            case 12:
                // Any key while the ending is showing sets creditsScrollSpeed to 10000.
                if (creditsShowing) {
                    creditsScrollSpeed = 10000;
                }
                if (keyCode != 1000 && keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                    break;
                }
                // After the final level, the first confirm starts the ending and later ones leave
                // only once it has finished.
                if (levelNumber == levelFileNames.length) {
                    if (!creditsShowing) {
                        creditsShowing = true;
                        break;
                    }
                    if (creditsDone) {
                        switchState(2);
                    }
                    break;
                }
                switchState(2);
                break;
            case 13:
                // Confirm turns music and sound on and 1000 turns both off. Other keys are
                // ignored.
                if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                    if (keyCode != 1000) {
                        break;
                    }
                    soundOn = 0;
                    musicOn = 0;
                } else {
                    musicOn = 1;
                    soundOn = 1;
                }
                switchState(2);
                break;
            case 28:
                // Confirm hands the link (loadError) to CGame.exitUrl. Key 1000 goes to state 69
                // if hasStarted is set, otherwise to the main menu. Without a link, any key goes to
                // 69.
                if (fullyLoaded) {
                    if (keyCode != 1001 && instance.getGameActionSafe(keyCode) != 8) {
                        if (keyCode == 1000) {
                            if (hasStarted) {
                                switchState(69);
                                break;
                            }
                            switchState(2);
                        }
                        break;
                    }
                    CGame.exitUrl = loadError;
                    switchState(69);
                    return;
                }
                switchState(69);
                break;
            default:
                break;
        }
    }

    static void handleKey(int keyCode) {
        if (CGame.state == 3) {
            handleGameKey(keyCode);
        } else {
            handleMenuKey(keyCode);
        }
    }

    /**
     * Maps indexes 0..3 to the digit codes handled in handleGameKey: '1' up-left, '6' down-right,
     * '3' up-right and '4' down-left. Any other index gives -1.
     */
    static int keyCodeForIndex(int index) {
        if (index == 0) {
            return 49;
        }
        if (index == 1) {
            return 54;
        }
        if (index == 2) {
            return 51;
        }
        if (index == 3) {
            return 52;
        }
        return -1;
    }

    // mode 0 handles a press, 1 a release, 2 both
    static void dispatchKey(int keyCode, int mode) {
        // Holding the screen's lock keeps handling from interleaving with other code synchronized
        // on the same instance.
        synchronized (instance) {
            if (mode == 0) {
                handleKey(keyCode);
            } else if (mode == 1) {
                handleKeyRelease(keyCode);
            } else if (mode == 2) {
                // A press and a release that both arrived before dispatch are replayed in that
                // order. Any other mode, such as 3, does nothing.
                handleKey(keyCode);
                handleKeyRelease(keyCode);
            }
        }
    }

    /**
     * Key events only record the translated code and a phase, and handling happens later through
     * dispatchKey. While waitingForResume is set, a key only resumes and is then dropped. State 0
     * ignores keys entirely.
     */
    protected void keyPressed(int keyCode) {
        if (waitingForResume) {
            resumeGame();
            return;
        }
        if (CGame.state == 0) {
            return;
        }
        int translated = GameOptions.translateKey(instance, keyCode);
        keyState = 0;
        lastKeyCode = translated;
    }

    protected void keyReleased(int keyCode) {
        if (CGame.state == 0) {
            return;
        }
        int translated = GameOptions.translateKey(instance, keyCode);
        // A release that arrives before the press was consumed becomes phase 2, so both are
        // dispatched. Otherwise only the release is.
        if (keyState == 0) {
            keyState = 2;
        } else {
            keyState = 1;
        }
        lastKeyCode = translated;
    }

    // redraws the tiles that lie in front of the given actor; returns whether any were drawn
    static boolean drawTilesOverSprite(Graphics graphics, int drawListIndex) {
        boolean drewAny = false;
        int startColumn;
        int startRow;
        int endColumn;
        int endRow;
        int depthX;
        int depthY;
        short elevation;
        if (drawKind[drawListIndex] != 0 && drawKind[drawListIndex] != 14) {
            short screenX = drawScreenX[drawListIndex];
            short screenY = drawScreenY[drawListIndex];
            // Cells are 13 pixels wide and 8 high. The range spans every cell the actor's
            // rectangle touches.
            startColumn = screenX / 13;
            startRow = screenY / 8;
            endColumn = (screenX + (drawWidth[drawListIndex] - 1)) / 13;
            endRow = (screenY + (drawHeight[drawListIndex] - 1)) / 8;
            if (startColumn < 0) {
                startColumn = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            // Only the outer ends are clamped. An actor wholly off the map gives an empty loop
            // rather than a bad index.
            if (endColumn > screenTileColumns) {
                endColumn = screenTileColumns;
            }
            if (endRow > screenTileRows) {
                endRow = screenTileRows;
            }
            depthX = drawWorldX[drawListIndex];
            depthY = drawWorldY[drawListIndex];
            elevation = drawWorldZ[drawListIndex];
        } else {
            short screenX = drawScreenX[drawListIndex];
            short screenY = drawScreenY[drawListIndex];
            int margin = 0;
            // After 100 idle ticks the range widens by 8 pixels on each side.
            if (idleTicks >= 100) {
                margin = 8;
            }
            startColumn = (screenX - margin) / 13;
            startRow = screenY / 8;
            // Below state 30 the range reaches one pixel past the actor's edge, so an edge that
            // falls on a cell boundary also takes the next cell.
            if (drawSizeX[drawListIndex] < 30) {
                endColumn = (screenX + (drawWidth[drawListIndex] + 2 * margin)) / 13;
                endRow = (screenY + drawHeight[drawListIndex]) / 8;
            } else {
                endColumn = (screenX + (drawWidth[drawListIndex] - 1) + 2 * margin) / 13;
                endRow = (screenY + (drawHeight[drawListIndex] - 1)) / 8;
            }
            if (startColumn < 0) {
                startColumn = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            if (endColumn > screenTileColumns) {
                endColumn = screenTileColumns;
            }
            if (endRow > screenTileRows) {
                endRow = screenTileRows;
            }
            depthX = drawWorldX[drawListIndex];
            depthY = drawWorldY[drawListIndex];
            elevation = drawWorldZ[drawListIndex];
            // While rollProgress[0] runs, the actor's depth is shifted by its linked platform, which
            // drawObjectIndex indexes. Each offset step moves it 15 depth units: along Y for direction
            // 1, back along X for direction 2.
            if (rollProgress[0] > 0) {
                if (motionAxis[drawObjectIndex[drawListIndex]] == 1) {
                    depthY += motionSign[drawObjectIndex[drawListIndex]] * 30 / 2;
                } else if (motionAxis[drawObjectIndex[drawListIndex]] == 2) {
                    depthX -= motionSign[drawObjectIndex[drawListIndex]] * 30 / 2;
                }
            }
        }
        for (int column = startColumn; column <= endColumn; column++) {
            for (int row = startRow; row <= endRow; row++) {
                // The map is split into square blocks of tileBlockSize cells, numbered row by row with
                // tileBlockColumns per row. Cell is the index inside its block.
                int block = column / tileBlockSize + row / tileBlockSize * tileBlockColumns;
                // Tests the block's bit in the packed mask, most significant bit first: block 10
                // reads byte 1 shifted right by 5. Only blocks whose bit is set have tile data and
                // are checked.
                if ((tileBlockMask[block / 8] >> 8 - (block % 8 + 1) & 1) == 1) {
                    int cell = column % tileBlockSize + row % tileBlockSize * tileBlockSize;
                    int hitMask = 0;
                    int leftHit = 0;
                    int rightHit = 0;
                    // Each height byte packs two heights, the left half in the high nibble and the
                    // right half in the low one, in steps of 30. So 0x23 gives 60 and 90.
                    int leftHeight = (screenTileLayers[block][cell] >> 4 & 0xf) * TILE_PIXELS;
                    int rightHeight = (screenTileLayers[block][cell] & 0xf) * TILE_PIXELS;
                    // A half covers the actor only if it rises above the actor's elevation and the
                    // actor lies strictly in front of it on both depth axes. The depth arrays hold
                    // two entries per cell: left at cell*2, right at cell*2+1.
                    if (leftHeight > elevation) {
                        int limitX = (screenTileCellX[block][cell * 2] + 1) * TILE_PIXELS;
                        if (depthY < (screenTileCellY[block][cell * 2] + 1) * TILE_PIXELS && depthX < limitX) {
                            hitMask = 1;
                        }
                    }
                    if (hitMask > 0) {
                        leftHit = 1;
                    }
                    if (rightHeight > elevation) {
                        int limitX = (screenTileCellX[block][cell * 2 + 1] + 1) * TILE_PIXELS;
                        if (depthY < (screenTileCellY[block][cell * 2 + 1] + 1) * TILE_PIXELS && depthX < limitX) {
                            // A right-half hit overwrites the mask with 4, so hitMask alone cannot
                            // tell whether both halves hit. leftHit keeps that.
                            hitMask = 4;
                        }
                    }
                    if (hitMask >= 4) {
                        rightHit = 1;
                    }
                    if (hitMask > 0) {
                        drewAny = true;
                        byte tile = screenTiles[block][cell];
                        // Tile ids index both half tables, so they must lie in 0..20.
                        byte leftTile = leftHalfTiles[tile];
                        byte rightTile = rightHalfTiles[tile];
                        int xOffset = 0;
                        // When both halves are in front, the whole tile is redrawn. When only one
                        // is, the matching half-tile id is drawn, and -1 there means nothing is
                        // drawn.
                        if (leftHit != 0 && rightHit != 0) {
                            // The sheet is 7 tiles wide with tiles of 13x8 pixels, so tile 9 is
                            // cut from (26, 8).
                            int tileColumn = tile % 7;
                            int tileRow = tile / 7;
                            graphics.drawRegion(spriteImages[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraOffsetX + xOffset,
                                    row * 8 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
                        } else if (leftHit != 0 && leftTile != -1) {
                            int tileColumn = leftTile % 7;
                            int tileRow = leftTile / 7;
                            graphics.drawRegion(spriteImages[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraOffsetX + xOffset,
                                    row * 8 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
                        } else if (rightHit != 0 && rightTile != -1) {
                            int tileColumn = rightTile % 7;
                            int tileRow = rightTile / 7;
                            graphics.drawRegion(spriteImages[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraOffsetX + xOffset,
                                    row * 8 - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        return drewAny;
    }

    /**
     * Fills palette with one RGB colour per row. Worlds up to 1, including -1 before any world
     * is set, use the pale palette.
     */
    static void updateCubeColors() {
        int[] worldColors;
        if (worldIndex <= 1) {
            worldColors = paleRainbowColors;
        } else {
            worldColors = vividRainbowColors;
        }
        if (levelFinished) {
            int colorIndex = frameTick % worldColors.length;
            for (int row = 0; row < GameScreen.palette.length; row++) {
                int shade;
                if (row < 11) {
                    // In rainbow mode, rows above 11 are lightened up to +100 at row 0 and rows
                    // below are darkened by 14 per row, so row 16 gets -70. Every even frame adds
                    // 50 for a flicker.
                    shade = (10 - row + 1) * 100 / 11;
                } else if (row > 11) {
                    shade = -70 * (row - 11) / 5;
                } else {
                    shade = 0;
                }
                if (frameTick % 2 == 0) {
                    shade += 50;
                }
                // The shade is added to each channel separately and each channel is clamped to
                // 0..255, so it cannot spill into its neighbour.
                int red = (worldColors[colorIndex] >> 16 & 0xff) + shade;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
                int green = (worldColors[colorIndex] >> 8 & 0xff) + shade;
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
                int blue = (worldColors[colorIndex] & 0xff) + shade;
                if (blue > 255) {
                    blue = 255;
                } else if (blue < 0) {
                    blue = 0;
                }
                GameScreen.palette[row] = red << 16 | green << 8 | blue;
            }
        } else {
            // With all 22 items missing, the phase advances 4352 per frame, a little over one
            // palette step. With none missing it advances 256, one step every 16 frames. Counts
            // above 22 also give the slowest speed.
            int missing = 22 - rollsSinceStar[0];
            if (missing < 0) {
                missing = 0;
            }
            // the colours cycle faster the more items are missing; phase is 20.12 fixed point
            int speed = (missing << 12) / 22 + 256;
            GameScreen.colorCyclePhase += speed;
            int horizon = 11;
            int topBoost = 100;
            int darkenPerRow = 14;
            int flashBoost = 60;
            // Per world: horizon is the unshaded row, topBoost the lightening at row 0, darkenPerRow
            // the darkening per row below the horizon, and flashBoost the extra on flash frames.
            if (worldIndex == 0) {
                horizon = 9;
                topBoost = 50;
                darkenPerRow = 10;
                flashBoost = 60;
            } else if (worldIndex == 1) {
                horizon = 8;
                topBoost = 50;
                darkenPerRow = 10;
                flashBoost = 60;
            } else if (worldIndex == 2) {
                horizon = 11;
                topBoost = 100;
                darkenPerRow = 12;
                flashBoost = 50;
            } else if (worldIndex == 3) {
                horizon = 10;
                topBoost = 90;
                darkenPerRow = 10;
                flashBoost = 45;
            }
            for (int row = 0; row < GameScreen.palette.length; row++) {
                // The integer part of the phase picks the colour and the 12 fraction bits blend
                // toward the next one. The index wraps, so the last colour blends into the first.
                int fromIndex = (GameScreen.colorCyclePhase >> 12) % worldColors.length;
                int toIndex = (fromIndex + 1) % worldColors.length;
                int shade;
                if (row < horizon) {
                    shade = (horizon - row) * topBoost / horizon;
                } else if (row > horizon) {
                    shade = -darkenPerRow * (row - horizon);
                } else {
                    shade = 0;
                }
                int flash = 0;
                // The flash grows sparser as starEffectTicks runs down: every 2nd frame above 50, every
                // 3rd from 26 to 50, and every 5th at 25 and below.
                if (starEffectTicks > 0) {
                    if (starEffectTicks > 50 && frameTick % 2 == 0) {
                        flash = 1;
                    } else if (starEffectTicks > 25 && starEffectTicks <= 50 && frameTick % 3 == 0) {
                        flash = 1;
                    } else if (starEffectTicks <= 25 && frameTick % 5 == 0) {
                        flash = 1;
                    }
                    if (flash != 0) {
                        shade += flashBoost;
                    }
                }
                // A blend of 2048 gives the midpoint of the two colours.
                int blend = GameScreen.colorCyclePhase % 4096;
                int fromRed = worldColors[fromIndex] >> 16 & 0xff;
                int red = fromRed + ((worldColors[toIndex] >> 16 & 0xff) - fromRed) * blend / 4096 + shade;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
                int fromGreen = worldColors[fromIndex] >> 8 & 0xff;
                int green = fromGreen + ((worldColors[toIndex] >> 8 & 0xff) - fromGreen) * blend / 4096 + shade;
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
                int fromBlue = worldColors[fromIndex] & 0xff;
                int blue = fromBlue + ((worldColors[toIndex] & 0xff) - fromBlue) * blend / 4096 + shade;
                if (blue > 255) {
                    blue = 255;
                } else if (blue < 0) {
                    blue = 0;
                }
                GameScreen.palette[row] = red << 16 | green << 8 | blue;
            }
        }
    }


    static boolean drawGhostCube(Graphics graphics, int spriteIndex) {
        short animationIndex = actorAnimation[1];
        short frameIndex = actorAnimationFrame[1];
        short imageIndex = animationFrameImages[0][animationIndex][frameIndex];
        short spriteX = drawScreenX[spriteIndex];
        short spriteY = drawScreenY[spriteIndex];
        boolean waveEnabled = false;
        if (CGame.random(10) == 0) {
            waveEnabled = true;
        }
        // A ripple is also forced when frameTick is a multiple of 50, 51, 52 or 53. Both this and
        // the random chance are cancelled below while a shrink or grow animation runs.
        if (frameTick % 50 == 0 || frameTick % 51 == 0 || frameTick % 52 == 0 || frameTick % 53 == 0) {
            waveEnabled = true;
        }
        if (ghostGrowTicks > 0 || ghostShrinkTicks > 0) {
            waveEnabled = false;
        }
        int xOffset;
        for (int colorGroup = 0; colorGroup < runGroupCounts[0][imageIndex]; colorGroup++) {
            // Tints each row toward white by 0, 2, 4, 6 or 8 percent as frameTick cycles.
            graphics.setColor(blendColor(palette[runGroupColorIndices[0][imageIndex][colorGroup]], 0xFFFFFF, (frameTick % 5) * 2));
            for (int runIndex = 0; runIndex < runCounts[0][imageIndex][colorGroup]; runIndex++) {
                xOffset = 0;
                int yOffset = 0;
                if (overlayClosing) {
                    xOffset += (CGame.sin(actorSize[1] + 33 + spriteY + yOffset + frameTick * 10) * 10) >> 8;
                }
                if (waveEnabled) {
                    xOffset = (CGame.sin(runY[0][imageIndex][colorGroup][runIndex] * 10 + frameTick * 15) * ((((spriteHeights[0][imageIndex] - runY[0][imageIndex][colorGroup][runIndex]) * 8)) / spriteHeights[0][imageIndex])) >> 8;
                }
                int horizontalScale = 0x1000;
                // ghostGrowTicks 1..3 gives heights of 3/4, 1/2 and 1/4. ghostShrinkTicks 1..3 gives 1365,
                // 2730 and 4096, so the sprite grows back to full size.
                if (followingPath && ghostGrowTicks > 0) {
                    horizontalScale = ((4 - ghostGrowTicks) << 12) / 4;
                } else if (!followingPath && ghostShrinkTicks > 0) {
                    horizontalScale = (((ghostShrinkTicks) << 12) / 3);
                }
                int scale = horizontalScale;
                int baseWidth = (spriteWidths[0][imageIndex] << 12) / actorShrinkFixed[1];
                // This is half the change in width; subtracting it keeps the scaled sprite centred
                // on its unscaled position.
                int halfDelta = ((((baseWidth * scale) >> 12) - baseWidth)) / 2;
                // Interlaced draw. When frameTick % 3 is 0, only odd lines are drawn and the sway
                // is mirrored. When it is 1, only even lines are drawn; when it is 2, all lines
                // are drawn.
                if (frameTick % 3 == 0) {
                    xOffset *= -1;
                    // Skip every other line
                    if (runY[0][imageIndex][colorGroup][runIndex] % 2 == 0)
                        continue;
                } else if (frameTick % 3 == 1) {
                    // Skip every other line
                    if (runY[0][imageIndex][colorGroup][runIndex] % 2 == 1)
                        continue;
                }
                graphics.fillRect(
                        runStartX[0][imageIndex][colorGroup][runIndex] * scale / actorShrinkFixed[0] - cameraOffsetX + spriteX + xOffset - halfDelta,
                        (runY[0][imageIndex][colorGroup][runIndex] << 12) / actorShrinkFixed[0] - cameraOffsetY + spriteY + yOffset,
                        (((runEndX[0][imageIndex][colorGroup][runIndex] - runStartX[0][imageIndex][colorGroup][runIndex] + 1) * scale) >> 12) + 1,
                                1 // Height is always one pixel
                        );
            }
        }
        return false;
    }

    static boolean drawPlayerCube(Graphics graphics, int spriteIndex) {
        short animationIndex = actorAnimation[0];
        short frameIndex = actorAnimationFrame[0];
        short imageIndex = animationFrameImages[0][animationIndex][frameIndex];
        short spriteX = drawScreenX[spriteIndex];
        short spriteY = drawScreenY[spriteIndex];
        
        updateCubeColors();
        
        boolean screenFlashed = false;
        
        // True only on the call where starFlashTimer is exactly 0. The counter is decremented on
        // every call, so the flash shows once and the counter then goes negative. Returning true
        // makes drawSprites skip the remaining sprites.
        if (starFlashTimer == 0){ // flash the whole screen white
            screenFlashed = true;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        
        if (levelFinished) {
            int yOffset = 0;
            // Fixed point, with 0x1000 as 1.0. For exitTimer 10, scale is 28670 / 3 + 4096 = 13652
            // (about 3.3) and scaleX is 4096 - 900 = 3196 (about 0.78). scaleX goes negative from
            // exitTimer 46.
            int scale = ((exitTimer * 2867) % (60 * 0x1000) / 3) + 0x1000;
            int scaleX = 0x1000 - (exitTimer * 90);
            for (int colorGroup = 0; colorGroup < runGroupCounts[0][imageIndex]; colorGroup++) {
                graphics.setColor(palette[runGroupColorIndices[0][imageIndex][colorGroup]]);
                for (int runIndex = 0; runIndex < runCounts[0][imageIndex][colorGroup]; runIndex++) {
                    int distance = spriteHeights[0][imageIndex] - runY[0][imageIndex][colorGroup][runIndex];
                    // The sway grows with distance from the sprite's bottom edge (spriteHeights), so the
                    // lowest lines stay put. Shifting by 20 drops the 12 fraction bits of scale /
                    // 3 and 8 more.
                    int wave = ((CGame.sin(runY[0][imageIndex][colorGroup][runIndex] * 5 + frameTick * 15) * ((distance * 30) / spriteHeights[0][imageIndex])) * (scale / 3)) >> 20;
                    int baseWidth = (spriteWidths[0][imageIndex] << 12) / actorShrinkFixed[0];
                    int halfDelta = ((((baseWidth * scaleX) >> 12) - baseWidth)) / 2;
                    int cellH = (spriteHeights[0][imageIndex] << 12) / actorShrinkFixed[0];
                    int scaledH = (cellH * scale) >> 12;
                    graphics.fillRect(
                            runStartX[0][imageIndex][colorGroup][runIndex] * scaleX / actorShrinkFixed[0] - cameraOffsetX + spriteX + wave - halfDelta,
                            runY[0][imageIndex][colorGroup][runIndex] * scale / actorShrinkFixed[0] - cameraOffsetY + spriteY + yOffset - scaledH + spriteHeights[0][imageIndex] / actorShrinkFactor[0] - ((scale) >> 12),
                            (((runEndX[0][imageIndex][colorGroup][runIndex] - runStartX[0][imageIndex][colorGroup][runIndex] + 1) * scaleX) >> 12) + 1,
                            ((scale) >> 12) + 1);
                }
            }
        } else {
            int xOffset = spriteX - cameraOffsetX;
            int yOffset = spriteY - cameraOffsetY;
            boolean rippleEnabled = false;
            int xAmp = 0;
            // The ripple runs for the first 8 of every 36 frames. fade falls from 8 to 1, so the
            // sway dies out within that window. xAmp keeps its last value, which is 0 until the
            // ripple first runs.
            if (musicOn == 1 && idleTicks > 100 && frameTick % 36 >= 0 && frameTick % 36 < 8) rippleEnabled = true;
            for (int colorGroup = 0; colorGroup < runGroupCounts[0][imageIndex]; colorGroup++) {
                graphics.setColor(palette[runGroupColorIndices[0][imageIndex][colorGroup]]);
                for (int runIndex = 0; runIndex < runCounts[0][imageIndex][colorGroup]; runIndex++) {
                    if (rippleEnabled) {
                        int fade = 8 - frameTick % 36;
                        int fadeAmount = ((spriteHeights[0][imageIndex] - runY[0][imageIndex][colorGroup][runIndex]) * fade) / spriteHeights[0][imageIndex];
                        xAmp = (CGame.sin(runY[0][imageIndex][colorGroup][runIndex] * 10 + frameTick * 20) * fadeAmount) >> 8;
                    }
                    graphics.fillRect(
                            xAmp + ((runStartX[0][imageIndex][colorGroup][runIndex] << 12) / actorShrinkFixed[0]) + xOffset,
                            ((runY[0][imageIndex][colorGroup][runIndex] << 12) / actorShrinkFixed[0]) + yOffset,
                            ((runEndX[0][imageIndex][colorGroup][runIndex] << 12) / actorShrinkFixed[0]) - ((runStartX[0][imageIndex][colorGroup][runIndex] << 12) / actorShrinkFixed[0]) + 1,
                            1 // Height is always one pixel
                            );
                }
            }
        }
        starFlashTimer--;
        return screenFlashed;
    }
    
    /**
     * Each digitRects entry is a run of x, y, width, height groups in units of scale, and index 10
     * is used as the decimal point. The grey copy is drawn first, one pixel down and right, so the
     * coloured glyph covers it.
     */
    static void drawDigit(Graphics graphics, int digit, int x, int y, int scale, int color) {
        // Shadow first, offset by one pixel
        graphics.setColor(0x606060);
        for (int k = 0; k < digitRects[digit].length / 4; k++) {
            graphics.fillRect(x + digitRects[digit][k * 4] * scale + 1, y + digitRects[digit][k * 4 + 1] * scale + 1, scale * digitRects[digit][k * 4 + 2], scale * digitRects[digit][k * 4 + 3]);
        }

        graphics.setColor(color);
        for (int k = 0; k < digitRects[digit].length / 4; k++) {
            graphics.fillRect(x + digitRects[digit][k * 4] * scale, y + digitRects[digit][k * 4 + 1] * scale, scale * digitRects[digit][k * 4 + 2], scale * digitRects[digit][k * 4 + 3]);
        }
    }
    
    static void drawBonus(Graphics graphics) {
        if (bonusRoundActive) {
            // The bonus readout is placed relative to the last sprite in the draw list.
            short x = drawScreenX[drawCount - 1];
            short y = drawScreenY[drawCount - 1];
            // Every 22 units of bonus make one whole unit, shown with two decimal digits. For
            // example, bonus 49 shows 2.22 (49 / 22 = 2, and 100 * 5 / 22 = 22).
            int decimalPart = 100 * (bonus % 22) / 22;
            int offX = (actorShrinkFactor[0] == 1) ? (bonusType == 0) ? 11 : -38 : (bonusType == 0) ? 22 : -25;
            int offY = -10;
    
            int size = 2;
            // Once bonus is past 10, the digits swell to size 4, then 3, as the count passes a
            // multiple of 22.
            if (bonus > 10) {
                if (bonus % 22 <= 1) size = 4;
                else if (bonus % 22 <= 2) size = 3;
            }
    
            // bonusTimer lifts the text one pixel per frame, up to 16 pixels.
            if (bonusTimer < 16)
                bonusTimer++;
    
            int whole = bonus / 22;
            int color = paleRainbowColors[frameTick % paleRainbowColors.length];
            if (bonus % 22 == 0) {color = 0xFFFFFF; }// Flash white briefly
            drawDigit(graphics, whole % 10, x - cameraOffsetX - offX - 2 - (size * 3), y - cameraOffsetY - bonusTimer + 11 - size * 5 - offY, size, color);
    
            if (whole >= 10)
                drawDigit(graphics, whole / 10, x - cameraOffsetX - offX - 2 - (size * 3) - (size * 3) - 2, y - cameraOffsetY - bonusTimer + 11 - size * 5 - offY, size, color);
            if (whole >= 100)
                drawDigit(graphics, whole / 100, x - cameraOffsetX - offX - 2 - (size * 3) - (((size * 3) - 2)) * 2, y - cameraOffsetY - bonusTimer + 11 - size * 5 - offY, size, color);
    
            // Point decimal
            int px = x - cameraOffsetX - offX;
            int py = y - cameraOffsetY - bonusTimer - offY;
            drawDigit(graphics, 10, px, py, 1, color);
    
            // Petite partie decimale
            int decimalScale = 1;
            if (decimalPart < 10) {
                drawDigit(graphics, 0, x - cameraOffsetX - offX + 5, y - cameraOffsetY - bonusTimer - offY + 1, decimalScale, color);
                drawDigit(graphics, decimalPart, x - cameraOffsetX - offX + 9, y - cameraOffsetY - bonusTimer - offY + 1, decimalScale, color);
            } else {
                drawDigit(graphics, decimalPart / 10, x - cameraOffsetX - offX + 5, y - cameraOffsetY - bonusTimer - offY + 1, decimalScale, color);
                drawDigit(graphics, decimalPart % 10, x - cameraOffsetX - offX + 9, y - cameraOffsetY - bonusTimer - offY + 1, decimalScale, color);
            }
        }
    }
    
    static void drawExitSprite(Graphics graphics, int spriteIndex) {
        // Fills the sprite's box with a colour picked by its frame, then draws the image on top.
        graphics.setColor(paleRainbowColors[drawFrame[spriteIndex] % paleRainbowColors.length]);
        graphics.fillRect(drawScreenX[spriteIndex] - cameraOffsetX, drawScreenY[spriteIndex] - cameraOffsetY, drawWidth[spriteIndex], drawHeight[spriteIndex]);
        graphics.drawImage(spriteImages[8][0], drawScreenX[spriteIndex] - cameraOffsetX, drawScreenY[spriteIndex] - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * platformCoverState, switchCoverState and starCoverState hold a state per slot. 0 means drawTilesOverSprite has
     * not been tried yet. 1 means it returned true and is called again every frame; 2 means it
     * returned false and is not called again. These calls draw on frameGraphics, not on the
     * graphics passed in.
     */
    static void drawSpriteByType(Graphics graphics, int spriteIndex) {
        graphics.drawImage(spriteImages[drawBank[spriteIndex]][drawFrame[spriteIndex]], drawScreenX[spriteIndex] - cameraOffsetX, drawScreenY[spriteIndex] - cameraOffsetY, Graphics.TOP | Graphics.LEFT);
        short slot = drawObjectIndex[spriteIndex];
        if (drawKind[spriteIndex] == 1) {
            if (platformCoverState[slot] == 0) {
                if (!drawTilesOverSprite(frameGraphics, spriteIndex))
                    platformCoverState[slot] = 2;
                else
                    platformCoverState[slot] = 1;
            } else if (platformCoverState[slot] == 1) {
                drawTilesOverSprite(frameGraphics, spriteIndex);
            }
        } else if (drawKind[spriteIndex] == 10) {
            // An active layer-10 slot copies its state from the slot named by switchPlatformIndex.
            if (switchPositionMode[slot] == 1) {
                switchCoverState[slot] = platformCoverState[switchPlatformIndex[slot]];
            }
            if (switchCoverState[slot] == 0) {
                if (!drawTilesOverSprite(frameGraphics, spriteIndex))
                    switchCoverState[slot] = 2;
                else
                    switchCoverState[slot] = 1;
            } else if (switchCoverState[slot] == 1) {
                drawTilesOverSprite(frameGraphics, spriteIndex);
            }
        } else if (drawKind[spriteIndex] == 8) {
            if (starCoverState[slot] == 0) {
                if (!drawTilesOverSprite(frameGraphics, spriteIndex))
                    starCoverState[slot] = 2;
                else
                    starCoverState[slot] = 1;
            } else if (starCoverState[slot] == 1) {
                drawTilesOverSprite(frameGraphics, spriteIndex);
            }
        } else if (drawKind[spriteIndex] == 3) {
            // nothing more to draw for this layer
        } else {
            drawTilesOverSprite(frameGraphics, spriteIndex);
        }
    }

    static void drawBackground(Graphics graphics) {
        drawTiledBackground(graphics);
    }

    static void drawTiledBackground(Graphics graphics) {
        updateView();
        // Java % keeps the sign of a negative bufferFirstColumn, so the result is pulled back into
        // 0..cols-1.
        int tileOffsetX = bufferFirstColumn % cols;
        while (tileOffsetX < 0)
            tileOffsetX += cols;
        int leftTiles = cols - tileOffsetX;
        int tileOffsetY = bufferFirstRow % rows;
        while (tileOffsetY < 0)
            tileOffsetY += rows;
        int topTiles = rows - tileOffsetY;
        // Tiles are 13 by 8 pixels, both in the back buffer and in the tile sheet.
        int splitX = tileOffsetX * 13;
        int leftWidth = leftTiles * 13;
        int splitY = tileOffsetY * 8;
        int topHeight = topTiles * 8;
        int dstX = bufferFirstColumn * 13 - cameraOffsetX;
        int dstY = bufferFirstRow * 8 - cameraOffsetY;
        // The back buffer wraps around, so it is drawn in four pieces
        graphics.drawRegion(backBuffer, splitX, splitY, leftWidth, topHeight, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(backBuffer, 0, splitY, splitX, topHeight, 0, dstX + leftWidth, dstY, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(backBuffer, splitX, 0, leftWidth, splitY, 0, dstX, dstY + topHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(backBuffer, 0, 0, splitX, splitY, 0, dstX + leftWidth, dstY + topHeight, Graphics.TOP | Graphics.LEFT);
    }

    static void updateView() {
        int newTileX;
        // Rounds toward negative infinity, so a camera at -1 maps to tile -1, not 0.
        if (cameraOffsetX >= 0) {
            newTileX = cameraOffsetX / 13;
        } else
            newTileX = (cameraOffsetX - 13 + 1) / 13;
        int newTileY;
        if (cameraOffsetY >= 0) {
            newTileY = cameraOffsetY / 8;
        } else
            newTileY = (cameraOffsetY - 8 + 1) / 8;
        // After a jump of more than a full view, the loops restart one view width back, so they
        // redraw at most cols columns.
        if (Math.abs(newTileX - bufferFirstColumn) > cols)
            bufferFirstColumn = newTileX - cols;
        if (Math.abs(newTileY - bufferFirstRow) > rows)
            bufferFirstRow = newTileY - rows;
        backGraphics.setColor(0);
        if (bufferFirstColumn < newTileX) {
            while (bufferFirstColumn < newTileX) {
                // The column leaving on the left shares its ring slot with column bufferFirstColumn +
                // cols entering on the right, so the slot is cleared to black and then
                // refilled.
                backGraphics.fillRect((bufferFirstColumn + bufferColumnOffset) % cols * 13, 0, 13, bufferHeight);
                int column = bufferFirstColumn + cols;
                if (column >= 0) {
                    drawTileLayer(column, bufferFirstRow, 1, rows, column, bufferFirstRow);
                }
                bufferFirstColumn++;
            }
        } else {
            while (bufferFirstColumn > newTileX) {
                // When moving left, step first; the new bufferFirstColumn takes over the slot of the column
                // dropping off the right.
                bufferFirstColumn--;
                backGraphics.fillRect((bufferFirstColumn + bufferColumnOffset) % cols * 13, 0, 13, bufferHeight);
                if (bufferFirstColumn >= 0)
                    drawTileLayer(bufferFirstColumn, bufferFirstRow, 1, rows, bufferFirstColumn, bufferFirstRow);
            }
        }
        if (bufferFirstRow < newTileY) {
            while (bufferFirstRow < newTileY) {
                backGraphics.fillRect(0, (bufferFirstRow + bufferRowOffset) % rows * 8, bufferWidth, 8);
                int row = bufferFirstRow + rows;
                if (row >= 0) {
                    drawTileLayer(bufferFirstColumn, row, cols, 1, bufferFirstColumn, row);
                }
                bufferFirstRow++;
            }
        } else {
            while (bufferFirstRow > newTileY) {
                bufferFirstRow--;
                backGraphics.fillRect(0, (bufferFirstRow + bufferRowOffset) % rows * 8, bufferWidth, 8);
                if (bufferFirstRow >= 0)
                    drawTileLayer(bufferFirstColumn, bufferFirstRow, cols, 1, bufferFirstColumn, bufferFirstRow);
            }
        }
    }

    /**
     * Draws map tiles into backGraphics, skipping coordinates below 0 or at or beyond screenTileColumns
     * and screenTileRows. The map is split into tileBlockSize-square blocks, tileBlockColumns blocks per row.
     */
    static void drawTileLayer(int startX, int startY, int countX, int countY, int originX, int originY) {
        for (int tx = startX; tx < startX + countX && tx < screenTileColumns; tx++) {
            if (tx >= 0) {
                int destX = (originX + (tx - startX)) % cols * 13;
                for (int ty = startY; ty < startY + countY && ty < screenTileRows; ty++) {
                    if (ty >= 0) {
                        int blockIndex = tx / tileBlockSize + ty / tileBlockSize * tileBlockColumns;
                        // One bit per block tells whether it holds any tiles
                        if ((tileBlockMask[blockIndex / 8] >> 8 - (blockIndex % 8 + 1) & 1) == 1) {
                            byte tileId;
                            // A block flagged as occupied but with no data is treated as empty.
                            if (screenTiles[blockIndex] != null) {
                                tileId = screenTiles[blockIndex][tx % tileBlockSize + ty % tileBlockSize * tileBlockSize];
                            } else {
                                tileId = 0;
                            }
                            // 0 means no tile. The sheet is 7 tiles wide, so value 9 is taken from
                            // column 2, row 1, at pixel (26, 8).
                            if (tileId > 0) {
                                int srcCol = tileId % 7;
                                int srcRow = tileId / 7;
                                int destY = (originY + (ty - startY)) % rows * 8;
                                backGraphics.drawRegion(spriteImages[23][0], srcCol * 13, srcRow * 8, 13, 8, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts into drawSortKey how many sprites this one must be drawn over, adding each such sprite's
     * own count, so it ends up with a larger key than everything beneath it. A key of -1 means not
     * yet counted. It is set to 0 before the loop, so a chain of mutual overlaps that comes back
     * to this sprite stops instead of recursing forever.
     */
    static void countOverlaps(int spriteIndex) {
        if (drawSortKey[spriteIndex] != -1)
            return;
        drawSortKey[spriteIndex] = 0;
        int marginX = 1;
        int marginY = 1;
        if (drawKind[spriteIndex] == 8 || drawKind[spriteIndex] == 10 || drawKind[spriteIndex] == 13) {
            marginX = (26 - drawWidth[spriteIndex]) / 2 + 1;
            if (marginX < 1)
                marginX = 1;
            marginY = (16 - drawHeight[spriteIndex]) / 2 + 1;
            if (marginY < 1)
                marginY = 1;
        } else
            if (drawKind[spriteIndex] == 12) {
                marginX = 0;
                marginY = 0;
            }
        for (int other = 0; other < drawCount; other++) {
            boolean overlap = false;
            if (other != spriteIndex) {
                if (drawKind[other] == 8 || drawKind[other] == 10 || drawKind[other] == 13) {
                    marginX = (26 - drawWidth[other]) / 2;
                    if (marginX < 1) {
                        marginX = 1;
                    }
                    marginY = (16 - drawHeight[other]) / 2;
                    if (marginY < 1) {
                        marginY = 1;
                    }
                } else if (drawKind[other] == 12) {
                    marginX = 0;
                    marginY = 0;
                }
                // The screen boxes, widened by the margins, must touch before world positions
                // decide the order. This sprite goes over the other when its drawWorldZ is above the
                // other's drawWorldZ + drawSizeZ, or when the other lies wholly before it on X or Y
                // while they overlap in Z, or when it reaches further on both X and Y and its top
                // is at least as high.
                if (drawScreenX[other] + drawWidth[other] >= drawScreenX[spriteIndex] - marginX && drawScreenX[other] <= drawScreenX[spriteIndex] + drawWidth[spriteIndex] + marginX && drawScreenY[other] + drawHeight[other] >= drawScreenY[spriteIndex] - marginY && drawScreenY[other] <= drawScreenY[spriteIndex] + drawHeight[spriteIndex] + marginY) {
                    if (drawWorldZ[spriteIndex] > drawWorldZ[other] + drawSizeZ[other]) {
                        overlap = true;
                    } else if ((drawWorldX[other] + drawSizeX[other] <= drawWorldX[spriteIndex] && drawWorldY[other] < drawWorldY[spriteIndex] + drawSizeY[spriteIndex] || drawWorldX[other] < drawWorldX[spriteIndex] + drawSizeX[spriteIndex] && drawWorldY[other] + drawSizeY[other] <= drawWorldY[spriteIndex]) && drawWorldZ[spriteIndex] + drawSizeZ[spriteIndex] > drawWorldZ[other]) {
                        overlap = true;
                    } else if (drawWorldX[spriteIndex] + drawSizeX[spriteIndex] > drawWorldX[other] && drawWorldY[spriteIndex] + drawSizeY[spriteIndex] > drawWorldY[other] && drawWorldZ[spriteIndex] + drawSizeZ[spriteIndex] >= drawWorldZ[other] + drawSizeZ[other]) {
                        overlap = true;
                    }
                    if (overlap) {
                        drawSortKey[spriteIndex]++;
                        if (drawSortKey[other] == -1)
                            countOverlaps(other);
                        drawSortKey[spriteIndex] += drawSortKey[other];
                    }
                }
            }
        }
    }

    /**
     * Lomuto partition with the first entry as pivot, ascending by the drawSortKey of the sprite each
     * entry names. Keys are always looked up through drawOrder, so values must be drawOrder. The
     * order of equal keys is not kept.
     */
    static int partition(short[] values, int low, int high) {
        int pivotIndex = low;
        int pivotKey = drawSortKey[drawOrder[low]];
        for (int j = low + 1; j <= high; j++) {
            if (drawSortKey[drawOrder[j]] < pivotKey) {
                pivotIndex++;
                short tmp = values[pivotIndex];
                values[pivotIndex] = values[j];
                values[j] = tmp;
            }
        }
        short tmp = values[low];
        values[low] = values[pivotIndex];
        values[pivotIndex] = tmp;
        return pivotIndex;
    }

    static void quickSort(short[] values, int low, int high) {
        if (low < high) {
            int pivot = partition(values, low, high);
            quickSort(values, low, pivot - 1);
            quickSort(values, pivot + 1, high);
        }
    }

    /**
     * Every key must be reset to -1 first, because countOverlaps skips any sprite whose key is
     * already set. drawOrder must hold each index 0..drawCount-1 exactly once, since partition
     * reads keys through it.
     */
    static void sortDrawOrder() {
        for (int i = 0; i < drawCount; i++) {
            drawSortKey[i] = -1;
        }
        for (int i = 0; i < drawCount; i++) {
            countOverlaps(i);
        }
        // While a bomb is pending, the last sprite gets the largest key so it is drawn after all
        // others. This needs drawCount of at least 1.
        if (levelFinished)
            drawSortKey[drawCount - 1] = 999999999;
        quickSort(drawOrder, 0, drawCount - 1);
    }

    /**
     * Draws sprites in sorted order, lowest key first, so later sprites cover earlier ones. When a
     * layer-0 or layer-14 draw returns true, the rest of the list is skipped for this frame.
     */
    static void drawSprites(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            short sprite = drawOrder[i];
            if (drawKind[sprite] == 0) {
                if (!drawPlayerCube(graphics, sprite)) {
                    drawTilesOverSprite(graphics, sprite);
                } else {
                    return;
                }
            } else if (drawKind[sprite] == 12) {
                drawExitSprite(graphics, sprite);
            } else if (drawKind[sprite] == 14) {
                if (!drawGhostCube(graphics, sprite)) {
                    drawTilesOverSprite(graphics, sprite);
                } else {
                    return;
                }
            } else {
                drawSpriteByType(graphics, sprite);
            }
        }
    }

    static void drawBorder(Graphics graphics) {
        // Leaves a band of 9/130 of the height at the bottom, which is 16 pixels on a 240-pixel
        // screen.
        drawBorderLines(graphics, 9 * canvasHeight / 130);
    }

    static void drawBorderLines(Graphics graphics, int inset) {
        int borderWidth = 1;
        // The clip keeps the side lines out of that band; the full-screen clip is restored
        // afterwards.
        graphics.setClip(0, 0, canvasWidth, canvasHeight - inset);
        for (int i = 0; i < borderWidth; i++) {
            graphics.setColor(paleRainbowColors[(frameTick + 4) % paleRainbowColors.length]);
            graphics.fillRect(0, i, canvasWidth, 1);
            graphics.setColor(paleRainbowColors[(frameTick + 6) % paleRainbowColors.length]);
            graphics.fillRect(0, canvasHeight - inset - 1 - i, canvasWidth, 1);
            graphics.setColor(paleRainbowColors[(frameTick + 8) % paleRainbowColors.length]);
            graphics.fillRect(i, 1, 1, canvasHeight);
            graphics.setColor(paleRainbowColors[(frameTick + 2) % paleRainbowColors.length]);
            graphics.fillRect(canvasWidth - 1 - i, 1, 1, canvasHeight);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    // Mixes two RGB colours; percent 0 gives from, 100 gives to
    static int blendColor(int from, int to, int percent) {
        // Each channel moves by a truncated share of the difference; for example, black to white
        // at 50 gives 0x7F7F7F.
        if (percent == 100)
            return to;
        int fromR = (from >> 16) & 0xFF;
        int toR = (to >> 16) & 0xFF;
        int fromG = (from >> 8) & 0xFF;
        int toG = (to >> 8) & 0xFF;
        int fromB = from & 0xFF;
        return (fromR + ((toR - fromR) * percent) / 100) << 16 |
                (fromG + ((toG - fromG) * percent) / 100) << 8 |
                (fromB + (((to & 0xFF) - fromB) * percent) / 100);
    }




	// arrowDirection selects the edge direction: 4, 16, 8 or 32
	static void drawArrow(Graphics g, int x, int y, int arrowDirection, int size, int runCount) {
		// Each pass shifts the run one pixel and shortens it by 2, so a size of 10 with a dsize of
		// 3 gives runs of 10, 8 and 6. The values of arrowDirection match the Graphics anchors LEFT, TOP,
		// RIGHT and BOTTOM.
		if (arrowDirection == 4) {
			for (int i = 0; i < runCount; i++) {
				g.fillRect(x - i, y + i, 1, size - 2 * i);
			}
		} else if (arrowDirection == 16) {
			for (int i = 0; i < runCount; i++) {
				g.fillRect(x + i, y - i, size - 2 * i, 1);
			}
		} else if (arrowDirection == 8) {
			for (int i = 0; i < runCount; i++) {
				g.fillRect(x + i, y + i, 1, size - 2 * i);
			}
		} else if (arrowDirection == 32) {
			for (int i = 0; i < runCount; i++) {
				g.fillRect(x + i, y + i, size - 2 * i, 1);
			}
		}
	}

	static void renderFrame(Graphics g) {
		// The real target is kept so the offscreen image can be copied onto it at the end.
		Graphics realG = g;

		// The canvas size is read once, before any scaled coordinate below uses screenWidth or
		// screenHeight.
		if (firstFrame) {
			firstFrame = false;
			instance.updateCanvasSize(g);
		}

		if (GameOptions.isAutoPause()) {
			instance.pauseGame(false);
		}

		g = screenBuffer != null ? screenBuffer.getGraphics() : g;

		g = screenBuffer != null ? screenBuffer.getGraphics() : g;
		frameGraphics = g;

		if (waitingForResume) {
			System.out.println("pause");
			frameGraphics.setColor(0xffffff);
			frameGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			frameGraphics.setColor(0);
			drawText(frameGraphics, messages[31], canvasWidth / 2, canvasHeight / 2, 2048 * canvasWidth / 120, 4096 * canvasHeight / 130, 1 * canvasWidth / 120, 0 * canvasHeight / 130, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		if (CGame.state == 3) {
			// On even frameTick ticks nothing is drawn or copied, which makes the frame blink.
			if (levelFinished && exitFastForward && (frameTick % 2 == 0)) {
				return;
			}

			drawBackground(frameGraphics);
			sortDrawOrder();
			drawSprites(frameGraphics);
			drawBonus(frameGraphics);
		} else {
			paintScreen(frameGraphics);
		}


		if (fpsShown) {

			frameGraphics.setColor(0xff00ff);
			frameGraphics.drawString("" + fps, canvasWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}

		// Once the image is copied, frameGraphics points back at the real target until the
		// next frame.
		if (screenBuffer != null) {
			realG.drawImage(screenBuffer, 0, 0, 0);
			frameGraphics = realG;
		}

	}


	// wraps s into lines no wider than width, stored in textLines
	static void wrapText(String s, int width) {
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

		textLines = new String[lines.size()];

		for (i = 0; i < lines.size(); i++) {
			textLines[i] = (String) lines.elementAt(i);
		}

		lines.removeAllElements();
		lines = null;
	}


	static void drawHUDText(Graphics g, String s, int x, int y, int textAnchor) {
		drawText(g, s, x, y, textAnchor);
	}


	static void drawBackButton(Graphics g) {
		drawLeftButton(g, 0, messages[0]);
	}


	static void drawLeftButton(Graphics g, int yInc, String msg) {

		// This draws into frameGraphics whatever g is passed. Positions scale from a 120 by
		// 130 grid, so 3 * 240 / 120 = 6.
		frameGraphics.setColor(0xffffff);

		drawText(frameGraphics, msg, 3 * canvasWidth / 120, (110 - yInc) * canvasHeight / 130, Graphics.TOP | Graphics.LEFT);
		drawArrow(frameGraphics, 6 * canvasWidth / 120, (104 - yInc) * canvasHeight / 130, 32, 11 * canvasWidth / 120, 6 * canvasHeight / 130);
	}


	static void drawOkButton(Graphics g) {
		drawRightButton(g, 0, "ok");
	}

	static void drawRightButton(Graphics g, int yInc, String msg) {

		frameGraphics.setColor(0xffffff);

		drawText(frameGraphics, msg, 117 * canvasWidth / 120, (110 - yInc) * canvasHeight / 130, Graphics.TOP | Graphics.RIGHT);
		drawArrow(frameGraphics, 103 * canvasWidth / 120, (104 - yInc) * canvasHeight / 130, 32, 11 * canvasWidth / 120, 6 * canvasHeight / 130);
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
		g.fillRect(0x01, 0x01, canvasWidth - 6 - 4, 11 * canvasHeight / 130 + 4);
		g.setColor(0x7d7d7d);
		g.fillRect(0x03, 0x03, canvasWidth - 6, 11 * canvasHeight / 130);
		g.setColor(0xffffff);
		drawText(g, s, canvasWidth / 2, 4 * canvasHeight / 130, Graphics.TOP | Graphics.HCENTER);
	}


	static void drawTicker(Graphics g) {

		if (canvasHeight > 132) {

			g.setColor(0x828282);
			g.fillRect(0, canvasHeight - 9 * canvasHeight / 130, canvasWidth, 9 * canvasHeight / 130);
			g.setColor(0xbcbcbc);
			// The text scrolls with a period of screenWidth plus five spaces.
			drawText(g, "Tidewell Games 2009", canvasWidth + 10 - stateTicks % (canvasWidth + 5 * charWidth(' ')), canvasHeight - 9 * canvasHeight / 130 - 2, Graphics.TOP | Graphics.LEFT);

			// A second copy one period behind keeps the text wrapping around without a gap.
			if (stateTicks > canvasWidth / 2) {
				drawText(g, "Tidewell Games 2009", canvasWidth + 10 - (stateTicks % (canvasWidth + 5 * charWidth(' ')) + (canvasWidth + 5 * charWidth(' '))),
						canvasHeight - 9 * canvasHeight / 130 - 2, Graphics.TOP | Graphics.LEFT);
			}
		}

		// The offset advances even on screens too short to show the ticker.
		stateTicks++;
	}




	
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
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			// The frame image is anchored at its top left, so the x computation centres it.
			graphics.drawImage(frameImage, (GameScreen.canvasWidth - frameImage.getWidth()) / 2, GameScreen.canvasHeight * 2 / 130, Graphics.TOP | Graphics.LEFT);
			graphics.setColor((GameScreen.menuSelection == 0) ? 6579300 : 16777215);
			drawMenu(graphics, 88, GameScreen.canvasHeight - GameScreen.canvasHeight * 10 / 130 - 88);
			drawTicker(graphics);
			if (GameScreen.canvasHeight > 132) {
				drawBorder(graphics);
			} else {
				drawBorderLines(graphics, 1);
			}
			// In demo mode, the label blinks: shown for the first 500 ms of each second, hidden
			// for the rest.
			if (demoMode && System.currentTimeMillis() % 1000L < 500L) {
				drawText(graphics, GameScreen.messages[37], 1, 1, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		case 4: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			drawTitleBar(graphics, GameScreen.messages[3]);
			graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
			// The highlight bar starts one unit above its text row: row 0 at 49, then 15 apart, so
			// cursor 1 puts it at 64.
			final int highlightY = 49 + 15 * GameScreen.menuSelection;
			graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
			graphics.fillRect(1, highlightY * GameScreen.canvasHeight / 130, GameScreen.canvasWidth - 2, 11 * GameScreen.canvasHeight / 130);
			int n = 0;
			// With at least one level unlocked there are two entries above messages[5], otherwise
			// one. n ends as the row index of messages[5], which is placed 15 units per row below
			// 50.
			if (GameScreen.unlockedLevels > 0) {
				graphics.setColor((GameScreen.menuSelection == 0) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[2], 6 * GameScreen.canvasWidth / 120, 50 * GameScreen.canvasHeight / 130, Graphics.TOP | Graphics.LEFT);
				graphics.setColor((GameScreen.menuSelection == 1) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[1], 6 * GameScreen.canvasWidth / 120, 65 * GameScreen.canvasHeight / 130, Graphics.TOP | Graphics.LEFT);
				n = 2;
			} else {
				graphics.setColor((GameScreen.menuSelection == 0) ? 6579300 : 16777215);
				drawText(graphics, GameScreen.messages[6], 6 * GameScreen.canvasWidth / 120, 50 * GameScreen.canvasHeight / 130, Graphics.TOP | Graphics.LEFT);
				n = 1;
			}
			graphics.setColor((GameScreen.menuSelection == n) ? 6579300 : 16777215);
			drawText(graphics, GameScreen.messages[5], 6 * GameScreen.canvasWidth / 120, (50 + 15 * n) * GameScreen.canvasHeight / 130, Graphics.TOP | Graphics.LEFT);
			graphics.setColor((GameScreen.menuSelection == ++n) ? 6579300 : 16777215);
			drawBackButton(graphics);
			drawOkButton(graphics);
			drawTicker(graphics);
			drawBorder(graphics);
			break;
		}
		case 5: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			drawTitleBar(graphics, GameScreen.messages[1]);
			for (int j = 0; j < GameScreen.levelFileNames.length; ++j) {
				final int baseX;
				// Level tiles sit 23 units apart from x=8, and five fit between 8 and 100. For
				// cursors 0 to 2 the row stays put. From 3 to length-3 it shifts so the selected
				// tile stays in the middle slot at x=54. From length-2 on, it is pinned so the
				// last tile sits at 100. The two shifted branches agree at cursor 12 (both -230),
				// so scrolling has no jump.
				int tileX = baseX = 8 + j * 23;
                if (GameScreen.menuSelection > 2 && GameScreen.menuSelection < GameScreen.levelFileNames.length - 2) {
                    tileX = baseX + 23 * (2 - GameScreen.menuSelection);
                } else if (GameScreen.menuSelection <= 2) {
                    tileX = baseX;
                } else {
                    tileX = baseX - 23 * (GameScreen.levelFileNames.length - 5);
                }
				// Only the five slots from 8 to 100 are drawn. Tiles shifted outside them are
				// skipped.
				if (tileX >= 8 && tileX <= 100) {
					// j <= unlockedLevels makes unlockedLevels the index of the highest open
					// level, so with 0 only level 1 is open.
					if (j <= GameScreen.unlockedLevels) {
						graphics.setColor(6447714);
						if (j == GameScreen.menuSelection) {
							graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
							graphics.fillRect(tileX * GameScreen.canvasWidth / 120, 24 * GameScreen.canvasHeight / 130, 20 * GameScreen.canvasWidth / 120, 20 * GameScreen.canvasHeight / 130);
							graphics.setColor(6579300);
						} else {
							graphics.setColor(3684408);
							graphics.fillRect(tileX * GameScreen.canvasWidth / 120, 24 * GameScreen.canvasHeight / 130, 20 * GameScreen.canvasWidth / 120, 20 * GameScreen.canvasHeight / 130);
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(3158064);
						graphics.setColor(3684408);
						graphics.fillRect(tileX * GameScreen.canvasWidth / 120, 24 * GameScreen.canvasHeight / 130, 20 * GameScreen.canvasWidth / 120, 20 * GameScreen.canvasHeight / 130);
						graphics.setColor(6447714);
					}
					drawText(graphics, new StringBuffer().append("").append(j + 1).toString(), (tileX + 10) * GameScreen.canvasWidth / 120, 34 * GameScreen.canvasHeight / 130 + (getFontLineHeight() + 1) / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			graphics.setColor(16777215);
			drawText(graphics, GameScreen.messages[18], 119 * GameScreen.canvasWidth / 120, 60 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			graphics.fillRect(8 * GameScreen.canvasWidth / 120, 65 * GameScreen.canvasHeight / 130, 80 * GameScreen.canvasWidth / 120, 32 * GameScreen.canvasHeight / 130);
			graphics.setColor(9737364);
			graphics.fillRect(88 * GameScreen.canvasWidth / 120, 65 * GameScreen.canvasHeight / 130, 32 * GameScreen.canvasWidth / 120, 32 * GameScreen.canvasHeight / 130);
			// Star ratings 4 and 5 get the cycling palette colour. Other ratings are drawn in a
			// fixed grey.
			final String s = rankName(GameScreen.bestRanks[GameScreen.menuSelection]);
			if (GameScreen.bestRanks[GameScreen.menuSelection] == 4 || GameScreen.bestRanks[GameScreen.menuSelection] == 5) {
				graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
			} else {
				graphics.setColor(2105376);
			}
			drawText(graphics, s, 105 * GameScreen.canvasWidth / 120, 81 * GameScreen.canvasHeight / 130 + (getFontLineHeight() + 1) / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
			// There is one 4x4 square per possible star, 6 units apart from x=11. The first
			// bestStarCounts[menuSelection] squares are lit.
			for (int k = 0; k < GameScreen.levelMaxStars[GameScreen.menuSelection]; ++k) {
				final int starSquareX = 11 + k * 6;
				if (GameScreen.bestStarCounts[GameScreen.menuSelection] > k) {
					graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick - k - GameScreen.menuSelection) % GameScreen.paleRainbowColors.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect(starSquareX * GameScreen.canvasWidth / 120, 90 * GameScreen.canvasHeight / 130, 4 * GameScreen.canvasWidth / 120, 4 * GameScreen.canvasHeight / 130);
			}
			// Times are frame counts at 22 per second. For example, 1500 frames is 68 s plus 4
			// frames, shown as 1'08"18.
			final int minutes = GameScreen.bestTimes[GameScreen.menuSelection] / 22 / 60;
			final int seconds = GameScreen.bestTimes[GameScreen.menuSelection] / 22 % 60;
			final int centisecs = 100 * (GameScreen.bestTimes[GameScreen.menuSelection] % 22) / 22;
			final String timeText = new StringBuffer().append(minutes).append("'").append((seconds < 10) ? "0" : "").append(seconds).append("\"").append((centisecs < 10) ? "0" : "").append(centisecs).toString();
			if (GameScreen.bestRanks[GameScreen.menuSelection] == 4 || GameScreen.bestRanks[GameScreen.menuSelection] == 5) {
				graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
			} else {
				graphics.setColor(8224125);
			}
			drawText(graphics, timeText, 84 * GameScreen.canvasWidth / 120, 83 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			drawText(graphics, new StringBuffer().append(GameScreen.menuSelection + 1).append("").toString(), 26 * GameScreen.canvasWidth / 120, 83 * GameScreen.canvasHeight / 130, 0x41);
			drawBackButton(graphics);
			drawOkButton(graphics);
			drawTicker(graphics);
			drawBorder(graphics);
			break;
		}
		case 6: {
			graphics.setColor(3881787);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, 88 * GameScreen.canvasHeight / 130);
			graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick + 1) % GameScreen.paleRainbowColors.length]);
			drawText(graphics, GameScreen.messages[19], 3 * GameScreen.canvasWidth / 120, 12 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick + 2) % GameScreen.paleRainbowColors.length]);
			final String levelText = (GameScreen.levelNumber < 10) ? new StringBuffer().append("0").append(GameScreen.levelNumber).toString() : new StringBuffer().append("").append(GameScreen.levelNumber).toString();
			drawText(graphics, new StringBuffer().append("").append(levelText).toString(), 40 * GameScreen.canvasWidth / 120, 12 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			// levelNumber is 1-based, hence the -1. Squares fill ten per row from the right
			// (column 9 - k%10), with rows 6 units apart.
			for (int k = 0; k < GameScreen.levelMaxStars[GameScreen.levelNumber - 1]; ++k) {
				final int column = 9 - k % 10;
				final int row = k / 10;
				if (GameScreen.starsCollected > k) {
					graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick - k) % GameScreen.paleRainbowColors.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect((61 + column * 6) * GameScreen.canvasWidth / 120, (3 + row * 6) * GameScreen.canvasHeight / 130, 4 * GameScreen.canvasWidth / 120, 4 * GameScreen.canvasHeight / 130);
			}
			String[] items;
			// The short menu drops the messages[8] entry, so the toggle at index 3 exists only in
			// the long menu. Index 2 is the same entry in both.
			if (GameOptions.vibrationItemHidden) {
				items = new String[] { GameScreen.messages[22], GameScreen.messages[21], GameScreen.messages[7], GameScreen.messages[24], GameScreen.messages[23] };
			} else {
				items = new String[] { GameScreen.messages[22], GameScreen.messages[21], GameScreen.messages[7], GameScreen.messages[8], GameScreen.messages[24], GameScreen.messages[23] };
			}
			for (int j = 0; j < items.length; ++j) {
				final int rowY = 12 * j;
				int indent = 0;
				if (GameScreen.menuSelection == j) {
					indent = 5;
					graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick + 3 + j) % GameScreen.paleRainbowColors.length]);
				} else {
					graphics.setColor(16777215);
				}
                graphics.fillRect(1 * GameScreen.canvasWidth / 120, (16 + rowY) * GameScreen.canvasHeight / 130, 174 * GameScreen.canvasWidth / 120, 11 * GameScreen.canvasHeight / 130);
				if (GameScreen.menuSelection == j) {
					graphics.setColor(3881787);
				} else {
					graphics.setColor(5592405);
				}
				drawText(graphics, items[j], (10 - indent) * GameScreen.canvasWidth / 120, (24 + rowY) * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
				// The guard keeps the vibrationOn toggle off the short menu, where index 3 is a
				// different entry.
				if (!GameOptions.vibrationItemHidden && j == 3) {
					drawText(graphics, (GameScreen.vibrationOn == 1) ? GameScreen.messages[12] : GameScreen.messages[13], 80 * GameScreen.canvasWidth / 120, (24 + rowY) * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
				}
				if (j == 2) {
					drawText(graphics, (GameScreen.musicOn == 1) ? GameScreen.messages[12] : GameScreen.messages[13], 80 * GameScreen.canvasWidth / 120, (24 + rowY) * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
				}
			}
			break;
		}
		case 7: {
			graphics.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			// Scrolling is driven by the milliseconds since creditsStartTime, so that must be set
			// on entering this state. demoMode also decides whether the version line gets the demo
			// suffix.
			drawScrollingText(graphics, 0, GameScreen.canvasHeight / 8, GameScreen.canvasWidth, Math.min(104 * GameScreen.canvasHeight / 130 - GameScreen.canvasHeight / 8, GameScreen.canvasHeight - 2 * GameScreen.canvasHeight / 8), new String[] { "Code / Prod.", "Alex Martin", " ", "Graphics", "Game design", "Sam Carter", " ", "Sound design", "Jordan Lee", "Chris Dubois", " ", "Publisher", "Example Media", " ", new StringBuffer().append("Version:").append(GameScreen.version).append(GameScreen.demoMode ? " demo" : "").toString(), " ", "Contact", "contact@studio.example" }, 24 / 2, System.currentTimeMillis() - GameScreen.creditsStartTime);
			drawBackButton(graphics);
			drawTicker(graphics);
			drawBorder(graphics);
			break;
		}
		case 8: {
			graphics.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			// The menu box starts a quarter down and is capped by both limits. For H=130 that is a
			// top of 32 and a height of min(72, 66) = 66.
			drawMenu(graphics, GameScreen.canvasHeight / 4, Math.min(104 * GameScreen.canvasHeight / 130 - GameScreen.canvasHeight / 4, GameScreen.canvasHeight - 2 * GameScreen.canvasHeight / 4));
			drawBackButton(graphics);
			drawOkButton(graphics);
			drawTicker(graphics);
			drawBorder(graphics);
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
				graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				++GameScreen.fadeStep;
				return;
			}
			// After the fade, every paint advances resultColorTick, and the result panel's colour cycling
			// uses it as its clock.
			++GameScreen.resultColorTick;
			graphics.setColor(3487029);
			graphics.fillRect(1 * GameScreen.canvasWidth / 120, 1 * GameScreen.canvasHeight / 130, 126 * GameScreen.canvasWidth / 120, 23 * GameScreen.canvasHeight / 130);
			graphics.setColor(7697781);
			graphics.fillRect(2 * GameScreen.canvasWidth / 120, 2 * GameScreen.canvasHeight / 130, 124 * GameScreen.canvasWidth / 120, 13 * GameScreen.canvasHeight / 130);
			graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.resultColorTick + colorOffset++) % GameScreen.paleRainbowColors.length]);
			final String levelText = (GameScreen.levelNumber < 10) ? new StringBuffer().append("0").append(GameScreen.levelNumber).toString() : new StringBuffer().append("").append(GameScreen.levelNumber).toString();
			drawText(graphics, new StringBuffer().append(GameScreen.messages[14]).append(levelText).toString(), 6 * GameScreen.canvasWidth / 120, 11 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.resultColorTick + colorOffset++) % GameScreen.paleRainbowColors.length]);
			drawText(graphics, GameScreen.messages[15], GameScreen.canvasWidth - 6 * GameScreen.canvasWidth / 120, 11 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			// These are 3x3 squares 5 units apart. The first starsCollected are lit, the rest grey.
			for (int i = 0; i < GameScreen.levelMaxStars[GameScreen.levelNumber - 1]; ++i) {
				final int starX = 5 + i * 5;
				if (GameScreen.starsCollected > i) {
					graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick - i - GameScreen.menuSelection) % GameScreen.paleRainbowColors.length]);
				} else {
					graphics.setColor(8224125);
				}
				graphics.fillRect(starX * GameScreen.canvasWidth / 120, 18 * GameScreen.canvasHeight / 130, 3 * GameScreen.canvasWidth / 120, 3 * GameScreen.canvasHeight / 130);
			}
			graphics.setColor(16777215);
			graphics.fillRect(1 * GameScreen.canvasWidth / 120, 24 * GameScreen.canvasHeight / 130, 126 * GameScreen.canvasWidth / 120, 33 * GameScreen.canvasHeight / 130);
			graphics.setColor(7697781);
			graphics.fillRect(0, 40 * GameScreen.canvasHeight / 130, GameScreen.canvasWidth, 1);
			graphics.fillRect(0, 57 * GameScreen.canvasHeight / 130, GameScreen.canvasWidth, 1);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[17]).append(":").toString(), 2 * GameScreen.canvasWidth / 120, 35 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			// This is the same frame-to-time split as the level select, but every field is
			// zero-padded. For example, 1500 becomes 01' 08" 18.
			final int minutes2 = GameScreen.levelTime / 22 / 60;
			final int seconds2 = GameScreen.levelTime / 22 % 60;
			final int hundredths2 = 100 * (GameScreen.levelTime % 22) / 22;
			drawText(graphics, new StringBuffer().append("").append((minutes2 < 10) ? new StringBuffer().append("0").append(minutes2).toString() : new StringBuffer().append("").append(minutes2).toString()).append("' ").append((seconds2 < 10) ? new StringBuffer().append("0").append(seconds2).toString() : new StringBuffer().append("").append(seconds2).toString()).append("\" ").append((hundredths2 < 10) ? new StringBuffer().append("0").append(hundredths2).toString() : new StringBuffer().append("").append(hundredths2).toString()).toString(), 119 * GameScreen.canvasWidth / 120, 35 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[16]).append(":").toString(), 2 * GameScreen.canvasWidth / 120, 52 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			// The penalty is shown as seconds,hundredths and gets a minus sign only when positive.
			// For example, 50 frames gives "-2,27".
			final int penaltySeconds = GameScreen.bonusTotal / 22;
			final int penaltyHundredths = 100 * (GameScreen.bonusTotal % 22) / 22;
			if (GameScreen.bonusTotal > 0) {
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.resultColorTick + colorOffset++) % GameScreen.paleRainbowColors.length]);
			}
			drawText(graphics, new StringBuffer().append((GameScreen.bonusTotal > 0) ? "-" : "").append(penaltySeconds).append(",").append((penaltyHundredths < 10) ? new StringBuffer().append("0").append(penaltyHundredths).toString() : new StringBuffer().append("").append(penaltyHundredths).toString()).toString(), 119 * GameScreen.canvasWidth / 120, 52 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			if (GameScreen.newRecord) {
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.resultColorTick + colorOffset++) % GameScreen.paleRainbowColors.length]);
			} else {
				graphics.setColor(15658734);
			}
			graphics.fillRect(1 * GameScreen.canvasWidth / 120, 58 * GameScreen.canvasHeight / 130, 126 * GameScreen.canvasWidth / 120, 15 * GameScreen.canvasHeight / 130);
			final int bestMinutes = GameScreen.finalTime / 22 / 60;
			final int bestSeconds = GameScreen.finalTime / 22 % 60;
			final int bestHundredths = 100 * (GameScreen.finalTime % 22) / 22;
			graphics.setColor(3881787);
			drawText(graphics, new StringBuffer().append("").append((bestMinutes < 10) ? new StringBuffer().append("0").append(bestMinutes).toString() : new StringBuffer().append("").append(bestMinutes).toString()).append("' ").append((bestSeconds < 10) ? new StringBuffer().append("0").append(bestSeconds).toString() : new StringBuffer().append("").append(bestSeconds).toString()).append("\" ").append((bestHundredths < 10) ? new StringBuffer().append("0").append(bestHundredths).toString() : new StringBuffer().append("").append(bestHundredths).toString()).toString(), 119 * GameScreen.canvasWidth / 120, 69 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			graphics.setColor(0);
			graphics.fillRect(1 * GameScreen.canvasWidth / 120, 73 * GameScreen.canvasHeight / 130, 126 * GameScreen.canvasWidth / 120, 54 * GameScreen.canvasHeight / 130);
			graphics.setColor(16777215);
			drawText(graphics, new StringBuffer().append(GameScreen.messages[18]).append(":").toString(), 45 * GameScreen.canvasWidth / 120, 86 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.RIGHT);
			graphics.setColor(16777215);
			graphics.fillRect(54 * GameScreen.canvasWidth / 120, 74 * GameScreen.canvasHeight / 130, 26 * GameScreen.canvasWidth / 120, 26 * GameScreen.canvasHeight / 130);
			if (GameScreen.levelRank == 4 || GameScreen.levelRank == 5) {
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.resultColorTick + colorOffset++) % GameScreen.paleRainbowColors.length]);
			} else {
				graphics.setColor(0);
			}
			drawText(graphics, rankName(GameScreen.levelRank), 67 * GameScreen.canvasWidth / 120, 87 * GameScreen.canvasHeight / 130 + (getFontLineHeight() + 1) / 2, Graphics.BOTTOM | Graphics.HCENTER);
			drawLeftButton(graphics, 0 * GameScreen.canvasHeight / 130, GameScreen.messages[21]);
			drawRightButton(graphics, 0 * GameScreen.canvasHeight / 130, GameScreen.messages[20]);
			drawBorderLines(graphics, 0);
			break;
		}
		case 10: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			drawTitleBar(graphics, GameScreen.messages[5]);
			if (GameScreen.textLines == null) {
				wrapText(GameScreen.messages[25], 114 * GameScreen.canvasWidth / 120);
			}
			graphics.setColor(16777215);
			int y = 20 * GameScreen.canvasHeight / 130;
			int line = GameScreen.menuSelection;
			// The list starts at menuSelection and stops at 85/130 of the height or at the last
			// name, whichever comes first.
			while (y < 85 * GameScreen.canvasHeight / 130 && line < GameScreen.textLines.length) {
				drawText(graphics, GameScreen.textLines[line], 3 * GameScreen.canvasWidth / 120, y, Graphics.TOP | Graphics.LEFT);
				y += getFontLineHeight();
				++line;
			}
			drawBackButton(graphics);
			if (GameScreen.menuSelection < GameScreen.textLines.length - 5 * GameScreen.canvasHeight / 130) {
				drawRightButton(graphics, 0, GameScreen.messages[20]);
			}
			drawTicker(graphics);
			drawBorder(graphics);
			break;
		}
		case 12: {
			if (creditsShowing) {
				// creditsScroll counts in steps of 4096. For the first 8 steps the whole screen is
				// blended between the current palette colour and black, with percent 0, 12, 25 ...
				// 87.
				if (creditsScroll >> 12 < 8) {
					final int percent = 100 * (creditsScroll >> 12) / 8;
					graphics.setColor(blendColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length], 0, percent));
					graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
					return;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				graphics.setColor(16777215);
				// The credits scroll up one pixel per step. Each entry is placed by a fixed offset
				// from the previous one, so the block moves as a whole.
				int y = GameScreen.canvasHeight - (creditsScroll >> 12);
				drawText(graphics, "credits", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 120;
				graphics.setColor(16777215);
				drawText(graphics, "game design", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				int colorOffset = 0;
				graphics.setColor(GameScreen.paleRainbowColors[((creditsScroll >> 12) + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "Sam Carter", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "code", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				graphics.setColor(GameScreen.paleRainbowColors[((creditsScroll >> 12) + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "Alex Martin", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "gfx", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				graphics.setColor(GameScreen.paleRainbowColors[((creditsScroll >> 12) + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "Sam Carter", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 60;
				graphics.setColor(16777215);
				drawText(graphics, "sfx", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				graphics.setColor(GameScreen.paleRainbowColors[((creditsScroll >> 12) + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "Robin Hale", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				graphics.setColor(GameScreen.paleRainbowColors[((creditsScroll >> 12) + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "taylor reed", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 120;
				// The offsets above add up to 540, so the credits end once H - (creditsScroll >> 12)
				// + 540 <= 26. For H=130 that is step 644 or later. Changing any spacing above
				// moves this end point.
				if (y <= 26) {
					GameScreen.creditsDone = true;
				}
				// The closing lines cycle at half the frameTick rate.
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick / 2 + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "thanks", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 12;
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick / 2 + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "for playing!", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += 24;
				graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick / 2 + colorOffset++) % GameScreen.paleRainbowColors.length]);
				drawText(graphics, "studio.example", GameScreen.canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				drawBorderLines(graphics, 0);
				break;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				int row = 5;
				// Every name is listed centred, 12 reference units apart starting at 5, with no
				// scrolling.
				for (int line = 0; line < GameScreen.textLines.length; ++line) {
					graphics.setColor(GameScreen.paleRainbowColors[(GameScreen.frameTick + line) % GameScreen.paleRainbowColors.length]);
					drawText(graphics, GameScreen.textLines[line], GameScreen.canvasWidth / 2, row * GameScreen.canvasHeight / 130, Graphics.TOP | Graphics.HCENTER);
					row += 12;
				}
				drawTicker(graphics);
				drawBorder(graphics);
				break;
			}
		}
		case 13: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			GameScreen.frameGraphics.setColor(16777215);
			drawHUDText(graphics, GameScreen.messages[9], GameScreen.canvasWidth >> 1, GameScreen.canvasHeight >> 2, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, GameScreen.messages[11], 1, GameScreen.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
			drawText(graphics, GameScreen.messages[10], GameScreen.canvasWidth - 1, GameScreen.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
		case 17: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			graphics.setColor(8224125);
			graphics.fillRect(1, 1, GameScreen.canvasWidth - 2, 30 * GameScreen.canvasHeight / 130);
			graphics.setColor(16777215);
			drawText(graphics, GameScreen.messages[19], 10 * GameScreen.canvasWidth / 120, 14 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			drawText(graphics, new StringBuffer().append("").append((GameScreen.levelToLoad < 10) ? new StringBuffer().append("0").append(GameScreen.levelToLoad).toString() : new StringBuffer().append("").append(GameScreen.levelToLoad).toString()).toString(), 10 * GameScreen.canvasWidth / 120, 27 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			graphics.setColor(16777215);
			// levelToLoad is 1-based.
			drawText(graphics, GameScreen.levelNames[GameScreen.levelToLoad - 1], GameScreen.canvasWidth / 2, 70 * GameScreen.canvasHeight / 130, 0x41);
			graphics.setColor(9671571);
			drawText(graphics, GameScreen.messages[40], 3 * GameScreen.canvasWidth / 120, GameScreen.canvasHeight + -14 * GameScreen.canvasHeight / 130, Graphics.BASELINE | Graphics.LEFT);
			// A negative loadProgress hides the bar. Otherwise the clip width scales with the
			// percentage, so W=240 at 50 gives 120 px. The clip height is at least one pixel even
			// on short screens.
			if (GameScreen.loadProgress >= 0) {
				final int barWidth = GameScreen.canvasWidth * GameScreen.loadProgress / 100;
				graphics.setClip(0, GameScreen.canvasHeight + -8 * GameScreen.canvasHeight / 130, barWidth, (1 * GameScreen.canvasHeight / 130 < 1) ? 1 : (1 * GameScreen.canvasHeight / 130));
				// This loop runs once and draws a single line of the bar.
				for (int j = 0; j < 1; ++j) {
					graphics.setColor(GameScreen.paleRainbowColors[GameScreen.frameTick % GameScreen.paleRainbowColors.length]);
					graphics.fillRect(0, GameScreen.canvasHeight + (-8 + j) * GameScreen.canvasHeight / 130, GameScreen.canvasWidth, 1);
				}
				// The clip is restored to the full screen so later drawing is not cut to the bar.
				graphics.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
				break;
			}
			break;
		}
		case 28: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
			GameScreen.frameGraphics.setColor(16777215);
			// Before hasStarted, messages[34] or [35] is shown depending on demoMode. After it,
			// messages[35] or [36] is shown depending on fullyLoaded. The soft key labels appear
			// only once fullyLoaded.
			if (hasStarted) {
				drawHUDText(graphics, GameScreen.messages[fullyLoaded ? 35 : 36], GameScreen.canvasWidth >> 1, GameScreen.canvasHeight >> 2, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawHUDText(graphics, GameScreen.messages[demoMode ? 35 : 34], GameScreen.canvasWidth >> 1, GameScreen.canvasHeight >> 2, Graphics.TOP | Graphics.HCENTER);
			}
			if (fullyLoaded) {
				drawText(graphics, GameScreen.messages[11], 1, GameScreen.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
				drawText(graphics, GameScreen.messages[10], GameScreen.canvasWidth - 1, GameScreen.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			break;
		}
		}
	}


// -----------------------------------------------------------------
//  Control methods
// -----------------------------------------------------------------

static void setMenu(
String[] menuElements, int[] elementsCursors) {
	// The cursor array is kept by reference, and the selection always restarts at the first item.
	menuLabels = menuElements;
	menuSelection = 0;
	menuItemIds = elementsCursors;
}

static void drawMenu(Graphics g, int listTop, int listHeight) {
	// how many items of needed to show
	int itemsOnScreen
	= (listHeight - canvasHeight * 6 / 130 - 1) / ((canvasHeight * 13) / 130);
	// This centres the selection, then clamps so the last page stays full. With 10 items, 7 rows
	// and menuSelection 8, first becomes 5, then clamps to 3, showing items 3 to 9.
	int first = Math.max(menuSelection - itemsOnScreen / 2, 0);
	if (first + itemsOnScreen >= menuLabels.length)
		first = Math.max(menuLabels.length - itemsOnScreen, 0);
	// show arrows if there is need in it
	if (itemsOnScreen < menuLabels.length) {
		g.setColor(0x404040);
		if (first > 0)
			drawArrow(g, (canvasWidth / 2)
			- (canvasHeight * 6 / 130 / 2),
			listTop - (canvasHeight * 6 / 130 / 2), 16, canvasWidth * 6 / 120,
			canvasHeight * 6 / 130);
		if (first + itemsOnScreen < menuLabels.length)
			drawArrow(g, (canvasWidth / 2)
			- (canvasHeight * 6 / 130 / 2),
			listTop + (13 * itemsOnScreen + 1) * canvasHeight
			/ 130, 32, canvasWidth * 6 / 120,
			canvasHeight * 6 / 130);
	}
	// draw items
	for (int i = first, visibleRow = 0, y = listTop, last = Math.min(menuLabels.length, first + itemsOnScreen); i < last; i++, visibleRow++) {
		// draw background if it is current item
		g.setColor(paleRainbowColors[frameTick % paleRainbowColors.length]);
		if (i == menuSelection)
			g.fillRect(0, y + ((visibleRow * 13) * canvasHeight) / 130,
			canvasWidth, (canvasHeight * 13) / 130);
		//draw item text
		g.setColor(i == menuSelection ? 0x646464 : 0xFFFFFF);
		drawText(g, menuLabels[i], (canvasWidth >> 1), y
		+ (visibleRow * 13 + 6) * canvasHeight / 130 + 3,
		Graphics.HCENTER | Graphics.BASELINE);
	}
}

static void drawScrollingText(Graphics g, int x, int y, int w, int h,
String[] text, int step, long time) {
	long lines = h / step; // how many visible lines
	long millisPerLine = 1000; // per line
	int startline = 0;
	long millisIntoLine = 0;
	// how much text lines don't fit? (may be negative)
	if (text.length - lines > 0) {
		// total shift time
		long period = millisPerLine * (text.length + lines);
		// current shift time
		long phase = time % period;
		// offset at text lines
		millisIntoLine = phase % millisPerLine;
		// first text line to show
		startline = (int) (phase / millisPerLine - lines);
	}
	g.setClip(x, y, w, h);
	// Two extra lines cover the partly visible rows at both edges. startline is negative while the
	// text is still entering, hence the bounds check.
	for (int i = startline; i < Math.min(text.length, startline + lines + 2); i++) {
		if (i >= 0 && i < text.length) {
			drawText(g, text[i], (canvasWidth >> 1), (int) (y + ((i - startline)
			* step) - ((millisIntoLine * step) / millisPerLine)),
			Graphics.TOP | Graphics.HCENTER);
		}
	}
	g.setClip(0, 0, canvasWidth, canvasHeight);
}

static int getFontLineHeight() {
	return cursor;
}

static boolean isDrawEntryOnScreen() {
	// This tests the sprite at drawCount for strict overlap with the view rectangle. A sprite only
	// touching the left or top edge counts as not visible.
	if (drawScreenX[drawCount] + drawWidth[drawCount] > viewLeft
	&& drawScreenX[drawCount] < viewRight
	&& drawScreenY[drawCount] + drawHeight[drawCount] > viewTop
	&& drawScreenY[drawCount] < viewBottom)
		return true;
	return false;
}

/// start following a path
static void startPath(int pathIndex, int goalIndex) {
	chaseTarget = goalIndex;
	// number of waypoints
	pathLength = teleportPaths[pathIndex].length / 3;
	// last cursor value of the path
	currentPath = teleportPaths[pathIndex];
	pathEnd = teleportPaths[pathIndex][(pathLength - 1) * 3];
	pathTeleportIndex = pathIndex;
	pathPointIndex = 0;
	pathClock = 1;
	followingPath = true;
	initActor(1, teleportPaths[pathIndex][0],
	teleportPaths[pathIndex][1],
	teleportPaths[pathIndex][2]);
	ghostGrowTicks = 4;
	ghostShrinkTicks = 0;
}
/// stop following the path
static void stopPath() {
	followingPath = false;
	ghostShrinkTicks = 3;
}
/// starts a bonus round
static void startBonus(byte type) {
	bonusType = type;
	bonusRoundActive = true;
	bonus = 0;
	bonusTimer = 0;
}
/// ends a bonus round and records the result
static void endBonus() {
	bonusRoundActive = false;
	// Each round adds to the total, so endBonus must be called once per startBonus.
	bonusTotal += bonus;
	if (bonus > bestBonus)
		bestBonus = bonus;
}

// set actor animation frame, clamped to the length of its animation set
static void setSpriteFrame(int actor, int i) {
	short set = actorAnimation[actor];
	// The frame is clamped to the set's frame count, e.g. count 6 and i 9 gives 5. A set with 0
	// frames would index -1.
	if (i <= 0)
		i = 0;
	else
		if (i >= animationFrameCounts[0][set])
			i = animationFrameCounts[0][set] - 1;
	int d = i - actorAnimationFrame[actor];
	actorDrawOffsetX[actor] = animationFrameOffsetX[0][set][i];
	actorDrawOffsetY[actor] = animationFrameOffsetY[0][set][i];
}

// update camera pos so actor is in center of screen
static void updateCamera() {
	short set = actorAnimation[0];
	short step = actorAnimationFrame[0];
	short seq = animationFrameImages[0][set][step];
	// The target is only refreshed while posZ[0] is not negative, so a falling actor leaves the
	// camera on its last target. This reads the last drawn sprite entry, so drawCount must be at
	// least 1, and actorShrinkFixed[0] must not be 0.
	if (posZ[0] >= 0) {
		cameraTargetX = drawScreenX[drawCount - 1] - canvasWidth / 2
		+ (spriteWidths[0][seq] << 12) / (2 * actorShrinkFixed[0]);
		cameraTargetY = drawScreenY[drawCount - 1] - canvasHeight / 2
		+ (spriteHeights[0][seq] << 12) / (2 * actorShrinkFixed[0])
		- 15;
	}
	// This moves a quarter of the gap, rounded away from zero, so the camera always reaches the
	// target exactly. A gap of 10 moves 3, a gap of 1 or -1 moves one step, and a gap of 0 gives
	// -3 / 4 = 0.
	if (cameraTargetY > cameraOffsetY)
		cameraOffsetY += (cameraTargetY - cameraOffsetY + 3) / 4;
	else
		cameraOffsetY += (cameraTargetY - cameraOffsetY - 3) / 4;
	if (cameraTargetX > cameraOffsetX)
		cameraOffsetX += (cameraTargetX - cameraOffsetX + 3) / 4;
	else
		cameraOffsetX += (cameraTargetX - cameraOffsetX - 3) / 4;
	viewLeft = cameraOffsetX;
	viewTop = cameraOffsetY;
	// The +1 pairs with the strict comparisons in isDrawEntryOnScreen, so the view edge itself counts
	// as inside.
	viewRight = cameraOffsetX + canvasWidth + 1;
	viewBottom = cameraOffsetY + canvasHeight + 1;
}

static void setCameraTarget(int x, int y, int z, boolean useInertia) {
	// This is an isometric projection: x - y sets the screen column in steps of 13, x + y the row
	// in steps of 8, and each z unit raises it by 16. For example, x 3, y 1 with zero offsets
	// gives column 26.
	cameraTargetX = (x - y + originTileColumn) * 13 - canvasWidth / 2 + 13;
	cameraTargetY = (x + y + originTileRow) * 8 - canvasHeight / 2 - z * 16;
	if (useInertia) {
		// Unlike updateCamera there is no minimum step here, so inertia stops moving once the gap
		// is 3 pixels or less.
		cameraOffsetX += (-cameraOffsetX + cameraTargetX) / 4;
		cameraOffsetY += (-cameraOffsetY + cameraTargetY) / 4;
	} else {
		cameraOffsetX = cameraTargetX;
		cameraOffsetY = cameraTargetY;
	}
	viewLeft = cameraOffsetX;
	viewTop = cameraOffsetY;
	viewRight = cameraOffsetX + canvasWidth + 1;
	viewBottom = cameraOffsetY + canvasHeight + 1;
}

static boolean isOnBlock(int actor, int moveDeltaZ) {
	actorContactBlock[actor] = -1;
	// Blocks have a 30-unit square footprint. platformDeltaZ is a signed height: a positive value
	// spans platformZ - health up to platformZ, a negative one spans platformZ up to platformZ - health. A
	// block of height 0 only matches when standing exactly on its level. The first matching block
	// wins, and actorContactBlock stays -1 when none matches.
	for (int i = 0; i < platformCount; i++) {
		// if intersects by X coord
		if ((posX[actor] < (platformX[i] + TILE_PIXELS))
		&& ((posX[actor] + actorSize[actor])
		> platformX[i])
		// if intersects by Y coord
		&& (posY[actor] < (platformY[i] + TILE_PIXELS))
		&& ((posY[actor] + actorSize[actor])
		> (platformY[i]))
		// if actor stands on the level of a flat block
		&& ((((posZ[actor] == platformZ[i]) && (moveDeltaZ == 0))
		&& (platformDeltaZ[i] == 0))
		// if actor falls down
		|| ((moveDeltaZ < 0) && ((posZ[actor] <= platformZ[i])
		&& ((posZ[actor] - moveDeltaZ) >= platformZ[i] - platformDeltaZ[i])))
		// if actor stands within a block of positive height
		|| ((moveDeltaZ == 0) && (platformDeltaZ[i] > 0) && (posZ[actor] <= platformZ[i])
		&& ((posZ[actor] >= platformZ[i] - platformDeltaZ[i])))
		// if actor stands within a block of negative height
		|| ((moveDeltaZ == 0) && (platformDeltaZ[i] < 0)
		&& (posZ[actor] <= platformZ[i] - platformDeltaZ[i]) && (posZ[actor] >= platformZ[i])))
		) {
			actorContactBlock[actor] = i;
			return true;
		}
	}
	return false;
}

static int findItemAt(int actor, int moveDeltaZ) {
	for (int i = 0; i < fallingItemOffMapCount; i++) {
		// if actor on same cell
		if ((fallingItemX[fallingItemOffMapIndex[i]] / TILE_PIXELS == actorCol[actor])
		&& (fallingItemY[fallingItemOffMapIndex[i]] / TILE_PIXELS == actorRow[actor])
		&& (fallingItemZ[fallingItemOffMapIndex[i]] > (-(TILE_PIXELS * 20)))
		&& ((posZ[actor] == fallingItemZ[fallingItemOffMapIndex[i]] && moveDeltaZ == 0)
		// if actor falls to object
		|| ((moveDeltaZ < 0)
		&& ((posZ[actor] <= fallingItemZ[fallingItemOffMapIndex[i]])
		&& ((posZ[actor] - moveDeltaZ) > fallingItemZ[fallingItemOffMapIndex[i]]))))
		) {
			if (fallingItemState[fallingItemOffMapIndex[i]] != 1)
				fallingItemState[fallingItemOffMapIndex[i]] = 1;
			return i;
		}
	}
	return -1;
}

static void rotateSpriteVertices(int actor, int boxIndex) {
	int rotationAxis = 0, basePointX = 0, basePointY = 0, basePointZ = 0, rotationAngle = 0;
	short set = actorAnimation[actor];
	short step = actorAnimationFrame[actor];
	short cycle = animationFrameCounts[0][set];
	// rotate everything around one of box segments
	if (actorState[actor] == 1) {
		if (velX[actor] < 0) {
			rotationAxis = 0;
			basePointX = actorBoxCorners[actor][boxIndex][0];
			basePointZ = actorBoxCorners[actor][boxIndex][2];
			// The angle grows with the frame step up to just under 90 degrees, e.g. cycle 6, step
			// 3 gives 45. Step 0 gives a == 0 and leaves the box unrotated.
			rotationAngle = (90 * step) / cycle;
		} else
			if (velX[actor] > 0) {
				rotationAxis = 0;
				basePointX = actorBoxCorners[actor][boxIndex][3];
				basePointZ = actorBoxCorners[actor][boxIndex][5];
				rotationAngle = (-90 * step) / cycle;
			} else
				if (velY[actor] < 0) {
					rotationAxis = 1;
					basePointY = actorBoxCorners[actor][boxIndex][1];
					basePointZ = actorBoxCorners[actor][boxIndex][2];
					rotationAngle = (90 * step) / cycle;
				} else
					if (velY[actor] > 0) {
						rotationAxis = 1;
						basePointY = actorBoxCorners[actor][boxIndex][7];
						basePointZ = actorBoxCorners[actor][boxIndex][8];
						rotationAngle = (-90 * step) / cycle;
					}
	} else
		if (actorState[actor] == 2) {
			if ((motionAxis[actor] == 2) && (motionSign[actor] == -1)) {
				rotationAxis = 0;
				basePointX = actorBoxCorners[actor][boxIndex][4 * 3];
				basePointZ = actorBoxCorners[actor][boxIndex][4 * 3 + 2];
				rotationAngle = (90 * step) / cycle;
			} else
				if ((motionAxis[actor] == 2)
				&& (motionSign[actor] == 1)) {
					rotationAxis = 0;
					basePointX = actorBoxCorners[actor][boxIndex][5 * 3];
					basePointZ = actorBoxCorners[actor][boxIndex][5 * 3 + 2];
					rotationAngle = (-90 * step) / cycle;
				} else
					if ((motionAxis[actor] == 1)
					&& (motionSign[actor] == 1)) {
						rotationAxis = 1;
						basePointY = actorBoxCorners[actor][boxIndex][4 * 3 + 1];
						basePointZ = actorBoxCorners[actor][boxIndex][4 * 3 + 2];
						rotationAngle = (90 * step) / cycle;
					} else
						if ((motionAxis[actor] == 1)
						&& (motionSign[actor] == -1)) {
							rotationAxis = 1;
							basePointY = actorBoxCorners[actor][boxIndex][6 * 3 + 1];
							basePointZ = actorBoxCorners[actor][boxIndex][6 * 3 + 2];
							rotationAngle = (-90 * step) / cycle;
						}
		}
	if (rotationAngle != 0) {
		for (int i = 0; i < 8; i++) {
			int x0 = actorBoxCorners[actor][boxIndex][i * 3];
			int y0 = actorBoxCorners[actor][boxIndex][i * 3 + 1];
			int z0 = actorBoxCorners[actor][boxIndex][i * 3 + 2];
			int x, y;
			int z;
			if (rotationAxis == 0) {
				// This rotates in the x-z plane (or y-z below) about the pivot, and the >> 8
				// assumes CGame.sin and CGame.cos return values scaled by 256. The result is
				// written back into the same box, so it must run right after buildSpriteBox
				// refills it, never twice on one box.
				x = (x0 - basePointX) * CGame.cos(rotationAngle) - (z0 - basePointZ) * CGame.sin(rotationAngle);
				z = (x0 - basePointX) * CGame.sin(rotationAngle) + (z0 - basePointZ) * CGame.cos(rotationAngle);
				actorBoxCorners[actor][boxIndex][i * 3] = basePointX + (x >> 8);
				actorBoxCorners[actor][boxIndex][i * 3+ 2] = basePointZ + (z >> 8);
			} else {
				y = (y0 - basePointY) * CGame.cos(rotationAngle) - (z0 - basePointZ) * CGame.sin(rotationAngle);
				z = (y0 - basePointY) * CGame.sin(rotationAngle) + (z0 - basePointZ) * CGame.cos(rotationAngle);
				actorBoxCorners[actor][boxIndex][i * 3 + 1] = basePointY + (y >> 8);
				actorBoxCorners[actor][boxIndex][i * 3 + 2] = basePointZ + (z >> 8);
			}
		}
	}
}

static void buildSpriteBox(int actor, int boxIndex) {

	int c = 0;
	// Corners are inclusive, at size - 1. For example, posX 30 with size 30 spans x 30 to 59.
	// Vertices 0-3 form the bottom face at posZ and 4-7 the top face, both in the same winding.
	actorBoxCorners[actor][boxIndex][c] = posX[actor];
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor];
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor];
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor];
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor];
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor];
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor];
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor];
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor];
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor];
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor]
	+ actorSize[actor] - 1;
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor];
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor]
	+ actorSize[actor] - 1;
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor]
	+ actorSize[actor] - 1;
	c += 3;
	actorBoxCorners[actor][boxIndex][c] = posX[actor];
	actorBoxCorners[actor][boxIndex][c + 1] = posY[actor]
	+ actorSize[actor] - 1;
	actorBoxCorners[actor][boxIndex][c + 2] = posZ[actor]
	+ actorSize[actor] - 1;

	// if any, then rotate the box
	rotateSpriteVertices(actor, boxIndex);
}

static boolean canMoveTo(int mapLayer, int positionX, int positionY, int extent) {
	// This returns true unless one of the four probes (positionX, positionY) and (positionX + extent, positionY + extent)
	// lands on a non-zero tile of mapLayer. For example, extent 29 and positionX 31 probe cells 1 and 2.
	// Layer 0, a layer above layerCount, or an off-map probe never blocks. Division truncates
	// toward zero, so coordinates from -29 to -1 probe cell 0.
	return(!((mapLayer > 0) && (mapLayer <= layerCount)
	&& ((positionX + extent) / TILE_PIXELS < mapWidth) && ((positionX + extent) / TILE_PIXELS >= 0)
	&& ((positionY + extent) / TILE_PIXELS < mapHeight) && ((positionY + extent) / TILE_PIXELS >= 0)
	&& (((positionX + extent) / TILE_PIXELS + ((positionY + extent) / TILE_PIXELS) * mapWidth) >= 0)
	&& (((positionX + extent) / TILE_PIXELS + ((positionY + extent) / TILE_PIXELS) * mapWidth) < (mapWidth * mapHeight))
	&& (mapTiles[mapLayer][(positionX + extent) / TILE_PIXELS
	+ ((positionY + extent) / TILE_PIXELS) * mapWidth] != 0))
	&& !((mapLayer > 0) && (mapLayer <= layerCount)
	&& ((positionX + extent) / TILE_PIXELS < mapWidth) && ((positionX + extent) / TILE_PIXELS >= 0)
	&& ((positionY / TILE_PIXELS) < mapHeight) && ((positionY / TILE_PIXELS) >= 0) && ((((positionX + extent)
	/ TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth) >= 0)
	&& ((((positionX + extent) / TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth) < (mapWidth * mapHeight))
	&& (mapTiles[mapLayer][((positionX + extent) / TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth] != 0))
	&& !((mapLayer > 0) && (mapLayer <= layerCount)
	&& ((positionX / TILE_PIXELS) < mapWidth) && ((positionX / TILE_PIXELS) >= 0)
	&& ((positionY + extent) / TILE_PIXELS < mapHeight) && ((positionY + extent) / TILE_PIXELS >= 0)
	&& (((positionX / TILE_PIXELS) + ((positionY + extent) / TILE_PIXELS) * mapWidth) >= 0)
	&& (((positionX / TILE_PIXELS) + ((positionY + extent) / TILE_PIXELS) * mapWidth)
	< (mapWidth * mapHeight))
	&& (mapTiles[mapLayer][(positionX / TILE_PIXELS)
	+ ((positionY + extent) / TILE_PIXELS) * mapWidth] != 0))
	&& !((mapLayer > 0) && (mapLayer <= layerCount)
	&& (positionX / TILE_PIXELS < mapWidth) && (positionX / TILE_PIXELS >= 0)
	&& (positionY / TILE_PIXELS < mapHeight) && (positionY / TILE_PIXELS >= 0)
	&& ((positionX / TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth >= 0)
	&& ((positionX / TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth < (mapWidth * mapHeight))
	&& (mapTiles[mapLayer][(positionX / TILE_PIXELS) + (positionY / TILE_PIXELS) * mapWidth] != 0)));
}

static void probeNearbyBlocks(int actor, int positionX, int positionY, int positionZ, int moveDeltaX,
int moveDeltaY, int moveDeltaZ) {
	// Apart from actorAheadClear and actorBehindClear, these flags are only ever set here, never cleared.
	// That relies on prepareSpriteCells having reset them for this move.
	for (int i = 0; i < platformCount; i++) {
		int dx = (platformX[i] - posX[actor]) / TILE_PIXELS;
		int dy = (platformY[i] - posY[actor]) / TILE_PIXELS;
		int dz = (platformZ[i] - posZ[actor]) / TILE_PIXELS;
		// This only considers blocks within a squared cell distance under 6: (2,1,0) gives 5 and
		// is checked, (2,1,1) gives 6 and is skipped.
		if ((dx * dx + dy * dy + dz * dz) < 6) {
			if ((actorAheadClear[actor])
			// if intersects by Z coord
			&& (((posZ[actor] + moveDeltaZ) >= (platformZ[i] - TILE_PIXELS)
			&& ((posZ[actor] + moveDeltaZ) < (platformZ[i])))
			|| ((posZ[actor] + moveDeltaZ
			+ actorSize[actor])
			> (platformZ[i] - TILE_PIXELS)
			&& ((posZ[actor] + moveDeltaZ
			+ actorSize[actor])
			< (platformZ[i]))))
			// if intersects by Y coord
			&& ((positionY + moveDeltaY + actorSize[actor])
			> (platformY[i]) && ((positionY + moveDeltaY)
			< (platformY[i] + TILE_PIXELS)))
			// if intersects by X coord
			&& ((positionX + moveDeltaX + actorSize[actor])
			> (platformX[i]) && ((positionX + moveDeltaX)
			< (platformX[i] + TILE_PIXELS)))) {
				actorAheadClear[actor] = false;
				// the actor is on the block's level
				// and its face touches the block
				if ((posZ[actor] >= (platformZ[i] - TILE_PIXELS))
				&& ((posZ[actor] + actorSize[actor]) <= (platformZ[i]) && ((((moveDeltaX > 0)
				&& (positionX + actorSize[actor] == platformX[i]))
				|| ((moveDeltaX < 0) && (positionX == platformX[i] + TILE_PIXELS))
				|| ((moveDeltaY > 0)
				&& (positionY + actorSize[actor]
				== platformY[i]))
				|| ((moveDeltaY < 0) && (positionY == platformY[i] + TILE_PIXELS))))
				)) {
					actorFlushAgainstObstacle[actor] = true;
					actorFlushAgainstPlatform[actor] = true;
					actorPlatformAhead[actor] = true;
				}
			}
			// if the block takes the cell behind the actor
			if (actorBehindClear[actor] && ((moveDeltaX != 0) || (moveDeltaY != 0))
			&& (posZ[actor] >= (platformZ[i] - TILE_PIXELS))
			&& (posZ[actor] + actorSize[actor]
			<= (platformZ[i]))
			&& (((positionY - moveDeltaY + actorSize[actor])
			> platformY[i]) && ((positionY - moveDeltaY)
			< (platformY[i] + TILE_PIXELS)))
			&& (((positionX - moveDeltaX + actorSize[actor])
			> (platformX[i]))
			&& ((positionX - moveDeltaX)
			< (platformX[i] + TILE_PIXELS))))
			actorBehindClear[actor] = false;
			// if the block sits right above the actor
			if ((!actorAboveBlocked[actor]) && ((posZ[actor]
			+ actorSize[actor]) == (platformZ[i] - TILE_PIXELS)) && ((posY[actor]
			+ actorSize[actor]) > platformY[i]) && ((posY[actor])
			< (platformY[i] + TILE_PIXELS)) && ((posX[actor]
			+ actorSize[actor]) > platformX[i]) && ((posX[actor])
			< (platformX[i] + TILE_PIXELS))) {
				actorAboveBlocked[actor] = true;
			}
			// if the block sits right above the cell ahead
			if ((!actorAheadAboveBlocked[actor]) && (((posZ[actor])
			+ actorSize[actor]) == (platformZ[i] - TILE_PIXELS)) && ((positionY + moveDeltaY)
			+ actorSize[actor] > platformY[i]) && ((positionY + moveDeltaY) < (platformY[i] + TILE_PIXELS))
			// and if actor is facing into wall
			&& (((positionX + moveDeltaX)
			+ actorSize[actor] > (platformX[i]))
			&& ((positionX + moveDeltaX) < (platformX[i] + TILE_PIXELS)))) {
				actorAheadAboveBlocked[actor] = true;
				// and the actor's face touches the block
				if (((moveDeltaX > 0)
				&& (positionX + actorSize[actor] == platformX[i] + 0)
				|| ((moveDeltaX < 0) && (positionX == platformX[i] + TILE_PIXELS))
				|| ((moveDeltaY > 0)
				&& (positionY + actorSize[actor]
				== platformY[i] + 0))
				|| ((moveDeltaY < 0) && (positionY == platformY[i] + TILE_PIXELS)))) {
					actorFlushAgainstObstacle[actor] = true;
					actorFlushAgainstPlatform[actor] = true;
				}
			}
			// if the actor stands on the block
			if ((!actorSupported[actor]) && ((posY[actor]
			+ actorSize[actor]) > platformY[i])
			&& ((posY[actor]) < (platformY[i] + TILE_PIXELS))
			&& ((posX[actor]
			+ actorSize[actor]) > (platformX[i]))
			&& ((posX[actor]) < (platformX[i] + TILE_PIXELS))
			&& (platformZ[i] == posZ[actor]))
			actorSupported[actor] = true;
		}
	}
}

static void prepareSpriteCells(int actor, int positionX, int positionY, int positionZ, int moveDeltaX,
int moveDeltaY, int moveDeltaZ) {
	probeCellX = positionX / TILE_PIXELS;
	probeCellY = positionY / TILE_PIXELS;
	// for height we increment at cell if it partially occupied
	probeBaseLayer = positionZ;
	// The height is rounded up to whole cells: h 45 becomes 60, then 2 cells. An exact multiple
	// like 60 stays at 2.
	if ((probeBaseLayer % TILE_PIXELS) != 0)
		probeBaseLayer += TILE_PIXELS - (probeBaseLayer % TILE_PIXELS);
	probeBaseLayer /= TILE_PIXELS;
	// These remainders divide by actorSize, so an actor's size must not be 0.
	probeRemainderX = positionX % actorSize[actor];
	probeRemainderY = positionY % actorSize[actor];
	probeRemainderZ = positionZ % actorSize[actor];
	probeBehindCellX = (positionX - moveDeltaX) / TILE_PIXELS;
	probeBehindCellY = (positionY - moveDeltaY) / TILE_PIXELS;
	probeBehindCellZ = (positionZ - moveDeltaZ) / TILE_PIXELS;

	probeAheadCellX = (positionX + moveDeltaX) / TILE_PIXELS;
	probeAheadCellY = (positionY + moveDeltaY) / TILE_PIXELS;
	probeAheadCellZ = (positionZ + moveDeltaZ) / TILE_PIXELS;

	// for height we increment at cell if it partially occupied
	probeTopLayer = positionZ + actorSize[actor];
	if ((probeTopLayer % TILE_PIXELS) != 0)
		probeTopLayer += TILE_PIXELS - (probeTopLayer % TILE_PIXELS);
	probeTopLayer /= TILE_PIXELS;

	// for height we increment at cell if it partially occupied
	probeAboveLayer = positionZ + 2 * actorSize[actor];
	if ((probeAboveLayer % TILE_PIXELS) != 0)
		probeAboveLayer += TILE_PIXELS - (probeAboveLayer % TILE_PIXELS);
	probeAboveLayer /= TILE_PIXELS;

	// Every contact flag is reset here. probeNearbyBlocks and checkMapBounds only set
	// them, so this must run first on each move.
	actorAboveBlocked[actor] = false;
	actorAheadAboveBlocked[actor] = false;
	actorBehindAboveBlocked[actor] = false;
	actorAheadClear[actor] = false;
	actorFlushAgainstObstacle[actor] = false;
	actorFlushAgainstPlatform[actor] = false;
	actorSnappedToPlatform[actor] = false;
	actorBehindClear[actor] = false;
	actorSupported[actor] = false;

	actorAheadOffMap[actor] = false;
	actorBehindOffMap[actor] = false;

	// The linear cell index is x + y * mapWidth, the same layout canMoveTo reads from mapTiles.
	probeAheadCell = probeAheadCellX + probeAheadCellY * mapWidth;
	probeBehindCell = probeBehindCellX + probeBehindCellY * mapWidth;
	probeCell = probeCellX + probeCellY * mapWidth;

}

static void checkMapBounds(int actor, int positionX, int positionY, int positionZ, int moveDeltaX,
int moveDeltaY, int moveDeltaZ) {
	// check map bounds for the forward X,Y coordinates
	if ((probeAheadCellX >= mapWidth) || (probeAheadCellY >= mapHeight)
	|| (probeAheadCellX < 0) || (probeAheadCellY < 0)
	) {
		actorAheadOffMap[actor] = true;
	}

	// check map bounds for the backward X,Y coordinates
	if ((probeBehindCellX >= mapWidth) || (probeBehindCellY >= mapHeight)
	|| (probeBehindCellX < 0) || (probeBehindCellY < 0)
	) {
		actorBehindOffMap[actor] = true;

	}
}


  /**
   * Runs the probes, sets per-actor flags, then moves against walls. Only actorAheadClear is ever
   * cleared here; the other flags are only set true, so callers must reset them.
   */
  final static void probeSurroundings(int actor, int positionX, int positionY, int positionZ, int moveDeltaX, int moveDeltaY, int moveDeltaZ)
  {
    prepareSpriteCells(actor, positionX, positionY, positionZ, moveDeltaX, moveDeltaY, moveDeltaZ);
    checkMapBounds(actor, positionX, positionY, positionZ, moveDeltaX, moveDeltaY, moveDeltaZ);
    // A layer index above layerCount is off the map, so the cell ahead counts as clear without a map lookup.
    if ( (probeTopLayer > layerCount && probeBaseLayer > layerCount)
    	||
    actorAheadOffMap[actor])
    {
        actorAheadClear[actor] = true;
    }
    else
    {
        actorAheadClear[actor] = canMoveTo(probeTopLayer, positionX + moveDeltaX, positionY + moveDeltaY, actorSize[actor] - 1);
        // Between two levels the cell below must be free as well
        if (posZ[actor] % actorSize[actor] != 0 && probeBaseLayer <= layerCount)
        {
          if (!canMoveTo(probeBaseLayer, positionX + moveDeltaX, positionY + moveDeltaY, actorSize[actor] - 1))
          {
            actorAheadClear[actor] = false;
          }
        }
    }
    // Lookups outside the layer range 1..layerCount or outside the cell grid read as 0, so an
    // out-of-map cell counts as empty and marks the actor pushed.
    if (probeRemainderX != 0 ||
        probeRemainderY != 0 ||
        probeTopLayer > layerCount ||
        actorBehindOffMap[actor] ||
        (probeTopLayer > 0 &&
         probeTopLayer <= layerCount &&
         probeBehindCell >= 0 &&
         probeBehindCell < (mapWidth * mapHeight) ?
         mapTiles[probeTopLayer][probeBehindCell] : 0) == 0)
    {
        actorBehindClear[actor] = true;
    }
    if (probeRemainderX == 0 &&
        probeRemainderY == 0 &&
        probeAboveLayer <= layerCount &&
        !actorAheadOffMap[actor] &&
        !canMoveTo(probeAboveLayer, positionX + moveDeltaX, positionY + moveDeltaY, actorSize[actor] - 1))
    {
      	actorAheadAboveBlocked[actor] = true;
    }
    // Flush against the tile only when posX, posY and posZ all sit exactly on the sprite-size grid.
    if ( (actorAheadClear[actor] == false || actorAheadAboveBlocked[actor] == true) &&
        posZ[actor] % actorSize[actor] == 0 &&
        posX[actor] % actorSize[actor] == 0 &&
        posY[actor] % actorSize[actor] == 0)
    {
        actorFlushAgainstObstacle[actor] = true;
    }
    if (!canMoveTo(probeAboveLayer, positionX - moveDeltaX, positionY - moveDeltaY, actorSize[actor] - 1))
    {
        actorBehindAboveBlocked[actor] = true;
    }
    if (!canMoveTo(probeAboveLayer, positionX, positionY, actorSize[actor] - 1))
    {
        actorAboveBlocked[actor] = true;
    }
    if (!canMoveTo(probeBaseLayer, posX[actor], posY[actor], actorSize[actor] - 1))
    {
        actorSupported[actor] = true;
    }

    // Runs last so it sees every flag set above.
    probeNearbyBlocks(actor, positionX, positionY, positionZ, moveDeltaX, moveDeltaY, moveDeltaZ);
  }

  /**
   * Only acts in state 0. inputAxis 1 moves on the Y axis (negated), 2 on the X axis, by one
   * sprite size times inputSign.
   */
  static final void startRequestedMove(int actor)
  {
    if (actorState[actor] != 0)
    {
      return;
    }
    if (inputAxis[actor] == 1)
    {
      tryStartMove(actor, 0, -actorSize[actor] * inputSign[actor], 0, 1, inputSign[actor], 0);
    }
    else if (inputAxis[actor] == 2)
    {
      tryStartMove(actor, actorSize[actor] * inputSign[actor], 0, 0, 2, inputSign[actor], 0);
    }
  }

  /**
   * Early frames lower rollVelocity by gravity and later ones raise it. With a frame count of
   * 10, steps 0..3 subtract and steps from 4 add. The second branch is skipped for frame set 0,
   * and a negative step changes nothing.
   */
  static final void applyRollGravity(int actor)
  {
    short step = actorAnimationFrame[actor];
    short frameSet  = actorAnimation[actor];
    if (step >= 0
        && step < animationFrameCounts[0][frameSet] / 2 - 1)
    {
      rollVelocity[actor] -= rollGravity;
    }
    else if (frameSet != 0
             && step >= animationFrameCounts[0][frameSet] / 2 - 1)
    {
      rollVelocity[actor] += rollGravity;
    }
  }

  static final void applyClimbGravity(int actor)
  {
    int gravityStep  = rollGravity;
    int blocked = 0;

    // An actor climbing a platform first tests one sprite ahead on layer actorLayer+2. With
    // actorPlatformAhead set it always counts as blocked.
    if (actorClimbingPlatform[actor])
    {
      // Look one sprite ahead in the moving direction
      int checkX = posX[actor];
      int checkY = posY[actor];
      // Direction 1 with sign 1 is up (Y decreases), so Y moves by minus one sprite size.
      if (motionAxis[actor] == 1 && motionSign[actor] == 1)
      {
        checkY = posY[actor] - actorSize[actor];
      }
      else if (motionAxis[actor] == 1 && motionSign[actor] == -1)
      {
        checkY = posY[actor] + actorSize[actor];
      }
      else if (motionAxis[actor] == 2 && motionSign[actor] == 1)
      {
        checkX = posX[actor] + actorSize[actor];
      }
      else if (motionAxis[actor] == 2 && motionSign[actor] == -1)
      {
        checkX = posX[actor] - actorSize[actor];
      }

      if (actorPlatformAhead[actor] || ( (actorLayer[actor] + 2 > 0 &&
                         actorLayer[actor] + 2 <=
                         layerCount &&
                         checkX / TILE_PIXELS + checkY / TILE_PIXELS * mapWidth >= 0 &&
                         checkX / TILE_PIXELS + checkY / TILE_PIXELS * mapWidth <
                         (mapWidth * mapHeight) ?
                         mapTiles[actorLayer[actor] + 2][checkX / TILE_PIXELS +
                         checkY / TILE_PIXELS * mapWidth] : 0)
                       > 0))
      {
        blocked = 1;
      }
    }

    // With actorSnappedAtClimbStart the actor counts as blocked. Otherwise the next cell is only tested when the sprite is
    // aligned to the sprite grid. It is tested on layers actorLayer+1 and actorLayer+2.
    if (actorClimbingPlatform[actor] == false || (actorClimbingPlatform[actor] && blocked == 0))
    {
      if (actorSnappedAtClimbStart[actor])
      {
        blocked = 1;
      }
      else
      {
        if (posX[actor] % actorSize[actor] == 0 && posY[actor] % actorSize[actor] == 0)
        {
          if (motionAxis[actor] == 1 && motionSign[actor] == 1) //Up
          {
            if ( ( (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount &&
                    actorCol[actor] + (actorRow[actor] - 1) * mapWidth >= 0 &&
                    actorCol[actor] + (actorRow[actor] - 1) * mapWidth <
                    (mapWidth * mapHeight) ?
                    mapTiles[actorLayer[actor] + 1][actorCol[actor] +
                    (actorRow[actor] - 1) * mapWidth] : 0) != 0 ||
                   ( (actorLayer[actor] + 2 > 0 && actorLayer[actor] + 2 <= layerCount &&
                      actorCol[actor] + (actorRow[actor] - 1) * mapWidth >=
                      0 &&
                      actorCol[actor] + (actorRow[actor] - 1) * mapWidth <
                      (mapWidth * mapHeight) ?
                      mapTiles[actorLayer[actor] + 2][actorCol[actor] +
                      (actorRow[actor] - 1) * mapWidth] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (motionAxis[actor] == 1 && motionSign[actor] == -1) //Down
          {
            if ( ( (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount &&
                    actorCol[actor] + (actorRow[actor] + 1) * mapWidth >= 0 &&
                    actorCol[actor] + (actorRow[actor] + 1) * mapWidth <
                    (mapWidth * mapHeight) ?
                    mapTiles[actorLayer[actor] + 1][actorCol[actor] +
                    (actorRow[actor] + 1) * mapWidth] : 0) != 0 ||
                   ( (actorLayer[actor] + 2 > 0 && actorLayer[actor] + 2 <= layerCount &&
                      actorCol[actor] + (actorRow[actor] + 1) * mapWidth >=
                      0 &&
                      actorCol[actor] + (actorRow[actor] + 1) * mapWidth <
                      (mapWidth * mapHeight) ?
                      mapTiles[actorLayer[actor] + 2][actorCol[actor] +
                      (actorRow[actor] + 1) * mapWidth] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (motionAxis[actor] == 2 && motionSign[actor] == 1) //Right
          {
            if ( ( (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount &&
                    actorCol[actor] + 1 + actorRow[actor] * mapWidth >= 0 &&
                    actorCol[actor] + 1 + actorRow[actor] * mapWidth <
                    (mapWidth * mapHeight) ?
                    mapTiles[actorLayer[actor] + 1][actorCol[actor] + 1 +
                    actorRow[actor] * mapWidth] : 0) != 0 ||
                   ( (actorLayer[actor] + 2 > 0 && actorLayer[actor] + 2 <= layerCount &&
                      actorCol[actor] + 1 + actorRow[actor] * mapWidth >= 0 &&
                      actorCol[actor] + 1 + actorRow[actor] * mapWidth <
                      (mapWidth * mapHeight) ?
                      mapTiles[actorLayer[actor] + 2][actorCol[actor] + 1 +
                      actorRow[actor] * mapWidth] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (motionAxis[actor] == 2 && motionSign[actor] == -1) //Left
          {
            if ( ( (actorLayer[actor] + 1 > 0 && actorLayer[actor] + 1 <= layerCount &&
                    actorCol[actor] - 1 + actorRow[actor] * mapWidth >= 0 &&
                    actorCol[actor] - 1 + actorRow[actor] * mapWidth <
                    (mapWidth * mapHeight) ?
                    mapTiles[actorLayer[actor] + 1][actorCol[actor] - 1 +
                    actorRow[actor] * mapWidth] : 0) != 0 ||
                   ( (actorLayer[actor] + 2 > 0 && actorLayer[actor] + 2 <= layerCount &&
                      actorCol[actor] - 1 + actorRow[actor] * mapWidth >= 0 &&
                      actorCol[actor] - 1 + actorRow[actor] * mapWidth <
                      (mapWidth * mapHeight) ?
                      mapTiles[actorLayer[actor] + 2][actorCol[actor] - 1 +
                      actorRow[actor] * mapWidth] : 0) != 0)))
            {
              blocked = 1;
            }
          }
        }
      }
    }

    // Nothing ahead: brake harder the further the animation has advanced
    if (blocked == 0)
    {
      short frameSet  = actorAnimation[actor];
      short step = actorAnimationFrame[actor];
      short frameLimit  = animationFrameCounts[0][frameSet];
      // With a frame limit of 12: steps 7 and up brake at 10x gravity, steps 5..6 at 5x, and the
      // rest at 3x.
      if (step > frameLimit / 2)
      {
        gravityStep *= 10;
      }
      else if (step > frameLimit / 3)
      {
        gravityStep *= 5;
      }
      else
      {
        gravityStep *= 3;
      }
    }

    // Braking is skipped only when actorAnimationFrame is negative and inputAxis is nonzero.
    if (actorAnimationFrame[actor] >= 0 || inputAxis[actor] == 0)
    {
      rollVelocity[actor] -= gravityStep;
    }
  }

  static final void landActor(int actor)
  {
    handleTileEvent(actor);
    setActorState(actor, 0);
    // Impact strength grows with the fall height, capped at 120
    int fallHeight = fallStartHeight[actor] - posZ[actor];
    if (fallHeight > 120)
    {
      fallHeight = 120;
    }
    // Runs from 20 at no drop to 40 at a 120 drop. A 60 drop gives 20 + 1200/120 = 30. Actor 1
    // never plays it, and direction 3 plays at half strength.
    int intensity = 20 + 20 * fallHeight / 120;
    if ( (intensity > 0) && (actor != 1))
    {
      CGame.playImpact(intensity / (actorShrinkFactor[actor] == 3 ? 2 : 1));
    }
  }

  // True if any corner of the sprite lies on a filled cell of the given layer
  static final boolean isBlockedAt(int actor, int layer)
  {
    // Checks the four corners: top-left, bottom-right, top-right, bottom-left. The far edge is
    // posX + size - 1, so a sprite exactly one cell wide stays in one cell. Corners outside the
    // map are skipped, not treated as blocked.
    if (posX[actor] >= 0 && posX[actor] < mapWidth * TILE_PIXELS && posY[actor] >= 0 && posY[actor] < mapHeight * TILE_PIXELS
        && (layer > 0 && layer <= layerCount
            && posX[actor] / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth >= 0
            && posX[actor] / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth < mapWidth * mapHeight
            ? mapTiles[layer][posX[actor] / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] + actorSize[actor] - 1 >= 0 && posX[actor] + actorSize[actor] - 1 < mapWidth * TILE_PIXELS
        && posY[actor] + actorSize[actor] - 1 >= 0 && posY[actor] + actorSize[actor] - 1 < mapHeight * TILE_PIXELS
        && (layer > 0 && layer <= layerCount
            && (posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth >= 0
            && (posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth < mapWidth * mapHeight
            ? mapTiles[layer][(posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] + actorSize[actor] - 1 >= 0 && posX[actor] + actorSize[actor] - 1 < mapWidth * TILE_PIXELS
        && posY[actor] >= 0 && posY[actor] < mapHeight * TILE_PIXELS
        && (layer > 0 && layer <= layerCount
            && (posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth >= 0
            && (posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth < mapWidth * mapHeight
            ? mapTiles[layer][(posX[actor] + actorSize[actor] - 1) / TILE_PIXELS + posY[actor] / TILE_PIXELS * mapWidth] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] >= 0 && posX[actor] < mapWidth * TILE_PIXELS
        && posY[actor] + actorSize[actor] - 1 >= 0 && posY[actor] + actorSize[actor] - 1 < mapHeight * TILE_PIXELS
        && (layer > 0 && layer <= layerCount
            && posX[actor] / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth >= 0
            && posX[actor] / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth < mapWidth * mapHeight
            ? mapTiles[layer][posX[actor] / TILE_PIXELS + (posY[actor] + actorSize[actor] - 1) / TILE_PIXELS * mapWidth] : 0) > 0)
    {
      return true;
    }

    return false;
  }

  static final void updateFall(int actor)
  {
    int heightBefore;
    int layerBefore;

    // Gravity takes 2 off the vertical speed each step.
    velZ[actor] -= 2;

    // Keep the vertical speed below one block per step
    if (velZ[actor] >= 30)
    {
      velZ[actor] = 30 - 1;
    }
    else if (velZ[actor] <= -30)
    {
      velZ[actor] = -30 + 1;
    }

    heightBefore = posZ[actor];
    layerBefore = actorLayer[actor];

    posZ[actor] += velZ[actor];
    actorLayer[actor] = posZ[actor] / TILE_PIXELS;

    int oldTarget = actorContactBlock[actor];

    boolean landed = false;
    if (!actorFallingThrough[actor])
    {
      // Falling into a lower layer while the old layer is filled under a corner snaps back onto
      // it. Example: posZ 65 with velZ -10 gives 55, layer 1. If layer 2 is blocked, posZ becomes
      // 60.
      if (layerBefore > actorLayer[actor]
          && layerBefore > 0 &&
          layerBefore <= layerCount && isBlockedAt(actor, layerBefore))
      {
        actorLayer[actor] = layerBefore;
        posZ[actor] = actorLayer[actor] * TILE_PIXELS;
        velZ[actor] = 0;
        landed = true;
      }
      else if (isOnBlock(actor, posZ[actor] - heightBefore))
      {
        posZ[actor] = platformZ[actorContactBlock[actor]];
        actorLayer[actor] = posZ[actor] / TILE_PIXELS;
        velZ[actor] = 0;
        // Landing on a wall only counts (and plays the impact) when isOnBlock picked a
        // different target.
        if (actorContactBlock[actor] != oldTarget)
        {
          landed = true;
        }
      }
      else
      {
        int collidingItem;
        if ((collidingItem = findItemAt(actor, posZ[actor] - heightBefore)) != -1)
        {
          // Stands on the item's top, the height at which findItemAt finds it standing.
          posZ[actor] = fallingItemZ[fallingItemOffMapIndex[collidingItem]];
          actorLayer[actor] = posZ[actor] / TILE_PIXELS;
          velZ[actor] = 0;
          landed = true;
        }
        else
        {
          landed = false;
        }
      }
    }

    if (landed)
    {
      landActor(actor);
    }
    else
    {
      // Remember the highest point reached; the fall height sets the impact strength
      if (posZ[actor] > fallStartHeight[actor])
      {
        fallStartHeight[actor] = posZ[actor];
      }
    }
  }

  static final void applyGravity(int actor)
  {
    if (actorState[actor] == 1)
    {
      applyRollGravity(actor);
    }
    else if (actorState[actor] == 2)
    {
      applyClimbGravity(actor);
    }
    else if (actorState[actor] == 3)
    {
      updateFall(actor);
    }
  }

  static final void accelerate(int actor)
  {
    // When motionAxis differs from inputAxis, rollVelocity decays by 20% per call, e.g. 10000 to
    // 8000.
    if (motionAxis[actor] == inputAxis[actor])
    {
      if (actor == 1)
      {
        accel[actor] += accelTable[1];
      }
      else if (actorShrinkFactor[actor] == 1)
      {
        // Speed limit and acceleration fade from the first to the second table entry as rollsSinceStar grows to 22
        int sMax = 22 - rollsSinceStar[actor];
        if (sMax < 0)
        {
          sMax = 0;
        }

        int fadedValue = (maxSpeeds[1]);
        int freshValue = (maxSpeeds[0]);
        int speedLimit = fadedValue + ( (freshValue - fadedValue) * sMax) / 22;

        if (actorState[actor] == 1)
        {
          fadedValue = (accelTable[1]);
          freshValue = (accelTable[0]);
          sMax = fadedValue + ( (freshValue - fadedValue) * sMax) / 22;
          accel[actor] += sMax;
        }

        if (accel[actor] > speedLimit)
        {
          accel[actor] = speedLimit;
        }
      }
      else
      {
        // 2 * 8192 = 16384, four whole steps in the 12-bit fixed point.
        accel[actor] = maxSpeeds[0] * 2;
      }

      if (motionSign[actor] == inputSign[actor])
      {
        // 61440 is 15 << 12. A change that would reach ±15 whole steps is dropped entirely rather
        // than clamped.
        if (rollVelocity[actor] + accel[actor] < 61440)
        {
          rollVelocity[actor] += accel[actor];
        }
      }
      else
      {
        if (rollVelocity[actor] - accel[actor] > -61440)
        {
          rollVelocity[actor] -= accel[actor];
        }
      }
    }
    else
    {
      rollVelocity[actor] *= 80;
      rollVelocity[actor] /= 100;
    }
  }

  /**
   * Returns 0 so the caller's step count and frame index restart at 0.
   */
  static final int stopMoving(int actor)
  {
    velX[actor] = velY[actor] = velZ[actor] = 0;
    rollProgress[actor] = 0;
    rollVelocity[actor] = 0;
    setActorState(actor, 0);
    setActorAnimation(actor, 0);

    if(actor==0 && bonusRoundActive)
    {
      endBonus();
    }

    return 0;
  }

  static final int completeMove(int actor)
  {
    // rollProgress is fixed point with 12 fraction bits; the top part counts whole steps.
    int wholeSteps        = rollProgress[actor] >> 12;
    int carriedSteps;

    if (actor == 0 && bonusRoundActive && actorState[actor] != 2)
    {
      endBonus();
    }
    if (rollVelocity[actor] > 61440)
    {
      // Example with 4 frames: 6 steps give 6 % 4 = 2, and 8 or more give 1.
      if (wholeSteps >= 2 * animationFrameCounts[0][actorAnimation[actor]])
      {
        carriedSteps = 1;
      }
      else
      {
        carriedSteps = wholeSteps % animationFrameCounts[0][actorAnimation[actor]];
      }
    }
    else
    {
      carriedSteps = 0;
    }

    // Once starEffectTicks, counted down by advanceMove for actor 0, reaches 0, rollsSinceStar grows and
    // accelerate's gain fades.
    if (actor == 0 && starEffectTicks <= 0)
    {
      rollsSinceStar[actor]++;
    }

    rollsMade[actor]++;

    // Leaving state 2 keeps a sixth of rollVelocity, other non-2 states a tenth, and state 2
    // keeps it all.
    if (actorPrevState[actor] == 2 && actorState[actor] != 2 )
    {
      rollVelocity[actor] /= 6;
    }
    else if (actorState[actor] != 2 )
    {
      rollVelocity[actor] /= 10;
    }

    posX[actor] += velX[actor];
    posY[actor] += velY[actor];
    posZ[actor] += velZ[actor];

    actorCol[actor] = posX[actor] / TILE_PIXELS;
    actorRow[actor] = posY[actor] / TILE_PIXELS;
    // actorPreviousLayer keeps the layer from before this move.
    actorPreviousLayer[actor] = actorLayer[actor];
    actorLayer[actor] = posZ[actor] / TILE_PIXELS;
    handleTileEvent(actor);

    if (actor != 1 && velZ[actor] == 0)
    {
      if (actorLayer[actor] > 0
          && actorLayer[actor] <= layerCount
          && posX[actor] >= 0
          && actorCol[actor] < mapWidth
          && posY[actor] >= 0
          && actorRow[actor] < mapHeight
          && (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount
              && actorCol[actor] + actorRow[actor] * mapWidth >= 0
              && actorCol[actor] + actorRow[actor] * mapWidth < mapWidth * mapHeight
              ? mapTiles[actorLayer[actor]][actorCol[actor] + actorRow[actor] * mapWidth] : 0) != 0
          || isOnBlock(0, 0)
          || findItemAt(0, 0) != -1)
      {
        if (actorShrinkFactor[actor] == 3) CGame.playImpact(12); else CGame.playImpact(20);
      }
    }

    velX[actor] = 0;

    velY[actor] = 0;

    velZ[actor] = 0;

    if (motionAxis[actor] == 1)
    {
      carriedSteps = tryStartMove(actor, 0, -actorSize[actor] * motionSign[actor], 0, 1, motionSign[actor], carriedSteps);
    }
    else if (motionAxis[actor] == 2)
    {
      carriedSteps = tryStartMove(actor, actorSize[actor] * motionSign[actor], 0, 0, 2, motionSign[actor], carriedSteps);
    }

    // Switching from state 2 to state 1 always advances at least one step.
    if (carriedSteps == 0 && actorPrevState[actor] == 2 && actorState[actor] == 1 )
    {
      carriedSteps = 1;
    }
    // The fraction is dropped; only whole leftover steps carry over.
    rollProgress[actor] = carriedSteps << 12;
    return carriedSteps;
  }

  static final void advanceMove(int actor)
  {
    // starEffectTicks counts down once per update of actor 0.
    if (actor == 0)
    {
      starEffectTicks--;
    }

    if (actorState[actor] == 1 || actorState[actor] == 2)
    {
      accelerate(actor);

      rollProgress[actor] += rollVelocity[actor];
      int wholeSteps = rollProgress[actor] >> 12;

      if (actorState[actor] == 1 || actorState[actor] == 2)
      {
        if (rollProgress[actor] <= 0)
        {
          if (actorState[actor] == 2 && actorSwitch[actor] == -1)
          {
            pressSwitchUnderActor(actor);
          }
          // Reaching zero or below stops the actor. In state 2 it first tries to take a slot if it
          // has none (-1).
          wholeSteps = stopMoving(actor);
        }
        else if (animationFrameCounts[0][actorAnimation[actor]] > 1
           && wholeSteps >= animationFrameCounts[0][actorAnimation[actor]])
        {
            wholeSteps = completeMove(actor);
        }
      }

      int frameIndex;

      // The frame count for actorAnimation[v] must be nonzero, or this modulo throws.
      frameIndex = wholeSteps % (animationFrameCounts[0][actorAnimation[actor]]);

      setSpriteFrame(actor, frameIndex);
      actorAnimationFrame[actor] = (short) frameIndex;
    }
    else if (actorState[actor] == 3)
    {
        rollVelocity[actor] = (rollVelocity[actor] * 100
                      ) /
            100;
    }
    else
    {
      rollVelocity[actor] = 0;
    }
  }

  /**
   * Axis 1 picks tile 5 or 6 and axis 2 picks 8 or 7, by the sign. A sign of 0 counts as negative.
   * Always enters state 2.
   */
  static final void enterClimbState(int actor, int moveAxis, int directionSign)
  {
    if (moveAxis == 1 )
    {
      if (directionSign > 0)
      {
        setActorAnimationAtFrame(actor, 5, 1);
      }
      else
      {
        setActorAnimationAtFrame(actor, 6, 1);
      }
    }
    else if (moveAxis == 2 )
    {
      if (directionSign > 0)
      {
        setActorAnimationAtFrame(actor, 8, 1);
      }
      else
      {
        setActorAnimationAtFrame(actor, 7, 1);
      }
    }
    setActorState(actor, 2);
  }

  /**
   * Same pattern as enterClimbState with tiles 1/2 and 4/3, but enters state 1.
   */
  static final void enterRollState(int actor, int moveAxis, int directionSign)
  {
    if (moveAxis == 1)
    {
      if (directionSign > 0)
      {
        setActorAnimationAtFrame(actor, 1, 1);
      }
      else
      {
        setActorAnimationAtFrame(actor, 2, 1);
      }
    }
    else if (moveAxis == 2)
    {
      if (directionSign > 0)
      {
        setActorAnimationAtFrame(actor, 4, 1);
      }
      else
      {
        setActorAnimationAtFrame(actor, 3, 1);
      }
    }
    setActorState(actor, 1);
  }

  // Flags the first falling item on the level above that overlaps the sprite
  static final void triggerClimbedItem(int actor)
  {
    for (int i = 0; i < fallingItemCount; ++i)
    {
      // Edges are inclusive, so an item just touching the sprite counts. Only the first match is
      // flagged.
      if ( (fallingItemZ[i] / TILE_PIXELS == actorLayer[actor] + 1)
          &&
          (fallingItemX[i] <= (posX[actor] + actorSize[actor]) &&
           fallingItemX[i] + TILE_PIXELS >= posX[actor]) &&
          (fallingItemY[i] <= (posY[actor] + actorSize[actor]) &&
           fallingItemY[i] + TILE_PIXELS >= posY[actor]))
      {
        fallingItemState[i] = 1;
        break;
      }
    }
  }

  static final void startClimb(int actor, int stepOffsetX, int stepOffsetY, int moveAxis, int directionSign)
  {
    // Cell of the offset point, read on the layer above the actor. Tile values 8 and 13 there flag
    // a falling item.
    int tile = (posX[actor] + stepOffsetX) / TILE_PIXELS +
        (posY[actor] + stepOffsetY) /
        TILE_PIXELS *
        mapWidth;
    if ( ( (actorLayer[actor] + 1 > 0 &&
            actorLayer[actor] + 1 <= layerCount && tile >= 0 &&
            tile < (mapWidth * mapHeight)) ?
           mapTiles[actorLayer[actor] + 1][tile] :
           0) ==
        8 ||
        ( (actorLayer[actor] + 1 > 0 &&
           actorLayer[actor] + 1 <= layerCount && tile >= 0 &&
           tile < (mapWidth * mapHeight)) ?
          mapTiles[actorLayer[actor] + 1][tile] :
          0) ==
        13)
    {
      triggerClimbedItem(actor);
    }

        // actorClimbingPlatform copies actorFlushAgainstPlatform and actorSnappedAtClimbStart copies
        // actorSnappedToPlatform. Actors not flush against a platform also drop their target.
        if (!actorFlushAgainstPlatform[actor])
            {
                actorContactBlock[actor] = -1;
                actorClimbingPlatform[actor] = false;
            }
            else
            {
                actorClimbingPlatform[actor] = true;
            }

            if (!actorSnappedToPlatform[actor])
            {
                actorSnappedAtClimbStart[actor] = false;
            }
            else
            {
                actorSnappedAtClimbStart[actor] = true;
            }
    enterClimbState(actor, moveAxis, directionSign);

    motionAxis[actor] = moveAxis;
    motionSign[actor] = directionSign;
    velX[actor] = velY[actor] = 0;
    // actorShrinkFixed must be at least 4096 (one whole unit), or this divides by zero. 12288 gives 30 /
    // 3 = 10.
    velZ[actor] = 30 / (actorShrinkFixed[actor] >> 12);
  }


    /**
     * Stops the actor in place: state and tile go to 0, and all velocity and rollVelocity are
     * cleared.
     */
    static void resetEntity(int idx) {

        setActorState(idx, 0);
        setActorAnimation(idx, 0);

        motionAxis[idx] = 0;
        rollVelocity[idx] = 0;

        velX[idx] = 0;
        velY[idx] = 0;
        velZ[idx] = 0;
    }

    /**
     * Returns result if the move or turn is accepted, and 0 after a reset.
     */
    static int tryStartMove(int idx, int offsetX, int offsetY, int offsetZ, int axis, int sign, int carriedSteps) {
        probeSurroundings(idx, posX[idx], posY[idx], posZ[idx], offsetX, offsetY, offsetZ);

        // With the cell ahead clear and nothing above, the actor rolls. Axis, sign and offsets are
        // stored and heading is left as it is.
        if (actorAheadClear[idx] && !actorAheadAboveBlocked[idx] && !actorAboveBlocked[idx]) {
            enterRollState(idx, axis, sign);
            motionAxis[idx] = axis;
            motionSign[idx] = sign;
            velX[idx] = offsetX;
            velY[idx] = offsetY;
            velZ[idx] = offsetZ;
            return carriedSteps;
        }
        // Any one of these conditions cancels the move and returns 0. The shift binds tighter than
        // <=, so only whole speed units count: a speed of 1 << 12 stops here unless the actor is
        // locked, and 2 << 12 gets past this test.
        if (actorContactBlock[idx] != -1 && platformDeltaZ[actorContactBlock[idx]] > 0 || !actorAheadAboveBlocked[idx] && actorAheadClear[idx]
                || actorBehindAboveBlocked[idx] || !actorFlushAgainstObstacle[idx] || actorAboveBlocked[idx] || !actorBehindClear[idx]
                || !actorSupported[idx] && actorShrinkFixed[idx] >> 12 <= 1) {
            resetEntity(idx);
            return 0;
        }
        startClimb(idx, offsetX, offsetY, axis, sign);
        return carriedSteps;
    }

    // Checks the four corner tiles under the actor's footprint on its layer.
    static boolean collidesWithTile(int idx) {
        if (actorLayer[idx] > 0 && actorLayer[idx] <= layerCount) {
            if (posX[idx] >= 0 && actorCol[idx] < mapWidth) {
                if (posY[idx] >= 0 && actorRow[idx] < mapHeight) {
                    // Between two layers (posZ not a multiple of 30) no tile is tested at all.
                    if (posZ[idx] % TILE_PIXELS != 0) {
                        return false;
                    }
                    if ((actorLayer[idx] > 0 && actorLayer[idx] <= layerCount
                            && posX[idx] / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth >= 0
                            && posX[idx] / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorLayer[idx]][posX[idx] / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorLayer[idx] > 0 && actorLayer[idx] <= layerCount
                            && (posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth >= 0
                            && (posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorLayer[idx]][(posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth]
                            : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorLayer[idx] > 0 && actorLayer[idx] <= layerCount
                            && (posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth >= 0
                            && (posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorLayer[idx]][(posX[idx] + actorSize[idx] - 1) / TILE_PIXELS + posY[idx] / TILE_PIXELS * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorLayer[idx] > 0 && actorLayer[idx] <= layerCount
                            && posX[idx] / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth >= 0
                            && posX[idx] / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorLayer[idx]][posX[idx] / TILE_PIXELS + (posY[idx] + actorSize[idx] - 1) / TILE_PIXELS * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static void settleEntity(int actor) {
        if (actorState[actor] != 3 && actorState[actor] != 2 && (actorState[actor] != 1 || actorPrevState[actor] != 2)) {
            // Only an actor at rest (actorAnimationFrame 0) is tested. It falls through when it is off its
            // sprite-size grid, off a whole layer, outside the map, or over an empty tile.
            if (actorAnimationFrame[actor] == 0 && (posX[actor] % actorSize[actor] != 0 || posY[actor] % actorSize[actor] != 0 || posZ[actor] % TILE_PIXELS != 0 || actorLayer[actor] <= 0 || posX[actor] < 0 || posY[actor] < 0 || actorCol[actor] >= mapWidth || actorRow[actor] >= mapHeight || (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && actorCol[actor] + actorRow[actor] * mapWidth >= 0 && actorCol[actor] + actorRow[actor] * mapWidth < mapWidth * mapHeight ? mapTiles[actorLayer[actor]][actorCol[actor] + actorRow[actor] * mapWidth] : (byte) 0) <= 0)) {
                if (findItemAt(actor, 0) == -1 && !isOnBlock(actor, 0)) {
                    if (!collidesWithTile(actor)) {
                        setActorState(actor, 3);
                        velZ[actor] = 0;
                        motionAxis[actor] = 0;
                        velX[actor] = 0;
                        velY[actor] = 0;
                        if (actor == 0 && bonusRoundActive) {
                            endBonus();
                        }

                        // fallStartHeight stores the height (posZ) at which state 3 began, not a
                        // tick count. dropIfInsideTile stores the same value.
                        fallStartHeight[actor] = posZ[actor];
                        if (actorPrevState[actor] == 2) {
                            inputAxis[actor] = 0;
                        }
                    } else {
                        actorSnapping[actor] = true;
                    }
                }
            } else {
                // Called only for its side effects; the result is not used.
                isOnBlock(actor, 0);
            }
            return;
        }
    }

    static void checkBlockCollision(int idx) {
        int nextCell;
        int nextTile;
        int blockFound = 0;
        short animationSet = actorAnimation[idx];
        short animationFrame = actorAnimationFrame[idx];
        short animationLength = animationFrameCounts[0][animationSet];
        // Blocks are tested only late in a step: past half of animationLength for a free actor, past a
        // quarter when already on a block. With animationLength 10, a free actor starts testing at step
        // 6 and an attached one at step 3.
        if (actorContactBlock[idx] == -1 && animationFrame <= animationLength / 2) {
            return;
        }
        if (actorContactBlock[idx] != -1 && animationFrame <= animationLength / 4) {
            return;
        }
        // Flat tile index of the cell the actor is about to enter. A solid tile there (> 0) or a
        // layer outside 1..layerCount means no block is checked.
        nextCell = (posX[idx] + velX[idx]) / TILE_PIXELS + ((posY[idx] + velY[idx]) / TILE_PIXELS) * mapWidth;
        if (actorLayer[idx] > 0 && actorLayer[idx] <= layerCount) {
            nextTile = (actorLayer[idx] > 0 && actorLayer[idx] <= layerCount && nextCell >= 0 && nextCell < mapWidth * mapHeight ? mapTiles[actorLayer[idx]][nextCell] : (byte) 0);
            if (nextTile > 0) {
                return;
            }
        } else {
            return;
        }

        // Each block is a line segment at one Z. It runs along Y from (platformX, platformY) for
        // platformDeltaY units, or along X for platformDeltaX units, and a negative length runs toward
        // smaller values. Bounds are inclusive, and the first match wins.
        for (int block = 0; block < platformCount; block++) {
            if (block != actorContactBlock[idx]) {
                if (platformZ[block] == posZ[idx]) {
                    int newStartX = posX[idx] + velX[idx];
                    int newStartY = posY[idx] + velY[idx];
                    if (newStartX == platformX[block]) {
                        if (platformDeltaY[block] >= 0) {
                            if (newStartY >= platformY[block] && newStartY <= platformY[block] + platformDeltaY[block]) {
                                blockFound = 1;
                                actorContactBlock[idx] = block;
                            }
                        } else if (platformDeltaY[block] < 0) {
                            if (newStartY <= platformY[block] && newStartY >= platformY[block] + platformDeltaY[block]) {
                                blockFound = 1;
                                actorContactBlock[idx] = block;
                            }
                        }
                    } else if (newStartY == platformY[block]) {
                        if (platformDeltaX[block] >= 0) {
                            if (newStartX >= platformX[block] && newStartX <= platformX[block] + platformDeltaX[block]) {
                                blockFound = 1;
                                actorContactBlock[idx] = block;
                            }
                        } else if (platformDeltaX[block] < 0) {
                            if (newStartX <= platformX[block] && newStartX >= platformX[block] + platformDeltaX[block]) {
                                blockFound = 1;
                                actorContactBlock[idx] = block;
                            }
                        }
                    }
                    if (blockFound != 0) {
                        return;
                    }
                }
            }
        }
    }

    static void checkSideCollision(int idx) {
        int blockFound = 0;
        int startX = posX[idx];
        int startY = posY[idx];
        // Axis 1 moves along Y and axis 2 along X. The probe point is shifted one sprite size,
        // with sign 1 giving -Y on axis 1 and +X on axis 2.
        if (motionAxis[idx] == 1 && motionSign[idx] == 1) {
            startY -= actorSize[idx];
        } else if (motionAxis[idx] == 1 && motionSign[idx] == -1) {
            startY += actorSize[idx];
        } else if (motionAxis[idx] == 2 && motionSign[idx] == 1) {
            startX += actorSize[idx];
        } else if (motionAxis[idx] == 2 && motionSign[idx] == -1) {
            startX -= actorSize[idx];
        }

        actorPlatformAhead[idx] = false;
        for (int block = 0; block < platformCount; block++) {
            // In state 2 the actor's top (posZ + size) must lie within the 30 units below platformZ.
            // In state 1 after state 2, posZ must equal platformZ exactly.
            if ((actorState[idx] == 2 && (posZ[idx] + actorSize[idx] >= platformZ[block] - TILE_PIXELS && posZ[idx] + actorSize[idx] <= platformZ[block]))
                    || (actorState[idx] == 1 && actorPrevState[idx] == 2 && posZ[idx] == platformZ[block])) {

                // actorPlatformAhead is set when the footprint overlaps the 30-unit cell of the block
                // moved by this frame's delta, even if no block is targeted.
                if (!actorPlatformAhead[idx] && startX + actorSize[idx] > platformX[block] + platformDeltaX[block] && startX < platformX[block] + platformDeltaX[block] + TILE_PIXELS
                        && startY + actorSize[idx] > platformY[block] + platformDeltaY[block] && startY < platformY[block] + platformDeltaY[block] + TILE_PIXELS) {
                    actorPlatformAhead[idx] = true;
                }
                if (block != actorContactBlock[idx]) {
                    if (startX >= platformX[block] && startX + actorSize[idx] <= platformX[block] + TILE_PIXELS) {
                        if (platformDeltaY[block] >= 0) {
                            if (startY >= platformY[block] && startY + actorSize[idx] <= platformY[block] + platformDeltaY[block] + TILE_PIXELS) {
                                actorContactBlock[idx] = block;
                                blockFound = 1;
                            }
                        } else if (platformDeltaY[block] < 0 && startY + actorSize[idx] <= platformY[block] + TILE_PIXELS && startY >= platformY[block] + platformDeltaY[block]) {
                            actorContactBlock[idx] = block;
                            blockFound = 1;
                        }
                    } else if (startY >= platformY[block] && startY + actorSize[idx] <= platformY[block] + TILE_PIXELS) {
                        if (platformDeltaX[block] >= 0) {
                            if (startX >= platformX[block] && startX + actorSize[idx] <= platformX[block] + platformDeltaX[block] + TILE_PIXELS) {
                                actorContactBlock[idx] = block;
                                blockFound = 1;
                            }
                        } else if (platformDeltaX[block] < 0 && startX + actorSize[idx] <= platformX[block] + TILE_PIXELS && startX >= platformX[block] + platformDeltaX[block]) {
                            actorContactBlock[idx] = block;
                            blockFound = 1;
                        }
                    }
                    if (blockFound != 0) {
                        actorPlatformAhead[idx] = true;
                        return;
                    }
                }
            }
        }
    }

    static void updateBlockContact(int actor) {
        // State 1, unless it came from state 2, checks ahead. State 2, or state 1 after state 2,
        // checks sideways. Other states check nothing.
        if (actorState[actor] == 1 && actorPrevState[actor] != 2) {
            checkBlockCollision(actor);
        } else if (actorState[actor] == 2 || (actorState[actor] == 1 && actorPrevState[actor] == 2)) {
            checkSideCollision(actor);
        }
    }


    /**
     * Restores the snapshot taken by saveLevelState. The count fields must not exceed the length
     * of either the live or the saved arrays.
     */
    static void loadLevelState() {
        if (reachedCheckpointIndex == -1) {
            initActor(0, startX, startY, startZ);
        } else {
            // initActor takes cell coordinates. The start values are passed as they are, while
            // checkpoint fields are in units of 30 and are divided.
            initActor(0, checkpointPositionX[reachedCheckpointIndex] / TILE_PIXELS,
                    checkpointPositionY[reachedCheckpointIndex] / TILE_PIXELS,
                    checkpointRespawnZ[reachedCheckpointIndex] / TILE_PIXELS);
        }
        // The X/Y pairing is crossed here and in saveLevelState, and the two must stay mirrored.
        rollsSinceStar[0] = savedRollsSinceStar;
        rollsMade[0] = savedRollsMade;
        actorShrinkFactor[0] = savedShrinkFactor;
        // speed is kept in fixed point with 12 fractional bits
        actorShrinkFixed[0] = actorShrinkFactor[0] << 12;
        // actorShrinkFactor must be non-zero. A value of 1 gives sprite size 30 and speed 4096, and a
        // value of 2 gives size 15 and speed 8192.
        actorSize[0] = 30 / actorShrinkFactor[0];
        starsCollected = savedStarsCollected;
        System.arraycopy(savedFallingItemState, 0, fallingItemState, 0, fallingItemCount);
        System.arraycopy(savedFallingItemZ, 0, fallingItemZ, 0, fallingItemCount);
        for (int i = 0; i < fallingItemCount; i++) {
            if (fallingItemState[i] == 0) {
                fallingItemCountdown[i] = fallingItemDelay[i];
                fallingItemSpeed[i] = 0;
                if (!fallingItemOffMap[i]) {
                    // Puts tile 8 back for every falling item not yet flashed. handleTileEvent routes
                    // tile 8 to triggerItemBelow, so an item with fallingItemState 1 stays gone after a
                    // reload.
                    mapTiles[fallingItemZ[i] / TILE_PIXELS]
                            [fallingItemX[i] / TILE_PIXELS + (fallingItemY[i] / TILE_PIXELS) * mapWidth] = 8;
                }
            }
        }

        System.arraycopy(savedStarPresent, 0, starPresent, 0, starCount);
        System.arraycopy(savedPlatformActive, 0, platformActive, 0, platformCount);
        System.arraycopy(savedPlatformSegmentStep, 0, platformSegmentStep, 0, platformCount);
        System.arraycopy(savedPlatformDirection, 0, platformDirection, 0, platformCount);
        System.arraycopy(savedPlatformFixedPointX, 0, platformFixedPointX, 0, platformCount);
        System.arraycopy(savedPlatformFixedPointY, 0, platformFixedPointY, 0, platformCount);
        System.arraycopy(savedPlatformFixedPointZ, 0, platformFixedPointZ, 0, platformCount);
        System.arraycopy(savedPlatformTripsLeft, 0, platformTripsLeft, 0, platformCount);
        System.arraycopy(savedPlatformWaitTimer, 0, platformWaitTimer, 0, platformCount);
        System.arraycopy(savedPlatformWaypointIndex, 0, platformWaypointIndex, 0, platformCount);

        for (int i = 0; i < platformCount; i++) {
            // platformFixedPointX/Y/Z hold 12 fractional bits, and block positions are their integer part. For
            // example, 60 << 12 = 245760 restores 60.
            platformX[i] = (short) (platformFixedPointX[i] >> 12);
            platformY[i] = (short) (platformFixedPointY[i] >> 12);
            platformZ[i] = (short) (platformFixedPointZ[i] >> 12);
        }

        System.arraycopy(savedSwitchEnabled, 0, switchEnabled, 0, switchCount);
        System.arraycopy(savedSlotMode, 0, slotMode, 0, switchCount);
    }

    /**
     * Every array restored in loadLevelState must be copied here too. Block X/Y/Z are rebuilt from
     * platformFixedPointX/Y/Z, so they are not saved.
     */
    static void saveLevelState() {
        savedRollsSinceStar = rollsSinceStar[0];
        savedRollsMade = rollsMade[0];
        savedShrinkFactor = actorShrinkFactor[0];
        savedStarsCollected = starsCollected;

        System.arraycopy(starPresent, 0, savedStarPresent, 0, starCount);
        System.arraycopy(platformActive, 0, savedPlatformActive, 0, platformCount);
        System.arraycopy(platformSegmentStep, 0, savedPlatformSegmentStep, 0, platformCount);
        System.arraycopy(platformDirection, 0, savedPlatformDirection, 0, platformCount);
        System.arraycopy(platformFixedPointX, 0, savedPlatformFixedPointX, 0, platformCount);
        System.arraycopy(platformFixedPointY, 0, savedPlatformFixedPointY, 0, platformCount);
        System.arraycopy(platformFixedPointZ, 0, savedPlatformFixedPointZ, 0, platformCount);
        System.arraycopy(platformTripsLeft, 0, savedPlatformTripsLeft, 0, platformCount);
        System.arraycopy(platformWaitTimer, 0, savedPlatformWaitTimer, 0, platformCount);
        System.arraycopy(platformWaypointIndex, 0, savedPlatformWaypointIndex, 0, platformCount);
        System.arraycopy(fallingItemState, 0, savedFallingItemState, 0, fallingItemCount);
        System.arraycopy(fallingItemZ, 0, savedFallingItemZ, 0, fallingItemCount);
        System.arraycopy(slotMode, 0, savedSlotMode, 0, switchCount);
        System.arraycopy(switchEnabled, 0, savedSwitchEnabled, 0, switchCount);
    }

    static void checkCheckpoint(int actor) {
        if (actor != 0) {
            return;
        }

        for (int index = 0; index < checkpointRecordCount; index++) {
            int cellX = checkpointPositionX[index] / TILE_PIXELS;
            int cellY = checkpointPositionY[index] / TILE_PIXELS;
            int cellZ = checkpointPositionZ[index] / TILE_PIXELS;
            // The zone spans ±checkpointRangeX columns and ±checkpointRangeY rows around the checkpoint cell, on
            // layer cellZ. A cell of (5, 3) with dirX 1 and dirY 2 covers columns 4..6 and
            // rows 1..5.
            if (actorCol[actor] >= cellX - checkpointRangeX[index] &&
                    actorRow[actor] >= cellY - checkpointRangeY[index] &&
                    actorCol[actor] <= cellX + checkpointRangeX[index] &&
                    actorRow[actor] <= cellY + checkpointRangeY[index] &&
                    cellZ == actorLayer[actor]) {
                // Only a higher index saves. Standing in the current or an earlier zone still ends
                // the scan without saving.
                if (index > reachedCheckpointIndex) {
                    reachedCheckpointIndex = index;
                    saveLevelState();
                }
                return;
            }

        }
    }

    static void triggerItemBelow(int actor) {
        // Skips actor 1 only, not every actor other than 0.
        if (actor == 1) {
            return;
        }
        for (int i = 0; i < fallingItemCount; i++) {
            if (fallingItemX[i] / TILE_PIXELS == actorCol[actor] &&
                    fallingItemY[i] / TILE_PIXELS == actorRow[actor] &&
                    fallingItemZ[i] / TILE_PIXELS == actorLayer[actor]) {
                fallingItemState[i] = 1;
                break;
            }
        }
    }

    static void collectStarsInBox(int target, int minX, int minY, int minZ,
                                    int maxX, int maxY, int maxZ) {
        for (int index = 0; index < starCount; index++) {
            if (starPresent[index]) {
                int dx = (starPositionX[index] - posX[target]) / TILE_PIXELS;
                int dy = (starPositionY[index] - posY[target]) / TILE_PIXELS;
                int dz = (starPositionZ[index] - posZ[target]) / TILE_PIXELS;
                // This is a coarse distance in whole cells, and the division truncates toward
                // zero. Offsets (2, 1, 0) give 5 and pass, while (2, 1, 1) give 6 and are skipped.
                if (dx * dx + dy * dy + dz * dz < 6) {
                    // Two sample points inside the effect cell, at 30 / 4 = 7 and 3 * 30 / 4 = 22
                    // along each axis.
                    int parts = 4;
                    int pointX1 = starPositionX[index] + (TILE_PIXELS / parts);
                    int pointY1 = starPositionY[index] + (TILE_PIXELS / parts);
                    int pointZ1 = starPositionZ[index] + (TILE_PIXELS / parts);
                    int pointX2 = starPositionX[index] + ((parts - 1) * TILE_PIXELS / parts);
                    int pointY2 = starPositionY[index] + ((parts - 1) * TILE_PIXELS / parts);
                    int pointZ2 = starPositionZ[index] + ((parts - 1) * TILE_PIXELS / parts);
                    // A smaller sprite uses a single point at the cell centre (+15 on x and y) and
                    // just above its floor (z + 1).
                    if (actorSize[target] != 30) {
                        int divisor = 2;
                        pointX1 = pointX2 = starPositionX[index] + (TILE_PIXELS / divisor);
                        pointY1 = pointY2 = starPositionY[index] + (TILE_PIXELS / divisor);
                        pointZ1 = pointZ2 = starPositionZ[index] + 1;
                    }
                    // Bounds are strict, so a point exactly on the box edge misses. A hit spends
                    // the effect, so each effect counts once.
                    if ((pointX1 > minX && pointX1 < maxX && pointY1 > minY && pointY1 < maxY && pointZ1 > minZ && pointZ1 < maxZ)
                            || (pointX2 > minX && pointX2 < maxX && pointY2 > minY && pointY2 < maxY && pointZ2 > minZ && pointZ2 < maxZ)) {
                        rollsSinceStar[target] = 0;
                        starFlashTimer = 0;
                        starEffectTicks = 100;
                        starPresent[index] = false;
                        starsCollected++;
                        playFirstTrack();
                    }
                }
            }
        }
    }

    static void collectTouchedStars(int target) {
        if (target != 0) {
            return;
        }
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        // bounding box over the eight corner points of the actor's first frame
        for (int index = 0; index < 8; index++) {
            if (index == 0) {
                minX = actorBoxCorners[target][0][index * 3];
                minY = actorBoxCorners[target][0][index * 3 + 1];
                minZ = actorBoxCorners[target][0][index * 3 + 2];
                maxX = actorBoxCorners[target][0][index * 3];
                maxY = actorBoxCorners[target][0][index * 3 + 1];
                maxZ = actorBoxCorners[target][0][index * 3 + 2];
            } else {
                // Point 0 seeds both min and max, so a value below min can never also be above
                // max, and else-if is enough.
                if (actorBoxCorners[target][0][index * 3] < minX) {
                    minX = actorBoxCorners[target][0][index * 3];
                } else if (actorBoxCorners[target][0][index * 3] > maxX) {
                    maxX = actorBoxCorners[target][0][index * 3];
                }
                if (actorBoxCorners[target][0][index * 3 + 1] < minY) {
                    minY = actorBoxCorners[target][0][index * 3 + 1];
                } else if (actorBoxCorners[target][0][index * 3 + 1] > maxY) {
                    maxY = actorBoxCorners[target][0][index * 3 + 1];
                }
                if (actorBoxCorners[target][0][index * 3 + 2] < minZ) {
                    minZ = actorBoxCorners[target][0][index * 3 + 2];
                } else if (actorBoxCorners[target][0][index * 3 + 2] > maxZ) {
                    maxZ = actorBoxCorners[target][0][index * 3 + 2];
                }
            }
        }
        collectStarsInBox(target, minX, minY, minZ, maxX, maxY, maxZ);
    }

    static void handleTileEvent(int actor) {
        if (actor == 0) {
            activeIndex = -1;
        }
        checkCheckpoint(actor);
        pressSwitchUnderActor(actor);
        if (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && actorCol[actor] >= 0 && actorCol[actor] < mapWidth
                && actorRow[actor] >= 0 && actorRow[actor] < mapHeight) {
            switch (actorLayer[actor] > 0 && actorLayer[actor] <= layerCount && actorCol[actor] + actorRow[actor] * mapWidth >= 0
                    && actorCol[actor] + actorRow[actor] * mapWidth < mapWidth * mapHeight
                    ? mapTiles[actorLayer[actor]][actorCol[actor] + actorRow[actor] * mapWidth] : (byte) 0) {
                // Tiles 0 and 1 trigger nothing. Coordinates outside the map or layer range also
                // skip the switch.
                case 1:
                case 0:
                    return;
                case 8:
                    triggerItemBelow(actor);
                    break;
                case EXIT_TILE:
                    levelFinished = true;
                    exitTimer = 0;
                    setActorState(actor, 0);
                    setActorAnimation(actor, 0);
                    accel[actor] = 0;
                    rollVelocity[actor] = 0;
                    motionAxis[actor] = 0;
                    break;
                case 14:
                    triggerGhostPath(actor);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    static void dropIfInsideTile(int idx) {
        if (actorFallingThrough[idx]) {
            return;
        }
        if (actorAnimationFrame[idx] != 0) {
            return;
        }
        // Rounds up to the layer that holds the top of the sprite. For posZ 30 and size 30, (30 +
        // 30 + 29) / 30 = 2. For posZ 35 and size 15, 79 / 30 = 2.
        int layer = (posZ[idx] + actorSize[idx] + TILE_PIXELS - 1) / TILE_PIXELS;
        if (actorCol[idx] >= 0 && actorCol[idx] < mapWidth && actorRow[idx] >= 0 && actorRow[idx] < mapHeight && layer > 0 && layer <= layerCount) {
            if (!canMoveTo(layer,
                    posX[idx], posY[idx],
                    actorSize[idx] - 1)) {
                // This entry into state 3 matches the one in settleEntity, and the two should
                // change together.
                actorFallingThrough[idx] = true;
                setActorState(idx, 3);
                velZ[idx] = 0;
                motionAxis[idx] = 0;
                velX[idx] = 0;
                velY[idx] = 0;
                if (idx == 0 && bonusRoundActive) {
                    endBonus();
                }
                fallStartHeight[idx] = posZ[idx];
                if (actorPrevState[idx] == 2) {
                    inputAxis[idx] = 0;
                }
            }
        }
    }


    /**
     * True if a block's z minus 30 equals the actor's z and the block's 30-unit square overlaps
     * the actor's square of side actorSize. Comparisons are strict, so squares that only share an
     * edge do not count.
     */
    static boolean touchesBlock(int i) {
        for(int j = 0; j < platformCount; j++)
            if(platformZ[j] - TILE_PIXELS == posZ[i] && posX[i] < platformX[j] + TILE_PIXELS && posX[i] + actorSize[i] > platformX[j] && posY[i] < platformY[j] + TILE_PIXELS && posY[i] + actorSize[i] > platformY[j])
                return true;

        return false;
    }

    static void snapToGrid(int i) {
        int offX = posX[i] % actorSize[i];
        int offY = posY[i] % actorSize[i];
        int offZ = posZ[i] % actorSize[i];
        if(offX == 0 && offY == 0 && offZ == 0)
        {
            // Already aligned on all three axes, so snapping ends here; actorSnapping stays false
            // until something sets it again.
            actorSnapping[i] = false;
            return;
        }
        int oldX = posX[i];
        int oldY = posY[i];
        // move halfway towards the nearest grid line
        if(offX != 0)
        {
            // The +1 and -1 keep this from stalling one unit short. With actorSize 30 and posX 50
            // (offset 20), the steps are 55, 58, 59, 60; without the +1, 59 would map back to 59.
            // Going down from 40, the steps are 34, 31, 30.
            if(offX > actorSize[i] / 2)
                posX[i] = (posX[i] + posX[i] + (actorSize[i] - posX[i] % actorSize[i]) + 1) / 2;
            else
                posX[i] = (posX[i] + posX[i] - posX[i] % actorSize[i] - 1) / 2;
        }
        if(offY != 0)
        {
            if(offY > actorSize[i] / 2)
                posY[i] = (posY[i] + posY[i] + (actorSize[i] - posY[i] % actorSize[i]) + 1) / 2;
            else
                posY[i] = (posY[i] + posY[i] - posY[i] % actorSize[i] - 1) / 2;
        }
        // Only x and y move here; the z offset is tested above but never snapped. If the halfway
        // step meets a block, both axes go back to where they were.
        if((offX != 0 || offY != 0) && touchesBlock(i))
        {
            posX[i] = oldX;
            posY[i] = oldY;
        }
        // Cells are always derived with 30, not actorSize.
        actorCol[i] = posX[i] / TILE_PIXELS;
        actorRow[i] = posY[i] / TILE_PIXELS;
        actorLayer[i] = posZ[i] / TILE_PIXELS;
        // Tile events fire only once x and y both sit on the actorSize grid.
        if(posX[i] % actorSize[i] == 0 && posY[i] % actorSize[i] == 0)
            handleTileEvent(i);
    }

    /**
     * Called each tick while the level is finished. Nothing happens until exitTimer has passed 50;
     * then the result is rated, records are stored and the state changes to 9.
     */
    static void evaluateRound() {
        
        if(exitTimer++ > 50)
        {
            finalTime = levelTime - bonusTotal;
        
            // levelTimeLimits holds five time limits per level, strictest first, at 5 * (levelNumber
            // - 1) + k; levelNumber is 1-based, so level 3 uses entries 10 to 14. Ratings 5 and 4
            // also require starsCollected to equal the level's maximum. Otherwise the rating falls
            // through to the time-only limits.
            if(starsCollected == levelMaxStars[levelNumber - 1] && finalTime <= levelTimeLimits[5 * (levelNumber - 1)])
                levelRank = 5;
            else
            if(starsCollected == levelMaxStars[levelNumber - 1] && finalTime <= levelTimeLimits[5 * (levelNumber - 1) + 1])
                levelRank = 4;
            else
            if(finalTime <= levelTimeLimits[5 * (levelNumber - 1) + 2])
                levelRank = 3;
            else
            if(finalTime <= levelTimeLimits[5 * (levelNumber - 1) + 3])
                levelRank = 2;
            else
            if(finalTime <= levelTimeLimits[5 * (levelNumber - 1) + 4])
                levelRank = 1;
            else
                levelRank = 0;
        
            boolean saveNeeded = false;
            newRecord = false;
            // A higher hit count replaces the whole record, even if the time is slower.
            if(starsCollected > bestStarCounts[levelNumber - 1])
            {
                bestStarCounts[levelNumber - 1] = starsCollected;
                bestTimes[levelNumber - 1] = finalTime;
                bestRanks[levelNumber - 1] = levelRank;
                newRecord = true;
                saveNeeded = true;
            }
            // On an equal hit count, a stored time of 0 counts as no time yet. Otherwise the new
            // run must be faster and rated no lower.
            if(starsCollected == bestStarCounts[levelNumber - 1] && (bestTimes[levelNumber - 1] == 0 || finalTime < bestTimes[levelNumber - 1] && levelRank >= bestRanks[levelNumber - 1]))
            {
                bestStarCounts[levelNumber - 1] = starsCollected;
                bestTimes[levelNumber - 1] = finalTime;
                bestRanks[levelNumber - 1] = levelRank;
                newRecord = true;
                saveNeeded = true;
            }
            // The unlock only advances outside demo mode.
            if(unlockedLevels < levelNumber && !demoMode)
            {
                unlockedLevels = levelNumber;
                saveNeeded = true;
            }
            // Records are saved at most once per round, however many of the three updates applied.
            if(saveNeeded)
                CGame.saveRecords();
            switchState(9);
        }
    }

    /**
     * Appends one entry at drawCount with no bound check, so callers must keep drawCount below the
     * draw arrays' length. The entry's drawOrder starts equal to its own slot.
     */
    static void addToDrawList(int i) {
        drawObjectIndex[drawCount] = (short)i;
        drawOrder[drawCount] = drawCount;
        if(i == 0)
            drawKind[drawCount] = 0;
        else
            drawKind[drawCount] = 14;
        int lift = 0;
        if(actorState[i] == 2)
            lift = 1;
        // Drawn half a velocity step ahead of the stored position.
        drawWorldX[drawCount] = (short)(posX[i] + velX[i] / 2);
        drawWorldY[drawCount] = (short)(posY[i] + velY[i] / 2);
        drawWorldZ[drawCount] = (short)(posZ[i] + lift);
        drawSizeX[drawCount] = (short)actorSize[i];
        drawSizeY[drawCount] = (short)actorSize[i];
        // States 1 and 2 get a z size one unit larger than the footprint.
        if(actorState[i] != 1 && actorState[i] != 2)
            drawSizeZ[drawCount] = (short)actorSize[i];
        else
            drawSizeZ[drawCount] = (short)(actorSize[i] + 1);
        int isoX = posX[i];
        int isoY = posY[i];
        // At actorShrinkFixed 4096, shiftX is 13 - 13 = 0 and shiftY is -16 + 1 = -15. At 12288, they
        // are 13 - 4 = 9 and -5 + 1 = -4.
        int shiftX = 13 - 53248 / actorShrinkFixed[i];
        int shiftY = -65536 / actorShrinkFixed[i] + 1;
        if(actorState[i] == 6)
        {
            // While growing, the drawn position leads by up to 10 units: 10 * 8192 / 8192 = 10 at
            // 12288. This matches the +10 that updateScaling adds to the position when growth
            // ends.
            isoX = posX[i] + 10 * (actorShrinkFixed[i] - 4096) / 8192;
            isoY = posY[i] + 10 * (actorShrinkFixed[i] - 4096) / 8192;
        } else
        if(actorState[i] == 7)
        {
            int cellX = posX[i] % TILE_PIXELS;
            int cellY = posY[i] % TILE_PIXELS;
            // While shrinking, the drawn position pulls back toward the cell origin: by nothing at
            // 12288, and by the whole in-cell offset at 4096. This matches the snap to a multiple
            // of 30 when shrinking ends.
            isoX = posX[i] - cellX * (12288 - actorShrinkFixed[i]) / 8192;
            isoY = posY[i] - cellY * (12288 - actorShrinkFixed[i]) / 8192;
        }
        // isometric projection of the world position onto the screen
        drawScreenX[drawCount] = (short)(actorDrawOffsetX[i] / actorShrinkFactor[i] + 13 * (isoX - isoY) / TILE_PIXELS + originPixelX + shiftX);
        // Each 30 units along x - y move 13 pixels across; along x + y they move 8 pixels down,
        // and each 30 units of height move 16 pixels up. For posX 60 and posY 0, that is 26 right
        // and 16 down.
        drawScreenY[drawCount] = (short)(actorDrawOffsetY[i] / actorShrinkFactor[i] + 8 * (isoX + isoY) / TILE_PIXELS + originPixelY + layerStackHeight - 16 * posZ[i] / TILE_PIXELS + shiftY);
        // Frame size is multiplied by 4096 / actorShrinkFixed, so at 12288 a 30-pixel frame is drawn 10
        // wide.
        drawWidth[drawCount] = (short)((spriteWidths[0][animationFrameImages[0][actorAnimation[i]][actorAnimationFrame[i]]] << 12) / actorShrinkFixed[i]);
        drawHeight[drawCount] = (short)((spriteHeights[0][animationFrameImages[0][actorAnimation[i]][actorAnimationFrame[i]]] << 12) / actorShrinkFixed[i]);
        // Actor 1's entry is always 8 pixels wider.
        if(i == 1)
            drawWidth[drawCount] += 8;
        drawCount++;
    }

    // actorShrinkFixed is 12-bit fixed point: 4096 is normal size, 12288 draws the cube at a third
    static void updateScaling(int i) {
        // Tiles are only read when z lies on a layer boundary and the cell lies inside the map,
        // with layers 1 to layerCount. Lookups outside the map read as tile 0.
        if(posZ[i] % TILE_PIXELS == 0 && actorCol[i] >= 0 && actorRow[i] >= 0 && actorLayer[i] >= 1 && actorCol[i] < mapWidth && actorRow[i] < mapHeight && actorLayer[i] <= layerCount)
        {
            // Tile 5 starts growth (state 6) unless already at 12288. Tile 6 starts shrinking
            // (state 7) unless already at 4096, and stops all movement.
            if(actorShrinkFixed[i] != 12288 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && actorCol[i] + actorRow[i] * mapWidth >= 0 && actorCol[i] + actorRow[i] * mapWidth < mapWidth * mapHeight ? mapTiles[actorLayer[i]][actorCol[i] + actorRow[i] * mapWidth] : (byte)0) == 5)
            {
                setActorState(i, 6);
            } else
            if(actorShrinkFixed[i] != 4096 && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && actorCol[i] + actorRow[i] * mapWidth >= 0 && actorCol[i] + actorRow[i] * mapWidth < mapWidth * mapHeight ? mapTiles[actorLayer[i]][actorCol[i] + actorRow[i] * mapWidth] : (byte)0) == 6)
            {
                setActorState(i, 7);
                velX[i] = 0;
                velY[i] = 0;
                velZ[i] = 0;
            }
        }
        if(actorState[i] == 6)
        {
            // A step of 819 reaches the limit on the 11th tick: 4096 + 10 * 819 = 12286 is still
            // below 12288.
            actorShrinkFixed[i] += 819;
            if(actorShrinkFixed[i] > 12288)
            {
                // The +10 offsets the now 10-unit actor into the middle third of its cell.
                posX[i] += 10;
                posY[i] += 10;
                actorShrinkFixed[i] = 12288;
                actorShrinkFactor[i] = actorShrinkFixed[i] >> 12;
                actorSize[i] = 30 / actorShrinkFactor[i];
                setActorState(i, 0);
            }
        } else
        if(actorState[i] == 7)
        {
            actorShrinkFixed[i] -= 819;
            if(actorShrinkFixed[i] < 4096)
            {
                // Back at full size, x and y are moved down to the cell origin.
                posX[i] -= posX[i] % TILE_PIXELS;
                posY[i] -= posY[i] % TILE_PIXELS;
                actorShrinkFixed[i] = 4096;
                actorShrinkFactor[i] = actorShrinkFixed[i] >> 12;
                actorSize[i] = 30 / actorShrinkFactor[i];
                setActorState(i, 0);
            }
        }
    }

    static void updateActor(int i) {
        prepareActor(i);
        // Actor 0 always updates; other actors are held while ghostGrowTicks is nonzero. Every actor
        // is still added to the draw list.
        if(i == 0 || ghostGrowTicks == 0)
        {
            // Once the level is finished, actor 0 only counts toward the result screen and no
            // longer moves.
            if(i == 0 && levelFinished)
            {
                evaluateRound();
            } else
            {
                // The bonus counter stops at 999.
                if(i == 0 && bonusRoundActive && bonus < 999)
                    bonus++;
                // actorSnapping set means snapping is still under way. snapToGrid and any block
                // contact clear it.
                if(actorSnapping[i])
                    snapToGrid(i);
                updateScaling(i);
                applyGravity(i);
                advanceMove(i);
                startRequestedMove(i);
                settleEntity(i);
                updateActorOnPlatform(i);
            }
        }
        addToDrawList(i);
    }

    static void pushOutOfBlocks(int i) {
        int hitX = 0;
        int hitY = 0;
        int hitZ = 0;
        int stopX = 0;
        int stopY = 0;
        int stopZ = 0;
        for(int block = 0; block < platformCount; block++)
        {
            int dx = (platformX[block] - posX[i]) / TILE_PIXELS;
            int dy = (platformY[block] - posY[i]) / TILE_PIXELS;
            int dz = (platformZ[block] - posZ[i]) / TILE_PIXELS;
            // dx, dy and dz are whole cells, truncated toward zero. Blocks at a squared cell
            // distance of 6 or more are skipped; for example, 2 cells on x and 1 on y gives 5 and
            // is checked, while 2 and 2 gives 8 and is skipped.
            if(dx * dx + dy * dy + dz * dz >= 6)
                continue;
            int oldCol = actorCol[i];
            int oldRow = actorRow[i];
            int oldLayer = actorLayer[i];
            // Kind 0 blocks are 15 units deep, and the others are 30.
            int depth = platformKind[block] == 0 ? 15 : 30;
            int blockedX = 0;
            int blockedY = 0;
            int blockedZ = 0;
            int corner = 0;
            while(corner < 8)
            {
                blockedX = 0;
                blockedY = 0;
                blockedZ = 0;
                // actorBoxCorners[i][0] holds 8 corners of three ints each (x, y, z).
                int cx = actorBoxCorners[i][0][corner * 3];
                int cy = actorBoxCorners[i][0][corner * 3 + 1];
                int cz = actorBoxCorners[i][0][corner * 3 + 2];
                if(platformDeltaX[block] != 0 && cy >= platformY[block] - platformDeltaY[block] && cy < platformY[block] - platformDeltaY[block] + TILE_PIXELS && cz >= platformZ[block] - platformDeltaZ[block] - depth && cz < platformZ[block] - platformDeltaZ[block])
                {
                    // The block's origin is at platformX minus platformDeltaX, and the sign of platformDeltaX
                    // picks the side the actor is pushed out to.
                    if(platformDeltaX[block] > 0 && cx >= platformX[block] - platformDeltaX[block] + 15 && cx <= platformX[block] + TILE_PIXELS)
                        blockedX = 1;
                    else
                    if(platformDeltaX[block] < 0 && cx <= platformX[block] - platformDeltaX[block] + 15 && cx >= platformX[block])
                        blockedX = 1;
                }
                if(platformDeltaY[block] != 0 && cx >= platformX[block] - platformDeltaX[block] && cx < platformX[block] - platformDeltaX[block] + TILE_PIXELS && cz >= platformZ[block] - platformDeltaZ[block] - depth && cz < platformZ[block] - platformDeltaZ[block])
                {
                    if(platformDeltaY[block] > 0 && cy >= platformY[block] - platformDeltaY[block] + 15 && cy <= platformY[block] + TILE_PIXELS)
                        blockedY = 1;
                    else
                    if(platformDeltaY[block] < 0 && cy <= platformY[block] - platformDeltaY[block] + 15 && cy >= platformY[block])
                        blockedY = 1;
                }
                if(platformDeltaZ[block] != 0 && cx >= platformX[block] - platformDeltaX[block] && cx < platformX[block] - platformDeltaX[block] + TILE_PIXELS && cy >= platformY[block] - platformDeltaY[block] && cy < platformY[block] - platformDeltaY[block] + TILE_PIXELS)
                {
                    if(platformDeltaZ[block] > 0 && cz > platformZ[block] - platformDeltaZ[block] - depth && cz < platformZ[block])
                        blockedZ = 1;
                    if(platformDeltaZ[block] < 0 && cz > platformZ[block] - depth && cz < platformZ[block] - platformDeltaZ[block])
                        blockedZ = 1;
                }
                // For each corner, x is tested before y and y before z. The first blocked axis
                // ends the corner loop for this block.
                if(blockedX != 0)
                {
                    if(platformDeltaX[block] > 0)
                    {
                        // hitX and stopX persist across blocks, so a later block only moves the
                        // actor if it pushes further in the same direction.
                        if(hitX == 0 || stopX < platformX[block] + TILE_PIXELS)
                        {
                            posX[i] = platformX[block] + TILE_PIXELS;
                            stopX = platformX[block] + TILE_PIXELS;
                        }
                    } else
                    if(hitX == 0 || stopX > platformX[block] - actorSize[i])
                    {
                        posX[i] = platformX[block] - actorSize[i];
                        stopX = platformX[block] - actorSize[i];
                    }
                    actorCol[i] = posX[i] / TILE_PIXELS;
                    actorSnapping[i] = false;
                    if(velX[i] != 0)
                    {
                        velX[i] = 0;
                        setActorState(i, 0);
                        setActorAnimation(i, 0);
                        rollVelocity[i] = 0;
                        motionAxis[i] = 0;
                    }
                    hitX = 1;
                    break;
                }
                if(blockedY != 0)
                {
                    if(platformDeltaY[block] > 0)
                    {
                        if(hitY == 0 || stopY < platformY[block] + TILE_PIXELS)
                        {
                            posY[i] = platformY[block] + TILE_PIXELS;
                            stopY = platformY[block] + TILE_PIXELS;
                        }
                    } else
                    if(hitY == 0 || stopY > platformY[block] - actorSize[i])
                    {
                        posY[i] = platformY[block] - actorSize[i];
                        stopY = platformY[block] - actorSize[i];
                    }
                    actorRow[i] = posY[i] / TILE_PIXELS;
                    actorSnapping[i] = false;
                    if(velY[i] != 0)
                    {
                        velY[i] = 0;
                        setActorState(i, 0);
                        setActorAnimation(i, 0);
                        rollVelocity[i] = 0;
                        motionAxis[i] = 0;
                    }
                    hitY = 1;
                    break;
                }
                if(blockedZ == 0)
                {
                    corner++;
                    continue;
                }
                int onTop = 0;
                // A rising block lifts the actor onto its top if the actor sits exactly on the
                // block's x and y, or is not aligned to its own grid. Otherwise the contact stops
                // all motion.
                if(platformDeltaZ[block] > 0 && (platformX[block] == posX[i] && platformY[block] == posY[i] || posX[i] % actorSize[i] != 0 || posY[i] % actorSize[i] != 0))
                {
                    posZ[i] = platformZ[block];
                    actorLayer[i] = posZ[i] / TILE_PIXELS;
                    onTop = 1;
                }
                actorSnapping[i] = false;
                if(onTop == 0)
                {
                    if(i == 0 && bonusRoundActive)
                        endBonus();
                    velX[i] = 0;
                    velY[i] = 0;
                    velZ[i] = 0;
                    setActorState(i, 0);
                    setActorAnimation(i, 0);
                    rollVelocity[i] = 0;
                    motionAxis[i] = 0;
                }
                break;
            }

            // After any contact, if one of the four top corners (indices 4 to 7) of box 1 lies in
            // a nonzero map tile, all motion stops.
            if(blockedY != 0 || blockedX != 0 || blockedZ != 0)
            {
                buildSpriteBox(i, 1);
                for(int top = 4; top < 8; top++)
                {
                    int col = actorBoxCorners[i][1][top * 3] / TILE_PIXELS;
                    int row = actorBoxCorners[i][1][top * 3 + 1] / TILE_PIXELS;
                    // Rounds up, so a top face just above a layer boundary counts as the next
                    // layer.
                    int layer = (actorBoxCorners[i][1][top * 3 + 2] + actorSize[i] - 1) / TILE_PIXELS;
                    if((layer > 0 && layer <= layerCount && col + row * mapWidth >= 0 && col + row * mapWidth < mapWidth * mapHeight ? mapTiles[layer][col + row * mapWidth] : (byte)0) != 0)
                    {
                        if(i == 0 && bonusRoundActive)
                            endBonus();
                        velY[i] = 0;
                        velX[i] = 0;
                        velZ[i] = 0;
                        setActorState(i, 0);
                        setActorAnimation(i, 0);
                        rollVelocity[i] = 0;
                        motionAxis[i] = 0;
                        break;
                    }
                }
            }
            // Tile events fire only when a push changed the cell or layer.
            if(oldCol != actorCol[i] || oldRow != actorRow[i] || oldLayer != actorLayer[i])
                handleTileEvent(i);
        }
    }

    static boolean trySlideVertical(int i, int gridOffsetX, int gridOffsetY) {
        // Slides only while moving along x and aligned on x. When k is nonzero, actorContactBlock[i]
        // must be a valid block index.
        if(velX[i] != 0 && posX[i] % actorSize[i] == 0 && (gridOffsetY == 0 || platformDeltaY[actorContactBlock[i]] > 0 && gridOffsetY > (posY[i] + platformDeltaY[actorContactBlock[i]]) % actorSize[i] || platformDeltaY[actorContactBlock[i]] < 0 && gridOffsetY < (posY[i] + platformDeltaY[actorContactBlock[i]]) % actorSize[i]))
        {
            int snappedY = posY[i];
            // Rounds y to the nearer multiple of actorSize: up when the offset is past half, down
            // otherwise.
            if(gridOffsetY != 0)
                if(gridOffsetY > actorSize[i] / 2)
                    snappedY += actorSize[i] - gridOffsetY;
                else
                    snappedY -= gridOffsetY;
            // The slide is accepted only if the tile at the next column, on the rounded row, is
            // positive. The slide also detaches the actor from its block.
            if(actorLayer[i] > 0 && actorLayer[i] <= layerCount && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && actorCol[i] + velX[i] / 13 + (snappedY / TILE_PIXELS) * mapWidth >= 0 && actorCol[i] + velX[i] / 13 + (snappedY / TILE_PIXELS) * mapWidth < mapWidth * mapHeight ? mapTiles[actorLayer[i]][actorCol[i] + velX[i] / 13 + (snappedY / TILE_PIXELS) * mapWidth] : (byte)0) > 0)
            {
                posY[i] = snappedY;
                actorContactBlock[i] = -1;
                actorRow[i] = posY[i] / TILE_PIXELS;
                return true;
            }
        }
        return false;
    }

    static boolean trySlideHorizontal(int i, int gridOffsetX, int gridOffsetY) {
        if(velY[i] != 0 && posY[i] % actorSize[i] == 0 && (gridOffsetX == 0 || platformDeltaX[actorContactBlock[i]] > 0 && gridOffsetX > (posX[i] + platformDeltaX[actorContactBlock[i]]) % actorSize[i] || platformDeltaX[actorContactBlock[i]] < 0 && gridOffsetX < (posX[i] + platformDeltaX[actorContactBlock[i]]) % actorSize[i]))
        {
            int snappedX = posX[i];
            if(gridOffsetX != 0)
                if(gridOffsetX > actorSize[i] / 2)
                    snappedX += actorSize[i] - gridOffsetX;
                else
                    snappedX -= gridOffsetX;
            if(actorLayer[i] > 0 && actorLayer[i] <= layerCount && (actorLayer[i] > 0 && actorLayer[i] <= layerCount && snappedX / TILE_PIXELS + (actorRow[i] + velY[i] / 13) * mapWidth >= 0 && snappedX / TILE_PIXELS + (actorRow[i] + velY[i] / 13) * mapWidth < mapWidth * mapHeight ? mapTiles[actorLayer[i]][snappedX / TILE_PIXELS + (actorRow[i] + velY[i] / 13) * mapWidth] : (byte)0) > 0)
            {
                posX[i] = snappedX;
                actorContactBlock[i] = -1;
                actorCol[i] = posX[i] / TILE_PIXELS;
                return true;
            }
        }
        return false;
    }

    static boolean tryStepOffPlatform(int i) {
        short anim = actorAnimation[i];
        short frame = actorAnimationFrame[i];
        // Only on a layer boundary. If the animation is not past a quarter of its speed entry,
        // actorContactBlock[i] must be a valid block index.
        if(frame > animationFrameCounts[0][anim] / 4 && posZ[i] % TILE_PIXELS == 0 || frame >= 0 && posZ[i] % TILE_PIXELS == 0 && platformDeltaZ[actorContactBlock[i]] < 0)
            if(!canMoveTo(actorLayer[i], posX[i] + velX[i], posY[i] + velY[i], actorSize[i] - 1))
            {
                int gridOffsetX = posX[i] % actorSize[i];
                int gridOffsetY = posY[i] % actorSize[i];
                // A vertical slide is tried before a horizontal one.
                if(trySlideVertical(i, gridOffsetX, gridOffsetY))
                    return true;
                if(trySlideHorizontal(i, gridOffsetX, gridOffsetY))
                    return true;
            }
        return false;
    }

    static boolean followPlatform(int i) {
        // Returns false if the actor sits on the block's origin while the block does not move in
        // z, or if its footprint leaves the range the block sweeps on x or on y.
        if(posX[i] == platformX[actorContactBlock[i]] && posY[i] == platformY[actorContactBlock[i]] && platformDeltaZ[actorContactBlock[i]] == 0 || (platformDeltaX[actorContactBlock[i]] < 0 || posX[i] < platformX[actorContactBlock[i]] - platformDeltaX[actorContactBlock[i]] || posX[i] + actorSize[i] > platformX[actorContactBlock[i]] + TILE_PIXELS) && (platformDeltaX[actorContactBlock[i]] > 0 || posX[i] < platformX[actorContactBlock[i]] || posX[i] + actorSize[i] > platformX[actorContactBlock[i]] - platformDeltaX[actorContactBlock[i]] + TILE_PIXELS) || (platformDeltaY[actorContactBlock[i]] < 0 || posY[i] < platformY[actorContactBlock[i]] - platformDeltaY[actorContactBlock[i]] || posY[i] + actorSize[i] > platformY[actorContactBlock[i]] + TILE_PIXELS) && (platformDeltaY[actorContactBlock[i]] > 0 || posY[i] < platformY[actorContactBlock[i]] || posY[i] + actorSize[i] > platformY[actorContactBlock[i]] - platformDeltaY[actorContactBlock[i]] + TILE_PIXELS))
            return false;
        // A moving, airborne actor in state 1 detaches. It is stopped only if it moves along an
        // axis on which the block also moves.
        if(actorState[i] == 1 && (velX[i] != 0 || velY[i] != 0) && (actorAheadAboveBlocked[i] || actorAboveBlocked[i]))
        {
            if(velX[i] != 0 && platformDeltaX[actorContactBlock[i]] != 0 || velY[i] != 0 && platformDeltaY[actorContactBlock[i]] != 0)
            {
                setActorState(i, 0);
                setActorAnimation(i, 0);
                accel[i] = 0;
                rollVelocity[i] = 0;
                motionAxis[i] = 0;
                velX[i] = 0;
                velY[i] = 0;
            }
            actorContactBlock[i] = -1;
        } else
        {
            // The offset is measured from the block's previous origin (block position minus its
            // movement) and reapplied at the new one. For a block moving from 90 to 120, an actor
            // at 100 ends at 130.
            int riderOffsetX = posX[i] - (platformX[actorContactBlock[i]] - platformDeltaX[actorContactBlock[i]]);
            int riderOffsetY = posY[i] - (platformY[actorContactBlock[i]] - platformDeltaY[actorContactBlock[i]]);
            int riderOffsetZ = posZ[i] - (platformZ[actorContactBlock[i]] - platformDeltaZ[actorContactBlock[i]]);
            posX[i] = platformX[actorContactBlock[i]] + riderOffsetX;
            posY[i] = platformY[actorContactBlock[i]] + riderOffsetY;
            posZ[i] = platformZ[actorContactBlock[i]] + riderOffsetZ;
            actorCol[i] = posX[i] / TILE_PIXELS;
            actorRow[i] = posY[i] / TILE_PIXELS;
            actorLayer[i] = posZ[i] / TILE_PIXELS;
        }
        return true;
    }


    // Handles an actor pushed sideways by the platform it stands against; returns false when the actor is not level with it.
    static boolean resolveSidePush(int actor) {
        // Returns false only when the actor's z matches neither the platform's current height nor
        // its height before this frame's move (platformZ minus platformDeltaZ).
        if (posZ[actor] != platformZ[actorContactBlock[actor]] && posZ[actor] != platformZ[actorContactBlock[actor]] - platformDeltaZ[actorContactBlock[actor]]) {
            return false;
        }
        // A side contact counts only on an exact match after the actor's own velocity and the
        // platform's delta are both applied. Moving in −x, the actor must sit on the platform's
        // far face at platformX + 30.
        if (velX[actor] > 0 && posX[actor] + velX[actor] + platformDeltaX[actorContactBlock[actor]] == platformX[actorContactBlock[actor]]
                || velX[actor] < 0 && posX[actor] + platformDeltaX[actorContactBlock[actor]] == platformX[actorContactBlock[actor]] + TILE_PIXELS) {
            // A walking actor (state 1) that is airborne or pushing is released from the platform
            // instead of being carried.
            if (actorState[actor] == 1 && (velX[actor] != 0 || velY[actor] != 0) && (actorAheadAboveBlocked[actor] || actorAboveBlocked[actor])) {
                // It is also stopped dead, but only when it moves along an axis on which the
                // platform itself moves this frame.
                if (velX[actor] != 0 && platformDeltaX[actorContactBlock[actor]] != 0 || velY[actor] != 0 && platformDeltaY[actorContactBlock[actor]] != 0) {
                    setActorState(actor, 0);
                    setActorAnimation(actor, 0);
                    accel[actor] = 0;
                    rollVelocity[actor] = 0;
                    motionAxis[actor] = 0;
                    velX[actor] = 0;
                    velY[actor] = 0;
                }
                actorContactBlock[actor] = -1;
            } else {
                if (velX[actor] < 0) {
                    // 122880 is 30 << 12, so this puts the actor on the platform's far face. For
                    // example, a platform at x = 60 places the actor at x = 90.
                    posX[actor] = (short) (platformFixedPointX[actorContactBlock[actor]] + 122880 >> 12);
                } else {
                    // Moving in +x, the actor is placed one velocity step short of the platform's
                    // fixed-point x.
                    posX[actor] = (short) (platformFixedPointX[actorContactBlock[actor]] - (velX[actor] << 12) >> 12);
                }
                int keptOffset = 0;
                if (actorShrinkFactor[actor] != 1) {
                    // Other actor types keep their y offset from the platform's position before
                    // this frame's move. Type 1 stays on the platform's exact y.
                    keptOffset = posY[actor] - (platformY[actorContactBlock[actor]] - platformDeltaY[actorContactBlock[actor]]);
                }
                posY[actor] = (short) (platformFixedPointY[actorContactBlock[actor]] >> 12) + keptOffset;
                posZ[actor] = (short) (platformFixedPointZ[actorContactBlock[actor]] >> 12);
                // Tile coordinates are always whole-unit positions divided by the 30-unit tile
                // size.
                actorCol[actor] = posX[actor] / TILE_PIXELS;
                actorRow[actor] = posY[actor] / TILE_PIXELS;
                actorLayer[actor] = posZ[actor] / TILE_PIXELS;
            }
        } else if (velY[actor] > 0 && posY[actor] + velY[actor] + platformDeltaY[actorContactBlock[actor]] == platformY[actorContactBlock[actor]]
                || velY[actor] < 0 && posY[actor] + platformDeltaY[actorContactBlock[actor]] == platformY[actorContactBlock[actor]] + TILE_PIXELS) {
            if (actorState[actor] == 1 && (velX[actor] != 0 || velY[actor] != 0) && (actorAheadAboveBlocked[actor] || actorAboveBlocked[actor])) {
                if (velX[actor] != 0 && platformDeltaX[actorContactBlock[actor]] != 0 || velY[actor] != 0 && platformDeltaY[actorContactBlock[actor]] != 0) {
                    setActorState(actor, 0);
                    setActorAnimation(actor, 0);
                    accel[actor] = 0;
                    rollVelocity[actor] = 0;
                    motionAxis[actor] = 0;
                    velX[actor] = 0;
                    velY[actor] = 0;
                }
                actorContactBlock[actor] = -1;
            } else {
                int keptOffset = 0;
                if (actorShrinkFactor[actor] != 1) {
                    keptOffset = posX[actor] - (platformX[actorContactBlock[actor]] - platformDeltaX[actorContactBlock[actor]]);
                }
                posX[actor] = (short) (platformFixedPointX[actorContactBlock[actor]] >> 12) + keptOffset;
                if (velY[actor] < 0) {
                    posY[actor] = (short) (platformFixedPointY[actorContactBlock[actor]] + 122880 >> 12);
                } else {
                    posY[actor] = (short) (platformFixedPointY[actorContactBlock[actor]] - (velY[actor] << 12) >> 12);
                }
                posZ[actor] = (short) (platformFixedPointZ[actorContactBlock[actor]] >> 12);
                actorCol[actor] = posX[actor] / TILE_PIXELS;
                actorRow[actor] = posY[actor] / TILE_PIXELS;
                actorLayer[actor] = posZ[actor] / TILE_PIXELS;
            }
        }
        // This returns true whenever the actor is level with the platform, even if neither face
        // matched, so the caller then skips snapToPlatform.
        return true;
    }

    // Keeps an actor on top of (or beside) its platform while it moves.
    static void snapToPlatform(int actor) {
        // Only actors in state 2 are snapped; any other state leaves position and attachment
        // untouched.
        if (actorState[actor] == 2) {
            int droppingOff = 0;
            // When this flag is set, the actor is dropping off: it is leaving, or the platform's
            // move would take it into layer 0 with nothing solid at its own height.
            if (actorFlushAgainstPlatform[actor]) {
                droppingOff = 1;
            } else if (actorLayer[actor] > 0 && (posZ[actor] + platformDeltaZ[actorContactBlock[actor]]) / TILE_PIXELS == 0 && !canMoveTo(actorLayer[actor], posX[actor], posY[actor], actorSize[actor] - 1)) {
                droppingOff = 1;
            }
            // The actor stays attached unless it is airborne, or the platform is moving down while
            // the actor is dropping off. Otherwise it is detached below.
            if (!actorAheadAboveBlocked[actor] && (platformDeltaZ[actorContactBlock[actor]] >= 0 || droppingOff == 0)) {
                // Both vertical contacts are matched against the platform's previous height
                // (platformZ − 30 − deltaZ), so the actor follows the platform's new height.
                if (posZ[actor] + actorSize[actor] == platformZ[actorContactBlock[actor]] - TILE_PIXELS - platformDeltaZ[actorContactBlock[actor]]) {
                    actorSnappedToPlatform[actor] = true;
                    posZ[actor] = platformZ[actorContactBlock[actor]] - TILE_PIXELS - actorSize[actor];
                } else if (posZ[actor] == platformZ[actorContactBlock[actor]] - TILE_PIXELS - platformDeltaZ[actorContactBlock[actor]]) {
                    actorSnappedToPlatform[actor] = true;
                    posZ[actor] = platformZ[actorContactBlock[actor]] - TILE_PIXELS;
                }
                // The push axis and direction choose which face the actor is pinned to. Along the
                // other axis, type 1 is aligned to the platform and other types keep their offset.
                if (motionAxis[actor] == 1 && motionSign[actor] == 1) {
                    actorSnappedToPlatform[actor] = true;
                    if (actorShrinkFactor[actor] != 1) {
                        int keptOffset = posX[actor] - (platformX[actorContactBlock[actor]] - platformDeltaX[actorContactBlock[actor]]);
                        posX[actor] = platformX[actorContactBlock[actor]] + keptOffset;
                    } else {
                        posX[actor] = platformX[actorContactBlock[actor]];
                    }
                    posY[actor] = platformY[actorContactBlock[actor]] + TILE_PIXELS;
                } else if (motionAxis[actor] == 1 && motionSign[actor] == -1) {
                    actorSnappedToPlatform[actor] = true;
                    if (actorShrinkFactor[actor] != 1) {
                        int keptOffset = posX[actor] - (platformX[actorContactBlock[actor]] - platformDeltaX[actorContactBlock[actor]]);
                        posX[actor] = platformX[actorContactBlock[actor]] + keptOffset;
                    } else {
                        posX[actor] = platformX[actorContactBlock[actor]];
                    }
                    posY[actor] = platformY[actorContactBlock[actor]] - actorSize[actor];
                } else if (motionAxis[actor] == 2 && motionSign[actor] == 1) {
                    actorSnappedToPlatform[actor] = true;
                    if (actorShrinkFactor[actor] != 1) {
                        int keptOffset = posY[actor] - (platformY[actorContactBlock[actor]] - platformDeltaY[actorContactBlock[actor]]);
                        posY[actor] = platformY[actorContactBlock[actor]] + keptOffset;
                    } else {
                        posY[actor] = platformY[actorContactBlock[actor]];
                    }
                    posX[actor] = platformX[actorContactBlock[actor]] - actorSize[actor];
                } else if (motionAxis[actor] == 2 && motionSign[actor] == -1) {
                    actorSnappedToPlatform[actor] = true;
                    if (actorShrinkFactor[actor] != 1) {
                        int keptOffset = posY[actor] - (platformY[actorContactBlock[actor]] - platformDeltaY[actorContactBlock[actor]]);
                        posY[actor] = platformY[actorContactBlock[actor]] + keptOffset;
                    } else {
                        posY[actor] = platformY[actorContactBlock[actor]];
                    }
                    posX[actor] = platformX[actorContactBlock[actor]] + TILE_PIXELS;
                }
                // Tile coordinates are recomputed after every snap, since the caller compares them
                // with the values from before the move.
                actorCol[actor] = posX[actor] / TILE_PIXELS;
                actorRow[actor] = posY[actor] / TILE_PIXELS;
                actorLayer[actor] = posZ[actor] / TILE_PIXELS;
            } else {
                actorContactBlock[actor] = -1;
            }
        }
    }

    static void updateActorOnPlatform(int actor) {
        // When the platform did not move this frame, the method returns before updateBlockContact and
        // updateActorOnSwitch too.
        if (actorContactBlock[actor] != -1 && platformDeltaX[actorContactBlock[actor]] == 0 && platformDeltaY[actorContactBlock[actor]] == 0 && platformDeltaZ[actorContactBlock[actor]] == 0) {
            return;
        }
        if (actorContactBlock[actor] != -1 && actorState[actor] != 4) {
            // Both the combined motion and the platform's motion alone must be free, as reported
            // in actorAheadClear. If either is blocked, the actor is detached.
            probeSurroundings(actor, posX[actor], posY[actor], posZ[actor], platformDeltaX[actorContactBlock[actor]] + velX[actor], platformDeltaY[actorContactBlock[actor]] + velY[actor], platformDeltaZ[actorContactBlock[actor]] + velZ[actor]);
            if (actorAheadClear[actor]) {
                probeSurroundings(actor, posX[actor], posY[actor], posZ[actor], platformDeltaX[actorContactBlock[actor]], platformDeltaY[actorContactBlock[actor]], platformDeltaZ[actorContactBlock[actor]]);
                if (actorAheadClear[actor]) {
                    int colBefore = actorCol[actor];
                    int rowBefore = actorRow[actor];
                    int layerBefore = actorLayer[actor];
                    // When tryStepOffPlatform reports a hit, the rest of this frame's update for the
                    // actor is skipped.
                    if (tryStepOffPlatform(actor)) {
                        return;
                    }
                    // The order matters: vertical push first, then side push, and snapToPlatform
                    // only when neither applied.
                    if (!followPlatform(actor) && !resolveSidePush(actor)) {
                        snapToPlatform(actor);
                    }
                    // Tile coordinates from before the move are compared here, so
                    // handleTileEvent fires once per actual tile change.
                    if (colBefore != actorCol[actor] || rowBefore != actorRow[actor] || layerBefore != actorLayer[actor]) {
                        handleTileEvent(actor);
                    }
                } else {
                    actorContactBlock[actor] = -1;
                }
            } else {
                actorContactBlock[actor] = -1;
            }
        }
        // A held item of −1 means empty hands.
        if (actorSwitch[actor] == -1) {
            updateBlockContact(actor);
        } else {
            updateActorOnSwitch(actor);
        }
    }

    // Queues the platform's sprite when it lies near the player.
    static void addPlatformSprite(int platformIndex) {
        if (!gameEnding && drawCount < MAX_DRAW_ENTRIES - 1 && Math.abs(platformX[platformIndex] - posX[0]) <= screenWidth && Math.abs(platformY[platformIndex] - posY[0]) <= screenHeight) {
            int spriteSet = platformKind[platformIndex] == 0 ? 10 : 11;
            drawWidth[drawCount] = spriteWidths[spriteSet][0];
            drawHeight[drawCount] = spriteHeights[spriteSet][0];
            // This is an isometric projection, with 30 units per tile giving 13 px across, 8 px
            // down and 16 px per height unit of 30. For x = 60, y = 30, z = 30, this gives screen
            // x = originPixelX + 13 and screen y = originPixelY + layerStackHeight + 9.
            drawScreenX[drawCount] = (short) (13 * (platformX[platformIndex] - platformY[platformIndex]) / TILE_PIXELS + originPixelX);
            drawScreenY[drawCount] = (short) (8 * (platformX[platformIndex] + platformY[platformIndex]) / TILE_PIXELS + originPixelY + layerStackHeight - 16 * platformZ[platformIndex] / TILE_PIXELS + 1);
            // isDrawEntryOnScreen takes no arguments, so the slot's screen rectangle is written
            // first. If it rejects the sprite, drawCount is not advanced and the slot is reused.
            if (isDrawEntryOnScreen()) {
                // The rest flag is cleared whenever the platform is drawn at a position different
                // from its last drawn one.
                if (platformDrawnX[platformIndex] != platformX[platformIndex] || platformDrawnY[platformIndex] != platformY[platformIndex] || platformDrawnZ[platformIndex] != platformZ[platformIndex]) {
                    platformCoverState[platformIndex] = 0;
                }
                platformDrawnX[platformIndex] = platformX[platformIndex];
                platformDrawnY[platformIndex] = platformY[platformIndex];
                platformDrawnZ[platformIndex] = platformZ[platformIndex];
                drawBank[drawCount] = (short) (platformKind[platformIndex] == 0 ? 10 : 11);
                drawObjectIndex[drawCount] = (short) platformIndex;
                if (animationCounts[10] > 0 && animationFrameCounts[10][0] > 1) {
                    drawFrame[drawCount] = platformAnimFrame[platformIndex];
                } else {
                    drawFrame[drawCount] = 0;
                }
                drawOrder[drawCount] = drawCount;
                drawKind[drawCount] = 1;
                drawWorldX[drawCount] = platformX[platformIndex];
                drawWorldY[drawCount] = platformY[platformIndex];
                // Kind 0 platforms are 15 units thick and use sprite set 10; other kinds are 30
                // thick and use set 11. The box spans downward from platformZ.
                drawWorldZ[drawCount] = (short) (platformZ[platformIndex] - (platformKind[platformIndex] == 0 ? 15 : 30));
                drawSizeX[drawCount] = TILE_PIXELS;
                drawSizeY[drawCount] = TILE_PIXELS;
                drawSizeZ[drawCount] = (short) ((platformKind[platformIndex] == 0 ? 15 : 30) - 1);
                drawCount++;
            }
        }
    }

    static void animatePlatform(int platformIndex) {
        if (animationCounts[10] > 0 && animationFrameCounts[10][0] > 1 && platformAnimFrame[platformIndex] >= 0) {
            // The timer rises by 60 per frame and is compared with the current frame's duration
            // from sprite set 10, animation 0.
            if (platformAnimTimer[platformIndex] >= animationFrameDurations[10][0][platformAnimFrame[platformIndex]]) {
                platformAnimFrame[platformIndex] = (byte) ((platformAnimFrame[platformIndex] + 1) % animationFrameCounts[10][0]);
                // frame 0 is the idle frame, so a running loop skips it
                if (platformAnimFrame[platformIndex] == 0 && animationFrameCounts[10][0] > 1) {
                    platformAnimFrame[platformIndex] = 1;
                }
                platformAnimTimer[platformIndex] = 0;
            }
            platformAnimTimer[platformIndex] += 60;
        }
    }

    // Moves every platform along its waypoints in 20.12 fixed point.
    static void updatePlatforms() {
        for (int platformIndex = platformCount - 1; platformIndex >= 0; platformIndex--) {
            byte startWaypoint = platformWaypointIndex[platformIndex];
            // Deltas are zeroed every frame, so a waiting, stopped or inactive platform reports no
            // motion to actors riding it.
            platformDeltaX[platformIndex] = 0;
            platformDeltaY[platformIndex] = 0;
            platformDeltaZ[platformIndex] = 0;
            // tripsLeft is decremented only while positive, so a negative count never reaches 0
            // and the platform runs until deactivated another way.
            if (platformTripsLeft[platformIndex] != 0 && platformActive[platformIndex] != 0) {
                if (platformWaitTimer[platformIndex] == 0) {
                    animatePlatform(platformIndex);
                    byte endWaypoint;
                    // From the last waypoint, loopTo 0 targets the same waypoint (a zero-length
                    // segment). Otherwise loopTo is a 1-based index of the waypoint to run to.
                    if (startWaypoint == platformWaypointCount[platformIndex] - 1) {
                        if (platformLoopWaypoint[platformIndex] == 0) {
                            endWaypoint = startWaypoint;
                        } else {
                            endWaypoint = (byte) (platformLoopWaypoint[platformIndex] - 1);
                        }
                    } else {
                        endWaypoint = (byte) ((startWaypoint + 1) % platformWaypointX[platformIndex].length);
                    }
                    if (endWaypoint != -1) {
                        // Waypoints are stored in tiles and converted to units (×30) and then to
                        // 20.12 fixed point. For example, tile 3 becomes 90 units, which is
                        // 368640.
                        int endPointX = platformWaypointX[platformIndex][endWaypoint] * TILE_PIXELS << 12;
                        int endPointY = platformWaypointY[platformIndex][endWaypoint] * TILE_PIXELS << 12;
                        int endPointZ = platformWaypointZ[platformIndex][endWaypoint] * TILE_PIXELS << 12;
                        int startPointX = platformWaypointX[platformIndex][startWaypoint] * TILE_PIXELS << 12;
                        int startPointY = platformWaypointY[platformIndex][startWaypoint] * TILE_PIXELS << 12;
                        int startPointZ = platformWaypointZ[platformIndex][startWaypoint] * TILE_PIXELS << 12;
                        // Segment step counts are indexed by the destination waypoint. A count of
                        // 0 leaves the platform where it is.
                        if (platformWaypointSteps[platformIndex][endWaypoint] != 0) {
                            // This is linear interpolation. From tile 2 to tile 3 in 10 steps,
                            // step 5 gives 245760 + 5·122880/10 = 307200, which is 75 units. step
                            // × distance must fit in an int.
                            platformFixedPointX[platformIndex] = startPointX + platformSegmentStep[platformIndex] * (endPointX - startPointX) / platformWaypointSteps[platformIndex][endWaypoint];
                            platformFixedPointY[platformIndex] = startPointY + platformSegmentStep[platformIndex] * (endPointY - startPointY) / platformWaypointSteps[platformIndex][endWaypoint];
                            platformFixedPointZ[platformIndex] = startPointZ + platformSegmentStep[platformIndex] * (endPointZ - startPointZ) / platformWaypointSteps[platformIndex][endWaypoint];
                            platformDeltaX[platformIndex] = platformX[platformIndex];
                            platformDeltaY[platformIndex] = platformY[platformIndex];
                            platformDeltaZ[platformIndex] = platformZ[platformIndex];
                            platformX[platformIndex] = (short) (platformFixedPointX[platformIndex] >> 12);
                            platformY[platformIndex] = (short) (platformFixedPointY[platformIndex] >> 12);
                            platformZ[platformIndex] = (short) (platformFixedPointZ[platformIndex] >> 12);
                            // The delta is the change in whole units this frame, which the actor
                            // code adds to riders.
                            platformDeltaX[platformIndex] = (short) (platformX[platformIndex] - platformDeltaX[platformIndex]);
                            platformDeltaY[platformIndex] = (short) (platformY[platformIndex] - platformDeltaY[platformIndex]);
                            platformDeltaZ[platformIndex] = (short) (platformZ[platformIndex] - platformDeltaZ[platformIndex]);
                        }
                        // The step advances after the position is computed. The frame where step
                        // equals the segment count lands exactly on the target, which the equality
                        // test below relies on.
                        if (platformDirection[platformIndex] == 1 && platformSegmentStep[platformIndex] < platformWaypointSteps[platformIndex][endWaypoint]) {
                            platformSegmentStep[platformIndex]++;
                        } else if (platformDirection[platformIndex] == -1 && platformSegmentStep[platformIndex] > 0) {
                            platformSegmentStep[platformIndex]--;
                        }
                        if (platformDirection[platformIndex] == 1) {
                            if (endPointX == platformFixedPointX[platformIndex] && endPointY == platformFixedPointY[platformIndex] && endPointZ == platformFixedPointZ[platformIndex]) {
                                if (platformTripsLeft[platformIndex] > 0) {
                                    platformTripsLeft[platformIndex]--;
                                }
                                platformWaypointIndex[platformIndex] = endWaypoint;
                                platformAnimFrame[platformIndex] = 0;
                                platformWaitTimer[platformIndex] = platformWaypointWait[platformIndex][endWaypoint];
                                // The platform deactivates on reaching its last waypoint with no
                                // trips left, or when it has no loop target.
                                if (platformWaypointIndex[platformIndex] == platformWaypointCount[platformIndex] - 1 && (platformTripsLeft[platformIndex] == 0 || platformLoopWaypoint[platformIndex] == 0)) {
                                    platformActive[platformIndex] = 0;
                                }
                                // Resetting to step 1 rather than 0 avoids a frame that would
                                // repeat the waypoint just reached.
                                platformSegmentStep[platformIndex] = 1;
                            }
                        } else if (startPointX == platformFixedPointX[platformIndex] && startPointY == platformFixedPointY[platformIndex] && startPointZ == platformFixedPointZ[platformIndex]) {
                            if (platformTripsLeft[platformIndex] > 0) {
                                platformTripsLeft[platformIndex]--;
                            }
                            platformWaitTimer[platformIndex] = platformWaypointWait[platformIndex][startWaypoint];
                            // Running backwards, the step restarts at the full count of the
                            // segment that ends at the current waypoint. At waypoint 0 the
                            // platform stops.
                            if (platformWaypointIndex[platformIndex] > 0) {
                                platformSegmentStep[platformIndex] = platformWaypointSteps[platformIndex][platformWaypointIndex[platformIndex]];
                            } else {
                                platformSegmentStep[platformIndex] = 1;
                            }
                            if (startWaypoint > 0) {
                                platformWaypointIndex[platformIndex] = (byte) (startWaypoint - 1);
                            } else {
                                platformActive[platformIndex] = 0;
                            }
                            platformAnimFrame[platformIndex] = 0;
                        }
                    }
                } else {
                    platformDeltaX[platformIndex] = 0;
                    platformDeltaY[platformIndex] = 0;
                    platformDeltaZ[platformIndex] = 0;
                    platformAnimFrame[platformIndex] = 0;
                    if (platformWaitTimer[platformIndex] > 0) {
                        platformWaitTimer[platformIndex]--;
                        if (platformWaitTimer[platformIndex] == 0) {
                            if (platformDirection[platformIndex] == 1) {
                                // Forward resume: if the platform already sits on the next
                                // waypoint, it advances past it. Either way, movement resumes at
                                // step 1.
                                if (platformWaypointIndex[platformIndex] < platformWaypointCount[platformIndex] - 1 && platformFixedPointX[platformIndex] == platformWaypointX[platformIndex][platformWaypointIndex[platformIndex] + 1] * TILE_PIXELS << 12
                                        && platformFixedPointY[platformIndex] == platformWaypointY[platformIndex][platformWaypointIndex[platformIndex] + 1] * TILE_PIXELS << 12
                                        && platformFixedPointZ[platformIndex] == platformWaypointZ[platformIndex][platformWaypointIndex[platformIndex] + 1] * TILE_PIXELS << 12) {
                                    platformWaypointIndex[platformIndex]++;
                                    platformSegmentStep[platformIndex] = 1;
                                } else {
                                    platformSegmentStep[platformIndex] = 1;
                                }
                            } else if (platformFixedPointX[platformIndex] == platformWaypointX[platformIndex][platformWaypointIndex[platformIndex]] * TILE_PIXELS << 12 && platformFixedPointY[platformIndex] == platformWaypointY[platformIndex][platformWaypointIndex[platformIndex]] * TILE_PIXELS << 12
                                    && platformFixedPointZ[platformIndex] == platformWaypointZ[platformIndex][platformWaypointIndex[platformIndex]] * TILE_PIXELS << 12) {
                                // Reverse resume from a waypoint steps back one waypoint and
                                // starts at the far end of the segment leading to it.
                                if (platformWaypointIndex[platformIndex] > 0) {
                                    platformWaypointIndex[platformIndex]--;
                                    platformSegmentStep[platformIndex] = platformWaypointSteps[platformIndex][platformWaypointIndex[platformIndex] + 1];
                                } else {
                                    platformSegmentStep[platformIndex] = 1;
                                }
                            } else {
                                platformSegmentStep[platformIndex] = platformWaypointSteps[platformIndex][platformWaypointIndex[platformIndex] + 1];
                            }
                            // Movement restarts on frame 1, because frame 0 is the idle frame.
                            if (animationCounts[10] > 0 && animationFrameCounts[10][0] > 1) {
                                platformAnimFrame[platformIndex] = 1;
                            }
                            platformAnimTimer[platformIndex] = 0;
                        }
                    }
                }
            } else {
                platformAnimFrame[platformIndex] = 0;
            }
            addPlatformSprite(platformIndex);
        }
    }

    // Drops triggered blocks, clears their map tile and queues their sprites.
    static void updateFallingItems() {
        for (int itemIndex = 0; itemIndex < fallingItemCount; itemIndex++) {
            // The delay counts down only while the block is in state 1. A block below −600 is
            // neither moved nor drawn again.
            if (fallingItemState[itemIndex] == 1 && fallingItemCountdown[itemIndex]-- <= 0 && fallingItemZ[itemIndex] > -600) {
                // Only on the first falling frame (speed still 0) is the block's map cell cleared,
                // unless keepTile is set.
                if (fallingItemSpeed[itemIndex] == 0 && !fallingItemOffMap[itemIndex]) {
                    mapTiles[fallingItemZ[itemIndex] / TILE_PIXELS][fallingItemX[itemIndex] / TILE_PIXELS + fallingItemY[itemIndex] / TILE_PIXELS * mapWidth] = 0;
                }
                // Speed grows by 3 each frame, so after n frames the block has dropped 3n(n+1)/2
                // units. From z = 0, it passes −600 on frame 20 (z = −630).
                fallingItemSpeed[itemIndex] += 3;
                fallingItemZ[itemIndex] -= fallingItemSpeed[itemIndex];
            }
            if (!gameEnding && drawCount < MAX_DRAW_ENTRIES - 1 && fallingItemZ[itemIndex] > -600 && Math.abs(fallingItemX[itemIndex] - posX[0]) <= screenWidth
                    && Math.abs(fallingItemY[itemIndex] - posY[0]) <= screenHeight) {
                drawWidth[drawCount] = spriteWidths[14][0];
                drawHeight[drawCount] = spriteHeights[14][0];
                drawScreenX[drawCount] = (short) (13 * (fallingItemX[itemIndex] - fallingItemY[itemIndex]) / TILE_PIXELS + originPixelX);
                drawScreenY[drawCount] = (short) (8 * (fallingItemX[itemIndex] + fallingItemY[itemIndex]) / TILE_PIXELS + originPixelY + layerStackHeight - 16 * fallingItemZ[itemIndex] / TILE_PIXELS + 1);
                if (isDrawEntryOnScreen()) {
                    drawBank[drawCount] = 14;
                    drawFrame[drawCount] = 0;
                    drawObjectIndex[drawCount] = (short) itemIndex;
                    drawOrder[drawCount] = drawCount;
                    drawKind[drawCount] = 7;
                    drawWorldX[drawCount] = (short) fallingItemX[itemIndex];
                    drawWorldY[drawCount] = (short) fallingItemY[itemIndex];
                    // The block is queued as a 2-unit-thick slab just under its z.
                    drawWorldZ[drawCount] = (short) (fallingItemZ[itemIndex] - 2);
                    drawSizeX[drawCount] = TILE_PIXELS;
                    drawSizeY[drawCount] = TILE_PIXELS;
                    drawSizeZ[drawCount] = 2;
                    drawCount++;
                }
            }
        }
    }

    static void addStarSprites() {
        if (gameEnding) {
            return;
        }
        for (int starIndex = 0; starIndex < starCount; starIndex++) {
            if (starPresent[starIndex] && drawCount < MAX_DRAW_ENTRIES - 1 && Math.abs(starPositionX[starIndex] - posX[0]) <= screenWidth && Math.abs(starPositionY[starIndex] - posY[0]) <= screenHeight) {
                // The effect's animation frame is mapped to an image index. drawFrame stores that
                // image index, not the frame number.
                short starImage = animationFrameImages[7][0][starAnimFrame[starIndex]];
                drawWidth[drawCount] = spriteWidths[7][starImage];
                drawHeight[drawCount] = spriteHeights[7][starImage];
                drawScreenX[drawCount] = (short) (-15 + animationFrameOffsetX[7][0][starAnimFrame[starIndex]] + 13 * (starPositionX[starIndex] - starPositionY[starIndex]) / TILE_PIXELS + originPixelX);
                drawScreenY[drawCount] = (short) (-13 + animationFrameOffsetY[7][0][starAnimFrame[starIndex]] + 8 * (starPositionX[starIndex] + starPositionY[starIndex]) / TILE_PIXELS + originPixelY + layerStackHeight
                        - starPositionZ[starIndex] * 16 / TILE_PIXELS - 16);
                if (isDrawEntryOnScreen()) {
                    drawBank[drawCount] = 7;
                    drawObjectIndex[drawCount] = (short) starIndex;
                    drawFrame[drawCount] = starImage;
                    drawOrder[drawCount] = drawCount;
                    drawKind[drawCount] = 8;
                    drawWorldX[drawCount] = (short) starPositionX[starIndex];
                    drawWorldY[drawCount] = (short) starPositionY[starIndex];
                    drawWorldZ[drawCount] = (short) starPositionZ[starIndex];
                    drawSizeX[drawCount] = 20;
                    drawSizeY[drawCount] = 20;
                    drawSizeZ[drawCount] = 20;
                    drawCount++;
                }
            }
            // The frame advances even when the effect is not drawn, so off-screen effects keep
            // time, wrapping at sprite set 7's frame count.
            starAnimFrame[starIndex] = (starAnimFrame[starIndex] + 1) % animationFrameCounts[7][0];
        }
    }

    static void addExitSprite() {
        // The exit is considered within twice the normal view range.
        if (Math.abs(goalX * TILE_PIXELS - posX[0]) <= 2 * screenWidth && Math.abs(goalY * TILE_PIXELS - posY[0]) <= 2 * screenHeight) {
            drawWidth[drawCount] = 26;
            drawHeight[drawCount] = 16;
            // The position is projected from tile coordinates: 13 px per tile across, 8 px down,
            // and 16 px per layer between the camera and the exit.
            drawScreenX[drawCount] = (short) ((goalX - goalY + originTileColumn) * 13);
            drawScreenY[drawCount] = (short) (-8 + (goalX + goalY + originTileRow) * 8 + (layerCount - goalZ) * 16 + 8);
            if (isDrawEntryOnScreen()) {
                // exitAnimationFrame advances only on frames where the exit is drawn.
                drawFrame[drawCount] = (short) exitAnimationFrame++;
                drawOrder[drawCount] = drawCount;
                drawKind[drawCount] = 12;
                // The box covers the 3×3 tiles centred on the exit tile and is 1 unit high.
                drawWorldX[drawCount] = (short) ((goalX - 1) * TILE_PIXELS);
                drawWorldY[drawCount] = (short) ((goalY - 1) * TILE_PIXELS);
                drawWorldZ[drawCount] = (short) (goalZ * TILE_PIXELS);
                drawSizeX[drawCount] = 90;
                drawSizeY[drawCount] = 90;
                drawSizeZ[drawCount] = 1;
                drawCount++;
            }
            return;
        }
    }


	/**
	 * Reads one level file strictly in its stored order, so every read, including the skipped
	 * ones, must match the file layout. c is only passed on to drawAndWait. The step values passed
	 * to drawAndWait rise from 2 to 99 through the load.
	 */
	static void readLevel(InputStream s, boolean showLoading) {
		CGame.readInt(s);
		CGame.skipBytes(CGame.readInt(s), s);
		for (int i = 0; i < 5; i++)
			CGame.readShort(s);
		CGame.readShort(s);
		layerCount = (byte) CGame.readByte(s);
		mapWidth = CGame.readShort(s);
		mapHeight = CGame.readShort(s);
		screenTileColumns = CGame.readShort(s);
		screenTileRows = CGame.readShort(s);
		tileBlockColumns = CGame.readShort(s);
		tileBlockRows = CGame.readShort(s);
		tileBlockSize = (byte) CGame.readByte(s);
		drawAndWait(2, showLoading);
		originTileColumn = CGame.readShort(s);
		originTileRow = CGame.readShort(s);
		// Results are cut to short. They stay exact only while originTileColumn is at most 2520 and
		// originTileRow at most 4095.
		originPixelX = (short) (originTileColumn * 13);
		originPixelY = (short) (originTileRow * 8);
		layerStackHeight = (short) (layerCount * 16);
		drawAndWait(4, showLoading);
		// Rounds up to whole bytes, one bit per grid cell. For example, 10 cells need 2 bytes.
		tileBlockMask = new byte[(tileBlockColumns * tileBlockRows + 7) / 8];
		CGame.readFully(tileBlockMask, s);
		drawAndWait(5, showLoading);
		screenTileSides = new byte[tileBlockColumns * tileBlockRows][];
		screenTiles = new byte[tileBlockColumns * tileBlockRows][];
		screenTileCellX = new byte[tileBlockColumns * tileBlockRows][];
		screenTileCellY = new byte[tileBlockColumns * tileBlockRows][];
		screenTileLayers = new byte[tileBlockColumns * tileBlockRows][];
		drawAndWait(8, showLoading);
		for (int n = 0; n < tileBlockColumns * tileBlockRows; n++) {
			// occupancy bits are packed most significant bit first
			if ((tileBlockMask[n / 8] >> 8 - (n % 8 + 1) & 1) == 1) {
				// The bounds arrays hold two entries per cell, so the loop clears both halves at j
				// and j + length.
				screenTileSides[n] = new byte[tileBlockSize * tileBlockSize];
				screenTiles[n] = new byte[tileBlockSize * tileBlockSize];
				screenTileCellX[n] = new byte[tileBlockSize * tileBlockSize * 2];
				screenTileCellY[n] = new byte[tileBlockSize * tileBlockSize * 2];
				screenTileLayers[n] = new byte[tileBlockSize * tileBlockSize];
				for (int j = 0; j < screenTiles[n].length; j++) {
					screenTileSides[n][j] = 0;
					screenTiles[n][j] = 0;
					screenTileCellX[n][j] = 0;
					screenTileCellX[n][j + screenTiles[n].length] = 0;
					screenTileCellY[n][j] = 0;
					screenTileCellY[n][j + screenTiles[n].length] = 0;
					screenTileLayers[n][j] = 0;
				}
			}
		}
		drawAndWait(11, showLoading);
		// Row 0 stays null and layers are indexed 1 to layerCount. Every mapTiles write below
		// therefore needs a layer index of at least 1.
		mapTiles = new byte[layerCount + 1][];
		drawAndWait(15, showLoading);
		for (int i = 1; i < mapTiles.length; i++) {
			mapTiles[i] = new byte[mapWidth * mapHeight];
			// Each file byte holds eight cells, most significant bit first. The last byte may
			// carry unused bits. For example, 20 cells read 3 bytes and use only 4 bits of the
			// third.
			for (int j = 0; j < mapTiles[i].length; j += 8) {
				short cellBits = CGame.readByte(s);
				for (int k = 0; k < 8; k++) {
					if (j + k < mapTiles[i].length)
						mapTiles[i][j + k] = (byte) (cellBits >> 8 - (k + 1) & 1);
				}
			}
		}
		drawAndWait(18, showLoading);
		buildTiles();
		drawAndWait(20, showLoading);
		startX = CGame.readShort(s);
		startY = CGame.readShort(s);
		startZ = CGame.readShort(s);
		CGame.readShort(s);
		goalX = CGame.readShort(s);
		goalY = CGame.readShort(s);
		goalZ = CGame.readShort(s);
		// Cells are row-major, so the index is x + y × mapWidth. This cell is overwritten with the
		// shadow block value.
		mapTiles[goalZ][goalX + goalY * mapWidth] = EXIT_TILE;
		exitAnimationFrame = 0;
		timeLeft = 0;
		// Gravity of a roll in 12-bit fixed point: a released roll short of half a cell falls
		// back, one past half completes (applyRollGravity).
		rollGravity = 512;
		levelFinished = false;
		platformCount = CGame.readShort(s);
		platformSegmentStep = new short[platformCount];
		platformLoopWaypoint = new byte[platformCount];
		platformAnimFrame = new byte[platformCount];
		platformActive = new byte[platformCount];
		platformKind = new byte[platformCount];
		platformFixedPointX = new int[platformCount];
		platformFixedPointY = new int[platformCount];
		platformFixedPointZ = new int[platformCount];
		platformX = new short[platformCount];
		platformY = new short[platformCount];
		platformZ = new short[platformCount];
		platformDrawnX = new short[platformCount];
		platformDrawnY = new short[platformCount];
		platformDrawnZ = new short[platformCount];
		platformDeltaX = new short[platformCount];
		platformDeltaY = new short[platformCount];
		platformDeltaZ = new short[platformCount];
		platformDirection = new byte[platformCount];
		platformWaypointX = new short[platformCount][];
		platformWaypointY = new short[platformCount][];
		platformWaypointZ = new short[platformCount][];
		platformWaypointCount = new byte[platformCount];
		platformTripsLeft = new byte[platformCount];
		platformWaypointIndex = new byte[platformCount];
		platformAnimTimer = new short[platformCount];
		platformWaitTimer = new short[platformCount];
		platformWaypointWait = new short[platformCount][];
		platformWaypointSteps = new short[platformCount][];
		platformCoverState = new byte[platformCount];
		for (int i = 0; i < platformCount; i++) {
			platformAnimTimer[i] = 0;
			platformSegmentStep[i] = 1;
			platformAnimFrame[i] = 0;
			platformActive[i] = (byte) CGame.readByte(s);
			platformLoopWaypoint[i] = (byte) CGame.readByte(s);
			CGame.readShort(s);
			platformKind[i] = (byte) CGame.readByte(s);
			platformWaypointIndex[i] = 0;
			platformWaypointCount[i] = (byte) CGame.readByte(s);
			platformDirection[i] = 1;
			platformTripsLeft[i] = -1;
			platformWaypointX[i] = new short[platformWaypointCount[i]];
			platformWaypointY[i] = new short[platformWaypointCount[i]];
			platformWaypointZ[i] = new short[platformWaypointCount[i]];
			platformWaypointWait[i] = new short[platformWaypointCount[i]];
			platformWaypointSteps[i] = new short[platformWaypointCount[i]];
			for (int j = 0; j < platformWaypointCount[i]; j++) {
				platformWaypointX[i][j] = CGame.readShort(s);
				platformWaypointY[i][j] = CGame.readShort(s);
				platformWaypointZ[i][j] = CGame.readShort(s);
				platformWaypointSteps[i][j] = CGame.readShort(s);
				platformWaypointWait[i][j] = CGame.readShort(s);
			}
			// The path always needs at least one point, since point 0 is read here. The count is a
			// signed byte, so each block can have 1 to 127 points.
			platformWaitTimer[i] = platformWaypointWait[i][platformWaypointIndex[i]];
			// Path points are stored in tiles; they become pixels times 4096 (12 fraction bits).
			// For example, tile 3 gives 90 px, then 368640. platformX/Y/Z take the whole pixels back.
			platformFixedPointX[i] = platformWaypointX[i][platformWaypointIndex[i]] * TILE_PIXELS << 12;
			platformFixedPointY[i] = platformWaypointY[i][platformWaypointIndex[i]] * TILE_PIXELS << 12;
			platformFixedPointZ[i] = platformWaypointZ[i][platformWaypointIndex[i]] * TILE_PIXELS << 12;
			platformX[i] = (short) (platformFixedPointX[i] >> 12);
			platformY[i] = (short) (platformFixedPointY[i] >> 12);
			platformZ[i] = (short) (platformFixedPointZ[i] >> 12);
			platformDrawnX[i] = -1;
			platformDrawnY[i] = -1;
			platformDrawnZ[i] = -1;
			platformCoverState[i] = 0;
		}
		drawAndWait(25, showLoading);
		// The count is consumed here but no records follow it in this reader.
		if (CGame.readShort(s) > 0) {
			System.out.println("bumpers!!!!!!!!!!!!!!!");
		}
		drawAndWait(30, showLoading);
		fallingItemCount = CGame.readShort(s);
		fallingItemX = new int[fallingItemCount];
		fallingItemY = new int[fallingItemCount];
		fallingItemZ = new int[fallingItemCount];
		fallingItemSpeed = new int[fallingItemCount];
		fallingItemDelay = new int[fallingItemCount];
		fallingItemCountdown = new int[fallingItemCount];
		fallingItemState = new int[fallingItemCount];
		fallingItemOffMap = new boolean[fallingItemCount];
		fallingItemOffMapCount = 0;
		for (int i = 0; i < fallingItemCount; i++) {
			fallingItemX[i] = CGame.readShort(s) * TILE_PIXELS;
			fallingItemY[i] = CGame.readShort(s) * TILE_PIXELS;
			fallingItemZ[i] = CGame.readShort(s) * TILE_PIXELS;
			fallingItemDelay[i] = CGame.readShort(s);
			fallingItemCountdown[i] = fallingItemDelay[i];
			fallingItemSpeed[i] = 0;
			fallingItemState[i] = 0;
			// Items that fail this test are counted for fallingItemOffMapIndex. Items inside it mark
			// their map cell with 8 below.
			if (fallingItemX[i] / TILE_PIXELS >= 0 && fallingItemX[i] / TILE_PIXELS <= mapWidth
					&& fallingItemY[i] / TILE_PIXELS >= 0 && fallingItemY[i] / TILE_PIXELS <= mapHeight
					&& fallingItemZ[i] / TILE_PIXELS <= layerCount) {
				fallingItemOffMap[i] = false;
			} else {
				fallingItemOffMap[i] = true;
				fallingItemOffMapCount++;
			}
		}
		// A second pass is needed because the array size is known only after the count above.
		// Off-board item indices are stored in their original order.
		fallingItemOffMapIndex = new int[fallingItemOffMapCount];
		int l = 0;
		for (int i = 0; i < fallingItemCount; i++) {
			if (fallingItemOffMap[i]) {
				fallingItemOffMapIndex[l++] = i;
			} else {
				mapTiles[fallingItemZ[i] / TILE_PIXELS][fallingItemX[i] / TILE_PIXELS + fallingItemY[i] / TILE_PIXELS * mapWidth] = 8;
			}
		}
		drawAndWait(35, showLoading);
		checkpointRecordCount = CGame.readShort(s);
		checkpointPositionX = new short[checkpointRecordCount];
		checkpointPositionY = new short[checkpointRecordCount];
		checkpointPositionZ = new short[checkpointRecordCount];
		checkpointRespawnZ = new short[checkpointRecordCount];
		checkpointRangeX = new byte[checkpointRecordCount];
		checkpointRangeY = new byte[checkpointRecordCount];
		for (int i = 0; i < checkpointRecordCount; i++) {
			// Tile coordinates above 1092 overflow the short: 1093 × 30 = 32790.
			checkpointPositionX[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			checkpointPositionY[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			checkpointPositionZ[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			checkpointRespawnZ[i] = (short) (CGame.readShort(s) * TILE_PIXELS);
			checkpointRangeX[i] = (byte) CGame.readByte(s);
			checkpointRangeY[i] = (byte) CGame.readByte(s);
		}
		// records of this block are read and discarded
		short discardedCount = CGame.readShort(s);
		for (int i = 0; i < discardedCount; i++) {
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readShort(s);
			CGame.readByte(s);
			CGame.readByte(s);
		}
		drawAndWait(37, showLoading);
		starCount = CGame.readShort(s);
		starPositionX = new int[starCount];
		starPositionY = new int[starCount];
		starPositionZ = new int[starCount];
		checkpointState = new byte[starCount];
		starAnimFrame = new int[starCount];
		starPresent = new boolean[starCount];
		starCoverState = new byte[starCount];
		for (int i = 0; i < starCount; i++) {
			starAnimFrame[i] = 0;
			starPositionX[i] = CGame.readShort(s) * TILE_PIXELS;
			starPositionY[i] = CGame.readShort(s) * TILE_PIXELS;
			starPositionZ[i] = CGame.readShort(s) * TILE_PIXELS;
			checkpointState[i] = (byte) CGame.readByte(s);
			starPresent[i] = true;
			starCoverState[i] = 0;
		}
		drawAndWait(40, showLoading);
		CGame.readShort(s);
		drawAndWait(43, showLoading);
		linkCount = CGame.readShort(s);
		linkType = new byte[linkCount];
		linkSwitchIndex = new short[linkCount];
		linkValue = new short[linkCount];
		for (int i = 0; i < linkCount; i++) {
			linkType[i] = (byte) CGame.readByte(s);
			linkSwitchIndex[i] = CGame.readShort(s);
			linkValue[i] = CGame.readShort(s);
		}
		drawAndWait(45, showLoading);
		switchCount = CGame.readShort(s);
		switchPositionX = new int[switchCount];
		switchPositionY = new int[switchCount];
		switchPositionZ = new int[switchCount];
		sectionData = new byte[switchCount];
		platformFlags = new byte[switchCount];
		slotMode = new byte[switchCount];
		slotActive = new byte[switchCount];
		switchPositionMode = new byte[switchCount];
		switchPlatformIndex = new short[switchCount];
		itemY = new short[switchCount];
		itemState = new byte[switchCount];
		switchCoverState = new byte[switchCount];
		switchEnabled = new boolean[switchCount];
		switchTargetCount = new short[switchCount];
		switchTargets = new short[switchCount][];
		animActive = new byte[switchCount];
		for (int i = 0; i < switchCount; i++) {
			switchEnabled[i] = false;
			slotMode[i] = 0;
			sectionData[i] = (byte) CGame.readByte(s);
			platformFlags[i] = (byte) CGame.readByte(s);
			slotActive[i] = (byte) CGame.readByte(s);
			itemY[i] = CGame.readShort(s);
			itemState[i] = (byte) CGame.readByte(s);
			switchCoverState[i] = (byte) CGame.readByte(s);
			switchPositionMode[i] = (byte) CGame.readByte(s);
			animActive[i] = 0;
			// Mode 0 reads its own position in tiles. Mode 1 copies the pixel position of block
			// switchPlatformIndex, so blocks must already be loaded. Any other mode reads no position and
			// keeps 0.
			if (switchPositionMode[i] == 0) {
				switchPositionX[i] = CGame.readShort(s) * TILE_PIXELS;
				switchPositionY[i] = CGame.readShort(s) * TILE_PIXELS;
				switchPositionZ[i] = CGame.readShort(s) * TILE_PIXELS;
			} else if (switchPositionMode[i] == 1) {
				switchPlatformIndex[i] = CGame.readShort(s);
				switchPositionX[i] = platformX[switchPlatformIndex[i]];
				switchPositionY[i] = platformY[switchPlatformIndex[i]];
				switchPositionZ[i] = platformZ[switchPlatformIndex[i]];
			}
			switchTargetCount[i] = CGame.readShort(s);
			switchTargets[i] = new short[switchTargetCount[i]];
			for (int j = 0; j < switchTargetCount[i]; j++) {
				switchTargets[i][j] = CGame.readShort(s);
			}
			if (slotActive[i] == 0) {
				for (int j = 0; j < switchTargetCount[i]; j++) {
					short g = switchTargets[i][j];
				}
			}
		}
		drawAndWait(48, showLoading);
		// Type 3 records point at a platform index in linkSwitchIndex. They switch switchEnabled on unless
		// itemY is 1. This must run after the platform arrays are filled.
		for (int i = 0; i < linkCount; i++) {
			if (linkType[i] == 3) {
				switchEnabled[linkSwitchIndex[i]] = linkValue[i] != 1;
			}
		}
		ghostTriggerCount = CGame.readShort(s);
		ghostTriggerX = new int[ghostTriggerCount];
		ghostTriggerY = new int[ghostTriggerCount];
		ghostTriggerZ = new int[ghostTriggerCount];
		ghostTriggerPath = new short[ghostTriggerCount];
		ghostTriggerGoalIndex = new short[ghostTriggerCount];
		teleportPaths = new short[ghostTriggerCount][];
		for (int i = 0; i < ghostTriggerCount; i++) {
			ghostTriggerX[i] = CGame.readShort(s) * TILE_PIXELS;
			ghostTriggerY[i] = CGame.readShort(s) * TILE_PIXELS;
			ghostTriggerZ[i] = CGame.readShort(s) * TILE_PIXELS;
			ghostTriggerPath[i] = (short) i;
			ghostTriggerGoalIndex[i] = CGame.readShort(s);
			// Only the map marking is limited to layers within layerCount. The checkpoint itself is
			// always kept.
			if (ghostTriggerZ[i] / TILE_PIXELS <= layerCount) {
				mapTiles[ghostTriggerZ[i] / TILE_PIXELS][ghostTriggerX[i] / TILE_PIXELS
						+ ghostTriggerY[i] / TILE_PIXELS * mapWidth] = 14;
			}
			short pointCount = CGame.readShort(s);
			// Three header shorts are followed by three values per point: a short and two signed
			// bytes, the move pair. For example, 2 points take 9 entries.
			teleportPaths[i] = new short[(pointCount + 1) * 3];
			teleportPaths[i][0] = CGame.readShort(s);
			teleportPaths[i][1] = CGame.readShort(s);
			teleportPaths[i][2] = CGame.readShort(s);
			for (int j = 0; j < pointCount; j++) {
				teleportPaths[i][3 + j * 3] = CGame.readShort(s);
				teleportPaths[i][3 + j * 3 + 1] = (byte) CGame.readByte(s);
				teleportPaths[i][3 + j * 3 + 2] = (byte) CGame.readByte(s);
			}
		}
		drawAndWait(49, showLoading);
		growShrinkCount = CGame.readShort(s);
		bumperState = new byte[growShrinkCount];
		growShrinkKind = new byte[growShrinkCount];
		bumperFrame = new byte[growShrinkCount];
		bumperRadius = new short[growShrinkCount];
		growShrinkX = new int[growShrinkCount];
		growShrinkY = new int[growShrinkCount];
		growShrinkZ = new int[growShrinkCount];
		for (int i = 0; i < growShrinkCount; i++) {
			growShrinkX[i] = CGame.readShort(s) * TILE_PIXELS;
			growShrinkY[i] = CGame.readShort(s) * TILE_PIXELS;
			growShrinkZ[i] = CGame.readShort(s) * TILE_PIXELS;
			bumperState[i] = (byte) CGame.readByte(s);
			growShrinkKind[i] = (byte) CGame.readByte(s);
			bumperFrame[i] = 0;
			bumperRadius[i] = 0;
			// Colour 0 marks the cell with 5 and any other colour with 6.
			if (growShrinkKind[i] == 0) {
				mapTiles[growShrinkZ[i] / TILE_PIXELS][growShrinkX[i] / TILE_PIXELS + growShrinkY[i] / TILE_PIXELS * mapWidth] = 5;
			} else {
				mapTiles[growShrinkZ[i] / TILE_PIXELS][growShrinkX[i] / TILE_PIXELS + growShrinkY[i] / TILE_PIXELS * mapWidth] = 6;
			}
		}
		drawAndWait(50, showLoading);
		CGame.readShort(s);
		drawAndWait(51, showLoading);
		exitTimer = 0;
		reachedCheckpointIndex = -1;
		// These arrays are sized from counts read above, so they must be created after those
		// reads.
		savedStarPresent = new boolean[starCount];
		savedPlatformActive = new byte[platformCount];
		savedPlatformSegmentStep = new short[platformCount];
		savedPlatformDirection = new byte[platformCount];
		savedPlatformFixedPointX = new int[platformCount];
		savedPlatformFixedPointY = new int[platformCount];
		savedPlatformFixedPointZ = new int[platformCount];
		savedPlatformTripsLeft = new byte[platformCount];
		savedPlatformWaitTimer = new short[platformCount];
		savedPlatformWaypointIndex = new byte[platformCount];
		savedFallingItemState = new int[fallingItemCount];
		savedFallingItemZ = new int[fallingItemCount];
		savedSwitchEnabled = new boolean[switchCount];
		savedSlotMode = new byte[switchCount];
		// Called only after every per-level array above, including savedSlotMode, has been
		// allocated.
		saveLevelState();
		colorRamps = new int[2][];
		drawAndWait(55, showLoading);
		// Keeps the previous image group and music index before reading the new ones. Images are
		// reloaded only when imageGroup changes, and music only when musicIndex changes or
		// nothing plays (state 17 stops it).
		previousImageGroup = imageGroup;
		previousMusicIndex = musicIndex;
		imageGroup = CGame.readByte(s);
		musicIndex = CGame.readByte(s);
		CGame.readByte(s);
		CGame.closeStream(s);
		CGame.idle(200);
		worldIndex = imageGroup;
		if (previousImageGroup != imageGroup) {
			loadLevelImages(showLoading);
		} else {
			// Images are kept, but the same progress steps (56 to 92) are still drawn, so the
			// loading display advances as it would after a reload.
			for (int step = 56; step < 95; step += 3) {
				drawAndWait(step, showLoading);
			}
		}
		drawAndWait(95, showLoading);
		if (previousMusicIndex != musicIndex || GameOptions.playing < 0) {
			playNextTrack();
		}
		drawAndWait(96, showLoading);
		// The draw list has a fixed capacity of MAX_DRAW_ENTRIES entries and is reallocated empty
		// on each load.
		drawObjectIndex = new short[MAX_DRAW_ENTRIES];
		drawFrame = new short[MAX_DRAW_ENTRIES];
		drawOrder = new short[MAX_DRAW_ENTRIES];
		drawKind = new short[MAX_DRAW_ENTRIES];
		drawBank = new short[MAX_DRAW_ENTRIES];
		drawWorldX = new short[MAX_DRAW_ENTRIES];
		drawWorldY = new short[MAX_DRAW_ENTRIES];
		drawWorldZ = new short[MAX_DRAW_ENTRIES];
		drawSizeX = new short[MAX_DRAW_ENTRIES];
		drawSizeY = new short[MAX_DRAW_ENTRIES];
		drawSizeZ = new short[MAX_DRAW_ENTRIES];
		drawSortKey = new int[MAX_DRAW_ENTRIES];
		drawScreenX = new short[MAX_DRAW_ENTRIES];
		drawScreenY = new short[MAX_DRAW_ENTRIES];
		cameraPathZ = new short[MAX_DRAW_ENTRIES];
		cameraZoom = new short[MAX_DRAW_ENTRIES];
		drawWidth = new short[MAX_DRAW_ENTRIES];
		drawHeight = new short[MAX_DRAW_ENTRIES];
		drawCount = 0;
		drawAndWait(97, showLoading);
		// actorContactBlock is not allocated here, so it must already have at least two entries.
		for (int i = 0; i < 2; i++) {
			actorContactBlock[i] = -1;
		}
		drawAndWait(98, showLoading);
		fallCount = 0;
		bonusTotal = 0;
		levelTime = 0;
		levelRank = 0;
		finalTime = 0;
		starsCollected = 0;
		ghostShrinkTicks = 0;
		ghostGrowTicks = 0;
		drawAndWait(99, showLoading);
	}

	/**
	 * number is 1-based: level 1 opens levelFileNames[0], and valid values are 1 to 15.
	 */
	static void loadLevel(int number, boolean showLoading) {
		drawAndWait(0, showLoading);
		levelNumber = number;
		currentLevel = number;
		// Kept with the records, so Continue resumes this level after a restart.
		CGame.saveRecords();
		CGame.resetLoader();
		readLevel(CGame.openResource(levelFileNames[number - 1]), showLoading);
		drawAndWait(100, showLoading);
	}

	static void loadImageBank(int group, int id) {
		CGame.openImageBank(id);
		// spriteImages[id] must already be allocated with the bank's image count; this fills it in
		// place.
		for (int j = 0; j < spriteImages[id].length; j++) {
			spriteImages[id][j] = CGame.loadImage(group, id, j);
		}
		CGame.closeImageBank(id);
		CGame.idle(200);
	}

	static void loadLevelImages(boolean showLoading) {
		drawAndWait(56, showLoading);
		// The image group cycles every four values of worldIndex. For example, 6 gives group 2.
		int group = worldIndex % 4;
		CGame.idle(200);
		// a missing bank is skipped
		try {
			loadImageBank(group, 23);
		} catch (Exception e1) {
		} catch (Error e1) {
		}

		drawAndWait(60, showLoading);
		loadImageBank(group, 10);
		loadImageBank(group, 11);

		drawAndWait(66, showLoading);
		drawAndWait(76, showLoading);
		loadImageBank(group, 7);
		loadImageBank(group, 14);

		loadImageBank(group, 16);
		loadImageBank(group, 15);
		drawAndWait(86, showLoading);

		loadImageBank(group, 22);
		loadImageBank(group, 8);
		// This bank is always taken from group 0, whatever the level's group.
		loadImageBank(0, 12);

		drawAndWait(94, showLoading);
	}


    /**
     * Only the outer arrays are sized to len; each inner row stays null until that slot is loaded.
     */
    static void allocateImageBankTables(int bankCount){
        bankLoaded = new boolean[bankCount];
        spriteFrames = new byte[bankCount][][];
        spriteOffsets = new int[bankCount][];
        tileFrames = new byte[bankCount][][];
            tileOffsets = new int[bankCount][];
            effectFrames = new byte[bankCount][][];
            effectOffsets = new int[bankCount][];
            spriteImages = new Image[bankCount][];
            spriteWidths = new short[bankCount][];
            spriteHeights = new short[bankCount][];
            spritePalettes = new int[bankCount][];
            animationCounts = new short[bankCount];
            animationFrameCounts = new short[bankCount][];
            animationFrameOffsetX = new short[bankCount][][];
            animationFrameOffsetY = new short[bankCount][][];
            animationFrameDurations = new short[bankCount][][];
            animationFrameImages = new short[bankCount][][];
            runGroupCounts = new byte[bankCount][];
            runGroupColorIndices = new byte[bankCount][][];
            runCounts = new short[bankCount][][];
            runStartX = new byte[bankCount][][][];
            runY = new byte[bankCount][][][];
            runEndX = new byte[bankCount][][][];
    }
    /**
     * Same as setActorAnimationAtFrame with startFrame 0, which also sets rollProgress to 0.
     */
    static int setActorAnimation(int slot, int animationSet) {
        return setActorAnimationAtFrame(slot, animationSet, 0);
    }
    /**
     * Moves the current animation into actorPreviousAnimation before storing the new one, so the slot keeps its
     * previous value. rollProgress holds startFrame shifted left by 12 bits; for example, startFrame 3
     * gives 12288. The sprite offsets actorDrawOffsetX/Y are cleared, so call setActorSpriteOffset after this method,
     * not before.
     */
    static int setActorAnimationAtFrame(int slot, int animationSet, int startFrame) {
        actorPreviousAnimation[slot] = actorAnimation[slot];
        actorAnimation[slot] = (short) animationSet;
        actorAnimationFrame[slot] = (short) startFrame;
        rollProgress[slot] = startFrame << 12;
        actorDrawOffsetX[slot] = 0;
        actorDrawOffsetY[slot] = 0;
        return animationSet;
    }

    /**
     * Overwrites the values that setActorAnimationAtFrame cleared, so it only takes effect when called
     * after it.
     */
    static void setActorSpriteOffset(int slot, int spriteOffsetX, int spriteOffsetY) {
        actorDrawOffsetX[slot] = spriteOffsetX;
        actorDrawOffsetY[slot] = spriteOffsetY;
    }

    // Releases what the state being left no longer needs.
    static void clearStageData() {
        // An active path is stopped whatever the previous state was.
        if (followingPath) stopPath();
        switch (CGame.prevState) {
            case 3:
                exitFastForward=false;
                break;
			case 10:
				textLines=null;
				break;
			case 12:
				textLines=null;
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
                    musicIndex = 0;
                    playFirstTrack();
                }
                if(CGame.prevState==6 || CGame.prevState==21){
                    releaseLevelData();
                    releaseLevelImages();
                 }
                // The frame image is loaded only once. A load failure is ignored, so frameImage
                // can stay null.
                try {
					if(frameImage==null)
					frameImage=Image.createImage("/frame_last.png");
                }catch(Exception e){}
				locale=getLabel();
				// Labels and action ids are parallel arrays. The entry from getLabel, with id 28,
				// appears only when fullyLoaded is true.
				if(fullyLoaded)
					setMenu(new String[] {messages[3], messages[38],locale , messages[39],messages[4]}, new int[] {4, 8, 28, 7, 69});
				else
					setMenu(new String[] {messages[3], messages[38], messages[39],messages[4]}, new int[] {4, 8, 7, 69});
				hudX2 = 0;
				// Falls back to menuSelection 0 for any state not listed here.
				if (CGame.prevState==18 || CGame.prevState==19 || CGame.prevState==13 || CGame.prevState==0 ||
						CGame.prevState==6 || CGame.prevState==21 || CGame.prevState==12 || CGame.prevState==4) {
					menuSelection = 0;
				} else if (CGame.prevState==11) {
					menuSelection = 2;
				} else if (CGame.prevState==8) {
					menuSelection = 1;
				} else if (CGame.prevState==20) {
					menuSelection = 3;
				} else {
					menuSelection = 0;
				}
				animTick = 0;

                break;

            case 3:
                loading = false;
                newRecord = false;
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
                bufferFirstColumn = -bufferColumnOffset;
                bufferFirstRow = -bufferRowOffset;
                // initActor has to run first, because the focus values below are read from actor
                // 0.
                initActor(0, startX, startY, startZ);
                savedShrinkFactor = actorShrinkFactor[0];
                savedRollsSinceStar = rollsSinceStar[0];
                savedRollsMade = rollsMade[0];
                savedStarsCollected = 0;
                break;

            // From state 5, menuSelection is 1. From state 10 it is 2 if any level is unlocked,
            // otherwise 1. From any other state it is 0.
            case 4:
                stopMusic();
                if (CGame.prevState==5)
                    menuSelection = 1;
                else

                if (CGame.prevState==10) {
                    if (unlockedLevels > 0) {
                        menuSelection = 2;
                        break;
                    }
					else
						menuSelection = 1;
                } else {
                    menuSelection = 0;
                }
                break;

            case 5:
                stopMusic();
                levelSelectCounter = 0;
                hitTicks = 0;
                deathTicks = 0;
                menuSelection = 0;

                break;

            case 6:
                // Coming from state 24 only sets menuSelection and skips the player movement reset
                // below.
                if (CGame.prevState==24) {
                    menuSelection = 2;
                    break;
                }
                menuSelection = 0;
                inputAxis[playerIndex] = 0;
                accel[playerIndex] = 0;
				idleTicks=0;
                exitFastForward = false;
                break;

            case 7:

                stopMusic();
                menuSelection = 0;
                // The start time is taken when the state is entered, so elapsed time counts from
                // this transition.
                creditsStartTime = System.currentTimeMillis();

                break;
            case 8:
                stopMusic();
                // Each option label shows messages[12] or messages[13] depending on the flag it
                // reflects. With GameOptions.vibrationItemHidden set, the second option and its id -2 are left
                // out.
                if (GameOptions.vibrationItemHidden) {
                    setMenu(new String[] {
						messages[7] + " : " +
						((musicOn==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[0] }, new int[] {-1, -3});
                } else {
                    setMenu(new String[] {
						messages[7] +
						" : " +
						((musicOn==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[8] +
						" : " +
						((vibrationOn==1) ?
						messages[12]
						:
						messages[13]) ,
						messages[0] }, new int[] {-1,
						-2, -3});
                }

                break;
            case 9:
                // Level data is released before the counters are reset; musicProgress starts at 1, not
                // 0.
                releaseLevelData();
                releaseLevelImages();
                resultColorTick = 0;
                fadeStep = 0;
                itemCount = 0;
                musicProgress = 1;
                stateTicks = 0;
                break;
            case 10:
                stopMusic();
                stateTicks = -5;
                menuSelection = 0;
                break;
			// Level data is released before the text for this state is prepared.
			case 12:
				releaseLevelData();
				releaseLevelImages();
				wrapText(messages[26],canvasWidth);
				creditsShowing = false;
				creditsDone = false;
				creditsScroll = 0;


				// creditsScrollSpeed is set to 2000 and creditsScroll to 0 before the start time is
				// taken.
				creditsScrollSpeed = 2000;
				creditsStartTime=System.currentTimeMillis();
				break;
            case 13:
                menuSelection = 0;
                break;

            // Clears focus and the frame image before quitting.
            case 17:
                stopMusic();
                flashTicks = -1;
                frameImage = null;
                CGame.collectGarbage();
                break;
            // Takes the input mode from the stored languageIndex.
            case 18:
                menuSelection = languageIndex;
                break;
            case 20:
                stopMusic();
                menuSelection = 0;
                break;
        }
    }
    /**
     * Tile counts are the screen size divided by the tile size, rounded up, plus one. With
     * screenWidth 240, (240 + 12) / 13 gives 19, so cols is 20, the buffer is 260 wide and
     * offsetX is 80. With canvasHeight 320, rows is 41, the buffer is 328 high and offsetY
     * is 164. Both screen sizes start at -1 and must be set before this runs.
     */
    static void createBackBuffer(){
        CGame.freeMemory(200);
        cols = ( (canvasWidth + 13 - 1) / 13) + 1;
        rows = ( (canvasHeight + 8 - 1) / 8) + 1;
        bufferColumnOffset = cols << 2;
        bufferRowOffset = rows << 2;
        bufferWidth = cols * 13;
        bufferHeight = rows * 8;
        backBuffer = Image.createImage(cols * 13, rows * 8);
        CGame.freeMemory(200);
        backGraphics = backBuffer.getGraphics();
        // Fills the new buffer with black so nothing undefined shows before the first tiles are
        // drawn.
        backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    /**
     * The loop uses the length of screenTileSides to clear rows in five arrays, so the other four must
     * have at least as many rows. Nulling the rows before the outer arrays lets each row be
     * collected on its own.
     */
    static void releaseLevelData() {
        tileBlockMask = null;
        if (screenTileSides != null) {
            for (int i = 0; i < screenTileSides.length; i++) {
                screenTileSides[i] = null;
                screenTiles[i] = null;
                screenTileCellX[i] = null;
                screenTileCellY[i] = null;
                screenTileLayers[i] = null;
            }
            screenTileSides = null;
            screenTiles = null;
            screenTileCellX = null;
            screenTileCellY = null;
            screenTileLayers = null;
        }

        if (mapTiles != null) {
            for (int i = 1; i < mapTiles.length; i++) {
                mapTiles[i] = null;
            }
            mapTiles = null;
        }
        platformSegmentStep = null;
        platformLoopWaypoint = null;
        platformAnimFrame = null;
        platformActive = null;
        platformKind = null;
        platformFixedPointX = null;
        platformFixedPointY = null;
        platformFixedPointZ = null;
        platformX = null;
        platformY = null;
        platformZ = null;
        platformDeltaX = null;
        platformDeltaY = null;
        platformDeltaZ = null;
        platformDirection = null;
        platformWaypointCount = null;
        platformTripsLeft = null;
        platformWaypointIndex = null;
        platformAnimTimer = null;
        platformWaitTimer = null;
        // The platformWaypointSteps and platformWaypointWait rows are cleared with the platformWaypointX index, so they need
        // at least platformWaypointX.length rows.
        if (platformWaypointX != null) {
            for (int i = 0; i < platformWaypointX.length; i++) {
                platformWaypointX[i] = null;
                platformWaypointY[i] = null;
                platformWaypointZ[i] = null;
                platformWaypointSteps[i] = null;
                platformWaypointWait[i] = null;
            }
        }
        platformWaypointX = null;
        platformWaypointY = null;
        platformWaypointZ = null;
        platformWaypointSteps = null;
        platformWaypointWait = null;
        fallingItemCountdown = null;
        fallingItemX = null;
        fallingItemY = null;
        fallingItemZ = null;
        fallingItemDelay = null;
        fallingItemSpeed = null;
        fallingItemState = null;
        fallingItemOffMap = null;
        fallingItemOffMapIndex = null;
        checkpointPositionX = null;
        checkpointPositionY = null;
        checkpointPositionZ = null;
        checkpointRespawnZ = null;
        checkpointRangeX = null;
        checkpointRangeY = null;
        starPositionX = null;
        starPositionY = null;
        starPositionZ = null;
        checkpointState = null;
        starAnimFrame = null;
        starPresent = null;
        linkType = null;
        linkSwitchIndex = null;
        linkValue = null;
        switchPositionX = null;
        switchPositionY = null;
        switchPositionZ = null;
        sectionData = null;
        platformFlags = null;
        slotMode = null;
        slotActive = null;
        switchPositionMode = null;
        switchPlatformIndex = null;
        itemY = null;
        itemState = null;
        switchCoverState = null;
        switchEnabled = null;
        switchTargetCount = null;
        if (switchTargets != null) {
            for (int i = 0; i < switchTargets.length; i++) {
                switchTargets[i] = null;
            }
        }
        switchTargets = null;
        ghostTriggerX = null;
        ghostTriggerY = null;
        ghostTriggerZ = null;
        ghostTriggerPath = null;
        ghostTriggerGoalIndex = null;
        bumperState = null;
        growShrinkKind = null;
        bumperFrame = null;
        bumperRadius = null;
        growShrinkX = null;
        growShrinkY = null;
        growShrinkZ = null;
        savedStarPresent = null;
        savedPlatformActive = null;
        savedPlatformSegmentStep = null;
        savedPlatformDirection = null;
        savedPlatformFixedPointX = null;
        savedPlatformFixedPointY = null;
        savedPlatformFixedPointZ = null;
        savedPlatformTripsLeft = null;
        savedPlatformWaitTimer = null;
        savedPlatformWaypointIndex = null;
        savedFallingItemState = null;
        savedFallingItemZ = null;
        savedSwitchEnabled = null;

        // Asks CGame to reclaim memory after all references are dropped.
        CGame.freeMemory(200);
    }

    /**
     * imageGroup -1 means no level images are loaded, the same as its initial value.
     */
    static void releaseLevelImages() {
        imageGroup=-1;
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
    static void loadLevelHeaders() {
        int i, j;
        final int n = levelFileNames.length;
        lineOffsets = new int[n];
        levelNames = new String[n];
        levelTimeLimits = new short[n * 5];
        levelMaxStars = new short[n];
        InputStream fis;
        for (i = 0; i < n; i++) {
            fis = CGame.openResource(levelFileNames[i]);
            lineOffsets[i] = CGame.readInt(fis);
            levelNames[i] = CGame.readString(CGame.readInt(fis), fis);
            for (j = 0; j < 5; j++) {
                // Time limits are stored flat, five per level at i * 5 + j, and scaled to 22 percent
                // with truncation. For example, 50 becomes 1100 / 100 = 11 and 4 becomes 0.
                levelTimeLimits[i * 5 + j] = (short) ( (CGame.readShort(fis) * 22) / 100);
            }
            levelMaxStars[i] = CGame.readShort(fis);
            CGame.closeStream(fis);
        }
    }
    /**
     * Builds the table only once. Indexes not assigned below keep the default 0.
     */
    static void initTileTable(){
    if(tileLookupTable!=null)return;
    tileLookupTable = new byte[363];
    tileLookupTable[0]=0;
	tileLookupTable[121] = 0;
	tileLookupTable[124] = 4;
	tileLookupTable[125] = 4;
	tileLookupTable[126] = 4;
	tileLookupTable[127] = 4;
	tileLookupTable[132] = 2;
	tileLookupTable[134] = 1;
	tileLookupTable[135] = 2;
	tileLookupTable[136] = 16;
	tileLookupTable[137] = 16;
	tileLookupTable[138] = 16;
	tileLookupTable[139] = 12;
	tileLookupTable[140] = 13;
	tileLookupTable[141] = 13;
	tileLookupTable[142] = 13;
	tileLookupTable[143] = 2;
	tileLookupTable[144] = 1;
	tileLookupTable[146] = 2;
	tileLookupTable[147] = 16;
	tileLookupTable[148] = 16;
	tileLookupTable[149] = 16;
	tileLookupTable[150] = 12;
	tileLookupTable[151] = 13;
	tileLookupTable[152] = 13;
	tileLookupTable[153] = 13;
	tileLookupTable[155] = 18;
	tileLookupTable[156] = 18;
	tileLookupTable[157] = 4;
	tileLookupTable[158] = 5;
	tileLookupTable[159] = 5;
	tileLookupTable[160] = 5;
	tileLookupTable[166] = 18;
	tileLookupTable[167] = 18;
	tileLookupTable[169] = 5;
	tileLookupTable[170] = 5;
	tileLookupTable[171] = 5;
	tileLookupTable[177] = 18;
	tileLookupTable[178] = 18;
	tileLookupTable[181] = 5;
	tileLookupTable[182] = 5;
	tileLookupTable[188] = 18;
	tileLookupTable[189] = 18;
	tileLookupTable[193] = 5;
	tileLookupTable[202] = 9;
	tileLookupTable[203] = 9;
	tileLookupTable[204] = 9;
	tileLookupTable[214] = 8;
	tileLookupTable[215] = 8;
	tileLookupTable[226] = 8;
	tileLookupTable[242] = 0;
	tileLookupTable[249] = 6;
	tileLookupTable[250] = 6;
	tileLookupTable[251] = 6;
	tileLookupTable[252] = 6;
	tileLookupTable[253] = 3;
	tileLookupTable[255] = 1;
	tileLookupTable[256] = 14;
	tileLookupTable[257] = 15;
	tileLookupTable[258] = 15;
	tileLookupTable[259] = 15;
	tileLookupTable[260] = 3;
	tileLookupTable[261] = 17;
	tileLookupTable[262] = 17;
	tileLookupTable[263] = 17;
	tileLookupTable[264] = 3;
	tileLookupTable[265] = 1;
	tileLookupTable[267] = 14;
	tileLookupTable[268] = 15;
	tileLookupTable[269] = 15;
	tileLookupTable[270] = 15;
	tileLookupTable[271] = 3;
	tileLookupTable[272] = 17;
	tileLookupTable[273] = 17;
	tileLookupTable[274] = 17;
	tileLookupTable[283] = 11;
	tileLookupTable[284] = 11;
	tileLookupTable[285] = 11;
	tileLookupTable[295] = 10;
	tileLookupTable[296] = 10;
	tileLookupTable[307] = 10;
	tileLookupTable[320] = 19;
	tileLookupTable[321] = 19;
	tileLookupTable[326] = 6;
	tileLookupTable[327] = 7;
	tileLookupTable[328] = 7;
	tileLookupTable[329] = 7;
	tileLookupTable[331] = 19;
	tileLookupTable[332] = 19;
	tileLookupTable[338] = 7;
	tileLookupTable[339] = 7;
	tileLookupTable[340] = 7;
	tileLookupTable[342] = 19;
	tileLookupTable[343] = 19;
	tileLookupTable[350] = 7;
	tileLookupTable[351] = 7;
	tileLookupTable[353] = 19;
	tileLookupTable[354] = 19;
	tileLookupTable[362] = 7;

    }


   /**
    * Turns the layers of mapTiles into per-block tile data, then swaps each cell for its palette
    * value. Afterwards screenTiles holds palette values, not nibble pairs, and screenTileSides is null.
    */
   static void buildTiles() {
      int mapW = mapWidth;
      int mapH = mapHeight;
      initTileTable();

      // Layer 0 of mapTiles is never projected here; only layers from 1 up are.
      for(int i = 1; i < mapTiles.length; ++i) {
         for(int rowY = 0; rowY < mapH; ++rowY) {
            for(int colX = 0; colX < mapW; ++colX) {
               int mapCell = colX + rowY * mapW;
               if (mapTiles[i][mapCell] != 0) {
                  for(int footprintColumn = 0; footprintColumn < 2; ++footprintColumn) {
                     // Layer 1 covers three rows of cells, every higher layer four.
                     for(int footprintRow = 0; footprintRow < (i == 1 ? 3 : 4); ++footprintRow) {
                        // n is 1 or 2 only while the sum is non-negative, since Java's % keeps the
                        // sign of the left side.
                        int n = (colX - rowY + originTileColumn) % 2 + 1;
                        int screenColumn = colX - rowY + originTileColumn + footprintColumn;
                        // Example: colX=2, rowY=1, originTileColumn=0, originTileRow=0 gives bx=1+pt and
                        // by=3+j+(layerCount-i)*2. Lower layers are pushed two rows further down
                        // per step.
                        int screenRow = colX + rowY + originTileRow + footprintRow + (layerCount - i) * 2;
                        // Example: tileBlockSize=8, tileBlockColumns=10, bx=17, by=25 gives block en=2+3*10=32
                        // and cell ii=1+1*8=9.
                        int blockIndex = screenColumn / tileBlockSize + screenRow / tileBlockSize * tileBlockColumns;
                        // only blocks whose bit is set in the occupancy mask are filled
                        if ((tileBlockMask[blockIndex / 8] >> 8 - (blockIndex % 8 + 1) & 1) == 1) {
                           int blockCell = screenColumn % tileBlockSize + screenRow % tileBlockSize * tileBlockSize;
                           if (footprintColumn == 0 && footprintRow == 0) {
                              // The top row keeps the high nibble and puts n in the low nibble.
                              // Note that pt=0 marks side 2 here, the reverse of the other rows.
                              screenTiles[blockIndex][blockCell] &= 240;
                              screenTiles[blockIndex][blockCell] |= (byte)n;
                              screenTileSides[blockIndex][blockCell] = 2;
                           } else if (footprintColumn == 1 && footprintRow == 0) {
                              screenTiles[blockIndex][blockCell] &= 240;
                              screenTiles[blockIndex][blockCell] |= (byte)n;
                              screenTileSides[blockIndex][blockCell] = 1;
                           } else if (footprintColumn == 0 && footprintRow == 1) {
                              screenTiles[blockIndex][blockCell] = 0;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)n << 4;
                              screenTiles[blockIndex][blockCell] |= (byte)layerCodesA[i - 1];
                              screenTileSides[blockIndex][blockCell] = 1;
                           } else if (footprintColumn == 1 && footprintRow == 1) {
                              screenTiles[blockIndex][blockCell] = 0;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)n << 4;
                              screenTiles[blockIndex][blockCell] |= (byte)layerCodesB[i - 1];
                              screenTileSides[blockIndex][blockCell] = 2;
                           } else if (i == 1) {
                              if (footprintColumn == 0 && footprintRow == 2) {
                                 screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesA[i - 1] << 4;
                                 screenTileSides[blockIndex][blockCell] = 1;
                              } else if (footprintColumn == 1 && footprintRow == 2) {
                                 screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesB[i - 1] << 4;
                                 screenTileSides[blockIndex][blockCell] = 2;
                              }
                           } else if (footprintColumn == 0 && footprintRow == 2) {
                              screenTiles[blockIndex][blockCell] = 0;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesA[i - 1] << 4;
                              screenTiles[blockIndex][blockCell] |= (byte)layerCodesA[i - 1];
                              screenTileSides[blockIndex][blockCell] = 1;
                           } else if (footprintColumn == 1 && footprintRow == 2) {
                              screenTiles[blockIndex][blockCell] = 0;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesB[i - 1] << 4;
                              screenTiles[blockIndex][blockCell] |= (byte)layerCodesB[i - 1];
                              screenTileSides[blockIndex][blockCell] = 2;
                           } else if (footprintColumn == 0 && footprintRow == 3) {
                              // If another side wrote this cell last and only the high nibble is
                              // set, that value is moved down so the new high nibble does not
                              // erase it.
                              if (screenTileSides[blockIndex][blockCell] != 1 && (screenTiles[blockIndex][blockCell] & 240) != 0 && (screenTiles[blockIndex][blockCell] & 15) == 0) {
                                 screenTiles[blockIndex][blockCell] = (byte)(screenTiles[blockIndex][blockCell] >> 4);
                              }

                              screenTiles[blockIndex][blockCell] &= 15;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesA[i - 1] << 4;
                              screenTileSides[blockIndex][blockCell] = 1;
                           } else if (footprintColumn == 1 && footprintRow == 3) {
                              if (screenTileSides[blockIndex][blockCell] != 2 && (screenTiles[blockIndex][blockCell] & 240) != 0 && (screenTiles[blockIndex][blockCell] & 15) == 0) {
                                 screenTiles[blockIndex][blockCell] = (byte)(screenTiles[blockIndex][blockCell] >> 4);
                              }

                              screenTiles[blockIndex][blockCell] &= 15;
                              screenTiles[blockIndex][blockCell] |= 240 & (byte)layerCodesB[i - 1] << 4;
                              screenTileSides[blockIndex][blockCell] = 2;
                           }

                           // Each cell has two slots: slot ii*2 and the high flag nibble are set
                           // for every row but the first. Layer i must fit in four bits.
                           if (footprintRow != 0) {
                              screenTileCellX[blockIndex][blockCell * 2] = (byte)colX;
                              screenTileCellY[blockIndex][blockCell * 2] = (byte)rowY;
                              screenTileLayers[blockIndex][blockCell] &= 15;
                              screenTileLayers[blockIndex][blockCell] |= 240 & (byte)i << 4;
                           }

                           // Slot ii*2+1 and the low flag nibble are set for every row but the
                           // last (row 2 for layer 1, row 3 otherwise).
                           if (i != 1 && footprintRow != 3 || i == 1 && footprintRow != 2) {
                              screenTileCellX[blockIndex][blockCell * 2 + 1] = (byte)colX;
                              screenTileCellY[blockIndex][blockCell * 2 + 1] = (byte)rowY;
                              screenTileLayers[blockIndex][blockCell] &= 240;
                              screenTileLayers[blockIndex][blockCell] |= 15 & (byte)i;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      for(int i = 0; i < tileBlockColumns * tileBlockRows; ++i) {
         if ((tileBlockMask[i / 8] >> 8 - (i % 8 + 1) & 1) == 1) {
            for(int blockCell = 0; blockCell < tileBlockSize * tileBlockSize; ++blockCell) {
               // both nibbles and the side value together select the final tile from the palette table
               int tableIndex = screenTiles[i][blockCell] >> 4 & 15;
               // Nibbles stay below 11 and the side is 0 to 2, so v is at most 10+10*11+2*121=362.
               // tileLookupTable needs at least 363 entries. Example: high 3, low 1, side 2 gives
               // 3+11+242=256.
               tableIndex += (screenTiles[i][blockCell] & 15) * 11;
               tableIndex += screenTileSides[i][blockCell] * 121;
               screenTiles[i][blockCell] = tileLookupTable[tableIndex];
            }

            // The side values are no longer needed once a block is resolved.
            screenTileSides[i] = null;
         }
      }

      screenTileSides = null;
   }

   /**
    * Only language 0 exists in the loop. Any other i leaves every message null. Read errors are
    * ignored.
    */
   static void loadTexts(int language) {
      InputStream is = "".getClass().getResourceAsStream("/text.bin");
      DataInputStream dis = new DataInputStream(is);

      try {
         int messageCount = dis.readShort();
         messages = new String[messageCount];

         for(int t = 0; t < messageCount; ++t) {
            for(int l = 0; l < 1; ++l) {
               if (l == language) {
                  messages[t] = dis.readUTF();
               } else {
                  dis.readUTF();
               }
            }
         }
      } catch (Exception e) {
      }

      // Needs entries 25, 28 to 30, 41, 42 and 44 onward. Entry 25 is composed before the soft-key
      // placeholder is replaced, so the replacement also reaches the prefixed lines.
      messages[25] = messages[28] + "\n" + (GameOptions.showInfoLine ? messages[29] + "\n" : "") + (GameOptions.showSecondInfoLine ? messages[30] + "\n" : "") + messages[25];

      for(int n = 0; n < levelNames.length; ++n) {
         levelNames[n] = messages[44 + n];
      }

      messages[25] = replaceAll("%{l_soft}", GameOptions.altSoftKeyLabel ? messages[42] : messages[41], messages[25]);
   }

   /**
    * Each pass searches from the start again. A replaceTo that contains testString, or an empty
    * testString, never ends the loop.
    */
   static String replaceAll(String testString, String replaceTo, String sourceText) {

      int index;
      while((index = sourceText.indexOf(testString)) >= 0) {
         sourceText = sourceText.substring(0, index) + replaceTo + sourceText.substring(index + testString.length());
      }

      return sourceText;
   }

   static void loadMusic() {
      // Runs once. Only the first entry is flagged in the checked list.
      if (!musicLoaded) {
         if (GameOptions.useMenuTracks) {
            musicFiles = menuMusicFiles;
         }

         musicLoaded = true;
         boolean[] checked = new boolean[musicFiles.length];
         checked[0] = true;
         GameOptions.loadSounds(musicFiles, checked);
      }

   }

   static void playFirstTrack() {
      if (musicOn != 0) {
         loadMusic();
         GameOptions.playSound(0, 1);
      }

   }

   static void playNextTrack() {
      if (musicOn != 0) {
         loadMusic();
         // Wrapping skips index 0, so this cycles over entries 1 and up.
         int nextTrack = musicIndex + 1;
         if (nextTrack >= musicFiles.length) {
            nextTrack = 1;
         }

         // The current sound is stopped only when the chosen track differs from the last one
         // picked.
         if (lastTrackIndex != nextTrack) {
            lastTrackIndex = nextTrack;
            stopMusic();
         }

         GameOptions.playSound(nextTrack, -1);
      }

   }

   static void stopMusic() {
      GameOptions.stopSound();
   }

   static void toggleMusic() {
      // Flips 0 and 1. A non-zero musicOn means music is on.
      musicOn = (byte)Math.abs(musicOn - 1);
      if (musicOn == 0) {
         stopMusic();
      } else {
         playNextTrack();
      }

   }

   static void toggleVibration() {
      if (!GameOptions.vibrationToggleLocked) {
         // Flips vibrationOn between 0 and 1. Only the switch to 1 queues vibrations, three before
         // the flush and one after.
         vibrationOn = (byte)Math.abs(vibrationOn - 1);
         if (vibrationOn == 1) {
            CGame.vibrate(10);
            CGame.vibrate(10);
            CGame.vibrate(10);
         }

         CGame.flushEffects();
         if (vibrationOn == 1) {
            CGame.vibrate(30);
         }

      }
   }

   static String getLabel() {
      String label = ((MIDlet)CGame.midlet).getAppProperty("C2M-Label-en-GB");
      if (label == null || label.length() == 0) {
         label = demoMode ? messages[33] : messages[32];
      }

      return label;
   }

   static String getUrl() {
      String url = ((MIDlet)CGame.midlet).getAppProperty("C2M-URL-en-GB");
      // An empty property is treated like a missing one.
      if (url == null || url.length() == 0) {
         url = null;
      }

      return url;
   }

   public static boolean checkBuySetup(boolean b) {
      String showBuySetup = ((MIDlet)CGame.midlet).getAppProperty("C2M-BuySetup");
      // b selects which keyword is looked for. A missing or empty property always gives false.
      return showBuySetup != null && showBuySetup.length() != 0 ? (b ? showBuySetup.indexOf("menu") > -1 : showBuySetup.indexOf("exit") > -1) : false;
   }

   public static boolean isDemo() {
      String demo = ((MIDlet)CGame.midlet).getAppProperty("C2M-Demo");
      // A missing or empty property means demo mode.
      if (demo != null && demo.length() != 0) {
         // only one specific property value turns the demo mode off
         if (demo.trim().hashCode() == 231947905) {
            return false;
         }
         return true;
      } else {
         return true;
      }
   }

   void updateCanvasSize(Graphics g) {
      // The size source, in order: fixed size, then clip size, then canvas size.
      if (GameOptions.fixedScreen) {
         canvasWidth = GameOptions.fixedWidth;
         canvasHeight = GameOptions.fixedHeight;
      } else if (g != null && GameOptions.useClip && GameOptions.clipMode == 1) {
         canvasWidth = g.getClipWidth();
         canvasHeight = g.getClipHeight();
      } else {
         canvasWidth = getWidth();
         canvasHeight = getHeight();
      }

      // Integer steps truncate to multiples of 10. Example: width 176 gives 5280/13=406, /15=27,
      // so 270. Height 208 gives 6240/8=780, /20=39, so 390.
      screenWidth = TILE_PIXELS * canvasWidth / 13 / 15 * 10;
      screenHeight = TILE_PIXELS * canvasHeight / 8 / 20 * 10;
      // The back buffer is only recreated when the size it needs has changed.
      if (GameOptions.useBackBuffer && (screenBuffer == null || screenBuffer.getWidth() != canvasWidth || screenBuffer.getHeight() != canvasHeight)) {
         screenBuffer = Image.createImage(canvasWidth, canvasHeight);
      }

   }

   static void drawText(Graphics g, String t, int x, int y, int textAnchor) {
      drawText(g, t, x, y, 0, 0, textAnchor);
   }
    /** A loading step: the progress bar is painted only for the load that shows it (c true). */
    static void drawAndWait(int step, boolean showLoading) {
        if (showLoading)
            showProgress(step);
    }

    /** The state before this call is always kept in actorPrevState. */
    static void setActorState(int actor, int state) {
        actorPrevState[actor] = actorState[actor];
        actorState[actor] = state;
    }

    /** Every per-actor array, one entry for the player (0) and one for the ghost (1). */
    static void allocateActorArrays() {
        actorRow = new int[2]; actorCol = new int[2]; actorLayer = new int[2]; actorPreviousLayer = new int[2];
        posX = new int[2]; posY = new int[2]; posZ = new int[2];
        velX = new int[2]; velY = new int[2]; velZ = new int[2];
        actorSize = new int[] {30, 30};
        actorShrinkFixed = new int[] {4096, 4096};
        actorShrinkFactor = new int[] {1, 1};
        actorContactBlock = new int[] {-1, -1};
        actorSwitch = new short[] {-1, -1};
        actorBoxCorners = new int[2][2][24];
        actorSnapping = new boolean[2]; actorFallingThrough = new boolean[2];
        actorAboveBlocked = new boolean[2]; actorAheadAboveBlocked = new boolean[2]; actorBehindAboveBlocked = new boolean[2];
        actorAheadClear = new boolean[2]; actorFlushAgainstObstacle = new boolean[2]; actorFlushAgainstPlatform = new boolean[2];
        actorSnappedToPlatform = new boolean[2]; actorBehindClear = new boolean[2]; actorSupported = new boolean[2];
        actorPlatformAhead = new boolean[2]; actorClimbingPlatform = new boolean[2]; actorSnappedAtClimbStart = new boolean[2];
        actorAheadOffMap = new boolean[2]; actorBehindOffMap = new boolean[2];
        rollProgress = new int[2]; rollVelocity = new int[2]; accel = new int[2]; initialAcceleration = new int[2];
        rollsMade = new int[2]; rollsSinceStar = new int[2];
        inputAxis = new int[2]; inputSign = new int[2]; motionAxis = new int[2]; motionSign = new int[2];
        actorState = new int[2]; actorPrevState = new int[2]; fallStartHeight = new int[2];
        actorAnimation = new short[2]; actorAnimationFrame = new short[2]; actorPreviousAnimation = new short[2];
        actorDrawOffsetX = new int[2]; actorDrawOffsetY = new int[2];
    }

    /** Places an actor at rest, at normal size, on cell (cx, cy) of layer cz. */
    static void initActor(int a, int cx, int cy, int cz) {
        posX[a] = cx * TILE_PIXELS;
        posY[a] = cy * TILE_PIXELS;
        posZ[a] = cz * TILE_PIXELS;
        actorCol[a] = cx;
        actorRow[a] = cy;
        actorLayer[a] = cz;
        actorPreviousLayer[a] = cz;
        velX[a] = velY[a] = velZ[a] = 0;
        actorSize[a] = 30;
        actorShrinkFixed[a] = 4096;
        actorShrinkFactor[a] = 1;
        actorContactBlock[a] = -1;
        actorSwitch[a] = -1;
        rollProgress[a] = rollVelocity[a] = accel[a] = 0;
        inputAxis[a] = inputSign[a] = motionAxis[a] = motionSign[a] = 0;
        rollsMade[a] = rollsSinceStar[a] = 0;
        fallStartHeight[a] = posZ[a];
        boolean[][] flags = {actorSnapping, actorFallingThrough, actorAboveBlocked, actorAheadAboveBlocked, actorBehindAboveBlocked, actorAheadClear,
                actorFlushAgainstObstacle, actorFlushAgainstPlatform, actorSnappedToPlatform, actorBehindClear, actorSupported, actorPlatformAhead, actorClimbingPlatform,
                actorSnappedAtClimbStart, actorAheadOffMap, actorBehindOffMap};
        for (int k = 0; k < flags.length; k++)
            flags[k][a] = false;
        actorPrevState[a] = actorState[a] = 0;
        setActorAnimation(a, 0);
    }

    /** Builds box 0 and runs the checks that read it, every frame for every actor. */
    static void prepareActor(int i) {
        buildSpriteBox(i, 0);
        dropIfInsideTile(i);
        pushOutOfBlocks(i);
        collectTouchedStars(i);
    }

    /** Links the actor to the enabled switch on its cell and starts that switch's platforms. */
    static void pressSwitchUnderActor(int actor) {
        for (int i = 0; i < switchCount; i++) {
            if (switchEnabled[i] && switchPositionX[i] / TILE_PIXELS == actorCol[actor] && switchPositionY[i] / TILE_PIXELS == actorRow[actor]
                    && switchPositionZ[i] / TILE_PIXELS == actorLayer[actor]) {
                if (actor == 0)
                    activeIndex = i;
                if (actorSwitch[actor] != i) {
                    actorSwitch[actor] = (short) i;
                    for (int j = 0; j < switchTargetCount[i]; j++)
                        platformActive[switchTargets[i][j]] = 1;
                }
                return;
            }
        }
        actorSwitch[actor] = -1;
    }

    /** Block contact goes on while the actor holds a switch; it lets go once off its cell. */
    static void updateActorOnSwitch(int i) {
        updateBlockContact(i);
        int k = actorSwitch[i];
        if (switchPositionX[k] / TILE_PIXELS != actorCol[i] || switchPositionY[k] / TILE_PIXELS != actorRow[i] || switchPositionZ[k] / TILE_PIXELS != actorLayer[i]) {
            actorSwitch[i] = -1;
            if (i == 0)
                activeIndex = -1;
        }
    }

    /** Tile 14 under the player starts the ghost on that record's path, unless it already runs it. */
    static void triggerGhostPath(int actor) {
        if (actor != 0)
            return;
        for (int k = 0; k < ghostTriggerCount; k++) {
            if (ghostTriggerX[k] / TILE_PIXELS == actorCol[0] && ghostTriggerY[k] / TILE_PIXELS == actorRow[0] && ghostTriggerZ[k] / TILE_PIXELS == actorLayer[0]) {
                if (!(followingPath && pathTeleportIndex == k))
                    startPath(ghostTriggerPath[k], ghostTriggerGoalIndex[k]);
                return;
            }
        }
    }

    /** One frame of game logic for the current state; run paints it afterwards. */
    static void updateGame() {
        switch (CGame.state) {
            case 3:
                // In demo mode, play ends for good in the buy screen once the time is up. A frame
                // counts at most the 45 ms target, so a level load or a stall is not play.
                if (demoMode && (playTime += Math.min(frameInterval, 45)) > timeLimitMillis) {
                    hasStarted = true;
                    switchState(28);
                    break;
                }
                idleTicks++;
                if (!levelFinished)
                    levelTime++;
                // The ghost grows in (ghostGrowTicks), follows its path until the path's last time,
                // then shrinks out (ghostShrinkTicks).
                if (ghostGrowTicks > 0)
                    ghostGrowTicks--;
                if (!followingPath && ghostShrinkTicks > 0)
                    ghostShrinkTicks--;
                if (followingPath && ghostGrowTicks == 0 && ++pathClock > pathEnd && actorState[1] == 0)
                    stopPath();
                // A waypoint is the ghost's key from its cursor value on: a move pair as
                // the requestMove methods write it, or a pair of 0 that lets go.
                while (followingPath && pathPointIndex < pathLength - 1 && currentPath[3 + pathPointIndex * 3] <= pathClock) {
                    int k = 3 + pathPointIndex++ * 3;
                    inputAxis[1] = currentPath[k + 1];
                    inputSign[1] = currentPath[k + 2];
                    accel[1] = inputAxis[1] == 0 ? 0 : initialAcceleration[1];
                }
                drawCount = 0;
                updatePlatforms();
                updateFallingItems();
                addStarSprites();
                addExitSprite();
                if (followingPath || ghostShrinkTicks > 0)
                    updateActor(1);
                // The player is added last: the camera and the overlay read the last entry.
                updateActor(0);
                if (CGame.state != 3)
                    break;
                updateCamera();
                // A cube that fell off the board comes back at the last checkpoint.
                if (!levelFinished && posZ[0] < -600) {
                    fallCount++;
                    loadLevelState();
                }
                break;
            case 9:
                stateTicks++;
                break;
            case 12:
                if (creditsShowing)
                    creditsScroll += creditsScrollSpeed;
                break;
            case 17:
                loadLevel(levelToLoad, true);
                switchState(3);
                if (pauseAfterLoad) {
                    pauseAfterLoad = false;
                    switchState(6);
                }
                break;
        }
    }

}
