import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static boolean paused;
    private static int[] intBuffer;
    private static boolean active;
    private static int tick;
    private static int mode;
    private static boolean dirty;
    private static int counter;
    static Actor camera;
    private static byte[] tilesetInfo;
    private static byte[] levelData;
    private static Actor mainActor;
    private static short[][] tileMap;
    private static Actor focusActor;
    static int textFlags;
    private static int[][] scaleTable;
    private static int[][] intTable;
    private static short[] shortTable;
    private static byte[][] texts;
    private static int textDebugFlags;
    private static int currentTextGroup;
    private static int currentTextIndex;
    private static byte currentFont;
    private static byte textState;
    private static byte currentColor;
    private static int textLineHeight;
    private static int[] lineEnds;
    private static int[] lineWidths;
    private static byte[] lineFonts;
    private static int lineCount;
    private static int[] pageEnds;
    private static int[] pageLines;
    private static int[] pageHeights;
    private static byte[] pageColors;
    private static byte[] pageFonts;
    private static byte[] pagePalettes;
    private static byte layoutPage;
    private static byte[] digitBuffer;
    private static byte[] digitChars;
    private static int revealPos;
    private static int revealTick;
    private static int layerCount;
    private static byte[] layerSprites;

    private static void drawText(Graphics out, Sprite[] sprites, Sprite font, int group, int index, int mode, int drawX, int drawY, int anchor) {
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        lineCount = 0;
        currentColor = 0;
        currentFont = 0;
        layoutPage = 0;
        currentTextGroup = group;
        currentTextIndex = index;
        textLineHeight = sprites[0].lineHeight();
        textState = 0;
        // Resetting the group to -1 makes the next drawTextBox call lay its text out again, since
        // this call has overwritten the shared line tables.
        currentTextGroup = -1;
        byte[] text = texts[group];
        Sprite.setTarget(out);
        // Mask 43 covers the anchor bits 8 (right), 1 (horizontal centre), 32 (bottom) and 2
        // (vertical centre). Text is measured first only when one of them is set.
        if ((anchor & 43) != 0) {
            layoutText(sprites, font, text, start, length, 240, 268, 0);
            currentColor = 0;
            if ((anchor & 8) != 0) {
                // After layoutText, lineCount indexes the last laid-out line, so the anchor uses
                // that line's width.
                drawX -= lineWidths[lineCount];
            } else if ((anchor & 1) != 0) {
                drawX -= lineWidths[lineCount] >> 1;
            }
            if ((anchor & 32) != 0) {
                drawY -= lineSpacing(sprites[currentFont]);
            } else if ((anchor & 2) != 0) {
                drawY -= lineSpacing(sprites[currentFont]) >> 1;
            }
        }
        renderText(sprites, font, text, start, length, drawX, drawY);
        if ((textDebugFlags & 1) != 0) {
            int h = lineSpacing(sprites[lineFonts[lineCount]]);
            int w = lineWidths[lineCount];
            out.setColor(6934259);
            out.drawLine(drawX, drawY + h + (textLineHeight >> 1) - sprites[currentFont].baselines[0], drawX + w, drawY + h + (textLineHeight >> 1) - sprites[currentFont].baselines[0]);
        }
    }

    private static int charWidth(Sprite f, int ch) {
        int w = f.charWidths[ch] & 255;
        if ((textFlags & 1) != 0) {
            // scaleTable[0][0] is a percentage that truncates: width 10 at 150 gives 15.
            w = w * scaleTable[0][0] / 100;
        }
        return w;
    }

    private static int lineSpacing(Sprite f) {
        int h = f.spaceWidths[0] & 255;
        if ((textFlags & 1) != 0) {
            h = h * scaleTable[0][0] / 100;
        }
        return h;
    }

    private static int textWidth(Sprite f, int group, int index) {
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        lineCount = 0;
        currentColor = 0;
        currentTextGroup = -1;
        byte[] text = texts[group];
        Sprite.cursorY = lineSpacing(f);
        int w = 0;
        int n = start + length;
        for (int i = start; i < n; i++) {
            int ch;
            // Codes above 32 are glyphs looked up through Sprite.frameBufferY. Space adds the
            // space cell width, newline starts a new line, and other control codes add nothing.
            if ((ch = decodeChar(text, i)) > 32) {
                int charIndex = Sprite.frameBufferY[ch] & 255;
                w += charWidth(f, f.charIndexes[charIndex] & 255) - f.advances[charIndex] + f.advances[0];
                i += extraBytes(text, i);
            } else if (ch == 32) {
                w += charWidth(f, 0) + f.advances[0];
            } else if (ch == 10) {
                // The advance added after the last character of a line is removed again.
                lineWidths[lineCount] = w - f.advances[0];
                nextLine();
                w = 0;
                Sprite.cursorY += f.lineHeight() + Sprite.cursorY;
            }
        }
        lineWidths[lineCount] = w - f.advances[0];
        return lineWidths[lineCount];
    }

    // Writes the decimal digits of value into digitBuffer; a negative digit count means "as many as needed".
    private static int formatNumber(int value, int unused, int digits) {
        if (digits < 0) {
            int rest = value;
            digits = 0;
            // Counting stops at 0, so a negative value with digits < 0 yields no digits at all.
            while (rest >= 1) {
                rest /= 10;
                digits++;
            }
            if (value == 0) {
                digits = 1;
            }
        }
        // A fixed digit count pads with leading zeros (7 with 3 digits gives "007") and drops
        // higher digits (1234 with 2 gives "34"). value must not be negative, since it indexes
        // digitChars.
        int i = digits;
        while (i != 0) {
            digitBuffer[i - 1] = digitChars[value % 10];
            i--;
            value /= 10;
        }
        return digits;
    }

    // Decodes a two-byte UTF-8 sequence, or returns the single byte as is.
    private static int decodeChar(byte[] text, int ofs) {
        // A 110xxxxx lead byte and its continuation combine into 11 bits: 0xC3 0xA9 gives 233.
        // Longer sequences are returned byte by byte.
        if ((text[ofs] & 224) == 192) {
            return (text[ofs] & 31) << 6 | text[ofs + 1] & 63;
        }
        return text[ofs] & 255;
    }

    // Number of continuation bytes following the character at ofs.
    private static int extraBytes(byte[] text, int ofs) {
        // Must agree with decodeChar so that callers step over the continuation byte.
        if ((text[ofs] & 224) == 192) {
            return 1;
        }
        return 0;
    }

    private static int drawTextBox(Graphics out, Sprite[] sprites, Sprite font, int group, int index, int fontIndex, int drawX, int drawY, int width, int height, int page, int align, int step, int flags) {
        if (group != currentTextGroup || index != currentTextIndex || (flags & 1) != 0) {
            layoutPage = 0;
            lineCount = 0;
            currentTextGroup = group;
            currentTextIndex = index;
            currentFont = (byte) fontIndex;
            textLineHeight = sprites[fontIndex].lineHeight();
            textState = 0;
            currentColor = 0;
        }
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        byte[] text = texts[group];
        int result = 0;
        // Layout resumes after the last page already laid out. The +1 skips the character that
        // ended the previous line, the same rule used for lineStart below.
        int pageStart = layoutPage == 0 ? start : lineEnds[pageLines[layoutPage]] + 1;
        int left = drawX;
        int top = drawY;
        Sprite.setTarget(out);
        // Pages are laid out lazily and the results kept. Redrawing an earlier page reuses the
        // stored tables.
        if (page >= layoutPage) {
            layoutText(sprites, font, text, pageStart, layoutPage == 0 ? length : start + length - pageStart, width, height, page);
        }
        int end = pageLines[page + 1];
        if ((flags & 1) != 0) {
            if ((flags & 8) != 0) {
                revealPos = pageLines[page];
            } else {
                revealPos = pageStart + step;
            }
        }
        if ((flags & 2) != 0) {
            if ((flags & 8) != 0) {
                revealPos = end;
            } else {
                revealPos = lineEnds[end - 1];
            }
        }
        // Centres the page vertically. The shift binds after the subtraction, so height 100 with a
        // page 60 high gives an offset of 20.
        int centerY = drawY + (height - pageHeights[page] >> 1);
        if ((flags & 4) != 0) {
            // With flag 4, text starts at the box centre and moves up one line per revealed line,
            // so a partly revealed page grows from the middle. It never starts above the fully
            // centred position.
            int y = top + ((height - pageHeights[page] >> 1) + (pageHeights[page] >> 1));
            for (int line = pageLines[page]; line < pageLines[page + 1]; line++) {
                int lineStart = line == 0 ? start : lineEnds[line - 1] + 1;
                // Flag 8 reveals whole lines, so revealPos counts lines. Otherwise it is a byte
                // offset into the text.
                if ((flags & 8) != 0 ? revealPos < line : revealPos < lineStart) {
                    break;
                }
                y -= textLineHeight + lineSpacing(sprites[lineFonts[line]]);
            }
            if (y > centerY) {
                centerY = y;
            }
        }
        // The page's colour and font apply only while drawing. The caller's values are restored
        // below.
        byte savedColor = currentColor;
        currentColor = pageColors[page];
        byte savedFont = currentFont;
        currentFont = pageFonts[page];
        if ((textDebugFlags & 2) == 0) {
            sprites[currentFont].setPalette(pagePalettes[page]);
        }
        for (int line = pageLines[page]; line < end; line++) {
            if ((align & 8) != 0) {
                drawX = left + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                drawX = left + (width - lineWidths[line] >> 1);
            }
            int lineStart = line == 0 ? start : lineEnds[line - 1] + 1;
            int count;
            if ((flags & 8) != 0) {
                if (revealPos < line) {
                    break;
                }
                count = lineEnds[line] - lineStart;
            } else {
                if (revealPos < lineStart) {
                    break;
                }
                // Clamps a partly revealed line to its own length.
                if ((count = revealPos - lineStart) > lineEnds[line] - lineStart) {
                    count = lineEnds[line] - lineStart;
                }
            }
            renderText(sprites, font, text, lineStart, count, drawX, centerY + (lineSpacing(sprites[lineFonts[line]]) - lineSpacing(sprites[currentFont])));
            if ((textDebugFlags & 1) != 0) {
                int h = lineSpacing(sprites[lineFonts[line]]);
                out.setColor(6934259);
                out.drawLine(left, centerY + h + (textLineHeight >> 1), left + width, centerY + h + (textLineHeight >> 1));
            }
            // No spacing is added after the last line of the page.
            if (line < end - 1) {
                centerY += textLineHeight + lineSpacing(sprites[lineFonts[line]]);
            }
        }
        if ((flags & 8) != 0) {
            // If tick has moved backwards, the wait restarts instead of stalling until tick
            // catches up.
            if (revealTick > tick) {
                revealTick = tick;
            } else if (tick - revealTick >= step) {
                revealPos++;
                revealTick = tick;
            }
            if (revealPos >= end) {
                revealPos = end;
                result = 2;
            }
        } else if ((revealPos += step) >= lineEnds[end - 1]) {
            revealPos = lineEnds[end - 1];
            result = 2;
        }
        currentColor = savedColor;
        currentFont = savedFont;
        // Bit 1 marks the last page of the text, and bit 2 means the page is fully revealed.
        if (pageEnds[page + 1] == start + length) {
            result |= 1;
        }
        return result;
    }

    static int worldToTileX(int value) {
        int base = 0;
        if (camera != null) {
            // Camera positions carry 14 fraction bits, so the shift takes the whole-pixel part.
            // Tiles are 16 pixels wide.
            base = camera.state.posX >> 14;
        }
        if (value >= base) {
            return (value - base) / 16;
        }
        // For negative offsets the value is shifted up 14 bits before dividing and shifted back
        // down, so the result rounds toward minus infinity rather than toward zero. For example,
        // -1 gives -1 and -17 gives -2, where plain division would give 0 and -1. The offset from
        // the camera must stay within about ±2^17, or the shift overflows.
        return (value - base << 14) / 16 >> 14;
    }

    static int worldToTileY(int value) {
        int base = 0;
        if (camera != null) {
            base = camera.state.posY >> 14;
        }
        if (value >= base) {
            return (value - base) / 16;
        }
        // Rounds toward minus infinity for negative offsets, exactly as worldToTileX does.
        return (value - base << 14) / 16 >> 14;
    }

    static int tileToWorldX(int q) {
        int v = 0;
        if (camera != null) {
            v = camera.state.posX >> 14;
        }
        // Inverse of worldToTileX for whole tiles: tile 3 lies 48 pixels past the camera origin.
        return v + (q << 4);
    }

    static int tileToWorldY(int q) {
        int v = 0;
        if (camera != null) {
            v = camera.state.posY >> 14;
        }
        return v + (q << 4);
    }

    private static void setLayerCount(int n) {
        // Capped at 2 because only two layer sprites are assigned. Layer k draws with
        // sprites[layerSprites[k]].
        if (n > 2) {
            layerCount = 2;
        } else {
            layerCount = n;
        }
        layerSprites[0] = 18;
        layerSprites[1] = 19;
    }

    static short[][][] loadMap(byte[] map, byte[] c2) {
        int ws = c2[0] & 255;
        int hs = c2[1] & 255;
        short[][][] map1 = new short[1][ws][hs];
        for (int i = 0; i < ws; ++i) {
            for (int j = 0; j < hs; ++j) {
                // The source is row-major with two bytes per cell, but the result is indexed
                // [x][y]. The shift binds after the addition: width 20, x 3, y 2 reads at byte 86.
                map1[0][i][j] = readShort(map, j * ws + i << 1);
            }
        }
        return map1;
    }

    private static short[][][] loadMaps(byte[] data1, byte[] size1, byte[] data2, byte[] size2) {
        int ws = size1[0] & 255;
        int hs = size1[1] & 255;
        int ws2 = size2[0] & 255;
        int hs2 = size2[1] & 255;
        // Maps of different sizes are cut to the smaller width and height. Both layers then share
        // these dimensions and the same row stride.
        if (ws != ws2 || hs != hs2) {
            StringBuffer message = new StringBuffer();
            if (ws > ws2) {
                ws = ws2;
            }
            if (hs > hs2) {
                hs = hs2;
            }
            message.append("WARNING maps have different sizes map1: ").append(ws).append("x").append(hs).append(" map2: ").append(ws2).append("x").append(hs2);
            message.toString();
        }
        short[][][] map1 = new short[2][ws][hs];
        for (int i = 0; i < ws; ++i) {
            for (int j = 0; j < hs; ++j) {
                map1[0][i][j] = readShort(data1, j * ws + i << 1);
                map1[1][i][j] = readShort(data2, j * ws + i << 1);
            }
        }
        return map1;
    }

    static void drawTileMap(Graphics g, short[][] tiles, Sprite sprite, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int right2 = right / 16;
        int bottom2 = bottom / 16;
        // Only the right and bottom edges are clamped to the map. scrollX and scrollY must be
        // non-negative and inside the map. The inclusive bounds cover a partly visible last tile:
        // scrollX 40 and width 240 draw columns 2 to 17.
        if (right2 >= tiles.length) {
            right2 = tiles.length - 1;
        }
        if (bottom2 >= tiles[0].length) {
            bottom2 = tiles[0].length - 1;
        }
        // clipRect only narrows the current clip, so the caller's clip is saved and restored
        // afterwards.
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        for (int i = col; i <= right2; i++) {
            for (int j = row; j <= bottom2; j++) {
                // Negative entries are empty cells and are not drawn.
                if (tiles[i][j] >= 0) {
                    sprite.drawStaticCell(g, tiles[i][j] & 0xffff, -scrollX + posX + (i << 4), -scrollY + posY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    static void drawAnimatedTileMap(Graphics g, short[][] tiles, Sprite sprite, Sprite2 frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int right2 = right / 16;
        int bottom2 = bottom / 16;
        if (right2 >= tiles.length) {
            right2 = tiles.length - 1;
        }
        if (bottom2 >= tiles[0].length) {
            bottom2 = tiles[0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        int xx = 0;
        int yy = 0;
        for (int i = col; i <= right2; i++) {
            for (int j = row; j <= bottom2; j++) {
                if (tiles[i][j] >= 0) {
                    int drawTile = tiles[i][j] & 0xffff;
                    int currentframe = frame.frame;
                    // Tiles with fewer frames than the shared animation frame stay on their last
                    // frame.
                    if (frame.frame >= (sprite.cellSizes[drawTile] & 255)) {
                        currentframe = (sprite.cellSizes[drawTile] & 255) - 1;
                    }
                    sprite.drawCell(g, drawTile, currentframe, -scrollX + posX + (i << 4), -scrollY + posY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    private static void drawLayers(Graphics g, short[][][] tiles, Sprite[] sprites, int frame, int scrollX, int scrollY, int posX, int unused, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int right2 = right / 16;
        int bottom2 = bottom / 16;
        if (right2 >= tiles[0].length) {
            right2 = tiles[0].length - 1;
        }
        if (bottom2 >= tiles[0][0].length) {
            bottom2 = tiles[0][0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        // posY is ignored: the clip and the drawing both start at y 0.
        g.clipRect(posX, 0, width, height);
        int xx = 0;
        int yy = 0;
        Object font = null;
        for (int i = col; i <= right2; i++) {
            for (int j = row; j <= bottom2; j++) {
                // Layers are drawn in index order within each cell, so layer 1 covers layer 0 of
                // the same cell.
                for (int k = 0; k < layerCount; k++) {
                    if (tiles[k][i][j] >= 0) {
                        Sprite sp = sprites[layerSprites[k] & 255];
                        int drawTile = tiles[k][i][j] & 0xffff;
                        sp.drawCell(g, drawTile, animFrame(sp, drawTile, frame), -scrollX + posX + (i << 4), -scrollY + (j << 4), 0);
                    }
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    private static void drawScreenTileMap(Graphics g, short[][] tiles, Sprite sprite, int frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        // Always covers the full 240×268 screen, whatever posX, posY, width and height say.
        int right = scrollX + 240;
        int bottom = scrollY + 268;
        int right2 = right / 16;
        int bottom2 = bottom / 16;
        if (right2 >= tiles.length) {
            right2 = tiles.length - 1;
        }
        if (bottom2 >= tiles[0].length) {
            bottom2 = tiles[0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(0, 0, 240, 268);
        int xx = 0;
        int yy = 0;
        Object font = null;
        for (int i = col; i <= right2; i++) {
            for (int j = row; j <= bottom2; j++) {
                if (tiles[i][j] >= 0) {
                    int drawTile = tiles[i][j] & 0xffff;
                    sprite.drawCell(g, drawTile, animFrame(sprite, drawTile, frame), -scrollX + (i << 4), -scrollY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    // Redraws only the tiles that have more than one animation frame.
    private static void drawAnimatedLayerTiles(Graphics g, short[][][] tiles, Sprite[] sprites, int frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + 240;
        int bottom = scrollY + 268;
        int right2 = right / 16;
        int bottom2 = bottom / 16;
        if (right2 >= tiles[0].length) {
            right2 = tiles[0].length - 1;
        }
        if (bottom2 >= tiles[0][0].length) {
            bottom2 = tiles[0][0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        int xx = 0;
        int yy = 0;
        int flip = 0;
        int n3 = 0;
        Object font = null;
        for (int i = col; i <= right2; i++) {
            for (int j = row; j <= bottom2; j++) {
                for (int k = 0; k < layerCount; k++) {
                    if (tiles[k][i][j] >= 0) {
                        Sprite sp = sprites[layerSprites[k] & 255];
                        int drawTile = tiles[k][i][j] & 0xffff;
                        if (sp.frameCountOf(drawTile) > 1) {
                            int x = -scrollX + (i << 4);
                            int y = -scrollY + (j << 4);
                            // The clip is reset to the screen and narrowed to this one 16×16 cell,
                            // so redrawing an animated tile cannot paint over its neighbours.
                            g.setClip(0, 0, 240, 268);
                            g.clipRect(x, y, 16, 16);
                            sp.drawCell(g, drawTile, animFrame(sp, drawTile, frame), x, y, 0);
                        }
                    }
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    // Drops cached cell images that no actor of the given tileset still uses.
    private static void releaseUnusedCells(Actor[] actors, Sprite sprite, int levelSpritesIdx1) {
        byte[] tmp = new byte[sprite.cellCount];
        int u = -1;
        int c1 = tilesetInfo[0] & 0xFF;
        byte c2 = tilesetInfo[8];
        if ((c1 == levelSpritesIdx1) || (c2 == levelSpritesIdx1)) {
            int tileset = c1;
            if (c1 == levelSpritesIdx1) {
                u = tilesetInfo[2] & 0xFF;
            } else {
                u = tilesetInfo[10] & 0xFF;
                tileset = c2;
            }
            Actor.fillSlots(actors, tileset, u, sprite, tmp);
            prepareCells(sprite, u, 2);
        }
        // findSlot returns actors.length when no further actor matches, which ends the loop. The
        // i++ resumes the search after the actor just handled.
        int i = 0;
        while (i < actors.length) {
            if ((i = Actor.findSlot(u, actors, i, levelSpritesIdx1)) < actors.length) {
                // tmp marks which cells the current image still uses, so it must be cleared for
                // every image.
                for (int j = 0; j < tmp.length; j++) {
                    tmp[j] = 0;
                }
                int pImage = actors[i].slotInfo[2];
                Actor.fillSlots(actors, levelSpritesIdx1, pImage, sprite, tmp);
                for (int j = 0; j < sprite.cellCount; j++) {
                    // A cell is dropped only when its image keeps cells of that kind and no actor
                    // marked the cell in tmp.
                    if (((sprite.cellFlags[pImage] & 2) != 0 && sprite.primaryCells[pImage][j] != null
                            || (sprite.cellFlags[pImage] & 4) != 0 && sprite.secondaryCells[pImage][j] != null) && tmp[j] == 0) {
                        if ((sprite.cellFlags[pImage] & 2) != 0) {
                            sprite.primaryCells[pImage][j] = null;
                        } else {
                            sprite.secondaryCells[pImage][j] = null;
                        }
                    }
                }
                prepareCells(sprite, pImage, 2);
                i++;
            }
        }
    }
}
