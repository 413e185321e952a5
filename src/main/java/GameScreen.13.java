import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   static int screenWidth = 180;
   static int screenHeight = 240;
   static boolean paused = false;
   static int frameCounter2 = 0;
   static int bonusCount2 = 0;
   static boolean loading = false;
   static boolean soundEnabled = false;
   static int unlockedLevels = 0;
   static byte animPhase = 0;
   static byte levelIndex3 = 1;
   static int currentIndex = 0;
   static String[] messages;
   static int levelIndex = 0;
   static int hudX = 0;
   static int menuIndex = 0;
   static int chaseTarget = 0;
   static int hudX2 = 0;
   static int cursorX = 0;
   static int cursorY = 0;
   static int hitTicks = 0;
   static int loadStep = 0;
   static short[] animFrames;
   static boolean[] actorDead;
   static short levelIndex2 = 0;
   static byte[] levelData;
   static byte[][] tileBlockA;
   static byte[][] tileBlockB;
   static byte[][] tileBoundsA;
   static byte[][] tileBoundsB;
   static byte[][] tileFlags;
   static short mapWidth;
   static short mapHeight;
   static short gridCols;
   static short gridRows;
   static byte mapLayers;
   static byte[][] mapTiles;
   static byte[] occupancyBits;
   static byte blockSize;
   static short cameraX2;
   static short cameraY2;
   static String[] chapterTitles;
   static byte[] layerCodesA = new byte[]{3, 4, 5, 6};
   static byte[] layerCodesB = new byte[]{7, 8, 9, 10};
   static byte[] paletteTable = null;
   static int currentMenuIndex = 0;
   static boolean menuLoaded = false;
   static int lastMenuIndex = -100;
   static String[] musicFiles = new String[]{"select.mid", "00_menus.mid"};
   public static int screenWidth2 = -1;
   public static int screenHeight2 = -1;
   public static Image offscreenImage = null;

   /**
    * Turns the layers of mapTiles into per-block tile data, then swaps each cell for its palette
    * value. Afterwards tileBlockA holds palette values, not nibble pairs, and tileBlockB is null.
    */
   static void buildTiles() {
      int mapW = mapWidth;
      int colY = mapHeight;
      initTileTable();

      // Layer 0 of mapTiles is never projected here; only layers from 1 up are.
      for(int i = 1; i < mapTiles.length; ++i) {
         for(int rowY = 0; rowY < colY; ++rowY) {
            for(int colX = 0; colX < mapW; ++colX) {
               int ti = colX + rowY * mapW;
               if (mapTiles[i][ti] != 0) {
                  for(int pt = 0; pt < 2; ++pt) {
                     // Layer 1 covers three rows of cells, every higher layer four.
                     for(int j = 0; j < (i == 1 ? 3 : 4); ++j) {
                        // n is 1 or 2 only while the sum is non-negative, since Java's % keeps the
                        // sign of the left side.
                        int n = (colX - rowY + cameraX2) % 2 + 1;
                        int bx = colX - rowY + cameraX2 + pt;
                        // Example: colX=2, rowY=1, cameraX2=0, cameraY2=0 gives bx=1+pt and
                        // by=3+j+(mapLayers-i)*2. Lower layers are pushed two rows further down
                        // per step.
                        int by = colX + rowY + cameraY2 + j + (mapLayers - i) * 2;
                        // Example: blockSize=8, gridCols=10, bx=17, by=25 gives block en=2+3*10=32
                        // and cell ii=1+1*8=9.
                        int en = bx / blockSize + by / blockSize * gridCols;
                        // only blocks whose bit is set in the occupancy mask are filled
                        if ((occupancyBits[en / 8] >> 8 - (en % 8 + 1) & 1) == 1) {
                           int ii = bx % blockSize + by % blockSize * blockSize;
                           if (pt == 0 && j == 0) {
                              // The top row keeps the high nibble and puts n in the low nibble.
                              // Note that pt=0 marks side 2 here, the reverse of the other rows.
                              tileBlockA[en][ii] &= 240;
                              tileBlockA[en][ii] |= (byte)n;
                              tileBlockB[en][ii] = 2;
                           } else if (pt == 1 && j == 0) {
                              tileBlockA[en][ii] &= 240;
                              tileBlockA[en][ii] |= (byte)n;
                              tileBlockB[en][ii] = 1;
                           } else if (pt == 0 && j == 1) {
                              tileBlockA[en][ii] = 0;
                              tileBlockA[en][ii] |= 240 & (byte)n << 4;
                              tileBlockA[en][ii] |= (byte)layerCodesA[i - 1];
                              tileBlockB[en][ii] = 1;
                           } else if (pt == 1 && j == 1) {
                              tileBlockA[en][ii] = 0;
                              tileBlockA[en][ii] |= 240 & (byte)n << 4;
                              tileBlockA[en][ii] |= (byte)layerCodesB[i - 1];
                              tileBlockB[en][ii] = 2;
                           } else if (i == 1) {
                              if (pt == 0 && j == 2) {
                                 tileBlockA[en][ii] |= 240 & (byte)layerCodesA[i - 1] << 4;
                                 tileBlockB[en][ii] = 1;
                              } else if (pt == 1 && j == 2) {
                                 tileBlockA[en][ii] |= 240 & (byte)layerCodesB[i - 1] << 4;
                                 tileBlockB[en][ii] = 2;
                              }
                           } else if (pt == 0 && j == 2) {
                              tileBlockA[en][ii] = 0;
                              tileBlockA[en][ii] |= 240 & (byte)layerCodesA[i - 1] << 4;
                              tileBlockA[en][ii] |= (byte)layerCodesA[i - 1];
                              tileBlockB[en][ii] = 1;
                           } else if (pt == 1 && j == 2) {
                              tileBlockA[en][ii] = 0;
                              tileBlockA[en][ii] |= 240 & (byte)layerCodesB[i - 1] << 4;
                              tileBlockA[en][ii] |= (byte)layerCodesB[i - 1];
                              tileBlockB[en][ii] = 2;
                           } else if (pt == 0 && j == 3) {
                              // If another side wrote this cell last and only the high nibble is
                              // set, that value is moved down so the new high nibble does not
                              // erase it.
                              if (tileBlockB[en][ii] != 1 && (tileBlockA[en][ii] & 240) != 0 && (tileBlockA[en][ii] & 15) == 0) {
                                 tileBlockA[en][ii] = (byte)(tileBlockA[en][ii] >> 4);
                              }

                              tileBlockA[en][ii] &= 15;
                              tileBlockA[en][ii] |= 240 & (byte)layerCodesA[i - 1] << 4;
                              tileBlockB[en][ii] = 1;
                           } else if (pt == 1 && j == 3) {
                              if (tileBlockB[en][ii] != 2 && (tileBlockA[en][ii] & 240) != 0 && (tileBlockA[en][ii] & 15) == 0) {
                                 tileBlockA[en][ii] = (byte)(tileBlockA[en][ii] >> 4);
                              }

                              tileBlockA[en][ii] &= 15;
                              tileBlockA[en][ii] |= 240 & (byte)layerCodesB[i - 1] << 4;
                              tileBlockB[en][ii] = 2;
                           }

                           // Each cell has two slots: slot ii*2 and the high flag nibble are set
                           // for every row but the first. Layer i must fit in four bits.
                           if (j != 0) {
                              tileBoundsA[en][ii * 2] = (byte)colX;
                              tileBoundsB[en][ii * 2] = (byte)rowY;
                              tileFlags[en][ii] &= 15;
                              tileFlags[en][ii] |= 240 & (byte)i << 4;
                           }

                           // Slot ii*2+1 and the low flag nibble are set for every row but the
                           // last (row 2 for layer 1, row 3 otherwise).
                           if (i != 1 && j != 3 || i == 1 && j != 2) {
                              tileBoundsA[en][ii * 2 + 1] = (byte)colX;
                              tileBoundsB[en][ii * 2 + 1] = (byte)rowY;
                              tileFlags[en][ii] &= 240;
                              tileFlags[en][ii] |= 15 & (byte)i;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      for(int i = 0; i < gridCols * gridRows; ++i) {
         int idx = i;
         if ((occupancyBits[i / 8] >> 8 - (i % 8 + 1) & 1) == 1) {
            for(int ii = 0; ii < blockSize * blockSize; ++ii) {
               // both nibbles and the side value together select the final tile from the palette table
               int v = tileBlockA[idx][ii] >> 4 & 15;
               // Nibbles stay below 11 and the side is 0 to 2, so v is at most 10+10*11+2*121=362.
               // paletteTable needs at least 363 entries. Example: high 3, low 1, side 2 gives
               // 3+11+242=256.
               v += (tileBlockA[idx][ii] & 15) * 11;
               v += tileBlockB[idx][ii] * 121;
               tileBlockA[idx][ii] = paletteTable[v];
            }

            // The side values are no longer needed once a block is resolved.
            tileBlockB[idx] = null;
         }
      }

      tileBlockB = (byte[][])null;
   }

   /**
    * Only language 0 exists in the loop. Any other i leaves every message null. Read errors are
    * ignored.
    */
   static void loadTexts(int i) {
      InputStream is = "".getClass().getResourceAsStream("/text.bin");
      DataInputStream dis = new DataInputStream(is);

      try {
         int tn = dis.readShort();
         messages = new String[tn];

         for(int t = 0; t < tn; ++t) {
            for(int l = 0; l < 1; ++l) {
               if (l == i) {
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

      for(int n = 0; n < chapterTitles.length; ++n) {
         chapterTitles[n] = messages[44 + n];
      }

      messages[25] = replaceAll("%{l_soft}", GameOptions.altSoftKeyLabel ? messages[42] : messages[41], messages[25]);
   }

   /**
    * Each pass searches from the start again. A replaceTo that contains testString, or an empty
    * testString, never ends the loop.
    */
   static String replaceAll(String testString, String replaceTo, String total) {
      int occ = -1;

      int index;
      while((index = total.indexOf(testString)) >= 0) {
         total = total.substring(0, index) + replaceTo + total.substring(index + testString.length());
      }

      return total;
   }

   static void loadMusic() {
      // Runs once. Only the first entry is flagged in the checked list.
      if (!menuLoaded) {
         if (GameOptions.useMenuTracks) {
            menuItems = musicFiles;
         }

         menuLoaded = true;
         boolean[] checked = new boolean[menuItems.length];
         checked[0] = true;
         GameOptions.loadSounds(menuItems, checked);
      }

   }

   static void playFirstTrack() {
      if (animPhase != 0) {
         loadMusic();
         GameOptions.playSound(0, 1);
      }

   }

   static void playNextTrack() {
      if (animPhase != 0) {
         loadMusic();
         // Wrapping skips index 0, so this cycles over entries 1 and up.
         int nextmenyIndex = currentMenuIndex + 1;
         if (nextmenyIndex >= menuItems.length) {
            nextmenyIndex = 1;
         }

         // The current sound is stopped only when the chosen track differs from the last one
         // picked.
         if (lastMenuIndex != nextmenyIndex) {
            lastMenuIndex = nextmenyIndex;
            stopMusic();
         }

         GameOptions.playSound(nextmenyIndex, -1);
      }

   }

   static void stopMusic() {
      GameOptions.stopSound();
   }

   static void toggleMusic() {
      // Flips 0 and 1. A non-zero animPhase means music is on.
      animPhase = (byte)Math.abs(animPhase - 1);
      if (animPhase == 0) {
         stopMusic();
      } else {
         playNextTrack();
      }

   }

   static void toggleSound() {
      if (!GameOptions.soundToggleLocked) {
         // Flips levelIndex3 between 0 and 1. Only the switch to 1 queues vibrations, three before
         // the flush and one after.
         levelIndex3 = (byte)Math.abs(levelIndex3 - 1);
         if (levelIndex3 == 1) {
            CGame.vibrate(10);
            CGame.vibrate(10);
            CGame.vibrate(10);
         }

         CGame.flushEffects();
         if (levelIndex3 == 1) {
            CGame.vibrate(30);
         }

      }
   }

   static String getLabel() {
      String label = ((MIDlet)CGame.midlet).getAppProperty("C2M-Label-en-GB");
      if (label == null || label.length() == 0) {
         label = paused ? messages[33] : messages[32];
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
         screenWidth2 = GameOptions.fixedWidth;
         screenHeight2 = GameOptions.fixedHeight;
      } else if (g != null && GameOptions.useClip && GameOptions.clipMode == 1) {
         screenWidth2 = g.getClipWidth();
         screenHeight2 = g.getClipHeight();
      } else {
         screenWidth2 = ((Displayable)this).getWidth();
         screenHeight2 = ((Displayable)this).getHeight();
      }

      // Integer steps truncate to multiples of 10. Example: width 176 gives 5280/13=406, /15=27,
      // so 270. Height 208 gives 6240/8=780, /20=39, so 390.
      screenWidth = 30 * screenWidth2 / 13 / 15 * 10;
      screenHeight = 30 * screenHeight2 / 8 / 20 * 10;
      // The back buffer is only recreated when the size it needs has changed.
      if (GameOptions.useBackBuffer && (offscreenImage == null || offscreenImage.getWidth() != screenWidth2 || offscreenImage.getHeight() != screenHeight2)) {
         offscreenImage = Image.createImage(screenWidth2, screenHeight2);
      }

   }

   static void drawText(Graphics g, String t, int x, int y, int l) {
      drawString(g, t, x, y, 0, 0, l);
   }
}
