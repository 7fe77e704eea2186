import javax.microedition.lcdui.Canvas;

// creditRows flags per track:
//   0x01 = move the object between keyframes
//   0x02 = restart the track when it ends
//   0x04 = updateTiles skips the track unless 0x08 is set too

public final class GameCanvas extends Canvas implements Runnable {

    static long frameTime;
    private static boolean paused2;

    static int gameState;
    static int subMode;
    private static boolean clipEnabled;
    static Sprite[] sprites;
    private static int lastReset;
    private static int lastSync;

    private static Sprite[] activeWidgets;

    private static int animFrame;
    private static int hintIndex;

    private static short[][] elementSpriteIndexes;

    private static int activeContext;
    private static int currentScreen;
    static Actor[] enemies;
    static Actor[] itemSprites;
    private static Actor[] pickupSprites;
    static Actor[] bullets2;
    static Actor[] cornerElements;
    static Actor player;
    private static Actor[] barriers;

    private static short[][][] mapLayers;

    private static int[][][] collisionLayers;

    static int offsetX;

    static int scriptPos;
    private static int actionIndex;
    private static int actionRemaining;
    private static boolean autoMode;

    private static byte[] cacheBytes;

    private static int logoLength;

    private static short[] armorTable;
    private static byte[] auxBuffer;
    private static Sprite[] logoSprites;

    private static int logoIndex;
    private static Actor[] liveObjects;

    private static int logoTimer;
    /**
     * Per track, the offset in cacheBytes of the track's first byte. Together with creditTable it
     * bounds the track's data.
     */
    private static short[] clipRects;
    /**
     * Per track, true once activateTile has started it. updateTiles advances only these.
     */
    private static boolean[] creditFlags;

    /**
     * Per track, its length in bytes. advanceCredit compares the read position with start plus
     * length to find the last step.
     */
    private static short[] creditTable;

    /**
     * Per track, the time already consumed, in the same units as keyTime in advanceCredit.
     */
    private static int[] creditColumns;
    private static byte[] creditBytes;
    private static int[] creditRows;

    /**
     * Per track, its object's index in liveObjects, or -1 when the id was not queued.
     * advanceCredit does nothing for -1.
     */
    private static int[] creditWidths;
    /**
     * Per track, the offset of the next step to run. -1 means the track has finished or was never
     * started.
     */
    private static int[] creditHeights;
    /**
     * Per-tick x and y velocity toward the next keyframe, in the 14-bit fixed point used for
     * positions.
     */
    private static int[] creditOffsets;
    private static int[] creditIndex;
    private static int[][][] cameraStates;
    private static int currentPage;
    private static int currentIndex;
    private static int focusIndex;
    private static int labelX;
    private static int labelY;
    private static boolean helpVisible;
    private static boolean labelFocused;
    private static int[][] currentScreen2;

    private static byte lastByte;

