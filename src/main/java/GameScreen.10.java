import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static int viewRangeX = 180;
    static int viewRangeY = 240;
    static boolean gameRunning = false;
    static int gameState;
    static boolean keyLocked;
    static int frameCounter = 0;
    static byte levelIndex = 0;
    static byte menuIndex = 0;
    static int scoreValue = 0;
    static int canvasWidth;
    static int canvasHeight;
    static int centerX;
    static int centerY;
    static String[] textLines;
    static int loadStep = 0;
    static int tickCount;
    static int lastTick;
    static int menuCursor;
    static int menuOffset;
    static int playerLives;
    static int[] actorTileX;
    static int[] actorTileY;
    static int[] actorTileZ;
    static int[] actorX;
    static int[] actorY;
    static int[] actorZ;
    static int[] actorVelX;
    static int[] actorVelY;
    static int[] actorVelZ;
    static int[] actorHeight;
    static int[] actorType;
    static int[] actorPlatform;
    static boolean[] actorPushing;
    static boolean[] actorAirborne;
    static boolean[] actorMoveFree;
    static boolean[] actorLeaving;
    static boolean[] actorOnPlatform;
    static short[] actorHeldItem;
    static short[] platformStep;
    static byte[] platformActive;
    static byte[] platformKind;
    static byte[] platformLoopTo;
    static byte[] platformDirection;
    static short[][] platformPathX;
    static short[][] platformPathY;
    static short[][] platformPathZ;
    static short[] platformX;
    static short[] platformY;
    static short[] platformZ;
    static short[] platformDeltaX;
    static short[] platformDeltaY;
    static short[] platformDeltaZ;
    static int[] platformFixedX;
    static int[] platformFixedY;
    static int[] platformFixedZ;
    static short[] platformLastX;
    static short[] platformLastY;
    static short[] platformLastZ;
    static byte[] platformRestFlag;
    static byte[] platformAnimFrame;
    static short[] platformAnimTimer;
    static byte[] platformWaypoint;
    static byte[] platformWaypointCount;
    static byte[] platformTripsLeft;
    static short[] platformWaitTimer;
    static short[][] platformWaitTimes;
    static short[][] platformSegmentSteps;
    static short platformCount;
    static int fallingBlockCount;
    static int[] fallingBlockDelay;
    static int[] fallingBlockX;
    static int[] fallingBlockY;
    static int[] fallingBlockZ;
    static int[] fallingBlockSpeed;
    static int[] fallingBlockState;
    static boolean[] fallingBlockKeepTile;
    static int effectCount;
    static int[] effectX;
    static int[] effectY;
    static int[] effectZ;
    static int[] effectFrame;
    static boolean[] effectVisible;
    static short[][] spriteWidths;
    static short[][] spriteHeights;
    static short[] drawObjectIndex;
    static short[] drawFrame;
    static short[] drawOrder;
    static short[] drawObjectType;
    static short[] drawSpriteSet;
    static short[] drawWorldX;
    static short[] drawWorldY;
    static short[] drawWorldZ;
    static short[] drawSizeX;
    static short[] drawSizeY;
    static short[] drawSizeZ;
    static short[] drawScreenX;
    static short[] drawScreenY;
    static short[] drawWidth;
    static short[] drawHeight;
    static short drawCount;
    static short[] spriteAnimCount;
    static short[][] spriteFrameCount;
    static short[][][] frameOffsetX;
    static short[][][] frameOffsetY;
    static short[][][] frameImage;
    static short[][][] frameDuration;
    static short mapWidth;
    static byte cameraTileZ;
    static byte[][] tileMap;
    static short cameraTileX;
    static short cameraTileY;
    static short cameraX;
    static short cameraY;
    static short cameraOffsetY;
    static int exitTileX;
    static int exitTileY;
    static int exitTileZ;
    static int exitFrame;
    static int[] actorMoveTimer;
    static int[] actorStepCount;
    static int[] actorPushAxis;
    static int[] actorPushDir;
    static int[] actorState;
    static boolean spritesHidden = false;

    // Handles an actor pushed sideways by the platform it stands against; returns false when the actor is not level with it.
    static boolean resolveSidePush(int i1) {
        // Returns false only when the actor's z matches neither the platform's current height nor
        // its height before this frame's move (platformZ minus platformDeltaZ).
        if (actorZ[i1] != platformZ[actorPlatform[i1]] && actorZ[i1] != platformZ[actorPlatform[i1]] - platformDeltaZ[actorPlatform[i1]]) {
            return false;
        }
        // A side contact counts only on an exact match after the actor's own velocity and the
        // platform's delta are both applied. Moving in −x, the actor must sit on the platform's
        // far face at platformX + 30.
        if (actorVelX[i1] > 0 && actorX[i1] + actorVelX[i1] + platformDeltaX[actorPlatform[i1]] == platformX[actorPlatform[i1]]
                || actorVelX[i1] < 0 && actorX[i1] + platformDeltaX[actorPlatform[i1]] == platformX[actorPlatform[i1]] + 30) {
            // A walking actor (state 1) that is airborne or pushing is released from the platform
            // instead of being carried.
            if (actorState[i1] == 1 && (actorVelX[i1] != 0 || actorVelY[i1] != 0) && (actorAirborne[i1] || actorPushing[i1])) {
                // It is also stopped dead, but only when it moves along an axis on which the
                // platform itself moves this frame.
                if (actorVelX[i1] != 0 && platformDeltaX[actorPlatform[i1]] != 0 || actorVelY[i1] != 0 && platformDeltaY[actorPlatform[i1]] != 0) {
                    setActorAnimation(i1, 0);
                    setActorAction(i1, 0);
                    actorStepCount[i1] = 0;
                    actorMoveTimer[i1] = 0;
                    actorPushAxis[i1] = 0;
                    actorVelX[i1] = 0;
                    actorVelY[i1] = 0;
                }
                actorPlatform[i1] = -1;
            } else {
                if (actorVelX[i1] < 0) {
                    // 122880 is 30 << 12, so this puts the actor on the platform's far face. For
                    // example, a platform at x = 60 places the actor at x = 90.
                    actorX[i1] = (short) (platformFixedX[actorPlatform[i1]] + 122880 >> 12);
                } else {
                    // Moving in +x, the actor is placed one velocity step short of the platform's
                    // fixed-point x.
                    actorX[i1] = (short) (platformFixedX[actorPlatform[i1]] - (actorVelX[i1] << 12) >> 12);
                }
                int i2 = 0;
                if (actorType[i1] != 1) {
                    // Other actor types keep their y offset from the platform's position before
                    // this frame's move. Type 1 stays on the platform's exact y.
                    i2 = actorY[i1] - (platformY[actorPlatform[i1]] - platformDeltaY[actorPlatform[i1]]);
                }
                actorY[i1] = (short) (platformFixedY[actorPlatform[i1]] >> 12) + i2;
                actorZ[i1] = (short) (platformFixedZ[actorPlatform[i1]] >> 12);
                // Tile coordinates are always whole-unit positions divided by the 30-unit tile
                // size.
                actorTileX[i1] = actorX[i1] / 30;
                actorTileY[i1] = actorY[i1] / 30;
                actorTileZ[i1] = actorZ[i1] / 30;
            }
        } else if (actorVelY[i1] > 0 && actorY[i1] + actorVelY[i1] + platformDeltaY[actorPlatform[i1]] == platformY[actorPlatform[i1]]
                || actorVelY[i1] < 0 && actorY[i1] + platformDeltaY[actorPlatform[i1]] == platformY[actorPlatform[i1]] + 30) {
            if (actorState[i1] == 1 && (actorVelX[i1] != 0 || actorVelY[i1] != 0) && (actorAirborne[i1] || actorPushing[i1])) {
                if (actorVelX[i1] != 0 && platformDeltaX[actorPlatform[i1]] != 0 || actorVelY[i1] != 0 && platformDeltaY[actorPlatform[i1]] != 0) {
                    setActorAnimation(i1, 0);
                    setActorAction(i1, 0);
                    actorStepCount[i1] = 0;
                    actorMoveTimer[i1] = 0;
                    actorPushAxis[i1] = 0;
                    actorVelX[i1] = 0;
                    actorVelY[i1] = 0;
                }
                actorPlatform[i1] = -1;
            } else {
                int i2 = 0;
                if (actorType[i1] != 1) {
                    i2 = actorX[i1] - (platformX[actorPlatform[i1]] - platformDeltaX[actorPlatform[i1]]);
                }
                actorX[i1] = (short) (platformFixedX[actorPlatform[i1]] >> 12) + i2;
                if (actorVelY[i1] < 0) {
                    actorY[i1] = (short) (platformFixedY[actorPlatform[i1]] + 122880 >> 12);
                } else {
                    actorY[i1] = (short) (platformFixedY[actorPlatform[i1]] - (actorVelY[i1] << 12) >> 12);
                }
                actorZ[i1] = (short) (platformFixedZ[actorPlatform[i1]] >> 12);
                actorTileX[i1] = actorX[i1] / 30;
                actorTileY[i1] = actorY[i1] / 30;
                actorTileZ[i1] = actorZ[i1] / 30;
            }
        }
        // This returns true whenever the actor is level with the platform, even if neither face
        // matched, so the caller then skips snapToPlatform.
        return true;
    }

    // Keeps an actor on top of (or beside) its platform while it moves.
    static void snapToPlatform(int i1) {
        // Only actors in state 2 are snapped; any other state leaves position and attachment
        // untouched.
        if (actorState[i1] == 2) {
            int i2 = 0;
            // When this flag is set, the actor is dropping off: it is leaving, or the platform's
            // move would take it into layer 0 with nothing solid at its own height.
            if (actorLeaving[i1]) {
                i2 = 1;
            } else if (actorTileZ[i1] > 0 && (actorZ[i1] + platformDeltaZ[actorPlatform[i1]]) / 30 == 0 && !isTileSolid(actorTileZ[i1], actorX[i1], actorY[i1], actorHeight[i1] - 1)) {
                i2 = 1;
            }
            // The actor stays attached unless it is airborne, or the platform is moving down while
            // the actor is dropping off. Otherwise it is detached below.
            if (!actorAirborne[i1] && (platformDeltaZ[actorPlatform[i1]] >= 0 || i2 == 0)) {
                // Both vertical contacts are matched against the platform's previous height
                // (platformZ − 30 − deltaZ), so the actor follows the platform's new height.
                if (actorZ[i1] + actorHeight[i1] == platformZ[actorPlatform[i1]] - 30 - platformDeltaZ[actorPlatform[i1]]) {
                    actorOnPlatform[i1] = true;
                    actorZ[i1] = platformZ[actorPlatform[i1]] - 30 - actorHeight[i1];
                } else if (actorZ[i1] == platformZ[actorPlatform[i1]] - 30 - platformDeltaZ[actorPlatform[i1]]) {
                    actorOnPlatform[i1] = true;
                    actorZ[i1] = platformZ[actorPlatform[i1]] - 30;
                }
                // The push axis and direction choose which face the actor is pinned to. Along the
                // other axis, type 1 is aligned to the platform and other types keep their offset.
                if (actorPushAxis[i1] == 1 && actorPushDir[i1] == 1) {
                    actorOnPlatform[i1] = true;
                    if (actorType[i1] != 1) {
                        int i3 = actorX[i1] - (platformX[actorPlatform[i1]] - platformDeltaX[actorPlatform[i1]]);
                        actorX[i1] = platformX[actorPlatform[i1]] + i3;
                    } else {
                        actorX[i1] = platformX[actorPlatform[i1]];
                    }
                    actorY[i1] = platformY[actorPlatform[i1]] + 30;
                } else if (actorPushAxis[i1] == 1 && actorPushDir[i1] == -1) {
                    actorOnPlatform[i1] = true;
                    if (actorType[i1] != 1) {
                        int i3 = actorX[i1] - (platformX[actorPlatform[i1]] - platformDeltaX[actorPlatform[i1]]);
                        actorX[i1] = platformX[actorPlatform[i1]] + i3;
                    } else {
                        actorX[i1] = platformX[actorPlatform[i1]];
                    }
                    actorY[i1] = platformY[actorPlatform[i1]] - actorHeight[i1];
                } else if (actorPushAxis[i1] == 2 && actorPushDir[i1] == 1) {
                    actorOnPlatform[i1] = true;
                    if (actorType[i1] != 1) {
                        int i3 = actorY[i1] - (platformY[actorPlatform[i1]] - platformDeltaY[actorPlatform[i1]]);
                        actorY[i1] = platformY[actorPlatform[i1]] + i3;
                    } else {
                        actorY[i1] = platformY[actorPlatform[i1]];
                    }
                    actorX[i1] = platformX[actorPlatform[i1]] - actorHeight[i1];
                } else if (actorPushAxis[i1] == 2 && actorPushDir[i1] == -1) {
                    actorOnPlatform[i1] = true;
                    if (actorType[i1] != 1) {
                        int i3 = actorY[i1] - (platformY[actorPlatform[i1]] - platformDeltaY[actorPlatform[i1]]);
                        actorY[i1] = platformY[actorPlatform[i1]] + i3;
                    } else {
                        actorY[i1] = platformY[actorPlatform[i1]];
                    }
                    actorX[i1] = platformX[actorPlatform[i1]] + 30;
                }
                // Tile coordinates are recomputed after every snap, since the caller compares them
                // with the values from before the move.
                actorTileX[i1] = actorX[i1] / 30;
                actorTileY[i1] = actorY[i1] / 30;
                actorTileZ[i1] = actorZ[i1] / 30;
            } else {
                actorPlatform[i1] = -1;
            }
        }
    }

    static void updateActorOnPlatform(int i1) {
        // When the platform did not move this frame, the method returns before updateFreeActor and
        // updateCarryingActor too.
        if (actorPlatform[i1] != -1 && platformDeltaX[actorPlatform[i1]] == 0 && platformDeltaY[actorPlatform[i1]] == 0 && platformDeltaZ[actorPlatform[i1]] == 0) {
            return;
        }
        if (actorPlatform[i1] != -1 && actorState[i1] != 4) {
            // Both the combined motion and the platform's motion alone must be free, as reported
            // in actorMoveFree. If either is blocked, the actor is detached.
            checkActorMove(i1, actorX[i1], actorY[i1], actorZ[i1], platformDeltaX[actorPlatform[i1]] + actorVelX[i1], platformDeltaY[actorPlatform[i1]] + actorVelY[i1], platformDeltaZ[actorPlatform[i1]] + actorVelZ[i1]);
            if (actorMoveFree[i1]) {
                checkActorMove(i1, actorX[i1], actorY[i1], actorZ[i1], platformDeltaX[actorPlatform[i1]], platformDeltaY[actorPlatform[i1]], platformDeltaZ[actorPlatform[i1]]);
                if (actorMoveFree[i1]) {
                    int i2 = actorTileX[i1];
                    int i3 = actorTileY[i1];
                    int i4 = actorTileZ[i1];
                    // When resolveCrush reports a hit, the rest of this frame's update for the
                    // actor is skipped.
                    if (resolveCrush(i1)) {
                        return;
                    }
                    // The order matters: vertical push first, then side push, and snapToPlatform
                    // only when neither applied.
                    if (!resolveVerticalPush(i1) && !resolveSidePush(i1)) {
                        snapToPlatform(i1);
                    }
                    // Tile coordinates from before the move are compared here, so
                    // onActorTileChanged fires once per actual tile change.
                    if (i2 != actorTileX[i1] || i3 != actorTileY[i1] || i4 != actorTileZ[i1]) {
                        onActorTileChanged(i1);
                    }
                } else {
                    actorPlatform[i1] = -1;
                }
            } else {
                actorPlatform[i1] = -1;
            }
        }
        // A held item of −1 means empty hands.
        if (actorHeldItem[i1] == -1) {
            updateFreeActor(i1);
        } else {
            updateCarryingActor(i1);
        }
    }

    // Queues the platform's sprite when it lies near the player.
    static void addPlatformSprite(int i1) {
        if (!spritesHidden && drawCount < 49 && Math.abs(platformX[i1] - actorX[0]) <= viewRangeX && Math.abs(platformY[i1] - actorY[0]) <= viewRangeY) {
            int i2 = platformKind[i1] == 0 ? 10 : 11;
            drawWidth[drawCount] = spriteWidths[i2][0];
            drawHeight[drawCount] = spriteHeights[i2][0];
            // This is an isometric projection, with 30 units per tile giving 13 px across, 8 px
            // down and 16 px per height unit of 30. For x = 60, y = 30, z = 30, this gives screen
            // x = cameraX + 13 and screen y = cameraY + cameraOffsetY + 9.
            drawScreenX[drawCount] = (short) (13 * (platformX[i1] - platformY[i1]) / 30 + cameraX);
            drawScreenY[drawCount] = (short) (8 * (platformX[i1] + platformY[i1]) / 30 + cameraY + cameraOffsetY - 16 * platformZ[i1] / 30 + 1);
            // isSpriteOnScreen takes no arguments, so the slot's screen rectangle is written
            // first. If it rejects the sprite, drawCount is not advanced and the slot is reused.
            if (isSpriteOnScreen()) {
                // The rest flag is cleared whenever the platform is drawn at a position different
                // from its last drawn one.
                if (platformLastX[i1] != platformX[i1] || platformLastY[i1] != platformY[i1] || platformLastZ[i1] != platformZ[i1]) {
                    platformRestFlag[i1] = 0;
                }
                platformLastX[i1] = platformX[i1];
                platformLastY[i1] = platformY[i1];
                platformLastZ[i1] = platformZ[i1];
                drawSpriteSet[drawCount] = (short) (platformKind[i1] == 0 ? 10 : 11);
                drawObjectIndex[drawCount] = (short) i1;
                if (spriteAnimCount[10] > 0 && spriteFrameCount[10][0] > 1) {
                    drawFrame[drawCount] = (short) platformAnimFrame[i1];
                } else {
                    drawFrame[drawCount] = 0;
                }
                drawOrder[drawCount] = drawCount;
                drawObjectType[drawCount] = 1;
                drawWorldX[drawCount] = platformX[i1];
                drawWorldY[drawCount] = platformY[i1];
                // Kind 0 platforms are 15 units thick and use sprite set 10; other kinds are 30
                // thick and use set 11. The box spans downward from platformZ.
                drawWorldZ[drawCount] = (short) (platformZ[i1] - (platformKind[i1] == 0 ? 15 : 30));
                drawSizeX[drawCount] = 30;
                drawSizeY[drawCount] = 30;
                drawSizeZ[drawCount] = (short) ((platformKind[i1] == 0 ? 15 : 30) - 1);
                drawCount++;
            }
        }
    }

    static void animatePlatform(int i1) {
        if (spriteAnimCount[10] > 0 && spriteFrameCount[10][0] > 1 && platformAnimFrame[i1] >= 0) {
            // The timer rises by 60 per frame and is compared with the current frame's duration
            // from sprite set 10, animation 0.
            if (platformAnimTimer[i1] >= frameDuration[10][0][platformAnimFrame[i1]]) {
                platformAnimFrame[i1] = (byte) ((platformAnimFrame[i1] + 1) % spriteFrameCount[10][0]);
                // frame 0 is the idle frame, so a running loop skips it
                if (platformAnimFrame[i1] == 0 && spriteFrameCount[10][0] > 1) {
                    platformAnimFrame[i1] = 1;
                }
                platformAnimTimer[i1] = 0;
            }
            platformAnimTimer[i1] += 60;
        }
    }

    // Moves every platform along its waypoints in 20.12 fixed point.
    static void updatePlatforms() {
        for (int i1 = platformCount - 1; i1 >= 0; i1--) {
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            int i5 = platformFixedX[i1];
            int i6 = platformFixedY[i1];
            int i7 = platformFixedZ[i1];
            byte b1 = platformWaypoint[i1];
            // Deltas are zeroed every frame, so a waiting, stopped or inactive platform reports no
            // motion to actors riding it.
            platformDeltaX[i1] = 0;
            platformDeltaY[i1] = 0;
            platformDeltaZ[i1] = 0;
            // tripsLeft is decremented only while positive, so a negative count never reaches 0
            // and the platform runs until deactivated another way.
            if (platformTripsLeft[i1] != 0 && platformActive[i1] != 0) {
                if (platformWaitTimer[i1] == 0) {
                    animatePlatform(i1);
                    byte b2;
                    // From the last waypoint, loopTo 0 targets the same waypoint (a zero-length
                    // segment). Otherwise loopTo is a 1-based index of the waypoint to run to.
                    if (b1 == platformWaypointCount[i1] - 1) {
                        if (platformLoopTo[i1] == 0) {
                            b2 = b1;
                        } else {
                            b2 = (byte) (platformLoopTo[i1] - 1);
                        }
                    } else {
                        b2 = (byte) ((b1 + 1) % platformPathX[i1].length);
                    }
                    if (b2 != -1) {
                        // Waypoints are stored in tiles and converted to units (×30) and then to
                        // 20.12 fixed point. For example, tile 3 becomes 90 units, which is
                        // 368640.
                        int i8 = platformPathX[i1][b2] * 30 << 12;
                        int i9 = platformPathY[i1][b2] * 30 << 12;
                        int i10 = platformPathZ[i1][b2] * 30 << 12;
                        int i11 = platformPathX[i1][b1] * 30 << 12;
                        int i12 = platformPathY[i1][b1] * 30 << 12;
                        int i13 = platformPathZ[i1][b1] * 30 << 12;
                        // Segment step counts are indexed by the destination waypoint. A count of
                        // 0 leaves the platform where it is.
                        if (platformSegmentSteps[i1][b2] != 0) {
                            // This is linear interpolation. From tile 2 to tile 3 in 10 steps,
                            // step 5 gives 245760 + 5·122880/10 = 307200, which is 75 units. step
                            // × distance must fit in an int.
                            platformFixedX[i1] = i11 + platformStep[i1] * (i8 - i11) / platformSegmentSteps[i1][b2];
                            platformFixedY[i1] = i12 + platformStep[i1] * (i9 - i12) / platformSegmentSteps[i1][b2];
                            platformFixedZ[i1] = i13 + platformStep[i1] * (i10 - i13) / platformSegmentSteps[i1][b2];
                            platformDeltaX[i1] = platformX[i1];
                            platformDeltaY[i1] = platformY[i1];
                            platformDeltaZ[i1] = platformZ[i1];
                            platformX[i1] = (short) (platformFixedX[i1] >> 12);
                            platformY[i1] = (short) (platformFixedY[i1] >> 12);
                            platformZ[i1] = (short) (platformFixedZ[i1] >> 12);
                            // The delta is the change in whole units this frame, which the actor
                            // code adds to riders.
                            platformDeltaX[i1] = (short) (platformX[i1] - platformDeltaX[i1]);
                            platformDeltaY[i1] = (short) (platformY[i1] - platformDeltaY[i1]);
                            platformDeltaZ[i1] = (short) (platformZ[i1] - platformDeltaZ[i1]);
                        }
                        // The step advances after the position is computed. The frame where step
                        // equals the segment count lands exactly on the target, which the equality
                        // test below relies on.
                        if (platformDirection[i1] == 1 && platformStep[i1] < platformSegmentSteps[i1][b2]) {
                            platformStep[i1]++;
                        } else if (platformDirection[i1] == -1 && platformStep[i1] > 0) {
                            platformStep[i1]--;
                        }
                        if (platformDirection[i1] == 1) {
                            if (i8 == platformFixedX[i1] && i9 == platformFixedY[i1] && i10 == platformFixedZ[i1]) {
                                if (platformTripsLeft[i1] > 0) {
                                    platformTripsLeft[i1]--;
                                }
                                platformWaypoint[i1] = b2;
                                platformAnimFrame[i1] = 0;
                                platformWaitTimer[i1] = platformWaitTimes[i1][b2];
                                // The platform deactivates on reaching its last waypoint with no
                                // trips left, or when it has no loop target.
                                if (platformWaypoint[i1] == platformWaypointCount[i1] - 1 && (platformTripsLeft[i1] == 0 || platformLoopTo[i1] == 0)) {
                                    platformActive[i1] = 0;
                                }
                                // Resetting to step 1 rather than 0 avoids a frame that would
                                // repeat the waypoint just reached.
                                platformStep[i1] = 1;
                            }
                        } else if (i11 == platformFixedX[i1] && i12 == platformFixedY[i1] && i13 == platformFixedZ[i1]) {
                            if (platformTripsLeft[i1] > 0) {
                                platformTripsLeft[i1]--;
                            }
                            platformWaitTimer[i1] = platformWaitTimes[i1][b1];
                            // Running backwards, the step restarts at the full count of the
                            // segment that ends at the current waypoint. At waypoint 0 the
                            // platform stops.
                            if (platformWaypoint[i1] > 0) {
                                platformStep[i1] = platformSegmentSteps[i1][platformWaypoint[i1]];
                            } else {
                                platformStep[i1] = 1;
                            }
                            if (b1 > 0) {
                                platformWaypoint[i1] = (byte) (b1 - 1);
                            } else {
                                platformActive[i1] = 0;
                            }
                            platformAnimFrame[i1] = 0;
                        }
                    }
                } else {
                    platformDeltaX[i1] = 0;
                    platformDeltaY[i1] = 0;
                    platformDeltaZ[i1] = 0;
                    platformAnimFrame[i1] = 0;
                    if (platformWaitTimer[i1] > 0) {
                        platformWaitTimer[i1]--;
                        if (platformWaitTimer[i1] == 0) {
                            if (platformDirection[i1] == 1) {
                                // Forward resume: if the platform already sits on the next
                                // waypoint, it advances past it. Either way, movement resumes at
                                // step 1.
                                if (platformWaypoint[i1] < platformWaypointCount[i1] - 1 && platformFixedX[i1] == platformPathX[i1][platformWaypoint[i1] + 1] * 30 << 12
                                        && platformFixedY[i1] == platformPathY[i1][platformWaypoint[i1] + 1] * 30 << 12
                                        && platformFixedZ[i1] == platformPathZ[i1][platformWaypoint[i1] + 1] * 30 << 12) {
                                    platformWaypoint[i1]++;
                                    platformStep[i1] = 1;
                                } else {
                                    platformStep[i1] = 1;
                                }
                            } else if (platformFixedX[i1] == platformPathX[i1][platformWaypoint[i1]] * 30 << 12 && platformFixedY[i1] == platformPathY[i1][platformWaypoint[i1]] * 30 << 12
                                    && platformFixedZ[i1] == platformPathZ[i1][platformWaypoint[i1]] * 30 << 12) {
                                // Reverse resume from a waypoint steps back one waypoint and
                                // starts at the far end of the segment leading to it.
                                if (platformWaypoint[i1] > 0) {
                                    platformWaypoint[i1]--;
                                    platformStep[i1] = platformSegmentSteps[i1][platformWaypoint[i1] + 1];
                                } else {
                                    platformStep[i1] = 1;
                                }
                            } else {
                                platformStep[i1] = platformSegmentSteps[i1][platformWaypoint[i1] + 1];
                            }
                            // Movement restarts on frame 1, because frame 0 is the idle frame.
                            if (spriteAnimCount[10] > 0 && spriteFrameCount[10][0] > 1) {
                                platformAnimFrame[i1] = 1;
                            }
                            platformAnimTimer[i1] = 0;
                        }
                    }
                }
            } else {
                platformAnimFrame[i1] = 0;
            }
            addPlatformSprite(i1);
        }
    }

    // Drops triggered blocks, clears their map tile and queues their sprites.
    static void updateFallingBlocks() {
        for (int i1 = 0; i1 < fallingBlockCount; i1++) {
            // The delay counts down only while the block is in state 1. A block below −600 is
            // neither moved nor drawn again.
            if (fallingBlockState[i1] == 1 && fallingBlockDelay[i1]-- <= 0 && fallingBlockZ[i1] > -600) {
                // Only on the first falling frame (speed still 0) is the block's map cell cleared,
                // unless keepTile is set.
                if (fallingBlockSpeed[i1] == 0 && !fallingBlockKeepTile[i1]) {
                    tileMap[fallingBlockZ[i1] / 30][fallingBlockX[i1] / 30 + fallingBlockY[i1] / 30 * mapWidth] = 0;
                }
                // Speed grows by 3 each frame, so after n frames the block has dropped 3n(n+1)/2
                // units. From z = 0, it passes −600 on frame 20 (z = −630).
                fallingBlockSpeed[i1] += 3;
                fallingBlockZ[i1] -= fallingBlockSpeed[i1];
            }
            if (!spritesHidden && drawCount < 49 && fallingBlockZ[i1] > -600 && Math.abs(fallingBlockX[i1] - actorX[0]) <= viewRangeX
                    && Math.abs(fallingBlockY[i1] - actorY[0]) <= viewRangeY) {
                drawWidth[drawCount] = spriteWidths[14][0];
                drawHeight[drawCount] = spriteHeights[14][0];
                drawScreenX[drawCount] = (short) (13 * (fallingBlockX[i1] - fallingBlockY[i1]) / 30 + cameraX);
                drawScreenY[drawCount] = (short) (8 * (fallingBlockX[i1] + fallingBlockY[i1]) / 30 + cameraY + cameraOffsetY - 16 * fallingBlockZ[i1] / 30 + 1);
                if (isSpriteOnScreen()) {
                    drawSpriteSet[drawCount] = 14;
                    drawFrame[drawCount] = 0;
                    drawObjectIndex[drawCount] = (short) i1;
                    drawOrder[drawCount] = drawCount;
                    drawObjectType[drawCount] = 7;
                    drawWorldX[drawCount] = (short) fallingBlockX[i1];
                    drawWorldY[drawCount] = (short) fallingBlockY[i1];
                    // The block is queued as a 2-unit-thick slab just under its z.
                    drawWorldZ[drawCount] = (short) (fallingBlockZ[i1] - 2);
                    drawSizeX[drawCount] = 30;
                    drawSizeY[drawCount] = 30;
                    drawSizeZ[drawCount] = 2;
                    drawCount++;
                }
            }
        }
    }

    static void addEffectSprites() {
        if (spritesHidden) {
            return;
        }
        for (int i1 = 0; i1 < effectCount; i1++) {
            if (effectVisible[i1] && drawCount < 49 && Math.abs(effectX[i1] - actorX[0]) <= viewRangeX && Math.abs(effectY[i1] - actorY[0]) <= viewRangeY) {
                // The effect's animation frame is mapped to an image index. drawFrame stores that
                // image index, not the frame number.
                short s1 = frameImage[7][0][effectFrame[i1]];
                drawWidth[drawCount] = spriteWidths[7][s1];
                drawHeight[drawCount] = spriteHeights[7][s1];
                drawScreenX[drawCount] = (short) (-15 + frameOffsetX[7][0][effectFrame[i1]] + 13 * (effectX[i1] - effectY[i1]) / 30 + cameraX);
                drawScreenY[drawCount] = (short) (-13 + frameOffsetY[7][0][effectFrame[i1]] + 8 * (effectX[i1] + effectY[i1]) / 30 + cameraY + cameraOffsetY
                        - effectZ[i1] * 16 / 30 - 16);
                if (isSpriteOnScreen()) {
                    drawSpriteSet[drawCount] = 7;
                    drawObjectIndex[drawCount] = (short) i1;
                    drawFrame[drawCount] = (short) s1;
                    drawOrder[drawCount] = drawCount;
                    drawObjectType[drawCount] = 8;
                    drawWorldX[drawCount] = (short) effectX[i1];
                    drawWorldY[drawCount] = (short) effectY[i1];
                    drawWorldZ[drawCount] = (short) effectZ[i1];
                    drawSizeX[drawCount] = 20;
                    drawSizeY[drawCount] = 20;
                    drawSizeZ[drawCount] = 20;
                    drawCount++;
                }
            }
            // The frame advances even when the effect is not drawn, so off-screen effects keep
            // time, wrapping at sprite set 7's frame count.
            effectFrame[i1] = (effectFrame[i1] + 1) % spriteFrameCount[7][0];
        }
    }

    static void addExitSprite() {
        // The exit is considered within twice the normal view range.
        if (Math.abs(exitTileX * 30 - actorX[0]) <= 2 * viewRangeX && Math.abs(exitTileY * 30 - actorY[0]) <= 2 * viewRangeY) {
            drawWidth[drawCount] = 26;
            drawHeight[drawCount] = 16;
            // The position is projected from tile coordinates: 13 px per tile across, 8 px down,
            // and 16 px per layer between the camera and the exit.
            drawScreenX[drawCount] = (short) ((exitTileX - exitTileY + cameraTileX) * 13);
            drawScreenY[drawCount] = (short) (-8 + (exitTileX + exitTileY + cameraTileY) * 8 + (cameraTileZ - exitTileZ) * 16 + 8);
            if (isSpriteOnScreen()) {
                // exitFrame advances only on frames where the exit is drawn.
                drawFrame[drawCount] = (short) exitFrame++;
                drawOrder[drawCount] = drawCount;
                drawObjectType[drawCount] = 12;
                // The box covers the 3×3 tiles centred on the exit tile and is 1 unit high.
                drawWorldX[drawCount] = (short) ((exitTileX - 1) * 30);
                drawWorldY[drawCount] = (short) ((exitTileY - 1) * 30);
                drawWorldZ[drawCount] = (short) (exitTileZ * 30);
                drawSizeX[drawCount] = 90;
                drawSizeY[drawCount] = 90;
                drawSizeZ[drawCount] = 1;
                drawCount++;
            }
            return;
        }
    }
}
