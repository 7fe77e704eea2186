import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or font loaded from a pack segment: modules, frames, animations, palettes, the
 * images built from them, and the glyph tables of a font.
 *
 * Blob layout (all numbers little-endian; sN is signed):
 *   u16 M, then M modules:    u8 w, u8 h
 *   u16 F, then F frames:     u8 n, n frame-modules: u16 module, s16 x, s16 y
 *                             u8 r, r rects:         s8 x, s8 y, u8 w, u8 h
 *   u16 A, then A animations: u8 n, n anim-frames:  u16 frame, u8 ticks (76 ms each; 0 counts as 1)
 *   u8 P, then P palettes:    u8 n, n colours:      u32 ARGB
 * Module and frame ids are below 1024. The art is missing, so the image of module m in palette p
 * is a flat w x h block of colour m % n of that palette (alpha 0 makes it invisible).
 *
 * A font is a sheet whose frame 0 lists one frame-module per glyph: its module gives the glyph
 * size, its x and y are the glyph offsets. Glyph 0 is the space: its module width is the space
 * width, its module height the line height, its x the gap added after every glyph and its y the
 * baseline. Sprite.charMapData (pack m1 segment 0) is the character map: byte c is the glyph of
 * character code c.
 *
 * A remap segment (loadRemap) is a list of u16 module ids: entry m is the module
 * built in place of module m.
 */
final class Sprite {
    /** Remap tables per sheet; the packs hold at most 10 remap segments per sheet. */
    private static final int REMAP_TABLES = 10;

    /** Character code to glyph index; built from charMapData. */
    static int[] charMap = new int[2048];
    /** Pack m1 segment 0, the character map (see the layout above). */
    static byte[] charMapData;
    /** Height of the text GameCanvas.textWidth last measured; written only, never read. */
    static int textHeight;
    /** Never assigned (null); GameCanvas copies it into colors, which nothing reads. */
    static int[] colorTable;

    private static byte[] charMapSource;
    private static Graphics target;
    /**
     * One buffer is shared by every sheet. It only grows, up to the largest module area built so
     * far.
     */
    private static int[] pixels = new int[0];

    /** The raw blob, kept from load() until finish(). */
    byte[] data;

    // Modules.
    /** Number of modules; each palette holds one image per module. */
    int moduleCount;
    /** Module widths. */
    int[] moduleWidths;
    /** Module heights. */
    int[] moduleHeights;

    // Frame-modules of all frames, frame by frame.
    /** Module id, low 8 bits. */
    int[] moduleIdLow;
    /** Module id bits 8 and 9, kept in bits 6 and 7. */
    int[] moduleIdHigh;
    /** X offsets (for a font: glyph x offsets; moduleOffsetX[0] is the gap after each glyph). */
    int[] moduleOffsetX;
    /** Y offsets (for a font: glyph y offsets; moduleOffsetY[0] is the baseline). */
    int[] moduleOffsetY;

    // Frames.
    /** First frame-module of each frame. */
    int[] frameModuleStart;
    /** Frame-module count of each frame. */
    int[] frameModuleCount;
    /** Rects of each frame, 4 bytes (x, y, w, h) per rect. */
    private byte[][] frameRects;

    // Anim-frames of all animations, animation by animation.
    /** Frame id, low 8 bits. */
    int[] frameIdLow;
    /** Frame id bits 8 and 9, kept in bits 6 and 7. */
    int[] frameIdHigh;
    /** Duration in ticks. */
    private int[] durations;

    // Animations.
    /** First anim-frame of each animation. */
    short[] animFrameStart;
    /** Anim-frame count of each animation. */
    int[] animFrameCount;

    // Palettes and images.
    /** Number of palettes. */
    int paletteCount;
    /** Colours of each palette. */
    int[][] palettes;
    /** The palette whose colours the images of each palette slot are built from. */
    int[] paletteIds;
    /** Per palette: bit 2 = its images are built into images, bit 4 = into altImages. */
    int[] paletteFlags;
    /** images[palette][module]. */
    Image[][] images;
    /** The second image set, used when a palette is built with flag 4. */
    Image[][] altImages;
    /** Module remap tables (see the layout above). */
    int[][] remap;

    private int palette;
    private int lineGap;

    Sprite() {
        clearTables();
    }

    // ---------------------------------------------------------------- loading