    /**
     * Null arrays are allowed and queue nothing.
     */
    private static void queueAll(Actor[] actors) {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                queueObject(actors[i]);
            }
        }
    }

    /**
     * Order sets each object's index in liveObjects, and activateTile takes the first object whose
     * id matches. Enemies, items and bullets are queued only when their params flag is 1, and the
     * player always goes last.
     */
    private static void collectVisible() {
        queueAll(pickupSprites);
        queueAll(cornerElements);

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].params[6] == 1) queueObject(enemies[i]);
        }
        for (int i = 0; i < itemSprites.length; i++) {
            if (itemSprites[i].params[13] == 1) queueObject(itemSprites[i]);
        }
        for (int i = 0; i < bullets2.length; i++) {
            if (bullets2[i].params[10] == 1) queueObject(bullets2[i]);
        }
        queueObject(player);
    }

    /**
     * Null actors are ignored. Once liveObjects is full, further actors are dropped without
     * notice.
     */
    private static void queueObject(Actor actor) {
        if (actor != null && logoIndex < liveObjects.length) {
            liveObjects[logoIndex++] = actor;
        }
    }

    /**
     * Nulls the used entries so dropped actors are not still referenced.
     */
    private static void clearQueue() {
        for (int i = 0; i < logoIndex; i++) {
            liveObjects[i] = null;
        }
        logoIndex = 0;
    }

    /**
     * Layout: a group count byte, then per group a short id and a track count byte. Then per track
     * come a type byte and a flags byte, a short object id only for types 2 and 3, and a short
     * step count. Each step has a short key time, an op count byte and that many ops.
     */
    private static void loadMap(byte[] data) {
        if (data == null) return;

        cacheBytes = data;
        // offsets are kept as shorts, like the clipRects table
        short idx = 0;

        // Each group header takes 3 bytes: a 2-byte id and a 1-byte track count.
        armorTable = new short[logoLength = cacheBytes[idx++]];
        auxBuffer = new byte[logoLength];

        logoTimer = 0;
        for (int i = 0; i < logoLength; i++) {
            armorTable[i] = (short) readShort(cacheBytes, idx);
            idx += 2;
            auxBuffer[i] = cacheBytes[idx++];
            logoTimer += auxBuffer[i];
        }

        clipRects = new short[logoTimer];
        creditFlags = new boolean[logoTimer];
        creditTable = new short[logoTimer];
        creditColumns = new int[logoTimer];
        creditBytes = new byte[logoTimer];
        creditRows = new int[logoTimer];
        creditWidths = new int[logoTimer];
        creditHeights = new int[logoTimer];
        creditOffsets = new int[logoTimer];
        creditIndex = new int[logoTimer];
        for (int i = 0; i < logoTimer; i++) {
            // Every payload size below must match the switch in advanceCredit, or reading runs out
            // of step. An opcode not listed here is taken to have no payload.
            clipRects[i] = (short) idx;

            creditBytes[i] = cacheBytes[idx++];
            creditRows[i] = cacheBytes[idx++];
            if (creditBytes[i] == 2 || creditBytes[i] == 3) {
                idx += 2;
            }

            int steps = readShort(cacheBytes, idx);
            idx += 2;
            for (int step = 0; step < steps; step++) {
                idx += 2;
                int opCount = cacheBytes[idx++];
                for (int op = 0; op < opCount; op++) {
                    byte opcode = cacheBytes[idx++];
                    switch (opcode) {
                        case 0x0B:
                            idx += 4;
                            break;
                        case 0x0C:
                            idx += 4;
                            break;
                        case 0x0D:
                            idx += 5;
                            break;
                        case 0x15:
                            idx += 4;
                            break;
                        case 0x16:
                            idx += 2;
                            break;
                        case 0x17:
                            idx += 4;
                            break;
                        case 0x18:
                            idx += 4;
                            break;
                        case 0x1F:
                            idx += 4;
                            break;
                        case 0x20:
                            idx += 2;
                            break;
                        case 0x22:
                            idx += 4;
                            break;
                        case 0x23:
                            idx += 6;
                            break;
                        case 0x24:
                            idx += 8;
                            break;
                        case 0x25: {
                            // The id is rewritten in place in the caller's array, so loading the
                            // same array twice would map it twice.
                            short t1 = readShort(data, idx);
                            writeShort(data, idx, (short) lookupMapped(collisionLayers[1], t1));
                            idx += 2;
                            break;
                        }
                        case 0x26:
                            idx += 4;
                            break;
                        case 0x27:
                            idx += 6;
                            break;
                        case 0x29:
                            idx += 4;
                            break;
                        case 0x2A:
                            idx += 1;
                            break;
                        case 0x2B:
                            idx += 4;
                            break;
                        case 0x2C:
                            idx += 4;
                            break;
                    }
                }
            }

            // The track's byte length, e.g. start 40 and end 75 give 35.
            creditTable[i] = (short) (idx - clipRects[i]);
        }
    }

    private static void activateTile(int tileIndex, boolean showOnly) {
        // Out-of-range indexes, including -1 from findTileIndex, are ignored.
        if (tileIndex >= logoTimer || tileIndex <= -1) return;

        resetCreditSlot(tileIndex);
        creditFlags[tileIndex] = true;

        // Skips the type and flags bytes.
        int idx = clipRects[tileIndex] + 2;
        switch (creditBytes[tileIndex]) {
            case 0:
                break;
            case 2: {
                int oid = readShort(cacheBytes, idx);
                idx += 2;
                // find the queued object with this id
                int found = -1;
                for (int i = 0; i < logoIndex; i++) {
                    if (liveObjects[i] != null && liveObjects[i].id == oid) {
                        found = i;
                        break;
                    }
                }
                if (found == -1) {
                    new StringBuffer()
                            .append("WARNING: ObjLayerId ")
                            .append(oid)
                            .append(" isn't in m_objLayerList")
                            .toString();
                }
                // -1 leaves the track inert, because advanceCredit returns early for it.
                creditWidths[tileIndex] = found;
                if (creditWidths[tileIndex] <= -1) {
                    break;
                }

                Actor actor = liveObjects[creditWidths[tileIndex]];
                if (actor.type == 1 || actor.type == 3) actor.params[16] = tileIndex;
                break;
            }
            case 3: {
                int oid = readShort(cacheBytes, idx);
                idx += 2;
                // Record the slot before queueing, since queueObject advances logoIndex.
                creditWidths[tileIndex] = logoIndex;
                queueObject(new Actor(new Sprite2(logoSprites[oid], 0, 0, null), -1, -1, null));
                break;
            }
            default:
                break;
        }

        // Skips the step count, so creditHeights points at the first step's key time.
        idx += 2;
        creditHeights[tileIndex] = idx;

        // The second argument sets or clears the restart bit 0x02.
        if (showOnly) creditRows[tileIndex] |= 2;
        else creditRows[tileIndex] &= ~2;
    }

    private static void resetCreditSlot(int tileIndex) {
        if (tileIndex < logoTimer && tileIndex > -1) {
            creditFlags[tileIndex] = false;
            creditOffsets[tileIndex] = 0;
            creditIndex[tileIndex] = 0;
            creditHeights[tileIndex] = 0xFFFFFFFF; // -1
            creditColumns[tileIndex] = 0;
        }
    }

    private static void resetAllTiles() {
        for (int i = 0; i < logoTimer; i++) {
            resetCreditSlot(i);
        }
    }

    private static void advanceCredit(int tileIndex) {
        int tick = (int) frameTime;
        if (tileIndex >= logoTimer || tileIndex <= -1) return;

        // This runs before the finished check below, so it happens every frame while the track is
        // flagged active.
        if (subMode != 0
                && creditBytes[tileIndex] == 2
                && liveObjects[creditWidths[tileIndex]].type == 5) {
            liveObjects[creditWidths[tileIndex]].sprite.refresh();
        }

        if (creditHeights[tileIndex] <= -1 || creditWidths[tileIndex] <= -1) return;

        // The time this track should reach by the end of this frame.
        int remaining = creditColumns[tileIndex] + tick;
        do {
            int idx = creditHeights[tileIndex];
            // Stored key times are scaled by 100, so a stored 5 is reached at 500.
            int keyTime = readShort(cacheBytes, idx) * 100;
            idx += 2;

            if (remaining >= keyTime) {
                creditColumns[tileIndex] = keyTime;
                int opCount = cacheBytes[idx++] & 0xFF;
                for (int op = 0; op < opCount; op++) {
                    int action = cacheBytes[idx++] & 0xFF;
                    switch (action) {
                        case 0x0B:
                            idx += 4;
                            break;
                        case 0x0C:
                            idx += 4;
                            break;
                        case 0x0D:
                            idx += 5;
                            break;
                        case 0x15: {
                            // Positions are 14-bit fixed point, so a stored 3 becomes 49152.
                            int t1 = readShort(cacheBytes, idx) << 14;
                            idx += 2;
                            int t2 = readShort(cacheBytes, idx) << 14;
                            idx += 2;
                            setObjectPos(liveObjects[creditWidths[tileIndex]], t1, t2);
                            break;
                        }
                        case 0x16: {
                            int t = readShort(cacheBytes, idx);
                            idx += 2;
                            if (liveObjects[creditWidths[tileIndex]].type == 0) {
                                Actor.setAnimation(liveObjects[creditWidths[tileIndex]], t, -1);
                                Actor.queuedAnimation = -1;
                                // In a secondary sprite set, the animation index counts on from
                                // the end of the primary set's animations.
                                if (liveObjects[creditWidths[tileIndex]].sprite.spriteSet != Actor.spriteSets[0])
                                    Actor.setSecondaryAnimation(t - Actor.spriteSets[0].animations.length);
                            } else {
                                liveObjects[creditWidths[tileIndex]].sprite.setAnimation(t);
                            }
                            break;
                        }
                        case 0x17: {
                            idx += 4;
                            creditRows[tileIndex] |= 2;
                            break;
                        }
                        case 0x18:
                            idx += 4;
                            break;
                        case 0x1F:
                            idx += 4;
                            break;
                        case 0x20:
                            idx += 2;
                            break;
                        case 0x22:
                            idx += 4;
                            break;
                        case 0x23:
                            idx += 6;
                            break;
                        case 0x24:
                            idx += 8;
                            break;
                        case 0x25: {
                            int t = readShort(cacheBytes, idx);
                            idx += 2;
                            // In these modes the nested action must not move the running script's
                            // cursor, so the cursor is saved and restored around it.
                            if (autoMode || gameState == 2 || subMode == 1) {
                                int savedActionIndex = actionIndex;
                                int savedScriptPos = scriptPos;
                                int savedRemaining = actionRemaining;
                                runAction((short) t, false);
                                actionIndex = savedActionIndex;
                                scriptPos = savedScriptPos;
                                actionRemaining = savedRemaining;
                                // Reached only with subMode 1.
                                if (!autoMode && gameState != 2) {
                                    setState(7, 1);
                                }
                            } else {
                                runAction((short) t, false);
                            }
                            break;
                        }
                        case 0x26:
                            idx += 4;
                            break;
                        case 0x27:
                            idx += 6;
                            break;
                        case 0x29: {
                            int t1 = readShort(cacheBytes, idx);
                            idx += 2;
                            int t2 = readShort(cacheBytes, idx);
                            idx += 2;
                            Sprite2 s = liveObjects[creditWidths[tileIndex]].sprite;
                            if (s != null) {
                                s.x = t1 << 14;
                                s.y = t2 << 14;
                            }
                            break;
                        }
                        case 0x2A: {
                            int t = cacheBytes[idx++] & 0xFF;
                            if (liveObjects[creditWidths[tileIndex]].type == 0)
                                Actor.setAnimation(liveObjects[creditWidths[tileIndex]], t, -1);
                            else liveObjects[creditWidths[tileIndex]].sprite.setAnimation(t);
                            break;
                        }
                        case 0x2B:
                            idx += 4;
                            break;
                        case 0x2C:
                            idx += 4;
                            break;
                        case 0x32: {
                            creditRows[tileIndex] |= 2;
                            break;
                        }
                    }
                }

                // Another step follows. Only when its first op is a move (21 for type 2, 41 for
                // type 3) is a per-tick velocity set up. Otherwise the old velocity stays.
                if (idx < clipRects[tileIndex] + creditTable[tileIndex]) {
                    creditHeights[tileIndex] = idx;
                    int dt = creditColumns[tileIndex];
                    keyTime = readShort(cacheBytes, idx) * 100;
                    // Skips the key time and the op count byte to reach the first opcode.
                    idx += 3;
                    int type2 = cacheBytes[idx++] & 0xFF;
                    switch (creditBytes[tileIndex]) {
                        case 0:
                            break;
                        case 2:
                            if (type2 == 21) {
                                int t1 = readShort(cacheBytes, idx) << 14;
                                idx += 2;
                                int t2 = readShort(cacheBytes, idx) << 14;
                                Sprite2 s = liveObjects[creditWidths[tileIndex]].sprite;
                                // The +1 keeps the divisor above zero when the next key time
                                // equals the current one. Example: target x 10<<14 = 163840,
                                // current x 0, key 500 and elapsed 400 give 163840 / 101 = 1622
                                // per tick.
                                creditOffsets[tileIndex] = (t1 - s.x) / (keyTime - dt + 1);
                                creditIndex[tileIndex] = (t2 - s.y) / (keyTime - dt + 1);
                            }
                            break;
                        case 3:
                            if (type2 == 41) {
                                int t1 = readShort(cacheBytes, idx) << 14;
                                idx += 2;
                                int t2 = readShort(cacheBytes, idx) << 14;
                                Sprite2 s = liveObjects[creditWidths[tileIndex]].sprite;
                                creditOffsets[tileIndex] = (t1 - s.x) / (keyTime - dt + 1);
                                creditIndex[tileIndex] = (t2 - s.y) / (keyTime - dt + 1);
                            }
                            break;
                    }
                } else {
                    // Ends the loop. A restarting track starts again from time 0 rather than using
                    // leftover time.
                    remaining = 0;
                    if ((creditRows[tileIndex] & 2) != 0) activateTile(tileIndex, true);
                    else creditHeights[tileIndex] = 0xFFFFFFFF; // -1
                }
            } else if ((creditRows[tileIndex] & 1) != 0) {
                Sprite2 s = null;
                switch (creditBytes[tileIndex]) {
                    case 0:
                        break;
                    case 2:
                    case 3: {
                        s = liveObjects[creditWidths[tileIndex]].sprite;
                        int dt = remaining - creditColumns[tileIndex];
                        int x = s.x + creditOffsets[tileIndex] * dt;
                        int y = s.y + creditIndex[tileIndex] * dt;
                        setObjectPos(liveObjects[creditWidths[tileIndex]], x, y);
                        break;
                    }
                    default:
                        continue;
                }
                // Consuming the whole frame makes the loop condition false.
                creditColumns[tileIndex] = remaining;
            }
        } while (creditHeights[tileIndex] >= 0 && remaining > creditColumns[tileIndex]);
    }

    /**
     * Maps a group id to its position in armorTable, or -1 when absent.
     */
    private static int findTileIndex(int id) {
        for (int i = 0; i < logoLength; i++) {
            if (armorTable[i] == id) return i;
        }
        return 0xFFFFFFFF; // -1
    }

    /**
     * Adds up the track counts of earlier groups. With counts {2,3,1}, group 2 starts at track 5.
     */
    private static int tileStartIndex(int tileIndex) {
        if (tileIndex >= logoLength || tileIndex <= -1) return 0xFFFFFFFF; // -1
        int startIdx = 0;
        for (int i = 0; i < tileIndex; i++) {
            startIdx += auxBuffer[i];
        }
        return startIdx;
    }

    /**
     * Each track keeps its own restart bit and is advanced once at once, so ops at its first key
     * time apply this frame.
     */
    private static boolean playTileGroup(int group) {
        if (group == -1) return false;
        int startIdx = tileStartIndex(group);
        if (startIdx == -1) return false;

        for (int i = 0; i < auxBuffer[group]; i++) {
            activateTile(startIdx + i, (creditRows[startIdx + i] & 2) != 0);
            advanceCredit(startIdx + i);
        }
        return true;
    }

    /**
     * True when no track in the group is still running without the restart bit. Restarting tracks
     * never block, and an unknown group counts as runnable.
     */
    private static boolean canRunGroup(int group) {
        if (group == -1) return true;
        int startIdx = tileStartIndex(group);
        if (startIdx == -1) return true;

        for (int i = 0; i < auxBuffer[group]; i++) {
            if (creditFlags[startIdx + i]
                    && creditHeights[startIdx + i] != -1
                    && (creditRows[startIdx + i] & 2) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void updateTiles() {
        if (auxBuffer.length == 0) return;
        for (int i = 0; i < logoTimer; i++) {
            if (!creditFlags[i]) continue;
            if ((creditRows[i] & 4) != 0 && (creditRows[i] & 8) == 0) continue;
            advanceCredit(i);
        }
    }

    /**
     * For the types handled here, the calls before and after the coordinate change must bracket
     * it, so the first sees the old position and the second the new one.
     */
    private static void setObjectPos(Actor actor, int nx, int ny) {
        if (actor == null) return;
        if (actor.type == 10 || actor.type == 15) {
            clearSpriteFlags(actor);
            actor.sprite.x = nx;
            actor.sprite.y = ny;
            stampSpriteFlags(actor, false);
            return;
        }

        if (actor.type == 5) {
            applyTerrainEdit(actor, 1);
            actor.sprite.x = nx;
            actor.sprite.y = ny;
            applyTerrainEdit(actor, 0);
        } else {
            actor.sprite.x = nx;
            actor.sprite.y = ny;
        }
    }

    private static void showScreen2(int screen, boolean flag) {
        setScreen(cameraStates[screen], flag, 0, 100);
    }

    /**
     * Always scales with a range of 0 to 50, so labelY becomes twice the row count.
     */
    private static void showScreenAt(int screen, boolean flag, int gotoPage, int gotoIndex) {
        setScreen(cameraStates[screen], true, 0, 100 / 2);
    }

    private static void setScreen(int[][] screen, boolean flag, int gotoPage, int gotoIndex) {
        helpVisible = true;
        labelFocused = false;
        currentScreen2 = screen;

        focusIndex = 0;
        currentPage = -1;
        currentIndex = -1;

        // The row count is one less than the index of the first row starting 0x12, 0x10. Without
        // such a row it is one less than the number of rows, and a single-row screen counts as 1.
        int length = 1;
        if (currentScreen2.length > 1) {
            int i = 0;
            while (i < currentScreen2.length
                    && (currentScreen2[i][0] != 0x12 || currentScreen2[i][1] != 0x10)) {
                i++;
            }
            length = i - 1;
        }

        // The range check keeps the divisor above zero. Example: 4 rows with a range of 0 to 50
        // give labelY 4*100/50 = 8 and labelX 0. A range of 100 or more leaves the rows unscaled.
        if (gotoIndex - gotoPage < 100) {
            labelY = (int) (length * 100 / (100 - (gotoIndex - gotoPage)));
            labelX = gotoPage * labelY / 100;
        } else {
            labelY = length;
            labelX = 0;
        }

        if (flag) {
            int spare = 2;
            setState(2, 0);
        }
    }
}
