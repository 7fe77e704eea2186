import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base canvas/game class. */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean initialized;
    private static int tickCount;
    private static boolean paused;
    private static int currentLevelName;
    private static boolean redrawNeeded;
    static Sprite[] sprites;
    static Sprite2[] spriteSets;
    private static int[] levelValues;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollXBuffered;
    private static int scrollY;
    private static boolean scrolling;
    private static int scrollYBuffered;
    private static int[][] effectStates;
    private static int activeEffect;
    static int hudResource;
    private static int menuIndex;
    static int levelTimer;
    private static int musicResource;
    private static int scrollXDelta;
    private static int bonusCount;
    private static int comboCount;
    static int scrollDx;
    static short[][] tileMap;
    static Actor scrollActor;
    static Actor[] decorations;
    static Actor[] enemies;
    static Actor[] platforms;
    static Actor[] projectiles;
    static Actor[] items;
    static Actor[] effects;
    private static Actor[] pickups;
    static Actor[] switches;
    static Actor[] hazards;
    static Actor[] spawnQueue;
    static Actor[] activeQueue;
    static Actor[] triggers;
    static Actor[] particles;
    private static Actor[] bosses;
    static Actor[] obstacles;
    static Actor[] movers;
    static Actor[] collectibles;
    private static Actor[] npcs;
    static Actor[] bullets;
    static int[][] spawnData;
    private static Actor[] sceneryActors;
    static Actor playerActor;
    private static Actor[] checkpoints;
    private static Actor[] companions;
    private static short[][][] roomLayouts;
    static short[][] roomFlags;
    private static byte[] roomState;
    static byte[] spriteIndices;
    private static byte[][][] roomObjects;
    private static int[][] pathData;
    static int currentRoom;
    private static Actor[] reserveActors;
    private static Actor cursorActor;
    private static short[] tileIds;
    private static short[] tileX;
    private static short[] tileY;
    private static boolean tilesLoaded;
    private static short[][] paletteData;
    private static byte[][] collisionMasks;
    private static byte[] collisionFlags;
    private static short[][] tileAnimations;
    private static Actor targetActor;
    static byte[] messageData;
    private static int[] messageOffsets;
    private static byte[] messageFlags;
    private static long[] timestamps;
    private static int messageCount;
    static Actor messageActor;
    private static int messageResource;
    private static byte[] eventTypes;
    private static byte[] eventArgs;
    private static byte[] eventTargets;
    private static byte[] eventStates;
    private static byte[] eventDelays;
    private static Dialog dialog;
    private static byte[] scriptCodes;
    private static byte[][] scriptArgs;
    private static byte[][] scriptTargets;
    private static short[][] scriptPositions;
    private static byte[][] scriptConditions;
    private static byte[][] scriptResults;
    private static int[][] scriptValues;
    private static byte[] scriptStates;
    private static short[] cursorPath;
    private static byte[] cursorFlags;
    private static byte[] visitedMarks;
    private static boolean progressTracking;
    private static byte[] bossDefeatedStore;
    private static int fadeLevel;
    static int fontResource;
    private static Actor shadowActor;
    private static short[] lineStarts;
    private static short[] lineEnds;
    static short[][][] layerFrames;
    static short[][][] layerOffsets;
    static short[][] layerBounds;
    static short[][] layerSizes;
    static short[][][] animFrames;
    static short[][] animTimes;
    private static short[][] animOffsets;
    static short[][] animBounds;
    static short[][][] animSequences;
    private static short[][] animLinks;
    private static short[][] animFlags;
    private static int[] bufferColors;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static int[] bufferRgb;
    static int[] fadeColors;
    private static short[][] overlayData;
    private static byte[] waveTypes;
    private static short[] waveTimes;
    private static byte[] waveCounts;
    private static int activeWaves;
    private static short[] waveX;
    private static boolean[] waveActive;
    private static short[] waveY;
    private static int[] waveTimers;
    private static byte[] waveStates;
    private static int[] wavePosX;
    private static int[] wavePosY;
    private static int[] waveSpeedX;
    private static int[] waveSpeedY;
    private static int[] waveDelays;
    private static boolean[][] visibleCells;
    private static boolean[][] solidCells;
    private static byte[][] cellTypes;
    private static int ambientTrack;
    private static int ambientResource;

    /** assigns sprite definitions to all loaded actors */
    private static void assignAllSprites() {
        // The player is assigned before Actor.resetSpriteState runs. Every other group is assigned
        // after it.
        assignActorSpriteDefinition(playerActor);
        Actor.resetSpriteState();
        for (int i = 0; i < enemies.length; i++)
            assignActorSpriteDefinition(enemies[i]);
        for (int i = 0; i < items.length; i++)
            assignActorSpriteDefinition(items[i]);
        for (int i = 0; i < pickups.length; i++)
            assignActorSpriteDefinition(pickups[i]);
        for (int i = 0; i < switches.length; i++)
            assignActorSpriteDefinition(switches[i]);
        for (int i = 0; i < hazards.length; i++)
            assignActorSpriteDefinition(hazards[i]);
        for (int i = 0; i < collectibles.length; i++)
            assignActorSpriteDefinition(collectibles[i]);
        for (int i = 0; i < npcs.length; i++)
            assignActorSpriteDefinition(npcs[i]);
        for (int i = 0; i < sceneryActors.length; i++)
            assignActorSpriteDefinition(sceneryActors[i]);
        for (int i = 0; i < effects.length; i++)
            assignActorSpriteDefinition(effects[i]);
        // Only obstacles of type 34 whose frameData[7] is 0 get a sprite here. Other obstacles
        // keep the sprite they have.
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].type == 34)
                if (obstacles[i].frameData[7] == 0)
                    assignActorSpriteDefinition(obstacles[i]);
        }
        // Particles may be absent. When present, they all share slot 33.
        if (particles != null) {
            for (int i = 0; i < particles.length; i++)
                particles[i].setSprite(sprites[33]);
        }
    }

    /** assigns the sprite matching the actor's kind and variant */
    private static void assignActorSpriteDefinition(Actor sprite) {
        // The kind is read from frameData[0] and the variant from frameData[1]. The general table
        // row is (kind - 4) * 30 + variant, so kind 5, variant 3 reads index 33. Kinds below 4
        // would give a negative index.
        int spriteStage = sprite.frameData[0];
        int variant = sprite.frameData[1];
        int index = 0;
        // Kind 8 uses index variant + 24, which is the same slot as kind 4 with that variant plus
        // 24. Kind 8, variant 2 reads index 26.
        if (sprite.frameData[0] == 8) {
            index = variant + 24;
        } else if (sprite.frameData[0] == 26){
            // Kind 26 skips the index table and uses the variant directly as a slot in sprites.
            sprite.setSprite(sprites[variant + 0]);
            return;
        } else {
            index = (spriteStage - 4) * 30 + variant;
        }
        // A negative entry means no sprite is mapped, and the actor keeps whatever sprite it
        // already has.
        if (spriteIndices[index] >= 0)
            sprite.setSprite(sprites[spriteIndices[index]]);
    }

    /** returns the sprite index for the given kind and variant */
    static int spriteIndexOf(int x, int k) {
        // Only the general row formula applies here. Kinds 8 and 26 resolve differently in
        // assignActorSpriteDefinition.
        return spriteIndices[(x - 4) * 30 + k];
    }

    /** releases the current level's actors, sprites and data; for a new game
     * also the shared sprite tables */
    static void clearLevel(boolean newGame) {
        SoundPlayer.stopAll();
        freeSlot(musicResource);
        musicResource = -1;
        scrollXDelta = 0;
        bonusCount = 0;
        comboCount = 0;
        levelTimer = 0;
        Actor.clearAll(0, playerActor);
        // secondMediaRemove, debugCheck and flagQueueReset below all equal newGame.
        boolean secondMediaRemove = newGame;
        if (newGame) {
            // Slot 18 must be filled on a new game. Slot 19 is optional.
            sprites[18].dispose();
            sprites[18] = null;
            if (sprites[19] != null) {
                sprites[19].dispose();
                sprites[19] = null;
            }
        }
        if (secondMediaRemove) {
            // This sweep runs before the switch loop below nulls slots 10 and 11. Sprites shared
            // with those slots are therefore still recognised and kept. Each freed entry is set to
            // -1 so a later lookup treats it as unmapped.
            for (int i = 0; i < spriteIndices.length; i++) {
                if (spriteIndices[i] >= 0) {
                    if (sprites[spriteIndices[i]] != null) {
                        if (sprites[spriteIndices[i]] != sprites[10]
                            && sprites[spriteIndices[i]] != sprites[11]) {
                            sprites[spriteIndices[i]].dispose();
                            sprites[spriteIndices[i]] = null;
                            spriteIndices[i] = -1;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < Actor.attrTable.length; i++) {
            Actor.attrTable[i] = null;
        }
        if (pathData != null) {
            for (int i = 0; i < pathData.length; i++) {
                pathData[i] = null;
            }
            pathData = null;
        }
        animFrames = null;
        animTimes = null;
        animOffsets = null;
        lineStarts = null;
        lineEnds = null;
        layerFrames = null;
        layerOffsets = null;
        layerBounds = null;
        layerSizes = null;
        animBounds = null;
        animSequences = null;
        animLinks = null;
        animFlags = null;
        spriteSets[17] = null;
        clearTimers();
        resetAllTiles();
        activeWaves = 0;
        waveTypes = null;
        waveX = null;
        waveActive = null;
        waveY = null;
        waveTimers = null;
        waveStates = null;
        wavePosX = null;
        wavePosY = null;
        waveSpeedX = null;
        waveSpeedY = null;
        waveDelays = null;
        waveTimes = null;
        waveCounts = null;
        scriptCodes = null;
        scriptArgs = null;
        scriptTargets = null;
        scriptPositions = null;
        scriptConditions = null;
        scriptResults = null;
        scriptValues = null;
        scriptStates = null;
        eventTypes = null;
        eventStates = null;
        eventDelays = null;
        eventArgs = null;
        eventTargets = null;
        dialog.close(false);
        dialog = null;
        visibleCells = null;
        solidCells = null;
        cellTypes = null;
        freeSlot(ambientResource);
        ambientTrack = -1;
        for (int i = 0; i < enemies.length; i++)
            enemies[i].release(newGame);
        for (int i = 0; i < platforms.length; i++)
            platforms[i].release(newGame);
        for (int i = 0; i < items.length; i++) {
            // For kind 26 items, the sprite's timeStep is dropped before release.
            if (items[i].frameData[0] == 26)
                items[i].sprite.timeStep = null;
            items[i].release(newGame);
        }
        // Effects are not released. Only their sprite, timeStep and frameData references are
        // dropped.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].sprite != null) {
                effects[i].sprite.timeStep = null;
                effects[i].sprite = null;
            }
            effects[i].frameData = null;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].release(newGame);
        }
        for (int i = 0; i < switches.length; i++) {
            // A kind 6 switch drops the references in slots 10 and 11 without disposing them. The
            // sprite sweep at 36 and above then no longer matches against them.
            if (switches[i].frameData[0] == 6) {
                sprites[10] = null;
                sprites[11] = null;
            }
            switches[i].release(newGame);
        }
        for (int i = 0; i < hazards.length; i++)
            hazards[i].release(newGame);
        for (int i = 0; i < obstacles.length; i++)
            obstacles[i].release(newGame);
        for (int i = 0; i < movers.length; i++)
            movers[i].release(newGame);
        for (int i = 0; i < collectibles.length; i++)
            collectibles[i].release(newGame);
        for (int i = 0; i < npcs.length; i++)
            npcs[i].release(newGame);
        Actor.releaseAll(sceneryActors, newGame);
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].release(newGame);
        }
        projectiles = null;
        // Bullets and the player are always released with false, whatever newGame is.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].release(false);
        }
        bullets = null;
        playerActor.release(false);
        spawnData = null;
        enemies = null;
        platforms = null;
        items = null;
        effects = null;
        pickups = null;
        switches = null;
        hazards = null;
        obstacles = null;
        movers = null;
        collectibles = null;
        npcs = null;
        sceneryActors = null;
        checkpoints = null;
        playerActor = null;
        roomState = null;
        // Room tables survive a clear that is not a new game. Only roomFlags is reset there.
        if (newGame) {
            spriteIndices = null;
            roomObjects = null;
            roomLayouts = null;
            roomFlags = null;
        } else
            clearFlags(roomFlags, 1048);
        // Each queue slot is nulled before the array itself is dropped.
        for (int i = 0; i < spawnQueue.length; i++)
            spawnQueue[i] = null;
        spawnQueue = null;
        for (int i = 0; i < activeQueue.length; i++)
            activeQueue[i] = null;
        activeQueue = null;
        for (int i = 0; i < triggers.length; i++)
            triggers[i].release(newGame);
        triggers = null;
        for (int i = 0; i < particles.length; i++)
            particles[i].sprite = null;
        particles = null;
        for (int i = 0; i < decorations.length; i++)
            decorations[i].sprite = null;
        decorations = null;
        for (int i = 0; i < bosses.length; i++)
            bosses[i].release(newGame);
        bosses = null;
        collisionMasks = null;
        collisionFlags = null;
        tileIds = null;
        tileX = null;
        tileY = null;
        tilesLoaded = false;
        tileAnimations = null;
        tileMap = null;
        scrollActor = null;
        boolean debugCheck = newGame;
        activeEffect = -1;
        if (spriteSets[8] != null) {
            if (spriteSets[8].timeStep != null) {
                // The timeStep of set 8 is disposed only on a new game. Otherwise only the
                // reference is dropped.
                if (debugCheck)
                    spriteSets[8].timeStep.dispose();
                spriteSets[8].timeStep = null;
            }
        }
        // Requires effectStates to have at least 10 rows. Only element 0 of each row is reset.
        for (int i = 0; i < 10; i++)
            effectStates[i][0] = 0;
        Actor.releaseShared(newGame);
        overlayData = null;
        messageData = null;
        messageOffsets = null;
        messageFlags = null;
        timestamps = null;
        messageActor = null;
        // A value of -1 marks no message resource, so freeing happens at most once per load.
        if (messageResource >= 0) {
            freeSlot(messageResource);
            messageResource = -1;
        }
        bufferColors = null;
        backBuffer = null;
        backBufferGraphics = null;
        bufferRgb = null;
        fadeColors = null;
        Actor.clearCaches();
        // This still uses the old currentRoom. applyLevel changes the room only after this call
        // returns.
        if (newGame)
            clearPage(7 + currentRoom);
        resetQueues(true);
        cursorActor = null;
        cursorPath = null;
        cursorFlags = null;
        Actor.entityTable = null;
        if (newGame) {
            // Slots from 36 upward are disposed on a new game, except those sharing a sprite with
            // slot 10 or 11.
            for (int i = 36; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] != sprites[10]
                        && sprites[i] != sprites[11]) {
                        sprites[i].dispose();
                        sprites[i] = null;
                    }
                }
            }
        }
        messageCount = 0;
        paletteData = null;
        setPaletteIndex(0);
        freeSlot(Actor.bodyResource);
        freeSlot(Actor.effectResource);
        freeSlot(Actor.iconResource);
        Actor.resetResources();
        freeSlot(scrollDx);
        freeSlot(fontResource);
        freeSlot(hudResource);
        Actor.cursorSprite = null;
        Actor.lastKeyCode = null;
        resetMode(0);
        targetActor = null;
        boolean flagQueueReset = newGame;
        shadowActor = null;
        if (flagQueueReset)
            bossDefeatedStore = null;
        // The fade level restarts at 31.
        fadeLevel = 31;
        spriteSets[25] = null;
        spriteSets[25] = null;
        spriteSets[26] = null;
        // These run last, after every reference above has been dropped.
        clearQueue();
        collectGarbage();
        showScreen(4, true);
    }

    /** clears the level; with progress tracking on, resets the current room's
     * marks and switches to the given room */
    private static void applyLevel(int newRoom) {
        // Everything is stopped and no longer running before the level data is torn down.
        freezeAll();
        setRunning(false);
        clearLevel(true);
        if (progressTracking) {
            int previousRoom = currentRoom;
            // Each room owns 64 marks. Room 2 covers indices 128 to 191.
            int firstIndex = previousRoom * 64;
            int cleanupIndices = 64 * (previousRoom + 1);
            // The reset stops at the end of the room's block, at the end of the array, or at the
            // first mark that is already -1.
            for (int i = firstIndex;
                 i < visitedMarks.length
                 && i < cleanupIndices
                 && visitedMarks[i] > -1; i++) {
                visitedMarks[i] = -1;
            }
            currentRoom = newRoom;
            setScreenMode(3);
        }
    }

    /** loads the provided room's data without changing the current room */
    private static void previewLevel(int previewRoom) {
        int tempRoom = currentRoom;
        currentRoom = previewRoom;
        loadLevel(true, false);
        currentRoom = tempRoom;
    }
}
