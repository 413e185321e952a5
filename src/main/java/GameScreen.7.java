import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen
  extends GameCanvas
  implements Runnable, PlayerListener {

  static int        screenHeight = 240;

  static long timeLimitMillis = 120000L;

  static boolean paused = false;
  static boolean finished = false;
  static int pauseLevel;
  static boolean showMapDialog;

  static byte levelIndex3 = 1;
  static int  cursorIndex2         = 0;
  static int  currentLevel             = 0;

  static int frameCount = 0;
  static int currentFrame = 0;

  static int screenOffsetX2;
  static int screenOffsetY2;
  static int screenWidth2;
  static int screenHeight2;

  static int xOffSet;
  static int yOffSet;

  static String[] messages;

  static int fallCount;

  static int bonusCount = 0;
  static boolean bonusActive2;
  static short[][] frameTable;

  static short[] currentPath;

  static Image backBuffer;
  static Graphics backGraphics;
  static Image frameImage;
  static short[] animFrames;
  static short[] animStep;

  static int[] actorCol;
  static int[] actorRow;
  static int[] actorY;
  static int[] posX;
  static int[] posY;
  static int[] posZ;
  static int[] actorLevel;
  static int[] velX;
  static int[] velY;
  static int[] velZ;
  static int[] spriteSize;
  static int[] actorSpeed;
  static int[] actorDirection;
  static boolean[] actorDead;
  static int[] actorTarget;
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
  static boolean[] actorBlinking;
  static boolean[] actorHidden;
  static boolean[] actorReversed;
  static boolean[] actorBurning;
  static short[] actorLinkSlot;
  static short[] blockZ;
  static int activeSpriteCount;
  static int[] bumperX;
  static int[] bumperY;
  static int[] bumperZ;
  static int[] bumperFlash;
  static short[][] speedTable;
  static short mapWidth2;
  static short mapHeight2;
  static byte mapLayers;
  static byte[][] mapTiles;
  static int[] actorStatus;
  static int[] actorKnockback;
  static int[] acceleratorLevel;
  static int[] maxSpeeds = {8192, 8192};
  static int[] accelTable = {1024, 26};

  static int[] actorLaunchY;
  static int[] actorLaunchX;
  static int bonusLimit;

  static int[] actorMoveX;
  static int[] actorMoveY;
  static int[] actorMoveZ;
  static int[] actorFallSpeed;
  static int gravity;

  static int[] actorState;
  static int[] actorPrevState;
  static int[] actorStateTicks;

  static int probeCol;
  static int probeFlagA;
  static int probeFlagB;
  static int endTileX;
  static int endTileZ;
  static int cellIndexMin;

  /**
   * Runs the probes, sets per-actor flags, then moves against walls. Only actorStunned is ever
   * cleared here; the other flags are only set true, so callers must reset them.
   */
  final static void probeSurroundings(int actor, int newRow, int newCol, int newLevel, int carCurrDimen, int oldRow, int oldCol)
  {
    prepareSpriteCells(actor, newRow, newCol, newLevel, carCurrDimen, oldRow, oldCol);
    updateSpriteBounds(actor, newRow, newCol, newLevel, carCurrDimen, oldRow, oldCol);
    // A layer index above mapLayers is off the map, so the actor is stunned without a map lookup.
    if ( (endTileX > mapLayers && probeCol > mapLayers)
    	||
    actorReversed[actor])
    {
        actorStunned[actor] = true;
    }
    else
    {
        actorStunned[actor] = canMoveTo(endTileX, newRow + carCurrDimen, newCol + oldRow, spriteSize[actor] - 1);
        // Between two levels the cell below must be free as well
        if (posZ[actor] % spriteSize[actor] != 0 && probeCol <= mapLayers)
        {
          if (!canMoveTo(probeCol, newRow + carCurrDimen, newCol + oldRow, spriteSize[actor] - 1))
          {
            actorStunned[actor] = false;
          }
        }
    }
    // Lookups outside the layer range 1..mapLayers or outside the cell grid read as 0, so an
    // out-of-map cell counts as empty and marks the actor pushed.
    if (probeFlagA != 0 ||
        probeFlagB != 0 ||
        endTileX > mapLayers ||
        actorBurning[actor] ||
        (endTileX > 0 &&
         endTileX <= mapLayers &&
         cellIndexMin >= 0 &&
         cellIndexMin < (mapWidth2 * mapHeight2) ?
         mapTiles[endTileX][cellIndexMin] : 0) == 0)
    {
        actorPushed[actor] = true;
    }
    if (probeFlagA == 0 &&
        probeFlagB == 0 &&
        endTileZ <= mapLayers &&
        !actorReversed[actor] &&
        !canMoveTo(endTileZ, newRow + carCurrDimen, newCol + oldRow, spriteSize[actor] - 1))
    {
      	actorFalling[actor] = true;
    }
    // Shielded only when posX, posY and posZ all sit exactly on the sprite-size grid.
    if ( (actorStunned[actor] == false || actorFalling[actor] == true) &&
        posZ[actor] % spriteSize[actor] == 0 &&
        posX[actor] % spriteSize[actor] == 0 &&
        posY[actor] % spriteSize[actor] == 0)
    {
        actorShielded[actor] = true;
    }
    if (!canMoveTo(endTileZ, newRow - carCurrDimen, newCol - oldRow, spriteSize[actor] - 1))
    {
        actorFlip[actor] = true;
    }
    if (!canMoveTo(endTileZ, newRow, newCol, spriteSize[actor] - 1))
    {
        actorJumping[actor] = true;
    }
    if (!canMoveTo(probeCol, posX[actor], posY[actor], spriteSize[actor] - 1))
    {
        actorLocked[actor] = true;
    }

    // Runs last so it sees every flag set above.
    moveSpriteAgainstWalls(actor, newRow, newCol, newLevel, carCurrDimen, oldRow, oldCol);
  }

  /**
   * Only acts in state 0. actorMoveX 1 moves on the Y axis (negated), 2 on the X axis, by one
   * sprite size times actorMoveY.
   */
  static final void nudgeAlongTrack(int actor)
  {
    if (actorState[actor] != 0)
    {
      return;
    }
    if (actorMoveX[actor] == 1)
    {
      moveEntity(actor, 0, -spriteSize[actor] * actorMoveY[actor], 0, 1, actorMoveY[actor], 0);
    }
    else if (actorMoveX[actor] == 2)
    {
      moveEntity(actor, spriteSize[actor] * actorMoveY[actor], 0, 0, 2, actorMoveY[actor], 0);
    }
  }

  /**
   * Early frames lower actorKnockback by gravity and later ones raise it. With a frame count of
   * 10, steps 0..3 subtract and steps from 4 add. The second branch is skipped for frame set 0,
   * and a negative step changes nothing.
   */
  static final void adjustSpeedByProgress(int actor)
  {
    short step = animStep[actor];
    short frameSet  = animFrames[actor];
    if (step >= 0
        && step < speedTable[0][frameSet] / 2 - 1)
    {
      actorKnockback[actor] -= gravity;
    }
    else if (frameSet != 0
             && step >= speedTable[0][frameSet] / 2 - 1)
    {
      actorKnockback[actor] += gravity;
    }
  }

  static final void applyBrakingZone(int actor)
  {
    int gravityStep  = gravity;
    int blocked = 0;

    // Blinking actors first test one sprite ahead on layer actorY+2. Sticky actors always count as
    // blocked.
    if (actorBlinking[actor])
    {
      // Look one sprite ahead in the moving direction
      int checkX = posX[actor];
      int checkY = posY[actor];
      // Direction 1 with sign 1 is up (Y decreases), so Y moves by minus one sprite size.
      if (actorMoveZ[actor] == 1 && actorFallSpeed[actor] == 1)
      {
        checkY = posY[actor] - spriteSize[actor];
      }
      else if (actorMoveZ[actor] == 1 && actorFallSpeed[actor] == -1)
      {
        checkY = posY[actor] + spriteSize[actor];
      }
      else if (actorMoveZ[actor] == 2 && actorFallSpeed[actor] == 1)
      {
        checkX = posX[actor] + spriteSize[actor];
      }
      else if (actorMoveZ[actor] == 2 && actorFallSpeed[actor] == -1)
      {
        checkX = posX[actor] - spriteSize[actor];
      }

      if (actorSticky[actor] || ( (actorY[actor] + 2 > 0 &&
                         actorY[actor] + 2 <=
                         mapLayers &&
                         checkX / 30 + checkY / 30 * mapWidth2 >= 0 &&
                         checkX / 30 + checkY / 30 * mapWidth2 <
                         (mapWidth2 * mapHeight2) ?
                         mapTiles[actorY[actor] + 2][checkX / 30 +
                         checkY / 30 * mapWidth2] : 0)
                       > 0))
      {
        blocked = 1;
      }
    }

    // Hidden actors count as blocked. Otherwise the next cell is only tested when the sprite is
    // aligned to the sprite grid. It is tested on layers actorY+1 and actorY+2.
    if (actorBlinking[actor] == false || (actorBlinking[actor] && blocked == 0))
    {
      if (actorHidden[actor])
      {
        blocked = 1;
      }
      else
      {
        if (posX[actor] % spriteSize[actor] == 0 && posY[actor] % spriteSize[actor] == 0)
        {
          if (actorMoveZ[actor] == 1 && actorFallSpeed[actor] == 1) //Up
          {
            if ( ( (actorY[actor] + 1 > 0 && actorY[actor] + 1 <= mapLayers &&
                    actorCol[actor] + (actorRow[actor] - 1) * mapWidth2 >= 0 &&
                    actorCol[actor] + (actorRow[actor] - 1) * mapWidth2 <
                    (mapWidth2 * mapHeight2) ?
                    mapTiles[actorY[actor] + 1][actorCol[actor] +
                    (actorRow[actor] - 1) * mapWidth2] : 0) != 0 ||
                   ( (actorY[actor] + 2 > 0 && actorY[actor] + 2 <= mapLayers &&
                      actorCol[actor] + (actorRow[actor] - 1) * mapWidth2 >=
                      0 &&
                      actorCol[actor] + (actorRow[actor] - 1) * mapWidth2 <
                      (mapWidth2 * mapHeight2) ?
                      mapTiles[actorY[actor] + 2][actorCol[actor] +
                      (actorRow[actor] - 1) * mapWidth2] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (actorMoveZ[actor] == 1 && actorFallSpeed[actor] == -1) //Down
          {
            if ( ( (actorY[actor] + 1 > 0 && actorY[actor] + 1 <= mapLayers &&
                    actorCol[actor] + (actorRow[actor] + 1) * mapWidth2 >= 0 &&
                    actorCol[actor] + (actorRow[actor] + 1) * mapWidth2 <
                    (mapWidth2 * mapHeight2) ?
                    mapTiles[actorY[actor] + 1][actorCol[actor] +
                    (actorRow[actor] + 1) * mapWidth2] : 0) != 0 ||
                   ( (actorY[actor] + 2 > 0 && actorY[actor] + 2 <= mapLayers &&
                      actorCol[actor] + (actorRow[actor] + 1) * mapWidth2 >=
                      0 &&
                      actorCol[actor] + (actorRow[actor] + 1) * mapWidth2 <
                      (mapWidth2 * mapHeight2) ?
                      mapTiles[actorY[actor] + 2][actorCol[actor] +
                      (actorRow[actor] + 1) * mapWidth2] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (actorMoveZ[actor] == 2 && actorFallSpeed[actor] == 1) //Right
          {
            if ( ( (actorY[actor] + 1 > 0 && actorY[actor] + 1 <= mapLayers &&
                    actorCol[actor] + 1 + actorRow[actor] * mapWidth2 >= 0 &&
                    actorCol[actor] + 1 + actorRow[actor] * mapWidth2 <
                    (mapWidth2 * mapHeight2) ?
                    mapTiles[actorY[actor] + 1][actorCol[actor] + 1 +
                    actorRow[actor] * mapWidth2] : 0) != 0 ||
                   ( (actorY[actor] + 2 > 0 && actorY[actor] + 2 <= mapLayers &&
                      actorCol[actor] + 1 + actorRow[actor] * mapWidth2 >= 0 &&
                      actorCol[actor] + 1 + actorRow[actor] * mapWidth2 <
                      (mapWidth2 * mapHeight2) ?
                      mapTiles[actorY[actor] + 2][actorCol[actor] + 1 +
                      actorRow[actor] * mapWidth2] : 0) != 0)))
            {
              blocked = 1;
            }
          }
          else if (actorMoveZ[actor] == 2 && actorFallSpeed[actor] == -1) //Left
          {
            if ( ( (actorY[actor] + 1 > 0 && actorY[actor] + 1 <= mapLayers &&
                    actorCol[actor] - 1 + actorRow[actor] * mapWidth2 >= 0 &&
                    actorCol[actor] - 1 + actorRow[actor] * mapWidth2 <
                    (mapWidth2 * mapHeight2) ?
                    mapTiles[actorY[actor] + 1][actorCol[actor] - 1 +
                    actorRow[actor] * mapWidth2] : 0) != 0 ||
                   ( (actorY[actor] + 2 > 0 && actorY[actor] + 2 <= mapLayers &&
                      actorCol[actor] - 1 + actorRow[actor] * mapWidth2 >= 0 &&
                      actorCol[actor] - 1 + actorRow[actor] * mapWidth2 <
                      (mapWidth2 * mapHeight2) ?
                      mapTiles[actorY[actor] + 2][actorCol[actor] - 1 +
                      actorRow[actor] * mapWidth2] : 0) != 0)))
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
      short frameSet  = animFrames[actor];
      short step = animStep[actor];
      short frameLimit  = speedTable[0][frameSet];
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

    // Braking is skipped only when animStep is negative and actorMoveX is nonzero.
    if (animStep[actor] >= 0 || actorMoveX[actor] == 0)
    {
      actorKnockback[actor] -= gravityStep;
    }
  }

  static final void playEngineSound(int actor)
  {
    handleTileEvent(actor);
    setActorState(actor, 0);
    // Impact strength grows with the fall height, capped at 120
    int SoundIntensityZ = actorStateTicks[actor] - posZ[actor];
    if (SoundIntensityZ > 120)
    {
      SoundIntensityZ = 120;
    }
    // Runs from 20 at no drop to 40 at a 120 drop. A 60 drop gives 20 + 1200/120 = 30. Actor 1
    // never plays it, and direction 3 plays at half strength.
    int intensity = 20 + 20 * SoundIntensityZ / 120;
    if ( (intensity > 0) && (actor != 1))
    {
      CGame.playImpact(intensity / (actorDirection[actor] == 3 ? 2 : 1));
    }
  }

  // True if any corner of the sprite lies on a filled cell of the given layer
  static final boolean isBlockedAt(int actor, int layer)
  {
    // Checks the four corners: top-left, bottom-right, top-right, bottom-left. The far edge is
    // posX + size - 1, so a sprite exactly one cell wide stays in one cell. Corners outside the
    // map are skipped, not treated as blocked.
    if (posX[actor] >= 0 && posX[actor] < mapWidth2 * 30 && posY[actor] >= 0 && posY[actor] < mapHeight2 * 30
        && (layer > 0 && layer <= mapLayers
            && posX[actor] / 30 + posY[actor] / 30 * mapWidth2 >= 0
            && posX[actor] / 30 + posY[actor] / 30 * mapWidth2 < mapWidth2 * mapHeight2
            ? mapTiles[layer][posX[actor] / 30 + posY[actor] / 30 * mapWidth2] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] + spriteSize[actor] - 1 >= 0 && posX[actor] + spriteSize[actor] - 1 < mapWidth2 * 30
        && posY[actor] + spriteSize[actor] - 1 >= 0 && posY[actor] + spriteSize[actor] - 1 < mapHeight2 * 30
        && (layer > 0 && layer <= mapLayers
            && (posX[actor] + spriteSize[actor] - 1) / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2 >= 0
            && (posX[actor] + spriteSize[actor] - 1) / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2 < mapWidth2 * mapHeight2
            ? mapTiles[layer][(posX[actor] + spriteSize[actor] - 1) / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] + spriteSize[actor] - 1 >= 0 && posX[actor] + spriteSize[actor] - 1 < mapWidth2 * 30
        && posY[actor] >= 0 && posY[actor] < mapHeight2 * 30
        && (layer > 0 && layer <= mapLayers
            && (posX[actor] + spriteSize[actor] - 1) / 30 + posY[actor] / 30 * mapWidth2 >= 0
            && (posX[actor] + spriteSize[actor] - 1) / 30 + posY[actor] / 30 * mapWidth2 < mapWidth2 * mapHeight2
            ? mapTiles[layer][(posX[actor] + spriteSize[actor] - 1) / 30 + posY[actor] / 30 * mapWidth2] : 0) > 0)
    {
      return true;
    }

    if (posX[actor] >= 0 && posX[actor] < mapWidth2 * 30
        && posY[actor] + spriteSize[actor] - 1 >= 0 && posY[actor] + spriteSize[actor] - 1 < mapHeight2 * 30
        && (layer > 0 && layer <= mapLayers
            && posX[actor] / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2 >= 0
            && posX[actor] / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2 < mapWidth2 * mapHeight2
            ? mapTiles[layer][posX[actor] / 30 + (posY[actor] + spriteSize[actor] - 1) / 30 * mapWidth2] : 0) > 0)
    {
      return true;
    }

    return false;
  }

  static final void moveOnTrack(int v)
  {
    int xx;
    int yy;

    // Gravity takes 2 off the vertical speed each step.
    velZ[v] -= 2;

    // Keep the vertical speed below one block per step
    if (velZ[v] >= 30)
    {
      velZ[v] = 30 - 1;
    }
    else if (velZ[v] <= -30)
    {
      velZ[v] = -30 + 1;
    }

    xx = posZ[v];
    yy = actorY[v];

    posZ[v] += velZ[v];
    actorY[v] = posZ[v] / 30;

    int oldTarget = actorTarget[v];

    boolean landed = false;
    if (!actorDead[v])
    {
      // Falling into a lower layer while the old layer is filled under a corner snaps back onto
      // it. Example: posZ 65 with velZ -10 gives 55, layer 1. If layer 2 is blocked, posZ becomes
      // 60.
      if (yy > actorY[v]
          && yy > 0 &&
          yy <= mapLayers && isBlockedAt(v, yy))
      {
        actorY[v] = yy;
        posZ[v] = actorY[v] * 30;
        velZ[v] = 0;
        landed = true;
      }
      else if (collidesWithWall(v, posZ[v] - xx))
      {
        posZ[v] = blockZ[actorTarget[v]];
        actorY[v] = posZ[v] / 30;
        velZ[v] = 0;
        // Landing on a wall only counts (and plays the impact) when collidesWithWall picked a
        // different target.
        if (actorTarget[v] != oldTarget)
        {
          landed = true;
        }
      }
      else
      {
        int collidingItem;
        if ((collidingItem = findItemAt(v, posZ[v] - xx)) != -1)
        {
          // Stands on top of the bumper, one layer (30) above its base.
          posZ[v] = bumperZ[collidingItem] + 30;
          actorY[v] = posZ[v] / 30;
          velZ[v] = 0;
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
      playEngineSound(v);
    }
    else
    {
      // Remember the highest point reached; the fall height sets the impact strength
      if (posZ[v] > actorStateTicks[v])
      {
        actorStateTicks[v] = posZ[v];
      }
    }
  }

  static final void updateBehavior(int v)
  {
    if (actorState[v] == 1)
    {
      adjustSpeedByProgress(v);
    }
    else if (actorState[v] == 2)
    {
      applyBrakingZone(v);
    }
    else if (actorState[v] == 3)
    {
      moveOnTrack(v);
    }
  }

  static final void accelerate(int v)
  {
    // When actorMoveZ differs from actorMoveX, knockback decays by 20% per call, e.g. 10000 to
    // 8000.
    if (actorMoveZ[v] == actorMoveX[v])
    {
      if (v == 1)
      {
        acceleratorLevel[v] += accelTable[1];
      }
      else if (actorDirection[v] == 1)
      {
        // Speed limit and acceleration fade from the first to the second table entry as actorLaunchY grows to 22
        int sMax = 22 - actorLaunchY[v];
        if (sMax < 0)
        {
          sMax = 0;
        }

        int maxSpeedStep = (maxSpeeds[1]);
        int maxCurveSpeed = (maxSpeeds[0]);
        int maxSpeed2 = maxSpeedStep + ( (maxCurveSpeed - maxSpeedStep) * sMax) / 22;

        if (actorState[v] == 1)
        {
          maxSpeedStep = (accelTable[1]);
          maxCurveSpeed = (accelTable[0]);
          sMax = maxSpeedStep + ( (maxCurveSpeed - maxSpeedStep) * sMax) / 22;
          acceleratorLevel[v] += sMax;
        }

        if (acceleratorLevel[v] > maxSpeed2)
        {
          acceleratorLevel[v] = maxSpeed2;
        }
      }
      else
      {
        // 2 * 8192 = 16384, four whole steps in the 12-bit fixed point.
        acceleratorLevel[v] = maxSpeeds[0] * 2;
      }

      if (actorFallSpeed[v] == actorMoveY[v])
      {
        // 61440 is 15 << 12. A change that would reach ±15 whole steps is dropped entirely rather
        // than clamped.
        if (actorKnockback[v] + acceleratorLevel[v] < 61440)
        {
          actorKnockback[v] += acceleratorLevel[v];
        }
      }
      else
      {
        if (actorKnockback[v] - acceleratorLevel[v] > -61440)
        {
          actorKnockback[v] -= acceleratorLevel[v];
        }
      }
    }
    else
    {
      actorKnockback[v] *= 80;
      actorKnockback[v] /= 100;
    }
  }

  /**
   * Returns 0 so the caller's step count and frame index restart at 0.
   */
  static final int resetVehicle(int v)
  {
    velX[v] = velY[v] = velZ[v] = 0;
    actorStatus[v] = 0;
    actorKnockback[v] = 0;
    setActorState(v, 0);
    setTile(v, 0);

    if(v==0 && bonusActive2)
    {
      endBonus();
    }

    return 0;
  }

  static final int integrateMotion(int v)
  {
    // actorStatus is fixed point with 12 fraction bits; the top part counts whole steps.
    int spinCycles        = actorStatus[v] >> 12;
    int overshootCells;

    if (v == 0 && bonusActive2 && actorState[v] != 2)
    {
      endBonus();
    }
    if (actorKnockback[v] > 61440)
    {
      // Example with 4 frames: 6 steps give 6 % 4 = 2, and 8 or more give 1.
      if (spinCycles >= 2 * speedTable[0][animFrames[v]])
      {
        overshootCells = 1;
      }
      else
      {
        overshootCells = spinCycles % speedTable[0][animFrames[v]];
      }
    }
    else
    {
      overshootCells = 0;
    }

    // Once bonusLimit, counted down by updateSpeed for actor 0, reaches 0, actorLaunchY grows and
    // accelerate's gain fades.
    if (v == 0 && bonusLimit <= 0)
    {
      actorLaunchY[v]++;
    }

    actorLaunchX[v]++;

    // Leaving state 2 keeps a sixth of the knockback, other non-2 states a tenth, and state 2
    // keeps it all.
    if (actorPrevState[v] == 2 && actorState[v] != 2 )
    {
      actorKnockback[v] /= 6;
    }
    else if (actorState[v] != 2 )
    {
      actorKnockback[v] /= 10;
    }

    posX[v] += velX[v];
    posY[v] += velY[v];
    posZ[v] += velZ[v];

    actorCol[v] = posX[v] / 30;
    actorRow[v] = posY[v] / 30;
    // actorLevel keeps the layer from before this move.
    actorLevel[v] = actorY[v];
    actorY[v] = posZ[v] / 30;
    handleTileEvent(v);

    if (v != 1 && velZ[v] == 0)
    {
      if (actorY[v] > 0
          && actorY[v] <= mapLayers
          && posX[v] >= 0
          && actorCol[v] < mapWidth2
          && posY[v] >= 0
          && actorRow[v] < mapHeight2
          && (actorY[v] > 0 && actorY[v] <= mapLayers
              && actorCol[v] + actorRow[v] * mapWidth2 >= 0
              && actorCol[v] + actorRow[v] * mapWidth2 < mapWidth2 * mapHeight2
              ? mapTiles[actorY[v]][actorCol[v] + actorRow[v] * mapWidth2] : 0) != 0
          || collidesWithWall(0, 0)
          || findItemAt(0, 0) != -1)
      {
        if (actorDirection[v] == 3) CGame.playImpact(12); else CGame.playImpact(20);
      }
    }

    velX[v] = 0;

    velY[v] = 0;

    velZ[v] = 0;

    if (actorMoveZ[v] == 1)
    {
      overshootCells = moveEntity(v, 0, -spriteSize[v] * actorFallSpeed[v], 0, 1, actorFallSpeed[v], overshootCells);
    }
    else if (actorMoveZ[v] == 2)
    {
      overshootCells = moveEntity(v, spriteSize[v] * actorFallSpeed[v], 0, 0, 2, actorFallSpeed[v], overshootCells);
    }

    // Switching from state 2 to state 1 always advances at least one step.
    if (overshootCells == 0 && actorPrevState[v] == 2 && actorState[v] == 1 )
    {
      overshootCells = 1;
    }
    // The fraction is dropped; only whole leftover steps carry over.
    actorStatus[v] = overshootCells << 12;
    return overshootCells;
  }

  static final void updateSpeed(int v)
  {
    // bonusLimit counts down once per update of actor 0.
    if (v == 0)
    {
      bonusLimit--;
    }

    if (actorState[v] == 1 || actorState[v] == 2)
    {
      accelerate(v);

      actorStatus[v] += actorKnockback[v];
      int cellSteps = actorStatus[v] >> 12;

      if (actorState[v] == 1 || actorState[v] == 2)
      {
        if (actorStatus[v] <= 0)
        {
          if (actorState[v] == 2 && actorLinkSlot[v] == -1)
          {
            tryAcquireSlot(v);
          }
          // Reaching zero or below stops the actor. In state 2 it first tries to take a slot if it
          // has none (-1).
          cellSteps = resetVehicle(v);
        }
        else if (speedTable[0][animFrames[v]] > 1
           && cellSteps >= speedTable[0][animFrames[v]])
        {
            cellSteps = integrateMotion(v);
        }
      }

      int cellIndex;

      // The frame count for animFrames[v] must be nonzero, or this modulo throws.
      cellIndex = cellSteps % (speedTable[0][animFrames[v]]);

      setTileOffset(v, cellIndex);
      animStep[v] = (short) cellIndex;
    }
    else if (actorState[v] == 3)
    {
        actorKnockback[v] = (actorKnockback[v] * (1 * 100)
                      ) /
            100;
    }
    else
    {
      actorKnockback[v] = 0;
    }
  }

  /**
   * Axis 1 picks tile 5 or 6 and axis 2 picks 8 or 7, by the sign. A sign of 0 counts as negative.
   * Always enters state 2.
   */
  static final void playBrakeEffect(int v, int brakeV, int directionSign)
  {
    if (brakeV == 1 )
    {
      if (directionSign > 0)
      {
        setTileWithFlags(v, 5, 1);
      }
      else
      {
        setTileWithFlags(v, 6, 1);
      }
    }
    else if (brakeV == 2 )
    {
      if (directionSign > 0)
      {
        setTileWithFlags(v, 8, 1);
      }
      else
      {
        setTileWithFlags(v, 7, 1);
      }
    }
    setActorState(v, 2);
  }

  /**
   * Same pattern as playBrakeEffect with tiles 1/2 and 4/3, but enters state 1.
   */
  static final void playTurnEffect(int v, int brakeV, int directionSign)
  {
    if (brakeV == 1)
    {
      if (directionSign > 0)
      {
        setTileWithFlags(v, 1, 1);
      }
      else
      {
        setTileWithFlags(v, 2, 1);
      }
    }
    else if (brakeV == 2)
    {
      if (directionSign > 0)
      {
        setTileWithFlags(v, 4, 1);
      }
      else
      {
        setTileWithFlags(v, 3, 1);
      }
    }
    setActorState(v, 1);
  }

  // Flags the first bumper on the level above that overlaps the sprite
  static final void setFlag(int v)
  {
    for (int i = 0; i < activeSpriteCount; ++i)
    {
      // Edges are inclusive, so a bumper just touching the sprite counts. Only the first match is
      // flagged.
      if ( (bumperZ[i] / 30 == actorY[v] + 1)
          &&
          (bumperX[i] <= (posX[v] + spriteSize[v]) &&
           bumperX[i] + 30 >= posX[v]) &&
          (bumperY[i] <= (posY[v] + spriteSize[v]) &&
           bumperY[i] + 30 >= posY[v]))
      {
        bumperFlash[i] = 1;
        break;
      }
    }
  }

  static final void setHeading(int v, int posRSR, int posSSS, int brakeV, int directionSign)
  {
    // Cell of the offset point, read on the layer above the actor. Tile values 8 and 13 there flag
    // a bumper.
    int tile = (posX[v] + posRSR) / 30 +
        (posY[v] + posSSS) /
        30 *
        mapWidth2;
    if ( ( (actorY[v] + 1 > 0 &&
            actorY[v] + 1 <= mapLayers && tile >= 0 &&
            tile < (mapWidth2 * mapHeight2)) ?
           mapTiles[actorY[v] + 1][tile] :
           0) ==
        8 ||
        ( (actorY[v] + 1 > 0 &&
           actorY[v] + 1 <= mapLayers && tile >= 0 &&
           tile < (mapWidth2 * mapHeight2)) ?
          mapTiles[actorY[v] + 1][tile] :
          0) ==
        13)
    {
      setFlag(v);
    }

        // actorBlinking mirrors actorSolid and actorHidden mirrors actorVisible. Non-solid actors
        // also drop their target.
        if (!actorSolid[v])
            {
                actorTarget[v] = -1;
                actorBlinking[v] = false;
            }
            else
            {
                actorBlinking[v] = true;
            }

            if (!actorVisible[v])
            {
                actorHidden[v] = false;
            }
            else
            {
                actorHidden[v] = true;
            }
    playBrakeEffect(v, brakeV, directionSign);

    actorMoveZ[v] = brakeV;
    actorFallSpeed[v] = directionSign;
    velX[v] = velY[v] = 0;
    // actorSpeed must be at least 4096 (one whole unit), or this divides by zero. 12288 gives 30 /
    // 3 = 10.
    velZ[v] = 30 / (actorSpeed[v] >> 12);
  }

}
