import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int tick;
    private static long lastKeyTime;
    private static boolean running;
    public static int pointerX;
    private static int pointerMode;
    static Sprite[] sprites;
    private static int buttonSet;
    private static int hudAnim;
    private static int podiumStep;
    private static boolean restartState;
    private static int currentTask;
    private static short[] colorTable;
    private static int animTick;
    static Actor particles[];
    static Actor enemies[];
    static Actor itemSprites[];
    static Actor optionalSprites[];
    private static Actor pickupSprites[];
    static Actor bullets[];
    static Actor cornerElements[];
    static Actor walls[];
    static Actor borderElements[];
    private static Actor decorations[];
    private static Actor checkpointSprites[];
    static Actor player;
    private static byte levelMeta[];
    /**
     * Sprite id for each actor entry 0..119, or -1 when the entry has none.
     */
    static byte actorSlots[];
    /**
     * Indexed [tile slot 0..59][tile 0..9][variant 0..2] and holding a sprite id. -1 means none.
     * -2 means unloaded by rebuildSlots but not yet cleared by clearStaleRefs.
     */
    private static byte tileCache1[][][];
    private static byte slotLoadModes[];
    static int selectedLevel;
    static int sceneMode;
    private static long cacheKeys[];
    static final String labels[];
    private static int[][][] scenePresets;
    private static int currentPage;
    private static int currentIndex;
    private static boolean[][] flagGrid;

    private static void rebuildSlots() {
        resetAllTiles();
        int i;
        boolean rebuild = sceneMode != 4;
        // Context
        int spareActors=0,slotsReq0=0,rebuilds0=0,usedActors=0,slaveTilesReq=0;
        byte actorSlotsReq[] = null;
        // Maps
        byte[] slots = null;
        byte[][][] slotsReq = null;
        boolean[][][] mustLoad = null;
        // Init
        if (rebuild) {

            slots = new byte[120]; // Sprite slot used by each actor entry
            actorSlotsReq = new byte[120]; // Actors whose sprites must be reloaded
            slotsReq = new byte[60][10][3]; // Tiles required by the scene
            mustLoad = new boolean[60][10][3];

            //Init
            for (i = 0; i < slots.length; i++) {
                slots[i] = -1;
                actorSlotsReq[i] = -1;
            }
            for (int a = 0; a < 60; a++) {
                for (int t = 0; t < 10; t++) {
                    for (int s = 0; s < 3; s++) {
                        slotsReq[a][t][s] = -1;
                        mustLoad[a][t][s] = false;
                    }
                }
            }

            //Reload player sprite?
            boolean reloadPlayer = false;
            // The player sprite must be reloaded when attrs[3] is 2 and sprite 10 has no frame of
            // set 2 loaded, or when any bullet is in group 6.
            if (player.attrs[3] == 2 && sprites[10] != null) {
                reloadPlayer = true;
                Image[] playerFrames = sprites[10].frames[2];
                for (int j = 0; j < playerFrames.length; j++) {
                    if (playerFrames[j] != null) {
                        reloadPlayer = false;
                        break;
                    }
                }
            }
            if (!reloadPlayer) {
                for (int j = 0; j < bullets.length && !reloadPlayer; j++) {
                    if (bullets[j].attrs[0] == 6) {
                        reloadPlayer = true;
                    }
                }
            }

            //Select slots / load type;
            assignSlots(slots, 36, slotsReq, enemies);
            assignSlots(slots, 36, slotsReq, itemSprites);
            assignSlots(slots, 36, slotsReq, pickupSprites);
            assignSlots(slots, 36, slotsReq, bullets);
            assignSlots(slots, 36, slotsReq, cornerElements);
            assignSlots(slots, 36, slotsReq, borderElements);
            assignSlots(slots, 36, slotsReq, decorations);
            assignSlots(slots, 36, slotsReq, checkpointSprites);
            assignSlots(slots, 36, slotsReq, optionalSprites);
            assignOptionalSlots(slots, 36, slotsReq, walls);

            // Sprites 10 and 11 are only released after the first pass, so the player gets marked
            // through the assignSlot call below.
            if (reloadPlayer) {
                sprites[10].release();
                sprites[10] = null;
                sprites[11].release();
                sprites[11] = null;
            }
            if (sprites[10] == null || reloadPlayer) {
                assignSlot(slots, null, 36, slotsReq, player);
            }

            //Release unused actors and count used ones
            for (i = 0; i < slots.length; i++) {
                // Entries loaded before but not needed now give their sprite back. Entries still
                // needed are counted to size the scene.
                if (actorSlots[i] >= 0 && slots[i] < 0) {
                    sprites[actorSlots[i]].release();
                    sprites[actorSlots[i]] = null;
                    actorSlots[i] = -1;
                } else if (slots[i] >= 0) {
                    usedActors++;
                }
            }
            for (int s = 0; s < 60; s++) {
                for (int t = 0; t < 10; t++) {
                    boolean clear = true;
                    boolean required = false;
                    byte slot = 0;
                    for (int v = 0; v < 3; v++) {
                        // A variant is unloaded when it is cached but no longer required. The tile
                        // itself is dropped only if no variant is still cached or required, and
                        // then from the sprite of the last unloaded variant.
                        boolean unload = (tileCache1[s][t][v] >= 0 && slotsReq[s][t][v] < 0);
                        if (unload) {
                            slot = tileCache1[s][t][v];
                        }
                        clear &= unload || (tileCache1[s][t][v] < 0 && slotsReq[s][t][v] < 0);
                        required |= unload;
                        if (unload) {
                            // -2 marks a tile unloaded here, handled later by clearStaleRefs
                            tileCache1[s][t][v] = -2;
                        }
                    }
                    if (required && clear) {   //Tile not required so clear all tiles in this slot
                        if (sprites[slot] != null) {
                            Sprite sprite = sprites[slot];
                            if (sprite.tiles != null && t < sprite.tiles.length) {
                                sprite.tiles[t] = null;
                            }
                        }
                    } else {        //Mark tiles that must be loaded
                        for (int v = 0; v < 3; v++) {
                            // Load a variant that is required but not cached, or cached on a
                            // sprite lacking frames for tile t. actorSlotsReq makes each reloaded
                            // actor count only once.
                            if ((tileCache1[s][t][v] < 0 && slotsReq[s][t][v] >= 0) || (tileCache1[s][t][v] >= 0 && !hasTileFrames(sprites[tileCache1[s][t][v]], t))) {
                                mustLoad[s][t][v] = true;
                                slotsReq0++;
                                if (actorSlots[s] >= 0 && actorSlotsReq[s] < 0) {
                                    actorSlotsReq[s] = actorSlots[s];
                                    rebuilds0++;
                                }
                            }
                        }
                    }
                }
            }
            // First free sprite slot
            for (spareActors = 36; spareActors < sprites.length && sprites[spareActors] != null; spareActors++) {
            }

            // Every entry starts in load mode 2. Type-15 items with attrs[11] == 0 are switched to
            // 4 by the pass below, which changes the row emitted for slots 30..59.
            slotLoadModes = new byte[actorSlots.length];
            for (i = 0; i < slotLoadModes.length; i++) {
                slotLoadModes[i] = 2;
            }

            // This second pass writes the real actorSlots and tileCache1. Entries already set keep
            // their sprite ids, and new ones take free sprites from spareActors upward.
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, enemies);
            spareActors = assignSlotsAll(actorSlots, slotLoadModes, spareActors, tileCache1, itemSprites);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, pickupSprites);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, bullets);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, cornerElements);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, borderElements);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, decorations);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, checkpointSprites);
            spareActors = assignSlots(actorSlots, spareActors, tileCache1, optionalSprites);
            spareActors = assignOptionalSlots(actorSlots, spareActors, tileCache1, walls);

            if (sprites[10] == null || reloadPlayer) {
                assignSlot(actorSlots, null, spareActors, tileCache1, player);
            }
            // A kept player sprite pins entries 60 and 61 to sprites 10 and 11 and clears their
            // reload marks, so no load row is written for them.
            if (sprites[10] != null && !reloadPlayer) {
                actorSlots[60] = 10;
                actorSlotsReq[60] = -1;
                actorSlots[61] = 11;
                actorSlotsReq[61] = -1;
            }
            // Counts unit pairs written at the end of the scene: the level unit, encodeTile's
            // count, and the levelMeta[8] unit if present. Each unit takes two rows, hence the
            // shift in totalRows.
            slaveTilesReq = 1;
            slaveTilesReq += Actor.encodeTile(levelMeta[0] & 0xFF, levelMeta[8]);
            if (levelMeta[8] >= 0) {
                slaveTilesReq += 1;
            }
        }

        // Render
        int rendersCmd = 1;
        int[][] pre = null;

        // A rebuild adds the 18/8 marker and uses preset 7. Otherwise only the 18/13 marker and
        // preset 9 are written.
        if (rebuild) {
            rendersCmd++;
            pre = scenePresets[7];
        } else {
            pre = scenePresets[9];
        }
        // Rows come from actor entries, actors being reloaded, tiles to load, unit pairs, preset
        // rows, and the 18/13 marker plus, on rebuild, the 18/8 marker.
        int totalRows = usedActors + rebuilds0 + slotsReq0 + (slaveTilesReq << 1) + pre.length + rendersCmd;
        int[][] scene = new int[totalRows][];
        int sceneRow = 0;

        //Load-prioritized tiles
        if (rebuild) {
            // Group-6 entries 60..89 load before the 18/13 marker, and only where the sprite is
            // missing or marked for reload.
            for (i = 60; i < 90; i++) {
                if (actorSlots[i] >= 0 && (sprites[actorSlots[i]] == null || actorSlotsReq[i] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    // 4 + i / 30 and i % 30 undo the entry packing, so entry 65 is written as
                    // group 6, index 5.
                    scene[sceneRow][1] = 4 + i / 30;
                    scene[sceneRow][2] = i % 30;
                    scene[sceneRow][3] = actorSlots[i];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                }
            }
        }

        scene[sceneRow] = new int[2];
        scene[sceneRow][0] = 18;
        scene[sceneRow][1] = 13;
        sceneRow++;

        //Non-prioritize tiles
        if (rebuild) {
            int lastTile = -1;
            for (int s = 30; s < 60; s++) {
                for (int t = 0; t < 10; t++) {
                    for (int v = 0; v < 3; v++) {
                        // Tile rows for slots 30..59 use command 17. Those for slots 0..29 below
                        // use command 9 with s + 9.
                        if (tileCache1[s][t][v] >= 0 && mustLoad[s][t][v]) {
                            scene[sceneRow] = new int[7];
                            scene[sceneRow][0] = 17;
                            scene[sceneRow][1] = 16;
                            scene[sceneRow][2] = t;
                            scene[sceneRow][3] = tileCache1[s][t][v];
                            scene[sceneRow][4] = t;
                            scene[sceneRow][5] = v;
                            scene[sceneRow][6] = 0;
                            lastTile = sceneRow;
                            sceneRow++;
                        }
                    }
                }
                // Flag the last tile of this slot
                if (lastTile >= 0) {
                    scene[lastTile][6] |= 1;
                    lastTile = -1;
                }
            }
            for (int s = 0; s < 30; s++) {
                if (actorSlots[s] >= 0 && (sprites[actorSlots[s]] == null || actorSlotsReq[s] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 4 + s / 30;
                    scene[sceneRow][2] = s % 30;
                    scene[sceneRow][3] = actorSlots[s];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                }
            }
            for (int s = 0; s < 30; s++) {
                for (int t = 0; t < 10; t++) {
                    for (int v = 0; v < 3; v++) {
                        if (tileCache1[s][t][v] >= 0 && mustLoad[s][t][v]) {
                            scene[sceneRow] = new int[7];
                            scene[sceneRow][0] = 9;
                            scene[sceneRow][1] = s + 9;
                            scene[sceneRow][2] = t;
                            scene[sceneRow][3] = tileCache1[s][t][v];
                            scene[sceneRow][4] = t;
                            scene[sceneRow][5] = v;
                            scene[sceneRow][6] = 0;
                            lastTile = sceneRow;
                            sceneRow++;
                        }
                    }
                }
                if (lastTile >= 0) {
                    scene[lastTile][6] |= 1;
                    lastTile = -1;
                }
            }

            scene[sceneRow] = new int[2];
            scene[sceneRow][0] = 18;
            scene[sceneRow][1] = 8;
            sceneRow++;
            // Every assigned entry 30..59 gets a row, loaded or not. Mode 4 gives a command 3 row
            // ending in 4; any other mode gives a command 15 row.
            for (int s = 30; s < 60; s++) {
                if (actorSlots[s] >= 0) {
                    if (slotLoadModes[s] == 4) {
                        scene[sceneRow] = new int[6];
                        scene[sceneRow][0] = 3;
                        scene[sceneRow][1] = 4 + s / 30;
                        scene[sceneRow][2] = s % 30;
                        scene[sceneRow][3] = actorSlots[s];
                        scene[sceneRow][4] = 0;
                        scene[sceneRow][5] = 4;
                    } else {
                        scene[sceneRow] = new int[6];
                        scene[sceneRow][0] = 15;
                        scene[sceneRow][1] = 4 + s / 30;
                        scene[sceneRow][2] = s % 30;
                        scene[sceneRow][3] = actorSlots[s];
                        scene[sceneRow][4] = 0;
                    }
                    sceneRow++;
                }
            }
            for (int s = 90; s < 120; s++) {
                if (actorSlots[s] >= 0 && (sprites[actorSlots[s]] == null || actorSlotsReq[s] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 4 + s / 30;
                    scene[sceneRow][2] = s % 30;
                    scene[sceneRow][3] = actorSlots[s];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 2;
                    sceneRow++;
                }
            }
            // slotLoadModes is only meaningful during a rebuild.
            slotLoadModes = null;

            // Level unit from levelMeta[0]; field 2 is v << 1, so v = 3 gives 6. The last field of
            // the 16 row is 0 for this unit, 1 for krm and 2 for every other unit type.
            int v = levelMeta[0] & 0xFF;
            scene[sceneRow] = new int[6];
            scene[sceneRow][0] = 3;
            scene[sceneRow][1] = 18;
            scene[sceneRow][2] = v << 1;
            scene[sceneRow][3] = 18;
            scene[sceneRow][4] = levelMeta[2] & 0xFF;
            scene[sceneRow][5] = 9;
            sceneRow++;
            scene[sceneRow] = new int[3];
            scene[sceneRow][0] = 16;
            scene[sceneRow][1] = v;
            scene[sceneRow][2] = 0;
            sceneRow++;

            // A negative levelMeta[8] means there is no second unit.
            byte krm = levelMeta[8];
            if (krm >= 0) {
                scene[sceneRow] = new int[6];
                scene[sceneRow][0] = 3;
                scene[sceneRow][1] = 18;
                scene[sceneRow][2] = krm << 1;
                scene[sceneRow][3] = 19;
                scene[sceneRow][4] = levelMeta[10];
                scene[sceneRow][5] = 9;
                sceneRow++;
                scene[sceneRow] = new int[3];
                scene[sceneRow][0] = 16;
                scene[sceneRow][1] = krm;
                scene[sceneRow][2] = 1;
                sceneRow++;
            }

            // Every remaining unit type is written with sprite -1.
            for (int n = 0; n < Actor.unitTypes.length; n++) {
                if (Actor.unitTypes[n] != v && Actor.unitTypes[n] != krm) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 18;
                    scene[sceneRow][2] = Actor.unitTypes[n] << 1;
                    scene[sceneRow][3] = -1;
                    scene[sceneRow][4] = 0;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                    scene[sceneRow] = new int[3];
                    scene[sceneRow][0] = 16;
                    scene[sceneRow][1] = Actor.unitTypes[n];
                    scene[sceneRow][2] = 2;
                    sceneRow++;
                }
            }
        }

        // Render level
        int t = 0;
        for (t = 0; t < pre.length; t++) {
            scene[sceneRow + t] = pre[t];
        }
        // Preset rows are shared, not copied, so these writes change scenePresets[7][0] itself.
        // They are redone on every rebuild.
        if (rebuild) {
            scene[sceneRow][1] = 7 + selectedLevel;
            scene[sceneRow][2] = 7 + selectedLevel;
        }
        setScreen(scene, true, 50, 100);
        collectGarbage2();
    }

    private static void showMainScreen() {
        // Sprites 10 and 11 are dropped and reloaded, then prepareImages makes 11 share 10's image
        // data.
        sprites[10] = null;
        sprites[11] = null;
        loadSpriteInto(6, 11, 1, -1, 9, sprites);
        loadSpriteInto(6, 10, 0, -1, 9, sprites);
        prepareImages(10, 11, 12, true);
        //Preload menu tiles
        int[] menutiles = new int[10];
        for (int i = 0; i < menutiles.length; i++) {
            menutiles[i] = -1;
        }
        for (int i = 0; i < Actor.activeIndexes.length; i++) {
            menutiles[Actor.activeIndexes[i]] = 1;
        }
        for (int i = 0; i < Actor.passiveIndexes.length; i++) {
            menutiles[Actor.passiveIndexes[i]] = 1;
        }
        for (int i = 0; i < menutiles.length; i++) {
            if (menutiles[i] >= 0) {
                boolean hasData = (sprites[11]) != null && hasTileFrames(sprites[11], i);
                if (!hasData) {
                    // The data file is reopened only when another page is open.
                    if (currentPage != 16) {
                        openDataFile("/" + labels[16]);
                        currentPage = 16;
                    }
                    sprites[11].loadRow(i, decodeSegment(i));
                    currentIndex = i;
                }
                if (sprites[11] != null) {
                    sprites[11].update(0, 0, -1, -1, i, 2);
                }
                if (sprites[10] != null) {
                    sprites[10].update(0, 0, -1, -1, i, 2);
                }
            }
        }

        sprites[11].refresh();
        sprites[10].refresh();
        updateSpriteFrames();
    }

    /**
     * Makes sprites from (inclusive) to to (exclusive) alias sprite s's frame arrays and metadata,
     * so a frame loaded through one shows in all of them. With rel, i is a sprite id. Without rel,
     * i is an entry mapped through actorSlots, and unassigned entries are skipped. A negative s
     * does nothing.
     */
    private static void prepareImages(int s, int from, int to, boolean rel) {
        if (s >= 0) {
            Sprite toLoad = sprites[s];
            if (toLoad.frames == null) {
                toLoad.frames = new Image[toLoad.frameCount][];
            }
            for (int t = 0; t < toLoad.frameCount; t++) {
                if (toLoad.frames[t] == null) {
                    // Only frame sets that were missing get a fresh empty array and state 2.
                    toLoad.frameStates[t] = 2;
                    toLoad.frames[t]=new Image[toLoad.frameSize];
                }
            }
            // Share the source sprite's data with each target sprite
            for (int i = from; i < to; i++) {
                int id = rel ? i : actorSlots[i];
                if (id >= 0) {
                    Sprite spr = sprites[id];
                    spr.source = toLoad.source;
                    spr.parent = toLoad.parent;
                    spr.frames = toLoad.frames;
                    spr.frameStates = toLoad.frameStates;
                    spr.tiles = toLoad.tiles;
                    spr.cells = toLoad.cells;
                    spr.flags = toLoad.flags;
                    spr.posX = toLoad.posX;
                    spr.posY = toLoad.posY;
                    spr.frameSize = toLoad.frameSize;
                    spr.clip = toLoad.clip;
                    spr.palettes = toLoad.palettes;
                    spr.frameCount = toLoad.frameCount;
                    spr.frameDurations = toLoad.frameDurations;
                    spr.animTiles = toLoad.animTiles;
                    spr.imageData = toLoad.imageData;
                    spr.frameOffsets = toLoad.frameOffsets;
                    spr.frameFlags = toLoad.frameFlags;
                }
            }
        }
    }

    /**
     * Returns the next sprite id to hand out.
     */
    private static int assignSlots(byte[] slots, int toSet, byte[][][] actorSlotsReq, Actor actor[]) {
        return assignSlotsAll(slots, null, toSet, actorSlotsReq, actor);
    }

    /**
     * Only walls of type 34 with attrs[7] == 0 take a slot.
     */
    private static int assignOptionalSlots(byte[] slots, int toSet, byte[][][] actorSlotsReq, Actor actor[]) {
        for (int i = 0; i < actor.length; i++) {
            if (actor[i].actorType == 34 && actor[i].attrs[7] == 0) {
                toSet = assignSlot(slots, null, toSet, actorSlotsReq, actor[i]);
            }
        }
        return toSet;
    }

    private static int assignSlotsAll(byte[] slots, byte[] preload, int toSet, byte[][][] actorSlotsReq, Actor[] actor) {
        for (int i = 0; i < actor.length; i++) {
            toSet = assignSlot(slots, preload, toSet, actorSlotsReq, actor[i]);
        }
        return toSet;
    }

    /**
     * Gives the actor's entry a sprite id if it has none, and records the tile and variant it
     * needs. Existing values are never overwritten, so the first actor wins and cached ids
     * survive. Returns the next id to hand out.
     */
    private static int assignSlot(byte[] slots, byte[] preload, int toSet, byte[][][] actorSlotsReq, Actor actor) {
        // Groups 8 and 26 never take a slot.
        if (actor.attrs[0] == 8) {
            return toSet;
        }
        if (actor.attrs[0] == 26) {
            return toSet;
        }
        // A group-6 actor of type 0 claims up to nine zones, each with entry zoneFrameBase + 60
        // and tile slot zoneFrameBase + 30. A negative base skips the zone. Zones 2..8 read
        // activeIndexes[code] and [code + 7], so that array needs at least 14 entries.
        if (actor.attrs[0] == 6 && actor.actorType == 0) {
            Actor a = actor;
            byte[][][] actorSlotsReq2 = actorSlotsReq;
            int toSet2 = toSet;
            byte[] slots2 = slots;
            int col = slotColumn(a);
            int code = 0;
            int codeSideArm = 0;
            int sideArmTile = -1;
            for (int r0 = 0; r0 < 9; r0++) {
                int zoneFrameBase = 0;
                switch (r0) {
                    case 0:
                        zoneFrameBase = 0;
                        codeSideArm = a.attrs[2];
                        break;
                    case 1:
                        zoneFrameBase = Actor.slotPositions[5];
                        // Zone 1 uses tile 7 when isTouched bit 128 is set. Otherwise it uses tile
                        // 3, plus tile 7 when bit 1024 is set.
                        if ((Actor.isTouched & 128) == 128) {
                            codeSideArm = 7;
                        } else {
                            codeSideArm = 3;
                            if ((Actor.isTouched & 1024) == 1024) {
                                sideArmTile = 7;
                            }
                        }
                        break;
                    default:
                        code = r0 - 2;
                        zoneFrameBase = Actor.slotPositions[code];
                        codeSideArm = Actor.activeIndexes[code];
                        sideArmTile = Actor.activeIndexes[code + 7];
                        break;
                }
                if (zoneFrameBase >= 0) {
                    if (slots2[zoneFrameBase + 60] < 0) {
                        // The byte cast limits sprite ids to 127.
                        slots2[zoneFrameBase + 60] = (byte) (toSet2++);
                        // Skip sprite ids already in use; the search stops at 60.
                        while (toSet2 < 60 && (sprites[toSet2]) != null) {
                            toSet2++;
                        }
                    }
                    if (actorSlotsReq2[zoneFrameBase + 30][codeSideArm][col] < 0) {
                        actorSlotsReq2[zoneFrameBase + 30][codeSideArm][col] = slots2[zoneFrameBase + 60];
                    }
                    if (sideArmTile >= 0) {
                        if (actorSlotsReq2[zoneFrameBase + 30][sideArmTile][col] < 0) {
                            actorSlotsReq2[zoneFrameBase + 30][sideArmTile][col] = slots2[zoneFrameBase + 60];
                        }
                    }
                }
            }
            return toSet2;
        }
        // The entry index packs group and index: attrs[0] 4..7 and attrs[1] 0..29 give 0..119. For
        // example attrs[0] = 6 and attrs[1] = 5 give 65. Values outside these ranges fall outside
        // the 120 entries.
        int id = (actor.attrs[0] - 4) * 30 + actor.attrs[1];
        if (slots[id] < 0) {
            slots[id] = (byte) (toSet++);
            while (toSet < 60 && (sprites[toSet]) != null) {
                toSet++;
            }
        }
        if (actor.actorType == 1 || actor.actorType == 0) {
            //Precise object required slot
            int x = actor.attrs[1];
            // Group 6 uses tile slots 30..59; other groups use 0..29.
            if (actor.attrs[0] == 6) {
                x += 30;
            }
            int idEn = actor.attrs[2];
            int col = slotColumn(actor);
            if (actorSlotsReq[x][idEn][col] < 0) {
                actorSlotsReq[x][idEn][col] = slots[id];
            }
        } else if (actor.actorType == 5) {
            int id1 = glyphWidth(actor.attrs[3], 2);
            if (actor.attrs[0] == 6) {
                id1 += 30;
            }
            int id2 = glyphWidth(actor.attrs[3], 4);
            int col = slotColumn(actor);
            if (actorSlotsReq[id1][id2][col] < 0) {
                actorSlotsReq[id1][id2][col] = slots[id];
            }
        } else if (actor.actorType == 15 && preload != null) {
            if (actor.attrs[11] == 0) {
                preload[id] = 4;
            }
        }
        return toSet;
    }

    /**
     * Handles -2 marks only for slots 0..29. Per variant, the first -2 found triggers one action:
     * clearUnusedTiles on that slot's rows if the entry has a sprite, otherwise that entry goes
     * back to -1.
     */
    private static void clearStaleRefs() {
        for (int r1 = 0; r1 < 30; r1++) {
            for (int v = 0; v < 3; v++) {
                int col = 0;
                for (col = 0; col < tileCache1[r1].length; col++) {
                    // -2 marks tiles unloaded by rebuildSlots
                    if (tileCache1[r1][col][v] == -2) {
                        if (actorSlots[r1] >= 0) {
                            clearUnusedTiles(tileCache1[r1], sprites[actorSlots[r1]], v);
                        } else {
                            tileCache1[r1][col][v] = -1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Column, the third cache index, for an actor; it must be 0..2. Types without a column
     * attribute use 0.
     */
    static int slotColumn(Actor actor) {
        int index = -1;
        if (actor.actorType == 1) {
            index = 13;
        } else if (actor.actorType == 3) {
            index = 6;
        } else if (actor.actorType == 0) {
            index = 3;
        } else if (actor.actorType == 5) {
            return glyphWidth(actor.attrs[3], 3);
        }
        if (index >= 0) {
            return actor.attrs[index];
        }
        return 0;
    }

    // Attribute holding the variant of the given actor type
    static int typeVariant(Actor actor) {
        int index = -1;
        switch (actor.actorType) {
            case 10:
            case 11:
            case 17:
            case 20:
                index = 9;
                break;
            case 12:
                index = 10;
                break;
            case 13:
                index = 12;
                break;
            case 15:
                index = 16;
                break;
            case 21:
                index = 17;
                break;
            case 61:
                index = 12;
                break;
            case 62:
                index = 13;
                break;
            case 63:
                index = 12;
                break;
            case 302:
                index = 8;
                break;
            default:
                break;
        }
        // Unlisted types return 0, the same as variant 0.
        if (index >= 0) {
            return actor.attrs[index];
        }
        return 0;
    }
}