    /**
     * Reads the tables of the blob at offset and keeps the blob until finish(). Images, palette
     * flags and remap tables already there stay (they may be shared with other sheets) unless the
     * palette count changes. A null blob changes nothing.
     */
    void load(byte[] blob, int offset) {
        // Runs even for a null blob, so a changed charMapData is picked up here too.
        ensureCharMap();
        if (blob == null) {
            return;
        }
        int pos = offset;
        int modules = u16(blob, pos);
        pos += 2;
        int[] widths = new int[modules];
        int[] heights = new int[modules];
        for (int m = 0; m < modules; m++) {
            widths[m] = blob[pos++] & 0xFF;
            heights[m] = blob[pos++] & 0xFF;
        }

        // Frames: a first pass counts the frame-modules, a second fills the tables.
        int frames = u16(blob, pos);
        pos += 2;
        int framesPos = pos;
        int fmTotal = 0;
        // The first pass skips each frame's modules (6 bytes each) and then its rects, whose count
        // byte sits right after them.
        for (int f = 0; f < frames; f++) {
            int n = blob[pos++] & 0xFF;
            fmTotal += n;
            pos += n * 6;
            // Skips the rect count byte plus 4 bytes per rect.
            pos += 1 + (blob[pos] & 0xFF) * 4;
        }
        int[] start = new int[frames];
        int[] length = new int[frames];
        byte[][] rects = new byte[frames][];
        int[] low = new int[fmTotal];
        int[] high = new int[fmTotal];
        int[] xs = new int[fmTotal];
        int[] ys = new int[fmTotal];
        pos = framesPos;
        int fm = 0;
        for (int f = 0; f < frames; f++) {
            int n = blob[pos++] & 0xFF;
            start[f] = fm;
            length[f] = n;
            for (int i = 0; i < n; i++, fm++) {
                int id = u16(blob, pos);
                low[fm] = id & 0xFF;
                // Bits 8 and 9 of the id land in bits 6 and 7, and low | high << 2 rebuilds it. Id
                // 677 (0x2A5) gives low 0xA5 and high 0x80, and 0x80 << 2 | 0xA5 is 0x2A5 again.
                // Bits from 1024 upward are lost.
                high[fm] = (id >> 2) & 0xC0;
                // The cast sign-extends the s16 offsets, so 0xFFFE becomes -2.
                xs[fm] = (short) u16(blob, pos + 2);
                ys[fm] = (short) u16(blob, pos + 4);
                pos += 6;
            }
            int r = blob[pos++] & 0xFF;
            rects[f] = new byte[r * 4];
            System.arraycopy(blob, pos, rects[f], 0, r * 4);
            pos += r * 4;
        }

        // Animations, the same way.
        int anims = u16(blob, pos);
        pos += 2;
        int animsPos = pos;
        int afTotal = 0;
        for (int a = 0; a < anims; a++) {
            int n = blob[pos++] & 0xFF;
            afTotal += n;
            pos += n * 3;
        }
        short[] afStart = new short[anims];
        int[] afCount = new int[anims];
        int[] afLow = new int[afTotal];
        int[] afHigh = new int[afTotal];
        int[] afTicks = new int[afTotal];
        pos = animsPos;
        int af = 0;
        for (int a = 0; a < anims; a++) {
            int n = blob[pos++] & 0xFF;
            // Stored as a short, so this start index wraps once more than 32767 anim-frames
            // precede an animation.
            afStart[a] = (short) af;
            afCount[a] = n;
            for (int i = 0; i < n; i++, af++) {
                int id = u16(blob, pos);
                afLow[af] = id & 0xFF;
                afHigh[af] = (id >> 2) & 0xC0;
                afTicks[af] = blob[pos + 2] & 0xFF;
                pos += 3;
            }
        }

        int count = blob[pos++] & 0xFF;
        int[][] colours = new int[count][];
        for (int p = 0; p < count; p++) {
            int n = blob[pos++] & 0xFF;
            colours[p] = new int[n];
            for (int i = 0; i < n; i++) {
                // Two little-endian halves make the u32 colour, with the high one shifted into
                // bits 16 to 31; the int's sign bit comes from alpha.
                colours[p][i] = u16(blob, pos) | u16(blob, pos + 2) << 16;
                pos += 4;
            }
        }

        // Only a changed palette count drops the built images and resets each palette slot to its
        // own colours. With the same count, the flags, ids and images carry over to the new
        // tables.
        if (count != paletteFlags.length) {
            images = null;
            altImages = null;
            paletteFlags = new int[count];
            paletteIds = new int[count];
            for (int p = 0; p < count; p++) {
                paletteIds[p] = p;
            }
        }
        moduleCount = modules;
        moduleWidths = widths;
        moduleHeights = heights;
        moduleIdLow = low;
        moduleIdHigh = high;
        moduleOffsetX = xs;
        moduleOffsetY = ys;
        frameModuleStart = start;
        frameModuleCount = length;
        frameRects = rects;
        frameIdLow = afLow;
        frameIdHigh = afHigh;
        durations = afTicks;
        animFrameStart = afStart;
        animFrameCount = afCount;
        paletteCount = count;
        palettes = colours;
        // Keeps the selected palette valid for the new count.
        if (palette >= count) {
            palette = 0;
        }
        data = blob;
    }

