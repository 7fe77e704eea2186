import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Clock for the slot timers, against which stamps and ages are measured.
     */
    private static long lastTime;
    private static boolean hasInput;
    static int cameraMode2;
    private static int scrollIndex;
    private static boolean bossAlive;
    private static int lineHeight;
    private static int cursorMode;
    private static int creditsY;
    private static int audioRetries;
    private static byte[] configBytes;
    private static Actor[] backdrops;
    static int cameraX4;
    static int cameraY2;
    private static short[] activeRegion;
    private static byte[] byteTable2;
    private static short[][] effectTable;
    private static int[][] tileMap;
    private static byte[] actionCounts;
    static int scriptCmd;
    private static int[][] particles2;
    static int dispDy;
    static int cameraX;
    static short[][][] animFrames2;
    static short[][] cellBounds;
    static short[][][] animFrames3;
    private static Graphics backGraphics;
    static int[] colorBuf;
    private static Image backBuffer2;
    private static Graphics screenGraphics2;
    private static long[] cacheKeys;
    private static short[] timeTable;
    private static byte lastByte;
    private static int layerCount;
    private static byte[] layerFonts;
    private static int screenW;
    private static int screenH;
    private static int scrollX3;
    private static int scrollY2;
    // Per-slot timers: -1 marks a free slot, values below -2 hold the negated age of a frozen slot
    private static long[] slotStamps;
    private static int randSeed;
    static int[] resultRect;
    private static byte[] stateBlob;
    private static int[] boundsRect;
    private static Display display;
    private static MIDlet midlet;
    private static Hashtable byteMapA;
    private static Random random;

    /**
     * Sets marks[c] to 1 for each cell id c below frameCount that any non-negative map tile uses.
     * The search for a given cell stops at its first hit.
     */
    static void markVisibleTiles(short[][] tiles, Sprite sprite, boolean useFrames, byte[] marks) {
        for (int layer = 0; layer < sprite.frameCount; layer++) {
            int found = 0;
            for (int ty = 0; ty < tiles.length; ty++) {
                for (int tx = 0; tx < tiles[0].length; tx++) {
                    if (tiles[ty][tx] >= 0) {
                        int tileId = tiles[ty][tx] & 0xFFFF;
                        // With useFrames a tile expands to frameSpan consecutive entries starting
                        // at frameStart; otherwise the tile id is itself the frame.
                        int repeat = useFrames ? sprite.frameSpan[tileId] & 0xFF : 1;
                        for (int rep = 0; rep < repeat; rep++) {
                            int frame;
                            if (useFrames) {
                                int frameIndex = (sprite.frameStart[tileId] & 0xFFFF) + rep;
                                // Ids are 10 bits: the low byte plus the top two bits of the high
                                // byte moved to bits 8 and 9. Low 0x05 with high 0x40 gives 0x105.
                                frame = sprite.tileLow[frameIndex] & 0xFF | (sprite.tileHigh[frameIndex] & 0xC0) << 2;
                            } else {
                                frame = tileId;
                            }
                            for (int k = sprite.rowStart[frame]; k < (sprite.rowStart[frame] & 0xFFFF) + (sprite.rowLength[frame] & 0xFF); k++) {
                                int cell;
                                if ((cell = sprite.cellLow[k] & 0xFF | (sprite.cellHigh[k] & 0xFF & 0xC0) << 2) == layer) {
                                    marks[cell] = 1;
                                    found = 1;
                                    break;
                                }
                            }
                        }
                    }
                    if (found != 0) {
                        break;
                    }
                }
                if (found != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Allocates the image arrays on first use, flags the column as using frameImages, and loads
     * only frames not yet present.
     */
    private static void loadFrames(Sprite sprite, int col, int mode) {
        if (sprite.frameImages == null) {
            sprite.frameImages = new Image[sprite.rowCount][];
        }
        if (sprite.frameImages[col] == null) {
            sprite.frameImages[col] = new Image[sprite.frameCount];
        }
        sprite.frameFlags[col] = 2;
        for (int i = 0; i < sprite.frameCount; i++) {
            if (sprite.frameImages[col][i] == null) {
                sprite.loadFrame(i, col, 2);
            }
        }
    }

    /**
     * A negative position makes the next drawScrolled redraw the full screen and makes
     * drawTileRange draw every tile.
     */
    private static void resetScroll() {
        scrollX3 = -1;
        scrollY2 = -1;
    }

    // Redraws only the strips of the tile buffer uncovered since the previous scroll position
    private static void drawScrolled(short[][][] tiles, Sprite[] sprites, int newX, int newY) {
        sprites[layerFonts[0] & 0xFF].setFrame(configBytes[2] & 0xFF);
        if (layerCount > 1) {
            sprites[layerFonts[1] & 0xFF].setFrame(configBytes[10] & 0xFF);
        }
        // A move of less than one screen on both axes redraws only the exposed strips. Any larger
        // move, or a position reset to -1 by resetScroll, redraws the whole screen.
        if (scrollX3 >= 0 && absValue(newX - scrollX3) < screenW && absValue(newY - scrollY2) < screenH) {
            int minX = newX > scrollX3 ? scrollX3 : newX;
            int minY = newY > scrollY2 ? scrollY2 : newY;
            int maxX = newX + scrollX3 - minX;
            int maxY = newY + scrollY2 - minY;
            int x1;
            // This is the vertical strip exposed on the moving side. With old x 100, new x 116 and
            // screen width 240, it covers x 340 to 356 over the full height.
            int x2 = (x1 = newX > scrollX3 ? minX + screenW : minX) + (maxX - minX);
            int y1;
            int y2 = y1 = newY > scrollY2 ? maxY : minY;
            drawTileRange(tiles, sprites, x1, y1, x2, y2 + screenH);
            int x3 = maxX;
            int x4 = minX + screenW;
            // This is the horizontal strip across the overlap. It is empty when y did not change,
            // because drawTileRange returns on equal bounds.
            drawTileRange(tiles, sprites, x3, newY > scrollY2 ? minY + screenH : minY, x4, newY > scrollY2 ? maxY + screenH : maxY);
        } else {
            drawTileRange(tiles, sprites, newX, newY, newX + screenW, newY + screenH);
        }
        // The position must be stored after drawing, because drawTileRange compares tiles against
        // the previous position to skip those still in the buffer.
        scrollX3 = newX;
        scrollY2 = newY;
    }

    /**
     * Draws the 16-pixel tiles covering x1 to x2 and y1 to y2, end exclusive, into the back
     * buffer, wrapping positions by its size. Tiles are indexed [layer][tx][ty] and negative
     * entries are empty.
     */
    private static void drawTileRange(short[][][] tiles, Sprite[] sprites, int x1, int y1, int x2, int y2) {
        if (x1 == x2 || y1 == y2) {
            return;
        }
        screenGraphics2.setColor(0);
        int tx0 = x1 / 16;
        int ty0 = y1 / 16;
        // An end on a tile edge excludes that tile: x2 352 gives last column 21, while x2 356
        // gives 22.
        int tx1 = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
        int ty1 = y2 % 16 == 0 ? y2 / 16 - 1 : y2 / 16;
        int width = backBuffer2.getWidth();
        int height = backBuffer2.getHeight();
        if (tx1 >= tiles[0].length) {
            tx1 = tiles[0].length - 1;
        }
        if (ty1 >= tiles[0][0].length) {
            ty1 = tiles[0][0].length - 1;
        }
        int drawn = 0;
        int altMode = cameraMode2 == 2 ? 1 : 0;
        Object placeholder = null;
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                int py = ty << 4;
                int px;
                // Tiles that lay inside the previous screen window are already in the buffer and
                // are skipped, as are negative tile coordinates.
                int dxPx = (px = tx << 4) > scrollX3 ? px - scrollX3 : scrollX3 + screenW - px - 16;
                int dyPx = py > scrollY2 ? py - scrollY2 : scrollY2 + screenH - py - 16;
                if ((scrollX3 < 0 || dyPx >= screenH || dxPx >= screenW) && tx >= 0 && ty >= 0) {
                    for (int layer = 0; layer < layerCount; layer++) {
                        if (tiles[layer][tx][ty] >= 0) {
                            Sprite layerSprite = sprites[layerFonts[layer] & 0xFF];
                            // With cameraMode2 set to 2 the last frame of the tile's span is
                            // drawn, otherwise the first.
                            int idx = altMode != 0 ? (layerSprite.frameSpan[tiles[layer][tx][ty] & 0xFFFF] & 0xFF) - 1 : 0;
                            layerSprite.drawFrame(screenGraphics2, tiles[layer][tx][ty] & 0xFFFF, idx, px % width, py % height, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * The back buffer wraps around, so the screen is built from up to four pieces. Each piece is
     * clipped to its intersection with the caller's clip, and that clip is restored at the end.
     */
    private static void drawTiledBackground(Graphics graphics, int x, int y, int areaW, int areaH) {
        int width = backBuffer2.getWidth();
        int height = backBuffer2.getHeight();
        int offX = x % width;
        int offY = y % height;
        int firstW;
        // This is the width left before the buffer wraps. A buffer of 256 with offset 200 and
        // screen 240 gives 56 here and 184 taken from the buffer's left edge.
        int fillW = (firstW = width - offX) > screenW ? screenW : firstW;
        int restW = screenW - fillW;
        int firstH;
        int fillH = (firstH = height - offY) > screenH ? screenH : firstH;
        int restH = screenH - fillH;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, fillW, fillH);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(backBuffer2, 0 - offX, 0 - offY, 20);
        if (restW > 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(fillW + 0, 0, restW, fillH);
            graphics.drawImage(backBuffer2, fillW + 0, 0 - offY, 20);
        }
        if (restH > 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, fillH + 0, fillW, restH);
            graphics.drawImage(backBuffer2, 0 - offX, fillH + 0, 20);
            if (restW > 0) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(fillW + 0, fillH + 0, restW, restH);
                graphics.drawImage(backBuffer2, fillW + 0, fillH + 0, 20);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The table always holds 230 slots, all free after this call.
     */
    private static void initSlots(int count) {
        slotStamps = new long[230];
        clearSlots();
    }

    private static void clearSlots() {
        for (int i = 0; i < slotStamps.length; i++) {
            slotStamps[i] = -1L;
        }
    }

    /**
     * Takes the first free slot and stamps it with the current clock. Returns -1 when every slot
     * is taken.
     */
    static int allocSlot() {
        for (int i = 0; i < slotStamps.length; i++) {
            if (slotStamps[i] == -1L) {
                slotStamps[i] = lastTime;
                return i;
            }
        }
        return -1;
    }

    static void freeSlot(int slot) {
        if (isSlotUsed(slot)) {
            slotStamps[slot] = -1L;
        }
    }

    private static boolean isSlotUsed(int slot) {
        if (slot >= 0 && slot < slotStamps.length && slotStamps[slot] != -1L) {
            return true;
        }
        return false;
    }

    /**
     * Acts as a repeating interval timer: a ready slot is restamped, so the next true needs
     * another minAge. A free slot is always ready and a frozen one never is.
     */
    static boolean isSlotReady(int slot, int minAge) {
        if (!isSlotUsed(slot)) {
            return true;
        }
        if (!isSlotFrozen(slot) && lastTime >= slotStamps[slot] + minAge) {
            slotStamps[slot] = lastTime;
            return true;
        }
        return false;
    }

    /**
     * Free slots report 0, and frozen slots report the age saved when they were frozen.
     */
    static int slotAge(int slot) {
        int age = 0;
        if (isSlotUsed(slot)) {
            if (isSlotFrozen(slot)) {
                age = -(int) slotStamps[slot];
            } else {
                age = (int) (lastTime - slotStamps[slot]);
            }
        }
        return age;
    }

    static void touchSlot(int slot) {
        if (isSlotUsed(slot)) {
            slotStamps[slot] = lastTime;
        }
    }

    /**
     * Stores the negated age, raised to at least 3 so the stamp falls below -2 and cannot be taken
     * for a free slot (-1) or a live timestamp. An age of 0 to 2 therefore reads back as 3.
     */
    static void freezeSlot(int slot) {
        if (isSlotUsed(slot) && !isSlotFrozen(slot)) {
            int age;
            if ((age = slotAge(slot)) < 3) {
                age = 3;
            }
            slotStamps[slot] = -age;
        }
    }

    /**
     * Adding the negative stamp to the clock restores the saved age. A slot frozen at age 10
     * (stamp -10) and thawed at time 500 gets stamp 490, so slotAge again reports 10.
     */
    static void thawSlot(int slot) {
        if (isSlotFrozen(slot)) {
            slotStamps[slot] = lastTime + slotStamps[slot];
        }
    }

    private static boolean isSlotFrozen(int slot) {
        if (isSlotUsed(slot) && slotStamps[slot] < -2L) {
            return true;
        }
        return false;
    }

    static void freezeAll() {
        for (int i = 0; i < slotStamps.length; i++) {
            freezeSlot(i);
        }
    }

    private static void thawAll() {
        for (int i = 0; i < slotStamps.length; i++) {
            thawSlot(i);
        }
    }

    /**
     * The pause gives the collector time to run; an interrupt only shortens it.
     */
    private static void collectGarbage2() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12. Returns the position after the written
     * bytes.
     */
    static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte) value;
        bytes[pos++] = (byte) (value >>> 8);
        return pos;
    }

    /**
     * The short cast sign-extends the result.
     */
    static short readShort(byte[] bytes, int pos) {
        return (short) (bytes[pos++] & 0xFF | (bytes[pos] & 0xFF) << 8);
    }

    /**
     * Little-endian, four bytes.
     */
    private static int readInt(byte[] bytes, int pos) {
        return bytes[pos++] & 0xFF | (bytes[pos++] & 0xFF) << 8 | (bytes[pos++] & 0xFF) << 16 | (bytes[pos] & 0xFF) << 24;
    }

    // Linear congruential generator returning the upper 16 bits
    static int nextRandom() {
        // The arithmetic wraps modulo 2^32, and the unsigned shift keeps the result in 0 to 65535.
        return (randSeed = 1664525 * randSeed + 1013904223) >>> 16;
    }

    /**
     * Integer.MIN_VALUE comes back negative, because its negation overflows.
     */
    static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Touching edges count as intersecting.
     */
    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int y2Bottom;
        if ((y2Bottom = y2 + h2) >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * True when the first rectangle lies inside the second; shared edges are allowed.
     */
    static boolean rectContains(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y1 >= y2 && y1 + h1 <= y2 + h2 && x1 >= x2 && x1 + w1 <= x2 + w2) {
            return true;
        }
        return false;
    }

    /**
     * The w and h arguments are read as right and bottom edges, with touching edges included.
     */
    static boolean rectEnclosedBy(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (h2 >= y1 && h1 >= y2 && w2 >= x1 && w1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * Left and top edges are inclusive, right and bottom edges exclusive.
     */
    static boolean pointInRect(int rx, int ry, int rRight, int rBottom, int px, int py) {
        if (py >= ry && rBottom > py && px >= rx && rRight > px) {
            return true;
        }
        return false;
    }

    static boolean inViewport(int x, int y, int w, int h) {
        // Camera coordinates carry 14 fractional bits, and the view is 240 by 268 pixels.
        return rectsIntersect(x, y, w, h, cameraX4 >> 14, cameraY2 >> 14, 240, 268);
    }

    /**
     * The w and h arguments are read as right and bottom edges. Touching edges count as overlap.
     */
    private static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (h2 >= y1 && h1 >= y2 && w2 >= x1 && w1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * The sprite needs at least one row to count as on screen.
     */
    static boolean isOnScreen(Sprite2 ref) {
        if (ref != null && ref.sprite != null && ref.sprite.rowCount > 0) {
            int[] bounds;
            return rectsIntersect((bounds = ref.getBounds())[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], cameraX4 >> 14, cameraY2 >> 14, 240, 268);
        }
        return false;
    }

    static boolean isNearView(Sprite2 ref) {
        if (ref != null) {
            int[] bounds;
            int x0 = (bounds = ref.getBounds())[0];
            int y0 = bounds[1];
            int w0 = bounds[2] - bounds[0];
            int h0 = bounds[3] - bounds[1];
            int w2 = w0;
            int y2 = y0;
            int x2 = x0;
            // The view is widened by 60 and 67 pixels on each side: 240 + 120 = 360 and 268 + 134
            // = 402.
            return rectsIntersect(x0, y2, w2, h0, (cameraX4 >> 14) - 60, (cameraY2 >> 14) - 67, 360, 402);
        }
        return false;
    }

    static boolean spriteOverlaps(Sprite2 ref, int x, int y, int w, int h) {
        if (ref != null) {
            int[] bounds;
            return rectsIntersect((bounds = ref.getBounds())[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x, y, w, h);
        }
        return false;
    }

    /**
     * The result overflows int once the coordinate differences reach about 46340.
     */
    static int distSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    // Fixed-point square root by eight Newton iterations
    static int integerSqrt(int value, boolean shift) {
        // Each Newton step x = (x + S*65536/x)/2 converges to 256*sqrt(S), so a 16.16 input yields
        // a 16.16 root. With shift, the integer input is raised first and the result drops two
        // bits to 14 fractional bits: value 4 gives 32768, which is 2 << 14. With shift, value
        // must stay below 32768 or scaled overflows.
        int scaled = value;
        if (shift) {
            scaled <<= 16;
        }
        int estimate = scaled + 65536 >> 1;
        int steps = 8;
        do {
            estimate = (int) (estimate + (((long) scaled << 32) / estimate >> 16) >> 1);
        } while (--steps != 0);
        if (shift) {
            estimate >>= 2;
        }
        return estimate;
    }

    static int scaleValue(int value, int range, int from, int to) {
        return value * (to - from) / range;
    }

    static int mapValue(int range, int value, int offset, int scale) {
        // Linear map: range 100, value 50, scale 20 and offset 5 give 15.
        return value * scale / range + offset;
    }

    static int curveValue(int n, int k, int x) {
        // Parabola that is 0 at x 0 and at x n, peaking at k when x is n/2. With n 10, k 8 and x 5
        // it gives 8.
        return k * 4 * (n * x - x * x) / (n * n);
    }

    /**
     * Points valueIndex at the last entry of the current frame span and restarts the counter.
     */
    static void rewindSprite(Sprite2 ref) {
        if (ref != null && ref.sprite != null) {
            ref.valueIndex = ref.sprite.frameSpan[ref.frameIndex] - 1;
            ref.counter = 0;
        }
    }

    static void initSprite(Sprite2 ref, int valueIdx) {
        // Setting group and frame to -1 makes the getters use valueIndex alone.
        ref.groupIndex = -1;
        ref.frameIndex = -1;
        ref.valueIndex = valueIdx;
    }

    static int tileIndexAt(Sprite sprite, int slot) {
        short index = sprite.frameStart[80];
        int low;
        int tile;
        return tile = (low = sprite.tileLow[index] & 0xFF) | (sprite.tileHigh[index] & 0xC0) << 2;
    }

    static int spriteTileIndex(Sprite2 ref) {
        Sprite sprite;
        short index = (sprite = ref.sprite).frameStart[ref.frameIndex];
        int low;
        int tile;
        return tile = (low = sprite.tileLow[index] & 0xFF) | (sprite.tileHigh[index] & 0xC0) << 2;
    }

    static int frameTileIndex(Sprite sprite, int frame, int offset) {
        int index = sprite.frameStart[frame] + offset;
        int low;
        int tile;
        return tile = (low = sprite.tileLow[index] & 0xFF) | (sprite.tileHigh[index] & 0xC0) << 2;
    }

    static int lastTileIndex(Sprite2 ref) {
        Sprite sprite;
        int start;
        // This is the last entry of the span: start 10 with span 3 gives entry 12.
        int last = (start = (sprite = ref.sprite).frameStart[ref.frameIndex] & 0xFFFF) + (sprite.frameSpan[ref.frameIndex] & 0xFF) - 1;
        int low;
        int tile;
        return tile = (low = sprite.tileLow[last] & 0xFF) | (sprite.tileHigh[last] & 0xC0) << 2;
    }

    static int baseTileIndex(Sprite2 ref, int slot) {
        Sprite sprite;
        int start;
        int last = (start = (sprite = ref.sprite).frameStart[74] & 0xFFFF) + (sprite.frameSpan[74] & 0xFF) - 1;
        int low;
        int tile;
        return tile = (low = sprite.tileLow[last] & 0xFF) | (sprite.tileHigh[last] & 0xC0) << 2;
    }

    /**
     * Bounds of the last frame in the current span. The returned array is shared and overwritten
     * by the next call, and it keeps its old contents if neither index is set.
     */
    static int[] getSpriteBounds(Sprite2 ref) {
        if (ref.sprite == null) {
            return null;
        }
        int posX = ref.posX;
        int posY = ref.posY;
        int cellX = Sprite2.toCellX(posX);
        int cellY = Sprite2.toCellY(posY);
        if (ref.groupIndex >= 0 && ref.frameIndex >= 0) {
            int last = ref.sprite.frameCountAt(ref.frameIndex) - 1;
            ref.sprite.fillRect(boundsRect, ref.frameIndex, last, cellX, cellY, 0);
        } else if (ref.valueIndex >= 0) {
            ref.sprite.fillRectAt(boundsRect, ref.valueIndex, cellX, cellY, 0);
        }
        return boundsRect;
    }

    /**
     * Same as getSpriteBounds, but for the first frame of the span.
     */
    static int[] getSpriteRect(Sprite2 ref) {
        if (ref.sprite == null) {
            return null;
        }
        int posX = ref.posX;
        int posY = ref.posY;
        int cellX = Sprite2.toCellX(posX);
        int cellY = Sprite2.toCellY(posY);
        if (ref.groupIndex >= 0 && ref.frameIndex >= 0) {
            ref.sprite.fillRect(boundsRect, ref.frameIndex, 0, cellX, cellY, 0);
        } else if (ref.valueIndex >= 0) {
            ref.sprite.fillRectAt(boundsRect, ref.valueIndex, cellX, cellY, 0);
        }
        return boundsRect;
    }

    static int getSpriteValue(Sprite2 ref) {
        int valueIdx = ref.valueIndex;
        Sprite2 refCopy = ref;
        if (ref.sprite != null) {
            if (refCopy.groupIndex >= 0 && refCopy.frameIndex >= 0) {
                return refCopy.sprite.getValue(refCopy.frameIndex, valueIdx);
            }
            if (refCopy.valueIndex >= 0) {
                return refCopy.sprite.getValueAt(valueIdx);
            }
        }
        return 0;
    }

    static int getTileValue(Sprite sprite, int row, int col) {
        if (sprite == null) {
            return 0;
        }
        return sprite.getValue(row, col);
    }

    static int[] getSpriteFrameRect(Sprite2 ref, int index) {
        return getSpriteFrameRectFlag(ref, index, true);
    }

    static int[] getSpriteFrameRectFlag(Sprite2 ref, int index, boolean flag) {
        if (ref.sprite == null) {
            return null;
        }
        if (ref.groupIndex >= 0 && ref.frameIndex >= 0) {
            ref.sprite.fillFrameRect(ref.frameIndex, ref.valueIndex, index, true, resultRect);
        } else if (ref.valueIndex >= 0) {
            // The first two bytes are signed offsets and the last two unsigned sizes, whereas
            // getFrameRect reads all four as unsigned.
            stateBlob = ref.sprite.sampleRect(ref.valueIndex, index);
            resultRect[0] = stateBlob[0];
            resultRect[1] = stateBlob[1];
            resultRect[2] = stateBlob[2] & 0xFF;
            resultRect[3] = stateBlob[3] & 0xFF;
        }
        return resultRect;
    }

    static int[] getLayerRect(Sprite sprite, int layer, int frame, int part, boolean flag) {
        if (sprite == null) {
            return null;
        }
        sprite.fillFrameRect(layer, frame, part, true, resultRect);
        return resultRect;
    }

    static int[] getSpriteRegion(Sprite2 ref, int index, int offX, int offY, boolean flag) {
        if (ref.sprite == null) {
            return null;
        }
        ref.sprite.fillFrameRect(index, 0, 0, true, resultRect);
        return resultRect;
    }

    private static int[] getFrameRect(Sprite sprite, int layer, int frame) {
        if (sprite == null) {
            return null;
        }
        stateBlob = sprite.sampleRect(layer, frame);
        resultRect[0] = stateBlob[0] & 0xFF;
        resultRect[1] = stateBlob[1] & 0xFF;
        resultRect[2] = stateBlob[2] & 0xFF;
        resultRect[3] = stateBlob[3] & 0xFF;
        return resultRect;
    }

    static int[] getTileBounds(Sprite sprite, int layer) {
        return getTileRegion(sprite, layer, 0, 0, 0);
    }

    /**
     * The rectangle is zeroed first, so a null sprite yields an empty rectangle.
     */
    static int[] getTileRegion(Sprite sprite, int layer, int frame, int offX, int offY) {
        for (int i = 0; i < 4; i++) {
            boundsRect[i] = 0;
        }
        if (sprite != null) {
            sprite.fillRegion(boundsRect, layer, frame, offX, 0);
        }
        return boundsRect;
    }

    /**
     * Drops a loaded image of this layer when no marks row with a non-negative entry refers to its
     * frame through the cell table, remapped per row. Rows marked -2 then become -1.
     */
    private static void clearUnusedTiles(byte[][] marks, Sprite sprite, int layer) {
        for (int frame = 0; frame < sprite.frameCount; frame++) {
            // Only frames with an image loaded in the set chosen by flag bit 2 (frameImages) or
            // bit 4 (altImages) are candidates.
            if ((sprite.frameFlags[layer] & 2) == 0 || sprite.frameImages[layer][frame] == null) {
                if ((sprite.frameFlags[layer] & 4) == 0 || sprite.altImages[layer][frame] == null) {
                    continue;
                }
            }
            int free = 1;
            for (int m = 0; m < marks.length; m++) {
                if (marks[m][layer] >= 0) {
                    for (int c = 0; c < sprite.cellLow.length; c++) {
                        int tile = sprite.cellLow[c] & 0xFF | (sprite.cellHigh[c] & 0xFF & 0xC0) << 2;
                        if (sprite.remap[m] != null) {
                            tile = sprite.remap[m][tile];
                        }
                        if (frame == tile) {
                            free = 0;
                            break;
                        }
                    }
                    if (free == 0) {
                        break;
                    }
                }
            }
            if (free != 0) {
                if ((sprite.frameFlags[layer] & 2) != 0) {
                    sprite.frameImages[layer][frame] = null;
                } else {
                    sprite.altImages[layer][frame] = null;
                }
                for (int m = 0; m < marks.length; m++) {
                    if (marks[m][layer] == -2) {
                        marks[m][layer] = -1;
                    }
                }
            }
        }
    }

    private static boolean hasTileFrames(Sprite sprite, int index) {
        boolean has = false;
        // False when there is no sprite, no remap table, or the index lies past the table's end.
        if (sprite != null && sprite.remap != null && index < sprite.remap.length) {
            has = sprite.remap[index] != null;
        }
        return has;
    }

    static int tileIndexFor(Sprite sprite, int row, int col) {
        return sprite.cellValue[sprite.rowStart[row] + col];
    }

    static int tileFlagFor(Sprite sprite, int row, int col) {
        return sprite.cellInfo[sprite.rowStart[row] + col];
    }

    private static void markUsedTiles(boolean[] marks, Sprite sprite, int index, int remapIdx) {
        // Returns without marking when marks cannot hold every frame id. A remapIdx of -1 skips
        // remapping.
        if (sprite == null || marks.length < sprite.frameCount) {
            return;
        }
        int start;
        int end = (start = sprite.rowStart[index] & 0xFFFF) + (sprite.rowLength[index] & 0xFF);
        for (int k = start; k < end; k++) {
            int low;
            int id = (low = sprite.cellLow[k] & 0xFF) | (sprite.cellHigh[k] & 0xC0) << 2;
            if (remapIdx > -1 && sprite.remap[remapIdx] != null) {
                id = sprite.remap[remapIdx][id];
            }
            marks[id] = true;
        }
    }

}
