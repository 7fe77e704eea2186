import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static long lastTime;
    static long timeStep;
    static int frameCounter2;
    private static boolean paused;
    private static boolean paused2;
    private static Graphics screenGraphics;
    private static boolean dirty2;
    private static boolean loaded;
    private static boolean busy;
    private static boolean animating3;
    private static int[] bottomPanelLayout;
    private static boolean dialogOpen;
    private static byte[] fontBytes;
    private static Actor[] pickupSprites;
    static Actor[] dialogSprites;
    private static Actor[] animatedSprites;
    static Actor player;
    static short[][] tileFlags;
    private static byte[] configBytes;
    private static short[] activeRegion;
    private static byte[] actionCounts;
    private static long[] timers;
    private static int[][] particles2;
    private static byte[] chatBuffer;
    private static byte[] dialogBuffer;
    private static byte[] envelopeBuffer;
    private static byte[] nameBuffer;
    private static byte[] flagBuffer;
    private static int battleStep;
    private static int chatIndex;
    private static Dialog dialogBox;
    private static byte[] frameBytes;
    private static byte[][] pathXs;
    private static byte[][] columnRows;
    private static byte[][] countGrid;
    private static int[][] colorTable3;
    private static byte[] reservedTiles;
    private static int queueCount;
    private static Graphics backGraphics;
    private static Hashtable byteMapA;

    // Searches a path inside a 22x25 tile window around the start and stores it in a free path slot.
    // Returns the slot index, or -1 when no path was stored.
    private static int requestPath(int x, int y, int direction, int targetX, int targetY) {
        int slot = -1;
        // battleStep is the number of path slots still free and chatIndex caps the number of
        // searches at 10. When either limit is hit, -1 is returned without searching.
        if (battleStep > 0 && chatIndex < 10) {
            // Maps the facing codes also used in updateChaser to search directions 0-3.
            switch (direction) {
                case 258:
                    direction = 0;
                    break;
                case 1032:
                    direction = 2;
                    break;
                case 4112:
                    direction = 3;
                    break;
                case 16388:
                    direction = 1;
                    break;
            }
            short[][] s = tileFlags;
            // The search covers a 22-column by 25-row tile window starting 180 px left of and 201
            // px above the start point. Near the right or bottom map edge the window is shifted
            // back to keep its full size, then clamped at 0.
            int left = (x - 180) / 16;
            int right = 22 + left;
            if (right > s.length) {
                right = s.length;
                left = right - 22;
            }
            if (left < 0) {
                left = 0;
            }
            int top = (y - 201) / 16;
            int bottom = 25 + top;
            if (bottom > s[0].length) {
                bottom = s[0].length;
                top = bottom - 25;
            }
            if (top < 0) {
                top = 0;
            }
            int windowRight = left + 22;
            int windowBottom = top + 25;
            int cell = 0;
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    // Any tile whose flags share a bit with mask 9978 becomes a blocked cell (1);
                    // the buffer is filled row by row.
                    if ((s[col][row] & 9978) != 0) {
                        chatBuffer[cell++] = 1;
                    } else {
                        chatBuffer[cell++] = 0;
                    }
                }
                // When the map is narrower than 22 tiles, the missing columns are padded as
                // blocked so every row still has 22 cells.
                for (int col = right; col < windowRight; col++) {
                    chatBuffer[cell++] = 1;
                }
            }
            // Missing rows below a short map are likewise padded as blocked.
            for (int row = bottom; row < windowBottom; row++) {
                for (int col = left; col < windowRight; col++) {
                    chatBuffer[cell++] = 1;
                }
            }
            int startCol = (x / 16) - left;
            int startRow = (y / 16) - top;
            int targetTileX = targetX / 16;
            int targetTileY = targetY / 16;
            // A target outside the window is pulled to the nearest window edge, so a search is
            // always made toward it.
            int goalCol = targetTileX < left ? 0 : targetTileX >= right ? 21 : targetTileX - left;
            int goalRow = targetTileY < top ? 0 : targetTileY >= bottom ? 24 : targetTileY - top;
            // The goal cell is forced open so the search can end there even when the target tile
            // itself is blocked.
            if (chatBuffer[goalCol + ((right - left) * goalRow)] == 1) {
                chatBuffer[goalCol + ((right - left) * goalRow)] = 0;
            }
            dialogBox.findPath(startCol, startRow, direction, goalCol, goalRow);
            chatIndex++;
            int length = dialogBox.pathLength();
            if (length > 0) {
                int freeSlot = 0;
                while (flagBuffer[freeSlot] > 0 && freeSlot < 20) {
                    freeSlot++;
                }
                if (freeSlot < 20) {
                    nameBuffer[freeSlot] = 0;
                    battleStep--;
                    int skipped = 0;
                    // A slot holds at most 25 steps; for longer paths the indexes below length -
                    // 25 are dropped.
                    if (length > 25) {
                        skipped = length - 25;
                    }
                    flagBuffer[freeSlot] = (byte) (length - skipped);
                    int offset = freeSlot * 25;
                    // Steps are copied from the highest index down, so slot position 0 holds step
                    // length - 1.
                    for (int step = length - 1; step >= skipped; step--) {
                        dialogBuffer[offset] = (byte) (left + dialogBox.pathX(step));
                        envelopeBuffer[offset] = (byte) (top + dialogBox.pathY(step));
                        offset++;
                    }
                    slot = freeSlot;
                } else {
                    // No slot was free, so the free count is reset to stop further searches.
                    battleStep = 0;
                    slot = -1;
                }
            }
        }
        return slot;
    }

    private static int pathPixelX(int slot, int step) {
        // Converts a stored tile index to the pixel centre of that tile, e.g. tile 3 gives 3 * 16
        // + 8 = 56.
        int pixel = ((dialogBuffer[(slot * 25) + step] & 255) << 4) + 8;
        return pixel;
    }

    private static int pathPixelY(int slot, int step) {
        int pixel = ((envelopeBuffer[(slot * 25) + step] & 255) << 4) + 8;
        return pixel;
    }

    private static int currentPathX(int slot) {
        int step;
        if ((step = nameBuffer[slot] & 255) < 0) {
            return -1;
        }
        return pathPixelX(slot, step);
    }

    private static int currentPathY(int slot) {
        int step;
        if ((step = nameBuffer[slot] & 255) < 0) {
            return -1;
        }
        return pathPixelY(slot, step);
    }

    // Returns true once the last step of the path has been reached.
    private static boolean advancePathStep(int slot) {
        nameBuffer[slot] = (byte) (nameBuffer[slot] + 1);
        if ((nameBuffer[slot] & 255) >= (flagBuffer[slot] & 255)) {
            nameBuffer[slot] = 0;
            return true;
        }
        return false;
    }

    /**
     * A negative slot means no path is held and is ignored. Each release returns one unit of the
     * search budget.
     */
    static void releasePath(int slot) {
        if (slot >= 0) {
            flagBuffer[slot] = 0;
            battleStep++;
        }
    }

    /**
     * The state lives in the low 16 bits of props[18]; the high bits are kept. For example
     * 0x00010002 set to state 1 becomes 0x00010001.
     */
    private static void setSpriteState(Actor sprite, int state) {
        sprite.props[18] = sprite.props[18] & -65536;
        sprite.props[18] = sprite.props[18] | (state & 0xFFFF);
    }

    private static int getSpriteState(Actor sprite) {
        return sprite.props[18] & 0xFFFF;
    }

    /**
     * Only ORs bits into the high half; these bits are never cleared here except bit 16 at the end
     * of updateChaser.
     */
    static void setSpriteHighFlags(Actor sprite, int flags) {
        sprite.props[18] = sprite.props[18] | (flags & -65536);
    }

    // Moves an actor of type 5 toward the player; returns false when it has no path to follow.
    static boolean updateChaser(int id, Actor actor) {
        boolean onPath = true;
        if (actor.type != 5) {
            return true;
        }
        int oldX = actor.sprite.x;
        int oldY = actor.sprite.y;
        // Positions are fixed point with 14 fraction bits; >> 14 gives pixels.
        int distSquared = distSquared(player.sprite.x >> 14, player.sprite.y >> 14, actor.sprite.x >> 14, actor.sprite.y >> 14);
        if (Actor.canSee(actor, player) && inRange(actor, player, 0, distSquared, 16)) {
            if (actor.props[21] != -1) {
                stepAlongPath(0, actor, player);
                // State 2 means orbiting. While the player stays on the recorded orbit centre, the
                // orbit simply continues.
                if (getSpriteState(actor) == 2 && player.sprite.x == actor.props[22] && player.sprite.y == actor.props[23]) {
                    followOrbit(actor, player.sprite.x, player.sprite.y, actor.props[30], distSquared);
                } else {
                    // The ring's inner radius is the sum of the widths of all lower rings. With
                    // widths 20 and 30 and ring 1, inner is 20 and outer is 50. The actor backs
                    // off inside 20, closes in beyond 50 and orbits between them.
                    int ring = actor.props[21];
                    int inner = 0;
                    if (ring > 0) {
                        for (int k = 0; k < ring; k++) {
                            inner += countGrid[0][k] & 255;
                        }
                    }
                    int outer = inner + (countGrid[0][ring] & 255);
                    int innerSquared = inner * inner;
                    int outerSquared = outer * outer;
                    if (distSquared < innerSquared) {
                        setSpriteState(actor, 1);
                        commitMove(actor, player.sprite.x, player.sprite.y, 1);
                    } else if (distSquared >= outerSquared) {
                        setSpriteState(actor, 1);
                        commitMove(actor, player.sprite.x, player.sprite.y, 0);
                    } else {
                        setSpriteState(actor, 2);
                        if (actor.props[40] == 0) {
                            // The orbit direction is re-rolled only when a new orbit starts or the
                            // player has moved.
                            int coin = nextRandom() % 2;
                            if (coin > 0) {
                                int[] props = actor.props;
                                props[30] = -props[30];
                            }
                        }
                        followOrbit(actor, player.sprite.x, player.sprite.y, actor.props[30], distSquared);
                    }
                }
            } else {
                stepAlongPath(0, actor, player);
                // No ring had room, so any pathfinding slot is dropped. The actor advances only
                // while within plain reach.
                if (actor.props[21] == -1) {
                    boolean inRange = inRange(actor, player, 0, distSquared, 0);
                    releasePath(actor.props[48]);
                    actor.props[48] = -1;
                    if (inRange) {
                        commitMove(actor, player.sprite.x, player.sprite.y, 1);
                    }
                }
            }
        } else {
            if (actor.props[21] != -1) {
                releaseSlot(0, actor.props[21], actor);
            }
            int goalX = player.sprite.x;
            int goalY = player.sprite.y;
            if (actor.props[40] == 0) {
                int pathSlot = actor.props[48];
                if (pathSlot < 0) {
                    setPosition(actor, goalX, goalY, 1);
                    // The offset from the player along the actor's velocity, scaled by half the
                    // reach, is rotated 90 degrees to one side or the other. The third case keeps
                    // the player's own position as the goal.
                    int lead = colorTable3[0][2] >> 1;
                    int aheadX = goalX + (actor.props[19] * lead);
                    int aheadY = goalY + (actor.props[20] * lead);
                    int baseX = goalX;
                    int baseY = goalY;
                    // Randomly aim at one side of the player, perpendicular to the current heading.
                    switch (nextRandom() % 3) {
                        case 0:
                            goalX = baseX + (aheadY - baseY);
                            goalY = baseY - (aheadX - baseX);
                            break;
                        case 1:
                            goalX = baseX - (aheadY - baseY);
                            goalY = baseY + (aheadX - baseX);
                            break;
                    }
                    actor.props[48] = requestPath(actor.sprite.x >> 14, actor.sprite.y >> 14, actor.props[16], goalX >> 14, goalY >> 14);
                } else {
                    boolean finished = false;
                    // A waypoint counts as reached when the actor stands in the same tile.
                    // Finishing the last waypoint frees the slot.
                    if ((currentPathX(pathSlot) / 16) == (actor.sprite.x >> 14) / 16 && (currentPathY(pathSlot) / 16) == (actor.sprite.y >> 14) / 16 && (finished = advancePathStep(pathSlot))) {
                        releasePath(pathSlot);
                        actor.props[48] = -1;
                    }
                    if (!finished) {
                        setPosition(actor, currentPathX(pathSlot) << 14, currentPathY(pathSlot) << 14, 0);
                        applySpeed(actor, glyphWidth(actor.props[3], 20));
                    }
                }
            } else {
                applySpeed(actor, glyphWidth(actor.props[3], 20));
            }
            // Top-down actors report false only when no path slot could be obtained.
            if (actor.props[40] == 0 && actor.props[48] < 0) {
                onPath = false;
            }
        }
        if (actor.props[40] == 0) {
            boolean hitWall = Actor.hitsWall(actor);
            boolean hitPlayer = Actor.hitsActor(actor, player);
            // On a collision the move is undone and any path dropped. An orbiting actor reverses
            // its orbit instead of sidestepping.
            if (hitWall || hitPlayer) {
                actor.sprite.x = oldX;
                actor.sprite.y = oldY;
                releasePath(actor.props[48]);
                actor.props[48] = -1;
                if (getSpriteState(actor) == 2) {
                    int[] props = actor.props;
                    props[30] = -props[30];
                } else {
                    int firstSide = 0;
                    int velocityX = actor.props[19];
                    int velocityY = actor.props[20];
                    // firstSide is only ever 0 or 2, so the search starts with vertical or
                    // horizontal sidesteps.
                    if (absValue(velocityX) >= absValue(velocityY)) {
                        if (velocityX != 0) {
                            firstSide = 0;
                        }
                    } else if (velocityY != 0) {
                        firstSide = 2;
                    }
                    int elapsed = (int) timeStep;
                    int dx = 0;
                    int dy = 0;
                    // Speed in pixels per second turned into fixed point. Speed 20 over 50 ms
                    // gives (327680 * 50) / 1000 = 16384, one pixel.
                    int speed = glyphWidth(actor.props[3], 20) << 14;
                    // Try sidestepping in each of the four directions until one is free.
                    for (int side = firstSide; side < firstSide + 4; side++) {
                        switch (side % 4) {
                            case 0:
                                dy = -((speed * elapsed) / 1000);
                                break;
                            case 1:
                                dy = (speed * elapsed) / 1000;
                                break;
                            case 2:
                                dx = (speed * elapsed) / 1000;
                                break;
                            case 3:
                                dx = -((speed * elapsed) / 1000);
                                break;
                        }
                        actor.sprite.x += dx;
                        actor.sprite.y += dy;
                        if (!Actor.hitsWall(actor)) {
                            if (!Actor.hitsActor(actor, player)) {
                                break;
                            }
                        }
                        actor.sprite.x = oldX;
                        actor.sprite.y = oldY;
                    }
                }
            }
        } else {
            boolean sameRow = sameRow(actor, player);
            boolean overlapsPlayer = false;
            if (sameRow && player.type == 0) {
                int playerLeft = (player.sprite.x >> 14) - Actor.hitOffsetX;
                int playerRight = (playerLeft + Actor.hitWidth) - 1;
                int tileLeft = (playerLeft / 16) << 4;
                int tileRight = ((playerRight / 16) << 4) + 16;
                int width = glyphWidth(actor.props[3], 33);
                int actorLeft = (actor.sprite.x >> 14) - (width >> 1);
                int actorRight = (actorLeft + width) - 1;
                // The actor turns back when either of its edges falls inside the tiles the player
                // occupies on the same row.
                if ((actorLeft >= tileLeft && actorLeft <= tileRight) || (actorRight >= tileLeft && actorRight <= tileRight)) {
                    overlapsPlayer = true;
                }
            }
            int offset = 0;
            // Bit 16 of props[18] moves the wall probe 16 px; it is cleared at the end of this
            // method, so it lasts one update.
            if ((actor.props[18] & 65536) != 0) {
                offset = 16;
            }
            if (overlapsPlayer || Actor.hitsWallAt(actor, offset) || Actor.atEdge(actor)) {
                actor.sprite.x = oldX;
                actor.props[19] = -actor.props[19];
            }
        }
        if (actor.props[40] == 0) {
            int dx = player.sprite.x - actor.sprite.x;
            int dy = player.sprite.y - actor.sprite.y;
            // The facing code follows the larger axis toward the player. 258 is used for dy < 0,
            // 16388 for dy >= 0, 1032 for dx < 0 and 4112 otherwise.
            if (absValue(dx) < absValue(dy)) {
                if (dy < 0) {
                    actor.props[16] = 258;
                } else {
                    actor.props[16] = 16388;
                }
            } else if (dx < 0) {
                actor.props[16] = 1032;
            } else {
                actor.props[16] = 4112;
            }
            Actor.updateFacing(actor);
        } else {
            boolean sameRow2 = sameRow(actor, player);
            if (sameRow2) {
                int dx = player.sprite.x - actor.sprite.x;
                if (dx >= 0) {
                    actor.props[16] = 4112;
                } else {
                    actor.props[16] = 1032;
                }
            } else if (actor.props[19] >= 0) {
                actor.props[16] = 4112;
            } else {
                actor.props[16] = 1032;
            }
            Actor.updateFacing(actor);
        }
        actor.props[18] = actor.props[18] & ~65536;
        return onPath;
    }

    // Frees the actor's slot; the occupancy is returned later through the reserved queue when possible.
    static void releaseSlot(int group, int slot, Actor actor) {
        int entry = 0;
        actor.props[21] = -1;
        setSpriteState(actor, 0);
        int size = actor.props[13];
        while (entry < reservedTiles.length && reservedTiles[entry] != -1) {
            entry += 4;
        }
        if (entry < reservedTiles.length) {
            int queued = allocSlot();
            if (queued < 0) {
                columnRows[group][slot] = (byte) ((columnRows[group][slot] & 255) - size);
                return;
            }
            reservedTiles[entry] = (byte) group;
            reservedTiles[entry + 1] = (byte) slot;
            reservedTiles[entry + 2] = (byte) size;
            reservedTiles[entry + 3] = (byte) queued;
            queueCount++;
        }
    }

    // Takes the first slot below the current one that still has room for the actor.
    private static void stepAlongPath(int group, Actor actor, Actor target) {
        int count = frameBytes[group] & 255;
        if (actor.props[21] != -1) {
            count = actor.props[21];
        }
        for (int slot = 0; slot < count; slot++) {
            boolean free;
            if (actor.props[40] != 0) {
                // A slot fits when occupancy plus the actor's size stays within capacity, e.g. 3 +
                // 2 <= 5.
                boolean fits = (columnRows[group][slot] & 255) + actor.props[13] <= (pathXs[group][slot] & 255);
                boolean sameRow = sameRow(actor, target);
                free = fits && sameRow;
            } else {
                free = (columnRows[group][slot] & 255) + actor.props[13] <= (pathXs[group][slot] & 255);
            }
            if (free) {
                if (actor.props[21] != -1) {
                    releaseSlot(group, actor.props[21], actor);
                }
                releasePath(actor.props[48]);
                actor.props[48] = -1;
                actor.props[21] = slot;
                setSpriteState(actor, 1);
                columnRows[group][slot] = (byte) ((columnRows[group][slot] & 255) + actor.props[13]);
                return;
            }
        }
    }

    static void computeVelocity(Actor sprite, int targetX, int targetY, int xIndex, int yIndex, int mode) {
        int dx;
        int dy;
        // Bit 0 of mode reverses the vector so the actor moves away from the target.
        if ((mode & 1) != 0) {
            dx = (sprite.sprite.x - targetX) >> 14;
            dy = (sprite.sprite.y - targetY) >> 14;
        } else {
            dx = (targetX - sprite.sprite.x) >> 14;
            dy = (targetY - sprite.sprite.y) >> 14;
        }
        int lengthSquared = (dx * dx) + (dy * dy);
        int shift = 0;
        // Large squared lengths are divided by 1024 before the root and the root is shifted left
        // by 5, since sqrt(1024) = 32. For example 40000 >> 10 = 39, whose root of about 6 gives
        // about 200. Beyond 32768000 the vector is zeroed.
        if (lengthSquared > 32000) {
            if (lengthSquared < 32768000) {
                lengthSquared >>= 10;
                shift = 5;
            } else {
                dx = 0;
                dy = 0;
                lengthSquared = 1;
            }
        }
        int length = integerSqrt(lengthSquared, true) << shift;
        sprite.props[xIndex] = (int) (((long) dx << 28) / length);
        sprite.props[yIndex] = (int) (((long) dy << 28) / length);
    }

    static void applySpeed(Actor sprite, int speed) {
        int elapsed = (int) timeStep;
        int dx = (sprite.props[19] * speed * elapsed) / 1000;
        int dy = (sprite.props[20] * speed * elapsed) / 1000;
        // Mode 2 actors move only horizontally.
        if (sprite.props[40] == 2) {
            dy = 0;
        }
        sprite.sprite.x += dx;
        sprite.sprite.y += dy;
    }

    private static void commitMove(Actor actor, int x, int y, int mode) {
        setPosition(actor, x, y, mode);
        applySpeed(actor, glyphWidth(actor.props[3], 20));
    }

    static void setTarget(Actor sprite, int centerX, int centerY, int distSquared) {
        sprite.props[22] = centerX;
        sprite.props[23] = centerY;
        int angle = atan2Fixed((sprite.sprite.x - centerX) >> 14, (sprite.sprite.y - centerY) >> 14);
        sprite.props[24] = angle;
        // At or beyond 32768000 the stored radius is left unchanged.
        if (distSquared > 32000) {
            if (distSquared < 32768000) {
                sprite.props[27] = ((integerSqrt(distSquared >> 10, true) << 5) >> 14);
                return;
            }
        } else {
            sprite.props[27] = integerSqrt(distSquared, true) >> 14;
        }
    }

    private static boolean inRange(Actor actor, Actor target, int group, int distSquared, int margin) {
        if (actor.props[40] == 0) {
            int reach = margin + colorTable3[group][2];
            return distSquared <= reach * reach;
        }
        int reach = margin + colorTable3[group][2];
        boolean close = distSquared <= reach * reach;
        boolean sameRow = sameRow(actor, target);
        return close && sameRow;
    }

    static void setPosition(Actor actor, int x, int y, int mode) {
        if (actor.props[40] == 0) {
            computeVelocity(actor, x, y, 19, 20, mode);
        } else {
            computeSideVelocity(actor, x, 19, 20, mode);
        }
    }

    // Circles around (centerX, centerY) with a growing wobble; side-view actors just move.
    private static void followOrbit(Actor actor, int centerX, int centerY, int speed, int distSquared) {
        if (actor.props[40] == 0) {
            if (centerX != actor.props[22] || centerY != actor.props[23]) {
                setTarget(actor, centerX, centerY, distSquared);
                actor.props[25] = (nextRandom() % 360) << 14;
                actor.props[26] = 0;
            }
            int radius = actor.props[27];
            if (radius < 1) {
                radius = 1;
            }
            // 102940 is 2 pi with 14 fraction bits, so this gives degrees per second for the given
            // linear speed. At speed 20 and radius 40 that is 20 * 360 / 251, about 28.6 degrees
            // per second.
            int angularSpeed = ((speed * 360) << 14) / ((radius * 102940) >> 14);
            int elapsed = (int) timeStep;
            int angle = actor.props[24] + (angularSpeed * elapsed) / 1000;
            actor.props[24] = angle;
            actor.sprite.x = centerX + (radius * sinFixed(angle >> 14) << 6);
            actor.sprite.y = centerY + (radius * sinFixed(90 - (angle >> 14)) << 6);
            int wobble = ((actor.props[26] >> 14) * sinFixed(90 - (actor.props[25] >> 14))) << 6;
            actor.sprite.x += wobble;
            actor.sprite.y += wobble;
            // The wobble amplitude grows at 163840 per second up to 131072, reaching its cap after
            // 0.8 s.
            if (actor.props[26] < 131072) {
                actor.props[26] = actor.props[26] + ((elapsed * 163840) / 1000);
                if (actor.props[26] > 131072) {
                    actor.props[26] = 131072;
                }
            }
            actor.props[25] = actor.props[25] + ((elapsed * 2048000) / 1000);
            // The wobble phase advances 125 degrees per second and wraps at 360 << 14.
            if (actor.props[25] > 5898240) {
                actor.props[25] = actor.props[25] - 5898240;
            }
            return;
        }
        actor.props[22] = -1;
        actor.props[23] = -1;
        applySpeed(actor, speed);
    }

    private static boolean sameRow(Actor actor, Actor actor2) {
        // For the player during stage 10, rows only match in sub-stages 3 and 6.
        return (actor.sprite.y >> 14) == (actor2.sprite.y >> 14)
                && (actor2.type != 0 || Actor.stage != 10 || Actor.stage == 10 && (Actor.subStage == 3 || Actor.subStage == 6));
    }

}
