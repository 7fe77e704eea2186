import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean paused2;
    static Sprite[] sprites;
    private static int choice;
    private static int[] bottomPanelLayout;
    private static short[][][] collisionLayers2;
    private static short[][][] decorLayers;
    // Camera position in 18.14 fixed point
    static int cameraX;
    static int cameraY;
    static int renderFlags;
    private static int[][] tileMap;
    static int[] bonusTable;
    private static int angleRate;
    private static int barLeft;
    private static int barTop;
    private static int barWidth2;
    private static int barHeight2;
    private static int barBufferSize;
    private static int barFill;
    private static byte[] actionCounts;
    private static Image backBuffer2;
    private static int[] barRect;
    private static int barFillValue;

    // Converts the pixels to grayscale (magenta becomes transparent white) and applies
    // the mirror flags: bit 1 flips horizontally, bit 2 flips vertically.
    static int[] grayscaleTransformed(int[] pixels, int width, int height, int mode) {
        // Writes into the shared bonusTable and returns it, so bonusTable must hold at least
        // width*height entries and the next helper that fills it overwrites the result.
        int lastCol = 0;
        int midCol = 0;
        int lastRow = 0;
        int midRow = 0;
        int oddCols = 0;
        int oddRows = 0;
        int flipVertical = 0;
        if ((mode & 2) != 0) {
            // midRow is where the top/bottom walk stops; height 5 gives lastRow 4 and midRow 2, so
            // rows 0/4 and 1/3 are swapped, and height 4 gives midRow 1, swapping 0/3 and 1/2.
            midRow = (lastRow = height - 1) >> 1;
            // oddRows is 1 for an odd height (height 5: 5 - 4 = 1); the middle row then has no
            // partner and is converted on its own after the pair loop.
            oddRows = height - (height >> 1 << 1);
            flipVertical = 1;
        }
        int flipHorizontal = 0;
        if ((mode & 1) != 0) {
            midCol = (lastCol = width - 1) >> 1;
            oddCols = width - (width >> 1 << 1);
            flipHorizontal = 1;
        }
        if (flipVertical == 0 && flipHorizontal == 0) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int index = row * width + col;
                    int pixel;
                    // Only the red channel becomes the gray level; green and blue are dropped.
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    int rgb;
                    // Only an exact 0xff00ff, whatever its alpha, becomes 0x00ffffff, fully
                    // transparent white; every other pixel comes out opaque.
                    if ((rgb = pixel & 0xffffff) != 16711935) {
                        bonusTable[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        bonusTable[index] = 16777215;
                    }
                }
            }
        } else if (flipVertical == 0) {
            for (int row = 0; row < height; row++) {
                int left = 0;
                int right = lastCol;
                // Both source pixels of a pair are read before either is written, which keeps the
                // swap correct even if pixels and bonusTable are the same array.
                while (right != midCol) {
                    int rightIndex = row * width + right;
                    int leftIndex = row * width + left;
                    int rightPixel;
                    int rightGray = (rightPixel = pixels[rightIndex]) >> 16 & 0xff;
                    int rightRgb = rightPixel & 0xffffff;
                    int leftPixel;
                    int leftGray = (leftPixel = pixels[leftIndex]) >> 16 & 0xff;
                    int leftRgb = leftPixel & 0xffffff;
                    if (rightRgb != 16711935) {
                        bonusTable[leftIndex] = 0xff000000 | (rightGray & 0xff) << 16 | (rightGray & 0xff) << 8 | rightGray & 0xff;
                    } else {
                        bonusTable[leftIndex] = 16777215;
                    }
                    if (leftRgb != 16711935) {
                        bonusTable[rightIndex] = 0xff000000 | (leftGray & 0xff) << 16 | (leftGray & 0xff) << 8 | leftGray & 0xff;
                    } else {
                        bonusTable[rightIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                // With an odd width the middle column maps onto itself and is only converted.
                if (oddCols > 0) {
                    int index = row * width + midCol;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    int rgb;
                    if ((rgb = pixel & 0xffffff) != 16711935) {
                        bonusTable[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        bonusTable[index] = 16777215;
                    }
                }
            }
        } else if (flipHorizontal == 0) {
            int top = 0;
            int bottom = lastRow;
            while (bottom != midRow) {
                for (int col = 0; col < width; col++) {
                    int bottomIndex = bottom * width + col;
                    int topIndex = top * width + col;
                    int bottomPixel;
                    int bottomGray = (bottomPixel = pixels[bottomIndex]) >> 16 & 0xff;
                    int bottomRgb = bottomPixel & 0xffffff;
                    int topPixel;
                    int topGray = (topPixel = pixels[topIndex]) >> 16 & 0xff;
                    int topRgb = topPixel & 0xffffff;
                    if (bottomRgb != 16711935) {
                        bonusTable[topIndex] = 0xff000000 | (bottomGray & 0xff) << 16 | (bottomGray & 0xff) << 8 | bottomGray & 0xff;
                    } else {
                        bonusTable[topIndex] = 16777215;
                    }
                    if (topRgb != 16711935) {
                        bonusTable[bottomIndex] = 0xff000000 | (topGray & 0xff) << 16 | (topGray & 0xff) << 8 | topGray & 0xff;
                    } else {
                        bonusTable[bottomIndex] = 16777215;
                    }
                }
                bottom--;
                top++;
            }
            if (oddRows > 0) {
                for (int col = 0; col < width; col++) {
                    int index = midRow * width + col;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    int rgb;
                    if ((rgb = pixel & 0xffffff) != 16711935) {
                        bonusTable[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        bonusTable[index] = 16777215;
                    }
                }
            }
        } else {
            int top = 0;
            int bottom = lastRow;
            while (bottom != midRow) {
                int left = 0;
                int right = lastCol;
                // Both flips pair (top, left) with (bottom, right) over every column, so the loop
                // runs until right passes column 0 instead of stopping at the middle.
                while (right != -1) {
                    int farIndex = bottom * width + right;
                    int nearIndex = top * width + left;
                    int farPixel;
                    int farGray = (farPixel = pixels[farIndex]) >> 16 & 0xff;
                    int farRgb = farPixel & 0xffffff;
                    int nearPixel;
                    int nearGray = (nearPixel = pixels[nearIndex]) >> 16 & 0xff;
                    int nearRgb = nearPixel & 0xffffff;
                    if (farRgb != 16711935) {
                        bonusTable[nearIndex] = 0xff000000 | (farGray & 0xff) << 16 | (farGray & 0xff) << 8 | farGray & 0xff;
                    } else {
                        bonusTable[nearIndex] = 16777215;
                    }
                    if (nearRgb != 16711935) {
                        bonusTable[farIndex] = 0xff000000 | (nearGray & 0xff) << 16 | (nearGray & 0xff) << 8 | nearGray & 0xff;
                    } else {
                        bonusTable[farIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                bottom--;
                top++;
            }
            // With an odd height the middle row maps onto itself under both flips, so it only
            // needs the horizontal mirror, done as in the horizontal-only branch.
            if (oddRows > 0) {
                int left = 0;
                int middleCol = lastCol >> 1;
                int oddColumns = width - (width >> 1 << 1);
                int right = lastCol;
                while (right != middleCol) {
                    int rightIndex = midRow * width + right;
                    int leftIndex = midRow * width + left;
                    int rightPixel;
                    int rightGray = (rightPixel = pixels[rightIndex]) >> 16 & 0xff;
                    int rightRgb = rightPixel & 0xffffff;
                    int leftPixel;
                    int leftGray = (leftPixel = pixels[leftIndex]) >> 16 & 0xff;
                    int leftRgb = leftPixel & 0xffffff;
                    if (rightRgb != 16711935) {
                        bonusTable[leftIndex] = 0xff000000 | (rightGray & 0xff) << 16 | (rightGray & 0xff) << 8 | rightGray & 0xff;
                    } else {
                        bonusTable[leftIndex] = 16777215;
                    }
                    if (leftRgb != 16711935) {
                        bonusTable[rightIndex] = 0xff000000 | (leftGray & 0xff) << 16 | (leftGray & 0xff) << 8 | leftGray & 0xff;
                    } else {
                        bonusTable[rightIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                if (oddColumns > 0) {
                    int index = midRow * width + middleCol;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    int rgb;
                    if ((rgb = pixel & 0xffffff) != 16711935) {
                        bonusTable[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        bonusTable[index] = 16777215;
                    }
                }
            }
        }
        return bonusTable;
    }

    // Copies the pixels with the alpha taken from a 0..100 percentage.
    static int[] applyAlpha(int[] pBuffer, int width, int height) {
        // The percentage in tileMap[1][0] is clamped to 0..100 before scaling; 50 gives 255*50/100
        // = 127.
        int alpha = 255 * (tileMap[1][0] < 0 ? 0 : tileMap[1][0] > 100 ? 100 : tileMap[1][0]) / 100;
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                int index = row * width + col;
                // Any alpha already in pBuffer is replaced, not combined.
                bonusTable[index] = pBuffer[index] & 0xffffff | (alpha & 0xff) << 24;
            }
        }
        return bonusTable;
    }

    // Draws a white shine band over the opaque, non-black pixels of the image.
    static void drawShine(Graphics g, int x, int y, int[] src, int width, int height) {
        // The band start comes from tileMap[2][0] in fixed point with 14 fraction bits; the band
        // width in tileMap[2][1] is in whole pixels.
        int bandStart = tileMap[2][0] >> 14;
        int bandWidth = tileMap[2][1];
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int alpha = 0;
                // Columns at the band's own start and end are excluded, and transparent or pure
                // black pixels get no shine.
                if (col > bandStart && col < bandStart + bandWidth && (src[index] & ~0xffffff) != 0 && (src[index] & 0xffffff) != 0) {
                    // Alpha peaks at the band centre and falls off linearly: start 0 and width 20
                    // put the centre at 10, so column 5 gets 255 - 1280/10 = 127. Widths below 2
                    // never reach this line, so the divisor bandWidth>>1 is never zero.
                    alpha = 255 - (absValue(col - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
                }
                // Pixels outside the band still get alpha 0, so drawRGB with alpha processing
                // leaves them unchanged.
                bonusTable[index] = (alpha & 0xff) << 24 | 0xffffff;
                index++;
            }
        }
        g.drawRGB(bonusTable, 0, width, x, y, width, height, true);
    }

    /**
     * tileMap[3] holds the sprite index in slot 2 and the frame in slot 5; slots 3, 4, 0 and 1 go
     * straight to draw.
     */
    static void drawOverlaySprite(Graphics graphics) {
        sprites[tileMap[3][2]].setFrame(tileMap[3][5]);
        sprites[tileMap[3][2]].draw(graphics, tileMap[3][3], tileMap[3][4], tileMap[3][0], tileMap[3][1], 0);
    }

    // Draws a gradient panel with a 10 pixel fade strip on the side given by the direction.
    static void drawGradientPanel(Graphics graphics, int x, int y, int width, int height) {
        // Only these four direction values draw anything; any other value draws nothing. Each 10
        // pixel strip uses the two colours in the opposite order to the panel.
        int direction;
        if ((direction = tileMap[13][2]) == 1032) {
            // The strip starts at x + width, just past the right edge of the panel.
            drawHorizontalGradient(graphics, x + width, y, 10, height, tileMap[13][1], tileMap[13][0]);
            drawHorizontalGradient(graphics, x, y, width, height, tileMap[13][0], tileMap[13][1]);
            return;
        }
        if (direction == 4112) {
            // The strip ends at x, just left of the panel.
            drawHorizontalGradient(graphics, x - 10, y, 10, height, tileMap[13][0], tileMap[13][1]);
            drawHorizontalGradient(graphics, x, y, width, height, tileMap[13][1], tileMap[13][0]);
            return;
        }
        if (direction == 258) {
            // The strip starts at y + height, just below the panel.
            drawVerticalGradient(graphics, x, y + height, width, 10, tileMap[13][1], tileMap[13][0]);
            drawVerticalGradient(graphics, x, y, width, height, tileMap[13][0], tileMap[13][1]);
            return;
        }
        if (direction == 16388) {
            drawVerticalGradient(graphics, x, y, width, 10, tileMap[13][0], tileMap[13][1]);
            drawVerticalGradient(graphics, x, y, width, height, tileMap[13][1], tileMap[13][0]);
        }
    }

    /**
     * tileMap[11][6] is the index of the next effect id in tileMap[11]; a negative id leaves the
     * index unchanged, so every later call does nothing until it is reset.
     */
    static void spawnNextEffect(int x, int y) {
        int slot = tileMap[11][6];
        int effectId;
        if ((effectId = tileMap[11][slot + 0]) >= 0) {
            // x and y are screen pixels; the camera is cut to whole pixels and the sum is shifted
            // into 14 bit fixed point, so x 10 with the camera at pixel 100 gives 110 << 14.
            spawnEffect(effectId, (x << 14) + (cameraX >> 14 << 14), (y << 14) + (cameraY >> 14 << 14));
            tileMap[11][6]++;
        }
    }

    // Brightens each destination pixel by the source pixel per channel; returns the next destination index.
    private static int blendBrightenRow(int[] src, int srcIndex, int[] dst, int dstIndex, int count) {
        for (int remaining = count - 1; remaining >= 0; remaining--) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            int srcRed = srcPixel >> 16 & 0xff;
            int srcGreen = srcPixel >> 8 & 0xff;
            int srcBlue = srcPixel & 0xff;
            int dstRed = dstPixel >> 16 & 0xff;
            int dstGreen = dstPixel >> 8 & 0xff;
            int dstBlue = dstPixel & 0xff;
            int red;
            // Each channel gains src*dst/64 and is capped at 255; src 64 and dst 100 give 100 +
            // 100 = 200.
            if ((red = (srcRed * dstRed >> 6) + dstRed) > 255) {
                red = 255;
            }
            int redBits = red << 16;
            int green;
            if ((green = (srcGreen * dstGreen >> 6) + dstGreen) > 255) {
                green = 255;
            }
            int greenBits = green << 8;
            int blue;
            if ((blue = (srcBlue * dstBlue >> 6) + dstBlue) > 255) {
                blue = 255;
            }
            // No alpha byte is written; drawAdditive draws the buffer with alpha processing off.
            dst[dstIndex] = redBits | greenBits | blue;
            srcIndex++;
            dstIndex++;
        }
        return dstIndex;
    }

    // Blends the pixels onto the screen content additively, honouring the transform bits
    // (1 and 2 mirror, 4 rotates) and the render flags.
    static void drawAdditive(Graphics graphics, int x, int y, int[] pixels, int width, int height, int transform) {
        int skipX = 0;
        int skipY = 0;
        int drawWidth = width;
        int drawHeight = height;
        int sourceWidth = width;
        int sourceHeight = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int redBoost = 0;
        // Flag 0x100 turns tileMap[8][0] into a percentage of 255, capped at 255; 40 gives 102.
        if ((renderFlags & 0x100) != 0 && (redBoost = 255 * tileMap[8][0] / 100) > 255) {
            redBoost = 255;
        }
        // Bit 4 reads source columns as output rows, so the drawn width and height swap.
        if ((transform & 4) != 0) {
            drawWidth = sourceHeight;
            drawHeight = sourceWidth;
        }
        int visibleWidth = drawWidth;
        int visibleHeight = drawHeight;
        if (y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        }
        if (x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        }
        if (x < clipX) {
            skipX = clipX - x;
            visibleWidth = drawWidth - skipX;
            x = 0;
        }
        if (y < clipY) {
            skipY = clipY - y;
            visibleHeight = drawHeight - skipY;
            y = 0;
        }
        // Nothing is drawn when the drawn width or height is not positive.
        if (drawWidth <= 0) {
            return;
        }
        if (drawHeight <= 0) {
            return;
        }
        ((Image) null).getRGB(bonusTable, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
        // After clipping, the captured rows sit visibleWidth apart and are spread to a drawWidth
        // stride at their skipped offset. Rows move from the last one up because each destination
        // is at or after its source, so no row is overwritten before it is copied.
        if (visibleWidth != drawWidth || visibleHeight != drawHeight) {
            for (int row = visibleHeight - 1; row >= 0; row--) {
                System.arraycopy(bonusTable, row * visibleWidth, bonusTable, skipX + (row + skipY) * drawWidth, visibleWidth);
            }
        }
        int outIndex = 0;
        // Output row r reads source column r, bottom to top, or top to bottom with bit 2. The
        // stride drawHeight equals the source width here, and bit 1 reverses the order of output
        // rows.
        if ((transform & 4) != 0) {
            int rowStart = 0;
            int rowEnd = drawHeight;
            int rowStep = 1;
            if ((transform & 1) != 0) {
                rowStart = drawHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int srcIndex;
                if ((transform & 2) != 0) {
                    srcIndex = row;
                } else {
                    srcIndex = row + (drawWidth - 1) * drawHeight;
                }
                int nextOut = 0;
                if ((renderFlags & 0x10) != 0) {
                    if ((transform & 2) != 0) {
                        int[] target = bonusTable;
                        int boost = redBoost;
                        int stride = drawHeight;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            // Only pixels with some blue and some red or green are boosted: red
                            // rises and blue falls by the boost, each clamped, so boost 102 on
                            // 0x404080 gives 0xa6401a.
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            // Channels are added without shifting them down, so each sum is capped
                            // at its own masked maximum: 0xff0000, 0xff00 or 0xff.
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src += stride;
                            out++;
                        }
                        nextOut = out;
                    } else {
                        int[] target = bonusTable;
                        int boost = redBoost;
                        int stride = drawHeight;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src -= stride;
                            out++;
                        }
                        nextOut = out;
                    }
                }
                // When flag 0x10 is also set, this brightens the row already summed by the
                // additive pass, and its returned index replaces nextOut.
                if ((renderFlags & 0x20) != 0) {
                    nextOut = blendBrightenRow(pixels, srcIndex, bonusTable, outIndex, drawWidth);
                }
                outIndex = nextOut;
            }
        } else {
            int rowStart = 0;
            int rowEnd = drawHeight;
            int rowStep = 1;
            if ((transform & 2) != 0) {
                rowStart = drawHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            // Without bit 4, rows run bottom to top with bit 2, and bit 1 reads each row right to
            // left.
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int srcIndex = row * width;
                int nextOut = 0;
                if ((renderFlags & 0x10) != 0) {
                    if ((transform & 1) != 0) {
                        int[] target = bonusTable;
                        int boost = redBoost;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int rowIndex = srcIndex;
                        int[] source = pixels;
                        int src = rowIndex + (count - 1);
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src--;
                            out++;
                        }
                        nextOut = out;
                    } else {
                        int[] target = bonusTable;
                        int boost = redBoost;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src++;
                            out++;
                        }
                        nextOut = out;
                    }
                }
                if ((renderFlags & 0x20) != 0) {
                    nextOut = blendBrightenRow(pixels, srcIndex, bonusTable, outIndex, drawWidth);
                }
                outIndex = nextOut;
            }
        }
        // Drawn with alpha processing off, since the buffer holds only RGB.
        graphics.drawRGB(bonusTable, 0, drawWidth, x - skipX, y - skipY, drawWidth, drawHeight, false);
    }

    // Saves the screen area around the bar rectangle into the pixel buffer.
    private static void captureBarBackground() {
        int[] rect = barRect;
        barFill = barFillValue;
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        // The capture box reaches 15 px past the bar on each side and 2 px above and below; a
        // 100x10 bar gives 130x14.
        barLeft = left - 15;
        barTop = top - 2;
        barWidth2 = width + 30;
        barHeight2 = height + 4;
        // Each block holds 4 rows more than the box: 130 * 18 = 2340, so bonusTable needs at least
        // 7020 entries for the three blocks cleared below.
        barBufferSize = barWidth2 * (barHeight2 + 4);
        for (int i = 0; i < barBufferSize * 3; i++) {
            bonusTable[i] = 0;
        }
        // The screen is read into the second block at offset barBufferSize, so the first and third
        // blocks stay zeroed.
        backBuffer2.getRGB(bonusTable, barBufferSize, barWidth2, barLeft, barTop, barWidth2, barHeight2);
    }

    // Oscillates between min and max over time at the current angle rate.
    private static int oscillate(int time, int min, int max) {
        // Time is in milliseconds, so rate 2 at 250 ms gives 2*360*250/1000 = 180 degrees.
        int angle = angleRate * 360 * time / 1000;
        // Using 90 minus the angle makes time 0 read sin(90), the peak of the wave.
        int wave = sin(90 - angle % 360);
        // An odd range loses its last step: min 0 and max 101 give halfRange 50, so the result
        // tops out at 100.
        int halfRange = max - min >> 1;
        // The shift by 8 treats the sine value as a fraction of 256; with min 0, max 100 and a
        // wave of 256 this returns 0 + 50 + 50 = 100.
        return min + halfRange + (halfRange * wave >> 8);
    }
}
