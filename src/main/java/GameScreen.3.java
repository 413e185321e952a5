import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Draws the play field: a tile back buffer that wraps around, then sprites sorted by overlap.
 * Scales use 12-bit fixed point, where 0x1000 is 1.0.
 */
final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int screenWidth2 = -1;
    public static int screenHeight2 = -1;
    static int screenWidth = 180;
    static int screenHeight = 240;
    static String loadError;
    static String[] localeCodes = { "fr-FR", "en-GB", "de-DE", "es-ES", "it-IT" };
    static boolean confirmed = false;
    static boolean paused = false;
    static boolean finished = false;
    static boolean gameOver;
    static boolean creditsDone;
    static int creditsTick;
    static int bonusCount2;
    static boolean loading = false;
    static boolean soundEnabled;
    static byte animPhase = 0;
    static int currentLevel = 0;
    static boolean bonusActive2;
    static byte bonusType;
    static int bonus;
    static int bonusTimer;
    static boolean inGame;
    static boolean wobbleEnabled;
    static Image backBuffer;
    static Graphics backGraphics;
    static int mapTileX;
    static int mapTileY;
    static int viewTilesW;
    static int viewTilesH;
    static int offsetX;
    static int offsetY;
    static int tileAreaWidth;
    static int tileAreaHeight;
    static int colorPhase = 0;
    static short[] zoneIndexX;
    static short[] zoneIndexY;
    static int[] baseY;
    static int[] zoomScale;
    static int[] actorDirection;
    static byte[] slotActive;
    static short[] itemX;
    static byte[] switchSeq;
    static int animState;
    static int animPhase2;
    static byte[] enemyFlag;
    static byte[] portalCooldown;
    static Image[][] spriteImages;
    static short[][] atlasX;
    static short[][] atlasY;
    static byte[][] rowData;
    static byte[][][] cellData;
    static short[][][] cellPositions;
    static byte[][][][] cellFlags;
    static byte[][][][] cellStates;
    static byte[][][][] cellColors;
    static int[] palette;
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
    static short[] drawSourceX;
    static short[] drawSourceY;
    static short drawCount;
    static short[][][] frameIndexTable;
    static byte[][] tileBlockA;
    static short cellWidth;
    static short cellHeight;
    static short gridCols;
    static byte[] occupancyBits;
    static byte blockSize;
    static int cameraX;
    static int cameraY;
    static int bonusCounter;
    static boolean bombPending;
    static int bombTimer;
    static int[] palette2 = new int[] {
            16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462,
            4061341, 8454021, 11403098, 15659548, 16765557, 16760196
    };

    static Graphics offscreenGraphics = null;

    static boolean drawSpriteLines(Graphics graphics, int spriteIndex) {
        short zoneX = zoneIndexX[1];
        short zoneY = zoneIndexY[1];
        short zone = frameIndexTable[0][zoneX][zoneY];
        Object rectangle = null;
        short spriteX = drawScreenX[spriteIndex];
        short spriteY = drawScreenY[spriteIndex];
        boolean waveEnabled = false;
        if (CGame.random(10) == 0) {
            waveEnabled = true;
        }
        // A ripple is also forced when colorPhase is a multiple of 50, 51, 52 or 53. Both this and
        // the random chance are cancelled below while a shrink or grow animation runs.
        if (colorPhase % 50 == 0 || colorPhase % 51 == 0 || colorPhase % 52 == 0 || colorPhase % 53 == 0) {
            waveEnabled = true;
        }
        if (animState > 0 || animPhase2 > 0) {
            waveEnabled = false;
        }
        int xOffset;
        for (int row = 0; row < rowData[0][zone]; row++) {
            // Tints each row toward white by 0, 2, 4, 6 or 8 percent as colorPhase cycles.
            graphics.setColor(blendColor(palette[cellData[0][zone][row]], 0xFFFFFF, (colorPhase % 5) * 2));
            for (int cell = 0; cell < cellPositions[0][zone][row]; cell++) {
                xOffset = 0;
                int yOffset = 0;
                if (wobbleEnabled) {
                    xOffset += (CGame.sin(baseY[1] + 33 + spriteY + yOffset + colorPhase * 10) * 10) >> 8;
                }
                if (waveEnabled) {
                    xOffset = (CGame.sin(cellStates[0][zone][row][cell] * 10 + colorPhase * 15) * ((((atlasY[0][zone] - cellStates[0][zone][row][cell]) * 8)) / atlasY[0][zone])) >> 8;
                }
                int widthScale = ((cellColors[0][zone][row][cell] - cellColors[0][zone][row][cell] << 12) / zoomScale[0]);
                int heightScale = 0x1000;
                // animState 1..3 gives heights of 3/4, 1/2 and 1/4. animPhase2 1..3 gives 1365,
                // 2730 and 4096, so the sprite grows back to full size.
                if (inGame && animState > 0) {
                    heightScale = ((4 - animState) << 12) / 4;
                } else if (!inGame && animPhase2 > 0) {
                    heightScale = (((animPhase2) << 12) / 3);
                }
                int scale = heightScale;
                int baseH = (atlasX[0][zone] << 12) / zoomScale[1];
                // This is half the change in width; subtracting it keeps the scaled sprite centred
                // on its unscaled position.
                int halfDelta = ((((baseH * scale) >> 12) - baseH)) / 2;
                // Interlaced draw. When colorPhase % 3 is 0, only odd lines are drawn and the sway
                // is mirrored. When it is 1, only even lines are drawn; when it is 2, all lines
                // are drawn.
                if (colorPhase % 3 == 0) {
                    xOffset *= -1;
                    // Skip every other line
                    if (cellStates[0][zone][row][cell] % 2 == 0)
                        continue;
                } else if (colorPhase % 3 == 1) {
                    // Skip every other line
                    if (cellStates[0][zone][row][cell] % 2 == 1)
                        continue;
                }
                graphics.fillRect(
                        cellFlags[0][zone][row][cell] * scale / zoomScale[0] - cameraX + spriteX + xOffset - halfDelta,
                        (cellStates[0][zone][row][cell] << 12) / zoomScale[0] - cameraY + spriteY + yOffset,
                        (((cellColors[0][zone][row][cell] - cellFlags[0][zone][row][cell] + 1) * scale) >> 12) + 1,
                                1 // Height is always one pixel
                        );
            }
        }
        return false;
    }

    static boolean drawSpriteCells(Graphics graphics, int spriteIndex) {
        short zoneX = zoneIndexX[0];
        short zoneY = zoneIndexY[0];
        short zone = frameIndexTable[0][zoneX][zoneY];
        Object rectangle = null;
        short spriteX = drawScreenX[spriteIndex];
        short spriteY = drawScreenY[spriteIndex];
        
        updatePalette();
        
        boolean resS = false;
        
        // True only on the call where bonusCounter is exactly 0. The counter is decremented on
        // every call, so the flash shows once and the counter then goes negative. Returning true
        // makes drawSprites skip the remaining sprites.
        if (bonusCounter == 0){ // flash the whole screen white
            resS = true;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        }
        
        if (bombPending) {
            int xOffset = 0;
            int yOffset = 0;
            // Fixed point, with 0x1000 as 1.0. For bombTimer 10, scale is 28670 / 3 + 4096 = 13652
            // (about 3.3) and scaleX is 4096 - 900 = 3196 (about 0.78). scaleX goes negative from
            // bombTimer 46.
            int scale = ((bombTimer * 2867) % (60 * 0x1000) / 3) + 0x1000;
            int scaleX = 0x1000 - (bombTimer * 90);
            for (int row = 0; row < rowData[0][zone]; row++) {
                graphics.setColor(palette[cellData[0][zone][row]]);
                for (int cell = 0; cell < cellPositions[0][zone][row]; cell++) {
                    int distance = atlasY[0][zone] - cellStates[0][zone][row][cell];
                    // The sway grows with distance from the sprite's bottom edge (atlasY), so the
                    // lowest lines stay put. Shifting by 20 drops the 12 fraction bits of scale /
                    // 3 and 8 more.
                    int wave = ((CGame.sin(cellStates[0][zone][row][cell] * 5 + colorPhase * 15) * ((distance * 30) / atlasY[0][zone])) * (scale / 3)) >> 20;
                    int posY = ((((baseY[0] + cellStates[0][zone][row][cell]) << 12) / zoomScale[0] - cameraY + spriteY + yOffset) * scale) >> 12;
                    int baseH = (atlasX[0][zone] << 12) / zoomScale[0];
                    int halfDelta = ((((baseH * scaleX) >> 12) - baseH)) / 2;
                    int cellH = (atlasY[0][zone] << 12) / zoomScale[0];
                    int scaledH = (cellH * scale) >> 12;
                    int halfH = (scaledH - cellH) / 2;
                    graphics.fillRect(
                            cellFlags[0][zone][row][cell] * scaleX / zoomScale[0] - cameraX + spriteX + wave - halfDelta,
                            cellStates[0][zone][row][cell] * scale / zoomScale[0] - cameraY + spriteY + yOffset - scaledH + atlasY[0][zone] / actorDirection[0] - ((scale) >> 12),
                            (((cellColors[0][zone][row][cell] - cellFlags[0][zone][row][cell] + 1) * scaleX) >> 12) + 1,
                            ((scale) >> 12) + 1);
                }
            }
        } else {
            int xOffset = spriteX + -cameraX;
            int yOffset = spriteY + -cameraY;
            boolean flag = false;
            int xAmp = 0;
            // The ripple runs for the first 8 of every 36 frames. fade falls from 8 to 1, so the
            // sway dies out within that window. xAmp keeps its last value, which is 0 until the
            // ripple first runs.
            if (animPhase == 1 && bonusCount2 > 100 && colorPhase % 36 >= 0 && colorPhase % 36 < 8) flag = true;
            for (int row = 0; row < rowData[0][zone]; row++) {
                graphics.setColor(palette[cellData[0][zone][row]]);
                for (int cell = 0; cell < cellPositions[0][zone][row]; cell++) {
                    if (flag) {
                        int fade = 8 - colorPhase % 36;
                        int fadeAmount = ((atlasY[0][zone] - cellStates[0][zone][row][cell]) * fade) / atlasY[0][zone];
                        xAmp = (CGame.sin(cellStates[0][zone][row][cell] * 10 + colorPhase * 20) * fadeAmount) >> 8;
                    }
                    graphics.fillRect(
                            xAmp + ((cellFlags[0][zone][row][cell] << 12) / zoomScale[0]) + xOffset,
                            ((cellStates[0][zone][row][cell] << 12) / zoomScale[0]) + yOffset,
                            ((cellColors[0][zone][row][cell] << 12) / zoomScale[0]) - ((cellFlags[0][zone][row][cell] << 12) / zoomScale[0]) + 1,
                            1 // Height is always one pixel
                            );
                }
            }
        }
        bonusCounter--;
        return resS;
    }
    
    /**
     * Each rectTable entry is a run of x, y, width, height groups in units of scale, and index 10
     * is used as the decimal point. The grey copy is drawn first, one pixel down and right, so the
     * coloured glyph covers it.
     */
    static void drawDigit(Graphics graphics, int digit, int x, int y, int scale, int color) {
        // Shadow first, offset by one pixel
        graphics.setColor(0x606060);
        for (int k = 0; k < rectTable[digit].length / 4; k++) {
            graphics.fillRect(x + rectTable[digit][k * 4] * scale + 1, y + rectTable[digit][k * 4 + 1] * scale + 1, scale * rectTable[digit][k * 4 + 2], scale * rectTable[digit][k * 4 + 3]);
        }

        graphics.setColor(color);
        for (int k = 0; k < rectTable[digit].length / 4; k++) {
            graphics.fillRect(x + rectTable[digit][k * 4] * scale, y + rectTable[digit][k * 4 + 1] * scale, scale * rectTable[digit][k * 4 + 2], scale * rectTable[digit][k * 4 + 3]);
        }
    }
    
    static void drawBonus(Graphics graphics) {
        if (bonusActive2) {
            // The bonus readout is placed relative to the last sprite in the draw list.
            short x = drawScreenX[drawCount - 1];
            short y = drawScreenY[drawCount - 1];
            // Every 22 units of bonus make one whole unit, shown with two decimal digits. For
            // example, bonus 49 shows 2.22 (49 / 22 = 2, and 100 * 5 / 22 = 22).
            int phase = 100 * (bonus % 22) / 22;
            int offX = (actorDirection[0] == 1) ? (bonusType == 0) ? 11 : -38 : (bonusType == 0) ? 22 : -25;
            int offY = -10;
    
            int size = 2;
            // Once bonus is past 10, the digits swell to size 4, then 3, as the count passes a
            // multiple of 22.
            if (bonus > 10) {
                if (bonus % 22 <= 1) size = 4;
                else if (bonus % 22 <= 2) size = 3;
            }
    
            // bonusTimer lifts the text one pixel per frame, up to 16 pixels.
            if (colorPhase % 1 == 0 && bonusTimer < 16)
                bonusTimer++;
    
            int whole = bonus / 22;
            int color = palette2[colorPhase % palette2.length];
            if (bonus % 22 == 0) {color = 0xFFFFFF; }// Flash white briefly
            drawDigit(graphics, whole % 10, x - cameraX - offX - 2 - (size * 3), y - cameraY - bonusTimer + 11 - size * 5 - offY, size, color);
    
            if (whole >= 10)
                drawDigit(graphics, whole / 10, x - cameraX - offX - 2 - (size * 3) - (size * 3) - 2, y - cameraY - bonusTimer + 11 - size * 5 - offY, size, color);
            if (whole >= 100)
                drawDigit(graphics, whole / 100, x - cameraX - offX - 2 - (size * 3) - (((size * 3) - 2)) * 2, y - cameraY - bonusTimer + 11 - size * 5 - offY, size, color);
    
            // Point decimal
            int px = x - cameraX - offX + 0;
            int py = y - cameraY - bonusTimer - offY;
            drawDigit(graphics, 10, px, py, 1, color);
    
            // Petite partie decimale
            int scaleD = 1;
            if (phase < 10) {
                drawDigit(graphics, 0, x - cameraX - offX + 0 + 5, y - cameraY - bonusTimer - offY + 1, scaleD, color);
                drawDigit(graphics, phase, x - cameraX - offX + 0 + 9, y - cameraY - bonusTimer - offY + 1, scaleD, color);
            } else {
                drawDigit(graphics, phase / 10, x - cameraX - offX + 0 + 5, y - cameraY - bonusTimer - offY + 1, scaleD, color);
                drawDigit(graphics, phase % 10, x - cameraX - offX + 0 + 9, y - cameraY - bonusTimer - offY + 1, scaleD, color);
            }
        }
    }
    
    static void drawBlockSprite(Graphics graphics, int spriteIndex) {
        // Fills the sprite's box with a colour picked by its frame, then draws the image on top.
        // Anchor 20 is TOP | LEFT.
        graphics.setColor(palette2[drawFrame[spriteIndex] % palette2.length]);
        graphics.fillRect(drawScreenX[spriteIndex] - cameraX, drawScreenY[spriteIndex] - cameraY, drawSourceX[spriteIndex], drawSourceY[spriteIndex]);
        graphics.drawImage(spriteImages[8][0], drawScreenX[spriteIndex] - cameraX, drawScreenY[spriteIndex] - cameraY, 20);
    }

    /**
     * enemyFlag, switchSeq and portalCooldown hold a state per slot. 0 means drawVisibleTiles has
     * not been tried yet. 1 means it returned true and is called again every frame; 2 means it
     * returned false and is not called again. These calls draw on offscreenGraphics, not on the
     * graphics passed in.
     */
    static void drawSpriteByType(Graphics graphics, int spriteIndex) {
        graphics.drawImage(spriteImages[drawSprite[spriteIndex]][drawFrame[spriteIndex]], drawScreenX[spriteIndex] - cameraX, drawScreenY[spriteIndex] - cameraY, 20);
        short slot = drawIndex[spriteIndex];
        if (drawLayer[spriteIndex] == 1) {
            if (enemyFlag[slot] == 0) {
                if (!drawVisibleTiles(offscreenGraphics, spriteIndex))
                    enemyFlag[slot] = 2;
                else
                    enemyFlag[slot] = 1;
            } else if (enemyFlag[slot] == 1) {
                drawVisibleTiles(offscreenGraphics, spriteIndex);
            }
        } else if (drawLayer[spriteIndex] == 10) {
            // An active layer-10 slot copies its state from the slot named by itemX.
            if (slotActive[slot] == 1) {
                switchSeq[slot] = enemyFlag[itemX[slot]];
            }
            if (switchSeq[slot] == 0) {
                if (!drawVisibleTiles(offscreenGraphics, spriteIndex))
                    switchSeq[slot] = 2;
                else
                    switchSeq[slot] = 1;
            } else if (switchSeq[slot] == 1) {
                drawVisibleTiles(offscreenGraphics, spriteIndex);
            }
        } else if (drawLayer[spriteIndex] == 8) {
            if (portalCooldown[slot] == 0) {
                if (!drawVisibleTiles(offscreenGraphics, spriteIndex))
                    portalCooldown[slot] = 2;
                else
                    portalCooldown[slot] = 1;
            } else if (portalCooldown[slot] == 1) {
                drawVisibleTiles(offscreenGraphics, spriteIndex);
            }
        } else if (drawLayer[spriteIndex] == 3) {
            // nothing more to draw for this layer
        } else {
            drawVisibleTiles(offscreenGraphics, spriteIndex);
        }
    }

    static void drawBackground(Graphics graphics) {
        drawTiledBackground(graphics);
    }

    static void drawTiledBackground(Graphics graphics) {
        updateView();
        // Java % keeps the sign of a negative mapTileX, so the result is pulled back into
        // 0..viewTilesW-1.
        int tileOffsetX = mapTileX % viewTilesW;
        while (tileOffsetX < 0)
            tileOffsetX += viewTilesW;
        int leftTiles = viewTilesW - tileOffsetX;
        int tileOffsetY = mapTileY % viewTilesH;
        while (tileOffsetY < 0)
            tileOffsetY += viewTilesH;
        int topTiles = viewTilesH - tileOffsetY;
        // Tiles are 13 by 8 pixels, both in the back buffer and in the tile sheet.
        int srcX1 = tileOffsetX * 13;
        int srcW2 = leftTiles * 13;
        int srcY1 = tileOffsetY * 8;
        int srcH2 = topTiles * 8;
        int dstX = mapTileX * 13 - cameraX;
        int dstY = mapTileY * 8 - cameraY;
        // The back buffer wraps around, so it is drawn in four pieces
        graphics.drawRegion(backBuffer, srcX1, srcY1, srcW2, srcH2, 0, dstX, dstY, 20);
        graphics.drawRegion(backBuffer, 0, srcY1, srcX1, srcH2, 0, dstX + srcW2, dstY, 20);
        graphics.drawRegion(backBuffer, srcX1, 0, srcW2, srcY1, 0, dstX, dstY + srcH2, 20);
        graphics.drawRegion(backBuffer, 0, 0, srcX1, srcY1, 0, dstX + srcW2, dstY + srcH2, 20);
    }

    static void updateView() {
        int newTileX;
        // Rounds toward negative infinity, so a camera at -1 maps to tile -1, not 0.
        if (cameraX >= 0) {
            newTileX = cameraX / 13;
        } else
            newTileX = (cameraX - 13 + 1) / 13;
        int newTileY;
        if (cameraY >= 0) {
            newTileY = cameraY / 8;
        } else
            newTileY = (cameraY - 8 + 1) / 8;
        // After a jump of more than a full view, the loops restart one view width back, so they
        // redraw at most viewTilesW columns.
        if (Math.abs(newTileX - mapTileX) > viewTilesW)
            mapTileX = newTileX - viewTilesW;
        if (Math.abs(newTileY - mapTileY) > viewTilesH)
            mapTileY = newTileY - viewTilesH;
        backGraphics.setColor(0);
        if (mapTileX < newTileX) {
            while (mapTileX < newTileX) {
                // The column leaving on the left shares its ring slot with column mapTileX +
                // viewTilesW entering on the right, so the slot is cleared to black and then
                // refilled.
                backGraphics.fillRect((mapTileX + offsetX) % viewTilesW * 13, 0, 13, tileAreaHeight);
                int column = mapTileX + viewTilesW;
                if (column >= 0) {
                    drawTileLayer(column, mapTileY, 1, viewTilesH, column, mapTileY);
                }
                mapTileX++;
            }
        } else {
            while (mapTileX > newTileX) {
                // When moving left, step first; the new mapTileX takes over the slot of the column
                // dropping off the right.
                mapTileX--;
                backGraphics.fillRect((mapTileX + offsetX) % viewTilesW * 13, 0, 13, tileAreaHeight);
                if (mapTileX >= 0)
                    drawTileLayer(mapTileX, mapTileY, 1, viewTilesH, mapTileX, mapTileY);
            }
        }
        if (mapTileY < newTileY) {
            while (mapTileY < newTileY) {
                backGraphics.fillRect(0, (mapTileY + offsetY) % viewTilesH * 8, tileAreaWidth, 8);
                int row = mapTileY + viewTilesH;
                if (row >= 0) {
                    drawTileLayer(mapTileX, row, viewTilesW, 1, mapTileX, row);
                }
                mapTileY++;
            }
        } else {
            while (mapTileY > newTileY) {
                mapTileY--;
                backGraphics.fillRect(0, (mapTileY + offsetY) % viewTilesH * 8, tileAreaWidth, 8);
                if (mapTileY >= 0)
                    drawTileLayer(mapTileX, mapTileY, viewTilesW, 1, mapTileX, mapTileY);
            }
        }
    }

    /**
     * Draws map tiles into backGraphics, skipping coordinates below 0 or at or beyond cellWidth
     * and cellHeight. The map is split into blockSize-square blocks, gridCols blocks per row.
     */
    static void drawTileLayer(int startX, int startY, int countX, int countY, int originX, int originY) {
        for (int tx = startX; tx < startX + countX && tx < cellWidth; tx++) {
            if (tx >= 0) {
                int destX = (originX + (tx - startX)) % viewTilesW * 13;
                for (int ty = startY; ty < startY + countY && ty < cellHeight; ty++) {
                    if (ty >= 0) {
                        int index = tx / blockSize + ty / blockSize * gridCols;
                        // One bit per block tells whether it holds any tiles
                        if ((occupancyBits[index / 8] >> 8 - (index % 8 + 1) & 1) == 1) {
                            byte block;
                            // A block flagged as occupied but with no data is treated as empty.
                            if (tileBlockA[index] != null) {
                                block = tileBlockA[index][tx % blockSize + ty % blockSize * blockSize];
                            } else {
                                block = 0;
                            }
                            // 0 means no tile. The sheet is 7 tiles wide, so value 9 is taken from
                            // column 2, row 1, at pixel (26, 8).
                            if (block > 0) {
                                int srcCol = block % 7;
                                int srcRow = block / 7;
                                int destY = (originY + (ty - startY)) % viewTilesH * 8;
                                backGraphics.drawRegion(spriteImages[23][0], srcCol * 13, srcRow * 8, 13, 8, 0, destX, destY, 20);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts into slotKind how many sprites this one must be drawn over, adding each such sprite's
     * own count, so it ends up with a larger key than everything beneath it. A key of -1 means not
     * yet counted. It is set to 0 before the loop, so a chain of mutual overlaps that comes back
     * to this sprite stops instead of recursing forever.
     */
    static void countOverlaps(int spriteIndex) {
        if (slotKind[spriteIndex] != -1)
            return;
        slotKind[spriteIndex] = 0;
        int marginX = 1;
        int marginY = 1;
        if (drawLayer[spriteIndex] == 8 || drawLayer[spriteIndex] == 10 || drawLayer[spriteIndex] == 13) {
            marginX = (26 - drawSourceX[spriteIndex]) / 2 + 1;
            if (marginX < 1)
                marginX = 1;
            marginY = (16 - drawSourceY[spriteIndex]) / 2 + 1;
            if (marginY < 1)
                marginY = 1;
        } else
            if (drawLayer[spriteIndex] == 12) {
                marginX = 0;
                marginY = 0;
            }
        for (int other = 0; other < drawCount; other++) {
            boolean overlap = false;
            if (other != spriteIndex) {
                if (drawLayer[other] == 8 || drawLayer[other] == 10 || drawLayer[other] == 13) {
                    marginX = (26 - drawSourceX[other]) / 2;
                    if (marginX < 1) {
                        marginX = 1;
                    }
                    marginY = (16 - drawSourceY[other]) / 2;
                    if (marginY < 1) {
                        marginY = 1;
                    }
                } else if (drawLayer[other] == 12) {
                    marginX = 0;
                    marginY = 0;
                }
                // The screen boxes, widened by the margins, must touch before world positions
                // decide the order. This sprite goes over the other when its drawPosZ is above the
                // other's drawPosZ + drawAlpha, or when the other lies wholly before it on X or Y
                // while they overlap in Z, or when it reaches further on both X and Y and its top
                // is at least as high.
                if (drawScreenX[other] + drawSourceX[other] >= drawScreenX[spriteIndex] - marginX && drawScreenX[other] <= drawScreenX[spriteIndex] + drawSourceX[spriteIndex] + marginX && drawScreenY[other] + drawSourceY[other] >= drawScreenY[spriteIndex] - marginY && drawScreenY[other] <= drawScreenY[spriteIndex] + drawSourceY[spriteIndex] + marginY) {
                    if (drawPosZ[spriteIndex] > drawPosZ[other] + drawAlpha[other]) {
                        overlap = true;
                    } else if ((drawPosX[other] + drawWidth[other] <= drawPosX[spriteIndex] && drawPosY[other] < drawPosY[spriteIndex] + drawHeight[spriteIndex] || drawPosX[other] < drawPosX[spriteIndex] + drawWidth[spriteIndex] && drawPosY[other] + drawHeight[other] <= drawPosY[spriteIndex]) && drawPosZ[spriteIndex] + drawAlpha[spriteIndex] > drawPosZ[other]) {
                        overlap = true;
                    } else if (drawPosX[spriteIndex] + drawWidth[spriteIndex] > drawPosX[other] && drawPosY[spriteIndex] + drawHeight[spriteIndex] > drawPosY[other] && drawPosZ[spriteIndex] + drawAlpha[spriteIndex] >= drawPosZ[other] + drawAlpha[other]) {
                        overlap = true;
                    }
                    if (overlap) {
                        slotKind[spriteIndex]++;
                        if (slotKind[other] == -1)
                            countOverlaps(other);
                        slotKind[spriteIndex] += slotKind[other];
                    }
                }
            }
        }
    }

    /**
     * Lomuto partition with the first entry as pivot, ascending by the slotKind of the sprite each
     * entry names. Keys are always looked up through drawIndex2, so values must be drawIndex2. The
     * order of equal keys is not kept.
     */
    static int partition(short[] values, int low, int high) {
        int pivotIndex = low;
        int pivotKey = slotKind[drawIndex2[low]];
        for (int j = low + 1; j <= high; j++) {
            if (slotKind[drawIndex2[j]] < pivotKey) {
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
     * already set. drawIndex2 must hold each index 0..drawCount-1 exactly once, since partition
     * reads keys through it.
     */
    static void sortDrawOrder() {
        for (int i = 0; i < drawCount; i++) {
            slotKind[i] = -1;
        }
        for (int i = 0; i < drawCount; i++) {
            countOverlaps(i);
        }
        // While a bomb is pending, the last sprite gets the largest key so it is drawn after all
        // others. This needs drawCount of at least 1.
        if (bombPending)
            slotKind[drawCount - 1] = 999999999;
        quickSort(drawIndex2, 0, drawCount - 1);
    }

    /**
     * Draws sprites in sorted order, lowest key first, so later sprites cover earlier ones. When a
     * layer-0 or layer-14 draw returns true, the rest of the list is skipped for this frame.
     */
    static void drawSprites(Graphics graphics) {
        for (int i = 0; i < drawCount; i++) {
            short sprite = drawIndex2[i];
            short slot = drawIndex[sprite];
            if (drawLayer[sprite] == 0) {
                boolean shouldExit = false;
                if (!(shouldExit = drawSpriteCells(graphics, sprite))) {
                    drawVisibleTiles(graphics, sprite);
                } else {
                    return;
                }
            } else if (drawLayer[sprite] == 12) {
                drawBlockSprite(graphics, sprite);
            } else if (drawLayer[sprite] == 14) {
                boolean shouldExit = false;
                if (!(shouldExit = drawSpriteLines(graphics, sprite))) {
                    drawVisibleTiles(graphics, sprite);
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
        drawBorderLines(graphics, 9 * screenHeight2 / 130);
    }

    static void drawBorderLines(Graphics graphics, int inset) {
        int borderWidth = 1;
        // The clip keeps the side lines out of that band; the full-screen clip is restored
        // afterwards.
        graphics.setClip(0, 0, screenWidth2, screenHeight2 - inset);
        for (int i = 0; i < borderWidth; i++) {
            graphics.setColor(palette2[(colorPhase + 4) % palette2.length]);
            graphics.fillRect(0, i, screenWidth2, 1);
            graphics.setColor(palette2[(colorPhase + 6) % palette2.length]);
            graphics.fillRect(0, screenHeight2 - inset - 1 - i, screenWidth2, 1);
            graphics.setColor(palette2[(colorPhase + 8) % palette2.length]);
            graphics.fillRect(i, 1, 1, screenHeight2);
            graphics.setColor(palette2[(colorPhase + 2) % palette2.length]);
            graphics.fillRect(screenWidth2 - 1 - i, 1, 1, screenHeight2);
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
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

}
