import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {


    static int screenHeight = 240;
    static boolean isGameOver = false;
    static boolean isLevelDone;
    static boolean isFrozen;
    static byte selectedFlag2 = 0;
    static int cursorIndex2 = 0;
    static int delayTicks = 0;
    static int currentIndex = 0;
    static int fadeStep;
    static String[] textLines;
    static int cameraX3;
    static int cameraY3;
    static int bestTime;
    static int hitCount;
    static int currentType;
    static int pendingTarget = -1;
    static int lastKey = -1;
    static int focusIndex = -1;
    static int bonusCount = 0;
    static boolean showLevelCounter;
    static int levelNumber;
    static short[][] frameTable;
    static short[] currentPath;
    static int chaseTarget;
    static int turnTicks;
    static Graphics backGraphics;
    static short[] animFrames;
    static short[] animStep;
    static int[] actorCol;
    static int[] actorRow;
    static int[] actorY;
    static int[] posX;
    static int[] posY;
    static int[] posZ;
    static int[] velX;
    static int[] velY;
    static int[] velZ;
    static int[] spriteSize;
    static int[] actorSpeed;
    static int[] actorDirection;
    static boolean[] actorAlive;
    static boolean[] actorDead;
    /**
     * -1 means the actor is on no block. Otherwise it holds an index into the block arrays.
     */
    static int[] actorTarget;
    static int[][][] actorFrames;
    static boolean[] actorJumping;
    static boolean[] actorFalling;
    static boolean[] actorFlip;
    static boolean[] actorStunned;
    static boolean[] actorShielded;
    static boolean[] actorPushed;
    static boolean[] actorLocked;
    static boolean[] actorSticky;
    static int platformCount;
    static byte[] platformFlags;
    static boolean[] itemActive;
    static int activeIndex;
    static short[] animStep2;
    static byte[] animActive;
    static byte[] animDirection;
    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockWidth;
    static short[] blockHeight;
    static short[] blockHealth;
    static int[] animX;
    static int[] animY;
    static int[] animZ;
    static byte[] enemyPointIndex;
    static byte[] enemyTarget;
    static short[] doorPosition;
    static short blockCount;
    static int activeSpriteCount;
    static int[] bumperRadius;
    static int[] bumperBaseRadius;
    static int[] bumperX;
    static int[] bumperY;
    static int[] bumperZ;
    static int[] bumperHitTimer;
    static int[] bumperFlash;
    static boolean[] bumperOffBoard;
    static int ballCount;
    static short[] ballMinX;
    static short[] ballMinY;
    static short[] ballMaxX;
    static short[] ballMaxY;
    static byte[] ballDirX;
    static byte[] ballDirY;
    /**
     * -1 makes loadLevelState use the level start. checkCheckpoint only ever raises this value.
     */
    static int activeCheckpoint;
    static int effectCount;
    static int[] effectX;
    static int[] effectY;
    static int[] effectZ;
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
    static byte[] enemyDeathFlag;
    static short[] enemyScore;
    static byte[] enemyGroup;
    static int[] bumperAnimX;
    static int[] bumperAnimY;
    static boolean[] lavaOn;
    static byte[] savedPlatformBytes;
    static short[][] speedTable;
    static short mapWidth;
    static short mapHeight;
    static byte mapLayers;
    /**
     * Indexed [layer][col + row * mapWidth] with cells of 30 units. Code reads only layers
     * 1..mapLayers and treats any other index as 0 (empty).
     */
    static byte[][] mapTiles;
    static int startX;
    static int startY;
    static int startZ;
    static int[] actorKnockback;
    static int[] accel;
    static int[] actorLaunchY;
    static int[] actorLaunchX;
    static int bonusCounter;
    static int bonusLimit;
    static int[] actorMoveX;
    static int[] actorMoveZ;
    static int[] actorFallSpeed;
    static int[] actorState;
    static int[] actorPrevState;
    static int[] actorStateTicks;
    static boolean isFlashing;
    static int bombTimer;

    /**
     * Stops the actor in place: state and tile go to 0, and all velocity and knockback are
     * cleared.
     */
    static void resetEntity(int idx) {

        setActorState(idx, 0);
        setTile(idx, 0);

        actorMoveZ[idx] = 0;
        actorKnockback[idx] = 0;

        velX[idx] = 0;
        velY[idx] = 0;
        velZ[idx] = 0;
    }

    /**
     * Returns result if the move or turn is accepted, and 0 after a reset.
     */
    static int moveEntity(int idx, int offsetX, int offsetY, int offsetZ, int axis, int sign, int result) {
        probeSurroundings(idx, posX[idx], posY[idx], posZ[idx], offsetX, offsetY, offsetZ);

        // A stunned actor on the ground only turns. Axis, sign and offsets are stored and heading
        // is left as it is.
        if (actorStunned[idx] && !actorFalling[idx] && !actorJumping[idx]) {
            playTurnEffect(idx, axis, sign);
            actorMoveZ[idx] = axis;
            actorFallSpeed[idx] = sign;
            velX[idx] = offsetX;
            velY[idx] = offsetY;
            velZ[idx] = offsetZ;
            return result;
        }
        // Any one of these conditions cancels the move and returns 0. The shift binds tighter than
        // <=, so only whole speed units count: a speed of 1 << 12 stops here unless the actor is
        // locked, and 2 << 12 gets past this test.
        if (actorTarget[idx] != -1 && blockHealth[actorTarget[idx]] > 0 || !actorFalling[idx] && actorStunned[idx]
                || actorFlip[idx] || !actorShielded[idx] || actorJumping[idx] || !actorPushed[idx]
                || !actorLocked[idx] && actorSpeed[idx] >> 12 <= 1) {
            resetEntity(idx);
            return 0;
        }
        setHeading(idx, offsetX, offsetY, axis, sign);
        return result;
    }

    // Checks the four corner tiles under the actor's footprint on its layer.
    static boolean collidesWithTile(int idx) {
        if (actorY[idx] > 0 && actorY[idx] <= mapLayers) {
            if (posX[idx] >= 0 && actorCol[idx] < mapWidth) {
                if (posY[idx] >= 0 && actorRow[idx] < mapHeight) {
                    // Between two layers (posZ not a multiple of 30) no tile is tested at all.
                    if (posZ[idx] % 30 != 0) {
                        return false;
                    }
                    if ((actorY[idx] > 0 && actorY[idx] <= mapLayers
                            && posX[idx] / 30 + posY[idx] / 30 * mapWidth >= 0
                            && posX[idx] / 30 + posY[idx] / 30 * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorY[idx]][posX[idx] / 30 + posY[idx] / 30 * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorY[idx] > 0 && actorY[idx] <= mapLayers
                            && (posX[idx] + spriteSize[idx] - 1) / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth >= 0
                            && (posX[idx] + spriteSize[idx] - 1) / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorY[idx]][(posX[idx] + spriteSize[idx] - 1) / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth]
                            : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorY[idx] > 0 && actorY[idx] <= mapLayers
                            && (posX[idx] + spriteSize[idx] - 1) / 30 + posY[idx] / 30 * mapWidth >= 0
                            && (posX[idx] + spriteSize[idx] - 1) / 30 + posY[idx] / 30 * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorY[idx]][(posX[idx] + spriteSize[idx] - 1) / 30 + posY[idx] / 30 * mapWidth] : (byte) 0) > 0) {
                        return true;
                    }
                    if ((actorY[idx] > 0 && actorY[idx] <= mapLayers
                            && posX[idx] / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth >= 0
                            && posX[idx] / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? mapTiles[actorY[idx]][posX[idx] / 30 + (posY[idx] + spriteSize[idx] - 1) / 30 * mapWidth] : (byte) 0) > 0) {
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
            // Only an actor at rest (animStep 0) is tested. It falls through when it is off its
            // sprite-size grid, off a whole layer, outside the map, or over an empty tile.
            if (animStep[actor] == 0 && (posX[actor] % spriteSize[actor] != 0 || posY[actor] % spriteSize[actor] != 0 || posZ[actor] % 30 != 0 || actorY[actor] <= 0 || posX[actor] < 0 || posY[actor] < 0 || actorCol[actor] >= mapWidth || actorRow[actor] >= mapHeight || (actorY[actor] > 0 && actorY[actor] <= mapLayers && actorCol[actor] + actorRow[actor] * mapWidth >= 0 && actorCol[actor] + actorRow[actor] * mapWidth < mapWidth * mapHeight ? mapTiles[actorY[actor]][actorCol[actor] + actorRow[actor] * mapWidth] : (byte) 0) <= 0)) {
                if (findItemAt(actor, 0) == -1 && !collidesWithWall(actor, 0)) {
                    if (!collidesWithTile(actor)) {
                        setActorState(actor, 3);
                        velZ[actor] = 0;
                        actorMoveZ[actor] = 0;
                        velX[actor] = 0;
                        velY[actor] = 0;
                        if (actor == 0 && showLevelCounter) {
                            endBonus();
                        }

                        // actorStateTicks stores the height (posZ) at which state 3 began, not a
                        // tick count. checkDropSpawn stores the same value.
                        actorStateTicks[actor] = posZ[actor];
                        if (actorPrevState[actor] == 2) {
                            actorMoveX[actor] = 0;
                        }
                    } else {
                        actorAlive[actor] = true;
                    }
                }
            } else {
                // Called only for its side effects; the result is not used.
                collidesWithWall(actor, 0);
            }
            return;
        }
    }

    static void checkBlockCollision(int idx) {
        int newPos;
        int tileStart;
        int num = 0;
        short step1 = animFrames[idx];
        short step2 = animStep[idx];
        short stepLimit = speedTable[0][step1];
        // Blocks are tested only late in a step: past half of stepLimit for a free actor, past a
        // quarter when already on a block. With stepLimit 10, a free actor starts testing at step
        // 6 and an attached one at step 3.
        if (actorTarget[idx] == -1 && step2 <= stepLimit / 2) {
            return;
        }
        if (actorTarget[idx] != -1 && step2 <= stepLimit / 4) {
            return;
        }
        // Flat tile index of the cell the actor is about to enter. A solid tile there (> 0) or a
        // layer outside 1..mapLayers means no block is checked.
        newPos = (posX[idx] + velX[idx]) / 30 + ((posY[idx] + velY[idx]) / 30) * mapWidth;
        if (actorY[idx] > 0 && actorY[idx] <= mapLayers) {
            tileStart = (actorY[idx] > 0 && actorY[idx] <= mapLayers && newPos >= 0 && newPos < mapWidth * mapHeight ? mapTiles[actorY[idx]][newPos] : (byte) 0);
            if (tileStart > 0) {
                return;
            }
        } else {
            return;
        }

        // Each block is a line segment at one Z. It runs along Y from (blockX, blockY) for
        // blockHeight units, or along X for blockWidth units, and a negative length runs toward
        // smaller values. Bounds are inclusive, and the first match wins.
        for (int block = 0; block < blockCount; block++) {
            if (block != actorTarget[idx]) {
                if (blockZ[block] == posZ[idx]) {
                    int newStartX = posX[idx] + velX[idx];
                    int newStartY = posY[idx] + velY[idx];
                    if (newStartX == blockX[block]) {
                        if (blockHeight[block] >= 0) {
                            if (newStartY >= blockY[block] && newStartY <= blockY[block] + blockHeight[block]) {
                                num = 1;
                                actorTarget[idx] = block;
                            }
                        } else if (blockHeight[block] < 0) {
                            if (newStartY <= blockY[block] && newStartY >= blockY[block] + blockHeight[block]) {
                                num = 1;
                                actorTarget[idx] = block;
                            }
                        }
                    } else if (newStartY == blockY[block]) {
                        if (blockWidth[block] >= 0) {
                            if (newStartX >= blockX[block] && newStartX <= blockX[block] + blockWidth[block]) {
                                num = 1;
                                actorTarget[idx] = block;
                            }
                        } else if (blockWidth[block] < 0) {
                            if (newStartX <= blockX[block] && newStartX >= blockX[block] + blockWidth[block]) {
                                num = 1;
                                actorTarget[idx] = block;
                            }
                        }
                    }
                    if (num != 0) {
                        return;
                    }
                }
            }
        }
    }

    static void checkSideCollision(int idx) {
        int num = 0;
        int startX = posX[idx];
        int startY = posY[idx];
        // Axis 1 moves along Y and axis 2 along X. The probe point is shifted one sprite size,
        // with sign 1 giving -Y on axis 1 and +X on axis 2.
        if (actorMoveZ[idx] == 1 && actorFallSpeed[idx] == 1) {
            startY -= spriteSize[idx];
        } else if (actorMoveZ[idx] == 1 && actorFallSpeed[idx] == -1) {
            startY += spriteSize[idx];
        } else if (actorMoveZ[idx] == 2 && actorFallSpeed[idx] == 1) {
            startX += spriteSize[idx];
        } else if (actorMoveZ[idx] == 2 && actorFallSpeed[idx] == -1) {
            startX -= spriteSize[idx];
        }

        actorSticky[idx] = false;
        for (int block = 0; block < blockCount; block++) {
            // In state 2 the actor's top (posZ + size) must lie within the 30 units below blockZ.
            // In state 1 after state 2, posZ must equal blockZ exactly.
            if ((actorState[idx] == 2 && (posZ[idx] + spriteSize[idx] >= blockZ[block] - 30 && posZ[idx] + spriteSize[idx] <= blockZ[block]))
                    || (actorState[idx] == 1 && actorPrevState[idx] == 2 && posZ[idx] == blockZ[block])) {

                // Sticky is set when the footprint overlaps the 30-unit cell at the block's far
                // end (X + width, Y + height), even if no block is targeted.
                if (!actorSticky[idx] && startX + spriteSize[idx] > blockX[block] + blockWidth[block] && startX < blockX[block] + blockWidth[block] + 30
                        && startY + spriteSize[idx] > blockY[block] + blockHeight[block] && startY < blockY[block] + blockHeight[block] + 30) {
                    actorSticky[idx] = true;
                }
                if (block != actorTarget[idx]) {
                    if (startX >= blockX[block] && startX + spriteSize[idx] <= blockX[block] + 30) {
                        if (blockHeight[block] >= 0) {
                            if (startY >= blockY[block] && startY + spriteSize[idx] <= blockY[block] + blockHeight[block] + 30) {
                                actorTarget[idx] = block;
                                num = 1;
                            }
                        } else if (blockHeight[block] < 0 && startY + spriteSize[idx] <= blockY[block] + 30 && startY >= blockY[block] + blockHeight[block]) {
                            actorTarget[idx] = block;
                            num = 1;
                        }
                    } else if (startY >= blockY[block] && startY + spriteSize[idx] <= blockY[block] + 30) {
                        if (blockWidth[block] >= 0) {
                            if (startX >= blockX[block] && startX + spriteSize[idx] <= blockX[block] + blockWidth[block] + 30) {
                                actorTarget[idx] = block;
                                num = 1;
                            }
                        } else if (blockWidth[block] < 0 && startX + spriteSize[idx] <= blockX[block] + 30 && startX >= blockX[block] + blockWidth[block]) {
                            actorTarget[idx] = block;
                            num = 1;
                        }
                    }
                    if (num != 0) {
                        actorSticky[idx] = true;
                        return;
                    }
                }
            }
        }
    }

    static void updateCollisions(int actor) {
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
        if (activeCheckpoint == -1) {
            initActor(0, startX, startY, startZ);
        } else {
            // initActor takes cell coordinates. The start values are passed as they are, while
            // checkpoint fields are in units of 30 and are divided.
            initActor(0, ballMinX[activeCheckpoint] / 30,
                    ballMinY[activeCheckpoint] / 30,
                    ballMaxY[activeCheckpoint] / 30);
        }
        // The X/Y pairing is crossed here and in saveLevelState, and the two must stay mirrored.
        actorLaunchY[0] = focusX;
        actorLaunchX[0] = focusY;
        actorDirection[0] = focusRow;
        // speed is kept in fixed point with 12 fractional bits
        actorSpeed[0] = actorDirection[0] << 12;
        // actorDirection must be non-zero. A value of 1 gives sprite size 30 and speed 4096, and a
        // value of 2 gives size 15 and speed 8192.
        spriteSize[0] = 30 / actorDirection[0];
        hitCount = focusPhase;
        System.arraycopy(bumperAnimY, 0, bumperFlash, 0, activeSpriteCount);
        System.arraycopy(bumperAnimX, 0, bumperZ, 0, activeSpriteCount);
        for (int i = 0; i < activeSpriteCount; i++) {
            if (bumperFlash[i] == 0) {
                bumperBaseRadius[i] = bumperRadius[i];
                bumperHitTimer[i] = 0;
                if (!bumperOffBoard[i]) {
                    // Puts tile 8 back for every bumper not yet flashed. handleTileEvent routes
                    // tile 8 to collectItem, so a bumper with bumperFlash 1 stays gone after a
                    // reload.
                    mapTiles[bumperZ[i] / 30]
                            [bumperX[i] / 30 + (bumperY[i] / 30) * mapWidth] = 8;
                }
            }
        }

        System.arraycopy(portalSeen, 0, doorOpen, 0, effectCount);
        System.arraycopy(enemyWakeFlag, 0, animActive, 0, blockCount);
        System.arraycopy(enemyRange, 0, animStep2, 0, blockCount);
        System.arraycopy(enemyHitCount, 0, animDirection, 0, blockCount);
        System.arraycopy(enemyLastX, 0, animX, 0, blockCount);
        System.arraycopy(enemyLastY, 0, animY, 0, blockCount);
        System.arraycopy(enemyLastZ, 0, animZ, 0, blockCount);
        System.arraycopy(enemyDeathFlag, 0, enemyTarget, 0, blockCount);
        System.arraycopy(enemyScore, 0, doorPosition, 0, blockCount);
        System.arraycopy(enemyGroup, 0, enemyPointIndex, 0, blockCount);

        for (int i = 0; i < blockCount; i++) {
            // animX/Y/Z hold 12 fractional bits, and block positions are their integer part. For
            // example, 60 << 12 = 245760 restores 60.
            blockX[i] = (short) (animX[i] >> 12);
            blockY[i] = (short) (animY[i] >> 12);
            blockZ[i] = (short) (animZ[i] >> 12);
        }

        System.arraycopy(lavaOn, 0, itemActive, 0, platformCount);
        System.arraycopy(savedPlatformBytes, 0, platformFlags, 0, platformCount);
    }

    /**
     * Every array restored in loadLevelState must be copied here too. Block X/Y/Z are rebuilt from
     * animX/Y/Z, so they are not saved.
     */
    static void saveLevelState() {
        focusX = actorLaunchY[0];
        focusY = actorLaunchX[0];
        focusRow = actorDirection[0];
        focusPhase = hitCount;

        System.arraycopy(doorOpen, 0, portalSeen, 0, effectCount);
        System.arraycopy(animActive, 0, enemyWakeFlag, 0, blockCount);
        System.arraycopy(animStep2, 0, enemyRange, 0, blockCount);
        System.arraycopy(animDirection, 0, enemyHitCount, 0, blockCount);
        System.arraycopy(animX, 0, enemyLastX, 0, blockCount);
        System.arraycopy(animY, 0, enemyLastY, 0, blockCount);
        System.arraycopy(animZ, 0, enemyLastZ, 0, blockCount);
        System.arraycopy(enemyTarget, 0, enemyDeathFlag, 0, blockCount);
        System.arraycopy(doorPosition, 0, enemyScore, 0, blockCount);
        System.arraycopy(enemyPointIndex, 0, enemyGroup, 0, blockCount);
        System.arraycopy(bumperFlash, 0, bumperAnimY, 0, activeSpriteCount);
        System.arraycopy(bumperZ, 0, bumperAnimX, 0, activeSpriteCount);
        System.arraycopy(platformFlags, 0, savedPlatformBytes, 0, platformCount);
        System.arraycopy(itemActive, 0, lavaOn, 0, platformCount);
    }

    static void checkCheckpoint(int actor) {
        if (actor != 0) {
            return;
        }

        for (int index = 0; index < ballCount; index++) {
            int cellX = ballMinX[index] / 30;
            int cellY = ballMinY[index] / 30;
            int cellZ = ballMaxX[index] / 30;
            // The zone spans ±ballDirX columns and ±ballDirY rows around the checkpoint cell, on
            // layer ballMaxX / 30. A cell of (5, 3) with dirX 1 and dirY 2 covers columns 4..6 and
            // rows 1..5.
            if (actorCol[actor] >= cellX - ballDirX[index] &&
                    actorRow[actor] >= cellY - ballDirY[index] &&
                    actorCol[actor] <= cellX + ballDirX[index] &&
                    actorRow[actor] <= cellY + ballDirY[index] &&
                    ballMaxX[index] / 30 == actorY[actor]) {
                // Only a higher index saves. Standing in the current or an earlier zone still ends
                // the scan without saving.
                if (index > activeCheckpoint) {
                    activeCheckpoint = index;
                    saveLevelState();
                }
                return;
            }

        }
    }

    static void collectItem(int actor) {
        // Skips actor 1 only, not every actor other than 0.
        if (actor == 1) {
            return;
        }
        for (int i = 0; i < activeSpriteCount; i++) {
            if (bumperX[i] / 30 == actorCol[actor] &&
                    bumperY[i] / 30 == actorRow[actor] &&
                    bumperZ[i] / 30 == actorY[actor]) {
                bumperFlash[i] = 1;
                break;
            }
        }
    }

    static void checkProjectileHits(int target, int minX, int minY, int minZ,
                                    int maxX, int maxY, int maxZ) {
        for (int index = 0; index < effectCount; index++) {
            if (doorOpen[index]) {
                int dx = (effectX[index] - posX[target]) / 30;
                int dy = (effectY[index] - posY[target]) / 30;
                int dz = (effectZ[index] - posZ[target]) / 30;
                // This is a coarse distance in whole cells, and the division truncates toward
                // zero. Offsets (2, 1, 0) give 5 and pass, while (2, 1, 1) give 6 and are skipped.
                if (dx * dx + dy * dy + dz * dz < 6) {
                    // Two sample points inside the effect cell, at 30 / 4 = 7 and 3 * 30 / 4 = 22
                    // along each axis.
                    int parts = 4;
                    int pointX1 = effectX[index] + (30 / parts);
                    int pointY1 = effectY[index] + (30 / parts);
                    int pointZ1 = effectZ[index] + (30 / parts);
                    int pointX2 = effectX[index] + ((parts - 1) * 30 / parts);
                    int pointY2 = effectY[index] + ((parts - 1) * 30 / parts);
                    int pointZ2 = effectZ[index] + ((parts - 1) * 30 / parts);
                    // A smaller sprite uses a single point at the cell centre (+15 on x and y) and
                    // just above its floor (z + 1).
                    if (spriteSize[target] != 30) {
                        int divisor = 2;
                        pointX1 = pointX2 = effectX[index] + (30 / divisor);
                        pointY1 = pointY2 = effectY[index] + (30 / divisor);
                        pointZ1 = pointZ2 = effectZ[index] + 1;
                    }
                    // Bounds are strict, so a point exactly on the box edge misses. A hit spends
                    // the effect, so each effect counts once.
                    if ((pointX1 > minX && pointX1 < maxX && pointY1 > minY && pointY1 < maxY && pointZ1 > minZ && pointZ1 < maxZ)
                            || (pointX2 > minX && pointX2 < maxX && pointY2 > minY && pointY2 < maxY && pointZ2 > minZ && pointZ2 < maxZ)) {
                        actorLaunchY[target] = 0;
                        bonusCounter = 0;
                        bonusLimit = 100;
                        doorOpen[index] = false;
                        hitCount++;
                        playFirstTrack();
                    }
                }
            }
        }
    }

    static void checkProjectileBox(int target) {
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
                minX = actorFrames[target][0][index * 3];
                minY = actorFrames[target][0][index * 3 + 1];
                minZ = actorFrames[target][0][index * 3 + 2];
                maxX = actorFrames[target][0][index * 3];
                maxY = actorFrames[target][0][index * 3 + 1];
                maxZ = actorFrames[target][0][index * 3 + 2];
            } else {
                // Point 0 seeds both min and max, so a value below min can never also be above
                // max, and else-if is enough.
                if (actorFrames[target][0][index * 3] < minX) {
                    minX = actorFrames[target][0][index * 3];
                } else if (actorFrames[target][0][index * 3] > maxX) {
                    maxX = actorFrames[target][0][index * 3];
                }
                if (actorFrames[target][0][index * 3 + 1] < minY) {
                    minY = actorFrames[target][0][index * 3 + 1];
                } else if (actorFrames[target][0][index * 3 + 1] > maxY) {
                    maxY = actorFrames[target][0][index * 3 + 1];
                }
                if (actorFrames[target][0][index * 3 + 2] < minZ) {
                    minZ = actorFrames[target][0][index * 3 + 2];
                } else if (actorFrames[target][0][index * 3 + 2] > maxZ) {
                    maxZ = actorFrames[target][0][index * 3 + 2];
                }
            }
        }
        checkProjectileHits(target, minX, minY, minZ, maxX, maxY, maxZ);
    }

    static void handleTileEvent(int actor) {
        if (actor == 0) {
            activeIndex = -1;
        }
        checkCheckpoint(actor);
        tryAcquireSlot(actor);
        if (actorY[actor] > 0 && actorY[actor] <= mapLayers && actorCol[actor] >= 0 && actorCol[actor] < mapWidth
                && actorRow[actor] >= 0 && actorRow[actor] < mapHeight) {
            switch (actorY[actor] > 0 && actorY[actor] <= mapLayers && actorCol[actor] + actorRow[actor] * mapWidth >= 0
                    && actorCol[actor] + actorRow[actor] * mapWidth < mapWidth * mapHeight
                    ? mapTiles[actorY[actor]][actorCol[actor] + actorRow[actor] * mapWidth] : (byte) 0) {
                // Tiles 0 and 1 trigger nothing. Coordinates outside the map or layer range also
                // skip the switch.
                case 1:
                case 0:
                    return;
                case 8:
                    collectItem(actor);
                    break;
                case 11:
                    isFlashing = true;
                    bombTimer = 0;
                    setActorState(actor, 0);
                    setTile(actor, 0);
                    accel[actor] = 0;
                    actorKnockback[actor] = 0;
                    actorMoveZ[actor] = 0;
                    break;
                case 14:
                    warpToCheckpoint(actor);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    static void checkDropSpawn(int idx) {
        if (actorDead[idx]) {
            return;
        }
        if (animStep[idx] != 0) {
            return;
        }
        // Rounds up to the layer that holds the top of the sprite. For posZ 30 and size 30, (30 +
        // 30 + 29) / 30 = 2. For posZ 35 and size 15, 79 / 30 = 2.
        int layer = (posZ[idx] + spriteSize[idx] + 30 - 1) / 30;
        if (actorCol[idx] >= 0 && actorCol[idx] < mapWidth && actorRow[idx] >= 0 && actorRow[idx] < mapHeight && layer > 0 && layer <= mapLayers) {
            if (!canMoveTo(layer,
                    posX[idx], posY[idx],
                    spriteSize[idx] - 1)) {
                // This entry into state 3 matches the one in settleEntity, and the two should
                // change together.
                actorDead[idx] = true;
                setActorState(idx, 3);
                velZ[idx] = 0;
                actorMoveZ[idx] = 0;
                velX[idx] = 0;
                velY[idx] = 0;
                if (idx == 0 && showLevelCounter) {
                    endBonus();
                }
                actorStateTicks[idx] = posZ[idx];
                if (actorPrevState[idx] == 2) {
                    actorMoveX[idx] = 0;
                }
            }
        }
    }


}
