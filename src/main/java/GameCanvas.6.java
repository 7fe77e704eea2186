import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//游戏画面：
public final class GameCanvas extends Canvas implements Runnable {
    static long frameDelta;
    private static int[] savedValues;
    static int keysHeld;
    private static int menuTimer;
    private static int menuDelay;
    private static boolean paused;
    private static boolean soundOn;
    private static int nextState;
    private static boolean loading;
    private static boolean loaded;
    private static boolean running;
    private static boolean visible;
    static int gameState;
    static int menuPage;
    private static boolean needsRedraw;
    private static int frameCounter;
    private static boolean fullRedraw;
    static SpriteSheet[] sprites;
    static SpriteSheet[] fonts;
    static Animation[] animations;
    private static short[] elementValues;
    private static boolean showHud;
    private static boolean showMap;
    private static boolean showDialog;
    private static boolean dialogOpen;
    private static boolean keyLocked;
    private static boolean inputEnabled;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int flashColor;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static short[][][] screenElements;
    private static int selectedTab;
    private static int dialogTimer;
    private static boolean canUpgrade;
    private static int scrollOffset;
    private static int itemCount;
    private static boolean fixedList;
    private static int scrollIndex;
    private static int scrollY;
    private static int scrollMinY;
    private static byte[] collectedCounts;
    private static short[] collectedIndex;
    private static byte[] stats;
    private static int resultMode;
    private static int barMarker;
    static int comboTimer;
    private static int comboFlashTimer;
    private static int comboFadeTimer;
    private static int comboFadeState;
    static int comboCount;
    private static int bonusTimer;
    private static int bonusState;
    private static int bonusLevel;
    private static int bonusDuration;
    private static int energyFlash;
    private static int energyFlashDir;
    private static int healthFlash;
    private static int healthFlashDir;
    static GameObject[] enemies;
    static GameObject[] worldObjects;
    static GameObject[] items;
    static GameObject[] projectiles;
    static GameObject player;
    private static GameObject[] effects;
    static short[][] pathTable;
    private static int[][] upgradeTable;
    static int levelIndex;
    private static int nextScreen;
    static int mapWidth;
    private static byte[] bestPercentages;
    static int mapHeight;
    private static GameObject[] triggers;
    private static short[] soundIds;
    private static int[][] spawnTable;
    static int difficulty;
    static GameObject target;
    private static Animation[][] animationSets;
    private static int hpBarFrame;
    private static int mpBarFrame;
    private static boolean challengeMode;
    static int score;
    private static Graphics bufferGraphics;
    private static short[] textIds;
    private static int upgradeBase;
    private static int textSpacing;
    private static int textColor;

    private static void selectTab(int tab) {
        selectedTab = tab;
        if (tab == 0) {
            setElementFrame(10, 22, 2);
            setElementFrame(10, 23, 2);
            setElementFrame(10, 28, 1);
            setElementFrame(10, 29, 1);
            // Only tabs 0 and 1 recompute canUpgrade, each for its own slot. Other tabs keep the
            // previous value, but the check below can still clear it.
            canUpgrade = !isUpgradeMaxed(upgradeBase - 3, 0);
        } else if (selectedTab == 1) {
            setElementFrame(10, 22, 1);
            setElementFrame(10, 23, 1);
            setElementFrame(10, 28, 2);
            setElementFrame(10, 29, 2);
            canUpgrade = !isUpgradeMaxed(upgradeBase - 3, 1);
        } else {
            setElementFrame(10, 22, 1);
            setElementFrame(10, 23, 1);
            setElementFrame(10, 28, 1);
            setElementFrame(10, 29, 1);
        }
        // No upgrade is possible while the player's stat 1 count is zero or less.
        if (GameObject.getStatCount(player, 1) <= 0) {
            canUpgrade = false;
        }
        needsRedraw = true;
    }

    private static boolean isUpgradeMaxed(int group, int slot) {
        int maxLevel = GameObject.getAttribute(player, 1) >> 14;
        // A slot is maxed when its progress equals the player's limit, its level is the last one,
        // and every segment of that level is filled.
        if (getUpgradeProgress(group, slot) == maxLevel && getUpgradeLevel(group, slot) == getUpgradeMaxLevel(group, slot) - 1 && getUpgradeFilled(group, slot) == getUpgradeLevel(group, slot)) {
            return true;
        }
        return false;
    }