    /** Drops the raw blob; the tables and images stay. */
    void finish() {
        data = null;
    }

    /** Drops the images and the blob. Images shared with another sheet stay in that sheet. */
    void free() {
        images = null;
        altImages = null;
        data = null;
    }

    /** Reads remap table index from a remap segment (see the layout above). */
    void loadRemap(int index, byte[] table) {
        if (table == null || index < 0) {
            return;
        }
        if (index >= remap.length) {
            // Grows the table list to exactly index + 1 entries, keeping the tables already
            // loaded.
            int[][] grown = new int[index + 1][];
            System.arraycopy(remap, 0, grown, 0, remap.length);
            remap = grown;
        }
        // An odd trailing byte is ignored.
        int[] map = new int[table.length >> 1];
        for (int m = 0; m < map.length; m++) {
            map[m] = u16(table, m << 1);
        }
        remap[index] = map;
    }

    /**
     * Builds the images of palette pal for modules first to last (-1 = the last one). With a
     * remap table (remapIndex >= 0 and loaded), entry m of that table names the module built for
     * m. Flag 2 builds into images, flag 4 into altImages; without either bit nothing is built.
     * The unused argument is always -1 at the call sites.
     */
    void buildImages(int pal, int first, int last, int unused, int remapIndex, int flags) {
        if (pal < 0 || pal >= paletteCount || (flags & 6) == 0) {
            return;
        }
        // Only bits 2 and 4 of flags are recorded.
        paletteFlags[pal] = flags & 6;
        int[] map = null;
        if (remapIndex >= 0 && remapIndex < remap.length) {
            map = remap[remapIndex];
        }
        int count = map != null ? map.length : moduleCount;
        // last is clamped to the table or module count. first is not clamped from above, so a
        // first beyond last builds nothing.
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        for (int m = first < 0 ? 0 : first; m <= last; m++) {
            // buildImage skips a remapped id that is outside the module range.
            buildImage(map != null ? map[m] : m, pal, flags);
        }
    }

    /** Builds the image of one module in palette pal (flag 4 without 2: into altImages). */
    void buildImages(int module, int pal, int flags) {
        buildImage(module, pal, flags);
    }

    /** Images are built for the palette passed to buildImages, so there is nothing to select. */
    void selectPalette(int pal) {
    }

    /** Nothing is cached across sheets, so there is nothing to reset. */
    static void resetCache() {
    }

    // ---------------------------------------------------------------- state

    /** The target of the draw calls that take no Graphics; also refreshes the character map. */
    static void setGraphics(Graphics g) {
        target = g;
        ensureCharMap();
    }

    void setPalette(int pal) {
        if (pal >= 0 && pal < paletteCount) {
            palette = pal;
        }
    }

    int getPalette() {
        return palette;
    }

    /** Sets the font's extra space between lines. */
    void setLineGap(int spacing) {
        lineGap = spacing;
    }

    /** The font's extra space between lines (the text code adds the line height itself). */
    int getLineGap() {
        return lineGap;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws frame at (x, y). Flag 1 mirrors the frame around x, flag 2 around y. Modules whose
     * image is not built are skipped.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (g == null || frame < 0 || frame >= frameModuleCount.length) {
            return;
        }
        int end = frameModuleStart[frame] + frameModuleCount[frame];
        for (int fm = frameModuleStart[frame]; fm < end; fm++) {
            drawModule(g, fm, x, y, flags);
        }
    }

