import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas and the canvas to be displayed by the application.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static long deltaScale;
    static int m2; // pressed keys
    private static int loadStep;
    private static int loadTotal;
    private static int idleTicks;
    private static boolean bPause;
    private static int[] map;
    private static int menuIndex;
    private static boolean bLowMem;
    public static int displayMode;
    static int state;
    static int endAnimMode;
    static Sprite[] commonSprites;
    static Sprite[] genericSprites;
    static Dialog[] dialogs;
    private static boolean initOK;
    private static boolean maskResult;
    private static int flag;
    private static String[] phoneModels;
    private static int objState;
    private static int textGroup;
    private static int textId;
    private static int dialogSprite;
    private static int dialogFrame;
    private static Sprite[] dialogSprites;
    private static Sprite arrowSprite;
    private static int startY;
    private static boolean isLastPage;
    private static int bgIndex;
    private static int animMode;
    private static Actor currentRenderedDlg;
    private static int iClockItem;
    private static boolean isAutoScroll;
    private static int char_speed;
    private static boolean isVirgin;
    private static boolean popUpX;
    private static int arrowTicks;
    private static boolean popUpOpen;
    private static int answerOffset;
    private static int dlgHeight;
    private static int answerFlags;
    private static int maxX;
    private static int contentHeight;
    private static int m_x;
    private static int m_y;
    private static int panelCorner;
    private static int[] levelFlags;
    private static int[] hpTable;
    private static int chargeAmount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int[] rect_per_seg;
    private static boolean needsRepaint;
    private static boolean keyLocked;
    private static Actor[] actorList;
    private static int[] arrowSlot;
    private static byte[] levelScore;
    static Actor cursorActor;
    static Actor[] levelActors;
    static Actor player;
    private static Actor[] effectActors;
    private static int[][] optionForms;
    static int currentLevel;
    private static int lastLevel;
    static int matchCount;
    static byte[] difficultyData;
    private static byte[] bestScores;
    static int totalScore;
    private static Actor[] itemActors;
    private static short[] textOffsets;
    private static int[][] timers;
    static byte[] textData;
    private static byte[] soundData;
    static int difficulty;
    private static int[][] spawnTable;
    private static int viewX;
    static int tickCount;
    private static Graphics grp; // cached
    private static byte[][] textBlocks;
    private static int selected;
    private static int cachedGroup;
    private static int cachedId;
    private static byte cachedSprite;
    private static byte cachedLine;
    private static byte cachedColumn;
    private static int cachedLineHeight;
    private static int cachedWidth;
    private static byte cachedLineCount;

    private static void paintScene(Graphics g) {
        // State 4 draws actors without the back buffer.
        if (state != 4) {
            paintBackBuffer(g);
        }

        Actor.drawAll(g);
    }

    private static void restartEffects() {
        paintWorld();
        Actor.resetAll();
        setState(13, 0);
    }

    static void showOptions() {
        setState(16, 1);
        fillBackground(0);
        drawLines(grp, genericSprites, null, 3, 21, 0, 15, 0, 210, 238, 0, 3);

    }

    private static void updateEndAnim() {
        switch (endAnimMode) {
            case 1:
                if ((m2 & 0x820) != 0) {
                    int i = 0;
                    int sc = 0;
                    for (int n = 0; n < levelScore[1]; n++) {
                        int found = countMatches(i);
                        // The search resumes after the last match. When nothing is found, found is
                        // negative and the next search starts again from 0.
                        i = found + 1;
                        if (found >= 0) {
                            sc += getMatchScore(found);
                        }
                    }

                    // A count of 0 yields 0 instead of dividing by zero. The clamp keeps the
                    // percentage within the byte stored in bestScores.
                    int perc = (countSlots(2) > 0) ? ((sc * 100) / countSlots(2)) : 0;
                    if (perc > 100) {
                        perc = 100;
                    }

                    addFatigue();
                    // The best score is written and saved only when it improves.
                    if (perc > bestScores[currentLevel]) {
                        bestScores[currentLevel] = (byte)perc;
                        saveBest();
                    }

                    int nLevel = lastLevel;
                    // A lastLevel of 99 ends the run. difficultyData[0] becomes 2 afterwards, so a
                    // later run ends with the resume prompt instead of the state 17 panel.
                    if (nLevel == 99) {
                        if (difficultyData[0] == 2) {
                            showResumePrompt();
                        } else {
                            fillBackground(0);

                            layoutPanel(0, 0, 94, 120, 134, -1, false, false, 16 + 252, 3);

                            setState(17, 0);
                        }

                        difficultyData[0] = 2;
                        viewX = 0;

                        resetLevelState();

                        return;

                    } else {
                        advanceScreen();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void showResumePrompt() {
        fillBackground(0);
        // A status of -1 skips the prompt and clears the level directly.
        if (DeviceInfo.getStatus() != -1) {

            layoutPanel(0, 0, 99, 120, 134, -1, false, false, 16 + 252, 3);

            setState(20, 0);
        } else {
            clearLevel(true);
        }
    }

    private static void detectPhoneModel() {
        String s = null;
        flag = 0;

        try {
            s = System.getProperty("microedition.platform");
        } catch (Exception e) {
            // platform stays unknown
        }

        try {
            // If the property is missing, s is null and the NullPointerException is caught below,
            // leaving flag at 0.
            if (s.startsWith("SonyEricsson")) //contains SE phone models
            {
                for (int i = 0; i < phoneModels.length; i++) {
                    if (phoneModels[i] != null) {
                        if (s.startsWith("SonyEricsson" + phoneModels[i])) {
                            // Model index i sets bit i. An index of 32 or more wraps the shift
                            // onto a lower bit.
                            flag |= 1 << i;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // no platform property
        }
    }

    static boolean hasPhoneFlag(int check) {
        boolean result;
        // True when any bit of check is set.
        result = (flag & check) != 0;
        return result;
    }


    static void openOptionMenu(Sprite[] sprites, int spriteIndex, int titleIndex, int group, int id, Sprite arrow, int form) {
        dialogSprites = sprites;
        dialogSprite = 0;
        dialogFrame = 1;
        textGroup = group;
        textId = id;
        arrowSprite = null;
        startY = 0;
        bgIndex = form;
        char_speed = 2;
        isVirgin = false;
        popUpX = true;
        arrowTicks = 0;
        objState = 0;
        animMode = 0;

        // Column 2 of the form scales the base speed of 2: form 1 gives 1 and form 2 gives 4. Form
        // 3 waits on a timer slot, allocated only when none is held; -1 in iClockItem means none.
        switch (optionForms[bgIndex][2]) {
            case 1:
                char_speed >>= 1;
                break;
            case 2:
                char_speed <<= 1;
                break;

            case 3:
                // wait on a timer before the text starts
                animMode |= 0x10;
                if (iClockItem == -1) {
                    iClockItem = allocSlot();
                }
                break;
            default:
                break;
        }

        int arrowHeight = 1 + absValue(getFrameAdvance(commonSprites[17], 2, 0));
        dialogs[2].setMode(2);
        getFrameBounds(commonSprites[4], 0);
        dlgHeight = 48;
        // This top must match boxTop in drawOptionMenu, which repeats the same formula.
        dialogs[2].setPosition(240, 268 - dlgHeight - 18 - arrowHeight);

        sprites[0].setAnim(4);
        popUpOpen = true;
    }

    static boolean updateMenuPhase(boolean isForm) {
        boolean isClose = false;
        animateSpeaker();

        switch (objState) {
            case 0:

                if ((animMode & 0x10) != 0) {
                    // Once the 300 wait has passed, the slot is freed and -1 marks that none is
                    // held.
                    if (isSlotReady(iClockItem, 300)) {
                        freeSlot(iClockItem);
                        iClockItem = -1;
                        objState = 1;
                    }

                } else {
                    objState = 1;
                }


                break;
            case 1:
                if ((m2 & 0x820) != 0) {
                    if (!isVirgin) {
                        isVirgin = true;
                        touchSlot(iClockItem);

                    } else {
                        // arrowTicks counts frames the arrow has shown, so a page turns only after
                        // at least 5 of them.
                        if (arrowTicks >= 5) {
                            arrowTicks = 0;
                            if (!isLastPage) {
                                startY++;
                                isVirgin = false;
                            } else {
                                // The last page moves to state 2, which closes on the next call.
                                objState = 2;
                                startY = 0;
                                isVirgin = false;
                                popUpX = true;
                            }

                        }
                    }
                }
                if (isVirgin) {
                    dialogs[2].advance();
                    arrowTicks++;
                }
                break;
            case 2:
                isClose = true;
                break;
            default:
                break;
        }

        boolean closing = isClose || isForm;
        if (closing) {
            // Slot 10 holds an actor linked to this menu; its reference is cleared so it no longer
            // points here after closing.
            if (arrowSlot[10] >= 0) {
                actorList[arrowSlot[10]].ref = -1;
                arrowSlot[10] = -1;
            }
            currentRenderedDlg = null;
            popUpOpen = false;
            resetWithDelay(1);
        }

        return closing;
    }

    private static void animateSpeaker() {
        if (currentRenderedDlg != null) {
            // The first call only switches dialog 6 to mode 3; advancing starts on the next frame.
            if (dialogs[6].state != 3) {
                dialogs[6].setMode(3);
                return;
            }
            dialogs[6].advance();
        }
    }

    static void drawOptionMenu(Graphics graphics) {
        int[] frameBounds = getFrameBounds(commonSprites[4], 0);
        int frameHeight = frameBounds[3] - frameBounds[1];
        int arrowHeight = 1 + absValue(getFrameAdvance(commonSprites[17], 2, 0));
        // Must stay in step with the dialog position set in openOptionMenu.
        int boxTop = 268 - (dlgHeight + 18) - arrowHeight;
        int textY = boxTop + 9;
        int headerY = boxTop - frameHeight;
        int shakeX = 0;
        int shakeY = 0;
        switch (objState) {
            case 0:
                // shake the header while waiting on the timer
                if ((animMode & 0x10) != 0 && iClockItem != -1) {
                    // For non-negative random values each offset is 0 or 1 pixel.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        commonSprites[0].draw(graphics, 7, 0, headerY + shakeY, 0);
        commonSprites[4].draw(graphics, 0, 0, boxTop - frameHeight, 0);
        commonSprites[4].draw(graphics, 1, 0, boxTop, 0);
        int titleGroup = 5;
        int titleId = optionForms[bgIndex][1];
        if (objState >= 3) {
            titleGroup = textGroup;
            titleId = textId;
        }
        dialogSprites[dialogSprite].setFrame(dialogFrame);
        dialogSprites[0].setFrame(0);
        dialogSprites[1].setFrame(2);
        selected = 2;
        int[] iconBounds = getFrameBounds(commonSprites[3], 87);
        int iconWidth = iconBounds[2] - iconBounds[0];
        int[] titleBounds = getFrameBounds(commonSprites[0], 7);
        int titleFrameHeight = titleBounds[3] - titleBounds[1];
        int[] baseBounds = getFrameBounds(commonSprites[0], 0);
        int baseHeight = baseBounds[3] - baseBounds[1];
        int titleHeight = titleFrameHeight - baseHeight;
        int[] moduleBounds = getModuleBounds(commonSprites[0], 7, 0);
        drawLines(graphics, dialogSprites, arrowSprite, titleGroup, titleId, 1, shakeX + 9 + iconWidth,
                headerY + shakeY - (moduleBounds[3] >> 1) - baseHeight + 6, 231, titleHeight, 0, 20);
        selected = 0;
        commonSprites[3].draw(graphics, 87, 0, headerY + shakeY, 0);
        int iconFrame = optionForms[bgIndex][0] + 95;
        commonSprites[3].draw(graphics, iconFrame, 0, headerY + shakeY, 0);
        int[] arrowBounds = dialogs[2].getBounds();
        int arrowWidth = arrowBounds[2] - arrowBounds[0];
        if (objState == 1) {
            int textFlags = 12;
            if (isVirgin) {
                textFlags = 14;
            }
            // Bit 1 of the flags is passed only on the first frame after opening, since popUpX is
            // cleared here.
            if (popUpX) {
                textFlags |= 1;
                popUpX = false;
            }
            int result;
            if (isAutoScroll) {
                result = drawWrappedText(graphics, dialogSprites, arrowSprite, textGroup, textId, dialogSprite, 9, textY,
                        222 - arrowWidth, dlgHeight, startY, 4, char_speed, textFlags);
            } else {
                // The non-scrolling path always reports bit 2, so the arrow shows as soon as the
                // page is drawn.
                result = 2 | (drawLines(graphics, dialogSprites, arrowSprite, textGroup, textId, dialogSprite, 9, textY,
                        222 - arrowWidth, dlgHeight, startY, 4) ? 1 : 0);
            }
            // Result bit 1 marks the last page, and bit 2 means the page is complete and the arrow
            // is shown.
            isLastPage = (result & 1) != 0;
            isVirgin = (result & 2) != 0;
            if (isVirgin) {
                dialogs[2].draw(graphics);
                return;
            }
        } else if (objState >= 3) {
            // two answers, revealed step by step, with the chosen one highlighted
            cachedGroup = -1;
            int[] cursorBounds = dialogs[4].getBounds();
            int cursorWidth = cursorBounds[2] - cursorBounds[0];
            int answerX = 9 + (cursorWidth << 1);
            // The two answer ids are shorts at offsets 6 and 8 of the answer entry in textData.
            short firstAnswer = readShort(textData, answerOffset + 6);
            short secondAnswer = readShort(textData, answerOffset + 8);
            int firstHeight = getTextHeight(dialogSprites, arrowSprite, textGroup, firstAnswer, dialogSprite, 222, 268, 0);
            int secondHeight = getTextHeight(dialogSprites, arrowSprite, textGroup, secondAnswer, dialogSprite, 222, 268, 0);
            int lineGap = dialogSprites[dialogSprite].getHeight();
            int revealed = getAnswerBit(answerFlags, 3);
            int chosen = getAnswerBit(answerFlags, 0);
            int highlightY = textY - 2;
            dialogs[4].setX(answerX - 2);
            int highlightW;
            int highlightH;
            if (chosen == 0) {
                highlightW = 4 + getTextWidth(dialogSprites, arrowSprite, textGroup, firstAnswer, dialogSprite,
                        222 - (cursorWidth << 1), 268, 0);
                highlightH = firstHeight + 4;
                getTextWidth(dialogSprites, arrowSprite, textGroup, secondAnswer, dialogSprite, 222 - (cursorWidth << 1), 268, 0);
                dialogs[4].setY(textY + (firstHeight >> 1));
            } else {
                getTextWidth(dialogSprites, arrowSprite, textGroup, firstAnswer, dialogSprite, 222 - (cursorWidth << 1), 268, 0);
                highlightY += firstHeight + lineGap;
                highlightW = 4 + getTextWidth(dialogSprites, arrowSprite, textGroup, secondAnswer, dialogSprite,
                        222 - (cursorWidth << 1), 268, 0);
                highlightH = secondHeight + 4;
                dialogs[4].setY(textY + firstHeight + lineGap + (secondHeight >> 1));
            }
            // States 4 and 5 reveal the answers one by one, and state 6 adds the highlight and
            // cursor. At state 7 the highlight shows only while bit 3 of answerFlags is 1.
            if (objState >= 6 && (objState != 7 || revealed == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(answerX - 2, highlightY, highlightW, highlightH);
            }
            if (objState >= 4) {
                drawLines(graphics, dialogSprites, arrowSprite, textGroup, firstAnswer, dialogSprite, answerX, textY,
                        222 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (objState >= 5) {
                drawLines(graphics, dialogSprites, arrowSprite, textGroup, secondAnswer, dialogSprite, answerX,
                        textY + firstHeight + lineGap, 222 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            if (objState >= 6) {
                dialogs[4].draw(graphics);
            }
        }
    }

    private static void openPanel(int _str_ID, int numOfLines, int _currentDlg, int _bgIndex, int _x, int align, boolean isXScroll, boolean isCenter) {
        layoutPanel(_str_ID, numOfLines, _currentDlg, _bgIndex, _x, align, isXScroll, isCenter, 0x39, 0);
    }

    private static void layoutPanel(int _str_ID, int numOfLines, int _currentDlg, int _bgIndex, int _x, int align, boolean isXScroll, boolean isCenter, int _y, int mode) {
        int _yAlign = _y;
        panelCorner = align;

        _x += 5;
        m_x = _bgIndex;
        m_y = _x;

        // rebuild the line cache when another text is shown
        if (numOfLines != cachedGroup || _currentDlg != cachedId) {
            cachedLineCount = 0;
            cachedWidth = 0;
            cachedGroup = numOfLines;
            cachedId = _currentDlg;
            cachedSprite = (byte) _str_ID;
            cachedLineHeight = genericSprites[_str_ID].getHeight();
            cachedLine = 0;
            cachedColumn = 0;
        }
        int firstLine = getFirstLine(numOfLines, _currentDlg);
        int lineCount = getLineCount(numOfLines, _currentDlg, firstLine);
        int row = 0;
        int line = firstLine - 1;
        do {
            int next = line + 1;
            // The first pass asks for all lines; later passes ask only for the lines after the
            // last one cached.
            int remaining = cachedLineCount == 0 ? lineCount : firstLine + lineCount - next;
            line = cacheLine(genericSprites, commonSprites[16], textBlocks[numOfLines], next, remaining, 160, _yAlign, row);
            row++;
        } while (line < firstLine + lineCount - 1);

        byte lines = cachedLineCount;
        contentHeight = 0;
        for (int i = 0; i < lines; i++) {
            int qHeight = getTextHeight(genericSprites, commonSprites[16], numOfLines, _currentDlg, _str_ID, 160, _yAlign, i);
            if (qHeight > contentHeight) {
                contentHeight = qHeight + 20;
            }
        }

        maxX = -20;

        // Mode bit 1 centres the 180-wide box on m_x, and bit 2 centres it vertically on m_y.
        if ((mode & 1) != 0) {
            m_x -= 180 / 2;
        }

        if ((mode & 2) != 0) {
            m_y -= (contentHeight >> 1) + 10;
        }

        textGroup = numOfLines;
        textId = _currentDlg;
        dialogSprite = _str_ID;
        startY = 0;
        isLastPage = false;
        maxX -= char_speed;
        isAutoScroll = isXScroll;
        char_speed = 2;
        isVirgin = false;
        // A centred panel opens at full height with no slide-in. Bit 4 also makes it finish at
        // once on close, without sliding out.
        if (isCenter) {
            objState = 1;
            maxX = contentHeight;
        } else {
            objState = 0;
        }
        animMode = 0;


        // Bit 2 selects typed-out text; bit 8 marks the first frame of a page for drawWrappedText.
        // Without them the whole page shows at once, so the arrow is shown immediately.
        if (isXScroll) {
            animMode |= 2;

            animMode |= 8;
        } else {
            isVirgin = true;
        }


        if (isCenter) {
            animMode |= 4;
        }

        dialogs[2].setMode(38);

    }

    private static boolean stepPanelSlide() {
        boolean isStop = false;
        switch (objState) {
            //slide in
            case 0:
                // maxX is the current box height, growing or shrinking by 20 per frame step.
                maxX += 20 * Dialog.frameStep;
                if (maxX >= contentHeight) {
                    maxX = contentHeight;
                    objState = 1;
                }
                break;
            //scroll text
            case 1:
                dialogs[2].advance();
                if ((m2 & 0x820) != 0) {
                    if (isLastPage) {
                        //goes to next mode based on flag
                        if ((animMode & 2) == 0 || isVirgin) {
                            if ((animMode & 4) != 0) {
                                isStop = true;
                                resetWithDelay(1);
                            } else {
                                //slide out
                                objState = 2;
                            }
                        }
                    } else {
                        // Setting bit 8 restarts the typing on the new page.
                        startY++;
                        animMode |= 8;

                    }

                    //keep triggering auto scroll
                    if ((animMode & 2) != 0) {
                        isVirgin = true;
                    }
                }
                break;
            //slide out
            case 2:
                maxX -= 20 * Dialog.frameStep;
                if (maxX <= 0) {
                    maxX = 0;
                    isStop = true;
                }
                break;
            default:
                break;
        }
        return isStop;
    }

    // draws the text panel for its current slide state
    private static void drawPanel(Graphics g) {
        int rectX = m_x;
        int rectY = m_y;

        switch (objState) {
            case 0:
            case 2:
                drawStyledBox(g, rectX, rectY, 180, maxX, 0, 0xf7dc46, 0xf19a45, 1);
                return;

            case 1: {
                genericSprites[dialogSprite].setAnim(0x07);
                genericSprites[dialogSprite].setFrame(dialogFrame);

                int test = animMode;
                // With bit 4 set no box is drawn behind the text.
                if ((test & 4) == 0) {
                    drawStyledBox(g, rectX, rectY, 180, maxX, 0, 0xf7dc46, 0xf19a45, 1);
                }
                if ((test & 2) != 0) {
                    int dlgSprite = 0;
                    if (isVirgin) {
                        dlgSprite = 2;
                    }
                    if ((test & 8) != 0) {
                        dlgSprite |= 1;
                        // Bit 8 is consumed here, so only one frame after a page change passes
                        // flag 1.
                        animMode &= ~8;
                    }


                    test = drawWrappedText(g, genericSprites, commonSprites[16], textGroup, textId, dialogSprite, rectX + 10, rectY, 160, maxX, startY, 1, char_speed, dlgSprite);

                    isVirgin = (test & 2) != 0;
                    isLastPage = (test & 1) != 0;
                } else {
                    isLastPage = drawLines(g, genericSprites, commonSprites[16], textGroup, textId, dialogSprite, rectX + 10, rectY, 160, maxX, startY, 1);
                }


                genericSprites[dialogSprite].setAnim(0x04);
                selected = 0;
                if (isVirgin) {
                    dialogs[2].setPosition(rectX + 180, rectY + maxX + spaceWidth(genericSprites[dialogSprite]) + (genericSprites[dialogSprite].getHeight() << 1));
                    dialogs[2].draw(g);

                }

                break;
            }
            default:
                break;

        }

    }

    private static void drawStyledBox(Graphics g, int x, int y, int w, int h, int fillColor, int outlineColor, int shadowColor, int style) {
        int corner = panelCorner;

        //adding border
        h += 5;
        // Style bit 1 adds the outline, and bit 2 makes the corners square; the rounded outlined
        // box also gets a shadow offset by 1 pixel.
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                g.setColor(fillColor);
                g.fillRect(x, y, w, h);

                g.setColor(outlineColor);
                g.drawRect(x, y, w, h);
            } else {
                g.setColor(shadowColor);
                g.fillRoundRect(x + 1, y + 1, w + 1, h + 1, 30, 20);


                g.setColor(fillColor);
                g.fillRoundRect(x, y, w, h, 30, 20);

                g.setColor(outlineColor);
                g.drawRoundRect(x, y, w, h, 30, 20);
            }
        } else if ((style & 2) != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        } else {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, w, h, 30, 20);
        }

        // corner pointer of the box
        if (corner > -1 && contentHeight <= h) {
            int xCorner = x;
            int yCorner = y;
            switch (corner) {
                case 0:
                case 7:
                    yCorner += h;
                    break;
                case 3:
                case 4:
                    xCorner += w;
                    break;
                case 5:
                case 6:
                    xCorner += w;
                    yCorner += h;
                    break;
                default:
                    break;
            }

            commonSprites[4].draw(g, corner + 3, xCorner, yCorner, 0);
        }

    }

    static void addLevelCharge(int levelType, int amount) {
        // The remaining amount is kept with 14 fractional bits and accumulates, while the rate is
        // replaced by the latest call. An amount of 500 adds 8192000 and sets a rate of 16384 per
        // unit of deltaScale, so it drains over 500 units. A magnitude of 131072 or more overflows
        // the shift.
        levelFlags[levelType] += absValue(amount) << 14;
        hpTable[levelType] = (amount << 14) / 500;
    }


    private static boolean updateSoundTimers() {
        int i;
        boolean isEffecting = false;
        for (i = 0; i < 3; i++) {
            if (levelFlags[i] > 0) {
                // Signed rate times the frame scale; only its magnitude is taken off the remaining
                // amount below.
                chargeAmount = hpTable[i] * (int)deltaScale;
                if (Actor.reachedTarget(player, i, chargeAmount)) {
                    isEffecting = true;
                    // Reaching the target, or running the remaining amount below zero, clears both
                    // the amount and the rate. The method returns true if any of the three entries
                    // ended this call.
                    levelFlags[i] = hpTable[i] = 0;
                } else {
                    levelFlags[i] -= absValue(chargeAmount);
                    if (levelFlags[i] < 0) {
                        levelFlags[i] = 0;
                        isEffecting = true;
                        hpTable[i] = 0;
                    }
                }
            }
        }

        return isEffecting;
    }

    private static void fillGradientRows(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();


        // Widens the clip so rows outside the caller's clip are still drawn; the caller's clip is
        // restored after the loop.
        g.setClip(-1000, -1000, 2000, 2000);


        // Each channel is held as its 8-bit value times 256, so the per-row step keeps a fraction.
        // Fading from 0x000000 to 0xff0000 over 4 rows steps red by 16320, giving 0x00, 0x3f, 0x7f
        // and 0xbe. The last row stops one step short of endColor, and h of 0 throws
        // ArithmeticException.
        int red = (startColor & 0xff0000) >> 8;
        int green = startColor & 0x00ff00;
        int blue = (startColor & 0x0000ff) << 8;

        int deltaRed = (((endColor & 0xff0000) >> 8) - red) / h;
        int deltaGreen = ((endColor & 0x00ff00) - green) / h;
        int deltaBlue = (((endColor & 0x0000ff) << 8) - blue) / h;

        for (int i = 0; i < h; i++, red += deltaRed, green += deltaGreen, blue += deltaBlue) {
            // Masking with 0xff00 drops each channel's fraction and moves it back to its 0xRRGGBB
            // position.
            g.setColor((red & 0x00ff00) << 8 | (green & 0x00ff00) | blue >> 8);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void fillGradientColumns(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        //assuming the x,y,w,h are within the clip space

        int red = (startColor & 0xff0000) >> 8;
        int green = startColor & 0x00ff00;
        int blue = (startColor & 0x0000ff) << 8;

        // Same fixed-point scheme as fillGradientRows, stepped per column, and the clip is left
        // untouched. A w of 0 throws ArithmeticException.
        int deltaRed = (((endColor & 0xff0000) >> 8) - red) / w;
        int deltaGreen = ((endColor & 0x00ff00) - green) / w;
        int deltaBlue = (((endColor & 0x0000ff) << 8) - blue) / w;

        for (int i = 0, i_x = x; i < w; i++, red += deltaRed, green += deltaGreen, blue += deltaBlue, i_x++) {
            g.setColor((red & 0x00ff00) << 8 | (green & 0x00ff00) | blue >> 8);
            g.drawLine(i_x, y, i_x, y + h - 1);
        }
    }

    // rectangle of a bar filled to value/max inside the padded box
    private static int[] computeLayoutRect(int max, int value, int x, int y, int w, int h, int padX, int padY, int mode) {
        if (value > max) {
            value = max;
        }
        int barH = h - (padY << 1);
        // Only values above max are clamped, and max of 0 throws ArithmeticException. With w 100,
        // padX 2 and value 50 of max 100, the bar is 96 * 50 / 100 = 48 wide.
        int barW = (w - (padX << 1)) * value / max;
        int barX = x + padX;
        int barY = y + padY;
        if ((mode & 1) != 0) {
            // grows from the right
            barX += w - (padX << 1) - barW;
        } else if ((mode & 6) != 0) {
            // vertical bar, growing up when bit 4 is set
            barW = w - (padX << 1);
            barH = (h - (padY << 1)) * value / max;
            if ((mode & 4) != 0) {
                barY += h - (padY << 1) - barH;
            }
        }

        // Every call fills and returns the same shared array, so a caller keeping a rect must read
        // it before the next call. Slots 4 to 7 are always zeroed.
        rect_per_seg[0] = barX;
        rect_per_seg[1] = barY;
        rect_per_seg[2] = barW;
        rect_per_seg[3] = barH;
        rect_per_seg[4] = 0;
        rect_per_seg[5] = 0;
        rect_per_seg[6] = 0;
        rect_per_seg[7] = 0;

        return rect_per_seg;
    }

}
