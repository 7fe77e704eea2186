import javax.microedition.lcdui.Graphics;

/**
 * A game object: the player, enemies, items, bullets and effects. Each actor has a type, an int[]
 * attribute array and a Sprite2 that holds its position (14-bit fixed point) and animation; the
 * static members hold the shared state of the object system.
 */
final class Actor {
    /**
     * An actor of the given type on the attribute array attrs (kept, not copied). It gets a
     * Sprite2 with no sheet at pixel (x, 0); setSprite gives it its sheet.
     */
    Actor(int id, int type, int x, Object owner, int[] attrs) {
        this.id = id;
        this.type = type;
        this.attrs = attrs;
        sprite = new Sprite2(null, x, 0, null);
    }

    /** An actor drawn by the given Sprite2 (kept as it is), with no attribute array. */
    Actor(Sprite2 sprite, int type, int id, Object owner) {
        this.sprite = sprite;
        this.type = type;
        this.id = id;
    }

    int type;
    int[] attrs;
    static Actor spotlight;
    Sprite2 sprite;
    static int mountOffset;
    /**
     * The player's facing: 258 up, 16388 down, 1032 left or 4112 right (the direction masks of
     * the keys). It starts facing down.
     */
    static int facing = 16388;
    int layer;
    static int skillLevel;
    static int buffFlags;
    static int counterNow;
    static int counterStart;
    static int playerState;
    int ref;
    static int itemBits;
    /**
     * Current indicator (weapon) 0..4, the slot of a held weapon in slotItems; -1 = none. The
     * HUD's energy bar and indicator show, and key 0 fires (fireWeapon), only for 0..4.
     */
    static int currentIndicator = -1;
    static int selectedIndex;
    int id;
    static int x;
    static int spawnX;
    static int spawnY;
    static Object[] attrTable = new Object[0];
    static Object entityTable;
    static int bodyResource;
    static int effectResource;
    static int iconResource;
    static Object cursorSprite;
    static Object lastKeyCode;
    /**
     * Tileset units, other than the level's own, whose sheets are kept in slotSprites (scene rows
     * 3 with target -1 and 16 with source 2). The shipped packs have only the level's units.
     */
    static int[] unitTypes = new int[0];
    /** Remap rows of the player sheet for the equipped items; the menu loads them at boot. */
    static int[] activeIndexes = new int[14];
    static int[] passiveIndexes = new int[0];
    static int[] slotPositions;
    static int isTouched;
    int sortKey;
    int tileId;
    /** -1 = none (drawIndicator draws nothing for -1). */
    static int nextIndicator = -1;
    static int prevIndicator = -1;
    static int subState;
    static Actor mount;
    static int fallMargin;
    static int flagBits;
    /**
     * The player's hit box, which is also the box it collides with the map by: hitWidth x
     * hitHeight pixels whose left edge is hitOffsetX left of the sprite's x and whose top edge is
     * hitOffsetY above its y, so the box ends at the feet.
     */
    static int hitOffsetX = 8;
    static int hitOffsetY = 12;
    static int hitWidth = 16;
    static int hitHeight = 12;
    static int[] hitBox;
    static int itemParam;
    static Actor selected;
    static int mapHeight;
    static int stage;
    static int subStage;
    static byte heroType;
    static byte subType;
    static short points;
    static int keyState;
    static int moveOffsetX;
    static int moveOffsetY;
    static int moveWidth;
    static int moveHeight;
    /** Map flags that block the player: 8192 and 32, the solid flags isSolidAt tests. */
    static int solidMask = (1 << 13) + (1 << 5);
    static int homeSlot;
    static int zone;
    static int targetX;
    static int targetY;
    static int targetWidth;
    static int targetHeight;
    static int targetFlags;
    static boolean autoSelect;
    static int inputState;
    static int queuedAnimation;
    static Sprite[] spriteSets;
    /** The sheet of each unit in unitTypes, same indexes. */
    static Sprite[] slotSprites = new Sprite[unitTypes.length];
    int linkedIndex;
    static int[] slotItems = {7, 1, 8, 9, 4};
    static int unlockMask;
    /** Tileset cells this actor uses: [0] the tileset unit, [2] its palette image. */
    int[] slotInfo;
    static int touchDirection;
    int posX;
    /** -1 = no target. */
    static int targetIndex = -1;
    static void unfreeze(Actor[] a0) { }
    static void freeze(Actor[] a0) { }
    /**
     * The player (type 0) takes its controls and a level object (type 5) in play acts in free play;
     * then the animation advances this frame's ticks.
     */
    void update() {
        if (type == 0 && sprite != null) {
            controlPlayer(this);
        } else if (type == 5 && attrs[6] == 1 && GameCanvas.gameState == 7 && GameCanvas.subMode == 0) {
            updateObject(this);
        }
        if (sprite != null) {
            sprite.update();
        }
    }