    /** drawFrame on the Graphics given to setGraphics. */
    void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(target, frame, x, y, flags);
    }

    /** Draws the frame shown by anim-frame aframe of anim. */
    void drawAnimation(Graphics g, int anim, int aframe, int x, int y, int flags) {
        drawFrame(g, frameOf(anim, aframe), x, y, flags);
    }

    /** Draws frame-module fmodule of frame (for a font: glyph fmodule of frame 0) on the setGraphics target. */
    void drawGlyph(int frame, int fmodule, int x, int y, int flags) {
        if (target == null || frame < 0 || frame >= frameModuleCount.length || fmodule < 0 || fmodule >= frameModuleCount[frame]) {
            return;
        }
        drawModule(target, frameModuleStart[frame] + fmodule, x, y, flags);
    }

    // ---------------------------------------------------------------- geometry

    /** Anim-frame count of anim (0 for an unknown animation). */
    int frameCount(int anim) {
        if (anim < 0 || anim >= animFrameCount.length) {
            return 0;
        }
        return animFrameCount[anim];
    }

    /** Duration in ticks of anim-frame aframe of anim (0 for an unknown one). */
    int frameDuration(int anim, int aframe) {
        if (aframe < 0 || aframe >= frameCount(anim)) {
            return 0;
        }
        return durations[animFrameStart[anim] + aframe];
    }

    /** The frame shown by anim-frame aframe of anim, or -1. */
    int frameOf(int anim, int aframe) {
        if (aframe < 0 || aframe >= frameCount(anim)) {
            return -1;
        }
        int af = animFrameStart[anim] + aframe;
        return frameIdLow[af] | frameIdHigh[af] << 2;
    }

    /**
     * Writes the bounds of frame at (x, y) into rc as left, top, right, bottom. A frame without
     * modules (or an unknown frame) gives an empty rectangle at (x, y).
     */
    void fillFrameBounds(int[] rc, int frame, int x, int y, int flags) {
        rc[0] = x;
        rc[1] = y;
        rc[2] = x;
        rc[3] = y;
        if (frame < 0 || frame >= frameModuleCount.length || frameModuleCount[frame] == 0) {
            return;
        }
        int end = frameModuleStart[frame] + frameModuleCount[frame];
        for (int fm = frameModuleStart[frame]; fm < end; fm++) {
            int module = moduleIdLow[fm] | moduleIdHigh[fm] << 2;
            // A module id beyond moduleCount counts with size 0, but its offset still moves the
            // edges.
            int w = module < moduleCount ? moduleWidths[module] : 0;
            int h = module < moduleCount ? moduleHeights[module] : 0;
            // Mirroring flips the module's span around the anchor: offset 3 and width 10 cover 3
            // to 13 normally and -13 to -3 mirrored.
            int left = (flags & 1) != 0 ? -moduleOffsetX[fm] - w : moduleOffsetX[fm];
            int top = (flags & 2) != 0 ? -moduleOffsetY[fm] - h : moduleOffsetY[fm];
            // The first frame-module sets all four edges; later ones only widen them.
            if (fm == frameModuleStart[frame] || x + left < rc[0]) {
                rc[0] = x + left;
            }
            if (fm == frameModuleStart[frame] || y + top < rc[1]) {
                rc[1] = y + top;
            }
            if (fm == frameModuleStart[frame] || x + left + w > rc[2]) {
                rc[2] = x + left + w;
            }
            if (fm == frameModuleStart[frame] || y + top + h > rc[3]) {
                rc[3] = y + top + h;
            }
        }
    }

    /** fillFrameBounds for the frame shown by anim-frame aframe of anim. */
    void fillAnimBounds(int[] rc, int anim, int aframe, int x, int y, int flags) {
        fillFrameBounds(rc, frameOf(anim, aframe), x, y, flags);
    }

    /** Rect index of frame as a new byte[4] (x, y, w, h); zeros when the frame has no such rect. */
    byte[] rectOf(int frame, int index) {
        byte[] rect = new byte[4];
        // The check index * 4 < length also rejects an index past the last rect.
        if (frame >= 0 && frame < frameRects.length && index >= 0 && index * 4 < frameRects[frame].length) {
            System.arraycopy(frameRects[frame], index * 4, rect, 0, 4);
        }
        return rect;
    }

    /** Rect index of the frame shown by anim-frame aframe of anim, as x, y (signed), w, h. */
    void fillAnimRect(int anim, int aframe, int index, boolean signed, int[] rc) {
        byte[] rect = rectOf(frameOf(anim, aframe), index);
        // x and y keep the byte's sign; w and h are read unsigned, from 0 to 255.
        rc[0] = rect[0];
        rc[1] = rect[1];
        rc[2] = rect[2] & 0xFF;
        rc[3] = rect[3] & 0xFF;
    }

    /** Rect count of frame. */
    int rectCount(int frame) {
        if (frame < 0 || frame >= frameRects.length) {
            return 0;
        }
        return frameRects[frame].length >> 2;
    }

    /** Rect count of the frame shown by anim-frame aframe of anim. */
    int animRectCount(int anim, int aframe) {
        return rectCount(frameOf(anim, aframe));
    }

    // ---------------------------------------------------------------- helpers

    private void clearTables() {
        moduleWidths = new int[0];
        moduleHeights = new int[0];
        moduleIdLow = new int[0];
        moduleIdHigh = new int[0];
        moduleOffsetX = new int[0];
        moduleOffsetY = new int[0];
        frameModuleStart = new int[0];
        frameModuleCount = new int[0];
        frameRects = new byte[0][];
        frameIdLow = new int[0];
        frameIdHigh = new int[0];
        durations = new int[0];
        animFrameStart = new short[0];
        animFrameCount = new int[0];
        palettes = new int[0][];
        paletteIds = new int[0];
        paletteFlags = new int[0];
        remap = new int[REMAP_TABLES][];
    }

    private void drawModule(Graphics g, int fm, int x, int y, int flags) {
        int module = moduleIdLow[fm] | moduleIdHigh[fm] << 2;
        Image image = null;
        // images wins. altImages is consulted only when images has no image for this palette and
        // module.
        if (images != null && palette < images.length && images[palette] != null && module < images[palette].length) {
            image = images[palette][module];
        }
        if (image == null && altImages != null && palette < altImages.length && altImages[palette] != null
                && module < altImages[palette].length) {
            image = altImages[palette][module];
        }
        if (image == null) {
            return;
        }
        // Mirrored placement uses the image size, which buildInto makes equal to the module size,
        // so drawing matches fillFrameBounds.
        int dx = (flags & 1) != 0 ? -moduleOffsetX[fm] - image.getWidth() : moduleOffsetX[fm];
        int dy = (flags & 2) != 0 ? -moduleOffsetY[fm] - image.getHeight() : moduleOffsetY[fm];
        g.drawImage(image, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Builds the placeholder image of module in palette pal unless it exists. */
    private void buildImage(int module, int pal, int flags) {
        if (module < 0 || module >= moduleCount || pal < 0 || pal >= paletteCount) {
            return;
        }
        // Only flag 4 alone goes to altImages; flag 2 alone, or both flags, go to images.
        if ((flags & 4) != 0 && (flags & 2) == 0) {
            if (altImages == null) {
                altImages = new Image[paletteCount][];
            }
            altImages[pal] = buildInto(altImages[pal], module, pal);
        } else {
            if (images == null) {
                images = new Image[paletteCount][];
            }
            images[pal] = buildInto(images[pal], module, pal);
        }
    }

    private Image[] buildInto(Image[] set, int module, int pal) {
        if (set == null || set.length <= module) {
            // Grown to moduleCount. buildImage has already checked that module < moduleCount, so
            // the new array holds it.
            Image[] grown = new Image[moduleCount];
            if (set != null) {
                System.arraycopy(set, 0, grown, 0, set.length);
            }
            set = grown;
        }
        int w = moduleWidths[module];
        int h = moduleHeights[module];
        // An existing image is kept. A module with width or height 0 gets no image, so drawModule
        // skips it.
        if (set[module] == null && w > 0 && h > 0) {
            // A palette id beyond the loaded palettes falls back to the slot's own colours.
            int[] colours = palettes[paletteIds[pal] < palettes.length ? paletteIds[pal] : pal];
            int colour = colours.length > 0 ? colours[module % colours.length] : 0;
            if (pixels.length < w * h) {
                pixels = new int[w * h];
            }
            for (int i = w * h - 1; i >= 0; i--) {
                pixels[i] = colour;
            }
            // processAlpha is true, so colours with alpha 0 stay transparent.
            set[module] = Image.createRGBImage(pixels, w, h, true);
        }
        return set;
    }

    private static void ensureCharMap() {
        // Compares array references. The map is rebuilt only when a different array is assigned,
        // not when the same array is edited.
        if (charMapData != charMapSource) {
            int[] map = new int[2048];
            if (charMapData != null) {
                // Codes beyond charMapData, or above 2047, map to glyph 0, the space.
                for (int c = 0; c < map.length && c < charMapData.length; c++) {
                    map[c] = charMapData[c] & 0xFF;
                }
            }
            charMap = map;
            charMapSource = charMapData;
        }
    }

    private static int u16(byte[] b, int pos) {
        // Little-endian: the low byte comes first.
        return (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
    }
}
