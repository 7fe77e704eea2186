import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs as a Runnable. Game, script and drawing state is kept in static fields, so
 * every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int frameCounter2;
    private static boolean paused2;
    private static int animTick;
    static int gameState;
    private static boolean dirty2;
    private static int frameCounter;
    private static boolean clipEnabled;
    static Sprite[] sprites;
    static Sprite[] hudSprites;
    static Sprite2[] panels;
    private static int rowCount;
    private static boolean isActive;
    private static int[] animIndexes;
    private static int scrollX2;
    private static int menuLevel;
    private static int cameraX2;
    private static int ammoCount;
    private static int coinCount;
    private static Sprite cursorSprite;
    private static int scrollIndex;
    private static boolean wasShown;
    private static boolean busy;
    private static int choice;
    private static int[] hpTable;
    private static int animFrame;
    private static int[] cursorPos;
    private static int hintIndex;
    private static Actor[] actorList2;
    private static int[] cardSlots;
    private static int[] activeElementIndex;
    private static Sprite2[][] animTiles;
    private static short[][] elementSpriteTypes;
    private static short[][] elementSpriteIndexes;
    private static short[][][] collisionLayers2;
    private static short[][][] decorLayers;
    private static int audioRetries;
    private static int debugFlag;
    private static int baseY;
    private static int hudY;
    static Actor[] enemies;
    static Actor[] bullets;
    static Actor[] itemSprites;
    static Actor[] bulletSprites;
    static Actor[] cornerElements;
    static Actor[] walls;
    static Actor[] auras;
    static Actor[] borderElements;
    private static Actor[] decorations;
    private static Actor[] checkpointSprites;
    static Actor player;
    private static short[][][] mapLayers;
    static short[][] tileFlags;
    static byte[] actorSlots;
    private static byte[][][] animData;
    static int currentLevel;
    private static int paletteIndex;
    private static int actionRemaining;
    static int boltCount;
    static int fireCount;
    static int iceCount;
    private static short[] flagIndices;
    private static byte[] fontCols;
    private static byte[] bufferLimit;
    private static int bufferMark;
    static int bgOffset;
    private static Graphics screenGraphics2;
    private static long[] cacheKeys;
    static final String[] labels;
    private static int[][][] cameraStates;
    private static int currentPage;
    private static int currentIndex;
    private static int focusIndex;
    private static boolean helpVisible;
    private static boolean labelFocused;
    private static int[][] currentScreen2;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static boolean[][] visitedFlags;

    /**
     * Executes script records from currentScreen2, starting at focusIndex, and returns status
     * bits. Normally one record runs per call. A jump record (type 14) runs every record of
     * cameraStates[jumpTo] in this call, then resumes after the jump record. Bit 1 means there was
     * nothing left to run; in that case the data file is closed and counters are reset. Bit 4
     * marks the middle record, or a record followed by control command 16. Bit 2 is set by control
     * command 16 itself.
     */
    private static int runScript3() {
        int state = 0;
        int n = currentScreen2 != null ? currentScreen2.length: 0;
        int startState = gameState;
        if (focusIndex < n) {
            int count = 1;
            int[][] savedScreen = currentScreen2;
            int savedFocus = focusIndex;
            boolean jumped;
            // a jump record runs a whole other command table, then returns here
            if (jumped = currentScreen2[focusIndex][0] == 14) {
                int jumpTo = currentScreen2[focusIndex][1];
                focusIndex = 0;
                count = (currentScreen2 = cameraStates[jumpTo]).length;
            }
            if (count == 1) {
                // Only single-record steps set bit 4. For example, with 10 records, running record
                // 5 sets it.
                if (focusIndex == (currentScreen2.length >> 1)) {
                    state = 4;
                }
                // Bit 4 is also set when the next record is control command 16, so the caller sees
                // it one step before that record runs.
                if ((focusIndex + 1) < currentScreen2.length && currentScreen2[focusIndex + 1][0] == 18 && currentScreen2[focusIndex + 1][1] == 16) {
                    state |= 4;
                }
            }
            int i = 0;
            while (i < count) {
                final int[] entry;
                switch ((entry = currentScreen2[focusIndex])[0]) {
                    case 0: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final String name = labels[0];
                        // Segments of a data file are fetched in increasing order. The file is
                        // reopened when another file is current or when the wanted segment is not
                        // past currentIndex, the last one read. Every loading case repeats this
                        // rule; here the file is always labels[0].
                        if (currentPage != 0 || segment <= currentIndex) {
                            openDataFile(new StringBuffer().append("/").append(name).toString());
                            currentPage = 0;
                        }
                        loadPage(slot, decodeSegment(segment));
                        currentIndex = segment;
                        break;
                    }
                    case 1: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        if (currentPage != slot || segment <= currentIndex) {
                            openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                            currentPage = slot;
                        }
                        Sprite.sharedData = decodeSegment(segment);
                        currentIndex = segment;
                        break;
                    }
                    case 4: {
                        final int index = entry[1];
                        final int sourceIndex = entry[2];
                        final int locX = entry[3];
                        final int locY = entry[4];
                        final int parentIndex;
                        if ((parentIndex = entry[5]) == -1) {
                            // Parent -1 makes a panel with no parent.
                            panels[index] = new Sprite2(sprites[sourceIndex], locX, locY, null);
                            break;
                        }
                        panels[index] = new Sprite2(sprites[sourceIndex], locX, locY, panels[parentIndex]);
                        break;
                    }
                    case 3: {
                        final int slot = entry[1];
                        final int target = entry[3];
                        final int index = entry[2];
                        final int left = entry[4];
                        final int top = entry[5];
                        // Target -1 sends the sprite to the actor slot table instead of sprites.
                        // The slot id is index >> 1, so index 7 looks up slot 3. Nothing is loaded
                        // when no such slot exists.
                        if (target != -1) {
                            loadSpriteInto(slot, target, index, left, top, sprites);
                            break;
                        }
                        final int playerIndex;
                        if ((playerIndex = Actor.findSlot(index >> 1)) >= 0) {
                            loadSpriteInto(slot, playerIndex, index, left, top, Actor.slotSprites);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int spIndex = entry[3];
                        final int frame = entry[4];
                        final int anim = entry[5];
                        final int flags = entry[6];
                        // Frame data is read from the file only when the sprite lacks tile frames
                        // for this frame. currentIndex advances only when a segment was actually
                        // read.
                        if (!(sprites[spIndex] != null && hasTileFrames(sprites[spIndex], frame))) {
                            if (currentPage != slot || segment <= currentIndex) {
                                openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                                currentPage = slot;
                            }
                            sprites[spIndex].loadFrameData(frame, decodeSegment(segment));
                            currentIndex = segment;
                        }
                        if (sprites[spIndex] != null) {
                            sprites[spIndex].configure(anim, 0, -1, -1, frame, 2);
                            if ((flags & 0x1) != 0x0) {
                                sprites[spIndex].refresh();
                            }
                            break;
                        }
                        break;
                    }
                    case 9: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int spIndex = entry[3];
                        final int frame = entry[4];
                        final int palette = entry[5];
                        final int flags = entry[6];
                        if (!(sprites[spIndex] != null && hasTileFrames(sprites[spIndex], frame))) {
                            if (currentPage != slot || segment <= currentIndex) {
                                openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                                currentPage = slot;
                            }
                            sprites[spIndex].loadFrameData(frame, decodeSegment(segment));
                        }
                        if (sprites[spIndex] != null) {
                            sprites[spIndex].configure(palette, 0, 0, -1, frame, 2);
                            if ((flags & 0x1) != 0x0) {
                                sprites[spIndex].refresh();
                                int slotIndex;
                                // This search has no bound, so spIndex must appear in actorSlots.
                                // The first matching position selects the animation data.
                                for (slotIndex = 0; actorSlots[slotIndex] != spIndex; ++slotIndex) {}
                                applyAnimData(animData[slotIndex], sprites[spIndex], palette);
                            }
                        }
                        currentIndex = segment;
                        break;
                    }
                    case 5: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int hash = entry[3];
                        final int index2 = entry[4];
                        final int size = entry[5];
                        if (currentPage != slot || segment <= currentIndex) {
                            openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                            currentPage = slot;
                        }
                        // A failing audio load is ignored; the font tables are still updated and
                        // currentIndex still advances. Only ids below 37 are recorded.
                        try {
                            AudioChannels.load(decodeSegment(segment), index2, hash);
                        }
                        catch (Exception ex) {}
                        if (hash < 37) {
                            fontOffsets[hash] = (byte) index2;
                        }
                        if (hash < 37) {
                            fontWidths[hash] = (byte) size;
                        }
                        currentIndex = segment;
                        break;
                    }
                    case 15: {
                        final int slot = entry[1];
                        final int spriteIndex2 = entry[3];
                        final int scaleIndex = entry[2];
                        final int scaleX = entry[4];
                        if (sprites[spriteIndex2] == null) {
                            loadSpriteInto(slot, spriteIndex2, scaleIndex, scaleX, 9, sprites);
                        }
                        final Sprite eff = sprites[spriteIndex2];
                        // The loop below builds images for marked frames that lack one and drops
                        // images of unmarked frames. Only frames that the listed actor arrays mark
                        // against id scaleIndex + 30 keep an image.
                        final boolean[][] needed = new boolean[sprites[spriteIndex2].layerCount][sprites[spriteIndex2].frameCount];
                        final int j = scaleIndex + 30;
                        markReachable(needed, enemies, j);
                        markReachable(needed, itemSprites, j);
                        markReachable(needed, walls, j);
                        markReachable(needed, borderElements, j);
                        markReachable(needed, decorations, j);
                        markReachable(needed, checkpointSprites, j);
                        markReachable(needed, bulletSprites, j);
                        markReachable(needed, bullets, j);
                        for (int layer = 0; layer < needed.length; ++layer) {
                            eff.selectLayer(layer);
                            for (int frame = 0; frame < needed[layer].length; ++frame) {
                                if (needed[layer][frame] && (eff.images == null || eff.images[layer] == null || eff.images[layer][frame] == null)) {
                                    // Raw sprite data is reloaded before building an image once
                                    // imageData is gone.
                                    if (eff.imageData == null) {
                                        loadSpriteInto(slot, spriteIndex2, scaleIndex, layer, 9, sprites);
                                    }
                                    // Allocating the image table also sets every layer's state to
                                    // 2.
                                    if (eff.images == null) {
                                        eff.images = new Image[eff.layerCount][];
                                        for (int m = 0; m < eff.layerCount; ++m) {
                                            eff.layerStates[m] = 2;
                                        }
                                    }
                                    if (eff.images[layer] == null) {
                                        eff.images[layer] = new Image[eff.frameCount];
                                    }
                                    eff.createImage(frame, layer, 2);
                                }
                                else if (!needed[layer][frame] && eff.images != null && eff.images[layer] != null && eff.images[layer][frame] != null) {
                                    eff.images[layer][frame] = null;
                                }
                            }
                        }
                        eff.refresh();
                        break;
                    }
                    case 6: {
                        final int stateId = entry[1];
                        final int nxt;
                        // A next value of -1 is passed on as 0.
                        if ((nxt = entry[2]) != -1) {
                            setState(stateId, nxt);
                        }
                        else {
                            setState(stateId, 0);
                        }
                        // Outside a jump, clearing currentScreen2 makes the next call find no
                        // records and return 1. After a jump, savedScreen is put back at the end.
                        currentPage = -1;
                        currentScreen2 = null;
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        final int key = entry[1];
                        enterScreen(key, true, -1);
                        currentPage = -1;
                        currentScreen2 = null;
                        closeDataFile();
                        break;
                    }
                    case 8: {
                        runCommands(entry[1]);
                        break;
                    }
                    case 11: {
                        final int first = entry[1];
                        // This file is always reopened, so segment reading starts from the
                        // beginning.
                        openDataFile(new StringBuffer().append("/").append(labels[17]).toString());
                        currentPage = 17;
                        final int second;
                        if ((second = entry[2]) == -1) {
                            prepareLayers(1);
                            // Map n is stored as the segment pair 2n and 2n + 1; map 3 uses
                            // segments 6 and 7.
                            mapLayers = mapLayersOf(decodeSegment(first << 1), decodeSegment((first << 1) + 1));
                            break;
                        }
                        byte[] firstTiles;
                        byte[] firstExtra;
                        byte[] secondTiles;
                        byte[] secondExtra;
                        // Segments are fetched lowest first, while the results keep their first
                        // and second roles. For example, first = 4 and second = 1 reads 2 and 3,
                        // then 8 and 9.
                        if (first < second) {
                            firstTiles = decodeSegment(first << 1);
                            firstExtra = decodeSegment((first << 1) + 1);
                            secondTiles = decodeSegment(second << 1);
                            secondExtra = decodeSegment((second << 1) + 1);
                        }
                        else {
                            secondTiles = decodeSegment(second << 1);
                            secondExtra = decodeSegment((second << 1) + 1);
                            firstTiles = decodeSegment(first << 1);
                            firstExtra = decodeSegment((first << 1) + 1);
                        }
                        prepareLayers(2);
                        mapLayers = mergeMapLayers(firstTiles, firstExtra, secondTiles, secondExtra);
                        break;
                    }
                    case 12: {
                        final int first = entry[1];
                        final int second = entry[2];
                        if (currentPage != 18) {
                            openDataFile(new StringBuffer().append("/").append(labels[18]).toString());
                            currentPage = 18;
                        }
                        if (second == -1) {
                            // Only the odd segment 2n + 1 of labels[18] is used here; map 3 reads
                            // segment 7.
                            final byte[] tileData = decodeSegment((first << 1) + 1);
                            tileFlags = mapTiles(mapLayers[0], tileData);
                        }
                        else {
                            byte[] firstData = null;
                            byte[] secondData = null;
                            if (first < second) {
                                firstData = decodeSegment((first << 1) + 1);
                                secondData = decodeSegment((second << 1) + 1);
                            }
                            else if (first > second) {
                                secondData = decodeSegment((second << 1) + 1);
                                firstData = decodeSegment((first << 1) + 1);
                            }
                            else {
                                // The same map on both sides is read once and used for both.
                                firstData = decodeSegment((first << 1) + 1);
                                secondData = firstData;
                            }
                            tileFlags = mapTilesMerged(mapLayers, firstData, secondData);
                        }
                        setActiveSprite(null);
                        resetRows();
                        resetRowsAlt();
                        break;
                    }
                    case 13: {
                        if (currentPage != entry[1]) {
                            openDataFile(new StringBuffer().append("/").append(labels[20]).toString());
                            currentPage = entry[1];
                        }
                        final byte[] mapData;
                        // A null segment leaves the queue and the map untouched.
                        if ((mapData = decodeSegment(entry[2])) != null) {
                            clearQueue();
                            collectVisible();
                            loadMap(mapData);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        break;
                    }
                    case 16: {
                        final int slotId = entry[1];
                        final int source = entry[2];
                        Sprite sprite = sprites[18];
                        // Source 2 takes the actor's own sprite and leaves slotSprites as it is.
                        // Source 1 uses sprites[19] and any other source uses sprites[18]; that
                        // choice is also stored for the actor's slot when one exists.
                        if (source == 2) {
                            sprite = Actor.spriteFor(slotId);
                        }
                        else {
                            if (source == 1) {
                                sprite = sprites[19];
                            }
                            final int slotIndex;
                            if ((slotIndex = Actor.findSlot(slotId)) >= 0) {
                                Actor.slotSprites[slotIndex] = sprite;
                            }
                        }
                        if (sprite != null) {
                            fillLayerObjects(auras, sprite, slotId);
                            sprite.refresh();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final int slot = entry[1];
                        final int bufferOffset = entry[3];
                        final int index = entry[2];
                        final int xOffset = entry[4];
                        final int yOffset = entry[5];
                        loadSpriteInto(slot, bufferOffset, index, xOffset, yOffset, hudSprites);
                        hudSprites[bufferOffset].setMode(4);
                        break;
                    }
                    case 18: {
                        final int controlCommand;
                        switch (controlCommand = entry[1]) {
                            case 0: {
                                drawMenuFrame();
                                break;
                            }
                            case 1: {
                                resetSprites();
                                break;
                            }
                            case 2: {
                                loadLevel();
                                break;
                            }
                            case 3: {
                                resetDebugState();
                                currentPage = -1;
                                break;
                            }
                            case 4: {
                                rebuildSlots();
                                // Undoing the advance at the loop end makes this same record run
                                // again on the next call.
                                --focusIndex;
                                break;
                            }
                            case 5: {
                                final int tmpFrame = frameCounter2;
                                // 2080 is 0x820, the two bits control command 16 tests. The
                                // previous value is restored after the actions.
                                frameCounter2 = 2080;
                                Sprite2.updateMode = 1;
                                // Each level owns a 64-entry block of fontCols; level 2 covers 128
                                // to 191. The scan stops at the block end, the array end or the
                                // first negative entry. Entries whose flagIndices value is
                                // negative are skipped.
                                for (int p = 64 * currentLevel, limit = 64 * (currentLevel + 1), o = p; o < fontCols.length && o < limit && fontCols[o] > -1; ++o) {
                                    final short actionId;
                                    if ((actionId = flagIndices[fontCols[o]]) >= 0) {
                                        boolean done = runAction(actionId, true);
                                        // This waits on runScript2 until it reports done, so every
                                        // action finishes inside this one record.
                                        while (!done) {
                                            done = runScript2();
                                        }
                                    }
                                }
                                frameCounter2 = tmpFrame;
                                // setState(7, 1) is used while actions remain. Otherwise
                                // setState(7, 0) is followed by the pending paletteIndex action,
                                // which runs once and is cleared to -1.
                                if (actionRemaining > 0) {
                                    setState(7, 1);
                                }
                                else {
                                    setState(7, 0);
                                    if (paletteIndex > -1) {
                                        runAction(paletteIndex, true);
                                        paletteIndex = -1;
                                    }
                                }
                                // Card slots and actor links are cleared to -1 only after all
                                // actions have run.
                                for (int index = 0; index < cardSlots.length; ++index) {
                                    cardSlots[index] = -1;
                                }
                                for (int v = 0; v < actorList2.length; ++v) {
                                    actorList2[v].linkedIndex = -1;
                                }
                                updateFrame(true);
                                dirty2 = false;
                                updateSpriteFrames();
                                break;
                            }
                            case 6: {
                                if (isActive) {
                                    startNewGame();
                                    break;
                                }
                                openMainMenu();
                                playTrack(5, 1);
                                break;
                            }
                            case 8: {
                                clearStaleRefs();
                                break;
                            }
                            case 9: {
                                remapScriptCodes();
                                break;
                            }
                            case 10: {
                                Actor.resetAll(auras);
                                Actor.loadRange(auras, 17, 18);
                                currentPage = -1;
                                break;
                            }
                            case 11: {
                                // Only pass 0 does any work; the other passes hit the empty
                                // default.
                                for (int pass = 0; pass < 7; ++pass) {
                                    switch (pass) {
                                        case 0: {
                                            Sprite sprite;
                                            int tileIndex;
                                            // The sprite already loaded for (5, 2) is reused when
                                            // getTileIndex finds one. Otherwise index bufferMark
                                            // is taken, recorded in actorSlots[32], and bufferMark
                                            // advances. That new sprite gets an image table for
                                            // layer 0 only, with state 2.
                                            if ((tileIndex = getTileIndex(5, 2)) >= 0) {
                                                sprites[tileIndex] = loadSprite(sprites[tileIndex], 5, 2, 0, 9, true);
                                                sprite = sprites[tileIndex];
                                                bufferLimit[0] = (byte) tileIndex;
                                            }
                                            else {
                                                sprites[bufferMark] = loadSprite(sprites[bufferMark], 5, 2, 0, 9, true);
                                                sprite = sprites[bufferMark];
                                                actorSlots[32] = (byte) bufferMark;
                                                bufferLimit[0] = (byte) bufferMark;
                                                ++bufferMark;
                                                sprite.images = new Image[sprite.layerCount][];
                                                sprite.layerStates[0] = 2;
                                                sprite.images[0] = new Image[sprite.frameCount];
                                            }
                                            final boolean[] needed = new boolean[sprite.frameCount];
                                            // Frames used by layers 4 to 7 and 8 to 11 are marked.
                                            // Only marked frames that lack an image are built on
                                            // layer 0, and existing images are kept.
                                            for (int layer = 0; layer < 4; ++layer) {
                                                markLayerCells(needed, sprite, layer + 4, -1);
                                                markLayerCells(needed, sprite, layer + 8, -1);
                                            }
                                            sprite.selectLayer(0);
                                            for (int frame = 0; frame < needed.length; ++frame) {
                                                if (needed[frame] && sprite.images[0][frame] == null) {
                                                    sprite.createImage(frame, 0, 2);
                                                }
                                            }
                                            sprite.refresh();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 12: {
                                // The arrays have 20 slots, but only layers 0 to 18 are filled,
                                // from segments 8 to 26 of /m17. Slot 19 stays null.
                                collisionLayers2 = new short[20][][];
                                decorLayers = new short[20][][];
                                animTiles = new Sprite2[20][];
                                elementSpriteTypes = new short[20][];
                                elementSpriteIndexes = new short[20][];
                                openDataFile("/m17");
                                for (int layer = 0; layer <= 18; ++layer) {
                                    final byte[] bytes = decodeSegment(layer + 8);
                                    activeElementIndex[layer] = -1;
                                    final int end = bytes.length;
                                    int recordCount = 0;
                                    int animCount = 0;
                                    collisionLayers2[layer] = null;
                                    decorLayers[layer] = null;
                                    // first pass only counts records and animated elements
                                    int fieldCount;
                                    // Each record is 8 header bytes followed by that many
                                    // little-endian 16-bit fields. The header holds the type, two
                                    // skipped bytes, two little-endian 16-bit values and the field
                                    // count. A record with 3 fields therefore takes 8 + 3 * 2 = 14
                                    // bytes. The header is passed by pos += 7 and ++pos, and the
                                    // loop step then skips the fields.
                                    for (int pos = 0; pos < end; pos += fieldCount * 2) {
                                        final int type = bytes[pos] & 0xFF;
                                        ++recordCount;
                                        pos += 7;
                                        fieldCount = bytes[pos] & 0xFF;
                                        ++pos;
                                        // bytes[pos + 10] sits at record offset 18, the low byte
                                        // of field 5. The two bytes are joined little-endian and
                                        // read as a signed short.
                                        if (type == 0 && (short) (bytes[pos + 10] & 0xFF | (bytes[pos + 10 + 1] & 0xFF) << 8) >= 0) {
                                            ++animCount;
                                        }
                                    }
                                    collisionLayers2[layer] = new short[recordCount][];
                                    decorLayers[layer] = new short[recordCount][];
                                    animTiles[layer] = new Sprite2[animCount];
                                    elementSpriteTypes[layer] = new short[animCount];
                                    elementSpriteIndexes[layer] = new short[animCount];
                                    int pos = 0;
                                    int record = 0;
                                    int anim = 0;
                                    while (pos < end) {
                                        // Row layout is [0] type, [1] and [2] the two header
                                        // values, then the fields from [3], plus two trailing
                                        // slots this loop never writes. For example, 3 fields give
                                        // an 8-slot row.
                                        collisionLayers2[layer][record] = new short[3 + (bytes[pos + 7] & 0xFF) + 1 + 1];
                                        decorLayers[layer][record] = new short[2];
                                        collisionLayers2[layer][record][0] = (short) (bytes[pos++] & 0xFF);
                                        pos += 2;
                                        collisionLayers2[layer][record][1] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                        collisionLayers2[layer][record][2] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                        // decorLayers keeps only the two header values of each
                                        // record, at the same record index as collisionLayers2.
                                        decorLayers[layer][record][0] = collisionLayers2[layer][record][1];
                                        decorLayers[layer][record][1] = collisionLayers2[layer][record][2];
                                        final byte fields = bytes[pos++];
                                        for (int field = 0; field < fields; ++field) {
                                            collisionLayers2[layer][record][field + 3] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                            if (collisionLayers2[layer][record][0] == 0) {
                                                // This runs once the field for row slot 5 has been
                                                // read, so slots 3 and 4 are already filled. For a
                                                // type-0 record with [5] >= 0 and [4] < 0, an
                                                // animated tile is created and [4] is overwritten
                                                // with its index into animTiles. Otherwise [5] is
                                                // forced to -1.
                                                if (field + 3 == 5) {
                                                    if (collisionLayers2[layer][record][5] >= 0 && collisionLayers2[layer][record][4] < 0) {
                                                        // Sprite type 10 gets a tile with no sprite. Any
                                                        // other value indexes sprites, which must already
                                                        // hold that entry.
                                                        if (collisionLayers2[layer][record][3] != 10) {
                                                            animTiles[layer][anim] = new Sprite2(sprites[collisionLayers2[layer][record][3]], 0, 0, null);
                                                            animTiles[layer][anim].setFrame(collisionLayers2[layer][record][5]);
                                                        }
                                                        else {
                                                            animTiles[layer][anim] = new Sprite2(null, 0, 0, null);
                                                        }
                                                        collisionLayers2[layer][record][4] = (short) anim;
                                                        elementSpriteTypes[layer][anim] = collisionLayers2[layer][record][3];
                                                        elementSpriteIndexes[layer][anim] = collisionLayers2[layer][record][5];
                                                        ++anim;
                                                    }
                                                    else {
                                                        collisionLayers2[layer][record][5] = -1;
                                                    }
                                                }
                                            }
                                            else if (collisionLayers2[layer][record][0] == 5) {
                                                // The last type-5 record with at least one field
                                                // becomes the layer's active element. The index
                                                // stays -1 when the layer has none.
                                                activeElementIndex[layer] = record;
                                            }
                                        }
                                        ++record;
                                    }
                                }
                                closeDataFile();
                                clearStaleRefs2();
                                // baseY and hudY are read from the tables just parsed, so these
                                // calls must stay after the parsing loop.
                                baseY = getElementX(6, 9);
                                hudY = getElementX(6, 10);
                                break;
                            }
                            case 13: {
                                prepareImages(actorSlots[60], 61, 90, false);
                                break;
                            }
                            case 14: {
                                // The same reopen rule applies here, with fixed segment 21 of
                                // labels[19].
                                if (currentPage != 19 || 21 <= currentIndex) {
                                    openDataFile(new StringBuffer().append("/").append(labels[19]).toString());
                                    currentPage = 19;
                                }
                                loadTileFlags(decodeSegment(21));
                                currentIndex = 21;
                                break;
                            }
                            case 15: {
                                // With no player and Actor flag 0x200 set, sprites 10 and 11 are
                                // dropped. An empty sprites[10] is then refilled from
                                // actorSlots[60] and [61] when a player exists; otherwise the main
                                // screen is shown.
                                if (player == null && (Actor.flags & 0x200) != 0x0) {
                                    sprites[10] = null;
                                    sprites[11] = null;
                                }
                                if (sprites[10] == null) {
                                    if (player != null) {
                                        sprites[10] = sprites[actorSlots[60]];
                                        sprites[11] = sprites[actorSlots[61]];
                                        clearStaleRefs2();
                                    }
                                    else {
                                        showMainScreen();
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                            case 16: {
                                // The info panel is drawn once per request, because helpVisible is
                                // cleared right after.
                                if (helpVisible) {
                                    dirty2 = true;
                                    labelFocused = true;
                                    drawInfoPanel(screenGraphics2);
                                    if (getToggleState(16, 2) != 0) {
                                        drawElement(screenGraphics2, 16, 3, 0, 29 + currentLevel);
                                        initBarBuffer();
                                    }
                                }
                                helpVisible = false;
                                // With neither 0x800 nor 0x20 set in frameCounter2, this record
                                // runs again on the next call. Otherwise resetWithDelay(1) runs
                                // and the script moves on.
                                if ((frameCounter2 & 0x820) == 0x0) {
                                    --focusIndex;
                                }
                                else {
                                    resetWithDelay(1);
                                }
                                // Bit 2 is returned on every pass through this command, repeats
                                // included.
                                state |= 0x2;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++i;
                ++focusIndex;
            }
            // Any record that changed gameState drops the open file, so the next load reopens it
            // from the start.
            if (startState != gameState) {
                currentPage = -1;
                closeDataFile();
                resetCounters();
            }
            // Resuming after the jump record discards any focusIndex change made inside the jumped
            // table, including the repeat requests of control commands 4 and 16.
            if (jumped) {
                focusIndex = savedFocus + 1;
                currentScreen2 = savedScreen;
            }
        }
        else {
            state = 1;
            currentPage = -1;
            closeDataFile();
            resetCounters();
        }
        return state;
    }
}