    private static int getProgressGap(int group, int slot) {
        // The shift binds looser than the subtraction, so the integer gap is formed first and then
        // returned in 14-bit fixed point. Attribute 10.0 with progress 4 gives 6 << 14 = 98304.
        return (GameObject.getAttribute(player, 1) >> 14) - getUpgradeProgress(group, slot) << 14;
    }

    private static void drawUpgradeBar(Graphics graphics, int group, int slot, int screen) {
        short level = getUpgradeLevel(group, slot);
        short filled = getUpgradeFilled(group, slot);
        // Each level uses a pair of frames. The even frame is the empty bar, whose modules are the
        // segments; the next odd frame is the filled look.
        int frame = 56 + (level << 1);
        int y = 75;
        int fillFrame = frame + 1;
        if (screen == 24) {
            y += 70;
        } else {
            y = 205;
        }
        sprites[3].drawFrame(graphics, frame, 49, y, 0);
        // Segments below filled are drawn full; segment number filled gets the clipped partial
        // fill below.
        for (int segment = 0; segment < filled; segment++) {
            int[] rect = getModuleRect(sprites[3], frame, segment);
            sprites[3].drawFrame(graphics, 57 + (level << 1), 49 + rect[0], y + rect[1], 0);
        }
        int[] rect = getModuleRect(sprites[3], frame, filled);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = rect[2];
        // This is the integer percent of progress towards the player's limit, computed in 14-bit
        // fixed point. Progress 3 of limit 12 gives (300 << 14) / 12 >> 14 = 25. The integer part
        // of attribute 1 must be nonzero.
        int percent = (getUpgradeProgress(group, slot) * 100 << 14) / (GameObject.getAttribute(player, 1) >> 14) >> 14;
        // Width of the partial segment: 25 percent of a 40-pixel segment is 10.
        int fillWidth = (percent * width << 14) / 100 >> 14;
        // partial segment: clip to the progress towards the next level
        graphics.setClip(49 + rect[0], y + rect[1], fillWidth, rect[3]);
        sprites[3].drawFrame(graphics, fillFrame, 49 + rect[0], y + rect[1], 0);
        // Restores the caller's clip so later drawing is not cut to the bar.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void openMenuPage(int selection) {
        resetScreen(0);
        setScreen(10, selection);
        switch (menuPage) {
            case 0:
                {
                    drawScreen(bufferGraphics, 11, true, -1);
                    scrollOffset = 0;
                    scrollIndex = 0;
                    fixedList = false;
                    // The list length comes from element 4 only when its first field is 7;
                    // otherwise the list is empty.
                    itemCount = screenElements[11][4][0] == 7 ? (int) screenElements[11][4][3] : 0;
                    break;
                }
            case 1:
                drawScreen(bufferGraphics, 17, true, -1);
                drawElementText(bufferGraphics, 17, 2, 0, 5);
                // In 14-bit fixed point the credits start at y 201 (3293184 >> 14). The lower
                // limit is the negative of the measured text height, so the whole text can pass.
                scrollY = 3293184;
                scrollMinY = -measureText(fonts, null, 4, 2, 0, 220, 68608, 0) << 14;
                break;
            case 2:
                drawScreen(bufferGraphics, 13, true, -1);
                scrollOffset = 0;
                scrollIndex = 0;
                fixedList = true;
                itemCount = 1;
                break;
            default:
                break;
        }
        refreshScreen();
    }

    private static boolean scrollCredits(boolean withKeys) {
        boolean finished = false;
        int speed = 491;
        // Keys in mask 0x4004 speed the scroll up; keys in 0x102 run it backwards.
        if (withKeys && (keysHeld & 0x4004) != 0) {
            speed = 1638;
        } else if (withKeys && (keysHeld & 0x102) != 0) {
            speed = -1638;
        }
        // Speeds are pixels per frameDelta unit in 14-bit fixed point (491 ≈ 0.03, 1638 ≈ 0.1),
        // and the text moves up as scrollY falls. Passing the end restarts at y 268 (4390912 >>
        // 14) and reports a finished pass. Scrolling backwards above 268 wraps to the end.
        if ((scrollY = (int) (scrollY - speed * frameDelta)) < scrollMinY) {
            scrollY = 4390912;
            finished = true;
        } else if (scrollY > 4390912 && speed < 0) {
            scrollY = scrollMinY;
        }
        needsRedraw = true;
        return finished;
    }

