import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Drawing of the map, actors and HUD, and camera tracking of a target actor.
public final class GameCanvas extends Canvas implements Runnable
{
  private static boolean frameFlag;
  private static int[] intBuffer;
  private static boolean toggleFlag;
  private static boolean holdFlag;
  private static boolean waitFlag;
  static int gameState;
  static int subMode;
  static int cameraMode2;
  private static boolean busyFlag;
  static Sprite[] sprites;
  static Sprite[] hudSprites;
  static Sprite2[] panels;
  private static short[] shortTable;
  private static boolean repaintFlag;
  private static boolean pendingFlag;
  private static int stepCounter;
  private static int updateCounter;
  private static boolean animating3;
  private static boolean bossAlive;
  private static int animStep;
  static boolean animating;
  private static int animFrame;
  private static int hintIndex;
  private static int[] colorBuffer;
  private static int[][] colorMap;
  private static int activeContext;
  private static int hudX;
  private static int hudState;
  static Actor[] actors;
  static Actor[] walls;
  static Actor player;
  private static short[][][] mapLayers;
  private static byte[] configBytes;
  private static int[] paintQueue;
  private static int paintQueueSize;
  static int stageIndex;
  static Actor[] drawQueue;
  static boolean battleOver;
  private static int clipLeft;
  private static int clipTop;
  private static int clipWidth;
  private static int clipHeight;
  static int castPhase;
  private static int comboCount3;
  static int cameraX4;
  static int cameraY2;
  private static int coinCount2;
  private static int keyCount;
  private static Actor cameraTarget;
  static int offsetX;
  private static int offsetY;
  private static int targetSpeedX;
  private static int battleCycle;
  private static int targetSpeedT;
  private static int targetX;
  private static int moveScriptX;
  private static int moveScriptY;
  private static int camOffsetX;
  private static int camOffsetY;
  private static int cameraMode;
  private static int cameraLock;
  private static Actor focusActor2;
  private static int cursorX2;
  static int elapsedTicks;
  static int[] bonusTable;
  static byte[] scriptBytes;
  private static byte[] byteTable;
  static int scriptPos;
  static Actor defaultUnit;
  private static boolean moveQueued;
  private static Graphics canvasGraphics;
  private static short[] shortBuffer;
  private static int hudDrawMode;
  private static int layerCount;
  private static byte[] mapLayerFonts;

