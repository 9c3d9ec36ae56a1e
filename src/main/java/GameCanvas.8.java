import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
   private int   frameCounter2  = 0;
   private boolean toggled = false;
   private final int canvasWidth;
   private final int canvasHeight;

   private String[] labels2;

   private static int eventCode;

   private static Image[]  tileImages;
   private static Image[]  sprites;
   private static byte     paletteData[];

   private static int      cameraX;
   private static int      cameraY;

   private static byte     cellMap[][];
   private static byte     cellState[][];

   private static int      originX;
   private static int      originY;

   private static int      numEnemiesOnCursor;
   private static int      candidateIndex;

   public static boolean   active;

   private static short    abilityPower2[][];
   private static short    XX2[];
   private static short    YY2[];
   private static int      cosTable[];
   private static int      dirDy[];

   private static byte     mapLayers2[][];
   private static int      mapWidths[];
   private static int      mapHeights[];
   private static int      layerOriginX[];
   private static int      layerOriginY[];

   private static byte     drawScripts[][];

   private static short    drawQueue[];
   private static short    drawQueueSizes[];

   private static int      animFrame;

   private static byte     savedFlags[];
   private static int      circles[];
   private static int      playerState[];
   private static int      circleMap[];

   boolean                 dirty2;

   private void drawSprites(final Graphics g, final int which) {
      final ByteArrayInputStream bais = new ByteArrayInputStream(drawScripts[which]);
      final DataInputStream dis = new DataInputStream(bais);
      final int w2 = 240, h2 = 300;

      try {
         while (true) {
            // A draw script is a run of (x, y, sprite index) shorts in world pixels. The loop ends
            // when readShort runs past the end and throws.
            int x3 = dis.readShort() - cameraX;
            int y3 = dis.readShort() - cameraY;
            final short i = dis.readShort();

            // Culls against a 240x300 view. Only the top-left corner is offset by the camera.
            if (x3 > w2 || y3 > h2 || x3 + sprites[i].getWidth() < 0 || y3 + sprites[i].getHeight() < 0) continue;

            /* add pixel offsets for sprites that are drawn at unusual places */
            if (i == 81)    { x3 -= 26; y3 -= 66; }

            g.drawImage(sprites[i], x3, y3, Graphics.TOP|Graphics.LEFT);
         }
      } catch(final Exception ignored) {
         /* the end of the script is reached; add the extra sprite for some scripts */
         if (which == 84 && savedFlags[43] != 0) {
            // World pixel (144,144) for this extra sprite, shown only when its saved flag is set.
            g.drawImage(sprites[77], 144 - cameraX, 144 - cameraY,
               Graphics.TOP|Graphics.LEFT);
         }

         if (which == 78 && savedFlags[46] != 0) {
            g.drawImage(sprites[77], 144 - cameraX, 144 - cameraY,
               Graphics.TOP|Graphics.LEFT);
         }
         return;
      }
   }

   /** queue the sprites of a draw script at their isometric screen positions */
   private void spawnScriptedObjects(final int which) {
      final ByteArrayInputStream bais = new ByteArrayInputStream(drawScripts[which]);
      final DataInputStream dis = new DataInputStream(bais);

      try {
         while (true) {
            final int u = dis.readShort();
            final int v = dis.readShort();
            // Isometric projection with 12-pixel cells. x = originX + (u - v)*12 and y = originY +
            // (u + v)*6, so u=2, v=1 lands 12 px right and 18 px below the origin, before the
            // camera shift.
            final int sx = originX - v * 12 + u * 12 - cameraX;
            final int sy = originY + v * 12 / 2 + u * 12 / 2 - cameraY;

            // The queue row comes from sy, so objects sort by screen depth.
            queueSpriteRow(dis.readShort(), sx, sy, 0);
         }
      } catch (final Exception ignored) {
         return;
      }
   }

   private void drawCellMarker(final Graphics g, final int u, final int v) {
      try {
         // An index off the map throws, and the catch draws nothing. Negative cells draw nothing
         // either.
         if (cellMap[u][v] >= 0) {
            final int u2 = u - playerState[1];
            final int v2 = v - playerState[2];

            // The view is centred on (120,150), the player's cell, with the same 12x6 isometric
            // step as the queued objects.
            g.drawImage(sprites[136], 120 - v2 * 12 + u2 * 12 - 8, 150 + v2 * 6 + u2 * 6 - 4,
               Graphics.TOP|Graphics.LEFT);
         }
      } catch(final Exception ignored) { }
   }

   /** draw the arrow sprite for direction 0..3 on a free neighbouring cell */
   private void drawDirectionArrow(final Graphics g, final int u, final int v, final int which) {
      final int x = cosTable[which] * 2;
      final int y = -dirDy[which] * 2;

      try {
         if (cellMap[u][v] >= 0) {
            // Arrows appear only on cells with a state of 0.
            if (cellState[u][v] == 0) {
               final int u2 = u - playerState[1];
               final int v2 = v - playerState[2];

               final int qx = 120 - v2 * 12 + u2 * 12 - 2;
               final int qy = 150 + v2 * 6 + u2 * 6 - 2;

               switch (which) {
                  case 0: g.drawImage(sprites[132], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 1: g.drawImage(sprites[133], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 2: g.drawImage(sprites[134], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  case 3: g.drawImage(sprites[135], qx, qy, Graphics.TOP|Graphics.LEFT); break;
                  default: break;
               }
            }
         }
      } catch(final Exception ignored) { }
   }

   private void drawPlayfield(final Graphics g) {
      switch (animFrame) {
         case 1:
            eventCode = 0;

            g.setColor(0,255,0);
            // Directions 0..3 are the neighbours at v-1, u+1, v+1 and u-1 of the player's cell.
            drawDirectionArrow(g, playerState[1], playerState[2] - 1, 0);
            drawDirectionArrow(g, playerState[1] + 1, playerState[2], 1);
            drawDirectionArrow(g, playerState[1], playerState[2] + 1, 2);
            drawDirectionArrow(g, playerState[1] - 1, playerState[2], 3);
         break;

         case 2: {
            if (numEnemiesOnCursor > 0) {
               // Record fields 3 and 4 of a 20-int circle entry are its pixel position. The sprite
               // is forced into queue row 1.
               queueSprite((short)40,
                  circles[20 * circleMap[candidateIndex] + 3] - cameraX + 1, circles[20 * circleMap[candidateIndex] + 4] - cameraY + 1, 1);
            }

            /* mark the cells of the pattern, rotated to the facing direction */
            for (int i = 0; i < 15; i++) {
               // Only pattern entries above zero are marked.
               if (abilityPower2[playerState[22]][i] > 0) {
                  g.setColor(55 + abilityPower2[playerState[22]][i] * 2, 0, 0);

                  // Rotates the pattern offset (XX2[i], YY2[i]) by the facing in playerState[9],
                  // using the cosTable and dirDy entries as cosine and sine.
                  final int v = XX2[i] * dirDy[playerState[9]] - YY2[i] * cosTable[playerState[9]];
                  final int u = XX2[i] * cosTable[playerState[9]] + YY2[i] * dirDy[playerState[9]];

                  drawCellMarker(g, playerState[1] + v, playerState[2] + u);
               }
            }
            break;
         }

         case 10: {
            /* mark the cells of the pattern, rotated to the facing direction */
            for (int i = 0; i < 15; i++) {
               if (abilityPower2[playerState[22]][i] > 0) {
                  g.setColor(55 + abilityPower2[playerState[22]][i] * 2, 0, 0);

                  final int v = XX2[i] * dirDy[playerState[9]] - YY2[i] * cosTable[playerState[9]];
                  final int u = XX2[i] * cosTable[playerState[9]] + YY2[i] * dirDy[playerState[9]];

                  drawCellMarker(g, playerState[1] + v, playerState[2] + u);
               }
            }
            for (int i = 0; i < numEnemiesOnCursor; i++) {
               queueSprite((short)40,
                  circles[20 * circleMap[i] + 3] - cameraX + 1, circles[20 * circleMap[i] + 4] - cameraY + 1, 1);
            }
            break;
         }

         default:
            break;
      }
   }

   private void queueSpriteRow(final short which, final int x, final int y, final int offset) {
      try {
         int idx = drawQueueSizes[y / 6];
         // Each row owns 30 shorts, ten (sprite, x, y) triples. The row is y/6, so y=40 goes to
         // row 6. A y of -6 or less gives a negative row, and the exception drops the sprite.
         drawQueue[30 * (y / 6) + idx++] = which;
         drawQueue[30 * (y / 6) + idx++] = (short)x;
         // The row is picked from y, but the sprite is drawn at y - offset, so an offset moves the
         // image without changing its paint order.
         drawQueue[30 * (y / 6) + idx++] = (short)(y - offset);
         drawQueueSizes[y / 6] += 3;
      } catch(final Exception ignored) { }
   }

   /** queue a sprite in the given row for painting later */
   private void queueSprite(final short which, final int x, final int y, final int idx2) {
      try {
         int idx = drawQueueSizes[idx2];
         drawQueue[30 * idx2 + idx++] = which;
         drawQueue[30 * idx2 + idx++] = (short)x;
         drawQueue[30 * idx2 + idx++] = (short)y;
         drawQueueSizes[idx2] += 3;
      } catch(final Exception ignored) { }
   }

   /**
    * draw the queued sprites row by row, swapping sprite variants where
    * needed, then empty each row
    */
   private void flushDrawQueue(final Graphics g) {
      // Rows are painted in rising order, so sprites queued lower on screen cover those above
      // them.
      for (int k = 0; k < 50; k++) {
         if (drawQueueSizes[k] == 0) continue;

         for (int i = 0; i < drawQueueSizes[k]; i+=3) {
            short which = drawQueue[k * 30 + i];
            final int w2 = 240, h2 = 300;
            // paletteData holds an x,y anchor pair per sprite at 2*index, looked up with the
            // queued index before any swap below; the anchor is subtracted from the queued
            // position.
            int x3 = drawQueue[k * 30 + i + 1] - paletteData[drawQueue[k * 30 + i]*2 + 0];
            if (x3 > w2 || x3 + sprites[which].getWidth() < 0) continue;

            int y3 = drawQueue[k * 30 + i + 2] - paletteData[drawQueue[k * 30 + i]*2 + 1];
            if (y3 > h2 || y3 + sprites[which].getHeight() < 0) continue;

            /* alternate sprite set */
            if (playerState[20] == 1) {
               // Each switch runs once, so the 12→23 and 23→14 swaps exchange the two sprites
               // instead of chaining.
               switch (which) {
                  case 11 : which = 139; break;
                  case 12 : which =  23; break;
                  case 13 : which = 140; break;
                  case 14 : which = 141; break;
                  case 15 : which = 142; break;
                  case 16 : which = 143; break;
                  case 17 : which = 144; break;
                  case 18 : which = 145; break;
                  case 19 : which = 146; break;
                  case 20 : which = 147; break;
                  case 21 : which = 148; break;
                  case 22 : which = 149; break;
                  case 23 : which =  14; break;
                  case 24 : which = 150; break;
                  case 121: which = 167; break;
                  case 122: which = 168; break;
                  case 123: which = 169; break;
                  case 124: which = 170; break;
                  case 125: which = 171; break;
                  default: break;
               }
            }

            if (eventCode == 1002) {
               if (playerState[20] == 0) {
                  switch (which) {
                     case 11: case 15: case 19: which = 159; break;
                     case 12: case 16: case 20: which = 160; break;
                     case 13: case 17: case 21: which = 161; break;
                     case 14: case 18: case 22: which = 162; break;
                     default: break;
                  }
               }
               else {
                  // These cases list indices produced by the alternate-set swap above, so that
                  // swap must run first.
                  switch (which) {
                     case 23: case 143: case 147: which = 164; break;
                     case 139: case 142: case 146: which = 163; break;
                     case 140: case 144: case 148: which = 165; break;
                     case 141: case 145: case 149: which = 166; break;
                     default: break;
                  }
               }
            }

            if (eventCode == 10) {
               if (playerState[20] == 0) {
                  switch (which) {
                     case 11: case 15: case 19: which = 152; break;
                     case 12: case 16: case 20: which = 154; break;
                     case 13: case 17: case 21: which = 153; break;
                     case 14: case 18: case 22: which = 151; break;
                     default: break;
                  }
               }
               else {
                  switch (which) {
                     case 23: case 143: case 147 : which = 158; break;
                     case 139: case 142: case 146: which = 156; break;
                     case 140: case 144: case 148: which = 157; break;
                     case 141: case 145: case 149: which = 155; break;
                     default: break;
                  }
               }
            }

            // Sprites 45 to 56 are drawn without the per-sprite pixel offsets below.
            if (which >= 45 && which <= 56) {
               /* these sprites are hidden while eventCode is 10 or 1002 */
               if (eventCode == 10 || eventCode == 1002) {
                  continue;
               }
               g.drawImage(sprites[which], x3, y3,
                  Graphics.TOP|Graphics.LEFT);
               continue;
            }

            /* add pixel offsets for sprites that are drawn at unusual places */
            if (which == 81)     { x3 -= 20; y3 -= 20; }
            if (which == 159 || which == 163) x3 -= 7;
            if (which >= 167 && which <= 171) { x3--; y3 -= 19; }

            g.drawImage(sprites[which], x3, y3,
               Graphics.TOP|Graphics.LEFT);
         }
         // Emptying the row after drawing means the queue has to be filled again every frame.
         drawQueueSizes[k] = 0;
      }
   }

   /**
    * draw a 23x23 window of a tile layer at the camera's pixel offset
    */
   private void drawMapLayer(final Graphics g, final int t) {
      final int x2 = cameraX - layerOriginX[t], y2 = cameraY - layerOriginY[t];
      final int w = 22;
      final int h = 22;

      // Whole tiles and the pixel remainder. An offset of 30 gives o1=2 and u=6, so column i is
      // drawn at i*12-6. Both truncate toward zero, so -13 gives o1=-1 and u=-1, and the tiles
      // still line up.
      final int o1 = x2 / 12;
      final int o2 = y2 / 12;

      final int u = x2 % 12;
      final int v = y2 % 12;

      // Tiles are drawn from the bottom-right back to the top-left, so an upper-left tile covers
      // any overlap from its lower-right neighbour.
      for (int j = h; j >= 0; j--) {
         for (int i = w; i >= 0; i--) {
            /* tiles with a negative index are empty */
            if (        i+o1 >= 0 &&
                        j+o2 >= 0 &&
                        i+o1 < mapWidths[t] &&
                        j+o2 < mapHeights[t] &&
                        mapLayers2[t][(j+o2) * mapWidths[t] + i+o1] >= 0) {
               g.drawImage(tileImages[mapLayers2[t][(j+o2) * mapWidths[t] + i+o1]],
                  i * 12 - u,
                  j * 12 - v,
                  Graphics.TOP|Graphics.LEFT);
            }
         }
      }
   }
}
