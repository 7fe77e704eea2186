import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   static long frameTime;
   private static boolean paused;
   private static boolean paused2;
   private static long lastTime2;
   static int canvasWidth;
   static int canvasHeight;
   static int gameState;
   static int subMode;
   static int cameraMode2;
   private static boolean dirty;
   private static boolean confirmed;
   private static int dirtyX1;
   private static int dirtyY1;
   private static int dirtyX2;
   private static int dirtyY2;
   private static boolean vibrateOn;
   private static int fadeLevel;
   private static boolean animating;
   private static int bootTimer;
   private static int linkedChar;
   private static int[][] colorMap;
   static Actor[] enemies;
   static Actor[] bullets;
   static Actor[] itemSprites;
   static Actor[] bulletSprites;
   static Actor[] bullets2;
   static Actor[] walls;
   static Actor player;
   static byte[] actorSlots;
   static int castPhase;
   private static int comboCount3;
   static int cameraX4;
   static int cameraY2;
   private static int coinCount2;
   private static int keyCount;
   static int heartCount;
   static int ropeCount;
   private static Actor cameraTarget;
   static int offsetX;
   private static int offsetY;
   private static int barrelX;
   private static int barrelY;
   private static int barrelSpeed;
   private static int barrelTimer;
   private static int crateX;
   private static int crateY;
   private static int cameraFlags;
   private static int[] crateSprites;
   private static int camOffsetX;
   private static int camOffsetY;
   private static int scrollBits;
   static int actorCount;
   private static int cameraMode;
   private static int cameraLock;
   private static int savedScrollBits;
   private static short[] entityTable;
   private static short[] blockRects;
   private static short[] activeRegion;
   private static boolean canSave;
   private static short[][] spriteDefs;
   private static byte[][] chunkIndices;
   private static byte[] byteTable2;
   private static int chunkCount;
   private static short[][] effectTable;
   private static Actor focusActor2;
   private static int cursorX2;
   private static int cursorY2;
   private static int cursorFrame;
   private static byte[] actionCounts;
   private static int[][] particles2;
   private static short[][] bonusMap;
   private static Display display;

   private static void updateCamera() {
      // Phases 4 and 99 freeze the position; only the shake is applied around coinCount2/keyCount.
      if (castPhase != 4 && castPhase != 99) {
         checkTriggers(cameraTarget);
         if (cameraTarget != null || castPhase == 5) {
            int xMaxSpaceMove = 589824;
            int zMaxSpaceMove = 655360;
            int barrelLengthX = 0;
            int barrelLengthY = 0;
            // cameraX4/cameraY2 were left as base minus pan offset and offsetX at the end of the
            // previous call; adding those back recovers the base position, so later differences
            // measure only this frame's movement.
            int savedTop = cameraX4 + (heartCount + offsetX);
            int savedLeft = cameraY2 + (ropeCount + offsetY);
            if (castPhase == 1 && cameraTarget.type == 0 && (Actor.state == 7 && Actor.subState != 8 || Actor.state == 10) || actorCount >= 0
                  || Actor.mount != null && Actor.mount.attributes[7] != -1) {
               setNavState(2);
            }

            if (castPhase == 5) {
               cameraX4 = crateX - 120 << 14;
               cameraY2 = crateY - 134 << 14;
            } else if (castPhase == 1 && cameraTarget.type == 0) {
               cameraMode = 0;
               cameraLock = 0;
               if (comboCount3 == 1) {
                  // While a drift is held the camera keeps moving at 280 px/s in the saved
                  // direction. Example: a 50 ms frame gives (14000 << 14) / 1000 = 229376, 14 px.
                  int delta = (int)frameTime;
                  if (cameraMode2 == 0) {
                     if ((0x102 & scrollBits) != 0) {
                        camOffsetY -= (delta * 280 << 14) / 1000;
                     } else if ((0x4004 & scrollBits) != 0) {
                        camOffsetY += (delta * 280 << 14) / 1000;
                     }
                  }

                  if ((0x1010 & scrollBits) != 0) {
                     camOffsetX += (delta * 280 << 14) / 1000;
                  } else if ((0x408 & scrollBits) != 0) {
                     camOffsetX -= (delta * 280 << 14) / 1000;
                  }
               }

               // keep the followed sprite at screen position (120, 134), fixed point 14 bits
               int targetX = cameraTarget.sprite.x - 1966080;
               int targetY = cameraTarget.sprite.y - 2195456;
               int dx = targetX - camOffsetX;
               int dy = targetY - camOffsetY;
               int cxMax = 655360;
               int cyMax = 720896;
               // Dead zone half-sizes are 40 px horizontally and 44 px vertically, shrinking to 24
               // px while a drift is held (comboCount3 == 1).
               if (comboCount3 == 1) {
                  cxMax = 393216;
                  cyMax = 393216;
               }

               if (comboCount3 == 0 || comboCount3 == 1) {
                  scrollBits = 0;
               }

               if (dx > cxMax) {
                  camOffsetX += dx - cxMax;
                  // Direction bits exclude each other per axis: right (0x1010) is not added while
                  // left (0x408) is set, and likewise down/up.
                  if ((0x408 & scrollBits) == 0) {
                     scrollBits |= 0x1010;
                  }
               } else if (dx < -cxMax) {
                  camOffsetX += dx + cxMax;
                  if ((0x1010 & scrollBits) == 0) {
                     scrollBits |= 0x408;
                  }
               }

               if (cameraMode2 == 0 && (Actor.state != 9 || Actor.flags == 258 || Actor.flags == 16388)) {
                  if (dy > cyMax) {
                     camOffsetY += dy - cyMax;
                     if ((0x102 & scrollBits) == 0) {
                        scrollBits |= 0x4004;
                     }
                  } else if (dy < -cyMax) {
                     camOffsetY += dy + cyMax;
                     if ((0x4004 & scrollBits) == 0) {
                        scrollBits |= 0x102;
                     }
                  }
               }

               // A new direction sharing no bit with the held one drops the drift, unless
               // Actor.state is 2.
               if (comboCount3 == 1 && savedScrollBits != 0 && scrollBits != 0 && (savedScrollBits & scrollBits) == 0 && Actor.state != 2) {
                  scrollBits = 0;
                  savedScrollBits = 0;
                  comboCount3 = 0;
               }

               // Any scroll starts or refreshes the held drift; in Actor.state 2 a drift already
               // held is kept.
               if (scrollBits != 0 && (Actor.state != 2 || comboCount3 != 1)) {
                  savedScrollBits = scrollBits;
                  comboCount3 = 1;
               }

               if (comboCount3 == 1) {
                  scrollBits = savedScrollBits;
               }

               // Mode 2 tracks the target's height exactly, skipping the vertical dead zone.
               if (cameraMode2 == 2) {
                  camOffsetY = cameraTarget.sprite.y - 2195456;
               }

               cameraX4 = camOffsetX;
               cameraY2 = camOffsetY;
            } else if (castPhase != 2 && castPhase != 3 || cameraTarget.type != 0) {
               cameraX4 = cameraTarget.sprite.x - 1966080;
               cameraY2 = cameraTarget.sprite.y - 2195456;
            } else {
               int delta = (int)frameTime;
               int maxStepX;
               int maxStepY;
               // Step limits use cameraMode/cameraLock as per-ms speeds, otherwise 280 px/s; a
               // speed resets to zero once the target is within one step on that axis.
               if (actorCount < 0 && (Actor.mount == null || Actor.mount.attributes[7] == -1) && Actor.state != 10 && castPhase != 3
                     && (Actor.state != 7 || Actor.subState == 2)) {
                  maxStepX = cameraMode * delta;
                  maxStepY = cameraLock * delta;
               } else {
                  maxStepY = maxStepX = (delta * 280 << 14) / 1000;
               }

               int targetX = cameraTarget.sprite.x - 1966080;
               int targetY = cameraTarget.sprite.y - 2195456;
               int dx = targetX - camOffsetX;
               int dy = targetY - camOffsetY;
               if (dx > maxStepX) {
                  dx = maxStepX;
               } else if (dx < -maxStepX) {
                  dx = -maxStepX;
               } else {
                  cameraMode = 0;
               }

               if (dy > maxStepY) {
                  dy = maxStepY;
               } else if (dy < -maxStepY) {
                  dy = -maxStepY;
               } else {
                  cameraLock = 0;
               }

               if (dx > 0 || dx < 0) {
                  camOffsetX += dx;
               }

               if (dy > 0 || dy < 0) {
                  camOffsetY += dy;
               }

               cameraX4 = camOffsetX;
               cameraY2 = camOffsetY;
               setNavState(1);
            }

            // Outside phase 1 the follow state is synced to the computed position, so phase 1
            // later starts its dead zone from the current view.
            if (castPhase != 1) {
               camOffsetX = cameraX4;
               camOffsetY = cameraY2;
            }

            // Region clamping works on the position without offsetX/offsetY, which are restored
            // right after.
            cameraX4 -= offsetX;
            cameraY2 -= offsetY;
            clampToRegion();
            cameraX4 += offsetX;
            cameraY2 += offsetY;
            int ms = (int)frameTime;
            switch(castPhase) {
            case 0:
            case 5:
               // The pan offset absorbs this frame's base movement, so the view stays put and then
               // catches up as the offset decays below.
               heartCount += cameraX4 - savedTop;
               ropeCount += cameraY2 - savedLeft;
               // Inside the timed transition (barrelX ms elapsed of barrelY) each offset shrinks
               // by distance over remaining time times frame ms; otherwise it is cleared in one
               // step.
               if (barrelX >= 0 && barrelX < barrelY) {
                  int remaining = barrelY - barrelX > 0 ? barrelY - barrelX : 1;
                  // large products are divided first to avoid overflow
                  int deltaX = (absValue(barrelSpeed - cameraX4 + offsetX) >> 14) * ms;
                  // 131071 << 14 is 2147467264, the largest shift below Integer.MAX_VALUE.
                  // Example: 60 px left, 300 ms remaining and a 50 ms frame give (3000 << 14) /
                  // 300, a 10 px step.
                  if (deltaX > 131071) {
                     barrelLengthX = deltaX / remaining << 14;
                  } else {
                     barrelLengthX = (deltaX << 14) / remaining;
                  }

                  int deltaY = (absValue(barrelTimer - cameraY2 + offsetY) >> 14) * ms;
                  if (deltaY > 131071) {
                     barrelLengthY = deltaY / remaining << 14;
                  } else {
                     barrelLengthY = (deltaY << 14) / remaining;
                  }
               } else {
                  barrelLengthX = absValue(heartCount);
                  barrelLengthY = absValue(ropeCount);
               }

               barrelX += ms;
               // The transition ends when both offsets reach zero or time runs out; phase 5 then
               // goes to nav state 4, the others to 1.
               if (heartCount == 0 && ropeCount == 0 || barrelX >= barrelY) {
                  if (castPhase == 5) {
                     setNavState(4);
                     break;
                  }

                  setNavState(1);
               }
               break;
            case 1:
               int portal = -1;
               // A pending spawn is read once here and actorCount is reset to -1.
               if (actorCount >= 0) {
                  portal = Actor.getSpawnType(actorCount);
                  xMaxSpaceMove = Actor.getSpawnX(actorCount, xMaxSpaceMove);
                  zMaxSpaceMove = Actor.getSpawnY(actorCount);
                  actorCount = -1;
               } else if (Actor.mount != null && Actor.mount.attributes[7] != -1) {
                  if (Actor.mount.attributes[7] == 0) {
                     portal = 258;
                  } else if (Actor.mount.attributes[7] == 1) {
                     portal = 16388;
                  }

                  if (Actor.mount.attributes[7] == 3) {
                     portal = 4112;
                  }

                  if (Actor.mount.attributes[7] == 2) {
                     portal = 1032;
                  }
               }

               // Portal codes reuse the scrollBits masks: 258 up, 16388 down, 4112 right, 1032
               // left.
               if (portal != -1) {
                  if (portal == 258) {
                     // The portal axis is pushed at 73 px/s (or 65 px/s horizontally) and capped,
                     // and it gets no decay this frame. Example: a 50 ms frame gives (3650 << 14)
                     // / 1000, about 3.65 px.
                     ropeCount += (ms * 73 << 14) / 1000;
                     if (absValue(ropeCount) > zMaxSpaceMove) {
                        ropeCount = zMaxSpaceMove;
                     }

                     barrelLengthX = (ms * 65 << 14) / 1000;
                  } else if (portal == 16388) {
                     ropeCount -= (ms * 73 << 14) / 1000;
                     if (absValue(ropeCount) > zMaxSpaceMove) {
                        ropeCount = -zMaxSpaceMove;
                     }

                     barrelLengthX = (ms * 65 << 14) / 1000;
                  } else if (portal == 4112) {
                     heartCount -= (ms * 65 << 14) / 1000;
                     if (absValue(heartCount) > xMaxSpaceMove) {
                        heartCount = -xMaxSpaceMove;
                     }

                     barrelLengthY = (ms * 73 << 14) / 1000;
                  } else if (portal == 1032) {
                     heartCount += (ms * 65 << 14) / 1000;
                     if (absValue(heartCount) > xMaxSpaceMove) {
                        heartCount = xMaxSpaceMove;
                     }

                     barrelLengthY = (ms * 73 << 14) / 1000;
                  }
               } else {
                  barrelLengthY = (ms * 73 << 14) / 1000;
                  barrelLengthX = (ms * 65 << 14) / 1000;
               }
               break;
            default:
               break;
            }

            // Offsets shrink toward zero and stop there, never crossing sign.
            if (ropeCount > 0) {
               ropeCount = ropeCount - barrelLengthY > 0 ? ropeCount - barrelLengthY : 0;
            }

            if (ropeCount < 0) {
               ropeCount = ropeCount + barrelLengthY < 0 ? ropeCount + barrelLengthY : 0;
            }

            if (heartCount > 0) {
               heartCount = heartCount - barrelLengthX > 0 ? heartCount - barrelLengthX : 0;
            }

            if (heartCount < 0) {
               heartCount = heartCount + barrelLengthX < 0 ? heartCount + barrelLengthX : 0;
            }

            // The shown view is the base minus the pan offset.
            cameraX4 -= heartCount + offsetX;
            cameraY2 -= ropeCount + offsetY;
            if (castPhase == 1) {
               clampToRegion();
            }

            clampCamera();
            if ((cameraFlags & 1) != 0) {
               jitterCamera();
            }
         }
      } else {
         if ((cameraFlags & 1) != 0) {
            cameraX4 = coinCount2;
            cameraY2 = keyCount;
            jitterCamera();
         }

      }
   }

   /**
    * Keeps the 240x268 view inside the map, whose size is in pixels; the far-edge clamp runs last
    * and wins.
    */
   private static void clampCamera() {
      if (cameraX4 < 0) {
         cameraX4 = 0;
      }

      if (cameraX4 + 240 * 16384 > getMapWidth() << 14) {
         cameraX4 = getMapWidth() - 240 << 14;
      }

      if (cameraY2 < 0) {
         cameraY2 = 0;
      }

      if (cameraY2 + 268 * 16384 > getMapHeight() << 14) {
         cameraY2 = getMapHeight() - 268 << 14;
      }

   }

   /**
    * Turns a world position into a screen position; shiftPointForward undoes it. Layer 12 scrolls
    * at arr[9] percent of the camera and wraps every arr[11] fixed-point units: a camera at 500 px
    * with arr[9] 50 gives 250 px, and with arr[11] = 200 << 14 the shift is 50 px. Other layers
    * snap to whole pixels.
    */
   static void shiftPointBack(Sprite2 point, int layer, boolean lockCamera, int[] arr) {
      if (layer == 12) {
         int refWidth = arr[11];
         int bgWidth = arr[9];
         int cameraXScaled = (cameraX4 >> 14) * bgWidth / 100 << 14;
         int scrollDist = 0;
         if (cameraXScaled > 0) {
            scrollDist = cameraXScaled / refWidth;
         }

         point.x -= cameraXScaled - scrollDist * refWidth;
         point.y -= cameraY2 >> 14 << 14;
      } else {
         point.x -= cameraX4 >> 14 << 14;
         point.y -= cameraY2 >> 14 << 14;
      }

   }

   static void shiftPointForward(Sprite2 point, int layer, boolean lockCamera, int[] arr) {
      if (layer == 12) {
         int refWidth = arr[11];
         int bgWidth = arr[9];
         int cameraXScaled = (cameraX4 >> 14) * bgWidth / 100 << 14;
         int scrollDist = 0;
         if (cameraXScaled > 0) {
            scrollDist = cameraXScaled / refWidth;
         }

         point.x += cameraXScaled - scrollDist * refWidth;
         point.y += cameraY2 >> 14 << 14;
      } else {
         point.x += cameraX4 >> 14 << 14;
         point.y += cameraY2 >> 14 << 14;
      }

   }

   /**
    * flag is a bit index; setting bit 0 starts the shake and vibrates, clearing never vibrates.
    */
   static void setCameraFlag(int flag, int set) {
      if (set == 1) {
         cameraFlags |= 1 << flag;
         if (flag == 0) {
            vibrateIfDue();
         }
      } else {
         cameraFlags &= ~(1 << flag);
      }

   }

   /**
    * For a non-negative random value the shake is -8..7 px per axis, kept inside the map.
    */
   private static void jitterCamera() {
      cameraX4 += nextRandom() % 16 - 8 << 14;
      cameraY2 += nextRandom() % 16 - 8 << 14;
      clampCamera();
   }

   private static void setTriggerRect(int index, int x, int y, int[] data, int type) {
      int base = index * 6;
      entityTable[base] = (short)x;
      entityTable[base + 1] = (short)y;
      entityTable[base + 5] = (short)type;

      for(int i = 0; i < data.length; ++i) {
         if (base + i < entityTable.length) {
            entityTable[base + 2 + i] = (short)data[i];
         }
      }

   }

   private static void setBlockRect(int index, int x, int y, int[] data) {
      int base = index << 2;
      blockRects[base] = (short)x;
      blockRects[base + 1] = (short)y;

      for(int i = 0; i < data.length; ++i) {
         if (base + i < blockRects.length) {
            blockRects[base + 2 + i] = (short)data[i];
         }
      }

   }

   /**
    * Only type 1 opens a region; canSave marks it active and gates clampToRegion.
    */
   private static void setActiveRegion(int x, int y, int w, int h, int type, int nextTrigger, boolean clamp) {
      if (type == 1) {
         canSave = true;
         activeRegion[0] = (short)x;
         activeRegion[1] = (short)y;
         activeRegion[2] = (short)w;
         activeRegion[3] = (short)h;
         activeRegion[4] = (short)type;
         activeRegion[5] = (short)nextTrigger;
         if (clamp && gameState != 2) {
            navigateToAt(cameraTarget, 1000, 0, 0);
         }
      }

   }

   private static void clearActiveRegion() {
      navigateToAt(cameraTarget, 1000, 0, 0);
      canSave = false;
   }

   /**
    * An active region is left on entering a block rect or when slot 4 of its next trigger is not
    * 1; otherwise the first trigger holding the actor opens one, unless it is in a block rect.
    */
   private static void checkTriggers(Actor a) {
      if (a != null) {
         int px = a.sprite.x >> 14;
         int py = a.sprite.y >> 14;
         if (canSave) {
            boolean inBlock = isInBlockRect(px, py);
            if (inBlock) {
               clearActiveRegion();
            }

            if (activeRegion[5] >= 0) {
               int trigId = activeRegion[5];
               boolean groupTrig = entityTable[trigId * 6 + 4] == 1;
               if (!groupTrig) {
                  clearActiveRegion();
               }
            }
         } else {
            boolean inBlock = isInBlockRect(px, py);
            if (!inBlock && entityTable != null) {
               boolean inRect = false;

               for(int i = 0; i < entityTable.length; i += 6) {
                  short tx = entityTable[i];
                  short ty = entityTable[i + 1];
                  short tw = entityTable[i + 2];
                  short th = entityTable[i + 3];
                  short type = entityTable[i + 4];
                  short nextTrigger = entityTable[i + 5];
                  inRect = pointInRect(tx, ty, tx + tw, ty + th, px, py);
                  if (inRect) {
                     setActiveRegion(tx, ty, tw, th, type, nextTrigger, true);
                     break;
                  }
               }
            }
         }

         // Falling more than fallMargin below the region bottom puts the player in state 6 once.
         if (canSave && a.type == 0 && py > activeRegion[1] + activeRegion[3] + Actor.fallMargin && Actor.state != 6) {
            Actor.setState(6, a);
         }

      }
   }

   private static boolean isInBlockRect(int x, int y) {
      boolean inRect = false;
      if (blockRects == null) {
         return inRect;
      } else {
         int i = 0;

         while(i < blockRects.length) {
            short tx = blockRects[i];
            short ty = blockRects[i + 1];
            short tw = blockRects[i + 2];
            short th = blockRects[i + 3];
            inRect = pointInRect(tx, ty, tx + tw, ty + th, x, y);
            if (inRect) {
               return inRect;
            }

            i += 4;
         }

         return inRect;
      }
   }

   /**
    * The view shrinks by crateSprites[2]/[3]. A region narrower than the view is centered: width
    * 200 against 240 puts the camera 20 px left of it. A left clamp returns early, skipping the
    * right-edge test.
    */
   private static void clampToRegion() {
      if (canSave) {
         int boundsLeft = activeRegion[0] << 14;
         int boundsTop = activeRegion[1] << 14;
         int boundsWidth = activeRegion[2] << 14;
         int boundsHeight = activeRegion[3] << 14;
         int viewWidth = 240 - crateSprites[2] << 14;
         int viewHeight = 268 - crateSprites[3] << 14;
         if (viewHeight >= boundsHeight) {
            cameraY2 = boundsTop + (boundsHeight - viewHeight >> 1);
         }

         if (cameraY2 < boundsTop) {
            cameraY2 = boundsTop;
         }

         if (cameraY2 + viewHeight > boundsTop + boundsHeight) {
            cameraY2 = boundsTop + boundsHeight - viewHeight;
         }

         if (viewWidth >= boundsWidth) {
            cameraX4 = boundsLeft + (boundsWidth - viewWidth >> 1);
         } else {
            if (cameraX4 < boundsLeft) {
               cameraX4 = boundsLeft;
               return;
            }

            if (cameraX4 + viewWidth > boundsLeft + boundsWidth) {
               cameraX4 = boundsLeft + boundsWidth - viewWidth;
            }
         }

      }
   }

   static void updateSprite(Actor a) {
      if (a.attributes[4] == 1) {
         a.sprite.update();
      }

      // attributes[10] is 0 while waiting for touch and 1 while playing; when it finishes
      // attributes[4] is cleared and updates stop.
      if (gameState == 7 && subMode == 0) {
         if (a.attributes[4] == 1) {
            switch(a.attributes[10]) {
            case 0:
               if (spriteDefs[a.attributes[2]][8] == 1 && subMode == 0) {
                  int[] dr = player.sprite.getBounds();
                  // The box is the lower two thirds of the player's bounds: top 90 and bottom 120
                  // give bH 20 and bY 10, a box from 100 to 120.
                  int bH = (dr[3] - dr[1] << 1) / 3;
                  int bY = dr[3] - dr[1] - bH;
                  boolean collided = rectsIntersect(dr[0], dr[1] + bY, dr[2] - dr[0], bH, a.attributes[5], a.attributes[6], a.attributes[7], a.attributes[8]);
                  if (collided) {
                     activateSprite(a);
                     return;
                  }
               }
               break;
            case 1:
               boolean isDone = a.sprite.finished();
               if (isDone) {
                  a.attributes[4] = 0;
               }
            }
         }

      }
   }

   static void activateSprite(Actor a) {
      int sprIndex;
      if ((sprIndex = a.attributes[2]) != -1) {
         spriteDefs[sprIndex][14]++;
      }

      sprIndex = a.attributes[2];
      a.sprite.setFrame(spriteDefs[sprIndex][3] + 1);
      short anim = spriteDefs[sprIndex][13];
      a.sprite.anim.setAnimation(anim);
      a.attributes[3] = -1;
      // Definition slots 9-11 are pixel values, converted to 14-bit fixed point.
      Actor.setAxis(player, 0, spriteDefs[sprIndex][9] << 14);
      Actor.setAxis(player, 1, spriteDefs[sprIndex][10] << 14);
      Actor.setAxis(player, 2, spriteDefs[sprIndex][11] << 14);
      a.attributes[10] = 1;
   }

   static void drawSprite(Graphics g, Actor a) {
      switch(a.attributes[10]) {
      case 1:
         short anim = spriteDefs[a.attributes[2]][13];
         a.sprite.anim.setAnimation(anim);
         a.sprite.draw(g);
      }

   }

   private static void allocateChunks() {
      // byteTable2 first holds each chunk's size, then is zeroed to count fills, which
      // isChunkReady reads. Chunks run 0..chunkCount inclusive.
      chunkIndices = new byte[chunkCount + 1][];

      for(int i = 0; i <= chunkCount; ++i) {
         chunkIndices[i] = new byte[byteTable2[i]];
         byteTable2[i] = 0;
      }

   }

   /**
    * Ready means every type 29 wall tagged with the chunk is passable and every listed bullets2
    * entry is done; other types are never ready.
    */
   static boolean isChunkReady(int chunk, int type) {
      switch(type) {
      case 0:
         int i = chunk;

         for(int j = findChunkItem(chunk, 0); j > -1; j = findChunkItem(i, j + 1)) {
            if (!Actor.isPassable(walls[j])) {
               return false;
            }
         }

         for(i = 0; i < byteTable2[chunk]; ++i) {
            if (!Actor.isDone(bullets2[chunkIndices[chunk][i]])) {
               return false;
            }
         }

         return true;
      default:
         return false;
      }
   }

   private static int findChunkItem(int chunk, int start) {
      for(int i = start; i < walls.length; ++i) {
         if (walls[i].type == 29 && walls[i].attributes[9] == chunk) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first rect holding the sprite's pixel position, but -1 if its right edge is at
    * most 16, even when a later rect matches.
    */
   static int findHitBox(Sprite2 spr) {
      for(int i = 0; i < effectTable.length; ++i) {
         int x1 = effectTable[i][0] + effectTable[i][2];
         int y1 = effectTable[i][1] + effectTable[i][3];
         if (pointInRect(effectTable[i][0], effectTable[i][1], x1, y1, spr.x >> 14, spr.y >> 14)) {
            if (effectTable[i][0] + effectTable[i][2] > 16) {
               return i;
            }

            return -1;
         }
      }

      return -1;
   }

   /**
    * Types 0-3 search different actor arrays, and an unknown id leaves no focus; type 4 sets only
    * a cursor point. cursorFrame -1 restarts the cursor.
    */
   static void selectEntity(int type, int uniqueID) {
      cursorX2 = -1;
      cursorY2 = -1;
      Actor a = null;
      switch(type) {
      case 0:
         for(int i = 0; i < bulletSprites.length; ++i) {
            if (bulletSprites[i].id == uniqueID) {
               a = bulletSprites[i];
               break;
            }
         }
         break;
      case 1:
         for(int i = 0; i < enemies.length; ++i) {
            if (enemies[i].id == uniqueID) {
               a = enemies[i];
               break;
            }
         }
         break;
      case 2:
         for(int i = 0; i < bullets2.length; ++i) {
            if (bullets2[i].id == uniqueID) {
               a = bullets2[i];
               break;
            }
         }
         break;
      case 3:
         for(int i = 0; i < itemSprites.length; ++i) {
            if (itemSprites[i].id == uniqueID) {
               a = itemSprites[i];
               break;
            }
         }
         break;
      case 4:
         cursorX2 = bonusMap[uniqueID][0];
         cursorY2 = bonusMap[uniqueID][1];
      }

      focusActor2 = a;
      cursorFrame = -1;
      moveCursor();
   }

   static void clearSelection() {
      focusActor2 = null;
      cursorX2 = -1;
      cursorY2 = -1;
   }
}
