import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static long lastTime;
    static int frameCounter2;
    static int cameraY;
    static int cursorY3;
    private static long lastKeyTime;
    private static boolean isRunning;
    private static int[] cache;
    private static boolean redrawNeeded;
    private static long lastTime2;
    public static int lastKeyCode;
    static int mapWidth;
    static int mapHeight;
    private static int animTick;
    private static boolean cursorVisible;
    static int gameState;
    private static int phase;
    static int cameraMode2;
    private static boolean dirty2;
    static Sprite[] sprites;
    static Sprite[] hudSprites;
    static Sprite2[] panels;
    private static int gridRows;
    private static int scrollY;
    private static int menuLevel;
    private static int cameraX2;
    private static Sprite[] activeWidgets;
    private static int ammoCount;
    private static int coinCount;
    private static Sprite cursorSprite;
    private static boolean isAllSelected;
    private static int bootTimer;
    private static Actor activeCard;
    private static boolean wasShown;
    private static boolean isHinted;
    private static boolean isTouched;
    private static int actorCount2;
    private static int chapter;
    private static int choice;
    private static int cursorX;
    private static int contentHeight;
    private static int[] levelFlags;
    private static boolean isFlashing;
    private static int cameraTargetX;
    private static int animStep;
    private static int cameraShift;
    static boolean animating;
    private static boolean isWaiting;
    private static boolean exit;
    private static int animFrame;
    private static int[] cursorPos;
    private static int hintIndex;
    private static int[] activeElementIndex;
    private static short[][] elementSpriteIndexes;
    private static int[] colorBuffer;
    private static int[][] colorMap;
    private static int activeContext;
    private static int currentScreen;
    private static boolean isEditing;
    static Actor[] enemies;
    static Actor[] itemsA;
    static Actor[] bulletSprites;
    private static Actor[] pickupSprites;
    static Actor[] itemsB;
    static Actor[] itemsC;
    static Actor[] backgroundSprites;
    static Actor[] walls;
    static Actor[] auras;
    static Actor[] borderElements;
    static Actor[] itemsD;
    private static Actor[] bullets;
    static Actor player;
    private static short[][][] mapLayers;
    static int gameMode;
    private static int[][][] collisionLayers;
    static int eventCount;
    private static Actor[] actorList;
    private static Actor[] backdrops;
    static boolean battleOver;
    private static Actor cameraTarget;
    static int offsetX;
    private static short[] entityTable;
    private static short[] spawnTable;
    private static byte[][] chunkIndices;
    private static byte[] byteTable2;
    static byte[] scriptBytes;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static long[] timers;
    private static int actionStackTop;
    static int scriptPos;
    private static int actionIndex;
    private static int actionRemaining;
    static Actor defaultUnit;
    private static boolean inDialog;
    private static int lastFlagIndex;
    private static boolean autoMode;
    private static int afterScript;
    private static boolean moveQueued;
    private static int battleStep;
    private static byte[] frameBytes;
    private static byte[][] pathXs;
    private static byte[][] columnRows;
    private static short[][] indexGrid;
    private static byte[][] loadBuffers;
    private static byte[][] maskRows;
    private static int[][] colorTable3;
    private static byte[] reservedTiles;
    private static int queueCount;
    static boolean autoAim;
    static int cameraOffsetY;
    private static short[][] bonusMap;
    private static byte[] auxBuffer;
    static final String[] labels;
    private static byte[] fontOffsets;
    private static byte lastByte;

    // Runs commands of the current script action. Commands below 170 run at once;
    // a command from 170 on is started and then waits. Returns true once the script has ended.
    private static boolean runScript() {
        int op = scriptBytes[scriptPos] & 0xff;
        int pos = scriptPos + 2;
        boolean finished = false;
        boolean jumped = false;
        // During replay (auto mode or gameState 2) sounds, dialogs, menus and history writes are
        // skipped and waits are run to completion at once, so a whole script can be replayed
        // without frames passing.
        boolean replaying = autoMode || gameState == 2;
        boolean restoreTimers = true;
        // Commands from 170 up start something that lasts over frames, so the loop stops on them
        // and the switch after the loop starts them once per call.
        while (actionRemaining > 0 && op < 170) {
            switch (op) {
                case 110:
                    applyObjectOp(getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2), getI16(scriptBytes, pos + 4), getI16(scriptBytes, pos + 6));
                    break;

                case 111: {
                    short side = getI16(scriptBytes, pos);
                    short offset = getI16(scriptBytes, pos + 2);
                    if (defaultUnit != null) {
                        // Center of defaultUnit in the >> 14 scale plus 8. Side 0 places the
                        // player 16 above, side 2 16 to the left, offsets counting in 16-unit
                        // tiles: a unit at 32,32 with side 0 and offset 2 gives 72,24.
                        int x = (defaultUnit.body.x >> 14) + 8;
                        int y = (defaultUnit.body.y >> 14) + 8;
                        if (side == 0) {
                            x += offset << 4;
                            y -= 16;
                        } else if (side == 1) {
                            x += offset << 4;
                            // For side 1 only type 15 units shift down by params[3] tiles; other
                            // units leave y at their center.
                            if (defaultUnit.type == 15) {
                                y += defaultUnit.params[3] << 4;
                            }
                        } else if (side == 2) {
                            x -= 16;
                            y += offset << 4;
                        } else if (side == 3) {
                            // For side 3 only type 15 units shift right by params[2] tiles.
                            if (defaultUnit.type == 15) {
                                x += defaultUnit.params[2] << 4;
                            }
                            y += offset << 4;
                        }
                        player.body.setPosition(x, y);
                    }
                    break;
                }

                case 112: {
                    short group = getI16(scriptBytes, pos);
                    short id = getI16(scriptBytes, pos + 2);
                    short value = getI16(scriptBytes, pos + 4);
                    Actor target;
                    if ((target = findObject(group, id)) != null) {
                        target.params[6] = value;
                        target.params[8] = 1;
                    }
                    break;
                }

                case 113: {
                    short index = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    switch (walls[index].type) {
                        case 22:
                            walls[index].params[5] = value;
                            break;
                        case 23:
                            walls[index].params[3] = value;
                            break;
                        case 26:
                            walls[index].params[1] = value;
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 114: {
                    short index = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    int slot;
                    switch (walls[index].type) {
                        case 34:
                            slot = 3;
                            break;
                        default:
                            slot = 0;
                            break;
                    }
                    walls[index].params[slot] = value;
                    switch (walls[index].type) {
                        case 23:
                            Actor.applyParams(walls[index].params);
                            break;
                        case 34:
                            if (walls[index].params[7] == 3) {
                                playSoundEffect(21);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 115: {
                    short index = getI16(scriptBytes, pos);
                    short slot = getI16(scriptBytes, pos + 2);
                    short value = getI16(scriptBytes, pos + 4);
                    Actor pickup;
                    if ((pickup = pickupSprites[index]) != null) {
                        pickup.params[slot] = value;
                        // Setting slot 8 on an entry with params[11] set manages a slot handle
                        // kept in params[18] (-1 means none): value 1 allocates one if missing,
                        // any other value frees it. params[11] is set to 1 either way.
                        if (slot == 8 && pickup.params[11] != 0) {
                            if (value == 1) {
                                pickup.params[11] = 1;
                                if (pickup.params[18] < 0) {
                                    pickup.params[18] = allocSlot();
                                }
                                break;
                            }
                            pickup.params[11] = 1;
                            if (pickup.params[18] >= 0) {
                                freeSlot(pickup.params[18]);
                                pickup.params[18] = -1;
                            }
                        }
                    }
                    break;
                }

                case 116: {
                    short index = getI16(scriptBytes, pos);
                    short slot = getI16(scriptBytes, pos + 2);
                    short amount = getI16(scriptBytes, pos + 4);
                    pickupSprites[index].params[slot] += amount;
                    break;
                }

                case 117: {
                    playTileGroup(getI16(scriptBytes, pos));
                    if (replaying) {
                        // In replay the tile group is stepped in a busy loop until it reports
                        // done; command 172 starts the same group but leaves the wait to the 170+
                        // phase.
                        for (boolean done = false; !done; done = isTileGroupDone(getI16(scriptBytes, pos))) {
                            updateTileGroups();
                        }
                    }
                    break;
                }

                case 118: {
                    short group = getI16(scriptBytes, pos);
                    short id = getI16(scriptBytes, pos + 2);
                    short tileX = getI16(scriptBytes, pos + 4);
                    short tileY = getI16(scriptBytes, pos + 6);
                    short refGroup = getI16(scriptBytes, pos + 8);
                    short refId = getI16(scriptBytes, pos + 10);
                    short side = getI16(scriptBytes, pos + 12);
                    boolean keepLink = getI16(scriptBytes, pos + 16) == 1;
                    Actor target = findObject(group, id);
                    boolean relocate = target != null
                            && (target.type == 15 || target.type == 10 || target.type == 11 || target.type == 12
                            || target.type == 13 || target.type == 17 || target.type == 13 || target.type == 5);
                    if (target != null) {
                        // Objects that mark tiles or sprites have their marks cleared before
                        // moving and restamped after, so the occupancy data follows the object;
                        // type 5 uses tile toggling instead of sprite flags.
                        if (relocate) {
                            if (target.type == 5) {
                                toggleObjectTiles(target, 1);
                            } else {
                                clearSpriteFlags(target);
                            }
                        }
                        if (target.type == 0) {
                            Actor.setLinked(null);
                        }
                        // Reference group 4 means refId indexes a fixed point in bonusMap rather
                        // than another object.
                        if (refGroup == 4) {
                            short pointX = bonusMap[refId][0];
                            short pointY = bonusMap[refId][1];
                            target.body.setPosition(pointX, pointY);
                        } else if (refGroup >= 0 && refId >= 0) {
                            Actor reference;
                            if ((reference = findObject(refGroup, refId)) != null) {
                                target.body.x = reference.body.x;
                                target.body.y = reference.body.y;
                                if (side == 1) {
                                    // 16384 is 1 << 14, one whole unit in the >> 14 scale, placing
                                    // the object beside the reference on the chosen side.
                                    target.body.x += 16384;
                                } else {
                                    target.body.x -= 16384;
                                }
                                // Only when keepLink is set does a type 15 object remember its
                                // reference in params[22] and params[23]; otherwise both are reset
                                // to -1 below.
                                if (keepLink && target.type == 15) {
                                    target.params[22] = refId;
                                    target.params[23] = refGroup;
                                }
                            }
                        } else {
                            // Tile coordinates become the tile center: tile 3 gives 3 * 16 + 8 =
                            // 56.
                            target.body.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                        }
                        if (!keepLink && target.type == 15) {
                            target.params[22] = -1;
                            target.params[23] = -1;
                        }
                        if (relocate) {
                            if (target.type == 5) {
                                toggleObjectTiles(target, 0);
                                break;
                            }
                            stampSpriteFlags(target, true);
                            Actor.attach(itemsB, target);
                        }
                    }
                    break;
                }

                case 119:
                    applyObjectEffect(getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2), getI16(scriptBytes, pos + 4));
                    break;

                case 121:
                    jumped = checkCondition(1, getI16(scriptBytes, pos + 12), getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2),
                            getI16(scriptBytes, pos + 4), getI16(scriptBytes, pos + 6), getI16(scriptBytes, pos + 8));
                    break;

                case 122:
                    jumped = checkCondition(0, 0, getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2), getI16(scriptBytes, pos + 4),
                            getI16(scriptBytes, pos + 6), getI16(scriptBytes, pos + 8));
                    break;

                case 123: {
                    short slot = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    player.params[slot] = value;
                    if (slot == 1) {
                        activateSprite(player);
                    }
                    break;
                }

                case 124: {
                    short index = getI16(scriptBytes, pos);
                    short first = getI16(scriptBytes, pos + 2);
                    short second = getI16(scriptBytes, pos + 4);
                    // A negative index means no aura and is skipped, as in commands 142, 150, 151,
                    // 145 and 161.
                    if (index >= 0) {
                        Actor.setAuraState(auras[index], first, second);
                    }
                    break;
                }

                case 125: {
                    short id = getI16(scriptBytes, pos);
                    short slot = getI16(scriptBytes, pos + 2);
                    short value = getI16(scriptBytes, pos + 4);
                    Actor target;
                    if ((target = findObject(2, id)) != null) {
                        target.params[slot] = value;
                        // Same slot-8 rule as command 115, but for type 15 objects in group 2,
                        // with params[9] set to 1 instead.
                        if (target.type == 15 && slot == 8 && target.params[11] != 0) {
                            if (value == 1) {
                                target.params[9] = 1;
                                if (target.params[18] < 0) {
                                    target.params[18] = allocSlot();
                                }
                                break;
                            }
                            target.params[9] = 1;
                            if (target.params[18] >= 0) {
                                freeSlot(target.params[18]);
                                target.params[18] = -1;
                            }
                        }
                    }
                    break;
                }

                case 126:
                    if (defaultUnit != null) {
                        defaultUnit.params[8] = 0;
                    }
                    break;

                case 127: {
                    short group = getI16(scriptBytes, pos);
                    int start;
                    if (group != -1 && (start = tileStartIndex(group)) != -1) {
                        for (int i = 0; i < auxBuffer[group]; i++) {
                            releaseSlot(start + i);
                        }
                    }
                    break;
                }

                case 128: {
                    short soundId = getI16(scriptBytes, pos);
                    short once = getI16(scriptBytes, pos + 2);
                    if (!replaying) {
                        int kind = -1;
                        // Sound ids 37 and up get kind -1 and play nothing. Kinds 1 and 2 start
                        // music, looping unless the second argument is 1; kind 0 plays an effect
                        // only for ids up to 22.
                        if (soundId < 37) {
                            kind = fontOffsets[soundId] & 0xff;
                        }
                        if (kind != 1 && kind != 2) {
                            if (kind == 0 && soundId <= 22) {
                                playSoundEffect(soundId);
                            }
                            break;
                        }
                        int loop = 1;
                        if (once == 1) {
                            loop = 0;
                        }
                        // Music is not started while platform flag 0 is set.
                        if (!hasPlatformFlag(0)) {
                            playMusic(soundId, loop);
                        }
                    }
                    break;
                }

                case 129: {
                    short slot = getI16(scriptBytes, pos);
                    short amount = getI16(scriptBytes, pos + 2);
                    player.params[slot] += amount;
                    break;
                }

                case 130: {
                    short mode = getI16(scriptBytes, pos);
                    int current = player.params[5];
                    short value = getI16(scriptBytes, pos + 2);
                    short textId = getI16(scriptBytes, pos + 4);
                    short textArg = getI16(scriptBytes, pos + 6);
                    if (mode == 0) {
                        cursorPos[0] = 1;
                        cursorPos[1] = current;
                        cursorPos[2] = 0;
                        cursorPos[3] = value;
                        cursorPos[4] = textId;
                        cursorPos[5] = textArg;
                        int[] bounds = getTileBounds(sprites[3], 5);
                        // Shift binds looser than subtraction, so this is the bounds width
                        // doubled: width 10 gives 20.
                        cursorPos[6] = bounds[2] - bounds[0] << 1;
                        setCursor(0, 99);
                        setCursor(1, 99);
                        cursorPos[6] += measureLine(hudSprites[0], textId, textArg);
                        cursorPos[7] = 0x3c0000;
                        break;
                    }
                    if (mode == 1) {
                        cursorPos[0] = 0;
                        break;
                    }
                    cursorPos[0] = 3;
                    break;
                }

                case 131:
                    hintIndex = getI16(scriptBytes, pos);
                    break;

                case 132: {
                    short target = getI16(scriptBytes, pos);
                    short frame = getI16(scriptBytes, pos + 2);
                    short value = getI16(scriptBytes, pos + 4);
                    resetPointer();
                    moveObject(target);
                    setCursorFrame(frame);
                    if (colorMap[activeContext][0] == 1) {
                        colorMap[activeContext][3] = value;
                    }
                    break;
                }

                case 133:
                    getI16(scriptBytes, pos);
                    resetView();
                    break;

                case 134:
                    // Only context indices 0 to 9 are released; other values are ignored.
                    if (activeContext >= 0 && activeContext < 10) {
                        releaseContext(activeContext);
                    }
                    break;

                case 135: {
                    short count = getI16(scriptBytes, pos);
                    // Capped at 10 before being stored as a byte; command 137 reads it back
                    // unsigned as the number of entries to total.
                    if (count > 10) {
                        count = 10;
                    }
                    frameBytes[0] = (byte) count;
                    break;
                }

                case 136: {
                    short slot = getI16(scriptBytes, pos);
                    short pathX = getI16(scriptBytes, pos + 2);
                    short gridIndex = getI16(scriptBytes, pos + 4);
                    short load = getI16(scriptBytes, pos + 6);
                    short mask = getI16(scriptBytes, pos + 8);
                    pathXs[0][slot] = (byte) pathX;
                    columnRows[0][slot] = 0;
                    indexGrid[0][slot] = gridIndex;
                    loadBuffers[0][slot] = (byte) load;
                    maskRows[0][slot] = (byte) mask;
                    break;
                }

                case 137: {
                    int total = 0;
                    int count = frameBytes[0] & 0xff;
                    for (int i = 0; i < count; i++) {
                        total += loadBuffers[0][i] & 0xff;
                    }
                    // Slot 1 holds the square of the summed loads and slot 2 the sum: loads 3 and
                    // 4 give 49 and 7.
                    colorTable3[0][1] = total * total;
                    colorTable3[0][2] = total;
                    // Clears every reserved tile, the queue and each itemsB link in params[21] so
                    // the new setup starts empty.
                    for (int i = 0; i < reservedTiles.length; i++) {
                        reservedTiles[i] = -1;
                    }
                    queueCount = 0;
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].params[21] = -1;
                    }
                    break;
                }

                case 138: {
                    short item;
                    Actor.addItem(item = getI16(scriptBytes, pos));
                    // 0x3ed has bits 0, 2, 3, 5, 6, 7, 8, 9 set and 0x380 bits 7, 8, 9, so only
                    // items 0, 2, 3, 5 and 6 are applied to the player immediately. Java masks the
                    // shift count to 5 bits, so item 32 tests like item 0.
                    if ((0x3ed & 1 << item) != 0 && (1 << item & 0x380) == 0) {
                        Actor.applyItem(player, item, Actor.itemParam, true);
                    }
                    break;
                }

                case 139:
                    Actor.removeItem(getI16(scriptBytes, pos));
                    break;

                case 140: {
                    // The stat change is shifted into the same << 14 fixed-point scale as
                    // positions; if stat 0 reaches zero or below the player is switched to action
                    // 6.
                    Actor.adjustStat(player, getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2) << 14);
                    if (Actor.getStat(player, 0) <= 0) {
                        Actor.setAction(6, player);
                    }
                    break;
                }

                case 141:
                    if (isClearState()) {
                        openPanel(false, false);
                    } else {
                        openPanel(true, false);
                    }
                    initTopPanel();
                    break;

                case 142: {
                    short index;
                    if ((index = getI16(scriptBytes, pos)) >= 0) {
                        Actor.activate(auras[index]);
                    }
                    break;
                }

                case 143:
                    Actor.setMode(auras[getI16(scriptBytes, pos)], getI16(scriptBytes, pos + 2));
                    break;

                case 144: {
                    short kind = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    switch (kind) {
                        case 0:
                            setContextField20(kind, value);
                            break;
                        case 1:
                            if (value == 1) {
                                resetState(0, 100, 0);
                                setFlags(128);
                                break;
                            }
                            clearFlags(128);
                            clearObjectTimer(128);
                            break;
                        case 2:
                            if (value == 1) {
                                stopAudioChannel(4);
                                break;
                            }
                            stopAudioChannel(1);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 145: {
                    short index = getI16(scriptBytes, pos);
                    short action = getI16(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor item = itemsA[index];
                        switch (action) {
                            case 0:
                                clearSpriteFlags(item);
                                break;
                            case 1:
                                stampSpriteFlags(item, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }

                case 146: {
                    short id = getI16(scriptBytes, pos);
                    short tileX = getI16(scriptBytes, pos + 2);
                    short tileY = getI16(scriptBytes, pos + 4);
                    Actor.setTargetTile(findObject(5, id), tileX, tileY);
                    break;
                }

                case 147: {
                    short group;
                    // A negative group in the third argument targets one group-3 object by id.
                    // Otherwise every wall of the group is found by repeated search, each search
                    // starting after the last hit until it returns -1, and every itemsB entry
                    // listed for the group gets the same state.
                    if ((group = getI16(scriptBytes, pos + 4)) < 0) {
                        short id = getI16(scriptBytes, pos);
                        short state = getI16(scriptBytes, pos + 2);
                        Actor target;
                        if ((target = findObject(3, id)) != null) {
                            Actor.setGroupState(target, state);
                        }
                        break;
                    }
                    short groupState = getI16(scriptBytes, pos + 2);
                    for (int index = getSpriteFrameRectFlag(group, 0); index > -1; index++, index = getSpriteFrameRectFlag(group, index)) {
                        Actor.setWallState(walls[index], groupState);
                    }
                    for (int i = 0; i < byteTable2[group]; i++) {
                        Actor.setGroupState(itemsB[chunkIndices[group][i]], groupState);
                    }
                    break;
                }

                case 148: {
                    short element = getI16(scriptBytes, pos);
                    short visible = getI16(scriptBytes, pos + 2);
                    short mode = getI16(scriptBytes, pos + 4);
                    if (mode == 1) {
                        setElementVisible(element, visible);
                        break;
                    }
                    resetQueues();
                    break;
                }

                case 149:
                    Actor.setAction(0, player);
                    if (getI16(scriptBytes, pos + 2) == 0) {
                        stopKeyLog();
                    } else {
                        openOptionMenu(12, true, -1);
                    }
                    // Returns at once without counting down, so the end-of-script steps below
                    // (history, timer reset, inDialog, afterScript) do not run for this exit.
                    return true;

                case 150: {
                    short index = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor.setBorderState(borderElements[index], value);
                    }
                    break;
                }

                case 151: {
                    short index = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor.setBulletState(bullets[index], value);
                    }
                    break;
                }

                case 152:
                    Actor.setAction(19, player);
                    break;

                case 153:
                    Actor.setAction(getI16(scriptBytes, pos), player);
                    break;

                case 156: {
                    short index = getI16(scriptBytes, pos);
                    short value = getI16(scriptBytes, pos + 2);
                    entityTable[index * 6 + 4] = value;
                    resetObject(cameraTarget);
                    break;
                }

                case 157:
                    if (!replaying) {
                        Actor.triggerWall(walls[getI16(scriptBytes, pos)]);
                    }
                    break;

                case 158:
                    Actor.resetWall(walls[getI16(scriptBytes, pos)]);
                    break;

                case 159: {
                    short index = getI16(scriptBytes, pos);
                    short slot = getI16(scriptBytes, pos + 2);
                    short value = getI16(scriptBytes, pos + 4);
                    if (index < enemies.length && slot >= 0) {
                        enemies[index].params[slot] = value;
                        // Clearing slot 11 on the currently selected enemy also drops the
                        // selection: during state 21 with sub-state 4 to 7 only the selection
                        // index is reset, otherwise the player's selection is cleared.
                        if (slot == 11 && value == 0 && Actor.selected == enemies[index]) {
                            if (Actor.state == 21 && (Actor.subState == 5 || Actor.subState == 7 || Actor.subState == 4 || Actor.subState == 6)) {
                                Actor.selectIndex(-1);
                                break;
                            }
                            Actor.clearSelection(player);
                        }
                    }
                    break;
                }

                case 160:
                    if (!replaying) {
                        openOptionMenu(10, true, -1);
                        commitHistory();
                        // Suppresses the timer reset at script end so the option menu opened here
                        // is not undone in the same call.
                        restoreTimers = false;
                    }
                    break;

                case 161: {
                    short index = getI16(scriptBytes, pos);
                    short action = getI16(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor bullet = bullets[index];
                        switch (action) {
                            case 0:
                                clearSpriteFlags(bullet);
                                break;
                            case 1:
                                stampSpriteFlags(bullet, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }

                case 162:
                    Actor.setAction(6, player);
                    break;

                default:
                    break;
            }
            short nextAction = -1;
            // Every command, including those handled above, is also passed to Actor.runScriptOp,
            // so an opcode may have effects in both places.
            Actor.runScriptOp(scriptBytes, op, pos, replaying);
            short branchKind;
            // Only during replay does a 165 with branch kind 1 or 2 become a jump here; in live
            // play runScriptOp alone handles it.
            if (replaying && Actor.handlesOp(op) && op == 165 && ((branchKind = getI16(scriptBytes, pos)) == 1 || branchKind == 2)) {
                nextAction = getI16(scriptBytes, pos + 8);
            }
            // A command that reports a jump (121, 122) does not count down or advance here;
            // checkCondition is expected to have already moved scriptPos, actionIndex and
            // actionRemaining.
            if (!jumped) {
                actionRemaining--;
                // Command 120 and a replay-time 165 branch both enter another action. The current
                // action is pushed after scriptPos has already stepped past this command, so
                // popping resumes at the following command.
                boolean branch = op == 120 || nextAction > -1;
                // When the last command of an action finishes without branching, the action is
                // recorded (outside replay) and the caller's action is popped back; at the
                // outermost action nothing is popped and the loop ends with actionRemaining at 0.
                if (actionRemaining <= 0 && !branch) {
                    if (actionStackTop >= 0) {
                        if (!replaying) {
                            advanceHistory(actionIndex);
                        }
                        popAction();
                    }
                } else {
                    if (actionRemaining > 0) {
                        // step past this command: 2-byte header plus 2 bytes per argument
                        scriptPos += 2 + (scriptBytes[scriptPos + 1] << 1);
                    }
                    if (branch) {
                        pushAction();
                        short target = nextAction;
                        // For command 120 the target action index is its first argument; for a 165
                        // branch it is the fifth (pos + 8).
                        if (nextAction < 0) {
                            target = getI16(scriptBytes, pos);
                        }
                        actionIndex = target;
                        scriptPos = actionOffsets[target];
                        actionRemaining = actionCounts[target];
                    }
                }
            }
            jumped = false;
            if (actionRemaining > 0) {
                op = scriptBytes[scriptPos] & 0xff;
                pos = scriptPos + 2;
            }
        }
        // Reaching here with actions left means a waiting command is current; it is started and
        // timers are marked active. Otherwise the script has run out and is finalised.
        if (actionRemaining > 0) {
            switch (op) {
                case 170: {
                    short flag = getI16(scriptBytes, pos + 6);
                    // Flag 1 becomes mode 0, any other value -1, the fourth argument to
                    // applyObjectOp that command 110 reads straight from the script.
                    int mode = flag == 1 ? 0 : -1;
                    applyObjectOp(getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2), getI16(scriptBytes, pos + 4), mode);
                    break;
                }

                case 171:
                    if (!replaying) {
                        short enabled = getI16(scriptBytes, pos + 18);
                        moveQueued = false;
                        if (enabled == 1) {
                            short textId = getI16(scriptBytes, pos);
                            int portrait;
                            if ((portrait = getI16(scriptBytes, pos + 2)) < 0) {
                                portrait = defaultUnit.params[3];
                            }
                            int speaker = getI16(scriptBytes, pos + 4);
                            short speakerIndex = getI16(scriptBytes, pos + 12);
                            activeCard = null;
                            // The card shown beside the dialog is chosen in this order: speaker -1
                            // means defaultUnit, a non-negative index picks that pickup, a speaker
                            // other than the player's params[6] is searched by params[4] among
                            // pickups, otherwise the player. It stays null if the search finds
                            // nothing.
                            if (speaker == -1) {
                                activeCard = defaultUnit;
                            } else if (speakerIndex > -1) {
                                activeCard = pickupSprites[speakerIndex];
                            } else if (player.params[6] != speaker) {
                                for (int i = 0; i < pickupSprites.length; i++) {
                                    if (pickupSprites[i].params[4] == speaker) {
                                        activeCard = pickupSprites[i];
                                        break;
                                    }
                                }
                            } else {
                                activeCard = player;
                            }
                            if (activeCard != null) {
                                panels[6].setAnimation(3);
                            }
                            // A negative speaker falls back to defaultUnit's params[4];
                            // defaultUnit must be set here, unlike in commands 111 and 126.
                            if (speaker < 0) {
                                speaker = defaultUnit.params[4];
                            }
                            wasShown = getI16(scriptBytes, pos + 10) == 1;
                            showDialog(hudSprites, 0, 1, textId, portrait, null, speaker);
                            // Set only after the dialog is shown, and cleared first, so it is true
                            // only when a dialog was actually opened.
                            moveQueued = true;
                            showMainScreen();
                        }
                    }
                    break;

                case 172:
                    playTileGroup(getI16(scriptBytes, pos));
                    break;

                case 173:
                    applyObjectEffect(getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2), getI16(scriptBytes, pos + 4));
                    break;

                case 174:
                    if (!replaying) {
                        setBlockRect(getI16(scriptBytes, pos), getI16(scriptBytes, pos + 2));
                    }
                    break;

                case 175: {
                    hudSprites[0].setScroll(0);
                    short textId = getI16(scriptBytes, pos);
                    short portrait = getI16(scriptBytes, pos + 2);
                    boolean firstOption = getI16(scriptBytes, pos + 4) == 1;
                    boolean secondOption = getI16(scriptBytes, pos + 6) == 1;
                    showMessage(0, textId, portrait, 0, 0, -1, firstOption, secondOption);
                    break;
                }

                case 176: {
                    short mode = getI16(scriptBytes, pos);
                    short resetFrame = getI16(scriptBytes, pos + 2);
                    short exitFlag = getI16(scriptBytes, pos + 4);
                    // Mode 1 selects waiting; when resetFrame is 1 the animation restarts from a
                    // frame that depends on that mode.
                    isWaiting = mode == 1;
                    animating = true;
                    if (exitFlag == 0) {
                        exit = false;
                    } else {
                        exit = true;
                    }
                    if (resetFrame == 1) {
                        animFrame = isWaiting ? 134 : 58;
                    }
                    break;
                }

                case 178:
                    if (!replaying) {
                        Sprite[] widgets = hudSprites;
                        short menuId = getI16(scriptBytes, pos + 2);
                        short menuArg = getI16(scriptBytes, pos + 4);
                        short menuTag = getI16(scriptBytes, pos);
                        activeWidgets = widgets;
                        ammoCount = 0;
                        coinCount = 1;
                        menuLevel = menuId;
                        cameraX2 = menuArg;
                        cursorSprite = null;
                        bootTimer = menuTag;
                        actorCount2 = pos;
                        choice = 0;
                        scrollY = 3;
                        short firstText = getI16(scriptBytes, actorCount2 + 6);
                        short secondText = getI16(scriptBytes, actorCount2 + 8);
                        // Height is the sum of both texts at the fixed layout size plus one extra
                        // line.
                        chapter = measureHeight(widgets, null, menuId, firstText, 0, 222, 268, 0)
                                + measureHeight(widgets, null, menuId, secondText, 0, 222, 268, 0) + widgets[0].getLineHeight();
                        panels[2].setAnimation(2);
                        panels[2].setPosition(240, 268);
                        panels[4].setAnimation(0);
                        activeCard = player;
                    }
                    break;

                case 180:
                    if (!replaying) {
                        // The first time this runs a slot is allocated and kept in lastFlagIndex;
                        // later runs only touch that slot.
                        if (lastFlagIndex < 0) {
                            lastFlagIndex = allocSlot();
                            break;
                        }
                        touchSlot(lastFlagIndex);
                    }
                    break;

                case 182:
                    if (!replaying) {
                        isFlashing = true;
                        cameraTargetX = allocSlot();
                        animStep = 0;
                        panels[22].playAnimation(55, 0);
                        cameraShift = panels[22].getFrameCount();
                        // Frame count scaled by 1000 / 13 with integer division: 26 frames give
                        // 2000.
                        cameraShift = cameraShift * 1000 / 13;
                    }
                    break;

                case 184: {
                    Actor actor = player;
                    short pointIndex = getI16(scriptBytes, pos);
                    short targetX = bonusMap[pointIndex][0];
                    // In camera mode 2 only x is targeted; the player turns to face the target
                    // before moving, and keeps its facing when already level with it.
                    if (cameraMode2 == 2) {
                        if (replaying) {
                            actor.body.setX(targetX);
                            break;
                        }
                        actor.params[21] = targetX;
                        Actor.setAction(1, actor);
                        int facing = Actor.facing;
                        if (targetX < actor.body.x >> 14) {
                            facing = 1032;
                        } else if (targetX > actor.body.x >> 14) {
                            facing = 4112;
                        }
                        if (facing != Actor.facing) {
                            Actor.setFacing(facing);
                            Actor.applyFacing(actor.body);
                        }
                        startMove(actor, targetX << 14, 22, 23, 0);
                        break;
                    }
                    short targetY = bonusMap[pointIndex][1];
                    // During replay the actor is placed at the target immediately instead of
                    // walking.
                    if (replaying) {
                        actor.body.setPosition(targetX, targetY);
                        break;
                    }
                    while (battleStep == 0 && 0 < itemsB.length) {
                        if (itemsB[0].params[48] >= 0) {
                            stopLoopedEffect(itemsB[0].params[48]);
                            itemsB[0].params[48] = -1;
                        }
                    }
                    actor.params[21] = findExtremeOffset(actor.body.x >> 14, actor.body.y >> 14, Actor.facing, targetX, targetY);
                    // A negative result from findExtremeOffset means no usable path, so the actor
                    // is placed at the target directly.
                    if (actor.params[21] < 0) {
                        actor.body.setPosition(targetX, targetY);
                        break;
                    }
                    Actor.setAction(1, actor);
                    break;
                }

                default:
                    break;
            }
            updateElementTimers(gameState, 1);
        } else {
            if (!replaying) {
                advanceHistory(actionIndex);
            }
            if (restoreTimers) {
                updateElementTimers(gameState, 0);
            }
            finished = true;
            inDialog = false;
            // After the script ends, afterScript 1 opens the main menu and 2 shows the intro;
            // other values do nothing.
            if (afterScript == 1) {
                openMainMenu2();
            } else if (afterScript == 2) {
                showIntro();
            }
        }
        return finished;
    }
}
