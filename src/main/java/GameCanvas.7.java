import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static long lastTime;

    static int frameCounter2;

    private static Random random;

    private static boolean paused;

    private static boolean paused2;

    private static boolean cursorVisible;

    static int gameState;

    private static boolean dirty2;

    private static int frameCounter;

    private static boolean clipEnabled;

    static Sprite[] hudSprites;

    static Sprite2[] panels;

    private static short[] attrTable;

    private static int reserved;

    private static String[] labels2;

    private static Sprite[] activeWidgets;

    private static boolean animating2;

    static boolean animating;

    private static Sprite2[][] animTiles;

    private static int baseY;

    static int contextCount;

    private static int hudX, hudState, pulseStep;

    private static int[][] colorTable3;

    static Actor[] auras;

    private static Actor[] bonusCards;

    static short[][] tileFlags;

    private static Actor[] barriers;

    private static short[] animStarts;

    static int eventCount;

    static int bonusCount;

    static Actor[] bonusQueue;

    private static byte[] actionCounts;

    static int scriptPos;

    static Actor focusActor;

    static short[][] collisionMap;

    static int cameraX4;

    static int cameraY2;

    private static Actor cachedActor;

    private static Actor spareActor;

    private static void drawIndicator(Graphics widget, int offsetType, int panelId, int colorFlag, int y) {
		// A type of -1 draws nothing, and so does any type without a frame below.
		if (offsetType == -1)
			return;

		Sprite2 src = panels[11];
		int[] rects = getSpriteFrameRectFlag(src, panelId, true);

		int x2 = colorFlag + rects[0];
		int y2 = y + rects[1];

		int frameIdx = -1;
		switch (offsetType) {
		case 1:
			frameIdx = 80;
			break;
		case 0:
			frameIdx = 81;
			break;
		case 5:
			frameIdx = 82;
			break;
		case 2:
			frameIdx = 88;
			break;
		case 3:
			frameIdx = 83;
			break;
		}
		if (frameIdx > -1)
			panels[11].frameSet.drawFrame(widget, frameIdx, x2, y2, 0);
	}

    static void setCursorFrame() {
		if (Actor.selectedIndex == -1) {
			panels[11].setAnimation(64, 0);
		} else {
			panels[11].setAnimation(63, 0);
		}
	}

    static void resetCursorPosition() {
    	// Pixel positions are shifted into the same 14-bit fixed-point form that other code reads
    	// back with >> 14.
    	panels[11].x = getElementX(6, 7) << 14;
    	panels[11].y = getElementY(6, 7) << 14;
		setCursorFrame();
		rewindSprite(panels[11]);
	}

    /**
     * Unlisted ids also map to 1, the same value combineLayers treats as "no override".
     */
    private static int tileFlag(int id) {
    	switch (id) {
    	case 0:
    		return 1;
    	case 4:
    		return 4;
    	case 6:
    		return 32;
    	case 7:
    		return 8192;
    	case 10:
    		return 64;
    	case 8:
    		return 128;
    	case 12:
    		return 2;
    	case 14:
    		return 2 << 8;
    	}
    	return 1;
    }

    static short[][] remapTiles(short[][] tileMapData, byte[] zoneMapData) {
		short[][] tileFlags2 = new short[tileMapData.length][tileMapData[0].length];
		for (int x = 0; x < tileMapData.length; x++) {
			for (int y = 0; y < tileMapData[x].length; y++) {
				short tileIndex;
				// A negative tile index means an empty cell and gets the default flag 1.
				if ((tileIndex = tileMapData[x][y]) < 0) {
					tileFlags2[x][y] = 1;
				} else {
					int tileData = tileFlag(zoneMapData[tileMapData[x][y] & 0xFFFF]);
					tileFlags2[x][y] = (short) tileData;
				}
			}
		}
		return tileFlags2;
	}

    private static short[][] combineLayers(short[][][] tileMapData, byte[] tileZoneInfo, byte[] mapInfo) {
		short[][] combined = new short[tileMapData[0].length][tileMapData[0][0].length];
		for (int x = 0; x < tileMapData[0].length; x++) {
			for (int y = 0; y < tileMapData[0][x].length; y++) {
				short tileIndex1 = tileMapData[0][x][y];
				short tileIndex2 = tileMapData[1][x][y];
				int tileFlag1;
				if (tileIndex1 < 0) {
					tileFlag1 = 1;
				} else {
					tileFlag1 = tileFlag(tileZoneInfo[tileIndex1]);
				}
				int tileFlag2;
				if (tileIndex2 < 0) {
					tileFlag2 = 1;
				} else {
					tileFlag2 = tileFlag(mapInfo[tileIndex2]);
				}
				// the second layer wins unless it only carries the default flag
				if (tileFlag2 == 1) {
					combined[x][y] = (short) tileFlag1;
				} else {
					combined[x][y] = (short) tileFlag2;
				}
			}
		}
		return combined;
	}

    static void refreshView() {
    	touchSlot(contextCount);
    	// The pulse and HUD position are reset only while hudState is -1.
    	if (hudState == -1) {
    		pulseStep = 128;
    		hudX = baseY;
    	}
    }

    static void setActiveSprite(Actor actor) {
    	// Only type 50 actors carry their own collision map. Any other actor, or null, falls back
    	// to the main tileFlags map.
    	if (actor != null && actor.type == 50) {
    		collisionMap = Actor.getCollisionMap(actor);
    		focusActor = actor;
    	} else {
    		collisionMap = tileFlags;
    		focusActor = null;
    	}
    }

    private static void applyZoneFlags() {
		Actor zone;
        int zoneCount = barriers.length;
		for (int i = 0; i < zoneCount; i++) {
			zone = barriers[i];
			// Z levels are clamped to -1..0 and ORed into bits 14-15. For -1, (-1 & 0xF) << 14 is
			// 0x3C000, and narrowing to short keeps only bits 14 and 15, which getCollisionZ reads
			// back as -1. A level of 0 adds nothing, and ORing never clears Z bits that were
			// already set.
			int releaseState = zone.sprite.x >> 14;
			int zoneY = zone.sprite.y >> 14;
			int tileX1 = toMapX(releaseState);
			int tileX2 = toMapX(releaseState + zone.params[0]);
			int tileY1 = toMapY(zoneY);
			int tileY2 = toMapY(zoneY + zone.params[1]);
			int zoneLevel = zone.params[2];
			if (zoneLevel > 0)
				zoneLevel = 0;
			else if (zoneLevel < -1) {
				zoneLevel = -1;
			}
			for (int x = tileX1; x <= tileX2; x++) {
				for (int y = tileY1; y <= tileY2; y++) {
					collisionMap[x][y] |= (zoneLevel & 0xF) << 14;
				}
			}
		}
	}

    private static int getCollisionZ(int mapX, int mapY) {
		int tileX = toMapX(mapX);
		int tileY = toMapY(mapY);
		int cell = 0;
		if (tileX < collisionMap.length && tileX >= 0 && tileY < collisionMap[tileX].length && tileY >= 0) {
			cell = collisionMap[tileX][tileY];
			// Reads the signed Z from bits 14-15. The short is sign-extended before the shift, so
			// 01 gives 1, 10 gives -2 and 11 gives -1. A cell outside the active map gives 0.
			return
					((cell & (1 << 15)) != 0 ? -(1 << 4) : 0)
						| (cell >> 14);
		} else {
			String s = "COL_GetZFromCollisionMap out of range: (";
			s += mapX;
			s += ",";
			s += mapY;
			s += ")";
			new StringBuffer().append(s).toString();
		}
		return cell;
	}

    static int getZDelta(int x, int y, int direction, int width, int offsetX, int height, int offsetY) {
        int mapX = x;
        int mapY = y;
        switch(direction) {
            // Each direction moves the probe to the leading edge of the box and looks one 16-pixel
            // tile beyond it. The result is the target Z minus the current Z.
            case 0x0408:
                x -= offsetX;
                mapX = x - (1 << 4);
                break;
            case 0x0102:
                y -= offsetY;
                mapY = y - (1 << 4);
                break;
            case 0x1010:
                x += width - offsetX - 1;
                mapX = x + (1 << 4);
                break;
            case 0x4004:
            	y += height - offsetY - 1;
                mapY = y + (1 << 4);
        }
        int currentZ = getCollisionZ(x, y); // Z from current position
        int targetZ = getCollisionZ(mapX, mapY); // Z from mapX, mapY
        return targetZ - currentZ;
    }

    private static void releaseBonusCards() {
        for (int i = 0; i < bonusCards.length; i++) {
            int cardType = bonusCards[i].type;
            int cardX = bonusCards[i].sprite.x >> 14;
            int cardY = bonusCards[i].sprite.y >> 14;
            int tileX1 = toMapX(cardX);
            int tileX2 = toMapX(cardX + bonusCards[i].params[0]);
            int tileY1 = toMapY(cardY);
            int tileY2 = toMapY(cardY + bonusCards[i].params[1]);
            for (int x = tileX1; x <= tileX2; x++) {
                for (int y = tileY1; y <= tileY2; y++) {
                    switch (cardType) {
                    case 67:
                        collisionMap[x][y] |= 256;
                    }
                }
            }
        }
        // The cards are disposed and the array dropped after stamping, so this can only run once
        // per load.
        for (int i = 0; i < bonusCards.length; i++) {
            bonusCards[i].dispose(true);
            bonusCards[i] = null;
        }
        bonusCards = null;
    }

    static boolean isBlocked(int x, int y, int direction, int width, int offsetX, int height, int offsetY) {
        int mapX = x;
        int mapY = y;
        switch(direction) {
            case 0x0408:
                mapX = x - offsetX;
                break;
            case 0x0102:
                mapY = y - offsetY;
                break;
            case 0x1010:
                mapX = x + width - offsetX - 1;
                break;
            case 0x4004:
                mapY = y + height - offsetY - 1;
                break;
        }
        int tileX = toMapX(mapX);
        int tileY = toMapY(mapY);
        if (tileX < 0 || tileX >= collisionMap.length || tileY < 0 || tileY >= collisionMap[0].length) {
        	return false;
        }
        // Bit 8 is the bit releaseBonusCards stamps for type 67 cards. Points outside the map are
        // never blocked.
        return (collisionMap[tileX][tileY] & (1 << 8)) != 0;
    }

    private static void updateSpriteAt(int posX1, int posX2, boolean render) {
        int cameraX = cameraX4 >> 14;
        int cameraY = cameraY2 >> 14;
        boolean moving = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, posX1, posX2);
        setActiveSprite(null);
        // Switches to an actor's collision map only when the main-map tile carries none of bits 9,
        // 7, 3 and 1. Inside the 240x268 camera rectangle every actor is searched; outside it only
        // auras are. This leaves focusActor and collisionMap changed, so callers save and restore
        // focusActor.
        if (!testFlag(toMapX(posX1), toMapY(posX2), (1 << 9) + (1 << 7) + (1 << 3) + (1 << 1))) {
            Actor container = null;
            container = moving?Actor.findAt(posX1, posX2, false):Actor.findAmong(posX1, posX2, auras, 0,
                auras.length, false, false);
            setActiveSprite(container);
        }
    }

    static boolean hasFlagAt(int posX1, int posY1, int flag) {
        // The active map is restored so the caller's focusActor is unchanged.
        Actor savedActor = focusActor;
        updateSpriteAt(posX1, posY1, false);
        boolean ret = testFlag(toMapX(posX1), toMapY(posY1), flag);
        setActiveSprite(savedActor);
        return ret;
    }

    static boolean raycastFlag(int posX1, int posY1, int posX2, int posY2, int flag) {
        int posXDiff = posX2 - posX1;
        int posYDiff = posY2 - posY1;
        int posXAbs = absValue(posXDiff);
        int posYAbs = absValue(posYDiff);
        boolean hit = false;
        // Points closer than 8 units on both axes report no hit without sampling.
        if (posXAbs < (1 << 3) && posYAbs < (1 << 3)) {
        	return false;
        }
        // Samples every 8 units along the longer axis, and the endpoints are swapped so stepping
        // is always positive. For (0,0) to (32,8) the intercept is 0 and the samples are (0,0),
        // (8,2), (16,4), (24,6) and (32,8). Integer division truncates every interpolated
        // coordinate.
        if ((posXAbs >= posYAbs || posYAbs == 0) && posXAbs != 0) {
            // mostly horizontal: step along x
            if (posXDiff < 0) {
                int swap = posX1;
                posX1 = posX2;
                posX2 = swap;
                posXDiff = -posXDiff;
                swap = posY1;
                posY1 = posY2;
                posY2 = swap;
                posYDiff = -posYDiff;
            }
            int intercept = posY1 - posYDiff * posX1 / posXDiff;
            int rayX = posX1;
            while (rayX <= posX2 && !hit) {
                int rayY = posYDiff * rayX / posXDiff + intercept;
                hit = hasFlagAt(rayX, rayY, flag);
                rayX += 1 << 3;
            }
        } else {
            // mostly vertical: step along y
            int intercept = 0;
            if (posYDiff < 0) {
                int swap = posX1;
                posX1 = posX2;
                posX2 = swap;
                posXDiff = -posXDiff;
                swap = posY1;
                posY1 = posY2;
                posY2 = swap;
                posYDiff = -posYDiff;
            }
            // With no x difference rayX stays at the start x, which avoids dividing by zero.
            if (posXDiff != 0) {
                intercept = posY1 - posYDiff * posX1 / posXDiff;
            }
            int rayX = posX1;
            int rayY = posY1;
            while (rayY <= posY2 && !hit) {
                if (posXDiff != 0) {
                    rayX = (rayY - intercept) * posXDiff / posYDiff;
                }
                hit = hasFlagAt(rayX, rayY, flag);
                rayY += 1 << 3;
            }
        }
        return hit;
    }

    private static boolean testFlag(int tileX, int tileY, int flag) {
        if ((tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length ||
            tileY < 0)) {
        	// A cell outside the map counts as flagged on the main tile map, so the map edge acts
        	// like a wall. Inside an actor's own map it counts as not flagged.
        	return focusActor==null?true:false;
        }
        return (collisionMap[tileX][tileY] & flag) != 0;
    }

    static boolean testFlagAt(int posX, int posY, int flagMask) {
        boolean flag = false;
        Actor savedActor = focusActor;
        updateSpriteAt(posX, posY, false);
        int tileX = toMapX(posX);
        int tileY = toMapY(posY);
        int checkFlag = flagMask;
        // Unlike testFlag, a cell outside the map always reports false here.
        if (tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length || tileY < 0) {
        	flag = false;
        }
        else {
        	flag = (collisionMap[tileX][tileY] & checkFlag) != 0;
        }
        setActiveSprite(savedActor);
        return flag;
    }

    static int getTileAt(int posX1, int posY1) {
        Actor savedActor = focusActor;
        updateSpriteAt(posX1, posY1, false);
        int tileX = toMapX(posX1);
        int tileY = toMapY(posY1);
        short ret = 0;
        if (tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length || tileY < 0) {
        	// Out-of-map cells read as 2 on the main map and 0 on an actor's map.
        	ret = focusActor==null?(short)2:(short)0;
        }
        else {
        	ret = collisionMap[tileX][tileY];
        }
        setActiveSprite(savedActor);
        return ret;
    }

    static boolean isSolidAt(int posX, int posY) {
        // Bits 13 and 5 are what tileFlag yields for ids 7 and 6.
        return hasFlagAt(posX, posY, (1 << 13) + (1 << 5));
    }

    static int getOffsetX(int offsetX, int px) {
        Actor savedActor = focusActor;
        updateSpriteAt(offsetX, px, false);
        offsetX = toScreenX(toMapX(offsetX));
        setActiveSprite(savedActor);
        return offsetX;
    }

    static int getOffsetY(int offsetY, int py) {
        Actor savedActor = focusActor;
        updateSpriteAt(offsetY, py, false);
        offsetY = toScreenY(toMapY(py));
        setActiveSprite(savedActor);
        return offsetY;
    }

    static int findExtremeOffset(int offsetX, int offsetY, boolean suspendPort, boolean min, boolean isPlayer) {
        int cameraX = cameraX4 >> 14;
        int cameraY = cameraY2 >> 14;
        boolean moving = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, offsetX, offsetY);
        Actor[] candidates = null;
        int candidateCount = 0;

        if (moving) {
            // Inside the camera rectangle only the first bonusCount queue entries are candidates.
            candidates = bonusQueue;
            candidateCount = bonusCount;
        }
        else {
            candidates = auras;
            candidateCount = auras.length;
        }
        Actor savedActor = focusActor;
        int min2 = -1;

        for (int i = 0; i < candidateCount; i++) {
            Actor bestOffset = Actor.findAmong(offsetX, offsetY, candidates, i, candidateCount,
                isPlayer, false);
            if (bestOffset != null) {
                setActiveSprite(bestOffset);
                int offset = -1;
                if (suspendPort) {
                    offset = toScreenX(toMapX(offsetX));
                } else {
                    offset = toScreenY(toMapY(offsetY));
                }
                // A negative min2 means no match yet, so offsets are expected to be non-negative.
                // suspendPort selects the x axis, and min keeps the smallest value instead of the
                // largest.
                if (min2 < 0 || min && offset < min2 || !min && offset > min2) {
                    min2 = offset;
                }
                // skip ahead to the matched actor; the loop increment moves past it
                while (i < candidateCount && bestOffset != candidates[i]) {
                    i++;
                }
            } else {
                // A null from findAmong means no further candidate contains the point, so the scan
                // stops.
                i = candidateCount;
            }
        }

        // When no candidate actor contains the point, the value comes from the main tile map.
        if (min2 < 0) {
            setActiveSprite(null);
            if (suspendPort) {
                min2 = toScreenX(toMapX(offsetX));
            } else {
                min2 = toScreenY(toMapY(offsetY));
            }
        }
        setActiveSprite(savedActor);
        return min2;
    }

    static int findExtremeX(int offsetX, int offsetY, boolean air) {
        int cameraX = cameraX4 >> 14;
        int cameraY = cameraY2 >> 14;
        boolean moving = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, offsetX, offsetY);
        Actor[] candidates = null;
        int candidateCount = 0;
        if (moving) {
            candidates = bonusQueue;
            candidateCount = bonusCount;
        }
        else {
            candidates = auras;
            candidateCount = auras.length;
        }
        Actor savedActor = focusActor;
        int extreme = -1;
        for (int i = 0; i < candidateCount; i++) {
            Actor container = Actor.findAmong(offsetX, offsetY, candidates, i,
                candidateCount, true, false);
            if (container != null) {
                setActiveSprite(container);
                int screenX = toScreenX(toMapX(offsetX));
                // air keeps the smallest screen x, otherwise the largest is kept.
                if (extreme < 0 || air && screenX < extreme || !air && screenX > extreme) {
                    extreme = screenX;
                }
                while (i < candidateCount && container != candidates[i]) {
                    i++;
                }
            }
            else {
                i = candidateCount;
            }
        }
        if (extreme < 0) {
            setActiveSprite(null);
            extreme = toScreenX(toMapX(offsetX));
        }
        setActiveSprite(savedActor);
        return extreme;
    }

    private static void releaseSprites(Actor[] actors) {
        if (actors != null) {
            int i = 0;
            while (i < actors.length) {
                stampSpriteFlags(actors[i], true);
                i++;
            }
        }
    }

    static void clearFlags(short[][] map, int mode) {
        int rows = map.length;
        for (int i = 0; i < rows; i++) {
            int cols = map[i].length;
            for (int j = 0; j < cols; j++) {
                // Clears bits 10, 4 and 3 in every cell and leaves all other bits, including Z,
                // untouched.
                map[i][j] = (short)(short)
                		(map[i][j] & ~((1 << 10) + (1 << 4) + (1 << 3)));
            }
        }
    }

    static void applyTerrainEdit(Actor actor, int mode) {
        // Mode 1 clears bit 4 for any type 5 actor. Mode 0 sets it only when the actor is active.
        // Any other mode walks the area without changing anything.
        if (actor != null && actor.type == 5 && (mode == 1 || Actor.isActive(actor))) {
            int termID = actor.params[3];
            int top = actor.sprite.y >> 14;
            int orientation = actor.params[40];
            int width = 0;
            int height = 0;
            // For orientation 0 the area is centred vertically on the sprite and shifted by the
            // glyph offset. Otherwise its bottom edge sits at the sprite's y. In both cases it is
            // centred horizontally.
            if (orientation == 0) {
                width = (int)
                		(glyphWidth(termID, 31));
                height = (int)
                		(glyphWidth(termID, 32));
                top -= height >> 1;
                top += (int)
                		(glyphAt(termID, 30));
            } else {
                width = (int)
                		(glyphWidth(termID, 33));
                height = (int)
                		(glyphWidth(termID, 34));
                top -= height;
            }
            int left = (actor.sprite.x >> 14) - (width >> 1);
            int auraIndex = actor.params[44];
            int step = 1 << 4;
            int cellX = 0;
            int rowsLeft = 0;
            rowsLeft = height - 1;
            int cellY = top;
            // walk the area in tile-sized steps, ending exactly on the last pixel row/column
            while (rowsLeft > -step) {
                cellX = left;
                int colsLeft = width - 1;
                while (colsLeft > -step) {
                    int tileX = cellX / step;
                    int tileY = cellY / step;
                    if (tileX < tileFlags.length && tileX >= 0 && tileY < tileFlags[tileX].length &&
                        tileY >= 0) {
                        switch (mode) {
                        case 1:
                            tileFlags[tileX][tileY] = (short)
                            		(tileFlags[tileX][tileY] & ~(1 << 4));
                            break;
                        case 0:
                            tileFlags[tileX][tileY] = (short)
                            		(tileFlags[tileX][tileY] | 1 << 4);
                        }
                    }
                    // Mirrors the edit into the aura's own collision map for points that lie
                    // inside that aura. The previously active map is restored afterwards.
                    if (auraIndex >= 0) {
                        Actor aura = auras[auraIndex];
                        if (Actor.containsPoint(cellX, cellY, aura)) {
                            Actor savedActor = focusActor;
                            setActiveSprite(aura);
                            int mapX = toMapX(cellX);
                            int mapY = toMapY(cellY);
                            if (mapX < collisionMap.length &&
                                mapX >= 0 && mapY < collisionMap[mapX].length && mapY >= 0) {
                                switch (mode) {
                                case 1:
                                    collisionMap[mapX][mapY] = (short)
                                    		(collisionMap[mapX][mapY] & ~(1 << 4));
                                    break;
                                case 0:
                                    collisionMap[mapX][mapY] = (short)
                                    		(collisionMap[mapX][mapY] | 1 << 4);
                                }
                            }
                            setActiveSprite(savedActor);
                        }
                    }
                    if (colsLeft > 0 && colsLeft < step) {
                        cellX += colsLeft;
                        colsLeft = 0;
                    } else {
                        cellX += step;
                        colsLeft -= step;
                    }
                }
                if (rowsLeft > 0 && rowsLeft < step) {
                    cellY += rowsLeft;
                    rowsLeft = 0;
                } else {
                    cellY += step;
                    rowsLeft -= step;
                }
            }
        }
    }

    private static int getSpriteFlag(Actor actor) {
        // Bit 3 is the default for any type not listed. Type 15 picks bit 3, 6 or 7 from
        // params[17].
        int flag = 1 << 3;
        switch (actor.type) {
        case 15:
            flag = 1 << 3;
            if (actor.params[17] == 1) {
                flag = 1 << 6;
            } else if (actor.params[17] == 2) {
                flag = 1 << 7;
            }
            break;
        case 13:
            flag = 1 << 10;
            break;
        case 63:
            flag = 1 << 11;
            break;
        case 17:
            flag = 1 << 12;
        }
        return flag;
    }

    /**
     * Stamps are always written into the main tile map, never into an actor's own map. They cover
     * params[2] by params[3] tiles starting at the actor's tile, and cells outside the map are
     * skipped.
     */
    static void stampSpriteFlags(Actor actor, boolean snapToTile) {
        if (actor != null) {
            int flag = getSpriteFlag(actor);
            Actor savedActor = focusActor;
            setActiveSprite(null);
            int posX = actor.sprite.x >> 14;
            int posY = actor.sprite.y >> 14;
            int tileX = toMapX(posX);
            int tileY = toMapY(posY);
            // Type 16 stamps no flags but can still be snapped.
            if (actor.type != 16) {
                int i = 0;
                while (i < actor.params[2]) {
                    int j = 0;
                    while (j < actor.params[3]) {
                        if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < collisionMap.length && tileY + j < collisionMap[tileX + i].length) {
                            collisionMap[tileX + i][tileY + j] = (short)
                            		(collisionMap[tileX + i][tileY + j] | flag);
                        }
                        j++;
                    }
                    i++;
                }
            }
            // Snapping aligns the sprite to its tile's screen position. It is skipped for type 15
            // actors whose params[14] is nonzero.
            if (snapToTile && (actor.type != 15 || actor.params[14] == 0)) {
                actor.sprite.setPixelX(toScreenX(tileX));
                actor.sprite.setPixelY(toScreenY(tileY));
            }
            setActiveSprite(savedActor);
        }
    }

    /**
     * Clears the same area stampSpriteFlags fills. Flags are shared bits, so another actor stamped
     * with the same bit on an overlapping cell loses it too.
     */
    static void clearSpriteFlags(Actor actor) {
        if (actor != null) {
            int flag = getSpriteFlag(actor);
            Actor savedActor = focusActor;
            setActiveSprite(null);
            int posX = actor.sprite.x >> 14;
            int posY = actor.sprite.y >> 14;
            int tileX = toMapX(posX);
            int tileY = toMapY(posY);
            int i = 0;
            while (i < actor.params[2]) {
                int j = 0;
                while (j < actor.params[3]) {
                    if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < collisionMap.length &&
                        tileY + j < collisionMap[tileX + i].length) {
                        collisionMap[tileX + i][tileY + j] = (short) (collisionMap
                        		[tileX + i][tileY + j] & ~flag);
                    }
                    j++;
                }
                i++;
            }
            setActiveSprite(savedActor);
        }
    }

    /**
     * True only when both corner tiles of the box lie inside the active map.
     */
    static boolean isAreaValid(int x, int y, int width, int height) {
        int tileX1 = toMapX(x);
        int tileY1 = toMapY(y);
        int tileX2 = toMapX(x + width);
        int tileY2 = toMapY(y + height);
        if (tileX2 >= collisionMap.length || tileX1 < 0 || tileY2 >= collisionMap[tileX1].length ||
            tileY2 >= collisionMap[tileX2].length || tileY1 < 0) {
        	return false;
        }
        return true;
    }

    static boolean isInBounds(short[][] map, int x, int y) {
        boolean inside = false;
        // Tiles are 16 pixels. Integer division truncates toward zero, so x values from -15 to -1
        // fall in tile 0.
        int tileX = x / (1 << 4);
        int tileY = y / (1 << 4);
        inside = tileX < map.length && tileX >= 0 && tileY < map[tileX].length && tileY >= 0;
        return inside;
    }

    static boolean anyFlagInArea(int x, int y, int width, int height, int unused) {
        boolean found = false;
        int endX = x + width;
        int endY = y + height;
        int posX = x;
        // Samples every pixel with both ends included, so a w by h area costs (w+1)*(h+1) lookups.
        while (posX <= endX) {
            int posY = y;
            while (posY <= endY) {
                if (hasFlagAt(posX, posY, (1 << 13) + (1 << 7) +
                		(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1))){
                    found = true;
                    break;
                }
                posY += 1;
            }
            posX += 1;
        }
        return found;
    }

    static boolean checkLineFlags(int x, int y, int length, int offset, int direction, int flag) {
        return checkEdgeFlags(x, y, length, offset, direction, flag, false);
    }

    static boolean checkEdgeFlags(int x, int y, int length, int offset, int direction, int flag, boolean requireAll) {
        boolean result = false;
        if ((direction & (1 << 14) + (1 << 8) + (1 << 2) + (1 << 1)) != 0) {
            // horizontal edge: sample along x
            int pos = x;
            while (pos < x + length) {
                boolean hit = hasFlagAt(pos, y + offset, flag);
                if (requireAll) {
                    if (!hit) {
                        return false;
                    }
                } else if (hit) {
                    result = true;
                    break;
                }
                // The first step is 15, so when x is tile-aligned each later sample falls on the
                // last pixel of a tile. For x = 0 and length 40 the samples are 0, 15 and 31. With
                // requireAll, the result is true only if every sample hits, and a length of 0 or
                // less also gives true. A direction matching neither mask gives false.
                if (pos == x) {
                    pos += (1 << 4) - 1;
                } else {
                    pos += 1 << 4;
                }
            }
            if (requireAll) {
                result = true;
            }
        } else if ((direction & (1 << 12) + (1 << 10) + (1 << 4) + (1 << 3)) != 0) {
            // vertical edge: sample along y
            int pos = y;
            while (pos < y + length) {
                boolean hit = hasFlagAt(x + offset, pos, flag);
                if (requireAll) {
                    if (!hit) {
                        return false;
                    }
                } else if (hit) {
                    result = true;
                    break;
                }
                if (pos == y) {
                    pos += (1 << 4) - 1;
                } else {
                    pos += 1 << 4;
                }
            }
            if (requireAll) {
                result = true;
            }
        }
        return result;
    }
}
