import javax.microedition.lcdui.Canvas;

public final class MainCanvas extends Canvas implements Runnable {
    private static boolean paused2;

    private static int scrollX;

    private static boolean busy;

    private static Position[][] animTiles;

    static Actor focusActor;
    private static int[] candidateRows;
    private static short[][][] mapLayers;
    private static int lastLevel;

    private static int[] paintQueue;
    private static int paintQueueSize;

    private static Actor cameraTarget;

    private static Actor focusActor2;

    static boolean canMove(Actor actor, int offsetX, int offsetY, int width, int height, int mask) {
        // Positions are 14-bit fixed point: 49152 >> 14 gives 3 px.
        int px = actor.pos.x >> 14;
        int py = actor.pos.y >> 14;
        // -17 is ~16, so flag bit 16 never blocks this check.
        mask &= -17;
        // If the edge check hits, the move fails at once. If no cell along the line is flagged,
        // the move succeeds.
        if (checkEdgeFlags(px - offsetX, py - offsetY + height, width, 0, 16388, mask, true)) {
            return false;
        } else if (!checkLineFlags(px - offsetX, py - offsetY + height, width, 0, 16388, mask)) {
            return true;
        } else if (!hasFlagAt(px - offsetX, py - offsetY + height, mask)
                && checkLineFlags(px - offsetX, py - offsetY, height, getOffsetX(px - offsetX + 16 - 1, py - offsetY + height) - 16 - (px - offsetX), 1032, mask)) {
            return false;
        } else {
            return hasFlagAt(px - offsetX + width - 1, py - offsetY + height, mask)
                    || !checkLineFlags(px - offsetX + width, py - offsetY, height,
                    16 - (px - offsetX + width - (getOffsetX(px - offsetX + width - 16, py - offsetY + height) + 16)) - 1, 4112, mask);
        }
    }

    static boolean hasObstacleInArea(int x, int y, int width, int height, int mask) {
        boolean found = false;
        int right = x + width;
        int bottom = y + height;

        // This steps one 16-px cell at a time, but the last sample is clamped to the far edge so
        // that edge is always tested. For x=0 and width=40, columns 0, 16, 32 and 39 are sampled.
        for (int cellY = y; cellY < bottom && !found; cellY = cellY + 16 >= bottom && cellY < bottom - 1 ? bottom - 1 : cellY + 16) {
            for (int cellX = x; cellX < right && !found; cellX = cellX + 16 >= right && cellX < right - 1 ? right - 1 : cellX + 16) {
                found = hasFlagAt(cellX, cellY, mask);
            }
        }

        return found;
    }

    static boolean hasObstacleAlongEdges(int x, int y, int width, int height, int mask) {
        boolean found = false;
        int right = x + width;
        int bottom = y + height;

        // The first step is 15, so later samples land on the last pixel of each 16-px span. For
        // y=0 and height=32, rows 0, 15 and 31 are sampled.
        for (int cellY = y; cellY < bottom && !found; cellY = cellY == y ? cellY + 15 : cellY + 16) {
            for (int cellX = x; cellX < right && !found; cellX = cellX == x ? cellX + 15 : cellX + 16) {
                found = hasFlagAt(cellX, cellY, mask);
            }
        }

        return found;
    }

