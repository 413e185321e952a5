import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All game state is kept in static fields. instance is the canvas used for gameActionOf and
 * getKeyStates, so it must be set before any key is handled.
 */
final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static GameScreen instance;
    static int screenWidth = 180;
    static int screenHeight = 240;
    static boolean hasPendingText;
    static String pendingText;
    static String pendingCaption;
    static int[] resultHolder = new int[1];
    static boolean backToInfo = false;
    static boolean isPaused = false;
    static boolean isLoading = false;
    static boolean endingShown;
    static boolean endingFinished;
    static int endingTimer;
    static int idleTicks;
    static boolean isSuspended = false;
    static boolean needsRepaint;
    static boolean isRunning;
    /**
     * Ranges from 0 to levelFiles.length.
     */
    static int unlockedLevel = 0;
    static byte musicOn = 0;
    static byte soundOn = 0;
    static byte vibrationOn = 1;
    static int savedLevel = 0;
    static int stateTicks;
    static String[] textLines;
    static int nextState = -1;
    static int score;
    static int lives;
    static int stateTimer;
    static int frameCounter = 0;
    static int[] moveTimer;
    static Image[][] images;
    static int[] skyGradient;
    static short[] actorLink;
    static short[] actorType;
    static short[] actorDepthX;
    static short[] actorDepthY;
    static short[] actorElevation;
    static short[] actorState;
    static short[] actorScreenX;
    static short[] actorScreenY;
    static short[] actorWidth;
    static short[] actorHeight;
    static byte[][] tileIds;
    static byte[][] tileDepthX;
    static byte[][] tileDepthY;
    static byte[][] tileHeights;
    static short maxColumn;
    static short maxRow;
    static short blocksPerRow;
    static byte[] blockMask;
    static byte blockSize;
    static int currentLevel;
    static int levelToLoad;
    static int worldIndex = -1;
    static int cameraX;
    static int cameraY;
    static int[] pickupCounts;
    static int flashTimer;
    static int[] platformDirection;
    static int[] platformOffset;
    static boolean rainbowMode;
    static boolean rainbowInterrupted;
    static int colorPhase = 0;
    static int[] brightColors = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343,
            13434624, 16760638, 16750401};
    static int[] paleColors = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};
    /**
     * Indexed by tile id. -1 means the tile has no half variant for that side.
     */
    static byte[] rightHalfTiles = {-1, 2, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1};
    static byte[] leftHalfTiles = {-1, -1, -1, -1, 4, 4, 6, 6, 4, 4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1};
    static int menuCursor;
    static boolean waitForKey = false;
    static int lastKeyCode;
    /**
     * Phase of the last key event: 0 pressed, 1 released, 2 pressed and released. The initial 3
     * matches no dispatch mode.
     */
    static int keyPhase = 3;
    static int editMode = 0;
    static int selectedOption = 0;
    static String[] optionLabels = null;
    static int[] optionValues = null;
    /**
     * Level numbers are 1-based, and currentLevel equal to the length means the final level.
     */
    static String[] levelFiles = {"level101.bin", "level102.bin", "level103.bin", "level104.bin", "level105.bin",
            "level106.bin", "level107.bin", "level108.bin", "level109.bin", "level110.bin", "level111.bin",
            "level112.bin", "level113.bin", "level114.bin", "level115.bin"};
    public static int textAreaHeight = -1;

    static void handleGameKey(int keyCode) {
        idleTicks = 0;
        // Any key except 1000 and 1001 ends rainbow mode.
        if (rainbowMode && keyCode != 1000 && keyCode != 1001) {
            rainbowInterrupted = true;
        }
        // two direction keys held together move diagonally
        if (editMode == 0 && (instance.gameActionOf(keyCode) == 1 || instance.gameActionOf(keyCode) == 2
                || instance.gameActionOf(keyCode) == 5 || instance.gameActionOf(keyCode) == 6)) {
            // The bits are GameCanvas UP_PRESSED (2), LEFT_PRESSED (4), RIGHT_PRESSED (0x20) and
            // DOWN_PRESSED (0x40). Diagonal moves here always pass 0, not editMode.
            int keyStates = instance.getKeyStates();
            if ((keyStates & 4) != 0 && (keyStates & 2) != 0) {
                moveUpLeft(0);
                return;
            }
            if ((keyStates & 4) != 0 && (keyStates & 0x40) != 0) {
                moveDownLeft(0);
                return;
            }
            if ((keyStates & 0x20) != 0 && (keyStates & 0x40) != 0) {
                moveDownRight(0);
                return;
            }
            if ((keyStates & 0x20) != 0 && (keyStates & 2) != 0) {
                moveUpRight(0);
                return;
            }
        }
        // Digit keys 1, 3, 4 and 6 move diagonally. Keys 2, 5 and 8 are swallowed here so they
        // never reach gameActionOf, where phones commonly map them to UP, FIRE and DOWN.
        switch (keyCode) {
            case 49:
                moveUpLeft(editMode);
                return;
            case 50:
                return;
            case 51:
                moveUpRight(editMode);
                return;
            case 52:
                moveDownLeft(editMode);
                return;
            case 53:
                return;
            case 54:
                moveDownRight(editMode);
                return;
            case 56:
                return;
            default:
                // A single direction still moves diagonally: up goes up-right, left up-left, right
                // down-right and down down-left. Key 1000 opens the pause menu, state 6.
                switch (instance.gameActionOf(keyCode)) {
                    case 1:
                        moveUpRight(editMode);
                        return;
                    case 2:
                        moveUpLeft(editMode);
                        return;
                    case 5:
                        moveDownRight(editMode);
                        return;
                    case 6:
                        moveDownLeft(editMode);
                        return;
                    default:
                        if (keyCode == 1000) {
                            setState(6);
                        }
                        return;
                }
        }
    }

    static void handleMenuKey(int keyCode) {
        switch (CGame.state) {
            case 2:
                if (isCheatKey(keyCode)) {
                    CGame.stopSound();
                    CGame.playSound(20);
                }
                switch (instance.gameActionOf(keyCode)) {
                    case 1:
                        // Adding the length before % keeps the index non-negative, since Java's %
                        // keeps the dividend's sign.
                        selectedOption = (selectedOption - 1 + optionLabels.length) % optionLabels.length;
                        return;
                    case 6:
                        selectedOption = (selectedOption + 1 + optionLabels.length) % optionLabels.length;
                        return;
                    default:
                        if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                            break;
                        }
                        setState(optionValues[selectedOption]);
                        break;
                }
                break;
            case 4:
                {
                    if (isCheatKey(keyCode) && unlockedLevel < levelFiles.length) {
                        unlockedLevel++;
                    }
                    if (keyCode == 1000) {
                        setState(2);
                        return;
                    }
                    // This menu has two items, or three once a level is unlocked. With progress
                    // they are: continue at savedLevel, level select, state 10. Without progress:
                    // start at level unlockedLevel + 1, state 10.
                    int optionCount = 2;
                    if (unlockedLevel > 0) {
                        optionCount++;
                    }
                    switch (instance.gameActionOf(keyCode)) {
                        case 1:
                            menuCursor = (menuCursor - 1 + optionCount) % optionCount;
                            return;
                        case 6:
                            menuCursor = (menuCursor + 1) % optionCount;
                            return;
                        default:
                            if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                                break;
                            }
                            if (unlockedLevel > 0) {
                                if (menuCursor == 0) {
                                    levelToLoad = savedLevel;
                                    setState(17);
                                } else if (menuCursor == 1) {
                                    setState(5);
                                } else if (menuCursor == 2) {
                                    setState(10);
                                } else if (menuCursor == optionCount - 1) {
                                    setState(2);
                                }
                            } else if (menuCursor == 0) {
                                levelToLoad = unlockedLevel + 1;
                                setState(17);
                            } else if (menuCursor == 1) {
                                setState(10);
                            } else if (menuCursor == optionCount - 1) {
                                setState(2);
                            }
                            return;
                    }
                    break;
                }
            case 5:
                if (isCheatKey(keyCode)) {
                    // The cheat key first jumps to two below the last level, then adds one per
                    // press up to levelFiles.length.
                    if (unlockedLevel < levelFiles.length - 2) {
                        unlockedLevel = levelFiles.length - 2;
                    } else if (unlockedLevel < levelFiles.length) {
                        unlockedLevel++;
                    }
                }
                switch (instance.gameActionOf(keyCode)) {
                    case 1:
                    case 2:
                        // The cursor wraps between 0 and unlockedLevel, capped at the last index
                        // because unlockedLevel can equal the level count.
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = unlockedLevel;
                            if (menuCursor > levelFiles.length - 1) {
                                menuCursor = levelFiles.length - 1;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        menuCursor++;
                        if (menuCursor <= unlockedLevel && menuCursor <= levelFiles.length - 1) {
                            break;
                        }
                        menuCursor = 0;
                        break;
                    default:
                        break;
                }
                if (keyCode != 1000) {
                    if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                        break;
                    }
                    // Cursor 0 is level 1.
                    levelToLoad = menuCursor + 1;
                    setState(17);
                    break;
                }
                setState(4);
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
                    if (GameOptions.soundToggleHidden) {
                        itemCount--;
                        mainMenuItem--;
                        exitItem--;
                        // -1 never equals the cursor, so the hidden sound item cannot be selected.
                        soundItem = -1;
                    }
                    switch (instance.gameActionOf(keyCode)) {
                        case 1:
                            menuCursor = (menuCursor - 1 + itemCount) % itemCount;
                            return;
                        case 2:
                        case 5:
                        case 8:
                            // Left, right and fire toggle music or sound at once and return, so
                            // fire on these items never reaches the selection code below.
                            if (menuCursor == musicItem) {
                                toggleMusic();
                                return;
                            }
                            if (menuCursor == soundItem) {
                                toggleSound();
                                return;
                            }
                            break;
                        case 6:
                            menuCursor = (menuCursor + 1) % itemCount;
                            return;
                        default:
                            break;
                    }
                    if (keyCode == 1000) {
                        // Resume sets the state directly, while restart reloads the level first
                        // and goes through setState.
                        CGame.state = 3;
                        return;
                    }
                    if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                        break;
                    }
                    if (menuCursor == resumeItem) {
                        CGame.state = 3;
                    } else if (menuCursor == restartItem) {
                        loadLevel(currentLevel, false);
                        setState(3);
                    } else if (menuCursor == mainMenuItem) {
                        setState(2);
                    } else if (menuCursor == exitItem) {
                        setState(69);
                    } else if (menuCursor == musicItem) {
                        toggleMusic();
                    } else if (menuCursor == soundItem) {
                        toggleSound();
                    }
                    return;
                }
            case 7:
                if (keyCode == 1000) {
                    setState(2);
                }
                break;
            case 8:
                switch (instance.gameActionOf(keyCode)) {
                    case 1:
                        selectedOption = (selectedOption - 1 + optionLabels.length) % optionLabels.length;
                        return;
                    case 6:
                        selectedOption = (selectedOption + 1 + optionLabels.length) % optionLabels.length;
                        return;
                    default:
                        if (keyCode == 1000) {
                            setState(2);
                        }
                        if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                            break;
                        }
                        switch (optionValues[selectedOption]) {
                            case -3:
                                setState(2);
                                break;
                            case -2:
                                vibrationOn = (byte) (vibrationOn > 0 ? 0 : 1);
                                setState(8);
                                // Assigned after setState(8), so the cursor ends on item 1
                                // whatever setState leaves in it.
                                selectedOption = 1;
                                break;
                            case -1:
                                toggleMusic();
                                setState(8);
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
                if (stateTicks > 10 && (keyCode == 1001 || instance.gameActionOf(keyCode) == 8)) {
                    if (currentLevel == levelFiles.length) {
                        setState(12);
                        break;
                    }
                    // On the second-to-last level the ending is shown instead of the last level,
                    // unless that level is already unlocked.
                    if (currentLevel == levelFiles.length - 1 && unlockedLevel < currentLevel) {
                        setState(12);
                        break;
                    }
                    levelToLoad = currentLevel + 1;
                    setState(17);
                    break;
                }
                if (stateTicks > 10 && keyCode == 1000) {
                    loadLevel(currentLevel, false);
                    setState(3);
                }
                break;
            case 10:
                if (keyCode == 1000) {
                    setState(4);
                    break;
                }
                if (instance.gameActionOf(keyCode) != 2 && instance.gameActionOf(keyCode) != 1) {
                    if (keyCode != 1001 && instance.gameActionOf(keyCode) != 6 && instance.gameActionOf(keyCode) != 5 || textLines == null
                            || menuCursor >= textLines.length - 5 * textAreaHeight / 130) {
                        break;
                    }
                    menuCursor++;
                    break;
                }
                if (menuCursor > 0) {
                    menuCursor--;
                }
                break;
            case 12:
                // Any key while the ending is showing sets endingTimer to 10000.
                if (endingShown) {
                    endingTimer = 10000;
                }
                if (keyCode != 1000 && keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                    break;
                }
                // After the final level, the first confirm starts the ending and later ones leave
                // only once it has finished.
                if (currentLevel == levelFiles.length) {
                    if (!endingShown) {
                        endingShown = true;
                        break;
                    }
                    if (endingFinished) {
                        setState(2);
                    }
                    break;
                }
                setState(2);
                break;
            case 13:
                // Confirm turns music and sound on and 1000 turns both off. Other keys are
                // ignored.
                if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                    if (keyCode != 1000) {
                        break;
                    }
                    soundOn = 0;
                    musicOn = 0;
                } else {
                    musicOn = 1;
                    soundOn = 1;
                }
                setState(2);
                break;
            case 28:
                // Confirm hands pendingText to CGame.resultText. Key 1000 goes to state 69 if
                // backToInfo is set, otherwise to the main menu. Without pending text, any key
                // goes to 69.
                if (hasPendingText) {
                    if (keyCode != 1001 && instance.gameActionOf(keyCode) != 8) {
                        if (keyCode == 1000) {
                            if (backToInfo) {
                                setState(69);
                                break;
                            }
                            setState(2);
                        }
                        break;
                    }
                    CGame.resultText = pendingText;
                    setState(69);
                    return;
                }
                setState(69);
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
     * dispatchKey. While waitForKey is set, a key only resumes and is then dropped. State 0
     * ignores keys entirely.
     */
    protected void keyPressed(int keyCode) {
        if (waitForKey) {
            resumeFromWait();
            return;
        }
        if (CGame.state == 0) {
            return;
        }
        int translated = GameOptions.translateKey(instance, keyCode);
        keyPhase = 0;
        lastKeyCode = translated;
    }

    protected void keyReleased(int keyCode) {
        if (CGame.state == 0) {
            return;
        }
        int translated = GameOptions.translateKey(instance, keyCode);
        // A release that arrives before the press was consumed becomes phase 2, so both are
        // dispatched. Otherwise only the release is.
        if (keyPhase == 0) {
            keyPhase = 2;
        } else {
            keyPhase = 1;
        }
        lastKeyCode = translated;
    }

    // redraws the tiles that lie in front of the given actor; returns whether any were drawn
    static boolean drawTilesOverActor(Graphics graphics, int actor) {
        boolean drewAny = false;
        int startColumn;
        int startRow;
        int endColumn;
        int endRow;
        int depthX;
        int depthY;
        short elevation;
        if (actorType[actor] != 0 && actorType[actor] != 14) {
            short screenX = actorScreenX[actor];
            short screenY = actorScreenY[actor];
            // Cells are 13 pixels wide and 8 high. The range spans every cell the actor's
            // rectangle touches.
            startColumn = screenX / 13;
            startRow = screenY / 8;
            endColumn = (screenX + (actorWidth[actor] - 1)) / 13;
            endRow = (screenY + (actorHeight[actor] - 1)) / 8;
            if (startColumn < 0) {
                startColumn = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            // Only the outer ends are clamped. An actor wholly off the map gives an empty loop
            // rather than a bad index.
            if (endColumn > maxColumn) {
                endColumn = maxColumn;
            }
            if (endRow > maxRow) {
                endRow = maxRow;
            }
            depthX = actorDepthX[actor];
            depthY = actorDepthY[actor];
            elevation = actorElevation[actor];
        } else {
            short screenX = actorScreenX[actor];
            short screenY = actorScreenY[actor];
            int margin = 0;
            // After 100 idle ticks the range widens by 8 pixels on each side.
            if (idleTicks >= 100) {
                margin = 8;
            }
            startColumn = (screenX - margin) / 13;
            startRow = screenY / 8;
            // Below state 30 the range reaches one pixel past the actor's edge, so an edge that
            // falls on a cell boundary also takes the next cell.
            if (actorState[actor] < 30) {
                endColumn = (screenX + (actorWidth[actor] + 2 * margin)) / 13;
                endRow = (screenY + actorHeight[actor]) / 8;
            } else {
                endColumn = (screenX + (actorWidth[actor] - 1) + 2 * margin) / 13;
                endRow = (screenY + (actorHeight[actor] - 1)) / 8;
            }
            if (startColumn < 0) {
                startColumn = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            if (endColumn > maxColumn) {
                endColumn = maxColumn;
            }
            if (endRow > maxRow) {
                endRow = maxRow;
            }
            depthX = actorDepthX[actor];
            depthY = actorDepthY[actor];
            elevation = actorElevation[actor];
            // While moveTimer[0] runs, the actor's depth is shifted by its linked platform, which
            // actorLink indexes. Each offset step moves it 15 depth units: along Y for direction
            // 1, back along X for direction 2.
            if (moveTimer[0] > 0) {
                if (platformDirection[actorLink[actor]] == 1) {
                    depthY += platformOffset[actorLink[actor]] * 30 / 2;
                } else if (platformDirection[actorLink[actor]] == 2) {
                    depthX -= platformOffset[actorLink[actor]] * 30 / 2;
                }
            }
        }
        for (int column = startColumn; column <= endColumn; column++) {
            for (int row = startRow; row <= endRow; row++) {
                // The map is split into square blocks of blockSize cells, numbered row by row with
                // blocksPerRow per row. Cell is the index inside its block.
                int block = column / blockSize + row / blockSize * blocksPerRow;
                // Tests the block's bit in the packed mask, most significant bit first: block 10
                // reads byte 1 shifted right by 5. Only blocks whose bit is set have tile data and
                // are checked.
                if ((blockMask[block / 8] >> 8 - (block % 8 + 1) & 1) == 1) {
                    int cell = column % blockSize + row % blockSize * blockSize;
                    int hitMask = 0;
                    int leftHit = 0;
                    int rightHit = 0;
                    // Each height byte packs two heights, the left half in the high nibble and the
                    // right half in the low one, in steps of 30. So 0x23 gives 60 and 90.
                    int leftHeight = (tileHeights[block][cell] >> 4 & 0xf) * 30;
                    int rightHeight = (tileHeights[block][cell] & 0xf) * 30;
                    // A half covers the actor only if it rises above the actor's elevation and the
                    // actor lies strictly in front of it on both depth axes. The depth arrays hold
                    // two entries per cell: left at cell*2, right at cell*2+1.
                    if (leftHeight > elevation) {
                        int limitX = (tileDepthX[block][cell * 2] + 1) * 30;
                        if (depthY < (tileDepthY[block][cell * 2] + 1) * 30 && depthX < limitX) {
                            hitMask = 1;
                        }
                    }
                    if (hitMask > 0) {
                        leftHit = 1;
                    }
                    if (rightHeight > elevation) {
                        int limitX = (tileDepthX[block][cell * 2 + 1] + 1) * 30;
                        if (depthY < (tileDepthY[block][cell * 2 + 1] + 1) * 30 && depthX < limitX) {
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
                        byte tile = tileIds[block][cell];
                        // Tile ids index both half tables, so they must lie in 0..20.
                        byte leftTile = leftHalfTiles[tile];
                        byte rightTile = rightHalfTiles[tile];
                        int xOffset = 0;
                        // When both halves are in front, the whole tile is redrawn. When only one
                        // is, the matching half-tile id is drawn, and -1 there means nothing is
                        // drawn.
                        if (leftHit != 0 && rightHit != 0) {
                            // The sheet is 7 tiles wide with tiles of 13x8 pixels, so tile 9 is
                            // cut from (26, 8). Anchor 20 is TOP|LEFT.
                            int tileColumn = tile % 7;
                            int tileRow = tile / 7;
                            graphics.drawRegion(images[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraX + xOffset,
                                    row * 8 - cameraY, 20);
                        } else if (leftHit != 0 && leftTile != -1) {
                            int tileColumn = leftTile % 7;
                            int tileRow = leftTile / 7;
                            graphics.drawRegion(images[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraX + xOffset,
                                    row * 8 - cameraY, 20);
                        } else if (rightHit != 0 && rightTile != -1) {
                            int tileColumn = rightTile % 7;
                            int tileRow = rightTile / 7;
                            graphics.drawRegion(images[23][0], tileColumn * 13, tileRow * 8, 13, 8, 0, column * 13 - cameraX + xOffset,
                                    row * 8 - cameraY, 20);
                        }
                    }
                }
            }
        }
        return drewAny;
    }

    /**
     * Fills skyGradient with one RGB colour per row. Worlds up to 1, including -1 before any world
     * is set, use the pale palette.
     */
    static void updateSkyColors() {
        int[] palette;
        if (worldIndex <= 1) {
            palette = paleColors;
        } else {
            palette = brightColors;
        }
        if (rainbowMode) {
            int colorIndex = frameCounter % palette.length;
            for (int row = 0; row < skyGradient.length; row++) {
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
                if (frameCounter % 2 == 0) {
                    shade += 50;
                }
                // The shade is added to each channel separately and each channel is clamped to
                // 0..255, so it cannot spill into its neighbour.
                int red = (palette[colorIndex] >> 16 & 0xff) + shade;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
                int green = (palette[colorIndex] >> 8 & 0xff) + shade;
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
                int blue = (palette[colorIndex] & 0xff) + shade;
                if (blue > 255) {
                    blue = 255;
                } else if (blue < 0) {
                    blue = 0;
                }
                skyGradient[row] = red << 16 | green << 8 | blue;
            }
        } else {
            // With all 22 items missing, the phase advances 4352 per frame, a little over one
            // palette step. With none missing it advances 256, one step every 16 frames. Counts
            // above 22 also give the slowest speed.
            int missing = 22 - pickupCounts[0];
            if (missing < 0) {
                missing = 0;
            }
            // the colours cycle faster the more items are missing; phase is 20.12 fixed point
            int speed = (missing << 12) / 22 + 256;
            colorPhase += speed;
            int horizon = 11;
            int topBoost = 100;
            int fadeStep = 14;
            int flashBoost = 60;
            // Per world: horizon is the unshaded row, topBoost the lightening at row 0, fadeStep
            // the darkening per row below the horizon, and flashBoost the extra on flash frames.
            if (worldIndex == 0) {
                horizon = 9;
                topBoost = 50;
                fadeStep = 10;
                flashBoost = 60;
            } else if (worldIndex == 1) {
                horizon = 8;
                topBoost = 50;
                fadeStep = 10;
                flashBoost = 60;
            } else if (worldIndex == 2) {
                horizon = 11;
                topBoost = 100;
                fadeStep = 12;
                flashBoost = 50;
            } else if (worldIndex == 3) {
                horizon = 10;
                topBoost = 90;
                fadeStep = 10;
                flashBoost = 45;
            }
            for (int row = 0; row < skyGradient.length; row++) {
                // The integer part of the phase picks the colour and the 12 fraction bits blend
                // toward the next one. The index wraps, so the last colour blends into the first.
                int fromIndex = (colorPhase >> 12) % palette.length;
                int toIndex = (fromIndex + 1) % palette.length;
                int shade;
                if (row < horizon) {
                    shade = (horizon - row) * topBoost / horizon;
                } else if (row > horizon) {
                    shade = -fadeStep * (row - horizon);
                } else {
                    shade = 0;
                }
                int flash = 0;
                // The flash grows sparser as flashTimer runs down: every 2nd frame above 50, every
                // 3rd from 26 to 50, and every 5th at 25 and below.
                if (flashTimer > 0) {
                    if (flashTimer > 50 && frameCounter % 2 == 0) {
                        flash = 1;
                    } else if (flashTimer > 25 && flashTimer <= 50 && frameCounter % 3 == 0) {
                        flash = 1;
                    } else if (flashTimer <= 25 && frameCounter % 5 == 0) {
                        flash = 1;
                    }
                    if (flash != 0) {
                        shade += flashBoost;
                    }
                }
                // A blend of 2048 gives the midpoint of the two colours.
                int blend = colorPhase % 4096;
                int fromRed = palette[fromIndex] >> 16 & 0xff;
                int red = fromRed + ((palette[toIndex] >> 16 & 0xff) - fromRed) * blend / 4096 + shade;
                if (red > 255) {
                    red = 255;
                } else if (red < 0) {
                    red = 0;
                }
                int fromGreen = palette[fromIndex] >> 8 & 0xff;
                int green = fromGreen + ((palette[toIndex] >> 8 & 0xff) - fromGreen) * blend / 4096 + shade;
                if (green > 255) {
                    green = 255;
                } else if (green < 0) {
                    green = 0;
                }
                int fromBlue = palette[fromIndex] & 0xff;
                int blue = fromBlue + ((palette[toIndex] & 0xff) - fromBlue) * blend / 4096 + shade;
                if (blue > 255) {
                    blue = 255;
                } else if (blue < 0) {
                    blue = 0;
                }
                skyGradient[row] = red << 16 | green << 8 | blue;
            }
        }
    }
}