    private static void drawCredits(Graphics graphics) {
        fonts[0].setPalette(0);
        setTextParam(0, savedValues[0]);
        setTextParam(1, savedValues[1]);
        setTextParam(2, savedValues[2]);
        int width = getElementWidth(17, 5);
        int height = getElementHeight(17, 5);
        int x = getElementX(17, 5);
        int y = getElementY(17, 5);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        drawText(graphics, fonts, null, 4, 2, 0, 10, scrollY >> 14, 220, scrollMinY >> 14, 0, 17);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int topWidth = getElementWidth(17, 6);
        int topHeight = getElementHeight(17, 6);
        // The fades are drawn after the clipped text so they cover its top and bottom edges. The
        // two calls swap their colour arguments, so they fade in opposite directions.
        fillFade(graphics, getElementX(17, 6), getElementY(17, 6), topWidth, topHeight, -16777216, 16777216);
        int bottomWidth = getElementWidth(17, 7);
        int bottomHeight = getElementHeight(17, 7);
        fillFade(graphics, getElementX(17, 7), getElementY(17, 7), bottomWidth, bottomHeight, 16777216, -16777216);
    }

    private static void countLevelObjects(GameObject[] levelItems, GameObject[] levelObjects) {
        // -1 marks a type not present in the level. Item types (params[3]) must be below 15.
        for (int index = 0; index < 15; index++) {
            collectedCounts[index] = -1;
            collectedIndex[index] = -1;
        }
        for (int index = 0; index < 11; index++) {
            // Stat 2 is kept because showResults divides by it for the collection percentage.
            if (index != 2) {
                stats[index] = 0;
            }
        }
        for (int index = 0; index < levelItems.length; index++) {
            // Only the first item of each type is recorded, and its index supplies the results
            // icon. stats[1] counts the distinct types. Type 9 is never listed.
            if (levelItems[index].kind == 5 && levelItems[index].params[3] != 9) {
                int type = levelItems[index].params[3];
                if (collectedCounts[type] < 0) {
                    collectedCounts[type] = 0;
                    collectedIndex[type] = (short) index;
                    stats[1]++;
                }
            }
        }
        for (int index = 0; index < levelObjects.length; index++) {
            // These are totals for kind 69 objects; the results show them beside stats 6 and 8.
            if (levelObjects[index].kind == 69) {
                if (levelObjects[index].params[0] == 0) {
                    stats[7]++;
                } else if (levelObjects[index].params[0] == 1) {
                    stats[9]++;
                }
            }
        }
    }

    private static int getStat(int index) {
        if (stats[index] == -1) {
            return -1;
        }
        int value;
        // Stats are bytes read unsigned, with -1 meaning unset. Readable values run from 0 to 250,
        // and 251 to 254 read as 250.
        if ((value = stats[index] & 0xff) > 250) {
            return 250;
        }
        return value;
    }

    static void incrementStat(int index) {
        int value;
        // Unset stats stay unset, and counts stop at 250.
        if ((value = getStat(index)) >= 0 && value < 250) {
            stats[index]++;
        }
    }

    private static void setStat(int index, int value) {
        if (value >= 0 && value <= 250) {
            stats[index] = (byte) value;
        }
    }

    private static int nextCollectedType(int start) {
        int found = -1;
        // Returns the first present type at or after start, or -1 when none is left.
        for (; start < collectedCounts.length && found < 0; start++) {
            if (collectedCounts[start] != -1) {
                found = start;
            }
        }
        return found;
    }

    private static int getCollectedCount(int type) {
        return collectedCounts[type] & 0xff;
    }

    static void addCollected(GameObject item) {
        int type;
        int count;
        // A type absent at level start holds -1, which reads back as 255. This check therefore
        // never counts items of a type that countLevelObjects did not find.
        if ((count = getCollectedCount(type = item.params[3])) >= 0 && count < 255) {
            collectedCounts[type]++;
        }
    }

