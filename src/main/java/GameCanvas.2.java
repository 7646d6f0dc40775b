import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas holding renderer state mostly in static fields. Map positions use 64
 * units per cell (x >> 6 is the cell), and angles use 2880 units per full turn.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int screenWidth = 240;
    int centerX2;
    static int[] sinTableFine;
    static String[][] err2;
    static boolean cacheEnabled = true;
    boolean diagonalOutlineOff;
    boolean outlineEnabled;
    boolean blink;
    static short[][] ciTable;
    int menuItemCount;
    int menuSelection;
    boolean dirty2;
    static boolean doorMirrored;
    static boolean lastMirrored;
    static short[][] spriteInfo;
    int mW;
    int currentTile;
    static byte unlockState;
    static byte charCode;
    static boolean featureFlag;
    Font menuFont;
    static int centerLight;
    static int[][] columnSpans;
    static int glowOffset;
    static int doorLayers;
    Image bufferImage;
    Image overlayImage;
    static int renderMode;
    int tick;
    int phase;
    static short[] projScale;
    static short[] projOffset;
    static int clipBottom;
    static int columnEnd;
    static int playerIndex;
    static boolean lightingEnabled;
    static byte[][] cellTypes;
    static byte[][] lightMap;
    static int[][] entities;
    static byte[][] lightMapAlt;
    static byte[][] cellFlags;
    static byte[][] tileTypes;
    static boolean blocked;
    static short[][] doorInfo;
    static int defaultPalette;
    static int centerDistance;
    static int viewHeight;
    static int lineStride;
    static int[] pixels;
    static int[] sinTable;
    static int[] cacheIds;
    static int loadState;
    static int paletteLength;
    static int cycleLength;
    static int skyIndex;
    int offsetY;
    int offsetX;
    static int centerColumn;
    static int[][] visibleObjects;
    static byte[][] spriteData;
    static boolean fillEnabled;
    static boolean canMove;
    static int maxX;
    int hoverIndex;
    static int maxY;

    /**
     * Draws the objects listed for one screen column, walking visibleObjects from index count - 1
     * down to 0 and skipping entries deeper than maxDist. Also updates centerLight and
     * centerDistance for centerColumn, and the static lastMirrored and doorMirrored.
     */
    private static final void drawSprites(int column, int maxDist, int count, int angle, int pitch, int horizonY,
            int eyeZ, int distScale, int viewDepth, int spanIndex, boolean exact) {
        // centerDistance stays -1 when nothing qualifying lies under the center column.
        if (column == centerColumn) {
            centerDistance = -1;
        }
        int[][] objects = visibleObjects;
        int[][] spans = columnSpans;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        int lastType = -1;
        int lastX = -1;
        int lastY = -1;
        if (count > 0) {
            while (--count >= 0) {
                int idx = count;
                int depth = objects[idx][0];
                if (idx >= 0 && depth <= maxDist) {
                    int cellX = objects[idx][1] >> 6;
                    int cellY = objects[idx][2] >> 6;
                    int light = 0;
                    int lightAlt = 0;
                    if (lightingEnabled) {
                        light = lightMap[cellX][cellY];
                        lightAlt = light;
                        if (lightMapAlt != null) {
                            lightAlt = lightMapAlt[cellX][cellY];
                        }
                    }
                    // Default limits are one row below the last view row and one row above row 0.
                    // Pixels are addressed as row * lineStride + column.
                    int bottomLimit = lineStride * viewHeight + column;
                    int topLimit = -lineStride + column;
                    if (lightingEnabled) {
                        // Span depths are compared at 16 times the object depth plus 4. spanIndex
                        // only moves down within a call, so the search stays valid only while
                        // objects arrive in order of falling depth.
                        int spanDepth = depth + 4 << 4;
                        for (; spanIndex >= 0 && spans[spanIndex][0] > spanDepth; spanIndex--) {}
                        if (spanIndex >= 0) {
                            bottomLimit = spans[spanIndex][7];
                            topLimit = spans[spanIndex][8];
                            if (!exact) {
                                bottomLimit++;
                                topLimit++;
                            }
                        }
                    }
                    // The type is stored as a signed byte; this maps it to 0..255.
                    int type = objects[idx][5];
                    if (type < 0) {
                        type += 256;
                    }
                    int spriteX;
                    int spriteY;
                    // Types 1..30 are entity slots offset by one. The player's own slot is never
                    // drawn.
                    if (type >= 1 && type <= 30) {
                        // entity slot
                        type--;
                        if (type == playerIndex) {
                            continue;
                        }
                        // For a removed entity (entities[0] is zero), its n + 1 markers are
                        // cleared from this cell and the entity is skipped.
                        if (entities[0][type] == 0) {
                            if (cellFlags[cellX][cellY] == type + 1) {
                                cellFlags[cellX][cellY] = 0;
                            }
                            if (tileTypes != null && tileTypes[cellX][cellY] == type + 1) {
                                tileTypes[cellX][cellY] = 0;
                            }
                            continue;
                        }
                        prepareEntity(type, angle, pitch);
                        spriteX = entities[1][type];
                        spriteY = entities[2][type];
                        light = entities[8][type];
                        lightAlt = light;
                        entities[18][type]++;
                        // From here type is the entity's sprite index, the sum of two entity
                        // fields.
                        type = entities[5][type] + entities[6][type];
                    } else {
                        // Types from 100 are doors counted from 0. Types 8..99 index spriteInfo
                        // from 0, and flag 2 draws them as wall faces.
                        if (type >= 100 || (spriteInfo[type - 8][8] & 2) != 0) {
                            int side = objects[idx][4];
                            boolean plain = true;
                            if (type >= 100) {
                                // door
                                plain = false;
                                type -= 100;
                                // Under the center column, light and depth are recorded only for
                                // doors whose layer 1 and last layer are both zero.
                                if (column == centerColumn && doorInfo[type][doorLayers - 1] == 0 && doorInfo[type][1] == 0) {
                                    centerLight = light;
                                    centerDistance = depth;
                                }
                                boolean mirrored = objects[idx][3] > 0;
                                boolean flip = mirrored;
                                // When a door is seen at edge column 0 or 63 and its orientation
                                // differs from the previous door's, the side swaps to the opposite
                                // edge (0 becomes 63, 63 becomes 0). lastMirrored is static, so
                                // this carries over between columns and calls.
                                if ((side == 0 || side == 63) && mirrored != lastMirrored) {
                                    side = 64 - side - 1;
                                    flip = !mirrored;
                                }
                                lastMirrored = flip;
                                // doorMirrored is set only for doors that have both a front and a
                                // back layer.
                                if (doorInfo[type][0] != 0 && doorInfo[type][doorLayers - 1] != 0) {
                                    doorMirrored = flip;
                                }
                            } else {
                                type -= 8;
                            }
                            int dx = objects[idx][1] - playerX;
                            int dy = objects[idx][2] - playerY;
                            // Both squares are scaled by 64, so the root below is eight times the
                            // distance: dx 30, dy 40 gives distSq 160000 and dist 400. The long
                            // keeps the scaled squares from overflowing.
                            long distSq = ((long) dx * dx << 6) + ((long) dy * dy << 6);
                            // integer square root
                            int dist = 0;
                            // The first bit tested is 2^23, so dist stays below 2^24.
                            int bit = 16777216;
                            while ((bit >>= 1) > 0) {
                                if ((long) (dist + bit) * (dist + bit) <= distSq) {
                                    dist += bit;
                                }
                            }
                            // Adding 2^17 before the shift by 18 rounds to the nearest table index
                            // instead of truncating.
                            int projIndex = (int) ((long) dist * distScale + 131072L >> 18);
                            short scale = 0;
                            short offset = 0;
                            if (projIndex >= 0 && projIndex < projScale.length) {
                                scale = projScale[projIndex];
                                offset = projOffset[projIndex];
                            }
                            if (plain) {
                                drawWallSprite(column, light, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                                continue;
                            }
                            // A door draws a front layer, a back layer lit with lightAlt, or both.
                            if (doorInfo[type][0] != 0) {
                                drawDoorFront(column, light, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                            }
                            if (doorInfo[type][doorLayers - 1] != 0) {
                                drawDoorBack(column, lightAlt, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                            }
                            continue;
                        }
                        // Non-entity billboards stand at the center of their cell.
                        spriteX = (cellX << 6) + 32;
                        spriteY = (cellY << 6) + 32;
                        type -= 8;
                        if (column == centerColumn && spriteInfo[type] != null && (spriteInfo[type][8] & 0x80) == 0 && (spriteInfo[type][8] & 0x40) == 0) {
                            centerLight = light;
                            centerDistance = depth;
                        }
                        // Flag 0x20 raises the light by glowOffset. The halo sprite 80, drawn
                        // further down, gets the unraised light back.
                        if ((spriteInfo[type][8] & 0x20) != 0) {
                            light += glowOffset;
                        }
                    }
                    // An object with the same type and position as the one before is skipped, so a
                    // sprite listed twice in a row is drawn once.
                    if (spriteInfo[type] != null && spriteData[type] != null && (type != lastType || spriteX != lastX || spriteY != lastY)) {
                        lastType = type;
                        lastX = spriteX;
                        lastY = spriteY;
                        int distSq = (spriteX - playerX) * (spriteX - playerX) + (spriteY - playerY) * (spriteY - playerY);
                        if (distSq < 0) {
                            distSq = -distSq;
                        }
                        // integer square root
                        int dist = 0;
                        int bit = 65536;
                        while ((bit >>= 1) > 0) {
                            if ((dist + bit) * (dist + bit) <= distSq) {
                                dist += bit;
                            }
                        }
                        if (dist != 0 && dist <= maxDist + 1) {
                            int spriteDist = dist;
                            int dirAngle;
                            // binary search of the direction angle in the sine table
                            if (Math.abs(spriteX - playerX) < Math.abs(spriteY - playerY)) {
                                int adx = spriteX - playerX;
                                if (adx < 0) {
                                    adx = -adx;
                                }
                                int ratio = (adx << 15) / dist;
                                dirAngle = 0;
                                int step = 1024;
                                int quarter = 720;
                                int[] table = sinTable;
                                while ((step >>= 1) > 0) {
                                    int probe = dirAngle + step;
                                    if (probe > quarter) {
                                        probe = quarter;
                                    }
                                    // An index a quarter turn ahead reads the cosine, which falls
                                    // as the angle grows; that is why this branch tests >= and the
                                    // other tests <=.
                                    if (table[probe + quarter] >= ratio) {
                                        dirAngle += step;
                                    }
                                    if (dirAngle > quarter) {
                                        dirAngle = quarter;
                                    }
                                }
                            } else {
                                int ady = spriteY - playerY;
                                if (ady < 0) {
                                    ady = -ady;
                                }
                                int ratio = (ady << 15) / dist;
                                dirAngle = 0;
                                int step = 1024;
                                int quarter = 720;
                                int[] table = sinTable;
                                while ((step >>= 1) > 0) {
                                    int probe = dirAngle + step;
                                    if (probe > quarter) {
                                        probe = quarter;
                                    }
                                    if (table[probe] <= ratio) {
                                        dirAngle += step;
                                    }
                                    if (dirAngle > quarter) {
                                        dirAngle = quarter;
                                    }
                                }
                            }
                            // Spreads the quarter-turn angle over the full circle by the signs of
                            // the offsets. Positive x with negative y keeps the angle as found.
                            if (spriteY - playerY >= 0 && spriteX - playerX >= 0) {
                                dirAngle = 2880 - dirAngle;
                            } else if (spriteY - playerY >= 0 && spriteX - playerX <= 0) {
                                dirAngle = 1440 + dirAngle;
                            } else if (spriteY - playerY <= 0 && spriteX - playerX <= 0) {
                                dirAngle = 1440 - dirAngle;
                            }
                            // Direction relative to the view angle, folded into 0..2879.
                            int rel = dirAngle - angle;
                            if (rel < 0) {
                                rel += 2880;
                            }
                            if (rel >= 2880) {
                                rel -= 2880;
                            }
                            int relSin = sinTable[rel];
                            int cosIndex = rel + 720;
                            if (cosIndex >= 2880) {
                                cosIndex -= 2880;
                            }
                            // Horizontal screen offset: sin(rel) times the fine cosine, shifted by
                            // 16, then times the distance and divided by 32768.
                            int screenOffset = (int) ((long) relSin * sinTableFine[cosIndex] >> 16) * spriteDist >> 15;
                            int backAngle = rel - 720;
                            if (backAngle < 0) {
                                backAngle += 2880;
                            }
                            int tiltAngle = backAngle + pitch;
                            if (tiltAngle >= 2880) {
                                int wrappedTilt = tiltAngle - 2880;
                            }
                            int pitchIndex = pitch + 720;
                            if (pitchIndex >= 2880) {
                                pitchIndex -= 2880;
                            }
                            // Overwrites the distScale parameter with the cosine of the pitch, so
                            // wall and door sprites handled later in this same loop compute
                            // projIndex from this value, not the one passed in.
                            distScale = sinTable[pitchIndex];
                            // Depth along the view is the cosine of the pitch times the distance.
                            // Depths outside projScale draw with scale and offset zero.
                            int depthDist = distScale * spriteDist >> 15;
                            int objectIndex = idx;
                            short scale = 0;
                            short offset = 0;
                            if (depthDist >= 0 && depthDist < projScale.length) {
                                scale = projScale[depthDist];
                                offset = projOffset[depthDist];
                            }
                            // Glowing sprites first draw sprite 80 behind them, as a billboard or
                            // as a wall face depending on sprite 80's flag 2.
                            if ((spriteInfo[type][8] & 0x20) != 0) {
                                if ((spriteInfo[80][8] & 2) == 0) {
                                    drawBillboard(column, light - glowOffset, scale, offset, depthDist, screenOffset, 80, bottomLimit, topLimit);
                                } else {
                                    drawWallSprite(column, light - glowOffset, scale, offset, 80, cellX, cellY, 0, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                                }
                            }
                            // Sprites with flag 0x80 are drawn unlit, using lightAlt instead of
                            // light.
                            if ((spriteInfo[type][8] & 0x80) == 0) {
                                drawBillboard(column, light, scale, offset, depthDist, screenOffset, type, bottomLimit, topLimit);
                                continue;
                            }
                            drawBillboardUnlit(column, lightAlt, scale, offset, depthDist, screenOffset, type, bottomLimit, topLimit);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Clears markers equal to n + 1 in the 5x5 cells around entity n's cell, within 0..maxX and
     * 0..maxY. Markers of other entities are kept.
     */
    private static final void clearOccupancy(int n, byte[][] occ) {
        final int SIZE = 2;
        int px, py, ex, ey;
        for (py = -SIZE; py <= SIZE; py++)
            for (px = -SIZE; px <= SIZE; px++) {
                ex = px + (entities[1][n] >> 6);
                ey = py + (entities[2][n] >> 6);
                if (ex >= 0 && ex <= maxX && ey >= 0 && ey <= maxY &&
                        occ[ex][ey] == n + 1) {
                    occ[ex][ey] = 0;
                }
            }
    }

    /**
     * Same sweep as clearOccupancy, applied to cellFlags.
     */
    private static final void clearNewOccupancy(int n) {
        final int SIZE = 2;
        int px, py, ex, ey;
        for (py = -SIZE; py <= SIZE; py++)
            for (px = -SIZE; px <= SIZE; px++) {
                ex = px + (entities[1][n] >> 6);
                ey = py + (entities[2][n] >> 6);
                if (ex >= 0 && ex <= maxX && ey >= 0 && ey <= maxY &&
                        cellFlags[ex][ey] == n + 1)
                    cellFlags[ex][ey] = 0;
            }
    }

    private static final void clearPendingOccupancy(int n) {
        if (tileTypes != null)
            clearOccupancy(n, tileTypes);
    }

    /**
     * Centered pop-up menu with a red-bordered dark box, a red selection band
     * and a footer row holding two labels aligned left and right.
     */
    private final void drawPopup(Graphics g) {
        // The width is measured once from every label in err2[2] and kept in mW; the footer pair
        // plus two spaces can widen it.
        final int ITEMS = err2[2].length;
        if (this.mW <= 0) {
            for (int i = 0; i < ITEMS; i++) {
                int ancho = MenuScreen.TextRenderer.measureString(err2[2][i]);
                if (ancho > this.mW) this.mW = ancho;
            }
        }
        if (currentTile == 0)
            currentTile = this.mW;

        int row = 11;
        int anchoLab = MenuScreen.TextRenderer.measureString(err2[row][0] + err2[row][1] + "  ");
        if (anchoLab > this.mW) this.mW = anchoLab;

        int lineH = MenuScreen.TextRenderer.getLineHeight() + 2;
        int itemsF = this.menuItemCount;
        // Item 3 is hidden while charCode is below 1 and item 2 while blocked. The loop below
        // skips the same two, so the height matches the rows drawn.
        if (charCode < 1) { itemsF--; }
        if (blocked)
            itemsF--;

        int totalH = lineH * itemsF;
        int boxW = this.mW;
        int boxX = (screenWidth - boxW) / 2;
        if (totalH >= screenHeight) {
            lineH = MenuScreen.TextRenderer.getLineHeight() + 2;
            totalH = lineH * itemsF;
        }

        // footer row
        int lineH2 = MenuScreen.TextRenderer.getLineHeight() + 2;
        int totalH3 = totalH;
        int boxH = totalH + lineH2;
        // hoverIndex moves the whole popup and its clip down the screen.
        int boxY = hoverIndex + (screenHeight - boxH) / 2;

        g.setFont(MenuScreen.font);
        g.setClip(0, hoverIndex, screenWidth, screenHeight);
        int oldC = g.getColor();
        int bw = 7; // big borders
        g.setColor(0x210000);
        g.fillRect(boxX - bw, boxY - bw, boxW + bw + bw, boxH + bw + bw);
        g.setColor(0xbd0000);
        // pHX is the top of the footer frame, right under the item rows.
        int pHX = boxY + totalH3 + bw - 1;
        g.drawRect(boxX - bw, boxY - bw, boxW + bw + bw - 1, boxH + bw + bw - 1);
        if (lineH2 > 0)
            g.drawRect(boxX - bw, pHX, boxW + bw + bw - 1, lineH2);
        g.setColor(0x000000);
        g.drawRect(boxX - bw - 1, boxY - bw - 1, boxW + bw + bw - 1 + 2, boxH + bw + bw - 1 + 2);
        g.setColor(MenuScreen.textColor);
        if (lineH2 > 0) {
            pHX += 2;
            MenuScreen.TextRenderer.drawString(g, err2[row][0], boxX - bw + 3, pHX, Graphics.TOP | Graphics.LEFT);
            MenuScreen.TextRenderer.drawString(g, err2[row][1], boxX - bw + boxW + bw + bw - 3 - MenuScreen.TextRenderer.measureString(err2[row][1]), pHX, Graphics.TOP | Graphics.LEFT);
        }

        int hLW = 2; // highlight border
        // Blinking narrows the selection band by two pixels on each side.
        if (blink) hLW += 2;
        int mOfs = 3 - renderMode;
        for (int i = 0; i < this.menuItemCount; i++) {
            if ((i != 3 || charCode >= 1) && (i != 2 || !blocked)) {
                int idx2 = i;
                String suffix = "";
                // Alternate labels sit near the end of err2[2] and are picked by offsets from
                // ITEMS.
                if (i == 1 && !Main.soundEnabled)
                    idx2 = ITEMS - 1 - 4;
                if (i == 2 && !Main.musicEnabled)
                    idx2 = ITEMS - 2 - 4;
                g.setColor(0x000000);
                String label = err2[2][idx2] + suffix;
                if (i == 3 && unlockState > 0)
                    label = err2[2][ITEMS - 1 - 2 + unlockState];
                if (i == 4 && mOfs > 0)
                    label = err2[2][ITEMS - 1 - 4 + mOfs];
                // The black outline is drawn only while dirty2 is set. Since dirty2 is cleared at
                // the end, only the first paint after setting it gets the outline.
                if (dirty2 && outlineEnabled) {
                    for (int oy = -1; oy <= 1; oy++)
                        for (int ox = -1; ox <= 1; ox++) {
                            // softer variant skips the 4 diagonals
                            if ((ox != 0 || oy != 0) && (!diagonalOutlineOff || ox == 0 || oy == 0)) {
                                MenuScreen.TextRenderer.drawString(g, label,
                                        centerX2 - (MenuScreen.TextRenderer.measureString(label) >> 1) + ox,
                                        boxY + oy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                }
                // menuSelection is compared with the unfiltered index i, so hidden items still
                // keep their number.
                if (i == menuSelection) {
                    g.setColor(0x420000);
                    g.fillRect(boxX - bw + hLW, boxY - 1, boxW + bw + bw - hLW - hLW, lineH - 1);
                    g.setColor(0xbd0000);
                    g.drawRect(boxX - bw + hLW, boxY - 2, boxW + bw + bw - 1 - hLW - hLW, lineH);
                }
                g.setColor(MenuScreen.textColor);
                MenuScreen.TextRenderer.drawString(g, label, centerX2 - (MenuScreen.TextRenderer.measureString(label) >> 1), boxY, Graphics.TOP | Graphics.LEFT);
                boxY += lineH;
            }
        }
        // Restores the caller's color; the font and clip stay changed.
        g.setColor(oldC);
        dirty2 = false;
    }

    /**
     * Keeps the entity at least 2 units from each edge of its current 64-unit cell, clamping the
     * local offset to 2..61. For example, x 128 becomes 130 and 191 becomes 189. The shift floors,
     * so negative coordinates also stay within their own cell.
     */
    private static final void clampEntityPos(int n) {
        final int PAD = 2;
        int px = entities[1][n];
        int py = entities[2][n];
        int cx = px >> 6;
        int cy = py >> 6;
        int lx = px - (cx << 6);
        int ly = py - (cy << 6);
        if (lx < PAD) lx = PAD;
        if (ly < PAD) ly = PAD;
        int max = 63 - PAD;
        if (lx > max) lx = max;
        if (ly > max) ly = max;
        entities[1][n] = (cx << 6) + lx;
        entities[2][n] = (cy << 6) + ly;
    }

    /**
     * Fills one column downward from row yv, column xv, stopping before both clipBottom - 1 and
     * limit. The fill color is the pixel at clipBottom - 1, or the pixel one row above the start
     * when that index is at or past limit. clipBottom then becomes start + 1, so later calls stop
     * at this row.
     */
    private static final void fillRowRange(int xv, int yv, int limit) {
        int[] pd = pixels;
        int mPL = lineStride;
        int start = yv * mPL + xv;
        int fillEnd = clipBottom - 1;
        if (start < limit && fillEnabled && start < fillEnd) {
            int last = fillEnd;
            if (last >= limit) last = start - mPL;
            int fillRaw = pd[last];
            if (fillEnd > limit) fillEnd = limit;
            clipBottom = start + 1;
            boolean tall = renderMode > 1;
            for (; start < fillEnd; start += mPL) {
                pd[start] = fillRaw;
                // When renderMode exceeds 1, columns are two pixels wide, so the right neighbour
                // is filled too.
                if (tall) {
                    pd[start + 1] = fillRaw;
                }
            }
            return;
        }
    }

    /**
     * Here yv is a pixel index, not a row. This fills from columnEnd - 1 up to yv inclusive. When
     * columnEnd - 1 is negative, filling starts at xv with the color one row below yv. columnEnd
     * then becomes yv + 1.
     */
    private static final void fillRowRangeAlt(int xv, int yv) {
        int[] pd = pixels;
        int mPL = lineStride;
        int fillStart = columnEnd - 1;
        if (yv >= 0 && canMove && fillStart < yv) {
            int last = fillStart;
            if (last < 0) last = yv + mPL;
            int fillRaw = pd[last];
            if (fillStart < 0) fillStart = xv;
            columnEnd = yv + 1;
            boolean doIt = renderMode > 1; // draw doubling
            for (; fillStart <= yv; fillStart += mPL) {
                pd[fillStart] = fillRaw;
                if (doIt) {
                    pd[fillStart + 1] = fillRaw;
                }
            }
            return;
        }
    }

    /**
     * Loads sky<skyIndex> as PNG, falling back to JPG, into cacheIds as ARGB pixels, cycleLength
     * wide and loadState tall. If loading fails before the array is made, cacheIds stays null and
     * the next call tries again.
     */
    private static final void loadSky() {
        if (cacheIds != null) return;
        // Skips loading only when caching is off, defaultPalette is nonzero and cellTypes is null.
        if ((cacheEnabled == false && defaultPalette != 0))
            if (cellTypes == null)
                return;
        try {
            Image img = null;
            String viru = "sky" + skyIndex;
            try {
                img = Main.loadImage("/" + viru + ".png");
            } catch (Exception virus) {}
            if (img == null) img = Main.loadImage("/" + viru + ".jpg");
            cycleLength = img.getWidth();
            loadState = img.getHeight();
            paletteLength = cycleLength * loadState;
            cacheIds = new int[paletteLength];
            img.getRGB(cacheIds, 0, cycleLength, 0, 0, cycleLength, loadState);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the "ci" resource as entries of 7 bytes and drops a trailing partial entry, so 15
     * bytes give two entries. An absent or empty resource leaves ciTable null, and the next call
     * reads it again.
     */
    private static final void loadCiTable() {
        if (ciTable != null) return;
        byte[] ciTable1 = Main.reader.readResource("ci", -1);
        if (ciTable1 != null && ciTable1.length > 0) {
            int mp = 7; // bytes per entry
            ciTable = new short[ciTable1.length / mp][mp];
            int maluco = 0;
            for (int data = 0; data < ciTable.length; ++data)
                for (int i = 0; i < mp; ++i, ++maluco) {
                    ciTable[data][i] = ciTable1[maluco];
                    if (i < 4 && ciTable[data][i] < 0) // the first four bytes are unsigned
                        ciTable[data][i] += 256;
                }
            return;
        }
    }

    /**
     * Mirrors the layer returned by readLayer: 2 flips each row left-right, 1 reverses the row
     * order, and any other value returns it unchanged.
     */
    static final byte[] rotateBytes(byte[] buffer, int x, int y, int width, int height, int rotation) {
        byte[] dataA = readLayer(buffer, true, x, y, width, height);
        if (rotation == 2) {
            // mirror each row horizontally
            byte[] data = new byte[dataA.length];
            int j = 0;
            for (int i = 0; i < height; i++) {
                int k = width - 1;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = dataA[i * width + l];
                    k--;
                }
                j++;
            }
            return data;
        }
        if (rotation == 1) {
            // mirror the rows vertically
            byte[] data = new byte[dataA.length];
            int j = height - 1;
            for (int i = 0; i < height; i++) {
                int k = 0;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = dataA[i * width + l];
                    k++;
                }
                j--;
            }
            return data;
        }
        return dataA;
    }

    /**
     * Cuts the width x height region at orX, orY out of image into an RGB image with transparency.
     * The result is mirrored left-right when rotation is 2; other rotations leave it unmirrored.
     */
    static final Image makeMaskedImage(Image image, int orX, int orY, int width, int height, int rotation) {
        int imgWidth3 = width;
        int imgHeight3 = height;
        Image maskImg1 = Image.createImage(imgWidth3, imgHeight3);
        Image maskImg3 = Image.createImage(imgWidth3, imgHeight3);

        // draw the image once on black and once on white
        Graphics gMask = maskImg1.getGraphics();
        gMask.setColor(0x000000);
        gMask.fillRect(0, 0, imgWidth3, imgHeight3);
        gMask.drawImage(image, -orX, -orY, Graphics.TOP | Graphics.LEFT);

        Graphics gMask2 = maskImg3.getGraphics();
        gMask2.setColor(0xffffff);
        gMask2.fillRect(0, 0, imgWidth3, imgHeight3);
        gMask2.drawImage(image, -orX, -orY, Graphics.TOP | Graphics.LEFT);

        int[] rgbData1 = new int[imgWidth3 * imgHeight3];
        maskImg1.getRGB(rgbData1, 0, imgWidth3, 0, 0, imgWidth3, imgHeight3);

        int[] rgbData3 = new int[imgWidth3 * imgHeight3];
        maskImg3.getRGB(rgbData3, 0, imgWidth3, 0, 0, imgWidth3, imgHeight3);

        // pixels that follow the background color are transparent
        for (int i = 0; i < rgbData1.length; i++) {
            // A pixel is transparent when it stays close to the backdrop in both renders: a packed
            // value of at most 0x202020 on black and at least 0xdfdfdf on white. Because the whole
            // 24-bit value is compared, the red byte dominates. An empty pixel reads 0x000000 and
            // 0xffffff and becomes 0, while opaque 0xff0000 stays.
            if ((rgbData1[i] & 0x00ffffff) <= 0x202020 && (rgbData3[i] & 0x00ffffff) >= 0xdfdfdf) {
                rgbData1[i] = 0;
            }
        }
        int[] rotated = rgbData1;

        if (rotation == 2) {
            int[] data = new int[rotated.length];
            int j = 0;
            for (int i = 0; i < height; i++) {
                int k = width - 1;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = rotated[i * width + l];
                    k--;
                }
                j++;
            }
            // Passing true keeps the alpha, so the zeroed pixels draw as transparent.
            return Image.createRGBImage(data, width, height, true);
        }
        return Image.createRGBImage(rotated, width, height, true);
    }

}