  private static void paintEntities(Graphics g) {
    clearPathTable();
    
    // -- Draw enemies and NPCs
    
    for (int i=0; i<stageIndex; i++) {
      // Every 128 ticks bit 0x80 flips, so with a bonusTable set the over-FX queueing switches on
      // and off in 128-tick spans; state 12 or a live boss keeps it on.
      if (((elapsedTicks & 0x80) != 0 && bonusTable != null) || gameState == 12 || bossAlive) {
        if ((drawQueue[i].type == 0 && drawQueue[i].flags[11] != 0) ||
            (drawQueue[i].type == 5 && drawQueue[i].flags[46] != 0) ||
            (drawQueue[i].type == 80 && drawQueue[i].flags[33] != 0)) {

          // queued to be painted over the effects
          int list_i = i;
          // The queue holds at most 49 indices. Past that an actor is neither queued nor drawn by
          // the else branch below on this pass.
          if (paintQueueSize < 49) {
            paintQueue[paintQueueSize++] = list_i;
          } else {
            new StringBuffer().append("WARNING limit of objects to be painted Over FX is exceeded ").append(paintQueueSize+1).toString();
          }
        } else {
          drawQueue[i].draw(g, true);
        }
      } else {
        drawQueue[i].draw(g, true);
      }

      // Types 50, hidden types 10–13/17 and type 16 in state 7/subMode 2 skip the shadow and
      // region pass below but were already drawn above.
      if (drawQueue[i].type == 50) { continue; }
      if ((drawQueue[i].type == 10 || drawQueue[i].type == 11 || drawQueue[i].type == 12 ||
          drawQueue[i].type == 13 || drawQueue[i].type == 17) &&
          drawQueue[i].flags[7] != 0) { continue; }
      
      if (drawQueue[i].type == 16 && gameState == 7 && subMode == 2) { continue; }

      // Only types 0, 5 and 302 get a shadow. Type 5 with flags[40] == 2 turns it off, and
      // otherwise cameraMode2 == 2 does.
      boolean drawShadow = drawQueue[i].type == 0 || drawQueue[i].type == 5 || drawQueue[i].type == 302;
      if (drawQueue[i].type == 5 && drawQueue[i].flags[40] == 2) { drawShadow = false; }
      else if (cameraMode2 == 2) { drawShadow = false; }

      if (drawQueue[i].type == 0) { Actor.drawActor(drawQueue[i], g, drawShadow); }
      else if (drawQueue[i].type == 5) {
        int[] r = drawQueue[i].sprite.getBounds();
        // Row (y) is passed before column (x). Type 5 passes its own flags[40] as the mode, other
        // types pass cameraMode2.
        drawMapRegion(g, r[0], r[1], r[2], r[3], drawQueue[i].sprite.y >> 14, drawQueue[i].sprite.x >> 14, drawShadow, drawQueue[i].flags[40]);
      } else {
        int[] r = drawQueue[i].sprite.getBounds();
        drawMapRegion(g, r[0], r[1], r[2], r[3], drawQueue[i].sprite.y >> 14, drawQueue[i].sprite.x >> 14, drawShadow, cameraMode2);
      }
    }
    
    if (Actor.sceneId == 11) {
      switch (Actor.currentIndicator) {
        case 0: panels[25].draw(g); break;
        default: break;
      }
    }
    
    // -- Draw Tiles
    
    for (int i=0; i<walls.length; i++) {
      Actor a = walls[i];
      if (a.type == 22) {
        // Screen position is world pixels minus camera pixels, each shifted out of 14-bit fixed
        // point separately.
        Actor.drawFrame(g, a.flags, (a.sprite.x >> 14) - (cameraX4 >> 14),
                                    (a.sprite.y >> 14) - (cameraY2 >> 14));
      } else if (a.type == 27) {
        Actor.drawActorSprite(g, a);
      }
    }
    
    // -- Draw Actors (player, etc)

    Actor.draw(g);
    
    if (hintIndex > -1) {
      // Minus binds tighter than >>, so the fixed-point difference is shifted once, unlike the
      // separate shifts above.
      sprites[16].draw(g, hintIndex, player.sprite.x-cameraX4 >> 14, player.sprite.y-cameraY2 >> 14, 0);
    }
    
    Actor.drawOverlay(g);
    
    // -- Paint battle HUD
    
    if (!animating) {
      drawGraphElement(g, 6, 2, 0, 0, false);
      drawGraphElement(g, 6, 3, 0, 0, false);
      
      if (subMode != 2 && activeContext >= 0 && colorMap[activeContext][0] != 0 && colorMap[activeContext][0] != 4) {
        if (colorMap[activeContext][20] == 0) {
          // side view battle
          
          // draw enemy health bar
          switch (colorMap[activeContext][1]) {
            case 1: {
              drawGraphElement(g, 6, 12, 0, 0, false);
              byte[] data = sprites[3].getData(98, 1);
              byte offsetX = data[0];
              byte offsetY = data[1];
              int w = data[2] & 255;
              int h = data[3] & 255;
              
              // Requires colorMap[activeContext][4] != 0. For example w = 60, |value| = 30, max =
              // 60 gives barLen 30.
              int barLen = w * absValue(colorMap[activeContext][18]) / colorMap[activeContext][4];
              
              int elementX = getElementX(6, 12);
              int px = elementX + barLen + offsetX;
              int py = getElementY(6, 12);
              
              // ghost bar underneath damaged health bar
              
              if (barLen > w-(w >> 2) && barLen%6 < 3) {
                // Reached only when barLen exceeds three quarters of w (above 45 for w = 60) and
                // barLen % 6 < 3.
                g.setColor(0xf30800);
                g.fillRect(elementX + offsetX, py + offsetY + (h >> 1), w, 1);
              }
              
              int clipX = g.getClipX();
              int clipY = g.getClipY();
              int clipW = g.getClipWidth();
              int clipH = g.getClipHeight();
              // setClip replaces rather than intersects the clip, so the saved clip is restored
              // right after. Only the part right of barLen shows the gradient.
              g.setClip(px, py + offsetY, w - barLen, h);
              fillGradientColumns(g, elementX + offsetX, py + offsetY, w,  h, 0xfff600, 0xd30800);
              g.setClip(clipX, clipY, clipW, clipH);
              
              panels[9].setPosition(px, py + offsetY); panels[9].draw(g);
              break; }
            case 4: drawGraphElement(g, 6, 12, 0, 0, false); break;
            default: break;
          }
          
          switch (colorMap[activeContext][2]) {
            case 2:
            case 3:
            case 4:
            case 6: {
              int value = colorMap[activeContext][6];
              int max = colorMap[activeContext][7];
              
              byte[] data = sprites[3].getData(98, 0);
              data[2] *= 1;
              // Integer division. For example 60 / 4 gives 15 px per unit, and max must be
              // non-zero.
              int unitSizeX = data[2] / max;
              
              // health bar draw area
              int startX = getElementX(6, 12) + data[0] + (unitSizeX >> 1);
              int startY = getElementY(6, 12) + data[1];
              
              int i;
              // With value = 3 and max = 5 this draws two full units, the panels[8] marker, then
              // two empty units. With value = 0 only the max empty units are drawn.
              for (i=0; i<value-1; i++) {
                sprites[colorMap[activeContext][10]].draw(g, colorMap[activeContext][14], startX, startY, 0);
                startX += unitSizeX; 
              }
              if (value-1 >= 0) { panels[8].setPosition(startX, startY); panels[8].draw(g); startX += unitSizeX; }
              for (i=value; i<max; i++) {
                sprites[colorMap[activeContext][10]].draw(g, colorMap[activeContext][13], startX, startY, 0);
                startX += unitSizeX;
              }
              
              break; }
            default: break;
          }
          
        } else if (colorMap[activeContext][20] == 1) {

          // point markers around the player
          shiftActorBack(player.sprite, player.type, true, player.flags);
          shiftActorForward(player.sprite, player.type, true, player.flags);

          // Cell coordinates must be read between the back and forward shifts, which leave the
          // sprite where it started.
          shiftActorBack(player.sprite, player.type, true, player.flags);
          int vPointX = Sprite2.cellX(player.sprite.x);
          int vPointY = Sprite2.cellY(player.sprite.y);
          shiftActorForward(player.sprite, player.type, true, player.flags);
          
          switch (colorMap[activeContext][2]) {
            case 1:
              
              for (int i=0; i<5; i++) {
                // Masks are tested in order [15], [16], [17] with base frames 0, 8, 4. Slot 4
                // reuses the frames of slot 0.
                if ((colorBuffer[i] & colorMap[activeContext][15]) != 0) {
                  if (i == 4) {
                    sprites[21].draw(g, 0, vPointX, vPointY, 0);
                    sprites[21].draw(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].draw(g, i+0, vPointX, vPointY, 0);
                    sprites[21].draw(g, i+12, vPointX, vPointY, 0);
                  }
                } else if ((colorBuffer[i] & colorMap[activeContext][16]) != 0) {
                  if (i == 4) {
                    sprites[21].draw(g, 8, vPointX, vPointY, 0);
                    sprites[21].draw(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].draw(g, i+8, vPointX, vPointY, 0);
                    sprites[21].draw(g, i+12, vPointX, vPointY, 0);
                  }
                } else if ((colorBuffer[i] & colorMap[activeContext][17]) != 0) {
                  if (i == 4) {
                    sprites[21].draw(g, 4, vPointX, vPointY, 0);
                    sprites[21].draw(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].draw(g, i+4, vPointX, vPointY, 0);
                    sprites[21].draw(g, i+12, vPointX, vPointY, 0);
                  }
                }
              }
              break;
            default: break;
          }

        }
      }

      hudDrawMode = 2;
      hudSprites[0].setFrame(0);
      if (hudState == 0 || hudState == 1) {
        drawHudBar(g, hudX, getElementY(6, 10), true);
      }

      // For indicators 0..31 only 0–4 pass. Java takes the shift count mod 32.
      if (animFrame == 0 && subMode != 2 && (0x1f & (1<<Actor.currentIndicator)) != 0) {
        int anchorID = Actor.currentIndicator, anchorID2 = Actor.nextIndicator;
        panels[11].draw(g);
        int startX = panels[11].x >> 14, startY = panels[11].y >> 14;

        // Frame 63 shows previous, current and next indicators in slots 0, 1 and 2.
        if (panels[11].frame == 63) {
          drawIndicator(g, anchorID, 1, startX, startY);
          drawIndicator(g, Actor.prevIndicator, 0, startX, startY);
          drawIndicator(g, anchorID2, 2, startX, startY);
        } else {
          drawIndicator(g, anchorID, 0, startX, startY);
        }
      }
    }
    
    if (defaultUnit != null) {
      if (subMode == 0) { if (Actor.sceneId != 10) { panels[1].draw(g); } }
    }
    
    drawTopPanel(g);
    drawBottomPanel(g);

    if ((focusActor2 != null && focusActor2 != defaultUnit) || cursorX2 > -1) {
      panels[14].draw(g);
    }
    
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    // Restrict to the 240x268 view. The caller's clip is restored at the end of the method.
    g.setClip(0, 0, 240, 268);
    
    int[] r = getTileBounds(sprites[4], 0);
    int h2 = r[3] - r[1];
    r = getTileBounds(sprites[4], 1);
    int h = r[3] - r[1];
    
    if (animFrame > 0) {
      // Frame 12 ends at y = animFrame (offset by the height of tile 0), with frame 1 stacked
      // above it. Unless animating3, the lower pair rises from y = 268.
      sprites[4].draw(g, 12, 0, animFrame - h2, 0);
      sprites[4].draw(g, 1, 0, animFrame - h2 - h, 0);
      
      if (!animating3) {
        sprites[4].draw(g, 0, 0, 268 - animFrame, 0);
        sprites[4].draw(g, 1, 0, 268 - animFrame + h2, 0);
      }
    }
    
    // -- Paint player special attacks and other animations
    
    if (animStep > -1) {
      panels[22].x = player.sprite.x;
      panels[22].y = player.sprite.y;
      shiftActorBack(panels[22], -1, true, null);
      
      // When animStep is 2 the effect is drawn only while panels[22] reports not visible.
      if (animStep != 2 || !panels[22].isVisible()) {
        panels[22].draw(g);
      }
      
      // The player is drawn after the effect so it appears on top of it.
      player.draw(g, true);
      panels[22].timeStep();
    }
    
    switch (subMode) {
      case 1:
      case 3:
      case 4: {
        // Masked to read the script byte as an unsigned opcode 0..255.
        int code = scriptBytes[scriptPos] & 255;
        switch (code) {
          case 171:
          case 178: {
            if (moveQueued) { drawBackdrop(g); }
            break; }
          case 175: drawPanel(g); break;
          default: break;
        }
        
        break; }
      default: break;
    }
    
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  static void paintWorld() {
    Graphics g = canvasGraphics;
    
    byte scale_x = configBytes[6], scale_y = configBytes[7];
    // configBytes[6] and [7] are percentages. For example a camera at 400 px with scale 50 gives
    // an offset of 200 px.
    int offsetX = (cameraX4 >> 14) * scale_x / 100;
    int offsetY = (cameraY2 >> 14) * scale_y / 100;
    
    int mode = cameraMode2 == 2 ? 100 : 0;
    int old_layers = layerCount;
    
    // A scaled (parallax) map draws only its base layer here; layer 1 follows at camera speed
    
    if (layerCount > 1 && (scale_x != 100 || scale_y != 100)) {
      // This is temporary, so drawLayeredTiles paints only the base layer. It must be restored
      // before any later drawing.
      layerCount = 1;
    }
    
    initPlayers();
    
    drawLayeredTiles(g, mapLayers, sprites, mode, offsetX, offsetY, 0, 0, 240, 268);
    
    layerCount = old_layers;
    
    // layerCount is already restored, so the saved count decides this.
    if (old_layers > 1 && (scale_x != 100 || scale_y != 100)) {
      sprites[mapLayerFonts[1] & 255].setFrame(configBytes[2] & 255);
      drawViewportLayer(g, mapLayers[1], sprites[mapLayerFonts[1] & 255], mode, cameraX4 >> 14, cameraY2 >> 14, 0, 0, 240, 268);
    }
    
    // Entities are painted after the map so they appear over the tiles.
    paintEntities(canvasGraphics);
    resetBackClip();
  }
  
  /**
   * battleOver is set only when the clip area is non-empty.
   */
  static void markWorldReady() { if (clipWidth > 0 && clipHeight > 0) { battleOver = true; } }

  static void clipToView(Graphics g, boolean extra) {
    // clipRect intersects with the current clip. World coordinates are shifted to screen by the
    // camera's pixel position.
    g.clipRect(clipLeft - (cameraX4 >> 14), clipTop - (cameraY2 >> 14),
                   clipWidth, clipHeight);
  }

  static void setNavState(int state) {
    // State 2 computes the first scroll step at once.
    if (state == 2) { updatePathStep(false); }
    // Phase 99 is sticky. Later states are ignored and comboCount3 is kept.
    if (castPhase != 99) { castPhase = state; comboCount3 = 0; }
    
    if (castPhase == 4) {
      // Entering phase 4 records the camera position at that moment.
      coinCount2 = cameraX4;
      keyCount = cameraY2;
    }
  }

  static void navigateTo(Actor actor) {
    // A null actor leaves all camera state unchanged.
    if (actor == null) { return; }
    cameraTarget = actor;

    computeTargetPosition(0, 0);
    setNavState(1);
  }

  static void navigateToWithMode(Actor actor, int mode) { navigateToAt(actor, mode, 0, 0); }

  static void navigateToAt(Actor actor, int mode, int offX, int offY) {
    if (actor == null) { return; }
    cameraTarget = actor; battleCycle = mode;
    targetSpeedX = 0;
    // The starting camera position is saved before the new offsets are computed.
    targetSpeedT = cameraX4;
    targetX = cameraY2;
    
    computeTargetPosition(offX, offY);
    setNavState(0);
  }

  private static void startMoveTo(int offX, int offY, int target) {
    battleCycle = target;
    targetSpeedX = 0;
    targetSpeedT = cameraX4;
    targetX = cameraY2;

    // Offsets are stored as given, with no pixel conversion.
    offsetX = offX;
    offsetY = offY;
    moveScriptX = offX; moveScriptY = offY;
    
    setNavState(5);
  }

  private static void computeTargetPosition(int offX, int offY) {
    if (cameraTarget == null) { return; }
    // A null target keeps the previous offsets. Type 0 targets convert through Actor.toPixelX/Y.
    if (cameraTarget.type == 0) {
      offsetX = Actor.toPixelX(offX);
      offsetY = Actor.toPixelY(offY);
      return;
    }
    int[] r = cameraTarget.sprite.getBounds();
    // This is the offset from the sprite origin to the centre of its bounds. For example x = 100,
    // r[0] = 90, r[2] = 130 gives -10 px, stored shifted by 14.
    offsetX = ((cameraTarget.sprite.x >> 14) - r[0] - ((r[2] - r[0]) >> 1)) << 14;
    offsetY = ((cameraTarget.sprite.y >> 14) - r[1] - ((r[3] - r[1]) >> 1)) << 14;
  }

  // returns true when a following camera has reached the target
  
  static boolean isAtLastPath() {
    // camera position that centres the target on the 240x268 view
    int targetX = cameraTarget.sprite.x - 1966080;
    // 1966080 and 2195456 are 120 and 134 px in 14-bit fixed point, half of 240x268. cameraTarget
    // must be non-null.
    int targetY = cameraTarget.sprite.y - 2195456;
    
    boolean scrolling = castPhase == 1 || castPhase == 2 || castPhase == 3;
    return scrolling && camOffsetX == targetX && camOffsetY == targetY;
  }
  
  static void updatePathStep(boolean instant) {
    // Unless instant, speeds are recomputed only once both have returned to 0.
    if (!instant && (cameraMode != 0 || cameraLock != 0)) { return; }

    int destX = cameraTarget.sprite.x - 1966080;
    int destY = cameraTarget.sprite.y - 2195456;

    // dx / 200 truncates toward zero. For example a 10 px gap is 163840 units, giving 819.
    int dx = destX - camOffsetX;
    int dy = destY - camOffsetY;

    // Speed scaling
    cameraMode = scrollSpeed(dx / 200);
    cameraLock = scrollSpeed(dy / 200);
  }
  
}