    static void showResults() {
        loadScreen(15);
        boolean hasBonus = getStat(10) > 0;
        setElementVisible(15, 8, hasBonus);
        if (!hasBonus) {
            int height = getElementHeight(15, 8);
            // Without the bonus row, the elements below move up by its height to close the gap;
            // element 33 moves by half.
            setElementY(15, 10, (short) (getElementY(15, 10) - height));
            setElementY(15, 33, (short) (getElementY(15, 33) - (height >> 1)));
        }
        drawScreen(bufferGraphics, 15, true, -1);
        drawElementText(bufferGraphics, 15, 11, 0, 91);
        drawResultsHeader();
        drawElementText(bufferGraphics, 15, 12, 0, 87);
        int searchFrom = 0;
        int iconY = getElementY(15, 15) + (getElementHeight(15, 15) >> 1);
        int total = 0;
        for (int row = 0; row < stats[1]; row++) {
            int type;
            searchFrom = (type = nextCollectedType(searchFrom)) + 1;
            if (type >= 0) {
                int objectIndex = collectedIndex[type] & 0xffff;
                int variant = getItemVariant(type, 4);
                worldObjects[objectIndex].view.sprite.setVariant(variant);
                SpriteSheet sprite = worldObjects[objectIndex].view.sprite;
                int iconX = getElementX(15, row + 15) + (getElementWidth(15, row + 15) >> 1);
                sprite.drawAnimation(bufferGraphics, 29, 0, iconX, iconY, 0);
                int count;
                // The shown count is capped at 99, but the total below uses the full count.
                if ((count = getCollectedCount(type)) > 99) {
                    count = 99;
                }
                setTextParam(0, count);
                textColor = -1;
                drawElementText(bufferGraphics, 15, row + 20, 0, 88);
                total += getCollectedCount(type);
            }
        }
        int percent = 0;
        // While stat 2 is 0 the percentage stays 0, so there is no division by zero. 45 of 60
        // gives 75, and results are capped at 100.
        if (getStat(2) > 0 && (percent = total * 100 / getStat(2)) > 100) {
            percent = 100;
        }
        setStat(5, percent);
        setTextParam(0, percent);
        updateRating();
        // The best percentage per level is saved only when beaten. It fits a byte because it never
        // exceeds 100.
        if (percent > bestPercentages[levelIndex]) {
            bestPercentages[levelIndex] = (byte) percent;
            saveRecords();
        }
        drawElementText(bufferGraphics, 15, 25, 0, 90);
        setTextParam(0, getStat(3));
        setTextParam(1, getStat(4));
        drawElementText(bufferGraphics, 15, 26, 0, 89);
        setTextParam(0, getStat(6));
        setTextParam(1, getStat(7));
        drawElementText(bufferGraphics, 15, 27, 0, 59);
        setTextParam(0, getStat(8));
        setTextParam(1, getStat(9));
        drawElementText(bufferGraphics, 15, 28, 0, 59);
        if (hasBonus) {
            setElementVisible(15, 31, true);
            drawElementText(bufferGraphics, 15, 32, 0, 93);
        } else {
            setElementVisible(15, 31, false);
        }
        drawSoftKeys(bufferGraphics, 1, 4);
        setScreen(15, 0);
        switch (resultMode) {
            case 0:
                setNextScreen(nextScreen);
                break;
            case 1:
                // In challenge mode at 80 percent or more, the next screen is set only when all
                // three bits of mask 0x380 are set.
                if (challengeMode && getStat(5) >= 80 && (GameObject.stateBits & 0x380) != 896) {
                    break;
                }
                setNextScreen(nextScreen);
                break;
            case 2:
                setNextScreen(13);
                break;
            default:
                break;
        }
        changeState(7, 1);
    }

    private static void drawResults(Graphics graphics, boolean finished) {
        drawBackground(graphics);
        drawOverlay(graphics);
        if (!finished) {
            drawBackground(graphics);
            drawOverlay(graphics);
        }
        drawScreen(graphics, 15, false, -1);
        setTextParam(0, getStat(0));
        drawElementText(graphics, 15, 14, 0, 92);
        // Element 33 blinks: two frames shown, two hidden.
        if (!finished && frameCounter % 4 < 2) {
            drawElementText(graphics, 15, 33, 1, 3);
        }
    }

    static void setResultMode(int mode) {
        resultMode = mode;
    }

