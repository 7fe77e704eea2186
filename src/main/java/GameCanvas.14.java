import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static long frameTime;
    static int frameCounter2;

    private static boolean paused2, running, actionFlag;

    private static int animTick;

    private static boolean cursorVisible;
    static int gameState;
    static int cameraMode2;
    private static boolean clipEnabled;

    static Sprite[] sprites;
    static Sprite2[] panels;

    private static short[] attrTable;

    private static boolean loaded, dirty3;

    private static Actor activeCard;
    private static int chapter;
    private static boolean bossAlive;
    private static boolean autoScroll;

    static Actor[] borderElements;

    static Actor player;

    static short[][] tileFlags;



    private static byte[][][] animData;

    static int bonusTotal;
    static Actor[] drawQueue;
    static int eventCount;

    static Actor[] enemyShots;
    static int enemyShotCount;

    static Actor[] bonusQueue;
    static int bonusCount;

    /**
     * World positions carry 14 fractional bits, and >> 14 gives pixels: 5 << 14 = 81920 is pixel
     * 5.
     */
    static int cameraX4, cameraY2;
    private static Actor cameraTarget;
    static int offsetX;
    private static int offsetY;

    private static int[] crateSprites;
    private static short[] entityTable;
    private static Actor focusActor2;

    private static int cursorX2, cursorY2, cursorFrame;
    private static int[] cursorRect;

    private static int doorCount, doorTimer;
    static int elapsedTicks;
    private static int[][] tileMap;

    static int[] bonusTable;
    private static int bonusIndex;

    private static byte[] actionCounts;

    static Actor defaultUnit;
    private static byte[] frameBytes;
    private static byte[][] pathXs, columnRows, countGrid;
    static short[][][] frameOffsets;

    private static Image backBuffer2;

    private static Display display;
    private static MIDlet midlet;

    // Keeps the cursor on the focused target; when the target is off screen the cursor
    // is pinned to the nearest screen edge and shows the matching arrow frame.
    private static void moveCursor() {
        // The cursor is shown only in state 7, and only while something other than defaultUnit is
        // focused or a point is set.
        if ((focusActor2 != null && focusActor2 != defaultUnit || cursorX2 > -1) && gameState == 7) {
            int justifiedW, justifiedH, centreX, centreY;

            int cx = cameraX4 >> 14;
            int cy = cameraY2 >> 14;

            sprites[16].setFrame(cursorRect, 68, 0, 0, 0);
            // Half the width and height of cursor frame 68. Subtraction binds before the shift.
            justifiedW = cursorRect[2] - cursorRect[0] >> 1;
            justifiedH = cursorRect[3] - cursorRect[1] >> 1;

            Actor actor;
            int[] frameRect;

            if ((actor = focusActor2) != null) {
                if ((frameRect = getSpriteRect(actor.sprite)) != null) {
                    System.arraycopy(frameRect, 0, cursorRect, 0, cursorRect.length);
                }
            } else {
                // With no focus actor, the stored point becomes a 1x1 rectangle, so its centre is
                // the point itself.
                cursorRect[0] = cursorX2;
                cursorRect[2] = cursorX2 + 1;
                cursorRect[1] = cursorY2;
                cursorRect[3] = cursorY2 + 1;
            }

            centreX = cursorRect[0] + cursorRect[2] >> 1;
            centreY = cursorRect[1] + cursorRect[3] >> 1;
            cursorRect[0] = centreX - (justifiedW >> 1);
            cursorRect[1] = centreY - (justifiedH >> 1);
            cursorRect[2] = centreX;
            cursorRect[3] = centreY;

            int frame, posX, posY;

            // The visible area is 240x268 shrunk by margins crateSprites[0..3] (left, top, right,
            // bottom). Inside it, the cursor sits on the target with frame 20.
            if (rectsIntersect(centreX, centreY, 1, 1,
                    cx + crateSprites[0], cy + crateSprites[1],
                    240 - (crateSprites[0] + crateSprites[2]), 268 - (crateSprites[1] + crateSprites[3]))) {
                posX = centreX - cx;
                posY = centreY - cy;
                frame = 20;
            } else {
                int distX = 0;
                int distY = 0;
                int vertDir = -1;
                int horizDir = -1;
                int edgeX;

                // Left side: the cursor is pinned to the left margin with frame 14. Right (frame
                // 15) negates the offset so it points inward. Top is 12 and bottom is 13.
                if (centreX < cx + justifiedW) {
                    horizDir = 14;
                    edgeX = 0 + crateSprites[0];
                    distX = absValue(cx - centreX);
                } else if (centreX > cx + 240 - justifiedW) {
                    horizDir = 15;
                    edgeX = 240 - crateSprites[2];
                    distX = absValue((cx + 240) - centreX);
                    justifiedW = -justifiedW;
                } else {
                    edgeX = centreX - cx;

                    if (edgeX < crateSprites[0]) {
                        edgeX = crateSprites[0];
                    } else if (edgeX > 240 - crateSprites[2]) {
                        edgeX = 240 - crateSprites[2];
                    }

                    justifiedW = 0;
                }

                int edgeY;

                if (centreY < cy + justifiedH) {
                    vertDir = 12;
                    edgeY = 0 + crateSprites[1];
                    distY = absValue(cy - centreY);
                } else if (centreY > cy + 268 - justifiedH) {
                    vertDir = 13;
                    edgeY = 268 - crateSprites[3];
                    distY = absValue((cy + 268) - centreY);
                    justifiedH = -justifiedH;
                } else {
                    edgeY = centreY - cy;

                    if (edgeY < crateSprites[1]) {
                        edgeY = crateSprites[1];
                    } else if (edgeY > 268 - crateSprites[3]) {
                        edgeY = 268 - crateSprites[3];
                    }

                    justifiedH = 0;
                }

                // Off both axes at once picks a corner frame from 16 to 19.
                if (vertDir != -1 && horizDir != -1) {
                    if (vertDir == 12) {
                        if (horizDir == 14) {
                            frame = 16;
                        } else {
                            frame = 17;
                        }
                    } else if (horizDir == 14) {
                        frame = 19;
                    } else {
                        frame = 18;
                    }
                } else if (distY >= distX) {
                    frame = vertDir;
                    justifiedH = 0;
                } else {
                    frame = horizDir;
                    justifiedW = 0;
                }

                // Only the chosen axis keeps its half-size offset.
                posY = edgeY + justifiedH;
                posX = edgeX + justifiedW;
            }

            int minX, maxX, minY, maxY;
            minX = getElementX(6, 11);
            maxX = minX + getElementSprite(6, 11);
            minY = getElementY(6, 11);
            maxY = minX + getElementHeight(6, 11);

            if (posX < minX) {
                posX = minX;
            } else if (posX > maxX) {
                posX = maxX;
            }

            if (posY < minY) {
                posY = minY;
            } else if (posY > maxY) {
                posY = maxY;
            }

            panels[14].setPosition(posX, posY);

            // setIndex runs only on a real change, so the arrow animation keeps playing. A frame
            // of -1 never replaces the current one.
            if (frame != cursorFrame && frame != -1) {
                cursorFrame = frame;
                panels[14].setIndex(cursorFrame);
            } else {
                panels[14].update();
            }
        }
    }

    /**
     * The first matching bit wins, so 0x12 gives 0xFF8040, not red. 0 means no flagged bit.
     */
    private static int flagColor(int f) {
        if ((f & 0x10) != 0) return 0xFF8040;
        if ((f & 2) != 0) return 0xFF0000;
        if ((f & 4) != 0) return 0x00FF00;
        if ((f & 8) != 0) return 0x0000FF;
        if ((f & 1024) != 0) return 0x00FFFF;
        if ((f & 2048) != 0) return 0x00FF80;
        if ((f & 512) != 0) return 0xFF00FF;
        if ((f & 32) != 0) return 0xDABA05;
        if ((f & 8192) != 0) return 0xDAB000;
        if ((f & 4096) != 0) return 0x808080;
        if ((f & 128) != 0) return 0x20FF20;
        return 0;
    }

    private static void drawPointMarker(Graphics graphics1, Sprite2 pt, int color) {
        // Draws an 11-pixel cross centred on the point in screen pixels.
        int sx = (pt.x - cameraX4) >> 14;
        int sy = (pt.y - cameraY2) >> 14;
        graphics1.setColor(color);
        graphics1.drawLine(sx - 5, sy, sx + 5, sy);
        graphics1.drawLine(sx, sy - 5, sx, sy + 5);
    }

    private static void drawSpriteBounds(Graphics g) {
        for (int idx = 0; idx < borderElements.length; idx++) {
            if (isOnScreen(borderElements[idx].sprite)) {
                Actor actor = borderElements[idx];
                int frames = getSpriteValue(actor.sprite);
                for (int i = 0; i < frames; i++) {
                    int[] r = getSpriteFrameRectFlag(actor.sprite, i, true);
                    g.drawRect(
                            ((actor.sprite.x - cameraX4) >> 14) + r[0],
                            ((actor.sprite.y - cameraY2) >> 14) + r[1],
                            r[2], r[3]);
                }
            }
        }
    }

    private static void drawWorld(Graphics g) {
        // Only tiles carrying one of these bits are outlined.
        int FLAGS = Actor.flagBits | 0x20 | 0x0800 | 0x2000;

        // static grid
        int sx0 = cameraX4 >> 14;
        int sy0 = cameraY2 >> 14;
        // The range runs 16 pixels past the screen so a partly visible tile at the right or bottom
        // edge is included.
        for (int gx = toMapX(sx0); gx < toMapX(sx0 + 240 + 16); gx++)
            for (int gy = toMapY(sy0); gy < toMapY(sy0 + 268 + 16); gy++) {
                if (gx >= tileFlags.length || gy >= tileFlags[0].length) continue;
                if ((tileFlags[gx][gy] & FLAGS) != 0) {
                    g.setColor(flagColor(tileFlags[gx][gy]));
                    g.drawRect((gx << 4) - sx0, (gy << 4) - sy0, 16, 16);
                }
            }

        // dynamic tiles
        for (int i = 0; i < bonusCount; i++) {
            Actor actor = bonusQueue[i];
            // The sprite is shifted only while its tile grid is read and is shifted back
            // afterwards. The two calls must stay paired.
            shiftPointBack(actor.sprite, actor.type, false, null);
            short[][] map = Actor.getTileGrid(actor);
            int ox = actor.sprite.x >> 14;
            int oy = actor.sprite.y >> 14;
            int w = map.length << 4;
            int h = map[0].length << 4;
            if (ox < 0) {
                w -= 0 - ox;
                ox = 0;
            }
            if (ox + w > 240) w -= ox + w - 240;
            if (oy < 0) {
                h -= 0 - oy;
                oy = 0;
            }
            if (oy + h > 268) h -= oy + h - 268;
            int ax = actor.sprite.x >> 14;
            int ay = actor.sprite.y >> 14;
            // The loops overshoot by one step, and the index check discards cells outside the
            // grid.
            for (int x = ox; x <= ox + w; x += 16)
                for (int y = oy; y <= oy + h; y += 16) {
                    int tx = (x - ax) / 16;
                    int ty = (y - ay) / 16;
                    if (tx >= 0 && tx < map.length && ty >= 0 && ty < map[0].length) {
                        g.setColor(flagColor(map[tx][ty]));
                        g.drawRect(ax + (tx << 4), ay + (ty << 4), 16, 16);
                    }
                }
            shiftPointForward(actor.sprite, actor.type, false, null);
        }


        g.setColor(0xFFFFFF);
        g.drawRect(
                ((player.sprite.x - cameraX4) >> 14) - Actor.hitOffsetX,
                ((player.sprite.y - cameraY2) >> 14) - Actor.hitOffsetY,
                Actor.hitWidth, Actor.hitHeight);
        drawPointMarker(g, player.sprite, 0x000000);

        g.setColor(0x551155);
        int[] db = Actor.getDrawRect(player);
        g.drawRect(db[0] - (cameraX4 >> 14), db[1] - (cameraY2 >> 14),
                db[2], db[3]);

        g.setColor(0xFF1155);
        // hitBox is in pixels. It is moved to fixed point to subtract the camera, then shifted
        // back.
        g.drawRect((Actor.hitBox[0] << 14) - cameraX4 >> 14, (Actor.hitBox[1] << 14) - cameraY2 >> 14,
                Actor.hitBox[2], Actor.hitBox[3]);
    }

    private static void drawRangeRings(Graphics g, boolean solidFlag) {
        int sx = cameraX4 >> 14;
        int sy = cameraY2 >> 14;
        int ax = player.sprite.x >> 14;
        int ay = player.sprite.y >> 14;
        // Ring radii accumulate from row 0 of countGrid: widths 10 and 20 give rings of radius 10
        // and 30.
        int rings = frameBytes[0] & 0xFF, rd = 0;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0x0080FF);
        int ty = f.getHeight() * 2 / 3, tbh = ty + 2;
        for (int r = 0, rr = 0; r < rings; r++) {
            rd += (countGrid[rr][r] & 0xFF);
            g.setColor(0x0080FF);
            g.drawArc(ax - rd - sx, ay - rd - sy, rd << 1, rd << 1, 0, 360);
            String tag = "R" + r + ":" + (columnRows[rr][r] & 0xFF) + "/" + (pathXs[rr][r] & 0xFF);
            int tbw = f.stringWidth(tag) + 2;
            // The label box sits just above the top of each ring.
            g.fillRect(ax - sx - (tbw >> 1), ay - rd - sy - ty - 1, tbw, tbh);
            g.setColor(0xFFFFFF);
            g.drawString(tag, ax - sx, ay - rd - sy, Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawPointMarker(g, player.sprite, 0xFFFFFF);

        String noPath = "VOID";
        for (int mi = 0; mi < enemyShotCount; mi++) {
            Actor m = enemyShots[mi];
            if (m.type == 5) {
                drawPointMarker(g, m.sprite, 0xFFFFFF);
                int mxx = m.sprite.x >> 14;
                int myy = m.sprite.y >> 14;
                g.setColor(0x124489);
                String lt = "L" + m.attrs[13] + ">";
                // Shows "VOID" when attrs[21] is -1, otherwise the R value.
                String sub = m.attrs[21] == -1 ? lt + noPath : (lt + "R" + m.attrs[21]);
                int mbw = f.stringWidth(sub) + 2;
                g.fillRect(mxx - sx - (mbw >> 1), myy - sy + 2, mbw, tbh);
                g.setColor(0xFFFFFF);
                g.drawString(sub, mxx - sx, myy - sy + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void drawDebugOverlay(Graphics g) {
        int sx = cameraX4 >> 14;
        int sy = cameraY2 >> 14;

        // While bit 65536 of frameCounter2 is set, the top bit of doorTimer flips on every call.
        if ((frameCounter2 & 65536) != 0)
            doorTimer = (doorTimer & 0x80000000) != 0 ? doorTimer & 0x7FFFFFFF : doorTimer | 0x80000000;
        if ((doorTimer & 0x80000000) != 0) {
            String dbg = "framerate: " + (1000 / (int) frameTime);
        }

        // Cycles through modes 0 to 4 while bit 64 is set. Mode 4 draws nothing.
        if ((frameCounter2 & 64) != 0 && ++doorCount > 4) doorCount = 0;

        {
            switch (doorCount & 255) {
                case 0:
                    drawWorld(g);
                    drawSpriteBounds(g);
                    Actor.drawAll(g);

                    return;
                case 1:
                    drawWorld(g);
                    Actor.drawActor(g, sx, sy, player, -1, 255, true);
                    g.setColor(0xFF0000);
                    // Outlines a screen-sized rectangle centred on the player, against the camera
                    // plus offset. The lines below cross at the screen centre (120, 134).
                    g.drawRect((player.sprite.x >> 14) - 120 - ((cameraX4 + offsetX) >> 14), (player.sprite.y >> 14) - 134 - ((cameraY2 + offsetY) >> 14), 240, 268);
                    g.setColor(255, 0, 0);
                    g.drawLine(120, 0, 120, 268);
                    g.drawLine(0, 134, 240, 134);
                    return;
                case 2:
                    drawWorld(g);
                    Actor.drawActor(g, sx, sy, player, 0, 255, false);
                    Actor.drawActor(g, sx, sy, player, 1, 128, true);

                    g.setColor(0xFFFFFF);
                    for (int ti = 0, tf = getSpriteValue(player.sprite); ti < tf; ti++) {
                        int[] r = getSpriteFrameRectFlag(player.sprite, ti, true);
                        g.drawRect(Sprite2.toPixelX(player.sprite.x) - sx + r[0], Sprite2.toPixelY(player.sprite.y) - sy + r[1], r[2], r[3]);
                    }

                    int sh = 0;
                    // In camera mode 2, offsets come from row 1 of frameOffsets.
                    if (cameraMode2 == 2)
                        sh = 1;

                    for (int ti = 0; ti < bonusTotal; ti++) {
                        if (drawQueue[ti] != null && drawQueue[ti].type == 5) {
                            g.setColor(0xFFFFFF);
                            g.drawRect(Sprite2.toPixelX(drawQueue[ti].sprite.x) - sx + frameOffsets[drawQueue[ti].attrs[3]][sh][0], Sprite2.toPixelY(drawQueue[ti].sprite.y) - sy + frameOffsets[drawQueue[ti].attrs[3]][sh][1], frameOffsets[drawQueue[ti].attrs[3]][sh][2], frameOffsets[drawQueue[ti].attrs[3]][sh][3]);
                            Actor.drawActorColor(g, sx, sy, drawQueue[ti], 0x00FF00);
                            drawPointMarker(g, drawQueue[ti].sprite, 0x000000);
                        }
                    }

                    break;
                case 3:
                    drawRangeRings(g, false);
                    break;
                default:
                    break;
            }
        }
    }


    private static void clearMask(int bitToClear) {
        bonusIndex &= ~bitToClear;
    }

    static void setFlags(int bitToSet) {
        elapsedTicks |= bitToSet;
        // Bits 4 to 7 and 9 (mask 0x02F0) are always cleared after setting, so they never stay set
        // in elapsedTicks. Bit 0x80 is recorded only in bonusIndex.
        elapsedTicks &= ~0x02F0;
        if ((bitToSet & 0x0080) != 0)
            bonusIndex |= bitToSet;
        if ((bitToSet & 1) != 0)
            tileMap[0][1] = -1;
    }


    static void clearFlags(int bitToClear) {
        // Clearing exactly 0x80 is deferred until tileMap[4][3] is 3. Before that it only raises
        // the entry to at least 2 and clears nothing. A mask with other bits besides 0x80 clears
        // normally.
        if (bitToClear == 0x80 && tileMap[4][3] != 3) {
            if (tileMap[4][3] < 2)
                tileMap[4][3] = 2;
            return;
        }
        elapsedTicks &= ~bitToClear;
        if ((bitToClear & 0x0080) != 0)
            clearMask(bitToClear);
    }

    static void setTableValue(int i, int j, int k) {
        tileMap[i][j] = k;
    }

    static void resetState(int i, int j, int k) {
        tileMap[4][2] = 0;
        tileMap[4][1] = 100;
        tileMap[4][3] = 0;
        tileMap[4][0] = 0;
    }

    static int getLevel() {
        // A negative level counts as 0.
        if (tileMap[0][0] < 0) return 0;
        return tileMap[0][0];
    }

    // Scales the pixels to the current level percentage; a non-negative alpha is masked into every pixel.
    static int[] resampleImage(int[] pixels, int srcW, int srcH) {
        boolean alphaFill = false;
        int level = getLevel();
        int alpha = tileMap[0][1];
        // level is a percentage of the source size, so 64x48 at level 50 gives 32x24. Level 0
        // gives an empty result and the loops never divide by dstW or dstH.
        int dstW = srcW * level / 100;
        int dstH = srcH * level / 100;
        if (alpha < 0)
            alphaFill = true;
        for (int x = 0; x < dstW; x++)
            for (int y = 0; y < dstH; y++) {
                // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                // proportional position.
                int sx = x * srcW / dstW;
                int sy = y * srcH / dstH;
                int srcIdx = sy * srcW + sx;
                if (srcIdx < pixels.length) {
                    if (alphaFill) {
                        bonusTable[y * dstW + x] = pixels[srcIdx];
                    } else {
                        // The mask keeps RGB and ANDs the alpha byte. With alpha 128 the mask is
                        // 0x80FFFFFF, so an opaque pixel ends up with alpha 0x80.
                        int pixel = (alpha << 24 | 0xFFFFFF) & pixels[srcIdx];
                        bonusTable[y * dstW + x] = pixel;
                    }
                } else if (alphaFill) {
                    bonusTable[y * dstW + x] = 0;
                } else {
                    int pixel = 0 | alpha << 24;
                    bonusTable[y * dstW + x] = pixel;
                }
            }
        // The shared bonusTable is returned and overwritten by the next call. It must hold at
        // least dstW*dstH entries.
        return bonusTable;
    }
}
