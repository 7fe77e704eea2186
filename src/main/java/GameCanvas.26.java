import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All text layout state lives in static fields, so only one text block's layout is cached at a
 * time, shared by every caller.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean menuOpen;
    private static boolean cursorVisible;
    private static boolean paused;
    private static int ammoCount;
    private static boolean animating;
    private static boolean bossAlive;
    private static int lineCount;
    private static int kerning;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    private static short[][] spriteDefs;
    private static boolean[][] visitedFlags;
    private static boolean[][] boldMask;
    private static boolean hintsOn;
    private static long lastVibrateTime;
    private static byte[][] glyphRows;
    private static short[][] pageOffsets;
    private static int drawFlags;
    private static int cachedPageIndex;
    private static int cachedCol;
    private static byte lastByte;
    private static byte currentStyle;
    private static byte currentColor;
    private static int fontHeight;
    /**
     * lineEnds, lineWidths and lineFontIndex are parallel arrays indexed by line.
     */
    private static int[] lineEnds;
    private static int[] lineWidths;
    private static byte[] lineFontIndex;
    private static int currentLine;
    /**
     * The page arrays are parallel, indexed by page, with one extra entry after the last page
     * marking its end.
     */
    private static int[] pageEnds;
    private static int[] pageFirstLine;
    private static int[] pageHeights;
    private static int[] pageWidths;
    private static byte[] pageColors;
    private static byte[] pageFonts;
    private static byte[] pageColors2;
    private static byte currentPage2;
    private static int[] argValues;
    private static int[] barRect;
    private static int barFillValue;
    private static byte[] digitBuffer;

    private static void drawSelection(int slot, int table, int value) {
        int activeSlot = SoundManager.getTrack(0);
        boolean active;
        // Acts only when channel 0 is active, its track equals slot, and slot's bit falls inside
        // the mask 7.
        if ((active = SoundManager.isActive(0)) && activeSlot == slot && (1 << slot & 7) != 0) {
            int index = 0;
            if (table == 0) {
                for (int row = 0; row < 16; row++) {
                    int glyph = scaleTileVolume(slot, row, value);
                    // Rows flagged for this slot use the fixed value 70 instead of value.
                    if (visitedFlags[slot][row]) {
                        glyph = scaleTileVolume(slot, row, 70);
                    }
                    SoundManager.setChannel(0, row, glyph);
                }
            } else {
                for (int row = 0; row < 16; row++) {
                    int glyph = scaleTileVolume(slot, row, value);
                    if (boldMask[slot][row]) {
                        glyph = scaleTileVolume(slot, row, 70);
                    }
                    SoundManager.setChannel(0, row, glyph);
                }
            }
        }
    }

    /**
     * Vibrates for 800 ms at most once per second while hintsOn is set. The timestamp moves only
     * when a vibration fires.
     */
    static void vibrateIfDue() {
        long elapsed = System.currentTimeMillis() - lastVibrateTime;
        if (hintsOn && elapsed > 1000L) {
            Display.getDisplay(GloftSPAW.midlet).vibrate(800);
            lastVibrateTime = System.currentTimeMillis();
        }
    }

    /**
     * The data holds a 4-byte entry count, then one 4-byte end offset per entry, then the glyph
     * bytes. The count must be at least 1, because the byte length comes from the last offset.
     */
    private static void loadPage(int page, byte[] data) {
        int offset = 0;
        int count = readInt(data, 0);
        offset += 4;
        pageOffsets[page] = new short[count];
        for (int i = 0; i < count; i++) {
            pageOffsets[page][i] = (short) readInt(data, offset);
            offset += 4;
        }
        // The last offset is read as a signed short here, so it must stay below 32768.
        glyphRows[page] = new byte[pageOffsets[page][count - 1]];
        for (int i = 0; i < glyphRows[page].length; i++) {
            glyphRows[page][i] = data[offset++];
        }
    }

    /**
     * After this, getOffset and getRelativeOffset return -1 for the page until it is loaded again.
     */
    private static void clearPage(int page) {
        pageOffsets[page] = null;
        glyphRows[page] = null;
        System.gc();
    }

    /**
     * Gives the start of an entry within the page bytes: 0 for the first entry, otherwise the
     * previous end offset. With offsets {5, 12, 20}, index 2 starts at 12. The result is -1 for a
     * page outside 0..29, an unloaded page or a bad index.
     */
    private static int getOffset(int page, int index) {
        if (page >= 0 && page < 30 && glyphRows[page] != null && pageOffsets[page] != null && index >= 0 && index < pageOffsets[page].length) {
            if (index == 0) {
                return 0;
            }
            return pageOffsets[page][index - 1] & 0xffff;
        }
        return -1;
    }

    /**
     * Gives the entry's length measured from base. With offsets {5, 12, 20}, index 2 and base 12
     * give 8. A negative base, such as -1 from getOffset, yields -1.
     */
    private static int getRelativeOffset(int page, int index, int base) {
        if (page >= 0 && page < 30 && glyphRows[page] != null && pageOffsets[page] != null && index >= 0 && index < pageOffsets[page].length && base >= 0) {
            return (pageOffsets[page][index] & 0xffff) - base;
        }
        return -1;
    }

    /**
     * Indices of 10 and above are ignored. The stored values are consumed in order by %n and %i.
     */
    private static void setArgument(int index, int value) {
        if (index < 10) {
            argValues[index] = value;
        }
    }

    private static boolean drawLines(Graphics graphics, Sprite[] fonts, Sprite font, int page, int col, int startFont, int startX, int startY, int maxWidth, int boxHeight,
                                     int pageIndex, int flags) {
        // Layout is cached for one (page, col) block. Any other block resets the cursors and
        // starts layout from the beginning.
        if (page != cachedPageIndex || col != cachedCol) {
            currentPage2 = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedCol = col;
            lastByte = (byte) startFont;
            fontHeight = fonts[startFont].getHeight();
            currentStyle = 0;
            currentColor = 0;
        }
        int regionOffset = getOffset(page, col);
        int regionLen = getRelativeOffset(page, col, regionOffset);
        byte[] glyphRow = glyphRows[page];
        int align = flags;
        int pageNo = pageIndex;
        int height = boxHeight;
        int width = maxWidth;
        int y = startY;
        int x = startX;
        int textLen = regionLen;
        int textStart = regionOffset;
        byte[] bytes = glyphRow;
        Sprite iconSprite = font;
        Sprite[] fontSet = fonts;
        Graphics g = graphics;
        int baseX = x;
        Sprite.prepareGraphics(g);
        if (pageNo >= currentPage2) {
            // Layout is incremental. It runs only when the requested page has not been reached
            // yet, restarting either from the text start or after the first line of the page where
            // the last pass stopped.
            int start = currentPage2 == 0 ? textStart : lineEnds[pageFirstLine[currentPage2]] + 1;
            layoutText(fontSet, iconSprite, bytes, start, currentPage2 == 0 ? textLen : textStart + textLen - start, width, height, pageNo);
        }
        if ((align & 0x10) == 0) {
            if ((align & 0x20) != 0) {
                y += height - pageHeights[pageNo];
            } else {
                // Shift binds looser than subtraction, so this centers: a box of 100 with a page
                // of 60 moves down 20.
                y += height - pageHeights[pageNo] >> 1;
            }
        }
        // While this page is drawn, its starting argument cursor and font replace the layout's
        // values. Restoring them afterwards lets later layout passes continue from where they
        // stopped.
        byte savedColor = currentColor;
        currentColor = pageColors[pageNo];
        byte savedByte = lastByte;
        lastByte = pageFonts[pageNo];
        int lineEnd = pageFirstLine[pageNo + 1];
        barFillValue = 0;
        // barFillValue ends as the number of lines drawn on this page.
        for (int line = pageFirstLine[pageNo]; line < lineEnd; line++) {
            barFillValue++;
            if ((align & 8) != 0) {
                x = baseX + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                x = baseX + (width - lineWidths[line] >> 1);
            }
            int start = line == 0 ? textStart : lineEnds[line - 1] + 1;
            int fontW = spaceWidth(fontSet[lineFontIndex[line]]);
            // A line's recorded font is the one with the largest spaceWidth. Text in a smaller
            // active font is moved down by the difference.
            renderText(fontSet, iconSprite, bytes, start, lineEnds[line] - start, x, y + (fontW - spaceWidth(fontSet[lastByte])));
            if ((drawFlags & 1) != 0) {
                g.setColor(6934259);
                g.drawLine(baseX, y + fontW + (fontHeight >> 1), baseX + width, y + fontW + (fontHeight >> 1));
            }
            // No spacing is added after the last line.
            if (line < lineEnd - 1) {
                y += fontHeight + fontW;
            }
        }
        currentColor = savedColor;
        lastByte = savedByte;
        // Returns true only when this page ends at the end of the text block.
        if (pageEnds[pageNo + 1] == textStart + textLen) {
            return true;
        }
        return false;
    }

    private static int measureLine(Sprite[] fonts, Sprite font, int page, int col, int startFont, int x, int y, int maxWidth) {
        if (page != cachedPageIndex || col != cachedCol) {
            currentPage2 = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedCol = col;
            lastByte = (byte) startFont;
            fontHeight = fonts[startFont].getHeight();
            currentStyle = 0;
            currentColor = 0;
        }
        if (0 >= currentPage2) {
            int regionOffset = getOffset(page, col);
            int regionLen = getRelativeOffset(page, col, regionOffset);
            int start = currentPage2 == 0 ? regionOffset : lineEnds[pageFirstLine[currentPage2]] + 1;
            int len = currentPage2 == 0 ? regionLen : regionOffset + regionLen - start;
            // Lays out only page 0, with a fixed box height of 268 and x as the maximum width. The
            // result is the widest line on the first page.
            layoutText(fonts, font, glyphRows[page], start, len, x, 268, 0);
        }
        return pageWidths[0];
    }

    private static int measureHeight(Sprite[] fonts, Sprite font, int page, int col, int startFont, int x, int y, int index) {
        if (page != cachedPageIndex || col != cachedCol) {
            currentPage2 = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedCol = col;
            lastByte = (byte) startFont;
            fontHeight = fonts[startFont].getHeight();
            currentStyle = 0;
            currentColor = 0;
        }
        if (index >= currentPage2) {
            int regionOffset = getOffset(page, col);
            int regionLen = getRelativeOffset(page, col, regionOffset);
            int start = currentPage2 == 0 ? regionOffset : lineEnds[pageFirstLine[currentPage2]] + 1;
            int len = currentPage2 == 0 ? regionLen : regionOffset + regionLen - start;
            // Lays out through page index if needed. Here x is the maximum width and y the box
            // height.
            layoutText(fonts, font, glyphRows[page], start, len, x, y, index);
        }
        return pageHeights[index];
    }

    // Splits text into lines and pages, handling the %n, %i, %f, %p and %j escape codes.
    private static int layoutText(Sprite[] fonts, Sprite font, byte[] bytes, int start, int len, int maxWidth, int boxHeight,
                                  int stopIndex) {
    	int pad = 0;
    	int spare = 0;
        int end = start + len;
        int spacePos = 0;
        int spaceX = 0;
        byte spaceFont = 0;
        byte spaceColor = 0;
        int tmp=0;
        // These hold font, style and argument cursor as of the last line break; a page opened by
        // overflow starts with them.
        byte savedByte = lastByte;
        byte savedStyle = currentStyle;
        byte savedColor = currentColor;
        int forceBreak = 0;
        int firstLine = 0;
        int spaceW = spaceWidth(fonts[lastByte]);
        // A fresh layout initialises page 0 and marks the next line as the first line of a page.
        if (currentLine == 0) {
            lineWidths[0] = 0;
            pageEnds[0] = 0;
            pageFirstLine[0] = 0;
            pageFonts[0] = savedByte;
            pageColors[0] = 0;
            lineFontIndex[0] = savedByte;
            pageColors2[0] = savedStyle;
            firstLine = 1;
        }
        // The step also adds the extra bytes counted by isMultiByteLead, so a multi-byte character
        // advances as one.
        for (int pos = start; pos < end; pos += isMultiByteLead(bytes, pos), pos++) {
            int ch;
            if ((ch = readUtf8Char(bytes, pos)) > 32) {
                l1:
                {
                    if (ch == 37) {
                        pos++;
                        // A byte must follow '%'. Any decimal digits here become a count, and the
                        // byte after them is the code letter.
                        int code = bytes[pos] & 0xff;
                        int count = -1;
                        for (; code >= 48 && code <= 57; code = bytes[pos] & 0xff) {
                            if (count < 0) {
                                count = 0;
                            }
                            int tmp2;
                            count = (tmp2 = count * 10) + (code - 48);
                            pos++;
                        }
                        // This reserves the width of one '0' glyph per digit given after '%', so
                        // "%3n" is measured three digits wide whatever its value. Only a bare %n
                        // measures the actual digits.
                        for (int d = 0; d < count; d++) {
                            int code2 = Sprite.charMap['0'] & 0xff;
                            int idx = fonts[lastByte].charIndex[code2] & 0xff;
                            lineWidths[currentLine] += glyphWidth(fonts[lastByte], idx) - fonts[lastByte].advances[code2] + fonts[lastByte].advances[0];
                        }
                        if ((ch = bytes[pos] & 0xff) == 110) {
                            if (count == -1) {
                                // currentColor is the cursor into argValues. Each %n, and each %i
                                // without digits, consumes the next argument in order.
                                int digitCount = formatDigits(argValues[currentColor], 10, -1);
                                for (int d = 0; d < digitCount; d++) {
                                    int code2 = Sprite.charMap[digitBuffer[d]] & 0xff;
                                    int idx = fonts[lastByte].charIndex[code2] & 0xff;
                                    lineWidths[currentLine] += glyphWidth(fonts[lastByte], idx) - fonts[lastByte].advances[code2] + fonts[lastByte].advances[0];
                                }
                            }
                            currentColor++;
                            break l1;
                        }
                        if (ch == 105) {
                            int value;
                            if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = bytes[pos] - 48;
                                while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                    pos++;
                                    value = value * 10 + bytes[pos] - 48;
                                }
                            } else {
                                value = argValues[currentColor];
                                currentColor++;
                            }
                            if (font != null && value < font.frames.length) {
                                int[] bounds = getTileBounds(font, value);
                                lineWidths[currentLine] += bounds[2] - bounds[0] + fonts[lastByte].advances[0];
                            }
                            break l1;
                        }
                        if (ch == 102) {
                            pos++;
                            // %f and %p take the next byte as a digit without checking it, so a
                            // digit must follow the code letter.
                            int value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                            if (value < fonts.length) {
                                // The line keeps the font with the largest spaceWidth, which
                                // drawLines uses for the line's vertical step.
                                if ((spaceW = spaceWidth(fonts[value])) > spaceWidth(fonts[lineFontIndex[currentLine]])) {
                                    lineFontIndex[currentLine] = (byte) value;
                                }
                                lastByte = (byte) value;
                                currentStyle = 0;
                            }
                            break l1;
                        }
                        if (ch == 112) {
                            pos++;
                            int value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                            if (value < fonts[lastByte].frameCount) {
                                currentStyle = (byte) value;
                            }
                            break l1;
                        }
                        // %j ends the current line at this code and closes the page, whatever
                        // height remains.
                        if (ch == 106) {
                            pos++;
                            lineEnds[currentLine] = pos;
                            lineWidths[currentLine] = spaceX;
                            lineFontIndex[currentLine] = spaceFont;
                            currentColor = spaceColor;
                            lineWidths[currentLine] -= fonts[lastByte].advances[0];
                            if (firstLine != 0) {
                                pageHeights[currentPage2] = fonts[lineFontIndex[currentLine]].metrics[0] & 0xff;
                            } else {
                                pageHeights[currentPage2] += fontHeight + (fonts[lineFontIndex[currentLine]].metrics[0] & 0xff);
                            }
                            nextPage();
                            pageEnds[currentPage2] = lineEnds[currentLine] + 1;
                            pageFirstLine[currentPage2] = currentLine + 1;
                            pageColors[currentPage2] = currentColor;
                            pageFonts[currentPage2] = lastByte;
                            pageColors2[currentPage2] = currentStyle;
                            firstLine = 1;
                            if (pos < end - 1) {
                                nextLine();
                                lineWidths[currentLine] = 0;
                                lineFontIndex[currentLine] = lastByte;
                                spacePos = 0;
                            }
                            if (stopIndex < currentPage2) {
                                return pos;
                            }
                            savedByte = lastByte;
                            savedStyle = currentStyle;
                            savedColor = currentColor;
                            break l1;
                        }
                        // "%%" falls through and is measured as a '%' glyph. Other unknown codes
                        // are consumed without width.
                        if (ch != 37) {
                            break l1;
                        }
                    } else if (ch == 92 && (bytes[pos + 1] & 0xff) == 110) {
                        pos++;
                        lineEnds[currentLine] = pos;
                        forceBreak = 1;
                        break l1;
                    }
                    int code = Sprite.charMap[ch] & 0xff;
                    int idx = fonts[lastByte].charIndex[code] & 0xff;
                    lineWidths[currentLine] += glyphWidth(fonts[lastByte], idx) - fonts[lastByte].advances[code] + fonts[lastByte].advances[0];
                }
                // Wraps back at the last recorded space. Width, line font and argument cursor
                // return to their values at that space, and pos is rewound so the loop resumes
                // after it. A run with no space recorded on the line is left to overflow maxWidth.
                if (lineWidths[currentLine] > maxWidth && spacePos > 0) {
                    lineEnds[currentLine] = spacePos;
                    lineWidths[currentLine] = spaceX;
                    lineFontIndex[currentLine] = spaceFont;
                    currentColor = spaceColor;
                    pos = spacePos;
                    forceBreak = 1;
                }
            } else if (ch == 32) {
                spacePos = pos;
                spaceX = lineWidths[currentLine];
                spaceFont = lineFontIndex[currentLine];
                spaceColor = currentColor;
                lineWidths[currentLine] += glyphWidth(fonts[lastByte], 0) + fonts[lastByte].advances[0];
            } else if (ch == 10) {
                lineEnds[currentLine] = pos;
                forceBreak = 1;
            }
            int charLen = isMultiByteLead(bytes, pos);
            // The current character is the last one in the range, so the line closes at end.
            if (pos + charLen == end - 1) {
                lineEnds[currentLine] = end;
                forceBreak = 1;
            }
            if (forceBreak != 0) {
                // Drops the spacing added after the last glyph, so the stored width covers only
                // the glyphs.
                lineWidths[currentLine] -= fonts[lastByte].advances[0];
                if (firstLine != 0) {
                    pageHeights[currentPage2] = spaceW;
                    pageWidths[currentPage2] = lineWidths[currentLine];
                    firstLine = 0;
                } else {
                    int step = fontHeight + spaceW;
                    pageHeights[currentPage2] += step;
                    // A line that would push the page past boxHeight is taken off this page and
                    // opens the next one. That page starts in the font, style and argument
                    // position saved at the previous line break.
                    if (pageHeights[currentPage2] > boxHeight) {
                        pageHeights[currentPage2] -= step;
                        nextPage();
                        pageEnds[currentPage2] = lineEnds[currentLine - 1] + 1;
                        pageFirstLine[currentPage2] = currentLine;
                        pageHeights[currentPage2] = spaceW;
                        pageWidths[currentPage2] = lineWidths[currentLine];
                        pageColors[currentPage2] = savedColor;
                        pageFonts[currentPage2] = savedByte;
                        pageColors2[currentPage2] = savedStyle;
                    } else if (lineWidths[currentLine] > pageWidths[currentPage2]) {
                        pageWidths[currentPage2] = lineWidths[currentLine];
                    }
                }
                // A new line is opened only while text remains, so currentLine ends on the last
                // line that was laid out.
                if (pos + charLen < end - 1) {
                    nextLine();
                    lineWidths[currentLine] = 0;
                    lineFontIndex[currentLine] = lastByte;
                    spacePos = 0;
                }
                // Returns early once page stopIndex is complete and the next page has been opened.
                // Callers resume after the first line of the current page, which is already
                // measured.
                if (stopIndex < currentPage2) {
                    return pos;
                }
                savedByte = lastByte;
                savedStyle = currentStyle;
                savedColor = currentColor;
                forceBreak = 0;
            }
        }
        // Closes the last page. The entries at currentPage2 act as an end marker that drawLines
        // reads as pageNo + 1.
        nextPage();
        pageEnds[currentPage2] = end;
        pageFirstLine[currentPage2] = currentLine + 1;
        return start + len;
    }

    private static void renderText(Sprite[] fonts, Sprite font, byte[] bytes, int start, int len, int x, int y) {
        int curX = x;
        int baseY = y - fonts[lastByte].baseline[0];
        int spaceW = spaceWidth(fonts[lastByte]);
        int end = start + len;
        for (int pos = start; pos < end; pos += isMultiByteLead(bytes, pos), pos++) {
            int ch;
            if ((ch = readUtf8Char(bytes, pos)) > 32) {
                if (ch == 37) {
                	pos++;
                    int code = bytes[pos] & 0xff;
                    int count = -1;
                    for (; code >= 48 && code <= 57; code = bytes[pos] & 0xff) {
                        if (count < 0) {
                            count = 0;
                        }
                        int tmp2;
                        count = (tmp2 = count * 10) + (code - 48);
                        pos++;
                    }
                    if (code == 110) {
                        int digits = formatDigits(argValues[currentColor], 10, count);
                        int d = 0;
                        while (d < digits) {
                            // A leading '0' is not drawn while the counter is above 1, but its
                            // width is still advanced, so a padded %Nn number keeps the field
                            // width layoutText reserved. Any nonzero digit drops the counter to 0,
                            // and every later digit is drawn.
                            if (digitBuffer[d] != 48) {
                                count = 0;
                            }
                            int code2 = Sprite.charMap[digitBuffer[d]] & 0xff;
                            int idx = fonts[lastByte].charIndex[code2] & 0xff;
                            if (count <= 1) {
                                fonts[lastByte].drawGlyph(0, code2, curX, baseY, 0);
                            }
                            curX += glyphWidth(fonts[lastByte], idx) - fonts[lastByte].advances[code2] + fonts[lastByte].advances[0];
                            d++;
                            count--;
                        }
                        currentColor++;
                    } else if (code == 105) {
                        int value;
                        if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                        } else {
                            value = argValues[currentColor];
                            currentColor++;
                        }
                        if (font != null && value < font.frames.length) {
                            font.drawFrame(value, curX, baseY, 0);
                            int[] bounds = getTileBounds(font, value);
                            curX += bounds[2] - bounds[0] + fonts[lastByte].advances[0];
                        }
                    } else if (code == 102) {
                        pos++;
                        int value = bytes[pos] - 48;
                        while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = value * 10 + bytes[pos] - 48;
                        }
                        if (value < fonts.length) {
                            baseY += (spaceW - spaceWidth(fonts[value]));
                            lastByte = (byte) value;
                            fonts[value].setStyle(0);
                        }
                        spaceW = spaceWidth(fonts[lastByte]);
                    } else if (code == 112) {
                        pos++;
                        int value = bytes[pos] - 48;
                        while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = value * 10 + bytes[pos] - 48;
                        }
                        if (value < fonts[lastByte].frameCount) {
                            fonts[lastByte].setStyle(value);
                        }
                    } else if (code == 106) {
                        // This skips the byte after 'j' as well. layoutText skips the same byte
                        // for %j, so both passes stay on the same positions.
                        pos++;
                    } else if (code == 37) {
                        int value = Sprite.charMap[code] & 0xff;
                        int width = fonts[lastByte].charIndex[value] & 0xff;
                        fonts[lastByte].drawGlyph(0, value, curX, baseY, 0);
                        curX += glyphWidth(fonts[lastByte], width) - fonts[lastByte].advances[value] + fonts[lastByte].advances[0];
                    }
                } else if (ch == 92 && (bytes[pos + 1] & 0xff) == 110) {
                    curX = x;
                    pos++;
                } else {
                    int code = Sprite.charMap[ch] & 0xff;
                    int width = fonts[lastByte].charIndex[code] & 0xff;
                    fonts[lastByte].drawGlyph(0, code, curX, baseY, 0);
                    curX += glyphWidth(fonts[lastByte], width) - fonts[lastByte].advances[code] + fonts[lastByte].advances[0];
                }
            } else if (ch == 32 || ch == 10) {
                curX += glyphWidth(fonts[lastByte], 0) + fonts[lastByte].advances[0];
            }
        }
        barRect[0] = x;
        barRect[1] = y;
        barRect[2] = curX;
        // barRect records the area covered by this call, from x,y to the final pen position, with
        // the height taken from the current line's font.
        barRect[3] = y + spaceWidth(fonts[lineFontIndex[currentLine]]);
    }

    private static void nextLine() {
        currentLine++;
        int length = lineEnds.length;
        // The three per-line arrays grow together by 100 entries and are copied index by index, so
        // they stay parallel.
        if (currentLine >= length) {
            new StringBuffer().append("STR TOOLS WARNING: carry buffer is too small, change to ").append(length + 100)
                               .toString();
            int[][] grown = new int[2][length + 100];
            byte[] grownBytes = new byte[length + 100];
            for (int k = 0; k < length; k++) {
                grown[0][k] = lineEnds[k];
                grown[1][k] = lineWidths[k];
                grownBytes[k] = lineFontIndex[k];
            }
            lineEnds = null;
            lineWidths = null;
            lineFontIndex = null;
            System.gc();
            lineEnds = grown[0];
            lineWidths = grown[1];
            lineFontIndex = grownBytes;
        }
    }

    private static void nextPage() {
        currentPage2++;
        int length = pageEnds.length;
        // The seven per-page arrays grow together by 10 entries, so they stay parallel.
        if (currentPage2 >= length) {
            new StringBuffer().append("STR TOOLS WARNING: page buffer is too small, change to: ").append(length + 10)
                               .toString();
            int[][] grown = new int[4][length + 10];
            byte[][] grownBytes = new byte[3][length + 10];
            for (int k = 0; k < length; k++) {
                grown[0][k] = pageEnds[k];
                grown[1][k] = pageFirstLine[k];
                grown[2][k] = pageHeights[k];
                grown[3][k] = pageWidths[k];
                grownBytes[0][k] = pageColors[k];
                grownBytes[1][k] = pageFonts[k];
                grownBytes[2][k] = pageColors2[k];
            }
            pageEnds = null;
            pageFirstLine = null;
            pageHeights = null;
            pageWidths = null;
            pageColors = null;
            pageFonts = null;
            pageColors2 = null;
            System.gc();
            pageEnds = grown[0];
            pageFirstLine = grown[1];
            pageHeights = grown[2];
            pageWidths = grown[3];
            pageColors = grownBytes[0];
            pageFonts = grownBytes[1];
            pageColors2 = grownBytes[2];
        }
    }
}