    /**
     * Player sheet layout: each pose has four animations from its base, in the order up, down,
     * left, right (see directionIndex).
     */
    private static final int ANIM_STAND = 0;
    private static final int ANIM_WALK = 4;
    private static final int ANIM_ATTACK = 8;

    /** Walking speed in pixels per second. */
    private static final int WALK_SPEED = 140;

    /**
     * Fields of a level object's definition (GameCanvas.defField): its health (0 makes it a
     * pick-up) and its power, the health a hit of it takes or the pick-up gives.
     */
    static final int DEF_HEALTH = 21;
    private static final int DEF_POWER = 22;
    private static final int DEF_WIDTH = 33;
    private static final int OBJECT_HEIGHT = 8;
    /** An enemy hits a player it touches once a second. */
    private static final int HIT_INTERVAL = 1000;
    /** The attack reaches this many pixels past the player's box on its facing side. */
    private static final int ATTACK_REACH = 20;
    /** The player lies dead this long before it restarts. */
    private static final int DEATH_TIME = 1500;
    private static long deathStart;

    /**
     * The player's own control in the top-down walking mode (mountMode 0) of a level in play
     * (game state 7, subMode 0): standing (state 0) or walking (state 3) it walks with the held
     * direction keys, sliding along solid tiles and the map edge, and fire starts the attack
     * (state 11), which ends in standing once its animation has played.
     */
    private static void controlPlayer(Actor a) {
        // Dead (state 6): nothing else runs until DEATH_TIME has passed since setAction stamped
        // deathStart, and then the player restarts.
        if (playerState == 6) {
            if (System.currentTimeMillis() - deathStart >= DEATH_TIME) {
                restart(a);
            }
            return;
        }
        // While attacking, the walking code below is skipped entirely, so the player cannot turn
        // or move until the attack ends.
        if (playerState == 11) {
            // A weapon charges while its key is held (chargeWeapon); let go, its effect hits
            // as the fire attack does and then lasts while the charge is spent (dischargeWeapon).
            if (GameCanvas.chargeState != 0) {
                // With autoAim on, every frame of the charge also strikes, so each enemy in reach
                // loses one health per frame.
                GameCanvas.chargeWeapon(a, currentIndicator, subState);
                if (GameCanvas.autoAim) {
                    strike(a);
                }
            } else if (GameCanvas.autoAim) {
                GameCanvas.dischargeWeapon(a, currentIndicator, subState);
            } else if (a.sprite.isFinished()) {
                setAction(0, a);
            }
            return;
        }
        // The states other than standing and walking, and the other modes, take no walking input.
        if (GameCanvas.gameState != 7 || GameCanvas.subMode != 0 || GameCanvas.mountMode != 0
                || playerState != 0 && playerState != 3) {
            return;
        }
        // Key 64 fires the current weapon. fireWeapon may switch to state 11; if it does, this
        // frame's walking is skipped.
        if ((GameCanvas.keysPressed & 64) != 0) {
            GameCanvas.fireWeapon(a, currentIndicator);
            if (playerState == 11) {
                return;
            }
        }
        // These fire keys start the plain attack, which hits on its first frame.
        if ((GameCanvas.keysPressed & 0x820) != 0) {
            setAction(11, a);
            strike(a);
            return;
        }
        // The diagonal keys (0x80 up-left, 0x200 up-right, 0x2000 down-left, 0x8000 down-right)
        // count for both of their directions. Of two opposite directions, down and right win, as
        // they do in resolveMove.
        int keys = GameCanvas.keyState;
        int dir = 0;
        // Down is tested before up and right before left, so holding both opposites moves down or
        // right.
        if ((keys & (0x4004 | 0x2000 | 0x8000)) != 0) {
            dir = 16388;
        } else if ((keys & (0x102 | 0x80 | 0x200)) != 0) {
            dir = 258;
        }
        if ((keys & (0x1010 | 0x200 | 0x8000)) != 0) {
            dir |= 4112;
        } else if ((keys & (0x408 | 0x80 | 0x2000)) != 0) {
            dir |= 1032;
        }
        int oldFacing = facing;
        if (dir != 0) {
            applyInput(dir);
            // 14-bit fixed point: 140 px/s over frameTime ms (at most 166, so no overflow).
            int step = (WALK_SPEED << 14) * (int) GameCanvas.frameTime / 1000;
            // A diagonal moves the full step on each axis, so it covers more ground per frame than
            // a straight walk.
            if ((dir & 0x1010) != 0) {
                a.sprite.x += step;
            } else if ((dir & 0x408) != 0) {
                a.sprite.x -= step;
            }
            if ((dir & 0x4004) != 0) {
                a.sprite.y += step;
            } else if ((dir & 0x102) != 0) {
                a.sprite.y -= step;
            }
            // resolveMove gets the already moved position and takes the player back out of solid
            // tiles and off the map edge.
            GameCanvas.resolveMove(a, hitOffsetX, hitOffsetY, hitWidth, hitHeight, dir,
                    solidMask, false);
        }
        // A change of state restarts the pose through setAction. A turn within the same state only
        // swaps the direction, so walking does not restart each frame.
        int state = dir != 0 ? 3 : 0;
        if (state != playerState) {
            setAction(state, a);
        } else if (facing != oldFacing) {
            applyFacing(a.sprite);
        }
    }