    static int resolveMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBlocked) {
        int dirFlags = 0;
        if ((direction & 0x1010) != 0) {
            dirFlags = 1032;
        } else if ((direction & 0x408) != 0) {
            dirFlags = 4112;
        }

        if ((direction & 0x4004) != 0) {
            dirFlags |= 258;
        } else if ((direction & 0x102) != 0) {
            dirFlags |= 16388;
        }

        int axes = 0;
        // The bits in 5144 (0x1418) are horizontal and those in 16646 (0x4106) are vertical. One
        // or both may be set.
        if ((dirFlags & 5144) != 0) {
            axes++;
        }

        if ((dirFlags & 16646) != 0) {
            axes++;
        }

        dirFlags = adjustMoveAxes(actor, offsetX, offsetY, width, height, dirFlags, mask, checkBlocked);
        // diagonal movement gets a second pass for the remaining axis
        if (axes > 1 && (dirFlags & 0x200000) == 0) {
            dirFlags = adjustMoveAxes(actor, offsetX, offsetY, width, height, dirFlags, mask, checkBlocked);
        }

        // Only the blocked bit 0x200000 is returned. Zero means the move was resolved.
        return dirFlags & 0x200000;
    }

    private static int adjustMoveAxes(Actor actor, int offsetX, int offsetY, int width, int height, int dirFlags, int mask, boolean checkBlocked) {
        int startX = actor.pos.x;
        int startY = actor.pos.y;
        int left = (actor.pos.x >> 14) - offsetX;
        int top = (actor.pos.y >> 14) - offsetY;
        int right = left + width - 1;
        int bottom = top + height - 1;
        // This starts as the full map width in 14-bit fixed point (cells times 16 px, shifted by
        // 14). If this axis is not corrected, it then never wins the smaller-correction test
        // below.
        int deltaX = mapLayers[0].length << 4 << 14;
        int stop;
        if ((dirFlags & 0x1010) != 0) {
            stop = findSlideStop(left, top, 4112, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(stop - offsetX + width - 1, top, height, 0, 16, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startX >> 14) {
                actor.pos.setX(stop);
                deltaX = (stop << 14) - startX;
            } else {
                deltaX = 0;
            }
        } else if ((dirFlags & 0x408) != 0) {
            stop = findSlideStop(right, top, 1032, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(stop - offsetX, top, height, 0, 8, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startX >> 14) {
                actor.pos.setX(stop);
                deltaX = startX - (stop << 14);
            } else {
                deltaX = 0;
            }
        }

        int deltaY = mapLayers[0][0].length << 4 << 14;
        if ((dirFlags & 0x4004) != 0) {
            stop = findSlideStop(left, top, 16388, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(left, stop - offsetY + height - 1, width, 0, 4, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startY >> 14) {
                actor.pos.setY(stop);
                deltaY = (stop << 14) - startY;
            } else {
                deltaY = 0;
            }
        } else if ((dirFlags & 0x102) != 0) {
            stop = findSlideStop(left, bottom, 258, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(left, stop - offsetY, width, 0, 2, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startY >> 14) {
                actor.pos.setY(stop);
                deltaY = startY - (stop << 14);
            } else {
                deltaY = 0;
            }
        }

        // keep only the axis with the smaller correction
        int result;
        // The X correction is kept when it is non-negative and no larger than the Y correction, or
        // when the Y correction is negative. The other axis is then restored to its start value.
        if (deltaY >= deltaX && deltaX >= 0 || deltaY < 0) {
            actor.pos.y = startY;
            // Clearing the horizontal bits (~5144) marks that axis as resolved. The blocked bit
            // 0x200000 is dropped only if X really changed.
            result = dirFlags & -5145;
            if (actor.pos.x != startX) {
                result &= -2097153;
            }
        } else {
            actor.pos.x = startX;
            result = dirFlags & -16647;
            if (actor.pos.y != startY) {
                result &= -2097153;
            }
        }

        return result;
    }

    private static int findSlideStop(int x, int y, int direction, int mask, int offsetX, int offsetY, int width, int height) {
        int count = 0;
        int scanX = x;
        int scanY = y;
        if ((direction & 0x1418) != 0) {
            boolean hasActor = false;
            int lastY = y + height - 1;
            while (scanY <= lastY) {
                if (hasFlagAt(scanX, scanY, mask)) {
                    // Rows that hit a flag are stored in the shared static buffer, which must hold
                    // about height/16 + 2 entries. The vertical branch reuses this buffer for
                    // columns.
                    candidateRows[count++] = scanY;
                    if (!hasActor) {
                        hasActor = Actor.findAt(scanX, scanY, false) != null;
                    }
                }
                scanY = scanY == y ? scanY + 15 : scanY + 16;
            }

            if ((direction & 0x1010) != 0) {
                int stop;
                if (count > 0) {
                    int limit = x + 16 + 80;
                    boolean solid = true;
                    int row = 0;
                    int column;
                    // This scans at most five cells (80 px) ahead and stops at the first column
                    // where any stored row is no longer flagged.
                    for (column = x + 16; column < limit && solid; column += 16) {
                        row = 0;
                        while (row < count && solid) {
                            solid = hasFlagAt(column, candidateRows[row], mask);
                            row++;
                        }
                    }

                    // With no actor on the edge, the stop snaps to the tile offset of the last
                    // column tested.
                    if (!hasActor) {
                        return getOffsetX(column - 16, candidateRows[row - 1]) + offsetX;
                    }

                    int edge = column - 32;
                    stop = edge - 16;
                    for (int i = 0; i < count; i++) {
                        int candidate = findExtremeOffset(edge, candidateRows[i], true, false, true);
                        if (candidate > stop) {
                            stop = candidate;
                        }
                    }
                } else {
                    // With no flagged rows, this yields x + offsetX, the actor's current pixel X,
                    // so there is no movement.
                    stop = x - 16;
                }

                return stop + 16 + offsetX;
            }

            int stop;
            if (count > 0) {
                int limit = x - 16 - 80;
                boolean solid = true;
                int row = 0;
                int column;
                for (column = x - 15; column > limit && solid; column -= 16) {
                    row = 0;
                    while (row < count && solid) {
                        solid = hasFlagAt(column, candidateRows[row], mask);
                        row++;
                    }
                }

                if (!hasActor) {
                    return getOffsetX(column + 16, candidateRows[row - 1]) + 16 - width + offsetX;
                }

                int edge = column + 32;
                stop = edge;
                for (int i = 0; i < count; i++) {
                    int candidate = findExtremeOffset(edge, candidateRows[i], true, true, true);
                    if (candidate < stop) {
                        stop = candidate;
                    }
                }
            } else {
                // With no flagged rows, x + 1 - width + offsetX equals the current left pixel, so
                // there is no movement.
                stop = x + 1;
            }

            return stop - width + offsetX;
        }

        if ((direction & 0x4106) != 0) {
            boolean hasActor = false;
            int lastX = x + width - 1;
            while (scanX <= lastX) {
                if (hasFlagAt(scanX, scanY, mask)) {
                    candidateRows[count++] = scanX;
                    if (!hasActor) {
                        hasActor = Actor.findAt(scanX, scanY, false) != null;
                    }
                }
                scanX = scanX == x ? scanX + 15 : scanX + 16;
            }

            if ((direction & 0x4004) != 0) {
                int stop;
                if (count > 0) {
                    int limit = y + 16 + 80;
                    boolean solid = true;
                    int column = 0;
                    int row;
                    for (row = y + 16; row < limit && solid; row += 16) {
                        column = 0;
                        while (column < count && solid) {
                            solid = hasFlagAt(candidateRows[column], row, mask);
                            column++;
                        }
                    }

                    if (!hasActor) {
                        return getOffsetY(candidateRows[column - 1], row - 16) + offsetY;
                    }

                    int edge = row - 32;
                    stop = edge - 16;
                    for (int i = 0; i < count; i++) {
                        int candidate = findExtremeOffset(candidateRows[i], edge, false, false, true);
                        if (candidate > stop) {
                            stop = candidate;
                        }
                    }
                } else {
                    stop = y - 16;
                }

                return stop + 16 + offsetY;
            }

            int stop;
            if (count > 0) {
                int limit = y - 16 - 80;
                boolean solid = true;
                int column = 0;
                int row;
                for (row = y - 15; row > limit && solid; row -= 16) {
                    column = 0;
                    while (column < count && solid) {
                        solid = hasFlagAt(candidateRows[column], row, mask);
                        column++;
                    }
                }

                if (!hasActor) {
                    return getOffsetY(candidateRows[column - 1], row + 16) + 16 - height + offsetY;
                }

                int edge = row + 32;
                stop = edge;
                for (int i = 0; i < count; i++) {
                    int candidate = findExtremeOffset(candidateRows[i], edge, false, true, true);
                    if (candidate < stop) {
                        stop = candidate;
                    }
                }
            } else {
                stop = y + 1;
            }

            return stop - height + offsetY;
        }

        // A direction with no axis bits leaves the position unchanged.
        return x;
    }

    static boolean isAreaClear(Actor actor, int x, int y, int width, int height, int mask) {
        Actor previous = focusActor;
        // The focus actor that was active before the call is passed back at the end, so the scan's
        // change to the active sprite is undone.
        setActiveSprite(actor);
        int cellY = y;
        int bottom = y + height;
        boolean found = false;

        while (cellY < bottom && !found) {
            int cellX = x;
            int right = x + width;

            while (cellX < right && !found) {
                // The result is true as soon as any sample hits a flag in the mask.
                found = testFlag(toMapX(cellX), toMapY(cellY), mask);
                cellX = cellX == x ? cellX + 15 : cellX + 16;
            }

            cellY = cellY == y ? cellY + 15 : cellY + 16;
        }

        setActiveSprite(previous);
        return found;
    }

    static void setLayerDepth(int level) {
        lastLevel = level;
    }

    static void markFlags(int[] flags, int unused, int id) {
        // Ids other than 0, 5 and 40 leave flags untouched. Id 5 needs an array of at least 47
        // entries.
        switch (id) {
            case 0:
                flags[11] = 1;
                break;
            case 5:
                flags[46] = 1;
                break;
            case 40:
                flags[33] = 1;
        }
    }

    private static void clearPathTable() {
        for (int i = 0; i < paintQueue.length; i++) {
            // The value -1 marks an empty slot. The size is reset so the queue starts empty.
            paintQueue[i] = -1;
        }

        paintQueueSize = 0;
    }

}
