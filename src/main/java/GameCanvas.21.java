import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   static int cameraY;
   private static int[] stateTable;
   private static boolean vibrateOn;
   private static boolean paused;
   private static boolean loaded;
   static int gameState;
   static int subMode;
   static int cameraMode2;
   private static int pointerState;
   private static boolean running;
   static Sprite[] sprites;
   static Sprite2[] panels;
   private static boolean clipEnabled;
   private static boolean animating;
   private static int scriptPos;
   private static boolean redrawPending;
   private static boolean actionFlag;
   private static boolean confirmed;
   private static int[] flowState;
   private static int comboCount;
   private static int battleFlag;
   private static int attackPrompt;
   private static int gameOverFlag;
   private static int lineHeight;
   static Actor[] actorList;
   private static Actor[] itemSprites;
   static Actor player;
   private static Actor[] bonusCards;
   private static short[][][] mapLayers;
   static int eventCount;
   static Actor[] enemyShots;
   private static Actor[] decorations;
   static int cameraX4;
   static int cameraY2;
   private static Actor cameraTarget;
   private static Actor focusActor;
   static int effectCount;
   static int[][] instrumentTable;
   private static byte[][] countGrid;
   static boolean autoAim;
   static boolean dirty;
   private static int pointerX;
   static int bgOffset;
   private static Actor activeActor;
   private static int repeatCount;
   private static short[] flagTable;
   private static short[] flagOffsets;
   static short[][][] animFrames3;
   static short[][] imageRowsC;
   private static short[][] fogMap;
   private static int[] imageOffsets;
   private static int cinematicPhase;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static int[] rowPixels;
   static int[] scaledPixels;
   private static short[][] bonusMap;
   private static Image backBuffer2;
   private static Graphics screenGraphics2;
   private static long[] cacheKeys;
   private static int clipCount;
   private static short[] animStarts;
   private static boolean[] creditFlags;
   static final String[] texts;

   static void handleTouch(Actor unit, int type, int param) {
      if(autoAim) {
         if(isCountGridReady()) {
            lineHeight = 0;
            refreshView();
            int s = Actor.getObjectTile(cameraY & '\uf79e');
            switch(type) {
            case 0:
               if(param == 0 && (dirty || s != 0)) {
                  if(dirty) {
                     showMessage(Actor.homeSlot);
                  } else {
                     showMessage(s);
                  }

                  dirty = false;
                  Actor.inhibitMovement(18, unit);
               }
               break;
            case 1:
            default:
               break;
            case 2:
               if(param == 0) {
                  if(activeActor == null) {
                     // The first tap only selects a target; a later tap attacks it once the wait
                     // has passed.
                     activeActor = Actor.findTarget(unit, enemyShots, eventCount);
                     if(activeActor != null) {
                        touchSlot(bgOffset);
                     }
                     break;
                  }

                  if(Actor.canAttack(unit, activeActor)) {
                     // Each point of decorationValue(2) cuts the wait by a tenth. For example, 30
                     // with a value of 3 becomes 21. A value of 10 or more brings it to zero or
                     // below.
                     int noRecoveryTime = animFrames3[Actor.zone][6][7];
                     int moreCost;
                     if((moreCost = decorationValue(2)) > 0) {
                        noRecoveryTime -= noRecoveryTime * moreCost / 10;
                     }

                     // the target stays selected until enough time has passed
                     if(slotAge(bgOffset) <= noRecoveryTime) {
                        break;
                     }

                     Actor.performAction(16, activeActor);
                  }

                  // The selection is dropped after an attack, or when the target cannot be
                  // attacked.
                  activeActor = null;
               }
            }

            // The selection stays unless camera mode is 2 and the unit is inside the target area.
            // If the count grid is not ready, control goes straight to clearing.
            if(cameraMode2 != 2 || !isInArea(unit, Actor.targetX, Actor.targetY, Actor.targetWidth, Actor.targetHeight, Actor.targetFlags)) {
               return;
            }
         }

         clearActionState();
         activeActor = null;
         Actor.resetSprite(unit.sprite);
      }
   }

   /**
    * Range 1 and unlisted ranges return cost unchanged. Range 3 always subtracts 146, so the net
    * change is +110 for variant 0, +114 for variant 1 and -146 otherwise.
    */
   static int adjustCost(int cost, int range, int variant) {
      switch(range) {
      case 0:
         cost += 110;
         break;
      case 2:
         cost += 110;
         break;
      case 3:
         switch(variant) {
         case 0:
            cost += 256;
            break;
         case 1:
            cost += 260;
         }

         cost -= 146;
      }

      return cost;
   }

   static void handleSelect(Actor unit, int type, int param) {
      refreshView();
      switch(type) {
      case 0:
         if(isCountGridReady()) {
            boolean handled = false;
            if(cameraMode2 == 0) {
               if(Actor.hasPendingEvent(unit)) {
                  Actor.showSlot(unit, Actor.homeSlot, 96, 64);
                  handled = true;
                  dirty = true;
               }
            } else if(Actor.hasPendingShop(unit)) {
               Actor.showShop(unit, 96, 64);
               handled = true;
               dirty = true;
               notifyEvent(15);
            }

            if(!handled) {
               Actor.selectTarget(unit, enemyShots, eventCount, 6);
               if(Actor.autoSelect && param == 0) {
                  Actor.inhibitMovement(0, unit);
                  break;
               }

               if(param != 0) {
                  showMessage(param);
                  Actor.resetSprite(unit.sprite);
               }
            }
            break;
         }

         clearActionState();
         activeActor = null;
         Actor.inhibitMovement(3, unit);
         break;
      case 3:
         // Integer part of the 14-bit fixed-point value. A step is only taken while it is below
         // three times repeatCount, and an effect plays on every third count.
         int charge = unit.attrs[14] >> 14;
         if(isCountGridReady()) {
            if(charge < repeatCount * 3) {
               if(repeatCount % 3 == 0) {
                  Actor.playEffect(unit, 6);
               }

               Actor.selectTarget(unit, enemyShots, eventCount, 6);
               --repeatCount;
               touchSlot(bgOffset);
            }
            break;
         }

         clearActionState();
         activeActor = null;
         Actor.inhibitMovement(0, unit);
         break;
      default:
         break;
      }

      // In mode 2, once no slot or shop is pending, reaching the target area resets the selection
      // and the mode.
      if(cameraMode2 == 2 && !dirty && isInArea(unit, Actor.targetX, Actor.targetY, Actor.targetWidth, Actor.targetHeight, Actor.targetFlags)) {
         resetSelection(unit);
         Actor.setMode(unit, 0);
      }
   }

   static void paintUnitPanel(Graphics g, Actor unit, int index) {
      switch(index) {
      case 0:
         // Panel 10 copies the unit's position on every call; only index 0 draws anything.
         panels[10].pos = unit.sprite.pos;
         panels[10].lastPos = unit.sprite.lastPos;
         panels[10].draw(g);
      default:
      }
   }

   /**
    * Returns offset unchanged unless a listed (range, variant) pair matches. In that case the
    * result comes from base, not offset.
    */
   static int adjustOffset(int offset, int base, int variant, int range) {
      int result = offset;
      switch(range) {
      case 0:
         switch(variant) {
         case 0:
            result = base + 114;
            break;
         case 2:
            result = base + 110;
         }
         break;
      case 2:
         if(variant == 0) {
            result = base + 126;
         }
         break;
      case 3:
         if(variant == 0) {
            result = base + 260;
         }
      }

      return result;
   }

   private static void showMessage(int index) {
      Actor.clearAll();
      Actor.setStyle(index);
      Actor.setSpeed(2621440);
   }

   static void resetSelection(Actor effect) {
      clearActionState();
      activeActor = null;
      lineHeight = 0;
      // attrs[15] must be reduced by the old attrs[14] before attrs[14] is overwritten.
      effect.attrs[15] -= effect.attrs[14];
      effect.attrs[14] = pointerX;
   }

   static int glyphWidth(int fontIndex, int zoneOffset) {
      // Masking with 0xFFFF reads the shorts as unsigned, so offsets above 32767 work. glyphValue
      // keeps the sign of the stored value.
      int start = flagOffsets[fontIndex] & '\uffff';
      return flagTable[start + zoneOffset] & '\uffff';
   }

   static int glyphValue(int fontIndex, int zoneOffset) {
      int start = flagOffsets[fontIndex] & '\uffff';
      return flagTable[start + zoneOffset];
   }

   private static short fogValue(int row, int column) {
      return fogMap[row][column];
   }

   private static void latchScrollRequest() {
      // Moves this frame's request flag into slot 10 and clears slot 9. requestScroll checks slot
      // 10, so back-to-back requests between latches start only one scroll.
      imageOffsets[10] = imageOffsets[9];
      imageOffsets[9] = 0;
   }

   static void requestScroll(int kind, int mode, int worldX, int worldY, int width, int height) {
      imageOffsets[9] = 1;
      // a new scroll only starts when none was requested in the previous frame
      if(imageOffsets[10] == 0) {
         imageOffsets[11] = kind;
         if(kind == 0) {
            imageOffsets[1] = worldY;
            imageOffsets[2] = height;
            if(mode == 0) {
               computeScrollOrigin(kind, 3, worldY, height, false);
               short rowOffset = imageRowsC[Actor.zone][1];
               // imageOffsets[0] holds a fixed-point y, so it is shifted down before the row
               // offset is added.
               int top = (imageOffsets[0] >> 14) + rowOffset - 134;
               imageOffsets[2] = 268 - (worldY - top);
            }

            // 1638400 is 100 and 819200 is 50 in 14-bit fixed point. 3768320 * 217 / 1000 =
            // 817725, so this is 2456125, which is about 149.9 and gives an integer zoom of 149.
            imageOffsets[5] = 1638400 + 3768320 * 217 / 1000;
            imageOffsets[3] = 819200;
            imageOffsets[6] = imageOffsets[5];
            return;
         }

         if(kind == 1) {
            imageOffsets[1] = worldY;
            imageOffsets[2] = height;
            imageOffsets[3] = 1638400;
            prepareScrollBuffer(worldX, worldY, width, height);
         }
      }
   }

   static void beginCameraMode(int mode, int rowOffset, int[] params) {
      computeScrollOrigin(params[4], mode, params[12], params[14], true);
      imageOffsets[11] = params[4];
      if(params[4] == 0) {
         imageOffsets[8] = cameraX4;
         imageOffsets[1] = params[12];
         if(cameraMode2 == 0) {
            imageOffsets[2] = params[14];
            if(params[5] == 0) {
               imageOffsets[2] = 268 - (params[12] - (cameraY2 >> 14));
            }
         }

         initPlayers();
         drawLayeredTiles(backGraphics, mapLayers, sprites, 0, cameraX4 >> 14, imageOffsets[1], 0, 0, 480, 134);
         imageOffsets[5] = 1638400 + 3768320 * 217 / 1000;
         // Mode 1 starts both scale and zoom at 100. Other modes start the scale at 50 and the
         // zoom at its target.
         if(mode == 1) {
            imageOffsets[3] = 1638400;
            imageOffsets[6] = 1638400;
         } else {
            imageOffsets[3] = 819200;
            imageOffsets[6] = imageOffsets[5];
         }

         int zoom = imageOffsets[5] >> 14;
         // Per-step zoom change in 14-bit fixed point. With zoom 149 this is (49 << 14) / 434 =
         // 1849.
         imageOffsets[7] = (zoom - 100 << 14) / 434;
         cinematicPhase = 0;
         imageOffsets[4] = params[5];
      } else if(mode == 3) {
         setTransition(4);
         cinematicPhase = 2;
      } else {
         prepareScrollBuffer(params[11], params[12], params[13], params[14]);
         int rowY = rowToPixel(toTileRow(rowOffset + params[3]) + 1);
         int viewY = Actor.viewOffset(0) >> 14;
         startMoveTo((player.sprite.pos >> 14) + 1, rowY - viewY, 300);
         cinematicPhase = 3;
         imageOffsets[1] = params[12];
         imageOffsets[3] = 0;
         imageOffsets[2] = params[14];
      }

      Actor.stopAll();
      // The mode is stored before setState, so state handling already sees the new mode.
      cameraMode2 = mode;
      setState(gameState, 4);
   }

   private static void computeScrollOrigin(int kind, int mode, int y, int height, boolean animate) {
      if(kind == 0) {
         if(mode == 1) {
            int column = toTileColumn(player.sprite.pos >> 14);
            int row;
            // search upwards for the first flagged tile
            for(row = toTileRow(player.sprite.lastPos >> 14); row >= 0 && !isTileFlagged(column, row, 1690); --row) {
            }

            int rowY = rowToPixel(row);
            int shift = player.attrs[9] << 4;
            // Addition binds tighter than the shift, so the sum is converted to fixed point, not
            // just the shift term. The same holds for the other "a + b << 14" lines here.
            imageOffsets[0] = rowY + shift << 14;
            if(animate) {
               Actor.setAnimation(player, 0, -1);
            }
         } else {
            int half = (player.attrs[7] << 4) >> 1;
            imageOffsets[0] = y + half + 1 << 14;
            if(animate) {
               Actor.setAnimation(player, 13, -1);
            }
         }
      } else {
         if(mode == 1) {
            imageOffsets[0] = y + height << 14;
            return;
         }

         int shift = player.attrs[9] << 4;
         imageOffsets[0] = y + height + shift << 14;
         if(animate) {
            Actor.setAnimation(player, 0, -1);
         }
      }
   }

   static void resetCameraMode() {
      cameraMode2 = 2;
      Actor.inputState = 0;
      setTransition(4);
      setState(gameState, 0);
   }

   private static void paintZoomScroll(Graphics g) {
      // positions are fixed point with 14 fraction bits
      int y = imageOffsets[1] - (cameraY2 >> 14) << 14;
      // The back buffer is only redrawn when the horizontal camera position changes.
      if(cameraX4 != imageOffsets[8]) {
         imageOffsets[8] = cameraX4;
         initPlayers();
         drawLayeredTiles(backGraphics, mapLayers, sprites, 0, cameraX4 >> 14, imageOffsets[1], 0, 0, 480, 134);
      }

      int scale = imageOffsets[3] >> 14;
      int zoom = imageOffsets[6] >> 14;
      int width = zoom * 240 / 100;
      int scaledH = imageOffsets[2] * scale / 100;
      int widthStep = 0;
      int yStart = 0;
      int margin = width - 240 >> 1;
      int yStep = 0;
      // With zero height or zero scale the steps stay 0, which avoids a division by zero.
      if(scaledH > 0) {
         widthStep = (width - 240 << 14) / scaledH;
         yStep = (margin << 14) / scaledH;
      }

      int dstW = 240 << 14;
      int rest = 0;

      for(int row = 0; row < imageOffsets[2]; row += 16) {
         backBuffer.getRGB(rowPixels, 0, 240, 0, row, 240, 16);
         int rows = 16;
         if(row + 16 > imageOffsets[2]) {
            rows = imageOffsets[2] - row;
         }

         // The fractional part of the output row count is carried to the next strip so rounding
         // does not drift. With scale 133, a 16-row strip gives 21.28 rows: 21 are drawn and 0.28
         // carries over.
         int total = rest + (rows * scale << 14) / 100;
         int outRows = total >> 14;
         rest = total - (outRows << 14);
         if(outRows > 0) {
            dstW = scaleRows(rowPixels, 240, rows, scaledPixels, dstW, outRows, widthStep, yStart, yStep);
            yStart += yStep * outRows;
            g.drawRGB(scaledPixels, 0, dstW >> 14, 0, y >> 14, dstW >> 14, outRows, false);
            y += outRows << 14;
         }

         // Stops once output passes the bottom of the 268-pixel screen.
         if(y >> 14 > 268) {
            return;
         }
      }

      if(imageOffsets[4] == 1) {
         int fullW = zoom * 240 / 100 << 14;

         // When imageOffsets[4] is 1, rows below the zoomed region are drawn at the full zoom,
         // centred horizontally.
         for(int row = imageOffsets[2]; row < 134; row += 16) {
            int rows = 16;
            if(row + 16 > 134) {
               rows = 134 - row;
            }

            backBuffer.getRGB(rowPixels, 0, 240, 0, row, 240, rows);
            int outRows = rows * zoom / 100;
            scaleRows(rowPixels, 240, rows, scaledPixels, fullW, outRows, 0, (fullW >> 14) - 240 >> 1 << 14, 0);
            g.drawRGB(scaledPixels, 0, fullW >> 14, 0, y >> 14, fullW >> 14, outRows, false);
            if((y += outRows << 14) >> 14 > 268) {
               return;
            }
         }
      }
   }

   private static int scrollPercent() {
      int z = imageOffsets[3] >> 14;
      // For kind 0 the scale is mapped back to a percentage: scale 50 gives 100, 75 gives 50 and
      // 100 gives 0. Other kinds return the scale as is.
      int p = imageOffsets[11] == 0?(100 - z) * 100 / 50:z;
      return p;
   }

   /**
    * Nearest-neighbour scaler. dstBase is the row width in 14-bit fixed point and grows by xStart
    * after every output row, so the output is a trapezoid. Columns are sized from the width after
    * the last row, and dst uses that column count as its row stride. The return value is the width
    * reached after dstH rows, so the next call continues from it.
    */
   private static int scaleRows(int[] src, int srcW, int srcH, int[] dst, int dstBase, int dstH, int xStart, int yStart, int ystep) {
      int dw = dstBase + dstH * xStart >> 14;
      int startBase = dstBase;

      for(int x = 0; x < dw; ++x) {
         dstBase = startBase;
         int ix = startBase >> 14;
         int yPos = yStart;
         int iy = yStart >> 14;

         for(int y = 0; y < dstH; ++y) {
            int si = y * srcH / dstH * 240 + (x + iy) * 240 / ix;
            if(si >= 0 && si < src.length && x + iy >= 0 && x + iy < src.length) {
               dst[y * dw + x] = src[si];
            } else {
               // A sample that falls outside src becomes opaque black (0xFF000000) rather than
               // throwing.
               dst[y * dw + x] = -16777216;
            }

            ix = (dstBase += xStart) >> 14;
            iy = (yPos += ystep) >> 14;
         }
      }

      return dstBase;
   }

   private static void prepareScrollBuffer(int worldX, int worldY, int width, int height) {
      imageOffsets[8] = cameraX4;
      // Centres a strip of the given width inside the 480-pixel buffer. With width 200 and worldX
      // 100, clipL is -40: 40 black columns are filled and tiles are drawn from x 40 over 440
      // columns.
      int clipL = worldX - (480 - width >> 1);
      int clipT = worldY;
      int clipW = 480;
      int clipH = height;
      // Taller strips keep only their bottom 134 rows.
      if(height > 134) {
         clipH = 134;
         clipT = worldY + (height - 134);
      }

      // Map width in pixels, taking each entry of the first layer as a 16-pixel tile.
      int mapPixelW = mapLayers[0].length << 4;
      int dstX = 0;
      if(clipL < 0) {
         backGraphics.setColor(0);
         backGraphics.fillRect(0, 0, -clipL, clipH);
         clipW = clipL + 480;
         dstX = -clipL;
         clipL = 0;
      } else if(clipL + 480 > mapPixelW) {
         backGraphics.setColor(0);
         backGraphics.fillRect(mapPixelW - clipL, 0, clipL + 480 - mapPixelW, clipH);
         clipW = 480 - (clipL + 480 - mapPixelW);
      }

      initPlayers();
      drawLayeredTiles(backGraphics, mapLayers, sprites, 0, clipL, clipT, dstX, 0, clipW, clipH);
      imageOffsets[12] = 480 - width >> 1;
      // Visible width is clamped to the 480-pixel buffer.
      imageOffsets[13] = width > 480?480:width;
      imageOffsets[14] = clipH;
      imageOffsets[15] = worldX;
      imageOffsets[16] = width;
   }

   private static void paintPerspectiveScroll(Graphics g) {
      int scale = imageOffsets[3] >> 14;
      int viewX = cameraX4 >> 14;
      int viewY = cameraY2 >> 14;
      int left = imageOffsets[12];
      int visibleW = imageOffsets[13];
      // Screen columns left or right of the strip are filled with the tiled background, clipped to
      // the uncovered part.
      if(viewX > imageOffsets[15]) {
         left += viewX - imageOffsets[15];
         visibleW -= viewX - imageOffsets[15];
      } else {
         if(viewY < imageOffsets[1]) {
            g.setClip(0, 0, 240, imageOffsets[1] + imageOffsets[2] - viewY);
         } else {
            g.setClip(0, 0, imageOffsets[15] - viewX, imageOffsets[1] + imageOffsets[2] - viewY);
         }

         drawTiledBackground(g, viewX, viewY, 0, 0);
      }

      if(viewX + 240 < imageOffsets[15] + imageOffsets[16]) {
         visibleW -= imageOffsets[15] + imageOffsets[16] - (viewX + 240);
      } else {
         if(viewY < imageOffsets[1]) {
            g.setClip(0, 0, 240, imageOffsets[1] + imageOffsets[2] - viewY);
         } else {
            int right = imageOffsets[15] + imageOffsets[16];
            g.setClip(right - viewX, 0, viewX + 240 - right, imageOffsets[1] + imageOffsets[2] - viewY);
         }

         drawTiledBackground(g, viewX, viewY, 0, 0);
      }

      g.setClip(0, 0, 240, 268);
      int topW = visibleW;
      // The bottom edge is narrower by scale percent of half the top width. With width 200 and
      // scale 50 this gives 150.
      int bottomW = visibleW - scale * (topW >> 1) / 100;
      int dstX = imageOffsets[15] + (left - imageOffsets[12]) - viewX;
      int dstY = imageOffsets[1] - (cameraY2 >> 14) + imageOffsets[2];
      int rowsTotal = imageOffsets[2];
      int widthStep = 0;
      int offsetStep = 0;
      if(rowsTotal > 0) {
         widthStep = (bottomW - topW << 14) / rowsTotal;
         offsetStep = (bottomW - topW >> 1 << 14) / rowsTotal;
      }

      int curW = topW << 14;
      int curOffset = 0;
      // The deltas are negated because strips are walked from the bottom up.
      int widthDelta = -widthStep;
      int offsetDelta = -offsetStep;

      // strips are drawn from the bottom up, narrowing towards the top
      for(int row = imageOffsets[14] - 16; row >= 0; row -= 16) {
         if(row < 0) {
            row = 0;
         }

         backBuffer.getRGB(rowPixels, 0, 480, 0, row, 480, 16);
         int rows = 16;
         if(row + 16 > imageOffsets[14]) {
            rows = imageOffsets[14] - row;
         }

         if(rows > 0) {
            int offsetEnd = curOffset - offsetDelta * rows;
            int widthEnd = curW - widthDelta * rows;

            for(int x = 0; x < topW; ++x) {
               int wPos = widthEnd;
               int iw = widthEnd >> 14;
               int oPos = offsetEnd;
               int io = offsetEnd >> 14;

               for(int y = 0; y < rows; ++y) {
                  int si = y * 480 + (x + io) * topW / iw + left;
                  if(si >= 0 && si < rowPixels.length) {
                     scaledPixels[y * topW + x] = rowPixels[si];
                  } else {
                     scaledPixels[y * topW + x] = -16777216;
                  }

                  iw = (wPos += widthDelta) >> 14;
                  io = (oPos += offsetDelta) >> 14;
               }
            }

            dstY -= rows;

            // A strip whose drawRGB throws is skipped and the remaining strips are still drawn.
            try {
               g.drawRGB(scaledPixels, 0, topW, dstX, dstY, topW, rows, false);
            } catch (Exception e) {
               ;
            }

            curOffset = offsetEnd;
            curW = widthEnd;
         }

         // Stops once drawing has moved above the top of the screen.
         if(dstY < 0) {
            return;
         }
      }
   }

   static void updateScrollScale(Actor unit) {
      int percent;
      // Outside the zoom phase, modes 0 and 1 use 0 percent and other camera modes use 100.
      if(gameState == 7 && subMode == 4 && cinematicPhase == 0) {
         percent = scrollPercent();
      } else if(cameraMode2 != 0 && cameraMode2 != 1) {
         percent = 100;
      } else {
         percent = 0;
      }

      applySpriteScale(unit.sprite, percent);
   }

   static void setPortrait(int index, int x, int y, int[] frames) {
      // An index outside bonusMap is ignored. Frames fill slots from 2 on, and slot 6 is written
      // last, so a fifth frame is replaced by -1.
      if(index < bonusMap.length) {
         bonusMap[index][0] = (short)x;
         bonusMap[index][1] = (short)y;

         for(int i = 0; i < frames.length; ++i) {
            bonusMap[index][2 + i] = (short)frames[i];
         }

         bonusMap[index][6] = -1;
      }
   }

   static int getPortraitValue(int i, int off) {
      return bonusMap[i][off];
   }

   static void setPortraitValue(int i, int off, int v) {
      bonusMap[i][off] = (short)v;
   }

   static void fillBackground(int color) {
      screenGraphics2.setColor(color);
      screenGraphics2.fillRect(0, 0, backBuffer2.getWidth(), backBuffer2.getHeight());
   }

   private static void paintBackBuffer(Graphics g) {
      g.setClip(0, 0, 240, 268);
      g.drawImage(backBuffer2, 0, 0, 0);
   }

   private static void resetBackClip() {
      screenGraphics2.setClip(0, 0, backBuffer2.getWidth(), backBuffer2.getHeight());
   }

   private static void resetClipStack() {
      // Capacity is 20 packed clip rectangles. Each reset allocates a new array.
      cacheKeys = new long[20];
      clipCount = 0;
   }

   private static void restoreClipStack(Graphics g) {
      if(clipCount > 0) {
         for(int i = 0; i < clipCount; ++i) {
            // each entry packs x, y, width and height in 16 bits apiece
            g.setClip((short)((int)cacheKeys[i]), (short)((int)(cacheKeys[i] >>> 16)), (short)((int)(cacheKeys[i] >>> 32 & 65535L)), (short)((int)(cacheKeys[i] >>> 48 & 65535L)));
            paintBackBuffer(g);
         }

         clipCount = 0;
         g.setClip(0, 0, 240, 268);
      }
   }
}