    /**
     * The attack hits every enemy in play whose box meets the player's box stretched ATTACK_REACH
     * pixels to its facing side: each loses one health and counts in the combo; at 0 it is gone.
     */
    private static void strike(Actor p) {
        // box returns a new array, so stretching it leaves the player's hit box fields alone.
        int[] box = box(p);
        if ((facing & 0x1010) != 0) {
            box[2] += ATTACK_REACH;
        } else if ((facing & 0x408) != 0) {
            // To reach left or up, the box's start moves back and its size grows by the same
            // amount, so it still covers the player.
            box[0] -= ATTACK_REACH;
            box[2] += ATTACK_REACH;
        } else if ((facing & 0x4004) != 0) {
            box[3] += ATTACK_REACH;
        } else {
            box[1] -= ATTACK_REACH;
            box[3] += ATTACK_REACH;
        }
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Actor e = GameCanvas.enemies[i];
            // Only enemies in play that still have health count. Pick-ups (health 0) and
            // already-defeated enemies are skipped.
            if (e.type == 5 && e.attrs[6] == 1 && e.attrs[9] > 0 && overlaps(box, box(e), 0)) {
                GameCanvas.addCombo();
                // At 0 health the enemy leaves play. Its path is released, and so is its ring slot
                // if it has one (-1 = none).
                if (--e.attrs[9] == 0) {
                    e.attrs[6] = 0;
                    GameCanvas.releasePath(e.attrs[48]);
                    e.attrs[48] = -1;
                    if (e.attrs[21] != -1) {
                        GameCanvas.releaseRingSlot(0, e.attrs[21], e);
                    }
                }
            }
        }
    }

    /**
     * A level object in play: a pick-up the player touches gives its power in health and is
     * collected; an enemy chases the player and hits it while touching, once per HIT_INTERVAL.
     */
    private static void updateObject(Actor a) {
        Actor p = GameCanvas.player;
        // Health 0 marks a pick-up: touching it takes it out of play and heals by its power. It
        // never fights.
        if (a.attrs[9] == 0) {
            if (hitsActor(a, p)) {
                a.attrs[6] = 0;
                // Power is whole health, shifted into the 14-bit fixed point of the stats.
                // adjustStat caps the result at the maximum.
                adjustStat(p, 0, GameCanvas.defField(a.attrs[3], DEF_POWER) << 14);
                GameCanvas.addCollected(a);
            }
            return;
        }
        // A dead player is neither chased nor hit.
        if (playerState == 6) {
            return;
        }
        GameCanvas.updateChaser(a.id, a);
        // The touch test allows 2 px of slack. attrs[10] is the enemy's hit timer slot, and a
        // negative value means none has been allocated yet.
        if (overlaps(box(a), box(p), 2) && GameCanvas.isSlotReady(a.attrs[10], HIT_INTERVAL)) {
            // The slot is allocated on the first hit and then reused, so later hits wait
            // HIT_INTERVAL on it.
            if (a.attrs[10] < 0) {
                a.attrs[10] = GameCanvas.allocSlot();
            }
            // The unary minus applies before the shift, so this subtracts power << 14.
            adjustStat(p, 0, -GameCanvas.defField(a.attrs[3], DEF_POWER) << 14);
            GameCanvas.flashHealth();
            // Health is clamped at 0, so a fatal hit lands exactly on 0 and starts death, which
            // stamps deathStart.
            if (getStat(p, 0) <= 0) {
                setAction(6, p);
            }
        }
    }

    /**
     * After DEATH_TIME the dead player stands again where the level put it (spawnX, spawnY),
     * with full health.
     */
    private static void restart(Actor p) {
        p.sprite.x = spawnX;
        p.sprite.y = spawnY;
        // attrs[17] is the maximum health, so the player comes back with full health.
        p.attrs[13] = p.attrs[17];
        setAction(0, p);
    }

    /**
     * An actor's box in pixels {left, top, width, height}: the player's hit box, or for a level
     * object its definition's width by OBJECT_HEIGHT centered on its feet, so that near a path step
     * (a tile's center) it stays inside that tile.
     */
    private static int[] box(Actor a) {
        int px = a.sprite.x >> 14;
        int py = a.sprite.y >> 14;
        if (a.type == 0) {
            return new int[] {px - hitOffsetX, py - hitOffsetY, hitWidth, hitHeight};
        }
        int w = GameCanvas.defField(a.attrs[3], DEF_WIDTH);
        // For example, a width of 16 at pixel (100, 50) gives {92, 46, 16, 8}.
        return new int[] {px - w / 2, py - OBJECT_HEIGHT / 2, w, OBJECT_HEIGHT};
    }

    /** Whether two boxes, one grown by margin pixels on each side, overlap. */
    private static boolean overlaps(int[] a, int[] b, int margin) {
        // The comparisons are strict, so boxes that only share an edge do not overlap when margin
        // is 0. The margin widens a on all four sides.
        return a[0] - margin < b[0] + b[2] && b[0] < a[0] + a[2] + margin
                && a[1] - margin < b[1] + b[3] && b[1] < a[1] + a[3] + margin;
    }

    /** Index of the facing in a pose's four animations: up 0, down 1, left 2, right 3. */
    private static int directionIndex(int facing) {
        switch (facing) {
            case 16388:
                return 1;
            case 1032:
                return 2;
            case 4112:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Starts anim on s, loops passes after the first (-1 = forever). An animation the sheet does
     * not have (the placeholder sheets have few) falls back to animation 0.
     */
    private static void playAnimation(Sprite2 s, int anim, int loops) {
        if (s == null) {
            return;
        }
        // A Sprite2 with no sheet, or a sheet without frame counts, takes only animation 0.
        int count = s.sprite != null && s.sprite.animFrameCount != null ? s.sprite.animFrameCount.length : 0;
        if (anim < 0 || anim >= count) {
            anim = 0;
        }
        s.setAnimation(anim, loops);
    }
    static void preUpdate() { }
    static void onEmitterDone(Actor owner, int emitter) { }
    static void onEffectDone(Actor owner) { }
    static void updateQueue(Actor[] queue, int count) { }
    static void updateMounted(Actor a0) { }
    static void postUpdate() { }
    static void interact(Actor a0, Actor[] npcs, int count) { }
    /** Starts anim on the actor's sprite; loops as in Sprite2.setAnimation(int, int). */
    static void setAnimation(Actor a, int anim, int loops) {
        playAnimation(a.sprite, anim, loops);
    }
    static void setMounted(Actor a0, boolean mounted) { }
    static void setControlMode(int direction) { }
    static void setVisible(Actor a0, boolean visible) { }
    static void attachCamera(int a0, Actor a1) { }
    static void dismount(Actor a0) { }
    static boolean isOnScreen(Actor a0) { return false; }
    /**
     * In free play (subMode 0), the player's position walking into a trigger's box (attrs 0-3:
     * left, top, width, height in pixels) starts the level action that the trigger names
     * (attrs[4]), once per entry: attrs[5] is 1 while the player is inside.
     */
    static void updateTriggers() {
        Actor p = GameCanvas.player;
        // subMode is read on every pass, so no trigger fires outside free play.
        for (int i = 0; GameCanvas.subMode == 0 && i < GameCanvas.triggers.length; i++) {
            int[] t = GameCanvas.triggers[i].attrs;
            boolean inside = GameCanvas.pointInRect(t[0], t[1], t[0] + t[2], t[1] + t[3],
                    p.sprite.x >> 14, p.sprite.y >> 14);
            // Only the first trigger entered this frame fires. The loop returns at once, and the
            // later triggers' inside flags are left until the next frame.
            if (inside && t[5] == 0) {
                t[5] = 1;
                GameCanvas.startAction(t[4]);
                return;
            }
            // Leaving clears the flag, so walking back in fires the action again.
            t[5] = inside ? 1 : 0;
        }
    }
    static boolean isActive(Actor a0) { return false; }
    static boolean isInView(Actor a0) { return false; }
    static boolean isAwake(Actor a0) { return false; }
    static void deactivate(Actor a0) { }
    static void sortByDepth(Actor[] a0) { }
    static void updateOverlay(Actor a0) { }
    static boolean isInteractive(Actor a0) { return false; }
    static boolean needsRefresh() { return false; }
    static boolean shouldUpdate(Actor a0) { return false; }
    static void useAction(Actor a0) { }
    static void drawAll(Graphics g) { }
    static long timerStart;
    static void startTimer() { timerStart = System.currentTimeMillis(); }
    static boolean reachedTarget(Actor a0, int a1, int a2) { return false; }
    /**
     * Current value of stat 0 (health, attrs[13]) or stat 1 (energy, attrs[15]), 14-bit fixed
     * point; 0 for any other stat.
     */
    static int getStat(Actor a, int stat) {
        int i = statIndex(stat);
        return i < 0 ? 0 : a.attrs[i];
    }
    /**
     * Any stat other than 0 reads the energy maximum.
     */
    static int getMaxStat(Actor a, int stat) { return a.attrs[stat == 0 ? 17 : 18]; }
    static short[][] getCollisionMap(Actor a0) { return null; }
    void dispose(boolean a0) { }
    static Actor findAt(int x, int y, boolean a2) { return null; }
    static Actor findAmong(int x, int y, Actor[] actors, int start, int end, boolean a5, boolean a6) { return null; }
    static boolean containsPoint(int x, int y, Actor a2) { return false; }
    static void resetTiles(Actor[] a0) { }
    static void refreshAll(Actor[] a0) { }
    static boolean isSpecialCode(int op) { return false; }
    static void runCode(byte[] code, int op, int pos, int[][] a3, int[][] a4) { }
    static void clearAll(Actor[] a0) { }
    static void initList(Actor[] a0) { }
    static void initBoss(Actor a0) { }
    static void setupAll(Actor[] a0) { }
    static void clearList(Actor[] a0) { }
    static void dropAll(Actor[] a0) { }
    static void fillAll(Actor[] a0) { }
    static void setup(Actor a0) { }
    static void setActive(Actor a0) { }
    static void drawEntry(Actor a0) { }
    static void finishEntries() { }
    static void resetSpriteState() { }
    /** Puts the actor's Sprite2 on sheet, keeping its position and animation. */
    void setSprite(Sprite sheet) {
        if (sprite == null) {
            // A new Sprite2 starts at (0, 0).
            sprite = new Sprite2(sheet, 0, 0, null);
        } else {
            sprite.setSprite(sheet);
        }
    }
    static void clearAll(int a0, Actor a1) { }
    /**
     * Drops the actor's sheet, Sprite2 and attribute array. Sheets are not freed here: clearLevel
     * frees them through its sprite index sweep.
     */
    void release(boolean newGame) {
        if (sprite != null) {
            // The sheet reference is cleared first, so a Sprite2 still held elsewhere no longer
            // draws the sheet.
            sprite.sprite = null;
            sprite = null;
        }
        attrs = null;
        slotInfo = null;
    }
    static void releaseAll(Actor[] a0, boolean newGame) { }
    static void releaseShared(boolean newGame) { }
    static void clearCaches() { }
    static void resetResources() { }
    /**
     * Number of unitTypes entries equal to neither unit: the unit pairs rebuildSlots writes for
     * them.
     */
    static int countOtherUnits(int unit, int unit2) {
        int n = 0;
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitTypes[i] != unit && unitTypes[i] != unit2) {
                n++;
            }
        }
        return n;
    }
    static boolean usesShotQueue(Actor a0) { return false; }
    static boolean isBlocking(Actor a0) { return false; }
    /** The player is sorted by its row, then its column, like the other objects. */
    static int sortKeyForType0(Actor a) {
        // The row is shifted by 8 bits, so ordering by row holds only while x is under 256. A
        // larger x carries into the row part of the key.
        return (a.sprite.y >> 14 << 8) + (a.sprite.x >> 14);
    }
    static int sortKeyForType69(Actor a0) { return 0; }
    static int sortKeyForType306(Actor a0) { return 0; }
    static int sortKeyForTypes80To87(Actor a0) { return 0; }
    static boolean ignoresScreenBounds(Actor a0) { return false; }
    /** A level object is drawn while it is in play. */
    static boolean shouldDrawType5(Actor a) {
        return a.attrs[6] == 1;
    }
    static boolean shouldDrawType18(Actor a0) { return false; }
    static boolean shouldDrawType300(Actor a0) { return false; }
    static boolean shouldDrawType301(Actor a0) { return false; }
    static boolean shouldDrawType21(Actor a0) { return false; }
    static boolean shouldDrawType69(Actor a0) { return false; }
    static boolean shouldDrawType305(Actor a0) { return false; }
    /**
     * Draws the actor's Sprite2 relative to the camera: the position is shifted to the screen
     * around the draw and shifted back after it.
     */
    void draw(Graphics g, boolean lockCamera) {
        if (sprite == null) {
            return;
        }
        // The shift back and the shift forward must pair up around the draw; otherwise the
        // position would drift by the camera offset each frame.
        GameCanvas.shiftPointBack(sprite, type, lockCamera, attrs);
        sprite.draw(g);
        GameCanvas.shiftPointForward(sprite, type, lockCamera, attrs);
    }
    static void drawActor(Actor a0, Graphics g, boolean drawShadow) { }
    static void drawActorSprite(Graphics g, Actor a1) { }
    static void draw(Graphics g) { }
    static void drawOverlay(Graphics g) { }
    static int toPixelX(int a0) { return 0; }
    static int toPixelY(int a0) { return 0; }
    static int getSpawnType(int a0) { return 0; }
    static int getSpawnX(int a0, int a1) { return 0; }
    static int getSpawnY(int a0) { return 0; }
    static void setAxis(Actor a0, int axis, int value) { }
    static boolean isPassable(Actor a0) { return false; }
    static boolean isDone(Actor a0) { return false; }
    static short[][] getTileGrid(Actor a0) { return null; }
    static int[] getDrawRect(Actor a0) { return null; }
    static void drawActor(Graphics g, int camX, int camY, Actor a3, int a4, int a5, boolean a6) { }
    static void drawActorColor(Graphics g, int camX, int camY, Actor a3, int color) { }
    static void setLinked(Object a0) { }
    static void attach(Actor[] a0, Actor a1) { }
    static void setAuraState(Actor a0, int a1, int a2) { }
    /**
     * Gives the item (a bit of itemBits). The current weapon is then the held weapon (items 7 to 9)
     * of the lowest slot, the one the equipment menu puts its cursor on.
     */
    static void addItem(int item) {
        itemBits |= 1 << item;
        // The scan runs from the last slot down, so the lowest held weapon wins. With slotItems
        // {7, 1, 8, 9, 4} and items 8 and 9 held, slot 2 is chosen. With no weapon held,
        // currentIndicator stays as it was.
        for (int i = slotItems.length - 1; i >= 0; i--) {
            // 0x380 is items 7, 8 and 9.
            if ((itemBits & 0x380 & 1 << slotItems[i]) != 0) {
                currentIndicator = i;
            }
        }
    }
    static void removeItem(int item) { }
    /** Adds delta to stat 0 (health) or 1 (energy), kept between 0 and its maximum. */
    static void adjustStat(Actor a, int stat, int delta) {
        int i = statIndex(stat);
        if (i >= 0) {
            int v = a.attrs[i] + delta;
            int max = getMaxStat(a, stat);
            // For example, with a max of 10 << 14 and a value of 9 << 14, a delta of 3 << 14
            // leaves 10 << 14.
            a.attrs[i] = v < 0 ? 0 : v > max ? max : v;
        }
    }
    /**
     * Puts the player in state (0 standing, 3 walking, 11 attacking, ...) from its first step
     * and shows the pose of that state in the current facing.
     */
    static void setAction(int state, Actor a) {
        // The death wait is timed from this moment; a repeated setAction(6) restarts it.
        if (state == 6) {
            deathStart = System.currentTimeMillis();
        }
        playerState = state;
        // Every new state starts at step 0.
        subState = 0;
        applyFacing(a.sprite);
    }
    static void activate(Actor a0) { }
    static void setMode(Actor a0, int a1) { }
    static void setTargetTile(Actor a0, int tileX, int tileY) { }
    static void setGroupState(Actor a0, int state) { }
    static void setWallState(Actor a0, int state) { }
    static void setBorderState(Actor a0, int state) { }
    static void setBulletState(Actor a0, int state) { }
    static void triggerWall(Actor a0) { }
    static void resetWall(Actor a0) { }
    static void selectIndex(int index) { }
    static void clearSelection(Actor a0) { }
    static void runScriptOp(byte[] script, int op, int pos, boolean replaying) { }
    static boolean handlesOp(int op) { return false; }
    static void setFacing(int direction) {
        facing = direction;
    }

    /**
     * Faces the direction mask (258 up, 16388 down, 1032 left, 4112 right, or a diagonal of two).
     * The facing is kept while it is one of the directions; otherwise a horizontal direction wins
     * over a vertical one.
     */
    static void applyInput(int mask) {
        // Keeping a facing that is part of the mask stops a diagonal from flipping the facing back
        // and forth between its two directions.
        if ((mask & facing) != 0) {
            return;
        }
        if ((mask & 0x1010) != 0) {
            setFacing(4112);
        } else if ((mask & 0x408) != 0) {
            setFacing(1032);
        } else if ((mask & 0x4004) != 0) {
            setFacing(16388);
        } else if ((mask & 0x102) != 0) {
            setFacing(258);
        }
    }

    static void setAction(Actor a0, int anim, int loops) { }
    /** Whether no solid tile lies on the line between the two actors' feet (sampled every 8 px). */
    static boolean canSee(Actor a, Actor b) {
        int x0 = a.sprite.x >> 14;
        int y0 = a.sprite.y >> 14;
        int dx = (b.sprite.x >> 14) - x0;
        int dy = (b.sprite.y >> 14) - y0;
        // The endpoints are not sampled. Actors under 16 px apart get no samples and always see
        // each other. For example, dx 40 and dy 0 give 5 steps and samples at 8, 16, 24 and 32 px.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8;
        for (int i = 1; i < steps; i++) {
            if (GameCanvas.isSolidAt(x0 + dx * i / steps, y0 + dy * i / steps)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the actor's box meets a solid tile. */
    static boolean hitsWall(Actor a) {
        int[] r = box(a);
        return GameCanvas.isAreaBlocked(a, r[0], r[1], r[2], r[3], solidMask);
    }

    /** Whether the two actors' boxes overlap. */
    static boolean hitsActor(Actor a, Actor b) {
        return overlaps(box(a), box(b), 0);
    }
    static boolean hitsWallAt(Actor a0, int offset) { return false; }
    static boolean atEdge(Actor a0) { return false; }
    /** A level object walks in its facing (attrs[16]). */
    static void updateFacing(Actor a) {
        a.sprite.setAnimation(ANIM_WALK + directionIndex(a.attrs[16]));
    }
    static void setSecondaryAnimation(int anim) { }
    static void markCleared(Actor a0) { }
    static void resetPoints() { }
    static void unlock(int a0) { }
    static void refreshUnlocks() { }
    /** Starts action on the actor: setAction(action, a). The second argument is not used. */
    static void playAction(int action, int unused, Actor a) {
        setAction(action, a);
    }
    static void addEffect(Actor a0, int a1) { }
    /**
     * Moves the actor's action on to step (subState): chargeWeapon moves a weapon from its
     * start (step 0) on once the start's animation has played.
     */
    static void setStep(int step, Actor a) {
        subState = step;
    }
    /** Plays anim forever on the actor's sprite. */
    static void setAnimation(int anim, Actor a) {
        playAnimation(a.sprite, anim, -1);
    }
    static int getObjectTile(int a0) { return 0; }
    static void inhibitMovement(int a0, Actor a1) { }
    static Actor findTarget(Actor a0, Actor[] a1, int a2) { return null; }
    static boolean canAttack(Actor a0, Actor a1) { return false; }
    static void performAction(int a0, Actor a1) { }
    static boolean hasPendingEvent(Actor a0) { return false; }
    static boolean hasPendingShop(Actor a0) { return false; }
    static void showShop(Actor a0, int a1, int a2) { }
    static void selectTarget(Actor a0, Actor[] a1, int a2, int a3) { }
    static void playEffect(Actor a0, int a1) { }
    static void clearAll() { }
    static void setStyle(int a0) { }
    static void setSpeed(int speed) { }
    static int viewOffset(int a0) { return 0; }
    static void stopAll() { }
    /** Index of unit in unitTypes, or -1. */
    static int findSlot(int unit) {
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitTypes[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /** The sheet kept for unit, or null when unit is not in unitTypes. */
    static Sprite spriteFor(int unit) {
        int i = findSlot(unit);
        return i < 0 ? null : slotSprites[i];
    }
    static void resetAll(Actor[] a0) { }
    static void loadRange(Actor[] a0, int a1, int a2) { }
    /**
     * Counts the held weapons among items 7 to 9.
     */
    static int getItemCount() { return Integer.bitCount(itemBits & 0x380); }
    static void fillSlots(Actor[] actors, int unit, int palette, Sprite sprite, byte[] usedCells) { }
    /**
     * First index from start whose actor uses cells of tileset unit with a palette image other
     * than palette (see slotInfo), or actors.length when there is none.
     */
    static int findSlot(int palette, Actor[] actors, int start, int unit) {
        for (int i = start; i < actors.length; i++) {
            Actor a = actors[i];
            // Empty entries and actors that use no tileset cells are skipped.
            if (a != null && a.slotInfo != null && a.slotInfo[0] == unit && a.slotInfo[2] != palette) {
                return i;
            }
        }
        return actors.length;
    }
    static void resetControls(Actor a0) { }
    static void updatePlayer(Actor a0) { }
    static void refreshStats() { }
    static void refillItems() { }
    /**
     * A timerStart of 0 means stopped.
     */
    static int getTimer() { return timerStart == 0 ? 0 : (int) (System.currentTimeMillis() - timerStart); }
    static void stopTimer() { timerStart = 0; }
    static boolean canReach(Actor a0, Actor a1, int direction) { return false; }
    static Actor findNear(int x, int y, Actor[] actors, int start, int end, boolean a5, boolean a6) { return null; }
    static void bindSprite(Actor a0, int a1) { }
    static void drawFrame(Graphics g, int a1, int screenX, int screenY) { }
    static void applyParams(int[] attrs) { }
    static void applyItem(Actor a0, int item, int a2, boolean a3) { }
    /**
     * Shows the player's pose for playerState in the current facing on s: standing (0), walking
     * (1, 3) or the attack (11, played once). Other states keep the animation they have.
     */
    static void applyFacing(Sprite2 s) {
        int base;
        switch (playerState) {
            case 0:
                base = ANIM_STAND;
                break;
            case 1:
            case 3:
                base = ANIM_WALK;
                break;
            case 11:
                base = ANIM_ATTACK;
                break;
            default:
                return;
        }
        // Only the attack plays once; standing and walking loop forever.
        playAnimation(s, base + directionIndex(facing), playerState == 11 ? 0 : -1);
    }
    /** Ends the player's action: it stands (state 0) in its facing on s. */
    static void resetSprite(Sprite2 s) {
        playerState = 0;
        subState = 0;
        applyFacing(s);
    }
    static void showSlot(Actor a0, int a1, int a2, int a3) { }
    /**
     * Adds delta to stat 0 (health) or 1 (energy), capped at its maximum (attrs[17] or
     * attrs[18]). Returns true, changing nothing, when the stat is unknown or would fall below 0.
     */
    static boolean modifyStat(Actor a, int stat, int delta) {
        int i = statIndex(stat);
        // True means refused: an unknown stat, or a cost the stat cannot pay. The stat is only
        // changed when the result is false.
        if (i < 0 || a.attrs[i] + delta < 0) {
            return true;
        }
        adjustStat(a, stat, delta);
        return false;
    }

    /** attrs index of the current value of stat 0 or 1, or -1. */
    private static int statIndex(int stat) {
        switch (stat) {
            case 0:
                return 13;
            case 1:
                return 15;
            default:
                return -1;
        }
    }
}