    static void flashHealth() {
        healthFlashDir = 1;
    }

    static void flashEnergy() {
        energyFlashDir = 1;
    }

    private static void drawHud(Graphics graphics, int mode, int y, boolean showBars) {
        setElementX(6, 4, (short) 0);
        setElementX(6, 5, (short) 0);
        setElementY(6, 4, (short) y);
        setElementY(6, 5, (short) y);
        if (showBars) {
            int hudY = getElementY(6, 4);
            int hpFrame = hpBarFrame;
            int delta = (int) frameDelta << 14;
            byte[] hpRect;
            // The bar width scales the frame width by the integer parts of current over maximum
            // health (params 13 and 17). The maximum must be nonzero.
            int hpWidth = ((hpRect = sprites[3].getFrameRect(hpFrame + 66, 0))[2] & 0xff) * (player.params[13] >> 14) / (player.params[17] >> 14);
            int barY = hpRect[1] + getElementY(6, 4);
            // Any health above zero keeps at least 2 pixels visible.
            if (player.params[13] > 0 && hpWidth < 2) {
                hpWidth = 2;
            }
            byte barX = hpRect[0];
            if (healthFlashDir != 0) {
                // The flash rises by 0.2 per frameDelta unit and reaches 100 after 500 units. It
                // then falls back and stops at 0, which clears the direction.
                if ((healthFlash += delta * 200 / 1000 * healthFlashDir) > 1638400) {
                    healthFlash = 1638400;
                    healthFlashDir = -1;
                } else if (healthFlash < 0) {
                    healthFlash = 0;
                    healthFlashDir = 0;
                }
                // healthFlash runs from 0 to 100 (1638400) in 14-bit fixed point. level maps it to
                // 0..255 in the red channel, so 50 << 14 gives 127 and colour 0x7F0000.
                int level = 255 * healthFlash / 100 >> 14;
                flashColor = (level & 0xff) << 16;
                int maxHealth;
                int missing = (maxHealth = player.params[17] >> 14) - (player.params[13] >> 14);
                fillFadeBar(graphics, flashColor, flashColor, maxHealth, missing, barX, barY, hpRect[2] & 0xff, hpRect[3] & 0xff, 0, 0, 17);
            } else {
                graphics.setColor(0);
                graphics.fillRect(barX + hpWidth, barY, (hpRect[2] & 0xff) - hpWidth, hpRect[3] & 0xff);
            }
            if (hpWidth > 0) {
                fillBar(graphics, barX, barY, hpWidth, hpRect[3] & 0xff, 3509249, 15264774);
            }
            if (animations[20].isFinished()) {
                sprites[3].drawFrame(graphics, hpFrame + 66, 0, hudY, 0);
            } else {
                animations[20].setPosition(0, hudY);
                animations[20].draw(graphics);
                byte[] frameRect = sprites[3].getFrameRect(hpFrame + 66, 0);
                animations[19].setPosition(0 + frameRect[0], hudY + frameRect[1]);
                animations[19].draw(graphics);
            }
            // The energy bar is shown only while GameObject.phase is 0 to 4.
            if ((0x1f & 1 << GameObject.phase) != 0) {
                int mpY = getElementY(6, 4);
                int mpFrame = mpBarFrame;
                byte[] mpRect;
                int mpWidth = ((mpRect = sprites[3].getFrameRect(mpFrame + 73, 0))[2] & 0xff) * (player.params[15] >> 14) / (player.params[18] >> 14);
                byte mpX = mpRect[0];
                int mpBarY = mpRect[1] + getElementY(6, 4);
                graphics.setColor(0);
                graphics.fillRect(mpX + mpWidth, mpBarY, (mpRect[2] & 0xff) - mpWidth, mpRect[3] & 0xff);
                if (mpWidth > 0) {
                    fillBar(graphics, mpX, mpBarY, mpWidth, mpRect[3] & 0xff, 150200, 457156);
                }
                int chargeWidth;
                // The charge (params 14) is drawn over the energy bar against the same maximum,
                // params 18.
                if ((chargeWidth = (mpRect[2] & 0xff) * (player.params[14] >> 14) / (player.params[18] >> 14)) > 0) {
                    fillBar(graphics, mpX, mpBarY, chargeWidth, mpRect[3] & 0xff, 16380162, 16777215);
                    if (barMarker == 1) {
                        animations[19].setPosition(mpX + chargeWidth, mpBarY);
                        animations[19].draw(graphics);
                    }
                }
                if (animations[21].isFinished()) {
                    sprites[3].drawFrame(graphics, mpFrame + 73, 0, mpY, 0);
                } else {
                    animations[21].setPosition(0, mpY);
                    animations[21].draw(graphics);
                    byte[] frameRect = sprites[3].getFrameRect(mpFrame + 73, 0);
                    animations[19].setPosition(0 + frameRect[0], mpY + frameRect[1]);
                    animations[19].draw(graphics);
                }
            }
        }
        if (gameState == 7) {
            if (comboCount > 0) {
                boolean comboExpired = getTimerElapsed(comboTimer) > 1500;
                boolean flashDone = true;
                int scale = 100;
                if (comboFlashTimer > -1) {
                    flashDone = isTimerExpired(comboFlashTimer, 1000);
                    int elapsed = getTimerElapsed(comboFlashTimer);
                    if (flashDone) {
                        releaseTimer(comboFlashTimer);
                        comboFlashTimer = -1;
                    } else if (elapsed > 0) {
                        // The scale shrinks from 200 to 100 over the 1000-long flash. 1638400 /
                        // (16384000 / elapsed) is about elapsed / 10, so elapsed 500 gives 1638400
                        // / 32768 = 50 and a scale of 150. Elapsed 0 takes the branch below, which
                        // avoids dividing by zero.
                        scale = 100 + (100 - 1638400 / (16384000 / elapsed));
                    } else {
                        scale += 100;
                    }
                }
                // States 1 and 3 last 500 on comboFadeTimer, then become 2 and 0.
                if (comboFadeState == 1 || comboFadeState == 3) {
                    if (getTimerElapsed(comboFadeTimer) >= 500) {
                        if (comboFadeState == 1) {
                            comboFadeState = 2;
                        } else if (comboFadeState == 3) {
                            comboFadeState = 0;
                        }
                        releaseTimer(comboFadeTimer);
                        comboFadeTimer = -1;
                    }
                }
                // An expired combo in state 0 or 1 is dropped at once. In state 2 or 3 it first
                // runs the fade-out in state 3 and cancels any bonus message. It is dropped on a
                // later frame, once the fade has reached 0.
                if (comboExpired && comboFadeState != 3 && comboFadeState != 2) {
                    comboCount = 0;
                } else {
                    if (comboExpired) {
                        comboFadeState = 3;
                        if (bonusState != 0) {
                            bonusState = 0;
                            releaseTimer(bonusTimer);
                            bonusTimer = -1;
                        }
                        if (comboFadeTimer < 0) {
                            comboFadeTimer = allocateTimer();
                        }
                    }
                    if (!flashDone) {
                        beginScaling(1);
                        setScale(0, 0, scale);
                    }
                    // The animation is advanced only for this draw; restoring the frame keeps the
                    // stored frame unchanged between calls.
                    int savedFrame = animations[16].frame;
                    animations[16].update();
                    animations[16].draw(graphics);
                    animations[16].frame = savedFrame;
                    textSpacing = 2;
                    // Font 1's palette is restored afterwards so other text drawn with it keeps
                    // its colours.
                    int palette = fonts[1].getPalette();
                    fonts[1].setPalette(1);
                    byte[] labelRect = sprites[7].getFrameRect(0, 0);
                    setTextParam(0, comboCount);
                    if (!flashDone) {
                        applyScaling(1);
                    }
                    drawText(graphics, fonts, null, 6, 0, 1, labelRect[0] + 2 - 10, 268 + labelRect[1], labelRect[2], labelRect[3], 0, 40);
                    byte[] countRect = sprites[7].getFrameRect(0, 1);
                    fonts[1].setPalette(1);
                    drawText(graphics, fonts, null, 6, 2, 1, countRect[0] + 2, 268 + countRect[1], countRect[2], countRect[3], 0, 36);
                    fonts[1].setPalette(palette);
                }
            }
            if (bonusState > 0) {
                // Bonus state 1 lasts 500, state 2 a further 1500, and after that the timer is
                // released.
                if (getTimerElapsed(bonusTimer) > bonusDuration) {
                    restartTimer(bonusTimer);
                    if (bonusState == 1) {
                        bonusState = 2;
                        bonusDuration = 1500;
                    } else if (bonusState == 2) {
                        bonusState = 0;
                        releaseTimer(bonusTimer);
                        bonusTimer = -1;
                    } else if (bonusState == 2) {
                        bonusState = 3;
                        bonusDuration = 500;
                    }
                }
                byte[] bonusRect = sprites[7].getFrameRect(0, 2);
                textSpacing = 2;
                int palette = fonts[1].getPalette();
                fonts[1].setPalette(1);
                drawText(graphics, fonts, null, 6, bonusLevel, 1, bonusRect[0], 268 + bonusRect[1], bonusRect[2] & 0xff, bonusRect[3] & 0xff, 0, 36);
                fonts[1].setPalette(palette);
            }
        }
        drawElementOffset(graphics, 6, 4, -getElementX(6, 4), 0, false);
        byte[] gaugeRect = sprites[3].getFrameRect(33, 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int percent;
        // This is the integer percent of params 16 over params 19, scaled to the gauge frame
        // height. 10 of 40 on a 48-pixel frame gives 25 percent and 12 pixels.
        int gaugeHeight = (percent = ((player.params[16] >> 14) * 100 << 14) / (player.params[19] >> 14) >> 14) * (gaugeRect[3] & 0xff) / 100;
        // This is the top edge, so the clipped fill rises from the frame's bottom.
        int gaugeTop = gaugeRect[1] + (gaugeRect[3] & 0xff) - gaugeHeight;
        // the gauge fills from the bottom up
        graphics.setClip(gaugeRect[0] + getElementX(6, 4), gaugeTop + getElementY(6, 4), gaugeRect[2] & 0xff, gaugeHeight);
        drawElementOffset(graphics, 6, 5, 0, 0, false);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int step = (int) frameDelta << 14;
        if (energyFlashDir != 0) {
            if ((energyFlash += step * 200 / 1000 * energyFlashDir) > 1638400) {
                energyFlash = 1638400;
                energyFlashDir = -1;
            } else if (energyFlash < 0) {
                energyFlash = 0;
                energyFlashDir = 0;
            }
        }
        byte[] textRect = sprites[3].getFrameRect(33, 1);
        int palette = fonts[0].getPalette();
        fonts[0].setPalette(0);
        setTextParam(0, player.params[20]);
        if (textRect[0] + getElementX(6, 4) > 30) {
            drawText(graphics, fonts, null, 6, 1, 0, textRect[0] + getElementX(6, 4), textRect[1] + getElementY(6, 4), textRect[2], textRect[3], 0, 3);
        }
        fonts[0].setPalette(palette);
    }

    static void addCombo() {
        if (comboCount <= 0 || comboFadeState == 3) {
            comboFadeState = 1;
        }
        // A first hit, or a hit during fade-out, restarts the 500-long fade-in.
        if (comboFadeState == 1 && comboCount <= 0 || comboFadeState == 3) {
            if (comboFadeTimer < 0) {
                comboFadeTimer = allocateTimer();
            } else {
                restartTimer(comboFadeTimer);
            }
        }
        comboCount++;
        // Stat 0 keeps the best combo. setStat ignores values above 250, so longer combos leave it
        // at 250.
        int best = getStat(0);
        if (comboCount > best) {
            setStat(0, comboCount);
        }
        if (comboFlashTimer < 0) {
            comboFlashTimer = allocateTimer();
        }
        // comboTimer must already hold a timer. Restarting it on every hit keeps the combo alive
        // until 1500 passes without a hit.
        restartTimer(comboTimer);
        // every sixth hit in a row shows a bonus message
        if (comboCount % 6 == 5) {
            if (bonusTimer < 0) {
                bonusTimer = allocateTimer();
            } else {
                restartTimer(bonusTimer);
            }
            bonusDuration = 500;
            bonusState = 1;
            // The bonus level grows by one every five hits and is capped at 14. Combos of 5, 11
            // and 53 give levels 5, 6 and 14.
            if ((bonusLevel = 4 + comboCount / 5) > 14) {
                bonusLevel = 14;
            }
        }
    }
}
