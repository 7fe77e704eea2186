import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static long lastTime;
    static long frameTime;
    static int frameCounter2;
    private static boolean paused;
    private static int[] cache;
    private static int menuCursor;
    private static boolean paused2;
    public static int pointerX2;
    private static boolean running;
    static int gameState;
    private static int phase;
    static int subMode;
    static int cameraMode2;
    static Sprite[] sprites;
    static Sprite2[] panels;
    private static int menuIndex;
    private static Sprite[] activeWidgets;
    private static int bootTimer;
    private static Actor activeCard;
    private static boolean busy;
    private static boolean bossAlive;
    private static int choice;
    private static int cursorX;
    private static int contentHeight;
    private static int[] levelFlags;
    private static int[] hpTable;
    private static boolean animating3;
    private static int cameraTargetX;
    private static int animStep;
    private static int cameraShift;
    static boolean animating;
    private static boolean autoScroll;
    private static boolean exit;
    private static int animFrame;
    private static Actor[] animatedSprites;
    private static short[][] elementSpriteTypes;
    private static short[][] elementSpriteIndexes;
    private static int currentScreen;
    private static boolean confirmPending;
    private static boolean dialogOpen;
    private static int creditsY;
    static Actor[] enemies;
    static Actor[] coins;
    static Actor[] itemSprites;
    private static Actor[] pickupSprites;
    static Actor[] bullets2;
    static Actor[] cornerElements;
    private static Actor[] actorList2;
    static Actor[] borderElements;
    static Actor[] bullets3;
    static Actor player;
    private static byte[] configBytes;
    private static int[][][] collisionLayers;
    private static Actor[] backdrops;
    static boolean battleOver;
    static int castPhase;
    static int cameraX4;
    static int cameraY2;
    private static short[] activeRegion;
    private static byte[][] chunkIndices;
    private static int[][] tileMap;
    static int[] bonusTable;
    static byte[] scriptBytes;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static int actionStackTop;
    static int scriptPos;
    private static int actionIndex;
    private static int actionRemaining;
    private static boolean inDialog;
    private static int lastFlagIndex;
    private static boolean autoMode;
    private static int afterScript;
    private static Sprite2[][] animFrames;
    private static int[][] particles2;
    static int[][] instrumentTable;
    private static Actor[] actorRefs;
    private static int activeCount;
    private static int drawLimit;
    private static byte[] nameBuffer;
    private static byte[] flagBuffer;
    private static Dialog dialogBox;
    static int tickCount;
    private static short[][] animFrames4;
    private static short[][] animEvents;
    private static short[][] bonusMap;
    private static short[] valueTable;
    private static byte lastByte;

    private static boolean runScript2() {
        boolean done = false;
        // In autoMode or game state 2 every waiting opcode completes at once, and several call
        // their update once so the skipped effect still lands.
        boolean forced = autoMode || gameState == 2;
        int opcode = scriptBytes[scriptPos] & 255;
        int argPos = scriptPos + 2;
        boolean proceed;
        switch (opcode) {
            case 170:
                if (forced) {
                    proceed = true;
                } else {
                    short a1 = readShort(scriptBytes, argPos);
                    short a2 = readShort(scriptBytes, argPos + 2);
                    Actor actor;
                    if ((actor = findObject(a1, a2)) != null && !actor.sprite.isFinished()) {
                        proceed = false;
                    } else {
                        proceed = true;
                    }
                }
                break;

            case 171:
                if (readShort(scriptBytes, argPos + 18) != 0) {
                    proceed = updateMenuPhase(forced);
                } else {
                    proceed = true;
                }
                break;

            case 172:
                if (forced) {
                    updateTiles();
                }
                proceed = canRunGroup(readShort(scriptBytes, argPos));
                break;

            case 173:
                if (forced) {
                    updateCamera();
                }
                proceed = castPhase == 1 || castPhase == 4;
                break;
            case 174:
                proceed = forced || updateSoundTimers();
                break;
            case 175:
                proceed = forced || stepPanelSlide();
                break;
            case 176: {
                // Frames rise by 7 per call up to 58, or 134 when autoScroll is set; from 0,
                // reaching 58 takes 9 calls, with 63 clamped to 58.
                int trackLength = 58;
                if (autoScroll)
                    trackLength = 134;

                if ((animFrame += 7) >= trackLength) {
                    animFrame = trackLength;
                    proceed = true;
                }
                else
                    proceed = false;
                break;
            }
            case 177: {
                // Frames fall back to 0 in steps of 7, and only then is the animating flag
                // cleared.
                if ((animFrame -= 7) <= 0) {
                    animFrame = 0;
                    animating = false;
                    proceed = true;
                }
                else
                    proceed = false;
                break;
            }
            case 178: {
                boolean result;
                if ((result = forced) == true)
                    proceed = true;
                else {
                    int s1;

                    syncActiveCard();
                    // choice packs four bytes: 0 is the toggled option, 1 and 2 hold slots, and 3
                    // is a toggle flipped while waiting in step 7.
                    switch (menuIndex) {
                        case 3:
                            menuIndex = 4;
                            choice = setColorByte(choice, allocSlot(), 2);
                            break;

                        case 4:
                            if (isSlotReady((s1 = getColorByte(choice, 2)), 500)) {
                                menuIndex = 5;
                                touchSlot(s1);
                            }
                            break;

                        case 5:
                            if (isSlotReady((s1 = getColorByte(choice, 2)), 500)) {
                                menuIndex = 6;
                                freeSlot(s1);
                            }
                            break;

                        case 6:
                            // The bits in 0x4004 and 0x102 toggle the option; the bits in 0x820
                            // confirm it and start two new slots.
                            if ((frameCounter2 & 0x4004) != 0 || (frameCounter2 & 0x102) != 0) {
                                s1 = getColorByte(choice, 0);
                                choice = setColorByte(choice, (s1 == 0) ? 1 : 0, 0);
                            } else if ((frameCounter2 & 0x820) != 0) {
                                choice = setColorByte(choice, allocSlot(), 1);
                                choice = setColorByte(choice, allocSlot(), 2);
                                menuIndex = 7;
                            }
                            break;

                        case 7:
                            s1 = getColorByte(choice, 1);
                            int s2 = getColorByte(choice, 2);
                            // Step 7 finishes once the slot in byte 2 reaches 1000; until then,
                            // when the slot in byte 1 reaches 50, byte 3 flips.
                            if (isSlotReady(s2, 1000)) {
                                activeCard = null;
                                result = true;
                                freeSlot(s1);
                                freeSlot(s2);
                            } else if (isSlotReady(s1, 50)) {
                                int s3 = getColorByte(choice, 3);
                                choice = setColorByte(choice, (s3 == 0) ? 1 : 0, 3);
                            }
                            break;
                    }

                    panels[4].update();
                    proceed = result;
                }
                break;
            }
            case 180: {
                boolean result;
                if ((result = forced) == true)
                    proceed = true;
                else {
                    short s1;
                    // Waits until the slot in lastFlagIndex reaches the time given by argument 0,
                    // then frees it and marks it unused with -1.
                    if (result = isSlotReady(lastFlagIndex, (s1 = readShort(scriptBytes, argPos)))) {
                        freeSlot(lastFlagIndex);
                        lastFlagIndex = -1;
                    }
                    proceed = result;
                }
                break;
            }

            case 181:
                proceed = forced;
                break;

            case 182: {
                int s1;
                switch (animStep) {
                    case 0: {
                        // Step 0 waits for cameraShift, then switches panel 22 to animation 56;
                        // the step completes on the next call.
                        if ((s1 = slotAge(cameraTargetX)) >= cameraShift) {
                            animStep = 1;
                            panels[22].setAnimation(56);
                        }
                        proceed = false;
                        break;
                    }
                    case 1:
                        proceed = true;
                        break;
                    default:
                        proceed = true;
                        break;
                }
                break;
            }
            case 183: {
                int s1;
                switch (animStep) {
                    case 0:
                    case 1:
                        // The slot is restarted here, so the wait in step 2 measures from this
                        // point rather than from the 182 wait.
                        animStep = 2;
                        touchSlot(cameraTargetX);
                        panels[22].setAnimation(57);
                        break;

                    case 2:
                        if ((s1 = slotAge(cameraTargetX)) >= cameraShift) {
                            freeSlot(cameraTargetX);
                            cameraTargetX = -1;
                            animStep = -1;
                        }
                        break;
                }
                // animStep -1 marks the sequence as done and is the only case where this opcode
                // completes.
                if (proceed = (animStep == -1)) {
                    animating3 = false;
                }
                break;
            }
            case 184: {
                proceed = forced;
                if (!proceed) {
                    Actor hero = player;
                    int vx, vy, step;
                    boolean arrived = false;

                    if (cameraMode2 == 2)
                        arrived = (((vx = hero.attributes[21]) / 16) == ((hero.sprite.x >> 14) / 16));
                    else if ((vx = hero.attributes[21]) >= 0) {
                        step = currentPathX(vx) / 16;
                        int s1 = currentPathY(vx) / 16;
                        // Sprite coordinates keep 14 fractional bits; shifting right by 14 gives
                        // whole pixels.
                        int s2 = (hero.sprite.x >> 14);
                        int s3 = (hero.sprite.y >> 14);

                        if (step == s2 / 16 && s1 == s3 / 16) {
                            if ((arrived = advancePathStep(vx)) != false) {
                                releasePath(vx);
                                hero.attributes[21] = -1;
                            } else {
                                // steer toward a node a few steps further along the path
                                int w5 = ((nameBuffer[vx] & 255) + 4);

                                if (w5 >= (flagBuffer[vx] & 255))
                                    w5 = ((flagBuffer[vx] & 255) - 1);

                                int w2 = pathPixelX(vx, w5) - s2;
                                int w3 = pathPixelY(vx, w5) - s3;

                                // The direction masks match the key bits that case 178 tests, so
                                // applyInput moves the hero as if those keys were held.
                                int w4 = 0;
                                if (w3 < 0)
                                    w4 = 258;
                                else if (w3 > 0)
                                    w4 = 16388;
                                if (w2 < 0)
                                    w4 |= 1032;
                                else if (w2 > 0)
                                    w4 |= 4112;

                                int msub = w4;
                                // mapHeight is saved before applyInput so a change in it can be
                                // detected and the sprite's facing updated.
                                step = Actor.mapHeight;

                                Actor.applyInput(msub);

                                if (step != Actor.mapHeight) {
                                    Actor.updateFacing(hero.sprite);
                                }
                            }
                        }
                        if (arrived == false) {
                            setActorPosition(hero, currentPathX(vx) << 14, currentPathY(vx) << 14, 22, 23, 0);
                        }
                    } else
                        arrived = true;

                    if (arrived == false) {
                        // Velocity is scaled by frame time: attribute 16384 at 50 ms moves
                        // 16384*140*50/1000 = 114688, which is 7 pixels.
                        step = (int) frameTime;
                        vx = (hero.attributes[22]) * 140 * step / 1000;
                        // Vertical movement applies only in camera mode 0; other modes keep the
                        // walk horizontal.
                        vy = 0;
                        if (cameraMode2 == 0)
                            vy = (hero.attributes[23]) * 140 * step / 1000;
                        hero.sprite.x += vx;
                        hero.sprite.y += vy;
                    }
                    else
                        Actor.setPose(0, hero);
                    proceed = arrived;
                }
                break;
            }
            default:
                proceed = true;
                break;
        }
        if (proceed) {
            finishStep();
            short s1 = -1;
            int w1 = 0;
            switch (opcode) {
                case 178: {
                    // Byte 0 of choice selects the branch: 0 reads argument 5 (argPos + 10),
                    // anything else reads argument 7 (argPos + 14).
                    if ((w1 = getColorByte(choice, 0)) == 0)
                        w1 = 5;
                    else
                        w1 = 7;
                    s1 = readShort(scriptBytes, argPos + (w1 << 1));
                    break;
                }
            }

            // The action ends only when its step count runs out and no branch target was picked; a
            // branch target always wins over ending.
            if (--actionRemaining <= 0 && s1 < 0) {
                if (!forced) {
                    endAction(actionIndex);
                }
                // A non-negative actionStackTop means an outer action is still waiting, so it is
                // resumed instead of leaving script mode.
                if (actionStackTop >= 0) {
                    pushAction();
                    done = runScript();
                } else {
                    setState(gameState, 0);
                    done = true;
                    inDialog = false;
                }
            } else {
                if (actionRemaining > 0) {
                    // Byte 1 of each step holds its count of 16-bit arguments, so a step with 3
                    // arguments spans 2 + 3*2 = 8 bytes.
                    scriptPos += 2 + ((scriptBytes[scriptPos + 1]) << 1);
                }
                if (s1 >= 0) {
                    popAction();
                    actionIndex = s1;
                    scriptPos = actionOffsets[s1];
                    actionRemaining = actionCounts[s1];
                }
                done = runScript();
            }
        }
        if (done) {
            if (afterScript == 1) {
                openMainMenu2();
            } else if (afterScript == 2) {
                showIntro();
            }
        }
        return done;
    }

    /**
     * Kind 4 and unknown kinds give null; an index outside the chosen array throws.
     */
    private static Actor findObject(int kind, int index) {
        Actor actor = null;
        switch (kind) {
            case 0:
                actor = player;
                break;
            case 1:
                actor = pickupSprites[index];
                break;
            case 2:
                actor = itemSprites[index];
                break;
            case 3:
                actor = bullets2[index];
                break;
            case 5:
                actor = coins[index];
                break;
            case 6:
                actor = cornerElements[index];
                break;
            case 7:
                actor = enemies[index];
                break;
            case 8:
                actor = borderElements[index];
                break;
            case 9:
                actor = bullets3[index];
        }
        return actor;
    }

    private static int getBaseDelay(int kind) {
        switch (kind) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 15;
            case 3:
                return 5;
            case 4:
                return 60;
            case 6:
                return 80;
            case 7:
                return 13;
            case 8:
                return 20;
            case 9:
                return 69;
            default:
                return -1;
        }
    }

    private static void applyObjectOp(int kind, int index, int x, int y) {
        Actor actor;
        if ((actor = findObject(kind, index)) != null) {
            if (actor.type == 0) {
                Actor.setAction(actor, x, y);
                return;
            }
            actor.sprite.setAnimation(x, y);
        }
    }

    private static void applyObjectEffect(int id, int rowIdx, int delta) {
        // Id 4 has no actor and is routed to the bonus table, with row rowIdx giving the two bonus
        // arguments.
        if (id == 4) {
            applyBonusEffect(bonusMap[rowIdx][0], bonusMap[rowIdx][1], delta);
            return;
        }
        Actor actor;
        if ((actor = findObject(id, rowIdx)) != null)
            setActorAction(actor, delta, 0, 0);
    }

    static boolean checkCondition(int kind, int index, int field, int op, int value, int flagMode, int thenPos) {
        boolean moved2 = false;
        int w1 = 0;
        Actor actor;
        int fieldValue = (actor = findObject(kind, index)).attributes[field];
        switch (op) {
            case 0:
                w1 = (fieldValue == value) ? 1 : 0;
                break;
            case 1:
                w1 = (fieldValue != value) ? 1 : 0;
                break;
            case 2:
                w1 = (fieldValue < value) ? 1 : 0;
                break;
            case 3:
                w1 = (fieldValue > value) ? 1 : 0;
                break;
        }
        // flagMode 0 jumps when the comparison holds and flagMode 1 when it fails; an unknown op
        // always counts as false.
        if (thenPos >= 0 && ((flagMode == 0 && w1 != 0) || (flagMode == 1 && w1 == 0))) {
            actionIndex = thenPos;
            scriptPos = actionOffsets[thenPos];
            actionRemaining = actionCounts[thenPos];
            moved2 = true;
        }
        return moved2;
    }

    static void beginScene(int rowIdx, int[] array) {
        if (rowIdx == 15 && array[11] == 0) {
            int s1 = (int) frameTime;

            // Adds 5<<16 per second, which is 20 pixels per second; at 50 ms that is
            // 327680*50/1000 = 16384, one pixel.
            array[24] += s1 * (5 << 16) / 1000;
            if (array[24] > array[25] << 14)
                array[24] = (-5 << 16);
        }
        if (array[8] == 1) {
            int w2 = 0, w1 = 0;
            // Row 1 keeps its state and duration in entries 11 and 12, row 15 in entries 9 and 10;
            // any other row has no timed state.
            if (rowIdx == 1) {
                w1 = 11;
                w2 = 12;
            } else if (rowIdx == 15) {
                w1 = 9;
                w2 = 10;
            } else
                return;
            if (array[w1] == 3) {
                // State 3 lasts array[w2] seconds and then drops to state 1 and frees the slot.
                if (isSlotReady(array[18], array[w2] * 1000)) {
                    array[w1] = 1;
                    freeSlot(array[18]);
                    array[18] = -1;
                }
            } else if (array[w1] == 2) {
                // State 2 waits for game state 7 with subMode 0, then enters state 3 and reuses
                // the slot if one is already held.
                if (gameState == 7 && GameCanvas.subMode == 0) {
                    array[w1] = 3;
                    if (array[18] >= 0)
                        touchSlot(array[18]);
                    else
                        array[18] = allocSlot();
                }
            }
        }
    }

    static void resetObject(Actor actor) {
        Actor source;
        // Both the index in entry 22 and the kind in entry 23 must be non-negative before the
        // actor is moved onto its source.
        if (actor.attributes[22] > -1 && actor.attributes[23] > -1 && (source = findObject(actor.attributes[23], actor.attributes[22])) != null) {
            clearSpriteFlags(actor);
            actor.sprite.x = source.sprite.x;
            actor.sprite.y = source.sprite.y;
            refreshActor(actor, false);
        }
    }

    static int addObject(int x, int y, int kind, Actor actor) {
        return spawnObject(x, y, kind, actor, -1, 0, 0, 0, 0, 0, 0);
    }

    static int addObjectOffset(int x, int y, int kind, Actor actor, int unused, int arg4) {
        // arg4 becomes both the horizontal speed, in 14-bit fixed point, and the magnitude.
        return spawnObject(x, y, kind, actor, -1, arg4 << 14, 0, 0, arg4, 0, 0);
    }

    static int addObjectWithId(int x, int y, int kind, Actor actor, int id) {
        // This variant always stores a null actor reference, whatever actor is passed.
        return spawnObject(x, y, kind, null, id, 0, 0, 0, 0, 0, 0);
    }

    static int spawnObject(int x, int y, int kind, Actor actor, int id, int velX, int velY, int lifetime, int magnitude, int angle, int angleType) {
        // Takes the first entry whose in-use flag (column 4) is 0; returns -1 when every entry is
        // busy.
        for (int index = 0; index < instrumentTable.length; index++) {
            if (instrumentTable[index][4] == 0) {
                instrumentTable[index][3] = animFrames4[kind][9];
                // The offset in angle and angleType is kept in columns 11 and 12 so moveObject can
                // apply it again on every move.
                instrumentTable[index][0] = x + angle;
                instrumentTable[index][1] = y + angleType;
                instrumentTable[index][2] = animFrames4[kind][7];
                instrumentTable[index][5] = kind;
                instrumentTable[index][4] = 1;
                if (id >= 0)
                    instrumentTable[index][10] = id;
                else
                    instrumentTable[index][10] = animFrames4[kind][0];
                instrumentTable[index][6] = velX;
                instrumentTable[index][7] = velY;
                instrumentTable[index][8] = lifetime;
                instrumentTable[index][9] = magnitude;
                instrumentTable[index][11] = angle;
                instrumentTable[index][12] = angleType;
                instrumentTable[index][13] = 0;
                actorRefs[index] = actor;

                actorList2[index].attributes[0] = index;
                actorList2[index].sprite.x = instrumentTable[index][0];
                actorList2[index].sprite.y = instrumentTable[index][1];

                return index;
            }
        }
        return -1;
    }

    static int getObjectWidth(int id) {
        short[] table;
        return (table = animEvents[instrumentTable[id][5]])[2];
    }

    static Sprite getObjectTile(int id) {
        short[] table;
        short tile = (table = animEvents[instrumentTable[id][5]])[0];
        return sprites[tile + 24];
    }

    static void moveObject(int index, int x, int y) {
        if (index >= 0 && index < instrumentTable.length) {
            // Re-applies the offset stored at spawn, so callers pass the base position.
            instrumentTable[index][0] = x + instrumentTable[index][11];
            instrumentTable[index][1] = y + instrumentTable[index][12];

            actorList2[index].sprite.x = instrumentTable[index][0];
            actorList2[index].sprite.y = instrumentTable[index][1];
        }
    }

    static void clearObjectTimer(int index) {
        if (index >= 0 && index < instrumentTable.length) {
            instrumentTable[index][3] = 0;
        }
    }

    static void clearObjectParticles(int obj) {
        if (obj >= 0 && obj < instrumentTable.length) {
            instrumentTable[obj][3] = 0;
            int[] par;
            // each object owns a block of 150 particle slots
            for (int e = obj * 150, l = e + 150; e < l; e++) {
                if ((par = particles2[e])[6] >= 0)
                    par[6] = -1;
            }
        }
    }

    static void setObjectFlags(int index, int args) {
        if (index >= 0 && index < instrumentTable.length) {
            instrumentTable[index][13] = args;
        }
    }

    private static Actor[] createActors() {
        // Thirty placeholder actors with type -1 fill the list, so spawnObject can reuse them by
        // index without allocating.
        Actor[] actors = new Actor[30];
        for (int c = 0; c < actors.length; c++)
            actors[c] = new Actor(-1, 303, 0, 0, new int[]{-1});
        return actors;
    }

    static void drawObject(Graphics g, int[] array) {
        if (array[0] > -1) {
            int index = array[0];
            final int modifier = instrumentTable[index][13];

            short[] table = animEvents[instrumentTable[index][5]];
            short[] table2 = animFrames4[instrumentTable[index][5]];
            if (index >= 0 && index < instrumentTable.length) {
                int startIndex = index * 150;
                // At most drawLimit particles are drawn, and never more than the count in entry 8
                // of the object's table.
                int numParticles = drawLimit;
                if (numParticles > table2[8])
                    numParticles = table2[8];
                int endIndex = startIndex + numParticles;
                int[] particles;
                for (int particleIndex = startIndex; particleIndex < endIndex; particleIndex++)
                    if ((particles = particles2[particleIndex])[6] > 0) {
                        short type = table[0];
                        Sprite2 ld = animFrames[type][particles[7]];
                        int x = (particles[0] - cameraX4) >> 14;
                        int y = (particles[1] - cameraY2) >> 14;
                        ld.animation.setTransform(modifier);
                        ld.setPosition(x, y);
                        // Entry 9 of each live particle is the divisor for its frame, so it must
                        // be nonzero.
                        ld.frame = particles[6] / particles[9];
                        ld.paint(g);
                        // activeCount tallies every particle drawn, across all objects.
                        activeCount++;
                    }
            }
        }
    }
}
