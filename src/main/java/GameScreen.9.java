import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding all game state in static parallel arrays, indexed by actor, block or draw slot.
 * World positions use 30 units per map cell, so a cell is position / 30.
 */
final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static int screenHeight = 240;
    static boolean paused = false;
    static boolean soundEnabled;
    static int selection;
    static boolean needsRepaint;
    static int unlockedLevels = 0;
    static byte pendingAction = 0;
    static int[] bestTimes;
    static int[] bestScores;
    static int[] bestStars;
    static int itemCount = 0;
    static int keysHeld = 0;
    static boolean bonusActive;
    static int frameCount2;
    static int scrollOffset;
    static int menuIndex;
    static String[] messages;
    static int cameraX3;
    static int cameraY3;
    static int bestTime;
    static int hitCount;
    static int currentType;
    static int bonusCount = 0;
    static boolean bonusActive2;
    static int bonus;
    static int bonusTimer;
    static int pathLength;
    static int pathEnd;
    static int levelIndex;
    static int tickCount;
    static int gameState;
    static short[] animFrames;
    static short[] animStep;
    static int[] spriteOffsetX;
    static int[] spriteOffsetY;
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
    static int[] scaleFixed;
    static int[] scale;
    static boolean[] actorAlive;
    static int[] actorTarget;
    static int[][][] actorFrames;
    static boolean[] actorJumping;
    static boolean[] actorFalling;
    static boolean[] actorLanded;
    static int freezeTimer;
    static byte[] blockKind;
    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockWidth;
    static short[] blockHeight;
    static short[] blockHealth;
    static short blockCount;
    static short[][] frameWidths;
    static short[][] frameHeights;
    static short[] drawActor;
    static short[] drawOrder;
    static short[] drawKind;
    static short[] drawX;
    static short[] drawY;
    static short[] drawZ;
    static short[] drawSizeX;
    static short[] drawSizeY;
    static short[] drawSizeZ;
    static short[] drawScreenX;
    static short[] drawScreenY;
    static short[] drawWidth;
    static short[] drawHeight;
    static short drawCount;
    static short[][] speedTable;
    static short[][][] frameTable;
    static short mapWidth;
    static short mapHeight;
    static byte mapLayers;
    static byte[][] mapTiles;
    static short viewOriginX;
    static short viewOriginY;
    static short viewScrollY;
    static int levelNumber;
    static int[] actorKnockback;
    static int[] accel;
    static int[] actorMoveZ;
    static int[] actorState;
    static int[] actorMode;
    static boolean levelFinished;
    static int bombTimer;
    static short[] soundVolumes;
    static short[] levelMaxStars;

    /**
     * True if a block's z minus 30 equals the actor's z and the block's 30-unit square overlaps
     * the actor's square of side spriteSize. Comparisons are strict, so squares that only share an
     * edge do not count.
     */
    static boolean touchesBlock(int i) {
        for(int j = 0; j < blockCount; j++)
            if(blockZ[j] - 30 == posZ[i] && posX[i] < blockX[j] + 30 && posX[i] + spriteSize[i] > blockX[j] && posY[i] < blockY[j] + 30 && posY[i] + spriteSize[i] > blockY[j])
                return true;

        return false;
    }

    static void snapToGrid(int i) {
        int offX = posX[i] % spriteSize[i];
        int offY = posY[i] % spriteSize[i];
        int offZ = posZ[i] % spriteSize[i];
        if(offX == 0 && offY == 0 && offZ == 0)
        {
            // Already aligned on all three axes, so snapping ends here; actorAlive stays false
            // until something sets it again.
            actorAlive[i] = false;
            return;
        }
        int oldX = posX[i];
        int oldY = posY[i];
        // move halfway towards the nearest grid line
        if(offX != 0)
        {
            // The +1 and -1 keep this from stalling one unit short. With spriteSize 30 and posX 50
            // (offset 20), the steps are 55, 58, 59, 60; without the +1, 59 would map back to 59.
            // Going down from 40, the steps are 34, 31, 30.
            if(offX > spriteSize[i] / 2)
                posX[i] = (posX[i] + posX[i] + (spriteSize[i] - posX[i] % spriteSize[i]) + 1) / 2;
            else
                posX[i] = (posX[i] + posX[i] - posX[i] % spriteSize[i] - 1) / 2;
        }
        if(offY != 0)
        {
            if(offY > spriteSize[i] / 2)
                posY[i] = (posY[i] + posY[i] + (spriteSize[i] - posY[i] % spriteSize[i]) + 1) / 2;
            else
                posY[i] = (posY[i] + posY[i] - posY[i] % spriteSize[i] - 1) / 2;
        }
        // Only x and y move here; the z offset is tested above but never snapped. If the halfway
        // step meets a block, both axes go back to where they were.
        if((offX != 0 || offY != 0) && touchesBlock(i))
        {
            posX[i] = oldX;
            posY[i] = oldY;
        }
        // Cells are always derived with 30, not spriteSize.
        actorCol[i] = posX[i] / 30;
        actorRow[i] = posY[i] / 30;
        actorY[i] = posZ[i] / 30;
        // Tile events fire only once x and y both sit on the spriteSize grid.
        if(posX[i] % spriteSize[i] == 0 && posY[i] % spriteSize[i] == 0)
            handleTileEvent(i);
    }

    /**
     * Called each tick while the level is finished. Nothing happens until bombTimer has passed 50;
     * then the result is rated, records are stored and the state changes to 9.
     */
    static void evaluateRound() {
        
        if(bombTimer++ > 50)
        {
            bestTime = cameraY3 - cameraX3;
        
            // soundVolumes holds five time limits per level, strictest first, at 5 * (levelNumber
            // - 1) + k; levelNumber is 1-based, so level 3 uses entries 10 to 14. Ratings 5 and 4
            // also require hitCount to equal the level's maximum. Otherwise the rating falls
            // through to the time-only limits.
            if(hitCount == levelMaxStars[levelNumber - 1] && bestTime <= soundVolumes[5 * (levelNumber - 1)])
                currentType = 5;
            else
            if(hitCount == levelMaxStars[levelNumber - 1] && bestTime <= soundVolumes[5 * (levelNumber - 1) + 1])
                currentType = 4;
            else
            if(bestTime <= soundVolumes[5 * (levelNumber - 1) + 2])
                currentType = 3;
            else
            if(bestTime <= soundVolumes[5 * (levelNumber - 1) + 3])
                currentType = 2;
            else
            if(bestTime <= soundVolumes[5 * (levelNumber - 1) + 4])
                currentType = 1;
            else
                currentType = 0;
        
            boolean saveNeeded = false;
            bonusActive = false;
            // A higher hit count replaces the whole record, even if the time is slower.
            if(hitCount > bestScores[levelNumber - 1])
            {
                bestScores[levelNumber - 1] = hitCount;
                bestTimes[levelNumber - 1] = bestTime;
                bestStars[levelNumber - 1] = currentType;
                bonusActive = true;
                saveNeeded = true;
            }
            // On an equal hit count, a stored time of 0 counts as no time yet. Otherwise the new
            // run must be faster and rated no lower.
            if(hitCount == bestScores[levelNumber - 1] && (bestTimes[levelNumber - 1] == 0 || bestTime < bestTimes[levelNumber - 1] && currentType >= bestStars[levelNumber - 1]))
            {
                bestScores[levelNumber - 1] = hitCount;
                bestTimes[levelNumber - 1] = bestTime;
                bestStars[levelNumber - 1] = currentType;
                bonusActive = true;
                saveNeeded = true;
            }
            // The unlock only advances while not paused.
            if(unlockedLevels < levelNumber && !paused)
            {
                unlockedLevels = levelNumber;
                saveNeeded = true;
            }
            // Records are saved at most once per round, however many of the three updates applied.
            if(saveNeeded)
                CGame.saveRecords();
            setState(9);
        }
    }

    /**
     * Appends one entry at drawCount with no bound check, so callers must keep drawCount below the
     * draw arrays' length. The entry's drawOrder starts equal to its own slot.
     */
    static void addToDrawList(int i) {
        drawActor[drawCount] = (short)i;
        drawOrder[drawCount] = drawCount;
        if(i == 0)
            drawKind[drawCount] = 0;
        else
            drawKind[drawCount] = 14;
        int baseX = 0;
        int baseY = 0;
        int lift = 0;
        int moveX = velX[i];
        int moveY = velY[i];
        if(actorState[i] == 2)
            lift = 1;
        // Drawn half a velocity step ahead of the stored position.
        drawX[drawCount] = (short)(posX[i] + moveX / 2);
        drawY[drawCount] = (short)(posY[i] + moveY / 2);
        drawZ[drawCount] = (short)(posZ[i] + lift);
        drawSizeX[drawCount] = (short)spriteSize[i];
        drawSizeY[drawCount] = (short)spriteSize[i];
        // States 1 and 2 get a z size one unit larger than the footprint.
        if(actorState[i] != 1 && actorState[i] != 2)
            drawSizeZ[drawCount] = (short)spriteSize[i];
        else
            drawSizeZ[drawCount] = (short)(spriteSize[i] + 1);
        int isoX = posX[i];
        int isoY = posY[i];
        // At scaleFixed 4096, shiftX is 13 - 13 = 0 and shiftY is -16 + 1 = -15. At 12288, they
        // are 13 - 4 = 9 and -5 + 1 = -4.
        int shiftX = 13 - 53248 / scaleFixed[i];
        int shiftY = -65536 / scaleFixed[i] + 1;
        if(actorState[i] == 6)
        {
            // While growing, the drawn position leads by up to 10 units: 10 * 8192 / 8192 = 10 at
            // 12288. This matches the +10 that updateScaling adds to the position when growth
            // ends.
            isoX = posX[i] + 10 * (scaleFixed[i] - 4096) / 8192;
            isoY = posY[i] + 10 * (scaleFixed[i] - 4096) / 8192;
        } else
        if(actorState[i] == 7)
        {
            int cellX = posX[i] % 30;
            int cellY = posY[i] % 30;
            // While shrinking, the drawn position pulls back toward the cell origin: by nothing at
            // 12288, and by the whole in-cell offset at 4096. This matches the snap to a multiple
            // of 30 when shrinking ends.
            isoX = posX[i] - cellX * (12288 - scaleFixed[i]) / 8192;
            isoY = posY[i] - cellY * (12288 - scaleFixed[i]) / 8192;
        }
        // isometric projection of the world position onto the screen
        drawScreenX[drawCount] = (short)(spriteOffsetX[i] / scale[i] + 13 * (isoX - isoY) / 30 + viewOriginX + shiftX);
        // Each 30 units along x - y move 13 pixels across; along x + y they move 8 pixels down,
        // and each 30 units of height move 16 pixels up. For posX 60 and posY 0, that is 26 right
        // and 16 down.
        drawScreenY[drawCount] = (short)(spriteOffsetY[i] / scale[i] + 8 * (isoX + isoY) / 30 + viewOriginY + viewScrollY - 16 * posZ[i] / 30 + shiftY);
        // Frame size is multiplied by 4096 / scaleFixed, so at 12288 a 30-pixel frame is drawn 10
        // wide.
        drawWidth[drawCount] = (short)((frameWidths[0][frameTable[0][animFrames[i]][animStep[i]]] << 12) / scaleFixed[i]);
        drawHeight[drawCount] = (short)((frameHeights[0][frameTable[0][animFrames[i]][animStep[i]]] << 12) / scaleFixed[i]);
        // Actor 1's entry is always 8 pixels wider.
        if(i == 1)
            drawWidth[drawCount] += 8;
        drawCount++;
    }

    // scaleFixed is 12-bit fixed point: 4096 is normal size, 12288 is three times as large
    static void updateScaling(int i) {
        // Tiles are only read when z lies on a layer boundary and the cell lies inside the map,
        // with layers 1 to mapLayers. Lookups outside the map read as tile 0.
        if(posZ[i] % 30 == 0 && actorCol[i] >= 0 && actorRow[i] >= 0 && actorY[i] >= 1 && actorCol[i] < mapWidth && actorRow[i] < mapHeight && actorY[i] <= mapLayers)
        {
            // Tile 5 starts growth (state 6) unless already at 12288. Tile 6 starts shrinking
            // (state 7) unless already at 4096, and stops all movement.
            if(scaleFixed[i] != 12288 && (actorY[i] > 0 && actorY[i] <= mapLayers && actorCol[i] + actorRow[i] * mapWidth >= 0 && actorCol[i] + actorRow[i] * mapWidth < mapWidth * mapHeight ? mapTiles[actorY[i]][actorCol[i] + actorRow[i] * mapWidth] : (byte)0) == 5)
            {
                setActorState(i, 6);
            } else
            if(scaleFixed[i] != 4096 && (actorY[i] > 0 && actorY[i] <= mapLayers && actorCol[i] + actorRow[i] * mapWidth >= 0 && actorCol[i] + actorRow[i] * mapWidth < mapWidth * mapHeight ? mapTiles[actorY[i]][actorCol[i] + actorRow[i] * mapWidth] : (byte)0) == 6)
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
            scaleFixed[i] += 819;
            if(scaleFixed[i] > 12288)
            {
                // The +10 offsets the now 10-unit actor into the middle third of its cell.
                posX[i] += 10;
                posY[i] += 10;
                scaleFixed[i] = 12288;
                scale[i] = scaleFixed[i] >> 12;
                spriteSize[i] = 30 / scale[i];
                setActorState(i, 0);
            }
        } else
        if(actorState[i] == 7)
        {
            scaleFixed[i] -= 819;
            if(scaleFixed[i] < 4096)
            {
                // Back at full size, x and y are moved down to the cell origin.
                posX[i] -= posX[i] % 30;
                posY[i] -= posY[i] % 30;
                scaleFixed[i] = 4096;
                scale[i] = scaleFixed[i] >> 12;
                spriteSize[i] = 30 / scale[i];
                setActorState(i, 0);
            }
        }
    }

    static void updateActor(int i) {
        prepareActor(i);
        // Actor 0 always updates; other actors are held while freezeTimer is nonzero. Every actor
        // is still added to the draw list.
        if(i == 0 || freezeTimer == 0)
        {
            // Once the level is finished, actor 0 only counts toward the result screen and no
            // longer moves.
            if(i == 0 && levelFinished)
            {
                evaluateRound();
            } else
            {
                // The bonus counter stops at 999.
                if(i == 0 && bonusActive2 && bonus < 999)
                    bonus++;
                // actorAlive set means snapping is still under way. snapToGrid and any block
                // contact clear it.
                if(actorAlive[i])
                    snapToGrid(i);
                updateScaling(i);
                short frame = animStep[i];
                short anim = animFrames[i];
                updateMovement(i);
                updateAnimation(i);
                updateDirection(i);
                updateFalling(i);
                updatePlatform(i);
                if(scaleFixed[i] == 4096 && actorTarget[i] == -1 && actorLanded[i] && actorState[i] != 2 && actorState[i] == 1 && actorMode[i] != 2)
                {
                }
            }
        }
        addToDrawList(i);
    }

    static void updateCollisions(int i) {
        int hitX = 0;
        int hitY = 0;
        int hitZ = 0;
        int stopX = 0;
        int stopY = 0;
        int stopZ = 0;
        for(int block = 0; block < blockCount; block++)
        {
            int dx = (blockX[block] - posX[i]) / 30;
            int dy = (blockY[block] - posY[i]) / 30;
            int dz = (blockZ[block] - posZ[i]) / 30;
            // dx, dy and dz are whole cells, truncated toward zero. Blocks at a squared cell
            // distance of 6 or more are skipped; for example, 2 cells on x and 1 on y gives 5 and
            // is checked, while 2 and 2 gives 8 and is skipped.
            if(dx * dx + dy * dy + dz * dz >= 6)
                continue;
            int oldCol = actorCol[i];
            int oldRow = actorRow[i];
            int oldLayer = actorY[i];
            // Kind 0 blocks are 15 units deep, and the others are 30.
            int depth = blockKind[block] == 0 ? 15 : 30;
            int blockedX = 0;
            int blockedY = 0;
            int blockedZ = 0;
            int corner = 0;
            while(corner < 8)
            {
                blockedX = 0;
                blockedY = 0;
                blockedZ = 0;
                // actorFrames[i][0] holds 8 corners of three ints each (x, y, z).
                int cx = actorFrames[i][0][corner * 3];
                int cy = actorFrames[i][0][corner * 3 + 1];
                int cz = actorFrames[i][0][corner * 3 + 2];
                if(blockWidth[block] != 0 && cy >= blockY[block] - blockHeight[block] && cy < blockY[block] - blockHeight[block] + 30 && cz >= blockZ[block] - blockHealth[block] - depth && cz < blockZ[block] - blockHealth[block])
                {
                    // The block's origin is at blockX minus blockWidth, and the sign of blockWidth
                    // picks the side the actor is pushed out to.
                    if(blockWidth[block] > 0 && cx >= blockX[block] - blockWidth[block] + 15 && cx <= blockX[block] + 30)
                        blockedX = 1;
                    else
                    if(blockWidth[block] < 0 && cx <= blockX[block] - blockWidth[block] + 15 && cx >= blockX[block])
                        blockedX = 1;
                }
                if(blockHeight[block] != 0 && cx >= blockX[block] - blockWidth[block] && cx < blockX[block] - blockWidth[block] + 30 && cz >= blockZ[block] - blockHealth[block] - depth && cz < blockZ[block] - blockHealth[block])
                {
                    if(blockHeight[block] > 0 && cy >= blockY[block] - blockHeight[block] + 15 && cy <= blockY[block] + 30)
                        blockedY = 1;
                    else
                    if(blockHeight[block] < 0 && cy <= blockY[block] - blockHeight[block] + 15 && cy >= blockY[block])
                        blockedY = 1;
                }
                if(blockHealth[block] != 0 && cx >= blockX[block] - blockWidth[block] && cx < blockX[block] - blockWidth[block] + 30 && cy >= blockY[block] - blockHeight[block] && cy < blockY[block] - blockHeight[block] + 30)
                {
                    if(blockHealth[block] > 0 && cz > blockZ[block] - blockHealth[block] - depth && cz < blockZ[block])
                        blockedZ = 1;
                    if(blockHealth[block] < 0 && cz > blockZ[block] - depth && cz < blockZ[block] - blockHealth[block])
                        blockedZ = 1;
                }
                // For each corner, x is tested before y and y before z. The first blocked axis
                // ends the corner loop for this block.
                if(blockedX != 0)
                {
                    if(blockWidth[block] > 0)
                    {
                        // hitX and stopX persist across blocks, so a later block only moves the
                        // actor if it pushes further in the same direction.
                        if(hitX == 0 || stopX < blockX[block] + 30)
                        {
                            posX[i] = blockX[block] + 30;
                            stopX = blockX[block] + 30;
                        }
                    } else
                    if(hitX == 0 || stopX > blockX[block] - spriteSize[i])
                    {
                        posX[i] = blockX[block] - spriteSize[i];
                        stopX = blockX[block] - spriteSize[i];
                    }
                    actorCol[i] = posX[i] / 30;
                    actorAlive[i] = false;
                    if(velX[i] != 0)
                    {
                        velX[i] = 0;
                        setActorState(i, 0);
                        setTile(i, 0);
                        actorKnockback[i] = 0;
                        actorMoveZ[i] = 0;
                    }
                    hitX = 1;
                    break;
                }
                if(blockedY != 0)
                {
                    if(blockHeight[block] > 0)
                    {
                        if(hitY == 0 || stopY < blockY[block] + 30)
                        {
                            posY[i] = blockY[block] + 30;
                            stopY = blockY[block] + 30;
                        }
                    } else
                    if(hitY == 0 || stopY > blockY[block] - spriteSize[i])
                    {
                        posY[i] = blockY[block] - spriteSize[i];
                        stopY = blockY[block] - spriteSize[i];
                    }
                    actorRow[i] = posY[i] / 30;
                    actorAlive[i] = false;
                    if(velY[i] != 0)
                    {
                        velY[i] = 0;
                        setActorState(i, 0);
                        setTile(i, 0);
                        actorKnockback[i] = 0;
                        actorMoveZ[i] = 0;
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
                if(blockHealth[block] > 0 && (blockX[block] == posX[i] && blockY[block] == posY[i] || posX[i] % spriteSize[i] != 0 || posY[i] % spriteSize[i] != 0))
                {
                    posZ[i] = blockZ[block];
                    actorY[i] = posZ[i] / 30;
                    onTop = 1;
                }
                actorAlive[i] = false;
                if(onTop == 0)
                {
                    if(i == 0 && bonusActive2)
                        endBonus();
                    velX[i] = 0;
                    velY[i] = 0;
                    velZ[i] = 0;
                    setActorState(i, 0);
                    setTile(i, 0);
                    actorKnockback[i] = 0;
                    actorMoveZ[i] = 0;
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
                    int col = actorFrames[i][1][top * 3] / 30;
                    int row = actorFrames[i][1][top * 3 + 1] / 30;
                    // Rounds up, so a top face just above a layer boundary counts as the next
                    // layer.
                    int layer = (actorFrames[i][1][top * 3 + 2] + spriteSize[i] - 1) / 30;
                    if((layer > 0 && layer <= mapLayers && col + row * mapWidth >= 0 && col + row * mapWidth < mapWidth * mapHeight ? mapTiles[layer][col + row * mapWidth] : (byte)0) != 0)
                    {
                        if(i == 0 && bonusActive2)
                            endBonus();
                        velY[i] = 0;
                        velX[i] = 0;
                        velZ[i] = 0;
                        setActorState(i, 0);
                        setTile(i, 0);
                        actorKnockback[i] = 0;
                        actorMoveZ[i] = 0;
                        break;
                    }
                }
            }
            // Tile events fire only when a push changed the cell or layer.
            if(oldCol != actorCol[i] || oldRow != actorRow[i] || oldLayer != actorY[i])
                handleTileEvent(i);
        }
    }

    static boolean trySlideVertical(int i, int j, int k) {
        // Slides only while moving along x and aligned on x. When k is nonzero, actorTarget[i]
        // must be a valid block index.
        if(velX[i] != 0 && posX[i] % spriteSize[i] == 0 && (k == 0 || blockHeight[actorTarget[i]] > 0 && k > (posY[i] + blockHeight[actorTarget[i]]) % spriteSize[i] || blockHeight[actorTarget[i]] < 0 && k < (posY[i] + blockHeight[actorTarget[i]]) % spriteSize[i]))
        {
            int l = posY[i];
            // Rounds y to the nearer multiple of spriteSize: up when the offset is past half, down
            // otherwise.
            if(k != 0)
                if(k > spriteSize[i] / 2)
                    l += spriteSize[i] - k;
                else
                    l -= k;
            // The slide is accepted only if the tile at the next column, on the rounded row, is
            // positive. The slide also detaches the actor from its block.
            if(actorY[i] > 0 && actorY[i] <= mapLayers && (actorY[i] > 0 && actorY[i] <= mapLayers && actorCol[i] + velX[i] / 13 + (l / 30) * mapWidth >= 0 && actorCol[i] + velX[i] / 13 + (l / 30) * mapWidth < mapWidth * mapHeight ? mapTiles[actorY[i]][actorCol[i] + velX[i] / 13 + (l / 30) * mapWidth] : (byte)0) > 0)
            {
                posY[i] = l;
                actorTarget[i] = -1;
                actorRow[i] = posY[i] / 30;
                return true;
            }
        }
        return false;
    }

    static boolean trySlideHorizontal(int i, int j, int k) {
        if(velY[i] != 0 && posY[i] % spriteSize[i] == 0 && (j == 0 || blockWidth[actorTarget[i]] > 0 && j > (posX[i] + blockWidth[actorTarget[i]]) % spriteSize[i] || blockWidth[actorTarget[i]] < 0 && j < (posX[i] + blockWidth[actorTarget[i]]) % spriteSize[i]))
        {
            int l = posX[i];
            if(j != 0)
                if(j > spriteSize[i] / 2)
                    l += spriteSize[i] - j;
                else
                    l -= j;
            if(actorY[i] > 0 && actorY[i] <= mapLayers && (actorY[i] > 0 && actorY[i] <= mapLayers && l / 30 + (actorRow[i] + velY[i] / 13) * mapWidth >= 0 && l / 30 + (actorRow[i] + velY[i] / 13) * mapWidth < mapWidth * mapHeight ? mapTiles[actorY[i]][l / 30 + (actorRow[i] + velY[i] / 13) * mapWidth] : (byte)0) > 0)
            {
                posX[i] = l;
                actorTarget[i] = -1;
                actorCol[i] = posX[i] / 30;
                return true;
            }
        }
        return false;
    }

    static boolean tryAdvance(int i) {
        short anim = animFrames[i];
        short frame = animStep[i];
        // Only on a layer boundary. If the animation is not past a quarter of its speed entry,
        // actorTarget[i] must be a valid block index.
        if(frame > speedTable[0][anim] / 4 && posZ[i] % 30 == 0 || frame >= 0 && posZ[i] % 30 == 0 && blockHealth[actorTarget[i]] < 0)
            if(!canMoveTo(actorY[i], posX[i] + velX[i], posY[i] + velY[i], spriteSize[i] - 1))
            {
                int j = posX[i] % spriteSize[i];
                int k = posY[i] % spriteSize[i];
                // A vertical slide is tried before a horizontal one.
                if(trySlideVertical(i, j, k))
                    return true;
                if(trySlideHorizontal(i, j, k))
                    return true;
            }
        return false;
    }

    static boolean followPlatform(int i) {
        // Returns false if the actor sits on the block's origin while the block does not move in
        // z, or if its footprint leaves the range the block sweeps on x or on y.
        if(posX[i] == blockX[actorTarget[i]] && posY[i] == blockY[actorTarget[i]] && blockHealth[actorTarget[i]] == 0 || (blockWidth[actorTarget[i]] < 0 || posX[i] < blockX[actorTarget[i]] - blockWidth[actorTarget[i]] || posX[i] + spriteSize[i] > blockX[actorTarget[i]] + 30) && (blockWidth[actorTarget[i]] > 0 || posX[i] < blockX[actorTarget[i]] || posX[i] + spriteSize[i] > blockX[actorTarget[i]] - blockWidth[actorTarget[i]] + 30) || (blockHeight[actorTarget[i]] < 0 || posY[i] < blockY[actorTarget[i]] - blockHeight[actorTarget[i]] || posY[i] + spriteSize[i] > blockY[actorTarget[i]] + 30) && (blockHeight[actorTarget[i]] > 0 || posY[i] < blockY[actorTarget[i]] || posY[i] + spriteSize[i] > blockY[actorTarget[i]] - blockHeight[actorTarget[i]] + 30))
            return false;
        // A moving, airborne actor in state 1 detaches. It is stopped only if it moves along an
        // axis on which the block also moves.
        if(actorState[i] == 1 && (velX[i] != 0 || velY[i] != 0) && (actorFalling[i] || actorJumping[i]))
        {
            if(velX[i] != 0 && blockWidth[actorTarget[i]] != 0 || velY[i] != 0 && blockHeight[actorTarget[i]] != 0)
            {
                setActorState(i, 0);
                setTile(i, 0);
                accel[i] = 0;
                actorKnockback[i] = 0;
                actorMoveZ[i] = 0;
                velX[i] = 0;
                velY[i] = 0;
            }
            actorTarget[i] = -1;
        } else
        {
            // The offset is measured from the block's previous origin (block position minus its
            // movement) and reapplied at the new one. For a block moving from 90 to 120, an actor
            // at 100 ends at 130.
            int j = posX[i] - (blockX[actorTarget[i]] - blockWidth[actorTarget[i]]);
            int k = posY[i] - (blockY[actorTarget[i]] - blockHeight[actorTarget[i]]);
            int l = posZ[i] - (blockZ[actorTarget[i]] - blockHealth[actorTarget[i]]);
            posX[i] = blockX[actorTarget[i]] + j;
            posY[i] = blockY[actorTarget[i]] + k;
            posZ[i] = blockZ[actorTarget[i]] + l;
            actorCol[i] = posX[i] / 30;
            actorRow[i] = posY[i] / 30;
            actorY[i] = posZ[i] / 30;
        }
        return true;
    }

}
