import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int frameCounter2;
    private static int keyState;
    private static boolean paused;
    private static int[] cache;
    private static boolean paused2;
    private static int animTick;
    private static boolean cursorVisible;
    static int cameraMode2;
    private static boolean dirty2;
    private static int frameCounter;
    private static boolean clipEnabled;
    static Sprite[] sprites;
    static Sprite[] hudSprites;
    static Sprite2[] panels;
    private static short[] attrTable;
    private static boolean loaded;
    private static boolean dirty3;
    private static int scrollX;
    private static int scrollX2;
    private static int scrollY;
    private static int ammoCount;
    private static boolean animating2;
    private static boolean vibrateOn;
    private static boolean busy;
    private static int[] clipRect;
    private static int[] activeElementIndex;
    private static short[][][] collisionLayers2;
    private static int currentScreen;
    private static int barWidth;
    private static int barHeight;
    private static int cursorY;
    private static boolean confirmPending;
    private static int lastMenuId;
    static byte[] difficultyData;
    private static Sprite2[][] animFrames;
    private static int[][] particles2;
    static boolean autoAim;
    static int bgOffset;
    static int cameraOffsetY;
    private static Graphics screenGraphics2;
    static final String[] labels;
    private static int[][][] cameraStates;
    private static int currentPage;
    private static int currentIndex;
    private static int focusIndex;
    private static int labelX;
    private static int labelY;
    private static int[] labelOffsetsX;
    private static int[] contentOffsets;
    private static int[] bgFrames;
    private static int[] fgFrames;
    private static int[][] actionTable;
    private static int screenId;
    private static int actionIndex2;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static boolean boxVisible;
    private static int boxTimer;
    private static byte[] boxBytes;
    private static int boxState;
    private static int[] boxColors;
    private static Image boxImage;
    private static int boxFrame;
    private static int[] boxOffsets;
    private static int boxSteps;
    private static int boxPhase;
    private static int boxLimit;
    private static InputStream resourceStream;
    private static boolean musicOn;
    private static boolean confirmNo;
    private static boolean[][] visitedFlags;
    private static boolean hintsOn;
    private static int cachedPageIndex;

    private static void drawInfoPanel(Graphics graphics) {
        sprites[0].drawFrame(graphics, 18, 0, 0, 0);
        // Without sprite 20, a plain colored frame is drawn instead of the tiled panel.
        if (sprites[20] == null) {
            drawColoredFrame(graphics, 0xffffff, 0xff0000, labelY, labelX + focusIndex, 0, 0xeb, 0xf0, 5, 0, 0, 0);
            return;
        }
        int[] bounds = getTileBounds(sprites[20], 0);
        int height = bounds[3] - bounds[1];
        Sprite bg = sprites[20];
        // the panel sits at the bottom of the 268 pixel high screen
        int y = 268 - height;
        computeVarBounds(labelY, labelX + focusIndex, 0, y, 240, height, 0, 0, 0);
        if (bg != null) {
            bg.drawFrame(graphics, 0, 0, y, 0);
            // Saves the caller's clip so the tiling clip does not leak into later drawing.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int[] tileBounds = getTileBounds(bg, 1);
            int width = tileBounds[2] - tileBounds[0];
            // repeat frame 1 across the clip width
            for (int x = 0; x < clipRect[2]; x += width) {
                bg.drawFrame(graphics, 1, x + 0, y, 0);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Runs the command list for one frame; state[0] selects the action and unknown codes are
     * ignored. Each slot is freed and then nulled, so a repeated command does nothing and
     * loadSprite later builds a new sprite.
     */
    private static void runCommands(int frame) {
        int len = cameraStates[frame].length;

        for (int i = 0; i < len; i++) {
            int[] state = cameraStates[frame][i];

            switch (state[0]) {
                case 0:
                    clearPage(state[1]);
                    break;

                case 2:
                    if (hudSprites[state[3]] != null) {
                        hudSprites[state[3]].free();
                        hudSprites[state[3]] = null;
                    }
                    break;

                case 3:
                    if (sprites[state[3]] != null) {
                        sprites[state[3]].free();
                        sprites[state[3]] = null;
                    }
                    break;

                case 4:
                    if (panels[state[1]] != null) {
                        panels[state[1]].sprite.free();
                        panels[state[1]].sprite = null;
                        panels[state[1]] = null;
                    }
                    break;

                case 5:
                    // A failing channel stop is swallowed so the remaining commands still run.
                    try {
                        AudioChannels.stopChannel(state[3]);
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    private static boolean spaceWidth(Sprite lb, int i1) {
        // Returns true when the frame already has the mask that its flag bit 2 or 4 asks for. An
        // index at or past frameCount returns false, and the range check also guards the array
        // reads.
        return (i1 < lb.frameCount)
                && (((lb.frameFlags[i1] & 2) != 0)
                && (lb.maskA != null)
                && (lb.maskA[i1] != null)
                || ((lb.frameFlags[i1] & 4) != 0)
                && (lb.maskB != null)
                && (lb.maskB[i1] != null));
    }

    /**
     * Creates the sprite when it is null and loads its data only once. When load is false, the
     * caller must already have the data file open.
     */
    static Sprite loadSprite(Sprite sprite, int labelIndex, int segment, int frameIndex, int flags, boolean load) {
        if (sprite == null) {
            sprite = new Sprite();
        }

        /* ---------- 1. LOAD FILE ---------- */
        if (sprite.data == null) {
            if (load) {
                openDataFile(new StringBuffer().append("/").append(labels[labelIndex]).toString());
            }

            if (sprite.data == null) {
                sprite.load(decodeSegment(segment), 0);
            }

            if (load) {
                closeDataFile();
            }
        }

        /* ---------- 2. LOAD FRAMES ---------- */
        if (frameIndex == -1) {
            // A frame index of -1 loads every frame that does not already have its mask.
            for (int i5 = 0; i5 < sprite.frameCount; i5++) {
                if (!spaceWidth(sprite, i5)) {
                    sprite.loadFrame(i5, 0, -1, -1, -1, flags);
                }
            }
        } else {
            if (!spaceWidth(sprite, frameIndex)) {
                sprite.loadFrame(frameIndex, 0, -1, -1, -1, flags);
            }
        }

        /* ---------- 3. FINISH ---------- */
        if ((flags & 8) == 0) {
            sprite.finish();
        }

        return sprite;
    }


    private static void loadSpriteInto(int page, int slot, int index, int flagsA, int flagsB, Sprite[] targets) {
        // The data file is reopened only when the page changes or the segment index does not move
        // past the last one read. A slot whose sprite data is already loaded never causes a
        // reopen. The file is left open for later calls.
        if ((currentPage != page || index <= currentIndex)
                && (targets[slot] == null || targets[slot].data == null)) {
            openDataFile(new StringBuffer().append("/").append(labels[page]).toString());
            currentPage = page;
        }
        // The arguments shift by one here: index goes in as loadSprite's segment, flagsA as its
        // frame index and flagsB as its flags, with load false because the file was opened above.
        targets[slot] = loadSprite(targets[slot], page, index, flagsA, flagsB, false);
        currentIndex = index;
    }

    private static void drawTip(Graphics graphics) {
        // The tip text is offset by nextRandom() % 20, which gives 0 to 19 when nextRandom is not
        // negative.
        int offset = 0 + (nextRandom() % 20);
        hudSprites[0].setFrame(0);
        drawLines(graphics, hudSprites, null, 3, offset, 0, 15, 0, 210, 268, 0, 3);
        dirty2 = true;
    }

    private static void drawHintScreen(Graphics graphics, int idx) {
        int offset = 22 + idx;
        // Indices 0 to 13 map to texts 22 to 35; any other index shows a random tip instead.
        if (idx >= 0 && idx <= 13) {
            hudSprites[0].setFrame(0);
            drawLines(graphics, hudSprites, null, 3, offset, 0, 15, 12, 210, 268, 0, 3);
            dirty2 = true;
        } else {
            drawTip(graphics);
        }
    }

    private static void enterScreen(int screen, boolean switchState, int mode) {
        // A pending boxState overrides the mode argument once and is then cleared to -1, so it
        // cannot affect a later screen.
        if (boxState >= 0) {
            mode = boxState;
            boxState = -1;
        }
        // A negative mode records the current cursor row before the new screen replaces it.
        if (mode < 0) {
            advanceHistory2();
        }
        screenId = screen;
        boxX = 0;
        // translucent highlight bar of 211 x 33 pixels
        int size = 211 * 33;
        boxColors = new int[size];
        for (int i = 0; i < size; i++) {
            // 211 × 33 = 6963 ARGB pixels with alpha 0x66, roughly 40% opacity.
            boxColors[i] = 0x66FFBB53;
        }
        try {
            // The image is built only once. If creation throws, boxImage stays null.
            if (boxImage == null) {
                boxImage = Image.createRGBImage(boxColors, 211, 33, true);
            }
        } catch (Exception ex) {
        }

        boxY = labelOffsetsX[screenId];
        switch (screenId) {
            case 0:
                if (isAutoAimOn()) {
                    actionTable[0][4] = 9;
                    setCursor(1);
                } else {
                    actionTable[0][4] = -2;
                    setCursor(0);
                }
                if (difficultyData[0] == 2) {
                    actionTable[0][6] = 28;
                } else {
                    actionTable[0][6] = -2;
                }
                int platform = DeviceInfo.getPlatform();
                if (platform == 2) {
                    actionTable[0][5] = 96;
                } else if (platform == 0) {
                    actionTable[0][5] = 97;
                } else if (platform == 1) {
                    actionTable[0][5] = 98;
                } else {
                    actionTable[0][5] = -2;
                }
                scrollX = 0;
                boxFrame = 0;
                boxSteps = 0;
                boxPhase = 0;
                break;
            case 1:
                stopAllAudio();
                setCursor(0);
                barHeight = Actor.getItemCount();
                if (barHeight == 0) {
                    actionTable[1][4] = -2;
                    break;
                }
                actionTable[1][4] = 46;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                setCursor(1);
                break;
            case 7:
                setCursor(0);
                // Each toggle picks between two text ids in a row: +0 when the option is on, +1
                // when it is off.
                actionTable[7][4] = 75 + (musicOn ? 0 : 1);
                actionTable[7][3] = 77 + (confirmNo ? 0 : 1);
                actionTable[7][5] = 18 + (hintsOn ? 0 : 1);
                if (!isAutoAimOn()) {
                    actionIndex2 = 3;
                    actionTable[7][6] = -2;
                    break;
                } else {
                    actionTable[7][6] = 16;
                    break;
                }
            case 10:
                int lastIndex = 0;
                // The loop runs backward, so lastIndex ends on the lowest unlocked slot, or 0 if
                // none is unlocked. Slot kinds whose bit is clear in 0x3ed are hidden (-1), and
                // locked ones get -3, which still counts as a row but cannot be selected.
                for (int i = Actor.slotIndices.length - 1; i >= 0; i--) {
                    if ((0x3ed & (1 << Actor.slotIndices[i])) == 0) {
                        actionTable[10][i + 3] = -1;
                    } else if ((Actor.unlockMask & (1 << Actor.slotIndices[i])) != 0) {
                        lastIndex = i;
                        actionTable[10][i + 3] = i + 48;
                    } else {
                        actionTable[10][i + 3] = -3;
                    }
                }
                setCursor(lastIndex);
                confirmPending = false;
                setSelection(0);
                barWidth = 163840;
                for (int index = 0; index < Actor.slotIndices.length; index++) {
                    setElementVisible(10, index + 36, false);
                }
                break;
            case 11:
            case 12:
                setCursor(1);
                break;
            case 13:
                setCursor(0);
                actionTable[13][3] = 64 + (difficultyData[2] == 2 ? 0 : 1);
                actionTable[13][4] = 66 + (difficultyData[3] == 2 ? 0 : 1);
                actionTable[13][8] = 71 + (difficultyData[0] == 2 ? 0 : 1);
                actionTable[13][9] = 73 + (difficultyData[1] == 2 ? 0 : 1);
                break;
            case 15:
                stopAllAudio();
                setCursor(0);
                actionTable[15][4] = 75 + (musicOn ? 0 : 1);
                actionTable[15][3] = 77 + (confirmNo ? 0 : 1);
                actionTable[15][5] = 18 + (hintsOn ? 0 : 1);
                break;
            default:
                setCursor(0);
                break;

        }
        if (boxY != -1 && screenId != 10) {
            copyScreenPositions(boxY);

            // The entry count is the row length minus the 3 leading and 2 trailing columns. Every
            // entry at -1 or below (-1, -2 or -3) is then removed from it.
            int columns = actionTable[screenId].length - 2 - 3;
            for (int j = 3; j < actionTable[screenId].length - 2; j++) {
                if (actionTable[screenId][j] <= -1) {
                    columns--;
                }
            }

            // A layout with more slots than visible entries pushes the list down 30 pixels per
            // empty slot. For example, 5 slots with 3 visible entries gives a shift of 60, and the
            // selected element's height shrinks by the same 60.
            int deltaPx = (getActiveElementTag(boxY) - columns) * 30;
            if (deltaPx >= 1) {
                int first = contentOffsets[screenId];
                int last = first + getActiveElementTag(boxY);

                // move list items
                for (int i = first; i < last; i++) {
                    int y = getElementY(boxY, i) + deltaPx;
                    setElementValue(boxY, i, (short) y);
                }

                // move selected item
                int sel = activeElementIndex[boxY];
                int selY = getElementY(boxY, sel) + deltaPx;
                setElementValue(boxY, sel, (short) selY);

                boxX = getElementHeight(boxY, sel) - deltaPx;
            }
        }

        if (boxY != -1) {
            updateElementTimers(boxY);
            if (hasActiveElement(boxY)) {
                int sel = activeElementIndex[boxY];
                if (collisionLayers2[boxY][sel][0] == 0) {
                    new StringBuffer()
                            .append("AURORA_INTERFACES_getHeight WARNING: it is neither k_GFE_RectItem nor , screen:")
                            .append(boxY).append(" elemId:").append(sel).toString();
                }
                // A boxX of 0 means no shift was applied, so the element's full height is used.
                if (boxX == 0) {
                    boxX = getElementHeight(boxY, activeElementIndex[boxY]);
                }
                panels[18].setAnimation(30);
                panels[23].setAnimation(2);
                panels[27].setAnimation(0);
                panels[28].setAnimation(1);
                panels[29].setAnimation(2);
            }
        }
        if (inMenuScreen()) {
            paintWorld();
        }
        int visibleCount = 0;
        for (int j = 3; j < actionTable[screenId].length - 2; j++) {
            // Only entries of 0 or more count as visible, so -1, -2 and -3 all drop out.
            if (actionTable[screenId][j] != -3 && actionTable[screenId][j] > -1) {
                visibleCount++;
            }
        }
        // boxOffsets lists the table columns of entries that can be selected, in order. For
        // example, columns 3, 4 and 5 with column 4 set to -2 give {3, 5}.
        boxOffsets = new int[visibleCount];
        int k = 0;
        for (int j = 3; j < actionTable[screenId].length - 2 && k < visibleCount; j++) {
            if (actionTable[screenId][j] != -3 && actionTable[screenId][j] > -1) {
                boxOffsets[k] = j;
                k++;
            }
        }
        // Both paths reset boxHeight to 0, which stops the highlight blink (that runs only at 3).
        if (switchState) {
            boxHeight = 0;
            dirty2 = true;
            setState(4, screen);

        } else {
            boxHeight = 0;
        }
        // The preset cursor is applied only after the table is rebuilt, so setCursor checks it
        // against the new screen's row length.
        if (mode >= 0) {
            setCursor(mode);
        }
        // Screen 7 without auto-aim hides one entry, and its cursor is forced to 0 whatever mode
        // asked for.
        if (screenId == 7 && !isAutoAimOn()) {
            setCursor(0);
        }
    }

    /**
     * Shows a menu screen without a preset cursor position.
     *
     * @param screen the screen ID to show
     * @param switchState whether to also switch the game state to this screen
     */
    static void showScreen(int screen, boolean switchState) {
        enterScreen(screen, switchState, -1);
    }

    private static void setCursor(int index) {
        // Entries start at column 3 of an action table row, and the last two columns are the
        // bottom bar labels. A cursor past the last entry falls back to the first entry.
        if ((actionIndex2 = index + 3) >= actionTable[screenId].length - 2) {
            actionIndex2 = 3;
        }
        boxFrame = index;
        boxPhase = index;
        boxSteps = 0;
    }

    private static void advanceHistory2() {
        // Ring buffer of 10 cursor rows. boxTimer wraps from 9 to 0 and is advanced before the
        // write, so it always points at the newest entry. boxBytes needs at least 10 slots.
        if (boxTimer >= 9) {
            boxTimer = 0;
        } else {
            boxTimer++;
        }
        boxBytes[boxTimer] = (byte) (actionIndex2 - 3);
    }

    private static void drawMenuItems(Graphics g, boolean flag) {
        int itemCount;
        // With auto-aim off, screen 7 shows one row fewer.
        if (screenId == 7 && !isAutoAimOn()) {
            itemCount = getActiveElementTag(boxY) - 1;
        } else {
            itemCount = getActiveElementTag(boxY);
        }
        int listTop = getElementY(boxY, contentOffsets[screenId]);
        if (dirty2 && flag) {
            if (screenId == 10) {
                sprites[4].setFrameAt(2, 0, 0, 0);
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 62, 240, 155);
                sprites[4].setFrameAt(0, 0, 56, 0);
                sprites[4].setFrameAt(0, 0, 212, 0);
                sprites[1].drawFrame(screenGraphics2, 4, 120, 110, 0);
                sprites[1].drawFrame(screenGraphics2, 4, 120, 170, 0);
                if (currentScreen == 0) {
                    sprites[1].drawFrame(screenGraphics2, 5, 120, 110, 0);
                } else if (currentScreen == 1) {
                    sprites[1].drawFrame(screenGraphics2, 5, 120, 170, 0);
                }
            } else {
                if (boxY != -1) {
                    drawScreen(g, boxY, flag, -1);
                }
                screenGraphics2.setColor(0);
                screenGraphics2.fillRect(0, 0, 240, 268);
                int items[] = actionTable[screenId];
                // A tag of 0 or less falls back to the table's entry count.
                if (itemCount <= 0 || screenId == 10) {
                    itemCount = items.length - 2 - 3;
                }
                for (int i = 0; i < itemCount; i++) {
                    if (i == boxPhase) {
                        sprites[1].drawFrame(screenGraphics2, 5, 120, listTop + i * 40, 0);
                    } else {
                        sprites[1].drawFrame(screenGraphics2, 4, 120, listTop + i * 40, 0);
                    }
                }

                screenGraphics2.setClip(0, 0, 240, 268);
            }
        }
        if (boxHeight == 3) {
            // blink the highlight over the selected item
            for (int i = 0; i < itemCount; i++) {
                if (i == boxPhase) {
                    paintBackBuffer(g);
                    // Blinks with a period of 4 frames: the translucent bar shows for two frames
                    // and the plain frame 5 for two. Anchor 17 is Graphics.HCENTER | TOP.
                    if (frameCounter % 4 < 2) {
                        screenGraphics2.drawImage(boxImage, 120, listTop + i * 40, 17);
                        animTick++;
                    } else {
                        sprites[1].drawFrame(screenGraphics2, 5, 120, listTop + i * 40, 0);
                    }
                    // dirty2 stays set so the blink is repainted on every update.
                    dirty2 = true;
                }
            }
        }
    }

    /**
     * Menu cursor model: boxFrame indexes boxOffsets (the selected entry), boxSteps is the first
     * entry shown, boxPhase is the highlighted on-screen row, and boxLimit is the number of rows
     * shown, so boxSteps + boxPhase stays equal to boxFrame.
     */
    private static void updateMenu(Graphics graphics, boolean redraw) {
        int items[] = actionTable[screenId];
        if (screenId == 7 && !isAutoAimOn()) {
            boxLimit = getActiveElementTag(boxY) - 1;
        } else {
            boxLimit = getActiveElementTag(boxY);
        }
        int bgArg = items[1];
        int fgArg = items[2];
        // move the selection up
        if ((frameCounter2 & 0x102) != 0) {
            // Up mirrors down: boxSteps drops toward 0 first, and boxPhase only falls once
            // boxFrame is below boxLimit - 1. From frame 3 (steps 0, phase 3), one press gives
            // frame 2 and phase 2.
            if (--boxSteps <= 0) {
                boxSteps = 0;
            }
            if (--boxFrame < 0) {
                boxFrame = 0;
            }
            if (boxFrame < boxLimit - 1) {
                boxPhase--;
            }
            if (boxPhase < 0) {
                boxPhase = 0;
            }
            dirty2 = true;
        }
        // move the selection down
        if ((frameCounter2 & 0x4004) != 0) {
            // Down first scrolls the list and only then moves the highlight. With 6 entries and 4
            // rows, boxSteps caps at 6 - 4 = 2; frames 1 and 2 keep boxPhase 0, and frames 3, 4
            // and 5 raise it to 1, 2 and 3.
            if (++boxSteps >= boxOffsets.length - 1 - (boxLimit - 1)) {
                boxSteps = boxOffsets.length - 1 - (boxLimit - 1);
            }
            if (++boxFrame > boxOffsets.length - 1) {
                boxFrame = boxOffsets.length - 1;
            }
            if (boxFrame > boxOffsets.length - 1 - (boxLimit - 1)) {
                boxPhase++;
            }
            if (boxPhase > boxLimit - 1) {
                boxPhase = boxLimit - 1;
            }
        }
        // boxOffsets must hold at least one visible entry; an empty list makes this index throw.
        actionIndex2 = boxOffsets[boxFrame];
        if (dirty2) {
            copyScreenPositions(boxY);
            drawMenuItems(graphics, redraw);
            if (screenId == 0 || screenId == 1 || screenId == 9 || screenId == 13) {
                panels[27].setAnimation(0);
                panels[27].setPosition(120, 240);
                panels[28].setAnimation(1);
                panels[28].setPosition(120, 57);
            }
            if (bgArg > -1 && bgFrames[screenId] != -1) {
                if ((hasActiveElement(boxY) ? collisionLayers2[boxY][activeElementIndex[boxY]][5] == 1 ? 1
                        : 0 : 0)
                        != 0) {
                    cachedPageIndex = -1;
                    drawElement(screenGraphics2, boxY, bgFrames[screenId], items[0], bgArg);
                }
            }
            if (fgArg > -1 && fgFrames[screenId] != -1) {
                if ((hasActiveElement(boxY) ? collisionLayers2[boxY][activeElementIndex[boxY]][13] == 1 ? 1
                        : 0 : 0)
                        != 0) {
                    cachedPageIndex = -1;
                    drawElement(screenGraphics2, boxY, fgFrames[screenId], items[0], fgArg);
                }
            }
            if (screenId != 10) {
                for (int row = 0; row < boxLimit; row++) {
                    screenGraphics2.setColor(0xff0000);
                    // The row's text comes from the entry boxSteps rows down the list, drawn 40
                    // pixels below the previous row.
                    int textId = items[boxOffsets[row + boxSteps]];
                    int rowY = getElementY(boxY, contentOffsets[screenId]) + row * 40;
                    // Ids 96 to 98 are the platform entries set in enterScreen and use
                    // hudSprites[1] frame 1.
                    if (textId != 96 && textId != 97 && textId != 98 || boxY == -1) {
                        hudSprites[1].setFrame(0);
                    } else {
                        hudSprites[1].setFrame(1);
                    }
                    if (textId > 0) {
                        drawLines(
                                screenGraphics2, hudSprites, null, items[0], textId, 1, 20, rowY, 200,
                                35, 0, 3);
                    }
                }

            } else {
                drawLines(
                        screenGraphics2, hudSprites, null, items[0], items[boxOffsets[boxFrame]],
                        1, 20, 84, 200, 35, 0, 3);
            }
            // Cleared before the overlays, so the back buffer is rebuilt only when something marks
            // it dirty.
            dirty2 = false;
            if (screenId != 10) {
                if (boxY != -1) {
                    drawScreen(screenGraphics2, boxY, false, 1);
                }
            }
            if (screenId == 10) {
                // On screen 10 both bottom bars are hidden while currentScreen is 2 and cursorY is
                // below 4. The bar from the second-last column also needs confirmPending.
                if (currentScreen != 2 || cursorY >= 4) {
                    if ((items = actionTable[screenId])[items.length - 1] > -1) {
                        drawBottomBar(screenGraphics2, items[items.length - 1], 8);
                    }
                    if (items[items.length - 2] > -1 && confirmPending) {
                        drawBottomBar(screenGraphics2, items[items.length - 2], 4);
                    }
                }
            } else {
                if (items[items.length - 1] > -1) {
                    drawBottomBar(screenGraphics2, items[items.length - 1], 8);
                }
                if (items[items.length - 2] > -1) {
                    drawBottomBar(screenGraphics2, items[items.length - 2], 4);
                }
            }
            paintBackBuffer(graphics);
        } else {
            paintBackBuffer(graphics);
        }
        if (screenId == 0 || screenId == 1 || screenId == 9 || screenId == 13) {
            // The arrow placed at y 240 shows while entries remain below the selection, and the
            // one at y 57 shows when the selection is not the first entry.
            if (boxFrame < boxOffsets.length - 1) {
                panels[27].draw(graphics);
            }
            if (boxFrame > 0) {
                panels[28].draw(graphics);
            }
        }
        if (screenId == 10) {
            drawItemLabel(
                    graphics, getElementX(10, 15), getElementY(10, 15), false
            );
            drawElement(graphics, 10, 18, 0, 46);
            sprites[3].setFrameAt(89, 30, 65, 0);
            sprites[3].setFrameAt(92, 110, 65, 0);
            sprites[3].setFrameAt(91, 190, 65, 0);
            if (actionIndex2 == 3) {
                sprites[3].setFrameAt(81, 30, 65, 0);
            } else if (actionIndex2 == 5) {
                sprites[3].setFrameAt(88, 108, 65, 0);
            } else if (actionIndex2 == 6) {
                sprites[3].setFrameAt(83, 188, 62, 0);
            }
            hudSprites[1].setFrame(1);
            drawLines(
                    graphics, hudSprites, null, 0, 54,
                    1, 15, 110, 200, 35, 0, 3);
            drawLines(
                    graphics, hudSprites, null, 0, 55,
                    1, 15, 170, 200, 35, 0, 3);
            if (currentScreen == 0) {
                hudSprites[0].setFrame(2);
                // actionIndex2 - 3 is the selected slot. An upgrade not yet bought shows its cost
                // through text 58, and a bought one shows text 60.
                if (!isUpgradeBought(actionIndex2 - 3, 0)) {
                    setDisplayValue(0, getUpgradeCost(actionIndex2 - 3, 0));
                    drawLines(
                            graphics, hudSprites, null, 0, 58,
                            0, 5, 145, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, hudSprites, null, 0, 60,
                            0, 5, 145, 200, 35, 0, 20);
                }
                hudSprites[0].setFrame(1);
                if (!isUpgradeBought(actionIndex2 - 3, 1)) {
                    setDisplayValue(0, getUpgradeCost(actionIndex2 - 3, 1));
                    drawLines(
                            graphics, hudSprites, null, 0, 58,
                            0, 5, 205, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, hudSprites, null, 0, 60,
                            0, 5, 205, 200, 35, 0, 20);
                }
            } else {
                hudSprites[0].setFrame(1);
                if (!isUpgradeBought(actionIndex2 - 3, 0)) {
                    setDisplayValue(0, getUpgradeCost(actionIndex2 - 3, 0));
                    drawLines(
                            graphics, hudSprites, null, 0, 58,
                            0, 5, 145, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, hudSprites, null, 0, 60,
                            0, 5, 145, 200, 35, 0, 20);
                }
                hudSprites[0].setFrame(2);
                if (!isUpgradeBought(actionIndex2 - 3, 1)) {
                    setDisplayValue(0, getUpgradeCost(actionIndex2 - 3, 1));
                    drawLines(
                            graphics, hudSprites, null, 0, 58,
                            0, 5, 205, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, hudSprites, null, 0, 60,
                            0, 5, 205, 200, 35, 0, 20);
                }
            }
            drawLabel(
                    graphics, actionIndex2 - 3, 0, 24
            );
            drawLabel(
                    graphics, actionIndex2 - 3, 1, 30
            );
            drawElement(
                    graphics, 10, 17, 0, 57
            );
            if (currentScreen == 2) {
                drawPanel(graphics);
            }
        }
        // Moves element 7 beside the row showing column 5 (the platform entry). This happens only
        // while the platform entry is present.
        if (!boxVisible && screenId == 0 && actionTable[0][5] != -2) {
            for (int row = 0; row < boxLimit; row++) {
                int selRow = 0;
                if (boxOffsets[row + boxSteps] == 5) {
                    selRow = row;
                }
                int rowY = getElementY(boxY, contentOffsets[screenId]) + selRow * 40;
                setElementValue(boxY, 7, (short) rowY);
                if (boxOffsets[row + boxSteps] == 5) {
                    drawGraphElement(
                            graphics, boxY, 7, 0, 0, false
                    );
                }
            }

        }
    }
}
