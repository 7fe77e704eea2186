import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game state lives in static fields. Positions and the camera are fixed point with 14 fraction
 * bits, and tiles are 16 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static long lastFrameTime;

    static long frameTime;

    private static int[] keyCodes;

    static int pressedKeys;

    static int heldKeys;

    static int releasedKeys;

    private static boolean suspended;

    private static int[] keyRepeat;

    private static boolean soundOn;

    public static int lastKeyCode;

    private static boolean menuOpen;

    static int mapHeight;

    private static boolean running;

    private static boolean actionFlag;

    static int gameState;

    static int subMode;

    static int cameraMode2;

    private static boolean clipEnabled;

    private static boolean loaded;

    static Sprite[] sprites;

    static Sprite2[] hudAnims;

    private static boolean dirty;

    private static boolean confirmed;

    private static boolean scrollLocked;

    private static int scrollSpeed;

    private static boolean animating;

    private static int chapter;

    private static boolean bossAlive;

    private static boolean hintShown;

    private static int cameraTargetX;

    private static int[] scrollBounds;

    private static int[] viewport;

    private static boolean fadeActive;

    private static int fadeLevel;

    private static boolean skipAllowed;

    private static int skipCount;

    private static int[] cursorPos;

    private static int[] bottomPanelLayout;

    private static int[][] contextState;

    private static int activeContext;

    private static int contextCount;

    private static int lineHeight;

    private static int baseY;

    private static int hudY;

    static int bombCount;

    private static int hudX;

    private static int hudState;

    private static int pulseStep;

    static Actor[] particles;

    static Actor[] enemies;

    static Actor[] bullets;

    static Actor[] coins;

    static Actor[] itemSprites;

    static Actor[] bulletSprites;

    private static Actor[] pickupSprites;

    static Actor[] pendingActors;

    static Actor[] overlayActors;

    static Actor[] backgroundSprites;

    static Actor[] doors;

    static Actor[] dialogSprites;

    static Actor[] effectSprites;

    private static Actor[] emitterActors;

    static Actor[] scriptedActors;

    static Actor[] enemyShots;

    static Actor[] borderElements;

    private static Actor[] decorations;

    static Actor[] auras;

    private static Actor[] checkpointSprites;

    static Actor player;

    private static short[][][] tileMap;

    static short[][] tileFlags;

    private static byte[] configBytes;

    static byte[] actorSlots;

    static byte[] settings;

    static int drawCount;

    static int npcCount;

    static Actor[] npcs;

    static int bonusCount;

    static Actor[] bonusQueue;

    private static int blockCount;

    private static Actor[] interactables;

    private static int itemCount;

    private static Actor[] activeItems;

    private static int dirtyCount;

    static int navState;

    static int cameraX;

    static int cameraY;

    private static short[] soundIds;

    private static boolean canSave;

    private static short[][] scriptTable;

    private static int[][] timerTable;

    static byte[] script;

    private static byte[] scriptVars;

    private static long[] timestamps;

    static int scriptPos;

    static Actor defaultUnit;

    private static boolean autoAdvance;

    private static int restoreAnim;

    private static int restoreFromAnim;

    private static Sprite2[][] animFrames;

    /**
     * One row per particle, 150 per emitter: [0], [1] position, [2], [3] velocity, [4], [5]
     * per-frame acceleration, [6] remaining life, [7] animation.
     */
    private static int[][] particles2;

    /**
     * One row per emitter: [0], [1] position, [2] spawn timer, [3] remaining emit time, [4] active
     * when 1, [5] type index into animFrames4 and animEvents, [6] to [9] line-spawn values, [10]
     * base angle.
     */
    static int[][] instrumentTable;

    private static Actor[] emitterOwners;

    private static int liveParticles;

    private static int particlesPerEmitter;

    private static int chatIndex;

    private static byte[][] tileCharges;

    private static short[][] tileDelays;

    private static byte[][] tileStates;

    private static byte[] tileQueue;

    private static int queueCount;

    static int levelId;

    private static int camOffsetX2;

    private static int camOffsetY2;

    static boolean autoAim;

    private static short[][] animFrames4;

    private static short[][] animEvents;

    private static int[] cameraState;

    private static int cinematicPhase;

    private static Image backBuffer2;

    private static short[] fontWidths;

    private static Actor[] linkedActors;

    private static int[] linkFlags;

    private static int[] linkTargets;

    private static InputStream resourceStream;

    private static int layerCount;

    private static MIDlet midlet;

    /**
     * Advances one frame. frameTime is treated as milliseconds: rates are given per second and
     * scaled by frameTime / 1000.
     */
    private static void updateFrame(boolean paused) {
        updateTiles();
        chatIndex = 0;
        // SubModes 5 and 2 skip the full world update and run only their own reduced update in the
        // switch below.
        if (subMode != 5 && subMode != 2) {
            player.update();
            for (int n = 0; n < backgroundSprites.length; n++) {
                backgroundSprites[n].update();
            }
            for (int n = 0; n < doors.length; n++) {
                doors[n].update();
            }
            Actor.preUpdate();
            for (int n = 0; n < dialogSprites.length; n++) {
                dialogSprites[n].update();
            }
            for (int n = 0; n < effectSprites.length; n++) {
                effectSprites[n].update();
            }
            for (int n = 0; n < particles.length; n++) {
                particles[n].update();
            }
            for (int n = 0; n < enemies.length; n++) {
                enemies[n].update();
            }
            for (int n = 0; n < coins.length; n++) {
                coins[n].update();
            }
            for (int n = 0; n < itemSprites.length; n++) {
                itemSprites[n].update();
            }
            for (int n = 0; n < bulletSprites.length; n++) {
                bulletSprites[n].update();
            }
            for (int n = 0; n < pickupSprites.length; n++) {
                pickupSprites[n].update();
            }
            for (int n = 0; n < decorations.length; n++) {
                decorations[n].update();
            }
            // Count live particles; each emitter owns a block of 150 particle slots
            liveParticles = 0;
            // Reset every frame, so the budget only shrinks in a frame whose live count is over
            // 1000.
            particlesPerEmitter = 150;
            int activeEmitters = 0;
            for (int row = 0; row < instrumentTable.length; row++) {
                if (instrumentTable[row][4] == 1) {
                    int emitter = row;
                    if (row >= 0 && emitter < instrumentTable.length) {
                        short[] type = animFrames4[instrumentTable[emitter][5]];
                        // Emitter N owns rows N * 150 to N * 150 + 149 of particles2. particles2
                        // must hold 150 rows for every row of instrumentTable.
                        int first = emitter * 150;
                        short count = 150;
                        // The scan covers min(150, type[8]) slots, so type[8] sets how many of the
                        // emitter's 150 slots it uses.
                        if (150 > type[8]) {
                            count = type[8];
                        }
                        int end = first + count;
                        for (int cell = first; cell < end; cell++) {
                            if (particles2[cell][6] > 0) {
                                liveParticles++;
                            }
                        }
                    }
                    activeEmitters++;
                }
            }
            // Share a budget of 1000 particles between the active emitters
            if (liveParticles > 1000 && activeEmitters > 0) {
                // With more than 1000 live particles and 8 active emitters, each emitter updates
                // only its first 1000 / 8 = 125 slots this frame. Slots past that budget keep
                // their state but are neither moved nor counted.
                particlesPerEmitter = 1000 / activeEmitters;
            }
            liveParticles = 0;
            for (int row = 0; row < instrumentTable.length; row++) {
                if (instrumentTable[row][4] == 1) {
                    int emitter = row;
                    int elapsed = (int) frameTime;
                    if (emitter >= 0 && emitter < instrumentTable.length) {
                        short[] type = animFrames4[instrumentTable[emitter][5]];
                        int first = emitter * 150;
                        if (instrumentTable[emitter][3] > 0) {
                            instrumentTable[emitter][3] -= elapsed;
                            if (instrumentTable[emitter][3] < 0) {
                                instrumentTable[emitter][3] = 0;
                            }
                        }
                        boolean alive = false;
                        int end = first + particlesPerEmitter;
                        for (int cell = first; cell < end; cell++) {
                            int[] particle = particles2[cell];
                            // A particle whose life has reached exactly 0 still gets this update.
                            // Slots with life <= 0 can be reused by the spawn loop below.
                            if (particle[6] >= 0) {
                                particle[6] -= elapsed;
                                particle[0] += particle[2] * elapsed;
                                particle[1] += particle[3] * elapsed;
                                // type[2] is added to [3] per second, and type[3] pulls [2] toward
                                // zero per second without crossing it. Both are scaled by elapsed
                                // / 1000, so a rate under 1000 adds nothing on a 1 ms frame.
                                particle[3] += type[2] * elapsed / 1000;
                                if (particle[2] > 0) {
                                    particle[2] -= type[3] * elapsed / 1000;
                                    if (particle[2] < 0) {
                                        particle[2] = 0;
                                    }
                                } else if (particle[2] < 0) {
                                    particle[2] += type[3] * elapsed / 1000;
                                    if (particle[2] > 0) {
                                        particle[2] = 0;
                                    }
                                }
                                // The per-frame accelerations in [4] and [5] are added once per
                                // frame, whatever the frame length.
                                particle[3] += particle[5];
                                particle[2] += particle[4];
                                liveParticles++;
                                alive = true;
                            }
                        }

                        // New particles are released only while the emitter's remaining time [3]
                        // is nonzero. Once it reaches 0, the emitter waits until no particle is
                        // left and is then shut down below.
                        if (instrumentTable[emitter][3] != 0) {
                            instrumentTable[emitter][2] += elapsed;

                            // [2] accumulates elapsed time, and a burst fires every type[7] of it.
                            // Time over the threshold is dropped, not carried into the next
                            // interval.
                            if (instrumentTable[emitter][2] >= type[7]) {
                                instrumentTable[emitter][2] = 0;

                                int index = emitter;
                                if (emitter >= 0 && index < instrumentTable.length) {
                                    short[] spawnType = animFrames4[instrumentTable[index][5]];
                                    short[] events = animEvents[instrumentTable[index][5]];
                                    int base = index * 150;
                                    // At most spawnType[6] particles are placed per burst, and
                                    // fewer if free slots run out. A value of 0 or less still
                                    // places one.
                                    int remaining = spawnType[6];
                                    short count = 150;
                                    if (150 > spawnType[8]) {
                                        count = spawnType[8];
                                    }
                                    int spawnEnd = base + count;
                                    for (int cell = base; cell < spawnEnd; cell++) {
                                        int[] particle = particles2[cell];
                                        // This is written for every scanned slot, live ones
                                        // included, before the free check.
                                        particle[7] = events[1];
                                        if (particle[6] <= 0) {
                                            int px = instrumentTable[index][0];
                                            int py = instrumentTable[index][1];
                                            if (instrumentTable[index][9] > 0) {
                                                // With [9] > 0, particles start along a line: x
                                                // moves by offset pixels and y by -offset * [7] /
                                                // [6] + [8] pixels. [6] must be nonzero then.
                                                // Example: offset 5, [7] 2, [6] 1, [8] 0 gives +5 px
                                                // in x and -10 px in y.
                                                int offset = nextRandom() % instrumentTable[index][9];
                                                py += (instrumentTable[index][7] * -offset / instrumentTable[index][6]
                                                        + instrumentTable[index][8]) << 14;
                                                px = (offset << 14) + instrumentTable[index][0];
                                            }
                                            // spawnType[1] and, at 413, events[3] are used as
                                            // moduli, so they must be nonzero. sinFixed(90 -
                                            // angle) serves as the cosine, so angles are in
                                            // degrees.
                                            int angle = instrumentTable[index][10] + nextRandom() % spawnType[1];
                                            int spread = events[4];
                                            if (events[5] > 0) {
                                                spread += nextRandom() % events[5];
                                            }

                                            particle[0] = px;
                                            particle[1] = py;
                                            particle[2] = (spawnType[4] * sinFixed(angle) << 6) / 1000;
                                            particle[3] = (spawnType[4] * sinFixed(90 - angle) << 6) / 1000;
                                            // events[4] plus up to events[5] random is a
                                            // percentage of the start velocity, added to it each
                                            // frame. Example: spread 10 on a velocity of 500 adds
                                            // 50 per frame.
                                            particle[4] = spread * particle[2] / 100;
                                            particle[5] = spread * particle[3] / 100;
                                            particle[6] = events[2] + nextRandom() % events[3];
                                            particle[8] = 0;
                                            // The life is split evenly over the animation frames,
                                            // so frameLimit of that animation must not be 0.
                                            particle[9] = particle[6] / animFrames[events[0]][particle[7]].frameLimit;
                                            if (--remaining <= 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!alive) {
                            int index = emitter;
                            instrumentTable[index][4] = 0;
                            if (emitterOwners[index] != null) {
                                switch (emitterOwners[index].type) {
                                    case 18:
                                        Actor.onEmitterDone(emitterOwners[index], index);
                                        break;

                                    case 301:
                                        Actor.onEffectDone(emitterOwners[index]);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            emitterOwners[index] = null;
                            emitterActors[index].attrs[0] = -1;
                        }
                    }
                }
            }

            // The count is cleared again here, so it is not kept past the particle pass.
            liveParticles = 0;
            for (int n = 0; n < auras.length; n++) {
                auras[n].update();
            }

            // cameraMode2 0 runs the bonus queue and 2 the mounted update. Other modes run
            // neither.
            if (cameraMode2 == 0) {
                Actor.updateQueue(bonusQueue, bonusCount);
            } else if (cameraMode2 == 2) {
                Actor.updateMounted(player);
            }
            for (int n = 0; n < enemyShots.length; n++) {
                enemyShots[n].update();
            }

            Actor.postUpdate();
        }
        switch (subMode) {
            case 0:
                for (int n = 0; n < itemCount; n++)
                    activeItems[n].update();

                for (int n = 0; n < checkpointSprites.length; n++)
                    checkpointSprites[n].update();

                // The spotlight is set only around the interact call and cleared after it.
                setActiveSprite(Actor.spotlight);
                Actor.interact(player, npcs, npcCount);
                setActiveSprite(null);
                break;

            case 1:
                if (!hasActiveElement()) {
                    boolean flag = false;
                    // Skip forward through the script to the next stop opcode
                    if (skipCount > 0 && (pressedKeys & 0x80000) != 0 && skipAllowed) {
                        autoAdvance = true;
                        int opcode;
                        do {
                            opcode = script[scriptPos] & 0xff;
                            flag = hasActiveElement();
                        } while (opcode != 177 && opcode != 183 && !flag);
                        autoAdvance = false;
                    }
                    // If nothing became active, the rest of case 1 waits for a later frame.
                    if (!flag)
                        break;
                }
                // The saved animation is restored only if the unit still shows restoreFromAnim.
                // Both values are cleared either way, so this is a one-shot.
                if (defaultUnit != null && (defaultUnit.type == 1 || defaultUnit.type == 3) &&
                        restoreAnim > -1 && defaultUnit.sprite.anim == restoreFromAnim)
                    defaultUnit.sprite.setAnim(restoreAnim);
                restoreAnim = -1;
                restoreFromAnim = -1;
                if (defaultUnit != null && (defaultUnit.type == 1 || defaultUnit.type == 3)) {
                    int n1 = defaultUnit.attrs[16];
                    if (n1 > -1 && (linkFlags[n1] & 4) != 0) {
                        // Bit 4 is cleared first, so the linked animation is applied once per time
                        // the bit is set.
                        linkFlags[n1] &= ~4;
                        if (linkTargets[n1] != -1) {
                            Actor linked = linkedActors[linkTargets[n1]];
                            if (linked.type == 1 || linked.type == 3) {
                                Sprite2 bm1 = linked.sprite;
                                int l3 = linkFlags[n1];
                                // -65536 is 0xFFFF0000. The loop finds its lowest set bit, 16, so
                                // the animation index is taken from the upper 16 bits of the link
                                // flags. Example: 0x00030004 gives animation 3.
                                int i4 = -65536;
                                int j4;
                                for (j4 = 0; j4 < 32; j4++)
                                    if ((i4 & 1 << j4) != 0)
                                        break;

                                bm1.setAnim((l3 & i4) >> j4);
                            }
                        }
                    }
                }
                break;

            case 2:
                player.update();
                for (int n = 0; n < auras.length; n++)
                    auras[n].update();

                Actor.interact(player, npcs, npcCount);
                break;

            case 4:
                for (int n = 0; n < itemCount; n++)
                    if (activeItems[n].type == 5)
                        activeItems[n].update();

                switch (cinematicPhase) {
                    case 0:
                        if (cameraState[11] == 0) {
                            boolean flag1 = cameraMode2 == 1;
                            int i1 = (int) frameTime;
                            boolean flag6 = false;
                            if (flag1) {
                                // 3768320 is 230 << 14, so [3] moves 230 units per second, clamped
                                // to 50 << 14 (819200) going down and 100 << 14 (1638400) going
                                // up.
                                cameraState[3] -= i1 * 3768320 / 1000;
                                if (cameraState[3] <= 819200) {
                                    cameraState[3] = 819200;
                                    flag6 = true;
                                }
                            } else {
                                cameraState[3] += i1 * 3768320 / 1000;
                                if (cameraState[3] >= 1638400) {
                                    cameraState[3] = 1638400;
                                    flag6 = true;
                                }
                            }
                            int i7 = cameraState[3] >> 14;
                            int j9 = (cameraState[2] * i7) / 100;
                            int j10 = cameraState[1] + j9;
                            // Map width in pixels is the tile count times 16.
                            setActiveRegion(0, 0, tileMap[0].length << 4, j10, 1, -1, false);
                            if (flag1) {
                                if (flag6) {
                                    cameraState[6] = cameraState[5];
                                } else {
                                    // k10 runs from 100 at [3] = 50 to 0 at [3] = 100. It blends
                                    // [6] between [5] and 100 << 14. Example: [3] = 75 << 14 gives
                                    // k10 = 50, halfway.
                                    int k10 = 100 - ((cameraState[3] - 819200) >> 14) * 100 / 50;
                                    cameraState[6] = 1638400 + (k10 * (cameraState[5] - 1638400)) / 100;
                                }
                            } else if (flag6) {
                                cameraState[6] = 1638400;
                            } else {
                                int k10 = 100 - ((cameraState[3] - 819200) >> 14) * 100 / 50;
                                cameraState[6] = 1638400 + (k10 * (cameraState[5] - 1638400)) / 100;
                            }
                            boolean flag11 = false;
                            if (flag1) {
                                // 2785280 is 170 << 14, a player speed of 170 pixels per second
                                // toward cameraState[0].
                                player.sprite.y -= (i1 * 2785280) / 1000;
                                if (player.sprite.y <= cameraState[0]) {
                                    player.sprite.y = cameraState[0];
                                    flag11 = true;
                                }
                            } else {
                                player.sprite.y += (i1 * 2785280) / 1000;
                                if (player.sprite.y >= cameraState[0]) {
                                    player.sprite.y = cameraState[0];
                                    flag11 = true;
                                    if (player.sprite.anim == 13)
                                        Actor.setAnimation(player, 17, -1);
                                }
                            }
                            if (flag1 && player.sprite.anim == 0 && player.sprite.isFinished())
                                Actor.setAnimation(player, 4, -1);
                            // The mode switches only once both the camera value and the player
                            // have reached their targets. A frame where only one arrives keeps the
                            // cinematic running.
                            if (flag11 && flag6) {
                                Actor.setMounted(player, flag1);
                                cameraMode2 = flag1 ? 2 : 0;
                                if (flag1) {
                                    Actor.setControlMode(4112);
                                    // 262144 is 16 << 14, one 16-pixel tile.
                                    player.sprite.y += 262144;
                                    Actor.setVisible(player, false);
                                } else {
                                    resetCursorPosition();
                                    clearActiveRegion();
                                    navigateTo(player);
                                    Actor.setControlMode(16388);
                                    Actor.attachCamera(0, player);
                                    hudAnims[5].setAnim(24);
                                }
                                setState(gameState, 0);
                                resetScroll();
                            }
                            break;
                        }
                        boolean flag2 = cameraMode2 == 3;
                        int j1 = (int) frameTime;
                        boolean flag7 = false;
                        if (flag2) {
                            // In this branch [3] ranges down to 0 rather than 50 << 14.
                            cameraState[3] -= j1 * 3768320 / 1000;
                            if (cameraState[3] <= 0) {
                                cameraState[3] = 0;
                                flag7 = true;
                            }
                        } else {
                            cameraState[3] += j1 * 3768320 / 1000;
                            if (cameraState[3] >= 1638400) {
                                cameraState[3] = 1638400;
                                flag7 = true;
                            }
                        }
                        if (flag2 && flag7)
                            navigateToAt(player, 300, 0, 0);
                        boolean flag3 = false;
                        if (flag2) {
                            flag3 = player.sprite.isFinished();
                        } else {
                            player.sprite.y += (j1 * 2785280) / 1000;
                            if (player.sprite.y >= cameraState[0]) {
                                player.sprite.y = cameraState[0];
                                if (player.sprite.anim == 13) {
                                    Actor.setAnimation(player, 55, 0);
                                    // Play animation 55 backwards from its last frame
                                    Sprite2 sprite = player.sprite;
                                    sprite.setAnim(55);
                                    sprite.loopCount = 0;
                                    sprite.direction = -1;
                                    if (sprite.direction == 1) {
                                        sprite.frameLimit = sprite.animSet.frameCount(sprite.anim) - 1;
                                    } else {
                                        sprite.frameLimit = 0;
                                        sprite.frame = sprite.animSet.frameCount(sprite.anim) - 1;
                                    }
                                    player.sprite.frame--;
                                } else if (player.sprite.anim == 55 && player.sprite.isFinished()) {
                                    flag3 = true;
                                    Actor.setControlMode(4112);
                                    Actor.setVisible(player, false);
                                    player.sprite.y = cameraState[0];
                                    Actor.setAnimation(player, 53, -1);
                                    setNavState(4);
                                }
                            }
                        }
                        if (flag3 && flag7) {
                            if (flag2) {
                                resetCursorPosition();
                                cameraMode2 = 0;
                                setState(gameState, 0);
                                Actor.setControlMode(16388);
                                Actor.attachCamera(0, player);
                                Actor.setMounted(player, !flag2);
                                player.sprite.y -= Actor.mountOffset << 14;
                            } else {
                                cameraMode2 = 2;
                                cinematicPhase = 1;
                                Actor.setMounted(player,
                                        !flag2);
                                setNavState(4);
                            }
                            resetScroll();
                        }
                        break;

                    case 1:
                        // 0x102 and 0x4004 are the same masks used for facing in the interact
                        // probe below.
                        if ((pressedKeys & 0x102) != 0) {
                            if (cameraMode2 == 2) {
                                cameraMode2 = 3;
                                cameraState[3] = 1638400;
                            }
                            Actor.setAnimation(player, 55, -1);
                            cinematicPhase = 0;
                        }
                        if ((pressedKeys & 0x4004) != 0) {
                            Actor.dismount(player);
                            resetGame2();
                        }
                        break;

                    case 2:
                        int k1 = (int) frameTime;
                        boolean flag8 = false;
                        player.sprite.y -= (k1 * 2785280) / 1000;
                        if (player.sprite.y <= cameraState[0]) {
                            player.sprite.y = cameraState[0];
                            flag8 = true;
                        }
                        if (player.sprite.anim == 0 && player.sprite.isFinished())
                            Actor.setAnimation(player, 4, -1);
                        if (flag8) {
                            Actor.setControlMode(4112);
                            player.sprite.y += 262144;
                            Actor.setVisible(player,
                                    false);
                            Actor.setAnimation(player, 53, -1);
                            cinematicPhase = 1;
                            setNavState(4);
                        }
                        break;

                    case 3:
                        if (navState == 4) {
                            Actor.setAnimation(player, 13, -1);
                            cinematicPhase = 0;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                if (cameraMode2 == 0) {
                    Actor.updateQueue(bonusQueue, bonusCount);
                } else if (cameraMode2 == 2) {
                    Actor.updateMounted(player);
                }
                player.update();
                for (int n = 0; n < itemCount; n++)
                    if (activeItems[n].type == 5 && Actor.isOnScreen(activeItems[n]))
                        activeItems[n].update();

                for (int n = 0; n < particles.length; n++)
                    if (particles[n].type == 302)
                        particles[n].sprite.tick();

                if (borderElements != null) {
                    for (int n = 0; n < borderElements.length; n++)
                        borderElements[n].update();
                }

                setActiveSprite(Actor.spotlight);
                Actor.interact(player, npcs, npcCount);
                setActiveSprite(null);
                setState(gameState, 0);
                break;

            default:
                break;
        }
        if (gameState == 7 && subMode != 5 && subMode != 2) {
            if (borderElements != null) {
                for (int n = 0; n < borderElements.length; n++) {
                    borderElements[n].update();
                }
            }
            if (overlayActors != null) {
                for (int n = 0; n < overlayActors.length; n++) {
                    overlayActors[n].update();
                }
            }
        }

        if (gameState == 7) {
            Actor.updateTriggers();
            // Queue entries are 4 bytes: column, row, amount, slot
            int remaining = queueCount;
            // Entries are 4 bytes: column, row, amount, slot. A column byte of -1 marks a free
            // entry. remaining stops the scan after queueCount live entries, whether or not they
            // fired.
            for (int entry = 0; entry < tileQueue.length && remaining > 0; entry += 4) {
                if (tileQueue[entry] == -1) continue;
                int slot = tileQueue[entry + 3] & 0xff;
                int col = tileQueue[entry] & 0xff;
                int row = tileQueue[entry + 1] & 0xff;
                // The delay is read as unsigned 16-bit, 0 to 65535.
                if (isSlotReady(slot, tileDelays[col][row] & 0xffff)) {
                    freeSlot(slot);
                    int amount = tileQueue[entry + 2] & 0xff;
                    // The subtraction wraps in a byte instead of clamping. Example: charge 3 minus
                    // 5 stores -2, read back as 254.
                    tileCharges[col][row] = (byte) ((tileCharges[col][row] & 0xff) - amount);
                    tileQueue[entry] = -1;
                    queueCount--;
                }
                remaining--;
            }

        }
        hudAnims[12].tick();
        hudAnims[7].tick();
        hudAnims[10].tick();
        // Runs after all actor updates, so it sees this frame's positions.
        updateCamera();
        if (gameState == 7) {
            resetQueues(false);
            Actor[] pending = pendingActors;
            int length = pendingActors.length;
            if (pending != null) {
                for (int n = 0; n < length; n++) {
                    boolean flag = pending[n].type == 5;
                    boolean flag4 = false;
                    if (flag)
                        flag4 = Actor.isActive(pending[n]);
                    // An actor is kept unless it is type 5 and inactive or out of view, or type 21
                    // and not awake. A type-5 actor that is active but out of view is deactivated
                    // instead.
                    boolean flag5 = !(flag && (!flag4 || !Actor.isInView(pending[n]))
                            || pending[n].type == 21 && !Actor.isAwake(pending[n]));
                    if (flag5) {
                        Actor actor = pending[n];
                        // activeItems holds at most 60. Actors beyond that are not listed this
                        // frame.
                        if (itemCount < 60) {
                            activeItems[itemCount++] = actor;
                        }
                    } else if (flag && flag4) {
                        Actor.deactivate(pending[n]);
                    }
                }
            }
            pruneObjects(enemies, enemies.length);
            pruneObjects(coins, coins.length);
            pruneObjects(backgroundSprites, backgroundSprites.length);
            pruneObjects(doors, doors.length);
            pruneObjects(itemSprites, itemSprites.length);
            pruneObjects(pickupSprites, pickupSprites.length);
            pruneObjects(borderElements, borderElements.length);
            pruneObjects(decorations, decorations.length);
            pruneObjects(auras, auras.length);
            pruneObjects(checkpointSprites, checkpointSprites.length);
            pruneObjects(overlayActors, overlayActors.length);
            pruneObjects(emitterActors, emitterActors.length);
            pruneObjects(bullets, bullets.length);
            // Only the first itemCount entries are live, so the count is passed instead of the
            // array length.
            pruneObjects(activeItems, itemCount);
            pruneObjects(bulletSprites, bulletSprites.length);
            Actor.sortByDepth(enemyShots);
            if (hasPlatformFlag(player.sprite))
                enqueue(player);
            pruneObjects(dialogSprites, dialogSprites.length);
            pruneObjects(particles, particles.length);
            pruneObjects(effectSprites, effectSprites.length);
            for (int n = 0; n < overlayActors.length; n++)
                Actor.updateOverlay(overlayActors[n]);

            // Both bounds are inclusive.
            if (drawCount > 0)
                quickSortRange(0, drawCount - 1);
            if (subMode == 0) {
                // Pick the nearest interactable object in front of the player
                defaultUnit = null;
                Actor[] candidates = interactables;
                // Positions carry 14 fraction bits. Pixels divided by 16 give tile coordinates.
                int k6 = (player.sprite.x >> 14) / 16;
                int i7 = (player.sprite.y >> 14) / 16;
                int j7 = -1;
                // This is the starting "no match" distance. Only a strictly smaller layer
                // difference replaces the best, so ties keep the earlier candidate.
                int k7 = 68848;
                for (int k9 = 0; k9 < blockCount; k9++) {
                    boolean flag10 = false;
                    if (candidates[k9].type == 13) {
                        flag10 = Actor.canReach(candidates[k9], player, Actor.facing);
                    } else if (candidates[k9].type != 61 ||
                            Actor.isInteractive(candidates[k9])) {
                        int j8 = (candidates[k9].sprite.x >> 14) / 16;
                        int k8 = (candidates[k9].sprite.y >> 14) / 16;
                        int j9;
                        int k9_;
                        // For types under 10, a sprite taller than wide counts as its origin tile
                        // only, otherwise its pixel bounds in tiles. Other types use attrs[2] and
                        // [3] as size in tiles, with 0 treated as 1.
                        if (candidates[k9].type < 10) {
                            int[] rect = candidates[k9].sprite.bounds();
                            int width = rect[2] - rect[0];
                            if (rect[3] - rect[1] > width) {
                                j9 = j8;
                                k9_ = k8;
                            } else {
                                j8 = rect[0] / 16;
                                k8 = rect[1] / 16;
                                j9 = rect[2] / 16;
                                k9_ = rect[3] / 16;
                            }
                        } else {
                            j9 = j8 + candidates[k9].attrs[2] - 1;
                            k9_ = k8 + candidates[k9].attrs[3] - 1;
                            if (candidates[k9].attrs[2] == 0)
                                j9++;
                            if (candidates[k9].attrs[3] == 0)
                                k9_++;
                        }
                        // The probe is a 3-by-3 tile box on the facing side, with the player's
                        // tile at its edge. Each case also requires the candidate to reach at
                        // least the player's row or column on that side.
                        if ((Actor.facing & 0x102) != 0 && k8 <= i7)
                            flag10 = rectOverlaps(k6 - 1, i7 - 2, k6 + 1, i7, j8, k8, j9, k9_);
                        else if ((Actor.facing & 0x1010) != 0 && j9 >= k6)
                            flag10 = rectOverlaps(k6, i7 - 1, k6 + 2, i7 + 1, j8, k8, j9, k9_);
                        else if ((Actor.facing & 0x4004) != 0 && k9_ >= i7)
                            flag10 = rectOverlaps(k6 - 1, i7, k6 + 1, i7 + 2, j8, k8, j9, k9_);
                        else if ((Actor.facing & 0x408) != 0 && j8 <= k6)
                            flag10 = rectOverlaps(k6 - 2, i7 - 1, k6, i7 + 1, j8, k8, j9, k9_);
                    }
                    if (flag10) {
                        int i10 = candidates[k9].layer;
                        int j10 = absValue(player.layer - i10);
                        if (j10 < k7) {
                            k7 = j10;
                            j7 = k9;
                        }
                    }
                }

                if (j7 >= 0) {
                    defaultUnit = candidates[j7];
                    int[] ai2 = getSpriteRect(defaultUnit.sprite);
                    int i8 = (ai2[0] + ai2[2]) >> 1;
                    int l9 = ai2[1];
                    int l7;
                    switch (defaultUnit.type) {
                        case 1:
                        case 3:
                            l7 = 0;
                            break;

                        default:
                            l7 = 1;
                            break;
                    }
                    // The marker sits at the top centre of the unit's rect in screen pixels. It is
                    // restarted only when its animation changes, so it keeps playing otherwise.
                    hudAnims[1].setPosition(i8 - (cameraX >> 14), l9 - (cameraY >> 14));
                    if (hudAnims[1].anim != l7)
                        hudAnims[1].setAnim(l7);
                    else
                        hudAnims[1].tick();
                }
            }
        }

        moveCursor();
        if (gameState == 7 && subMode != 1) {
            updateSoundTimers();
            int cg1 = camOffsetX2;
            int ch1 = camOffsetY2;
            // The next offset animation (41 + x, 48 + y) starts only after the current one
            // finishes, so changes never cut one short.
            if (hudAnims[20].isFinished()) {
                if (hudAnims[20].anim - 41 != cg1)
                    hudAnims[20].startAnim(cg1 + 41, 0);
            } else {
                hudAnims[20].tick();
            }
            if (hudAnims[21].isFinished()) {
                if (hudAnims[21].anim - 48 != ch1)
                    hudAnims[21].startAnim(ch1 + 48, 0);
            } else {
                hudAnims[21].tick();
            }
            hudAnims[19].tick();
            int i1 = (int) frameTime;
            switch (lineHeight) {
                case 0:
                    if (player.attrs[14] > 0) {
                        int l4 = Actor.skillLevel;
                        int j5 = 15;
                        int l6;
                        if (autoAim && hasPerk() && (l6 = getExtra(l4)) > 0)
                            j5 = 15 - l6 * 15 / 10;
                        // attrs[14] and [15] drain together at j5 percent per second of this
                        // value, each floored at 0.
                        int k1_ = (glyphWidth(player.attrs[4], 5) << 14) * j5 / 100;
                        int i6 = (k1_ * i1) / 1000;
                        player.attrs[15] -= i6;
                        player.attrs[14] -= i6;
                        if (player.attrs[15] < 0)
                            player.attrs[15] = 0;
                        if (player.attrs[14] < 0)
                            player.attrs[14] = 0;
                        break;
                    }
                    int i5 = 5;
                    if (settings[3] == 2)
                        i5 = 1000;
                    // Regeneration is 5% of attrs[18] per second, or 1000% when settings[3] is 2,
                    // capped at attrs[18]. Example: attrs[18] = 1000 gives 50 per second, 2 on a
                    // 40 ms frame. A per-frame share under 1 adds nothing.
                    int l5 = (player.attrs[18] * i5) / 100;
                    player.attrs[15] += (l5 * i1) / 1000;
                    if (player.attrs[15] > player.attrs[18])
                        player.attrs[15] = player.attrs[18];
                    break;

                case 1:
                    int rate = 100;
                    if ((Actor.buffFlags & 0x80) != 0)
                        rate = 200;
                    // attrs[14] refills at 100% of attrs[18] per second, or 200% with buff flag
                    // 0x80, capped at attrs[15].
                    int i6_ = (player.attrs[18] * rate) / 100;
                    player.attrs[14] += (i6_ * i1) / 1000;
                    if (player.attrs[14] > player.attrs[15])
                        player.attrs[14] = player.attrs[15];
                    break;

                default:
                    break;
            }
            if (!hudAnims[11].isFinished())
                hudAnims[11].tick();
            if (npcCount > 0 || dirtyCount > 0 || Actor.needsRefresh())
                refreshView();
            if (slotAge(bombCount) < 3000) {
                hudState = 0;
                if (hudX < hudY) {
                    int i2;
                    // The step is (hudY - hudX) >> 2, dropping to >> 1 or >> 0 so it stays at
                    // least 1. Example: a gap of 10 steps 2, a gap of 3 steps 1.
                    for (i2 = 2; i2 >= 0 && (hudY - hudX) >> i2 <= 0; i2--) ;
                    pulseStep = (hudY - hudX) >> i2;
                    hudX += pulseStep;
                }
                if (hudX > hudY) {
                    hudX = hudY;
                }
            } else if (hudX > baseY) {
                if (hudState != 1) {
                    hudState = 1;
                    pulseStep = 1;
                }
                // Falling back, the step doubles each frame. Example: 20 toward 5 goes 19, 17, 13,
                // then clamps to 5.
                hudX -= pulseStep;
                pulseStep <<= 1;
                if (hudX < baseY) {
                    hudX = baseY;
                }
                if (hudX == baseY) {
                    hudState = -1;
                }
            }
            updateScreenTimers(6);
        }
        if (cursorPos[0] != 0) {
            int i1 = (int) frameTime;
            switch (cursorPos[0]) {
                case 1:
                    // 2457600 is 150 << 14, so these panels slide at 150 pixels per second.
                    // States: 1 opens to (240 - [6]) pixels, 2 holds, 3 closes to 240.
                    cursorPos[7] -= (i1 * 2457600) / 1000;
                    int l1 = (240 - cursorPos[6]) << 14;
                    if (cursorPos[7] <= l1) {
                        cursorPos[7] = l1;
                        cursorPos[0] = 2;
                    }
                    break;

                case 3:
                    cursorPos[7] += (i1 * 2457600) / 1000;
                    int limit = 3932160;
                    if (cursorPos[7] >= limit) {
                        cursorPos[7] = limit;
                        cursorPos[0] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        if (bottomPanelLayout[0] != 0) {
            int i2 = (int) frameTime;
            switch (bottomPanelLayout[0]) {
                case 1:
                    bottomPanelLayout[2] += (i2 * 2457600) / 1000;
                    if (bottomPanelLayout[2] >= 0) {
                        bottomPanelLayout[2] = 0;
                        bottomPanelLayout[0] = 2;
                        // Any earlier slot is freed before a new one is taken. A slot value of -1
                        // means none is held.
                        if (bottomPanelLayout[3] >= 0)
                            freeSlot(bottomPanelLayout[3]);
                        bottomPanelLayout[3] = allocSlot();
                    }
                    break;

                case 2:
                    // The panel stays open until this slot is ready with 1000, then closes in
                    // state 3.
                    if (isSlotReady(bottomPanelLayout[3], 1000)) {
                        if (bottomPanelLayout[3] >= 0) {
                            freeSlot(bottomPanelLayout[3]);
                            bottomPanelLayout[3] = -1;
                        }
                        bottomPanelLayout[0] = 3;
                    }
                    break;

                case 3:
                    bottomPanelLayout[2] -= (i2 * 2457600) / 1000;
                    int j2 = (0 - bottomPanelLayout[1]) << 14;
                    if (bottomPanelLayout[2] <= j2) {
                        bottomPanelLayout[2] = j2;
                        bottomPanelLayout[0] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        // States 0 and 4 are skipped. Kind 4 tracks a counter in [6] and releases the context once
        // it reaches the target [7].
        if (activeContext >= 0 && contextState[activeContext][0] != 0 &&
                contextState[activeContext][0] != 4) {
            switch (contextState[activeContext][1]) {
                case 1:
                    if (!isSlotFrozen(contextState[activeContext][18]))
                        hudAnims[9].tick();
                    break;

                case 4:
                    int k1 = contextState[activeContext][6];
                    if (contextState[activeContext][2] == 4) {
                        contextState[activeContext][6] = scriptedActors[
                                contextState[activeContext][5]].attrs[19];
                    } else if (contextState[activeContext][2] == 6) {
                        contextState[activeContext][6] = Actor.counterNow - Actor.counterStart;
                    }
                    // The icon restarts only on a frame where the counter changed.
                    if (k1 != contextState[activeContext][6])
                        hudAnims[8].startAnim(contextState[activeContext][12], 0);
                    else
                        hudAnims[8].tick();
                    if (contextState[activeContext][6] >= contextState[activeContext][7])
                        releaseContext(activeContext);
                    break;

                default:
                    break;
            }

        }
        if (gameState == 7) {
            resetCursorPosition();
            for (int j2 = 0; j2 < scriptedActors.length; j2++) {
                // Stops early if an update leaves state 7. Only subModes 0 and 5 go past the first
                // scripted actor.
                if (Actor.shouldUpdate(scriptedActors[j2]))
                    scriptedActors[j2].update();
                if (gameState != 7)
                    break;
                if (subMode == 0 || subMode == 5)
                    continue;
                break;
            }

            if (cameraMode2 == 2 && cameraState != null &&
                    cameraState[10] == 1 && cameraState[9] == 0 && canSave)
                clearActiveRegion();
        }
        // paused blocks only these two key actions. All updates above still run.
        if (gameState == 7 && !paused) {
            if ((pressedKeys & 0x40000) != 0) {
                freezeAll();
                boolean flag2 = true;
                int j2 = 1;
                enterScreen(j2, flag2, -1);
            }
            // The action also waits until hudAnims[11] has finished playing.
            if ((pressedKeys & 0x80000) != 0 && subMode == 0 && (Actor.actionState == 0 || Actor.actionState == 3) &&
                    hudAnims[11].isFinished())
                Actor.useAction(player);
        }
        if (gameState == 7) {
            // Parallax: scroll the layers by the level's percentage of the camera offset
            byte byte0 = configBytes[6];
            byte byte1 = configBytes[7];
            // configBytes[6] and [7] are the layer scroll percentages. Example: camera x 400 px at
            // 50 gives 200.
            int i5 = ((cameraX >> 14) * byte0) / 100;
            int l2 = ((cameraY >> 14) * byte1) / 100;
            int i3 = layerCount;
            // Any factor other than 100 limits drawing to one layer for this call. The saved count
            // is put back right after.
            if (layerCount > 1 && (byte0 != 100 || byte1 != 100))
                layerCount = 1;
            drawScrolled(tileMap, sprites, i5, l2);
            layerCount = i3;
        }
    }
}
