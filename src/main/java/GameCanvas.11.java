import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean paused2;
    static int mapWidth;
    static int mapHeight;
    private static boolean running;
    static int cameraMode2;
    static Sprite[] sprites;
    private static short[] colorTable;
    static short[][] collisionMap;

    static Actor[] enemies;

    static int[][] layerIndex;
    private static short[][][] mapLayers;
    static byte[] actorSlots;
    static int stageIndex;
    static Actor[] drawQueue;
    static int eventCount;
    private static int pendingSounds;
    static Actor[] enemyShots;
    static int enemyShotCount;
    static Actor[] obstacleSprites;
    static int bonusCount;
    static Actor[] bonusQueue;
    private static int blockCount;
    private static Actor[] actorList;
    private static int itemCount;
    private static Actor[] backdrops;
    private static int bonusTimer2;

    static int cameraX4;
    static int cameraY2;
    private static short[][] spriteDefs;

    static int[][] instrumentTable;
    private static Actor[] actorRefs;
    private static int[][] colorTable3;
    private static short[] animStarts;
    static short[][][] animFrames2;
    private static int layerCount;
    private static byte[] layerFonts;
    private static MIDlet midlet;

    /**
     * For every actor tied to sprite slot `slot`, marks the map cells its frames occupy in the
     * per-layer masks. An actor matches when slot equals 30 plus its own attrs[1], or for types 30
     * and 21 the owner enemy's attrs[1]. Types 10–13, 15, 17 and 20 share the last branch.
     */
    private static void addAttackerBlockers(boolean[][] cellMasks, Actor[] actors, int slot) {
        Actor actor = null;
        Sprite sprite = null;
        int layer = -1;
        for (int index = 0; index < actors.length; ++index) {
            actor = actors[index];
            layer = getSlotValue(actor);
            if (actor.type != 10 && actor.type != 11 && actor.type != 12 && actor.type != 13 && actor.type != 15 && actor.type != 20 && actor.type != 17) {
                if (actor.type == 30) {
                    int ownerIndex = actor.attrs[4];
                    if (slot == 30 + enemies[ownerIndex].attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[6], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[7], -1);
                    }
                } else if (actor.type == 16) {
                    // Type 16 takes its layer and frame from its spriteDefs row, not from
                    // getSlotValue, so it may mark a different layer than the other types.
                    short defLayer = spriteDefs[actor.attrs[2]][13];
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[defLayer], sprite, spriteDefs[actor.attrs[2]][3], -1);
                        markLayerCells(cellMasks[defLayer], sprite, spriteDefs[actor.attrs[2]][3] + 1, -1);
                    }
                } else if (actor.type == 34) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[2], -1);
                    }
                } else if (actor.type == 21) {
                    int ownerIndex = actor.attrs[0];
                    if (slot == 30 + enemies[ownerIndex].attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[10], -1);
                    }
                } else if (actor.type == 61) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[5], layer);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[10], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[11], -1);
                    }
                } else if (actor.type == 62) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[9], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[10], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[11], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[12], -1);
                    }
                } else if (actor.type == 63) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[8], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[9], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[10], -1);
                        markLayerCells(cellMasks[layer], sprite, actor.attrs[11], -1);
                    }
                }
            } else if (slot == 30 + actor.attrs[1] && actor.attrs[0] != 26) {
                sprite = sprites[actorSlots[slot]];
                if (actor.attrs[4] >= 0) {
                    markUsedTiles(cellMasks[layer], sprite, actor.attrs[4], -1);
                } else {
                    markLayerCells(cellMasks[layer], sprite, actor.attrs[5], -1);
                }
            }
        }
    }

    private static int getMapWidth() {
        // Returns 0 until a first layer exists. mapLayers is indexed [layer][column][row], so
        // length here counts columns.
        if (mapLayers == null || mapLayers[0] == null) {
            return 0;
        }
        return toScreenX(mapLayers[0].length);
    }

    private static int getMapHeight() {
        if (mapLayers == null || mapLayers[0] == null) {
            return 0;
        }
        return toScreenY(mapLayers[0][0].length);
    }

    /**
     * Counters are always zeroed. Only with clearSlots are the stored references nulled, so that
     * released actors are no longer held by the queues.
     */
    private static void resetQueues(boolean clearSlots) {
        stageIndex = 0;
        eventCount = 0;
        pendingSounds = 0;
        enemyShotCount = 0;
        bonusCount = 0;
        itemCount = 0;
        blockCount = 0;
        bonusTimer2 = 0;
        if (clearSlots) {
            for (int i = 0; i < drawQueue.length; ++i) {
                drawQueue[i] = null;
            }

            for (int i = 0; i < enemyShots.length; ++i) {
                enemyShots[i] = null;
            }

            for (int i = 0; i < obstacleSprites.length; ++i) {
                obstacleSprites[i] = null;
            }

            for (int i = 0; i < bonusQueue.length; ++i) {
                bonusQueue[i] = null;
            }

            for (int i = 0; i < actorList.length; ++i) {
                actorList[i] = null;
            }

            for (int i = 0; i < backdrops.length; ++i) {
                backdrops[i] = null;
            }
        }
    }

    /**
     * The capacity checks assume at least 110 drawQueue slots, 40 enemyShots, 15 obstacleSprites
     * and 20 each in bonusQueue and actorList. Once a queue is full, further actors are dropped
     * silently.
     */
    static void enqueue(Actor actor) {
        if (stageIndex <= 109) {
            if (actor.type == 5) {
                // Type 5 picks its own sort mode from attrs[40]. All other types use cameraMode2.
                actor.sortKey = computeSortKey(actor, actor.attrs[40]);
            } else {
                actor.sortKey = computeSortKey(actor, cameraMode2);
            }

            // Type 21 is never drawn from drawQueue, but it can still enter enemyShots below.
            if (actor.type != 21) {
                drawQueue[stageIndex++] = actor;
            }

            if (actor.type == 20) {
                ++bonusTimer2;
            }

            // This branch returns, so types 5, 62 and 87 never reach the blocker list.
            // pendingSounds still counts a type 5 even when enemyShots is full.
            if (actor.type == 5 || actor.type == 21 && Actor.usesShotQueue(actor) || actor.type == 62 || actor.type == 87) {
                if (eventCount <= 39) {
                    enemyShots[eventCount++] = actor;
                }

                if (actor.type == 5) {
                    ++pendingSounds;
                }
                return;
            }

            if (actor.type == 0) {
                if (enemyShotCount <= 14) {
                    obstacleSprites[enemyShotCount++] = actor;
                }
                return;
            }

            if (actor.type == 50) {
                if (bonusCount <= 19) {
                    if (actor.attrs[21] != 0) {
                        bonusQueue[bonusCount++] = actor;
                    } else {
                        // stageIndex already points past this actor, so this nulls the next, empty
                        // slot and steps back. The actor stays in the array but falls outside the
                        // count, and the next enqueue overwrites it. When bonusQueue is full, the
                        // actor remains queued for drawing.
                        drawQueue[stageIndex--] = null;
                    }
                }
                return;
            }

            if ((actor.type == 15 || actor.type == 1) && actor.attrs[8] == 1
                    || actor.type == 61 && actor.attrs[13] == 1
                    || actor.type == 13 && Actor.isBlocking(actor)) {
                if (blockCount <= 19) {
                    actorList[blockCount++] = actor;
                }
            }
        }
    }

    // Draw order key: in mode 0 by row, then column; otherwise by depth, then column.
    static int computeSortKey(Actor actor, int mode) {
        int key = 0;
        if (mode == 0) {
            // Raised or flagged types (attrs[7] or attrs[15] equal to 1) get the offset key, which
            // places them after every ordinary row.
            if ((actor.type != 10 && actor.type != 11 && actor.type != 13 && actor.type != 17 || actor.attrs[7] != 1) && (actor.type != 15 || actor.attrs[15] != 1)) {
                if (actor.type == 300) {
                    key = (actor.pos.y >> 14) + 268 << 8;
                    key += 240 + (actor.pos.x >> 14);
                } else if (actor.type == 16 && actor.attrs[3] >= 0) {
                    Actor owner = enemies[actor.attrs[3]];
                    key = owner.pos.y >> 14 << 8;
                    key += (owner.pos.x >> 14) + 1;
                } else if (actor.type == 302 && actor.attrs[3] == 1 || actor.type == 63) {
                    key = actor.pos.y >> 14 << 1;
                    key += (actor.pos.x >> 14) + actor.attrs[9];
                } else if (actor.type == 0) {
                    key = Actor.sortKeyForType0(actor);
                } else if (actor.type == 21 && actor.attrs[9] <= 0 && actor.attrs[19] == 1) {
                    Actor owner = enemies[actor.attrs[0]];
                    // This overwrites the owner's sortKey as a side effect. The owner's key
                    // becomes its x pixel only.
                    owner.sortKey = owner.pos.x >> 14;
                    key = owner.pos.x >> 14;
                } else if (actor.type == 303) {
                    int refIndex = actor.attrs[0];
                    key = (actor.pos.y >> 14 << 8) + (actor.pos.x >> 14);
                    if (actorRefs[refIndex] != null && actorRefs[refIndex].type == 5) {
                        int refMode = actorRefs[refIndex].attrs[3];
                        if (refMode == 8) {
                            key = (actor.pos.y >> 14) + 268 << 8;
                            key += 240 + (actor.pos.x >> 14);
                        }
                    } else if (actorRefs[refIndex] != null && actorRefs[refIndex].type == 86 && instrumentTable[refIndex][5] == 12) {
                        key = (actor.pos.y >> 14) + 268 << 8;
                        key += 240 + (actor.pos.x >> 14);
                    } else if (actorRefs[refIndex] != null && (actorRefs[refIndex].type == 86 || actorRefs[refIndex].type == 88)) {
                        key = actorRefs[refIndex].pos.y >> 14 << 8;
                        key += actorRefs[refIndex].pos.x >> 14;
                    }
                } else if (actor.type == 69) {
                    key = Actor.sortKeyForType69(actor);
                } else if (actor.type == 306) {
                    key = Actor.sortKeyForType306(actor);
                } else if (actor.type >= 80 && actor.type <= 87) {
                    key = Actor.sortKeyForTypes80To87(actor);
                } else {
                    key = actor.pos.y >> 14 << 8;
                    key += actor.pos.x >> 14;
                    if (actor.tileId == 143) {
                        ++key;
                    }
                }
            } else {
                key = (actor.pos.y >> 14) + 268 << 8;
                key += 240 + (actor.pos.x >> 14);
            }
        } else {
            int depth = 0;
            if (actor.type != 10 && actor.type != 11 && actor.type != 12 && actor.type != 13 && actor.type != 17) {
                if (actor.type == 15) {
                    if (actor.attrs[15] == 1) {
                        depth = 11;
                    } else {
                        depth = actor.attrs[12];
                    }
                } else if (actor.type == 20) {
                    depth = actor.attrs[8];
                } else if (actor.type == 50) {
                    depth = actor.attrs[10];
                } else if (actor.type != 62 && actor.type != 63) {
                    if (actor.type == 300) {
                        depth = 8;
                    } else if (actor.type == 16 && actor.attrs[3] >= 0) {
                        Actor owner = enemies[actor.attrs[3]];
                        if (owner.attrs[7] == 1) {
                            depth = 11;
                        } else {
                            depth = owner.attrs[8];
                        }
                    } else if (actor.type == 0) {
                        depth = 5;
                    } else if (actor.type == 300) {
                        depth = 9;
                    } else if (actor.type == 301) {
                        depth = 6;
                    } else if (actor.type == 303) {
                        depth = 8;
                    } else if (actor.type == 5) {
                        depth = actor.attrs[9];
                    } else if (actor.type == 305) {
                        depth = actor.attrs[8];
                    } else if (actor.type == 1 || actor.type == 3) {
                        depth = actor.attrs[15];
                    } else if (actor.type >= 80 && actor.type <= 87) {
                        depth = actor.attrs[5];
                    } else if (actor.type == 306) {
                        depth = 8;
                    } else if (actor.type == 69) {
                        depth = actor.attrs[1];
                    } else if (actor.type == 302) {
                        depth = actor.attrs[9];
                    } else {
                        depth = 1;
                    }
                } else {
                    depth = actor.attrs[4];
                }
            } else if (actor.attrs[7] == 1) {
                depth = 11;
            } else {
                depth = actor.attrs[8];
            }

            // Depth dominates, and x orders within one depth. Depth 8 at x = 100 px gives (8 <<
            // 14) + 100 = 131172.
            key = depth << 14;
            key += actor.pos.x >> 14;
        }

        return key;
    }

    /**
     * Sorts drawQueue[low..high], both ends inclusive, ascending by sortKey around the middle
     * element. Every entry in the range must be non-null.
     */
    private static void quickSortRange(int low, int high) {
        int left = low;
        int right = high;
        Actor swap = null;
        int pivot = drawQueue[left + right >> 1].sortKey;
        while (true) {
            if (left >= high || drawQueue[left].sortKey >= pivot) {
                while (right > low && drawQueue[right].sortKey > pivot) {
                    --right;
                }

                if (left <= right) {
                    swap = drawQueue[left];
                    drawQueue[left] = drawQueue[right];
                    drawQueue[right] = swap;
                    ++left;
                    --right;
                }

                if (left >= right) {
                    if (low < right) {
                        quickSortRange(low, right);
                    }

                    if (high > left) {
                        quickSortRange(left, high);
                    }

                    return;
                }
            } else {
                ++left;
            }
        }
    }

    /**
     * Enqueues the first count actors that are both candidates and visible. count must not exceed
     * actors.length, and those entries must be non-null. A null array does nothing.
     */
    private static void pruneObjects(Actor[] actors, int count) {
        int visible = 0;
        int candidate = 0;
        if (actors != null) {
            for (int i = 0; i < count; ++i) {
                visible = 1;
                candidate = 0;
                // Listed types are candidates wherever they are. Anything else must have a
                // position on screen.
                if ((actors[i].type == 16 || actors[i].type == 18 || actors[i].type == 300
                        || actors[i].type == 86 || actors[i].type == 88
                        || actors[i].type == 301 || actors[i].type == 303
                        || actors[i].type == 21 || actors[i].type == 12
                        || actors[i].type == 5 && Actor.ignoresScreenBounds(actors[i])
                        || actors[i].pos != null && isOnScreen(actors[i].pos))) {
                    candidate = 1;
                }

                // Each clause hides its type when that type's own draw test fails. Type 16 is
                // drawn only with attrs[4] == 1.
                if (actors[i].type == 5 && !Actor.shouldDrawType5(actors[i])
                        || actors[i].type == 16 && actors[i].attrs[4] != 1
                        || actors[i].type == 18 && !Actor.shouldDrawType18(actors[i])
                        || actors[i].type == 300 && !Actor.shouldDrawType300(actors[i])
                        || actors[i].type == 301 && !Actor.shouldDrawType301(actors[i])
                        || actors[i].type == 303 && !(actors[i].attrs[0] > -1
                        ? inViewport(
                        (actors[i].pos.x >> 14) - 30,
                        (actors[i].pos.y >> 14) - 33, 60, 66)
                        : false)
                        || actors[i].type == 21 && !Actor.shouldDrawType21(actors[i])
                        || actors[i].type == 69 && !Actor.shouldDrawType69(actors[i])
                        || actors[i].type == 305
                        && !Actor.shouldDrawType305(actors[i])) {
                    visible = 0;
                }

                if (visible != 0 && candidate != 0) {
                    enqueue(actors[i]);
                }
            }
        }
    }

    /**
     * All coordinates are in pixels, with 16-pixel cells. footY = 40 gives footRow 2 and
     * footOffset 8. The first pass walks right from startCol and the second walks left from it, so
     * startCol is visited twice. Rows go bottom up in both passes.
     */
    static void drawMapRegion(Graphics graphics, int left, int top, int right, int bottom, int footY, int startX,
                              boolean overlay, int drawMode) {
        int flagMask;
        int edgeMask;
        int columnOpen;
        int edge;
        boolean solid;
        int firstCol = left / 16;
        int firstRow = top / 16;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        int footRow = footY / 16;
        int startCol = startX / 16;
        int footOffset = footY % 16;
        flagMask = 4;
        edgeMask = 0;
        // In overlay mode a cell also counts when it has edgeMask and its neighbour away from
        // startCol lacks it. With drawMode other than 0, both masks are 6, so edges never apply.
        if (overlay) {
            flagMask = 6;
            edgeMask = 6;
            if (drawMode == 0) {
                edgeMask = 70;
            }
        }

        for (int col = startCol; col <= lastCol; ++col) {
            columnOpen = 1;
            for (int row = lastRow; row >= firstRow; --row) {
                if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length) {
                    if (flagMask != edgeMask) {
                        solid = testFlag(col, row, flagMask);
                        edge = testFlag(col, row, edgeMask) && !testFlag(col - 1, row, edgeMask) ? 1 : 0;
                    } else {
                        solid = testFlag(col, row, flagMask);
                        edge = 0;
                    }

                    // columnOpen drops to 0 at the first empty cell above the foot row. It uses <
                    // when footY lies on a cell boundary and <= when it lies inside a cell.
                    if ((footOffset == 0 && row < footRow || footOffset != 0 && row <= footRow) && !solid && edge == 0) {
                        columnOpen = 0;
                    }

                    if (solid || edge != 0) {
                        // Cells level with or below the foot are always drawn. Cells wholly above
                        // it are drawn only while no empty cell has been found beneath them in
                        // this column.
                        if (footY >= row * 16 && footY <= (row + 1) * 16 || footY <= row * 16 || footY >= (row + 1) * 16 && columnOpen == 1) {
                            if (overlay && drawMode == 0) {
                                // After the first drawn cell in overlay mode 0, flagMask equals
                                // edgeMask (70). From then on, edge detection stops and solid
                                // tests the wider mask.
                                flagMask |= 64;
                            }

                            drawPanelBox(graphics, left, top, right, bottom, col, row, drawMode);
                        }
                    }
                }
            }
        }

        // Only flagMask is reset for the second pass. edgeMask keeps its value.
        flagMask = 4;
        if (overlay) {
            flagMask = 6;
        }

        for (int col = startCol; col >= firstCol; --col) {
            columnOpen = 1;
            for (int row = lastRow; row >= firstRow; --row) {
                if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length) {
                    if (flagMask != edgeMask) {
                        solid = testFlag(col, row, flagMask);
                        edge = testFlag(col, row, edgeMask) && !testFlag(col + 1, row, edgeMask) ? 1 : 0;
                    } else {
                        solid = testFlag(col, row, flagMask);
                        edge = 0;
                    }

                    if ((footOffset == 0 && row < footRow || footOffset != 0 && row <= footRow) && !solid && edge == 0) {
                        columnOpen = 0;
                    }

                    if (solid || edge != 0) {
                        if (footY >= row * 16 && footY <= (row + 1) * 16 || footY <= row * 16 || footY >= (row + 1) * 16 && columnOpen == 1) {
                            if (overlay && drawMode == 0) {
                                flagMask |= 64;
                            }

                            drawPanelBox(graphics, left, top, right, bottom, col, row, drawMode);
                        }
                    }
                }
            }
        }

    }

    // Draws every tile layer at map cell (x, y), clipped to the given region.
    private static void drawPanelBox(Graphics graphics, int left, int top, int right, int bottom, int x, int y, int drawMode) {
        int useFrameTable = 0;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (drawMode == 2) {
            useFrameTable = 1;
        }

        // The region is in map pixels and is shifted by the camera into screen space. The clip is
        // intersected with the region, so the drawing can never go past the old clip.
        graphics.clipRect(-(cameraX4 >> 14) + left, -(cameraY2 >> 14) + top, right - left, bottom - top);
        int layer;
        for (layer = 0; layer < layerCount; ++layer) {
            // Negative entries mark empty cells on that layer.
            if (mapLayers[layer][x][y] >= 0) {
                int spriteIndex = layerFonts[layer] & 255;
                // Only drawMode 2 reads a frame from levelTable, stored one higher than the frame
                // used. Other modes use frame 0.
                int frame = useFrameTable != 0 ? (sprites[spriteIndex].levelTable[mapLayers[layer][x][y] & '\uffff'] & 255) - 1 : 0;
                // x << 4 converts the cell to pixels. Cell 3 with the camera at 20 px draws at 48
                // - 20 = 28.
                sprites[spriteIndex].draw(graphics, mapLayers[layer][x][y] & '\uffff', frame, -(cameraX4 >> 14) + (x << 4),
                    -(cameraY2 >> 14) + (y << 4), 0);
            }
        }

        // Restoring the saved clip undoes the narrowing for later drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
