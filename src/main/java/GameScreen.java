import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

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

    static boolean demoMode = false;
    static boolean finished = false;
    static boolean gameOver;
    static boolean creditsDone;
    static int stateCounter;
    static int frameCounter2;
    static int bonusCount2;

    static boolean loading = false;
    static boolean soundEnabled;
    static boolean musicEnabled;

    static int unlockedLevels = 0;

    static byte animPhase = 0;
    static byte selectedFlag2 = 0;
    static byte levelIndex3 = 1;

    static byte pendingAction = 0;
    static int  cursorIndex2 = 0;
    static int  scrollOffset = 0;
    static int  levelCount;

    static int[] bestTimes,bestScores,bestStars;
    static int currentLevel = 0;
    static int totalStars = 0;
    static int score = 0;

    static boolean bonusActive;
    static int fadeStep;
    static int itemCount;
    static int coins;
    static int musicProgress;
    static int hudX3;
    static int frameCount2 ;
    static boolean textLoaded = false;
    static String[] messages;
    static String[] menuItems;
    static int fallCount;
    static int cameraX3, cameraY3;
    static int bestTime;
    static int mostHits;
    static int currentType;
    static int currentSlot = -1;
    static int selectedSlot = -1;
    static int hoverSlot = -1;
    static int bonusCount   = 0;
    static boolean bonusActive2;
    static byte bonusType;
    static int bonus;
    static int bonusTimer;
    static short[][] frameTable;

    static short[] currentPath;
    static int pathLength;
    static int pathEnd;
    static int pathStart;

    static boolean inGame;
    static int levelIndex;
    static int hudX;
    static int menuIndex;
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

    static int marginX;
    static int loadStep;

    static int cols;
    static int rows;
    static int pixelW; static int pixelH; static int drawW; static int drawH;

    static Image frameImage;

    static int animTick;
    static boolean animPaused;
    static int currentSlot2 = 0;
    static int frameNumber = 0;
    static int frameTick   = 0;

    static long frameStartTime;

    static long frameDuration;

    static int fps;
    static int framesThisSecond;
    static long fpsTimer;

    static short[] animFrames;
    static short[] animSequences;
    static short[] animStep;

    static int[] bodyTypes;
    static int[] bodyFlags;

    static int[] actorRow;
    static int[] actorCol;
    static int[] actorY;
    static int[] actorVisible;

    static int[] posX;
    static int[] posY;
    static int[] posZ;

    static int[] velX;
    static int[] velY;
    static int[] velZ;

    static int[] accelX;
    static int[] accelY;
    static int[] accelZ;

    static int[] actorLevel;
    static boolean[] actorAlive;
    static boolean[] actorActive;
    static int[] actorTimer;
    static int[] actorCounter;

    static int[][][] actorFrames;
    static boolean[] actorJumping;
    static boolean[] actorFalling;
    static boolean[] actorFlip;
    static boolean[] actorStunned;
    static boolean[] actorShielded;
    static boolean[] actorSolid;
    static boolean[] actorVisible2;
    static boolean[] actorPushed;
    static boolean[] actorLocked;
    static boolean[] actorSticky;
    static boolean[] actorBlinking;
    static boolean[] actorHidden;
    static boolean[] actorReversed;
    static boolean[] actorBurning;

    static short[] entityX;
    static short entityCount;
    static byte[]  tileData;
    static short[] entityY;
    static short[] entityZ;
    static int sectionCount;

    static int[] effectX;
    static int[] effectY;
    static int[] effectZ;

    static byte[] sectionData;
    static byte[] platformFlags;
    static byte[]  slotMode;
    static byte[]  slotActive;
    static byte[]  itemType;
    static short[] itemX;
    static short[] itemY;
    static byte[]  itemState;
    static byte[] switchSeq;
    static boolean[] itemActive;
    static short[] switchTimer;
    static short[][] switchTargets;
    static byte[] animActive;

    static int enemyCount;
    static int[] enemyLastX;
    static int[] enemyLastY;
    static int[] enemyLastZ;

    static short[] bulletX;
    static short[] bulletY;
    static int bulletCount;
    static int bulletSpeed;
    static int bulletTimer;

    static short[] frameDelay;

    static byte[] enemyAnimB;
    static byte[] enemyFrame;
    static byte[] animDirection;
    static byte[] enemyFlag;

    static short[][] enemyPathX;
    static short[][] enemyPathY;
    static short[][] enemyPathZ;

    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockWidth;
    static short[] blockHeight;
    static short[] blockHealth;

    static int[] doorX;
    static int[] doorY;
    static int[] doorZ;

    static short[] enemyTargetA;
    static short[] enemyTargetB;
    static short[] enemyTargetC;
    static byte[] enemyState;
    static byte[] enemyPointIndex;
    static short[] enemyTimer;
    static byte[] enemyPointCount;
    static byte[] doorState;
    static byte[] doorType;
    static short[] doorPosition;

    static short[][] bossPathX;
    static short[][] bossPathY;
    static short bossCount;
    static int[] bossX;

    static short ballCount;
    static int ballTimer;
    static int[] ballX;
    static int[] ballY;
    static int[] ballZ;
    static int[] ballMinX;
    static int[] ballMinY;
    static int[] ballMaxX;
    static int[] ballMaxY;
    static boolean[] ballActive;

    static int bumperCount;
    static int[] bumperX;
    static int[] bumperY;
    static int[] bumperZ;
    static byte[] bumperState;
    static byte[] bumperType;
    static byte[] bumperFrame;
    static short[] bumperRadius;

    static int boxCount;
    static short[] boxX;
    static short[] boxY;
    static short[] boxZ;
    static short[] boxSize;
    static byte[] boxState;
    static byte[] boxType;

    static int checkpointCount;
    static int checkpointIndex;
    static int[] checkpointX;
    static int[] checkpointY;
    static int[] checkpointZ;
    static byte[] checkpointState;
    static int[] checkpointTimer;
    static boolean[] checkpointReached;
    static byte[] checkpointType;

    static int teleportCount;
    static int teleportIndex;
    static int teleportTimer;
    static int teleportTarget;
    static boolean[] teleportActive;
    static byte[] teleportType;
    static short[] teleportLink;

    static byte[] switchState;
    static int[] switchX;
    static int[] switchY;
    static int[] switchZ;
    static byte[] switchType;
    static short[] switchLink;

    static byte[] triggerType;
    static int[] triggerX;
    static int[] triggerY;
    static boolean[] triggerFired;
    static byte[] triggerState;

    static boolean gameOverFlag = false;
    static boolean[] layerVisible;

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
    static byte[][] spriteFlags;
    static byte[][][] animData;
    static short[][][] animTimings;
    static byte[][][][] layerTiles;
    static byte[][][][] layerFlags;
    static byte[][][][] layerHeights;

    static int[] palette;
    static int[][] colorRamps;

    static short[] levelStartX;
    static short[] levelStartY;
    static short[] levelStartZ;
    static short[] levelGoalX;
    static short[] levelGoalY;
    static short[] levelGoalZ;
    static short[] levelWidth;
    static short[] levelHeight;
    static short[] levelDepth;
    static short[] levelTimeLimit;
    static short[] levelPar;
    static int[] levelFlags;

    static short[] cameraPathX;
    static short[] cameraPathY;
    static short[] cameraPathZ;
    static short[] cameraZoom;
    static short[] cameraAngle;
    static short[] cameraSpeed;
    static short cameraPathLength;
    static short[] cameraTargets;
    static short[][] cameraKeys;

    static short[][][] meshVertices;
    static short[][][] meshFaces;
    static short[][][] meshNormals;
    static short[][][] meshColors;
    static byte[][] meshFlags;
    static byte[][] meshTypes;
    static byte[][] meshLayers;
    static byte[][] meshShades;
    static byte[][] meshSides;

    static short viewX;
    static short viewY;
    static short viewZ;
    static short viewYaw;
    static short viewPitch;
    static short viewRoll;
    static byte viewMode;

    static byte[][] shadeTable;
    static byte[] shadeLevels;
    static byte shadeIndex;

    static short lightX;
    static short lightY;
    static short lightZ;
    static short lightPower;
    static short ambient;

    static int cubeX;
    static int cubeY;
    static int cubeTarget = -1;
    static int rollStep;
    static int rollDir;
    static int rollAxis;
    static int rollAngle;
    static int rollSpeed;
    static int rollTicks;
    static int rollCount;
    static short rollFrame;
    static int moveCount;
    static boolean moving;

    static int startX;
    static int startY;
    static int startZ;
    static int goalX;
    static int goalY;
    static int goalZ;
    static int spawnTimer;
    static int spawnCount;

    static boolean[] playerReady;
    static int[] playerX;
    static int[] playerY;
    static int[] accel;
    static int[] accelStep;
    static int[] accelLimit;
    static int[] actorMaxHealth;
    static int[] maxSpeeds = {8192, 8192};
    static int[] accelTable = {1024, 26};
    static int accelStepSize = 128;
    static int[] actorLaunchX;
    static int[] actorLaunchY;
    static int launchTimer;
    static int launchCount;
    static int[] actorMoveX;
    static int[] actorMoveY;
    static int[] actorMoveZ;
    static int[] actorFallSpeed;
    static int moveTicks;
    static int[] actorState;
    static int[] actorPrevState;
    static int[] actorStateTicks;

    static boolean turboMode;
    static boolean bombPending;
    static boolean exitFlag;
    static int exitTimer;
    static int exitDelay;
    static boolean rumbleOn = false;
    static int colorIndex = 0;

    static int[] paletteA = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343,
            13434624, 16760638, 16750401};
    static int[] paletteB = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};

    static byte[] dirIndexA = {-1, 2, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1};
    static byte[] dirIndexB = {-1, -1, -1, -1, 4, 4, 6, 6, 4, 4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1};

    // Rectangles (x, y, width, height) on a small grid, one group per shape
    static byte[][] digitRects = {{0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1}, {1, 0, 1, 1, 2, 0, 1, 5},
            {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1},
            {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5},
            {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1},
            {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1}, {0, 0, 3, 1, 2, 1, 1, 4},
            {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1},
            {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4}};
    static int digitSize;

    static Graphics offscreenGraphics = null;
    static boolean keyLocked = false;
    static boolean firstFrame = true;

    static long lastFrameTime = 0L;
    static long frameInterval = 0L;
    static boolean creditsTickFlag = true;

    static int loadProgress = 0;
    static int progressBarHeight;
    static Image splashImage;
    static Image logoImage;
    static boolean showSplash = false;
    static boolean showLogo = false;
    static String version;

    static int lastKeyAction;
    static int keyState = 3;
    static int playerIndex = 0;
    static int menuScroll = 0;
    static int menuCursor = 0;
    public static boolean showFps = false;
    public static boolean vibrationEnabled = true;
    public static boolean soundOptionEnabled = true;
    static int textLine = 0;
    static String[] chapterTitles = null;
    static int[] playerKeys = null;

    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int boxLeft;
    static int boxTop;
    static int boxRight;
    static int boxBottom;
    static int scrollY;
    static int scrollMax;
    static int pageIndex;
    static int pageCount;
    static int lineCount;
    static int lineHeight;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static int[] lineOffsets;
    static String[] levelNames;
    static short[] levelRecords;
    static short[] levelMaxStars;

    static String[] levelFileNames = {"level101.bin", "level102.bin", "level103.bin", "level104.bin", "level105.bin",
            "level106.bin", "level107.bin", "level108.bin", "level109.bin", "level110.bin", "level111.bin",
            "level112.bin", "level113.bin", "level114.bin", "level115.bin"};
    static byte[] layerCodesA = {3, 4, 5, 6};
    static byte[] layerCodesB = {7, 8, 9, 10};
    static byte[] levelOrder = null;
    static int musicIndex = 0;

    static boolean menuLoaded = false;
    static int lastMenuIndex = -100;

    /**
     * The first two entries equal menuMusicFiles.
     */
    static String[] musicFiles = new String[]{"select.mid", "00_menus.mid", "01_braintonik.mid", "02_cube_dance.mid", "03_essai_2.mid", "04_essai_01.mid", "05_test.mid", "06_mysterycube.mid", "07_03_EDGE.mid", "08_jungle.mid", "09_RetardTonic.mid", "10_oldschool_simon.mid", "11_planant.mid", };
    static String[] menuMusicFiles = {"select.mid", "00_menus.mid"};

    /**
     * -1 until measured. drawLoadingScreen uses these, so they must be set before the first
     * showProgress.
     */
    public static int screenWidth2 = -1;
    public static int screenHeight2 = -1;
    public static Image pauseImage = null;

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

    public void pauseGame(boolean silent) {
        // A non-silent pause is ignored during start-up (state 0) and shutdown (state 69).
        if ((!silent) && (CGame.state == 0 || CGame.state == 69))
            return;

        // Stops updateGame in run while painting goes on; resumeGame clears it.
        keyLocked = true;
        stopMusic();
        // A running game (state 3) moves to state 6; in state 17 only the finished flag is set.
        if (CGame.state == 3)
            setState(6);
        else if (CGame.state == 17)
            finished = true;
    }

    public void resumeGame() {
        keyLocked = false;
        // Sound is switched on again on resume whatever its state before the pause.
        soundEnabled = true;
        playNextTrack();
    }

    protected void hideNotify() {
        if (!Config.noAutoPause) {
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
        if(creditsTickFlag)
        {
            creditsTickFlag = false;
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

                dispatchKey(lastKeyAction,keyState);

                // Reset to the starting value 3 after dispatch, so any other key state reaches
                // dispatchKey for one frame only.
                keyState = 3;

                if (!gameOverFlag) {
                    if (keyLocked) {
                        // While input is locked, gameEnding is forced false so the paused screen
                        // keeps being painted.
                        gameEnding = false;
                    } else {
                        updateGame();
                    }

                    // A set gameEnding suppresses painting and the sleep for this pass only; it is
                    // cleared again at the end of every pass.
                    if (!gameEnding) {
                        paintFrame(((GameCanvas) instance).getGraphics());
                        ((GameCanvas) instance).flushGraphics();
                        frameTick = frameNumber;
                    }
                }

                frameDuration = System.currentTimeMillis() - frameStartTime;

                // Target frame time in ms. Example: a 20 ms frame sleeps 25 ms, about 22 frames a
                // second. A frame slower than the target still sleeps 1 ms.
                int nSleep = 45;

                if (bombPending) {
                    // With bombPending the target becomes 33 ms, or 0 (no wait) once exitFlag is
                    // set.
                    nSleep = exitFlag ? 0 : 33;
                }

                try {
                    // A fixed delay replaces the adaptive sleep entirely and ignores gameEnding.
                    if (Config.fixedDelay)
                        Thread.sleep(Config.delayMillis);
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
            if (Config.yieldLoop)
                quit = true;
        }
        // State 69 both ends the loop and destroys the midlet; pauseGame also ignores ordinary
        // pauses in this state.
        if (CGame.state == 69) {
            CGame.midlet.destroy();
        } else if (Config.yieldLoop) {
            Display.getDisplay(CGame.midlet).callSerially(this);
        }
    }

    static void showProgress(int percent) {
        loadProgress = percent;
        try {
            frameStartTime = System.currentTimeMillis();
            paintFrame(((GameCanvas) instance).getGraphics());
            ((GameCanvas) instance).flushGraphics();
            frameDuration = System.currentTimeMillis() - frameStartTime;
            // Every progress step costs at least 10 ms. Paint failures are swallowed so loading
            // goes on.
            Thread.sleep(10);
        } catch (Exception ex) {
        }
    }

    static void drawLoadingScreen(Graphics g) {

        g.setClip(0, 0, screenWidth2, screenHeight2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth2, screenHeight2);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth2, screenHeight2);

        if (showSplash)
            g.drawImage(splashImage, (screenWidth2/2) - (splashImage.getWidth()/2),
                    (screenHeight2/2) - (splashImage.getHeight()/2), 1 << 4
                            | 1 << 2);

        if (showLogo)
            g.drawImage(logoImage, (screenWidth2/2) - (logoImage.getWidth()/2), (screenHeight2/2) - (logoImage.getHeight()/2), 1 << 4 | 1 << 2);

        g.setColor(130,130,130);

        // The percentage text is drawn only on screens taller than 160 px.
        if(screenHeight2 > 160)
            drawText(g, new StringBuffer().append(loadProgress).append("%").toString(), 35, screenHeight2 - 2, 4096, 4096, 0x48);

        // The bar sits in the bottom strip, 9/130 of the screen height tall, and grows to
        // loadProgress percent of the width. Its thickness is at least 1 px. Example with 240 px:
        // the strip starts at 240 - 2160/130 = 224, and thickness 1 gives 240/130 = 1 px.
        g.fillRect(0,screenHeight2 - (9*screenHeight2) / 130, (loadProgress * screenWidth2) / 100, ((progressBarHeight * screenHeight2) / 130) < 1 ? 1 :((progressBarHeight * screenHeight2) / 130));
    }

    static void loadResources() {

        demoMode = isDemo();

        version = ((MIDlet) CGame.midlet).getAppProperty("MIDlet-Version");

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



        allocateLayers(24);
        allocateActorArrays();

        showProgress(7);

        loadSoundTable();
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
        InputStream is = CGame.openStream("cos.bin");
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
        for(int i = 2; i <= (9*screenHeight2) / 130; i++)
        {
            progressBarHeight = i;
            showProgress(100);
        }

        if(musicEnabled)
        {
        }

        // Texts are loaded before switching to state 13.
        loadTexts(pendingAction);
        setState(13);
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

    static void onStateChange(int code) {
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
                if (gameOver) {
                    frameCounter2 = 2000;
                }
                break;
            case 3:
                // Entering state 3 clears the player's move and accel, the bonus count and
                // exitFlag.
                actorMoveX[playerIndex] = 0;
                accel[playerIndex] = 0;
                bonusCount2 = 0;
                exitFlag = false;
                break;
        }
    }

    static void setPressedUp(int actor) {
        // The direction is encoded as the pair (actorMoveX, actorMoveY): up (2,-1), down (2,1),
        // right (1,1), left (1,-1). Each handler first sets accel to actorMaxHealth.
        accel[actor] = actorMaxHealth[actor];
        actorMoveX[actor] = 2;
        actorMoveY[actor] = -1;
        // A bonus starts only for actor 0, in actorState 2, when the new pair equals (actorMoveZ,
        // actorFallSpeed) and no bonus is active. Up and left start type 1; down and right start
        // type 0.
        if (actor == 0 && actorMoveX[actor] == actorMoveZ[actor] && actorFallSpeed[actor] == actorMoveY[actor] && actorState[actor] == 2) {
            if (!bonusActive2)
                startBonus((byte) 1);
        }
    }

    static void setPressedDown(int actor) {
        accel[actor] = actorMaxHealth[actor];
        actorMoveX[actor] = 2;
        actorMoveY[actor] = 1;
        if (actor == 0 && actorMoveX[actor] == actorMoveZ[actor] && actorFallSpeed[actor] == actorMoveY[actor] && actorState[actor] == 2) {
            if (!bonusActive2)
                startBonus((byte) 0);
        }
    }

    static void setPressedRight(int actor) {
        accel[actor] = actorMaxHealth[actor];
        actorMoveX[actor] = 1;
        actorMoveY[actor] = 1;
        if (actor == 0 && actorMoveX[actor] == actorMoveZ[actor] && actorFallSpeed[actor] == actorMoveY[actor] && actorState[actor] == 2) {
            if (!bonusActive2)
                startBonus((byte) 0);
        }
    }

    static void setPressedLeft(int actor) {
        accel[actor] = actorMaxHealth[actor];
        actorMoveX[actor] = 1;
        actorMoveY[actor] = -1;
        if (actor == 0 && actorMoveX[actor] == actorMoveZ[actor] && actorFallSpeed[actor] == actorMoveY[actor] && actorState[actor] == 2) {
            if (!bonusActive2) {
                startBonus((byte) 1);
            }
        }
    }

}
